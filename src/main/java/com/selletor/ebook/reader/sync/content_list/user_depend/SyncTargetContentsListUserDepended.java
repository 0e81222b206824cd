/*
 * Sync target for CONTENTSLIST_USER_DEPEND that hands the actual work to sync tools taken from the
 * purchase contents manager. setManager must run first, because it stores the manager and fetches
 * those tools. canSyncCondition and requestSync both depend on the tools. requestSync asks the
 * tools whether sync is allowed. If so, it starts the user-depended sync and turns the manager's
 * result into a SyncTargetBase.Result for the listener; if not, it reports RESULT_NG_BAD_CONDITION
 * at once. This target never runs at startup, on resume or on a schedule.
 */
package com.selletor.ebook.reader.sync.content_list.user_depend;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager.ContentsManagerUserDependedSyncResultListener;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncManager.SyncManagerRequestInterface;
import com.selletor.ebook.reader.sync.SyncTargetBase;

/**
 * コンテンツリストの同期機能を提供するクラス
 */
public class SyncTargetContentsListUserDepended implements SyncTargetBase {
	
	/**
     * コンテンツマネージャ.
     */
	private volatile MGPurchaseContentsManager mCmgr;
	
	/**
	 * Fetched once in setManager; volatile so the value set there is seen by whichever thread
	 * later calls canSyncCondition or requestSync.
	 */
	private volatile MGPurchaseContentsManager.ContentsManagerToolsForSync mSyncTools;

	/**
	 * 指定の同期タイプがこのターゲットの対象かどうかを判定する
	 *
	 * @param type
	 *         <br/>
	 *         TRUE : CONTENTSLIST_USER_DEPEND </br>
	 *         FALSE : other types <br/>
	 */
	@Override
	public boolean checkSyncType(SyncType type){
		//ユーザ依存コンテンツリスト同期かどうかを判定する
		return (type == SyncType.CONTENTSLIST_USER_DEPEND);
	}
	
	@Override
	public boolean checkNeedStartUpSync(){
		//起動時は実行しない
		return false;
	}

	@Override
	public int getStartUpSyncDelay(){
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
    
	/**
     * スケジュールによる定期同期を実行させるかどうか
     */
	@Override
	public boolean checkNeedScheduledSync(){
		/**
		 * スケジュールによる定期同期は未対応
		 */
		return false;
	}

	@Override
	public int getScheduleDelay(){
		/**
		 * (意味なし。０でよい)
		 */
		return 0;
	}

	@Override
	public int getMinExecuteIntegval() {
		/**
		 *（意味なし。０でよい)
		 */
		return 0;
	}

	
	/**
	 * ユーザ依存同期が実行可能かどうかをコンテンツマネージャに問い合わせる<br/>
	 *
	 * Returns true when the contents manager allows the user depended sync.
	 *
	 * @return
	 */
	@Override
	public boolean canSyncCondition() {
		// The contents manager's tools decide; calling this before setManager throws
		// NullPointerException because mSyncTools is still null.
		return mSyncTools.canUserDependedSync();
	}

	/**
	 * background synchronizing request(Network Mode).
	 *
	 * @param type syncType done synchronization
	 * @param listener completed synchronization listener
	 */
	@Override
	public void requestSync(SyncType type, SyncTargetListener listener) {
		/**
		 * 同期実行リクエストに応じて同期を実行する。
		 */
		if(canSyncCondition()){
			//同期処理はマネージャ側に任せる
			doContentsListUserDependedSync(listener);
		}
		else{
			// No server request is made on this path, so the response passed is null.
			listener.onFinishResult(Result.RESULT_NG_BAD_CONDITION,null);
		}
	}

	/**
	 * SyncTargetにdependするクラス登録を行う
	 * ※ここでセットされているクラスはnullの可能性もあるので注意<br/>
	 * Register other class dependencies SyncTarget<br/>
	 *
	 *
	 * @param flmgr
	 * @param cmgr
	 * @param dbmgr
	 * @param accmgr
	 * @param network
	 * @param dlmgr
	 * @param dlsmgr
	 * @param syncmgr
	 * @param did
	 */
	@Override
	public void setManager(MGFileManager flmgr,
			MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
			MGAccountManager accmgr, NetworkConnection network,
			MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr,
			SyncManager syncmgr, String did) {
		mCmgr = cmgr;
		// cmgr is dereferenced at once, so a null manager throws NullPointerException here.
		mSyncTools = mCmgr.getContentsMangerToolsForSync();
	}
	
	/**
	 * No implement this function<br/>
	 *
	 * @param mgr
	 */
	@Override
	public void setSyncManagerRequestInterface(
			SyncManagerRequestInterface mgr) {
		//何もしない
	}

	/**
	 * There is no managed data to clear, so this always reports false.
	 */
	@Override
	public boolean clearData() {
		/**
		 * 管理データなし
		 */
		return false;
	}
	
	private void doContentsListUserDependedSync(final SyncTargetListener listener){
		
		// The listener is called from the tools' result callback, not before this method returns.
		mSyncTools.requestUserDependedSync(new ContentsManagerUserDependedSyncResultListener() {		
			@Override
			public void onResult(ContentsManagerUserDependedSyncResultListener.Result result, MGResponse res) {
				// Each of the five manager results maps to the SyncTargetBase.Result constant of
				// the same name, and the server response is passed through unchanged.
				switch (result){
				case RESULT_OK :
					listener.onFinishResult(SyncTargetBase.Result.RESULT_OK, res);
					break;
				case RESULT_OK_NOUPDATE : 
					listener.onFinishResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, res);
					break;
				case RESULT_NG_WITH_DATABASE :
					listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, res);
					break;
				case RESULT_NG_WITH_NETWORK :
					listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, res);
					break;
				case RESULT_NG :
					listener.onFinishResult(SyncTargetBase.Result.RESULT_NG, res);
					break;
				}
			}
		});
	}
}
