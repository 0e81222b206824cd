package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;

/**
 * A class for managing "a sheet that can be scaled and scrolled". A sheet is an imaginary sheet of
 * paper or cloth that has a size. When it is scaled, it is resized while keeping its aspect ratio,
 * and when it is scrolled, it is moved while keeping its size and orientation. <br/>
 * This class has some additional responsibilities, as follows. Clients can retrieve and modify
 * these properties. They can be useful in implementing "smart" scaling and scrolling.<br/>
 * <ul>
 *     <li>a clamped scale range</li>
 *     <li>a dynamic scale range</li>
 * </ul>
 */
final class SheetScaleScroller {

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
         * @param drawPositionChanged true if the area that is drawn on the next invalidation has
         *                            changed because of scrolling.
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

        /**
         * A callback method called when the scaling with 2 fingers begins.
         * @param scale the current scale.
         * @return the value returned to the caller of onScaleBegin().
         */
        boolean onScaleBegin(float scale);

        /**
         * Called after each applied scale change with the new scale, whether it comes from a
         * pinch, clamping or setScale(). It is not called while an auto-scroll blocks the change.
         */
        void onScale(float scale);

        /**
         * The scale passed may still be outside the clamped range; it is clamped only on touch up
         * or cancel.
         */
        void onScaleEnd(float scale);

        //----------------------------------------------------------------------------------------------------------------------
        // Callback methods related to neighbor sheet (a.k.a. neighbor page)
        //----------------------------------------------------------------------------------------------------------------------

        /**
         * Returns true if a neighbor sheet (i.e. a sheet to which this object should switch) exists
         * or can be dynamically created on the specified side.
         * @param direction LOGICAL_LEFT or LOGICAL_RIGHT.
         * @return true if a neighbor sheet exists or can be dynamically created on the specified
         * side.
         */
        boolean neighborSheetExists(LogicalDirection direction);

