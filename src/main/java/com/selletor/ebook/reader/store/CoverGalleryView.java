/*
 * Shows the store's online contents as a scrolling gallery of cover images, filtered and sorted by
 * a list type, tag group and tag name. setManager registers an Observer on the purchase contents
 * manager. When a contents-list notification arrives, StoreContentsArrayListCreater builds the
 * filtered list and returns it to mContentsListCreatedListener. That listener turns the list into
 * content IDs on the handler's thread and binds them to the inner adapter, whose
 * LocalCoverBitmapLoader fetches covers and triggers throttled refreshes. onResume, onStop, detach
 * and finishCoverGalleryView start or release that loader, and clicks are ignored for a short
 * window after each selection change.
 */
package com.selletor.ebook.reader.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.util.LocalCoverBitmapLoader;
import com.selletor.ebook.reader.util.WeakSaveImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * ギャラリー表示のクラス。 
 */
public class CoverGalleryView extends Gallery 
{
	/**
	 * Fade-in length in milliseconds passed to AnimationUtils.doFadeInAnimation each time the
	 * gallery is shown or resized.
	 */
	private static final int ANIMATION_DURATION_TIME = 1000;
	/**
	 * Milliseconds after the latest selection change during which item clicks are ignored, so a
	 * fling that settles on an item does not also open it.
	 */
	private static final int MOTION_DETECT_TIME = 450;
	private MGFileManager mFileManager;
	private MGPurchaseContentsManager mCmgr;
	private NetworkConnection mNetworkConnection;
	/**
	 * Handler() binds to the Looper of the thread that builds the view, so list results and
	 * delayed adapter refreshes posted here run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private CoverGalleryAdapter mCoverGalleryAdapter;
	/**
	 * True from a selection change until mMotionFlagDown runs MOTION_DETECT_TIME later; read by
	 * the click listener.
	 */
	private boolean mNowMotion = false;

	/**
	 * Used only when the item layout gives no positive width, e.g. a 200 px cover height yields a
	 * 142 px width.
	 */
	private static final float IMAGE_VIEW_WIDTH_RATIO = 0.71f;
	/**
	 * Last-resort cover height is the screen height divided by this, e.g. 1280 px gives 256 px.
	 */
	private static final int IMAGE_VIEW_HEIGHT_DIVIDE = 5;

	private CoverGalleryTouchListener mCoverGalleryTouchListener;

	/**
	 * These three filter values feed the list builder, the sort comparator and canGenerateAtFirst,
	 * so they must be set before generateCoverGalleryTargetList or any notification arrives.
	 */
	private StoreContentsArrayListCreater.ListCreateType mListCreateType;
	private SLIM_CONFIG.TagGroupType mTargetTagGroupType;
	private String mTargetTagName;

	/**
	 * Expected values of the recommend_initial_position string resource; any other value selects
	 * position 0.
	 */
	private static final String SELECT_POSITION_ITEM_TOP = "ITEM_TOP";
	private static final String SELECT_POSITION_FIT_START = "FIT_START";
	private static final String SELECT_POSITION_ITEM_CENTER = "ITEM_CENTER";
	private static final String SELECT_POSITION_FIT_END = "FIT_END";
	
	/**
	 * Lets a list result that arrives after the view left the window be dropped instead of binding
	 * an adapter.
	 */
	private boolean mIsDetached = false;
	
