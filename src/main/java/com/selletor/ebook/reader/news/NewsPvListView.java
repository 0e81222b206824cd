/*
 * Shows either the news list or the PV list of RSS items as a store screen. The static builder
 * creates the view, picks the matching item list from RSSItemCache and calls generateList. That
 * method subscribes to the cache, may start a fetch, and fills the list or shows an empty message.
 * Each cache notification rebuilds the list. Item taps go first to UriAction, and otherwise open a
 * web view child or the video activity. The UriAction extension is pushed while this screen is
 * visible or resumed, and removed when a child screen is added, on stop, when hidden and on
 * detach.
 */
package com.selletor.ebook.reader.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.ebook.reader.ExtendUriAction;
import com.selletor.ebook.reader.IntroVideoActivity;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.news.RSSTextView.RssItem;
import com.selletor.ebook.reader.store.ImplExtendActionInterfaceStoreScreenBaseView;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreScreenBaseView;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.store.StoreViewBuilder;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * News&PV item一覧表示View
 * 
 */
public class NewsPvListView extends StoreScreenBaseView {
	
	/**
	 * Sends web URLs that UriAction passes to its extension into this screen's own web view child,
	 * and returns true to report them handled.
	 */
	private class NewsPvListViewExtendUriAction extends ExtendUriAction {
		public NewsPvListViewExtendUriAction(Context c) {
			super(c);
		}

		@Override
		public boolean openWebView(String uriStr) {
			showWebView(uriStr);
			return true;
		}
	}
	
	/**
	 * NEWS_LIST uses the cache items whose category is "article"; PV_LIST uses every other item,
	 * as split by RSSItemCache.setRssItemCache.
	 */
	public enum NewsPvListType {
		NEWS_LIST,
		PV_LIST
	}
	
	/**
	 * One Toast is reused, so a repeated failed video tap cancels and replaces the message rather
	 * than queueing another.
	 */
	private Toast mToast = null;
	private String mDeviceId; //デバイスID
	
	/**
	 * The list type is set before generateList because the cache observer reads it later to choose
	 * which list to reload.
	 */
	public static final StoreViewBuilder.ViewBuilder mNewsPvListViewBuilder = new StoreViewBuilder.ViewBuilder(){

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
			NewsPvListView news_pv_view = new NewsPvListView(info.getContext());
			news_pv_view.setUseUriAction(true);
			news_pv_view.setManager(info.getDownloadManager(), info.getFileManager(),
					info.getDatabaseManager(), info.getContentsManager(), info.getDownloadServiceManager(),
					info.getTaskManager(), info.getNetworkConnection(), info.getSyncManager());
			news_pv_view.setExternalParentView(info.getExtParentView());
			news_pv_view.setNewsPvListType(info.getNewsPvListType());
			// Either list can be null if the cache has not been split yet; the adapter treats a
			// null list as zero rows.
			ArrayList<RssItem> rss_item_array = null;
			if(info.getNewsPvListType() == NewsPvListType.NEWS_LIST) {
				rss_item_array = RSSItemCache.getNewsItems();
			} else {
				rss_item_array = RSSItemCache.getPvItems();
			}
			news_pv_view.generateList(rss_item_array, info.getDeviceId());
			return news_pv_view;
		}

