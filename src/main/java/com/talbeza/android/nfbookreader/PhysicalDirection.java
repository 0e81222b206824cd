package com.talbeza.android.nfbookreader;

/**
 * 上下左右の物理的な方向を表す列挙型クラス。
 */
public enum PhysicalDirection {
	/**
	 * The four screen directions, each tagged with its axis; reverse flips the sign and keeps the
	 * axis, which PageProgressionDirection relies on.
	 */
	LEFT(true), RIGHT(true), UP(false), DOWN(false);

    /** 水平方向であればtrue、垂直方向であればfalse */
	public final boolean isHorizontal;

    /**
     * コンストラクタ
     * 
     * @param isHorizontal 水平方向か否か
     */
	PhysicalDirection(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

    /**
     * このPhysicalDirectionの向きを反転したものを返す。
     * 
     * @return 反転。LEFT<->RIGHT, UP<->DOWN。
     */
	public PhysicalDirection reverse() {
		switch (this) {
		case LEFT:  return RIGHT;
		case RIGHT: return LEFT;
		case UP:    return DOWN;
		case DOWN:  return UP;
	    default: throw new AssertionError(); // 全ての場合は記述済み
		}
	}
}
