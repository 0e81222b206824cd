/*
 * This is the store's top screen. A row of radio-button tabs decides which registered store screen
 * is visible, a search button and a news ticker open child screens over it, and a progress bar
 * follows contents-list downloads. The two static builders go through buildStoreScreen, which
 * calls setManager before generateStoreActivityView, because the widget setup reads the managers.
 * mStoreViewInfoList keeps the active tab's entry at index 0, and moveTopWithActiveInfo moves the
 * matching entry to the front of the inherited mChildViewInfoList too, so getActiveInfo, the tab
 * listener, onBackKey and the lifecycle methods can all read index 0. The observer registered in
 * setManager updates the tab, search-button and progress-bar state from contents-list
 * notifications, and onDetachedFromWindow removes it.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.news.RSSItemCache;
import com.selletor.ebook.reader.news.RSSTextView;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the tab screens as child entries and stacks further child screens (search, detail, news
 * list) on top of them; the tab bar only works while no extra child is open.
 */
public class StoreActivityView extends StoreScreenBaseView {

	private LinearLayout mBaseLayout;
	private FrameLayout mListViewBaseFrame;
	private ProgressBar mProgressBar;
	private String mDeviceId;
	private LayoutInflater mInflater;
	/**
	 * Screens that belong to tabs or were added through addStoreScreenView. get(0) is read as the
	 * active one, so callers expect at least one entry; get(0) on an empty list throws instead of
	 * returning null.
	 */
	private final ArrayList<StoreViewInfo> mStoreViewInfoList = new ArrayList<StoreViewInfo>();
	/**
	 * Widgets that receive the resume, restart and stop calls: each cover gallery, plus the news
	 * ticker only when news is shown.
	 */
	private final ArrayList<View> mStoreTopWidgetList = new ArrayList<View>();
	private RadioGroup mViewRadioGroup;
	/**
	 * Set when a cover gallery tap opens a detail view. While it is non-null, onResumeTopWidget
	 * does not resume the cover galleries; onBackKey clears it.
	 */
	private ContentsDetailView mContentsDetailView;

	public StoreActivityView(Context context) {
		super(context);
	}
	public StoreActivityView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builder for the store screen without news; the ticker gets hidden.
	 */
	static final StoreViewBuilder.ViewBuilder mStoreActivityViewBuilder = new StoreViewBuilder.ViewBuilder() {
		public StoreScreenBaseView buildView(final StoreViewBuilder.BuildViewInfo info) {
			return buildStoreScreen(info, false);
		}
		public StoreConfig.StoreScreenType getViewScreenType() {
			return StoreConfig.StoreScreenType.STORE_ACTIVITY_VIEW;
		}
	};
	/**
	 * Builder for the store screen with news; the ticker starts reading RSS and joins the top
	 * widget list.
	 */
	static final StoreViewBuilder.ViewBuilder mStoreActivityViewWithNewsBuilder = new StoreViewBuilder.ViewBuilder() {
		public StoreScreenBaseView buildView(final StoreViewBuilder.BuildViewInfo info) {
			return buildStoreScreen(info, true);
		}
		public StoreConfig.StoreScreenType getViewScreenType() {
			return StoreConfig.StoreScreenType.STORE_ACTIVITY_VIEW_WITH_NEWS;
		}
	};
	/**
	 * The order matters: setManager fills mCmgr, mNetworkConnection and mFileManager and registers
	 * the list observer, and generateCoverGalleryView then hands those same managers to each
	 * gallery.
	 */
	private static StoreActivityView buildStoreScreen(final StoreViewBuilder.BuildViewInfo info, final boolean showNews) {
		StoreActivityView activity_view = new StoreActivityView(info.getContext());
		activity_view.setManager(info.getDownloadManager(),
				info.getFileManager(),
				info.getDatabaseManager(),
				info.getContentsManager(),
				info.getDownloadServiceManager(),
				info.getTaskManager(),
				info.getNetworkConnection(),
				info.getSyncManager());
		activity_view.generateStoreActivityView(info.getDeviceId(), showNews);
		return activity_view;
	}

