/*
 * Extends XmdfViewPager with a small store of page bitmaps and view flags set by callers, plus a
 * switch that turns touch handling off. updateForward keeps the newest bitmap and tells the
 * optional bitmap listener, which can then read it through getLatestBitmap. The back bitmap and
 * position, the scroll and horizontal flags, and the exception and scroll layout listeners are
 * only stored by the code shown here.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

public class XmdfPager extends XmdfViewPager {

	private Bitmap mLatestBitmap = null;
	private Bitmap mBackBitmap = null;
	private int mBackPosition = 0;

	private boolean mEnableScroll = false;

	private boolean mIsHorizontal = false;

	private boolean mEnableTouchEvent = true;
	
	private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;

	private ScrollLayout.OnScrollLayoutListener mOnScrollLayoutListener = null;

	private OnBitmapUpdateListener mOnBitmapUpdateListener = null;
	
	public XmdfPager(Context context) {
		super(context);
	}
	
	public void setXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener l) {
		mOnXmdfExceptionListener = l;
	}
	
	
	public void setOnScrollLayoutListener(ScrollLayout.OnScrollLayoutListener l) {
		mOnScrollLayoutListener = l;
	}
	public interface OnBitmapUpdateListener {
		public void onBitmapUpdated();
	}

	public void setOnBitmapUpdateListener(OnBitmapUpdateListener l) {
		mOnBitmapUpdateListener = l;
	}
	
	/**
	 * Assumes every child is a PageImageView; any other child makes the cast throw
	 * ClassCastException.
	 */
	public void releaseAll() {
		int _count = getChildCount();
		for (int _cnt = 0; _cnt < _count; _cnt++) {
			View _view = getChildAt(_cnt);
			PageImageView _pageView = (PageImageView)_view;
			_pageView.releaseAll();
		}
	}
	
	/**
	 * The listener is told after the field is set, so a getLatestBitmap call made from
	 * onBitmapUpdated sees the new bitmap.
	 */
	public void updateForward(Bitmap bitmap) {
		mLatestBitmap = bitmap;
		if (mOnBitmapUpdateListener != null) {
			mOnBitmapUpdateListener.onBitmapUpdated();
		}
	}

	public void updateForwardAnimation(Bitmap bitmap, byte direction, Bitmap lastbitmap) {
	}

	public Bitmap getLatestBitmap() {
		return mLatestBitmap;
	}

	public void setBack(Bitmap bitmap) {
		mBackBitmap = bitmap;
	}


	public void setBackPosition(int backPosition) {
		mBackPosition = backPosition;
	}

	public void setScrollable(boolean scrollable) {
		mEnableScroll = scrollable;
	}

	public void setHorizontal(boolean horizontal) {
		mIsHorizontal = horizontal;
	}
	
	public void setEnableTouchEvent(boolean flag) {
		mEnableTouchEvent = flag;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When touch is off, returning false lets the event pass up to the parent views and keeps
		// the pager from paging.
		return mEnableTouchEvent ? super.onTouchEvent(ev) : false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here keeps the pager from taking the gesture away from its children
		// while touch is off.
		return mEnableTouchEvent ? super.onInterceptTouchEvent(ev) : false;
	}

}
