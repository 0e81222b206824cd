/*
 * Binds SQLiteOpenHelper to one database file, DATABASE_NAME, at schema version 1. onCreate and
 * onUpgrade run no statements, so no tables are created through this helper. Besides opening the
 * database, it offers a file-existence check through the context's database path, and a rebuild
 * that deletes the file and returns a fresh helper.
 */
package jp.co.welrirel.android.xmdf.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * DB作成ヘルパークラス<br>
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
   /**
    * コンテキスト
    */
   private Context mContext = null;
   /**
    * 本文DB名
    */
   private static final String DATABASE_NAME = "xmdf.db";
   /**
    * DBバージョン
    */
   private static final int DATABASE_VARSION = 1;

   /**
    * コンストラクタ
    *
    * @param context コンテキスト
    */
   public DatabaseOpenHelper(Context context) {
      // The name and version go to SQLiteOpenHelper; raising the version would make the next open
      // call onUpgrade with the old and new numbers.
      super(context, DATABASE_NAME, null, DATABASE_VARSION);
      mContext = context;
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   /**
    * データベースを生成し直す<br>
    * 生成に成功した場合、生成しなおしたインスタンスが返る
    *
    * @return 生成しなおしたDatabseOpenhelperインスタンス
    */
   public DatabaseOpenHelper reCreateDB() {
      // The returned helper has not opened anything yet; the file is created again on its first
      // getWritableDatabase call. This object is not reset, so callers must switch to the returned
      // instance.
      deleteDB();
      return new DatabaseOpenHelper(mContext);
   }

   /**
    * データベースファイルの存在をチェックする<br>
    * データベースファイルが存在する場合はtrueを返す<br>
    * データベースファイルが存在しない場合はfalseを返す<br>
    *
    * @param context コンテキスト
    * @return true データベースファイルが存在する場合<br>
    * false データベースファイルが存在しない場合
    */
   public boolean isExistsDatabaseFile(Context context) {
      boolean exists = false;
      // A null context gives false instead of throwing.
      if (context != null) {
         // データベースファイル名が存在するか確認
         File f = context.getDatabasePath(DATABASE_NAME);
         // getDatabasePath resolves the name inside the app's private databases directory, and
         // exists() only tests the file without opening it.
         exists = f.exists();
      }
      return exists;
   }

   /**
    * 本文DBの削除を行う。
    */
   private void deleteDB() {
      // Opening first creates the file if it is missing; deleteDatabase is reached only when the
      // open returned a database, and it removes the file together with its journal files.
      SQLiteDatabase db = super.getWritableDatabase();
      if (db != null) {
         mContext.deleteDatabase(DATABASE_NAME);
      }
   }
}
