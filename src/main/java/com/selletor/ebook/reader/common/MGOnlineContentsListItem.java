/*
 * Holds one entry of an online contents list: fixed catalogue metadata set at construction, plus
 * purchase, download, dialog and billing state that can change later and is mostly guarded by a
 * read/write lock pair. The creator supplies that lock pair, and the copy constructor shares it
 * with the source item. Download state lives in a ContentsListStatus object that calls back into
 * this item through ContentsListStatusInterface, and most is* queries compare its current status
 * under the read lock. Descriptions and preview file names are packed into compressed byte arrays
 * with split offsets, while cover name, preview, product id, version and free-period dates are
 * read from MGDatabaseManager on each call. Cover bitmaps come from a CoverBitmapRendere that is
 * also an Observable for cover-change notices, and static comparators order items by sort code,
 * dates, title or author.
 */
package com.selletor.ebook.reader.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.util.CompressUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.ContentsListStatus.ActionEventType;
import com.selletor.ebook.reader.common.ContentsListStatus.ButtonStatus;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsListStatusInterface;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsStatus;
import com.selletor.ebook.reader.common.ContentsListStatus.DoActionType;
import com.selletor.ebook.reader.common.MGContentsManager.OnContentsStatusChangedListener;
import com.selletor.ebook.reader.common.SLIM_CONFIG.TagGroupType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 * Implements ContentsListStatusInterface so the ContentsListStatus it owns can ask this item for
 * its content id and whether it counts as bought.
 */
