package com.talbeza.android.nflifebrowser.webkit;

/**
 * Stand-in for the forked web engine's core: it only keeps the folder of the engine's
 * alternate native libraries, which this stand-in does not load.
 */
public final class WebViewCore {
    private static String sAlternateLibraryDirectoryPath;

    private WebViewCore() {
    }

    public static synchronized void setAlternateLibraryDirectoryPath(String path) {
        sAlternateLibraryDirectoryPath = path;
    }

    public static synchronized String getAlternateLibraryDirectoryPath() {
        return sAlternateLibraryDirectoryPath;
    }
}
