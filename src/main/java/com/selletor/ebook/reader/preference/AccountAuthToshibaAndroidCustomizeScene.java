/*
 * Customized versions of the standard account-authentication scenes that add input checks and
 * their own screens on top of AccountAuthStdScene. The button scenes read the e-mail or PIN from
 * the EditText attached as a tag on the clicked button. On a failed check they show an error and
 * stop, and only otherwise pass the click to the standard superclass. SignIn replaces session
 * creation so it can re-initialise the network connection when offline. AccountUnregistration
 * shows an information page in a WebView, with a local fallback, before the user confirms. The two
 * static helpers are shared by the nested scenes.
 */
package com.selletor.ebook.reader.preference;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.util.StringUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;
import com.selletor.ebook.reader.WebViewWithFooter;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.util.EulaTools;

public class AccountAuthToshibaAndroidCustomizeScene extends AccountAuthStdScene {
    /**
     * Delegates to StringUtils; callers run it after the length check, so a format error is only
     * reported for an address whose length passed.
     */
    private static boolean checkMailAddressFormat(String mail_address) {
        return StringUtils.checkMailAddressFormat(mail_address);
    }
    
    /**
     * Opens SettingWebViewActivity with the page title in the "title" extra and the URL in the
     * "data" extra.
     */
    private static void startWebView(AccountAuthActivity activity, String title, String url) {
        Intent intent = new Intent(activity, SettingWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("data", url);
        activity.startActivity(intent);
    }
    
    /**
     * Registration scene that adds a terms-of-use link and checks the mail address before the
     * standard send-mail handling runs.
     */
    public static class AccountRegistration extends AccountAuthStdScene.AccountRegistration {
        public AccountRegistration (AccountAuthActivity activity, Object arg) {
            super(activity, arg);
        }
        @Override
        public void onClick(View view) {
            AccountAuthActivity activity = getActivity();
            switch(view.getId()){
            case R.id.signin_link_term_of_use:
                showTermOfUse();
                break;
            case R.id.signin_btn_send_mail:
                // The send button carries its mail EditText as a tag under
                // account_auth_tag_edittext_mail, so the field is read without searching the
                // layout.
                EditText etMail = (EditText)view.getTag(R.id.account_auth_tag_edittext_mail);
                String mail_address = etMail.getText().toString();
                // checkEMailLengthWithShowError shows its own error dialog, so a failed check just
                // stops here without a second message.
                if (activity.checkEMailLengthWithShowError(mail_address) == false) {
                    break;
                }
                if (checkMailAddressFormat(mail_address) == false) {
                    activity.showErrorDialog(R.string.signin_text_invalid_mail_address, null);
                    break;
                }
                // Only an address that passed both the length and the format check reaches the
                // standard send-mail handling.
                super.onClick(view);
                break;
            default:
                super.onClick(view);
            }
        }
        
        @Override
        public void show() {
            // The link is looked up in the top view after super.show(), and its clicks come back
            // to this scene's onClick.
            super.show();
            TextView tTermOfUse = (TextView)getActivity().getTopView().findViewById(R.id.signin_link_term_of_use);
            tTermOfUse.setOnClickListener(this);
        }
        
        private void showTermOfUse() {
            AccountAuthActivity activity = getActivity(); 
            String str_url = activity.getString(R.string.setting_term_of_use); 
            String value_for_action = null;
            // Staging and development server configurations both use the staging terms URL; any
            // other configuration uses the production one.
            switch (SLIM_CONFIG.CONFIG_SERVER_CONNECTION) {
            case STAGING_SERVER:
            case DEV_SERVER:
                value_for_action = activity.getString(R.string.signin_url_term_of_use_staging);
                break;
            default:
                value_for_action = activity.getString(R.string.signin_url_term_of_use);
                break;
            }
            startWebView (activity, str_url, value_for_action);
        }
    }
    
    /**
     * Sign-in scene that keeps the standard click handling but sends the registration button to
     * the customized registration scene and replaces session creation.
     */
    public static class SignIn extends AccountAuthStdScene.SignIn {
        public SignIn (AccountAuthActivity activity, Object arg) {
            super(activity, arg);
        }

        @Override
        public void onClick(View view) {
            AccountAuthActivity activity = getActivity();
            switch(view.getId() ){
            case R.id.signin_btn_signin:
                EditText etMail = (EditText)view.getTag(R.id.account_auth_tag_edittext_mail);
                EditText etPin = (EditText)view.getTag(R.id.account_auth_tag_edittext_pin);
                etMail.getText().toString();
                etPin.getText().toString();
                super.onClick(view);
                break;
            case R.id.signin_btn_registration:
                // Passing the customized class keeps the flow inside this scene set instead of the
                // standard registration scene.
                activity.setNextScene(AccountAuthToshibaAndroidCustomizeScene.AccountRegistration.class, null);
                break;
            default:
                super.onClick(view);
                break;
            }
        }
        

        /**
         * Creates the session through AccountAuthStdScene.createUserSession with a listener. On
         * success the listener dismisses the progress, marks the UI as registered, flags
         * authentication as successful and shows a success message. On failure it asks the
         * connection to change its offline status.
         */
        @Override
        protected void createNewSession (final String account, 
                                                final String password,
                                                DialogResultBehavior result_behavior,
                                                final String store,
                                                final int storeId) {
            // check necessary parameters to create user session.
            if( account == null ||  password == null ) {
                new NullPointerException(LOGTAG + "(SignIn)Either account or password may be null.");
            }
            
            final AccountAuthActivity activity = getActivity();
            final NetworkConnection connection = activity.getNetworkConnection();
            // When the connection manager reports offline, the network connection is
            // re-initialised before the session request goes out.
            if ( MGConnectionManager.getOfflineStatus()) {
            	connection.init();
            }
            
            // create a new user session.
            AccountAuthStdScene.createUserSession (activity, account, password, 
                        new UserSessionCreateSuccededListener() {
                            @Override
                            public void onCreateSucceded (String account, String password) {
                                activity.dismissProgress();
                                setUIAsRegistered(account, password);
                                activity.setAuthSuccessful();
                                // The success message uses EXIT_ACTIVITY rather than the
                                // result_behavior passed in by the caller.
                                AccountAuthStdScene.showErrorDialog (activity,
                                            R.string.signin_msg_signin_succeeded, DialogResultBehavior.EXIT_ACTIVITY); 
                            }
                            @Override
                            public void onCreateFailed () {
                                // if session is not created correctly, off-line flag maybe need to change ON. 
                            	connection.requestChangeOfflineStatus();

                            }
                        }, result_behavior, store, storeId);
        }

        /**
         * Back pressed during out-of-box setup reports a declined agreement to EulaTools. The
         * method returns false in every case, so the key is never consumed here.
         */
        @Override
        public boolean onKeyDown (int keyCode, KeyEvent event) {
            boolean result = false;// not consumed
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                AccountAuthActivity activity = getActivity();
                // In the case of OOBE. 
                if (activity.isFromOOBE()) {
                    EulaTools ET = EulaTools.getInstance();
                    ET.notifyAgreementResult(false);
                }
            }            
            return result;
        }

    }
    
