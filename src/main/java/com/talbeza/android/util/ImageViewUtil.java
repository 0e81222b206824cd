package com.talbeza.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the images that image views hold, so their bitmaps can be collected.
 */
public class ImageViewUtil {

	/**
	 * Clears the image of every ImageView in the tree under group.
	 */
	public static void removeAllImageViewImage(ViewGroup group) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ImageView) {
				removeImageViewImage((ImageView) child);
			} else if (child instanceof ViewGroup) {
				removeAllImageViewImage((ViewGroup) child);
			}
		}
	}

	/**
	 * Detaches the drawable and the background of view.
	 */
	public static void removeImageViewImage(ImageView view) {
		if (view == null) {
			return;
		}
		if (view.getDrawable() != null) {
			view.getDrawable().setCallback(null);
		}
		view.setImageDrawable(null);
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		view.setBackgroundDrawable(null);
	}
}
