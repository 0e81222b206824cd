/*
 * Runs background synchronization for each SyncType: a request is checked for support, the startup
 * gate, offline status, target condition, network and a minimum interval since the last successful
 * run, and then either starts at once on its own low-priority thread or is rescheduled on a
 * single-threaded scheduled executor. Running jobs sit in mTaskList and pending delayed ones in
 * mScheduledSyncTarget, both keyed by type and guarded by the manager's monitor, while success
 * timestamps in mLastExecutedTimes drive the interval math. Outcomes reach observers through
 * SyncNotify, posted to the Handler made in the constructor. setManager must come before start,
 * and the startup sync waits for the contents manager to report the last page of its list.
 */
package com.selletor.ebook.reader.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ContentsListReceivedInfo;
import com.selletor.ebook.reader.common.ObserverNotificationInfo.ObserverType;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncNotifyData.Result;
import com.selletor.ebook.reader.sync.SyncNotifyData.State;
import com.selletor.ebook.reader.sync.SyncTargetBase.SyncTargetListener;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SyncManager {
    /**
     * Holds a type from the moment requestStartSync starts its thread until the target's finish
     * callback or a pre-start cancel removes it, so containsKey is what isSync, clearSyncData and
     * the duplicate-request check treat as a sync in progress.
     */
    private final HashMap<SyncType, SyncTask> mTaskList;
    private final Handler mHandler;
    private final ScheduledExecutorService mScheduledExecutorService;
    /**
     * Holds at most one pending future per type in the normal flow, because
     * requestStartSyncDelayed cancels an unexpired one before scheduling and the scheduled
     * runnable removes its own entry before it starts the sync.
     */
    private final HashMap<SyncType, ScheduledFuture<Void>> mScheduledSyncTarget;
    /**
     * Wall-clock milliseconds of the last run that finished RESULT_OK or RESULT_OK_NOUPDATE;
     * failed runs leave it untouched, and clearSyncData writes 0, which calcDiffWithInterval
     * treats the same as a missing entry.
     */
    private final HashMap<SyncType, Long> mLastExecutedTimes;
    private final Context mContext;

    private volatile MGFileManager mFlmgr;
    private volatile MGPurchaseContentsManager mCtmgr;
    private volatile MGDatabaseManager mDbmgr;
    private volatile MGAccountManager mAccmgr;
    private volatile NetworkConnection mNetwork;
    private volatile MGDownloadManager mDlmgr;
    private volatile MGDownloadServiceManager mDlsmgr;
    private volatile String mDeviceId;

    /**
     * Starts true, so a target polling isPause through mSyncManagerRequestInterface sees a paused
     * manager until start or resume runs.
     */
    private volatile boolean mIsPause = true;
    /**
     * Set only by the contents-list observer; while false, preCheckCanSync refuses targets that
     * need startup or resume sync, and resume skips doResumeSync.
     */
    private volatile boolean mAlreadyStartUp = false; // 起動時の同期を開始済みか
    private final SyncNotify mSyncNotify;

    private boolean mRequestSyncBothSyncTypes = false;

    /**
     * RESULT_ALREDY_STARTED is returned when the pending future for the type cannot be cancelled,
     * and RESULT_NG_NOT_SUPPORTED is also what a shut-down executor yields, because the initial
     * value is kept on that path.
     */
    public static enum RequestSyncDelayedResult {
        RESULT_OK,
        RESULT_ALREDY_STARTED,
        RESULT_NG_NOT_SUPPORTED
    }

    /**
     * Pairs a sync thread's FutureTask with its runnable, so cancel can both interrupt the future
     * and ask the runnable whether it already started; mIsCancelled is set by cancel and read by
     * targets through isSyncTaskCancel.
     */
    private class SyncTask {
        private final FutureTask<Void> mFutureTask;
        private final SyncRunnable mSyncRunnable;
        private boolean mIsCancelled = false;

        public SyncTask(FutureTask<Void> futureTask, SyncRunnable syncRunnable) {
            mFutureTask = futureTask;
            mSyncRunnable = syncRunnable;
        }

        public FutureTask<Void> getFutureTask() {
            return mFutureTask;
        }

        public SyncRunnable getSyncRunnable() {
            return mSyncRunnable;
        }

        public void setSyncTaskCancel() {
            mIsCancelled = true;
        }

        public boolean isSyncTaskCancel() {
            return mIsCancelled;
        }
    }

    /**
     * Given to each target in requestStartSync so a running target can poll cancellation and
     * pause. isCanceled reads the FutureTask's own state and relies on a task being registered for
     * the type, which holds while that type's sync runs; isSyncTaskCancel reads the flag set by
     * cancel and answers false when nothing is registered.
     */
    private final SyncManagerRequestInterface mSyncManagerRequestInterface = new SyncManagerRequestInterface() {
        @Override
        public boolean isCanceled(SyncType type) {
            boolean isCanceled;
            synchronized (SyncManager.this) {
                SyncTask task = mTaskList.get(type);
                FutureTask<Void> futureTask = task.getFutureTask();
                isCanceled = futureTask.isCancelled();
            }
            return isCanceled;
        }

        @Override
        public boolean isSyncTaskCancel(SyncType type) {
            boolean isCanceled = false;
            synchronized (SyncManager.this) {
                SyncTask syncTask = mTaskList.get(type);
                if (syncTask != null && syncTask.isSyncTaskCancel()) {
                    isCanceled = true;
                }
            }
            return isCanceled;
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public boolean isPause() {
            return mIsPause;
        }
    };

    /**
     * new Handler() binds to the calling thread's Looper, so this must be built on a Looper thread
     * and every observer notification is delivered there. The executor has a single thread at
     * minimum priority, so delayed requests of all types run one after another.
     */
    public SyncManager(Context c) {
        mContext = c;
        mSyncNotify = new SyncNotify();
        mTaskList = new HashMap<SyncType, SyncTask>(SyncConfig.getSyncTargetCount());
        mHandler = new Handler();

        mScheduledSyncTarget = new HashMap<SyncType, ScheduledFuture<Void>>(
                SyncConfig.getSyncTargetCount());
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                th.setPriority(Thread.MIN_PRIORITY);
                return th;
            }
        });

        mLastExecutedTimes = new HashMap<SyncType, Long>(SyncConfig.getSyncTargetCount());
    }

    /**
     * Stores the collaborators and device id, then hands them and this manager to every configured
     * target; must run before start, which registers on mCtmgr, and before any sync request.
     */
    public void setManager(MGFileManager flmgr, MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
            MGAccountManager accmgr, NetworkConnection network, MGDownloadManager dlmgr, MGDownloadServiceManager dlsmgr, String did) {
        mCtmgr = cmgr;
        mDbmgr = dbmgr;
        mAccmgr = accmgr;
        mDlmgr = dlmgr;
        mDlsmgr = dlsmgr;
        mFlmgr = flmgr;
        mNetwork = network;
        mDeviceId = did;

        initSyncTargets();
    }

    private void initSyncTargets() {
        // SyncManagerとManagerをSync対象クラスに設定
        for (SyncType i : SyncType.values()) {
            // SyncConfig may return null for a type; such types get no managers here and
            // checkRequestSupport rejects them later.
            SyncTargetBase syncTarget = SyncConfig.getSyncTarget(i);
            if (syncTarget != null) {
                syncTarget.setManager(mFlmgr, mCtmgr, mDbmgr, mAccmgr, mNetwork, mDlmgr, mDlsmgr, this, mDeviceId);
            }
        }
    }

    /**
     * Unpauses, and until the startup sync has begun, registers an observer on the contents
     * manager that fires doStartUpSync once and then removes itself.
     */
    public void start() {
        mIsPause = false;
        // 最初だけObserverにリスナー設定
        if (!mAlreadyStartUp) {
            mCtmgr.addObserver(new Observer() {
                @Override
                public void update(Observable object, Object data) {
                    if (!mAlreadyStartUp) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                        if (info.mObserverType == ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            ContentsListReceivedInfo cinfo =
                                    info.mContentsListReceivedInfo;
                            // Only a notification for the last page with a response code accepted
                            // by this test triggers the startup sync; anything else is ignored and
                            // the observer stays registered for the next notification.
                            if (cinfo.mIsLastPageReceived &&
                                    cinfo.mResponse != 7 &&
                                    (cinfo.mResponse == 0 ||
                                    cinfo.mResponse == 3)) {
                                // Deregistering and setting the flag before doStartUpSync keeps
                                // later list notifications from running the startup sync again.
                                mCtmgr.deleteObserver(this);
                                mAlreadyStartUp = true;
                                doStartUpSync();
                            }
                        }
                    }
                }
            });
        }
    }

    public synchronized boolean isSync(SyncType type) {
        return mTaskList.containsKey(type);
    }

    /**
     * 同期要求とNotify受信のObserverを設定する.
     * @param type 同期のタイプ
     * @param observer NotifyをうけるObserver
     * @return true:成功
     */
    public synchronized boolean requestStartSyncAndAddObserver(final SyncType type, Observer observer) {
        // The observer is registered before the request so it receives the notifications that
        // request posts, ALREDY_STATED and BADCONDITION included; for an unsupported type it is
        // not registered at all.
        boolean ret;

        if (!checkRequestSupport(type)) {
            Log.e("PUBLIS", "SyncManager#requestStartSyncAndAddObserver() not supported this type=" + type);
            ret = false;
        } else {
            addObserver(observer, type);
            ret = requestStartSync(type);
        }
        return ret;
    }

    /**
     * 同期タスクを生成してスレッドを開始する.実際の同期処理は別スレッドで行われます.<br>
     * 既に同じtypeが開始されている場合はRESULT_NG_ALREDY_STATEDを、現在の状態で同期処理が行えない場合は
     * RESULT_NG_BADCONDITIONをnotifyObserversで通知し、trueを返します.
     * @param type 同期の種類
     * @return false：対応していない種類の場合
     */
    public synchronized boolean requestStartSync(final SyncType type) {
        return requestStartSync(type, false);
    }

    /**
     * 同期タスクを生成してスレッドを開始する.実際の同期処理は別スレッドで行われます.<br>
     * 既に同じtypeが開始されている場合はRESULT_NG_ALREDY_STATEDを、現在の状態で同期処理が行えない場合は
     * RESULT_NG_BADCONDITIONをnotifyObserversで通知し、trueを返します.
     * @param type 同期の種類
     * @param forceIgnoreInterval true：インターバルのチェックを行わず強制的に行う false：通常通りチェックして受け付け判断
     * @return false：対応していない種類の場合
     */
    public synchronized boolean requestStartSync(final SyncType type, boolean forceIgnoreInterval) {
        // Any supported type returns true whatever happens; the real outcome goes to observers.
        // Checks run in order: already running gives SYNC_START with ALREDY_STATED, a failed
        // precheck gives SYNC_END with BADCONDITION and no retry, a failed condition check
        // schedules a retry and then reports BADCONDITION, and otherwise a thread starts.
        boolean ret = false;

        if (!checkRequestSupport(type)) {
            Log.e("PUBLIS", "SyncManager#requestStartSync() not supported this type=" + type);
        } else {
            Log.i("PUBLIS", "SyncManager#reuestStartSync() start type=" + type
                    + " forceIgnoreInterval=" + forceIgnoreInterval);

            if (mTaskList.containsKey(type)) {
                // すでに同期作業が開始されている場合
                notifyObservers(type, State.SYNC_START, Result.RESULT_NG_ALREDY_STATED, null);
                ret = true;
            } else if (!preCheckCanSync(type)) {
                // 同期が行えない状態の場合
                notifyObservers(type, State.SYNC_END, Result.RESULT_NG_BADCONDITION, null);
                ret = true;
            } else {
                SyncTargetBase syncTarget = SyncConfig.getSyncTarget(type);
                syncTarget.setSyncManagerRequestInterface(mSyncManagerRequestInterface);

                if (!checkConditionCanSync(type, forceIgnoreInterval)) {
                    Log.i("PUBLIS", "SyncManager#reuestStartSync() bad condition type=" + type);

                    // インターバルなどで条件があわない場合は次回実行予定を作成.
                    int diff = calcDiffWithInterval(type, 0);
                    // diff is the seconds left of the interval: last success 100 s ago with a 300
                    // s interval gives 200, so requestStartSyncDelayed(type, 0) is stretched to
                    // about 200 s by calcDelayWithInterval. A diff of 0 or less means the network
                    // or the target condition failed, so a retry is queued only if the target
                    // wants scheduled sync.
                    if (diff <= 0) {
                        // 実行時間だけど条件が合わない(通信状態やオフライン)
                        checkAndRequestSyncDelayed(type);
                    } else {
                        // インターバル時間以内
                        this.requestStartSyncDelayed(type, 0);
                    }

                    notifyObservers(type, State.SYNC_END, Result.RESULT_NG_BADCONDITION, null);
                    ret = true;
                } else {
                    SyncRunnable runnable = new SyncRunnable(type);
                    FutureTask<Void> task = new FutureTask<Void>(runnable, (Void)null);
                    SyncTask syncTask = new SyncTask(task, runnable);
                    // Each sync gets its own thread rather than the scheduled executor, so a long
                    // sync does not occupy the single executor thread that delayed requests of
                    // other types need.
                    Thread th = new Thread(task);
                    // The entry is stored before the thread starts, so SyncRunnable.run, checking
                    // mTaskList under the same monitor, finds it unless cancel has already removed
                    // it.
                    mTaskList.put(type, syncTask);
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * 現時点でインターバルの条件をクリアしているかを検査する.
     * @param type 同期の種類
     * @param delay 遅延
     * @return true はインターバルの条件をクリアしている
     */
    private boolean checkInterval(SyncType type, int delay) {
        // A type that never succeeded passes without computing a diff. Otherwise it passes only
        // when diff is 0 or less; a delay of 60 asks whether the interval will have elapsed 60 s
        // from now.
        boolean ret = true;

        Long lastTime = mLastExecutedTimes.get(type);
        if (lastTime != null) {
            // 遅延時間も考慮してインターバル経過までの残り時間を求める
            int diff = calcDiffWithInterval(type, delay);

            if (diff > 0) {
                // 現時点ではインターバルの条件を満たしていない
                ret = false;
                Log.d("PUBLIS", "SyncManager#checkInterval() return false delayed=" + delay
                        + " diff=" + calcDiffWithInterval(type, delay));
            }
        }

        if (ret == true) {
            Log.d("PUBLIS", "SyncManager#checkInterval() return true");
        }
        return ret;
    }

    /**
     * 同期を開始する前の事前チェック.
     * @param type 同期の種類
     * @return trueの場合はこのあとの同期開始前チェックを行う
     */
    private boolean preCheckCanSync(final SyncType type) {
        // Failures here produce no retry, unlike checkConditionCanSync failures in
        // requestStartSync. The startup gate covers targets that need startup or resume sync until
        // mAlreadyStartUp is set; the offline check then applies to every type.
        boolean ret = false;
        SyncTargetBase syncTarget = SyncConfig.getSyncTarget(type);
        if (syncTarget == null) {
            Log.e("PUBLIS", "SyncManager#preCheckCanSync() target=null");
        } else if (((syncTarget.checkNeedStartUpSync() || syncTarget.checkNeedResumeSync())
                && !mAlreadyStartUp)) {
            // 起動時の同期が開始されるまで同期不可
            Log.e("PUBLIS", "SyncManger#preCheckCanSync() not start up");
        } else if (MGConnectionManager.getOfflineStatus() == true) {
            // オフライン時は同期不可
            Log.e("PUBLIS", "SyncManager#preCheckCanSync() offline=" + type);
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * 同期を開始するか判定する.
     * @param type 同期の種類
     * @param forceIgnoreInterval インターバルチェックを無視して実行
     * @return trueの場合同期可能
     */
    private boolean checkConditionCanSync(final SyncType type, boolean forceIgnoreInterval) {
        // Stops at the first failure: the target's own condition, then connectivity through
        // mNetwork, then the interval unless forced. The non-null target is guaranteed on the
        // requestStartSync path because preCheckCanSync ran first.
        boolean ret = false;
        SyncTargetBase syncTarget = SyncConfig.getSyncTarget(type);

        if (!syncTarget.canSyncCondition()) {
            Log.e("PUBLIS", "SyncManger#checkCoditionCanSync() target fail");
        } else if (!mNetwork.checkConnection(mContext)) {

            Log.e("PUBLIS", "SyncManger#checkCoditionCanSync() network fail");
        } else if (!forceIgnoreInterval && !checkInterval(type, 0)) {

            Log.e("PUBLIS", "SyncManger#checkCoditionCanSync() interval fail");
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * 同期対象がスケジュール同期を必要とする場合は遅延実行を登録する.
     * @param type 同期の種類
     * @return 遅延実行を登録した場合true
     */
    private boolean checkAndRequestSyncDelayed(SyncType type) {
        // Only targets that ask for scheduled sync are requeued, with their own schedule delay,
        // which calcDelayWithInterval lengthens to the remaining interval if that is longer.
        // Called after every finished or pre-start-cancelled sync, so periodic types keep a next
        // run queued.
        boolean ret = false;
        SyncTargetBase syncTarget = SyncConfig.getSyncTarget(type);
        if (syncTarget.checkNeedScheduledSync()) {
            int delay = syncTarget.getScheduleDelay();
            this.requestStartSyncDelayed(type, delay);
            ret = true;
        }

        return ret;
    }

    /**
     * 最終同期実行時間を考慮した調整後の遅延時間（秒）を計算する.
     * @param type 同期の種類
     * @param delay 追加で待たせたい指定遅延時間（秒）
     * @return 計算結果
     */
    private int calcDelayWithInterval(final SyncType type, int delay) {
        // temp is the interval time still left now; the larger of it and the delay is returned.
        // Example with 400 s left: delay 0 gives 400; delay 100 gives 400.
        // With 50 s left and delay 100, temp is 50, not above 100, so 100 is returned.
        int temp = calcDiffWithInterval(type, 0);

        // When the interval has passed, for example ended 30 s ago giving temp -30, a delay of 100
        // is returned unchanged.
        if (temp <= 0) {
            // インターバル経過済みのため指定遅延時間をそのまま使用
            Log.d("PUBLIS", "SyncManager#calcDelayWithInterval() diff <= 0 delay=" + delay);
        } else {
            if (temp - delay <= 0) {
                // 指定遅延時間の方が長い場合
                temp = delay;
            }
            Log.d("PUBLIS", "SyncManager#calcDelayWithInterval() delay=" + temp);
            delay = temp;
        }

        return delay;
    }

    /**
     * @param type 実行タイプ
     * @param delay 指定遅延時間（秒）
     * @return 指定遅延時間経過後からインターバル経過までの残り秒数（0以下は経過済み）
     */
    private int calcDiffWithInterval(final SyncType type, int delay) {
        // Seconds left until the interval has elapsed, measured from delay seconds ahead; the
        // interval value is added to millisecond timestamps. Example: last run 1,000,000 ms,
        // interval 600,000 ms, delay 60, now 1,300,000 ms gives (1,600,000 − 60,000 − 1,300,000) /
        // 1000 = 240. Integer division truncates toward zero, so 999 ms left yields 0 and counts
        // as elapsed.
        Long lastTime = mLastExecutedTimes.get(type);
        if (lastTime == null) {
            // With 0 as the last time the result is hugely negative, so a type that never
            // succeeded normally counts as past its interval.
            lastTime = Long.valueOf(0);
        }
        int diff = (int)((lastTime + SyncConfig.getSyncTarget(type).getMinExecuteIntegval() -
                (delay * 1000) - System.currentTimeMillis()) / 1000);

        Log.d("PUBLIS", "SyncManager#calcDiffWithInterval() diff=" + diff);
        return diff;
    }

    /**
     * The add and delete methods take the monitor, as the Handler-posted notification does, so
     * registration never interleaves with a delivery in progress.
     */
    public synchronized void addObserver(Observer observer) {
        mSyncNotify.addObserver(observer);
    }

    public synchronized void addObserver(Observer observer, SyncType type) {
        mSyncNotify.addObserver(observer, type);
    }

    public synchronized void deleteObserver(Observer observer) {
        mSyncNotify.deleteObserver(observer);
    }

    public synchronized void deleteObserver(Observer observer, SyncType type) {
        mSyncNotify.deleteObserver(observer, type);
    }

    /**
     * 同期をキャンセルする.<br>
     * @param type 対象とするタイプ
     */
    public synchronized void cancel(SyncType type) {
        // A running type has its FutureTask cancelled with interruption and its flag set; once the
        // runnable has started, the entry stays until the target's finish callback. A type only
        // scheduled has its pending future cancelled, and a type neither running nor scheduled is
        // ignored.
        if (isSync(type)) {
            SyncTask syncTask = mTaskList.get(type);
            FutureTask<Void> task = syncTask.getFutureTask();
            task.cancel(true);
            syncTask.setSyncTaskCancel();
            SyncRunnable runnable = syncTask.getSyncRunnable();
            // run checks cancellation and sets mIsStarted under this monitor, so if it has not
            // started it never will, and notifySyncCanceled here is the only end notification this
            // sync gets.
            if (!runnable.isStarted()) {
                // 同期スレッドの開始前にキャンセルが入った場合はここでキャンセル処理
                notifySyncCanceled(type);
            }
            Log.d("PUBLIS", "SyncManager#cancel type="
                            + type + " task.toString()=" + task.toString());
        } else if (mScheduledSyncTarget.containsKey(type)) {
            // スケジュール登録済みの場合はキャンセル
            requestRemoveFromScheduleSyncTarget(type);
        }
    }

    /**
     * Sends the same SYNC_START then SYNC_END pair a real run would, with the end reported as
     * BADCONDITION. Removing the type before requeueing keeps a later request from being refused
     * as already running.
     */
    private void notifySyncCanceled(SyncType type) {
        Log.i("PUBLIS", "SyncManager#reuestStartSync() cancel sync type=" + type);
        notifyObservers(type, State.SYNC_START, Result.RESULT_OK, null);
        mTaskList.remove(type);
        checkAndRequestSyncDelayed(type);
        notifyObservers(type, State.SYNC_END, Result.RESULT_NG_BADCONDITION, null);
    }

    /**
     * Requires an entry for the type. cancel fails when the scheduled run has already completed or
     * was cancelled, and the map entry is then left as it is.
     */
    private boolean requestRemoveFromScheduleSyncTarget(final SyncType type) {
        ScheduledFuture<Void> futureTask = mScheduledSyncTarget.get(type);
        boolean ret = futureTask.cancel(true);

        if (!ret) {
            Log.d("PUBLIS", "SyncManager#removeFromScheduleSyncTarget() remove fail. already launched");
        } else {
            mScheduledSyncTarget.remove(type);
            Log.d("PUBLIS", "SyncManager#removeFromScheduleSyncTarget() remove old request");
        }

        return ret;
    }

    public synchronized void cancelAll() {
        for (SyncType type : SyncType.values()) {
            cancel(type);
        }
    }

    /**
     * mIsStarted is read and written only under the manager's monitor, which makes the
     * check-and-mark in run atomic with respect to cancel.
     */
    private class SyncRunnable implements Runnable {
        private final SyncType type;
        private boolean mIsStarted = false;

        SyncRunnable(SyncType type) {
            this.type = type;
        }

        public boolean isStarted() {
            synchronized (SyncManager.this) {
                return mIsStarted;
            }
        }
        
        private void setStarted() {
            this.mIsStarted = true;
        }

        /**
         * A missing entry counts as cancelled, which is what cancel's pre-start path leaves
         * behind; callers hold the monitor.
         */
        private boolean isCanceled() {
            boolean isCancelled = false;
            SyncTask syncTask = mTaskList.get(type);
            if (syncTask == null) {
                isCancelled = true;
            } else {
                FutureTask<Void> futureTask = syncTask.getFutureTask();
                isCancelled = futureTask.isCancelled();
            }
            return isCancelled;
        }

        @Override
        public void run() {
            synchronized (SyncManager.this) {
                if (isCanceled()) {
                    return;
                } else {
                	setStarted();
                }
            }

            // Posted outside the monitor; the target does its work from this thread, and the
            // listener takes the monitor itself when it is called back.
            notifyObservers(type, State.SYNC_START, Result.RESULT_OK, null);

            SyncTargetBase target = SyncConfig.getSyncTarget(type);
            SyncTargetListener syncTargetListener = new SyncTargetListener() {
                @Override
                public void onFinishResult(SyncTargetBase.Result result, MGResponse response) {
                    synchronized (SyncManager.this) {
                        Log.i("PUBLIS", "SyncManager#reuestStartSync() finish sync type=" + type);
                        // Removed first so a request made by the requeue below, or by an observer
                        // reacting to the end notification, is not refused as already running.
                        mTaskList.remove(type);

                        Result ret = Result.RESULT_NG;
                        // Only the two OK results record a timestamp, so failed runs do not push
                        // back the next allowed run; a result not listed here is reported as
                        // RESULT_NG.
                        switch (result) {
                            case RESULT_OK:
                                ret = Result.RESULT_OK;
                                mLastExecutedTimes.put(type, System.currentTimeMillis());
                                break;
                            case RESULT_OK_NOUPDATE:
                                ret = Result.RESULT_OK_NOUPDATE;
                                mLastExecutedTimes.put(type, System.currentTimeMillis());
                                break;
                            case RESULT_NG_BAD_CONDITION:
                                ret = Result.RESULT_NG_BADCONDITION;
                                break;
                            case RESULT_NG_WITH_NETWORK:
                                ret = Result.RESULT_NG_WITH_NETWORK;
                                break;
                            default:
                                break;
                        }

                        // The requeue is registered before the end notification, and the
                        // notification itself runs later on the Handler, after this callback
                        // releases the monitor.
                        checkAndRequestSyncDelayed(type);

                        notifyObservers(type, State.SYNC_END, ret, response);

                        if (mRequestSyncBothSyncTypes
                                && type == SyncType.MAGAZINE_SHELF) {
                            // 読み込み対象のコンテンツリストテーブルを切り替える
                            mDbmgr.switchReadTargetContentsListTable();
                        }
                    }
                }
            };

            target.requestSync(type, syncTargetListener);
        }
    }

    private void notifyObservers(final SyncType type, final State state,
            final Result result, final MGResponse response) {

        // Observers are notified on the Handler's thread, under the manager's monitor. Each post
        // is queued behind anything already queued, so notifications are delivered in the order
        // they were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SyncManager.this) {
                    Log.d("PUBLIS", "SyncManager#notifyObservers() notify type=" + type
                                    + " state=" + state + " result=" + result);
                    mSyncNotify.notifyObservers(type, state, result, response);
                }
            }
        });
    }

    /**
     * Keeps one pending future per type. An existing one whose delay has not run out is cancelled
     * and replaced, and if that cancel fails nothing new is scheduled. One whose delay is already
     * 0 or less is left to run and simply overwritten in the map by the new future.
     */
    public synchronized RequestSyncDelayedResult requestStartSyncDelayed(final SyncType type, int delay) {
        Log.i("PUBLIS", "SyncManager#requestStartSyncDelayed() start");
        RequestSyncDelayedResult ret = RequestSyncDelayedResult.RESULT_NG_NOT_SUPPORTED;

        if (!checkRequestSupport(type)) {
            Log.e("PUBLIS", "SyncManager#requestStartSyncDelayed() not supported this type=" + type);
            ret = RequestSyncDelayedResult.RESULT_NG_NOT_SUPPORTED;
        } else if (mScheduledExecutorService.isShutdown()) {
            Log.e("PUBLIS", "SyncManager#requestStartSyncDelayed() executor shut down type=" + type);
        } else {
            Log.d("PUBLIS", "SyncManager#requestStartSyncDelayed() start" + " delay=" + delay
                    + " call from=" + Thread.currentThread().getStackTrace()[3]);

            Log.i("PUBLIS", "SyncManager#requestStartSyncDelayed() start # type = " + type);

            ScheduledFuture<Void> futureTask = mScheduledSyncTarget.get(type);
            if (futureTask != null && futureTask.getDelay(TimeUnit.MILLISECONDS) > 0) {
                // スケジュール登録済みで且つまだ未実行の場合はキャンセル
                boolean ret2 = requestRemoveFromScheduleSyncTarget(type);

                if (!ret2) {
                    Log.e("PUBLIS", "SyncManager#requestStartSyncDelayed() cancel error");
                    return RequestSyncDelayedResult.RESULT_ALREDY_STARTED;
                } else {
                    Log.i("PUBLIS", "SyncManager#requestStartSyncDelayed() remove old request");
                }
            }

            // インターバルを考慮した遅延時間（秒）を計算する
            final int newDelay = calcDelayWithInterval(type, delay);

            futureTask =
                    (ScheduledFuture<Void>)mScheduledExecutorService.schedule(new Runnable() {

                        @Override
                        public void run() {
                            Log.i("PUBLIS", "SyncManager#requestStartSyncDelayed() start delay request # type="
                                            + type);

                            synchronized (SyncManager.this) {
                                // The entry goes before requestStartSync, so a requeue made inside
                                // that call, after an interval or condition failure, registers a
                                // fresh future instead of trying to cancel the one running now.
                                mScheduledSyncTarget.remove(type);
                                requestStartSync(type);
                            }
                        }
                    }, newDelay, TimeUnit.SECONDS);

            mScheduledSyncTarget.put(type, futureTask);

            ret = RequestSyncDelayedResult.RESULT_OK;
            Log.d("PUBLIS", "SyncManager#requestStartSyncDelayed() end newDelay=" + newDelay);
            Log.d("PUBLIS", "SyncManager#requestStartSyncDelayed() end type=" + type);
        }
        return ret;
    }

    /**
     * 起動時の同期.
     */
    private void doStartUpSync() {
        // Visits types in enum order: types before the first one needing startup sync only get
        // their scheduled sync queued, that first one starts at once or after its startup delay,
        // and later types are not visited. requestStartSync and requestStartSyncDelayed take the
        // monitor themselves.
        Log.d("PUBLIS", "SyncManager#start() do start up sync");

        for (SyncType i : SyncType.values()) {
            SyncTargetBase syncTarget = SyncConfig.getSyncTarget(i);
            if (syncTarget != null) {
                if (syncTarget.checkNeedStartUpSync()) {
                    Log.d("PUBLIS", "SyncManager#start() do start up sync type=" + i);
                    if (syncTarget.getStartUpSyncDelay() == 0) {
                        requestStartSync(i);
                    } else {
                        requestStartSyncDelayed(i, syncTarget.getStartUpSyncDelay());
                    }
                    // 以降のタイプは処理しない
                    break;
                } else {
                    this.checkAndRequestSyncDelayed(i);
                }
            }
        }
    }

    private void doResumeSync() {
        Log.d("PUBLIS", "SyncManager#start() do resume sync");

        // Same walk as doStartUpSync, but selecting by the resume need and using the resume delay.
        for (SyncType i : SyncType.values()) {
            SyncTargetBase syncTarget = SyncConfig.getSyncTarget(i);
            if (syncTarget != null) {
                if (syncTarget.checkNeedResumeSync()) {
                    Log.d("PUBLIS", "SyncManager#start() do resume sync type=" + i);
                    if (syncTarget.getResumeSyncDelay() == 0) {
                        requestStartSync(i);
                    } else {
                        requestStartSyncDelayed(i, syncTarget.getResumeSyncDelay());
                    }
                    // 以降のタイプは処理しない
                    break;
                } else {
                    this.checkAndRequestSyncDelayed(i);
                }
            }
        }
    }

    /**
     * Refused while the type is running. Writing 0 lets the next request pass the interval check;
     * the type must have a configured target, as its data is cleared too.
     */
    public synchronized boolean clearSyncData(SyncType type) {
        boolean ret;
        if (isSync(type)) {
            // 同期中はだめ
            ret = false;
        } else {
            mLastExecutedTimes.put(type, Long.valueOf(0));
            SyncTargetBase gt = SyncConfig.getSyncTarget(type);
            gt.clearData();
            ret = true;
        }
        return ret;
    }

    /**
     * Before the startup sync has begun this only unpauses, leaving the first sync to the observer
     * registered in start.
     */
    public void resume() {
        mIsPause = false;
        if (mAlreadyStartUp) {
            // 起動後のresumeの場合
            doResumeSync();
        }
    }

    /**
     * Only flips the flag targets read through isPause; running threads and scheduled requests
     * carry on.
     */
    public void pause() {
        mIsPause = true;
    }

    public void stop() {

    }

    /**
     * After shutdownNow, requestStartSyncDelayed refuses every request with
     * RESULT_NG_NOT_SUPPORTED. Sync threads already running are separate threads and are not
     * stopped by it.
     */
    public void destroy() {
        synchronized (this) {
            mScheduledExecutorService.shutdownNow();
            mScheduledSyncTarget.clear();
        }
    }

    /**
     * A type is supported exactly when SyncConfig has a target for it.
     */
    private boolean checkRequestSupport(SyncType type) {
        SyncTargetBase syncTarget = SyncConfig.getSyncTarget(type);
        return (syncTarget != null);
    }

    public boolean isRequestSyncBothSyncTypes() {
        return mRequestSyncBothSyncTypes;
    }

    /**
     * trueの場合、MAGAZINE_SHELFの同期終了時に読み込み対象のコンテンツリストテーブルを切り替える
     * @param requestSyncBothSyncTypes
     */
    public void setRequestSyncBothSyncTypes(boolean requestSyncBothSyncTypes) {
        this.mRequestSyncBothSyncTypes = requestSyncBothSyncTypes;
    }

    /**
     * What a target sees of the manager once setSyncManagerRequestInterface has been called on it
     * in requestStartSync.
     */
    public static interface SyncManagerRequestInterface {
        boolean isCanceled(SyncType type);

        boolean isSyncTaskCancel(SyncType type);

        Context getContext();

        boolean isPause();
    }
}
