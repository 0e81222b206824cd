/*
 * Reports whether an adapter row is on screen; setAdapter registers this view as the status
 * listener of any MagazineListAdapter, which can then query it.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class MagazineListView extends DDListView implements MagazineListStatusListener {

    public MagazineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if(adapter instanceof MagazineListAdapter) {
            MagazineListAdapter bookListAdapter = (MagazineListAdapter)adapter;
            bookListAdapter.setStatusListener(this);
        }
    }

    @Override
    public boolean isVisible(int position) {
        // Adds the header rows to turn an adapter position into a list position: with one header,
        // position 3 is index 4, which is visible while the first visible position is 2 and the
        // last is 6.
        int index = position + getHeaderViewsCount();
        int first = getFirstVisiblePosition();
        int count = getVisibleLineCount();
        return ((first <= index) && (index <= first + count));
    }

    @Override
    public int getVisibleLineCount() {
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }

}
