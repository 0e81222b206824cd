/*
 * One bookshelf row: a horizontal container (mRoot) holding one holder LinearLayout per column,
 * and each holder's tag is the BookItemView that shows a cover, a series title, a check icon and a
 * tag icon. init() must run first, because it finds mRoot and reads the display and padding.
 * updateMaxBookNumInWood() then works out how many covers fit across the screen and adds or
 * removes holders to match. The column-indexed setters find the item through the holder's tag.
 * clean() frees cover bitmaps and hides every holder, but keeps the holders in place.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

/** A view class to lay out a single line of bookshelf. */
public class BookGridLineView extends LinearLayout {

    /**
     * Called with the item's contents id and the item view itself when the item's selector overlay
     * is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(String contentsId, View parentView);
    }

    /** The view for each book. */
    public static class BookItemView extends RelativeLayout {
        private String mContentsId;

        private String mSeriesTitle;

        private OnItemClickListener mListener;

        private Bitmap mBitmap;

        private final TextView mTxtSeriesTitle;

        private final ImageView mCover;

        private final ImageView mCheckIcon;

        private final ImageView mTagIcon;

        /**
         * Inflates the cover layout into this view and keeps its child views. The click handler
         * goes on the selector overlay, so a tap anywhere over the cover reaches it.
         */
        BookItemView(Context context) {
            super(context);

            LayoutInflater inflater =
                    (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.shelf_cover_grid, this);

            mCover = (ImageView) findViewById(R.id.cover);
            mCheckIcon = (ImageView) findViewById(R.id.check_icon);
            mTagIcon = (ImageView) findViewById(R.id.tag_icon);
            mTxtSeriesTitle = (TextView) findViewById(R.id.cover_series_text);
            View selector = findViewById(R.id.cover_selector);
            selector.setVisibility(View.VISIBLE);
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before both a listener and a contents id have been set is ignored.
                    if (mListener != null && mContentsId != null) {
                        mListener.onItemClick(mContentsId, BookItemView.this);
                    }
                }
            });
        }

        /**
         * Set visible/invisible the series title display.
         * 
         * @param isShow true is visible, false is invisible.
         */
        public void enableSeriesTitle(boolean isShow) {

            // INVISIBLE rather than GONE, so the title still keeps its space in the item's layout.
            if (!isShow) {
                mTxtSeriesTitle.setVisibility(View.INVISIBLE);
            } else {
                mTxtSeriesTitle.setVisibility(View.VISIBLE);
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
        }

        /**
         * The bitmap is kept so freeBitmap() can recycle it; setImageResource() does not clear
         * this reference.
         */
        public void setImageBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            mCover.setImageBitmap(bitmap);
        }

        public void setImageResource(int resId) {
            mCover.setImageResource(resId);
        }

        public void setContentsId(String cid) {
            mContentsId = cid;
        }

        public void setSeriesTitle(String title) {
            mSeriesTitle = title;
            mTxtSeriesTitle.setText(mSeriesTitle);
        }

        /**
         * The check icon is shown or removed with GONE. The tag icon shows one state, and finished
         * reading wins over bookmark: with both true the finish tag appears, and with neither it
         * is hidden. Visibility is only changed when it differs from the current value.
         */
        public void updateIcon(boolean isChecked, boolean isFinishReading,
                boolean hasBookmark) {

            mCheckIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mCheckIcon.setImageResource((R.drawable.option_shelf_chk_filled));

            if (isFinishReading) {
                if (mTagIcon.getVisibility() != View.VISIBLE) {
                    mTagIcon.setVisibility(View.VISIBLE);
                }
                mTagIcon.setImageResource((R.drawable.common_tag_finish));
            } else if (hasBookmark) {
                if (mTagIcon.getVisibility() != View.VISIBLE) {
                    mTagIcon.setVisibility(View.VISIBLE);
                }
                mTagIcon.setImageResource((R.drawable.common_tag_bookmark));
            } else if (mTagIcon.getVisibility() != View.INVISIBLE) {
                mTagIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The drawable is detached before recycling, so the ImageView is not left holding a
         * recycled bitmap.
         */
        public void freeBitmap() {
            mCover.setImageDrawable(null);
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    /**
     * -1 means the title height has not been measured yet; once measured, the value is reused for
     * every column in this row.
     */
    private int mSeriesTitleHeight = -1;

    /**
     * The number of column holders now in mRoot; setMaxBookNumInWood() compares the new count
     * against it.
     */
    private int mMaxBookNumInWood = 0;

    /**
     * Row index for this view; reads and writes are synchronized on this view.
     */
    private int mLine;

    private int mLinePadding;

    private float mBookWidth;

    private float mBookHeight;

    private float mBookMarginBottom;

    /**
     * Supplies the screen width used to work out the column count.
     */
    private Display mDisplay;

    /**
     * Holder children, where a child's index equals its column number.
     */
    private LinearLayout mRoot;

    private View mSearchResultNone;

    public BookGridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before any column method, because they all go through mRoot. Padding is
     * applied only on the right side of the row.
     */
    public void init(float bookWidth, float bookHeight, float bookMarginBottom) {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        mLinePadding = getContext().getResources().getDimensionPixelSize(
                R.dimen.shelf_cover_grid_margin_left);

        mBookWidth = bookWidth;
        mBookHeight = bookHeight;
        mBookMarginBottom = bookMarginBottom;

        mRoot = (LinearLayout) findViewById(R.id.shelf_book_gridline);
        mRoot.setPadding(0, 0, mLinePadding, 0);
        mSearchResultNone = findViewById(R.id.shelf_search_result_none);
    }

    /**
     * The column must be below the current holder count, or getChildAt() returns null here.
     */
    public void setOnItemClickListener(int column, OnItemClickListener listener) {
        BookItemView view = (BookItemView) mRoot.getChildAt(column).getTag();
        view.setOnItemClickListener(listener);
    }

    /**
     * get the number of line.
     * 
     * @return line number
     */
    public synchronized int getLine() {
        return mLine;
    }

    /**
     * set the number of line.
     * 
     * @param line line number
     */
    public synchronized void setLine(final int line) {
        mLine = line;
    }

    /**
     * update the max number of publications in a wood shelf.
     * 
     * @return max number in a wood
     */
    public int updateMaxBookNumInWood() {
        // Float division is truncated to whole books: with a 1080 px display, 20 px padding and
        // 200 px book width, (1080 - 20) / 200 = 5.3, giving 5 columns.
        int maxBookNumInWood =
                (int) ((mDisplay.getWidth() - mLinePadding) / mBookWidth);
        setMaxBookNumInWood(maxBookNumInWood);

        return maxBookNumInWood;
    }

    private void setMaxBookNumInWood(int maxBookNumInWood) {
        // The count is unchanged, so the existing holders and their bitmaps are kept.
        if (mMaxBookNumInWood == maxBookNumInWood) {
            return;
        }

        // Growing appends holders for the new columns only. Shrinking removes holders from the end
        // after freeing their bitmaps: for example, going from 5 to 3 removes indices 4 and then
        // 3.
        if (mMaxBookNumInWood < maxBookNumInWood) {
            for (int i = mMaxBookNumInWood; i < maxBookNumInWood; i++) {
                mRoot.addView(createBookView(i));
            }
        } else {
            // Counts down so removing a child does not shift the index of the next one to remove.
            for (int i = mMaxBookNumInWood - 1; i >= maxBookNumInWood; i--) {
                View holder = mRoot.getChildAt(i);
                BookItemView view = (BookItemView) holder.getTag();
                view.freeBitmap();
                mRoot.removeView(holder);
            }
        }

        mMaxBookNumInWood = maxBookNumInWood;
    }

    /**
     * Builds one column holder. Its weight of 1 lets the holders share the row width equally, and
     * the item inside is centred at the book size. The holder starts INVISIBLE until content is
     * assigned.
     */
    private View createBookView(int column) {
        LinearLayout holder = new LinearLayout(getContext());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        holder.setLayoutParams(params);
        holder.setGravity(Gravity.CENTER_HORIZONTAL);

        BookItemView book = new BookItemView(getContext());
        LinearLayout.LayoutParams bookParams =
                new LinearLayout.LayoutParams((int) (mBookWidth),
                        (int) (mBookHeight));
        bookParams.gravity = Gravity.CENTER_HORIZONTAL;
        book.setLayoutParams(bookParams);

        // The tag is the only link from a holder to its item; every column accessor relies on it.
        holder.setTag(book);
        holder.addView(book);
        holder.setVisibility(View.INVISIBLE);
        return holder;
    }

    /**
     * The series title is shown only on the series shelf. The item's height grows by the bottom
     * margin, and the margin shrinks by the title height: with height 300, margin 40 and a 24 px
     * title, the item is 340 high with a 16 px bottom margin. An out-of-range column does nothing.
     */
    public void updateLineViewLayout(int column) {
        BookItemView itemView = getItemView(column);

        if (itemView != null) {

            if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                itemView.enableSeriesTitle(true);
            } else {
                itemView.enableSeriesTitle(false);
            }

            int titleHeight = getSeriesTitleHeight(itemView);
            LinearLayout.LayoutParams bookParams =
                    new LinearLayout.LayoutParams((int) mBookWidth,
                            (int) (mBookHeight + mBookMarginBottom));
            bookParams.setMargins(0, 0, 0,
                    (int) mBookMarginBottom - titleHeight);
            bookParams.gravity = Gravity.CENTER_HORIZONTAL;
            itemView.setLayoutParams(bookParams);
        }
    }

    /**
     * getChildAt() returns the holder, and findViewById() searches its descendants, including the
     * inflated cover layout.
     */
    public ProgressBar getProgressBar(int column) {
        ProgressBar progressBar =
                (ProgressBar) mRoot.getChildAt(column).findViewById(
                        R.id.shelf_cover_progress_bar);
        return progressBar;
    }

    public ImageView getCoverView(int column) {
        ImageView cover =
                (ImageView) mRoot.getChildAt(column).findViewById(R.id.cover);
        return cover;
    }

    /**
     * Unlike setContentsId(), this and the image setters ignore a column that has no holder.
     */
    public void setVisible(int column, boolean visible) {

        View holder = mRoot.getChildAt(column);
        if (holder != null) {

            holder.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setImageBitmap(int column, Bitmap bitmap) {

        View holder = mRoot.getChildAt(column);
        if (holder != null) {

            BookItemView view = (BookItemView) holder.getTag();
            view.setImageBitmap(bitmap);

        }
    }

    /**
     * Only the resource path makes the holder visible; setImageBitmap() leaves visibility to
     * setVisible().
     */
    public void setImageResource(int column, int resId) {
        View holder = mRoot.getChildAt(column);
        if (holder != null) {

            BookItemView view = (BookItemView) holder.getTag();
            view.setImageResource(resId);
            holder.setVisibility(View.VISIBLE);
        }
    }

    public void setContentsId(int column, String cid) {
        BookItemView view = (BookItemView) mRoot.getChildAt(column).getTag();
        view.setContentsId(cid);
    }

    public void setSeriesTitle(int column, String title) {
        BookItemView view = (BookItemView) mRoot.getChildAt(column).getTag();
        view.setSeriesTitle(title);
    }

    public void update(int column, boolean isChecked, boolean isFinishReading,
            boolean hasBookmark) {

        BookItemView view = (BookItemView) mRoot.getChildAt(column).getTag();

        view.updateIcon(isChecked, isFinishReading, hasBookmark);

    }

    /**
     * The contents id and title stay on each item; only the bitmaps, listeners and visibility are
     * reset.
     */
    public void clean() {
        int childCount = mRoot.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View holder = mRoot.getChildAt(i);
            BookItemView view = (BookItemView) holder.getTag();
            view.freeBitmap();
            view.setOnItemClickListener(null);

            holder.setVisibility(View.INVISIBLE);
        }
    }

    public View getItemHolder(int column) {
        return mRoot.getChildAt(column);
    }

    /**
     * Returns null for a column beyond the current holder count.
     */
    public BookItemView getItemView(int column) {
        View holder = mRoot.getChildAt(column);
        return holder == null ? null : (BookItemView) holder.getTag();
    }

    /**
     * GONE, so the empty-result view takes no space when hidden.
     */
    public void setSearchResultNone(boolean visible) {
        int visibility = (visible ? View.VISIBLE : View.GONE);
        mSearchResultNone.setVisibility(visibility);
    }

    /**
     * get Series title height.
     * 
     * @param bookItemView the book item view.
     * @return the Series title height.
     */
    private int getSeriesTitleHeight(BookItemView bookItemView) {
        if (mSeriesTitleHeight < 0) {
            bookItemView.measure(
                    View.MeasureSpec.makeMeasureSpec((int) mBookWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) mBookHeight, View.MeasureSpec.EXACTLY));
            bookItemView.layout(0, 0, (int) mBookWidth, (int) mBookHeight);
            TextView seriesTitle =
                    (TextView) bookItemView.findViewById(R.id.cover_series_text);
            mSeriesTitleHeight = seriesTitle.getHeight();
        }

        return mSeriesTitleHeight;
    }
}
