package jp.co.welrirel.android.xmdf.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.app.db.dao.T_BookHistoryDao;

/**
 * 履歴のテーブルへのアクセスクラス<br>
 * 履歴に関するDBアクセスは全てこのクラスを通して行うこと<br>
 *
 */
public class T_BookHistory {
   /**
    * TimeStamp列名
    */
   public static final String COLUMN_TIME = "timestamp";
   /**
    * ContentsName列名
    */
   public static final String COLUMN_CONTENTS_NAME = "contentsName";
   /**
    * Dao
    */
   private T_BookHistoryDao mBookHistoryDao = null;

   /**
    * constructor
    */
   public T_BookHistory(SQLiteDatabase dataBase) {
      mBookHistoryDao = new T_BookHistoryDao(dataBase);
   }

   /**
    * 履歴に登録する<br>
    *
    * @param values 挿入する値
    * @return Rowが挿入されたID
    */
   public long insert(ContentValues values) {
      // Unlike insert(String), this neither clears the table nor opens a transaction, so rows
      // accumulate.
      return mBookHistoryDao.insert(values);
   }

   /**
    * 履歴に登録する<br>
    * 全削除を行ってから挿入を行う。<br>
    * 
    * @param contentsName 挿入するコンテンツ名
    * @return 挿入実行の成否、成功した場合は挿入したデータのID、
    * 失敗した場合は-1を返す
    */
   public long insert(String contentsName) {
      long result = 0;
      // deleteAll and insert share one transaction, so after a commit this path leaves at most one
      // history row. If insert throws, commit is skipped and end() still runs.
      mBookHistoryDao.begin();
      try {
         deleteAll();
         result = mBookHistoryDao.insert(contentsName);
         mBookHistoryDao.commit();
      } finally {
         mBookHistoryDao.end();
      }
      return result;
   }

   /**
    * 履歴から削除する<br>
    * 指定条件に対応したデータを削除する<br>
    * 
    * @param whereClause
    *           where句
    * @param whereArgs
    *           条件値
    * @return データベースから削除した行数
    */
   public long delete(String whereClause, String[] whereArgs) {
      return mBookHistoryDao.delete(whereClause, whereArgs);
   }

   /**
    * 履歴から全て削除<br>
    * 
    * @return データベースから削除した行数
    */
   public long deleteAll() {
      return mBookHistoryDao.deleteAll();
   }

   /**
    * 履歴テーブルから照会する<br>
    * 
    * @param colums
    *           データベースから取得する列名
    * @param selection
    *           where句 条件文
    * @param selectArgs
    *           条件値
    * @param sortOrder
    *           ORDER BY句
    * @return Cursor
    */
   public Cursor query(String[] colums, String selection, String[] selectArgs, String sortOrder) {
      return mBookHistoryDao.query(colums, selection, selectArgs, sortOrder);
   }

   /**
    * 履歴を照会する<br>
    * 
    * @return Cursor
    */
   public Cursor readCursor() {
      // The returned cursor stays open, and the caller must close it.
      return mBookHistoryDao.readCursor();
   }

   /**
    * 履歴をデータベースから取得する<br>
    * 
    * @return 履歴
    */
   public String read() {
      return mBookHistoryDao.read();
   }
}
