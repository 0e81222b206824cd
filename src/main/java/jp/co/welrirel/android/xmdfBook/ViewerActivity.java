/*
 * Hosts the reader for one purchased book: onCreate resolves the book record, counts the read, and
 * sets up temporary file paths, an overlay window and tap handling. onStart checks free space and
 * queues decryption of the content on a shared background thread; the completion observer then
 * gets the font ready, and setupViewer opens the book, applies layout and font settings and jumps
 * to the saved position. Pages are served to a virtual pager centred on DEFAULT_PAGE_POSITION:
 * getPageView steps the core with page keys until mCorePosition matches the requested item, and
 * clearPageInfo re-centres the pager after every jump. onStop saves the resume bookmark and queues
 * deletion of the plain files.
 */
package jp.co.welrirel.android.xmdfBook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.ibunko.ReaderSettingsDlg;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MenuInformationLib;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.content.CustomEventReceiver;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.util.BookInfoUtils;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.common.ActivityOrientationController;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.EndFunction;
import com.selletor.ebook.reader.viewer.common.EndFunctionUtils;
import com.selletor.ebook.reader.viewer.common.IndexDialog;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import com.selletor.ebook.reader.viewer.common.ViewMenuUtils;
import com.selletor.ebook.reader.viewer.common.ViewerMenu;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;
import com.selletor.ebook.reader.viewer.ibunko.ReaderMenuGenerator;
import com.selletor.ebook.reader.viewer.xmdf.XmdfUtils;
import com.selletor.ebook.reader.widget.TapAreaIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.PointerStatusInfo;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.app.DialogUtil;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdf.app.view.PageImageView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.XmdfPager;
import jp.co.welrirel.android.xmdf.app.view.XmdfPagerAdapter;
import jp.co.welrirel.android.xmdf.app.view.XmdfViewPager;
import jp.co.welrirel.android.xmdf.depend.XmdfFontInfo;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfLayout;
import jp.co.welrirel.android.xmdfBook.data.ViewerData;

/**
 * XMDF本文Viewer Activity
 */
public class ViewerActivity extends AbstractXmdfActivity implements CustomEventReceiver.CustomEventInterface
{
    /**
     * Debug用Tag
     */
    private static final String TAG = "ViewerActivity:";

    /**
     * メモリアロケーションサイズ
     */
    private static final int HEAP_SIZE = 8 * 512 * 1024;

    /**
     * The four suffixes are the ones checkAvailableFile accepts; ZBF_EXTENSION also names the
     * plain temporary content file and, with ".enc" appended, the encrypted source it is decrypted
     * from.
     */
    public static final String ZBF_EXTENSION = ".zbf";

    public static final String ZBK_EXTENSION = ".zbk";

    public static final String TXT_EXTENSION = ".txt";

    public static final String TEXT_EXTENSION = ".text";
    /**
     * ボタン表示制限2(ページ数による制限)
     */
    private static final int MAX_KOMA = 9999;

    /**
     * ダイアログID
     */
    private static final int DIALOG_ID_BOOKMARK_START = 0;

    /**
     * Dialog ids are passed to showDialog and removeDialog and matched in onPrepareDialog, which
     * sets the preselected choice for ids 0 to 8; only BOOKMARK_START and PASSWORD_INPUT are
     * explicitly removed in this class.
     */
    private static final int DIALOG_ID_PASSWORD_INPUT = 1;

    private static final int DIALOG_ID_BOOKOPEN_ERR = 2;

    private static final int DIALOG_ID_FONT_SIZE_CHANGE = 3;

    private static final int DIALOG_ID_DIRECTION_CHANGE = 4;

    private static final int DIALOG_ID_BOLD_FLAG_CHANGE = 5;

    private static final int DIALOG_ID_RUBY_CHANGE = 6;

    private static final int DIALOG_ID_MAGNIFY_RATE_CHANGE = 7;

    private static final int DIALOG_ID_COLOR_CHANGE = 8;

    private static final int DIALOG_ID_BOOKMARK_JUMP = 9;

    private static final int DIALOG_ID_VIBE_CHANGE = 10;

    private static final int DIALOG_ID_BACKLIGHT_CHANGE = 11;

    /**
     * タップ時にメニュー操作不可で、且つダイアログ表示時はダイアログの表示をしない
     */
    private static final int SHOW_DIALOG_NONE = -1;

    /**
     * 開くのリトライ回数
     */
    private static final int RETRY_MAX_COUNT = 3;

    /**
     * タップ時のメニューの操作が禁止されている場合に、ページ送りを行う最低限の移動量。
     * 移動したピクセル量がX方向の画面幅 x NONE_PAGE_MOVE_THRESHOLD を超えたとき、ページ送りが発生する。
     */
    private static float NONE_PAGE_MOVE_THRESHOLD = 0.05f;

    /**
     * Given to XmdfPager.setOffscreenPageLimit in initializePagerView as the number of off-screen
     * pages kept on each side of the current item.
     */
    public static final int OFFSCREEN_PAGE_LIMIT = 1;

    /**
     * コンテントファイル名
     */
    private volatile String mContentsName = null;

    /**
     * ブックID
     */
    private volatile String mContentId;

    /**
     * パスワード
     */
    private String mPassword = null;

    /**
     * パスワード入力テキスト
     */
    private final EditText mPassWordText = null;

    /**
     * 開くリトライ回数
     */
    private int mOpenRetryCount = 0;

    /**
     * 本文データの処理完了フラグ
     */
    private boolean mIsReadyContents = false;

    /**
     * ビューア起動可能ファイルフラグ
     */
    private boolean mIsAvailable = true;

    /**
     * 基本情報格納クラスオブジェクト
     */
    private BookInfo mBookInfo;

    /**
     * エラーメッセージ表示用ダイアログ
     */
    private AlertDialog mErrorDialog = null;

    /**
     * 初期化済みコンテントコントロール
     */
	private volatile MGPurchaseContentsManager mContentsManager;

    /**
     * 初期化済みファイルコントロール
     */
	private volatile MGFileManager mFileManager;

    /**
     * 初期化済みデータベースコントロールオブジェクト
     */
    private MGDatabaseManager mDatabaseManager;

    /**
     * 初期化済みAccountコントロールオブジェクト
     */
    private MGAccountManager mAccountManager = null;

    /**
     * コンテンツチェック用ユーティリティ
     */
    private volatile ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtilForViewer;

    /**
     * 本文暗号化・復号化用ファイル名
     */
	private volatile String mEncFileName;

    /**
     * ダウンロードマネージャ
     */
    private MGDownloadManager mDownloadManager;

    /**
     * ダウンロードサービスマネージャ
     */
    private MGDownloadServiceManager mDownloadServiceManager;

    /**
     * 端末ID
     */
	private volatile String mDevId;

    /**
     * ネットワークコネクション管理クラス
     */
    private NetworkConnection mNetworkConnection;

    /**
     * 設定コントローラー
     */
    private PublisPreferenceManager mPreferenceManager;

    /**
     * 設定メニュー制御クラス
     */
    private ReaderMenuGenerator mMenuController = null;

    /**
     * 本文暗号化・復号化(copFormat)用ファイル名
     */
	private volatile String mContentsCopName = null;

    /**
     * 本文暗号化・復号化 (udtFormat) 用ファイル名
     */
	private volatile String mContentsUdtName = null;

    /**
     * Serialized bookmark of the current page, refreshed in onPause while a book is open and in
     * onStop; getBookMarkInfoCurrentPos hands it to the bookmark screen, so it is only as fresh as
     * the last pause.
     */
    private String mSavedBookMarkString = null;

    /**
     * -1 until known; restored from the saved instance state or set by saveCurrentPagePos to a
     * cell number for comic-only books or a percent otherwise, and stored with the resume data.
     */
    private int mSavedBookMarkPos = -1;

	/**
	 * Set by selectPage when the pager lands on its last item and reset by clearPageInfo; onPause
	 * reads it, or mLatestPageIsFirst under right binding, to mark the book as finished.
	 */
	private volatile boolean mLatestPageIsEnd = false;

	/**
	 * Counterpart of mLatestPageIsEnd for the pager's first item; under right binding this is the
	 * book's end, which is why onPause picks it then.
	 */
	private volatile boolean mLatestPageIsFirst = false;

	/**
	 * End-of-book dialog; non-null while it exists, cleared when it is cancelled or finishViewer
	 * dismisses it, so requestShowEndFunctionDlg builds a new one only when none is showing.
	 */
	private EndFunction mEndFunction = null;

    /**
     * Created once by requestShowEnqueteDlg and never reset here, so the questionnaire appears at
     * most once per activity instance.
     */
    private EndFunction.Enquete mEnquete = null;

    /**
     * Bound to the main looper; observers that run on the decrypt or font threads post their view
     * work through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the end dialog is requested before EndFunctionUtils has finished preparing; the
     * listener in prepareNextContent replays the request if the reader is still on the last page.
     */
    private boolean mIsStockEndFunctionRequest = false;

    /**
     * From the "isLookInside" extra; in this mode no overlay window is added, the seek bar
     * listener is not attached, the exit dialog replaces the end dialog, next content is not
     * prepared and the book is never marked finished.
     */
    private boolean mIsLookInside;

    /**
     * Created in onCreate; locks and unlocks orientation for the menu and for the end and
     * questionnaire dialogs.
     */
    private ActivityOrientationController mActivityOrientationController = null;

    /**
     * Whether orientation was already locked when an end or questionnaire dialog locked it, so
     * unlockScreenRotateIfNecessary only toggles back a lock it made itself.
     */
    private boolean mLockedRotateBoforeEndFunction = false;

    /** フォント復号完了Observer */
    private Observer mFontDecryptCompObserver = null;

    /**
     * Non-null exactly while this activity's loading dialog is shown; requestShowLoadingDialog
     * creates a dialog only when it is null and requestDismissLoadingDialog nulls it.
     */
    private MGDialogManager mDlgmgr = null;

    /**
     * Detached and re-attached by clearPageInfo so the pager rebuilds every page view from the
     * core after a jump.
     */
    private XmdfPagerAdapter mPagerAdapter;

    /**
     * False until the first clearPageInfo that runs with no asynchronous decode pending; before
     * that getPageView returns null and onPageChanged records neither edges nor percents.
     */
    private boolean mPositionInitialized = false;

    /**
     * Set when clearPageInfo meets an asynchronous decode; onBitmapUpdated then finishes the reset
     * and unlocks page operation.
     */
    private boolean mDelayPositionClear = false;

    /**
     * Set when getPageView had to return a placeholder during an asynchronous decode;
     * onBitmapUpdated clears it and asks the pager to rebuild its views.
     */
    private boolean mDelaySurfaceUpdate = false;

    /**
     * Page of the core expressed in the pager's core-space numbering; reset to
     * DEFAULT_PAGE_POSITION by clearPageInfo and moved by exactly one for each page key sent in
     * getPageView and pullbackCorePosition.
     */
    private int mCorePosition = DEFAULT_PAGE_POSITION;

    /**
     * Core position to percent as reported by onPageChanged; cleared on each reset and seeded with
     * the current rate at the centre, then read by the seek bar code and saveCurrentPagePos. A
     * concurrent map because onPageChanged and readers may run on different threads.
     */
    private final ConcurrentHashMap<Integer, Integer> mPositionToPercentTable = new ConcurrentHashMap<Integer, Integer>();

    private XmdfPager mXmdfPager;

	/**
	 * Set by mOnAsyncDecodeRequestListener when the core begins decoding a page in the background;
	 * getPageView stops stepping as soon as it turns true.
	 */
	private boolean mAsyncDecoding;

    /**
     * Edge flags from the latest onPageChanged; preClearPageInfo resets them before a jump so
     * clearPageInfo sees only what the jump reported.
     */
    private boolean mLatestCorePositionIsFirst;

    private boolean mLatestCorePositionIsEnd;

    /**
     * Recomputed by clearPageInfo; when true the pager-to-core mapping is mirrored and the seek
     * bar runs from right to left.
     */
    private boolean mRightBinding;

    /**
     * False while page operation is locked; taps then fall through the gesture detector and
     * onCreateOptionsMenu creates no menu.
     */
    private boolean mEnablePageOperation = true;

    /**
     * True when the animation setting is neither slide nor curl; the pager then ignores touches
     * and the ACTION_UP branch of mOnPageSurfaceOnTouchListener turns pages by swipe distance.
     */
    private boolean mEnableFlingEvent = false;

    /**
     * Centre of the pager's 0..MAX_VALUE range, 1073741823, leaving about a billion pages on each
     * side before a bound. Under right binding convertPositionToCorePosition maps it to 2147483647
     * - 1073741823 - 1 = 1073741823, so the centre is the same in both numberings.
     */
    public static final int DEFAULT_PAGE_POSITION = Integer.MAX_VALUE / 2;

    /**
     * End bound of the pager until the book's real end is found; getPageCount also reports it.
     */
    private static final int DEFAULT_PAGE_COUNT = Integer.MAX_VALUE;

    private TapAreaIndicator mTapAreaIndicator = null;

    /**
     * Coordinates of the last ACTION_DOWN on a page surface, compared with ACTION_UP in
     * pageScrollWithoutAnimation.
     */
    private final PointF mPointDown = new PointF();

    /**
     * Overlay holding the second seek bar; in normal reading it is added to the WindowManager as
     * its own window in onCreate and removed in onDestroy, and its touches are forwarded to
     * dispatchTouchEvent.
     */
    private RelativeLayout mReadingControl;

    /**
     * Seek bar inside the overlay; shown by onPrepareOptionsMenu and hidden by onOptionsMenuClosed
     * in normal reading.
     */
    private SeekBar mSeekBar2;

    // ビューアーのメニューの非表示処理
    private Runnable mRunnableCloseMenu;

    /**
     * Config key read with a default of true and written false after the first display, so the
     * tap-area indicator is shown once across launches.
     */
    private static final String APP_CONFIG_KEY_SHOW_TAP_PAGE_MOVE_AREA_INDICATOR =
        "show_tap_page_move_area_indicator";

    /**
     * Registered on the decrypt handler while a content decryption is pending; nulled by the
     * observer itself or by requestRemoveContentsFile.
     */
    private Observer mContentsDecryptCompObserver = null;

    /**
     * Waits for the content sync to end before the bookmark list is loaded; unregistered in
     * onDestroy.
     */
    private Observer mSyncManagerObserver = null;

    private SyncManager mSyncManager;

    /**
     * Set once the core refuses the text direction taken from the content's baseline tag;
     * setPageDirection then stops trying.
     */
    private boolean mForceDirectionContents = false;

    /**
     * Prefixed with the content id when put in the saved state, so the saved position belongs to
     * one book.
     */
    private static final String CURRENT_PAGE_POS_KEY = "CurrentPagePos";

