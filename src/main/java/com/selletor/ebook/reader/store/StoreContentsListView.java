/*
 * Shows a store list of online contents, narrowed either by a search string or by a tag group and
 * tag item, with an optional title bar and progress bar above it. Two static builders call
 * buildStoreScreen, which hands the managers to setManager and then generateStoreScreen. That
 * method sets the title, stores the criteria and asks StoreContentsArrayListCreater to build the
 * list off the UI thread. The finished list comes back through mContentsListCreatedListener, which
 * posts to mHandler and swaps the list view into mBaseLayout inside a content manager read
 * operation. Later notifications re-run createStoreArrayList or only redraw rows, and detaching
 * sets mIsDetached, which every callback checks before touching views.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.news.NewsPvListView;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.widget.BackGroundDecoratedFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A screen that can be stacked by the store view builder, hosting a StoreListView under a title
 * bar and opening a ContentsDetailView as a child when a row is tapped.
 */
@SuppressWarnings("PMD.ExcessiveClassLength")

/**
 * コンテンツリストや各種キーワードから絞られた検索結果でコンテンツリストを表示する際に使用するView。
 */
public class StoreContentsListView extends StoreScreenBaseUseDownloadView {

    /**
     * コンテンツリストのみ、タイトル無しのViewを生成するビルダー。
     */
    static final StoreViewBuilder.ViewBuilder mStoreListViewBuilder = new StoreViewBuilder.ViewBuilder() {
        // Builds the untitled variant by building the normal screen and then hiding the title
        // background.
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo build_view_info) {
            // Because the flag is cleared only after buildStoreScreen returns, setTitle and the
            // first createStoreArrayList call still see mShowTitle as true.
            StoreContentsListView screen_view = buildStoreScreen(build_view_info);
            screen_view.setShowTitle(false);
            return screen_view;
        }
        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            // This screen type is the key the builder registry uses to pick this builder.
            return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW;
        }
    };

    /**
     * コンテンツリストのみ、タイトル付きのViewを生成するビルダー。
     */
    static final StoreViewBuilder.ViewBuilder mStoreListViewWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {
        // Builds the titled variant, which keeps the default mShowTitle of true set in the field
        // initializer.
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo build_view_info) {
            StoreContentsListView screen_view = buildStoreScreen(build_view_info);
            return screen_view;
        }

        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE;
        }
    };

    // 各種データ Layout
    private LinearLayout mBaseLayout;

    /**
     * Title bar container; setShowTitle toggles it between VISIBLE and GONE rather than removing
     * it.
     */
    private BackGroundDecoratedFrameLayout mTitleBackGround;
    private TextView mTitle;
    /**
     * Shown while a list is being built or fetched, and hidden when the last page arrives or when
     * no update is running.
     */
    private ProgressBar mProgressBar;
    /**
     * Gates both title text setup and progress bar display; only the untitled builder ever sets it
     * to false.
     */
    private boolean mShowTitle = true;

    // コンテンツリストView
    private StoreListView mStoreListView;

    // コンテンツリストView用Adapter
    private StoreListViewAdapter mStoreListViewAdapter;

    // コンテンツリストViewで描画するContentsListItem
    private ArrayList<MGOnlineContentsListItem> mContentsArrayList;

    // 選択された項目の詳細View
    private ContentsDetailView mContentsDetailView;

    // Layout生成用
    private LayoutInflater mInflater;

    /**
     * Created in setManager and set to null on detach, so every use after that point must tolerate
     * null.
     */
    private StoreContentsArrayListCreater mStoreContentsArrayListCreater;

    /**
     * UIスレッドにタスク情報を送るためのハンドラのインスタンスです。
     */
    private final Handler mHandler = new Handler();

    /**
     * リストViewの生成完了を登録されたオブザーバに通知する。
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    private PromotionHeaderView mPromotionHeader;

    /**
     * The criteria below are kept so that createStoreArrayList can rebuild the same list again
     * when update notifications arrive.
     */
    private StoreContentsArrayListCreater.ListCreateType mListCreateType;
    private String mSearchStr;
    private SLIM_CONFIG.TagGroupType mTagGroup;
    private String mTagItem;
    private Comparator<MGOnlineContentsListItem> mComparator;

    /**
     * Package-private; instances are meant to be made through the two builders, which also supply
     * the managers.
     */
    StoreContentsListView(Context context) {
        super(context);
        this.initLayout();
    }

    // レイアウトを生成する
    private void initLayout() {
        // The screen fills its parent in both directions.
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent root, then added to this view as its only child at the end of
        // initLayout.
        this.mBaseLayout = (LinearLayout) this.mInflater.inflate(R.layout.store_screen, null);
        this.mTitleBackGround = (BackGroundDecoratedFrameLayout) this.mBaseLayout
                .findViewById(R.id.store_screen_title_background);
        this.mTitle = (TextView) this.mBaseLayout.findViewById(R.id.store_screen_title);
        this.mProgressBar = (ProgressBar) this.mBaseLayout.findViewById(R.id.store_screen_progress_bar);

        // The list view is created here but not yet placed; it is added to mBaseLayout only when
        // the first list arrives.
        this.mStoreListView = new StoreListView(this.mContext);
        this.mStoreListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        // Fast scrolling helps with long store lists where dragging row by row would be slow.
        this.mStoreListView.setFastScrollEnabled(true);
        this.addView(this.mBaseLayout);
    }

    /* (非 Javadoc)
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        // Cleared before the super call so callbacks arriving during reattachment are processed
        // again.
        this.mIsDetached = false;
        super.onAttachedToWindow();
    }

    /* (非 Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        // Set first so that list and observer callbacks already queued on mHandler see the view as
        // gone and skip view work.
        this.mIsDetached = true;
        // Detaching the listener stops StoreCommon from calling back into this view; the field is
        // then dropped.
        if (this.mStoreCommon != null) {
            this.mStoreCommon.setNotifyUpdateListListener(null);
            this.mStoreCommon = null;
        }
        if (this.mStoreContentsArrayListCreater != null) {
            // Stops the worker thread so that a late list result is not delivered; the null field
            // also makes the result callback bail out.
            this.mStoreContentsArrayListCreater.setThreadEnd();
            this.mStoreContentsArrayListCreater = null;
        }
        if (this.mContentsDetailView != null) {
            // Releases the images held by the detail view's image views before dropping the
            // reference.
            ImageViewUtil.removeAllImageViewImage(this.mContentsDetailView);
            this.mContentsDetailView = null;
        }

        // Without this the purchase contents manager would keep notifying, and referencing, a
        // detached view.
        if (this.mCmgr != null) {
            this.mCmgr.deleteObserver(this.mContentsDownloadingObserver);
        }

        // Nulling the list view makes a runner that is already pending return -1 instead of
        // re-adding it.
        if (this.mStoreListView != null) {
            this.mStoreListView.onStop();
            this.mStoreListView = null;
        }
        super.onDetachedFromWindow();
    }

    /* (非 Javadoc)
     * @see android.view.View#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Restarts or stops the adapter with window visibility; a visible window also queues a
        // redraw of the rows.
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            this.startAdapter();
            this.notifyUpdateProgress();
        } else {
            this.stopAdapter();
        }
    }

    /* (非 Javadoc)
     * @see android.view.View#setVisibility(int)
     */
    @Override
    public void setVisibility(int visibility) {
        // Same start and stop handling as for window visibility, for when the view itself is shown
        // or hidden.
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            this.startAdapter();
            this.notifyUpdateProgress();
        } else {
            this.stopAdapter();
        }
    }

    /**
     * Viewを表示するにあたって必要なManagerを設定する
     * @param dlmgr
     *            ダウンロードマネージャ
     * @param flmgr
     *            ファイルマネージャ
     * @param dbmgr
     *            DBマネージャ
     * @param cmgr
     *            コンテンツマネージャ
     * @param dlsmgr
     *            ダウンロードサービスマネージャー
     * @param tskmgr
     *            タスクマネージャー
     * @param nw
     *            ネットワークコネクション
     * @param smgr
     *            同期マネージャー
     */
    @Override
    public void setManager(MGDownloadManager dlmgr, MGFileManager flmgr, MGDatabaseManager dbmgr,
            MGPurchaseContentsManager cmgr, MGDownloadServiceManager dlsmgr, MGTaskManager tskmgr, NetworkConnection nw,
            SyncManager smgr) {
        // The base call must have set mCmgr and mStoreCommon, since both are used right after it.
        super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, nw, smgr);
        // Registers for content list reception notifications, handled by
        // mContentsDownloadingObserver.
        this.mCmgr.addObserver(this.mContentsDownloadingObserver);

        // This must run before generateStoreScreen, because createStoreArrayList uses the creator
        // without a null check.
        this.mStoreContentsArrayListCreater = new StoreContentsArrayListCreater(this.mCmgr);
        // Lets StoreCommon ask this view to redraw, manage download observers or rebuild its list.
        this.mStoreCommon.setNotifyUpdateListListener(this.mNotifyUpdateListener);
    }

    /**
     * タイトルの表示または非表示を設定する。
     * @param showTitle
     *            true：タイトルを表示させる、false:タイトルを非表示にさせる。
     */
    private void setShowTitle(boolean showTitle) {
        // GONE rather than INVISIBLE, so the hidden title takes no space in the layout.
        this.mShowTitle = showTitle;
        if (showTitle) {
            this.mTitleBackGround.setVisibility(View.VISIBLE);
        } else {
            this.mTitleBackGround.setVisibility(View.GONE);
        }
    }

    /**
     * 画面の構築を行う。
     * @param build_view_info
     *            画面を構築するために必要な情報
     * @return 構築した画面View
     */
    private static StoreContentsListView buildStoreScreen(StoreViewBuilder.BuildViewInfo build_view_info) {
        // Each builder call makes a new view, so each screen owns its own creator, adapter and
        // observers.
        StoreContentsListView screen_view = new StoreContentsListView(build_view_info.getContext());
        screen_view.setManager(build_view_info.getDownloadManager(), build_view_info.getFileManager(),
                build_view_info.getDatabaseManager(), build_view_info.getContentsManager(),
                build_view_info.getDownloadServiceManager(), build_view_info.getTaskManager(),
                build_view_info.getNetworkConnection(), build_view_info.getSyncManager());

        // For TAGGROUP the target is the tag group and the item is the tag item, both turned into
        // strings; any other type casts the target to the search string.
        StoreContentsArrayListCreater.ListCreateType list_create_type = build_view_info.getListCreateType();
        if (list_create_type == StoreContentsArrayListCreater.ListCreateType.TAGGROUP) {
            // For example, a TAGGROUP build with a target whose string is "STORE_FRONT" and an
            // item whose string is "free" produces searchStr null, tagGroup "STORE_FRONT" and
            // tagItem "free".
            screen_view.generateStoreScreen(list_create_type, null, build_view_info.getListCreateTarget().toString(),
                    build_view_info.getListCreateItem().toString(), build_view_info.getWording(),
                    build_view_info.getSortComparator());
        } else {
            // For a search build with target "cat", searchStr becomes "cat" and both tag arguments
            // are null.
            screen_view.generateStoreScreen(list_create_type, (String) build_view_info.getListCreateTarget(), null,
                    null, build_view_info.getWording(), build_view_info.getSortComparator());
        }
        // The parent view is set after the list request has been issued; the list result is only
        // applied later on the UI thread.
        screen_view.setExternalParentView(build_view_info.getExtParentView());

        return screen_view;
    }

    private void generateStoreScreen(StoreContentsArrayListCreater.ListCreateType listCreateType, String searchStr,
            String tagGroup, String tagItem, String wording, Comparator<MGOnlineContentsListItem> comparator) {
        // The title is set from the raw strings before the tag group is turned into an enum.
        this.setTitle(listCreateType, searchStr, tagGroup, tagItem, wording);

        // String→Enum変換
        SLIM_CONFIG.TagGroupType tagGroupType = tagGroup == null ? null
                : SLIM_CONFIG.TagGroupType.normalyzeValueOf(tagGroup);

        // The criteria are stored before the request so that later rebuilds from notifications
        // reuse them unchanged.
        this.mListCreateType = listCreateType;
        this.mSearchStr = searchStr;
        this.mTagGroup = tagGroupType;
        this.mTagItem = tagItem;
        this.mComparator = comparator;
        this.createStoreArrayList();
    }

    /**
     * リストの生成を依頼する
     */
    private void createStoreArrayList() {
        // The progress bar is shown only for titled screens; the callback and the observer hide it
        // again.
        if (this.mShowTitle) {
            this.setProgressBarVisibility(View.VISIBLE);
        }
        // The call returns at once; the result arrives on another thread through
        // mContentsListCreatedListener.
        this.mStoreContentsArrayListCreater.createStoreArrayList(this.mListCreateType, this.mSearchStr,
                this.mTagGroup, this.mTagItem, this.mComparator, this.mContentsListCreatedListener);
    }

    /**
     * Receives the built list off the UI thread, ends the worker and applies the list on the UI
     * thread.
     */
    private final StoreActivity.ContentsListCreatedListener mContentsListCreatedListener = new StoreActivity.ContentsListCreatedListener() {

        @Override
        public void onContentsListCreated(Object sender, final ArrayList<MGOnlineContentsListItem> list) {
            // Read into a local variable because onDetachedFromWindow may null the field at any
            // time.
            final StoreContentsArrayListCreater creater = StoreContentsListView.this.mStoreContentsArrayListCreater;
            if (!StoreContentsListView.this.mIsDetached && creater != null) {
                // Each request ends its worker thread once it has delivered a list, so a new
                // request starts fresh.
                creater.setThreadEnd();
                // View changes must happen on the UI thread, so the rest is posted to mHandler.
                StoreContentsListView.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may have been detached between the post
                        // and the run.
                        if (!StoreContentsListView.this.mIsDetached) {
                            // The runner ignores the list the manager passes in and applies the
                            // list delivered by the creator.
                            MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
                                @Override
                                public int run(List<MGOnlineContentsListItem> listDoNotUse) {
                                    StoreContentsListView.this.mContentsArrayList = list;
                                    // Returns -1 when the list view was already released on
                                    // detach, and 0 once the list has been placed.
                                    int result = -1;
                                    if (StoreContentsListView.this.mStoreListView != null) {
                                        // 親ViewからListViewを取り除く
                                        ViewGroup parent_layout = (ViewGroup) StoreContentsListView.this.mStoreListView
                                                .getParent();
                                        // Removing the list view first allows it to be re-added
                                        // below; adding a view that still has a parent throws
                                        // IllegalStateException.
                                        if (parent_layout != null) {
                                            parent_layout.removeView(StoreContentsListView.this.mStoreListView);
                                        }

                                        // リストを生成
                                        if (StoreContentsListView.this.mContentsArrayList.isEmpty()) {
                                            // While the content list is still updating, an empty
                                            // result shows no empty message and waits for a later
                                            // rebuild.
                                            if (!StoreContentsListView.this.mCmgr.isContentsListUpdating()) {
                                                StoreContentsListView.this.generateEmptyList();
                                            }
                                        } else {
                                            generateListView(StoreContentsListView.this.mContentsArrayList);
                                        }

                                        StoreContentsListView.this.mBaseLayout
                                                .addView(StoreContentsListView.this.mStoreListView);
                                        // Progress stays visible only while an update is running
                                        // and the app is online; the last page notification hides
                                        // it otherwise.
                                        if (!StoreContentsListView.this.mCmgr.isContentsListUpdating()
                                                || MGConnectionManager.getOfflineStatus()) {
                                            StoreContentsListView.this
                                                    .setProgressBarVisibility(View.GONE);
                                        }
                                        result = 0;
                                    }
                                    return result;
                                }

                                // Sets up the list rows for a non-empty list; only this path
                                // notifies the registered DataSetObservers.
                                private void generateListView(ArrayList<MGOnlineContentsListItem> contentsArrayList) {
                                    StoreContentsListView.this.mStoreListView
                                            .setDividerHeight(StoreContentsListView.this.mContext.getResources()
                                                    .getDimensionPixelSize(R.dimen.default_listview_divider_height));
                                    // Enabled here because the empty-list path may leave the list
                                    // view in a different state.
                                    StoreContentsListView.this.mStoreListView.setEnabled(true);
                                    // The first non-empty list creates the adapter and wires row
                                    // selection, price button and look-inside button listeners.
                                    if (StoreContentsListView.this.mStoreListViewAdapter == null) {
                                        StoreContentsListView.this.mStoreListViewAdapter = new StoreListViewAdapter(
                                                StoreContentsListView.this.mContext,
                                                R.layout.store_listitem, contentsArrayList,
                                                StoreContentsListView.this.mFileManager);

                                        StoreContentsListView.this.mStoreListView
                                                .setAdapter(StoreContentsListView.this.mStoreListViewAdapter);

                                        StoreContentsListView.this.mStoreListViewAdapter
                                                .setOnListSelectedListener(StoreContentsListView.this.mOnListSelectedListener);

                                        // The price and look-inside handlers come from
                                        // mStoreCommon, which holds the shared purchase actions.
                                        StoreContentsListView.this.mStoreListViewAdapter
                                                .setOnPriceButtonClickedListener(StoreContentsListView.this.mStoreCommon.mOnPriceButtonClickedListener);
                                        StoreContentsListView.this.mStoreListViewAdapter
                                                .setOnLookInsideButtonClickedListener(StoreContentsListView.this.mStoreCommon.mOnLookInsideButtonClickedListener);
                                    } else {
                                        // 作成済みのAdapterがある場合、リストデータとイベントリスナの受け渡しのみ
                                        StoreContentsListView.this.mStoreListView
                                                .setAdapter(StoreContentsListView.this.mStoreListViewAdapter);
                                        StoreContentsListView.this.mStoreListViewAdapter
                                                .updateContentsListItems(contentsArrayList);
                                    }
                                    // Watches download progress for the rows now shown.
                                    StoreContentsListView.this.addDownloadObserver();
                                    // Lets observers registered through registerDataSetObserver
                                    // know that a non-empty list is in place.
                                    StoreContentsListView.this.mDataSetObservable.notifyChanged();
                                }
                            };
                            // The runner runs inside the manager's read operation on its online
                            // contents list.
                            StoreContentsListView.this.mCmgr.doReadItemOperationFromOnlineContentsList(runner);

                        }
                    }

                });
            }
        }
    };

    /**
     * コンテンツリストView上の項目が選択された時に呼ばれます。
     */

    // 項目選択イベントリスナー
    private final StoreListViewAdapter.OnListSelectedListener mOnListSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        // A tapped row opens the detail screen for that item.
        @Override
        public void OnListSelected(MGOnlineContentsListItem item) {
            this.createDetailView(item);
        }

        private void createDetailView(MGOnlineContentsListItem item) {
            // Each selection builds a new detail view and replaces the previous reference held in
            // mContentsDetailView.
            StoreContentsListView.this.mContentsDetailView = (ContentsDetailView) StoreContentsListView.this
                    .generateChildScreenView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, item, null);
            // The detail view is shown only when addChildViewInfo accepts it as a child.
            if (StoreContentsListView.this.addChildViewInfo(StoreContentsListView.this.mContentsDetailView)) {
                StoreContentsListView.this.mContentsDetailView.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Returns null until the first list has been delivered.
     */
    ArrayList<MGOnlineContentsListItem> getContentsListItem() {
        return this.mContentsArrayList;
    }

    private void startAdapter() {
        // No adapter exists until the first non-empty list, so start and stop do nothing before
        // then.
        if (this.mStoreListViewAdapter != null) {
            this.mStoreListViewAdapter.onReStart();
        }
    }

    private void stopAdapter() {
        if (this.mStoreListViewAdapter != null) {
            this.mStoreListViewAdapter.onStop();
        }
    }

    // ProgressBarの表示制御
    private void setProgressBarVisibility(int visibility) {
        // Guarded so that a layout without the progress bar id does not cause a crash.
        if (this.mProgressBar != null) {
            this.mProgressBar.setVisibility(visibility);
        }
    }

    /**
     * 表示中のコンテンツにダウンロード中のものが存在するか否かを返します。
     */
    @Override
    protected boolean isContentsDownloading() {
        // Answers for the rows currently held in mContentsArrayList.
        return StoreUtils.isContentsDownloading(this.mContentsArrayList);
    }

    /**
     * 再開時に呼ばれます。
     */
    @Override
    public void onReStart() {
    }

    /**
     * 停止時に呼ばれます。リストViewと詳細Viewを停止します。
     */
    @Override
    public void onStop() {
        // Stops both the list view and an open detail view; either may already be null after a
        // detach.
        if (this.mStoreListView != null) {
            this.mStoreListView.onStop();
        }
        if (this.mContentsDetailView != null) {
            this.mContentsDetailView.onStop();
        }
    }

    /**
     * コンテンツリストViewの再表示時に呼ばれます
     */
    @Override
    public void onResume() {
        // When a detail view is open, only it is resumed and the list and order check are skipped.
        if (this.hasChild()) {
            this.mContentsDetailView.onResume();
        } else {
            // The list and detail views restart before any purchased download is requested.
            this.restartListView();
            /* 購入処理を行った。 */
            if (this.mCmgr.isOrderProcess()) {
                // A purchase finished while the screen was away, so the purchased content is
                // downloaded now.
                Log.d("PUBLIS", "@@ StoreScreenView#onResume Called. Start Downloading purchased contents!");
                String contents_id = this.mCmgr.getOrderContentID();
                // The progressive-download flag is derived from the content id and passed for two
                // arguments of the order check.
                boolean isProgressive = MGPurchaseContentsManager.isProgressiveDownloadContents(contents_id);

                // The observer is added before the request so that progress from the download is
                // seen by the rows.
                this.addDownloadObserver();
                // After this request the order content id is cleared, so a later onResume does not
                // ask for the same download again.
                this.mDlmgr.requestCheckOrder(this.mCmgr.getOrderContentID(), false,
                        this.mStoreCommon, isProgressive, isProgressive, true, false, null);

                // フラグをクリアする。
                this.mCmgr.clearOrderContentID();
            }
        }
    }

    /**
     * リストViewと詳細Viewを再開します。
     */
    private void restartListView() {
        // Restarts both views; each may be null after a detach or before a detail view was opened.
        if (this.mStoreListView != null) {
            this.mStoreListView.onReStart();
        }
        if (this.mContentsDetailView != null) {
            this.mContentsDetailView.onReStart();
        }
    }

    /**
     * 指定のViewを生成して返す
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    private StoreScreenBaseView generateChildScreenView(StoreConfig.StoreScreenType parent_view_type,
            Object param1, Object param2) {

        // Every child screen gets the same managers this view was given.
        StoreViewBuilder.BuildViewInfo build_view_info = new StoreViewBuilder.BuildViewInfo(this.mContext,
                this.mDlmgr, this.mFileManager, this.mDbmgr, this.mCmgr, this.mDlsmgr, this.mTskmgr,
                this.mNetworkConnection, this.mSmgr);

        // A detail view takes param1 as the item and uses its content id; other types read param1
        // as a device id and param2 as a news list type.
        if (parent_view_type == StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW) {
            build_view_info.setContentsId(((MGOnlineContentsListItem) param1).mContentID);
        } else {
            build_view_info.setDeviceId((String) param1);
            build_view_info.setNewsPvListType((NewsPvListView.NewsPvListType) param2);
        }

        // The builder registered for the given type builds the view.
        StoreScreenBaseView screen_view = StoreViewBuilder.buildStoreView(parent_view_type, build_view_info);

        return screen_view;
    }

    /**
     * 表示中のコンテンツにダウンロード待ちの項目が存在するか否かを返します。
     * @return ダウンロード待ちの項目が１つでも存在すればtrueを返します
     */
    @Override
    protected boolean isContentsDownloadWaiting() {
        // True when at least one displayed row is waiting to download.
        return StoreUtils.isContentsDownloadWaiting(this.mContentsArrayList);
    }

    /**
     * ダウンロード待ち状態を解除します。
     */
    @Override
    protected void clearContentsDownloadWaiting() {
        // The waiting state is cleared through the content manager and the rows are redrawn to
        // show it.
        StoreUtils.clearDownloadWaiting(null, this.mCmgr);
        this.notifyUpdateProgress();
    }

    /**
     * コンテンツリストの項目が0件の場合、項目が0件の旨を伝えるリストを生成
     */
    private void generateEmptyList() {
        // Chooses the message for a list with no items: a tag list says nothing was found, or
        // shows a download error when the last list update failed; a search says there were no
        // results.
        int result_id;
        if (this.mListCreateType == StoreContentsArrayListCreater.ListCreateType.TAGGROUP) {
            result_id = R.string.no_item_found;
            // For example, a TAGGROUP list whose update result is false shows
            // CONTENTS_DOWNLOAD_ERROR instead of no_item_found.
            if (!this.mNetworkConnection.getContentsListUpgateResult()) {
                result_id = R.string.CONTENTS_DOWNLOAD_ERROR;
            }
        } else {
            result_id = R.string.search_result_none;
        }
        // The message is placed into the list view itself, which is then re-added to the layout by
        // the caller.
        StoreUtils.generateEmptyListView(this.mContext, this.mStoreListView, this.mContext.getString(result_id));
    }

    // タイトルの設定を行う
    private void setTitle(StoreContentsArrayListCreater.ListCreateType listCreateType, String searchStr,
            String tagGroup, String tagItem, String wording) {
        // タグとタイトル文字列リソースの対応表
        final List<Pair<String, Integer>> convertTitleIdFromStoreFront = Arrays.asList(
                Pair.create("NEW", R.string.store_toolbar_new),
                Pair.create("FEATURED", R.string.store_toolbar_recommend),
                Pair.create("FREE", R.string.store_toolbar_free),
                Pair.create("POPULAR", R.string.store_toolbar_popular));

        // Maps each content type to its title string; a type with no entry leaves the title
        // unchanged.
        final List<Pair<MGOnlineContentsListItem.ContentsType, Integer>> convertTitleIdFromContentType = Arrays
                .asList(Pair.create(MGOnlineContentsListItem.ContentsType.bunko,
                        R.string.content_type_title_bunko),
                        Pair.create(MGOnlineContentsListItem.ContentsType.comic,
                                R.string.content_type_title_comic),
                        Pair.create(MGOnlineContentsListItem.ContentsType.magazine,
                                R.string.content_type_title_magazine),
                        Pair.create(MGOnlineContentsListItem.ContentsType.novel,
                                R.string.content_type_title_novel),
                        Pair.create(MGOnlineContentsListItem.ContentsType.sound,
                                R.string.content_type_title_sound), Pair.create(
                                MGOnlineContentsListItem.ContentsType.video, R.string.content_type_title_video),
                        Pair.create(MGOnlineContentsListItem.ContentsType.wallpaper,
                                R.string.content_type_title_wallpaper));

        // Nothing is written when the title is hidden.
        if (this.mShowTitle) {
            // An explicit wording always wins over the tag-derived title.
            if (wording != null) {
                this.mTitle.setText(wording);
            } else if (listCreateType != StoreContentsArrayListCreater.ListCreateType.SEARCH) {
                // Only STORE_FRONT and CONTENT_TYPE groups get a title; other groups leave it
                // unchanged.
                SLIM_CONFIG.TagGroupType tagGroupType = SLIM_CONFIG.TagGroupType.normalyzeValueOf(tagGroup);
                if (tagGroupType == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
                    for (Pair<String, Integer> storeFrontTitleId : convertTitleIdFromStoreFront) {
                        // The tag item is uppercased before lookup, so "free" matches "FREE" and
                        // shows store_toolbar_free; an item with no match leaves the title
                        // unchanged.
                        if (storeFrontTitleId.first.equals(tagItem.toUpperCase())) {
                            this.mTitle.setText(this.mContext
                                    .getString(storeFrontTitleId.second.intValue()));
                            break;
                        }
                    }
                } else if (tagGroupType == SLIM_CONFIG.TagGroupType.CONTENT_TYPE) {
                    // The tag item string is turned into a content type, which is compared with
                    // each table entry by identity.
                    MGOnlineContentsListItem.ContentsType contentType = MGOnlineContentsListItem
                            .convertContentsType(tagItem);
                    for (Pair<MGOnlineContentsListItem.ContentsType, Integer> contentTypeTitleId : convertTitleIdFromContentType) {
                        if (contentTypeTitleId.first == contentType) {
                            this.mTitle.setText(this.mContext.getString(contentTypeTitleId.second.intValue()));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted to mHandler so it can be called from any thread and still redraw the rows on the UI
     * thread.
     */
    private void notifyUpdateProgress() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing until an adapter exists, that is, before the first non-empty list.
                if (StoreContentsListView.this.mStoreListViewAdapter != null) {
                    StoreContentsListView.this.mStoreListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Callers use this to learn when the list rows have been built.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        this.mDataSetObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        this.mDataSetObservable.unregisterObserver(observer);
    }

    // Notify update List
    private final StoreCommon.NotifyUpdateListListener mNotifyUpdateListener = new StoreCommon.NotifyUpdateListListener() {
        // Both list and single-content update notices just redraw the rows.
        @Override
        public void OnNotifyUpdateList() {
            StoreContentsListView.this.notifyUpdateProgress();
        }

        @Override
        public void OnNotifyUpdateContents(String contentsId) {
            StoreContentsListView.this.notifyUpdateProgress();
        }

        @Override
        public void OnNotifySetDownloadObserver() {
            StoreContentsListView.this.addDownloadObserver();
        }

        // The content id is not used; the download observer is simply removed.
        @Override
        public void OnNotifyDeleteDownloadObserver(String contentID) {
            StoreContentsListView.this.deleteDownloadObserver();
        }

        // StoreCommon treats a detached view as paused.
        @Override
        public boolean isPaused() {
            return StoreContentsListView.this.mIsDetached;
        }

        // Rebuilds the list with the stored criteria.
        @Override
        public void OnNotifyGenerateStoreList() {
            StoreContentsListView.this.createStoreArrayList();
        }

    };

    // コンテンツリスト受信の通知を受け取る
    private final Observer mContentsDownloadingObserver = new Observer() {
        // Notifications are ignored while detached, and only content list reception notices are
        // handled.
        @Override
        public void update(Observable observable, Object o) {
            // Viewが画面から外れている間は通知を処理しない。
            if (!StoreContentsListView.this.mIsDetached) {
                // 第2引数から、利用するにはキャストする必要がある。
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) o;
                // Other observer types carry no list reception info and are ignored.
                if (notificationInfo.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {

                    // Only the first and last page trigger work. A NOUPDATE response while a non-empty
                    // list is already shown only redraws the rows. Any other response rebuilds the
                    // list from the manager.
                    if (notificationInfo.mContentsListReceivedInfo.mIsFirstPageReceived
                            || notificationInfo.mContentsListReceivedInfo.mIsLastPageReceived) {
                        if (notificationInfo.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE
                                && StoreContentsListView.this.mContentsArrayList != null
                                && !StoreContentsListView.this.mContentsArrayList.isEmpty()) {
                            StoreContentsListView.this.notifyUpdateProgress();
                        } else {
                            // This rebuild reuses the stored criteria, and the progress bar
                            // reappears for titled screens.
                            StoreContentsListView.this.createStoreArrayList();
                        }
                    }
                    // For titled screens, the last page hides the progress bar and the start of an
                    // update shows it; a notice that is both last page and start hides it.
                    if (StoreContentsListView.this.mShowTitle) {
                        if (notificationInfo.mContentsListReceivedInfo.mIsLastPageReceived) {
                            StoreContentsListView.this.setProgressBarVisibility(View.GONE);
                        } else if (notificationInfo.mContentsListReceivedInfo.mStartContentsListUpdate) {
                            StoreContentsListView.this.setProgressBarVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };
}
