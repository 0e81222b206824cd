/*
 * Wraps ScrollView so callers can switch user scrolling off and be told the vertical offset after
 * each scroll change. While scrolling is disabled, both touch hooks return false without calling
 * the parent, so drags are neither taken from children nor applied. Programmatic scrolls still
 * move the view and still reach the listener.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ControllableScrollView extends ScrollView {
	
	public interface ScrollListener {
		public void onScroll(int scrollY);
	}

	private boolean mEnableScrolling = true;
	private ScrollListener mScrollListener;

	public ControllableScrollView(Context context) {
		this(context,null);
	}
	
	public ControllableScrollView(Context context, AttributeSet attrs) {
		this(context,attrs,android.R.attr.scrollViewStyle);
	}

	public ControllableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}

	public void setEnableScrolling(boolean enableScrolling) {
		mEnableScrolling = enableScrolling;
	}

	public void setScrollListener(ScrollListener scrollListener) {
		mScrollListener = scrollListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves touch events with the child views instead of starting a drag.
		return mEnableScrolling ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			// Reports getScrollY() rather than the new top value passed in; with no listener set,
			// nothing is reported.
			mScrollListener.onScroll(getScrollY());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mEnableScrolling ? super.onTouchEvent(ev) : false;
	}

}
