package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;

/**
 * A class for managing "a sheet that can be scroll-animated".
 */
final class SheetScrollAnimator {

    /**
     * A Java interface to be implemented by clients.
     */
    public interface Callback {
        /**
         * A callback method called when a sheet-switch occurs.
         * @param direction LOGICAL_LEFT or LOGICAL_RIGHT.
         */
        void onSheetSwitched(LogicalDirection direction);

        /**
         * A callback method called when a sheet-switch fails.
         * @param direction LOGICAL_LEFT or LOGICAL_RIGHT.
         */
        void onSheetSwitchFailure(LogicalDirection direction);

        /**
         * Called when the scroll position changes.
         * @param drawPositionChanged true if the area that is displayed on the next invalidation
         *                            has changed because of scrolling.
         */
        void onScrollChanged(boolean drawPositionChanged);

        /**
         * Called when a scroll ends.
         */
        void onScrollFinished();

        /**
         * Called to request this view be invalidated.
         */
        void invalidate();

        // Callback methods related to neighbor sheet (a.k.a. neighbor page)

        /**
         * Returns true if a neighbor sheet (i.e. a sheet to which this object should switch) exists
         * or can be dynamically created on the specified side.
         *
         * @param direction LOGICAL_LEFT or LOGICAL_RIGHT.
         * @return true if a neighbor sheet exists or can be dynamically created on the specified
         * side.
         */
        boolean neighborSheetExists(LogicalDirection direction);

        /**
         * Computes the position and size of a neighbor page to be drawn in the background of the
         * current page when its edge portion is being not drawn normally.
         * The computed bounds should be scaled.
         *
         * @param direction LOGICAL_LEFT or LOGICAL_RIGHT.
         * @return the bounds of a neighbor page to be drawn in the background of the current page in
         * Canvas's coordinate system. null if no neighbor is needed to be drawn.
         */
        RectF computeNeighborPageBounds(LogicalDirection direction);
    }

    private final Callback mCallback;
    private final SheetScroller mScroller;

    /**
     * Keeps the requested duration while animation is disabled, so re-enabling restores it; the
     * scroller itself receives 0 meanwhile.
     */
    private int mAutoScrollDuration;
    /**
     * Drawing position, reported by getScrollX()/getScrollY() and used by all bounds below. It
     * equals the scroller's position except while a touch is in progress with animation disabled,
     * when it stays frozen.
     */
    private float mDrawScrollX;
    private float mDrawScrollY;

    /**
     * Set on touch down and cleared on touch up or cancel. While it is set and animation is
     * disabled, updateScroll() leaves the drawing position alone.
     */
    private boolean mTouchMotionIsOngoing = false;
    private boolean mScrollAnimationEnabled = true;

    public SheetScrollAnimator(Context context, Callback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        mCallback = callback;
        mScroller = new SheetScroller(context, new ScrollerCallback());
        // Starts from the scroller's default, so getAutoScrollDuration() returns that before any
        // setter call.
        mAutoScrollDuration = mScroller.getAutoScrollDuration();
    }

    public Size2D getViewSize() {
        return mScroller.getViewSize();
    }

    public void setViewSize(Size2D size) {
        mScroller.setViewSize(size);
    }

    public SizeF getSheetSize() {
        return mScroller.getSheetSize();
    }

    public void setSheetSize(SizeF value) {
        mScroller.setSheetSize(value);
    }

    public boolean isScrollable() {
        return mScroller.isScrollable();
    }

    public float getIntersheetSpace() {
        return mScroller.getIntersheetSpace();
    }

    public void setIntersheetSpace(float value) {
        mScroller.setIntersheetSpace(value);
    }

    /** Returns the duration for auto-scroll animations. */
    public int getAutoScrollDuration() {
        return mAutoScrollDuration;
    }

    /** Sets the duration for auto-scroll animations. */
    public void setAutoScrollDuration(int value) {
        mAutoScrollDuration = value;
        updateAutoScrollDuration();
    }

