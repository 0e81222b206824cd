package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;

/**
 * Implementation of {@link Page} that returns no useful information
 * and just fills the image with a base background color.
 * It stands in for the missing half of a two page sheet, paired with
 * its counterpart page.
 */
public final class DummyPage extends Page {
    /**
     * All size, number and color queries are forwarded here, so the dummy always matches the page
     * it stands beside.
     */
    private final Page mCounterpart;
    private final boolean mTransparent;

    /**
     * Constructs a {@code DummyPage} instance.
     * @param counterpart the page this page pairs with
     * @param transparent {@code true} to leave this page undrawn instead of
     *                    filling it with the base background color
     */
    public DummyPage(Page counterpart, boolean transparent) {
        // Checked up front because nearly every method dereferences the counterpart.
        if (counterpart == null) {
            throw new NullPointerException();
        }
        mCounterpart = counterpart;
        mTransparent = transparent;
    }

    @Override
    public int getPageNo() {
        // Reports the counterpart's number, so both halves of the sheet carry the same page
        // number.
        return mCounterpart.getPageNo();
    }

    @Override
    public Size2D getSize() {
        return mCounterpart.getSize();
    }

    @Override
    public RectF getDrawBounds() {
        // Always the whole page area, built from the size borrowed from the counterpart.
        return getSize().toRectF();
    }

    @Override
    public void render(Canvas canvas, RenderingParameter param) {
        // Don't read/write rendering parameter
        if (!mTransparent) {
            // Only the opaque mode paints. In transparent mode the canvas is left untouched and
            // whatever is under it shows through.
            int color = getBaseBackgroundColor();
            GraphicsUtils.drawColor(canvas, color, Paint.DITHER_FLAG, null);
        }
    }

    /**
     * Forwarded so that making the dummy current prepares the real page instead.
     */
    @Override
    public void setCurrent() {
        // Always behave as same as the counterpart
        mCounterpart.setCurrent();
    }

    // Hereafter, always same as the counterpart's value
    // except for
    //  - getScrollPageID()
    //  - getScaleSetting()
    //  - getLinkHighlightPath(PointF)
    //  - getLinkTarget(PointF)
    //  - getText()
    //  - getTextAroundPoint(PointF)
    //  - getAozoraTextPositionInfo(PointF)

    @Override
    public int getBaseBackgroundColor() {
        return mCounterpart.getBaseBackgroundColor();
    }

    @Override
    public Index getPermanentReference() {
        return mCounterpart.getPermanentReference();
    }

    @Override
    public int getPreferredOrientation() {
        return mCounterpart.getPreferredOrientation();
    }

    @Override
    public Object getScrollPageID() {
        return null;
    }

    @Override
    public ScaleSetting getScaleSetting() {
        return null;
    }

    @Override
    public Path getLinkHighlightPath(PointF startPoint) {
        return null;
    }

    @Override
    public LinkTarget getLinkTarget(PointF point) {
        return null;
    }

    @Override
    public String getText() {
        // Empty text rather than null, so callers still get a string.
        return "";
    }

    @Override
    public TextAndIndex getTextAroundPoint(PointF point) {
        return null;
    }

    @Override
    public int[] getAozoraTextPositionInfo(PointF point) {
        return null;
    }
}
