/*
 * A Path that mirrors coordinates when the flip flags are set and records each moveTo and lineTo
 * endpoint, after mirroring, as a truncated integer Point. For example, with horizontal flip and
 * width 100, moveTo(30, 10) becomes (70, 10) both in the path and in the point list. Other Path
 * methods are not overridden, so they neither flip nor record.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * 指定に応じて横・縦の座標を反転させ、通過した点を記録するPath。
 */
class IBPath extends Path {
	/** このPathが通過する点 */
	private ArrayList<Point> mPoints = new ArrayList<Point>();
    /** 水平方向フリップされているか否か */
	private boolean mHfp;
    /** 垂直方向フリップされているか否か */
	private boolean mVfp;
    /** このPathの幅 */
	private int mWidth;
    /** このPathの高さ */
	private int mHeight;
	
    /**
     * コンストラクタ。
     * 
     * @param hfp 水平方向フリップされているか否か
     * @param vfp 垂直方向フリップされているか否か
     * @param width このPathの幅
     * @param height このPathの高さ
     * 
     */
	public IBPath(boolean hfp, boolean vfp, int width, int height) {
		super();
		mHfp = hfp;
		mVfp = vfp;
		mWidth = width;
		mHeight = height;
	}
	
    /**
     * このPathが通過する点群を返す。
     * 
     * @return このPathの経路の座標群
     */
	public ArrayList<Point> getPoints() {
		// Returns the live list, so callers see later points and any change they make affects this
		// path's record.
		return mPoints;
	}
	
	@Override
	public void moveTo(float x, float y) {
		if (mHfp) {
			x = mWidth - x;
		}
		if (mVfp) {
			y = mHeight - y;
		}
		super.moveTo(x, y);
		mPoints.add(new Point((int)x, (int)y));
	}
	
	@Override
	public void lineTo(float x, float y) {
		if (mHfp) {
			x = mWidth - x;
		}
		if (mVfp) {
			y = mHeight - y;
		}
		super.lineTo(x, y);
		mPoints.add(new Point((int)x, (int)y));
	}
	
}
