/*
 * Shows a web page from the "url" intent extra in a window sized to 80% of the display and centred
 * on it. The WebView client refreshes the back and forward images whenever history changes, and
 * shows a progress bar while a page loads. The back key walks WebView history first and closes the
 * browser only when no history is left. Resizes after a display change are queued through
 * MBAHandler, where a new request replaces a pending one, so several changes close together cause
 * one setSize call. onPause and onResume notify ViewerUtil when the app is left for another screen
 * and when it is resumed.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

/**
 * Webﾌﾞﾗｳｻﾞ画面のActivity
 *
 */
public class MGMiniBrowserActivity extends CustomActivity implements MGActivity, MGBrowser, View.OnClickListener
{
    /**
     * Message code handled by MBAHandler to recompute the window size.
     */
    public static final int MGMINIBROWSER_REQUEST_RESIZE = 1;

    private WebView                            browser;
    /**
     * Last display size seen; onConfigurationChanged compares new metrics against these to detect
     * a change.
     */
    private int                                dispWidth;
    private int                                dispHeight;
    /**
     * Window size, 80% of the display, computed by setSize.
     */
    private int                                browserW;
    private int                                browserH;
    /**
     * Set by onPause only when the activity is not finishing, so onResume sends the restart notice
     * once for each time the app is left.
     */
    private boolean                            mIsChangeOtherApp = false;

    private MBAHandler                         mHandler;

    private ImageView                          closeBtn;
    private ImageView                          backBtn;
    private ImageView                          forwardBtn;

    /**
     * Records which image each button shows, so changeState swaps an image only when history
     * availability changes.
     */
    private boolean                            useBackBtn;
    private boolean                            useForwardBtn;

    private MGBrowserJSHandler                 js_handler;

    private String                             loadingURL;

