package com.selletor.ebook.reader.viewer.magazine;

import android.os.Build;
import android.os.Bundle;

import com.selletor.ebook.reader.DefaultWebActivity;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.WebViewWithFooter;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

public class MGDefaultWebActivityForMGViewer extends DefaultWebActivity implements MGBrowser{
	private boolean mIsChangeOtherApp = false;
	private WebViewWithFooter mWebView;
	private MGBrowserJSHandler mJsHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = (WebViewWithFooter)findViewById(R.id.default_webview_webview);
		mJsHandler = new MGBrowserJSHandler(this);
		// Same script name as MGBrowserActivity, so the same pages can close either screen.
		// Before Jelly Bean MR1 page script reaches every public method of the bridge, not only the
		// @JavascriptInterface one, and through them any Java class; there it is left out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(mJsHandler, "AndroidMagazineViewer");
		}
	}
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsChangeOtherApp) {
            ViewerUtil.sendRestartRendering(this);
            mIsChangeOtherApp = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Only a pause that is not a finish signals an app switch; onResume then sends the restart
        // once.
        if (!isFinishing()) {
            ViewerUtil.sendChangeOtherApp(this);
            mIsChangeOtherApp = true;
        }
    }
	@Override
	public void finishBrowser() {
    	// Loading stops before the in-memory cache is cleared and the activity finishes.
    	mWebView.stopLoading();
    	mWebView.clearCache(false);
    	mWebView.clearView();
    	finish();
	}

}
