/*
 * Converts between the view's physical layout and a SheetScaleScroller that always works in a
 * left-to-right horizontal frame, so one scroll and zoom engine serves every page progression
 * direction. The size and direction setters pass axis-swapped sizes to the scroller and rebuild a
 * pair of inverse matrices. Touch events go through the Android gesture and scale detectors, are
 * mapped into the scroller frame and handed on. Drawing runs the other way: the scroller computes
 * sheet and gap rectangles in its frame, and these are mapped back to view coordinates for a
 * Drawer. Scroller notifications and neighbor queries reach the owner through Callback, and the
 * matrices change only when a setter reports a new value.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PhysicalDirection;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;

/**
 * Places the current sheet and its neighbors in the view.
 *
 * This class works in the view coordinates and converts them to and from the coordinates of
 * the SheetScaleScroller, which always sees a left-to-right horizontal layout. For vertical page
 * progression the X and Y axes are swapped, and for right-to-left progression the X axis is
 * mirrored.
 */
public final class SheetPlacer {

    /**
     * Swaps the x and y axes. Applying it twice gives the identity, so it serves as its own
     * inverse in both directions.
     */
    private static final Matrix XY_FLIPPER = new Matrix(); static {
        // Row-major 3x3 values: the first row gives x' = y, the second gives y' = x, and the last
        // row keeps the matrix affine.
        final float[] FLIP_XY = new float[]{
                0.0f, 1.0f, 0.0f,
                1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f,
        };
        // Runs once when the class loads, before any instance can read the shared matrix.
        XY_FLIPPER.setValues(FLIP_XY);
    }

    /**
     * Only the horizontal directions keep the scroller's axes. Every other direction swaps them,
     * so the scroller's horizontal axis becomes the view's vertical one.
     */
    private static boolean isXYFlippedDirection(PageProgressionDirection dir) {
        return !dir.isHorizontal();
    }

    /**
     * Only RIGHT_TO_LEFT mirrors the scroller's x axis. TOP_TO_BOTTOM is first swapped by
     * isXYFlippedDirection and then reads like LEFT_TO_RIGHT.
     */
    private static boolean isReverseXDirection(PageProgressionDirection dir) {
        boolean isReverseX;
        switch (dir) {
        case LEFT_TO_RIGHT:
        case TOP_TO_BOTTOM:
            isReverseX = false;
            break;

        case RIGHT_TO_LEFT:
            isReverseX = true;
            break;

        // Any direction other than the three listed throws here. That includes calls made from
        // recomputeMatrixes, the scroll offset methods and the coordinate conversions.
        default:
            throw new AssertionError();
        }
        return isReverseX;
    }

    /**
     * The matrix to transfer the coordinates of this object to the coordinates of mScaleScroller.
     */
    private final Matrix mToScaleScrollerCoordinates = new Matrix();

    /**
     * The matrix to transfer the coordinates of mScaleScroller to the coordinates of this object.
     */
    private final Matrix mFromScaleScrollerCoordinates = new Matrix();

    /**
     * Never null, because the constructor rejects a null callback. Most scroller events are
     * forwarded to it without change.
     */
    private final Callback mCallback;

    /**
     * Does all scale and scroll arithmetic in the canonical left-to-right frame. This class only
     * converts the coordinates going into and out of it.
     */
    private final SheetScaleScroller mScaleScroller;

    /**
     * Receives every touch event after the scale detector has seen it. Its listener turns down,
     * scroll and fling into scroller calls.
     */
    private final GestureDetector mGestureDetector;

    /**
     * Shares its listener with the gesture detector, so pinch callbacks reach the same scroller.
     */
    private final ScaleGestureDetector mScaleDetector;

    /**
     * The default matches the identity matrices that new Matrix() starts with, so no recompute is
     * needed before the first direction change.
     */
    private PageProgressionDirection mPageProgressionDirection =
            PageProgressionDirection.LEFT_TO_RIGHT;

    /**
     * Starts at 0x0. Calling setViewSize with 0x0 therefore returns early and never pushes a size
     * to the scroller.
     */
    private Size2D mPhysicalViewSize = new Size2D(0, 0);

