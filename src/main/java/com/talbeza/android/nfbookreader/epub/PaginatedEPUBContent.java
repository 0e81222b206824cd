package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SheetFactory;
import com.talbeza.android.nfbookreader.rendering.SheetList;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects sheets from chapters as they finish pagination. Requests for a sheet by reference are
 * held until the target chapter is paginated or the page count is fixed.
 */
final class PaginatedEPUBContent extends PaginatedContent implements PaginatedChapter.Callback {

    /**
     * Converts reference represented by Serializable to URI if possible.
     *
     * @param reference may be null
     * @return if reference is a URI then reference. If reference is a String and
     * reference is a valid URI representation then the URI. Otherwise null.
     */
    public static URI toURI(Serializable reference) {
        if (reference instanceof URI) {
            return (URI) reference;
        }
        if (reference instanceof String) {
            try {
                return new URI((String) reference);
            } catch (URISyntaxException e) {
                // not valid as URI
            }
        }
        return null;
    }

    private final PageProgressionDirection mPageProgressionDirection;
    private final List<Chapter> mChapters; // chapters to be rendered and included in the content
    private final List<PaginatedChapter> mPaginatedChapters; // chapters paginated so far
    private final SheetList<EPUBPage> mSheets;
    private final List<TaskBroker<URI, Sheet>> mRequestsSheetForReference = new ArrayList<TaskBroker<URI, Sheet>>();
    private final int mMaxPageCount;
    private final RenderingController mRenderingController;
    private PaginatedChapter mCurrentChapter;

    /**
     * Constructs PaginatedEPUBContent. The content will have no Sheet at its construction
     * and Sheets will be added by chapters.
     * But, if specified list contains no chapter then the page count is fixed at once.
     *
     * @throws AssertionError if PageProgressionDirection.values() gets new enumerator
     */
    public PaginatedEPUBContent(PageProgressionDirection directionHint, List<Chapter> chapters,
                                int maxPageCount, RenderingController renderingController,
                                boolean transparentDummy) {
        // Zero or a negative value means no limit. The count check in addPages can never reach
        // Integer.MAX_VALUE.
        if (maxPageCount <= 0) {
            maxPageCount = Integer.MAX_VALUE;
        }
        mPageProgressionDirection = directionHint;
        final SheetFactory.StandardSheetFactory nonEpubSheetFactory = new SheetFactory.StandardSheetFactory(
                isLeftToRight(directionHint), transparentDummy);
        mSheets = new SheetList<EPUBPage>(new EPUBSheetFactory(nonEpubSheetFactory));
        mChapters = chapters;
        mPaginatedChapters = new ArrayList<PaginatedChapter>(chapters.size());
        mMaxPageCount = maxPageCount;
        mRenderingController = renderingController;
        mSheets.setNewSheetListener(new SheetList.NewSheetListener<EPUBPage>() {
            @Override
            public void newSheetAdded(SheetList<EPUBPage> sheetList, Sheet newSheet) {
                PaginatedContent.ChangeListener listener = getChangeListener();
                if (listener != null) {
                    listener.newSheetAdded(PaginatedEPUBContent.this, newSheet);
                }
            }
        });
        // With no chapters, addChapterAtHead/Tail is never called, so both ends must be fixed
        // here. Otherwise pageCountIsFixed never turns true and reference requests wait forever.
        if (chapters.isEmpty()) {
            // nothing to paginate
            fixPageCount(true, true);
        }
    }

    /**
     * Judge whether direction descripted in the parameter is from left to right or not.
     *
     * @param direction a PageProgressionDirection value other than non-deterministic
     * @return whether specified direction is from left to right or not
     * @throws AssertionError if the parameter is a non-deterministic direction.
     */
    private static boolean isLeftToRight(PageProgressionDirection direction) {
        // TOP_TO_BOTTOM lays out sheets like LEFT_TO_RIGHT.
        switch (direction) {
            case LEFT_TO_RIGHT:
            case TOP_TO_BOTTOM:
                return true;

            case RIGHT_TO_LEFT:
                return false;

            default:
                throw new AssertionError();
        }
    }

