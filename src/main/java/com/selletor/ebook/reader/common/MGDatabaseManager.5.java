package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import com.selletor.ebook.reader.bookshelf.Magazineshelf;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MGDatabaseManager {

    public static class ShelfContentsInfo {
        final public String mContentId;
        final public Date mLastOpenDate;
        final public boolean mIsFinished;
        final public boolean mIsChanged;
        final public Date mDownloadDate;

        /**
         * An immutable snapshot of one SHELF_CONTENT_INFO row, with dates kept as Date objects and
         * flags as booleans.
         */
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
        // Every push is paired with a pop in finally, so the count stays balanced even when a
        // query throws.
        pushReferenceCount();
        try {
            boolean result = false;

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                // Both calls open nested transactions on the same connection. If either ends
                // without marking success, the outer transaction rolls back as a whole.
                result = updateShelfContentsInfo(listInfo);
                // This runs after the replace, so every CHANGED flag ends as 0, including flags
                // copied from listInfo.
                resetShelfContentsChagned();

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e("PUBLIS", "SQLite Exception catched!");
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e("PUBLIS", "SQLite Exception catched!");
                    // A failed endTransaction turns the result false even when rows differed.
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
                    // Bound arguments are strings, so the date is matched by its millisecond text
                    // and the flag as "1" or "0". For example, a Date of 1500 ms is sent as
                    // "1500".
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
                            // The scan stops at the first entry with no exact row match, and one
                            // mismatch is enough to rewrite the whole table. Rows in the table
                            // whose CID is absent from listInfo never set changed, and an empty
                            // list returns false without writing.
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
                    // The whole table is replaced with listInfo only when some entry differs.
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

    public boolean setShelfContentsInfo(List<ShelfContentsInfo> listInfo) {
        boolean result = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The table is cleared first, so CIDs missing from listInfo disappear and an empty
                // list leaves the table empty.
                db.delete("SHELF_CONTENT_INFO", null, null);

                for (ShelfContentsInfo info : listInfo) {

                    ContentValues values = new ContentValues();
                    values.put("CID", info.mContentId);
                    // Both dates must be non-null. A NullPointerException is not caught here, and
                    // endTransaction in the finally block then rolls the delete back.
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
                        // Reads must follow the SELECT column order: CID, DOWNLOAD_DATE,
                        // LAST_OPEN_DATE, FINISH_READING, CHANGED. A NULL date column reads as 0,
                        // which gives Date(0).
                        int columnIndexTemp = 0;
                        String contentId = c.getString(columnIndexTemp++);
                        Date downloadDate = new Date(c.getLong(columnIndexTemp++));
                        Date lastOpenDate = new Date(c.getLong(columnIndexTemp++));
                        // Any nonzero value counts as finished here, whereas
                        // getFinishedReadingCidList and isFinishReading accept only exactly 1.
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

    @NonNull
    public List<String> getSortedCidList(@NonNull String magazineUUID) {
    	pushReferenceCount();
        ArrayList<String> result = new ArrayList<>();
        final SQLiteDatabase database = getReadableDatabase();

        // An empty UUID falls back to the first shelf returned by getMagazineshelfList. If that
        // entry is null, a fixed UUID is used.
        if (TextUtils.isEmpty(magazineUUID)) {
            final ArrayList<Magazineshelf> magazineshelfList = getMagazineshelfList(database);
            // This assumes getMagazineshelfList returns at least one element.
            final Magazineshelf magazineshelf = magazineshelfList.get(0);
            if (magazineshelf != null)
                magazineUUID = magazineshelf.getUUID();
            else
            	magazineUUID = "00000000-0000-0000-0000-000000000001";
        }

        final String[] selectionArgs = {magazineUUID};

        Cursor cursor = null;
        try {
            // Most recently opened content comes first, then NAME2 and NAME ascending. SQLite
            // treats NULL as smallest, so content with no SHELF_CONTENT_INFO row sorts after
            // opened ones. INFO.CID is selected, so a shelf entry without a CONTENTS_LIST2 row
            // adds a null element.
            final String sql =
                    "select INFO.CID " +
                            "from (" +
                            "select CID from BOOKSHELF_CONTENT_LIST where UUID=?" +
                            ") as CON " +
                            "left join CONTENTS_LIST2 as INFO on INFO.CID=CON.CID " +
                            "left join SHELF_CONTENT_INFO as UPD on UPD.CID=CON.CID " +
                            "order by UPD.LAST_OPEN_DATE desc,INFO.NAME2 asc,INFO.NAME asc";
            cursor = database.rawQuery(sql, selectionArgs);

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
            // Only rows with CHANGED exactly 1 report a change.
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

    boolean setShelfContentsChanged(String contentId) {
        boolean result = false;

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                // CID is also written so that the insert branch creates a row for that content.
                // Its other columns take their defaults.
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

    public void deleteAllShelfContentsInfo() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.delete("SHELF_CONTENT_INFO", null, null);
        } finally {
            popReferenceCount();
        }
    }

    public Date getMainShelfAddDate(String contentID) {
        return getShelfContentDate(contentID, "DOWNLOAD_DATE");
    }

    public boolean setMainShelfAddDateSafe(List<Pair<String, Date>> listInfo) {
        return setShelfContentDateSafe(listInfo, "DOWNLOAD_DATE");
    }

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

            // Rows with NULL LAST_OPEN_DATE are excluded. Among equal newest dates, SQLite may
            // return any one of them.
            Cursor c = db.rawQuery(
                    "SELECT CID FROM SHELF_CONTENT_INFO" +
                            " WHERE LAST_OPEN_DATE IS NOT NULL" +
                            " ORDER BY LAST_OPEN_DATE DESC LIMIT 1", null);
            try {
                // On an empty result ret stays null, which matches the documented return.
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
                // moveToFirst returns false on an empty cursor, and the do-while needs at least
                // one row.
                if (!c.moveToFirst()) return ret;
                if (c.getCount() <= 0) return ret;
                do {
                    // Rows with a NULL CID are skipped, so the map never holds a null key.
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

    private Date getShelfContentDate(String contentID, String dataName) {
        pushReferenceCount();
        Date date = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            // dataName is pasted into the SQL as a column name. The callers here pass only
            // DOWNLOAD_DATE or LAST_OPEN_DATE.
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

            // A missing row and a NULL column both yield Date(0), so the result is never null and
            // callers cannot tell either case from the epoch.
            if (date == null) {
                date = new Date(0);
            }
        } finally {
            popReferenceCount();
        }
        return date;
    }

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

    private boolean setShelfContentDateSafe(List<Pair<String, Date>> listInfo, String dataName) {
        pushReferenceCount();
        boolean ret = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                for (Pair<String, Date> info : listInfo) {
                    // All entries share one transaction, so an SQLException on any entry rolls
                    // back every entry.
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

    private boolean setShelfContentDateSafe(SQLiteDatabase db, String contentID, String dataName, Date date) throws SQLException {

        ContentValues values = new ContentValues();
        values.put("CID", contentID);
        values.put(dataName, date.getTime());
        // Setting DOWNLOAD_DATE leaves CHANGED untouched, while any other column also marks the
        // row as changed.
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
                // Returns before moveToFirst because the do-while would otherwise read from an
                // empty cursor.
                if (c.getCount() <= 0) return ret;
                c.moveToFirst();
                do {
                    if (!c.isNull(0) && !c.isNull(1)) {
                        int finishReading = c.getInt(1);
                        // Only exactly 1 counts as finished, and a NULL FINISH_READING is skipped.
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
                // A missing row or a NULL value both read as not finished.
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
                // Every finish-state write sets CHANGED to 1, so isShelfContentsChanged reports it
                // until the flags are reset.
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
}
