/*
 * Connects a book whose layout is done by a PreanalyzingRenderer, held in mRenderer, to the
 * reader's Book interface. Sheet sizing, pagination and lifecycle calls are forwarded to that
 * renderer. paginate runs the subclass's analyze first and wraps the book in an
 * IBunkoPaginatedContent only after that, so the renderer's page count must be valid whenever
 * analyze returns true. By default, page references are Integer page numbers, and the progression
 * direction comes from the global Config's BookInfo entry.
 */
package com.talbeza.android.nfbookreader.ibunko;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;

import java.io.Serializable;

public abstract class IBunkoBook<R extends PreanalyzingRenderer> extends Book {
    /**
     * Must be assigned before setSheetSize or paginate is used, because those methods dereference
     * it without a check; the lifecycle forwarders below skip the call while it is null.
     */
    public R mRenderer;
    protected final String mFilePath;

    public IBunkoBook(String filePath) {
        mFilePath = filePath;
    }

    /**
    * 横長の場合は左右見開きとして、1ページ分の幅を半分にしてレンダラに設定する。
    */
    @Override
    public boolean setSheetSize(int width, int height) {
        // The third argument is true only for a portrait sheet, which gives one full-width page. A
        // landscape or square sheet is halved into a spread, e.g. 1600x1000 gives each page
        // 800x1000.
        return width < height
            ? mRenderer.setSize(width, height, true)
            : mRenderer.setSize(width / 2, height, false);
    }

    @Override
    public PaginatedContent paginate(TaskBroker<Serializable,?> taskBroker) {
        // The content is built only after analysis because its constructor reads the renderer's
        // page count; a failed analysis returns null, which callers must handle.
        return this.analyze(taskBroker) == false ? null : new IBunkoPaginatedContent<R>(this);
    }

    public PageProgressionDirection getPageProgressionDirection() {
        // With no BookInfo the direction is left-to-right. TO_LEFT also maps to LEFT_TO_RIGHT, and
        // any other page direction maps to RIGHT_TO_LEFT.
        BookInfo bookInfo = (BookInfo) Config.getInstance().get("BookInfo");
        if (bookInfo == null) {
            return PageProgressionDirection.LEFT_TO_RIGHT;
        } else {
            BookInfo.PageDirection pageDirection = bookInfo.getPageDirection();
            return pageDirection == BookInfo.PageDirection.TO_LEFT ? PageProgressionDirection.LEFT_TO_RIGHT : PageProgressionDirection.RIGHT_TO_LEFT;
        }
    }

    /** @return 目次。目次が存在しない場合は null。 */
    public Index[] getIndexes() { return null; }

    /**
    * このページのレイアウト推奨方向を返す。
    * @param pageNo ページ番号
    * @return レイアウト推奨が無い場合は-1を返す。
    */
    public int getPageOrientation(int pageNo) {
        return -1;
    }

    /**
     * ページナンバーに対応するページ参照オブジェクトを生成して返す。
     *
     * @param pageNo ページ番号
     * @return Serializableのページ参照オブジェクト
     */
    public Serializable getPageReferenceFromNo(int pageNo) {
        // The int is autoboxed to Integer, which getPageNoFromReference unpacks; a subclass that
        // overrides one of the pair must keep the other consistent.
        return pageNo;
    }

    /**
     * ページ参照オブジェクトに対応するページナンバーを返す。
     *
     * @param ref Serializableのページ参照オブジェクト
     * @return ページ番号。Integer以外の場合はInteger.MIN_VALUE。戻り値の範囲チェックはしない
     */
    public int getPageNoFromReference(Serializable ref) {
        if (ref instanceof Integer == false) {
            // Null also lands here, since instanceof is false for null; the sheet lookup then
            // receives MIN_VALUE as the page number.
            return Integer.MIN_VALUE;
        }
        return ((Integer) ref).intValue();
    }

    @Override
    public void finish() {
        if (mRenderer != null) {
            mRenderer.finish();
        }
    }

    @Override
    public void onPause() {
        if (mRenderer != null) {
            mRenderer.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mRenderer != null) {
            mRenderer.onResume();
        }
    }

    @Override
    public void onStop() {
        if (mRenderer != null) {
            mRenderer.onStop();
        }
    }

    @Override
    public void onStart() {
        if (mRenderer != null) {
            mRenderer.onStart();
        }
    }

    /**
     * On success, implementations must leave the renderer's page count set, because paginate then
     * builds one page for each number from 1 through that count.
     */
    public abstract boolean analyze(TaskBroker<Serializable,?> taskBroker);
}
