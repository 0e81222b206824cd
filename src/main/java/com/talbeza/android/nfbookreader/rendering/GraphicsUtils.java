package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Size2D;

/**
 * Contains utility methods for graphics handling.
 */
public final class GraphicsUtils {
    /**
     * Fills the given {@link Canvas} with the specified color.
     * @param canvas {@link Canvas} to be filled
     * @param color color value in the form {@code 0xAARRGGBB}
     * @param paintFlags the combination of Paint flag bits
     *                   which set as flags of Paint instance
     *                   passed to {@link Canvas#drawPaint} on filling.
     * @param mode (optional) the raster op to the {@link Paint} instance
     */
    public static void drawColor(Canvas canvas, int color, int paintFlags, PorterDuff.Mode mode) {
        // A fresh Paint on each call, so flags, color and mode never carry over between calls.
        Paint paint = new Paint(paintFlags);
        paint.setColor(color);
        // With no mode the paint keeps the default source-over blending, so a translucent color
        // blends with the existing pixels.
        if (mode != null) {
            paint.setXfermode(new PorterDuffXfermode(mode));
        }
        canvas.drawPaint(paint);
    }

    /**
     * Enlarges or reduces this rectangle structure.
     * @param rect rectangle to be changed
     * @param scale the magnification
     */
    public static void scale(Rect rect, float scale) {
        // The int cast truncates toward zero: with scale 0.5, left -3 becomes -1 and right 5
        // becomes 2, so edges can shift by up to one pixel.
        rect.left   = (int)(rect.left   * scale);
        rect.top    = (int)(rect.top    * scale);
        rect.right  = (int)(rect.right  * scale);
        rect.bottom = (int)(rect.bottom * scale);
    }

    /**
     * Enlarges or reduces this rectangle structure.
     * @param rect rectangle to be changed
     * @param scale the magnification
     */
    public static void scale(RectF rect, float scale) {
        rect.left   *= scale;
        rect.top    *= scale;
        rect.right  *= scale;
        rect.bottom *= scale;
    }

    /**
     * Flips the coordinates of the given point around the diagonal line.
     * @param point {@link PointF} instance to be changed
     */
    public static void flipXY(PointF point) {
        // Swaps x and y in place: (3, 7) becomes (7, 3).
        point.set(point.y, point.x);
    }

    /**
     * Returns a new size with the width and height of the given one swapped.
     * @param size the source {@link Size2D} instance
     */
    public static Size2D flipXY(Size2D size) {
        return new Size2D(size.getHeight(), size.getWidth());
    }

    /**
     * Flips the coordinates of the given rectangular around the diagonal line.
     * @param rect {@link RectF} instance to be changed
     */
    public static void flipXY(RectF rect) {
        // Each edge trades with its diagonal partner: left 1, top 2, right 3, bottom 4 becomes
        // left 2, top 1, right 4, bottom 3.
        rect.set(rect.top, rect.left, rect.bottom, rect.right);
    }

    /**
     * Checks whether {@code smaller} is strictly narrower and strictly
     * lower than {@code larger}.
     * @return {@code true} if and only if both the width and the height of
     *         {@code smaller} are less than those of {@code larger}
     */
    public static boolean isSmaller(Rect smaller, Rect larger) {
        // Strict in both directions: a rectangle equal in width or in height is not smaller.
        return ((smaller.width() < larger.width()) && (smaller.height() < larger.height()));
    }

    private GraphicsUtils() { }
}