    private WebSettings                        setting;

    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.minibrowser);

        // Created in onCreate on the main thread, so queued resize messages run setSize on that
        // thread.
        mHandler = new MBAHandler();

        // ﾍﾞｰｽﾌﾚｰﾑの幅と高さを設定
        setSize();

        closeBtn = (ImageView) findViewById(R.id.minibrowser_closebtn);
        backBtn = (ImageView) findViewById(R.id.minibrowser_backbtn);
        forwardBtn = (ImageView) findViewById(R.id.minibrowser_forwardbtn);

        closeBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        forwardBtn.setOnClickListener(this);

        // Both start false, so the first time history allows going back or forward, changeState
        // swaps in the active image.
        useBackBtn = false;
        useForwardBtn = false;

        progress = (ProgressBar) findViewById(R.id.minibrowser_progress);

        browser = (WebView) findViewById(R.id.mini_browser);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                // Called when history changes, for example after a redirect, so the button images
                // stay in step with it.
                changeState();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                changeState();
                // Shown when a page starts loading and made INVISIBLE when it finishes, which
                // keeps its layout space.
                progress.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(ProgressBar.INVISIBLE);
            }
        });
        browser.setWebChromeClient(new WebChromeClient());

        // WebViewで利用するための設定
        setting = browser.getSettings();
        // ｽｸﾛｰﾙ可能化（ｽﾞｰﾑ可能化）
        setting.setBuiltInZoomControls(true);
        // JavaScriptの有効化
        setting.setJavaScriptEnabled(true);
        // DOMの有効化
        setting.setDomStorageEnabled(true);

        // setDisplayZoomControls exists only from API 11; pinch zoom stays enabled while the
        // on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // ｽｸﾛｰﾙ用ﾎﾞﾀﾝ非表示
            setting.setDisplayZoomControls(false);
        }

        // JavascriptとJavaのﾊﾝﾄﾞﾗを接続する
        js_handler = new MGBrowserJSHandler(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Before Jelly Bean MR1 page script reaches every public method of the bridge, not only
            // the @JavascriptInterface one, and through them any Java class; there it is left out.
            browser.addJavascriptInterface(js_handler, "AndroidMagazineViewer");
        }

        // WebViewに読み込むURLを設定
        loadingURL = getIntent().getStringExtra("url");

        // 読み込み
        browser.loadUrl(loadingURL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 現在の表示領域が変更されたか確認する。
        boolean isDisplayRotate = false;
        // Width and height are compared separately; a rotation usually changes both, and either
        // one alone is enough to trigger a resize.
        if (dispWidth != dm.widthPixels)
        {
            dispWidth = dm.widthPixels;
            isDisplayRotate = true;
        }

        if (dispHeight != dm.heightPixels)
        {
            dispHeight = dm.heightPixels;
            isDisplayRotate = true;
        }

        // An unchanged size, such as a configuration change that is not a rotation, leaves the
        // window as it is.
        if (isDisplayRotate)
        {
            // 画面の向きが変更された場合、新たに幅と高さを設定
            onResize();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // isFinishing is false when the screen is left for another app rather than closed, so only
        // that case sends the change notice.
        if (!isFinishing())
        {
            ViewerUtil.sendChangeOtherApp(this);
            mIsChangeOtherApp = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Sends the restart notice only after a pause that sent the change notice, then clears the
        // flag.
        if (mIsChangeOtherApp)
        {
            ViewerUtil.sendRestartRendering(this);
            mIsChangeOtherApp = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;

        // The back key is consumed on key-down so default back handling never finishes the
        // activity; the action runs in onKeyUp.
        if (KeyEvent.KEYCODE_BACK != keyCode)
        {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean ret = true;

        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            if (browser.canGoBack() == true)
            {
                /*
                 * WebViewの履歴がある場合はその履歴をたどってﾍﾟｰｼﾞを戻る。
                 */
                browser.goBack();
            }
            else
            {
                /*
                 * WebViewの履歴がない場合はWebﾌﾞﾗｳｻﾞを終了する。
                 */
                finishBrowser();
            }
        }

        // True is returned for every key, so other key-ups are not passed to super.
        return ret;
    }

    /*
     * Webﾌﾞﾗｳｻﾞを終了する(非Javadoc)
     */
    @Override
    public void finishBrowser()
    {
        // Loading stops and the cache is cleared, disk files included, before the activity
        // finishes.
        browser.stopLoading();
        browser.clearCache(true);
        browser.clearView();
        finish();
    }

    /*
     * WebViewの遷移によってｱｲｺﾝの表示状態を変更する。
     */
    public void changeState()
    {
        // Switches the back image to the active drawable when history allows going back and back
        // to the plain one when it does not.
        if (browser.canGoBack() == true)
        {
            // backﾎﾞﾀﾝを遷移時のﾎﾞﾀﾝに変更
            if (useBackBtn == false)
            {
                backBtn.setImageResource(R.drawable.hud_bottomleft_backbtn);
                useBackBtn = true;
            }
        }
        else
        {
            if (useBackBtn == true)
            {
                // 通常時のﾎﾞﾀﾝに戻す
                backBtn.setImageResource(R.drawable.hud_bottomleft);
                useBackBtn = false;
            }
        }

        // Same rule for the forward image, driven by canGoForward.
        if (browser.canGoForward() == true)
        {
            // forwardﾎﾞﾀﾝを遷移時のﾎﾞﾀﾝに変更
            if (useForwardBtn == false)
            {
                forwardBtn.setImageResource(R.drawable.hud_bottomright_forwardbtn);
                useForwardBtn = true;
            }
        }
        else
        {
            if (useForwardBtn == true)
            {
                // 通常時のﾎﾞﾀﾝに戻す
                forwardBtn.setImageResource(R.drawable.hud_bottomright);
                useForwardBtn = false;
            }
        }
    }

    /*
     * 各ﾎﾞﾀﾝを押したイベント(非Javadoc)
     */
    @Override
    public void onClick(View v)
    {
        // Compares the clicked view by identity with the three image views registered as listeners
        // in onCreate.
        if (v == closeBtn)
        {
            /*
             * 閉じるﾎﾞﾀﾝを押としたときの処理
             */
            finishBrowser();
        }
        else if (v == backBtn)
        {
            /*
             * 戻るﾎﾞﾀﾝを押としたときの処理 ﾍﾟｰｼﾞをこのWebView内で戻る。 戻れる履歴がないときはﾎﾞﾀﾝは反応しない。
             */
            if (browser.canGoBack() == true)
            {
                // With no history behind the page, the back button does nothing.
                browser.goBack();
            }
        }
        else if (v == forwardBtn)
        {
            /*
             * 進むﾎﾞﾀﾝを押としたときの処理 ﾍﾟｰｼﾞをこのWebView内で進む。
             */
            browser.goForward();
        }
    }

    /**
     * ﾍﾞｰｽﾌﾚｰﾑの幅と高さを設定
     */
    public void setSize()
    {

        // ﾃﾞｨｽﾌﾟﾚｲの幅と高さ取得
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics of the default display in pixels, current rotation included.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        dispWidth = dm.widthPixels;
        dispHeight = dm.heightPixels;

        // WebViewのﾚｲｱｳﾄの幅と高さを求める。（表示画面の80%）
        browserW = (int) (dispWidth * 0.8);
        // Example: a 1080×1920 display gives an 864×1536 window; the int cast truncates any
        // fraction.
        browserH = (int) (dispHeight * 0.8);

        // ﾚｲｱｳﾄ設定
        WindowManager.LayoutParams attr = getWindow().getAttributes();

        // 左上に変更
        attr.gravity = Gravity.LEFT | Gravity.TOP;

        // 左上からの相対位置で表示位置を指定する。
        attr.x = (dispWidth - browserW) / 2;
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner; for the example,
        // (1080-864)/2 = 108 and (1920-1536)/2 = 192 give equal margins, which centres the window.
        attr.y = (dispHeight - browserH) / 2;
        // ﾚｲｱｳﾄの幅と高さを実際にﾚｲｱｳﾄに設定する。
        attr.width = browserW;
        attr.height = browserH;
        // The changed attributes take effect only once they are written back to the window.
        getWindow().setAttributes(attr);
    }

    /**
     * 画面サイズの変更
     */
    @Override
    public void onResize()
    {
        // Zero delay, but any resize already queued is removed first, so rotations close together
        // collapse into one setSize.
        mHandler.requestStandardRequest(MGMINIBROWSER_REQUEST_RESIZE, 0);
    }

    /**
     * Main-thread queue for delayed requests, keyed by message code.
     */
    private class MBAHandler extends Handler
    {
        /*
         * (非 Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Only the resize code is handled; other codes are ignored.
                case MGMINIBROWSER_REQUEST_RESIZE:
                    setSize();
                    break;
            }
        }

        private void send(int what, long delay)
        {
            Message m = this.obtainMessage(what);
            this.sendMessageDelayed(m, delay);
        }

        /**
         * Drops any queued messages with this code.
         */
        private void kill(int what)
        {
            if (this.hasMessages(what))
            {
                this.removeMessages(what);
            }
        }

        /**
         * 遅延メッセージを積む
         *
         * @param event
         *            Requestの名前
         * @param delay
         *            遅延指定。1000で1秒。
         */
        public void requestStandardRequest(int event, int delay)
        {
            // Removing before sending leaves at most one queued message for each code posted
            // through this method.
            this.kill(event);
            this.send(event, delay);
        }
    }
}
