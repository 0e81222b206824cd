package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGDatabaseManager {

    public static final String KEY_CONTENTS_LIST_READ_TARGET = "CONTENT_LIST_READ_TARGET";

    public static final String KEY_CONTENTS_LIST  = "CONTENTS_LIST";
    public static final String KEY_CONTENTS_LIST2 = "CONTENTS_LIST2";
    public static final String KEY_JSON_VERSION   = "LIST_JSONVER";
    public static final String KEY_LAST_UPDATE    = "LIST_LASTUP";

    private static final String SHARED_PREFERECNE_NAME = "com.selletor.ebook.reader.MGDatabaseManager";
    public static final int CURRENT_DB_VERSION = 58;

    private static Context act = null;

    private static final String DATABASE_NAME = "publis_database.db";

    private static final boolean IS_DEBUG = false; //注意：debugする時以外はfalse！
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat mDateFormatFull = DateUtils.getSimpleDataFormatFull();
    private volatile MGDatabaseHelper dbHelper;

    private static volatile MGContentsManager mCtmgr = null;
    private volatile String mCurrentReadTarget;

    private volatile int mReferenceCount = 0;
    private final ReentrantLock mReferenceCountLock = new ReentrantLock();

    private final ReentrantReadWriteLock mCurrentReadTargetReadWriteLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock  mCurrentReadTargetReadLock  = mCurrentReadTargetReadWriteLock.readLock();
    private final ReentrantReadWriteLock.WriteLock mCurrentReadTargetWriteLock = mCurrentReadTargetReadWriteLock.writeLock();

    /**
     * 30 * 1000 ms = 30 seconds of idle time before the helper is closed.
     */
    private static final int DB_CLOSE_DELAY_TIME = 30*1000; //30秒
    private final Handler mSubThreadHandler;
    private final Runnable mDbHelperCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeDbHelper();
        }
    };


    interface WriteTransactinableRunner {
        public int run(SQLiteDatabase db);
    }

    //接続先DBからタググループテーブル名を取得するのに使用するマップ
    private static final HashMap<SLIM_CONFIG.TagGroupType, String> TagGroupDbNameList = new HashMap<SLIM_CONFIG.TagGroupType, String>();
    
    public MGDatabaseManager(Context context) {
        this.act = context;

        //各タググループ用のテーブル名を作成し、タググループ名とタググループ名が対応付くようにする。
        for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.TagGroupType.values()) {
            // Table names are built from the enum name, for example "TAG_GROUP_" + type. Every
            // instance refills the same static map with the same values.
            TagGroupDbNameList.put(type, "TAG_GROUP_" + type.toString());
        }

        //サブスレッドのHandlerを作成
        HandlerThread htd = new HandlerThread("DbMgrHandler", Process.THREAD_PRIORITY_FOREGROUND);
        htd.setPriority(Thread.MAX_PRIORITY);
        htd.start();
        // This looper thread runs the delayed helper close away from the calling threads.
        this.mSubThreadHandler = new Handler(htd.getLooper());
    }

    public void setManager(MGContentsManager manager){
        mCtmgr = manager;
        // The current read-target table name is loaded from the database once, when the manager is
        // set.
        this.mCurrentReadTarget = getReadTargetContentsListTableFromDB();
    }

    private SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase publicGetWritableDatabase() {
        // If a helper is already open, the database is returned without touching the reference
        // count.
        if (dbHelper != null) {
            return dbHelper.getWritableDatabase();
        } else {
            mReferenceCountLock.lock();
            try {
                mSubThreadHandler.removeCallbacks(mDbHelperCloseRunnable);
                // Index 3 of the stack trace is logged as the caller of this method.
                Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() mReferenceCount=" + mReferenceCount + "call from"
                      + Thread.currentThread().getStackTrace()[3]);
                if (mReferenceCount == 0 && dbHelper == null) {
                    Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() create dbHelper");
                    dbHelper = MGDatabaseHelper.getInstance(act);
                }
                mReferenceCount++;
            } finally {
                mReferenceCountLock.unlock();
            }
            return dbHelper.getWritableDatabase();
        }
    }

    private void pushReferenceCount() {
        mReferenceCountLock.lock();
        try {
            // Cancels any pending delayed close before counting this user. Otherwise the helper
            // could be closed while this caller is using it.
            mSubThreadHandler.removeCallbacks(mDbHelperCloseRunnable);
            Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() mReferenceCount=" + mReferenceCount + "call from"
                  + Thread.currentThread().getStackTrace()[3]);
            // The helper is created only on the first reference after a close. Later pushes reuse
            // the same helper.
            if (mReferenceCount == 0 && dbHelper == null) {
                Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() create dbHelper");
                dbHelper = MGDatabaseHelper.getInstance(act);
            }
            mReferenceCount++;
        } finally {
            mReferenceCountLock.unlock();
        }
    }
    private void popReferenceCount() {
        mReferenceCountLock.lock();
        try {
            Log.d("PUBLIS", "MGDatabaseManager#popReferenceCount() mReferenceCount=" + mReferenceCount + "call from"
                  + Thread.currentThread().getStackTrace()[3]);
            mReferenceCount--;

            // The helper is not closed right away. The close is delayed by DB_CLOSE_DELAY_TIME
            // (30000 ms), so short bursts of calls reuse one open helper.
            if (mReferenceCount == 0) {
                requestCloseDbHelper();
            }
        } finally {
            mReferenceCountLock.unlock();
        }
    }

    private void closeDbHelper() {
        mReferenceCountLock.lock();
        try {
            // The count is checked again under the lock. A push that happens after the close was
            // scheduled keeps the helper open, even if this runnable has already started.
            if (dbHelper != null && mReferenceCount == 0) {
                dbHelper.close();
                dbHelper = null;
                Log.d("PUBLIS", "MGDatabaseManager#closeDbHelper() close dbHelper");
            }
        } finally {
            mReferenceCountLock.unlock();
        }
    }

    private void requestCloseDbHelper() {
        mSubThreadHandler.removeCallbacks(mDbHelperCloseRunnable);
        mSubThreadHandler.postDelayed(mDbHelperCloseRunnable, DB_CLOSE_DELAY_TIME);
    }

    /**
     * The runner must call setTransactionSuccessful itself. Otherwise endTransaction rolls back
     * everything it wrote. Its return value is passed back unchanged.
     */
    int doWirteTransactionEvent(WriteTransactinableRunner run) {
        int ret = 0;
        pushReferenceCount();
        // Callers must push the reference count first. These private getters expect dbHelper to be
        // non-null.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ret = run.run(db);
        } finally {
            try {
                db.endTransaction();
                popReferenceCount();
            } catch (Exception e) {
                Log.d("PUBLIS", "SQLite Exception catched!");
            }
        }
        return ret;
    }

    public boolean insertMagazineShelf()
    {
        boolean insert = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();

            try{
                ContentValues values = new ContentValues();
                values.put("UUID",  "00000000-0000-0000-0000-000000000001");
                values.put("NAME", "読み放題");
                values.put("DESCRIPTION", "読み放題");
                values.put("SHELF_TYPE", Integer.valueOf(3));

                //DB更新
                StringBuilder whereClause_buf = new StringBuilder("UUID=");
                whereClause_buf.append("'").append("00000000-0000-0000-0000-000000000001").append("'");
                // This is an update-then-insert on a fixed UUID. SORT_TYPE is set only when the
                // row is new, so an existing shelf keeps its sort order.
                final int col = db.update("BOOKSHELF_INFO", values, whereClause_buf.toString(), null);

                if(col == 0){
                    values.put("SORT_TYPE", Integer.valueOf(1));
                    db.insert("BOOKSHELF_INFO", null, values);
                }

                db.setTransactionSuccessful();
                insert = true;
            }catch(final SQLException e){
                e.printStackTrace();
            }finally{
                db.endTransaction();
            }

            Log.d("DevTagA", "insertSampleType3Shelf has finished running. SHELF_TYPE 3 added.");
        } finally {
            popReferenceCount();
        }
        return insert;
    }

    private static SharedPreferences getSharedPrefereces(){
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERECNE_NAME, Context.MODE_PRIVATE);
        return sp;
    }
    
    public String getAppData(String key){
        SharedPreferences sp = getSharedPrefereces();
        return sp.getString(key, null);
    }  
    
    public static boolean setAppDataSafe(String key, String val){
        SharedPreferences sp = getSharedPrefereces();
        SharedPreferences.Editor ed = sp.edit();
        // A null value removes the key instead of storing null. commit writes synchronously and
        // returns whether the write succeeded.
        if (val == null) {
            ed.remove(key);
        } else {
            ed.putString(key, val);
        }
        return ed.commit();
    }   
    boolean setAppData(String key, String val) throws SQLException {
        return setAppDataSafe(key , val);
    }
    
    /**
     * Keys are matched by substring. For example, "LIST" removes CONTENTS_LIST, CONTENTS_LIST2,
     * LIST_JSONVER, LIST_LASTUP and CONTENT_LIST_READ_TARGET.
     */
    boolean removeAppDataContainKey(String containKey) {
        SharedPreferences sp = getSharedPrefereces();
        Map<String, ?> dic = sp.getAll();
        Set <String>keys = dic.keySet();
        SharedPreferences.Editor ed = sp.edit();
        for (String key : keys) {
            if (key.contains(containKey)) {
                ed.remove(key);
            }
        }
        return ed.commit();
    }    
    
    /**
     * Clears only the current write-target table, inside the caller's transaction.
     */
    void deleteContentsList(SQLiteDatabase db) throws SQLException {
        db.delete(getWriteTargetContentsListTable(), null, null);
    }     

    void deleteContentsListAll() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // Both tables are cleared in one transaction. If either delete fails, neither is
                // cleared.
                deleteContentsList(getReadTargetContentsListTable(), db);
                deleteContentsList(getWriteTargetContentsListTable(),db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("PUBLIS", "SQLiteException catched.");
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
    }

    public void deleteContentsListByCid(String cid){
        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // Each CID delete fetches the writable database again. That is the same helper
                // connection, so both deletes are part of this transaction.
                this.deleteContentsListByCid(getReadTargetContentsListTable(), cid);
                this.deleteContentsListByCid(getWriteTargetContentsListTable(),cid);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("PUBLIS", "SQLiteException catched.");
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            Log.d("DevTagB", "MGDatabaseManager#deleteContentsListByCid => cid = " + cid);
            popReferenceCount();
        }
    }

    private static void deleteContentsList(String listKey, SQLiteDatabase db) throws SQLException {
        db.delete(listKey, null, null);
    }
    private void deleteContentsListByCid(String listKey, String cid) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(listKey, "CID = ?", new String[]{String.valueOf(cid)});
    }
    
    private Cursor getContentsListCursorOne(String cid, String targetSelect) {
        if ( (cid == null) || (targetSelect == null) ) {
            return null;
        }
        // The read-target table is tried first. The write-target table is used when there is no
        // row, or when the first selected column is null. The returned cursor is positioned on its
        // first row, and the caller must close it.
        Cursor c = getContentsListCursorOne(getReadTargetContentsListTable(), cid, targetSelect);
        if (c != null) {
            c.moveToFirst();
            if ( !(c.isNull(0)) ) {
                return c;
            }
            c.close();
            c = null;
        }
        c = getContentsListCursorOne(getWriteTargetContentsListTable(), cid, targetSelect);
        return c;
    }
    private Cursor getContentsListCursorOne(String listKey, String cid, String targetSelect) {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql_buf = new StringBuilder();
        // targetSelect goes into the SQL text as the column list, so it must be a column name.
        // Only cid is bound as an argument.
        sql_buf.append("SELECT ").append(targetSelect).append(" FROM ").append(listKey)
                .append(" WHERE CID= ?");
        sql_buf.append(";");
        String[] selectArgs = {cid};
        Cursor c = db.rawQuery(sql_buf.toString() ,selectArgs);
        if (c.getCount() <= 0) {
            c.close();
            c = null;
        }
        return c;
    }
    Date getContentsListDate(String cid, String targetSelect) {
        Log.d("DevTagC", "getContentsListDate#cid=" + cid + ";targetSelect=" + targetSelect);
        pushReferenceCount();
        try {
            Cursor c = getContentsListCursorOne(cid,targetSelect);
            if (c == null) {
                return null;
            }
            c.moveToFirst();
            try {
                if (!c.isNull(0)) {
                    // The two free-period columns hold yyyyMMdd dates. All other date columns use
                    // the full format. A value that cannot be parsed gives null.
                    if (("FREEPERIOD_START".equals(targetSelect)) || ("FREEPERIOD_END".equals(targetSelect))) {
                        return mDateFormat.parse(c.getString(0));
                    } else {
                        return mDateFormatFull.parse(c.getString(0));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
            return null;
        } finally {
            popReferenceCount();
        }
    }
    
    public String getContentsListString(String cid, String targetSelect) {
        pushReferenceCount();
        try {
            Cursor c = getContentsListCursorOne(cid,targetSelect);
            // Returns null when there is no row, the value is null, or SQLite throws.
            if (c == null) {
                return null;
            }
            c.moveToFirst();
            try {
                if ((!c.isNull(0))) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return null;
        } finally {
            popReferenceCount();
        }        
        return null;
    }    
    
    int getContentsList(Map<String, MGOnlineContentsListItem> list, ReentrantReadWriteLock.ReadLock listReadLock,
            ReentrantReadWriteLock.WriteLock listWriteLock) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            ArrayList<Cursor> tag_group_cursors = new ArrayList<Cursor>();
            
            // All cursors are read inside one transaction, so the main list and the tag-group
            // tables come from the same database state. The cursors are closed before
            // endTransaction in the finally block.
            db.beginTransaction();
            StringBuilder sql_buf = new StringBuilder();
            sql_buf.append("SELECT * FROM ").append(getReadTargetContentsListTable())
            .append(" ORDER BY CID");
            sql_buf.append(";");
            int num = 0;
            try {
                c = db.rawQuery(sql_buf.toString(), null);
                //タググループのCursorを配列に格納
                for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList) {
                    Cursor tmp_cursor = db.rawQuery("SELECT * FROM " +
                    		getTagGroupDbNameByTagGroupType(tagGroupType) +
                            " ORDER BY CID;", null);
                    tmp_cursor.moveToFirst();
                    tag_group_cursors.add(tmp_cursor);
                }
                
                // Returns the number of main rows read, or -1 if the database could not be used.
                // Items are keyed by mContentID, so a repeated CID keeps only the last row.
                if (c.moveToFirst()) {
                    do {//メインデータをcontentIDの昇順に取得
                        String contents_id = null, tag_contents_id = null;
                        MGOnlineContentsListItem.TagGroup tagGroup = null;
                        ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<MGOnlineContentsListItem.TagGroup>();
                        if (c.isNull(0) == false) {
                            //取得したメインデータのContentsIDを一時的に保存して、各タググループのCIDと比較し、一致する場合のみ取得する。
                            contents_id = c.getString(0);
                            int original_pos = 0;
                            
                            //CIDのリストを取得
                            for ( int i = 0; i < tag_group_cursors.size(); i++ ) {
                                Cursor cs = tag_group_cursors.get(i);
                                // A tag-group cursor that is empty or already used up is skipped
                                // for every remaining main row.
                                if ( cs.isBeforeFirst() || cs.isAfterLast() ) continue;
                                
                                if (!cs.isNull(1)) {
                                    tag_contents_id = cs.getString(1);
                                }
                                
                                // The main cursor and every tag-group cursor are sorted by CID, so
                                // this is a merge walk. A tag cursor whose CID is not past the
                                // current main CID gets its rows for contents_id consumed by
                                // convertTagGroupFromCursor. If none match, the cursor is moved
                                // back so the next main row can still use it.
                                if ( contents_id != null && tag_contents_id != null
                                        && contents_id.compareTo(tag_contents_id) >= 0 ) {
                                    original_pos = cs.getPosition();
                                    ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfo = convertTagGroupFromCursor(cs, contents_id);
                                    if ( tagGroupInfo.isEmpty() ) {
                                        moveCursorPosToOriginalPos(cs, original_pos);
                                    }
                                    tagGroup = new MGOnlineContentsListItem.TagGroup(SLIM_CONFIG.mAvailableTagGroupList[i], tagGroupInfo);
                                    tagGroups.add(tagGroup);
                                }
                            }//for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList)
                        }
                        
                        MGOnlineContentsListItem item = null;
                        item = covertMGOnlineContentsListItemFromCursor(c, tagGroups, listReadLock, listWriteLock);
                        // DBから取得したデータから更新用のアイテムを取得する
                        list.put(item.mContentID, item);
                        
                        num++;
                    }while(c.moveToNext());
                }
                db.setTransactionSuccessful();
            } catch (final SQLException e) {
                e.printStackTrace();
            } finally {
                if(c != null) c.close();
                for (Cursor cs : tag_group_cursors) {
                    if(cs != null) cs.close();
                }
                db.endTransaction();
            }
            return num;
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return -1;
        } finally {
            popReferenceCount();
        }
    }    
    
    boolean updateContentsListItemPurchsedStatus(SQLiteDatabase db, String cid, boolean isPurchased,
            Date purchasedDate, int currency, String price) {
        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("CID", cid);
        if (isPurchased) {
           values.put("PURCHASED", Integer.valueOf(1));
        } else {
           values.put("PURCHASED", Integer.valueOf(0));
        }
        // A null purchasedDate stores NULL in PURCHASED_DAY. Only the write-target table is
        // updated. The result is true when at least one row matched the CID.
        String date = null;
        if (purchasedDate != null) {
           date = mDateFormatFull.format(purchasedDate);
        }
        values.put("PURCHASED_DAY", date);
        values.put("PRICE", price);
        values.put("CURRENCY", Integer.valueOf(currency));
        String[] whereArgs = {cid};
        if ( db.update(getWriteTargetContentsListTable(), values, "CID= ?", whereArgs) >= 1 ) {
            ret = true;
        }
        return ret;
    }

    boolean setContentsListItemForBothContentsTable(SQLiteDatabase db,  
            MGOnlineContentsListItemForDBStore item) throws SQLException {
        // The read-target table is written only if the write-target write succeeded. No
        // transaction is opened here, so the caller's db transaction decides whether both writes
        // commit.
        boolean ret = setContentsListItem(db, getWriteTargetContentsListTable(), item);
        if (ret) {
            ret = setContentsListItem(db, getReadTargetContentsListTable(), item);
        }
        return ret;
    }
    
    void setContentsListItemOneForReadTargetContentsListTable(MGOnlineContentsListItemForDBStore dbitem) 
            throws SQLException {
        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                setContentsListItem(db,getReadTargetContentsListTable(),dbitem);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    public void setMagazineContentsListItemToContentsListTable(ArrayList<MGOnlineContentsListItemForDBStore> mMagazineItemList)
            throws SQLException {
        setMagazineContentListItemToShelfContentInfo(mMagazineItemList);
        // Each item is committed in its own transaction. An exception part way through leaves the
        // earlier items stored. The shelf DOWNLOAD_DATE is set to the current time for every item
        // in the list.
        for(MGOnlineContentsListItemForDBStore item:mMagazineItemList){
            pushReferenceCount();
            setMagazineContentListItemToShelfContentInfo(mMagazineItemList);
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                try {
                    boolean ret = setContentsListItem(db, getWriteTargetContentsListTable(), item);
                    if (ret) {
                        ret = setContentsListItem(db, getReadTargetContentsListTable(), item);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                popReferenceCount();
            }
        }
    }

    private void setMagazineContentListItemToShelfContentInfo(ArrayList<MGOnlineContentsListItemForDBStore> mMagazineItemList){
        for(MGOnlineContentsListItemForDBStore item:mMagazineItemList){
            pushReferenceCount();
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransaction();
                try {
                    setShelfContentDateSafe(db, item.mContentID, "DOWNLOAD_DATE", new Date());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                popReferenceCount();
            }
        }
    }
    
    void setContentsListItemOneForWriteTargetContentsListTable(MGOnlineContentsListItemForDBStore dbitem) 
            throws SQLException {
        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                setContentsListItem(db,getWriteTargetContentsListTable(),dbitem);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // Unlike the read-target variant, an exception here is logged and the transaction
                // rolled back, not thrown.
                Log.d("PUBLIS", "SQLiteException catched!");
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }    
        
    
    boolean copyContentItemToWritableFromReadable(SQLiteDatabase db, int page) {
        
        // This statement copies whole rows with select *, so both tables must have the same
        // columns in the same order. Rows whose CID already exists in the write target are not
        // deduplicated here. The method always returns true, and SQL errors are thrown to the
        // caller.
        db.execSQL("insert into " + getWriteTargetContentsListTable() +
                   " select * from " + getReadTargetContentsListTable() +
                   " where " + 
                   getReadTargetContentsListTable() + ".V1PAGE=" +
                   page +
                   ";");
        return true;
    }
    
    boolean setContentsListItem(SQLiteDatabase db, MGOnlineContentsListItemForDBStore item) throws SQLException {

        // Writes only to the current write-target table.
        return setContentsListItem(db, getWriteTargetContentsListTable()  ,item);
    }
    
}
