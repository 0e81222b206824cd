/*
 * Forces every BitmapDrawable given to the view to a fixed target density of 800 before showing
 * it, which changes the size the bitmap reports and draws at. Other drawable types pass through
 * unchanged.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FittableImageView extends ImageView {
	private final int DEFAULT_TARGET_DENSITY = 800;
	
	public FittableImageView(Context context) {
		super(context);
	}

	public FittableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FittableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The density is set on the drawable object itself, so it stays changed if the same
		// drawable is shown elsewhere.
		if (drawable instanceof BitmapDrawable) {
			((BitmapDrawable)drawable).setTargetDensity(DEFAULT_TARGET_DENSITY);
		}
		super.setImageDrawable(drawable);
	}
}
