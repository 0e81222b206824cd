/*
 * Hosts a WebView screen that loads the URL given as the "url" intent extra, optionally full
 * screen. It shows an indeterminate spinner while a page loads and puts the page title in the
 * title bar. Page script can close it through MGBrowserJSHandler, which calls finishBrowser. Back
 * steps through the page history and closes the screen when none is left, and the menu offers
 * close and reload. Leaving for another app and coming back send the viewer's change-other-app and
 * restart-rendering signals, in that order.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

public class MGBrowserActivity extends CustomActivity implements MGBrowser {
	private boolean mIsChangeOtherApp = false;

    private WebView browser = null;
    private WebSettings setting = null;
    private String loadingURL=null;
    private MGBrowserJSHandler js_handler = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set; the progress spinner calls below depend on it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.browser);
        Bundle extra = getIntent().getBundleExtra("extra");
        if(null != extra){
        	// Full screen is used only when the "extra" bundle is present and its "fullscreen"
        	// flag is true; the default is false.
        	WindowUtil.setFullScreen(getWindow(),extra.getBoolean("fullscreen",false));
        }
        browser = (WebView)findViewById(R.id.browser);
        browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        browser.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressBarIndeterminateVisibility(true);
            }

            public void onPageFinished(WebView view, String url) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(browser.getTitle());
            }
        });
        browser.setWebChromeClient(new WebChromeClient());
        setting = browser.getSettings();
        setting.setBuiltInZoomControls(true);
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        setting.setDomStorageEnabled(true);      
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setDisplayZoomControls exists only from Honeycomb on, so older devices keep the
            // on-screen zoom buttons.
            setting.setDisplayZoomControls(false);
        }
        
        js_handler = new MGBrowserJSHandler(this);
        // Pages call closeBrowser through this name; MGDefaultWebActivityForMGViewer registers the
        // same name.
        // Before Jelly Bean MR1 page script reaches every public method of the bridge, not only the
        // @JavascriptInterface one, and through them any Java class; there it is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            browser.addJavascriptInterface(js_handler, "AndroidMagazineViewer");
        }
        loadingURL = getIntent().getStringExtra("url");
        browser.loadUrl(loadingURL);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	// Consumes every key press except Menu, which is returned as unhandled so the system can
    	// still open the options menu.
    	if (!throughKeyEvent(keyCode)) {
    		ret = true;
    	}
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back is handled on key-up: it goes back in the page history when it can, and otherwise
    	// closes the screen. Other keys are consumed unless they are Menu.
    	if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (browser.canGoBack()) {
                browser.goBack();
            }else {
            	finishBrowser();
            }
        }else {
        	if (throughKeyEvent(keyCode)) {
        		return false;
        	}
        }
        return true;
    }

    private boolean throughKeyEvent(int keyCode) {
        boolean ret = false;
    	switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            ret = true;
            break;
        default :
        	break;
        }
        return ret;
    }
   
    @Override
    public void finishBrowser() {
    	// Stops loading and clears the view before finishing. clearCache(false) empties the
    	// in-memory cache and keeps the files on disk.
    	browser.stopLoading();
    	browser.clearCache(false);
    	browser.clearView();
    	finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.menu_browser_close == id) {
            finishBrowser();
        }else if (R.id.menu_broser_refresh == id) {
            browser.reload();
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set only in onPause when the screen was left without finishing, so restart
        // rendering is sent once for each such return.
        if (mIsChangeOtherApp) {
            ViewerUtil.sendRestartRendering(MGBrowserActivity.this);
            mIsChangeOtherApp = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while finishing, so closing the screen sends no change-other-app signal.
        if (!isFinishing()) {
            ViewerUtil.sendChangeOtherApp(MGBrowserActivity.this);
            mIsChangeOtherApp = true;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
