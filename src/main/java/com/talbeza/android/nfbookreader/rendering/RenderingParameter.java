/*
 * Holds, unchanged and without null checks, the target bitmap, scale factor and viewport that
 * Page.render and Sheet.render receive.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.RectF;

import com.talbeza.android.nfbookreader.PageBitmap;

public final class RenderingParameter {
    public final PageBitmap pageBitmap;
    public final float scale;
    public final RectF viewport;

    public RenderingParameter(PageBitmap pageBitmap, float scale, RectF viewport) {
        this.pageBitmap = pageBitmap;
        this.scale = scale;
        this.viewport = viewport;
    }
}