	/**
	 * Inflates the store layout, builds the tabs, wires the top widgets and hooks up the search
	 * button; the device id is stored first because the news ticker and every child screen read
	 * it.
	 */
	private void generateStoreActivityView(final String device_id, final boolean showNews) {
		mDeviceId = device_id;

		// Inflate the store layout
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBaseLayout = (LinearLayout)mInflater.inflate(R.layout.store_activity, null);
		addView(mBaseLayout);

		mListViewBaseFrame = (FrameLayout)mBaseLayout.findViewById(R.id.store_activity_frame);

		mViewRadioGroup = (RadioGroup)mBaseLayout.findViewById(R.id.store_toolbar_radiogroup);
		mViewRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// The three StoreConfig arrays are parallel, so index i of each describes the same tab and
		// they must have equal length; the id array's length sets the tab count.
		for (int i = 0;i < StoreConfig.mStoreConfigCheckedIds.length;i ++) {
			RadioButton tab = generateRadioButton(
					StoreConfig.mStoreConfigCheckedIds[i],
					StoreConfig.mStoreConfigCheckedStringId[i],
					StoreConfig.mStoreConfigCheckedLayoutId[i]);
			mViewRadioGroup.addView(tab);
		}
		// The listener is already attached at this point, so this check runs onCheckedChanged.
		// When no screens are registered yet, the loop finds nothing and moveTopWithActiveInfo
		// gets null, so only the button state changes.
		mViewRadioGroup.check(StoreConfig.getInitialScreenID());

		mProgressBar = (ProgressBar)mBaseLayout.findViewById(R.id.store_activity_progress_bar);

		// Each pair maps a widget class to its view id. Pairs whose class is neither RSSTextView
		// nor CoverGalleryView are skipped.
		for(Pair<Class<?>, Integer>widgetResId : StoreConfig.mStoreTopWidgetResourceIdList) {
			if(widgetResId.first.equals(RSSTextView.class)) {
				generateNews(widgetResId.second, showNews);
			}
			if(widgetResId.first.equals(CoverGalleryView.class)) {
				generateCoverGalleryView(widgetResId.second);
			}
		}

		Button storeSearch_btn = (Button)mBaseLayout.findViewById(R.id.store_toolbar_serch);
		storeSearch_btn.setOnClickListener(mSearchButtonOnClickListener);
	}

