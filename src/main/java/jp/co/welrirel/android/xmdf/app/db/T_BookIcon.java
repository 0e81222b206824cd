package jp.co.welrirel.android.xmdf.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import jp.co.welrirel.android.xmdf.app.db.dao.T_BookIconDao;

/**
 * ブックアイコンテーブル操作用dao
 * @see T_BookIconDao
 * 
 */
public class T_BookIcon {
   /**
    * 連携辞書アイコン格納ディレクトリ以下のアイコン種別(ネット辞書のアイコン)
    */
   public static final int KIND_NET_DICT = 0;
   /**
    * 連携辞書アイコン格納ディレクトリ以下のアイコン種別(内部辞書のアイコン)
    */
   public static final int KIND_INSIDE_DICT = 1;
   /**
    * _id列名
    */
   public static final String COLUMN_CONTENTS_NAME = "_id";
   /**
    * kind列名
    */
   public static final String COLUMN_KIND = "kind";
   /**
    * name列名
    */
   public static final String COLUMN_NAME = "name";
   /**
    * icon列名
    */
   public static final String COLUMN_ICON = "icon";
   /** 
    * boolean値がtrueの場合の保存値
    */
   public static final int VALUE_TRUE_INT = 1;
   /**
    * boolean値がfalseの場合の保存値
    */
   public static final int VALUE_FALSE_INT = 0;
   /** 
    * T_BookIconテーブルにアクセスするDao。
    */
   private T_BookIconDao mBookIconDao = null;

   /**
    * constructor
    * 
    * @param dataBase
    *           SQLiteDatabase
    */
   public T_BookIcon(SQLiteDatabase dataBase) {
      mBookIconDao = new T_BookIconDao(dataBase);
   }

   /**
    * トランザクションを開始する<br>
    */
   public void begin() {
      // Used around noTransactionInsert and the other single calls: call begin(), call commit()
      // once the work succeeds, then call end() in a finally block. This is the same pattern
      // insert uses internally.
      mBookIconDao.begin();
   }

   /**
    * トランザクション成功時にコミットする<br>
    * begin()とend()で囲われたブロック内において成功したトランザクションをコミットすることができる。
    * 
    * @see #begin()
    */
   public void commit() {
      mBookIconDao.commit();
   }

   /**
    * トランザクションを終了する<br>
    */
   public void end() {
      mBookIconDao.end();
   }

   /**
    * 辞書テーブルに挿入する<br>
    * 
    * @param values 挿入する値
    * @return 成功した場合は挿入したデータのID、失敗した場合は-1を返す
    */
   public long insert(ContentValues values) {
      // Writes the values as given, with no transaction and no removal of an existing row for the
      // same content name.
      return mBookIconDao.insert(values);
   }
   
   /**
    * トランザクションを使用せずに辞書アイコンを登録する
    * 
    * @param kind ブックアイコン種別
    * @param contentsName 挿入するデータのコンテンツ名
    * @param name 挿入するデータの辞書名
    * @param icon 挿入するデータのアイコンビットマップ
    */
   public long noTransactionInsert(int kind, String contentsName, String name, Bitmap icon) {
      ByteArrayOutputStream _stream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 100 is ignored. A null icon throws
      // NullPointerException before anything is written.
      icon.compress(Bitmap.CompressFormat.PNG, 100, _stream);
      // The Bitmap overloads always store check as VALUE_TRUE_INT.
      return noTransactionInsert(kind, contentsName, name, _stream.toByteArray(), VALUE_TRUE_INT);
   }


   /**
    * トランザクションを使用せずに辞書アイコンを登録する<br>
    * 
    * @param kind ブックアイコン種別
    * @param contentsName 挿入するデータのコンテンツ名
    * @param name 挿入するデータの辞書名
    * @param icon 挿入するデータのアイコンのbyte[]
    * @param check チェック
    * @return 成功した場合は挿入したデータのID、失敗した場合は-1を返す
    */
   public long noTransactionInsert(int kind, String contentsName, String name, byte[] icon, int check) {
      // Unlike insert, no earlier row for contentsName is deleted first.
      return mBookIconDao.insert(kind, contentsName, name, icon, check);
   }

   /**
    * 辞書アイコンを登録する
    * 
    * @param kind ブックアイコン種別
    * @param contentsName 挿入するデータのコンテンツ名
    * @param name 挿入するデータの辞書名
    * @param icon 挿入するデータのアイコンビットマップ
    */
   public long insert(int kind, String contentsName, String name, Bitmap icon) {
      ByteArrayOutputStream _stream = new ByteArrayOutputStream();

      icon.compress(Bitmap.CompressFormat.PNG, 100, _stream);

      return insert(kind, contentsName, name, _stream.toByteArray(), VALUE_TRUE_INT);
   }

   /**
    * 辞書アイコンを登録する
    * 
    * @param kind ブックアイコン種別
    * @param contentsName 挿入するデータのコンテンツ名
    * @param name 挿入するデータの辞書名
    * @param icon 挿入するデータのアイコンのbyte[]
    * @param check チェック
    * @return 成功した場合は挿入したデータのID、失敗した場合は-1を返す
    */
   public long insert(int kind, String contentsName, String name, byte[] icon, int check) {
      long result = 0;
      // Delete then insert run in one transaction, so a content name's icon is replaced, not
      // added. If insert throws, commit is skipped and end() still runs.
      mBookIconDao.begin();
      try {
         // 同じデータがある場合は削除
         delete(contentsName);

         result = mBookIconDao.insert(kind, contentsName, name, icon, check);
         mBookIconDao.commit();
      } finally {
         mBookIconDao.end();
      }
      return result;
   }

