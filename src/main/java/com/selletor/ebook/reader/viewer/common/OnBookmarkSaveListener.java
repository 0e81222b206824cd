package com.selletor.ebook.reader.viewer.common;

/**
 * 追加・上書きイベント実行リスナー。
 *
 */
interface OnBookmarkSaveListener {
    /**
     * 追加イベントを実装します。
     *
     * @param self 追加実行 BookMarkListItem
     * @return 実行成功時は true。実行失敗時は false。
     */
    boolean onBookmarkSetAddEvent(BookMarkListItem self);

    /**
     * 上書きイベントを実装します。
     *
     * @param self 追加実行 BookMarkListItem
     * @param position 上書きポジション
     * @return 実行成功時は true。実行失敗時は false。
     */
    boolean onBookmarkSetSaveEvent(BookMarkListItem self, int position);
}
