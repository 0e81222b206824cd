/*
 * Mutable holder of a content item's catalog data in flat public fields, used as the form stored
 * in the database. Both set overloads assign every field and return this so calls can be chained.
 * One takes each value as a separate parameter; the other copies the values from an
 * MGOnlineContentsListItem through its getters and public fields.
 */
package com.selletor.ebook.reader.common;

import java.util.ArrayList;
import java.util.Date;

public class MGOnlineContentsListItemForDBStore
{
	public String mContentID;
	public int mVolume;
    public String mTags;
    public String mSeries;
    public boolean mLookInside;
    public boolean mPurchased;
    public String mProductId;
    public String mTitle;
    public String mPrice;
    public int mCurrency; 

    public String mPublisher2;
    public String mMagazine;
    public String mBookSize2;
    public boolean mSupportReadingAloud;

    public MGOnlineContentsListItem.TagGroup[] mTagGroup;

    public boolean mAvailable;
    
	public Date mPurchasedDate;
	public Date mFreePeriodStart;
	public Date mFreePeriodEnd;
	public Date mDeliverStart;
	
	public int mContentFormat;
	/**
	 * Several parameters land under other field names: bookKey goes to mProductId, eBookTitle to
	 * mTitle2, coveImagePathOrFileName to mCoverFileName and cutDescription to mDescription2.
	 */
	public MGOnlineContentsListItemForDBStore set(String contentID, String bookKey, String title,
			String eBookTitle, String coveImagePathOrFileName, long coverImageTimeStamp,
			String description, String cutDescription, String price, int currency,
			boolean purchased, String contentVer, String tags, String series,
			int volume, String author, String author2, String publisher, int rating, String genre,
			String preview, Date purchasedDate, Date freePeriodStart, Date freePeriodEnd, boolean 
			looksInside, int mSortCode, Date deliverStart, String publisher2, String magazine,
			String bookSize2, boolean supportReadingAloud, String storeUrl, String subsequentId,
			ArrayList<MGOnlineContentsListItem.TagGroup> tagGroup, boolean available, 
			int contentFormat, int v1Page, boolean isTradePaper)
	{
		mContentID = contentID;
		mProductId = bookKey;
		mTitle = title;
		mTitle2 = eBookTitle;
		mCoverFileName = coveImagePathOrFileName;
		mCoverTimeStamp = coverImageTimeStamp;
		mDescription = description;
		this.mDescription2 = cutDescription;
		this.mPrice = price;
		this.mCurrency = currency;
		mPurchased = purchased;
		mContentVer = contentVer;
		mTags = tags;
		mSeries = series;
		mVolume = volume;
		mAuthor = author;
		mAuthor2 = author2;
		mPublisher = publisher;
		mRating = rating;
		mGenre = genre;
		mPreview = preview;
		mPurchasedDate = purchasedDate;
		mFreePeriodStart = freePeriodStart;
		mFreePeriodEnd = freePeriodEnd;
		mLookInside = looksInside;
		// The parameter named mSortCode hides the field, so the field has to be reached through
		// this.
		this.mSortCode = mSortCode;
		mDeliverStart = deliverStart;
		// Cleared first so that a reused instance does not keep an earlier item's tag groups when
		// tagGroup is null. A non-null list is copied into a new array, and an empty list gives an
		// empty array rather than null. Later changes to the list do not reach this object,
		// although the TagGroup elements are shared.
		mTagGroup = null;
		if(tagGroup != null)
		{
			mTagGroup = tagGroup.toArray(new MGOnlineContentsListItem.TagGroup[0]);
		}
		mAvailable = available;
		mContentFormat = contentFormat;
		mV1Page = v1Page;
		mPublisher2 = publisher2;
		mMagazine = magazine;
		mBookSize2 = bookSize2;
		mSupportReadingAloud = supportReadingAloud;
		mStoreUrl = storeUrl;
		mSubsequentId = subsequentId;
		mIsTradePaper = isTradePaper;
		return this;
	}

	/**
	 * Unlike the list overload, this one assigns the item's tag-group array by reference, so this
	 * object and the item share it.
	 */
	public MGOnlineContentsListItemForDBStore set(MGOnlineContentsListItem item)
	{
		mContentID = item.mContentID;
		mProductId = item.getProductId();
		mTitle = item.getTitle();
		mTitle2 = item.getTitle2();
		mCoverFileName = item.getCoverFileName();
		mCoverTimeStamp = item.getCoverTimeStamp();
		mDescription = item.getDescription();
		this.mDescription2 = item.getDescription2();
		this.mPrice = item.getPrice();
		this.mCurrency = item.getCurrency();
		mPurchased = item.isPurchased();
		mContentVer = item.getContentVer();
		mTags = item.getTags();
		mSeries = item.getSeries();
		mVolume = item.mVolume;
		mAuthor = item.getAuthor();
		mAuthor2 = item.getAuthor2();
		mPublisher = item.getPublisher();
		mRating = item.mRating;
		mGenre = item.getGenre();
		mPreview = item.getPreview();
		mPurchasedDate = item.getPurchasedDate();
		mFreePeriodStart = item.getFreePeriodStart();
		mFreePeriodEnd = item.getFreePeriodEnd();
		mLookInside = item.hasLookInside();
		mSortCode = item.mSortCode;
		mDeliverStart = item.mDeliverStart;
		mTagGroup = item.mTagGroup;
		mAvailable = item.mAvailable;
		// The stored format comes from the item's mLatestContentFormat.
		mContentFormat = item.mLatestContentFormat;
		mV1Page = item.mV1Page;
		mPublisher2 = item.getPublisher2();
		mMagazine = item.getMagazine();
		mBookSize2 = item.getBookSize2();
		mSupportReadingAloud = item.isSupportReadingAloud();
		mStoreUrl = item.getStoreUrl();
		mSubsequentId = item.getSubsequentId();
		mIsTradePaper = item.isTradePaper();
		return this;
	}
	
	/**
	 * These fields are declared after the methods but are assigned by both set overloads like the
	 * ones above.
	 */
	public int mV1Page; 
	public int mSortCode;
	public String mContentVer;
	public String mCoverFileName;
	public long mCoverTimeStamp;
	public String mAuthor2;
	public String mDescription;
	public String mDescription2;
	public String mTitle2;
	public String mAuthor;
	public String mPublisher;
	public String mGenre;
	public String mPreview;
	public int mRating;
	public String mSubsequentId;
	public String mStoreUrl;
	public boolean mIsTradePaper;
}
