/*
 * Drives the account screens of an authentication activity: sign-in for two stores, registration,
 * password and e-mail-change requests, sign-out, device unregistration and the registered-device
 * list. Each nested handler builds its view through addView, sends requests through the activity's
 * AccountAuthConnection, reacts in onConnectionResult, and then moves on with setNextScene,
 * backToPrevScene or finish. Static helpers shared by all scenes create the user session through
 * MGAccountManager and turn server response codes into dialogs whose dismissal either keeps or
 * closes the activity. Scenes pass data forward as the scene parameter: SignOut hands an ArrayList
 * of account data to AccountUnregistration, and SignIn hands a HashMap holding a device-list
 * executor and credentials to RegisteredDeviceList.
 */
package com.selletor.ebook.reader.preference;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.util.StringUtils;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
import com.selletor.ebook.reader.bookshelf.MagazineShelfActivity;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDialogManager.SingleBtnAlertDlgListenerWithCancel;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.preference.AccountAuthActivity.DeviceListAsyncTaskExecutor;
import com.selletor.ebook.reader.preference.AccountAuthConnection.ConnectionResultListener;
import com.selletor.ebook.reader.preference.AccountAuthConnection.ListDevicesResponseData;
import com.selletor.ebook.reader.preference.AccountAuthConnection.ListDevicesResponseData.RegisteredDevice;
import com.selletor.ebook.reader.preference.AccountAuthConnection.RegisterResponseData;
import com.selletor.ebook.reader.preference.AccountAuthConnection.RequestUnregisterOperation;
import com.selletor.ebook.reader.util.EulaTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Works only as a container: the static helpers and the nested scene classes share nothing but
 * LOGTAG, and each scene gets its activity through the AccountAuthSceneHandler constructor.
 */
public class AccountAuthStdScene {

    /**
     * Prefix put in front of log messages, for example by the device-list observer and the message
     * built in createNewSession.
     */
    protected static String LOGTAG = "AccountAuthStdScene :";

    /**
     * Callback for createUserSession. onCreateSucceded receives the same account and password that
     * were passed in, which is a null account in the sign-out flows. onCreateFailed runs after
     * progress has been dismissed and before the error dialog is shown.
     */
    protected interface UserSessionCreateSuccededListener {
        void onCreateSucceded(String newAccount, String newPassword);

        void onCreateFailed();
    }

    /**
     * Chooses what closing an error dialog does: STAY_ACTIVITY only closes the dialog, while
     * EXIT_ACTIVITY also finishes the activity.
     */
    protected enum DialogResultBehavior {
        STAY_ACTIVITY,
        EXIT_ACTIVITY
    }

    /**
     * Shows the activity's message for a server response code; a null activity makes this a no-op.
     * Whichever way the dialog closes, a password-mismatch code leads to the ForceSignIn scene
     * with SIGNIN_DIRECTLY, so that form opens without a leading message, and every other code
     * follows the given behavior.
     */
    protected static void showResponseErrorDialog(final AccountAuthActivity activity, final int resCode,
            final DialogResultBehavior behavior) {
        if (activity == null) {
            return;
        }
        MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            public void onCancel() {
                handleResponseErrorDialogOnClick(resCode, behavior, activity);
            }

            public void OnClick() {
                handleResponseErrorDialogOnClick(resCode, behavior, activity);
            }

            private void handleResponseErrorDialogOnClick(int rescode, DialogResultBehavior behavior,
                    AccountAuthActivity activity) {
                // The mismatch code overrides the requested behavior, so even EXIT_ACTIVITY does
                // not finish the activity here; a sign-in form is opened instead.
                if (rescode == AccountAuthConnection.HTTP_RESPONSECODE_PASSWORD_MISMATCH) {
                    activity.setNextScene(ForceSignIn.class, ForceSignIn.BegginingMsgType.SIGNIN_DIRECTLY);
                } else {
                    behaveDialogResult(behavior, activity);
                }
            }
        };

