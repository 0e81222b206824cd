package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.util.epub.SpreadLayoutSpec;
import com.talbeza.util.epub.ViewportProperties;

/**
 * An internal class that represents the layout of a single spine item or HTML document.
 */
final class ChapterLayout {
    /** The width of the margin (pixel). */
    private static final int MARGIN_WIDTH                    = 10;
    /** The height of the margin (pixel). */
    private static final int MARGIN_HEIGHT                   = 30;
    /** The height of the header (pixel). */
    private static final int HEADER_HEIGHT                   = MARGIN_HEIGHT;
    
    /** A special value for viewport width. */
    private static final int DEVICE_WIDTH  = -1;
    /** A special value for viewport height. */
    private static final int DEVICE_HEIGHT = -2;
    
    private final PaginationParameter                 mPaginationParameter;
    
    private final Chapter                             mChapter;
    private final SpreadLayoutSpec                    mLayoutSpec;
    private final SpreadLayoutSpec.PageSide           mPageSideOverride;
    
    // Values derived from the parameters above.
    private final boolean                             mIsReflowable;
    private final boolean                             mIsSyntheticSpread;
    private final boolean                             mHasMargin;
    private final boolean                             mHasHeader;
    private final boolean                             mHasDropShadow;
    
    private final Size2D                              mStandardPageSize;
    private final Rect                                mStandardPageLayoutBounds;
    private final Rect                                mHeaderBounds;
    
    private final RenderingParameter                  mRenderingParameter;
    private final PhysicalPageSide                    mFirstPageSide;
    
    /**
     * Returns true if specified page layout sizes are valid.
     */
    public static boolean isValidPageSize(int logicalWidth, int logicalHeight) {
        // The size must be strictly larger than both margins together. For example, 21x61 passes
        // but 20x60 fails, because insetting by 10 and 30 on each side would leave nothing.
        int minimumWidth  = MARGIN_WIDTH  * 2;
        int minimumHeight = MARGIN_HEIGHT * 2;
        return logicalWidth > minimumWidth && logicalHeight > minimumHeight;
    }
    
    public ChapterLayout(PaginationParameter paginationParameter,
                         Chapter chapter,
                         SpreadLayoutSpec.PageSide pageSideOverride) {
        if (paginationParameter == null) {
            throw new NullPointerException();
        }
        if (chapter == null) {
            throw new NullPointerException();
        }
        mPaginationParameter  = paginationParameter;
        mChapter              = chapter;
        mLayoutSpec           = chapter.getLayoutSpec();
        mPageSideOverride     = pageSideOverride;
        
        // Order matters. Each step reads fields set by earlier steps: page size needs
        // mIsSyntheticSpread, layout bounds need mHasMargin, and header bounds need mHasHeader and
        // the layout bounds. The rendering parameter needs mIsReflowable and the layout bounds,
        // and the first page side needs mIsSyntheticSpread. Moving a step earlier would read false
        // or null.
        mIsReflowable         = computeIsReflowable        ();
        mIsSyntheticSpread    = computeIsSyntheticSpread   ();
        mHasMargin            = computeHasMargin           ();
        // A header is shown exactly when margins are, and it occupies the top margin band
        // (HEADER_HEIGHT equals MARGIN_HEIGHT).
        mHasHeader            = mHasMargin;
        // Only an OMF page view type gets a drop shadow.
        mHasDropShadow        = (paginationParameter.omfPageViewType != null);
        mStandardPageSize     = computeStandardPageSize    (mIsSyntheticSpread);
        mStandardPageLayoutBounds = computeStandardPageLayoutBounds(mStandardPageSize);
        mHeaderBounds         = computeHeaderBounds        ();
        mRenderingParameter   = computeRenderingParameter  ();
        mFirstPageSide        = computeFirstPageSide       ();
    }
    
    /** @returns  The owner pagination parameters. */
    public PaginationParameter getPaginationParameter() {
        return mPaginationParameter;
    }
    
    /** @returns  The chapter description of this document. */
    public Chapter getChapter() {
        return mChapter;
    }
    
    /** @returns  The layout spec of this document. */
    public SpreadLayoutSpec getLayoutSpec() {
        return mLayoutSpec;
    }
    
