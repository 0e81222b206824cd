/*
 * Wraps one SQLite database and a private SharedPreferences file that hold the catalogue,
 * downloaded-book metadata, resume pages, bookmarks, shelves, reading state, cover timestamps and
 * RSS items. Database methods bracket their work with pushReferenceCount and popReferenceCount,
 * which open the shared MGDatabaseHelper on demand, count users under a lock and schedule a close
 * on a background Handler once the count returns to zero. One of CONTENTS_LIST and CONTENTS_LIST2
 * is read while the other is written, and switchReadTargetContentsListTable swaps the roles. The
 * constructor and then setManager must run before any catalogue or tag-group access; the nested
 * helper creates or upgrades the schema.
 */
package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.bookshelf.Magazineshelf;
import com.selletor.ebook.reader.news.RSSTextView;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Context, the contents manager and the tag-group table map are static, so each new instance
 * replaces the values every other instance sees. The helper reference, reference count, read
 * target and close Handler belong to the instance.
 */
public class MGDatabaseManager {

    /**
     * Preference key under which the read-target table name is stored.
     * getReadTargetContentsListTableFromDB and switchReadTargetContentsListTable use the same text
     * as a literal, so the two must stay equal.
     */
    public static final String KEY_CONTENTS_LIST_READ_TARGET = "CONTENT_LIST_READ_TARGET";

    /**
     * These two values equal the catalogue table names. The read and write targets each hold one
     * of them at all times, and the code compares the literal table names directly.
     */
    public static final String KEY_CONTENTS_LIST  = "CONTENTS_LIST";
    public static final String KEY_CONTENTS_LIST2 = "CONTENTS_LIST2";
    public static final String KEY_JSON_VERSION   = "LIST_JSONVER";
    /**
     * Same key that every onUpgrade step from version 13 to 53 overwrites through setAppDataSafe.
     */
    public static final String KEY_LAST_UPDATE    = "LIST_LASTUP";

    /**
     * Name of the private SharedPreferences file behind getAppData, setAppDataSafe and
     * removeAppDataContainKey. The upgrade step for versions 17 to 29 also moves the old APPDATA
     * table rows into this file.
     */
    private static final String SHARED_PREFERECNE_NAME = "com.selletor.ebook.reader.MGDatabaseManager";
    /**
     * The helper passes the literal 58 to SQLiteOpenHelper, and onUpgrade returns early for 58 and
     * above. A schema change must therefore raise all three together and add a matching case to
     * the upgrade switch.
     */
    public static final int CURRENT_DB_VERSION = 58;

    /**
     * Set by every constructor and read by the static preference methods and by
     * MGDatabaseHelper.getInstance. Calling setAppDataSafe before any manager has been constructed
     * dereferences null.
     */
    private static Context act = null;

    /**
     * MGDatabaseHelper passes the same file name as a literal instead of using this constant.
     */
    private static final String DATABASE_NAME = "publis_database.db";

    private static final boolean IS_DEBUG = false; //注意：debugする時以外はfalse！
    /**
     * Eight-digit year-month-day format, used only for FREEPERIOD_START and FREEPERIOD_END in both
     * setContentsListItem and getContentsListDate. Every other catalogue date uses
     * mDateFormatFull, so a stored value must be parsed with the format it was written in.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Full timestamp format obtained from DateUtils and shared by all instances. Purchase,
     * delivery start, release and downloaded dates are written and parsed with it.
     */
    private static final SimpleDateFormat mDateFormatFull = DateUtils.getSimpleDataFormatFull();
    /**
     * Null while the database is closed. pushReferenceCount sets it and closeDbHelper clears it,
     * both under mReferenceCountLock. getReadableDatabase and getWritableDatabase dereference it
     * without a check, so they may only run between a push and its pop.
     */
    private volatile MGDatabaseHelper dbHelper;

    /**
     * Used by convertTagGroupFromCursor to resolve tag text and by the helper's position
     * migration. It is static because the nested static helper reaches it directly.
     */
    private static volatile MGContentsManager mCtmgr = null;
    /**
     * Holds either CONTENTS_LIST or CONTENTS_LIST2 once setManager has run. The write target is
     * the other name, derived again on each call.
     */
    private volatile String mCurrentReadTarget;

    /**
     * Number of callers currently between pushReferenceCount and popReferenceCount. The helper is
     * closed only after this falls to zero and stays there for the close delay.
     */
    private volatile int mReferenceCount = 0;
    private final ReentrantLock mReferenceCountLock = new ReentrantLock();

    /**
     * Guards mCurrentReadTarget so a switch cannot interleave with a reader deriving the read or
     * write table name. Many readers may hold the read lock together.
     */
    private final ReentrantReadWriteLock mCurrentReadTargetReadWriteLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock  mCurrentReadTargetReadLock  = mCurrentReadTargetReadWriteLock.readLock();
    private final ReentrantReadWriteLock.WriteLock mCurrentReadTargetWriteLock = mCurrentReadTargetReadWriteLock.writeLock();