        // NON_STORE is passed as the store argument here, unlike SignIn's handler, which passes
        // TOSHIBA_STORE or the store from the response.
        activity.showResponseErrorDialog(resCode, listener, AccountAuthActivity.NON_STORE);
    }

    /**
     * Shows a message from a string resource and applies the behavior on both OK and cancel, so
     * dismissing the dialog cannot avoid an EXIT_ACTIVITY. A null activity makes this a no-op.
     */
    protected static void showErrorDialog(final AccountAuthActivity activity, int msgId,
            final DialogResultBehavior behavior) {
        if (activity == null) {
            return;
        }
        activity
                .showErrorDialog(msgId, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onCancel() {
                        behaveDialogResult(behavior, activity);
                    }

                    @Override
                    public void OnClick() {
                        behaveDialogResult(behavior, activity);
                    }

                });
    }

    /**
     * STAY_ACTIVITY leaves everything as it is; only EXIT_ACTIVITY finishes the activity.
     */
    private static void behaveDialogResult(DialogResultBehavior behavior, final AccountAuthActivity activity) {
        if (behavior == DialogResultBehavior.EXIT_ACTIVITY) {
            activity.finish();
        }
    }

    /**
     * Authenticates through MGAccountManager.auth and reports the outcome to the listener. OK and
     * session-exist count as success and leave the progress dialog for the listener to close.
     * Timer-expired starts the same auth again. Any other code dismisses progress, calls
     * onCreateFailed and shows the response error with finish_behavior. The sign-out flows call
     * this with a null account, the device ID as password, a null store and type -1.
     */
    protected static void createUserSession(final AccountAuthActivity activity, final String account,
            final String password, final UserSessionCreateSuccededListener listener,
            final DialogResultBehavior finish_behavior, final String store, final int type) {

        Log.d("KINH","AccountAuthStdScene:createUserSession()11.account=" +account +".type="+type+".store="+store);
        
        // Kept final so that the timer-expired branch can call auth again from inside the
        // listener.
        final MGAccountManager accountMgr = activity.getAccountManager();
        MGAccountManager.AccountManagerAuthListener authlistener = new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void OnAuth(boolean result, int code, String httpResponse) {
                
                Log.d("KINH","AccountAuthStdScene:createUserSession():OnAuth()code="+code);                
                switch (code) {
                case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
                // Session-exist is treated like OK, so an already open session also reaches
                // onCreateSucceded.
                case AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST:
                {
                    
                    Log.d("KINH","AccountAuthStdScene:createUserSession():OnAuth()code=onCreateSucceded()");
                    if (listener != null) {
                        listener.onCreateSucceded(account, password);
                    }
                    break;
                }
                // The listener passes itself again and keeps no retry count, so each expired-timer
                // result sends one more request until some other code arrives.
                case MGConnectionManager.MGV_HTTP_RESPONSECODE_TIMEREXPIRED: {
                    Log.d("KINH","AccountAuthStdScene:createUserSession():OnAuth()code=MGV_HTTP_RESPONSECODE_TIMEREXPIRED");
                    // Session timer expired: authenticate again with the same listener
                    accountMgr.auth(account, password, this, store, type);
                }
                    break;
                // Progress is dismissed here before onCreateFailed runs, so listeners that switch
                // offline mode, as createNewSession does, run with no progress dialog left on
                // screen.
                default:
                    activity.dismissProgress();
                    if (listener != null) {
                        listener.onCreateFailed();
                    }
                    showResponseErrorDialog(activity, code, finish_behavior);
                    break;
                }
            }

            // Returns true for every code; the dialogs for failures come from the default branch
            // of OnAuth above.
            @Override
            public boolean showErrorDialog(int code, String response) {
                return true;
            }

        };

        accountMgr.auth(account, password, authlistener, store, type);
        Log.d("KINH","AccountAuthStdScene:createUserSession()22.account=" +account +".type="+type+".store="+store);
    }

    // Scene handlers
    public static class AccountUnregistration extends AccountAuthSceneHandler implements
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel, AccountAuthConnection.ConnectionResultListener {

        /**
         * Accepts only an ArrayList as the parameter; index 0 must hold the account and index 1
         * the password, as SignOut and ForceSignOut record them. Any other parameter leaves
         * mRequestParam null, and then the confirmation sends no request.
         */
        public AccountUnregistration(AccountAuthActivity activity, Object param) {
            super(activity);
            if (param != null && (param instanceof ArrayList<?>)) {
                mRequestParam = (ArrayList<String>) param;
            }
        }

        /**
         * Back finishes the whole activity instead of returning to the sign-out scene, and the key
         * is consumed; other keys are left to default handling.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = false;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                getActivity().finish();
                ret = true;
            }
            return ret;
        }

        @Override
        public void show() {
            final AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_unsubscribe_info);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signout_text_unregister));
            }
            

            WebView webview = (WebView) view.findViewById(R.id.unsubscribeinfo_webview);
            String descfile = activity.getResources().getString(R.string.signout_file_unregistration_description);
            webview.loadUrl("file:///android_asset/" + descfile);

            // The unregister button only opens a confirmation; the request is sent from
            // OnClick(boolean) once the user agrees.
            Button btn = (Button) view.findViewById(R.id.signout_btn_unregister);
            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showConfirmUnregisterDlg();

                }

            });

        }

        /**
         * OK is passed as the first label and cancel as the second, and this scene itself is the
         * listener; OnClick(boolean) below sends the request on a true result.
         */
        protected void showConfirmUnregisterDlg() {
            Activity activity = getActivity();
            Resources resources = activity.getResources();
            ((AccountAuthActivity) activity).showQuestionDlg(activity,
                    resources.getString(R.string.signout_msg_unregister_confirmation),
                    resources.getString(R.string.signin_btn_ok), resources.getString(R.string.signin_btn_cancel), true,
                    (MGDialogManager.TwinBtnAlertDlgListenerWithCancel) this);
        }

        /**
         * Sends the destroy request with the stored account and password, and reuses the
         * account-creation text for the progress dialog. The result comes back to
         * onConnectionResult of this same object.
         */
        @Override
        public void OnClick(boolean result) {
            AccountAuthActivity activity = getActivity();
            AccountAuthConnection conn = getAccountAuthConnection();
            if (result) {
                activity.showProgress(activity.getResources().getString(R.string.signin_progress_create_account));
                if (mRequestParam != null) {
                    conn.sendRequestDestroy(mRequestParam.get(0), mRequestParam.get(1), this);

                }

            }
        }

        /**
         * Cancelling the confirmation leaves the scene as it is.
         */
        @Override
        public void onCancel() {

        }

        /**
         * On OK or session-exist, a new session is created with a null account and the device ID
         * as password, and the completion message is shown, finishing the activity, only once that
         * succeeds. External-server failures show the server's response text and finish on any
         * dismissal. Other codes dismiss progress and show the mapped error, which also finishes.
         */
        @Override
        public void onConnectionResult(String response, int resCode, Object obj) {
            final Activity activity = getActivity();
            // getDeviceId_2 supplies the password for the session that replaces the destroyed
            // account's session.
            String deviceId = ((PBApplication) activity.getApplication()).getDeviceId_2();

            if (resCode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK || resCode == AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST) {
                Log.d("KINH", "AccountAuthStdScene:AccountUnregistration=>onConnectionResult()=>createUserSession()");
                createUserSession(((AccountAuthActivity) activity), null, deviceId,
                        new UserSessionCreateSuccededListener() {
                            @Override
                            public void onCreateSucceded(String newAccount, String newPassword) {
                                ((AccountAuthActivity) activity).dismissProgress();
                                showErrorDialog(((AccountAuthActivity) activity),
                                        R.string.signout_msg_unregister_complete, DialogResultBehavior.EXIT_ACTIVITY);
                            }

                            // Empty because createUserSession has already dismissed progress and
                            // shows an error that finishes the activity.
                            @Override
                            public void onCreateFailed() {
                            };

                        }, DialogResultBehavior.EXIT_ACTIVITY, null, -1);

            } else if (resCode == AccountAuthConnection.HTTP_RESPONSECODE_CANNOT_CONNECT_TO_EXTERNAL_SERVER || resCode == AccountAuthConnection.HTTP_RESPONSECODE_REJECT_BY_EXTERNAL_SERVER) {
                AccountAuthActivity accountAuthActivity = (AccountAuthActivity) activity;
                accountAuthActivity.showErrorDialogWithResponseCode(R.string.accountauth_error_unregistration_failed,
                        response, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void OnClick() {
                                activity.finish();

                            }

                            @Override
                            public void onCancel() {
                                OnClick();

                            }

                        });
            } else {
                ((AccountAuthActivity) activity).dismissProgress();
                AccountAuthStdScene.showResponseErrorDialog(((AccountAuthActivity) activity), resCode,
                        DialogResultBehavior.EXIT_ACTIVITY);
            }
        }

        /**
         * Stays null unless the constructor receives an ArrayList; see the constructor for the
         * index layout.
         */
        protected ArrayList<String> mRequestParam = null;

    }

    /**
     * Signs out without SignOut's confirmation and unregister request: it records the current
     * account data and immediately replaces the session with one for a null account and the device
     * ID. The completion dialog is the same as SignOut's, so its second button can still lead to
     * AccountUnregistration with the recorded data.
     */
    public static class ForceSignOut extends SignOut {

        public ForceSignOut(AccountAuthActivity activity, Object param) {
            super(activity, param);
        }

        @Override
        public void show() {
            final AccountAuthActivity activity = getActivity();
            activity.showProgress(activity.getResources().getString(R.string.signout_progress_signout));

            MGAccountManager mgr = activity.getAccountManager();
            // Positional adds on the empty list fill indexes 0 to 3 in SignOut's SCENEPARAM_*
            // layout; the list must be empty here, or the values would be inserted in front of
            // older entries.
            mNextSceneParam.add(0, mgr.getAccount());
            mNextSceneParam.add(1, mgr.getPassword());
            mNextSceneParam.add(2, mgr.getAccountType());
            mNextSceneParam.add(3, mgr.getStore());
            
            Log.d("KINH","AccountAuthStdScene:ForceSignOut=>show()=>createUserSession()");
            // mDeviceId from the SignOut constructor becomes the new session's password.
            // onCreateFailed stays empty because createUserSession already shows an error that
            // exits the activity.
            createUserSession(activity, null, mDeviceId, new UserSessionCreateSuccededListener() {
                @Override
                public void onCreateSucceded(String newAccount, String newPassword) {
                    activity.dismissProgress();
                    showCompleteSignOutDialog(mCompleteDlgListener);
                }

                @Override
                public void onCreateFailed() {
                }
            }, DialogResultBehavior.EXIT_ACTIVITY, null, -1);

        }

    }

    /**
     * Asks for confirmation and sends an unregister request. On success it replaces the session
     * with one for a null account and the device ID, and clears local magazine and hidden-content
     * data before showing the completion dialog. The same class serves the plain sign-out and,
     * with CONFIRM_SIGNOUT_OTHERAPP, the mandatory one opened from ForceSignIn, where declining
     * ends only this scene.
     */
    public static class SignOut extends AccountAuthSceneHandler {

        public SignOut(AccountAuthActivity activity, Object param) {
            super(activity);
            // A null or non-LaunchMode parameter, or DEFAULT, keeps the plain unregister operation
            // and the message set by the field initializers.
            if (param instanceof LaunchMode) {
                LaunchMode mode = (LaunchMode) param;
                if (mode == LaunchMode.CONFIRM_SIGNOUT_OTHERAPP) {
                    mOpeType = RequestUnregisterOperation.UNREGISTER_MANDATORILY;
                    mFirstDialogMsgId = R.string.signout_msg_signout_otherapp;
                }
            }

            // The device ID is read once here; it goes into the unregister request and, in
            // ForceSignOut, becomes the new session's password.
            PBApplication pbApp = (PBApplication) activity.getApplication();
            mDeviceId = pbApp.getDeviceId_2();
        }

        @Override
        public void show() {
            // Cancel is passed as the first label and OK as the second, so mSignOutDlgListener
            // starts the sign-out on a false result.
            final AccountAuthActivity activity = getActivity();
            activity
                    .showQuestionDlg(activity, activity.getResources().getString(mFirstDialogMsgId), activity
                            .getResources().getString(R.string.signin_btn_cancel), activity.getResources().getString(
                            R.string.signin_btn_ok), true,
                            (MGDialogManager.TwinBtnAlertDlgListenerWithCancel) mSignOutDlgListener);
        }

        /**
         * OK is the first label and the second label is empty; the extra false flag is handed
         * straight to showQuestionDlg. The listener passed by both callers, mCompleteDlgListener,
         * finishes on true and opens AccountUnregistration on false.
         */
        protected void showCompleteSignOutDialog(MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener) {
            Activity activity = getActivity();
            ((AccountAuthActivity) activity).showQuestionDlg(activity,
                    activity.getResources().getString(R.string.signout_msg_singout_succeeded), activity.getResources()
                            .getString(R.string.signin_btn_ok), "", true, false, listener);

        }

        /**
         * Writes the flag into the magazine shelf's private preferences; sign-out always passes
         * false. commit writes synchronously before it returns.
         */
        private void saveIsGotMagazine(boolean cid) {
            SharedPreferences pref = PBApplication.instance.getApplicationContext()
                    .getSharedPreferences(MagazineShelfActivity.SHARED_PREFERECNE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("isGotMagazine", cid);
            editor.commit();
        }

        /**
         * Empties the hidden content-ID list in the database and turns the hide toggle in the
         * default preferences off, so no content stays hidden after sign-out.
         */
        public void clearHidden(Activity activity) {
            ((PBApplication) activity.getApplication()).getDatabaseManager().clearHiddenContentIDListSafe();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            Editor editor = sharedPreferences.edit();
            editor.putBoolean("HIDE_TOGGLE_VALUE", false);
            editor.commit();
        }

        /**
         * Replaces the stored tap-download content-ID list with an empty one; the value only
         * reaches storage through commitTap.
         */
        private void resetTapCIDList(Activity activity) {
            CIDPreferenceManager tapDownloadContentPrefManager = new CIDPreferenceManager(
                    activity);
            ArrayList<String> cidListTapDownload = new ArrayList<String>();
            tapDownloadContentPrefManager.setTapCidListToPref(cidListTapDownload);
            tapDownloadContentPrefManager.commitTap();
        }

        /**
         * Passed as the scene parameter: CONFIRM_SIGNOUT_OTHERAPP switches to mandatory
         * unregistration and its own opening message.
         */
        protected enum LaunchMode {
            DEFAULT, CONFIRM_SIGNOUT_OTHERAPP
        }

        /**
         * Indexes into mNextSceneParam; AccountUnregistration reads index 0 and index 1 as the
         * account and password for its destroy request.
         */
        protected static final int SCENEPARAM_ACCOUNT = 0;
        protected static final int SCENEPARAM_PW = 1;
        protected static final int SCENEPARAM_ACCOUNT_TYPE = 2;
        protected static final int SCENEPARAM_STOREID = 3;

        /**
         * Filled with the current account data once the user confirms, and handed to
         * AccountUnregistration by mCompleteDlgListener.
         */
        ArrayList<String> mNextSceneParam = new ArrayList<String>();
        protected RequestUnregisterOperation mOpeType = RequestUnregisterOperation.UNREGISTER_ACCOUNT;
        protected int mFirstDialogMsgId = R.string.signout_msg_signout;
        final String mDeviceId;

        /**
         * Treats OK, session-exist and response 107 as a successful unregister. It then creates
         * the replacement session, and only after that succeeds does it reset local data: the
         * magazine flag, the tap CID list, the hidden list and the content list under a fixed ID.
         * After that it dismisses progress and shows the completion dialog. Other codes dismiss
         * progress and show the mapped error, which finishes the activity on dismissal.
         */
        private final ConnectionResultListener mConnRetSignOutConfirm = new ConnectionResultListener() {
            @Override
            public void onConnectionResult(String response, int resCode, Object obj) {
                final Activity activity = getActivity();
                if ((resCode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK
                        || resCode == AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST || resCode == AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107)) {
                    // Fetched again from the application rather than taken from mDeviceId; both
                    // values come from getDeviceId_2.
                    String deviceId = ((PBApplication) activity.getApplication()).getDeviceId_2();
                    Log.d("KINH", "AccountAuthStdScene:SignOut=>mConnRetSignOutConfirm=>createUserSession()");
                    createUserSession(((AccountAuthActivity) activity), null, deviceId,
                            new UserSessionCreateSuccededListener() {
                                @Override
                                public void onCreateSucceded(String newAccount, String newPassword) {
                                    boolean isMagazineSet = false;
                                    saveIsGotMagazine(isMagazineSet);
                                    resetTapCIDList(activity);
                                    clearHidden(activity);

                                    // Replaces the content-ID list kept under this fixed ID with
                                    // an empty list.
                                    PBApplication.instance.getDatabaseManager()
                                        .setContentIDListSafe("00000000-0000-0000-0000-000000000001", new ArrayList());
                                    Log.d("LuongPV", "AccountAuthStdScene#mConnRetSignOutConfirm => Clear magazine content");
                                    ((AccountAuthActivity) activity).dismissProgress();
                                    showCompleteSignOutDialog(mCompleteDlgListener);
                                }

                                // Empty because createUserSession already dismissed progress and
                                // shows an error that exits the activity.
                                @Override
                                public void onCreateFailed() {
                                };

                            }, DialogResultBehavior.EXIT_ACTIVITY, null, -1);

                } else {
                    ((AccountAuthActivity) activity).dismissProgress();
                    AccountAuthStdScene.showResponseErrorDialog(((AccountAuthActivity) activity), resCode,
                            DialogResultBehavior.EXIT_ACTIVITY);
                }
            }
        };

        /**
         * Handles the first confirmation. A false result is the sign-out path: progress, the
         * unregister request with mOpeType, and the account data stored for a later
         * unregistration. A true result or a cancel ends only this scene in mandatory mode, and
         * the whole activity otherwise.
         */
        private final MGDialogManager.TwinBtnAlertDlgListenerWithCancel mSignOutDlgListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public void OnClick(boolean result) {
                AccountAuthActivity activity = getActivity();
                AccountAuthConnection conn = getAccountAuthConnection();

                MGAccountManager mgr = activity.getAccountManager();
                if (result == false) {
                    activity.showProgress(activity.getResources().getString(R.string.signout_progress_signout));
                    // The account type is kept as a string and parsed by Integer.valueOf; a
                    // non-numeric value throws NumberFormatException before the request goes out.
                    conn.sendRequestUnregister(mgr.getAccount(), mgr.getPassword(), mDeviceId, mConnRetSignOutConfirm,
                            mOpeType, Integer.valueOf(mgr.getAccountType()), mgr.getStore());

                    // Positional adds on the empty list put each value at its SCENEPARAM_* index.
                    mNextSceneParam.add(SCENEPARAM_ACCOUNT, mgr.getAccount());
                    mNextSceneParam.add(SCENEPARAM_PW, mgr.getPassword());
                    mNextSceneParam.add(SCENEPARAM_ACCOUNT_TYPE, mgr.getAccountType());
                    mNextSceneParam.add(SCENEPARAM_STOREID, mgr.getStore());
                } else {
                    if (mOpeType == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                        finishScene();
                    } else {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onCancel() {
                AccountAuthActivity activity = getActivity();
                if (mOpeType == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                    finishScene();
                } else {
                    activity.finish();
                }
            }
        };

        /**
         * Reacts to the completion dialog: true finishes the activity, false moves to
         * AccountUnregistration with the recorded account data, and cancel finishes.
         */
        protected MGDialogManager.TwinBtnAlertDlgListenerWithCancel mCompleteDlgListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public void OnClick(boolean result) {
                AccountAuthActivity activity = getActivity();
                if (result == true) {
                    activity.finish();
                } else {
                    activity.setNextScene(AccountUnregistration.class, mNextSceneParam);
                }
            }

            @Override
            public void onCancel() {
                AccountAuthActivity activity = getActivity();
                activity.finish();
            }
        };

    }

    /**
     * Lets the user pick one of two stores for sign-in, or open registration. The chosen store
     * goes into the static AccountAuthActivity.storeID, which SignIn and ForceSignIn read in their
     * constructors, and the next scene is taken from the static nextScreen.
     */
    public static class ChooseTypeAccount extends AccountAuthSceneHandler implements OnClickListener {

        public ChooseTypeAccount(AccountAuthActivity activity) {
            super(activity);
        }

        /**
         * Kept as fields so that the touch listeners can swap their images.
         */
        ImageView imgToshiba, imgUnext;

        @Override
        public void show() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_typeaccount);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            imgToshiba = (ImageView) view.findViewById(R.id.choose_btn_toshiba_img);
            imgToshiba.setOnClickListener(this);
            // Shows the pressed image on down and the normal image on up; returning false lets the
            // view still deliver its click to onClick.
            imgToshiba.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                  if(event.getAction() == MotionEvent.ACTION_DOWN) {
                      imgToshiba.setImageResource(R.drawable.icon_login_bp4t_pressed);

                  }
                  if(event.getAction() == MotionEvent.ACTION_UP) {
                      imgToshiba.setImageResource(R.drawable.icon_login_bp4t);
                  }
                  return false;
              }
            });

            imgUnext = (ImageView) view.findViewById(R.id.choose_btn_unext_img);
            imgUnext.setOnClickListener(this);
            imgUnext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        imgUnext.setImageResource(R.drawable.icon_login_bp4u_pressed);

                    }
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        imgUnext.setImageResource(R.drawable.icon_login_bp4u);
                    }
                    return false;
                }
            });

            // The registration button is handled by the same onClick as the two store images.
            Button btn = (Button) view.findViewById(R.id.choose_btn_registration);
            btn.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // Clicks are acted on only while this scene type is the activity's current scene.
            if (getActivity().getCurrentScene() instanceof ChooseTypeAccount) {
                AccountAuthActivity activity = getActivity();
                AccountAuthConnection conn = getAccountAuthConnection();

                if (v.getId() == R.id.choose_btn_toshiba_img) {
                    // storeID must be set before setNextScene so that the next scene's constructor
                    // reads the chosen store.
                    AccountAuthActivity.storeID = AccountAuthActivity.TOSHIBA_STORE;
                    if (AccountAuthActivity.nextScreen != null) {
                        activity.setNextScene(AccountAuthActivity.nextScreen, null);
                    }
                } else if (v.getId() == R.id.choose_btn_unext_img) {
                    AccountAuthActivity.storeID = AccountAuthActivity.UNEXT_STORE;
                    if (AccountAuthActivity.nextScreen != null) {
                        activity.setNextScene(AccountAuthActivity.nextScreen, null);
                    }
                } else if (v.getId() == R.id.choose_btn_registration) {
                    // Registration also requires nextScreen to be set, although it always opens
                    // AccountRegistration.
                    if (AccountAuthActivity.nextScreen != null) {
                        activity.setNextScene(AccountRegistration.class, null);
                    }

                }
            }
        }

        /**
         * When the activity was launched from OOBE, back reports a declined agreement to
         * EulaTools. Returning false always lets the activity handle the key as usual.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (getActivity().isFromOOBE()) {
                    EulaTools eulaTools = EulaTools.getInstance();
                    eulaTools.notifyAgreementResult(false);
                }
            }
            return false;
        }

    }

    /**
     * Lists the devices registered to an account so that one can be unregistered when the device
     * limit is reached. The list comes from a DeviceListAsyncTaskExecutor that SignIn has already
     * started; this scene observes it and fills AccountAuthDeviceListLayout when the result
     * arrives. Removing a device sends an unregister request and, on success, drops the row.
     */
    public static class RegisteredDeviceList extends AccountAuthSceneHandler {
        private AccountAuthDeviceListLayout mDeviceListLayout = null;

        @SuppressWarnings("unchecked")
        public RegisteredDeviceList(AccountAuthActivity activity, Object param) {
            super(activity);
            // The map comes from SignIn.mNextSceneParam and uses its SCENEPARAM_* keys: 1
            // executor, 2 account, 3 password, 4 account type, 5 store ID. A missing key 4 makes
            // the unboxing throw NullPointerException.
            HashMap<Integer, Object> list = (HashMap<Integer, Object>) param;

            mExec = (DeviceListAsyncTaskExecutor) list.get(Integer.valueOf(1));
            mAccount = (String) list.get(Integer.valueOf(2));
            mPassword = (String) list.get(Integer.valueOf(3));
            mStoreID = (String) list.get(Integer.valueOf(5));
            mAccountType = ((Integer) list.get(Integer.valueOf(4))).intValue();

        }

        @Override
        public void show() {
            View view = addView(R.layout.accountauth_list_device);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            viewTitle.setText(getActivity().getResources().getString(R.string.signin_title_unregist_device));

            mDeviceListLayout = (AccountAuthDeviceListLayout) view.findViewById(R.id.unregist_device_list_layout);
            if (mDeviceListLayout != null) {
                mDeviceListLayout.setOnItemClickListener(mOnItemClickListener);
            }

            // The spinner is shown only while the task is unfinished; update hides it again.
            if (mExec.isDone() == false) {
                mDeviceListLayout.setProgressVisibility(View.VISIBLE);
            }

            // Runs when the executor notifies its observers. A null response, a connection code of
            // -1 or a null raw response counts as failure and shows an error that returns to the
            // previous scene; otherwise the layout receives the device list.
            mExec.addObserver(new Observer() {
                public void update(Observable observable, Object data) {
                    Log.d("PUBLIS", AccountAuthStdScene.LOGTAG + "IN update()");
                    ListDevicesResponseData response = (ListDevicesResponseData) data;
                    DeviceListAsyncTaskExecutor task = (DeviceListAsyncTaskExecutor) observable;
                    mDeviceListLayout.setProgressVisibility(View.GONE);

                    if (response == null || task.getConnectionResCode() == -1
                            || task.getConnectionResponse() == null) {
                        // The same cannot-connect text is used both as the message here and as the
                        // resource passed inside showErrorDialog.
                        showErrorDialog(getActivity().getResources().getString(R.string.accountauth_error_cant_connect));
                    } else {
                        mDeviceListLayout.setDeviceList(response);
                        Log.d("PUBLIS", AccountAuthStdScene.LOGTAG + "OUT update()");
                    }
                    return;
                }
            });
        }

        private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                AccountAuthActivity activity = getActivity();
                BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
                // The adapter item at the tapped position supplies the model name for the question
                // and the device ID for the request.
                final RegisteredDevice device = (RegisteredDevice) adapter.getItem(position);
                String message = String.format(activity.getResources().getString(
                        R.string.signin_msg_comfirm_device_unregistration), device.mDeviceModel);
                // Yes is the first label; a true result sends UNREGISTER_DEVICE for that device
                // with this scene's credentials, while no or cancel does nothing.
                activity.showQuestionDlg(activity, message,
                        activity.getResources().getString(R.string.signin_btn_yes),
                        activity.getResources().getString(R.string.signin_btn_no),
                        true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                    public void OnClick(boolean result) {
                        AccountAuthActivity activity = getActivity();
                        AccountAuthConnection conn = getAccountAuthConnection();
                        if (result) {
                            activity.showProgress(activity.getResources()
                                    .getString(R.string.signin_progress_request_to_server));
                            conn.sendRequestUnregister(mAccount, mPassword, device.mDeviceId,
                                    mConnRetListener,
                                    RequestUnregisterOperation.UNREGISTER_DEVICE,
                                    mAccountType, mStoreID);
                        }

                    }

                    public void onCancel() {
                    }
                });
            }
        };

        /**
         * Progress is dismissed first for every code. OK, session-exist and 107 count as success:
         * the result object, cast to String, is the key of the row removed from the layout before
         * the list is refreshed. Other codes show the mapped error and stay on this scene.
         */
        protected final ConnectionResultListener mConnRetListener = new ConnectionResultListener() {
            @Override
            public void onConnectionResult(String response, int resCode, Object obj) {
                AccountAuthActivity activity = getActivity();
                activity.dismissProgress();

                if (resCode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK
                        || resCode == AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST
                        || resCode == AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107) {
                    mDeviceListLayout.removeListItem((String) obj);
                    mDeviceListLayout.updateList();
                } else {
                    showResponseErrorDialog(activity, resCode, DialogResultBehavior.STAY_ACTIVITY);
                }
            }
        };

        /**
         * Shows the connection error with the given message and goes back to the previous scene on
         * the button or on cancel, since the list cannot be shown without data.
         */
        protected void showErrorDialog(String message) {
            AccountAuthActivity activity = getActivity();
            activity.showErrorDialogWithResponseCode(R.string.accountauth_error_cant_connect, message,
                    new SingleBtnAlertDlgListenerWithCancel() {

                        @Override
                        public void onCancel() {
                            activity.backToPrevScene();
                        }

                        @Override
                        public void OnClick() {
                            activity.backToPrevScene();
                        }
                    });
        }

        /**
         * Set once from the constructor map and used by the observer and by the unregister
         * request.
         */
        private final DeviceListAsyncTaskExecutor mExec;
        private final String mAccount;
        private final String mPassword;
        private final String mStoreID;
        private final int mAccountType;

    }

    /**
     * Sends a request to change the account's e-mail address. The send button carries the EditText
     * as its tag, so onClick reads the address from the clicked view without keeping a field.
     */
    public static class ChangeAccountEmailAddress extends AccountAuthSceneHandler implements OnClickListener,
            AccountAuthConnection.ConnectionResultListener {
        public ChangeAccountEmailAddress(AccountAuthActivity activity, Object param) {
            super(activity);
        }

        @Override
        public void onClick(View v) {
            AccountAuthActivity activity = getActivity();
            AccountAuthConnection conn = getAccountAuthConnection();

            // The tag is set in show(), which is also where this listener is registered, so the
            // tag exists whenever a click arrives.
            EditText etMail = (EditText) v.getTag();
            String mail = etMail.getText().toString();
            // A failed length check shows its own error and sends nothing.
            if (!activity.checkEMailLengthWithShowError(mail)) {
                return;
            }

            activity.hideIME(v);
            activity.showProgress(activity.getResources().getString(R.string.signin_progress_create_account));
            conn.sendRequestChangeAccountEmailAddress(mail, this);
        }

        @Override
        public void onConnectionResult(String response, int resCode, Object obj) {
            AccountAuthActivity activity = getActivity();
            activity.dismissProgress();

            // Only OK reports success. Session-exist, 107 and INCORRECT_AVER show the send-failure
            // message, and any other code shows the mapped error while the scene stays.
            switch (resCode) {
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
                activity.showErrorDialog(R.string.accountauth_done_sending_email_of_change_account, null);
                break;
            case AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST:
            case AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107:
            case AccountAuthConnection.HTTP_RESPONSECODE_INCORRECT_AVER:
                activity.showErrorDialog(R.string.accountauth_error_failed_to_send_mail, null);
                break;
            default:
                showResponseErrorDialog(activity, resCode, DialogResultBehavior.STAY_ACTIVITY);
                break;
            }
        }

        @Override
        public void show() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_change_account_email_address);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getString(R.string.accountauth_title_change_account_email_address));
            }

            TextView viewDescription = (TextView) view.findViewById(R.id.accountauth_text_change_account_mail_address);
            MGAccountManager accountMgr = getAccountManager();
            String account = accountMgr.getAccount();

            // The current account is put into the description through the string's format
            // placeholder.
            viewDescription.setText(String.format(activity.getResources().getString(
                    R.string.accountauth_text_change_account_mail_address), account));

            EditText etMailAddress = (EditText) view.findViewById(R.id.signin_edittext_mail_address);
            Button btnSendMail = (Button) view.findViewById(R.id.accountauth_btn_send_mail);

            btnSendMail.setTag(etMailAddress);
            btnSendMail.setOnClickListener(this);
        }
    }

    /**
     * Requests a password reminder mail for an address. The steps match ChangeAccountEmailAddress:
     * check the length, hide the keyboard, show progress, send, then turn the response code into a
     * message.
     */
    public static class ConfirmPassword extends AccountAuthSceneHandler implements OnClickListener,
            AccountAuthConnection.ConnectionResultListener {
        public ConfirmPassword(AccountAuthActivity activity, Object param) {
            super(activity);
        }

        @Override
        public void onClick(View v) {
            AccountAuthActivity activity = getActivity();
            AccountAuthConnection conn = getAccountAuthConnection();

            EditText etMail = (EditText) v.getTag();
            String mail = etMail.getText().toString();
            if (!activity.checkEMailLengthWithShowError(mail)) {
                return;
            }

            activity.hideIME(v);
            activity.showProgress(activity.getResources().getString(R.string.signin_progress_create_account));
            conn.sendRequestQueryPassword(mail, this);
        }

        @Override
        public void onConnectionResult(String response, int resCode, Object obj) {
            AccountAuthActivity activity = getActivity();
            activity.dismissProgress();

            // Device-already-registered and already-used-email are reported as a send failure
            // rather than as the mapped response error.
            switch (resCode) {
            case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
                activity.showErrorDialog(R.string.accountauth_done_sending_email, null);
                break;
            case AccountAuthConnection.HTTP_RESPONSECODE_DEVICE_ALREADY_REGISTERED:
            case AccountAuthConnection.HTTP_RESPONSECODE_ALREADY_USED_SPECIFIED_EMAIL:
                activity.showErrorDialog(R.string.accountauth_error_failed_to_send_mail, null);
                break;
            default:
                showResponseErrorDialog(activity, resCode, DialogResultBehavior.STAY_ACTIVITY);
                break;
            }
        }

        @Override
        public void show() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_confirmpassword);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(this.getActivity().getString(R.string.signin_title_confirm_password));
            }
            

            EditText etMailAddress = (EditText) view.findViewById(R.id.signin_edittext_mail_address);

            MGAccountManager accountMgr = getAccountManager();
            String account = accountMgr.getAccount();

            // When an account is signed in, the field is filled and locked, so the mail can only
            // go to that account. The first space-separated word of the account name is preferred,
            // for example "alpha beta" gives "alpha"; an empty name falls back to the account.
            if (account != null) {
                String accountName = getAccountManager().getAccountName();
                if (!TextUtils.isEmpty(accountName)) {
                    String[] tmp = accountName.split(" ");
                    accountName = tmp[0];
                }

                if (!TextUtils.isEmpty(accountName)) {
                    etMailAddress.setText(accountName);
                } else {
                    etMailAddress.setText(account);
                }

                etMailAddress.setFocusable(false);
                etMailAddress.setEnabled(false);
            }

            Button btnSendMail = (Button) view.findViewById(R.id.signin_btn_send_mail);
            btnSendMail.setTag(etMailAddress);
            btnSendMail.setOnClickListener(this);
        }
    }

    /**
     * Collects an e-mail address plus a birthday, a sex and a members-mail choice, and sends a
     * create request. Birthday and sex are edited through dialogs opened from their layouts, and
     * the send button carries the mail field and the checkbox as keyed tags.
     */
    public static class AccountRegistration extends AccountAuthSceneHandler implements OnClickListener,
            AccountAuthConnection.ConnectionResultListener {
        /**
         * Set to the resource default in show() and replaced by the date picker; the format call
         * in onClick needs show() to have run first.
         */
        private Date mBirthday;
        /**
         * Server value of the chosen sex; it changes only when the sex dialog's OK is pressed.
         */
        private String mSex = AccountAuthConnection.OPTION_PARAM_SEX_MAN;
        private final CharSequence[] mSexMenuItems;
        /**
         * Radio position in mSexMenuItems: 0 for man and 1 for woman.
         */
        private int mCurrentCheckedPosition;

        public AccountRegistration(AccountAuthActivity activity, Object param) {
            super(activity);
            String man = activity.getString(R.string.signin_text_sex_man);
            String woman = activity.getString(R.string.signin_text_sex_woman);
            mSexMenuItems = new CharSequence[] { man, woman };

            // mSex starts as the man option, so the position starts at 0.
            mCurrentCheckedPosition = (mSex == AccountAuthConnection.OPTION_PARAM_SEX_MAN ? 0 : 1);
        }

        @Override
        public void onClick(View v) {
            final AccountAuthActivity activity = getActivity();

            switch (v.getId()) {
            case R.id.signin_btn_send_mail: {
                EditText etMailAddress = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                String account = etMailAddress.getText().toString();

                if (activity.checkEMailLengthWithShowError(account)) {

                    SparseArray<String> optionParams = new SparseArray<String>();
                    // A year pattern of three letters prints the full year, because only two
                    // letters truncate it; a birthday of 1 January 1990 is sent as 1990-01-01.
                    SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd");
                    optionParams.put(AccountAuthConnection.OPTION_PARAM_BIRTHDAY, format.format(mBirthday)); // birthday
                    optionParams.put(AccountAuthConnection.OPTION_PARAM_SEX, mSex); // sex
                    CheckBox checkBoxReceiveMail =(CheckBox) v.getTag(R.id.account_auth_tag_checkbox_receive_mail_for_members);
                    // The checkbox maps to the explicit yes or no option value, so the parameter
                    // is always sent.
                    if(checkBoxReceiveMail.isChecked()) {
                    	optionParams.put(AccountAuthConnection.OPTION_PARAM_RECEIVEMAIL, AccountAuthConnection.OPTION_PARAM_RECEIVEMAIL_YES); // receive mail for members
                    } else {
                    	optionParams.put(AccountAuthConnection.OPTION_PARAM_RECEIVEMAIL, AccountAuthConnection.OPTION_PARAM_RECEIVEMAIL_NO);
                    }

                    activity.hideIME(v);
                    activity.showProgress(activity.getResources().getString(R.string.signin_progress_create_account));

                    AccountAuthConnection conn = getAccountAuthConnection();
                    conn.sendRequestCreate(account, true, this, optionParams);
                }
                break;
            }
            case R.id.signin_sex:
                activity.hideIME(v);
                // The first listener only tracks the radio choice; the second applies it to mSex
                // and the label, then closes the dialog.
                activity.showRadioAndOkButtonDialog(activity.getString(R.string.signin_text_sex), mSexMenuItems,
                        mCurrentCheckedPosition, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                mCurrentCheckedPosition = position;
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                TextView tSex = (TextView) activity.getTopView().findViewById(R.id.signin_text_input_sex);
                                // Positions outside 0 and 1 change nothing, but the dialog is
                                // still dismissed.
                                switch (mCurrentCheckedPosition) {
                                case 0:
                                    mSex = AccountAuthConnection.OPTION_PARAM_SEX_MAN;
                                    tSex.setText(mSexMenuItems[mCurrentCheckedPosition]);
                                    break;
                                case 1:
                                    mSex = AccountAuthConnection.OPTION_PARAM_SEX_WOMAN;
                                    tSex.setText(mSexMenuItems[mCurrentCheckedPosition]);
                                    break;
                                default:
                                    break;
                                }
                                dialog.dismiss();

                            }
                        });
                break;

            // Opens the date picker preset to mBirthday.
            case R.id.signin_birthday:
                activity.showDatePickerDialog(activity.getString(R.string.signin_text_birthday), mBirthday,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                // DatePicker months are zero-based like Calendar's, so monthOfYear
                                // passes through unchanged; the time of day stays at the current
                                // time.
                                calendar.set(year, monthOfYear, dayOfMonth);

                                mBirthday = calendar.getTime();
                                TextView tBirthday = (TextView) getActivity().getTopView().findViewById(
                                        R.id.signin_text_input_birthday);
                                // Display format without padding, for example 1990/1/1, unlike the
                                // yyy-MM-dd form sent to the server.
                                SimpleDateFormat format = new SimpleDateFormat("yyy/M/d");
                                tBirthday.setText(format.format(mBirthday));
                            }
                        });
                break;

            default:
                break;
            }

        }

        /**
         * Only SENT_MAIL_TO_SPECIFIED_ADDRESS counts as success; after its message, the scene
         * simulates a back press. 105 and already-used-email show the send-failure message, and
         * any other code shows the mapped error while the scene stays.
         */
        public void onConnectionResult(String response, int resCode, Object obj) {
            AccountAuthActivity activity = getActivity();
            activity.dismissProgress();
            switch (resCode) {
            case AccountAuthConnection.HTTP_RESPONSECODE_SENT_MAIL_TO_SPECIFIED_ADDRESS:
                activity.showErrorDialog(R.string.accountauth_done_sending_email,
                        new SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void OnClick() {
                        dispatchBackKeyEvent();                           
                    }

                    @Override
                    public void onCancel() {
                        OnClick();
                    }
                });
                break;
            case AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_105:
            case AccountAuthConnection.HTTP_RESPONSECODE_ALREADY_USED_SPECIFIED_EMAIL:
                activity.showErrorDialog(R.string.accountauth_error_failed_to_send_mail, null);
                break;
            default:
                showResponseErrorDialog(activity, resCode, DialogResultBehavior.STAY_ACTIVITY);
                break;
            }
        }

        @Override
        public void show() {
            final AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_registration);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signin_text_registration));
            }

            EditText etMailAddress = (EditText) view.findViewById(R.id.signin_edittext_mail_address);
            Button btnSendMail = (Button) view.findViewById(R.id.signin_btn_send_mail);
            btnSendMail.setTag(R.id.account_auth_tag_edittext_mail, etMailAddress);
            btnSendMail.setOnClickListener(this);

            LinearLayout lBirthday = (LinearLayout) view.findViewById(R.id.signin_birthday);
            lBirthday.setVisibility(View.VISIBLE);
            lBirthday.setOnClickListener(this);
            // The default birthday comes from integer resources; the month resource is used as
            // Calendar's zero-based month, so 0 means January.
            Calendar calendar = Calendar.getInstance();
            int year = activity.getResources().getInteger(R.integer.account_auth_default_year);
            int month = activity.getResources().getInteger(R.integer.account_auth_default_month);
            int day = activity.getResources().getInteger(R.integer.account_auth_default_day);
            calendar.set(year, month, day);

            mBirthday = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyy/M/d");
            TextView tBirthday = (TextView) view.findViewById(R.id.signin_text_input_birthday);
            tBirthday.setText(format.format(mBirthday));

            LinearLayout lSex = (LinearLayout) view.findViewById(R.id.signin_sex);
            lSex.setVisibility(View.VISIBLE);
            lSex.setOnClickListener(this);
            TextView tSex = (TextView) view.findViewById(R.id.signin_text_input_sex);
            tSex.setText(this.mSexMenuItems[this.mCurrentCheckedPosition]);

            CheckBox checkBoxReceiveMail = (CheckBox) view.findViewById(R.id.signin_checkbox_receive_mail_for_members);
            checkBoxReceiveMail.setVisibility(View.VISIBLE);
            // The checkbox also routes its clicks to onClick, where its ID matches no case; its
            // state is only read when the request is sent.
            checkBoxReceiveMail.setOnClickListener(this);
            checkBoxReceiveMail.setChecked(false);
            
            // Stored under a separate tag key so that the same button can also carry the mail
            // field.
            btnSendMail.setTag(R.id.account_auth_tag_checkbox_receive_mail_for_members, checkBoxReceiveMail);
            
            TextView tvPrivacyPolicy = (TextView) view.findViewById(R.id.signin_link_privacy_policy);
            if (tvPrivacyPolicy != null) {
                tvPrivacyPolicy.setVisibility(View.VISIBLE);                
                // The listener runs for every touch event, not only for a completed tap.
                // FLAG_ACTIVITY_SINGLE_TOP makes a launch reuse the page if it is already on top,
                // and returning false leaves the event to the TextView.
                tvPrivacyPolicy.setOnTouchListener(new TextView.OnTouchListener(){
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        final Activity activity = getActivity();
                        Intent intent = new Intent((AccountAuthActivity) activity, SettingWebViewActivity.class);
                        intent.putExtra("data", activity.getResources().getString(R.string.setting_privacy_policy_url));                     
                        intent.putExtra("title", activity.getResources().getString(R.string.setting_privacy_policy));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);                               
                        activity.startActivity(intent);
                        return false;
                    }                    
                });
            }

        }
        /**
         * Sends a back key down-and-up pair through the activity, so the activity's own back
         * handling decides where the user goes once the registration mail has been sent.
         */
        private void dispatchBackKeyEvent() {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            getActivity().dispatchKeyEvent(downEvent);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            getActivity().dispatchKeyEvent(upEvent);
        }
    }

    /**
     * Sign-in form shown when the user must sign in again, for example after a password mismatch.
     * It works out the store once in the constructor and may first show a leading message. It
     * authenticates by creating a session directly, rather than sending a register request as
     * SignIn does. Back leads to mandatory sign-out instead of leaving.
     */
    public static class ForceSignIn extends SignIn {

        /**
         * DEFAULT keeps the need-sign-in message, PASSWORD_MISMATCH picks a store-specific
         * mismatch message, and SIGNIN_DIRECTLY skips the message.
         */
        public enum BegginingMsgType {
            DEFAULT, PASSWORD_MISMATCH, SIGNIN_DIRECTLY
        }

        public ForceSignIn(AccountAuthActivity activity, Object param) {
            super(activity, param);
            // Sets this class's own mStoreID, which hides SignIn's field. If no store was chosen,
            // the stored store string of the account manager is parsed instead, which throws
            // NumberFormatException when that string is null or not a number.
            mStoreID = AccountAuthActivity.storeID;
            if (mStoreID == AccountAuthActivity.NON_STORE) {
                MGAccountManager accountMgr = getAccountManager();
                mStoreID = Integer.valueOf(accountMgr.getStore());
            }
            Log.d("KINH", "ForceSignIn().mStoreID=" + mStoreID);
            
            if (param instanceof BegginingMsgType) {
                BegginingMsgType msgtype = (BegginingMsgType) param;
                if (msgtype == BegginingMsgType.PASSWORD_MISMATCH) {

                    if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                        mBegginingMsgID = R.string.accountauth_error_not_matched_email_or_password_unext_extend;
                    } else {
                        mBegginingMsgID = R.string.accountauth_error_not_matched_email_or_password;
                    }                    
                } else if (msgtype == BegginingMsgType.SIGNIN_DIRECTLY) {
                    // A value of -1 makes show() go straight to the sign-in form.
                    mBegginingMsgID = -1;
                }
            }
        }

        /**
         * Back is consumed and opens SignOut in CONFIRM_SIGNOUT_OTHERAPP mode, so leaving this
         * screen means signing out.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = false;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                AccountAuthActivity activity = getActivity();
                activity.setNextScene(SignOut.class, SignOut.LaunchMode.CONFIRM_SIGNOUT_OTHERAPP);
                ret = true;
            }
            return ret;
        }

        /**
         * Handles sign-in and forgot-password; the registration button is disabled in
         * showSignInScreen.
         */
        @Override
        public void onClick(View v) {
            AccountAuthActivity activity = getActivity();

            if (v.getId() == R.id.signin_btn_signin) {

                // Both fields were attached to the button as keyed tags in showSignInScreen or
                // showSignInScreenUnext.
                EditText etMail = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                EditText etPin = (EditText) v.getTag(R.id.account_auth_tag_edittext_pin);

                String account = etMail.getText().toString();
                String password = etPin.getText().toString();

                if (!activity.checkEMailLengthWithShowError(account)) {
                    return;
                }

                if (!activity.checkPINLengthWithShowError(password)) {
                    return;
                }
                Log.d("KINH", "ForceSignIn()>>onClick().mStoreID=" + mStoreID);

                // Only the TOSHIBA_STORE form also checks the address format; the UNEXT_STORE form
                // accepts any value that passes the length check.
                if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                    if (StringUtils.checkMailAddressFormat(account) == false) {
                        activity.showErrorDialog(R.string.signin_text_invalid_mail_address, null);
                        return;
                    }
                }

                activity.hideIME(v);
                activity.showProgress(activity.getResources().getString(R.string.signin_progress_authenticating));
                // store and typeAccount follow mStoreID: TOSHIBA_STORE gives type 1 and
                // UNEXT_STORE gives type 2. With no chosen store, the stored store string decides;
                // if that string is empty, store stays NON_STORE and typeAccount keeps whatever
                // value the activity already had.
                int store = AccountAuthActivity.NON_STORE;
                if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                    Log.d("KINH", "ForceSignIn()>>onClick().mStoreID=TOSHIBA_STORE");
                    store = AccountAuthActivity.TOSHIBA_STORE;                    
                    activity.typeAccount = 1;
                } else if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                    Log.d("KINH", "ForceSignIn()>>onClick().mStoreID=UNEXT_STORE");
                    store = AccountAuthActivity.UNEXT_STORE;                    
                    activity.typeAccount = 2;
                } else {
                    String strStore = getAccountManager().getStore();
                    Log.d("KINH", "ForceSignIn()>>onClick().mStoreID=NULL>>getAccountManager().getStore()="+strStore);
                    
                    if (!TextUtils.isEmpty(strStore)) {
                        store = Integer.valueOf(strStore);
                        if (store == AccountAuthActivity.TOSHIBA_STORE) {                            
                            activity.typeAccount = 1;
                        } else if (store == AccountAuthActivity.UNEXT_STORE) {                            
                            activity.typeAccount = 2;
                        }
                    }
                }
                
                Log.d("KINH","ForceSignIn()>>onClick()>>createNewSession>>store="+store+".account=" +account+".TYPE="+activity.typeAccount);
                // STAY_ACTIVITY keeps the screen open after a failed session so the user can try
                // again; a success still exits through createNewSession's own dialog.
                createNewSession(account, password, DialogResultBehavior.STAY_ACTIVITY, String.valueOf(store), activity.typeAccount);

            } else if (v.getId() == R.id.signin_link_forgot_password) {
                // The forgot-password link is only wired in the TOSHIBA_STORE form.
                activity.setNextScene(ConfirmPassword.class, null);
            }
        }

        @Override
        public void show() {
            AccountAuthActivity activity = getActivity();
            // An mBegginingMsgID of -1 (SIGNIN_DIRECTLY) shows the form at once. A resource ID
            // first shows its message, and either way of closing it opens the form for the store.
            // If no store can be determined, no form is added.
            if (mBegginingMsgID <= 0) {
                if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                    showSignInScreen();
                } else if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                    showSignInScreenUnext();
                } else {
                    String strStore = getAccountManager().getStore();
                    if (!TextUtils.isEmpty(strStore)) {
                        int store = Integer.valueOf(strStore);
                        if (store == AccountAuthActivity.TOSHIBA_STORE) {
                            showSignInScreen();
                        } else if (store == AccountAuthActivity.UNEXT_STORE) {
                            showSignInScreenUnext();
                        }
                    }
                }

                return;
            }
            activity.showErrorDialog(mBegginingMsgID, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public void onCancel() {
                    if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                        showSignInScreen();
                    } else if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                        showSignInScreenUnext();
                    }else{
                        String strStore = getAccountManager().getStore();
                        if (!TextUtils.isEmpty(strStore)) {
                            int store = Integer.valueOf(strStore);
                            if (store == AccountAuthActivity.TOSHIBA_STORE) {
                                showSignInScreen();
                            } else if (store == AccountAuthActivity.UNEXT_STORE) {
                                showSignInScreenUnext();
                            }
                        }
                    }
                }

                @Override
                public void OnClick() {
                    if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                        showSignInScreen();
                    } else if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                        showSignInScreenUnext();
                    } else{
                        String strStore = getAccountManager().getStore();
                        if (!TextUtils.isEmpty(strStore)) {
                            int store = Integer.valueOf(strStore);
                            if (store == AccountAuthActivity.TOSHIBA_STORE) {
                                showSignInScreen();
                            } else if (store == AccountAuthActivity.UNEXT_STORE) {
                                showSignInScreenUnext();
                            }
                        }
                    }
                }
            });

        }

        /**
         * TOSHIBA_STORE form for forced sign-in: registration is disabled and the change-address
         * link is hidden, leaving only sign-in and forgot-password active.
         */
        protected void showSignInScreen() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_signin);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            EditText etMail = (EditText) view.findViewById(R.id.signin_mail_address);
            EditText etPin = (EditText) view.findViewById(R.id.signin_password);

            Button btn = (Button) view.findViewById(R.id.signin_btn_signin);
            btn.setTag(R.id.account_auth_tag_edittext_mail, etMail);
            btn.setTag(R.id.account_auth_tag_edittext_pin, etPin);

            btn.setOnClickListener(this);
            Button btn1 = (Button) view.findViewById(R.id.signin_btn_registration);
            btn1.setEnabled(false);
            btn1.setOnClickListener(null);

            TextView tv = (TextView) view.findViewById(R.id.signin_link_forgot_password);
            tv.setOnClickListener(this);

            tv = (TextView) view.findViewById(R.id.accountauth_title_change_account_email_address);
            tv.setVisibility(View.GONE);
        }

        /**
         * UNEXT_STORE form: only the sign-in button is wired, and its tags carry both fields for
         * onClick.
         */
        protected void showSignInScreenUnext() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_signin_unext);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            EditText etMail = (EditText) view.findViewById(R.id.signin_mail_address);
            EditText etPin = (EditText) view.findViewById(R.id.signin_password);

            Button btn = (Button) view.findViewById(R.id.signin_btn_signin);
            btn.setTag(R.id.account_auth_tag_edittext_mail, etMail);
            btn.setTag(R.id.account_auth_tag_edittext_pin, etPin);

            btn.setOnClickListener(this);
        }

        /**
         * Stays the need-sign-in message when the parameter is not a BegginingMsgType or is
         * DEFAULT.
         */
        private int mBegginingMsgID = R.string.accountauth_error_need_signin;
        int mStoreID = AccountAuthActivity.NON_STORE;
    }

    /**
     * Normal sign-in for the chosen store. A tap on sign-in sends a register request, and the
     * response decides between creating a session, showing an error, or, at the device limit,
     * starting the device-list task and offering RegisteredDeviceList. When an account already
     * exists, the form is shown locked as signed in.
     */
    public static class SignIn extends AccountAuthSceneHandler implements OnClickListener,
            AccountAuthConnection.ConnectionResultListener {

        /**
         * Keys of mNextSceneParam; RegisteredDeviceList reads the same numbers.
         */
        protected static final int SCENEPARAM_EXECUTOR = 1;
        protected static final int SCENEPARAM_ACCOUNT = 2;
        protected static final int SCENEPARAM_PASSWORD = 3;
        protected static final int SCENEPARAM_ACCOUNT_TYPE = 4;
        protected static final int SCENEPARAM_STOREID = 5;

        /**
         * Filled only on the device-limit response and passed to RegisteredDeviceList as its
         * parameter.
         */
        HashMap<Integer, Object> mNextSceneParam = null;
        DeviceListAsyncTaskExecutor mExec = null;
        int mStoreID = AccountAuthActivity.NON_STORE;

        public SignIn(AccountAuthActivity activity, Object param) {
            super(activity);
            Log.d("KINH", "SignIn()");
            mNextSceneParam = new HashMap<Integer, Object>();
            // The store chosen in ChooseTypeAccount is read once here; later changes to the static
            // value do not reach this scene.
            mStoreID = AccountAuthActivity.storeID;
        }

        /**
         * Handles clicks from the TOSHIBA_STORE form. Sign-in checks the address length, the PIN
         * length and the address format, then sends a register request with that store. The other
         * controls open registration, the password reminder or the address change.
         */
        void OnClickToshiba(View v) {
            if (getActivity().getCurrentScene() instanceof SignIn) {
                AccountAuthActivity activity = getActivity();
                AccountAuthConnection conn = getAccountAuthConnection();

                if (v.getId() == R.id.signin_btn_signin) {

                    EditText etMail = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                    EditText etPin = (EditText) v.getTag(R.id.account_auth_tag_edittext_pin);

                    String email = etMail.getText().toString();
                    String password = etPin.getText().toString();

                    if (!activity.checkEMailLengthWithShowError(email)) {
                        return;
                    }

                    if (!activity.checkPINLengthWithShowError(password)) {
                        return;
                    }

                    if (StringUtils.checkMailAddressFormat(email) == false) {
                        activity.showErrorDialog(R.string.signin_text_invalid_mail_address, null);
                        return;
                    }

                    activity.hideIME(v);
                    activity.showProgress(activity.getResources().getString(R.string.signin_progress_authenticating));

                    activity.typeAccount = 1;
                    String strStore = String.valueOf(AccountAuthActivity.TOSHIBA_STORE);
                    // getAccountType turns the typed address and the type into a three-element
                    // array: element 0 goes out as the account, and elements 1 and 2 as the
                    // request's last two arguments.
                    String type[] = MGAccountManager.getAccountType(email, activity.typeAccount);
                    conn.sendRequestRegister(type[0], password, this, strStore, type[1], type[2]);

                } else if (v.getId() == R.id.signin_btn_registration) {
                    activity.setNextScene(AccountRegistration.class, null);
                } else if (v.getId() == R.id.signin_link_forgot_password) {
                    activity.setNextScene(ConfirmPassword.class, null);
                } else if (v.getId() == R.id.accountauth_title_change_account_email_address) {
                    activity.setNextScene(ChangeAccountEmailAddress.class, null);
                }
            }
        }

        /**
         * UNEXT_STORE variant: the address is lowercased before checking, goes through the UNEXT
         * length check and gets no format check, and only sign-in is handled.
         */
        void OnClickUnext(View v) {
            if (getActivity().getCurrentScene() instanceof SignIn) {
                AccountAuthActivity activity = getActivity();
                AccountAuthConnection conn = getAccountAuthConnection();
                if (v.getId() == R.id.signin_btn_signin) {

                    EditText etMail = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                    EditText etPin = (EditText) v.getTag(R.id.account_auth_tag_edittext_pin);

                    String email = etMail.getText().toString().toLowerCase();
                    String password = etPin.getText().toString();

                    if (!activity.checkEMailLengthWithShowErrorUnext(email)) {
                        return;
                    }

                    if (!activity.checkPINLengthWithShowError(password)) {
                        return;
                    }

                    activity.hideIME(v);
                    activity.showProgress(activity.getResources().getString(R.string.signin_progress_authenticating));

                    activity.typeAccount = 2;
                    String strStore = String.valueOf(AccountAuthActivity.UNEXT_STORE);
                    String type[] = MGAccountManager.getAccountType(email, activity.typeAccount);
                    conn.sendRequestRegister(type[0], password, this, strStore, type[1], type[2]);
                }
            }
        }

        /**
         * Routes clicks by store in the same way as show(); with neither a chosen nor a stored
         * store, clicks are ignored.
         */
        @Override
        public void onClick(View v) {

            if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                OnClickToshiba(v);
            } else if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                OnClickUnext(v);
            }else{
                String strStore = getAccountManager().getStore();
                if (!TextUtils.isEmpty(strStore)) {
                    int store = Integer.valueOf(strStore);
                    if (store == AccountAuthActivity.TOSHIBA_STORE) {
                        OnClickToshiba(v);
                    } else if (store == AccountAuthActivity.UNEXT_STORE) {
                        OnClickUnext(v);
                    }
                }
            }
        }

        /**
         * Handles the register response. A null response object shows the response error for
         * TOSHIBA_STORE. Otherwise, the credentials and store used in later steps come from the
         * response object, not from the form.
         */
        @Override
        public void onConnectionResult(String response, int resCode, Object obj) {
            AccountAuthActivity activity = getActivity();
            Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>resCode="+resCode+".response="+response);
            RegisterResponseData param = (RegisterResponseData) obj;
            if (param == null) {
                activity.dismissProgress();
                activity.showResponseErrorDialog(resCode, null, AccountAuthActivity.TOSHIBA_STORE);
            } else {
                switch (resCode) {
                
                // The server's own error text is shown as it is.
                case AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_ACCOUNTS_CHANGE: {
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>HTTP_RESPONSECODE_REACHED_MAX_NUM_ACCOUNTS_CHANGE:11");
                    activity.dismissProgress();
                    activity.showErrorDialog(param.mErrorMsg, null);
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>HTTP_RESPONSECODE_REACHED_MAX_NUM_ACCOUNTS_CHANGE:22");
                }
                break;
                // The device-list task starts before the user is asked, so the list may already be
                // loading or finished when RegisteredDeviceList opens; the map carries the task
                // and the credentials there.
                case AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_USERS: {
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>HTTP_RESPONSECODE_REACHED_MAX_NUM_USERS:11" +".mAccountType="+ param.mAccountType+".mStoreID="+param.mStoreID);           
                    mExec = activity.startDeviceListAsyncTaskExecutor(param.mAccount, param.mPassword, param.mAccountType,
                            param.mStoreID);
                    mNextSceneParam.put(Integer.valueOf(SCENEPARAM_EXECUTOR), mExec);
                    mNextSceneParam.put(Integer.valueOf(SCENEPARAM_ACCOUNT), param.mAccount);
                    mNextSceneParam.put(Integer.valueOf(SCENEPARAM_PASSWORD), param.mPassword);
                    mNextSceneParam.put(Integer.valueOf(SCENEPARAM_ACCOUNT_TYPE), param.mAccountType);
                    mNextSceneParam.put(Integer.valueOf(SCENEPARAM_STOREID), param.mStoreID);
                    activity.dismissProgress();
                    
                    showSignInRegistrationLimitErrorDialog();
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>HTTP_RESPONSECODE_REACHED_MAX_NUM_USERS:22");
                }
                    break;
                // Device-already-registered also counts as success. Progress stays up until
                // createNewSession reports, and EXIT_ACTIVITY makes a failed session close the
                // activity after its error.
                case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
                case AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST:
                case AccountAuthConnection.HTTP_RESPONSECODE_DEVICE_ALREADY_REGISTERED: 
                {
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>createNewSession()11");                         
                    createNewSession(param.mAccount, param.mPassword, DialogResultBehavior.EXIT_ACTIVITY,
                            param.mStoreID, param.mAccountType);    
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>createNewSession()22");                         
                }
                    break;
                case AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107:
                case AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED:
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>accountauth_error_not_complete_registration:11");                         
                    activity.dismissProgress();
                    activity.showErrorDialog(R.string.accountauth_error_not_complete_registration, null);
                    Log.d("KINH","AccountAuthStdScene:SignIn=>onConnectionResult()=>accountauth_error_not_complete_registration:22");                         
                    break;

                default:
                    activity.dismissProgress();
                    // The response's mStoreID is a string parsed here; non-numeric text throws
                    // NumberFormatException.
                    activity.showResponseErrorDialog(resCode, null, Integer.valueOf(param.mStoreID));
                    break;
                }
            }
        }

        /**
         * Creates the session for the given credentials. When the connection manager reports
         * offline, the network connection is initialised first. On success the form is locked as
         * signed in and a success message closes the activity. On failure, the offline-status
         * change is requested after createUserSession has shown its error.
         */
        protected void createNewSession(String account, String password, DialogResultBehavior result_behavior,
                String store, int type) {
            if (account == null || password == null) {
                new NullPointerException(LOGTAG + "(SignIn)Either account or password may be null.");
            }
            final AccountAuthActivity activity = getActivity();
            NetworkConnection connection = activity.getNetworkConnection();

            // getOfflineStatus is static, so this checks app-wide state before the auth request
            // goes out.
            if (MGConnectionManager.getOfflineStatus()) {
                connection.init();
            }
            Log.d("KINH","AccountAuthStdScene:createNewSession()=>createUserSession()");                         
            createUserSession(activity, account, password, new UserSessionCreateSuccededListener() {
                @Override
                public void onCreateSucceded(String newAccount, String newPassword) {
                    activity.dismissProgress();
                    setUIAsRegistered(newAccount, newPassword);
                    showErrorDialog(activity, R.string.signin_msg_signin_succeeded, DialogResultBehavior.EXIT_ACTIVITY);
                }

                @Override
                public void onCreateFailed() {
                    connection.requestChangeOfflineStatus();
                }
            }, result_behavior, store, type);
        }

        /**
         * Shows the form as already signed in: the first word of the account name, or else the
         * account, plus the filled-in password, with the fields and buttons disabled and dimmed.
         * An alpha of 160 out of 255 leaves the backgrounds at about 63 percent opacity. The
         * forgot-password link stays active.
         */
        protected void setUIAsRegistered(String account, String password) {
            String accountName = getAccountManager().getAccountName();
            if (!TextUtils.isEmpty(accountName)) {
                String[] tmp = accountName.split(" ");
                accountName = tmp[0];
            }

            // Works on the activity's top view, so the sign-in layout must be the view currently
            // shown.
            View view = getActivity().getTopView();
            EditText etMail = (EditText) view.findViewById(R.id.signin_mail_address);
            if (!TextUtils.isEmpty(accountName)) {
                etMail.setText(accountName);
            } else {
                etMail.setText(account);
            }
            etMail.setFocusable(false);
            etMail.setEnabled(false);

            EditText etPin = (EditText) view.findViewById(R.id.signin_password);
            etPin.setText(password);
            etPin.setFocusable(false);
            etPin.setEnabled(false);

            Button btn = (Button) view.findViewById(R.id.signin_btn_signin);
            btn.setText(R.string.signin_text_done_signin);
            btn.setEnabled(false);
            btn.getBackground().setAlpha(160);
            btn.setOnClickListener(null);
            btn = (Button) view.findViewById(R.id.signin_btn_registration);
            if (btn != null) {
                btn.getBackground().setAlpha(160);
                btn.setEnabled(false);
                btn.setOnClickListener(null);
            }
            TextView tv = (TextView) view.findViewById(R.id.signin_link_forgot_password);
            if (tv != null) {
                tv.setOnClickListener(this);
            }
            tv = (TextView) view.findViewById(R.id.accountauth_title_change_account_email_address);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        /**
         * Same locking for the UNEXT_STORE layout, which has only the two fields and the sign-in
         * button.
         */
        protected void setUIAsRegisteredUnext(String account, String password) {
            String accountName = getAccountManager().getAccountName();
            if (!TextUtils.isEmpty(accountName)) {
                String[] tmp = accountName.split(" ");
                accountName = tmp[0];
            }

            View view = getActivity().getTopView();
            EditText etMail = (EditText) view.findViewById(R.id.signin_mail_address);
            if (!TextUtils.isEmpty(accountName)) {
                etMail.setText(accountName);
            } else {
                etMail.setText(account);
            }
            etMail.setFocusable(false);
            etMail.setEnabled(false);

            EditText etPin = (EditText) view.findViewById(R.id.signin_password);
            etPin.setText(password);
            etPin.setFocusable(false);
            etPin.setEnabled(false);

            Button btn = (Button) view.findViewById(R.id.signin_btn_signin);
            btn.setText(R.string.signin_text_done_signin);
            btn.setEnabled(false);
            btn.getBackground().setAlpha(160);
            btn.setOnClickListener(null);
        }
        /**
         * Adds the TOSHIBA_STORE form. With a stored account it is locked through
         * setUIAsRegistered; otherwise the buttons and links are wired to onClick.
         */
        void showToshiba() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_signin);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            EditText etMail = (EditText) view.findViewById(R.id.signin_mail_address);
            EditText etPin = (EditText) view.findViewById(R.id.signin_password);

            MGAccountManager accountMgr = getAccountManager();
            String account = accountMgr.getAccount();
            // A stored account means this device is already signed in, so the form shows that
            // account instead of taking input.
            if (account != null) {
                setUIAsRegistered(accountMgr.getAccount(), accountMgr.getPassword());
            } else {
                Button btn = (Button) view.findViewById(R.id.signin_btn_signin);
                btn.setTag(R.id.account_auth_tag_edittext_mail, etMail);
                btn.setTag(R.id.account_auth_tag_edittext_pin, etPin);

                btn.setOnClickListener(this);
                Button btn1 = (Button) view.findViewById(R.id.signin_btn_registration);
                btn1.setOnClickListener(this);

                TextView tv = (TextView) view.findViewById(R.id.signin_link_forgot_password);
                tv.setOnClickListener(this);

                tv = (TextView) view.findViewById(R.id.accountauth_title_change_account_email_address);
                tv.setVisibility(View.GONE);
            }
        }

        /**
         * UNEXT_STORE counterpart of showToshiba; when no account is stored, it wires only the
         * sign-in button.
         */
        void showUnext() {
            AccountAuthActivity activity = getActivity();
            View view = addView(R.layout.accountauth_signin_unext);
            TextView viewTitle = (TextView) view.findViewById(android.R.id.title);
            if (viewTitle != null) {
                viewTitle.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            EditText etMail = (EditText) view.findViewById(R.id.signin_mail_address);
            EditText etPin = (EditText) view.findViewById(R.id.signin_password);

            MGAccountManager accountMgr = getAccountManager();
            String account = accountMgr.getAccount();
            if (account != null) {
                setUIAsRegisteredUnext(accountMgr.getAccount(), accountMgr.getPassword());
            } else {
                Button btn = (Button) view.findViewById(R.id.signin_btn_signin);
                btn.setTag(R.id.account_auth_tag_edittext_mail, etMail);
                btn.setTag(R.id.account_auth_tag_edittext_pin, etPin);

                btn.setOnClickListener(this);

            }
        }

        /**
         * Chooses the form from the store read in the constructor, or else from the account
         * manager's stored store; an unknown store adds no form.
         */
        @Override
        public void show() {
            if (mStoreID == AccountAuthActivity.TOSHIBA_STORE) {
                showToshiba();
            } else if (mStoreID == AccountAuthActivity.UNEXT_STORE) {
                showUnext();

            } else {
                String strStore = getAccountManager().getStore();
                if (!TextUtils.isEmpty(strStore)) {
                    int store = Integer.valueOf(strStore);
                    if (store == AccountAuthActivity.TOSHIBA_STORE) {
                        showToshiba();
                    } else if (store == AccountAuthActivity.UNEXT_STORE) {
                        showUnext();
                    }
                }
            }

        }

        /**
         * Cancel is the first label and unregister-device the second. A false result opens
         * RegisteredDeviceList with the map filled in onConnectionResult, while a true result or a
         * cancel does nothing.
         */
        protected void showSignInRegistrationLimitErrorDialog() {
            AccountAuthActivity activity = getActivity();
            Resources resources = activity.getResources();
            activity.showQuestionDlg(activity,
                    resources.getString(R.string.signout_msg_error_device_registration_limit),
                    resources.getString(R.string.signin_btn_cancel),
                    resources.getString(R.string.signin_btn_unregist_device), true,
                    (MGDialogManager.TwinBtnAlertDlgListenerWithCancel) new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                public void OnClick(boolean click) {
                    AccountAuthActivity activity = getActivity();
                    if (click != true) {
                        activity.setNextScene(RegisteredDeviceList.class, mNextSceneParam);
                    }
                }

                public void onCancel() {
                }
            });
        }

    }
}
