/*
 * Provides one process-wide factory that hands out table wrappers (history, config, two bookmark
 * tables, icons), all built on the writable database of a single DatabaseOpenHelper. Callers first
 * obtain the factory through getInstance, then ask for a wrapper. The first request for each
 * wrapper opens the database through the shared helper and caches the wrapper, and later requests
 * return that same object. Only the application context is kept, so the long-lived singleton holds
 * no reference to the caller's Activity.
 */
package jp.co.welrirel.android.xmdf.app.db;

import android.content.Context;

/**
 * データベースエクセスオブジェクト作成するためのクラス<br>
 * このクラスを通してデータベースアクセスオブジェクトを取得する。<br>
 * 
 */
public class DaoFactory {
   /**
    * DaoFactory用インスタンス変数
    */
   private static DaoFactory mDaoInstance = null;
   /**
    * DBOpenhelper用インスタンス変数
    */
   private DatabaseOpenHelper mDataBaseHelper = null;
   /**
    * コンテキスト
    */
   private Context mContext = null;
   /**
    * T_BookHistory用DAO
    */
   private T_BookHistory mBookHistory = null;
   /**
    * T_BookConfig用DAO
    */
   private T_BookConfig mBookConfig = null;
   /**
    * T_BookMarkForDict用DAO
    */
   private T_BookMarkForDict mBookMarkForDict = null;
   /**
    * T_BookMarkForViewer用DAO
    */
   private T_BookMarkForViewer mBookMarkForViewer = null;
   /**
    * T_BookIcon用DAO
    */
   private T_BookIcon mBookIcon = null;

   /**
    * コンストラクタ<br>
    * このクラスは外部からの呼び出しを許可しない
    * 
    * @param context
    */
   private DaoFactory(Context context) {
      // 引数チェックは省略
      mContext = context.getApplicationContext();
      // Built once per factory; since the factory is a singleton, every wrapper it returns shares
      // this one helper and therefore one database connection.
      mDataBaseHelper = new DatabaseOpenHelper(mContext);
   }

   /**
    * クラスのインスタンスを取得する<br>
    * シングルトンのためインスタンスは１つだと保証する
    * 
    * @param context
    * @return DaoFactoryのインスタンス
    */
   public static DaoFactory getInstance(Context context) {
      // The context is used only on the first call; on later calls the argument is ignored and the
      // cached factory is returned.
      if (mDaoInstance == null) {
         mDaoInstance = new DaoFactory(context);
      }
      return mDaoInstance;
   }

   /**
    * データベースファイルの存在をチェックする<br>
    * データベースファイルが存在する場合はtrueを返す<br>
    * データベースファイルが存在しない場合はfalseを返す<br>
    * 
    * @return true データベースファイルが存在する場合<br>
    *         false データベースファイルが存在しない場合
    */
   public boolean isExistsDatabaseFile() {
      // Only checks the file on disk through the stored application context; it does not open the
      // database, so it can run before any getter has been called.
      return mDataBaseHelper.isExistsDatabaseFile(mContext);
   }

   /**
    * BookHistoryDaoを取得する<br>
    * 
    * @return BookHistoryDao
    */
   public T_BookHistory getBookHistory() {
      // The first call opens the database, creating the file if needed, through
      // getWritableDatabase; later calls reuse the cached wrapper. The other getters follow the
      // same lazy pattern.
      if (mBookHistory == null) {
         mBookHistory = new T_BookHistory(mDataBaseHelper.getWritableDatabase());
      }
      return mBookHistory;
   }

   /**
    * BookMarkForDictDaoを取得する<br>
    * 
    * @return BookMarkForDictDao
    */
   public T_BookMarkForDict getBookMarkForDict() {
      if (mBookMarkForDict == null) {
         mBookMarkForDict = new T_BookMarkForDict(mDataBaseHelper.getWritableDatabase());
      }
      return mBookMarkForDict;
   }

   /**
    * BookMarkForViewerDaoを取得する<br>
    * 
    * @return BookMarkForViewerDao
    */
   public T_BookMarkForViewer getBookMarkForViewer() {
      if (mBookMarkForViewer == null) {
         // Same lazy creation as the other getters: the wrapper is built once and then shared by
         // every caller.
         mBookMarkForViewer = new T_BookMarkForViewer(mDataBaseHelper.getWritableDatabase());
      }
      return mBookMarkForViewer;
   }

   /**
    * BookConfigDaoを取得する<br>
    * 
    * @return BookConfigDao
    */
   public T_BookConfig getBookConfig() {
      if (mBookConfig == null) {
         mBookConfig = new T_BookConfig(mDataBaseHelper.getWritableDatabase());
      }
      return mBookConfig;
   }

   /**
    * BookIconDaoを取得する<br>
    * 
    * @return BookIconDao
    */
   public T_BookIcon getBookIcon() {
      if (mBookIcon == null) {
         mBookIcon = new T_BookIcon(mDataBaseHelper.getWritableDatabase());
      }
      return mBookIcon;
   }
}
