package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MGDatabaseManager {
    static private volatile MGContentsManager           mCtmgr              = null;

    static class MGDatabaseHelper extends SQLiteOpenHelper {

        private final Context       mContext;
        private boolean             mAlreadyTagGroupUpdate              = false;
        private boolean             mAlreadyBookmarkUpdate              = false;

        // Rebuilds the shelf table so that a series shelf follows the first existing shelf.
        private void insertSeriesShelf(SQLiteDatabase db) {
            String seriesShelfUUID = UUID.randomUUID().toString();
            Cursor c = db.rawQuery("SELECT * FROM BOOKSHELF_INFO", null);
            try {
                // An empty shelf table is left as it is, and no change row is written for it.
                if (!c.moveToFirst() || c.getCount() == 0) {
                    return;
                }

                // If a series shelf already exists, this returns before anything is deleted, so a
                // second run changes nothing.
                do {
                    if (c.getInt(4) == Bookshelf.ShelfType
                            .indexOf(Bookshelf.ShelfType.SERIES_SHELF)) {
                        return;
                    }
                } while (c.moveToNext());


                // Every row is deleted and inserted again so that the series shelf lands second in
                // insertion order: first shelf, series shelf, then the rest in their old order.
                db.delete("BOOKSHELF_INFO", null, null);
                c.moveToFirst();
                // One ContentValues is reused for every insert, each time filled with the same
                // five fields.
                ContentValues values = new ContentValues();
                MGDatabaseManager.setBookshelfDataToValues(values, c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getInt(4));
                db.insert("BOOKSHELF_INFO", null, values);


                MGDatabaseManager.setBookshelfDataToValues(values, seriesShelfUUID, mContext.getString(R.string.preset_shelf_title_series),
                        mContext.getString(R.string.preset_shelf_desc_series),
                        Bookshelf.SortType.indexOf(Bookshelf.SortType.NONE),
                        Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF));
                db.insert("BOOKSHELF_INFO", null, values);

                while (c.moveToNext()) {
                    MGDatabaseManager.setBookshelfDataToValues(values, c.getString(0),
                            c.getString(1),
                            c.getString(2),
                            c.getInt(3),
                            c.getInt(4));
                    db.insert("BOOKSHELF_INFO", null, values);
                }
            } finally {
                c.close();
            }


            // This is reached only when the series shelf was inserted. Every early return happens
            // inside the try, before this point.
            ContentValues values = new ContentValues();
            values.put("UUID", seriesShelfUUID);
            values.put("CHANGED", 0);
            db.insert("BOOKSHELF_INFO_CHANGED", null, values);
        }

        private void setShelfTypeToAllExistingShelf(SQLiteDatabase db) {

            Cursor c = db.rawQuery("SELECT UUID, SHELF_TYPE FROM BOOKSHELF_INFO", null);
            String mainUUId;
            try {
                if (!c.moveToFirst() || c.getCount() == 0) {
                    return;
                }

                // If the first row already has the "all" type, the migration counts as done. A
                // NULL type still goes on to be migrated.
                if (!c.isNull(1)) {
                    if (c.getInt(1) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.ALL_SHELF)) {
                        return;
                    }
                }
                mainUUId = c.getString(0);
            } finally {
                c.close();
            }

            String where = "UUID = ?";
            String[] args = {mainUUId };

            // The first shelf becomes the "all" shelf, every other one a user shelf.
            int allType = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.ALL_SHELF);
            ContentValues values = new ContentValues();
            values.put("SHELF_TYPE", allType);
            db.update("BOOKSHELF_INFO", values, where, args);

            values.put("SHELF_TYPE", Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.MY_SHELF));
            // Under SQL comparison rules, a row whose UUID is NULL is not matched by <> and keeps
            // its old type.
            db.update("BOOKSHELF_INFO", values, "UUID <> ?", args);

        }

        private boolean existsColumn(SQLiteDatabase db, String table_name, String column_name) {
            boolean ret = false;
            // In the table_info result, column 1 holds each column's name.
            Cursor c = db.rawQuery("PRAGMA table_info(" + table_name + ");", null);
            try {
                c.moveToFirst();
                do {
                    Log.d("PUBLIS", "MGDatabaseManager$MGDatabaseHelper#existsColumn()"+" getString()=" + c.getString(1));
                    if (c.getString(1).equals(column_name)) {
                        return true;
                    }
                } while (c.moveToNext());
            } finally {
                c.close();
            }
            return ret;
        }

        public boolean isTableExists(SQLiteDatabase db, String tableName) {
            if (tableName == null || db == null || !db.isOpen()) {
                return false;
            }
            // COUNT(*) always yields exactly one row, so the answer rests on whether that count is
            // above 0.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {
                    "table", tableName });
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            cursor.close();
            return count > 0;
        }

        /**
         * This creates one table per available tag group type, and exec_cmd is the statement
         * prefix. With "CREATE TABLE " the statement reads: CREATE TABLE <name> (ID integer
         * primary key autoincrement, CID text, <TYPE> text, SORT_CODE integer); where <TYPE> is
         * the type name upper-cased.
         */
        private void createTagGroupTables(SQLiteDatabase db, String exec_cmd){
            for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList) {
                StringBuilder buff = new StringBuilder(exec_cmd);
                buff.append(getTagGroupDbNameByTagGroupType(tagGroupType));
                buff.append(" (ID integer primary key autoincrement, CID text, ");
                buff.append(tagGroupType.toString().toUpperCase());
                buff.append(" text, SORT_CODE integer);");
                db.execSQL(buff.toString());
            }

        }

        // Drops TAG_GROUP_ tables that no longer belong to an available tag group type.
        private void removeUnusedTagGroupTables(SQLiteDatabase db){
            Cursor c = null;
            try {
                c = db.rawQuery("select name from sqlite_master where type='table' order by name;", null);
                if (c == null) {
                    return;
                }
                if (!c.moveToFirst()) {
                    return;
                }

                do {
                    String ret = c.getString(0);
                    // Only names with this prefix are candidates, so other tables are never
                    // dropped here.
                    if(ret.startsWith("TAG_GROUP_")){
                        boolean match = false;
                        for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList) {
                            String tableName = getTagGroupDbNameByTagGroupType(tagGroupType);
                            if(ret.equals(tableName)){
                                match = true;
                                break;
                            }
                        }
                        if(!match){
                            db.execSQL("DROP TABLE " + ret + ";");
                        }
                    }
                } while(c.moveToNext());

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        private void createTagGroupTables(SQLiteDatabase db) {
        	// A plain CREATE TABLE throws if the table already exists. This form only suits a
        	// database that has none of these tables.
        	createTagGroupTables(db, "CREATE TABLE ");
        }

        private void requestUpdateTagGroupTables(SQLiteDatabase db) {
            // This runs at most once per helper instance. Unused tables are dropped first, and IF
            // NOT EXISTS keeps the rows of tables that stay.
            if(!mAlreadyTagGroupUpdate) {
            	removeUnusedTagGroupTables(db);
                createTagGroupTables(db, "CREATE TABLE IF NOT EXISTS ");
                mAlreadyTagGroupUpdate = true;
            }
        }

        private void requestMigrationContentsPosition(SQLiteDatabase db, int oldver) {
            if(!mAlreadyBookmarkUpdate){

                // The flag is set before any work, so a second call does nothing even if the first
                // one threw.
                mAlreadyBookmarkUpdate = true;
                // The column is added only when it is missing, because SQLite rejects adding a
                // column that already exists.
                if (!existsColumn(db, "RESUME_PAGE", "PAGEREF")) {
                    String sql = "ALTER TABLE RESUME_PAGE ADD PAGEREF text;";
                    db.execSQL(sql);
                }
                if (!existsColumn(db, "BOOKMARK_PAGE", "PAGEREF")) {
                    String sql = "ALTER TABLE BOOKMARK_PAGE ADD PAGEREF text;";
                    db.execSQL(sql);
                }

                List<String> resume_page_cid_list = getResumePageCidList(db);
                // With no resume list there is nothing to migrate, and bookmarks are skipped too.
                if (resume_page_cid_list == null) {
                    return;
                }

                List<String> bookmark_page_cid_list = getBookMarkPageCidListSafe(db);
                try {
                    for (String cid : resume_page_cid_list) {
                        Log.d("PUBLIS", "MGDatabaseManager#requestMigrationContentsPosition() cid=" + cid);
                        ResumePageData resumeData = getResumePageWithEx(db, cid);
                        // Only entries with ex3 == -1 and no page ref are migrated. All others are
                        // left as stored.
                        if (resumeData == null || !isMagazineResumePageData(resumeData)) {
                            Log.d("PUBLIS", "MGDatabaseManager#requestMigrationContentsPosition() data == null or not comics");
                            continue;
                        }
                        // A "_lookinside" entry is looked up under its base content id.
                        ContentsInfo cinfo = getDownloadListOne(db, cid.replaceAll("_lookinside", ""));
                        // The shared manager holds this content's info while its pages are
                        // converted. The finally clears it even if a migration throws.
                        mCtmgr.setContentsInfo(cinfo);
                        migrationResumePages(db, oldver, cinfo, resumeData, cid);
                        // Bookmarks are migrated only for ids that also have a resume entry.
                        if (bookmark_page_cid_list.contains(cid)) {
                            migrationBookmarks(db, oldver, cinfo, cid);
                        }
                    }
                }finally{
                    mCtmgr.setContentsInfo((ContentsInfo) null);
                }

            }

        }

        private boolean isMagazineResumePageData(ResumePageData resumeData) {
            // A null page ref and an empty page ref both count as "no page ref".
            return resumeData.mEx3 == -1 && (resumeData.getPageRef() == null || resumeData.getPageRef().length() == 0);
        }

		private boolean isLookInside(String resume_cid) {
            return resume_cid.endsWith("_lookinside");
        }

        private void migrationBookmarks(SQLiteDatabase db, int oldver,
                ContentsInfo cinfo, String cid) {
            List<BookMarkListItem> bookmark_list = new ArrayList<BookMarkListItem>();
            getBookmarkListSafe(db, bookmark_list, cid);

            for (BookMarkListItem item : bookmark_list) {

                // If the content is no longer found, its bookmarks are deleted instead of
                // converted.
                if (cinfo == null) {
                    Log.d("PUBLIS", "MGDatabaseManager#migrationBookmarks() cinfo == null cid =" + cid);
                    deleteBookMarkPageSafe(db, item);
                    continue;
                }
                switch (oldver) {
                    case 14:
                    case 15:
                    case 16:
                        item.setEx1(mCtmgr
                                .convertDisplayPageToNativePage((item
                                        .getPagePos())));
                        // ex2 = 0 marks the item for the suffix conversion below, after falling
                        // through into the 17-29 cases.
                        item.setEx2(0);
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
                    case 29:
                        break;
                    default:
                        // Inside the switch, continue moves on to the next bookmark. Items from
                        // versions outside 14-29 are left untouched.
                        continue;
                }
                // Only items marked with ex2 == 0 are converted. Afterwards ex1 holds the suffix
                // number and ex2 and ex3 are -1.
                if (item.getEx2() == 0) {
                    int pageNo = MGContentsManager.convertNativePageToSuffixNum(item.getEx1(), cinfo.mPageNum);
                    item.setEx1(pageNo);
                    item.setEx2(-1);
                    item.setEx3(-1);
                    setBookMarkPageSafe(db, item);
                }
            }
        }

        private void migrationResumePages(SQLiteDatabase db, int oldver,
                ContentsInfo cinfo, ResumePageData resumeData, String cid) {


            if (cinfo == null) {
                Log.d("PUBLIS", "MGDatabaseManager#migrationResumePages() deleteResumePageSafe cinfo == null cid =" + cid);
                deleteResumePageSafe(db, cid);
            } else {
                boolean lookinside = isLookInside(cid);
                // A look-inside entry is dropped when the content no longer offers look-inside.
                if(lookinside && ! cinfo.mLookInside){
                    Log.d("PUBLIS", "MGDatabaseManager#migrationResumePages() none lookinside info cid =" + cid);
                    deleteResumePageSafe(db, cid);
                } else {
                	
                	int pageNo = resumeData.mPageNo;
                    int ex1 = resumeData.mEx1;
                    // ex2 and ex3 are always written back as -1, whatever was stored before.
                    int ex2 = -1;
                    int ex3 = -1;
                    String ref = resumeData.mPageRef;

                    // Versions 14-16 fall through so the page is always converted.
                    switch (oldver) {
                        case 14:
                        case 15:
                        case 16:
                            ex1 = -1;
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
                        case 29:
                            // The page moves into ex1 as a suffix number, and pageNo becomes -1 to
                            // show it is no longer used.
                            if(ex1 == -1){
                                ex1 = MGContentsManager.convertNativePageToSuffixNum(pageNo, cinfo.mPageNum);
                                pageNo = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    setResumePageSafe(db, cid, new ResumePageData(pageNo, ex1, ex2, ex3, ref));
                }
            }
        }
        
        /**
         * Writes sample resume and bookmark rows in the layout of the given schema version.
         * Versions above 17 get nothing.
         */
        private void createTestBookmark( SQLiteDatabase db, int dbver){
             final String[] cids = {"MDFY_ACSAK00152520000_51",
                     "MDFY_ACSAK00152520000_51_lookinside",
                     "MDFY_ACSAK00152520000_52"
                     };
            for(String cid : cids){

                Log.d("PUBLIS", "MGDatabaseManager$createTestBookmark()"+" cid=" + cid);
                String resumePageRef = "";
                if( dbver <= 16 ) {
                    String description = "Display page num:";
                    setResumePageSafe(db, cid, new ResumePageData(5, -1, -1, -1, resumePageRef) );

                    BookMarkListItem item = new BookMarkListItem(cid, 1, 0, 0, 0, description, new Date().getTime(), "");

                    // The same item is changed and saved on each pass. Pages 1..79 are written
                    // with dates 1000 ms apart.
                    for( int i =1; i < 80; i++ ){
                        item.setPagePos(i);
                        item.setDescription(description + i);
                        item.setDate(item.getDate() + 1000 );
                        setBookMarkPageSafe(db, item);
                    }
                } else if(dbver == 17) {

                    setResumePageSafe(db, cid, new ResumePageData(10, -1, -1, -1, resumePageRef) );

                    String description = "NDK page num:";
                    BookMarkListItem item = new BookMarkListItem(cid, 1, 0, 0, 0, description, new Date().getTime(), "");

                    // Version 17 rows carry the page in both pagePos and ex1, for pages 0..79.
                    for( int i = 0; i < 80; i++ ){
                        item.setPagePos(i);
                        item.setEx1(i);
                        item.setDescription(description + i);
                        item.setDate(item.getDate() + 1000);
                        setBookMarkPageSafe(db, item);
                    }
                }
            }
        }

        private void requestMigrateAppDataToSharedPreference(SQLiteDatabase db) {
            Cursor c = db.rawQuery("SELECT * FROM APPDATA", null);
            try {
                c.moveToFirst();
                // An empty APPDATA table leaves the preferences untouched.
                if (c.getCount() <= 0) {
                    return;
                }


                SharedPreferences sharedPreference = getSharedPrefereces();
                SharedPreferences.Editor edit = sharedPreference.edit();

                do {
                    String key = null;
                     String value = null;
                    if (!c.isNull(0)) {
                        key = c.getString(0);
                    }
                    if (!c.isNull(1)) {
                        value = c.getString(1);
                    }
                    // Rows whose key or value is NULL are not copied. They are still removed by
                    // the delete below.
                    if(key != null && value != null){
                        edit.putString(key, value);
                    }
                } while (c.moveToNext());
                c.close();

                db.delete("APPDATA", null, null);

                edit.commit();
            } finally {
                c.close();
            }

        }

        private void formatBookmarkIDs(SQLiteDatabase db) {
            List<BookMarkListItem> bookmarks = new ArrayList<>();
            // A count of 0 ends early, and nothing is written.
            if (MGDatabaseManager.getBookmarkListSafe(db, bookmarks, null) == 0) {
                return;
            }
            for (BookMarkListItem bookmark : bookmarks) {
                ViewerUtil.normalizeBookmarkForSync(bookmark);
            }
            // All normalized bookmarks are written back together after the loop.
            MGDatabaseManager.updateBookMarkInfosSafe(db, bookmarks);
        }
    }


    interface WriteTransactinableRunner{
        int run(SQLiteDatabase db);
    }

    /**
     * Immutable resume position. After migration, pageNo is -1 when the page is held in ex1.
     */
    public static class ResumePageData {

        private final int mPageNo;
        private final int mEx1;
        private final int mEx2;
        private final int mEx3;
        private final String mPageRef;
        public ResumePageData(int pageNo, int ex1, int ex2, int ex3, String pageRef) {
            mPageNo = pageNo;
            mEx1 = ex1;
            mEx2 = ex2;
            mEx3 = ex3;
            mPageRef = pageRef;
        }
        public int getPageNo() {
            return mPageNo;
        }
        public int getEx1() {
            return mEx1;
        }
        public int getEx2() {
            return mEx2;
        }
        public int getEx3() { return mEx3; }
        public String getPageRef() {
            return mPageRef;
        }

    }

    /**
     * Immutable per-content shelf state. The fields are public and final, and are set only by the
     * constructor.
     */
    public static class ShelfContentsInfo {
        public final String mContentId;
        public final Date mLastOpenDate;
        public final boolean mIsFinished;
        public final boolean mIsChanged;
        public final Date mDownloadDate;

        public ShelfContentsInfo(String id, Date date,boolean isFinished, boolean isChanged, Date downloadDate) {
            mContentId = id;
            mLastOpenDate = date;
            mIsFinished = isFinished;
            mIsChanged = isChanged;
            mDownloadDate = downloadDate;
        }

    }
}
