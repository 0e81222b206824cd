/*
 * Stores bookmarks and search history for dictionary contents in one table, told apart by a kind
 * value (0 bookmark, 1 search history) and keyed by content name, kind, flow ID, block number and
 * word together. The constructor creates the table if it is absent. Insert stamps each row with
 * the second-truncated time from BaseDao, and that timestamp drives both the newest-first history
 * listing and the oldest-record lookup. Every query restricts rows to one content name and one
 * kind through the same two-placeholder condition, so each argument array starts with the name and
 * then the kind. Methods returning a Cursor leave closing to the caller, while getCount closes its
 * own.
 */
package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 辞書のオートマーカ及びオートマーカに赤丸しおり　CRUD及びテーブル作成を行うクラス。<br>
 */
public class T_BookMarkForDictDao extends BaseDao {

	/** 0:ブックマーク */
	public static final int SIORI_KIND_BOOK_MARK = 0;

	/** 1:検索履歴 */
	public static final int SIORI_KIND_SEARCH_HISTORY = 1;

	/** テーブル名 */
	private static final String TABLE_NAME = "T_BookMark"; /*$NON-NLS-1$*/

	/** コンテンツ名カラム */
	public static final String COLUMN_CONTENTS_NAME = "_id"; /*$NON-NLS-1$*/

	/** しおり種別カラム */
	public static final String COLUMN_SIORI_KIND = "sioriKind"; /*$NON-NLS-1$*/

	/** 表示位置カラム */
	public static final String COLUMN_FLOW_ID = "flowID"; /*$NON-NLS-1$*/

	/** ブロック番号カラム */
	public static final String COLUMN_BLOCK_NO = "blockNo"; /*$NON-NLS-1$*/

	/** 候補単語カラム */
	public static final String COLUMN_WORD_STRING = "wordString"; /*$NON-NLS-1$*/

	/** 時刻カラム */
	private static final String COLUMN_TIME = "timestamp"; /*$NON-NLS-1$*/

	/**
	 * テーブル 生成文字列
	 */

	private static final String CREATE_TABLE_SQL = CREATE_TABLE + TABLE_NAME + "("  /*$NON-NLS-1$*/
	       + COLUMN_CONTENTS_NAME + TYPE_TEXT + NOT_NULL
	       + ", " /*$NON-NLS-1$*/
	       + COLUMN_SIORI_KIND + TYPE_INTEGER + NOT_NULL
	       + ", " /*$NON-NLS-1$*/
	       + COLUMN_FLOW_ID + TYPE_INTEGER
	       + ", " /*$NON-NLS-1$*/
	       + COLUMN_BLOCK_NO + TYPE_INTEGER
	       + ", " /*$NON-NLS-1$*/
	       + COLUMN_WORD_STRING + TYPE_TEXT
	       + ", " /*$NON-NLS-1$*/
	       + COLUMN_TIME + TYPE_INTEGER
	       + ", " /*$NON-NLS-1$*/
	       + CONSTRAINT_KEYS + PRIMARY_KEY + "("
	       + COLUMN_CONTENTS_NAME + ", "
	       + COLUMN_SIORI_KIND + ", "
	       + COLUMN_FLOW_ID + ", "
	       + COLUMN_BLOCK_NO + ", "
	       + COLUMN_WORD_STRING + ")" + ")"; /*$NON-NLS-1$*/

	/**
	 * コンテンツ名としおり種別でしおり情報を絞り込む
	 * 条件文字列
	 */
	private static final String WHERE_DICT_LIST = WHERE +" ( _id = "+ "? " +" AND " +
			                                       COLUMN_SIORI_KIND + " = ?  ) "; /*$NON-NLS-1$*/

