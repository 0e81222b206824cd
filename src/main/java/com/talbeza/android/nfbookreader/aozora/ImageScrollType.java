package com.talbeza.android.nfbookreader.aozora;

/**
 * 青空文庫ビューワーのスクロールタイプ（スクロールパターンまたはスクロールなし）の定数enum
 */
enum ImageScrollType {
    /**
     * NOT_SCROLL in either type or direction disables scrolling for a figure.
     */
    LANDSCAPE,     // 横向き画面の時のみスクロール
    PORTRAIT,      // 縦向き画面の時のみスクロール
    BOTH,          // 常にスクロール
    NOT_SCROLL,    // スクロールしない
}
