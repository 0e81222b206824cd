package jp.co.welrirel.android.xmdf.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.app.db.dao.T_BookMarkForDictDao;

/**
 * PluginDictionaryテーブルクラス<br>
 * 辞書プラグイン用データベースアクセスオブジェクト<br>
 * 履歴画面の履歴に関する操作
 * 
 */
public class T_BookMarkForDict {
   /**
    * 栞用途種別 栞
    */
   public static final int SIORI_KIND_BOOK_MARK = 0;
   /**
    * 栞用途種別 履歴
    */
   public static final int SIORI_KIND_SEARCH_HISTORY = 1;
   /**
    * 栞最大登録件数
    */
   private static final int MAX_BOOK_MARK = 1000;
   /**
    * 履歴最大登録件数
    */
   private static final int MAX_SEARHC_HISTORY = 100;
   /**
    * _id列名
    */
   public static final String COLUMN_CONTENTS_NAME = "_id";
   /**
    * flowID列名
    */
   public static final String COLUMN_FLOW_ID = "flowID";
   /**
    * blockNo列名
    */
   public static final String COLUMN_BLOCK_NO = "blockNo";
   /**
    * wordString列名
    */
   public static final String COLUMN_WORD_STRING = "wordString";
   /**
    * T_BookMarkForDict用DAO
    */
   private static T_BookMarkForDictDao mBookMarkDao = null;

   /**
    * constructor
    * 
    * @param dataBase
    *           SQLiteDatabase
    */
   public T_BookMarkForDict(SQLiteDatabase dataBase) {
      // mBookMarkDao is static, so each new instance replaces the DAO used by every instance and
      // by the static helpers below.
      mBookMarkDao = new T_BookMarkForDictDao(dataBase);
   }

   /**
    * 件数取得<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @return 登録件数
    */
   public int getCount(String contentsName, Integer sioriKind) {
      return mBookMarkDao.getCount(contentsName, sioriKind);
   }

   /**
    * 挿入処理<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param flowID
    * @param blockNo
    * @param wordString
    * @return 挿入したデータのID
    * @throws IOException
    */
   public long insertBookMark(String contentsName, long flowID, int blockNo, String wordString) throws IOException {
      // The cast keeps the low 32 bits of flowID, so a value above Integer.MAX_VALUE wraps to a
      // negative id.
      return insertBookMarkMethod(contentsName, (int) flowID, blockNo, wordString);
   }

   /**
    * 挿入処理<br>
    * 
    * @param bookMark
    *           BookMark
    * @param contentsName
    *           コンテンツ名
    * @return 挿入したデータのID
    * @throws IOException
    */
   public long insertBookMark(BookMark bookMark, String contentsName) throws IOException {
      return insertBookMarkMethod(contentsName, (int) bookMark.getFlowID(), bookMark.getBlockNo(), bookMark
            .getWordString());
   }

   /**
    * 挿入処理<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param flowID
    * @param blockNo
    * @param wordString
    * @return 挿入したデータのID
    */
   public long insertSearchHistory(String contentsName, long flowID, int blockNo, String wordString) {
      return insertSearchHistoryMethod(contentsName, (int) flowID, blockNo, wordString);
   }
 
   /**
    * 挿入処理<br>
    * 
    * @param bookMark
    *           BookMark
    * @param contentsName
    *           コンテンツ名
    * @return 挿入したデータのID
    */
   public long insertSearchHistory(BookMark bookMark, String contentsName) {
      return insertSearchHistoryMethod(contentsName, (int) bookMark.getFlowID(), bookMark.getBlockNo(), bookMark
            .getWordString());
   }

   /**
    * 削除<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @param flowID
    * @param wordID
    * @param wordString
    * @return 削除した行数
    */
   public long delete(String contentsName, Integer sioriKind, Integer flowID, Integer wordID, String wordString) {
      return deleteMethod(contentsName, sioriKind, flowID, wordID, wordString);
   }

   /**
    * 全削除<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @return 削除した行数
    */
   public long deleteAll(String contentsName, Integer sioriKind) {
      return mBookMarkDao.deleteAll(contentsName, sioriKind);
   }

   /**
    * 栞用途種別を条件に該当する栞または履歴を照会する<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @return Cursor
    */
   public Cursor readAll(String contentsName, Integer sioriKind) {
      return mBookMarkDao.readAll(contentsName, sioriKind);
   }