public class MGOnlineContentsListItem implements
		ContentsListStatusInterface {

	/**
	 * Lock halves supplied by the creator; each getter and setter of mutable state that has no
	 * NoLock suffix takes one of them. ReentrantReadWriteLock lets a write-lock holder also take
	 * the read lock but not the reverse, so code holding only the read lock must not call a
	 * write-locking setter here.
	 */
	private final ReadLock mOnlineContentsListReadLock;
	private final WriteLock mOnlineContentsListWriteLock;

	/**
	 * Bit flags for checkDownloadStatusMultipleOR, one per status query; callers OR them together,
	 * e.g. 0x80 | 0x200 = 640 asks whether the item is downloaded or purchased but not downloaded.
	 */
	public static final int DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOADING = 0x01;
	public static final int DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOAD_NOTIFY_WAITING = 0x02;
	public static final int DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOAD_WAITING = 0x04;
	public static final int DOWNLOAD_STATUS_MULTIPLE_LOOKINSIDE_DOWNLOADING = 0x08;
	public static final int DOWNLOAD_STATUS_MULTIPLE_LOOKINSIDE_NOTIFY_WAITING = 0x10;
	public static final int DOWNLOAD_STATUS_MULTIPLE_NOPURCHASED_NODOWNLOADED = 0x20;
	public static final int DOWNLOAD_STATUS_MULTIPLE_PROGRESSIVE_DOWNLOADING = 0x40;
	public static final int DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOADED = 0x80;
	public static final int DOWNLOAD_STATUS_MULTIPLE_LOOKINSIDE_DOWNLOADED = 0x100;
	public static final int DOWNLOAD_STATUS_MULTIPLE_PURCHASED_NODOWNLOAD = 0x200;

	public final String mContentID;

	/**
	 * Text metadata is kept as char arrays, null when the constructor got null, and each getter
	 * builds a new String from the array.
	 */
	private final char[] mTitle;
	private final char[] mTitle2;
	/**
	 * Description and description2 joined and compressed into one buffer; mDescription2Start is
	 * the length of the first part and is used to split them again on read.
	 */
	private final byte[] mDescriptionAnd2;
	private final int mDescription2Start;

	/**
	 * Price, currency and the purchased flag are the only catalogue values that can change after
	 * construction, through the package-private setters.
	 */
	private volatile char[] mPrice;
	private volatile int mCurrency;
	private volatile boolean mPurchased;
	private final char[] mTags;
	private final char[] mSeries;
	public final int mVolume;
	private final char[] mAuthor;
	private final char[] mAuthor2;
	private final char[] mPublisher;
	public final int mRating;
	private final char[] mGenre;
	public final int mV1Page;
	private final byte[] mCovorFileNameAndPreview;
	private final long mCoverTimeStamp;
	private final int mPreviewStart;
	public final int mLatestContentFormat;

	/**
	 * Runtime download and dialog state; applySavedOnlineContentsListItemInfo carries these values
	 * over from another item.
	 */
	private volatile int mDownloadingProgress = 0;
	private volatile Date mPurchasedDate = null;
	private volatile boolean mLookInside = false;
	private volatile int mRealProgress = 0;
	private volatile boolean mCancelAndDownloading = false;
	private volatile boolean mNeedShowErrorDialog = true;

	/**
	 * The renderer is filled lazily by getCoverBitmapRendere when null; mIcon caches the last real
	 * cover weakly so the bitmap can still be reclaimed.
	 */
	private CoverBitmapRendere mCoverBitmapRenderer = null;
	private WeakReference<Bitmap> mIcon = null;

	public final int mSortCode;
	private final char[] mPublisher2;
	private final char[] mMagazine;
	private final char[] mBookSize2;
	private final boolean mSupportReadingAloud;
	private final char[] mStoreUrl;
	private final char[] mSubsequentId;
	public final Date mDeliverStart;

	private volatile int mDownloadingContetsFileNum = 0;
	private boolean mCoverLoading = false;
	private boolean mPreviewLoading = false;

	private PreviewLoadingListener mPreviewLoadingListener = null;
	private CoverLoadingListener mCoverLoadingListener = null;

	/**
	 * mCoverLock guards the renderer, icon cache, cover loading flag and its listener;
	 * mPreviewLock guards the preview loading flag and its listener. Neither is the read/write
	 * lock.
	 */
	private final Object mCoverLock = new Object();
	private final Object mPreviewLock = new Object();

	/**
	 * Replaced as a whole by applySavedOnlineContentsListItemInfo, so it cannot be final.
	 */
	private volatile ContentsListStatus mContentsListItemStatus;

	private volatile boolean mAlreadyShowedDlg = false;
	private volatile boolean mAutoStartViewer = false;

	/**
	 * Preview file names joined and compressed, with mPreviewFilesStartPosies holding the start
	 * offset of every name after the first; both are guarded by this object's monitor through the
	 * synchronized preview methods.
	 */
	private byte[] mPreviewFiles = null;
	private int[] mPreviewFilesStartPosies = null;

	private volatile Bundle mViewerStartParam = null;
	private final ContentsType mContentsType;

	/**
	 * Sort key read by the sort-code comparators; unlike the final mSortCode it is set after
	 * construction.
	 */
	private volatile int mActiveSortCode = 0;

	public final TagGroup[] mTagGroup;
	public final boolean mAvailable;

	private volatile boolean mBillingAlreadyReplyed = false;
	private volatile boolean mBillingDoingRestoreTransaction = false;
	private volatile int mBillingOrderImcompleteRetryCnt = 0;

	private MGDatabaseManager mDbmgr;

	private volatile boolean mIsDeleting = false;

	private boolean mIsTradePaper;

	/**
	 * Shares the lock pair, catalogue arrays, renderer and weak icon cache with the source, but
	 * builds a fresh ContentsListStatus from only the look-inside flag, so the source's download
	 * status is not copied here. Fields not assigned below, such as mCancelAndDownloading,
	 * mDownloadingContetsFileNum, mActiveSortCode, mIsDeleting, the preview file buffer, the
	 * loading flags and both listeners, keep their defaults.
	 */
	protected MGOnlineContentsListItem(
			MGOnlineContentsListItem item) {
		mOnlineContentsListReadLock = item.mOnlineContentsListReadLock;
		mOnlineContentsListWriteLock = item.mOnlineContentsListWriteLock;

		mContentID = item.mContentID;

		mTitle = item.mTitle;
		mTitle2 = item.mTitle2;
		mDescriptionAnd2 = item.mDescriptionAnd2;
		mDescription2Start = item.mDescription2Start;
		mPrice = item.mPrice;
		mCurrency = item.mCurrency;
		mPurchased = item.mPurchased;
		mTags = item.mTags;
		mSeries = item.mSeries;
		mVolume = item.mVolume;
		mAuthor = item.mAuthor;
		mAuthor2 = item.mAuthor2;
		mPublisher = item.mPublisher;
		mRating = item.mRating;
		mGenre = item.mGenre;
		mLatestContentFormat = item.mLatestContentFormat;
		mV1Page = item.mV1Page;

		mCovorFileNameAndPreview = item.mCovorFileNameAndPreview;
		mCoverTimeStamp = item.mCoverTimeStamp;
		mPreviewStart = item.mPreviewStart;

		mDownloadingProgress = item.mDownloadingProgress;
		mCoverBitmapRenderer = item.mCoverBitmapRenderer;
		mPurchasedDate = item.mPurchasedDate;
		mLookInside = item.mLookInside;
		mSortCode = item.mSortCode;
		mPublisher2 = item.mPublisher2;
		mMagazine = item.mMagazine;
		mBookSize2 = item.mBookSize2;
		mSupportReadingAloud = item.mSupportReadingAloud;
		mStoreUrl = item.mStoreUrl;
		mSubsequentId = item.mSubsequentId;
		mDeliverStart = item.mDeliverStart;
		mIcon = item.mIcon;
		mRealProgress = item.mRealProgress;

		// The new status object calls back into this copy, not into the source item.
		mContentsListItemStatus = new ContentsListStatus(
				mLookInside);
		mContentsListItemStatus.setContentsListStatusListener(this);

		mNeedShowErrorDialog = item.mNeedShowErrorDialog;
		mAlreadyShowedDlg = item.mAlreadyShowedDlg;
		mAutoStartViewer = item.mAutoStartViewer;
		mContentsType = item.mContentsType;
		mTagGroup = item.mTagGroup;

		mDbmgr = item.mDbmgr;
		mViewerStartParam = item.mViewerStartParam;
		mAvailable = item.mAvailable;

		mBillingAlreadyReplyed = item.mBillingAlreadyReplyed;
		mBillingDoingRestoreTransaction = item.mBillingDoingRestoreTransaction;
		mBillingOrderImcompleteRetryCnt = item.mBillingOrderImcompleteRetryCnt;

		setTradePaper(item.isTradePaper());
	}

	/**
	 * Stores each nullable string as a char array or null, packs the two descriptions into one
	 * compressed buffer with a split offset, and creates the status object from isLookInside. The
	 * cover renderer stays null until set or fetched lazily.
	 */
	public MGOnlineContentsListItem(String content_id, String title,
			String title2, String cover_file_name,
			long cover_timestamp, String description, String description2,
			String price, int currency,
			String content_ver, String tags, String series, int volume,
			String author, String author2,
			String publisher, int rating, String genre, String preview,
			int sort_code, Date deliver_start,
			ContentsType contents_type, String publisher2, String magazine,
			String booksize2,
			boolean supportReadingAloud, String storeUrl, String subsequent_id,
			ArrayList<TagGroup> tag_grp,
			boolean available, boolean isPurchased, Date purchaseDate,
			boolean isLookInside, int content_format, int v1page,
			boolean isTradePaper,
			MGDatabaseManager dbmgr,
			ReentrantReadWriteLock.ReadLock readLock,
			ReentrantReadWriteLock.WriteLock writeLock) {
		mOnlineContentsListReadLock = readLock;
		mOnlineContentsListWriteLock = writeLock;

		mContentID = content_id;
		mTitle = title != null ? title.toCharArray() : null;
		mTitle2 = title2 != null ? title2.toCharArray() : null;
		// For description "abc" and description2 "de" the offset is 3 and the buffer below holds
		// "abcde".
		mDescription2Start = calculateStartPosForPair(description, description2);
		mDescriptionAnd2 = compressStringForPair(description, description2);
		mPrice = price != null ? price.toCharArray() : null;
		mCurrency = currency;
		mTags = tags != null ? tags.toCharArray() : null;
		mSeries = series != null ? series.toCharArray() : null;
		mVolume = volume;
		mAuthor = author != null ? author.toCharArray() : null;
		mAuthor2 = author2 != null ? author2.toCharArray() : null;
		mPublisher = publisher != null ? publisher.toCharArray() : null;
		mRating = rating;
		mGenre = genre != null ? genre.toCharArray() : null;

		mCovorFileNameAndPreview = null;

		mPreviewStart = 0;

		mCoverTimeStamp = cover_timestamp;

		mSortCode = sort_code;
		mDeliverStart = deliver_start;
		// The status object registers this item as its interface so it can query the id and the
		// bought state.
		mContentsListItemStatus = new ContentsListStatus(
				isLookInside);
		mContentsListItemStatus.setContentsListStatusListener(this);
		mContentsType = contents_type;
		mPublisher2 = publisher2 != null ? publisher2.toCharArray() : null;
		mMagazine = magazine != null ? magazine.toCharArray() : null;
		mBookSize2 = booksize2 != null ? booksize2.toCharArray() : null;
		mSupportReadingAloud = supportReadingAloud;
		mStoreUrl = storeUrl != null ? storeUrl.toCharArray() : null;
		mSubsequentId = subsequent_id != null ? subsequent_id.toCharArray()
				: null;
		// toArray copies the list, so later changes to the caller's list do not reach this item.
		mTagGroup = tag_grp != null ? tag_grp.toArray(new TagGroup[0])
				: null;
		mAvailable = available;
		mPurchased = isPurchased;
		mPurchasedDate = purchaseDate;
		mLookInside = isLookInside;

		mLatestContentFormat = content_format;
		mV1Page = v1page;

		mDbmgr = dbmgr;

		setTradePaper(isTradePaper);
	}

	/**
	 * Same as the main constructor, then installs the given cover renderer instead of waiting for
	 * the lazy default.
	 */
	public MGOnlineContentsListItem(
			String content_id, String title, String title2,
			String cover_file_name, long cover_timestamp,
			String description, String description2, String price,
			int currency, String content_ver, String tags, String series,
			int volume, String author, String author2, String publisher,
			int rating, String genre, String preview, int sort_code,
			Date deliver_start, ContentsType contents_type,
			String publisher2, String magazine, String booksize2,
			boolean supportReadingAloud, String storeUrl,
			String subsequent_id,
			ArrayList<TagGroup> tag_grp,
			boolean available, boolean isPurchased, Date purchaseDate,
			boolean isLookInside, int content_format, int v1page,
			boolean isTradePaper,
			CoverBitmapRendere bitmapRenderer,
			MGDatabaseManager dbmgr, ReadLock readLock,
			WriteLock writeLock) {
		this(content_id, title, title2,
				cover_file_name, cover_timestamp, description, description2,
				price, currency, content_ver, tags, series, volume,
				author, author2, publisher, rating, genre, preview, sort_code,
				deliver_start, contents_type, publisher2, magazine, booksize2,
				supportReadingAloud, storeUrl, subsequent_id, tag_grp, available,
				isPurchased, purchaseDate, isLookInside, content_format, v1page,
				isTradePaper,
				dbmgr, readLock, writeLock);
		mCoverBitmapRenderer = bitmapRenderer;
	}

	/**
	 * Compares the magazine field, ignoring case, not the contents type, so it can disagree with
	 * isComic; a null field gives false.
	 */
	public boolean isMagazine() {
		String str = getMagazine();
		return str == null ? false : str.equalsIgnoreCase("magazine");
	}

	void setManager(MGDatabaseManager dbmgr) {
		mDbmgr = dbmgr;
	}

	public Bitmap getIcon() {
		return getIcon(false);
	}

	/**
	 * Returns the cached bitmap while the weak reference still holds one; otherwise asks the
	 * renderer to fill a BitmapInfo. Only a result the renderer flags as a real cover is cached,
	 * so any other bitmap it hands back is requested again on the next call. The result may be
	 * null when no renderer is available or it set no bitmap.
	 */
	public Bitmap getIcon(boolean skipDecode) {

		Bitmap bitmap;

		synchronized (mCoverLock) {
			// A cleared reference is dropped so the renderer is asked again below.
			if (mIcon != null && !mIcon.isEnqueued()) {
				bitmap = mIcon.get();
				if (bitmap != null)
					return bitmap;
				mIcon = null;
			}
			BitmapInfo info = new BitmapInfo(
					this);
			// The getter also fills a null renderer and a null database manager from
			// PBApplication.
			if (getCoverBitmapRendere() != null) {
				boolean realCover = getCoverBitmapRendere().getIcon(info, skipDecode);
				if (realCover)
					mIcon = new WeakReference<Bitmap>(
							info.mBitmap);
			}
			bitmap = info.mBitmap;
		}

		return bitmap;
	}

	public void setCoverBitmapRendere(
			CoverBitmapRendere render) {
		synchronized (mCoverLock) {
			mCoverBitmapRenderer = render;
		}
	}

	/**
	 * Lazily takes the shared cover renderer from the contents manager and also fills mDbmgr,
	 * which getCoverFileName, getPreview and the other database getters rely on.
	 */
	public CoverBitmapRendere getCoverBitmapRendere() {
		synchronized (mCoverLock) {
			if (mCoverBitmapRenderer == null) {
				mCoverBitmapRenderer = PBApplication.instance
						.getContentsManager().getCoverRederer();
			}
			if (mDbmgr == null) {
				mDbmgr = PBApplication.instance
						.getDatabaseManager();
			}
			return mCoverBitmapRenderer;
		}
	}

	/**
	 * Skips the renderer call when nothing observes it.
	 */
	public void notifyCoverBitmapChanged() {
		synchronized (mCoverLock) {
			if (mCoverBitmapRenderer != null
					&& mCoverBitmapRenderer.countObservers() > 0) {
				mCoverBitmapRenderer
						.notifyCoverBitmapChanged(mContentID);
			}
		}
	}

	public void setCoverLoadingListener(CoverLoadingListener listener) {
		synchronized (mCoverLock) {
			mCoverLoadingListener = listener;
		}
	}

	public CoverLoadingListener getCoverLoadingListener() {
		synchronized (mCoverLock) {
			return mCoverLoadingListener;
		}
	}

	public void setPreviewLoadingListener(PreviewLoadingListener listener) {
		synchronized (mPreviewLock) {
			mPreviewLoadingListener = listener;
		}
	}

	public PreviewLoadingListener getPreviewLoadingListener() {
		synchronized (mPreviewLock) {
			return mPreviewLoadingListener;
		}
	}

	public void setLookInside(boolean lookInside) {
		mOnlineContentsListWriteLock.lock();
		try {
			setLookInsideNoLock(lookInside);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public void setLookInsideNoLock(boolean lookInside) {
		mLookInside = lookInside;
		mContentsListItemStatus.setLookInside(lookInside);
	}

	public boolean hasLookInside() {
		mOnlineContentsListReadLock.lock();
		try {
			return mLookInside;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public boolean isProgressiveDownloading() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
				return true;
			}
			if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public void resetPriceButtonStatus() {
		mOnlineContentsListWriteLock.lock();
		try {
			if (isPurchased() && !isFree()) {
				setPriceButton(ButtonStatus.ALREADY_PURCHASED);
			} else {
				setPriceButton(ButtonStatus.NORMAL);
			}
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public boolean isCoverLoading() {
		synchronized (mCoverLock) {
			return mCoverLoading;
		}
	}

	/**
	 * Registers the observer and reads the loading flag under one hold of mCoverLock, so
	 * setCoverLoading cannot change the flag between the two steps. No observer is added while the
	 * renderer is still null, since this path does not fetch it lazily.
	 */
	public boolean isCoverLoadingAndAddObserver(
			Observer observer) {
		synchronized (mCoverLock) {
			if (mCoverBitmapRenderer != null) {
				mCoverBitmapRenderer.addObserver(observer);
			}
			return mCoverLoading;
		}
	}

	/**
	 * The listener is called only when loading ends, and it runs while mCoverLock is held; the
	 * lock is reentrant, so the nested getter call does not block.
	 */
	public void setCoverLoading(boolean loading) {
		synchronized (mCoverLock) {
			mCoverLoading = loading;
			CoverLoadingListener listener = getCoverLoadingListener();
			if (!loading && listener != null) {
				listener.onCoverLoading(this);
			}
		}
	}

	public void deleteCoverLoadingObserver(
			Observer observer) {
		// Reads the renderer without taking mCoverLock, unlike the other cover methods.
		if (mCoverBitmapRenderer != null) {
			mCoverBitmapRenderer.deleteObserver(observer);
		}
	}

	public boolean isPreviewLoading() {
		synchronized (mPreviewLock) {
			return mPreviewLoading;
		}
	}

	/**
	 * Like setCoverLoading: the listener fires only on a false value and runs while mPreviewLock
	 * is held.
	 */
	public void setPreviewLoading(boolean loading) {
		synchronized (mPreviewLock) {
			mPreviewLoading = loading;
			PreviewLoadingListener listener = getPreviewLoadingListener();
			if (!loading && listener != null) {
				listener.onPreviewLoading(this);
			}
		}
	}

	@Override
	public String getContentsId() {
		mOnlineContentsListReadLock.lock();
		try {
			return mContentID;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * True for queued, downloading and progressive downloading of the full contents; look-inside
	 * states do not count.
	 */
	public boolean isContentsDownloading() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.CONTENTS_DOWNLOADING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	/**
	 * Covers both queuing states and both waiting states, for contents and look-inside alike.
	 */
	public boolean isContentsWaitingDownload() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.DOWNLOAD_WAITING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.DOWNLOAD_NOTIFY_WAITING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	/**
	 * Look-inside counterpart of isContentsDownloading: queued, downloading or progressive
	 * downloading.
	 */
	public boolean isLookInsideDownloading() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isLookInsideDownloaded() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADED) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isContentsDownloaded() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.PURCHASED_AND_DOWNLOADED) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isLookInsideDownloadNotifyWaiting() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isContentsDownloadNotifyWaiting() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.DOWNLOAD_NOTIFY_WAITING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isContentsDownloadWaiting() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.DOWNLOAD_WAITING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	/**
	 * True only while a look-inside download is progressive or still queued.
	 */
	public boolean needCancel() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
				return true;
			} else if (getCurrentStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isDownloadPriceButton() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getPriceButtonStatus() == ButtonStatus.DOWNLOAD) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isReadPriceButton() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getPriceButtonStatus() == ButtonStatus.READ) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	/**
	 * Rolls back after a failed download by sending RECEIVE_DOWNLOAD_ERROR to the status machine
	 * and zeroing both progress values; changeStatusToOriginalStatus differs by leaving progress
	 * untouched.
	 */
	public void changeContentsStatusToOriginalStatus() {
		Log.i("PUBLIS", "#### changeContentsStatusToOriginalStatus is called cid="
				+ mContentID);
		mOnlineContentsListWriteLock.lock();
		try {
			mContentsListItemStatus
					.changeStatus(ActionEventType.RECEIVE_DOWNLOAD_ERROR);
			setDownloadingProgress(0);
			setRealProgress(0);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * Magazines count as comics here, going by the contents type from the tag groups.
	 */
	public boolean isComic() {
		mOnlineContentsListReadLock.lock();
		try {
			ContentsType contents_type = getContentsType();
			return contents_type == ContentsType.comic
					|| contents_type == ContentsType.magazine;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Bunko counts as a novel alongside novel itself.
	 */
	public boolean isNovel() {
		mOnlineContentsListReadLock.lock();
		try {
			ContentsType contents_type = getContentsType();
			return contents_type == ContentsType.novel
					|| contents_type == ContentsType.bunko;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public boolean isReadLookInsideButton() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getLookInsideButtonStatus() == ButtonStatus.READ) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isNoPurchasedNoDownloaded() {
		mOnlineContentsListReadLock.lock();
		try {
			if (getCurrentStatus() == ContentsStatus.NOPURCHASED_NODOWNLOADED) {
				return true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return false;
	}

	public boolean isPurchasedNoDownloaded() {
		mOnlineContentsListReadLock.lock();
		try {
			return getCurrentStatus() == ContentsStatus.PURCHASED_AND_NODOWNLOADED;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Changes only the flag; the price button is not updated, and resetPriceButtonStatus is what
	 * derives it from this flag.
	 */
	void setPurchased(boolean purchased) {
		mOnlineContentsListWriteLock.lock();
		try {
			setPurchasedNoLock(purchased);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	void setPurchasedNoLock(boolean purchased) {
		mPurchased = purchased;
	}

	public boolean isPurchased() {
		mOnlineContentsListReadLock.lock();
		try {
			return mPurchased;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Any price whose first character is '0' counts as free, so "0" is free and "100" is not; a
	 * null or empty price is not free.
	 */
	public boolean isFree() {
		boolean free = false;
		mOnlineContentsListReadLock.lock();
		try {
			if ((mPrice != null) && (mPrice.length > 0) && (mPrice[0] == '0')) {
				free = true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
		return free;
	}

	/**
	 * Copies runtime state from another item into this one under the write lock: progress values,
	 * cancel flag, file count, a copy of its status object, cover and preview loading state,
	 * dialog and viewer flags, and billing state. The catalogue fields of this item stay as they
	 * are.
	 */
	void applySavedOnlineContentsListItemInfo(
			MGOnlineContentsListItem item) {
		mOnlineContentsListWriteLock.lock();
		try {
			setDownloadingProgress(item.getDownloadingProgress());
			setRealProgress(item.getRealProgress());
			mCancelAndDownloading = item.mCancelAndDownloading;
			setDownloadingContentsFileNum(item
					.getDownloadingContetsFileNum());
			// 640 is 0x200 | 0x80, the purchased-not-downloaded and downloaded flags, tested
			// against the saved item's status.
			if (!isPurchased()
					&& item.checkDownloadStatusMultipleOR(640)) {
				// no longer purchased: keep the current status instead of a saved downloaded/purchased one
				Log.d("PUBLIS",
						"MGOnlineContentsListItem#applySavedOnlineContentsListItemInfo skip restore the status cid="
								+ mContentID);
			} else {
				mContentsListItemStatus = new ContentsListStatus(
						item.mContentsListItemStatus);
			}
			// setCoverLoading(false) runs before the listener is replaced, so a listener already
			// on this item is notified, not the one copied in.
			synchronized (mCoverLock) {
				setCoverLoading(false);
				setCoverLoadingListener(item.getCoverLoadingListener());
				setCoverBitmapRendere(item.getCoverBitmapRendere());
				mIcon = item.mIcon;
			}
			// When the copied flag is false, the preview listener already on this item is called
			// before being replaced.
			synchronized (mPreviewLock) {
				setPreviewLoading(item.isPreviewLoading());
				setPreviewLoadingListener(item
						.getPreviewLoadingListener());
			}
			setNeedShowErrorDlg(item.isNeedShowErrorDlg());
			setAlreadyShowedDlg(item.isAlreadyShowedDlg());
			setAutoStartViewer(item.isAutoStartViewer());
			setViewerStartParam(item.getViewerStartParam());
			setBillingAlreadyReplyed(item.isBillingAlreadyReplyed());
			setBillingDoingRestoreTransaction(item
					.isBillingDoingRestoreTransaction());
			setBillingOrderImcompleteRetryCnt(item
					.getBillingOrderImcompleteRetryCnt());
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * Free items never count as bought even when purchased, the same rule resetPriceButtonStatus
	 * applies to the price button.
	 */
	@Override
	public Boolean isAlreadyBought() {
		mOnlineContentsListReadLock.lock();
		try {
			if (isPurchased() && !isFree()) {
				return true;
			} else {
				return false;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Logs a caller frame from the stack trace, then advances the state machine. Every event
	 * except RECEIVE_DOWNLOAD_ERROR clears the already-showed-dialog flag, so the flag only
	 * survives a run of error events.
	 */
	public void changeStatus(ActionEventType event) {
		Log.d("PUBLIS",
				"MGOnlineContentsListItem#changeStatus() call from="
						+ Thread.currentThread().getStackTrace()[3]);
		mOnlineContentsListWriteLock.lock();
		try {
			mContentsListItemStatus.changeStatus(event);
			if (isAlreadyShowedDlg()
					&& event != ActionEventType.RECEIVE_DOWNLOAD_ERROR) {
				setAlreadyShowedDlg(false);
			}
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * Delegates the rollback to ContentsListStatus; progress values are not reset here.
	 */
	public void changeStatusToOriginalStatus() {
		mOnlineContentsListWriteLock.lock();
		try {
			mContentsListItemStatus.changeStatusToOriginalStatus();
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public DoActionType getDoAction() {
		mOnlineContentsListReadLock.lock();
		try {
			return mContentsListItemStatus.getDoAction();
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Setting a status directly always clears the already-showed-dialog flag as well.
	 */
	public void setCurrentStatus(ContentsStatus status) {
		mOnlineContentsListWriteLock.lock();
		try {
			setCurrentStatusNoLock(status);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * For callers already holding the write lock; it does not lock itself.
	 */
	void setCurrentStatusNoLock(ContentsStatus status) {
		mContentsListItemStatus.setCurrentStatus(status);
		setAlreadyShowedDlgNoLock(false);
	}

	public ContentsStatus getCurrentStatus() {
		mOnlineContentsListReadLock.lock();
		try {
			return mContentsListItemStatus.getCurrentStatus();
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public ButtonStatus getPriceButtonStatus() {
		mOnlineContentsListReadLock.lock();
		try {
			return mContentsListItemStatus.getPriceButtonStatus();
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public ButtonStatus getLookInsideButtonStatus() {
		mOnlineContentsListReadLock.lock();
		try {
			return mContentsListItemStatus.getLookInsideButtonStatus();
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public void setPriceButton(ButtonStatus status) {
		mOnlineContentsListWriteLock.lock();
		try {
			mContentsListItemStatus.setPriceButton(status);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public void setLookInsideButton(ButtonStatus status) {
		mOnlineContentsListWriteLock.lock();
		try {
			mContentsListItemStatus.setLookInsideButton(status);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public void setCancelAndDownloading(boolean cancel_and_downloading) {
		Log.d("PUBLIS", "@@@ setCancelAndDownloading is called cancel="
				+ cancel_and_downloading);
		mOnlineContentsListWriteLock.lock();
		try {
			mCancelAndDownloading = cancel_and_downloading;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public boolean isCancelAndDownloading() {
		mOnlineContentsListReadLock.lock();
		try {
			return mCancelAndDownloading;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public int getDownloadingProgress() {
		mOnlineContentsListReadLock.lock();
		try {
			return mDownloadingProgress;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setDownloadingProgress(int progress) {
		mOnlineContentsListWriteLock.lock();
		try {
			mDownloadingProgress = progress;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public int getRealProgress() {
		mOnlineContentsListReadLock.lock();
		try {
			return mRealProgress;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setRealProgress(int progress) {
		mOnlineContentsListWriteLock.lock();
		try {
			mRealProgress = progress;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public Date getPurchasedDate() {
		mOnlineContentsListReadLock.lock();
		try {
			return mPurchasedDate;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setPurchasedDate(Date date) {
		mOnlineContentsListWriteLock.lock();
		try {
			setPurchasedDateNoLock(date);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	void setPurchasedDateNoLock(Date date) {
		mPurchasedDate = date;
	}

	public int getDownloadingContetsFileNum() {
		mOnlineContentsListReadLock.lock();
		try {
			return mDownloadingContetsFileNum;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setDownloadingContentsFileNum(int cnt) {
		mOnlineContentsListWriteLock.lock();
		try {
			mDownloadingContetsFileNum = cnt;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public void setNeedShowErrorDlg(boolean needShow) {
		mOnlineContentsListWriteLock.lock();
		try {
			mNeedShowErrorDialog = needShow;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public boolean isNeedShowErrorDlg() {
		mOnlineContentsListReadLock.lock();
		try {
			return mNeedShowErrorDialog;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public void setAlreadyShowedDlg(boolean showed) {
		mOnlineContentsListWriteLock.lock();
		try {
			setAlreadyShowedDlgNoLock(showed);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * Logs the new value with a caller frame from the stack trace, which helps trace which path
	 * reset or set the flag.
	 */
	private void setAlreadyShowedDlgNoLock(boolean showed) {
		Log.d("PUBLIS",
				"MGOnlineContentsListItem#setAlreadyShowedDlg() showed="
						+ showed
						+ " call from="
						+ Thread.currentThread().getStackTrace()[3]);
		mAlreadyShowedDlg = showed;
	}

	public boolean isAlreadyShowedDlg() {
		mOnlineContentsListReadLock.lock();
		try {
			return mAlreadyShowedDlg;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public void setAutoStartViewer(boolean autoStart) {
		mOnlineContentsListWriteLock.lock();
		try {
			mAutoStartViewer = autoStart;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public boolean isAutoStartViewer() {
		mOnlineContentsListReadLock.lock();
		try {
			return mAutoStartViewer;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public void changeStatusToLookInsideProgressive() {
		mOnlineContentsListWriteLock.lock();
		try {
			mContentsListItemStatus.changeStatusToLookInsideProgressive();
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * Uses the first entry of the first CONTENT_TYPE tag group that has entries; no tag groups, or
	 * no such group, gives none.
	 */
	public ContentsType getContentsType() {
		ArrayList<ContentsType> contents_type_array = getContentsTypeArray();
		if (contents_type_array == null || contents_type_array.isEmpty()) {
			return ContentsType.none;
		}
		return contents_type_array.get(0);
	}

	/**
	 * Converts every entry of the first matching group, lowercased, and stops there; later
	 * CONTENT_TYPE groups are ignored. Returns null when nothing matches.
	 */
	private ArrayList<ContentsType> getContentsTypeArray() {
		ArrayList<ContentsType> out = null;

		if (mTagGroup == null || mTagGroup.length == 0) {
			return null;
		}

		for (TagGroup tagGroup : mTagGroup) {
			if (tagGroup.mTagGroupType == TagGroupType.CONTENT_TYPE && tagGroup.mTagGroupInfo != null && tagGroup.mTagGroupInfo.length != 0) {
				out = new ArrayList<ContentsType>();
				for (TagGroupInfo info : tagGroup.mTagGroupInfo) {
					ContentsType ct = convertContentsType(info.mTagItem.toLowerCase());
					out.add(ct);
				}
				break;
			}
		}

		return out;
	}

	/**
	 * Names match case-insensitively, so "Comic" gives comic; a name that is not a constant makes
	 * valueOf throw IllegalArgumentException, which is printed and mapped to none.
	 */
	public static ContentsType convertContentsType(String type) {
		ContentsType contentsType;

		if (type == null) {
			contentsType = ContentsType.none;
		} else {
			try {
				contentsType = ContentsType.normalyzeValueOf(type);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				contentsType = ContentsType.none;
			}
		}

		return contentsType;
	}

	/**
	 * Stores the names as one compressed string plus start offsets. For ["a", "bc", "d"] the
	 * offsets are [1, 3] and the compressed text is "abcd"; a null or empty array clears both
	 * fields.
	 */
	public synchronized void setPreviewFiles(String[] previews) {
		if (previews == null || previews.length == 0) {
			mPreviewFiles = null;
			mPreviewFilesStartPosies = null;
			return;
		}
		// One offset for each name after the first, so a single name leaves an empty offset array.
		mPreviewFilesStartPosies = new int[previews.length - 1];
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < previews.length; i++) {
			String str = previews[i];
			if (i > 0) {
				// The offset is the length of everything appended so far, which is where this name
				// will begin.
				mPreviewFilesStartPosies[i - 1] = calculateStartPosForPair(
						builder.toString(), str);
			}
			builder.append(str);
		}
		// If every name is empty the joined string is empty, compressString returns null, and
		// getPreviewFiles then returns null instead of an array of empty strings.
		mPreviewFiles = compressString(builder.toString());
	}

	/**
	 * Reverses setPreviewFiles: with offsets [1, 3] and text "abcd", slot 0 is [0,1) "a", slot 1
	 * is [1,3) "bc" and the last slot runs from 3 to the end, "d".
	 */
	public synchronized String[] getPreviewFiles() {
		if (mPreviewFiles == null) {
			return null;
		}
		String[] strArray = new String[mPreviewFilesStartPosies.length + 1];
		String str = decompressString(mPreviewFiles);
		for (int i = 0; i <= mPreviewFilesStartPosies.length; i++) {
			strArray[i] = splitStringWithStartAndEndPos(
					str,
					i == 0 ? 0 : mPreviewFilesStartPosies[i - 1],
					i == mPreviewFilesStartPosies.length ? str.length()
							: mPreviewFilesStartPosies[i]);
		}
		return strArray;
	}

	public void setViewerStartParam(Bundle bundle) {
		mOnlineContentsListWriteLock.lock();
		try {
			mViewerStartParam = bundle;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * Creates an empty Bundle under the write lock when none is set, then releases it and returns
	 * the field under the read lock.
	 */
	public Bundle getViewerStartParam() {
		mOnlineContentsListWriteLock.lock();
		try {
			if (mViewerStartParam == null) {
				mViewerStartParam = new Bundle();
			}
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}

		mOnlineContentsListReadLock.lock();
		try {
			return mViewerStartParam;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public void setActiveSortCode(int sort_code) {
		mOnlineContentsListWriteLock.lock();
		try {
			mActiveSortCode = sort_code;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	public int getActiveSortCode() {
		mOnlineContentsListReadLock.lock();
		try {
			return mActiveSortCode;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Joins the entries of the first SERIAL tag group that has entries with "/", e.g. "A" and "B"
	 * give "A/B"; the mSeries field is not consulted. Returns null when no such group exists.
	 */
	public String getSeries() {
		if (mTagGroup == null || mTagGroup.length == 0) {
			return null;
		}

		for (TagGroup tagGroup : mTagGroup) {
			if (tagGroup.mTagGroupType == TagGroupType.SERIAL && tagGroup.mTagGroupInfo != null && tagGroup.mTagGroupInfo.length != 0) {
				StringBuilder strBuilder = null;

				for (TagGroupInfo tagGroupInfo : tagGroup.mTagGroupInfo) {
					if (strBuilder == null) {
						strBuilder = new StringBuilder(tagGroupInfo.mTagItem);
					} else {
						strBuilder.append("/");
						strBuilder.append(tagGroupInfo.mTagItem);
					}
				}
				return strBuilder.toString();
			}
		}

		return null;
	}

	/**
	 * Goes to whichever status object is current; applySavedOnlineContentsListItemInfo replaces
	 * that object with a copy of another item's.
	 */
	public void setOnContentsStatusChangedListener(
			OnContentsStatusChangedListener listener) {
		mContentsListItemStatus.setOnContentsStatusChangedListener(listener);
	}

	/**
	 * Null or empty input yields null instead of a compressed empty buffer; getBytes here and new
	 * String in decompressString both use the platform default charset.
	 */
	private static byte[] compressString(String str) {
		byte[] z = TextUtils.isEmpty(str) ? null : CompressUtils
				.compress(str.getBytes());
		return z;
	}

	private static String decompressString(byte[] in) {
		if (in == null) {
			return null;
		} else {
			byte[] buf = CompressUtils.decompress(in);
			return new String(buf);
		}
	}

	/**
	 * Offset 0 means the first part was null or empty, so null is returned without decompressing;
	 * otherwise the text before the offset is the first part.
	 */
	private String decompressAtFirstPos(byte[] in, int startNextPos) {
		if (startNextPos == 0) {
			return null;
		}
		String decompStr = decompressString(in);
		return decompStr != null ? decompStr.substring(0, startNextPos) : null;
	}

	/**
	 * Returns null when nothing follows the offset, e.g. "abc" with offset 3; offset 0 means the
	 * first part was empty, so the whole text is the second part.
	 */
	private String decompressAtSecondPos(byte[] in, int startPos) {
		String decompStr = decompressString(in);
		if (decompStr == null) {
			return null;
		} else if (startPos == decompStr.length() || decompStr.length() == 0) {
			return null;
		} else {
			return startPos == 0 ? decompStr : decompStr.substring(startPos);
		}
	}

	/**
	 * A zero end offset yields an empty string without touching str, which covers an empty first
	 * preview name.
	 */
	private String splitStringWithStartAndEndPos(String str, int startPos,
			int startNextPos) {
		return startNextPos == 0 ? new String() : str.substring(startPos,
				startNextPos);
	}

	/**
	 * The offset is the first string's length, 0 when it is null or empty.
	 */
	private int calculateStartPosForPair(String first, String second) {
		return first == null ? 0 : (first.length() != 0 ? first.length() : 0);
	}

	/**
	 * Null or empty parts are skipped, matching the 0 offset calculateStartPosForPair gives for an
	 * empty first part.
	 */
	private byte[] compressStringForPair(String first, String second) {
		StringBuilder coverAndPreviewBuilder = new StringBuilder();
		if (first != null && first.length() != 0) {
			coverAndPreviewBuilder.append(first);
		}
		if (second != null && second.length() != 0) {
			coverAndPreviewBuilder.append(second);
		}
		return compressString(coverAndPreviewBuilder.toString());
	}

	/**
	 * With "abcde" and offset 3 this returns "abc"; a missing first part comes back as "" rather
	 * than null.
	 */
	public String getDescription() {
		String ret = decompressAtFirstPos(mDescriptionAnd2, mDescription2Start);
		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * With "abcde" and offset 3 this returns "de"; when only the first part was stored, the result
	 * is "".
	 */
	public String getDescription2() {
		String ret = decompressAtSecondPos(mDescriptionAnd2,
				mDescription2Start);
		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * Read from the database on each call by content id and column name, so mDbmgr must be set by
	 * a constructor, setManager or getCoverBitmapRendere first.
	 */
	public String getCoverFileName() {
		return mDbmgr.getContentsListString(mContentID,
				"COVER_URL");
	}

	public long getCoverTimeStamp() {
		return mCoverTimeStamp;
	}

	public String getPreview() {
		return mDbmgr.getContentsListString(mContentID,
				"PREVIEW");
	}

	public String getProductId() {
		return mDbmgr.getContentsListString(mContentID,
				"PID");
	}

	public String getTitle() {
		return mTitle != null ? String.valueOf(mTitle) : null;
	}

	public String getTitle2() {
		return mTitle2 != null ? String.valueOf(mTitle2) : null;
	}

	/**
	 * Price is mutable, so unlike the other text getters it reads under the read lock.
	 */
	public String getPrice() {
		mOnlineContentsListReadLock.lock();
		try {
			return mPrice != null ? String.valueOf(mPrice) : null;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setPrice(String price) {
		mOnlineContentsListWriteLock.lock();
		try {
			setPriceNoLock(price);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	/**
	 * For callers holding the write lock; isFree sees the new first character at once.
	 */
	void setPriceNoLock(String price) {
		mPrice = price != null ? price.toCharArray() : null;
	}

	public int getCurrency() {
		mOnlineContentsListReadLock.lock();
		try {
			return mCurrency;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setCurrency(int currency) {
		mOnlineContentsListWriteLock.lock();
		try {
			setCurrencyNoLock(currency);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	void setCurrencyNoLock(int currency) {
		mCurrency = currency;
	}

	public String getContentVer() {
		return mDbmgr.getContentsListString(mContentID,
				"CVER");
	}

	public String getTags() {
		return mTags != null ? String.valueOf(mTags) : null;
	}


	public String getAuthor() {
		return mAuthor != null ? String.valueOf(mAuthor) : null;
	}

	public String getAuthor2() {
		return mAuthor2 != null ? String.valueOf(mAuthor2) : null;
	}

	public String getPublisher() {
		return mPublisher != null ? String.valueOf(mPublisher) : null;
	}

	public String getGenre() {
		return mGenre != null ? String.valueOf(mGenre) : null;
	}

	/**
	 * Both free-period dates are read from the database per call and are not cached on the item.
	 */
	public Date getFreePeriodStart() {
		return mDbmgr.getContentsListDate(mContentID,
				"FREEPERIOD_START");
	}

	public Date getFreePeriodEnd() {
		return mDbmgr.getContentsListDate(mContentID,
				"FREEPERIOD_END");
	}

	public String getPublisher2() {
		return mPublisher2 != null ? String.valueOf(mPublisher2) : null;
	}

	public String getMagazine() {
		return mMagazine != null ? String.valueOf(mMagazine) : null;
	}

	public String getBookSize2() {
		return mBookSize2 != null ? String.valueOf(mBookSize2) : null;
	}

	public boolean isSupportReadingAloud() {
		return mSupportReadingAloud;
	}

	public String getStoreUrl() {
		return mStoreUrl != null ? String.valueOf(mStoreUrl) : null;
	}

	public String getSubsequentId() {
		return mSubsequentId != null ? String.valueOf(mSubsequentId) : null;
	}

	void setBillingAlreadyReplyed(boolean alreadyReplyed) {
		mOnlineContentsListWriteLock.lock();
		try {
			mBillingAlreadyReplyed = alreadyReplyed;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	boolean isBillingAlreadyReplyed() {
		mOnlineContentsListReadLock.lock();
		try {
			return mBillingAlreadyReplyed;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setBillingDoingRestoreTransaction(boolean doing) {
		mOnlineContentsListWriteLock.lock();
		try {
			mBillingDoingRestoreTransaction = doing;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	boolean isBillingDoingRestoreTransaction() {
		mOnlineContentsListReadLock.lock();
		try {
			return mBillingDoingRestoreTransaction;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	void setBillingOrderImcompleteRetryCnt(int retryCnt) {
		mOnlineContentsListWriteLock.lock();
		try {
			mBillingOrderImcompleteRetryCnt = retryCnt;
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	int getBillingOrderImcompleteRetryCnt() {
		mOnlineContentsListReadLock.lock();
		try {
			return mBillingOrderImcompleteRetryCnt;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	public void setDeleting(boolean deleting) {
		mOnlineContentsListWriteLock.lock();
		try {
			setDeletingNoLock(deleting);
		} finally {
			mOnlineContentsListWriteLock.unlock();
		}
	}

	void setDeletingNoLock(boolean deleting) {
		mIsDeleting = deleting;
	}

	public boolean isDeleting() {
		mOnlineContentsListReadLock.lock();
		try {
			return mIsDeleting;
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Each set bit selects one status query and the first that holds returns true, so the result
	 * is the OR of the selected queries. For flag 0x81 it is true when the contents are
	 * downloading or downloaded; flag 0 always gives false.
	 */
	public boolean checkDownloadStatusMultipleOR(int flag) {
		boolean ret = false;

		mOnlineContentsListReadLock.lock();
		try {
			ret = false;

			if ((flag & DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOADING) != 0
					&& isContentsDownloading()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOAD_NOTIFY_WAITING) != 0
					&& isContentsDownloadNotifyWaiting()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOAD_WAITING) != 0
					&& isContentsDownloadWaiting()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_LOOKINSIDE_DOWNLOADING) != 0
					&& isLookInsideDownloading()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_LOOKINSIDE_NOTIFY_WAITING) != 0
					&& isLookInsideDownloadNotifyWaiting()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_NOPURCHASED_NODOWNLOADED) != 0
					&& isNoPurchasedNoDownloaded()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_PROGRESSIVE_DOWNLOADING) != 0
					&& isProgressiveDownloading()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_CONTENTS_DOWNLOADED) != 0 && isContentsDownloaded()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_LOOKINSIDE_DOWNLOADED) != 0 && isLookInsideDownloaded()) {
				ret = true;
			} else if ((flag & DOWNLOAD_STATUS_MULTIPLE_PURCHASED_NODOWNLOAD) != 0 && isPurchasedNoDownloaded()) {
				ret = true;
			}
		} finally {
			mOnlineContentsListReadLock.unlock();
		}

		return ret;
	}

	/**
	 * Runs the caller's check under the read lock so several status reads inside it see one state
	 * against writers; the check must not call write-locking setters on this item, since a read
	 * lock cannot be upgraded.
	 */
	public boolean checkContentStatus(ContentsStatusCheckable checkable) {
		mOnlineContentsListReadLock.lock();
		try {
			return checkable.checkStatus(this);
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Returns the entries of the first group of the given type, even when that group holds null
	 * and a later group of the same type has entries.
	 */
	public TagGroupInfo[] getTagGroupInfos(TagGroupType type) {
		if (mTagGroup == null) {
			return null;
		}
		for (TagGroup taggroup : mTagGroup) {
			if (taggroup.mTagGroupType == type) {
				return taggroup.mTagGroupInfo;
			}
		}
		return null;
	}

	/**
	 * Matches the tag text exactly and case-sensitively.
	 */
	public TagGroupInfo getTagGroupInfo(TagGroupType type, String tagName) {
		TagGroupInfo[] infos = getTagGroupInfos(type);
		if (infos != null) {
			for (TagGroupInfo info : infos) {
				if (info.mTagItem.equals(tagName)) {
					return info;
				}
			}
		}
		return null;
	}

	public boolean hasTagGroupInfoTagName(TagGroupType type, String tagName) {
		TagGroupInfo info = getTagGroupInfo(type, tagName);
		return info != null;
	}

	/**
	 * Returns 0 when the tag is absent, which looks the same as a tag whose sort code is 0.
	 */
	public int getTagGroupInfoSortCode(TagGroupType type, String tagName) {
		int sortCode = 0;
		TagGroupInfo info = getTagGroupInfo(type, tagName);
		if (info != null) {
			sortCode = info.mSortCode;
		}
		return sortCode;
	}

	public int checkContentStatus(ContentsStatusCheckableRetInt checkable) {
		mOnlineContentsListReadLock.lock();
		try {
			return checkable.checkStatus(this);
		} finally {
			mOnlineContentsListReadLock.unlock();
		}
	}

	/**
	 * Called from setCoverLoading when cover loading ends, while mCoverLock is held.
	 */
	public static interface CoverLoadingListener {

		public void onCoverLoading(
				MGOnlineContentsListItem item);
	}

	/**
	 * Called from setPreviewLoading when preview loading ends, while mPreviewLock is held.
	 */
	public static interface PreviewLoadingListener {

		public void onPreviewLoading(
				MGOnlineContentsListItem item);
	}

	/**
	 * Callback run by checkContentStatus under the item's read lock.
	 */
	public static interface ContentsStatusCheckable {

		public boolean checkStatus(MGOnlineContentsListItem target);
	}

	public static interface ContentsStatusCheckableRetInt {

		public int checkStatus(MGOnlineContentsListItem target);
	}

	/**
	 * Constant names are lowercase, so tag text must equal a name after lowercasing; null maps to
	 * none.
	 */
	public static enum ContentsType {
		none, wallpaper, video, sound, novel, comic, bunko, magazine;

		public static ContentsType normalyzeValueOf(String str) {
			return str != null ? ContentsType.valueOf(str.toLowerCase())
					: none;
		}
	}

	/**
	 * Carries the item into CoverBitmapRendere.getIcon and the bitmap it produces back out.
	 */
	public static class BitmapInfo {
		public MGOnlineContentsListItem mItem = null;
		public Bitmap mBitmap = null;
		BitmapInfo(MGOnlineContentsListItem item) {
			mItem = item;
		}
	}

	/**
	 * getIcon fills info.mBitmap and returns true only for a bitmap worth caching; as an
	 * Observable it also holds the observers that cover-loading callers register.
	 */
	public static abstract class CoverBitmapRendere extends Observable {

		public abstract boolean getIcon(BitmapInfo info, boolean skipDecode);

		public abstract void notifyCoverBitmapChanged(String contentsId);

	}

	/**
	 * The info list is copied into an array at construction; a null list leaves a null array.
	 */
	public static class TagGroup {
		public final TagGroupType mTagGroupType;
		public final TagGroupInfo[] mTagGroupInfo;

		public TagGroup(TagGroupType type, ArrayList<TagGroupInfo> info) {
			mTagGroupType = type;
			mTagGroupInfo = info != null ? info.toArray(new TagGroupInfo[0]) : null;
		}
	}

	public static class TagGroupInfo {
		public final String mTagItem;
		public final int mSortCode;

		TagGroupInfo(String item, int sort_code) {
			mTagItem = item;
			mSortCode = sort_code;
		}
	}

	/**
	 * Orders by active sort code, highest first: codes 5 and 3 give -1, so the item with 5 comes
	 * first.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortCodeComparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = 0;
			int srcCode = src.getActiveSortCode();
			int dstCode = dst.getActiveSortCode();
			if (srcCode == dstCode) {
				rel = 0;
			} else if (srcCode < dstCode) {
				rel = 1;
			} else {
				rel = -1;
			}
			return rel;
		}

	};

	/**
	 * Sort code first, then title as the tie-breaker.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortCodeAndTitleComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mSortCodeComparator.compare(src, dst);
			if (rel == 0) {
				rel = mTitleComparator.compare(src, dst);
			}
			return rel;
		}
	};

	/**
	 * Sort code first, then newest delivery start.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortCodeAndDateComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mSortCodeComparator.compare(src, dst);
			if (rel == 0) {
				rel = mDeliverStartComparator.compare(src, dst);
			}
			return rel;
		}
	};

	/**
	 * Sort code first, then oldest delivery start.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortCodeAndADateComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mSortCodeComparator.compare(src, dst);
			if (rel == 0) {
				rel = mDeliverStartAscComparator.compare(src, dst);
			}
			return rel;
		}
	};

	/**
	 * Sort code, then newest delivery start, then title.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortCodeAndDateAndTitleComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mSortCodeAndDateComparator.compare(src, dst);
			if (rel == 0) {
				rel = mTitleComparator.compare(src, dst);
			}
			return rel;
		}
	};

	/**
	 * Sort code, then oldest delivery start, then title.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortCodeAndADateAndTitleComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mSortCodeAndADateComparator.compare(src, dst);
			if (rel == 0) {
				rel = mTitleComparator.compare(src, dst);
			}
			return rel;
		}
	};

	/**
	 * Compares title2, falling back to title when title2 is null; a null item on either side
	 * counts as equal.
	 */
	public static final Comparator<MGOnlineContentsListItem> mTitleComparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int compareTo = 0;
			if (src != null && dst != null) {
				String srcTitle = src.getTitle2();
				String dstTitle = dst.getTitle2();
				if (srcTitle == null) {
					srcTitle = src.getTitle();
				}
				if (dstTitle == null) {
					dstTitle = dst.getTitle();
				}
				compareTo = srcTitle.compareTo(dstTitle);
			}
			return compareTo;
		}

	};

	/**
	 * Newest delivery start first; items without a date go last.
	 */
	public static final Comparator<MGOnlineContentsListItem> mDeliverStartComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			Date srcDate = src.mDeliverStart;
			Date dstDate = dst.mDeliverStart;
			if (srcDate == null && dstDate == null) {
				return 0;
			} else if (srcDate == null) {
				return 1;
			} else if (dstDate == null) {
				return -1;
			} else {
				return srcDate.compareTo(dstDate) * -1;
			}
		}
	};

	/**
	 * Oldest delivery start first; items without a date still go last.
	 */
	public static final Comparator<MGOnlineContentsListItem> mDeliverStartAscComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			Date srcDate = src.mDeliverStart;
			Date dstDate = dst.mDeliverStart;
			if (srcDate == null && dstDate == null) {
				return 0;
			} else if (srcDate == null) {
				return 1;
			} else if (dstDate == null) {
				return -1;
			} else {
				return srcDate.compareTo(dstDate);
			}
		}
	};

	/**
	 * Plain string order on author2; a null author2 on the source side puts it after the other
	 * item.
	 */
	private static final Comparator<MGOnlineContentsListItem> mAuthor2Comparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			String srcAuthor = src.getAuthor2();
			String dstAuthor = dst.getAuthor2();
			if (srcAuthor == null) {
				return 1;
			} else if (dstAuthor == null) {
				return -1;
			} else {
				return srcAuthor.compareTo(dstAuthor);
			}
		}
	};

	/**
	 * Orders by author2 first and uses author only when author2 ties; a null author goes last.
	 */
	public static final Comparator<MGOnlineContentsListItem> mAuthorComparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int ret = 0;
			ret = mAuthor2Comparator.compare(src, dst);
			if (ret == 0) {
				String srcAuthor = src.getAuthor();
				String dstAuthor = dst.getAuthor();
				if (srcAuthor == null && dstAuthor == null) {
					ret = 0;
				} else if (srcAuthor == null) {
					ret = 1;
				} else if (dstAuthor == null) {
					ret = -1;
				} else {
					ret = srcAuthor.compareTo(dstAuthor);
				}
			}
			return ret;
		}
	};

	/**
	 * Newest delivery start, then title.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortDateAndTitleComparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mDeliverStartComparator.compare(src, dst);
			if (rel == 0) {
				rel = mTitleComparator.compare(src, dst);
			}
			return rel;
		}

	};

	/**
	 * Oldest delivery start, then title.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortAscDateAndTitleComparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mDeliverStartAscComparator.compare(src, dst);
			if (rel == 0) {
				rel = mTitleComparator.compare(src, dst);
			}
			return rel;
		}

	};

	/**
	 * Newest purchase date, then title.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortPurchaseDateAndTitleComparator = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			int rel = mSortPurchaseDateDescComparator.compare(src, dst);
			if (rel == 0) {
				rel = mTitleComparator.compare(src, dst);
			}
			return rel;
		}
	};

	/**
	 * Newest purchase first and undated items last; each date is read under its item's read lock.
	 */
	public static final Comparator<MGOnlineContentsListItem> mSortPurchaseDateDescComparator = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem src,
				MGOnlineContentsListItem dst) {
			Date srcDate = src.getPurchasedDate();
			Date dstDate = dst.getPurchasedDate();
			if (srcDate == null && dstDate == null) {
				return 0;
			} else if (srcDate == null) {
				return 1;
			} else if (dstDate == null) {
				return -1;
			} else {
				return srcDate.compareTo(dstDate) * -1;
			}
		}

	};

	/**
	 * Set from the constructors, and carried over by the copy constructor through this getter.
	 */
	public boolean isTradePaper() {
		return mIsTradePaper;
	}

	public void setTradePaper(boolean isTradePaper) {
		mIsTradePaper = isTradePaper;
	}
}
