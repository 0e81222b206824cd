/*
 * Holds one immutable set of page-spread and rendition layout settings, plus nested enums whose
 * static convert methods turn exact lowercase attribute strings into constants. For null or
 * unknown text, each converter falls back to a catch-all constant. Callers run strings through
 * those converters, pass the results and an optional ViewportProperties to the constructor, and
 * read them back through getters. Equality and hashing cover all eight fields, so two specs built
 * from the same values compare equal and hash alike.
 */
package com.talbeza.util.epub;

import java.io.Serializable;

public final class SpreadLayoutSpec implements Serializable {
    private static final long serialVersionUID = -180390187370701986L;
    /**
     * Shared baseline with no viewport; because every field is final, one instance can be reused,
     * and its null viewport is why equals and hashCode treat that field as optional.
     */
    public static final SpreadLayoutSpec DEFAULT = new SpreadLayoutSpec(PageSpread.AUTO,
                                                                        PageSide.DEFAULT,
                                                                        DeviceOrientation.BOTH,
                                                                        null,
                                                                        RenditionLayout.REFLOWABLE,
                                                                        RenditionSpread.AUTO,
                                                                        AccessScroll.NONE,
                                                                        AccessOrientation.BOTH);

    private final PageSpread mPageSpread;
    private final PageSide mPageSide;
    private final DeviceOrientation mDeviceOrientation;
    /**
     * May be null, as in DEFAULT; the constructor stores whatever it is given.
     */
    private final ViewportProperties mViewportProperties;
    private final RenditionLayout mRenditionLayout;
    private final RenditionSpread mRenditionSpread;
    private final AccessScroll mAccessScroll;
    private final AccessOrientation mAccessOrientation;

