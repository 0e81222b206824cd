package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベース管理クラス
 */
public class MGDatabaseManager {

    /**
     * Fills the six BOOKSHELF_INFO columns in one ContentValues, with ints boxed as Integer. The
     * keys must match the column names in onCreate and in the upgrade steps that add SHELF_TYPE
     * and PERMISSION.
     */
    private void setMagazineshelfDataToValues(ContentValues values, String uuid, String name, String description,
            int sortType, int shelfType, int permission) {
        values.put("UUID", uuid);
        values.put("NAME", name);
        values.put("DESCRIPTION", description);
        values.put("SORT_TYPE", Integer.valueOf(sortType));
        values.put("SHELF_TYPE", Integer.valueOf(shelfType));
        values.put("PERMISSION", Integer.valueOf(permission));
    }

    /**
     * Opens and migrates publis_database.db. CONTENTS_LIST and CONTENTS_LIST2 share one column
     * layout, so every column added to one table is added to the other, both in onCreate and in
     * each upgrade step.
     */
    static class MGDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Column 1 of a table-info row holds the column name (column 0 is the column id).
         */
        private static final int TABLE_INFO_COLUMN_NAME_INDEX = 1;

        private static MGDatabaseHelper mInstance = null;

        private boolean mAlreadyTagGroupUpdate = false;
        private boolean mAlreadyBookmarkUpdate = false;

        private final Context mContext;

        /**
         * The version passed here (58) must equal the bound checked at the top of onUpgrade.
         * Raising one without the other either skips the new step or runs steps twice.
         */
        public MGDatabaseHelper(Context context) {
            super(context, "publis_database.db", null, 58);
            mContext = context;
        }

        /**
         * Keeps one helper for the process. It holds the application context, so an Activity
         * passed in is not retained after it is destroyed.
         */
        public static MGDatabaseHelper getInstance(Context context) {
            if (mInstance == null) {
                mInstance = new MGDatabaseHelper(context.getApplicationContext());
            }
            return mInstance;
        }

