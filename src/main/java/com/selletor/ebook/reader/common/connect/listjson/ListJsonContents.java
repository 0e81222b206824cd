/*
 * Holds one content record from the full list response as JSONIC decodes it: identifiers for each
 * store, version data, display text, price, purchase state, genre, series, sort order, delivery
 * date, availability and cover, preview and look-inside fields. Most values stay as the strings
 * the server sent, with no parsing or validation here. The sort code is an int and availability is
 * a boolean. latestVersions maps string keys to the same resolution type used at the top level.
 * toString gives a one-line log form in declaration order.
 */
package com.selletor.ebook.reader.common.connect.listjson;

import java.util.HashMap;

public class ListJsonContents {
	private String mContentId;
	private String mItunesProductId;
	private String mAndroidProductId;
	private String mContentVersion;
	/**
	 * Keys are strings from the response, and each value is a ListJsonResolution with four int
	 * fields.
	 */
	private HashMap<String, ListJsonResolution> mLatestVersions;
	private String mContentName;
	private String mContentName2;
	private String mContentVolume;
	private String mContentAuthor;
	private String mContentAuthor2;
	private String mContentIsbn;
	private String mContentDescription;
	private String mContentDescription2;
	/**
	 * Price, currency, purchase flag and dates are all kept as raw strings, so any numeric or date
	 * handling must happen in the caller.
	 */
	private String mContentPrice;
	private String mContentCurrency;
	private String mContentPurchased;
	private String mContentPurchasedDate;
	private String mContentGenre;
	private String mContentSeries;
	/**
	 * This is a primitive, so it reads 0 until set, with no distinction between an absent value
	 * and an explicit 0.
	 */
	private int mContentSortCode;
	private String mContentDeliverStartDate;
	/**
	 * This is a primitive, so it reads false until set.
	 */
	private boolean mAvailable;
	private String mContentCoverUrl;
	private String mContentCoverTimestamp;
	private String mContentPreview;
	private String mContentLookInside;
	
	public String getContentId() {
		return mContentId;
	}
	public void setContentId(String contentId) {
		mContentId = contentId;
	}
	public String getItunesProductId() {
		return mItunesProductId;
	}
	public void setItunesProductId(String itunesProductId) {
		mItunesProductId = itunesProductId;
	}
	public String getAndroidProductId() {
		return mAndroidProductId;
	}
	public void setAndroidProductId(String androidProductId) {
		mAndroidProductId = androidProductId;
	}
	public String getContentVersion() {
		return mContentVersion;
	}
	public void setContentVersion(String contentVersion) {
		mContentVersion = contentVersion;
	}
	/**
	 * Returns the stored map itself, so changes made through it affect this record.
	 */
	public HashMap<String, ListJsonResolution> getLatestVersions() {
		return mLatestVersions;
	}
	/**
	 * Stores the given map reference as is, without copying it.
	 */
	public void setLatestVersions(HashMap<String, ListJsonResolution> latestVersions) {
		mLatestVersions = latestVersions;
	}
	public String getContentName() {
		return mContentName;
	}
	public void setContentName(String contentName) {
		mContentName = contentName;
	}
	public String getContentName2() {
		return mContentName2;
	}
	public void setContentName2(String contentName2) {
		mContentName2 = contentName2;
	}
	public String getContentVolume() {
		return mContentVolume;
	}
	public void setContentVolume(String contentVolume) {
		mContentVolume = contentVolume;
	}
	public String getContentAuthor() {
		return mContentAuthor;
	}
	public void setContentAuthor(String contentAuthor) {
		mContentAuthor = contentAuthor;
	}
	public String getContentAuthor2() {
		return mContentAuthor2;
	}
	public void setContentAuthor2(String contentAuthor2) {
		mContentAuthor2 = contentAuthor2;
	}
	public String getContentIsbn() {
		return mContentIsbn;
	}
	public void setContentIsbn(String contentIsbn) {
		mContentIsbn = contentIsbn;
	}
	public String getContentDescription() {
		return mContentDescription;
	}
	public void setContentDescription(String contentDescription) {
		mContentDescription = contentDescription;
	}
	public String getContentDescription2() {
		return mContentDescription2;
	}
	public void setContentDescription2(String contentDescription2) {
		mContentDescription2 = contentDescription2;
	}
	public String getContentPrice() {
		return mContentPrice;
	}
	public void setContentPrice(String contentPrice) {
		mContentPrice = contentPrice;
	}
	public String getContentCurrency() {
		return mContentCurrency;
	}
	public void setContentCurrency(String contentCurrency) {
		mContentCurrency = contentCurrency;
	}
	public String getContentPurchased() {
		return mContentPurchased;
	}
	public void setContentPurchased(String contentPurchased) {
		mContentPurchased = contentPurchased;
	}
	public String getContentPurchasedDate() {
		return mContentPurchasedDate;
	}
	public void setContentPurchasedDate(String contentPurchasedDate) {
		mContentPurchasedDate = contentPurchasedDate;
	}
	public String getContentGenre() {
		return mContentGenre;
	}
	public void setContentGenre(String contentGenre) {
		mContentGenre = contentGenre;
	}
	public String getContentSeries() {
		return mContentSeries;
	}
	public void setContentSeries(String contentSeries) {
		mContentSeries = contentSeries;
	}
	public int getContentSortCode() {
		return mContentSortCode;
	}
	public void setContentSortCode(int contentSortCode) {
		mContentSortCode = contentSortCode;
	}
	public String getContentDeliverStartDate() {
		return mContentDeliverStartDate;
	}
	public void setContentDeliverStartDate(String contentDeliverStartDate) {
		mContentDeliverStartDate = contentDeliverStartDate;
	}
	public boolean isAvailable() {
		return mAvailable;
	}
	public void setAvailable(boolean available) {
		mAvailable = available;
	}
	public String getContentCoverUrl() {
		return mContentCoverUrl;
	}
	public void setContentCoverUrl(String contentCoverUrl) {
		mContentCoverUrl = contentCoverUrl;
	}
	public String getContentCoverTimestamp() {
		return mContentCoverTimestamp;
	}
	public void setContentCoverTimestamp(String contentCoverTimestamp) {
		mContentCoverTimestamp = contentCoverTimestamp;
	}
	public String getContentPreview() {
		return mContentPreview;
	}
	public void setContentPreview(String contentPreview) {
		mContentPreview = contentPreview;
	}
	public String getContentLookInside() {
		return mContentLookInside;
	}
	public void setContentLookInside(String contentLookInside) {
		mContentLookInside = contentLookInside;
	}
	