    public enum DeviceOrientation {
        LANDSCAPE,
        PORTRAIT,
        BOTH,
        UNDEFINED;
        /**
         * Matching is exact and case-sensitive, so "Portrait", " portrait" and null all yield
         * UNDEFINED.
         */
        public static DeviceOrientation convert(final String value) {
            if (value != null) {
                if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }
    public enum PageSpread {
        AUTO,
        FULL,
        DOUBLE;
        /**
         * This enum has no UNDEFINED constant, so null or any text other than "full" or "double"
         * maps to AUTO.
         */
        public static PageSpread convertSonyLayout(final String value) {
            if (value != null) {
                if ("full".contentEquals(value)) {
                    return FULL;
                } else if ("double".contentEquals(value)) {
                    return DOUBLE;
                }
            }
            return AUTO;
        }
    }
    /**
     * Has no converter, so a value only ever comes from the constructor argument.
     */
    public enum PageSide {
        DEFAULT,
        LEFT,
        RIGHT,
        CENTER,
    }
    public enum RenditionLayout {
        UNDEFINED,
        REFLOWABLE,
        PREPAGINATED;
        /**
         * Only the hyphenated "pre-paginated" maps to PREPAGINATED; "prepaginated" or any other
         * spelling yields UNDEFINED.
         */
        public static RenditionLayout convert(final String value) {
            if (value != null) {
                if ("pre-paginated".contentEquals(value)) {
                    return PREPAGINATED;
                } else if ("reflowable".contentEquals(value)) {
                    return REFLOWABLE;
                }
            }
            return UNDEFINED;
        }
    }
    public enum RenditionSpread {
        UNDEFINED,
        NONE,
        PORTRAIT,
        LANDSCAPE,
        BOTH,
        AUTO;
        /**
         * UNDEFINED is distinct from NONE and AUTO, so a missing or unrecognised value can be told
         * apart from an explicit "none" or "auto".
         */
        public static RenditionSpread convert(final String value) {
            if (value != null) {
                if ("none".contentEquals(value)) {
                    return NONE;
                } else if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                } else if ("auto".contentEquals(value)) {
                    return AUTO;
                }
            }
            return UNDEFINED;
        }
    }
    public enum AccessScroll {
        UNDEFINED,
        NONE,
        HORIZONTAL,
        VERTICAL,
        BOTH;
        /**
         * Unlike RenditionSpread, "auto" is not recognised here and yields UNDEFINED.
         */
        public static AccessScroll convert(final String value) {
            if (value != null) {
                if ("horizontal".contentEquals(value)) {
                    return HORIZONTAL;
                } else if ("vertical".contentEquals(value)) {
                    return VERTICAL;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                } else if ("none".contentEquals(value)) {
                    return NONE;
                }
            }
            return UNDEFINED;
        }
    }
    public enum AccessOrientation {
        UNDEFINED,
        BOTH,
        LANDSCAPE,
        PORTRAIT;
        public static AccessOrientation convert(final String value) {
            if (value != null) {
                if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Arguments are stored as given, without null checks; a null field is tolerated by equals and
     * hashCode, but its getter then returns null.
     */
    public SpreadLayoutSpec(final PageSpread pageSpread,
                            final PageSide pageSide,
                            final DeviceOrientation deviceOrientation,
                            final ViewportProperties vp,
                            final RenditionLayout rl,
                            final RenditionSpread rs,
                            final AccessScroll as,
                            final AccessOrientation ao) {
        mPageSpread = pageSpread;
        mPageSide = pageSide;
        mDeviceOrientation = deviceOrientation;
        mViewportProperties = vp;
        mRenditionLayout = rl;
        mRenditionSpread = rs;
        mAccessScroll = as;
        mAccessOrientation = ao;
    }

    public PageSpread getPageSpread() {
        return mPageSpread;
    }
    public PageSide getPageSide() {
        return mPageSide;
    }
    public DeviceOrientation getDeviceOrientation() {
        return mDeviceOrientation;
    }
    public ViewportProperties getViewportProperties() {
        return mViewportProperties;
    }
    public RenditionLayout getRenditionLayout() {
        return mRenditionLayout;
    }
    public RenditionSpread getRenditionSpread() {
        return mRenditionSpread;
    }
    public AccessScroll getAccessScroll() {
        return mAccessScroll;
    }
    public AccessOrientation getAccessOrientation() {
        return  mAccessOrientation;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = true;

        // The same object is equal to itself without comparing any fields.
        if (this != obj) {
            if (!(obj instanceof SpreadLayoutSpec)) {
                result = false;

            } else {
                final SpreadLayoutSpec spec = (SpreadLayoutSpec)obj;

                // Enum constants are singletons, so == is a correct value comparison and also
                // treats two null fields as equal.
                if ((mPageSpread == spec.mPageSpread) &&
                    (mPageSide == spec.mPageSide) &&
                    (mDeviceOrientation == spec.mDeviceOrientation) &&
                    (mRenditionLayout == spec.mRenditionLayout) &&
                    (mRenditionSpread == spec.mRenditionSpread) &&
                    (mAccessScroll == spec.mAccessScroll) &&
                    (mAccessOrientation == spec.mAccessOrientation)) {
                    // The viewport is compared last and by value, with two nulls counting as
                    // equal; a non-null viewport against a null one is unequal, because
                    // ViewportProperties.equals returns false for null.
                    if (mViewportProperties == null) {
                        if (spec.mViewportProperties != null) {
                            result = false;
                        }

                    } else {
                        result = (mViewportProperties.equals(spec.mViewportProperties));
                    }

                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // For each field in turn, its hash is XORed in and the total is multiplied by 7, so field
        // position affects the result; a null field adds nothing but still shifts what came
        // before. For example, if only mPageSpread is set, with hash h, the result is h times 7 to
        // the seventh power (823543), wrapping on int overflow.
        int result = 0;

        if (mPageSpread != null) {
            result ^= mPageSpread.hashCode();
        }
        result *= 7;
        if (mPageSide != null) {
            result ^= mPageSide.hashCode();
        }
        result *= 7;
        if (mDeviceOrientation != null) {
            result ^= mDeviceOrientation.hashCode();
        }
        result *= 7;
        if (mViewportProperties != null) {
            result ^= mViewportProperties.hashCode();
        }
        result *= 7;
        if (mRenditionLayout != null) {
            result ^= mRenditionLayout.hashCode();
        }
        result *= 7;
        if (mRenditionSpread != null) {
            result ^= mRenditionSpread.hashCode();
        }
        result *= 7;
        if (mAccessScroll != null) {
            result ^= mAccessScroll.hashCode();
        }
        result *= 7;
        if (mAccessOrientation != null) {
            result ^= mAccessOrientation.hashCode();
        }

        return result;
    }
}
