/*
 * Draws a bitmap into a rectangle so that its top and bottom bands keep their pixel heights while
 * the middle band stretches to fill the remaining height; the width always stretches to the
 * bounds. The constructor rejects negative band heights and bands taller than the bitmap together.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 縦方向の三分割の描画データを保持するクラス
 * 上下の端は伸長せず、中央の部分を縦方向に伸長して描画する
 */
public final class VerticalThreePatch implements ResizableDrawable {

    private final Bitmap mBitmap;
    private final int mTopNonStretchableHeight;
    private final int mBottomNonStretchableHeight;

    public VerticalThreePatch(Bitmap bitmap, int topNonStretchableHeight, int bottomNonStretchableHeight) {
        if (bitmap == null)
            throw new NullPointerException();

        // Example: for a bitmap 100 high, bands of 30 and 20 are accepted, 60 and 50 are rejected.
        if (topNonStretchableHeight < 0 || bottomNonStretchableHeight < 0 ||
                topNonStretchableHeight + bottomNonStretchableHeight > bitmap.getHeight())
            throw new IllegalArgumentException();

        mBitmap = bitmap;
        mTopNonStretchableHeight = topNonStretchableHeight;
        mBottomNonStretchableHeight = bottomNonStretchableHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void draw(Canvas window, RectF bounds) {
        // The finally block restores the canvas on every exit, including the early return when the
        // clip is empty.
        int sc = window.save();
        try {
            if (! window.clipRect(bounds))
                return;

            // VerticalThreePatch.Bitmapの中心部分を伸張して描画
            Rect src = new Rect();
            // The new Rect has left and top at 0, so the source spans the full bitmap width; dst
            // keeps the bounds' left and right.
            src.right = mBitmap.getWidth();
            RectF dst = new RectF(bounds);
            src.top = mTopNonStretchableHeight;
            src.bottom = mBitmap.getHeight() - mBottomNonStretchableHeight;
            // Example: bitmap 100 high, bands 30 and 20, bounds 300 high: source rows 30..80 (50
            // rows) fill the destination from top+30 to bottom-20 (250 rows).
            dst.top = bounds.top + mTopNonStretchableHeight;
            dst.bottom = bounds.bottom - mBottomNonStretchableHeight;
            window.drawBitmap(mBitmap, src, dst, null);

            // VerticalThreePatch.Bitmapの上部を描画
            src.top = 0;
            src.bottom = mTopNonStretchableHeight;
            dst.top = bounds.top;
            dst.bottom = bounds.top + mTopNonStretchableHeight;
            window.drawBitmap(mBitmap, src, dst, null);

            // VerticalThreePatch.Bitmapの下部を描画
            src.bottom = mBitmap.getHeight();
            src.top = src.bottom - mBottomNonStretchableHeight;
            dst.bottom = bounds.bottom;
            dst.top = dst.bottom - mBottomNonStretchableHeight;
            window.drawBitmap(mBitmap, src, dst, null);
        } finally {
            window.restoreToCount(sc);
        }
    }
}