	@Override
    public String toString () {
    	// String fields print "null" when unset. latestVersions is skipped entirely when null.
    	// Sort code and availability always print because they are primitives.
    	StringBuilder sb = new StringBuilder();
    	sb.append("mContentId:");
    	sb.append(mContentId);
    	sb.append(", ");
    	sb.append("mItunesProductId:");
    	sb.append(mItunesProductId);
    	sb.append(", ");
    	sb.append("mAndroidProductId:");
    	sb.append(mAndroidProductId);
    	sb.append(", ");
    	sb.append("mContentVersion:");
    	sb.append(mContentVersion);
    	sb.append(", ");
    	if (mLatestVersions != null) {
    		sb.append("mLatestVersions:");
        	sb.append(mLatestVersions.toString());
        	sb.append(", ");
    	}
    	sb.append("mContentName:");
    	sb.append(mContentName);
    	sb.append(", ");
    	sb.append("mContentName2:");
    	sb.append(mContentName2);
    	sb.append(", ");
    	sb.append("mContentVolume:");
    	sb.append(mContentVolume);
    	sb.append(", ");
    	sb.append("mContentAuthor:");
    	sb.append(mContentAuthor);
    	sb.append(", ");
    	sb.append("mContentAuthor2:");
    	sb.append(mContentAuthor2);
    	sb.append(", ");
    	sb.append("mContentIsbn:");
    	sb.append(mContentIsbn);
    	sb.append(", ");
    	sb.append("mContentDescription:");
    	sb.append(mContentDescription);
    	sb.append(", ");
    	sb.append("mContentDescription2:");
    	sb.append(mContentDescription2);
    	sb.append(", ");
    	sb.append("mContentPrice:");
    	sb.append(mContentPrice);
    	sb.append(", ");
    	sb.append("mContentCurrency:");
    	sb.append(mContentCurrency);
    	sb.append(", ");
    	sb.append("mContentPurchased:");
    	sb.append(mContentPurchased);
    	sb.append(", ");
    	sb.append("mContentPurchasedDate:");
    	sb.append(mContentPurchasedDate);
    	sb.append(", ");
    	sb.append("mContentGenre:");
    	sb.append(mContentGenre);
    	sb.append(", ");
    	sb.append("mContentSeries:");
    	sb.append(mContentSeries);
    	sb.append(", ");
    	sb.append("mContentSortCode:");
    	sb.append(String.valueOf(mContentSortCode));
    	sb.append(", ");
    	sb.append("mContentDeliverStartDate:");
    	sb.append(mContentDeliverStartDate);
    	sb.append(", ");
    	sb.append("mAvailable:");
    	sb.append(String.valueOf(mAvailable));
    	sb.append(", ");
    	sb.append("mContentCoverUrl:");
    	sb.append(mContentCoverUrl);
    	sb.append(", ");
    	sb.append("mContentCoverTimestamp:");
    	sb.append(mContentCoverTimestamp);
    	sb.append(", ");
    	sb.append("mContentPreview:");
    	sb.append(mContentPreview);
    	sb.append(", ");
    	sb.append("mContentLookInside:");
    	sb.append(mContentLookInside);
        return sb.toString();
    }
}
