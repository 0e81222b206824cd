/*
 * Runs each content download through two phases, each tracked as a DlReqInfo in mDlReqList keyed
 * by content ID: a check-order request that fetches and stores the license, then a jar or
 * progressive download handed to the download service, with results going back to the request's
 * listener. DLHandler runs on the looper of the thread that builds this object and takes queued
 * requests, notifications, retries and cancel-all in order. File work before a download runs on a
 * background HandlerThread that is created on demand and quits after ten idle seconds. The request
 * list, the cancelled-ID set and mRestarting are shared between these threads and guarded by
 * mDlLock. Check-orders that fail with a retryable code wait for a timer or a network-connected
 * event and are replayed. setManager must be called before any request, because every collaborator
 * starts as null.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
import com.selletor.ebook.reader.bookshelf.ImplBookshelfCoverViewRenderer;
import com.selletor.ebook.reader.bookshelf.ShelfActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MGDownloadManager implements MGTaskManager.CheckOrderConnectionListener {

	private static final String LOGTAG = "MGDownloadManager:";

	/**
	 * Message codes for DLHandler. Codes 2 to 4 are package-visible because requestDownloadContent
	 * takes them as its requestType argument.
	 */
	static final int                    REQUEST_DOWNLOAD_CONTENT    = 2;
	static final int                    REQUEST_DOWNLOAD_JAR        = 3;
	static final int                    REQUEST_DOWNLOAD_DAILY_CONTENT    = 4;
	private static final int            REQUEST_CHECKORDER          = 1;
	private static final int            REQUEST_DOWNLOAD_NOTIFY     = 5;
	private static final int            REQUEST_SHOW_DL_NOTIFY_DLG  = 6;
	private static final int            REQUEST_RETRY_CHECKORDER    = 7;
	private static final int            REQUEST_CANCEL_DOWNLOAD_ALL = 8;
	
	/** マガジン判定のパラメータ */
	private static final int            REQUEST_CHECKORDER_MAGAZINE = 101;
	

	/**
	 * Priorities are compared by numeric value: VIEWING 4 > TOP 3 > SECOND 2 > THIRD 1 > BOTTOM 0.
	 * If the best priority found is BOTTOM, changeDownloadingOrder does no reordering.
	 */
	private static final int            DL_PRIORITY_BOTTOM          = 0;
	private static final int            DL_PRIORITY_SECOND          = 2;
	private static final int            DL_PRIORITY_THIRD           = 1;
	private static final int            DL_PRIORITY_TOP             = 3;
	private static final int            DL_PRIORITY_VIEWING         = 4;          // 現在開封中のコンテンツ

	/**
	 * Delay in milliseconds (10 s) before a queued check-order retry runs. The same delay re-arms
	 * the retry timer after most handler messages.
	 */
	private static final int            RETRY_CHECKORDER_BACKGROUND_INTERVAL = 10000;
	
	private static final int            BILLING_ORDER_IMCOMPLETE_RETRY_MAX   = 3;

	/**
	 * サブスレッドに処理がなくなってからスレッドを終了するまでの待ち時間。
	 */
	private static final int            SUBTHREAD_HANDLER_QUIT_DELAYED       = 10000;

	/**
	 * Context used to show the error dialogs and to build the preference manager for the resume
	 * list.
	 */
	private final Context                                  act;
	private final String                                   mDeviceId;
	private MGFileManager                                  mFileManager             = null;
	private MGDatabaseManager                              mDatabaseManager         = null;
	private MGPurchaseContentsManager                      mContentsManager         = null;
	private MGTaskManager                                  mTaskManager             = null;
	private MGAccountManager                               mAccountManager          = null;
	private MGDownloadServiceManager                       mDownloadServiceManager  = null;
	private NetworkConnection                              mNetworkConnection       = null;

	/**
	 * One slot per manager, not per request. Every checkOrder call overwrites these, and
	 * OnCheckOrderConnection reads them to work out how much of the wait budget is left.
	 */
	private boolean                                        mWait;
	private long                                           mT1;
	private long                                           mMaxWaitTime;

	/**
	 * Holds at most one entry per content ID, because addDlReqInfo replaces an existing match. The
	 * order matters: interrupt requests move to the front, and getNextOrderInfo scans from the
	 * front.
	 */
	private final ArrayList<DlReqInfo>                     mDlReqList               = new ArrayList<DlReqInfo>();
	/**
	 * Network observer for retries. It is registered at most once and removed only in
	 * onRetrySuccess.
	 */
	private Observer                                       mRetryObserver           = null;
	private final Object                                   mDlLock                  = new Object();
	private Handler                                        mSubThreadHandler        = null;
	private final Object                                   mSubThreadHandlerLock    = new Object();
	/**
	 * IDs cancelled while still before the download service, for example during check-order. Later
	 * stages test this set and drop the request. delDlReqInfo clears the ID.
	 */
	private final Set<String>                              mDownloadCanceledList    = new HashSet<String>();
	/**
	 * True only while startCheckOrderRetry replays requests under mDlLock. It stops checkOrder's
	 * failure runners from notifying, so a failed replay stays in the list and is tried again
	 * later.
	 */
	private boolean                                        mRestarting              = false;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs this manager.
	 */
	private final DLHandler                                mHandler                 = new DLHandler();

	public MGDownloadManager(Context c, String deviceId) {
		act = c;
		mDeviceId = deviceId;
	}

	/**
	 * Must run before any other method, since every collaborator field starts null and is used
	 * without a null check.
	 */
	public void setManager(MGFileManager fileManager,
	        MGDatabaseManager dbManager,
	        MGPurchaseContentsManager contentsManager,
	        MGTaskManager taskManager,
	        MGAccountManager accountManager,
	        MGDownloadServiceManager downloadManager,
	        NetworkConnection network) {
		mFileManager = fileManager;
		mDatabaseManager = dbManager;
		mContentsManager = contentsManager;
		mTaskManager = taskManager;
		mAccountManager = accountManager;
		mDownloadServiceManager = downloadManager;
		mNetworkConnection = network;
	}

	/**
	 * Both ways of closing the dialog call downloadNotify with showDlg false. The dialog therefore
	 * appears at most once per notification and cannot loop.
	 */
	private void showDownloadNotifyDlg(Context act, final int response, final boolean final_download, final String contentsId) {
		MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener = new MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg() {
			@Override
			public void onError() {
				OnClick();
			}

			@Override
			public void OnClick() {
				downloadNotify(response, false, final_download, contentsId);
			}
		};
		MGDialogManager.showDLConnectionErrorDlg(act, response, listener);
	}

	/**
	 * Final outcome handler for the download phase. It is called from the completion observer,
	 * from the jar-already-present path and from checkCanceled. It removes the request, restores
	 * the item status on failure, and passes the result to the request's listener.
	 */
	private void downloadNotify(int response, boolean showDlg, boolean final_download, String contentsId) {

		//リストからコンテンツを取得する
		MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentsId);

		// When a dialog is needed, it is shown through a queued REQUEST_SHOW_DL_NOTIFY_DLG
		// message. The request stays listed until the dialog closes and this method runs again
		// with showDlg false.
		if (showDlg && MGDialogManager.checkShowDLConnectionErrorDlg(act, response)) {
			final String cid = contentsId;
			DlNotifyItem reqItem = new DlNotifyItem(cid, response, showDlg, final_download);
			mHandler.send(REQUEST_SHOW_DL_NOTIFY_DLG, reqItem, 0);
		} else {
			DlReqInfo info = getDlReqInfo(contentsId);
			// Responses -10 and -11 keep the request entry. Every other response removes it and
			// also clears any cancel mark for the ID.
			if (-10 != response && -11 != response) {
				if (null != info) {
					delDlReqInfo(info);
				} else {
					synchronized (mDlLock) {
						// 本来ありえないが、mDownloadCanceledListをちゃんとクリアする
						Log.d("PUBLIS", LOGTAG + "downloadNotify() remove cid from cancellist. does not have DlReqItem");
						mDownloadCanceledList.remove(contentsId);
					}
				}
			}
			// On success the listener hears response 0 only for a request that is still listed and
			// only when final_download is set.
			if (0 == response) {
				if (null != info && final_download) {
					if (null != info.mNotify) {
						if (info.mNotify.OnConnectionNotify(1, response, contentsId)) {
							return;
						}
					}
				}
			} else {
				// The item's status is put back to its original value except for -11, 5 and 6, or
				// when the item cannot be found.
				if (-11 != response && 5 != response && 6 != response
				    && item != null)
					// 一部のレスポンスではコンテンツの状態を元に戻さない
					{
						item.changeContentsStatusToOriginalStatus();
					}
				// 必要な場合はダウンロード中のコンテンツをすべて停止させる
				if (MGConnectionManager.checkNeedCancelDownloadingAfterContents(response)) {
					requestCancelDownloadAll();
				}

				if (null != info && null != info.mNotify) {
					if (info.mNotify.OnConnectionNotify(1, response, contentsId)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * pause, destroy and resume delegate to the download service. destroy also removes the pending
	 * DLHandler messages of the kinds listed in killAllMsg.
	 */
	public void pause() {
		mDownloadServiceManager.pause();
	}

	public void destroy() {
		mDownloadServiceManager.destroy();
		mHandler.killAllMsg();
	}

	public void resume() {
		mDownloadServiceManager.resume();
	}

	/**
	 * Cancels with notifyNotification true. The start and end are logged around the call.
	 */
	public boolean cancelDownload(String contentId) {
		Log.i("PUBLIS", "MGDownloadManager::cancelDownloading start cid=" + contentId);
		boolean ret = cancelDownload(contentId, true);
		Log.i("PUBLIS", "MGDownloadManager::cancelDownloading end cid=" + contentId + ", ret=" + ret);
		return ret;
	}

	/**
	 * Returns true only when the download service reports a positive count of cancelled downloads.
	 * Otherwise, if the ID is still listed (check-order phase or waiting on the background
	 * thread), any HTTP request in progress is aborted and the ID is marked cancelled, and false
	 * is still returned.
	 */
	public boolean cancelDownload(String contentId, boolean notifyNotification) {
		Log.i("PUBLIS", "MGDownloadManager::cancelDownload start cid = " + contentId + ", notifyNotification = " + notifyNotification);
		boolean ret = mDownloadServiceManager.cancelDownload(contentId, notifyNotification) > 0;
		if (!ret) {
			synchronized (mDlLock) {
				DlReqInfo dlInfo = getDlReqInfo(contentId);
				if (null != dlInfo) {
					// 通信処理に入っていたら, インターフェースを利用して通信を停止する
					if (true == MGConnectionManager.isHttpGetting(contentId)) {
						MGConnectionManager.abortHttpGet(contentId);
						Log.i("PUBLIS", "MGDownloadManager::cancelDownloading start get abort cid=" + contentId + ", ret=" + ret);
					}
					if (true == MGConnectionManager.isHttpPosting(contentId)) {
						MGConnectionManager.abortHttpPost(contentId);
						Log.i("PUBLIS", "MGDownloadManager::cancelDownloading start post abort cid=" + contentId + ", ret=" + ret);
					}
					mDownloadCanceledList.add(contentId);
				}
			}
		}
		Log.i("PUBLIS", "MGDownloadManager::cancelDownload end cid = " + contentId + ", ret = " + ret);
		return ret;
	}

	/**
	 * Each request waiting for a retry is taken off the wait and told -7 through a posted
	 * checkOrderNotify. The ID comes from mContentsId, or from the license when that is null.
	 * Entries that have neither are skipped.
	 */
	private void cancelRetryWaitAll() {
		synchronized (mDlLock) {
			// checkOrderがキャンセルされるとリトライ待ちに入っているものがいるため、それに対して通知をとばす
			for (DlReqInfo info : mDlReqList) {
				if (info.isWaitRetry()) {
					info.setWaitRetry(false);
					String contentsId = null;
					if (info.mContentsId != null) {
						contentsId = info.mContentsId;
					} else if (info.mLicense != null) {
						contentsId = info.mLicense.content_id;
					}
					if (null != contentsId) {
						sendCheckOrderNotify(contentsId, -7, info);
						Log.i("PUBLIS", "cancelRetryWaitAll() :request has already been canceled. send notify and finish cid=" + contentsId);
					}
				}
			}
		}
	}

	/**
	 * For each listed request, this cancels it, resets its item to PURCHASED_AND_NODOWNLOADED
	 * unless it is NOPURCHASED_NODOWNLOADED, and removes its ID from the stored resume list. The
	 * preference is committed after each removal. mDlLock is re-entered by cancelDownload, which
	 * is allowed because Java monitors are re-entrant.
	 */
	public void cancelDownloadAll() {
		Log.i("PUBLIS", "MGDownloadManager::cancelDownload() start");
		synchronized (mDlLock) {
			// This preference holds the content IDs to resume. The trimmed list is also given to
			// the bookshelf renderer at the end.
			CIDPreferenceManager resumeContentPrefManager = new CIDPreferenceManager(act.getApplicationContext());
			ArrayList<String> cidListResume = resumeContentPrefManager.getCidList();

			for (DlReqInfo info : mDlReqList) {
				String cid = null;
				if (info.mContentsId != null) {
					cid = info.mContentsId;
				} else {
					cid = info.mLicense.content_id;
				}
				cancelDownload(cid);
				MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(cid);
				if (item.getCurrentStatus() != ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED) {
					// ダウンロードキャンセルしてステータスを未ダウンロード状態に
					item.setCurrentStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
				}
				// 再開用pref情報から削除してコミット
				if (null != cidListResume) {
					if (cidListResume.contains(cid)) {
						cidListResume.remove(cid);
						resumeContentPrefManager.setCidListToPref(cidListResume);
						resumeContentPrefManager.commit();
					}
				}
			}
			ShelfActivity.mIsProgressingBatchDownload = false;
			ImplBookshelfCoverViewRenderer.cidList = cidListResume;
		}
		// Runs after mDlLock is released. Requests waiting for a retry get their -7 notice through
		// posted runnables.
		cancelRetryWaitAll();
		Log.i("PUBLIS", "MGDownloadManager::cancelDownload() end");
	}

	/**
	 * Queued rather than run directly. DLHandler repeats the cancel every 500 ms while an
	 * evaluation is still running or requests remain listed.
	 */
	public void requestCancelDownloadAll() {
		mHandler.send(REQUEST_CANCEL_DOWNLOAD_ALL, 0);
	}

	/**
	 * 注文要求を行います
	 *
	 * @param contentID コンテンツID
	 * @return 注文要求を送信した場合、true。オフライン、あるいは要求情報やコンテンツリストの項目が取得できない場合はfalse。
	 */
	private boolean checkOrder(final String contentID, boolean wait, long maxWaitTime, boolean doWait, final DlReqInfo info, String isMagazine) {
		boolean ret = true;
		// The start time, budget and wait flag are stored so that OnCheckOrderConnection can
		// compute the time left when the server answers with 4.
		mT1 = System.currentTimeMillis();
		mMaxWaitTime = maxWaitTime;
		mWait = wait;

		Log.d("PUBLIS", LOGTAG + "checkOrder() cid=" + contentID + " call from=" + Thread.currentThread().getStackTrace()[3]);
		
		MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentID);
		// When info is missing, no listener can be reached, so only an error dialog for -6 is
		// shown. When the item is missing, -6 goes to the listener inside a list write operation,
		// unless a retry replay is running.
		if ((null == info) || (null == item)) {
			if (null != info) {
				Log.e("PUBLIS", "checkOrder::request failed(contents list item can not be retrieved!!)");
				mContentsManager.doWriteItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {

					@Override
					public int run(List<MGOnlineContentsListItem> contents_list) {
						synchronized (mDlLock) {
							if (!mRestarting) {
								checkOrderNotify(contentID, -6, info);
							}
							return 0;
						}
					}
				});
			} else {
				Log.e("PUBLIS", "checkOrder::request failed(info==null!!). In this case, it is not possible to notify callback.");
				// コールバックで通知できないので、エラーダイアログを出す
				MGDialogManager.showDLConnectionErrorDlg(act, -6, null);
			}
			ret = false;
		} else {
			// When offline, the error is -25 if no account is set and -12 otherwise. It is skipped
			// during a replay, so startCheckOrderRetry keeps the request waiting.
			if (MGConnectionManager.getOfflineStatus()) {
				// オフライン時はエラーを通知する
				Log.e("PUBLIS", "checkOrder::error return by offline mode!! cid=" + contentID);
				mContentsManager.doWriteItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {
					
					@Override
					public int run(List<MGOnlineContentsListItem> contents_list) {
						synchronized (mDlLock) {
							if (!mRestarting) {
								int errCd;
								if (mAccountManager.getAccount() == null) {
									errCd = -25;
								}
								else {
									errCd = -12;
								}
								checkOrderNotify(contentID, errCd, info);
							}
							return 0;
						}
					}
				});
				return false;
				
			}
			// A look-inside order check is used when the request is not a purchase and
			// checkDownloadStatusMultipleOR(24) holds. Both branches pass this manager as the
			// listener, so the answer comes back in OnCheckOrderConnection. A version stored on
			// the request overrides the item's version.
			if (!info.buyContents() && item.checkDownloadStatusMultipleOR(24)) {
				// 購入ではない場合は試し読み用の注文確認を行う
				mTaskManager.doLookInsideOrderConnectionTask(
						contentID,
						"TSBA01A",
						"1.3.5",
						doWait,
						this,
						info,
						item.mLatestContentFormat,
						info.mContentVer != null ? info.mContentVer : item.getContentVer());
			} else {
				mTaskManager.doCheckOrderConnectionTask(
						contentID,
						"TSBA01A",
						"1.3.5",
						doWait,
						this,
						info,
						item.mLatestContentFormat,
						info.mContentVer != null ? info.mContentVer : item.getContentVer(),
						isMagazine);
				// The status moves to DOWNLOAD_NOTIFY_WAITING only on the normal check-order path,
				// and only when checkDownloadStatusMultipleOR(544) holds.
				if (item.checkDownloadStatusMultipleOR(544)) {
					// 注文確認を開始したので、ステータスをダウンロード通知待ちへ変更する
					item.setCurrentStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
				}
			}
		}
		return ret;
	}

	/**
	 * Outcome handler for the check-order phase. Its steps run in order: retry, optional dialog,
	 * list cleanup, listener, then start the download or restore the status. Success keeps the
	 * request listed for the download phase.
	 */
	private void checkOrderNotify(final String contentsId, final int response, final DlReqInfo info) {
		// キャンセル後ダウンロード中のフラグを解除する
		MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentsId);
		if (item != null && item.isCancelAndDownloading()) {
			item.setCancelAndDownloading(false);
		}
		// A retryable failure on a request that allows retries is marked waiting and re-added. The
		// listener is told -11 in phase 0, the network observer is registered, and a retry is
		// scheduled after 10 s. The entry stays listed.
		if (info.mUseRetry && MGConnectionManager.checkEnableToRetry(response)) {
			Log.d("PUBLIS", LOGTAG + "checkOrderNotify() add retry cid=" + contentsId);
			info.setWaitRetry(true);
			DlReqInfo addedInfo = addDlReqInfo(info);
			if (null != addedInfo.mNotify) {
				addedInfo.mNotify.OnConnectionNotify(0, -11, addedInfo.mContentsId);
			}
			addNetworkObserver();
			requestRetryCheckOrder(RETRY_CHECKORDER_BACKGROUND_INTERVAL);
			return;
		}

		// When the dialog is shown, this call ends. The dialog's callback reruns this method with
		// a copy of the request that has showDlg false, so the second pass goes straight through.
		if (info.mShowDlg) {
			MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener = new MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg() {
				@Override
				public void onError() {
					OnClick();
				}

				@Override
				public void OnClick() {
					DlReqInfo reqInfo = new DlReqInfo(info.mContentsId, info.mLicense, false, info.mNotify, info.mUseRetry, info.mIsProgressive, info.mBuyContents, info.mIsInterrupt, info.mKeepDownloadedContentFiles, info.mContentVer);
					checkOrderNotify(contentsId, response, reqInfo);
				}
			};
			if (MGDialogManager.showDLConnectionErrorDlg(act, response, listener))
				return;
		}

		// Only failures remove the entry here. A successful check-order keeps its ID-based entry
		// until the download request replaces it.
		DlReqInfo localInfo = getDlReqInfo(contentsId);
		if (0 != response) {
			if (null != localInfo) {
				delDlReqInfo(localInfo);
			} else {
				synchronized (mDlLock) {
					// 本来ありえないが、mDownloadCanceledListをちゃんとクリアする
					Log.d("PUBLIS", LOGTAG + "checkOrderNotify() remove cid from cancellist. does not have DlReqItem");
					mDownloadCanceledList.remove(contentsId);
				}
			}
		}

		// If the listener returns true for a failure, the status is still restored and the
		// progress display refreshed, unless a purchase start is pending. If it returns true for
		// response 0, no download is started here.
		if (null != info.mNotify && info.mNotify.OnConnectionNotify(0, response, contentsId)) {
			if (0 != response && null != item && !mContentsManager.isWaitingStartBuyContents(contentsId)) {
				if (info.buyContents() && item.isLookInsideDownloading()) {
					item.changeStatusToLookInsideProgressive();
				} else {
					item.changeContentsStatusToOriginalStatus();
				}
				// ステータスを元に戻したので, ダウンロード状況表示を更新してやる
				mDownloadServiceManager.notifyDownloadedProgress(contentsId, response);
			}
		} else if (0 == response) {
			// A purchase that arrives while a look-inside download is running first cancels the
			// look-inside download. When cancelDownload returns false, the full download starts
			// only after a status observer sees the item become not-downloaded. When it returns
			// true, the download starts at once. Either way it starts as an interrupt.
			if (info.buyContents() && item != null && item.isLookInsideDownloading()) {
				item.setCancelAndDownloading(true);
				if (!cancelDownload(contentsId)) {
					final MGOnlineContentsListItem canceled_item = item;
					final DlReqInfo dl_info = info;
					// 試し読みのダウンロードのキャンセルが完了してからダウンロードを開始する
					mContentsManager.addObserver(new Observer() {

						@Override
						public void update(Observable object, Object data) {
							ObserverNotificationInfo info = (ObserverNotificationInfo) data;
							if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
								if (info.mContentsStatusInfo.mContentsId.equals(canceled_item.mContentID)) {
									if (info.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED
									    || info.mContentsStatusInfo.mNewStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED) {
									    Log.d("PUBLIS", "lookinside downloading is finished to cancel. Start downloading contents");
									    mContentsManager.deleteObserver(this);
									    setDownloadStatusFromLookInside(canceled_item);
									    startRequestDownloadContent(contentsId, dl_info, response, true);
									}
								}
							}
						}
					});
					return;
				}
				setDownloadStatusFromLookInside(item);
				startRequestDownloadContent(contentsId, info, response, true);
				return;
			}
			// Otherwise the download starts with the request's own interrupt flag.
			startRequestDownloadContent(contentsId, info, response, info.mIsInterrupt);
		} else {
			// On failure a cancel-all may be queued. The item returns to look-inside progressive
			// if a purchase interrupted a look-inside download, and otherwise to its original
			// status.
			if (MGConnectionManager.checkNeedCancelDownloadingAfterContents(response)) {
				requestCancelDownloadAll();
			}
			if (info.buyContents() && item != null && item.isLookInsideDownloading()) {
				item.changeStatusToLookInsideProgressive();
			} else if (null != item) {
				item.changeContentsStatusToOriginalStatus();
			}

			// ステータスを元に戻したので, ダウンロード状況表示を更新してやる
			mDownloadServiceManager.notifyDownloadedProgress(contentsId, response);
		}
	}

	/**
	 * Starts a background-priority HandlerThread the first time it is needed. SubThreadHandler
	 * sets the field back to null when the thread quits, so the next call builds a new thread.
	 */
	private Handler obtainSubThreadHandler() {
		synchronized (mSubThreadHandlerLock) {
			if (null == mSubThreadHandler) {
				HandlerThread ht = new HandlerThread("MGDownloadManager$SubThreadHandler", Process.THREAD_PRIORITY_BACKGROUND);
				ht.setPriority(Thread.MIN_PRIORITY);
				ht.start();
				mSubThreadHandler = new SubThreadHandler(ht.getLooper());
			}
			return mSubThreadHandler;
		}
	}

	/**
	 * Each post replaces the single pending REQUEST_STOP with one 10 s later, so the thread lives
	 * until it has been idle for 10 s. Holding the lock stops the stop handler from clearing the
	 * field between obtaining the handler and posting to it.
	 */
	private void postToSubThreadHandler(final Runnable run) {
		/*
		 * SubThreadHandler に post する。
		 * 一定時間新しい処理がなければ, SubThreadHandler つまりスレッドは終了する。
		 */
		synchronized (mSubThreadHandlerLock) {
			final Handler handler = obtainSubThreadHandler();
			handler.post(run);
			if (handler.hasMessages(SubThreadHandler.REQUEST_STOP)) {
				handler.removeMessages(SubThreadHandler.REQUEST_STOP);
			}
			handler.sendEmptyMessageDelayed(SubThreadHandler.REQUEST_STOP, SUBTHREAD_HANDLER_QUIT_DELAYED);
		}
	}
	
	/**
	 * Runs on the background thread and prepares the download phase after a successful
	 * check-order. A cancel mark set during check-order ends it with -7, and that notification is
	 * posted back to DLHandler.
	 */
	private void startRequestDownloadContent(final String contentsId, final DlReqInfo info, final int response, final boolean isInterrupt) {
		postToSubThreadHandler(new Runnable() {

			@Override
			public void run() {
				synchronized (mDlLock) {
					if (mDownloadCanceledList.contains(contentsId)) {
						mDownloadCanceledList.remove(contentsId);
						sendCheckOrderNotify(contentsId, -7, info);
						return;
					}
				}

				// The license was stored by OnCheckOrderConnection. Existing content files are
				// deleted unless the request asks to keep them.
				MGContentsManager.MGLicense license = mContentsManager.loadLicense(contentsId, MGContentsManager.LoadLicenseSortMode.SORT_FULL);
				if (!info.mKeepDownloadedContentFiles) {
					MGContentsManager.deleteContentsFile(contentsId, false);
				}
				// Progressive requests only get verifyContent in this method. Non-progressive ones
				// go on to the jar check or a new download request.
				if (info.mIsProgressive) {
					MGContentsManager.verifyContent(license, null, mFileManager, false);
				} else if (mContentsManager.verifyJar(license)) {
					// すでに持ってたらダウンロード要求しない
					Log.i("PUBLIS", "startRequestDownloadContent::verifyJar == true, skip downloading");
					// When the jar is already present, it is copied into storage instead of
					// downloaded. The error is -50 when free space is too small and -51 when the
					// copy does not return 0 or throws. The content is registered and its status
					// updated in both cases.
					int wrError = 0;
					boolean isSuccess = false;

					// 十分な容量か。
					if (MGFileManager.checkStorageFreeSizeToPath(license.content_id, license.jar_size )) {
						StringBuilder fname = new StringBuilder(license.content_id);
						fname.append(File.separatorChar);
						fname.append(license.jar_fname);

						StringBuilder path = new StringBuilder(license.content_id);
						path.append(File.separatorChar);

						try {
							if (mFileManager.copyJarToStorage(fname.toString(), path.toString(), true, false, true, null) == 0) {
								isSuccess = true;
							}
						} catch (IOException e) {
						}
						if (!isSuccess) {
							wrError = -51;
						}
					} else {
						wrError = -50;
					}
					MGContentsManager.registryContentInfo(contentsId, mFileManager, mDatabaseManager, mDeviceId);
					mContentsManager.updateContentsDownloadedStatus(contentsId);

					// Re-adding returns the stored instance, and its dialog flag is what the
					// notification uses. For example, a copy that returns 0 sends the original
					// response, 0 from a successful check-order.
					DlReqInfo addedInfo = addDlReqInfo(info);

					if (isSuccess) {
						requestDownloadNotify(response, addedInfo.mShowDlg, true, contentsId);
						mDownloadServiceManager.notifyDownloadedProgress(contentsId, response);
					} else {
						requestDownloadNotify(wrError, addedInfo.mShowDlg, true, contentsId);
						mDownloadServiceManager.notifyDownloadedProgress(contentsId, wrError);
					}
					return;

				} else {
					// A download record made for look-inside is deleted before the full download.
					// requestDownloadContent then builds a license-based request that replaces the
					// ID-based one under the same content ID.
					ContentsInfo contentsInfo = mDatabaseManager.getDownloadListOne(contentsId);
					if (null != contentsInfo && contentsInfo.mLookInside) {
						// 試し読み用に登録されたデータを削除
						mDatabaseManager.deleteDownloadListItemSafe(contentsId);
					}
					requestDownloadContent(license, REQUEST_DOWNLOAD_CONTENT, info.mShowDlg, info.mNotify, info.mIsProgressive, info.mUseRetry, isInterrupt);
				}
			}
		});
	}

	/**
	 * Clears the cancel flag and resets the progress counters to 0 before a full download takes
	 * over from look-inside.
	 */
	private void setDownloadStatusFromLookInside(MGOnlineContentsListItem item) {
		item.setCancelAndDownloading(false);
		item.setCurrentStatus(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING);
		item.setDownloadingProgress(0);
		item.setRealProgress(0);
		item.setDownloadingContentsFileNum(0);
	}

	/**
	 * 日間更新時のjarダウンロードをリクエストします。
	 * @param license ライセンス
	 */
	/* default */void downloadDailyJar(final MGContentsManager.MGLicense license) {
		// replaceFirst takes a regex, so "book.jar" becomes "book_daily.jar". A name that does not
		// end in jar is left as it is.
		String daily_fname = license.jar_fname.replaceFirst(".jar$", "_daily.jar");

		// Passes the stored last-modified value for the daily jar. Only response 0 is handled.
		// Other responses end silently, with no listener call.
		mTaskManager.doDownloadConnectionTask(license.url_prefix, daily_fname, license.content_id,
		        mDatabaseManager.getDailyJarLastModified(license.content_id), new MGTaskManager.DownloadConnectionListener() {

			        @Override
			        public void OnDownloadConnection(int response, byte[] body, String last_mod) {
				        if (0 == response) {
					        StringBuilder fname = new StringBuilder(license.content_id);
					        fname.append(File.separatorChar);
					        fname.append(daily_fname);
					        final String jname = fname.toString();

					        // jarのサイズを取得する
					        long jar_size = mFileManager.getFileSize(jname);
					        // サイズ0のときは削除しておく
					        if (0 == jar_size) {
						        mFileManager.removeFile(jname);
					        }
					        else {
						        // 十分な容量か。
						        if (MGFileManager.checkStorageFreeSizeToPath(jname, jar_size)) {
							        final String temp_path = "tmp" + File.separatorChar + "daily";
							        // Unpacks into tmp/daily. The downloaded jar is removed
							        // whatever the unpack result is.
							        mTaskManager.doLoadJarContentsTask(jname, temp_path, new MGTaskManager.LoadJarContentsListener() {

								        @Override
								        public void OnLoadJarContents(int response) {
										mFileManager.removeFile(jname);

										int wrError;
								        	if (0 == response) {
												String path = license.content_id + File.separatorChar;

												// Without a download record there are no old daily
												// pages to delete.
												ContentsInfo info = mDatabaseManager.getDownloadListOne(license.content_id);
												// Builds a pattern that matches the old daily page
												// files. For example, mImageFileName "img" with
												// pages [1, 12] gives "img_(001|012).*". The files
												// are matched and removed under the content's
												// folder.
												if (info != null && info.mUseDailyContent) {
													if (info.mDailyPage.size() > 0) {
														StringBuilder buffer = new StringBuilder(info.mImageFileName);
														buffer.append("_(");
														buffer.append(String.format("%03d", info.mDailyPage.get(0)));
														for (int j = 1; j < info.mDailyPage.size(); j++) {
															buffer.append(String.format("|%03d", info.mDailyPage.get(j)));
														}
														buffer.append(").*");
														// 日付更新ファイルを削除する
														mFileManager.removeMatcheFiles(path, buffer.toString());
													}
												}

										        // コンテンツをストレージへ移動する
										        wrError = mFileManager.moveAllFiles(temp_path, path) ? 0 : -51;
								        	} else if (response == -52) {
											wrError = -7;
								        	}
								        	else {
									        	wrError = -51;
								        	}
									        // 一時ディレクトリを削除
									        mFileManager.removeFile(temp_path);
								        }
							        }, new MGFileManager.FileCopyNotifycationListener() { public void OnFileCopyNotifycation(int progress) {} } );
						        } else {
							        mFileManager.removeFile(jname);
						        }
					        }
				        }
			        }
		        }, new MGConnectionManager.DownloadProgressNotifycationListener() {

		        	@Override
		        	public void OnDownloadProgressNotifycation(int progress) { }
		        } );
	}

	/**
	 * Public entry point that neither keeps downloaded files nor pins a content version.
	 */
	public void requestCheckOrder(final String contentID, final boolean showDlg, final MGTaskManager.ConnectionNotifyListener listener, final boolean isProgressive, final boolean useRetry, final boolean buyContents, final boolean isInterrupt, String isMagazine) {
		requestCheckOrder(contentID, showDlg, listener, isProgressive, useRetry, buyContents, isInterrupt, false, null, isMagazine);
	}

	/**
	 * Builds an ID-only request with no license yet, replaces any request for the same ID, and
	 * queues the check-order. Only whether isMagazine is null matters here, since the handler
	 * passes its own marker string.
	 */
	void requestCheckOrder(final String contentID, final boolean showDlg, final MGTaskManager.ConnectionNotifyListener listener, final boolean isProgressive, final boolean useRetry, final boolean buyContents, final boolean isInterrupt, final boolean keepDownloadedContentFiles, final String contentVer, final String isMagazine) {
		final DlReqInfo info = new DlReqInfo(contentID, null, showDlg, listener, useRetry, isProgressive, buyContents, isInterrupt, keepDownloadedContentFiles, contentVer);
		DlReqInfo addedInfo = addDlReqInfo(info);
		// マガジンの場合は専用の要求を送る
		if(isMagazine == null) {
			mHandler.send(REQUEST_CHECKORDER, addedInfo, 0);
		}
		else {
			mHandler.send(REQUEST_CHECKORDER_MAGAZINE, addedInfo, 0);
		}
	}

	/**
	 * コンテンツのダウンロードを開始します。
	 *
	 * @param requestType 要求種別（REQUEST_DOWNLOAD_CONTENT、REQUEST_DOWNLOAD_JAR、REQUEST_DOWNLOAD_DAILY_CONTENT）
	 */
	public void requestDownloadContent(MGContentsManager.MGLicense license, int requestType, boolean showDlg, MGTaskManager.ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry, boolean isInterrupt) {
		// Builds a license-based request for the download phase. buyContents and keep-files are
		// always false on this path.
		DlReqInfo info = new DlReqInfo(null, license, showDlg, listener, useRetry, isProgressive, false, isInterrupt, false, null);
		DlReqInfo addedInfo = addDlReqInfo(info);
		mHandler.send(requestType, addedInfo, 0);
	}
	
	/**
	 * Both variants ask the download service to reorder files within one content. They differ only
	 * in the last flag.
	 */
	public boolean requestChangeDownloadFileOrder(final String contentId,final String targetFile) {
		return mDownloadServiceManager.requestChangeDownloadFileOrder(contentId,targetFile,false);
	}
	
	public boolean requestChangeDownloadFileOrderObtainDir(final String contentId,final String targetFile) {
		return mDownloadServiceManager.requestChangeDownloadFileOrder(contentId, targetFile, true);
	}

	private void requestDownloadNotify(int response, boolean showDlg, boolean final_download, String contentsId) {
		downloadNotify(response, showDlg, final_download, contentsId);
	}

	/**
	 * Registered at most once. Each network-connected event asks for an immediate retry.
	 */
	private void addNetworkObserver() {
		if (null == mRetryObserver) {
			mRetryObserver = new Observer() {
				public void update(final Observable object, final Object data) {
					ObserverNotificationInfo info = (ObserverNotificationInfo)data;
					if (info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
						if (info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
							requestRetryCheckOrder(0);
						}
					}
				}
			};
			mNetworkConnection.addObserver(mRetryObserver);
		}
	}

	/**
	 * Removing the pending message first keeps at most one retry queued, and the new delay
	 * replaces the old one.
	 */
	private void requestRetryCheckOrder(long delayMillis) {
		mHandler.removeMessages(REQUEST_RETRY_CHECKORDER);
		mHandler.sendEmptyMessageDelayed(REQUEST_RETRY_CHECKORDER, delayMillis);
	}

	/**
	 * Replays each ID-only request marked waiting, inside a list write operation and under
	 * mDlLock. A success clears the waiting flag. A failure leaves it set and drops the request if
	 * its item has gone from the list.
	 */
	private boolean startCheckOrderRetry() {
		Log.d("PUBLIS", LOGTAG + "startCheckOrderRetry() start");
		
		int ret = mContentsManager.doWriteItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {

			@Override
			public int run(List<MGOnlineContentsListItem> contents_list) {
				int retNum = 0;
				synchronized (mDlLock) {
					mRestarting = true;
					Iterator<DlReqInfo> iterator = mDlReqList.iterator();
					while (iterator.hasNext()) {
						DlReqInfo info = iterator.next();
						if ((null != info.mContentsId) && (null == info.mLicense)) {
							// checkOrder 要求
							if (info.isWaitRetry()) {
								if (!checkOrder(info.mContentsId, true, 30000, false, info, null)) {
									retNum = 1;
									if (null == MGContentsManager.getContentsListItemByContentID(info.mContentsId)) {
										iterator.remove();
									}
								} else {
									info.setWaitRetry(false);
								}
							}
						}
					}
					mRestarting = false;
				}
				return retNum;
			}
		});

		// The runner returns 1 when any replay failed. A result of 0 counts as full success, and
		// then the caller removes the network observer.
		boolean ret2 = (0 == ret);

		Log.d("PUBLIS", LOGTAG + "startCheckOrderRetry() end");

		return ret2;
	}

	private void onRetrySuccess() {
		if(null != mRetryObserver)
		{
			mNetworkConnection.deleteObserver(mRetryObserver);
			mRetryObserver = null;
		}
	}

	/**
	 * True while any request is listed, in either phase.
	 */
	public boolean isDownloading() {
		synchronized (mDlLock) {
			return (null != mDlReqList) && !mDlReqList.isEmpty();
		}
	}

	/**
	 * Replaces an entry with the same content ID, or appends a new one. A retry flag on the old
	 * entry carries over into a copy that always has the content ID set. For example, adding B to
	 * [A,B,C] gives [A,B',C], or [B',A,C] when B is an interrupt. Callers must use the returned
	 * instance.
	 */
	private DlReqInfo addDlReqInfo(DlReqInfo info) {
		synchronized (mDlLock) {
			for (int i = 0; i < mDlReqList.size(); i++) {
				DlReqInfo dri = mDlReqList.get(i);
				String org_cid = (dri.mContentsId != null) ? dri.mContentsId : dri.mLicense.content_id;
				String new_cid = (info.mContentsId != null) ? info.mContentsId : info.mLicense.content_id;
				// 一致する物があれば、新しい要求で置き換える
				if (org_cid.equals(new_cid)) {
					mDlReqList.remove(i);
					if (dri.mUseRetry && !info.mUseRetry) { // 1つでも、リトライありがあれば、リトライあり
						info = new DlReqInfo(new_cid, info.mLicense, info.mShowDlg, info.mNotify, true, info.mIsProgressive, info.mBuyContents, info.mIsInterrupt, info.mKeepDownloadedContentFiles, info.mContentVer);
					}

					if (!info.mIsInterrupt) {
						mDlReqList.add(i, info);
					} else
					// 割り込みダウンロードは先頭に追加する
					{
						mDlReqList.add(0, info);
					}
					return info;
				}
			}

			mDlReqList.add(info);
			return info;
		}
	}

	/**
	 * Removes this exact instance and clears the cancel mark for its ID.
	 */
	private void delDlReqInfo(DlReqInfo info) {
		synchronized (mDlLock) {
			mDlReqList.remove(info);
			mDownloadCanceledList.remove((info.mContentsId == null) ? info.mLicense.content_id : info.mContentsId);
		}
	}

	/**
	 * Returns the first entry whose content ID, or license ID, equals the given one, or null.
	 */
	private DlReqInfo getDlReqInfo(String contentsId) {
		synchronized (mDlLock) {
			Iterator<DlReqInfo> iterator = mDlReqList.iterator();
			while (iterator.hasNext()) {
				DlReqInfo info = iterator.next();
				String org_cid = (info.mContentsId != null) ? info.mContentsId : info.mLicense.content_id;
				if (org_cid.equals(contentsId)) {
					return info;
				}
			}
			return null;
		}
	}

	private int getDlReqInfoCnt() {
		synchronized (mDlLock) {
			return mDlReqList.size();
		}
	}
	
	/* default */boolean containDlReqInfoList(String contentId) {
		synchronized (mDlLock) {
			for (DlReqInfo info : mDlReqList) {
				String cid = (info.mContentsId != null) ? info.mContentsId : info.mLicense.content_id;
				if (cid.equals(contentId)) return true;
			}
			return false;
		}
	}

	/* default */boolean isDownloadCanceled(String contentId) {
		synchronized (mDlLock) {
			return mDownloadCanceledList.contains(contentId);
		}
	}
	
	@Override
	/**
	 * サーバへの注文確認要求に対するレスポンスを受け取ります。<br>
	 * 成功時はライセンスをストレージに保存します。<br>
	 *
	 * @param response レスポンスコード
	 * @param body ライセンスデータ
	 * @param purchased_date 購入日時
	 * @param contentID 要求したコンテンツID
	 * @param info ダウンロード要求情報
	 */
	public void OnCheckOrderConnection(int response, byte[] body, final Date purchased_date, final String contentID, final DlReqInfo info) {
		// Answer path for checkOrder on the task manager's callback thread. If the item is gone,
		// it stops with no notification. If the request was removed from the list, it was
		// cancelled and gets -7.
		Log.v("PUBLIS", String.format("OnCheckOrderConnection start::contentID=%s", contentID));
		MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentID);
		if (null == item) {
			Log.v("PUBLIS", "OnCheckOrderConnection error end::item==null");
		} else if (null == getDlReqInfo(contentID)) {
			Log.v("PUBLIS", "OnCheckOrderConnection error end::DlReqInfo == null means it is already canceled!!");
			// すでにキャンセルされているので、キャンセルを通知する
			sendCheckOrderNotify(contentID, -7, info);
		} else {
			// Time left of the wait budget. For example, a 30000 ms budget started at t1=1000 and
			// checked at 13000 leaves 18000 ms.
			long t2 = System.currentTimeMillis();
			long limitTime = mMaxWaitTime - (t2 - mT1);
			if ((0 == response)) {
				// 十分な容量か。
				if (MGFileManager.checkStorageFreeSizeToPath(contentID, body.length)) {
					StringBuilder fname = new StringBuilder(contentID);
					fname.append(File.separatorChar);
					fname.append("license");
					// 最新のライセンスをストレージに保存
					boolean written = false;
					try {
						written = mFileManager.copyByteArrayToStorage(body, fname.toString(), true);
					} catch (IOException e) {
					}
					if (written) {
						MGContentsManager.MGLicense license = mContentsManager.loadLicense(item.mContentID, MGContentsManager.LoadLicenseSortMode.NONE);
						
						// ライセンスが読めない、またはコンテンツIDが一致しない場合はエラー
						if (license == null || (license != null && !license.content_id.equals(item.mContentID))) {
							Log.e("PUBLIS", "OnCheckOrderConnection::error end. contents info is illegal!!");
							response = -14;
							sendCheckOrderNotify(contentID, response, info);
						}
						
						// The purchase date is recorded only while the item is downloading or
						// waiting for notification, or in the matching look-inside states for a
						// purchase, and only when a date was given.
						if (item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
							@Override
							public boolean checkStatus(MGOnlineContentsListItem item) {
								return item.isContentsDownloading() || item.isContentsDownloadNotifyWaiting() ||
								    ((item.isLookInsideDownloading() || item.isLookInsideDownloadNotifyWaiting()) && info.buyContents());
							}
						})) {
							// 購入日時がない場合は設定しない
							Log.v("PUBLIS", "OnCheckOrderConnection setPurchased currentStatus=" + item.getCurrentStatus());
							if (purchased_date != null) {
								mContentsManager.setContentPurchasedInfo(contentID, purchased_date);
							}
						}
					} else {
						response = -51;
					}
				} else {
					response = -50;
				}
			} else if (4 == response) {
				// 待ち時間が残っていれば注文確認をやり直す
				if (mWait && 0 < limitTime) {
					sendCheckOrder(contentID, mWait, limitTime, true, info);
					return;
				} else {
					response = -3;
				}
			} else if (-5 == response) {
				// 認証エラーの場合は再認証してリトライ
				mAccountManager.auth(new MGAccountManager.AccountManagerAuthListener() {
					
					@Override
					public void OnAuth(boolean result, int code, String httpResponse) {
						if (result) {
							checkOrder(contentID, mWait, limitTime, true, info, null);
						} else {
							if (httpResponse == null) {
								httpResponse = "L08";
							}
							int errorCode = -5;
							if (httpResponse.equals("010")) {
								errorCode = -17;
							}
							checkOrderNotify(contentID, errorCode, info);
						}
					}
					
					@Override
					public boolean showErrorDialog(int code, String httpResponse) {
						return false;
					}
				});
				return;
			}
			// Every other result, success included, reaches checkOrderNotify through DLHandler.
			sendCheckOrderNotify(contentID, response, info);
		}
	}

	/**
	 * Posts to DLHandler's thread. The reissued check-order never uses the magazine variant.
	 */
	private void sendCheckOrder(final String contentID, final boolean wait, final long maxWaitTime, final boolean doWait, final DlReqInfo info) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				checkOrder(contentID, wait, maxWaitTime, doWait, info, null);
			}
		});
	}

	/**
	 * Posting runs the notification on DLHandler's thread. This matters for callers on the
	 * background thread and for callers inside locked list operations.
	 */
	private void sendCheckOrderNotify(final String contentsId, final int response, final DlReqInfo info) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				checkOrderNotify(contentsId, response, info);
			}
		});
	}

	/**
	 * A request carries a content ID in the check-order phase, or a license in the download phase.
	 * Every ID lookup uses the ID first and falls back to the license. mWaitRetry is the only
	 * field that can change.
	 */
	static class DlReqInfo {
		private final String                         mContentsId;
		boolean                                      mWaitRetry  = false;
		private final MGContentsManager.MGLicense    mLicense;
		private final boolean                        mShowDlg;
		private final MGTaskManager.ConnectionNotifyListener mNotify;
		private final boolean                        mUseRetry;
		private final boolean                        mIsProgressive;
		private final boolean                        mBuyContents;
		private final boolean                        mIsInterrupt;
		private final boolean                        mKeepDownloadedContentFiles;
		private final String                         mContentVer;

		DlReqInfo(String contentsId, MGContentsManager.MGLicense license, boolean showDlg, MGTaskManager.ConnectionNotifyListener notify, boolean useRetry, boolean isProgressive, boolean buyContents, boolean isInterrupt,
		    boolean keepDownloadedContentFiles, String contentVer) {
			mContentsId = contentsId;
			mLicense = license;
			mShowDlg = showDlg;
			mNotify = notify;
			mUseRetry = useRetry;
			mIsProgressive = isProgressive;
			mBuyContents = buyContents;
			mIsInterrupt = isInterrupt;
			mKeepDownloadedContentFiles = keepDownloadedContentFiles;
			mContentVer = contentVer;
		}

		boolean buyContents() {
			return mBuyContents;
		}

		boolean isWaitRetry() { return mWaitRetry; }
		void setWaitRetry(boolean ret) { mWaitRetry = ret; }
	}

	private class DLHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj may hold a request, a notify item, or nothing at all for retry and
			// cancel-all messages.
			DlReqInfo info = null;
			DlNotifyItem item = null;
			if (msg.obj instanceof DlReqInfo) {
				info = (DlReqInfo)msg.obj;
			} else
			if (msg.obj instanceof DlNotifyItem) {
				item = (DlNotifyItem)msg.obj;
			}
			
			String contentId = null;
			if (item != null || info != null) {
				if (item != null) {
					contentId = item.mContentsId;
				} else {
					if (info.mContentsId != null) {
						contentId = info.mContentsId;
					} else {
						contentId = info.mLicense.content_id;
					}
				}
			}
			Log.d("PUBLIS", "MGDownloadManager$DLHandler#handleMessage cid=" + contentId + " what=" + msg.what);
			// Requests cancelled before they get here end with a -7 notice, or with nothing for
			// other message kinds, and never reach the switch.
			if ((null != info) && checkCanceled(info, msg.what)) {
				return;
			}
			boolean retryRet = false;
			switch(msg.what) {
				case REQUEST_CHECKORDER:
					checkOrder(info.mContentsId, true, 30000, false, info, null);
					break;
				case REQUEST_CHECKORDER_MAGAZINE:
					checkOrder(info.mContentsId, true, 30000, false, info, "isMagazine");
					break;
				case REQUEST_DOWNLOAD_CONTENT:
					// Progressive requests go to downloadContent and others to downloadJar. The
					// completion observer is then attached to the download service.
					if (info.mIsProgressive) {
						mDownloadServiceManager.downloadContent(info.mLicense, info.mUseRetry, info.mIsInterrupt);
					} else {
						mDownloadServiceManager.downloadJar(info.mLicense, info.mUseRetry, info.mIsInterrupt);
					}
					mDownloadServiceManager.addObserver(mObserver);
					// A non-interrupt download among several requests triggers reordering, so the
					// highest-priority waiting download goes first.
					if (!info.mIsInterrupt && getDlReqInfoCnt() > 1) {
						changeDownloadingOrder();
					}
					break;
				case REQUEST_DOWNLOAD_JAR:
					mDownloadServiceManager.downloadJar(info.mLicense, info.mUseRetry);
					mDownloadServiceManager.addObserver(mObserver);
					break;
				case REQUEST_DOWNLOAD_NOTIFY:
					downloadNotify(item.mNotifyResponse, item.mNotifyShowDlg, item.mNotifyFinalDL, item.mContentsId);
					break;
				case REQUEST_SHOW_DL_NOTIFY_DLG:
					showDownloadNotifyDlg(act, item.mNotifyResponse, item.mNotifyFinalDL, item.mContentsId);
					break;
				case REQUEST_DOWNLOAD_DAILY_CONTENT:
					downloadDailyJar(info.mLicense);
					break;
				// Retries run only while online. After a full success the network observer is
				// removed.
				case REQUEST_RETRY_CHECKORDER:
					if (!MGConnectionManager.getOfflineStatus()) {
						// 復帰できたら、再開処理のオブザーバを削除する
						retryRet = startCheckOrderRetry();
						if (retryRet) {
							onRetrySuccess();
						}
					}
					break;
				// The return skips the retry re-arming below. The cancel repeats every 500 ms
				// until no evaluation is running and the list is empty.
				case REQUEST_CANCEL_DOWNLOAD_ALL:
					mContentsManager.cancelContentCheckDelayEvaluation();
					cancelDownloadAll();
					// まだ処理中のものが残っていたら 0.5 秒後に再度キャンセルする
					if (mContentsManager.isRunningContentCheckDelayEvaluation() || isDownloading()) {
						send(REQUEST_CANCEL_DOWNLOAD_ALL, 500);
					}
					return;
				default:
					break;
			}

			// For every message except cancel-all, the retry timer is re-armed at 10 s unless a
			// retry just succeeded or the device is offline.
			if (retryRet || MGConnectionManager.getOfflineStatus()) {
				return;
			}
			// 復帰できない場合は再度wait time後に,再開処理を遅延メッセージで送る
			requestRetryCheckOrder(RETRY_CHECKORDER_BACKGROUND_INTERVAL);
		}

		public void send(int what, long delay) {
			Message msg = obtainMessage(what);
			sendMessageDelayed(msg, delay);
		}

		public void kill(int what) {
			if (hasMessages(what)) {
				removeMessages(what);
			}
		}

		private void killAllMsg() {
			kill(REQUEST_CHECKORDER);
			kill(REQUEST_DOWNLOAD_CONTENT);
			kill(REQUEST_DOWNLOAD_JAR);
			kill(REQUEST_DOWNLOAD_DAILY_CONTENT);

			kill(REQUEST_DOWNLOAD_NOTIFY);
			kill(REQUEST_SHOW_DL_NOTIFY_DLG);

			kill(REQUEST_RETRY_CHECKORDER);
			kill(REQUEST_CANCEL_DOWNLOAD_ALL);
		}

		public void send(int what, Object obj, long delay) {
			// Message.obtain targets this handler, so the message runs on its looper after the
			// delay.
			Message msg = Message.obtain(this, what, obj);
			sendMessageDelayed(msg, delay);
		}

		/**
		 * Listens for download-service events. A per-file event updates progress and the
		 * progressive state. A completion event sends the final notification and reorders the
		 * queue.
		 */
		private final Observer	              mObserver	= new Observer() {

			                                                  @Override
			                                                  public void update(Observable object, Object data) {
			                                                  	ObserverNotificationInfo info = (ObserverNotificationInfo)data;
				                                              if (info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
				                                              	if (info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
				                                              	        && (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
				                                              	                || (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE))) {
				                                              			Log.d("PUBLIS", "MGDownloadManager$DLHandler#mObserver#update() mNotifyType=" + info.mDownloadingInfo.mNotifyType.toString() + " mContentsId=" + info.mDownloadingInfo.mContentsId);
					                                                  String contentId = info.mDownloadingInfo.mContentsId;
					                                                  MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(contentId);
					                                              		  DlReqInfo reqInfo = getDlReqInfo(contentId);
					                                              		  if (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
					                                              		  	  // Per-file events are handled only for a listed
					                                              		  	  // download-phase request whose info file or download
					                                              		  	  // record exists.
					                                              		  	  if (item != null && reqInfo != null && reqInfo.mLicense != null) {
					                                              				  if (checkAlreadyInfoDownload(contentId)) {
					                                              		    		  // During look-inside progressive download, formats 6
					                                              		    		  // and 9 cancel the download without notification.
					                                              		    		  // Other formats are left alone.
					                                              		    		  if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
					                                              			    		  switch (reqInfo.mLicense.content_format) {
																							case 6:
																							case 9:
																								cancelDownload(contentId, false);
					                                              			    			break;
																							default:
																								break;
					                                              			    		  }
					                                              		    		  } else {
					                                              		    			  if (item.getCurrentStatus() != ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
					                                              		    				  try {
					                                              				    		    // Outside progressive download, only files counted
					                                              				    		    // by isDownloadCacheCounterTarget advance the
					                                              				    		    // progress. An IllegalArgumentException from that
					                                              				    		    // check is ignored, so the file is simply not
					                                              				    		    // counted.
					                                              				    		    if (MGContentsManager.isDownloadCacheCounterTarget(reqInfo.mLicense.content_format, info.mDownloadingInfo.mDownloadFile)) {
						                                              								      updateProgress(item, reqInfo);
					                                              				    		    }
					                                              			    			  } catch (IllegalArgumentException e) {
					                                              			    			  }
					                                              			    		  }
					                                              		    		  }
					                                              		      	  }
					                                              		  	  }
					                                              		  } else {
					                                              			  // Completion: the request's dialog flag is used, or
					                                              			  // false once the request has been removed.
					                                              			  boolean showDlg = false;
					                                              			  if (reqInfo != null) {
					                                              				showDlg = reqInfo.mShowDlg;
					                                              			  }
						                                              		  requestDownloadNotify(info.mDownloadingInfo.mResponse, showDlg, info.mDownloadingInfo.mFinalDownload, contentId);
							                                                  synchronized (mDlLock) {
							                                                	  // The observer detaches itself once the list is
							                                                	  // empty. The next download message attaches it
							                                                	  // again.
							                                                	  if (mDlReqList.size() <= 0) {
						                                                			  mDownloadServiceManager.deleteObserver(this);
							                                                	  }
							                                                  }
						                                              		  requestChangeDownloadingOrder(item);
					                                              		  }
				                                              	}
				                                              }
			                                                  }
			// Counts the file, then switches to progressive reading when either the license's
			// target count or the current file count is enough. A target of -1 is treated as 0.
			private void updateProgress(final MGOnlineContentsListItem item, final DlReqInfo reqInfo) {
				setDownloadProgress(item, reqInfo);
				int target_downloaded_num = 0;
				if (null != reqInfo && reqInfo.mLicense != null) {
					target_downloaded_num = MGContentsManager.getTargetDownloadedNum(reqInfo.mLicense);
					if (target_downloaded_num == -1) {
						target_downloaded_num = 0;
					}
				}
				if (mContentsManager.isReadyToChangeProgressiveDownloading(target_downloaded_num)
				    || mContentsManager.isReadyToChangeProgressiveDownloading(item.getDownloadingContetsFileNum())) {
					// 続き読み可能になったらステータスを変更する
					setProgressiveStatus(item);
				}
			}

			// A file count of 0 is first set to the target count, then every call adds 1. Progress
			// is count times 16 and never goes down. For example, target 3 gives count 4 and
			// progress 64 if that is above the current value.
			private void setDownloadProgress(MGOnlineContentsListItem item, DlReqInfo info) {
				int target_downloaded_num = 0;
				if (null != info && info.mLicense != null) {
					target_downloaded_num = MGContentsManager.getTargetDownloadedNum(info.mLicense);
					if (target_downloaded_num == -1) target_downloaded_num = 0;
				}
				if (item.getDownloadingContetsFileNum() == 0) {
					item.setDownloadingContentsFileNum(target_downloaded_num);
				}
				item.setDownloadingContentsFileNum(item.getDownloadingContetsFileNum() + 1);
				// 進捗はファイル数の16倍
				int dl_progress = item.getDownloadingContetsFileNum() * 16;
				if (dl_progress > item.getDownloadingProgress()) {
					item.setDownloadingProgress(dl_progress);
				}
			}

			// Look-inside waiting, queuing or downloading states become look-inside progressive.
			// Content waiting, queuing or downloading states become content progressive, and the
			// content info is registered. Reordering is then requested in both cases.
			private void setProgressiveStatus(final MGOnlineContentsListItem item) {
				// ステータスを続き読みダウンロード中に変える
				if (item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
					@Override
					public boolean checkStatus(MGOnlineContentsListItem item) {
						boolean ret = false;
						ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
						if (status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING ||
						    status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
						    status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) {
							Log.d("PUBLIS", "MGDonwloadManager::change status to lookInside progreesive downlaoding");
							ret = true;
						}
						return ret;
					}
				})) {
					item.setCurrentStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
				} else
				if (item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
					@Override
					public boolean checkStatus(MGOnlineContentsListItem item) {
						boolean ret = false;
						ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
						if (status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
						    status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
						    status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) {
							Log.d("PUBLIS", "MGDonwloadManager:: change status to progreesive downlaoding");
							ret = true;
						}
						return ret;
					}
				})) {
					item.setCurrentStatus(ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
					MGContentsManager.registryContentInfo(item.mContentID, mFileManager, mDatabaseManager, mDeviceId);
				}
				requestChangeDownloadingOrder(item);
			}
		          };
		private boolean checkCanceled(final DlReqInfo info, final int request) {
			// Returns true when the content was cancelled before reaching the download service.
			// Check-order requests, magazine ones included, and download requests are reported as
			// -7. Other request types are dropped with no notification. The ID stays in the
			// cancel set until delDlReqInfo clears it.
			boolean ret = false;
			// A request with neither an ID nor a license is never treated as cancelled.
			final String contentsId;
			if (info.mContentsId != null) {
				contentsId = info.mContentsId;
			} else if (info.mLicense != null) {
				contentsId = info.mLicense.content_id;
			} else {
				contentsId = null;
			}
			if (null != contentsId) {
				int retNum = mContentsManager.doWriteItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {

					@Override
					public int run(List<MGOnlineContentsListItem> contents_list) {
						int retNum = 0;
						synchronized (mDlLock) {
							if (mDownloadCanceledList.contains(contentsId)) {
								Log.i("PUBLIS", "checkCanceled::request has already been canceled. send notify and finish cid=" + contentsId);
								retNum = 1;
								if (REQUEST_CHECKORDER == request || REQUEST_CHECKORDER_MAGAZINE == request) {
									checkOrderNotify(contentsId, -7, info);
								} else if (REQUEST_DOWNLOAD_CONTENT == request
								        || REQUEST_DOWNLOAD_JAR == request) {
									downloadNotify(-7, info.mShowDlg, false, contentsId);
								}
							}
						}
						return retNum;
					}
				});

				ret = (1 == retNum);
			}
			return ret;
		}
	}

	/**
	 * Payload for the notify and dialog messages. It holds the arguments passed on to
	 * downloadNotify or showDownloadNotifyDlg.
	 */
	private static class DlNotifyItem {

		private final String     mContentsId;
		private final int        mNotifyResponse;
		private final boolean    mNotifyShowDlg;
		private final boolean    mNotifyFinalDL;

		DlNotifyItem(String contentId, int response, boolean showDlg, boolean finalDl) {
			mContentsId = contentId;
			mNotifyResponse = response;
			mNotifyShowDlg = showDlg;
			mNotifyFinalDL = finalDl;
		}
	}

	/**
	 * True when either info JSON file passes existVerifyFile, or when the download list has a
	 * record for the ID. A null ID gives false.
	 */
	public boolean checkAlreadyInfoDownload(String contentId) {
		boolean ret = false;
		if (null != contentId) {
			/* info_1_0_0. を検索する */
			String info_path = contentId + File.separatorChar + "info_1_0_0.json";
			String info_path_moji = contentId + File.separatorChar +  "aozora_info_1_0_0.json";
			if (mFileManager.existVerifyFile(info_path) || mFileManager.existVerifyFile(info_path_moji)) {
				ret = true;
			}
			else {
			/* DownloadLISTにレコードが存在するかを確認する */
				ContentsInfo info = mDatabaseManager.getDownloadListOne(contentId);
				if (info != null)
					ret = true;
			}
		}
		return ret;
	}

	public boolean checkAlreadyInfoDownload(MGOnlineContentsListItem item) {
		if (item == null) {
			return false;
		}
		return checkAlreadyInfoDownload(item.mContentID);
	}

	/**
	 * ダウンロードキューに入っているかを返す
	 * @param contentId コンテンツID
	 * @return キューに入っていればtrue
	 */
	public boolean isDownloadQueuing(String contentId) {
		return mDownloadServiceManager.isDownloadingQueuing(contentId);
	}

	public void changeDownloadingOrder() {
		changeDownloadingOrder(null);
	}

	/**
	 * Items that open the viewer automatically are skipped. Any exception, including one from a
	 * null item, is printed and not thrown on.
	 */
	private void requestChangeDownloadingOrder(MGOnlineContentsListItem item) {
		try {
			// 自動で閲覧開始するコンテンツは除外
			if (!item.isAutoStartViewer()) {
				changeDownloadingOrder(item.mContentID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 優先度の最も高い待機中のダウンロードを先に実行させる
	 * @param contentsId 除外するコンテンツID
	 */
	private void changeDownloadingOrder(String contentsId) {
		// Nothing happens with one request or none. The excluded ID is not restarted. The chosen
		// waiting download is resubmitted as an interrupt so it runs ahead of the others.
		if (getDlReqInfoCnt() > 1) {
			// The result is -1 when no request has a license yet. No entry has priority -1, so the
			// lookup below then finds nothing.
			int highest = getHighestPriority();
			if (highest != DL_PRIORITY_BOTTOM) {
				DlReqInfo info = getNextOrderInfo(highest);
				if (null != info) {
					if (null == contentsId || null == info.mLicense || !contentsId.equals(info.mLicense.content_id)) {
						Log.d("PUBLIS", "MGDownloadManager::changeDownloadingOrder next order=" + info.mLicense.content_id);
						if (info.mIsProgressive) {
							mDownloadServiceManager.downloadContent(info.mLicense, info.mUseRetry, true);
						} else {
							mDownloadServiceManager.downloadJar(info.mLicense, info.mUseRetry, true);
						}

					}
				}
			}
		}
	}

	/**
	 * Only the first listed entry at the given priority is considered. If it is not waiting in the
	 * download service, the loop stops and null is returned. The one-element array carries the
	 * result out of the anonymous runner.
	 */
	private DlReqInfo getNextOrderInfo(final int in_high_pri) {
		final DlReqInfo[] ret = new DlReqInfo[1];

		mContentsManager.doReadItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {

			@Override
			public int run(List<MGOnlineContentsListItem> contents_list) {
				boolean found = false;
				synchronized (mDlLock) {
					Log.d("PUBLIS", "MGDownloadManager::getNextOrderInfo priority=" + in_high_pri);
					for (DlReqInfo info : mDlReqList) {
						if (null != info.mLicense && in_high_pri == getDlPriority(info)) {
							// ダウンロード待ちのものだけを返す
							if (mDownloadServiceManager.isDownloadingWaiting(info.mLicense.content_id)) {
								ret[0] = info;
								found = true;
							}
							break;
						}
					}
				}
				return found ? 0 : 1;
			}
		});

		return ret[0];
	}

	/**
	 * Returns the runner's result: the highest priority among license-bearing requests, or -1 when
	 * there are none.
	 */
	private int getHighestPriority() {
		// 最も高い優先度を返す
		return mContentsManager.doReadItemOperationFromOnlineContentsList(new MGContentsManager.ContentsListOperationRunner() {

			@Override
			public int run(List<MGOnlineContentsListItem> contents_list) {
				int higher = -1;

				synchronized (mDlLock) {
					for (DlReqInfo info : mDlReqList) {
						int priority = getDlPriority(info);
						if (null != info.mLicense && priority > higher) {
							higher = priority;
						}
					}
				}
				return higher;
			}
		});
	}

	/**
	 * For example, the item open in the reader gets 4, a look-inside download gets 3, a full
	 * download gets 2 unless a look-inside or price button was read, look-inside progressive gets
	 * 1, and anything else gets 0.
	 */
	private int getDlPriority(DlReqInfo info) {
		int ret = DL_PRIORITY_BOTTOM;

		if (null != info && null != info.mLicense) {

			MGOnlineContentsListItem item = MGContentsManager.getContentsListItemByContentID(info.mLicense.content_id);
			if (null != item) {

				ret = item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckableRetInt() {

					@Override
					public int checkStatus(MGOnlineContentsListItem item) {
						int ret = DL_PRIORITY_BOTTOM;
						if ((mContentsManager.getContentInfo() != null) &&
						    mContentsManager.getContentInfo().mContentID.equals(item.mContentID)) {
							// リーダー開封中のコンテンツは優先ダウンロード
							ret = DL_PRIORITY_VIEWING;
						} else if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
						        || item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
						        || item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING) {
							// 試し読みのダウンロード
							ret = DL_PRIORITY_TOP;
						} else if ((item.getCurrentStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
						        || item.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
						        || item.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING)
						        && !item.isReadLookInsideButton() && !item.isReadPriceButton()) {
							ret = DL_PRIORITY_SECOND;
						} else if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
							ret = DL_PRIORITY_THIRD;
						} else {
							ret = DL_PRIORITY_BOTTOM;
						}
						return ret;
					}
				});
			}
		}
		return ret;
	}

	/**
	 * Returns true when there is nothing to reorder, that is one request or none. Returns false
	 * when the ID is not listed or has no license yet. Otherwise the request is resubmitted as an
	 * interrupt.
	 */
	public boolean changeDownloadingOrderForce(String contentsId) {
		boolean ret = true;
		if (getDlReqInfoCnt() > 1) {
			DlReqInfo info = getDlReqInfo(contentsId);

			if (null != info && null != info.mLicense) {
				Log.d("PUBLIS", "changeDownloadingOrderForce start cid=" + contentsId);
				if (info.mIsProgressive) {
					mDownloadServiceManager.downloadContent(info.mLicense, info.mUseRetry, true);
				} else {
					mDownloadServiceManager.downloadJar(info.mLicense, info.mUseRetry, true);
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	public static class DownloadingContentsList {
		final String mContentsId;
		final int    mProgress;
		final int    mType;
		final String mTitle;

		DownloadingContentsList(String contentId, int progress, String title, int type) {
			mContentsId = contentId;
			mProgress = progress;
			mType = type;
			mTitle = title;
		}
	}

	/**
	 * Runs the posted background work. REQUEST_STOP decides when the thread ends.
	 */
	private class SubThreadHandler extends Handler {
		/// スレッド終了要求
		public static final int REQUEST_STOP = 1;

		/**
		 * SubThreadHandlerのコンストラクタ。
		 *
		 * @param looper
		 */
		public SubThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case REQUEST_STOP:
					// Runnables posted with post() are messages with what 0, so hasMessages(0)
					// checks for pending work. The thread quits only when none is left. Clearing
					// the field means the next post starts a fresh thread.
					synchronized (mSubThreadHandlerLock) {
						// post済みの処理が残っていなければスレッドを終了する
						if (!mSubThreadHandler.hasMessages(0)) {
							Handler handler = mSubThreadHandler;
							mSubThreadHandler = null;
							handler.getLooper().quit();
						}
					}
					break;
			}
		}
	}

}
