/*
 * Draws a string wrapped into rows, cut at a maximum row count with an ellipsis, and optionally
 * with a tappable more/less string that toggles between a collapsed and an expanded layout.
 * Measuring drives the work: onMeasure calls measureWidth first, which calls breakWidth to run the
 * LineBreaker for the current state. measureHeight and onDraw then read that breaker's rows, flags
 * and widths. The text TextView itself holds stays empty, and mText is drawn by hand with a
 * separate TextPaint. A tap on the more/less area swaps the strings and calls expand or collapse,
 * whose requestLayout makes the rows be broken again.
 */
package com.selletor.ebook.reader.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

import java.util.ArrayList;
import java.util.List;

public class TextViewMultilineEllipse extends TextView {

    /**
     * Holds the more string while expanded, so collapsing can put it back after mStrEllipsisLess
     * has replaced it.
     */
    private String mOriginalStrEllipsisMore = null;

    /**
     * Always zero, so every sum it joins keeps its value.
     */
    private final int MARGIN = 0;

    private int mOriginalTextSize = 13;

    private int mPaddingLeft = 0;

    private int mPaddingRight = 0;

    private int mPaddingTop = 0;

    private int mPaddingBottom = 0;

    private int mAscent;

    private boolean mCenteringVerticaly = false;

    private boolean mExpanded = false;

    private boolean mDrawEllipsizeMoreString = false;

    private boolean mRightAlignEllipsizeMoreString = false;

    /**
     * -1 means no row limit: the breaker's row count is never -1, so its limit check never fires.
     */
    private int mMaxLines = -1;

    /**
     * -1 means no padding rows are added.
     */
    private int mMinLines = -1;

    /**
     * The string this view draws; super's own text is kept empty.
     */
    private String mText;

    /**
     * Drawn after the last kept row; emptied while expanded and reset to "..." on collapse.
     */
    private String mStrEllipsis = "...";

    private String mStrEllipsisMore = "";

    private int mColorEllipsizeMore = Color.BLUE;

    /**
     * Static, so every instance shares it; each constructor overwrites it with the dimension
     * resource, and breakText reads it when measuring the more string.
     */
    private static int mEllipsizeMoreTextSize = 25;

    private final String mStrEllipsisLess;

    /**
     * Two breakers keep separate rows for each state; breakWidth re-runs only the one for the
     * current state, and always the collapsed one when the more string is off.
     */
    private final LineBreaker mBreakerExpanded;

    private final LineBreaker mBreakerCollapsed;

    private final TextPaint mTextPaint;

