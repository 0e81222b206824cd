/*
 * Paginates the book's chapter list outward from a start chapter, alternating forward and
 * backward, and collects every result into one PaginatedEPUBContent. proceedToNextChapter picks
 * the next chapter and posts to a handler on the WebView thread. paginateCurrentChapter either
 * builds a one-page fixed-layout chapter at once or asks the rendering controller for a summary,
 * whose callback builds the chapter and loops back. Page numbers and sides of each new chapter are
 * derived from the content's current outermost pages. The result proxy is published once the
 * content has pages, and cancellation or a missing summary ends the chain.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 章一覧を開始位置から前後に順に paginate して PaginatedEPUBContent を作成する Paginator
 */
final class StandardPaginator extends Paginator {
    private static final boolean ALLOW_LAZY_PAGINATION = true;

    // WebView スレッド上で現在の章 (mCurrentLayout) を paginate するハンドラ
    private final Handler mChapterHandler = new Handler(RenderingController.getWebViewThreadLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message carries nothing; each message runs one step for whatever chapter
            // mCurrentLayout holds, so proceedToNextChapter sets the layout before sending.
            paginateCurrentChapter();
        }
    };
    /**
     * Fixes the visiting order and tells, through its last movement, whether the current chapter
     * is appended after the content or prepended before it.
     */
    private final ScatteringListIterator<Chapter> mChapterIterator;

    // paginate 済みの章を保持するコンテンツ
    private PaginatedEPUBContent mContent;

    // ページ送り方向（横書きの場合は左から右、縦書きの場合は右から左）
    private PageProgressionDirection mPageProgressionDirection;

    // paginate 中の章のレイアウト
    private ChapterLayout mCurrentLayout;

    // ページ送り方向が決定すると、ページネーションの種類も決定される
    private PaginationType mInferredPaginationType;

    // mContent の先頭・末尾のページ
    // 次に paginate する章のページ番号・ページ側を計算するために使用する
    private EPUBPage mFirstPage;
    private EPUBPage mLastPage;

    /**
     * The iterator starts at the chapter named by the start reference. When a preferred direction
     * is given, the direction and pagination type are fixed here; otherwise they wait for the
     * first chapter.
     */
    protected StandardPaginator(Starter starter) {
        super(starter);
        int startIndex = computeStartIndex(starter);
        mChapterIterator = new ScatteringListIterator<>(mChapters, startIndex);

        maybeDecidePageProgressionDirection();
    }

    private static int computeStartIndex(Starter starter) {
        int startIndex = 0;
        // A start reference is used only when maxPageCount is zero or less. An unparsable
        // reference, or one matching no chapter, falls back to index 0.
        if (starter.maxPageCount <= 0 && starter.startReference != null) {
            URI startURI;
            try {
                startURI = new URI(starter.startReference);
            } catch (URISyntaxException e) {
                return startIndex;
            }
            // The fragment is dropped so that, for example, "text/ch2.xhtml#sec1" matches the
            // chapter "text/ch2.xhtml".
            startURI = Utils.removeFragment(startURI);
            startIndex = Utils.indexOfChapter(startURI, starter.chapters);
            if (startIndex < 0) {
                startIndex = 0;
            }
        }
        return startIndex;
    }

    private void maybeDecidePageProgressionDirection() {
        // With no preference, both fields stay null until maybeSetPageProgressionDirection sees
        // the first chapter.
        if (mPreferredDirection == null) {
            return;
        }
        switch (mPreferredDirection) {
        case LEFT_TO_RIGHT:
            mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            mInferredPaginationType = PaginationType.TOP_TO_BOTTOM;
            break;
        case RIGHT_TO_LEFT:
            mPageProgressionDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            mInferredPaginationType = PaginationType.RIGHT_TO_LEFT;
            break;
        default:
            // 何もしない：ページ送り方向は最初の章の内容から決定する
            break;
        }
    }

    /**
     * Only the call made while the direction is still unset has any effect, so later chapters
     * never change it; horizontal text gives left-to-right, vertical gives right-to-left.
     */
    private void maybeSetPageProgressionDirection(boolean isFirstChapterHorizontal) {
        if (mPageProgressionDirection == null) {
            if (isFirstChapterHorizontal) {
                mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
                mInferredPaginationType = PaginationType.TOP_TO_BOTTOM;
            } else {
                mPageProgressionDirection = PageProgressionDirection.RIGHT_TO_LEFT;
                mInferredPaginationType = PaginationType.RIGHT_TO_LEFT;
            }
        }
    }

    // Overrides Paginator#start()
    // Prepares for paginating by starting the paginating chain if chapter list is not empty.
    @Override
    protected void start() {
        // An empty list never enters the handler chain; an empty content is published directly.
        if (mChapters.isEmpty()) {
            paginateEmptyContent();
        } else {
            // Sized by chapter count because one first-page side is cached per chapter index.
            mCache.ensurePageSideCacheCapacity(mParameter, mChapters.size());
            proceedToNextChapter();
        }
    }

    // Publishes an empty content without paginating any chapter.
    private void paginateEmptyContent() {
        // With no chapter to infer from, left-to-right is used unless a preferred direction
        // already decided it.
        maybeSetPageProgressionDirection(true);
        maybeCreatePaginatedEPUBContent();
        // Passing true bypasses the zero-page check that would otherwise hold the proxy back.
        maybeCreatePaginatedEPUBContentProxy(true);
    }

    private void proceedToNextChapter() {
        // Cancellation is checked before each chapter, so a cancelled job stops between chapters
        // and publishes no further pages.
        if (isCancelled()) {
            abort();
            return;
        }
        // When moveNext fails every chapter has been visited and the chain simply ends.
        if (mChapterIterator.moveNext()) {
            // 次の章に移れる場合は、chapterHandler から次章の処理を呼び出す
            mCurrentLayout = new ChapterLayout(mParameter, mChapterIterator.current(), null);
            mChapterHandler.sendEmptyMessage(0);
        }
    }

    private void paginateCurrentChapter() {
        // Non-reflowable chapters are one page each and need no rendering, so they are built
        // synchronously; a fixed-layout first chapter makes the direction left-to-right if nothing
        // decided it.
        if (!mCurrentLayout.isReflowable()) {
            maybeSetPageProgressionDirection(true);
            createPrepaginatedPaginatedChapter();
            proceedToNextChapter(); // 次の章を paginate する
        } else {
            RenderingParameter param = mCurrentLayout.getRenderingParameter();
            PaginationType paginationType = computePaginationType(mCurrentLayout.isReflowable());
            // Pagination continues asynchronously in mRenderingCallback once the WebView has laid
            // out the chapter.
            mRenderingController.requestRenderingSummary(param,
                    paginationType, mRenderingCallback);
        }
    }

    // 章の HTML コンテンツの RenderingSummary を受け取ったときに実行するコールバック
    private final ResultCallback<WebViewController.RenderingSummary> mRenderingCallback =
            new ResultCallback<WebViewController.RenderingSummary>() {

        @Override
        public void receiveResult(WebViewController.RenderingSummary summary) {
            if (summary == null) {
                // RenderingSummary が得られなかったので中断する
                abort();
                return;
            }
            // The first reflowable chapter's writing mode decides the direction if neither a
            // preference nor an earlier fixed-layout chapter has.
            maybeSetPageProgressionDirection(summary.isHorizontal);
            createReflowablePaginatedChapter(summary);
            proceedToNextChapter();
        }
    };

    /**
     * Builds a single page with null source bounds and no rendering summary, using the same
     * numbering and page-side logic as reflowable chapters.
     */
    private void createPrepaginatedPaginatedChapter() {
        maybeCreatePaginatedEPUBContent();
        PaginatedChapter.Builder builder = new PaginatedChapter.Builder();
        builder.callback = mContent;
        builder.renderingController = mRenderingController;
        builder.layout = mCurrentLayout;
        builder.renderingSummary = null;
        builder.firstPageNo = computeFirstPageNoForCurrentChapter(1);
        builder.pageSourceBounds = new Rect[] { null };
        builder.pageSides = computeAndCachePageSides(1);
        builder.pageProgressionDirection = mPageProgressionDirection;
        builder.backgroundColor = mBackgroundColor;
        builder.loadingImageBuilder = mLoadingImageBuilder;
        builder.dropShadowSet = mDropShadowSet;
        PaginatedChapter pc = builder.build();
        addChapterToContent(pc);
        // maybeCreatePaginatedEPUBContentProxy() は必ず addChapterToContent() 呼び出し後に行うこと
        maybeCreatePaginatedEPUBContentProxy(false);
    }

    /**
     * Non-reflowable chapters get NONE; otherwise RIGHT_TO_LEFT is the fallback while no direction
     * has been inferred yet.
     */
    private PaginationType computePaginationType(boolean isReflowable) {
        return !isReflowable ? PaginationType.NONE :
                (mInferredPaginationType != null ? mInferredPaginationType : PaginationType.RIGHT_TO_LEFT);
    }

    private void createReflowablePaginatedChapter(WebViewController.RenderingSummary summary) {
        maybeCreatePaginatedEPUBContent();
        Rect[] pageSrcBounds = mCurrentLayout.computePageSourceBounds(summary);
        // One page per source rectangle; for example, 12 rectangles give a 12-page chapter.
        int pageCount = pageSrcBounds.length;

        PaginatedChapter.Builder builder = new PaginatedChapter.Builder();
        builder.callback = mContent;
        builder.renderingController = mRenderingController;
        builder.layout = mCurrentLayout;
        builder.renderingSummary = summary;
        builder.firstPageNo = computeFirstPageNoForCurrentChapter(pageCount);
        builder.pageSourceBounds = pageSrcBounds;
        builder.pageSides = computeAndCachePageSides(pageCount);
        builder.pageProgressionDirection = mPageProgressionDirection;
        builder.backgroundColor = mBackgroundColor;
        builder.loadingImageBuilder = mLoadingImageBuilder;
        builder.dropShadowSet = mDropShadowSet;
        PaginatedChapter pc = builder.build();
        addChapterToContent(pc);
        // maybeCreatePaginatedEPUBContentProxy() は必ず addChapterToContent() 呼び出し後に行うこと
        maybeCreatePaginatedEPUBContentProxy(false);
    }

    // Returns the first page no of the current chapter to be laid out as a new PaginatedChapter.
    // In typical case, this method returns mLastPage.getPageNo() + 1.
    private int computeFirstPageNoForCurrentChapter(int pageCount) {
        // Example: moving forward after a last page numbered 9 gives 10; moving backward with
        // first page 0 and a 5-page chapter gives -5, so chapters before the start chapter get
        // negative numbers.
        if (mChapterIterator.lastMovementWasForward()) {
            // Paginating forward. Page no should come after the last page.
            if (mLastPage != null) {
                return mLastPage.getPageNo() + 1;
            }
        } else {
            // Paginating backward. Page no should come before the first page.
            if (mFirstPage != null) {
                return mFirstPage.getPageNo() - pageCount;
            }
        }
        // No page has been paginated yet.
        return 0;
    }

    private PhysicalPageSide[] computeAndCachePageSides(int pageCount) {
        PhysicalPageSide[] physicalPageSides = computePhysicalPageSides(pageCount);
        assert (physicalPageSides.length == pageCount);

        // Only the first page's side is cached, as a logical side keyed by chapter index, so that
        // step (3) of computePhysicalPageSides can rebuild it when no neighbouring page is known.
        if (pageCount > 0) {
            // Cache the logical side of the first page of the current chapter.
            LogicalPageSide firstLogicalPageSide = physicalPageSides[0].toLogical(mPageProgressionDirection);
            mCache.addPageSideCacheEntry(mParameter, mChapterIterator.currentIndex(), firstLogicalPageSide);
        }
        return physicalPageSides;
    }

    /**
     * Sources are tried in order: the layout's own first side, then the side facing the adjacent
     * already paginated page, then the cache. The resulting array always alternates sides page by
     * page.
     */
    private PhysicalPageSide[] computePhysicalPageSides(int pageCount) {
        // (1) The chapter layout might hold the page side of this chapter
        PhysicalPageSide firstPageSide = mCurrentLayout.getFirstPageSide();
        if (firstPageSide != null) {
            return createPhysicalPageSideListForward(firstPageSide, pageCount);
        }
        // (2) Derive the page side from mFirstPage / mLastPage
        if (mChapterIterator.lastMovementWasForward()) {
            if (mLastPage != null) {
                firstPageSide = computePageSideFromPreviousPage(mLastPage, true);
                return createPhysicalPageSideListForward(firstPageSide, pageCount);
            }
        } else {
            if (mFirstPage != null) {
                PhysicalPageSide lastPageSide = computePageSideFromPreviousPage(mFirstPage, false);
                // Moving backward, the adjacent page is the content's first page, so the side
                // found belongs to this chapter's last page and the list is filled from the end.
                return createPhysicalPageSideListBackward(lastPageSide, pageCount);
            }
        }
        // (3) Use the value from cache, defaulting to VERSO
        LogicalPageSide logicalPageSide = mCache.getPageSideCacheEntry(mParameter, mChapterIterator.currentIndex());
        if (logicalPageSide == null) {
            logicalPageSide = LogicalPageSide.VERSO;
        }
        firstPageSide = PhysicalPageSide.fromLogical(logicalPageSide, mPageProgressionDirection);
        return createPhysicalPageSideListForward(firstPageSide, pageCount);
    }

    /**
     * Returns the side that the page next to epubPage must take. For example, moving forward after
     * a SPREAD gives VERSO, moving backward before a SPREAD gives RECTO, and after a single RECTO
     * page it gives VERSO.
     */
    private PhysicalPageSide computePageSideFromPreviousPage(EPUBPage epubPage, boolean isForwardPaginating) {
        LogicalPageSide logicalPageSide = epubPage.getLogicalPageSide();
        if (logicalPageSide == LogicalPageSide.SPREAD) {
            // (a) the adjacent page is a spread
            logicalPageSide = isForwardPaginating
                    ? LogicalPageSide.VERSO
                    : LogicalPageSide.RECTO;
        } else {
            // (b) the adjacent page is a single page, so simply use the opposite side
            logicalPageSide = logicalPageSide.reverse();
        }
        return PhysicalPageSide.fromLogical(logicalPageSide, mPageProgressionDirection);
    }

    /**
     * Alternates from the first side; with side S and 3 pages the result is S, reverse of S, S. A
     * count of 0 gives an empty array.
     */
    private PhysicalPageSide[] createPhysicalPageSideListForward(PhysicalPageSide first, int pageCount) {
        PhysicalPageSide[] pageSides = new PhysicalPageSide[pageCount];
        PhysicalPageSide pageSide = first;
        for (int i = 0; i < pageSides.length; ++i) {
            pageSides[i] = pageSide;
            pageSide = pageSide.reverse();
        }
        return pageSides;
    }

    /**
     * Fills from the end so the last element is last; with side S and 2 pages the result is
     * reverse of S, S.
     */
    private PhysicalPageSide[] createPhysicalPageSideListBackward(PhysicalPageSide last, int pageCount) {
        PhysicalPageSide[] pageSides = new PhysicalPageSide[pageCount];
        PhysicalPageSide pageSide = last;
        for (int i = pageSides.length; --i >= 0;) {
            pageSides[i] = pageSide;
            pageSide = pageSide.reverse();
        }
        return pageSides;
    }

    private void addChapterToContent(PaginatedChapter chapter) {
        // The ends of the book are reached when the iterator can no longer move that way;
        // fixPageCount receives both flags after each insertion.
        boolean isFirstChapter = (!mChapterIterator.hasNextBackward());
        boolean isLastChapter = (!mChapterIterator.hasNextForward());
        // The growing side's outermost page is always replaced. The other side is set only when it
        // is still null, which happens only for the first chapter.
        if (mChapterIterator.lastMovementWasForward()) {
            mContent.addChapterAtTail(chapter);
            mContent.fixPageCount(isFirstChapter, isLastChapter);
            mLastPage = chapter.getLastPage();
            if (mFirstPage == null) {
                mFirstPage = chapter.getFirstPage();
            }
        } else {
            mContent.addChapterAtHead(chapter);
            mContent.fixPageCount(isFirstChapter, isLastChapter);
            mFirstPage = chapter.getFirstPage();
            if (mLastPage == null) {
                mLastPage = chapter.getLastPage();
            }
        }
    }

    /**
     * Created lazily so it receives the direction decided by the first chapter; later calls reuse
     * the same instance.
     */
    private void maybeCreatePaginatedEPUBContent() {
        if (mContent == null) {
            mContent = new PaginatedEPUBContent(mPageProgressionDirection, mChapters,
                    mMaxPageCount, mRenderingController, mParameter.omfPageViewType != null);
        }
    }

    private void maybeCreatePaginatedEPUBContentProxy(final boolean isContentEmpty) {
        // The result is set at most once; after that, later chapters only extend mContent, which
        // the published proxy wraps.
        if (mResultReturner.isDone()) {
            return;
        }
        if (!isContentEmpty) {
            int numPages = mContent.getPageNoManager().getPageCount();
            // Non-empty content is held back while it has no pages, for example after a first
            // chapter that produced 0 pages.
            if (numPages == 0) {
                return;
            }
        }
        PaginatedEPUBContentProxy proxy = new PaginatedEPUBContentProxy(
                mContent, mPublication, mForegroundLooper, RenderingController.getWebViewThreadLooper());
        mResultReturner.setResult(proxy);
    }

    private void abort() {
        // Cancels the pending result and marks both ends as reached, so the page count is treated
        // as final.
        mResultReturner.cancel(false);
        if (mContent != null) {
            mContent.fixPageCount(true, true);
        }
    }

    // The iterator which scatters from the given index into both directions of the list.
    private static final class ScatteringListIterator<T> {
        private final List<T> mList;
        // Index of the next item to visit when moving forward.
        private int mForwardIndex;
        // Index of the item last visited when moving backward.
        private int mBackwardIndex;
        private boolean mLastMovementWasForward;

        /**
         * startIndex may equal the list size; then the first moveNext can only go backward.
         */
        public ScatteringListIterator(List<T> list, int startIndex) {
            if (list == null) {
                throw new NullPointerException();
            }
            if (startIndex < 0 || list.size() < startIndex) {
                throw new NoSuchElementException();
            }

            mList = list;
            mBackwardIndex = startIndex;
            mForwardIndex = startIndex;
            // Starting with false makes the first moveNext try forward first, so the start index
            // itself is visited first.
            mLastMovementWasForward = false;
        }

        public int currentIndex() {
            // mForwardIndex points one past the item visited forward, while mBackwardIndex points
            // at the item visited backward. Example: after a forward move from 3, mForwardIndex is
            // 4 and the current index is 3.
            return mLastMovementWasForward ? mForwardIndex - 1 : mBackwardIndex;
        }

        public T current() {
            return mList.get(currentIndex());
        }

        public boolean hasNextForward() {
            return mForwardIndex < mList.size();
        }

        public boolean hasNextBackward() {
            return mBackwardIndex > 0;
        }

        /**
         * Alternates direction and continues on one side when the other runs out. Example: with
         * size 5 and start 2, the visits are 2, 1, 3, 0, 4, and then it returns false.
         */
        public boolean moveNext() {
            boolean result = false;
            if (mLastMovementWasForward) {
                if (moveBackward() || moveForward()) {
                    result = true;
                }
            } else {
                if (moveForward() || moveBackward()) {
                    result = true;
                }
            }
            return result;
        }

        private boolean moveForward() {
            if (!hasNextForward()) {
                return false;
            }
            ++mForwardIndex;
            mLastMovementWasForward = true;
            return true;
        }

        private boolean moveBackward() {
            if (!hasNextBackward()) {
                return false;
            }
            --mBackwardIndex;
            mLastMovementWasForward = false;
            return true;
        }

        public boolean lastMovementWasForward() {
            return mLastMovementWasForward;
        }
    }
}
