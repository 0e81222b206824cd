package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * コンテンツの情報　CRUD及びテーブル作成を行うクラス。<br>
 */
public class T_BookIconDao extends BaseDao {

	/**
	 * テーブル 生成文字列
	 */

	private static final String CREATE_TABLE_SQL = CREATE_TABLE + "T_BookIcon" + "("  /*$NON-NLS-1$*/
	       + "kind" + TYPE_INTEGER /*$NON-NLS-1$*/
	       + "," /*$NON-NLS-1$*/
	       + "_id" + TYPE_TEXT +  PRIMARY_KEY + NOT_NULL /*$NON-NLS-1$*/
	       + "," /*$NON-NLS-1$*/
	       + "name" + TYPE_TEXT + NOT_NULL /*$NON-NLS-1$*/
	       + "," /*$NON-NLS-1$*/
	       + "icon" + TYPE_BLOG + NOT_NULL /*$NON-NLS-1$*/
	       + "," /*$NON-NLS-1$*/
	       + "checked" + TYPE_INTEGER /*$NON-NLS-1$*/
	       + ")";; /*$NON-NLS-1$*/

	/**
	 * select kind , _id , name , icon , checked 文字列
	 */
	private static final String SELECT_ALL_SQL = SELECT + "kind" /*$NON-NLS-1$*/
	                                                    + "," /*$NON-NLS-1$*/
	                                                    + "_id" /*$NON-NLS-1$*/
	                                                    + "," /*$NON-NLS-1$*/
	                                                    + "name" /*$NON-NLS-1$*/
	                                                    + "," /*$NON-NLS-1$*/
	                                                    + "icon" /*$NON-NLS-1$*/
	                                                    + "," /*$NON-NLS-1$*/
	                                                    + "checked" ; /*$NON-NLS-1$*/

	/**
	 * テーブル名 T_BookIcon
	 */
	private static final String TABLE_NAME = "T_BookIcon"; /*$NON-NLS-1$*/

	/**
	 * 種別カラム
	 **/
	public static final String COLUMN_KIND = "kind"; /*$NON-NLS-1$*/

	/**
	 * コンテンツ名カラム
	 */
	public static final String COLUMN_CONTENTS_NAME = "_id"; /*$NON-NLS-1$*/

	/**
	 * コンテンツの表示名カラム
	 */
	public static final String COLUMN_NAME = "name"; /*$NON-NLS-1$*/

	/**
	 * アイコンカラム
	 */
	public static final String COLUMN_ICON = "icon"; /*$NON-NLS-1$*/

	/**
	 * 選択状態カラム
	 */
	public static final String COLUMN_CHECKED = "checked"; /*$NON-NLS-1$*/

	/**
	 * select count(_id) from T_BookIcon where kind = ? 文字列
	 */
	private static final String SELECT_COUNT_WHERE_KIND = SELECT + COUNT + "(" + COLUMN_CONTENTS_NAME + ") AS count"
	                                                              + FROM + TABLE_NAME + WHERE + COLUMN_KIND + " = ? ";

	/** カラム名 */
	private static final String COLUMN_COUNT = "count"; /*$NON-NLS-1$*/

	/**
	 * checked の 真値。 選択状態
	 */
	public static final int VALUE_TRUE_INT = 1;

	/**
	 * checked の 偽値。 選択状態解除
	 */
	public static final int VALUE_FALSE_INT = 0;

	/**
	 * テーブル削除文字列 文字列
	 */
	private static final String WHERE_FOR_DELETE = COLUMN_CONTENTS_NAME + " = ? ";

	/**
	 * kind の　値。 外部辞書（ネット辞書）
	 */
	public static final int KIND_NET_DICT =   0;

	/**
	 * kind の　値。 内部辞書
	 */
	public static final int KIND_INSIDE_DICT = 1;

	/**
	 * 種別を指定してコンテンツの全ての情報を取得する文字列
	 */
	private static final String SELECT_ALL_WHERE_KIND = SELECT + COLUMN_KIND
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_CONTENTS_NAME
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_NAME
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_ICON
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_CHECKED
	                                                            + FROM + TABLE_NAME + WHERE + COLUMN_KIND + " = ? ";

	/**
	 * select  from T_BookIcon where checked = ? 文字列
	 */
	private static final String SELECT_ALL_WHERE_CHECKED = SELECT + COLUMN_KIND
	                                                              + "," /*$NON-NLS-1$*/
	                                                              + COLUMN_CONTENTS_NAME
	                                                              + "," /*$NON-NLS-1$*/
	                                                              + COLUMN_NAME
	                                                              + "," /*$NON-NLS-1$*/
	                                                              + COLUMN_ICON
	                                                              + "," /*$NON-NLS-1$*/
	                                                              + COLUMN_CHECKED
	                                                              + FROM + TABLE_NAME + WHERE + COLUMN_CHECKED + " = ? ";

