package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * コンテンツの閲覧履歴　CRUD及びテーブル作成を行うクラス。<br>
 */
public class T_BookHistoryDao extends BaseDao {

	/**
	 * テーブル名 T_BookHistory
	 */
	private static final String TABLE_NAME = "T_BookHistory"; /*$NON-NLS-1$*/

	/**
	 * テーブル 生成文字列
	 */
	private static final String CREATE_TABLE_SQL = CREATE_TABLE + TABLE_NAME + "(" /*$NON-NLS-1$*/
	       + "contentsName" + TYPE_TEXT + PRIMARY_KEY + NOT_NULL /*$NON-NLS-1$*/
	       + ", " /*$NON-NLS-1$*/
	       + "timestamp" + TYPE_INTEGER /*$NON-NLS-1$*/
	       + ")"; /*$NON-NLS-1$*/

	/**
	 * select contentsName 文字列
	 */
	private static final String SELECT_ALL_SQL = SELECT + "contentsName"; /*$NON-NLS-1$*/

	/**
	 * コンテンツ名カラム
	 */
	public static final String COLUMN_CONTENTS_NAME = "contentsName"; /*$NON-NLS-1$*/

	/**
	 * 時刻カラム
	 */
	public static final String COLUMN_TIME = "timestamp"; /*$NON-NLS-1$*/

	/**
	 * コンストラクタ（テーブルの生成）
	 * @param dataBase DB接続
	 */
	public T_BookHistoryDao(SQLiteDatabase dataBase){
		super( dataBase , TABLE_NAME );

		// Creates the table only when it is missing; an existing table is used as it stands.
		if( !isExistsTable() ){
			// テーブルを作成する

			dataBase.execSQL(CREATE_TABLE_SQL);
		}
	}

	/**
	 * Values go in unchanged; their keys must be column names of this table.
	 */
	public long insert(ContentValues contentsValues){
		return mDataBase.insert(TABLE_NAME, null, contentsValues);
	}

	/**
	 *  コンテンツの閲覧履歴情報の登録
	 * @param contentsName コンテンツ名
	 * @return long -1 = 失敗
	 */
	public long insert( String contentsName ){
		ContentValues _insertData = new ContentValues();
		_insertData.put(COLUMN_CONTENTS_NAME, contentsName);
		_insertData.put( COLUMN_TIME , getTime() );
		// contentsName is the primary key, so recording a name already present fails with -1 and
		// its old timestamp stays.
		return mDataBase.insert(TABLE_NAME, null, _insertData);
	}

	/**
	 * データの削除
	 * @param whereClause 条件文字列
	 * @param whereItem 条件パラメータ
	 * @return 削除件数
	 */
	public long delete( String whereClause , String[] whereItem){
		return mDataBase.delete( TABLE_NAME, whereClause , whereItem );
	}

	/**
	 * データの削除
	 * @param contentsName コンテンツ名
	 * @return 削除件数
	 */
	public long delete( String contentsName ){

		String[] _whrerArray = new String[] {
			contentsName
		};

		// The name is bound as a parameter; returns rows deleted, 0 when the name is absent.
		return mDataBase.delete( TABLE_NAME, COLUMN_CONTENTS_NAME + " = ? " , _whrerArray );
	}

	/**
	 * 条件を指定してデータの取得
	 * @param columns 対象カラム
	 * @param selection 検索条件
	 * @param selectionArgs 検索文字列
	 * @param orderBy カラム順番
	 * @return 検索結果
	 */
	public Cursor query( String[] columns, String selection, String[] selectionArgs, String orderBy ) {
		return mDataBase.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy );
	}

	/**
	 * 全てのコンテンツ名の検索
	 *
	 * @return Cursor
	 */
	public Cursor readCursor(){

		// No ORDER BY, so row order is left to SQLite; the caller must close the cursor.
		return mDataBase.rawQuery(SELECT_ALL_SQL + FROM + TABLE_NAME , null );
	}

	/**
	 * コンテンツ名の検索
	 * @return 先頭レコードのコンテンツ名（存在しない場合は null）
	 */
	public String read(){
		String _resultValue = null ;

		Cursor _cursor = readCursor();
		// Returns the first row of that unordered cursor, or null when the table is empty.
		if( _cursor.getCount()!=0 ){
			_cursor.moveToFirst();
			_resultValue =  _cursor.getString( _cursor.getColumnIndex( COLUMN_CONTENTS_NAME ));
		}
		_cursor.close();
		return _resultValue ;
	}
}
