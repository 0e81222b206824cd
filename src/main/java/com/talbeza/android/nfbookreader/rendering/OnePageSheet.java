/*
 * Presents a single Page as a Sheet, passing every query and the render call on to that page. The
 * minimum and maximum page numbers are both the page's own number, so getPageCount is always 1.
 * The gutter flag, the side argument of getBaseBackgroundColor and the point given to
 * getPermanentReference are all ignored, because one page has no gutter or second side.
 */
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
 * Implementation of {@link Sheet} that contains just one {@link Page}.
 */
final class OnePageSheet extends Sheet {
    /**
     * Never null; the constructor rejects null so that the calls passed on to it cannot fail
     * later.
     */
    private final Page mPage;

    /**
     * Constructs an {@code OnePageSheet} instance.
     * @param page the {@link Page} hold as contents
     */
    public OnePageSheet(Page page) {
        if (page == null) {
            throw new NullPointerException();
        }
        mPage = page;
    }

    @Override
    public int getMinPageNo() {
        // Same value as getMaxPageNo, so getPageCount computes n - n + 1 = 1.
        return mPage.getPageNo();
    }

    @Override
    public int getMaxPageNo() {
        return mPage.getPageNo();
    }

    // Hereafter the return values are same as the belonged-to page.

    @Override
    public Size2D getSize() {
        return mPage.getSize();
    }

    @Override
    public RectF getDrawBounds() {
        return mPage.getDrawBounds();
    }

    @Override
    public Rect[] getPageBounds() {
        Size2D size = mPage.getSize();
        // Builds a new one-element array on each call, from the page's current size.
        return new Rect[] { size.toRect() };
    }

    @Override
    public void render(Canvas canvas, boolean drawGutter, RenderingParameter param) {
        // drawGutter is dropped because a single page has no gutter to draw.
        mPage.render(canvas, param);
    }

    @Override
    public void setCurrent() {
        mPage.setCurrent();
    }

    @Override
    public int getBaseBackgroundColor(boolean leftSide) {
        return mPage.getBaseBackgroundColor();
    }

    @Override
    public Index getPermanentReference(PointF point) {
        return mPage.getPermanentReference();
    }

    @Override
    public int getPreferredOrientation() {
        return mPage.getPreferredOrientation();
    }

    @Override
    public Object getScrollPageID() {
        return mPage.getScrollPageID();
    }

    @Override
    public ScaleSetting getScaleSetting() {
        return mPage.getScaleSetting();
    }

    @Override
    public Path getLinkHighlightPath(PointF startPoint) {
        return mPage.getLinkHighlightPath(startPoint);
    }

    @Override
    public LinkTarget getLinkTarget(PointF point) {
        return mPage.getLinkTarget(point);
    }

    @Override
    public String getText(int pageIndex) {
        // The argument is matched against the page number, not an index into the sheet. For page
        // 7, getText(7) returns the page text and getText(0) returns null.
        return (pageIndex == mPage.getPageNo()) ? mPage.getText() : null;
    }

    @Override
    public TextAndIndex getTextAroundPoint(PointF point) {
        return mPage.getTextAroundPoint(point);
    }

    @Override
    public int[] getAozoraTextPositionInfo(PointF point) {
        return mPage.getAozoraTextPositionInfo(point);
    }
}