    @Override
    public Sheet getSheetForPageNo(int pageNo) {
        return mSheets.getSheetForPageNo(pageNo);
    }

    @Override
    public Sheet getSheetForReference(Serializable reference) {
        throw new UnsupportedOperationException();
    }

    public void requestSheetForReference(TaskBroker<URI, Sheet> request) {
        // A request that cannot be resolved yet is queued. It is retried after every added chapter
        // and when the page count is fixed.
        if (!handleRequestSheetForReference(request)) {
            mRequestsSheetForReference.add(request);
        }
    }

    public void handleAllRequestsSheetForReference() {
        if (!mRequestsSheetForReference.isEmpty()) {
            Iterator<TaskBroker<URI, Sheet>> ite = mRequestsSheetForReference.iterator();
            while (ite.hasNext()) {
                TaskBroker<URI, Sheet> request = ite.next();
                // Only resolved requests leave the queue; the rest wait for the next retry.
                if (handleRequestSheetForReference(request)) {
                    ite.remove();
                }
            }
        }
    }

    /**
     * @return true just if request is handled
     */
    public boolean handleRequestSheetForReference(final TaskBroker<URI, Sheet> request) {
        boolean handled = true;
        URI reference = request.getParameter();
        // The chapter is looked up by the reference without its fragment. The fragment is resolved
        // by the paginated chapter below.
        final URI sheetUri = Utils.removeFragment(reference);
        int chapterIndex = Utils.indexOfChapter(sheetUri, mChapters);
        if (chapterIndex < 0) {
            request.setResult(null); // no such chapter in this paginated content
        } else {
            int paginatedIndex = Utils.indexOfPaginatedChapter(sheetUri, mPaginatedChapters);
            // Returning false keeps the request queued. Once both ends are fixed, the chapter can
            // never arrive, so the result becomes null.
            if (paginatedIndex < 0) { // no such chapter has been paginated
                if (mSheets.pageCountIsFixed()) {
                    request.setResult(null); // paginated content is done
                } else {
                    // pagination still in progress
                    handled = false;
                }
            } else {
                PaginatedChapter paginated = mPaginatedChapters.get(paginatedIndex);
                final String encodedFragment = reference.getRawFragment(); // may be null
                final String decodedFragment = reference.getFragment(); // may be null
                // Both raw and decoded fragments are passed. The callback may fire later, and a
                // null page gives a null sheet.
                paginated.requestPageForFragment(encodedFragment, decodedFragment,
                        new ResultCallback<EPUBPage>() {
                            @Override
                            public void receiveResult(EPUBPage page) {
                                request.setResult(getSheet(page));
                            }

                            private Sheet getSheet(EPUBPage page) {
                                return (page == null ?
                                        null : PaginatedEPUBContent.this.getSheetForPageNo(page.getPageNo()));
                            }
                        });
            }
        }
        return handled;
    }