    /**
     * Updates the auto-scroll duration based on the isScrollAnimationEnabled var.
     */
    private void updateAutoScrollDuration() {
        // Example: with animation disabled, a stored 300 still leaves the scroller at 0, and
        // re-enabling passes 300 again.
        int duration = (isScrollAnimationEnabled() ? getAutoScrollDuration() : 0);
        mScroller.setAutoScrollDuration(duration);
    }

    public boolean isScrollAnimationEnabled() {
        return mScrollAnimationEnabled;
    }

    public void setScrollAnimationEnabled(boolean value) {
        mScrollAnimationEnabled = value;
        // Disabling animation also turns off inertial scrolling and zeroes the auto-scroll
        // duration, so every scroll becomes immediate.
        mScroller.setInertialScrollEnabled(value);
        updateAutoScrollDuration();
    }

    public float getSheetSwitchThresholdRatio() {
        return mScroller.getSheetSwitchThresholdRatio();
    }

    /** Set the threshold ratio for sheet-switch detection. */
    public void setSheetSwitchThresholdRatio(float value) {
        mScroller.setSheetSwitchThresholdRatio(value);
    }

    public boolean isAutoScrolling() {
        return mScroller.isAutoScrolling();
    }

    public void computeScroll() {
        mScroller.computeScroll();
    }

    public void stopScroll() {
        mScroller.stopScroll();
    }

    public int computeHorizontalScrollRange() {
        // Range and offset are the scaled sheet size and the drawing position rounded to the
        // nearest int, e.g. 1079.5 becomes 1080.
        return Math.round(getSheetSize().getWidth());
    }

    public int computeHorizontalScrollOffset() {
        return Math.round(getScrollX());
    }

    public int computeHorizontalScrollExtent() {
        return Math.round(getViewSize().getWidth());
    }

    public int computeVerticalScrollRange() {
        return Math.round(getSheetSize().getHeight());
    }

    public int computeVerticalScrollOffset() {
        return Math.round(getScrollY());
    }

    public int computeVerticalScrollExtent() {
        return Math.round(getViewSize().getHeight());
    }

    /**
     * Returns the drawing position, not the scroller's live one. A value written by setScrollX()
     * shows up here only after updateScroll() copies it.
     */
    public float getScrollX() {
        return mDrawScrollX;
    }

    public void setScrollX(float value) {
        mScroller.setScrollX(value);
    }

    public float getScrollY() {
        return mDrawScrollY;
    }

    public void setScrollY(float value) {
        mScroller.setScrollY(value);
    }

    /** Updates mDrawScroll{X, Y}. Returns whether the scroll positions are changed or not. */
    private boolean updateScroll() {
        // While frozen this returns false without copying. The scroller's newer position is picked
        // up when the touch ends.
        if (!shouldUpdateDrawScroll()) {
            return false;
        }
        float oldX = mDrawScrollX, oldY = mDrawScrollY;
        mDrawScrollX = mScroller.getScrollX();
        mDrawScrollY = mScroller.getScrollY();
        return (oldX != mDrawScrollX || oldY != mDrawScrollY);
    }

    private boolean shouldUpdateDrawScroll() {
        // With animation disabled, a drag does not move the drawn sheet. The view jumps to the
        // final position when the touch ends.
        return isScrollAnimationEnabled() || !mTouchMotionIsOngoing;
    }

    //----------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the bounds of the current sheet with its scroll compensated in the coordinate
     * system of Canvas.
     */
    public RectF computeCurrentSheetBounds() {
        RectF bounds = getSheetSize().toRectF();
        // Example: a 600x800 sheet scrolled to (100, 50) gives (-100, -50, 500, 750).
        bounds.offset(-this.getScrollX(), -this.getScrollY());
        return bounds;
    }

