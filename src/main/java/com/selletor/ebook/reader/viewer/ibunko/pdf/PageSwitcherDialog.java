/*
 * Shows a bottom-anchored dialog with a Gallery of PDF page thumbnails, and jumps the reader to
 * the page the user taps. GalleryBitmapAdapter maps gallery positions to page numbers, one page
 * per item or two per item in spread mode, with the order reversed for TO_RIGHT books. It serves
 * cached bitmaps and shows a loading image while a low-priority ThumbnailLoaderThread renders
 * missing pages through BookPdf. The loader reports back through PageSwicherHandler on the thread
 * that built the dialog, which merges repeated refresh and resize requests. Taps are ignored for a
 * short time after each selection change, so scrolling the gallery does not trigger a jump.
 */
package com.selletor.ebook.reader.viewer.ibunko.pdf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookInfo.PageDirection;
import com.talbeza.android.ibunko.BookPdf;
import com.talbeza.android.nfbookreader.SizeF;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageSwitcherDialog extends Dialog implements android.widget.AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory
{
	private final ReaderActivity	mAct;
	private final Context          mContext;
	private final PublisPageView   mPageView;
	private Gallery                mGallery;
	private GalleryBitmapAdapter   mGbAdapter;
	private final BookInfo         mBookInfo;

	/**
	 * Milliseconds that mNowMotion stays true after the last selection change; onItemClick ignores
	 * taps during that window.
	 */
	private static final int       MOTION_DETECT_TIME = 450;
	/**
	 * Message codes for mHandlerLoadFile. request() removes any pending message with the same code
	 * before sending, so at most one of each kind waits in the queue.
	 */
	private final int MSG_REQUEST_NOTIFY_DATA_CHANGE = 1;
	private final int MSG_REQUEST_NOTIFY_RESIZE = 2;
	private final int MSG_REQUEST_NOTIFY_DATA_SET_CHANGED = 3;
	private int                    mBeforeResizePos = -1;
	/**
	 * Set by onItemSelected and cleared by mMotionFlagDown; while true, taps on gallery items do
	 * not change the page.
	 */
	private boolean                mNowMotion = false;
	private PublisPreferenceManager mPrefManager = null;
	/**
	 * 0 means one page per gallery item and 1 means a two-page spread. It is set from the book's
	 * orientation in onCreate and from the device orientation in onResize.
	 */
	private int                    mDisplayMode = 0;
	/**
	 * True when the double-spread preference is 0. Every gallery item then holds a single page,
	 * even in display mode 1.
	 */
	private boolean                mIsLandscapeScroll = false;
	/**
	 * Built as the dialog is constructed, so its messages and delayed runnables run on that
	 * thread's looper; the loader thread uses it to hand work back.
	 */
	private final PageSwicherHandler mHandlerLoadFile = new PageSwicherHandler();

	private boolean isBookPortrait()
	{
		BookPdf book = (BookPdf) mPageView.getBook();
		if (book == null) {
			return false;
		}
		return book.isPortrait();
	}

	private int getDisplayMode()
	{
		return mDisplayMode;
	}

	private boolean isEnablePage(int pageNo)
	{
		BookPdf book = (BookPdf) mPageView.getBook();
		return (book != null && book.isEnablePage(pageNo));
	}

	/**
	 * Rendering is held off while the page view is loading, or while the book's own orientation
	 * (portrait gives 0) disagrees with mDisplayMode. That happens after onResize until the book
	 * catches up with the rotation.
	 */
	private boolean isEnableRendering()
	{
		int dispModeNow = (isBookPortrait())
				? 0
				: 1;
		if (getDisplayMode() != dispModeNow)
			return false;
		if (mPageView.isLoading())
			return false;
		return true;
	}

	/**
	 * With no book loaded this reports a cover, so the position mapping keeps its cover offsets.
	 */
	private boolean isHasCover()
	{
		BookPdf book = (BookPdf) mPageView.getBook();
		if (book == null) {
			return true;
		}
		return book.isHasCover();
	}

	/**
	 * Fits the page into a PDF_IMAGE_MAX_SIZE square while keeping the document's aspect ratio.
	 * For example, with a maximum of 200 and a 600x800 document, height is 200 and width is
	 * round(200 / (800/600)) = 150. It returns null when there is no book or either side of the
	 * document is 0.
	 */
	private Bitmap requestCreatePdfThumbnail(int pageNo)
	{
		Bitmap bitmap = null;
		BookPdf book = (BookPdf) mPageView.getBook();
		if (book != null) {
			SizeF docSize = getDocumentSize();
			int docWidth = docSize.getCeilWidth();
			int docHeight = docSize.getCeilHeight();
			if (docWidth > 0 && docHeight > 0) {
				int width;
				int height;
				if (docHeight >= docWidth) {
					height = PDF_IMAGE_MAX_SIZE;
					width = (int) Math.round(PDF_IMAGE_MAX_SIZE / ((double) docHeight / (double) docWidth));
				} else {
					width = PDF_IMAGE_MAX_SIZE;
					height = (int) Math.round(PDF_IMAGE_MAX_SIZE / ((double) docWidth / (double) docHeight));
				}
				bitmap = book.renderThumbnailPage(pageNo, width, height);
			}
		}
		return bitmap;
	}

	/**
	 * A 0x0 size with no book makes the thumbnail code skip rendering.
	 */
	private SizeF getDocumentSize()
	{
		BookPdf book = (BookPdf) mPageView.getBook();
		if (book == null) {
			return new SizeF(0, 0);
		}
		return book.getDocumentSize();
	}

	/**
	 * Runs adapter refreshes on the dialog's looper, because the loader thread cannot touch the
	 * Gallery.
	 */
	private class PageSwicherHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null) {
				switch (msg.what) {
				case MSG_REQUEST_NOTIFY_DATA_CHANGE:
					mGbAdapter.notifyDataSetChanged(false);
					break;
				// After a rotation, the gallery is rebuilt only once the book reports the new
				// orientation. Until then the request is re-queued as DATA_SET_CHANGED, which
				// keeps re-posting itself.
				case MSG_REQUEST_NOTIFY_RESIZE: {
					mBeforeResizePos = mGallery.getSelectedItemPosition();
					if (isEnableRendering()) {
						setChangedData();
					} else {
						request(MSG_REQUEST_NOTIFY_DATA_SET_CHANGED);
					}
				}
					break;
				// Re-posts itself until isEnableRendering passes. This keeps the queue busy for as
				// long as the page view is loading or the orientations differ.
				case MSG_REQUEST_NOTIFY_DATA_SET_CHANGED:
					if (isEnableRendering()) {
						setChangedData();
					} else {
						request(MSG_REQUEST_NOTIFY_DATA_SET_CHANGED);
					}
					break;
				default:
					break;
				}
			}
		}

		/**
		 * The refresh is forced, because item counts change between single and spread modes. The
		 * selection is then moved back to the current page, unless every item is a single page,
		 * and the window is resized for the new screen width.
		 */
		private void setChangedData()
		{
			mGbAdapter.notifyDataSetChanged(true);

			Log.d("PUBLIS", "PageSwicherDialog onChildViewRemoved : mBeforResizePos = " + Integer.toString(mBeforeResizePos));
			if (!mIsLandscapeScroll) {
				convertCurrentPageNumToPos();
			}
			setDialogSize();
		}

		public void kill(int what)
		{
			if (hasMessages(what)) {
				removeMessages(what);
			}
		}

		public void killall()
		{
			kill(MSG_REQUEST_NOTIFY_DATA_CHANGE);
			kill(MSG_REQUEST_NOTIFY_RESIZE);
			kill(MSG_REQUEST_NOTIFY_DATA_SET_CHANGED);
		}

		/**
		 * Removing earlier copies first means a burst of requests causes only one refresh.
		 */
		public void request(int what)
		{
			kill(what);
			Message msg = new Message();
			msg.what = what;
			sendMessage(msg);
		}
	}

	/**
	 * Supplies the gallery items. Bitmaps come from mImageContentsList, and any page not in the
	 * list is queued on the loader thread while a shared loading image is shown in its place.
	 */
	public class GalleryBitmapAdapter extends BaseAdapter
	{
		/**
		 * Upper bound on cached thumbnails. getView only ever raises it, as more gallery children
		 * become visible.
		 */
		private int mImageCacheMax       = 20;
		private static final int FIRST_CHILD_COUNT = 5;
		private int mMaxChildCount       = FIRST_CHILD_COUNT;
		private final List<ThumbnailItem> mImageContentsList;
		private final ThumbnailLoaderThread mThumbnailLoaderThread;

		private Bitmap mLoadingBitmapCache = null;
		private Bitmap mFrameCache         = null;
		private Bitmap mFrameLandCache     = null;

		private final LayoutInflater mInflater;
		private final Context        mContext;

		public GalleryBitmapAdapter(Context context)
		{
			super();
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageContentsList = new ArrayList<ThumbnailItem>();

			mThumbnailLoaderThread = new ThumbnailLoaderThread();
			mThumbnailLoaderThread.setPriority(Thread.MIN_PRIORITY);
			mThumbnailLoaderThread.start();
		}

		/**
		 * Refreshes only after the loader has emptied its queue, so a batch of rendered pages
		 * redraws the gallery once instead of once per page.
		 */
		public void notifyFileUpdate()
		{
			if (mThumbnailLoaderThread.isTaskEmpty())
				mHandlerLoadFile.request(MSG_REQUEST_NOTIFY_DATA_CHANGE);
		}

		/**
		 * Without force, the refresh is skipped while thumbnails are still pending; the last
		 * finished render will trigger it through notifyFileUpdate.
		 */
		public void notifyDataSetChanged(boolean force)
		{
			if (force || mThumbnailLoaderThread.isTaskEmpty())
				super.notifyDataSetChanged();
		}

		/**
		 * Blocks the caller until the loader thread's current render finishes and the thread
		 * exits. Calling it again after the thread has ended returns at once.
		 */
		public void setThreadEnd()
		{
			mThumbnailLoaderThread.finishThread();
			try {
				mThumbnailLoaderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called from the loader thread. When the cache is full, the entry whose page is farthest
		 * from the page at the gallery's selection is dropped first, so thumbnails near the user
		 * survive.
		 */
		public synchronized void addThumbnail(ThumbnailItem item, int displayMode)
		{
			if (mImageContentsList.size() >= mImageCacheMax) {
				int currentPageNum = convertPosToPageNum(mGallery.getSelectedItemPosition(), displayMode, mBookInfo.getPageDirection());
				ThumbnailItem lasterItem = mImageContentsList.get(0);
				int mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);

				for (ThumbnailItem i : mImageContentsList) {
					if (Math.abs(i.mPageNum - currentPageNum) > mostDistancePageNum) {
						lasterItem = i;
						mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);
					}
				}
				mImageContentsList.remove(lasterItem);
			}
			mImageContentsList.add(item);
		}

		public synchronized void clear()
		{
			mImageContentsList.clear();
		}

		/**
		 * In spread mode, two pages share an item, plus one extra item when there is a cover. For
		 * example, 11 pages with a cover give ceil(5.5 + 1) = 7 items, and without a cover
		 * ceil(5.5) = 6.
		 */
		@Override
		public synchronized int getCount()
		{
			int pagenum = mPageView.getPageNoManager().getPageCount();
			double num;
			if (mIsLandscapeScroll || getDisplayMode() == 0) {
				num = pagenum;
			} else {
				num = pagenum / 2.0;
				if (isHasCover())
					num += 1;
			}
			return (int) Math.ceil(num);
		}

		private int getRealCount()
		{
			return mPageView.getPageNoManager().getPageCount();
		}

		/**
		 * Returns a 1-based item index; callers subtract 1 before setSelection. For TO_LEFT with a
		 * cover in spread mode, page 3 gives pos 4, then 6, then ceil(6/2) = 3, which is gallery
		 * index 2. For TO_RIGHT, pos counts from the end, so the last page lands first.
		 */
		private int convertPageNumToPos(int pageNum, int displayMode, PageDirection direction) {
			int pos = pageNum;
			if (direction == PageDirection.TO_RIGHT) {
				pos = getRealCount() - pageNum;
			} else {
				pos++;
			}
			double num;
			if (mIsLandscapeScroll || displayMode == 0) {
				num = pos;
			} else {
				if (isHasCover() && direction == PageDirection.TO_LEFT) {
					if (pageNum > 0)// 表紙以外
						pos += 2;
				} else if (isHasCover() && direction == PageDirection.TO_RIGHT) {
					if (pageNum == 0)// 表紙
						pos += 1;
				}
				num = pos / 2.0;
			}
			return (int) Math.ceil(num);
		}

		/**
		 * Turns a gallery index into a 1-based page number. For TO_LEFT with a cover in spread
		 * mode, index 0 gives page 1, index 1 gives page 2, and index 2 gives (2-1)*2+1 = 3. For a
		 * TO_RIGHT book of 10 single pages, index 0 gives 10 and index 9 gives 1.
		 */
		private int convertPosToPageNum(int pos, int displayMode, PageDirection direction) {
			if (direction == PageDirection.TO_RIGHT) {
				pos = getCount() - pos;
			}
			int pageNum = pos;
			if (!mIsLandscapeScroll && displayMode == 1) {
				if (isHasCover() && direction == PageDirection.TO_LEFT) {
					if (pos > 1)
						pageNum = (pos - 1) * 2;
				} else if (isHasCover() && direction == PageDirection.TO_RIGHT) {
					if (pos > 2)
						pageNum = pos * 2 - 2;
				} else {
					pageNum *= 2;
				}
			}
			if (direction == PageDirection.TO_LEFT) {
				pageNum++;
			}
			return pageNum;
		}

		private int convertPosToRealPageNum(int pos, int displayMode, PageDirection direction) {
			return convertPosToPageNum(pos, displayMode, direction);
		}

		/**
		 * Reads the page numbers back from the labels, so those labels must be filled before this
		 * is called. The highlight frame is shown when the page view's current page matches either
		 * page in the item.
		 */
		private int setVisibilityForImageFrame(int displayMode, TextView textView0, TextView textView1)
		{
			if (mIsLandscapeScroll || displayMode != 1 || textView1 == null) {
				return (mPageView.getCurrentPageNo() == Integer.parseInt(textView0.getText().toString()))
						? View.VISIBLE
						: View.GONE;
			} else {
				return (mPageView.getCurrentPageNo() == Integer.parseInt(textView0.getText().toString()) || mPageView.getCurrentPageNo() == Integer.parseInt(textView1.getText().toString()))
						? View.VISIBLE
						: View.GONE;
			}
		}

		/**
		 * The argument is a page number, not a gallery position. It scans the cache and returns
		 * null when that page has not been rendered yet.
		 */
		@Override
		public synchronized Object getItem(int pageNum)
		{
			for (ThumbnailItem item : mImageContentsList) {
				if (item.mPageNum == pageNum)
					return item.mBitmap;
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View iv = view;
			// Recycled item views keep whatever visibility a previous position gave them; only the
			// GONE cases below are applied here.
			if (iv == null) {
				iv = mInflater.inflate(R.layout.page_swicher_item, null);
			}

			// Skips all binding once the activity is finishing and returns the view unchanged.
			if (!mAct.isFinishing()) {
				ImageView imageView0  = (ImageView)iv.findViewById(R.id.page_swicher_image0);
				ImageView imageView1  = (ImageView)iv.findViewById(R.id.page_swicher_image1);
				ImageView imageFrame  = (ImageView)iv.findViewById(R.id.page_swicher_image_frame);
				TextView  textView0   = (TextView) iv.findViewById(R.id.page_swicher_pagenum0);
				TextView  textView1   = (TextView) iv.findViewById(R.id.page_swicher_pagenum1);
				boolean   isLandscapeScroll = (mIsLandscapeScroll && getDisplayMode() == 1);
				boolean   isCurrentPosCover = false;
				int       densityDpi        = ScreenUtils.getDensityDpi(mContext);


				// Single-page items in display mode 1 hide the second slot. Nulling the references
				// marks the item as single-page for the rest of this method.
				if (isLandscapeScroll && imageView1 != null && textView1 != null) {
					imageView1.setVisibility(View.GONE);
					textView1.setVisibility(View.GONE);
					imageView1 = null;
					textView1 = null;
				}

				PageDirection direction = mBookInfo.getPageDirection();

				int pageNum = convertPosToPageNum(position, getDisplayMode(), direction);

				// In spread mode, the items holding the first pages of a book with a cover show
				// only one page.
				if (!mIsLandscapeScroll && getDisplayMode() == 1) {
					if (isHasCover() && pageNum <= 2) {
						imageView1.setVisibility(View.GONE);
						textView1.setVisibility(View.GONE);
						imageView1 = null;
						textView1  = null;
					}
				}

				
				// Uses the same fit-to-square sizing as requestCreatePdfThumbnail, so the
				// placeholder and frames match the rendered thumbnails.
				SizeF docSize     = getDocumentSize();
				int   docWidth    = docSize.getCeilWidth();
				int   docHeight   = docSize.getCeilHeight();
				int   width       = PDF_IMAGE_MAX_SIZE;
				int   height      = PDF_IMAGE_MAX_SIZE;
				if (docHeight >= docWidth) {
					height = PDF_IMAGE_MAX_SIZE;
					width = (int) Math.round(PDF_IMAGE_MAX_SIZE / ((double) docHeight / (double) docWidth));
				} else {
					width = PDF_IMAGE_MAX_SIZE;
					height = (int) Math.round(PDF_IMAGE_MAX_SIZE / ((double) docWidth / (double) docHeight));
				}

				Bitmap bitmap = (Bitmap)getItem(pageNum);
				// The placeholder is decoded unscaled as RGB_565 and scaled to the thumbnail size
				// once, then shared by all items. Rendering is queued only for pages the book
				// reports as enabled.
				if (bitmap == null) {
					if (mLoadingBitmapCache == null) {
						Options o = new Options();
						o.inScaled = false;
						o.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap baseBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.self_loadingcover, o);
						mLoadingBitmapCache = Bitmap.createScaledBitmap(baseBmp, width, height, true);
					}
					bitmap = mLoadingBitmapCache;
					if (isEnablePage(pageNum)) {
						ThumbnailLoaderItem loaderItem = new ThumbnailLoaderItem(pageNum);
						mThumbnailLoaderThread.putTask(loaderItem, getDisplayMode());
					}
				}

				imageView0.setAdjustViewBounds(true);
				imageView0.setScaleType(ScaleType.FIT_CENTER);
				bitmap.setDensity(densityDpi);
				imageView0.setImageBitmap(bitmap);
				if (imageView1 != null) {
					// The partner page follows reading direction: the next page for TO_LEFT and
					// the previous one for TO_RIGHT.
					int page1 = (mBookInfo.getPageDirection() == PageDirection.TO_LEFT) 
									? pageNum + 1
									: pageNum - 1;
					
					bitmap = (Bitmap)getItem(page1);
					if (bitmap == null) {
						if (mLoadingBitmapCache == null) {
							Options o = new Options();
							o.inScaled = false;
							o.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap baseBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.self_loadingcover, o);
							mLoadingBitmapCache = Bitmap.createScaledBitmap(baseBmp, width, height, true);
						}
						bitmap = mLoadingBitmapCache;
						if (isEnablePage(page1)) {
							ThumbnailLoaderItem loaderItem = new ThumbnailLoaderItem(page1);
							mThumbnailLoaderThread.putTask(loaderItem, getDisplayMode());
						}
					}

					imageView1.setAdjustViewBounds(true);
					imageView1.setScaleType(ScaleType.FIT_CENTER);
					bitmap.setDensity(densityDpi);
					imageView1.setImageBitmap(bitmap);
					// When one side of the spread has no valid page, that side is hidden.
					// isCurrentPosCover then switches the highlight frame to single width.
					if(!isEnablePage(page1)){
						imageView1.setVisibility(View.GONE);
						textView1.setVisibility(View.GONE);
						isCurrentPosCover = true;
					}else if(!isEnablePage(pageNum)){
						imageView0.setVisibility(View.GONE);
						textView0.setVisibility(View.GONE);
						isCurrentPosCover = true;
					}
				}

				// The transparent ALPHA_8 frames are created lazily at the first size computed and
				// are then reused. The landscape one is twice as wide, to cover two pages.
				if (imageView1 == null) {
					if (mFrameCache == null) {
						mFrameCache = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
						mFrameCache.setDensity(densityDpi);
					}
				} else {
					if (mFrameLandCache == null) {
						mFrameLandCache = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ALPHA_8);
						mFrameLandCache.setDensity(densityDpi);
					}
				}
				imageFrame.setAdjustViewBounds(true);
				imageFrame.setScaleType(ScaleType.FIT_CENTER);
				
				if(imageView1 == null){
					imageFrame.setImageBitmap(mFrameCache);
				}else{
					if(isCurrentPosCover){
						if(mFrameCache == null){
							mFrameCache = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
							mFrameCache.setDensity(densityDpi);
						}
						imageFrame.setImageBitmap(mFrameCache);
					}else{
						imageFrame.setImageBitmap(mFrameLandCache);
					}
				}

				iv.setPadding((int)mContext.getResources().getDimension(R.dimen.page_swicher_left_padding), 0, 0, 0);
				// Labels show the 1-based page number, and the second label follows the same
				// direction rule as page1 above.
				int realPageNum = convertPosToRealPageNum(position,getDisplayMode(),direction);
				textView0.setText(Integer.toString(realPageNum));
				if (imageView1 != null && textView1 != null) {
					if(mBookInfo.getPageDirection() == PageDirection.TO_LEFT){
						textView1.setText(Integer.toString(realPageNum + 1));
					}else{
						textView1.setText(Integer.toString(realPageNum - 1));
					}
				}

				// Must run after the labels are set, since the visibility is computed from their
				// text.
				imageFrame.setVisibility(setVisibilityForImageFrame(getDisplayMode(), textView0, textView1));

				// Grows the pending-task and cache limits with the number of visible thumbnails.
				// For example, 6 children in spread mode give childCount 12, a pending limit of
				// 12, and a cache limit of 12*2*2 = 48.
				int childCount = mGallery.getChildCount();
				if (imageView1 != null) {
					childCount *= 2;
				}
				if (mMaxChildCount < childCount) {
					mMaxChildCount = childCount;
					mThumbnailLoaderThread.setPendingThreadMax(mMaxChildCount);
					int image_max = childCount * 2;
					if (imageView1 != null) {
						image_max *= 2;
					}
					if (mImageCacheMax < image_max) {
						mImageCacheMax = image_max;
					}
				}
			}
			return iv;
		}

		private final class ThumbnailItem
		{
			final int    mPageNum;
			final Bitmap mBitmap;

			public ThumbnailItem(int pageNum, Bitmap bmp)
			{
				mPageNum = pageNum;
				mBitmap = bmp;
			}
		}

		private final class ThumbnailLoaderItem
		{
			final int mPageNum;

			public ThumbnailLoaderItem(int pageNum)
			{
				mPageNum = pageNum;
			}
		}

		/**
		 * Single worker that renders thumbnails off the UI thread. The adapter's getView feeds it
		 * through putTask, and it delivers results through addThumbnail and notifyFileUpdate.
		 */
		private final class ThumbnailLoaderThread extends Thread
		{
			private final ArrayList<ThumbnailLoaderItem> mTaskList = new ArrayList<ThumbnailLoaderItem>();
			private volatile boolean mIsEnd = false;
			private static final int THUMBNAIL_CREATE_POLLING_TIME = 1000;
			private volatile int mMaxPendingThread = 5;

			/**
			 * Duplicate pages are ignored. New tasks go to the front of the list and getTask takes
			 * from the front, so the most recently requested pages are rendered first.
			 */
			public synchronized void putTask(ThumbnailLoaderItem item, int displayMode)
			{
				for (ThumbnailLoaderItem i : mTaskList) {
					if (i.mPageNum == item.mPageNum)
						return;
				}
				// Runs before the add, so the list can hold one more task than mMaxPendingThread.
				// The dropped task is the one farthest from the selected page.
				if (mMaxPendingThread < mTaskList.size()) {
					int currentPageNum = convertPosToPageNum(mGallery.getSelectedItemPosition(), displayMode, mBookInfo.getPageDirection());
					ThumbnailLoaderItem lasterItem = mTaskList.get(0);
					int mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);

					for (ThumbnailLoaderItem i : mTaskList) {
						if (Math.abs(i.mPageNum - currentPageNum) > mostDistancePageNum) {
							lasterItem = i;
							mostDistancePageNum = Math.abs(lasterItem.mPageNum - currentPageNum);
						}
					}
					mTaskList.remove(lasterItem);
				}
				mTaskList.add(0, item);
				// Wakes getTask if the worker is waiting on an empty list.
				notifyAll();
			}

			@Override
			public void start()
			{
				mIsEnd = false;
				super.start();
			}

			public synchronized void finishThread()
			{
				mIsEnd = true;
				notifyAll();
			}

			public void setPendingThreadMax(int max)
			{
				mMaxPendingThread = max;
			}

			/**
			 * Waits on the thread's monitor while the list is empty. It returns null only after
			 * finishThread wakes it with nothing queued; run checks mIsEnd before using the
			 * result.
			 */
			private synchronized ThumbnailLoaderItem getTask()
			{
				while (mTaskList.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mIsEnd)
						return null;
				}
				ThumbnailLoaderItem item = mTaskList.get(0);
				mTaskList.remove(item);
				return item;
			}

			public synchronized boolean isTaskEmpty()
			{
				return mTaskList.isEmpty();
			}

			@Override
			public void run()
			{
				while (true) {
					// The display mode is captured before waiting, and the same value is used if
					// the task has to be re-queued.
					final int displayMode = getDisplayMode();
					final ThumbnailLoaderItem item = getTask();
					if (mIsEnd)
						break;
					// While rendering is held off, the task goes back into the queue after
					// THUMBNAIL_CREATE_POLLING_TIME through the handler, instead of being dropped.
					if (!isEnableRendering()) {
						mHandlerLoadFile.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								putTask(item, displayMode);
							}
						}, THUMBNAIL_CREATE_POLLING_TIME);
						continue;
					}
					Bitmap bmp;
					// Locks the dialog, the same lock onItemClick holds around goSpecificPage, so
					// a render never overlaps a page jump. A failed or null render simply skips
					// that page.
					synchronized (PageSwitcherDialog.this) {
						try {
							bmp = loadPageBitmap(item.mPageNum);
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
					}
					if (bmp == null)
						continue;
					ThumbnailItem thumbItem = new ThumbnailItem(item.mPageNum, bmp);
					addThumbnail(thumbItem, displayMode);
					if (mIsEnd)
						break;
					// Skipped once finishThread has been called, so no refresh is requested after
					// shutdown.
					notifyFileUpdate();
				}
			}

			private Bitmap loadPageBitmap(int page) throws IOException
			{
				return requestCreatePdfThumbnail(page);
			}
		}
	}

	/**
	 * Longest side of a thumbnail in pixels, read from a dimension resource in each constructor.
	 */
	private final int PDF_IMAGE_MAX_SIZE;

	/**
	 * Both constructors set up the same state and register the dialog with MGDialogManager. The
	 * gallery, adapter and loader thread are not created until onCreate.
	 */
	public PageSwitcherDialog(ReaderActivity context, PublisPageView pageView, MGPurchaseContentsManager ctmgr, BookInfo bookInfo)
	{
		super(context);

		mAct = context;
		mContext = context;
		mPageView = pageView;
		mPrefManager = PublisPreferenceManager.getInstance();

		mBookInfo = bookInfo;
		PDF_IMAGE_MAX_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.page_switcher_pdf_image_height);

		//管理マネージャーに登録
		MGDialogManager.registDialog(this, context);
	}

	public PageSwitcherDialog(ReaderActivity context, PublisPageView pageView, MGPurchaseContentsManager ctmgr, BookInfo bookInfo, int theme)
	{
		super(context, theme);

		mAct = context;
		mContext = context;
		mPageView = pageView;
		mPrefManager = PublisPreferenceManager.getInstance();

		mBookInfo = bookInfo;
		PDF_IMAGE_MAX_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.page_switcher_pdf_image_height);

		//管理マネージャーに登録
		MGDialogManager.registDialog(this, context);
	}

	/**
	 * Sets up the full-screen, transparent window anchored at the bottom, reads the spread
	 * preference, and picks the display mode. It then builds the adapter, which starts the loader
	 * thread, and selects the current page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WindowUtil.setFullScreen(getWindow(), true);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		LayoutParams layout = getWindow().getAttributes();
		layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		layout.width = 0;
		layout.horizontalWeight = 1.0f;
		layout.verticalWeight = 1.0f;
		getWindow().setAttributes(layout);

		setCanceledOnTouchOutside(true);
		setContentView(R.layout.page_switcher);

		mGallery = (Gallery) findViewById(R.id.page_gallery);

		int doublespread = (Integer) mPrefManager.getPreferenceValue(R.string.setting_key_doublespread);
		if (doublespread == 0) {
			mIsLandscapeScroll = true;
		} else {
			mIsLandscapeScroll = false;
		}

		mDisplayMode = (isBookPortrait())
				? 0
				: 1;
		mGbAdapter = new GalleryBitmapAdapter(mContext);
		mGallery.setAdapter(mGbAdapter);

		// Page numbers from the page view are made relative to its minimum page before mapping;
		// the 1-based result is then turned into a gallery index.
		int pageNum = mPageView.getCurrentPageNo() - mPageView.getPageNoManager().getMinPageNo();
		mGallery.setSelection(mGbAdapter.convertPageNumToPos(pageNum, mDisplayMode, mBookInfo.getPageDirection()) - 1);
		mGallery.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View parent, int position, long id)
			{
				// Taps are ignored while the gallery is still settling from a scroll or while
				// rendering is held off.
				if (isEnableRendering() && !mNowMotion) {
					int displayMode = getDisplayMode();
					int page_no = mGbAdapter.convertPosToPageNum(position, displayMode, mBookInfo.getPageDirection());
					int pageCount = mGbAdapter.getRealCount();
					// Keeps the target within 1 and the page count, since positions near the cover
					// can map outside that range.
					if (pageCount < page_no)
						page_no = pageCount;
					else if (page_no < 1)
						page_no = 1;

					// Stops the loader before jumping, so no render holds the lock or touches the
					// book during the page change.
					mGbAdapter.setThreadEnd();
					synchronized (PageSwitcherDialog.this) {
						mPageView.goSpecificPage(page_no);
					}
					PageSwitcherDialog.this.dismiss();
				}
			}
		});
		mGallery.setOnItemSelectedListener(this);

		// Asks for an initial refresh if no thumbnails are pending yet.
		mGbAdapter.notifyFileUpdate();
	}

	@Override
	public View makeView()
	{
		ImageView iv = new ImageView(mContext);
		iv.setScaleType(ScaleType.FIT_CENTER);
		return iv;
	}

	/**
	 * Ends the loader thread, drops pending refresh messages and empties the thumbnail cache.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		mGbAdapter.setThreadEnd();
		mHandlerLoadFile.killall();
		Log.i("PUBLIS", "PageView OnStop");
		mGbAdapter.clear();
	}

	@Override
	public void onWindowAttributesChanged(LayoutParams params)
	{
		super.onWindowAttributesChanged(params);
	}

	@Override
	public void show()
	{
		super.show();
		setDialogSize();
	}

	// ImageViewのbitmapをnullにする。
	@Override
	public void onDetachedFromWindow()
	{
		ImageViewUtil.removeAllImageViewImage(mGallery);
		super.onDetachedFromWindow();
	}

	/**
	 * Moves the gallery selection to the page view's current page, using the same mapping as
	 * onCreate.
	 */
	private void convertCurrentPageNumToPos()
	{
		int pageNum = mPageView.getCurrentPageNo() - mPageView.getPageNoManager().getMinPageNo();
		mGallery.setSelection(mGbAdapter.convertPageNumToPos(pageNum, mDisplayMode, mBookInfo.getPageDirection()) - 1);
	}

	/**
	 * Sizes the window to the full display width, with height MATCH_PARENT.
	 */
	private void setDialogSize()
	{
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		MGDialogManager.setDialogSize(mContext, getWindow(), display.getWidth(), LayoutParams.MATCH_PARENT);
	}

	/**
	 * Updates the display mode at once but defers the rebuild to the handler, which waits until
	 * the book matches the new orientation.
	 */
	public void onResize(int orientation)
	{
		mDisplayMode = (orientation == Configuration.ORIENTATION_PORTRAIT)
				? 0
				: 1;
		mHandlerLoadFile.request(MSG_REQUEST_NOTIFY_RESIZE);
	}

	/**
	 * Each selection restarts the MOTION_DETECT_TIME countdown. If posting the reset fails, the
	 * flag is cleared right away so taps are not blocked for good.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		Log.d("PUBLIS", "PageSwitcherDialog#onItemSelected RemoveCallback");
		mHandlerLoadFile.removeCallbacks(mMotionFlagDown);

		Log.d("PUBLIS", "PageSwitcherDialog@onItemSelected mNowMotion == true");
		mNowMotion = true;
		if (!mHandlerLoadFile.postDelayed(mMotionFlagDown, MOTION_DETECT_TIME)) {
			Log.e("PUBLIS", "PageSwitcherDialog@onItemSelected post error");
			mNowMotion = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}

	/**
	 * Posted by onItemSelected; ends the motion window that blocks item taps.
	 */
	final private Runnable mMotionFlagDown = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("PUBLIS", "PageSwicherDialog mNowMotion == false");
			mNowMotion = false;
		}
	};

}
