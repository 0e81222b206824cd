/*
 * Runs the content sync by chaining two child syncs. requestSync checks the preconditions, then
 * runs the bookshelf sync. If that succeeds, it runs the contents-info sync, merges the two
 * results and maps them through sendMessage onto the caller's SyncTargetBase listener. Both
 * children are created lazily, get the managers injected through setManager, and share one
 * cancellable that asks the request interface for cancellation of the CONTENT type. setManager and
 * setSyncManagerRequestInterface are expected before requestSync, because the precondition check
 * and the children read those fields.
 */
package com.selletor.ebook.reader.sync.contents;

import android.util.Log;

import com.selletor.ebook.reader.bookshelf.ShelfState;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncTargetBase;
import com.selletor.ebook.reader.sync.contents.bookshelf.BookShelfSync;
import com.selletor.ebook.reader.sync.contents.contentsinfo.ContentsInfoSync;

/**
 * Handles only SyncConfig.SyncType.CONTENT. Its listener results are its own enum and are
 * translated into SyncTargetBase.Result before they leave the class.
 */
public class SyncTargetContents implements SyncTargetBase {
    private volatile MGFileManager mFlmgr;
    private volatile MGDatabaseManager mDbmgr;
    private volatile MGAccountManager mAccmgr;
    private volatile MGDownloadManager mDlmgr;
    private volatile MGDownloadServiceManager mDlsmgr;
    private volatile MGPurchaseContentsManager mCtmgr;
    private volatile SyncManager mSyncmgr;
    private volatile NetworkConnection mNetwork;
    private volatile SyncManager.SyncManagerRequestInterface mRequestInterface;
    private volatile BookShelfSync mBookShelfSync;
    private volatile ContentsInfoSync mContenInfoSync;
    private volatile String mDeviceId;
    /**
     * Start-up delay in seconds, returned by getStartUpSyncDelay. Zero means sync on start-up is
     * not deferred.
     */
    private final static int SYNC_DELAY_ONSTARTUP = 0;//同期の遅延 0秒@ 起動時
    private final static int SYNC_DELAY_ONRESUME = 8;//同期の遅延 8秒@復帰時
    /**
     * Minimum interval between executions in milliseconds: 1000 * 60 = 60000, one minute.
     */
    private final static int FORCE_EXECUTE_INTERVAL = 1000 * 60;

    /**
     * Shared by both child syncs. It is evaluated on each call, so a cancellation requested after
     * the children were created is still seen.
     */
    private final MGTaskManager.Cancellable mSyncCancellable = new MGTaskManager.Cancellable() {
        @Override
        public boolean isTaskCancelled() {
            return isContentSyncCanceled();
        }
    };

    /**
     * Contract the two child syncs follow. setManager feeds them the same managers plus two fixed
     * strings, isChanged chooses between startPushSync and startSync, and results come back
     * through a SyncListener.
     */
    public interface SyncTargetContentsChild {
        void setManager(MGFileManager flmgr, MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr, MGAccountManager accmgr,
                        NetworkConnection network, MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr, SyncManager syncmgr, String deviceId,
                        String appcode,String appver);
        boolean clearData();
        void startPushSync(SyncListener listener);
        void startSync(SyncListener listener);
        void setCancellable(MGTaskManager.Cancellable cancellable);
        boolean isChanged();
    }

    /**
     * Result channel of a child sync. The listener passes itself as the first argument, and
     * errorResponse may be null, as in the cancelled paths below.
     */
    public interface SyncListener {
        enum Result{
            RESULT_OK,//同期終了
            RESULT_OK_NOUPDATE,//端末＜＞サーバで差分なし
            RESULT_NG,//同期失敗
            RESULT_NG_WITH_NETWORK,//通信失敗
            RESULT_NG_WITH_APPLY_DATABASE,//同期結果のデータベース反映失敗
            RESULT_NG_WITH_READ_DATABASE,//同期データ作成のためのデータベース読み取り失敗
        }
        void onSyncResult(SyncListener listener, Result result ,MGConnectionManager.MGResponse errorResponse);

    }

    @Override
    public boolean checkSyncType(SyncConfig.SyncType synctype) {
        if (synctype == SyncConfig.SyncType.CONTENT){
            return true;
        }

        return false;
    }

    @Override
    public void requestSync(SyncConfig.SyncType synctype,final SyncTargetListener listener) {
        Log.i("PUBLIS", "SyncTargetContents#checkAndRequestSync() start");
        // A failed precondition is reported as RESULT_NG_BAD_CONDITION with no response, and
        // neither child runs.
        if (!checkConditionCanSync()){
            //同期完了
            Log.i("PUBLIS", "SyncTargetContents#checkAndRequestSync() bad condition");
            listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION,null);
            return;
        }

