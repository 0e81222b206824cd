package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;

import java.util.EnumMap;

/**
 * A <em>sheet</em> is a two-dimensional array of e-book pages (as viewed in
 * double-page mode); e.g., each "big page" in the manga mode corresponds
 * to a sheet. A sheet is scrollable as a two-dimensional matrix.
 * 
 * SheetScroller assists ScaleScrollViews in computing their
 * scroll positions.
 */
final class SheetScroller {
	/** On-going auto-scroll type (if any) */
	private AutoScrollType mOngoingAutoScrollType = null;
	/** Auto-scroll duration in msec */
	private int            mAutoScrollDuration = 250;
	private boolean        mInertialScrollEnabled = true;
	private final Callback mCallback; // non-null
	/** Scroller to perform automatic and/or inertial scroll */
	private final Scroller mScroller; // non-null
	/** Helper object to lock scroll direction */
	private final DirectionLocker  mDirectionLocker; // non-null
	
	/** Size of the view to which this SheetScroller belongs */
	private Size2D mViewSize = new Size2D(0,0);
	/** Size of our sheet */
	private SizeF mSheetSize = new SizeF(0, 0);
	
	/** Computed values for our left limit and right limit */
	private float mMinScrollX = 0, mMaxScrollX = 0;
	/** Computed values for our up limit and down limit */
	private float mMinScrollY = 0, mMaxScrollY = 0;	
	
	/**
	 * These may lie outside the min/max range during overscroll and sheet-switch animations.
	 */
	private float mScrollX = 0, mScrollY = 0; // current scroll position

	/** Amount of scroll (expressed in the distance the finger has moved) that
	triggers a sheet switch.  A value between 0 and 1. */
	private float mSheetSwitchThresholdRatio = 0.5f;
	
	/** Amount of space (in px) between adjacent sheets */
	private float mIntersheetSpace = 0.f;
	
	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Converts a pair of values to
	 * a {@link LogicalDirection} if {@code dx} has a larger
	 * absolute value than {@code dy}.  null is returned if
	 * {@code dx} does not dominate and cannot conclude
	 * either direction.
	 */
	private static LogicalDirection roundToDirection(float dx, float dy) {
		// Both tests together mean dx < -|dy|, so a direction is returned only when X strictly
		// dominates. For example, (-5, 3) gives BACKWARD, while (-2, 3) and (-3, 3) give null.
		if (dx < dy && dx < -dy) return LogicalDirection.BACKWARD;
		if (dx > dy && dx > -dy) return LogicalDirection.FORWARD;
		return null;
	}

	/**
	 * Callback methods SheetScroller invokes during scrolling.
	 * The methods mimic those of View in name and semantics except 
	 * for {@link #onSheetSwitched(LogicalDirection)}.
	 */
	public interface Callback {
		/** Indicates the scroller is finished. */
		public void onScrollFinished();
		
		/** Indicates the scroller has made a sheet switch.
		 *  {@code toward} indicates the direction of the switch. 
		 * {@code toward} will be non-null. */
		public void onSheetSwitched(LogicalDirection toward); // toward is non-null
		
		/** Indicates a failed attempt of a sheet switch. */
		public void onSheetSwitchFailure(LogicalDirection toward); // toward is non-null
		
		/** Indicates the scroller has made a scroll. */
		public void onScrollChanged();
		
		/** Invalidates the old scroll content. */
		public void invalidate();
		
		/** Tells if there exists a sheet at a {@code direction}.
		 *  {@code direction} is non-null. */
		public boolean neighborSheetExists(LogicalDirection direction);
		
		/**
		 * Returns the bounds of the neighboring page that is located at
		 * {@code direction}.
		 * @param direction direction of the neighboring page seen from the current page
		 * @return the bounds of the neighboring page, or null if there is no
		 *         such page in the current sheet.
		 */
		public RectF computeNeighborPageBounds(LogicalDirection direction);
	}
	
	
	/** 
	 * @param callback must be non-null */
	public SheetScroller(Context context, Callback callback) {
		if (callback == null) throw new NullPointerException();
		mCallback = callback;
		mScroller = new Scroller(context);
		mDirectionLocker = new DirectionLocker();
	}
	
	public Size2D getViewSize() {
		return mViewSize;
	}

