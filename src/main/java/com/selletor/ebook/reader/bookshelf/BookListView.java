/*
 * List view that reports its own visible range to a BookListAdapter, which uses it to size its
 * cover cache, pick covers to evict and decide whether a loaded cover may be drawn. It registers
 * itself as that adapter's status listener when the adapter is set.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * 縦一列の書籍リスト
 * 
 * 
 */
public class BookListView extends DDListView implements BookListStatusListener {
    /**
     * @param context
     *            コンテキスト
     * @param attrs
     *            アトリビュート
     */
    public BookListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
        // Other adapter types are set without any status listener.
        if (adapter instanceof BookListAdapter) {
            final BookListAdapter bookListAdapter = (BookListAdapter) adapter;
            bookListAdapter.setStatusListener(this);
        }
    }

    /**
     * 画面表示位置かを調べる<br>
     * 
     * @param position
     *            リスト位置
     * @return 画面表示位置である場合 true
     */
    @Override
    public boolean isVisible(final int position) {
        // Adapter positions exclude header rows, so headers are added first: position 5 with one
        // header becomes 6, and with first 4 and count 4 the range 4 to 8 accepts it.
        final int positionWithHeader = position + getHeaderViewsCount();
        final int firstVisible = getFirstVisiblePosition();
        final int visibleCount = getVisibleLineCount();
        return firstVisible <= positionWithHeader
                && positionWithHeader <= firstVisible + visibleCount;
    }

    /**
     * 表示中のリスト行数を返す
     * 
     * @return ラインカウント
     */
    @Override
    public int getVisibleLineCount() {
        // The last visible position minus the first, e.g. 4 for rows 4 to 8, so the inclusive
        // upper bound in isVisible still reaches the last row.
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }

}
