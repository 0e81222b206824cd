/*
 * Hosts the account sign-in flow as a stack of views inside one FrameLayout, with a scene
 * controller created by reflection to drive which scenes appear. onCreate first fetches the
 * app-wide managers, then either shows an error and finishes while an order is in progress, or
 * waits until sync, download and background list work have stopped before building the UI in init.
 * While waiting, an observer on three managers cancels that work and re-checks after a short delay
 * until nothing is running. Scenes push views with addView and pop them through removeTopView,
 * backToPrevView and backToPrevScene. DeviceListAsyncTaskExecutor wraps the device-list request as
 * an Observable that also hands its result to late observers.
 */
package com.selletor.ebook.reader.preference;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.util.AnimationUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;
import com.selletor.ebook.reader.util.EulaTools;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthActivity extends CustomActivity
{
    private static final String LOGTAG = "AccountAuthActivity :";
    /**
     * Delay in milliseconds before the wait condition is re-checked; check() reschedules on every
     * notification, so a burst of notifications leads to a single check one delay after the last
     * one.
     */
    private static final int CHECK_DELAY = 1000;

    public static final String INTENTEXTRA_START_SCENE = "intentextra_start_scene";
    public static final String INTENTEXTRA_FROM_OOBE = "intentextra_from_oobe";

    /**
     * Set only by init through reflection; code that reaches it (onKeyDown, removeTopView, the
     * back methods) relies on init having run.
     */
    private AccountAuthSceneController mController;
    /**
     * Content view whose children form a view stack: the last child is the top view. Being
     * non-null also marks that init has already run.
     */
    private FrameLayout mBaseLayout;

    private Dialog mDialog = null;
    private ProgressDialog mProgressDlg = null;
    /**
     * Created on the thread that runs onCreate; every wait-flow step is posted here, and onDestroy
     * clears all pending callbacks.
     */
    private final Handler mHandler = new Handler();
    /**
     * Kept so onDestroy can detach the wait observer from the three managers, which belong to the
     * application and outlive this activity.
     */
    private Observer mWaitObserver = null;

    private boolean mFromOOBE;
    private boolean mIsAuthSuccessful = false;

    private MGPurchaseContentsManager mCmgr;

    private SyncManager mSyncManager;

    private MGDownloadManager mDlmgr;

    private MGDownloadServiceManager mDlsmgr;

    private MGAccountManager mAccountMgr;

    private NetworkConnection mNetworkConn;

    private AccountAuthConnection mAccountAuthConn;

    //-----Authorization Account type-----//
    public static final int NON_STORE = -1;// Normal Login

    public static final int TOSHIBA_STORE = 1; // Toshiba store

    public static final int UNEXT_STORE = 17; // U-NEXT store

    /**
     * Static, so the chosen store is shared by all instances and outlives this activity;
     * backToPrevView resets it to NON_STORE when back navigation leaves one scene, and
     * showResponseErrorDialog compares against UNEXT_STORE to pick a message variant.
     */
    public static int storeID = NON_STORE;// Default is NON_STORE
    //------------------------------------//

    // account type
    public static final int EMAIL_LOGIN_TYPE = 1; //login with Email & Password

    public static final int USER_ID_LOGIN_TYPE = 2; // login with User Id & Password

    public static final int ACCOUNT_ID_LOGIN_TYPE = 3; // login with account ID & Password
    /**
     * Static like storeID, holding one of the three login-type constants above.
     */
    public static int typeAccount = EMAIL_LOGIN_TYPE;            // default is Email & Password

    public static Class nextScreen =null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            Log.d("PUBLIS", LOGTAG + "IN onCreate()");

        // The managers must be fetched before checkConditionAndShowMsg, which queries mCmgr,
        // mSyncManager and mDlmgr and registers observers on mDlsmgr.
        PBApplication pbApp = (PBApplication)getApplication();
        mCmgr = pbApp.getContentsManager();
        mSyncManager = pbApp.getSyncManager();
        mDlmgr = pbApp.getDownloadManager();
        mDlsmgr = pbApp.getDownloadServiceManager();
        mAccountMgr = pbApp.getAccountManager();
        mNetworkConn = pbApp.getNetworkConnection();
        mAccountAuthConn = new AccountAuthConnection(this, pbApp.getDeviceId_2(), pbApp.getAccountManager());

        // Only when nothing blocks does the UI get built now; otherwise init runs later from the
        // wait observer, or never if the activity finishes on the order error.
        if(checkConditionAndShowMsg()) {
            init();
            Log.d("PUBLIS", LOGTAG + "OUT onCreate()");
        }
    }

    @Override
    protected void onReset() {
    }

    private void init() {
        // Makes init idempotent, since the wait flow can call it after onCreate has returned.
        if(mBaseLayout != null) {
            return;
        }

        mBaseLayout = new FrameLayout(this);
        setContentView(mBaseLayout);

        // Create instance of mController.
        try {
            // The string resource holds the rest of the class name after the package name, so it
            // has to start with the separator: package com.example plus .Ctl gives
            // com.example.Ctl.
            String clsname = getPackageName() + getResources().getString(R.string.accountauth_scene_controller);
            Class<? extends AccountAuthSceneController> targetCls = (Class<? extends AccountAuthSceneController>)Class.forName(clsname);
            // newInstance needs a public no-argument constructor on the named class.
            mController = targetCls.newInstance();
        } catch (ClassNotFoundException e) {
            Log.w("PUBLIS", LOGTAG + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        } catch (InstantiationException e) {
            Log.w("PUBLIS", LOGTAG + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.w("PUBLIS", LOGTAG + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        } finally {
            // Whichever step failed, a null controller ends here as a RuntimeException, so the
            // rest of the activity can assume mController is set.
            if(mController == null) {
                throw new RuntimeException("AccountAuthActivity :failed to create instance of mController.");
            }
        }

        final Intent intent = getIntent();
        mFromOOBE = intent.getBooleanExtra(INTENTEXTRA_FROM_OOBE, false);

        // The activity is attached to the controller before analyzeIntentData receives the intent.
        mController.setActivity(this);
        mController.analyzeIntentData(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes first to the current scene; if it does not consume the key, the scene pops its
        // top view, and the key is consumed while any scene remains. Only with no scenes left does
        // super handle it.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            final AccountAuthSceneHandler scene = mController.getCurrentScene();
            if(scene != null) {
                if(scene.onKeyDown(keyCode, event)) {
                    return true;
                }
                scene.removeTopView();
                if(mController.countScene() > 0) return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Closes both dialogs and detaches the wait observer from the application-wide managers.
        // It also drops pending handler work, so no queued init, check or finish runs after
        // destruction.
        super.onDestroy();
        dismissDialog();
        dismissProgress();
        if(mWaitObserver != null) {
            deleteObserverWait(mWaitObserver);
            mWaitObserver = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        mAccountAuthConn = null;
        mAccountMgr = null;
    }

    private void notifyEulaAgreement()
    {
        PBApplication pbApplication = (PBApplication) getApplication();
        pbApplication.getDatabaseManager();
        // Persists the EULA agreement flag in app data before reporting the positive result to
        // EulaTools.
        MGDatabaseManager.setAppDataSafe("ALREADY_AGREED_EULA", "TRUE");

        EulaTools.getInstance().notifyAgreementResult(true);
    }


    protected boolean isFromOOBE() {
        return mFromOOBE;
    }

    protected final View getTopView() {
        // The top view is the last child; with no children getChildAt(-1) returns null.
        return mBaseLayout.getChildAt(mBaseLayout.getChildCount()-1);
    }

    protected final MGAccountManager getAccountManager() {
        return mAccountMgr;
    }

    protected final AccountAuthConnection getAccountAuthConnection() {
        return mAccountAuthConn;
    }

    protected final NetworkConnection getNetworkConnection() {
        return mNetworkConn;
    }

    private void addObserverWait(Observer observer) {
        // The same observer goes on all three managers, so it hears sync, contents-list and
        // download-service notifications. deleteObserverWait undoes exactly this set.
        mSyncManager.addObserver(observer);
        mCmgr.addObserver(observer);
        mDlsmgr.addObserver(observer);
    }

    private void deleteObserverWait(Observer observer) {
        mSyncManager.deleteObserver(observer);
        mCmgr.deleteObserver(observer);
        mDlsmgr.deleteObserver(observer);
    }

    private void cancelBackgroundEvent() {
        // Asks the sync manager, contents manager and download manager to stop their work; the
        // wait flow calls this before each re-check so the wait condition can become true.
        mSyncManager.cancelAll();
        mCmgr.cancelBackgroundEvent();
        mDlmgr.cancelDownloadAll();
    }

    private boolean checkConditionAndShowMsg() {
        // An order in progress is checked first and is final: the error dialog finishes the
        // activity on OK or on cancel, and false is returned.
        if(!checkCancelCondition()) {
            showErrorDialog(R.string.accountauth_msg_cancel_request_ordering, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public void onCancel() {//same as click
                    OnClick();
                }
                @Override
                public void OnClick() {
                    AccountAuthActivity.this.finish();
                }
            });
            return false;
        }

        if(!checkWaitCondition()) {
            // Any notification leads to a delayed re-check, except contents-list notifications
            // that are not the last page and download notifications other than DOWNLOADED, which
            // are ignored. Null data, sync data and other notification types all reach check().
            final Observer observer = new Observer() {
                // Ends the wait: closes the progress dialog and builds the UI, unless the activity
                // is already finishing, for example after the user cancelled.
                private final Runnable mWaitDialogDismiss = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if(!isFinishing()) init();
                    }
                };
                // Polling step: cancels background work again, then either finishes the wait or
                // schedules itself again one CHECK_DELAY later, so the loop runs until everything
                // is idle or the wait is cancelled.
                private final Runnable mCheckConditionEvent = new Runnable() {
                    @Override
                    public void run() {
                        cancelBackgroundEvent();
                        if(checkWaitCondition()) {
                            done();
                        } else {
                            check();
                        }
                    }
                };
                @Override
                public void update(Observable observable, Object data) {
                    if(data instanceof SyncNotifyData) {
                        onSyncNotify((SyncNotifyData)data);
                    } else if(data instanceof ObserverNotificationInfo && ((ObserverNotificationInfo)data).mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        onContentListNotify(((ObserverNotificationInfo)data).mContentsListReceivedInfo);
                    } else if(data instanceof ObserverNotificationInfo && ((ObserverNotificationInfo)data).mObserverType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        onDownloadNotify(((ObserverNotificationInfo)data).mDownloadingInfo);
                    } else {
                        check();
                    }
                }
                private void done() {
                    // Detached first so later manager notifications no longer schedule checks;
                    // remove-then-post leaves at most one pending dismiss.
                    deleteObserverWait(this);
                    mHandler.removeCallbacks(mWaitDialogDismiss);
                    mHandler.post(mWaitDialogDismiss);
                }
                private void check() {
                    // Debounce: notifications at 0 ms and 400 ms give one check at 1400 ms,
                    // because the second one removes the check queued by the first.
                    mHandler.removeCallbacks(mCheckConditionEvent);
                    mHandler.postDelayed(mCheckConditionEvent, CHECK_DELAY);
                }
                private void onSyncNotify(SyncNotifyData data) {
                    check();
                }
                private void onContentListNotify(ObserverNotificationInfo.ContentsListReceivedInfo data) {
                    if(data.mIsLastPageReceived) check();
                }
                private void onDownloadNotify(ObserverNotificationInfo.DownloadingInfo data) {
                    if(data.mNotifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) check();
                }
            };
            addObserverWait(observer);
            mWaitObserver = observer;

            // Back cancels the wait: the observer is detached, every pending handler task is
            // dropped (checks and dismiss alike), and the activity finishes.
            showProgress(getString(R.string.accountauth_msg_stay_aminuts), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    deleteObserverWait(observer);
                    mHandler.removeCallbacksAndMessages(null);
                    finish();
                }
            }, true);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelBackgroundEvent();

                    /*
                     * notify observer through the handler
                     * after the cancellation was requested.
                     */
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Null data falls into update's else branch, so this starts the first
                            // delayed check.
                            observer.update(null, null);
                        }
                    });
                }
            });
            return false;
        }
        return true;
    }

    private boolean checkWaitCondition() {
        // True only when all six kinds of work are idle: content sync, user-dependent list sync,
        // main-shelf sync, downloading, contents-manager background events and download-all sync.
        // The first busy one returns false.
        if(mSyncManager.isSync(SyncConfig.SyncType.CONTENT)) {
            Log.d("PUBLIS", LOGTAG + "$checkConditionWaitLevel() mSyncManager.isSync(SyncType.CONTENT is true");
            return false;
        }
        if(mSyncManager.isSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            Log.d("PUBLIS", LOGTAG + "$checkConditionWaitLevel() mSyncManager.isSync(SyncType.CONTENTSLIST_USER_DEPEND is true");
            return false;
        }
        if(mSyncManager.isSync(SyncConfig.SyncType.MAIN_SHELF)) {
            Log.d("PUBLIS", LOGTAG + "$checkConditionWaitLevel() mSyncManager.isSync(SyncType.MAIN_SHELF is true");
            return false;
        }
        if(mDlmgr.isDownloading()) {
            Log.d("PUBLIS", LOGTAG + "$checkConditionWaitLevel() mDlmgr.isDownloading()");
            return false;
        }
        if(mCmgr.isRunningBackgroundEvent()) {
            Log.d("PUBLIS", LOGTAG + "$checkConditionWaitLevel() mCmgr.isContentsListUpdating() is true");
            return false;
        }
        if(mSyncManager.isSync(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
            Log.d("PUBLIS", LOGTAG + "$checkConditionWaitLevel() mSyncManager.isSync(SyncType.DOWNLOAD_CONTENT_ALL) is true");
            return false;
        }
        return true;
    }

    private boolean checkCancelCondition() {
        // False while the contents manager reports an order in progress, which blocks this
        // activity from starting.
        if(mCmgr.isOrderProcess()) {
            return false;
        }
        return true;
    }

    protected boolean checkEMailLengthWithShowError(String emailadd) {
        // Null and empty input get the same error dialog and false; only the length is tested, so
        // " " passes as valid.
        boolean result = false;
        if(emailadd == null) {
            showErrorDialog(R.string.accountauth_error_no_mailaddress, null);
        }else if(emailadd.length() == 0) {
            showErrorDialog(R.string.accountauth_error_no_mailaddress, null);
        }else {
            result = true;
        }

        return result;
    }

    protected boolean checkEMailLengthWithShowErrorUnext(String emailadd) {
        // Same test as checkEMailLengthWithShowError, with the store-specific message variant.
        boolean result = false;
        if(emailadd == null) {
            showErrorDialog(R.string.accountauth_error_no_mailaddress_unext, null);
        }else if(emailadd.length() == 0) {
            showErrorDialog(R.string.accountauth_error_no_mailaddress_unext, null);
        }else {
            result = true;
        }

        return result;
    }


    protected boolean checkPINLengthWithShowError(String pin) {
        // Same null-or-empty test for the PIN; any non-empty string, even whitespace, returns
        // true.
        boolean result = false;
        if(pin == null) {
            showErrorDialog(R.string.accountauth_error_no_pin, null);
        }else if(pin.length() == 0) {
            showErrorDialog(R.string.accountauth_error_no_pin, null);
        }else {
            result = true;
        }
        return result;
    }

    protected View addView(int resId) {
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout params from the XML root are not applied;
        // addView(View) supplies full-size params instead.
        final View view = inflater.inflate(resId, null);
        return (view != null) ? addView(view) : null;
    }

    protected View addView(View view) {
        if(mBaseLayout.getChildCount() >= 0) {
            mBaseLayout.getChildAt(mBaseLayout.getChildCount() - 1);
        }

        // Appended as the last child, so it becomes the top view; earlier views stay beneath it
        // and are not removed.
        mBaseLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        return view;
    }

    protected boolean removeTopView() {
        // Pops one view of the current scene. With more than one view, the top is removed, the one
        // below is shown, and false is returned. With exactly one, the scene's last view is
        // removed, the view below (the previous scene's top) is shown if present, and true asks
        // the caller to go back a scene. With zero, nothing is removed and true is returned.
        // Example: 3 children and a 2-view scene remove index 2, show index 1 and return false.
        final int numChildTotal = mBaseLayout.getChildCount();
        final int numViewTopScene = mController.getCurrentScene().getViewNum();

        View removeView = null;
        View restoreView = null;
        boolean isNeedBackScene = false;

        if(numViewTopScene > 1) {
            removeView = mBaseLayout.getChildAt(numChildTotal - 1);
            restoreView = mBaseLayout.getChildAt(numChildTotal-2);
        }
        else if(numViewTopScene == 1) {
            removeView = mBaseLayout.getChildAt(numChildTotal - 1);
            if(numChildTotal > 1) restoreView = mBaseLayout.getChildAt(numChildTotal - 2);
            isNeedBackScene = true;
        }
        else if(numViewTopScene == 0) {
            isNeedBackScene = true;
        }
        removeView(removeView);
        showView(restoreView);
        return isNeedBackScene;
    }

    private void removeAllCurrentSceneView() {
        // Indices come from the original child count and removal runs from the top, so each index
        // stays valid: 5 children and a 2-view scene remove index 4, then 3, then show index 2.
        // The i < numChildTotal guard prevents negative indices when the scene reports more views
        // than exist.
        final int numChildTotal = mBaseLayout.getChildCount();
        final int numViewTopScene = mController.getCurrentScene().getViewNum();

        for(int i = 0; i < numViewTopScene; i++) {
            if(i < numChildTotal) removeView(mBaseLayout.getChildAt(numChildTotal - 1 - i));
        }

        int lastIndex = mBaseLayout.getChildCount();
        if(lastIndex >= 1) showView(mBaseLayout.getChildAt(lastIndex - 1));
    }

    private void removeView(View view) {
        // Null is ignored, so removeTopView can pass an empty slot; any AnimationUtils animation
        // on the view is cancelled first.
        if(view != null) {
            AnimationUtils.cancel(view);
            mBaseLayout.removeView(view);
        }
    }

    private void showView(View view) {
        if(view != null) {
            AnimationUtils.cancel(view);
            // bringToFront makes the view the FrameLayout's last child, so getTopView and later
            // index-based removals treat it as the top.
            view.bringToFront();
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void hideIME(View view) {
        if(view != null) {
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the view's window token; a null view is ignored.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showProgress(String msg) {
        showProgress(msg, null, false);
    }

    public void showProgress(String msg, DialogInterface.OnCancelListener cancelListener, boolean cancel) {

        // Close old dialog
        dismissDialog();
        dismissProgress();

        //Create Progress Dialog
        mProgressDlg = MGDialogManager.createProgressDialog(this);

        //Set message.
        mProgressDlg.setCancelable(cancel);
        mProgressDlg.setMessage(msg);
        mProgressDlg.setOnCancelListener(cancelListener);
        mProgressDlg.show();
    }

    protected void dismissProgress() {
        // Always nulls the field, so repeated calls are harmless no-ops.
        if(mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
        mProgressDlg = null;
    }

    protected void dismissDialog() {
        // Only dismisses; mDialog keeps its reference until the next show method replaces it, and
        // the isShowing check keeps a second call from dismissing again.
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected void showResponseErrorDialog(int resCode, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener, int storeId) {
        Log.d("KINH", "AccountAuthActivity>>showResponseErrorDialog().resCode="+resCode);
        // Maps a response code to a dialog. A session-create error shows nothing and calls the
        // listener's OnClick directly, as if OK had been pressed. A password mismatch picks the
        // message variant by storeId. Any code not listed falls to the cannot-connect message.
        switch(resCode) {
        case AccountAuthConnection.HTTP_RESPONSECODE_ERROR_SESSIONCREATE:
            Log.d("KINH", "AccountAuthActivity>>showResponseErrorDialog():HTTP_RESPONSECODE_ERROR_SESSIONCREATE");
            if(listener != null) listener.OnClick();
            break;

        case AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_LOCK:
            Log.d("KINH", "AccountAuthActivity>>showResponseErrorDialog():HTTP_RESPONSECODE_ACCOUNT_LOCK");
            showErrorDialog(R.string.network_error_account_lock, listener);
            break;

        case AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_CHANGES:
            Log.d("KINH", "AccountAuthActivity>>showResponseErrorDialog():HTTP_RESPONSECODE_REACHED_MAX_NUM_CHANGES");
            showErrorDialog(R.string.accountauth_error_reached_limit_of_changing, listener);
            break;

        case MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE:
            Log.d("KINH", "AccountAuthActivity>>showResponseErrorDialog():MGV_HTTP_RESPONSECODE_NEEDUPGRADE");
            MGDialogManager.showApplicationVersionUpDlg(this, listener);
            break;

        case AccountAuthConnection.HTTP_RESPONSECODE_PASSWORD_MISMATCH:
            Log.d("KINH", "AccountAuthActivity>>showResponseErrorDialog():HTTP_RESPONSECODE_PASSWORD_MISMATCH");
            if (storeId == AccountAuthActivity.UNEXT_STORE){

                showErrorDialog(R.string.accountauth_error_not_matched_email_or_password_unext, listener);

            } else {

                showErrorDialog(R.string.accountauth_error_not_matched_email_or_password, listener);
            }

            break;

        case AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_USERS: // device registration limit
            showErrorDialog(R.string.accountauth_error_device_registration_limit, listener);
            break;
        
        case MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE: // server maintenance
            MGDialogManager.showMaintenanceModeDialog(this, listener);
            break;

        default:
            showErrorDialog(R.string.accountauth_error_cant_connect, listener);
            break;
        }
    }

    protected void showErrorDialog(int msgId, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        showErrorDialog(getResources().getString(msgId), listener);
    }

    protected void showErrorDialog(String msg, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        // The progress dialog and the current alert are closed before the cancelable single-button
        // alert replaces mDialog; the listener may be null.
        dismissProgress();
        dismissDialog();
        mDialog = MGDialogManager.showSingleBtnAlertDlg(this, msg, getResources().getString(R.string.signin_btn_ok), true, listener);
    }

    protected void showErrorDialogWithResponseCode(int msgId, String resCode
            , MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        showErrorDialogWithResponseCode( getString(msgId), resCode, listener);
    }

    protected void showErrorDialogWithResponseCode(String msg, String resCode
            , MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        dismissProgress();
        dismissDialog();
        // MGDialogManager decides whether the response code is shown alongside the message.
        mDialog = MGDialogManager.showSingleBtnAlertDlgWithResponseCodeIfNecessary(this
                , msg, resCode, getString(R.string.signin_btn_ok), true,listener);
    }

    protected void showQuestionDlg(Context act, String msg, String positiveBtnLabel, String negativeBtnLabel, boolean Cancelable, MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener) {
        // One flag fills both the cancelable and the auto-cancelable arguments.
        showQuestionDlg(act, msg, positiveBtnLabel, negativeBtnLabel, Cancelable, Cancelable, listener);
    }

    protected void showQuestionDlg(Context act, String msg, String positiveBtnLabel, String negativeBtnLabel
            , boolean Cancelable, boolean autoCancelable, MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener) {
        dismissProgress();
        dismissDialog();
        // The dialog uses the given context act rather than this activity; mDialog still tracks it
        // for dismissDialog.
        mDialog = MGDialogManager.showTwinBtnAlertDlg(act, msg, positiveBtnLabel, negativeBtnLabel, Cancelable, autoCancelable, listener);
    }


    protected void showDatePickerDialog(String title, Date date, DatePickerDialog.OnDateSetListener listener) {
        dismissProgress();
        dismissDialog();
        // calendar from date
        Calendar calendar = Calendar.getInstance();
        // date must not be null. Calendar.MONTH is zero-based, as the DatePickerDialog constructor
        // expects, so it is passed unchanged: 5 March gives month 2.
        calendar.setTime(date);
        // Build DatePickerDialog
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, listener, year, month, day);
        // A custom title view is used only for a non-null, non-empty title; otherwise the dialog
        // keeps its default title.
        if (title != null && !title.equals("")) {
            View customView = getLayoutInflater().inflate(R.layout.datepicker_dialog_title, null);
            TextView titleView = (TextView)(customView.findViewById(R.id.datepicker_dialog_title));
            titleView.setText(title);
            dialog.setCustomTitle(customView);
        }
        // Registered with MGDialogManager before it is shown, then kept in mDialog so later
        // dialogs can dismiss it.
        MGDialogManager.registDialog(dialog, this);
        dialog.show();
        mDialog = dialog;
    }

    protected void showRadioAndOkButtonDialog(String title, CharSequence[] items, int checkedItem
            , DialogInterface.OnClickListener radioListener,DialogInterface.OnClickListener okListener) {
        dismissProgress();
        dismissDialog();
        // A single-choice list whose radio clicks go to radioListener, with one OK-labelled close
        // button handled by okListener.
        mDialog = MGDialogManager.showRadioAndSingleCloseButtonDialog(this, title, items, checkedItem
                                                              ,getString(R.string.MGV_DLG_LABEL_OK), radioListener, okListener);
    }

    protected void setNextScene(Class<?> cls, Object param) {
        mController.setNextScene(cls, param);
    }

    protected final AccountAuthSceneHandler getCurrentScene() {
        return mController.getCurrentScene();
    }

    protected boolean backToPrevView() {
        // When removeTopView reports the scene has run out of views, the controller steps back a
        // scene. Once one scene is left storeID returns to NON_STORE, and true means no scenes
        // remain. Example: 2 scenes with a 1-view current scene → view removed, BackScene, 1 scene
        // left, storeID reset, false returned.
        if(removeTopView() ){
            mController.BackScene();
        }
        if (mController.countScene() == 1) {
            storeID= NON_STORE;
        }
        return (mController.countScene() == 0)? true:false;
    }

    protected boolean backToPrevScene() {
        // Unlike backToPrevView, this drops every view of the current scene at once and always
        // steps back one scene; true means no scenes remain.
        removeAllCurrentSceneView();
        mController.BackScene();
        return (mController.countScene() == 0) ? true : false;
    }

    protected void setAuthSuccessful() {
        // Records success and persists the EULA agreement through notifyEulaAgreement.
        mIsAuthSuccessful = true;
        notifyEulaAgreement();
    }

    protected final DeviceListAsyncTaskExecutor startDeviceListAsyncTaskExecutor(String account, String password,int accountType, String storeID) {
        // The request is sent immediately; callers observe the returned executor for the result.
        return new DeviceListAsyncTaskExecutor().start(account, password, accountType,storeID);
    }

    /**
     * Holds the outcome of one device-list request. start resets the state and sends the request,
     * and the callback stores the data, response code and body before notifying observers with the
     * data. setChanged is required, since Observable.notifyObservers delivers nothing unless the
     * object is marked changed.
     */
    protected class DeviceListAsyncTaskExecutor extends Observable {
        private AccountAuthConnection.ListDevicesResponseData mData = null;
        private int mResCode;
        private String mResponse;
        private boolean mFinished = false;

        public final DeviceListAsyncTaskExecutor start(String account, String password, int acountType, String storeID) {
            mData = null;
            mFinished = false;

            mAccountAuthConn.sendRequestListDevices(account, password, acountType, storeID, new AccountAuthConnection.ConnectionResultListener() {

                @Override
                public void onConnectionResult(String response, int resCode, Object obj) {
                    // With no data object, mData stays null from start, so observers receive null
                    // and isDone stays false; the code and response text are still recorded.
                    if (obj != null) {
                        mData = (AccountAuthConnection.ListDevicesResponseData) obj;
                    }

                    mResCode = resCode;
                    mResponse = response;
                    mFinished = true;

                    setChanged();
                    notifyObservers(mData);
                    clearChanged();
                }

            });
            return this;
        }

        /**
         * An observer added after the request finished gets its result at once (null after a
         * failure); without this it would miss the single notification.
         */
        @Override
        public void addObserver(Observer observer) {
            super.addObserver(observer);

            if (mFinished) {
                observer.update(this, mData);
            }
        }

        public final boolean isDone() {
            // True only once a response data object has arrived; a request that finished without
            // one leaves this false even though mFinished is true.
            return mData != null;
        }

        public int getConnectionResCode() {
            // The int default 0 until the callback runs, and the last callback's code afterwards.
            return mResCode;
        }

        public String getConnectionResponse() {
            return mResponse;
        }
    }
}
