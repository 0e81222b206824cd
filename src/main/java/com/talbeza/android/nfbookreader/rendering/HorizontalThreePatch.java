package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An implementation of image drawing logic similar to {@link android.graphics.NinePatch}.
 * An instance represents a horizontal-scalable background graphics view.
 */
public final class HorizontalThreePatch implements ResizableDrawable {
    private final Bitmap mBitmap;
    private final int mLeftNonStretchableWidth;
    private final int mRightNonStretchableWidth;

    /**
     * Contructs an instance.
     * @param bitmap the image to be drawn
     * @param leftNonStretchableWidth the width of the image's leftmost
     *        fixed part in pixels
     * @param rightNonStretchableWidth the width of the image's rightmost
     *        fixed part in pixels
     */
    public HorizontalThreePatch(Bitmap bitmap, int leftNonStretchableWidth, int rightNonStretchableWidth) {
        if (bitmap == null) {
            throw new NullPointerException();
        }
        // The two fixed parts may together equal the bitmap width, which leaves a zero-width
        // middle. Anything wider is rejected.
        int bitmapWidth = bitmap.getWidth();
        if (leftNonStretchableWidth < 0 || rightNonStretchableWidth < 0
                || leftNonStretchableWidth + rightNonStretchableWidth > bitmapWidth) {
            throw new IllegalArgumentException();
        }
        mBitmap = bitmap;
        mLeftNonStretchableWidth = leftNonStretchableWidth;
        mRightNonStretchableWidth = rightNonStretchableWidth;
    }

    /**
     * Returns the width of the source image in pixels.
     * @return the width of the source image in pixels
     */
    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    /**
     * Returns the height of the source image in pixels.
     * @return the height of the source image in pixels
     */
    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    /**
     * Draws the instance inside the given bounds.
     * @param canvas {@link Canvas} instance this writes to
     * @param bounds the rectangle to draw the background graphics into
     */
    @Override
    public void draw(Canvas canvas, RectF bounds) {
        // Saved so the clip set below is undone in the finally block, even on the early return.
        int saveCount = canvas.save();
        try {
            // clipRect returns false when the resulting clip is empty, so nothing drawn would be
            // visible.
            if (!canvas.clipRect(bounds)) {
                // Draw operation will be no-op
                return;
            }
            Rect sourceRect = new Rect();
            sourceRect.bottom = mBitmap.getHeight();
            RectF destRect = new RectF(bounds);

            // The stretched middle is drawn first and the fixed ends after it, so the ends paint
            // over it where they overlap, as when bounds are narrower than both ends together.
            // Example: a 30-pixel bitmap with ends 10 and 5, drawn into 0..100, maps source 10..25
            // onto 10..95.
            sourceRect.left = mLeftNonStretchableWidth;
            sourceRect.right = mBitmap.getWidth() - mRightNonStretchableWidth;
            destRect.left = bounds.left + mLeftNonStretchableWidth;
            destRect.right = bounds.right - mRightNonStretchableWidth;
            canvas.drawBitmap(mBitmap, sourceRect, destRect, null);

            // The left end is copied at its own width: in the example, source 0..10 goes onto
            // 0..10.
            sourceRect.left = 0;
            sourceRect.right = mLeftNonStretchableWidth;
            destRect.left = bounds.left;
            destRect.right = bounds.left + mLeftNonStretchableWidth;
            canvas.drawBitmap(mBitmap, sourceRect, destRect, null);

            // The right end is copied at its own width: in the example, source 25..30 goes onto
            // 95..100.
            sourceRect.right = mBitmap.getWidth();
            sourceRect.left = sourceRect.right - mRightNonStretchableWidth;
            destRect.right = bounds.right;
            destRect.left = destRect.right - mRightNonStretchableWidth;
            canvas.drawBitmap(mBitmap, sourceRect, destRect, null);
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }
}
