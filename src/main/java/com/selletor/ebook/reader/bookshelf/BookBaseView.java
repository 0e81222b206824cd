/*
 * ListView for the bookshelf that forwards resume and pause to a BookBaseAdapter when one is set.
 * It tracks scroll state so callers can ask whether scrolling is in progress, and refreshes the
 * adapter one second after scrolling stops. On detach from the window it pauses, destroys the
 * adapter, and records the scroll position that restoreScrollPosition later reapplies.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbeza.android.util.ImageViewUtil;

public class BookBaseView extends ListView implements AbsListView.OnScrollListener {
	private final Handler mHandler = new Handler();
	private static final int POST_DELAYED_SCROLL_STATE_IDLE = 1000;

	private BookBaseAdapter mAdapter;
	private final Object mLock = new Object();
	private int mScrollState;
	private int mRestorePosition;
	private int mRestoreTop;

	public BookBaseView(Context context) {
		super(context);
		// The view registers itself as its own scroll listener; a later setOnScrollListener call
		// would replace it, since a list view holds one scroll listener.
		super.setOnScrollListener(this);
	}

	public BookBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public BookBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Only a BookBaseAdapter receives the resume, pause, destroy and refresh calls.
		if (adapter instanceof BookBaseAdapter) {
			this.mAdapter = (BookBaseAdapter) adapter;
		}
	}

	public void resume() {
		if (this.mAdapter != null) {
			this.mAdapter.resume();
		}
	}

	public void pause() {
		if (this.mAdapter != null) {
			this.mAdapter.pause();
		}

		// Starts after the header views, so only row children have their images removed.
		for (int i = getHeaderViewsCount(); i < getChildCount(); ++i) {
			View view = getChildAt(i);
			if (view instanceof ViewGroup) {
				ImageViewUtil.removeAllImageViewImage(
						(ViewGroup) view);
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		pause();

		if (this.mAdapter != null) {
			this.mAdapter.destroy();
		}

		// Runs before super.onDetachedFromWindow, so the child views are still present to read the
		// first row's top.
		saveScrollPosition();

		super.onDetachedFromWindow();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		synchronized (this.mLock) {
			mScrollState = scrollState;
		}
		if (this.mAdapter != null) {
			switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// Runnables posted through a Handler carry message code 0, so this cancels a
					// pending idle refresh once scrolling starts again.
					this.mHandler.removeMessages(0);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE: {
					Log.v("PUBLIS", "BookGridView#onScrollStateChanged() "
							+ "IDLE");
					// For example, if scrolling stops at time t, the adapter refreshes at t + 1000
					// ms unless a fling or touch scroll cancels it first.
					this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BookBaseView.this.mAdapter.notifyDataSetChanged();
						}
					}, POST_DELAYED_SCROLL_STATE_IDLE);
				}
					break;
				default:
					break;
			}
		}
	}

	boolean isBusy() {
		synchronized (this.mLock) {
			// True during fling and touch scroll; read under the same lock that
			// onScrollStateChanged writes under.
			return (this.mScrollState != OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	void restoreScrollPosition() {
		this.setSelectionFromTop(mRestorePosition, mRestoreTop);
	}

	void saveScrollPosition() {
		// With no children the previous values are kept. For example, first visible position 12
		// with a top of -40 restores row 12 shifted 40 pixels up.
		if (this.getChildCount() > 0) {
			this.mRestorePosition = this.getFirstVisiblePosition();
			this.mRestoreTop = this.getChildAt(0).getTop();
		}
	}

	void saveScrollPosition(int position, int y) {
		// Lets a caller set the restore target directly instead of reading it from the current
		// children.
		this.mRestorePosition = position;
		this.mRestoreTop = y;
	}
}
