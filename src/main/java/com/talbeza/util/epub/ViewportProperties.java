/*
 * Parses a viewport content string such as "width=device-width, initial-scale=1.0" into numeric
 * and boolean settings. parse creates an instance with every field unset, meaning NaN or null, and
 * runs parseContent, which skips delimiters and hands each property to parseProperty. That method
 * extracts a name and value and passes them to setProperty, which routes the value through a
 * length, scale or scalability converter and stores the result unless it comes back NaN. The
 * result is read through getters and compared by value, with NaN fields treated as equal.
 */
package com.talbeza.util.epub;

public class ViewportProperties {
    private static final String NAME_HEIGHT = "height";
    private static final String NAME_INITIAL_SCALE = "initial-scale";
    private static final String NAME_MAXIMUM_SCALE = "maximum-scale";
    private static final String NAME_MINIMUM_SCALE = "minimum-scale";
    private static final String NAME_USER_SCALABLE = "user-scalable";
    private static final String NAME_WIDTH = "width";
    private static final String NAME_TARGET_DENSITY_DPI = "target-densityDpi";
    private static final String VALUE_TYPE_DEVICE_HEIGHT = "device-height";
    private static final String VALUE_TYPE_DEVICE_WIDTH = "device-width";
    private static final String VALUE_TYPE_NO = "no";
    private static final String VALUE_TYPE_YES = "yes";

    /**
     * Negative sentinels for the device-width and device-height keywords; parsed numeric lengths
     * are clamped to at least 1.0, so they never collide with these.
     */
    public static final double DEVICE_WIDTH = -1.0;
    public static final double DEVICE_HEIGHT = -2.0;
    /**
     * NaN marks a setting that never appeared or only had rejected values; since NaN == NaN is
     * false, callers must test getter results with Double.isNaN.
     */
    private double mWidth = Double.NaN;
    private double mHeight = Double.NaN;
    private double mInitialScale = Double.NaN;
    private double mMinimumScale = Double.NaN;
    private double mMaximumScale = Double.NaN;
    /**
     * null means unset here, where the double fields use NaN.
     */
    private Boolean mUserScalable = null;
    private double mTargetDensityDpi = Double.NaN;

    /**
     * content must not be null, because parseContent calls length() on it; an empty string yields
     * an instance with every field unset.
     */
    public static ViewportProperties parse(final String content) {
        final ViewportProperties result = new ViewportProperties();
        result.parseContent(content);
        return result;
    }

    public double getWidth() {
        return mWidth;
    }
    public double getHeight() {
        return mHeight;
    }
    public double getInitialScale() {
        return mInitialScale;
    }
    public double getMinimumScale() {
        return mMinimumScale;
    }
    public double getMaximumScale() {
        return mMaximumScale;
    }
    public Boolean getUserScalable() {
        return mUserScalable;
    }
    public double getTargetDensityDpi() {
        return mTargetDensityDpi;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = true;

        if (this != obj) {
            if (!(obj instanceof ViewportProperties)) {
                result = false;

            } else {
                final ViewportProperties vp = (ViewportProperties)obj;

                // Uses the static helper rather than ==, because two unset (NaN) fields must
                // compare equal.
                if (equals(mWidth, vp.mWidth) &&
                    equals(mHeight, vp.mHeight) &&
                    equals(mInitialScale, vp.mInitialScale) &&
                    equals(mMinimumScale, vp.mMinimumScale) &&
                    equals(mMaximumScale, vp.mMaximumScale) &&
                    equals(mTargetDensityDpi, vp.mTargetDensityDpi)) {
                    if (mUserScalable == null) {
                        if (vp.mUserScalable != null) {
                            result = false;
                        }

                    } else {
                        result = mUserScalable.equals(vp.mUserScalable);
                    }

                } else {
                    result = false;
                }
            }
        }

        return result;
    }
    /**
     * Two NaNs are equal; otherwise plain numeric == applies. So (NaN, NaN) is true, (NaN, 1.0) is
     * false and (1.0, 1.0) is true.
     */
    private static boolean equals(final double d1, final double d2) {
        if (Double.isNaN(d1)) {
            return Double.isNaN(d2);
        }

        return (d1 == d2);
    }

