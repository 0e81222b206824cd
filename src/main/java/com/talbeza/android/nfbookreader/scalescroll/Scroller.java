/*
 * Wraps android.widget.Scroller so a fling can run unbounded inside while the reported position
 * stays within the range given to fling. getCurrX and getCurrY clamp to that range, and
 * computeScrollOffset ends the animation once both axes have reached or passed an edge.
 * startScroll resets the range to the full int span, so plain scrolls are not clamped.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;

// Scroller では mScroller.getCurrX(), mScroller.getCurrY()
// の値をスクロールの範囲にクリッピングして返します。
public class Scroller {
    private final android.widget.Scroller mScroller;
    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;

    public Scroller(Context context) {
        mScroller = new android.widget.Scroller(context);
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void forceFinished(boolean finished) {
        mScroller.forceFinished(finished);
    }

    public boolean computeScrollOffset() {
        mScroller.computeScrollOffset();
        // 縦横とも範囲の端に達したらスクロールを終了する
        final float x = mScroller.getCurrX();
        final float y = mScroller.getCurrY();
        // Both axes must be at an edge; with x range 0..500 and y range 0..0, y always is, so the
        // fling ends as soon as x reaches 0 or 500.
        if ((x <= mMinX || mMaxX <= x) && (y <= mMinY || mMaxY <= y)) {
            mScroller.forceFinished(true);
        }
        return !mScroller.isFinished();
    }

    public float getCurrX() {
        final int x = mScroller.getCurrX();
        return x < mMinX ? mMinX : (mMaxX < x ? mMaxX : x);
    }

    public float getCurrY() {
        final int y = mScroller.getCurrY();
        return (y < mMinY) ? mMinY : (mMaxY < y ? mMaxY : y);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Widest possible range so that clamping in getCurrX and getCurrY has no effect for this
        // kind of scroll.
        mMinX = Integer.MIN_VALUE;
        mMinY = Integer.MIN_VALUE;
        mMaxX = Integer.MAX_VALUE;
        mMaxY = Integer.MAX_VALUE;
        mScroller.startScroll(startX, startY, dx, dy, duration);
    }

    // 範囲は内部の Scroller には渡さず、getCurrX(), getCurrY() でクリッピングする
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;
        // Limits handed to the inner scroller are unbounded; the real ones stay in this class.
        mScroller.fling(startX, startY, velocityX, velocityY,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
