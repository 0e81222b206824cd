/*
 * Takes the video id out of the intent's ytv URI, builds an embed URL from it and shows that in a
 * full-screen WebView. Pause, resume and destroy are passed on to the WebView. An intent without a
 * usable id finishes the activity before any view is created.
 */
package com.selletor.ebook.reader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talbeza.android.util.WindowUtil;

/**
 * Plays the video named by the intent data ytv://&lt;video id&gt; full screen in the video site's
 * embedded player. The back key closes it.
 */
public class IntroVideoActivity extends Activity
{
    public static final String VIDEO_SCHEME = "ytv";
    public static final String EMBED_URL_PREFIX = "https://www.youtube.com/embed/";

    private WebView mWebView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowUtil.setFullScreen(getWindow(), true);

        String videoId = getVideoId(getIntent().getData());
        if (videoId == null)
        {
            // No WebView is created on this path. mWebView stays null, and the lifecycle methods
            // skip it.
            finish();
            return;
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        setContentView(mWebView);
        // Uri.encode escapes the id so that it cannot change the path or add to the query. For
        // example, "a b" becomes "a%20b".
        mWebView.loadUrl(EMBED_URL_PREFIX + Uri.encode(videoId) + "?autoplay=1");
    }

    /**
     * @return the id in ytv://&lt;id&gt;, or null when the data is missing or has another scheme
     */
    static String getVideoId(Uri data)
    {
        if (data == null || !VIDEO_SCHEME.equals(data.getScheme()))
        {
            return null;
        }
        String id = data.getAuthority();
        return (id == null || id.length() == 0) ? null : id;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mWebView != null)
        {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mWebView != null)
        {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (mWebView != null)
        {
            // mWebView is set to null so that any later lifecycle call finds nothing to touch.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