    @Override
    public int hashCode() {
        // Mixes the bit patterns of the six doubles with multiply-by-31 and XOR, then folds the
        // 64-bit total into an int by XORing its high and low halves. doubleToLongBits maps every
        // NaN to one canonical pattern, so unset fields hash alike, matching equals. mUserScalable
        // is mixed in only when set.
        long result = 0;

        result = Double.doubleToLongBits(mWidth);
        result *= 31;
        result ^= Double.doubleToLongBits(mHeight);
        result *= 31;
        result ^= Double.doubleToLongBits(mInitialScale);
        result *= 31;
        result ^= Double.doubleToLongBits(mMinimumScale);
        result *= 31;
        result ^= Double.doubleToLongBits(mMaximumScale);
        result *= 31;
        result ^= Double.doubleToLongBits(mTargetDensityDpi);
        if (mUserScalable != null) {
            result *= 31;
            result ^= mUserScalable.hashCode();
        }

        return (int)(result >>> 32 ^ result);
    }

    private void parseContent(final String content) {
        // Each pass skips delimiters and then parses one property. parseProperty always starts on
        // a non-delimiter and so consumes at least one character, which guarantees the loop ends.
        for (int i = 0; i < content.length();) {
            // 区切り（無視される）をスキップする。
            for (; i < content.length(); i++) {
                final char c = content.charAt(i);

                if (!isDelimiter(c)) {
                    break;
                }
            }
            if (i < content.length()) {
                // 属性を1つ解析する。
                i = parseProperty(content, i);
            }
        }
    }

    /**
     * Reads one name=value property from a non-delimiter start and returns the index where it
     * stopped, and parseContent resumes from there. Trace for "width = 800, height=600": the name
     * ends at the space (5), the scan reaches '=' (6), whitespace is skipped to '8' (8), the value
     * "800" runs to ',' (11), setProperty stores 800.0, and 11 is returned.
     */
    private int parseProperty(final String content, int start) {
        int i = start;
        final int length = content.length();

        // 名前を抽出する。
        for (; i < length; i++) {
            final char c = content.charAt(i);

            if (isDelimiter(c)) {
                break;
            }
        }
        // A name that ends on ',' or ';' has no value, so nothing is set and the separator index
        // is returned for parseContent to skip.
        if ((i < length) && !isSeparator(content.charAt(i))) {
            final String propertyName = content.substring(start, i);

            // 等号または区切りまでスキップする。
            for (; i < length; i++) {
                final char c = content.charAt(i);

                if (isSeparatorOrEqual(c)) {
                    break;
                }
            }
            if ((i < length) && !isSeparator(content.charAt(i))) {
                // 等号と空白をスキップする。
                for (; i < length; i++) {
                    final char c = content.charAt(i);

                    if (!isWhitespaceOrEqual(c)) {
                        break;
                    }
                }
                // A value missing before the next separator, as in "width=,", is ignored.
                if ((i < length) && !isSeparator(content.charAt(i))) {
                    start = i;

                    // 値の文字列を抽出する。
                    for (; i < length; i++) {
                        final char c = content.charAt(i);

                        if (isDelimiter(c)) {
                            break;
                        }
                    }
                    final String propertyValue = content.substring(start, i);

                    setProperty(propertyName, propertyValue);
                }
            }
        }

        return i;
    }
    private static boolean isSeparator(final int c) {
        return ((c == ',') || (c == ';'));
    }
    private static boolean isSeparatorOrEqual(final int c) {
        return (isSeparator(c) || (c == '='));
    }
    private static boolean isWhitespace(final int c) {
        return ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r'));
    }
    private static boolean isWhitespaceOrEqual(final int c) {
        return (isWhitespace(c) || (c == '='));
    }
    /**
     * Delimiters end both names and values; separators alone also end a property early.
     */
    private static boolean isDelimiter(final int c) {
        return (isSeparator(c) || isWhitespaceOrEqual(c));
    }