	/**
	 * A hidden ticker is never added to mStoreTopWidgetList, so updateNews and the focus requests
	 * skip it.
	 */
	private void generateNews(final int resource_id, final boolean showNews) {
		final RSSTextView rv = (RSSTextView)mBaseLayout.findViewById(resource_id);
		if (showNews) {
			rv.startRSSRead(mDeviceId);
			rv.setOnClickListener(mOnNewsTextClickListener);
			rv.requestFocus();
			mStoreTopWidgetList.add(rv);
		} else {
			rv.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the first config whose mResourceId equals this gallery's id is applied. If none
	 * matches, the gallery still gets its managers and joins the widget list, but it gets no
	 * targets or touch listener.
	 */
	private void generateCoverGalleryView(final int resource_id) {
		final CoverGalleryView cv = (CoverGalleryView)mBaseLayout.findViewById(resource_id);
		cv.setManager(mCmgr, mNetworkConnection, mFileManager);
		for(final StoreConfig.CoverGalleryConfig conf : StoreConfig.mCoverGalleryConfigList) {
			if (conf.mResourceId != resource_id) {
				continue;
			}
			cv.setListCreateType(conf.mListCreateType);
			cv.setTargetTagGoupType(conf.mTagGroupType);
			cv.setTargetTagName(conf.mTagString);
			cv.setCoverGalleryTouchListener(new CoverGalleryView.CoverGalleryTouchListener() {
				public void onCoverGalleryTouched(final MGOnlineContentsListItem item) {
					// The build info carries this view's managers to the detail screen, and the
					// tapped item's content id selects what it shows.
					final StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(mContext, mDlmgr, mFileManager, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
					info.setContentsId(item.mContentID);
					mContentsDetailView = (ContentsDetailView)showChildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
				}
			});
			cv.generateCoverGalleryTargetList();
			break;
		}
		mStoreTopWidgetList.add(cv);
	}
	/**
	 * Builds the screen described by info, places it, and records info in mStoreViewInfoList; only
	 * an info marked active is made visible and moved to the front.
	 */
	void addStoreScreenView(final StoreViewInfo info) {
		final StoreScreenBaseView view = this.generateScreenView(info.getStoreScreenType(),info);
		// One-shot observer: the first data change of a contents list refreshes the tab enabling,
		// then unregisters itself, so later changes are left to mContentsListDownloadObserver.
		if (view instanceof StoreContentsListView) {
			((StoreContentsListView)view).registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						Log.d("PUBLIS", "StoreActivityView#addDefaultView() onChanged()");
						((StoreContentsListView)view).unregisterDataSetObserver(this);
						changeTabStatus();
					}
				});
		}
		// The initial tab's screen goes into the top-page layout and every other screen into the
		// shared list frame.
		if (info.getCheckedId() == StoreConfig.getInitialScreenID()) {
			addChildViewInfo(view, false, (ViewGroup)mBaseLayout.findViewById(R.id.store_activity_top_page_layout));
		} else {
			addChildViewInfo(view, false, mListViewBaseFrame);
		}
		info.setStoreScreenView(view);
		mStoreViewInfoList.add(info);
		if (info.isActiveScreen()) {
			view.setVisibility(View.VISIBLE);
			moveTopWithActiveInfo(info);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void setManager(
		final MGDownloadManager dlmgr,
		final MGFileManager flmgr,
		final MGDatabaseManager dbmgr,
		final MGPurchaseContentsManager cmgr,
		final MGDownloadServiceManager dlsmgr,
		final MGTaskManager tskmgr,
		final NetworkConnection nw,
		final SyncManager smgr) {
		super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, nw, smgr);
		// Registered once per setManager call and removed in onDetachedFromWindow; calling
		// setManager twice would register it twice.
		mCmgr.addObserver(mContentsListDownloadObserver);
	}

	/**
	 * Restarts the RSS read on the ticker unless RSSItemCache forbids list updates; with news
	 * hidden the list holds no ticker, so nothing happens.
	 */
	void updateNews() {
		for(final View view : mStoreTopWidgetList) {
			if (view instanceof RSSTextView) {
				if (!RSSItemCache.isProhibitUpdateList()) {
					((RSSTextView)view).startRSSRead(mDeviceId);
				}
			}
		}
	}

	/**
	 * Copies list-type, search, sort and reload-button settings from info. The URLs are copied
	 * only when non-null, so the builder's own values stay otherwise. With a null info, only the
	 * device id, parent and progress interface are set.
	 */
	private StoreScreenBaseView generateScreenView(final StoreConfig.StoreScreenType type, final StoreViewInfo info) {
		final StoreViewBuilder.BuildViewInfo view_info = new StoreViewBuilder.BuildViewInfo(mContext, mDlmgr, mFileManager, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
		if (info != null) {
			view_info.setListCreateType(info.getListCreateType());
			view_info.setListCreateTarget(info.getSearchTarget());
			view_info.setListCreateItem(info.getSearchItem());
			view_info.setSortComparator(info.getSortComparator());
			final String url = info.getUrl();
			if (url != null) {
				view_info.setUrl(url);
			}
			final String localPageUrl = info.getLocalPageUrl();
			if (localPageUrl != null) {
				view_info.setLocalPageUrl(localPageUrl);
			}
			view_info.setWebViewExtendReloadButtonListener(info.getWebViewExtendReloadButtonListener());
		}
		view_info.setDeviceId(mDeviceId);
		view_info.setExtParentView(this);
		view_info.setStoreScreenProgressWidgetInterface(mStoreScreenProgressWidgetInterface);
		return StoreViewBuilder.buildStoreView(type, view_info);
	}

	/**
	 * Variant for callers that already filled a BuildViewInfo (cover gallery taps); only the
	 * common fields are added.
	 */
	private StoreScreenBaseView generateScreenView(final StoreConfig.StoreScreenType type, final StoreViewBuilder.BuildViewInfo view_info) {
		view_info.setDeviceId(mDeviceId);
		view_info.setExtParentView(this);
		view_info.setStoreScreenProgressWidgetInterface(mStoreScreenProgressWidgetInterface);
		return StoreViewBuilder.buildStoreView(type, view_info);
	}

	/**
	 * Checking the button runs mOnCheckedChangeListener, which may refuse the switch while a child
	 * screen is open.
	 */
	public void switchStoreTab(final int id) {
		mViewRadioGroup.check(id);
	}

	/**
	 * While an online contents-list update is running, this shows the progress bar and refreshes
	 * the tab and search states before showing the active screen at index 0.
	 */
	void showActiveScreen() {
		if (MGConnectionManager.getOfflineStatus() == false &&
			mCmgr.isContentsListUpdating() == true) {
			Log.d("PUBLIS",  "@@@ showActiveScreen enable progress bar");
			setProgressWidgetVisibility(View.VISIBLE);
			changeTabStatus();
			changeSearchButtonStatus();
		}

		final StoreViewInfo info = mStoreViewInfoList.get(0);
		final StoreScreenBaseView current_view = info.getStoreScreenView();
		current_view.setVisibility(View.VISIBLE);
		moveTopWithActiveInfo(info);
	}

	/**
	 * A null param goes to the StoreViewInfo overload, since a cast of null is allowed. A param of
	 * any other type leaves child_view null, which is logged and returned. On success, the child
	 * is added and the cover galleries stop.
	 */
	private StoreScreenBaseView showChildView(final StoreConfig.StoreScreenType type, final Object param) {
		StoreScreenBaseView child_view = null;
		if (param == null || param instanceof StoreViewInfo) {
			child_view = this.generateScreenView(type, (StoreViewInfo)param);
		} else if(param instanceof StoreViewBuilder.BuildViewInfo) {
			child_view = this.generateScreenView(type, (StoreViewBuilder.BuildViewInfo)param);
		}
		if (child_view == null) {
			Log.e("PUBLIS", "StoreActivityView::showChildView() error end. child_view is null screenType=" + type);
			child_view = null;
		} else {
			addChildViewInfo(child_view);
			onStopTopWidget();
		}
		return child_view;
	}

	public StoreViewInfo getActiveInfo() {
		return mStoreViewInfoList.get(0);
	}

	/**
	 * Makes the screen whose tab id equals checkedId visible and hides the other tab screens.
	 */
	private final RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			// Tabs are locked while a child screen is open; restore the active tab
			if (checkEnableTab() == false) {
				final StoreViewInfo info = getActiveInfo();
				if (info.getCheckedId() != checkedId) {
					group.check(info.getCheckedId());
				}
				return;
			}
			// Only entries with a non-negative checked id take part; screens without a tab keep
			// their visibility.
			StoreViewInfo active_info = null;
			for (final StoreViewInfo info : mStoreViewInfoList) {
				final int tab_id = info.getCheckedId();
				if (tab_id >= 0) {
					boolean active = false;
					if (tab_id == checkedId) {
						active_info = info;
						active = true;
						info.setActiveScreen(true);
					} else {
						info.setActiveScreen(false);
					}
					StoreScreenBaseView view = info.getStoreScreenView();
					if (active) {
						view.setVisibility(View.VISIBLE);
						// The top widgets run only on the initial tab, and switching to any other
						// tab stops the cover galleries.
						if (checkedId == StoreConfig.getInitialScreenID()) {
							onResumeTopWidget();
						} else {
							onStopTopWidget();
						}
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}
			// If no entry matches checkedId, active_info stays null and the order of both lists is
			// unchanged.
			moveTopWithActiveInfo(active_info);

			// Both contents-list screen types ask the network layer for a fresh list whenever
			// their tab is selected.
			if (active_info != null &&
				(active_info.getStoreScreenType() == StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW ||
				 active_info.getStoreScreenType() == StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE)) {
				resuestUpdateContentsList();
			}
		}
	};

	private final OnClickListener mSearchButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			showChildView(StoreConfig.StoreScreenType.CONTENTS_SEARCH_VIEW, null);
		}
	};

