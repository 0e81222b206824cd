/*
 * Pairs a font's display name with the path of its font file.
 */
package com.talbeza.android.ibunko;

public class BookFontInfo {
    private String mName;
    private String mFontPath;
    public BookFontInfo(String str, String path) {
        mName = str;
        mFontPath = path;
    }
    public String getFontPath() {
        return mFontPath;
    }
}
