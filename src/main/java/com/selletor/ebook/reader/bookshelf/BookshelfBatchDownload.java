/*
 * Plans and starts downloads for a list of content IDs. Each ID is looked up in
 * MGPurchaseContentsManager. It is kept only if it is purchased or free and none of the excluded
 * download-state flags are set. requestBatchDownload first estimates the space needed for the kept
 * items, checks primary storage, and starts downloads only when that check passes;
 * startBatchDownload skips the check. Each download goes to StoreUtils.startContentsDownload with
 * the managers given to the constructor.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.util.Log;

import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.List;

public class BookshelfBatchDownload {
	/**
	 * Every 15th ID processed, counted before filtering, triggers System.gc().
	 */
	private static final int PROGRESS_GC_ATOM = 15;

	private final MGPurchaseContentsManager mCmgr;
	private final MGDatabaseManager mDbmgr;
	private final MGFileManager mFlmgr;
	private final SyncManager mSmgr;
	private final Context mContext;

	/**
	 * Storage check results: enough space, short of space, or free space at or below 10485760
	 * bytes.
	 */
	enum ConditionType {
		CONDITION_OK,
		CONDITION_NG_DISK_SPACE_SHORTAGE,
		CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE,
	}

	public BookshelfBatchDownload(
			MGPurchaseContentsManager cmgr, 
			MGDatabaseManager dbmgr, 
			MGFileManager flmgr,
			SyncManager smgr,
			Context context) {
		this.mCmgr = cmgr;
		this.mDbmgr = dbmgr;
		this.mFlmgr = flmgr;
		this.mSmgr = smgr;
		this.mContext = context;
	}

	/**
	 * Returns the check result. Downloads start only for CONDITION_OK.
	 */
	public ConditionType requestBatchDownload(final List<String> cids, final MGTaskManager.Cancellable signal) {
		ConditionType ret = checkCondition(cids);
		if (ret == ConditionType.CONDITION_OK) {
			doBatchDownload(cids, signal);
			ret = ConditionType.CONDITION_OK;
		}
		return ret;
	}

	public void startBatchDownload(final List<String> cids, final MGTaskManager.Cancellable signal) {
		doBatchDownload(cids, signal);
	}

	/**
	 * The cancel signal is checked before each ID, so cancelling stops new downloads but not ones
	 * already started. IDs that fail lookup or the target test are skipped silently.
	 */
	private void doBatchDownload(final List<String> cids, final MGTaskManager.Cancellable signal) {
		int calcCount = 0;
		for (String cid : cids) {
			if (signal.isTaskCancelled()) {
				Log.d("PUBLIS", "BookshelfBatchDownload#doBatchDownload() cancel");
				break;
			}
			++calcCount;
			if ((calcCount % PROGRESS_GC_ATOM) == 0) {
				System.gc();
			}
			MGOnlineContentsListItem target = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
			if ((target == null) || (isDownloadTarget(target) == false)) {
				continue;
			}

			StoreUtils.startContentsDownload(
					mContext,
					target, 
					mCmgr, 
					mDbmgr, 
					mSmgr,
					null,
					MGPurchaseContentsManager.isProgressiveDownloadContents(cid),
					true, false, false, mFlmgr, null, false, false, true, false, null);
		}
	}

	ConditionType checkCondition(List<String> cids) {
		long needSpace = calculateNeedDiskSpace(cids);
		// 容量不足のときは不足の程度に応じて２種類の値を返す
		ConditionType ret = checkNeedDiskSpace(needSpace);
		if (ret == ConditionType.CONDITION_OK) {
			ret = ConditionType.CONDITION_OK;
		}
		return ret;
	}

	/**
	 * Example: 2 comics and 3 other items give 2 * 52428800 + 3 * 5242880 = 120586240 bytes.
	 * Filtered-out IDs add nothing.
	 */
	long calculateNeedDiskSpace(List<String> cids) {
		int comicsCount = 0;
		int othersCount = 0;
		for (String cid : cids) {
			MGOnlineContentsListItem target = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
			if ((target == null) || (isDownloadTarget(target) == false)) {
				continue;
			}
			if (target.isComic()) {
				++comicsCount;
			} else {
				++othersCount;
			}
		}

		// コミックは1冊50MB、それ以外は1冊5MBとして見積もる
		long ret =
				comicsCount * 52428800L
				+ othersCount * 5242880L;

		Log.d("PUBLIS", "BookshelfBatchDownload#calculateNeedDiskSpace() ret=" + ret);
		return ret;
	}

	/**
	 * Counts the same items that calculateNeedDiskSpace and doBatchDownload keep.
	 */
	int calculateDownloadContentCount(List<String> cids) {
		int ret = 0;
		for (String cid : cids) {
			MGOnlineContentsListItem target = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
			if ((target == null) || (isDownloadTarget(target) == false)) {
				continue;
			}
			++ret;
		}
		return ret;
	}

	/**
	 * Both the download-state test and the purchase test must pass.
	 */
	private boolean isDownloadTarget(MGOnlineContentsListItem coli) {
		return checkDownloadState(coli) && checkPurchseState(coli);
	}

	private boolean checkPurchseState(MGOnlineContentsListItem coli) {
		return coli.isPurchased() || coli.isFree();
	}

	private boolean checkDownloadState(MGOnlineContentsListItem coli) {
		// 除外するダウンロード状態フラグのいずれかが立っていれば対象外
		boolean nothistory = (!coli.checkDownloadStatusMultipleOR(223));
		return nothistory;
	}

	/**
	 * Free space is read only when the required amount does not fit; it then picks between the two
	 * shortage levels.
	 */
	ConditionType checkNeedDiskSpace(long needSpace) {
		if (MGFileManager.checkPrimaryStorageFreeSize(needSpace) == false) {
			long currentFreeSize = MGFileManager.getPrimaryStorageFreeSize();
			if (currentFreeSize <= 10485760L) {
				// 内部ストレージの空き容量が10MB以下なら致命的な容量不足とする
				return ConditionType.CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE;
			}
			return ConditionType.CONDITION_NG_DISK_SPACE_SHORTAGE;
		}
		return ConditionType.CONDITION_OK;
	}
}
