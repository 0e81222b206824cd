package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;

/**
 * Represents a page shown in our page-based formats.
 * The verb "render" means just "output image data contained in a bitmap"
 * in this class, i.e. placing the page where it should actually look is
 * done by the corresponding {@link Sheet} object or some ancestors of it.
 */
public abstract class Page {
    /**
     * DummyPage returns its counterpart's number here, so two pages on one sheet can report the
     * same number.
     */
    public abstract int getPageNo();

    /**
     * Returns the size of this page.
     * @return size of this page
     */
    public abstract Size2D getSize();

    /**
     * Sheets that hold one page pass this through unchanged as their own draw bounds.
     */
    public abstract RectF getDrawBounds();

    /**
     * Renders (at least a part of) this page.
     * @param canvas {@link Canvas} to be written
     * @param param parameters of this rendering
     */
    public abstract void render(Canvas canvas, RenderingParameter param);

    /**
     * Prepares as the current page.
     */
    public abstract void setCurrent();

    /**
     * DummyPage also uses this to paint the empty half next to this page.
     */
    public abstract int getBaseBackgroundColor();

    /**
     * A one-page sheet returns this for any touched point.
     */
    public abstract Index getPermanentReference();

    /**
     * Returns the {@link android.content.pm.ActivityInfo}'s screen orientation
     * value which this page suggests as the recommended one, or
     * {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_UNSPECIFIED}
     * if it has no particular idea.
     * @return the recommended screen orientation value
     */
    public abstract int getPreferredOrientation();

    /**
     * Returns the object to represent my ID value on scrolling.
     * @return the object represents own ID value on scrolling,
     *         or {@code null} indicates the specified page doesn't support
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
     * DummyPage always answers null, so callers must allow for a missing link target.
     */
    public abstract LinkTarget getLinkTarget(PointF point);

    /**
     * DummyPage returns empty text here rather than null.
     */
    public abstract String getText();

    /**
     * DummyPage always answers null, so callers must allow for it.
     */
    public abstract TextAndIndex getTextAroundPoint(PointF point);

    /**
     * Fetches the detailed position information about the character displayed around
     * the specified point.
     * @param point the point on the page where the character to be searched
     *              is displayed
     * @return an {@code int} array containing information about the character
     *         on the specified position, or {@code null} if no character exists
     *         at the specified point.
     */
    public abstract int[] getAozoraTextPositionInfo(PointF point);
}
