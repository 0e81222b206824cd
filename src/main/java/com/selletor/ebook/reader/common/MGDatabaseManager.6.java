package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.news.RSSTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGDatabaseManager {

    private static final SimpleDateFormat mDateFormatFull = DateUtils.getSimpleDataFormatFull();
    private static volatile MGContentsManager mCtmgr = null;

    private static final HashMap<SLIM_CONFIG.TagGroupType, String> TagGroupDbNameList = new HashMap<SLIM_CONFIG.TagGroupType, String>();
    /**
     * This names the table readers use. It is read and changed only under the lock pair below.
     */
    private volatile String mCurrentReadTarget;
    private final ReentrantReadWriteLock.ReadLock mCurrentReadTargetReadLock = mCurrentReadTargetReadWriteLock
            .readLock();
    private final ReentrantReadWriteLock.WriteLock mCurrentReadTargetWriteLock = mCurrentReadTargetReadWriteLock
            .writeLock();

    /**
     * Builds one list item from a row whose columns are read by position: 0 to 17, 18 for the
     * purchase date, 21 to 23, and 25 to 36. Columns 19, 20 and 24 are not read. Changing the
     * order of the query's select list changes which field each value lands in. A NULL column
     * leaves the default below in place.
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
        // These are the values used when the column is NULL. With rentalFlag at 1, a NULL rental
        // column counts as a rental.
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
        if(!c.isNull(2)) {
            kana = c.getString(2);
        }
        if(!c.isNull(3)) {
            coverImage = c.getString(3);
        }
        if(!c.isNull(4)) {
            title_info = c.getString(4);
        }
        if(!c.isNull(5)) {
            hiragana = c.getString(5);
        }
        if(!c.isNull(6)) {
            defPrice = c.getString(6);
        }
        if(!c.isNull(7)) {
            mdcrnPrice = c.getInt(7);
        }
        if(!c.isNull(8)) {
            temp_int = c.getInt(8);
        }
        if(!c.isNull(9)) {
            version = c.getString(9);
        }
        if(!c.isNull(10)) {
            cid_string = c.getString(10);
        }
        if(!c.isNull(11)) {
            bookSeries = c.getString(11);
        }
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
        if(!c.isNull(21)) {
            sample_for_campaign = c.getInt(21);
        }
        if(!c.isNull(22)) {
            sortOrder = c.getInt(22);
        }
        // A release date that cannot be parsed is logged and left null, the same as a NULL column.
        if(!c.isNull(23)) {
            try {
                releaseDate = mDateFormatFull.parse(c.getString(23));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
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
        if(!c.isNull(33)) {
            // Only the integer 1 counts as true; 0, 2 or any other value gives false.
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
            if(!c.isNull(18)) {
                purchasedDate = mDateFormatFull.parse(c.getString(18));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            purchasedDate = null;
        }
        boolean isAlreadyPurchased = false;
        // Column 8 is held in temp_int, and only the value 1 marks the item as already purchased.
        if(1 == temp_int) {
            isAlreadyPurchased = true;
        }
        boolean isSample = false;
        if(sample_for_campaign == 1) {
            isSample = true;
        }

        // The item keeps a reference to this manager and to the lock pair passed in by the caller.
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
     * Reads tag rows starting at the cursor's current position and leaves the cursor wherever the
     * scan stopped. Column 1 is the content ID, column 2 is the tag key looked up through the
     * cache, and column 3 is the sort code.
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

            // Rows for one content ID must be adjacent in the cursor. Rows before the first match
            // are skipped, and the first non-matching row after a match ends the scan.
            if(content_id.equals(contentID)) {
                have_contents = true;
            } else {
                if(have_contents) {
                    return out_array;
                }
                continue;
            }

            if(!c.isNull(2)) {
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

    private void moveCursorPosToOriginalPos(Cursor c, int original_pos) {
        c.moveToPosition(original_pos);
    }

    /**
     * Inserts one row per tag group, with tag_item naming the column that receives the tag.
     * Nothing is written for a null or empty array. No transaction wraps the loop, so the first
     * failed insert stops it and the earlier rows remain.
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
     * An exception from setDownloadListItem skips setTransactionSuccessful, so endTransaction
     * rolls the whole item back. Errors are printed, not rethrown.
     */
    public void updateDownloadContents(ContentsInfo item) {
        // Each push is matched by the pop in the finally block below, including on early returns
        // and exceptions.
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
     * Returns 0 when there is no row or NUMBER is NULL, and -1 only when SQLite throws, so -1
     * stays distinct from no bookmark.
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
     * Stores one bookmark number in its own transaction.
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
     * The whole list is written only when at least one (CID, NUMBER) pair is not already stored.
     * Returns true when such a pair was found. Returns false for a null or empty list, when every
     * pair is already stored, or when SQLite throws on open.
     */
    public boolean updateBookMarkNumbers(List<Pair<String, Integer>> bm_infos) {
        pushReferenceCount();
        try {
            boolean ret = false;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            // The transaction opened above ends without being marked successful, so nothing is
            // committed.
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
                    String number = Integer.toString(bm_item.second);
                    String p_args[] = new String[] {
                            content_id, number
                    };

                    // NUMBER is bound as its decimal string, so 12 is matched as "12".
                    c = db.rawQuery("SELECT CID FROM BOOKMARK_NUMBER WHERE CID = ?"
                            + " AND NUMBER = ?", p_args);

                    try {
                        // 存在チェック
                        c.moveToFirst();
                        int count = c.getCount();
                        if(count == 0) {
                            ret = true;
                            // One unsaved pair is enough, so the remaining pairs are not checked
                            // before the whole list is rewritten.
                            break;
                        }
                    } catch(android.database.SQLException dbe) {
                        dbe.printStackTrace();
                        continue;
                    } finally {
                        // 念のため…
                        c.close();
                    }
                }

                // 未保存アイテムがはいっているので、登録する必要あり。
                if(ret) {
                    // This call opens a transaction nested in this one, so its writes commit only
                    // when this outer transaction ends successfully. ret reflects the check above,
                    // not the result of this call.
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
     * Each pair is upserted by CID inside one transaction, so a later pair with the same CID
     * overwrites an earlier one.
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
     * Upsert keyed by CID: the existing row is updated, and a row is inserted only when the update
     * touched none. Returns false instead of throwing on SQLException.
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
     * Returns true only when the stored ALERTED value is exactly 1. No row, NULL or any other
     * value gives false.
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
     * Upsert keyed by CTYPE, storing 1 for alerted and 0 otherwise. A SQLException skips the
     * commit and returns false.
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
     * Appends to out_list without clearing it and returns the number appended. Returns 0 for a
     * null list or an empty table, and -1 when SQLite throws.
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

            // SELECT * depends on the table's column order. Column 0 is not read, and columns 1 to
            // 7 map in order to title, description, URL, publication date, author, GUID and
            // category.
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
     * Replaces the table contents. The delete and the inserts share one transaction, so a
     * SQLException rolls back to the old rows.
     */
    public boolean setRssItemList(ArrayList<RSSTextView.RssItem> list) {
        // The loop walks a shallow copy, so adding to or removing from the caller's list during
        // the write does not affect it.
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
                    // When an insert returns -1 the loop stops, but the transaction is still
                    // committed with the rows inserted so far, and false is returned.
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
     * Upsert keyed by CID. Returns false when a SQLException skips the commit.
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
     * Adds to out_list keyed by CID, so an existing entry with the same CID is replaced. Rows with
     * NULL in either column are skipped and not counted. Returns 0 when the table is empty and -1
     * when SQLite throws.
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
     * Deletes every row without a transaction, and errors are only logged.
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
     * Any stored value other than "CONTENTS_LIST", apart from a missing value, selects
     * CONTENTS_LIST2.
     */
    private String getReadTargetContentsListTableFromDB() {
        String result = getAppData("CONTENT_LIST_READ_TARGET");
        if(result == null || result.equals("CONTENTS_LIST")) {
            return "CONTENTS_LIST";
        }
        return "CONTENTS_LIST2";
    }

    /**
     * The contents list lives in two tables. Readers use one while writes go to the other, and
     * this call swaps their roles. The write lock keeps the read and write target getters from
     * running during the swap. mCurrentReadTarget must already be set, because a null value throws
     * here.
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
            // The new target is stored before the field changes. If storing throws, the field
            // keeps its old value.
            setAppDataSafe("CONTENT_LIST_READ_TARGET", next);
            mCurrentReadTarget = next;
        } finally {
            mCurrentReadTargetWriteLock.unlock();
        }
    }

    private String getReadTargetContentsListTable() {
        mCurrentReadTargetReadLock.lock();
        try {
            return mCurrentReadTarget;
        } finally {
            mCurrentReadTargetReadLock.unlock();
        }
    }

    /**
     * This is always the table that is not the read target. A read target of "CONTENTS_LIST" gives
     * "CONTENTS_LIST2", and any other value gives "CONTENTS_LIST".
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
     * Returns null when the type has no entry in TagGroupDbNameList.
     */
    private static String getTagGroupDbNameByTagGroupType(SLIM_CONFIG.TagGroupType tagGroupType) {
        return TagGroupDbNameList.get(tagGroupType);
    }

    /**
     * sortKey is stored under the SORT_TYPE column.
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
}