	private void setProgressWidgetVisibility(final int visibility) {
		mProgressBar.setVisibility(visibility);
	}

	/**
	 * Handles only tabs showing a plain CONTENTS_LIST_VIEW. Such a tab is disabled while an online
	 * update runs and its list is null or empty, and it is enabled once items arrive or the update
	 * ends.
	 */
	private void changeTabStatus(){
		for (final StoreViewInfo info : mStoreViewInfoList) {
			if ((info.getStoreScreenType() == StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW) &&
				(info.getCheckedId() >= 0) && (info.getStoreScreenView() != null)){
				ArrayList<MGOnlineContentsListItem> item_list =
					((StoreContentsListView)info.getStoreScreenView()).getContentsListItem();
				final RadioButton btn = (RadioButton)findViewById(info.getCheckedId());
				boolean ena;
				// Disabled only while an online update is running and the list is still empty
				if ((MGConnectionManager.getOfflineStatus() == false && mCmgr.isContentsListUpdating() == true) &&
					(item_list == null || item_list.isEmpty())) {
					ena = false;
				} else {
					ena = true;
				}
				final boolean enabled = ena;
				// The new Handler uses the calling thread's Looper, so the button change is queued
				// there and runs later. findViewById may return null, which the runnable checks.
				new Handler().post(new Runnable() {
						public void run() {
							changeRadioButtonEnabledStatus(btn, enabled);
						}
						private void changeRadioButtonEnabledStatus(final RadioButton btn, final boolean enabled) {
							if (btn != null) {
								btn.setEnabled(enabled);
								if (enabled == true) {
									btn.setTextColor(getResources().getColor(R.color.white));
								} else {
									btn.setTextColor(getResources().getColor(R.color.store_text_disabled_color));
								}
							}
						}
					});
			}
		}
	}

