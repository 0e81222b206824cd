/*
 * Combines a verso and a recto page into one spread, mapping page order onto left and right
 * placement by reading direction. The right page is laid out at an x offset equal to the left
 * page's width, and this offset recurs throughout. Rendering shifts the canvas and viewport by it,
 * and the point-based queries subtract it from a sheet point to pick the page and convert the
 * point. Queries without a position, such as orientation, scroll ID, scale setting and a
 * null-point reference, go to the verso page. Page numbers must be equal, or the recto must be one
 * higher than the verso.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;

/**
 * A pair of {@link Page}s that makes up a spread.
 */
final class TwoPageSheet extends Sheet {
    // Order of these values are based on pagination. Verso is _not_ necessarily positioned left side in a viewport.
    private final Page mVerso;
    private final Page mRecto;
    // Order of these values are based on positioning. RightPage not necessarily has larger page number.
    private final Page mLeftPage;
    private final Page mRightPage;

    /**
     * Width of the black gutter line, in sheet units.
     */
    private static final int BORDER_WIDTH = 2;
    /**
     * Width of the shadow gradient on each side of the gutter line.
     */
    private static final int SHADOW_WIDTH = 5;

    public TwoPageSheet(Page verso, Page recto, boolean isLeftToRight) {
        if (verso == null) {
            throw new NullPointerException("verso");
        }
        if (recto == null) {
            throw new NullPointerException("recto");
        }
        // Example: verso 4 with recto 5, or both 5, are accepted; verso 5 with recto 4, or verso 4
        // with recto 6, throw.
        int diffOfPageNo = recto.getPageNo() - verso.getPageNo();
        if (diffOfPageNo < 0 || 1 < diffOfPageNo) {
            throw new IllegalArgumentException("verso page # = " + verso.getPageNo() + ", recto page # = " + recto.getPageNo());
        }

        mVerso = verso;
        mRecto = recto;

        // Left-to-right books show the verso on the left; otherwise the recto takes the left side.
        if (isLeftToRight) {
            mLeftPage  = verso;
            mRightPage = recto;
        } else {
            mLeftPage  = recto;
            mRightPage = verso;
        }
    }

    private Page preferredPage() {
        return mVerso;
    }

    @Override
    public int getMinPageNo() {
        return mVerso.getPageNo();
    }

    @Override
    public int getMaxPageNo() {
        return mRecto.getPageNo();
    }

    @Override
    public Size2D getSize() {
        Size2D leftPageSize  = mLeftPage.getSize();
        Size2D rightPageSize = mRightPage.getSize();
        // Pages sit side by side: left 600x900 and right 600x800 give 1200x900.
        int width = leftPageSize.getWidth() + rightPageSize.getWidth();
        int height = Math.max(leftPageSize.getHeight(), rightPageSize.getHeight());
        return new Size2D(width, height);
    }

    @Override
    public RectF getDrawBounds() { 
        RectF bounds;
        RectF leftPageBounds  = mLeftPage.getDrawBounds();
        RectF rightPageBounds = mRightPage.getDrawBounds();
        
        // The right page's draw bounds are shifted by the left page's width into sheet
        // coordinates, then unioned with the left page's bounds.
        bounds = new RectF(rightPageBounds);
        bounds.offset(mLeftPage.getSize().getWidth(), 0);
        bounds.union(leftPageBounds);

        return bounds;
    }

    @Override
    public Rect[] getPageBounds() {
        // Both rects start at the origin; the page on the right is moved to the other page's right
        // edge. The array always lists verso first, whatever the side.
        Rect pageVerso = mVerso.getSize().toRect();
        Rect pageRecto = mRecto.getSize().toRect();

        if (mRightPage == mVerso) {
            // page verso の bounds を page recto の右隣に置く
            pageVerso.offsetTo(
                    pageRecto.right,
                    pageRecto.top);
        } else {
            assert(mRightPage == mRecto);
            // page recto の bounds を page verso の右隣に置く
            pageRecto.offsetTo(
                    pageVerso.right,
                    pageVerso.top);
        }

        return new Rect[] { pageVerso, pageRecto };
    }

