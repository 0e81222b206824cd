package com.selletor.ebook.reader.viewer.ibunko;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ViewAnimator;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.DownloadErrDialogUtils;
import com.selletor.ebook.reader.viewer.common.ContentBuyDlg;
import com.selletor.ebook.reader.viewer.common.ViewMenuUtils;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.viewer.ibunko.epub_fixedlayout.OCFPublisFileSystemContainer;
import com.selletor.ebook.reader.widget.TapAreaIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Reader screen that fetches book files over HTTP on a worker thread and feeds download state back
 * into the fixed-layout container and the page view. It also handles gestures, clicks and
 * out-of-memory recovery.
 */
public class ReaderActivity extends CustomActivity implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener, OutOfMemoryErrorHandler {
	private Context mContext = null;

	private NetworkConnection mNetworkConnection = null;

	// 再取得待ちのファイル名
	private final ArrayList<String> mWaitHttpGetFileList;
	private boolean mIsHandleLoadingFlg = false;

	private ContentBuyDlg mContentBuyDlgUseDirectDownload = null;
	private ContentBuyDlg mContentBuyDlgUnuseDirectDownload = null;
	private final ContentBuyDlg.RequestInterface mContentBuyDlgRequestInterface;

	/**
	 * Only one purchase dialog may be visible at a time. A request made while either variant is
	 * showing is dropped.
	 */
	final void requestShowContentBuyDlg(String productID, boolean isStreaming, boolean directDownload) {
		if ((null != mContentBuyDlgUseDirectDownload && mContentBuyDlgUseDirectDownload.isShowing())
			|| (null != mContentBuyDlgUnuseDirectDownload && mContentBuyDlgUnuseDirectDownload.isShowing())) return;
		try {
			if (directDownload) {
				// Each variant is built on its first request and reused afterwards. Later calls
				// show the existing instance without passing it the new arguments.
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

	private ExecutorService mExecutorService;
	/**
	 * Downloads one book file in the background. If no executor has been set, the request is
	 * logged and lost.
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

				// The start notice goes out before the local check, so even a file already on disk
				// produces a start and finish pair.
				requestNotifyHttpGetStartFile(contentId, fileName);

				// The local path is the content ID, a separator and the file name, for example
				// "ID/page1.enc".
				StringBuilder targetFileNameBuilder = new StringBuilder(contentId);
				targetFileNameBuilder.append(File.separatorChar);
				targetFileNameBuilder.append(fileName);
				targetFileName = targetFileNameBuilder.toString();

				if (mFlmgr.checkDownloaded(targetFileName)) {
					// ローカルファイルあり
					requetsNotifyHttpGetFinishFile(contentId, fileName, resCode);
				} else {
					// The URL prefix is read from the license once and then shared by every later
					// download, including those on other threads.
					if (mUrlPrefix == null) {
						MGContentsManager.MGLicense license = mCmgr.loadLicense(contentId, MGContentsManager.LoadLicenseSortMode.NONE); // ライセンスファイルからurl_prefixを取得
						mUrlPrefix = license.url_prefix;
					}
					StringBuilder urlBuilder = new StringBuilder(mUrlPrefix);
					urlBuilder.append(fileName);
					String url = urlBuilder.toString();
					MGConnectionManager.MGResponse response = MGConnectionManager.connectHttpGetWrapper(url, targetFileName, null, false, true, mFlmgr, -1, -1);

					// A null response is reported as -4, the same code a failed verification gets.
					if (response == null) {
						resCode = -4;
					} else {
						resCode = MGConnectionManager.getResponseStateByCode(response.code);
					}

					// ファイルダウンロードの完了を通知する
					if (isConnectionNormalResponse(resCode)) {
						// ファイルダウンロード完了
						resCode = verifyFile(targetFileName);
					}

					// Retryable codes never send a finish notice, so the container sees that file
					// as still pending.
					if (!MGConnectionManager.checkEnableToRetry(resCode)) {
						requetsNotifyHttpGetFinishFile(contentId, fileName, resCode);
					}
					if (!isConnectionNormalResponse(resCode)) {
						// ファイルダウンロードに失敗する
						requetsNotifyHttpGetDownloaded(contentId, fileName, resCode);
						// Retryable failures are queued while offline, at most once per name, and
						// requested again right away when online. Any other failure shows the
						// error dialog instead.
						if (MGConnectionManager.checkEnableToRetry(resCode)) {
							// リトライ前提のダウンロードエラーの場合は再取得用ファイル配列に保持
							synchronized (mWaitHttpGetFileList) {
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
		// Progress is always 100 and the result code is not copied into the info.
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
		requestDownloadMessage(12, dlinfo);
	}
	private void requetsNotifyHttpGetFinishFile(String contentId, String fileName, int resCode) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE);
		requestDownloadMessage(11, dlinfo);
	}
	private void requetsNotifyHttpGetDownloaded(String contentId, String fileName, int resCode) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
		requestDownloadMessage(7, dlinfo);
	}
	private void showErrorDialog(String contentId, String fileName, int resCode) {
		ObserverNotificationInfo.DownloadingInfo dlinfo = createDownloadingInfoForHttpGet(
				contentId, fileName, resCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
		MGOnlineContentsListItem item = MGPurchaseContentsManager.getContentsListItemByContentID(contentId);
		mDownloadErrDialogUtils.showDownloadErrDialogIfNecessary(mContext, dlinfo, item);
	}
	/**
	 * Returns 0 only when the file verifies. A full disk gives -50 and any other I/O error gives
	 * -51. A plain failed check gives -4, and the file is deleted in all these failure cases.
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
	 * Turns a download notice into a container notification. A successful DOWNLOADED notice only
	 * marks the connection as up and notifies nothing.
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
			// Code -11 is checked before the general failure case. It keeps the connection marked
			// as up and asks the container to change its request rather than treating the failure
			// as a disconnect.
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
			if (container == null) {
				showNoSuchContentDialog();
			} else {
				if (container.notifyDownloadState(downloadNotification, dlinfo.mDownloadFile)) {
					// The page view's book is assumed to be EPUB here.
					Book book = mPageView.getBook();
					if (book != null) {
						String s;
						// The page view is told the name without the ".enc" suffix, for example
						// "a.xhtml.enc" becomes "a.xhtml".
						if (dlinfo.mDownloadFile.endsWith(".enc")) {
							s = dlinfo.mDownloadFile.substring(0, dlinfo.mDownloadFile.length() - ".enc".length());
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
				if (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlinfo.mResponse == -7) {
					requestGetLastRequestedContentIfNecessary(bookInfo.getID(), container.getLastDownloadRequest());
				}
			}
		}
	}
	/**
	 * Requests the container's last asked-for file again unless it is already on disk. A null name
	 * does nothing.
	 */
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
	 * Only 0 counts as success. Every negative code is a failure.
	 */
	private boolean isConnectionNormalResponse(int response) {
		return (response == 0);
	}
	private boolean isConnectionRetryResponse(ObserverNotificationInfo.DownloadingInfo dlinfo) {
		return ((dlinfo != null)
				&& (dlinfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED)
				&& (dlinfo.mResponse == -11));
	}

	/**
	 * Acts only while the main menu is showing. Both animators advance together so the top and
	 * bottom bars stay in step.
	 */
	private void onHandleAutoHideBars() {
		View v = mTopAnimator.getCurrentView();
		if (v != null && v.getId() == R.id.reader_mainmenu) {
			mTopAnimator.showNext();
			mBottomAnimator.showNext();
			updateSeekBar();
		}
	}

	/**
	 * The flag is set before any early return, so the loaded handler still shows the menu for
	 * fixed-layout books, which get no dialog.
	 */
	private void onHandleLoadingTimeout() {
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
		// The dialog is shown only for content conditions 0 and -1.
		if (condition != 0 && condition != -1) return;

		Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_SHOW_LOADING_DIALOG");
		// The broadcast is limited to this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

		// The progress dialog is built at most once until it is dismissed.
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

	private TapAreaIndicator mTapAreaIndicator = null;
	/**
	 * Nothing happens while the page view is still analyzing.
	 */
	private void onHandleLoaded() {
		if (!mPageView.isAnalyzing()) {
			mHandler.removeMessages(2);
			forceDismissProgressDialog();

			// ローディング終了時にメニューを表示
			if (mIsHandleLoadingFlg) {
				requestShowMenu();
				mIsHandleLoadingFlg = false;
			}

			Config cfg = Config.getInstance();
			boolean show_tap_page_move_area_indicator = cfg.GBool("show_tap_page_move_area_indicator", true);
			// The tap-area hint is shown on the first load only. Saving the option as false keeps
			// it from showing on later loads.
			if (!mIsLookInside && show_tap_page_move_area_indicator) {
				if (mTapAreaIndicator == null) {
					if (isHorizontalPagePageProgression()) {
						mTapAreaIndicator = new TapAreaIndicator(this, true);
					} else {
						mTapAreaIndicator = new TapAreaIndicator(this, false);
					}
				}
				mTapAreaIndicator.showWithAnimation(mContext, true, true);
				cfg.PBool("show_tap_page_move_area_indicator", false);
			}
		}
	}

	private boolean mIsFirstBootViewer = false;
	/**
	 * A dialog owned here is closed and the zoom reset to 1. Otherwise a broadcast asks whoever
	 * shows the loading dialog to dismiss it.
	 */
	private void forceDismissProgressDialog() {
		if (mDlgmgr != null) {
			mDlgmgr.closeProgressDlg();
			mDlgmgr = null;
			if (mPageView.getScale() != 1) {
				mPageView.setScale(1);
			}
			// The first-boot message stays in use until the view is ready to display.
			if (isReadyToDisplay()) {
				mIsFirstBootViewer = false;
			}
		} else {
			Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	// 指定されたページ番号に対応するシークバーの位置を返す
	private int pageNoToProgress(int pageNo) {
		final PageNoManager pageNoManager = mPageView.getPageNoManager();
		final int progress;
		if (pageNoManager == null) {
			progress = 0;
		} else {
			final int offset = pageNo - pageNoManager.getMinPageNo();
			// When isMigitoji() is true the bar runs in reverse. With a minimum page of 1 and a
			// maximum of 99, page 5 gives offset 4 and progress 95, or 4 when not reversed.
			// Without a page manager the result is 0.
			progress = (isMigitoji() ? mSeekBar.getMax() - offset : offset);
		}
		return progress;
	}

	/**
	 * Requires the page view to have a page manager. The page is shown 1-based: a minimum of 1 and
	 * page 5 give 5, and a negative page count is clamped to 0.
	 */
	private void updateSeekBarThumb(int pageNo) {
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
			// Passing -1 for the page and the total hides the thumb label.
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

	private PublisPageView mPageView;

	private volatile boolean mIsLookInside = false;

	private MGPurchaseContentsManager mCmgr;
	private MGDownloadManager mDlmgr;
	private MGDownloadServiceManager mDlsmgr;
	private MGFileManager mFlmgr;
	private MGDialogManager mDlgmgr;
	private MGDatabaseManager mDbmgr;

	private SyncManager mSyncManager;

	private ViewAnimator mTopAnimator;
	private ViewAnimator mBottomAnimator;

	private SeekBar mSeekBar;
	private View mThumbViewCache;

	private final DownloadErrDialogUtils mDownloadErrDialogUtils;

	/**
	 * Shared across download threads, so it is volatile.
	 */
	private volatile String mUrlPrefix;
	private volatile boolean mIsConnected = false;
}
