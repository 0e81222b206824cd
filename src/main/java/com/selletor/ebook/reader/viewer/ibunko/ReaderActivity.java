package com.selletor.ebook.reader.viewer.ibunko;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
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

/**
 * Book viewer screen. Dialogs, download progress and read-aloud steps are funneled through
 * mHandler so they run one at a time on the handler's thread.
 */
public class ReaderActivity extends CustomActivity implements
GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener,
OutOfMemoryErrorHandler {
    /*
     * status
     */
    private PBApplication mPbApp;
    private SyncManager mSyncManager;
    private MGAccountManager mAccountManager;
    private MGFileManager mFlmgr;
    private MGDatabaseManager mDbmgr;
	private MGDownloadServiceManager mDlsmgr;
	private MGPurchaseContentsManager mCmgr;
	private MGDownloadManager mDlmgr;
	private NetworkConnection mNetworkConnection;

	private String mContentsName = null;
	private String mEncFileName = null;
	/**
	 * Volatile because this flag is written and read from more than one thread.
	 */
	private volatile boolean mIsReadyContents = true;

	private ContentBuyDlg mContentBuyDlgUseDirectDownload = null;
	private ContentBuyDlg mContentBuyDlgUnuseDirectDownload = null;

    private MGDialogManager mDlgmgr;
    private TextManagerForReadAloud mTextManagerForReadAloud;
    private TextToSpeechManager mTextToSpeechManager;
    private MGContentsManager mCntmgr;
	private OutOfMemoryErrorDlgHolder mOutOfMemoryErrorDlgHolder;
	private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtilViewer;
	private Context mContext;
	
	/**
	 * -1 marks a bookmark page position that has not been set yet.
	 */
	public final static int UNINITIALIZED_BOOKMARK_PAGEPOS = -1; //しおりページ位置の未初期化値

	/*
	 * activity
	 */

    private PublisPageView mPageView;		/* viewer */

    private View mBlackView;

	private TapView mTapView;				/* tap input			*/
    private ProgressBar mPrepareProgress;	/* 準備中アイコン		*/
    private SeekBar mSeekBar;				/* 下部ウィンドウシーク */
    private SeekBar mSeekBar2;				/* 下部ウィンドウシーク2*/
    private ProgressBar   mSeekBarLoadingIcon; /* 下部ウィンドウ用ロード中アイコン*/
    private ViewAnimator mBottomAnimator;	/* 下部ウィンドウ*/

    private RelativeLayout mReadingControl;
    private Button mBtnPrice;

    private ViewAnimator mTopAnimator;		/* 上部ウィンドウ*/

    private ProgressBar mDlProgressBar;

	private Observer mDlObserver;
	private Observer mSyncManagerObserver;
	private Observer mListRecevePriceButtonObserver;
	private Observer mListReceveVisibilityObserver;

	private Observer mContentsListReceivedEndDialogObserver;
	private Observer mContentsListReceivedPrepareNextObserver;
	private Observer mContentsListReceivedTextToSpeechObserver;
    private Observer mContentsStatusObserver;

	private BroadcastReceiver mReceiver;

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
	 * Used to start speech after a delay instead of immediately.
	 */
	private Handler mTextToSpeechThreadHandler = null;
	private Runnable mTextToSpeechRunnable = null;

	private boolean mIsAutoMoveTextToSpeech = false;//読み上げ移動の場合true
	/**
	 * true のとき、読み込み完了時にカレントページの読み上げを開始する
	 */
	private boolean mSpeakCurrentPageOnMsgLoaded = false;
	/**
	 * -1 means no page is being read aloud. MSG_LOADED compares this value with the current page
	 * number before it resumes speech.
	 */
	private int mTextToSpeechReadingPage = -1;

	/** PDFコンテンツ復号用ハンドラ */
	private PdfContentsDecryptHandler mPDFContentsDecryptThreadHandler = null;


	/** action */
    public final static String ACTION_CLOSE_ACTIVITY =
		"com.selletor.ebook.readerReaderActivity.ACTION_CLOSE_ACTIVITY";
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

	private static final int ACTIVITY_REQUEST_BOOKMARK = 0;
	private static final long DRAWING_CURRENT_TIMEOUT_MILLIS = 500L;
	private static final long DRAWING_NEIGHBOR_TIMEOUT_MILLIS = 1000L;
	private static final String ENC_SUFFIX = ".enc";
	private static final int HIGHLIGHT_STROKE_WIDTH = 3;
	private static final int INDICATOR_FADE_IN_MILLIS = 300;
	private static final int INDICATOR_FADE_OUT_MILLIS = 1000;
	private static final int INDICATOR_VISIBLE_MILLIS = 3000;
	/**
	 * Passed to invalidate(). MSG_UPDATE_SETTING uses INVAL_RENDERER so the settings change is
	 * redrawn.
	 */
	private static final int INVAL_READER = 2;
	private static final int INVAL_RENDERER = 1;
	private static final boolean IS_DEBUG = false;
	private static final float PAGE_SWITCH_THRESHOLD_RATIO_ANIMATION_NONE = 0.05F;
	private static final float PAGE_SWITCH_THRESHOLD_RATIO_NORMAL = 0.4F;
	private static final float VIEWER_MAX_CLAMPED_ZOOM_SCALE = 12.0F;
	private static final float VIEWER_TAPPED_ZOOM_SCALE = 2.0F;

	/** handler messages */
	private static final int MSG_AUTO_HIDE_BARS = 1;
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
		 * The no-argument Handler binds to the looper of the thread that constructs the activity.
		 * All cases below therefore run on that thread and may touch views directly.
		 */
		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage ( Message msg ) {
				// Messages that arrive after finish() are dropped here, so anything still queued
				// when the activity closes does nothing, and no case below has to check for a
				// closing activity itself.
				if ( msg == null || isFinishing() ) {
					return;
				}
				switch ( msg.what ) {
				// メニューの自動非表示
				case MSG_AUTO_HIDE_BARS:
					onHandleAutoHideBars ( );
					break;
				case MSG_LOADING_TIMEOUT:
                    requestHideMenu();
                    onHandleLoadingTimeout();
                    break;
				case MSG_LOADED:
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
                    // While the online contents list is still being fetched, the request is handed
                    // to an observer instead of being shown now.
                    if (mCmgr.isStartupOnlineContentsList()) {
                        // コンテンツ一覧の更新中は終了時ダイアログ表示を延期する
                        mCmgr.addObserver(mContentsListReceivedEndDialogObserver);
                        break;
                    }
                    // The request is kept in mIsRequeshShowEndFunctionDlg rather than lost,
                    // because the end dialog data is not ready yet.
                    if (! mEndFunctionUtils.isPrepareFinished()) {
                        // 終了ダイアログの準備ができていないときは表示要求を保持する
                        mIsRequeshShowEndFunctionDlg = true;
                        break;
                    }
                    // The dialog is built once and reused. The cancel listener and
                    // MSG_CLOSE_END_FUNCTION_DIALOG reset it to null, so the next request builds
                    // it again with fresh data.
                    if (mEndFunctionDlg == null) {
                        EndFunction.EndFunctionDlgInfo endInfo = new EndFunction.EndFunctionDlgInfo();
                        EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();
                        mEndFunctionUtils.getJsonItemEnd(endInfo, enqInfo);
                        Config config = Config.getInstance();
						BookInfo bookInfo = (BookInfo) config.iget("BookInfo", null);
						// Without BookInfo the request is abandoned. mEndFunctionDlg stays null
						// and nothing is shown.
						if(bookInfo == null){
							Log.e("PUBLIS",LOGTAG + "handleMessage bookInfo is null");
							break;
						}
						ContentsInfo info = mDbmgr.getDownloadListOne(bookInfo.getID());
                        if(mEndFunctionUtils.isPrepareFinished()){
                        	// The next content id is copied only when it is neither null nor
                        	// empty. Otherwise endInfo keeps its default.
                        	if (mEndFunctionUtils.getNextContentId() != null && !mEndFunctionUtils.getNextContentId().equals("")) {
                                endInfo.mNextContentId = mEndFunctionUtils.getNextContentId();
                            }
                        }
                        boolean useStreaming = MGContentsManager.isProgressiveDownloadContents(bookInfo.getID());
                        String deviceId = ((PBApplication)getApplication()).getDeviceId_2();
                        mEndFunctionDlg = new EndFunction(ReaderActivity.this, info, useStreaming,
                                mEndFunctionDlgRequestInterface, mDbmgr, mCmgr, mDlsmgr, mFlmgr, mDlmgr,
                                mSyncManager, mAccountManager, mNetworkConnection, endInfo, enqInfo, deviceId);
                        mEndFunctionDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestShowMenu();
                                mEndFunctionDlg = null;
                            }
                        });
                    }
                    // Skipping show() when the dialog is already up keeps a repeated request from
                    // showing it twice.
                    if (!mEndFunctionDlg.isShowing()) {
                        try {
                            mEndFunctionDlg.show();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            handleOutOfMemory();
                            // On any of these failures the out-of-memory path runs and the menu is
                            // left as it was. The menu is hidden only after a successful show().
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
                    if (mEnqueteDlg == null) {
                        EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();
                        // When getJsonItemTop reports no survey data, no dialog is created and the
                        // menu stays as it is.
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
                    // Unlike the end dialog, show() is called even if this dialog is already
                    // showing.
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
                    // msg.obj must be a DownloadingInfo. Any other object fails the cast here.
                    ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                    int progress;
                    // A DOWNLOADED notice forces the bar to 100, except when mResponse is -11;
                    // then the bar is left untouched. Every other notice type uses mProgress.
                    // notifyChangeDownloadState runs in all three cases.
                    if ((info.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED)
                            && (info.mResponse != -11)) {
                        // ダウンロード完了時はプログレスバーの進捗が100%になるようにする。
                        progress = 100;
                        updateProgress(progress);
                    } else if (info.mNotifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        progress = info.mProgress;
                        updateProgress(progress);
                    }
                    notifyChangeDownloadState(info);
				} break;
				case MSG_CLOSE_END_FUNCTION_DIALOG :
					if(mEndFunctionDlg != null && mEndFunctionDlg.isShowing()){
						mEndFunctionDlg.dismiss();
						// Set to null so the next MSG_SHOW_END_FUNCTION_DIALOG builds a new dialog
						// instead of reusing the dismissed one.
						mEndFunctionDlg = null;
					}
					break;
				case MSG_CLOSE_ENQUETE_DIALOG :
                    if (mEnqueteDlg != null && mEnqueteDlg.isShowing()) {
                        mEnqueteDlg.dismiss();
                        mEnqueteDlg = null;
                    }
                    break;
				case MSG_UPDATE_SETTING:{
					updatePageViewDefaultColor();
					updateLandscapeSyntheticSpreadMode();
					// For PDF content, a missing BookInfo closes the activity before any redraw is
					// requested.
					if(ViewerUtil.isPDFContents()){
						BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
						if(bookInfo == null){
							Log.e("PUBLIS",LOGTAG + "getContentsByHttpGet() bookInfo is null");
							finish();
							break;
						}
					}
					invalidate(INVAL_RENDERER,true);
					// Speech is stopped because the page is about to be re-laid out. The flag
					// makes MSG_LOADED start reading again once loading ends.
					if ( mAutoTextToSpeechMode){// 設定が変わったので読み上げを止め、読み込み完了後に再開する
						mSpeakCurrentPageOnMsgLoaded = true;
						stopTextToSpeech();
					}
					mProgressDialogManager.showProgressDialog(ProgressDialogManager.Situation.BOOK_CREATION);
				} break;
                // Start and finish notices share one path: both only forward the DownloadingInfo.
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
                	ObserverNotificationInfo.DownloadingInfo dinfo = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                    // The download for this content id is moved ahead in the order right away.
                    mDlmgr.changeDownloadingOrderForce(dinfo.mContentsId);
                    break;

                }
                case MSG_UPDATE_SEEKBAR_PROGRESS_DRAWABLE:
                    ViewMenuUtils.updateSeekBarProgressDrawableByPageDirection(mContext, mSeekBar, mPageDirection);
                    break;
                case MSG_GET_CONTENT_BY_HTTPGET:{
					String fileName = (String)msg.obj;
					getContentByHttpGet(fileName);
					}break;
                case MSG_TEXTTOSPEECH_ENABLE_PAGE_MOVE:
                	// A page move requested after read-aloud mode was turned off is ignored.
                	if( mAutoTextToSpeechMode ) {//読み上げモード中
                		textToSpeechPageMove();
                	}
                	break;
                case MSG_SHOW_CONTENT_EXIT_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE:{
                    // A new exit dialog is created for every such message.
                    Dialog exitDialog = generateExitDialogLookInside();
                    exitDialog.show();
                }break;
                default:
                    break;
                }
            }

			// Values above 100 are clamped, so a progress of 130 is drawn as 100 and also hides
			// the bar. Negative values are passed through unchanged.
			private void updateProgress ( int progress ) {
				if ( progress > 100 ) {
					progress = 100;
				}
				mDlProgressBar.setProgress ( progress );

                // The bar disappears once it reaches exactly 100, either reported or clamped.
                if ( progress == 100 ) {
                    mDlProgressBar.setVisibility ( View.GONE );
                }
            }
        };
	private MenuInformationLib lib;
	private Runnable mRunnableCloseMenu;
	/**
	 * True while an end dialog request waits for EndFunctionUtils to finish preparing.
	 */
	private boolean mIsRequeshShowEndFunctionDlg;
	private static final String LOGTAG = "ReaderActivity:";
	/**
	 * These fields are volatile so that a value written on another thread is seen by the handler.
	 */
	private volatile EndFunctionUtils mEndFunctionUtils;
	private volatile int mLastPage;
	private String mContentFolderPath = null;
	private volatile EndFunction mEndFunctionDlg;
	private volatile EndFunction.Enquete mEnqueteDlg;

	/**
	 * Final, so it must be assigned exactly once during construction. The end and survey dialogs
	 * receive this same instance.
	 */
	private final EndFunction.RequestInterface mEndFunctionDlgRequestInterface;

	private PageSwitcherDialog mPageSwitcherDialog = null;
	private PowerManager.WakeLock mWakeLock = null;
}// end class
