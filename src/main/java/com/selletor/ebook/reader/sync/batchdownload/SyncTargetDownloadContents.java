/*
 * Sync target for DOWNLOAD_CONTENT_ALL only. requestSync reloads the main bookshelf, takes its
 * content ID list and hands it to a batch download. It then reports RESULT_OK with no response.
 * While the batch runs, an observer on the download service manager watches file-completion
 * notices and cancels the sync through SyncManager when the response code calls for stopping. The
 * batch polls the request interface's cancel flag for the same type. setManager and
 * setSyncManagerRequestInterface must both run before requestSync, because it dereferences their
 * fields.
 */
package com.selletor.ebook.reader.sync.batchdownload;

import com.selletor.ebook.reader.bookshelf.Bookshelf;
import com.selletor.ebook.reader.bookshelf.BookshelfBatchDownload;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager.Cancellable;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.DownloadingInfo.NotifyType;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ObserverType;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncManager.SyncManagerRequestInterface;
import com.selletor.ebook.reader.sync.SyncTargetBase;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SyncTargetDownloadContents implements SyncTargetBase {

	private SyncManagerRequestInterface mSyncMgrReqInf;
	private MGDatabaseManager mDbmgr;
	private MGPurchaseContentsManager mCmgr;
	private MGDownloadServiceManager mDlsmgr;
	private MGFileManager mFlmgr;
	private SyncManager mSyncmgr;

	/**
	 *  本棚の全コンテンツを一括ダウンロードする
	 */
	@Override
	public void requestSync(final SyncType type, final SyncTargetListener listener) {
		// Registered only for the length of this request, so cancellation checks apply only to
		// this batch.
		Observer obs = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// Other notification objects are ignored.
				if (data instanceof ObserverNotificationInfo) {
					ObserverNotificationInfo info = (ObserverNotificationInfo)data;
					if (info.mObserverType != ObserverType.DOWNLOADING_OBSERVER) {
							return;
					}
					if (info.mObserverType == ObserverType.DOWNLOADING_OBSERVER) {
							// Only per-file completion notices carry a response worth checking;
							// progress notices return early.
							if (info.mDownloadingInfo.mNotifyType != NotifyType.DOWNLOADINGINFO_DOWNLOADED &&
									info.mDownloadingInfo.mNotifyType != NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
								// 途中経過は無視
								return;
							}
						}

					int res = info.mDownloadingInfo.mResponse;
					// When MGConnectionManager says later downloads should stop, the whole
					// DOWNLOAD_CONTENT_ALL sync is cancelled. The batch's Cancellable then sees it
					// via isCanceled.
					if (MGConnectionManager.checkNeedCancelDownloadingAfterContents(res)) {
						mSyncmgr.cancel(SyncType.DOWNLOAD_CONTENT_ALL);
					}
				}
			}
		};

		// ダウンロードを強制終了するためのObsrver
		mDlsmgr.addObserver(obs);


		// Reload, cache rebuild and sort run before the ID list is taken, so the list matches the
		// current shelf contents and order.
		final Bookshelf shelf = BookshelfDB.getInstance().getMainShelf();
		// リロードを行ってから一括ダウンロード
		shelf.reload(false);
		BookshelfDB.getInstance().rebuildCache();
		shelf.sort();


		//コンテンツIDリストの取得
		List<String> content_id_list = shelf.getInternalCIDListClone();


		//一括ダウンロードを行う
		BookshelfBatchDownload batchDLE = new BookshelfBatchDownload(mCmgr, mDbmgr, mFlmgr,
				mSyncmgr, mSyncMgrReqInf.getContext());
		// The Cancellable reads the request interface's cancel flag for the requested type.
		// checkSyncType accepts only DOWNLOAD_CONTENT_ALL, so that is the flag set at the cancel
		// above.
		batchDLE.startBatchDownload(content_id_list, new Cancellable() {

			@Override
			public boolean isTaskCancelled() {
				return mSyncMgrReqInf.isCanceled(type);
			}
		});

		// Observer削除
		mDlsmgr.deleteObserver(obs);

		/**
		 * 同期処理完了通知
		 */
		listener.onFinishResult(Result.RESULT_OK, null);
	}
	/**
	 *同期条件判定
	 * 一時停止中でないかの判定
	 */
	@Override
	public boolean canSyncCondition() {
		// Sync is allowed only while the request interface is not paused.
		return !mSyncMgrReqInf.isPause();
	}

	@Override
	public boolean checkSyncType(SyncType type) {
		return (type == SyncType.DOWNLOAD_CONTENT_ALL);
	}

	@Override
	public boolean checkNeedStartUpSync() {
		return false;
	}

	@Override
	public int getStartUpSyncDelay() {
		return 0;
	}

	@Override
	public boolean checkNeedResumeSync() {
		return false;
	}

	@Override
	public int getResumeSyncDelay() {
		return 0;
	}

	@Override
	public boolean checkNeedScheduledSync() {
		return false;
	}

	@Override
	public int getScheduleDelay() {
		return 0;
	}

	@Override
	public int getMinExecuteIntegval() {
		return 0;
	}

	@Override
	public boolean clearData() {
		// Keeps no stored data of its own, so clearing always succeeds.
		return true;
	}

	@Override
	public void setManager(MGFileManager flmgr, MGPurchaseContentsManager cmgr,
			MGDatabaseManager dbmgr, MGAccountManager accmgr, NetworkConnection network,
			MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr,
			SyncManager syncmgr, String did) {
		// Only the managers that requestSync and the observer use are kept.
		mDbmgr = dbmgr;
		mCmgr = cmgr;
		mFlmgr = flmgr;
		mDlsmgr = dlsmgr;
		mSyncmgr = syncmgr;
	}

	@Override
	public void setSyncManagerRequestInterface(
			SyncManagerRequestInterface m) {
		mSyncMgrReqInf = m;
	}
}