    @Override
    public PageNoManager getPageNoManager() {
        return mSheets;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    @Override
    public List<Index> getIndexList(TaskBroker<?, ?> cancelFlag) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param chapter must be added to the head of chapters previously added to this instance
     */
    public void addChapterAtHead(PaginatedChapter chapter) {
        // Index 0 keeps mPaginatedChapters in reading order. Pages go in last-first, and requests
        // are retried last because getSheet needs the pages already in mSheets.
        mPaginatedChapters.add(0, chapter);
        addPages(chapter.descendingIterator());
        updateChaptersToPreload();
        handleAllRequestsSheetForReference();
    }

    /**
     * @param chapter must be added to the tail of chapters previously added to this instance
     */
    public void addChapterAtTail(PaginatedChapter chapter) {
        // Pages must be in mSheets before queued requests are retried, since results are looked up
        // by page number.
        mPaginatedChapters.add(chapter);
        addPages(chapter.iterator());
        updateChaptersToPreload();
        handleAllRequestsSheetForReference();
    }

    private void addPages(Iterator<EPUBPage> iterator) {
        while (iterator.hasNext()) {
            // The check comes before next(), so pages past the limit are dropped. Example: max 100
            // and 98 pages so far; a 5-page chapter adds 2, then both ends are fixed.
            if (mSheets.getPageCountIncludingPending() >= mMaxPageCount) {
                fixPageCount(true, true);
                break;
            }
            EPUBPage page = iterator.next();
            mSheets.add(page, page.getLogicalPageSide());
        }
    }

    /**
     * @see SheetList#fixHead()
     * @see SheetList#fixTail()
     */
    public void fixPageCount(boolean fixHead, boolean fixTail) {
        if (fixHead) {
            // An end that is already fixed clears its flag, so a repeated call notifies nobody.
            if (mSheets.minPageNoIsFixed())
                fixHead = false;
            else
                mSheets.fixHead();
        }
        if (fixTail) {
            if (mSheets.maxPageNoIsFixed())
                fixTail = false;
            else
                mSheets.fixTail();
        }

        if (fixHead || fixTail) {
            // Queued requests for chapters never paginated now resolve to null instead of waiting.
            if (mSheets.pageCountIsFixed()) {
                // no more requests are accepted
                handleAllRequestsSheetForReference();
            }
            PaginatedContent.ChangeListener listener = getChangeListener();
            if (listener != null) {
                listener.pageCountFixed(this);
                // Fixing the head reports every existing sheet as changed, not only new ones.
                if (fixHead) {
                    for (Sheet sheet : mSheets) {
                        listener.sheetContentChanged(this, sheet);
                    }
                }
            }
        }
    }

    @Override
    public int getFixedMinPageNo() {
        // Integer.MIN_VALUE means the minimum page number is not fixed yet.
        return mSheets.minPageNoIsFixed() ? mSheets.getMinPageNo() : Integer.MIN_VALUE;
    }

    @Override
    public void chapterContentChanged(PaginatedChapter chapter) {
        PaginatedContent.ChangeListener listener = getChangeListener();
        if (listener != null) {
            int pageNoMin = chapter.getFirstPage().getPageNo();
            int pageNoMax = chapter.getLastPage().getPageNo();
            for (Sheet sheet : mSheets) {
                // Reports sheets whose page range overlaps the chapter's. Example: sheet 4–5 and
                // chapter 5–9 share page 5, so a sheet straddling a chapter boundary is refreshed.
                if (sheet.getMinPageNo() <= pageNoMax && sheet.getMaxPageNo() >= pageNoMin) {
                    listener.sheetContentChanged(this, sheet);
                }
            }
        }
    }

    /**
     * Update the chapters to preload based on current chapter.
     *
     * @param chapter must have be added by addChapterAtHead() or addChapterAtTail() before
     */
    @Override
    public void setCurrentChapter(PaginatedChapter chapter) {
        mCurrentChapter = chapter;
        updateChaptersToPreload();
    }

    private void updateChaptersToPreload() {
        // -1 when mCurrentChapter is null or not yet added. The preload list is then left
        // unchanged.
        int currentIndex = mPaginatedChapters.indexOf(mCurrentChapter);
        if (currentIndex >= 0) {
            List<PaginatedChapter> chaptersToPreload = new ArrayList<PaginatedChapter>(4);
            // Order is current, next, previous, then the one after next. That is at most 4
            // entries, matching the capacity.
            Utils.getAndAddIfValidIndex(mPaginatedChapters, currentIndex, chaptersToPreload);
            // add chapters preceding or following current chapter
            Utils.getAndAddIfValidIndex(mPaginatedChapters, currentIndex + 1, chaptersToPreload);
            Utils.getAndAddIfValidIndex(mPaginatedChapters, currentIndex - 1, chaptersToPreload);
            // chapter following next chapter
            Utils.getAndAddIfValidIndex(mPaginatedChapters, currentIndex + 2, chaptersToPreload);

            mRenderingController.setChaptersToPreload(chaptersToPreload);
        }
    }

}
