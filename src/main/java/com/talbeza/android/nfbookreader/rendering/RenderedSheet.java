package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageProgressionDirection;

/**
 * Contains the rendered image and layout data of a {@link Sheet}.
 */
public final class RenderedSheet {
    /**
     * Fields are public and unchecked until build. sheetImage and pageBounds must be set, while
     * the rest may stay zero or null.
     */
    public static class Builder {
        public SheetImage sheetImage;
        public int minPageNo;
        public int maxPageNo;
        public Rect[] pageBounds;
        public int preferredOrientation;
        public Object scrollSheetID;
        public ScaleSetting scaleSetting;

        public Builder() {
        }

        public RenderedSheet build() {
            return new RenderedSheet(this);
        }
    }

    public final SheetImage sheetImage;
    public final int minPageNo;
    public final int maxPageNo;
    private final Rect[] mPageBounds;
    public final int preferredOrientation;
    public final Object scrollSheetID;
    public final ScaleSetting scaleSetting;

    private RenderedSheet(Builder builder) {
        // null checks
        if (builder.sheetImage == null) {
            throw new NullPointerException();
        }
        if (builder.pageBounds == null) {
            throw new NullPointerException();
        }

        sheetImage = builder.sheetImage;
        minPageNo = builder.minPageNo;
        maxPageNo = builder.maxPageNo;
        // The array is kept by reference, not copied, so later changes to its elements through the
        // builder alter this sheet.
        mPageBounds = builder.pageBounds;
        preferredOrientation = builder.preferredOrientation;
        scrollSheetID = builder.scrollSheetID;
        scaleSetting = builder.scaleSetting;
    }

    /**
     * Both ends are inclusive: a sheet with pages 4 to 5 contains 4 and 5.
     */
    public boolean containsPageNo(int pageNo) {
        return (minPageNo <= pageNo) && (pageNo <= maxPageNo);
    }

    public Rect computeNeighborPageBounds(LogicalDirection direction,
            int x, int y, PageProgressionDirection progressionDirection) {
        // A point beyond the sheet gives -1 or the array length, so a neighbor lookup from outside
        // lands on the first or last page. Example with two pages: a point in page 0 gives page 1
        // forward and null backward. A point left of a left-to-right sheet gives page 0 forward.
        int pageIndex = computePageIndexContainingPoint(x, y, progressionDirection);
        switch (direction) {
        case BACKWARD:
            pageIndex -= 1;
            break;
        case FORWARD:
            pageIndex += 1;
            break;
        }
        // Out-of-range indices yield null instead of throwing.
        return ((pageIndex >= 0) && (mPageBounds.length > pageIndex)) ? mPageBounds[pageIndex] : null;
    }

    /**
     * Obtains the index of a page-containing rectangle which includes the
     * specified point. If no such rectangle found, it corresponds to vacant
     * region which is straight-forward with the specified point.
     * @return Index of the {@link #mPageBounds} array's elements or one of
     *         {@code -1} for straight-forward backward or the length of
     *          the {@link #mPageBounds} array for straight-forward forward
     */
    private int computePageIndexContainingPoint(int x, int y, PageProgressionDirection progressionDirection) {
        for (int i = 0; i < mPageBounds.length; ++i) {
            if (mPageBounds[i].contains(x, y)) {
                return i;
            }
        }

        // This needs at least one page bound, since an empty array throws here. Bounds are ordered
        // by page number, so for right-to-left the first bound is the rightmost.
        switch (progressionDirection) {
        case LEFT_TO_RIGHT:
            if (x < mPageBounds[0].left) {
                // The specified point is left of this RenderedSheet,
                // so backward.
                return -1;
            } else if (x >= mPageBounds[mPageBounds.length - 1].right) {
                // The specified point is right of this RenderedSheet,
                // so forward.
                return mPageBounds.length;
            }
            break;
        case RIGHT_TO_LEFT:
            if (x >= mPageBounds[0].right) {
                // right of this RenderedSheet, so backward.
                return -1;
            } else if (x < mPageBounds[mPageBounds.length - 1].left) {
                // left of this RenderedSheet, so forward.
                return mPageBounds.length;
            }
            break;
        case TOP_TO_BOTTOM:
            if (y < mPageBounds[0].top) {
                // over the upper side of this RenderedSheet, so backward.
                return -1;
            } else if (y >= mPageBounds[mPageBounds.length - 1].bottom) {
                // under the lower side of this RenderedSheet, so forward.
                return mPageBounds.length;
            }
            break;
        }

        // Points between or beside pages that are not beyond either end are treated as inside the
        // first page.
        return 0;
    }
}
