/*
 * Holds every setting that affects pagination as immutable fields copied from a mutable Builder,
 * so two results can be compared through equals. When an OMF page view type is given, the
 * constructor forces PREPAGINATED_ADJOINED layout and pins the spread, margin and page-side fields
 * to constants. It also stores the orientation-adjusted view type. As a result, parameters whose
 * builders differ only in those ignored fields compare equal. hashCode mixes the same fields that
 * equals compares, which keeps the two consistent.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * Class which contains parameters affecting pagination result. Instances are compared to
 * decide whether a pagination result matches the current parameters.
 */
final class PaginationParameter {

    public static final BookEPUB.FontFace DEFAULT_FONT_FACE = BookEPUB.FontFace.AUTHOR;
    public static final BookEPUB.LayoutMode DEFAULT_LAYOUT_MODE = BookEPUB.LayoutMode.REFLOWABLE;
    public static final boolean DEFAULT_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD = false;
    public static final boolean DEFAULT_MARGIN_DISPLAYED = true;
    public static final SpreadLayoutSpec.PageSide DEFAULT_PAGE_SIDE = SpreadLayoutSpec.PageSide.DEFAULT;
    /**
     * A null view type means the OMF mode is off, and the constructor then keeps the builder's own
     * layout fields.
     */
    public static final BookEPUB.OMFPageViewType DEFAULT_OMF_PAGE_VIEW_TYPE = null;

    /**
     * Default text size in percent.
     */
    public static final int DEFAULT_TEXT_SIZE = 125;

    /**
     * The fields are public and start at the defaults. build copies their current values, so the
     * builder can be changed and reused afterwards without affecting parameters already built.
     */
    public static final class Builder {

        /**
         * Width and height default to 0 and are never range-checked.
         */
        public int width;
        public int height;
        public boolean isPortrait;
        public int textSize = DEFAULT_TEXT_SIZE;
        public BookEPUB.FontFace fontFace = DEFAULT_FONT_FACE;
        public BookEPUB.LayoutMode layoutMode = DEFAULT_LAYOUT_MODE;
        public boolean disableLandscapeSyntheticSpread = DEFAULT_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD;
        public boolean marginDisplayed = DEFAULT_MARGIN_DISPLAYED;
        public SpreadLayoutSpec.PageSide defaultPageSide = DEFAULT_PAGE_SIDE;
        public BookEPUB.OMFPageViewType omfPageViewType = DEFAULT_OMF_PAGE_VIEW_TYPE;

        public PaginationParameter build() {
            return new PaginationParameter(this);
        }

        /**
         * Returns omfPageViewType adjusted for the orientation described by isPortrait.
         * When omfPageViewType is null, returns null.
         */
        public BookEPUB.OMFPageViewType omfPageViewTypeInCurrentOrientation() {
            return (omfPageViewType == null) ? null : omfPageViewType.switchOrientation(isPortrait);
        }
    }

    public final int width;
    public final int height;
    public final boolean isPortrait;
    public final int textSize; // Percent
    public final BookEPUB.FontFace fontFace;
    public final BookEPUB.LayoutMode layoutMode;
    public final boolean disableLandscapeSyntheticSpread;
    public final boolean marginDisplayed;
    public final SpreadLayoutSpec.PageSide defaultPageSide;
    public final BookEPUB.OMFPageViewType omfPageViewType; // null if not used

    /**
     * Only fontFace, layoutMode and defaultPageSide are rejected when null, and the check happens
     * before any field is assigned. omfPageViewType may be null.
     */
    private PaginationParameter(Builder builder) {
        if (builder.fontFace == null) {
            throw new NullPointerException("fontFace");
        }
        if (builder.layoutMode == null) {
            throw new NullPointerException("layoutMode");
        }
        if (builder.defaultPageSide == null) {
            throw new NullPointerException("defaultPageSide");
        }
        width = builder.width;
        height = builder.height;
        isPortrait = builder.isPortrait;
        textSize = builder.textSize;
        fontFace = builder.fontFace;
        // In normal mode the layout fields are taken from the builder unchanged.
        if (builder.omfPageViewType == null) {
            layoutMode = builder.layoutMode;
            disableLandscapeSyntheticSpread = builder.disableLandscapeSyntheticSpread;
            marginDisplayed = builder.marginDisplayed;
            defaultPageSide = builder.defaultPageSide;
            omfPageViewType = null; // not used
        } else {
            // In OMF mode the builder's layout choices are ignored, so they cannot make two OMF
            // parameters unequal.
            layoutMode = BookEPUB.LayoutMode.PREPAGINATED_ADJOINED;
            disableLandscapeSyntheticSpread = false; // not used
            marginDisplayed = false; // not used
            defaultPageSide = SpreadLayoutSpec.PageSide.CENTER; // not used
            // The stored value already depends on isPortrait. The same builder type can therefore
            // give different stored values in portrait and landscape.
            omfPageViewType = builder.omfPageViewTypeInCurrentOrientation();
        }
    }

    /**
     * @return true just if other represents same parameter values
     */
    @Override
    public boolean equals(Object obj) {
        // Returns false for null or another type. Otherwise it delegates to the typed overload.
        return ((obj instanceof PaginationParameter) && equals((PaginationParameter) obj));
    }

    /**
     * @return true just if other represents same parameter values
     */
    public boolean equals(PaginationParameter other) {
        // Reference fields are compared with ==, so they match only when they are the same
        // instance.
        return (other != null
                && width == other.width
                && height == other.height
                && isPortrait == other.isPortrait
                && textSize == other.textSize
                && fontFace == other.fontFace
                && layoutMode == other.layoutMode
                && disableLandscapeSyntheticSpread == other.disableLandscapeSyntheticSpread
                && marginDisplayed == other.marginDisplayed
                && defaultPageSide == other.defaultPageSide
                && omfPageViewType == other.omfPageViewType);
    }

    /**
     * width goes into the high 16 bits and is XORed with height. For example, 600 and 800 give
     * 39322400, because a height below 65536 shares no bits with the shifted width. Each later
     * field is mixed in with a multiply by 7 and an XOR. Overflow simply wraps.
     */
    @Override
    public int hashCode() {
        // conform to its rule between equals() and hashCode()
        // but doesn't need ensure uniqueness.
        int result = width << 16 ^ height;
        result *= 7;
        result ^= Boolean.valueOf(isPortrait).hashCode();
        result *= 7;
        result ^= textSize;
        result *= 7;
        result ^= fontFace.hashCode();
        result *= 7;
        result ^= layoutMode.hashCode();
        result *= 7;
        result ^= Boolean.valueOf(disableLandscapeSyntheticSpread).hashCode();
        result *= 7;
        result ^= Boolean.valueOf(marginDisplayed).hashCode();
        result *= 7;
        result ^= defaultPageSide.hashCode();
        result *= 7;
        // Only omfPageViewType can be null here, since the constructor rejected null for the other
        // reference fields.
        result ^= (omfPageViewType == null ? 0 : omfPageViewType.hashCode());
        return result;
    }

    public int totalWidth() {
        // In landscape two pages sit side by side. For example, a width of 500 gives 1000.
        return (isPortrait ? width : width * 2);
    }

}
