package com.talbeza.android.nfbookreader.rendering;

import android.content.pm.ActivityInfo;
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
 * Implementation of {@link Sheet} that returns no useful information
 * and just fills the image with a base background color.
 */
final class DummySheet extends Sheet {
    /**
     * A dummy sheet covers exactly one page number, used as both minimum and maximum, so its page
     * count is 1.
     */
    private final int mPageNo;
    private final int mColor;
    private final Size2D mSize;
    private final RectF mDrawBounds;
    private final Rect[] mPageBounds;

    /**
     * Constructs a {@code DummySheet} instance.
     * @param pageNo the page number set as this sheet's maximum
     *               and minimum page
     * @param color the background color for this sheet
     * @param size size of this sheet
     */
    public DummySheet(int pageNo, int color, Size2D size) {
        // Checked here because the bounds below are derived from the size at once.
        if (size == null) {
            throw new NullPointerException();
        }
        mPageNo = pageNo;
        mColor = color;
        mSize = size;
        // Computed once. Every call returns these same instances, so a caller that modifies them
        // changes this sheet's later answers.
        mDrawBounds = size.toRectF();
        mPageBounds = new Rect[] { size.toRect() };
    }

    @Override
    public int getMinPageNo() {
        return mPageNo;
    }

    @Override
    public int getMaxPageNo() {
        return mPageNo;
    }

    @Override
    public Size2D getSize() {
        return mSize;
    }

    @Override
    public RectF getDrawBounds() {
        return mDrawBounds;
    }

    @Override
    public Rect[] getPageBounds() {
        return mPageBounds;
    }

    /**
     * canvas.drawColor fills the whole current clip, not only this sheet's size.
     */
    @Override
    public void render(Canvas canvas, boolean drawGutter, RenderingParameter param) {
        // Don't read/write rendering parameter
        // ('drawGutter' also has no effects here)
        canvas.drawColor(mColor);
    }

    @Override
    public void setCurrent() {
        // Do nothing
    }

    // Hereafter, always fixed values

    @Override
    public int getBaseBackgroundColor(boolean leftSide) {
        // The same color for both sides, whatever leftSide is.
        return mColor;
    }

    @Override
    public Index getPermanentReference(PointF point) {
        return null;
    }

    @Override
    public int getPreferredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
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
    public String getText(int pageIndex) {
        return "";
    }

    @Override
    public TextAndIndex getTextAroundPoint(PointF point) {
        return null;
    }

    @Override
    public int[] getAozoraTextPositionInfo(PointF point) {
        // A dummy sheet has no character positions.
        return null;
    }
}
