/*
 * Shows a web page in a footerless WebView, with the URL taken from the launching intent: a string
 * resource id under "data", else the intent's data Uri, else a string under "data". When the
 * "title" extra matches one of five settings titles, that URL is ignored and the account manager's
 * cached static URL set supplies it instead. If that set is not cached yet, the task manager
 * fetches it and the page loads in the listener. Titles are matched case-insensitively against
 * static strings filled from resources on first use.
 */
package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.WebViewWithFooter;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.StaticUrlConnect;

public class SettingWebViewActivity extends CustomActivity {

    WebViewWithFooter mWebView;
    WebViewClient mWebViewClient;
    ProgressBar mProgressBar;
    String mTitle = null;
    MGAccountManager mAccountManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingwebview);
        Uri uri = getIntent().getData();
        String url = null;

        // getInt returns -1 when "data" is absent or holds a String, so only a positive resource
        // id takes this branch, and it wins over the intent's Uri.
        int key = getIntent().getExtras().getInt("data", -1);
        if (key > 0) {
            url = getResources().getString(key);
        } else if (uri == null) {
            url = getIntent().getExtras().getString("data");
        } else {
            url = uri.toString();
        }

        mProgressBar = (ProgressBar) findViewById(R.id.settingwebview_progress);
        mWebViewClient = new SettingWebViewClient(mProgressBar, this);
        mWebView = (WebViewWithFooter) findViewById(R.id.settingwebview);
        mWebView.setFooterVisibility(View.GONE);
        mWebView.setWebViewClient(mWebViewClient);
        TextView topBarTitle = (TextView) findViewById(android.R.id.title);
        mTitle = getIntent().getExtras().getString("title");
        topBarTitle.setText(mTitle);

        PBApplication application = (PBApplication)getApplicationContext();
        mAccountManager = application.getAccountManager();

        // Titles outside the five settings pages load the intent URL as is.
        if(!checkToNeedGetStaticUrl(getApplicationContext(), mTitle)){
            Log.d("WEBLOG", "SettingWebViewActivity>>NO_UPDATE_URL");
            mWebView.loadUrl(url);
        }else{
            StaticUrlConnect.StaticUrl staticUrl = mAccountManager.getStaticUrl();
            Log.d("WEBLOG", "SettingWebViewActivity>>UPDATE_URL");
            if(staticUrl != null){
                url = getStaticUrlFromTitle(staticUrl, mTitle, getApplicationContext());
                Log.d("WEBLOG", "SettingWebViewActivity>>UPDATE_URL>>url="+url);
                mWebView.loadUrl(url);
            }else{
                Log.d("WEBLOG", "SettingWebViewActivity>>UPDATE_URL>>url=NULL");
                // The callback ignores status and message and re-reads the account manager. It
                // checks mWebView because onDestroy nulls it and the result may arrive after the
                // activity is gone.
                application.getTaskManager().doGetStaticUrlListener(mAccountManager.getStore(), "TSBA01A", new MGTaskManager.GetStaticUrlListener() {
                    @Override
                    public void OnStaticUrl(String status, String message) {
                        StaticUrlConnect.StaticUrl staticUrl = mAccountManager.getStaticUrl();
                        String url = null;
                        if(staticUrl != null){
                            url = getStaticUrlFromTitle(staticUrl, mTitle, getApplicationContext());
                            Log.d("WEBLOG", "SettingWebViewActivity>>UPDATE_URL>>OnStaticUrl>>url="+url);
                            if(mWebView != null){
                                mWebView.loadUrl(url);
                            }
                        }else{
                            Log.d("WEBLOG", "SettingWebViewActivity>>UPDATE_URL>>OnStaticUrl>>url=NULL");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well as on each return, so the page is fetched again after
        // onPause has cleared the view.
        mWebView.reload();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mWebView.stopLoading();
        // clear memory
        mWebView.clearCache(false);
        mWebView.clearView();
        mWebView.clearDisappearingChildren();
        mWebView.destroyDrawingCache();
        mWebView.freeMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.onDestroy();
        // Nulling the field lets the static-URL callback in onCreate see that the activity is
        // gone.
        mWebView = null;
    }

    /**
     * Localized titles shared by all instances; an empty Setting_Term_Of_Use means they have not
     * been loaded yet.
     */
    static String Setting_Term_Of_Use = "", Setting_Privacy_Policy = "", Setting_Copy_Right = "", Setting_Open_Source_License = "", Setting_Inquiry = "";
    /**
     * Returns null for a null staticUrl, an empty title, unloaded titles with no context, or no
     * match. For example, a title equal to R.string.setting_privacy_policy in any letter case
     * returns mPrivacy_policy_url.
     */
    static String getStaticUrlFromTitle(StaticUrlConnect.StaticUrl staticUrl, String title, Context context){
        String url = null;
        if(staticUrl != null && !TextUtils.isEmpty(title)){
            if(TextUtils.isEmpty(Setting_Term_Of_Use)){
                if(context != null)
                    initSettingAboutAppScreen(context);
                else return url;
            }

            if(title.compareToIgnoreCase(Setting_Term_Of_Use) == 0){
                url = staticUrl.mTerm_of_service_url;
            } else if(title.compareToIgnoreCase(Setting_Privacy_Policy) == 0){
                url = staticUrl.mPrivacy_policy_url;
            } else if(title.compareToIgnoreCase(Setting_Copy_Right) == 0){
                url = staticUrl.mCopyright_url;
            } else if(title.compareToIgnoreCase(Setting_Open_Source_License) == 0){
                url = staticUrl.mOpen_source_license_url;
            } else if(title.compareToIgnoreCase(Setting_Inquiry) == 0){
                url = staticUrl.mContact_url;
            }
        }
        return url;
    }

    /**
     * Uses the same five case-insensitive comparisons as getStaticUrlFromTitle, so a true result
     * here maps to a field there once the URL set exists.
     */
    static boolean checkToNeedGetStaticUrl(Context context, String title){
        boolean ret = false;
        if(!TextUtils.isEmpty(title)){
            if(TextUtils.isEmpty(Setting_Term_Of_Use)){
                if(context != null)
                    initSettingAboutAppScreen(context);
                else return ret;
            }

            if(title.compareToIgnoreCase(Setting_Term_Of_Use) == 0
                    || title.compareToIgnoreCase(Setting_Privacy_Policy) == 0
                    || title.compareToIgnoreCase(Setting_Copy_Right) == 0
                    || title.compareToIgnoreCase(Setting_Open_Source_License) == 0
                    || title.compareToIgnoreCase(Setting_Inquiry) == 0){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Titles are read once in the locale current at that call; callers reload only while they are
     * empty.
     */
    static void initSettingAboutAppScreen(Context context) {
        if(context != null){
            Setting_Term_Of_Use = context.getResources().getString(R.string.setting_term_of_use);
            Setting_Privacy_Policy = context.getResources().getString(R.string.setting_privacy_policy);
            Setting_Copy_Right = context.getResources().getString(R.string.setting_copy_right);
            Setting_Open_Source_License = context.getResources().getString(R.string.setting_open_source_license);
            Setting_Inquiry = context.getResources().getString(R.string.setting_inquiry);
        }
    }
}
