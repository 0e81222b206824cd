package com.selletor.ebook.reader.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;
import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.bookshelf.Magazineshelf;
import java.util.ArrayList;
import java.util.List;

/**
 * Each database method brackets its work between pushReferenceCount and popReferenceCount, with
 * the pop in a finally block. An exception thrown after the push still releases the count. Writes
 * run inside a transaction that keeps its changes only if setTransactionSuccessful was reached
 * before endTransaction.
 */
public class MGDatabaseManager {

    /**
     * sql_param is pasted into the SQL as a column name, because a column cannot be a bound
     * parameter. Callers pass the fixed column names used by the setters. Returns null when no row
     * exists for the CID or the column is NULL.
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

    public boolean setJarLastModifiedSafe(String content_id, String last_mod) {
        return setLastModifiedSafe(content_id, "JARLMD", last_mod);
    }

    public boolean setRssLastModified(String content_id, String last_mod) {
        return setLastModifiedSafe(content_id, "RSSLMD", last_mod);
    }

    /**
     * Upsert: an update by CID, then an insert only if no row matched. On an existing row, only
     * the named column changes, so JARLMD and RSSLMD can be set independently. On SQLException the
     * transaction is not marked successful, so nothing is kept and false is returned.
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
     * True only when a row exists and CHANGED is exactly 1. A missing row, NULL or any other value
     * gives false.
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
     * Returns the UUID of every row regardless of its CHANGED value. The list is empty when the
     * table is empty.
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
     * Upsert that sets CHANGED to 1 for the UUID. Returns false if an SQLException rolled it back.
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
     * Uses the same BOOKSHELF_INFO_CHANGED table as setBookshelfChanged, so book and magazine
     * shelves share one change flag per UUID.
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
     * Clears every change flag except the one for the fixed UUID that setMagazineshelfList uses.
     * That flag survives a full reset.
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
     * Removes the flag row for one UUID; isBookshelfChanged then returns false for it. An
     * SQLException is not caught here and reaches the caller after the rollback.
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
     * Upsert keyed by UUID. Sort and shelf type enums are stored as their indexOf numbers and read
     * back with valueOf in getBookshelfList.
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
     * Writes to the same BOOKSHELF_INFO table as book shelves, told apart only by the shelf type.
     * No permission value is passed here.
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
     * Shelf types 1 and 2 are book shelves; type 3 rows belong to getMagazineshelfList.
     */
    private ArrayList<Bookshelf> getBookshelfList(SQLiteDatabase db) {
        ArrayList<Bookshelf> list = new ArrayList<Bookshelf>();
        // SELECT * is read by position: 0 UUID, 1 name, 2 description, 3 sort type, 4 shelf type.
        // Changing the table's column order breaks this mapping.
        Cursor c = db.rawQuery("SELECT * FROM BOOKSHELF_INFO"
                + " WHERE SHELF_TYPE=? OR SHELF_TYPE=?"
                , new String[]{ String.valueOf(1)
                , String.valueOf(2)});
        try {
            if (c.moveToFirst()) {
                do {
                    // Rows missing a UUID, name or description are skipped. Inside do-while,
                    // continue jumps to moveToNext, so the loop still advances.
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
                    // Permission is true only when column 5 holds exactly 1; 0, other numbers and
                    // NULL all give false.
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
     * The delete and inserts are committed only when setBookshelfList returns true. Otherwise
     * endTransaction rolls them all back.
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
     * Commits only when setMagazineshelfList returns true; otherwise all its updates and inserts
     * are rolled back.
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
     * Replaces all shelves of type 1 and 2 with the list. Type 3 magazine rows are left untouched.
     * An empty list deletes every book shelf.
     */
    private boolean setBookshelfList(SQLiteDatabase db, ArrayList<Bookshelf> list) {
        boolean ret = false;
        try {
            String whereClause = "SHELF_TYPE=? OR SHELF_TYPE=?";
            String[] whereArgs = new String[]{
                    String.valueOf(1),
                    String.valueOf(2)};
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
     * Every entry updates the one row whose UUID is the fixed value below, not a row keyed by the
     * entry's own UUID. With several entries, each overwrites that row and the last one wins.
     * Unlike setBookshelfList, no rows are deleted first.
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
                // With removeSort set, SORT_TYPE is dropped so an update keeps the sort order
                // already stored.
                if (removeSort == true)
                    values.remove("SORT_TYPE");
                int col = db.update("BOOKSHELF_INFO", values, whereClause_buf.toString(), null);
                // No row for the fixed UUID yet, so one is created. SORT_TYPE is forced to 1 for
                // the new row, whether or not removeSort was set.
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
     * Same query as getContentIDList; magazine shelves share BOOKSHELF_CONTENT_LIST with book
     * shelves.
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
     * Reads only the local table. An SQLException is logged and the items collected so far are
     * returned, possibly none.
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
     * The old list is removed by deleteContentIDListSafeBy in its own, already finished
     * transaction. A failure during the inserts below therefore leaves the shelf with only part of
     * the new list, or none of it. cidList is inserted as given, duplicates included.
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
     * Hidden marks in SHELF_HIDE_CID are keyed by CID alone. Only CIDs currently listed for this
     * shelf in BOOKSHELF_CONTENT_LIST are unmarked first. Hidden CIDs that belong only to other
     * shelves stay hidden.
     */
    public boolean setHiddenContentIDListSafe(String uuid, ArrayList<String> cidList) {
        boolean ret = false;

        pushReferenceCount();
        try {
            //Reset table
            ArrayList<String> cidListByUUID = getContentIDList(uuid);
            // Each delete runs in its own transaction, so these removals are committed before the
            // inserts below begin.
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
     * Always returns true; deleteHiddenContentIDListSafeBy catches and logs its own SQLException.
     */
    public boolean clearHiddenContentIDListSafe() {
        deleteHiddenContentIDListSafeBy();
        return true;
    }

    public ArrayList<String> getHiddenCID() {
        ArrayList<String> list = new ArrayList<>();
        pushReferenceCount();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM SHELF_HIDE_CID";
        Cursor c = db.rawQuery(query, null);
        try {
            if (c.moveToFirst()) {
                do {
                    // Rows with a NULL CID are skipped; continue still advances via moveToNext.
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

    public void deleteHiddenContentIDListSafeBy() {
        pushReferenceCount();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The transaction is marked successful only when rows were removed. With zero rows
                // there is nothing to roll back, so the outcome is the same.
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
     * All CIDs go in one transaction: an SQLException discards every insert from this call. An
     * empty list commits nothing and returns true.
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

    private void addContentId(SQLiteDatabase db, String uuid, String cid) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("UUID", uuid);
        values.put("CID", cid);
        db.insert("BOOKSHELF_CONTENT_LIST", null, values);
    }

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
     * Removes the CID from every shelf's content list, not just one shelf.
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
}