    /**
     * Kept in physical (view) orientation. recomputeLogicalSize swaps it before the scroller sees
     * it.
     */
    private Size2D mPhysicalCurrentSheetSize = new Size2D(0 ,0);

    /**
     * The scroller is created before the detectors. Its callback is an inner class that reads this
     * object's fields, such as mCallback and the matrices.
     */
    public SheetPlacer(Context context, Callback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        mCallback = callback;

        // The callback goes back through this placer so that neighbor bounds can be converted to
        // the scroller frame.
        mScaleScroller = new SheetScaleScroller(context, new ScaleScrollerCallback());

        GestureListener listener = new GestureListener();
        mGestureDetector = new GestureDetector(context, listener);
        // With long press disabled, a finger held still and then moved is still reported as a
        // scroll. GestureDetector stops sending scroll events once it has reported a long press.
        mGestureDetector.setIsLongpressEnabled(false);

        // The same listener object also implements OnScaleGestureListener.
        mScaleDetector = new ScaleGestureDetector(context, listener);
    }

    public Size2D getViewSize() {
        return mPhysicalViewSize;
    }

    public void setViewSize(Size2D physicalViewSize) {
        if (physicalViewSize == null) {
            throw new NullPointerException();
        }

        // The early return skips rebuilding the scroller sizes and the matrices when the value has
        // not changed.
        if (physicalViewSize.equals(mPhysicalViewSize)) {
            // No need to recompute
            return;
        }

        mPhysicalViewSize = physicalViewSize;
        // Both the scroller's logical size and the mirror pivot depend on the view size, so both
        // are rebuilt.
        recomputeLogicalSizeAndMatrixes();
    }

    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    public void setPageProgressionDirection(PageProgressionDirection pageProgressionDirection) {
        if (pageProgressionDirection == null) {
            throw new NullPointerException();
        }

        // Comparing by reference is enough because the direction is an enum constant.
        if (pageProgressionDirection == mPageProgressionDirection) {
            // No need to recompute
            return;
        }

        mPageProgressionDirection = pageProgressionDirection;
        // A direction change can both swap the axes and change the mirroring, so the sizes and the
        // matrices are rebuilt together.
        recomputeLogicalSizeAndMatrixes();
    }

    public Size2D getCurrentSheetSize() {
        return mPhysicalCurrentSheetSize;
    }

    public void setCurrentSheetSize(Size2D physicalCurrentSheetSize) {
        if (physicalCurrentSheetSize == null) {
            throw new NullPointerException();
        }

        if (physicalCurrentSheetSize.equals(mPhysicalCurrentSheetSize)) {
            // No need to recompute
            return;
        }

        mPhysicalCurrentSheetSize = physicalCurrentSheetSize;
        recomputeLogicalSizeAndMatrixes();
    }

    /**
     * The order matters: recomputeMatrixes reads the scroller's view width for the mirror pivot,
     * so the logical sizes must be pushed first.
     */
    private void recomputeLogicalSizeAndMatrixes() {
        recomputeLogicalSize();
        recomputeMatrixes();
    }

    /**
     * The physical sizes are converted to the scroller's horizontal frame. For example, a
     * 1080x1920 view under TOP_TO_BOTTOM becomes 1920x1080 for the scroller.
     */
    private void recomputeLogicalSize() {
        Size2D logicalViewSize = mPhysicalViewSize;
        Size2D logicalCurrentSheetSize = mPhysicalCurrentSheetSize;
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            logicalViewSize = GraphicsUtils.flipXY(logicalViewSize);
            logicalCurrentSheetSize = GraphicsUtils.flipXY(logicalCurrentSheetSize);
        }