		@Override
		public StoreConfig.StoreScreenType getViewScreenType() {
			return StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW;
		}
	};
	
	private ImplExtendActionInterfaceStoreScreenBaseView mStoreExtendActionInterface;
	
	/**
	 * Builds any requested screen and adds it as a child, except that a request for another
	 * news/PV list is ignored; true is returned in both cases.
	 */
	private final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener mExtendActionStoreScreenBaseViewListener =
	new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {

		@Override
		public boolean generateAndAddScreen(StoreConfig.StoreScreenType storeScreenType, StoreViewBuilder.BuildViewInfo info) {
			if(storeScreenType != StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
				StoreViewBuilder svb = StoreViewBuilder.getInstance();
				StoreScreenBaseView view = svb.buildStoreView(storeScreenType, info);
				addChildViewInfo(view);
			}
			return true;
		}
	};
	
	private NewsPvListViewExtendUriAction mNewsPvListViewExtendUriAction;

	private final LinearLayout mBaseLayout;
	private final Context mContext;
	private final TextView mTitle;
	private final UriAction mUriAction;
	private final ListView mListView;
	private ArrayList<RssItem> mRssItemList;
	private final ProgressBar mProgressBar;
	
	private NewsPvListType mNewsPvListType;

	private NewsPvListAdapter mAdapter;
	/**
	 * mUseUriAction is the opt-in; mEnabledUriAction records whether the extension is currently
	 * pushed, so each push is matched by exactly one removal.
	 */
	private boolean mUseUriAction = true;
	private boolean mEnabledUriAction = false;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public NewsPvListView(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent and then added as this view's only child, so its
		// own layout params are not applied on inflate.
		mBaseLayout = (LinearLayout) inflater.inflate(
				R.layout.news_pv_list, null);
		mUriAction = new UriAction(mContext);
		mTitle = (TextView) mBaseLayout.findViewById(R.id.news_pv_list_title);
		mListView = (ListView) mBaseLayout.findViewById(R.id.news_pv_list);
		
		mProgressBar = (ProgressBar) mBaseLayout.findViewById(R.id.news_pv_progress_bar);
		addView(mBaseLayout);
	}

	void setUseUriAction(boolean flag) {
		mUseUriAction = flag;
	}
	
	/**
	 * Builds the extension interface and URI action lazily on first enable. The manager fields
	 * must already be set by setManager, because they are passed into both objects.
	 */
	private void enableUriAction() {
		if(mUseUriAction) {
			if(!mEnabledUriAction) {
				if(mStoreExtendActionInterface == null) {
					mStoreExtendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(this,
							mFileManager, mCmgr, mDbmgr, mDlmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
					mStoreExtendActionInterface.setExtendActionStoreScreenBaseViewListener(mExtendActionStoreScreenBaseViewListener);

					mNewsPvListViewExtendUriAction = new NewsPvListViewExtendUriAction(getContext());
					mNewsPvListViewExtendUriAction.setManager(mCmgr, mDbmgr, mDlmgr, mDlsmgr, mFileManager, mSmgr);
					mNewsPvListViewExtendUriAction.setExtendActionInterface(mStoreExtendActionInterface);
				}

				mEnabledUriAction = true;
				// Pushed only on the false-to-true transition, so repeated resume or visibility
				// calls do not push duplicates.
				UriAction.pushUriActionExtendInterface(mNewsPvListViewExtendUriAction);
			}
		}
	}
	/**
	 * Removes the extension only if it was pushed, which keeps removals paired with pushes.
	 */
	private void disableUriAction() {
		if(mEnabledUriAction) {
			mEnabledUriAction = false;
			UriAction.removeUriActionExtendInterface(mNewsPvListViewExtendUriAction);
		}
	}
	
	/**
	 * News and PV item一覧設定
	 * 
	 * @param rssList
	 *            News and PV item一覧
	 */
	void generateList(ArrayList<RssItem> rssList, String device_id) {
		mRssItemList = rssList;
		mDeviceId = device_id;
		
		// Subscribes only once; onDetachedFromWindow clears the flag so a later generateList can
		// subscribe again.
		if(!mIsObserverAdded) {
			mIsObserverAdded = true;
			RSSItemCache.addRSSObserver(mRssObserver);
		}
		
		// Skips the refresh during the window RSSItemCache opens after a 200 or 304 fetch, so the
		// list shows the cached items without a new request.
		if( !RSSItemCache.isProhibitUpdateList() ){
			requestRSSReceive(device_id);
		}
		
		// checkNewsItemExist may call requestRSSReceive a second time, but startRSSReceive ignores
		// the call while a fetch is running.
		if (checkNewsItemExist(device_id) == false) {
			generateEmptyList();
		} else {
			// The adapter and the click handler both read the same list, so a row position indexes
			// the same item in each.
			mAdapter = new NewsPvListAdapter(mContext, R.layout.news_pv_listitem, rssList);
			mListView.setAdapter(mAdapter);
			mListView.setEnabled(true);
			mListView.setDividerHeight(mContext.getResources()
					.getDimensionPixelSize(R.dimen.default_listview_divider_height));

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// UriAction gets the URL first when enabled. If it is disabled or returns
					// false, an "article" item opens in the web view and any other category is
					// handed to the video path.
					if(!mUseUriAction || !mUriAction.doAction(mRssItemList.get(position).getUrl())) {
						if(mRssItemList.get(position).getCategory().equals("article")) {
							showWebView(mRssItemList.get(position).getUrl());	
						}
						else {
							showYouTube(mRssItemList.get(position));
						}
					}
				}
			});
			mListView.requestFocus();
		}
	}
	
	/**
	 * Builds a titled web view screen for the URL. Adding it through addChildViewInfo also
	 * disables this screen's URI extension.
	 */
	private void showWebView(String uri) {
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(mContext,
				mDlmgr, mFileManager, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
		info.setUrl(uri);

		StoreViewBuilder svb = StoreViewBuilder.getInstance();
		StoreScreenBaseView view = svb.buildStoreView(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE, info);
		addChildViewInfo(view);
	}

	private void showYouTube(RssItem rssItem) {
		startIntroVideo(rssItem.getUrl());
	}

	View getView() {
		return this;
	}
	
	/**
	 * Both shorter overloads delegate to the three-argument one, so every successful child add
	 * withdraws this screen's URI extension while the child covers it.
	 */
	@Override
	protected boolean addChildViewInfo(StoreScreenBaseView child) {
		return addChildViewInfo(child, true, null);
	}
	@Override
	protected boolean addChildViewInfo(StoreScreenBaseView child, boolean isDeletable) {
		return addChildViewInfo(child, isDeletable, null);
	}
	
	@Override
	protected boolean addChildViewInfo(StoreScreenBaseView child, boolean isDeletable, ViewGroup parent) {
		boolean ret = super.addChildViewInfo(child, isDeletable, parent);
		if(ret) {
			disableUriAction();
		}
		return ret;
	}
	
	@Override
	public void onResume() {
		// Re-enables the extension only when the list layout itself is showing, then resumes any
		// child screens.
		if(mBaseLayout.getVisibility() == VISIBLE) {
			enableUriAction();
		}
		onResumeChildView();
	}


	/**
	 * タイトル設定
	 */
	void setTitle(int title) {
		mTitle.setText(title);
	}
	
	/**
	 * Returns false only when the cache is empty and no fetch is running after the request. For
	 * example, when offline requestRSSReceive starts nothing, so the result is false and the empty
	 * message is shown. An empty cache with a fetch under way returns true and waits for the
	 * observer.
	 */
	private boolean checkNewsItemExist(String deviceId) {
		boolean ret = true;
		
		if( RSSItemCache.isEmpty() == true ) {
			Log.v("PUBLIS", "checkNewsItemExist::RSSItemCache == Empty!!");
			requestRSSReceive(deviceId);
			if(RSSItemCache.isRssReceiving() == false) {
				ret = false;
			}
		} 
		
		return ret;
	}
	
	/**
	 * Offline, this does nothing, not even the progress bar. Online, the bar is shown even if a
	 * fetch is already running, and the observer hides it when the result arrives.
	 */
	private void requestRSSReceive(String deviceId) {
		if(!MGConnectionManager.getOfflineStatus()) {
			if(RSSItemCache.isRssReceiving() == false) {
				RSSItemCache.startRSSReceive(deviceId);
			}
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	  private boolean mIsObserverAdded = false;
	  
	  /**
	   * Called by RSSItemCache after each fetch completes. It runs on the thread that delivered
	   * the parser result, while the cache's class lock is held.
	   */
	  private final Observer mRssObserver = new Observer() {
	      @Override
	      public void update(Observable observable, Object data) {
	      	Log.v("PUBLIS", "NewsPvList::update called");
	    	
	    	mProgressBar.setVisibility(View.GONE);
	    	
	    	if(RSSItemCache.isEmpty()) {
	    		generateEmptyList();
	    	} else {
	    		ArrayList<RssItem> rss_item_array = null;
	    		if(mNewsPvListType == NewsPvListType.NEWS_LIST){
	    			rss_item_array = RSSItemCache.getNewsItems();
	    		} else {
	    			rss_item_array = RSSItemCache.getPvItems();
	    		}
	    		// generateList asks for a new fetch unless the prohibit flag is set. The flag is
	    		// set before notification on status 200 or 304, so only other statuses lead to
	    		// another request.
	    		generateList(rss_item_array, mDeviceId);
	    	}
	      }
	  };
	/**
	 * Chooses the message by connection state: the download error text when offline, and the
	 * no-items text when online.
	 */
	private void generateEmptyList() {
		int id = R.string.CONTENTS_DOWNLOAD_ERROR;
    	if(!MGConnectionManager.getOfflineStatus()) {
    		id = R.string.no_item_found_in_news_pv_list;
    	}
    	StoreUtils.generateEmptyListView(mContext, mListView, 
    			mContext.getString(id));
	}
	
	private void startIntroVideo(String url) {
	    String vid = getVideoId(url);
	    Log.v("PUBLIS", String.format("startIntroVideo vid=%s", vid));
	
	    if(vid != null) {
	      Intent videoIntent = new Intent(null, Uri.parse("ytv://" + vid), mContext, IntroVideoActivity.class);
	      mContext.startActivity(videoIntent);
	    }
	}
	
	/**
	 * Takes the text after the last "v=", cuts it at the first "&" and drops spaces. For example
	 * "watch?v=ab c&t=5" gives "ab c&t=5", then "ab c", then "abc". A URL without "v=" shows the
	 * failure toast and returns null.
	 */
	private String getVideoId(String url) {
	    String vid = null;
	    if(-1 == url.indexOf("v=")) {
	      if(mToast == null) {
	        mToast = Toast.makeText(mContext, mContext.getResources().getString(R.string.video_url_failed), Toast.LENGTH_LONG);
	      } else {
	        mToast.cancel();
	        mToast.setText(mContext.getResources().getString(R.string.video_url_failed));
	      }
	      mToast.show();
	      return vid;
	    }
	    String[] buff = url.split("v=");
	    
	    String regex = "&";
	    String[] buff2 = buff[buff.length - 1].split(regex);
	    
	    StringBuilder ret = new StringBuilder();
	    for(int i=0; i<buff2[0].length(); i++) {
	      if(buff2[0].charAt(i) != ' ') {
	        ret.append(buff2[0].charAt(i));
	      }
	    }
	    vid = ret.toString();
	    return vid;
	}
	
	@Override
	public void onReStart() {
		onReStartChildView();
	}
	
	/**
	 * Stops child screens and withdraws the extension; onResume pushes it again if the layout is
	 * visible.
	 */
	@Override
	public void onStop() {
		onStopChildView();
		disableUriAction();
	}
	
	/**
	 * Ties the extension to visibility: VISIBLE pushes it, while INVISIBLE and GONE both remove
	 * it.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if(visibility == View.VISIBLE) {
			enableUriAction();
		} else {
			disableUriAction();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		disableUriAction();
		// Unsubscribing here keeps the static cache from holding this view after detach.
		RSSItemCache.deleteRSSObserver(mRssObserver);
		mIsObserverAdded = false;
	}
	
	private void setNewsPvListType(NewsPvListType newPvListType) {
		mNewsPvListType = newPvListType;
	}
}
