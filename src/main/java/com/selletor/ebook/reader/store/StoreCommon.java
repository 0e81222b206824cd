/*
 * Bridges the store list screen and the download layer. Button listeners start content or
 * look-inside downloads through StoreUtils, and download results, connection notifications and
 * observer updates come back through OnConnectionNotify and receiveUpdateNotify. Those callbacks
 * refresh rows and add or remove download observers through the NotifyUpdateListListener. When an
 * item is flagged through StoreUtils.setAutoStartViewer, the viewer is opened once its download
 * reaches the right stage. Viewer starts and error-dialog requests go through ScHandler, and each
 * new request removes whatever request is still pending.
 */
package com.selletor.ebook.reader.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class StoreCommon implements MGTaskManager.ConnectionNotifyListener {

	/**
	 * Must be an Activity: showErrorDlg casts it to Activity to check isFinishing.
	 */
	private final Context mContext;

	private MGFileManager mFileManager = null;

	private MGDatabaseManager mDbmgr = null;

	private MGPurchaseContentsManager mCmgr = null;

	private NotifyUpdateListListener mNotifyCallback = null;

	private MGDownloadManager mDlmgr = null;

	private SyncManager mSmgr = null;

	private final ScHandler mHandler;

	private final Map<Integer, WeakReference<Dialog>> mDialogWeakCacheMap = new HashMap<Integer, WeakReference<Dialog>>();

	/**
	 * ScHandler uses the no-argument Handler constructor, so it is bound to the Looper of the
	 * thread that runs this constructor, and the queued viewer starts run on that thread.
	 */
	StoreCommon(Context context) {
		mContext = context;
		mHandler = new ScHandler();
	}

	/**
	 * Until this is called, every manager field is null and is passed to StoreUtils as null, so
	 * this should run before any button listener or notification is handled.
	 */
	void setManager(MGDownloadManager dlmgr, MGFileManager flmgr,
			MGDatabaseManager dbmgr, MGPurchaseContentsManager cmgr,
			SyncManager smgr) {
		mFileManager = flmgr;
		mDbmgr = dbmgr;
		mCmgr = cmgr;
		mDlmgr = dlmgr;
		mSmgr = smgr;
	}

	/**
	 * May be null or left unset; every use below checks for null first, so without it only the row
	 * and list refreshes are skipped.
	 */
	void setNotifyUpdateListListener(NotifyUpdateListListener listener) {
		mNotifyCallback = listener;
	}

	/**
	 * Download, read and read-look-inside buttons start a download; every other button state is
	 * handed to the item's own status machine.
	 */
	final OnPriceButtonClickedListener mOnPriceButtonClickedListener = new OnPriceButtonClickedListener() {

		@Override
		public void onPriceButtonClicked(MGOnlineContentsListItem item) {
			if (item.isDownloadPriceButton() || item.isReadPriceButton()
					|| item.isReadLookInsideButton()) {

				// One streaming flag, taken from the content ID, fills all three streaming-related
				// arguments of startContentsDownload.
				boolean isStreaming = MGContentsManager
						.isProgressiveDownloadContents(item.mContentID);
				if (StoreUtils.startContentsDownload(mContext, item, mCmgr,
						mDbmgr, mSmgr, StoreCommon.this, isStreaming,
						isStreaming, isStreaming, true, mFileManager,
						mStartDownloadResultListener)) {
					// The row is refreshed here only when startContentsDownload returns true; the
					// asynchronous outcome is handled by mStartDownloadResultListener.
					if (mNotifyCallback != null) {
						mNotifyCallback.OnNotifyUpdateContents(item.mContentID);
					}
				}
			} else {
				changeStatus(item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
			}
		}
	};

	final OnLookInsideButtonClickedListener mOnLookInsideButtonClickedListener = new OnLookInsideButtonClickedListener() {

		@Override
		public void onLookInsideButtonClicked(MGOnlineContentsListItem item) {

			// A look-inside button already in the read state behaves exactly like the price
			// button.
			if (item.isReadLookInsideButton()) {
				Log.i("PUBLIS",
						"onLookInsideButtonClicked::Button is read.");
				mOnPriceButtonClickedListener.onPriceButtonClicked(item);
			} else {
				Log.i("PUBLIS",
						"onLookInsideButtonClicked::Button is not read. cid="
								+ item.mContentID);

				// Any queued download wait is cleared before the look-inside download starts; when
				// that changes something, the row is refreshed below even if a download was
				// selected.
				boolean cleared = StoreUtils.clearDownloadWaiting(null, mCmgr);

				boolean isStreaming = MGContentsManager
						.isProgressiveDownloadContents(item.mContentID);
				boolean selected = StoreUtils.startLookinsideDownload(mContext,
						item, mCmgr, mDbmgr, mSmgr, StoreCommon.this,
						isStreaming, isStreaming, true, mFileManager, false);

				// A false result from startLookinsideDownload means no selection step is pending,
				// so the observer is attached now, and an item already in progressive look-inside
				// download is streamed at once as look-inside (true argument).
				if (!selected) {
					if (mNotifyCallback != null) {
						mNotifyCallback.OnNotifySetDownloadObserver();
					}
					if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
						StoreUtils.startViewerStreaming(mContext, item, mDbmgr,
								true, mFileManager, mCmgr, mSmgr);
					}
				}

				// 24 is a bit mask of download statuses
				if (item.checkDownloadStatusMultipleOR(24)
						|| (!selected && item.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER)) {
					StoreUtils.setAutoStartViewer(item);
				}
				// The row is refreshed if a waiting download was cleared or the download started
				// directly; in the remaining case the selection result will refresh it later.
				if (cleared || !selected) {
					if (mNotifyCallback != null) {
						mNotifyCallback.OnNotifyUpdateContents(item.mContentID);
					}
				}
				Log.i("PUBLIS",
						"onLookInsideButtonClicked::end cid="
								+ item.mContentID);
			}
		}
	};

	/**
	 * Lets the item compute its next status from the event, then redraws its row.
	 */
	private void changeStatus(MGOnlineContentsListItem info,
			ContentsListStatus.ActionEventType event) {

		info.changeStatus(event);

		if (mNotifyCallback != null) {
			mNotifyCallback.OnNotifyUpdateContents(info.mContentID);
		}
	}

	private void showErrorDlg(int response, MGOnlineContentsListItem item) {

		// No dialog is requested while the listener reports paused or the Activity is finishing,
		// so errors that arrive in the background are dropped rather than queued.
		if ((mNotifyCallback != null && mNotifyCallback.isPaused())
				|| ((Activity) mContext).isFinishing()) {
			Log.v("PUBLIS",
					"StoreCommon::requestErrorDlg skip showing dialog.");
			return;
		}
		// Goes through the handler with no delay, which also removes any viewer start still
		// queued.
		mHandler.requestShowErrorDialog(response, 0);
	}

	final private StoreUtils.StartDownloadResultListener mStartDownloadResultListener = new StoreUtils.StartDownloadResultListener() {

		@Override
		public void onStartDownlaodResult(int result,
				MGOnlineContentsListItem item) {

			if (mNotifyCallback != null) {
				mNotifyCallback.OnNotifyUpdateContents(item.mContentID);
			}

			// CONTENTS_DOWNLOAD_CANCEL only refreshes the row; only CONTENTS_DOWNLOAD_START and
			// CONTENTS_PAYMENT attach the download observer and arrange a viewer start, and any
			// other value stops after the refresh.
			if (result == StoreUtils.CONTENTS_DOWNLOAD_CANCEL) {
				return;
			}

			if (result == StoreUtils.CONTENTS_DOWNLOAD_START || result == StoreUtils.CONTENTS_PAYMENT) {
				if (mNotifyCallback != null) {
					mNotifyCallback.OnNotifySetDownloadObserver();
				}

				// START_VIEWER only marks the item, and receiveUpdateNotify opens the viewer when
				// the download finishes; streaming cases open the streaming viewer now, but only
				// for read-state buttons, with look-inside passed as false.
				if (item.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER) {

					StoreUtils.setAutoStartViewer(item);

				} else if (item.getDoAction() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING
						|| item.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {

					if (item.isReadLookInsideButton()
							|| item.isReadPriceButton()) {
						StoreUtils.startViewerStreaming(mContext, item, mDbmgr,
								false, mFileManager, mCmgr, mSmgr);
					}
				}
			}
		}
	};

	/**
	 * Handles a connection result for one content ID and always returns false. Error responses
	 * that pass checkShowErrorDlg either end a cancel (-7) or request an error dialog. Responses
	 * 5, 3 and 6 reset and detach. Any other response with com_type 1 only refreshes the row.
	 */
	@Override
	public boolean OnConnectionNotify(int com_type, int response,
			String contentsId) {
		MGOnlineContentsListItem item = MGPurchaseContentsManager
				.getContentsListItemByContentID(contentsId);

		Log.v("PUBLIS", String.format(
				"StoreCommon::OnConnectionNotify contentsId=%s, response=%d",
				contentsId, response));

		// The item is checked for null first, so checkShowErrorDlg never receives null; a null
		// item falls through to the later branches.
		if (item != null && checkShowErrorDlg(response, item)) {

			// cancelled
			if (-7 == response) {

				// set false only when content downloading
				boolean cancel_and_downloading = false;
				// The cancel-and-downloading flag is consumed once: when it was set, the observer
				// is kept because the content download is still running, and the flag is cleared
				// for the next cancel.
				if (item.isCancelAndDownloading()) {
					item.setCancelAndDownloading(false);
					cancel_and_downloading = true;
				}
				if (mNotifyCallback != null) {
					mNotifyCallback.OnNotifyUpdateContents(contentsId);
					if (!cancel_and_downloading) {
						mNotifyCallback
								.OnNotifyDeleteDownloadObserver(contentsId);
					}
				}
			} else {
				// Other errors show a dialog, refresh the row and always detach the observer.
				showErrorDlg(response, item);
				if (mNotifyCallback != null) {
					mNotifyCallback.OnNotifyUpdateContents(contentsId);
					mNotifyCallback.OnNotifyDeleteDownloadObserver(contentsId);
				}
			}
		} else if (5 == response
				|| 3 == response
				|| 6 == response) {

			// Taken as a whole, this resets the price button only for a non-null item whose status
			// is LOOKINSIDE_PROGRESSIVE_DOWNLOADING.
			if ((item == null || (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING))
					&& item != null) {
				item.resetPriceButtonStatus();
			}
			if (mNotifyCallback != null) {
				mNotifyCallback.OnNotifyUpdateContents(contentsId);
				mNotifyCallback.OnNotifyDeleteDownloadObserver(contentsId);
			}
		} else if (com_type == 1
				&& mNotifyCallback != null) {
			// With com_type 1 the row is refreshed for any response not handled above, including a
			// null item.
			mNotifyCallback.OnNotifyUpdateContents(contentsId);
		}
		return false;
	}

	/**
	 * Classes a response as an error unless it is 0, 3, 5, 6 or -11; for example -7 gives true and
	 * 3 gives false.
	 */
	private boolean checkErrorResponse(int res) {
		if (res != 0
				&& 3 != res
				&& 5 != res
				&& -11 != res
				&& 6 != res) {
			return true;
		}
		return false;
	}

	/**
	 * Gives true at most once per item: the first error response always sets the already-shown
	 * flag, and true comes back only when the item also needs an error dialog. Every later call
	 * gives false, as does any non-error response.
	 */
	private boolean checkShowErrorDlg(int res, MGOnlineContentsListItem item) {
		if (checkErrorResponse(res)) {
			if (!item.isAlreadyShowedDlg()) {
				if (!item.isNeedShowErrorDlg()) {
					item.setAlreadyShowedDlg(true);
				} else {

					item.setAlreadyShowedDlg(true); // NOTE
													// always be true(do once!!)

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Routes observer notifications by type: downloading progress, finish and result for one item;
	 * a successful contents update for the whole list; and status changes for one row.
	 */
	void receiveUpdateNotify(ObserverNotificationInfo info) {

		if (info.mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
			Log.v("PUBLIS", String.format(
					"receiveUpdateNotify::contentsId=%s, progress=%d",
					info.mDownloadingInfo.mContentsId,
					info.mDownloadingInfo.mProgress));

			MGOnlineContentsListItem item = MGPurchaseContentsManager
					.getContentsListItemByContentID(info.mDownloadingInfo.mContentsId);
			// Progress for an item that is not in the purchase list is logged and dropped, so none
			// of the branches below see a null item.
			if (item == null) {
				Log.e("PUBLIS",
						"receiveUpdateNotify::item == null, error return!!");
				return;
			}

			if (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING) {

				if (mNotifyCallback != null) {
					// The whole list is redrawn on every progress tick before the single-row
					// check.
					mNotifyCallback.OnNotifyUpdateList();
				}

				// The predicate is true only when none of the content, look-inside or look-inside
				// notify-waiting downloads is active; when checkContentStatus returns false, the
				// row may get a progress update.
				if (!item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {

					@Override
					public boolean checkStatus(MGOnlineContentsListItem item) {
						return (!item.isContentsDownloading()
								&& !item.isLookInsideDownloading() && !item
								.isLookInsideDownloadNotifyWaiting());
					}
				})) {
					// Progress for the row is redrawn only when it does not go backwards compared
					// with the item's stored value.
					if (needUpdateProgress(info)) {
						if (mNotifyCallback != null) {
							mNotifyCallback
									.OnNotifyUpdateContents(info.mDownloadingInfo.mContentsId);
						}
					}
				}
			} else if (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {

				// When the auto-start item has finished its file, the viewer is opened as
				// streaming, in look-inside mode for look-inside progressive downloads. The
				// auto-start mark is cleared so it fires only once; for other statuses the mark
				// stays for the DOWNLOADED result.
				if (StoreUtils.getAutoStartViewer() != null
						&& StoreUtils.getAutoStartViewer().mContentID
								.equals(info.mDownloadingInfo.mContentsId)) {
					if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
						mHandler.requestStartViewer(item, false, true, 0);
						StoreUtils.setAutoStartViewer(null);
					} else if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
						mHandler.requestStartViewer(item, true, true, 0);
						StoreUtils.setAutoStartViewer(null);
					}
				}

				if (mNotifyCallback != null) {
					mNotifyCallback.OnNotifyUpdateContents(info.mDownloadingInfo.mContentsId);
				}
			}
			// Checked separately rather than with else; since mNotifyType holds one value, at most
			// one of these blocks does anything for a notification.
			if (info.mDownloadingInfo.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
				int response = info.mDownloadingInfo.mResponse;

				// Error results follow the same cancel and dialog rules as OnConnectionNotify and
				// run only once per item because of checkShowErrorDlg.
				if (checkErrorResponse(response)) {
					if (checkShowErrorDlg(response, item)) {
						if (-7 == response) {
							Log.d("PUBLIS",
									"@@@ download end observer receive and response = cancelled");
							// set false only when content downloading
							boolean cancel_and_downloading = false;
							if (item.isCancelAndDownloading()) {
								item.setCancelAndDownloading(false);
								cancel_and_downloading = true;
							}
							if (mNotifyCallback != null) {
								mNotifyCallback
										.OnNotifyUpdateContents(info.mDownloadingInfo.mContentsId);
								if (!cancel_and_downloading) {
									mNotifyCallback
											.OnNotifyDeleteDownloadObserver(info.mDownloadingInfo.mContentsId);
								}
							}
						} else {
							showErrorDlg(response, item);
							if (mNotifyCallback != null) {
								mNotifyCallback
										.OnNotifyUpdateContents(info.mDownloadingInfo.mContentsId);
								mNotifyCallback
										.OnNotifyDeleteDownloadObserver(info.mDownloadingInfo.mContentsId);
							}
						}
					}
				} else {

					// A -11 result does nothing here; any other non-error result detaches the
					// observer, refreshes the row and opens the non-streaming viewer if this item
					// is still marked for auto start.
					if (-11 != response) {

						if (mNotifyCallback != null) {
							mNotifyCallback
									.OnNotifyDeleteDownloadObserver(info.mDownloadingInfo.mContentsId);
							mNotifyCallback
									.OnNotifyUpdateContents(info.mDownloadingInfo.mContentsId);
						}

						// The three look-inside statuses open the viewer in look-inside mode;
						// every other status opens the full content.
						if (item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED
								|| item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
								|| item.getCurrentStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {

							if (StoreUtils.getAutoStartViewer() != null
									&& StoreUtils.getAutoStartViewer().mContentID
											.equals(item.mContentID)) {
								mHandler.requestStartViewer(item, true, false,
										0);
								StoreUtils.setAutoStartViewer(null);
							}

						} else {

							if (StoreUtils.getAutoStartViewer() != null
									&& StoreUtils.getAutoStartViewer().mContentID
											.equals(item.mContentID)) {
								mHandler.requestStartViewer(item, false, false,
										0);
								StoreUtils.setAutoStartViewer(null);
							}
						}
					}
				}
			}
		} else if (info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
			Log.v("PUBLIS",
					"receiveUpdateNotify::NETWORK_CONCTION_OBSERVER mNotifyType="
							+ info.mNetworkConnectionInfo.mNotifyType);

			// now update contents result
			if (info.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT) {
				// Only a successful contents update acts, rebuilding the store list before
				// redrawing it; a failed update is ignored.
				if (info.mNetworkConnectionInfo.mResult) {
					if (mNotifyCallback != null) {
						mNotifyCallback.OnNotifyGenerateStoreList();
						mNotifyCallback.OnNotifyUpdateList();
					}
				}
			}
		} else if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER
				&& mNotifyCallback != null) {

			mNotifyCallback
					.OnNotifyUpdateContents(info.mContentsStatusInfo.mContentsId);
		}
	}

	/**
	 * Gives false when the item is no longer in the list; equal progress counts as an update, so a
	 * repeated value still redraws the row.
	 */
	private boolean needUpdateProgress(ObserverNotificationInfo info) {

		MGOnlineContentsListItem item = MGPurchaseContentsManager
				.getContentsListItemByContentID(info.mDownloadingInfo.mContentsId);
		if (item != null) {
			return item.getDownloadingProgress() <= info.mDownloadingInfo.mProgress;
		}
		return false;
	}

	/**
	 * Queues error-dialog and viewer-start requests on the constructing thread. What codes 0 and 1
	 * of msg.what mean is set by the two constants below.
	 */
	private class ScHandler extends Handler {
		private final int REQUEST_SHOW_ERROR_DLG = 0;
		private final int REQUEST_START_VIEWER = 1;

		@Override
		public void handleMessage(Message msg) {
			// Only REQUEST_START_VIEWER acts; a message whose obj is not a ViewerStartInfo is
			// logged and dropped.
			switch (msg.what) {
			case REQUEST_SHOW_ERROR_DLG:
				if (msg.obj instanceof Integer) {
				}

				break;
			case REQUEST_START_VIEWER:
				if (!(msg.obj instanceof ViewerStartInfo)) {
					Log.e("PUBLIS",
							"StoreCommon::REQUEST_START_VIEWER cancel!!");
					return;
				}

				ViewerStartInfo info = (ViewerStartInfo) msg.obj;
				if (info.mIsStreaming) {
					StoreUtils.startViewerStreaming(mContext, info.mItem,
							mDbmgr, info.mIsLookInside, mFileManager, mCmgr,
							mSmgr);
				} else {
					StoreUtils.startViewer(mContext, info.mItem, mDbmgr, mCmgr,
							mSmgr, info.mIsLookInside);
				}
				break;
			}
		}

		/**
		 * Removes only queued messages with this what code; a message already being handled is not
		 * affected.
		 */
		public void kill(int id) {
			if (hasMessages(id)) {
				removeMessages(id);
			}
		}

		private void killAll() {
			kill(REQUEST_SHOW_ERROR_DLG);
			kill(REQUEST_START_VIEWER);
		}

		/**
		 * killAll runs first, so a new error-dialog request replaces any queued dialog or viewer
		 * start, and only the latest request survives.
		 */
		private void requestShowErrorDialog(int response, int delay) {
			killAll();
			Message msg = new Message();
			msg.what = REQUEST_SHOW_ERROR_DLG;
			msg.obj = Integer.valueOf(response);
			sendMessageDelayed(msg, delay);

		}

		private void requestStartViewer(final MGOnlineContentsListItem item,
				final boolean isLookInside, final boolean isStreaming, int delay) {
			// A new viewer start likewise replaces any queued start or dialog; callers here pass a
			// delay of 0, so the request runs on the next turn of the handler's thread.
			killAll();
			Message msg = new Message();
			msg.what = REQUEST_START_VIEWER;
			ViewerStartInfo info = new ViewerStartInfo(item, isLookInside,
					isStreaming);
			msg.obj = info;
			sendMessageDelayed(msg, delay);
		}

		/**
		 * Fixed bundle carried in msg.obj, so handleMessage gets the item and both mode flags
		 * exactly as they were when the request was made.
		 */
		private class ViewerStartInfo {
			private final MGOnlineContentsListItem mItem;
			private final boolean mIsLookInside;
			private final boolean mIsStreaming;

			ViewerStartInfo(MGOnlineContentsListItem item,
					boolean isLookInside, boolean isStreaming) {
				mItem = item;
				mIsLookInside = isLookInside;
				mIsStreaming = isStreaming;
			}
		}
	}

	/**
	 * Implemented by the screen that owns the list; this class only calls it.
	 */
	public interface NotifyUpdateListListener {

		/**
		 * True suppresses error dialogs in showErrorDlg.
		 */
		boolean isPaused();

		void OnNotifyUpdateList();

		void OnNotifySetDownloadObserver();

		void OnNotifyDeleteDownloadObserver(String contentsId);

		void OnNotifyGenerateStoreList();

		void OnNotifyUpdateContents(String contentsId);
	}

	interface OnPriceButtonClickedListener {
		void onPriceButtonClicked(MGOnlineContentsListItem item);
	}

	interface OnLookInsideButtonClickedListener {
		void onLookInsideButtonClicked(MGOnlineContentsListItem item);
	}
}
