/*
 * Shows the app's help page in the shared web view, choosing between the remote help URL from the
 * account's static URL list and a bundled local HTML page. onCreate picks the remote page unless
 * the URL is empty or the device is offline, and it points the web view's load errors at the local
 * page as well. mIsLocalContents records that the local page is showing. reloadUrl, called from
 * onResume and on tab switches, uses that flag to swap in the remote page once a URL exists and
 * the device is online.
 */
package com.selletor.ebook.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.StaticUrlConnect;
import com.selletor.ebook.reader.main.MainActivity;

public class HelpActivity extends DefaultWebActivity implements MainActivity.MainActivityInterface {
    /**
     * True while the bundled page is shown, set at creation or after a load error; reloadUrl loads
     * the remote URL only while this is true and then clears it.
     */
    private boolean mIsLocalContents = false;
    private final static String LOCAL_HELP_URL =
        "file:///android_asset/Android/help/android/help.html";
    private MGAccountManager mAccountManager = null;
    private String mURL = null;
    private WebViewWithFooter mWebView;
    private PBApplication app = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        disableOutOfMemoryErrorHandle();
        app = (PBApplication)getApplicationContext();
        mAccountManager = app.getAccountManager();
        // The static URL list can be absent here, leaving mURL null until reloadUrl fetches it.
        StaticUrlConnect.StaticUrl url = mAccountManager.getStaticUrl();
        if(url != null) {
            mURL = url.mHelp_url;
        } else {
            Log.d("KINH", "HelpActivity>>UPDATE_URL>>url=NULL");
        }
        Intent intent = getIntent();
        // An empty help URL or offline status both fall back to the asset page; for example,
        // offline with a valid URL still shows the local file, and the flag lets a later resume
        // switch to the remote page.
        if(TextUtils.isEmpty(mURL) || MGConnectionManager.getOfflineStatus())
        {
            intent.setData( Uri.parse(LOCAL_HELP_URL));
            mIsLocalContents = true;
        }
        else
        {
            intent.setData( Uri.parse(mURL));
        }
        // The intent's data is replaced before super.onCreate runs, so the chosen address is
        // already in place during the superclass's setup.
        setIntent(intent);
        super.onCreate(savedInstanceState);
        TextView title = (TextView)this.findViewById(R.id.default_webview_title);
        title.setText(R.string.main_help);
        mWebView = (WebViewWithFooter)this.findViewById(R.id.default_webview_webview);
        mWebView.setFooterVisibility(View.GONE);
        // Error dialogs and error actions are turned off because failures are handled by the
        // client below, which silently falls back to the local page.
        mWebView.setShowErrorDlg(false);
        // zoom機能無効化
        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        mWebView.setEnableErrorAction(false);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(final WebView view, final int errorCode,
                    final String description, final String failingUrl) {
                Log.i("PUBLIS", "HelpActivity::onReceivedError is called");
                // Any remote load failure swaps in the bundled page and sets the flag, so the next
                // onResume or tab switch retries the remote URL.
                mWebView.loadUrl(LOCAL_HELP_URL);
                mIsLocalContents = true;
            }});
    }
    
    /**
     * Does nothing while offline. With no URL it requests the static URL list and re-enters with
     * the fetched help URL when that URL is not empty. Otherwise it loads
     * only while local content is shown, so a remote page already on screen is not reloaded.
     */
    private void reloadUrl(String url)
    {
        if(MGConnectionManager.getOfflineStatus())
        {
            return;
        }
        if(TextUtils.isEmpty(url))
        {
            app.getTaskManager().doGetStaticUrlListener(mAccountManager.getStore(), "TSBA01A",
                new MGTaskManager.GetStaticUrlListener() {
                
                    @Override
                    public void OnStaticUrl(String httpResponse, String url) {
                        // The httpResponse and url parameters are ignored; the help URL is reread
                        // from the account manager, which the request is expected to have updated.
                        StaticUrlConnect.StaticUrl url_obj = mAccountManager.getStaticUrl();
                        if(url_obj != null) {
                            mURL = url_obj.mHelp_url;
                            if(!TextUtils.isEmpty(mURL)) {
                                // Re-entering with a non-empty URL skips the fetch branch, so this
                                // callback cannot loop back into another request.
                                reloadUrl(mURL);
                            }
                            Log.d("KINH", "HelpActivity>>UPDATE_URL>>OnStaticUrl>>url="+mURL);
                        } else {
                            Log.d("KINH", "HelpActivity>>UPDATE_URL>>OnStaticUrl>>url=NULL");
                        }
                        
                    }
                });
            return;
        }
        if(mIsLocalContents)
        {
            Log.i("PUBLIS", "HelpActivity::reloadUrl load url");
            mWebView.loadUrl(url);
            mIsLocalContents = false;
        }
    }
    
    @Override
    protected void onResume() {
        // Runs before super.onResume, so a page that was left on the local fallback tries the
        // remote URL each time the screen comes back.
        reloadUrl(mURL);
        super.onResume();
        MainActivity.mLastActivityID = R.id.main_help;
    }
    
    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }
    
    // MainActivityInterface
    public void onTabSwitched()
    {
        // A tab switch gets the same retry as a resume.
        reloadUrl(mURL);
    }
    public boolean checkBackKeyNeed()
    {
        return false;
    }

    @Override
    public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface notifier) {
        return false;
    }

    @Override
    public void onSplashViewStateChanged(boolean disp) {

    }
}
