/*
 * Three scroll directions for image pages: horizontal, vertical or none.
 */
package com.talbeza.android.nfbookreader;

/**
 * 画像ページをスクロールする方向（横・縦・スクロールなし）を表す列挙型クラス。
 */
public enum ImageScrollDirectionType {
	HORIZONTAL, VERTICAL, NOT_SCROLL,
}
