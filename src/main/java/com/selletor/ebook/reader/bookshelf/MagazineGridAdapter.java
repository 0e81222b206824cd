/*
 * Shows magazine covers as rows of a shelf grid, each row a BookGridLineView holding up to
 * mMaxBookNumInWood slots filled from the current Magazineshelf. calculateLayout, run through
 * setMagazineshelf, must come before getView, because it sets the cell sizes, the row count and
 * the loading bitmap. When getView finds no usable cached cover, it shows the loading bitmap and
 * queues a CoverLoadRequest. That request either waits for a cover download through a
 * CoverLoadingObserver or loads the cover file, stores it in GridCoverCache and posts a delayed
 * slot update. The status listener supplies the visible rows, which are used for cache eviction
 * and for dropping stale updates.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.talbeza.android.util.BitmapUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.util.CoverUtils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

class MagazineGridAdapter extends BookBaseAdapter {
	private static final String LOGTAG = "MagazineGridAdapter:";

	public interface OnItemClickListener {
		public void onItemClick(String cid);
	}

	private OnItemClickListener mItemClickListener;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private Magazineshelf mMagazineshelf;
	private final MGFileManager mFmgr;
	private final MGPurchaseContentsManager mCmgr;
	private final MGDownloadServiceManager mDlsmgr;

	private final GridCoverCache mCoverCache;
	private MagazineGridStatusListener mStatusListener;

	private float mWoodHeight;
	private int mMaxBookNumInWood;
	private float mBookHeight;
	private float mBookWidth;
	private float mBookMarginBottom;
	private int mBookHeightBase;
	private int mBookWidthBase;

	private int mEditMode = MagazineShelfActivity.EDITMODE_NORMAL;
	/**
	 * With no shelf this reports true; otherwise the shelf decides, and the result is handed to
	 * every BookItemObserver.
	 */
	private boolean isPermission() {
		boolean permission = true;
		if(mMagazineshelf == null) {
			permission = true;
			Log.d("KINH", "Magazineshelf >> isPermission() = TRUE");
		}
		else {
			permission = mMagazineshelf.getPermission();
			Log.d("KINH", "Magazineshelf >> isPermission() = " + permission);
		}
		return permission;
	}
	/**
	 * Switching back to EDITMODE_NORMAL unchecks every item on the shelf; other modes keep the
	 * current checks.
	 */
	public void setEditMode(int mode) {
		mEditMode = mode;
		if(!isEditMode()) {
			if(mMagazineshelf != null) {
				mMagazineshelf.uncheckAllItems();
			}
		}
	}

	public boolean isEditMode() {
		return mEditMode != MagazineShelfActivity.EDITMODE_NORMAL;
	}

	public int getEditMode() {
		return mEditMode;
	}

	private boolean mIsSearchMode = false;

	public void setSearchMode(boolean isSearchMode) {
		mIsSearchMode = isSearchMode;
	}

	private static final int NOTIFY_CHANGE_DELAY = 200;
	/**
	 * Handler.post and postAtTime send their Runnables with message code 0, so
	 * removeMessages(MSG_POST) also discards pending cover updates.
	 */
	private static final int MSG_POST = 0;
	/**
	 * Uptime in ms at which the latest cover update is scheduled; 0 means none is pending. It is
	 * guarded by synchronized(this).
	 */
	private long mLastShelfUpdateRequestTime = 0;
	private final Handler mHandler = new Handler();

	/**
	 * Row count returned by getCount, set in calculateLayout.
	 */
	private int mWoodNum;
	private Bitmap mLoadingImageCache = null;

	/**
	 * Cover cache that also records each cid's grid position, so eviction can pick the cover
	 * farthest from the screen.
	 */
	private class GridCoverCache extends ShelfUtils.CoverCache {
		private final HashMap<String, Point> mPosition = new HashMap<String, Point>();


		@Override
		protected void reduceCache() {

			// mStatusListener must be set before the cache has to shrink.
			int firstVisible = mStatusListener.getFirstVisiblePosition();
			int visibleCount = mStatusListener.getVisibleLineCount();

			// Middle visible row, e.g. first visible 10 and 4 visible lines give 12.
			int currentLine = firstVisible + visibleCount / 2;

			// Drop the cached cover farthest from the middle of the visible lines
			String targetCid = null;
			// Starting at 0 with a strict comparison means a cover on the middle row is never
			// chosen, and ties keep the first cid met. Covers stored without a position are never
			// candidates.
			int targetDistance = 0;
			Set<String> cidSet = mPosition.keySet();
			for (String cid : cidSet) {
				Point po = mPosition.get(cid);
				if (Math.abs(po.y - currentLine) > targetDistance) {
					targetCid = cid;
					targetDistance = Math.abs(po.y - currentLine);
				}
			}

			Log.v("PUBLIS", "BookGridAdapter$GridCoverCache#reduceCache cid=" + targetCid);
			if (targetCid != null) {
				removeCover(targetCid);
				mPosition.remove(targetCid);
			}
		}

		/**
		 * Position is stored as Point(column, line), so y is the row used by reduceCache.
		 */
		public synchronized void setCover(String cid, Bitmap cover, int line, int no) {
			super.setCover(cid, cover);
			mPosition.put(cid, new Point(no, line));
		}

	}

	public MagazineGridAdapter(Context context, Magazineshelf shelf,  MGFileManager fmgr, MGPurchaseContentsManager cmgr, MGDownloadServiceManager dlsmgr) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMagazineshelf = shelf;
		mFmgr = fmgr;
		mCmgr = cmgr;
		mDlsmgr = dlsmgr;
		mCoverCache =  new GridCoverCache();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setStatusListener(MagazineGridStatusListener listener) {
		mStatusListener = listener;
	}

	private void calculateLayout() {

		// Raw display size in pixels, used both for columns per row and for the minimum row count.
		final int rootWidth = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();

		final int rootHeight = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();

		final Resources resources = mContext.getResources();
		final ShelfConfig.CoverParams coverParam = ShelfConfig.getCoverParams(mContext);
		final int shadowSize = resources.getDimensionPixelSize(R.dimen.cover_shadow_size);
		final int bookMarginLeft = resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);

		mBookHeightBase = coverParam.mBaseHeight;
		mBookWidthBase = coverParam.mBaseWidth;
		mBookMarginBottom = coverParam.mMarginBottom;

		// A cell is the cover size plus its shadow and top margin; the width adds shadow on both
		// sides plus the left margin.
		mBookHeight = (float) mBookHeightBase + shadowSize + resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top);
		mBookWidth = (float) mBookWidthBase + shadowSize * 2 + bookMarginLeft;

		mWoodHeight = ShelfUtils.getWoodHeight(mContext, mBookHeightBase, coverParam.mWoodHeightDiff);


		// E.g. width 1080, left margin 20 and cell width 250 give (1060 / 250) = 4 covers per row.
		mMaxBookNumInWood = (int) ((rootWidth - bookMarginLeft) / mBookWidth);
		final int bookNum = mMagazineshelf.getMatchedItemsCount();
		// At least enough rows to fill the screen. E.g. 10 books at 4 per row gives 2, and height
		// 1920 with row height 400 gives ceil(4.8) = 5, so 5. Then 10 % 4 = 2 adds one more,
		// making 6.
		mWoodNum = Math.max(bookNum / mMaxBookNumInWood, (int) Math.ceil((rootHeight / mWoodHeight)));
		mWoodNum += (bookNum % mMaxBookNumInWood == 0 ? 0 : 1);
		// Same example: 4.8 * 4 = 19 cells on screen, so at most 38 pending load requests and 57
		// cached covers.
		final int maxGridNumInScreen = (int) (((float) rootHeight / mWoodHeight) * mMaxBookNumInWood);
		setCoverLoadRequestLimit(maxGridNumInScreen * 2);
		mCoverCache.setCacheSizeLimit(maxGridNumInScreen * 3);


		// The drawable is decoded at twice the larger base side, then scaled to exactly the base
		// cover size.
		final int size = (mBookHeightBase > mBookWidthBase ? mBookHeightBase * 2 : mBookWidthBase * 2);
		Bitmap loadingImage = BitmapUtils.loadBitmap(mContext, R.drawable.loading, size);
		mLoadingImageCache = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH,
				loadingImage, mBookWidthBase, mBookHeightBase, true);

	}

	/**
	 * The layout depends on the shelf's item count, so it is recomputed on every shelf change.
	 */
	public void setMagazineshelf(Magazineshelf shelf) {
		mMagazineshelf = shelf;
		calculateLayout();
	}

	public int getMaxBookNumInWood()  {
		return mMaxBookNumInWood;
	}

	/**
	 * Drops pending cover updates and resets the schedule, so the next update is timed from the
	 * current uptime.
	 */
	@Override
	public void pause() {
		mHandler.removeMessages(MSG_POST);
		synchronized (this) {
			mLastShelfUpdateRequestTime = 0;
		}
		super.pause();
	}

	@Override
	public void notifyDataSetChanged() {
		pauseCoverLoadManager();

		mHandler.removeMessages(MSG_POST);
		synchronized (this) {
			mLastShelfUpdateRequestTime = 0;
		}

		resumeCoverLoadManager();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With an empty account name the grid shows no rows at all.
		MGAccountManager mng = PBApplication.instance.getAccountManager();

		if(TextUtils.isEmpty(mng.getAccount())) {
			return 0;
		}

		return mWoodNum;
	}

	@Override
	public Object getItem(int position) {
		return mMagazineshelf.getBookInfo(position, mIsSearchMode);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int line, View convertView, ViewGroup parent) {

		final BookGridLineView lineView;

		if (convertView == null) {
			lineView = generateGridLineView();
			addLineViewWeakCache(lineView);
		} else {
			lineView = (BookGridLineView)convertView;
		}

		lineView.setBackgroundResource(ShelfUtils.getCurrentShelfBgImageResourceId(
				line, mMagazineshelf.getShelfType()));

		lineView.setLine(line);

		// The listener stays in place only while updateMaxBookNumInWood runs. Any slot view
		// removed during that call has its BookItemObserver destroyed and unregistered.
		lineView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

			@Override
			public void onChildViewRemoved(View parent, View child) {

				BookItemObserver observer = getCoverObserver(child);
				if (observer != null) {
					observer.destroy();
					removeCoverObserver(child);
				}
			}

			@Override
			public void onChildViewAdded(View arg0, View arg1) {
			}
		});

		// The row may change its slot count; the loops below and applyCoverObserver use this
		// updated value.
		mMaxBookNumInWood = lineView.updateMaxBookNumInWood();
        lineView.setOnHierarchyChangeListener(null);

		// Every slot holder needs an observer before the loop, since bookItemObserver below is
		// used without a null check.
		applyCoverObserver(lineView);


		final int totalItemCount = mMagazineshelf.getMatchedItemsCount();

		// The "no results" state is shown only on row 0, in search mode, with zero matches.
		lineView.setSearchResultNone(mIsSearchMode && line == 0 && totalItemCount == 0);

		for (int no = 0; no < mMaxBookNumInWood; no++)
		{
			int itemNo = mMaxBookNumInWood * line + no;
			if (itemNo < totalItemCount) {
				ShelfBookInfo shelfBookInfo = mMagazineshelf.getBookInfo(itemNo, mIsSearchMode);
				// A missing entry hides this slot.
				if (shelfBookInfo == null) {
					lineView.setImageBitmap(no, null);
					lineView.setVisible(no, false);
					continue;
				}

				final String cid = shelfBookInfo.getID();
				// A missing title becomes a single space.
				String tmpTitle = MagazineDB.getSeriesShelfTitleShort(cid);
				if (tmpTitle == null) {
					tmpTitle = " ";
				}

				final String title = tmpTitle;
				final int coverFlag = ShelfUtils.getCoverFlag(cid, mMagazineshelf);

				Bitmap cover = mCoverCache.getCover(cid);
				final BookItemObserver bookItemObserver = getCoverObserver(lineView.getItemHolder(no));

				// A missing or recycled cover shows the loading image. A load is queued only when
				// the contents list knows this cid.
				if ((cover == null) || (cover.isRecycled() == true)) {

					cover = mLoadingImageCache;

					final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);

					if (item != null) {
						this.putCoverLoadRequest(createUpdateCoverRequest(lineView, bookItemObserver, line, no, item, coverFlag));
					}
				}

				lineView.setVisible(no, true);
				lineView.updateLineViewLayout(no);
				bookItemObserver.setItemInfo(cid, cover, BookshelfCoverViewRenderer.ViewType.GRID, coverFlag, isPermission());
				lineView.setContentsId(no, cid);

				lineView.setSeriesTitle(no, title);
				// In normal mode with a listener the cid is forwarded. Otherwise, including normal
				// mode without a listener, a checkable item toggles its check and the grid
				// refreshes.
				lineView.setOnItemClickListener(no, new BookGridLineView.OnItemClickListener() {

					@Override
					public void onItemClick(String cid, View view) {
						if (!isEditMode() && mItemClickListener != null) {
							mItemClickListener.onItemClick(cid);
						} else {
							if (ShelfUtils.checkBookCheckable(cid, getEditMode())) {
								mMagazineshelf.toggleCheckedStatus(cid);
								notifyDataSetChanged();
							}
						}

					}
				});
			} else

			{
				// Slots past the last item are cleared and hidden.
				lineView.setImageBitmap(no, null);
				lineView.setVisible(no, false);
			}

		}
		return lineView;
	}

	/**
	 * Observers are keyed by slot holder view, so recycled rows keep theirs. New ones are
	 * registered with the download service manager.
	 */
	private void applyCoverObserver(BookGridLineView lineView) {
        for( int i=0; i<mMaxBookNumInWood; i++ ){

            View holder = lineView.getItemHolder(i);
            BookItemObserver observer = this.getCoverObserver(holder);
            if( observer == null ){
                View coverImage = lineView.getItemView(i);
                observer = new BookItemObserver( coverImage, null, mCmgr, mDlsmgr,isPermission() );
                mDlsmgr.addObserver(observer);
                this.putCoverObserver(holder, observer);
            }
        }
    }

	private BookGridLineView generateGridLineView()
	{
		Log.d("PUBLIS", "MagazineGridAdapter:generateGritLineView()");
		 BookGridLineView lineView = (BookGridLineView)mInflater.inflate(R.layout.shelf_book_gridline, null);

		// Each row's height is fixed to the shelf wood height.
		AbsListView.LayoutParams params =
				(AbsListView.LayoutParams)new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int)mWoodHeight);
		lineView.setLayoutParams(params);

		lineView.init(mBookWidth, mBookHeight, mBookMarginBottom);
		return lineView;
	}

	/**
	 * A finished cover is applied only if the shelf is unchanged (same UUID), the row view still
	 * shows this line, and the line is still visible.
	 */
	private boolean checkNeedLoadingCover(final int line, BookGridLineView lineView, Magazineshelf requestedBookshelf) {

		boolean ret = false;
		if (!requestedBookshelf.getUUID().equals(mMagazineshelf.getUUID())) {
			Log.v("PUBLIS", "MagazineGridAdapter:checkNeedLoadingCover() other bookshelf line=" + line);
		}
		else if(lineView.getLine() != line) {
			Log.v("PUBLIS", "MagazineGridAdapter:checkNeedLoadingCover() other line line=" + line);
		}
		else if(!mStatusListener.isVisible(line)) {
			Log.v("PUBLIS", "MagazineGridAdapter:checkNeedLoadingCover() not visible line=" + line);
		}
		else {
			ret = true;
		}

		return ret;
	}

	private ShelfUtils.CoverLoadRequest createUpdateCoverRequest(final BookGridLineView view,
			final BookItemObserver bookItemObserver, final int line, final int column, final MGOnlineContentsListItem item, final int coverFlag) {

		Log.d("PUBLIS", "BookGridAdapter::createUpdateCoverRequest: call " + line + ", " + column);
		Runnable runnable = new Runnable() {

			// Captures the shelf current when the request is built, so checkNeedLoadingCover can
			// detect a later shelf change.
			private final Magazineshelf requestedBookshelf = mMagazineshelf;

			@Override
			public void run() {

				final BookGridLineView lineView = view;
				if (isPause()) {
					return;
				}

				// Any earlier observer for this cid is detached, so only the newest request
				// listens for the cover.
				CoverLoadingObserver obs = (CoverLoadingObserver)getCoverLoadingObserver(item.mContentID);
				if (obs != null) {
					obs.mItem.deleteCoverLoadingObserver(obs);
				}

				CoverLoadingObserver observer = new CoverLoadingObserver(item, lineView, line, bookItemObserver, column, coverFlag);
				observer.mRequestedBookshelf = requestedBookshelf;
				// The observer is attached before the check, so a download already in progress
				// will call update later.
				boolean isCoverLoading = item.isCoverLoadingAndAddObserver(observer);
				putCoverLoadingObserver(item.mContentID, observer);

				if (isCoverLoading) {
					Log.v("PUBLIS", "MagazineGridAdapter:createUpdateCoverRequest() is cover loading cid=" + item.mContentID);
					return;
				}
				else if(!CoverUtils.isExistFile(item.mContentID, mFmgr)) {
					Log.v("PUBLIS", "MagazineGridAdapter:getView() not exist cover cid=" + item.mContentID);
					item.getIcon(true);
					return;
				}
				else {
					// The file exists, so the observer is no longer needed and the cover is loaded
					// here.
					item.deleteCoverLoadingObserver(observer);
					removeCoverLoadingObserver(item.mContentID);

					Bitmap bitmap = CoverUtils.loadTmpImage(item.getContentsId(), mFmgr);

					if (bitmap != null) {

						final Bitmap ret = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH,
								bitmap, mBookWidthBase, mBookHeightBase, true);

						mCoverCache.setCover(item.getContentsId(), ret, line, column);
						Log.d("PUBLIS", "BookGridAdapter::createUpdateCoverRequest: " + line + ", " + column);
			            synchronized (MagazineGridAdapter.this) {

			            	// Space successive cover updates NOTIFY_CHANGE_DELAY ms apart
	            			mLastShelfUpdateRequestTime += NOTIFY_CHANGE_DELAY;
			            	if (mLastShelfUpdateRequestTime < SystemClock.uptimeMillis()) {
			            		mLastShelfUpdateRequestTime = SystemClock.uptimeMillis() + NOTIFY_CHANGE_DELAY;
			            	}
		                    mHandler.postAtTime(new Runnable() {

								@Override
								public void run() {
									if (!isPause()) {
										// A stale update gives back its 200 ms slot, so later
										// updates are not pushed further out.
										if (!checkNeedLoadingCover(line, view, requestedBookshelf)) {
												synchronized (MagazineGridAdapter.this) {
						            				mLastShelfUpdateRequestTime -= NOTIFY_CHANGE_DELAY;
						            				Log.d("PUBLIS", "BookGridAdapter::createUpdateCoverRequest$Runnable#run(): delete request" + line + ", " + column);
						            			}
						            		}
										else {
											// The cached, scaled bitmap replaces the loading image
											// in this slot.
											bookItemObserver.setItemInfo(item.mContentID, ret, BookshelfCoverViewRenderer.ViewType.GRID, coverFlag, isPermission());
										}
									}
				            		}
		                    }, mLastShelfUpdateRequestTime);
			            }
					}
				}
			}
		};

		// The request carries the cid and grid position along with the work to run.
		ShelfUtils.CoverLoadRequest req = new ShelfUtils.CoverLoadRequest(item.mContentID, line, column, runnable);

		return req;
	}

	@Override
	boolean isVisible(int position) {
		return mStatusListener.isVisible(position);
	}

	@Override
	void clearCoverCache() {
		// Bitmaps and positions are cleared under the cache lock, the same monitor setCover holds,
		// so the two maps stay in step.
		synchronized (mCoverCache) {
			mCoverCache.clear();
			mCoverCache.mPosition.clear();
		}
	}

	void removeCoverCache(String cid) {
		synchronized (mCoverCache) {
			mCoverCache.removeCover(cid);
			mCoverCache.mPosition.remove(cid);
		}
	}

	/**
	 * Waits for one item's cover to finish loading, then retries the slot's load request.
	 */
	private class CoverLoadingObserver implements Observer {

		private final MGOnlineContentsListItem mItem;
		private final BookGridLineView mLineView;
		private final int mLine;
		private final BookItemObserver mBookItemObserver;
		/**
		 * Overwritten by createUpdateCoverRequest with the shelf captured at request time.
		 */
		private Magazineshelf mRequestedBookshelf = mMagazineshelf;
		private final int mColumn;
		private final int mCoverFlag;

		public CoverLoadingObserver(MGOnlineContentsListItem item, BookGridLineView lineView, int line,
				BookItemObserver bookItemObserver, int column, int coverFlag) {
			mItem = item;
			mLineView = lineView;
			mLine = line;
			mBookItemObserver = bookItemObserver;
			mColumn = column;
			mCoverFlag = coverFlag;
		}

		@Override
		public void update(Observable observable, Object data) {
			// Notifications carry a cid; only this item's cid detaches the observer and triggers a
			// retry.
			String cid = (String) data;
			if (cid.equals(mItem.getContentsId())) {
				mItem.deleteCoverLoadingObserver(this);
				removeCoverLoadingObserver(mItem.mContentID);
				// The retry runs on the handler's thread. There the cover file is expected to
				// exist, so the new request takes the load-and-scale path.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.v("PUBLIS", "MagazineGridAdapter:createUpdateCoverRequest() cover update cid=" + mItem.mContentID);
						if (checkNeedLoadingCover(mLine, mLineView, mRequestedBookshelf)) {
								putCoverLoadRequest(createUpdateCoverRequest(mLineView, mBookItemObserver, mLine, mColumn, mItem, mCoverFlag));
						}
					}
				});
			}
		}

	}
}