	/** Sets the size of the view to which this SheetScroller belongs.
	 * It is usually set when the View's onSizeChanged is called.
	 */
	public void setViewSize(Size2D viewSize) {
		if (viewSize == null) throw new NullPointerException();
		// An equal size skips the recompute. The current scroll position is not clamped to the new
		// range.
		if (viewSize.equals(mViewSize)) return;
		
		mViewSize = viewSize;
		
		recomputeMinMaxScrollXY();
	}
	
	public SizeF getSheetSize() {
		return mSheetSize;
	}
	
	/** Sets the size of our sheet. */
	public void setSheetSize(SizeF sheetSize) {
		if (sheetSize == null) throw new NullPointerException();
		if (sheetSize.equals(mSheetSize)) return;
		
		mSheetSize = sheetSize;
		recomputeMinMaxScrollXY();
	}
	
	/** Recomputes mMin/MaxScrollXY based on the current view size and sheet size. */
	private void recomputeMinMaxScrollXY() {
		// X scroll amount is computed such that 0 or one of the two extremes:
		float maxX = mSheetSize.getWidth() - mViewSize.getWidth();
		// The range always includes 0. For example, a 1500-wide sheet in a 1000-wide view gives
		// [0, 500], and an 800-wide sheet gives [-200, 0]. The current scroll position is not
		// clamped here.
		mMinScrollX = Math.min(0, maxX);
		mMaxScrollX = Math.max(0, maxX);
		
		float maxY = mSheetSize.getHeight() - mViewSize.getHeight();
		mMinScrollY = Math.min(0, maxY);
		mMaxScrollY = Math.max(0, maxY);
	}
	
	public boolean isScrollable() {
		return isHorizontallyScrollable() || isVerticallyScrollable();
	}
	
	/** True iff our content is horizontally scrollable. */
	private boolean isHorizontallyScrollable() {
		return mMinScrollX < mMaxScrollX;
	}
	
	/** True iff our content is vertically scrollable. */
	private boolean isVerticallyScrollable() {
		return mMinScrollY < mMaxScrollY;
	}
	
	/** True iff we should lock the on-going scroll direction. */
	private boolean isScrollDirectionLockable() {
		// The lock is used only when the sheet scrolls vertically but not horizontally. Horizontal
		// drag there can only overscroll toward a sheet switch, so mixing the two axes is blocked.
		return !isHorizontallyScrollable() && isVerticallyScrollable();
	}
	
	/** Returns the horizontal distance (in px) between adjacent sheets. */
	public float getIntersheetSpace() {
		return mIntersheetSpace;
	}

	public void setIntersheetSpace(float gap) {
		mIntersheetSpace = gap;
	}

	/**
	 * Sets the duration of auto-scroll (used when a sheet switch is
	 * automatically performed).
	 * 
	 * @param autoScrollDuration in msec
	 */
	public void setAutoScrollDuration(int autoScrollDuration) {
		mAutoScrollDuration = autoScrollDuration;
	}

	/**
	 * Gets the duration of auto-scroll (used when a sheet switch is
	 * automatically performed).
	 * 
	 * @return auto-scroll duration in msec
	 */
	public int getAutoScrollDuration() {
		return mAutoScrollDuration;
	}

	/**
	 * Sets whether inertial scrolling is enabled.
	 * If inertial scrolling is enabled, then after touch-up a finger swipe
	 * continues scrolling until it decelerates to still.  
	 * 
	 * @param inertialScrollEnabled
	 */
	public void setInertialScrollEnabled(boolean inertialScrollEnabled) {
		mInertialScrollEnabled = inertialScrollEnabled;
	}

	/** Tells whether inertial scrolling is on.  See {@link #setInertialScrollEnabled} */
	public boolean isInertialScrollEnabled() {
		return mInertialScrollEnabled;
	}

	/**
	 * Sets the threshold ratio (i.e., per-viewWidth proportion) for switching the sheet.
	 * The sheet is switched if the scroll X position goes below
	 * mMinScrollX - shr * mViewSize.x where shr is the threshold ratio.
	 * 
	 * @param sheetSwitchThresholdRatio must be between 0 and 1 inclusive
	 */
	public void setSheetSwitchThresholdRatio(float sheetSwitchThresholdRatio) {
		// This is written in negated form so that NaN is rejected too.
		if (!(0 <= sheetSwitchThresholdRatio && sheetSwitchThresholdRatio <= 1)) {
			throw new IllegalArgumentException();
		}
		this.mSheetSwitchThresholdRatio = sheetSwitchThresholdRatio;
	}
	
