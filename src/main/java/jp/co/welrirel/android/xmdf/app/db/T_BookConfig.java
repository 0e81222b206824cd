/*
 * Stores reader settings as integer key/value rows through T_BookConfigDao, with booleans saved as
 * 1 or 0. Each write replaces a key by deleting its row and inserting a new one inside one
 * transaction. read() walks every row and maps keys 1 through 16 onto FontInfo setters, skipping
 * any other key. Integer.MAX_VALUE holds a separate flag for whether the net dictionary icon
 * download has completed, read and written through the boolean helpers.
 */
package jp.co.welrirel.android.xmdf.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.app.db.dao.T_BookConfigDao;

/**
 * 設定情報操作dao
 * 
 */
public class T_BookConfig {
   /**
    * T_BookConfig用DAO
    */
   private T_BookConfigDao mBookConfigDao = null;
   /** 
    * 文字サイズ
    */
   public static final int KEY_SIZE = 1;
   /** 
    * 方向
    */
   public static final int KEY_DIRECTION = 2;
   /** 
    * 行ピッチ
    */
   public static final int KEY_LINE_PICTCH = 3;
   /**
    * ルビ
    */
   public static final int KEY_RUBY = 4;
   /**  
    * 太字
    */
   public static final int KEY_BOLD = 5;
   /**
    * 縮小
    */
   public static final int KEY_FIT = 6;
   /**
    * モティーフ
    */
   public static final int KEY_MOTITYPE = 7;
   /**
    * 文字ピッチ
    */
   public static final int KEY_CHAR_PITCH = 8;
   /**
    * マージン
    */
   public static final int KEY_MARGIN = 9;
   /**
    * 倍率
    */
   public static final int KEY_MAGNIFY = 10;
   /**
    * バイブレーション
    */
   public static final int KEY_HARDWARE_VIB = 11;
   /**
    * 前景色
    */
   public static final int KEY_FG_COLOR = 12;
   /**
    * 背景色
    */
   public static final int KEY_BG_COLOR = 13;
   /**
    * リンク色
    */
   public static final int KEY_LK_COLOR = 14;
   /**
    * バックライト点滅
    */
   public static final int KEY_BACKLIGHT = 15;
   /**
    * テロップ速度
    */
   public static final int KEY_TELOP_RATE = 16;
   
   /**
    * 音量
    */
   public static final int KEY_VOLUME = 17;

   /** 
    * boolean値がtrueの場合の保存値
    */
   public static final int VALUE_TRUE_INT = 1;
   
   /** 
    * boolean値がfalseの場合の保存値
    */
   public static final int VALUE_FALSE_INT = 0;

   /**
    * ネット辞書アイコンのダウンロード完了状態を保存するキー
    */
   private static final int KEY_INSER_NET_DICT_COMPLETE = Integer.MAX_VALUE;

   /**
    * constructor
    * 
    * @param database
    *           SQLiteDatabase
    */
   public T_BookConfig(SQLiteDatabase database) {
      mBookConfigDao = new T_BookConfigDao(database);
   }

   /**
    * 登録
    * 
    * @param key
    *           登録キー
    * @param value
    *           登録値
    * @return テーブルに追加された行の数を示す整数
    */
   public long insert(int key, Integer value) {
      // Stays 0 if nothing is inserted; otherwise it holds whatever the DAO insert returns.
      long result = 0;

      // Keeps the delete and the insert in one transaction. commit is reached only if both return
      // normally, and end runs in every case through finally.
      mBookConfigDao.begin();
      try {
         // Removing the old row first leaves at most one row per key, as long as writes go through
         // this method.
         delete(key);
         result = mBookConfigDao.insert(key, value);
         mBookConfigDao.commit();
      } finally {
         mBookConfigDao.end();
      }

      return result;
   }

   /**
    * 登録
    * 
    * @param key
    *           登録キー
    * @param value
    *           boolean型登録値
    * @return テーブルに追加された行の数を示す整数
    */
   public long insert(int key, boolean value) {
      // getBool returns an int, which boxes to Integer, so this calls the Integer overload rather
      // than itself; for example, true is stored as 1.
      return insert(key, getBool(value));
   }

   /**
    * 削除<br>
    * 
    * @param key
    * @return テーブルから削除された行の数を示す整数
    */
   public long delete(int key) {
      // Runs outside any transaction when called directly; insert calls it inside its own
      // transaction.
      return mBookConfigDao.delete(key);
   }

   /**
    * 
    * @param key
    * @return value
    */
   public int read(int key) {
      return mBookConfigDao.read(key);
   }

   /**
    * boolean型で読み込む
    * 
    * @param key
    *           照会キー
    * @return boolean
    */
   public boolean readBoolean(int key) {
      // Only a stored 1 reads as true; 0, 2 or any other value reads as false.
      return getBoolValue(read(key));
   }

