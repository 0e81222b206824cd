/*
 * Decodes a JSON array of per-content user records with JSONIC and hands them out one at a time as
 * UserContentsDependedItem values. parseUserContentsListJson decodes the whole byte array up
 * front. The parser then works as a cursor: hasNext tests the position, getNext converts the
 * current map and advances, and setFirst rewinds to the start. An entry missing a required key or
 * with an unparsable purchase date yields null but is still consumed, so a null from getNext does
 * not by itself mean the end of the list.
 */
package com.selletor.ebook.reader.common.util;

import android.util.Log;

import com.talbeza.android.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class UserContentsJsonTools {

	/**
	 * Decoding errors from the constructor propagate to the caller; no entries are converted until
	 * getNext is called.
	 */
	public static UserContentsDependedListParser parseUserContentsListJson(byte[] in) throws JSONException, IOException {
		UserContentsDependedListParser p = new UserContentsDependedListParser(in);
		return p;
	}

    public static class UserContentsDependedListParser {
        /**
         * Holds the decoded top-level array; each element is cast to a Map when read.
         */
        private final ArrayList<Object> mList;
        /**
         * Index of the next element getNext will read, from 0 up to mList.size().
         */
        private int mPosition;

        @SuppressWarnings("unchecked")
        UserContentsDependedListParser(byte[] in) throws JSONException, IOException {
        	// The cast requires the decoded top-level value to be a list, so a JSON object or
        	// scalar at the top fails here.
        	mList =
	        	(java.util.ArrayList<Object>)JSON.decode(
                        				new ByteArrayInputStream(in));
        	// Logs the whole decoded list at debug level.
        	Log.d("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() in=" + mList.toString());
        	mPosition = 0;
        }

        public boolean hasNext() {
        	return (mPosition < mList.size());
        }

        public void setFirst() {
        	mPosition = 0;
        }

        @SuppressWarnings("unchecked")
		public UserContentsDependedItem getNext() {
        	// At the end of the list this returns null, the same value used for a rejected entry;
        	// callers tell the two apart with hasNext.
        	if(hasNext()==false) {
        		return null;
        	}

        	UserContentsDependedItem result = null;

        	Map<String,Object> item = (Map<String,Object>)mList.get(mPosition);
        	// The position advances before validation, so a rejected entry is skipped on the next
        	// call instead of being read again.
        	mPosition++;

        	// Each required key is checked in turn, and the first missing key ends the call with
        	// an error log and null.
        	if (item.containsKey("content_id")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() content_id=null");
        		return null;
        	}
        	String cid = (String)item.get("content_id");

        	if (item.containsKey("shared")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() shared=null");
        		return null;
        	}
        	boolean shared = (Boolean)item.get("shared");

        	if (item.containsKey("available")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() available=null");
        		return null;
        	}
        	boolean avilable = (Boolean)item.get("available");

        	if (item.containsKey("content_price")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() content_price=null");
        		return null;
        	}
        	String price = (String)item.get("content_price");

        	if (item.containsKey("content_currency")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() content_currency=null");
        		return null;
        	}
        	// Maps the currency code to an int: "USD" gives 1, and any other string, e.g. "JPY",
        	// gives 0.
        	int currency = 0;
        	String currencyStr = (String)item.get("content_currency");
        	if (currencyStr.equals("USD"))
        		currency = 1;

        	if (item.containsKey("content_purchased_date")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() content_purchased_date=null");
        		return null;
        	}
        	Date purchasedData;
			try {
				// The date text is parsed with the format returned by
				// DateUtils.getSimpleDataFormatFull(); text that does not fit that format prints
				// the stack trace and rejects the entry.
				purchasedData = DateUtils.getSimpleDataFormatFull()
						.parse((String)item.get("content_purchased_date"));
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}

        	if (item.containsKey("associated_with_app")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() associated_with_app=null");
        		return null;
        	}
        	boolean associatedWithApp = (Boolean)item.get("associated_with_app");

        	if (item.containsKey("owned_contents")==false) {
        		Log.e("PUBLIS", "UserContentsJsonTools#parseUserContentsListJson() owned_contents=null");
        		return null;
        	}
        	// Unchecked cast: the list's elements are taken as strings without being checked.
        	List<String> ownedContents = (List<String>)item.get("owned_contents");

        	result = new UserContentsDependedItem(cid, shared, avilable,
        									price, currency, purchasedData,
        									associatedWithApp, ownedContents);

        	return result;
        }

        /**
         * Final fields hold one accepted entry; ownedContents is the list object taken from the
         * decoded JSON, not a copy.
         */
        public static class UserContentsDependedItem {
        	public final String cid;
        	public final boolean shared;
        	public final boolean avilable;
        	public final String price;
        	public final int currency;
        	public final Date purchasedData;
        	public final boolean associatedWithApp;
        	public final List<String> ownedContents;

        	UserContentsDependedItem(String cid, boolean shared, boolean avilable,
        			String price, int currency, Date purchasedData,
        			boolean associatedWithApp, List<String> ownedContents) {
        		this.cid = cid;
        		this.shared = shared;
        		this.avilable = avilable;
        		this.price = price;
        		this.currency = currency;
        		this.purchasedData = purchasedData;
        		this.associatedWithApp = associatedWithApp;
        		this.ownedContents = ownedContents;
        	}
        }
    }
}
