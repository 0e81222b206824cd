package com.selletor.ebook.reader.viewer.ibunko;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.BookEPUBIBunko;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.ibunko.OutOfMemoryErrorDlgHolder;
import com.talbeza.android.ibunko.TapView;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ProgressDialogManager;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MenuInformationLib;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.util.ContentPermissionUtil;
import com.selletor.ebook.reader.viewer.common.ActivityOrientationController;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.EndFunctionUtils;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class ReaderActivity 
		extends CustomActivity implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener,
		OutOfMemoryErrorHandler {
	// 画面回転の縁切り領域設定 start
	private ActivityOrientationController mActivityOrientationController;
	// 画面回転の縁切り領域設定 end

	private WindowManager mWm = null;
	private WindowManager.LayoutParams mWmp
		= new WindowManager.LayoutParams();
	private BookInfo.PageDirection mPageDirection;	// 読書方向

	private BroadcastReceiver mReceiver;
	private OutOfMemoryErrorDlgHolder mOutOfMemoryErrorDlgHolder;
	private final Observer mObserver;
	private Observer mDlObserver = null;
	private Observer mContentsStatusObserver = null;
	private Observer mListReceveVisibilityObserver = null;
	private Observer mContentsListReceivedTextToSpeechObserver = null;	// Text to Speech
	private Observer mSyncManagerObserver = null;
	private Observer	mListRecevePriceButtonObserver	= null;
	private Observer	mContentsListReceivedEndDialogObserver	= null;
	private Observer	mContentsListReceivedPrepareNextObserver	= null;

	private boolean mAutoTextToSpeechMode = false;	// Text to Speech
	/** decrypter thread for pdf content */
	private PdfContentsDecryptHandler mPDFContentsDecryptThreadHandler = null;
	/** contents name for decrypt pdf */
	private String mContentsName = null;
	/** encrypted pdf file name */
	private String mEncFileName = null;
	private volatile boolean mIsReadyContents = true;
	private MGContentsManager mCntmgr = null;
	
	private SyncManager mSyncManager;
	private String mCurrentUtteranceId;
	
	private final BookMarkDialog.BookMarkDialogInterface mBookMarkDialogInterface;

	private boolean mIsFirstBootViewer;// 初回ViewerBoot

	private volatile boolean mIsStreaming = false;
	private volatile boolean mIsLookInside = false;

	private String mStartIndex	= null;
	private MGAccountManager	mAccountManager	= null;
	private PublisPageView	mPageView	= null;
	private PBApplication	mPbApp	= null;
	private ProgressBar	mDlProgressBar	= null;
	private ProgressBar	mPrepareProgress	= null;
	private PublisPreferenceManager	mPrefManager	= null;
	private MenuInformationLib	lib	= null;
	private MGDatabaseManager	mDbmgr	= null;
	private RelativeLayout	mReadingControl	= null;
	private TapView	mTapView	= null;
	private MGFileManager	mFlmgr	= null;
	private MGPurchaseContentsManager	mCmgr	= null;
	private Context	mContext	= null;
	private NetworkConnection mNetworkConnection = null;
	private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtilViewer;
	private volatile EndFunctionUtils mEndFunctionUtils;

	private boolean	mIsLastPage	= false;
	private ViewAnimator	mTopAnimator	= null;
	private ViewAnimator	mBottomAnimator	= null;
	private SeekBar	mSeekBar	= null;
	private volatile int	mLastPage;
	private final Handler  mAutoSeekBarHidingHandler = new Handler();
	private SeekBar	mSeekBar2	= null;
	private ProgressBar	mSeekBarLoadingIcon	= null;
	private volatile String	mUrlPrefix	= null;
	/** 立ち読み対応 */
	private MGContentsManager.MGLicensePermissionType	mPermissionType	= null;
	/** 立ち読み対応 */
	private int	mComicLookInsideHeadPage;
	/** 立ち読み対応 */
	private int	mComicLookInsideTailPage;
	private View mBlackView;
	private MGDownloadManager	mDlmgr	= null;
	private MGDownloadServiceManager	mDlsmgr	= null;
	
	private final PageView.OnPageChangedListener mOnPageChangedListener;

	private final PageView.OnMoveToNextPageFromLastPageListener mOnMoveToNextPageFromLastPageListener;
	
	private final PageView.BadContentListener mBadContentListener;

	/** メニューとシークバーを閉じる処理 */
	private Runnable mRunnableCloseMenu;

    @Override
    public void onCreate( Bundle savedInstanceState ){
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
		mReadingControl = (RelativeLayout)inflater.inflate( R.layout.reader_mark , null );
		// Touches on the overlay are handed to the page view. Returning false leaves the event
		// unconsumed, so the overlay's own children still see it.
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
		// Both flags default to false when the extra is absent.
		mIsStreaming = intent.getBooleanExtra( "IsStreaming",false );
		mIsLookInside = intent.getBooleanExtra( "isLookInside",false );
		mIsFirstBootViewer = true;// ビューア初回Boot状態にする
	
		mStartIndex = intent.getStringExtra( "START_INDEX" );
		Log.d("PUBLIS","ReaderActivity:onCreate() mStartIndex=" + mStartIndex );
		
		// The touch overlay window is only added outside look-inside mode. Alpha 0 keeps it
		// invisible. FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets touches outside its bounds
		// reach the windows behind it.
		if(mIsLookInside == false){
			mWmp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			mWm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
			mWmp.alpha	= 0.0f;
			mWmp.flags	|= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			mWmp.gravity	= Gravity.LEFT | Gravity.TOP;
			mWmp.width	= WindowManager.LayoutParams.FILL_PARENT;
			mWmp.height	= WindowManager.LayoutParams.WRAP_CONTENT;
			mWm.addView(mReadingControl,mWmp);
			// updateViewLayout throws IllegalArgumentException when the view is not attached to
			// the window manager. In that case the overlay is added again and the same layout
			// params are applied once more.
			try{
				mWm.updateViewLayout(mReadingControl,mWmp);
			}catch( IllegalArgumentException e1 ){
				mWm.addView( mReadingControl,mWmp );
				mWm.updateViewLayout( mReadingControl,mWmp );
			}
		}
	
		mDlsmgr.clearLastChangeOrderTargetFile( );

		Config config = Config.getInstance( );
		String cid = intent.getStringExtra( "CONTENT_ID" );
		BookInfo bookInfo = getAvailableBookInfo( cid );
		// Sample books are never counted. Offline opens from the magazine tab raise the offline
		// count. Offline opens from anywhere else, and all online opens, raise the online count.
		// Each count is read, then written back incremented.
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
		
		if(bookInfo == null){
			Log.e( "PUBLIS","ReaderActivity:onCreate bookInfo is null" );
			finish( );			
		}else{
			bookInfo.setFullPath( null );
			// The BookInfo stored here is read back from Config by the analysis and
			// contents-status listeners below. It must be stored before the page view starts
			// analysing.
			config.iput( "BookInfo", bookInfo );
			if( ViewerUtil.isPDFContents( ) == true ){
				mEncFileName = MGFileManager.createFileToPath( bookInfo.getID( ) + File.separatorChar + bookInfo.getID( ) + ".pdf.enc", false );
				// The decrypted temp file name includes this activity's hashCode, so two reader
				// instances opening the same book get different temp paths. For example, book ID
				// "A" gives "tmp/A_<hash>.pdf".
				mContentsName = MGFileManager.createFileToPathDataDir( "tmp/" + bookInfo.getID( ) + "_" + mContext.hashCode( ) + ".pdf" );
				this.createPDFContentsDecryptThreadHandler( );
				if( mPDFContentsDecryptThreadHandler != null ){
					mProgressDialogManager.showProgressDialog( ProgressDialogManager.Situation.BOOK_CREATION );
					mPDFContentsDecryptThreadHandler.requestDecryptContents( );
				}
				// PDF content is marked not ready as soon as decryption is requested. The progress
				// dialog and decrypt request only happen when the handler was created, but the
				// flag is cleared either way.
				mIsReadyContents = false;
			}
			mContentCheckUtilViewer = new ContentCheckUtil.ContentCheckUtilForViewer( this, mFlmgr, this.mCmgr, bookInfo.getID( ) );
			mContentCheckUtilViewer.setContentCheckUtilListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
				@Override
				public void finishDeleted() {
					Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					finish();
				}
			});
			bookInfo.setManager( this.mCmgr,mFlmgr );
			bookInfo.setDeviceId( device_id );
			BookInfo.FileMode filemode = bookInfo.getFileMode( );
			CustomConfig cfg = null;
			if( (bookInfo != null) && bookInfo.getCustomSetting( )) {
				cfg = bookInfo.getCusConfig( );
			}else {
				// The shared system setting is cached in Config under "syscfg". It is built with
				// defaults for this file mode only the first time, then reused by later openings.
				cfg = (CustomConfig)config.iget( "syscfg",null );
				if( cfg == null ){
					cfg = new CustomConfig( );
					cfg.setDefaultValue( this,filemode );
					config.iput( "syscfg",cfg );
				}
			}

			if( filemode == BookInfo.FileMode.FILEMODE_EPUB_OMF ){
				// The content type is stored as an enum ordinal. Reordering
				// BookEpubIBunko.ContentType changes which type a stored value means.
				config.PInt( "epubcontenttype", BookEPUBIBunko.ContentType.OMF_ADVANCED.ordinal( ));
			}else{
				config.PInt( "epubcontenttype", BookEPUBIBunko.ContentType.EPUB_STANDARD.ordinal( ));
			}
			this.mEndFunctionUtils = new EndFunctionUtils( this, bookInfo.getID( ), this.mCmgr, mDbmgr,mFlmgr, ((PBApplication)getApplication( )).getDeviceId_2( ), mContentCheckUtilViewer );
			if(bookInfo.isPDFContents() == false){
				if( bookInfo.getCategory() == BookInfo.Category.NOVEL ){
					mPrefManager.switchFontInfo( filemode );

					config.PString( "fontname",cfg.getFontPath( ));
					config.PFloat("fontsize", cfg.getConvertedFontSize(mContext.getResources(), bookInfo.getFontUnitType()));
					// Custom foreground and background colours are applied only when
					// "usedefaultcolor" is explicitly false. The default is true.
					if( config.GBool( "usedefaultcolor",true ) == false ){
						config.PInt( "colorfore",cfg.getForeColor( ));
						config.PInt( "colorback",cfg.getBackColor( ));
					}
					// This writes the existing "directionindex" back unchanged. When it is absent,
					// it stores 0.
					config.PInt( "directionindex",config.GInt( "directionindex",0 ));
				}
			}
			
			config.PInt( "background",cfg.getBackground( ));
			config.PInt( "background_index",cfg.getBackgroundIdx( ));
			config.PString( "bgfile",cfg.getBackgroundFile( ));
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.selletor.ebook.reader.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
			intentFilter.addAction("com.selletor.ebook.reader.ViewerUtil.ACTION_RESTART_RENDERING");
			intentFilter.addAction("com.selletor.ebook.readerTextToSpeechManager.ACTION_SPEAK_COMPLETED");
			mReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("com.selletor.ebook.reader.ViewerUtil.ACTION_ONCHANGE_OTHER_APP") == true) {
						// This only acts while the activity is paused and not finishing. It sets
						// the force flag, then runs the pause handling again.
						if (isFinishing() == false) {
							// ポーズ中であれば強制的にポーズ処理を行う
							if (isPaused() == true) {
								setNeedForcePause(true);
								onForcePause(); // 再度ポーズの処理を実行
							}
						}
					} else if (intent.getAction().equals("com.selletor.ebook.reader.ViewerUtil.ACTION_RESTART_RENDERING") == true) {
						// The page is redrawn and the progress dialog shown only when
						// onForceResume reports it actually resumed.
						if (onForceResume() == true) {
							mPageView.invalidatePage(true);
							mProgressDialogManager.showProgressDialog(ProgressDialogManager.Situation.BOOK_CREATION);
						}
						
					} else if (intent.getAction().equals("com.selletor.ebook.readerTextToSpeechManager.ACTION_SPEAK_COMPLETED") == true) {	// Text to Speech

						// Page moves happen only in automatic read-aloud mode, and only for the
						// completion of the utterance last recorded in mCurrentUtteranceId.
						// Completions of older or foreign utterances are ignored.
						if (mAutoTextToSpeechMode == true) {
							Bundle bundle = intent.getExtras();
							final String NAME_UTTERANCE_ID = "com.selletor.ebook.readerTextToSpeechManager.NAME_UTTERANCE_ID";
							String utteranceId = bundle.getString(NAME_UTTERANCE_ID);
							if (utteranceId != null
									&& utteranceId.equals(mCurrentUtteranceId) == true) {
								textToSpeechPageMove();
							}
						}
					}
				}
			};
			// The receiver is created and registered only when bookInfo is non-null. When the
			// activity finishes early for a missing book, mReceiver stays null.
			registerReceiver( mReceiver, intentFilter );

			// Text to Speech
			createTextToSpeechThreadHandler();	// Text to Speech

			mPageView = new PublisPageView(this);
			if( mIsLookInside ){
				mReadingControl.setVisibility( View.GONE );
			}

			if( mIsLookInside ){
				// In look-inside mode, a missing license, an empty preview index or an
				// unrecognised permission type ends the activity. The return matters because
				// nothing after it may run without a license.
				MGContentsManager.MGLicense mLicense = mCmgr.loadLicense( bookInfo.getID( ),MGContentsManager.LoadLicenseSortMode.NONE );
				if( mLicense == null ){
					Log.e( "PUBLIS","ReaderActivity:onCreate license is null" );
					finish( );
					return;
				}
				this.mUrlPrefix = mLicense.url_prefix;
				String ret_index = null;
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
						// For epub_last_page, element 0 is the head page and element 1 is the tail
						// page of the preview range. The array needs at least two entries.
						mComicLookInsideHeadPage = ret_last_page[0];
						mComicLookInsideTailPage = ret_last_page[1];
						break;
					// With no permission restriction, no preview ID is set on the page view.
					case none:
						break;
					default:
						Log.e( "PUBLIS","ReaderActivity:onCreate nothing permission in license" );
						finish( );
						return;
				}
				// Only the epub_index and index cases produce a preview ID. The epub_last_page
				// range is kept in fields instead.
				if( ret_index != null ){
					mPageView.setContentsPreviewID( ret_index );
				}
			}
			// 表示倍率の最大値を指示
			mPageView.setMaxClampedScale(12.0f);
			// ProgressDialogManager を設定する
			mPageView.setProgressDialogManager(mProgressDialogManager);
			mPageView.setHorizontalScrollIndicator(createHorizontalScrollIndicator());
			mPageView.setVerticalScrollIndicator(createVerticalScrollIndicator());
			mPageView.setScaleListener(new PageView.ScaleListener() {
				@Override
				public void onScale(float scale) {
					// ズーム表示
					showZoomDialog(scale);
				}
			});
			mPageView.setLowResolutionModeListener( new PageView.LowResolutionModeListener(){
				@Override
				public void onResolutionReduced( float reductionRatio ){
					// The toast is posted through the page view so that it runs on that view's UI
					// thread. Failures while showing it, including missing resources, are routed
					// to out-of-memory handling.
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
			// Child order sets stacking: page view, then black cover, then tap view on top. Later
			// children draw over earlier ones, so the black view hides the page when visible, and
			// the tap view gets touches first.
			rootFrame.addView( mPageView );

			mPageView.setOnPageChangedListener(mOnPageChangedListener);
			mPageView.setOnMoveToNextPageFromLastPageListener(mOnMoveToNextPageFromLastPageListener);
			mPageView.setBadContentListener(mBadContentListener);

			// 固定レイアウトのページ間の余白の設定
			if (ViewerUtil.isEPUBFixedLayout() || ViewerUtil.isPDFContents()) {
				int interpageSpace = mContext.getResources().getDimensionPixelSize(R.dimen.viewer_epubcomic_interpage_space);
				mPageView.setInterpageSpace(interpageSpace);
				int interpageColor;
				int scalingFrameColor;

				// OMF advanced content gets white page gaps and a resource-coloured scaling frame.
				// Other fixed-layout and PDF content gets black gaps with no visible frame.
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

			setViewerEnginConfig(filemode);

			mBlackView	= new View( this );
			mBlackView.setBackgroundColor( 0xFF000000 );
			rootFrame.addView( mBlackView );
			mBlackView.setVisibility( View.INVISIBLE );

			mPageView.setGestureDetector(new GestureDetector( this ));
			//デフォルトの色を指定する
			updatePageViewDefaultColor();

			// 横サイズが長い機器での見開きモードを反映する
			updateLandscapeSyntheticSpreadMode();

			// タッチ領域を操作するための設定
			mTapView = new TapView( this );
			rootFrame.addView( mTapView );

			// タッチ操作に合わせてページ内リンクをハイライトする
			mPageView.setGestureDetector(new GestureDetector( mContext, this ){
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
					// BookInfo is re-read from Config rather than taken from the local above, so a
					// book stored after creation is the one checked.
					BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
					if( bookInfo == null ){
						Log.e("PUBLIS", "ReaderActivity:onCreate bookInfo is null");
						finish();
						return;
					}
					// A failed minimal analysis leaves the current reading direction untouched.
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
							mHandler.sendEmptyMessage(16);
						}
					}
				}
			});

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
							// Only notifications for the book being read are handled. Other
							// downloads sharing the service are ignored.
							if( info.mDownloadingInfo.mContentsId.equals( content_id ) == true ){
								switch( notifyType ){
									case DOWNLOADINGINFO_DOWNLOADING:
										requestDownloadMessage( 7,info.mDownloadingInfo );
										break;
									case DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE:
										requestDownloadMessage( 11,info.mDownloadingInfo );
										break;
									case DOWNLOADINGINFO_DOWNLOADED:
										requestDownloadMessage( 7,info.mDownloadingInfo );
										// The observer stays registered after a completed download
										// with a non-zero response. It is only removed on response
										// 0.
										if( info.mDownloadingInfo.mResponse == 0 ){
											mDlsmgr.deleteObserver( this );
										}
										break;
									case DOWNLOADINGINFO_DOWNLOAD_START_FILE:
										requestDownloadMessage( 12,info.mDownloadingInfo );
										break;
									default:
										Log.e( "PUBLIS","ReaderActivity:error unknown notifyType" + notifyType );
										break;
								}
							}
						}
					}
				});
				MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID( bookInfo.getID( ));
				if( item != null ){
					mDlProgressBar.setProgress( item.getRealProgress( ));
					// In look-inside mode the download bar stays hidden even while streaming.
					if( mIsLookInside ){
						mDlProgressBar.setVisibility( View.GONE );
					}else{
						mDlProgressBar.setVisibility( View.VISIBLE );
					}
					// If the item is no longer downloading or waiting, no real completion will
					// arrive. The observer is dropped and a synthetic DOWNLOADED event is sent
					// instead (progress 100, response 0), so the same message path finishes the
					// progress bar.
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
						requestDownloadMessage( 7,dlinfo );
					}
				}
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
									// The bar is hidden only once the book is purchased and
									// downloaded and no longer queued for download. The view
									// change is posted to mHandler rather than made inside the
									// observer callback.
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
				mPrepareProgress	= (ProgressBar)findViewById( R.id.reader_prepare_progress );
				mPrepareProgress.setVisibility( View.VISIBLE );
				mCmgr.addObserver( mListReceveVisibilityObserver = new Observer( ){
					@Override
					public void update( Observable observable,Object data ){
						ObserverNotificationInfo info = (ObserverNotificationInfo)data;
						// The spinner stays until the last page of the contents list has arrived.
						// Earlier pages leave it visible.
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
						// Unlike the other list observers, this one removes itself on the first
						// list notification, whether or not it is the last page.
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
			
			// While a content sync is running, bookmarks are refreshed once, at SYNC_END, and the
			// observer removes itself. Without a sync they are refreshed immediately.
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
			
			if( mIsLookInside ){
				// The price button waits for the last contents-list page when the list is still
				// being fetched at startup. Otherwise it is set up at once.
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
			// These two observers are only built here. Each removes itself after the last list
			// page. The end dialog message is sent only if the reader is on the last page at that
			// moment.
			this.mContentsListReceivedEndDialogObserver = new Observer(  ){
				@Override
				public void update( Observable observable,Object data ){
					ObserverNotificationInfo info = (ObserverNotificationInfo)data;
					if( info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER ){
						if( info.mContentsListReceivedInfo.mIsLastPageReceived ){
							mCmgr.deleteObserver( this );
							if( mIsLastPage ){
								mHandler.sendEmptyMessage( 5 );
							}
						}
					}
				}
			};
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

			mRunnableCloseMenu = new Runnable(  ){
				// メニューとシークバーを閉じる
				@Override
				public void run( ){
					// Each part is closed only if showing. showHideSeekBar toggles, so calling it
					// unguarded would open the seek bar instead.
					if( isDisplayingMenu( ) == true ){
						closeOptionsMenu( );
					}
					if( isDisplayingReadingControl( )){
						showHideSeekBar( );
					}
				}
			};

			mSeekBar = (SeekBar)findViewById( R.id.reader_seekbar );
			
			// The look-inside layout uses the in-activity seek bar. Otherwise the overlay's seek
			// bar drives page moves.
			if ( mIsLookInside ){
				mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( ) {
					@Override
					public void onStopTrackingTouch( SeekBar seekBar ){
						if( isFinishing( ) == true ){
							return;
						}
						
						// Releasing the thumb schedules the menu and seek bar to close after 5000
						// ms (5 s). Starting a new drag cancels that close.
						mAutoSeekBarHidingHandler.postDelayed(
								mRunnableCloseMenu,
								5000L);
						
						// While the loading icon is visible, no page jump is made for the released
						// position. The close is still scheduled.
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
						}
					}
				});
			}
			// The activity's seek bar starts hidden in both modes.
			mSeekBar.setVisibility( View.INVISIBLE );

			mSeekBar2	= (SeekBar)mReadingControl.findViewById( R.id.reader_seekbar );
			if ( !mIsLookInside ){
				mSeekBar2.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( ) {
					@Override
					public void onStopTrackingTouch( SeekBar seekBar ){
						if( isFinishing( ) == true ){
							return;
						}

						mAutoSeekBarHidingHandler.postDelayed(
								mRunnableCloseMenu,
								5000L);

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
							// Overlay seek bar moves are mirrored onto the activity's seek bar, so
							// both show the same progress.
							mSeekBar.setProgress( progress );
						}
					}
				});
			}

			mSeekBarLoadingIcon	= (ProgressBar)findViewById( R.id.reader_seek_progress );
			mLastPage	= -1;

			reloadConfig( );
			BookMarkDialog.setBookMarkManageActivityParam( mBookMarkDialogInterface, bookInfo, this.mCmgr, mDbmgr, mSyncManager);
			SettingViewerActivity.setActivity(this);

			// The preference observer is registered before the book is handed to the preference
			// manager.
			mPrefManager.addObserver( mObserver );
			mPrefManager.setBookInfo( bookInfo );
			
		}
	}
	
}
