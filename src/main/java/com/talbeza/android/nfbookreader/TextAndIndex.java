package com.talbeza.android.nfbookreader;

/**
 * 指定位置の周辺テキストとその位置を表すクラス。
 * 各ページの getTextAroundPoint() が返す。現状ではどのページもこれを返さない（null を返す）。
 */
public class TextAndIndex {
}
