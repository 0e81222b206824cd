/*
 * Extends ScrollView so that scroll state changes reach one optional listener. A fling call
 * reports FLING and sets a flag, so onScrollChanged stops reporting TOUCH_SCROLL while the fling
 * runs. On each computeScroll pass the view checks whether the superclass asked for another redraw
 * through the two overridden postInvalidate methods. When it did not, IDLE is reported and the
 * flag is cleared.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class VerticalScroll extends ScrollView {

	public interface OnScrollListener {

        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;
        int SCROLL_STATE_IDLE = 0;

		public void onScrollStateChanged(View view, int scrollState);

	}

	private OnScrollListener mScrollListener = null;
	private boolean doPostInvalidate = false;
	private boolean doFling = false;
	
	public VerticalScroll(Context context) {
		super(context);
	}

	public VerticalScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}
	
	@Override
	public void computeScroll() {
		// Cleared before super, so the scroll counts as finished only when super requests no
		// postInvalidate or postInvalidateOnAnimation during this pass. In that case IDLE is
		// reported and the fling flag is reset.
		doPostInvalidate = false;
		super.computeScroll();
		

		if (!doPostInvalidate) {
			doFling = false;
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	}

	@Override
	public void postInvalidate() {
		// Records that the superclass asked for another frame, which computeScroll reads as a
		// scroll still in progress.
		doPostInvalidate = true;
		super.postInvalidate();
	}

	@Override
	public void postInvalidateOnAnimation() {
		doPostInvalidate = true;
		super.postInvalidateOnAnimation();
	}

	@Override
	public void fling(int velocityY) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_FLING);
		}
		// Set before super.fling so that the scroll changes the fling causes are not reported as
		// touch scrolling.
		doFling = true;
		super.fling(velocityY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Every offset change outside a fling is reported as TOUCH_SCROLL, so the listener can get
		// this many times per gesture, not only once.
		if (!doFling) {
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

}