    /** Returns the bounds of a previous sheet with its scroll compensated in the coordinate system
     * of Canvas. This function does not take care of the screen direction. Here, a previous sheet
     * is the one on the previous (left) side of the current sheet.
     * @param previousSheetSize the size of the previous sheet.
     * @param needsToAlignHeightToCurrentSheet specifies whether the vertical position of the
     *                                         previous sheet should be aligned to the current one.
     * @return the bounds of a previous sheet with its scroll compensated. */
    public RectF computePreviousSheetBounds(SizeF previousSheetSize,
                                            boolean needsToAlignHeightToCurrentSheet) {
        RectF bounds = previousSheetSize.toRectF();
        // The previous sheet ends one intersheet space left of the current sheet's left edge.
        // Example: width 600 and space 20 give left -620 and right -20 before the scroll offset.
        // Without alignment it keeps y 0 and follows only the horizontal scroll.
        bounds.offset(-previousSheetSize.getWidth() - getIntersheetSpace(), 0);
        bounds.offset(-getScrollX(), needsToAlignHeightToCurrentSheet ? -getScrollY() : 0);
        return bounds;
    }

    /** Returns the bounds of a next sheet with its scroll compensated in the coordinate system of
     * Canvas. This function does not take care of the screen direction. Here, a next sheet is the
     * one on the next (right) side of the current sheet.
     * @param nextSheetSize the size of the next sheet.
     * @param needsToAlignHeightToCurrentSheet specifies whether the vertical position of the next
     *                                         sheet should be aligned to the current one.
     * @return the bounds of a next sheet with its scroll compensated. */
    public RectF computeNextSheetBounds(SizeF nextSheetSize,
                                        boolean needsToAlignHeightToCurrentSheet) {
        RectF bounds = nextSheetSize.toRectF();
        SizeF curSheetSize = getSheetSize();
        // Example: current width 600 and space 20 put the next sheet's left edge at 620 before the
        // scroll offset.
        bounds.offset(curSheetSize.getWidth() + getIntersheetSpace(), 0);
        bounds.offset(-getScrollX(), needsToAlignHeightToCurrentSheet ? -getScrollY() : 0);
        return bounds;
    }

    /** Returns the bounds of a single horizontal interval between a previous sheet and the current
     * sheet in the coordinate system of Canvas with its scroll compensated. This function does not
     * take care of the screen direction. The top and bottom sides are large pre-defined values.
     * @return the bounds of a single horizontal interval between a previous sheet and the current
     *         sheet, represented in Canvas's coordinate system with its scroll compensated. */
    public RectF computeBackwardIntersheetSpaceBounds() {
        // The gap spans x from -space to 0; the ±65536 values stand for an unbounded height.
        RectF bounds = new RectF(-getIntersheetSpace(), -65536.0f,
                                 0, 65536.0f);
        bounds.offset(-getScrollX(), -getScrollY());
        return bounds;
    }

    /** Returns the bounds of a single horizontal interval between the current sheet and a next
     * sheet in the coordinate system of Canvas with its scroll compensated. This function does not
     * take care of the screen direction. The top and bottom sides are large pre-defined values.
     * @return the bounds of a single horizontal interval between the current sheet and a next
     *         sheet, represented in Canvas's coordinate system with its scroll compensated. */
    public RectF computeForwardIntersheetSpaceBounds() {
        RectF bounds = new RectF(0, -65536.0f,
                                 getIntersheetSpace(), 65536.0f);
        // Moved so it starts at the current sheet's right edge.
        bounds.offset(getSheetSize().getWidth(), 0);
        bounds.offset(-getScrollX(), -getScrollY());
        return bounds;
    }

    /** Converts a point to scaled sheet coordinates (the current sheet's scroll position is
     * considered zero). Note that this can result a negative value.
     * @param point the point to convert. The x- and y-coordinates of this point will be modified.
     * @return true if the converted point lies within the sheet, false otherwise. */
    public boolean toSheetCoordinates(PointF point) {
        // The point stays offset by the drawing position even when false is returned. Both edges
        // count as inside.
        point.offset(getScrollX(), getScrollY());
        SizeF sheetSize = getSheetSize();
        return (0 <= point.x && point.x <= sheetSize.getWidth() &&
                0 <= point.y && point.y <= sheetSize.getHeight());
    }

