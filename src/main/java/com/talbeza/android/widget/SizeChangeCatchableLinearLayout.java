/*
 * Calls one registered listener each time the layout's size changes, after LinearLayout has
 * handled the change itself; the callback carries no sizes, so a listener reads them from the
 * view.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener when its size changes.
 */
public class SizeChangeCatchableLinearLayout extends LinearLayout {

	public static interface OnSizeChangedListener {
		void onSizeChanged();
	}

	private OnSizeChangedListener mListener = null;

	public SizeChangeCatchableLinearLayout(Context context) {
		super(context);
	}

	public SizeChangeCatchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A later call replaces the earlier listener, and passing null stops the notices.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged();
		}
	}
}
