package com.selletor.ebook.reader.viewer.ibunko;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.ProgressDialogManager;
import com.talbeza.android.nfbookreader.aozora.BookAozora;
import com.talbeza.android.nfbookreader.aozora.RendererAozora;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;
import com.talbeza.android.util.StringUtils;
import com.talbeza.android.util.TextToSpeechManager;
import com.talbeza.android.util.TextToSpeechUtils;
import com.selletor.ebook.reader.BrowserStarter;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ReaderActivity extends CustomActivity
		implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener,
		View.OnClickListener, OutOfMemoryErrorHandler {

	private PublisPageView mPageView;
	private Context mContext;

	private volatile int mLastPage;
	private BroadcastReceiver mTtsInitReceiver;
	private TextToSpeechManager mTextToSpeechManager;
	private TextManagerForReadAloud mTextManagerForReadAloud;
	private volatile boolean mIsLookInside;
	private PublisPreferenceManager mPrefManager;
	private MGDatabaseManager mDbmgr;
	private SyncManager mSyncManager;
	
	private volatile boolean mIsOutOfMemoryState;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mIsOutOfMemoryState) {
			// OutOfMemoryErrorの後に呼び出された場合は処理しない.
			return;
		}
		if (requestCode == 0
				&& data == null) {
			registryBookmarkInfo();
		} else {
			// Extras are read and the resume position is saved off the UI thread. The handler is
			// signalled only after the save.
			new Thread() {
				@Override
				public void run() {
					int page_no = -1;
					Serializable page_ref = data.getStringExtra("PageReference");
					// -2 marks a missing extra. The Aozora branch gives up if any of these three
					// is still -2.
					int char_offset = data.getIntExtra("StartWord", -2);
					int line_no = data.getIntExtra("StartLine", -2);
					int drawed_extended_image_no =
							data.getIntExtra("NextImagePageCount", -2);
					BookInfo book_info = (BookInfo) Config.getInstance()
							.iget("BookInfo", null);
					if (book_info == null) {
						Log.e("PUBLIS", "ReaderActivity:onActivityResult bookInfo is null");
						return;
					}
					if (book_info.isEPUBContents()) {
						if (page_ref == null) {
							return;
						}
						mPageView.openPageReference(page_ref);
					} else if (ViewerUtil.isPDFContents()) {
						// Integer.MIN_VALUE marks a missing PagePos, since every real page number
						// differs from it.
						page_no = data.getIntExtra("PagePos",Integer.MIN_VALUE);
						if (page_no == Integer.MIN_VALUE) {
							return;
						}
						// For PDF the page number is also saved as the line number, and the
						// reference is set to an empty string, so the resume record gets no null
						// reference.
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
						// A negative result means the line was not found, and reading falls back
						// to page 1.
						page_no = renderer.getPageForLine(line_no, char_offset, drawed_extended_image_no);
						if (page_no > -1) {
							execSpecificPage(page_no);
						} else {
							execSpecificPage(1);
						}
						// When mLastPage is set (not -1) and differs from the shown page, the
						// current page is opened again through execSpecificPage.
						if (mLastPage != -1 && mLastPage != mPageView.getCurrentPageNo()) {
							execSpecificPage(mPageView.getCurrentPageNo());
						}
					}
					
					// save resume position.
					{
						MGDatabaseManager.ResumePageData resumePageData
						= new MGDatabaseManager.ResumePageData(page_no, line_no, char_offset, drawed_extended_image_no, page_ref.toString());
						ViewerUtil.setResumePageWithEx(mDbmgr, mIsLookInside, book_info.getID(), resumePageData);
						mHandler.sendEmptyMessage(4);
					}

				}
			}.start();
		}
	}

	private void requestPrepareToUseTextToSpeechIfNecessary() {
		if (TextToSpeechUtils.isTextToSpeechContentsByBookInfo() == true) {
			mTextToSpeechManager = TextToSpeechManager.getInstance();
			if (mTextToSpeechManager.isInitialized() == true) {
				prepareToUseTextToSpeech();
			} else {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.selletor.ebook.readerTextToSpeechManager.ACTION_INIT_COMPLETED");
				// One-shot receiver that unregisters itself on the first completion broadcast. A
				// failed init leaves TTS unprepared, but the read-aloud text manager is still
				// created.
				mTtsInitReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (action.equals("com.selletor.ebook.readerTextToSpeechManager.ACTION_INIT_COMPLETED") == true) {
							unregisterReceiver(mTtsInitReceiver);
							mTtsInitReceiver = null;
							int status = intent.getIntExtra(
									"com.selletor.ebook.readerTextToSpeechManager.INIT_STATUS", TextToSpeech.ERROR);
							if (status == TextToSpeech.SUCCESS) {
								prepareToUseTextToSpeech();
							}
						}
					}
				};
				registerReceiver(mTtsInitReceiver, filter);
			}
			mTextManagerForReadAloud = new TextManagerForReadAloud(mPageView);
		} else {
			stopWakeLock();
		}
	}

	private void requestSetPDFHasCover(boolean needReload) {
		if (ViewerUtil.isPDFContents() == true) {
			BookInfo bookInfo =
					(BookInfo)Config.getInstance().iget("BookInfo", null);
			if (bookInfo != null) {
				MGOnlineContentsListItem contentsItem =
					MGContentsManager.getContentsListItemByContentID(bookInfo.getID());
				if (contentsItem != null) {
					// A PDF has a cover unless its settings tag group holds the no_cover tag name.
					// The reload message goes out only when the contents item is found.
					setPDFHasCover(contentsItem.hasTagGroupInfoTagName(
							SLIM_CONFIG.TagGroupType.PDF_SETTINGS,
							getResources().getString(R.string.no_cover)) == false);
					if (needReload == true) {
						mHandler.sendEmptyMessage(10);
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
			// The stored speech rate is parsed as an int and applied only when the locale was
			// accepted.
			if (mTextToSpeechManager.setLanguage(locale) == true) {
				Object speechRate = mPrefManager
						.getPreferenceValue(R.string.setting_key_tts_speech_rate);
				mTextToSpeechManager
						.setSpeechRate(Integer.parseInt(speechRate.toString()));
			}
		}
	}

	private void requestRepairBrokenBookmark() {
		// No repair while content sync is on, or while the page count is still being analysed,
		// because bookmark page positions depend on a fixed page count.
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
		// Only a non-empty list for which checkNeedRepairPagePosBookmarkList returns false is
		// replaced with the repaired copy.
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
			// Overwrites page positions in place: the first bookmark gets 99 and every later one
			// gets -1. The list is not stored back through setBookMarkList.
			BookMarkListItem top_item = bookmarklist.get(0);
			top_item.setPagePos(99);
			for (int i = 1; i < bookmarklist.size(); i++) {
				BookMarkListItem item = bookmarklist.get(i);
				item.setPagePos(-1);
			}
		}
	}

	/**
	 * ReaderActivityで定義された, エラーやローディングダイアログを通知するIntentActionのリストをIntentFileterの形で取得.
	 * <p>
	 * リスナー側でこのIntentFilterを使ってBroadcastRsceiverを登録すればよい.
	 */
	public static final IntentFilter getErrorAndLoadingDialogFilter() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_SHOW_LOADING_DIALOG");
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_CLOSE_ACTIVITY");
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_EMPTY_SPACE");
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_BAD_CONTENT");
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
		intentfilter.addAction("com.selletor.ebook.readerReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");
		// Screen-on is included so listeners using this filter also receive it.
		intentfilter.addAction(Intent.ACTION_SCREEN_ON);
		return intentfilter;
	}

	/**
	 * コンテンツロード時にエラーが発生(しそう)したか判定.
	 * @param intent ロード時に通知されたIntent
	 * @return ロード時にエラーが発生(しそう)ならtrue
	 */
	public static boolean isErrorContentLoading(Intent intent) {
		boolean isErrorOccured = false;
		String action = intent.getAction();
		// An empty action is never an error. Loading, close and screen-on actions also return
		// false.
		if (action.length() != 0) {
			if (action.equals(
					"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_EMPTY_SPACE")) {
				isErrorOccured = true;
			} else if (action.equals(
					"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_BAD_CONTENT")) {
				isErrorOccured = true;
			} else if (action.equals(
					"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_NO_SUCH_FILE")) {
				isErrorOccured = true;
			} else if (action.equals(
					"com.selletor.ebook.readerReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR")) {
				isErrorOccured = true;
			}
		}
		return isErrorOccured;
	}

	// ////////////////////////////////////////////////////////////////
	// OnGestureListener and OnDoubleTapListener
	// ////////////////////////////////////////////////////////////////
	
	public boolean isReadyToDisplay() {
		// Ready only when both the view and its book exist.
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
		if (paint == null) {
			paint = new Paint();
		}
		// Paintの詳細設定
		int linkhighlight_color = mContext.getResources().getColor(R.color.default_linkhighlight_color);
		paint.setColor(linkhighlight_color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0f);
		mPageView.setHighlightPaint(paint);
		// リンクに関する処理
		mPageView.highlightLink(x, y);
	}

	/**
	 * リンクハイライト時のPaintを変更します。
	 */
	private void highlightLinkMore() {
		// Assumes highlightLink has already stored a paint on the view; with no paint set this
		// dereferences null.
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
		// The highlight style doubles as a flag. highlightLink sets STROKE, and highlightLinkMore
		// switches to FILL_AND_STROKE while a link jump is pending, so a filled paint means a jump
		// is running and the highlight is kept.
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
		// Handler.postAtTime counts in uptimeMillis, so the start time must come from
		// SystemClock.uptimeMillis; adding 100 runs the jump 100 ms after the tap, leaving the
		// filled highlight visible meanwhile.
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
		Bundle bundle = new Bundle();
		bundle.putBoolean("useExtInterface", true);
		try {
			// Every failure kind caught here is handled the same way as out-of-memory: the loading
			// dialog is dismissed, the activity is told to close, and the app enters its
			// out-of-memory state.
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

	private void handleOutOfMemory() {
		// ブラウザ起動に失敗した場合の対応.
		System.gc();
		Intent intent_dismiss_loading_dialog =
				new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
		// Limits delivery to receivers in this app's own package.
		intent_dismiss_loading_dialog.setPackage(getPackageName());
		sendBroadcast(intent_dismiss_loading_dialog);
		Intent intent_close_activity =
				new Intent("com.selletor.ebook.readerReaderActivity.ACTION_CLOSE_ACTIVITY");
		intent_close_activity.setPackage(getPackageName());
		sendBroadcast(intent_close_activity);
		PBApplication pbApp = (PBApplication)getApplication();
		pbApp.setOutOfMemoryState();
		// finish is called only while the activity is in the foreground.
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
		boolean is_open_uri = false;
		if (link_target != null) {
			// Priority is URI, then page reference, then page number. Integer.MIN_VALUE means the
			// target has no page number.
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

	private boolean openUri(String uri_str) {
		boolean is_open_uri = true;
		if (uri_str == null || uri_str.length() == 0) {
			is_open_uri = false;
		} else {
			// "page:" followed by digits jumps straight to that page, e.g. "page:12" opens page
			// 12. A non-numeric tail falls through to URI parsing, where a non-http scheme gives
			// false.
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
				// The browser is started before BookInfo is read, so a missing BookInfo returns
				// false after the browser was already asked to open.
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
		boolean skipRemaining = true;
		if (!openUri(linkTarget)) {
			int[] selectPoints = mPageView.getAozoraTextPositionInfo(
					e.getX(), e.getY());
			// true when the link opened or the first value from getAozoraTextPositionInfo is
			// positive; false only when neither holds.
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
		// Order matters: the OMF spread toggle takes precedence over zoom. The "opdouble" setting
		// defaults to enabled, and zoom alternates between 1.0 and 2.0 centred on the tap.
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
					2.0f, new PointF(e.getX(), e.getY()));
			requestHideMenu();
		}

		return true;
	}
	
	private boolean switchOMFPageViewType(MotionEvent e) {
		
		boolean isMatchPageModel = false;
		Book book = mPageView.getBook();
		if (book instanceof BookEPUB) {
			BookEPUB bookEPUB = (BookEPUB)book;
			BookEPUB.OMFPageViewType omfPageViewType = bookEPUB.getOMFPageViewType();
			if (omfPageViewType != null) {
				// 現在地記憶
				PointF pointF = new PointF(e.getX(), e.getY());
				// The reference at the tap point is captured before the view type changes, so
				// setContents reopens at the same place.
				Serializable pageReference = mPageView.getPageReference(pointF);
				
				boolean isPortrait = omfPageViewType.isPortrait;
				// Flips only the single/double spread and keeps the orientation.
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
		if (omfPageViewType == null) {
			// With no OMF type, the scroll action for PORTRAIT_SINGLE is used.
			omfPageViewType = BookEPUB.OMFPageViewType.PORTRAIT_SINGLE;
		}
		
		updatePageViewScrollAction(omfPageViewType);
	}

	private void updatePageViewScrollAction(BookEPUB.OMFPageViewType omfPageViewType) {
		
		if (omfPageViewType != null) {
			// PORTRAIT_DOUBLE switches pages, LANDSCAPE_SINGLE scrolls to the end before switching
			// sheets, and all others switch sheets.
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
		// A multi-finger move hides the menu, but false is returned so the scroll is not consumed.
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
}