	/**
	 * Search is enabled only when the manager reports a non-empty online contents list, using the
	 * same deferred posting as changeTabStatus.
	 */
	private void changeSearchButtonStatus() {
		final Button search_btn = (Button)findViewById(R.id.store_toolbar_serch);
		boolean ena;
		if (mCmgr.isOnlineContentsListEmpty() == false) {
			ena = true;
		} else {
			ena = false;
		}
		final boolean enabled = ena;
		new Handler().post(new Runnable() {
				public void run() {
					changeSearchButtonEnabledStatus(search_btn, enabled);
				}
				private void changeSearchButtonEnabledStatus(final Button btn, final boolean enabled) {
					if (btn != null) {
						btn.setEnabled(enabled);
						if (enabled == true) {
							btn.setTextColor(getResources().getColor(R.color.white));
						} else {
							btn.setTextColor(getResources().getColor(R.color.store_text_disabled_color));
						}
					}
				}
			});
	}

	/**
	 * Reacts only to CONTENTS_LIST_RECEIVED notifications and ignores everything once this view is
	 * detached.
	 */
	private final Observer mContentsListDownloadObserver = new Observer() {
		public void update(final Observable observable, final Object data) {
			if (mIsDetached) {
				return;
			}
			ObserverNotificationInfo info = (ObserverNotificationInfo)data;
			if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER){
				changeTabStatus();
				changeSearchButtonStatus();
				// If one notification carries both the start flag and the last-page flag, the bar
				// ends up hidden, because GONE is applied second.
				if(info.mContentsListReceivedInfo.mStartContentsListUpdate) {
					setProgressWidgetVisibility(View.VISIBLE);
				}
				if(info.mContentsListReceivedInfo.mIsLastPageReceived) {
					setProgressWidgetVisibility(View.GONE);
				}
			}
		}
	};

	private final View.OnClickListener mOnNewsTextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				generateNewsPvListView();
			}
		};

	/**
	 * Opens the news list as a child screen. Unlike showChildView, it sets no parent view or
	 * progress interface on the build info.
	 */
	private void generateNewsPvListView() {
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(mContext, mDlmgr, mFileManager, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
		info.setDeviceId(mDeviceId);
		info.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);
		NewsPvListView news_pv_view = (NewsPvListView)StoreViewBuilder.buildStoreView(
			StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, info);
		addChildViewInfo(news_pv_view);
		onStopTopWidget();
	}

	/**
	 * Given to every screen built by generateScreenView, so those screens can show or hide this
	 * view's progress bar.
	 */
	private final StoreScreenProgressWidgetInterface mStoreScreenProgressWidgetInterface =
		new StoreScreenProgressWidgetInterface() {
			@Override
			public void requestSetProgressWidgetVisibility(final int visibility) {
				StoreActivityView.this.setProgressWidgetVisibility(visibility);
			}
		};

	/**
	 * The button is inflated with the radio group only for layout params (attach is false); the
	 * caller adds it. Its ids and texts come from StoreConfig, and it takes no focus in either
	 * mode.
	 */
	private RadioButton generateRadioButton(
		final int checkedId, final int textId, final int layoutId) {
		final RadioButton btn = (RadioButton)mInflater.inflate(layoutId, mViewRadioGroup, false);
		btn.setId(checkedId);
		btn.setText(textId);
		btn.setFocusable(false);
		btn.setFocusableInTouchMode(false);
		return btn;
	}

	/**
	 * Moves the entry to index 0 of both lists. Example: screens [A, B, C] with C active become
	 * [C, A, B], and C's child entry also moves first, so mChildViewInfoList.get(0) is the visible
	 * tab screen. Null does nothing.
	 */
	private void moveTopWithActiveInfo(final StoreViewInfo active_info) {
		if (active_info != null) {
			mStoreViewInfoList.remove(active_info);
			mStoreViewInfoList.add(0, active_info);
			StoreScreenBaseView view = active_info.getStoreScreenView();
			for (ChildViewInfo info : mChildViewInfoList) {
				if (info.getChildView() == view) {
					mChildViewInfoList.remove(info);
					mChildViewInfoList.add(0,info);
					break;
				}
			}
		}
	}

	/**
	 * Resumes the active screen, then the child views, then the top widgets, but the widgets only
	 * when the initial tab is active.
	 */
	@Override
	public void onResume() {
		StoreViewInfo info = getActiveInfo();
		if (info != null) {
			View active_view = info.getStoreScreenView();
			if (active_view != null) {
				((StoreScreenBaseView)active_view).onResume();
			}
		}
		onResumeChildView();
		requestOnResumeTopWidget();
	}

	@Override
	public void onReStart() {
		onReStartChildView();
		onRestartTopWidget();
	}

	@Override
	public void onStop() {
		StoreViewInfo info = getActiveInfo();
		if (info != null) {
			View active_view = info.getStoreScreenView();
			if (active_view != null) {
				((StoreScreenBaseView)active_view).onStop();
			}
		}
		onStopChildView();
		onStopTopWidget();
	}

	@Override
	public void onDetachedFromWindow() {
		if (mCmgr != null) {
			// The observer is removed before the fields are nulled, so a later notification cannot
			// reach the cleared progress bar or tab views.
			mCmgr.deleteObserver(mContentsListDownloadObserver);
		}
		mInflater = null;
		mBaseLayout = null;
		mListViewBaseFrame = null;
		mViewRadioGroup = null;
		mProgressBar = null;
		mDeviceId = null;
		mContentsDetailView = null;
		mStoreTopWidgetList.clear();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onBackKey() {
		if (mIsDetached == true || checkBackKeyNeeded() == false || hasChild() == false) {
			return false;
		} else {
			if (!mChildViewInfoList.isEmpty()) {
				final ChildViewInfo info = mChildViewInfoList.get(0);
				final StoreScreenBaseView child_view = info.getChildView();
				if (child_view.checkBackKeyNeeded() == true) {
					child_view.onBackKey();
					return true;
				}
			}

			if (!mChildViewInfoList.isEmpty()) {
				final ChildViewInfo info = mChildViewInfoList.get(0);
				if (info.isDeletable() == false) {
					return false;
				}
				final ViewGroup parent_view = info.getParentView();
				final StoreScreenBaseView child_view = info.getChildView();
				mChildViewInfoList.remove(info);
				parent_view.removeView(child_view);
				// Equal counts mean only tab screens remain, so the base layout, the new top child
				// and that child's own top child are shown again.
				if (mChildViewInfoList.size() == mStoreViewInfoList.size()) {
					mBaseLayout.setVisibility(View.VISIBLE);
					super.setVisibility(View.VISIBLE);
					final ChildViewInfo cinfo = mChildViewInfoList.get(0);
					cinfo.getChildView().setVisibility(View.VISIBLE);
					if (!(cinfo.getChildView().mChildViewInfoList.isEmpty())) {
						final ChildViewInfo ccinfo = cinfo.getChildView().mChildViewInfoList.get(0);
						ccinfo.getChildView().setVisibility(View.VISIBLE);
					}
					StoreViewInfo active_info = getActiveInfo();
					if (active_info != null) {
						StoreScreenBaseView active_view = active_info.getStoreScreenView();
						// If the removed child was the active tab's screen, its info is dropped
						// and the next entry becomes active; that entry's checked id then drives
						// requestOnResumeTopWidget.
						if ((active_view != null) && (active_view.equals(child_view))) {
							mStoreViewInfoList.remove(active_info);
							mStoreViewInfoList.get(0).setActiveScreen(true);
							Log.d("PUBLIS", "@@@ onBackKey new active is " + mStoreViewInfoList.get(0).getSearchItem());
						}
					}
				} else {
					// Another child screen remains above the tabs, so only that new top child is
					// made visible.
					final ChildViewInfo cinfo = mChildViewInfoList.get(0);
					cinfo.getChildView().setVisibility(View.VISIBLE);
				}
				if(mContentsDetailView != null) {
					mContentsDetailView = null;
				}
				requestOnResumeTopWidget();
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tabs may switch only when every child entry is a tab screen and the top one has no nested
	 * child. Example: three tab screens plus an open search screen give 4 children against 3
	 * infos, so the result is false.
	 */
	private boolean checkEnableTab() {
		if (mStoreViewInfoList.size() == mChildViewInfoList.size() &&
			checkTopChildHasChildView() == false) {
			return true;
		} else {
			return false;
		}
	}

	private boolean checkTopChildHasChildView() {
		boolean result = false;
		if (!mChildViewInfoList.isEmpty()) {
			final ChildViewInfo info = mChildViewInfoList.get(0);
			final StoreScreenBaseView child = info.getChildView();
			if (!child.mChildViewInfoList.isEmpty()) {
				 result = true;
			}
		}
		return result;
	}

	/**
	 * Asks the network connection to start a contents-list update delivered in split order; its
	 * results arrive through mContentsListDownloadObserver.
	 */
	void resuestUpdateContentsList() {
			mNetworkConnection.requestStartUpdateContentsListBySplitOrder();
	}

	/**
	 * Gives the ticker focus and resumes the cover galleries, except while a detail view opened
	 * from a gallery is showing.
	 */
	private void onResumeTopWidget() {
		for(final View view : mStoreTopWidgetList) {
			if (view instanceof RSSTextView) {
				view.requestFocus();
			}
			if (view instanceof CoverGalleryView) {
				if(mContentsDetailView == null) {
					((CoverGalleryView)view).onResume();
				}
			}
		}
	}

	/**
	 * On restart only the ticker gets focus again; the cover galleries are resumed later through
	 * onResume.
	 */
	private void onRestartTopWidget() {
		for(final View view : mStoreTopWidgetList) {
			if (view instanceof RSSTextView) {
				view.requestFocus();
			}
		}
	}

	/**
	 * Only the cover galleries are stopped; the news ticker has no stop call here.
	 */
	private void onStopTopWidget() {
		for(final View view : mStoreTopWidgetList) {
			if (view instanceof CoverGalleryView) {
				((CoverGalleryView)view).onStop();
			}
		}
	}

	/**
	 * Resumes the top widgets only when the active entry is the initial tab, because they sit in
	 * its top-page layout.
	 */
	private void requestOnResumeTopWidget() {
		final StoreViewInfo info = getActiveInfo();
		if (info.getCheckedId() == StoreConfig.getInitialScreenID()) {
			onResumeTopWidget();
		}
	}
}
