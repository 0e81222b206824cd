package com.talbeza.android.nflifebrowser.webkit;

/**
 * Stand-in for the forked web engine's client: the load notices the engine gives, each doing
 * nothing unless overridden.
 */
public class WebViewClient {

    public void onPageFinished(WebView view, String url) {
    }

    /** The document itself could not be loaded. */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /** A resource of the document ({@code documentUrl}) could not be loaded. */
    public void onReceivedLoadError(WebView view, String failingUrl, String documentUrl) {
    }
}
