/*
 * Lets a list row be dragged up and down by its handle. A down press on the handle is intercepted,
 * the row is faded, and it follows the finger through its translation. On release the row snaps
 * back and the listener gets the from and to positions. mDragView is set in onInterceptTouchEvent
 * and cleared in onTouchEvent, and a non-null value marks a drag in progress. Without a
 * DropListener no drag starts.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.selletor.ebook.reader.R;

/**
 * List view whose rows can be dragged to a new place by their move handle (shelf_move_image).
 * Positions passed to the DropListener are adapter positions, headers left out.
 */
public class DDListView extends BookBaseView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    /**
     * The row being dragged, or null when no drag is in progress.
     */
    private View mDragView;
    /**
     * The position where the drag started, with the header rows already subtracted.
     */
    private int mFromPosition;
    /**
     * The y of the previous event. Each move adds only the change since that event.
     */
    private float mLastY;

    public DDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    /**
     * A drag starts only on a visible move handle of a non-header row.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDropListener == null || ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onInterceptTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        ListAdapter adapter = getAdapter();
        // This accepts only rows between the headers and the footers. Example: with 1 header, 5
        // items and 1 footer the adapter count is 7, so only positions 1 to 5 pass.
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || adapter == null || position >= adapter.getCount() - getFooterViewsCount()) {
            return super.onInterceptTouchEvent(ev);
        }
        // getChildAt counts only the visible rows, so the index is the position minus the first
        // visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = (row == null) ? null : row.findViewById(R.id.shelf_move_image);
        if (handle == null || handle.getVisibility() != VISIBLE || !handle.isShown()) {
            return super.onInterceptTouchEvent(ev);
        }
        int[] rowPos = new int[2];
        int[] handlePos = new int[2];
        row.getLocationInWindow(rowPos);
        handle.getLocationInWindow(handlePos);
        // hx and hy are the touch position relative to the handle. Example: the row top is at 200,
        // the handle sits 30 below the row in window coordinates, and the touch is at y 240, which
        // gives hy 10.
        int hx = x - row.getLeft() - (handlePos[0] - rowPos[0]);
        int hy = y - row.getTop() - (handlePos[1] - rowPos[1]);
        if (hx < 0 || hy < 0 || hx >= handle.getWidth() || hy >= handle.getHeight()) {
            return super.onInterceptTouchEvent(ev);
        }
        mFromPosition = position - getHeaderViewsCount();
        mDragView = row;
        mLastY = ev.getY();
        row.setAlpha(0.5f);
        // Returning true takes over the gesture, so the following events go to onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The row moves only on screen. The adapter's order does not change until the
                // drop.
                mDragView.setTranslationY(mDragView.getTranslationY() + ev.getY() - mLastY);
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row is restored before the listener is called. A cancel restores it without
                // calling the listener.
                mDragView.setTranslationY(0);
                mDragView.setAlpha(1.0f);
                mDragView = null;
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    mDropListener.drop(mFromPosition, pointToItem((int) ev.getX(), (int) ev.getY()));
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Adapter position under the point; above the rows the first item, below them the last.
     */
    private int pointToItem(int x, int y) {
        // This is the last item index without headers and footers. For 1 header, 5 items and 1
        // footer it is 4.
        int last = getAdapter().getCount() - getFooterViewsCount() - getHeaderViewsCount() - 1;
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            // A point between or outside the rows maps to the first visible row if it lies above
            // the first child, and to the last visible row otherwise.
            position = (first != null && y < first.getTop()) ? getFirstVisiblePosition()
                    : getLastVisiblePosition();
        }
        position -= getHeaderViewsCount();
        // The result is clamped into 0..last. Header rows give negative values, which become 0. A
        // footer at 6 gives 6 - 1 = 5, which becomes 4.
        return Math.max(0, Math.min(position, last));
    }
}
