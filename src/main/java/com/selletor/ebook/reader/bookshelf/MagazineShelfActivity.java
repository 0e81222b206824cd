/*
 * Runs the magazine bookshelf screen: it loads the current Magazineshelf from MagazineDB and shows
 * it through a grid adapter or a list adapter, with only one of the two views visible at a time.
 * From this screen the user can search, sort, move items between shelves, delete or hide items,
 * and open or download content. Shelves are rebuilt by two AsyncTasks. GenerateShelfTask reloads,
 * sorts and searches a copy of the current shelf and then swaps the result in.
 * GenerateShelfWhenShelfChangedTask compares the stored shelf with a backup copy to decide whether
 * a full rebuild is needed. Shelf database and sync notifications use observers registered in
 * onResume and removed in onPause, and are funnelled through the static mHandler, which merges
 * bursts of them into one delayed ADDED_TO_MAIN_BOOKSHELF refresh.
 */
package com.selletor.ebook.reader.bookshelf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.TextToSpeechManager;
import com.talbeza.android.util.TextToSpeechUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncMagazine;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.sync.contents.SyncTargetContents;
import com.selletor.ebook.reader.sync.contents.bookshelf.BookShelfSync;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoSync;
import com.selletor.ebook.reader.util.CoverUtils;
import com.selletor.ebook.reader.util.RotationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for the list and grid adapters, the list view's item clicks,
 * the slide layout's animations, the detail panel's buttons, both search boxes and the toolbar
 * buttons, so most public callbacks below are driven by one of those views rather than by the
 * framework.
 */
