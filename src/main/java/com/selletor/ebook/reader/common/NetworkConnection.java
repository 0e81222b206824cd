/*
 * Keeps the reader signed in and its purchased-contents list current, and reports each outcome to
 * Observers as an ObserverNotificationInfo. init leads to startNetworkConnection, which registers
 * a connectivity receiver and authenticates; OnAuth then sets the offline flag in
 * MGConnectionManager and calls initContentsList, which requests a split-order list update, first
 * loading the list from the database when it is empty. Replies return through OnGetConnectionReply
 * or OnGetContentsListConnection. setManager must run before init, because both managers are used
 * without null checks. The pause and stop flags, the auth-in-progress flag and a ten-minute update
 * ban together decide whether a new request is made.
 */
package com.selletor.ebook.reader.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selletor.ebook.reader.news.RSSItemCache;

import java.util.Observable;
import java.util.Observer;

/**
 * Management network connection.
 *
 */
public class NetworkConnection extends Observable implements MGTaskManager.GetContentsListConnectionListener,
        MGPurchaseContentsManager.GetConnectionReply {

    /**
     * Used for system services; its application context registers and unregisters the connectivity
     * receiver.
     */
    private final Context mContext;

    /**
     * Set by setManager; startNetworkConnection calls auth on it.
     */
    private MGAccountManager mAcmgr;

    /**
     * Set by setManager; gives the list state, the database load and the split-order update, and
     * is observed while the database load finishes.
     */
    private MGPurchaseContentsManager mCmgr;

    /**
     * Response code of the latest auth, passed on to observers by initContentsList through
     * notifyAuthResult.
     */
    private int mResponseCode;

    private ConnectivityActionReceiver mConnReceiver;
    /**
     * Lets addReceiver register only once; removeReceiver clears it.
     */
    private boolean mRegistingReceiver = false;

    /**
     * Set by the receiver when connectivity returns while offline. While true, OnAuth success
     * sends NETWORK_CONNECTED and the receiver schedules no further restarts; cleared by offline
     * auth results, disconnects and any update result.
     */
    private boolean mNetworkRecovering = false;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, so delayed restarts and
     * posted update requests run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * While true, requestStartUpdateContentsListBySplitOrder does nothing; setProhibitUpdateList
     * clears it after ten minutes.
     */
    private boolean mProhibitUpdateList = false;

    private final NetworkHandler mNetworkHandler = new NetworkHandler();

    /**
     * True from the auth request until OnAuth, stop or initDoAuth clears it;
     * startNetworkConnection is skipped while it is set.
     */
    private volatile boolean mDoAuth = false;

    /**
     * Counts failed auths in a row on a live network. Failures 1 to 5 each schedule a retry; on
     * the sixth the count reaches 6, is reset to 0 and no retry is scheduled.
     */
    private int mRestartRetryCnt = 0;

    private final String mDeviceId;

    private static final int RESTART_MAX_RETRY = 5;
    /**
     * Milliseconds, giving 5 seconds between auth retries.
     */
    private static final int RESTART_RETRY_INTERVAL = 5 * 1000;

    private static final int MSG_RESET_PROHIBIT_UPDATE_LIST = 1;

    /**
     * Both flags are read and written only under mFlagLock.
     */
    private boolean mIsStop = false;
    private boolean mIsPause = false;

    private final Object mFlagLock = new Object();

    /**
     * True after a successful or no-update list result, false after a failed auth or a failed
     * update; read through getContentsListUpgateResult.
     */
    private volatile boolean mContentsListUpdateResult = false;

    /**
     * Handler for prohibiting updating list.
     *
     */
    public class NetworkHandler extends Handler {
        /**
         * Only MSG_RESET_PROHIBIT_UPDATE_LIST is handled; it ends the ten-minute ban. Other
         * message ids are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RESET_PROHIBIT_UPDATE_LIST:
                setProhibitUpdateList(false);
                break;
            default:
                break;
            }
        }

        /**
         * The delay is in milliseconds.
         */
        private void send(int what, long delay) {
            Message msg = this.obtainMessage(what);
            this.sendMessageDelayed(msg, delay);
        }

        /**
         * Removes every queued message with this id, so a pending ban reset can be cancelled or
         * replaced.
         */
        private void kill(int what) {
            if (this.hasMessages(what)) {
                this.removeMessages(what);
            }
        }
    }


    /**
     * Constructor.
     */
    public NetworkConnection(Context context, String deviceID) {
        // No receiver is registered and no network work starts until init.
        super();
        mContext = context;
        mDeviceId = deviceID;
    }

    /**
     * Pause updating the contents list
     */
    public void pause() {
        // Only blocks new update requests; replies to a request already made are still handled.
        synchronized (mFlagLock) {
            mIsPause = true;
        }
    }

    /**
     * Resume updating the contents list
     */
    public void resume() {
        synchronized (mFlagLock) {
            mIsPause = false;
        }
    }

    /**
     * Allow updating the contents list
     */
    public void start() {
        synchronized (mFlagLock) {
            // Clears only the stop flag and starts nothing; a later update request is needed.
            mIsStop = false;
        }
    }

    /**
     * Stop receiving the contents list and reset the auth flag
     */
    public void stop() {
        synchronized (mFlagLock) {
            // While stopped, OnGetConnectionReply drops replies without notifying.
            mIsStop = true;
        }
        // Clearing the auth flag lets the next startNetworkConnection authenticate even if an
        // earlier auth has not called back.
        initDoAuth();
    }

    /**
     * Unregister the network receiver
     */
    public void destroy() {
        // The queued restart is removed first, since running it would call addReceiver and
        // register the receiver again.
        mHandler.removeCallbacks(mRestartNetworkConnection);
        if (hasReceiver()) {
            removeReceiver();
        }
    }


    /**
     * Initialize the class
     */
    public void init() {
        startNetworkConnection();
    }

    /**
     * Switch to offline status
     */
    public void requestChangeOfflineStatus() {
            setOfflineStatus();
    }

    private void setOfflineStatus() {
        // Notifies only on the change from online to offline, so repeated calls send no extra
        // notification.
        if (!MGConnectionManager.getOfflineStatus()) {
            MGConnectionManager.setOfflineStatus(true);
            notifyNetworkStatusChange(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_DISCONNECTED);
        }
    }

    /**
     * Set manager to use network
     *
     * @param accmgr
     *            MGAccountManager
     * @param cmgr
     *            MGPurchaseContentsManager
     */
    public void setManager(MGAccountManager accmgr, MGPurchaseContentsManager cmgr) {
        mAcmgr = accmgr;
        mCmgr = cmgr;
    }


    private void startNetworkConnection() {

        // Skipped while an auth is pending or the manager is already updating the list, so
        // requests never overlap.
        if (!isDoAuth() && !mCmgr.isContentsListUpdating()) {
            // Clear cookie
            MGConnectionManager.setCookie(null);

            // addReceiver does nothing if the receiver is already registered.
            addReceiver();
            // Set before auth is called, so a second call made meanwhile takes the skip branch.
            mDoAuth = true;

            mAcmgr.auth(new MGAccountManager.AccountManagerAuthListener() {
                @Override
                public boolean showErrorDialog(int res, String message) {
                    return false;
                }

                @Override
                public void OnAuth(boolean result, int res, String resStr) {
                    mResponseCode = res;

                    Log.v("PUBLIS", "## NetworkConnection::OnAuth");

                    if (result) {
                        MGConnectionManager.setOfflineStatus(false);

                        // NETWORK_CONNECTED is sent only when this auth came from a
                        // receiver-triggered recovery.
                        if (mNetworkRecovering) {
                            Log.v("PUBLIS",
                                    "## NetworkConection::send Network connected notification");
                            notifyNetworkStatusChange(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED);
                        }

                        mDoAuth = false;

                        initContentsList(false, resStr);

                        // Reset the retry count after recovering from an auth failure
                        if (mRestartRetryCnt != 0) {
                            // A later failure starts a fresh round of retries.
                            mRestartRetryCnt = 0;
                        }

                    } else {
                        // Sorts the failure into upgrade needed, HTTP failure (offline) or
                        // maintenance; any other code sets none of the three.
                        boolean uplv = false;
                        boolean ofline = false;
                        boolean mntenc = false;

                        mContentsListUpdateResult = false;

                        // if an upgrade is required.
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE == res) {
                            uplv = true;
                        }

                        // if offline
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED == res) {
                            Log.v("PUBLIS", "## NetworkConnection::OnAuth result=failed! Offline Mode");
                            ofline = true;
                        }

                        // if maintenance mode.
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE == res) {
                            mntenc = true;
                        }

                        // Only an HTTP failure marks the app offline; every other failure code
                        // leaves it online.
                        MGConnectionManager.setOfflineStatus(ofline);
                        mDoAuth = false;

                        // An upgrade or maintenance reply bans list updates for ten minutes.
                        if (uplv || mntenc) {
                            setProhibitUpdateList(true);
                        }

                        // Offline mode is passed only for the three classified failures. For any
                        // other code the offline flag is false and no ban is set, so
                        // initContentsList may still request a list update.
                        initContentsList(ofline || uplv || mntenc, resStr);

                        // Retry while a network is connected, unless an upgrade
                        // is required or in maintenance mode
                        if ((isWifiConnected() || is3GConnected()) && !uplv && !mntenc) {
                            mRestartRetryCnt++;

                            if (mRestartRetryCnt <= RESTART_MAX_RETRY) {

                                Log.i("PUBLIS", "## NetworkConnection::OnAuth send request network connection retry cnt="
                                    + mRestartRetryCnt);

                                requestStartNetworkConnectionDelayed(RESTART_RETRY_INTERVAL);
                            } else {
                                // After the fifth retry fails, the count is reset and retrying
                                // stops until something else calls startNetworkConnection.
                                mRestartRetryCnt = 0;
                            }
                        }
                    }
                }
            });
        } else {
            Log.i("PUBLIS", "NetworkManager#startNetworkConnection() Now doing onAuth or receiving list.json."
                    + " Skip startNetworkConnection");
        }
    }

    /**
     * Starts the list update and then always sends the auth result. With a non-empty list it
     * requests the update at once; with an empty one it loads from the database first and requests
     * the update only when that load reports it is done.
     */
    private void initContentsList(boolean offlineMode, String httpResponse) {
        Log.v("PUBLIS", "## NetworkConnection::initContentsList mNetworkRecovering=" + mNetworkRecovering);

        if (offlineMode) {
            // Clearing this lets the receiver start a new recovery when connectivity returns.
            mNetworkRecovering = false;
        }

        if (mCmgr.isOnlineContentsListEmpty()) {
            // In offline mode no observer is added, so only the database load runs and no network
            // update follows.
            if (!offlineMode) {
                mCmgr.addObserver(new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {

                        ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;

                        if (notifyInfo.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {

                            ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo = notifyInfo.mContentsListReceivedInfo;

                            // Waits for the final page of the database load, one that did not
                            // start an update and carries the database-loaded code set below.
                            if (!contentsListReceivedInfo.mIsFirstPageReceived
                                    && contentsListReceivedInfo.mIsLastPageReceived
                                    && !contentsListReceivedInfo.mStartContentsListUpdate
                                    && contentsListReceivedInfo.mResponse == MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB) {

                                // Removing itself makes the observer act once per database load.
                                mCmgr.deleteObserver(this);
                                // Posted so the update request runs on mHandler's thread after the
                                // manager's notification returns, not inside it.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestStartUpdateContentsListBySplitOrder();
                                    }
                                });
                            }
                        }
                    }
                });
            }

            // The response code passed here is the one the observer above matches to know the load
            // finished.
            mCmgr.saveCurrentContentsStatus();
            mCmgr.loadContentsListInfoFromDb(MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB);
        } else {
            requestStartUpdateContentsListBySplitOrder();
        }
        // Sent after either branch, so observers get the auth result whether the list came from
        // the database or the network.
        notifyAuthResult(offlineMode, mResponseCode, httpResponse);
    }

    /**
     * This method is to request network connection for updating contentslist
     * with split Setting
     */
    public void requestStartUpdateContentsListBySplitOrder() {
        Log.d("PUBLIS", "NetworkConnection#requestStartUpdateContentsListBySplitOrder() start");

        synchronized (mFlagLock) {
            // All four gates are checked and the request made while holding mFlagLock, so pause or
            // stop cannot change between the check and the call.
            if (!mIsPause && !mIsStop && !isProhibitUpdateList() && !MGConnectionManager.getOfflineStatus()) {
                Log.d("PUBLIS", "NetworkConnection#requestStartUpdateContentsListBySplitOrder() request");
                mCmgr.startUpdateContentsListBySplitOrder(this);
            }
        }
    }

    /**
     * MGPurchaseContentsManager.GetConnectionReply
     */
    @Override
    public void OnGetConnectionReply(MGConnectionManager.MGResponse info, boolean last_page) {
        // Defaults to the HTTP-failure code when the reply or its code is null; httpResponse is
        // then null too.
        int res = MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED;
        if (info != null && info.code != null) {
            Log.v("PUBLIS", String.format("## NetworkConnection::OnGetConnectionReply ret=" + info.code));
            res = MGConnectionManager.getResponseStateByCode(info.code);
        }
        int response = res;
        String httpResponse = (info != null) ? info.code : null;

        // The stop check comes after decoding; a reply arriving after stop is dropped with no
        // notification and no flag changes.
        synchronized (mFlagLock) {
            if (mIsStop) {
                Log.d("PUBLIS", "NetworkConnection:: finish to receive contents List due to isEnd");
                return;
            }
        }

        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response) {
            // OK pages before the last send nothing; only the last page reports success.
            if (last_page) {
                notifyUpdateContentsResult(true, response, httpResponse);
            }

        } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE == res) {
            notifyUpdateContentsResult(true, response, httpResponse);

        } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE == response || MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE == response) {
            // Reported as a failure; notifyUpdateContentsResult then clears the ban flag's pending
            // reset without setting a new one.
            notifyUpdateContentsResult(false, response, httpResponse);
        } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB == response ||
                MGConnectionManager.MGV_HTTP_RESPONSECODE_CONTENTSLIST_RETRY == response) {
            // Nothing to notify for these responses
        } else {
            // Both branches end in a failed UPDATE_CONTENTS_RESULT notification, since
            // showErrorDialg only forwards to notifyUpdateContentsResult.
            if (MGConnectionManager.MGV_HTTP_RESPONSECODE_GATEWAYERROR != response &&
                MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVERERROR != response &&
                MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR != response) {
                showErrorDialg(response, httpResponse);
            } else {
                notifyUpdateContentsResult(false, response, httpResponse);
            }
        }
    }

    /**
     * GetContentsListConnectionListener. <br>
     * This method is performed when GetContentsListConnection is got a reply.
     *
     * @param response
     *            Response code.
     * @param body
     *            Response body.
     * @param httpResponse
     *            HTTP response.
     */
    @Override
    public void OnGetContentsListConnection(int response, byte[] body, String httpResponse) {
        // Any reply ends a recovery in progress.
        mNetworkRecovering = false;

        Log.v("PUBLIS", "## NetworkConnection::OnGetContentsListConnection");
        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response || MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE == response) {
            Log.v("PUBLIS", "## NetworkConnection::OnGetContentsListConnection response=OK");
            notifyUpdateContentsResult(true, response, httpResponse);
        } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT == response) {
            // A session timeout starts a new auth, which is skipped if one is already pending.
            startNetworkConnection();
        } else {
            showErrorDialg(response, httpResponse);
        }
    }

    /**
     * Forwards the code as a failed update result; no dialog is shown here.
     */
    private void showErrorDialg(int res, String resStr) {
        notifyUpdateContentsResult(false, res, resStr);
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
     * is set.
     */
    private void notifyAuthResult(boolean isOfflineMode, int responseCode, String httpResonse) {
        Log.v("PUBLIS", "## NetworkConnection::notifyAuthResult");
        ObserverNotificationInfo observerInfo = new ObserverNotificationInfo();
        observerInfo.mObserverType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
        observerInfo.mNetworkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
        observerInfo.mNetworkConnectionInfo.mNotifyType = ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT;
        observerInfo.mNetworkConnectionInfo.mOfflineMode = isOfflineMode;
        observerInfo.mNetworkConnectionInfo.mResponse = responseCode;
        observerInfo.mNetworkConnectionInfo.mHttpResponse = httpResonse;
        setChanged();
        notifyObservers(observerInfo);
    }

    private void notifyUpdateContentsResult(boolean result, int responseCode, String httpResponse) {
        Log.v("PUBLIS", "## NetworkConnection::notifyUpdateContentsResult");

        ObserverNotificationInfo observerInfo = new ObserverNotificationInfo();
        observerInfo.mObserverType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
        observerInfo.mNetworkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
        observerInfo.mNetworkConnectionInfo.mNotifyType = ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT;
        observerInfo.mNetworkConnectionInfo.mResult = result;
        observerInfo.mNetworkConnectionInfo.mResponse = responseCode;
        observerInfo.mNetworkConnectionInfo.mHttpResponse = httpResponse;
        setChanged();
        notifyObservers(observerInfo);

        // Any update result ends a recovery in progress.
        mNetworkRecovering = false;

        // A success or no-update reply bans further list updates for ten minutes; any other result
        // cancels a pending ban reset without changing the flag.
        if (result || responseCode == MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE) {
            // Prohibit updating the list for a while
            setProhibitUpdateList(true);
            mContentsListUpdateResult = true;
        } else {
            mContentsListUpdateResult = false;
        }
    }

    private void notifyNetworkStatusChange(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType notifyType) {
        Log.v("PUBLIS", "## NetworkConnection::notifyNetworkChange");
        ObserverNotificationInfo observerInfo = new ObserverNotificationInfo();
        observerInfo.mObserverType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
        observerInfo.mNetworkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
        observerInfo.mNetworkConnectionInfo.mNotifyType = notifyType;
        setChanged();
        notifyObservers(observerInfo);
    }

    /**
     * Get the result of the last contents list update
     *
     */
    public boolean getContentsListUpgateResult() {
        // Reflects only the most recent auth or update outcome.
        return mContentsListUpdateResult;
    }

    private void requestStartNetworkConnectionDelayed(int delayMsec) {
        // Removing first keeps at most one restart queued; the receiver's 2-second request
        // replaces a pending 5-second retry.
        mHandler.removeCallbacks(mRestartNetworkConnection);

        mHandler.postDelayed(mRestartNetworkConnection, delayMsec);
    }

    private final Runnable mRestartNetworkConnection = new Runnable() {
        @Override
        public void run() {
            restartNetworkConnection();
        }
    };

    private void restartNetworkConnection() {
        Log.v("PUBLIS", "## NetworkConnection::restartNetworkConnection");
        startNetworkConnection();
    }

    /**
     * Check network connection.
     *
     * @param context
     *            Context.
     * @return result.
     */
    public boolean checkConnection(Context context) {
        // False when there is no active network or it is not connected.
        boolean isNetwork = false;
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo nInfo = conManager.getActiveNetworkInfo();
        if (nInfo != null) {
            isNetwork = conManager.getActiveNetworkInfo().isConnected();
        }
        return isNetwork;
    }

    /**
     * Notify Network information.
     *
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {
        /**
         * Get notify when connect network and start to check network
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // On connect while offline and not already recovering, it schedules auth after 2000 ms
            // and starts RSS receiving once; on disconnect it marks offline and notifies only on
            // the change.
            Log.v("PUBLIS", "## ConnectivityActionReceiver::onReceive is called");
            if (checkConnection(context)) {
                Log.v("PUBLIS", "## ConnectivityActionReceiver::Network is now connected!!");
                if (MGConnectionManager.getOfflineStatus() && !mNetworkRecovering) {
                    Log.v("PUBLIS", "## ConnectivityActionReceiver::startNetworkConnection");
                    mNetworkRecovering = true;
                    requestStartNetworkConnectionDelayed(2000);

                    // Start receiving RSS
                    RSSItemCache.startRSSReceive(mDeviceId);
                }
            } else {
                mNetworkRecovering = false;
                if (!MGConnectionManager.getOfflineStatus()) {
                    MGConnectionManager.setOfflineStatus(true);
                    Log.v("PUBLIS", "## ConnectivityActionReceiver::setOfflineStatus");
                    notifyNetworkStatusChange(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Add network observer.
     */
    public void addReceiver() {
        // Registers once on the application context, the same context removeReceiver unregisters
        // from.
        if (!mRegistingReceiver) {
            mConnReceiver = new ConnectivityActionReceiver();
            final IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.getApplicationContext().registerReceiver(mConnReceiver, filter);
            mRegistingReceiver = true;
        }
    }

    /**
     * if registried the network observer.
     *
     * @return True is registried.
     */
    public boolean hasReceiver() {
        return mRegistingReceiver;
    }

    /**
     * Remove network observer.
     */
    public void removeReceiver() {
        // Assumes the receiver is registered; destroy checks hasReceiver before calling this.
        mContext.getApplicationContext().unregisterReceiver(mConnReceiver);
        mRegistingReceiver = false;
    }

    /**
     * Set flag of prohibition updating purchased contents lists.
     *
     * @param prohibit
     *            True prohibits updating purchased contents lists.
     */
    public void setProhibitUpdateList(boolean prohibit) {
        mProhibitUpdateList = prohibit;

        // Cancels any pending reset, so true restarts the ten-minute window and false cancels it.
        mNetworkHandler.kill(MSG_RESET_PROHIBIT_UPDATE_LIST);

        if (prohibit) {
            // Prohibit requesting the purchased contents list for 10 minutes
            mNetworkHandler.send(MSG_RESET_PROHIBIT_UPDATE_LIST, 10 * 60 * 1000);
            Log.v("PUBLIS", "###NetworkConnection::setProhibitUpdateList true");
        } else {
            Log.v("PUBLIS", "###NetworkConnection::setProhibitUpdateList false");
        }
    }

    /**
     * Check if updating purchased contents lists is prohibited.
     *
     * @return True if updating purchased contents lists is prohibited.
     */
    public boolean isProhibitUpdateList() {
        return mProhibitUpdateList;
    }

    /**
     * Check if doAhth or startNetworkConnection can not be requested
     *
     * @return True if doAhth or startNetworkConnection can not be requested
     */
    public boolean isDoAuth() {
        return mDoAuth;
    }

    /**
     * Set mDoAhth False
     */
    public void initDoAuth() {
        mDoAuth = false;
    }

    private boolean isWifiConnected() {
        boolean isConnected = false;
        WifiManager lWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        if (lWifiManager.isWifiEnabled() && (lWifiManager.getConnectionInfo() != null)) {
            // Counts as connected only when Wi-Fi is on and the connection info reports a non-zero
            // IP address.
            isConnected = (lWifiManager.getConnectionInfo().getIpAddress() != 0);
        }

        return isConnected;
    }

    private boolean is3GConnected() {
        boolean isConnected = false;
        TelephonyManager lTelephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Connected only in the DATA_CONNECTED state; connecting or suspended count as not
        // connected.
        if (lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
            isConnected = true;
        }

        return isConnected;
    }

}