    @Override
    public void render(Canvas c, boolean drawGutter, RenderingParameter param) {
        int leftPageOffsetX = 0;
        // Same offset used for drawing the gutter and for converting click points.
        int rightPageOffsetX = mLeftPage.getSize().getWidth();
        
        // 後に描画した側の内容のほうが前面に来るので、番号が大きいページを後に描画することにする
        if(mLeftPage.getPageNo() <= mRightPage.getPageNo())
        {
            render(c, param, mLeftPage,  leftPageOffsetX);
            render(c, param, mRightPage, rightPageOffsetX);
        }
        else
        {
            render(c, param, mRightPage, rightPageOffsetX);
            render(c, param, mLeftPage,  leftPageOffsetX);
        }
        // Drawn after both pages so the line and shadows lie on top of them.
        if (drawGutter) {
            drawGutter(c, rightPageOffsetX);
        }
    }

    /**
     * Saving and restoring around the translate and clip keeps them from leaking into the other
     * page's drawing. A false result from clipRect means an empty clip, so the page is skipped.
     */
    private static void render(Canvas window, RenderingParameter param, Page page, int offsetX) {
        int sc = window.save();
        window.translate(offsetX, 0);
        if (window.clipRect(page.getDrawBounds())) {
            RenderingParameter translateParam = clipAndTranslateViewport(param, page.getSize(), offsetX);
            page.render(window, translateParam);
        }
        window.restoreToCount(sc);
    }

    /**
     * The viewport is in scaled coordinates, so the page offset is multiplied by the scale.
     * Example: viewport x 500..1100 at scale 2 with a right page 400 wide at offset 400 becomes
     * -300..300, then is clipped to 0..800 to give 0..300.
     */
    private static RenderingParameter clipAndTranslateViewport(RenderingParameter param, Size2D pageSize, int pageOffsetX) {
        if (param.viewport != null) {
            RectF newViewport = new RectF(param.viewport);
            float scale = param.scale;
            // Move viewport location in the sheet coordinate to the page coordinate
            newViewport.offset(-pageOffsetX * scale, 0);
            // Then clip viewport to fit in the page bound
            newViewport.intersect(0, 0, pageSize.getWidth() * scale, pageSize.getHeight() * scale);
            // A fresh parameter keeps the caller's viewport unchanged for the other page.
            param = new RenderingParameter(param.pageBitmap, scale, newViewport);
        }
        return param;
    }

    @Override
    public void setCurrent() {
        preferredPage().setCurrent();
    }

    private void drawGutter(Canvas window, int x) {
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL);

        // The line is split around x: width 2 gives 1 and 1, an odd width 3 would give 1 and 2, so
        // it covers x-1 up to x+2.
        int lineWidthMh1 = BORDER_WIDTH / 2;
        int lineWidthPh1 = BORDER_WIDTH - lineWidthMh1;

        Rect lineBound = new Rect(x - lineWidthMh1, 0, x + lineWidthPh1, 65536);
        window.drawRect(lineBound, linePaint);

        // 境界線の両端に影をつける
        int maxAlphaColor = 0x7F000000;
        // The gradients run between these two black colors of different alpha, darkest next to the
        // line.
        int minAlphaColor = 0x00000000;

        // 境界線の左側に影をつける
        lineBound.set(x - lineWidthMh1 - SHADOW_WIDTH, 0, x - lineWidthMh1, 65536);
        // Horizontal gradient from the shadow's outer edge to the line; CLAMP holds the end colors
        // beyond the gradient's ends.
        LinearGradient lineLinearGradient = new LinearGradient(lineBound.left, lineBound.top, lineBound.right, lineBound.top,
                minAlphaColor, maxAlphaColor, Shader.TileMode.CLAMP);
        linePaint.setShader(lineLinearGradient);
        window.drawRect(lineBound, linePaint);

