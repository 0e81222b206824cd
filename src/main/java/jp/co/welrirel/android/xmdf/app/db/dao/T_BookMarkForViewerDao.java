package jp.co.welrirel.android.xmdf.app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * BookMarkテーブル操作を行う.
 */
public class T_BookMarkForViewerDao extends BaseDao
{
	/**
	 * コンテンツ名.
	 * <p>
	 * 栞を表すコンテンツ名
	 * </p>
	 */
    public static final String COLUMN_CONTENTS_NAME	 = "_id";

	/**
	 * 栞の種類.
	 * <p>
	 * 栞の種類
	 * </p>
	 */
    public static final String COLUMN_SIORI_KIND	 = "sioriKind";

	/**
	 * フローID.
	 * <p>
	 * 表示中ブロックのフローID
	 * </p>
	 */
    public static final String COLUMN_FLOW_ID	 = "flowID";

    /**
     * 文字ID.
	 * <p>
	 * 表示位置文字ID
     * </p>
     */
    public static final String COLUMN_CHAR_ID	 = "charID";

    /**
     * ワードID.
	 * <p>
	 * 表示位置ワードID
     * </p>
     */
    public static final String COLUMN_WORD_ID	 = "wordID";

	/**
	 * ブロック番号.
	 * <p>
	 * 表示中ブロック番号
	 * </p>
	 */
    public static final String COLUMN_BLOCK_NO	 = "blockNo";

	/**
	 * オフセット.
	 * <p>
	 * ブロック内のオフセット値
	 * </p>
	 */
    public static final String COLUMN_OFFSET		 = "offset";

    /**
     * セカンダリーディレクトリスタート位置.
	 * <p>
	 * セカンダリーディレクトリスタート位置
     * </p>
     */
    public static final String COLUMN_SEC_DIR_START	 = "secDirStartPos";

    /**
     * セカンダリ分冊オフセット.
	 * <p>
	 * セカンダリ分冊オフセット
     * </p>
     */
    public static final String COLUMN_SEC_CLIPPING	 = "secClippingOffset";

    /**
     * タイムスタンプ.
     * <p>
     * タイムスタンプ
     * </p>
     */
    private static final String COLUMN_TIME	 = "timestamp";

    /**
     * カウント.
     * <p>
     * コンテンツカウント
     * </p>
     */
    private static final String COLUMN_COUNT	 = "count";

    /**
     * テーブル名.
     */
	private static final String TABLE_NAME = "T_BookMark";

	/**
	 * 主キー指定のWHERE句.
	 */
	private static final String WHERE_PRIMARY = " ( _id = ?  AND sioriKind = ?  ) ";

	/**
	 * コンテンツ名指定の全削除用WHERE句.
	 */
	private static final String WHERE_FOR_DELETE_ALL = " ( _id = ?  ) ";

	/**
	 * テーブル作成用SQL.
	 */
	private static final String CREATE_TABLE_SQL = " CREATE TABLE " + TABLE_NAME
		+ "(_id TEXT  NOT NULL ,"
		+ " sioriKind INTEGER ,"
		+ " flowID INTEGER ,"
		+ " charID INTEGER ,"
		+ " wordID INTEGER ,"
		+ " blockNo INTEGER ,"
		+ " offset INTEGER ,"
		+ " secDirStartPos INTEGER ,"
		+ " secClippingOffset INTEGER ,"
		+ " timestamp INTEGER , "
		+ " CONSTRAINT KEYS "
		+ " PRIMARY KEY (_id, sioriKind)"
		+ ")";

    /**
     * 全表示用SQL.
     */
	private static final String SELECT_ALL_SQL = " SELECT "
		+ "_id, "
		+ "sioriKind, "
		+ "flowID, "
		+ "charID, "
		+ "wordID, "
		+ "blockNo, "
		+ "offset, "
		+ "secDirStartPos, "
		+ "secClippingOffset";

	/**
     *	栞テーブルから、指定された栞の情報を取得するSQL.
     */
	private static final String SELECT_RECORDS = SELECT_ALL_SQL
    	+ " FROM "
    	+ TABLE_NAME
    	+ " WHERE "
    	+ WHERE_PRIMARY;

	/**
     * 栞テーブルに存在するコンテンツ数を取得するSQL.
     */
	private static final String SELECT_CONTENTS_COUNT_SQL = " SELECT "
    	+ " COUNT ("
    	+ COLUMN_CONTENTS_NAME
    	+ ") AS "
    	+ COLUMN_COUNT
    	+ " FROM ( SELECT "
    	+ COLUMN_CONTENTS_NAME
    	+ " FROM "
    	+ TABLE_NAME
    	+ " WHERE "
    	+ COLUMN_SIORI_KIND + " = ? )";

    /**
     * 現在栞が設定されている最も古いコンテンツ名を取得するSQL.
     */
    private static final String SELECT_OLDEST_CONTENTS_NAME_SQL = " SELECT "
        + COLUMN_CONTENTS_NAME
        + " FROM "
        + TABLE_NAME
    	+ " WHERE "
    	+ COLUMN_SIORI_KIND + " = ? "
        + " ORDER BY "
        + COLUMN_TIME
        + " LIMIT 1";

    /**
     * 指定した栞の種類で設定されているコンテンツ名リストを取得するSQL.
     */
	private static final String SELECT_CONTENTS_NAME_WHERE_SIORI_KIND = " SELECT "
		+ COLUMN_CONTENTS_NAME
		+ " FROM "
		+ TABLE_NAME
		+ " WHERE "
		+ COLUMN_SIORI_KIND
		+ " = ? ";

