package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.rendering.ResizableDrawable;

/**
 * A drop shadow surrounding the content, made of four edges
 * (left, top, right and bottom). A missing edge draws nothing.
 * <p>
 * To retrieve the complete drop shadow area surrounding the inner bounds,
 * use {@link #insetShadowSize} modifier.
 */
final class DropShadow {
    private static final int DRAW_FLAGS =
                            Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
    
    /**
     * Zero intrinsic size means a missing edge adds no extent in insetShadowSize and draws
     * nothing.
     */
    private static final ResizableDrawable EMPTY_EDGE = new ResizableDrawable() {
        @Override public int getIntrinsicWidth () { return 0; }
        @Override public int getIntrinsicHeight() { return 0; }
        @Override
        public void draw(Canvas canvas, RectF bounds) {
            // Do nothing
        }
    };
    
    private final ResizableDrawable mLeftEdge;
    private final ResizableDrawable mTopEdge;
    private final ResizableDrawable mRightEdge;
    private final ResizableDrawable mBottomEdge;
    
    public static final class Builder {
        public ResizableDrawable leftEdge;
        public ResizableDrawable topEdge;
        public ResizableDrawable rightEdge;
        public ResizableDrawable bottomEdge;
        
        public Builder() {
        }
        
        public DropShadow build() {
            return new DropShadow(this);
        }
    }
    
    private static ResizableDrawable ensureNonNull(ResizableDrawable drawable) {
        return drawable != null ? drawable : EMPTY_EDGE;
    }
    
    private DropShadow(Builder builder) {
        mLeftEdge   = ensureNonNull(builder.leftEdge);
        mTopEdge    = ensureNonNull(builder.topEdge);
        mRightEdge  = ensureNonNull(builder.rightEdge);
        mBottomEdge = ensureNonNull(builder.bottomEdge);
    }
    
    /**
     * Extend the inner bounds to the bounds including the full shadow size.
     */
    public void insetShadowSize(RectF bounds) {
        // The bounds grow outwards despite the name. A left edge 12 wide moves left from 100 to
        // 88.
        bounds.left   -= mLeftEdge.getIntrinsicWidth();
        bounds.top    -= mTopEdge.getIntrinsicHeight();
        bounds.right  += mRightEdge.getIntrinsicWidth();
        bounds.bottom += mBottomEdge.getIntrinsicHeight();
    }
    
    /**
     * Draw the drop shadow edges surrounding a view.
     * @param canvas    The canvas to draw.
     * @param bounds    The view bounds relative to a canvas coordinate.
     */
    public void draw(Canvas canvas, RectF bounds) {
        // The previous filter is saved and restored, so bitmap filtering and dithering apply only
        // while the shadow edges are drawn.
        DrawFilter filter = canvas.getDrawFilter();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, DRAW_FLAGS));
        drawEdges(canvas, bounds);
        canvas.setDrawFilter(filter);
    }
    
    private void drawEdges(Canvas canvas, RectF bounds) {
        RectF outer = new RectF(bounds);
        insetShadowSize(outer);
        
        RectF edge = new RectF();
        // Top and bottom span the full outer width, and left and right span the full outer height.
        // Each corner is therefore covered by two edges, and the later one (left, then right) is
        // drawn over the earlier.
        edge.set(outer.left,  outer.top,    outer.right, bounds.top);
        mTopEdge.draw(canvas, edge);
        
        edge.set(outer.left, outer.top,    bounds.left, outer.bottom);
        mLeftEdge.draw(canvas, edge);
        
        edge.set(outer.left,  bounds.bottom, outer.right, outer.bottom);
        mBottomEdge.draw(canvas, edge);
        
        edge.set(bounds.right, outer.top,    outer.right, outer.bottom);
        mRightEdge.draw(canvas, edge);
    }
}