    private static final int ACTIVITY_RESULT_REQUEST_CODE_BOOKMARK = 1;

    /**
     * Delay in milliseconds before mRunnableCloseMenu hides the menus; every reschedule first
     * removes the pending one.
     */
    private final int SEEKBAR_HIDE_INTERVAL = 5000;

    /**
     * Measures the options menu; onPrepareOptionsMenu gives it the visible item count and
     * onMenuOpened polls it for the total item height.
     */
    private MenuInformationLib lib;
    private WindowManager mWm = null;
    /**
     * Layout parameters of the overlay window; onMenuOpened shrinks its height so the overlay ends
     * above the options menu.
     */
    private WindowManager.LayoutParams mWmp = new WindowManager.LayoutParams();
    /**
     * Whether orientation was already locked before the menu opened, or the value toggled by the
     * rotation menu item; onOptionsMenuClosed releases the lock only when it is false.
     */
    private boolean mIsMenuLocked = false;

	/**
	 * Handler on the shared decrypt thread; kept across instances so consecutive viewers queue on
	 * one looper.
	 */
	private static ContentsDecryptHandler sContentsDecryptHandler = null;

	/**
	 * This instance's handler; clearDecryptHandler compares it with the static one to decide
	 * whether this viewer may quit the thread.
	 */
	private ContentsDecryptHandler mContentsDecryptHandler = null;

    private ViewerMenu mViewerMenu;

    /**
     * Waits for the last page of the online contents list before next-content preparation; removed
     * in onDestroy.
     */
    private Observer mStartUpObserver;

    /**
     * Stores the read count for cid as a decimal string and commits it. When no table exists yet a
     * new one holding "1" is created whatever count was passed; otherwise the old count plus one
     * is written, e.g. 4 becomes "5".
     */
    private void increaseOfflineCountToPreferences(int oldOfflineCount, String cid)
    {
        CIDPreferenceManager offlineCountPrefManager = new CIDPreferenceManager(this);
        Hashtable<String, String> cidHashOfflineCount = offlineCountPrefManager.getOfflineCountCidHash();
        if (cidHashOfflineCount == null) {
            cidHashOfflineCount = new Hashtable<String, String>();
            cidHashOfflineCount.put(cid, "1");
        } else {
            int newOfflineCount = oldOfflineCount + 1;
            cidHashOfflineCount.put(cid, "" + newOfflineCount);
        }
        offlineCountPrefManager.setOfflineCountCidHashToPref(cidHashOfflineCount);
        offlineCountPrefManager.commitOfflineCount();
    }

    /**
     * Same as the offline counter but for the online table: a missing table starts at "1",
     * otherwise the passed count plus one is stored and committed.
     */
    private void increaseOnlineCountToPreferences(int oldOnlineCount, String cid)
    {
        CIDPreferenceManager onlineCountPrefManager = new CIDPreferenceManager(this);
        Hashtable<String, String> cidHashOnlineCount = onlineCountPrefManager.getOnlineCountCidHash();
        if (cidHashOnlineCount == null) {
            cidHashOnlineCount = new Hashtable<String, String>();
            cidHashOnlineCount.put(cid, "1");
        } else {
            int newOnlineCount = oldOnlineCount + 1;
            cidHashOnlineCount.put(cid, "" + newOnlineCount);
        }
        onlineCountPrefManager.setOnlineCountCidHashToPref(cidHashOnlineCount);
        onlineCountPrefManager.commitOnlineCount();
    }

    /**
     * Returns 0 when there is no table or no entry for cid, otherwise the stored decimal string
     * parsed as an int; a non-numeric entry would throw NumberFormatException.
     */
    private int getOfflineCountPreferences(String cid)
    {
        CIDPreferenceManager offlineCountPrefManager = new CIDPreferenceManager(this);
        Hashtable<String, String> cidHashOfflineCount = offlineCountPrefManager.getOfflineCountCidHash();
        if (cidHashOfflineCount != null && cidHashOfflineCount.get(cid) != null) {
            return Integer.parseInt(cidHashOfflineCount.get(cid));
        }
        return 0;
    }

    /**
     * Online counterpart of getOfflineCountPreferences, with the same 0 default when the table or
     * entry is absent.
     */
    private int getOnlineCountPreferences(String cid)
    {
        CIDPreferenceManager onlineCountPrefManager = new CIDPreferenceManager(this);
        Hashtable<String, String> cidHashOnlineCount = onlineCountPrefManager.getOnlineCountCidHash();
        if (cidHashOnlineCount != null && cidHashOnlineCount.get(cid) != null) {
            return Integer.parseInt(cidHashOnlineCount.get(cid));
        }
        return 0;
    }

    /**
     * requestWindowFeature only takes effect before content is set, so the window flags come
     * before super.onCreate, which runs in the finally block even when setup throws or returns
     * early. Those early returns skip the preference, bookmark and view setup after the try.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	MainActivity.setReadBook(true);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setEnableBookViewOnPasue(false);

			// One decrypt thread serves all viewer instances. It is created once and reused until
			// clearDecryptHandler; each instance posts through its own handler on it.
			if (sContentsDecryptHandler == null) {
				HandlerThread handlerThread = new HandlerThread(
						"ContentsDecryptThread");
				handlerThread.start();
				sContentsDecryptHandler = new ContentsDecryptHandler(
						handlerThread.getLooper());
			} else {
				// A fresh handler object, with its own observer list, is bound to the running
				// looper, so observers registered by an earlier viewer are not notified for this
				// viewer's requests.
				sContentsDecryptHandler = new ContentsDecryptHandler(
						sContentsDecryptHandler.getLooper());
			}
			mContentsDecryptHandler = sContentsDecryptHandler;

            // Managers are shared objects owned by the application, not created per viewer.
            PBApplication app = (PBApplication) getApplication();
            mContentsManager = app.getContentsManager();
            mDatabaseManager = app.getDatabaseManager();
            mFileManager = app.getFileManager();
            mSyncManager = app.getSyncManager();
            mDownloadServiceManager = app.getDownloadServiceManager();
            mDownloadManager = app.getDownloadManager();
            mAccountManager = app.getAccountManager();
            mNetworkConnection = app.getNetworkConnection();
            mPreferenceManager = PublisPreferenceManager.getInstance();

            Intent intent = getIntent();
	        // The content id drives every temporary file name, database lookup and saved-state key
	        // in this class.
	        mContentId = intent.getStringExtra("CONTENT_ID");

            Config config = Config.getInstance();

            // A null book finishes the activity and releases the decrypt thread before returning.
            mBookInfo = getAvailableBookInfo();
            if (mBookInfo == null)
            {
                Log.e("PUBLIS", TAG + "onCreate() mBookInfo == null");
                finish();
                clearDecryptHandler();
                return ;
            }

            // Read counting skips sample books. With no network, a book opened from the magazine
            // tab bumps the offline counter and any other bumps the online counter; with a network
            // the online counter is always bumped.
            Log.d("ReadCount", "ViewerActivity#onCreate => book cid = "+ mBookInfo.getID());
            
            // check sample book when go to viewer
            if (!MainActivity.isSampleBook(mBookInfo.getID())) {
            	//check if network are on 
            	if(!mNetworkConnection.checkConnection(this)){
            
	            	//is offline book
		            if(MainActivity.mLastActivityID == R.id.main_magazine)
		            {
		            	int oldOfflinecount =  getOfflineCountPreferences(mBookInfo.getID());
		            	increaseOfflineCountToPreferences(oldOfflinecount,mBookInfo.getID());
		            	Log.d("ReadCount", "ReaderActivity#onResume => increaseOfflineCountToPreferences");
		            }
		            //is online book
		            else 
		            {
			            int oldOnlineCount =  getOnlineCountPreferences(mBookInfo.getID());
		            	increaseOnlineCountToPreferences(oldOnlineCount,mBookInfo.getID());
		            	Log.d("ReadCount", "ReaderActivity#onResume => increaseOnlineCountToPreferences");		            	
		            }
            	}
            	//is online book
            	else {
		            int oldOnlineCount =  getOnlineCountPreferences(mBookInfo.getID());
	            	increaseOnlineCountToPreferences(oldOnlineCount,mBookInfo.getID());
	            	Log.d("ReadCount", "ViewerActivity#onCreate => increaseOnlineCountToPreferences");		            	

            	}
            }
            // The stored record is read back by initPreference, initBookmark, updateBookmarkList
            // and the index menu, each of which finishes the activity when it is missing.
            mBookInfo.setFullPath(null);
            config.iput("BookInfo", mBookInfo);
            // The plain content and its cop and udt companions live under tmp in the data
            // directory and are removed by ContentsDecryptHandler; the encrypted source is
            // <id>/<id>.zbf.enc.
            mContentsName = MGFileManager.createFileToPathDataDir("tmp/" + mContentId + ZBF_EXTENSION);
            mContentsCopName = MGFileManager.createFileToPathDataDir("tmp/" + mContentId + ".cop");
            mContentsUdtName = MGFileManager.createFileToPathDataDir("tmp/" + mContentId + ".udt");
            mEncFileName = MGFileManager.createFileToPath(mContentId + File.separatorChar
                    + mContentId + ZBF_EXTENSION + ".enc", false);

            // Look-inside mode changes the overlay, menus and end-of-book behaviour throughout the
            // class.
            mIsLookInside = getIntent().getBooleanExtra("isLookInside", false);

            // The device id is key material for decryptContent and is also passed to the
            // end-of-book dialog and its helper.
            mDevId = app.getDeviceId_2();

             mActivityOrientationController = new ActivityOrientationController(this);

            if (mContentsName == null)
            {
                finish();
                clearDecryptHandler();
                return;
            }

            // An unsupported suffix only clears mIsAvailable; loading continues.
            if (!checkAvailableFile(mContentsName))
            {
                mIsAvailable = false;
            }

            //ここでReadingControllの作成
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mReadingControl = (RelativeLayout)inflater.inflate(R.layout.reader_mark, null);
    		// Returning false leaves the event unconsumed by the overlay, while dispatchTouchEvent
    		// still lets the tap-area indicator react to it.
    		mReadingControl.setOnTouchListener(new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				dispatchTouchEvent(event);
    				return false;
    			}
    		});

    		//リーダーではWindowManagerを使ってReadingControlを重ねて表示する
    		if(!mIsLookInside){
    			// A fully transparent application window at top-left, full width and wrap height;
    			// NOT_TOUCH_MODAL lets touches outside it reach the windows behind, and
    			// NOT_FOCUSABLE keeps key input with the activity.
    			mWmp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    			mWmp.alpha = 0;

    			mWmp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    			mWmp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    			mWmp.gravity = Gravity.TOP| Gravity.LEFT;
    			mWmp.width = WindowManager.LayoutParams.FILL_PARENT;
    			mWmp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                mWm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                // The view added here must be removed in onDestroy; the same parameters are reused
                // when the menu resizes it.
                mWm.addView(mReadingControl,mWmp);
                mWm.updateViewLayout(mReadingControl, mWmp);

    		}

    		// The checksum helper finishes the viewer when it reports the content deleted.
    		mContentCheckUtilForViewer = new ContentCheckUtil.ContentCheckUtilForViewer(this, mFileManager, mContentsManager, mContentId);
    		mContentCheckUtilForViewer.setContentCheckUtilListener(
                    new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
                        @Override
                        public void finishDeleted() {
                            finish();
                        }
                    });

            // Any observer left from an earlier start is dropped and deletion of plain files is
            // queued before anything is decrypted; the decrypt queued in onStart sits behind this
            // delete on the same thread.
            requestRemoveContentsFile();

            // Decrypted font data held by XmdfFontInfo is removed before this viewer checks font
            // readiness.
            removeDecryptFont();
            // Needs the device id and checksum helper set above; it prepares the next content and
            // supplies the end and questionnaire dialog data.
            mEndFunctionUtils = new EndFunctionUtils(this, mContentId, mContentsManager, mDatabaseManager, mFileManager, mDevId, mContentCheckUtilForViewer);
            // Handles taps on page surfaces. When page operation is allowed, a tap on an event in
            // the page is passed to the pointer controller; otherwise the tap zone turns the page
            // left or right, and the centre zone opens the menus. When locked it returns false so
            // the surface listener's own handling runs.
            mPageSurfaceGestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener(){
                @Override
    			public boolean onSingleTapUp(MotionEvent e) {
                    boolean result = true;
                    if (mEnablePageOperation) {
                        final Point point = new Point((int)e.getX(), (int)e.getY());
                        final PointerController pointer_controller = getPointerController();
                        final PointerStatusInfo pointer_info = pointer_controller.getPointerStatus(point);
                        // Releasing the pointer may move the core, so it is bracketed by
                        // preClearPageInfo and clearPageInfo to resync the pager.
                        if (pointer_info.getEvent()) {
                            preClearPageInfo();
                            pointer_controller.releasePointer(point);
                            clearPageInfo();
                        } else {
                            // With animation type NONE the pager jumps without a scroll animation.
                            final boolean isNeedScrollAnimation =
                                   ViewerActivity.this.getPageScrollAnimationType() != PageView.AnimationType.NONE.ordinal();
                            final ViewerUtil.TapPageMoveDirection direction = ViewerUtil.computeTapPageMoveDirection(ViewerActivity.this, e.getX(), e.getY());
                            switch(direction) {
                            case LEFT:
                                if (isNeedScrollAnimation) {
                                    mXmdfPager.pageLeft();
                                } else {
                                    mXmdfPager.pageLeftWithoutScroll();
                                }
                                
                                // Landing on the first item or on the item before getEndPage runs
                                // mMoveToNextPageListener, which shows the end or exit dialog only
                                // when that edge is the book's end for the binding.
                                if(mXmdfPager.getCurrentItem() == mXmdfPager.getEndPage() - 1 || mXmdfPager.getCurrentItem() == mXmdfPager.getFirstPage()){
                                	mMoveToNextPageListener.OnMoveToNextPage(mXmdfPager.getCurrentItem());
                                }
                                return result;
                            case RIGHT:
                                if (isNeedScrollAnimation) {
                                    mXmdfPager.pageRight();
                                } else {
                                    mXmdfPager.pageRightWithoutScroll();
                                }
                                
                                if(mXmdfPager.getCurrentItem() == mXmdfPager.getEndPage() - 1 || mXmdfPager.getCurrentItem() == mXmdfPager.getFirstPage()){
                                	mMoveToNextPageListener.OnMoveToNextPage(mXmdfPager.getCurrentItem());
                                }
                                return result;
                            // Any other zone falls through to opening the menus below.
                            default:
                            }
                        }
                        if(ViewerActivity.this.mIsLookInside){
                            // 試し読みの場合はビューアーメニューを表示させる
                		    mViewerMenu.switchShowWithAnimation(true);
                        }
                        openOptionsMenu();
                    } else {
                        result = false;
                    }
                    return result;
    			}

                @Override
    			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    				return false;
    			}
            });
            
        } catch (Exception e) {
            // Setup errors show the error dialog, whose OK button finishes the activity.
            onXmdfException(e);
        } finally {
            try {
				super.onCreate(savedInstanceState);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // The settings screen gets a static reference to this activity, cleared in onDestroy.
        SettingViewerActivity.setActivity(this);
        initPreference();
        initBookmark(savedInstanceState);
		initView();

        // Closes the options menu and hides the viewer menu; posted with SEEKBAR_HIDE_INTERVAL and
        // removed whenever the menus are used again.
        mRunnableCloseMenu = new Runnable() {
            @Override
            public void run() {
                ViewerActivity.this.closeOptionsMenu();
                if (mViewerMenu.isShow()) {
                    mViewerMenu.hideWithAnimation();
                }
            }
		};

        // The overlay seek bar jumps pages only in normal reading; in look-inside mode it stays
        // hidden.
        mSeekBar2 = (SeekBar) mReadingControl.findViewById(R.id.reader_seekbar);
        if(!mIsLookInside){
        	mSeekBar2.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        }
        lib = new MenuInformationLib(this);
    }

    /**
     * In look-inside mode the overlay is hidden and the viewer menu is shown, or its pending hide
     * cancelled, then hidden again after five seconds.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	if(mIsLookInside){
        	mReadingControl.setVisibility(View.GONE);
    		if (mViewerMenu.isShow()) {
                mHandler.removeCallbacks(mRunnableCloseMenu);
            } else {
    			mViewerMenu.showWithAnimation(true);
            }
        	mHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);
    	}
    }
    /**
     * XmdfCore,Dic初期化
     */
    @Override
    protected void initializeXmdfCore()
    {
        // The base core is initialised first so the listener is attached to the decoder it
        // created.
        super.initializeXmdfCore();
        super.setOnAsyncDecodeRequestListener(mOnAsyncDecodeRequestListener);
    }

