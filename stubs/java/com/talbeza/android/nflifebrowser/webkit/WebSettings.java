package com.talbeza.android.nflifebrowser.webkit;

/**
 * Stand-in for the forked web engine's settings: the ordinary settings are handed on to
 * android.webkit.WebSettings; the engine's own (page size for paginated layout, ...) are
 * kept here for the stand-in WebView's plain layout.
 */
public class WebSettings {

    public enum LayoutAlgorithm {
        NORMAL,
    }

    private final android.webkit.WebSettings mSettings;
    private int mPageWidth;
    private int mPageHeight;
    private int mTextZoom = 100;
    private String mStandardFontFamily = "sans-serif";

    WebSettings(android.webkit.WebSettings settings) {
        mSettings = settings;
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        mSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    public void setUseWideViewPort(boolean use) {
        mSettings.setUseWideViewPort(use);
    }

    public void setSupportMultipleWindows(boolean support) {
        mSettings.setSupportMultipleWindows(support);
    }

    public void setLayoutAlgorithm(LayoutAlgorithm l) {
        mSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(l.name()));
    }

    public void setLoadsImagesAutomatically(boolean flag) {
        mSettings.setLoadsImagesAutomatically(flag);
    }

    public void setBlockNetworkImage(boolean flag) {
        mSettings.setBlockNetworkImage(flag);
    }

    public void setSupportZoom(boolean support) {
        mSettings.setSupportZoom(support);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        mSettings.setBuiltInZoomControls(enabled);
    }

    public void setTextZoom(int textZoom) {
        mSettings.setTextZoom(textZoom);
        mTextZoom = textZoom;
    }

    public int getTextZoom() {
        return mTextZoom;
    }

    public void setStandardFontFamily(String font) {
        mSettings.setStandardFontFamily(font);
        mStandardFontFamily = font;
    }

    public String getStandardFontFamily() {
        return mStandardFontFamily;
    }

    /** Width of one page of a paginated layout in CSS pixels; 0 lays out without pages. */
    public void setPageWidth(int width) {
        mPageWidth = width;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    /** Height of one page of a paginated layout in CSS pixels; 0 lays out without pages. */
    public void setPageHeight(int height) {
        mPageHeight = height;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    /** The plain layout draws every document in the standard font family, forced or not. */
    public void setForceInitialFontFamily(boolean force) {
    }

    /** The plain layout always uses the page size as its viewport. */
    public void setUseFixedViewport(boolean use) {
    }

    /** The plain layout draws visited and unvisited links alike. */
    public void setShouldTrackVisitedLinks(boolean track) {
    }
}
