/*
 * Runs the book reader screen: it picks a BookInfo for the requested content, stores it in the
 * shared Config singleton under "BookInfo", and hands a Book built from it to a PublisPageView
 * that draws and turns the pages. Setup happens in onCreate, the Book is created in onResume
 * through onForceResume and setBookContents, and onPause saves the resume position and closes the
 * Book through onForcePause. Download, contents-list, sync, preference and network observers may
 * fire on other threads, so they post message codes to mHandler, which does all UI work on the
 * main looper. PDF files are first decrypted on their own HandlerThread, and text for reading
 * aloud is prepared on a second one. Look-inside (sample) mode limits the visible pages by license
 * and swaps the end-of-book dialog for a single exit choice.
 */
package com.selletor.ebook.reader.viewer.ibunko;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ViewAnimator;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.OutOfMemoryErrorDlgHolder;
import com.talbeza.android.ibunko.TapView;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.ProgressDialogManager;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.TextToSpeechManager;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MenuInformationLib;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.common.ActivityOrientationController;
import com.selletor.ebook.reader.viewer.common.ContentBuyDlg;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.EndFunction;
import com.selletor.ebook.reader.viewer.common.EndFunctionUtils;
import com.selletor.ebook.reader.viewer.common.ViewMenuUtils;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.viewer.ibunko.pdf.PageSwitcherDialog;
import com.selletor.ebook.reader.widget.TapAreaIndicator;
import java.util.Observer;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.util.DownloadErrDialogUtils;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.ibunko.epub_fixedlayout.OCFPublisFileSystemContainer;
import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talbeza.android.ibunko.BookEPUBIBunko;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.util.ContentPermissionUtil;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.FadeInFadeOutDrawable;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.aozora.BookAozora;
import com.talbeza.android.nfbookreader.aozora.RendererAozora;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
import com.selletor.ebook.reader.util.BookInfoUtils;
import java.util.Hashtable;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;
import com.talbeza.android.util.StringUtils;
import com.talbeza.android.util.TextToSpeechUtils;
import com.selletor.ebook.reader.BrowserStarter;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import java.io.Serializable;
import java.util.Locale;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.talbeza.android.nfbookreader.PhysicalDirection;
import com.talbeza.android.util.ToshibaTtsUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.res.Resources.NotFoundException;
import android.text.TextUtils;
import com.talbeza.android.ibunko.BookEPUBIBunko.ContentType;
import com.talbeza.android.ibunko.BookInfo.Category;
import com.talbeza.android.ibunko.BookInfo.FileMode;
import com.talbeza.android.ibunko.ReaderSettingsDlg;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageView.AnimationType;
import com.talbeza.android.nfbookreader.ProgressDialogManager.Situation;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.common.IndexDialog;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import com.talbeza.android.ibunko.BookPdf;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The activity is its own gesture listener, so the GestureDetector built in onCreate sends taps,
 * double taps and scrolls back to the methods below, and it is the OutOfMemoryErrorHandler so the
 * page view can report memory failures here.
 */