	/**
	 * select _id , sioriKind , flowID , blockNo , wordString 文字列
	 */
	private static final String SELECT_CONTENTS_RECORD = SELECT + COLUMN_CONTENTS_NAME
	                                                            + ", " /*$NON-NLS-1$*/
	                                                            + COLUMN_SIORI_KIND
	                                                            + ", " /*$NON-NLS-1$*/
	                                                            + COLUMN_FLOW_ID
	                                                            + ", " /*$NON-NLS-1$*/
	                                                            + COLUMN_BLOCK_NO
	                                                            + ", " /*$NON-NLS-1$*/
	                                                            + COLUMN_WORD_STRING
	                                                            + FROM + TABLE_NAME
	                                                            + WHERE_DICT_LIST;

	/**
	 * コンテンツの全ての情報を取得する文字列
	 */
	private static final String SELECT_ALL_SQL = SELECT + COLUMN_CONTENTS_NAME
	                                                    + ", " /*$NON-NLS-1$*/
	                                                    + COLUMN_SIORI_KIND
	                                                    + ", " /*$NON-NLS-1$*/
	                                                    + COLUMN_FLOW_ID
	                                                    + ", " /*$NON-NLS-1$*/
	                                                    + COLUMN_BLOCK_NO
	                                                    + ", " /*$NON-NLS-1$*/
	                                                    + COLUMN_WORD_STRING;

	/**
	 * select count(_id) from T_BookMark 文字列
	 */
	private static final String SELECT_COUNT_SQL = SELECT + COUNT + "(" +
	                                                        COLUMN_CONTENTS_NAME + ") AS count"
	                                                              + FROM + TABLE_NAME + WHERE_DICT_LIST;

	/**
	 * ランダムなしおり情報を取得する文字列
	 */
	private static final String RANDOM_SELECT_CONTENTS_RECORD = SELECT + COLUMN_CONTENTS_NAME
	                                                                   + ", " /*$NON-NLS-1$*/
	                                                                   + COLUMN_SIORI_KIND
	                                                                   + ", " /*$NON-NLS-1$*/
	                                                                   + COLUMN_FLOW_ID
	                                                                   + ", " /*$NON-NLS-1$*/
	                                                                   + COLUMN_BLOCK_NO
	                                                                   + ", " /*$NON-NLS-1$*/
	                                                                   + COLUMN_WORD_STRING
	                                                                   + FROM + TABLE_NAME
	                                                                   + WHERE_DICT_LIST
	                                                                   + ORDER_BY + RANDOM
	                                                                   + LIMIT + " ? ";

	/**
	 * 候補単語順でのしおり情報の検索
	 */
	private static final String BOOK_MARK_ORDER = ORDER_BY + COLUMN_WORD_STRING;

	/**
	 * 登録順での検索履歴の検索
	 */
	private static final String SEARCH_HISTORY_ORDER = ORDER_BY + COLUMN_TIME + DESC;

	/**
	 * 条件句。 削除条件
	 */
	private static final String WHERE_FOR_DELETE = " ( _id = ? "
	                                                  + " AND " /*$NON-NLS-1$*/
	                                          + COLUMN_SIORI_KIND + " = ? " /*$NON-NLS-1$*/
	                                          + " AND " /*$NON-NLS-1$*/
	                                          + COLUMN_FLOW_ID + " = ? " /*$NON-NLS-1$*/
	                                          + " AND " /*$NON-NLS-1$*/
	                                          + COLUMN_BLOCK_NO + " = ?" /*$NON-NLS-1$*/
	                                          + " AND " /*$NON-NLS-1$*/
	                                          + COLUMN_WORD_STRING + " = " + "?" + "  ) "; /*$NON-NLS-1$ $NON-NLS-2$*/

	/**
	 * 条件句。 削除条件
	 */
	private static final String WHERE_FOR_DELETE_ALL = " ( _id = ? "
			                                              + " AND " /*$NON-NLS-1$*/
			                                      + COLUMN_SIORI_KIND + " = ?  ) " ; /*$NON-NLS-1$*/

