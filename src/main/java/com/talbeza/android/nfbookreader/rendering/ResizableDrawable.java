package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An interface for graphics view that can be redrawn inside the specified
 * rectangular area.
 */
public interface ResizableDrawable {
    /**
     * Returns the width of the source image in pixels.
     * @return the width of the source image in pixels
     */
    int getIntrinsicWidth();

    /**
     * Returns the height of the source image in pixels.
     * @return the height of the source image in pixels
     */
    int getIntrinsicHeight();

    /**
     * Draws the instance inside the given bounds.
     * @param canvas {@link Canvas} instance this writes to
     * @param bounds the rectangle to draw the background graphics into
     */
    void draw(Canvas canvas, RectF bounds);
}