	/**
	 * select kind , _id , name , icon , checked where _id = ? 文字列
	 */
	private static final String SELECT_CONTENTS_RECORD = SELECT + COLUMN_KIND
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_CONTENTS_NAME
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_NAME
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_ICON
	                                                            + "," /*$NON-NLS-1$*/
	                                                            + COLUMN_CHECKED
	                                                            + FROM + TABLE_NAME + WHERE
	                                                            + COLUMN_CONTENTS_NAME + " = ? ";

	/**
	 * select Icon 文字列
	 */
	private static final String SELECT_CONTENTS_ICON = SELECT + COLUMN_ICON  + FROM + TABLE_NAME + WHERE + COLUMN_CONTENTS_NAME + " = ? ";

	/**
	 * select name 文字列
	 */
	private static final String SELECT_CONTENTS_NAME = SELECT + COLUMN_NAME  + FROM + TABLE_NAME + WHERE + COLUMN_CONTENTS_NAME + " = ? ";

	/**
	 * コンストラクタ（テーブルの生成）
	 * @param dataBase DB接続
	 */
	public T_BookIconDao(SQLiteDatabase dataBase){
		super(dataBase ,TABLE_NAME );

		// Creates the table only when it is missing; an existing table is used as it stands.
		if( !isExistsTable() ){
			// テーブルを作成する
			dataBase.execSQL(CREATE_TABLE_SQL);
		}
	}

	/**
	 * テーブルへのデータの登録
	 * @param insertData 登録データ
	 * @return long -1 = 失敗
	 */
	public long insert(ContentValues insertData) {

		// Values go in unchanged; their keys must be column names of this table. Returns -1 when
		// the primary key or a NOT NULL constraint fails.
		return mDataBase.insert(TABLE_NAME, null, insertData);
	}

	/**
	 * 登録
	 * @param kind 種別
	 * @param contentsName コンテンツ名
	 * @param name 表示名
	 * @param icon アイコン
	 * @param checked 選択状態
	 * @return long -1 = 失敗
	 */
	public long insert(int kind , String contentsName , String name , byte[] icon , int checked) {
		// _id is the primary key and name and icon are NOT NULL, so a repeated contentsName or a
		// null name or icon makes the insert fail with -1.
		ContentValues _insertData = new ContentValues();
		_insertData.put(COLUMN_KIND, kind);
		_insertData.put(COLUMN_CONTENTS_NAME, contentsName);
		_insertData.put(COLUMN_NAME, name);
		// The icon bytes are stored as a blob.
		_insertData.put(COLUMN_ICON, icon);
		// checked is meant to hold VALUE_TRUE_INT or VALUE_FALSE_INT; other values are stored as
		// given.
		_insertData.put(COLUMN_CHECKED, checked);
		return mDataBase.insert(TABLE_NAME, null, _insertData);
	}

	/**
	 * データの削除
	 * @param whereClause 条件文字列
	 * @param whereItem 条件パラメータ
	 * @return 削除件数
	 */
	public long delete( String whereClause , String[] whereItem){
		// A null whereClause deletes every row; returns the number removed.
		return mDataBase.delete( TABLE_NAME, whereClause , whereItem );
	}

	/**
	 * 指定したコンテンツを削除します。<br>
	 *
	 * @param contentsName コンテンツ名
	 * @return long 0 = 失敗
	 */
	public long delete(String contentsName) {
		// where 句の組み立て
		String[] _whrerArray = new String[] {
			contentsName
		};

		// At most one row goes, since _id is the primary key; returns 0 when the name is absent.
		return mDataBase.delete(TABLE_NAME,WHERE_FOR_DELETE, _whrerArray);
	}

	/**
	 * コンテンツの情報の削除
	 * @param kind 種別
	 * @return long 0 = 失敗
	 */
	public long delete( int kind ){
		String[] _whrerArray = new String[] {
			String.valueOf(kind)
		};

		// Removes every row of one kind, e.g. delete(KIND_INSIDE_DICT) removes all rows whose kind
		// is 1.
		return mDataBase.delete( TABLE_NAME, COLUMN_KIND + " = ? " , _whrerArray );
	}