   /**
    * 辞書テーブルから削除する<br>
    * whereClauseとwhereArgsにnullを指定すると、テーブルの全てのデータが削除される。それ以外は指定条件に対応したデータのみ削除される。<br>
    * 
    * @param whereClause
    *           where句
    * @param whereArgs
    *           条件値
    * @return データベースから削除した行数
    */
   public long delete(String whereClause, String[] whereArgs) {
      return mBookIconDao.delete(whereClause, whereArgs);
   }

   /**
    * 辞書テーブルから指定されたコンテンツ名のフィールドを削除する<br>
    * 
    * @param contentsName コンテンツ名
    * @return データベースから削除した行数
    */
   public long delete(String contentsName) {
      // The overload picked matters: a String argument deletes by content name, while an int
      // deletes every icon of that kind.
      return mBookIconDao.delete(contentsName);
   }

   /**
    * 辞書テーブルから指定されたkindのフィールドを削除する<br>
    * 
    * @param kind ブックアイコン種別
    * @return データベースから削除した行数
    */
   public long delete(int kind) {
      return mBookIconDao.delete(kind);
   }

   /**
    * 辞書テーブルから指定されたkindのフィールドの数を調べる<br>
    * 
    * @param kind ブックアイコン種別
    * @return フィールドの数
    */
   public int getCount(int kind) {
      return mBookIconDao.getCount(kind);
   }

   /**
    * 辞書テーブルを編集する<br>
    * 
    * @param contentsName where句
    * @param values 更新する値
    * @return データベースの更新された行数
    */
   public int update(String contentsName, ContentValues values) {
      return mBookIconDao.update(contentsName, values);
   }

   /**
    * 辞書テーブルを編集する<br>
    * 
    * @param values 更新する値
    * @param whereClause where句
    * @param whereArgs 条件値
    * @return データベースの更新された行数
    */
   public int update(ContentValues values, String whereClause, String[] whereArgs) {
      return mBookIconDao.update(values, whereClause, whereArgs);
   }

   /**
    * 辞書一覧を取得する<br>
    * 
    * @return 辞書リスト
    */
   public Cursor readAll() {
      // Cursors from readAll and the other read and query methods stay open, and the caller must
      // close them.
      return mBookIconDao.readAll();
   }

   /**
    * checkカラムがvalueのデータを取り出す
    * 
    * @param value
    *           check
    * @return カーソル
    */
   public Cursor readWhereChecked(int value) {
      // value is compared against the check column. The insert overloads that take a Bitmap set
      // that column to VALUE_TRUE_INT.
      return mBookIconDao.readWhereChecked(value);
   }

   /**
    * 辞書テーブルから照会する<br>
    * 
    * @param columns
    *           データベースから取得する列名
    * @param selection
    *           where句 条件文
    * @param selectionArgs
    *           条件値
    * @param sortOrder
    *           ORDER BY句
    * @return Cursor
    */
   public Cursor query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
      return mBookIconDao.query(columns, selection, selectionArgs, sortOrder);
   }

   /**
    * 辞書テーブルから指定されたコンテンツ名のフィールドを取得する<br>
    * 
    * @param contentsName コンテンツ名
    * @return 辞書リスト
    */
   public Cursor read(String contentsName) {
      return mBookIconDao.read(contentsName);
   }

   /**
    * 辞書テーブルから指定されたkindのフィールドのコンテンツ名と辞書名を取得する<br>
    * 
    * @param kind ブックアイコン種別
    * @return 辞書リスト
    */
   public Cursor readWhereKind(int kind) {
      return mBookIconDao.readWhereKind(kind);
   }

   /**
    * 辞書テーブルから指定されたコンテンツ名の「アイコン」列のみ取得する<br>
    * 
    * @param contentsName コンテンツ名
    * @return Cursor
    */
   public Cursor readIcon(String contentsName) {
      return mBookIconDao.readIcon(contentsName);
   }

   /**
    * 辞書テーブルから指定されたコンテンツ名の「辞書名」列のみ取得する<br>
    * 
    * @param contentsName コンテンツ名
    * @return Cursor
    */
   public Cursor readName(String contentsName) {
      return mBookIconDao.readName(contentsName);
   }

   /**
    * ブックアイコンをDBから取得し、byte[]で返す<br>
    * @param selection コンテンツ名
    * @return ブックアイコン画像byte配列 データが存在しない場合はnull値
    */
   public byte[] readIconByteArray(String selection) {
      byte[] readIcon = null;
      // Only the first row is read. An empty result returns null, and the cursor is closed on both
      // paths.
      Cursor cursor = mBookIconDao.readIcon(selection);
      // cursor要素数
      int cursorCount = cursor.getCount();
      if (cursorCount != 0) {
         // moveToFirst runs only after the count check, so an empty cursor is never read.
         cursor.moveToFirst();
         readIcon = cursor.getBlob(cursor.getColumnIndex(COLUMN_ICON));
      }
      cursor.close();
      return readIcon;
   }

   /**
    * ブックアイコンネーム(取得先)をDBから取得し、Stringで返す<br>
    * @param selection コンテンツ名
    * @return ブックアイコンネーム  データが存在しない場合はnull値
    */
   public String readNameString(String selection) {
      // Same pattern as readIconByteArray: the result is null when no row matches, otherwise the
      // first row's name.
      String dictname = null; 
      Cursor cursor = mBookIconDao.readName(selection);
      // cursor要素数
      int cursorCount = cursor.getCount();
      if (cursorCount != 0) {
         cursor.moveToFirst();
         dictname = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
      }
      cursor.close();
      return dictname;
   }
}
