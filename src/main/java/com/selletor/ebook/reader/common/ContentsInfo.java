/*
 * A plain data holder for one content item's metadata, filled once through the constructor and
 * then read through public fields. Most fields are final. The current page number, the look-inside
 * flag and the two permission bounds are volatile, so writes from one thread are seen by readers
 * on others. The permission bounds are not constructor parameters and start at
 * PERMISSION_UNCHECKED.
 */
package com.selletor.ebook.reader.common;

import java.util.ArrayList;
import java.util.Date;

/**
 * This struct holds information of a contents.
 *
 */
public class ContentsInfo {
	public final String mVersion;
	public final String mLastUpdate;
	public final String mContentID;
	public final String mContentVer;
	public final String mContentName;
	public final String mDescription;
	public final int mContentFormat;
	public final Boolean mUseMultiLanguage;
	public final ArrayList<String> mLanguage;
	public final Boolean mUseIndexView;
	public final ArrayList<Integer> mIndex;
	public final Boolean mUseDailyContent;
	public final ArrayList<Integer> mDailyPage;
	public final ArrayList<Integer> mDailyIndex;
	public final String mCoverFileName;
	public final String mCoverSuffix;
	public final int mOrientation;
	/**
	 * Mutable, unlike the final fields; first set from the constructor's pageNum and may change
	 * later.
	 */
	public volatile int mPageNum;
	/**
	 * Not a constructor parameter; every instance starts with it false.
	 */
	public volatile boolean mLookInside = false;
	public final int mScrollMode;
	public final String mImageFileName;
	public final String mImageSuffix;
	public final String mTextFileName;
	public final String mTextSuffix;
	public final String mJsonSuffix;
	public final int mCoverType;
	public final int mMidImageWidth;
	public final int mMidImageHeight;
	public final int mLargeImageWidth;
	public final int mLargeImageHeight;
	public final String mCopyright;
	public final String mIssuerName;
	public final String mIssuerURL;
	public final Date mDownloadedDate;
	
	/**
	 * Two distinct negative sentinels for the permission bounds below; both bounds start at -1,
	 * and -2 is a separate value so the two states can be told apart.
	 */
	public static final int PERMISSION_UNCHECKED = -1;
	public static final int NO_PERMISSION = -2;
	
	/** The headmost permitted page number */
	public volatile int mPermissionHeadPage = PERMISSION_UNCHECKED;
	/** The last permitted page number */
	public volatile int mPermissionTailPage = PERMISSION_UNCHECKED;
	
	/**
	 * The lists and the Date are stored as given, not copied, so later changes by the caller show
	 * up here; the Boolean flags are boxed and hold null if the caller passes null.
	 */
	public ContentsInfo(String version, String lastUpdate,
			String contentID, String contentVer, String contentName, 
			String description, int contentFormat, Boolean useMultiLanguage,
			ArrayList<String> language, Boolean useIndexView, ArrayList<Integer> index, 
			Boolean useDailyContent, ArrayList<Integer> dailyPage, ArrayList<Integer> dailyIndex, 
			String coverFileName, String coverSuffix, 
			int orientation, int pageNum, int scrollMode, 
			String imageFileName, String imageSuffix, 
			String textFileName, String textSuffix, String jsonSuffix, 
			int coverType, int midImageWidth, int midImageHeight, int largeImageWidth, int largeImageHeight, 
			String copyright, String issuerName, String issuerURL, Date downloadedDate)
	{
		mVersion = version;
		mLastUpdate = lastUpdate;
		mContentID = contentID;
		mContentVer = contentVer;
		mContentName = contentName;
		mDescription = description;
		mContentFormat = contentFormat;
		mUseMultiLanguage = useMultiLanguage;
		mLanguage = language;
		mUseIndexView = useIndexView;
		mIndex = index;
		mUseDailyContent = useDailyContent;
		mDailyPage = dailyPage;
		mDailyIndex = dailyIndex;
		mCoverFileName = coverFileName;
		mCoverSuffix = coverSuffix;
		mOrientation = orientation;
		mPageNum = pageNum;
		mScrollMode = scrollMode;
		mImageFileName = imageFileName;
		mImageSuffix = imageSuffix;
		mTextFileName = textFileName;
		mTextSuffix = textSuffix;
		mJsonSuffix = jsonSuffix;
		mCoverType = coverType;
		mMidImageWidth = midImageWidth;
		mMidImageHeight = midImageHeight;
		mLargeImageWidth = largeImageWidth;
		mLargeImageHeight = largeImageHeight;
		mCopyright = copyright;
		mIssuerName = issuerName;
		mIssuerURL = issuerURL;
		mDownloadedDate = downloadedDate;
	}
}