public class MagazineShelfActivity extends CustomActivity implements MainActivity.MainActivityInterface,
        MagazineListAdapter.OnButtonClickListener, AdapterView.OnItemClickListener, View.OnClickListener,
        TextWatcher, MagazineGridAdapter.OnItemClickListener,
        PseudoSlideLayout.SlideAnimationListener,
        BookDetail.OnDetailButtonClickListener {


    /**
     * Offline-open limit per content id. checkCanReadByCount refuses to open a book while offline
     * once its stored offline count is at least this value: a stored count of 29 still opens, and
     * 30 shows the limit dialog.
     */
    public static final int LIMIT_OFFLINE_READ_COUNT = 30;

    /**
     * Delay in milliseconds before an ADDED_TO_MAIN_BOOKSHELF refresh runs. Every sender removes
     * or replaces the pending message, so bursts of shelf-change notifications within 250 ms
     * collapse into a single refresh.
     */
    private static final int CHANGE_BOOKSHELF_POST_DELAYED = 250;

    /**
     * Edit modes are pushed into both adapters by setEditMode and also used for the shelf list
     * view. Any value other than EDITMODE_NORMAL counts as "editing" for ShelfState and
     * isEditMode.
     */
    public static final int EDITMODE_NORMAL = 0;

    /**
     * Set on the shelf list view by onClickBtnShelfAdd so the user picks target shelves for the
     * checked items. Backing out of this mode regenerates the shelf and keeps the checked items.
     */
    public static final int EDITMODE_ADD = 1;

    /**
     * Selecting this from the function menu shows the delete button. onClickBtnShelfDelete then
     * removes checked items, or deletes their downloads when the main shelf is current.
     */
    public static final int EDITMODE_DELETE = 2;

    /**
     * Manual ordering mode entered from the debug-only "free" sort item. Search boxes are disabled
     * while it is active, and drag-and-drop reorders the shelf.
     */
    public static final int EDITMODE_FREE = 3;

    /**
     * Mode for the shelf list opened through the shelf_edit menu or returning from the shelf
     * editor. On the main view, back from this mode returns to EDITMODE_NORMAL.
     */
    public static final int EDITMODE_MENU = 4;

    /**
     * Hiding mode shows the hide/show toolbar. generateShelf pre-checks the shelf's hidden ids the
     * first time the shelf is built in this mode.
     */
    public static final int EDITMODE_HIDING = 5;

    /**
     * Delay handed to requestStartSyncDelayed when onResume asks for a magazine shelf sync. Its
     * unit is whatever SyncManager expects for that call.
     */
    public static final int CONTENT_SYNC_ONRESUME_DELAY = 8;

    private MagazineListAdapter mListAdapter = null;

    private MagazineshelfEditView mShelfEditView = null;

    private MGFileManager mFileManager = null;

    private MGPurchaseContentsManager mContentsManager = null;

    private MGDatabaseManager mDatabaseManager = null;

    private MGDownloadServiceManager mDownloadServiceManager = null;

    private MGAccountManager mAccountManager = null;

    /**
     * Handler message that triggers a debounced shelf refresh and title update. It is sent by the
     * shelf observer, by the sync observer and once at the end of onResume.
     */
    private static final int ADDED_TO_MAIN_BOOKSHELF = 1;

    /**
     * Handler message sent 100 ms after the search text changes. Only the latest one survives
     * because onTextChanged removes any pending copy first.
     */
    private static final int SEARCH_TEXT_CHANGED = 2;

    private static final int CONTENT_SYNC_AFTER_EDIT_DELAY = 30;

    /**
     * Public handler message so other classes can post it after a sync. The handler then may show
     * the "not capable of displaying" dialog when no magazine has been received yet.
     */
    public static final int DONE_SYNC = 12;

    private static final int CLOUD_SHELF_BTN_ANIMATION_DURATION = 600;

    /**
     * Shared SyncManager taken from the application in onCreate. The sync observer is registered
     * on it for the content, main shelf and magazine shelf types.
     */
    private SyncManager mSyncManager = null;

    private NetworkConnection mNetworkConnection = null;

    /**
     * Singleton shelf store. Shelf ids used throughout are indexes into its magazine shelf list.
     */
    private MagazineDB mBookshelfDB;

    /**
     * Current search text shared by both search boxes. It is empty when no search is active, and
     * every caller switches search mode on by testing for a length greater than zero.
     */
    private String mSearchString = "";

    /**
     * True between onResume and onPause. The shelf observer ignores changes while it is false, and
     * requestShowSignDialog does nothing.
     */
    private boolean mIsForeground = false;

    /**
     * Placeholder shelf shown at once while GenerateShelfTask builds the real one, and shown by
     * clearAdapterIfNeed when no account is signed in. Search mode is always off while this
     * placeholder is displayed, because generateShelf compares the shown shelf against it.
     */
    private final Magazineshelf mDummyBookshelf = new Magazineshelf("", "",
            Magazineshelf.ShelfType.MAGAZINE_SHELF, MagazineDB.getInstance());

    /**
     * Snapshot of the current shelf taken by saveBookShelf before each regeneration.
     * GenerateShelfWhenShelfChangedTask compares the stored shelf with it, and setCurrentShelfId
     * re-applies its checked ids. It is set to null when a sync ends with no update.
     */
    private Magazineshelf mBackupBookshelf = null;

    /**
     * The running load/sort/search task, if any. It is cancelled by clearGenerateShelfTask and
     * nulled in its own onPostExecute.
     */
    private GenerateShelfTask mGenerateShelfTask = null;

    /**
     * A search-only GenerateShelfTask started by doSearch. A new search cancels the previous one.
     */
    private GenerateShelfTask mSearchTask = null;

    /**
     * The running comparison task started by generateShelfWhenShelfChanged. Starting a new one, or
     * a new GenerateShelfTask, cancels the old one.
     */
    private GenerateShelfWhenShelfChangedTask mGenerateShelfWhenShelfChangedTask = null;

    private BookDetail mBookDetail;

    private RelativeLayout mShelfTopLayout;

    private boolean mIsDisplayDetail = false;

    private boolean mIsDebuggable = false;

    /**
     * Progress sources, one flag per ProgressType. showProgress sets a flag and hideProgress
     * clears it; the progress bar hides only when all three flags are false.
     */
    private boolean mProgressCountContentUpdate = false;

    private boolean mProgressCountSync = false;

    private boolean mProgressCountGenerateList = false;

    private boolean mFirstShowCloudBtn = true;

    /**
     * Last splash-view state reported by MainActivity. The sign-in dialog is requested only when
     * the splash is not displayed.
     */
    private boolean mSplashViewDispState = false;

    /**
     * Set when a shelf-change notification arrives during a content or main shelf sync. The
     * refresh is postponed and replayed when such a sync ends.
     */
    private boolean mUpdateShelfDuringShelfSync = false;

    /**
     * Set when the contents list finishes loading during a content or main shelf sync. It has the
     * same replay rule as mUpdateShelfDuringShelfSync.
     */
    private boolean mUpdateContentsListDuringShelfSync = false;

    /**
     * Database key passed to ShelfConfig to decide whether the first sign-in dialog has already
     * been shown.
     */
    private static final String FIRST_CONTACT_DATABASE_KEY = "MagazineShelfActivity#FIRST_CONTACT_DATABASE_KEY";

    /**
     * App-data key written as "1" the first time the single/batch download choice is offered.
     * While it is set, requestShowFirstDownloadDialog never shows the dialog again.
     */
    private static final String FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY = "MagazineShelfActivity#FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY";

    /**
     * App-data key stamped with the current time whenever the user picks a sort type from the sort
     * menu.
     */
    private static final String LAST_SYNC_DATE_DB_KEY = "MAGAZINE_SHELF_LAST_SYNC_DATE";

    /**
     * Seconds ContentsDeleteTask waits for a download to be cancelled before it gives up on
     * deleting that content.
     */
    private static final int DELETE_CONTENT_CANCEL_DOWNLOAD_TIMEOUT = 150;

    /**
     * Cover cleanup task from CoverUtils. It is cancelled in onPause and restarted on resume and
     * after each full contents list.
     */
    private AsyncTask<Void, Void, Void> mDeleteOldCoverTask = null;

    private Button mBtnShelfAdd;

    private Button mBtnShelfDelete;

    private LinearLayout hideShowContentToolbar;

    private ToggleButton toggleHideShow;

    /**
     * Default-preferences key for the hide toggle. When true, generateShelf hides the shelf's
     * hidden items outside hiding mode.
     */
    public static final String HIDE_TOGGLE = "HIDE_TOGGLE_VALUE";

    /**
     * Name of the private preferences file holding the isGotMagazine and isValueMagazineSync flags
     * that drive the "not capable" dialog.
     */
    public static String SHARED_PREFERECNE_NAME = "com.selletor.ebook.reader.MagazineShelfActivity";

    /**
     * True once the hidden ids have been pre-checked in hiding mode, so later rebuilds do not
     * re-check items the user has since unchecked. Back from the hiding mode resets it.
     */
    private boolean inHidingMode;

    /**
     * One-shot receiver waiting for text-to-speech initialisation. It unregisters itself on
     * delivery, and onPause unregisters it if it is still pending.
     */
    private BroadcastReceiver mTtsInitReceiver = null;

    private TextView mShelfName;

    /**
     * Static so other classes can post DONE_SYNC to the shelf. onCreate replaces it, so it always
     * targets the handler of the most recently created instance. Many observer callbacks use it to
     * get back onto the main thread.
     */
    public static Handler mHandler;

    private View mShelfActivityView;

    private MenuView mSortView;

    private MenuView mFunctionView;

    private ImageView mCloudBtnViewWithList;

    private ImageView mCloudBtnViewWithGrid;

    View mCloudBtnViewLayoutWithGrid;

    View mCloudBtnViewLayoutWithList;

    /**
     * Static so the flag survives activity re-creation. It is set when the user confirms a batch
     * download and cleared when every main shelf item is found downloaded or when the dialog is
     * cancelled.
     */
    public static boolean mIsProgressingBatchDownload = false;

    /**
     * Static so the stored progressive downloads are resumed at most once per process. The flag is
     * set as soon as any stored id resolves to a known item.
     */
    private static boolean mIsResumedDownloadAuto = false;

    private BookshelfBatchDownload mBookshelfBatchDownload;

    private ProgressBar mProgressBar;

    /**
     * Container for the grid and list views. It handles the horizontal slide gesture and the fade
     * of the scroll indicator and cloud button.
     */
    private PseudoSlideLayout mPseudoSlideLayout;

    private MagazineGridAdapter mGridAdapter;

    private EditText mGridSearchBox;

    private EditText mListSearchBox;

    /**
     * Shelf currently shown. GenerateShelfTask works on a copy of it and copies the result back in
     * onPostExecute, so it is only read and written on the main thread.
     */
    private Magazineshelf mCurrentBookshelf;

    private MGDownloadManager mDlmgr;

    /**
     * True between onResume and onPause. DONE_SYNC shows its dialog only while it is true.
     */
    public static boolean isMagazineActive = false;

    /**
     * The single "not capable" alert. Before a new one is shown, dlg is checked so that two are
     * never stacked, and onPause dismisses it.
     */
    private AlertDialog dlg;

    private MagazineListView mListView;

    private MagazineGridView mGridView;

    private MagazineshelfListView mShelfListView;

    /**
     * Set after any options item is chosen. It keeps the "not capable" dialog from appearing while
     * a menu or shelf list is up. setContentView clears it for every view except the sort and
     * function menus.
     */
    private boolean isShowShelfList = false;

    /**
     * Status bar height in pixels, taken from the decor view's visible frame. It is measured in
     * onResume or onPause while it is still 0 or negative, and kept afterwards.
     */
    public static int Bar = 0;

    /**
     * Last created instance, used by the static clearAdapterIfNeed. onDestroy sets it back to
     * null.
     */
    public static MagazineShelfActivity Me = null;

    /**
     * Observer added to MagazineDB in onResume and removed in onPause. Every change becomes one
     * debounced ADDED_TO_MAIN_BOOKSHELF message.
     */
    private final DataSetObserver mBookshelfChangedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Notifications that arrive while the activity is in the background are dropped.
            // onResume sends its own refresh message instead.
            if (mIsForeground) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While a content or main shelf sync is running, the refresh is only
                        // remembered. The sync observer replays it when that sync ends, so the
                        // shelf is not rebuilt against half-synced data.
                        if (isShelfSync()) {
                            mUpdateShelfDuringShelfSync = true;
                        } else {
                            // Removing the pending message before queueing a new one restarts the
                            // 250 ms window, so only the last of several quick changes triggers
                            // generateShelfWhenShelfChanged.
                            if (mHandler.hasMessages(ADDED_TO_MAIN_BOOKSHELF)) {
                                mHandler.removeMessages(ADDED_TO_MAIN_BOOKSHELF);
                            }
                            mHandler.sendMessageDelayed(
                                    mHandler.obtainMessage(ADDED_TO_MAIN_BOOKSHELF),
                                    CHANGE_BOOKSHELF_POST_DELAYED);
                        }
                    }
                });
            }
        }

        // Invalidation is handled exactly like a change.
        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Result listener passed to StoreUtils.startContentsDownload by startContetnsDownload. It
     * reacts only when the download actually started.
     */
    private final StoreUtils.StartDownloadResultListener mStartDownloadResultListener =
            new StoreUtils.StartDownloadResultListener() {

                @Override
                public void onStartDownlaodResult(int result, MGOnlineContentsListItem item) {
                    if (result == StoreUtils.CONTENTS_DOWNLOAD_START) {
                        // For a streaming action, the item is flagged so that the viewer starts by
                        // itself once enough data is available.
                        if (item.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING) {
                            StoreUtils.setAutoStartViewer(item);
                        } else if (item.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING
                                || item.getCurrentStatus()
                                        == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                            // A progressively downloading item opens in the streaming viewer only
                            // when it shows a look-inside or price button.
                            if (item.isReadLookInsideButton() ||
                                    item.isReadPriceButton()) {
                                StoreUtils.startViewerStreaming(MagazineShelfActivity.this, item,
                                        mDatabaseManager, false, mFileManager, mContentsManager,
                                        mSyncManager);
                            }
                        }
                    }
                }
            };

    /**
     * Observer registered for the content, main shelf and magazine shelf sync types. It drives the
     * sync progress, post-sync refreshes, the view-count upload and the upgrade dialog.
     */
    private final Observer mSyncManagerObserver = new Observer() {
        @Override
        public void update(Observable arg0, Object args) {
            // Every notification from SyncManager is expected to carry SyncNotifyData. Any other
            // payload would fail this cast.
            SyncNotifyData notify = (SyncNotifyData) args;
            Log.d("CountLog", "MagazineShelfActivity syncmanager Observer type= " + notify.mType + ", state = " + notify.mState + ", result = " + notify.mResult);

            switch (notify.mState) {
                case SYNC_START:
                    Log.d("SyncLog", "MagazineShelfActivity# start sync type=" + notify.mType);

                    // Progress is shown for a magazine shelf sync, or for any sync started from
                    // the function menu, which sets the "both types" request.
                    if (notify.mType == SyncConfig.SyncType.MAGAZINE_SHELF || mSyncManager.isRequestSyncBothSyncTypes()) {
                        showProgress(ProgressType.SYNC);
                    }
                    break;
                case SYNC_END:
                    Log.d("SyncLog", "MagazineShelfActivity# end sync type=" + notify.mType);
                    if (notify.mType == SyncConfig.SyncType.MAGAZINE_SHELF) {
                        Log.d("SyncLog", "MagazineShelfActivity# end sync mProgressCountSync=" + mProgressCountSync);
                        Log.d("SyncLog", "MagazineShelfActivity# end sync mProgressCountContentUpdate=" + mProgressCountContentUpdate);
                        Log.d("SyncLog", "MagazineShelfActivity# end sync mProgressCountGenerateList=" + mProgressCountGenerateList);

                        // The magazine sync end clears the sync progress flag. The bar itself
                        // stays visible while a list generation or content update is still
                        // flagged.
                        hideProgress(ProgressType.SYNC);
                        // The "both types" request ends with the magazine shelf sync, so later
                        // content syncs no longer show progress on this screen.
                        if (mSyncManager.isRequestSyncBothSyncTypes()) {
                            mSyncManager.setRequestSyncBothSyncTypes(false);
                        }
                        if (mFunctionView != null) {
                            mFunctionView.setIsSync(false);
                            mFunctionView.update();
                        }
                        // The shelf is refreshed after every magazine shelf sync, whatever its
                        // result.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(ADDED_TO_MAIN_BOOKSHELF), CHANGE_BOOKSHELF_POST_DELAYED);

                        // View counts are uploaded only after a successful sync, whether or not it
                        // changed anything, because the counts can only be sent while the server
                        // is reachable.
                        if (notify.mResult == SyncNotifyData.Result.RESULT_OK || notify.mResult == SyncNotifyData.Result.RESULT_OK_NOUPDATE) {
                            //if online then update view count
                            doCountTask();
                        }
                    }
                    // A refresh remembered during a content or main shelf sync is applied when
                    // that sync ends.
                    if (notify.mType != SyncConfig.SyncType.MAGAZINE_SHELF
                            && (mUpdateShelfDuringShelfSync || mUpdateContentsListDuringShelfSync)) {
                        mUpdateShelfDuringShelfSync = false;
                        mUpdateContentsListDuringShelfSync = false;
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(ADDED_TO_MAIN_BOOKSHELF), CHANGE_BOOKSHELF_POST_DELAYED);
                    }
                    // an outdated application version is reported either by response code "010"
                    // or by the account manager's last result
                    boolean isUpGrade = false;
                    if (null != notify.mResponse) {
                        if (!TextUtils.isEmpty(notify.mResponse.code)) {
                            Log.d("ShelfLog", "ShelfActivity SYNC: notify.mResponse.httpResCode=" + notify.mResponse.httpResCode + ".CODE=" + notify.mResponse.code);
                            // compareTo returns 0 only for equal strings, so this matches the
                            // response code exactly.
                            if (0 == "010".compareTo(notify.mResponse.code)) {
                                isUpGrade = true;
                            }
                        }
                    }
                    // Without a matching response code, a bad-condition result still counts as
                    // needing an upgrade when the account manager's last response is the upgrade
                    // code.
                    if (!isUpGrade) {
                        if (notify.mResult == SyncNotifyData.Result.RESULT_NG_BADCONDITION) {
                            MGAccountManager accountManager = PBApplication.instance.getAccountManager();
                            int resultResponse = accountManager.getResultResponse();
                            if (MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE == resultResponse) {
                                Log.d("ShelfLog", "ShelfActivity UPGRADE: acc=" + accountManager.getAccount() + ".accNAME=" + accountManager.getAccountName() + ".accTYPE=" + accountManager.getAccountType());
                                isUpGrade = true;
                            }
                        }
                    }
                    if (isUpGrade) {
                        MGDialogManager.showApplicationVersionUpDlg(MagazineShelfActivity.this, null);
                    }
                    break;
            }
        }

        // Shows the start toast and the sync progress, but only for RESULT_OK.
        private void doStartEvent(SyncNotifyData.Result ret) {
            int strId = -1;
            if (ret == SyncNotifyData.Result.RESULT_OK) {
                strId = R.string.shelf_sync_msg_start;
                Toast.makeText(MagazineShelfActivity.this, strId, Toast.LENGTH_SHORT).show();
                showProgress(ProgressType.SYNC);
            }
        }

        // Handles the end of a sync. It first resumes stored progressive downloads once per
        // process, then picks a result toast, and rebuilds the shelf when the sync changed
        // something or a refresh was deferred during it.
        private void doEndEvent(SyncNotifyData.Result ret) {
            int strId = -1;
            // Query preference and check cid query condition

            if (!mIsResumedDownloadAuto) {
                // The progressive-download id list is kept in preferences, so downloads
                // interrupted by a restart are picked up again here, just as in onCreate.
                CIDPreferenceManager db = new CIDPreferenceManager(getApplicationContext());
                ArrayList<String> cidListProgressive = db.getCidList();
                if (cidListProgressive != null && cidListProgressive.size() > 0) {
                    Iterator<String> iterator = cidListProgressive.iterator();
                    while (iterator.hasNext()) {
                        String cid = iterator.next();
                        MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
                        if (item != null) {
                            // The flag is set for the first id that resolves to a known item, even
                            // if that item is already downloading, so this resumption runs at most
                            // once.
                            mIsResumedDownloadAuto = true;
                            if (item.isContentsDownloading() || item.isContentsWaitingDownload()) {
                                //Don't call download again, call update progress in syncmanager
                            } else {
                                // The progressive-download check is passed for two of the
                                // parameters, and the call is tagged with "isMagazine" like the
                                // other magazine-shelf downloads.
                                StoreUtils.startContentsDownload(MagazineShelfActivity.this, item, mContentsManager, mDatabaseManager,
                                        mSyncManager, null,
                                        MGPurchaseContentsManager.isProgressiveDownloadContents(cid), MGPurchaseContentsManager.isProgressiveDownloadContents(cid), false, false, mFileManager, null, true, false, true, false, "isMagazine");
                            }

                        }
                    }
                }
            }

            // strId stays -1 when no toast should appear. The already-started, bad-condition and
            // network results are only shown in debuggable builds.
            switch (ret) {
                case RESULT_OK:
                    strId = R.string.shelf_sync_msg_success;
                    break;
                case RESULT_NG_ALREDY_STATED:
                    if (true == mIsDebuggable) {
                        strId = R.string.shelf_sync_msg_already_started;
                    }
                    break;
                case RESULT_NG_BADCONDITION:
                    if (true == mIsDebuggable) {
                        strId = R.string.shelf_sync_msg_cannot_start;
                    }
                    break;
                case RESULT_NG_WITH_NETWORK:
                    if (true == mIsDebuggable) {
                        strId = R.string.shelf_sync_msg_ng_network;
                    }
                    break;
                case RESULT_OK_NOUPDATE:
                    // A sync that changed nothing on the server still reports success when a shelf
                    // or contents-list refresh was deferred while it ran, because the shelf is
                    // about to change on screen.
                    if (mUpdateShelfDuringShelfSync || mUpdateContentsListDuringShelfSync) {
                        strId = R.string.shelf_sync_msg_success;
                    } else {
                        strId = R.string.shelf_sync_msg_noupdate;
                    }

                    break;
                default:
                    strId = R.string.shelf_sync_msg_ng;
                    break;
            }
            hideProgress(ProgressType.SYNC);

            // The shelf is rebuilt when the sync succeeded or when a deferred refresh is pending.
            // The visible adapter is notified first, between saving and restoring the scroll
            // position, so the list does not jump.
            if (ret == SyncNotifyData.Result.RESULT_OK || mUpdateShelfDuringShelfSync
                    || mUpdateContentsListDuringShelfSync) {
                saveScrollPosition();

                if (mUpdateContentsListDuringShelfSync) {
                    if (mGridView.getVisibility() == View.VISIBLE) {
                        mGridAdapter.notifyDataSetChanged();
                    } else if (mListView.getVisibility() == View.VISIBLE) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
                restoreScrollPosition();

                generateShelfWhenShelfChanged();

                mUpdateShelfDuringShelfSync = false;
                mUpdateContentsListDuringShelfSync = false;

            } else {
                // Without anything to rebuild, the backup snapshot is dropped. The next comparison
                // task then treats the shelf as changed.
                mBackupBookshelf = null;
            }

            if (strId != -1) {
                Toast.makeText(MagazineShelfActivity.this, strId, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * In the list view a drop reorders the shelf and reloads it through generateShelf, which also
     * persists a new backup.
     */
    private final DDListView.DropListener mLVDropListener = new DDListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            mCurrentBookshelf.dropItem(from, to);
            generateShelf(getCurrentMagazineShelfId());
        }
    };

    /**
     * In the grid view a drop only reorders the in-memory shelf and redraws, without starting a
     * rebuild task.
     */
    private final MagazineGridView.DropListener mGridDropListener
            = new MagazineGridView.DropListener() {
        @Override
        public void drop(int from, int to) {
            mCurrentBookshelf.dropItem(from, to);
            mGridAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Posted after a GenerateShelfTask finishes. The scroll position is restored first, and the
     * adapter is notified in a later message so the redraw happens after the restored position has
     * been applied.
     */
    private final Runnable mRestoreScrollPosition = new Runnable() {
        @Override
        public void run() {
            restoreScrollPosition();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mGridView.getVisibility() == View.VISIBLE) {
                        mGridAdapter.notifyDataSetChanged();
                    } else {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Contents-list observer. It shows and hides the content-update progress, checks whether a
     * batch download has finished, restarts cover cleanup and refreshes the shelf when the list
     * has been received.
     */
    private final Observer mContentsListDownloadObserver = new Observer() {
        // Saves the scroll position, then rebuilds while keeping checked items. It is used when
        // the contents list was loaded from the local database instead of the server.
        private final Runnable mUpdateShelfRunnable = new Runnable() {
            @Override
            public void run() {
                saveScrollPosition();
                generateShelf(true);
            }
        };

        @Override
        public void update(Observable o, final Object arg) {

            final ObserverNotificationInfo info = (ObserverNotificationInfo) arg;

            // Every notification re-checks batch completion. isDownloadBatchSunccesfull walks the
            // whole main shelf, so this runs only while a batch download is marked in progress.
            if (mIsProgressingBatchDownload) {
                if (isDownloadBatchSunccesfull()) {
                    mIsProgressingBatchDownload = false;
                    // The completion dialog is skipped, not postponed, when another dialog is
                    // showing. The flag has already been cleared either way.
                    if (!MGDialogManager.isShowingAnyDialog()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showBatchCompleteDownloadContentDlg();
                            }
                        });
                    }
                }
            }

            if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                if (info.mContentsListReceivedInfo.mStartContentsListUpdate) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(ProgressType.CONTENT_UPDATA);
                        }
                    });
                }

                // Content-update progress hides when the last page arrives, or when the first page
                // arrives while the shelf is still empty, so an empty shelf does not show a
                // spinner until the whole list has loaded.
                if ((info.mContentsListReceivedInfo.mIsFirstPageReceived &&
                        mCurrentBookshelf.getItemsCount() == 0)
                        || info.mContentsListReceivedInfo.mIsLastPageReceived) {
                    // The hide is skipped while the contents manager still reports an update in
                    // progress, so overlapping updates keep the bar visible.
                    if (!mContentsManager.isContentsListUpdating()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress(ProgressType.CONTENT_UPDATA);
                            }
                        });
                    }

                    // A list loaded from the local database needs an explicit rebuild, since no
                    // server sync will follow to trigger one.
                    if (info.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB) {
                        mHandler.post(mUpdateShelfRunnable);
                    }

                }

                // Cover cleanup is restarted once per complete list, so covers of contents that
                // have left the list are removed.
                if (info.mContentsListReceivedInfo.mIsLastPageReceived) {
                    clearDeleteOldCoverTask();
                    startDeleteOldCoverTask();

                    // A fresh server list refreshes the visible adapter and then compares the
                    // shelf with its backup. During a content or main shelf sync this is deferred
                    // through mUpdateContentsListDuringShelfSync.
                    if (info.mContentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                        if (isShelfSync()) {
                            mUpdateContentsListDuringShelfSync = true;
                        } else {

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    saveScrollPosition();
                                    if (mGridView.getVisibility() == View.VISIBLE) {

                                        mGridAdapter.notifyDataSetChanged();
                                    } else if (mListView.getVisibility() == View.VISIBLE) {
                                        mListAdapter.notifyDataSetChanged();
                                    }
                                    restoreScrollPosition();
                                    generateShelfWhenShelfChanged();
                                }

                            });
                        }
                    }

                }
            }
        }
    };

    /**
     * Uploads per-content view counts. The offline and online tables from preferences are merged
     * by content id, summing both counts when an id appears in both. For example, offline {A:"2"}
     * and online {A:"3", B:"1"} give {A:"5", B:"1"}. The merged table is sent as JSON through the
     * task manager, and both tables are cleared only if the server answers "000".
     */
    public void doCountTask() {
        Log.d("CountLog", "MagazineShelfActivity#doCountTask() executed");
        CIDPreferenceManager countPrefManager = new CIDPreferenceManager(this);
        //get hashtable from preferences manager
        Hashtable<String, String> cidHashOfflineCount = countPrefManager.getOfflineCountCidHash();
        Hashtable<String, String> cidHashOnlineCount = countPrefManager.getOnlineCountCidHash();

        // A table that has never been stored is treated as empty, so the merge also works on first
        // use.
        if (cidHashOfflineCount == null) {
            cidHashOfflineCount = new Hashtable<String, String>();
        }
        if (cidHashOnlineCount == null) {
            cidHashOnlineCount = new Hashtable<String, String>();
        }

        //merge online and offline count
        for (String key : cidHashOnlineCount.keySet()) {
            // Entries with an empty id are skipped. Integer.parseInt throws NumberFormatException
            // if a stored count is not a decimal number, which aborts the upload.
            if (!TextUtils.isEmpty(key)) {
                if (cidHashOfflineCount.containsKey(key)) {
                    int total = Integer.parseInt(cidHashOfflineCount.get(key)) + Integer.parseInt(cidHashOnlineCount.get(key));
                    cidHashOfflineCount.put(key, total + "");
                } else {
                    cidHashOfflineCount.put(key, cidHashOnlineCount.get(key) + "");
                }
            }
        }

        //sent count view
        String countJson = CIDPreferenceManager.hash2Json2(cidHashOfflineCount);

        Log.d("CountLog", "MagazineShelfActivity#doCountTask() Json => " + countJson);

        final PBApplication pbApp = ((PBApplication) getApplication());
        MGTaskManager taskMnr = pbApp.getTaskManager();

        // The listener runs when the task manager finishes. Any answer other than "000", including
        // null, leaves the stored counts in place so they are sent again after the next sync.
        taskMnr.doCountView(countJson, new MGTaskManager.CountViewListener() {
            @Override
            public void OnCountView(String httpResponse, MGConnectionManager.MGResponse respond) {
                Log.d("CountLog", "MagazineShelfActivity#OnCountView() httpResponse => " + httpResponse +
                        ", respond => " + respond);
                if (httpResponse != null && httpResponse.equals("000")) {
                    //success ==> reset count=> write empty hashtable to pref
                    MagazineShelfActivity.this.resetAllCountToPreferences();
                }
            }
        });
    }

    //remove key and value after sent done.
    private void resetAllCountToPreferences() {
        // Clears both count tables by writing one shared empty table to each and committing each
        // separately.
        CIDPreferenceManager countPrefManager = new CIDPreferenceManager(this);

        Hashtable<String, String> cidHashCount = new Hashtable<String, String>();
        countPrefManager.setOfflineCountCidHashToPref(cidHashCount);
        countPrefManager.commitOfflineCount();

        countPrefManager.setOnlineCountCidHashToPref(cidHashCount);
        countPrefManager.commitOnlineCount();
    }

    /**
     * Returns the static handler, which belongs to the most recently created instance.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Cloud button handler. It opens the account authentication screen, passing an extra that
     * names the sign-in scene to start with.
     */
    private final View.OnClickListener mCloudBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            intent.setComponent(new ComponentName(MagazineShelfActivity.this, AccountAuthActivity.class));
            intent.putExtra("intentextra_start_scene", "com-access-signin");
            startActivity(intent);
        }
    };

    /**
     * Sets up the managers, the layout, both adapters and the handler, and resumes stored
     * progressive downloads. Managers are taken from the application before super.onCreate so they
     * are ready for any callback the base class triggers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("ShelfLog", "MagazineShelfActivity>>onCreate()");

        // Published first so that clearAdapterIfNeed can reach this instance.
        Me = this;


        // Turns off CustomActivity's out-of-memory handling for this screen; its effect is defined
        // in the base class.
        disableOutOfMemoryErrorHandle();
        final PBApplication pbApp =
                ((PBApplication) getApplication());
        mFileManager = pbApp.getFileManager();
        mContentsManager = pbApp.getContentsManager();
        mDownloadServiceManager = pbApp.getDownloadServiceManager();
        mDatabaseManager = pbApp.getDatabaseManager();
        mAccountManager = pbApp.getAccountManager();
        mSyncManager = pbApp.getSyncManager();
        mNetworkConnection = pbApp.getNetworkConnection();
        mAccountManager = pbApp.getAccountManager();
        mDlmgr = pbApp.getDownloadManager();

        super.onCreate(savedInstanceState);

        View shelfActivityView = getLayoutInflater().inflate(
                R.layout.magazine_activity, null);
        setContentView(shelfActivityView);

        mShelfActivityView = shelfActivityView;

        mBookshelfDB = MagazineDB.getInstance();

        mShelfTopLayout = (RelativeLayout) this.findViewById(R.id.shelfTopToolBar);
        mBookDetail = (BookDetail) findViewById(R.id.detail_content);
        mBookDetail.setOnDetailButtonClickListener(this);

        mBtnShelfAdd = (Button) findViewById(R.id.top_btn_shelf_add);
        mBtnShelfAdd.setOnClickListener(this);

        mBtnShelfDelete = (Button) findViewById(R.id.top_btn_shelf_delete);
        mBtnShelfDelete.setOnClickListener(this);
        toggleHideShow = (ToggleButton) findViewById(R.id.toggleHideShow);
        toggleHideShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences shareData =
                            PreferenceManager.getDefaultSharedPreferences(MagazineShelfActivity.this);
                    SharedPreferences.Editor editor = shareData.edit();
                    editor.putBoolean(HIDE_TOGGLE, true);
                    editor.commit();
                } else {
                    SharedPreferences shareData =
                            PreferenceManager.getDefaultSharedPreferences(MagazineShelfActivity.this);
                    SharedPreferences.Editor editor = shareData.edit();
                    editor.putBoolean(HIDE_TOGGLE, false);
                    editor.commit();
                }
            }
        });
        hideShowContentToolbar = (LinearLayout) findViewById(R.id.hideShowContentToolbar);

        mShelfName = (TextView) findViewById(R.id.shelfname_text);

        mGridView = (MagazineGridView) findViewById(R.id.magazine_grid_view);
        mGridView.setDropListener(mGridDropListener);
        View bookshelfGridHeader = getLayoutInflater().inflate(R.layout.shelf_book_gridline_header,
                null);

        // The header is added before setAdapter, because older Android ListView versions reject
        // addHeaderView after an adapter has been set. The header holds the search box and cloud
        // button.
        mGridView.addHeaderView(bookshelfGridHeader, null, false);
        // Both adapters start on this same shelf instance. It is replaced later through
        // setMagazineshelf and setBookshelf.
        Magazineshelf myMagShelf = mBookshelfDB.loadBookshelf(getCurrentMagazineShelfId());

        mGridAdapter = new MagazineGridAdapter(this, myMagShelf,
                mFileManager, mContentsManager, mDownloadServiceManager);
        mGridAdapter.setOnItemClickListener(this);

        mGridView.setAdapter(mGridAdapter);
        mGridSearchBox = (EditText) bookshelfGridHeader
                .findViewById(R.id.shelflist_btn_search);
        mGridSearchBox.addTextChangedListener(this);

        mCloudBtnViewLayoutWithGrid = bookshelfGridHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        mCloudBtnViewWithGrid = (ImageView) mCloudBtnViewLayoutWithGrid.findViewById(R.id.shelflist_cloud_shelf_btn);
        mCloudBtnViewWithGrid.setOnClickListener(mCloudBtnOnClickListener);

        mListView = (MagazineListView) this.findViewById(R.id.magazine_list_view);
        mListView.setDropListener(mLVDropListener);

        View bookshelfListHeader = getLayoutInflater().inflate(R.layout.shelf_book_listitem_header,
                null);
        // Same header ordering rule for the list view. Its header also holds the grid/list toggle
        // button.
        mListView.addHeaderView(bookshelfListHeader, null, false);

        mListAdapter = new MagazineListAdapter(this, myMagShelf, mFileManager, mContentsManager, mDownloadServiceManager);
        mListAdapter.setOnButtonClickListener(this);
        mListView.setAdapter(mListAdapter);

        mListSearchBox = (EditText) bookshelfListHeader
                .findViewById(R.id.shelflist_btn_search);
        mListSearchBox.addTextChangedListener(this);
        mListView.setOnItemClickListener(this);

        mCloudBtnViewLayoutWithList = bookshelfListHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        mCloudBtnViewWithList = (ImageView) mCloudBtnViewLayoutWithList.findViewById(R.id.shelflist_cloud_shelf_btn);
        mCloudBtnViewWithList.setOnClickListener(mCloudBtnOnClickListener);

        View btnChangeBookListView = this.findViewById(R.id.shelf_toolbar_btn_listview);
        btnChangeBookListView.setOnClickListener(this);
        // The grid-view button lives in the list header while the list-view button is in the
        // layout. Both are routed to onClick, which toggles between the views.
        View btnChangeBookGridView = bookshelfListHeader
                .findViewById(R.id.shelf_toolbar_btn_gridview);
        btnChangeBookGridView.setOnClickListener(this);

        mPseudoSlideLayout = (PseudoSlideLayout) this.findViewById(R.id.bookshelf_holder);
        mPseudoSlideLayout.setSlideAnimationListener(this);

        // Puts both adapters, the search boxes and the toolbar into normal mode. This also loads
        // the current shelf and sets the title through setCurrentShelfId.
        setEditMode(EDITMODE_NORMAL);

        setCurrentShelfId(getCurrentMagazineShelfId());

        // The current shelf is loaded here again, after setCurrentShelfId has already loaded it.
        mCurrentBookshelf = mBookshelfDB.loadBookshelf(getCurrentMagazineShelfId());

        // The rotation is recorded for RotationUtils. getRotation is used from Froyo on, and
        // getOrientation on older platforms.
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            RotationUtils.setRotation(display.getRotation());
        } else {
            RotationUtils.setRotation(display.getOrientation());
        }

        // Main-thread handler for the refresh, search and post-sync messages. Being static, it is
        // shared with other classes through mHandler and getHandler.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ADDED_TO_MAIN_BOOKSHELF:
                        // The comparison task runs when the shelf screen is on display or when the
                        // stored shelf at the current id is no longer the one being shown.
                        if (mShelfActivityView.isShown() ||
                                changedCurrentBookshelfCanstrection()) {

                            generateShelfWhenShelfChanged();

                        }
                        // The title is reset to the shelf name only when no edit toolbar is
                        // visible, so "select items" labels set by setEditMode are not
                        // overwritten.
                        TextView mMagazineTitle1 = (TextView) findViewById(R.id.shelfname_text);
                        try {
                            if ((mCurrentBookshelf != null) && (mBtnShelfAdd.isShown() == false) && (mBtnShelfDelete.isShown() == false) && (hideShowContentToolbar.isShown() == false)) {
                                mMagazineTitle1.setText(mCurrentBookshelf.getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case SEARCH_TEXT_CHANGED:
                        doSearch();
                        break;
                    case DONE_SYNC:
                        // The dialog appears only while the screen is active and online, no
                        // magazine has been received yet and a magazine sync has run, and only
                        // when no shelf list or earlier dialog is up.
                        if (isMagazineActive && mNetworkConnection.checkConnection(MagazineShelfActivity.this)) {
                            if (!getIsGotMagazine() && getIsValueMagazineSync()) {
                                if (!isShowShelfList && (dlg == null || !dlg.isShowing())) {
                                    dlg = MGDialogManager.showSingleBtnAlertDlg(
                                            MagazineShelfActivity.this,
                                            getString(R.string.not_capable_displaying_menu_magazine),
                                            getString(R.string.dialog_ok),
                                            true, null);
                                }
                            }
                        }

                        TextView mMagazineTitle = (TextView) findViewById(R.id.shelfname_text);
                        try {
                            if ((mCurrentBookshelf != null) && (mBtnShelfAdd.isShown() == false) && (mBtnShelfDelete.isShown() == false) && (hideShowContentToolbar.isShown() == false)) {
                                mMagazineTitle.setText(mCurrentBookshelf.getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        mProgressBar = (ProgressBar) findViewById(R.id.shelf_progress_bar);

        // Reads the debuggable flag of this package. It enables the debug sort and function items
        // and the extra sync toasts. If the package is not found, the flag stays false.
        try {
            ApplicationInfo info = getPackageManager().getPackageInfo(getPackageName(), 0x1).applicationInfo;
            mIsDebuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PUBLIS", e.toString());
            mIsDebuggable = false;
        }

        // Resumes progressive downloads stored in preferences. Items already downloading or
        // waiting are left to the sync manager's progress updates, and only the others are
        // restarted.
        if (!mIsResumedDownloadAuto) {
            CIDPreferenceManager db = new CIDPreferenceManager(getApplicationContext());
            ArrayList<String> cidListProgressive = db.getCidList();
            if (cidListProgressive != null && cidListProgressive.size() > 0) {
                Iterator<String> iterator = cidListProgressive.iterator();
                while (iterator.hasNext()) {
                    String cid = iterator.next();
                    MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
                    if (item != null) {
                        mIsResumedDownloadAuto = true;
                        if (item.isContentsDownloading() || item.isContentsWaitingDownload()) {
                            //Don't call download again, call update progress in syncmanager
                        } else {
                            StoreUtils.startContentsDownload(this, item, mContentsManager, mDatabaseManager,
                                    mSyncManager, null,
                                    MGPurchaseContentsManager.isProgressiveDownloadContents(cid), MGPurchaseContentsManager.isProgressiveDownloadContents(cid), false, false, mFileManager, null, true, false, true, false, "isMagazine");
                        }

                    }
                }
            }
        }
    }

    /**
     * Releases adapter resources. Me is cleared so the static clearAdapterIfNeed stops touching
     * this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ShelfLog", "MagazineShelfActivity>>onDestroy()");

        Me = null;

        mGridAdapter.destroy();
        mListAdapter.destroy();
    }

    /**
     * Called by CustomActivity to reset the screen to its starting state.
     */
    @Override
    protected void onReset() {
        reset();
    }

    /**
     * Returns to shelf 0. When a menu, list or edit mode is active, it first puts the shelf list
     * and the adapters back into normal mode and shows the shelf view again.
     */
    private void reset() {

        if (checkBackKeyNeed() == false) {
            setCurrentShelfId(0);
        } else {
            if (mShelfListView != null)
                mShelfListView.setEditMode(EDITMODE_NORMAL);
            setEditMode(EDITMODE_NORMAL);
            setCurrentShelfId(0);
            setContentView(mShelfActivityView);
        }
    }

    /**
     * Reads the isGotMagazine flag from the private preferences file named by
     * SHARED_PREFERECNE_NAME. It is false when unset.
     */
    private boolean getIsGotMagazine() {
        return PBApplication.instance.getApplicationContext()
                .getSharedPreferences(SHARED_PREFERECNE_NAME,
                        Context.MODE_PRIVATE).getBoolean("isGotMagazine", false);
    }

    /**
     * Reads the isValueMagazineSync flag from the same preferences file. It is false when unset.
     */
    private boolean getIsValueMagazineSync() {
        return PBApplication.instance.getApplicationContext()
                .getSharedPreferences(SHARED_PREFERECNE_NAME,
                        Context.MODE_PRIVATE).getBoolean("isValueMagazineSync", false);
    }

    /**
     * Refreshes permission and status, shows the "not capable" dialog when it applies, registers
     * the observers, starts or shows the sync, and rebuilds the shelf. It finishes by sending an
     * immediate refresh message.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the permission is copied from the freshly loaded shelf. The shown shelf and its
        // items stay as they are until the rebuild below.
        Magazineshelf shelf = mBookshelfDB.loadBookshelf(getCurrentMagazineShelfId());
        if (shelf != null && mCurrentBookshelf != null) {
            mCurrentBookshelf.setPermission(shelf.getPermission());
        }

        // Offline with no magazine yet: the dialog shows unless a menu or shelf list is up or a
        // dialog is already displayed.
        if (!mNetworkConnection.checkConnection(this)) {
            if (!getIsGotMagazine()) {
                if (!isShowShelfList && (dlg == null || !dlg.isShowing())) {
                    dlg = MGDialogManager.showSingleBtnAlertDlg(
                            MagazineShelfActivity.this,
                            getString(R.string.not_capable_displaying_menu_magazine),
                            getString(R.string.dialog_ok),
                            true, null);
                }
            }
        }
        if (mNetworkConnection.checkConnection(this)) {
            if (!getIsGotMagazine()) {
                // Online, the dialog is held back while a magazine or content/main shelf sync is
                // running, because the magazine may still arrive.
                if (!SyncMagazine.isMagazineBeingSynced() && !isShelfSync()) {
                    if (!isShowShelfList && getIsValueMagazineSync()) {
                        if (dlg == null || !dlg.isShowing()) {
                            dlg = MGDialogManager.showSingleBtnAlertDlg(
                                    MagazineShelfActivity.this,
                                    getString(R.string.not_capable_displaying_menu_magazine),
                                    getString(R.string.dialog_ok),
                                    true, null);
                        }
                    } else if (!isShowShelfList && !getIsValueMagazineSync()) {
                        if (dlg == null || !dlg.isShowing()) {
                            dlg = MGDialogManager.showSingleBtnAlertDlg(
                                    MagazineShelfActivity.this,
                                    getString(R.string.not_capable_displaying_menu_magazine),
                                    getString(R.string.dialog_ok),
                                    true, null);
                        }
                    }
                }
            }
        }

        // Tells MainActivity that the magazine tab was the last one shown.
        MainActivity.mLastActivityID = R.id.main_magazine;

        // A sync that started while the screen was away is reflected in the function menu's sync
        // state.
        if (mSyncManager.isSync(SyncConfig.SyncType.MAGAZINE_SHELF) && mFunctionView != null) {
            mFunctionView.setIsSync(true);
            mFunctionView.update();
        }

        Log.d("ShelfLog", "MagazineShelfActivity>>onResume()");
        mIsForeground = true;
        // Measured only once per process. The visible frame's top is the status bar height after
        // the window has been laid out.
        if (Bar <= 0) {
            Rect rect = new Rect();
            Window win = getWindow();
            win.getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;
            Log.d("ShelfLog", "ReaderActivity>>onOptionsItemSelected");
            Bar = statusBarHeight;
        }

        // Without an account the book detail panel is closed, since its store and read buttons
        // depend on a signed-in account.
        if (TextUtils.isEmpty(mAccountManager.getAccount())) {

            if (isDisplayDetail()) {
                hideDetail();
            }
        }

        // Registration is paired with the removals in onPause, so no notification reaches a paused
        // screen.
        mBookshelfDB.addObserver(mBookshelfChangedObserver);

        mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.CONTENT);
        mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.MAIN_SHELF);
        mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.MAGAZINE_SHELF);

        // Progress is shown for a running magazine sync or a menu-requested sync. Otherwise a
        // delayed magazine sync is requested, except in edit mode, where a sync would replace the
        // items being edited.
        if (mSyncManager.isSync(SyncConfig.SyncType.MAGAZINE_SHELF)) {
            showProgress(ProgressType.SYNC);
        }  else if(isShelfSync() && mSyncManager.isRequestSyncBothSyncTypes()){
            showProgress(ProgressType.SYNC);
        } else {
            hideProgress(ProgressType.SYNC);
            if (!ShelfState.isEditMode()) {
                mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.MAGAZINE_SHELF,
                        CONTENT_SYNC_ONRESUME_DELAY);
            }
        }

        // The first sign-in dialog is requested only when the splash view is not covering the
        // screen. onSplashViewStateChanged requests it again when the splash goes away.
        if (!mSplashViewDispState) {
            requestShowSignDialog();
        }

        requestTrancformCloundShelfBtn();

        boolean isEditMode = isEditMode();
        // The shelf is not rebuilt when the function menu was the last view, so returning to that
        // menu keeps the current list untouched.
        if (mLastView != mFunctionView) {
            generateShelf(isEditMode);
        }
        if (!isEditMode) {
            mPseudoSlideLayout.requestFadeOutAnimation();
        }

        startDeleteOldCoverTask();

        // Spoken-text availability changes what the adapters show. If the engine is not ready yet,
        // a one-shot receiver waits for its initialisation broadcast.
        if (TextToSpeechManager.getInstance().isInitialized()) {
            checkTextToSpeechAvailable();
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selletor.ebook.readerTextToSpeechManager.ACTION_INIT_COMPLETED");
            mTtsInitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.selletor.ebook.readerTextToSpeechManager.ACTION_INIT_COMPLETED")) {
                        // The receiver removes itself on the first matching broadcast. It then
                        // checks availability only when the reported status is
                        // TextToSpeech.SUCCESS.
                        unregisterReceiver(mTtsInitReceiver);
                        mTtsInitReceiver = null;
                        if (intent.getIntExtra("com.selletor.ebook.readerTextToSpeechManager.INIT_STATUS", -1) ==
                                TextToSpeech.SUCCESS) {
                            checkTextToSpeechAvailable();
                        }
                    }
                }
            };
            registerReceiver(mTtsInitReceiver, intentFilter);
        }

        isMagazineActive = true;

        FrameLayout mScrollIndicator = (FrameLayout) findViewById(R.id.shelf_scroll_indicator);
        if (mScrollIndicator != null) {
            mScrollIndicator.setVisibility(View.GONE);
        }

        // Sent without delay so the shelf is compared with its stored state as soon as the screen
        // is back.
        mHandler.sendMessage(mHandler.obtainMessage(ADDED_TO_MAIN_BOOKSHELF));

    }

    /**
     * Undoes onResume: dismisses the dialog, removes the observers, saves the scroll position,
     * cancels the rebuild and cover tasks and hides the keyboards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        Log.d("ShelfLog", "MagazineShelfActivity>>onPause()");
        mIsForeground = false;
        mBookshelfDB.deleteObserver(mBookshelfChangedObserver);
        mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.CONTENT);
        mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.MAIN_SHELF);
        mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.MAGAZINE_SHELF);

        saveScrollPosition();

        mListView.pause();
        mGridView.pause();

        hideSoftKeyboard(mGridSearchBox);
        hideSoftKeyboard(mListSearchBox);

        // Pending rebuild tasks are cancelled, so none of them touches the views while the screen
        // is away.
        clearGenerateShelfTask();
        clearGenerateShelfWhenShelfChangedTask();

        clearDeleteOldCoverTask();

        requestDismissSignDialog();

        if (mTtsInitReceiver != null) {
            unregisterReceiver(mTtsInitReceiver);
            mTtsInitReceiver = null;
        }
        if (Bar <= 0) {
            Rect rect = new Rect();
            Window win = getWindow();
            win.getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;
            Log.d("ShelfLog", "ReaderActivity>>onOptionsItemSelected");
            Bar = statusBarHeight;
        }
        isMagazineActive = false;
    }

    /**
     * Last view given to setContentView. onResume compares it with the function menu to skip a
     * rebuild.
     */
    private View mLastView = null;

    /**
     * Every screen switch goes through here. It records the view, clears isShowShelfList unless a
     * sort or function menu is shown, and for the shelf view hides the cloud buttons and starts
     * the indicator fade when not in edit mode.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mLastView = view;
        if (view != mSortView && view != mFunctionView) {
            isShowShelfList = false;
        }

        if (mShelfActivityView == view) {
            requestTrancformCloundShelfBtn();
        }

        if ((mShelfActivityView != null && mShelfActivityView.equals(view))
                && (mPseudoSlideLayout != null && !isEditMode())) {
            mPseudoSlideLayout.requestFadeOutAnimation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.magazine_shelf_menu, menu);
        return true;
    }

    /**
     * Returning false hides the menu. The menu is shown only on the shelf view outside edit mode
     * and outside a single series shelf, and the series list hides the sort and function items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        if (mShelfActivityView.isShown() && !isEditMode()
                && ShelfState.getShelfType() != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                MenuItem item = menu.findItem(R.id.shelf_sort);
                if (item != null) {
                    item.setVisible(false);
                }

                item = menu.findItem(R.id.shelf_function);
                if (item != null) {
                    item.setVisible(false);
                }
            } else {
                MenuItem item = menu.findItem(R.id.shelf_sort);
                if (item != null) {
                    item.setVisible(true);
                }
                item = menu.findItem(R.id.shelf_function);
                if (item != null) {
                    item.setVisible(true);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Opens the chosen shelf list or menu. Shelf editing is refused while
     * checkIsSyncAndDoBlockIfNecessary reports a sync. isShowShelfList is set afterwards, since
     * showing the shelf list through setContentView clears it first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shelf_change:
                showShelfChangeList();
                break;
            case R.id.shelf_edit:
                if (!checkIsSyncAndDoBlockIfNecessary()) {
                    setShelfEditState(true);
                    showShelfChangeList();
                    mShelfListView.setEditMode(EDITMODE_MENU);
                }
                break;
            case R.id.shelf_function:
                showShelfFunctionList();
                break;
            case R.id.shelf_sort:
                showShelfSortList();
                break;
            default:
                break;
        }
        isShowShelfList = true;
        return true;
    }

    /**
     * Back key handling walks one level up: series member shelf to the series shelf, edit modes to
     * normal or to the function menu, the shelf list to the shelf view, the shelf editor to the
     * shelf list, and any menu to the shelf view. In normal mode on the shelf view, the key falls
     * through to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mShelfActivityView.isShown()) {
                // Leaving a series member shelf returns to the series shelf, whose index
                // MagazineDB supplies. Scrolling restarts at the top.
                if (ShelfState.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                    saveScrollPosition(0, 0);
                    int index = mBookshelfDB.getSeriesShelfIndex();
                    setCurrentShelfId(index);
                    generateShelf(index);
                    setShelfEditState(false);
                    return handled;
                } else {
                    // Only the list adapter's mode is read. setEditMode always keeps both adapters
                    // in the same mode.
                    switch (mListAdapter.getEditMode()) {
                        case EDITMODE_MENU:
                        case EDITMODE_FREE:

                            setEditMode(EDITMODE_NORMAL);
                            generateShelf(getCurrentMagazineShelfId());
                            return handled;
                        case EDITMODE_DELETE:
                        case EDITMODE_ADD:
                        // Delete, add and hiding modes were entered from the function menu, so
                        // back returns there. In hiding mode, the hidden ids are first updated
                        // from the checked items.
                        case EDITMODE_HIDING: {
                            assert (mFunctionView != null);
                            if(mListAdapter.getEditMode() == EDITMODE_HIDING){
                                //if last cancel hide contents
                                mCurrentBookshelf.addHiddenCIDRemoveCheckedItems();
                            }
                            inHidingMode = false;
                            setContentView(mFunctionView);
                        }

                        return handled;
                    }
                }
            } else if (mShelfListView != null && mShelfListView.isShown()) {
                switch (mShelfListView.getEditMode()) {
                    // ADD is the mode set by onClickBtnShelfAdd. Backing out of it regenerates
                    // and keeps the checked items.
                    case EDITMODE_ADD:
                        mShelfListView.setEditMode(EDITMODE_NORMAL);
                        generateShelf(true);
                        setContentView(mShelfActivityView);
                        return handled;
                    case EDITMODE_NORMAL:
                    // EDITMODE_MENU is the one set by the shelf_edit menu and by the shelf editor.
                    // Any mode other than NORMAL, ADD and MENU falls through to super.onKeyDown.
                    case EDITMODE_MENU:
                        int id = getCurrentMagazineShelfId();
                        Magazineshelf bookshelf = mBookshelfDB.loadBookshelf(id);
                        String shelfName = bookshelf.getName();
                        if (bookshelf.getShelfType() == Magazineshelf.ShelfType.EACH_SERIES_SHELF) {
                            shelfName = ShelfUtils.getSeriesShelfTitleFromTagName(shelfName);
                        } else if (bookshelf.getShelfType() == Magazineshelf.ShelfType.ALL_SHELF) {
                            shelfName = getResources().getString(R.string.main_home);
                        }

                        mShelfName.setText(shelfName);
                        generateShelf(id);
                        setContentView(mShelfActivityView);
                        setShelfEditState(false);
                        return handled;

                }
            } else if (mShelfEditView != null && mShelfEditView.isShown()) {
                setContentView(mShelfListView);
                return handled;
            } else {
                setEditMode(EDITMODE_NORMAL);
                generateShelf(getCurrentMagazineShelfId());
                setContentView(mShelfActivityView);
                return handled;

            }
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * Tab switches need no work on this screen.
     */
    @Override
    public void onTabSwitched() {
    }

    /**
     * Only real changes count. When the splash hides, the first sign-in dialog is requested.
     */
    @Override
    public void onSplashViewStateChanged(boolean disp) {
        if (mSplashViewDispState != disp) {
            mSplashViewDispState = disp;
            if (!disp) {
                requestShowSignDialog();
            }
        }
    }

    /**
     * Returns false, so this screen never holds the start-up sequence.
     */
    @Override
    public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface i) {
        return false;
    }

    /**
     * True when this screen will consume the back key: in edit mode, when another view replaces
     * the shelf, or on a single series shelf.
     */
    @Override
    public boolean checkBackKeyNeed() {
        return isEditMode() || !mShelfActivityView.isShown()
                || ShelfState.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF;
    }

    /**
     * Refreshes spoken-text availability, then redraws the visible adapter between saving and
     * restoring the scroll position so the list does not jump.
     */
    private void checkTextToSpeechAvailable() {
        TextToSpeechUtils.checkTextToSpeechAvailable();
        saveScrollPosition();
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridAdapter.notifyDataSetChanged();
        } else if (mListView.getVisibility() == View.VISIBLE) {
            mListAdapter.notifyDataSetChanged();
        }
        restoreScrollPosition();
    }

    /**
     * Pushes the mode into ShelfState and both adapters, then sets the toolbar buttons and title
     * for it. Only NORMAL and FREE change the search boxes: NORMAL enables them and FREE disables
     * them, while the other modes leave them as they were.
     */
    private void setEditMode(int editMode) {
        boolean isEditMode = editMode != EDITMODE_NORMAL;
        setShelfEditState(isEditMode);

        mListAdapter.setEditMode(editMode);
        mGridAdapter.setEditMode(editMode);

        switch (editMode) {
            case EDITMODE_NORMAL:
                mGridSearchBox.setFocusable(!isEditMode);
                mGridSearchBox.setFocusableInTouchMode(!isEditMode);
                mGridSearchBox.setEnabled(!isEditMode);
                mListSearchBox.setFocusable(!isEditMode);
                mListSearchBox.setFocusableInTouchMode(!isEditMode);
                mListSearchBox.setEnabled(!isEditMode);

                mBtnShelfAdd.setVisibility(View.GONE);
                mBtnShelfDelete.setVisibility(View.GONE);
                hideShowContentToolbar.setVisibility(View.GONE);

                // Leaving an edit mode reloads the current shelf and restores its title in place
                // of the "select" label.
                setCurrentShelfId(getCurrentMagazineShelfId());

                break;
            case EDITMODE_ADD:
                mBtnShelfAdd.setVisibility(View.VISIBLE);
                mBtnShelfDelete.setVisibility(View.GONE);
                hideShowContentToolbar.setVisibility(View.GONE);

                mShelfName.setText(R.string.shelf_select_item);
                mPseudoSlideLayout.setScrollIndicatorInvisible();
                break;
            case EDITMODE_DELETE:
                mBtnShelfAdd.setVisibility(View.GONE);
                hideShowContentToolbar.setVisibility(View.GONE);
                mBtnShelfDelete.setVisibility(View.VISIBLE);

                mShelfName.setText(R.string.shelf_select_item);
                mPseudoSlideLayout.setScrollIndicatorInvisible();
                break;
            case EDITMODE_HIDING:
                mBtnShelfAdd.setVisibility(View.GONE);
                mBtnShelfDelete.setVisibility(View.GONE);
                hideShowContentToolbar.setVisibility(View.VISIBLE);

                mShelfName.setText(R.string.label_select_item);
                mPseudoSlideLayout.setScrollIndicatorInvisible();
                break;
            case EDITMODE_MENU:
                mBtnShelfAdd.setVisibility(View.GONE);
                mBtnShelfDelete.setVisibility(View.GONE);
                hideShowContentToolbar.setVisibility(View.GONE);
                break;

            case EDITMODE_FREE:
                mGridSearchBox.setFocusable(!isEditMode);
                mGridSearchBox.setFocusableInTouchMode(!isEditMode);
                mGridSearchBox.setEnabled(!isEditMode);
                mListSearchBox.setFocusable(!isEditMode);
                mListSearchBox.setFocusableInTouchMode(!isEditMode);
                mListSearchBox.setEnabled(!isEditMode);

                mBtnShelfAdd.setVisibility(View.GONE);
                mBtnShelfDelete.setVisibility(View.GONE);
                hideShowContentToolbar.setVisibility(View.GONE);

                // Only the list adapter is notified here. The grid redraws when the caller
                // rebuilds the shelf.
                mListAdapter.notifyDataSetChanged();

                mShelfName.setText(R.string.shelf_sort_title_free);
                mPseudoSlideLayout.setScrollIndicatorInvisible();
                break;
        }
    }

    /**
     * Moves the current shelf forward through moveCurrentShelfId.
     */
    private void incCurrentShelfId() {
        moveCurrentShelfId(1);
    }

    private void decCurrentShelfId() {
        moveCurrentShelfId(-1);
    }

    /**
     * Looks up the neighbouring shelf id and makes it current.
     */
    private void moveCurrentShelfId(int diff) {
        int id = getShelfIdByDifference(diff);

        setCurrentShelfId(id);
    }

    /**
     * Returns 0 for any difference, so slide gestures always select shelf 0.
     */
    private int getShelfIdByDifference(int diff) {
        return 0;
    }

    /**
     * Returns MAGAZINE_SHELF for any id.
     */
    private Magazineshelf.ShelfType getShelfTypeById(int id) {
        Magazineshelf.ShelfType res = Magazineshelf.ShelfType.MAGAZINE_SHELF;
        return res;
    }

    /**
     * Slide gestures go to the slide layout only on the shelf view, outside edit mode, while
     * neither view is busy and no detail panel is open. Every event is still passed to the normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mShelfActivityView.isShown() && !isEditMode() && !mGridView.isBusy()
                && !mListView.isBusy()&& !isDisplayDetail()) {

            mPseudoSlideLayout.slide(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A positive dx selects the previous shelf and any other value the next one. The shelf is
     * rebuilt in onAnimationEnd.
     */
    @Override
    public void onAnimationStart(float dx) {
        if (dx > 0) {
            decCurrentShelfId();
        } else {
            incCurrentShelfId();
        }
    }

    @Override
    public void onAnimationEnd(float dx) {
        generateShelf(getCurrentMagazineShelfId());
    }

    /**
     * Binds a shelf to whichever view is visible. Before binding, it applies hiding-mode
     * pre-checks or the hide toggle. The view is paused while its adapter swaps shelves and
     * resumed before the redraw.
     */
    private void generateShelf(Magazineshelf bookshelf) {
        // An empty shelf skips the hiding setup and is bound as it is.
        if (bookshelf.getItemsCount() == 0) {

        } else {
            if (mGridAdapter.getEditMode() == EDITMODE_HIDING || mListAdapter.getEditMode() == EDITMODE_HIDING) {
                ShelfBookInfoArray shelfInfoArray = mCurrentBookshelf.getShelfBookInfoArray();
                // Hidden ids are checked only on the first build in hiding mode. Later rebuilds
                // keep whatever the user toggled.
                if (inHidingMode == false && shelfInfoArray.getHiddenCIDList() != null) {
                    inHidingMode = true;
                    for (String item : shelfInfoArray.getHiddenCIDList()) {
                        shelfInfoArray.setChecked(item);
                    }
                }
                boolean checkBoxValue =
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(HIDE_TOGGLE,
                                false);
                toggleHideShow.setChecked(checkBoxValue);
            } else {
                boolean checkBoxValue =
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(HIDE_TOGGLE,
                                false);

                // With the hide toggle on, hidden items are removed from normal display, and
                // makeHidden is told whether a search is active on a real shelf.
                if (checkBoxValue) {
                    bookshelf.getShelfBookInfoArray().makeHidden(
                            !bookshelf.equals(mDummyBookshelf) &&
                                    (mSearchString.length() > 0));
                }
            }
        }
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.pause();

            // Search mode is on only for a real shelf with search text. The placeholder shown
            // during a rebuild never searches.
            mGridAdapter.setSearchMode(
                    !bookshelf.equals(mDummyBookshelf) && mSearchString.length() > 0);
            mGridAdapter.setMagazineshelf(bookshelf);

            mGridView.resume();
            mGridAdapter.notifyDataSetChanged();
        } else if (mListView.getVisibility() == View.VISIBLE) {
            mListView.pause();

            mListAdapter.setSearchMode(
                    !bookshelf.equals(mDummyBookshelf) && mSearchString.length() > 0);
            mListAdapter.setBookshelf(bookshelf);

            mListView.resume();
            mListAdapter.notifyDataSetChanged();
        }
        updateNeighborShelfType();

    }

    private void generateShelf(boolean restoreCheckedState) {
        generateShelf(true, restoreCheckedState, true, true);
    }

    /**
     * Shows the placeholder shelf at once and restores the scroll position. If the contents list
     * is not empty, it then backs up the current shelf, cancels any pending tasks and runs a full
     * load, sort and search in the background. When that task finishes, the scroll position is
     * restored again through mRestoreScrollPosition.
     */
    private void generateShelf(boolean doLoad, boolean restoreCheckedState, boolean doSort,
            boolean doSerach) {
        if (mCurrentBookshelf != null) {
            // The placeholder takes the current shelf type so the adapters lay it out like the
            // real shelf.
            mDummyBookshelf.setShelfType(mCurrentBookshelf.getShelfType());
            generateShelf(mDummyBookshelf);
            restoreScrollPosition();
            if (!mContentsManager.isOnlineContentsListEmpty()) {
                saveBookShelf(mCurrentBookshelf);
                clearGenerateShelfTask();
                clearGenerateShelfWhenShelfChangedTask();

                mGenerateShelfTask = new GenerateShelfTask() {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        mHandler.post(mRestoreScrollPosition);
                        mGenerateShelfTask = null;
                    }
                };
                mGenerateShelfTask.execute(true, restoreCheckedState, true, true);
            }
        }
    }

    /**
     * Loads the shelf at this id and rebuilds it without keeping checked items.
     */
    private void generateShelf(int shelfId) {
        mCurrentBookshelf = mBookshelfDB.loadBookshelf(shelfId);

        generateShelf(false);
    }

    /**
     * Runs a search-only GenerateShelfTask on the current shelf when the contents list is not
     * empty.
     */
    private void doSearch() {
        if (!mContentsManager.isOnlineContentsListEmpty()) {
            if (mGenerateShelfTask != null) {
                // A task still loading or sorting is left running and this search is dropped. That
                // task reads mSearchString when it reaches its own search step, so it picks up the
                // new text.
                if (mGenerateShelfTask.getState() != GenerateShelfTask.STATE_SEARCH) {
                    return;
                }
                clearGenerateShelfTask();
            }
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
            }

            clearGenerateShelfWhenShelfChangedTask();

            mSearchTask = new GenerateShelfTask() {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    mSearchTask = null;
                }
            };

            mSearchTask.execute(false, false, false, true);
        }
    }

    private int getCurrentMagazineShelfId() {
        return ShelfUtils.getCurrentMagazineShelfId();
    }

    /**
     * Returns true when the stored shelf at the current id has a different UUID from the shown
     * one, or when the id is out of range. If either shelf is null, it returns false.
     */
    private boolean changedCurrentBookshelfCanstrection() {
        boolean changed = true;
        Magazineshelf bookshelf;

        try {
            bookshelf = mBookshelfDB.loadBookshelf(getCurrentMagazineShelfId());
        } catch (IndexOutOfBoundsException e) {
            return changed;
        }

        if (bookshelf != null && mCurrentBookshelf != null) {
            changed = !mCurrentBookshelf.getUUID().equals(bookshelf.getUUID());
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * An id that is out of range falls back to shelf 0. The id actually used is stored under
     * "CurrentMagazineShelfId".
     */
    private void setCurrentShelfId(int id) {
        // Focus is dropped so a search box on the old shelf does not keep the keyboard open.
        mGridSearchBox.clearFocus();
        mListSearchBox.clearFocus();

        // Save position using grid view coordinates.
        // so we can restore the position when switching to list.
        saveScrollPosition(0, mPseudoSlideLayout.getRestoreTop());

        // An id past the end of the shelf list, for example after shelves were removed, falls back
        // to shelf 0 as the Javadoc states.
        try {
            mCurrentBookshelf = mBookshelfDB.loadBookshelf(id);
        } catch (IndexOutOfBoundsException e) {
            id = 0;
            mCurrentBookshelf = mBookshelfDB.loadBookshelf(id);
        }

        if (mCurrentBookshelf != null) {
            updateShelfTopTitle();
        }

        // Checked items from the backup snapshot are carried over by toggling each of their ids on
        // the loaded shelf.
        if (mBackupBookshelf != null && mCurrentBookshelf != null) {
            for (String checkedCid : mBackupBookshelf.getCheckedCIDList()) {
                mCurrentBookshelf.toggleCheckedStatus(checkedCid);
            }
        }
        Config.getInstance().PInt("CurrentMagazineShelfId", id);
        updateNeighborShelfType();
    }

    /**
     * Sets the title from the current shelf and records its type in ShelfState. A single series
     * shelf shows its series title, and the all-items shelf shows the home string. The title is
     * left alone while any edit toolbar is visible.
     */
    private void updateShelfTopTitle() {
        String topTitle = mCurrentBookshelf.getName();
        Magazineshelf.ShelfType shelfType = mCurrentBookshelf.getShelfType();
        ShelfState.setmShelfType(shelfType);
        if (shelfType == Magazineshelf.ShelfType.EACH_SERIES_SHELF) {
            topTitle = ShelfUtils.getSeriesShelfTitleFromTagName(topTitle);
        } else if (shelfType == Magazineshelf.ShelfType.ALL_SHELF) {
            topTitle = getResources().getString(R.string.main_home);
        }

        if ((mBtnShelfAdd.isShown() == false) && (mBtnShelfDelete.isShown() == false) && (hideShowContentToolbar.isShown() == false)) {
            mShelfName.setText(topTitle);
        }
    }

    /**
     * Looks up the shelf types one step back and one step forward from the current shelf.
     */
    private void updateNeighborShelfType() {
        getShelfTypeById(getShelfIdByDifference(-1));
        getShelfTypeById(getShelfIdByDifference(1));
    }

    /**
     * Toggles between grid and list. The search text is copied first, and onTextChanged ignores
     * text equal to mSearchString, so the copy starts no new search. The hidden view is paused and
     * the shown one resumed, then the scroll position is restored.
     */
    private void switchView() {
        if (mGridView.getVisibility() == View.VISIBLE) {
            mListSearchBox.setText(mGridSearchBox.getText());
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);

            mListView.resume();
            mGridView.pause();
            mPseudoSlideLayout.setViewMode(PseudoSlideLayout.ViewMode.LIST);
        } else {
            mGridSearchBox.setText(mListSearchBox.getText());
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);

            mGridView.resume();
            mListView.pause();
            mPseudoSlideLayout.setViewMode(PseudoSlideLayout.ViewMode.GRID);
        }

        restoreScrollPosition();
        if (!isEditMode()) {
            mPseudoSlideLayout.requestFadeOutAnimation();
        }
    }

    /**
     * Hides the keyboard for the window the view is attached to. A null view is ignored.
     */
    private void hideSoftKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * List item tap. On the series list it opens the tapped series; otherwise it toggles the
     * checkbox in edit mode, or checks permission and the offline limit before opening the book.
     * The header rows are subtracted so the position indexes the shelf items.
     */
    @Override
    public void onItemClick(AdapterView<?> arg, View view, int position, long id) {
        if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
            position -= mListView.getHeaderViewsCount();
            ShelfBookInfo book = mCurrentBookshelf.getBookInfo(position,
                    mSearchString.length() > 0);

            String seriesTagName = book.getSeriesShelfTagName();
            // Items without a stored series tag fall back to the tag BookshelfDB keeps for that
            // content id.
            if (seriesTagName == null) {
                seriesTagName = BookshelfDB.getSeriesShelfTagName(book.getID());
            }
            changeToSeriesMemberShelf(seriesTagName);
            saveTapCIDList(book.getID());

        } else {
            if (mListAdapter.isEditMode() == true) {
                // In edit mode a row tap acts as a tap on its checkbox, so both paths share the
                // checkbox's toggle logic.
                view.findViewById(R.id.shelf_check_icon).performClick();
            } else {
                position -= mListView.getHeaderViewsCount();
                ShelfBookInfo info = mCurrentBookshelf.getBookInfo(position,
                        mSearchString.length() > 0);
                saveTapCIDList(info.getID());
                // Both checks run, and each can show its own dialog. The viewer opens only when
                // both pass.
                boolean checkCanRead = checkCanReadByCount(info.getID());
                boolean mPermission = checkPermission();
                if (mPermission && checkCanRead) {
                    startViewer(info);
                }
            }
        }
    }

    /**
     * Returns the shelf's membership permission. When it is missing, a two-button dialog is shown,
     * and confirming it opens the magazine store page in the browser.
     */
    public boolean checkPermission() {
        boolean permitted = true;

        boolean mPermission = mCurrentBookshelf.getPermission();
        if (!mPermission) {
            MGDialogManager.showTwinBtnAlertDlg(MagazineShelfActivity.this,
                    MagazineShelfActivity.this.getString(R.string.msg_notify_no_menbership),
                    MagazineShelfActivity.this.getString(R.string.label_application), MagazineShelfActivity.this.getString(R.string.MGV_DLG_LABEL_CANCEL),
                    true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                        public void OnClick(boolean ok) {
                            if (ok) {
                                String magazineUrl = "http://store.example/magazine/";
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(magazineUrl));
                                MagazineShelfActivity.this.startActivity(intent);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Do nothing
                        }
                    }
            );
            permitted = false;

        }
        return permitted;
    }

    /**
     * Grid item tap. The permission check and the offline count run before the branch, so their
     * dialogs can appear even when the series list only switches to a series shelf.
     */
    @Override
    public void onItemClick(String cid) {
        boolean mPermission = checkPermission();
        saveTapCIDList(cid);
        boolean checkCanRead = checkCanReadByCount(cid);
        if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
            String seriesTagName = BookshelfDB.getSeriesShelfTagName(cid);
            changeToSeriesMemberShelf(seriesTagName);
        } else {
            if (mPermission && checkCanRead) {
                startViewer(cid);
            }
        }
    }

    /**
     * Only offline reads are limited. Online, or below LIMIT_OFFLINE_READ_COUNT, reading is
     * allowed without a dialog.
     */
    public boolean checkCanReadByCount(String cid) {
        boolean canRead = true;
        if (!mNetworkConnection.checkConnection(this) && getOfflineCountPreferences(cid) >= LIMIT_OFFLINE_READ_COUNT) {
            MGDialogManager.showSingleBtnAlertDlg(MagazineShelfActivity.this,
                    getResources().getString(R.string.msg_offline_opem_exceed),
                    MagazineShelfActivity.this.getString(R.string.dialog_ok),
                    true, null);
            canRead = false;
        }
        return canRead;
    }

    /**
     * Returns the stored offline count for this id, or 0 when there is no table or no entry. A
     * non-numeric value makes Integer.parseInt throw.
     */
    private int getOfflineCountPreferences(String cid) {
        int count = 0;
        CIDPreferenceManager offlineCountPrefManager = new CIDPreferenceManager(MagazineShelfActivity.this);
        Hashtable<String, String> cidHashOfflineCount = offlineCountPrefManager.getOfflineCountCidHash();
        if (cidHashOfflineCount != null && cidHashOfflineCount.get(cid) != null) {
            count = Integer.parseInt(cidHashOfflineCount.get(cid));
        }
        return count;
    }

    /**
     * Appends the id to the tapped-content list in preferences and commits it. Duplicates are
     * kept, so tapping the same book twice stores it twice.
     */
    private void saveTapCIDList(String cid) {
        CIDPreferenceManager tapDownloadContentPrefManager = new CIDPreferenceManager(getApplicationContext());
        ArrayList<String> cidListTapDownload = tapDownloadContentPrefManager.getTapCidList();
        if (cidListTapDownload == null) {
            cidListTapDownload = new ArrayList<String>();
        }
        cidListTapDownload.add(cid);
        tapDownloadContentPrefManager.setTapCidListToPref(cidListTapDownload);
        tapDownloadContentPrefManager.commitTap();
    }


    /**
     * Starts a background lookup of the next content id when online, or when no next id is stored
     * yet, or when the stored one is "-1".
     */
    private void updateNextContentId(String contentId) {
        String nextId = mDatabaseManager.getContentsListString(contentId,
                "SUBSEQUENTID");
        if (!MGConnectionManager.getOfflineStatus() || TextUtils.isEmpty(nextId)
                || nextId.equals("-1")) {
            NextContentTask task = new NextContentTask(this);
            task.execute(contentId);
        }
    }

    /**
     * Finds the first single series shelf whose name matches the tag, opens it by its list index
     * and returns to the shelf view at the top. If nothing matches, nothing changes.
     */
    private void changeToSeriesMemberShelf(String seriesTitle) {
        ArrayList<Magazineshelf> shelfList = mBookshelfDB.getMagazineshelfList();
        Magazineshelf tempShelf;
        int shelf_count = shelfList.size();
        for (int i = 0; i < shelf_count; i++) {
            tempShelf = shelfList.get(i);
            if (tempShelf != null) {
                if (tempShelf.getShelfType() == Magazineshelf.ShelfType.EACH_SERIES_SHELF
                        && tempShelf.getName().equals(seriesTitle)) {

                    setCurrentShelfId(i);
                    generateShelf(i);
                    setShelfEditState(false);
                    setContentView(mShelfActivityView);
                    saveScrollPosition(0, 0);
                    break;
                }
            }
        }
    }

    /**
     * Both view buttons toggle through switchView, which flips whatever view is visible. The
     * scroll position is reset to the top and the shelf is rebuilt, keeping checked items when in
     * edit mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shelf_toolbar_btn_listview:
            case R.id.shelf_toolbar_btn_gridview:
                saveScrollPosition(0, 0);
                switchView();
                generateShelf(isEditMode());
                break;
            case R.id.top_btn_shelf_add:
                onClickBtnShelfAdd();
                break;
            case R.id.top_btn_shelf_delete:
                onClickBtnShelfDelete();
                break;
        }
    }

    /**
     * Shows the sort menu unless a sync is running. The menu is built once. Each normal item
     * stores the sort type, stamps LAST_SYNC_DATE_DB_KEY with the current time and marks the shelf
     * changed in the database. Genre and free order are added only in debuggable builds.
     */
    private void showShelfSortList() {
        if (!checkIsSyncAndDoBlockIfNecessary()) {
            setShelfEditState(true);

            if (mSortView == null) {
                mSortView = (MenuView) getLayoutInflater().inflate(
                        R.layout.shelf_menu_view, null);
                ((TextView) mSortView.findViewById(R.id.shelf_function_list_title))
                        .setText(R.string.shelf_top_btn_sort);

                ArrayList<MenuData> dataList = new ArrayList<MenuData>();
                mSortView.initView(dataList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View v, int position,
                            long arg3) {
                        // The chosen action runs first, then the shelf is rebuilt without checked
                        // items and the shelf view returns.
                        mSortView.doAction(position);
                        generateShelf(false);
                        setContentView(mShelfActivityView);
                        finishSortView();
                    }
                });
                Resources res = getResources();
                MenuData data = new MenuData(res.getString(R.string.shelf_sort_title_read),
                        res.getString(R.string.shelf_sort_desc_read),
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                // With no current shelf the action returns false, and nothing is
                                // stored.
                                if (mCurrentBookshelf == null) {
                                    return false;
                                }
                                mCurrentBookshelf.setSortType(Magazineshelf.SortType.LAST_OPEN_DATE);
                                mBookshelfDB.storeBookshelf(mCurrentBookshelf);
                                MGDatabaseManager.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, DateUtils.getSimpleDataFormatFull().format(new Date()));
                                mDatabaseManager.setMagazineshelfChanged(mCurrentBookshelf.getUUID());
                                return true;
                            }
                        });
                mSortView.addItem(Magazineshelf.SortType.LAST_OPEN_DATE, data);

                data = new MenuData(res.getString(R.string.shelf_sort_title_series),
                        res.getString(R.string.shelf_sort_desc_series),
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                if (mCurrentBookshelf == null) {
                                    return false;
                                }
                                mCurrentBookshelf.setSortType(Magazineshelf.SortType.SERIES);
                                mBookshelfDB.storeBookshelf(mCurrentBookshelf);
                                MGDatabaseManager.setAppDataSafe(LAST_SYNC_DATE_DB_KEY, DateUtils.getSimpleDataFormatFull().format(new Date()));
                                mDatabaseManager.setMagazineshelfChanged(mCurrentBookshelf.getUUID());
                                return true;
                            }
                        });
                mSortView.addItem(Magazineshelf.SortType.SERIES, data);

                if (mIsDebuggable) {
                    data = new MenuData(res.getString(R.string.shelf_sort_title_label_genre),
                            res.getString(R.string.shelf_sort_desc_label_genre),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    mCurrentBookshelf.setSortType(Magazineshelf.SortType.GENRE);
                                    mBookshelfDB.storeBookshelf(mCurrentBookshelf);
                                    return true;
                                }
                            });
                    mSortView.addItem(Magazineshelf.SortType.GENRE, data);

                    data = new MenuData(res.getString(R.string.shelf_sort_title_free),
                            res.getString(R.string.shelf_sort_desc_free),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    // Free order saves the current sorted order as the stored
                                    // order before the sort type is set to NONE, so the list keeps
                                    // its present order. It then clears the visible search box and
                                    // enters EDITMODE_FREE for drag-and-drop.
                                    mCurrentBookshelf.sort();
                                    mCurrentBookshelf.storeCurrentBookInfoList();
                                    mCurrentBookshelf.setSortType(Magazineshelf.SortType.NONE);
                                    mBookshelfDB.storeBookshelf(mCurrentBookshelf);
                                    if (mGridView.getVisibility() == View.VISIBLE) {
                                        mGridSearchBox.setText("");
                                    } else {
                                        mListSearchBox.setText("");
                                    }
                                    setEditMode(EDITMODE_FREE);
                                    return true;
                                }
                            });
                    mSortView.addItem(Magazineshelf.SortType.NONE, data);
                }
            }

            mSortView.getChildCount();
            // The sort view is shown first: while it is off the window, its list is not told of
            // the check and would show the previous row checked.
            setContentView(mSortView);
            // The current sort type is checked, or LAST_OPEN_DATE when there is no current shelf.
            if (mCurrentBookshelf != null) {
                mSortView.check(mSortView.getItem(mCurrentBookshelf.getSortType()));
            } else {
                mSortView.check(mSortView.getItem(Magazineshelf.SortType.LAST_OPEN_DATE));
            }
        }
    }

    /**
     * Clears the shared edit state once a sort has been applied.
     */
    private void finishSortView() {
        setShelfEditState(false);
    }

    /**
     * Reports whether a content or main shelf sync is running, without any toast.
     */
    private boolean checkIsSyncAndNotShowToast() {
        return isShelfSync();
    }


    /**
     * Shows the shelf list. It is refused with a toast only while a content or main shelf sync
     * runs and a list generation is flagged at the same time. The list view and its listeners are
     * created once and refreshed on every call.
     */
    private void showShelfChangeList() {
        if (checkIsSyncAndNotShowToast() && mProgressCountGenerateList == true) {
            Toast.makeText(this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
        } else {
            setShelfEditState(true);

            if (mShelfListView == null) {
                mShelfListView = (MagazineshelfListView) getLayoutInflater().inflate(
                        R.layout.magazineshelf_listview, null);
                mShelfListView.initView(mBookshelfDB.getMagazineshelfList());
                mShelfListView
                        .setShelfChangeListListener(new MagazineshelfListView.ShelfChangeListListener() {
                            @Override
                            public boolean onSelectList(ArrayList<Magazineshelf> selectedList) {
                                // Copies the checked items to each chosen shelf and stops at the
                                // first failed copy. On success it opens the one chosen shelf, or
                                // shelf 0 when several were chosen, leaves edit mode and shows the
                                // shelf.
                                boolean success = true;
                                for (Magazineshelf bookshelf : selectedList) {
                                    if (!mCurrentBookshelf.copyItemsTo(bookshelf, false)) {
                                        success = false;
                                        break;
                                    }
                                }
                                if (success) {
                                    if (selectedList.size() == 1) {
                                        ArrayList<Magazineshelf> bsList = mBookshelfDB.getMagazineshelfList();
                                        if (bsList == null) {
                                            return false;
                                        }
                                        String uuid = selectedList.get(0).getUUID();
                                        // The selected shelf is found by UUID, and its list index
                                        // becomes the current id.
                                        for (int i = 0; i < bsList.size(); i++) {
                                            Magazineshelf bs = bsList.get(i);
                                            if (bs.getUUID().equals(uuid)) {
                                                setCurrentShelfId(i);
                                                break;
                                            }
                                        }
                                    } else {
                                        setCurrentShelfId(0);
                                    }

                                    setEditMode(EDITMODE_NORMAL);

                                    generateShelf(getCurrentMagazineShelfId());
                                    setContentView(mShelfActivityView);
                                }

                                return success;
                            }

                            @Override
                            public void onSelect(int id) {
                                setCurrentShelfId(id);
                                generateShelf(getCurrentMagazineShelfId());
                                setShelfEditState(false);
                                setContentView(mShelfActivityView);
                            }

                            @Override
                            public void onSelect(Magazineshelf bookshelf) {
                                showShelfEditView(bookshelf);
                            }

                            // Keeps the current id on the same shelf after a drag. For example,
                            // with current 2 and a drag from 4 to 1, the shelves 1 to 3 shift down
                            // and current becomes 3. With current 2 and a drag from 0 to 3,
                            // current becomes 1.
                            @Override
                            public void onDrop(int from, int to) {
                                int current = getCurrentMagazineShelfId();
                                if (current == from) {
                                    setCurrentShelfId(to);
                                } else if (from > current && current >= to) {
                                    setCurrentShelfId(++current);
                                } else if (from < current && current <= to) {
                                    setCurrentShelfId(--current);
                                }
                            }
                        });
                mShelfListView.setOnRemovedShelfListener(new MagazineshelfListAdapter.OnRemoveListener() {
                    @Override
                    public void onRemove(int shelfIndex) {
                        int currentId = getCurrentMagazineShelfId();
                        if (shelfIndex == currentId) {
                            setCurrentShelfId(0);
                            generateShelf(0);
                        } else if (shelfIndex < currentId) {
                            setCurrentShelfId(currentId - 1);
                            generateShelf(currentId - 1);
                        }
                    }
                });
            }

            mShelfListView.setEditMode(EDITMODE_NORMAL);

            mShelfListView.updateShelfList();
            setContentView(mShelfListView);
        }
    }

    /**
     * The editor is created once. Each call loads the given shelf into it. Saving returns to the
     * shelf list in EDITMODE_MENU.
     */
    private void showShelfEditView(Magazineshelf bs) {
        // The editor's listener hands the edited or created shelf to the shelf list, hides the
        // keyboard and shows the list again in EDITMODE_MENU.
        if (mShelfEditView == null) {
            mShelfEditView = new MagazineshelfEditView(this);
            mShelfEditView.setOnEditListener(new MagazineshelfEditView.OnEditListener() {
                @Override
                public boolean onEdit(Magazineshelf bookshelf, boolean create) {
                    setShelfEditState(true);
                    mShelfListView.editArray(bookshelf, create);
                    hideSoftKeyboard(mShelfEditView);

                    showShelfChangeList();

                    mShelfListView.setEditMode(EDITMODE_MENU);
                    return true;
                }
            });
        }

        mShelfEditView.update(bs);

        setContentView(mShelfEditView);
    }

    /**
     * Shows the function menu. The menu is built once and lists, in order: sync, delete books,
     * hide, cancel batch download, plus test items in debuggable builds. Each time it is shown,
     * its sync state is refreshed from the magazine sync.
     */
    private void showShelfFunctionList() {
        setShelfEditState(true);

        if (mFunctionView == null) {
            mFunctionView = (MenuView) getLayoutInflater().inflate(
                    R.layout.shelf_menu_view, null);

            ArrayList<MenuData> dataList = new ArrayList<MenuData>();
            mFunctionView.initView(dataList, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    // An action returning false leaves the menu on screen without a rebuild.
                    if (mFunctionView.doAction(position)) {
                        generateShelf(getCurrentMagazineShelfId());
                        setContentView(mShelfActivityView);
                    }
                }
            });
            Resources res = getResources();

            MenuData data = new MenuData(res.getString(R.string.shelf_func_title_sync_shelf),
                    res.getString(R.string.shelf_func_desc_sync_shelf),
                    new MenuData.OnActionListener() {
                        @Override
                        public boolean onAction() {
                            // The sync starts 2000 ms later. The "both types" flag makes the
                            // magazine shelf sync show progress and finish the combined request.
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    PBApplication pbApp = (PBApplication) (MagazineShelfActivity.this)
                                            .getApplication();
                                    pbApp.getSyncManager().setRequestSyncBothSyncTypes(true);
                                    pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.CONTENT, true);
                                }
                            }, 2000);
                            setEditMode(EDITMODE_NORMAL);
                            return true;
                        }
                    });
            mFunctionView.addItem(data);

            data = new MenuData(res.getString(R.string.shelf_func_title_delete_books),
                    res.getString(R.string.shelf_func_desc_delete_books),
                    new MenuData.OnActionListener() {
                        @Override
                        public boolean onAction() {
                            // Enters delete mode, so the delete button shows and items can be
                            // checked.
                            setEditMode(EDITMODE_DELETE);
                            return true;
                        }
                    });
            mFunctionView.addItem(data);
            
            data = new MenuData(res.getString(R.string.label_display_hide_from_shelf),
            		res.getString(R.string.msg_hide_thumbnail_caption),
                    new MenuData.OnActionListener() {
                        @Override
                        public boolean onAction() {
                            // Enters hiding mode. generateShelf pre-checks the hidden items the
                            // first time.
                            setEditMode(EDITMODE_HIDING);
                            return true;
                        }
                    });
            mFunctionView.addItem(data);

            data = new MenuData(res.getString(R.string.shelf_func_cancel_batch_download),
                    "", new MenuData.OnActionListener() {
                @Override
                public boolean onAction() {
                    // When nothing is downloading, the action returns false and the menu stays
                    // open. Otherwise the cancel confirmation appears and the shelf returns to
                    // normal mode.
                    if (mDlmgr.isDownloading()) {
                        Log.d("ShelfLog", "Shelf>>>>LOALING");
                        requestCancelBatchDownload();
                        setEditMode(EDITMODE_NORMAL);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            mFunctionView.addItem(data);

            if (mIsDebuggable == true) {
                // Debug item that sets store-list contents for the current shelf through
                // ShelfUtils.
                data = new MenuData(res
                        .getString(R.string.shelf_func_title_debug_set_store_list),
                        res.getString(R.string.shelf_func_desc_debug_set_store_list),
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                ShelfUtils.debugSetStoreListContents(MagazineShelfActivity.this,
                                        mCurrentBookshelf.getUUID());
                                setEditMode(EDITMODE_NORMAL);
                                return true;
                            }
                        });
                mFunctionView.addItem(data);

                // Debug item that runs BookShelfSync's function test, rebuilds the shelf on the UI
                // thread, then runs a push sync and shows its result in a toast, including the
                // response codes on a network failure.
                data = new MenuData("【テスト】Syncファンクションテスト",
                        "Syncのメソッド周りのテストを実行します",
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                Toast.makeText(MagazineShelfActivity.this,
                                        "ファンクションテストを開始します", Toast.LENGTH_LONG)
                                        .show();
                                final PBApplication pbApp = (PBApplication)
                                        MagazineShelfActivity.this.getApplication();
                                MGAccountManager accmgr = pbApp.getAccountManager();
                                final BookShelfSync bookShelfSync = new BookShelfSync();
                                bookShelfSync.setManager(mFileManager, mContentsManager,
                                        mDatabaseManager, accmgr, mNetworkConnection,
                                        pbApp.getDownloadManager(),
                                        pbApp.getDownloadServiceManager(), mSyncManager,
                                        pbApp.getDeviceId_2(),
                                        "TSBA01A", "1.3.5");

                                bookShelfSync.syncFunctionTest(
                                        new BookShelfSync.SyncFunctionTestListener() {
                                            @Override
                                            public void onFinishTest(boolean result) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        generateShelf(false);

                                                        // The test callbacks arrive later, so each step
                                                        // returns early when the activity is finishing.
                                                        if (isFinishing()) {
                                                            return;
                                                        }
                                                        Toast.makeText(
                                                                MagazineShelfActivity.this,
                                                                "ファンクションテストが完了しました。\n総合テストを開始します。push"
                                                                        + "および"
                                                                        + "pull" + "を実行します。",
                                                                Toast.LENGTH_LONG).show();

                                                        bookShelfSync.startPushSync(
                                                                new SyncTargetContents.SyncListener() {
                                                                    @Override
                                                                    public void onSyncResult(
                                                                            final SyncTargetContents.SyncListener instance,
                                                                            final SyncTargetContents.SyncListener.Result ret,
                                                                            final MGConnectionManager.MGResponse response) {
                                                                        MagazineShelfActivity.this.runOnUiThread(
                                                                                        new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                if (isFinishing()) {
                                                                                                    return;
                                                                                                }
                                                                                                StringBuilder sb =
                                                                                                        new StringBuilder();
                                                                                                sb.append(
                                                                                                        "総合テストが完了しました");
                                                                                                sb.append(
                                                                                                        " " + "ret"
                                                                                                                + "=");
                                                                                                sb.append(
                                                                                                        ret);
                                                                                                if (ret
                                                                                                        == SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK) {
                                                                                                    sb.append(
                                                                                                            " " + "code"
                                                                                                                    + "=");
                                                                                                    sb.append(
                                                                                                            response.code);
                                                                                                    sb.append(
                                                                                                            " " + "httpResCode"
                                                                                                                    + "=");
                                                                                                    sb.append(
                                                                                                            response.httpResCode);
                                                                                                }
                                                                                                Toast.makeText(
                                                                                                        MagazineShelfActivity.this,
                                                                                                        sb.toString(),
                                                                                                        Toast.LENGTH_LONG)
                                                                                                        .show();
                                                                                            }
                                                                                        });
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        });
                                setEditMode(EDITMODE_NORMAL);
                                return true;
                            }
                        });
                mFunctionView.addItem(data);
                // Debug item that runs ContentsInfoSync's function test synchronously and then
                // shows a toast.
                data = new MenuData("【テスト】コンテンツ情報同期ファンクションテスト",
                        "コンテンツ情報のファンクションテストを実行します。Logcatwおご覧ください",
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                PBApplication pbApp = (PBApplication)
                                        (MagazineShelfActivity.this).getApplication();
                                ContentsInfoSync contentsSync = new ContentsInfoSync();
                                contentsSync.setManager(mFileManager, mContentsManager,
                                        mDatabaseManager, pbApp.getAccountManager(),
                                        pbApp.getNetworkConnection(), pbApp.getDownloadManager(),
                                        pbApp.getDownloadServiceManager(), mSyncManager,
                                        pbApp.getDeviceId_2(),
                                        "TSBA01A", "1.3.5");
                                contentsSync.syncFunctionTest();
                                Toast.makeText(MagazineShelfActivity.this, "完了しました",
                                        Toast.LENGTH_SHORT).show();
                                setEditMode(EDITMODE_NORMAL);
                                return true;
                            }
                        });
                mFunctionView.addItem(data);
                // Debug item that requests a content sync 2000 ms later.
                data = new MenuData("【テスト】本棚を同期する",
                        "テスト向け機能です。2秒後に実行します。ログインしていない場合はエラーになります",
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        PBApplication pbApp = (PBApplication)
                                                MagazineShelfActivity.this.getApplication();
                                        pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.CONTENT);
                                    }
                                }, 2000);
                                setEditMode(EDITMODE_NORMAL);
                                return true;
                            }
                        });
                mFunctionView.addItem(data);
                // Debug item that requests a main shelf sync 2000 ms later.
                data = new MenuData("【テスト】すべての本棚を同期する",
                        "テスト向け機能です。2秒後に実行します。ログインしている場合はエラーになります",
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        PBApplication pbApp = (PBApplication)
                                                MagazineShelfActivity.this.getApplication();
                                        pbApp.getSyncManager().requestStartSync(SyncConfig.SyncType.MAIN_SHELF);
                                    }
                                }, 2000);
                                setEditMode(EDITMODE_NORMAL);
                                return true;
                            }
                        });
                mFunctionView.addItem(data);
                // Debug item that toggles BOOK_SHELF_SYNC_INTERVAL: an unset value or "300"
                // becomes 10, any other value becomes 300. It then requests a content sync delayed
                // by the new value.
                data = new MenuData("【テスト】本棚同期間隔を変更する",
                        "実行ごとに10秒と5分を交互に切り替えます",
                        new MenuData.OnActionListener() {
                            @Override
                            public boolean onAction() {
                                int ret;
                                String str = mDatabaseManager.getAppData("BOOK_SHELF_SYNC_INTERVAL");

                                if (str == null) {
                                    ret = 10;
                                } else if (str.equals("300")) {
                                    ret = 10;
                                } else {
                                    ret = 300;
                                }
                                MGDatabaseManager.setAppDataSafe(
                                        "BOOK_SHELF_SYNC_INTERVAL",
                                        Integer.toString(ret));
                                Toast.makeText(MagazineShelfActivity.this,
                                        ret + "秒に切り替えました", Toast.LENGTH_SHORT).show();
                                mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, ret);
                                ShelfState.setIsEditMode(false);
                                // Returning false keeps the menu on screen without a rebuild, so
                                // the edit state is cleared here directly.
                                return false;
                            }
                        });
                mFunctionView.addItem(data);
            }
        }
        // The sync state is refreshed on every display, because a sync can start or end while the
        // menu is cached.
        if (mFunctionView != null) {
            mFunctionView.setIsSync(mSyncManager.isSync(SyncConfig.SyncType.MAGAZINE_SHELF));
            mFunctionView.update();
            mFunctionView.requestLayout();
        }
        setContentView(mFunctionView);
    }


    /**
     * At least one item must be checked. The shelf list then opens in ADD mode so the user can pick
     * target shelves.
     */
    private void onClickBtnShelfAdd() {
        // The list view may still be null here, since showShelfChangeList creates it before
        // setEditMode is called on it.
        assert (mShelfListView != null);

        if (mCurrentBookshelf.getCheckedItemsCount() == 0) {
            errorDialog(R.string.shelf_msg_no_selected);
        } else {
            setShelfEditState(true);
            showShelfChangeList();
            mShelfListView.setEditMode(EDITMODE_ADD);
        }
    }

    /**
     * Requires at least one checked item. On the main shelf it asks for confirmation and then
     * deletes the downloaded data through ContentsDeleteTask. On any other shelf it only removes
     * the checked items from that shelf and rebuilds.
     */
    private void onClickBtnShelfDelete() {
        if (mCurrentBookshelf.getCheckedItemsCount() == 0) {
            errorDialog(R.string.shelf_msg_no_selected);
        } else {
            if (isMainBookshelf()) {
                MGDialogManager.showTwinBtnAlertDlg(this,
                        getString(R.string.mag_msg_main_shelf_book_delete_alert),
                        getString(R.string.reader_ok),
                        getString(R.string.reader_cancel),
                        true,
                        new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void OnClick(boolean ok) {
                                if (ok) {
                                    ArrayList<String> items =
                                            mCurrentBookshelf.getCheckedCIDList();
                                    ContentsDeleteTask task = new ContentsDeleteTask(items);
                                    task.execute();
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Do nothing
                            }
                        });
            } else if (mCurrentBookshelf.removeCheckedItems()) {
                setEditMode(EDITMODE_NORMAL);
                generateShelf(getCurrentMagazineShelfId());
            }
        }
    }

    /**
     * Deletes downloaded content for a fixed list of ids while a non-cancelable horizontal
     * progress dialog counts them. Items are flagged as deleting for the duration.
     */
    private class ContentsDeleteTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDlg;
        private int mCount = 0;
        private final List<String> mTargets;

        public ContentsDeleteTask(List<String> cidList) {
            // The ids are copied into an unmodifiable list, so later changes to the shelf's
            // checked items do not affect this run.
            mTargets = Collections.unmodifiableList(new ArrayList<String>(cidList));
        }

        @Override
        protected void onPreExecute() {
            mProgressDlg = MGDialogManager.createProgressDialog(MagazineShelfActivity.this);
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDlg.setCancelable(false);
            mProgressDlg.setMessage(
                    MagazineShelfActivity.this.getString(R.string.shelf_msg_main_shelf_book_deleting));
            mProgressDlg.setMax(mTargets.size());
            mProgressDlg.setProgress(0);
            mProgressDlg.show();

            // Flagging each known item as deleting before the background work starts lets other
            // code see the pending deletion.
            for (String cid : mTargets) {
                MGOnlineContentsListItem item =
                        MGContentsManager.getContentsListItemByContentID(cid);
                if (item != null) {
                    item.setDeleting(true);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (int i = 0; i < mTargets.size(); i++) {
                final String cid = mTargets.get(i);
                final CountDownLatch waitLatch = new CountDownLatch(1);

                // deleteDownloadContents returns false when a download has to be cancelled first.
                // The worker then waits for onDeleteReady, up to
                // DELETE_CONTENT_CANCEL_DOWNLOAD_TIMEOUT seconds, and i-- retries the same id. A
                // timeout or an interrupt ends the run with false.
                if (!mContentsManager.deleteDownloadContents(cid,
                        new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                            @Override
                            public void onDeleteReady() {
                                Log.d("PUBLIS", "MagazineShelfActivity$ContentsDeleteTask$" +
                                        "DeleteDownloadContentsListener#onDeleteReady() cid=" + cid);
                                waitLatch.countDown();
                            }
                        })) {
                    // wait until the download is cancelled, then retry the same content
                    boolean ret = false;
                    try {
                        ret = waitLatch.await(DELETE_CONTENT_CANCEL_DOWNLOAD_TIMEOUT,
                                TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!ret) {
                        return false;
                    }
                    i--;
                } else {
                    // Progress counts only ids deleted on the first call. For example, three ids
                    // where the second must wait first show 1, then 2 after the retry, then 3.
                    publishProgress();
                }
            }
            return true;
        }

        /**
         * Runs on the main thread, so the counter and dialog need no locking.
         */
        @Override
        protected void onProgressUpdate(Void... params) {
            mCount++;
            mProgressDlg.setProgress(mCount);
        }

        /**
         * The deleting flags are cleared for every id even after a failure. Then the shelf returns
         * to normal mode, and a failure dialog is shown if needed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            for (String cid : mTargets) {
                MGOnlineContentsListItem item =
                        MGContentsManager.getContentsListItemByContentID(cid);
                if (item != null) {
                    item.setDeleting(false);
                }
            }
            mProgressDlg.dismiss();
            setEditMode(EDITMODE_NORMAL);
            generateShelf(getCurrentMagazineShelfId());

            if (!result) {
                MGDialogManager.showSingleBtnAlertDlg(
                        MagazineShelfActivity.this,
                        MagazineShelfActivity.this.getString(R.string.shelf_msg_main_shelf_book_delete_fail),
                        MagazineShelfActivity.this.getString(R.string.reader_ok),
                        true,
                        null);
            }
        }
    }

    /**
     * Reads the list adapter's mode. setEditMode keeps both adapters in the same mode.
     */
    private boolean isEditMode() {
        return mListAdapter.isEditMode();
    }

    /**
     * True when the current id matches the main shelf index from MagazineDB.
     */
    private boolean isMainBookshelf() {
        return getCurrentMagazineShelfId() == mBookshelfDB.getMainShelfIndex();
    }

    /**
     * Shows a one-button alert with the given string and registers it with MGDialogManager. If the
     * resource is missing, it falls back to "Error".
     */
    private void errorDialog(int stringResID) {
        String message;
        try {
            message = getResources().getString(stringResID);
        } catch (Resources.NotFoundException e) {
            assert (false);
            message = "Error";
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.shelf_dialog_close, null)
                .show();
        MGDialogManager.registDialog(dialog, this);
    }

    /**
     * Saves the scroll position of whichever view is visible. The list is used whenever the grid
     * is not visible.
     */
    private void saveScrollPosition() {
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.saveScrollPosition();
        } else {
            mListView.saveScrollPosition();
        }
    }

    /**
     * Sets the same position in both views, so the next restore starts there whichever view is
     * shown.
     */
    private void saveScrollPosition(int position, int y) {
        mGridView.saveScrollPosition(position, y);
        mListView.saveScrollPosition(position, y);
    }

    /**
     * Restores the scroll position of the visible view, with the same grid-or-list choice as
     * saveScrollPosition.
     */
    private void restoreScrollPosition() {
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.restoreScrollPosition();
        } else {
            mListView.restoreScrollPosition();
        }
    }

    /**
     * Opens the detail panel for a book. The top bar and shelf container are hidden while it is
     * displayed, and hideDetail reverses this.
     */
    @Override
    public void onButtonClick(BookInfo info, Bitmap cover) {
        mIsDisplayDetail = true;
        mShelfTopLayout.setVisibility(View.GONE);
        mPseudoSlideLayout.setVisibility(View.GONE);
        mBookDetail.setManager(mContentsManager);
        mBookDetail.generateDetailView(info, cover);

        mBookDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Edit state is kept in ShelfState, so other shelf classes see the same value.
     */
    private void setShelfEditState(boolean state) {
        ShelfState.setIsEditMode(state);
    }

    /**
     * Starts the download or viewer only when the id resolves to a known contents-list item.
     */
    private void startViewer(String cid) {
        MGOnlineContentsListItem item =
                MGContentsManager
                        .getContentsListItemByContentID(cid);

        if (item != null) {
            startContetnsDownload(item);
        }
    }

    private void startViewer(BookInfo info) {
        MGOnlineContentsListItem item =
                MGContentsManager
                        .getContentsListItemByContentID(info.getID());

        if (item != null) {
            startContetnsDownload(item);
        }
    }

    /**
     * Starts or resumes a download. For an item already downloading or waiting, the call differs
     * in one boolean flag and carries no "isMagazine" tag. Both calls pass
     * mStartDownloadResultListener so that streaming can start once the download begins.
     */
    private void startContetnsDownload(final MGOnlineContentsListItem item) {
        Log.d("ViewerLog", "startContetnsDownload item " + item.mContentID + " status " + item.getCurrentStatus());
        if (item.isContentsDownloading() || item.isContentsDownloadNotifyWaiting() || item.isContentsDownloadWaiting()) {
            StoreUtils.startContentsDownload(this, item, mContentsManager,
                    mDatabaseManager,
                    mSyncManager, null,
                    MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID),
                    MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID), false, true, mFileManager, mStartDownloadResultListener, true, false, true, false, null);
        } else {
            StoreUtils.startContentsDownload(this, item, mContentsManager,
                    mDatabaseManager, mSyncManager, null,
                    MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID),
                    MGPurchaseContentsManager.isProgressiveDownloadContents(item.mContentID), false, true, mFileManager, mStartDownloadResultListener, false, false, true, false, "isMagazine");
        }

    }

    /**
     * Handles the detail panel's store and read buttons. The store button needs a network. The
     * read button applies the same permission and offline checks as a shelf tap, and records the
     * tap only when both pass.
     */
    @Override
    public void onDetailButtonClick(BookInfo info, View v) {
        switch (v.getId()) {
            case R.id.book_detail_btnStore:
                if (isNetworkAvailable() == true) {
                    hideDetail();
                    // The store URL comes from the book info, then from the contents-list item,
                    // then from STORE_DETAIL_PAGE_URL plus the content id when both are null or
                    // blank.
                    String Url = info.getStoreUrl();
                    if (Url == null) {
                        MGOnlineContentsListItem item =
                                MGPurchaseContentsManager
                                        .getContentsListItemByContentID(info.getID());

                        if (item != null) {
                            Url = item.getStoreUrl();
                        }
                    }

                    try {
                        if (Url == null || Url.trim().length() == 0) {
                            Url = SLIM_CONFIG.STORE_DETAIL_PAGE_URL + info.getID();
                        }
                        // For the store value 17, the URL is built from
                        // STORE_UNEXT_DETAIL_PAGE_URL, the id and the part of the account name
                        // after its first space. For a name "a b" that part is "b"; a name with no
                        // space gives indexOf -1, so the whole name is used.
                        if (mAccountManager.getStore().equals(String.valueOf(17))) {
                            String accName = mAccountManager.getAccountName();
                            String accID = accName.substring(accName.indexOf(" ") + 1);
                            Url = SLIM_CONFIG.STORE_UNEXT_DETAIL_PAGE_URL + info.getID() + "/" + accID;
                            Log.d("ViewerLog", "Detail page: " + Url);
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.detail_smg_network_not_available), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.book_detail_btnRead:
                boolean mPermission = checkPermission();
                boolean checkCanRead = checkCanReadByCount(info.getID());
                if (mPermission && checkCanRead) {
                    saveTapCIDList(info.getID());
                    hideDetail();
                    startViewer(info);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the detail panel and shows the top bar and shelf again. It does nothing when no panel
     * is displayed.
     */
    public void hideDetail() {
        if (mIsDisplayDetail) {
            mIsDisplayDetail = false;
            mShelfTopLayout.setVisibility(View.VISIBLE);

            mPseudoSlideLayout.setVisibility(View.VISIBLE);
            mBookDetail.setVisibility(View.GONE);
        }
    }


    public boolean isDisplayDetail() {
        return mIsDisplayDetail;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a shelf off the main thread. It copies the current shelf, then on the copy reloads
     * it, sorts it and applies the search in that order. In onPostExecute the copy's items are
     * moved into the current shelf and displayed. mState records the step reached, which doSearch
     * reads to decide whether a new search can wait for this task.
     */
    private class GenerateShelfTask extends AsyncTask<Boolean, Void, Void> {
        public static final int STATE_LOAD = 0;

        public static final int STATE_SORT = 1;

        public static final int STATE_SEARCH = 2;

        private volatile Magazineshelf mCacheCurrentBookshelf;

        private volatile int mState = -1;

        @Override
        protected void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);
            if (mCurrentBookshelf != null) {
                // Work is done on a copy so the shelf the adapters display is never changed from
                // the background thread.
                mCacheCurrentBookshelf = new Magazineshelf(mCurrentBookshelf);
            } else {
                mCacheCurrentBookshelf = new Magazineshelf("読み放題", "読み放題",
                        Magazineshelf.ShelfType.MAGAZINE_SHELF, mBookshelfDB);
            }
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Four flags are expected: load, restore checked state, sort, search. With fewer,
            // nothing is done, and onPostExecute shows the unchanged copy.
            if (params.length >= 4) {
                boolean doLoad = params[0];
                boolean restoreCheckedState = params[1];
                boolean doSort = params[2];
                boolean doSearch = params[3];

                if (!isCancelled()) {
                    // The class-wide lock makes all generate and search tasks run their steps one
                    // at a time, because they all share MagazineDB's cache. Cancellation is
                    // checked between steps.
                    synchronized (GenerateShelfTask.class) {
                        if (doLoad) {
                            mState = STATE_LOAD;
                            mCacheCurrentBookshelf.reload(restoreCheckedState);
                            mBookshelfDB.rebuildCache();
                        }
                        if (!isCancelled()) {
                            if (doSort) {
                                mState = STATE_SORT;
                                mCacheCurrentBookshelf.sort();
                            }

                            if (!isCancelled()) {
                                if (doSearch) {
                                    mState = STATE_SEARCH;
                                    // The search text is read at this step, so text typed while
                                    // loading or sorting is already included.
                                    mCacheCurrentBookshelf.search(mSearchString, this);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * AsyncTask does not call this after cancel, so a cancelled task never replaces the
         * displayed items.
         */
        @Override
        protected void onPostExecute(Void result) {
            hideProgress(ProgressType.GENERATE_LIST);
            if (mCacheCurrentBookshelf != null && mCurrentBookshelf != null) {
                mCurrentBookshelf.setBookInfoArray(mCacheCurrentBookshelf);
                generateShelf(mCurrentBookshelf);
            }
        }

        @Override
        protected void onCancelled() {
            Log.d("PUBLIS", "GenerateShelfTask is cancelled.");
        }

        public int getState() {
            return mState;
        }
    }

    /**
     * Decides whether the stored shelf at a given id still matches the backup snapshot. It returns
     * true when a full rebuild is needed, and false when only the name and description need
     * refreshing.
     */
    private class GenerateShelfWhenShelfChangedTask extends AsyncTask<Void, Void, Boolean> {
        private volatile Magazineshelf mCacheBackupBookshelf;

        private volatile Magazineshelf mCacheCurrentBookshelf;

        private final int shelfId;

        GenerateShelfWhenShelfChangedTask(int shelfId) {
            this.shelfId = shelfId;
        }

        @Override
        protected void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);
            // The backup is copied on the main thread, since mBackupBookshelf can be replaced by
            // later calls.
            if (mBackupBookshelf != null) {
                mCacheBackupBookshelf = new Magazineshelf(mBackupBookshelf);
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            Boolean changed = null;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            try {
                mCacheCurrentBookshelf = mBookshelfDB.loadBookshelf(shelfId);
            } catch (IndexOutOfBoundsException e) {
                mCacheCurrentBookshelf = null;
            }

            // A missing stored shelf or a missing backup always means a full rebuild. So a false
            // result implies both exist, which onPostExecute relies on when it reads the backup's
            // name.
            if (mCacheCurrentBookshelf == null || mCacheBackupBookshelf == null) {
                changed = true;

            } else {
                // A different shelf, shelf type or sort type forces a rebuild without comparing
                // items.
                if (!mCacheCurrentBookshelf.getUUID().equals(mCacheBackupBookshelf.getUUID())
                        || (mCacheCurrentBookshelf.getShelfType()
                        != mCacheBackupBookshelf.getShelfType())
                        || (mCacheCurrentBookshelf.getSortType()
                        != mCacheBackupBookshelf.getSortType())) {
                    changed = true;
                } else {
                    // Both sides are sorted and compared item by item, on ids and cover flags. The
                    // cover flags of both sides are computed for the backup's ids. For example,
                    // backup [a,b] against stored [a,b] with equal flags is unchanged, [a,c] is
                    // changed, and any length difference is changed.
                    mCacheBackupBookshelf.sort();
                    ArrayList<String> backupCidList =
                            mCacheBackupBookshelf.getInternalCIDListClone();
                    ArrayList<Integer> backupCoverFlagList =
                            ShelfUtils.getCoverFlagList(backupCidList, mCacheBackupBookshelf);

                    if (!isCancelled()) {
                        mCacheCurrentBookshelf.reload(true);
                        mBookshelfDB.rebuildCache();

                        mCacheCurrentBookshelf.sort();

                        ArrayList<String> newCidList =
                                mCacheCurrentBookshelf.getInternalCIDListClone();

                        ArrayList<Integer> newCoverFlagList =
                                ShelfUtils.getCoverFlagList(backupCidList,
                                        mCacheCurrentBookshelf);

                        if (!isCancelled()) {
                            if (backupCidList == null && newCidList == null) {
                                changed = false;
                            } else if (backupCidList == null || newCidList == null) {
                                changed = true;
                            } else {
                                if (backupCidList.size() == newCidList.size()) {
                                    for (int i = 0; i < newCidList.size(); i++) {
                                        if (backupCidList.get(i) == null
                                                || !backupCidList.get(i).equals(
                                                newCidList.get(i))) {
                                            changed = true;
                                            break;
                                        } else {
                                            if (backupCoverFlagList.get(i) == null ||
                                                    !backupCoverFlagList.get(i).equals(
                                                            newCoverFlagList.get(i))) {
                                                changed = true;
                                                break;
                                            }
                                        }
                                    }
                                    // No difference found leaves changed null, which becomes false
                                    // here.
                                    changed = (changed != null) && changed;
                                } else {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * On true, the stored shelf becomes current and is rebuilt with checked items kept.
         * Otherwise only a changed name, with its title, and the description are copied over,
         * avoiding a full reload.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress(ProgressType.GENERATE_LIST);
            if (mCacheCurrentBookshelf != null && mCurrentBookshelf != null) {
                if (result) {
                    setCurrentShelfId(shelfId);
                    generateShelf(true);
                } else {
                    if (!mCacheCurrentBookshelf.getName()
                            .equals(mCacheBackupBookshelf.getName())) {
                        mCurrentBookshelf.setName(mCacheCurrentBookshelf.getName());
                        updateShelfTopTitle();
                    }
                    mCurrentBookshelf.setDescription(mCacheCurrentBookshelf.getDescription());
                    Log.d("ViewerLog", "Current magazine shelf:" + mCurrentBookshelf.toString());
                }
            }
        }


        @Override
        protected void onCancelled() {
            Log.d("PUBLIS", "GenerateShelfWhenShelfChangedTask is cancelled.");
        }
    }


    /**
     * Cancels and forgets the running generate task. Its onPostExecute will not run.
     */
    private void clearGenerateShelfTask() {
        if (mGenerateShelfTask != null) {
            mGenerateShelfTask.cancel(true);
            mGenerateShelfTask = null;
        }
    }

    /**
     * Restarts the comparison for the current id, cancelling any older comparison first.
     */
    private void generateShelfWhenShelfChanged() {
        clearGenerateShelfWhenShelfChangedTask();
        mGenerateShelfWhenShelfChangedTask =
                new GenerateShelfWhenShelfChangedTask(getCurrentMagazineShelfId());
        mGenerateShelfWhenShelfChangedTask.execute();
    }

    private void clearGenerateShelfWhenShelfChangedTask() {
        if (mGenerateShelfWhenShelfChangedTask != null) {
            mGenerateShelfWhenShelfChangedTask.cancel(true);
            mGenerateShelfWhenShelfChangedTask = null;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Both search boxes feed this. A real change updates mSearchString, shows the placeholder at
     * once and schedules the search 100 ms later, so fast typing runs only one search.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String searchString = s.toString();
        if (!mSearchString.equals(searchString)) {
            mSearchString = searchString;
            mPseudoSlideLayout.setSearchString(searchString);
            mHandler.removeMessages(SEARCH_TEXT_CHANGED);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SEARCH_TEXT_CHANGED),
                    100);
            generateShelf(mDummyBookshelf);
        }
    }

    /**
     * Returns true and shows a "please wait" toast while a magazine shelf sync or a menu-requested
     * sync runs. Callers skip their action when it returns true.
     */
    private boolean checkIsSyncAndDoBlockIfNecessary() {
        boolean allowed = true;
        if (mSyncManager.isSync(SyncConfig.SyncType.MAGAZINE_SHELF) || (isShelfSync() && mSyncManager.isRequestSyncBothSyncTypes())) {
            Toast.makeText(this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
        } else {
            allowed = false;
        }
        return allowed;
    }


    /**
     * Copies the shelf, then reloads the copy keeping its checked items, for the next comparison.
     * A null shelf leaves the old backup in place.
     */
    private void saveBookShelf(Magazineshelf bookshelf) {
        if (bookshelf != null) {
            mBackupBookshelf = new Magazineshelf(bookshelf);
            mBackupBookshelf.reload(true);
        }
    }

    /**
     * Sources of the shared progress bar. Each has its own flag in the activity.
     */
    private enum ProgressType {
        CONTENT_UPDATA, SYNC, GENERATE_LIST
    }

    /**
     * Marks one source busy and shows the bar if it is hidden.
     */
    private void showProgress(ProgressType type) {
        switch (type) {
            case CONTENT_UPDATA:
                mProgressCountContentUpdate = true;
                break;
            case GENERATE_LIST:
                mProgressCountGenerateList = true;
                break;
            case SYNC:
                mProgressCountSync = true;
                break;
        }

        if (mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears one source and hides the bar only when no source is still busy.
     */
    private void hideProgress(ProgressType type) {
        switch (type) {
            case CONTENT_UPDATA:
                mProgressCountContentUpdate = false;
                break;
            case GENERATE_LIST:
                mProgressCountGenerateList = false;
                break;
            case SYNC:
                mProgressCountSync = false;
                break;
        }

        if (!mProgressCountContentUpdate && !mProgressCountGenerateList && !mProgressCountSync) {
            mProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Cancels the running cover cleanup, if any, and forgets it.
     */
    private void clearDeleteOldCoverTask() {
        if (null != mDeleteOldCoverTask) {
            mDeleteOldCoverTask.cancel(true);
            mDeleteOldCoverTask = null;
        }
    }

    /**
     * Drops the placeholder into the adapters when no account is signed in, then deletes old
     * covers for the main shelf's open contents. The callback clears the adapters' cover caches
     * and redraws when any deleted cover belongs to the shown shelf.
     */
    private void startDeleteOldCoverTask() {
        clearAdapterIfNeed();
        Magazineshelf mMainShelf = mBookshelfDB.getMainShelf();

        if (mMainShelf != null) {
            ArrayList<String> cidList = mBookshelfDB.getMainShelf()
                    .getCIDListWithRemovingClosedContents();

            mDeleteOldCoverTask = CoverUtils.deleteOldCoverAsync(cidList,
                    mDatabaseManager, new CoverUtils.DeleteCoverListener() {
                                @Override
                                public void onDeletedCover(
                                        ArrayList<String> deletedCoverCidList) {
                                    // With no current shelf, the callback changes nothing and the
                                    // task field is left as it was.
                                    if (mCurrentBookshelf != null) {
                                        boolean needNotifyDataSetChanged = false;
                                        ArrayList<String> currentShelfCidList =
                                                mCurrentBookshelf
                                                        .getCIDListWithFilteringClosedContents();

                                        for (String cid : deletedCoverCidList) {
                                            mGridAdapter.removeCoverCache(cid);
                                            mListAdapter.removeCoverCache(cid);

                                            if (currentShelfCidList.contains(cid)) {
                                                needNotifyDataSetChanged = true;
                                            }
                                        }

                                        if (needNotifyDataSetChanged) {
                                            if (mGridView.getVisibility() == View.VISIBLE) {
                                                mGridAdapter.notifyDataSetChanged();
                                            } else if (mListView.getVisibility() == View.VISIBLE) {
                                                mListAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        mDeleteOldCoverTask = null;
                                    }
                                }
                            }
            );
        }
    }

    /**
     * True while a content or main shelf sync runs. The magazine shelf sync is checked separately
     * where it matters.
     */
    private boolean isShelfSync() {
        return mSyncManager.isSync(SyncConfig.SyncType.CONTENT) || mSyncManager.isSync(SyncConfig.SyncType.MAIN_SHELF);
    }

    /**
     * Reports whether the item's download status matches flag 128 through
     * checkDownloadStatusMultipleOR. isDownloadBatchSunccesfull uses it to count finished
     * downloads.
     */
    boolean checkContentsDownloaded(MGOnlineContentsListItem item) {
        boolean localStat = false;
        if (item.checkDownloadStatusMultipleOR(128)) {
            localStat = true;
        }

        return localStat;
    }

    /**
     * Offers single or batch download once, for a signed-in account and an item that is not
     * downloaded, downloading or waiting. The flag is stored before the dialog is shown, so
     * dismissing it still counts as shown. Returns true when the dialog was shown.
     */
    private boolean requestShowFirstDownloadDialog(final MGOnlineContentsListItem item) {
        if (mAccountManager.getAccount() != null && mDatabaseManager.getAppData(FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY) == null &&
                !item.isContentsDownloaded() && !item.isContentsDownloading() && !item.isContentsWaitingDownload()) {
            final MGOnlineContentsListItem clickItem = item;
            MGDatabaseManager.setAppDataSafe(FIRST_BOOK_DOWNLOAD_ALERTDIALOG_KEY, "1");
            MGDialogManager.showTwinBtnAlertDlg(MagazineShelfActivity.this, getString(R.string.shelf_msg_can_batch_download_alert),
                    getString(R.string.shelf_single_download),
                    getString(R.string.shelf_to_batch_download), true,
                    new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void OnClick(boolean ok) {
                            if (ok) {
                                startContetnsDownload(clickItem);
                            } else {
                                requestBatchDownload();
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation, then cancels every queued and running download through the download
     * manager.
     */
    private void requestCancelBatchDownload() {
        MGDialogManager.showTwinBtnAlertDlg(this,
                getString(R.string.shelf_dialog_confirm_cancel_batch_download),
                getString(R.string.setting_initsetting_yes),
                getString(R.string.setting_initsetting_no),
                true,
                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                    @Override
                    public void OnClick(boolean ok) {
                        if (ok) {
                            final PBApplication pbApp =
                                    ((PBApplication) MagazineShelfActivity.this.getApplication());
                            MGDownloadManager downloadManager = pbApp.getDownloadManager();

                            downloadManager.requestCancelDownloadAll();

                        }
                    }

                    @Override
                    public void onCancel() {
                        // Do nothing
                    }
                });

    }

    /**
     * Starts a batch download of the main shelf's open contents. It refuses with a dialog when a
     * batch is already running, when offline, or when there is nothing to download or no space is
     * needed. Otherwise it shows the count and space alert. The three listed condition results all
     * start the sync.
     */
    private void requestBatchDownload() {
        if (mBookshelfBatchDownload == null) {
            mBookshelfBatchDownload = new BookshelfBatchDownload(mContentsManager,
                    mDatabaseManager, mFileManager, mSyncManager, MagazineShelfActivity.this);
        }

        if (mIsProgressingBatchDownload) {
            showBatchProgressingDownloadContentDlg();
        } else if (MGConnectionManager.getOfflineStatus()) {
            MGDialogManager.showSingleBtnAlertDlg(this,
                    getString(R.string.shelf_msg_batch_download_network_not_work),
                    getString(R.string.reader_close), true, null);
        } else {
            final List<String> cidList = mBookshelfDB.getMainShelf()
                    .getCIDListWithRemovingClosedContents();

            if (cidList.size() == 0) {
                showNoBatchDownloadContentDlg();
            } else {
                long needSize = mBookshelfBatchDownload.calculateNeedDiskSpace(cidList);
                if (needSize == 0) {
                    showNoBatchDownloadContentDlg();
                } else {
                    MGDialogManager.showTwinBtnAlertDlg(this,
                            generateBatchDownloadAlertMessage(cidList, needSize),
                            getString(R.string.reader_ok),
                            getString(R.string.reader_cancel), true,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void OnClick(boolean ok) {
                                    if (ok) {
                                        // The in-progress flag is set as soon as the user
                                        // confirms, so a second request shows the "progressing"
                                        // dialog.
                                        mIsProgressingBatchDownload = true;
                                        switch (mBookshelfBatchDownload.checkCondition(cidList)) {
                                            case CONDITION_OK:
                                            case CONDITION_NG_DISK_SPACE_SHORTAGE:
                                            case CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE:
                                                requestStartSyncAndAddObserver();
                                                break;
                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    mIsProgressingBatchDownload = false;
                                }
                            });
                }
            }
        }
    }

    /**
     * Starts the download-all sync with a one-shot observer. The observer removes itself when the
     * sync reports already started, with a cancel toast, and on any later state.
     */
    private void requestStartSyncAndAddObserver() {
        mSyncManager.requestStartSyncAndAddObserver(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL,
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        SyncNotifyData ndata = (SyncNotifyData) data;
                        if (ndata.mState == SyncNotifyData.State.SYNC_START) {
                            if (ndata.mResult ==
                                    SyncNotifyData.Result.RESULT_NG_ALREDY_STATED) {
                                Toast.makeText(MagazineShelfActivity.this,
                                        R.string.shelf_msg_batch_download_cancel,
                                        Toast.LENGTH_SHORT).show();

                                mSyncManager.deleteObserver(this,
                                        SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
                            }
                        } else {
                            mSyncManager.deleteObserver(this,
                                    SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
                        }
                    }
                }
        );
        Toast.makeText(MagazineShelfActivity.this,
                R.string.shelf_msg_batch_download_start, Toast.LENGTH_SHORT).show();
    }

    private void showNoBatchDownloadContentDlg() {
        MGDialogManager.showSingleBtnAlertDlg(this,
                getString(R.string.shelf_msg_batch_download_no_contents),
                getString(R.string.reader_close), true, null);
    }

    private void showBatchProgressingDownloadContentDlg() {
        MGDialogManager.showSingleBtnAlertDlg(this,
                getString(R.string.shelf_msg_batch_download_progressing),
                getString(R.string.reader_close), true, null);
    }

    private void showBatchCompleteDownloadContentDlg() {
        MGDialogManager.showSingleBtnAlertDlg(this,
                getString(R.string.MGV_DLSV_MSG_SUCCESS),
                getString(R.string.reader_close), true, null);
    }

    /**
     * Builds the batch alert from the item count and a connection warning, adding a space warning
     * when primary storage lacks needSize. It also records that the download alert has been shown
     * for all items.
     */
    private String generateBatchDownloadAlertMessage(List<String> cidList, long needSize) {
        StringBuilder ret = new StringBuilder();
        ret.append(String.format(getString(R.string.shelf_msg_batch_download_dl_count),
                mBookshelfBatchDownload.calculateDownloadContentCount(cidList)));
        ret.append('\n');
        ret.append(getString(R.string.shelf_msg_batch_download_dl_connection_alert));

        if (!MGFileManager.checkPrimaryStorageFreeSize(needSize)) {
            ret.append('\n');
            ret.append(getString(R.string.shelf_msg_batch_download_dl_space_alart));
        }
        StoreUtils.setDownloadAlertDialogShownAll(mDatabaseManager);
        return ret.toString();
    }

    /**
     * Divides by 1024 while the value is above 1024, up to GB. For example, 5,000,000 gives 4882
     * kB and then 4 MB. Exactly 1024 stays "B", because the test is strictly greater.
     */
    private Pair<Integer, String> calculateDispSizeAndUnit(long size) {
        String[] units = {"B", "kB", "MB", "GB"};
        String unitRet = units[0];
        long sizeRet = size;
        for (int i = 1; i < units.length && sizeRet > 1024; i++) {
            sizeRet /= 1024;
            unitRet = units[i];
        }

        return new Pair<Integer, String>((int) sizeRet, unitRet);
    }

    /**
     * Hides every cloud button: the slide layout's and both header copies.
     */
    private void requestTrancformCloundShelfBtn() {
        mPseudoSlideLayout.setCloudBtnVisibility(View.GONE);
        mCloudBtnViewLayoutWithGrid.setVisibility(View.GONE);
        mCloudBtnViewLayoutWithList.setVisibility(View.GONE);
    }

    /**
     * Asks ShelfConfig to show the first sign-in dialog when needed. This happens only in the
     * foreground and not in the sample-book mode that needs no sign-in.
     */
    private void requestShowSignDialog() {
        if (mIsForeground && !MainActivity.isSampleBookWithoutSignInMode(mAccountManager)) {
            ShelfConfig.requestShowSignDialogIfNecessary(this, mDatabaseManager,
                    mAccountManager, FIRST_CONTACT_DATABASE_KEY);
        }
    }

    /**
     * Dismisses the sign-in dialog if ShelfConfig is showing one.
     */
    private void requestDismissSignDialog() {
        ShelfConfig.requestDismissSignDialogIfNecessary();
    }


    /**
     * Static, so account code can empty the shelf when no account is signed in. The visible view
     * is paused while its adapter swaps to the placeholder, and the hidden adapter is swapped
     * without a redraw.
     */
    public static void clearAdapterIfNeed() {
        if (Me != null && TextUtils.isEmpty(Me.mAccountManager.getAccount())) {
            if (Me.mGridView.getVisibility() == View.VISIBLE) {
                Me.mGridView.pause();
                Me.mGridAdapter.setMagazineshelf(Me.mDummyBookshelf);
                Me.mGridView.resume();
                Me.mGridAdapter.notifyDataSetChanged();
                Me.mListAdapter.setBookshelf(Me.mDummyBookshelf);
            } else if (Me.mListView.getVisibility() == View.VISIBLE) {
                Me.mListView.pause();
                Me.mListAdapter.setBookshelf(Me.mDummyBookshelf);
                Me.mListView.resume();
                Me.mListAdapter.notifyDataSetChanged();
                Me.mGridAdapter.setMagazineshelf(Me.mDummyBookshelf);
            } else {
                Me.mGridAdapter.setMagazineshelf(Me.mDummyBookshelf);
                Me.mListAdapter.setBookshelf(Me.mDummyBookshelf);
            }
        }
    }

    /**
     * Looks up the next content id for a content on a worker thread and stores it in both contents
     * tables. A lookup that finds no next content stores "-1".
     */
    private class NextContentTask extends AsyncTask<String, Void, Long> {
        public static final long RESULT_SUCCESS = 0;
        public static final long RESULT_FAIL = -1;
        public static final long RESULT_SUCCESS_TOBECONTINUED = 1;


        protected final Context mContext;

        private String mContentId = null;

        protected String mNextId = null;

        private final String mDevideId;

        public NextContentTask(Context c) {
            mContext = c;
            mDevideId = ((PBApplication) getApplication()).getDeviceId_2();
        }

        @Override
        protected Long doInBackground(String... params) {
            // Without a content id the task fails at once.
            if (params.length == 0) {
                return RESULT_FAIL;
            }

            mContentId = params[0];

            MGConnectionManager.MGResponse ret = MGConnectionManager.connectGetNextContentId(mContext, mContentId,
                    mDevideId);
            if (ret == null) {
                return RESULT_FAIL;
            }

            // A next id is kept only when its item exists, is available in the store list and is
            // not locked. A response state of -1 stores "-1" as the next id and counts as a
            // continuing success.
            int retcode = MGConnectionManager.getResponseStateByCode(ret.code);
            if (retcode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                String nextId = new String(ret.body);

                MGOnlineContentsListItem item = mContentsManager.
                        getContentsListItemByContentIDFromServerIfNecessary(nextId);

                if (item == null ||
                        !StoreUtils.isStoreListContentAvailable(item)
                        || StoreConfig.isLockedContents(item)) {
                    return RESULT_FAIL;
                } else {
                    Log.i("PUBLIS", "Next = " + nextId);
                    mNextId = nextId;
                    return RESULT_SUCCESS;
                }
            } else if (retcode == -1) {
                mNextId = "-1";
                return RESULT_SUCCESS_TOBECONTINUED;
            }
            return RESULT_FAIL;
        }

        @Override
        protected void onPostExecute(Long ret) {
            // Only the two success results write to the database. A failure leaves the stored
            // value unchanged.
            if (ret == RESULT_SUCCESS || ret == RESULT_SUCCESS_TOBECONTINUED) {
                mDatabaseManager.setSubsequentIdForBothContentsTable(mContentId, mNextId);
            }
        }

    }

    /**
     * Returns true only when every open item on the main shelf counts as downloaded. It returns
     * early once the count reaches the list size, and an empty shelf gives false.
     */
    private boolean isDownloadBatchSunccesfull() {
        List<String> cidList = mBookshelfDB.getMainShelf()
                .getCIDListWithRemovingClosedContents();

        int countContentDownloaded = 0;
        for (int i = 0; i < cidList.size(); i++) {
            MGOnlineContentsListItem item = MGContentsManager
                    .getContentsListItemByContentID(cidList.get(i));
            if (checkContentsDownloaded(item) == true) {
                countContentDownloaded++;
                if (countContentDownloaded == cidList.size()) {
                    return true;
                }
            }
        }

        return false;
    }

}
