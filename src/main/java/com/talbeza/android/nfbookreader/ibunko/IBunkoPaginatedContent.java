/*
 * Turns an analyzed IBunkoBook into a list of sheets. The constructor picks the progression
 * direction from BookInfo, creates a SheetList with a StandardSheetFactory for that direction, and
 * adds one RendererBackedPage per renderer page, each tagged with its logical side. Lookups by
 * page number or by serialized reference, and page-number management, all go through that single
 * SheetList. The renderer must already be analyzed, since the page count and each page's side are
 * read once during construction.
 */
package com.talbeza.android.nfbookreader.ibunko;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SheetFactory;
import com.talbeza.android.nfbookreader.rendering.SheetList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IBunkoPaginatedContent<R extends PreanalyzingRenderer> extends PaginatedContent {
    private final IBunkoBook<R> mBook;
    private final SheetList<RendererBackedPage<R>> mSheets;

    public IBunkoPaginatedContent(IBunkoBook<R> book) {
        boolean isLeftToRight;
        {
            // This runs before mBook is set, which works because getPageProgressionDirection reads
            // only Config and no fields.
            final PageProgressionDirection direction = getPageProgressionDirection();
            switch (direction) {
            case LEFT_TO_RIGHT:
                isLeftToRight = true;
                break;
            case RIGHT_TO_LEFT:
                isLeftToRight = false;
                break;
            default:
                // Any direction other than the two handled values is rejected.
                throw new IllegalArgumentException("direction=" + direction);
            }
        }

        mBook = book;
        mSheets = new SheetList<RendererBackedPage<R>>(new SheetFactory.StandardSheetFactory(isLeftToRight, false));
        addPages(mSheets, book);
    }

    private static <R extends PreanalyzingRenderer> void addPages(
        SheetList<? super RendererBackedPage<R>> list, IBunkoBook<R> book
    ) {
        // Only page 1 can be forced into a spread; with BookInfo missing it never is, otherwise
        // getFirstPageSpread decides. Config is read on each call, so a changed setting affects
        // the next page-type query.
        final RendererBackedPage.Callback callback = new RendererBackedPage.Callback() {
            // 1ページ目のみ、BookInfoの設定に従って見開き表示する。
            public boolean spreadIfPossible(int pageNo) {
                if (pageNo != 1) { return false; }
                BookInfo bookInfo = (BookInfo) Config.getInstance().get("BookInfo");
                return (bookInfo == null) ? false : bookInfo.getFirstPageSpread();
            }
        };

        final R renderer = book.mRenderer;
        final int pageCount = renderer.getPageCount();
        // Pages are numbered from 1, so a count of 0, or -1 before analysis, adds nothing. Each
        // page's side comes from the renderer's page-type cache, e.g. a FORWARD page 2 is added as
        // RECTO.
        for (int pageNo = 1; pageNo <= pageCount; ++pageNo) {
            RendererBackedPage<R> page = new RendererBackedPage<R>(pageNo, book, callback);
            list.add(page, page.getPageSide());
        }
        // Both ends are fixed only after the last page has been added.
        list.fixHead();
        list.fixTail();
    }

    @Override
    public final Sheet getSheetForPageNo(int pageNo) {
        return mSheets.getSheetForPageNo(pageNo);
    }

    @Override
    public Sheet getSheetForReference(Serializable reference) {
        // An unrecognized reference becomes Integer.MIN_VALUE here and is passed to the sheet list
        // unchanged.
        final int pageNo = mBook.getPageNoFromReference(reference);
        return getSheetForPageNo(pageNo);
    }

    @Override
    public final PageNoManager getPageNoManager() {
        return mSheets;
    }

    @Override
    public final PageProgressionDirection getPageProgressionDirection() {
        // Uses the same mapping as IBunkoBook.getPageProgressionDirection. Sheet pairing uses this
        // version and page sides use the book's, so the two must be kept in step.
        BookInfo bookInfo = (BookInfo) Config.getInstance().get("BookInfo");
        if (bookInfo == null) {
            return PageProgressionDirection.LEFT_TO_RIGHT;
        } else {
            BookInfo.PageDirection pageDirection = bookInfo.getPageDirection();
            return pageDirection == BookInfo.PageDirection.TO_LEFT ? PageProgressionDirection.LEFT_TO_RIGHT : PageProgressionDirection.RIGHT_TO_LEFT;
        }
    }

    @Override
    public List<Index> getIndexList(TaskBroker<?,?> taskBroker) {
        Index[] indexes = mBook.getIndexes();
        // A null or empty array becomes the immutable empty list; otherwise a new ArrayList copy
        // is returned, so the book's array is not exposed.
        if (indexes == null || indexes.length == 0) {
            return Collections.emptyList();
        }
        List<Index> list = new ArrayList<Index>(indexes.length);
        Collections.addAll(list, indexes);
        return list;
    }
}
