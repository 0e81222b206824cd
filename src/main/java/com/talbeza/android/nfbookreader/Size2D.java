/*
 * Holds an immutable integer width and height with value equality. It converts them into a SizeF,
 * or into an integer or float rectangle at a given origin that defaults to 0,0.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Rect;
import android.graphics.RectF;

public final class Size2D {
	private final int mWidth;
	private final int mHeight;

	public Size2D(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}
	public int getHeight() {
		return mHeight;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Size2D && equals((Size2D)obj);
	}
	public boolean equals(Size2D obj) {
		return obj != null && mWidth == obj.mWidth && mHeight == obj.mHeight;
	}
	@Override
	public int hashCode() {
		// Packs the width into the high bits and the height into the low ones, so 2 by 3 gives
		// 0x20003. Heights of 65536 or more spill into the width bits, which only adds collisions,
		// because equals still compares both fields.
		return (mWidth << 16) | mHeight;
	}

	public SizeF toSizeF() {
		return new SizeF(mWidth, mHeight);
	}
	
	public Rect toRect(int x, int y) {
		return new Rect(x, y, x + mWidth, y + mHeight);
	}
	public Rect toRect() {
		return toRect(0, 0);
	}
	public RectF toRectF(float x, float y) {
		return new RectF(x, y, x + mWidth, y + mHeight);
	}
	public RectF toRectF() {
		return toRectF(0.0f, 0.0f);
	}
}