	public CoverGalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);               
		
		// Instance field initializers have already run at this point, so both listener fields are
		// non-null here.
		this.setOnItemClickListener(mOnItemClickListener);
		this.setOnItemSelectedListener(mOnItemSelectedListener);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if(this.getVisibility() == View.VISIBLE)
		{
			//表示サイズが変更されたときは、アニメーションのやり直しと初期表示位置を再設定
			requestDoAnimation();
			// The FIT_START and FIT_END positions depend on the gallery width, so the initial
			// selection is recomputed after a size change.
			this.setSelection(getInitialSelectPosition());
		}
	}
	
	/**
	 * CoverGalleryView に関連するマネージャーを設定します。
	 */
	void setManager(MGPurchaseContentsManager cmgr, NetworkConnection nw, MGFileManager fmgr)
	{
		mCmgr = cmgr;
		mNetworkConnection = nw;
		mFileManager = fmgr;
		// The observer is what triggers list rebuilds later, so it can only be registered once a
		// manager is available.
		this.addContentsListUpdateObserver();
	}
	
	/**
	 * カバーフローの選択イベントを通知するリスナを設定します
	 *  
	 */
	void setCoverGalleryTouchListener(CoverGalleryTouchListener listener)
	{
		mCoverGalleryTouchListener = listener;
	}
	
	/**
	 * Needs setManager first, since mCmgr is dereferenced. The gallery is hidden when the manager
	 * has no contents, or when the tag is not high priority, an update could still run and none
	 * has succeeded yet; in that case the observer builds the list once pages arrive.
	 */
	void generateCoverGalleryTargetList()
	{
		if(mCmgr.isOnlineContentsListEmpty() || 
				(!canGenerateAtFirst() &&
						mCmgr.checkConditionCanExecuteUpdateContentsList() && 
						!mCmgr.isContentsUpdateSuccessfulOnce()))
		{
			//リストが無ければ処理しない。
			this.setVisibility(View.GONE);
		}
		else
		{
			startCreateTargetContentsList();
		}
	}
	
	
	private void startCreateTargetContentsList()
	{
		StoreContentsArrayListCreater listCreater = new StoreContentsArrayListCreater(mCmgr);
		// The result is delivered to mContentsListCreatedListener, not returned here, sorted with
		// the comparator StoreUtils picks for the tag group and name.
		listCreater.createStoreArrayList(mListCreateType, 0, 
				null, mTargetTagGroupType, mTargetTagName, 
				StoreUtils.getSortComparatorForTagGroup(mTargetTagGroupType, mTargetTagName), 
				mContentsListCreatedListener);
	}
	
	void onResume()
	{
		// Before the first list result there is no adapter and nothing to restore.
		if(mCoverGalleryAdapter != null)
		{
			//onStop()でイメージリソースが解放されてるので、ここで復活処理をする。
			mCoverGalleryAdapter.onRestart();
			// An empty ID list leaves the gallery hidden after restarting the loader.
			if(mCoverGalleryAdapter.getCount() != 0)
			{
				this.setVisibility(View.VISIBLE);
			}		
		}
	}
	
	void onStop()
	{
		if(mCoverGalleryAdapter != null)
		{
			//CoverFlowのイメージ用Bitmap管理クラスのstopを呼び出してキャッシュとワークのメモリ解放
			mCoverGalleryAdapter.onStop();
			// Hidden after releasing images; onResume makes it visible again only if the adapter
			// still has items.
			this.setVisibility(View.GONE);
		}
	}

	void setListCreateType(StoreContentsArrayListCreater.ListCreateType listCreateType)
	{
		mListCreateType = listCreateType;
	}

	void setTargetTagGoupType(SLIM_CONFIG.TagGroupType tagGroupType)
	{
		mTargetTagGroupType = tagGroupType;
	}

	void setTargetTagName(String tagName)
	{
		mTargetTagName = tagName;
	}

	private void addContentsListUpdateObserver(){
		// Guards against calls made before setManager or after finishCoverGalleryView cleared the
		// manager.
		if(mCmgr != null){
			mCmgr.addObserver(mContentsListUpdateObserver);
		}
	}
	private void deleteContentsListUpdateObserver(){
		if(mCmgr != null){
			mCmgr.deleteObserver(mContentsListUpdateObserver);
		}
	}
	
	/**
	 * カバーフロー画像リストの生成完了通知を受け取るリスナーです。
	 */
	private final StoreActivity.ContentsListCreatedListener mContentsListCreatedListener = 
			new StoreActivity.ContentsListCreatedListener() {
		
		// Work is posted to mHandler, so adapter and view changes happen on the handler's thread
		// whichever thread delivers the list.
		public void onContentsListCreated(Object tag,
				ArrayList<MGOnlineContentsListItem> list) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mIsDetached) {//CoverGlileryViewのattachedを行なってない場合はアダプタを設定してもしょうがないので何もしない。
						Log.d("PUBLIS", "CoverGalleryView#onContentsListCreated skip because isDetached!");
					} else if (list.isEmpty()) {
						CoverGalleryView.this.setVisibility(View.GONE);	
					} else {
						if (mCoverGalleryAdapter != null) {
							final ArrayList<String> currentIdList =
								mCoverGalleryAdapter.getGalleryContentsIdList();
							// An empty current list always rebuilds; otherwise a list with the
							// same set of IDs is ignored to avoid restarting images and the
							// animation.
							if (!currentIdList.isEmpty() &&
								!checkContentsListUpdated(list, currentIdList)) {
									//更新されたコンテンツが含まれていないとき、更新しない。
									Log.d("PUBLIS", "###### CoverGalleryView#onContentsListCreated" +
											" skip re-create view since list is not changed!!");
									return;//なにもしない
								}
						}
					
						if (mCoverGalleryAdapter == null) {
							mCoverGalleryAdapter = new CoverGalleryAdapter(mFileManager);
						} else {
							// Reusing the adapter, onStop then onRestart drops the image views
							// kept for old positions and restarts the loader before new IDs are
							// bound.
							mCoverGalleryAdapter.onStop();
							mCoverGalleryAdapter.onRestart();
						}
					   ArrayList<String> idList = new ArrayList<String>();
						for (final MGOnlineContentsListItem item : list) {
							idList.add(item.mContentID);
						}
						
						// IDs are stored before setAdapter so the count is right when the gallery
						// first queries it, and the selection is set after binding because it
						// reads that count.
						mCoverGalleryAdapter.setGalleryContentsIdList(idList);
						CoverGalleryView.this.setAdapter(mCoverGalleryAdapter);
						CoverGalleryView.this.setSelection(getInitialSelectPosition());
						CoverGalleryView.this.setVisibility(View.VISIBLE);
						requestDoAnimation();
					}
				}
			});		

		}
		// Reports a change when sizes differ or any new ID is absent from the current list; order
		// is ignored, so [A,B] against [B,A] returns false. Each lookup uses indexOf, so cost
		// grows with the product of both sizes.
		private boolean checkContentsListUpdated(final ArrayList<MGOnlineContentsListItem> list,
			final ArrayList<String> currentList) {
			Log.i("PUBLIS", "####### CoverGalleryView::checkContentsListUpdated list size=" +
				list.size() + ", currentList size=" + currentList.size());
			
			boolean isUpdated = true;
			if (list.size() == currentList.size()) {
				isUpdated = false;
				for (MGOnlineContentsListItem item : list) {
					if (currentList.indexOf(item.mContentID) == -1) {
						//リストに含まれないコンテンツIDが見つかった
						isUpdated = true;
						break;
					}
				}
			}
			return isUpdated;
		}
	};


	
	
	private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {	
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// A click is forwarded only when a listener and adapter exist and no selection
			// happened within MOTION_DETECT_TIME.
			if(mCoverGalleryTouchListener != null)
			{
				if ((mCoverGalleryAdapter != null) && (!mNowMotion)) 
				{
					String contentsId = (String)mCoverGalleryAdapter.getItem(position);
					final MGOnlineContentsListItem item = 
								MGPurchaseContentsManager.getContentsListItemByContentID(contentsId);
					// The manager may no longer know this ID, in which case the click is logged
					// and dropped.
					if (item == null) {
						Log.w("PUBLIS", "CoverGalleryView#onItemClick() skip to call listener. MGOnlineContentsListItem == null, contentsId = "+contentsId);
					} else {
						mCoverGalleryTouchListener.onCoverGalleryTouched(item);
					}
				}

			}
		}
	};
	
	/**
	 * Ends the motion window; scheduled by the selection listener and cancelled when a newer
	 * selection arrives.
	 */
	private final Runnable mMotionFlagDown = new Runnable() {

		public void run() {
			Log.d("PUBLIS" ,"PageSwicherDialog mNowMotion == false");
			mNowMotion = false;
		}       	
	};

	private final OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
		
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.d("PUBLIS" ,"CoverGalleryView#onItemSelected RemoveCallback");
			// Cancelling the pending reset makes the window restart from the most recent
			// selection, so continuous scrolling keeps clicks blocked.
			mHandler.removeCallbacks(mMotionFlagDown);
			Log.d("PUBLIS" ,"CoverGalleryView#onItemSelected mNowMotion == true");
			mNowMotion = true;
			// postDelayed returns false when the message cannot be queued, so the flag is cleared
			// at once instead of blocking clicks indefinitely.
			if(!mHandler.postDelayed(mMotionFlagDown, MOTION_DETECT_TIME))
			{
				Log.d("PUBLIS","CoverGalleryView#onItemSelected post error");
				mNowMotion = false;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	private final Observer mContentsListUpdateObserver = new Observer(){
		public void update(Observable observable, Object data) {
			final ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;	
			// Only contents-list-received notifications matter; the cast assumes the manager
			// always passes an ObserverNotificationInfo.
			if(notificationInfo.mObserverType !=
					ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
			{//コンテンツリスト受信の通知でない場合は処理しない。
				return;
			}

			// For a high-priority tag the gallery builds as soon as the first page arrives;
			// otherwise it waits for the last page. An empty result hides the view and tears down
			// the adapter.
			final boolean canGenerateAtFirst = canGenerateAtFirst();
			//初回コンテンツリスト取得完了 OR 通信処理完了
			if((canGenerateAtFirst && notificationInfo.mContentsListReceivedInfo.mIsFirstPageReceived) || 
					notificationInfo.mContentsListReceivedInfo.mIsLastPageReceived)
			{
				if(mCmgr.isOnlineContentsListEmpty())
				{
					//リストが無ければ処理しない。					
					CoverGalleryView.this.setVisibility(View.GONE);
					finishCoverGalleryAdapter();
				}
				else
				{
					startCreateTargetContentsList();
				}
			}
		}
	};
	
	
	/**
	 * カバーフローのタッチを通知するリスナです。
	 */
	interface CoverGalleryTouchListener
	{
		/**
		 * @param item タッチしたアイテムが返る
		 */
		void onCoverGalleryTouched(MGOnlineContentsListItem item);
	}
	
	
	/**
	 * Serves content IDs to the gallery and fills each item's ImageView from
	 * LocalCoverBitmapLoader. The ID list is read and written only while holding the adapter's own
	 * lock.
	 */
	private class CoverGalleryAdapter extends BaseAdapter {
		private final MGFileManager mFileManager;
		/**
		 * Grows to the largest visible-count-times-three seen and never shrinks; 0 until the
		 * gallery has laid out items.
		 */
		private volatile int mMaxCacheNum = 0;
		private final ArrayList<String> mGalleryContentsIdList = 
							new ArrayList<String>();
		private final LayoutInflater mLayoutInflater;
		private final LocalCoverBitmapLoader mLocalCoverBitmapLoader;
		private final WeakSaveImageView mCoverImageViewKeeper;
		private final static int NOTIFY_DATA_SET_CHANGE_DELAYD = 400;
		/**
		 * Highest position bound in getView since the last clearAllImages, reported to the loader
		 * through getMaxPosotion.
		 */
		private volatile int mMaxPos = 0;
		/**
		 * A lazily inflated item used only to read the layout's declared cover width and height.
		 */
		ImageView mLayoutCoverImage = null;
		
		Runnable mNotifyDataSetChanged = new Runnable() {
			
			public void run() {
			   // Calls BaseAdapter's method directly, bypassing the delayed override, so this
			   // refresh happens immediately when the post fires.
			   CoverGalleryAdapter.super.notifyDataSetChanged();
			}
		};

		private final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface mLocalCoverBitmapLoaderInterface 
		= new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
			

			public int getCurrentPosition() {
				return CoverGalleryView.this.getSelectedItemPosition();
			}

			public int getMaxPosotion() {
				return mMaxPos;
			}

			public int getMaxCacheCount() {
				final int maxCache = getMaxCacheNum();
				// With nothing laid out the cache limit is 0, so the loader may keep every item's
				// cover, e.g. 30 for a 30-item list.
				return (maxCache == 0) ? CoverGalleryAdapter.this.getCount() : getMaxCacheNum();
			}

			public void onNotifyLoadResult(int pos, LocalCoverBitmapLoader.CoverLoadResult loadResult) {
				// Every load result except END_TASK requests a throttled refresh so getView can
				// pick up the new bitmap.
				if(loadResult != LocalCoverBitmapLoader.CoverLoadResult.END_TASK){
					CoverGalleryAdapter.this.notifyDataSetChanged();
				}
			}

			public MGOnlineContentsListItem getContentsItemByPos(int pos) {
				final String contentsId = (String)CoverGalleryAdapter.this.getItem(pos);
				return MGPurchaseContentsManager.getContentsListItemByContentID(contentsId);
			}
		};


		CoverGalleryAdapter(MGFileManager fileManager) {
			super();
			mFileManager = fileManager;
			mLocalCoverBitmapLoader = 
				new LocalCoverBitmapLoader(mFileManager, mLocalCoverBitmapLoaderInterface);
			// The loader starts with the adapter; onStop finishes it and onRestart starts it
			// again.
			mLocalCoverBitmapLoader.startLocalCoverBitmapLoader();
			mLayoutInflater = 
				(LayoutInflater)CoverGalleryView.this.getContext().
										getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);
			mCoverImageViewKeeper = new WeakSaveImageView();
		}
		
		
		public int getCount() {
			synchronized(this){
				return mGalleryContentsIdList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized(this){
				return mGalleryContentsIdList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one cover: on a cache miss it shows the loading placeholder and queues the
		 * position. The loader's later result triggers notifyDataSetChanged, which calls getView
		 * again and finds the bitmap.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if (view == null) {
				view = mLayoutInflater
						.inflate(R.layout.cover_gallery_item, null);
			}
			
			
			// Keeps the loader's pending limit in step with the current visible count times three.
			mLocalCoverBitmapLoader.setPendingThreadMax(getMaxCacheNum());

			//ここでContentsListItemのArrayListとマッチングさせる
			final String contentsId = (String)getItem(position);
			final MGOnlineContentsListItem item = 
						MGPurchaseContentsManager.getContentsListItemByContentID(contentsId);

			ImageView image = (ImageView) view.findViewById(R.id.cover_gallery_image);
			setCoverImageSize(image);
			
			// When the ID no longer resolves or the layout lacks the image view, the view is
			// returned without a new image or queued load.
			if ((item != null) && (image != null)) {
				mCoverImageViewKeeper.putImageView(position, image);
				final Bitmap bmp = mLocalCoverBitmapLoader.getCoverBitmap(position);

				if(bmp != null){					
					image.setImageBitmap(bmp);
				}else{
					image.setImageBitmap(CoverUtils.getRecommendLoadingCoverBitmap(getContext()));
					mLocalCoverBitmapLoader.setCoverLoadPosition(position);
				}
				// Tracks the furthest position shown so the loader knows how far covers have been
				// requested.
				if(mMaxPos < position){
					mMaxPos = position;
				}
			}
			return view;

		}

		private void setCoverImageSize(final ImageView image) {
			final ViewGroup.LayoutParams params = image.getLayoutParams();
			params.height = getCoverImageHeight(getDisplayMetrics());
			params.width = getCoverImageWidth(getDisplayMetrics());
			image.setLayoutParams(params);
		}
			
		private ImageView getCoverImageViewforLayoutParams() {
			if(mLayoutCoverImage == null) {
				mLayoutCoverImage = (ImageView)mLayoutInflater
											.inflate(R.layout.cover_gallery_item, null)
											.findViewById(R.id.cover_gallery_image);
			}
			return mLayoutCoverImage;
		}
		
		private int getImageViewLayoutHeight() {
			return getCoverImageViewforLayoutParams().getLayoutParams().height;
		}
		
		private int getImageViewLayoutWidth() {
			return getCoverImageViewforLayoutParams().getLayoutParams().width;
					
		}

		/**
		 * Precedence: a positive layout height in the item XML (MATCH_PARENT and WRAP_CONTENT are
		 * negative), then the measured gallery height minus vertical padding, then a positive
		 * gallery layout height, then screen height divided by IMAGE_VIEW_HEIGHT_DIVIDE.
		 */
		private int getCoverImageHeight(DisplayMetrics metrics) {
			int size = 0;
			if(getImageViewLayoutHeight() > 0) {
				size = getImageViewLayoutHeight();
			} else if((CoverGalleryView.this.getHeight() > 0) &&
					(CoverGalleryView.this.getHeight() != 
								ViewUtil.getViewVerticalPadding(CoverGalleryView.this))) {
				// A measured height equal to the padding would leave 0, so that case falls through
				// to the next source.
				size = CoverGalleryView.this.getHeight() -
							ViewUtil.getViewVerticalPadding(CoverGalleryView.this);
			} else if(CoverGalleryView.this.getGalleryLayoutHeight() > 0) {
				size = CoverGalleryView.this.getGalleryLayoutHeight();
			}else {
				size = metrics.heightPixels / IMAGE_VIEW_HEIGHT_DIVIDE;
			}
			return size;
		}
		
		/**
		 * A positive width in the item XML wins; otherwise the width follows the height, e.g. 256
		 * px height gives (int)(256 × 0.71) = 181 px.
		 */
		private int getCoverImageWidth(DisplayMetrics metrics) {
			int size = 0;
			if(getImageViewLayoutWidth() > 0) {
				size = getImageViewLayoutWidth();
			} else {
				int height = getCoverImageHeight(metrics);
				size = (int)((float)height * IMAGE_VIEW_WIDTH_RATIO);
			}
			return size;
		}
		
		private void setGalleryContentsIdList(ArrayList<String> list) {
			synchronized(this){
				mGalleryContentsIdList.clear();			
				mGalleryContentsIdList.addAll(list);
			}
		}

		private ArrayList<String> getGalleryContentsIdList() {
			synchronized(this){
				// Returns the internal list itself, not a copy, so callers see later changes and
				// read it outside the lock.
				return mGalleryContentsIdList;
			}
		}
		
		private void onRestart(){	
			mLocalCoverBitmapLoader.startLocalCoverBitmapLoader();
			// Uses the immediate refresh so items redraw as soon as the loader is running again.
			super.notifyDataSetChanged();
		}
		
		
		private void onStop(){
			//画像の解放
			clearAllImages();
			mLocalCoverBitmapLoader.finishLocalCoverBitmapLoader();
		}
		
		
		/**
		 * Throttles refreshes: each call cancels the pending one and reschedules it, so a burst of
		 * load results produces one refresh 400 ms after the last call.
		 */
		@Override
		public void notifyDataSetChanged() {
			mHandler.removeCallbacks(mNotifyDataSetChanged);
			mHandler.postDelayed(mNotifyDataSetChanged, NOTIFY_DATA_SET_CHANGE_DELAYD);
		}	

		
		private void clearAllImages(){
			mCoverImageViewKeeper.clearAllImageView();
			// Reset so the furthest-shown tracking restarts once images are rebuilt.
			mMaxPos = 0;
		}
		
		/**
		 * For example, 5 visible items give a limit of 15; a later 3-item layout still returns 15.
		 */
		private int getMaxCacheNum() {
			final int currentCount = CoverGalleryView.this.getVisibleViewCount() * 3;
			if(currentCount > mMaxCacheNum){
				mMaxCacheNum = currentCount;
			}
			return mMaxCacheNum;
		}
		


		/**
		 * Empties the IDs and releases the template image; finishCoverGalleryAdapter then drops
		 * the adapter reference.
		 */
		private void finishAdapter() {
			synchronized(this){
				mGalleryContentsIdList.clear();
			}
			if(mLayoutCoverImage != null) {
				ImageViewUtil.removeImageViewImage(mLayoutCoverImage);
				mLayoutCoverImage = null;
			}
		}

	}
	
	/**
	 * For example, first visible 3 and last visible 7 gives 5; with no children this yields 0.
	 */
	private int getVisibleViewCount() {
		// getFirstVisiblePosition() が表示中とみなされる左端のviewを指すので+1する
		return (getLastVisiblePosition() - getFirstVisiblePosition() + 1);
	}
	
	
	@Override
	public void onAttachedToWindow() {
		mIsDetached = false;
		super.onAttachedToWindow();
	}
	
	
	@Override
	public void onDetachedFromWindow() {
		mIsDetached = true;
		// Stops list notifications and releases covers; a result already queued is dropped via
		// mIsDetached.
		deleteContentsListUpdateObserver();
		
		// アダプタを止めて画像を解放する
		if (mCoverGalleryAdapter != null) {
			mCoverGalleryAdapter.onStop();
		}
		
		super.onDetachedFromWindow();
	}
	

	/**
	 * Final teardown: unregisters the observer, releases the adapter and listeners, and clears
	 * manager references so the view holds none of them.
	 */
	void finishCoverGalleryView(){
		deleteContentsListUpdateObserver();
		finishCoverGalleryAdapter();
		setOnItemClickListener(null);
		setOnItemSelectedListener(null);
		mCmgr = null;
		mFileManager = null;
		mNetworkConnection = null;
		mCoverGalleryTouchListener = null;
		mTargetTagName = null;
	}
	
	private void finishCoverGalleryAdapter(){
		// onStop releases images and the loader before finishAdapter empties the list, so nothing
		// is left loading for removed IDs.
		if(mCoverGalleryAdapter != null){
			//画像の解放
			mCoverGalleryAdapter.onStop();
			//アダプタ自体の解放
			mCoverGalleryAdapter.finishAdapter();
			mCoverGalleryAdapter = null;
		}
	}
	
	/**
	 * Returns 0 without an adapter or items. With 10 items and a centre offset of 2: ITEM_CENTER
	 * gives 5 and FIT_END gives 7, clamped to 0 when the offset exceeds the count.
	 */
	private int getInitialSelectPosition() {
		int pos = 0;
		if (mCoverGalleryAdapter != null && mCoverGalleryAdapter.getCount() != 0) {
			final String init_pos = getContext().getString(R.string.recommend_initial_position);
		
			if (init_pos.equals(SELECT_POSITION_ITEM_TOP)) {
				pos = 0;
			} else if (init_pos.equals(SELECT_POSITION_FIT_START)) {
				pos = getCenterViewPosOffset();
			} else if (init_pos.equals(SELECT_POSITION_ITEM_CENTER)) {
				pos = mCoverGalleryAdapter.getCount() / 2;
			} else if (init_pos.equals(SELECT_POSITION_FIT_END)) {
				pos = mCoverGalleryAdapter.getCount()-1 - getCenterViewPosOffset();
				if (pos < 0) {
					pos = 0;
				}
			} else {
				pos = 0;
			}
		}
		return pos;
	}
	
	// ギャラリーView中央におくViewの位置を最初の位置からのオフセットとして算出する
	private int getCenterViewPosOffset() {
		// Counts how many covers plus spacing fit in the content width, subtracts one and halves
		// it. For example, 1080 px width, no padding, 142 px covers and 20 px spacing give
		// 1080/162 = 6, then 5, then 2. Callers must have a non-null adapter.
		int pos = 0;
		int width = getWidth();
		// Before layout the measured width is 0, so the layout width is tried; MATCH_PARENT or
		// WRAP_CONTENT there is negative and leads to the default of 0.
		if ((width == 0) || (width == ViewUtil.getViewHorizontalPadding(this))) {
			// View作成中はgetWidth()は 0が返るため、別の方法で取得を試みる
			width = getGalleryLayoutWidth();
		}
		if (width <= 0) {
			Log.w("PUBLIS",
				"CoverGalleryView::getCenterViewPosOffset " +
				"return default pos due to faile to get view width. width=" + width);
		} else {
			final int widthSpacing =
				getContext().getResources().getDimensionPixelSize(R.dimen.cover_gallery_spacing);
			DisplayMetrics metrics = getDisplayMetrics();
			pos = (width - ViewUtil.getViewHorizontalPadding(this)) /
					(mCoverGalleryAdapter.getCoverImageWidth(metrics)
							+ widthSpacing) - 1;
			pos /= 2;
		}
		return pos;
	}
	
	private DisplayMetrics getDisplayMetrics() {
		// The cast requires the view's context to be an Activity.
		Display disp = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		return metrics;
	}
	
	private int getGalleryLayoutHeight() {
		return getLayoutParams().height;
	}
	
	private int getGalleryLayoutWidth() {
		return getLayoutParams().width;
	}
	
	/**
	 * フェードインアニメーションを設定
	 */
	private void requestDoAnimation(){
		// Resetting any existing animation lets the fade-in restart from the beginning on each
		// rebuild or resize.
		final Animation anim = this.getAnimation();
		if(anim != null){
			//初期化
			anim.reset();
		}

		AnimationUtils.doFadeInAnimation(this, ANIMATION_DURATION_TIME);
	}
	
	private boolean canGenerateAtFirst(){
		// Decides whether the list may be built from the first received page rather than waiting
		// for the last; requires mCmgr to be set.
		return mCmgr.containsHighPriorityGetTag(mTargetTagGroupType, mTargetTagName);
	}


}
