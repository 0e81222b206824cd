/*
 * Hands every URL the ad web view tries to open to UriAction and returns true, so the web view
 * itself never navigates.
 */
package com.selletor.ebook.reader.promotion;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selletor.ebook.reader.UriAction;

class PBAdWebViewClient extends WebViewClient {

    private final UriAction mUriAction;

    public PBAdWebViewClient(Context c) {
        mUriAction = new UriAction(c);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        mUriAction.doAction(url);

        return true;
    }

}