   /**
    * 栞用途種別を条件に、指定したデータベースデータをランダムな順に照会する<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @param limit
    *           抽出する数
    * @return Cursor
    */
   public Cursor readAtRandom(String contentsName, Integer sioriKind, int limit) {
      return mBookMarkDao.readAtRandom(contentsName, sioriKind, limit);
   }

   /**
    * 栞登録用のメソッド<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param flowID
    *           フローID
    * @param blockNo
    *           ブロック番号
    * @param wordString
    *           単語
    * @throws IOException
    * @return long
    */
   private static long insertBookMarkMethod(String contentsName, int flowID, int blockNo, String wordString)
         throws IOException {
      long result = 0;

      mBookMarkDao.begin();
      try {
         // An identical bookmark is removed first, so re-registering it never counts against the
         // limit. With 1000 stored, a new entry throws, but an existing one is replaced.
         deleteMethod(contentsName, SIORI_KIND_BOOK_MARK, flowID, blockNo, wordString);

         if (MAX_BOOK_MARK <= mBookMarkDao.getCount(contentsName, SIORI_KIND_BOOK_MARK)) {
            // Throwing skips commit, and end() in the finally block still closes the transaction.
            throw new IOException();
         } else {
            result = mBookMarkDao.insert(contentsName, SIORI_KIND_BOOK_MARK, flowID, blockNo, wordString);
            mBookMarkDao.commit();
         }
      } finally {
         mBookMarkDao.end();
      }

      return result;
   }

   /**
    * 履歴登録用のメソッド<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param flowID
    *           フローID
    * @param blockNo
    *           ブロック番号
    * @param wordString
    *           単語
    * @return long
    */
   private static long insertSearchHistoryMethod(String contentsName, int flowID, int blockNo, String wordString) {
      long result = 0;

      mBookMarkDao.begin();
      try {
         // A repeated search is removed before the count, so it is replaced instead of being
         // stored twice.
         deleteMethod(contentsName, SIORI_KIND_SEARCH_HISTORY, flowID, blockNo, wordString);

         // At the limit, one oldest row is dropped before inserting. With 100 stored, the count
         // stays at 100 after a successful insert.
         if (MAX_SEARHC_HISTORY <= mBookMarkDao.getCount(contentsName, SIORI_KIND_SEARCH_HISTORY)) {
            deleteOldestRecord(contentsName, SIORI_KIND_SEARCH_HISTORY);
         }

         result = mBookMarkDao.insert(contentsName, SIORI_KIND_SEARCH_HISTORY, flowID, blockNo, wordString);
         mBookMarkDao.commit();
      } finally {
         mBookMarkDao.end();
      }

      return result;
   }

   /**
    * 指定された栞用途種別で一番古いデータを削除する
    * 
    * @param contentsName
    *           コンテンツ名
    * @param bookMarkKind
    *           栞用途種別
    * @return 削除した行数
    */
   private static long deleteOldestRecord(String contentsName, int bookMarkKind) {
      long result = 0;
      // The DAO locates the oldest row. That row is then deleted by matching flowID, blockNo and
      // wordString, so any other row under this name and kind with the same three values is
      // deleted too.
      Cursor cursor = mBookMarkDao.getOldestRecord(contentsName, bookMarkKind);
      // 結果の最初の行を触る状態にする
      cursor.moveToFirst();
      // moveToFirst is harmless on an empty cursor. The count check keeps the getters from reading
      // a missing row, and 0 is returned in that case.
      if (cursor.getCount() > 0) {
         int flowID = cursor.getInt(cursor.getColumnIndex(COLUMN_FLOW_ID));
         int blockNo = cursor.getInt(cursor.getColumnIndex(COLUMN_BLOCK_NO));
         String wordString = cursor.getString(cursor
               .getColumnIndex(COLUMN_WORD_STRING));
         result = deleteMethod(contentsName, bookMarkKind, flowID, blockNo, wordString);
      }

      cursor.close();

      return result;
   }

   /**
    * 栞削除用のメソッド<br>
    * 
    * @param contentsName
    *           コンテンツ名
    * @param sioriKind
    *           栞用途種別
    * @param flowID
    *           フローID
    * @param blockNo
    *           ブロック番号
    * @param wordString
    *           単語
    * @return 削除した行数
    */
   private static long deleteMethod(String contentsName, Integer sioriKind, Integer flowID, Integer blockNo,
         String wordString) {
      return mBookMarkDao.delete(contentsName, sioriKind, flowID, blockNo, wordString);
   }
}
