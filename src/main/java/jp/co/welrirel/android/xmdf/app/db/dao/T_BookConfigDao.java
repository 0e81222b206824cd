package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 辞書の閲読設定テーブル　CRUD及びテーブル作成を行うクラス。<br>
 */
public class T_BookConfigDao extends BaseDao {


	/**
	 * テーブル 生成文字列
	 */
	private static final String CREATE_TABLE_SQL = CREATE_TABLE + "T_BookConfig(key" + TYPE_INTEGER + PRIMARY_KEY +
		       ", value" + TYPE_INTEGER + ")"; /*$NON-NLS-1$*/

	/**
	 * select key, value 文字列
	 */
	private static final String SELECT_ALL_SQL = SELECT + "key, value"; /*$NON-NLS-1$*/

	/**
	 * テーブル名 T_BookConfig
	 */
	private static final String TABLE_NAME = "T_BookConfig"; /*$NON-NLS-1$*/


	/** キーカラム */
	public static final String COLUMN_KEY = "key"; /*$NON-NLS-1$*/

	/** 設定値カラム */
	public static final String COLUMN_VALUE = "value"; /*$NON-NLS-1$*/

	/**
	 *　where  句に指定する条件の文字列
	  */
	private static final String WHERE_VALUE = WHERE + " ( key = "+ "?" +"  ) "; /*$NON-NLS-1$*/

	/**
	 * コンストラクタ（テーブルの生成）
	 * @param dataBase DB接続
	 */
	public T_BookConfigDao(SQLiteDatabase dataBase){
		super(dataBase ,TABLE_NAME );

		// Creates the table only when it is missing; an existing table is used as it stands.
		if( !isExistsTable() ){
			dataBase.execSQL(CREATE_TABLE_SQL);
		}
	}

	/**
	 * 利用者環境値情報の登録
	 * @param key キー
	 * @param value 設定値
	 * @return long -1 = 失敗
	 */
	public long insert(int key ,int value){


		ContentValues _insertData = new ContentValues();
		_insertData.put(COLUMN_KEY ,key );
		_insertData.put(COLUMN_VALUE ,value );
		// key is the primary key, so inserting a key already stored fails and returns -1 instead
		// of replacing the value.
		return mDataBase.insert(TABLE_NAME, null, _insertData);
	}

	/**
	 * 利用者環境値情報の削除
	 * @param key キー
	 * @return long 0 = 失敗
	 */
	public long delete( int key ){
		// The int key is written into the clause; returns rows deleted, 0 when the key is absent.
		return mDataBase.delete( TABLE_NAME, COLUMN_KEY + " = " + key , null);
	}

	/**
	 * 利用者環境値情報の検索
	 * @param key キー
	 * @return 設定値（存在しない場合は -1）
	 */
	public int read(int key){
		// -1 marks a missing key, so a stored value of -1 reads the same as no row.
		int _resultValue = -1;


		String[] _whereArray = new String[] {
				String.valueOf(key)
		};
		Cursor _cursor = mDataBase.rawQuery(SELECT_ALL_SQL + FROM + TABLE_NAME + WHERE_VALUE , _whereArray);{

		_cursor.moveToFirst();
			if( _cursor.getCount()!=0 ){
					_resultValue =  _cursor.getInt( _cursor.getColumnIndex(COLUMN_VALUE ));
				}
		} ;
		_cursor.close();
		return _resultValue ;
	}

	/**
	 * 利用者環境値情報の全て検索
	 * @return Cursor
	 */
	public Cursor readAll(){
		return mDataBase.rawQuery(SELECT_ALL_SQL + FROM + TABLE_NAME , null);
	}

}