public class ReaderActivity extends CustomActivity implements
GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener,
OutOfMemoryErrorHandler {
    /*
     * status
     */
    private PBApplication mPbApp;
    /**
     * Manager singletons are fetched from PBApplication once in onCreate and shared by every
     * handler, observer and dialog in this class.
     */
    private SyncManager mSyncManager;
    private MGAccountManager mAccountManager;
    private MGFileManager mFlmgr;
    private MGDatabaseManager mDbmgr;
	private MGDownloadServiceManager mDlsmgr;
	/**
	 * mCmgr and mCntmgr both come from getContentsManager, so they refer to the same manager
	 * object.
	 */
	private MGPurchaseContentsManager mCmgr;
	private MGDownloadManager mDlmgr;
	private NetworkConnection mNetworkConnection;

	/**
	 * Path of the temporary decrypted PDF, built in onCreate as tmp/<id>_<activity hashCode>.pdf.
	 * setBookContents hands it to BookInfo.setFullPath, and the decrypt handler writes and deletes
	 * it.
	 */
	private String mContentsName = null;
	/**
	 * Path of the encrypted PDF, <id>/<id>.pdf.enc, read by decryptContent.
	 */
	private String mEncFileName = null;
	/**
	 * False while a PDF still waits for decryption or has just had its temporary file deleted.
	 * setContents does nothing while it is false, and the decrypt thread writes it, hence
	 * volatile.
	 */
	private volatile boolean mIsReadyContents = true;

	/**
	 * Buy dialogs are cached separately for direct and non-direct download so each is reused;
	 * onResume returns early while either reports isBuying.
	 */
	private ContentBuyDlg mContentBuyDlgUseDirectDownload = null;
	private ContentBuyDlg mContentBuyDlgUnuseDirectDownload = null;

    private MGDialogManager mDlgmgr;
    /**
     * Built in requestPrepareToUseTextToSpeechIfNecessary around the page view and read only from
     * the text-to-speech thread to fetch the text of the visible pages.
     */
    private TextManagerForReadAloud mTextManagerForReadAloud;
    /**
     * Set to null in onForcePause, so every user checks it for null first.
     */
    private TextToSpeechManager mTextToSpeechManager;
    private MGContentsManager mCntmgr;
	/**
	 * Shown from onOutOfMemoryError after the page view has released its resources.
	 */
	private OutOfMemoryErrorDlgHolder mOutOfMemoryErrorDlgHolder;
	/**
	 * Created in onCreate for the current content id; its finishDeleted callback broadcasts
	 * ACTION_DETECT_NO_SUCH_FILE and closes the activity.
	 */
	private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtilViewer;
	private Context mContext;
	
	/**
	 * Bookmark page position written when the page count is not yet fixed;
	 * requestRepairBrokenBookmark later recomputes bookmarks that still hold it.
	 */
	public final static int UNINITIALIZED_BOOKMARK_PAGEPOS = -1; //しおりページ位置の未初期化値

	/*
	 * activity
	 */

    private PublisPageView mPageView;		/* viewer */

    /**
     * Plain black view added above the page view and kept INVISIBLE.
     */
    private View mBlackView;

	/**
	 * Touch layer added on top of the black view.
	 */
	private TapView mTapView;				/* tap input			*/
    private ProgressBar mPrepareProgress;	/* 準備中アイコン		*/
    /**
     * mSeekBar lives in the activity layout; mReadingControlSeekBar lives in the floating
     * mReadingControl window, and a user drag on it copies its progress into mSeekBar.
     */
    private SeekBar mSeekBar;				/* 下部ウィンドウシーク */
    private SeekBar mReadingControlSeekBar;				/* 下部ウィンドウシーク2*/
    private ProgressBar   mSeekBarLoadingIcon; /* 下部ウィンドウ用ロード中アイコン*/
    /**
     * Both animators are flipped together by showNext; isDisplayingMenu treats the top one as
     * showing the menu when its current child has id reader_mainmenu.
     */
    private ViewAnimator mBottomAnimator;	/* 下部ウィンドウ*/

    /**
     * Inflated from reader_mark and, outside look-inside, added to WindowManager as a separate
     * transparent window; touches on it are forwarded to the page view.
     */
    private RelativeLayout mReadingControl;
    private Button mBtnPrice;

    private ViewAnimator mTopAnimator;		/* 上部ウィンドウ*/

    /**
     * Only looked up when the content is streamed; updateProgress hides it once it reaches 100.
     */
    private ProgressBar mDlProgressBar;

	/**
	 * Every observer is kept in a field so onDestroy can delete it; several also delete themselves
	 * once their event has arrived, and deleting one that is null or already gone is left to the
	 * observable.
	 */
	private Observer mDlObserver;
	private Observer mSyncManagerObserver;
	private Observer mListRecevePriceButtonObserver;
	private Observer mListReceveVisibilityObserver;

	private Observer mContentsListReceivedEndDialogObserver;
	private Observer mContentsListReceivedPrepareNextObserver;
	private Observer mContentsListReceivedTextToSpeechObserver;
    private Observer mContentsStatusObserver;

	/**
	 * Receives other-app, restart-rendering and speech-completed broadcasts; registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Config key that starts true and is written false after the tap-area indicator has been shown
	 * once.
	 */
	public static final String APP_CONFIG_KEY_SHOW_TAP_PAGE_MOVE_AREA_INDICATOR = "show_tap_page_move_area_indicator";
	private TapAreaIndicator mTapAreaIndicator = null; //タップゾーンを表す表示

	/**
	 * 読み上げ中の発話ID
	 */
	private String mCurrentUtteranceId;

	//音声読み上げモード
	private boolean mAutoTextToSpeechMode = false;
	//読み上げ時自動移動のON/OFF
	private boolean mAutoPageMoveEnabled = false;//初期値はfalse

	//logical state
	private ActivityOrientationController mActivityOrientationController;

	/**
	 * 書籍の方向
	 */
	private BookInfo.PageDirection mPageDirection;

	/**
	 * 書籍の種類
	 */
	private BookInfo.Category mCategory;

	/**
	 * 読み上げ開始を遅延させる時間
	 */
	private static final int TEXTTOSPEECH_DELAY_MILLIS = 1000;

	/**
	 * Handler on a background HandlerThread made in onCreate and quit in onDestroy.
	 * mTextToSpeechRunnable holds the last posted job so a newer request can remove it before
	 * posting.
	 */
	private Handler mTextToSpeechThreadHandler = null;
	private Runnable mTextToSpeechRunnable = null;

	/**
	 * Set when text-to-speech turned the page; onPageChanged passes it on as isContinue, and
	 * speakCurrentPage clears it once used.
	 */
	private boolean mIsAutoMoveTextToSpeech = false;//読み上げ移動の場合true
	/**
	 * true のとき、読み込み完了時にカレントページの読み上げを開始する
	 */
	private boolean mSpeakCurrentPageOnMsgLoaded = false;
	/**
	 * Page whose text was last sent to the speech engine, or -1 after a non-continuing request;
	 * MSG_LOADED only restarts speech when it equals the current page.
	 */
	private int mTextToSpeechReadingPage = -1;

	/** PDFコンテンツ復号用ハンドラ */
	private PdfContentsDecryptHandler mPDFContentsDecryptThreadHandler = null;


	/** action */
    public final static String ACTION_CLOSE_ACTIVITY =
		"com.selletor.ebook.readerReaderActivity.ACTION_CLOSE_ACTIVITY";
    /**
     * Every action below is broadcast with setPackage, so only receivers inside this app get it;
     * getErrorAndLoadingDialogFilter gathers them for listeners.
     */
    public static final String ACTION_DETECT_BAD_CONTENT =
		"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_BAD_CONTENT";
    public static final String ACTION_DETECT_EMPTY_SPACE =
		"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_EMPTY_SPACE";
    public static final String ACTION_DETECT_NO_SUCH_FILE =
		"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_NO_SUCH_FILE";
    public static final String ACTION_DETECT_UNCERTAIN_ERROR =
		"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR";
    public static final String ACTION_DISMISS_LOADING_DIALOG =
		"com.selletor.ebook.readerReaderActivity.ACTION_DISMISS_LOADING_DIALOG";
    public static final String ACTION_SHOW_LOADING_DIALOG =
		"com.selletor.ebook.readerReaderActivity.ACTION_SHOW_LOADING_DIALOG";

	/**
	 * Request code for the BookMarkDialog activity, checked in onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_BOOKMARK = 0;
	/**
	 * Delays chosen in showProgressDialog for the DRAWING_CURRENT and DRAWING_NEIGHBOR situations.
	 */
	private static final long DRAWING_CURRENT_TIMEOUT_MILLIS = 500L;
	private static final long DRAWING_NEIGHBOR_TIMEOUT_MILLIS = 1000L;
	/**
	 * Suffix stripped from a downloaded file name before the Book is told the file is ready.
	 */
	private static final String ENC_SUFFIX = ".enc";
	/**
	 * Stroke width used when a tapped link is outlined.
	 */
	private static final int HIGHLIGHT_STROKE_WIDTH = 3;
	/**
	 * Fade-in, visible and fade-out durations of the scroll indicators: 300 ms in, 3000 ms shown,
	 * 1000 ms out.
	 */
	private static final int INDICATOR_FADE_IN_MILLIS = 300;
	private static final int INDICATOR_FADE_OUT_MILLIS = 1000;
	private static final int INDICATOR_VISIBLE_MILLIS = 3000;
	/**
	 * Targets for invalidate: INVAL_READER reloads the window and animation settings,
	 * INVAL_RENDERER redraws the page.
	 */
	private static final int INVAL_READER = 2;
	private static final int INVAL_RENDERER = 1;
	private static final boolean IS_DEBUG = false;
	/**
	 * Fraction of a swipe needed to switch pages: 0.05 without animation so the page turns almost
	 * at once, 0.4 with slide or curl.
	 */
	private static final float PAGE_SWITCH_THRESHOLD_RATIO_ANIMATION_NONE = 0.05F;
	private static final float PAGE_SWITCH_THRESHOLD_RATIO_NORMAL = 0.4F;
	/**
	 * Upper bound for pinch zoom, and the zoom applied by a double tap.
	 */
	private static final float VIEWER_MAX_CLAMPED_ZOOM_SCALE = 12.0F;
	private static final float VIEWER_TAPPED_ZOOM_SCALE = 2.0F;

	/** handler messages */
	private static final int MSG_AUTO_HIDE_BARS = 1;
	/**
	 * Codes for mHandler; background threads and observers send these so that the work runs on the
	 * main looper.
	 */
	private static final int MSG_LOADING_TIMEOUT = 2;
	private static final int MSG_LOADED = 3;
	private static final int MSG_UPDATE_SEEKBAR = 4;
	private static final int MSG_SHOW_END_FUNCTION_DIALOG = 5;
	private static final int MSG_SHOW_ENQUETE_DIALOG = 6;
	private static final int MSG_UPDATE_DOWNLOAD = 7;
	private static final int MSG_CLOSE_END_FUNCTION_DIALOG = 8;
	private static final int MSG_CLOSE_ENQUETE_DIALOG = 9;
	private static final int MSG_UPDATE_SETTING = 10;
	private static final int MSG_UPDATE_DOWNLOAD_FINISH = 11;
	private static final int MSG_UPDATE_DOWNLOAD_START = 12;
	private static final int MSG_SHOW_NOSUCHCONTENT_DIALOG = 13;
	private static final int MSG_CHANGE_DOWNLOADING_ORDER = 14;
	private static final int MSG_SHOW_CONTENT_BUY_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE = 15;
	private static final int MSG_UPDATE_SEEKBAR_PROGRESS_DRAWABLE = 16;
	private static final int MSG_GET_CONTENT_BY_HTTPGET = 17;
	private static final int MSG_TEXTTOSPEECH_ENABLE_PAGE_MOVE = 18;
	private static final int MSG_SHOW_CONTENT_EXIT_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE = 19;

	/**
	 * ロードのタイムアウト時間
	 */
	private static final long LOADING_TIMEOUT_MILLIS = 0L;

		/**
		 * Built with the no-argument Handler constructor while the activity is created, so it runs
		 * on the main looper. Any message that arrives after finish has been requested is dropped.
		 */
		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage ( Message msg ) {
				if ( msg == null || isFinishing() ) {
					return;
				}
				switch ( msg.what ) {
				// メニューの自動非表示
				case MSG_AUTO_HIDE_BARS:
					onHandleAutoHideBars ( );
					break;
				case MSG_LOADING_TIMEOUT:
                    // The menu is hidden first so the loading dialog opened next is not covered by
                    // it.
                    requestHideMenu();
                    onHandleLoadingTimeout();
                    break;
				case MSG_LOADED:
					// onHandleLoaded closes the loading dialog first; speech then restarts only if
					// a settings change asked for it and the loaded page is the one being read.
					// The request flag is cleared afterwards in any case, so it cannot fire on a
					// later load.
					onHandleLoaded();
					// 読み上げモードで読み込み完了時の読み上げが指定されていれば、音声読み上げ開始
					if(mAutoTextToSpeechMode
							&& mSpeakCurrentPageOnMsgLoaded // onMsgLoadedを読み上げ開始指定時
							&& mTextToSpeechReadingPage == mPageView.getCurrentPageNo() // 読み上げ対象ページが現在のページ
					){
						speakCurrentPage(false);
					}
					//情報更新後のフラグクリア
					mSpeakCurrentPageOnMsgLoaded = false;
					break;
				case MSG_UPDATE_SEEKBAR:
				    updateSeekBar();
					break;
				case MSG_SHOW_END_FUNCTION_DIALOG : {
                    // While the contents list is still being fetched, the observer added here
                    // re-sends this message once the list's last page arrives and the reader is
                    // still on the last page.
                    if (mCmgr.isStartupOnlineContentsList()) {
                        // コンテンツ一覧の更新中は終了時ダイアログ表示を延期する
                        mCmgr.addObserver(mContentsListReceivedEndDialogObserver);
                        break;
                    }
                    // The pending flag is consumed in prepareNextContent's callback, which
                    // re-sends this message if the reader is on the last page.
                    if (! mEndFunctionUtils.isPrepareFinished()) {
                        // 終了ダイアログの準備ができていないときは表示要求を保持する
                        mIsRequeshShowEndFunctionDlg = true;
                        break;
                    }
                    // The dialog is built once and reused; it is set back to null on cancel or
                    // dismiss so the next request builds a fresh one.
                    if (mEndFunctionDlg == null) {
                        EndFunction.EndFunctionDlgInfo endInfo = new EndFunction.EndFunctionDlgInfo();
                        EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();
                        mEndFunctionUtils.getJsonItemEnd(endInfo, enqInfo);
                        Config config = Config.getInstance();
						BookInfo bookInfo = (BookInfo) config.iget("BookInfo", null);
						if(bookInfo == null){
							Log.e("PUBLIS",LOGTAG + "handleMessage bookInfo is null");
							break;
						}
						ContentsInfo info = mDbmgr.getDownloadListOne(bookInfo.getID());
                        // The next content id is copied into the dialog info only when it is
                        // neither null nor empty.
                        if(mEndFunctionUtils.isPrepareFinished()){
                        	if (mEndFunctionUtils.getNextContentId() != null && !mEndFunctionUtils.getNextContentId().equals("")) {
                                endInfo.mNextContentId = mEndFunctionUtils.getNextContentId();
                            }
                        }
                        // Streaming is decided by the content id's progressive-download setting,
                        // not by the intent flag used in onCreate.
                        boolean useStreaming = MGContentsManager.isProgressiveDownloadContents(bookInfo.getID());
                        String deviceId = ((PBApplication)getApplication()).getDeviceId_2();
                        mEndFunctionDlg = new EndFunction(ReaderActivity.this, info, useStreaming,
                                mEndFunctionDlgRequestInterface, mDbmgr, mCmgr, mDlsmgr, mFlmgr, mDlmgr,
                                mSyncManager, mAccountManager, mNetworkConnection, endInfo, enqInfo, deviceId);
                        // Cancelling shows the menu again and drops the reference.
                        mEndFunctionDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestShowMenu();
                                mEndFunctionDlg = null;
                            }
                        });
                    }
                    // Showing an already showing dialog is skipped, so repeated messages do not
                    // stack it.
                    if (!mEndFunctionDlg.isShowing()) {
                        // Memory, null, missing-resource and inflation failures while showing the
                        // dialog all go to handleOutOfMemory, which broadcasts close requests and
                        // finishes unless paused.
                        try {
                            mEndFunctionDlg.show();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            handleOutOfMemory();
                            break;
                        }catch (NullPointerException e) {
                        	e.printStackTrace();
                        	 handleOutOfMemory();
                             break;
                        }catch (Resources.NotFoundException  e) {
                        	e.printStackTrace();
                        	 handleOutOfMemory();
                             break;
                        }catch (InflateException  e) {
                        	e.printStackTrace();
                        	 handleOutOfMemory();
                             break;
                        }
                        // メニューバーを非表示にする
                        requestHideMenu();
                    }
				} break;
				case MSG_SHOW_ENQUETE_DIALOG :
                    // getJsonItemTop returning false means no questionnaire data, so nothing is
                    // built or shown.
                    if (mEnqueteDlg == null) {
                        EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();
                        if (! mEndFunctionUtils.getJsonItemTop(enqInfo)) {
                            break; // アンケートは表示しない
                        }
                        mEnqueteDlg = new EndFunction.Enquete(ReaderActivity.this, mEndFunctionDlgRequestInterface, enqInfo, true);
                        mEnqueteDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestShowMenu();
                                mEnqueteDlg = null;
                            }
                        });
                    }
                    try {
                        mEnqueteDlg.show();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        handleOutOfMemory();
                        break;
                    }catch (NullPointerException e) {
                    	e.printStackTrace();
                    	handleOutOfMemory();
                        break;
                    }catch (Resources.NotFoundException  e) {
                    	e.printStackTrace();
                    	 handleOutOfMemory();
                         break;
                    }catch (InflateException  e) {
                    	e.printStackTrace();
                    	 handleOutOfMemory();
                         break;
                    }
                    // メニューバーを非表示にする
                    requestHideMenu();
                    break;
				case MSG_UPDATE_DOWNLOAD: {
                    // msg.obj is the DownloadingInfo posted through requestDownloadMessage.
                    ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                    int progress;
                    // A DOWNLOADED event forces 100 percent and hides the bar, unless its response
                    // is ORDERPENDING, which leaves the bar as it was; any other event type shows
                    // its own mProgress, for example 42.
                    if ((info.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED)
                            && (info.mResponse != MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING)) {
                        // ダウンロード完了時はプログレスバーの進捗が100%になるようにする。
                        progress = 100;
                        updateProgress(progress);
                    } else if (info.mNotifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        progress = info.mProgress;
                        updateProgress(progress);
                    }
                    // The container and the Book are told about the change whatever the progress
                    // was.
                    notifyChangeDownloadState(info);
				} break;
				case MSG_CLOSE_END_FUNCTION_DIALOG :
					if(mEndFunctionDlg != null && mEndFunctionDlg.isShowing()){
						mEndFunctionDlg.dismiss();
						mEndFunctionDlg = null;
					}
					break;
				case MSG_CLOSE_ENQUETE_DIALOG :
                    if (mEnqueteDlg != null && mEnqueteDlg.isShowing()) {
                        mEnqueteDlg.dismiss();
                        mEnqueteDlg = null;
                    }
                    break;
				// Settings that need a new renderer arrive here: colors and spread mode are
				// reapplied, the page is rebuilt, and the loading dialog is requested at once.
				case MSG_UPDATE_SETTING:{
					updatePageViewDefaultColor();
					updateLandscapeSyntheticSpreadMode();
					if(ViewerUtil.isPDFContents()){
						BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
						if(bookInfo == null){
							Log.e("PUBLIS",LOGTAG + "getContentsByHttpGet() bookInfo is null");
							finish();
							break;
						}
					}
					// invalidate with INVAL_RENDERER calls invalidatePage(true) on the page view.
					invalidate(INVAL_RENDERER,true);
					// Speech stops now and the flag makes MSG_LOADED restart it on the same page
					// after the rebuild.
					if ( mAutoTextToSpeechMode){// 設定が変わったので読み上げを止め、読み込み完了後に再開する
						mSpeakCurrentPageOnMsgLoaded = true;
						stopTextToSpeech();
					}
					mProgressDialogManager.showProgressDialog(ProgressDialogManager.Situation.BOOK_CREATION);
				} break;
                // Start and finish notifications only update the container and Book; the progress
                // bar is left alone.
                case MSG_UPDATE_DOWNLOAD_START:
                case MSG_UPDATE_DOWNLOAD_FINISH: {
					ObserverNotificationInfo.DownloadingInfo dlinfo = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
					notifyChangeDownloadState ( dlinfo );
                } break;
                case MSG_SHOW_NOSUCHCONTENT_DIALOG:
                    mContentCheckUtilViewer.showErrorDlg(R.string.reader_no_such_file_error);
                    break;
                // ダウンロード順序を即座に変更する
                case MSG_CHANGE_DOWNLOADING_ORDER: {
                	// Sent when the download manager refused to move a requested file ahead; this
                	// forces the reorder for the whole content id.
                	ObserverNotificationInfo.DownloadingInfo dinfo = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                    mDlmgr.changeDownloadingOrderForce(dinfo.mContentsId);
                    break;

                }
                case MSG_UPDATE_SEEKBAR_PROGRESS_DRAWABLE:
                    // The seek bar drawable follows the reading direction found by
                    // onMinimalAnalysisFinished.
                    ViewMenuUtils.updateSeekBarProgressDrawableByPageDirection(mContext, mSeekBar, mPageDirection);
                    break;
                case MSG_GET_CONTENT_BY_HTTPGET:{
					// msg.obj is the file name inside the content, queued by
					// requestHttpGetMessage.
					String fileName = (String)msg.obj;
					getContentByHttpGet(fileName);
					}break;
                // Arrives 1000 ms after each speech request; textToSpeechPageMove uses it as one
                // half of a two-event latch with the speech-completed broadcast.
                case MSG_TEXTTOSPEECH_ENABLE_PAGE_MOVE:
                	if( mAutoTextToSpeechMode ) {//読み上げモード中
                		textToSpeechPageMove();
                	}
                	break;
                case MSG_SHOW_CONTENT_EXIT_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE:{
                    Dialog exitDialog = generateExitDialogLookInside();
                    exitDialog.show();
                }break;
                default:
                    break;
                }
            }

			// Clamps values above 100 and hides the bar at 100; for example 130 becomes 100 and
			// the bar turns GONE, while 60 only moves it.
			private void updateProgress ( int progress ) {
				if ( progress > 100 ) {
					progress = 100;
				}
				mDlProgressBar.setProgress ( progress );

                if ( progress == 100 ) {
                    mDlProgressBar.setVisibility ( View.GONE );
                }
            }
        };
	/**
	 * Measures menu item heights and the screen size; onMenuOpened uses it to size the
	 * reading-control window.
	 */
	private MenuInformationLib lib;
	/**
	 * Posted with SEEKBAR_HIDE_INTERVAL to close the menu and seek bar after inactivity, and
	 * removed while the user drags a seek bar.
	 */
	private Runnable mRunnableCloseMenu;
	/**
	 * Set when the end dialog was requested before EndFunctionUtils finished preparing;
	 * prepareNextContent's callback clears it.
	 */
	private boolean mIsRequeshShowEndFunctionDlg;
	private static final String LOGTAG = "ReaderActivity:";
	/**
	 * Created in onCreate for the current content id; fetches the next content and end-of-book
	 * dialog data.
	 */
	private volatile EndFunctionUtils mEndFunctionUtils;
	/**
	 * Last page seen by onPageChanged; -1 means none yet, and onDestroy resets it.
	 */
	private volatile int mLastPage;
	private String mContentFolderPath = null;
	private volatile EndFunction mEndFunctionDlg;
	private volatile EndFunction.Enquete mEnqueteDlg;

	/**
	 * Callbacks from the end-of-book dialog: loading another content dismisses the dialog, asks
	 * for the next id of the new content, starts a new viewer and finishes this one.
	 */
	private final EndFunction.RequestInterface mEndFunctionDlgRequestInterface = new EndFunction.RequestInterface() {
        @Override
        public void prepareOpenContent() {

        }

        @Override
        public void cancelPrepareOpenContent() {

        }

        @Override
        public void loadContent(String contentId, Bundle viewerArgs) {
            mEndFunctionDlg.dismiss();
            mEndFunctionDlg = null;
            updateNextContentId(contentId);
            ReaderActivity.this.loadContent(contentId, viewerArgs);

        }

        @Override
        public void finishViewer() {
            mEndFunctionDlg.dismiss();
            mEndFunctionDlg = null;
            ReaderActivity.this.finish();
        }

        // Returning false leaves browser links in the dialog to the dialog itself.
        @Override
        public boolean startBrowser(String url) {
            return false;
        }
    };

	private PageSwitcherDialog mPageSwitcherDialog = null;
	/**
	 * Screen-bright wake lock held while reading aloud; see startWakeLock and stopWakeLock.
	 */
	private PowerManager.WakeLock mWakeLock = null;

    /**
     * Given to the page view so it can report slow work. After an out-of-memory error nothing is
     * shown. Only BOOK_CREATION schedules MSG_LOADING_TIMEOUT, with no delay; the DRAWING
     * situations pick a delay but schedule nothing here.
     */
    private final ProgressDialogManager mProgressDialogManager = new ProgressDialogManager() {
        @Override
        public void showProgressDialog(ProgressDialogManager.Situation situation) {
            long delayMillis = 0;
            boolean shouldReshow = false;
            if (mIsOutOfMemoryState) {
                return;
            }
            switch (situation) {
                case BOOK_CREATION:
                    delayMillis = 0;
                    shouldReshow = true;
                    break;
                case DRAWING_CURRENT:
                    delayMillis = DRAWING_CURRENT_TIMEOUT_MILLIS;
                    break;
                case DRAWING_NEIGHBOR:
                    delayMillis = DRAWING_NEIGHBOR_TIMEOUT_MILLIS;
                    break;
                default:
                    break;
            }
            if (shouldReshow) {
                showLoadingDialog(delayMillis);
            }
        }

        @Override
        public void dismissProgressDialog() {
            dismissLoadingDialog();
        }
    };

    /**
     * The EPUB container calls this when a page needs a file that is not yet on disk, and to ask
     * whether a file has arrived.
     */
    private final OCFPublisFileSystemContainer.NotifyDownloadTargetInterface
            mNotifyDownloadListener = new OCFPublisFileSystemContainer.NotifyDownloadTargetInterface() {

        @Override
        public void requestSpecificDownloadTarget(String publisFileName){
            if(mDlmgr !=null) {
                BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
                if (bookinfo == null) {
                    Log.e("PUBLIS", "ReaderActivity:NotifyDownloadTargetInterface$requestSpecificDownloadTarget() bookInfo is null");
                } else {
                    OCFPublisFileSystemContainer container = (OCFPublisFileSystemContainer)bookinfo.getEPUBContainer();
                    if (container == null) {
                        showNoSuchContentDialog();
                    } else {
                        MGOnlineContentsListItem item
                                = MGPurchaseContentsManager.getContentsListItemByContentID(bookinfo.getID());
                        // In look-inside mode, when the list item fails the status check with 24,
                        // the file is fetched directly over HTTP instead of through the download
                        // manager.
                        if(mIsLookInside && item != null && !item.checkDownloadStatusMultipleOR(24)) {
                            requestHttpGetMessage(publisFileName);
                        } else if(mIsConnected) {
                            // When connected, the download manager is asked to move the file to
                            // the front; if it refuses, a forced reorder is queued and the
                            // container is told FAIL_CHANGE_REQUEST.
                            if(!mDlmgr.requestChangeDownloadFileOrderObtainDir(bookinfo.getID(), publisFileName)){
                                ObserverNotificationInfo.DownloadingInfo dinfo = new ObserverNotificationInfo.DownloadingInfo();
                                dinfo.mContentsId = bookinfo.getID();
                                requestDownloadMessage(MSG_CHANGE_DOWNLOADING_ORDER, dinfo);
                                container.notifyDownloadState(OCFPublisFileSystemContainer.DownloadNotifyType.FAIL_CHANGE_REQUEST, publisFileName);
                            }
                        } else {
                            // Offline, the container is told DISCONNECT so it can stop waiting for
                            // the file.
                            container.notifyDownloadState(OCFPublisFileSystemContainer.DownloadNotifyType.DISCONNECT, publisFileName);
                        }
                    }
                }
            }
        }

        @Override
        public boolean checkIsTargetDownloaded(String publishFileName) {
            boolean ret = false;
            BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
            if (bookinfo == null) {
                Log.e("PUBLIS","ReaderActivity:requestSpecificDownloadTarget$checkIsTargetDownloaded() bookInfo is null");
            } else {
                StringBuilder targetFile = new StringBuilder(bookinfo.getID());
                targetFile.append(File.separatorChar);
                targetFile.append(publishFileName);
                ret = mFlmgr.checkDownloaded(targetFile.toString());
            }
            return ret;
        }
    };

    /**
     * Layout for the reading-control window: alpha 0, not focusable and not touch modal, so
     * touches outside it go to the activity.
     */
    private WindowManager mWm = null;
    private WindowManager.LayoutParams mWmp = new WindowManager.LayoutParams();
    /**
     * Posts and removes mRunnableCloseMenu; kept separate from mHandler so its callbacks can be
     * removed without touching messages.
     */
    private final Handler mAutoSeekBarHidingHandler = new Handler();
    /**
     * Only showHideSeekBar changes this; it flips each time the two animators are advanced.
     */
    private boolean isDisplayReadingControl = false;
    private final int SEEKBAR_HIDE_INTERVAL = 5000; //ms
    /**
     * View returned by ViewMenuUtils.updateSeekBarThumb and passed back in so the thumb view is
     * reused.
     */
    private View mThumbViewCache = null;
    /**
     * True from creation until onResume and again from onPause; single taps are ignored while
     * true, and onPageChanged saves the resume page at once while true.
     */
    private volatile boolean mIsPaused = true;
    /**
     * Enabled in onResume and disabled in onForcePause, so bad-content reports during pause are
     * ignored.
     */
    private volatile boolean mEnableBadContentListener = false;
    /**
     * These flags alternate: onForceResume clears the resume need and sets the pause need,
     * onForcePause does the opposite, so each runs at most once per cycle. Opening the bookmark or
     * settings screen clears the pause need so the Book stays open.
     */
    private boolean mNeedForcePause = false;
    private boolean mNeedForceResume = true;

    /**
     * Chooses the boot message over the loading message; cleared once a dialog closes with a Book
     * present.
     */
    private boolean mIsFirstBootViewer = false;
    /**
     * True until setContents hands a Book to the page view; closeBook sets it again.
     */
    private boolean mIsNeedSetContent = true;
    /**
     * Set when the loading dialog is shown after the timeout; onHandleLoaded then opens the menu
     * once and clears it.
     */
    private boolean mIsHandleLoadingFlg = false;
    private volatile boolean mIsStreaming = false;

    private volatile boolean mIsLookInside = false;
    /**
     * Index from the intent, used once in onResume to jump there and then cleared.
     */
    private String mStartIndex = null;
    /**
     * Updated from download notifications; requestSpecificDownloadTarget reads it to choose
     * between reordering and reporting DISCONNECT.
     */
    private volatile boolean mIsConnected = true;
    /**
     * Registered only while the speech engine initialises; it unregisters itself on the
     * init-completed broadcast.
     */
    private BroadcastReceiver mTtsInitReceiver = null;
    private PublisPreferenceManager mPrefManager = null;

    /**
     * Set by onPageChanged; decides whether a deferred end dialog is shown, whether reading is
     * marked finished, and whether read-aloud stops.
     */
    private boolean mIsLastPage = false;

    /**
     * Set by onOutOfMemoryError; lifecycle callbacks and the progress dialog do nothing once it is
     * true.
     */
    private volatile boolean mIsOutOfMemoryState = false;
    /**
     * Background thread looking up the link under the last tap; a new tap or onPause cancels it.
     */
    private CancellableThread mLinkCheckThread = null;

    private ReaderMenuGenerator mMenuController = null;

    /**
     * Preview permission decided from the license in onCreate for look-inside mode.
     */
    private MGContentsManager.MGLicensePermissionType mPermissionType
            = MGContentsManager.MGLicensePermissionType.none;
    /**
     * First and last preview pages from an epub_last_page license; setContents limits the preview
     * to tail - head + 1 pages, for example pages 3 to 10 give 8.
     */
    private int mComicLookInsideHeadPage = 1;
    private int mComicLookInsideTailPage = 1;

    /**
     * When the network comes back, every file queued during offline failures is fetched again and
     * the queue is emptied.
     */
    private final Observer mNetworkStatusChangeObserver
            = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;
            if(observerNotificationInfo.mObserverType
                    == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                ObserverNotificationInfo.NetworkConnectionInfo ninfo
                        = observerNotificationInfo.mNetworkConnectionInfo;
                if(ninfo.mNotifyType
                        == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    // Locked because the executor thread in getContentByHttpGet adds to the same
                    // list.
                    synchronized (mWaitHttpGetFileList) {
                        for (String target : mWaitHttpGetFileList) {
                            requestHttpGetMessage(target);
                        }
                        mWaitHttpGetFileList.clear();
                    }
                }
            }
        }
    };

    /**
     * Base URL for direct file downloads, taken from the license in onCreate or loaded on first
     * use in getContentByHttpGet.
     */
    private volatile String mUrlPrefix = null;

    /**
     * Files whose download failed with a retryable code while offline, waiting for the next
     * network-connected event.
     */
    private final ArrayList<String> mWaitHttpGetFileList = new ArrayList<String>();

    private final DownloadErrDialogUtils mDownloadErrDialogUtils
            = new DownloadErrDialogUtils();

    /**
     * Single low-priority thread for direct HTTP downloads, created in setBookContents for
     * progressive EPUBs and shut down in onForcePause.
     */
    private ExecutorService mExecutorService = null;

    /**
     * Preference changes arrive with the preference key resource id as data. Speech rate applies
     * at once; keys listed in needReloadRenderer rebuild the page through MSG_UPDATE_SETTING, and
     * the rest only reload the window and animation settings.
     */
    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof PublisPreferenceManager) {
                int key = Integer.parseInt(data.toString());
                if (key == R.string.setting_key_tts_speech_rate) {
                    Object value = mPrefManager.getPreferenceValue(key);
                    mTextToSpeechManager.setSpeechRate(Integer.parseInt(value.toString()));
                }
                // Settings that need no new renderer only invalidate the view; the rest go through
                // MSG_UPDATE_SETTING on the handler.
                if (!needReloadRenderer(key)) {
                    invalidate(INVAL_READER, false);
                } else {
                    mHandler.sendEmptyMessage(MSG_UPDATE_SETTING);
                }
            }
        }
    };

    /**
     * Buy dialog callbacks: loading content starts a new viewer and finishes this one, and
     * finishing closes the reader.
     */
    private final ContentBuyDlg.RequestInterface mContentBuyDlgRequestInterface = new ContentBuyDlg.RequestInterface() {

        @Override
        public void prepareOpenContent() {
        }

        @Override
        public void cancelPrepareOpenContent() {
        }

        @Override
        public void loadContent(String contentId, Bundle viewerArgs) {
            ReaderActivity.this.loadContent(contentId, viewerArgs);
        }

        @Override
        public void finishViewer() {
            ReaderActivity.this.finish();
        }
    };

    /**
     * Called by the page view after each page change. Read-aloud runs first; the rest only runs
     * once the page count is fixed and the page really differs from mLastPage.
     */
    private final PageView.OnPageChangedListener mOnPageChangedListener = new PageView.OnPageChangedListener() {
        @Override
        public void onPageChanged(int newPage, boolean isLastPage, boolean isFirstPage) {
            if (mAutoTextToSpeechMode) {
                speakCurrentPage(mIsAutoMoveTextToSpeech);
            }
            // While the page count is still being analysed, page changes do not update the seek
            // bar or the dialogs.
            if (checkPageCountIsFixed()) {
                if (mLastPage != newPage) {
                    mLastPage = newPage;
                    mHandler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
                    mIsLastPage = isLastPage;

                    requestHideMenu();
                    if(!mIsLookInside) {
                        // Outside look-inside, leaving the last page closes a dismissable end
                        // dialog, reaching the first page requests the questionnaire, and leaving
                        // the first page closes a dismissable one.
                        if (!isLastPage && mEndFunctionDlg != null && mEndFunctionDlg.canDismiss() && mEndFunctionDlg.isShowing()) {
                            mHandler.sendEmptyMessage(MSG_CLOSE_END_FUNCTION_DIALOG);
                        }

                        if (isFirstPage) {
                            mHandler.sendEmptyMessage(MSG_SHOW_ENQUETE_DIALOG);
                        } else if (mEnqueteDlg != null && mEnqueteDlg.canDismiss() && mEnqueteDlg.isShowing()) {
                            mHandler.sendEmptyMessage(MSG_CLOSE_ENQUETE_DIALOG);
                        }
                    }
                    // While paused the resume page is saved at once, since the save in onPause has
                    // already run.
                    if (mIsPaused) {
                        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
                        if (bookInfo == null) {
                            Log.e("PUBLIS","ReaderActivity:onPageChanged bookInfo is null");
                            finish();
                        } else {
                            saveResumePage(bookInfo);
                        }
                    }
                }
            }
        }
    };

    /**
     * Called when the reader tries to go past the last page: the end dialog normally, or in
     * look-inside the exit dialog plus cancelling a sample download whose status check with 24
     * passes.
     */
    private final PageView.OnMoveToNextPageFromLastPageListener mOnMoveToNextPageFromLastPageListener = new PageView.OnMoveToNextPageFromLastPageListener() {
        @Override
        public void OnMoveToNextPageFromLastPage(int page) {
            if(!mIsLookInside) {
                mHandler.sendEmptyMessage(MSG_SHOW_END_FUNCTION_DIALOG);
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_CONTENT_EXIT_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE);
                BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
                if (bookinfo == null) {
                    Log.e("PUBLIS", "ReaderActivity:onPageChanged bookInfo is null");
                } else {
                    MGOnlineContentsListItem item
                            = MGPurchaseContentsManager.getContentsListItemByContentID(bookinfo.getID());
                    if(item != null && item.checkDownloadStatusMultipleOR(24)) {
                        mDlmgr.cancelDownload(bookinfo.getID(), false);
                    }
                }
            }
        }
    };

    /**
     * Reports from the page view are handled on the UI thread and only while the listener is
     * enabled. A condition of OK or OK_BEFORE_RESUME ends here; otherwise the loading dialog is
     * closed, a matching error broadcast is sent, and a dialog finishes the activity.
     */
    private final PageView.BadContentListener mBadContentListener = new PageView.BadContentListener() {

        @Override
        public void badContent() {
            if (mEnableBadContentListener) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);

                        int condition = (bookInfo != null) ? bookInfo.checkContentCondition() : 0;
                        if (bookInfo != null && (condition == BookInfo.CONTENT_CONDITION_OK || condition == BookInfo.CONTENT_CONDITION_OK_BEFORE_RESUME)) {
                            return;
                        }

                        dismissLoadingDialog();

                        if (bookInfo != null && condition == BookInfo.CONTENT_CONDITION_EMPTY_SPACE) {
                            Intent intent = new Intent(ACTION_DETECT_EMPTY_SPACE);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            int msg = R.string.reader_no_internal_disk_space;

                            MGDialogManager.SingleBtnAlertDlgListener singleBtnAlertDlgListener
                                    = new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public void OnClick() {
                                    finish();
                                }
                            };
                            AlertDialog dialog = MGDialogManager.showSingleBtnAlertDlg(mContext,
                                    mContext.getString(msg),
                                    mContext.getString(R.string.reader_ok),
                                    singleBtnAlertDlgListener);

                            // When the helper returns no dialog, the activity is finished as if OK
                            // had been pressed.
                            if (dialog == null) {
                                singleBtnAlertDlgListener.OnClick();
                            }
                        } else if (bookInfo != null
                                && condition == BookInfo.CONTENT_CONDITION_BAD) {
                            Intent intent = new Intent(ACTION_DETECT_BAD_CONTENT);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            mContentCheckUtilViewer
                                    .showErrorDlg(R.string.find_dishonest_content);

                        } else if (bookInfo != null
                                && condition == BookInfo.CONTENT_CONDITION_NO_SUCH_FILE) {
                            showNoSuchContentDialog();
                        } else {
                            Intent intent = new Intent(ACTION_DETECT_UNCERTAIN_ERROR);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            MGDialogManager.SingleBtnAlertDlgListener singleBtnAlertDlgListener
                                    = new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public void OnClick() {
                                    finish();
                                }
                            };
                            AlertDialog dialog = MGDialogManager.showSingleBtnAlertDlg(mContext,
                                    mContext.getString(R.string.reader_uncertain_error),
                                    mContext.getString(R.string.reader_ok),
                                    singleBtnAlertDlgListener);
                            if (dialog == null) {
                                singleBtnAlertDlgListener.OnClick();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Lets BookMarkDialog read the reader's state: it is ready when a Book is loaded, and the
     * current position comes from getBookmarkInfo.
     */
    private final BookMarkDialog.BookMarkDialogInterface mBookMarkDialogInterface
            = new BookMarkDialog.BookMarkDialogInterface() {

        public boolean isReadyToDisplay() {
            return ReaderActivity.this.isReadyToDisplay();
        }

        public BookMarkListItem getBookMarkInfoCurrentPos() {
            return getBookmarkInfo();
        }
    };

    /**
     * The exit dialog of look-inside mode has a single item that finishes the activity; it is
     * registered with the dialog manager and shown full screen.
     */
    private Dialog generateExitDialogLookInside() {
        String[] dialogItem = new String[1];
        dialogItem[0] = mContext.getString(R.string.end_function_finish_read_sample);
        Dialog dialog = new AlertDialog.Builder(ReaderActivity.this)
                .setItems(dialogItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        MGDialogManager.setDialogDefaultSetting(dialog);
        MGDialogManager.registDialog(dialog, mContext);
        WindowUtil.setFullScreen(dialog.getWindow(), true);

        return dialog;
    }

    /**
     * Message 0 retries bookmark registration; registryBookmarkInfo resends it every 2000 ms while
     * a content sync runs.
     */
    Handler mRequestRegistryBookMark=  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            registryBookmarkInfo();
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ){
		// The reading flag is set before any layout so the main screen knows a book is open.
		super.onCreate( savedInstanceState );
		MainActivity.setReadBook(true);
		
		// ------------------------------------------------------------------
		// メイン画面最外フレーム
		setContentView(R.layout.reader_activity );
		// ------------------------------------------------------------------
		mContext = this;
		mOutOfMemoryErrorDlgHolder = new OutOfMemoryErrorDlgHolder( this );
		
		FrameLayout rootFrame = ( FrameLayout)findViewById( R.id.reader_glarea );
		LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Touches on the reading-control window are forwarded to the page view and returning false
		// lets the window handle them too.
		mReadingControl = (RelativeLayout)inflater.inflate( R.layout.reader_mark , null );
		mReadingControl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v,MotionEvent event ){
				mPageView.onTouchEvent( event );
				return false;
			}
		});
		lib = new MenuInformationLib( this );
		mTopAnimator = ( ViewAnimator)findViewById( R.id.reader_top_animator );
		mBottomAnimator = ( ViewAnimator)findViewById( R.id.reader_bottom_animator );
		this.mPbApp = ( (PBApplication)this.getApplication( ));
		this.mDbmgr = mPbApp.getDatabaseManager( );
		this.mCmgr = mPbApp.getContentsManager( );
		this.mFlmgr = mPbApp.getFileManager( );
		this.mCntmgr = mPbApp.getContentsManager( );
		this.mDlsmgr = mPbApp.getDownloadServiceManager( );
		this.mAccountManager = this.mPbApp.getAccountManager( );
		this.mDlmgr = this.mPbApp.getDownloadManager( );
		this.mPrefManager = PublisPreferenceManager.getInstance( );
		this.mNetworkConnection = this.mPbApp.getNetworkConnection( );
		this.mSyncManager = this.mPbApp.getSyncManager( );
		String device_id = mPbApp.getDeviceId_2( );
		
		// 画面回転の縁切り領域設定 start
		this.mActivityOrientationController
				= new ActivityOrientationController(this);
		// 画面回転の縁切り領域設定 end
		
		Intent intent	= getIntent( );
		// Streaming, look-inside and start index come from the intent; a missing flag counts as
		// false.
		mIsStreaming = intent.getBooleanExtra( ViewerStarter.INTENT_IS_STREAMING,false );
		mIsLookInside = intent.getBooleanExtra( "isLookInside",false );
		mIsFirstBootViewer = true;// ビューア初回Boot状態にする
	
		mStartIndex = intent.getStringExtra( ViewerStarter.INTENT_START_INDEX );
		Log.d("PUBLIS","ReaderActivity:onCreate() mStartIndex=" + mStartIndex );
		
		// The reading-control window only exists outside look-inside mode; onDestroy removes it on
		// the same condition.
		if(mIsLookInside == false){
			mWmp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			mWm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
			mWmp.alpha	= 0.0f;
			mWmp.flags	|= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			mWmp.gravity	= Gravity.LEFT | Gravity.TOP;
			mWmp.width	= WindowManager.LayoutParams.FILL_PARENT;
			mWmp.height	= WindowManager.LayoutParams.WRAP_CONTENT;
			mWm.addView(mReadingControl,mWmp);
			// updateViewLayout throws IllegalArgumentException when the view is not attached, in
			// which case it is added again and laid out.
			try{
				mWm.updateViewLayout(mReadingControl,mWmp);
			}catch( IllegalArgumentException e1 ){
				mWm.addView( mReadingControl,mWmp );
				mWm.updateViewLayout( mReadingControl,mWmp );
			}
		}
	
		// Forgets the last reorder target so requests from an earlier book do not carry over.
		mDlsmgr.clearLastChangeOrderTargetFile( );

		Config config = Config.getInstance( );
		String cid = intent.getStringExtra( ViewerStarter.INTENT_CONTENT_ID );
		// A local file from the file browser has no stored book info or encrypted copy.
		String rawFile = intent.getStringExtra( "RAW_FILE_FULLPATH" );
		// A raw file opens by path with a BookInfo built from its folder; otherwise the BookInfo
		// in Config is reused or rebuilt for the content id.
		BookInfo bookInfo = ( rawFile != null ) ? getRawBookInfo( new File( rawFile ).getParent( ) ) : getAvailableBookInfo( cid );
		// Sample books are not counted. Offline with the magazine tab last active increments the
		// offline count for the id; every other case increments the online count.
		if( MainActivity.isSampleBook( cid ) == false ){
			if( mNetworkConnection.checkConnection( this ) == false ){
				// offline
				if( MainActivity.mLastActivityID == R.id.main_magazine ){
					// magazine
					int currentOfflineCount = getOfflineCountPreferences( cid );
					increaseOfflineCountToPreferences( currentOfflineCount,cid );
					Log.d( "LuongPV","ReaderActivity#onResume => increaseOfflineCountToPreferences" );
				}else{
					// booklist
					int currentOnlineCount = getOnlineCountPreferences( cid );
					increaseOnlineCountToPreferences( currentOnlineCount,cid );
					Log.d( "LuongPV","ReaderActivity#onResume => increaseOnlineCountToPreferences" );
				}
			}else{
				// online
				int currentOnlineCount = getOnlineCountPreferences( cid );
				increaseOnlineCountToPreferences( currentOnlineCount,cid );
				Log.d( "LuongPV","ReaderActivity#onResume => increaseOnlineCountToPreferences" );
			}
		}	
		
		// Without a BookInfo the activity finishes and the rest of setup is skipped.
		if(bookInfo == null){
			Log.e( "PUBLIS","ReaderActivity:onCreate bookInfo is null" );
			finish( );			
		}else{
			// The full path is cleared here; setBookContents sets the temporary PDF path later.
			bookInfo.setFullPath( null );
			config.iput( "BookInfo", bookInfo );
			// Stored PDFs must be decrypted before display: paths are built, the decrypt thread is
			// started and asked to decrypt, and the loading dialog is requested.
			if( ViewerUtil.isPDFContents( ) == true && rawFile == null ){
				mEncFileName = MGFileManager.createFileToPath( bookInfo.getID( ) + File.separatorChar + bookInfo.getID( ) + ".pdf.enc", false );
				mContentsName = MGFileManager.createFileToPathDataDir( "tmp/" + bookInfo.getID( ) + "_" + mContext.hashCode( ) + ".pdf" );
				this.createPDFContentsDecryptThreadHandler( );
				if( mPDFContentsDecryptThreadHandler != null ){
					mProgressDialogManager.showProgressDialog( ProgressDialogManager.Situation.BOOK_CREATION );
					mPDFContentsDecryptThreadHandler.requestDecryptContents( );
				}
				// Keeps setContents from running until the decrypt handler sets this back to true.
				mIsReadyContents = false;
			}
			mContentCheckUtilViewer = new ContentCheckUtil.ContentCheckUtilForViewer( this, mFlmgr, this.mCmgr, bookInfo.getID( ) );
			mContentCheckUtilViewer.setContentCheckUtilListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
				@Override
				public void finishDeleted() {
					Intent intent = new Intent(ACTION_DETECT_NO_SUCH_FILE);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					finish();
				}
			});
			// A local file is read as it is: without the content manager nothing is decrypted.
			bookInfo.setManager( ( rawFile == null ) ? this.mCmgr : null,mFlmgr );
			// The device id is kept on the BookInfo, and decryptContent uses the same value as key
			// material.
			bookInfo.setDeviceId( device_id );
			BookInfo.FileMode filemode = bookInfo.getFileMode( );
			// Uses the book's own settings when it has them; otherwise the system settings in
			// Config, which are created with defaults for this file mode the first time.
			CustomConfig cfg = null;
			if( (bookInfo != null) && bookInfo.getCustomSetting( )) {
				cfg = bookInfo.getCusConfig( );
			}else {
				cfg = (CustomConfig)config.iget( "syscfg",null );
				if( cfg == null ){
					cfg = new CustomConfig( );
					cfg.setDefaultValue( this,filemode );
					config.iput( "syscfg",cfg );
				}
			}

			// Stores the content type as an ordinal; OMF files get OMF_ADVANCED and every other
			// mode EPUB_STANDARD.
			if( filemode == BookInfo.FileMode.FILEMODE_EPUB_OMF ){
				config.PInt( "epubcontenttype", BookEPUBIBunko.ContentType.OMF_ADVANCED.ordinal( ));
			}else{
				config.PInt( "epubcontenttype", BookEPUBIBunko.ContentType.EPUB_STANDARD.ordinal( ));
			}
			this.mEndFunctionUtils = new EndFunctionUtils( this, bookInfo.getID( ), this.mCmgr, mDbmgr,mFlmgr, ((PBApplication)getApplication( )).getDeviceId_2( ), mContentCheckUtilViewer );
			// Novels that are not PDFs copy font, size and, unless default colors are used,
			// foreground and background colors into Config.
			if(bookInfo.isPDFContents() == false){
				if( bookInfo.getCategory() == BookInfo.Category.NOVEL ){
					mPrefManager.switchFontInfo( filemode );

					config.PString( "fontname",cfg.getFontPath( ));
					config.PFloat("fontsize", cfg.getConvertedFontSize(mContext.getResources(), bookInfo.getFontUnitType()));
					if( config.GBool( "usedefaultcolor",true ) == false ){
						config.PInt( "colorfore",cfg.getForeColor( ));
						config.PInt( "colorback",cfg.getBackColor( ));
					}
					// Writes back the stored direction index, storing 0 when none exists.
					config.PInt( "directionindex",config.GInt( "directionindex",0 ));
				}
			}
			
			// Background settings are copied from whichever settings object was chosen above.
			config.PInt( "background",cfg.getBackground( ));
			config.PInt( "background_index",cfg.getBackgroundIdx( ));
			config.PString( "bgfile",cfg.getBackgroundFile( ));
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ViewerUtil.ACTION_ONCHANGE_OTHER_APP);
			intentFilter.addAction(ViewerUtil.ACTION_RESTART_RENDERING);
			intentFilter.addAction(TextToSpeechManager.ACTION_SPEAK_COMPLETED);
			mReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// Another app came to the front: if already paused, the force-pause is run
					// again so the Book is closed.
					if (intent.getAction().equals(ViewerUtil.ACTION_ONCHANGE_OTHER_APP) == true) {
						if (isFinishing() == false) {
							// ポーズ中であれば強制的にポーズ処理を行う
							if (isPaused() == true) {
								setNeedForcePause(true);
								onForcePause(); // 再度ポーズの処理を実行
							}
						}
					} else if (intent.getAction().equals(ViewerUtil.ACTION_RESTART_RENDERING) == true) {
						// Rendering restarts only if onForceResume succeeds; the page is then
						// rebuilt with the loading dialog shown.
						if (onForceResume() == true) {
							mPageView.invalidatePage(true);
							mProgressDialogManager.showProgressDialog(ProgressDialogManager.Situation.BOOK_CREATION);
						}
						
					} else if (intent.getAction().equals(TextToSpeechManager.ACTION_SPEAK_COMPLETED) == true) {	// Text to Speech

						// A completion counts only while auto read-aloud is on and its utterance
						// id matches the latest request; stopTextToSpeech sets the id to an empty
						// string so completions after a stop are ignored.
						if (mAutoTextToSpeechMode == true) {
							Bundle bundle = intent.getExtras();
							String utteranceId = bundle.getString(TextToSpeechManager.NAME_UTTERANCE_ID);
							if (utteranceId != null
									&& utteranceId.equals(mCurrentUtteranceId) == true) {
								textToSpeechPageMove();
							}
						}
					}
				}
			};
			registerReceiver( mReceiver, intentFilter );

			// Text to Speech
			createTextToSpeechThreadHandler();	// Text to Speech

			mPageView = new PublisPageView(this);
			if( mIsLookInside ){
				mReadingControl.setVisibility( View.GONE );
			}

			// Look-inside needs a license; its URL prefix and preview permission decide which
			// pages can be read.
			if( mIsLookInside ){
				MGContentsManager.MGLicense mLicense = mCmgr.loadLicense( bookInfo.getID( ),MGContentsManager.LoadLicenseSortMode.NONE );
				if( mLicense == null ){
					Log.e( "PUBLIS","ReaderActivity:onCreate license is null" );
					finish( );
					return;
				}
				this.mUrlPrefix = mLicense.url_prefix;
				String ret_index = null;
				// epub_index and index need a non-empty index from the license, epub_last_page
				// needs a two-value head and tail page pair, none needs nothing, and any other
				// type finishes the activity.
				mPermissionType = ContentPermissionUtil.decidePermissionType( mLicense );
				switch( mPermissionType ) {
					case epub_index:
						ret_index = ContentPermissionUtil.getPermissionEPUBIndex( mLicense );
						if ( ret_index == null || ret_index.length( ) == 0 ){
							Log.e( "PUBLIS","ReaderActivity:onCreate nothing epub_index in license" );
							finish( );
							return;
						}
						break;
					case index:
						ret_index = ContentPermissionUtil.getPermissionIndex( mLicense );
						if ( ret_index == null || ret_index.length( ) == 0 ){
							Log.e( "PUBLIS","ReaderActivity:onCreate nothing index in license" );
							finish( );
							return;
						}
						break;
					case epub_last_page:
						int[] ret_last_page = ContentPermissionUtil.getPermissionEPUBLastPage( mLicense );
						if ( ret_last_page == null ) {
							Log.e( "PUBLIS","ReaderActivity:onCreate nothing epub_last_page in license" );
							finish( );
							return;
						}
						mComicLookInsideHeadPage = ret_last_page[0];
						mComicLookInsideTailPage = ret_last_page[1];
						break;
					case none:
						break;
					default:
						Log.e( "PUBLIS","ReaderActivity:onCreate nothing permission in license" );
						finish( );
						return;
				}
				// The preview index limits the page view to the permitted part.
				if( ret_index != null ){
					mPageView.setContentsPreviewID( ret_index );
				}
			}
			// 表示倍率の最大値を指示
			mPageView.setMaxClampedScale(VIEWER_MAX_CLAMPED_ZOOM_SCALE);
			// ProgressDialogManager を設定する
			mPageView.setProgressDialogManager(mProgressDialogManager);
			// Scroll indicators fade in over 300 ms, stay 3000 ms and fade out over 1000 ms.
			mPageView.setHorizontalScrollIndicator(createHorizontalScrollIndicator());
			mPageView.setVerticalScrollIndicator(createVerticalScrollIndicator());
			mPageView.setScaleListener(new PageView.ScaleListener() {
				@Override
				public void onScale(float scale) {
					// ズーム表示
					showZoomDialog(scale);
				}
			});
			// Resolution drops are reported on the view's thread with a short toast.
			mPageView.setLowResolutionModeListener( new PageView.LowResolutionModeListener(){
				@Override
				public void onResolutionReduced( float reductionRatio ){
					mPageView.post( new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText( ReaderActivity.this.mContext, getString( R.string.page_size_reduced ), Toast.LENGTH_SHORT ).show();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								handleOutOfMemory();
							} catch (NullPointerException e) {
								e.printStackTrace();
								handleOutOfMemory();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								handleOutOfMemory();
							} catch (InflateException e) {
								e.printStackTrace();
								handleOutOfMemory();
							}
						}
					} );
					
				}
			});
			// The page view is added first, so the black view and tap view added later sit above
			// it.
			rootFrame.addView( mPageView );

			// These listeners drive page-change, end-of-book and bad-content handling above.
			mPageView.setOnPageChangedListener(mOnPageChangedListener);
			mPageView.setOnMoveToNextPageFromLastPageListener(mOnMoveToNextPageFromLastPageListener);
			mPageView.setBadContentListener(mBadContentListener);

			// 固定レイアウトのページ間の余白の設定
			if (ViewerUtil.isEPUBFixedLayout() || ViewerUtil.isPDFContents()) {
				// Fixed-layout EPUB and PDF get a gap between pages: white with a colored scaling
				// frame for OMF_ADVANCED, black with a transparent frame otherwise.
				int interpageSpace = mContext.getResources().getDimensionPixelSize(R.dimen.viewer_epubcomic_interpage_space);
				mPageView.setInterpageSpace(interpageSpace);
				int interpageColor;
				int scalingFrameColor;

				if (ViewerUtil.getEPUBContentType() == BookEPUBIBunko.ContentType.OMF_ADVANCED) {
					interpageColor = Color.WHITE;
					scalingFrameColor = mContext.getResources().getColor(R.color.viewer_omf_advanced_scaling_frame_color);

				} else {
					interpageColor = Color.BLACK;
					scalingFrameColor = Color.TRANSPARENT;
				}
				mPageView.setInterpageSpaceColor(interpageColor);
				mPageView.setScalingFrameColor(scalingFrameColor);
			}

			// Sets title and adjoined-page flags in Config before the Book is created.
			setViewerEnginConfig(filemode);

			mBlackView	= new View( this );
			mBlackView.setBackgroundColor( Color.BLACK );
			rootFrame.addView( mBlackView );
			mBlackView.setVisibility( View.INVISIBLE );

			// A detector without this activity as listener is set first; the one set a few lines
			// below is built with this activity as listener.
			mPageView.setGestureDetector(new GestureDetector( this ));
			//デフォルトの色を指定する
			updatePageViewDefaultColor();

			// 横サイズが長い機器での見開きモードを反映する
			updateLandscapeSyntheticSpreadMode();

			// タッチ領域を操作するための設定
			mTapView = new TapView( this );
			// Tap layer added above the black view.
			rootFrame.addView( mTapView );

			// タッチ操作に合わせてページ内リンクをハイライトする
			mPageView.setGestureDetector(new GestureDetector( mContext, this ){
				// Each touch drives link highlighting before the standard detection: down outlines
				// the link under the finger, up clears it unless a jump is running, and cancel
				// always clears it.
				@Override
				public boolean onTouchEvent(MotionEvent ev) {
					switch( ev.getAction() ) {
						case MotionEvent.ACTION_DOWN:
							// 現在のタッチ座標にあるリンクのハイライトを開始する
							highlightLink( ev.getX(), ev.getY() );
							
							break;
						case MotionEvent.ACTION_UP:
							// ジャンプ中でなければハイライトを消す
							unhighlightLinkIfNotJumping();
							
							break;
						
						case MotionEvent.ACTION_CANCEL:
							unhighlightLink();
							
							break;
					}
					return super.onTouchEvent( ev );
				}
			});
			// 解析状態をリスナイベントで監視する
			mPageView.setAnalysisListener(new PageView.AnalysisListener() {
				@Override
				public void onAnalysisStarting() {
				}

				@Override
				public void onWholeAnalysisFinished(boolean success) {
				}

				@Override
				public void onMinimalAnalysisFinished(boolean success) {
					// After the first analysis pass the book's page direction is adopted, except
					// for OMF_ADVANCED in landscape single view, and the seek bar drawable is
					// updated on the main thread.
					BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
					if( bookInfo == null ){
						Log.e("PUBLIS", "ReaderActivity:onCreate bookInfo is null");
						finish();
						return;
					}
					if (success == false) {
						Log.w("PUBLIS", "ReaderActivity:onCreate onMinimalAnalysisFinished() failure");
						return;
					}
					BookInfo.PageDirection pageDirection = bookInfo.getPageDirection();
					if (pageDirection != mPageDirection) {
						BookEPUB.OMFPageViewType currentOMFPageViewType = getCurrentOMFPageViewType();
						// OMF・横シングルページの場合は除く
						if (!((ViewerUtil.getEPUBContentType() == BookEPUBIBunko.ContentType.OMF_ADVANCED)
								&& (currentOMFPageViewType == BookEPUB.OMFPageViewType.LANDSCAPE_SINGLE))) {
							mPageDirection = pageDirection;
							mHandler.sendEmptyMessage(MSG_UPDATE_SEEKBAR_PROGRESS_DRAWABLE);
						}
					}
				}
			});

			// Streaming content shows a download bar fed by the download service's events for this
			// content id only.
			if( mIsStreaming ){
				mDlProgressBar = (ProgressBar)findViewById( R.id.reader_progress_bar );
				final BookInfo book_info = bookInfo;
				this.mDlsmgr.addObserver( mDlObserver = new Observer(  ){
					@Override
					public void update( Observable observable,Object data ){
						ObserverNotificationInfo info = (ObserverNotificationInfo)data;
						if( info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER ){
							ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType	= info.mDownloadingInfo.mNotifyType;
							String	content_id	= book_info.getID( );
							if( info.mDownloadingInfo.mContentsId.equals( content_id ) == true ){
								switch( notifyType ){
									case DOWNLOADINGINFO_DOWNLOADING:
										requestDownloadMessage( MSG_UPDATE_DOWNLOAD,info.mDownloadingInfo );
										break;
									case DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE:
										requestDownloadMessage( MSG_UPDATE_DOWNLOAD_FINISH,info.mDownloadingInfo );
										break;
									case DOWNLOADINGINFO_DOWNLOADED:
										requestDownloadMessage( MSG_UPDATE_DOWNLOAD,info.mDownloadingInfo );
										// Response 0 on DOWNLOADED ends the stream, so the
										// observer removes itself.
										if( info.mDownloadingInfo.mResponse == 0 ){
											mDlsmgr.deleteObserver( this );
										}
										break;
									case DOWNLOADINGINFO_DOWNLOAD_START_FILE:
										requestDownloadMessage( MSG_UPDATE_DOWNLOAD_START,info.mDownloadingInfo );
										break;
									default:
										Log.e( "PUBLIS","ReaderActivity:error unknown notifyType" + notifyType );
										break;
								}
							}
						}
					}
				});
				// The bar starts at the item's real progress and is hidden in look-inside mode.
				MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID( bookInfo.getID( ));
				if( item != null ){
					mDlProgressBar.setProgress( item.getRealProgress( ));
					if( mIsLookInside ){
						mDlProgressBar.setVisibility( View.GONE );
					}else{
						mDlProgressBar.setVisibility( View.VISIBLE );
					}
					// If the item is in no downloading or waiting state, no events will arrive, so
					// a synthetic DOWNLOADED event with progress 100 and response 0 is posted to
					// fill and hide the bar.
					if( item.checkContentStatus( new MGOnlineContentsListItem.ContentsStatusCheckable( ) {
								@Override
								public boolean checkStatus( MGOnlineContentsListItem item ){
									return item.isContentsDownloading( ) || item.isContentsDownloadNotifyWaiting( ) || item.isContentsDownloadWaiting( ) ||
										item.isLookInsideDownloading( ) || item.isLookInsideDownloadNotifyWaiting( );
								}
							}
					) == false ){
						Log.d( "PUBLIS","ReaderActivity:send dummy event because already finish download. status=" + item.getCurrentStatus( ) );
						mDlsmgr.deleteObserver( mDlObserver );
						ObserverNotificationInfo.DownloadingInfo dlinfo = new ObserverNotificationInfo.DownloadingInfo( );
						dlinfo.mContentsId = bookInfo.getID( );
						dlinfo.mNotifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
						dlinfo.mProgress	= 100;
						dlinfo.mResponse	= 0;
						requestDownloadMessage( MSG_UPDATE_DOWNLOAD,dlinfo );
					}
				}
				// The bar is also hidden when this content becomes PURCHASED_AND_DOWNLOADED and is
				// not queued; any other content id is ignored.
				this.mCmgr.addObserver( mContentsStatusObserver = new Observer(  ){
					@Override
					public void update( Observable observable,Object data ){
						ObserverNotificationInfo info = (ObserverNotificationInfo)data;
						if(info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER ){
							Config config = Config.getInstance( );
							BookInfo bookInfo = (BookInfo)config.iget( "BookInfo",null );
							if( bookInfo == null ){
								Log.e( "PUBLIS","ReaderActivity:mContentsStatusObserver#update() bookInfo is null" );
								observable.deleteObserver( this );
							}else{
								ObserverNotificationInfo.ContentsStatusInfo cinfo = info.mContentsStatusInfo;
								if( cinfo.mContentsId.equals( bookInfo.getID( )) == true ){
									if( cinfo.mNewStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED &&
										!mDlmgr.isDownloadQueuing( bookInfo.getID()))    {
										observable.deleteObserver( this );
										mHandler.post( new Runnable(  ){
											@Override
											public void run(){
												mDlProgressBar.setVisibility( View.GONE );
											}
										});
									}
								}
							}
						}
					}
				});
			}

            // [prepare book information while contentslist update]
			if( mCmgr.isStartupOnlineContentsList( )){
				// While the contents list is still being received, a spinner shows until the
				// list's last page arrives.
				mPrepareProgress	= (ProgressBar)findViewById( R.id.reader_prepare_progress );
				mPrepareProgress.setVisibility( View.VISIBLE );
				mCmgr.addObserver( mListReceveVisibilityObserver = new Observer( ){
					@Override
					public void update( Observable observable,Object data ){
						ObserverNotificationInfo info = (ObserverNotificationInfo)data;
						if( info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER && info.mContentsListReceivedInfo.mIsLastPageReceived ){
							mCmgr.deleteObserver( this );
							mHandler.post( new Runnable( ){
								@Override
								public void run( ){
									mPrepareProgress.setVisibility( View.GONE );
								}
							});
						}
					}
				});

				// Text to Speech
				mCmgr.addObserver( mContentsListReceivedTextToSpeechObserver = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						ObserverNotificationInfo info = (ObserverNotificationInfo) data;
						// Read-aloud setup and the PDF cover flag depend on list data, so they run
						// again on the first list event of any page; the cover update also reloads
						// the page.
						if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
							mCmgr.deleteObserver(this);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									requestPrepareToUseTextToSpeechIfNecessary();
									requestSetPDFHasCover( true );
								}
							});
						}
					}
				});
			}
			
			// If a content sync is running, the bookmark list is loaded when it ends; otherwise it
			// is loaded now.
			if( mSyncManager.isSync( SyncConfig.SyncType.CONTENT )){
				mSyncManagerObserver = new Observer(){
					@Override
					public void update( Observable observable,Object data ){
						SyncNotifyData notify = (SyncNotifyData)data;
						switch( notify.mState ){
							case SYNC_END:
								mSyncManager.deleteObserver(this);
								updateBookmarkList( );
								break;
						}
					}
				};
				mSyncManager.addObserver( mSyncManagerObserver,SyncConfig.SyncType.CONTENT );
			}else{
				updateBookmarkList( );
			}
			
			// Look-inside mode sets up the price button now or once the whole contents list has
			// arrived.
			if( mIsLookInside ){
				if( mCmgr.isStartupOnlineContentsList( )){
					mCmgr.addObserver( mListRecevePriceButtonObserver = new Observer(  ){
						@Override
						public void update( Observable observable,Object data ){
							ObserverNotificationInfo info = (ObserverNotificationInfo)data;
							if( info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER && info.mContentsListReceivedInfo.mIsLastPageReceived ){
								mCmgr.deleteObserver( this );
								mHandler.post( new Runnable(  ){
									@Override
									public void run( ){
										initPriceButton( );
									}
								});
							}
						}
					});
				}else{
					initPriceButton( );
				}
			}	
			// Added only by MSG_SHOW_END_FUNCTION_DIALOG when the list is still loading; re-sends
			// that message after the last page arrives if the reader is still on the last page.
			this.mContentsListReceivedEndDialogObserver = new Observer(  ){
				@Override
				public void update( Observable observable,Object data ){
					ObserverNotificationInfo info = (ObserverNotificationInfo)data;
					if( info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER ){
						if( info.mContentsListReceivedInfo.mIsLastPageReceived ){
							mCmgr.deleteObserver( this );
							if( mIsLastPage ){
								mHandler.sendEmptyMessage( MSG_SHOW_END_FUNCTION_DIALOG );
							}
						}
					}
				}
			};
			// Added by onResume when next-content preparation must wait for the contents list.
			this.mContentsListReceivedPrepareNextObserver = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					ObserverNotificationInfo info = (ObserverNotificationInfo) data;
					if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
						if (info.mContentsListReceivedInfo.mIsLastPageReceived) {
							mCmgr.deleteObserver(this);
							prepareNextContent();
						}
					}
				}
			};
			TextView tv = (TextView)findViewById( R.id.reader_title );
			String text = bookInfo.getTitle();
			tv.setText( text );

			// Closes the options menu and seek bar if either is shown; posted after
			// SEEKBAR_HIDE_INTERVAL.
			mRunnableCloseMenu = new Runnable(  ){
				// メニューとシークバーを閉じる
				@Override
				public void run( ){
					if( isDisplayingMenu( ) == true ){
						closeOptionsMenu( );
					}
					if( isDisplayingReadingControl( )){
						showHideSeekBar( );
					}
				}
			};

			mSeekBar = (SeekBar)findViewById( R.id.reader_seekbar );
			
			// In look-inside the activity seek bar handles drags; outside it the one in the
			// reading-control window does.
			if ( mIsLookInside ){
				mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( ) {
					@Override
					public void onStopTrackingTouch( SeekBar seekBar ){
						if( isFinishing( ) == true ){
							return;
						}
						
						// Ending a drag schedules the auto-hide again, which onStartTrackingTouch
						// removed.
						mAutoSeekBarHidingHandler.postDelayed(
								mRunnableCloseMenu,
								SEEKBAR_HIDE_INTERVAL);
						
						// While the loading icon shows, the page count is not fixed, so the
						// position is not applied.
						if ( mSeekBarLoadingIcon.getVisibility( ) == View.VISIBLE ){
							return;
						}

	
						// progressToPageNo maps the bar back to a page, mirrored for right-to-left
						// books.
						int progress	= seekBar.getProgress( );
						int page_no	= progressToPageNo( progress );
							mPageView.goSpecificPage( page_no );
						
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ){
						if( isFinishing( ) == true ){
							return;
						}
						mAutoSeekBarHidingHandler.removeCallbacks( mRunnableCloseMenu );
					}
					@Override
					public void onProgressChanged( SeekBar seekBar,int progress,boolean fromUser ){
						if( isFinishing( ) == true ){
							return;
						}

						if( fromUser ){
							int page_no	= progressToPageNo( progress );
							// During a drag only the thumb label is updated; the page moves when
							// the drag ends.
							updateSeekBarThumb( page_no );
						}
					}
				});
			}
			// Hidden until updateSeekBar first runs.
			mSeekBar.setVisibility( View.INVISIBLE );

			mReadingControlSeekBar	= (SeekBar)mReadingControl.findViewById( R.id.reader_seekbar );
			if ( !mIsLookInside ){
				mReadingControlSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( ) {
					@Override
					public void onStopTrackingTouch( SeekBar seekBar ){
						if( isFinishing( ) == true ){
							return;
						}

						mAutoSeekBarHidingHandler.postDelayed(
								mRunnableCloseMenu,
								SEEKBAR_HIDE_INTERVAL);

						if ( mSeekBarLoadingIcon.getVisibility( ) == View.VISIBLE ){
							return;
						}

						int progress	= seekBar.getProgress( );

						int page_no	= progressToPageNo( progress );

							mPageView.goSpecificPage( page_no );

					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ){
						if( isFinishing( ) == true ){
							return;
						}
						mAutoSeekBarHidingHandler.removeCallbacks( mRunnableCloseMenu );
					}
					@Override
					public void onProgressChanged( SeekBar seekBar,int progress,boolean fromUser ){
						if( isFinishing( ) == true ){
							return;
						}

						if( fromUser ){
							int page_no	= progressToPageNo( progress );
							updateSeekBarThumb( page_no );
							// The activity seek bar follows the reading-control bar so both show
							// the same position.
							mSeekBar.setProgress( progress );
						}
					}
				});
			}

			mSeekBarLoadingIcon	= (ProgressBar)findViewById( R.id.reader_seek_progress );
			// -1 marks that no page change has been seen yet.
			mLastPage	= -1;

			// Applies brightness, animation and pinch settings from Config.
			reloadConfig( );
			// BookMarkDialog reads these static parameters when it starts; onDestroy resets them
			// to null.
			BookMarkDialog.setBookMarkManageActivityParam( mBookMarkDialogInterface, bookInfo, this.mCmgr, mDbmgr, mSyncManager);
			SettingViewerActivity.setActivity(this);

			// From here on preference changes reach mObserver and update the viewer.
			mPrefManager.addObserver( mObserver );
			mPrefManager.setBookInfo( bookInfo );
			
		}
	}

	/* private members end */


	private Drawable createHorizontalScrollIndicator() {
		Drawable drawable = getResources().getDrawable(R.drawable.viewer_scroll_h_a);
		return new FadeInFadeOutDrawable(drawable, 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
	}

	private Drawable createVerticalScrollIndicator() {
		Drawable drawable = getResources().getDrawable(R.drawable.viewer_scroll_v_a);
		return new FadeInFadeOutDrawable(drawable, 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
	}

	public void requestDownloadMessage(int what, ObserverNotificationInfo.DownloadingInfo info) {
		// 同じ通知が既にキューにある場合は送らない
		if (!mHandler.hasMessages(what, info)) {
			// hasMessages compares the object by reference, so only the very same DownloadingInfo
			// already queued is skipped; a new object with equal fields is still sent.
			Message msg = Message.obtain(mHandler, what, info);
			mHandler.sendMessage(msg);
		}
	}

	private void requestHttpGetMessage(String fileName) {
		// Skips a file name whose String instance is already queued; a different String with the
		// same text is still sent.
		if (!mHandler.hasMessages(MSG_GET_CONTENT_BY_HTTPGET, fileName)) {
			Message msg = new Message();
			msg.what = MSG_GET_CONTENT_BY_HTTPGET;
			msg.obj = fileName;
			mHandler.sendMessage(msg);
		}
	}

	private void setViewerEnginConfig(BookInfo.FileMode filemode) {
		Config config = Config.getInstance();
		// Modes other than fixed layout and OMF show a title and no adjoined pages; those two show
		// adjoined pages without title or gutter.
		if (filemode != BookInfo.FileMode.FILEMODE_EPUB_FIXEDLAYOUT && filemode != BookInfo.FileMode.FILEMODE_EPUB_OMF) {
			config.PBool("disp_title", true);
			config.PBool("disp_adjoined", false);
		} else {
			config.PBool("disp_title", false);
			config.PBool("disp_adjoined", true);
			mPageView.setGutterIsDrawn(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration new_config)
	{
		super.onConfigurationChanged(new_config);
		// 画面回転時に進行中のタッチ操作をキャンセルする
		{
	    	// A synthetic ACTION_CANCEL at (1,1) ends any touch in progress so gestures do not
	    	// continue across the rotation.
	    	long event_time = SystemClock.uptimeMillis();
			this.dispatchTouchEvent(MotionEvent.obtain(event_time, event_time, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		}
		// The tap-area indicator recomputes its size for the new orientation.
		if (mTapAreaIndicator != null) {
			mTapAreaIndicator.loadSize(mContext);
		}

		// 向きが変更されたら現在のOMFPageViewTypeを考慮してPageView自体の開始スクロールを再設定する
		final BookEPUBIBunko.ContentType contentType = ViewerUtil.getEPUBContentType();
		// For OMF_ADVANCED the current page view type is flipped with getReverseOMFPageType, for
		// example PORTRAIT_SINGLE to LANDSCAPE_DOUBLE, before the scroll action and toast are
		// updated.
		if (contentType == BookEPUBIBunko.ContentType.OMF_ADVANCED) {
			BookEPUB.OMFPageViewType reverse_pageviewtype = getCurrentOMFPageViewType();
			reverse_pageviewtype = getReverseOMFPageType(reverse_pageviewtype);
			updatePageViewScrollAction(reverse_pageviewtype);
		}

		// An open page switcher dialog is resized to the new orientation.
		if (mPageSwitcherDialog != null) {
			mPageSwitcherDialog.onResize(new_config.orientation);
		}
		
		// 自動読み上げ中であれば停止する
		if(isTextToSpeechAvailable() && mAutoTextToSpeechMode) {
		    // Auto read-aloud stops on rotation and is not restarted here.
		    stopTextToSpeech();
		}
		
		// Menu heights are measured again after rotation.
		lib.resetValues();
	}


	private void initPriceButton() {
	}

	private boolean isPaused() {
		return mIsPaused;
	}

	private void setPaused(boolean paused) {
		mIsPaused = paused;
	}

	private boolean isNeedForcePause() {
		return mNeedForcePause;
	}

	private void setNeedForcePause(boolean needForcePause) {
		mNeedForcePause = needForcePause;
	}

	private boolean isNeedForceResume() {
		return mNeedForceResume;
	}

	private void setNeedForceResume(boolean needForceResume) {
		mNeedForceResume = needForceResume;
	}

	/**
	 * コンテンツを閉じる。
	 */
	private void closeBook(Book book) {
		// Closing clears the page view's content and marks it as needing a new setContents; an
		// IOException from close is only printed, and the flag and content are then left as they
		// were.
		if (book != null) {
			try {
				book.close();
				mIsNeedSetContent = true;
				mPageView.setContents(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * コンテンツをセットする。
	 */
	private void setContents(Book book, BookInfo bookInfo) {
		// 立ち読みの場合はプレビューページ数を設定する
		if (this.mIsLookInside) {
			// Look-inside EPUBs with a page-range permission limit the preview page count before
			// any early return.
			if (bookInfo.isEPUBContents()) {
				switch (mPermissionType) {
				case epub_last_page:
				case page:
					// For example head page 5 and tail page 12 allow 12 - 5 + 1 = 8 preview pages.
					int totalPage = mComicLookInsideTailPage - mComicLookInsideHeadPage + 1;
					((BookEPUB) book).setContentsPreviewPageCount(totalPage);
					break;
				default:
					break;
				}
			}
		}

		// A Book is only handed over once per open and never before the PDF is decrypted.
		if ((!this.mIsNeedSetContent) || (!this.mIsReadyContents)) {
			return; // コンテンツをセットする必要がない場合、コンテンツの準備ができていない場合には何もしない
		}
		// The page view opens at the page reference restored by setBookContents.
		mPageView.setContents(book, bookInfo.getCurrentPageReference());
		this.mIsNeedSetContent = false;
	}

	/**
	 * Activityが裏回りになったりした場合に実行する処理
	 * @return 強制pause処理に成功したらtrue、失敗したらfalse
	 */
	private boolean onForcePause() {
	    // Runs only when a pause is pending, so repeated calls do nothing until onForceResume has
	    // run.
	    if(!this.isNeedForcePause()) {
	        return true;
	    }
	    
        // Read-aloud is stopped, the manager reference dropped, auto mode turned off and the wake
        // lock released.
        if(mTextToSpeechManager != null) {
            stopTextToSpeech();
            mTextToSpeechManager = null;
            mAutoTextToSpeechMode = false;
            stopWakeLock();
        }
        if(mTtsInitReceiver != null) {
            unregisterReceiver(mTtsInitReceiver);
            mTtsInitReceiver = null;
        }
        
		// shutdownNow drops pending HTTP downloads, and the retry list is cleared with them.
		if(mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
		}

		synchronized (mWaitHttpGetFileList) {
		    mWaitHttpGetFileList.clear();
		}

		mNetworkConnection.deleteObserver(mNetworkStatusChangeObserver);
		final Book book = this.mPageView.getBook();
		final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
		// Without a BookInfo the activity finishes and false tells onPause to skip its final
		// write.
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:onForcePause() bookInfo is null");
			finish();
			return false;
		}
		this.mEnableBadContentListener = false;
		// The page view and BookInfo are paused before the Book is closed.
		this.mPageView.onPause();
		bookInfo.onPause();
		closeBook(book);

		// When finishing, the loading dialog is closed and a look-inside download whose status
		// check with 24 passes is cancelled.
		if (isFinishing()) {
			forceDismissProgressDialog();
			MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(bookInfo.getID());
			// 立ち読み中にダウンロード中であればキャンセルする
			if (mIsLookInside && (item != null) &&
			item.checkDownloadStatusMultipleOR(24))
			{
				mDlmgr.cancelDownload(bookInfo.getID());
			}
		}

		// Marks the pause done and a resume pending, then writes Config; write failures are
		// ignored.
		this.setNeedForcePause(false);
		this.setNeedForceResume(true);
		try {
			Config.getInstance().PWrite();
		} catch (Exception e) {
			// ignored
		}
		return true;

	}

	/**
	 * Saves the position for this book. It returns true without saving when there is no BookInfo,
	 * no Book or analysis is running, and false only when the page manager is missing. EPUB stores
	 * a page reference and index, PDF the page number in the first extra field, and the text
	 * renderer a line, word and image-page triple.
	 */
	private boolean saveResumePage(BookInfo bookInfo) {
		if ((bookInfo == null)) {
			return true;
		}

		Book book = mPageView.getBook();
		if (book == null) {
			return true;
		}

		// 解析中は書き込まない
		if (mPageView.isAnalyzing()) {
			return true;
		}

		int pagenum = mPageView.getCurrentPageNo();
		PageNoManager pageNoManager = mPageView.getPageNoManager();
		if (pageNoManager == null) {
			return false;
		}

		int[] startingText = {-1, -1, -1};
		String pageRef = null;
		if (bookInfo.isEPUBContents()) {
			// The stored index is one-based; with minimum page 0 and current page 5 it is 6.
			bookInfo.setCurrentPageIndex(pagenum - pageNoManager.getMinPageNo() + 1);
			bookInfo.setCurrentPageReference(mPageView.getPageReference());
			// A total of 0 is stored while the page count is not fixed.
			bookInfo.setTotalPages(pageNoManager.pageCountIsFixed() ? pageNoManager.getPageCount() : 0);
			pageRef = (String) bookInfo.getCurrentPageReference();
			bookInfo.setRenderingCache(((BookEPUB) book).getCacheData());
		} else if (ViewerUtil.isPDFContents()) {
			startingText[0] = pagenum;
		} else {
			RendererAozora renderer = ((BookAozora) book).mRenderer;
			startingText = renderer.getStartingText(pagenum);
		}
		MGDatabaseManager.ResumePageData resumePage = new MGDatabaseManager.ResumePageData(pagenum, startingText[0], startingText[1],
				startingText[2], pageRef);
		// Look-inside positions are saved apart from normal ones by the look-inside flag.
		ViewerUtil.setResumePageWithEx(mDbmgr, mIsLookInside, bookInfo.getID(), resumePage);
		// Reading counts as finished only outside look-inside and on the last page.
		mDbmgr.setFinishReadingSafe(bookInfo.getID(), !mIsLookInside && mIsLastPage);
		Log.v("PUBLIS", "onPause() Line=" + startingText[0] + " word=" + startingText[1] + " nextImagePageCount=" + startingText[2] + " pageRef="
				+ pageRef);

		return true;
	}

	/**
	 * The indicator is removed, the pause is recorded, link lookup is cancelled, bookmarks are
	 * repaired, and the position is saved before any force-pause.
	 */
	@Override
	protected void onPause() {
		if (mTapAreaIndicator != null) {
			mTapAreaIndicator.finalizeTapAreaIndicator();
			mTapAreaIndicator = null;
		}
		super.onPause();
		Log.i("PUBLIS", "ReaderActivity.onPause()");
		this.setPaused(true);

		// Finishing always forces the Book to close, even after a bookmark or settings screen
		// cleared the need.
		if (isFinishing()) {
			this.setNeedForcePause(true);
		}

		dismissLoadingDialog();

		if (mLinkCheckThread != null) {
			mLinkCheckThread.cancel();
			mLinkCheckThread = null;
		}

		final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:onCreate bookInfo is null");
			finish();
			return;
		}

		requestRepairBrokenBookmark();

		// Force-pause runs only after a successful save. When finishing, the page view also drops
		// its content and internal resources.
		if (saveResumePage(bookInfo)) {
			if (isNeedForcePause()) {
				boolean force_pause_res = onForcePause();
				if (isFinishing()) {
					mPageView.setContents(null);
					mPageView.releaseInternalResources();
					System.gc();
				}
				if(!force_pause_res){
					return;
				}
			}
			try {
				Config.getInstance().PWrite();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The page view is started only while no out-of-memory error has been seen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (this.mIsOutOfMemoryState) {
			return;
		}
		if (mPageView != null && !mIsOutOfMemoryState) {
			mPageView.onStart();
		}
	}

	/**
	 * Stopping also ends auto read-aloud and releases the wake lock.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mPageView != null) {
			mPageView.onStop();
		}

		this.stopTextToSpeech();

	    mAutoTextToSpeechMode = false;
		this.stopWakeLock();
	}
	
	/**
	 * タップエリアインジケーターを終了させます。
	 * 種類や有無に関わらず呼び出して始末ください
	 */
	private void dismissTapAreaIndicatorAndDialog(MotionEvent event) {
		// The tap-area indicator fades out on the first move or lift of any touch.
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			if (mTapAreaIndicator != null) {
				mTapAreaIndicator.finalizeTapAreaIndicatorWithAnimation();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		dismissTapAreaIndicatorAndDialog(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Activityが表面に戻ってきたりした場合に実行する処理
	 * @return 強制resume処理に成功したらtrue、失敗したらfalse
	 */
	private boolean onForceResume() {
	    // Runs only when a resume is pending; the flags set at its end keep it from running twice.
	    if(!this.isNeedForceResume()) {
	        return true;
	    }
		final BookInfo bookInfo = ((BookInfo) Config.getInstance().iget("BookInfo", null));
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:onForceResume() bookInfo is null");
			finish();
			return false;
		}

		int ret = bookInfo.checkContentCondition();

		// A content condition other than OK or OK_BEFORE_RESUME goes to the bad-content listener,
		// which shows the matching error dialog.
		if ((ret != BookInfo.CONTENT_CONDITION_OK) && (ret != BookInfo.CONTENT_CONDITION_OK_BEFORE_RESUME)) {
			mBadContentListener.badContent();
			return false;
		}

		// BookInfo and page view resume before the flags are swapped so the next pause closes the
		// Book.
		bookInfo.onResume();
		this.mPageView.onResume();
		this.setNeedForceResume(false);
		this.setNeedForcePause(true);

		// A PDF is set up here only once decrypted; otherwise the decrypt handler calls
		// setBookContents when it finishes.
		if (mIsReadyContents || !ViewerUtil.isPDFContents()) {
			return setBookContents(bookInfo);
		}

		return true;
	}

	private boolean setBookContents(final BookInfo bookInfo) {
		// PDF Books open the temporary decrypted file.
		if (ViewerUtil.isPDFContents()) {
			bookInfo.setFullPath(mContentsName);
		}

		Book book = bookInfo.createBook(this);
		// A Book that cannot be created finishes the activity.
		if (book == null) {
			finish();
			return false;
		}

		// Look-inside and normal reading keep separate resume data.
		MGDatabaseManager.ResumePageData resumePage = ViewerUtil.getResumePageWithEx(mDbmgr, mIsLookInside, bookInfo.getID());
		if (bookInfo.isEPUBContents()) {
			// EPUB resumes at the saved page reference and reuses a saved rendering cache if there
			// is one.
			bookInfo.setCurrentPageReference(resumePage.getPageRef());
			String renderingCache = bookInfo.getRenderingCache();
			if (renderingCache != null) {
				((BookEPUB) book).setCacheData(renderingCache);
			}

			// 固定レイアウトまたは各ファイル暗号化の場合はプログレッシブダウンロードの設定を行う
			if (ViewerUtil.isEPUBFixedLayout() || bookInfo.getFileMode() == BookInfo.FileMode.FILEMODE_EPUB_EACH_ENC) {
				// Fixed-layout or per-file encrypted EPUB downloads files on demand: the container
				// reports needed files to mNotifyDownloadListener, the Book shows a loading image,
				// and network changes are watched.
				OCFPublisFileSystemContainer container = (OCFPublisFileSystemContainer) bookInfo.getEPUBContainer();

				if (container != null) {
					container.setNotifyDownloadTargetInterface(mNotifyDownloadListener);
					container.setContentCheckUtil(mContentCheckUtilViewer);
				}

				// Loading画像設定
				mPageView.setLoadingImage(mContext.getResources().getDrawable(R.drawable.loading_small));
				mPageView.setLoadingImageBackgroundColor(mContext.getResources().getColor(R.color.viewer_epub_loading_image_background));

				// プログレッシブダウンロード開始
				((BookEPUB) book).setProgressiveDownloading(true);

				// オンライン状態変化通知Observerを登録
				mNetworkConnection.addObserver(mNetworkStatusChangeObserver);

				// 優先度の低い単一スレッドで処理する
				mExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
					// Thread priority 1 is Thread.MIN_PRIORITY, so direct downloads do not compete
					// with drawing.
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable);
						thread.setPriority(1);
						return thread;
					}
				});
			}
		} else if (ViewerUtil.isPDFContents()) {
			// PDF resumes at the page number kept in the first extra field.
			int pdfPage = resumePage.getEx1();
			bookInfo.setCurrentPageReference(pdfPage);
		} else if ((resumePage.getEx1() >= 0) && ((resumePage.getEx2() > -1) || (resumePage.getEx3() > 0))) {
			int[] startingText = {resumePage.getEx1(), resumePage.getEx2(), resumePage.getEx3()};
			bookInfo.setCurrentPageReference(startingText);
		}

		mCntmgr.setContentsInfo(bookInfo.getID());

		// 選択されたコンテンツを設定
        setContents(book, bookInfo);
		// Read-aloud and the PDF cover flag need the created Book, so they follow setContents; the
		// cover update here does not reload.
		requestPrepareToUseTextToSpeechIfNecessary();
		requestSetPDFHasCover(false);
		return true;
	}

	/**
	 * Nothing runs after an out-of-memory error. Otherwise the reader is unpaused, storage and
	 * BookInfo are checked, and the Book is opened unless a buy dialog is in progress.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		Log.i("PUBLIS", "ReaderActivity.onResume()");
		if (this.mIsOutOfMemoryState) {
			return;
		}

		this.setPaused(false);
		this.setNeedForcePause(true);

		// Any storage result other than OK finishes the activity.
		if (mFlmgr.initStorage(false) != MGFileManager.StorageUpdateResult.OK) {
			// ストレージが使えない場合は終了する
			finish();
			return;
		}

		mEnableBadContentListener = true;

		final BookInfo bookInfo = ((BookInfo) Config.getInstance().iget("BookInfo", null));
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:onResume bookInfo is null");
			finish();
			return;
		}

		// A running purchase keeps the Book closed until it is done.
		if (mContentBuyDlgUseDirectDownload != null) {
			mContentBuyDlgUseDirectDownload.onResume();
			if (mContentBuyDlgUseDirectDownload.isBuying()) {
				return;
			}
		}
		if (mContentBuyDlgUnuseDirectDownload != null) {
			mContentBuyDlgUnuseDirectDownload.onResume();
			if (mContentBuyDlgUnuseDirectDownload.isBuying()) {
				return;
			}
		}

		if(!onForceResume()){
		    return;
		}
		
		if (mEndFunctionDlg != null) {
			mEndFunctionDlg.onResume();
		}

		if (mEnqueteDlg != null) {
			mEnqueteDlg.onResume();
		}

		// The start index is applied once and then cleared.
		if ((mStartIndex != null) && (mStartIndex.length() != 0)) {
			mPageView.goSpecificAozoraPageByIndex(mStartIndex);
		}
		mStartIndex = null;

		// Next content is prepared outside look-inside, now or after the contents list has
		// arrived.
		if ((!mIsLookInside) && (!mEndFunctionUtils.isPrepareFinished())) {
			if (mCmgr.isStartupOnlineContentsList()) {
				// OnlineContentsList生成が終わってないので、終わったタイミングでprepareする
				mCmgr.addObserver(mContentsListReceivedPrepareNextObserver);
			} else {
				prepareNextContent();
			}
		}

		// Look-inside toggles its seek bar and the auto-hide timer.
		if (mIsLookInside) {
			mReadingControl.setVisibility(View.GONE);
			
			if (this.isDisplayingReadingControl()) {
				mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
			} else {
				mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);
			}
			showHideSeekBar();
		}
	}

	final void requestShowContentBuyDlg(String productID, boolean isStreaming, boolean directDownload) {
		// Does nothing while either buy dialog is showing.
		if ((null != mContentBuyDlgUseDirectDownload && mContentBuyDlgUseDirectDownload.isShowing())
			|| (null != mContentBuyDlgUnuseDirectDownload && mContentBuyDlgUnuseDirectDownload.isShowing())) return;
		try {
			if (directDownload) {
				if (null == mContentBuyDlgUseDirectDownload) mContentBuyDlgUseDirectDownload = new ContentBuyDlg(
						this, productID, isStreaming, mCmgr, mDlmgr, mDlsmgr, mFlmgr, mDbmgr, mSyncManager, mNetworkConnection, mContentBuyDlgRequestInterface, directDownload);
				mContentBuyDlgUseDirectDownload.show();
			} else {
				if (null == mContentBuyDlgUnuseDirectDownload) mContentBuyDlgUnuseDirectDownload = new ContentBuyDlg(
						this, productID, isStreaming, mCmgr, mDlmgr, mDlsmgr, mFlmgr, mDbmgr, mSyncManager, mNetworkConnection, mContentBuyDlgRequestInterface, directDownload);
				mContentBuyDlgUnuseDirectDownload.show();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
	}
	/**
	 * Downloads one file of the content on the executor thread. Start and finish notifications go
	 * through mHandler; a retryable failure queues the file while offline or re-requests it at
	 * once, and any other failure shows the error dialog.
	 */
	private void getContentByHttpGet(final String fileName) {
		if (mExecutorService == null) {
			Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() mExecutorService is null");
			return;
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
				if (bookInfo == null) {
					Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() bookInfo is null");
					return;
				}
				String contentId = bookInfo.getID();
				String targetFileName = null;
				int resCode = 0;

				requestNotifyHttpGetStartFile(contentId, fileName);

				StringBuilder targetFileNameBuilder = new StringBuilder(contentId);
				targetFileNameBuilder.append(File.separatorChar);
				targetFileNameBuilder.append(fileName);
				targetFileName = targetFileNameBuilder.toString();

				// A file already on disk counts as a success with code 0.
				if (mFlmgr.checkDownloaded(targetFileName)) {
					// ローカルファイルあり
					requetsNotifyHttpGetFinishFile(contentId, fileName, resCode);
				} else {
					if (mUrlPrefix == null) {
						// The URL prefix comes from the license the first time it is needed.
						MGContentsManager.MGLicense license = mCmgr.loadLicense(contentId, MGContentsManager.LoadLicenseSortMode.NONE); // ライセンスファイルからurl_prefixを取得
						mUrlPrefix = license.url_prefix;
					}
					StringBuilder urlBuilder = new StringBuilder(mUrlPrefix);
					urlBuilder.append(fileName);
					String url = urlBuilder.toString();
					// The response code is mapped to an internal state; no response counts as
					// HTTPFAILED.
					MGConnectionManager.MGResponse response = MGConnectionManager.connectHttpGetWrapper(url, targetFileName, null, false, true, mFlmgr, -1, -1);

					if (response == null) {
						resCode = MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED;
					} else {
						resCode = MGConnectionManager.getResponseStateByCode(response.code);
					}

					// ファイルダウンロードの完了を通知する
					if (isConnectionNormalResponse(resCode)) {
						// ファイルダウンロード完了
						resCode = verifyFile(targetFileName);
					}

					// Retryable codes send no finish notification, so the container keeps waiting
					// for the file.
					if (!MGConnectionManager.checkEnableToRetry(resCode)) {
						requetsNotifyHttpGetFinishFile(contentId, fileName, resCode);
					}
					// Any non-zero code sends a DOWNLOADED event carrying the file name.
					if (!isConnectionNormalResponse(resCode)) {
						// ファイルダウンロードに失敗する
						requetsNotifyHttpGetDownloaded(contentId, fileName, resCode);
						if (MGConnectionManager.checkEnableToRetry(resCode)) {
							// リトライ前提のダウンロードエラーの場合は再取得用ファイル配列に保持
							synchronized (mWaitHttpGetFileList) {
								// While offline the file waits in the retry list until the network
								// observer re-requests it; online it is queued again right away.
								if (MGConnectionManager.getOfflineStatus()) {
									// 未登録のファイルのみ記憶させる
									if (!mWaitHttpGetFileList.contains(fileName)) {
										mWaitHttpGetFileList.add(fileName);
									}
								} else {
									requestHttpGetMessage(fileName);
								}
							}
						} else {
							// 継続不能なエラーの場合はダイアログにエラーメッセージを表示する
							showErrorDialog(contentId, fileName, resCode);
						}
					}
				}
			}
		});
	}

	private ObserverNotificationInfo.DownloadingInfo createDownloadingInfoForHttpGet(
			String contentId, String fileName, int resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType) {
		// Direct-download notifications always carry progress 100 and the file name inside the
		// content.
		ObserverNotificationInfo.DownloadingInfo dlinfo = new ObserverNotificationInfo.DownloadingInfo();
		dlinfo.mContentsId = contentId;
		dlinfo.mDownloadFile = fileName;
		dlinfo.mProgress = 100;
		dlinfo.mNotifyType = notifyType;
		return dlinfo;
	}

	private void requestNotifyHttpGetStartFile(String contentId, String fileName) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, 0, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE);
		requestDownloadMessage(MSG_UPDATE_DOWNLOAD_START, dlinfo);
	}
	private void requetsNotifyHttpGetFinishFile(String contentId, String fileName, int resCode) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE);
		requestDownloadMessage(MSG_UPDATE_DOWNLOAD_FINISH, dlinfo);
	}
	private void requetsNotifyHttpGetDownloaded(String contentId, String fileName, int resCode) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
		requestDownloadMessage(MSG_UPDATE_DOWNLOAD, dlinfo);
	}
	private void showErrorDialog(String contentId, String fileName, int resCode) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
		MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(contentId);
		mDownloadErrDialogUtils.showDownloadErrDialogIfNecessary(mContext, dlinfo, item);
	}
	/**
	 * Verifies a downloaded file and returns a code: 0 when fine, -50 when the check hits no free
	 * space, -51 for other IO errors. A failed check deletes the file, and a code still at 0
	 * becomes -4.
	 */
	private int verifyFile(String targetFileName) {
		int resCode = 0;
		boolean verifyRet = false;
		try {
			verifyRet = MGFileManager.verifyFile(targetFileName, true);
		} catch (IOException e) {
			if (e instanceof MDUtils.NoSpaceLeftOnDeviceException) {
				resCode = -50;
			} else {
				resCode = -51;
			}
		}
		if (verifyRet == false) {
			MGFileManager.removeFile(targetFileName);
			if (isConnectionNormalResponse(resCode)) {
				resCode = -4;
			}
		}
		return resCode;
	}

	/**
	 * Maps download events to container notifications: a file finish is FINISH_DOWNLOAD, a file
	 * start is CONNECTED, and a DOWNLOADED with ORDERPENDING is FAIL_CHANGE_REQUEST. Any other
	 * non-zero DOWNLOADED is DISCONNECT, and zero sends nothing; each case also sets mIsConnected.
	 */
	private void notifyChangeDownloadState(ObserverNotificationInfo.DownloadingInfo dlinfo) {
		BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:notifyChangeDownloadState() bookInfo is null");
			return;
		}

		OCFPublisFileSystemContainer.DownloadNotifyType downloadNotification = null;
		if (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
			downloadNotification = OCFPublisFileSystemContainer.DownloadNotifyType.FINISH_DOWNLOAD;
		} else if (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
			if (isConnectionRetryResponse(dlinfo)) {
				mIsConnected = true;
				downloadNotification = OCFPublisFileSystemContainer.DownloadNotifyType.FAIL_CHANGE_REQUEST;
			} else if (!isConnectionNormalResponse(dlinfo.mResponse)) {
				mIsConnected = false;
				downloadNotification = OCFPublisFileSystemContainer.DownloadNotifyType.DISCONNECT;
			} else {
				mIsConnected = true;
			}
		} else if (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE) {
			mIsConnected = true;
			downloadNotification = OCFPublisFileSystemContainer.DownloadNotifyType.CONNECTED;
		}

		if (downloadNotification != null) {
			// ダウンロードされたファイルを通知する
			OCFPublisFileSystemContainer container = (OCFPublisFileSystemContainer)bookInfo.getEPUBContainer();
			// A missing container means the content cannot be read, so the no-such-file dialog is
			// requested.
			if (container == null) {
				showNoSuchContentDialog();
			} else {
				// When the container accepts the notification, the Book is told which file is
				// ready so it can redraw pages that waited for it.
				if (container.notifyDownloadState(downloadNotification, dlinfo.mDownloadFile)) {
					Book book = mPageView.getBook();
					if (book != null) {
						String s;
						// The Book knows files without the .enc suffix, so img/p1.jpg.enc is
						// reported as img/p1.jpg.
						if (dlinfo.mDownloadFile.endsWith(ENC_SUFFIX)) {
							s = dlinfo.mDownloadFile.substring(0, dlinfo.mDownloadFile.length() - ENC_SUFFIX.length());
						} else {
							s = dlinfo.mDownloadFile;
						}
						Log.d("PUBLIS", "ReaderActivity:notifyChangeDownloadState() notify download finished. target_file=" + s);
						((BookEPUB)book).onDownloadFinished(s);
					} else {
						Log.d("PUBLIS", "ReaderActivity:notifyChangeDownloadState() book is null");
					}
				}

				// 応答コード-7の場合は最後に要求されたファイルを再取得する
				if (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlinfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_CANCELLED) {
					// A cancelled download may have been the file the reader last asked for, so
					// that file is fetched directly unless already on disk.
					requestGetLastRequestedContentIfNecessary(bookInfo.getID(), container.getLastDownloadRequest());
				}
			}
		}
	}
	private void requestGetLastRequestedContentIfNecessary(String contentId, String lastDownloadRequest) {
		if (lastDownloadRequest != null) {
			StringBuilder lastDownloadTarget = new StringBuilder(contentId);
			lastDownloadTarget.append(File.separatorChar);
			lastDownloadTarget.append(lastDownloadRequest);
			if (!mFlmgr.checkDownloaded(lastDownloadTarget.toString())) {
				requestHttpGetMessage(lastDownloadRequest);
			}
		}
	}
	/**
	 * Only 0 counts as a normal response.
	 */
	private boolean isConnectionNormalResponse(int response) {
		return (response == 0);
	}
	private boolean isConnectionRetryResponse(ObserverNotificationInfo.DownloadingInfo dlinfo) {
		return ((dlinfo != null)
				&& (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED)
				&& (dlinfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_ORDERPENDING));
	}

	private void onHandleAutoHideBars() {
		// Hides the bars only when the menu child is showing, then refreshes the seek bar.
		View v = mTopAnimator.getCurrentView();
		if (v != null && v.getId() == R.id.reader_mainmenu) {
			mTopAnimator.showNext();
			mBottomAnimator.showNext();
			updateSeekBar();
		}
	}

	private void onHandleLoadingTimeout() {
		// Marks that a dialog was due, so the menu opens after loading ends, even when no dialog
		// is shown.
		if (mContext == null) return;
		mIsHandleLoadingFlg = true;

		// EPUB固定レイアウトの場合はダイアログを表示しない
		if (ViewerUtil.isEPUBFixedLayout()) return;

		BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookinfo == null) {
			Log.e("PUBLIS", "ReaderActivity:onHandleLoadingTimeout() bookInfo is null");
			finish();
			return;
		}
		int condition = bookinfo.checkContentCondition();
		// The dialog is skipped when the content is in a bad condition, since the bad-content
		// handling shows its own dialog.
		if (condition != BookInfo.CONTENT_CONDITION_OK && condition != BookInfo.CONTENT_CONDITION_OK_BEFORE_RESUME) return;

		Intent intent = new Intent(ACTION_SHOW_LOADING_DIALOG);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

		// Only one progress dialog at a time; mDlgmgr stays set until forceDismissProgressDialog.
		if (mDlgmgr == null) {
			final String msg;
			if (mIsFirstBootViewer) {
				msg = getString(R.string.MSG_DURING_BOOT);
			} else {
				msg = getString(R.string.MSG_LOADING);
			}
			mDlgmgr = new MGDialogManager(mContext);
			try {
				mDlgmgr.showProgressDlg(null, msg, false);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				handleOutOfMemory();
			} catch (NullPointerException e) {
				e.printStackTrace();
				handleOutOfMemory();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				handleOutOfMemory();
			} catch (InflateException e) {
				e.printStackTrace();
				handleOutOfMemory();
			}
		}
	}
	private void onHandleLoaded() {
		// Nothing happens while the page view is still analysing, so the loading dialog stays up
		// until analysis ends.
		if (!mPageView.isAnalyzing()) {
			mHandler.removeMessages(MSG_LOADING_TIMEOUT);
			forceDismissProgressDialog();

			// ローディング終了時にメニューを表示
			if (mIsHandleLoadingFlg) {
				requestShowMenu();
				mIsHandleLoadingFlg = false;
			}

			Config cfg = Config.getInstance();
			boolean show_tap_page_move_area_indicator = cfg.GBool(APP_CONFIG_KEY_SHOW_TAP_PAGE_MOVE_AREA_INDICATOR, true);
			// The tap-area indicator shows once outside look-inside, horizontal or vertical by
			// page progression, and the Config flag is then cleared.
			if (!mIsLookInside && show_tap_page_move_area_indicator) {
				if (mTapAreaIndicator == null) {
					if (isHorizontalPagePageProgression()) {
						mTapAreaIndicator = new TapAreaIndicator(this, true);
					} else {
						mTapAreaIndicator = new TapAreaIndicator(this, false);
					}
				}
				mTapAreaIndicator.showWithAnimation(mContext, true, true);
				cfg.PBool(APP_CONFIG_KEY_SHOW_TAP_PAGE_MOVE_AREA_INDICATOR, false);
			}
		}
	}
	private void forceDismissProgressDialog() {
		// Closing the local dialog also resets zoom to 1 and ends the first-boot state once a Book
		// exists. With no local dialog, a broadcast asks other listeners to close theirs.
		if (mDlgmgr != null) {
			mDlgmgr.closeProgressDlg();
			mDlgmgr = null;
			if (mPageView.getScale() != 1) {
				mPageView.setScale(1);
			}
			if (isReadyToDisplay()) {
				mIsFirstBootViewer = false;
			}
		} else {
			Intent intent = new Intent(ACTION_DISMISS_LOADING_DIALOG);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	// 指定されたページ番号に対応するシークバーの位置を返す
	private int pageNoToProgress(int pageNo) {
		// Maps a page number to seek bar progress, mirrored for TO_RIGHT books. With minimum page
		// 1, max 99 and page 10, the offset is 9: progress is 9 normally and 90 mirrored. Without
		// a page manager it is 0.
		final PageNoManager pageNoManager = mPageView.getPageNoManager();
		final int progress;
		if (pageNoManager == null) {
			progress = 0;
		} else {
			final int offset = pageNo - pageNoManager.getMinPageNo();
			progress = (isMigitoji() ? mSeekBar.getMax() - offset : offset);
		}
		return progress;
	}

	private void updateSeekBarThumb(int pageNo) {
		// The thumb label shows a one-based page and the page count, never below 0.
		final PageNoManager pageNoManager = mPageView.getPageNoManager();
		final int currentPageNo = pageNo - pageNoManager.getMinPageNo() + 1;
		final int totalPageCount = Math.max(0, pageNoManager.getPageCount());
		try {
			mThumbViewCache = ViewMenuUtils.updateSeekBarThumb(mContext, currentPageNo, totalPageCount, mSeekBar, mThumbViewCache);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
	}
	private void hideSeekBarThumb() {
		try {
			// Passing -1 for both values removes the thumb label.
			mThumbViewCache = ViewMenuUtils.updateSeekBarThumb(mContext, -1, -1, mSeekBar, mThumbViewCache);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
	}
	
	/** シークバーの進捗値をページ番号に変換する */
	private int progressToPageNo(int progress) {
		// Inverse of pageNoToProgress: with max 99 and minimum page 1, mirrored progress 90
		// becomes 99 - 90 + 1 = 10. Without a page manager it returns Integer.MIN_VALUE.
		int pageNo;
		PageNoManager pageNoManager = mPageView.getPageNoManager();
		if (pageNoManager == null) {
			pageNo = Integer.MIN_VALUE;
		} else {
			if (isMigitoji()) {
				progress = mSeekBar.getMax() - progress;
			}
			pageNo = progress + pageNoManager.getMinPageNo();
		}
		return pageNo;
	}
	
	/**
	 * ローディング表示を出す
	 * @param	time	ミリ秒
	 */
	public void showLoadingDialog(long time) {
		// The dialog itself is only shown when MSG_LOADING_TIMEOUT fires; onHandleLoaded removes a
		// pending one.
		mHandler.sendEmptyMessageDelayed(MSG_LOADING_TIMEOUT, time);
	}

    /**
     * PageViewのデフォルト背景色を更新する
     */
    private void updatePageViewDefaultColor(){
        // EPUB, or any book using default colors, gets black behind fixed layout and PDF and white
        // otherwise; other books use the stored background color.
        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
        if (bookInfo == null) {
            Log.e("PUBLIS", "ReaderActivity:updatePageViewDefaultColor() bookInfo is null");
        } else if (bookInfo.isEPUBContents() || Config.getInstance().GBool("usedefaultcolor",true)){
            if (ViewerUtil.isEPUBFixedLayout() || ViewerUtil.isPDFContents()) {
                mPageView.setDefaultColor(Color.BLACK);
            } else {
                mPageView.setDefaultColor(Color.WHITE);
            }
        }else{
            // ORing with 0xFF000000 forces full opacity, so a stored color with zero alpha still
            // fills the page.
            mPageView.setDefaultColor(((Integer)Config.getInstance().iget("colorback",Color.WHITE)).intValue()|0xFF000000);
        }
    }

    private void updateLandscapeSyntheticSpreadMode(){
        boolean synthetic_spread_value;
        // Any value other than 0 turns on the synthetic spread in landscape.
        int value = ((Integer)mPrefManager.getPreferenceValue(R.string.setting_key_doublespread)).intValue();
        Config cfg = Config.getInstance();
        if (value == 0) {
            synthetic_spread_value = false;
        } else {
            synthetic_spread_value = true;
        }
        cfg.PBool("disp_synthetic_spread",synthetic_spread_value);
    }

	/** gets the raw file mode from the file name. */
	private BookInfo.FileMode getRawFileMode(String fileName) {
		// The file mode comes from the file name alone.
		return BookInfo.determineFileMode(fileName);
	}
	
	/**
	 * The folder name of a raw file is taken as the content id. A stored record gives id and
	 * title; otherwise the intent id and the title "AuthoringMode" are used. The file always opens
	 * right to left with no first-page spread.
	 */
	private BookInfo getRawBookInfo(String abstractpath) {

		BookInfo info = new BookInfo();
		
		File file = new File(abstractpath);
		String content_id = file.getName();
		
		String filename = getIntent().getStringExtra("RAW_FILE_FULLPATH");

		ArrayList<ContentsInfo> infos = MGContentsManager.loadContentsInfo(content_id);
		
		if(infos != null){
			ContentsInfo contentinfo = infos.get(0);
			info.setID(contentinfo .mContentID);
			info.setTitle(contentinfo.mContentName);
			info.setCustomSetting(false);
			
			info.setFileMode(getRawFileMode(filename));
			
			info.setFirstPageSpread(false);
			info.setFileName(filename);
			info.setPageDirection(BookInfo.PageDirection.TO_RIGHT);
		}else{
			info.setID(getIntent().getStringExtra(ViewerStarter.INTENT_CONTENT_ID));
			info.setTitle("AuthoringMode");
			info.setCustomSetting(false);
			
			info.setFileMode(getRawFileMode(filename));
			
			info.setFirstPageSpread(false);
			info.setFileName(filename);
			info.setPageDirection(BookInfo.PageDirection.TO_RIGHT);
		}
		// The file browser opens text and EPUB files as novels (it fetches their fonts first), so
		// their font and size are switched to the book's kind and unit as a novel's are.
		BookInfo.FileMode mode = info.getFileMode();
		if (mode == BookInfo.FileMode.FILEMODE_TEXT || mode == BookInfo.FileMode.FILEMODE_EPUB) {
			info.setCategory(BookInfo.Category.NOVEL);
		}
		
		return info;
	}

	/**
	 * 現在保持されているBookInfoを取得する
	 * CIDが一致しなければBookInfoを新規に生成したものを返す
	 * @param cid コンテンツID
	 * @return 利用可能なBookInfo
	 */
	private BookInfo getAvailableBookInfo(String cid){
		// Reuses the BookInfo in Config when its id matches and its file mode and category still
		// agree with a freshly built one; otherwise the fresh one, which may be null, is returned.
		BookInfo confInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		BookInfo newBookInfo = BookInfoUtils.generateBookInfo(cid, mDbmgr, mCntmgr);
		if(confInfo!=null && confInfo.getID().equals(cid)){
			if(newBookInfo!=null){
				//BookInfoのファイルモードかカテゴリに変更があった場合は更新
				if(confInfo.getFileMode()!=newBookInfo.getFileMode() 
						|| confInfo.getCategory()!=newBookInfo.getCategory())
					confInfo = newBookInfo;
			}
		}else{
			confInfo = newBookInfo;
		}
		return confInfo;
	}

	/**
	 * ローディング表示を消す
	 */
	public void dismissLoadingDialog() {
		// Sends MSG_LOADED so closing runs on the main thread through onHandleLoaded.
		mHandler.sendEmptyMessage(MSG_LOADED);
	}

	/**
	 * increase Offlinecount
	 * CID指定でオフラインカウントを増やす
	 * @param oldCount 現在のカウント
	 * @param cid c ID
	 */
	private void increaseOfflineCountToPreferences(int oldCount, String cid) {
		// Counts are stored as strings per id. With no table a new one starts the id at "1";
		// otherwise old count 3 becomes "4".
		CIDPreferenceManager cidPrePref = new CIDPreferenceManager(this);
		
		Hashtable<String, String> cidCount = cidPrePref.getOfflineCountCidHash();
		
		if (cidCount == null) {
			cidCount = new Hashtable<String, String>();
			cidCount.put(cid, "1");
		} else {
			int newCount = oldCount + 1;
			cidCount.put(cid, "" + newCount);
		}
		cidPrePref.setOfflineCountCidHashToPref(cidCount);
		cidPrePref.commitOfflineCount();
	}
	
	/**
	 * increase Onlinecount
	 * CID指定でオンラインカウントを増やす
	 * @param oldCount 現在のカウント
	 * @param cid c ID
	 */
	private void increaseOnlineCountToPreferences(int oldCount, String cid) {
		// Same as the offline counter, using the online table.
		CIDPreferenceManager cidPrePref = new CIDPreferenceManager(this);
		
		Hashtable<String, String> cidCount = cidPrePref.getOnlineCountCidHash();
		
		if (cidCount == null) {
			cidCount = new Hashtable<String, String>();
			cidCount.put(cid, "1");
		} else {
			int newCount = oldCount + 1;
			cidCount.put(cid, "" + newCount);
		}
		cidPrePref.setOnlineCountCidHashToPref(cidCount);
		cidPrePref.commitOnlineCount();
	}
	
	/**
	 * offlinecount取得
	 * CID指定でオフラインカウントを取得
	 * @param cid c ID
	 */
	private int getOfflineCountPreferences(String cid) {
		
		// A missing table or id reads as 0; the stored string is parsed as an integer.
		CIDPreferenceManager cidPrefManager = new CIDPreferenceManager(this);
		Hashtable<String, String> cidCount = cidPrefManager.getOfflineCountCidHash();
		int count = 0;
		if (cidCount == null || cidCount.get(cid) == null) {
			count = 0;
		} else {
			count = Integer.parseInt(cidCount.get(cid));
		}
		return count;
	}

	/**
	 * onlinecount取得
	 * CID指定でオンラインカウントを取得
	 * @param cid c ID
	 */
	private int getOnlineCountPreferences(String cid) {
		
		CIDPreferenceManager cidPrefManager = new CIDPreferenceManager(this);
		Hashtable<String, String> cidCount = cidPrefManager.getOnlineCountCidHash();
		int count = 0;
		if (cidCount == null || cidCount.get(cid) == null) {
			count = 0;
		} else {
			count = Integer.parseInt(cidCount.get(cid));
		}
		return count;
	}
	
	/**
	 * Nothing runs after an out-of-memory error. A bookmark result without data registers
	 * bookmarks; any other result is read on a new thread that restores the chosen position and
	 * saves it as the resume point.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mIsOutOfMemoryState) {
			// OutOfMemoryErrorの後に呼び出された場合は処理しない.
			return;
		}
		if (requestCode == ACTIVITY_REQUEST_BOOKMARK
				&& data == null) {
			registryBookmarkInfo();
		} else {
			new Thread() {
				@Override
				public void run() {
					int page_no = -1;
					Serializable page_ref = data.getStringExtra(BookMarkDialog.RESULT_KEY_PAGE_REFERENCE);
					// -2 marks an extra the dialog did not return.
					int char_offset = data.getIntExtra(BookMarkDialog.RESULT_KEY_START_WORD, -2);
					int line_no = data.getIntExtra(BookMarkDialog.RESULT_KEY_START_LINE, -2);
					int drawed_extended_image_no =
							data.getIntExtra(BookMarkDialog.RESULT_KEY_NEXT_IMAGE_PAGE_COUNT, -2);
					BookInfo book_info = (BookInfo) Config.getInstance()
							.iget("BookInfo", null);
					if (book_info == null) {
						Log.e("PUBLIS", "ReaderActivity:onActivityResult bookInfo is null");
						return;
					}
					// EPUB opens the returned page reference and stops early when there is none.
					if (book_info.isEPUBContents()) {
						if (page_ref == null) {
							return;
						}
						mPageView.openPageReference(page_ref);
					} else if (ViewerUtil.isPDFContents()) {
						page_no = data.getIntExtra("PagePos",Integer.MIN_VALUE);
						if (page_no == Integer.MIN_VALUE) {
							return;
						}
						// For PDF the page number also fills the line field, so the resume data
						// looks like the one saveResumePage writes.
						line_no = page_no;
						page_ref = "";
						execSpecificPage(page_no);
					} else {
						if (char_offset == -2
								|| line_no == -2
								|| drawed_extended_image_no == -2) {
							return;
						}
						page_ref = "";
						mPageView.openPageReference(page_ref);
						RendererAozora renderer =
								((BookAozora)mPageView.getBook()).mRenderer;
						// Text books find the page from line, word and image count; a result of -1
						// or less falls back to page 1.
						page_no = renderer.getPageForLine(line_no, char_offset, drawed_extended_image_no);
						if (page_no > -1) {
							execSpecificPage(page_no);
						} else {
							execSpecificPage(1);
						}
						// If the view ended on another page than the last one seen, the current
						// page is requested again.
						if (mLastPage != -1 && mLastPage != mPageView.getCurrentPageNo()) {
							execSpecificPage(mPageView.getCurrentPageNo());
						}
					}
					
					// save resume position.
					{
						// The position is saved as the resume point and the seek bar refreshed on
						// the main thread.
						MGDatabaseManager.ResumePageData resumePageData
						= new MGDatabaseManager.ResumePageData(page_no, line_no, char_offset, drawed_extended_image_no, page_ref.toString());
						ViewerUtil.setResumePageWithEx(mDbmgr, mIsLookInside, book_info.getID(), resumePageData);
						mHandler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
					}

				}
			}.start();
		}
	}

	private void requestPrepareToUseTextToSpeechIfNecessary() {
		// When the book supports read-aloud, language and rate are set now or after the engine's
		// init broadcast; otherwise the wake lock is released.
		if (TextToSpeechUtils.isTextToSpeechContentsByBookInfo() == true) {
			mTextToSpeechManager = TextToSpeechManager.getInstance();
			if (mTextToSpeechManager.isInitialized() == true) {
				prepareToUseTextToSpeech();
			} else if (mTtsInitReceiver == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(TextToSpeechManager.ACTION_INIT_COMPLETED);
				mTtsInitReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (action.equals(TextToSpeechManager.ACTION_INIT_COMPLETED) == true) {
							// The receiver removes itself before checking the status, so a failed
							// init leaves read-aloud unprepared until the next request.
							unregisterReceiver(mTtsInitReceiver);
							mTtsInitReceiver = null;
							int status = intent.getIntExtra(
									TextToSpeechManager.INIT_STATUS, TextToSpeech.ERROR);
							if (status == TextToSpeech.SUCCESS) {
								prepareToUseTextToSpeech();
							}
						}
					}
				};
				registerReceiver(mTtsInitReceiver, filter);
			}
			// A new text manager is made for the current page view on each call.
			mTextManagerForReadAloud = new TextManagerForReadAloud(mPageView);
		} else {
			stopWakeLock();
		}
	}

	private void requestSetPDFHasCover(boolean needReload) {
		// A PDF has a cover unless its list item has the no_cover tag in the PDF settings group;
		// needReload rebuilds the page through MSG_UPDATE_SETTING.
		if (ViewerUtil.isPDFContents() == true) {
			BookInfo bookInfo =
					(BookInfo)Config.getInstance().iget("BookInfo", null);
			if (bookInfo != null) {
				MGOnlineContentsListItem contentsItem =
					MGContentsManager.getContentsListItemByContentID(bookInfo.getID());
				if (contentsItem != null) {
					setPDFHasCover(contentsItem.hasTagGroupInfoTagName(
							SLIM_CONFIG.TagGroupType.PDF_SETTINGS,
							getResources().getString(R.string.no_cover)) == false);
					if (needReload == true) {
						mHandler.sendEmptyMessage(MSG_UPDATE_SETTING);
					}
				}
			}
		}
	}

	private void prepareToUseTextToSpeech() {
		stopWakeLock();
		String textToSpeechTagName = TextToSpeechUtils.getTextToSpeechTagNameByBookInfo();
		if (textToSpeechTagName != null) {
			Locale locale = StringUtils.convertStringToLocale(textToSpeechTagName);
			// The rate is applied only when the book's language is accepted.
			if (mTextToSpeechManager.setLanguage(locale) == true) {
				Object speechRate = mPrefManager
						.getPreferenceValue(R.string.setting_key_tts_speech_rate);
				mTextToSpeechManager
						.setSpeechRate(Integer.parseInt(speechRate.toString()));
			}
		}
	}

	/**
	 * Repairs bookmarks only when no content sync is running and the page count is fixed.
	 * Bookmarks that cannot be repaired are removed from the BookInfo list.
	 */
	private void requestRepairBrokenBookmark() {
		if (mSyncManager.isSync(SyncConfig.SyncType.CONTENT) == true) {
			return;
		}
		if (checkPageCountIsFixed() == false) {
			Log.w("PUBLIS", "ReaderActivity:requestRepairBrokenBookmark() is analyzing");
			return;
		}
		BookInfo bookInfo
				= (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:requestRepairBrokenBookmark() bookInfo is null");
			return;
		}
		ArrayList<BookMarkListItem> bookmarklist = bookInfo.getBookMarkList();
		if (bookmarklist.size() == 0) {
			// なにもしない
		} else if (checkNeedRepairPagePosBookmarkList(bookmarklist) == true) {
			// なにもしない
		} else {
			ArrayList<BookMarkListItem> repairedbookmarklist
					= repairBrokenBookmarklists(bookmarklist);
			bookInfo.setBookMarkList(repairedbookmarklist);
		}
	}

	/**
	 * Sets the first bookmark's position to 99 and every other to the uninitialized value.
	 */
	private void repairBrokenBookmarkTest() {
		BookInfo bookInfo
				= (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:requestRepairBrokenBookmark() bookInfo is null");
			return;
		}
		ArrayList<BookMarkListItem> bookmarklist = bookInfo.getBookMarkList();
		if (bookmarklist.size() == 0) {
			// なにもしない
		} else {
			BookMarkListItem top_item = bookmarklist.get(0);
			top_item.setPagePos(99);
			for (int i = 1; i < bookmarklist.size(); i++) {
				BookMarkListItem item = bookmarklist.get(i);
				item.setPagePos(UNINITIALIZED_BOOKMARK_PAGEPOS);
			}
		}
	}

	/**
	 * ReaderActivityで定義された, エラーやローディングダイアログを通知するIntentActionのリストをIntentFileterの形で取得.
	 * <p>
	 * リスナー側でこのIntentFilterを使ってBroadcastRsceiverを登録すればよい.
	 */
	public static final IntentFilter getErrorAndLoadingDialogFilter() {
		// Includes ACTION_SCREEN_ON besides this class's own actions.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ACTION_SHOW_LOADING_DIALOG);
		intentfilter.addAction(ACTION_DISMISS_LOADING_DIALOG);
		intentfilter.addAction(ACTION_CLOSE_ACTIVITY);
		intentfilter.addAction(ACTION_DETECT_EMPTY_SPACE);
		intentfilter.addAction(ACTION_DETECT_BAD_CONTENT);
		intentfilter.addAction(ACTION_DETECT_NO_SUCH_FILE);
		intentfilter.addAction(ACTION_DETECT_UNCERTAIN_ERROR);
		intentfilter.addAction(Intent.ACTION_SCREEN_ON);
		return intentfilter;
	}

	/**
	 * コンテンツロード時にエラーが発生(しそう)したか判定.
	 * @param intent ロード時に通知されたIntent
	 * @return ロード時にエラーが発生(しそう)ならtrue
	 */
	public static boolean isErrorContentLoading(Intent intent) {
		// Only the four detect actions count as errors; an empty action counts as none.
		boolean isErrorOccured = false;
		String action = intent.getAction();
		if (action.length() != 0) {
			if (action.equals(
					ACTION_DETECT_EMPTY_SPACE)) {
				isErrorOccured = true;
			} else if (action.equals(
					ACTION_DETECT_BAD_CONTENT)) {
				isErrorOccured = true;
			} else if (action.equals(
					ACTION_DETECT_NO_SUCH_FILE)) {
				isErrorOccured = true;
			} else if (action.equals(
					ACTION_DETECT_UNCERTAIN_ERROR)) {
				isErrorOccured = true;
			}
		}
		return isErrorOccured;
	}

	// ////////////////////////////////////////////////////////////////
	// OnGestureListener and OnDoubleTapListener
	// ////////////////////////////////////////////////////////////////
	
	public boolean isReadyToDisplay() {
		// Ready means a page view exists and has a Book.
		if (mPageView == null) {
			return false;
		}
		
		if (mPageView.getBook() == null) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * 座標位置を指定してリンク部分をハイライトします。
	 * @param x x座標
	 * @param y y座標
	 */
	private void highlightLink(float x, float y) {
		// Paintがnullの場合、再生成します。
		Paint paint = mPageView.getHighlightPaint();
		// The page view's highlight paint is reused or created, set to an outline of width 3, and
		// the link under the point is outlined.
		if (paint == null) {
			paint = new Paint();
		}
		// Paintの詳細設定
		int linkhighlight_color = mContext.getResources().getColor(R.color.default_linkhighlight_color);
		paint.setColor(linkhighlight_color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(HIGHLIGHT_STROKE_WIDTH);
		mPageView.setHighlightPaint(paint);
		// リンクに関する処理
		mPageView.highlightLink(x, y);
	}

	/**
	 * リンクハイライト時のPaintを変更します。
	 */
	private void highlightLinkMore() {
		// Switching to FILL_AND_STROKE marks that a jump is running, which
		// unhighlightLinkIfNotJumping checks.
		Paint hpaint = mPageView.getHighlightPaint();
		hpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPageView.setHighlightPaint(hpaint);
	}

	/**
	 * リンクのハイライトを解除します。
	 */
	private void unhighlightLink() {
		mPageView.unhighlightLink();
	}

	/**
	 * リンク先ページを開く処理が走っていないかのチェックを行い、
	 * リンク先ページを開く処理が走っていなければ、リンクのハイライトを解除します。
	 */
	private void unhighlightLinkIfNotJumping() {
		// ハイライト処理実行中(スタイルがFILL_AND_STROKEに変更されている),つまりリンク先に
		// ページが飛んでいる最中の場合は、解除しない.
		Paint highlight = mPageView.getHighlightPaint();
		// A fill-style highlight means a jump is running, so it is kept; no paint means nothing to
		// clear.
		if ((highlight != null)
				&& !(highlight.getStyle() == Paint.Style.FILL_AND_STROKE)) {
			unhighlightLink();
		}
	}

	/**
	 * リンク先訪問処理を実行します。
	 * @param e 開始キー
	 * @param target リンクターゲット
	 */
	private void doLinkAction(MotionEvent e, final LinkTarget target) {
		// リンクの訪問処理中のイメージを残すためハイライトをベタ塗り設定する.
		highlightLinkMore();
		// The link is filled and the progress dialog requested, then the target opens 100 ms later
		// on mHandler so the filled link shows first. The dialog is closed if nothing opened, and
		// the highlight is always cleared.
		long pageDrawStartTime = SystemClock.uptimeMillis();
		mProgressDialogManager.showProgressDialog(ProgressDialogManager.Situation.DRAWING_CURRENT);
		// 100ms後にリンク先へ飛ぶ.
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				// リンク先を開けた場合はtrueを返す.
				boolean is_external_schme = openUri(target);
				// 開けなかった場合はProgressDialogを消す.
				if (!is_external_schme) {
					mProgressDialogManager.dismissProgressDialog();
				}
				//リンクのハイライトを解除する
				unhighlightLink();
			}
		}, pageDrawStartTime + 100L);
	}

	/**
	 * ブラウザ呼び出し
	 *
	 * @param uri 表示するURI
	 */
	private void showWebView(Uri uri) {
		// useExtInterface is passed to the browser starter; start failures are treated like an
		// out-of-memory error.
		Bundle bundle = new Bundle();
		bundle.putBoolean("useExtInterface", true);
		try {
			BrowserStarter.startDefaultBrowser(mContext, uri.toString(), bundle);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch(NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch(Resources.NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} catch(InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
	}

	/**
	 * Requests garbage collection, broadcasts dismiss-loading and close-activity, marks the
	 * application as out of memory, and finishes unless paused.
	 */
	private void handleOutOfMemory() {
		// ブラウザ起動に失敗した場合の対応.
		System.gc();
		Intent intent_dismiss_loading_dialog =
				new Intent(ACTION_DISMISS_LOADING_DIALOG);
		intent_dismiss_loading_dialog.setPackage(getPackageName());
		sendBroadcast(intent_dismiss_loading_dialog);
		Intent intent_close_activity =
				new Intent(ACTION_CLOSE_ACTIVITY);
		intent_close_activity.setPackage(getPackageName());
		sendBroadcast(intent_close_activity);
		PBApplication pbApp = (PBApplication)getApplication();
		pbApp.setOutOfMemoryState();
		if (!isPaused()) {
			finish();
		}
	}

	/**
	 * リンクターゲットのURI、ページ参照、ページ番号のいずれかを開きます。
	 * @param link_target リンクターゲット
	 * @return 開けた場合はtrue
	 */
	private boolean openUri(LinkTarget link_target) {
		// A URI wins over a page reference, which wins over a page number; Integer.MIN_VALUE means
		// no page number.
		boolean is_open_uri = false;
		if (link_target != null) {
			if (link_target.uri != null) {
				is_open_uri = openUri(link_target.uri);
			} else if (link_target.pageReference != null) {
				mPageView.openPageReference(link_target.pageReference);
				is_open_uri = true;
			} else if (link_target.pageNo != Integer.MIN_VALUE) {
				mPageView.goSpecificPage(link_target.pageNo);
				is_open_uri = true;
			}
		}
		return is_open_uri;
	}

	/**
	 * "page:12" jumps to page 12; a non-number after "page:" falls through to URI parsing. Only
	 * the http scheme opens the browser, after which EPUB closes the progress dialog at once since
	 * no page will be drawn.
	 */
	private boolean openUri(String uri_str) {
		boolean is_open_uri = true;
		if (uri_str == null || uri_str.length() == 0) {
			is_open_uri = false;
		} else {
			if (uri_str.startsWith("page:")) {
				try {
					String page_number = uri_str.substring(5);
					int pageno = Integer.parseInt(page_number);
					mPageView.goSpecificPage(pageno);
					return true;
				} catch (NumberFormatException e) {
				}
			}
			Uri uri = Uri.parse(uri_str);
			if (uri.getScheme() == null) {
				is_open_uri = false;
			} else if (!uri.getScheme().contentEquals("http")) {
				is_open_uri = false;
			} else {
				showWebView(uri);
				BookInfo book_info =
						(BookInfo)Config.getInstance().iget("BookInfo", null);
				if (book_info == null) {
					Log.e("PUBLIS", "ReaderActivity:openUri() bookInfo is null");
					is_open_uri = false;
				} else if (mProgressDialogManager != null
						&& book_info.isEPUBContents()) {
					// 外部リンクの場合は, ページ描画を行わないので時間を空けずにProgressDialogを消す.
					mProgressDialogManager.dismissProgressDialog();
				}
			}
		}
		return is_open_uri;
	}

	/**
	 * リンクターゲットを開き、開けなければタップ位置にテキストがあるか判定します。
	 * @param e 開始ポイント
	 * @param linkTarget リンクターゲット
	 * @return リンクを開けたか、タップ位置にテキストがあればtrue
	 */
	private boolean popTextSelector(MotionEvent e,
			final LinkTarget linkTarget) {
		// Returns true when the link opened or the tap hit text; false lets the caller change the
		// menu state.
		boolean skipRemaining = true;
		if (!openUri(linkTarget)) {
			int[] selectPoints = mPageView.getAozoraTextPositionInfo(
					e.getX(), e.getY());
			if (selectPoints[0] > 0) {
				skipRemaining = true;
			} else {
				skipRemaining = false;
			}
		}
		return skipRemaining;
	}

	/**
	 * ダブルタップアクションを実行します。
	 * @param e 開始ポイント
	 * @return 常にtrue
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap toggles the OMF spread first if it applies, is ignored when the opdouble
		// setting is off, and otherwise resets zoom to 1 or zooms to 2 at the tap point.
		if (mPageView.getBook() == null) {
			// 何もしない
		} else if (switchOMFPageViewType(e)) {
			// 見開き切替済み
		} else if (Config.getInstance().GBool("opdouble", true) == false) {
			// ダブルタップしたときの動作を無効にします。
		} else if (mPageView.getScale() != 1.0f) {
			mPageView.setScale(1.0f);
			requestHideMenu();
		} else {
			mPageView.setScale(
					VIEWER_TAPPED_ZOOM_SCALE, new PointF(e.getX(), e.getY()));
			requestHideMenu();
		}

		return true;
	}
	
	/**
	 * The current position under the tap is remembered, the single or double setting is flipped
	 * for the same orientation, the Book is set again at that position, and the scroll action
	 * updated.
	 */
	private boolean switchOMFPageViewType(MotionEvent e) {
		
		boolean isMatchPageModel = false;
		Book book = mPageView.getBook();
		if (book instanceof BookEPUB) {
			BookEPUB bookEPUB = (BookEPUB)book;
			BookEPUB.OMFPageViewType omfPageViewType = bookEPUB.getOMFPageViewType();
			if (omfPageViewType != null) {
				// 現在地記憶
				PointF pointF = new PointF(e.getX(), e.getY());
				Serializable pageReference = mPageView.getPageReference(pointF);
				
				boolean isPortrait = omfPageViewType.isPortrait;
				boolean isDoublePage = !omfPageViewType.isSyntheticSpread;
				
				// トグル処理実行
				omfPageViewType = BookEPUB.OMFPageViewType.valueOf(isPortrait, isDoublePage);
				bookEPUB.setOMFPageViewType(omfPageViewType);
				mPageView.setContents(bookEPUB, pageReference);
				updatePageViewScrollAction();
				
				isMatchPageModel = true;
			}
		}
		
		return isMatchPageModel;
	}
	
	private void updatePageViewScrollAction() {
		
		BookEPUB.OMFPageViewType omfPageViewType = getCurrentOMFPageViewType();
		// A Book without an OMF type uses the PORTRAIT_SINGLE scroll action.
		if (omfPageViewType == null) {
			omfPageViewType = BookEPUB.OMFPageViewType.PORTRAIT_SINGLE;
		}
		
		updatePageViewScrollAction(omfPageViewType);
	}

	private void updatePageViewScrollAction(BookEPUB.OMFPageViewType omfPageViewType) {
		
		// PORTRAIT_DOUBLE switches pages, LANDSCAPE_SINGLE scrolls to the end before switching
		// sheets, and other types switch sheets; a toast then names the view.
		if (omfPageViewType != null) {
			switch (omfPageViewType) {
				case PORTRAIT_DOUBLE:
					mPageView.setGoNeighborPageScrollAction(ScrollAction.SWITCH_PAGE);
					break;
					
				case LANDSCAPE_SINGLE:
					mPageView.setGoNeighborPageScrollAction(ScrollAction.SCROLL_TO_END_OR_SWITCH_SHEET);
					break;
					
				default:
					mPageView.setGoNeighborPageScrollAction(ScrollAction.SWITCH_SHEET);
					break;
			}
			
			showOMFPageTypeToast(omfPageViewType);
		}
	}
	
	private void showOMFPageTypeToast(BookEPUB.OMFPageViewType omfPageViewType) {
		
		switch (omfPageViewType) {
			case PORTRAIT_DOUBLE:
			case LANDSCAPE_DOUBLE:
				Toast.makeText(mContext, getString(R.string.reader_double_page_view),
						Toast.LENGTH_SHORT).show();
				break;
				
			case LANDSCAPE_SINGLE:
			case PORTRAIT_SINGLE:
				Toast.makeText(mContext, getString(R.string.reader_single_page_view),
						Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A scroll with two or more pointers is a pinch, so the menu is hidden.
		if (e2.getAction() == MotionEvent.ACTION_MOVE && e2.getPointerCount() >= 2) {
			requestHideMenu();
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// DO Nothing.
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
    /**
     * 表示している本が縦書きかどうか
     *
     * @return 縦書きの場合にtrueを返す。本が表示されていない場合もtrueを返す。
     */
    public boolean isHorizontalPagePageProgression() {
        // Reports the progression direction; without a page view it answers true.
        if (mPageView != null) {
            return mPageView.getPageProgressionDirection().isHorizontal();
        } else {
            return true; // mPageView=nullの場合はとりあえず縦書きと言うことにしておく
        }
    }

    /**
     * ページめくりアニメーションが有効かどうかを取得する
     *
     * @return アニメーションが有効な場合はtrue
     */
    private boolean isPageMoveAnimationEnabled() {
        // Slide and curl count as animated; NONE and UNKNOWN do not.
        PageView.AnimationType animationType = mPageView.getAnimationType();
        boolean isEnable = false;
        switch (animationType) {
            case SLIDE:
            case CURL:
                isEnable = true;
                break;
            default:
                break;
        }

        return isEnable;
    }

    private boolean isMigitoji() {
        // TO_RIGHT books use a mirrored seek bar.
        return mPageDirection == BookInfo.PageDirection.TO_RIGHT;
    }

    /**
     * Taps are ignored while paused; without a BookInfo false is returned, otherwise the tap is
     * handled and true returned.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        boolean result = true;
        if (isPaused()) {
            // Viewerが一時停止状態の場合は、この後の処理を一切行わず、このイベントを無視する
            return result;
        }
        // タップした場所にリンクが存在するか確認
        final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);

        if (null == bookInfo) {
            Log.e("PUBLIS", "ReaderActivity:onSingleTapConfirmed() bookInfo is null");
            return false;
        }
        performSingleTapEvent(e, bookInfo);

        return result;
    }


    private void performSingleTapEvent(final MotionEvent e, final BookInfo bookInfo) {
        // Any earlier lookup is cancelled so only the newest tap acts. The link is found off the
        // main thread and the result handled on mHandler.
        if (mLinkCheckThread != null) {
            mLinkCheckThread.cancel();
        }
        mLinkCheckThread = new CancellableThread() {

            @Override
            public void run() {
                final LinkTarget result = mPageView
                        .getLinkTarget(e.getX(), e.getY());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelRequested()) {
                            // キャンセル要求が出されている場合は、何もしない
                            return;
                        }
                        boolean isPopupDisplaiedForSelectingText = false;
                        // With no link, a tap in a page-turn zone turns the page in that direction
                        // and stops; tap zones differ for horizontal and vertical progression.
                        if (result == null) {
                            if (mPageView
                                    .getPageProgressionDirection()
                                    .isHorizontal()) {
                                ViewerUtil.TapPageMoveDirection pageMoveDirection = ViewerUtil
                                        .computeTapPageMoveDirection(
                                                mContext, e.getX(),
                                                e.getY());
                                switch (pageMoveDirection) {
                                    case LEFT:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.LEFT,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    case RIGHT:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.RIGHT,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    default:
                                        break;
                                }
                            } else {
                                ViewerUtil.VerticalTapPageMoveDirection pageMoveDirection =
                                        ViewerUtil.computeVerticalTapPageMoveDirection(
                                                mContext, e.getX(), e.getY());
                                switch (pageMoveDirection) {
                                    case UP:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.UP,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    case DOWN:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.DOWN,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }

                        // EPUB and PDF follow the link; other books open a link or check for text.
                        if (bookInfo.isEPUBContents() || bookInfo.isPDFContents()) {
                            // リンク処理
                            doLinkAction(e, result);
                        } else {
                            // テキスト選択ポップアップ表示
                            isPopupDisplaiedForSelectingText =
                                    popTextSelector(e, result);
                        }

                        if (!isPopupDisplaiedForSelectingText){
                            // テキスト選択ポップアップ表示以外の場合はメニュー表示状態の変更を伴う
                            changeMenuState();
                        }
                    }
                });

                // The field is cleared from the worker thread after the result is posted.
                ReaderActivity.this.mLinkCheckThread = null;
            }
        };
        mLinkCheckThread.start();
    }

    private boolean changeMenuState() {
        // Taps do nothing while a progress dialog is managed.
        if (mDlgmgr != null) {
            // ダイアログ管理中はタップに反応しない
            return false;
        }
        // 立ち読みでない場合はメニューの表示状態を切り替える
        if (!mIsLookInside) {
            if (isDisplayingMenu()) {
                closeOptionsMenu();
                updateSeekBar();
            } else {
                this.openOptionsMenu();
                // メニュー表示中に読み上げ設定が変更されることが無い場合に、メニュー表示前のisDisplayingReadingControlの状態が、
                // メニュー表示後でも継続して使用できるケースのみに適用するコード
                // ＝＞アイコンの表示更新をシークバーのみに負わせることが出来る
                if (!isDisplayingMenu() && isDisplayingReadingControl()) {
                    showHideSeekBar();
                }
                updateSeekBar();
            }
        } else {
            // Look-inside hides the reading-control window and toggles its own seek bar with the
            // auto-hide timer.
            mReadingControl.setVisibility(View.GONE);
            mReadingControlSeekBar.setVisibility(View.GONE);
            if (isDisplayingReadingControl()) {
                mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
            } else {
                mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);
            }
            showHideSeekBar();
            updateSeekBar();
        }
        return true;
    }

    /**
     * Removes the reading-control window, writes Config, releases the page view, deletes observers
     * and receivers, and quits both worker threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("PUBLIS", "ReaderActivity.onDestroy()");

        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (!mIsLookInside && mReadingControl != null) {
            mWm.removeView(mReadingControl);
        }

        try {
            Config.getInstance().PWrite();
        } catch (Exception e) {
        }

        // The quit is posted after the delete request, so the temporary PDF is removed before the
        // decrypt looper stops.
        if (ViewerUtil.isPDFContents()) {
            if (null != mPDFContentsDecryptThreadHandler) {
                mPDFContentsDecryptThreadHandler.requestDeleteDecryptContents();
                final Looper decryptLooper = mPDFContentsDecryptThreadHandler.getLooper();
                mPDFContentsDecryptThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decryptLooper.quit();
                    }
                });

                mPDFContentsDecryptThreadHandler = null;
            }
        }

        if (mPageView != null) {
            mPageView.finish(); // ページビューの処理を終了させる
            mPageView.setContents(null); // 各ビューに参照が保持されなくする（メモリ解放）
        }

        BookMarkDialog.setBookMarkManageActivityParam(null, null, null, null,
                null);
        mDlsmgr.deleteObserver(mDlObserver);
        mCmgr.deleteObserver(mListReceveVisibilityObserver);
        mCmgr.deleteObserver(mListRecevePriceButtonObserver);
        mCmgr.deleteObserver(mContentsListReceivedEndDialogObserver);
        mCmgr.deleteObserver(mContentsListReceivedPrepareNextObserver);
        mCmgr.deleteObserver(mContentsStatusObserver);
        mCmgr.deleteObserver(mContentsListReceivedTextToSpeechObserver);
        mSyncManager.deleteObserver(mSyncManagerObserver,
                SyncConfig.SyncType.CONTENT);
        SettingViewerActivity.setActivity(null);
        mPrefManager.deleteObserver(mObserver);
        mPrefManager.clearBookInfo();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mLastPage = -1;

        mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);

        deleteTextToSpeechThreadHandler();

        deletePDFContentsDecryptThreadHandler();

    }

    /**
     * 音声合成の準備ができているかどうかを返す
     *
     * @return 音声合成の準備ができている場合はtrueを、準備が出来ていない場合はfalseを返す。
     */
    public boolean isTextToSpeechAvailable() {
        // Available only when a manager exists and reports itself available.
        return (mTextToSpeechManager != null && mTextToSpeechManager.isAvailable());
    }

    /**
     * 音声合成の自動読み上げモードが有効になっているかどうかを返す
     *
     * @return 自動読み上げモードが有効になっている場合はtrueを、無効の場合はfalseを返す。
     */
    public boolean isAutoTextToSpeechMode() {
        return mAutoTextToSpeechMode;
    }

    public boolean showZoomDialog(float scale) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    private void requestShowMenu() {

        // With the menu already shown, the auto-hide restarts while the reading control is
        // visible; otherwise the menu is opened. The seek bar is refreshed in both cases.
        View view = mTopAnimator.getCurrentView();
        if (view != null) {
            if (isDisplayingMenu()) {
                if (isDisplayingReadingControl()) {
                    mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
                    mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);
                }
            } else {
                openOptionsMenu();
                if (!isDisplayingMenu() && isDisplayingReadingControl()) {
                    showHideSeekBar();
                }
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
        }
    }

    private void requestHideMenu() {

        // Closes the menu if shown, or else hides the reading control if visible.
        if (!isDisplayingMenu()) {
            if (isDisplayingReadingControl()) {
                showHideSeekBar();
            }
        } else {
            closeOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The read-aloud item is hidden when the speech engine is not installed, disabled when
        // unavailable or the language is unsupported, and otherwise shows start or stop by mode.
        if (mMenuController == null) {
            mMenuController = new ReaderMenuGenerator(this, mIsLookInside);
            mMenuController.setReaderMenuListener(new ReaderMenuGenerator.ReaderMenuListener() {

                @Override
                public void onPrepareReaderMenu(Menu menu) {
                    if(menu != null) {
                        MenuItem textToSpeechItem = menu.findItem(R.id.reader_texttospeech);
                        if(textToSpeechItem != null) {
                            if(!ToshibaTtsUtils.isTtsInstalled(getApplicationContext())){
                                textToSpeechItem.setVisible(false);
                            } else {
                                textToSpeechItem.setVisible(true);
                                if(isTextToSpeechAvailable() && isLanguageAvailable()) {
                                    textToSpeechItem.setEnabled(true);
                                    if (isAutoTextToSpeechMode()) {
                                        textToSpeechItem.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_stop));
                                        textToSpeechItem.setTitle(getString(R.string.reader_tts_stop));
                                    } else {
                                        textToSpeechItem.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_start));
                                        textToSpeechItem.setTitle(getString(R.string.reader_tts_start));
                                    }
                                } else {
                                    textToSpeechItem.setEnabled(false);
                                    textToSpeechItem.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_start_disable));
                                    textToSpeechItem.setTitle(getString(R.string.reader_tts_start));
                                }
                            }
                        }
                    }
                }
            });
        }
        return mMenuController.onCreateOptionMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        super.onMenuOpened(featureId, menu);

        if (!mIsLookInside) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // メニュー項目の高さが計算されるまで最大10回待つ
                    int count = 0;
                    // Waits up to 10 times 100 ms for the menu height, then sizes the
                    // reading-control window to the rest of the screen, for example 1920 - 480 =
                    // 1440.
                    while (lib.getmTotalMenuItemHeight() == 0 && count<10) {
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
                            mWmp.height = (lib.getScreenSize().y - lib.getmTotalMenuItemHeight());

                            RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main_layout_Menu);
                            ViewGroup.LayoutParams paramMain = rlMain.getLayoutParams();
                            paramMain.height = mWmp.height;
                            rlMain.setLayoutParams(paramMain);

                            ViewGroup.LayoutParams param = mReadingControl
                                    .getLayoutParams();
                            param.height = mWmp.height;
                            mReadingControl.setLayoutParams(param);

                            mWm.updateViewLayout(mReadingControl,
                                    mWmp);
                        }
                    });
                }
            }).start();

        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shows the reading control, restarts the auto-hide timer and counts visible menu items
        // for the height measurement.
        if (!mIsLookInside) {
            mReadingControl.setVisibility(View.VISIBLE);
            mReadingControlSeekBar.setVisibility(View.VISIBLE);
        }
        if (isDisplayingReadingControl()) {
            mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
        } else {
            showHideSeekBar();
        }

        mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, SEEKBAR_HIDE_INTERVAL);
        boolean createMenu = mMenuController.onPrepareOptionsMenu(menu);

        int mSize = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                mSize++;
            }
        }
        lib.setmTotalItem(mSize);

        return createMenu;
    }

    /**
     * Outside look-inside the reading-control bar is hidden with the menu, and a visible reading
     * control is toggled off.
     */
    @Override
    // メニューが閉じたあとの処理
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if (!mIsLookInside) {
            mReadingControlSeekBar.setVisibility(View.GONE);
        }
        if (isDisplayingReadingControl()) {
            mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
            showHideSeekBar();
        }
    }

    private void showHideSeekBar() {

        // Both animators advance together and the clock label is set to the current time as HH:mm.
        mTopAnimator.showNext();
        mBottomAnimator.showNext();

        TextView date=(TextView)findViewById(R.id.datetime);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentDateandTime = sdf.format(new Date());

        date.setText(currentDateandTime);

        // Flips the reading-control flag, since each call alternates the shown child.
        if (isDisplayingReadingControl()) {
            isDisplayReadingControl = false;
        } else {
            isDisplayReadingControl = true;
        }
    }

    /**
     * 現在表示している本のOMFPageViewTypeを取得する
     *
     * @return レイアウトとサイズと開き方向の情報を纏めた種別、 表示している本がEPUBでない場合はnullを返します
     */
    private BookEPUB.OMFPageViewType getCurrentOMFPageViewType() {
        // Returns null for any Book that is not a BookEPUB.
        Book book = mPageView.getBook();
        if (!(book instanceof BookEPUB)) {
            return null;
        } else {
            BookEPUB bookEPUB = (BookEPUB) book;
            return bookEPUB.computeOMFPageViewTypeInCurrentOrientation();
        }
    }

    /**
     * 指定されたOMFPageViewTypeの開き方向を反対にした種別を取得する
     *
     * @param type
     *            元となるレイアウトとサイズ種別
     * @return レイアウトとサイズと開き方向の情報を纏めた種別
     */
    private BookEPUB.OMFPageViewType getReverseOMFPageType(
            BookEPUB.OMFPageViewType type) {
        // Swaps orientation and flips single and double, for example PORTRAIT_DOUBLE and
        // LANDSCAPE_SINGLE, PORTRAIT_SINGLE and LANDSCAPE_DOUBLE; null stays null.
        BookEPUB.OMFPageViewType reverse_type = null;
        if (type != null) {
            switch (type) {
                case PORTRAIT_DOUBLE:
                    reverse_type = BookEPUB.OMFPageViewType.LANDSCAPE_SINGLE;
                    break;
                case LANDSCAPE_SINGLE:
                    reverse_type = BookEPUB.OMFPageViewType.PORTRAIT_DOUBLE;
                    break;
                case PORTRAIT_SINGLE:
                    reverse_type = BookEPUB.OMFPageViewType.LANDSCAPE_DOUBLE;
                    break;
                case LANDSCAPE_DOUBLE:
                    reverse_type = BookEPUB.OMFPageViewType.PORTRAIT_SINGLE;
                    break;
                default:
                    Log.e("PUBLIS", "getReverseOMFPageType illegal value");
            }
        }
        return reverse_type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Always returns false after acting on the item.
        switch (item.getItemId()) {
            case R.id.reader_index:
            case R.id.reader_contents:
                showIndex();
                break;
            case R.id.reader_pages:
                showPageSwitcherDialog();
                break;
            case R.id.reader_bookmark:
                showBookMark();
                break;
            case R.id.reader_rot_ctrl:
                mActivityOrientationController.switchOrientation();
                break;
            case R.id.reader_setting:
                showSetting();
                if (!mIsLookInside) {
                    // Opening settings moves the reading-control window to the base application
                    // type.
                    mWmp.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
                    mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    mWm.updateViewLayout(mReadingControl, mWmp);

                }
                break;
            case R.id.reader_texttospeech:
                // Read-aloud toggles only when the manager is available; turning it on speaks the
                // current page and holds the wake lock, and turning it off stops speech and
                // releases it.
                if (!(mTextToSpeechManager != null && mTextToSpeechManager.isAvailable())) {
                    break;
                }
                mAutoTextToSpeechMode = !mAutoTextToSpeechMode;
                if (mAutoTextToSpeechMode) {
                    speakCurrentPage(false);
                    startWakeLock();
                } else {
                    stopTextToSpeech();
                    stopWakeLock();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void showBookMark() {
        // Bookmarks need a fixed page count; until then a toast says they cannot be saved.
        if (!checkPageCountIsFixed()) {
            Toast.makeText(mContext,
                    getString(R.string.bookmark_cannot_save),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        if (null == bookInfo) {
            Log.e("PUBLIS", "ReaderActivity:onOptionsItemSelected bookInfo is null");
            return;
        }
        // ブックマーク機能を呼び出す
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setClass(this, BookMarkDialog.class);
        try {
            startActivityForResult(intent, ACTIVITY_REQUEST_BOOKMARK);
        }catch(OutOfMemoryError e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        } catch(NullPointerException e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        } catch(InflateException e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        }
        // Set only after a successful start, so onPause will not close the Book while the bookmark
        // screen is open.
        setNeedForcePause(false);
    }
	
	private void showSetting() {
		if (!checkPageCountIsFixed()) {
			Toast toast = Toast.makeText(mContext, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS","ReaderActivity:onOptionsItemSelected bookInfo is null");
			return;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, SettingViewerActivity.class);
		final BookInfo.FileMode filemode = bookInfo.getFileMode();
		// The settings XML depends on file mode: EPUB novels also pass whether read-aloud can be
		// enabled, fixed layout and OMF choose by content type, then PDF, then the default.
		if (filemode == BookInfo.FileMode.FILEMODE_EPUB || filemode == BookInfo.FileMode.FILEMODE_EPUB_EACH_ENC) {
			intent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
			intent.putExtra("enableTts", TextToSpeechUtils.isTextToSpeechContentsByBookInfo() && isLanguageAvailable());
		} else if (filemode == BookInfo.FileMode.FILEMODE_EPUB_FIXEDLAYOUT || filemode == BookInfo.FileMode.FILEMODE_EPUB_OMF) {
			if (ViewerUtil.getEPUBContentType() == ContentType.OMF_ADVANCED) {
				intent.putExtra("data", R.xml.setting_viewer_omf_advanced_top);
			} else {
				intent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
			}
		}
		else if (ViewerUtil.isPDFContents()) {
			intent.putExtra("data", R.xml.setting_viewer_pdf_top);
		}
		else {
			intent.putExtra("data", R.xml.setting_viewer_top);
		}
		
		intent.putExtra("asDialog", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		try {
			startActivity(intent);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		} catch (NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		} catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		}
		
		// After launching, the Book stays open during the settings screen and the menu is hidden.
		setNeedForcePause(false);
		requestHideMenu();
	}
	
	private void showIndex() {		
		if (!checkPageCountIsFixed()) {
			Toast toast = Toast.makeText(mContext, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS","ReaderActivity:onOptionsItemSelected bookInfo is null");
			return;
		}
			
		final IndexDialog dlg = new IndexDialog(mContext, bookInfo, new IndexDialog.IndexListCreater() {
			@Override
			public void createIndexList(final IndexDialog dialog, List<BookMarkListItem> outIndexList) {
				// Building the index of an EPUB may take a while, so show a progress dialog during this process.
				if (mProgressDialogManager != null && bookInfo.isEPUBContents()) {
					mProgressDialogManager.showProgressDialog(Situation.BOOK_CREATION);
				}
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// A closed dialog means the user cancelled, so the result is dropped.
						if (dialog.isShowing() == false) {	// It was canceled.
							// Nothing to do at this point.
						} else {
							@SuppressWarnings("unchecked")
							TaskBroker<Void, List<Index>> taskBroker = (TaskBroker<Void, List<Index>>) msg.obj;
							assert taskBroker.isDone();
							if (taskBroker.isCancelled()) {
								dialog.update();
							} else {
								// Retrieve the data and update the dialog.
								List<Index> indexes;
								try {
									indexes = taskBroker.getUninterruptibly();
								} catch (ExecutionException e) {
									// The task is done before the message is sent, so an
									// ExecutionException is treated as impossible.
									throw new AssertionError(e);
								}
								setBookmarks(indexes);
								dialog.notifyCreated();
								
								// The dialog is only dismissed when the page view is not loading,
								// so a pending page load keeps it.
								if (mProgressDialogManager != null && !mPageView.isLoading()) {
									mProgressDialogManager.dismissProgressDialog();
								}
							}
						}
					}

					// Each index becomes a bookmark item with page, caption and, for EPUB, the
					// page reference.
					private void setBookmarks(final Collection<Index> indexes) {
						for(Index index : indexes){
							BookMarkListItem item = new BookMarkListItem();
							item.setPagePos(index.mPageNo);
							if (bookInfo.isEPUBContents() && index.mPageReference != null) {
								item.setPageReference(index.mPageReference.toString());
							}
							item.setDescription(index.mCaption);
							outIndexList.add(item);
						}
					}
				};
				// The task does not need any input, so set Void as the input type.
				TaskBroker<Void, List<Index>> taskBroker = new TaskBroker<Void, List<Index>>(null);
				// The page view builds the index and the done message delivers the broker to the
				// handler above.
				taskBroker.addDoneMessage(handler.obtainMessage(0,taskBroker));
				mPageView.requestIndexList(taskBroker);
			}
		} , mSyncManager);
		dlg.setOnDoneIndexAdoptionListener(new IndexDialog.OnDoneIndexAdoptionListener() {
			@Override
			public void onDoneIndexAdoption(BookMarkListItem item) {
				pageJump(item);
			}
		});
		
		try {
			dlg.show();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
		catch (NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} 
		catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
	}
	
	private void pageJump(final BookMarkListItem item) {
		// EPUB resolves the page reference; other books use the stored position when it is above 0
		// and page 1 otherwise. The jump is posted to the main thread.
		new Thread() {
			public void run() {
				Serializable pageRef = item.getPageReference();
				final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
				if (bookInfo == null) {
					Log.e("PUBLIS", "ReaderActivity:pageJump() bookInfo is null");
					return;
				}
				int page_no = 1;
				if (bookInfo.isEPUBContents()) {
					page_no = mPageView.resolvePageReference(pageRef);
				} else {
					int pagePos = item.getPagePos();
					if(pagePos > 0)
						page_no = pagePos;
				}
				execSpecificPage(page_no);
			}
		}.start();
	}
	
	private boolean checkPageCountIsFixed() {
		// False while there is no page manager or the page count is still being analysed.
		PageNoManager pageNoManager = mPageView.getPageNoManager();
		return pageNoManager != null ? pageNoManager.pageCountIsFixed() : false; 
	}
	
	/* Update of the bar */
	public void updateSeekBar()
	{
		// Refreshes the bars for the current page and makes the activity seek bar visible.
		updateSeekBar(mPageView.getCurrentPageNo());
		mSeekBar.setVisibility(View.VISIBLE);
	}
	
	public void updateSeekBar(final int pageNum)
	{
		// Returns when mSeekBar is missing, or when mReadingControlSeekBar is missing outside look-inside mode.
		if(mSeekBar == null || (mReadingControlSeekBar == null && !mIsLookInside))
			return;
		final PageNoManager pageNoManager = mPageView.getPageNoManager();		

		if (checkPageCountIsFixed()) {
			mSeekBarLoadingIcon.setVisibility(View.GONE);
			mSeekBar.setEnabled(true);
			// Max is page count - 1, so 250 pages give progress 0 to 249; a count of 0 gives max
			// 0.
			mSeekBar.setMax(Math.max(0, pageNoManager.getPageCount() - 1));
			mSeekBar.setProgress(pageNoToProgress(pageNum));
			
			if(mReadingControlSeekBar != null) {
				mReadingControlSeekBar.setEnabled(true);
				mReadingControlSeekBar.setMax(Math.max(0, pageNoManager.getPageCount() - 1));
				mReadingControlSeekBar.setProgress(pageNoToProgress(pageNum));
			}
			
			updateSeekBarThumb(pageNum);
		} else {
			// The bars are disabled and emptied only on the first call while loading; later calls
			// leave them alone.
			if (mSeekBarLoadingIcon.getVisibility() != View.VISIBLE) {
				mSeekBarLoadingIcon.setVisibility(View.VISIBLE);
				mSeekBar.setMax(0);
				mSeekBar.setEnabled(false);
				
				if(mReadingControlSeekBar != null) {
					mReadingControlSeekBar.setMax(0);
					mReadingControlSeekBar.setEnabled(false);
				}
				hideSeekBarThumb();
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	/*
	 * Get several kinds of configurations.
	 */
	private void reloadConfig() {
		// Reflowable books read brightness and animation settings from Config, falling back to
		// SLIDE when unknown. Fixed layout and PDF use the comic defaults with SLIDE instead of
		// CURL for OMF_ADVANCED and a fixed speed of 250.
		final boolean isFixedlayout = ViewerUtil.isEPUBFixedLayout();
		final boolean isPdf = ViewerUtil.isPDFContents();
		final Config config = Config.getInstance();
		WindowUtil.setFullScreen(getWindow(), !config.GBool("disp_statusbar", false));
		final ReaderSettingsDlg settingdlg = new ReaderSettingsDlg();
		
		int animType, brightness, animSpeed;
		final WindowManager.LayoutParams lp = getWindow().getAttributes();

		if (!isFixedlayout && !isPdf) {
			// Settings for reflowable contents
			brightness = config.GInt("nobel_brightness", ViewerUtil.getDefaultBrightness());
			int selectedButtonId = settingdlg.getButtonSetOperPaIdByAnimationType();
			animType = settingdlg.getAnimationTypeByButtonId(selectedButtonId);
			Log.d("PUBLIS","animation type"+String.valueOf(animType));
			if(animType == AnimationType.UNKNOWN.ordinal()) {
				animType = AnimationType.SLIDE.ordinal();
			}
			config.PInt("pageanim", animType);
			// slide speed
			animSpeed = config.GInt("slideanimspeed", mContext.getResources().getInteger(R.integer.viewer_pageanim_speed_normal));
		} else {
			// Settings for fixed layout and PDF contents
			brightness = config.GInt("comic_brightness", ViewerUtil.getDefaultBrightness());
			// Fixed layout EPUB uses the animation type which is suitable for viewing comics
			animType = StaticConfig.DEFAULT_ANIMATION_TYPE_FOR_EPUB_COMIC;
			if( animType == AnimationType.CURL.ordinal()
					&& ViewerUtil.getEPUBContentType() == ContentType.OMF_ADVANCED )
			{
				animType = AnimationType.SLIDE.ordinal();// OMF_ADVANCED uses SLIDE instead of CURL
			}
			animSpeed = 250;
		}

		// Brightness is a percentage turned into 0 to 1; for example 60 gives 0.6, and 0 gives
		// 0.01 so the screen never goes fully dark.
		lp.screenBrightness = (float)brightness / 100;
		if (lp.screenBrightness <= 0) {
			lp.screenBrightness = 1 / (float)100;
		}
		getWindow().setAttributes(lp);

		// Pinch-In / Out setting
		boolean oppinch = config.GBool("oppinch", true);
		mPageView.setPinchEnabled(oppinch);

		// Set animation type
		updatePageViewAnimationType(animType);

		// Set animation speed
		mPageView.setSlideAnimationDuration(animSpeed);
	}

	private void updatePageViewAnimationType(int intType) {
		// Any value other than NONE, CURL or SLIDE leaves the type UNKNOWN.
		AnimationType animType = AnimationType.UNKNOWN;
		if (intType == AnimationType.NONE.ordinal()) {
			animType = AnimationType.NONE;
		} else if (intType == AnimationType.CURL.ordinal()) {
			animType = AnimationType.CURL;
		} else if (intType == AnimationType.SLIDE.ordinal()) {
			animType = AnimationType.SLIDE;
		}
		mPageView.setAnimationType(animType);

		// Set thresholds for page switching
		// when "NONE" is selected, use a lower threshold so that a page switches almost immediately
		float switchThreshold;
		if (animType == AnimationType.NONE) {
			switchThreshold = PAGE_SWITCH_THRESHOLD_RATIO_ANIMATION_NONE;
		} else {
			switchThreshold = PAGE_SWITCH_THRESHOLD_RATIO_NORMAL;
		}
		mPageView.setPageSwitchThresholdRatio(switchThreshold);
	}
	
	private void invalidate(int target, boolean live_update) {
		// 2 is INVAL_READER and reloads config; 1 is INVAL_RENDERER and redraws the page; any
		// other target does nothing.
		if (target == 2) {
			reloadConfig();
		} else if (target == 1) {
			mPageView.invalidatePage(live_update);
		}
	}
	
	/**
	 * Determines whether a change of the given preference requires reloading the renderer.
	 * @param prefKey resource id of the preference key
	 * @return true if the renderer needs to be reloaded
	 */
	private boolean needReloadRenderer(int prefKey) {
		// Binding, background, spread, font, colors, size, line spacing, ruby size and text
		// direction need a new renderer; any other key does not.
		boolean needReload = false;
		switch (prefKey) {
		case R.string.setting_key_binding:
		case R.string.setting_key_background:
		case R.string.setting_key_doublespread:
		case R.string.setting_key_font:
		case R.string.setting_key_fontcolor_and_backgroundcolor:
		case R.string.setting_key_fontsize:
		case R.string.setting_key_line_space:
		case R.string.setting_key_rubi_size:
		case R.string.setting_key_text_direction:
			needReload = true;
			break;
		default:
			break;
		}
		return needReload;
	}

	public BookMarkListItem getBookmarkInfo() {
		// Builds a bookmark for the current page. Text books store line, word and image count, PDF
		// a one-based page, EPUB the page reference; text books below page 1 and EPUB without a
		// reference leave those fields unset.
		BookMarkListItem bi = new BookMarkListItem();
		final PageNoManager pageNoManager = mPageView.getPageNoManager();
		int page_no = mPageView.getCurrentPageNo();
		mPageView.getBook();
		Serializable pageReference = mPageView.getPageReference();

		Config config = Config.getInstance();
		BookInfo bookInfo = (BookInfo)config.iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS","ReaderActivity:getBookmarkInfo bookInfo is null");
			return null;
		}

		final BookInfo.FileMode filemode = bookInfo.getFileMode();
		if (filemode == BookInfo.FileMode.FILEMODE_AOZORA
				|| filemode == BookInfo.FileMode.FILEMODE_MOJIMONO
				|| filemode == BookInfo.FileMode.FILEMODE_TEXT) {			
			// For Aozora, Mojimono and text books with a page below 1, or EPUB books without a page
			// reference, the content id, Ex fields and reference are left unset.
			if (page_no >= 1) {
				final RendererAozora renderer = ((BookAozora)mPageView.getBook()).mRenderer;
				int[] start_pos = renderer.getStartingText(page_no);
				bi.setContentId(bookInfo.getID());
				bi.setEx1(start_pos[0]);
				bi.setEx2(start_pos[1]);
				bi.setEx3(start_pos[2]);
				bi.setPageReference("");
				Log.v("PUBLIS","getBookmarkInfo: line?"+start_pos[0]+
						" word?"+start_pos[1]+"nextImagePageCount"+start_pos[2]);
			}
		}
		else if (ViewerUtil.isPDFContents()) {
			bi.setContentId(bookInfo.getID());
			// One-based page, for example page 7 with minimum 0 gives 8.
			bi.setEx1(page_no - pageNoManager.getMinPageNo() + 1);
			bi.setEx2(-1);			
			bi.setEx3(-1);			
			bi.setPageReference("");
		}
		else if (bookInfo.isEPUBContents()) {
			if (pageReference != null) {
				bi.setContentId(bookInfo.getID());
				bi.setEx1(-1);			
				bi.setEx2(-1);			
				bi.setEx3(-1);			
				bi.setPageReference(pageReference.toString());
				Log.v("PUBLIS","getBookmarkInfo: page reference?"+pageReference.toString());			
			}
		}
		// convert to position for saving
		if (checkPageCountIsFixed()) {
			// PDF and non-novel books keep the one-based page; novels keep a percentage. While the
			// page count is not fixed the uninitialized value is stored.
			if(bookInfo.isPDFContents() || bookInfo.getCategory() != Category.NOVEL) {
				// non-novel and PDF books are saved by page number, novels by percentage
				int pageNoFrom0 = (page_no - pageNoManager.getMinPageNo());
				int displayPageNo = pageNoFrom0 + 1;
				
				bi.setPagePos(displayPageNo);
			}
			else {
				bi.setPagePos(convertPageNoToPercentage(page_no, pageNoManager));
			}
		} else {
			bi.setPagePos(UNINITIALIZED_BOOKMARK_PAGEPOS);
		}
		Date now = new Date();
		bi.setDate(now.getTime());

		// Normalize the bookmark for sync
		ViewerUtil.normalizeBookmarkForSync(bi);
		return bi;
	}

	// Implement OutOfMemoryErrorHandler
	@Override
	public void onOutOfMemoryError(OutOfMemoryError e) {
		// onOutOfMemoryError() may be called by a thread other than the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The threshold counter is only checked when not already in the error state;
				// passing it ends through handleOutOfMemory. Otherwise the page view is paused,
				// stopped and emptied, close broadcasts are sent and the error dialog is shown.
				if (!mIsOutOfMemoryState && mCmgr.incrementAndCheckOomThreshold()) {
					handleOutOfMemory();
				} else {
					try {
						mIsOutOfMemoryState = true;
						mPageView.onPause();
						mPageView.onStop();
						// Release the contents and internal resources of PageView to reclaim memory.
						mPageView.setContents(null);
						mPageView.releaseInternalResources();
						System.gc();

						{
							Intent intent = new Intent(ACTION_DISMISS_LOADING_DIALOG);
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						}
						{
							Intent intent = new Intent(ACTION_CLOSE_ACTIVITY);
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						}
						mOutOfMemoryErrorDlgHolder.show(true); 
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						handleOutOfMemory();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						handleOutOfMemory();
					} catch (NotFoundException e) {
						e.printStackTrace();
						handleOutOfMemory();
					} catch (InflateException e) {
						e.printStackTrace();
						handleOutOfMemory();
					}
				}
			}
		});
	}

	private void loadContent(String contentID, Bundle viewerArgs) {
		// Starts a new viewer when the content is in the list; this reader finishes either way.
		MGOnlineContentsListItem book = MGPurchaseContentsManager.getContentsListItemByContentID(contentID);
		if (book != null) {
			ViewerStarter.startViewerFromViewer(this, book, viewerArgs, mDbmgr, mCmgr);
		}
		finish();			
	}

	// Requests the subsequent content id when it is not known yet.
	private void updateNextContentId(String contentId) {
		// The server is asked only when no next id is stored or it is "-1".
		String subId = mDbmgr.getContentsListString(contentId, "SUBSEQUENTID");
		if(TextUtils.isEmpty(subId) || subId.equals("-1")){
			NextContentTask task = new NextContentTask(this);
			task.execute(contentId);
		}
	}

    /**
     * The callback is posted to mHandler, so the flags are read on its looper. The pending request
     * is cleared whether or not MSG_SHOW_END_FUNCTION_DIALOG is sent, and it is sent only on the
     * last page.
     */
    private void prepareNextContent() {
        // Only the pending request flag is read in the callback; its success and next-id arguments
        // are not used.
        mEndFunctionUtils.prepareNextContent(new EndFunctionUtils.OnPrepareFinishedListener() {
            @Override
            public void onPrepareFinished(EndFunctionUtils endFunctionUtils, boolean success, String next) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsRequeshShowEndFunctionDlg) {
                            mIsRequeshShowEndFunctionDlg = false;
                            if(mIsLastPage) {
                                final Message msg = new Message();
                                msg.what = MSG_SHOW_END_FUNCTION_DIALOG;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Items that need repair and cannot be repaired are removed from the given list and collected
     * in a local list; the given list is returned.
     */
    private ArrayList<BookMarkListItem> repairBrokenBookmarklists(ArrayList<BookMarkListItem> bookmarklists) {
        ArrayList<BookMarkListItem> brokenbookmarklists = new ArrayList<BookMarkListItem>();
        for (Iterator<BookMarkListItem> i = bookmarklists.iterator(); i.hasNext();) {
            BookMarkListItem b = i.next();
            if (isNeedRepairBookmarkPagePos(b))
                if (tryRepairBookmarkPagePos(b) == false) {
                    brokenbookmarklists.add(b);
                    i.remove();
                }
        }
        return bookmarklists;
    }

    /**
     * @param bookmarklist
     * @return false if broken pagePos found
     */
    private boolean checkNeedRepairPagePosBookmarkList(ArrayList<BookMarkListItem> bookmarklist) {
        // True when no bookmark holds the uninitialized position.
        boolean checkok = true;
        for (BookMarkListItem b : bookmarklist) {
            if (isNeedRepairBookmarkPagePos(b)) {
                checkok = false;
                Log.d("PUBLIS", "ReaderActivity:checkNeedRepairPagePosBookmarkList broken");
            }
        }
        return checkok;
    }

    /**
     * @return true if bookmark pagePos looks broken and need repair
     */
    private boolean isNeedRepairBookmarkPagePos(BookMarkListItem bookmark) {
        // Only the uninitialized value counts as broken.
        return bookmark.getPagePos() == UNINITIALIZED_BOOKMARK_PAGEPOS;
    }

    /**
     * @return true if successfully repaired bookmark pagePos
     */
    private boolean tryRepairBookmarkPagePos(BookMarkListItem bookmark) {
        // Text books need line, word and image count all at least 0; EPUB resolves the page
        // reference; other books are not repaired. The page becomes a percentage stored as the
        // position.
        boolean result;
        if (mPageView.getBook() == null) {
            result = false;
        } else {
            int page_no;
            final PageNoManager pageNoManager = mPageView.getPageNoManager();
            final Book book = mPageView.getBook();
            if (book instanceof BookAozora) {
                if (bookmark.getEx1() < 0 || bookmark.getEx2() < 0 || bookmark.getEx3() < 0)
                    return false;
                page_no = ((BookAozora) book).mRenderer.getPageForLine(bookmark.getEx1(), bookmark.getEx2(), bookmark.getEx3());
            } else if (book instanceof BookEPUBIBunko) {
                page_no = mPageView.resolvePageReference(bookmark.getPageReference());
            } else {
                Log.e("PUBLIS", "ReaderActivity:tryRepairBookmarkPagePos() does not support file mode");
                return false;
            }
            int percentage = convertPageNoToPercentage(page_no, pageNoManager);
            if (percentage < -1)
                result = false;
            else {
                bookmark.setPagePos(percentage);
                result = true;
            }
        }
        return result;
    }

    /**
     * Percentage of the way through, clamped to 0 to 100. With minimum 1, 201 pages and page 51,
     * (51 - 1) * 100 / 200 = 25; one page or fewer gives 0.
     */
    private int convertPageNoToPercentage(int page_no, PageNoManager pageNoManager) {
        page_no -= pageNoManager.getMinPageNo();
        int pageCount = pageNoManager.getPageCount();
        int rate = 0;
        if (pageCount > 1) {
            rate = page_no * 100 / (pageCount - 1);
        }
        if (rate < 0) {
            rate = 0;
        }
        if (rate > 100) {
            rate = 100;
        }
        return rate;
    }

    public void showPageSwitcherDialog() {
        BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        // A new dialog is made each time; the field is cleared on dismiss so rotation only resizes
        // an open one.
        mPageSwitcherDialog = new PageSwitcherDialog(ReaderActivity.this, mPageView, mCmgr, bookInfo, R.style.dialog_back_transparent);
        mPageSwitcherDialog.show();
        mPageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPageSwitcherDialog = null;
            }
        });
    }

    private boolean isDisplayingMenu() {
        // True when the top animator's current child is the main menu.
        View view = mTopAnimator.getCurrentView();
        return (view != null) && (view.getId() == R.id.reader_mainmenu);
    }

    public boolean isDisplayingReadingControl() {
        return isDisplayReadingControl;
    }

    private void showNoSuchContentDialog() {
        // The dialog is shown through mHandler so this can be called from worker threads.
        mHandler.sendEmptyMessage(MSG_SHOW_NOSUCHCONTENT_DIALOG);
    }

    private void speakCurrentPage(final boolean isContinue) {
        // A continuing request keeps speech queued; the move flag is then cleared since this page
        // turn has been used.
        requestStartTextToSpeechCurrentPage(isContinue);

        if (isContinue) {
            mIsAutoMoveTextToSpeech = false;
        }
    }

    private void textToSpeechPageMove() {
        // Two-event latch: the speech-completed broadcast and the 1000 ms timer each call this.
        // The first call only arms the flag and the second turns the page, or on the last page
        // ends read-aloud. For example, speech ending at 400 ms arms it and the timer at 1000 ms
        // moves.
        if (mAutoPageMoveEnabled) {
            if (mIsLastPage) {
                mAutoTextToSpeechMode = false;
                stopWakeLock();
            } else {
                mPageView.goNextPage(isPageMoveAnimationEnabled());
                mIsAutoMoveTextToSpeech = true;
            }
        } else {
            mAutoPageMoveEnabled = true;
        }
    }

    private void stopTextToSpeech() {
        // The empty utterance id makes later completion broadcasts no longer match.
        mCurrentUtteranceId = "";
        mIsAutoMoveTextToSpeech = false;
        if (mTextToSpeechManager != null) {
            mTextToSpeechManager.stop();
        }
    }

    private void createTextToSpeechThreadHandler() {
        if (mTextToSpeechThreadHandler == null) {
            // Background priority keeps text extraction off the UI thread's share of CPU.
            HandlerThread hth = new HandlerThread("TextToSpeechThread", Process.THREAD_PRIORITY_BACKGROUND);
            hth.start();
            mTextToSpeechThreadHandler = new Handler(hth.getLooper());
        }
    }

    private void deleteTextToSpeechThreadHandler() {
        if (mTextToSpeechThreadHandler != null) {
            // The looper is quit and the pending runnable removed, then both fields are cleared.
            mTextToSpeechThreadHandler.getLooper().quit();
            if (mTextToSpeechRunnable != null) {
                mTextToSpeechThreadHandler.removeCallbacks(mTextToSpeechRunnable);
            }
            mTextToSpeechRunnable = null;
            mTextToSpeechThreadHandler = null;
        }
    }

    private void requestStartTextToSpeechCurrentPage(final boolean isContinue) {
        // No handler means onDestroy already ran.
        if (mTextToSpeechThreadHandler == null) {
            return;
        }
        if (mTextToSpeechRunnable != null) {
            mTextToSpeechThreadHandler.removeCallbacks(mTextToSpeechRunnable);
        }
        // A fresh request stops current speech and forgets the reading page; a continuing one
        // leaves queued speech alone.
        if (!isContinue) {
            stopTextToSpeech();
            mTextToSpeechReadingPage = -1;
        }

        // Pages are captured now so speech is skipped if the view moved while the text was
        // prepared.
        final int[] pages = mPageView.getCurrentPageNos();
        mTextToSpeechRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (!mAutoTextToSpeechMode) {
                    return;
                }
                // Text is fetched on the background thread; speaking happens back on the UI
                // thread.
                final String[] speakText = mTextManagerForReadAloud.getText(pages, isContinue);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mHandler.removeMessages(MSG_TEXTTOSPEECH_ENABLE_PAGE_MOVE);
                        // Every request restarts the 1000 ms timer and disarms the latch in
                        // textToSpeechPageMove.
                        mHandler.sendEmptyMessageDelayed(MSG_TEXTTOSPEECH_ENABLE_PAGE_MOVE, 1000);
                        mAutoPageMoveEnabled = false;
                        // When continuing while mSpeakCurrentPageOnMsgLoaded is set, nothing is
                        // spoken and the flag stays set. MSG_TEXTTOSPEECH_ENABLE_PAGE_MOVE is still
                        // rescheduled and auto page move is still cleared.
                        if (mSpeakCurrentPageOnMsgLoaded && isContinue) {
                            return;
                        }
                        mSpeakCurrentPageOnMsgLoaded = false;
                        // speak only if the page has not changed while the text was being prepared
                        if (mAutoTextToSpeechMode) {
                            // Both text parts are queued; only the first carries the new utterance
                            // id that the speech-completed receiver matches.
                            if (Arrays.equals(pages, mPageView.getCurrentPageNos())) {
                                mTextToSpeechReadingPage = mPageView.getCurrentPageNo();
                                mCurrentUtteranceId = Long.toString(System.currentTimeMillis());
                                HashMap<String, String> speakParam = new HashMap<String, String>();
                                speakParam.put("utteranceId", mCurrentUtteranceId);

                                mTextToSpeechManager.speak(speakText[0], 1, speakParam);
                                mTextToSpeechManager.speak(speakText[1], 1, null);
                            }
                        }
                    }
                });
            }
        };

        mTextToSpeechThreadHandler.post(mTextToSpeechRunnable);
    }

    private boolean isLanguageAvailable() {
        // False without a manager or a current language.
        boolean result = false;
        if (mTextToSpeechManager != null) {
            final Locale locale = mTextToSpeechManager.getLanguage();
            if (locale != null) {
                result = mTextToSpeechManager.isLanguageAvailable(locale);
            }
        }
        return result;
    }

    /**
     * A screen-bright lock tagged with the package name, acquired once and held until
     * stopWakeLock.
     */
    private synchronized void startWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm
                    .newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK), getPackageName());
            mWakeLock.acquire();
        }
    }

    private synchronized void stopWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The HandlerThread runs at process priority 5. Its first message deletes every temporary PDF,
     * and the decrypt request sent later in onCreate queues behind it.
     */
    private void createPDFContentsDecryptThreadHandler() {
        if (ViewerUtil.isPDFContents() && mPDFContentsDecryptThreadHandler == null) {
            HandlerThread hth = new HandlerThread("PdfContentsDecryptThread", 5);
            hth.start();
            mPDFContentsDecryptThreadHandler = new PdfContentsDecryptHandler(hth.getLooper());
            mPDFContentsDecryptThreadHandler.requestDeleteAllDecryptContents();
        }
    }

    private void deletePDFContentsDecryptThreadHandler() {
        if (mPDFContentsDecryptThreadHandler != null) {
            mPDFContentsDecryptThreadHandler.getLooper().quit();
            mPDFContentsDecryptThreadHandler = null;
        }
    }

    void setPDFHasCover(boolean isHasCover) {
        // The page view's Book is cast to BookPdf; callers only reach this for PDF content.
        BookPdf book = (BookPdf) mPageView.getBook();
        if (book != null) {
            book.setHasCover(isHasCover);
        }
    }

    private void updateBookmarkList() {
        // Loads stored bookmarks for this id into the BookInfo, replacing its list; without a
        // BookInfo the activity finishes.
        BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        if (bookInfo == null) {
            Log.e("PUBLIS", "ReaderActivity:updateBookmarkListIfNecessary() bookInfo is null");
            finish();
            return;
        }
        ArrayList<BookMarkListItem> bookmark_list = new ArrayList<BookMarkListItem>();
        mDbmgr.getBookMarkPageSafe(bookmark_list, bookInfo.getID());
        bookInfo.setBookMarkList(bookmark_list);
    }

    private void execSpecificPage(final int pageNum) {
        // Page jumps from worker threads are posted to the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPageView.goSpecificPage(pageNum);
            }
        });
    }

    private void registryBookmarkInfo() {
        // Nothing pending cancels retries. While a content sync runs it retries in 2000 ms;
        // otherwise the list is saved, the bookmark count stored, a sync requested, and the
        // request cleared.
        if (BookMarkDialog.requestRegistryBookmarkInfo == null) {
            mRequestRegistryBookMark.removeMessages(0);
        } else {
            // retry later while a content sync is running
            if (mSyncManager.isSync(SyncConfig.SyncType.CONTENT)) {
                mRequestRegistryBookMark.sendEmptyMessageDelayed(0, 2000);
            } else {
                ArrayList<BookMarkListItem> bookmarkItemList = BookMarkDialog.requestRegistryBookmarkInfo;
                BookInfo bookInfo = BookMarkDialog.getBookInfo();
                if (bookmarkItemList != null && bookInfo != null) {
                    bookInfo.setBookMarkList(bookmarkItemList);
                    MGContentsManager.registryBookmarkInfo(mDbmgr, bookmarkItemList);
                    mDbmgr.setBookMarkNumberSafe(bookInfo.getID(), BookMarkDialog.getBookmarkNum());
                    mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, 1);
                }
                BookMarkDialog.requestRegistryBookmarkInfo = null;
            }
        }
    }

    /**
     * Runs on its own looper so decryption and deletion of the temporary PDF are serialised; each
     * request first removes a queued copy of itself.
     */
    private class PdfContentsDecryptHandler extends Handler {
        public static final int MSG_DECRYPT_CONTENT = 1;
        public static final int MSG_DELETE_CONTENT = 2;
        public static final int MSG_DELETE_ALL_CONTENT = 3;

        public PdfContentsDecryptHandler(Looper looper) {
            super(looper);
        }

        public void requestDecryptContents() {
            removeMessages(MSG_DECRYPT_CONTENT);
            sendEmptyMessage(MSG_DECRYPT_CONTENT);
        }

        public void requestDeleteDecryptContents() {
            removeMessages(MSG_DELETE_CONTENT);
            sendEmptyMessage(MSG_DELETE_CONTENT);
        }

        public void requestDeleteAllDecryptContents() {
            removeMessages(MSG_DELETE_ALL_CONTENT);
            sendEmptyMessage(MSG_DELETE_ALL_CONTENT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DECRYPT_CONTENT: {
                    final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
                    if (bookInfo == null) {
                        Log.e("PUBLIS", "ReaderActivity:decryptContent bookInfo is null");
                        return;
                    }
                    decryptContent(bookInfo);
                    // If deletion was asked for during decryption, the file is deleted and the
                    // reader is not told it is ready.
                    if (hasMessages(MSG_DELETE_CONTENT)) {
                        removeMessages(MSG_DELETE_CONTENT);
                        deleteDecryptContents();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsReadyContents = true;
                            // The UI thread marks the file ready; contents are set now unless a
                            // resume is still pending while paused or the activity is finishing.
                            if ((isPaused() && isNeedForceResume()) || isFinishing()) {
                                return;
                            }
                            setBookContents(bookInfo);
                        }
                    });
                    break;
                }
                case MSG_DELETE_CONTENT: {
                    deleteDecryptContents();
                    break;
                }
                case MSG_DELETE_ALL_CONTENT: {
                    deleteAllPdfDecryptContents();
                    break;
                }
                default:
                    break;
            }
        }

        private void deleteAllPdfDecryptContents() {
            // Deletes every file in tmp/ whose name matches ".*.pdf", including files from earlier
            // sessions.
            BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
            if (bookInfo == null) {
                Log.e("PUBLIS", "ReaderActivity:deleteAllPdfDecryptContents bookInfo is null");
                return;
            }
            MGFileManager.removeMatcheFiles(MGFileManager.createFileToPathDataDir("tmp/"), ".*.pdf");
        }

        /**
         * The ready flag is cleared before the file goes, so setContents cannot pick up a missing
         * file.
         */
        private void deleteDecryptContents() {
            mIsReadyContents = false;
            MGFileManager.removeFile(mContentsName);
        }

        private void decryptContent(final BookInfo bookInfo) {
            // An existing temporary file is reused; otherwise the license bytes and device id
            // bytes are passed to the native decryptor.
            if (!MGFileManager.existFile(mContentsName)) {
                final byte[] license = MGContentsManager.loadLicenseRawFile(bookInfo.getID());
                final byte[] source = mPbApp.getDeviceId_2().getBytes();
                MGNativeManager.DecryptContentData(license, source, mEncFileName, mContentsName);
            }
        }
    }

    /**
     * Asks the server for the next content id and stores it for both content tables on success.
     */
    private class NextContentTask extends AsyncTask<String, Void, Long> {
        public static final long RESULT_SUCCESS = 0;
        public static final long RESULT_SUCCESS_TOBECONTINUED = RESULT_SUCCESS + 1;
        public static final long RESULT_FAIL = -1;

        private String mContentId = null;
        protected String mNextId = null;
        protected final Context mContext;
        private final String mDevideId;

        public NextContentTask(Context c) {
            mContext = c;
            mDevideId = ((PBApplication) getApplication()).getDeviceId_2();
        }

        @Override
        protected Long doInBackground(String... params) {
            if (params.length == 0) {
                return RESULT_FAIL;
            }
            mContentId = params[0];

            // No response fails the task.
            MGConnectionManager.MGResponse ret = MGConnectionManager.connectGetNextContentId(mContext, mContentId, mDevideId);
            if (ret == null) {
                return RESULT_FAIL;
            }
            int retcode = MGConnectionManager.getResponseStateByCode(ret.code);
            // Code 0 gives a next id, accepted only when its list item exists, is available in the
            // store and is not locked.
            if (retcode == 0) {
                final String nextId = new String(ret.body);

                final MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentIDFromServerIfNecessary(nextId);
                if (item == null || !StoreUtils.isStoreListContentAvailable(item) || StoreConfig.isLockedContents(item)) {
                    return RESULT_FAIL;
                }

                Log.i("PUBLIS", "Next = " + nextId);

                mNextId = nextId;
                return RESULT_SUCCESS;
            }

            // Code -1 stores "-1" as the next id; updateNextContentId asks again for that value
            // next time.
            if (retcode == -1) {
                mNextId = "-1";
                return RESULT_SUCCESS_TOBECONTINUED;
            } else {
                return RESULT_FAIL;
            }
        }

        @Override
        protected void onPostExecute(Long ret) {
            // Both success results write the id; failures store nothing.
            if (ret == RESULT_SUCCESS || ret == RESULT_SUCCESS_TOBECONTINUED) {
                mDbmgr.setSubsequentIdForBothContentsTable(mContentId, mNextId);
            }
        }
    }
}// end class
