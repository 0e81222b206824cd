package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Size2D;

/**
 * {@link SheetImage} holds the rendered image of a sheet and draws it
 * onto a {@link Canvas}.
 */
public final class SheetImage {
    /**
     * Shared by all instances whenever the caller passes no paint, so changing it would affect
     * every draw.
     */
    private static final Paint PAINT = new Paint();
    static {
        PAINT.setAntiAlias(true);
    }

    private final Bitmap mBitmap;
    private final Rect mBitmapImageBounds;
    private final RectF mDrawDestBounds;

    private final Size2D mSheetSize;
    private final RectF mSheetBounds;
    private final int mBackgroundColorLeft;
    private final int mBackgroundColorRight;

    private boolean mIsRecycled;

    /**
     * Contructs an instance.
     * @param bitmap the {@link Bitmap} {@link #draw} draws on {@link Canvas}
     * @param bitmapSourceBounds the part of {@code bitmap} to be drawn
     * @param drawDestBounds the destination of the drawn part, in sheet
     *        coordinates
     * @param sheetSize size of the {@link Sheet} which this object is for
     * @param leftBgColor the background color of the left side page,
     *        in the form {@code 0xAARRGGBB}
     * @param rightBgColor the background color of the right side page,
     *        in the form {@code 0xAARRGGBB}
     */
    public SheetImage(Bitmap bitmap, Rect bitmapSourceBounds, RectF drawDestBounds,
            Size2D sheetSize, int leftBgColor, int rightBgColor) {
        mBitmap = bitmap;
        mBitmapImageBounds = bitmapSourceBounds;
        mDrawDestBounds = drawDestBounds;
        mSheetSize = sheetSize;
        // sheetSize must not be null. Its bounds are the source rectangle for the mapping in draw.
        mSheetBounds = sheetSize.toRectF();
        mBackgroundColorLeft = leftBgColor;
        mBackgroundColorRight = rightBgColor;

        mIsRecycled = false;
    }

    public Size2D getSize() {
        return mSheetSize;
    }

    /**
     * Returns the background color for the specified side of this sheet.
     * @param leftSide {@code true} for query the left-side page background color
     * @return a color value in the form {@code 0xAARRGGBB}
     */
    public int getBackgroundColor(boolean leftSide) {
        return (leftSide) ? mBackgroundColorLeft : mBackgroundColorRight;
    }

    /**
     * Draws this sheet's corresponding image at its own size with its
     * top-left corner at the given position.
     * @param canvas {@link Canvas} the image drawn on
     * @param x x coordinate of the specified location
     * @param y y coordinate of the specified location
     * @param paint (optional) the {@link Paint} instance to be used for drawing
     */
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        // A copy, so offsetting never moves the stored sheet bounds.
        RectF destRect = new RectF(mSheetBounds);
        destRect.offset(x, y);
        draw(canvas, destRect, paint);
    }

    /**
     * Draws this sheet's corresponding image in the given square location.
     * @param canvas {@link Canvas} the image drawn on
     * @param destRect {@link RectF} used as the positioning parameter
     * @param paint (optional) the {@link Paint} instance to be used for drawing
     */
    public void draw(Canvas canvas, RectF destRect, Paint paint) {
        // Drawing after recycle is refused because the bitmap has already been handed to the
        // caller.
        if (isRecycled()) {
            throw new IllegalStateException();
        }

        Paint usedPaint = ((paint == null) ? PAINT : paint);

        // Make the matrix instances each time
        Matrix matrix = new Matrix();
        // FILL stretches each axis independently: a 100x200 sheet drawn into 50x50 scales x by 0.5
        // and y by 0.25.
        matrix.setRectToRect(mSheetBounds, destRect, Matrix.ScaleToFit.FILL);

        // Saved and restored so the matrix does not stay applied to the caller's canvas.
        int saveCount = canvas.save();
        canvas.concat(matrix);

        canvas.drawBitmap(mBitmap, mBitmapImageBounds, mDrawDestBounds, usedPaint);

        canvas.restoreToCount(saveCount);
    }

    public boolean isRecycled() {
        return mIsRecycled;
    }

    /**
     * Recycle this sheet.
     * @return the underlying {@link Bitmap} instance on the first call,
     *         {@code null} if this SheetImage was already recycled.
     */
    public Bitmap recycle() {
        // Only the first call hands out the bitmap. This class never recycles it, so freeing it is
        // up to the caller.
        if (mIsRecycled) {
            // Already recycled.
            return null;
        } else {
            mIsRecycled = true;
            return mBitmap;
        }
    }
}
