package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nflifebrowser.webkit.WebViewCore;

/**
 * Class for initialization (or configuration) of the EPUB Library.
 */
public final class EPUBLibraryInitializer {
    /**
     * Only static methods are provided, so instances cannot be created.
     */
    private EPUBLibraryInitializer() {
    }
    
    /**
     * Set the alternate path to the library directory used for rendering.
     * @param libraryDirectoryPath  A path to the library directory.
     */
    public static void setAlternateLibraryDirectory(String libraryDirectoryPath) {
        // The path is passed straight to WebViewCore and affects all later rendering.
        WebViewCore.setAlternateLibraryDirectoryPath(libraryDirectoryPath);
    }
    
    /**
     * Return the alternate path to the library directory used for rendering.
     * @return  The path that is currently set.
     * @see #setAlternateLibraryDirectory
     */
    public static String getAlternateLibraryDirectory() {
        return WebViewCore.getAlternateLibraryDirectoryPath();
    }
}