    /**
     * Names match case-insensitively and unknown names are ignored. A repeated name overwrites the
     * earlier value, but a rejected (NaN) value keeps what was stored before, so "width=600,
     * width=-5" leaves the width at 600.0.
     */
    private void setProperty(final String nameString, final String valueString) {
        if (NAME_WIDTH.equalsIgnoreCase(nameString)) {
            final double value = parseValueAsLength(valueString);
            if (!Double.isNaN(value)) {
                mWidth = value;
            }

        } else if (NAME_HEIGHT.equalsIgnoreCase(nameString)) {
            final double value = parseValueAsLength(valueString);
            if (!Double.isNaN(value)) {
                mHeight = value;
            }

        } else if (NAME_INITIAL_SCALE.equalsIgnoreCase(nameString)) {
            final double value = parseValueAsScale(valueString);
            if (!Double.isNaN(value)) {
                mInitialScale = value;
            }

        } else if (NAME_MINIMUM_SCALE.equalsIgnoreCase(nameString)) {
            final double value = parseValueAsScale(valueString);
            if (!Double.isNaN(value)) {
                mMinimumScale = value;
            }

        } else if (NAME_MAXIMUM_SCALE.equalsIgnoreCase(nameString)) {
            final double value = parseValueAsScale(valueString);
            if (!Double.isNaN(value)) {
                mMaximumScale = value;
            }

        } else if (NAME_USER_SCALABLE.equalsIgnoreCase(nameString)) {
            final Boolean value = parseValueAsScalability(valueString);
            if (value != null) {
                mUserScalable = value;
            }

        } else if (NAME_TARGET_DENSITY_DPI.equalsIgnoreCase(nameString)) {
            // 無視する。
        }
    }
    /**
     * The keywords become the DEVICE_WIDTH or DEVICE_HEIGHT sentinels. Numbers are clamped, so
     * "0.5" gives 1.0 and "20000" gives 10000.0. Text that does not parse, such as "800px", falls
     * through the catch to 1.0.
     */
    private static double parseValueAsLength(final String text) {
        if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(text)) {
            return DEVICE_WIDTH;

        } else if (VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(text)) {
            return DEVICE_HEIGHT;

        } else {
            try {
                final double result = Double.parseDouble(text);

                // A negative number gives NaN, so the caller keeps the old value. The literal
                // "NaN" also parses to NaN, passes this test and comes out of Math.max and
                // Math.min as NaN, so it is rejected as well.
                if (result < 0.0) {
                    return Double.NaN; // 負の値は誤りとみなす。

                }

                // 1.0 ～ 10000.0 に制限する。
                return Math.min(Math.max(result, 1.0), 10000.0);

            } catch (final NumberFormatException ignore) {
            }
        }

        return 1.0;
    }
    /**
     * "yes" maps to 1.0 and the device keywords map to the upper bound 10.0. Numbers are clamped
     * to 0.1 to 10.0, so "0.05" gives 0.1, and negatives give NaN. Other text, including "no",
     * falls through to 0.1.
     */
    private static double parseValueAsScale(final String text) {
        if (VALUE_TYPE_YES.equalsIgnoreCase(text)) {
            return 1.0;

        } else if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(text) ||
                   VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(text)) {
            return 10.0;

        } else {
            try {
                final double result = Double.parseDouble(text);

                if (result < 0.0) {
                    return Double.NaN; // 負の値は誤りとみなす。

                }

                // 0.1 ～ 10.0 に制限する。
                return Math.min(Math.max(result, 0.1), 10.0);

            } catch (final NumberFormatException ignore) {
            }
        }

        return 0.1;
    }
    /**
     * "yes" and the device keywords mean true, and "no" means false. A number is true when its
     * magnitude is at least 1, so "2" and "-1" give true, while "0.5" and "0" give false. Any
     * other text, including "NaN", gives false.
     */
    private static boolean parseValueAsScalability(final String text) {
        if (VALUE_TYPE_YES.equalsIgnoreCase(text) ||
            VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(text) ||
            VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(text)) {
            return true;
        }
        if (VALUE_TYPE_NO.equalsIgnoreCase(text)) {
            return false;
        }

        try {
            final double result = Double.parseDouble(text);

            // 1 ～ -1 以外の数値はスケーリングを許可する。
            return ((result <= -1.0) || (1.0 <= result));

        } catch (final NumberFormatException ignore) {
        }

        // 想定外の値の場合はスケーリング不許可とみなす。
        return false;
    }
}
