package com.selletor.ebook.reader.bookshelf;

/**
 * リスト表示ステータスを取得するインタフェース。
 */
interface MagazineListStatusListener {

    /**
     * 表示アイテムを取得する。
     * 
     * @return 表示アイテム数。
     */
    int getVisibleLineCount();

    /**
     * 表示中の一番上のポジションを取得する。
     * 
     * @return 表示中の最上位ポジション
     */
    int getFirstVisiblePosition();

    /**
     * 今現在表示されている位置かどうかを判定する。
     * 
     * @param position
     *            ポジション
     * @return 表示中の時true、非表示中の時false
     */
    boolean isVisible(int position);
}
