/*
 * Reacts to sign-in and sign-out notifications by resetting the purchased contents list,
 * bookshelves and sync data, then starting the matching sync once the contents list is fully
 * received. Progress is saved in Config as a ProcessState, started before the work and finished
 * after it, so restartIfNecessary can rerun a sign-in or sign-out that was cut off. Both flows
 * attach short-lived observers to MGPurchaseContentsManager that remove themselves at the last
 * page or when the stored state moves on. Sign-out also deletes content files and restarts the
 * list update when that finishes.
 */
package com.selletor.ebook.reader.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.BookshelfDB;
import com.selletor.ebook.reader.bookshelf.MagazineDB;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthEventObserver implements Observer {

    /**
     * Waits for the contents-list update that a sign-in starts, then shows the first-sync toast
     * and sets up content sync for when the list is complete.
     */
    private class SignInEventIndicator {

        private final MGPurchaseContentsManager mCmgr;

        public SignInEventIndicator(MGPurchaseContentsManager cmgr) {
            this.mCmgr = cmgr;
        }

        public void startIndicator() {
            // Fires once, on the first notice that a contents-list update has started, and then
            // removes itself.
            Observer oneShot = new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo immutableData = (ObserverNotificationInfo) data;
                    if (immutableData.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        ObserverNotificationInfo.ContentsListReceivedInfo immutableInfo = immutableData.mContentsListReceivedInfo;
                        if (immutableInfo.mStartContentsListUpdate) {
                            requestShowIndicatorAndSetupFirstShelfSync();
                            SignInEventIndicator.this.mCmgr.deleteObserver(this);
                        }
                    }
                }
            };
            this.mCmgr.addObserver(oneShot);
            // 既に購読一覧更新が始まっている場合があるので、追加後に一度調べる。
            if (this.mCmgr.isContentsListUpdating()) {
                this.mCmgr.deleteObserver(oneShot);
                requestShowIndicatorAndSetupFirstShelfSync();
            }
        }

        /**
         * Does nothing if the application context has been collected; otherwise both sync types
         * are flagged and an observer waits for the last page of the contents list.
         */
        private void requestShowIndicatorAndSetupFirstShelfSync() {
            Context c = getContext();
            if (c != null) {
                mSyncManager.setRequestSyncBothSyncTypes(true);
                if (AccountAuthConfig.CONFIG_SHOW_FIRST_SYNC_TOAST) {
                    Toast.makeText(c, R.string.signin_indicator_msg, Toast.LENGTH_LONG).show();
                }
                this.mCmgr.addObserver(new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        // Leaving the signed-in state, for example by signing out, removes this
                        // observer, though the current notification is still handled.
                        if (getProcessState() != ProcessState.FINISHED_SIGNIN_PROCESS) {
                            SignInEventIndicator.this.mCmgr.deleteObserver(this);
                        }
                        ObserverNotificationInfo immutableData = (ObserverNotificationInfo) data;
                        if (immutableData.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            ObserverNotificationInfo.ContentsListReceivedInfo immutableInfo = immutableData.mContentsListReceivedInfo;
                            if (immutableInfo.mIsLastPageReceived) {
                                // A last page loaded from the database keeps the observer so it
                                // can act on a later last page; only an OK response starts content
                                // sync.
                                if (immutableInfo.mResponse != MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB) {
                                    SignInEventIndicator.this.mCmgr.deleteObserver(this);
                                }
                                if (immutableInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                                    mSyncManager.requestStartSync(SyncConfig.SyncType.CONTENT);
                                }
                            }
                        }
                    }

                });
            }
        }

    }

    /**
     * Saved in Config by ordinal, so reordering these constants would change the meaning of stored
     * values.
     */
    private enum ProcessState {

        STARTED_SIGNIN_PROCESS, FINISHED_SIGNIN_PROCESS, STARTED_SIGNOUT_PROCESS, FINISHED_SIGNOUT_PROCESS;

        /**
         * Maps a stored ordinal back to its constant by linear search and throws
         * IllegalArgumentException for any value outside 0 to 3.
         */
        protected static ProcessState valueOf(int ordinal) {
            for (ProcessState enm : ProcessState.values()) {
                if (enm.ordinal() == ordinal)
                    return enm;
            }
            throw new IllegalArgumentException(
                    "AccountAuthEventObserver#ProcessState:" + Integer.toString(ordinal)
                            + "is illegal value.");
        }
    }

    private static final String CONFIG_KEY_ACCOUNTAUTH_PROCMED_STATE =
            "AccountAuthProcessMediatorState";

    /** ネットワークコネクション */
    private NetworkConnection mNetworkConn;
    /** 同期マネージャ */
    private final SyncManager mSyncManager;
    /** 購読コンテンツのリクエスタ */
    private final MGPurchaseContentsManager mCmgr;
    /** Service・Receiver用 */
    private final WeakReference<Context> mApplicationContext;

    /**
     * コンストラクタ
     * 
     * @param c
     */
    public AccountAuthEventObserver(Context c, NetworkConnection networkConn, SyncManager syncMgr,
            MGPurchaseContentsManager cmgr) {
        this.mNetworkConn = networkConn;
        this.mSyncManager = syncMgr;
        this.mCmgr = cmgr;
        // Only the application context is kept, and weakly.
        this.mApplicationContext = new WeakReference<Context>(c.getApplicationContext());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other payload, or an integer that is neither sign-in nor sign-out, is ignored.
        if (data instanceof Integer) {
            int state = Integer.parseInt(data.toString());
            String logMsg = "AccountAuthProcessMediator#update() state=" + state;
            Log.d("PUBLIS", logMsg);
            // 1: サインイン, 2: サインアウト
            if (state == MGAccountManager.CHANGE_STATE_SIGNIN) {
                changedToSignIn();
            } else if (state == MGAccountManager.CHANGE_STATE_SIGNOUT) {
                changedToSignOut();
            }
        }
    }

    /**
     * Write failures are logged and not rethrown, so the caller goes on as if the state was saved.
     */
    private void storeProcessState(ProcessState state) {
        Config cfg = Config.getInstance();
        cfg.PInt(CONFIG_KEY_ACCOUNTAUTH_PROCMED_STATE, state.ordinal());
        try {
            cfg.PWrite();
        } catch (FileNotFoundException e) {
            printExceptionError(e);
        } catch (IOException e) {
            printExceptionError(e);
        }
    }

    /**
     * With no stored value the state reads as FINISHED_SIGNOUT_PROCESS, so nothing is restarted.
     */
    private ProcessState getProcessState() {
        Config cfg = Config.getInstance();
        return ProcessState.valueOf(
                cfg.GInt(CONFIG_KEY_ACCOUNTAUTH_PROCMED_STATE,
                        Integer.valueOf(ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal()))
                        .intValue());
    }

    /**
     * STARTED is stored before the reset and FINISHED right after, so an interruption between them
     * is redone by restartIfNecessary; the indicator comes after FINISHED because its later
     * observer removes itself once the state differs.
     */
    public void changedToSignIn() {
        storeProcessState(ProcessState.STARTED_SIGNIN_PROCESS);
        String logMsg = "AccountAuthEventObserver#changedToSignIn() start";
        Log.i("PUBLIS", logMsg);
        this.mCmgr.resetContentsList(false);
        storeProcessState(ProcessState.FINISHED_SIGNIN_PROCESS);

        new SignInEventIndicator(this.mCmgr).startIndicator();
        logMsg = "AccountAuthEventObserver#changedToSignIn() end";
        Log.i("PUBLIS", logMsg);
    }

    /**
     * The offline request, contents reset, bookshelf and magazine resets and sync clearing all run
     * between STARTED and FINISHED, so restartIfNecessary repeats the whole sequence if
     * interrupted.
     */
    public void changedToSignOut() {
        storeProcessState(ProcessState.STARTED_SIGNOUT_PROCESS);

        this.mNetworkConn.requestChangeOfflineStatus();

        String logMsg = "AccountAuthEventObserver#changedToSignOut() start";
        Log.i("PUBLIS", logMsg);
        this.mCmgr.resetContentsList(true);

        BookshelfDB.getInstance().resetBookshelf();
        MagazineDB.getInstance().resetBookshelf();

        this.mSyncManager.clearSyncData(SyncConfig.SyncType.CONTENT);
        this.mSyncManager.clearSyncData(SyncConfig.SyncType.MAIN_SHELF);

        storeProcessState(ProcessState.FINISHED_SIGNOUT_PROCESS);

        // Removed when the state leaves signed-out or at the list's last page; main shelf sync
        // starts only if that last page came back OK.
        this.mCmgr.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data) {

                if (getProcessState() != ProcessState.FINISHED_SIGNOUT_PROCESS) {
                    AccountAuthEventObserver.this.mCmgr.deleteObserver(this);
                }
                ObserverNotificationInfo immutableData = (ObserverNotificationInfo) data;
                if (immutableData.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    ObserverNotificationInfo.ContentsListReceivedInfo immutableInfo =
                            immutableData.mContentsListReceivedInfo;
                    // 最後のページが受信された
                    if (immutableInfo.mIsLastPageReceived) {
                        AccountAuthEventObserver.this.mCmgr.deleteObserver(this);
                        if (immutableInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
                            AccountAuthEventObserver.this.mSyncManager
                                    .requestStartSync(SyncConfig.SyncType.MAIN_SHELF);
                        }
                    }
                }

            }

        });

        // 送信中・まだ表示されていない自動消滅タイプのダイアログを全てキャンセル、もしくは表示しないようにする
        MGDialogManager.requestCancelAutoCancelableAlertDialogs();

        // Without a context the file deletion is not started, so the list update tied to its
        // finish broadcast does not run either.
        Context context = getContext();
        if (context != null) {
            // 全コンテンツファイル削除の完了後に購読一覧の更新を開始する
            IntentFilter filter = new IntentFilter();
            filter.addAction("ContentsFileDeleteAllIntentServiceFinish");
            // The receiver unregisters itself on its first broadcast, so the split-order list
            // update starts once per sign-out.
            context.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    context.getApplicationContext().unregisterReceiver(this);
                    AccountAuthEventObserver.this.mNetworkConn
                            .requestStartUpdateContentsListBySplitOrder();
                }

            }, filter);

            Intent i = new Intent(context, ContentsFileDeleteAllActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            logMsg = "AccountAuthEventObserver#changedToSignOut() end";
            Log.i("PUBLIS", logMsg);
        }

    }

    /**
     * Returns null once the referent is cleared or the reference is queued, so callers skip
     * context work.
     */
    private Context getContext() {
        Context context = this.mApplicationContext.get();
        if (context == null || this.mApplicationContext.isEnqueued()) {
            context = null;
        }
        return context;
    }

    /**
     * Reruns only an interrupted process; a FINISHED state, or none stored, does nothing.
     */
    public void restartIfNecessary() {
        ProcessState prevState = getProcessState();
        if (prevState == ProcessState.STARTED_SIGNIN_PROCESS) {
            changedToSignIn();
        } else if (prevState == ProcessState.STARTED_SIGNOUT_PROCESS) {
            changedToSignOut();
        }
    }

    @Override
    public void finalize() throws Throwable {
        this.mNetworkConn = null;
        super.finalize();
    }

    /**
     * A missing message is logged as an empty string after the class name.
     */
    private void printExceptionError(Exception e) {
        if (e != null) {
            Log.e("PUBLIS", e.getClass().getName()
                    + ":"
                    + (e.getMessage() == null ? "" : e.getMessage()));
            e.printStackTrace();
        }
    }

}
