/*
 * Hosts the e-book store screen. On creation it takes the shared managers from the application
 * object, builds a root store view, and adds one screen for each entry of the initial store
 * configuration, marking the entry that matches the initial screen ID as active. Extra screens,
 * such as web pages opened through URI actions or screens requested by the extend-action listener,
 * are built on demand and added as children after the view's back-navigable state has been
 * unwound. While resumed, the activity registers its URI action handler and a static hook that
 * lets other code send it back to the store top. Both are withdrawn on pause, and a top-switch
 * request made while nothing is registered is held in a static flag and replayed on the next
 * resume.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.selletor.ebook.reader.ExtendUriAction;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.UriAction;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;

/**
 * Store Activity
 */
public class StoreActivity extends CustomActivity implements MainActivity.MainActivityInterface {

    private MGDownloadManager mDlmgr = null;
    private MGDownloadServiceManager mDlsmgr = null;
    private MGFileManager mFileManager = null;
    private MGDatabaseManager mDbmgr = null;
    private MGTaskManager mTskmgr = null;
    private MGPurchaseContentsManager mCmgr = null;
    private SyncManager mSmgr = null;
    private NetworkConnection mNetworkConnection;

    private StoreActivityView mStoreActivityView;
    private ImplExtendActionInterfaceStoreScreenBaseView mStoreActivityExtendActionInterface;
    private StoreExtendUriAction mExtendUriAction;

    private static final String TAG = "PUBLIS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableOutOfMemoryErrorHandle();

        // Take the shared managers from the application
        PBApplication pbApp = (PBApplication) getApplication();
        mDbmgr = pbApp.getDatabaseManager();
        mFileManager = pbApp.getFileManager();
        mCmgr = pbApp.getContentsManager();
        mDlmgr = pbApp.getDownloadManager();
        mDlsmgr = pbApp.getDownloadServiceManager();
        mTskmgr = pbApp.getTaskManager();
        mSmgr = pbApp.getSyncManager();
        mNetworkConnection = pbApp.getNetworkConnection();

