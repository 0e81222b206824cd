package com.talbeza.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class ViewUtil {

	/**
	 * Drops the images, backgrounds and listeners of view and of every view under it, so a
	 * discarded tree holds no bitmaps or callbacks.
	 */
	public static void cleanupView(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			ImageViewUtil.removeImageViewImage((ImageView) view);
		} else if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
		view.setOnTouchListener(null);
		if (!(view instanceof AdapterView)) {
			view.setOnClickListener(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanupView(group.getChildAt(i));
			}
		}
	}

	/** @return the left and right padding of view together */
	public static int getViewHorizontalPadding(View view) {
		return view.getPaddingLeft() + view.getPaddingRight();
	}

	/** @return the top and bottom padding of view together */
	public static int getViewVerticalPadding(View view) {
		return view.getPaddingTop() + view.getPaddingBottom();
	}
}