        // Both sizes are set on every call, even when only one of them changed.
        mScaleScroller.setViewSize(logicalViewSize);
        mScaleScroller.setSheetSize(logicalCurrentSheetSize);
    }

    /**
     * mFromScaleScrollerCoordinates is built first, as scroller frame to view, and the reverse
     * matrix is derived from it by inversion.
     */
    private void recomputeMatrixes() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            mFromScaleScrollerCoordinates.set(XY_FLIPPER);
        } else {
            mFromScaleScrollerCoordinates.reset();
        }

        // preScale applies the mirror in scroller coordinates before the axis swap, mirroring
        // about the middle of the scroller's view width. For a width of 1080, scroller x = 100
        // maps to 2 * 540 - 100 = 980.
        if (isReverseXDirection(getPageProgressionDirection())) {
            float scrollerWidth = mScaleScroller.getViewSize().getWidth();
            // The width comes from the scroller, so it is already in the logical, possibly
            // swapped, frame.
            mFromScaleScrollerCoordinates.preScale(-1.0f, 1.0f, scrollerWidth * 0.5f, 0.0f);
        }

        // A swap combined with a mirror always has an inverse, so this call fills the to-scroller
        // matrix.
        mFromScaleScrollerCoordinates.invert(mToScaleScrollerCoordinates);

        // The two translations cancel each other out.
        mToScaleScrollerCoordinates.postTranslate(1.0f, 0.0f);
        mToScaleScrollerCoordinates.postTranslate(-1.0f, 0.0f);
    }

    public boolean isScrollable() {
        return mScaleScroller.isScrollable();
    }

    public int getIntersheetSpace() {
        return mScaleScroller.getIntersheetSpace();
    }

    public void setIntersheetSpace(int intersheetSpace) {
        mScaleScroller.setIntersheetSpace(intersheetSpace);
    }

    /**
     * Returns whether any part of the chain consumed the event, which callers such as a View's
     * onTouchEvent can pass on.
     */
    public boolean onTouchEvent(MotionEvent event) {

        // The scale detector is fed every event first, and its result is ignored, so pinch
        // tracking keeps going even when the gesture detector consumes the event.
        mScaleDetector.onTouchEvent(event);

        // Down, scroll and fling are turned into scroller calls by GestureListener. Its return
        // values decide whether the branch below runs.
        boolean retVal = mGestureDetector.onTouchEvent(event);

        if (!retVal) {
            // GestureDetector doesn't handle the event
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
            // A cancelled gesture must reset the scroller's touch state, or a drag could stay
            // half-finished.
            case MotionEvent.ACTION_CANCEL:
                mScaleScroller.onTouchCancel();
                break;

            // ACTION_MASK removes the pointer index bits, so a secondary finger lifting also
            // matches ACTION_POINTER_UP. This branch runs only when the gesture detector did not
            // handle the up, for example when onFling did not fire or returned false.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The lift position is mapped into the scroller frame like every other point.
                PointF callerPoint = convertEventPointToScaleScrollerCoordinates(event);

                // No velocity is passed here.
                retVal = mScaleScroller.onTouchUp(callerPoint, 0, 0);
                break;

            default:
                break;
            }
        }
        return retVal;
    }

    /**
     * Only the primary pointer's position (getX()/getY()) is used, and the result is in scroller
     * coordinates.
     */
    private PointF convertEventPointToScaleScrollerCoordinates(MotionEvent event) {
        PointF callerPoint = new PointF(event.getX(), event.getY());
        toScaleScrollerCoordinates(callerPoint);
        return callerPoint;
    }

    /**
     * The minimum scale value which may occur in the gesture operations. (i.e. touch operations)
     */
    public float getMinClampedScale() {
        return mScaleScroller.getMinClampedScale();
    }

    public void setMinClampedScale(float minClampedScale) {
        mScaleScroller.setMinClampedScale(minClampedScale);
    }

    /**
     * The maximum scale value which may occur in the gesture operations. (i.e. touch operations)
     */
    public float getMaxClampedScale() {
        return mScaleScroller.getMaxClampedScale();
    }

    public void setMaxClampedScale(float maxClampedScale) {
        mScaleScroller.setMaxClampedScale(maxClampedScale);
    }

    /**
     * The minimum scale which may temporary occur during a scaling operation.
     */
    public float getMinDynamicScale() {
        return mScaleScroller.getMinDynamicScale();
    }

    public void setMinDynamicScale(float minDynamicScale) {
        mScaleScroller.setMinDynamicScale(minDynamicScale);
    }

    /**
     * The maximum scale which may temporary occur during a scaling operation.
     */
    public float getMaxDynamicScale() {
        return mScaleScroller.getMaxDynamicScale();
    }

    public void setMaxDynamicScale(float maxDynamicScale) {
        mScaleScroller.setMaxDynamicScale(maxDynamicScale);
    }

    /**
     * The current scaling ratio. 1.0 = no scaling.
     */
    public float getScale() {
        return mScaleScroller.getScale();
    }

    public void setScale(float scale) {
        mScaleScroller.setScale(scale);
    }

    /**
     * Similar to setScale(float) but specify the scaling center by {@code focalPoint}.
     */
    public void setScale(float scale, PointF focalPoint) {
        // The caller's point is copied first, so the PointF passed in is not modified.
        PointF origFocalPoint = new PointF(focalPoint.x, focalPoint.y);
        toScaleScrollerCoordinates(origFocalPoint);
        mScaleScroller.setScale(scale, origFocalPoint);
    }

    public int getAutoScrollDuration() {
        return mScaleScroller.getAutoScrollDuration();
    }

    public void setAutoScrollDuration(int autoScrollDuration) {
        mScaleScroller.setAutoScrollDuration(autoScrollDuration);
    }

    public boolean isScrollAnimationEnabled() { return mScaleScroller.isScrollAnimationEnabled(); }

    public void setScrollAnimationEnabled(boolean scrollAnimationEnabled) {
        mScaleScroller.setScrollAnimationEnabled(scrollAnimationEnabled);
    }

    public float getSheetSwitchThresholdRatio() {
        return mScaleScroller.getSheetSwitchThresholdRatio();
    }

    public void setSheetSwitchThresholdRatio(float sheetSwitchThresholdRatio) {
        mScaleScroller.setSheetSwitchThresholdRatio(sheetSwitchThresholdRatio);
    }

    public boolean isAutoScrolling() {
        return mScaleScroller.isAutoScrolling();
    }

    public void computeScroll() {
        mScaleScroller.computeScroll();
    }

    public void stopScroll() {
        mScaleScroller.stopScroll();
    }

    /**
     * With swapped axes, the view's horizontal scrollbar shows the scroller's vertical dimension.
     * The three vertical methods below mirror this logic.
     */
    public int computeHorizontalScrollRange() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            return mScaleScroller.computeVerticalScrollRange();
        } else {
            return mScaleScroller.computeHorizontalScrollRange();
        }
    }

    /**
     * In the horizontal case the offset may need mirroring for right-to-left, so it goes through
     * the logical helper instead of the scroller directly.
     */
    public int computeHorizontalScrollOffset() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            return mScaleScroller.computeVerticalScrollOffset();
        } else {
            return computeLogicalHorizontalScrollOffset();
        }
    }

    public int computeHorizontalScrollExtent() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            return mScaleScroller.computeVerticalScrollExtent();
        } else {
            return mScaleScroller.computeHorizontalScrollExtent();
        }
    }

    public int computeVerticalScrollRange() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            return mScaleScroller.computeHorizontalScrollRange();
        } else {
            return mScaleScroller.computeVerticalScrollRange();
        }
    }

    public int computeVerticalScrollOffset() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            return computeLogicalHorizontalScrollOffset();
        } else {
            return mScaleScroller.computeVerticalScrollOffset();
        }
    }

    public int computeVerticalScrollExtent() {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            return mScaleScroller.computeHorizontalScrollExtent();
        } else {
            return mScaleScroller.computeVerticalScrollExtent();
        }
    }

    /**
     * In a mirrored layout the scrollbar thumb must be measured from the other end of the range.
     */
    private int computeLogicalHorizontalScrollOffset() {
        int logicalHorizontalScrollOffset = mScaleScroller.computeHorizontalScrollOffset();
        if (isReverseXDirection(getPageProgressionDirection())) {
            // For example, with range 3000, extent 1000 and scroller offset 500, the view offset
            // is 3000 - 1000 - 500 = 1500.
            logicalHorizontalScrollOffset = mScaleScroller.computeHorizontalScrollRange() -
                    mScaleScroller.computeHorizontalScrollExtent() -
                    logicalHorizontalScrollOffset;
        }
        return logicalHorizontalScrollOffset;
    }

    /**
     * The point is converted in place through a float array, because Matrix.mapPoints works on
     * arrays.
     */
    private void toScaleScrollerCoordinates(PointF p) {
        float[] pts = new float[] {p.x, p.y};
        mToScaleScrollerCoordinates.mapPoints(pts);
        p.set(pts[0], pts[1]);
    }

    /**
     * Returns the viewport (the view size) relative to the current sheet bounds, in the
     * coordinates of this object.
     */
    public RectF computeCurrentSheetViewport() {

        // Get the sheet bounds in the scale scroller's coordinates.
        RectF canonicalCurrentSheetBounds = mScaleScroller.computeCurrentSheetBounds();

        // Transform the sheet bounds to the coordinates of this object.
        mFromScaleScrollerCoordinates.mapRect(canonicalCurrentSheetBounds);

        // These are the sheet's top-left corner in view pixels, after scaling and scrolling.
        float physicalSheetLeft = canonicalCurrentSheetBounds.left;
        float physicalSheetTop = canonicalCurrentSheetBounds.top;

        // The viewport keeps the full view size. Only its origin changes.
        Size2D physicalViewSize = getViewSize();
        // The rectangle returned by the scroller is reused for the result. If the sheet's left
        // edge is at 200 in the view, the viewport's left is -200, meaning the view starts 200
        // pixels before the sheet.
        RectF physicalViewport = canonicalCurrentSheetBounds;
        physicalViewport.left = -physicalSheetLeft;
        physicalViewport.top = -physicalSheetTop;
        physicalViewport.right = physicalViewport.left + physicalViewSize.getWidth();
        physicalViewport.bottom = physicalViewport.top + physicalViewSize.getHeight();

        return physicalViewport;
    }

    /**
     * Converts a view point into physical, unscaled sheet coordinates in place. It undoes the
     * steps in reverse order: first to the scroller frame, then the scroller removes scale and
     * scroll, then the x mirror, then the axis swap.
     */
    public boolean toUnscaledSheetCoordinates(PointF p) {

        // After this step p is in scroller coordinates. If the conversion below fails, p is left
        // in that form.
        toScaleScrollerCoordinates(p);

        // A false result is passed straight back, and no mirroring or swapping is applied.
        boolean isConversionSucceeded = mScaleScroller.toUnscaledSheetCoordinates(p);
        if (!isConversionSucceeded) {
            return false;
        }

        // The mirror uses the scroller's (logical) sheet width, because p is still in the scroller
        // frame at this point.
        if (isReverseXDirection(getPageProgressionDirection())) {
            p.x = mScaleScroller.getSheetSize().getWidth() - p.x;
        }

        // The swap comes last, because the mirror above was defined on the scroller's x axis.
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            GraphicsUtils.flipXY(p);
        }

        return true;
    }

    /**
     * Converts a rectangle the opposite way from toUnscaledSheetCoordinates: it swaps the axes
     * first, then mirrors. This order is the exact reverse of that method's.
     */
    private void convertSheetCoordinatesToScaleScroller(RectF r) {
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            GraphicsUtils.flipXY(r);
        }

        // Left and right are both reflected and exchanged, so the rectangle stays ordered. With a
        // sheet width of 600, the span 100..250 becomes 350..500.
        if (isReverseXDirection(getPageProgressionDirection())) {
            int canonicalSheetWidth = mScaleScroller.getSheetSize().getWidth();
            // Both new edges are computed before either is assigned, because each one reads the
            // other original edge.
            float canonicalRight = canonicalSheetWidth - r.left;
            float canonicalLeft = canonicalSheetWidth - r.right;
            r.left = canonicalLeft;
            r.right = canonicalRight;
        }
    }

    /**
     * Starts scrolling toward {@code dir}.
     */
    public boolean startScroll(ScrollAction action, LogicalDirection dir) {
        return mScaleScroller.startScroll(action, dir);
    }

    /**
     * Lets callers name a screen direction such as left or right. It is converted to the logical
     * direction for the current page progression before scrolling.
     */
    public boolean startScroll(
            ScrollAction action,
            PhysicalDirection physicalDir) {
        PageProgressionDirection dir = getPageProgressionDirection();
        // The conversion depends on the current direction. Under RIGHT_TO_LEFT, for example, a
        // given physical side maps to a different logical direction than under LEFT_TO_RIGHT.
        LogicalDirection logicalDir = dir.toLogicalDirection(physicalDir);
        // When no logical direction matches, nothing scrolls and false is returned.
        if (logicalDir == null) {
            return false;
        }
        return startScroll(action, logicalDir);
    }

    public void clampScaleAndScroll() {
        mScaleScroller.clampScaleAndScroll();
    }

    public void springBackToSheet() {
        mScaleScroller.springBackToSheet();
    }

    public void resetScroll(
            LogicalDirection horizontalDir, boolean isResetOnScaledPage) {
        mScaleScroller.resetScroll(horizontalDir, isResetOnScaledPage);
    }

    /**
     * @param drawer the drawer delegate which operates actual drawing of sheet and its material.
     * @param scaleNeighbors whether the previous and next sheets are scaled as well
     */
    public void draw(Drawer drawer, boolean scaleNeighbors) {
        // The drawer is called in a fixed order: gaps, neighbors, the current sheet, then the
        // frame. On a shared canvas, the current sheet therefore covers any overlap with its
        // neighbors.
        drawBackwardIntersheetSpace(drawer);
        drawForwardIntersheetSpace(drawer);
        drawPreviousSheet(drawer, scaleNeighbors);
        drawNextSheet(drawer, scaleNeighbors);
        // Drawn after the neighbors, so the current sheet lies above them if they overlap.
        drawCurrentSheetAndAccessories(drawer);
        // Drawn last, so the frame stays visible above every sheet.
        drawScalingFrame(drawer);
    }

    private void drawBackwardIntersheetSpace(Drawer drawer) {
        RectF backwardIntersheetSpaceBounds = mScaleScroller.computeBackwardIntersheetSpaceBounds();
        mFromScaleScrollerCoordinates.mapRect(backwardIntersheetSpaceBounds);

        drawer.drawIntersheetSpace(backwardIntersheetSpaceBounds);
    }

    private void drawForwardIntersheetSpace(Drawer drawer) {
        RectF forwardIntersheetSpaceBounds = mScaleScroller.computeForwardIntersheetSpaceBounds();
        mFromScaleScrollerCoordinates.mapRect(forwardIntersheetSpaceBounds);

        drawer.drawIntersheetSpace(forwardIntersheetSpaceBounds);
    }

    /**
     * A null size from the drawer means there is no previous sheet, and nothing is drawn.
     * drawNextSheet handles the next sheet the same way.
     */
    private void drawPreviousSheet(Drawer drawer, boolean scale) {
        Size2D previousSheetSize = drawer.getPreviousSheetSize();
        if (previousSheetSize == null) {
            return;
        }

        // The drawer reports physical sizes, but the scroller lays out sheets in its horizontal
        // frame, so the axes are swapped first.
        if (isXYFlippedDirection(getPageProgressionDirection())) {
            previousSheetSize = GraphicsUtils.flipXY(previousSheetSize);
        }

        // The scale flag decides whether the neighbor follows the current zoom or keeps its own
        // size.
        RectF previousSheetBounds = mScaleScroller.computePreviousSheetBounds(
                previousSheetSize, scale);

        // The rectangle comes back in scroller coordinates and is mapped into view coordinates in
        // place. A swap and mirror keep it axis-aligned.
        mFromScaleScrollerCoordinates.mapRect(previousSheetBounds);

        drawer.drawPreviousSheet(previousSheetBounds);
    }

    /**
     * Follows the same steps as drawPreviousSheet, but for the sheet in the forward direction.
     */
    private void drawNextSheet(Drawer drawer, boolean scale) {
        Size2D nextSheetSize = drawer.getNextSheetSize();
        if (nextSheetSize == null) {
            return;
        }

        if (isXYFlippedDirection(getPageProgressionDirection())) {
            nextSheetSize = GraphicsUtils.flipXY(nextSheetSize);
        }

        RectF nextSheetBounds = mScaleScroller.computeNextSheetBounds(
                nextSheetSize, scale);

        mFromScaleScrollerCoordinates.mapRect(nextSheetBounds);

        drawer.drawNextSheet(nextSheetBounds);
    }

    /**
     * Returns without drawing when the drawer has no current sheet size, even though the bounds
     * could still be computed.
     */
    private void drawCurrentSheetAndAccessories(Drawer drawer) {
        Size2D currentSheetSize = drawer.getCurrentSheetSize();
        if (currentSheetSize == null) {
            return;
        }

        // The current sheet's bounds use the scroller's own sheet size, which comes from
        // setCurrentSheetSize.
        RectF currentSheetBounds = mScaleScroller.computeCurrentSheetBounds();
        mFromScaleScrollerCoordinates.mapRect(currentSheetBounds);

        // A new matrix is built on each draw and handed to the drawer.
        Matrix physicalCurrentSheetMatrix = new Matrix();
        // FILL stretches each axis on its own, so a 600x800 source drawn into 1200x1600 bounds
        // scales by 2 in both directions. The drawer's size is physical, and the bounds are
        // already physical too, so no swap is needed here.
        physicalCurrentSheetMatrix.setRectToRect(
                currentSheetSize.toRectF(),
                currentSheetBounds,
                Matrix.ScaleToFit.FILL);

        drawer.drawCurrentSheetAndAccessories(physicalCurrentSheetMatrix);
    }

    private void drawScalingFrame(Drawer drawer) {
        // This is an exact float comparison, so any scale other than precisely 1.0 draws the
        // frame.
        if (mScaleScroller.getScale() != 1.0f) {
            drawer.drawScalingFrame(mPhysicalViewSize.toRect());
        }
    }

    /**
     * Bridges the Android detectors to the scroller. Each point and vector is converted to the
     * scroller frame before it is passed on.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The return value tells GestureDetector whether to keep tracking this gesture.
            PointF callerPoint = convertEventPointToScaleScrollerCoordinates(e);
            return mScaleScroller.onTouchDown(callerPoint);
        }

        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY) {
            // When the owner takes scrolls itself, false is returned and the scroller never sees
            // the drag.
            boolean retValue = false;
            if (mCallback.sheetPlacerHandlesScroll()) {
                PointF callerPoint = convertEventPointToScaleScrollerCoordinates(e2);

                // e1 is unused. Only the latest position and this step's distance are forwarded.
                float[] distances = new float[] {distanceX, distanceY};
                // mapVectors ignores translation, so the mirror pivot does not shift the
                // distances. Under right-to-left, a distanceX of 10 becomes -10.
                mToScaleScrollerCoordinates.mapVectors(distances);

                retValue = mScaleScroller.onScroll(callerPoint, distances[0], distances[1]);
            }
            return retValue;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling ends the touch, so it goes to onTouchUp with real velocities. The plain up
            // path in onTouchEvent passes zero velocities.
            PointF callerPoint = convertEventPointToScaleScrollerCoordinates(e2);
            float[] velocities = new float[] {velocityX, velocityY};
            mToScaleScrollerCoordinates.mapVectors(velocities);

            // Returning true makes GestureDetector report the ACTION_UP as handled, so
            // onTouchEvent does not call onTouchUp a second time.
            return mScaleScroller.onTouchUp(callerPoint, velocities[0], velocities[1]);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false makes ScaleGestureDetector ignore the rest of this pinch.
            return mScaleScroller.onScaleBegin();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true without acting tells the detector the change was consumed, so the
            // next scale factor is measured from here. The ignored change is dropped and does not
            // build up.
            if (!mCallback.sheetPlacerHandlesScale()) {
                return true;
            }

            // getScaleFactor is relative to the previous onScale that returned true. The scroller
            // receives this step's ratio, not a total.
            float ratio = detector.getScaleFactor();
            PointF focusPoint = new PointF(detector.getFocusX(), detector.getFocusY());
            toScaleScrollerCoordinates(focusPoint);
            mScaleScroller.onScale(ratio, focusPoint);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScaleScroller.onScaleEnd();
        }
    }

    /**
     * Forwards scroller events to the owner's Callback. Only computeNeighborPageBounds does more
     * than forward, converting coordinates on the way.
     */
    private final class ScaleScrollerCallback implements SheetScaleScroller.Callback {

        @Override
        public boolean neighborSheetExists(LogicalDirection direction) {
            return mCallback.neighborSheetExists(direction);
        }

        @Override
        public RectF computeNeighborPageBounds(LogicalDirection direction) {

            // The viewport is in physical coordinates relative to the sheet, so its center marks
            // where on the sheet the view is centered.
            RectF currentSheetViewport = computeCurrentSheetViewport();
            int rectX = Math.round(currentSheetViewport.centerX());
            int rectY = Math.round(currentSheetViewport.centerY());
            // The owner receives the rounded center point and returns a rectangle in physical
            // sheet coordinates, or null.
            Rect pointedSheetGlobalRect = mCallback.computeNeighborPageBounds(
                    direction, rectX, rectY);

            RectF physicalPointedSheetGlobalRectF;
            // A null result means there is no neighbor page, and it is passed on unchanged.
            if (pointedSheetGlobalRect == null) {
                physicalPointedSheetGlobalRectF = null;
            } else {
                physicalPointedSheetGlobalRectF = new RectF(pointedSheetGlobalRect);
                // The rectangle is converted into the scroller's canonical orientation, since the
                // scroller works only in that frame.
                convertSheetCoordinatesToScaleScroller(physicalPointedSheetGlobalRectF);
            }

            return physicalPointedSheetGlobalRectF;
        }

        @Override
        public void onSheetSwitched(LogicalDirection forwardDirection) {
            mCallback.onSheetSwitched(forwardDirection);
        }

        @Override
        public void onSheetSwitchFailure(LogicalDirection backwardDirection) {
            mCallback.onSheetSwitchFailure(backwardDirection);
        }

        @Override
        public boolean onScaleBegin(float scale) {
            return mCallback.onScaleBegin(scale);
        }

        @Override
        public void onScale(float scale) {
            mCallback.onScale(scale);
        }

        @Override
        public void onScaleEnd(float scale) {
            mCallback.onScaleEnd(scale);
        }

        @Override
        public void onScrollChanged(boolean drawPositionChanged) {
            mCallback.onScrollChanged(drawPositionChanged);
        }

        @Override
        public void onScrollFinished() {
            mCallback.onScrollFinished();
        }

        @Override
        public void invalidate() {
            mCallback.invalidate();
        }
    }

    /**
     * Implemented by the owner of a SheetPlacer and required to be non-null. Most methods receive
     * scroller events unchanged.
     */
    public interface Callback {
        /**
         * @return true if SheetPlacer should handle scroll gestures.
         * @see #onScrollChanged(boolean)
         */
        boolean sheetPlacerHandlesScroll();

        /**
         * @return true if SheetPlacer should handle scale gestures.
         * @see #onScale(float)
         */
        boolean sheetPlacerHandlesScale();

        /**
         * Forwarded unchanged from the scroller, with a direction in logical terms.
         */
        boolean neighborSheetExists(LogicalDirection direction);

        /**
         * x and y are the rounded center of the current viewport in physical sheet coordinates.
         * The returned rectangle must use physical sheet coordinates, and it may be null.
         */
        Rect computeNeighborPageBounds(LogicalDirection direction, int x, int y);

        /**
         * Called when the scroll position has changed.
         * @param drawPositionChanged true if the drawing position has changed.
         * @see #sheetPlacerHandlesScroll()
         */
        void onScrollChanged(boolean drawPositionChanged);

        /**
         * Called when scaling begins.
         * @param scale The current scaling ratio. 1.0 = no scaling.
         * @return true if the scaling gesture has to be accepted.
         */
        boolean onScaleBegin(float scale);

        /**
         * Called when the scale is changed.
         * @param scale The current scaling ratio. 1.0 = no scaling.
         * @see #sheetPlacerHandlesScale()
         */
        void onScale(float scale);

        /**
         * Called when scaling end. The {@code scale} is also retrievable from
         * getScale() method.
         * @param scale The current scaling ratio. 1.0 = no scaling.
         */
        void onScaleEnd(float scale);

        /**
         * Called when the current sheet is switched to another.
         */
        void onSheetSwitched(LogicalDirection forwardDirection);

        /**
         * Called when switching the current sheet has failed.
         */
        void onSheetSwitchFailure(LogicalDirection backwardDirection);

        /**
         * Called when a scroll has finished.
         */
        void onScrollFinished();

        /**
         * Called when the scroller's state has changed in a way that needs a redraw.
         */
        void invalidate();
    }
}
