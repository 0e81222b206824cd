/*
 * onCreate sets the viewer up in a fixed order. It takes the shared managers from the application,
 * makes the intent's content current in the contents manager, and resolves it to a BookInfo,
 * finishing the activity early if either step fails. Only then does it build the GL view and the
 * view, page and sound managers, and push the settings to native code. While the content is still
 * streaming, two observers watch the download service and the content status for this id, and both
 * feed notifyStreaming. notifyStreaming moves to the main thread, clears mIsStreaming once the
 * content is downloaded and notifies mStreamingObserver. The lifecycle callbacks save the native
 * page and forward the rest, and onDestroy undoes what onCreate registered.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObservable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.BookInfoUtils;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.widget.TapAreaIndicator;

import java.io.IOException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * The magazine viewer. It opens one downloaded (or downloading) content given by the intent extras
 * of ViewerStarter, creates the managers its views share, and hands the content to the native
 * viewer through MgvGLSurfaceView (GL messages 35 and 14). Touches, keys and the option menu go to
 * the view manager and the GL view; activity results end the layer event that started them.
 */
public class MGViewerActivity extends CustomActivity implements MGActivity {
    /**
     * ctmgr, dbmgr, dlmgr, dlsmgr, flmgr and syncmgr are the application's instances. Their state,
     * such as the current content in ctmgr, is therefore shared beyond this activity. ntvmgr,
     * pagemgr, vwmgr, sndmgr and mGLView are created by this activity in onCreate.
     */
    public MGPurchaseContentsManager ctmgr;
    public MGDatabaseManager dbmgr;
    public MGDownloadManager dlmgr;
    public MGDownloadServiceManager dlsmgr;
    public MGFileManager flmgr;
    public MGNativeManager ntvmgr;
    public MGPageManager pagemgr;
    public MGViewManager vwmgr;
    public MGSoundManager sndmgr;
    public SyncManager syncmgr;
    public NetworkConnection mNetworkConnection;
    public MgvGLSurfaceView mGLView;

    /**
     * Once onCreate gets past its first check, this is non-null. Both observers compare incoming
     * ids with it.
     */
    public String mContentID;
    public String mDevId;
    public boolean mIsLookInside;
    /**
     * It is set from the intent and cleared inside a runnable posted to mHandler. volatile makes
     * the cleared value visible to every thread that reads it.
     */
    public volatile boolean mIsStreaming;
    public boolean mIsShowText;

    /** Told whenever a file of the content being streamed may have arrived. */
    public final DataSetObservable mStreamingObserver = new DataSetObservable();
    /**
     * Both observers are created in any onCreate that gets this far, but they are added only while
     * streaming. onDestroy deletes whichever ones were created.
     */
    public Observer mDownloadObserver;
    public Observer mContentsObserver;
    /** Covers the GL view while the viewer restarts (GL message 48). */
    public View mDummyView;

    /**
     * The field is initialised as the activity is constructed, so the Handler belongs to the main
     * thread and posted runnables run there.
     */
    private final Handler mHandler = new Handler();
    private final MGPreference mPreference = new MGPreference();
    private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtil;
    private GestureDetector mGestureDetector;
    private BroadcastReceiver mReceiver;
    private TapAreaIndicator mTapAreaIndicator;
    /**
     * Set on the first onResume that finds a GL view. Nothing here resets it.
     */
    private boolean mPassedFirstOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final PBApplication app = (PBApplication) getApplication();
        ctmgr = app.getContentsManager();
        dbmgr = app.getDatabaseManager();
        dlmgr = app.getDownloadManager();
        dlsmgr = app.getDownloadServiceManager();
        flmgr = app.getFileManager();
        syncmgr = app.getSyncManager();
        mNetworkConnection = app.getNetworkConnection();
        mDevId = app.getDeviceId_2();
        ntvmgr = new MGNativeManager();

        final Intent intent = getIntent();
        mContentID = intent.getStringExtra(ViewerStarter.INTENT_CONTENT_ID);
        mIsLookInside = intent.getBooleanExtra(ViewerStarter.INTENT_IS_LOOKINSIDE, false);
        mIsStreaming = intent.getBooleanExtra(ViewerStarter.INTENT_IS_STREAMING, false);
        // The default is -1, and only positive values are used below.
        final int startPos = intent.getIntExtra(ViewerStarter.INTENT_START_POS, -1);

        // Only a content of the download list can be shown.
        if (mContentID == null || !ctmgr.setContentsInfo(mContentID)) {
            finish();
            return;
        }
        // Read after setContentsInfo, so this is the info of this content.
        final ContentsInfo info = ctmgr.getContentInfo();

        mContentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, flmgr, ctmgr, mContentID);
        mContentCheckUtil.setContentCheckUtilListener(
                new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            public void finishDeleted() {
                finish();
            }
        });

        // The content must be known from the contents list, as setContents and the bookmarks need.
        final BookInfo bookInfo = BookInfoUtils.generateBookInfo(mContentID, dbmgr, ctmgr);
        if (bookInfo == null) {
            finish();
            return;
        }
        Config.getInstance().iput("BookInfo", bookInfo);
        // This is a static registration. onDestroy clears it with nulls so the dialog keeps no
        // reference to this activity.
        BookMarkDialog.setBookMarkManageActivityParam(mBookMarkDialogInterface, bookInfo, ctmgr, dbmgr, syncmgr);

        mGLView = new MgvGLSurfaceView(this);
        setContentView(mGLView);
        mDummyView = new View(this);
        // The view is opaque black and starts hidden. It is added after setContentView, so it sits
        // above the GL view and covers the whole window when shown.
        mDummyView.setBackgroundColor(0xFF000000);
        mDummyView.setVisibility(View.GONE);
        addContentView(mDummyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        vwmgr = new MGViewManager(this, ctmgr, dbmgr);
        pagemgr = new MGPageManager(this);
        pagemgr.setBindingInfo(info);
        if (mIsLookInside) {
            pagemgr.replaceLookInsideTotalPageAndCoverType();
        }
        sndmgr = new MGSoundManager(this);

        MGPreference.initPreference(this);
        requestSyncPreference();

        // A start position (the page number of a content link) becomes the resume page that
        // setContents applies.
        if (startPos > 0) {
            // Positions of 0 or below, including the -1 default, leave the resume page alone.
            mGLView.setResumePageWithEx(-1, startPos);
        }

        mDownloadObserver = new Observer() {
            public void update(Observable observable, Object data) {
                final ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                // Only downloading notifications for this content pass. A DOWNLOADED notify type
                // ends the streaming, and the other types only trigger a notify.
                if (info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
                        && mContentID.equals(info.mDownloadingInfo.mContentsId)) {
                    notifyStreaming(info.mDownloadingInfo.mNotifyType
                            == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
                }
            }
        };
        mContentsObserver = new Observer() {
            public void update(Observable observable, Object data) {
                final ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER
                        && mContentID.equals(info.mContentsStatusInfo.mContentsId)) {
                    final ContentsListStatus.ContentsStatus status = info.mContentsStatusInfo.mNewStatus;
                    // Moving to either downloaded status counts as finished. Any other status
                    // change still notifies the listeners.
                    notifyStreaming(status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED);
                }
            }
        };
        // This runs after both observers exist, because openContents adds them.
        openContents();

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The view manager gets the tap first. If it does not take it, the tap toggles the
                // menu.
                if (!vwmgr.onSingleTapConfirmed(e, mGLView.getViewMode())) {
                    if (vwmgr.getViewMenu().isShown()) {
                        vwmgr.requestHideMenu();
                    } else {
                        vwmgr.requestShowMenu();
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!vwmgr.onDoubleTap(e, mGLView.getViewMode())) {
                    // A double tap the view manager leaves unhandled goes to the GL handler at the
                    // tap's coordinates.
                    mGLView.mHandler.requestMouseClick((int) e.getX(), (int) e.getY(), 2);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                vwmgr.onLongPress(e, mGLView.getViewMode());
            }
        });

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ViewerUtil.ACTION_ONCHANGE_OTHER_APP);
        filter.addAction(ViewerUtil.ACTION_RESTART_RENDERING);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ViewerUtil.ACTION_ONCHANGE_OTHER_APP.equals(intent.getAction())) {
                    // Rendering is forced to pause for this broadcast unless the activity is
                    // already finishing.
                    if (!isFinishing()) {
                        mGLView.onPauseForce();
                    }
                } else if (ViewerUtil.ACTION_RESTART_RENDERING.equals(intent.getAction())) {
                    mGLView.onResumeForce();
                }
            }
        };
        registerReceiver(mReceiver, filter);

        // Message 35 initialises the contents and the sub views, message 14 hands the content to
        // native code.
        mGLView.mHandler.requestStandardRequest(35, 0);
        mGLView.mHandler.requestStandardRequest(14, 0);
    }

    /**
     * Called on the observers' threads: the main thread hears of it, and a finished download ends
     * the streaming.
     */
    private void notifyStreaming(final boolean downloaded) {
        // The observers can be called on any thread. Posting moves both the flag change and the
        // notify onto the main thread, so listeners of mStreamingObserver run there.
        mHandler.post(new Runnable() {
            public void run() {
                if (downloaded) {
                    mIsStreaming = false;
                }
                mStreamingObserver.notifyChanged();
            }
        });
    }

    /**
     * Makes this viewer's content the current one and, while streaming, listens to its download.
     * Also used when moving on to another content was cancelled.
     */
    public boolean openContents() {
        final ContentsInfo info = ctmgr.getContentInfo();
        // The content is re-selected only when the current one is missing or is another id.
        // Example: after a move to another content was cancelled, ctmgr holds that other id, so
        // setContentsInfo(mContentID) runs. If that fails, no observer is added.
        if ((info == null || !mContentID.equals(info.mContentID)) && !ctmgr.setContentsInfo(mContentID)) {
            return false;
        }
        if (mIsStreaming) {
            dlsmgr.addObserver(mDownloadObserver);
            ctmgr.addObserver(mContentsObserver);
        }
        return true;
    }

    /** Part of GL message 35: the views that the content needs before it is set. */
    public void initSubView() {
        vwmgr.initSubView();
        vwmgr.getViewMenu();
    }

    /** Reads the viewer settings and passes them to native code. */
    public void requestSyncPreference() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Each setting falls back to its MGPreference constant when the key has not been saved.
        mPreference.mShowAmiAmi = sp.getBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI),
                MGPreference.PREFERENCE_USE_SHOW_AMIAMI);
        mPreference.mShowYubiIcon = sp.getBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI),
                MGPreference.PREFERENCE_USE_SHOW_YUBI_ICON);
        mPreference.mShowPageNum = sp.getBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE),
                MGPreference.PREFERENCE_USE_SHOW_PAGE_NUMBER);
        mPreference.mScreenRotateLock = sp.getBoolean(getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK),
                MGPreference.PREFERENCE_USE_SCREEN_ROTATE_LOCK);
        // A double spread setting of 0 shows landscape pages one by one, scrolled.
        final Object spread = PublisPreferenceManager.getInstance()
                .getPreferenceValue(R.string.setting_key_doublespread);
        // A null or non-Integer value turns the landscape scroll off. A value of 0 gives true and
        // 1 gives false.
        mPreference.mUseLandscapeScroll = (spread instanceof Integer) && ((Integer) spread).intValue() == 0;
        MGNativeManager.nativeSetPreference(mPreference);
    }

    public MGPreference getPreference() {
        return mPreference;
    }

    public boolean checkEnableLandscapeScroll() {
        // Both conditions are needed. Example: a 1280x800 display with the setting on gives true,
        // while 800x1280 gives false.
        return mPreference.mUseLandscapeScroll && getDisplayWidth() > getDisplayHeight();
    }

    public void setScreenOrientation() {
        if (mPreference.mScreenRotateLock) {
            // The lock fixes whichever orientation the display has right now. Without the lock the
            // orientation is left to the system.
            setRequestedOrientation(getDisplayWidth() > getDisplayHeight()
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void startTapAreaIndicatorAnimation() {
        // The indicator is created lazily here and dropped in onPause.
        if (mTapAreaIndicator == null) {
            mTapAreaIndicator = new TapAreaIndicator(this, true);
        }
        mTapAreaIndicator.showWithAnimation(this, true, true);
    }

    /** A file counts as downloaded once it and its checksum stand in storage. */
    public boolean checkDownloaded(String fname) {
        return flmgr.checkDownloaded(fname);
    }

    /** The file's checksum; a failure shows the dishonest-content dialog. */
    public boolean checkSumWithError(String fname) {
        try {
            // An IOException is logged and returned as false, just like a checksum mismatch.
            return mContentCheckUtil.checkSumWithError(fname);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean checkAlreadyPassedFirstOnResume() {
        return mPassedFirstOnResume;
    }

    public String getDeviceId_2() {
        return mDevId;
    }

    public int getDisplayWidth() {
        final Display disp = getWindowManager().getDefaultDisplay();
        // The current display size, which swaps width and height when the screen rotates.
        return disp.getWidth();
    }

    public int getDisplayHeight() {
        final Display disp = getWindowManager().getDefaultDisplay();
        return disp.getHeight();
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public boolean isLowMemory() {
        return getMemoryInfo().lowMemory;
    }

    public void onResize() {
        vwmgr.onResize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mGLView is null only when onCreate returned early, and every later callback checks it.
        if (mGLView == null) {
            return;
        }
        mGLView.onResume();
        mPassedFirstOnResume = true;
        vwmgr.onResume();
        sndmgr.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGLView == null) {
            return;
        }
        // The native page is saved only when a content is set and native code is running.
        // Otherwise the earlier resume page stays.
        if (ctmgr.isSetContent() && mGLView.isNativeActive()) {
            mGLView.setResumePage(ntvmgr.getCurrentPage());
        }
        if (mTapAreaIndicator != null) {
            mTapAreaIndicator.finalizeTapAreaIndicator();
            mTapAreaIndicator = null;
        }
        mGLView.onPause();
        vwmgr.onPause();
        sndmgr.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // vwmgr is null when onCreate finished early.
        if (vwmgr != null) {
            vwmgr.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Both observers are set together in onCreate, so checking one of them covers both.
        if (mDownloadObserver != null) {
            dlsmgr.deleteObserver(mDownloadObserver);
            ctmgr.deleteObserver(mContentsObserver);
        }
        // The static dialog registration is cleared even when onCreate finished early.
        BookMarkDialog.setBookMarkManageActivityParam(null, null, null, null, null);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGLView == null) {
            return super.onTouchEvent(event);
        }
        // Both the gesture detector and the GL touch handler see every event, and the event is
        // always consumed.
        mGestureDetector.onTouchEvent(event);
        mGLView.touchHandler.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down goes to the view manager only. The GL view is asked only on key up.
        if (mGLView != null && vwmgr.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mGLView != null && (vwmgr.onKeyUp(keyCode, event) || mGLView.onKeyUp(keyCode, event))) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return vwmgr.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return vwmgr.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return vwmgr.onOptionsItemSelected(item);
    }

    /**
     * Request codes: 1 inline video, 2 video, 4 map (all started by a layer item), 5 bookmark list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
            vwmgr.getLayerView().finishActiveEvent(MGLayerView.LAYERVIEW_ACTIONTYPE_PLAYINLINEVIDEO);
            // A touch that closed the inline video is handed on as a tap on the page.
            if (resultCode == 2 && data != null) {
                mGLView.mHandler.requestDispatchSingleTap(
                        data.getIntExtra("touch_x", 0), data.getIntExtra("touch_y", 0), 0);
            }
            // The layer event is ended after any replayed tap has been queued.
            mGLView.mHandler.requestEndInlineLayerEvent();
            break;
        case 2:
            vwmgr.getLayerView().finishActiveEvent(MGLayerView.LAYERVIEW_ACTIONTYPE_PLAYVIDEO);
            mGLView.mHandler.requestEndInlineLayerEvent();
            break;
        case 4:
            vwmgr.getLayerView().finishActiveEvent(MGLayerView.LAYERVIEW_ACTIONTYPE_MAPTO);
            mGLView.mHandler.requestEndInlineLayerEvent();
            break;
        case 5:
            // The chosen bookmark holds the page's file suffix number.
            if (data != null && data.hasExtra(BookMarkDialog.RESULT_KEY_PAGE_NO)) {
                // The hasExtra check means the default of 1 is never used. The suffix number is
                // converted because the GL handler works with native pages.
                final int page = ctmgr.convertSuffixNumToNativePage(
                        data.getIntExtra(BookMarkDialog.RESULT_KEY_PAGE_NO, 1));
                mGLView.mHandler.requestGotoSpecificPage(page, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The dialog calls back into this object after the static registration in onCreate, and it
     * reads the live state of ctmgr and ntvmgr.
     */
    private final BookMarkDialog.BookMarkDialogInterface mBookMarkDialogInterface =
            new BookMarkDialog.BookMarkDialogInterface() {
        public boolean isReadyToDisplay() {
            // This uses the same condition that onPause uses to save the page: a content is set
            // and native code is running.
            return ctmgr.isSetContent() && mGLView.isNativeActive();
        }

        /** The shown page, by its file suffix number. */
        public BookMarkListItem getBookMarkInfoCurrentPos() {
            // The native page is converted to a suffix number and stored as both the page position
            // and ex1, with the current time in milliseconds as the date.
            final int suffix = ctmgr.convertNativePageToSuffixNum(ntvmgr.getCurrentPage());
            final BookMarkListItem item = new BookMarkListItem();
            item.setContentId(mContentID);
            item.setDate(new Date().getTime());
            item.setPagePos(suffix);
            item.setEx1(suffix);
            return item;
        }
    };
}
