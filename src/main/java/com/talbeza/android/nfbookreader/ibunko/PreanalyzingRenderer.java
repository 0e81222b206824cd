/*
 * Base class for renderers that must analyze a book before pages can be laid out. analyze sets
 * mPageCount and may build mPageType through makeSpreadCheckCache. That method walks the pages in
 * order and gives each a forward or backward side, based on the previous page's type and the
 * BookInfo layout settings. getPageType answers from that cache and reports UNKNOWN until the
 * cache exists or when the page number is out of range.
 */
package com.talbeza.android.nfbookreader.ibunko;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Renderer;
import com.talbeza.android.nfbookreader.TaskBroker;

import java.io.Serializable;

public abstract class PreanalyzingRenderer extends Renderer {
    /** 前処理(analyze)後に有効な値に設定される */
    protected int mPageCount = -1;

    // スプレッド解析結果キャッシュ
    protected PageType[] mPageType = null;

    /** 開いている本のページ数を返す。解析前は-1である */
    public int getPageCount() {
        return mPageCount;
    }

    /**
    * スプレッド判定メソッド
    *
    * @param ix ページのインデックス(0始まり)
    * @param previousPageType 直前ページのタイプ
    * @return このページのタイプ
    */
    protected PageType checkTwoPageSpreadImage(int ix, PageType previousPageType) {
        BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        // Without BookInfo, the defaults are isLeftPageEven true and isMigitoji false; isMigitoji
        // is true for any page direction other than TO_LEFT.
        boolean isLeftPageEven = true;
        boolean isMigitoji = false;
        if (bookInfo != null) {
            isLeftPageEven = (bookInfo.getLayoutRotate() == BookInfo.PageLayout.EVEN);
            isMigitoji = (bookInfo.getPageDirection() != BookInfo.PageDirection.TO_LEFT);
        }
        if (ix == 0) {
            // The first page depends only on the settings. With no BookInfo, false != true, so it
            // is FORWARD.
            return (isMigitoji == isLeftPageEven) ? PageType.BACKWARD : PageType.FORWARD;
        }
        // A second page that follows a SPREAD first page takes its side from isLeftPageEven alone.
        if ((ix == 1) && (previousPageType == PageType.SPREAD)) {
            return isLeftPageEven ? PageType.BACKWARD : PageType.FORWARD;
        }
        // Otherwise the sides alternate: BACKWARD follows FORWARD or SPREAD, and FORWARD follows
        // anything else, e.g. FORWARD, BACKWARD, FORWARD.
        return ((previousPageType == PageType.FORWARD) || (previousPageType == PageType.SPREAD)) ? PageType.BACKWARD : PageType.FORWARD;
    }

    /**
    * ページタイプキャッシュを生成する
    *
    * @param startupPageType 先頭ページのタイプ
    * @return キャッシュ
    */
    protected PageType[] makeSpreadCheckCache(PageType startupPageType) {
        // Requires mPageCount of at least 1; with 0 the write to index 0 throws, and with -1 the
        // allocation throws.
        mPageType = new PageType[mPageCount];
        mPageType[0] = checkTwoPageSpreadImage(0,startupPageType);
        for ( int ix=1; ix < mPageCount; ix++ ) {// ２ページ目以降は残りのキャッシュを生成する。
            mPageType[ix] = checkTwoPageSpreadImage(ix,mPageType[ix-1]);
        }
        return mPageType;
    }

    @Override
    public PageType getPageType(int page, boolean spreadIfPossible) {
        if (mPageType == null) {
            return PageType.UNKNOWN;
        }
        // Converts the 1-based page number to a cache index, e.g. page 1 reads mPageType[0].
        page--;
        if ((page < 0) || (page >= mPageCount)) {
            return PageType.UNKNOWN;
        }
        // For any in-range page, a true spreadIfPossible overrides the cached type.
        return spreadIfPossible ? PageType.SPREAD : mPageType[page];
    }

    /**
    * 本の解析を行う。
    * @param taskBroker タスクブローカー
    * @return 成否
    */
    public abstract boolean analyze(TaskBroker<Serializable,?> taskBroker);
}
