/*
 * Page view for these books that sets the minimum zoom scale, decides whether zoom stays fixed,
 * and passes the book info to a registered listener when background analysis finishes. BookInfo is
 * read from the global Config once, in the constructor, so the listener gets that snapshot and
 * never sees a later replacement of the Config entry.
 */
package com.talbeza.android.nfbookreader.ibunko;

import android.content.Context;

import com.talbeza.android.ibunko.BookImage;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookPdf;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.StaticConfig;

public class IBunkoPageView extends PageView {
    private BookInfo mBookInfo; // 解析完了時にリスナーへ通知するため
    private BookInfoUpdateListener mBookInfoUpdateListener = null;

    public IBunkoPageView(Context context) {
        super(context);
        // 最小縮小倍率を設定する
        setMinDynamicScale(StaticConfig.MIN_SCALE_FACTOR);
        mBookInfo = (BookInfo) Config.getInstance().get("BookInfo");
    }

    @Override
    protected void onBackgroundAnalysisFinished() {
        // 解析完了をリスナーに通知する
        if (mBookInfoUpdateListener != null) {
            // The value passed may be null if Config held no BookInfo when the view was
            // constructed.
            mBookInfoUpdateListener.bookInfoUpdated(mBookInfo);
        }
    }

    @Override
    protected boolean isFixZoomRate() {
        // 固定表示設定が有効で、画像またはPDFの本の場合のみ固定表示
        boolean fix = Config.getInstance().GBool("disp_fix_zoom", false);
        // Zoom is fixed only when disp_fix_zoom is set (default false) and the book is a BookImage
        // or BookPdf; any other book type turns it off.
        if (fix == true) {
            Book book = getBook();
            if ((book instanceof BookImage) || (book instanceof BookPdf)) {
                fix = true;
            } else {
                fix = false;
            }
        }
        return fix;
    }

    public BookInfoUpdateListener getBookInfoUpdateListener() {
        return mBookInfoUpdateListener;
    }

    public void setBookInfoUpdateListener(BookInfoUpdateListener listener) {
        mBookInfoUpdateListener = listener;
    }

    public interface BookInfoUpdateListener {
        void bookInfoUpdated(BookInfo bookInfo);
    }
}