    /**
     * The viewer menu is laid over the whole content area; its selections go through
     * doMenuItemAction like option items.
     */
    private void initView()
    {
        mViewerMenu = new ViewerMenu(this, mIsLookInside);
        mViewerMenu.setOnViewerMenuListener(mViewerMenuListener);
        addContentView(mViewerMenu.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mViewerMenu.setTitle(mBookInfo.getTitle());
    }

    /**
     * Keeps the record cached in Config only when it belongs to this content and either no fresh
     * record could be built or the fresh one has the same file mode and category; otherwise
     * returns the fresh one, which may be null.
     */
    private BookInfo getAvailableBookInfo()
    {
        final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        final BookInfo newBookInfo = BookInfoUtils.generateBookInfo(mContentId, mDatabaseManager, mContentsManager);
        final BookInfo ret;
        if ((bookInfo == null) || !bookInfo.getID().equals(mContentId)) {
            ret = newBookInfo;
        } else if (newBookInfo == null) {
            ret = bookInfo;
        } else {
            if ((bookInfo.getFileMode() == newBookInfo.getFileMode())
                    && (bookInfo.getCategory() == newBookInfo.getCategory())) {
                ret = bookInfo;
            } else {
                ret = newBookInfo;
            }
        }
        return ret;
    }

    /**
     * Sets the seek bar direction from the binding, resets it to 0 of 100, then shows the current
     * page's percent when the table already has it. The menu auto-show is posted so it runs after
     * the current setup step.
     */
    private void initSeekBar()
    {
		mViewerMenu.setOnSeekBarkChangeListener(mOnSeekBarChangeListener);
		Log.d("SeekBarLog", "initSeekBar called");
		BookInfo.PageDirection pageDirection = isRightBinding() ? BookInfo.PageDirection.TO_RIGHT
				: BookInfo.PageDirection.TO_LEFT;

		mViewerMenu.updateSeekBarDirection(pageDirection);
		mViewerMenu.updateSeekBar(0, 100);
		// Table keys are core positions, so the pager item is mapped first.
		Integer percent = mPositionToPercentTable.get(convertPositionToCorePosition(mXmdfPager
				.getCurrentItem()));
        if (percent != null) {
            updateSeekBar(percent);
    		closeOptionsMenu();
        }
		if (XmdfUtils.isNeedAutoShowViewerMenu())
        {
			mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    openOptionsMenu();
                }
            });
        }
		Log.d("SeekBarLog", "initSeekBar ended");
	}

	/**
	 * Reads the content's first baseline tag; a value starting with "vertical" selects vertical
	 * text. The direction is applied when it differs, then read back, and if the core still
	 * disagrees mForceDirectionContents stops further attempts. getPageView calls it before and
	 * after each page key.
	 */
	private void setPageDirection()
    {
        if (mForceDirectionContents)
        {
            // 方向を設定できなかったコンテンツでは以降の判定を行わない
            return;
        }

        final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(mContentId);
        if (item != null) {
            final MGOnlineContentsListItem.TagGroupInfo[] list = item.getTagGroupInfos(SLIM_CONFIG.TagGroupType.BASELINE);
            if(list != null) {
                final String baseline = list[0].mTagItem;
                final FontInfo _fontInfo = getFontInfo();
                final boolean isVertical = baseline.startsWith("vertical");
                if (_fontInfo.getDirection() != isVertical) {
                    _fontInfo.setDirection(isVertical);
                    setFontInfo(_fontInfo);
                }
                final FontInfo _fontInfo2 = getFontInfo();

                if (_fontInfo2.getDirection() != isVertical)
                {
                    mForceDirectionContents = true;
                }
            }
        }
	}

	/**
	 * A baseline tag ending in "right" means right binding; without a contents-list item or tag,
	 * vertical text direction is taken as right binding instead.
	 */
	private boolean isRightBinding()
    {
        final MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(mContentId);
        final boolean isRightBinding;
        if (item == null) {
            isRightBinding = getFontInfo().getDirection();
        } else {
            final MGOnlineContentsListItem.TagGroupInfo[] list = item.getTagGroupInfos(SLIM_CONFIG.TagGroupType.BASELINE);
            if (list == null) {
                isRightBinding = getFontInfo().getDirection();
            } else {
                final String baseline = list[0].mTagItem;
                isRightBinding = baseline.endsWith("right");
            }
        }
        return isRightBinding;
	}

    /**
     * The indicator is created and sized once, then the config flag is stored false so later
     * launches skip it.
     */
    private void showTapPageMoveAreaIndicatorIfNecessary()
    {
        final Config cfg = Config.getInstance();
        final boolean showTapPageMoveAreaIndicator = cfg.GBool(APP_CONFIG_KEY_SHOW_TAP_PAGE_MOVE_AREA_INDICATOR, true);
        if (showTapPageMoveAreaIndicator) {
            if (mTapAreaIndicator == null) {
                mTapAreaIndicator = new TapAreaIndicator(this);
                mTapAreaIndicator.loadSize(this);
            }
            mTapAreaIndicator.showWithAnimation(this, true, true);
            cfg.PBool(APP_CONFIG_KEY_SHOW_TAP_PAGE_MOVE_AREA_INDICATOR, false);
        }
	}

	/**
	 * Tears the indicator down without animation; onPause calls it so it does not outlive the
	 * visible screen.
	 */
	private void dismissTapPageMoveAreaIndicatorIfNecessary()
    {
        if (mTapAreaIndicator != null) {
            mTapAreaIndicator.finalizeTapAreaIndicator();
            mTapAreaIndicator = null;
        }
	}

	/**
	 * ACTION_UP and ACTION_MOVE fade the indicator out; other actions, including ACTION_DOWN,
	 * leave it on screen.
	 */
	private void dismissTapAreaIndicatorAndDialog(MotionEvent event)
    {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// タップ終了時または移動時にタップエリア表示を非表示化する。
			if (mTapAreaIndicator != null) {
				mTapAreaIndicator.finalizeTapAreaIndicatorWithAnimation();
			}
			break;
		}

	}
    
    /**
     * 画面がタッチされた時にタップエリア表示を消去する
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){

    	// Every touch, including those forwarded from the overlay window, passes through the
    	// indicator check before normal dispatch.
    	dismissTapAreaIndicatorAndDialog(ev);
        return super.dispatchTouchEvent(ev);

    }



    /**
     * The overlay window added in onCreate is removed here, then static references and observers
     * registered in onCreate and initPreference are released, config is written and the pending
     * menu hide is cancelled.
     */
    @Override
    protected void onDestroy() {
        mWm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (!mIsLookInside && mReadingControl != null){
            mWm.removeView(mReadingControl);
        }
    	BookMarkDialog.setBookMarkManageActivityParam(null, null, null, null, null);
        SettingViewerActivity.setActivity(null);
        mPreferenceManager.deleteObserver(mPreferenceObserver);
        mPreferenceManager.clearBookInfo();
        mContentsManager.deleteObserver(mStartUpObserver);
        mSyncManager.deleteObserver(mSyncManagerObserver, SyncConfig.SyncType.CONTENT);
        saveConfig();
        mHandler.removeCallbacks(mRunnableCloseMenu);
        super.onDestroy();
    }

    /**
     * True only for a non-null name ending in one of the four suffixes, e.g. "a.zbf" or "b.text"
     * pass and "c.pdf" fails.
     */
    private static boolean checkAvailableFile(String contentsName)
    {
        return ((contentsName != null)
                && (contentsName.endsWith(ViewerActivity.ZBK_EXTENSION)
                        || contentsName.endsWith(ViewerActivity.ZBF_EXTENSION)
                        || contentsName.endsWith(ViewerActivity.TXT_EXTENSION)
                        || contentsName.endsWith(ViewerActivity.TEXT_EXTENSION)));
    }

    /**
     * Bookを開く
     */
    private void bookOpen() throws RuntimeException, IllegalBookException
    {

        // An empty book-config table gets default font settings before the first open. A
        // SecurityException counts a failed attempt: the first two re-show the password dialog and
        // the third finishes the activity; other runtime errors are logged and rethrown.
        try
        {
            T_BookConfig bookconfig = DaoFactory.getInstance(this).getBookConfig();
            if (bookconfig.getCount() == 0)
            {
                setDefaultFontInfo();
            }
            bookOpen(mContentsName, mPassword, null, 0);
        }
        catch (SecurityException e)
        {
            if (++mOpenRetryCount >= RETRY_MAX_COUNT)
            {
                finish();
            }
            else
            {
                showPasswordDialog();
            }
        } catch (RuntimeException re)
        {
            re.printStackTrace();
            throw re;
        }
    }

    /**
     * SimpleBookInfoの取得
     */
    private SimpleBookInfo getSimpleBookInfo() throws IllegalBookException
    {
        // Any runtime failure reading the book header becomes IllegalBookException.
        try
        {
            return getSimpleBookInfo(mContentsName);
        } catch (RuntimeException re)
        {
            re.printStackTrace();
            throw new IllegalBookException();
        }
    }

    /**
     * デフォルトのフォント設定
     */
    private void setDefaultFontInfo()
    {
        // Defaults: size 25, not bold, direction true, ruby on, line and char pitch and margin 2,
        // black text with a background derived by ViewerData, magnify and telop rate 100,
        // vibration and backlight on.
        T_BookConfig bookconfig = DaoFactory.getInstance(this).getBookConfig();
        bookconfig.insert(T_BookConfig.KEY_SIZE, Integer.valueOf(25));
        bookconfig.insert(T_BookConfig.KEY_BOLD, false);
        bookconfig.insert(T_BookConfig.KEY_DIRECTION, true);
        bookconfig.insert(T_BookConfig.KEY_RUBY, true);
        bookconfig.insert(T_BookConfig.KEY_LINE_PICTCH, Integer.valueOf(2));
        bookconfig.insert(T_BookConfig.KEY_CHAR_PITCH, Integer.valueOf(2));
        bookconfig.insert(T_BookConfig.KEY_MARGIN, Integer.valueOf(2));
        bookconfig.insert(T_BookConfig.KEY_FG_COLOR, Integer.valueOf(0xFF000000));
        bookconfig.insert(T_BookConfig.KEY_BG_COLOR, ViewerData.getBgColor(0xFF000000));
        bookconfig.insert(T_BookConfig.KEY_MAGNIFY, Integer.valueOf(100));
        bookconfig.insert(T_BookConfig.KEY_TELOP_RATE, Integer.valueOf(100));
        bookconfig.insert(T_BookConfig.KEY_HARDWARE_VIB, true);
        bookconfig.insert(T_BookConfig.KEY_BACKLIGHT, true);
    }

    /**
     * パスワード認証Dialog表示
     */
    private void showStartDialog() throws RuntimeException, IllegalBookException
    {
        // Starting a book means the same font-ready and password check as showPasswordDialog.
        showPasswordDialog();
    }

    /**
     * パスワード認証Dialog表示
     */
    private void showPasswordDialog() throws RuntimeException, IllegalBookException
    {
        // Does nothing unless the chosen font is READY. ZBK files open directly; otherwise protect
        // type 2 shows the password dialog and any other type opens at once.
        removeDialog(DIALOG_ID_BOOKMARK_START);
        XmdfFontInfo.FontDecryptStatus fontstatus
                = getFontDecryptStatus(getFontTypeFromSettings());
        if ( fontstatus == XmdfFontInfo.FontDecryptStatus.READY)
        {
             if (XmdfUIBase.checkZBKFile(mContentsName))
             {
                  bookOpen();
             }
             else
             {
                 SimpleBookInfo _simplebook = getSimpleBookInfo();
                 switch (_simplebook.getProtectType())
                 {
                     case 2:
                         showDialog(DIALOG_ID_PASSWORD_INPUT);
                         break;
                     default:
                         bookOpen();
                         break;
                 }
             }
        }
    }

    /**
     * Keys are ignored while another window, such as a dialog, has focus; shortcut errors show the
     * error dialog and the key still goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // ウィンドウがフォーカスを持たない場合は処理しない
            if (!hasWindowFocus()) {
                return super.onKeyDown(keyCode, event);
            }
            if (executeShortcut(keyCode, event))
            {
                return true;
            }

        } catch (Exception e) {
            onXmdfException(e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only with Alt held: Up and Down jump to the top or end when page jumps are allowed,
     * bracketed by the reset pair; Left and Right send page keys on comic pages, Right as page up.
     * Anything else returns false.
     */
    private boolean executeShortcut(int keyCode, KeyEvent event)
    {
        if(event.isAltPressed())
        {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(isEnablePageJump())
				{
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						preClearPageInfo();
						getPageController().jumpToTop();
						clearPageInfo();
						return true;
					}
					preClearPageInfo();
					getPageController().jumpToEnd();
					clearPageInfo();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(isShowingComicPage())
				{
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						getKeyController().pressPageUpKey(false, true);
						return true;
					}
					getKeyController().pressPageDownKey(false, true);
					return true;
				}
				break;
			default:
				break;
			}
		}
        return false;
    }

    /**
     * Observer処理
     */
    private class FontDecryptOvserver implements Observer
    {
        /**
         * Runs where XmdfFontInfo notifies. Notices for other fonts are ignored; the matching one
         * unregisters this observer. Success posts setupViewer to the main thread; failure picks
         * an out-of-space message for internal or external storage, depending on where the font
         * data lives, or a generic one.
         */
        @Override
        public void update(Observable observable, Object data) {
            if ( isFinishingActivity() ) {
                return;
            }
            XmdfFontInfo.FontDecryptResultNotify
                    result_notify = (XmdfFontInfo.FontDecryptResultNotify)data;
            String fontname = result_notify.mFontName;
            XmdfFontInfo.FontDecryptResult fontdecryptresult
                    = result_notify.mFontDecryptResult;
            String target_fontname = getFontTypeFromSettings();

            if ( fontname.equals(target_fontname) ) {
                observable.deleteObserver(this);
            } else {
                return;
            }

            if (fontdecryptresult == XmdfFontInfo.FontDecryptResult.RESULT_COMPLETE) {
                // フォントの復号化が完了したのでViewer起動を行う
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewerActivity.this.setupViewer();
                    }
                });
            } else {
                // フォントの復号化で失敗
                int msg_id = R.string.error_reader;

                if (fontdecryptresult
                        == XmdfFontInfo.FontDecryptResult.RESULT_FAILED_EMPTYSPACE) {
                    // フォント復号失敗要因が内部ストレージの空きなのかSDカードの空きなのかで
                    // メッセージを分ける。
                    if (isSavedFontDataToDataDir(fontname)) {
                        msg_id = R.string.reader_no_internal_disk_space;
                    } else {
                        msg_id = R.string.reader_no_disk_space;
                    }
                }
                requestDismissLoadingDialog();
                requestShowErrorDialog(msg_id);
            }
        }
    }

    private class ContentsDecryptCompleteObserver implements Observer
    {
        /**
         * One-shot: it unregisters first, and runs on the decrypt thread because the notice comes
         * from handleMessage. If the contents list is still loading, next-content preparation
         * waits for its last page; font preparation is posted to the main thread either way.
         */
        @Override
        public void update(Observable observable, Object data)
        {
        	observable.deleteObserver(this);
        	mContentsDecryptCompObserver = null;
            if (isFinishingActivity()) {
                return;
            }
            if ( mContentsManager.isStartupOnlineContentsList() ) {
                mContentsManager.addObserver(mStartUpObserver = new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        final ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                        if ((info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
                                && info.mContentsListReceivedInfo.mIsLastPageReceived) {
                            mStartUpObserver = null;
                            observable.deleteObserver(this);
                            prepareNextContent();
                        }
                    }
                });
            }
            else
            {
                prepareNextContent();
            }
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    prepareFontAsync();
                }
            });
        }
    }

    /**
     * The resume string is turned into a bookmark and jumped to, inside the reset pair so the
     * pager re-centres on the new page.
     */
    private void loadResumeData()
    {
        final MGDatabaseManager.ResumePageData data = ViewerUtil.getResumePageWithEx(mDatabaseManager, mIsLookInside, mContentId);
        final String bookMarkStr = data.getPageRef();
        final BookMark _bookMark = BookMarkConverter.convertStringToBookMark(bookMarkStr);
        preClearPageInfo();
        getPageController().jumpToBookMark(_bookMark);
        clearPageInfo();
    }

    /**
     * Unregistering first keeps a decryption that finishes later from reaching this viewer;
     * contents are marked not ready and deletion is queued, replacing any delete already waiting.
     */
    private void requestRemoveContentsFile()
    {
    	if ( mContentsDecryptCompObserver != null )
    	{
    		mContentsDecryptHandler.unregistContentsDecryptObserver(mContentsDecryptCompObserver);
    		mContentsDecryptCompObserver = null;
    	}
    	mIsReadyContents = false;
    	if(mContentsDecryptHandler != null)
    	{
    		mContentsDecryptHandler.requestDeleteDecryptContents();
    	}
    }

    /**
     * An IOException counts as a failed checksum.
     */
    private boolean isValidContentDecrypt()
    {
        try {
            return mContentCheckUtilForViewer.checkSumWithError(mEncFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the decrypt thread. Only a valid encrypted file is decrypted, and only when the
     * plain file is absent, so an existing plain file is reused; the license and device id bytes
     * are handed to the native decryptor.
     */
    private void decryptContent()
    {
        // コンテンツの復号を行う
        if (isValidContentDecrypt()) {
            if (!MGFileManager.existFile(mContentsName)) {
				byte[] license = MGPurchaseContentsManager
						.loadLicenseRawFile(mContentId);
                MGNativeManager.DecryptContentData(license, mDevId.getBytes(), mEncFileName, mContentsName);
            }
        }
    }

    private void removeDecryptFont()
    {
        XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
        fontinfo.removeDecryptFont();
    }

    // フォント復号化の状態を取得する
    private XmdfFontInfo.FontDecryptStatus getFontDecryptStatus(String fontname)
    {
        XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();

        XmdfFontInfo.FontDecryptStatus decrypt_status
                = fontinfo.isReadyUseFont(fontname);

        return decrypt_status;
    }

    // フォントの復号化を行う必要があるかどうかの判定とフォントの復号化に対するObsever登録を行う
    // フォントの復号化に対するObsever登録が終わったどうかを返す
    private boolean prepareUseFontIfNessesary(String fontname, Observer observer) {
        boolean ret = true;

        XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();

        XmdfFontInfo.FontDecryptStatus decrypt_status
                = getFontDecryptStatus(fontname);

        switch (decrypt_status) {
            // NOREADY falls through to DECRYPTING on purpose. The observer is registered before
            // decryption is requested, since a missing font is reported at once from the thread
            // (a second registration is ignored). The method returns true when the caller must
            // wait for the observer, and false when the font is ready or has any other status.
            case NOREADY:
                // フォント復号化の要求は一度だけでよい
                setFontNameToXmdfFontInfo(fontname);
                fontinfo.registDecryptFontObserver(observer);
                fontinfo.requestDecryptFont();
            case DECRYPTING:
                // Obseverの登録
                fontinfo.registDecryptFontObserver(observer);
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Returns the chosen font as XmdfFontInfo names it and notifies it: the setting (a font path,
     * falling back to the system config's) is handed to XmdfFontInfo, which takes it as Mincho or
     * Gothic.
     */
    private String getFontTypeFromSettings()
    {
        Config _config = Config.getInstance();
        CustomConfig _cfg = (CustomConfig) _config.iget("syscfg", null);
        String font_path = _cfg.getFontPath();
        setFontNameToXmdfFontInfo(_config.GString("fontname", font_path));
        return XmdfFontInfo.getInstace().getFontName();
    }

    private void setFontNameToXmdfFontInfo(String font_name) {
        XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
        fontinfo.setFontName(font_name);
    }

    /**
     * Decides by path prefix whether the font data lives under the system data directory; used for
     * the choice of out-of-space message and for the internal size estimate.
     */
    private boolean isSavedFontDataToDataDir(String fontname) {
        XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
        final String datapath = fontinfo.getFontDataPath(fontname);

        return datapath.startsWith(Environment.getDataDirectory().getAbsolutePath());
    }

    private long getFontDataFileSize(String fontname) {
        XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
        return MGFileManager.getFileSize(fontinfo.getFontDataPath(fontname));
    }

    /**
     * Finishes when no book record is stored. Otherwise ensures a system config exists (default
     * aozora settings), stores the converted font size as a Float under "fontsize" and registers
     * the preference observer. The update calls that follow need mXmdfPager, set by
     * initializePagerView.
     */
    private void initPreference()
    {
        BookInfo _bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        if (_bookInfo == null)
        {
            finish();
        }
        else
        {
            Config _config = Config.getInstance();
            CustomConfig _cfg = (CustomConfig) _config.iget("syscfg", null);
            if (_cfg == null)
            {
                _cfg = new CustomConfig();
                _cfg.setDefaultValue(this, BookInfo.FileMode.FILEMODE_AOZORA);
                _config.iput("syscfg", _cfg);
            }
            BookInfo.FileMode _fileMode = BookInfo.FileMode.FILEMODE_AOZORA;
            mPreferenceManager.switchFontInfo(_fileMode);
            _config.PFloat("fontsize", _cfg.getConvertedFontSize(getResources(), BookInfo.getFontUnitType(_fileMode)));
            mPreferenceManager.setBookInfo(_bookInfo);
            mPreferenceManager.addObserver(mPreferenceObserver);
            
            updatePageScrollAnimationSetting();
            updatePageScrollDurationSetting();
            updateBrightnessSetting();
            setDisableTapScrollForce(true);

        }
	}

    /**
     * Reacts to settings changes; the notice carries a setting key's resource id as text. Font
     * changes may need a font decryption, size changes re-layout at once, and animation and speed
     * changes reconfigure the pager.
     */
    private final Observer mPreferenceObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data)
        {
            if (observable instanceof PublisPreferenceManager)
            {
                final int prefKey = Integer.parseInt(data.toString());
                switch(prefKey)
                {
                case R.string.setting_key_font:
                    {                        
                        // A pending observer means a font change is already in flight, so further
                        // font changes are ignored until it finishes.
                        if (mFontDecryptCompObserver == null) {
                            final String currentFontName = getFontTypeFromSettings();
                            mFontDecryptCompObserver
                                    = new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    if (isFinishingActivity()) {
                                        return;
                                    }
                                    final XmdfFontInfo.FontDecryptResultNotify notify
                                            = (XmdfFontInfo.FontDecryptResultNotify) data;
                                    final String fontname = notify.mFontName;
                                    final XmdfFontInfo.FontDecryptResult result = notify.mFontDecryptResult;

                                    // Only the notice for the currently chosen font counts; the
                                    // check re-reads the setting, so a font changed again
                                    // meanwhile is waited for instead.
                                    if (fontname.equals(getFontTypeFromSettings())) {
                                        observable.deleteObserver(this);

                                        if (result == XmdfFontInfo.FontDecryptResult.RESULT_COMPLETE) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isFinishingActivity()) {
                                                        return ;
                                                    }
                                                    preClearPageInfo();
                                                    loadFontTypeSetting();
                                                    mFontDecryptCompObserver = null;
                                                    requestDismissLoadingDialog();
                                                    clearPageInfo();
                                                }
                                            });
                                        } else {
                                            int msgId = R.string.error_reader;
                                            if (result == XmdfFontInfo.FontDecryptResult.RESULT_FAILED_EMPTYSPACE) {
                                                if (isSavedFontDataToDataDir(fontname)) {
                                                    msgId = R.string.reader_no_internal_disk_space;
                                                } else {
                                                    msgId = R.string.reader_no_disk_space;
                                                }
                                            }
                                            // On failure the settings screen is closed by
                                            // broadcast before the error dialog, whose OK finishes
                                            // this viewer.
                                            requestFinishSettingActivity();
                                            requestShowErrorDialog(msgId);
                                        }
                                    }
                                }
                            };

                            // True means the loading dialog stays up until the observer reports;
                            // false means the font is usable now and is applied immediately.
                            final boolean fontDecrypting
                                = prepareUseFontIfNessesary(currentFontName, mFontDecryptCompObserver);

                            if ( fontDecrypting ) {
                                requestShowLoadingDialog(false);
                            } else {
                                mFontDecryptCompObserver = null;
                                loadFontTypeSetting();
                                clearPageInfo();
                            }
                        }
                    } break;

                // Re-laying out moves the core, so the pager is reset around it.
                case R.string.setting_key_fontsize:
                    {
                        preClearPageInfo();
                        loadFontSetting();
                        clearPageInfo();
                    }
                    break;

                case R.string.setting_key_page_animation:
                    {
                        updatePageScrollAnimationSetting();
                    }
                    break;

                case R.string.setting_key_slide_speed:
                    {
                        updatePageScrollDurationSetting();
                    }
                    break;

                default:
                    /*
                     * Nothing to do.
                     */
                    break;
                }
            }
        }
    };

    /**
     * Uses the "nobel_brightness" percent, e.g. 50 gives 0.5; a result of 0 or below becomes 0.01
     * so the window keeps a small positive brightness.
     */
    private void updateBrightnessSetting()
    {
		Config config = Config.getInstance();
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = config.GInt("nobel_brightness", ViewerUtil.getDefaultBrightness()) / 100.0f;
        if (lp.screenBrightness <= 0) {
            lp.screenBrightness = 0.01f;
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Reads "slideanimspeed", falling back to the normal speed resource.
     */
    private void updatePageScrollDurationSetting()
    {
        Config config = Config.getInstance();
        int duration = config.GInt("slideanimspeed",
                getApplicationContext().getResources().getInteger(R.integer.viewer_pageanim_speed_normal));
        mXmdfPager.setScrollDuration(duration);
    }

    /**
     * Slide and curl let the pager handle swipes itself; any other type, including none, turns
     * pager touch off and lets the surface listener turn pages on ACTION_UP.
     */
    private void updatePageScrollAnimationSetting()
    {
        final int animationType = getPageScrollAnimationType();
        if ((animationType != PageView.AnimationType.SLIDE.ordinal())
                && (animationType != PageView.AnimationType.CURL.ordinal())) {
            mEnableFlingEvent = true;
            mXmdfPager.setEnableTouchEvent(false);
        } else {
            mEnableFlingEvent = false;
            mXmdfPager.setEnableTouchEvent(true);
        }
    }

    /**
     * Stops page turning while the core is busy; unlockPageOperation restores it.
     */
    private void lockPageOperation()
    {
        mEnablePageOperation = false;
        mXmdfPager.setEnableTouchEvent(false);
    }

    /**
     * The core is pulled back to the current item before turning is re-enabled, and pager touch is
     * restored from the animation setting rather than simply switched on.
     */
    private void unlockPageOperation()
    {
        pullbackCorePosition();
        mEnablePageOperation = true;
        updatePageScrollAnimationSetting();
    }

    /**
     * A fresh settings dialog object is used only to map the selected button to an animation type
     * ordinal.
     */
    private int getPageScrollAnimationType()
    {
        final ReaderSettingsDlg readerSettingsDlg = new ReaderSettingsDlg();
        final int resId = readerSettingsDlg.getButtonSetOperPaIdByAnimationType();
        return readerSettingsDlg.getAnimationTypeByButtonId(resId);
    }

    // オープン時の情報更新
    private void loadSettings() {
        // Size is applied before the font name, both on the same FontInfo round trip.
        loadFontSetting();
        loadFontTypeSetting();
    }

    private void loadFontSetting()
    {
        Config _config = Config.getInstance();
        FontInfo _fontInfo = getFontInfo();
        // The size was stored as a Float by initPreference and is truncated to the int index, e.g.
        // 25.7f gives 25.
        _fontInfo.setCharSizeIndex((int) ((Float) _config.iget("fontsize", _fontInfo.getCharSizeIndex())).floatValue());
        setFontInfo(_fontInfo);
    }

    private void loadFontTypeSetting()
    {
        // The name from settings is pushed into XmdfFontInfo and the core's FontInfo so both
        // agree.
        String font_name = getFontTypeFromSettings();
        setFontNameToXmdfFontInfo(font_name);
        FontInfo _fontInfo = getFontInfo();
        _fontInfo.setFontName(font_name);
        setFontInfo(_fontInfo);
    }

    /**
     * Loads the size, pitch, margin and line-pitch tables, then uses one column in portrait and
     * two in landscape.
     */
    private void initLayoutSetting()
    {
        FontInfo _fontInfo = getFontInfo();
        _fontInfo.setLtxFontSizeDataInfo(XmdfUIBase.getFontSizeList());
        _fontInfo.setLtxCharPitchDataInfo(XmdfUIBase.getCharPitchList());
        _fontInfo.setLtxMarginDataInfo(XmdfUIBase.getMarginList());
        _fontInfo.setLtxLinePitchDataInfo(XmdfUIBase.getLinePitchList());
        final boolean portrait = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            _fontInfo.setColumnSetting(1, false);
        } else {
            _fontInfo.setColumnSetting(2, true);
        }
        setFontInfo(_fontInfo);
    }

    /**
     * Snapshots the bookmark while a book is open and writes config. The finished flag uses the
     * book-end edge for the binding and is never set in look-inside mode. A finishing activity
     * also drops the font observer and loading dialog, and the menus are closed at once.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        dismissTapPageMoveAreaIndicatorIfNecessary();
        
        if(isOpenBook()){
        	
            BookMark _bookMark = getBookMark();
	        mSavedBookMarkString = BookMarkConverter
	                .convertBookMarkToString(_bookMark);

        }
        saveConfig();

        // Example: under right binding, leaving on the pager's first item marks the book finished;
        // under left binding the last item does.
        final boolean isEndPage = mRightBinding ? mLatestPageIsFirst : mLatestPageIsEnd;
        mDatabaseManager.setFinishReadingSafe(mContentId, !mIsLookInside && isEndPage);

        if (isFinishing()) {
            if (mFontDecryptCompObserver != null) {
                XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
                fontinfo.unregistDecryptFontObserver(mFontDecryptCompObserver);
                mFontDecryptCompObserver = null;
            }
        	requestDismissLoadingDialog();
        }
        
      	mRunnableCloseMenu.run();

    }

    /**
     * Saves the resume bookmark, drops the font observer and loading dialog and resets the static
     * font and layout state; errors there are reported but the config write, plain-file deletion
     * and font removal still run. The shared thread is released only when finishing.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        try {
            saveCurrentPageBookMark();

            if ( mFontDecryptCompObserver != null ) {
                XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
                fontinfo.unregistDecryptFontObserver(mFontDecryptCompObserver);
                mFontDecryptCompObserver = null;
            }

            requestDismissLoadingDialog();

            XmdfFontInfo.init();
            XmdfLayout.init();
        } catch (Exception e) {
            onXmdfException(e);
        }
		saveConfig();
        requestRemoveContentsFile();
        removeDecryptFont();
		
		if (isFinishing()) {
			clearDecryptHandler();
		}
    }

	/**
	 * Skips setup while an error dialog is up or storage is short. Decryption is queued when the
	 * encrypted file passes its checksum; otherwise font preparation runs directly.
	 */
	@Override
    protected void onStart()
    {
        super.onStart();

        if (mErrorDialog != null
                && MGDialogManager.isShowingAnyDialog())
        {
            return;
        }
        // コンテントファイルの空き容量チェック
        if (!checkContentEnoughFreeSize()) {
            return ;
        }

        try {
            requestShowLoadingDialog(true);
            boolean isAsyncContentSetup = prepareContentSetupAsync();
            
            if ( isAsyncContentSetup == false ) {
                prepareFontAsync();
            }
        } catch (Exception e) {
            requestDismissLoadingDialog();
            onXmdfException(e);
        }
    }

	/**
	 * Quits the shared thread once its queued work is done and clears the field so the next
	 * onCreate starts a new one, unless a newer viewer already uses it. Called only when the
	 * activity is finishing or fails to start.
	 */
	private void clearDecryptHandler() {
		if (sContentsDecryptHandler != null && sContentsDecryptHandler == mContentsDecryptHandler) {
			final Looper looper = sContentsDecryptHandler.getLooper();
			sContentsDecryptHandler.post(new Runnable() {
				@Override
				public void run() {
					looper.quit();
				}
			});
			sContentsDecryptHandler = null;
		}
	}

    /**
     * Counts internal bytes still needed: the encrypted file's size when the plain copy does not
     * exist yet, plus the font data size when an unready font lives in the data directory. A font
     * stored elsewhere is checked against its own storage, e.g. a 3 MB book and 5 MB internal font
     * need 8 MB.
     */
    private boolean checkContentEnoughFreeSize()
    {
        long useSize = 0;
        if (!MGFileManager.existFile(mContentsName))
        {
            useSize += MGFileManager.getFileSize(mEncFileName);
        }

        String fontname = getFontTypeFromSettings();
		if (getFontDecryptStatus(fontname) != XmdfFontInfo.FontDecryptStatus.READY) {
            if (isSavedFontDataToDataDir(fontname)) {
                useSize += getFontDataFileSize(fontname);
            } else {
				if (MGFileManager.getStorageFreeSizeToPath(fontname) < getFontDataFileSize(fontname)) {
                    requestShowErrorDialog(R.string.reader_no_disk_space);
                    return false;
                }
            }
        }

        if (!MGFileManager.checkDataFreeSize(useSize)) {
            requestShowErrorDialog(R.string.reader_no_internal_disk_space);
            return false;
        }
        return true;
    }

    /**
     * Returns false, queueing nothing, when the checksum fails. Otherwise the observer is created
     * once and reused, and the decrypt request replaces any one still queued.
     */
    private boolean prepareContentSetupAsync()
    {
        if (!isValidContentDecrypt()) {
            return false;
        }
        if (mContentsDecryptCompObserver == null) {
            mContentsDecryptCompObserver = new ContentsDecryptCompleteObserver();
        }
		mContentsDecryptHandler
				.registContentsDecryptObserver(mContentsDecryptCompObserver);
		mContentsDecryptHandler.requestCreateDecryptContents();
        return true;
    }

    /**
     * With the book already open only the start and password dialogs are removed before setup is
     * posted. While a font observer is pending it returns, since that observer will post setup;
     * otherwise it registers a new observer and posts setup at once when no font decryption is
     * needed.
     */
    private void prepareFontAsync()
    {
        if ( isFinishingActivity() ) {
            return;
        }
        boolean font_decrypting = false;
        if ( isOpenBook()) {
            removeDialog(DIALOG_ID_BOOKMARK_START);
            removeDialog(DIALOG_ID_PASSWORD_INPUT);
        } else {
            if ( mFontDecryptCompObserver != null ) {
                return;
            } else {
                // フォント復号済みであれば Viewerのセットアップ処理
                XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
                fontinfo.unregistDecryptFontObserver(mFontDecryptCompObserver);
                mFontDecryptCompObserver = new FontDecryptOvserver();
                font_decrypting
                        = prepareUseFontIfNessesary(getFontTypeFromSettings(), mFontDecryptCompObserver);
            }
        }
        if (!font_decrypting) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    ViewerActivity.this.setupViewer();
                }
            });
        }
    }

    /**
     * The font observer is dropped first so a late notice cannot start a second setup. Steps run
     * in order: screen size, open or password prompt, layout, settings, resume jump, seek bar and
     * indicator; the loading dialog is dismissed in finally even on error.
     */
    private void setupViewer() {
        if ( mFontDecryptCompObserver != null ) {
            XmdfFontInfo fontinfo = XmdfFontInfo.getInstace();
            fontinfo.unregistDecryptFontObserver(mFontDecryptCompObserver);
            mFontDecryptCompObserver = null;
        }

        if (isFinishingActivity()) // ユーザーが既に終わらせている場合は何もしない
        {
            return ;
        }

        mIsReadyContents = true;
        try
        {
            setDefaultScreenSize();
            if (!isOpenBook())
            {
                showStartDialog();
            }
            initLayoutSetting();
            loadSettings();
			loadResumeData();
            initSeekBar();
            showTapPageMoveAreaIndicatorIfNecessary();
        } catch (Exception e) {
            onXmdfException(e);
        } finally {
            requestDismissLoadingDialog();
        }
    }

    /**
     * ローディングダイアログを表示する
     */
    private void requestShowLoadingDialog(boolean is_first_boot)
    {
        // The broadcast, limited to this package, lets other reader screens show their loading
        // state; the local progress dialog is created only when none is shown, and failures while
        // showing it are only logged.
        final Intent intent = new Intent(ReaderActivity.ACTION_SHOW_LOADING_DIALOG);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        if (mDlgmgr == null) {
            final String msg;
            if ( is_first_boot ) {
                msg = getString(R.string.MSG_DURING_BOOT);
            } else {
                msg = getString(R.string.MSG_LOADING);
            }
            mDlgmgr = new MGDialogManager(this);
            try {
                mDlgmgr.showProgressDlg(null, msg, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (InflateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts the dismiss action and closes the local dialog; safe to call when none is shown,
     * since mDlgmgr is checked.
     */
    private void requestDismissLoadingDialog()
    {
        final Intent intent = new Intent(ReaderActivity.ACTION_DISMISS_LOADING_DIALOG);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        if (mDlgmgr != null) {
            mDlgmgr.closeProgressDlg();
            mDlgmgr = null;
        }
    }

    /**
     * フォント設定に失敗したことをユーザーに通知した後に
     * 設定画面を閉じる際に利用する
     */
    private void requestFinishSettingActivity()
    {
        // Both broadcasts are limited to this package by setPackage.
        final Intent dismissLoadingIntent = new Intent(ReaderActivity.ACTION_DISMISS_LOADING_DIALOG);
        dismissLoadingIntent.setPackage(getPackageName());
        sendBroadcast(dismissLoadingIntent);

        final Intent closeActivityIntent = new Intent(ReaderActivity.ACTION_CLOSE_ACTIVITY);
        closeActivityIntent.setPackage(getPackageName());
        sendBroadcast(closeActivityIntent);
    }

    /**
     * The position is stored before the base class saves state, and the start and password dialogs
     * are removed so they are not restored with the activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        saveCurrentPagePos(outState);
        super.onSaveInstanceState(outState);
        removeDialog(DIALOG_ID_BOOKMARK_START);
        removeDialog(DIALOG_ID_PASSWORD_INPUT);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Configデータ保存
     */
    private void saveConfig()
    {
        // Writes the shared Config; an IOException is only logged.
        final Config _config = Config.getInstance();
        try
        {
            _config.PWrite();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores this book's saved position, registers the bookmark screen parameters, and loads the
     * bookmark list now or, while a content sync is running, after it reports SYNC_END.
     */
    private void initBookmark(final Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            mSavedBookMarkPos = savedInstanceState.getInt(mContentId + CURRENT_PAGE_POS_KEY, -1);
        }
        final BookInfo _bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        if (_bookInfo == null)
        {
            finish();
        }
        else
        {
            BookMarkDialog.setBookMarkManageActivityParam(mBookMarkDialogInterface, _bookInfo,
                    mContentsManager, mDatabaseManager, mSyncManager);
            if (mSyncManager.isSync(SyncConfig.SyncType.CONTENT)) {
                mSyncManagerObserver = new Observer()
                {
                    @Override
                    public void update(Observable observable, Object data)
                    {
                        final SyncNotifyData notify = (SyncNotifyData) data;
                        switch (notify.mState)
                        {
                        case SYNC_END:
                            mSyncManager.deleteObserver(this);
                            updateBookmarkList();
                            break;
                        default:
                            break;
                        }
                    }
                };
                mSyncManager.addObserver(mSyncManagerObserver, SyncConfig.SyncType.CONTENT);
            } else {
                updateBookmarkList();
            }
        }
    }

    /**
     * Rebuilds the bookmark list from the database into the stored book record; a missing record
     * finishes the activity.
     */
    private void updateBookmarkList()
    {
        final BookInfo _bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        if (_bookInfo == null) {
            finish();
        } else {
            final ArrayList<BookMarkListItem> _bookMarkList = new ArrayList<BookMarkListItem>();
            mDatabaseManager.getBookMarkPageSafe(_bookMarkList, mContentId);
            _bookInfo.setBookMarkList(_bookMarkList);
        }
    }

    /**
     * Comic-only books store the cell number; others store the percent recorded for the current
     * pager item, falling back to the core's rate. Nothing is saved while no book is open.
     */
    private void saveCurrentPagePos(final Bundle outState) {
        if (isOpenBook()) {
            if (isComicOnly()) {
                mSavedBookMarkPos = getCurrentCellNumber();
            } else {
                final Integer percent = mPositionToPercentTable.get(convertPositionToCorePosition(mXmdfPager.getCurrentItem()));
                if (percent != null) {
                    mSavedBookMarkPos = percent;
                } else {
                    mSavedBookMarkPos = getCurrentRate();
                }
            }
            outState.putInt(mContentId + CURRENT_PAGE_POS_KEY, mSavedBookMarkPos);
        }
    }

    /**
     * A null close bookmark leaves the saved resume data unchanged.
     */
    private void saveCurrentPageBookMark() {
        BookMark _bookMark = getCloseBookMark();
        if (_bookMark != null) {

            mSavedBookMarkString = BookMarkConverter
                    .convertBookMarkToString(_bookMark);
            saveResumeData(mSavedBookMarkString, mSavedBookMarkPos);

        }
    }

    /**
     * Ext fields are -1 and the position is the one saved by saveCurrentPagePos; a null reference
     * writes nothing.
     */
    private void saveResumeData(String bookMarkStr, int pos)
    {
        if (bookMarkStr != null)
        {
            final MGDatabaseManager.ResumePageData resumeData = new MGDatabaseManager.ResumePageData(pos, -1, -1, -1, bookMarkStr);
            ViewerUtil.setResumePageWithEx(mDatabaseManager, mIsLookInside, mContentId, resumeData);
        }
    }

    /**
     * DialogListener
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Sets each settings dialog's preselected choice from the core's FontInfo. Sizes 10, 20,
        // 25, 32 and 255 map to choices 0 to 4 and any other to 0; magnify 100, 200, 300 map to 0
        // to 2 and others to 3; black, red and green text map to 0 to 2 and others to 3.
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_ID_BOOKMARK_START:
                if (dialog instanceof AlertDialog)
                {
                    final Button _button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    // The focus request is posted so it runs after the dialog is laid out.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            _button.requestFocusFromTouch();
                        }
                    });
                }
                break;
            case DIALOG_ID_PASSWORD_INPUT:
                mPassWordText.setText(null);
                mPassWordText.requestFocus();
                break;
            case DIALOG_ID_BOOKOPEN_ERR:
                break;
            case DIALOG_ID_FONT_SIZE_CHANGE:
                int checkItem = 0;
                final FontInfo fontinfo = getFontInfo();
                switch (fontinfo.getCharSizeIndex())
                {
                    case 10:
                        checkItem = 0;
                        break;
                    case 20:
                        checkItem = 1;
                        break;
                    case 25:
                        checkItem = 2;
                        break;
                    case 32:
                        checkItem = 3;
                        break;
                    case 255:
                        checkItem = 4;
                        break;
                    default:
                        checkItem = 0;
                }
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        checkItem);
                break;
            case DIALOG_ID_DIRECTION_CHANGE:
                checkItem = getFontInfo().getDirection() != true ? 1 : 0;
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        checkItem);
                break;
            case DIALOG_ID_BOLD_FLAG_CHANGE:
                checkItem = getFontInfo().getBoldFlag() != true ? 1 : 0;
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        checkItem);
                break;
            case DIALOG_ID_RUBY_CHANGE:
                checkItem = getFontInfo().getRubyFlag() != true ? 1 : 0;
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        checkItem);
                break;
            case DIALOG_ID_MAGNIFY_RATE_CHANGE:
                if (getFontInfo().getMagnifyRate() == 100)
                {
                    checkItem = 0;
                }
                else if (getFontInfo().getMagnifyRate() == 200)
                {
                    checkItem = 1;
                }
                else if (getFontInfo().getMagnifyRate() == 300)
                {
                    checkItem = 2;
                }
                else
                {
                    checkItem = 3;
                }
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        checkItem);
                break;
            case DIALOG_ID_COLOR_CHANGE:
                if (getFontInfo().getForegroundColor() == 0xFF000000)
                {
                    checkItem = 0;
                }
                else if (getFontInfo().getForegroundColor() == 0xFFFF0000)
                {
                    checkItem = 1;
                }
                else if (getFontInfo().getForegroundColor() == 0xFF00FF00)
                {
                    checkItem = 2;
                }
                else
                {
                    checkItem = 3;
                }
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        checkItem);
                break;
            default:
                /*Nothing*/
                break;
        }
    }

    /**
     * 画面サイズの変更を通知
     */
    @Override
    protected void onViewSizeChanged()
    {
        // A size change before the book is open retries the start step, which waits again if the
        // font is not ready.
        super.onViewSizeChanged();
        if (!isOpenBook()) {
            try {
                showStartDialog();
            } catch (RuntimeException e) {
                onXmdfException(e);
            } catch (IllegalBookException e) {
                onXmdfException(e);
            }
        }
    }

    /**
     * On the base class's view a single tap opens the options menu and scrolls are consumed; fling
     * and down are not.
     */
    @Override
    protected void initializeApp() {

        super.initializeApp();
        setOnGestureListener(new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                openOptionsMenu();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {                
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        });
    }

    /**
     * 8 * 512 * 1024 = 4,194,304 bytes, i.e. 4 MiB for the core's heap.
     */
    @Override
    protected int getXmdfHeapSize() {
        return HEAP_SIZE;
    }

    /**
     * ScrollLayoutクラス初期化
     */
    @Override
    protected ScrollLayout initializeScrollView() {

        // Scroll animation is forced off here because page movement is done by the pager.
        final ScrollLayout _layout = new ScrollLayout(this);
        _layout.setForceDisableScrollAnimation(true);
        return _layout;
    }

    /**
     * XmdfPager 初期化
     */
    @Override
    protected XmdfPager initializePagerView() {
        // Creates the pager and its adapter, wires the page, edge and bitmap listeners, and starts
        // at the centre item; mXmdfPager must exist before initPreference and clearPageInfo use
        // it.
        mXmdfPager = new XmdfPager(this);
        mPagerAdapter = new XmdfPagerAdapter(this);
        mXmdfPager.setBackgroundColor(0xFFFFFFFF);
        mXmdfPager.setOnPageChangeListener(mXmdfPagerOnPageChangeListener);
        mXmdfPager.setOnMoveToNextPageListener(mMoveToNextPageListener);
        mXmdfPager.setOnBitmapUpdateListener(mOnBitmapUpdateListener);
        mXmdfPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
        mXmdfPager.setDefaultPage(DEFAULT_PAGE_POSITION);
        return mXmdfPager;
    }

	/**
	 * コンテントファイル名取得
	 */
    @Override
    protected String initializeContentsFilePath(){

        // The base class opens the plain decrypted file, not the encrypted source.
        return mContentsName;

    }

    @Override
    protected byte isSetScrollLayoutView() {

        return SET_SCROLL_LAYOUT_WITH_SIMPLE_BOOK_INFO;

    }

	/**
	 * 例外発生時に使用するダイアログのメッセージ
	 */
    @Override
    protected int setExceptionDialogMessageId() {
    	if(this.mIsAvailable)
    	{

    	}
        return R.string.error;
    }

	/**
	 * 例外発生時のOKButton
	 */
    @Override
    protected int setExceptionDialogButtonId() {

        return R.string.reader_ok;

    }

    @Override
	protected XmdfUIBase.OnRequestResourceListener setOnRequestListener() {

        // Every text resource the base class asks for resolves to the generic error string and
        // every icon to 0.
        return new XmdfUIBase.OnRequestResourceListener() {

            @Override
            public int getExceptionDialogMessageResource() {

                return R.string.error;

            }

            @Override
            public int getExceptionDialogButtonResource() {

                return R.string.error;

            }

            @Override
            public int getNotSearchResultListener() {

                return R.string.error;

            }

            @Override
            public int getTextCopyResource() {
                return R.string.error;
            }

            @Override
            public int getMovieRestartIcon() {

                return 0;

            }

            @Override
            public int getMovieRestartResource() {

                return R.string.error;

            }

            @Override
            public int getMovieStopIcon() {

                return 0;

            }

            @Override
            public int getMovieStopResource() {

                return R.string.error;

            }

            @Override
            public int getSearhHintResource() {

                return R.string.error;

            }
        };

    }

    /**
     * No menu is built while page operation is locked. The generator is made once and shows the
     * read-aloud item disabled when TTS is usable, hiding it otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	boolean result = false;
    	if (!mEnablePageOperation) {
            result = false;
        } else {
	        if (mMenuController == null) {
	            mMenuController = new ReaderMenuGenerator(this, mIsLookInside);
                mMenuController.setReaderMenuListener(new ReaderMenuGenerator.ReaderMenuListener() {
                    @Override
                    public void onPrepareReaderMenu(Menu menu) {
                        if (menu != null) {
                            MenuItem it = menu.findItem(R.id.reader_texttospeech);
                            if (it != null) {
                                if (!XmdfUtils.isTtsUsable(getApplicationContext())) {
                                    it.setVisible(false);
                                } else {
                                    // 読み上げボタンは表示するが押下不可とする
                                    it.setEnabled(false);
                                    it.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_start_disable));
                                    it.setVisible(true);
                                }
                            }
                        }
                    }
                });
			}
	        result = mMenuController.onCreateOptionMenu(menu);
        }

        return result;

    }

    /**
     * Shows the overlay seek bar in normal reading. A visible viewer menu only has its pending
     * hide cancelled; otherwise it is shown and orientation locked, remembering the earlier lock.
     * The hide is rescheduled and the visible item count passed to lib.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	if(!mIsLookInside){
	        mReadingControl.setVisibility(View.VISIBLE);
	    	mSeekBar2.setVisibility(View.VISIBLE);
    	}
    	
		boolean result = mMenuController.onPrepareOptionsMenu(menu);

		if (mViewerMenu.isShow()) {
			mHandler.removeCallbacks(mRunnableCloseMenu);
		} else {
			mViewerMenu.showWithAnimation(true);

			// メニュー表示中は回転を固定する
            mIsMenuLocked = mActivityOrientationController.isLocked();
            setFixedOrientation(true);
		}

		mHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);

		// オプションメニューの表示数を取得
		int visibleItemCount = 0;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				visibleItemCount++;
			}
		}
		lib.setmTotalItem(visibleItemCount);
		return result;
	}

    /**
     * A background thread polls lib's menu height up to 10 times at 100 ms, about one second, then
     * on the UI thread sets the overlay and menu layout heights to screen height minus menu
     * height, e.g. 1920 - 300 = 1620; a height still 0 leaves the full screen height.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        if(!mIsLookInside){
        	new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while((lib.getmTotalMenuItemHeight() == 0) && (count < 10)) {
                        try {
                            Thread.sleep(100);
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	mWmp.height = lib.getScreenSize().y - lib.getmTotalMenuItemHeight();
                        	RelativeLayout rlMain = (RelativeLayout)findViewById(R.id.main_layout_Menu);
                        	ViewGroup.LayoutParams paramMain = rlMain.getLayoutParams();
                        	paramMain.height = mWmp.height;
                        	rlMain.setLayoutParams(paramMain);
                        	ViewGroup.LayoutParams param = mReadingControl.getLayoutParams();
                        	param.height = mWmp.height;
                        	mReadingControl.setLayoutParams(param);
                        	try{
                        		mWm.updateViewLayout(mReadingControl, mWmp);
                        	}catch(Exception e){
                        		e.printStackTrace();
                        	}
                        }
                    });
                }
            }).start();
        }
        return true;
    }

    /**
     * Hides the overlay seek bar and viewer menu and releases the orientation lock unless it was
     * already locked before the menu opened.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);
        if(!mIsLookInside){
        	mSeekBar2.setVisibility(View.GONE);
        }

        if (mViewerMenu.isShow())
        {
            mHandler.removeCallbacks(mRunnableCloseMenu);
            mViewerMenu.hideWithAnimation();
        }

        if (!mIsMenuLocked) {
            setFixedOrientation(false);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        return doMenuItemAction(item.getItemId());
    }

    /**
     * Returns true except when the index is chosen without a stored book record. Bookmark opens
     * the bookmark screen for a result, index lists the table of contents, rotation toggles
     * mIsMenuLocked, and settings opens the settings screen as a dialog.
     */
    private boolean doMenuItemAction(final int id)
    {
        final boolean result = true;
        switch (id)
        {
        case R.id.reader_bookmark:
        {
            final Intent _intent = new Intent(this, BookMarkDialog.class);
        	startActivityForResult(_intent, ACTIVITY_RESULT_REQUEST_CODE_BOOKMARK);
        }
        break;

        case R.id.reader_index:
        {
            final BookInfo _bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
            if (_bookInfo == null)
            {
                Log.e("PUBLIS", TAG + "onOptionsItemSelected bookInfo is null");
                finish();
                return false;
            }
            final IndexDialog _dlg = new IndexDialog(this, _bookInfo, new IndexDialog.IndexListCreater()
            {
                @Override
                public void createIndexList(IndexDialog dialog,	List<BookMarkListItem> outIndexList)
                {
                    // Each table-of-contents entry becomes a list item carrying its serialized
                    // bookmark and caption, with unused fields -1 and the current time as its
                    // date.
                    final List<BookMark> _bookMarkList = getTableOfContents();
                    if (_bookMarkList == null) {
                        return;
                    }
                    for (BookMark _bookMark : _bookMarkList) {
                        final BookMarkListItem _item = new BookMarkListItem();
                        final String _ref = BookMarkConverter.convertBookMarkToString(_bookMark);
                        _item.setContentId(mContentId);
                        _item.setDate(new Date().getTime());
                        _item.setEx1(-1);
                        _item.setEx2(-1);
                        _item.setEx3(-1);
                        _item.setPagePos(-1);
                        _item.setPageReference(_ref);
                        _item.setDescription(_bookMark.getSioriString());
                        outIndexList.add(_item);
                    }
                }
            }, mSyncManager);
            // Choosing an entry jumps inside the reset pair so the pager re-centres on the new
            // page.
            _dlg.setOnDoneIndexAdoptionListener(new IndexDialog.OnDoneIndexAdoptionListener()
            {
                @Override
                public void onDoneIndexAdoption(BookMarkListItem item)
                {
                    final String _ref = item.getPageReference();
                    final BookMark _bookMark = BookMarkConverter.convertStringToBookMark(_ref);
                    preClearPageInfo();
                    getPageController().jumpToBookMark(_bookMark);
                    clearPageInfo();
                }
            });
            _dlg.show();
        }
        break;

        case R.id.reader_rot_ctrl:
        {
            // Toggling decides whether closing the menu keeps the orientation lock.
            if (!mIsMenuLocked) {
                mIsMenuLocked = true;
            } else {
                mIsMenuLocked = false;
            }
        }
        break;

        case R.id.reader_setting:
        {
            Intent _intent = new Intent();
            _intent.setClass(ViewerActivity.this, SettingViewerActivity.class);
            _intent.putExtra("data", R.xml.setting_viewer_xmdf_novel_top);
            _intent.putExtra("asDialog", true);
            _intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(_intent);

    		// The overlay window layout is refreshed with its parameters after the settings screen
    		// is started.
    		if(!mIsLookInside){
    			mWmp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    			mWm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    			mWm.updateViewLayout(mReadingControl, mWmp);
    		}
        }
        break;
        default:
        /*
         * Nothing to do.
         */
        break;
        }
        return result;
    }

    /**
     * Regaining focus before the book is open, once contents are ready, retries the start step,
     * e.g. after another window closed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !isOpenBook() && mIsReadyContents) {
            try {
                showStartDialog();
            } catch (RuntimeException e) {
                onXmdfException(e);
            } catch (IllegalBookException e) {
                onXmdfException(e);
            }
        }
    }

    @Override
	protected void initSoftGuideKey() {
    }

    private void setSoftGuideKey2ClickEvent()
    {
    }

    /**
     * For the opened, search-result, comic-page, book-info and index states the soft guide keys
     * are refreshed.
     */
    @Override
	protected void onXmdfCoreStateChange(byte state, boolean isExistEvent) {
        boolean _useSelect = false;

        if ((state == XmdfUIBase.OnXmdfCoreStateListener.STATE_OPENED) ||
                (state == XmdfUIBase.OnXmdfCoreStateListener.STATE_SEARCH_RESULT) ||
                (state == XmdfUIBase.OnXmdfCoreStateListener.STATE_COMIC_PAGE) ||
                (state == XmdfUIBase.OnXmdfCoreStateListener.STATE_BOOKINFO) ||
                (state == XmdfUIBase.OnXmdfCoreStateListener.STATE_INDEX))
        {
            if (_useSelect) {
                setSoftGuideKey2ClickEvent();
            }
            regUpdateSoftGuideKey();
        }
    }

    @Override
    protected void softGuideKeyClickEventSet() {
    }

    /**
     * Created in onCreate; prepares the next content's data and supplies the end and questionnaire
     * dialog contents.
     */
    private EndFunctionUtils mEndFunctionUtils;
	private GestureDetector mPageSurfaceGestureDetector;

    /**
     * ページの surface に対して GestureDetector を適用するためのリスナー。
     */
    private final View.OnTouchListener mOnPageSurfaceOnTouchListener = new View.OnTouchListener() {

        // The gesture detector goes first; unconsumed events record the down point and, on
        // ACTION_UP, turn the page by swipe distance when that mode is active. Returning true
        // makes the page view take every touch, and errors go to the base error handler.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try{
                if (!mPageSurfaceGestureDetector.onTouchEvent(event)) {
                    switch (event.getAction()) {
            			case MotionEvent.ACTION_DOWN:
            				mPointDown.set(event.getX(), event.getY());
            				break;
            			case MotionEvent.ACTION_UP: {
                            if (mEnableFlingEvent && mEnablePageOperation) {
                                // タップ開始位置とタップ終了位置でページを移動させるかを決める処理を行う。
                                pageScrollWithoutAnimation(event);
                            }
            		    }
            				break;
                    }
                }
            }catch(Exception e){
                XmdfUIBase.onXmdfException(e, null);
            }

            return true;
        }

    };

    /**
     * Finishing a drag converts the bar position to a percent and jumps there inside the reset
     * pair; starting a drag cancels the menu hide, and each change updates the thumb label and the
     * viewer menu's bar.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int percent = convertProgressToPercent(seekBar.getProgress());
            preClearPageInfo();
            getPageController().jumpByRate(percent);
            clearPageInfo();
            mHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mHandler.removeCallbacks(mRunnableCloseMenu);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateSeekBarThumb(convertProgressToPercent(progress));
            mViewerMenu.updateSeekBar(progress, 100);
        }
    };

    /**
     * Both bars run 0..100 and share the same progress, mirrored under right binding.
     */
    private void updateSeekBar(int percent) {
        mViewerMenu.updateSeekBar(convertPercentToProgress(percent), 100);
        mSeekBar2.setMax(100);
        mSeekBar2.setProgress(convertPercentToProgress(percent));
        updateSeekBarThumb(percent);
    }

    private void updateSeekBarThumb(int percent) {
        mViewerMenu.updateSeekBarThumb(percent, 100, ViewMenuUtils.PageNumberForm.PERCENT);
    }

    /**
     * Under right binding the bar is mirrored, e.g. 30 percent shows as progress 70; otherwise
     * they are equal.
     */
    private int convertPercentToProgress(int percent) {
        return mRightBinding ? 100 - percent : percent;
    }

    /**
     * The same mirror undoes itself, so progress 70 under right binding gives 30 percent.
     */
    private int convertProgressToPercent(int progress) {
        return mRightBinding ? 100 - progress : progress;
    }

    /**
     * Under right binding pager items run backwards in the core, e.g. item 1073741824, one right
     * of the centre, maps to 2147483647 - 1073741824 - 1 = 1073741822, one before it.
     */
    private int convertPositionToCorePosition(int position) {
        return mRightBinding ? Integer.MAX_VALUE - position - 1 : position;
    }

    /**
     * The mirror is its own inverse, since applying MAX_VALUE - p - 1 twice gives p back.
     */
    private int convertCorePositionToPosition(int core_position) {
        return convertPositionToCorePosition(core_position);
    }

    /**
     * Only page selection matters; scroll progress is ignored.
     */
    private final XmdfViewPager.OnPageChangeListener mXmdfPagerOnPageChangeListener = new XmdfViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            selectPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // do nothing
        }
    };

    /**
     * The book's end is the first item under right binding and the item before getEndPage
     * otherwise; reaching it shows the exit dialog in look-inside mode and the end-of-book dialog
     * otherwise.
     */
    private final XmdfViewPager.OnMoveToNextPageListener mMoveToNextPageListener = new XmdfViewPager.OnMoveToNextPageListener() {

        @Override
        public void OnMoveToNextPage(int position) {
        	if(mIsLookInside){
	            if (mRightBinding && (position == mXmdfPager.getFirstPage())) {
	                requestShowExitFunctionDlg();
	            }
	            if (!mRightBinding && (position == mXmdfPager.getEndPage() - 1)) {
	                requestShowExitFunctionDlg();
	            }
        	}else{
	            if (mRightBinding && (position == mXmdfPager.getFirstPage())) {
	                requestShowEndFunctionDlg();
	            }
	            if (!mRightBinding && (position == mXmdfPager.getEndPage() - 1)) {
	                requestShowEndFunctionDlg();
	            }
        	}
        }

    };

    /**
     * Completes work deferred by an asynchronous decode: a pending surface update asks the pager
     * to rebuild its views and unlocks unless that set the flag again, and a pending reset
     * finishes the re-centring and unlocks.
     */
    private final XmdfPager.OnBitmapUpdateListener mOnBitmapUpdateListener = new XmdfPager.OnBitmapUpdateListener() {

        @Override
        public void onBitmapUpdated() {
            Log.d("PUBLIS", TAG + "onBitmapUpdated() corePos=" + mCorePosition);
            if (mDelaySurfaceUpdate) {
                mDelaySurfaceUpdate = false;
                // Page adapter requesting PageView's surface to update to recent position
                mXmdfPager.dataSetChanged(); // Async: Surface will update after some milliseconds.
                if (!mDelaySurfaceUpdate) { // In case of no page view is negotiated.(in case of last page)
                    unlockPageOperation();
                }
            }
            if (mDelayPositionClear) {
                mDelayPositionClear = false;
                mAsyncDecoding = false;
                unlockPageOperation();
                clearPageInfo();
            }
        }

    };

    /**
     * Lets getPageView and clearPageInfo know that the latest page key started a background
     * decode.
     */
    private final XmdfImageDecoder.OnAsyncDecodeRequestListener mOnAsyncDecodeRequestListener = new XmdfImageDecoder.OnAsyncDecodeRequestListener()
    {
        @Override
        public void onAsyncDecodeRequest() {
            Log.d("PUBLIS", TAG + "onAsyncDecodeRequest() corePos=" + mCorePosition);
            mAsyncDecoding = true;
        }
    };

    /**
     * Must run before any core jump so the edge flags and async flag read by clearPageInfo
     * describe that jump only.
     */
    private void preClearPageInfo() {
        mAsyncDecoding = false;
        mLatestCorePositionIsFirst = false;
        mLatestCorePositionIsEnd = false;
    }

    /**
     * Detaches the adapter and re-centres: the core position returns to the centre, bounds widen
     * to the full range and the table is seeded with the current rate. With no decode pending, a
     * jump that landed on the book's start or end bounds the pager at the centre, then the adapter
     * is re-attached; otherwise the reset waits for onBitmapUpdated.
     */
    private void clearPageInfo() {
        mXmdfPager.setAdapter(null); // Clear current surfaces
        mCorePosition = DEFAULT_PAGE_POSITION;
        mDelaySurfaceUpdate = false;
        mXmdfPager.setFirstPage(0);
        mXmdfPager.setEndPage(DEFAULT_PAGE_COUNT);
        mLatestPageIsFirst = false;
        mLatestPageIsEnd = false;
        mPositionToPercentTable.clear();
        mPositionToPercentTable.put(DEFAULT_PAGE_POSITION, getCurrentRate());
        mRightBinding = isRightBinding();
        if (!mAsyncDecoding) {
            // Clear position information immediately.

            mPositionInitialized = true;
            Log.d("PUBLIS", TAG + "clearPageInfo() position initialized");
            // Example: under left binding a jump to the top sets the first page to the centre, so
            // the reader cannot page left of it; under right binding the end bound becomes centre
            // + 1 instead.
            if (mLatestCorePositionIsFirst) {
                if (mRightBinding) {
                    mXmdfPager.setEndPage(DEFAULT_PAGE_POSITION + 1);
                } else {
                    mXmdfPager.setFirstPage(DEFAULT_PAGE_POSITION);
                }
            }
            if (mLatestCorePositionIsEnd) {
                if (mRightBinding) {
                    mXmdfPager.setFirstPage(DEFAULT_PAGE_POSITION);
                } else {
                    mXmdfPager.setEndPage(DEFAULT_PAGE_POSITION + 1);
                }
            }
            mXmdfPager.setAdapter(mPagerAdapter); // Async: this will call getPageView() and also Surface update.
            mXmdfPager.setCurrentItem(DEFAULT_PAGE_POSITION, false);
            selectPage(DEFAULT_PAGE_POSITION);
        } else {
            // Delay position clearing until asynchronous flipping is completed.
            mDelayPositionClear = true;
            lockPageOperation();
        }
    }

    /**
     * Called after the core moves. Once initialised, reaching the book's start or end fixes the
     * matching pager bound at the current item (end bounds are exclusive, hence + 1) and the
     * percent is stored for the core position; the edge flags are stored in every case.
     */
    @Override
    protected void onPageChanged(int percent, int curCellIdx, boolean isFirst, boolean isEnd) {
        Log.d("PUBLIS", TAG + "onPageChanged() percent=" + percent + " curCellIdx" + curCellIdx
                + " isFirst=" + isFirst + " isEnd=" + isEnd + " corePos=" + mCorePosition);
        if (mPositionInitialized) {
            int position;
            if (isFirst) {
                position = convertCorePositionToPosition(mCorePosition);
                if (mRightBinding) {
                    mXmdfPager.setEndPage(position + 1);
                } else {
                    mXmdfPager.setFirstPage(position);
                }
            }
            if (isEnd) {
                position = convertCorePositionToPosition(mCorePosition);
                if (mRightBinding) {
                    mXmdfPager.setFirstPage(position);
                } else {
                    mXmdfPager.setEndPage(position + 1);
                }
            }
            mPositionToPercentTable.put(mCorePosition, percent);
        }
        mLatestCorePositionIsFirst = isFirst;
        mLatestCorePositionIsEnd = isEnd;
    }

    /**
     * Called by the adapter for each pager item. Returns null before initialisation or outside the
     * bounds; otherwise steps the core one page key at a time to the target, returning a
     * placeholder and locking page operation if a background decode starts or a surface update is
     * pending.
     */
    public View getPageView(int position) {
        PageImageView page_view = null;
        if (mPositionInitialized) {
            if ((position >= mXmdfPager.getFirstPage()) && (position < mXmdfPager.getEndPage())) {
                final int convertedPos = convertPositionToCorePosition(position);
                if (!mDelaySurfaceUpdate) {
                    mAsyncDecoding = false;
                    Log.d("PUBLIS", TAG + "getPageView() corePos=" + mCorePosition + " targetPos=" + convertedPos);
                    setPageDirection();
                    // Example: core at the centre and target centre + 1 sends one page-down key;
                    // target centre - 2 sends two page-up keys, with the direction re-checked
                    // after each.
                    while(mCorePosition != convertedPos) {
                        if (mCorePosition < convertedPos) {
                            mCorePosition++;
                            getKeyController().pressPageDownKey(false, true);
                        } else {
                            mCorePosition--;
                            getKeyController().pressPageUpKey(false, true);
                        }
                        setPageDirection();
                        if (mAsyncDecoding) break; // Asynchronous flipping
                    }
                    page_view = new PageImageView(this);
                    if (mAsyncDecoding) {
                        // Temporary to show PageView. Will be updated after asynchronous flipping completed.
                        page_view.setDummyFlag();
                        mDelaySurfaceUpdate = true;
                        lockPageOperation();
                    } else {
                        page_view.setOnTouchListener(mOnPageSurfaceOnTouchListener);
                        // The image is taken before pullbackCorePosition moves the core back to
                        // the current item.
                        page_view.setImageBitmap(Bitmap.createBitmap(mXmdfPager.getLatestBitmap()));
                        pullbackCorePosition();
                    }
                } else {
                    // mCorePosition is different from what we want to show.
                    Log.d("PUBLIS", TAG + "getPageView() return dummy view. targetPos=" + convertedPos);
                    page_view = new PageImageView(this);
                    page_view.setDummyFlag();
                }
            }
        }
        return page_view;
    }

    /**
     * Moves mCorePosition back to the position of the current pager item,
     * unless a surface update or position clearing is pending.
     */
    private void pullbackCorePosition() {
        if (!mDelaySurfaceUpdate && !mDelayPositionClear) {
            final int position = convertPositionToCorePosition(mXmdfPager.getCurrentItem());
            Log.d("PUBLIS", TAG + "pullbackCorePosition() corePos=" + mCorePosition + " targetPos=" + position);
            while (mCorePosition != position) {
                if (mCorePosition < position) {
                    mCorePosition++;
                    getKeyController().pressPageDownKey(false, true);
                } else {
                    mCorePosition--;
                    getKeyController().pressPageUpKey(false, true);
                }
            }
        }
    }

    /**
     * Pulls the core to the selected item first. Reaching the book's start edge (the first item
     * under left binding, the last under right) requests the questionnaire once per arrival; the
     * edge flags track the edges, and the seek bar follows when the table has a percent.
     */
    private void selectPage(int position) {
        pullbackCorePosition();
        Log.d("PUBLIS", TAG + "selectPage() targetPos=" + position);
        if (!mLatestPageIsFirst && (position == mXmdfPager.getFirstPage())) {
            if (!mRightBinding) {
                requestShowEnqueteDlg();
            }
            mLatestPageIsFirst = true;
        } else {
            mLatestPageIsFirst = false;
        }
        if (!mLatestPageIsEnd && (position == (mXmdfPager.getEndPage() - 1))) {
            if (mRightBinding) {
                requestShowEnqueteDlg();
            }
            mLatestPageIsEnd = true;
        } else {
            mLatestPageIsEnd = false;
        }
        final Integer percent = mPositionToPercentTable.get(convertCorePositionToPosition(mXmdfPager.getCurrentItem()));
        if (percent != null) {
            updateSeekBar(percent);
            closeOptionsMenu();
        }
    }

    /**
     * Asks the server for the following content. Status 0 means the body is the next id, accepted
     * only when the item is available and not locked; status -1 stores "-1"; any other result, or
     * no response, is a failure and nothing is saved.
     */
    private class NextContentTask extends AsyncTask<String, Void, Long> {
        public static final long RESULT_FAIL = -1;
        public static final long RESULT_SUCCESS = 0;
        public static final long RESULT_SUCCESS_TOBECONTINUED = 1;
        private String mContentId = null;
        protected String mNextId = null;
        protected final Context mContext;
        private final String mDevideId;

        public NextContentTask(Context c) {
            mContext = c;
            PBApplication app = (PBApplication) getApplication();
            mDevideId = app.getDeviceId_2();
        }

        @Override
        protected Long doInBackground(String... params) {
            if (params.length == 0) {
                return RESULT_FAIL;
            }
            mContentId = params[0];
            final MGConnectionManager.MGResponse ret = MGConnectionManager.connectGetNextContentId(mContext, mContentId, mDevideId);
            if (ret == null) {
                return RESULT_FAIL;
            }
            final int retcode = MGConnectionManager.getResponseStateByCode(ret.code);
            if (retcode == 0) {
                final String str = new String(ret.body);
                // 利用可能なコンテンツかチェックする
                final MGOnlineContentsListItem item = mContentsManager.getContentsListItemByContentIDFromServerIfNecessary(str);
                if ((item != null) &&
                        StoreUtils.isStoreListContentAvailable(item) &&
                        !StoreConfig.isLockedContents(item)) {
                    Log.i("PUBLIS", "Next = " + str);
                    mNextId = str;
                    return RESULT_SUCCESS;
                } else {
                    return RESULT_FAIL;
                }
            } else if (retcode == -1) {
                mNextId = "-1";
                return RESULT_SUCCESS_TOBECONTINUED;
            }
            return RESULT_FAIL;
        }

        @Override
        protected void onPostExecute(final Long ret) {
            // The long results are compared as ints; both success kinds write the next id into
            // both content tables.
            if (ret.intValue() == RESULT_SUCCESS || ret.intValue() == RESULT_SUCCESS_TOBECONTINUED) {
                mDatabaseManager.setSubsequentIdForBothContentsTable(mContentId, mNextId);
            }
        }
    }

    /**
     * Runs the lookup only when the stored next id is empty or "-1", e.g. an empty value or "-1"
     * starts the task and any other id skips it.
     */
    private void updateNextContentId(String contentId) {
        final String nextId = mDatabaseManager.getContentsListString(contentId, "SUBSEQUENTID");
        if (!TextUtils.isEmpty(nextId) && !nextId.equals("-1")) {
            return;
        }
        final NextContentTask task = new NextContentTask(this);
		task.execute(contentId);
	}

    /**
     * Supplies the current page to the bookmark screen from the saved fields, which onPause
     * refreshes when that screen opens over this one.
     */
    private final BookMarkDialog.BookMarkDialogInterface mBookMarkDialogInterface = new BookMarkDialog.BookMarkDialogInterface() {

        @Override
        public BookMarkListItem getBookMarkInfoCurrentPos() {
            final BookMarkListItem item = new BookMarkListItem();
            item.setContentId(mContentId);
            item.setDate(new Date().getTime());
            item.setEx1(-1);
            item.setEx2(-1);
            item.setEx3(-1);
            item.setPageReference(mSavedBookMarkString);
            item.setPagePos(mSavedBookMarkPos);
            return item;
        }

        @Override
        public boolean isReadyToDisplay() {
            return true;
        }
    };

    /**
     * The swipe must exceed 5% of the scroll view width, e.g. 54 px for 1080 px: a drag of +60 px
     * turns left, -60 px turns right and anything smaller does nothing.
     */
    private void pageScrollWithoutAnimation(MotionEvent e) {
        final ViewGroup.LayoutParams _resultParams = getScrollViewLayoutParams();
        final float dx = e.getX() - mPointDown.x;
        final float threshold = _resultParams.width * NONE_PAGE_MOVE_THRESHOLD;
        if (dx >= threshold) {
            mXmdfPager.pageLeftWithoutScroll();
        } else if (dx <= -threshold) {
            mXmdfPager.pageRightWithoutScroll();
        }
    }

    /**
     * Opening another content starts a new viewer and finishes this one only when the item is
     * known; finishViewer dismisses the end dialog first.
     */
    private final EndFunction.RequestInterface mRequestInterface = new EndFunction.RequestInterface() {
		@Override
		public void loadContent(String contentId, Bundle viewerArg) {
			MGOnlineContentsListItem item = MGPurchaseContentsManager
					.getContentsListItemByContentID(contentId);
            if (item != null) {
                updateNextContentId(contentId);
				ViewerStarter.startViewerFromViewer(ViewerActivity.this, item,
						viewerArg, mDatabaseManager, mContentsManager);
                finish();
            }
        }

		@Override
		public void finishViewer() {
            mEndFunction.dismiss();
            mEndFunction = null;
            finish();
        }

		@Override
		public boolean startBrowser(String uri) {
			return false;
        }

        @Override
        public void prepareOpenContent() {
        }

        @Override
        public void cancelPrepareOpenContent() {
        }
    };

    /**
     * Shown through the main-thread handler because edge callbacks may arrive during layout.
     */
    private void requestShowExitFunctionDlg() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
				final Dialog dialogExitViewer = generateExitDialogLookInside();
				dialogExitViewer.show();
            }
        });
    }

	/**
	 * A single choice finishes the viewer; the dialog is registered with the dialog manager and
	 * made full screen.
	 */
	private Dialog generateExitDialogLookInside() {
		final String[] dialogItem = {getString(R.string.end_function_finish_read_sample)};
		Dialog dialog = new AlertDialog.Builder(this).setItems(dialogItem,
				new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
                    }
				}).create();
        MGDialogManager.setDialogDefaultSetting(dialog);
        MGDialogManager.registDialog(dialog, this);
        WindowUtil.setFullScreen(dialog.getWindow(), true);
		return dialog;
    }

    /**
     * On the main thread: if next-content preparation is unfinished the request is stocked;
     * otherwise, when no end dialog is showing, one is built from the prepared data and this
     * book's download entry. Cancelling clears it, restores rotation and may reopen the menu;
     * showing it locks rotation.
     */
    private void requestShowEndFunctionDlg()
    {
        mHandler.post(new Runnable()
        {
            @Override
			public void run()
			{
				if (!mEndFunctionUtils.isPrepareFinished()) {
					mIsStockEndFunctionRequest = true;
                } else {
                    if (mEndFunction == null || !mEndFunction.isShowing()) {
                        final EndFunction.EndFunctionDlgInfo endInfo = new EndFunction.EndFunctionDlgInfo();
                        final EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();
                        if (!mEndFunctionUtils.getJsonItemEnd(endInfo, enqInfo)) {
                        }
                		final ContentsInfo info = mDatabaseManager.getDownloadListOne(mContentId);
                        if (mEndFunctionUtils.isPrepareFinished()
                                && mEndFunctionUtils.getNextContentId() != null
								&& !mEndFunctionUtils.getNextContentId().equals("")) {
                            endInfo.mNextContentId = mEndFunctionUtils.getNextContentId();
                        }
						mEndFunction = new EndFunction(ViewerActivity.this,
								info, MGPurchaseContentsManager.isProgressiveDownloadContents(mEndFunctionUtils
										.getNextContentId()),
								mRequestInterface, mDatabaseManager,
								mContentsManager, mDownloadServiceManager,
								mFileManager, mDownloadManager, mSyncManager,
								mAccountManager, mNetworkConnection, endInfo,
								enqInfo, mDevId);
                        mEndFunction.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mEndFunction = null;
                                unlockScreenRotateIfNecessary();
                                if (XmdfUtils.isNeedAutoShowViewerMenu()) {
                                    openOptionsMenu();
                                }
							}
                        });
                        mEndFunction.show();
                        lockScreenRotate();
                    }
                }
            }
        });
    }

    /**
     * Builds the questionnaire only when none was made and its data is available, and locks
     * rotation while it shows.
     */
    private void requestShowEnqueteDlg() {
        mHandler.post(new Runnable() {
			@Override
            public void run() {
                if (mEnquete == null) {
                    final EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();
                    if (!mEndFunctionUtils.getJsonItemTop(enqInfo)) {
                        return;
                    }
                    mEnquete = new EndFunction.Enquete(ViewerActivity.this,
                            mRequestInterface, enqInfo, true);
                    mEnquete.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                            unlockScreenRotateIfNecessary();
						}
					});
                    mEnquete.show();
                    lockScreenRotate();
                }
            }
        });
    }

    /**
     * Records whether orientation was locked and calls switchOrientation only when it was not;
     * unlockScreenRotateIfNecessary calls it again only in that case.
     */
    private void lockScreenRotate() {
        mLockedRotateBoforeEndFunction = mActivityOrientationController.isLocked();
        if (!mLockedRotateBoforeEndFunction) {
            mActivityOrientationController.switchOrientation();
        }
    }

    /**
     * A lock that existed before the dialog is kept and only the record is cleared.
     */
    private void unlockScreenRotateIfNecessary() {
        if (mLockedRotateBoforeEndFunction) {
            mLockedRotateBoforeEndFunction = false;
        } else {
            mActivityOrientationController.switchOrientation();
        }
    }

    /**
     * A returned PageReference is jumped to inside the reset pair; a null intent, e.g. after back,
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch ( requestCode )
        {
        case ACTIVITY_RESULT_REQUEST_CODE_BOOKMARK:
            if (data != null)
            {
                final String pageRef = data.getStringExtra("PageReference");
                final BookMark _bookMark = BookMarkConverter.convertStringToBookMark(pageRef);
                preClearPageInfo();
                getPageController().jumpToBookMark(_bookMark);
                clearPageInfo();
            }
            break;
        }
    }

    /**
     * Answers RESULT_NG for custom events XmdfUtils does not treat as effective and RESULT_OK
     * otherwise.
     */
    @Override
    public CustomEventReceiver.InquiryResult onCustomEventNotify(String action) {
        CustomEventReceiver.InquiryResult ret = CustomEventReceiver.InquiryResult.RESULT_OK;
        if ( ! XmdfUtils.isEffectiveCustomEvent(action) ) {
            ret = CustomEventReceiver.InquiryResult.RESULT_NG;
        }
        return ret;
    }

    /**
     * The pager works against the fixed virtual count, not the book's real page count.
     */
    public int getPageCount() {
        return DEFAULT_PAGE_COUNT;
    }

    private static class IllegalBookException extends Exception {}

	/**
	 * Runs decryption and deletion of the plain content files on one background thread, whose
	 * looper is shared through a static field, so requests from consecutive viewer instances are
	 * serialized. A new request replaces any still-queued request of the same kind.
	 */
	private class ContentsDecryptHandler extends Handler {

		/**
		 * Message codes; each request removes any queued message of the same code before sending.
		 */
		public static final int MSG_DECRYPT_CONTENT = 1;
		public static final int MSG_DELETE_CONTENT = 2;

		/**
		 * Observers belong to this handler instance and are notified on the decrypt thread.
		 */
		private final ContentsDecryptObservable mObservable = new ContentsDecryptObservable();

		public ContentsDecryptHandler(Looper looper) {
			super(looper);
		}

		public void registContentsDecryptObserver(Observer observer) {
			mObservable.addObserver(observer);
		}

		public void unregistContentsDecryptObserver(Observer observer) {
			mObservable.deleteObserver(observer);
		}

		public void requestCreateDecryptContents() {
			removeMessages(MSG_DECRYPT_CONTENT);
			sendEmptyMessage(MSG_DECRYPT_CONTENT);
		}

		public void requestDeleteDecryptContents() {
			removeMessages(MSG_DELETE_CONTENT);
			sendEmptyMessage(MSG_DELETE_CONTENT);
		}

		/**
		 * A decrypt followed by a queued delete, e.g. when the viewer stopped meanwhile, deletes
		 * at once instead of notifying, so nothing is set up from files about to vanish.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DECRYPT_CONTENT:
				decryptContent();
				if (hasMessages(MSG_DELETE_CONTENT)) {
					removeMessages(MSG_DELETE_CONTENT);
					deleteDecryptContents();
				} else {
					mObservable.decryptContentsComplete();
				}
				break;
			case MSG_DELETE_CONTENT:
				deleteDecryptContents();
				break;
			}
		}

		/**
		 * Removes the plain content file and its cop and udt companions; the encrypted source
		 * stays.
		 */
		private void deleteDecryptContents() {
			MGFileManager.removeFile(mContentsName);
			MGFileManager.removeFile(mContentsCopName);
			MGFileManager.removeFile(mContentsUdtName);
		}

		class ContentsDecryptObservable extends Observable
		{
			/**
			 * setChanged is required, or notifyObservers does nothing.
			 */
			public void decryptContentsComplete()
			{
				setChanged();
				notifyObservers();
			}
		}
	}

    /**
     * Every core error is logged and reported through the error dialog.
     */
    @Override
    public void onXmdfException(Exception e)
	{
        e.printStackTrace();
        requestShowErrorDialog(R.string.error_reader);
    }

    /**
     * Posted to the main thread; only the first error creates a dialog because mErrorDialog is
     * never reset, and its OK finishes the viewer.
     */
    private void requestShowErrorDialog(final int msgId)
	{
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mErrorDialog == null) {
                    mErrorDialog = MGDialogManager.showSingleBtnAlertDlg(
                            ViewerActivity.this,
                            getResources().getString(msgId),
                            getResources().getString(R.string.dialog_ok),
                            new MGDialogManager.SingleBtnAlertDlgListener() {

                                @Override
                                public void OnClick() {
                                    ViewerActivity.this.finish();
                                }
                            });
                }
            }	
        });
    }

    /**
     * True locks the current orientation, false releases it.
     */
    public void setFixedOrientation(boolean isFixed)
    {
        if (isFixed) {
            mActivityOrientationController.lockOrientation();
        } else {
            mActivityOrientationController.unlockOrientanion();
        }
    }

    /**
     * Not in look-inside mode; when preparation ends, a stocked end-dialog request is replayed
     * only if the reader is still on the last item.
     */
    private void prepareNextContent()
    {
        if (!mIsLookInside) {
            mEndFunctionUtils.prepareNextContent(new EndFunctionUtils.OnPrepareFinishedListener() {
                @Override
                public void onPrepareFinished(EndFunctionUtils util, boolean success, String nextContentId) {
                    if (mIsStockEndFunctionRequest) {
                        if (mLatestPageIsEnd) {
                            mIsStockEndFunctionRequest = false;
                            requestShowEndFunctionDlg();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Viewer menu selections reuse the option-item handling.
     */
    private final ViewerMenu.OnViewerMenuListener mViewerMenuListener = new ViewerMenu.OnViewerMenuListener() {

        @Override
        public void onMenuSelected(int menu_id) {
            doMenuItemAction(menu_id);
        }
    };
}