    /**
     * @return  true if the document is reflowable.
     *          When the chapter is an image file, this returns false.
     *          false is also returned when the layout is prepaginated. */
    public boolean isReflowable() {
        return mIsReflowable;
    }
    
    /**
     * @return  true if the document is rendered as a single synthetic spread.
     *          false if the document is rendered as a single page. */
    public boolean isSyntheticSpread() {
        return mIsSyntheticSpread;
    }
    
    /** @returns  true the document has margins. */
    public boolean hasMargin() {
        return mHasMargin;
    }
    
    /** @returns  true the page has a header. */
    public boolean hasHeader() {
        return mHasHeader;
    }
    
    /** @returns  true if the page content has drop shadow. */
    public boolean hasDropShadow() {
        return mHasDropShadow;
    }
    
    /**
     * @returns  The size of this page. */
    public Size2D getStandardPageSize() {
        return mStandardPageSize;
    }
    
    /** @returns  A bounds rectangle for the HTML document to be placed. */
    public Rect getStandardPageLayoutBounds() {
        return mStandardPageLayoutBounds;
    }
    
    /** @returns  A bounds rectangle for the page header, or null if there is no header. */
    public Rect getHeaderBounds() {
        return mHeaderBounds;
    }
    
    /** @returns  The rendering parameter of this document. */
    public RenderingParameter getRenderingParameter() {
        return mRenderingParameter;
    }
    
    /** @returns  The page side of the first page when the document is rendered
     *            as a synthetic spread, or null if the preferred side is the default one.
     *            Returns SPREAD if not rendered as a synthetic spread. */
    public PhysicalPageSide getFirstPageSide() {
        return mFirstPageSide;
    }
    
    
    /**
     * Both the global layout mode and the chapter's rendition layout must be reflowable. Any
     * "image/" media type, including SVG, never reflows.
     */
    private boolean computeIsReflowable() {
        return (mPaginationParameter.layoutMode == BookEPUB.LayoutMode.REFLOWABLE) &&
               (mLayoutSpec.getRenditionLayout() == SpreadLayoutSpec.RenditionLayout.REFLOWABLE) &&
               !mChapter.getMediaType().startsWith("image/");
    }
    
    /**
     * Precedence is the override first, then the chapter's own page side, then the pagination
     * default, used only when the chapter says DEFAULT.
     */
    private SpreadLayoutSpec.PageSide getPreferredPageSide() {
        SpreadLayoutSpec.PageSide preferred = mPageSideOverride;
        if (preferred == null) {
            preferred = mChapter.getLayoutSpec().getPageSide();
            if (preferred == SpreadLayoutSpec.PageSide.DEFAULT) {
                preferred = mPaginationParameter.defaultPageSide;
            }
        }
        return preferred;
    }
    
    /**
     * CENTER always forces a single page, even before the OMF view type is checked. An OMF view
     * type then decides outright, ignoring orientation and the rendition spread.
     */
    private boolean computeIsSyntheticSpread() {
        SpreadLayoutSpec.PageSide preferredPageSide = getPreferredPageSide();
        if (preferredPageSide == SpreadLayoutSpec.PageSide.CENTER) {
            return false;
        }
        if (mPaginationParameter.omfPageViewType != null) {
            return mPaginationParameter.omfPageViewType.isSyntheticSpread;
        }
        if (mPaginationParameter.isPortrait) {
            return false;
        }
        if (mPaginationParameter.disableLandscapeSyntheticSpread) {
            return false;
        }
        
        boolean isSyntheticSpread = false;
        switch (mLayoutSpec.getRenditionSpread()) {
        case AUTO:
        case LANDSCAPE:
        case BOTH:
            isSyntheticSpread = true;
            break;
        case NONE:
        case PORTRAIT:
            break;
        default:
            // Adding a RenditionSpread constant without a case here makes construction throw
            // AssertionError.
            throw new AssertionError();
        }
        return isSyntheticSpread;
    }
    
    private boolean computeHasMargin() {
        if (!mPaginationParameter.marginDisplayed) {
            return false;
        }
        SpreadLayoutSpec.RenditionLayout layout = mLayoutSpec.getRenditionLayout();
        boolean hasMargin = false;
        switch (layout) {
        case REFLOWABLE:
            hasMargin = true;
            break;
        case PREPAGINATED:
            break;
        default:
            throw new AssertionError();
        }
        return hasMargin;
    }
    