    /** Starts an automatic scroll of the sheet.
     * @param action the type of scroll action.
     * @param direction the direction to scroll.
     * @return true if a scroll is started, false otherwise. */
    public boolean startScroll(ScrollAction action, LogicalDirection direction) {
        return mScroller.startScroll(action, direction);
    }

    /** Adjusts this sheet's position to the most appropriate scroll position. This function can be
     * called to correct the scroll position when:
     * <ul>
     * <li> scale is changed;
     * <li> sheet size is changed by setSheetSize();
     * <li> intersheet space is changed by setIntersheetSpace();
     * <li> view size is changed by setViewSize().
     * </ul> */
    public void clampScrollXY() {
        mScroller.clampScrollXY();
    }

    /**
     * Starts a scroll that brings this view into the normal range of scroll positions.
     */
    public boolean springBackToSheet() {
        return mScroller.springBackToSheet();
    }

    /** Moves the scroll position to the start position of the sheet on the specified side,
     * without any animation.
     * @param logicalScrollXSide the side to move to.
     * @param resetLogicalScrollY if true, the logical vertical scroll position is reset too. */
    public void resetScroll(LogicalDirection logicalScrollXSide,
                            boolean resetLogicalScrollY) {
        mScroller.resetScroll(logicalScrollXSide, resetLogicalScrollY);
    }

    //----------------------------------------------------------------------------------------------------------------------

    /** A callback method to be called when the user touches view screen.
     * This callback should be called before any other callbacks. */
    public boolean onTouchDown(PointF touchPos) {
        // Set before forwarding, so scroll changes caused by this touch are already held back when
        // animation is disabled.
        mTouchMotionIsOngoing = true;
        return mScroller.onTouchDown(touchPos);
    }

    //----------------------------------------------------------------------------------------------------------------------

    /**
     * A callback method to be called when the user performs a scroll on the view screen.
     */
    public boolean onScroll(PointF touchPos, float distanceX, float distanceY) {
        return mScroller.onScroll(touchPos, distanceX, distanceY);
    }

    //----------------------------------------------------------------------------------------------------------------------

    /** A callback method to be called when the user lifts a finger from the view screen. */
    public boolean onTouchUp(PointF touchPos, float velocityX, float velocityY) {
        // The drawing position catches up before the scroller handles the release, so any scroll
        // it starts is drawn from where the sheet really is.
        onTouchMotionEnded();
        return mScroller.onTouchUp(touchPos, velocityX, velocityY);
    }

    public void onTouchCancel() {
        onTouchMotionEnded();
        mScroller.onTouchCancel();
    }

    private void onTouchMotionEnded() {
        mTouchMotionIsOngoing = false;
        if (updateScroll()) {
            // The held-back position has just been applied, so the drawn area did move.
            boolean drawPositionChanged = true;
            mCallback.onScrollChanged(drawPositionChanged);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Implementations of various internal callbacks
    //----------------------------------------------------------------------------------------------------------------------

    private final class ScrollerCallback implements SheetScroller.Callback {
        @Override
        public boolean neighborSheetExists(LogicalDirection direction) {
            return mCallback.neighborSheetExists(direction);
        }

        @Override
        public RectF computeNeighborPageBounds(LogicalDirection direction) {
            // Bounds are passed through as given; SheetScaleScroller has already scaled them.
            return mCallback.computeNeighborPageBounds(direction);
        }

        @Override
        public void onScrollChanged() {
            // Update mDrawScroll{X, Y}
            boolean drawPositionChanged = updateScroll();
            // Forwarded on every scroller change. The flag is false when the drawing position is
            // frozen or unchanged.
            mCallback.onScrollChanged(drawPositionChanged);
        }

        @Override
        public void onScrollFinished() {
            mCallback.onScrollFinished();
        }

        @Override
        public void onSheetSwitched(LogicalDirection direction) {
            mCallback.onSheetSwitched(direction);
        }

        @Override
        public void onSheetSwitchFailure(LogicalDirection direction) {
            mCallback.onSheetSwitchFailure(direction);
        }

        @Override
        public void invalidate() {
            mCallback.invalidate();
        }
    }
}
