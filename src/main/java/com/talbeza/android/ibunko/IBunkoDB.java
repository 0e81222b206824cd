package com.talbeza.android.ibunko;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * データベースアクセスの抽象クラス
 */
public abstract class IBunkoDB extends SQLiteOpenHelper {

	/**
	 * onCreate and onUpgrade do nothing, so the tables must already exist in the database file
	 * that is opened.
	 */
	private static final int DATABASE_VERSION = 1; // データベースバージョン

	protected SQLiteDatabase mSQLiteDatabase; // SQLiteDatabaseオブジェクト

	public interface TableType {
		public String toString();
	};

	public interface QueryListener {
		public boolean onQuery(ArrayList<?> list, Cursor c);
	};

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param dbName 初期化するデータベース名
	 */
	public IBunkoDB(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
		// The database is opened for writing here, so open failures are thrown from the
		// constructor.
		mSQLiteDatabase = getWritableDatabase();
	}

	/**
	 * アセットの中のファイルを指定パスにコピーします
	 * @param context
	 * @param asset_path アセット上のパス
	 * @param dst_path 出力先パス
	 * @param is_folder フォルダ内の分割ファイルを連結してコピーするか
	 * @return true コピーした、false 出力先が既に存在する
	 * @throws IOException 
	 */
	public static boolean copyAssetsFile(Context context, String asset_path, String dst_path, boolean is_folder) throws IOException {
		boolean is_success = true;

		AssetManager as = context.getResources().getAssets();

		// DBファイルをインストール先フォルダにコピー
		final File dbfile = new File(dst_path);
		// An existing destination is never overwritten; the method returns false without copying.
		if(!dbfile.exists()){
			// DBファイルのインストール先フォルダ作成
			final File dir = dbfile.getParentFile();
			if(!dir.exists()){
				dir.mkdirs();
			}

			String file_list[];
			if(is_folder){
				// In folder mode every part is appended to one output file, in the order
				// AssetManager.list returns the names.
				file_list = as.list(asset_path);
			}
			else{
				file_list = new String[]{asset_path};
			}

			// dbファイルをコピー
			OutputStream os = new FileOutputStream(dst_path);
			boolean is_copied = false;
			try{
			byte data[] = new byte[1024];		
			String copy_path;
			for(int i=0; i<file_list.length; i++){
				if(is_folder){
					copy_path = asset_path + "/" + file_list[i];
				}
				else{
					copy_path = file_list[i];
				}
				InputStream is = as.open(copy_path);
				try{
				int len;
				while(true){
					len = is.read(data);
					if(-1 == len){
						break;
					}
					os.write(data, 0, len);
				}
				}
				finally{
					is.close();
				}
			}
			os.close();
			is_copied = true;
			}
			finally{
				if(!is_copied){
					try{
						os.close();
					}
					catch(IOException ignored){
					}
					dbfile.delete();
				}
			}

		}
		else{
			is_success = false;
		}

		return is_success;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * データの新規挿入
	 * @param tableType テーブル種別
	 * @param values データ
	 * @return 行ID
	 */
	public long insert(TableType tableType, ContentValues values) {
		final String table = tableType.toString();
		final long rowID = mSQLiteDatabase.insert(table, "", values);
		// SQLiteDatabase.insert returns -1 on failure. A row ID of 0 is treated as a failure too.
		if (rowID <= 0) {
			throw new SQLException("Failed to insert row");
		}

		return rowID;
	}

	/**
	 * データ削除
	 * @param tableType テーブル種別
	 * @param idName 行ID名
	 * @param id 行ID
	 * @return SQLiteDatabaseのmSQLiteDatabase.delete()参照
	 */
	public int delete(TableType tableType, String idName, long id) {
		return delete(tableType, idName, Long.toString(id));
	}

	/**
	 * データ削除
	 * @param tableType テーブル種別
	 * @param idName 行ID名
	 * @param id 行ID
	 * @return SQLiteDatabaseのmSQLiteDatabase.delete()参照
	 */
	public int delete(TableType tableType, String idName, String id) {
		final String table = tableType.toString();
		// The id is placed in the clause as written, so a string id must already be a valid SQL
		// value.
		return mSQLiteDatabase.delete(table, idName + " = " + id, null);
	}

	/**
	 * クエリ
	 * @param query クエリ文字列
	 * @param queryListener クエリリスナー
	 * @param arrayObj 結果を格納する配列
	 * @param selectionArgs 置き換え文字列
	 * @return クエリ結果
	 */
	public boolean query(String query, QueryListener queryListener, ArrayList<?> arrayObj, String... selectionArgs) {
		if (null == query || null == queryListener){
			return false;
		}

		// Null arguments are replaced with "" in the caller's array, because rawQuery does not
		// accept null bind arguments.
		for(int i=0; i<selectionArgs.length; i++){
			selectionArgs[i] = null == selectionArgs[i] ? "" : selectionArgs[i];
		}

		final String[] args;
		if (0 == selectionArgs.length) {
			args = null;
		} else {
			args = selectionArgs;
		}
		final Cursor c = mSQLiteDatabase.rawQuery(query, args);
		if (null != c) {
			boolean b;
			c.moveToFirst();
			for (int i=0; i < c.getCount(); i++) {
				// A listener that returns false stops the scan and makes query return false. Rows
				// it already added stay in arrayObj.
				b = queryListener.onQuery(arrayObj, c);
				if (!b) {
					c.close();
					return false;
				}
				c.moveToNext();
			}
			c.close();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * データの更新
	 * 
	 * @param tableType テーブル種別
	 * @param idKey 行IDキー値
	 * @param row_id 行ID
	 * @param values データ
	 * @param selection 追加の条件(Where句)
	 * @param selection_args Where句の引数
	 * @return SQLiteDatabaseのupdate()参照
	 */
	public int update(TableType tableType, String idKey, long row_id,
			ContentValues values, String selection, String[] selection_args) {
		// 行ID条件にselectionをANDで連結する

		final String table = tableType.toString();
		// The extra selection is wrapped in parentheses, so an OR inside it cannot widen the row
		// ID condition.
		return mSQLiteDatabase.update(
				table,
				values,
				idKey + " = " + row_id
						+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
				selection_args);
	}
}
