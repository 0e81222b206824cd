/*
 * Extends ListView so that it acts as its own scroll listener and records whether the list is
 * scrolling, the first visible position and the visible row count. These three fields are read and
 * written only under mStoreListLock. They are exposed to an adapter of type
 * StoreListViewBaseAdapter through mListViewStatusListener, which setAdapter hands over and
 * finishListView withdraws. Window attach and detach, visibility changes and the public
 * onReStart/onStop calls are forwarded to that adapter. Scroll events update the recorded state
 * first and are then passed to an optional StoreListOnScrollListener.
 */
package com.selletor.ebook.reader.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StoreListView extends ListView implements AbsListView.OnScrollListener{

    /**
     * Adapters of this type get the status listener from setAdapter and are told to stop or
     * restart whenever the view is detached, attached, hidden or shown.
     */
    public static abstract class StoreListViewBaseAdapter extends BaseAdapter {
        public abstract void setListViewStatusListener(ListViewStatusListener callback); 
        public abstract void onStop();
        public abstract void onReStart();
    }

    /**
     * The view installs itself as the platform scroll listener, so callers receive scroll events
     * through setStoreListViewOnScrollListener instead.
     */
    public interface StoreListOnScrollListener {
        void onScrollStateChanged (AbsListView view, int scrollState);
        void onScroll (AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount);
    }

    /**
     * Non-null only while the adapter passed to setAdapter is a StoreListViewBaseAdapter and
     * finishListView has not been called.
     */
    private volatile StoreListViewBaseAdapter mStoreListViewAdapter = null;

    /**
     * True after a touch-scroll or fling starts and false once the list reaches idle.
     */
    private boolean mBusy = false;
    private int mFirstPosition;
    private int mViewCount;
    private final Object mStoreListLock = new Object();
    private StoreListOnScrollListener mStoreListOnScrollListener = null;
    /**
     * The adapter queries the scroll state through this object, and each method reads the fields
     * under mStoreListLock.
     */
    private final ListViewStatusListener mListViewStatusListener = new ListViewStatusListener() {

        @Override
        public boolean isScrolling() {
            synchronized (mStoreListLock) {
                return mBusy;
            }
        }

        @Override
        public boolean isActive(int pos) {
            synchronized (mStoreListLock) {
                int first = mFirstPosition;
                int last = mFirstPosition + mViewCount;

                // Both ends are inclusive: with first 5 and count 4, positions 5 through 9 return
                // true.
                if (first <= pos && pos <= last) {
                    return true;
                }
                return false;
            }
        }

        @Override
        public int getFirstPosotion() {
            synchronized (mStoreListLock) {
                return mFirstPosition;
            }
        }

        @Override
        public int getVieweCnt() {
            synchronized (mStoreListLock) {
                return mViewCount;
            }
        }
    };

    public interface ListViewStatusListener {
        boolean isScrolling();
        int getFirstPosotion();
        int getVieweCnt();
        boolean isActive(int pos);
    }

    public StoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calling setOnScrollListener on this view later would replace it as the listener and stop
        // the state from updating.
        super.setOnScrollListener(this);
    }

    public StoreListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The previous adapter's listener is cleared so that it stops reading this view's scroll
        // state.
        if (mStoreListViewAdapter != null && mStoreListViewAdapter != adapter) {
            mStoreListViewAdapter.setListViewStatusListener(null);
            mStoreListViewAdapter = null;
        }
        // Adapters of any other type still display, but they get no status listener and no
        // lifecycle calls.
        if (adapter instanceof StoreListViewBaseAdapter) {
            mStoreListViewAdapter = (StoreListViewBaseAdapter) adapter; 
            mStoreListViewAdapter.setListViewStatusListener(mListViewStatusListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(mStoreListViewAdapter != null) {
            mStoreListViewAdapter.onStop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        if(mStoreListViewAdapter != null) {
            mStoreListViewAdapter.onReStart();
        }
        super.onAttachedToWindow();
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(mStoreListViewAdapter != null) {
            if(visibility == View.VISIBLE) {
                mStoreListViewAdapter.onReStart();
            } else {
                mStoreListViewAdapter.onStop();
            }
        }
    }

    public void onReStart() {
        if(mStoreListViewAdapter != null) {
            mStoreListViewAdapter.onReStart();
        }
    }

    public void onStop() {
        if(mStoreListViewAdapter != null) {
            mStoreListViewAdapter.onStop();
        }
    }
    
    // Re-measure at the current size before laying out the children.
    @Override
    protected void layoutChildren() {
        int measureWidgth  = getMeasuredWidth();
        int measureHeight  = getMeasuredHeight();
        int widthMeasureSpec  = MeasureSpec.makeMeasureSpec( measureWidgth, MeasureSpec.EXACTLY );
        int heightMeasureSpec  = MeasureSpec.makeMeasureSpec( measureHeight, MeasureSpec.EXACTLY );
        measure(widthMeasureSpec, heightMeasureSpec);
        super.layoutChildren();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Recorded before forwarding, so the external listener already sees the updated state
        // through the status listener.
        synchronized(mStoreListLock) {
            mFirstPosition = firstVisibleItem;
            mViewCount = visibleItemCount;
        }
        if(mStoreListOnScrollListener != null) {
            mStoreListOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                synchronized (mStoreListLock) {
                    mBusy = false;
                    // At idle the values are read again from the view itself, and the adapter is
                    // then asked to refresh rows it skipped while busy.
                    mFirstPosition = view.getFirstVisiblePosition();
                    mViewCount = view.getChildCount();                      
                }
                if(mStoreListViewAdapter != null) {
                    mStoreListViewAdapter.notifyDataSetChanged();
                }
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                synchronized (mStoreListLock) {
                    mBusy = true;
                }
                break;

            case OnScrollListener.SCROLL_STATE_FLING:
                synchronized (mStoreListLock) {
                    mBusy = true;
                }
                break;

            default:
                break;
        }
        if(mStoreListOnScrollListener != null) {
            mStoreListOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Once this returns, the adapter loses its status listener and gets no more lifecycle calls,
     * and scroll events are no longer tracked or forwarded.
     */
    public void finishListView() {
        if (mStoreListViewAdapter != null) {
            mStoreListViewAdapter.setListViewStatusListener(null);
            mStoreListViewAdapter = null;
        }
        super.setOnScrollListener(null);
        mStoreListOnScrollListener = null;
    }

    public void setStoreListViewOnScrollListener(StoreListOnScrollListener listener) {
        mStoreListOnScrollListener = listener;
    }
}
