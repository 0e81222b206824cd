/*
 * Converts bookshelf sync data between the server's JSON format and immutable BookShelfJsonData
 * objects. The parse overloads decode raw bytes, a stream or a string into a map with JSONIC and
 * then funnel it into one private method, which builds a BookshelfInfo for each entry of
 * "shelves". generateShelfJson goes the other way: it writes a full record only for shelves
 * flagged as changed and a placeholder for the rest. Both directions put the main shelf first.
 * Shelf ids are lowercased when read and uppercased when written.
 */
package com.selletor.ebook.reader.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.bookshelf.Bookshelf.SortType;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.bookshelf.ShelfConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public final class BookShelfJsonTools
{
    static private final String LOGTAG = "BookShelfJsonTools:";
    
    /**
     * Id written for every MAIN shelf in generateShelfJson, whatever that shelf's own mId holds.
     */
    static private final String MAIN_SHELF_ID = "00000000-0000-0000-0000-000000000000";

    static public class BookShelfJsonData
    {
        /**
         * One shelf as read from or sent to the server; the contents list is wrapped unmodifiable
         * at construction.
         */
        static public class BookshelfInfo
        {
            static public enum ShelfType { MAIN, MY };

            /**
             * Set to false for every shelf built by parseShelfItemJson; generateShelfJson uses it
             * to choose between a full record and a placeholder.
             */
            public final Boolean mChanged;
            public final String mId;
            public final String mName;
            public final String mDescription;
            public final ShelfType mType;
            public final SortType mSortType;
            public final List<String> mContentsList;

            public BookshelfInfo(Boolean changed, String id, String name, String description,
                    ShelfType type, SortType sort, List<String> contentsList)
            {
                mChanged = changed;
                mId = id;
                mName = name;
                mDescription = description;
                mType = type;
                mSortType = sort;
                mContentsList = Collections.unmodifiableList(contentsList);
            }


            /**
             * Equality ignores mChanged. Two MAIN shelves pass the first test whatever their id,
             * name or description, while other pairs need equal id, name and description. Both
             * then need the same type and sort type and the same content ids in the same order, so
             * [a,b] and [b,a] are not equal.
             */
            @Override
            public boolean equals(Object obj)
            {
                if(!(obj instanceof BookshelfInfo)) {
                    return false;
                }
                BookshelfInfo bookShelfInfo = (BookshelfInfo)obj;

                if ( (this.mType == ShelfType.MAIN && bookShelfInfo.mType == ShelfType.MAIN ) ||
                        ( this.mId.equals(bookShelfInfo.mId)
                                && this.mName.equals(bookShelfInfo.mName)
                                && this.mDescription.equals(bookShelfInfo.mDescription)) ) {


                    if (!(this.mType == bookShelfInfo.mType
                            && this.mSortType == bookShelfInfo.mSortType)) {
                        return false;
                    }
                    List<String> myCid = this.mContentsList;
                    List<String> bookShelfInfoCid = bookShelfInfo.mContentsList;
                    if (myCid.size() != bookShelfInfoCid.size()) {
                        return false;
                    }
                    for (int i = 0; i < myCid.size(); i++) {
                        if (!myCid.get(i).equals(bookShelfInfoCid.get(i))) {
                            return false;
                        }
                    }
                    return true;

                }


                return false;
            }
        }


        /**
         * generateShelfJson compares against this exact instance with !=, so only this object
         * means unset; a separate new Date(0) is still formatted.
         */
        static public final Date UNSET_TIME_STAMP = new Date(0);

        public final Date mTimeStamp;
        /**
         * Filled from "sync_interval" on parse; generateShelfJson does not read it.
         */
        public final int mSyncInterval;
        public final List<BookshelfInfo> mBookshelfArray;

        public BookShelfJsonData(Date time, int interval, List<BookshelfInfo> bookshelfArray)
        {
            mTimeStamp = time;
            mSyncInterval = interval;
            mBookshelfArray = Collections.unmodifiableList(bookshelfArray);
        }
    }


    /**
     * A null array logs a warning and returns null instead of throwing; otherwise the bytes are
     * decoded as a stream.
     */
    static public BookShelfJsonData parseShelfJson(byte[] data, List<String> purchasedList, BookshelfDB bookshelfDB)
            throws JSONException, IOException, ParseException {


        if (data == null) {
            Log.w("PUBLIS", LOGTAG + "parseShelfJson() data == null");
            return null;
        }


        return parseShelfJson(new ByteArrayInputStream(data), purchasedList, bookshelfDB);

    }


	static public BookShelfJsonData parseShelfJson(String data, BookshelfDB bookshelfDB)
			throws JSONException, IOException, ParseException
	{
	    // The cast assumes the JSON root is an object; any other top-level value fails with
	    // ClassCastException.
	    @SuppressWarnings("unchecked")
	    Map<String, Object> root = (Map<String, Object>)JSON.decode(data);

        return parseShelfJson(root, bookshelfDB);
	}


	static public BookShelfJsonData parseShelfJson(InputStream source, List<String> purchasedList, BookshelfDB bookshelfDB)
			throws JSONException, IOException, ParseException
	{
	    Map<String, Object> root = (Map<String, Object>)JSON.decode(source);


        // The whole decoded root is logged twice, under two tags.
        Log.d("PUBLIS", LOGTAG + "parseShelfJson() root=" + root.toString());
        Log.d("DebugTrace", "parseShelfJson() returns root=" + root.toString());


	    return parseShelfJson(root, bookshelfDB);
	}


    @SuppressWarnings("unchecked")
    static private BookShelfJsonData parseShelfJson(Map<String, Object> root, BookshelfDB bookshelfDB)
            throws ParseException
    {

    
        // The formatter is fetched on each call rather than shared.
        SimpleDateFormat DATE_FORMATTER_FULL = DateUtils.getSimpleDataFormatFull();
	    // "timestamp" and "sync_interval" must both be present. A missing timestamp fails in
	    // parse, and a missing interval throws NullPointerException on intValue().
	    final Date timestamp = DATE_FORMATTER_FULL.parse((String)root.get("timestamp"));
	    // JSONIC decodes JSON numbers as BigDecimal, hence this cast; intValue drops any fraction,
	    // so 600.9 becomes 600.
	    final int interval = ((BigDecimal)root.get("sync_interval")).intValue();
	    final ArrayList<BookShelfJsonData.BookshelfInfo> shelflist = new ArrayList<BookShelfJsonData.BookshelfInfo>();
	    
	    final ArrayList<Object> jnode = (ArrayList<Object>)root.get("shelves");

	    // MAIN entries are inserted at index 0, so [MY a, MAIN m, MY b] becomes [m, a, b]. If
	    // several MAIN entries arrive, the last one read ends up first.
	    for (int i = 0; i < jnode.size(); i++) {
	        final BookShelfJsonData.BookshelfInfo info = parseShelfItemJson((Map<String, Object>)jnode.get(i), bookshelfDB);
	        if(info.mType == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN){
	            shelflist.add( 0, info );
	        } else {
	            shelflist.add(info);
	        }
	    }

        return new BookShelfJsonData(timestamp, interval, shelflist);
    }


    @SuppressWarnings("unchecked")
    static private BookShelfJsonData.BookshelfInfo parseShelfItemJson(Map<String, Object> jnode, BookshelfDB bookshelfDB)
    {
        // Lowercased so ids compare consistently no matter how the server cases them;
        // generateShelfJson uppercases them again.
        String id = ((String)jnode.get("id")).toLowerCase();
        String name = (String)jnode.get("name");
        String description = (String)jnode.get("description");
        String type = (String)jnode.get("type");

        // "sort_mode" is required, because equals is called on it. "recent_buy" and "series" map
        // to their types, and any other value, including "recent_read", falls back to
        // ShelfConfig.DEFAULT_SORT_TYPE.
        String sort = (String)jnode.get("sort_mode");
        SortType sorttype = ShelfConfig.DEFAULT_SORT_TYPE;
        if (sort.equals("recent_buy")) {
            sorttype = SortType.PURCHASED_DATE;
        } else if (sort.equals("series")) {
            sorttype = SortType.SERIES;
        }

        // Only "main_shelf" gives MAIN; any other non-null type string makes the shelf MY.
        BookShelfJsonData.BookshelfInfo.ShelfType shelftype = BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
        if (!type.equals("main_shelf")) {
            shelftype = BookShelfJsonData.BookshelfInfo.ShelfType.MY;
        }

        // A missing "contents" key yields an empty list, not null, so BookshelfInfo always holds a
        // list.
        ArrayList<Object> node = (ArrayList<Object>)jnode.get("contents");
        ArrayList<String> cidList = new ArrayList<String>();
        if (node != null) {
            for (int i = 0; i < node.size(); i++) {
                cidList.add((String)node.get(i));
            }
        }

        BookShelfJsonData.BookshelfInfo shelf =
                new BookShelfJsonData.BookshelfInfo(false, id,
                        name, description,
                        shelftype,
                        sorttype,
                        cidList);

        return shelf;
    }


    /**
     * A changed main shelf is sent with an empty name and description instead of its own.
     */
    static private void putMainShelfJson(Map<String, Object> node, BookShelfJsonData.BookshelfInfo shelf)
    {
        node.put("name", "");
        node.put("description", "");
    }


    /**
     * Unchanged shelves send every field except id and changed as null, so the server gets only
     * the id and the flag.
     */
    static private void putDummyShelfData(Map<String, Object> node)
    {
        node.put("name", null);
        node.put("description", null);
        node.put("type", null);
        node.put("contents", null);
        node.put("sort_mode", null);
    }


    static private void putShelfData(Map<String, Object> node, BookShelfJsonData.BookshelfInfo shelf)
    {
        node.put("name", shelf.mName);
        node.put("description", shelf.mDescription);

    }


    /**
     * Inverse of the type mapping in parseShelfItemJson; the default branch throws for any
     * constant other than the two known ones.
     */
    static private String convertShelfType(BookShelfJsonData.BookshelfInfo.ShelfType type)
    {
        final String ret;
        switch (type) {
        case MAIN:
            ret = "main_shelf";
            break;
        case MY:
            ret = "my_shelf";
            break;
        default:
            throw new IllegalStateException("can not found ShelfType type=" + type);
        }
        return ret;
    }


    /**
     * Every sort type other than PURCHASED_DATE and SERIES is sent as "recent_read". On parse,
     * "recent_read" becomes DEFAULT_SORT_TYPE, so a shelf keeps its sort type through a round trip
     * only if it used one of those three.
     */
    static private String convertSortType(SortType type)
    {
        final String ret;
        switch (type) {

        case PURCHASED_DATE:
            ret = "recent_buy";
            break;
        case SERIES:
            ret = "series";
            break;
        default:
            ret = "recent_read";
            break;
        }
        return ret;
    }


    static public String generateShelfJson(BookShelfJsonData data, BookshelfDB bookshelfdb) throws IOException
    {
        SimpleDateFormat DATE_FORMATTER_FULL = DateUtils.getSimpleDataFormatFull();

        Map<String, Object> root = new HashMap<String, Object>();

        // An unset timestamp is sent as an empty string rather than as a formatted epoch.
        String timestamp = "";
        if (data.mTimeStamp != BookShelfJsonData.UNSET_TIME_STAMP ) {
            timestamp = DATE_FORMATTER_FULL.format( data.mTimeStamp );
        }
        root.put("timestamp", timestamp);

        // The value sent is fixed at 600 no matter what data.mSyncInterval holds.
        root.put("sync_interval", 600);

        ArrayList<Object> shelves = new ArrayList<Object>();
        root.put("shelves", shelves);

        List<BookShelfJsonData.BookshelfInfo> shelfList = data.mBookshelfArray;
        for (int i = 0; i < shelfList.size(); i++) {
            Map<String, Object> node = new HashMap<String, Object>();

            BookShelfJsonData.BookshelfInfo shelf = shelfList.get(i);

            String id;
            if (shelf.mType == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                id = MAIN_SHELF_ID;
            } else {
                id = shelf.mId;
            }
            node.put("id", id.toUpperCase());

            // Sent as the number 1 or 0, not as a JSON boolean.
            node.put("changed", shelf.mChanged?1:0);

            if (shelf.mChanged) {
                if (shelf.mType == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                    putMainShelfJson(node, shelf);
                } else {
                    putShelfData(node, shelf);
                }
                node.put("type", convertShelfType(shelf.mType));

                // The unmodifiable list is placed straight into the map, and JSONIC encodes it as
                // an array of id strings.
                node.put("contents", shelf.mContentsList);
                node.put("sort_mode", convertSortType(shelf.mSortType));
            } else {
                putDummyShelfData(node);
            }

            // As in parsing, a MAIN node is inserted at index 0 so the main shelf leads the array.
            if (shelf.mType == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                shelves.add(0, node);
            } else {
                shelves.add(node);
            }
        }

        String ret = JSON.encode(root);

        Log.d("PUBLIS", LOGTAG + "#generateShelfJson() ret=" + ret);

        return ret;
    }
}