    // ------------------------------------------------------------------------
    // constructor
    //
    public TextViewMultilineEllipse(Context context, AttributeSet atribAset) {
        super(context, atribAset);

        mStrEllipsisLess = context.getString(R.string.read_less);

        // variables for adjusting string(text).
        mBreakerExpanded = new LineBreaker();
        mBreakerCollapsed = new LineBreaker();

        // get attributes
        String ns = "http://schemas.android.com/apk/res/android";
        int nTextColor = Color.WHITE;
        ColorStateList nTextColors = super.getTextColors();
        if (nTextColors != null) {
            // Color for the current drawable state, or 0 when no state matches.
            nTextColor = nTextColors.getColorForState(getDrawableState(), 0);
        }

        // Raw android:maxLines value; parseInt throws NumberFormatException when it is not a
        // decimal integer.
        String StrMaxLines = atribAset.getAttributeValue(ns, "maxLines");
        if (StrMaxLines != null) {
            mMaxLines = Integer.parseInt(StrMaxLines);
        }

        String StrMinLines = atribAset.getAttributeValue(ns, "minLines");
        if (StrMinLines != null) {
            mMinLines = Integer.parseInt(StrMinLines);
        }

        // With no namespace, this reads an attribute written without a prefix.
        String StrDrawString = atribAset.getAttributeValue(null, "draw_ellipsize_more_string");
        if (StrDrawString != null) {
            mDrawEllipsizeMoreString = Boolean.parseBoolean(StrDrawString);
        }

        /*
         * only the vertical centering ("center" or "center_vertical") is taken
         * from "android.R.attr.gravity".
         */
        String mStrGravity = atribAset.getAttributeValue(ns, "gravity");
        if (mStrGravity != null) {
            // 0x70 is the vertical mask of android.view.Gravity and 0x10 its CENTER_VERTICAL;
            // CENTER (0x11) passes too, because its vertical bits are also 0x10.
            int nGravity = hexStringToInt(mStrGravity);
            if ((nGravity & 0x70) == 0x10) {
                mCenteringVerticaly = true;
            }
        }

        // Pixel size used whenever the more string is measured or drawn.
        mEllipsizeMoreTextSize = context.getResources().getDimensionPixelSize(
                R.dimen.ellipsize_more_text_size);

        // Pixel size, truncated to int; the paint below is what draws and measures mText.
        mOriginalTextSize = (int) super.getTextSize();
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mOriginalTextSize);
        mTextPaint.setColor(nTextColor);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Padding is read once here; measuring, drawing and hit testing all use these copies.
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();
    }

    /**
     * Converts hex String to Integer.
     * 
     * @param hexString Target string to be converted
     * @return Integer value
     */
    public static int hexStringToInt(String hexString) {
        int result = 0;

        // "0x11" splits into "" and "11", so the part after the prefix is parsed, giving 17. A
        // value without the prefix is parsed whole as hex, so "11" also gives 17.
        String[] buf = hexString.split("0x");

        if (buf.length > 1) {
            result = Integer.parseInt(buf[1], 16);
        } else {
            result = Integer.parseInt(buf[0], 16);
        }

        return result;
    }

    public void setText(String strText) {
        // super gets an empty string so super.onDraw draws no text of its own; only onDraw below
        // draws mText.
        super.setText("");
        mText = strText;

        requestLayout();
        invalidate();
    }

    public void setTextSize(int nSize) {
        super.setTextSize(nSize);
        mOriginalTextSize = nSize;
        // The drawing paint takes nSize directly as a pixel size.
        mTextPaint.setTextSize(mOriginalTextSize);

        requestLayout();
        invalidate();
    }

    @Override
    public void setTextColor(int nColor) {
        super.setTextColor(nColor);
        mTextPaint.setColor(nColor);
        invalidate();
    }

    /**
     * Neither this nor the setters below request layout; the new value is used at the next measure
     * or draw.
     */
    public void setEllipsis(String strEllipsis) {
        mStrEllipsis = strEllipsis;
    }

    public void setEllipsisMore(String strEllipsisMore) {
        mStrEllipsisMore = strEllipsisMore;
    }

    @Override
    public void setMaxLines(int nMaxLines) {
        // Only the local limit changes; super is not called.
        mMaxLines = nMaxLines;
    }

    @Override
    public void setMinLines(int nMinLines) {
        mMinLines = nMinLines;
    }

    public void setDrawEllipsizeMoreString(boolean bEnabled) {
        mDrawEllipsizeMoreString = bEnabled;
    }

    public void setColorEllpsizeMore(int color) {
        mColorEllipsizeMore = color;
    }

    public void setRightAlignEllipsizeMoreString(boolean bEnabled) {
        mRightAlignEllipsizeMoreString = bEnabled;
    }

    // ------------------------------------------------------------------------
    // measurement
    //
    @Override
    protected void onMeasure(int nWidthMeasureSpec, int nHeightMeasureSpec) {
        // Width must be measured first, because measureWidth runs the line breaking whose rows
        // measureHeight counts.
        setMeasuredDimension(measureWidth(nWidthMeasureSpec),
                measureHeight(nHeightMeasureSpec));
    }

    /**
     * Calculate View(TextView) width.
     * 
     * @return View(TextView) width.
     */
    private int measureWidth(int nMeasureSpec) {
        int nSpecMode = MeasureSpec.getMode(nMeasureSpec);
        int nSpecSize = MeasureSpec.getSize(nMeasureSpec);
        int nRes = 0;
        // EXACTLY keeps the spec size. AT_MOST takes the text width capped by the spec: one 120 px
        // row with padding 10 and 10 under AT_MOST 300 gives 140. For UNSPECIFIED the rows are
        // still broken at the spec size, but the width stays 0.
        if (nSpecMode == MeasureSpec.EXACTLY) {
            nRes = nSpecSize;
            breakWidth(nRes);
        } else if (nSpecMode == MeasureSpec.AT_MOST) {
            int nBreakWidth = breakWidth(nSpecSize); // calculate real width.
            nRes = Math.min(nBreakWidth, nSpecSize);
        } else {
            breakWidth(nSpecSize);
        }

        return nRes;
    }

    /**
     * Calculate View(TextView) height.
     * 
     * @return View(TextView) height.
     */
    private int measureHeight(int nMeasureSpec) {
        int nSpecMode = MeasureSpec.getMode(nMeasureSpec);
        int nSpecSize = MeasureSpec.getSize(nMeasureSpec);
        int nRes = 0;

        int realLineCnt = 0;
        // Negative, so -mAscent is the distance from a row's top to its baseline; cached for
        // onDraw and isTouchMoreLess.
        mAscent = (int) mTextPaint.ascent();

        if (nSpecMode == MeasureSpec.EXACTLY) {
            nRes = nSpecSize;
        } else {
            // These counts already include any reserved more/less row and any min-lines padding
            // rows.
            if (mExpanded) {
                realLineCnt = mBreakerExpanded.getLines().size();
            } else {
                realLineCnt = mBreakerCollapsed.getLines().size();
            }

            if (realLineCnt < mMinLines) {
                realLineCnt = mMinLines;
            }

            int nEllipsizeMoreStringHeight = 0;
            if (mDrawEllipsizeMoreString
                    && (mExpanded ? mBreakerExpanded : mBreakerCollapsed).getRequiredEllipsis()) {
                // The reserved row is not counted at text height; the more string's own height is
                // added instead.
                realLineCnt--;
                nEllipsizeMoreStringHeight = measureEllipsizeMoreStringHeight();
            }
            // Example: ascent -16 and descent 4 give 20 px per line. With 3 rows, a 12 px more
            // string and padding 5 and 5: 10 + 20 * 2 + 12 = 62. With the more string row
            // reserved, one row is counted at its height instead.
            nRes += mPaddingTop + mPaddingBottom + ((int) (-mAscent + mTextPaint.descent()))
                    * realLineCnt + nEllipsizeMoreStringHeight;

            // AT_MOST caps the height, while UNSPECIFIED keeps the full sum.
            if (nSpecMode == MeasureSpec.AT_MOST) {
                nRes = Math.min(nRes, nSpecSize);
            }
        }
        return nRes;
    }

    /*
     * Calculates the height of the ellipsize more string.
     */
    private int measureEllipsizeMoreStringHeight() {
        // The paint is switched to the more-string size only for this measure and then restored,
        // so text rows keep their size.
        float lastSize = mTextPaint.getTextSize();
        mTextPaint.setTextSize(mEllipsizeMoreTextSize);
        // The ascent is truncated before the descent is added, so its fraction is dropped.
        int height = (int) (-(int) mTextPaint.ascent() + mTextPaint.descent());
        mTextPaint.setTextSize(lastSize);
        return height;
    }

    // ------------------------------------------------------------------------
    // drawing
    //
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // check mText is null.
        if (mText == null) {
            return;
        }

        // Each value comes from the breaker of the current state, filled in by the last measure.
        LineBreaker breakerTmp = null;
        List<int[]> lines = null;
        int realLineCnt = 0;

        if (mExpanded) {
            breakerTmp = mBreakerExpanded;
            lines = mBreakerExpanded.getLines();
            realLineCnt = mBreakerExpanded.getRealLineCnt();
        } else {
            breakerTmp = mBreakerCollapsed;
            lines = mBreakerCollapsed.getLines();
            realLineCnt = mBreakerCollapsed.getRealLineCnt();
        }

        // Draw main text
        float x = mPaddingLeft + MARGIN;
        float y;

        // Baseline of the first row: full top padding with the more string, half of it otherwise.
        // For example, padding 10 and ascent -16 give 26 or 21.
        if (mDrawEllipsizeMoreString) {
            y = mPaddingTop + -mAscent;
        } else {
            y = (mPaddingTop / 2) + -mAscent;
        }
        if (mCenteringVerticaly) {
            // center the real lines when padding lines were added.
            if (lines.size() > realLineCnt) {
                // Shifts the text down by half the padding rows: 5 rows in the list and 3 real
                // rows move it by one row height.
                float centerling = ((float) lines.size() - realLineCnt) / 2.0F;
                float paintSize = -mTextPaint.ascent() + mTextPaint.descent();
                y += (centerling * paintSize);
            }
        }

        for (int i = 0; i < lines.size(); ++i) {
            int[] pair = lines.get(i);

            // draw text
            // "pair[0] == -1" means that no draw text.
            if (pair[0] != -1 || pair[1] != -1) {
                // Row ends are inclusive while drawText's end is exclusive, hence the + 1.
                canvas.drawText(mText, pair[0], pair[1] + 1, x, y, mTextPaint);
            }

            // Draw ellipsis string (...)
            int nLastLineDivision = 1;
            // The ellipsis goes on the last row, or on the row before it when the last one is the
            // reserved more/less row.
            if (mDrawEllipsizeMoreString) {
                nLastLineDivision = 2;
            }
            if (i == lines.size() - nLastLineDivision && breakerTmp.getRequiredEllipsis()) {
                // Placed right after the measured width of the last kept row.
                canvas.drawText(mStrEllipsis, breakerTmp.getLengthLastEllipsizedLine() + x, y,
                        mTextPaint);

                // Draw more (expand)/less (collapse) string
                if (mDrawEllipsizeMoreString) {
                    // The more string sits one row lower, on the reserved row, in its own color
                    // and size; both are restored after drawing.
                    y += -mAscent + mTextPaint.descent();
                    int lastColor = mTextPaint.getColor();
                    float lastSize = mTextPaint.getTextSize();
                    mTextPaint.setColor(mColorEllipsizeMore);
                    mTextPaint.setTextSize(mEllipsizeMoreTextSize);
                    if (mRightAlignEllipsizeMoreString) {
                        // Right-aligned x is the canvas width minus the more width and both
                        // paddings: 400 - (60 + 10 + 10) = 320.
                        canvas.drawText(
                                mStrEllipsisMore,
                                canvas.getWidth()
                                        - (breakerTmp.getLengthEllipsisMore() + mPaddingRight
                                                + mPaddingLeft + MARGIN), y, mTextPaint);
                    } else {
                        canvas.drawText(mStrEllipsisMore,
                                breakerTmp.getLengthLastEllipsizedLinePlusEllipsis() + x, y,
                                mTextPaint);
                    }
                    mTextPaint.setColor(lastColor);
                    mTextPaint.setTextSize(lastSize);
                }
                // skip the following line
                ++i;
            }

            // Advances one row per step; after the ellipsis branch this is the second advance,
            // past the skipped reserved row.
            y += -mAscent + mTextPaint.descent();

            // Do not display text out of the height of a View(TextView).
            if (y > canvas.getHeight()) {
                break;
            }
        }
    }

    // ------------------------------------------------------------------------
    // touch
    //
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested; returning false on a hit means this view gets no further
        // events of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (isTouchMoreLess(x, y)) {
                updateTextViewArea();
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Toggles the state. Expanding saves the more string, shows mStrEllipsisLess and drops the
     * ellipsis; collapsing restores both.
     */
    private void updateTextViewArea() {
        if (mExpanded) {
            if (mOriginalStrEllipsisMore != null) {
                mStrEllipsisMore = mOriginalStrEllipsisMore;
            }
            mStrEllipsis = "...";
            collapse();
        } else {
            mOriginalStrEllipsisMore = mStrEllipsisMore;
            mStrEllipsisMore = mStrEllipsisLess;
            mStrEllipsis = "";
            expand();
        }
    }

    /**
     * Calculate whether a specified place "(x, y)" is on more&less string area.
     */
    private boolean isTouchMoreLess(int x, int y) {
        // The hit box sits at the right end of the bottom row, as wide as the more string and left
        // of the right padding. Vertically, top is the start of the last row in the list: 4 rows
        // of 20 px with top padding 10 give top 70, and bottom 90 without the more string.
        boolean result = false;

        LineBreaker breakerTmp = null;
        if (mExpanded) {
            breakerTmp = mBreakerExpanded;
        } else {
            breakerTmp = mBreakerCollapsed;
        }
        // With no ellipsis, no more/less string is shown, so nothing can be hit.
        if (breakerTmp.getRequiredEllipsis()) {
            int realLineCnt = 0;
            if (mExpanded) {
                realLineCnt = mBreakerExpanded.getLines().size();
            } else {
                realLineCnt = mBreakerCollapsed.getLines().size();
            }
            int top = (realLineCnt - 1) * ((int) (-mAscent + mTextPaint.descent())) + mPaddingTop
                    + MARGIN;
            int bottom;
            if (mDrawEllipsizeMoreString) {
                bottom = top + measureEllipsizeMoreStringHeight() + MARGIN;
            } else {
                bottom = realLineCnt * ((int) (-mAscent + mTextPaint.descent())) + mPaddingTop
                        + MARGIN;
            }
            int right = getWidth() - mPaddingRight;
            int left = (int) (right - breakerTmp.getLengthEllipsisMore()) + MARGIN;

            if (left <= x && x <= right) {
                if (top <= y && y <= bottom) {
                    result = true;
                }
            }
        }

        return result;
    }

    // ------------------------------------------------------------------------
    // expand & collapse
    //
    public boolean getIsExpanded() {
        return mExpanded;
    }

    /**
     * requestLayout makes the next measure break the text with the expanded breaker.
     */
    public void expand() {
        mExpanded = true;
        requestLayout();
        invalidate();
    }

    public void collapse() {
        mExpanded = false;
        requestLayout();
        invalidate();
    }

    // ------------------------------------------------------------------------
    // line breaker
    //
    /**
     * Processes the adjusted string(text). This method is called from
     * {@link #measureWidth(int)}.
     */
    private int breakWidth(int nAvailableWidth) {
        // Rows are broken at the available width less both paddings, so 300 with padding 10 and 10
        // gives 280. When expanded, the breaker gets no ellipsis and no row limits, so all text
        // shows, plus the reserved more/less row. The result is the text width plus the paddings.
        int nWidth = 0;
        if (mDrawEllipsizeMoreString) {
            if (mExpanded) {
                nWidth += mBreakerExpanded.breakText(mText, null, mStrEllipsisMore, -1, -1,
                        nAvailableWidth - mPaddingLeft - mPaddingRight + MARGIN, mTextPaint);
            } else {
                nWidth += mBreakerCollapsed.breakText(mText, mStrEllipsis, mStrEllipsisMore,
                        mMaxLines, mMinLines, nAvailableWidth - mPaddingLeft - mPaddingRight
                                + MARGIN, mTextPaint);
            }
        } else {
            nWidth += mBreakerCollapsed.breakText(mText, mStrEllipsis, null, mMaxLines, mMinLines,
                    nAvailableWidth - mPaddingLeft - mPaddingRight + MARGIN, mTextPaint);
        }
        nWidth += mPaddingLeft + mPaddingRight + MARGIN;
        return nWidth;
    }

    /**
     * Collapses the view if it is expanded.
     */
    public void resetViewArea() {
        // Goes through updateTextViewArea so the more and ellipsis strings are restored as well.
        if (mExpanded) {
            updateTextViewArea();
        }
    }

    /**
     * A management class of the adjust information about strings(texts).
     */
    private static class LineBreaker {

        /**
         * Each entry is a [start, end] pair of inclusive indices into the source; [0, 0] is the
         * reserved more/less row and [-1, -1] a min-lines padding row.
         */
        private final ArrayList<int[]> mLines = new ArrayList<int[]>();

        /**
         * Set when rows ran out before the text did, or forced on for the more/less row.
         */
        private boolean mRequiredEllipsis = false;

        /**
         * Width of the last text row, where the ellipsis starts.
         */
        private float mLengthLastLine;

        private float mLengthEllipsis;

        private float mLengthEllipsisMore;

        /**
         * Row count before padding rows are added, reserved row included.
         */
        private int mRealLineCnt;

        /**
         * Constructor.
         */
        public LineBreaker() {
            // Do nothing.
        }

        public int breakText(String strSrc, int nMaxWidth, final TextPaint textPaint) {
            // Passes no ellipsis strings and no row limits; a width of -1 keeps all text on one
            // row.
            return breakText(strSrc, null, null, -1, -1, nMaxWidth, textPaint);
        }

        /**
         * Breaks the string(text) into lines.
         * 
         * @return the width used by the text
         */
        public int breakText(String strSrc, String strEllipsis, String strEllipsisMore,
                int nMaxLines, int nMinLines, int nMaxWidth, final TextPaint textPaint) {
            int nRetWidth = 0;
            // Null text leaves the previous rows and flags as they were.
            if (strSrc == null) {
                return nRetWidth;
            }

            // initialize
            mLines.clear();

            mRequiredEllipsis = false;

            mLengthLastLine = 0;
            mLengthEllipsis = 0;
            mLengthEllipsisMore = 0;

            // "-1" means no width limit
            if (nMaxWidth == -1) {
                // With no width limit the whole string is one row, its width rounded to the
                // nearest pixel.
                mLines.add(new int[] {
                        0, strSrc.length()
                });
                nRetWidth = (int) (textPaint.measureText(strSrc) + 0.5f);
                return nRetWidth;
            }

            if (strEllipsis != null) {
                mLengthEllipsis = textPaint.measureText(strEllipsis);
            }
            if (strEllipsisMore != null) {
                float lastSize = textPaint.getTextSize();
                // Measured at the more-string size it is drawn with.
                textPaint.setTextSize(mEllipsizeMoreTextSize);
                mLengthEllipsisMore = textPaint.measureText(strEllipsisMore);
                textPaint.setTextSize(lastSize);
            }

            // adjust process
            int nLineStart = -1;
            // Summed per character, so it can differ slightly from measuring the whole row at
            // once.
            float nLineWidth = 0;
            for (int i = 0; i < strSrc.length(); ++i) {
                if (nLineStart == -1) {
                    nLineStart = i;
                }

                // check line count
                if (mLines.size() == nMaxLines) {
                    // Checked before each character, so the cut only happens while text remains;
                    // text that fills exactly nMaxLines rows gets no ellipsis.
                    mRequiredEllipsis = true;
                    break;
                }

                // remove need-less spaces.
                if (mLines.size() != 0 && (i == nLineStart)) {
                    // Leading spaces, ASCII or U+3000, are skipped on every row but the first; the
                    // loop stops at the last character so i stays in range.
                    if (strSrc.charAt(i) == ' ' || strSrc.charAt(i) == 0x3000) {
                        while ((strSrc.charAt(i) == ' ' || strSrc.charAt(i) == 0x3000)
                                && i < strSrc.length() - 1) {
                            ++i;
                        }
                        nLineStart = i;
                    }
                }

                // measure one character.
                float nCharWidth = textPaint.measureText(strSrc.charAt(i) + "");

                // check line break.
                boolean bBreakLine = false;
                // The newline ends the row and is left out of it; an empty row gets an end one
                // less than its start, which draws nothing.
                if (strSrc.charAt(i) == '\n') { // check a new line character.
                    bBreakLine = true;
                    mLines.add(new int[] {
                            nLineStart, i - 1
                    });
                } else if (nLineWidth > 0 && (nLineWidth + nCharWidth) > nMaxWidth) {
                    // A row needs some width before it can overflow, so a single character wider
                    // than nMaxWidth still gets a row. For example, a 95 px row, an 8 px next
                    // character and a 100 px maximum cause a break.
                    bBreakLine = true;
                    // Steps back so the overflowing character starts the next row after the loop's
                    // ++i.
                    --i;
                    // on the last allowed line, shorten the line so that the
                    // ellipsis fits.
                    if (mLines.size() == nMaxLines - 1) {
                        // Backs off until the ellipsis fits, keeping the line's first character.
                        // Trailing spaces, including U+3000 ideographic space, are dropped, and the
                        // width is measured again from the substring on each step.
                        while ((mLengthEllipsis + nLineWidth) > nMaxWidth && i > nLineStart) {
                            // With a 12 px ellipsis and a 100 px maximum, characters are dropped
                            // until the row is at most 88 px.
                            --i;
                            if (strSrc.charAt(i) == ' ' || strSrc.charAt(i) == 0x3000) {
                                // remove need-less spaces.
                                while ((strSrc.charAt(i) == ' ' || strSrc.charAt(i) == 0x3000)
                                        && i > 0) {
                                    --i;
                                }
                            }
                            nLineWidth = textPaint.measureText(strSrc.substring(nLineStart,
                                    i + 1));
                        }
                    }
                    // After this row on the last allowed line, the count equals nMaxLines, so the
                    // next character sets the ellipsis flag.
                    mLines.add(new int[] {
                            nLineStart, i
                    });
                }

                if (bBreakLine) {
                    nLineStart = -1;
                    // Marks that no row is open; the next character starts one.
                    nLineWidth = 0;
                } else {
                    // extend the current line; close it at the end of the text.
                    nLineWidth += nCharWidth;
                    // The last character closes the final open row.
                    if (i == strSrc.length() - 1) {
                        mLines.add(new int[] {
                                nLineStart, i
                        });
                    }
                }
            }

            // With no line limit and a more/less string, the flag is forced on when there is text,
            // so the reserved row is added below it.
            if (nMaxLines == -1 && strEllipsisMore != null && !mLines.isEmpty()) {
                mRequiredEllipsis = true;
            }
            if (mRequiredEllipsis) {
                // The width is taken from the last text row, before the reserved row is appended.
                int[] info = mLines.get(mLines.size() - 1);
                mLengthLastLine = textPaint.measureText(strSrc.substring(info[0], info[1] + 1));
                if (strEllipsisMore != null) {
                    mLines.add(new int[] {
                            0, 0
                    });
                }
            }

            mRealLineCnt = mLines.size();
            // With nMinLines -1, no padding is added.
            if (mLines.size() < nMinLines) {
                // Complement the line count and convert into -1 to detect in
                // onDraw method.
                int nStartIndex = nMinLines - mLines.size();
                for (int i = 0; i < nStartIndex; ++i) {
                    mLines.add(new int[] {
                            -1, -1
                    });
                }
            }

            // calculate the width.
            if (mLines.size() == 0) { // no lines.
                nRetWidth = 0;
            } else if (mLines.size() == 1) { // single line.
                nRetWidth = (int) (textPaint.measureText(strSrc) + 0.5f);
            } else {
                nRetWidth = nMaxWidth;
            }

            // Zero rows give 0, one row the whole source width rounded, and more rows the full
            // nMaxWidth.
            return nRetWidth;
        }

        /**
         * @return true if ellipsize required
         */
        public boolean getRequiredEllipsis() {
            return mRequiredEllipsis;
        }

        /**
         * @return List of line break info
         */
        public List<int[]> getLines() {
            // The live list; the next breakText clears and refills it.
            return mLines;
        }

        /**
         * @return last ellipsized line length with no ellipsis
         */
        public float getLengthLastEllipsizedLine() {
            return mLengthLastLine;
        }

        /**
         * @return last ellipsized line length plus ellipsis length
         */
        public float getLengthLastEllipsizedLinePlusEllipsis() {
            return mLengthLastLine + mLengthEllipsis;
        }

        /**
         * @return ellipsis string length
         */
        public float getLengthEllipsis() {
            return mLengthEllipsis;
        }

        /**
         * @return more string length
         */
        public float getLengthEllipsisMore() {
            return mLengthEllipsisMore;
        }

        /**
         * get the lines cnt whose text string is actually displayed. (min
         * lines count is dismiss.)
         * 
         * @return useful lines cnt
         */
        int getRealLineCnt() {
            return mRealLineCnt;
        }
    }
}