        // 境界線の右側に影をつける
        lineBound.set(x + lineWidthPh1, 0, x + lineWidthPh1 + SHADOW_WIDTH, 65536);
        // The right shadow reverses the color order, so it again fades away from the line.
        lineLinearGradient = new LinearGradient(lineBound.left, lineBound.top, lineBound.right, lineBound.top,
                maxAlphaColor, minAlphaColor, Shader.TileMode.CLAMP);
        linePaint.setShader(lineLinearGradient);
        window.drawRect(lineBound, linePaint);

    }

    @Override
    public int getBaseBackgroundColor(boolean left) {
        return left ? mLeftPage.getBaseBackgroundColor() : mRightPage.getBaseBackgroundColor();
    }

    @Override
    public Index getPermanentReference(PointF point) {
        Index index;
        if (point == null)
            index = preferredPage().getPermanentReference();
        else {
            // Points left of the right page's offset query the left page; a null point goes to the
            // verso.
            PointF rightPagePoint = rightPagePointFromSheetPoint(point);
            if (rightPagePoint == null)
                index = mLeftPage.getPermanentReference();
            else
                index = mRightPage.getPermanentReference();
        }
        return index;
    }

    @Override
    public int getPreferredOrientation() {
        return preferredPage().getPreferredOrientation();
    }

    @Override
    public Object getScrollPageID() {
        return preferredPage().getScrollPageID();
    }

    @Override
    public ScaleSetting getScaleSetting() {
        return preferredPage().getScaleSetting();
    }

    @Override
    public Path getLinkHighlightPath(PointF clickPoint) {
        // The right page answers in its own coordinates, so its path is shifted by the left page's
        // width into a new path in sheet coordinates.
        PointF rightPagePoint = rightPagePointFromSheetPoint(clickPoint);
        if (rightPagePoint == null)
            return mLeftPage.getLinkHighlightPath(clickPoint);
        else {
            Path rightPageHighlightPath = mRightPage.getLinkHighlightPath(rightPagePoint);
            if (rightPageHighlightPath == null)
                return null;
            else {
                Path spreadHighlightPath = new Path();
                int dx = mLeftPage.getSize().getWidth();
                rightPageHighlightPath.offset(dx, 0, spreadHighlightPath);
                return spreadHighlightPath;
            }
        }
    }

    @Override
    public LinkTarget getLinkTarget(PointF clickPoint) {
        PointF rightPagePoint = rightPagePointFromSheetPoint(clickPoint);
        if (rightPagePoint == null)
            return mLeftPage.getLinkTarget(clickPoint);
        else
            return mRightPage.getLinkTarget(rightPagePoint);
    }

    @Override
    public String getText(int pageNo)
    {
        // When both pages share the number both texts are joined, verso first; a number on neither
        // page gives an empty string.
        String verso = "";
        if (mVerso.getPageNo() == pageNo) {
            verso = mVerso.getText();
        }
        String recto = "";
        if(mRecto.getPageNo() == pageNo) {
            recto = mRecto.getText();
        }
        return verso + recto;
    }

    @Override
    public TextAndIndex getTextAroundPoint(PointF point) {
        PointF rightPagePoint = rightPagePointFromSheetPoint(point);
        if (rightPagePoint == null)
            return mLeftPage.getTextAroundPoint(point);
        else
            return mRightPage.getTextAroundPoint(rightPagePoint);
    }

    @Override
    public int[] getAozoraTextPositionInfo(PointF point) {
        PointF rightPagePoint = rightPagePointFromSheetPoint(point);
        if (rightPagePoint == null) {
            return mLeftPage.getAozoraTextPositionInfo(point);
        } else {
            return mRightPage.getAozoraTextPositionInfo(rightPagePoint);
        }
    }

    /**
     * Example: with a left page 600 wide, x = 650 becomes x = 50 on the right page; x = 599
     * returns null, meaning the left page.
     */
    private PointF rightPagePointFromSheetPoint(PointF point) {
        int dx = mLeftPage.getSize().getWidth();
        float px = point.x - dx;
        return (px < 0) ? null : new PointF(px, point.y);
    }
}