	/**
	 * テーブルが存在しない場合を考慮し,コンストラクタでテーブルを作成する.<br>
	 * @param dataBase データベースのインスタンスを指定する
	 */
    public T_BookMarkForViewerDao(SQLiteDatabase dataBase) {
        // 親クラスのコンストラクタ呼び出し.
    	super(dataBase, TABLE_NAME);

        // テーブル作成確認.
        if (!isExistsTable()) {
        	// テーブルが存在しない場合作成.
			dataBase.execSQL(CREATE_TABLE_SQL);
        }
    }

    /**
     * 栞データを保存.
     * @param contentsName コンテンツ名
     * @param sioriKind 栞の種類
     * @param flowID フローID
     * @param charID 文字ID
     * @param wordID ワードID
     * @param blockNo ブロック番号
     * @param offset ブロック内オフセット
     * @param secDirStartPos セカンダリディレクトリスタート位置
     * @param secClippingOffset セカンダリ分冊オフセット
     * @return 挿入した行のID
     */
    public long insert(String contentsName,
    		int sioriKind,
    		long flowID,
    		int charID,
    		int wordID,
    		int blockNo,
    		long offset,
    		int secDirStartPos,
    		int secClippingOffset) {
        // The table's primary key is the pair (_id, sioriKind), so one contents name holds at most
        // one bookmark of each kind. Inserting a pair that already exists is rejected rather than
        // overwriting it.
        ContentValues _insertData = new ContentValues();
        _insertData.put(COLUMN_CONTENTS_NAME,	contentsName);
        _insertData.put(COLUMN_SIORI_KIND,		sioriKind);
        _insertData.put(COLUMN_FLOW_ID,		flowID);
        _insertData.put(COLUMN_CHAR_ID,		charID);
        _insertData.put(COLUMN_WORD_ID,		wordID);
        _insertData.put(COLUMN_BLOCK_NO,	blockNo);
        _insertData.put(COLUMN_OFFSET,		offset);
        _insertData.put(COLUMN_SEC_DIR_START,	secDirStartPos);
        _insertData.put(COLUMN_SEC_CLIPPING,	secClippingOffset);
        // Every insert stamps this column because getOldestRecord orders by it. Rows without a
        // timestamp would sort as oldest.
        _insertData.put(COLUMN_TIME, getTime());
        // SQLiteDatabase.insert returns the new row ID, or -1 if the row could not be inserted,
        // for example on a duplicate (_id, sioriKind) pair.
        return mDataBase.insert(TABLE_NAME, null, _insertData);
    }

    /**
     * 該当データを削除する.
     * @param contentsName コンテンツ名
     * @param sioriKind 栞種
     * @return long 削除件数
     */
    public long delete(String contentsName, Integer sioriKind) {
        // WHERE句.
		String[] _whereArray = {contentsName, String.valueOf(sioriKind)};
		// 削除.
		return mDataBase.delete(TABLE_NAME, WHERE_PRIMARY, _whereArray);
    }

    /**
     * 指定したコンテンツ名で使用されている全栞を削除する.<br>
     * @param contentsName コンテンツ名
     * @return long 削除件数
     */
    public long deleteAll(String contentsName) {
        // WHERE句.
		String[] _whereArray = {contentsName};
        // 削除
		return mDataBase.delete(TABLE_NAME, WHERE_FOR_DELETE_ALL, _whereArray);
    }

    /**
     * 栞データを取得.
     * @param contentsName コンテンツ名
     * @param sioriKind 栞種
     * @return Cursor 検索結果のCursor
     */
    public Cursor read(String contentsName, Integer sioriKind) {
        // WHERE句.
		String[] _whereArray = {contentsName, String.valueOf(sioriKind)};
		// コンテンツ名と栞種で検索、合致したデータのCursor.
		return mDataBase.rawQuery(SELECT_RECORDS, _whereArray);
    }

    /**
     *栞データが設定されているコンテンツ数を取得.
     *@param sioriKind 栞の種類
     *@return int コンテンツ数
     */
    public int getContentsCount(Integer sioriKind) {
    	// Where句.
    	String[] _whereArray = {String.valueOf(sioriKind)};
        // Because the key is (_id, sioriKind), each contents name appears at most once per kind.
        // The row count for one kind therefore equals the number of distinct contents.
        Cursor _cursor = mDataBase.rawQuery(SELECT_CONTENTS_COUNT_SQL, _whereArray);

        // An aggregate COUNT always yields one row. With no matching bookmarks the value read is
        // 0.
        _cursor.moveToFirst();
		int _count = 0;
		if (_cursor.getCount() != 0)
		{
			_count = _cursor.getInt(_cursor.getColumnIndex(COLUMN_COUNT));
		}
		// The cursor is closed here because only the plain int leaves this method.
		_cursor.close();
		return _count;
    }

    /**
     * 栞データが設定されている最も古いコンテンツ名を取得.
     * @param sioriKind 栞の種類
     * @return String コンテンツ名
     */
    public String getOldestRecord(Integer sioriKind) {
    	// Where句.
    	String[] _whereArray = {String.valueOf(sioriKind)};
        // The rows are sorted by ascending timestamp, so the first row is the earliest insert of
        // this kind. When several rows share that timestamp, the query does not fix which one
        // comes first.
        Cursor _cursor = mDataBase.rawQuery(SELECT_OLDEST_CONTENTS_NAME_SQL, _whereArray);
        _cursor.moveToFirst();

        // 該当データが存在しなければnull
        String _result = null;

        // With no bookmark of this kind there is no row, and null is returned.
        if (_cursor.getCount() != 0) {
        	_result = _cursor.getString(_cursor.getColumnIndex(COLUMN_CONTENTS_NAME));
        }
		_cursor.close();

		return _result;
    }

}