        /**
         * Builds the full version-58 schema directly. A new install never runs onUpgrade, so every
         * column added in an upgrade step must also appear here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // All tables are created in one transaction. If any statement throws, endTransaction
            // runs without the success mark and nothing is kept.
            db.beginTransaction();
            try {
                // APPDATAテーブルの作成
                db.execSQL("CREATE TABLE APPDATA (KEY text primary key, VALUE text);");
                // CONTENTS_LISTテーブルの作成
                db.execSQL("CREATE TABLE CONTENTS_LIST (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, TAGS text, SERIES text, VOLUME integer, AUTHOR text, AUTHOR2 text, RATING integer, GENRE text, PREVIEW text, PURCHASED_DAY text, FREEPERIOD_START text, FREEPERIOD_END text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text, AVAILABLE integer, CONTENT_FORMAT integer, V1PAGE integer, COVER_TIMESTAMP integer default 0, PUBLISHER text, PUBLISHER2 text, MAGAZINE text, BOOKSIZE2 text, SUPPORTREADINGALOUD integer default 0, STOREURL text, SUBSEQUENTID text, TRADEPAPER integer default 0);");
                db.execSQL("CREATE TABLE CONTENTS_LIST2 (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, TAGS text, SERIES text, VOLUME integer, AUTHOR text, AUTHOR2 text, RATING integer, GENRE text, PREVIEW text, PURCHASED_DAY text, FREEPERIOD_START text, FREEPERIOD_END text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text, AVAILABLE integer, CONTENT_FORMAT integer, V1PAGE integer, COVER_TIMESTAMP integer default 0, PUBLISHER text, PUBLISHER2 text, MAGAZINE text, BOOKSIZE2 text, SUPPORTREADINGALOUD integer default 0, STOREURL text, SUBSEQUENTID text, TRADEPAPER integer default 0);");
                // DOWNLOAD_LISTテーブルの作成
                db.execSQL("CREATE TABLE DOWNLOAD_LIST (CID text primary key, NAME text, DESCRIPTION text, FORMAT integer, COVER_FNAME text, COVER_SUFFIX text, PAGE_NUM integer, SCROLL_MODE integer, IMG_FNAME text, IMG_SUFFIX text, TEXT_FNAME text, TEXT_SUFFIX text, COVER_TYPE integer, M_IMG_W integer, M_IMG_H integer, L_IMG_W integer, L_IMG_H integer, COPYRIGHT text, ISSUER_NAME text, ISSUER_URL text, LAST_UPDATE text, CVER text, LANGUAGE text, INDEXVIEW text, JSON_SUFFIX text, DAILYPAGE text, DAILYINDEX text, ORIENTATION integer, LOOKINSIDE integer, PERMISSION_HEAD integer, PERMISSION_TAIL integer, DOWNLOADED_DATE text);");
                // RESUME_PAGEテーブルの作成
                db.execSQL("CREATE TABLE RESUME_PAGE (CID text primary key, PAGE integer,EX1 integer, EX2 integer, EX3 integer, PAGEREF text);");
                // LAST_MODIFIED
                db.execSQL("CREATE TABLE LAST_MODIFIED (CID text primary key, JARLMD text, DAILYLMD text, RSSLMD text);");
                // BOOKMARK_PAGE テーブルの作成
                db.execSQL("CREATE TABLE BOOKMARK_PAGE (BID text primary key, CID text, PAGE integer,EX1 integer, EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, BOOKMARK_DATE text, PAGEREF text);");
                // BOOKMARK_NUMBER テーブルの作成
                db.execSQL("CREATE TABLE BOOKMARK_NUMBER (CID text promary key, NUMBER integer);");
                // DOWNLOAD_ALERT テーブルの作成
                db.execSQL("CREATE TABLE DOWNLOAD_ALERT (CTYPE text primary key, ALERTED integer );");
                // RSS_LIST テーブルの作成
                db.execSQL("CREATE TABLE RSS_LIST (CID integer primary key autoincrement, TITLE text, DESCRIPTION text, URL text, PUBDATE text, AUTHOR text, GUID text, CATEGORY text);");
                // BOOKSHELF_INFO テーブルの作成
                db.execSQL("CREATE TABLE BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0, SHELF_TYPE integer, PERMISSION integer default 0);");
                // BOOKSHELF_INFO_CHANGED テーブルの作成
                db.execSQL("CREATE TABLE BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
                // BOOKSHELF_CONTENT_LIST テーブルの作成
                db.execSQL("CREATE TABLE BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
                // SHELF_CONTENT_INFO テーブルの作成
                db.execSQL("CREATE TABLE SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0, CHANGED integer default 1);");
                // DOWNLOADED_COVER_TIMESTAMP テーブルの作成
                db.execSQL("CREATE TABLE DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer);");
                // SHELF_HIDE_CID テーブルの作成
                db.execSQL("CREATE TABLE SHELF_HIDE_CID (CID text PRIMARY KEY);");

                // TAG_GROUP_XXXXXX テーブルの作成
                createTagGroupTables( db );

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Steps run from the stored version up to 58 inside a single transaction, so a failure at
         * any step leaves the old schema and data as they were.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases already at version 58 or higher are left untouched.
            if (58 <= oldVersion){
                return;
            }

            // 旧バージョンから順にフォールスルーで最新の構成まで更新する
            db.beginTransaction();
            try {
                // Cases deliberately have no break. Starting at oldVersion enters one case and
                // runs every later case in turn down to 57. Versions below 13 go to default and
                // change nothing.
                switch (oldVersion) {
                // These statements run only when oldVersion is exactly 13, so the added columns
                // are assumed absent. If one already existed, the ALTER would throw and the whole
                // upgrade would roll back.
                case 13: {
                    //   DB・CONTENTS_LIST2:新規追加
                    //   DB・BOOKSHELF_INFO:新規追加
                    //   DB・BOOKSHELF_CONTENT_LIST:新規追加
                    //   DB・SHELF_CONTENT_INFO:新規追加
                    //   DB・BOOKMARK_PAGE:項目構成・変更ー＞BID,CID,PAGE,EX1,EX2,EX3,BOOKMARK_DESCRIPTION,BOOKMARK_DATE
                    //   DB・DOWNLOAD_LIST:項目・追加=>DOWNLOADED_DATE
                    //   DB・RESUME_PAGE:項目・追加=>EX3
                    //   DB・CONTENTS_LIST:項目・追加=>DELIVER_START、PID
                    db.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS_LIST2 (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, TAGS text, SERIES text, VOLUME integer, AUTHOR text, AUTHOR2 text, RATING integer, GENRE text, PREVIEW text, PURCHASED_DAY text, FREEPERIOD_START text, FREEPERIOD_END text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0);");

                    db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_STORE_FRONT (ID integer primary key autoincrement, CID text, STORE_FRONT text, SORT_CODE integer);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_CONTENT_TYPE (ID integer primary key autoincrement, CID text, CONTENT_TYPE text, SORT_CODE integer);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SERIES (ID integer primary key autoincrement, CID text, SERIES text, SORT_CODE integer);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_GENRE (ID integer primary key autoincrement, CID text, GENRE text, SORT_CODE integer);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SORT50ON (ID integer primary key autoincrement, CID text, SORT50ON text, SORT_CODE integer);");

                    // 蔵書一覧テーブルに2項目追加
                    db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVER_START text;");
                    db.execSQL("ALTER TABLE CONTENTS_LIST ADD PID text;");
                    // ダウンロードリストに項目を追加
                    db.execSQL("ALTER TABLE DOWNLOAD_LIST ADD DOWNLOADED_DATE text;");
                    // 再開ページ情報に項目を追加
                    db.execSQL("ALTER TABLE RESUME_PAGE ADD EX3 integer;");
                    // しおり情報に項目を追加
                    db.execSQL("ALTER TABLE BOOKMARK_PAGE RENAME TO BOOKMARK_PAGE_OLD;");
                    db.execSQL("CREATE TABLE BOOKMARK_PAGE (BID text primary key, CID text, PAGE integer, EX1 integer, EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, BOOKMARK_DATE text);");
                    // STARTLINE moves to EX1 and STARTWORD to EX2. EX3 is left NULL for every
                    // copied bookmark.
                    db.execSQL("INSERT INTO BOOKMARK_PAGE (BID, CID, PAGE, EX1, EX2, BOOKMARK_DESCRIPTION, BOOKMARK_DATE) SELECT BID, CID, PAGE, STARTLINE, STARTWORD, BOOKMARK_DESCRIPTION, BOOKMARK_DATE FROM BOOKMARK_PAGE_OLD;");
                    db.execSQL("DROP TABLE BOOKMARK_PAGE_OLD;");

                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // Delete all
                    deleteContentsList("CONTENTS_LIST", db);
                    // ----------------------------------------
                }
                // From here on, additions are guarded by existsColumn, so a column already created
                // by an earlier case or an earlier run is not added twice.
                case 14: {
                    //   ・DB・CONTENTS_LIST, 2: AVAILABLE配信可否フラグ追加
                    requestUpdateTagGroupTables(db);
                    if (!existsColumn(db, "CONTENTS_LIST", "AVAILABLE")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD AVAILABLE integer;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "AVAILABLE")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD AVAILABLE integer;");
                    }
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                }
                case 15: {
                    //   ・DB・BOOKSHELF_INFO_CHANGED: 新規追加
                    //   ・DB・SHELF_CONTENT_INFO: CHANGED追加
                    requestUpdateTagGroupTables(db);
                    db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
                    if (!existsColumn(db, "SHELF_CONTENT_INFO", "CHANGED")) {
                        db.execSQL("ALTER TABLE SHELF_CONTENT_INFO ADD CHANGED integer default 1;");
                    }
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // After the list is marked for re-fetch, both content tables are emptied so no
                    // rows from the old layout remain.
                    db.execSQL("DELETE FROM CONTENTS_LIST;");
                    db.execSQL("DELETE FROM CONTENTS_LIST2;");
                }
                case 16: {
                    requestUpdateTagGroupTables(db);
                    // oldVersion is the original stored version, not the case label. When starting
                    // from 16 this call runs here and again in the 17–29 block with the same
                    // argument.
                    requestMigrationContentsPosition(db, oldVersion);
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    db.execSQL("DELETE FROM CONTENTS_LIST;");
                    db.execSQL("DELETE FROM CONTENTS_LIST2;");
                }
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29: {
                    requestUpdateTagGroupTables(db);
                    requestMigrationContentsPosition(db, oldVersion);
                    requestMigrateAppDataToSharedPreference(db);
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    db.execSQL("DELETE FROM CONTENTS_LIST;");
                    db.execSQL("DELETE FROM CONTENTS_LIST2;");
                }
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                // Versions 30 to 39 all need the same step, so they share one block.
                case 39: {
                    //   ・DB・CONTENTS_LIST, 2: CONTENT_FORMAT追加
                    //   ・DB・CONTENTS_LIST, 2: V1PAGE追加
                    //   ・DB・BOOKSHELF_INFO: SHELF_TYPE追加
                    requestUpdateTagGroupTables(db);
                    // CONTENT_FORMAT
                    boolean contentsList, contentsList2;
                    contentsList = existsColumn(db, "CONTENTS_LIST", "CONTENT_FORMAT");
                    if (!contentsList) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD CONTENT_FORMAT integer;");
                    }
                    contentsList2 = existsColumn(db, "CONTENTS_LIST2", "CONTENT_FORMAT");
                    if (!contentsList2) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CONTENT_FORMAT integer;");
                    }
                    // V1PAGE
                    if (!existsColumn(db, "CONTENTS_LIST", "V1PAGE")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD V1PAGE integer;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "V1PAGE")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD V1PAGE integer;");
                    }
                    // BOOKSHELF_INFO
                    if (!existsColumn(db, "BOOKSHELF_INFO", "SHELF_TYPE")) {
                        // The column must exist before setShelfTypeToAllExistingShelf fills it for
                        // the shelves already stored.
                        db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD SHELF_TYPE integer;");
                    }
                    setShelfTypeToAllExistingShelf(db);
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // ----------------------------------------
                    // Delete all
                    db.execSQL("DELETE FROM CONTENTS_LIST;");
                    db.execSQL("DELETE FROM CONTENTS_LIST2;");
                    // ----------------------------------------
                    // しおりIDの整形
                    formatBookmarkIDs(db);
                }
                // The block has no braces; it still falls through into case 54 like the others.
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                    //   ・DB・CONTENTS_LIST, 2: COVER_TIMESTAMP追加
                    //   ・DB・DOWNLOADED_COVER_TIMESTAMP: 新規追加
                    requestUpdateTagGroupTables(db);
                    if (!existsColumn(db, "CONTENTS_LIST", "COVER_TIMESTAMP")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD COVER_TIMESTAMP integer default 0;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "COVER_TIMESTAMP")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COVER_TIMESTAMP integer default 0;");
                    }
                    db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer);");
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // Stored ETags are cleared together with the list reset above.
                    MGConnectionManager.removeEtagAll();

                // From 54 onward the steps only add columns or tables. There is no list reset, no
                // tag-group update and no row deletion.
                case 54:
                    //   ・DB・CONTENTS_LIST, 2: PUBLISHER, PUBLISHER2, MAGAZINE, BOOKSIZE2, SUPPORTREADINGALOUD, STOREURL追加
                    if (!existsColumn(db, "CONTENTS_LIST", "PUBLISHER")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD PUBLISHER text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "PUBLISHER")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PUBLISHER text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST", "PUBLISHER2")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD PUBLISHER2 text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "PUBLISHER2")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PUBLISHER2 text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST", "MAGAZINE")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD MAGAZINE text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "MAGAZINE")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD MAGAZINE text;");
                    }
                    // BOOKSIZE2
                    if (!existsColumn(db, "CONTENTS_LIST", "BOOKSIZE2")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD BOOKSIZE2 text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "BOOKSIZE2")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD BOOKSIZE2 text;");
                    }
                    // SUPPORTREADINGALOUD
                    if (!existsColumn(db, "CONTENTS_LIST", "SUPPORTREADINGALOUD")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD SUPPORTREADINGALOUD integer default 0;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "SUPPORTREADINGALOUD")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SUPPORTREADINGALOUD integer default 0;");
                    }
                    // STOREURL
                    if (!existsColumn(db, "CONTENTS_LIST", "STOREURL")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD STOREURL text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "STOREURL")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD STOREURL text;");
                    }

                case 55:
                    //   ・DB・CONTENTS_LIST, 2: SUBSEQUENTID追加
                    if (!existsColumn(db, "CONTENTS_LIST", "SUBSEQUENTID")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD SUBSEQUENTID text;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "SUBSEQUENTID")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SUBSEQUENTID text;");
                    }

                case 56:
                    // • DB・BOOKSHELF_INFO：項目・追加＝＝》PERMISSION
                    if (!existsColumn(db, "BOOKSHELF_INFO", "PERMISSION")) {
                        // This upgrade path adds PERMISSION with no default, so rows already in
                        // BOOKSHELF_INFO get NULL here.
                        db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD PERMISSION integer;");
                    }

                case 57:
                    // • DB・SHELF_HIDE_CID：新規追加
                    // • DB・CONTENT_LIST/2：項目・追加＝＝》TRADEPAPER

                    //   • 追加：table定義
                    if (!isTableExists(db, "SHELF_HIDE_CID")) {
                        db.execSQL("CREATE TABLE SHELF_HIDE_CID (CID text PRIMARY KEY);");
                    }
                    //   • 追加：項目定義
                    if (!existsColumn(db, "CONTENTS_LIST", "TRADEPAPER")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD TRADEPAPER integer default 0;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "TRADEPAPER")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD TRADEPAPER integer default 0;");
                    }

                    // This is the only place the transaction is marked successful. Every case from
                    // 13 reaches it by falling through, so a break added in an earlier case would
                    // roll back all of that case's changes.
                    db.setTransactionSuccessful();
                    break;
                // An oldVersion below 13 lands here. The transaction is ended without the success
                // mark, so nothing is changed.
                default:
                    break;
                }
            } finally {
                db.endTransaction();
            }
        }

    }

}
