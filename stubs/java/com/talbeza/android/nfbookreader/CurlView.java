package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.talbeza.android.nfbookreader.rendering.RenderedSheet;

/**
 * Stand-in for the page-curl renderer. It draws no curl: each curl, started by
 * {@link #doCurl(LogicalDirection)} or by a horizontal swipe, ends at once through
 * {@link Callback#onCurlEnd(PhysicalDirection)}, so PageView switches the sheet without animation.
 */
public class CurlView {

    /** Requests and notices between the curl and its PageView. */
    public interface Callback {
        void onCurlStartFailure(LogicalDirection direction);
        void onCurlEnd(PhysicalDirection pageChangeDirection);
        RenderedSheet getCurrentSheet();
        RenderedSheet getPreviousSheet();
        RenderedSheet getNextSheet();
        Bitmap obtainBitmap();
        void releaseBitmap(Bitmap bm);
    }

    private final Callback mCallback;
    private final float mSwipeThreshold;
    private PageProgressionDirection mDirection = PageProgressionDirection.RIGHT_TO_LEFT;
    private float mDownX;
    private float mDownY;

    public CurlView(Callback callback, SurfaceHolder holder, float density) {
        mCallback = callback;
        mSwipeThreshold = 24 * density;
    }

    /** A curl ends as soon as it starts, so none is ever running. */
    public boolean isActive() {
        return false;
    }

    public boolean isAnimating() {
        return false;
    }

    public void setPageProgressionDirection(PageProgressionDirection direction) {
        mDirection = direction;
    }

    /**
     * Turns to the neighbor sheet in {@code direction} at once.
     * @return false if there is no neighbor sheet to curl to
     */
    public boolean doCurl(LogicalDirection direction) {
        RenderedSheet neighbor = (direction == LogicalDirection.FORWARD)
                ? mCallback.getNextSheet() : mCallback.getPreviousSheet();
        if (mCallback.getCurrentSheet() == null || neighbor == null) {
            mCallback.onCurlStartFailure(direction);
            return false;
        }
        mCallback.onCurlEnd(mDirection.toPhysicalDirection(direction));
        return true;
    }

    /** A horizontal swipe turns the page the way a curl dragged by the finger would. */
    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) >= mSwipeThreshold && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                // A finger moving left brings in the page lying to the right, and vice versa.
                PhysicalDirection pd = (dx < 0) ? PhysicalDirection.RIGHT : PhysicalDirection.LEFT;
                LogicalDirection ld = mDirection.toLogicalDirection(pd);
                if (ld != null) {
                    doCurl(ld);
                }
            }
            break;
        default:
            break;
        }
    }

    public void reset() {
    }

    public void redraw() {
    }

    public void surfaceChanged(int width, int height) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
