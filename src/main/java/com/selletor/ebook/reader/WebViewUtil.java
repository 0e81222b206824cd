/*
 * Static helpers for Android WebView instances: one tears a view down and one applies default
 * settings, with an app cache directory prepared through MGFileManager.
 */
package com.selletor.ebook.reader;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selletor.ebook.reader.common.MGFileManager;

public class WebViewUtil {
    private WebViewUtil() {
        super();
    }

    public static void clearWebView(WebView webView) {

        // Loading is stopped first so no page keeps writing into the view while it is being
        // cleared.
        webView.stopLoading();

        webView.clearCache(false);

        webView.clearView();

        // フォームデータを破棄する
        webView.clearFormData();

        // 履歴を破棄する
        webView.clearHistory();

        webView.clearDisappearingChildren();

        webView.clearMatches();

        // SSLのキャッシュ破棄
        webView.clearSslPreferences();

        webView.destroyDrawingCache();

        // Viewの削除
        webView.removeAllViews();

        // 領域の解放
        webView.freeMemory();

        // destroy comes last; after it the WebView must not be used again.
        webView.destroy();
    }

    public static void setDefaultWebViewLayoutScheme(WebView webView) {
    }

    public static void setDefaultWebViewSetting(WebView webView) {
        WebSettings webSetting = webView.getSettings();
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setAppCacheEnabled(true);
        // The cache directory is created if missing before its path is handed to setAppCachePath.
        String path = MGFileManager.createFileToPath("cache", true);
        MGFileManager.existsDir(path, true);
        webSetting.setAppCachePath(path);
        webSetting.setDatabaseEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setUseWideViewPort(false);
        webSetting.setDomStorageEnabled(true);
    }
}
