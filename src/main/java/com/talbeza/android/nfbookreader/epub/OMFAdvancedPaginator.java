/*
 * Paginates fixed-layout chapters where each chapter is exactly one page. start runs four steps in
 * order: it fixes the page progression direction, builds one ChapterLayout per chapter, adds one
 * PaginatedChapter per layout to a PaginatedEPUBContent, and then delivers a proxy of that content
 * through mResultReturner. The direction must come first because both the page-side correction and
 * the chapter builder read it. The other state (mParameter, mChapters, mRenderingController and so
 * on) is inherited from Paginator.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * take two chapters or NOT strategy pagination controller.
 */
final class OMFAdvancedPaginator extends Paginator {
    /**
     * Set by computePageProgressionDirection and read when mapping physical sides to logical ones
     * and when building chapters.
     */
    private PageProgressionDirection mDirection;
    private ChapterLayout[] mLayouts;

    protected OMFAdvancedPaginator(Paginator.Starter starter) {
        super(starter);
    }

    @Override
    protected void start() {
        // Must run before createChapterLayouts, because amendPageSides reads mDirection through
        // getLogicalPageSide.
        computePageProgressionDirection();
        createChapterLayouts();
        PaginatedEPUBContent paginatedContent = createPaginatedEPUBContent();
        createPaginatedEPUBContentProxy(paginatedContent);
    }

    private void computePageProgressionDirection() {
        // Landscape single view ignores the preferred direction; with no preference, left-to-right
        // is used.
        if (mParameter.omfPageViewType == BookEPUB.OMFPageViewType.LANDSCAPE_SINGLE) {
            mDirection = PageProgressionDirection.TOP_TO_BOTTOM;
        } else if (mPreferredDirection == null) {
            mDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        } else {
            switch (mPreferredDirection) {
            case LEFT_TO_RIGHT:
                mDirection = PageProgressionDirection.LEFT_TO_RIGHT;
                break;
            case RIGHT_TO_LEFT:
                mDirection = PageProgressionDirection.RIGHT_TO_LEFT;
                break;
            default:
                assert false;
                break;
            }
        }
    }

    private void createChapterLayouts() {
        mLayouts = new ChapterLayout[mChapters.size()];

        for (int i = 0; i < mLayouts.length; i++) {
            // Each layout starts without a forced side, so getFirstPageSide reflects the chapter's
            // own spread spec until amendPageSides replaces it.
            mLayouts[i] = new ChapterLayout(mParameter, mChapters.get(i), null); // page side is not specified here; amended below if needed.
            assert mLayouts[i].isReflowable() == false;
        }

        // Side correction only applies when two pages are shown side by side.
        if (mParameter.omfPageViewType == BookEPUB.OMFPageViewType.PORTRAIT_DOUBLE) {
            amendPageSides();
        }
    }

    /**
     * 見開きの相方となるページが無いVERSO/RECTOのチャプターを中央配置に補正する。
     */
    private void amendPageSides() {
        // Example: if chapter i is VERSO and chapter i+1 is also VERSO, i is rebuilt as CENTER; a
        // VERSO followed by a RECTO stays as a spread. A RECTO as the first chapter, or a VERSO as
        // the last, has a null neighbour and is centered.
        for (int i = 0; i < mLayouts.length; ++i) {
            switch(getLogicalPageSide(i)){
            case VERSO:
                if (getLogicalPageSide(i + 1) != LogicalPageSide.RECTO) {
                    mLayouts[i] = new ChapterLayout(mParameter, mChapters.get(i), SpreadLayoutSpec.PageSide.CENTER);
                }
                break;

            case RECTO:
                if (getLogicalPageSide(i - 1) != LogicalPageSide.VERSO) {
                    mLayouts[i] = new ChapterLayout(mParameter, mChapters.get(i), SpreadLayoutSpec.PageSide.CENTER);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * @param index チャプターのインデックス
     * @return 最初のページの論理的な位置。indexが範囲外の場合はnull
     */
    private LogicalPageSide getLogicalPageSide(int index) {
        // Out-of-range neighbours give null, which amendPageSides counts as a missing partner.
        if (index < 0 || mLayouts.length <= index) return null;
        PhysicalPageSide physicalPageSide = mLayouts[index].getFirstPageSide();
        assert physicalPageSide != null;
        return physicalPageSide.toLogical(mDirection);
    }

    private PaginatedEPUBContent createPaginatedEPUBContent() {
        // Any set view type counts as fixed layout.
        boolean isFixedLayout = (mParameter.omfPageViewType != null);
        PaginatedEPUBContent paginatedContent = new PaginatedEPUBContent(mDirection, mChapters, mMaxPageCount,
                mRenderingController, isFixedLayout);

        PaginatedChapter.Builder builder = new PaginatedChapter.Builder();
        builder.callback = paginatedContent;
        builder.renderingController = mRenderingController;
        builder.renderingSummary = null;
        // One builder and its one-element arrays are reused for every chapter, with the
        // per-chapter fields overwritten on each pass.
        builder.pageSourceBounds = new Rect[] { (Rect) null };
        builder.pageSides = new PhysicalPageSide[1];
        builder.pageProgressionDirection = mDirection;
        builder.backgroundColor = mBackgroundColor;
        builder.loadingImageBuilder = mLoadingImageBuilder;
        builder.dropShadowSet = mDropShadowSet;

        for (int i = 0; i < mLayouts.length; ++i) {
            builder.layout = mLayouts[i];
            // The first page number equals the chapter index: chapter 0 starts at page 0 and
            // chapter 5 at page 5.
            builder.firstPageNo = i; // 1 chapter is 1 initial page.
            builder.pageSides[0] = mLayouts[i].getFirstPageSide();
            paginatedContent.addChapterAtTail(builder.build());
        }

        // Called only after every chapter has been added.
        paginatedContent.fixPageCount(true, true);

        return paginatedContent;
    }

    private void createPaginatedEPUBContentProxy(PaginatedEPUBContent paginatedContent) {
        PaginatedEPUBContentProxy paginatedContentProxy;
        paginatedContentProxy = new PaginatedEPUBContentProxy(paginatedContent, mPublication,
                mForegroundLooper, RenderingController.getWebViewThreadLooper());

        // The proxy, not the content itself, is what the caller receives.
        mResultReturner.setResult(paginatedContentProxy);
    }
}
