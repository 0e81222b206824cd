/*
 * Holds an immutable float width and height, scales them and rounds them up into an integer
 * Size2D. The constructor passes both values through canonicalize, so equals and hashCode can work
 * on raw bits.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

public final class SizeF {
	private final float mWidth;
	private final float mHeight;

	// NaN と -0.0 を正規化し、ビット比較での equals/hashCode を一貫させる
	private static float canonicalize(float value) {
		if (Float.isNaN(value))
			return Float.NaN;
		
		// -0.0f == 0.0f is true, so a negative zero comes back as positive zero and then matches
		// 0.0f bit for bit.
		return value == 0.0f ? 0.0f : value;
	}
	
	public SizeF(float width, float height) {
		mWidth = canonicalize(width);
		mHeight = canonicalize(height);
	}

	public float getWidth() {
		return mWidth;
	}
	public int getCeilWidth() {
		// Rounds up before the cast: 10.2 gives 11, and -0.5 gives 0.
		return (int)Math.ceil(mWidth);
	}

	public float getHeight() {
		return mHeight;
	}
	public int getCeilHeight() {
		return (int)Math.ceil(mHeight);
	}
	
	public SizeF scale(float s) {
		return new SizeF(s * mWidth, s * mHeight);
	}
	
	public Size2D getCeiledSize() {
		return new Size2D(getCeilWidth(), getCeilHeight());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SizeF && equals((SizeF)obj);
	}
	/**
	 * Comparing raw bits makes two NaN sizes equal, which float == would not, and keeps equals
	 * consistent with hashCode.
	 */
	public boolean equals(SizeF obj) {
		if (obj == null)
			return false;
		
		int width = Float.floatToRawIntBits(mWidth);
		int height = Float.floatToRawIntBits(mHeight);
		int objWidth = Float.floatToRawIntBits(obj.mWidth);
		int objHeight = Float.floatToRawIntBits(obj.mHeight);
		
		return width == objWidth && height == objHeight;
	}
	@Override
	public int hashCode() {
		int width = Float.floatToRawIntBits(mWidth);
		int height = Float.floatToRawIntBits(mHeight);
		
		// Folds the high and low halves of the width bits together and mixes in the height bits.
		return (width << 16) ^ (width >>> 16) ^ height;
	}

	public RectF toRectF(float x, float y) {
		return new RectF(x, y, x + mWidth, y + mHeight);
	}
	public RectF toRectF() {
		return toRectF(0.0f, 0.0f);
	}
}
