package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;

/**
 * Represents a sheet of paper form holding one or more consecutive
 * {@link Page}s.
 */
public abstract class Sheet {
    /**
     * Assumes the maximum is not below the minimum: pages 4 to 5 give 2, and one-page and dummy
     * sheets give 1.
     */
    public final int getPageCount() {
        return getMaxPageNo() - getMinPageNo() + 1;
    }

    /**
     * Both bounds are inclusive page numbers.
     */
    public abstract int getMinPageNo();

    public abstract int getMaxPageNo();

    /**
     * Returns the size of this sheet.
     * @return size object
     */
    public abstract Size2D getSize();

    /**
     * Returns the rectangle in which the image of this sheet is drawn.
     * @return rectangle instance including the sheet image drawn by
     *          {@link #render}
     */
    public abstract RectF getDrawBounds();

    /**
     * Returns rectangle regions of all {@link Page} objects contained in
     * this sheet.
     * @return list of contained pages' corresponding rectangles
     *         in their order of page numbers
     */
    public abstract Rect[] getPageBounds();

    /**
     * Renders (at least a part of) this sheet's image.
     * Note: The returned image should be displayed inside {@link #getDrawBounds}
     *       to look normal.
     * @param canvas {@link Canvas} to be written
     * @param drawGutter whether the gutter between pages should be drawn
     * @param param parameters of this rendering
     */
    public abstract void render(Canvas canvas,
            boolean drawGutter, RenderingParameter param);

    /**
     * Prepares as the current sheet.
     */
    public abstract void setCurrent();

    /**
     * leftSide selects a half of the sheet. One-page and dummy sheets return one color whatever
     * the flag.
     */
    public abstract int getBaseBackgroundColor(boolean leftSide);

    /**
     * Obtains the page's permanent {@link Index} located at the specified
     * point.
     * @param touchedPoint the {@link PointF} which have the coordinates
     *                     of the touched point
     * @return Index object or {@code null} if no page is present
     */
    public abstract Index getPermanentReference(PointF touchedPoint);

    /**
     * Returns the {@link android.content.pm.ActivityInfo}'s screen orientation
     * value which this sheet suggests as the recommended one, or
     * {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_UNSPECIFIED}
     * if it has no particular idea.
     * @return the recommended screen orientation value
     */
    public abstract int getPreferredOrientation();

    /**
     * Returns the object to represent my ID value on scrolling.
     * @return the object represents own ID value on scrolling,
     *         or {@code null} indicates the specified sheet doesn't support
     *         scroll operation.
     */
    public abstract Object getScrollPageID();

    /**
     * Returns the {@link ScaleSetting} object representing a view-port
     * scaling values suggested by this page content itself, or
     * {@code null} indicates this page never has a particular opinion on that.
     */
    public abstract ScaleSetting getScaleSetting();

    /**
     * Returns the {@link Path} for the intra-page link displayed as a selection
     * starting from the given point.
     * @param startPoint the point touched by the user when she/he started
     *                        the link target selection operation
     * @return the {@link Path} instance, or {@code null} iff no link target
     *         exists at the specified point
     */
    public abstract Path getLinkHighlightPath(PointF startPoint);

    /**
     * May be null. Dummy sheets always return null.
     */
    public abstract LinkTarget getLinkTarget(PointF point);

    /**
     * One-page sheets return null for a number they don't hold. Dummy sheets return empty text for
     * any number.
     */
    public abstract String getText(int pageNo);

    /**
     * May be null. Dummy sheets always return null.
     */
    public abstract TextAndIndex getTextAroundPoint(PointF point);

    /**
     * Fetches the detailed position information about the character displayed around
     * the specified point.
     * @param point the point on the sheet where the character to be searched
     *              is displayed
     * @return an {@code int} array containing information about the character
     *         on the specified position, or {@code null} if no character exists
     *         at the specified point.
     *         The format of the return value is the same as
     *         {@link Page#getAozoraTextPositionInfo}.
     */
    public abstract int[] getAozoraTextPositionInfo(PointF point);
}