   /**
    * 読み込み
    * 
    * @return FontInfo
    */
   public FontInfo read() {
      Cursor cursor = null;
      FontInfo fontinfo = null;
      // The cursor is handed to getFontInfo, which closes it.
      cursor = mBookConfigDao.readAll();
      fontinfo = getFontInfo(cursor);

      return fontinfo;
   }

   /**
    * 設定情報のカウントを返す<br>
    * データ数を返す
    * 
    * @return データ数
    */
   public int getCount() {
      int _count = 0;
      Cursor _cursor = null;

      _cursor = mBookConfigDao.readAll();
      // Counts every row, including keys getFontInfo ignores, such as the volume key and the net
      // dictionary flag.
      _count = _cursor.getCount();
      // Closed here because the cursor from readAll is not returned to the caller.
      _cursor.close();

      return _count;
   }

   /**
    * ネット辞書アイコンのダウンロード状態のセット
    * 
    * @param isComplete ダウンロード完了状態
    */
   public void setIsNetDictIconCompletion(boolean isComplete) {
      // This key lies outside the 1 to 17 range of the setting keys, so getFontInfo's switch skips
      // it and it never changes FontInfo.
      insert(KEY_INSER_NET_DICT_COMPLETE, isComplete);
   }

   /**
    * ネット辞書アイコンのダウンロード状態の取得
    */
   public boolean isNetDictIconCompletion() {
      return readBoolean(KEY_INSER_NET_DICT_COMPLETE);
   }
   
   /**
    * 
    * @param cursor
    * @return fontInfo
    */
   private static FontInfo getFontInfo(Cursor cursor) {
      int cursorCount = 0;
      FontInfo fontInfo = new FontInfo();

      cursorCount = cursor.getCount();
      // For an empty table the count is 0, so the loop body never runs and a FontInfo with only
      // its default values comes back.
      cursor.moveToFirst();

      // The loop is bounded by the count read beforehand, and each pass ends by advancing one row.
      for (int i = 0; i < cursorCount; i++) {
         // Column indexes are looked up by the names "key" and "value" on every row.
         int key = cursor.getInt(cursor.getColumnIndex("key"));
         int value = cursor.getInt(cursor.getColumnIndex("value"));

         switch (key) {
            case KEY_SIZE:
               // The cast keeps only the low 8 bits; for example, a stored 300 becomes 44.
               fontInfo.setCharSizeIndex((byte) value);
               break;
            case KEY_DIRECTION:
               fontInfo.setDirection(getBoolValue(value));
               break;
            case KEY_LINE_PICTCH:
               fontInfo.setLinePitch(value);
               break;
            case KEY_RUBY:
               fontInfo.setRubyFlag(getBoolValue(value));
               // Whenever a ruby row is present, the text ruby flag is set to the fixed value 2,
               // whatever the stored value is.
               fontInfo.setTextRubyFlag((byte)2);
               break;
            case KEY_BOLD:
               fontInfo.setBoldFlag(getBoolValue(value));
               break;
            case KEY_FIT:
               fontInfo.setFitFlag(getBoolValue(value));
               break;
            case KEY_MOTITYPE:
               fontInfo.setMotiTypeFlag(getBoolValue(value));
               break;
            case KEY_CHAR_PITCH:
               fontInfo.setCharPitch(value);
               break;
            case KEY_MARGIN:
               fontInfo.setMargin(value);
               break;
            case KEY_MAGNIFY:
               fontInfo.setMagnifyRate(value);
               break;
            case KEY_HARDWARE_VIB:
               fontInfo.setHardwareVibrationFlag(getBoolValue(value));
               break;
            case KEY_FG_COLOR:
               fontInfo.setForegroundColor(value);
               break;
            case KEY_BG_COLOR:
               fontInfo.setBackgroundColor(value);
               break;
            case KEY_LK_COLOR:
               fontInfo.setLinkColor(value);
               break;
            case KEY_BACKLIGHT:
               fontInfo.setBacklightBlinkFlag(getBoolValue(value));
               break;
            case KEY_TELOP_RATE:
                fontInfo.setTelopRate(value);
                break;
            // KEY_VOLUME (17), the net dictionary key and any unknown key fall here, leaving
            // FontInfo unchanged.
            default:
               break;
         }
         cursor.moveToNext();
      }

      // Closes the cursor it was given, so the caller must not use it afterwards.
      cursor.close();

      return fontInfo;
   }

   /**
    * 値が1もしくは0で入っているデータをboolean値に変換する
    * 
    * @param intValue
    * @return true：値が１の場合 false：値が１でない場合
    */
   private static boolean getBoolValue(int intValue) {
      // Only an exact match with VALUE_TRUE_INT (1) counts as true.
      return intValue == VALUE_TRUE_INT;
   }

   /**
    * データベースへの保存値を取得する
    * 
    * @param boolValue
    *           boolean値
    * @return trueの場合１、falseの場合０
    */
   private static int getBool(boolean boolValue) {
      // Inverse of getBoolValue, so true becomes 1 and reads back as true.
      if (boolValue == true)
         return VALUE_TRUE_INT;
      else
         return VALUE_FALSE_INT;
   }
}