        doBookshelfSync(new SyncListener() {
            @Override
            public void onSyncResult(final SyncListener l,
                                     final SyncListener.Result resultBookshelfSync,
                                     final MGConnectionManager.MGResponse errorResponse) {
                switch (resultBookshelfSync) {
                    case RESULT_OK_NOUPDATE:
                    case RESULT_OK:
                        //コンテンツ情報同期実行
                        doContentsInfoSync(new SyncListener() {
                            @Override
                            public void onSyncResult(SyncListener l,
                                                          SyncListener.Result resultContentInfoSync,
                                                          MGConnectionManager.MGResponse errorResponse) {

                                switch(resultContentInfoSync){
                                    case RESULT_OK_NOUPDATE:
                                    case RESULT_OK:
                                        // NOUPDATE is reported only when both stages report no
                                        // difference. For example, bookshelf NOUPDATE plus
                                        // contents-info OK gives OK, while NOUPDATE plus NOUPDATE
                                        // gives NOUPDATE.
                                        if (resultBookshelfSync == SyncListener.Result.RESULT_OK_NOUPDATE && resultContentInfoSync == SyncListener.Result.RESULT_OK_NOUPDATE){
                                            sendMessage(SyncListener.Result.RESULT_OK_NOUPDATE,listener,errorResponse);
                                        }else {
                                            sendMessage(SyncListener.Result.RESULT_OK,listener,errorResponse);
                                        }
                                        break;
                                    default:
                                        // A failed contents-info stage passes its own failure
                                        // through, even though the bookshelf stage succeeded.
                                        sendMessage(resultContentInfoSync,listener,errorResponse);
                                        break;
                                }
                            }
                        });
                        break;
                    default:
                        // A failed bookshelf stage skips contents-info entirely. For example,
                        // RESULT_NG_WITH_NETWORK goes straight to sendMessage and reaches the
                        // caller as RESULT_NG_WITH_NETWORK.
                        sendMessage(resultBookshelfSync,listener,errorResponse);
                        break;
                }

                Log.i("PUBLIS", "SyncManager#reuestStartSync() end sync type=CONTENT, isRequestSyncBothSyncTypes()=" + mSyncmgr.isRequestSyncBothSyncTypes());
                // Runs once the bookshelf callback has finished its switch, whatever the bookshelf
                // result was. It does not wait for the contents-info listener, and it then asks
                // the SyncManager to start the MAGAZINE_SHELF sync as a user action.
                if(mSyncmgr.isRequestSyncBothSyncTypes()){
                    final boolean userAction = true;
                    mSyncmgr.requestStartSync(SyncConfig.SyncType.MAGAZINE_SHELF, userAction);
                }
            }
        });
    }

    @Override
    public void setManager(MGFileManager flmgr,
                           MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
                           MGAccountManager accmgr, NetworkConnection network,
                           MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr,
                           SyncManager syncmgr, String did) {
        mCtmgr = cmgr;
        mDbmgr =dbmgr;
        mAccmgr = accmgr;
        mDlmgr = dlmgr;
        mDlsmgr = dlsmgr;
        mFlmgr = flmgr;
        mNetwork = network;
        mSyncmgr = syncmgr;
        mDeviceId = did;
    }

    @Override
    public void setSyncManagerRequestInterface(
            SyncManager.SyncManagerRequestInterface requestInterface) {

        mRequestInterface = requestInterface;
    }

    @Override
    public boolean checkNeedStartUpSync() {
        if (mAccmgr.getAccount() != null){
            return true;
        }
        return false;
    }

    @Override
    public boolean checkNeedScheduledSync() {
        if (mAccmgr.getAccount() != null){
            return true;
        }
        return false;
    }

    @Override
    public int getScheduleDelay() {
        initBookshelfSync();
        //同期の遅延を秒指定
        return mBookShelfSync.getSyncInterval();
    }

    @Override
    public int getStartUpSyncDelay() {
        //同期の遅延を秒指定
        return SYNC_DELAY_ONSTARTUP;
    }

    @Override
    public int getResumeSyncDelay() {
        //同期の遅延を秒指定
        return SYNC_DELAY_ONRESUME;
    }

    /**
     * Checks for cancellation first and reports it as RESULT_NG_WITH_APPLY_DATABASE, which
     * sendMessage turns into RESULT_NG_WITH_DATABASE. Otherwise, when the child reports a change,
     * startPushSync is used instead of startSync.
     */
    private void doBookshelfSync(SyncListener listener) {
        if (isContentSyncCanceled()) {
            Log.d("PUBLIS", "SyncTargetContents#doBookshelfSync() isCancelled!");
            listener.onSyncResult(listener, SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, null);
            return;
        }

        initBookshelfSync();
        if(mBookShelfSync.isChanged())
            mBookShelfSync.startPushSync(listener);
        else
            mBookShelfSync.startSync(listener);

    }
    /**
     * Drives the same bookshelf child as doBookshelfSync, with the same cancellation result and
     * the same push-or-sync choice.
     */
    private void doMagazineshelfSync(SyncListener listener) {
        if (isContentSyncCanceled()) {
            Log.d("PUBLIS", "SyncTargetContents#doBookshelfSync() isCancelled!");
            listener.onSyncResult(listener, SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, null);
            return;
        }

        initBookshelfSync();
        if(mBookShelfSync.isChanged())
            mBookShelfSync.startPushSync(listener);
        else
            mBookShelfSync.startSync(listener);

    }

    /**
     * Same cancel-then-choose pattern as the bookshelf stage, applied to the contents-info child.
     */
    private void doContentsInfoSync(SyncListener listener) {
        Log.i("PUBLIS", "SyncTargetContents#doContentsInfoSync() start");
        if (isContentSyncCanceled()) {
            Log.d("PUBLIS", "SyncTargetContents#doContentsInfoSync() isCancelled!");
            listener.onSyncResult(listener, SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, null);
            return;
        }
        initContentsInfoSync();
        if(mContenInfoSync.isChanged())
            mContenInfoSync.startPushSync(listener);
        else
            mContenInfoSync.startSync(listener);
    }

    /**
     * Collapses the child results into the outer result set. Both database failures become
     * RESULT_NG_WITH_DATABASE, and RESULT_NG, network failures and any other value become
     * RESULT_NG_WITH_NETWORK. errorResponse is passed through unchanged.
     */
    private void sendMessage(SyncListener.Result result,SyncTargetListener listener,MGConnectionManager.MGResponse errorResponse) {
        switch (result) {
            case RESULT_OK:
                Log.d("PUBLIS", "SyncTargetContents#sendMessage() send RESULT_OK");
                listener.onFinishResult(SyncTargetBase.Result.RESULT_OK, errorResponse);
                break;
            case RESULT_OK_NOUPDATE:
                Log.d("PUBLIS", "SyncTargetContents#sendMessage() send RESULT_OK_NOUPDATE");
                listener.onFinishResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, errorResponse);
                break;
            case RESULT_NG_WITH_READ_DATABASE:
            case RESULT_NG_WITH_APPLY_DATABASE:
                Log.d("PUBLIS", "SyncTargetContents#sendMessage() send database error");
                listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, errorResponse);
                break;
            case RESULT_NG_WITH_NETWORK:
            case RESULT_NG:
            default:
                Log.d("PUBLIS", "SyncTargetContents#sendMessage() send error");
                listener.onFinishResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, errorResponse);
                break;
        }
    }


    /**
     * Checks run in order and stop at the first blocker: shelf edit mode, a running MAIN_SHELF or
     * DOWNLOAD_CONTENT_ALL sync, no account, then a contents list update, a pending network auth
     * or a paused request interface. The last check needs the request interface to be set.
     */
    private boolean checkConditionCanSync(){
        if (ShelfState.isEditMode()) {
            //編集モード中
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() editing book shelf");
            return false;
        }else if (mSyncmgr.isSync(SyncConfig.SyncType.MAIN_SHELF) || mSyncmgr.isSync(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)){
            return false;
        }else if (mAccmgr.getAccount() == null){
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() not set account");
            return false;
        }else if (mCtmgr.isContentsListUpdating() || mNetwork.isDoAuth() || mRequestInterface.isPause()){
            return false;
        }

        return true;
    }

    @Override
    public boolean checkNeedResumeSync() {
        if (mAccmgr.getAccount() != null){
            return true;
        }
        return false;
    }

    @Override
    public boolean canSyncCondition() {
        return checkConditionCanSync();
    }

    /**
     * 最小同期間隔を保証させたい場合、
     * その間隔をミリ秒で返却すること
     */
    @Override
    public int getMinExecuteIntegval() {
        return FORCE_EXECUTE_INTERVAL;
    }

    @Override
    public boolean clearData() {
        initBookshelfSync();
        initContentsInfoSync();
        mBookShelfSync.clearData();
        mContenInfoSync.clearData();
        return true;
    }

    /**
     * Builds the child once, on first use, from the managers present at that moment, and attaches
     * the shared cancellable. Later calls return the same instance.
     */
    private BookShelfSync initBookshelfSync(){
        if (mBookShelfSync == null) {
            mBookShelfSync = new BookShelfSync();
            mBookShelfSync.setManager(
                    mFlmgr,
                    mCtmgr,
                    mDbmgr,
                    mAccmgr,
                    mNetwork,
                    mDlmgr,
                    mDlsmgr,
                    mSyncmgr,
                    mDeviceId,
                    "TSBA01A",
                    "1.3.5");
            mBookShelfSync.setCancellable(mSyncCancellable);
        }
        return mBookShelfSync;
    }

    /**
     * Same lazy construction as initBookshelfSync, with the same managers, strings and
     * cancellable.
     */
    private ContentsInfoSync initContentsInfoSync(){
        if (mContenInfoSync == null) {
            mContenInfoSync = new ContentsInfoSync();
            mContenInfoSync.setManager(
                    mFlmgr,
                    mCtmgr,
                    mDbmgr,
                    mAccmgr,
                    mNetwork,
                    mDlmgr,
                    mDlsmgr,
                    mSyncmgr,
                    mDeviceId,
                    "TSBA01A",
                    "1.3.5");
            mContenInfoSync.setCancellable(mSyncCancellable);
        }
        return mContenInfoSync;
    }

    private boolean isContentSyncCanceled() {
        // Before setSyncManagerRequestInterface has been called, nothing counts as cancelled.
        return mRequestInterface == null ? false : mRequestInterface.isSyncTaskCancel(SyncConfig.SyncType.CONTENT);
    }
}