    /**
     * Milliseconds: 30 * 1000 gives 30000, the wait between the reference count reaching zero and
     * the close attempt.
     */
    private static final int DB_CLOSE_DELAY_TIME = 30*1000; //30秒
    /**
     * Runs on the HandlerThread started in the constructor, so delayed closes never run on the
     * caller's thread.
     */
    private final Handler mSubThreadHandler;
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel a close that
     * is still pending.
     */
    private final Runnable mDbHelperCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeDbHelper();
        }
    };


    /**
     * Callback for doWirteTransactionEvent. It receives the open writable database inside a
     * transaction and must call setTransactionSuccessful itself for its writes to be committed;
     * its int result is returned unchanged.
     */
    interface WriteTransactinableRunner {
        public int run(SQLiteDatabase db);
    }

    //接続先DBからタググループテーブル名を取得するのに使用するマップ
    private static final HashMap<SLIM_CONFIG.TagGroupType, String> TagGroupDbNameList = new HashMap<SLIM_CONFIG.TagGroupType, String>();
    
    /**
     * Fills the shared tag-group table-name map and starts a dedicated HandlerThread for delayed
     * closes. It does not open the database; that happens on the first pushReferenceCount.
     */
    public MGDatabaseManager(Context context) {
        this.act = context;

        //各タググループ用のテーブル名を作成し、タググループ名とタググループ名が対応付くようにする。
        for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.TagGroupType.values()) {
            // For a type whose toString() returns GENRE, this stores TAG_GROUP_GENRE. Repeated
            // construction overwrites equal keys with equal values, so the map content does not
            // change.
            TagGroupDbNameList.put(type, "TAG_GROUP_" + type.toString());
        }

        //サブスレッドのHandlerを作成
        HandlerThread htd = new HandlerThread("DbMgrHandler", Process.THREAD_PRIORITY_FOREGROUND);
        // The thread is created with foreground process priority and then given the highest Java
        // thread priority.
        htd.setPriority(Thread.MAX_PRIORITY);
        htd.start();
        // The Handler must be bound to the started thread's Looper; HandlerThread.getLooper blocks
        // until the thread has created it.
        this.mSubThreadHandler = new Handler(htd.getLooper());
    }

    /**
     * Must be called once after construction and before any catalogue access. Until then
     * mCurrentReadTarget is null, and getWriteTargetContentsListTable calls equals on it. This
     * call also supplies the manager that the tag and migration code use.
     */
    public void setManager(MGContentsManager manager){
        mCtmgr = manager;
        // Reads only SharedPreferences, so this works even while the database is closed.
        this.mCurrentReadTarget = getReadTargetContentsListTableFromDB();
    }

    /**
     * Precondition: dbHelper is non-null, which pushReferenceCount guarantees until the matching
     * pop.
     */
    private SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * When the helper is open, returns its writable database without touching the reference count.
     * When the helper is closed, repeats the steps of pushReferenceCount inline and leaves the
     * count one higher; this method itself never decrements it.
     */
    public SQLiteDatabase publicGetWritableDatabase() {
        if (dbHelper != null) {
            return dbHelper.getWritableDatabase();
        } else {
            mReferenceCountLock.lock();
            try {
                mSubThreadHandler.removeCallbacks(mDbHelperCloseRunnable);
                Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() mReferenceCount=" + mReferenceCount + "call from"
                      + Thread.currentThread().getStackTrace()[3]);
                // Both conditions are checked so that a helper still open, whose close was just
                // cancelled, is reused rather than replaced.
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

    /**
     * Cancels any pending close before counting, so a close scheduled by an earlier pop cannot run
     * while this caller works. Example: count 0, a close pending and the helper still open. The
     * close is removed, the helper is reused and the count becomes 1.
     */
    private void pushReferenceCount() {
        mReferenceCountLock.lock();
        try {
            mSubThreadHandler.removeCallbacks(mDbHelperCloseRunnable);
            Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() mReferenceCount=" + mReferenceCount + "call from"
                  + Thread.currentThread().getStackTrace()[3]);
            // getInstance returns the process-wide helper, so reopening after a close gets the
            // same object. SQLiteOpenHelper reopens the database on the next request.
            if (mReferenceCount == 0 && dbHelper == null) {
                Log.d("PUBLIS", "MGDatabaseManager#pushReferenceCount() create dbHelper");
                dbHelper = MGDatabaseHelper.getInstance(act);
            }
            mReferenceCount++;
        } finally {
            mReferenceCountLock.unlock();
        }
    }
    /**
     * Each call must pair with one earlier pushReferenceCount. When the count reaches zero, a
     * delayed close is scheduled instead of closing at once, so back-to-back operations keep the
     * connection.
     */
    private void popReferenceCount() {
        mReferenceCountLock.lock();
        try {
            Log.d("PUBLIS", "MGDatabaseManager#popReferenceCount() mReferenceCount=" + mReferenceCount + "call from"
                  + Thread.currentThread().getStackTrace()[3]);
            mReferenceCount--;

            if (mReferenceCount == 0) {
                requestCloseDbHelper();
            }
        } finally {
            mReferenceCountLock.unlock();
        }
    }

    /**
     * Runs on the Handler thread. The count is rechecked under the lock because a caller may have
     * pushed after this Runnable started, when removeCallbacks could no longer stop it; in that
     * case the helper is left open.
     */
    private void closeDbHelper() {
        mReferenceCountLock.lock();
        try {
            if (dbHelper != null && mReferenceCount == 0) {
                dbHelper.close();
                dbHelper = null;
                Log.d("PUBLIS", "MGDatabaseManager#closeDbHelper() close dbHelper");
            }
        } finally {
            mReferenceCountLock.unlock();
        }
    }

    /**
     * Removing before posting keeps at most one close queued and restarts the wait. Example: the
     * count hits zero at 0 s and a push and pop at 10 s bring it back to zero, so the close runs
     * at 40 s rather than 30 s.
     */
    private void requestCloseDbHelper() {
        mSubThreadHandler.removeCallbacks(mDbHelperCloseRunnable);
        mSubThreadHandler.postDelayed(mDbHelperCloseRunnable, DB_CLOSE_DELAY_TIME);
    }

    /**
     * Brackets the callback with the reference count and a write transaction. An exception thrown
     * by the callback propagates after the transaction is ended and rolled back. Exceptions raised
     * while ending the transaction are logged and swallowed, and the callback's result is returned
     * when it finishes normally.
     */
    int doWirteTransactionEvent(WriteTransactinableRunner run) {
        int ret = 0;
        pushReferenceCount();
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

    /**
     * Upserts the shelf row with the fixed UUID, fixed name and description text and SHELF_TYPE 3,
     * the type getMagazineshelfList selects. Returns true when the transaction was marked
     * successful and false after an SQLException.
     */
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
                // The UUID is a constant, so it is concatenated into the WHERE clause rather than
                // bound as an argument.
                whereClause_buf.append("'").append("00000000-0000-0000-0000-000000000001").append("'");
                final int col = db.update("BOOKSHELF_INFO", values, whereClause_buf.toString(), null);

                // update returns 0 when no row has this UUID, and only then is the row inserted.
                // SORT_TYPE 1 is added only for the insert, so an existing row keeps its stored
                // sort order.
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

    /**
     * Reads the static Context, so a manager must have been constructed first. MODE_PRIVATE keeps
     * the file private to the app.
     */
    private static SharedPreferences getSharedPrefereces(){
        SharedPreferences sp = act.getSharedPreferences(SHARED_PREFERECNE_NAME, Context.MODE_PRIVATE);
        return sp;
    }
    
    /**
     * Returns null when the key was never written, or was removed through setAppDataSafe with a
     * null value.
     */
    public String getAppData(String key){
        SharedPreferences sp = getSharedPrefereces();
        return sp.getString(key, null);
    }  
    
    /**
     * Static so the helper's upgrade steps can call it. A null value removes the key instead of
     * storing null. commit writes synchronously and returns whether it succeeded.
     */
    public static boolean setAppDataSafe(String key, String val){
        SharedPreferences sp = getSharedPrefereces();
        SharedPreferences.Editor ed = sp.edit();
        if (val == null) {
            ed.remove(key);
        } else {
            ed.putString(key, val);
        }
        return ed.commit();
    }   
    /**
     * Declares SQLException but only delegates to SharedPreferences.
     */
    boolean setAppData(String key, String val) throws SQLException {
        return setAppDataSafe(key , val);
    }
    
    /**
     * Removes every key that contains the given text anywhere, not only as a prefix; for example
     * ETAG would remove both ETAG_1 and X_ETAG. The removals are buffered in the Editor, so
     * iterating the map from getAll is not affected by them, and one commit applies them all.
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
     * Clears only the current write target and opens no transaction of its own. The caller
     * supplies the database and any transaction around it.
     */
    void deleteContentsList(SQLiteDatabase db) throws SQLException {
        db.delete(getWriteTargetContentsListTable(), null, null);
    }     

    /**
     * Clears both catalogue tables in one transaction. Both are emptied together, or, on any
     * exception, neither is; the exception is only logged.
     */
    void deleteContentsListAll() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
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

    /**
     * Deletes the CID from both catalogue tables in one transaction. The inner helper fetches the
     * writable database again and gets the same open connection, so both deletes join this
     * transaction.
     */
    public void deleteContentsListByCid(String cid){
        pushReferenceCount();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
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
            // Runs in the finally block, so the CID is logged even when the delete failed.
            Log.d("DevTagB", "MGDatabaseManager#deleteContentsListByCid => cid = " + cid);
            popReferenceCount();
        }
    }

    /**
     * Static form that takes an explicit table name. onUpgrade uses it to empty CONTENTS_LIST
     * during the version 13 step.
     */
    private static void deleteContentsList(String listKey, SQLiteDatabase db) throws SQLException {
        db.delete(listKey, null, null);
    }
    /**
     * The CID is bound with String.valueOf, so a null cid becomes the text null and matches only
     * rows whose CID is that text.
     */
    private void deleteContentsListByCid(String listKey, String cid) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(listKey, "CID = ?", new String[]{String.valueOf(cid)});
    }
    
    /**
     * Looks in the read target first and falls back to the write target when the read target has
     * no row or the selected value is NULL. The returned cursor is positioned on its first row and
     * the caller must close it. Returns null for null arguments or when neither table has the CID.
     */
    private Cursor getContentsListCursorOne(String cid, String targetSelect) {
        if ( (cid == null) || (targetSelect == null) ) {
            return null;
        }
        Cursor c = getContentsListCursorOne(getReadTargetContentsListTable(), cid, targetSelect);
        if (c != null) {
            c.moveToFirst();
            // A row whose value is NULL does not count as found, so a value present only in the
            // write target is still returned.
            if ( !(c.isNull(0)) ) {
                return c;
            }
            c.close();
            c = null;
        }
        c = getContentsListCursorOne(getWriteTargetContentsListTable(), cid, targetSelect);
        return c;
    }
    /**
     * targetSelect is concatenated into the SQL as the column list, so callers must pass a column
     * name; the CID is bound as an argument. A cursor with no rows is closed here and null is
     * returned.
     */
    private Cursor getContentsListCursorOne(String listKey, String cid, String targetSelect) {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql_buf = new StringBuilder();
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
    /**
     * Returns null when the CID is unknown, the value is NULL or parsing fails. Example: an
     * eight-digit FREEPERIOD_END value is parsed with mDateFormat, while PURCHASED_DAY is parsed
     * with mDateFormatFull.
     */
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
                    // Only the two free-period columns use the short format, matching how
                    // setContentsListItem writes them.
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
    
    /**
     * Same lookup as getContentsListDate but returns the raw text. Returns null when the value is
     * missing or NULL, or when opening the database throws SQLiteException.
     */
    public String getContentsListString(String cid, String targetSelect) {
        pushReferenceCount();
        try {
            Cursor c = getContentsListCursorOne(cid,targetSelect);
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
    
    /**
     * Loads every read-target row, ordered by CID, into the map keyed by content ID. Tag groups
     * are attached by merging each tag-group table, also ordered by CID, like sorted lists.
     * Returns the number of rows read, or -1 when opening the database throws SQLiteException. An
     * SQLException during the queries is printed, and the count read so far is returned.
     */
    int getContentsList(Map<String, MGOnlineContentsListItem> list, ReentrantReadWriteLock.ReadLock listReadLock,
            ReentrantReadWriteLock.WriteLock listWriteLock) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            // One cursor per available tag-group type, in the same order as
            // SLIM_CONFIG.mAvailableTagGroupList, so index i in the loop below maps back to that
            // list's type i.
            ArrayList<Cursor> tag_group_cursors = new ArrayList<Cursor>();
            
            // All queries run inside one transaction. Nothing is written, so committing only ends
            // it.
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
                    // Each tag cursor starts on its first row and only moves forward as main rows
                    // are matched, which keeps the merge linear.
                    tmp_cursor.moveToFirst();
                    tag_group_cursors.add(tmp_cursor);
                }
                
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
                                // A tag cursor that is empty, or has been read to its end, is
                                // skipped for all later main rows.
                                if ( cs.isBeforeFirst() || cs.isAfterLast() ) continue;
                                
                                if (!cs.isNull(1)) {
                                    tag_contents_id = cs.getString(1);
                                }
                                
                                // CIDs are compared as strings. Matching rows can lie ahead only
                                // when the main CID is at or past the tag cursor's CID; a main CID
                                // before it has no rows of this type. Example: tag rows A, A, C
                                // and main rows A, B. A collects two rows and leaves the cursor on
                                // C; B sorts before C, so B gets no group of this type.
                                if ( contents_id != null && tag_contents_id != null
                                        && contents_id.compareTo(tag_contents_id) >= 0 ) {
                                    original_pos = cs.getPosition();
                                    // Scans forward from the current row: smaller CIDs are
                                    // skipped, rows whose CID equals the main CID are gathered,
                                    // and the scan stops on the first different CID after a match.
                                    // The cursor is left on the next CID for the next main row.
                                    ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfo = convertTagGroupFromCursor(cs, contents_id);
                                    // When no row matched, the scan may have run to the end.
                                    // Restoring the position keeps those rows available for later
                                    // main rows.
                                    if ( tagGroupInfo.isEmpty() ) {
                                        moveCursorPosToOriginalPos(cs, original_pos);
                                    }
                                    // A group is added even when the scan found nothing, in which
                                    // case its info list is empty.
                                    tagGroup = new MGOnlineContentsListItem.TagGroup(SLIM_CONFIG.mAvailableTagGroupList[i], tagGroupInfo);
                                    tagGroups.add(tagGroup);
                                }
                            }//for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.mAvailableTagGroupList)
                        }
                        
                        MGOnlineContentsListItem item = null;
                        // The item is built from the main cursor's current row, and the locks are
                        // handed to the item unchanged.
                        item = covertMGOnlineContentsListItemFromCursor(c, tagGroups, listReadLock, listWriteLock);
                        // DBから取得したデータから更新用のアイテムを取得する
                        list.put(item.mContentID, item);
                        
                        // Counts every main row, including any whose CID column was NULL.
                        num++;
                    }while(c.moveToNext());
                }
                // The finally block closes the main cursor and every tag cursor before ending the
                // transaction, whether or not an exception occurred.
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
    
    /**
     * Updates only the write target, and only an existing row: a missing CID is not inserted, and
     * the method returns false. A null purchase date stores NULL in PURCHASED_DAY. The caller
     * supplies the database and transaction.
     */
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

    /**
     * Writes the write target first, and the read target only if that succeeded, so a failure
     * leaves the read target untouched. The caller owns the transaction.
     */
    boolean setContentsListItemForBothContentsTable(SQLiteDatabase db,  
            MGOnlineContentsListItemForDBStore item) throws SQLException {
        boolean ret = setContentsListItem(db, getWriteTargetContentsListTable(), item);
        if (ret) {
            ret = setContentsListItem(db, getReadTargetContentsListTable(), item);
        }
        return ret;
    }
    
    /**
     * Writes straight into the table currently being read, in its own transaction. An SQLException
     * rolls it back and propagates to the caller.
     */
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

    /**
     * First stamps DOWNLOAD_DATE with the current time for every item. Then each item is written
     * to the write target and, if that succeeded, to the read target, each item in its own
     * transaction. The transaction is committed whatever the two results were.
     */
    public void setMagazineContentsListItemToContentsListTable(ArrayList<MGOnlineContentsListItemForDBStore> mMagazineItemList)
            throws SQLException {
        setMagazineContentListItemToShelfContentInfo(mMagazineItemList);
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

    /**
     * One transaction per item. DOWNLOAD_DATE writes do not set CHANGED, so stamping here does not
     * mark the shelf contents as changed.
     */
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
    
    /**
     * Like the read-target variant, but any exception is logged and the write rolled back instead
     * of propagating.
     */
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
                Log.d("PUBLIS", "SQLiteException catched!");
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }    
        
    
    /**
     * Copies every read-target row with the given V1PAGE into the write target with INSERT ...
     * SELECT *, which relies on both tables listing their columns in the same order. The page
     * number is an int concatenated into the SQL. A CID already present in the write target
     * violates its primary key and execSQL throws; otherwise the method returns true.
     */
    boolean copyContentItemToWritableFromReadable(SQLiteDatabase db, int page) {
        
        db.execSQL("insert into " + getWriteTargetContentsListTable() +
                   " select * from " + getReadTargetContentsListTable() +
                   " where " + 
                   getReadTargetContentsListTable() + ".V1PAGE=" +
                   page +
                   ";");
        return true;
    }
    
    /**
     * Public entry point that always targets the write table.
     */
    boolean setContentsListItem(SQLiteDatabase db, MGOnlineContentsListItemForDBStore item) throws SQLException {

        return setContentsListItem(db, getWriteTargetContentsListTable()  ,item);
    }


    /**
     * DBに書き込む
     *
     * @return 書き込みの成功可否
     * @throws SQLException
     */
    private boolean setContentsListItem(SQLiteDatabase db, String targetName,
                                        MGOnlineContentsListItemForDBStore item) throws SQLException {
        ContentValues vals = new ContentValues();
        vals.put("CID", item.mContentID);
        vals.put("NAME", item.mTitle);
        vals.put("NAME2", item.mTitle2);
        vals.put("COVER_URL", item.mCoverFileName);
        vals.put("COVER_TIMESTAMP", item.mCoverTimeStamp);
        vals.put("DESCRIPTION", item.mDescription);
        vals.put("DESCRIPTION2", item.mDescription2);
        vals.put("PRICE", item.mPrice);
        vals.put("CURRENCY", item.mCurrency);
        if (item.mPurchased) {
            vals.put("PURCHASED", Integer.valueOf(1));
        } else {
            vals.put("PURCHASED", Integer.valueOf(0));
        }
        vals.put("CVER", item.mContentVer);
        vals.put("TAGS", item.mTags);
        vals.put("SERIES", item.mSeries);
        vals.put("VOLUME", item.mVolume);
        vals.put("AUTHOR", item.mAuthor);
        vals.put("AUTHOR2", item.mAuthor2);
        vals.put("RATING", item.mRating);
        vals.put("GENRE", item.mGenre);
        vals.put("PREVIEW", item.mPreview);

        // Purchased and delivery-start dates use the full format, and free-period dates use the
        // eight-digit format. A null date stores NULL.
        String date = null;
        if (null != item.mPurchasedDate) {
            date = mDateFormatFull.format(item.mPurchasedDate);
        }
        vals.put("PURCHASED_DAY", date);

        date = null;
        if (item.mFreePeriodStart != null) {
            date = mDateFormat.format(item.mFreePeriodStart);
        }
        vals.put("FREEPERIOD_START", date);

        date = null;
        if (item.mFreePeriodEnd != null) {
            date = mDateFormat.format(item.mFreePeriodEnd);
        }
        vals.put("FREEPERIOD_END", date);

        if (item.mLookInside) {
            vals.put("LOOKINSIDE", Integer.valueOf(1));
        } else {
            vals.put("LOOKINSIDE", Integer.valueOf(0));
        }
        vals.put("SORTCODE", item.mSortCode);

        date = null;
        if (null != item.mDeliverStart) {
            date = mDateFormatFull.format(item.mDeliverStart);
        }
        vals.put("DELIVER_START", date);

        vals.put("PID", item.mProductId);
        vals.put("AVAILABLE", item.mAvailable ? 1 : 0);

        vals.put("CONTENT_FORMAT", item.mContentFormat);
        vals.put("V1PAGE", item.mV1Page);
        vals.put("PUBLISHER", item.mPublisher);
        vals.put("PUBLISHER2", item.mPublisher2);
        vals.put("MAGAZINE", item.mMagazine);
        vals.put("BOOKSIZE2", item.mBookSize2);

        if (item.mSupportReadingAloud) {
            vals.put("SUPPORTREADINGALOUD", Integer.valueOf(1));
        } else {
            vals.put("SUPPORTREADINGALOUD", Integer.valueOf(0));
        }

        vals.put("STOREURL", item.mStoreUrl);
        // サブコンテンツID
        if (TextUtils.isEmpty(item.mSubsequentId)) {
            // When the item carries no subsequent ID, the stored one is looked up, read target
            // first, and written back into the item. This way an update without it does not erase
            // a previously stored value. The lookup pushes the reference count again, which nests
            // inside the caller's count.
            item.mSubsequentId = getContentsListString(item.mContentID,
                    "SUBSEQUENTID");
        }
        vals.put("SUBSEQUENTID", item.mSubsequentId);
        // 商品区分
        vals.put("TRADEPAPER", item.mIsTradePaper ? 1 : 0);

        final String cid[] = {item.mContentID};
        boolean ret = false;

        try {
            // Update first; an insert is attempted only when the update changed no row.
            // SQLiteDatabase.insert returns -1 on failure rather than throwing. Other exceptions
            // are logged and leave the result false.
            if (0 == db.update(targetName, vals, "CID= ?", cid)) {
                if (-1 != db.insert(targetName, "", vals)) {
                    ret = true;
                }
            } else {
                ret = true;
            }
        } catch (Exception e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }

        // Tag-group tables are keyed by CID only and shared by both catalogue tables. Writing an
        // item to both tables therefore deletes and reinserts its tag rows twice, with the same
        // final content. Tables that do not exist are skipped.
        for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.mAvailableTagGroupList) {
            String groupTable = getTagGroupDbNameByTagGroupType(type);
            if (dbHelper.isTableExists(db, groupTable)) {
                db.delete(groupTable, "CID= ?", cid);
            }
        }

        // Each group goes to its type's table, in the column named by the upper-cased type name,
        // as createTagGroupTables defines it.
        if (null != item.mTagGroup) {
            for (MGOnlineContentsListItem.TagGroup group : item.mTagGroup) {
                setTagGroup(item.mContentID,
                        getTagGroupDbNameByTagGroupType(group.mTagGroupType),
                        group.mTagGroupType.toString().toUpperCase(), group.mTagGroupInfo);
            }
        }
        return ret;
    }


    /**
     * DBに含まれる両方のコンテンツリストのサブコンテンツIDを書き込む
     * @param contentId
     * @param subsequentId
     * @return
     */
    public boolean setSubsequentIdForBothContentsTable(String contentId, String subsequentId) {
        boolean isSuccess = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                isSuccess = setSubsequentId(db,
                        getWriteTargetContentsListTable(), contentId, subsequentId);

                if (isSuccess) {
                    isSuccess = setSubsequentId(db,
                            getReadTargetContentsListTable(), contentId, subsequentId);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("PUBLIS", "SQLiteException catched!");
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return isSuccess;
    }

    /**
     * Updates SUBSEQUENTID of the row with this CID and, when none matched, tries an insert of the
     * same values. Returns true when a row was updated or inserted; an SQLiteException is logged
     * and gives false.
     */
    public boolean setSubsequentId(SQLiteDatabase db, String targetName,
                                   String contentId, String subsequentId) {
        ContentValues values = new ContentValues();
        values.put("SUBSEQUENTID", subsequentId);

        final String cid[] = { contentId };
        boolean is_exist = false;
        try {
            if (0 == db.update(targetName, values, "CID= ?", cid)) {
                if (-1 != db.insert(targetName, "", values)) {
                    is_exist = true;
                }
            } else {
                is_exist = true;
            }
        } catch (SQLiteException e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }

        return is_exist;
    }
    /**
     * DOWNLOADリストに登録されているコンテンツリストを取得
     *
     * @return 登録されていたコンテンツリスト数
     */
    public int getContentsListFromDownloadList(
            Map<String, MGDownloadedContentsListItem> list) {
        int retNum = 0;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.beginTransaction();
            Cursor c = null;
            try {
                String sql = "SELECT CID,LOOKINSIDE,CVER FROM DOWNLOAD_LIST;";
                c = db.rawQuery(sql, null);

                if (c.moveToFirst()) {
                    do {
                        String contentId = null;
                        boolean isLookInside = false;
                        String contentVer = "1.0.0";
                        MGDownloadedContentsListItem pItem;

                        if (!c.isNull(0)) {
                            contentId = c.getString(0);
                        }
                        if (!c.isNull(1)) {
                            if (0 != c.getInt(1)) {
                                isLookInside = true;
                            }
                        }
                        if (!c.isNull(2)) {
                            contentVer = c.getString(2);
                        }

                        pItem = new MGDownloadedContentsListItem(contentId, isLookInside, contentVer);

                        list.put(pItem.mContentID, pItem);

                        retNum++;
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            retNum = -1;
        } finally {
            popReferenceCount();
        }
        return retNum;
    }

    /**
     * コンテンツ情報取得（インタフェース）
     * @param content_id    コンテンツID
     * @return
     */
    public ContentsInfo getDownloadListOne(String content_id) {
        ContentsInfo pItem = null;
        pushReferenceCount();
        try {
            ArrayList<ContentsInfo> list = new ArrayList<>();
            int length = getDownloadList(list, content_id);
            if (0 < length) {
                pItem = list.get(0);
            }
        } finally {
            popReferenceCount();
        }
        return pItem;
    }

    /**
     * コンテンツ情報取得（SQL実行）
     * @param content_id    コンテンツID
     * @return
     */
    private static final ContentsInfo getDownloadListOne(SQLiteDatabase db, String content_id) {
        ContentsInfo pBookInfo;
        if (content_id == null || content_id.length() == 0) {
            pBookInfo = null;
        } else {
            ArrayList<ContentsInfo> outlist = new ArrayList<>();
            int retNum = getDownloadList(db, outlist, content_id);
            if (0 < retNum) {
                pBookInfo = outlist.get(0);
            } else {
                pBookInfo = null;
            }
        }

        return pBookInfo;
    }

    /**
     * コンテンツ情報取得（カーソル処理）
     * @param c
     * @param outList
     * @return
     */
    private static int convertContentsInfoFromCursor(Cursor c, ArrayList<ContentsInfo> outList) {

        c.moveToFirst();
        int items = c.getCount();

        for (int index = 0; index < items; index++) {
            String contentID = null;
            String contentName = null;
            String description = null;
            int contentFormat = 0;
            String coverfname = null;
            String coversuffix = null;
            int pageNum = 0;
            int scrollMode = 0;
            String imgFName = null;
            String imgSuffix = null;
            String textFName = null;
            String textSuffix = null;
            String jsonSuffix = null;
            int coverType = 0;
            int mImgW = 0;
            int mImgH = 0;
            int lImgW = 0;
            int lImgH = 0;
            String copyright = null;
            String issuerName = null;
            String issuerURL = null;
            String lastUpdate = null;
            String contentVer = null;
            boolean mutil = false;
            ArrayList<String> mLang = null;
            boolean indexView = false;
            ArrayList<Integer> mIndex = null;
            boolean dailyContent = false;
            ArrayList<Integer> dailyIndex = null;
            ArrayList<Integer> dailyPage = null;

            int orientation = 0;
            boolean mLookInsideAvailable = false;

            Date mDate = new Date(0);
            if (!c.isNull(0)) {
                contentID = c.getString(0);
            }
            if (!c.isNull(1)) {
                contentName = c.getString(1);
            }
            if (!c.isNull(2)) {
                description = c.getString(2);
            }
            if (!c.isNull(3)) {
                contentFormat = c.getInt(3);
            }
            if (!c.isNull(4)) {
                coverfname = c.getString(4);
            }
            if (!c.isNull(5)) {
                coversuffix = c.getString(5);
            }
            if (!c.isNull(6)) {
                pageNum = c.getInt(6);
            }

            if (!c.isNull(7)) {
                scrollMode = c.getInt(7);
            }
            if (!c.isNull(8)) {
                imgFName = c.getString(8);
            }
            if (!c.isNull(9)) {
                imgSuffix = c.getString(9);
            }
            if (!c.isNull(10)) {
                textFName = c.getString(10);
            }
            if (!c.isNull(11)) {
                textSuffix = c.getString(11);
            }
            if (!c.isNull(12)) {
                coverType = c.getInt(12);
            }
            if (!c.isNull(13)) {
                mImgW = c.getInt(13);
            }
            if (!c.isNull(14)) {
                mImgH = c.getInt(14);
            }
            if (!c.isNull(15)) {
                lImgW = c.getInt(15);
            }
            if (!c.isNull(16)) {
                lImgH = c.getInt(16);
            }
            if (!c.isNull(17)) {
                copyright = c.getString(17);
            }
            if (!c.isNull(18)) {
                issuerName = c.getString(18);
            }
            if (!c.isNull(19)) {
                issuerURL = c.getString(19);
            }
            if (!c.isNull(20)) {
                lastUpdate = c.getString(20);
            }

            if (!c.isNull(21)) {
                contentVer = c.getString(21);
            }
            // 先頭要素は種別のため読み飛ばす
            if (!c.isNull(22)) {
                // Example: MULTI,ja,en gives multi-language with languages ja and en. DEFAULT has
                // only one element, so multi-language stays false and the list stays null. The
                // MULTI, ENABLE and DAILY prefixes are the ones setDownloadListItem writes.
                String[] str = c.getString(22).split(",");
                if (str != null && 1 < str.length) {
                    mLang = new ArrayList<>();
                    mutil = true;
                    for (int i = 1; i < str.length; i++) {
                        mLang.add(str[i]);
                    }
                }
            }

            if (!c.isNull(23)) {
                String[] str = c.getString(23).split(",");
                if (str != null && 1 < str.length) {
                    mIndex = new ArrayList<>();
                    indexView = true;
                    for (int i = 1; i < str.length; i++) {
                        // Example: ENABLE,3,10 gives index pages 3 and 10. A non-numeric element
                        // makes Integer.valueOf throw NumberFormatException, which is not caught
                        // here.
                        mIndex.add(Integer.valueOf(str[i]));
                    }
                }
            }
            if (!c.isNull(24)) {
                jsonSuffix = c.getString(24);
            }

            if (!c.isNull(25)) {
                String[] str = c.getString(25).split(",");
                if (str != null && 1 < str.length) {
                    // Any DAILYPAGE value with at least two elements enables daily content; NONE
                    // disables it.
                    dailyContent = true;
                    dailyPage = new ArrayList<>();
                    for (int i = 1; i < str.length; i++) {
                        dailyPage.add(Integer.valueOf(str[i]));
                    }
                } else {
                    dailyContent = false;
                }
            }

            // DAILYINDEX is read only when DAILYPAGE enabled daily content; otherwise a stored
            // index is ignored.
            if (dailyContent) {
                if (!c.isNull(26)) {
                    String[] str = c.getString(26).split(",");
                    if (str != null && 1 < str.length) {
                        dailyIndex = new ArrayList<>();
                        for (int i = 1; i < str.length; i++) {
                            dailyIndex.add(Integer.valueOf(str[i]));
                        }
                    }
                }
            }

            if (!c.isNull(27)) {
                orientation = c.getInt(27);
            }

            if (!c.isNull(28)) {
                int intValue;
                intValue = c.getInt(28);
                // Any nonzero LOOKINSIDE value counts as available.
                if (intValue == 0) {
                    mLookInsideAvailable = false;
                } else {
                    mLookInsideAvailable = true;
                }
            }

            int permissionHeadPage = -1;
            int permissionTailPage = -1;
            if (!c.isNull(29)) {
                permissionHeadPage = c.getInt(29);
            }
            if (!c.isNull(30)) {
                permissionTailPage = c.getInt(30);
            }
            if (!c.isNull(31)) {
                try {
                    // An unparsable date is printed, and the item keeps time 0.
                    mDate = mDateFormatFull.parse(c.getString(31));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The first constructor argument is always null here.
            ContentsInfo pitem = new ContentsInfo(null, lastUpdate, contentID, contentVer,
                    contentName, description, contentFormat, mutil, mLang, indexView, mIndex,
                    dailyContent, dailyPage, dailyIndex, coverfname, coversuffix, orientation,
                    pageNum, scrollMode, imgFName, imgSuffix, textFName, textSuffix, jsonSuffix,
                    coverType, mImgW, mImgH, lImgW, lImgH, copyright, issuerName, issuerURL, mDate);

            pitem.mLookInside = mLookInsideAvailable;
            pitem.mPermissionHeadPage = permissionHeadPage;
            pitem.mPermissionTailPage = permissionTailPage;

            outList.add(pitem);
            c.moveToNext();
        }

        return outList.size();

    }

    /**
     * コンテンツ情報取得（取得処理）
     * @param list  登録リスト
     * @param content_id    コンテンツID
     * @return
     */
    public int getDownloadList(ArrayList<ContentsInfo> list, String content_id) {
        int retNum = 0;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            retNum = getDownloadList(db, list, content_id);

        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            retNum = -1;
        } finally {
            popReferenceCount();
        }

        return retNum;
    }

    /**
     * コンテンツ情報取得（取得SQL実行）
     * @param list  登録リスト
     * @param content_id    コンテンツID
     * @return
     */
    private static int getDownloadList(SQLiteDatabase db, ArrayList<ContentsInfo> list,
                                       String content_id) {
        Cursor c;
        if (content_id != null) {
            c = db.rawQuery("SELECT * FROM DOWNLOAD_LIST WHERE CID=?;", new String[] { content_id });
        } else {
            c = db.rawQuery("SELECT * FROM DOWNLOAD_LIST;", null);
        }

        int retNum = convertContentsInfoFromCursor(c, list);
        c.close();

        return retNum;
    }
    /**
     * Upserts every item in one transaction. Either all rows are written or, when an exception
     * reaches this level, none are, and the method returns false. Before writing, an item whose
     * stored row has LOOKINSIDE set gets its own flag cleared, which changes the caller's object.
     */
    public boolean addContentInfo(ArrayList<ContentsInfo> list) {
        boolean bRet = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                for (int i = 0; i < list.size(); i++) {
                    ContentsInfo contentInfo = getDownloadListOne(db,
                            list.get(i).mContentID);
                    if ((contentInfo != null) && (contentInfo.mLookInside)) {
                        //一度展開していて掴み読み状態の場合掴み読み状態を解除
                        list.get(i).mLookInside = false;
                    }
                    // The boolean from setDownloadListItem is not inspected, so a row whose upsert
                    // failed quietly does not abort the batch.
                    setDownloadListItem(db, list.get(i));
                }
                db.setTransactionSuccessful();
                bRet = true;
            } catch (SQLException e) {
                Log.v("PUBLIS", "addContentInfo::SQLException received" + e);
                bRet = false;
            } catch (Exception e) {
                Log.v("PUBLIS", "addContentInfo::Exception received" + e);
                bRet = false;
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            bRet = false;
        } finally {
            popReferenceCount();
        }
        return bRet;
    }

    /**
     * Serialises the item into DOWNLOAD_LIST columns and upserts it by CID. List fields are stored
     * as comma lists with a tag first: MULTI, ENABLE or DAILY followed by the values, or DEFAULT,
     * DISABLE or NONE when unused. This is the format convertContentsInfoFromCursor splits.
     * Returns true on an update or a successful insert.
     */
    private boolean setDownloadListItem(SQLiteDatabase db, ContentsInfo item) throws SQLException {

        ContentValues vals = new ContentValues();
        vals.put("CID", item.mContentID);
        vals.put("NAME", item.mContentName);
        vals.put("DESCRIPTION", item.mDescription);
        vals.put("FORMAT", item.mContentFormat);
        vals.put("COVER_FNAME", item.mCoverFileName);
        vals.put("COVER_SUFFIX", item.mCoverSuffix);
        vals.put("PAGE_NUM", item.mPageNum);
        vals.put("SCROLL_MODE", item.mScrollMode);
        vals.put("IMG_FNAME", item.mImageFileName);
        vals.put("IMG_SUFFIX", item.mImageSuffix);
        vals.put("TEXT_FNAME", item.mTextFileName);
        vals.put("TEXT_SUFFIX", item.mTextSuffix);
        vals.put("COVER_TYPE", item.mCoverType);
        vals.put("M_IMG_W", item.mMidImageWidth);
        vals.put("M_IMG_H", item.mMidImageHeight);
        vals.put("L_IMG_W", item.mLargeImageWidth);
        vals.put("L_IMG_H", item.mLargeImageHeight);
        vals.put("COPYRIGHT", item.mCopyright);
        vals.put("ISSUER_NAME", item.mIssuerName);
        vals.put("ISSUER_URL", item.mIssuerURL);
        vals.put("LAST_UPDATE", item.mLastUpdate);
        vals.put("CVER", item.mContentVer);
        String lang;
        if (item.mUseMultiLanguage) {
            // Example: languages ja and en give MULTI,ja,en.
            StringBuilder lang_buf = new StringBuilder("MULTI");
            for (int i = 0; i < item.mLanguage.size(); i++) {
                lang_buf.append(",");
                lang_buf.append(item.mLanguage.get(i));
            }
            lang = lang_buf.toString();
        } else {
            lang = "DEFAULT";
        }
        vals.put("LANGUAGE", lang);

        String index;
        if (item.mUseIndexView) {
            StringBuilder lang_buf = new StringBuilder("ENABLE");
            for (int i = 0; i < item.mIndex.size(); i++) {
                lang_buf.append(",");
                lang_buf.append(item.mIndex.get(i));
            }
            index = lang_buf.toString();
        } else {
            index = "DISABLE";
        }
        vals.put("INDEXVIEW", index);

        vals.put("JSON_SUFFIX", item.mJsonSuffix);

        String daily_page;
        if (item.mUseDailyContent) {
            StringBuilder daily_buf = new StringBuilder("DAILY");
            for (int i = 0; i < item.mDailyPage.size(); i++) {
                daily_buf.append(",");
                daily_buf.append(item.mDailyPage.get(i));
            }
            daily_page = daily_buf.toString();
        } else {
            daily_page = "NONE";
        }
        vals.put("DAILYPAGE", daily_page);

        String daily_index;
        // DAILYINDEX gets values only when daily content is on and the index list is non-empty.
        // Otherwise it is NONE, even for daily content.
        if (item.mUseDailyContent && (item.mDailyIndex != null && item.mDailyIndex.size() > 0)) {
            StringBuilder daily_buf = new StringBuilder("DAILY");
            for (int i = 0; i < item.mDailyIndex.size(); i++) {
                daily_buf.append(",");
                daily_buf.append(item.mDailyIndex.get(i));
            }
            daily_index = daily_buf.toString();
        } else {
            daily_index = "NONE";
        }
        vals.put("DAILYINDEX", daily_index);

        vals.put("ORIENTATION", item.mOrientation);

        int lookinside = 0;
        if (item.mLookInside) {
            lookinside = 1;
        }
        vals.put("LOOKINSIDE", lookinside);

        vals.put("PERMISSION_HEAD", Integer.valueOf(item.mPermissionHeadPage));

        vals.put("PERMISSION_TAIL", Integer.valueOf(item.mPermissionTailPage));

        // The downloaded date is written with the full format, which convertContentsInfoFromCursor
        // parses back.
        vals.put("DOWNLOADED_DATE", mDateFormatFull.format(item.mDownloadedDate));

        final String cid[] = { item.mContentID };

        boolean is_exist = false;

        try {
            // Exceptions are logged and turn into a false result instead of propagating, so a
            // caller's transaction continues.
            if (0 == db.update("DOWNLOAD_LIST", vals, "CID= ?", cid)) {
                if (-1 != db.insert("DOWNLOAD_LIST", "", vals)) {
                    is_exist = true;
                }
            } else {
                is_exist = true;
            }
        } catch (Exception e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }

        return is_exist;

    }

    /**
     * 再開ページデータ（拡張データ付き）を保持するクラス。
     */
    public static class ResumePageData {
        private final int mPageNo;
        private final int mEx1;
        private final int mEx2;
        private final int mEx3;
        private final String mPageRef;
        /**
         * コンストラクタ。
         * @param page_no 再開ページ
         * @param ex1 拡張データ1
         * @param ex2 拡張データ2
         * @param ex3 拡張データ3
         * @param page_ref ページ参照元情報
         */
        public ResumePageData(int page_no, int ex1, int ex2, int ex3, String page_ref) {
            mPageNo = page_no;
            mEx1 = ex1;
            mEx2 = ex2;
            mEx3 = ex3;
            mPageRef = page_ref;
        }
        /**
         * ページ番号リターンします。
         * @return ページ番号
         */
        public int getPageNo() {
            return(mPageNo);
        }
        /**
         * 拡張データ1リターンします。
         * @return 拡張データ1
         */
        public int getEx1() {
            return(mEx1);
        }
        /**
         * 拡張データ2リターンします。
         * @return 拡張データ2
         */
        public int getEx2() {
            return(mEx2);
        }
        /**
         * 拡張データ3リターンします。
         * @return 拡張データ3
         */
        public int getEx3() {
            return(mEx3);
        }
        /**
         * ページ参照元情報をリターンします。
         * @return ページ参照元情報
         */
        public String getPageRef() {
            return(mPageRef);
        }
    }

    /**
     * ダウンロードリストのアイテムを安全に削除します。
     * 削除に失敗した場合は何もせずに終了するます。
     * @param content_id コンテンツID
     */
    public void deleteDownloadListItemSafe(String content_id) {
        Log.d("DevLogA", "MGDatabaseManager#deleteDownloadListItemSafe" + "#content_id=" + content_id);
        int col = 0;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                col = db.delete("DOWNLOAD_LIST", "CID=?", new String[] { String.valueOf(content_id) });
                if (col > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                Log.d("PUBLIS", "SQLiteException catched!");
            } finally {
                db.endTransaction();
            }

        } finally {
            popReferenceCount();
        }
    }

    /**
     * ダウンロードリストのアイテムを全て削除します。
     */
    public void deleteDownloadList() {
        Log.d("DevLogA", "MGDatabaseManager#deleteDownloadList");

        int col = 0;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                col = db.delete("DOWNLOAD_LIST", null, null);
                if (col > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        } finally {
            popReferenceCount();
        }
    }

    /**
     * 再開ページデータをリターンします。
     * @param content_id コンテンツID
     * @return 再開ページ。見つからない場合は-1、取得エラー時は1を戻す
     */
    public int getResumePage(String content_id) {
        int ret = 0;
        pushReferenceCount();
        try {
            ResumePageData data = getResumePageWithEx(content_id);
            // The inner call pushes the count again, which nests inside this pair.
            ret = data.getPageNo();
        } finally {
            popReferenceCount();
        }
        return(ret);
    }

    /**
     * 再開ページデータ（拡張データ付き）をリターンします。
     * @param content_id コンテンツID
     * @return 再開ページデータ（拡張データ付き）
     */
    public ResumePageData getResumePageWithEx(String content_id) {
        ResumePageData ret = null;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return(getResumePageWithEx(db, content_id));
        } catch (SQLException e) {
            e.printStackTrace();
            ret = new ResumePageData(1, 0, 0, 0, "");
        } finally {
            popReferenceCount();
        }
        return(ret);
    }

    /**
     * CID is the primary key, so at most one row is read. A missing row gives -1 for the page and
     * all extensions, and an empty reference.
     */
    private static ResumePageData getResumePageWithEx(SQLiteDatabase db, String content_id) {
        int page_no = -1;
        int ex1 = -1;
        int ex2 = -1;
        int ex3 = -1;
        String page_ref = "";

        Cursor c = db.rawQuery("SELECT PAGE,EX1,EX2,EX3,PAGEREF"
                + " FROM RESUME_PAGE" + " WHERE CID=?", new String[] { String.valueOf(content_id) });
        c.moveToFirst();
        if (c.getCount() > 0) {
            if (!c.isNull(0)) {
                page_no = c.getInt(0);
            }
            if (!c.isNull(1)) {
                ex1 = c.getInt(1);
            }
            if (!c.isNull(2)) {
                ex2 = c.getInt(2);
            }
            if (!c.isNull(3)) {
                ex3 = c.getInt(3);
            }
            if (!c.isNull(4)) {
                page_ref = c.getString(4);
            }
        }
        c.close();
        ResumePageData ret = new ResumePageData(page_no, ex1, ex2, ex3, page_ref);
        return(ret);
    }

    /**
     * 再開ページのCIDのリストを取得します。
     * @return CIDのリスト
     */
    public List<String> getResumePageCidList() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return(getResumePageCidList(db));
        } finally {
            popReferenceCount();
        }
    }

    /**
     * requestMigrationContentsPosition relies on the null result to skip the migration when there
     * are no resume pages.
     */
    private static List<String> getResumePageCidList(SQLiteDatabase db) {
        ArrayList<String> ret = new ArrayList<String>();
        String sql = new String("SELECT CID FROM RESUME_PAGE");
        Cursor c = db.rawQuery(sql, null);
        try {
            if (c.getCount() <= 0) {
                return(null);
            }
            c.moveToFirst();
            do {
                String cid;
                if (!c.isNull(0)) {
                    cid = c.getString(0);
                    ret.add(cid);
                }
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return(ret);
    }

    /**
     * 全ての再開ページデータ（拡張データ付き）をリターンします。
     * @return 全ての再開ページデータ（拡張データ付き）
     */
    public Map<String, ResumePageData> getResumePageWithExAll() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Map<String, ResumePageData> ret =
                    new HashMap<String, ResumePageData>();

            Cursor c = db.rawQuery("SELECT CID,PAGE,EX1,EX2,EX3,PAGEREF"
                    + " FROM RESUME_PAGE", null);
            try {
                if (c.getCount() <= 0) {
                    return(ret);
                }

                c.moveToFirst();
                do {
                    String cid = null;
                    int page_no = -1;
                    int ex1 = -1;
                    int ex2 = -1;
                    int ex3 = -1;
                    String page_ref = "";

                    // The index steps through the SELECT list in order: CID, PAGE, EX1, EX2, EX3,
                    // PAGEREF.
                    int count = 0;
                    if (!c.isNull(count)) {
                        cid = c.getString(count);
                    }

                    count++;
                    if (!c.isNull(count)) {
                        page_no = c.getInt(count);
                    }

                    count++;
                    if (!c.isNull(count)) {
                        ex1 = c.getInt(count);
                    }

                    count++;
                    if (!c.isNull(count)) {
                        ex2 = c.getInt(count);
                    }

                    count++;
                    if (!c.isNull(count)) {
                        ex3 = c.getInt(count);
                    }

                    count++;
                    if (!c.isNull(count)) {
                        page_ref = c.getString(count);
                    }

                    ResumePageData data = new ResumePageData(page_no,
                                                             ex1,
                                                             ex2,
                                                             ex3,
                                                             page_ref);
                    ret.put(cid, data);
                } while (c.moveToNext());
            } finally {
                c.close();
            }
            return(ret);
        } finally {
            popReferenceCount();
        }
    }

    /**
     * 再開ページデータ（拡張データ)を複数設定します(トランザクション処理)。
     * @param list 再開ページデータ（拡張データ）
     * @return true:成功, false:失敗
     */
    public boolean setResumePagesSafe(List<Pair<String, ResumePageData> > list) {
        boolean b_result = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            /* 引数チェック */
            if (list == null) {
                return(b_result);
            }
            db.beginTransaction();
            try {
                for (Pair<String, ResumePageData> i : list) {
                    setResumePageSafe(db, i.first, i.second);
                }
                db.setTransactionSuccessful();
                b_result = true;
            } catch (SQLException e) {
                // 失敗時は false を返す
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return(b_result);
    }

    /**
     * 再開ページデータ（拡張データ)を複数更新
     * 差し替え対象の再開ページデータがない場合は、再開ページの更新を行わない(トランザクション処理)。
     * @param list 再開ページデータ（拡張データ）
     * @return true:更新, false:未更新
     */
    public boolean updateResumePages(List<Pair<String, ResumePageData>> list) {
        boolean isUpdate = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            /* 引数チェック */
            if (list == null) {
                return(false);
            }
            db.beginTransaction();
            try {
                for (Pair<String, ResumePageData> i : list) {
                    String contentId = new String(i.first);
                    ResumePageData data = i.second;

                    // 問い合わせする。
                    // 何れか一つでも条件が異なる場合は差し替え対象となる。
                    List<String> args = new ArrayList<String>();
                    StringBuilder sql_buf = new StringBuilder("SELECT CID FROM RESUME_PAGE WHERE ");
                    sql_buf.append("CID=?");
                    args.add(contentId);
                    // The integers are concatenated as quoted literals. SQLite applies the integer
                    // column's affinity, so EX1='5' matches a stored 5.
                    sql_buf.append(" AND EX1='");
                    sql_buf.append(data.mEx1);
                    sql_buf.append("' AND EX2='");
                    sql_buf.append(data.mEx2);
                    sql_buf.append("' AND EX3='");
                    sql_buf.append(data.mEx3);
                    sql_buf.append("' AND PAGEREF");
                    String wherePageRef;
                    // SQL equality never matches NULL, so a null reference needs IS NULL instead
                    // of a bound argument.
                    if (data.mPageRef == null) {
                        wherePageRef = " IS NULL";
                    } else {
                        wherePageRef = "=?";
                        args.add(data.mPageRef);
                    }
                    sql_buf.append(wherePageRef);
                    sql_buf.append(";");
                    String sql = sql_buf.toString();
                    // The bound arguments fill the placeholders in order: the CID, then the page
                    // reference when it is not null.
                    Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
                    try {
                        c.moveToFirst();
                        // A single missing match is enough; the loop stops at the first changed
                        // pair.
                        if (c.getCount() == 0) {
                            isUpdate = true;
                            break;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        c.close();
                    }
                }
                if (isUpdate) {
                    // setResumePagesSafe pushes the count and opens a nested transaction on the
                    // same connection, which commits together with this outer transaction.
                    setResumePagesSafe(list);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return(isUpdate);
    }

    /**
     * 再開ページデータ（拡張データ）を設定します。
     * @param content_id コンテンツID
     * @param data (拡張データ）
     * @return true:成功, false:失敗
     */
    public boolean setResumePageSafe(String content_id, ResumePageData data) {
        boolean b_result = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            /* 引数チェック */
            if (data == null) {
                return(b_result);
            }
            db.beginTransaction();
            try {
                setResumePageSafe(db, content_id, data);
                db.setTransactionSuccessful();
                b_result = true;
            } catch (SQLException e) {
                // 失敗時は false を返す
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return(b_result);
    }

    /**
     * Upserts by CID: update first, then insert when no row changed. All exceptions are logged and
     * swallowed, so callers inside a transaction continue.
     */
    static void setResumePageSafe(SQLiteDatabase db,
                                  String content_id,
                                  ResumePageData data) {
        int col = 0;
        ContentValues values = new ContentValues();
        values.put("CID", content_id);
        values.put("PAGE", data.getPageNo());
        values.put("EX1", data.getEx1());
        values.put("EX2", data.getEx2());
        values.put("EX3", data.getEx3());
        values.put("PAGEREF", data.getPageRef());

        try {
            col = db.update("RESUME_PAGE", values, "CID=?", new String[] { String.valueOf(content_id) });
            Log.d("PUBLIS", "MGDatabaseManager#setResumePageSafe() col ?" + String.valueOf(col));
            if (col == 0) {
                db.insert("RESUME_PAGE", "", values);
            }
        } catch (Exception e) {
            Log.d("PUBLIS", "SQLiteException catched!");
        }
    }

    /**
     * 再開ページデータ（拡張データ）を削除します。
     * @param db
     * @param content_id コンテンツID
     */
    public static void deleteResumePageSafe(SQLiteDatabase db, String content_id) {
        db.delete("RESUME_PAGE", "CID=?", new String[] { String.valueOf(content_id) });
    }

    /**
     * 再開ページデータ（拡張データ）を削除します。
     * @param content_id コンテンツID
     */
    public void deleteResumePageSafe(String content_id) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("RESUME_PAGE", "CID=?", new String[] { String.valueOf(content_id) });
        } finally {
            Log.d("DevLogB",
                  "MGDatabaseManager#" + "deleteResumePageSafe" + " => cid=" + content_id);
            popReferenceCount();
        }
    }

    /**
     * 再開ページデータ（拡張データ）をすべて削除します。
     */
    public void deleteAllResumePage() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("RESUME_PAGE", null, null);
        } finally {
            popReferenceCount();
        }
    }

    /**
     * ブックマークデータ　追加・削除 内部で使用
     * @param procflag 追加、削除のフラグ（1:追加、それ以外:削除）
     * @param bookmark_list ブックマークデータリスト
     * @retval true：成功、false：失敗
     */
    public boolean manageBookMarkInfo(int procflag,ArrayList<BookMarkListItem> bookmark_list) {
        boolean b_result = false;

        if( bookmark_list.isEmpty() ){
            return(b_result);
        }

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (procflag == 1) {
                    for (int i = 0; i < bookmark_list.size(); i++) {
                        setBookMarkPageSafe(db, bookmark_list.get(i));
                    }
                } else {
                    for (int i = 0; i < bookmark_list.size(); i++) {
                        deleteBookMarkPageSafe(db,bookmark_list.get(i));
                    }
                }
                db.setTransactionSuccessful();
                b_result = true;
            } catch (SQLException e) {
                Log.e("PUBLIS", "setBookMarkPageSafe" + " error" + e.toString());
                b_result = false;
            } catch (Exception e) {
                Log.e("PUBLIS", "addBookMarkInfo" + " error" + e.toString());
                b_result = false;
            } finally {
                db.endTransaction();
            }

        } finally {
            popReferenceCount();
        }
        return(b_result);
    }


    /**
     * ブックマークデータを削除します。
     * @param bookmark ブックマークデータ
     * @param db SQLiteDatabase
     * @return 成功：true　失敗：false
     */
    private static boolean deleteBookMarkPageSafe(SQLiteDatabase db, BookMarkListItem bookmark)  throws SQLException {

        // The bookmark ID is the CID followed by the date value, the same form createBookmarkId
        // builds. For example, CID C9 with date 1000 gives C91000.
        int col = db.delete("BOOKMARK_PAGE", "BID = ?", new String[] { bookmark.getContentId() + bookmark.getDate() });

        return ((col > 0) ? true : false);
    }

    /**
     * ブックマークデータをcidを条件に削除します。
     * @param cid 	コンテンツid
     * @return 削除したレコード数
     */
    public int deleteBookMarkPageByCID(String cid) {

        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return db.delete("BOOKMARK_PAGE", "CID = ?", new String[] { String.valueOf(cid) });
        } finally {

            Log.d("DevLogB", "MGDatabaseManager#" + "deleteBookMarkPageByCID" + " => cid: "
                    + cid);

            popReferenceCount();
        }
    }


    /**
     * ブックマーク件数をcidを条件に削除します。
     * @param cid 	コンテンツid
     * @return 削除したレコード数
     */
    public int deleteBookMarkNumberByCID(String cid) {

        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return db.delete("BOOKMARK_NUMBER", "CID = ?", new String[] { String.valueOf(cid) });
        } finally {

            Log.d("DevLogB", "MGDatabaseManager#" + "deleteBookMarkNumberByCID" + " => cid: "
                    + cid);

            popReferenceCount();
        }
    }


    /**
     * ブックマークデータ取得
     *
     * @param bookmark_list
     */
    public int getBookMarkPageSafe(List<BookMarkListItem> bookmark_list,
            String content_id) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return(getBookmarkListSafe(db, bookmark_list, content_id));
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            popReferenceCount();
        }
        return 0;
    }

    /**
     * A null content ID selects every bookmark. The date is read with getLong although the column
     * is declared text; the cursor converts numeric text.
     */
    private static int getBookmarkListSafe(SQLiteDatabase db,
            List<BookMarkListItem> bookmark_list, String content_id) {
        int row = 0;
        String sql;
        String[] args;
        if (null != content_id) {
            sql =
                    "SELECT CID,PAGE,EX1,EX2,EX3,BOOKMARK_DESCRIPTION,BOOKMARK_DATE,PAGEREF"
                            + " FROM BOOKMARK_PAGE" + " WHERE CID=?;";
            args = new String[] { content_id };
        } else {
            sql =
                    "SELECT CID,PAGE,EX1,EX2,EX3,BOOKMARK_DESCRIPTION,BOOKMARK_DATE,PAGEREF"
                            + " FROM BOOKMARK_PAGE" + ";";
            args = null;
        }
        Cursor c = db.rawQuery(sql, args);
        try {
            c.moveToFirst();
            row = c.getCount();
            if (row <= 0) {
                return row;
            }

            do {
                BookMarkListItem bookmark = new BookMarkListItem();
                if (!c.isNull(0)) {
                    bookmark.setContentId(c.getString(0));
                }
                if (!c.isNull(1)) {
                    bookmark.setPagePos(c.getInt(1));
                }
                if (!c.isNull(2)) {
                    bookmark.setEx1(c.getInt(2));
                }
                if (!c.isNull(3)) {
                    bookmark.setEx2(c.getInt(3));
                }
                if (!c.isNull(4)) {
                    bookmark.setEx3(c.getInt(4));
                }
                if (!c.isNull(5)) {
                    bookmark.setDescription(c.getString(5));
                }
                if (!c.isNull(6)) {
                    bookmark.setDate(c.getLong(6));
                }
                if (!c.isNull(7)) {
                    bookmark.setPageReference(c.getString(7));
                }
                bookmark_list.add(bookmark);
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return row;
    }

    /**
     * ブックマークデータを更新します(トランザクション処理)
     * 新しいブックマークがデータベースにない場合、ブックマークデータベースを更新する
     * @param bookmark_list ブックマークデータ
     * @return true:更新, false:未更新または失敗
     */
    public boolean updateBookMarkInfos(List<BookMarkListItem> bookmark_list) {
        boolean b_result = false;
        if (bookmark_list.isEmpty()) {
            return b_result;
        }
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                b_result = updateBookMarkInfosSafe(db, bookmark_list);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                b_result = false;
            } finally {
                db.endTransaction();
            }

        } finally {
            popReferenceCount();
        }
        return b_result;
    }

    /**
     * Treats the list as the complete bookmark set for all contents. The table is rewritten when
     * its total row count differs from the list size or, with equal counts, when any bookmark has
     * no row matching every field. A rewrite deletes all rows and inserts the list. Example: three
     * rows and three items, one with a changed description. The counts agree, that item's query
     * finds nothing, and the table is replaced.
     */
    private static boolean updateBookMarkInfosSafe(SQLiteDatabase db,
            List<BookMarkListItem> bookmark_list) {

        boolean isUpdate = false;

        Cursor c = db.rawQuery("SELECT BID FROM BOOKMARK_PAGE", null);
        try {
            c.moveToFirst();
            // The count covers every content's bookmarks, so a list holding only one content's
            // bookmarks triggers a rewrite whenever other contents have any.
            if (c.getCount() != bookmark_list.size()) {
                isUpdate = true;
            }
        } finally {
            c.close();
        }

        if (!isUpdate) {
            // 問い合わせする。
            for (BookMarkListItem bookmark : bookmark_list) {
                // The ID is recomputed from CID and date, so a stored row whose BID was formed
                // differently never matches.
                String bookmark_id = createBookmarkId(bookmark.getContentId(),
                                                      bookmark.getDate());

                List<String> args = new ArrayList<String>();
                StringBuilder sql_buf =
                        new StringBuilder("SELECT BID FROM BOOKMARK_PAGE WHERE ");
                sql_buf.append("BID=?");
                args.add(bookmark_id);
                sql_buf.append(" AND CID=?");
                args.add(String.valueOf(bookmark.getContentId()));
                sql_buf.append(" AND PAGE='");
                sql_buf.append(bookmark.getPagePos());
                sql_buf.append("' AND EX1='");
                sql_buf.append(bookmark.getEx1());
                sql_buf.append("' AND EX2='");
                sql_buf.append(bookmark.getEx2());
                sql_buf.append("' AND EX3='");
                sql_buf.append(bookmark.getEx3());
                sql_buf.append("' AND BOOKMARK_DESCRIPTION");
                String whereDescription;
                // A NULL description or reference needs IS NULL, because = NULL never matches in
                // SQL.
                if (bookmark.getDescription() == null) {
                    whereDescription = " IS NULL";
                } else {
                    whereDescription = "=?";
                    args.add(bookmark.getDescription());
                }
                sql_buf.append(whereDescription);
                sql_buf.append(" AND BOOKMARK_DATE='");
                sql_buf.append(bookmark.getDate());
                sql_buf.append("' AND PAGEREF");
                String wherePageRef;
                if (bookmark.getPageReference() == null) {
                    wherePageRef = " IS NULL";
                } else {
                    wherePageRef = "=?";
                    args.add(bookmark.getPageReference());
                }
                sql_buf.append(wherePageRef);
                sql_buf.append(";");
                String sql = sql_buf.toString();

                // Arguments follow the placeholder order: BID, CID, then the description and page
                // reference when they are not null.
                c = db.rawQuery(sql, args.toArray(new String[args.size()]));
                try {
                    c.moveToFirst();
                    if (c.getCount() == 0) {
                        isUpdate = true;
                        break;
                    }
                } finally {
                    c.close();
                }
            }
        }

        if (isUpdate) {
            setBookMarkInfosSafe(db, bookmark_list);
        }
        return isUpdate;

    }

    /**
     * Deletes every bookmark of every content before inserting, so the list must contain all
     * bookmarks to keep. Always returns true.
     */
    private static boolean setBookMarkInfosSafe(SQLiteDatabase db,
            List<BookMarkListItem> bookmark_list) {
        db.delete("BOOKMARK_PAGE", null, null);
        if (!bookmark_list.isEmpty()) {
            for( int i = 0; i < bookmark_list.size(); i++ ){
                setBookMarkPageSafe(db, bookmark_list.get(i));
            }
        }
        return true;
    }

    /**
     * ブックマークデータ（拡張データ）のCIDリスト取得
     *
     * @return CIDのリスト
     */
    public List<String> getBookMarkPageCidListSafe() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return(getBookMarkPageCidListSafe(db));
        } finally {
            popReferenceCount();
        }
    }

    private static List<String> getBookMarkPageCidListSafe(SQLiteDatabase db) {
        ArrayList<String> ret = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT CID FROM BOOKMARK_PAGE;", null);
        try {
            if (c.getCount() <= 0) {
                return(ret);
            }
            c.moveToFirst();
            do {
                String contentsId;
                if (!c.isNull(0)) {
                    contentsId = c.getString(0);
                    if (!ret.contains(contentsId)) {
                        ret.add(contentsId);
                    }
                }
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return(ret);
    }

    /**
     * Upserts by a bookmark ID built from CID and date. Returns true when no row had this ID and
     * an insert was issued, and false when an existing row was updated. An update error propagates
     * as SQLException.
     */
    private static boolean setBookMarkPageSafe(SQLiteDatabase db, BookMarkListItem bookmark)  throws SQLException {

        boolean b_result = false;
        int col = 0;
        String bookmark_id = createBookmarkId(bookmark.getContentId(), bookmark.getDate());

        ContentValues values = new ContentValues();

        values.put("BID",                     bookmark_id);
        values.put("CID",                     bookmark.getContentId());
        values.put("PAGE",                    bookmark.getPagePos());
        values.put("EX1",                     bookmark.getEx1());
        values.put("EX2",                     bookmark.getEx2());
        values.put("EX3",                     bookmark.getEx3());
        values.put("BOOKMARK_DESCRIPTION",    bookmark.getDescription());
        values.put("BOOKMARK_DATE",           bookmark.getDate());
        values.put("PAGEREF",                 bookmark.getPageReference());

          col = db.update("BOOKMARK_PAGE", values, "BID=?", new String[] { bookmark_id });
          Log.d("PUBLIS", "MGDatabaseManager#" + "setBookMarkPageSafe" + "() col ?" + String.valueOf(col));
          if (col == 0) {
              db.insert("BOOKMARK_PAGE", "", values);
              b_result = true;
          }
        return b_result;
    }
    /**
     * ブックマークデータとブックマーク件数をすべて削除します。
     */
    public void deleteAllBookmarkInfo() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("BOOKMARK_PAGE", null, null);
                db.delete("BOOKMARK_NUMBER", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Plain concatenation; a null time becomes the text null.
     */
    private static String createBookmarkId(String cid, Long time){
        return cid + time;
    }

    /**
     * Dailyを格納しているjarファイルの最終更新日付を取得します。
     * @param content_id コンテンツID
     * @return ダウンロード最終更新日付
     */
    public String getDailyJarLastModified(String content_id) {
        return(getLastModified(content_id, "DAILYLMD"));
    }

    /**
     * Rssを格納しているjarファイルの最終更新日付を取得します。
     * @param content_id コンテンツID
     * @return ダウンロード最終更新日付
     */
    public String getRssLastModified(String content_id) {
        return(getLastModified(content_id, "RSSLMD"));
    }

    /**
     * The column name is concatenated into the SQL, so only the fixed column names passed by the
     * two getters belong here.
     */
    private String getLastModified(String content_id, String sql_param) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String NewQuery = "SELECT " + sql_param;
            NewQuery += " FROM LAST_MODIFIED WHERE CID=?";
            Cursor c = db.rawQuery(NewQuery, new String[]{String.valueOf(content_id)});
            c.moveToFirst();
            String last_modified = null;
            if (c.getCount() > 0 && !c.isNull(0)) {
                last_modified = c.getString(0);
            }
            c.close();
            return last_modified;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Writes JARLMD for the CID.
     */
    public boolean setJarLastModifiedSafe(String content_id, String last_mod) {
        return setLastModifiedSafe(content_id, "JARLMD", last_mod);
    }

    public boolean setRssLastModified(String content_id, String last_mod) {
        return setLastModifiedSafe(content_id, "RSSLMD", last_mod);
    }

    /**
     * Upserts one column for the CID. An update changes only that column, and an insert leaves the
     * other last-modified columns NULL. Returns true when the transaction committed.
     */
    private boolean setLastModifiedSafe(String content_id, String sql_param, String last_mod) {
        boolean ret = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", content_id);
                values.put(sql_param, last_mod);
                int col = db.update("LAST_MODIFIED", values, "CID=?", new String[]{String.valueOf(content_id)});
                if (col == 0) {
                    db.insert("LAST_MODIFIED", "", values);
                }

                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                ret = false;
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * True only when a row exists for the UUID and CHANGED equals 1; a missing row counts as
     * unchanged.
     */
    public boolean isBookshelfChanged(String uuid) {
        pushReferenceCount();
        try {
            boolean isChanged = false;
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT CHANGED FROM BOOKSHELF_INFO_CHANGED WHERE UUID=?", new String[]{String.valueOf(uuid)});
            try {
                c.moveToFirst();
                if (c.getCount() > 0 && !c.isNull(0)) {
                    int CHANGED = new Integer(c.getInt(0)).intValue();
                    if (CHANGED == 1) {
                        isChanged = true;
                    }
                }
            } finally {
                c.close();
            }
            return isChanged;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Returns every UUID in the table, whatever its CHANGED value.
     */
    public ArrayList<String> getBookshelfChangeds() {

        ArrayList<String> list = new ArrayList<String>();
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder sql_buf = new StringBuilder();
            sql_buf.append("SELECT ");
            sql_buf.append("UUID");
            sql_buf.append(" FROM ");
            sql_buf.append("BOOKSHELF_INFO_CHANGED ");

            Cursor c = db.rawQuery(sql_buf.toString(), null);
            try {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    do {
                        list.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } finally {
            popReferenceCount();
        }
        return list;
    }

    /**
     * Upserts CHANGED 1 for the UUID and returns true when committed. The log shows one caller
     * frame.
     */
    public boolean setBookshelfChanged(String uuid) {
        boolean ret = false;
        Log.d("PUBLIS", "MGDatabaseManager#setBookshelfChanged() call from" + Thread.currentThread().getStackTrace()[3]);
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("UUID", uuid);
                values.put("CHANGED", 1);
                int col = db.update("BOOKSHELF_INFO_CHANGED", values, "UUID=?", new String[]{String.valueOf(uuid)});
                if (col == 0) {
                    db.insert("BOOKSHELF_INFO_CHANGED", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Writes the same table and flag as setBookshelfChanged, so book and magazine shelves share
     * one set of change markers.
     */
    public boolean setMagazineshelfChanged(String uuid) {
        boolean ret = false;
        Log.d("PUBLIS", "MGDatabaseManager#setBookshelfChanged() call from" + Thread.currentThread().getStackTrace()[3]);
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("UUID", uuid);
                values.put("CHANGED", 1);
                int col = db.update("BOOKSHELF_INFO_CHANGED", values, "UUID=?", new String[]{String.valueOf(uuid)});
                if (col == 0) {
                    db.insert("BOOKSHELF_INFO_CHANGED", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Deletes every change marker except the one for the fixed UUID that insertMagazineShelf uses.
     * That shelf's marker survives a general reset and must be cleared through the UUID overload.
     */
    public void resetBookshelfChanged() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                String whereClause = "UUID!='00000000-0000-0000-0000-000000000001'";
                db.delete("BOOKSHELF_INFO_CHANGED", whereClause
                        , null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Removes the marker for one UUID; afterwards isBookshelfChanged returns false for it.
     */
    public void resetBookshelfChanged(String UUID) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                String whereClause = "UUID=?";
                db.delete("BOOKSHELF_INFO_CHANGED", whereClause, new String[]{String.valueOf(UUID)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Upserts one shelf row by UUID, with enum positions from indexOf for the sort and shelf
     * types. PERMISSION is not in the values, so an update keeps it and an insert takes the column
     * default.
     */
    public boolean setBookshelfSafe(Bookshelf shelf) {
        boolean ret = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                MGDatabaseManager.setBookshelfDataToValues(values
                        , shelf.getUUID()
                        , shelf.getName()
                        , shelf.getDescription()
                        , Bookshelf.SortType.indexOf(shelf.getSortType())
                        , Bookshelf.ShelfType.indexOf(shelf.getShelfType()));

                int col = db.update("BOOKSHELF_INFO", values, "UUID=?", new String[]{String.valueOf(shelf.getUUID())});
                if (col == 0) {
                    db.insert("BOOKSHELF_INFO", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Same upsert for a magazine shelf. PERMISSION is not written here, unlike in
     * setMagazineshelfList.
     */
    public boolean setMagazineshelfSafe(Magazineshelf shelf) {
        boolean ret = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                MGDatabaseManager.setBookshelfDataToValues(values
                        , shelf.getUUID()
                        , shelf.getName()
                        , shelf.getDescription()
                        , Magazineshelf.SortType.indexOf(shelf.getSortType())
                        , Magazineshelf.ShelfType.indexOf(shelf.getShelfType()));

                int col = db.update("BOOKSHELF_INFO", values, "UUID=?", new String[]{String.valueOf(shelf.getUUID())});
                if (col == 0) {
                    db.insert("BOOKSHELF_INFO", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Returns shelves of types 1 and 2; type 3 rows are read by getMagazineshelfList.
     */
    public ArrayList<Bookshelf> getBookshelfList() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return getBookshelfList(db);
        } finally {
            popReferenceCount();
        }
    }

    public ArrayList<Magazineshelf> getMagazineshelfList() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return getMagazineshelfList(db);
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Reads SELECT * by position, in the order onCreate gives BOOKSHELF_INFO: UUID, NAME,
     * DESCRIPTION, SORT_TYPE, SHELF_TYPE. Rows with a NULL among the first three columns are
     * skipped. continue inside a do-while still runs moveToNext, so the loop advances.
     */
    private ArrayList<Bookshelf> getBookshelfList(SQLiteDatabase db) {
        ArrayList<Bookshelf> list = new ArrayList<Bookshelf>();
        Cursor c = db.rawQuery("SELECT * FROM BOOKSHELF_INFO"
                + " WHERE SHELF_TYPE=? OR SHELF_TYPE=?"
                , new String[]{ String.valueOf(1)
                , String.valueOf(2)});
        try {
            if (c.moveToFirst()) {
                do {
                    if (c.isNull(0) || c.isNull(1) || c.isNull(2)) {
                        continue;
                    }
                    String uuid = c.getString(0);
                    String name = c.getString(1);
                    String description = c.getString(2);
                    Bookshelf.SortType sortType = Bookshelf.SortType.valueOf(c.getInt(3));
                    Bookshelf.ShelfType shelfType = Bookshelf.ShelfType.valueOf(c.getInt(4));
                    Bookshelf shelf = new Bookshelf(uuid, name, description, sortType, shelfType, BookshelfDB.getInstance());
                    list.add(shelf);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return list;
    }

    @NonNull
    private ArrayList<Magazineshelf> getMagazineshelfList(SQLiteDatabase db) {
        ArrayList<Magazineshelf> list = new ArrayList<Magazineshelf>();
        Cursor c = db.rawQuery("SELECT * FROM BOOKSHELF_INFO"
                + " WHERE SHELF_TYPE=?"
                , new String[]{ String.valueOf(3)});
        try {
            if (c.moveToFirst()) {
                do {
                    if (c.isNull(0) || c.isNull(1) || c.isNull(2)) {
                        continue;
                    }
                    String uuid = c.getString(0);
                    String name = c.getString(1);
                    String description = c.getString(2);
                    Boolean permission = c.getInt(5) == 1;
                    Magazineshelf.SortType sortType = Magazineshelf.SortType.valueOf(c.getInt(3));
                    Magazineshelf.ShelfType shelfType = Magazineshelf.ShelfType.valueOf(c.getInt(4));
                    Magazineshelf shelf = new Magazineshelf(uuid, name, description, sortType, shelfType, MagazineDB.getInstance(), permission);
                    list.add(shelf);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Commits only when setBookshelfList returns true; otherwise endTransaction rolls back the
     * delete and the inserts.
     */
    public boolean setBookshelfListSafe(ArrayList<Bookshelf> list) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            boolean ret = setBookshelfList(db, list);
            if (ret == true) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            return ret;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Same commit rule for magazine shelves; removeSort is passed through.
     */
    public boolean setMagazineshelfListSafe(ArrayList<Magazineshelf> list, boolean removeSort) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            boolean ret = setMagazineshelfList(db, list, removeSort);
            if (ret == true) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            return ret;
        } finally {
            popReferenceCount();
        }
    }


    /**
     * Replaces all shelves of types 1 and 2 with the list and leaves type 3 rows alone. A failed
     * insert returns -1 without throwing, so the result stays true; only an SQLException gives
     * false.
     */
    private boolean setBookshelfList(SQLiteDatabase db, ArrayList<Bookshelf> list) {
        boolean ret = false;
        try {
            String whereClause = "SHELF_TYPE=? OR SHELF_TYPE=?";
            String[] whereArgs = new String[]{
                    String.valueOf(1),
                    String.valueOf(2)};
            // Only rows of types 1 and 2 are removed, so the type 3 shelf survives a full rewrite
            // of the ordinary shelves.
            db.delete("BOOKSHELF_INFO", whereClause, whereArgs);
            for (Bookshelf shelf : list) {
                ContentValues values = new ContentValues();
                MGDatabaseManager.setBookshelfDataToValues(values
                        , shelf.getUUID()
                        , shelf.getName()
                        , shelf.getDescription()
                        , Bookshelf.SortType.indexOf(shelf.getSortType())
                        , Bookshelf.ShelfType.indexOf(shelf.getShelfType()));
                db.insert("BOOKSHELF_INFO", null, values);
            }
            ret = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Every item is written to the row whose UUID is the fixed constant. When removeSort is true,
     * SORT_TYPE is dropped from the values so an update keeps the stored sort. When no row
     * matched, SORT_TYPE 1 is set for the insert.
     */
    private boolean setMagazineshelfList(SQLiteDatabase db, ArrayList<Magazineshelf> list, boolean removeSort) {
        boolean ret = false;
        try {
            for (Magazineshelf shelf : list) {
                ContentValues values = new ContentValues();
                setMagazineshelfDataToValues(values
                        , shelf.getUUID()
                        , shelf.getName()
                        , shelf.getDescription()
                        , Magazineshelf.SortType.indexOf(shelf.getSortType())
                        , Magazineshelf.ShelfType.indexOf(shelf.getShelfType())
                        , shelf.getPermission() ? 1 : 0);
                StringBuilder whereClause_buf = new StringBuilder();
                whereClause_buf.append("UUID='");
                whereClause_buf.append("00000000-0000-0000-0000-000000000001");
                whereClause_buf.append("'");
                if (removeSort == true)
                    values.remove("SORT_TYPE");
                int col = db.update("BOOKSHELF_INFO", values, whereClause_buf.toString(), null);
                if (col == 0) {
                    values.put("SORT_TYPE", 1);
                    db.insert("BOOKSHELF_INFO", null, values);
                }
            }
            ret = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the CIDs linked to the shelf in whatever order SQLite returns them, since the query
     * has no ORDER BY. Duplicates appear as often as they are stored.
     */
    public ArrayList<String> getContentIDList(String uuid) {
        pushReferenceCount();
        try {
            ArrayList<String> list = new ArrayList<String>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT CID"
                    + " FROM BOOKSHELF_CONTENT_LIST"
                    + " WHERE UUID=?"
                    , new String[]{String.valueOf(uuid)});
            if (c.moveToFirst()) {
                do {
                    list.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            return list;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Runs the same query as getContentIDList.
     */
    public ArrayList<String> getContentIDListForMagazine(String uuid) {
        pushReferenceCount();
        try {
            ArrayList<String> list = new ArrayList<String>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT CID"
                            + " FROM BOOKSHELF_CONTENT_LIST"
                            + " WHERE UUID=?"
                    , new String[]{String.valueOf(uuid)});
            if (c.moveToFirst()) {
                do {
                    list.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            return list;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Reads column SEARCH_LIST_ITEMS from table TAG_GROUP_SEARCH_LIST_ITEMS, which exists only
     * when a tag-group type maps to that name. A missing table raises SQLiteException, a subclass
     * of SQLException, which is caught, so the list comes back empty.
     */
    public ArrayList<String> getSearchItemsFromServer() {
        ArrayList<String> list = new ArrayList<>();
        pushReferenceCount();
        try {
            String query = "SELECT SEARCH_LIST_ITEMS FROM TAG_GROUP_SEARCH_LIST_ITEMS";
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.rawQuery(query, null);
            try {
                if (c.moveToFirst()) {
                    do {
                        String mixedStr = c.getString(0);
                        list.add(mixedStr);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        } finally {
            popReferenceCount();
        }
        return list;
    }


    /**
     * Replaces the shelf's CID list. The old rows are deleted by deleteContentIDListSafeBy in its
     * own, already finished transaction before the inserts start. Duplicates in cidList are
     * inserted as separate rows, because ID is the autoincrement key.
     */
    public boolean setContentIDListSafe(String uuid, ArrayList<String> cidList) {
        boolean ret = false;
        pushReferenceCount();
        try {
            deleteContentIDListSafeBy(uuid);
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (String cid : cidList) {
                    ContentValues values = new ContentValues();
                    values.put("UUID", uuid);
                    values.put("CID", cid);
                    db.insert("BOOKSHELF_CONTENT_LIST", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                Log.d("QuangNV5", "setContentIDListSafe failed!");
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Un-hides every CID currently on the shelf, each in its own transaction, then inserts the new
     * CIDs in one transaction. A CID already hidden violates the primary key; insert returns -1
     * without throwing, and the loop continues.
     */
    public boolean setHiddenContentIDListSafe(String uuid, ArrayList<String> cidList) {
        boolean ret = false;

        pushReferenceCount();
        try {
            //Reset table
            ArrayList<String> cidListByUUID = getContentIDList(uuid);
            for (String cid : cidListByUUID) {
                deleteHiddenContentID(cid);
            }
            //insert new data
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (String cid : cidList) {
                    ContentValues values = new ContentValues();
                    values.put("CID", cid);
                    db.insert("SHELF_HIDE_CID", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                Log.d("LuongPV", "setHiddenContentIDListSafe");
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Always returns true; the delete result is not reported.
     */
    public boolean clearHiddenContentIDListSafe() {
        deleteHiddenContentIDListSafeBy();
        return true;
    }

    /**
     * Returns every non-NULL CID in SHELF_HIDE_CID.
     */
    public ArrayList<String> getHiddenCID() {
        ArrayList<String> list = new ArrayList<>();
        pushReferenceCount();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM SHELF_HIDE_CID";
        Cursor c = db.rawQuery(query, null);
        try {
            if (c.moveToFirst()) {
                do {
                    if (c.isNull(0)) {
                        continue;
                    }
                    String cid = c.getString(0);
                    list.add(cid);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            popReferenceCount();
        }
        return list;

    }

    /**
     * Commits only when rows were removed; an empty table leaves nothing to roll back.
     */
    public void deleteHiddenContentIDListSafeBy() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                int col = db.delete("SHELF_HIDE_CID", null, null);
                if (col > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Same rule for one CID.
     */
    public void deleteHiddenContentID(String cid) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                int col = db.delete("SHELF_HIDE_CID", "CID=?", new String[]{String.valueOf(cid)});
                if (col > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Adds one link without checking for an existing identical row.
     */
    public boolean addContentIdSafe(String uuid, String cid) {
        boolean ret = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                addContentId(db, uuid, cid);
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Adds all links in one transaction: all are inserted or, on SQLException, none.
     */
    public boolean addContentIdSafe(String uuid, List<String> cids) {
        boolean ret = false;
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (String cid : cids) {
                    addContentId(db, uuid, cid);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * The caller owns the transaction. Insert failures return -1 and are not checked.
     */
    private void addContentId(SQLiteDatabase db, String uuid, String cid) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("UUID", uuid);
        values.put("CID", cid);
        db.insert("BOOKSHELF_CONTENT_LIST", null, values);
    }

    /**
     * Commits only when the shelf had rows.
     */
    public void deleteContentIDListSafeBy(String uuid) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                int col = db.delete("BOOKSHELF_CONTENT_LIST", "UUID=?", new String[]{String.valueOf(uuid)});
                if (col > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Removes the CID from every shelf at once.
     */
    public void deleteContentListSafeByContentID(String cid) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                int col = db.delete("BOOKSHELF_CONTENT_LIST", "CID=?", new String[]{String.valueOf(cid)});
                if (col > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Immutable value for one SHELF_CONTENT_INFO row; its dates are stored as epoch milliseconds.
     */
    public static class ShelfContentsInfo {
        final public String mContentId;
        final public Date mLastOpenDate;
        final public boolean mIsFinished;
        final public boolean mIsChanged;
        final public Date mDownloadDate;

        public ShelfContentsInfo(String _contentId,
                                 Date _lastOpenDate, boolean _isFinished, boolean _isChanged, Date _downloadDate) {

            mContentId = _contentId;
            mLastOpenDate = _lastOpenDate;
            mIsFinished = _isFinished;
            mIsChanged = _isChanged;
            mDownloadDate = _downloadDate;
        }
    }

    /**
     * 本棚情報の更新（JSONダウンローダ用）
     */
    public boolean
    updateShelfContentsInfoForJsonDataToDb(List<ShelfContentsInfo> listInfo) {
        pushReferenceCount();
        try {
            boolean result = false;

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                result = updateShelfContentsInfo(listInfo);
                resetShelfContentsChagned();

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e("PUBLIS", "SQLite Exception catched!");
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e("PUBLIS", "SQLite Exception catched!");
                    result = false;
                }
            }

            return result;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * 本棚情報の更新（差分がある場合のみ再登録）
     */
    public boolean
    updateShelfContentsInfo(List<ShelfContentsInfo> listInfo) {

        boolean changed = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                for (ShelfContentsInfo info : listInfo) {
                    // Dates are compared as millisecond text. Example: a last-open time of 1000 ms
                    // with finished true gives the arguments CID, 1000 and 1.
                    String lastOpenDate = Long.toString(info.mLastOpenDate.getTime());
                    String isFinish = Integer.toString(info.mIsFinished ? 1 : 0);

                    // 情報が存在するかを確認
                    String where_clause = "CID = ? AND LAST_OPEN_DATE = ? AND FINISH_READING = ?";
                    String[] selection_data = {
                            info.mContentId,
                            lastOpenDate,
                            isFinish,
                    };

                    // SHELF_CONTENT_INFOを検索
                    Cursor c = db.rawQuery("SELECT CID FROM SHELF_CONTENT_INFO WHERE " + where_clause,
                            selection_data);

                    // 情報が存在しない場合はDBを更新
                    try {
                        try {
                            int nCount = c.getCount();
                            // One missing match is enough to rewrite; the break leaves the
                            // remaining entries unchecked.
                            if (nCount == 0) {
                                changed = true;
                                break;
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        c.close();
                    }
                }

                if (changed) {
                    setShelfContentsInfo(listInfo);
                }

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return changed;
    }

    /**
     * Deletes every row and inserts the list with epoch milliseconds and 0/1 flags, so entries not
     * in the list are lost. Returns true when committed.
     */
    public boolean setShelfContentsInfo(List<ShelfContentsInfo> listInfo) {
        boolean result = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("SHELF_CONTENT_INFO", null, null);

                for (ShelfContentsInfo info : listInfo) {

                    ContentValues values = new ContentValues();
                    values.put("CID", info.mContentId);
                    values.put("DOWNLOAD_DATE", info.mDownloadDate.getTime());
                    values.put("LAST_OPEN_DATE", info.mLastOpenDate.getTime());
                    values.put("FINISH_READING", info.mIsFinished ? 1 : 0);
                    values.put("CHANGED", info.mIsChanged ? 1 : 0);

                    db.insert("SHELF_CONTENT_INFO", null, values);
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
        	popReferenceCount();
        }
        return result;
    }

    /**
     * Reads all rows in the SELECT order CID, DOWNLOAD_DATE, LAST_OPEN_DATE, FINISH_READING,
     * CHANGED; any nonzero flag counts as true.
     */
    public List<ShelfContentsInfo> getShelfContentsInfoAll() {

        pushReferenceCount();
        try {
            List<ShelfContentsInfo> listInfo = new ArrayList<>();

            SQLiteDatabase db = getReadableDatabase();
            StringBuilder sql_buf = new StringBuilder("SELECT ");
            sql_buf.append("CID");
            sql_buf.append(",");
            sql_buf.append("DOWNLOAD_DATE");
            sql_buf.append(",");
            sql_buf.append("LAST_OPEN_DATE");
            sql_buf.append(",");
            sql_buf.append("FINISH_READING");
            sql_buf.append(",");
            sql_buf.append("CHANGED");
            sql_buf.append(" FROM ");
            sql_buf.append("SHELF_CONTENT_INFO");

            Cursor c = db.rawQuery(sql_buf.toString(), null);

            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        int columnIndexTemp = 0;
                        String contentId = c.getString(columnIndexTemp++);
                        Date downloadDate = new Date(c.getLong(columnIndexTemp++));
                        Date lastOpenDate = new Date(c.getLong(columnIndexTemp++));
                        boolean finished = (c.getInt(columnIndexTemp++) == 0) ? false : true;
                        boolean changed = c.getInt(columnIndexTemp++) == 0 ? false : true;

                        ShelfContentsInfo info =
                                new ShelfContentsInfo(contentId, lastOpenDate, finished, changed, downloadDate);
                        listInfo.add(info);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }

            return listInfo;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Returns the shelf's CIDs sorted by last-opened time, newest first, then by NAME2 and NAME
     * from CONTENTS_LIST2, a fixed table rather than the current read target. An empty UUID is
     * replaced by the UUID of the first type 3 shelf.
     */
    @NonNull
    public List<String> getSortedCidList(@NonNull String magazineUUID) {
    	pushReferenceCount();
        ArrayList<String> result = new ArrayList<>();
        final SQLiteDatabase database = getReadableDatabase();

        if (TextUtils.isEmpty(magazineUUID)) {
            final ArrayList<Magazineshelf> magazineshelfList = getMagazineshelfList(database);
            final Magazineshelf magazineshelf = magazineshelfList.get(0);
            if (magazineshelf != null)
                magazineUUID = magazineshelf.getUUID();
            else
            	magazineUUID = "00000000-0000-0000-0000-000000000001";
        }

        final String[] selectionArgs = {magazineUUID};

        Cursor cursor = null;
        try {
            // SQLite sorts NULL below any value, so in descending order contents with no last-open
            // value come after opened ones.
            final String sql =
                    "select INFO.CID " +
                            "from (" +
                            "select CID from BOOKSHELF_CONTENT_LIST where UUID=?" +
                            ") as CON " +
                            "left join CONTENTS_LIST2 as INFO on INFO.CID=CON.CID " +
                            "left join SHELF_CONTENT_INFO as UPD on UPD.CID=CON.CID " +
                            "order by UPD.LAST_OPEN_DATE desc,INFO.NAME2 asc,INFO.NAME asc";
            cursor = database.rawQuery(sql, selectionArgs);

            // The cursor starts before the first row, so moveToNext alone walks every row.
            while (cursor.moveToNext()) {
                final String cid = cursor.getString(0);
                result.add(cid);
            }
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        	popReferenceCount();
        }

        return result;
    }

    /**
     * 本棚情報が更新されているかを確認
     */
    public boolean isShelfContentsChanged() {

        pushReferenceCount();
        try {
            boolean result = false;

            SQLiteDatabase db = getReadableDatabase();
            StringBuilder sql_buf = new StringBuilder("SELECT ");
            sql_buf.append("CHANGED");
            sql_buf.append(" FROM ");
            sql_buf.append("SHELF_CONTENT_INFO");
            sql_buf.append(" WHERE ");
            sql_buf.append("CHANGED");
            sql_buf.append("=1");

            Cursor c = db.rawQuery(sql_buf.toString(), null);

            if (c.getCount() > 0) {
                result = true;
            }
            c.close();

            return result;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Clears CHANGED on every row that has it set, in one transaction. Returns false after an
     * SQLException or when ending the transaction throws.
     */
    private boolean resetShelfContentsChagned() {
        boolean result = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                values.put("CHANGED", 0);

                StringBuilder where_buf = new StringBuilder();
                where_buf.append("CHANGED");
                where_buf.append("='1'");

                int col = db.update("SHELF_CONTENT_INFO",
                        values, where_buf.toString(), null);
                if (col == 0) {
                    db.insert("SHELF_CONTENT_INFO", null, values);
                }

                // COMMIT
                db.setTransactionSuccessful();

                result = true;
            } catch (SQLException e) {
                Log.e("PUBLIS", "SQLite exception catched!");
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e("PUBLIS", "SQLite Exception catched!");
                    result = false;
                }
            }
        } finally {
            popReferenceCount();
        }

        return result;
    }

    /**
     * Upserts CHANGED 1 for the CID; a new row gets the schema defaults or NULL for the other
     * columns.
     */
    boolean setShelfContentsChanged(String contentId) {
        boolean result = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                values.put("CID", contentId);
                values.put("CHANGED", 1);

                StringBuilder where_buf = new StringBuilder();
                where_buf.append("CID");
                where_buf.append("=?");

                int col = db.update("SHELF_CONTENT_INFO",
                        values, where_buf.toString(), new String[]{String.valueOf(contentId)});
                if (col == 0) {
                    db.insert("SHELF_CONTENT_INFO", null, values);
                }

                db.setTransactionSuccessful();

                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }

        return result;
    }

    /**
     * Deletes all rows without a transaction.
     */
    public void deleteAllShelfContentsInfo() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.delete("SHELF_CONTENT_INFO", null, null);
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Returns time 0 when the CID has no row or no value.
     */
    public Date getMainShelfAddDate(String contentID) {
        return getShelfContentDate(contentID, "DOWNLOAD_DATE");
    }

    /**
     * Stamps every pair in one transaction. DOWNLOAD_DATE writes leave CHANGED untouched.
     */
    public boolean setMainShelfAddDateSafe(List<Pair<String, Date>> listInfo) {
        return setShelfContentDateSafe(listInfo, "DOWNLOAD_DATE");
    }

    /**
     * Returns time 0 when the content was never opened.
     */
    public Date getLastOpenDate(String contentID) {
        return getShelfContentDate(contentID, "LAST_OPEN_DATE");
    }


    /**
     * 最終閲覧日が最も新しい本のIDを返す。該当がない場合はnullが返る
     */
    public String getLastOpenBookIdSafe() {
    	pushReferenceCount();
        String ret = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            db.beginTransaction();

            Cursor c = db.rawQuery(
                    "SELECT CID FROM SHELF_CONTENT_INFO" +
                            " WHERE LAST_OPEN_DATE IS NOT NULL" +
                            " ORDER BY LAST_OPEN_DATE DESC LIMIT 1", null);
            try {
                c.moveToFirst();

                if (c.getCount() > 0) {
                    if (!c.isNull(0)) {
                        ret = c.getString(0);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            popReferenceCount();
        }

        return ret;
    }

    /**
     * Also sets CHANGED to 1, because setShelfContentDateSafe marks every column except
     * DOWNLOAD_DATE.
     */
    public boolean setLastOpenDateSafe(String contentID, Date date) {
        return setShelfContentDateSafe(contentID, "LAST_OPEN_DATE", date);
    }

    /**
     * 本棚のコンテンツIDに対する最終閲覧日のマッピングを取得します。
     */
    public Map<String, Date> getLastOpenDateMap() {
        pushReferenceCount();
        try {
            Map<String, Date> ret = new HashMap<>();
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery("SELECT CID,LAST_OPEN_DATE FROM SHELF_CONTENT_INFO", null);
            try {
                if (!c.moveToFirst()) return ret;
                if (c.getCount() <= 0) return ret;
                do {
                    if (!c.isNull(0)) {
                        Date lastOpenDate;
                        if (c.isNull(1)) {
                            lastOpenDate = new Date(0L);    // データがnullの場合は「最終閲覧日なし」とする
                        } else {
                            lastOpenDate = new Date(c.getLong(1));
                        }
                        ret.put(c.getString(0), lastOpenDate);
                    }
                } while (c.moveToNext());
            } finally {
                c.close();
            }
            return ret;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * dataName is concatenated as the column name, so only the fixed names used by the public
     * getters belong here. A missing row or NULL value yields time 0, never null, so callers test
     * getTime() == 0.
     */
    private Date getShelfContentDate(String contentID, String dataName) {
        pushReferenceCount();
        Date date = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery("SELECT " + dataName +
                    " FROM SHELF_CONTENT_INFO" +
                    " WHERE CID=?", new String[]{String.valueOf(contentID)});
            c.moveToFirst();
            if (c.getCount() > 0) {
                if (!c.isNull(0)) {
                    date = new Date(c.getLong(0));
                }
            }
            c.close();

            if (date == null) {
                date = new Date(0);
            }
        } finally {
            popReferenceCount();
        }
        return date;
    }

    /**
     * Single-entry variant in its own transaction; returns true when committed.
     */
    private boolean setShelfContentDateSafe(String contentID, String dataName, Date date) {
        pushReferenceCount();
        boolean ret = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                setShelfContentDateSafe(db, contentID, dataName, date);
                db.setTransactionSuccessful();

                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * List variant, with all entries in one transaction.
     */
    private boolean setShelfContentDateSafe(List<Pair<String, Date>> listInfo, String dataName) {
        pushReferenceCount();
        boolean ret = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                for (Pair<String, Date> info : listInfo) {
                    setShelfContentDateSafe(db, info.first, dataName, info.second);
                }
                db.setTransactionSuccessful();

                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }
        return ret;
    }

    /**
     * Upserts one date column as epoch milliseconds. Any column except DOWNLOAD_DATE also sets
     * CHANGED to 1: a last-open stamp marks the row changed, while a download stamp does not.
     * Always returns true; a failed insert is not detected.
     */
    private boolean setShelfContentDateSafe(SQLiteDatabase db, String contentID, String dataName, Date date) throws SQLException {

        ContentValues values = new ContentValues();
        values.put("CID", contentID);
        values.put(dataName, date.getTime());
        if (!dataName.equals("DOWNLOAD_DATE")) {
            values.put("CHANGED", 1);
        }

        // IF CID IS FOUND THEN UPDATE ELSE INSERT
        int col = db.update("SHELF_CONTENT_INFO", values,
                "CID=?", new String[]{String.valueOf(contentID)});
        if (col == 0) {
            db.insert("SHELF_CONTENT_INFO", null, values);
        }

        return true;
    }

    /**
     * 読了済を取得するメソッド
     *
     * @return List<String>
     */
    public List<String> getFinishedReadingCidList() {
        pushReferenceCount();
        try {
            List<String> ret = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery("SELECT CID,FINISH_READING FROM SHELF_CONTENT_INFO", null);
            try {
                if (c.getCount() <= 0) return ret;
                c.moveToFirst();
                do {
                    if (!c.isNull(0) && !c.isNull(1)) {
                        int finishReading = c.getInt(1);
                        if (finishReading == 1) {
                            ret.add(c.getString(0));
                        }
                    }
                } while (c.moveToNext());
            } finally {
                c.close();
            }
            return ret;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * 指定した本のIDより、読了済か、未読了かを判断するメソッド
     *
     * @param contentID
     * @return boolean : true = 読了済
     */
    public boolean isFinishReading(String contentID) {
        pushReferenceCount();
        boolean isFinishReading = false;
        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery("SELECT FINISH_READING" +
                    " FROM SHELF_CONTENT_INFO" +
                    " WHERE CID=?", new String[]{String.valueOf(contentID)});
            c.moveToFirst();
            if (c.getCount() > 0) {
                if (!c.isNull(0) && c.getInt(0) == 1) {
                    isFinishReading = true;
                }
            }

            c.close();
        } finally {
            popReferenceCount();
        }

        return isFinishReading;
    }

    /**
     * 指定した本のIDより、読了済か、未読了かを更新するメソッド
     *
     * @param contentID
     * @param finishReading : true = 読了済
     * @return boolean
     */
    public boolean setFinishReadingSafe(String contentID, boolean finishReading) {
        pushReferenceCount();
        boolean ret = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                ContentValues values = new ContentValues();

                // 読了済か、未読了かをDBに格納
                values.put("CID", contentID);
                if (finishReading) {
                    values.put("FINISH_READING", 1);
                } else {
                    values.put("FINISH_READING", 0);
                }
                values.put("CHANGED", 1);

                // IF CID IS FOUND THEN UPDATE ELSE INSERT
                int col = db.update("SHELF_CONTENT_INFO", values,
                        "CID=?", new String[]{String.valueOf(contentID)});
                if (col == 0) {
                    db.insert("SHELF_CONTENT_INFO", null, values);
                }

                // COMMIT
                db.setTransactionSuccessful();

                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            popReferenceCount();
        }

        return ret;
    }

    /**
     * Builds an item from a SELECT * row of a catalogue table, reading by position in onCreate's
     * CONTENTS_LIST order. The local names do not always match the columns, so the position is
     * what counts. NULL columns keep the defaults set above: 2 for position 7, -1 for position 12,
     * 1 for positions 25 and 26.
     */
    private MGOnlineContentsListItem covertMGOnlineContentsListItemFromCursor(Cursor c,
            ArrayList<MGOnlineContentsListItem.TagGroup> tag_groups, ReentrantReadWriteLock.ReadLock readLock,
            ReentrantReadWriteLock.WriteLock writeLock) {
        String contentID = null;
        String name = null;
        String kana = null;
        String coverImage = null;
        long cover_image_timestamp = 0;
        String title_info = null;
        String hiragana = null;
        String defPrice = null;
        int mdcrnPrice = 2;
        String version = null;
        String cid_string = null;
        String bookSeries = null;
        int bookSeriesOrder = -1;
        String author = null;
        String authorKana = null;
        String publisher = null;
        int rentalCounter = 0;
        String category = null;
        String product_info = null;
        int sortOrder = 0;
        Date releaseDate = null;
        int rentalFlag = 1;
        Date purchasedDate = null;
        int content_format = 1;
        int v1page = 0;
        String publisher_code = null;
        String publisher_id = null;
        String magazine_id = null;
        String book_size = null;
        boolean support_reading_aloud = false;
        String store_url = null;
        String subsequent_id = null;
        boolean isTradePaper = false;
        int sample_for_campaign = 0;
        int temp_int = 0;

        if(!c.isNull(0)) {
            contentID = c.getString(0);
        }
        if(!c.isNull(1)) {
            name = c.getString(1);
        }
        // Position 2 is NAME2 and position 3 is COVER_URL.
        if(!c.isNull(2)) {
            kana = c.getString(2);
        }
        if(!c.isNull(3)) {
            coverImage = c.getString(3);
        }
        // Position 4 is DESCRIPTION, 5 is DESCRIPTION2 and 6 is PRICE.
        if(!c.isNull(4)) {
            title_info = c.getString(4);
        }
        if(!c.isNull(5)) {
            hiragana = c.getString(5);
        }
        if(!c.isNull(6)) {
            defPrice = c.getString(6);
        }
        // Position 7 is CURRENCY. Position 8, PURCHASED, goes into temp_int and sets the purchased
        // flag only when it equals 1.
        if(!c.isNull(7)) {
            mdcrnPrice = c.getInt(7);
        }
        if(!c.isNull(8)) {
            temp_int = c.getInt(8);
        }
        if(!c.isNull(9)) {
            version = c.getString(9);
        }
        // Position 10 is TAGS; its text also decides the contents type through convertContentsType
        // further down.
        if(!c.isNull(10)) {
            cid_string = c.getString(10);
        }
        if(!c.isNull(11)) {
            bookSeries = c.getString(11);
        }
        // Positions 11 to 17 are SERIES, VOLUME, AUTHOR, AUTHOR2, RATING, GENRE and PREVIEW.
        if(!c.isNull(12)) {
            bookSeriesOrder = c.getInt(12);
        }
        if(!c.isNull(13)) {
            author = c.getString(13);
        }
        if(!c.isNull(14)) {
            authorKana = c.getString(14);
        }
        if(!c.isNull(15)) {
            rentalCounter = c.getInt(15);
        }
        if(!c.isNull(16)) {
            category = c.getString(16);
        }
        if(!c.isNull(17)) {
            product_info = c.getString(17);
        }
        // Positions 19, 20 and 24, the free-period dates and PID, are not read. Position 21 is
        // LOOKINSIDE and position 22 is SORTCODE.
        if(!c.isNull(21)) {
            sample_for_campaign = c.getInt(21);
        }
        if(!c.isNull(22)) {
            sortOrder = c.getInt(22);
        }
        // Position 23 is DELIVER_START, parsed with the full format; a parse failure leaves the
        // date null.
        if(!c.isNull(23)) {
            try {
                releaseDate = mDateFormatFull.parse(c.getString(23));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Position 25 is AVAILABLE, and positions 26 to 28 are CONTENT_FORMAT, V1PAGE and
        // COVER_TIMESTAMP.
        if(!c.isNull(25)) {
            rentalFlag = c.getInt(25);
        }
        if(!c.isNull(26)) {
            content_format = c.getInt(26);
        }
        if(!c.isNull(27)) {
            v1page = c.getInt(27);
        }
        if(!c.isNull(28)) {
            cover_image_timestamp = c.getLong(28);
        }
        // Positions 29 to 32 are PUBLISHER, PUBLISHER2, MAGAZINE and BOOKSIZE2.
        if(!c.isNull(29)) {
            publisher = c.getString(29);
        }
        if(!c.isNull(30)) {
            publisher_code = c.getString(30);
        }
        if(!c.isNull(31)) {
            magazine_id = c.getString(31);
        }
        if(!c.isNull(32)) {
            book_size = c.getString(32);
        }
        // Position 33 is SUPPORTREADINGALOUD, 34 is STOREURL, 35 is SUBSEQUENTID and 36 is
        // TRADEPAPER. The flags are true only for the value 1.
        if(!c.isNull(33)) {
            boolean flag = false;

            int r_flag = c.getInt(33);
            if(1 == r_flag) {
                flag = true;
            }
            support_reading_aloud = flag;
        }
        if(!c.isNull(34)) {
            store_url = c.getString(34);
        }
        if(!c.isNull(35)) {
            subsequent_id = c.getString(35);
        }
        if(!c.isNull(36)) {
            boolean flag = false;

            int r_flag = c.getInt(36);
            if(1 == r_flag) {
                flag = true;
            }
            isTradePaper = flag;
        }

        MGOnlineContentsListItem.ContentsType cid_type = MGOnlineContentsListItem.convertContentsType(cid_string);

        try {
            // Position 18 is PURCHASED_DAY; an unparsable value leaves the purchase date null.
            if(!c.isNull(18)) {
                purchasedDate = mDateFormatFull.parse(c.getString(18));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            purchasedDate = null;
        }
        boolean isAlreadyPurchased = false;
        if(1 == temp_int) {
            isAlreadyPurchased = true;
        }
        boolean isSample = false;
        if(sample_for_campaign == 1) {
            isSample = true;
        }

        // The manager itself and the caller's locks are passed into the item.
        return new MGOnlineContentsListItem(contentID, name, kana, coverImage, cover_image_timestamp,
                title_info, hiragana, defPrice, mdcrnPrice, version, cid_string,
                bookSeries, bookSeriesOrder, author, authorKana, publisher, rentalCounter,
                category, product_info, sortOrder, releaseDate, cid_type, publisher_code, magazine_id,
                book_size,
                support_reading_aloud, store_url, subsequent_id, tag_groups, rentalFlag == 1,
                isAlreadyPurchased, purchasedDate, isSample, content_format, v1page, isTradePaper,
                this, readLock, writeLock);
    }

    /**
     * Collects the info rows of one tag-group cursor for contentID, starting at the current row.
     * Smaller CIDs are skipped and equal ones gathered; the scan returns at the first different
     * CID after a match, leaving the cursor there. Without a match, the cursor ends after its last
     * row and the result is empty.
     */
    private ArrayList<MGOnlineContentsListItem.TagGroupInfo> convertTagGroupFromCursor(Cursor c, String contentID) {

        MGOnlineContentsListItem.TagGroupInfo info = null;
        String content_id = null;
        String tag_item = null;
        ArrayList<MGOnlineContentsListItem.TagGroupInfo> out_array = new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
        int sort_code = 0;
        boolean have_contents = false;

        // カーソルサイズが0の場合、以降の処理は実行しない
        if(c.getCount() == 0) {
            return out_array;
        }

        // アイテムを1件ずつ読み出し、アレイに格納していく。
        // 最初にwhere句を満たすアイテムを見つけた後、
        // それを満たさないアイテムが検出されたら、処理（検索）を終了する。
        do {
            if(!c.isNull(1)) {
                content_id = c.getString(1);
            }

            if(content_id.equals(contentID)) {
                have_contents = true;
            } else {
                if(have_contents) {
                    return out_array;
                }
                // continue in a do-while still evaluates moveToNext, so non-matching rows are
                // stepped over.
                continue;
            }

            if(!c.isNull(2)) {
                // Position 2 holds the type-named column. Its text is resolved through the
                // contents manager's tag cache, so setManager must have run.
                tag_item = mCtmgr.getTagFromCache(c.getString(2));
            }
            if(!c.isNull(3)) {
                sort_code = c.getInt(3);
            }
            info = new MGOnlineContentsListItem.TagGroupInfo(tag_item, sort_code);
            out_array.add(info);
        } while(c.moveToNext());

        return out_array;
    }

    /**
     * Restores the position saved before convertTagGroupFromCursor, undoing a scan that found
     * nothing.
     */
    private void moveCursorPosToOriginalPos(Cursor c, int original_pos) {
        c.moveToPosition(original_pos);
    }

    /**
     * Inserts one row per info into the table, using tag_item as the column name for the tag text.
     * A null or empty array writes nothing. The writable database is fetched again and is the same
     * connection as the caller's, so the rows join its transaction. An exception stops the
     * remaining inserts.
     */
    private void setTagGroup(String contentId,
            String table, String tag_item, MGOnlineContentsListItem.TagGroupInfo[] tag_group_array) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues value;
        if(tag_group_array == null || tag_group_array.length == 0) {
            return;
        }
        for(MGOnlineContentsListItem.TagGroupInfo info : tag_group_array) {
            value = new ContentValues();

            value.put("CID", contentId);
            value.put(tag_item, info.mTagItem);
            value.put("SORT_CODE", info.mSortCode);

            try {
                db.insert(table, "", value);
            } catch (Exception e) {
                Log.d("PUBLIS",
                        "SQLiteException catched!");
                break;
            }
        }
    }

    /**
     * Upserts one DOWNLOAD_LIST row in its own transaction. All failures are printed and rolled
     * back, and no result is returned.
     */
    public void updateDownloadContents(ContentsInfo item) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                setDownloadListItem(db, item);
                db.setTransactionSuccessful();
            } catch(android.database.SQLException dbe) {
                dbe.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Returns the stored count: 0 when there is no row or the value is NULL, and -1 when the query
     * throws SQLiteException.
     */
    public int getBookmarkNumber(String contentID) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            int num;

            Cursor c = db.rawQuery("SELECT NUMBER FROM BOOKMARK_NUMBER WHERE CID=?",
                    new String[] { String.valueOf(contentID) });
            c.moveToFirst();
            num = 0;
            if(c.getCount() > 0) {
                if(!c.isNull(0)) {
                    num = c.getInt(0);
                }
            }
            c.close();

            return num;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return -1;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Upserts the count in one transaction and returns true when committed.
     */
    public boolean setBookMarkNumberSafe(String contentID, int num) {
        pushReferenceCount();
        try {
            boolean ret = false;

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                try {
                    setBookMarkNumberSafe(db, contentID, num);
                    db.setTransactionSuccessful();
                    ret = true;
                } catch(android.database.SQLException dbe) {
                    dbe.printStackTrace();
                }
            } finally {
                db.endTransaction();
            }
            return ret;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return false;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Rewrites all counts only when some pair lacks a row with the same CID and number, and
     * returns whether that happened. A null list ends the just-opened transaction and returns
     * false.
     */
    public boolean updateBookMarkNumbers(List<Pair<String, Integer>> bm_infos) {
        pushReferenceCount();
        try {
            boolean ret = false;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            if(bm_infos == null) {
                db.endTransaction();
                return false;
            }

            try {
                // 保存済のしおりは熱い保存する必要がないため、まず
                // 未保存のものが含まれるかチェックし、含まれる場合
                // のみ、再度保存を行う。
                Cursor c;
                Iterator<Pair<String, Integer>> iterator = bm_infos.iterator();
                while(iterator.hasNext()) {
                    Pair<String, Integer> bm_item = iterator.next();

                    // 未保存チェック。although this is just currently
                    // this has no need to check counter, add counter
                    // check condition.
                    String content_id = bm_item.first;
                    // The number is bound as text; SQLite applies the NUMBER column's integer
                    // affinity when comparing.
                    String number = Integer.toString(bm_item.second);
                    String p_args[] = new String[] {
                            content_id, number
                    };

                    c = db.rawQuery("SELECT CID FROM BOOKMARK_NUMBER WHERE CID = ?"
                            + " AND NUMBER = ?", p_args);

                    try {
                        // 存在チェック
                        c.moveToFirst();
                        int count = c.getCount();
                        if(count == 0) {
                            ret = true;
                            break;
                        }
                    } catch(android.database.SQLException dbe) {
                        dbe.printStackTrace();
                        // A failed check skips to the next pair; the finally block still closes
                        // the cursor.
                        continue;
                    } finally {
                        // 念のため…
                        c.close();
                    }
                }

                // 未保存アイテムがはいっているので、登録する必要あり。
                if(ret) {
                    // Nested transaction on the same connection, committed together with this one.
                    setBookMarkNumbersSafe(bm_infos);
                }
                db.setTransactionSuccessful();
            } catch(android.database.SQLException dbe) {
                dbe.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return ret;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return false;
    }

    /**
     * Upserts every pair in one transaction. The per-item writer turns an SQLException into false,
     * which is not checked, so the result is true whenever the transaction is marked successful.
     */
    public boolean setBookMarkNumbersSafe(List<Pair<String, Integer>> bm_infos) {
        pushReferenceCount();
        try {
            boolean ret = false;

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                try {
                    for(Pair<String, Integer> item : bm_infos) {
                        setBookMarkNumberSafe(db, item.first, item.second);
                    }
                    db.setTransactionSuccessful();
                    ret = true;
                } catch(android.database.SQLException dbe) {
                    dbe.printStackTrace();
                }
            } finally {
                db.endTransaction();
            }
            return ret;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return false;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Upsert by CID. Returns false only when the update or insert throws SQLException.
     */
    private boolean setBookMarkNumberSafe(SQLiteDatabase db,
            String contentID, int num) {
        int col;
        try {
            ContentValues values = new ContentValues();
            values.put("CID", contentID);
            values.put("NUMBER", Integer.valueOf(num));
            col = db.update("BOOKMARK_NUMBER", values, "CID=?",
                    new String[] { String.valueOf(contentID) });
            if(col == 0) {
                db.insert("BOOKMARK_NUMBER", "", values);
            }
        } catch(android.database.SQLException dbe) {
            return false;
        }
        return true;
    }

    /**
     * True only when a row for the type exists with ALERTED equal to 1.
     */
    public boolean getDownloadAlert(String ctype) {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();
            boolean state = false;

            Cursor c = db.rawQuery("SELECT ALERTED FROM DOWNLOAD_ALERT WHERE CTYPE=?",
                    new String[] { String.valueOf(ctype) });
            c.moveToFirst();
            if(c.getCount() > 0) {
                if(!c.isNull(0)) {
                    if(c.getInt(0) == 1) {
                        state = true;
                    }
                }
            }
            c.close();
            return state;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return false;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Upserts the flag as 1 or 0. An SQLException rolls back and the method returns false.
     */
    public boolean setDownloadAlertSafe(String ctype, boolean alerted) {
        pushReferenceCount();
        try {
            boolean ret = false;

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CTYPE", ctype);
                if(alerted) {
                    values.put("ALERTED", 1);
                } else {
                    values.put("ALERTED", 0);
                }

                int col = db.update("DOWNLOAD_ALERT", values, "CTYPE=?",
                        new String[] { String.valueOf(ctype) });
                if(col == 0) {
                    db.insert("DOWNLOAD_ALERT", "", values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch(android.database.SQLException dbe) {
            } finally {
                db.endTransaction();
            }
            return ret;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return false;
    }

    /**
     * Appends every RSS_LIST row to out_list and returns the count. Returns 0 for a null list
     * without opening the database, and -1 on SQLiteException. Position 0 is the autoincrement key
     * and is not read; positions 1 to 7 follow the column order from TITLE to CATEGORY.
     */
    public int getRssItemList(ArrayList<RSSTextView.RssItem> out_list) {
        if(out_list == null)
            return 0;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getReadableDatabase();

            int num = 0;
            RSSTextView.RssItem item;
            Cursor c;
            String sql;

            sql = "SELECT * FROM RSS_LIST;";
            c = db.rawQuery(sql, null);
            if(c.moveToFirst()) {
                do {
                    item = new RSSTextView.RssItem();
                    if(!c.isNull(1)) {
                        item.setTitle(c.getString(1));
                    }
                    if(!c.isNull(2)) {
                        item.setDescription(c.getString(2));
                    }
                    if(!c.isNull(3)) {
                        item.setUrl(c.getString(3));
                    }
                    if(!c.isNull(4)) {
                        item.setPubDate(c.getString(4));
                    }
                    if(!c.isNull(5)) {
                        item.setAuthor(c.getString(5));
                    }
                    if(!c.isNull(6)) {
                        item.setGuid(c.getString(6));
                    }
                    if(!c.isNull(7)) {
                        item.setCategory(c.getString(7));
                    }

                    // アイテムをリストに追加
                    out_list.add(item);
                    ++num;
                } while(c.moveToNext());
            }
            c.close();

            return num;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
            return -1;
        } finally {
            popReferenceCount();
        }
    }

    /**
     * Replaces all RSS rows with the list in one transaction.
     */
    public boolean setRssItemList(ArrayList<RSSTextView.RssItem> list) {
        // The clone is shallow: a new list holding the same item objects, so later additions or
        // removals in the caller's list do not affect the loop.
        ArrayList<RSSTextView.RssItem> itemList = (ArrayList<RSSTextView.RssItem>) list.clone();
        pushReferenceCount();
        try {
            boolean ret = true;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                db.delete("RSS_LIST", null, null);

                for(RSSTextView.RssItem item : itemList) {
                    ContentValues values = new ContentValues();
                    values.put("TITLE", item.getTitle());
                    values.put("DESCRIPTION", item.getDescription());
                    values.put("URL", item.getUrl());
                    values.put("PUBDATE", item.getPubDate());
                    values.put("AUTHOR", item.getAuthor());
                    values.put("GUID", item.getGuid());
                    values.put("CATEGORY", item.getCategory());
                    long rowId = db.insert("RSS_LIST", null, values);
                    // insert returns -1 instead of throwing, so a failure is detected through the
                    // row ID.
                    if(-1 == rowId) {
                        ret = false;
                        break;
                    }
                }
                db.setTransactionSuccessful();
            } catch(android.database.SQLException dbe) {
                return false;
            } finally {
                db.endTransaction();
            }

            return ret;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return false;
    }

    /**
     * Upserts the cover timestamp for the CID; returns false after an SQLException.
     */
    public boolean setDownloadedCoverTimeStamp(String contentId, long timeStamp) {
        pushReferenceCount();
        try {
            boolean ret = true;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", contentId);
                values.put("COVER_TIMESTAMP", timeStamp);

                int col = db.update("DOWNLOADED_COVER_TIMESTAMP", values, "CID=?",
                        new String[] { String.valueOf(contentId) });
                if(0 == col) {
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }
                db.setTransactionSuccessful();
            } catch(android.database.SQLException dbe) {
                ret = false;
            } finally {
                db.endTransaction();
            }
            return ret;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return false;
    }

    /**
     * Adds each row that has both a CID and a timestamp to out_list and returns how many were
     * added. An empty table returns 0 and an SQLiteException returns -1.
     */
    public int getDownloadedCoverTimeStampList(HashMap<String, Long> out_list) {
        pushReferenceCount();
        try {
            String sql;
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            int num_of_avail_col;
            try {
                sql = "SELECT CID, COVER_TIMESTAMP FROM DOWNLOADED_COVER_TIMESTAMP";
                cursor = db.rawQuery(sql, null);
                num_of_avail_col = 0;
                if(cursor != null) {
                    // A failed moveToFirst means an empty result. The early return still runs both
                    // finally blocks, closing the cursor and popping the count.
                    if(!cursor.moveToFirst() || cursor.getCount() == 0) {
                        // 何も登録されていない
                        return 0;
                    }
                    do {
                        if(!cursor.isNull(0) && !cursor.isNull(1)) {
                            String cid = cursor.getString(0);
                            long timeStamp = cursor.getLong(1);
                            out_list.put(cid, timeStamp);
                            ++num_of_avail_col;
                        }
                    } while(cursor.moveToNext());
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            return num_of_avail_col;
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
        return -1;
    }

    /**
     * Deletes all rows without a transaction; errors are logged.
     */
    public void clearDownloadedCoverTimeStamp() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("DOWNLOADED_COVER_TIMESTAMP", null, null);
        } catch(android.database.sqlite.SQLiteException e) {
            Log.e("PUBLIS", "SQLite exception catched!");
        } finally {
            popReferenceCount();
        }
    }

    /**
     * A missing value or CONTENTS_LIST gives CONTENTS_LIST, and any other stored text gives
     * CONTENTS_LIST2. On a first start nothing is stored, so CONTENTS_LIST is read and
     * CONTENTS_LIST2 is written.
     */
    private String getReadTargetContentsListTableFromDB() {
        String result = getAppData("CONTENT_LIST_READ_TARGET");
        if(result == null || result.equals("CONTENTS_LIST")) {
            return "CONTENTS_LIST";
        }
        return "CONTENTS_LIST2";
    }

    /**
     * Swaps the read and write targets under the write lock, so no reader sees a half-finished
     * switch. The preference is written before the field changes; the commit result is not
     * checked, so the field switches even if the write failed.
     */
    public void switchReadTargetContentsListTable() {
        mCurrentReadTargetWriteLock.lock();
        try {
            Log.d("PUBLIS",
                    "MGDatabaseManager#changePrimaryContentsListTable()");
            String next = null;
            if(mCurrentReadTarget.equals("CONTENTS_LIST")) {
                next = "CONTENTS_LIST2";
            } else {
                next = "CONTENTS_LIST";
            }
            setAppDataSafe("CONTENT_LIST_READ_TARGET", next);
            mCurrentReadTarget = next;
        } finally {
            mCurrentReadTargetWriteLock.unlock();
        }
    }

    /**
     * Takes the read lock only so the field is read consistently with a concurrent switch.
     */
    private String getReadTargetContentsListTable() {
        mCurrentReadTargetReadLock.lock();
        try {
            return mCurrentReadTarget;
        } finally {
            mCurrentReadTargetReadLock.unlock();
        }
    }

    /**
     * Always the other catalogue table: reading CONTENTS_LIST means writing CONTENTS_LIST2, and
     * the reverse.
     */
    private String getWriteTargetContentsListTable() {
        mCurrentReadTargetReadLock.lock();
        try {
            return mCurrentReadTarget.equals("CONTENTS_LIST") ? "CONTENTS_LIST2" : "CONTENTS_LIST";
        } finally {
            mCurrentReadTargetReadLock.unlock();
        }
    }

    /**
     * Returns null for a type that no constructor has registered yet.
     */
    private static String getTagGroupDbNameByTagGroupType(SLIM_CONFIG.TagGroupType tagGroupType) {
        return TagGroupDbNameList.get(tagGroupType);
    }

    /**
     * Fills the five BOOKSHELF_INFO columns; PERMISSION is left out.
     */
    private static void setBookshelfDataToValues(ContentValues values,
            String uuid, String name, String desc,
            int sortKey, int shelfType) {
        values.put("UUID", uuid);
        values.put("NAME", name);
        values.put("DESCRIPTION", desc);
        values.put("SORT_TYPE", sortKey);
        values.put("SHELF_TYPE", shelfType);
    }

    /**
     * Like setBookshelfDataToValues, plus PERMISSION as 0 or 1.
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
     * Process-wide SQLiteOpenHelper for the database at version 58. The two flags make the
     * tag-group rebuild and the position migration run at most once per helper object, even though
     * several fall-through upgrade cases request them.
     */
    static class MGDatabaseHelper extends SQLiteOpenHelper {
        private static final int TABLE_INFO_COLUMN_NAME_INDEX = 1;

        private static MGDatabaseHelper mInstance = null;

        private boolean mAlreadyTagGroupUpdate = false;
        private boolean mAlreadyBookmarkUpdate = false;

        private final Context mContext;

        /**
         * Uses the literal file name and version rather than the outer constants.
         */
        public MGDatabaseHelper(Context context) {
            super(context, "publis_database.db", null, 58);
            mContext = context;
        }

        /**
         * Wraps the application Context, so the instance does not keep the caller's Context alive.
         * The first call creates the instance used for the rest of the process.
         */
        public static MGDatabaseHelper getInstance(Context context) {
            if (mInstance == null) {
                mInstance = new MGDatabaseHelper(context.getApplicationContext());
            }
            return mInstance;
        }

        /**
         * Creates the full current schema on a new database in one transaction; upgrades never run
         * for such a file. Tag-group table names come from the outer map, so an MGDatabaseManager
         * must have been constructed first.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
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
         * Upgrades by entering the switch at the file's old version and falling through every
         * later case up to 57. Only case 57 marks the transaction successful, so an exception in
         * any step rolls back all SQL changes. Preference writes and the ETag removal are outside
         * the SQL transaction and stay in effect.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (58 <= oldVersion){
                return;
            }

            // 旧バージョンから順にフォールスルーで最新の構成まで更新する
            db.beginTransaction();
            try {
                switch (oldVersion) {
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
                    // BOOKSHELF_INFO starts without SHELF_TYPE and PERMISSION; the cases for 30 to
                    // 39 and for 56 add them.
                    db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0);");

                    // These five tag tables are created by fixed name. The first
                    // requestUpdateTagGroupTables call in the next case drops any whose type is no
                    // longer available and adds the current ones.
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
                    db.execSQL("INSERT INTO BOOKMARK_PAGE (BID, CID, PAGE, EX1, EX2, BOOKMARK_DESCRIPTION, BOOKMARK_DATE) SELECT BID, CID, PAGE, STARTLINE, STARTWORD, BOOKMARK_DESCRIPTION, BOOKMARK_DATE FROM BOOKMARK_PAGE_OLD;");
                    // After the copy the old table is dropped. The following lines reset the
                    // update key in preferences at once, outside the SQL transaction, and empty
                    // CONTENTS_LIST through the static outer helper.
                    db.execSQL("DROP TABLE BOOKMARK_PAGE_OLD;");

                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // Delete all
                    deleteContentsList("CONTENTS_LIST", db);
                    // ----------------------------------------
                }
                // From here on, each step checks for a column before adding it. A table created or
                // altered by an earlier step in the same run may already have the column, and
                // ALTER TABLE ADD fails on a duplicate column.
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
                    // Creates the change-marker table if it is missing and adds CHANGED, with
                    // default 1, to existing shelf content rows.
                    db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
                    if (!existsColumn(db, "SHELF_CONTENT_INFO", "CHANGED")) {
                        db.execSQL("ALTER TABLE SHELF_CONTENT_INFO ADD CHANGED integer default 1;");
                    }
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // Both catalogue tables are emptied, whichever one is the read target.
                    db.execSQL("DELETE FROM CONTENTS_LIST;");
                    db.execSQL("DELETE FROM CONTENTS_LIST2;");
                }
                case 16: {
                    requestUpdateTagGroupTables(db);
                    // Passes the file's original old version, not 16, so positions are converted
                    // according to the version the upgrade started from. When an earlier case has
                    // already run the migration, the flag makes this call a no-op.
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
                    // Versions 17 to 29 also move the old APPDATA table into SharedPreferences.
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
                        db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD SHELF_TYPE integer;");
                    }
                    // Gives existing shelves a shelf type, since the column just added is NULL for
                    // them.
                    setShelfTypeToAllExistingShelf(db);
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // ----------------------------------------
                    // Delete all
                    db.execSQL("DELETE FROM CONTENTS_LIST;");
                    // This step ends by normalising stored bookmarks through formatBookmarkIDs.
                    db.execSQL("DELETE FROM CONTENTS_LIST2;");
                    // ----------------------------------------
                    // しおりIDの整形
                    formatBookmarkIDs(db);
                }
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
                    // Creates the cover timestamp table if it is missing.
                    db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer);");
                    // ----------------------------------------
                    // 一覧を再取得
                    // ----------------------------------------
                    setAppDataSafe("LIST_LASTUP", "00000000000000");
                    // Calls MGConnectionManager.removeEtagAll, which is not part of the SQL
                    // transaction.
                    MGConnectionManager.removeEtagAll();

                // From 54 on, steps only add missing columns; they no longer empty the catalogue
                // or reset the update key.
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

                // Added without a default, so existing shelves read NULL here, while onCreate
                // declares default 0.
                case 56:
                    // • DB・BOOKSHELF_INFO：項目・追加＝＝》PERMISSION
                    if (!existsColumn(db, "BOOKSHELF_INFO", "PERMISSION")) {
                        db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD PERMISSION integer;");
                    }

                case 57:
                    // • DB・SHELF_HIDE_CID：新規追加
                    // • DB・CONTENT_LIST/2：項目・追加＝＝》TRADEPAPER

                    //   • 追加：table定義
                    if (!isTableExists(db, "SHELF_HIDE_CID")) {
                        // CREATE TABLE without IF NOT EXISTS, so the existence check above
                        // prevents an error.
                        db.execSQL("CREATE TABLE SHELF_HIDE_CID (CID text PRIMARY KEY);");
                    }
                    //   • 追加：項目定義
                    if (!existsColumn(db, "CONTENTS_LIST", "TRADEPAPER")) {
                        // Added with default 0, so existing rows read 0.
                        db.execSQL("ALTER TABLE CONTENTS_LIST ADD TRADEPAPER integer default 0;");
                    }
                    if (!existsColumn(db, "CONTENTS_LIST2", "TRADEPAPER")) {
                        db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD TRADEPAPER integer default 0;");
                    }

                    // The only place the upgrade transaction is marked successful; every start
                    // version from 13 to 57 reaches it by fall-through.
                    db.setTransactionSuccessful();
                    break;
                // Versions below 13 land here: the transaction ends unmarked, and nothing is
                // migrated.
                default:
                    break;
                }
            } finally {
                db.endTransaction();
            }
        }


        // Rebuilds the shelf table so that a series shelf follows the first existing shelf.
        private void insertSeriesShelf(SQLiteDatabase db) {
            String seriesShelfUUID = UUID.randomUUID().toString();
            Cursor c = db.rawQuery("SELECT * FROM BOOKSHELF_INFO", null);
            try {
                if (!c.moveToFirst() || c.getCount() == 0) {
                    return;
                }

                do {
                    if (c.getInt(4) == Bookshelf.ShelfType
                            .indexOf(Bookshelf.ShelfType.SERIES_SHELF)) {
                        return;
                    }
                } while (c.moveToNext());


                db.delete("BOOKSHELF_INFO", null, null);
                c.moveToFirst();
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


            ContentValues values = new ContentValues();
            values.put("UUID", seriesShelfUUID);
            values.put("CHANGED", 0);
            db.insert("BOOKSHELF_INFO_CHANGED", null, values);
        }

        /**
         * Makes the first BOOKSHELF_INFO row returned the all shelf and every other row a user
         * shelf. An empty table, or a first row that already has the all type, leaves everything
         * unchanged.
         */
        private void setShelfTypeToAllExistingShelf(SQLiteDatabase db) {

            Cursor c = db.rawQuery("SELECT UUID, SHELF_TYPE FROM BOOKSHELF_INFO", null);
            String mainUUId;
            try {
                if (!c.moveToFirst() || c.getCount() == 0) {
                    return;
                }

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

            // The same ContentValues is reused with SHELF_TYPE replaced, and UUID <> ? updates
            // every other row.
            values.put("SHELF_TYPE", Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.MY_SHELF));
            db.update("BOOKSHELF_INFO", values, "UUID <> ?", args);

        }

        private boolean existsColumn(SQLiteDatabase db, String table_name, String column_name) {
            boolean ret = false;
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

        /**
         * Counts sqlite_master entries of type table with the exact name. A null name, a null
         * database or a closed database gives false without querying. The outer class calls it
         * through dbHelper before deleting tag rows.
         */
        public boolean isTableExists(SQLiteDatabase db, String tableName) {
            if (tableName == null || db == null || !db.isOpen()) {
                return false;
            }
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
         * Builds one statement per available type, prefixed by exec_cmd, so the same loop serves
         * both plain creation and IF NOT EXISTS creation. Example: a type whose toString() is
         * GENRE gives table TAG_GROUP_GENRE with columns ID, CID, GENRE and SORT_CODE.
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
                    // Every table whose name starts with TAG_GROUP_ is a candidate, including
                    // TAG_GROUP_SEARCH_LIST_ITEMS, which getSearchItemsFromServer reads. A table
                    // is kept only if an available type maps to that exact name.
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

        /**
         * Plain CREATE TABLE, which fails on an existing table, so only onCreate uses it.
         */
        private void createTagGroupTables(SQLiteDatabase db) {
        	createTagGroupTables(db, "CREATE TABLE ");
        }

        /**
         * Drops stale tag tables, then creates missing ones with IF NOT EXISTS. Later requests
         * from other fall-through cases do nothing.
         */
        private void requestUpdateTagGroupTables(SQLiteDatabase db) {
            if(!mAlreadyTagGroupUpdate) {
            	removeUnusedTagGroupTables(db);
                createTagGroupTables(db, "CREATE TABLE IF NOT EXISTS ");
                mAlreadyTagGroupUpdate = true;
            }
        }

        /**
         * Adds PAGEREF to both position tables, then converts each resume page that still looks
         * like an old page-number record, and its bookmarks, using that content's downloaded page
         * count. The contents manager's current info is set per CID for the conversion helpers and
         * cleared in finally. Runs once per helper object.
         */
        private void requestMigrationContentsPosition(SQLiteDatabase db, int oldver) {
            if(!mAlreadyBookmarkUpdate){

                mAlreadyBookmarkUpdate = true;
                if (!existsColumn(db, "RESUME_PAGE", "PAGEREF")) {
                    String sql = "ALTER TABLE RESUME_PAGE ADD PAGEREF text;";
                    db.execSQL(sql);
                }
                if (!existsColumn(db, "BOOKMARK_PAGE", "PAGEREF")) {
                    String sql = "ALTER TABLE BOOKMARK_PAGE ADD PAGEREF text;";
                    db.execSQL(sql);
                }

                List<String> resume_page_cid_list = getResumePageCidList(db);
                // A null list means there are no resume pages, so bookmarks are not migrated
                // either.
                if (resume_page_cid_list == null) {
                    return;
                }

                List<String> bookmark_page_cid_list = getBookMarkPageCidListSafe(db);
                try {
                    for (String cid : resume_page_cid_list) {
                        Log.d("PUBLIS", "MGDatabaseManager#requestMigrationContentsPosition() cid=" + cid);
                        ResumePageData resumeData = getResumePageWithEx(db, cid);
                        if (resumeData == null || !isMagazineResumePageData(resumeData)) {
                            Log.d("PUBLIS", "MGDatabaseManager#requestMigrationContentsPosition() data == null or not comics");
                            continue;
                        }
                        // The download record is looked up under the CID with _lookinside removed,
                        // so a look-inside resume entry uses the full book's record.
                        ContentsInfo cinfo = getDownloadListOne(db, cid.replaceAll("_lookinside", ""));
                        mCtmgr.setContentsInfo(cinfo);
                        // The resume page is migrated first, then bookmarks, but only for CIDs
                        // that have any.
                        migrationResumePages(db, oldver, cinfo, resumeData, cid);
                        if (bookmark_page_cid_list.contains(cid)) {
                            migrationBookmarks(db, oldver, cinfo, cid);
                        }
                    }
                }finally{
                    // Runs even when a migration throws, so no migrated content's info stays set
                    // on the manager.
                    mCtmgr.setContentsInfo((ContentsInfo) null);
                }

            }

        }

        /**
         * True when EX3 is -1 and the reference is null or empty. Example: page 5 with all
         * extensions -1 and an empty reference qualifies; EX3 0 does not.
         */
        private boolean isMagazineResumePageData(ResumePageData resumeData) {
            return resumeData.mEx3 == -1 && (resumeData.getPageRef() == null || resumeData.getPageRef().length() == 0);
        }

		/**
		 * Example: a CID ending in _lookinside returns true.
		 */
		private boolean isLookInside(String resume_cid) {
            return resume_cid.endsWith("_lookinside");
        }

        /**
         * Handles each bookmark of the CID. Without download info, the bookmark is deleted. From
         * versions 14 to 16, the display page first becomes a native page in EX1 with EX2 0. Then,
         * for versions 14 to 29, an EX1 with EX2 0 becomes a suffix number, and EX2 and EX3 are
         * set to -1. Other versions leave bookmarks unchanged.
         */
        private void migrationBookmarks(SQLiteDatabase db, int oldver,
                ContentsInfo cinfo, String cid) {
            List<BookMarkListItem> bookmark_list = new ArrayList<BookMarkListItem>();
            getBookmarkListSafe(db, bookmark_list, cid);

            for (BookMarkListItem item : bookmark_list) {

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
                    // continue here skips the rest of the loop body for this bookmark.
                    default:
                        continue;
                }
                if (item.getEx2() == 0) {
                    // The converted value replaces EX1, and setting EX2 to -1 means the EX2 == 0
                    // check no longer selects this bookmark.
                    int pageNo = MGContentsManager.convertNativePageToSuffixNum(item.getEx1(), cinfo.mPageNum);
                    item.setEx1(pageNo);
                    item.setEx2(-1);
                    item.setEx3(-1);
                    // The BID is unchanged, so setBookMarkPageSafe updates the existing row.
                    setBookMarkPageSafe(db, item);
                }
            }
        }

        /**
         * Deletes the resume page when there is no download info, or when the CID is a look-inside
         * entry but the download is not look-inside. Otherwise the row is rewritten with EX2 and
         * EX3 set to -1. Example: from version 13 the default branch keeps PAGE and EX1 as stored.
         */
        private void migrationResumePages(SQLiteDatabase db, int oldver,
                ContentsInfo cinfo, ResumePageData resumeData, String cid) {


            if (cinfo == null) {
                Log.d("PUBLIS", "MGDatabaseManager#migrationResumePages() deleteResumePageSafe cinfo == null cid =" + cid);
                deleteResumePageSafe(db, cid);
            } else {
                boolean lookinside = isLookInside(cid);
                if(lookinside && ! cinfo.mLookInside){
                    Log.d("PUBLIS", "MGDatabaseManager#migrationResumePages() none lookinside info cid =" + cid);
                    deleteResumePageSafe(db, cid);
                } else {
                	
                	int pageNo = resumeData.mPageNo;
                    int ex1 = resumeData.mEx1;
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
                            if(ex1 == -1){
                                // Example: from version 17, with EX1 -1 and PAGE 8, EX1 becomes
                                // the suffix number for page 8 of a book with cinfo.mPageNum
                                // pages, and PAGE becomes -1.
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

        /**
         * Copies every APPDATA row that has both a key and a value into the preferences file,
         * deletes the table rows and then commits the preferences; an empty table returns at once.
         * The deletion is part of the upgrade transaction, while the preference commit happens at
         * once and is not undone by a rollback.
         */
        private void requestMigrateAppDataToSharedPreference(SQLiteDatabase db) {
            Cursor c = db.rawQuery("SELECT * FROM APPDATA", null);
            try {
                c.moveToFirst();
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

        /**
         * Normalises every stored bookmark through ViewerUtil.normalizeBookmarkForSync and saves
         * them with updateBookMarkInfosSafe. Because the list holds all rows, the count check
         * passes, and the table is rewritten only when normalising changed a compared field. A
         * rewrite also rebuilds each BID from CID and date.
         */
        private void formatBookmarkIDs(SQLiteDatabase db) {
            List<BookMarkListItem> bookmarks = new ArrayList<>();
            if (MGDatabaseManager.getBookmarkListSafe(db, bookmarks, null) == 0) {
                return;
            }
            for (BookMarkListItem bookmark : bookmarks) {
                ViewerUtil.normalizeBookmarkForSync(bookmark);
            }
            MGDatabaseManager.updateBookMarkInfosSafe(db, bookmarks);
        }
    }
}