	/**
	 * 一番古いしおりの一件を取得する文字列
	 */
	private static final String SELECT_OLDEST_RECORD = SELECT + COLUMN_CONTENTS_NAME
	                                                             + ", " /*$NON-NLS-1$*/
	                                                             + COLUMN_SIORI_KIND
	                                                             + ", " /*$NON-NLS-1$*/
	                                                             + COLUMN_FLOW_ID
	                                                             + ", " /*$NON-NLS-1$*/
	                                                             + COLUMN_BLOCK_NO
	                                                             + ", " /*$NON-NLS-1$*/
	                                                             + COLUMN_WORD_STRING
	                                                             + FROM + TABLE_NAME
	                                                             + WHERE_DICT_LIST
	                                                             + ORDER_BY + COLUMN_TIME
	                                                             + LIMIT + "1";

	/** count カラム */
	private static final String COLUMN_COUNT = "count"; /*$NON-NLS-1$*/

	/**
	 * しおり情報の登録
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @param flowID 表示位置
	 * @param blockNo ブロック番号
	 * @param wordString 候補単語
	 * @return long -1 = 失敗
	 */
	public long insert( String contentsName , int sioriKind , long flowID , int blockNo , String wordString ){


		// The timestamp is added here but is not part of the primary key. Inserting the same name,
		// kind, flow ID, block number and word twice therefore violates the key, and insert
		// returns -1 instead of refreshing the time.
		ContentValues _insertData = new ContentValues();
		_insertData.put(COLUMN_CONTENTS_NAME ,contentsName );
		_insertData.put(COLUMN_SIORI_KIND ,sioriKind );
		_insertData.put(COLUMN_FLOW_ID ,flowID );
		_insertData.put(COLUMN_BLOCK_NO ,blockNo );
		_insertData.put(COLUMN_WORD_STRING ,wordString );
		_insertData.put(COLUMN_TIME ,getTime() );
		return mDataBase.insert(TABLE_NAME, null, _insertData);
	}

	/**
	 * コンストラクタ（テーブルの生成）
	 * @param dataBase DB接続
	 */
	public T_BookMarkForDictDao(SQLiteDatabase dataBase ){
		// Passes the table name to BaseDao so that isExistsTable and deleteAll act on T_BookMark.
		super( dataBase , TABLE_NAME );

		// Creation runs only when sqlite_master has no such table. An existing table is reused as
		// it is, so changes to CREATE_TABLE_SQL do not reach databases created earlier.
		if( !isExistsTable() ){
			// テーブルを作成する
			dataBase.execSQL(CREATE_TABLE_SQL);
		}
	}

	/**
	 * しおり情報の削除
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @param flowID 表示位置
	 * @param blockNo ブロック番号
	 * @param wordString 候補単語
	 * @return long 0 = 失敗
	 */
	public long delete( String contentsName , Integer sioriKind , Integer flowID , Integer blockNo , String wordString ){
		// Values follow the placeholder order of WHERE_FOR_DELETE: name, kind, flow ID, block
		// number, word. All five must match, so given the primary key the call removes at most one
		// row.
		String[] _whereArray = new String[] {
				contentsName ,
				String.valueOf( sioriKind ) ,
				String.valueOf( flowID ) ,
				String.valueOf( blockNo ) ,
				wordString
		};
		// The result is the number of rows deleted; 0 means no row matched.
		return mDataBase.delete( TABLE_NAME, WHERE_FOR_DELETE , _whereArray);
	}

	/**
	 * すべてのしおり情報の削除
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @return long 0 = 失敗
	 */
	public long deleteAll( String contentsName , Integer sioriKind ){
		// Matches only on name and kind, so every bookmark or every history entry of one content
		// is removed, leaving the other kind untouched.
		String[] _whereArray = new String[] {
				contentsName ,
				String.valueOf( sioriKind )
		};
		// Returns the number of rows removed, which is 0 when the content had no rows of that
		// kind.
		return mDataBase.delete( TABLE_NAME, WHERE_FOR_DELETE_ALL , _whereArray);
	}