        /**
         * Computes the position and size of a neighbor page to be drawn in the background of the
         * current page when its edge portion is being not drawn normally.
         * The computed bounds should be unscaled. This object will scale the bounds internally.
         * @param direction LOGICAL_LEFT or LOGICAL_RIGHT.
         * @return the bounds of a neighbor page to be drawn in the background of the current page.
         * null if no neighbor is needed to be drawn.
         */
        RectF computeNeighborPageBounds(LogicalDirection direction);
    }

    /**
     * Math.max is applied last, so on an inverted range the minimum would win. The setters keep
     * every minimum at or below 1 and every maximum at or above 1, so both ranges stay ordered.
     * Example: clamp(5, 1, 4) gives 4 and clamp(0.5, 1, 4) gives 1.
     */
    private static float clamp(float value, float minInclusive, float maxInclusive) {
        return Math.max(minInclusive, Math.min(maxInclusive, value));
    }

    private final Callback mCallback;
    private final SheetScrollAnimator mScroller;

    /**
     * The initial scale of 1 lies inside both the default clamped range [1, 4] and the default
     * dynamic range [0, Float.MAX_VALUE].
     */
    private float mScale                = 1.0f;
    private float mMinClampedScale      = 1.0f;
    private float mMaxClampedScale      = 4.0f;
    private float mMinDynamicScale      = 0.0f;
    private float mMaxDynamicScale      = Float.MAX_VALUE;
    /**
     * Unscaled size. The scroller only ever holds the scaled size, which
     * recomputeScaledSheetSize() derives from this and mScale.
     */
    private Size2D mUnscaledSheetSize   = new Size2D(0, 0);

    public SheetScaleScroller(Context context, Callback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        mCallback = callback;
        // mCallback is assigned first because ScrollerCallback forwards to it, so it must be set
        // before the scroller holds that callback.
        mScroller = new SheetScrollAnimator(context, new ScrollerCallback());
    }

    /**
     * Must run after every change to mScale or mUnscaledSheetSize, or the scroller keeps limits
     * for the old size. Example: scale 2 with an unscaled 300x400 sheet gives 600x800.
     */
    private void recomputeScaledSheetSize() {
        float scale = getScale();
        Size2D unscaledSheetSize = getSheetSize();
        SizeF scaledSheetSize = new SizeF(scale * unscaledSheetSize.getWidth(),
                                          scale * unscaledSheetSize.getHeight());
        mScroller.setSheetSize(scaledSheetSize);
    }

    //----------------------------------------------------------------------------------------------------------------------

    public Size2D getViewSize() {
        return mScroller.getViewSize();
    }

    public void setViewSize(Size2D size) {
        mScroller.setViewSize(size);
    }

    public Size2D getSheetSize() {
        return mUnscaledSheetSize;
    }

    public void setSheetSize(Size2D value) {
        // An equal size returns without recomputing, so the scroller is left untouched.
        if (value.equals(mUnscaledSheetSize)) {
            return;
        }
        mUnscaledSheetSize = value;
        recomputeScaledSheetSize();
    }

    public boolean isScrollable() {
        return mScroller.isScrollable();
    }

    public int getIntersheetSpace() {
        // The scroller holds a float; the cast drops the fraction, so 12.7 reads back as 12.
        return (int)mScroller.getIntersheetSpace();
    }

    public void setIntersheetSpace(int value) {
        mScroller.setIntersheetSpace(value);
    }

    public float getMinClampedScale() {
        return mMinClampedScale;
    }

    /** Set the minimum clamped scale value. It should be a value between 0 and 1 inclusive.
     * The default value is 1.0f. */
    public void setMinClampedScale(float value) {
        // NaN fails both comparisons and is rejected too. Keeping this at or below 1 means the
        // clamped range always contains 1.
        if (0.0f <= value && value <= 1.0f) {
            mMinClampedScale = value;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public float getMaxClampedScale() {
        return mMaxClampedScale;
    }

    /** Set the maximum clamped scale value. Its value must be greater than or equal to 1 and
     * finite. The default value is 4.0f. */
    public void setMaxClampedScale(float value) {
        // The upper bound rejects positive infinity; NaN fails both comparisons.
        if (1.0f <= value && value <= Float.MAX_VALUE) {
            mMaxClampedScale = value;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public float getMinDynamicScale() {
        return mMinDynamicScale;
    }

    /** Set the minimum dynamic scale value. It should be a value between 0 and 1 inclusive.
     * The default value is 0.0f. */
    public void setMinDynamicScale(float value) {
        // NaN is rejected too, so the dynamic range always contains 1.
        if (0.0f <= value && value <= 1.0f) {
            mMinDynamicScale = value;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public float getMaxDynamicScale() {
        return mMaxDynamicScale;
    }

    /** Set the maximum dynamic scale value. Its value must be greater than or equal to 1.
     * The default value is Float.MAX_VALUE. */
    public void setMaxDynamicScale(float value) {
        // Only the lower bound is checked, so positive infinity is accepted here, unlike in
        // setMaxClampedScale(). NaN is still rejected.
        if (1.0f <= value) {
            mMaxDynamicScale = value;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public float getScale() {
        return mScale;
    }

    /** Change the scale value and call Callback.onScale(float). The center of the screen is the
     * scale center. */
    public void setScale(float value) {
        Size2D viewSize = getViewSize();
        // Example: a 1080x1920 view scales about (540, 960).
        float px = viewSize.getWidth() * 0.5f;
        float py = viewSize.getHeight() * 0.5f;
        setScale(value, new PointF(px, py));
    }

    /** Change the scale value and call Callback.onScale(float). The given point of the screen is the
     * scale center. */
    public void setScale(float value, PointF scaleCenter) {
        // Negative values, NaN and infinity throw; zero is accepted.
        if (!(0.0f <= value && value <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException();
        }
        // The scale is not changed while an auto-scroll animation is in progress.
        if (mScroller.isAutoScrolling()) {
            // Callback.onScale() is not called for an ignored request either.
            return;
        }
        // Update the scroll position
        // (so that the sheet pixel being displayed at the screen's scale center remains the same)
        float scrollX = mScroller.getScrollX() + scaleCenter.x;
        float scrollY = mScroller.getScrollY() + scaleCenter.y;
        // Read from the old scale before mScale is overwritten below. Example: going from 1.5 to 3
        // gives a ratio of 2.
        float scaleRatio = value / getScale();
        mScale = value;
        // The scaled sheet size is pushed to the scroller before the new scroll position, so the
        // position is set against the new size rather than the old one.
        recomputeScaledSheetSize();
        // Example: scrollX 100, center x 540, scale 1 to 2. The sheet point under the center moves
        // from 640 to 1280, so the new scrollX is 1280 - 540 = 740 and the same sheet pixel stays
        // under x 540.
        scrollX *= scaleRatio;
        scrollY *= scaleRatio;
        mScroller.setScrollX(scrollX - scaleCenter.x);
        mScroller.setScrollY(scrollY - scaleCenter.y);
        // Called even when value equals the old scale.
        mCallback.onScale(value);
    }

    public int getAutoScrollDuration() {
        return mScroller.getAutoScrollDuration();
    }

    public void setAutoScrollDuration(int value) {
        mScroller.setAutoScrollDuration(value);
    }

    public boolean isScrollAnimationEnabled() {
        return mScroller.isScrollAnimationEnabled();
    }

    public void setScrollAnimationEnabled(boolean value) {
        mScroller.setScrollAnimationEnabled(value);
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
        return mScroller.computeHorizontalScrollRange();
    }

    public int computeHorizontalScrollOffset() {
        return mScroller.computeHorizontalScrollOffset();
    }

    public int computeHorizontalScrollExtent() {
        return mScroller.computeHorizontalScrollExtent();
    }

    public int computeVerticalScrollRange() {
        return mScroller.computeVerticalScrollRange();
    }

    public int computeVerticalScrollOffset() {
        return mScroller.computeVerticalScrollOffset();
    }

    public int computeVerticalScrollExtent() {
        return mScroller.computeVerticalScrollExtent();
    }

    //----------------------------------------------------------------------------------------------------------------------

    /** Returns the bounds of the current sheet with its scroll compensated in the coordinate
     * system of Canvas. */
    public RectF computeCurrentSheetBounds() {
        return mScroller.computeCurrentSheetBounds();
    }

    /** Returns the bounds of a previous sheet with its scroll compensated in the coordinate system
     * of Canvas. This function does not take care of the screen direction. Here, a previous sheet
     * is the one on the previous (left) side of the current sheet.
     * @param previousSheetSize the size of the previous sheet in the coordinate system before
     *                          scaling.
     * @param needsToAlignHeightToCurrentSheet specifies whether the vertical position of the
     *                                         previous sheet should be aligned to the current one.
     *                                         The size is scaled only when this is true.
     * @return the bounds of a previous sheet with its scroll compensated. */
    public RectF computePreviousSheetBounds(Size2D previousSheetSize,
                                            boolean needsToAlignHeightToCurrentSheet) {
        SizeF scaledPreviousSheetSize = previousSheetSize.toSizeF();
        if (needsToAlignHeightToCurrentSheet) {
            // Without alignment the unscaled size is passed on as is, so those bounds do not
            // follow the current scale.
            scaledPreviousSheetSize = scaledPreviousSheetSize.scale(getScale());
        }
        return mScroller.computePreviousSheetBounds(scaledPreviousSheetSize,
                                                    needsToAlignHeightToCurrentSheet);
    }

    /** Returns the bounds of a next sheet with its scroll compensated in the coordinate system of
     * Canvas. This function does not take care of the screen direction. Here, a next sheet is the
     * one on the next (right) side of the current sheet.
     * @param nextSheetSize the size of the next sheet in the coordinate system before scaling.
     * @param needsToAlignHeightToCurrentSheet specifies whether the vertical position of the next
     *                                         sheet should be aligned to the current one.
     *                                         The size is scaled only when this is true.
     * @return the bounds of a next sheet with its scroll compensated. */
    public RectF computeNextSheetBounds(Size2D nextSheetSize,
                                        boolean needsToAlignHeightToCurrentSheet) {
        SizeF scaledNextSheetSize = nextSheetSize.toSizeF();
        if (needsToAlignHeightToCurrentSheet) {
            scaledNextSheetSize = scaledNextSheetSize.scale(getScale());
        }
        return mScroller.computeNextSheetBounds(scaledNextSheetSize,
                                                needsToAlignHeightToCurrentSheet);
    }

    /** Returns the bounds of a single horizontal interval between a previous sheet and the current
     * sheet in the coordinate system of Canvas with its scroll compensated. This function does not
     * take care of the screen direction. The top and bottom sides are large pre-defined values.
     * @return the bounds of a single horizontal interval between a previous sheet and the current
     *         sheet, represented in Canvas's coordinate system with its scroll compensated. */
    public RectF computeBackwardIntersheetSpaceBounds() {
        return mScroller.computeBackwardIntersheetSpaceBounds();
    }

    /** Returns the bounds of a single horizontal interval between the current sheet and a next
     * sheet in the coordinate system of Canvas with its scroll compensated. This function does not
     * take care of the screen direction. The top and bottom sides are large pre-defined values.
     * @return the bounds of a single horizontal interval between the current sheet and a next
     *         sheet, represented in Canvas's coordinate system with its scroll compensated. */
    public RectF computeForwardIntersheetSpaceBounds() {
        return mScroller.computeForwardIntersheetSpaceBounds();
    }

    /** Converts a point to unscaled sheet coordinates (the current sheet's scroll position is
     * considered zero). Note that this can result a negative value.
     * @param point the point to convert. The x- and y-coordinates of this point will be modified.
     * @return true if the point lies within the sheet, false otherwise. When the result is false,
     * the point is only offset by the scroll position and is not unscaled. */
    public boolean toUnscaledSheetCoordinates(PointF point) {
        if (!mScroller.toSheetCoordinates(point)) {
            return false;
        }
        float scale = getScale();
        // The scroller yields scaled sheet coordinates, and dividing by the scale maps them back.
        // Example: at scale 2 a sheet x of 600 becomes 300.
        point.x /= scale;
        point.y /= scale;
        return true;
    }

    //----------------------------------------------------------------------------------------------------------------------

    /** Starts an automatic scroll of the sheet.
     * @param action the type of scroll action.
     * @param direction the direction to scroll.
     * @return true if a scroll is started, false otherwise. */
    public boolean startScroll(ScrollAction action, LogicalDirection direction) {
        return mScroller.startScroll(action, direction);
    }

    /** Clamps the scale into the clamped scale range, then adjusts this sheet's position to the
     * most appropriate scroll position. */
    public void clampScaleAndScroll() {
        // Scale first: changing the scale resizes the sheet and moves the scroll position, and
        // clampScrollXY() must see the final size and position.
        clampScale();
        mScroller.clampScrollXY();
    }

    /**
     * Goes through setScale(float), so the view center is the scale center and nothing happens
     * while an auto-scroll runs. Example with defaults: a pinch ending at 0.5 is snapped to 1.0,
     * and one ending at 6 is snapped to 4.
     */
    private void clampScale() {
        float oldScale = getScale();
        float newScale = clamp(oldScale, getMinClampedScale(), getMaxClampedScale());
        // Skipping an unchanged scale avoids an onScale() callback and a scroll rewrite for
        // nothing.
        if (newScale != oldScale) {
            setScale(newScale);
        }
    }

    /** Starts a scroll that brings this view into the normal range of scroll positions. */
    public void springBackToSheet() {
        mScroller.springBackToSheet();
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

    /** A callback method to be called when the user touches view screen. */
    public boolean onTouchDown(PointF touchPos) {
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
        // Pinching uses the wider dynamic range, so the scale may be outside the clamped range
        // here. It is snapped back before the scroller handles the lifted finger.
        clampScale();
        return mScroller.onTouchUp(touchPos, velocityX, velocityY);
    }

    public void onTouchCancel() {
        // A cancelled gesture snaps the scale back the same way as a lifted finger.
        clampScale();
        mScroller.onTouchCancel();
    }

    /** A callback method to be called when the user touches view screen with 2 fingers. */
    public boolean onScaleBegin() {
        // Returns whatever the client returns.
        return mCallback.onScaleBegin(getScale());
    }

    /**
     * A callback method to be called when scaling the view.
     */
    public void onScale(float scaleFactor, PointF focus) {
        float scale = getScale();
        // Scale factors multiply, e.g. scale 2 with factor 1.1 gives 2.2. The dynamic range
        // applies here, not the clamped one; clampScale() narrows it later on touch up or cancel.
        float newScale = scaleFactor * scale;
        newScale = clamp(newScale, getMinDynamicScale(), getMaxDynamicScale());
        setScale(newScale, focus);
    }

    /**
     * A callback method to be called when scaling the view ends.
     */
    public void onScaleEnd() {
        // No clamping here; the reported scale may lie outside the clamped range.
        mCallback.onScaleEnd(getScale());
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Implementations of various internal callbacks
    //----------------------------------------------------------------------------------------------------------------------

    private final class ScrollerCallback implements SheetScrollAnimator.Callback {
        @Override
        public boolean neighborSheetExists(LogicalDirection direction) {
            return mCallback.neighborSheetExists(direction);
        }

        @Override
        public RectF computeNeighborPageBounds(LogicalDirection direction) {
            RectF neighborBounds = mCallback.computeNeighborPageBounds(direction);
            // The client returns unscaled bounds while SheetScrollAnimator expects scaled ones, so
            // the returned RectF is scaled in place. A null result passes through, meaning no
            // neighbor is drawn.
            if (neighborBounds != null) {
                // Scales the bounds in place.
                GraphicsUtils.scale(neighborBounds, getScale());
            }
            return neighborBounds;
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

}
