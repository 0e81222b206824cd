package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The static helpers take an already open database and do no reference counting or transaction
 * handling of their own. The public methods wrap them with both.
 */
public class MGDatabaseManager {

    /**
     * 再開ページデータ（拡張データ付き）を保持するクラス。
     */
    public static class ResumePageData {
        /**
         * All fields are final, so an instance never changes after construction. Values read from
         * the database use -1 for a missing number and "" for a missing reference.
         */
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
        // Each push is matched by the pop in the finally block on every exit path, including early
        // returns and exceptions.
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                col = db.delete("DOWNLOAD_LIST", "CID=?", new String[] { String.valueOf(content_id) });
                // Commits only when at least one row was removed. Deleting nothing ends the
                // transaction without success, which leaves the data the same either way.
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
                // As above, an empty table ends the transaction without marking it successful.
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
        // getResumePageWithEx pushes and pops again inside this pair, so the calls nest.
        pushReferenceCount();
        try {
            ResumePageData data = getResumePageWithEx(content_id);
            // Never null here: getResumePageWithEx returns the found data, the -1 not-found
            // values, or the error values.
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
            // On query failure the page is 1 with extras 0, which can be told apart from the
            // not-found -1.
            ret = new ResumePageData(1, 0, 0, 0, "");
        } finally {
            popReferenceCount();
        }
        return(ret);
    }

    private static ResumePageData getResumePageWithEx(SQLiteDatabase db, String content_id) {
        // -1 in every numeric field with an empty reference means no row exists for this CID. A
        // NULL column in an existing row keeps its own -1 default.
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

    private static List<String> getResumePageCidList(SQLiteDatabase db) {
        ArrayList<String> ret = new ArrayList<String>();
        String sql = new String("SELECT CID FROM RESUME_PAGE");
        Cursor c = db.rawQuery(sql, null);
        try {
            // Returns null, not an empty list, when the table has no rows, so callers must check
            // for null. getBookMarkPageCidListSafe returns an empty list in the same case.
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
                    // An empty table yields an empty map, not null.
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
                    // A NULL CID is stored under the null key, which HashMap allows. Rows sharing
                    // a CID overwrite one another, and the last row read wins.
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
                // Reached even when an item's write failed, because the per-item helper logs and
                // swallows its own exceptions.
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
                    // Only EX1, EX2, EX3 and PAGEREF are compared; PAGE is not. An entry that
                    // differs only in page number counts as unchanged. A CID with no row at all
                    // also gives zero results and counts as a change.
                    sql_buf.append(" AND EX1='");
                    sql_buf.append(data.mEx1);
                    sql_buf.append("' AND EX2='");
                    sql_buf.append(data.mEx2);
                    sql_buf.append("' AND EX3='");
                    sql_buf.append(data.mEx3);
                    sql_buf.append("' AND PAGEREF");
                    String wherePageRef;
                    // SQL '=' never matches NULL, so a null reference must use IS NULL to find
                    // rows stored with a null PAGEREF.
                    if (data.mPageRef == null) {
                        wherePageRef = " IS NULL";
                    } else {
                        wherePageRef = "=?";
                        args.add(data.mPageRef);
                    }
                    sql_buf.append(wherePageRef);
                    sql_buf.append(";");
                    String sql = sql_buf.toString();
                    Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
                    try {
                        c.moveToFirst();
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
                // The first mismatch stops the scan, and the whole list is written, not just the
                // differing entry. The write goes through the public method, which takes its own
                // reference and begins its own transaction while this one is still open.
                if (isUpdate) {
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

        // Update first and insert only when no row has this CID, so a CID gets at most one new row
        // per call. Exceptions are logged and not rethrown, so a caller's transaction is still
        // marked successful after a failed write.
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
        // Runs inside whatever transaction the caller has open and begins none itself.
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

        // An empty list returns false before any reference is taken.
        if( bookmark_list.isEmpty() ){
            return(b_result);
        }

        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // 1 adds or updates every item, and any other value deletes them. All items share
                // one transaction, so a failure on any item rolls back the whole batch and returns
                // false.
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

        // Must produce the same ID as createBookmarkId, or the delete matches no row.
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

    private static int getBookmarkListSafe(SQLiteDatabase db,
            List<BookMarkListItem> bookmark_list, String content_id) {
        int row = 0;
        String sql;
        String[] args;
        // A null content ID selects the bookmarks of all contents.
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

            // Items are appended to the caller's list, which is not cleared first. The return
            // value counts only the rows from this query.
            do {
                BookMarkListItem bookmark = new BookMarkListItem();
                // NULL columns leave the item's own defaults in place.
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
                // On SQLException the transaction rolls back, leaving the earlier table contents
                // intact, and the method returns false.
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

    private static boolean updateBookMarkInfosSafe(SQLiteDatabase db,
            List<BookMarkListItem> bookmark_list) {

        boolean isUpdate = false;

        Cursor c = db.rawQuery("SELECT BID FROM BOOKMARK_PAGE", null);
        try {
            c.moveToFirst();
            // The count covers the whole BOOKMARK_PAGE table, not just one content, so the list is
            // expected to hold every bookmark of every content. Any difference in count triggers a
            // full rewrite without checking individual rows.
            if (c.getCount() != bookmark_list.size()) {
                isUpdate = true;
            }
        } finally {
            c.close();
        }

        if (!isUpdate) {
            // 問い合わせする。
            for (BookMarkListItem bookmark : bookmark_list) {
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

    private static boolean setBookMarkInfosSafe(SQLiteDatabase db,
            List<BookMarkListItem> bookmark_list) {
        // Clears the entire table, including contents that are not in the list, and then
        // re-inserts the list. Inside updateBookMarkInfos the clear and the inserts share one
        // transaction, so they commit or roll back together.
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
                    // Keeps each CID once, in first-seen order. contains() makes this quadratic in
                    // the row count.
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

    private static boolean setBookMarkPageSafe(SQLiteDatabase db, BookMarkListItem bookmark)  throws SQLException {

        boolean b_result = false;
        int col = 0;
        // The bookmark ID is the content ID followed by the decimal time, with no separator. For
        // example, CID "A10" and time 1500 give "A101500".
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

          // Returns true only when a new row was inserted; updating an existing bookmark returns
          // false. The insert's own result is not checked.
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
                // Both tables are cleared in one transaction. With no catch, a failure rolls back
                // both and the exception reaches the caller.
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
     * deleteBookMarkPageSafe builds the same string inline, so the two must stay in step. A null
     * time appends the text "null".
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
}
