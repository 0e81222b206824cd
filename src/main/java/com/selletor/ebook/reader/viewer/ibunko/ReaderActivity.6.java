package com.selletor.ebook.reader.viewer.ibunko;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.talbeza.android.ibunko.BookEPUBIBunko;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.FadeInFadeOutDrawable;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.aozora.BookAozora;
import com.talbeza.android.nfbookreader.aozora.RendererAozora;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.TextToSpeechManager;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MenuInformationLib;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.viewer.common.ContentBuyDlg;
import com.selletor.ebook.reader.viewer.common.ContentCheckUtil;
import com.selletor.ebook.reader.viewer.common.EndFunction;
import com.selletor.ebook.reader.viewer.common.EndFunctionUtils;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.viewer.ibunko.epub_fixedlayout.OCFPublisFileSystemContainer;
import com.selletor.ebook.reader.viewer.ibunko.pdf.PageSwitcherDialog;
import com.selletor.ebook.reader.widget.TapAreaIndicator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ReaderActivity extends CustomActivity implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		View.OnClickListener, OutOfMemoryErrorHandler {


	private Runnable mRunnableCloseMenu;
	private MenuInformationLib	lib;

	private RelativeLayout mReadingControl;
	private TextToSpeechManager mTextToSpeechManager;


	/* private members begin */

	private MGFileManager           mFlmgr;
	private MGDatabaseManager       mDbmgr;
	private NetworkConnection       mNetworkConnection;

	private TapAreaIndicator mTapAreaIndicator = null;
	private PublisPageView mPageView;
	private MGPurchaseContentsManager      mCmgr;
	private ContentCheckUtil.ContentCheckUtilForViewer mContentCheckUtilViewer;
	private MGDownloadManager       mDlmgr;
	private MGContentsManager       mCntmgr;
	private Context                 mContext;

	private ContentBuyDlg           mContentBuyDlgUseDirectDownload = null;
	private ContentBuyDlg           mContentBuyDlgUnuseDirectDownload = null;
	private boolean mAutoTextToSpeechMode = false; //自動で音声合成を続けるモードか否か。

	private String					mContentsName = null;
	private volatile boolean		mIsReadyContents = true;

	private PageSwitcherDialog      mPageSwitcherDialog = null;

	private final Handler mAutoSeekBarHidingHandler = new Handler();

	private volatile boolean		mIsPaused;
	private final ArrayList<String> mWaitHttpGetFileList;
	private volatile boolean		mEnableBadContentListener;

	private ExecutorService	mExecutorService;

	private boolean                 mIsLastPage;
	private volatile boolean        mIsLookInside;

	private volatile boolean 		mIsOutOfMemoryState;
	private CancellableThread mLinkCheckThread; // 立ち読みでコンテンツリンクを確認するスレッド
	private MGContentsManager.MGLicensePermissionType mPermissionType;
	private int						mComicLookInsideHeadPage;
	private int						mComicLookInsideTailPage;
	private final Observer mNetworkStatusChangeObserver;

	private boolean                 mIsNeedSetContent;
	private boolean					mNeedForcePause;
	private boolean					mNeedForceResume;
	private String					mStartIndex;
	private BroadcastReceiver		mTtsInitReceiver;

	private volatile EndFunction	mEndFunctionDlg;
	private volatile EndFunction.Enquete mEnqueteDlg;
	private volatile EndFunctionUtils mEndFunctionUtils;
	private Observer mContentsListReceivedPrepareNextObserver;
	private final PageView.BadContentListener mBadContentListener;

	/* private members end */


	private Drawable createHorizontalScrollIndicator() {
		Drawable drawable = getResources().getDrawable(R.drawable.viewer_scroll_h_a);
		return new FadeInFadeOutDrawable(drawable, 0, 300, 3000, 1000);
	}

	private Drawable createVerticalScrollIndicator() {
		Drawable drawable = getResources().getDrawable(R.drawable.viewer_scroll_v_a);
		return new FadeInFadeOutDrawable(drawable, 0, 300, 3000, 1000);
	}

	public void requestDownloadMessage(int what, ObserverNotificationInfo.DownloadingInfo info) {
		// 同じ通知が既にキューにある場合は送らない
		if (!mHandler.hasMessages(what, info)) {
			Message msg = Message.obtain(mHandler, what, info);
			mHandler.sendMessage(msg);
		}
	}

	private void requestHttpGetMessage(String fileName) {
		// Handler.hasMessages compares obj by reference, so only the same String instance is
		// deduplicated. An equal but distinct file name is queued again.
		if (!mHandler.hasMessages(17, fileName)) {
			Message msg = new Message();
			msg.what = 17;
			msg.obj = fileName;
			mHandler.sendMessage(msg);
		}
	}

	private void setViewerEnginConfig(BookInfo.FileMode filemode) {
		Config config = Config.getInstance();
		// Fixed-layout and OMF EPUB show adjoined pages without a title and without a gutter. All
		// other formats show the title on single pages.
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
	    	long event_time = SystemClock.uptimeMillis();
			// This goes through the overridden dispatchTouchEvent. ACTION_CANCEL does not dismiss
			// the tap area indicator there.
			this.dispatchTouchEvent(MotionEvent.obtain(event_time, event_time, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		}
		if (mTapAreaIndicator != null) {
			mTapAreaIndicator.loadSize(mContext);
		}

		// 向きが変更されたら現在のOMFPageViewTypeを考慮してPageView自体の開始スクロールを再設定する
		final BookEPUBIBunko.ContentType contentType = ViewerUtil.getEPUBContentType();
		if (contentType == BookEPUBIBunko.ContentType.OMF_ADVANCED) {
			BookEPUB.OMFPageViewType reverse_pageviewtype = getCurrentOMFPageViewType();
			reverse_pageviewtype = getReverseOMFPageType(reverse_pageviewtype);
			updatePageViewScrollAction(reverse_pageviewtype);
		}

		if (mPageSwitcherDialog != null) {
			mPageSwitcherDialog.onResize(new_config.orientation);
		}
		
		// 自動読み上げ中であれば停止する
		if(isTextToSpeechAvailable() && mAutoTextToSpeechMode) {
		    stopTextToSpeech();
		}
		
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
		if (book != null) {
			try {
				book.close();
				// The flag is set only when close succeeds. On IOException the view keeps its book
				// and the flag is left unchanged.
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
			if (bookInfo.isEPUBContents()) {
				switch (mPermissionType) {
				case epub_last_page:
				case page:
					// The preview range is inclusive at both ends. For example, head 3 and tail 10
					// give 8 pages.
					int totalPage = mComicLookInsideTailPage - mComicLookInsideHeadPage + 1;
					((BookEPUB) book).setContentsPreviewPageCount(totalPage);
					break;
				default:
					break;
				}
			}
		}

		// The preview page count above is applied even when this early return skips setting the
		// contents.
		if ((!this.mIsNeedSetContent) || (!this.mIsReadyContents)) {
			return; // コンテンツをセットする必要がない場合、コンテンツの準備ができていない場合には何もしない
		}
		mPageView.setContents(book, bookInfo.getCurrentPageReference());
		// The flag is cleared so later resumes do not reload the view until closeBook sets it
		// again.
		this.mIsNeedSetContent = false;
	}

	/**
	 * Activityが裏回りになったりした場合に実行する処理
	 * @return 強制pause処理に成功したらtrue、失敗したらfalse
	 */
	private boolean onForcePause() {
	    if(!this.isNeedForcePause()) {
	        return true;
	    }
	    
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
        
		if(mExecutorService != null) {
            // shutdownNow interrupts queued and running background tasks. The field is cleared so
            // setBookContents creates a new executor on the next resume.
            mExecutorService.shutdownNow();
            mExecutorService = null;
		}

		// The list is guarded by its own monitor because other threads add to it.
		synchronized (mWaitHttpGetFileList) {
		    mWaitHttpGetFileList.clear();
		}

		// This undoes the observer registration made in setBookContents for fixed-layout and
		// per-file encrypted EPUB.
		mNetworkConnection.deleteObserver(mNetworkStatusChangeObserver);
		final Book book = this.mPageView.getBook();
		final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
		// After finish() this returns false, and onPause then skips PWrite.
		if (bookInfo == null) {
			Log.e("PUBLIS", "ReaderActivity:onForcePause() bookInfo is null");
			finish();
			return false;
		}
		// The listener stays disabled while the view and book are paused and closed, until
		// onResume enables it again.
		this.mEnableBadContentListener = false;
		this.mPageView.onPause();
		bookInfo.onPause();
		closeBook(book);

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

		// Pause and resume flags alternate. This clears the pause flag and arms the resume flag,
		// and onForceResume does the reverse, so each runs at most once per cycle.
		this.setNeedForcePause(false);
		this.setNeedForceResume(true);
		try {
			// A failed write is ignored, and the pause still reports success.
			Config.getInstance().PWrite();
		} catch (Exception e) {
			// ignored
		}
		return true;

	}

	/**
	 * Returns true when there is nothing to save: no book info, no book, or analysis still
	 * running. Returns false only without a page number manager, and then onPause skips the forced
	 * pause and PWrite.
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

		// Unused slots stay -1. PDF keeps only the page number in the first slot, while Aozora
		// fills all three from the renderer.
		int[] startingText = {-1, -1, -1};
		String pageRef = null;
		if (bookInfo.isEPUBContents()) {
			// This is a 1-based index relative to the first page number. For example, min page 0
			// and current page 4 store 5.
			bookInfo.setCurrentPageIndex(pagenum - pageNoManager.getMinPageNo() + 1);
			bookInfo.setCurrentPageReference(mPageView.getPageReference());
			// A total of 0 is stored while the page count is not yet fixed.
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
		ViewerUtil.setResumePageWithEx(mDbmgr, mIsLookInside, bookInfo.getID(), resumePage);
		// The book is marked finished only outside look-inside and only when the last page was
		// reached.
		mDbmgr.setFinishReadingSafe(bookInfo.getID(), !mIsLookInside && mIsLastPage);
		Log.v("PUBLIS", "onPause() Line=" + startingText[0] + " word=" + startingText[1] + " nextImagePageCount=" + startingText[2] + " pageRef="
				+ pageRef);

		return true;
	}

	@Override
	protected void onPause() {
		// The indicator is released on every pause and recreated elsewhere. mTapAreaIndicator
		// stays null until then.
		if (mTapAreaIndicator != null) {
			mTapAreaIndicator.finalizeTapAreaIndicator();
			mTapAreaIndicator = null;
		}
		super.onPause();
		Log.i("PUBLIS", "ReaderActivity.onPause()");
		this.setPaused(true);

		// When finishing, the forced pause always runs, even if the flag was already cleared.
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

		// The resume position must be saved before onForcePause, because onForcePause closes the
		// book that saveResumePage reads from the page view.
		if (saveResumePage(bookInfo)) {
			if (isNeedForcePause()) {
				boolean force_pause_res = onForcePause();
				// Only when finishing are the view's contents and internal resources dropped as
				// well.
				if (isFinishing()) {
					mPageView.setContents(null);
					mPageView.releaseInternalResources();
					System.gc();
				}
				// The forced pause failed and finish() has been called, so there is nothing to
				// persist.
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

	@Override
	protected void onStop() {
		super.onStop();
		if (mPageView != null) {
			mPageView.onStop();
		}

		// Speech and the wake lock are stopped on every stop, not only when finishing.
		this.stopTextToSpeech();

	    mAutoTextToSpeechMode = false;
		this.stopWakeLock();
	}
	
	/**
	 * タップエリアインジケーターを終了させます。
	 * 種類や有無に関わらず呼び出して始末ください
	 */
	private void dismissTapAreaIndicatorAndDialog(MotionEvent event) {
		// Only UP and MOVE dismiss the indicator. DOWN and CANCEL leave it visible.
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

		// Only 0 and -1 are accepted. On any other result the resume flag stays set, so the next
		// onResume checks the content again.
		if ((ret != 0) && (ret != -1)) {
			mBadContentListener.badContent();
			return false;
		}

		bookInfo.onResume();
		this.mPageView.onResume();
		this.setNeedForceResume(false);
		this.setNeedForcePause(true);

		// For PDF, the book is set only once the contents are ready. Other formats are always set
		// here.
		if (mIsReadyContents || !ViewerUtil.isPDFContents()) {
			return setBookContents(bookInfo);
		}

		return true;
	}

	private boolean setBookContents(final BookInfo bookInfo) {
		// PDF reads its file from mContentsName rather than the stored path.
		if (ViewerUtil.isPDFContents()) {
			bookInfo.setFullPath(mContentsName);
		}

		Book book = bookInfo.createBook(this);
		// Without a book the reader cannot continue, so the activity ends.
		if (book == null) {
			finish();
			return false;
		}

		MGDatabaseManager.ResumePageData resumePage = ViewerUtil.getResumePageWithEx(mDbmgr, mIsLookInside, bookInfo.getID());
		if (bookInfo.isEPUBContents()) {
			bookInfo.setCurrentPageReference(resumePage.getPageRef());
			String renderingCache = bookInfo.getRenderingCache();
			if (renderingCache != null) {
				((BookEPUB) book).setCacheData(renderingCache);
			}

			// 固定レイアウトまたは各ファイル暗号化の場合はプログレッシブダウンロードの設定を行う
			if (ViewerUtil.isEPUBFixedLayout() || bookInfo.getFileMode() == BookInfo.FileMode.FILEMODE_EPUB_EACH_ENC) {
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
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable);
						thread.setPriority(1);
						return thread;
					}
				});
			}
		} else if (ViewerUtil.isPDFContents()) {
			// For PDF the page number is kept in the first resume slot, as saveResumePage writes
			// it.
			int pdfPage = resumePage.getEx1();
			bookInfo.setCurrentPageReference(pdfPage);
		} else if ((resumePage.getEx1() >= 0) && ((resumePage.getEx2() > -1) || (resumePage.getEx3() > 0))) {
			int[] startingText = {resumePage.getEx1(), resumePage.getEx2(), resumePage.getEx3()};
			bookInfo.setCurrentPageReference(startingText);
		}

		mCntmgr.setContentsInfo(bookInfo.getID());

		// 選択されたコンテンツを設定
        setContents(book, bookInfo);
		requestPrepareToUseTextToSpeechIfNecessary();
		requestSetPDFHasCover(false);
		return true;
	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.i("PUBLIS", "ReaderActivity.onResume()");
		if (this.mIsOutOfMemoryState) {
			return;
		}

		this.setPaused(false);
		this.setNeedForcePause(true);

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

		// While a purchase dialog is buying, resume stops here, and the book is not reopened.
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

		// The start index is applied once and then cleared, so later resumes keep the reader's
		// position.
		if ((mStartIndex != null) && (mStartIndex.length() != 0)) {
			mPageView.goSpecificAozoraPageByIndex(mStartIndex);
		}
		mStartIndex = null;

		// The next content is prepared only outside look-inside and only once.
		if ((!mIsLookInside) && (!mEndFunctionUtils.isPrepareFinished())) {
			if (mCmgr.isStartupOnlineContentsList()) {
				// OnlineContentsList生成が終わってないので、終わったタイミングでprepareする
				mCmgr.addObserver(mContentsListReceivedPrepareNextObserver);
			} else {
				prepareNextContent();
			}
		}

		if (mIsLookInside) {
			mReadingControl.setVisibility(View.GONE);
			
			if (this.isDisplayingReadingControl()) {
				mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
			} else {
				// In look-inside the menu hides itself after 5000 ms unless the reading control is
				// showing.
				mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, 5000);
			}
			showHideSeekBar();
		}
	}

}
