/*
 * Page movement as forward or backward, independent of screen direction; reverse swaps the two.
 */
package com.talbeza.android.nfbookreader;

/**
 * ページ送り方向の論理的表現を表す列挙型クラス。
 * PageProgressionDirectionと組み合わせることで物理的な方向に変換できる。
 */
public enum LogicalDirection {
	FORWARD, BACKWARD;

	/**
	 * 逆向きのLogicalDirectionを返す
	 */
	public LogicalDirection reverse() {
		switch (this) {
		case FORWARD:  return BACKWARD;
		case BACKWARD: return FORWARD;
		default: throw new AssertionError(); // 全ての場合は記述済み
		}
	}
}