        // Bundles this activity with every manager so the builder can pass them to the screens it
        // creates; the device ID is not part of the constructor and must be set separately.
        StoreViewBuilder.BuildViewInfo view_info = new StoreViewBuilder.BuildViewInfo(this, mDlmgr, mFileManager, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
        view_info.setDeviceId(pbApp.getDeviceId_2());

        // The cast assumes the configured build type produces a StoreActivityView; any other view
        // type would throw ClassCastException here at startup.
        mStoreActivityView = (StoreActivityView)StoreViewBuilder.getInstance().buildStoreView(
                StoreConfig.BUILD_STORE_SCREEN_TYPE, view_info);

        setContentView(mStoreActivityView);
        ArrayList<StoreViewInfo> info_list = StoreConfig.loadStoreInitialConfig(this);

        // Screens are added in configuration order. Only entries whose checked ID equals the
        // initial screen ID are flagged active, so if none match, none is flagged before
        // showActiveScreen runs.
        for (StoreViewInfo info: info_list) {
            if (info.getCheckedId() == StoreConfig.getInitialScreenID()) {
                info.setActiveScreen(true);
            }

            mStoreActivityView.addStoreScreenView(info);
        }

        mStoreActivityView.showActiveScreen();

        // Created after the root view exists, because the listener's generateAndAddScreen works on
        // mStoreActivityView.
        mStoreActivityExtendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(mStoreActivityView, mFileManager, mCmgr, mDbmgr, mDlmgr, mDlsmgr, mTskmgr, mNetworkConnection, mSmgr);
        mStoreActivityExtendActionInterface.setExtendActionStoreScreenBaseViewListener(mExtendActionStoreScreenBaseViewListener);

        mExtendUriAction = new StoreExtendUriAction(this);
        mExtendUriAction.setManager(mCmgr, mDbmgr, mDlmgr, mDlsmgr, mFileManager, mSmgr);
        mExtendUriAction.setExtendActionInterface(mStoreActivityExtendActionInterface);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (mStoreActivityView != null) {
            mStoreActivityView.onReStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on resume and removed on pause, so URI actions reach this handler only while
        // the store is in the foreground.
        UriAction.pushUriActionExtendInterface(mExtendUriAction);

        Log.i(TAG, "StoreActivity::onResume Called.");

        if (mStoreActivityView != null) {
            mStoreActivityView.onResume();
        }

        // Runs after the view has resumed, so a replayed switch-to-top request acts on a live
        // view.
        initStoreActivityUtil();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "StoreActivity::onPause Called.");

        super.onPause();

        if (mStoreActivityView != null) {
            mStoreActivityView.onStop();
        }

        // With the hook cleared, a requestSwitchStoreTop call made while paused is stored as a
        // pending flag instead of being executed.
        StoreActivityUtils.setStoreActivityUtilInterface(null);

        UriAction.removeUriActionExtendInterface(mExtendUriAction);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "StoreActivity::onStop Called.");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStoreActivityView != null) {
            mStoreActivityView.onDestroy();
        }

        // Drop the reference to this activity held for auto-starting the viewer
        StoreUtils.setAutoStartViewer(null);
    }

    @Override
    protected void onReset() {
        super.onReset();

        mStoreActivityUtilInterface.switchStoreTop();
    }

    /**
     * Consumes any pending top-switch request before registering the hook, so a request made while
     * paused is applied exactly once.
     */
    private void initStoreActivityUtil() {
        if (StoreActivityUtils.isStockSwitchStoreTopRequest()) {
            mStoreActivityUtilInterface.switchStoreTop();
        }

        StoreActivityUtils.setStoreActivityUtilInterface(mStoreActivityUtilInterface);
    }

    /* (non-Javadoc)
     * @see com.selletor.ebook.reader.main.MainActivity.MainActivityInterface#onStayStartUp()
     */
    @Override
    public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface notifyInterface) {
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The view handles the back key while it has its own back step to undo; otherwise the
            // key goes to default activity handling.
            if (mStoreActivityView.checkBackKeyNeeded()) {
                return mStoreActivityView.onBackKey();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSplashViewStateChanged(boolean disp) {
        // NOP
    }

    @Override
    public boolean checkBackKeyNeed() {
        return mStoreActivityView.checkBackKeyNeeded();
    }

    /**
     * Refreshes both the contents list and the news whenever this tab is switched to.
     */
    @Override
    public void onTabSwitched() {
        mStoreActivityView.resuestUpdateContentsList();
        mStoreActivityView.updateNews();
    }

    /**
     * Always reports success after delegating to the activity's own generateAndAddScreen.
     */
    private final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener mExtendActionStoreScreenBaseViewListener
    = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {

        @Override
        public boolean generateAndAddScreen(StoreConfig.StoreScreenType type, StoreViewBuilder.BuildViewInfo info) {
            StoreActivity.this.generateAndAddScreen(type, info);
            return true;
        }
    };

    /**
     * Builds the new screen first, then presses back until the root view reports no back step
     * left, and only then adds the screen. This puts the new screen on top of the base state
     * rather than on earlier children, and the loop ends only if onBackKey eventually clears
     * checkBackKeyNeeded.
     */
    private void generateAndAddScreen(StoreConfig.StoreScreenType type, StoreViewBuilder.BuildViewInfo info) {
        StoreScreenBaseView view = StoreViewBuilder.getInstance().buildStoreView(type, info);

        while (mStoreActivityView.checkBackKeyNeeded()) {
            mStoreActivityView.onBackKey();
        }

        mStoreActivityView.addChildViewInfo(view);
    }

    private final StoreActivityUtils.StoreActivityUtilInterface mStoreActivityUtilInterface = new StoreActivityUtils.StoreActivityUtilInterface() {
        @Override
        public void switchStoreTop() {
            mStoreActivityView.switchStoreTab(StoreConfig.getInitialScreenID());
        }
    };

    public static class StoreActivityUtils {

        /**
         * Remembers a top-switch request that arrived while no activity was registered; repeated
         * requests collapse into a single pending switch.
         */
        private static boolean mIsStockSwitchStoreTopRequest = false;

        private static StoreActivityUtilInterface mInterface;

        private StoreActivityUtils() {

        }

        private static void setStoreActivityUtilInterface(StoreActivityUtilInterface utilInterface) {
            mInterface = utilInterface;
        }

        /**
         * Switches at once when a store activity is resumed and registered; otherwise the request
         * is only recorded for the next resume.
         */
        public static void requestSwitchStoreTop() {
            if (mInterface == null) {
                mIsStockSwitchStoreTopRequest = true;
            } else {
                mInterface.switchStoreTop();
            }
        }

        /**
         * Reads and clears the flag. For example, one request made while paused returns true on
         * the next call and false on every call after it.
         */
        private static boolean isStockSwitchStoreTopRequest() {
            boolean ret = mIsStockSwitchStoreTopRequest;
            mIsStockSwitchStoreTopRequest = false;

            return ret;
        }

        interface StoreActivityUtilInterface {
            void switchStoreTop();
        }
    }

    /**
     * Callback that receives the object that produced a contents list together with its online
     * list items.
     */
    interface ContentsListCreatedListener {
        void onContentsListCreated(Object source, ArrayList<MGOnlineContentsListItem> list);
    }

    public class StoreExtendUriAction extends ExtendUriAction {
        public StoreExtendUriAction(Context context) {
            super(context);
        }

        /**
         * Builds fresh view info carrying the URL, with the root store view as parent, and shows
         * it as a titled web view screen through the same unwind-then-add path. It always returns
         * true.
         */
        @Override
        public boolean openWebView(String uriStr) {
            StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(StoreActivity.this,
                    StoreActivity.this.mDlmgr, StoreActivity.this.mFileManager, StoreActivity.this.mDbmgr,
                    StoreActivity.this.mCmgr, StoreActivity.this.mDlsmgr, StoreActivity.this.mTskmgr,
                    StoreActivity.this.mNetworkConnection, StoreActivity.this.mSmgr);
            info.setUrl(uriStr);
            info.setExtParentView(StoreActivity.this.mStoreActivityView);

            StoreActivity.this.generateAndAddScreen(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE, info);

            return true;
        }
    }
}
