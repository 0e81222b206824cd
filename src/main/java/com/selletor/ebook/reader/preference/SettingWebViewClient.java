/*
 * Shows the progress bar while a page loads and hides it when the page finishes or fails. A failed
 * load is replaced with a local error page named in resources. Each navigation goes to UriAction
 * first, and WebView loads it only when that action declines. The progress bar and context are
 * held weakly so the client does not keep the activity alive.
 */
package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.UriAction;

import java.lang.ref.WeakReference;

class SettingWebViewClient extends WebViewClient{

    WeakReference<ProgressBar> mRefProgressBar;
    WeakReference<Context> mContext;

    public SettingWebViewClient(ProgressBar progress, Context ctx) {
        mRefProgressBar = new WeakReference<ProgressBar>(progress);
        mContext = new WeakReference<Context>(ctx);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ProgressBar progress =  mRefProgressBar.get();
        if (progress != null) {
            progress.setVisibility (View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ProgressBar progress =  mRefProgressBar.get();
        if (progress != null) {
            progress.setVisibility (View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String faillingUrl) {
        view.loadUrl(mContext.get().getString(R.string.webview_local_error_url));
        ProgressBar progress =  mRefProgressBar.get();
        if (progress != null) {
            progress.setVisibility (View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        UriAction action = new UriAction(mContext.get());
        // Returning true stops WebView from navigating to a URL that UriAction already handled.
        if(action.doAction(url))
            return true;
        return super.shouldOverrideUrlLoading(view, url);
    }
}
