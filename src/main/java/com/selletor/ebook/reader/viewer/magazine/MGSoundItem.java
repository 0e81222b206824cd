package com.selletor.ebook.reader.viewer.magazine;

/**
 * 雑誌ページのサウンド設定を保持するクラス
 *
 */
class MGSoundItem {
	/** メディアURL */
	String mUrl;
	/** メディア繰り返し設定 */
	int mCount = 1;
	/** メディアレンジ小さい側 設定 */
	int mRangeMin = 0;
	/** メディアレンジ大きい側 設定 */
	int mRangeMax = 0;
	/** ループ設定 */
	boolean mIsLooping = false;
}
