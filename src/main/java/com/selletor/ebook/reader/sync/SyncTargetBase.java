package com.selletor.ebook.reader.sync;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncManager.SyncManagerRequestInterface;

/**
 * 同期ターゲットの基本動作を定義したインタフェース
 *
 * Class of the basic behavior of the synchronous target. <br/>
 * Implement this interface, it is possible to add to the synchronization target.
 */
public interface SyncTargetBase {

	/**
	 * 同期動作が完了した場合の通知結果を定義<br/>
	 * Result definition of asynchronous completion
	 */
	public enum Result {
		/** ネットワーク同期完了（有償・無償同期共通）<br/> Network asynchronous complete */
		RESULT_OK,
		/** ネットワーク同期完了（無償、ただし更新データなし）<br/> free synchronization of Networks synchronous complete (free, but no updated data) */
		RESULT_OK_NOUPDATE,
		/** ネットワーク不良による同期失敗（Network同期） <br/>Sync failed by the network mismatch (Network sync) */
		RESULT_NG_WITH_NETWORK,
		/** データベースに関わる同期失敗 */
		RESULT_NG_WITH_DATABASE,
		/** 同期条件に関わる不良<br/>Bad on conditions for synchronization */
		RESULT_NG_BAD_CONDITION,
		/** その他同期失敗<br/> Other synchronization failures */
		RESULT_NG
	}

	/**
	 * 結果通知リスナー<br/> Result listener
	 */
	public interface SyncTargetListener {

		/**
		 * Execute it is completed Sync.
		 *
		 * @param result
		 * @param res サーバ同期結果(ローカル同期時はnull)Server synchronous result(Local sync time is null)
		 */
		public abstract void onFinishResult(Result result, MGResponse res);
	}

	/**
	 * 同期処理で利用するマネージャ類をセットする<br/>
	 * Sets the managers used by the sync process.
	 *
	 * @param flmgr
	 */
	public abstract void setManager(MGFileManager flmgr, MGPurchaseContentsManager cmgr,
			MGDatabaseManager dbmgr, MGAccountManager accmgr, NetworkConnection network, MGDownloadManager dlmgr,
			MGDownloadServiceManager dlsmgr, SyncManager syncmgr, String did);

	/**
	 * Setter
	 * @param mgr
	 */
	public abstract void setSyncManagerRequestInterface(SyncManagerRequestInterface mgr);

	/**
	 * 同期処理要求
	 *
	 * Execute Sync.
	 *
	 * @param type
	 * @param listener
	 */
	public abstract void requestSync(SyncType type, SyncTargetListener listener);

	/**
	 * 現在、同期実行可能な状態かどうかを判定させる。
	 *
	 * @return
	 */
	public abstract boolean canSyncCondition();

   /**
	* 指定の同期タイプがこのターゲットの対象かどうかを判定する
	* @param type
	*/
	public abstract boolean checkSyncType(SyncType type);

	/**
     * 起動時検出分<br/>
     * Sync process request at startup
     *
     * @return
     */
	public abstract boolean checkNeedStartUpSync();

	/**
	 * 起動時に同期処理を実行する際の処理遅延時間 (意味なし。０でよい)<br/>
	 * (meanigles, return zero)
     *
     * Latency
     * @return
     */
	public abstract int getStartUpSyncDelay();

	/**
     * サスペンドから復帰時の処理は必要かどうかを返す<br/>
     * If it returns true, the resume process that does not use the schedule setting<br/>
     * is called immediately after booting.
     *
     * @return
     */
	public abstract boolean checkNeedResumeSync();

	/**
     * サスペンドから復帰時に同期を実行する時の処理遅延時間 (意味なし。０でよい)<br/>
     * (meanigles, return zero)
     *
     * Latency
     * @return
     */
	public abstract int getResumeSyncDelay();

	/**
     * スケジュールによる定期同期を実行させるかどうかを返す管理<br/>
     * This routine is periodically called，if this is true.<br/>
     *
     * @return
     */
	public abstract boolean checkNeedScheduledSync();

	/**
     * スケジュールによる定期同期での遅延時間 (意味なし。０でよい)<br/>
     * (meanigles, return zero)
     *
     * Latency
     * @return
     */
	public abstract int getScheduleDelay();

	/**
     * 最小同期実行間隔 <br/>
     * Minimum synchronization interval
     *
     * @return
     */
	public abstract int getMinExecuteIntegval();

	/**
	 * 管理データを消去する
	 * @return
	 */
	public abstract boolean clearData();

}