    /**
     * Unregistration scene that replaces the standard layout with an information WebView and an
     * unregister button that opens the confirmation dialog.
     */
    public static class AccountUnregistration extends AccountAuthStdScene.AccountUnregistration {
        public AccountUnregistration (AccountAuthActivity activity, Object arg) {
            super(activity, arg);
        }
        
        @Override
        public void show() {
            final AccountAuthActivity activity = getActivity();
            // addView counts this view for the scene, so removeTopView can pop it later.
            View view = addView (R.layout.accountauth_unsubscribe_info);
            
            TextView view_title = (TextView)view.findViewById(android.R.id.title);
            if (view_title != null) {
                view_title.setText(activity.getResources().getString(R.string.signout_text_unregister));
            }
            
            UnregistrationWebViewClient webViewClient = new UnregistrationWebViewClient();
            WebViewWithFooter webview = (WebViewWithFooter)view.findViewById(R.id.unsubscribeinfo_webview);
            // The client closes the progress dialog when the page finishes, and loads a local page
            // instead when an error is received.
            webview.setWebViewClient(webViewClient);
            webview.setFooterVisibility(View.GONE);
            // Server errors are handled by the WebViewClient instead.
            webview.setEnableErrorAction(false);
            // clear Web Content cache.
            webview.clearCache(false);
            String url = null;
            // Same server choice as the terms link: the staging URL for staging and development,
            // production otherwise.
            switch (SLIM_CONFIG.CONFIG_SERVER_CONNECTION) {
            case STAGING_SERVER:
            case DEV_SERVER:
                url = activity.getResources().getString(R.string.accountauth_url_unregister_information_staging);
                break;
            default:
                url = activity.getResources().getString(R.string.accountauth_url_unregister_information);
                break;
            }
            webview.loadUrl(url);
            Button btn = (Button)view.findViewById(R.id.signout_btn_unregister);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmUnregisterDlg();
                }
            });
            
            // The progress is shown after loadUrl is issued; onPageFinished or onReceivedError in
            // UnregistrationWebViewClient dismisses it.
            activity.showProgress(activity.getString(R.string.now_loading));
        }

        /**
         * The two external-server codes get an error dialog whose text is the failure message with
         * the response appended in parentheses. For example, a response "timeout" gives
         * "<message>(timeout)". Any other code goes to the standard handler.
         */
        @Override
        public void onConnectionResult(String response, int resCode, Object param) {
            final AccountAuthActivity activity = getActivity();
            switch(resCode) {
                case AccountAuthConnection.HTTP_RESPONSECODE_REJECT_BY_EXTERNAL_SERVER:
                case AccountAuthConnection.HTTP_RESPONSECODE_CANNOT_CONNECT_TO_EXTERNAL_SERVER:
                    StringBuffer msgBuf= new StringBuffer(activity.getString(R.string.accountauth_error_unregistration_failed));
                    msgBuf.append("(");
                    msgBuf.append(response);
                    msgBuf.append(")");
                    activity.showErrorDialog(msgBuf.toString(), new MGDialogManager.SingleBtnAlertDlgListenerWithCancel(){ 
                        @Override
                        public void OnClick() {
                            activity.finish();
                        }
                        @Override
                        public void onCancel() {
                            // Cancelling the dialog behaves like pressing its button, so the
                            // activity finishes either way.
                            OnClick();
                        }
                    });
                    break;
                default:super.onConnectionResult(response, resCode, param);
            }
        }
        
        private class UnregistrationWebViewClient extends WebViewClient {
            public UnregistrationWebViewClient() {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                getActivity().dismissProgress();
            }

            /**
             * On a load error the local copy of the information page is loaded instead and the
             * progress dialog is closed.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String faillingUrl) {
                // Only show local document.
                view.loadUrl(getActivity().getString(R.string.accountauth_url_local_unregister_information));
                getActivity().dismissProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // UriAction gets the first chance at every link. True means it handled the URL and
                // the WebView does not load it; otherwise the default decision applies.
                UriAction uriAction = new UriAction(getActivity());
                if(uriAction.doAction(url)) {
                    // consume
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
            
        }
    }

    /**
     * Forced sign-in scene that checks both the mail length and the PIN length before the standard
     * sign-in handling.
     */
    public static class ForceSignIn extends AccountAuthStdScene.ForceSignIn {
        public ForceSignIn (AccountAuthActivity activity, Object arg) {
            super(activity, arg);
        }

        @Override
        public void onClick(View view) {
            AccountAuthActivity activity = getActivity();
            switch(view.getId() ){
            case R.id.signin_btn_signin:
                EditText etMail = (EditText)view.getTag(R.id.account_auth_tag_edittext_mail);
                EditText etPin = (EditText)view.getTag(R.id.account_auth_tag_edittext_pin);
                String mail_address = etMail.getText().toString();
                String pin = etPin.getText().toString();
                // メールアドレス・PIN共に妥当性チェックを行なう。
                if( activity.checkEMailLengthWithShowError(mail_address) == false
                    || activity.checkPINLengthWithShowError(pin) == false ){
                    // Reached when either check fails. The || short-circuits, so a failed mail
                    // check skips the PIN check and only one error dialog appears.
                    break;
                }
                super.onClick(view);
                break;
            default:
                super.onClick(view);
                break;
            }
        }
    }
    
    /**
     * Password confirmation scene whose button carries its mail EditText as the plain view tag,
     * not under a keyed tag.
     */
    public static class ConfirmPassword extends AccountAuthStdScene.ConfirmPassword {
        public ConfirmPassword(AccountAuthActivity activity, Object arg) {
            super(activity, arg);
        }

        @Override
        public void onClick(View view) {
            AccountAuthActivity activity = getActivity();
            EditText etMail = (EditText)view.getTag();
            String mail_address = etMail.getText().toString();
            if (activity.checkEMailLengthWithShowError(mail_address) == false) {
                return;
            }
            // Same order as registration: length first, then format, returning before
            // super.onClick on either failure.
            if (checkMailAddressFormat(mail_address) == false) {
                activity.showErrorDialog(R.string.signin_text_invalid_mail_address, null);
                return;
            }
            
            super.onClick(view);
        }
    }
}