	public float getSheetSwitchThresholdRatio() {
		return mSheetSwitchThresholdRatio;
	}
	
	/**
	 * The type of auto-scrolling triggered in response to a scroll action (such as fling).
	 */
	private enum AutoScrollType {
		KEEP_CURRENT_SHEET(null),
		SWITCH_SHEET_FORWARD(LogicalDirection.FORWARD),
		SWITCH_SHEET_BACKWARD(LogicalDirection.BACKWARD);
		
		/** Indicates a direction representing this auto-scroll type.
		 * The value of direction is non-null when this auto-scroll type
		 * involves a sheet switch.  On the other hand, a null value means
		 * the auto-scroll is done within the current sheet.
		 */
		public final LogicalDirection direction;

		/**
		 * This field must be declared before the static block below, or the block would see it
		 * uninitialized.
		 */
		private static final EnumMap<LogicalDirection, AutoScrollType> sDirectionToType 
			= new EnumMap<LogicalDirection, AutoScrollType>(LogicalDirection.class);
		
		/** Returns a value for a sheet-switching direction */
		public static AutoScrollType valueForDirection(LogicalDirection dir) {
			return sDirectionToType.get(dir);
		}
		
		static {
			for (AutoScrollType type : AutoScrollType.values()) {
				// Only sheet-switching types are registered, so valueForDirection never returns
				// KEEP_CURRENT_SHEET.
				if (type.direction != null) {
					sDirectionToType.put(type.direction, type);
				}
			}
		}
		
		AutoScrollType(LogicalDirection direction) {
			this.direction = direction;
		}
	}