	/**
	 * 指定したコンテンツとしおり種別のしおり情報の検索
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @return Cursor
	 */
	public Cursor readAll( String contentsName , Integer sioriKind ){


		// The kind is bound as text; SQLite applies the INTEGER column's affinity when comparing,
		// so "1" matches a stored 1.
		String[] _whereArray = new String[] {
				contentsName ,
				String.valueOf( sioriKind )
		};
		// Built on each call because the ORDER BY depends on the kind. The base string already
		// ends with the WHERE clause, so the order clause is appended after it.
		StringBuilder _selectSql = new StringBuilder();
		_selectSql.append( SELECT_CONTENTS_RECORD );
		// equals on the Integer compares by value after the constant is boxed, so 0 selects word
		// order and 1 selects newest-first time order. Any other kind gets no ORDER BY, and rows
		// come in whatever order SQLite returns them.
		if( sioriKind.equals( SIORI_KIND_BOOK_MARK ) ){
			_selectSql.append( BOOK_MARK_ORDER );
		} else if( sioriKind.equals(  SIORI_KIND_SEARCH_HISTORY ) ){
			_selectSql.append( SEARCH_HISTORY_ORDER );
		}

		return mDataBase.rawQuery( _selectSql.toString() , _whereArray  );
	}

	/**
	 *
	 * 指定した数のランダムなしおり情報の検索
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @param count しおりの数
	 * @return Cursor
	 */
	public Cursor readAtRandom( String contentsName , Integer sioriKind , int count){


		// The three values fill, in order, the name and kind placeholders of the shared condition
		// and then the LIMIT placeholder. For example, count 3 returns up to three rows chosen by
		// RANDOM(), or fewer if fewer exist.
		String[] _whereArray = new String[] {
			contentsName ,
			String.valueOf( sioriKind ) ,
			String.valueOf( count )
		};
		StringBuilder _selectSql = new StringBuilder();
		// The statement is fixed; unlike readAll, no order clause is appended, because ORDER BY
		// RANDOM() is already part of it.
		_selectSql.append( RANDOM_SELECT_CONTENTS_RECORD );

		return mDataBase.rawQuery( _selectSql.toString() , _whereArray  );
	}

	/**
	 * しおり情報の件数検索
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @return 件数
	 */
	public int getCount( String contentsName , Integer sioriKind ){
		int _resultValue = 0 ;


		String[] _whereArray = new String[] {
				contentsName ,
				String.valueOf(sioriKind)
 		};

		// COUNT is an aggregate, so the cursor holds one row even when nothing matches, and the
		// count is then 0. Since _id is NOT NULL, COUNT(_id) equals the number of matching rows.
		Cursor _cursor =  mDataBase.rawQuery(SELECT_COUNT_SQL  , _whereArray);

			// moveToFirst must run before getInt, or the cursor is still positioned before the
			// first row.
			_cursor.moveToFirst();
				if( _cursor.getCount()!=0 ){
					_resultValue =  _cursor.getInt( _cursor.getColumnIndex(COLUMN_COUNT ));
				}
				_cursor.close();
		return _resultValue ;
	}
	/**
	 * 一番古いしおりの一件を検索する
	 * @param contentsName コンテンツ名
	 * @param sioriKind しおり種別
	 * @return Cursor
	 */
	public Cursor getOldestRecord( String contentsName , Integer sioriKind ){

		String[] _whereArray = new String[] {
				contentsName ,
				String.valueOf( sioriKind )
		};

		// Ascending timestamp with LIMIT 1 gives the earliest insert. Because times are truncated
		// to seconds, two entries added within the same second tie, and the query does not decide
		// which of them is returned.
		return mDataBase.rawQuery( SELECT_OLDEST_RECORD  , _whereArray  );
	}
}
