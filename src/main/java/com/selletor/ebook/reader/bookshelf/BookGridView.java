/*
 * A scrolling list whose rows are BookGridLineView instances. It supports dragging a cover to a
 * new position when the adapter is in EDITMODE_FREE. onInterceptTouchEvent() starts a drag when
 * the touch lands on the visible part of a shown cover. It takes a snapshot into a floating window
 * view and hides the original holder, and from then on onTouchEvent() moves the snapshot with the
 * finger. On release, both touch points are turned into flat book indices (row times books per row
 * plus column) and passed to the DropListener. The view also tells the adapter which rows are
 * visible, and pause() frees the bitmaps in attached rows.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

/** A view class to lay out the bookshelf. */
public class BookGridView extends BookBaseView implements BookGridStatusListener {

    /**
     * from and to are flat book indices built by pointToIndex(); to may come from a clamped row or
     * column.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * A non-null value means a drag is active, and onTouchEvent() branches on it.
     */
    private ImageView mDragView;
    private Bitmap mDragBitmap;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    /**
     * The finger's position relative to the cover's top-left, so the floating image keeps the same
     * grip while it moves.
     */
    private int mOffsetX;
    private int mOffsetY;

    private int mFromIndex;

    /**
     * The holder hidden when the drag started; on cancel it is made visible again.
     */
    private View mDragItemHolder;

    private BookGridAdapter mAdapter;

    private DropListener mDropListener;