    private Size2D computeStandardPageSize(boolean isSyntheticSpread) {
        PaginationParameter param = mPaginationParameter;
        // A synthetic spread page is param.width wide. Otherwise the single page spans
        // param.totalWidth().
        int logicalWidth = isSyntheticSpread ? param.width : param.totalWidth();
        int logicalHeight = param.height;
        return new Size2D(logicalWidth, logicalHeight);
    }
    
    private Rect computeStandardPageLayoutBounds(Size2D standardPageSize) {
        Rect bounds = standardPageSize.toRect();
        if (mHasMargin) {
            // Example: a 600x800 page with margins gives bounds (10,30)-(590,770), which is
            // 580x740.
            bounds.inset(MARGIN_WIDTH, MARGIN_HEIGHT);
        }
        return bounds;
    }
    
    /** Returns the bounds used to resolve the device width and height of the viewport. */
    private Rect computeDefaultViewportSize() {
        Rect bounds;
        if (!mPaginationParameter.isPortrait && !mIsSyntheticSpread &&
            getPreferredPageSide() == SpreadLayoutSpec.PageSide.CENTER) {
            // A centered single page in landscape uses the page size of a synthetic spread.
            boolean isSyntheticSpreadSizeRequested = true;
            Size2D standardPageSize = computeStandardPageSize(isSyntheticSpreadSizeRequested);
            bounds = computeStandardPageLayoutBounds(standardPageSize);
        } else {
            // Only viewport resolution uses the spread-sized bounds. mStandardPageLayoutBounds
            // keeps the single-page size.
            bounds = mStandardPageLayoutBounds;
        }
        return bounds;
    }
    
    /**
     * Either sentinel is resolved by value, not by which dimension it came from, so a width of -2
     * becomes the default height. Every other value, including 0 and other negatives, is returned
     * unchanged.
     */
    private int resolveDeviceLength(int length, Rect defaultSize) {
        switch (length) {
        case DEVICE_WIDTH:
            length = defaultSize.width();
            break;
        case DEVICE_HEIGHT: 
            length = defaultSize.height();
            break;
        default:
            break;
        }
        return length;
    }
    
    private Size2D computeRenderingViewportSize() {
        String mediaType = mChapter.getMediaType();
        // Raster images default to a 1x1 viewport. SVG is treated like a document and defaults to
        // the device size.
        boolean isSimpleImage = mediaType.startsWith("image/") &&
                                !mediaType.contentEquals("image/svg+xml");
        
        int width  = isSimpleImage ? 1               : DEVICE_WIDTH;
        int height = isSimpleImage ? 1               : DEVICE_HEIGHT;
        ViewportProperties viewport = mLayoutSpec.getViewportProperties();
        if (viewport != null) {
            double viewportWidth = viewport.getWidth();
            if (!Double.isNaN(viewportWidth)) {
                // NaN means the dimension is unspecified. A given value is truncated toward zero,
                // so 767.9 becomes 767.
                width = (int)viewportWidth;
            }
            double viewportHeight = viewport.getHeight();
            if (!Double.isNaN(viewportHeight)) {
                height = (int)viewportHeight;
            }
        }
        Rect defaultSize = computeDefaultViewportSize();
        width  = resolveDeviceLength(width,  defaultSize);
        height = resolveDeviceLength(height, defaultSize);
        return new Size2D(width, height);
    }
    
    private Rect computeHeaderBounds() {
        Rect bounds;
        if (!mHasHeader) {
            bounds = null;
        } else {
            // The header sits in the top band, aligned horizontally with the layout bounds. For a
            // 600-wide page with margins it is (10,0)-(590,30).
            int top = 0;
            int bottom = top + HEADER_HEIGHT;
            int left = mStandardPageLayoutBounds.left;
            int right = mStandardPageLayoutBounds.right;
            bounds = new Rect(left, top, right, bottom);
        }
        return bounds;
    }
    
    private RenderingParameter computeRenderingParameter() {
        String url = mChapter.getAbsoluteURI().toString();
        Size2D renderingViewportSize = computeRenderingViewportSize();
        int fontSize = mPaginationParameter.textSize;
        BookEPUB.FontFace fontFace = mPaginationParameter.fontFace;
        return new RenderingParameter(url, renderingViewportSize, mIsReflowable, fontSize, fontFace);
    }
    
