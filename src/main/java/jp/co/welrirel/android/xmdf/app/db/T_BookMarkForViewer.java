/*
 * Saves and restores viewer reading positions per content name and bookmark kind: first bookmark
 * (1), second bookmark (2) and automatic bookmark (3), through T_BookMarkForViewerDao. insert
 * fills in the position fields from a BookMark and replaces the stored row for that content and
 * kind. When there are more than ten automatic bookmarks, it removes data for the content with the
 * oldest one, and the whole step runs in one transaction. read turns the first matching row back
 * into a BookMark, or returns null when none exists.
 */
package jp.co.welrirel.android.xmdf.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.app.db.dao.T_BookMarkForViewerDao;

/**
 * PluginContentsBookmarkテーブルクラス<br>
 * 本文プラグイン用データベースアクセスオブジェクト<br>
 * 本文操作ビューのIF
 * 
 */
public class T_BookMarkForViewer {
   /**
    * データの最大登録数
    */
   private static final int MAX_CONTENTS_COUNT = 10;

   /**
    * 栞用途種別 一つ目の栞
    */
   public static final int SIORI_KIND_ONE = 1;
   /**
    * 栞用途種別 二つ目の栞
    */
   public static final int SIORI_KIND_TWO = 2;
   /**
    * 栞用途種別 自動的に生成される栞
    */
   public static final int SIORI_KIND_AUTO = 3;
   /**
    * T_BookMarkForViewer用DAO
    */
   private T_BookMarkForViewerDao mBookMarkDao = null;

   /**
    * constructor
    * 
    * @param dataBase
    *           SQLiteDatabase
    */
   public T_BookMarkForViewer(SQLiteDatabase dataBase) {
      // Every operation in this class goes through this one DAO, built on the shared database.
      mBookMarkDao = new T_BookMarkForViewerDao(dataBase);
   }

   /**
    * データ登録<br>
    * 
    * @param bookMark
    *           BookMark
    * @param contentsName
    *           照会するコンテンツ名
    * @param sioriKind
    *           栞用途種別
    */
   public long insert(BookMark bookMark, String contentsName, int sioriKind) {
      // flowID, charID and offset are narrowed with (int) casts, which keep only the low 32 bits;
      // wordID, blockNo and the two section values are passed as returned.
      return insertMethod(contentsName, sioriKind, (int) bookMark.getFlowID(), (int) bookMark.getCharID(), bookMark
            .getWordID(), bookMark.getBlockNo(), (int) bookMark.getOffset(), bookMark.getSecDirStartPos(), bookMark
            .getSecClippingOffset());
   }

   /**
    * 削除<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @return long
    */
   public long delete(String contentsName, Integer sioriKind) {
      // Runs without its own transaction; insertMethod calls it inside one.
      return mBookMarkDao.delete(contentsName, sioriKind);
   }

   /**
    * 全削除<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @return long
    */
   public long deleteAll(String contentsName) {
      return mBookMarkDao.deleteAll(contentsName);
   }

   /**
    * データベースから照会する<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @return 栞情報 データが存在しない場合はnull
    */
   public BookMark read(String contentsName, Integer sioriKind) {
      BookMark bookMark = null;
      long flowID;
      long charID;
      int blockNo;
      int offset;
      int secDirStartPos;
      int secClippingOffset;

      // The cursor is always closed below, whether or not a row was found.
      Cursor cursor = mBookMarkDao.read(contentsName, sioriKind);
      cursor.moveToFirst();
      // moveToFirst runs before the count check; with zero rows the branch is skipped and null is
      // returned.
      if (cursor.getCount() != 0) {
         // The IDs are read with getInt and widened to long, so only 32-bit values survive a save
         // and reload.
         flowID = cursor.getInt(cursor.getColumnIndex("flowID"));
         charID = cursor.getInt(cursor.getColumnIndex("charID"));
         blockNo = cursor.getInt(cursor.getColumnIndex("blockNo"));
         offset = cursor.getInt(cursor.getColumnIndex("offset"));
         secDirStartPos = cursor.getInt(cursor
               .getColumnIndex("secDirStartPos"));
         secClippingOffset = cursor.getInt(cursor
               .getColumnIndex("secClippingOffset"));

         bookMark = new BookMark();
         bookMark.setFlowID(flowID);
         bookMark.setCharID(charID);
         bookMark.setBlockNo(blockNo);
         bookMark.setOffset(offset);
         // Narrowed to short; for example, a stored 40000 comes back as -25536.
         bookMark.setSecDirStartPos((short) secDirStartPos);
         bookMark.setSecClippingOffset((short) secClippingOffset);
      }
      cursor.close();

      return bookMark;
   }

   /**
    * データベース登録用のメソッド<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @param flowID
    *           フローID
    * @param charID
    *           charID
    * @param wordID
    *           単語ID
    * @param blockNo
    *           ブロック番号
    * @param offset
    *           offset値
    * @param secDirStartPos
    *           secDirStartPos値
    * @param secClippingOffset
    *           secClippingOffset値
    * @return long
    */
   private long insertMethod(String contentsName, int sioriKind, int flowID, int charID, int wordID, int blockNo,
         int offset, int secDirStartPos, int secClippingOffset) {

      long result = 0;
      mBookMarkDao.begin();
      try {
         // Deleting first means the new row replaces any earlier bookmark of the same kind for
         // this content.
         delete(contentsName, sioriKind);

         // データベースに登録する
         result = mBookMarkDao.insert(contentsName, sioriKind, flowID, charID, wordID, blockNo, offset, secDirStartPos,
               secClippingOffset);

         // 自動栞の登録数を取得し、既定数の10件より多ければ、最古のデータを削除する
         if (MAX_CONTENTS_COUNT < mBookMarkDao.getContentsCount(SIORI_KIND_AUTO)) {
            // getOldestRecord yields a content name, and deleteAll removes that content's rows
            // through the DAO's deleteAll.
            deleteAll(mBookMarkDao.getOldestRecord(SIORI_KIND_AUTO));
         }
         // Reached only if the delete, insert and trim all return normally; end runs in every case
         // through finally.
         mBookMarkDao.commit();
      } finally {
         mBookMarkDao.end();
      }

      // Holds the DAO insert's return value, or 0 if an exception stopped the method before the
      // insert.
      return result;
   }
}