    public BookGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a BookGridAdapter enables drag indexing and visibility reporting; with any other
     * adapter, mAdapter stays unset and dragging never starts.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BookGridAdapter) {
            mAdapter = (BookGridAdapter) adapter;
            mAdapter.setStatusListener(this);
        }
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    /**
     * Any earlier drag image is removed first, so only one floating view exists. The window is not
     * focusable and not touchable, so touch events keep arriving at this list while the image
     * follows the finger.
     */
    private void startDragging(Bitmap bitmap, int x, int y) {
        stopDragging();

        mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowParams.x = x - mOffsetX;
        mWindowParams.y = y - mOffsetY;

        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);
        // Kept so stopDragging() can recycle it.
        mDragBitmap = bitmap;

        mWindowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(v, mWindowParams);
        mDragView = v;
    }

    private void dragView(int x, int y) {
        mWindowParams.x = x - mOffsetX;
        mWindowParams.y = y - mOffsetY;
        mWindowManager.updateViewLayout(mDragView, mWindowParams);
    }

    /**
     * Does nothing when no drag image or bitmap is held.
     */
    private void stopDragging() {

        if (mDragView != null) {

            WindowManager wm =
                    (WindowManager) getContext().getSystemService(
                            Context.WINDOW_SERVICE);
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
    }

    /**
     * Returns -1 without an adapter. Otherwise, with 4 books per row, row 2 and column 1 give 2 *
     * 4 + 1 = 9.
     */
    private int pointToIndex(int _x, int _y) {
        int index;
        if (mAdapter == null) {
            index = -1;
        } else {
            int line = pointToLine(_x, _y);
            int col = pointToColumn(_x, _y);

            index = (line * mAdapter.getMaxBookNumInWood()) + col;
        }
        return index;
    }

    /**
     * For a point above the list (y < 0), this takes the first visible row, minus header rows, and
     * moves up one more when y is above the top of the first child. For a point not over any row,
     * it takes the position after the last visible row, capped at the adapter's last row. Headers
     * are subtracted and the result is clamped at 0. For example, with first visible position 3
     * and one header, y = -20 gives row 2.
     */
    private int pointToLine(int _x, int _y) {
        int line;
        if (_y < 0) {
            line = getFirstVisiblePosition() - getHeaderViewsCount();
            View v = getChildAt(0);
            if (_y < v.getTop()) {
                line--;
            }

            if (line < 0) {
                line = 0;
            }
        } else {
            line = pointToPosition(_x, _y);
            if (line < 0) {
                line = getFirstVisiblePosition() + getVisibleLineCount();
                int maxLine = getAdapter().getCount() - 1;
                if (maxLine < line) {
                    line = maxLine;
                }
            }

            line -= getHeaderViewsCount();

            if (line < 0) {
                line = 0;
            }
        }
        return line;
    }


    /**
     * Uses the first non-header child row as a template, since every row has the same column
     * layout. It walks that row's holders until one's hit rect contains x. An x left of 0 gives
     * column 0, and an x past the last holder gives the last column. For example, with holders at
     * [0,270), [270,540) and [540,810), x = 300 gives 1 and x = 900 gives 2.
     */
    private int pointToColumn(int _x, int _y) {
        int col = 0;
        if (_x >= 0) {
            int firstVisibleLine = 0;
            if (getFirstVisiblePosition() < getHeaderViewsCount()) {
                firstVisibleLine = getHeaderViewsCount();
            }
            BookGridLineView lineView = (BookGridLineView) getChildAt(firstVisibleLine);
            Rect hitRect = new Rect();
            int childCount = 0;
            while (true) {
                View child = lineView.getItemHolder(childCount);

                if (child != null) {
                    child.getHitRect(hitRect);
                    if (hitRect.left <= _x && _x < hitRect.right) {
                        col = childCount;
                        break;
                    }
                } else {
                    col = mAdapter.getMaxBookNumInWood() - 1;
                    break;
                }
                ++childCount;
            }
        }

        return col;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // books can only be dragged in EDITMODE_FREE
        if (mDropListener == null || mAdapter == null
                || mAdapter.getEditMode() != ShelfActivity.EDITMODE_FREE) {
            return super.onInterceptTouchEvent(ev);
        }

        int touchX = (int) ev.getX();
        int touchY = (int) ev.getY();

        int position = pointToPosition(touchX, touchY);
        // Catches header rows and also -1, the value for a point over no row.
        if (position < getHeaderViewsCount()) {
            return super.onInterceptTouchEvent(ev);
        }

        int firstVisiblePosition = getFirstVisiblePosition();
        // Child index is the adapter position minus the first visible position.
        BookGridLineView lineView =
                (BookGridLineView) getChildAt(position
                        - firstVisiblePosition);

        if (lineView == null) {
            return super.onInterceptTouchEvent(ev);
        }

        int column = pointToColumn(touchX, touchY);
        View itemHolder = lineView.getItemHolder(column);
        // INVISIBLE holders are empty slots or a cover already being dragged, so they cannot start
        // a drag.
        if (itemHolder == null || itemHolder.getVisibility() == INVISIBLE) {
            return super.onInterceptTouchEvent(ev);
        }

        BookGridLineView.BookItemView itemView = lineView.getItemView(column);
        if (itemView == null) {
            return super.onInterceptTouchEvent(ev);
        }

        Rect globalVisibleRect = new Rect();
        itemView.getGlobalVisibleRect(globalVisibleRect);
        // Raw screen coordinates are checked against the item's visible screen rectangle, so
        // touches on a clipped-off part are not taken.
        if (globalVisibleRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
            itemView.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
            // When the row is scrolled partly above the top, the visible rectangle's top is
            // clipped, so the cover's top is rebuilt as bottom minus full height. For example,
            // bottom 200 and height 300 give -100.
            mOffsetX = touchX - globalVisibleRect.left;
            mOffsetY =
                    touchY
                            - (lineView.getTop() < 0 ? globalVisibleRect.bottom
                                    - itemView.getHeight() : globalVisibleRect.top);
            mFromIndex = pointToIndex(touchX, touchY);
            startDragging(bm, touchX, touchY);
            itemHolder.setVisibility(View.INVISIBLE);
            mDragItemHolder = itemHolder;
        } else {
            return super.onInterceptTouchEvent(ev);
        }

        // Intercepting sends the rest of the gesture to onTouchEvent(), where mDragView is now
        // set.
        return true;
    }


    /**
     * While dragging, every event is consumed. Move repositions the image. Up removes it and
     * reports the drop from mFromIndex to the index under the finger. Cancel removes it and
     * re-shows the hidden holder.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean ret;
        if (mDragView == null) {
            ret = super.onTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    dragView((int) ev.getX(), (int) ev.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    stopDragging();
                    // -1 marks that no drag offset is in effect.
                    mOffsetX = -1;
                    mOffsetY = -1;

                    if (mDropListener != null) {
                        int index = pointToIndex((int) ev.getX(), (int) ev.getY());
                        Log.d("PUBLIS", "drop item: " + mFromIndex + " -> " + index);
                        mDropListener.drop(mFromIndex, index);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    stopDragging();
                    mOffsetX = -1;
                    mOffsetY = -1;
                    if (mDragItemHolder != null) {
                        mDragItemHolder.setVisibility(View.VISIBLE);
                        mDragItemHolder = null;
                    }
                    break;
                default:
                    break;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The line is a book row index, so the header count is added to compare it with list
     * positions.
     */
    @Override
    public boolean isVisible(int line) {
        line += getHeaderViewsCount();
        int firstPos = getFirstVisiblePosition();
        int endPos = getLastVisiblePosition();
        Log.v("PUBLIS", "BookGridView#isVisible() line=" + line + " firstPos=" + firstPos
                + " endPos=" + endPos);

        return (firstPos <= line && line <= endPos);
    }

    /**
     * The difference between the last and first visible positions.
     */
    @Override
    public int getVisibleLineCount() {
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }

    /**
     * Frees the covers and listeners of every row view now attached, so the rows need their
     * content set again before they show covers.
     */
    @Override
    public void pause() {
        super.pause();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof BookGridLineView) {
                BookGridLineView lineView = (BookGridLineView) view;
                lineView.clean();
            }
        }
    }
}
