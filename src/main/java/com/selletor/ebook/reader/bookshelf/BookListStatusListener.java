package com.selletor.ebook.reader.bookshelf;

/**
 * リストの状態を通知するクラス
 * 
 */
interface BookListStatusListener {
    /**
     * 画面表示位置かを調べる
     * 
     * @param position
     *            リスト位置
     * @return 画面表示位置である場合 true
     */
    boolean isVisible(int position);

    /**
     * 画面に表示された最初のリスト位置を返す
     * 
     * @return リスト位置
     */
    int getFirstVisiblePosition();

    /**
     * 画面に表示されたリスト行数を返す
     * 
     * @return 行数
     */
    int getVisibleLineCount();
}
