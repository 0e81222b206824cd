/*
 * Holds the database handle and table name shared by the table DAOs, the SQL keyword fragments
 * that subclasses concatenate into statements, and transaction wrappers. Writes go between begin
 * and end, with commit called before end, because end alone rolls back anything not marked
 * successful. Subclass constructors call the table check to create their table when it is missing.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public abstract class BaseDao {

	public static final String SELECT = " SELECT "; /*$NON-NLS-1$*/
	public static final String WHERE = " WHERE "; /*$NON-NLS-1$*/
	public static final String ORDER_BY = " ORDER BY "; /*$NON-NLS-1$*/
	public static final String LIMIT = " LIMIT "; /*$NON-NLS-1$*/
	public static final String OFFSET = " OFFSET "; /*$NON-NLS-1$*/
	public static final String FROM = " FROM "; /*$NON-NLS-1$*/
	public static final String COUNT = " COUNT "; /*$NON-NLS-1$*/
	public static final String AS = " AS "; /*$NON-NLS-1$*/
	public static final String AND = " AND "; /*$NON-NLS-1$*/
	public static final String OR = " OR "; /*$NON-NLS-1$*/
	public static final String DESC = " DESC "; /*$NON-NLS-1$*/
	public static final String RANDOM = " RANDOM() "; /*$NON-NLS-1$*/
	public static final String CREATE_TABLE = " CREATE TABLE "; /*$NON-NLS-1$*/
	public static final String AUTO_INCREMENT = " AUTOINCREMENT "; /*$NON-NLS-1$*/
	public static final String CONSTRAINT_KEYS = " CONSTRAINT KEYS "; /*$NON-NLS-1$*/
	public static final String NOT_NULL = " NOT NULL "; /*$NON-NLS-1$*/
	public static final String PRIMARY_KEY = " PRIMARY KEY "; /*$NON-NLS-1$*/

	public static final String TYPE_INTEGER = " INTEGER "; /*$NON-NLS-1$*/
	public static final String TYPE_TEXT = " TEXT "; /*$NON-NLS-1$*/
	public static final String TYPE_BLOG = " BLOG "; /*$NON-NLS-1$*/

	/** count カラム */
	private static final String COLUMN_COUNT = "count"; /*$NON-NLS-1$*/

	/**
	 * Protected so subclasses run their own statements on the same handle that the transaction
	 * methods act on.
	 */
	protected SQLiteDatabase mDataBase = null;
	private String mTableName = null;
	public BaseDao(SQLiteDatabase dataBase , String tableName){
		mDataBase = dataBase;
		mTableName = tableName;
	}

	public void begin(){
		mDataBase.beginTransaction();
	}
	public void commit(){
		mDataBase.setTransactionSuccessful();
	}
	public void end(){
		mDataBase.endTransaction();
	}
	public long deleteAll(){
		// A null where clause deletes every row of the table, and the return value is the number
		// of rows removed.
		return mDataBase.delete(mTableName, null, null);
	}

	/**
	 * 利用テーブルが存在するかを返す。
	 * @return true = 存在する
	 */
	public boolean isExistsTable(){
		return isExistsTable( mDataBase , mTableName );
	}

	private static final String IS_EXISTS_TABLE_SQL = " SELECT " +
			" COUNT(*) AS count" +
			" FROM " +
			" sqlite_master " +
			" WHERE " +
			" (  type = 'table' " +
			" AND " +
			" name = ? ) ";

	public static final boolean isExistsTable(SQLiteDatabase dataBase , String tableName ){
		boolean _result = false;
		String[] _whrerArray = new String[] {
			tableName
		};
		// sqlite_master holds one row per schema object, so the count is 1 when a table of that
		// name exists and 0 otherwise. The name is bound as a parameter rather than concatenated.
		Cursor cursor = dataBase.rawQuery( IS_EXISTS_TABLE_SQL , _whrerArray);
		cursor.moveToFirst();
		if( cursor.getCount() != 0 ){
			if( cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT)) != 0 ){
				_result = true;
			}
		}
		cursor.close();

		return _result;
	}

	/**
	 * ミリセカンドを切り捨てた時刻を取得します。
	 */
	public static long getTime(){
		Calendar cal = Calendar.getInstance();
		// Clearing the milliseconds gives second precision, e.g. 10:15:30.789 becomes
		// 10:15:30.000, so the result is always a multiple of 1000.
		cal.set(Calendar.MILLISECOND , 0 );
		return cal.getTimeInMillis();
	}
}