	public boolean isAutoScrolling() {
		return mOngoingAutoScrollType != null;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Methods that trigger or delegate to the internal Scroller
	//////////////////////////////////////////////////////////////////////

	/**
	 * Works like Scroller.computeScrollOffset().
	 * 
	 * If not finished yet, invalidate so that drawing is called again.
	 * Otherwise we have completed the desired scroll.  Pass
	 * appropriate messages to the callback object.
	 * 
	 * This method does not touch the Scroller directly, but only via
	 * reflectScrollerStatus.
	 */
	public void computeScroll() {
		reflectScrollerStatus(false);
	}
	
	/** Reflect the Scroller's status as the current scrolled position and stops the scroller. */
	public void stopScroll() {
		reflectScrollerStatus(true);
	}

	/** Common part of computeScroll and stopScroll. */
	private void reflectScrollerStatus(boolean forceFinished) {
		// Once the Scroller is finished, later calls return here. That way onScrollFinished and
		// onSheetSwitched are reported only once per scroll.
		if (mScroller.isFinished()) return; // no need to invalidate nor continue auto-scroll
		
		// The offset must be computed before getCurrX/getCurrY, or the previous frame's position
		// would be read.
		mScroller.computeScrollOffset();
		setScrollX(mScroller.getCurrX());
		setScrollY(mScroller.getCurrY());
		// Force-finishing happens after the position is applied, so a stopped scroll stays where
		// it had reached.
		if (forceFinished) {
			mScroller.forceFinished(true);
		}
		
		if (!mScroller.isFinished()) {
			// not finished yet; will continue to scroll  
			mCallback.invalidate();
		} else {
			// a scroll has just ended; notify the callback 
			// with onScrollFinished().
			mCallback.onScrollFinished();
			// This runs after onScrollFinished, so the callback sees onScrollFinished before
			// onSheetSwitched.
			endAutoScroll();
		}
	}
	
	/** Clears the on-going auto-scroll and reports a completed sheet switch, if any. */
	private void endAutoScroll() {
		AutoScrollType type = mOngoingAutoScrollType;
		// The field is cleared before the callback because startScroll refuses to run while
		// isAutoScrolling() is true. This lets onSheetSwitched start a new scroll.
		mOngoingAutoScrollType = null;
		if (type != null && type.direction != null) {
			mCallback.onSheetSwitched(type.direction);
		}
	}
	
	/**
	 * Starts an auto-scroll of the given type toward (destinationX, destinationY).
	 * 
	 * @return true iff the auto-scroll has started, i.e. the rounded
	 *         distance to the destination is nonzero.
	 */
	private boolean startAutoScroll(AutoScrollType type, float destinationX, float destinationY) {
		// This commits any running scroll's position first, so the start point below is where the
		// view really is.
		stopScroll();
		float startX = getScrollX();
		float startY = getScrollY();
		int dx = Math.round(destinationX - startX);
		int dy = Math.round(destinationY - startY);
		// A distance that rounds to zero in both axes, such as 0.4 px, starts nothing and sets no
		// auto-scroll type.
		if (dx == 0 && dy == 0) return false;
		
		assert type != null;
		mOngoingAutoScrollType = type;
		// The Scroller works in ints, so the fractional part of the start position is dropped.
		mScroller.startScroll(Math.round(startX), Math.round(startY), dx, dy, getAutoScrollDuration());
		// This applies the first frame now and invalidates the view, so drawing keeps the scroll
		// going.
		computeScroll();
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Mutable properties
	//////////////////////////////////////////////////////////////////////
	
	public float getScrollX() { return mScrollX; }

	// does not stop scrolling
	public void setScrollX(float scrollX) { 
		// onScrollChanged fires only on a real change. No clamping is done, so overscroll values
		// are kept.
		boolean changed = scrollX != mScrollX;
		mScrollX = scrollX; 
		if (changed) mCallback.onScrollChanged();
	}
	
	public float getScrollY() { return mScrollY; }

	// does not stop scrolling
	public void setScrollY(float scrollY) {
		boolean changed = scrollY != mScrollY;
		mScrollY = scrollY;
		if (changed) mCallback.onScrollChanged();
	}
	
	private float clampScrollX(float scrollX) {
		return clamp(scrollX, mMinScrollX, mMaxScrollX);
	}
	
	private float clampScrollY(float scrollX) {
		return clamp(scrollX, mMinScrollY, mMaxScrollY);		
	}
	
	
	//////////////////////////////////////////////////////////////////////
	// Sheet-focused private methods
	//////////////////////////////////////////////////////////////////////

	/** Starts scrolling to a direction according to the given action.
	 * 
	 * @param action indicates a scroll action.
	 * @param direction is the direction of the scroll.  direction must be non-null.
	 * @return true if the scroll has been successfully started.  Returns false
	 *         if an on-going auto-scroll has prohibited the action or the
	 *         scroll could not be started.
	 */
	public boolean startScroll(ScrollAction action, LogicalDirection direction) {
		if (direction == null) throw new NullPointerException();
		// While an auto-scroll runs, every action is refused, including ones that would fail
		// anyway.
		if (this.isAutoScrolling()) {
			return false;
		}
		switch (action) {
		case SWITCH_SHEET:
			return scrollToNeighborSheet(direction);
		case SWITCH_PAGE:
			return scrollToNeighborPage(direction);
		case SCROLL_TO_END_OR_SWITCH_SHEET:
			return scrollToEndOfCurrentOrNeighborSheet(direction);
		default:
			throw new AssertionError();
		}
	}
	
	/**
	 * Initiates a scroll to a neighbor sheet at a particular direction.
	 * Reports a failure to the callback if there is no such sheet.
	 * 
	 * @param direction must be non-null.
	 */
	private boolean scrollToNeighborSheet(LogicalDirection direction) {
		if (!mCallback.neighborSheetExists(direction)) {
			// If our current sheet has no neighbor at that direction, fail!
			mCallback.onSheetSwitchFailure(direction);
			return false;
		}
		
		// Set expected final scroll amounts.
		AutoScrollType autoScrollType = AutoScrollType.valueForDirection(direction);
		float finalScrollX = computeScrollToNeighborSheetDestinationX(direction);
		float finalScrollY = getScrollY();
		// start the auto-scroll toward finalScrollX, finalScrollY.
		return startAutoScroll(autoScrollType, finalScrollX, finalScrollY);
	}
	
	/** 
	 * Part of {@link #scrollToNeighborSheet(LogicalDirection)}.
	 * Computes the destination X with the intersheet space
	 * on a side where a neighboring sheet is shown. */
	private float computeScrollToNeighborSheetDestinationX(LogicalDirection direction) {
		float finalScrollX;
		switch (direction) {
		case FORWARD: // forward; go to the next sheet
			// The destinations deliberately lie outside [mMinScrollX, mMaxScrollX] and are not
			// clamped. For example, a sheet width of 1500 with a space of 20 gives 1520 forward. A
			// view width of 1000 with a space of 20 gives -1020 backward.
			finalScrollX = getSheetSize().getWidth() + getIntersheetSpace();
			break;
		case BACKWARD: // backward
			finalScrollX = -getViewSize().getWidth() - getIntersheetSpace();
			break;
		default:
			throw new AssertionError();
		}
		return finalScrollX;
	}
	
	/** 
	 * Part of startScroll.
	 * Starts a scroll to a neighboring page. 
	 * If there is no neighbor page, it falls back to performing a 
	 * sheet switch.
	 * 
	 * @param direction must be non-null
	 * @return true iff the scroll has started successfully
	 */
	private boolean scrollToNeighborPage(LogicalDirection direction) {
		RectF pageBounds = mCallback.computeNeighborPageBounds(direction);
		if (pageBounds == null) {
			return scrollToNeighborSheet(direction); // fallback behavior
		}
		float finalScrollX = computeScrollToNeighborPageDestinationX(direction, pageBounds);
		return startAutoScroll(AutoScrollType.KEEP_CURRENT_SHEET, finalScrollX, this.getScrollY());
	}
	
	/**
	 * Computes the destination scroll_x. 
	 * 
	 * Precondition: direction must be FORWARD or BACKWARD 
	 */
	private float computeScrollToNeighborPageDestinationX(LogicalDirection direction, RectF pageBounds) {
		float finalScrollX;
		switch (direction) {
		case FORWARD:
			// scroll forward; align neighboring page to left side of view
			finalScrollX = pageBounds.left;
			break;
		case BACKWARD:
			// scroll backward; align neighboring page to right side of view
			finalScrollX = pageBounds.right - getViewSize().getWidth();
			break;
		default:
			finalScrollX = 0;
			break;
		}
		// The above computation may yield a position outside
		// our valid range [mMinScrollX, mMaxScrollX];
		// thus need to call clampScrollX.
		finalScrollX = clampScrollX(finalScrollX);
		return finalScrollX;
	}
	
	/**
	 * For the SCROLL_TO_END_OR_SWITCH_SHEET action: scrolls to the end of the
	 * current sheet, or switches to the neighbor sheet if already within half
	 * a view width of that end.
	 * 
	 * @param direction must be non-null
	 */
	private boolean scrollToEndOfCurrentOrNeighborSheet(LogicalDirection direction) {
		// Integer division is used, so a view width of 1001 gives 500.
		int pageViewHalfWidth = getViewSize().getWidth() / 2;
		switch (direction) {
			case FORWARD: // aligns to end-page
				// For example, with mMaxScrollX at 500 and a view width of 1000, a scrollX of 0
				// scrolls to 500, while a scrollX of 300 switches sheets.
				return (getScrollX() > mMaxScrollX - pageViewHalfWidth)
						? scrollToNeighborSheet(direction)
						: startAutoScroll(AutoScrollType.KEEP_CURRENT_SHEET, mMaxScrollX, getScrollY());
			case BACKWARD:
				return (getScrollX() < mMinScrollX + pageViewHalfWidth) 
						? scrollToNeighborSheet(direction)
						: startAutoScroll(AutoScrollType.KEEP_CURRENT_SHEET, mMinScrollX, getScrollY());
			default:
				throw new AssertionError();
		}
	}
	
	public void clampScrollXY() {
		// do not change scroll position when auto-scrolling
		if (isAutoScrolling()) return;
		setScrollX(clampScrollX(getScrollX()));
		setScrollY(clampScrollY(getScrollY()));	
	}
	
	/**
	 * Scrolls to a proper scrollX position within this sheet without changing
	 * sheet (unlike scrollToNeighborSheet(direction)).
	 * Does auto-scrolling if the change in the scroll position is non-trivial
	 * (i.e., nonzero as ints are considered after rounded). 
	 * 
	 * @return true if scrolled automatically; false if nothing has happened.
	 */
	public boolean springBackToSheet() {
		if (this.isAutoScrolling()) {
			return false;
		}

		// When already inside the range, the distance rounds to zero and this returns false.
		return startAutoScroll(AutoScrollType.KEEP_CURRENT_SHEET, 
				clampScrollX(getScrollX()), clampScrollY(getScrollY()));
	}

	/** Resets the scroll position. */
	public void resetScroll(LogicalDirection logicalX, boolean resetScrollY) {
		// A null logicalX throws NullPointerException from the switch.
		switch (logicalX) {
		case FORWARD: // aligns to end-page
			this.setScrollX(mMaxScrollX);
			break;
		case BACKWARD:
			this.setScrollX(mMinScrollX);
			break;
		default:
			// do nothing
			break;
		}
		if (resetScrollY) {
			this.setScrollY(0);
		}
	}

	/** Delegate to this method the driving part of the eponymous method of View. */
	public boolean onTouchDown(PointF downPos) {
		// A touch during an auto-scroll leaves it running. Only an inertial or finished scroll is
		// stopped.
		if (!isAutoScrolling()) {
			stopScroll(); // stop old inertial scrolling
		}
		return false;
	}
	
	/** Delegate to this method the driving part of the eponymous method of View. */
	public boolean onScroll(PointF movePos, float dx, float dy) {
		if (this.isAutoScrolling()) {
			return false;            // do not scroll while auto-scrolling
		}
		// This halts an inertial fling so the drag takes over from the current position.
		stopScroll();
		
		// Filter scrollX or scrollY to reflect the direction lock.
		if (isScrollDirectionLockable()) {	// Scroll direction lock!
			mDirectionLocker.lock(dx, dy);
			dx = mDirectionLocker.filterX(dx);
			dy = mDirectionLocker.filterY(dy);
		}

		// X is applied even when not horizontally scrollable. Overscroll past the range is what
		// computeSheetSwitchDirectionFromScrollX measures.
		setScrollX(getScrollX() + dx); // ...notifies the callback.
		if (isVerticallyScrollable()) {
			setScrollY(getScrollY() + dy);
		}
		
		return true;
	}
	
	/** Delegate the driving part of the eponymous method of View to this method. 
	 *  Note that the sign of velocityX is opposite to that of View.
	 * We should use our own definition of dx and velocityX, since
	 * e.g., if dx or velocityX is positive then a NEXT sheet is 
 	 * switched to, a position closer to x = +infinity.
 	 *  
 	 * Returns true iff the touch-up was handled (i.e., not during an auto-scroll). */
	public boolean onTouchUp(PointF upPos, float velocityX, float velocityY) {
		// The lock is released before the auto-scroll check, so it never carries over to the next
		// gesture.
		mDirectionLocker.unlock();
		
		if (this.isAutoScrolling()) {
			return false;
		}
		// The velocities are negated because View's sign is opposite to sheet X, where positive
		// points toward the next sheet.
		startAutoOrInertialScroll(-velocityX, -velocityY);
		return true;		
	}

	/** 
	 * Performs a sheet switch (if needed), an auto-scroll back to the current sheet's boundary
	 * (if needed), or an inertial scroll, in that order.
	 * @param vx_sX X component of a scroll vector (expressed in sheet X: higher to the next sheet).
	 * @param vy_sY Y component of a scroll vector (expressed in sheet Y: higher to the next page)
	 */
	private void startAutoOrInertialScroll(float vx_sX, float vy_sY) {

		// The order is fixed: a sheet switch first, then a spring-back into range, then an
		// inertial fling. Only the first one that starts runs, so a fling never follows a
		// spring-back.
		LogicalDirection toward = computeSheetSwitchDirection(vx_sX, vy_sY);
		// If a switch is wanted but no neighbor exists, scrollToNeighborSheet has already reported
		// onSheetSwitchFailure, and the code falls through to the spring-back.
		if ((toward != null) && scrollToNeighborSheet(toward)) {
			return;
		}
		if (springBackToSheet()) return;
		if (startInertialScroll(vx_sX, vy_sY)) return;
		// Although nothing has happened, notify the callback that a scroll has ended.
		mCallback.onScrollFinished();		
	}
	
	/** 
	 * Returns a direction if we need a sheet switch, either because of a fling
	 * beyond the sheet's scroll range or because the current scrollX is beyond
	 * the threshold (cf. mSheetSwitchThresholdRatio).  Returns null otherwise.
	 * 
	 * Note: vx_sX, vy_sY should be velocity vectors in the scroll directions (higher to 
	 * later sheets & pages).
	 */
	private LogicalDirection computeSheetSwitchDirection(float vx_sX, float vy_sY) {
		LogicalDirection toward = roundToDirection(vx_sX, vy_sY);
		// A fling that has a direction decides alone, and the position threshold is then not
		// checked. A fling back toward the sheet while scrolled past the opposite threshold
		// therefore gives no switch.
		if (toward == null) {
			toward = computeSheetSwitchDirectionFromScrollX();
		} else { // fling case
			if (!shouldSwitchForFling(toward)) {
				toward = null;
			}
		}
		return toward;
	}
	
	/** 
	 * Precondition: direction is non-null.
	 * 
	 * Returns true iff a fling indeed needs a sheet switch in a given {@code direction}.
	 */
	private boolean shouldSwitchForFling(LogicalDirection direction) {
		float scroll_x = getScrollX();
		switch (direction) {
		case FORWARD:
			// Flinging while scrolled beyond maxscroll is a switch trigger.
			return scroll_x > mMaxScrollX;
		case BACKWARD:
			return scroll_x < mMinScrollX;
		default:
			throw new AssertionError();
		}
	}
	
	/**
	 * Returns LogicalDirection.FORWARD, if the current scrollX is too far beyond an allowed
	 * scroll area to cross the sheet, or [BACKWARD] for the opposite case.
	 * Returns null if the current scrollX is good to stay on the same sheet. 
	 */
	private LogicalDirection computeSheetSwitchDirectionFromScrollX() {
		// pre: 0 <= mSheetSwitchThresholdRatio <= 1
		// A sheet switch happens only if
		// scroll amount > mSheetSwitchThresholdRatio * view width.
		float xsw_dSh = getViewSize().getWidth() * getSheetSwitchThresholdRatio(); // sheet-switch-x distance 
		float pos_dSh = getScrollX();
		// The comparisons are strict. For example, with a view width of 1000, a ratio of 0.5 and
		// mMinScrollX of 0, only a scrollX below -500 switches backward.
		if (pos_dSh < mMinScrollX - xsw_dSh) { 
			return LogicalDirection.BACKWARD;
		} else if (pos_dSh > mMaxScrollX + xsw_dSh) {
			return LogicalDirection.FORWARD;			
		}
		return null;
	}
	
	/**
	 * Initiates an inertial scroll (moving with gradually decreasing scroll distances).
	 * @param vx_sX
	 * @param vy_sY
	 * @return true iff the inertial scroll started successfully 
	 */
	private boolean startInertialScroll(float vx_sX, float vy_sY) {
		if (!isInertialScrollEnabled()) return false;
		this.stopScroll(); // stops existing scroll, if any.  
		
		// Scroller's fling method takes ints rather than floats.
		int vx_sX_i = Math.round(vx_sX);
		int vy_sY_i = Math.round(vy_sY);
		if (vx_sX_i != 0 || vy_sY_i != 0) { 
			// The fling is bounded by the rounded scroll range, so inertia never carries past the
			// sheet edges.
			mScroller.fling(Math.round(getScrollX()), Math.round(getScrollY()), 
					vx_sX_i, vy_sY_i, 
					Math.round(mMinScrollX), Math.round(mMaxScrollX),
					Math.round(mMinScrollY), Math.round(mMaxScrollY));
			computeScroll();
			return true;
		}
		
		return false;
	}
	
	
	/** Delegate the eponymous method of View to this method. */
	public void onTouchCancel() {
		mDirectionLocker.unlock(); // release the direction lock
		
		// No inertial scroll if canceled.
		if (!isAutoScrolling()) {
			// A cancel never flings. It only returns into the range, and the sheet switch check is
			// also skipped.
			springBackToSheet(); // spring to the original sheet
		}
	}	
}
