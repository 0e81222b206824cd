/*
 * Holds the chapter URL, viewport size, pagination flag, text size and font face that a rendering
 * depends on. Every field is final. equals and hashCode use all six, so the object can serve as a
 * key for the summary cache and for finding the matching WebViewController.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Size2D;

/**
 * チャプターのレンダリングに必要なパラメータ
 *
 * RenderingParameters are immutable.
 */
final class RenderingParameter {
    public final String url;
    public final int width;
    public final int height;
    public final boolean paginated;
    public final int textSize;
    public final BookEPUB.FontFace fontFace;

    /**
     * Only url and fontFace are checked for null. The numeric fields accept any value.
     */
    public RenderingParameter(String url, int width, int height,
            boolean paginated, int textSize, BookEPUB.FontFace fontFace) {
        if (url == null || fontFace == null) {
            throw new NullPointerException();
        }

        this.url = url;
        this.width = width;
        this.height = height;
        this.paginated = paginated;
        this.textSize = textSize;
        this.fontFace = fontFace;
    }

    public RenderingParameter(String url, Size2D viewport,
            boolean paginated, int textSize, BookEPUB.FontFace fontFace) {
        // Copies the viewport's width and height into separate fields.
        this(url, viewport.getWidth(), viewport.getHeight(),
                paginated, textSize, fontFace);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RenderingParameter && equals((RenderingParameter) o));
    }

    public boolean equals(RenderingParameter other) {
        // The URL is compared by contents and the font face by identity, which suits an enum or
        // canonical values.
        return (other != null &&
                url.contentEquals(other.url) &&
                width == other.width && height == other.height &&
                paginated == other.paginated &&
                textSize == other.textSize &&
                fontFace == other.fontFace);
    }

    @Override
    public int hashCode() {
        int hashCode = url.hashCode();
        // Width is shifted into the high bits and XORed with height. For 600 by 800, that is
        // 39321600 ^ 800 = 39322400. Each step multiplies by 7 before mixing in the next field.
        hashCode *= 7; hashCode ^= (width << 16) ^ height;
        hashCode *= 7; hashCode ^= Boolean.valueOf(paginated).hashCode();
        hashCode *= 7; hashCode ^= textSize;
        hashCode *= 7; hashCode ^= fontFace.hashCode();
        return hashCode;
    }
}
