/*
 * Shows the contents list as rows sorted by ProductListConfig's comparator, grouped under index
 * header rows, with a floating index label that names the group of the top visible row. A
 * background thread reads the online contents list through the contents manager, builds one mixed
 * list of header strings and content IDs, and posts it to the UI thread, where it is handed to a
 * reused ProductListAdapter. An Observer on the contents manager rebuilds or refreshes the list
 * when a first or last contents-list page arrives. Tapping a content row slides a detail view over
 * the list. While the detail is open the list and the adapter's cover loader are stopped, and back
 * restarts them; onPause and onResume follow the same stop and start pair.
 */
package com.selletor.ebook.reader.productlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.store.ContentsDetailView;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreListView;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.store.StoreViewBuilder;
import com.selletor.ebook.reader.util.CoverRenderer;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.util.LocalCoverBitmapLoader;
import com.selletor.ebook.reader.util.StringUtils;
import com.selletor.ebook.reader.util.WeakSaveImageView;
import com.selletor.ebook.reader.widget.TextViewMultilineEllipse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ProductListActivity extends CustomActivity implements MainActivity.MainActivityInterface {
    /**
     * Alpha for the index label's background on Drawable's 0 to 255 scale, so 150 leaves it partly
     * see-through.
     */
    private static final int INDEX_STR_ALPHA_VALUE = 150;

    /**
     * Delay in milliseconds the adapter waits so that a burst of notifyDataSetChanged calls
     * becomes one UI refresh.
     */
    private static final int NOTIFY_DATA_SET_CHANGE_DELAYED = 400;

    /**
     * Created with the activity on the main thread, so list results and delayed adapter refreshes
     * posted here run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private FrameLayout mBaseLayout;
    private TextView mIndexTextView;
    private StoreListView mProductListView;
    private ProgressBar mProgressWidget;
    /**
     * Created on the first non-empty result and reused by later rebuilds; set to null again in
     * onDestroy.
     */
    private ProductListAdapter mProductListAdapter = null;
    /**
     * Non-null only between addContentsListUpdatedObserver and deleteContentsListUpdatedObserver,
     * which keeps the observer from being registered twice.
     */
    private Observer mContentsListUpdatedObserver = null;

    /**
     * Non-null exactly while a detail view lies over the list; package-visible so
     * ProductListAnimationListener can check it, and the back key, onResume and onPause all branch
     * on it.
     */
    ContentsDetailView mContentsDetailView;
    /**
     * Container that slides out when a detail opens and is hidden once that slide ends.
     */
    LinearLayout mProductListLinearLayout;

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
            // A header row opens nothing; a content row opens its detail over the list.
            String cid = (String)mProductListAdapter.getItem(pos);
            if (isIndexString(cid) == false) {
                PBApplication app = (PBApplication)getApplication();
                StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(ProductListActivity.this, app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(), app.getContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(), app.getNetworkConnection(), app.getSyncManager());
                info.setContentsId(cid);
                // The builder gets the application's managers and the selected content ID in one
                // info object; the returned view is added to mBaseLayout, a FrameLayout, so it is
                // stacked on top of the list.
                mContentsDetailView = (ContentsDetailView)StoreViewBuilder.buildStoreView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
                mBaseLayout.addView(mContentsDetailView);
                // When the slide ends, ProductListAnimationListener hides the list and stops its
                // threads, unless back has already closed the detail.
                AnimationUtils.doSlideAnimation(mProductListLinearLayout, mContentsDetailView, -1, new ProductListAnimationListener(ProductListActivity.this));
            }
        }
    };

    private final StoreListView.StoreListOnScrollListener mOnScrollListener = new StoreListView.StoreListOnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Scrolls can arrive before the first result is shown, while the adapter is still
            // null.
            if(mProductListAdapter != null) {
                // The label shows the group of the top visible row: a header row is its own label,
                // a content row's label is recomputed from its item, and an ID with no item leaves
                // the label empty.
                String cid = (String)mProductListAdapter.getItem(firstVisibleItem);
                String indexStr ="";
                if (isIndexString(cid) == true) {
                    indexStr = cid;
                }
                else {
                    MGOnlineContentsListItem ContentsInfo = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
                    if(ContentsInfo != null) {
                        indexStr = generateIndexString(ContentsInfo);
                    }
                }
                mIndexTextView.setText(indexStr);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 何もしない
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The observer is registered before the first build starts, so a contents-list page that
        // arrives during the background read still triggers a rebuild.
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so the FrameLayout itself becomes the content view, and detail
        // views can later be added to it as overlays.
        mBaseLayout = (FrameLayout)inflater.inflate(R.layout.product_list, null);
        setContentView(mBaseLayout);

        mProductListLinearLayout = (LinearLayout)findViewById(R.id.product_list_linear_layout);

        mIndexTextView = (TextView) findViewById(R.id.product_list_index_text);
        mIndexTextView.getBackground().setAlpha(INDEX_STR_ALPHA_VALUE);	// indexの透過率を設定

        // リストビューの取得
        mProductListView = (StoreListView) findViewById(R.id.product_list_list_view);

        mProgressWidget = (ProgressBar)findViewById(R.id.product_list_progress_widget);

        addContentsListUpdatedObserver();
        generateProductList();
    }

    /**
     * MGPurchaseContentsManagerを取得する
     *
     * @return MGPurchaseContentsManager
     */
    private MGPurchaseContentsManager getContentsManager() {
        // Returns the application's contents manager, which owns the contents list, the updating
        // flag read by this screen, and the observer registration.
        return ((PBApplication)getApplication()).getContentsManager();
    }

    /** ProductList作成 */
    private void generateProductList() {
        // The progress bar is hidden only once a result is shown and no list update is pending, so
        // it keeps spinning while the server update continues.
        mProgressWidget.setVisibility(View.VISIBLE);
        // Each call starts a new low-priority thread, so a rebuild triggered by the observer can
        // overlap an earlier one; the last result posted to the handler is the one left on screen.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                MGContentsManager.ContentsListOperationRunner runner = new  MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(final List<MGOnlineContentsListItem> unmodifiableList) {
                        if(unmodifiableList != null &&
                                unmodifiableList.isEmpty() == false) {
                            ArrayList<String> totalIndexContentsIdList = new ArrayList<String>();
                            for(MGOnlineContentsListItem item : unmodifiableList) {
                                if(StoreUtils.isStoreListContentAvailable(item) == true) {
                                    totalIndexContentsIdList.add(item.mContentID);
                                }
                            }
                            // Sorting must come before addIndexInfo, because a header is inserted
                            // wherever a row's index string differs from the row before it.
                            Collections.sort(totalIndexContentsIdList,
                                    ProductListConfig.getProductListComparator());
                            addIndexInfo(totalIndexContentsIdList);
                            onProductListCreated(totalIndexContentsIdList);
                        }
                        else {
                            Log.d("PUBLIS",
                            "ProductListActivity::ContentsListOperationRunner runner skip because list is null or empty");
                            // A null or empty result still goes through the UI path, so the
                            // empty-list message or the progress state gets updated.
                            onProductListCreated(null);
                        }
                        return 0;
                    }

                    // リスト作成
                    private void addIndexInfo(ArrayList<String> list) {
                        // Inserts a header before each run of rows that share an index string.
                        // Example: [a1, a2, b1] with strings "A", "A", "B" becomes ["A", a1, a2,
                        // "B", b1]. At i=0, "A" differs from null, is inserted at 0, and i moves
                        // to a1. At i=2, a2 matches. At i=3, "B" is inserted and i moves to b1.
                        String index_str = null;
                        for(int i = 0; i < list.size(); i++) {
                            String cid = list.get(i);
                            MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
                            String first_str = "";
                            if(item != null) {
                                first_str = generateIndexString(item);
                            }
                            if(index_str == null || first_str.equals(index_str) == false) {
                                index_str = first_str;
                                // list.size() is read again on each pass, so the loop also covers
                                // rows pushed along by insertions, and the extra i++ skips over
                                // the row that was just shifted.
                                list.add(i, index_str);
                                i++;
                            }
                        }
                    }

                    // リスト作成完了
                    private void onProductListCreated(final ArrayList<String> list) {
                        // The list is built off the UI thread, and views may only be touched on
                        // it, so the result is posted to mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted runnable may run after the activity has started
                                // finishing or has been destroyed, when its views are torn down.
                                if(isFinishing() == true || mIndexTextView == null) {
                                    Log.d("PUBLIS",
                                            "ProductListActivity#onProductListCreated skip because isFinishing!");
                                    return;
                                }

                                // With no rows the index label is hidden. While a list update is
                                // still running nothing more is done, because the observer
                                // rebuilds when a page arrives. Otherwise the empty view shows "no
                                // item" or, when the last update failed, a download error, and the
                                // progress bar is hidden.
                                if(list == null || list.isEmpty()) {
                                    mIndexTextView.setVisibility(View.GONE);
                                    if(!getContentsManager().isContentsListUpdating()) {
                                        int id = R.string.no_item_found;
                                        if(!((PBApplication)getApplication()).getNetworkConnection().getContentsListUpgateResult()) {
                                            id = R.string.CONTENTS_DOWNLOAD_ERROR;
                                        }
                                        StoreUtils.generateEmptyListView(ProductListActivity.this,
                                                mProductListView, getString(id));
                                        mProgressWidget.setVisibility(View.GONE);
                                     }
                                    return;
                                }

                                mIndexTextView.setVisibility(View.VISIBLE);
                                mIndexTextView.bringToFront();

                                // The adapter and its cover loader are kept across rebuilds; only
                                // their row list is replaced.
                                if(mProductListAdapter == null) {
                                    mProductListAdapter = new ProductListAdapter(ProductListActivity.this, ((PBApplication)getApplication()).getFileManager());
                                }
                                mProductListView.setAdapter(mProductListAdapter);
                                // setTargetList copies the rows, then stops and restarts the cover
                                // loader, which clears the kept image views and the highest
                                // rendered position.
                                mProductListAdapter.setTargetList(list);
                                mProductListView.setOnItemClickListener(mOnItemClickListener);
                                mProductListView.setStoreListViewOnScrollListener(mOnScrollListener);
                                mProductListView.setEnabled(true);
                                mProductListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));
                                if(!getContentsManager().isContentsListUpdating()) {
                                    mProgressWidget.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                };
                getContentsManager().doReadItemOperationFromOnlineContentsList(runner);
            }
        });
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * 指定したコンテンツ情報の頭文字を作成する
     * @return
     */
    private String generateIndexString(MGOnlineContentsListItem item) {
        if(item == null) {
            Log.w("PUBLIS",
                    "ProductListActivity#generateIndexString end. item == null");
            return "";
        }
        // The configured index string takes precedence. Only when it is null is the first
        // character of title2 used, or of title when title2 is null. Either way the result is
        // normalized, and onScroll calls this same method so its label matches the headers.
        String index_str = ProductListConfig.getProductListIndexString(item);
        if(index_str == null) {
            //indexのKeyとなる要素はここで調整する(デフォルトはTitleの先頭文字)
            if(item.getTitle2() != null) {
                index_str = item.getTitle2().substring(0,1);
            }
            else {
                index_str = item.getTitle().substring(0,1);
            }
        }
        index_str = StringUtils.normalizeTargetStringAndConvertToIndex(index_str);
        return index_str;
    }

    /**
     * 指定した文字列がIndex文字列か判定する<br>
     * このメソッドではプロダクトリストのIndex文字列を1文字とする。
     *
     * @param str
     * @return
     */
    private boolean isIndexString(String str) {
        // Header rows and content rows share one String list and are told apart only by length: a
        // one-character string counts as a header.
        return (str.length() == 1);
    }

    @Override
    public void onTabSwitched() {
        ((PBApplication)getApplication()).getNetworkConnection().requestStartUpdateContentsListBySplitOrder();
    }

    @Override
    public void onSplashViewStateChanged(boolean disp) {
        // 何もしない
    }

    @Override
    public boolean checkBackKeyNeed() {
        // コンテンツ詳細表示中かどうかを渡す
        return (mContentsDetailView != null);
    }

    @Override
    public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface notifyInterface) {
        // This screen needs no start-up wait, so it returns false.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // result is what this method returns, and isExcuteKey decides whether the default Activity
        // handling runs. With a detail open, back is never passed on: either the detail consumes
        // it or the detail is closed here.
        boolean result = true;
        boolean isExcuteKey = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && mContentsDetailView != null) {
            // The detail view gets first use of back, and its return value becomes this method's
            // result.
            if (mContentsDetailView.checkBackKeyNeeded()) {
                isExcuteKey = false;
                result = mContentsDetailView.onBackKey();
            } else {
                isExcuteKey = false;
                // Running animations are reset and cleared before the detail is removed, so the
                // list is not left mid-slide. Because mContentsDetailView is set to null,
                // ProductListAnimationListener does not hide the list if its end callback still
                // fires.
                Animation detail_anim = mContentsDetailView.getAnimation();
                if (detail_anim != null) {
                    detail_anim.reset();
                    mContentsDetailView.clearAnimation();
                }
                Animation product_anim = mProductListLinearLayout.getAnimation();
                if (product_anim != null) {
                    product_anim.reset();
                    mProductListLinearLayout.clearAnimation();
                }
                mBaseLayout.removeView(mContentsDetailView);
                mContentsDetailView = null;
                mProductListLinearLayout.setVisibility(View.VISIBLE);
                // The list's threads were stopped when the detail covered the list, so they are
                // started again as on resume.
                startListAndAdapterView();
            }
        }

        if (isExcuteKey) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * ListViewおよびAdapterのスレッド開始処理を行う<br>
     * (onResume相当)
     */
    private void startListAndAdapterView() {
        if(mProductListView != null) {
            mProductListView.onReStart();
        }
        // The adapter is null until the first non-empty result arrives, and both fields are null
        // after onDestroy.
        if(mProductListAdapter != null) {
            mProductListAdapter.onReStart();
        }
    }

    /**
     * ListViewおよびAdapterのスレッド終了処理を行う<br>
     * (onPause相当)
     */
    final void stopListAndAdapterView() {
        // スレッド終了処理
        if(mProductListView != null) {
            // Called from onPause and from ProductListAnimationListener once the detail fully
            // covers the list; the null checks cover the time before the first result and after
            // onDestroy.
            mProductListView.onStop();
        }
        if(mProductListAdapter != null) {
            mProductListAdapter.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a detail is shown only the detail is resumed; the list stays stopped until back
        // closes the detail.
        if (mContentsDetailView != null) {
            mContentsDetailView.onResume();
        } else {
            startListAndAdapterView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mContentsDetailView != null) {
            mContentsDetailView.onStop();
        }
        // Runs even while a detail is shown, when the list was already stopped at the end of the
        // slide.
        stopListAndAdapterView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is removed first so a later contents-list page cannot start a rebuild for
        // this activity. A result that was already posted returns early because mIndexTextView is
        // null.
        deleteContentsListUpdatedObserver();

        if(mProductListView != null) {
            mProductListView.setStoreListViewOnScrollListener(null);
            mProductListView.setAdapter(null);
            mProductListView.finishListView();
            mProductListView = null;
        }
        if(mProductListAdapter != null) {
            mProductListAdapter.finishAdapter();
            mProductListAdapter = null;
        }
        if(mBaseLayout != null) {
            ViewUtil.cleanupView(mBaseLayout);
            ImageViewUtil.removeAllImageViewImage(mBaseLayout);
            mBaseLayout = null;
        }
        mIndexTextView = null;
        mProgressWidget = null;
        mContentsDetailView = null;
        mProductListLinearLayout = null;
        mHandler.removeMessages(0);
    }

    // ContentsManagerから最新のコンテンツリストを取得したことを検知するためのObserverを登録する
    private void addContentsListUpdatedObserver() {
        if(mContentsListUpdatedObserver == null) {
            mContentsListUpdatedObserver = new Observer() {
                @Override
                public void update(Observable arg0, Object arg1) {
                    // Every notification from the contents manager is cast to
                    // ObserverNotificationInfo, and only contents-list-received notices for the
                    // first or last page are acted on.
                    ObserverNotificationInfo info = (ObserverNotificationInfo) arg1;
                    if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER
                            && (info.mContentsListReceivedInfo.mIsFirstPageReceived || info.mContentsListReceivedInfo.mIsLastPageReceived)) {
                        // NOUPDATE with rows already shown only refreshes the visible rows.
                        // OK rebuilds the list from local data. Any other response just
                        // hides the progress bar once no update is pending.
                        if ((info.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE) && mProductListAdapter != null
                                && mProductListAdapter.getCount() != 0) {
                            mProductListAdapter.notifyDataSetChanged();
                        } else if (info.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                            // ローカルデータから読み込み処理を再度行う
                            generateProductList();
                        } else {
                            if(!getContentsManager().isContentsListUpdating()) {
                                mProgressWidget.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            };
            getContentsManager().addObserver(mContentsListUpdatedObserver);
        }
    }

    // コンテンツの更新を検知するためのObserverを登録解除する
    private void deleteContentsListUpdatedObserver() {
        if (mContentsListUpdatedObserver != null) {
            getContentsManager().deleteObserver(mContentsListUpdatedObserver);
            mContentsListUpdatedObserver = null;
        }
    }

    /**
     * ProductList用のAdapterクラス<br>
     *
     * @see ProductListActivity.ProductListAdapter#notifyDataSetChanged()
     */
    private class ProductListAdapter extends StoreListView.StoreListViewBaseAdapter{
        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * Rows in display order, header strings and content IDs mixed. It is read and replaced
         * under the adapter's monitor because the loader callbacks also read it through getItem.
         */
        private final ArrayList<String> mIndexContentsIdInfoList;
        private final LocalCoverBitmapLoader mLocalCoverBitmapLoader;
        private final WeakSaveImageView mCoverImageViewKeeper;
        private StoreListView.ListViewStatusListener mListViewStatusListener;
        /**
         * Highest content-row position rendered since the last onStop; the loader reads it as its
         * maximum position.
         */
        private volatile int mMaxPos = 0;
        /**
         * Cover cache cap reported to the loader. It starts at 10 and getView raises it to three
         * times the visible row count.
         */
        private volatile int mImageCacheMax = 10;

        // UIスレッドへのNotifyDataSetChanged通知用
        private final Runnable mNotifyDataSetChanged = new Runnable() {
            @Override
            public void run() {
                // The check runs under the adapter's monitor because setListViewStatusListener and
                // finishAdapter replace the listener. A refresh skipped during a scroll is not
                // posted again by this runnable.
                synchronized(ProductListAdapter.this) {
                    if(mListViewStatusListener == null || mListViewStatusListener.isScrolling() == true) {
                        Log.d("PUBLIS",
                                "ProductListActivity::mNotifyDataSetChanged skip because ListView listener is null or " +
                                "now scrolling mListViewStatusListener=" + mListViewStatusListener);
                        return; // UI状態判定して１度だけ実行する
                    }
                }
                // Calls BaseAdapter's method directly, because this class's override would only
                // post the runnable again.
                ProductListAdapter.super.notifyDataSetChanged();
            }
        };

        private final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface mLocalCoverBitmapLoaderInterface = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
            @Override
            public int getCurrentPosition() {
                // The loader's current position is the middle visible row, taken from
                // getCenterPosotion.
                return getCenterPosotion();
            }

            @Override
            public int getMaxPosotion() {
                return mMaxPos;
            }

            @Override
            public int getMaxCacheCount() {
                // A cap of 0 means every row may be cached.
                return (mImageCacheMax == 0)? getCount() : mImageCacheMax;
            }

            @Override
            public void onNotifyLoadResult(int pos,
                    LocalCoverBitmapLoader.CoverLoadResult result) {
                // Every result except END_TASK goes through the delayed notifyDataSetChanged, so a
                // burst of finished covers causes a single rebind.
                if(result != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public MGOnlineContentsListItem getContentsItemByPos(int pos) {
                String info = (String)getItem(pos);
                // Header rows and missing rows give null, so the loader gets no item for them.
                if (info != null && isIndexString(info) == false) {
                    return MGPurchaseContentsManager.getContentsListItemByContentID(info);
                }
                return null;
            }

        };

        public ProductListAdapter(Context context, MGFileManager flmgr) {
            mContext = context;
            mIndexContentsIdInfoList = new ArrayList<String>();
            mLocalCoverBitmapLoader = new LocalCoverBitmapLoader (flmgr, mLocalCoverBitmapLoaderInterface);
            // The loader starts with the adapter; setTargetList, called right after creation,
            // stops and restarts it.
            mLocalCoverBitmapLoader.startLocalCoverBitmapLoader();

            mCoverImageViewKeeper = new WeakSaveImageView();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            synchronized(this) {
                return mIndexContentsIdInfoList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized(this) {
                // Only an empty list yields null; any other position goes straight to
                // ArrayList.get.
                return mIndexContentsIdInfoList.isEmpty() ? null : mIndexContentsIdInfoList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final String IndexContentsId = (String)getItem(position);

            if (isIndexString(IndexContentsId)) {	// indexの場合
                // Header and content rows share one recycling pool, so a recycled view is reused
                // only when its id matches the header layout; otherwise a new header row is
                // inflated.
                if (view == null || view.getId() != R.id.search_index_text) {
                    view = mInflater.inflate(R.layout.search_index_text,null);
                }
                TextView index = (TextView)view.findViewById(R.id.search_index_text);

                index.setText(IndexContentsId);

                view.setEnabled(false);
                view.setBackgroundColor(mContext.getResources().getColor(R.color.search_category_area_background));
            }
            else {
                if (view == null || view.getId() != R.id.store_list_item) {
                    view = mInflater.inflate(R.layout.store_listitem,null);
                }
                // Example: with 6 rows on screen viewcount is 18, which becomes both the cover
                // cache cap and the loader's pending-thread limit. With no listener yet, the
                // previous values stay.
                int viewcount = 0;
                synchronized(this) {
                    if (mListViewStatusListener != null) {
                        // listviewに表示されている数を取得
                        viewcount = (mListViewStatusListener.getVieweCnt())*3;
                    }
                }
                if (viewcount != 0) {
                    mImageCacheMax = viewcount;
                    mLocalCoverBitmapLoader.setPendingThreadMax(viewcount);
                }

                MGOnlineContentsListItem info = MGPurchaseContentsManager.getContentsListItemByContentID(IndexContentsId);
                // An ID with no item is logged, and the row is returned without its fields being
                // set.
                if(info == null) {
                    Log.e("PUBLIS",
                            "ProductListAcitivty::getView() skip because can not get " +
                            "MGOnlineContentsListItem cid=" + IndexContentsId);
                }
                else {
                    TextViewMultilineEllipse titleView = (TextViewMultilineEllipse)view.findViewById(R.id.store_top_title);
                    TextView author = (TextView)view.findViewById(R.id.store_contents_author);
                    TextViewMultilineEllipse description = (TextViewMultilineEllipse)view.findViewById(R.id.store_contents_description);
                    ImageView cover = (ImageView)view.findViewById(R.id.BookCover);
                    mCoverImageViewKeeper.putImageView(position, cover);
                    ImageView category_icon = (ImageView)view.findViewById(R.id.store_top_category_icon);
                    ProgressBar prog_bar = (ProgressBar)view.findViewById(R.id.store_progree_bar);
                    Button price_btn = (Button)view.findViewById(R.id.store_price_button);
                    Button lookinside_btn = (Button)view.findViewById(R.id.store_lookinside_button);

                    // ProgressBar/SaleButton/LookInsideButton の表示切替ここから
                    if (prog_bar != null) {
                        prog_bar.setVisibility(View.GONE);
                    }
                    if (price_btn != null) {
                        price_btn.setVisibility(View.GONE);
                    }
                    if (lookinside_btn != null) {
                        lookinside_btn.setVisibility(View.GONE);
                    }
                    // ProgressBar/SaleButton/LookInsideButton の表示切替ここまで

                    if (titleView != null) {
                        titleView.setText(info.getTitle());
                    }
                    if (author != null) {
                        author.setText(info.getAuthor());
                    }
                    if (description != null) {
                        description.setText(info.getDescription());
                    }
                    if (category_icon != null) {
                        StoreUtils.setCategoryIcon(category_icon, info.getContentsType(), StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    }

                    CoverRenderer coverRenderer = (CoverRenderer)info.getCoverBitmapRendere();
                    // A cover is drawn only when the row has a cover ImageView and the item has a
                    // cover renderer.
                    if (cover != null && coverRenderer != null) {
                        Bitmap bmp = mLocalCoverBitmapLoader.getCoverBitmap(position);
                        // On a cache miss the position is queued and a loading placeholder is
                        // shown. When that cover loads, onNotifyLoadResult schedules a refresh
                        // that rebinds this row from the cache.
                        if( bmp == null) {
                            mLocalCoverBitmapLoader.setCoverLoadPosition(position);
                            cover.setImageBitmap(CoverUtils.getLoadingCoverBitmap(mContext));
                        }
                        else {
                            cover.setImageBitmap(bmp);
                        }
                    }
                    view.setEnabled(true);
                    view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_list_selector));
                    // mMaxPos only grows until onStop resets it to 0.
                    if (mMaxPos < position) {
                        mMaxPos = position;
                    }
                }
            }

            return view;
        }

        @Override
        public void onStop() {
            // Image views kept by position are dropped before the loader ends, and the rendered
            // maximum is reset so the loader starts fresh after onReStart.
            mCoverImageViewKeeper.clearAllImageView();
            mLocalCoverBitmapLoader.finishLocalCoverBitmapLoader();
            mMaxPos = 0;
        }

        @Override
        public void onReStart() {
            mLocalCoverBitmapLoader.startLocalCoverBitmapLoader();
            // Refreshes at once through BaseAdapter, without the delay, so rows are bound again as
            // soon as the loader is running.
            super.notifyDataSetChanged();
        }

        @Override
        public void setListViewStatusListener(StoreListView.ListViewStatusListener listener) {
            synchronized(this) {
                mListViewStatusListener = listener;
            }
        }

        private void setTargetList(ArrayList<String> list) {
            synchronized(this) {
                // The caller's list is copied under the monitor rather than kept, so later
                // rebuilds do not share it with the adapter.
                mIndexContentsIdInfoList.clear();
                mIndexContentsIdInfoList.addAll(list);
            }
            refreshAdapter();
        }

        private void refreshAdapter() {
            // Stopping and then restarting gives the cover loader a clean state for the new rows.
            onStop();
            onReStart();
        }

        private int getCenterPosotion() {
            int ret = 0;
            synchronized(this) {
                if (mListViewStatusListener != null) {
                    // Example: first visible row 10 with 7 rows shown gives 10 + 7/2 = 13. Without
                    // a listener the centre is 0.
                    int first = mListViewStatusListener.getFirstPosotion();
                    int cnt = mListViewStatusListener.getVieweCnt();
                    // 中央のインデックスを返す
                    ret = first+(cnt/2);
                }
                return ret;
            }
        }

        private void finishAdapter() {
            // The loader is stopped first, then the listener and rows are cleared under the
            // monitor, and any pending delayed refresh is removed so it cannot run after teardown.
            onStop();
            synchronized(this) {
                mListViewStatusListener = null;
                mIndexContentsIdInfoList.clear();
            }
            mHandler.removeCallbacks(mNotifyDataSetChanged);
        }

        @Override
        synchronized public void notifyDataSetChanged() {
            // 連続した通知をまとめ、遅延させてUIスレッドで実行する
            mHandler.removeCallbacks(mNotifyDataSetChanged);
            // Example: calls at 0, 100 and 300 ms each cancel the pending runnable, so a single
            // refresh runs at 700 ms.
            mHandler.postDelayed(mNotifyDataSetChanged, NOTIFY_DATA_SET_CHANGE_DELAYED);
        }
    }
}
