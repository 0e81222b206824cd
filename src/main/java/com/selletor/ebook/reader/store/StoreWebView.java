/*
 * A store screen that shows a page in a WebView, built by six ViewBuilder objects that turn a
 * StoreScreenType into bit flags selecting a title bar, a top-screen variant and remote zipped
 * contents. In plain mode a URL, optionally preceded by a local placeholder page, goes straight
 * into the WebView. In zipped mode the URL is fetched as a zip through OperateRemoteZipFile into a
 * per-URL temporary directory, copied into a per-URL cache directory and shown from the first HTML
 * file found there, with its last-modified value kept in the app database. Background copy and
 * remove tasks report back through Observable objects on the main Handler, and loadUrl and the zip
 * callbacks back off once the view is stopped or detached. Lifecycle calls register or remove this
 * screen's URI action handler, stop loading and cancel pending zip work.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.ExtendUriAction;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;
import com.selletor.ebook.reader.WebViewWithFooter;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.OperateRemoteZipFile;
import com.selletor.ebook.reader.widget.BackGroundDecoratedFrameLayout;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

class StoreWebView extends StoreScreenBaseView {

    /**
     * Prefix of the app-data key that holds the zip's last-modified value; the URL digest is
     * appended, so each URL keeps its own value.
     */
    private static final String LAST_MODIFIED = "ZIPPED_CONTENTS_LAST_MODIFIED_";
    /**
     * Bit flags combined into mWebViewType: 1 and 2 pick the plain or top screen, 0x10 adds the
     * title bar and 0x20 turns on remote zip handling; every test uses a bitwise and, so the
     * values must stay distinct bits.
     */
    private static final int WEBVIEW_TYPE_WEBVIEW = 1;
    private static final int WEBVIEW_CONFIG_ENABLE_TITLE = 0x10;
    private static final int WEBVIEW_TYPE_TOP_WEBVIEW = WEBVIEW_TYPE_WEBVIEW << 1;
    private static final int WEBVIEW_CONFIG_OPERATE_REMOTE_ZIPPED_CONTENTS = 0x20;
    /**
     * Both templates take the package name and the URL digest; the cache area becomes
     * /data/data/com.selletor.ebook.reader/cached_contents/ followed by the digest and a trailing
     * slash, so file names can be appended directly.
     */
    private static final String CONTENTS_TEMPORARY_SAVED_AREA_PATH = "/data/data/%1$s/cached_contents_tmp/%2$s/";
    private static final String CONTENTS_CACHED_AREA_PATH = "/data/data/%1$s/cached_contents/%2$s/";
    /**
     * Fade-in length in milliseconds, used only by the top screen on resume.
     */
    private static final int WEBVIEW_FADEIN_DURATION = 1700;

    /**
     * Plain screen: flag 1 only, so there is no title bar and no zip handling, and zoom and footer
     * keep their defaults.
     */
    static final StoreViewBuilder.ViewBuilder mStoreWebViewBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            StoreConfig.StoreScreenType type = getViewScreenType();
            int web_view_type = StoreWebView.convertStoreScreenTypeToWebViewType(type);
            StoreScreenBaseView result = StoreWebView.buildWebViewScreen(view_info, web_view_type);
            ((StoreWebView) result).setShowTitle(false);
            return result;
        }
    };

    /**
     * Like the plain builder but with the title bar kept, giving flags 1|0x10 = 0x11, which also
     * sends progress requests to this screen's own bar.
     */
    static final StoreViewBuilder.ViewBuilder mStoreWebViewWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            StoreConfig.StoreScreenType type = getViewScreenType();
            int web_view_type = StoreWebView.convertStoreScreenTypeToWebViewType(type);
            StoreWebView result = (StoreWebView) StoreWebView.buildWebViewScreen(view_info, web_view_type);
            result.setShowTitle(true);
            return result;
        }
    };

    /**
     * Top screen, flag 2: the WebView takes no focus, the page fades in on resume,
     * com-access-webview links are left to the WebView and no URI action handler is registered;
     * zoom and footer are turned off after building.
     */
    static final StoreViewBuilder.ViewBuilder mStoreTopWebViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            StoreConfig.StoreScreenType type = getViewScreenType();
            int web_view_type = StoreWebView.convertStoreScreenTypeToWebViewType(type);
            StoreWebView result = StoreWebView.buildStoreWebviewNoTitle(view_info, web_view_type);
            result.setSupportZoom(false);
            result.disableFooter();
            return result;
        }
    };

    /**
     * Zipped plain screen, flags 0x20|1 = 0x21: the URL is treated as a remote zip whose unpacked
     * HTML is shown from the cache.
     */
    static final StoreViewBuilder.ViewBuilder mStoreWebViewOperateRemoteZippedContentsBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            StoreConfig.StoreScreenType type = getViewScreenType();
            int web_view_type = StoreWebView.convertStoreScreenTypeToWebViewType(type);
            StoreScreenBaseView result = StoreWebView.buildWebViewScreen(view_info, web_view_type);
            ((StoreWebView) result).setShowTitle(false);
            return result;
        }
    };

    /**
     * Flags 0x20|1|0x10 = 0x31: zipped contents with the title bar, so fetch progress shows on
     * this screen's own bar.
     */
    static final StoreViewBuilder.ViewBuilder mStoreWebViewWithTitleOperateRemoteZippedContentsBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            StoreConfig.StoreScreenType type = getViewScreenType();
            int web_view_type = StoreWebView.convertStoreScreenTypeToWebViewType(type);
            StoreWebView result = (StoreWebView) StoreWebView.buildWebViewScreen(view_info, web_view_type);
            result.setShowTitle(true);
            return result;
        }
    };

    /**
     * Flags 0x20|2 = 0x22: zipped contents on the top screen, with zoom and footer off as in the
     * plain top builder.
     */
    static final StoreViewBuilder.ViewBuilder mStoreTopWebViewOperateRemoteZippedContentsBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getViewScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo view_info) {
            StoreConfig.StoreScreenType type = getViewScreenType();
            int web_view_type = StoreWebView.convertStoreScreenTypeToWebViewType(type);
            StoreWebView result = StoreWebView.buildStoreWebviewNoTitle(view_info, web_view_type);
            result.setSupportZoom(false);
            result.disableFooter();
            return result;
        }
    };

    /* Members variables ---------------------------------------------------------------------- */
    private final int mWebViewType;
    private FrameLayout mBaseLayout;
    private WebViewWithFooter mWebView;
    private TextView mTitle;
    private ProgressBar mProgressBar;
    private BackGroundDecoratedFrameLayout mTitleBackGround;
    /**
     * Remote URL of the screen; the digest of its bytes names the cache area, the temporary area
     * and the last-modified key.
     */
    private String mUrl;
    private boolean mAlreadyEnabledExtendUriAction = false;
    /**
     * When true, the next zip-mode loadUrl of a remote URL first tries to show local contents, and
     * a resume refreshes the page; every stop sets it again.
     */
    private boolean mNeedReload = true;
    private final StoreWebViewExtendUriAction mExtendUriAction;
    private ImplExtendActionInterfaceStoreScreenBaseView mStoreWebViewExtendActionInterface;
    /**
     * Optional placeholder page, shown before mUrl and as the fallback after a load error; when
     * null the error page from resources is used instead.
     */
    private String mLocalPageUrl = null;
    /**
     * When true, onPageFinished calls loadUrl(mUrl) after the page now loading, so a placeholder
     * or cached page is followed by the real load.
     */
    private boolean mStartUpLoadingLocalUrl = false;
    /**
     * Created on the constructing thread; background completions and zip callbacks are posted here
     * before they touch any field.
     */
    private final Handler mHandler = new Handler();
    private boolean mIsStopped = false;
    /**
     * Read from a boolean resource: true copies newly unpacked contents into the cache as soon as
     * unzip ends, false waits for the update action.
     */
    private boolean mWebViewScreenUpdateTriggerAfterReceivedContents = false;
    /**
     * Non-null while a zip fetch runs; loadUrl refuses to start another fetch until a callback
     * clears it.
     */
    private OperateRemoteZipFile.TaskInterface mOperateRemoteZipTask;
    /**
     * Copy and remove each run at most one task at a time; their Observable lists hold one-shot
     * observers that are notified and then removed when the task ends.
     */
    private AsyncTask<Void, Void, Boolean> mFileCopyAsyncTask;
    private final FileOperationObservable mFileCopyObservable = new FileOperationObservable();
    private AsyncTask<Void, Void, Void> mFileRemoveAsyncTask;
    private final FileOperationObservable mFileRemoveObservable = new FileOperationObservable();
    private String mTemporaryAreaPath;
    private String mCachedAreaPath;
    private String mCachedHtmlContentsPath;
    /**
     * mLastModified belongs to the contents now in the cache and is sent with each fetch;
     * mTemporaryLastModified holds a 200 response's value until those contents reach the cache.
     */
    private String mLastModified;
    private String mTemporaryLastModified;
    private StoreScreenProgressWidgetInterface mStoreScreenProgressWidgetInterface;
    private String mUrlMessageDigest;
    /**
     * True while the cache area is being deleted, so loadLocalContents shows the placeholder page
     * instead of a cache path that is being removed.
     */
    private boolean mRemovingCachedArea = false;
    private WebViewExtendReloadButtonListener mWebViewExtendReloadButtonListener = null;
    /**
     * Set just before freshly cached contents load, so the next page-finished or error callback
     * reports onUpdateFinished once and clears it.
     */
    private boolean mLoadingNewCachedContents = false;

    /* Public Methods ----------------------------------------------------------------------- */
    public StoreWebView(Context context, int web_view_type) {
        super(context);

        mWebViewType = web_view_type;
        initView(context);

        // Only constructed here; it gets its managers and action interface later in
        // enableExtendUriAction, because setManager has not run yet.
        mExtendUriAction = new StoreWebViewExtendUriAction(context);
    }

    @Override
    public void setManager(MGDownloadManager dlmgr, MGFileManager flmgr, MGDatabaseManager dbmgr,
                           MGPurchaseContentsManager cmgr, MGDownloadServiceManager dlsmgr, MGTaskManager tskmgr,
                           NetworkConnection nw, SyncManager smgr) {
        super.setManager(dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, nw, smgr);
        // Network reconnect notifications reach mObserver, which refreshes the current page;
        // onDetachedFromWindow removes the observer again.
        mNetworkConnection.addObserver(mObserver);
    }

    /* Private methods ---------------------------------------------------------------------- */
    private static int convertStoreScreenTypeToWebViewType(StoreConfig.StoreScreenType in_type) {

        // Any other screen type yields 0, with no flag set, which behaves as a plain screen
        // without title or zip handling.
        switch (in_type) {
            case STORE_WEBVIEW:
                return WEBVIEW_TYPE_WEBVIEW;
            case STORE_WEBVIEW_WITH_TITLE:
                return WEBVIEW_TYPE_WEBVIEW | WEBVIEW_CONFIG_ENABLE_TITLE;
            case STORE_TOP_WEBVIEW:
                return WEBVIEW_TYPE_TOP_WEBVIEW;
            case STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return WEBVIEW_CONFIG_OPERATE_REMOTE_ZIPPED_CONTENTS | WEBVIEW_TYPE_WEBVIEW;
            case STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return WEBVIEW_CONFIG_OPERATE_REMOTE_ZIPPED_CONTENTS | WEBVIEW_TYPE_WEBVIEW | WEBVIEW_CONFIG_ENABLE_TITLE;
            case STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return WEBVIEW_CONFIG_OPERATE_REMOTE_ZIPPED_CONTENTS | WEBVIEW_TYPE_TOP_WEBVIEW;
            default:
                return 0;
        }
    }

    /**
     * Builds a screen and hides its title; both top builders use it.
     */
    private static StoreWebView buildStoreWebviewNoTitle(StoreViewBuilder.BuildViewInfo view_info, int web_view_type) {
        StoreWebView result = (StoreWebView) StoreWebView.buildWebViewScreen(view_info, web_view_type);
        result.setShowTitle(false);
        return result;
    }

    private void initView(Context context) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBaseLayout = (FrameLayout) inflater.inflate(R.layout.store_webview, null);
        mTitle = (TextView) mBaseLayout.findViewById(R.id.store_webview_title);

        mProgressBar = (ProgressBar) mBaseLayout.findViewById(R.id.store_webview_progress_bar);
        mTitleBackGround = (BackGroundDecoratedFrameLayout) mBaseLayout.findViewById(R.id.store_webview_title_background);
        addView(mBaseLayout);

        mWebView = (WebViewWithFooter) mBaseLayout.findViewById(R.id.store_webview_webview);
        // Only the top screen's WebView is made non-focusable, both in touch mode and otherwise.
        if ((mWebViewType & WEBVIEW_TYPE_TOP_WEBVIEW) != 0) {
            mWebView.setFocusable(false);
            mWebView.setFocusableInTouchMode(false);
        }
    }

    /**
     * Starts the first load, so the managers must already be set: zip mode reads mDbmgr and scans
     * the cache through mFileManager. In plain mode a placeholder page, if given, loads first and
     * mStartUpLoadingLocalUrl makes onPageFinished load mUrl after it.
     */
    private void generateWebView(String url) {
        mUrl = url;
        // The WebView's own error dialog and error action are turned off; load errors are handled
        // by onReceivedError in ExtendWebViewClint, which falls back to the placeholder or error
        // page.
        mWebView.setShowErrorDlg(false);
        mWebView.setWebViewClient(new ExtendWebViewClint());
        mWebView.setEnableErrorAction(false);
        if ((mWebViewType & WEBVIEW_CONFIG_OPERATE_REMOTE_ZIPPED_CONTENTS) == 0) {
            if (mLocalPageUrl != null) {
                loadUrl(mLocalPageUrl);
                mStartUpLoadingLocalUrl = true;
            } else {
                loadUrl(mUrl);
            }
        } else {
            // Zip mode: the stored last-modified value is read before any fetch, the cached or
            // placeholder page is shown at once, and the leftover temporary area is cleared before
            // mUrl is requested.
            mLastModified = mDbmgr.getAppData(getLastModifiedKey());
            mWebViewScreenUpdateTriggerAfterReceivedContents = getContext().getResources().getBoolean(R.bool.webview_update_trigger_after_received_contents);
            loadLocalContents();
            removeTemporaryAreaAndLoadUrl();
        }
    }

    /** The temporary area is removed first, then mUrl is loaded; at once if the removal can't start. */
    private void removeTemporaryAreaAndLoadUrl() {
        ArrayList<String> dir_list = new ArrayList<String>();
        dir_list.add(getTemporaryAreaPath());
        Observer tmp_remove_observer = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                loadUrl(mUrl);
            }
        };
        if (!executeAsyncRemoveDirectories(dir_list, tmp_remove_observer)) {
            loadUrl(mUrl);
        }
    }

    /**
     * Only the title background container is shown or hidden; the WebView itself is untouched.
     */
    private void setShowTitle(boolean isShow) {
        if (isShow) {
            mTitleBackGround.setVisibility(VISIBLE);
        } else {
            mTitleBackGround.setVisibility(GONE);
        }
    }

    /**
     * Order matters: managers, placeholder URL and reload listener are set before generateWebView
     * because the first load reads them. The progress interface is set only afterwards, so a
     * progress request made during generateWebView reaches the title screen's own bar and is
     * otherwise ignored.
     */
    private static StoreWebView buildWebViewScreen(StoreViewBuilder.BuildViewInfo view_info, int web_view_type) {
        StoreWebView result = new StoreWebView(view_info.getContext(), web_view_type);
        result.setManager(view_info.getDownloadManager(), view_info.getFileManager(), view_info.getDatabaseManager(),
                view_info.getContentsManager(), view_info.getDownloadServiceManager(), view_info.getTaskManager(),
                view_info.getNetworkConnection(), view_info.getSyncManager());
        result.setLocalPageUrl(view_info.getLocalPageUrl());
        result.setWebViewExtendReloadButtonListener(view_info.getWebViewExtendReloadButtonListener());
        result.generateWebView(view_info.getUrl());
        result.setExternalParentView(view_info.getExtParentView());
        result.setStoreScreenProgressWidgetInterface(view_info.getStoreScreenProgressWidgetInterface());

        return result;
    }

    /**
     * Registers this screen's URI action handler with UriAction once per enable and disable cycle,
     * and never on the top screen. The action interface is built lazily on first use because it
     * needs the managers passed to setManager.
     */
    private void enableExtendUriAction() {
        if ((mAlreadyEnabledExtendUriAction == false) && ((mWebViewType & WEBVIEW_TYPE_TOP_WEBVIEW) == 0)) {
            if (mStoreWebViewExtendActionInterface == null) {
                mStoreWebViewExtendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(this, mFileManager, mCmgr, mDbmgr, mDlmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
                mStoreWebViewExtendActionInterface.setExtendActionStoreScreenBaseViewListener(mExtendActionStoreScreenBaseViewListener);
                mExtendUriAction.setManager(mCmgr, mDbmgr, mDlmgr, mDlsmgr, mFileManager, mSmgr);
                mExtendUriAction.setExtendActionInterface(mStoreWebViewExtendActionInterface);
            }
            UriAction.pushUriActionExtendInterface(mExtendUriAction);
            mAlreadyEnabledExtendUriAction = true;
        }
    }

    /**
     * Removes the handler only if it was registered, so repeated calls do nothing.
     */
    private void disableExtendUriAction() {
        if (mAlreadyEnabledExtendUriAction) {
            UriAction.removeUriActionExtendInterface(mExtendUriAction);
            mAlreadyEnabledExtendUriAction = false;
        }
    }

    /**
     * mNeedReload is true after any stop, so a resume that follows a stop always goes through
     * updateCurrentPage.
     */
    private void onResumeWebView() {
        mIsStopped = false;
        doFadeInIfNecessary();
        if (mNeedReload) {
            updateCurrentPage();
        }
    }

    /**
     * Releases the WebView's loaded state and marks the screen stopped, so loadUrl and pending
     * callbacks back off until the next resume.
     */
    private void onStopWebView() {
        mWebView.stopLoading();
        mWebView.clearCache(false);
        mWebView.clearView();
        mWebView.clearDisappearingChildren();
        mWebView.destroyDrawingCache();
        mWebView.freeMemory();
        mNeedReload = true; // 再表示時に再読み込みするためtrueのまま
        mIsStopped = true;

        // The task field stays set here; any zip listener callback that still arrives sees
        // mIsStopped, clears the field and removes the temporary area.
        if (mOperateRemoteZipTask != null) {
            mOperateRemoteZipTask.cancel(true);
            requestChangeProgressWidgetVisibility(View.GONE);
        }

        if (mWebViewExtendReloadButtonListener != null) {
            mWebViewExtendReloadButtonListener.onWebViewFinalized(this);
        }
        AnimationUtils.cancel(this);
    }

    /**
     * With a child screen on top, the child is resumed and keeps URI handling; otherwise this
     * screen registers its handler. The WebView is resumed either way.
     */
    @Override
    public void onResume() {
        onResumeWebView();

        if (!hasChild()) {
            enableExtendUriAction();
        } else {
            onResumeChildView();
        }
    }

    /**
     * Only a child screen is resumed here; the WebView is not reloaded.
     */
    @Override
    public void onReStart() {
        if (hasChild()) {
            onResumeChildView();
        }
    }

    @Override
    public void onStop() {
        // とりあえず全部呼ぶ
        onStopChildView();
        disableExtendUriAction();
        onStopWebView();
    }

    /**
     * Every value other than VISIBLE, INVISIBLE as well as GONE, removes the URI handler and stops
     * the WebView; VISIBLE registers the handler and resumes even when a child screen is on top.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            enableExtendUriAction();
            onResumeWebView();
        } else {
            disableExtendUriAction();
            onStopWebView();
        }
    }

    /**
     * Final teardown; after it the view fields are null, so posted callbacks depend on the
     * mIsDetached check inherited from the base class, which loadUrl and the zip listener make
     * first.
     */
    @Override
    public void onDetachedFromWindow() {
        final String CLASS_NAME = "StoreWebView";
        final String METHOD_NAME = "onDetachedFromWindow";
        Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + "() start");

        if (mNetworkConnection != null) {
            mNetworkConnection.deleteObserver(mObserver);
        }
        disableExtendUriAction();
        onStopWebView();
        // Observers are dropped first, so the false result that onCancelled posts reaches none.
        mFileCopyObservable.deleteObservers();
        if (mFileCopyAsyncTask != null) {
            mFileCopyAsyncTask.cancel(true);
            mFileCopyAsyncTask = null;
        }
        ArrayList<String> dir_list = new ArrayList<String>();
        dir_list.add(getTemporaryAreaPath());
        // The temporary area is removed without an observer, and the field is dropped right after
        // so this view no longer tracks that task; its completion post still runs on mHandler.
        executeAsyncRemoveDirectories(dir_list, null);
        mFileRemoveAsyncTask = null;

        mBaseLayout = null;
        mWebView = null;
        mTitle = null;
        mProgressBar = null;
        mTitleBackGround = null;
        mUrl = null;
        mStoreWebViewExtendActionInterface = null;
        mLocalPageUrl = null;
        mTemporaryAreaPath = null;
        mCachedAreaPath = null;
        mCachedHtmlContentsPath = null;
        mLastModified = null;
        mTemporaryLastModified = null;
        mStoreScreenProgressWidgetInterface = null;
        mUrlMessageDigest = null;
        mWebViewExtendReloadButtonListener = null;
        super.onDetachedFromWindow();
    }

    private void setLocalPageUrl(String in_url) {
        mLocalPageUrl = in_url;
    }

    /**
     * Chooses between a fresh load and a reload. No page, the error page, the placeholder or the
     * cached file sends the screen back through loadUrl(mUrl), which in zip mode can start a
     * fetch; any other page is simply reloaded. Example: after a stop while the cached file is
     * shown, resume calls loadUrl(mUrl); mNeedReload is true, so the cached file shows first and
     * then mUrl is fetched.
     */
    private void updateCurrentPage() {
        String current_url = mWebView.getCurrentUrl();
        String cached_url = getCachedHtmlContentsPath();
        if ((current_url == null) || isErrorUrl(current_url) || isLocalUrl(current_url) ||
                ((cached_url != null) && cached_url.equals(current_url))) {
            loadUrl(mUrl);
        } else {
            mWebView.reload();
            mNeedReload = false;
        }
    }

    /**
     * Entry point for every load, skipped once stopped or detached. In zip mode a non-file URL
     * never reaches the WebView: it may first show local contents, only when mNeedReload is set,
     * and otherwise starts a zip fetch. file URLs, and every URL in plain mode, go straight to the
     * WebView.
     */
    private void loadUrl(String in_url) {
        final String CLASS_NAME = "StoreWebView";
        final String METHOD_NAME = "loadUrl";

        if (mIsStopped || mIsDetached) {
            Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skip because stopped or detached");
            return;
        }

        String current_url = mWebView.getCurrentUrl();
        // The test also covers the error page and the URL about to load, so history is cleared
        // when entering these pages as well as when leaving them.
        if (((current_url != null) && (isErrorUrl(current_url) || isLocalUrl(current_url))) ||
                isErrorUrl(in_url) || isLocalUrl(in_url)) {
            // Local url を表示中であれば、ヒストリをクリアする
            mWebView.clearHistory();
        }
        if ((mWebViewType & WEBVIEW_CONFIG_OPERATE_REMOTE_ZIPPED_CONTENTS) != 0 && !in_url.startsWith("file://")) {
            if (mNeedReload) {
                mNeedReload = false;
                // A local page was shown; mStartUpLoadingLocalUrl makes onPageFinished call
                // loadUrl(mUrl) again, which then skips this block because mNeedReload is now
                // false and goes on to the fetch.
                if (loadLocalContents()) {
                    mStartUpLoadingLocalUrl = true;
                    return;
                }
            }
            // A fetch requested while a copy, removal or fetch is pending, or while the connection
            // manager reports offline, is dropped rather than queued.
            if ((mFileCopyAsyncTask != null) || (mFileRemoveAsyncTask != null) || (mOperateRemoteZipTask != null) ||
                    MGConnectionManager.getOfflineStatus()) {
                Log.d("PUBLIS", CLASS_NAME + "#" + "startReceiveAndExtractZipFile skip to request receiveing remote zipped contetns because copying/removing task is exist or already receicing.");
                return;
            }
            requestChangeProgressWidgetVisibility(View.VISIBLE);
            OperateRemoteZipFile opr_zip_file = new OperateRemoteZipFile();
            // The zip is saved in the temporary area under the file name taken from mUrl;
            // mLastModified from the database is passed along, and the outcome arrives through
            // mReceiveAndExtractZipListener.
            mOperateRemoteZipTask = opr_zip_file.requestReceiveAndExtractZipFile(mFileManager, in_url, generateZipFileTemporarySavedPath(), mLastModified, true, mReceiveAndExtractZipListener);

        } else {
            mWebView.loadUrl(in_url);
            mNeedReload = false;
        }
    }

    /**
     * Exact match with the error page URL from resources; null is never an error page.
     */
    private boolean isErrorUrl(String in_url) {
        return (in_url != null) ? in_url.equals(getContext().getString(R.string.webview_local_error_url)) : false;
    }

    /**
     * Exact match with the placeholder URL; false when either value is null.
     */
    private boolean isLocalUrl(String in_url) {
        return (in_url != null) ? in_url.equals(mLocalPageUrl) : false;
    }

    private void disableFooter() {
        mWebView.disableFooter();
    }

    private void setSupportZoom(boolean is_support) {

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(is_support);
    }

    /**
     * Digest of mUrl's bytes in the platform default charset, computed once and kept. On
     * NoSuchAlgorithmException null is returned and nothing is kept, so the next call tries again;
     * with mUrl null the result is null as well.
     */
    private String getUrlMessageDigest() {

        if (mUrlMessageDigest == null && mUrl != null) {
            try {
                mUrlMessageDigest = MDUtils.getMessageDigest(mUrl.getBytes());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }

        return mUrlMessageDigest;
    }

    /**
     * Java string concatenation turns a null digest into the text null, so the key is then the
     * prefix followed by null.
     */
    private String getLastModifiedKey() {
        return LAST_MODIFIED + getUrlMessageDigest();
    }

    /**
     * Built once and reused; while mUrl is unset null is returned and nothing is kept, so a later
     * call with mUrl set still builds the path.
     */
    private String getCachedAreaPath() {

        if (mUrl == null) {
            return null;
        }

        if (mCachedAreaPath == null) {
            mCachedAreaPath = String.format(CONTENTS_CACHED_AREA_PATH, "com.selletor.ebook.reader", getUrlMessageDigest());
        }

        return mCachedAreaPath;
    }

    /**
     * Same caching rule as getCachedAreaPath, for the directory the zip is saved into and whose
     * contents are later copied to the cache.
     */
    private String getTemporaryAreaPath() {
        if (mUrl == null) {
            return null;
        }

        if (mTemporaryAreaPath == null) {
            mTemporaryAreaPath = String.format(CONTENTS_TEMPORARY_SAVED_AREA_PATH, "com.selletor.ebook.reader", getUrlMessageDigest());
        }

        return mTemporaryAreaPath;
    }

    /**
     * Case-sensitive suffix test, so a name ending in .HTML is not matched.
     */
    private boolean isHtmlContents(String file_name) {
        return file_name.endsWith(".html") || file_name.endsWith(".htm");
    }

    private String getCachedHtmlContentsPath() {
        if (mCachedHtmlContentsPath == null) {
            String cached_file = findHtmlContentsFile(getCachedAreaPath());
            if (cached_file != null) {
                mCachedHtmlContentsPath = "file://" + cached_file;
            }
        }
        return mCachedHtmlContentsPath;
    }

    /**
     * Shows what is on disk without fetching. The placeholder wins over the cached file when there
     * is no cached file, or while a copy or cache removal is running. Returns false only when
     * neither exists, e.g. no cache and no placeholder gives false and nothing loads; otherwise
     * true, even if loadUrl then skips because the screen is stopped.
     */
    private boolean loadLocalContents() {
        final String CLASS_NAME = "StoreWebView";
        final String METHOD_NAME = "loadLocalContents";
        String load_url = getCachedHtmlContentsPath();

        if (((load_url == null) || (mFileCopyAsyncTask != null) || mRemovingCachedArea) && (mLocalPageUrl != null)) {
            load_url = mLocalPageUrl;
        }

        if (load_url == null) {
            Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " return false because no local contents found");
            return false;
        }
        Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " load contents=" + load_url);
        loadUrl(load_url);
        return true;
    }

    /**
     * Searches for an HTML file: files directly in the directory win over anything deeper;
     * otherwise only the first subdirectory in list order is searched, and its result is returned
     * even when null. Example: with dir/a/x.html and dir/b.htm, the first loop returns dir/b.htm.
     * File.list promises no order, so with several HTML files at one level the one picked is not
     * fixed.
     */
    private String findHtmlContentsFile(String in_file_path) {
        final String CLASS_NAME = "StoreWebView";
        final String METHOD_NAME = "findHtmlContentsFile";

        Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " start file path=" + in_file_path);

        if (!mFileManager.checkDirectoryExists(in_file_path)) {
            Log.e("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " input path is not exist!!");
            return null;
        }

        String dir_path = in_file_path;
        // A trailing slash is added so entry names can be appended directly.
        if (!dir_path.endsWith("/")) {
            dir_path += "/";
        }

        String[] file_list = getFileListFromDirectory(dir_path);
        if ((file_list == null) || (file_list.length == 0)) {
            Log.e("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " file is not exist!!");
            return null;
        }

        for (String file_name : file_list) {
            if (isHtmlContents(file_name)) {
                return dir_path + file_name;
            }
        }

        for (String file_name : file_list) {
            String real_file_str = dir_path + file_name;
            File real_file = new File(real_file_str);

            if (real_file.isDirectory()) {
                return findHtmlContentsFile(real_file_str);
            }
        }

        Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " html file can not be found");
        return null;
    }

    /**
     * File.list gives null when the path is not a readable directory; the caller treats that like
     * an empty directory.
     */
    private String[] getFileListFromDirectory(String dir_path) {
        File dir = new File(dir_path);
        return dir.list();
    }

    /**
     * Commits a value: the pending temporary one is dropped and the new one is kept in memory and
     * saved to the database; null erases it, so the next fetch is requested with a null
     * last-modified.
     */
    private void updateLastModified(String last_modified) {
        mTemporaryLastModified = null;
        mLastModified = last_modified;
        MGDatabaseManager.setAppDataSafe(getLastModifiedKey(), mLastModified);
    }

    /**
     * Rescans the cache, whose files were just replaced, and loads the HTML found;
     * mLoadingNewCachedContents lets the page callbacks report how the update ended.
     */
    private boolean findAndLoadCachedHtmlContents() {
        String caced_file = reGenerateCachedHtmlContentsPath();

        if (caced_file == null) {
            Log.e("PUBLIS", "StoreWebView#findAndLoadCachedHtmlContents can not find cached html contents!!");
            return false;
        }
        mLoadingNewCachedContents = true;
        loadUrl(caced_file);
        return true;

    }

    /**
     * Title screens use their own bar; others forward to the external widget if one is set, and
     * with neither the request is ignored.
     */
    private void requestChangeProgressWidgetVisibility(int visibility) {
        if ((mWebViewType & WEBVIEW_CONFIG_ENABLE_TITLE) != 0) {
            mProgressBar.setVisibility(visibility);
        } else if (mStoreScreenProgressWidgetInterface != null) {
            // do not change progress widget visibility to disable if contents list update is executed.
            if ((visibility == View.VISIBLE) || !mCmgr.isContentsListUpdating()) {
                mStoreScreenProgressWidgetInterface.requestSetProgressWidgetVisibility(visibility);
            }
        }
    }

    private void setStoreScreenProgressWidgetInterface(StoreScreenProgressWidgetInterface in_interface) {
        mStoreScreenProgressWidgetInterface = in_interface;
    }

    /**
     * Copies the unpacked temporary area into the cache and shows the result; the last_modified
     * argument is committed only after an HTML file is found in the new cache and its load has
     * started.
     */
    private void doUpdateCachedContents(final String last_modified) {
        Log.d("PUBLIS", "StoreWebView#doUpdateCachedContents start");
        final String src_dir = getTemporaryAreaPath();
        final String dst_dir = getCachedAreaPath();

        Observer file_copy_observer = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // The Boolean comes from the copy task: false on copy failure, a null result or
                // cancellation.
                boolean result = (Boolean) o;
                try {
                    if (!result) {
                        Log.e("PUBLIS", "StoreWebView#doUpdateCachedContents failed to copy received files!!");
                        // On failure both areas are wiped and the stored value erased, so the
                        // cache starts empty and the refetch of mUrl goes out with no
                        // last-modified value.
                        updateLastModified(null);
                        ArrayList<String> dir_list = new ArrayList<String>();
                        dir_list.add(src_dir);
                        dir_list.add(dst_dir);
                        Observer tmp_remove_observer = new Observer() {
                            @Override
                            public void update(Observable observable, Object o) {
                                if (!mIsStopped && !mIsDetached) {
                                    loadUrl(mUrl);
                                }
                            }
                        };
                        // When neither directory exists no observer will fire, so mUrl is loaded
                        // right here, unless the screen has stopped or detached.
                        boolean load_now = !executeAsyncRemoveDirectories(dir_list, tmp_remove_observer) &
                                !mIsStopped & !mIsDetached;
                        if (load_now) {
                            loadUrl(mUrl);
                        }
                        return;
                    }

                    // If no HTML file turns up in the cache, result becomes false and the
                    // placeholder, if any, is shown; the finally block then reports the failure.
                    if (findAndLoadCachedHtmlContents()) {
                        updateLastModified(last_modified);
                    } else {
                        result = false;
                        loadLocalContents();
                    }
                    // The temporary area is removed in both cases; the cache keeps the copied
                    // files.
                    ArrayList<String> dir_list = new ArrayList<String>();
                    dir_list.add(src_dir);
                    executeAsyncRemoveDirectories(dir_list, null);
                } finally {
                    // Runs on every path, including the early return: hides progress, drops the
                    // pending value and reports a failure to the reload listener; success is
                    // reported later from onPageFinished.
                    requestChangeProgressWidgetVisibility(View.GONE);
                    mTemporaryLastModified = null;
                    if (!result && (mWebViewExtendReloadButtonListener != null)) {
                        mWebViewExtendReloadButtonListener.onUpdateFinished(getContext(), StoreWebView.this, null, false);
                    }
                }
            }
        };

        executeAsyncCopyFilesFromDirToDir(src_dir, dst_dir, file_copy_observer);
    }

    /**
     * Empties the cache area before copying so no old files remain beside the new ones. While the
     * removal runs, mRemovingCachedArea makes loadLocalContents prefer the placeholder; when there
     * is nothing to remove the copy starts at once.
     */
    private void removeAndUpdateCachedContents(final String last_modified) {
        Log.d("PUBLIS", "StoreWebView#removeAndUpdateCachedContents start");
        ArrayList<String> dir_list = new ArrayList<String>();
        dir_list.add(getCachedAreaPath());
        Observer remove_obs = new Observer() {
            public void update(Observable observable, Object o) {
                mRemovingCachedArea = false;
                doUpdateCachedContents(last_modified);
            }
        };
        if (executeAsyncRemoveDirectories(dir_list, remove_obs)) {
            mRemovingCachedArea = true;
        } else {
            doUpdateCachedContents(last_modified);
        }
    }

    /**
     * Zip operation callbacks, each posted to mHandler so the fields below are only touched on
     * that thread. Every stage first checks for stop or detach, and paths that abandon the
     * operation clear mOperateRemoteZipTask and remove the temporary area.
     */
    private final OperateRemoteZipFile.ReceiveAndExtractZipListener mReceiveAndExtractZipListener = new OperateRemoteZipFile.ReceiveAndExtractZipListener() {

        public void onZipContentsReceiveStart() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mIsStopped || mIsDetached) {
                        Log.i("PUBLIS", "StoreWebView#onZipContentsReceiveStart skipped, mOnStopped=" + mIsStopped + ", isDetached=" + mIsDetached);
                        mOperateRemoteZipTask = null;
                        zipOperationEnd();
                        return;
                    }

                    if (mWebViewExtendReloadButtonListener != null) {
                        mWebViewExtendReloadButtonListener.onReceiveStart(getContext(), StoreWebView.this, null);
                    }
                }
            });
        }

        public void onZipContentsReceiveFinished(final MGConnectionManager.MGResponse response) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    final String CLASS_NAME = "StoreWebView";
                    final String METHOD_NAME = "onZipContentsReceiveFinished";
                    boolean isOperationEnd = true;
                    try {

                        if (mIsStopped || mIsDetached) {
                            Log.i("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skipped, mOnStopped=" + mIsStopped + ", isDetached=" + mIsDetached);
                            return;
                        }

                        // State code 0 from the connection manager means the response arrived; the
                        // HTTP status is judged separately below.
                        boolean receive_result = (MGConnectionManager.getResponseStateByCode(response.code) == 0) ? true : false;

                        if (mWebViewExtendReloadButtonListener != null) {
                            // The listener's success flag needs both a good transfer and HTTP 200,
                            // so a 304 is reported as not successful.
                            mWebViewExtendReloadButtonListener.onReceiveFinished(getContext(), StoreWebView.this, null, receive_result && (response.httpResCode == 200));
                        }
                        if (!receive_result) {
                            Log.e("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skipped, code =" + response.code);
                            return;
                        }

                        switch (response.httpResCode) {
                            // 200: new contents follow; the task stays set for the unzip callbacks
                            // and the response's last-modified value is held until the files reach
                            // the cache.
                            case 200:
                                isOperationEnd = false;
                                mTemporaryLastModified = response.last_modified;
                                break;

                            // 304 Not Modified: the cache is rescanned. Without an HTML file
                            // there, the stored value is erased and either the placeholder is
                            // shown, with cleanup in finally, or the temporary area is removed and
                            // mUrl is fetched again, now with no last-modified value.
                            case 304:
                                String cached_url = reGenerateCachedHtmlContentsPath();
                                if (cached_url == null) {
                                    Log.e("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " can not find received html contents.");
                                    updateLastModified(null);
                                    if (mLocalPageUrl != null) {
                                        loadUrl(mLocalPageUrl);
                                    } else {
                                        mOperateRemoteZipTask = null;
                                        isOperationEnd = false;
                                        requestChangeProgressWidgetVisibility(View.GONE);
                                        removeTemporaryAreaAndLoadUrl();
                                    }
                                    return;
                                }

                                // The cached page is loaded only if it is not already shown, so an
                                // unchanged page is not reloaded.
                                String current_url = mWebView.getCurrentUrl();
                                if ((current_url == null) || !(current_url.equals(cached_url))) {
                                    loadUrl(cached_url);
                                }
                                break;

                            // Any other status ends the operation in finally without changing the
                            // page.
                            default:
                                Log.e("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " response failed, http response =" + response.httpResCode);
                                break;
                        }
                    } finally {
                        // isOperationEnd stays true on every path except a 200 and the refetch
                        // branch of 304, so stop, detach, transfer failure and other statuses all
                        // clean up here.
                        if (isOperationEnd) {
                            mOperateRemoteZipTask = null;
                            zipOperationEnd();
                        }
                    }
                }
            });
        }

        public void onUnZipStart() {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mIsStopped || mIsDetached) {
                        Log.i("PUBLIS", "StoreWebView#onUnZipStart skipped, mOnStopped=" + mIsStopped + ", isDetached=" + mIsDetached);
                        mOperateRemoteZipTask = null;
                        zipOperationEnd();
                        return;
                    }

                    if (mWebViewExtendReloadButtonListener != null) {
                        mWebViewExtendReloadButtonListener.onUnZipStart(getContext(), StoreWebView.this, null);
                    }
                }
            });
        }

        public void onUnZipFinished(final boolean result) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    final String CLASS_NAME = "StoreWebView";
                    final String METHOD_NAME = "onUnZipFinished";
                    boolean isOperationEnd = true;
                    // The fetch is over whatever the result, so a new fetch may start after this.
                    mOperateRemoteZipTask = null;

                    try {
                        if (mIsStopped || mIsDetached) {
                            Log.i("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skipped, mOnStopped=" + mIsStopped + ", isDetached=" + mIsDetached);
                            return;
                        }

                        if (mWebViewExtendReloadButtonListener != null) {
                            // mUpdateScreenButtonClickListener is passed on so the listener can
                            // offer the action that moves the unpacked files into the cache.
                            mWebViewExtendReloadButtonListener.onUnZipFinished(getContext(), StoreWebView.this, mUpdateScreenButtonClickListener, result);
                        }

                        if (!result) {
                            Log.i("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " end, result=false");
                            return;
                        }

                        isOperationEnd = false;
                        // Deferred mode: the unpacked files wait in the temporary area for the
                        // update action, while the old cached page or placeholder is shown unless
                        // the cached page is already current.
                        if (!mWebViewScreenUpdateTriggerAfterReceivedContents) {
                            String current_url = mWebView.getCurrentUrl();
                            if ((current_url == null) || !(current_url.equals(getCachedHtmlContentsPath()))) {
                                loadLocalContents();
                            }
                        } else {
                            // Immediate mode: replace the cache now, committing the value held
                            // from the 200 response.
                            removeAndUpdateCachedContents(mTemporaryLastModified);
                        }
                    } finally {
                        // Deferred mode hides progress here; immediate mode leaves it to
                        // doUpdateCachedContents, whose finally block hides it when the copy ends.
                        if (isOperationEnd) {
                            zipOperationEnd();
                        } else if (!mWebViewScreenUpdateTriggerAfterReceivedContents) {
                            requestChangeProgressWidgetVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        // Abandons the fetched files: removes the temporary area without an observer and hides
        // progress.
        private void zipOperationEnd() {

            ArrayList<String> dir_list = new ArrayList<String>();
            dir_list.add(getTemporaryAreaPath());
            executeAsyncRemoveDirectories(dir_list, null);
            requestChangeProgressWidgetVisibility(View.GONE);
        }

    };

    /**
     * Update action for deferred mode: reports the start and replaces the cache with the files
     * unpacked earlier, committing mTemporaryLastModified from the 200 response.
     */
    private final OnClickListener mUpdateScreenButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mWebViewExtendReloadButtonListener != null) {
                mWebViewExtendReloadButtonListener.onUpdateStart(getContext(), StoreWebView.this, null);
            }
            removeAndUpdateCachedContents(mTemporaryLastModified);
        }
    };

    /**
     * The observer is registered even when a copy is already running; it then receives that copy's
     * result, and the directories given to this call are not copied.
     */
    private void executeAsyncCopyFilesFromDirToDir(final String src_dir, final String dst_dir, Observer callback_observer) {
        final String CLASS_NAME = "StoreWebView";
        final String METHOD_NAME = "executeAsyncCopyFilesFromDirToDir";
        Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " start");

        if (callback_observer != null) {
            mFileCopyObservable.addObserver(callback_observer);
        }
        if (mFileCopyAsyncTask != null) {
            Log.i("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skip because copying thread is still exist.");
            return;
        }

        mFileCopyAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs at minimum thread priority; cancel(true) reaches the file manager through
                // the Cancellable, which reads this task's cancelled state.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                final AsyncTask o = this;
                return mFileManager.copyFilesFromDirToDir(src_dir, dst_dir, new MGTaskManager.Cancellable() {

                    @Override
                    public boolean isTaskCancelled() {
                        return o.isCancelled();
                    }
                });
            }

            public void onPostExecute(Boolean ret) {
                // A null result is reported as failure.
                sendHandlerCopyNotify((ret != null) ? ret : false);
                Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " onDone() end.");
            }

            protected void onCancelled() {
                Log.d("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " onCancelled is called");
                sendHandlerCopyNotify(false);
            }

            private void sendHandlerCopyNotify(final boolean ret) {
                // Delivered on mHandler: the field is cleared before observers run, so later calls
                // see no running copy, and observers are removed afterwards so each fires only
                // once.
                mHandler.post(new Runnable() {
                    public void run() {
                        mFileCopyAsyncTask = null;
                        mFileCopyObservable.setChanged();
                        mFileCopyObservable.notifyObservers(ret);
                        mFileCopyObservable.deleteObservers();
                    }
                });
            }
        };
        mFileCopyAsyncTask.execute();
    }

    /**
     * Returns false when none of the directories exist; the observer is then not registered and
     * the caller must carry on itself. Returns true when the observer will be notified. If a
     * removal is already running, the observer joins it and the directories of this call are not
     * removed.
     */
    private boolean executeAsyncRemoveDirectories(ArrayList<String> tmp_dir_list, Observer callback_observer) {
        final String CLASS_NAME = "StoreWebView";
        final String METHOD_NAME = "executeAsyncRemoveDirectory";

        final ArrayList<String> exist_dirs = new ArrayList<String>();
        for (String tmp_dir : tmp_dir_list) {
            if (mFileManager.checkDirectoryExists(tmp_dir)) {
                exist_dirs.add(tmp_dir);
            }
        }
        if (exist_dirs.isEmpty()) {
            Log.w("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skip. no need to remove directories because they are not exist.");
            return false;
        }

        if (callback_observer != null) {
            mFileRemoveObservable.addObserver(callback_observer);
        }

        if (mFileRemoveAsyncTask != null) {
            Log.i("PUBLIS", CLASS_NAME + "#" + METHOD_NAME + " skip because removing thread is still exist");
            return true;
        }

        mFileRemoveAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                // Each existing directory goes to MGFileManager.removeFile; no per-directory
                // result is kept, and onPostExecute always sends true.
                for (String tmp_dir : exist_dirs) {
                    MGFileManager.removeFile(tmp_dir);
                }
                return null;
            }

            public void onPostExecute(Void nothing) {
                sendHandlerRemoveNotify(true);
                Log.d("PUBLIS", CLASS_NAME + "#executeAsyncRemoveFile onDone end");
            }

            // Cancellation sends false; the observers registered in this file ignore the value and
            // only react to the notification.
            protected void onCancelled() {
                Log.d("PUBLIS", CLASS_NAME + "#executeAsyncRemoveFile onCancelled is called");
                sendHandlerRemoveNotify(false);
            }

            private void sendHandlerRemoveNotify(final boolean ret) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mFileRemoveAsyncTask = null;
                        mFileRemoveObservable.setChanged();
                        mFileRemoveObservable.notifyObservers(ret);
                        mFileRemoveObservable.deleteObservers();
                    }
                });
            }
        };
        mFileRemoveAsyncTask.execute();
        return true;
    }

    /**
     * Temporary area path plus the file name that FileUtils extracts from mUrl; the fetched zip is
     * saved there.
     */
    private String generateZipFileTemporarySavedPath() {

        String file_name = FileUtils.extractFileName(mUrl);
        String path = getTemporaryAreaPath() + file_name;
        return path;
    }

    /**
     * Drops the kept path first so getCachedHtmlContentsPath scans the disk again; used after the
     * cache's files have changed.
     */
    private String reGenerateCachedHtmlContentsPath() {
        mCachedHtmlContentsPath = null;
        return getCachedHtmlContentsPath();
    }

    /**
     * Called when a link asks for another store screen: the screen is built and added as a child,
     * and once added this screen's URI handler is removed so the child handles URIs. True is
     * returned whether or not the child was added.
     */
    private final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener mExtendActionStoreScreenBaseViewListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {

        @Override
        public boolean generateAndAddScreen(StoreConfig.StoreScreenType in_next_screen, StoreViewBuilder.BuildViewInfo in_next_screen_info) {
            if (in_next_screen == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
                // not implement now
                return false;
            } else {
                StoreViewBuilder tmpStoreViewBuilder = StoreViewBuilder.getInstance();
                StoreScreenBaseView next_screen = tmpStoreViewBuilder.buildStoreView(in_next_screen, in_next_screen_info);
                if (addChildViewInfo(next_screen)) {
                    disableExtendUriAction();
                }
            }
            return true;
        }
    };

    private void setWebViewExtendReloadButtonListener(WebViewExtendReloadButtonListener in_listener) {
        mWebViewExtendReloadButtonListener = in_listener;
    }

    /**
     * Only the top screen fades in; a running animation is cancelled first so the fade restarts
     * from the beginning.
     */
    private void doFadeInIfNecessary() {
        if ((mWebViewType & WEBVIEW_TYPE_TOP_WEBVIEW) == WEBVIEW_TYPE_TOP_WEBVIEW) {
            AnimationUtils.cancel(this);
            AnimationUtils.doFadeInAnimation(this, WEBVIEW_FADEIN_DURATION);
        }
    }

    /* Member classes ------------------------------------------------------------------------- */
    private class StoreWebViewExtendUriAction extends ExtendUriAction {
        public StoreWebViewExtendUriAction(Context c) {
            super(c);
        }

        @Override
        public boolean openWebView(String uriStr) {
            if (mWebView != null) {
                loadUrl(uriStr);
            }

            return true;
        }
    }

    private class ExtendWebViewClint extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On non-top screens a com-access-webview link carries its target in the url query
            // parameter, which Uri decodes; such a link is always consumed, and the target loads
            // only if isRequestableUrl allows it. Other links return false, so the WebView follows
            // them itself without passing through loadUrl.
            boolean result = false;
            Uri uri = Uri.parse(url);
            if (((mWebViewType & WEBVIEW_TYPE_TOP_WEBVIEW) == 0) &&
                    (uri.getScheme() != null) && (uri.getScheme().equals("com-access-webview"))) {
                String load_url = uri.getQueryParameter("url");
                if ((load_url != null) && isRequestableUrl(load_url)) {
                    loadUrl(load_url);
                }
                result = true;
            }

            return result;
        }

        /**
         * Any URL that is not file, or has no scheme, passes; a file URL passes only for the error
         * page, the placeholder or the current cached HTML file, so this route cannot open other
         * local files.
         */
        private boolean isRequestableUrl(String in_url) {
            String scheme = Uri.parse(in_url).getScheme();
            if ((scheme == null) || !scheme.equalsIgnoreCase("file")) {
                return true;
            }
            if (isErrorUrl(in_url) || isLocalUrl(in_url)) {
                return true;
            }
            return (getCachedAreaPath() != null) && in_url.equals(getCachedHtmlContentsPath());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // View fields are null after detach, so each callback checks mIsDetached first.
            if (!mIsDetached) {
                mProgressBar.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The first page to finish after fresh cached contents were loaded reports the update
            // as done.
            if (mLoadingNewCachedContents) {
                mLoadingNewCachedContents = false;
                if (mWebViewExtendReloadButtonListener != null) {
                    mWebViewExtendReloadButtonListener.onUpdateFinished(getContext(), StoreWebView.this, null, true);
                }
            }

            if (!mIsDetached) {
                mProgressBar.setVisibility(GONE);
                String title = view.getTitle();
                mTitle.setText(title);

                // A placeholder or local page was shown first; now the real URL is loaded, which
                // in zip mode starts the fetch.
                if (mStartUpLoadingLocalUrl) {
                    loadUrl(mUrl);
                    mStartUpLoadingLocalUrl = false;
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error while fresh cached contents load reports the update as failed.
            if (mLoadingNewCachedContents) {
                mLoadingNewCachedContents = false;
                if (mWebViewExtendReloadButtonListener != null) {
                    mWebViewExtendReloadButtonListener.onUpdateFinished(getContext(), StoreWebView.this, null, false);
                }
            }
            if (!mIsDetached) {
                Log.i("PUBLIS", "StoreWebView::onErrorReceived start url=" + failingUrl);
                String cached_url = getCachedHtmlContentsPath();
                // A broken cached page erases the stored last-modified value so the next fetch
                // goes out without one.
                if ((cached_url != null) && (cached_url.equals(failingUrl))) {
                    updateLastModified(null);
                }
                // Fallback order: the placeholder, unless it is the page that failed, else the
                // error page. After the placeholder loads mUrl is tried again, except when mUrl
                // itself failed, which keeps the screen on the placeholder instead of alternating.
                // Example: a failing cached file sets the flag, so the placeholder shows and then
                // mUrl is fetched.
                if ((mLocalPageUrl != null) && !failingUrl.equals(mLocalPageUrl)) {
                    if (failingUrl.equals(mUrl)) {
                        mStartUpLoadingLocalUrl = false;
                    } else {
                        mStartUpLoadingLocalUrl = true;
                    }
                    loadUrl(mLocalPageUrl);
                } else {
                    loadUrl(getContext().getString(R.string.webview_local_error_url));
                }
            }
        }
    }

    /**
     * Observable.setChanged is protected; this subclass exposes it to the enclosing class, which
     * must mark the observable changed or notifyObservers delivers nothing.
     */
    private class FileOperationObservable extends Observable {
        protected void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Callbacks for a reload or update control, in the order a zipped fetch produces them: receive
     * start and finish, unzip start and finish, the last carrying the update click listener,
     * update start when that listener fires, update finish, and onWebViewFinalized on every stop.
     */
    interface WebViewExtendReloadButtonListener {
        void onReceiveStart(Context context, View screen_view, View.OnClickListener click_listener);

        void onReceiveFinished(Context context, View screen_view, View.OnClickListener click_listener, boolean isSuccess);

        void onUnZipStart(Context context, View screen_view, View.OnClickListener click_listener);

        void onUnZipFinished(Context context, View screen_view, View.OnClickListener click_listener, boolean isSuccess);

        void onUpdateStart(Context context, View screen_view, View.OnClickListener click_listener);

        void onUpdateFinished(Context context, View screen_view, View.OnClickListener click_listener, boolean isSuccess);

        void onWebViewFinalized(View screen_view);
    }

    /**
     * On a network reconnect the page is refreshed: no page, the error page, the placeholder or
     * the cached file leads back to mUrl, which in zip mode may start a fetch, and any other page
     * is reloaded.
     */
    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable arg0, Object obj) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) obj;
            if (info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                if (info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    updateCurrentPage();
                }
            }
        }
    };
}