    private PhysicalPageSide computeFirstPageSide() {
        PhysicalPageSide pageSide;
        if (!mIsSyntheticSpread) {
            pageSide = PhysicalPageSide.SPREAD;
        } else {
            SpreadLayoutSpec.PageSide desiredPageSide = getPreferredPageSide();
            switch (desiredPageSide) {
            case DEFAULT:
                // null lets the caller pick the side. CENTER cannot reach this switch, because
                // computeIsSyntheticSpread returns false for it.
                pageSide = null;
                break;
            case LEFT:
                pageSide = PhysicalPageSide.LEFT;
                break;
            case RIGHT:
                pageSide = PhysicalPageSide.RIGHT;
                break;
            default:
                throw new AssertionError();
            }
        }
        return pageSide;
    }
    
    /**
     * Returns the bounds (rectangles) in the document's coordinate space,
     * each of which is to be drawn into a page.
     */
    public Rect[] computePageSourceBounds(WebViewController.RenderingSummary summary) {
        return computePageSourceBounds(mRenderingParameter, summary);
    }
    
    /**
     * Static so it can be used with any rendering parameter, not only this layout's.
     */
    public static Rect[] computePageSourceBounds(RenderingParameter param,
                                          WebViewController.RenderingSummary summary) {
        Rect[] rects;
        switch (summary.paginationType) {
        case NONE:
            WebView.ViewportData data = summary.viewportData;
            Rect bounds;
            // Missing or non-positive viewport data falls back to the whole document rectangle as
            // one page.
            if (data == null || data.width <= 0 || data.height <= 0) {
                bounds = summary.documentRect;
            } else {
                bounds = new Rect(0, 0, data.width, data.height);
            }
            rects = new Rect[1];
            rects[0] = bounds;
            break;
        case TOP_TO_BOTTOM:
            {
                Rect documentBounds = summary.documentRect;
                int length  = param.height;
                int offset  = documentBounds.top;
                // This is ceiling division. A 2500-high document with 800-high pages gives 4
                // rects, and the last one extends past the document end. An empty document gives
                // no rects, and a zero page height throws ArithmeticException.
                int count   = (documentBounds.height() + length - 1) / length;
                rects = new Rect[count];
                for (int i = 0; i < rects.length; i++) {
                    int top = offset + i * length;
                    int bottom = top + length;
                    rects[i] = new Rect(0, top, param.width, bottom);
                }
            }
            break;
        case RIGHT_TO_LEFT:
            {
                Rect documentBounds = summary.documentRect;
                int length  = param.width;
                // Pages are cut from the right edge leftwards. With right 1800, width 1800 and
                // page width 600, the rects are 1200-1800, 600-1200, then 0-600.
                int offset  = documentBounds.right;
                int count   = (documentBounds.width() + length - 1) / length;
                rects = new Rect[count];
                for (int i = 0; i < rects.length; i++) {
                    int right = offset - i * length;
                    int left  = right  - length;
                    rects[i] = new Rect(left, 0, right, param.height);
                }
            }
            break;
        default:
            throw new AssertionError();
        }
        return rects;
    }
    
    /**
     * Determine which page side a header should be placed on.
     * @param side        The side of the page to be rendered with this view.
     * @param direction   Reading direction of the current view.
     * @returns  The side where the header is drawn.
     */
    public PhysicalPageSide computeHeaderSide(PhysicalPageSide side,
                                              PageProgressionDirection direction)
    {
        // For a synthetic spread the given side is returned unchanged. A single page always gets
        // LEFT in landscape. In portrait it gets RIGHT for top-to-bottom and left-to-right, and
        // LEFT for right-to-left.
        if (!mIsSyntheticSpread) {
            if (!mPaginationParameter.isPortrait) {
                side = PhysicalPageSide.LEFT;
            } else {
                switch (direction) {
                case TOP_TO_BOTTOM:
                case LEFT_TO_RIGHT:
                    side = PhysicalPageSide.RIGHT;
                    break;
                case RIGHT_TO_LEFT:
                    side = PhysicalPageSide.LEFT;
                    break;
                default:
                    throw new AssertionError();
                }
            }
        }
        return side;
    }
}