	/**
	 * 種別ごとのコンテンツの件数検索
	 * @param kind 種別
	 * @return 件数
	 */
	public int getCount( int kind ){
		int _resultValue = 0 ;

		String[] _whereArray = new String[] {
				String.valueOf(kind)
		};

		// COUNT over one kind always yields one row, aliased count, so the result is 0 when no row
		// has this kind. _id is NOT NULL, so COUNT(_id) equals the row count.
		Cursor _cursor = mDataBase.rawQuery(SELECT_COUNT_WHERE_KIND , _whereArray);
		_cursor.moveToFirst();
		if( _cursor.getCount()!=0 ){
			_resultValue =  _cursor.getInt( _cursor.getColumnIndex(COLUMN_COUNT ));
		}
		_cursor.close();
		return _resultValue ;
	}

	/**
	 * 指定したコンテンツを更新します。<br>
	 *
	 * @param contentsName コンテンツ名
	 * @param updateData 更新データ
	 * @return 処理件数
	 */
	public int update(String contentsName, ContentValues updateData) {
		String[] _whrerArray = new String[] {
			contentsName
		};
		// Returns rows updated. It is 0 when the name is absent, and nothing is inserted in that
		// case.
		return mDataBase.update(TABLE_NAME, updateData, COLUMN_CONTENTS_NAME + " = ?" , _whrerArray);
	}

	/**
	 * データの更新
	 * @param updateData 更新情報
	 * @param whereClause 条件文字列
	 * @param whereItem 条件パラメータ
	 * @return 更新件数
	 */
	public int update(ContentValues updateData, String whereClause, String[] whereItem ){
		// A null whereClause updates every row.
		return mDataBase.update( TABLE_NAME, updateData, whereClause , whereItem );
	}

	/**
	 * コンテンツの情報の検索
	 * @return Cursor
	 */
	public Cursor readAll(){

		// The returned cursor belongs to the caller, who must close it; the same holds for every
		// Cursor returned by this class.
		return mDataBase.rawQuery(SELECT_ALL_SQL + FROM + TABLE_NAME , null );
	}

	/**
	 * kind でのコンテンツの情報の検索
	 * @param kind 種別
	 * @return Cursor
	 */
	public Cursor readWhereKind(int kind){

		String[] _whereArray = new String[] {
				String.valueOf(kind)
		};

		// The kind is bound as text; the INTEGER column affinity converts it for the comparison,
		// so "1" matches 1.
		return mDataBase.rawQuery(SELECT_ALL_WHERE_KIND , _whereArray );
	}

	/**
	 * Checked でのコンテンツの情報の検索
	 * @param checked 選択状態
	 * @return Cursor
	 */
	public Cursor readWhereChecked(int checked){

		String[] _whereArray = new String[] {
				String.valueOf(checked)
		};

		// Uses the same text binding as readWhereKind; pass VALUE_TRUE_INT or VALUE_FALSE_INT.
		return mDataBase.rawQuery(SELECT_ALL_WHERE_CHECKED , _whereArray );
	}

	/**
	 * コンテンツ情報の条件指定での検索
	 * @param columns 対象カラム名群
	 * @param selection 条件
	 * @param selectionArgs 条件値
	 * @param sortOrder  並び順
	 * @return  Cursor
	 */
	public Cursor query( String[] columns, String selection, String[] selectionArgs, String sortOrder ) {
		return mDataBase.query(TABLE_NAME, columns, selection, selectionArgs, null, null, sortOrder );
	}

	/**
	 * コンテンツ情報の検索
	 * @param contentsName コンテンツ名
	 * @return コンテンツ情報
	 */
	public Cursor read(String contentsName){
		return read( contentsName , SELECT_CONTENTS_RECORD );
	}

	/**
	 * コンテンツアイコン情報の検索
	 * @param contentsName コンテンツ名
	 * @return コンテンツのアイコン情報
	 */
	public Cursor readIcon(String contentsName){
		return read( contentsName , SELECT_CONTENTS_ICON );
	}

	/**
	 * コンテンツ名の検索
	 * @param contentsName コンテンツ名
	 * @return コンテンツ名
	 */
	public Cursor readName(String contentsName){
		return read( contentsName , SELECT_CONTENTS_NAME );
	}

	/**
	 * selectString must hold exactly one ? placeholder, bound to contentsName. The three callers'
	 * statements each filter on _id and so yield at most one row.
	 */
	private Cursor read(String contentsName , String selectString ){


		String[] _whereArray = new String[] {
 		   contentsName
 	   };

	   return mDataBase.rawQuery( selectString , _whereArray);
	}
}
