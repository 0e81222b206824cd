/*
 * Shows the store's list of contents that share a series or an author with a given item or name.
 * The builder inflates the layout, then calls setManager, which creates the list creator, then
 * generateSeriesAuthorList, which sets the title and asks that creator for the list. The creator's
 * callback hops onto mHandler, stores the list and creates or refreshes the adapter. The adapter
 * is restarted or stopped as visibility, window visibility and lifecycle calls change. Selecting a
 * row opens a contents detail view as a child screen, and download notifications from mStoreCommon
 * refresh the rows through the same handler.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;

public class SeriesAuthorListView extends StoreScreenBaseUseDownloadView implements
		StoreListViewAdapter.OnListSelectedListener, StoreCommon.NotifyUpdateListListener {

	/**
	 * Factory for the series/author list screen; the view comes from inflating
	 * series_author_contents_list, whose root must be a SeriesAuthorListView or the cast throws
	 * ClassCastException.
	 */
	static final StoreViewBuilder.ViewBuilder mSiriesAuthorListViewBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
        	// シリーズ・著者コンテンツリストビューの生成
        	SeriesAuthorListView sa_list_view = (SeriesAuthorListView)((LayoutInflater) info.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.series_author_contents_list, null);
        	sa_list_view.setManager(
        			info.getDownloadManager(),
        			info.getFileManager(),
        			info.getDatabaseManager(),
        			info.getContentsManager(),
        			info.getDownloadServiceManager(),
        			info.getTaskManager(),
        			info.getNetworkConnection(),
        			info.getSyncManager());
            // シリーズビューリストの構築
            MGOnlineContentsListItem contents_item = info.getContentsItem();
            // With a contents item, the series or author name is read from that item and the
            // search way is fixed to CONTAINED_SEARCH; otherwise the target string and the search
            // way come from the build info.
            if (contents_item != null) {
            	sa_list_view.generateSeriesAuthorList(contents_item, info.getListType());
            } else {
            	sa_list_view.generateSeriesAuthorList(info.getTargetString(),
            			                               info.getListType(),
            			                               info.getSearchWay());
            }

            return sa_list_view;
        }
    };

	/** シリーズ・著者検索のやり方 */
	public enum SearchWay {
		/** 含むコンテンツを検索する */
		CONTAINED_SEARCH,
		/** 完全一致コンテンツを検索する */
		MATCHED_SEARCH,
	}

	// シリーズor著者別コンテンツリスト
	enum ListType {
		/**
		 * The two plain types pair with their DISABLE_NEXT_LIST_BUTTON variants: isSeriesList
		 * treats both series types alike, and OnListSelected hides the detail view's series/author
		 * button for either variant.
		 */
		SERIES_LIST,
		AUTHOR_LIST,
		/**
		 * SERIES_LIST とおなじだけど、このタイプでは next ボタンが非表示になる
		 */
		SERIES_LIST_DISABLE_NEXT_LIST_BUTTON,
		/**
		 * AUTHOR_LIST とおなじだけど、このタイプでは next ボタンが非表示になる
		 */
		AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON,
	};

    // シリーズ・著者コンテンツリストリスト画面用
	private String					mTargetStr;
    /**
     * The last list delivered by the creator, null until then; the download checks read it.
     */
    private ArrayList<MGOnlineContentsListItem>	mSeriesAuthorContentsList;
    private StoreListView 			mSeriesAuthorListView;
    private StoreListViewAdapter	mSeriesAuthorListViewAdapter;
    /**
     * Set in setManager and set to null on detach; the callback copies it into a local, so a
     * detach in between cannot null it mid-callback.
     */
    private StoreContentsArrayListCreater	mStoreContentsArrayListCreater;
    private TextView 				mIndex_text;
    private ListType    			mListType;

  	// 子画面
  	private ContentsDetailView    mChildDetailView = null;

  	// 検索方法
  	private SearchWay mSearchWay = SearchWay.CONTAINED_SEARCH;

    /**
     * Created with the view, so posted runnables run on the looper of the thread that built the
     * view.
     */
    private final Handler mHandler = new Handler();

    public SeriesAuthorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //==========================================================================
    // 【オーバライド】
    // メンバを初期化する
    // 派生クラスではまず親クラスのこのメソッドを呼び出すようにすること
    //==========================================================================
    @Override
    public void setManager(MGDownloadManager dlmgr, MGFileManager flmgr,
    		MGDatabaseManager dbmgr, MGPurchaseContentsManager cmgr, MGDownloadServiceManager dlsmgr,
    		MGTaskManager tskmgr, NetworkConnection netCon, SyncManager smgr) {
    	super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, netCon, smgr);
        // Registers this view for mStoreCommon's list and download notifications, then creates the
        // list creator that generateSeriesAuthorList requires.
        mStoreCommon.setNotifyUpdateListListener(this);
        mStoreContentsArrayListCreater = new StoreContentsArrayListCreater(mCmgr);
    }

    //==========================================================================
    // 【オーバライド】 onDetachedFromWindow()メソッド
    //==========================================================================
    @Override
    public void onDetachedFromWindow() {
        // Stops the adapter and ends the creator's thread; once the field is null, any later
        // creator callback returns at once.
        stopAdapter();
        if (mStoreContentsArrayListCreater != null) {
            mStoreContentsArrayListCreater.setThreadEnd();
            mStoreContentsArrayListCreater = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Restarts the adapter and then redraws the rows; before the first list arrives there is no
     * adapter, so both steps do nothing.
     */
    private void restartAdapter() {
        if (mSeriesAuthorListViewAdapter != null) {
            mSeriesAuthorListViewAdapter.onReStart();
        }

        notifyDataSetChanged();
    }

    private void stopAdapter() {
        if (mSeriesAuthorListViewAdapter != null) {
            mSeriesAuthorListViewAdapter.onStop();
        }
    }

    /**
     * シリーズ・著者コンテンツリストビューの生成
     * @param contents MGOnlineContentsListItem
     * @param listType ListType
     */
    private void generateSeriesAuthorList(MGOnlineContentsListItem contents, ListType listType) {
        generateSeriesAuthorList(contents, listType, SearchWay.CONTAINED_SEARCH);
    }

    /**
     * Picks the series name for either series type and the author name for either author type; for
     * example, AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON reads getAuthor().
     */
    private void generateSeriesAuthorList(MGOnlineContentsListItem contents, ListType listType, SearchWay searchWay) {
        // シリーズ・著者名を求める
    	String targetStr = null;
    	if (isSeriesList(listType)) {
            targetStr = contents.getSeries();
        } else {
            targetStr = contents.getAuthor();
    	}
    	generateSeriesAuthorList(targetStr, listType, searchWay);
    }

    private void generateSeriesAuthorList(String targetStr, ListType listType, SearchWay searchWay) {
        /**
         * 検索リストの作成
         */
        mListType = listType;
        mSearchWay = searchWay;
        mTargetStr = targetStr;

        // 変数キャッシュ
        TextView titleView = (TextView)findViewById(R.id.series_authors_title);
        mSeriesAuthorListView = (StoreListView)findViewById(R.id.series_author_list_view);
        mIndex_text = (TextView)findViewById(R.id.list_index_text);

        if (isSeriesList(mListType)) {
        	// シリーズ一覧のタイトル
        	titleView.setText(mContext.getString(R.string.series_list));
        } else {
        	// 著者一覧のタイトル
        	titleView.setText(mContext.getString(R.string.authors_list));
        }

        // シリーズ・著者の場合に一覧を作成する。
        if (mTargetStr != null) {
        	// A series list requests a TAGGROUP list of the SERIAL group type for the target,
        	// sorted by the tag-group comparator; an author list requests a SEARCH for the target,
        	// sorted by the author comparator. Both results return through
        	// mContentsListCreatedListener.
        	if (isSeriesList(mListType)) {
            	// シリーズ名でタググループリストを取得し、表示
        		mStoreContentsArrayListCreater.createStoreArrayList(StoreContentsArrayListCreater.ListCreateType.TAGGROUP,
        				0, null, SLIM_CONFIG.TagGroupType.SERIAL, mTargetStr,
        				StoreUtils.getSortComparatorForTagGroup(SLIM_CONFIG.TagGroupType.SERIAL, null),
        				mContentsListCreatedListener);
        	} else {
            	// 著者名で含む著者を検索し、表示
        		mStoreContentsArrayListCreater.createStoreArrayList(StoreContentsArrayListCreater.ListCreateType.SEARCH,
        				5, mTargetStr, null, null,
        				StoreConfig.mAuthorListSortComparator, mContentsListCreatedListener);
        	}
        } else {
            // A null target skips the request and shows the no-result message with the index line
            // hidden.
            mIndex_text.setVisibility(View.GONE);
            StoreUtils.generateEmptyListView(mContext, mSeriesAuthorListView,
                    mContext.getString(R.string.search_result_none));
        }
        // Goes through the overridden setVisibility, so restartAdapter runs; on a first build it
        // does nothing because no adapter exists yet.
        setVisibility(View.VISIBLE);
    }

    //==========================================================================
    // 【オーバライド】 onWindowVisibilityChangedメソッド
    // 表示状態に応じてアダプターを再開・停止する。
    //==========================================================================
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
    	Log.d("PUBLIS", "## SeriesAuthorListView::onWindowVisibilityChanged visibility=" + visibility);
        super.onWindowVisibilityChanged(visibility);

        // Both window visibility and the view's own visibility drive the adapter: either one
        // turning non-visible stops it, and either one becoming VISIBLE restarts it.
        if (visibility == VISIBLE) {
    		restartAdapter();
        } else {
        	stopAdapter();
        }
    }

    //==========================================================================
    // 【オーバライド】 setVisibilityメソッド
    //==========================================================================
    @Override
    public void setVisibility(int visibility) {
    	Log.d("PUBLIS", "## SeriesAuthorListView::setVisibility visibility=" + visibility);
        super.setVisibility(visibility);

        if (visibility == VISIBLE) {
    		restartAdapter();
        } else {
        	stopAdapter();
        }
    }

    //==========================================================================
    // 【オーバライド】 onResumeメソッド
    // 「back」ボタンの押下などによって、バックグランドに遷移した画面を
    // foreground に変更した時に呼び出すためのメソッド。
    //==========================================================================
    @Override
    public void onResume() {
    	// While a child detail screen exists, resume goes only to the child; this list's pending
    	// order and adapter are left untouched.
    	if(hasChild()) {
            // 自分から子へ dispatch する。
            mChildDetailView.onResume();
    	} else {
        	// A pending order is handled once. The download observer is added, the order for the
        	// ordered content id is checked with progressive flags derived from that id, and the
        	// id is cleared so the next resume skips this branch.
        	if (mCmgr.isOrderProcess()) {
                Log.d("PUBLIS", "@@ SeriesAuthorListView#onResume Called. Start Downloading purchased contents!");
    		    // ProgressBar表示のライスナを追加する。
                String contents_id = mCmgr.getOrderContentID();
                boolean isProgressive = MGPurchaseContentsManager.isProgressiveDownloadContents(contents_id);
                addDownloadObserver();

                // 購入したコンテンツの注文を確認する
                mDlmgr.requestCheckOrder(mCmgr.getOrderContentID(), false, mStoreCommon, isProgressive,
                						 isProgressive , true,  false,  null);

                mCmgr.clearOrderContentID();
    		}

    		restartAdapter();
    	}
    }

    private void updateProgressBar() {
        // 主スレッド上に処理をpost
        mHandler.post(new Runnable() {
            @Override
			public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private void notifyDataSetChanged() {
        if(mSeriesAuthorListViewAdapter != null) {
            mSeriesAuthorListViewAdapter.notifyDataSetChanged();
        }
    }

	//==========================================================================
	// 【実装】StoreListViewAdapter.OnListSelectedListenerメソッド
	// 各コンテンツリストのリストがクリックされた場合に呼び出される処理です。
	//==========================================================================
	@Override
	public void OnListSelected(MGOnlineContentsListItem contents) {
		// Builds a contents detail screen for the selected item using this view's managers and
		// keeps it as mChildDetailView, which onResume and onStop then forward to.
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(mContext, mDlmgr, mFileManager,
				mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
		info.setContentsId(contents.mContentID);
		mChildDetailView = (ContentsDetailView)StoreViewBuilder.buildStoreView(
				StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
		if (mListType == ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON
				|| mListType == ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON) {
			mChildDetailView.disableSeriesAuthorButton();
		}
		// The child is shown only if addChildViewInfo accepts it; mChildDetailView is assigned
		// either way.
		if (addChildViewInfo(mChildDetailView)) {
			mChildDetailView.setVisibility(View.VISIBLE);
		}
	}

	//==========================================================================
	// 【実装】NotifyUpdateListListenerメソッド
	// リスト更新要求に対する処理
	//==========================================================================
	@Override
	public void OnNotifyUpdateList() {
		updateProgressBar();
	}

	@Override
	public void OnNotifyUpdateContents(String contentID) {
	    // リストの表示を更新する。
		updateProgressBar();
	}

	@Override
	public void OnNotifySetDownloadObserver() {
		addDownloadObserver();
	}

    @Override
    public void OnNotifyDeleteDownloadObserver(String contentId) {
        deleteDownloadObserver();
        // ダウンロード中のコンテンツがなくなったら、Observerから外れる。
        if(!StoreUtils.isContentsDownloading(mSeriesAuthorContentsList)) {
            mCmgr.deleteObserver(mObserver);
        }
    }

	@Override
	public boolean isPaused() {
		// Being detached counts as paused; the creator callback checks this both before and after
		// the handler hop.
		return mIsDetached;
	}

	//==========================================================================
	// 【実装】NotifyUpdateListListenerメソッド
	// リスト再作成要求に対する処理
	//==========================================================================
	@Override
	public void OnNotifyGenerateStoreList() {
		//==================================
		// 一覧・検索の場合
		//==================================
		generateSeriesAuthorList(mTargetStr, mListType, mSearchWay);
	}

    //==========================================================================
    // 【オーバライド】 onStopメソッド
    // 「backgrond」に画面を遷移するために、アクティビティが一時停止した時に
    // このメソッドが呼び出される。
    // Adapteで利用しているタイマーを止めるメソッドを呼び出す。
    //==========================================================================
    @Override
    public void onStop() {
        // Stops this list's adapter and also forwards the stop to any child; unlike onResume, it
        // does both when a child exists.
        stopAdapter();
  		if(mChildDetailView != null) {
  			mChildDetailView.onStop();
  		}
    }

	@Override
	protected boolean isContentsDownloading() {
		return StoreUtils.isContentsDownloading(mSeriesAuthorContentsList);
	}

    //==========================================================================
    // 【オーバライド】 onReStartメソッド
    // バックグランドから、「back」ボタンの押下などによって、foregroundに遷移して
    // くる時に呼び出すためのメソッド。
    //==========================================================================
    @Override
    public void onReStart() {
  		// Restarts the adapter only while this view is VISIBLE; a hidden list keeps its adapter
  		// stopped.
  		if (getVisibility() == VISIBLE) {
  			restartAdapter();
  		}
    }

    //==========================================================================
    // 【オーバライド】 isContentsDownloadWaiting メソッド
    // リスト内にダウンロード待ちが存在するかどうかを確認する
    //==========================================================================
    @Override
    protected boolean isContentsDownloadWaiting() {
    	return StoreUtils.isContentsDownloadWaiting(mSeriesAuthorContentsList);
    }

    //==========================================================================
    // 【オーバライド】 clearContentsDownloadWaitingメソッド
    // ダウンロード待ちをクリアする
    //==========================================================================
    @Override
    protected void clearContentsDownloadWaiting() {
    	// Clears the waiting state through the contents manager, then redraws the rows via the
    	// handler.
    	StoreUtils.clearDownloadWaiting(null, mCmgr);
    	updateProgressBar();
    }

    // 指定された listType が series か
    private boolean isSeriesList(ListType listType) {
    	return listType == ListType.SERIES_LIST
    			|| listType == ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON;
    }

	// コンテンツリスト作成完了時のコールバック
	private final StoreActivity.ContentsListCreatedListener mContentsListCreatedListener =
			new StoreActivity.ContentsListCreatedListener() {

	        @Override
			public void onContentsListCreated(Object callBackParam, final ArrayList<MGOnlineContentsListItem> list) {
				// Copies the creator field because onDetachedFromWindow may set it to null; a
				// detached view or a missing creator drops the result.
				final StoreContentsArrayListCreater creater = mStoreContentsArrayListCreater;
				if (isPaused() || creater == null) {
					return;
				}

                creater.setThreadEnd();

				mHandler.post(new Runnable() {
			        @Override
					public void run(){
			        	Log.d("PUBLIS", "@@@@ onContentsListCreated called");
			        	// Checked again because the view may detach between the post and the run.
			        	if (isPaused()) {
			                return;
			            }

			        	mSeriesAuthorContentsList = list;

			        	// A null or empty list shows the no-result message; the existing adapter
			        	// and download observer are left as they were.
			        	if (mSeriesAuthorContentsList == null || mSeriesAuthorContentsList.isEmpty()) {
                            if (mIndex_text != null) {
                                mIndex_text.setVisibility(View.GONE);
                                StoreUtils.generateEmptyListView(mContext, mSeriesAuthorListView,
                                        mContext.getString(R.string.search_result_none));
                            }
                            return;
			        	}

			        	if (isSeriesList(mListType)) {
                        }

                        if(mIndex_text != null) {
                            mIndex_text.setText(mTargetStr);
                            mIndex_text.setVisibility(View.VISIBLE);
                            if(mSeriesAuthorListView != null) {
                                mSeriesAuthorListView.setEnabled(true);
                                mSeriesAuthorListView.setDividerHeight(1);
                                // The first non-empty result creates the adapter and wires the
                                // row, price and look-inside listeners; later results, such as one
                                // after OnNotifyGenerateStoreList, reuse the adapter and swap in
                                // the new items.
                                if(mSeriesAuthorListViewAdapter == null) {
                                    mSeriesAuthorListViewAdapter = new StoreListViewAdapter(mContext,
                                            R.layout.store_listitem,
                                            mSeriesAuthorContentsList,
                                            mFileManager);
                                    mSeriesAuthorListView.setAdapter(mSeriesAuthorListViewAdapter);
                                    mSeriesAuthorListViewAdapter.setOnListSelectedListener(SeriesAuthorListView.this);
                                    // Without mStoreCommon the runnable returns here, so neither
                                    // the button listeners nor the download observer are set.
                                    if (mStoreCommon == null) {
                                        return;
                                    }
                                    mSeriesAuthorListViewAdapter.setOnPriceButtonClickedListener(mStoreCommon.mOnPriceButtonClickedListener);
                                    mSeriesAuthorListViewAdapter.setOnLookInsideButtonClickedListener(mStoreCommon.mOnLookInsideButtonClickedListener);

                                } else {
                                    mSeriesAuthorListView.setAdapter(
                                            mSeriesAuthorListViewAdapter);
                                    mSeriesAuthorListViewAdapter.updateContentsListItems(mSeriesAuthorContentsList);
                                }
                                // Registered after each non-empty result so that the new list
                                // receives download progress updates.
                                addDownloadObserver();
                            }
                        }
			        }
			    });
			}
	};
}
