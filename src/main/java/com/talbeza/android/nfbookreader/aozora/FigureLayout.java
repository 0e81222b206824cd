/*
 * Works out where and how large an Aozora figure is drawn, and how many characters of indent the
 * text lines beside it need. The constructor reads the figure settings from the renderer's line
 * analyzer and loads the bitmap size. It then decides spread, builds the text box, computes the
 * draw rect and then the indent, in that order, because each step reads fields the earlier ones
 * set. Finally a floating figure that does not fit is moved to the head line and flagged as
 * carried over. calcDrawSize also sets the shrink rates as a side effect, so the last calcDrawRect
 * call decides what the getters return.
 */
package com.talbeza.android.nfbookreader.aozora;

import android.graphics.Color;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.ImageScrollDirectionType;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.Size2D;

import java.io.IOException;

/**
 * 青空文庫ビューワーの図に関するデータのプロキシ
 */
class FigureLayout {

    /** 図の寄せ方向を示すenum */
    public enum FigureAlign{
        NORMAL,
        LEFT,
        RIGHT,
    }

    /**
     * Source of every screen, font, margin and writing-mode value used here; it is read again on
     * each call, not cached.
     */
    private RendererAozora                 mRenderer;

    private String                         mFigurePath;                  // 画像ファイル名
    private Size2D                         mFigureSize;                  // 図のサイズ指定
    private int                            mFigureIndent;                // 図を寄せた時のインデント文字数
    private boolean                        mIsFigureNoSpread;            // 画像自体のサイズが大きくても見開き表示にしないか否か
    private boolean                        mIsSpread;
    private boolean                        mIsCarryOver;
    private FigureAlign                    mFigureAlign;                 // 図の寄せ方向
    private ImageScrollType                mFigureScrollType;            // スクロールする方向の指定
    private ImageScrollDirectionType       mFigureScrollDirectionType;   // スクロールする方向
    private int                            mFigurePositionLineNo;

    private String                         mFigureCaption;
    private int                            mFigureCaptionSize;          // 図キャプションの文字サイズ等
    private float                          mCaptionHeight;
    private int                            mFigureCaptionColor;
    private RendererAozora.FontType        mFigureCaptionFontType;

    private int                            mLogicalLineNo;

    private Size2D                         mImageSize;

    private RectF                          mDrawRect;

    private RectF                          mTextBoxRect;              //テキストボックスの座標
                                                                      //図の字下げ、文字とのかぶりの計算に利用

    private float                          mShrinkRateX;
    private float                          mShrinkRateY;

    public FigureLayout(RendererAozora renderer, String pathOfFigure, int logicalLineNo, int fixedLineNo)
    {
        mRenderer   = renderer;
        mFigurePath = pathOfFigure;
        mFigureSize = new Size2D(mRenderer.getLineAnalyzer().getFigureWidth(), mRenderer.getLineAnalyzer().getFigureHeight());
        mIsFigureNoSpread = mRenderer.getLineAnalyzer().getIsFigureNoSpread();
        mFigureAlign = mRenderer.getLineAnalyzer().getFigureAlign();

        // If either setting says NOT_SCROLL, both are forced to NOT_SCROLL so the pair stays
        // consistent; isValidScrollType then returns false.
        if (mRenderer.getLineAnalyzer().getFigureScrollType() == ImageScrollType.NOT_SCROLL || mRenderer.getLineAnalyzer().getFigureScrollDirectionType() == ImageScrollDirectionType.NOT_SCROLL) {
            mFigureScrollType = ImageScrollType.NOT_SCROLL;
            mFigureScrollDirectionType = ImageScrollDirectionType.NOT_SCROLL;
        } else {
            mFigureScrollType = mRenderer.getLineAnalyzer().getFigureScrollType();
            mFigureScrollDirectionType = mRenderer.getLineAnalyzer().getFigureScrollDirectionType();
        }

        // A NORMAL figure fills the page and is not tied to a line, so its position is 0; LEFT and
        // RIGHT figures sit at fixedLineNo.
        if(mFigureAlign == FigureAlign.NORMAL){
            mFigurePositionLineNo = 0;
        }else{
            mFigurePositionLineNo = fixedLineNo;
        }

        //図キャプション関連の設定
        if (mRenderer.getLineAnalyzer().getFigureCaption() != null) {
            mFigureCaption = mRenderer.getLineAnalyzer().getFigureCaption();
            mFigureCaptionSize = mRenderer.getLineAnalyzer().getFigureCaptionSize();
            // The caption size is a percentage of the body font, e.g. font 40 at 65 gives a
            // caption height of 26.
            mCaptionHeight = mRenderer.getFontSize() * mFigureCaptionSize / 100.0f;
            mFigureCaptionColor = mRenderer.getLineAnalyzer().getFigureCaptionColor();
            mFigureCaptionFontType = mRenderer.getLineAnalyzer().getFigureCaptionFontType();
        } else {
            mFigureCaption = null;
            // With no caption the height is 0, so the layout code subtracts nothing for it.
            mFigureCaptionSize = 65;
            mCaptionHeight = 0;
            mFigureCaptionColor = Color.BLACK;
            mFigureCaptionFontType = RendererAozora.FontType.UNKNOWN;
        }

        // mImageSizeにBitmapのサイズを設定
        try {
            mImageSize = mRenderer.getBitmapSize(mFigurePath);
        } catch (IOException e) {
            // If loading fails, layout goes on with a 0x0 image size instead of throwing.
            Log.e("CAN NOT load a figure path = %s", mFigurePath);
            mImageSize = new Size2D(0, 0);
        }
        mLogicalLineNo = logicalLineNo;

        // mDrawRectを計算する。
        //   FigureAlign、mIsFigureNoSpread、mIsCarryOver、mFigurePath、図のサイズ指定、画像のサイズ、スクロール要否、等に応じて実際の描画サイズと位置を計算
        setIsSpread();
        // The text box must exist before calcDrawRect, because floating figures are placed
        // relative to it and use it as their layout area.
        initTextBox();
        calcDrawRect();
        // The indent is measured from mDrawRect, so it has to come after calcDrawRect.
        calcFigureIndent();

        if (isFullImage() || mFigurePositionLineNo == 0 || ((int)mDrawRect.left >= (int)mTextBoxRect.left && (int)mTextBoxRect.bottom >= (int)(mDrawRect.bottom + mCaptionHeight))) {
            mIsCarryOver = false;
        } else {
            setFigurePositionToHead();
            mIsCarryOver = true;
        }
    }

    /**
     * Builds the body-text rectangle, centred in the area inside the margins, with the line count
     * across the lines and the line length along them.
     */
    private void initTextBox() {
        // 本文領域を統括するtextBoxRectを作る
        float blankSpace = mRenderer.getFontSize() * mRenderer.getLineSpacing() / 100f;
        float textBoxWidth;
        float textBoxHeight;
        if (mRenderer.getWritingModeTBRL()) {
            // The lines plus the gaps between them, e.g. font 20 with 50% spacing gives a gap of
            // 10, and 30 lines give 600 + 29*10 = 890.
            textBoxWidth = mRenderer.getFontSize() * mRenderer.getLinesPerPage() + (mRenderer.getLinesPerPage() - 1) * blankSpace;
            textBoxHeight = mRenderer.getLineLength();
        } else {
            textBoxWidth = mRenderer.getLineLength();
            textBoxHeight = mRenderer.getFontSize() * mRenderer.getLinesPerPage() + (mRenderer.getLinesPerPage() - 1) * blankSpace;
        }
        // Centring: the margin plus half of the space left over inside the margins.
        float textBoxTop = mRenderer.getMarginTop() + (mRenderer.getHeight() - mRenderer.getMarginTop() - mRenderer.getMarginBottom() - textBoxHeight) / 2;
        float textBoxLeft = mRenderer.getMarginLeft() + (mRenderer.getWidth() - mRenderer.getMarginLeft() - mRenderer.getMarginRight() - textBoxWidth) / 2;
        float textBoxBottom = textBoxTop + textBoxHeight;
        float textBoxRight = textBoxLeft + textBoxWidth;
        mTextBoxRect = new RectF(textBoxLeft, textBoxTop, textBoxRight, textBoxBottom);
    }

    /**
     * Turns how far the figure reaches into the text box along a line into a count of characters.
     */
    private void calcFigureIndent() {
        float indentSize;
        if (mRenderer.getWritingModeTBRL()) {
            if (mFigureAlign == FigureAlign.LEFT) {
                // In vertical writing, a LEFT figure sits at the top, so the reach runs from the
                // box top to the figure bottom plus the caption. Other figures sit above the
                // caption, so the reach runs from their top to the box bottom.
                indentSize = mDrawRect.bottom - mTextBoxRect.top + mCaptionHeight;
            } else {
                indentSize = mTextBoxRect.bottom - mDrawRect.top;
            }
        } else {
            if (mFigureAlign == FigureAlign.LEFT) {
                indentSize = mDrawRect.right - mTextBoxRect.left;
            } else {
                indentSize = mTextBoxRect.right - mDrawRect.left;
            }
        }
        // Rounds down and adds one, e.g. a reach of 95 with font 20 gives 4 + 1 = 5; a RIGHT
        // figure gets one more, 6.
        mFigureIndent = (int) (indentSize / mRenderer.getFontSize()) + 1;
        if (mFigureAlign == FigureAlign.RIGHT) {
            mFigureIndent += 1;
        }
    }

    /**
     * Returns mFigureIndent for a line whose edge falls strictly inside the figure's span across
     * lines, and 0 otherwise. The comparisons use truncated ints.
     */
    public int getFigureIndentByLine(int lineNo){
        int indentUnit = 0;
        float blankSpace = mRenderer.getFontSize() * mRenderer.getLineSpacing() / 100f;
        float lineSize = mRenderer.getFontSize() + blankSpace;
        if (mRenderer.getWritingModeTBRL()) {
            // Vertical lines run right to left, so line n's right edge is n line sizes in from the
            // box's right edge.
            float lineRight = mTextBoxRect.right - lineNo * lineSize + blankSpace;
            float lineLeft = lineRight - lineSize;
            if (    ((int)mDrawRect.left < (int)lineLeft && (int)lineLeft < (int)mDrawRect.right)||
                    ((int)mDrawRect.left < (int)lineRight && (int)lineRight < (int)mDrawRect.right)){
                indentUnit = mFigureIndent;
            }
        } else {
            float lineTop = mTextBoxRect.top + lineNo * lineSize - blankSpace;
            float lineBottom = lineTop + lineSize;
            // In horizontal writing the figure's span includes the caption below it.
            if (    ((int)mDrawRect.top < (int)lineTop && (int)lineTop < (int)(mDrawRect.bottom + mCaptionHeight))||
                    ((int)mDrawRect.top < (int)lineBottom && (int)lineBottom < (int)(mDrawRect.bottom + mCaptionHeight))) {
                indentUnit = mFigureIndent;
            }
        }
        return indentUnit;
    }

    /**
     * Pixel shift for vertical text beside a non-LEFT figure, e.g. indent 6 at font 20 gives -120;
     * LEFT figures and horizontal writing get 0.
     */
    public int getVerticalFigureOffset (int lineNo) {
        int vertOffset = 0;
        if (mFigureAlign != FigureAlign.LEFT) {
            if (mRenderer.getWritingModeTBRL()) {
                vertOffset = -(int) (getFigureIndentByLine(lineNo) * mRenderer.getFontSize());
            }
        }
        return vertOffset;
    }

    /**
     * The horizontal-writing counterpart of getVerticalFigureOffset, with the same sign and scale.
     */
    public int getHorizontalFigureOffset (int lineNo) {
        int horOffset = 0;
        if (mFigureAlign != FigureAlign.LEFT) {
            //図が横書きの時
            if (!mRenderer.getWritingModeTBRL()) {
                horOffset = - (int) (getFigureIndentByLine(lineNo) * mRenderer.getFontSize());
            }
        }
        return horOffset;
    }

    /**
     * Only the draw rect is recomputed; mFigureIndent keeps the value it had before.
     */
    public void setFigurePositionToHead() {
        mFigurePositionLineNo = 0;
        calcDrawRect();
    }

    // スクロールする場合の設定値が正しいかチェック
    private boolean isValidScrollType() {
        // BOTH always qualifies; PORTRAIT and LANDSCAPE only in the matching orientation;
        // NOT_SCROLL never does.
        return mFigureScrollType == ImageScrollType.BOTH ||
                (mFigureScrollType == ImageScrollType.PORTRAIT && mRenderer.isPortrait()) ||
                (mFigureScrollType == ImageScrollType.LANDSCAPE && !mRenderer.isPortrait());
    }

    // 図がスクロールするかしないかをチェック
    // スクロール可能ではない場合は全て false
    public boolean isScrollEnable() {
        // In landscape the box is two screens wide (a spread). Scrolling is on only when the
        // scaled figure is at least that wide and at least a screen tall, e.g. at 1000x800
        // landscape, 2400x800 needs >= 2000 and >= 800, so it scrolls.
        boolean result = false;
        if (isValidScrollType()) {
            int boxWidth;
            // 図の大きさ = (画面幅)or(見開きの場合は画面幅＊２)
            if (mRenderer.isPortrait()) {
                boxWidth = mRenderer.getWidth();
            } else {
                boxWidth = 2 * mRenderer.getWidth();
            }
            Size2D imageSize = getScrollFigureSize();
            // 図の大きさが画面以上の時のみ true
            if (imageSize.getWidth() >= boxWidth && imageSize.getHeight() >= mRenderer.getHeight()) {
                result = true;
            }
        }
        return result;
    }

    public boolean isSpread() {
        return mIsSpread;
    }

    /**
     * Order of precedence: scrolling forces a spread, then the no-spread flag, then floating
     * alignment; only a plain full-page figure falls through to the size test.
     */
    private void setIsSpread() {
        if (isValidScrollType()) {
            // スクロールする場合は見開き扱い
            mIsSpread = true;
        } else if (mIsFigureNoSpread) {
            // 見開きしない指定の場合は見開きしない
            mIsSpread = false;
        } else if (mFigureAlign != FigureAlign.NORMAL) {
            // 回り込みは見開きしない
            mIsSpread = false;
        } else {
            mIsSpread = isSpreadFigureSize();
        }
    }

    /**
     * A spread is only considered in landscape. Its result is used before calcDrawRect, which runs
     * calcDrawSize again and overwrites the shrink rates this call sets.
     */
    private boolean isSpreadFigureSize() {
        boolean result = false;

        if (!mRenderer.isPortrait()) {
            Size2D screenSizePt = new Size2D(mRenderer.getWidth(), mRenderer.getHeight());
            // 画像自体のサイズ＞画面 の場合見開きする
            // ただし縦横比は１～３のみ
            if (mFigureSize.getWidth() == 0 && mFigureSize.getHeight() == 0) {
                if (mImageSize.getWidth() > screenSizePt.getWidth()) {
                    float aspectRatio = (float) mImageSize.getWidth() / mImageSize.getHeight();
                    if (1 <= aspectRatio && aspectRatio <= 3)   return true;
                }
            }
            // 余白を考慮しない図のサイズ＞画面 の場合見開きする
            // ただし縦横比は１～３のみ
            Size2D calcSize = calcDrawSize(screenSizePt);
            // Otherwise the size computed against one screen decides, e.g. an explicit width of
            // 1200 on a 1000-wide screen at 1200x600 gives a ratio of 2, so it spreads.
            if (calcSize.getWidth() > screenSizePt.getWidth()) {
                float aspectRatio = (float) calcSize.getWidth() / calcSize.getHeight();
                if (1 <= aspectRatio && aspectRatio <= 3)   result = true;
            }
        }

        return result;
    }

    /**
     * Scales the image to fit across the scroll axis: HORIZONTAL fits the screen height, VERTICAL
     * fits the box width. Both checks guard against dividing by zero.
     */
    public Size2D getScrollFigureSize() {
        int textBoxWidth;
        if (mRenderer.isPortrait()) {
            textBoxWidth = mRenderer.getWidth();
        } else {
            textBoxWidth = 2 * mRenderer.getWidth();
        }

        int bitmapWidth = 0;
        int bitmapHeight = 0;
        if (mFigureScrollDirectionType == ImageScrollDirectionType.HORIZONTAL && mImageSize.getHeight() != 0) {
            // E.g. a 3000x1000 image on an 800-high screen becomes 2400x800.
            bitmapWidth = mImageSize.getWidth() * mRenderer.getHeight() / mImageSize.getHeight();
            bitmapHeight = mRenderer.getHeight();
        } else if (mFigureScrollDirectionType == ImageScrollDirectionType.VERTICAL && mImageSize.getWidth() != 0) {
            bitmapWidth = textBoxWidth;
            // E.g. a 1000x3000 image on a 600-wide portrait screen becomes 600x1800.
            bitmapHeight = mImageSize.getHeight() * textBoxWidth / mImageSize.getWidth();
        }
        // Any other direction, or an image with a zero side, yields 0x0.
        return new Size2D(bitmapWidth, bitmapHeight);
    }

    // 画像の期待サイズを計算
    private Size2D calcExpectSize(Size2D layoutSize) {
        // 幅、高さ指定からの期待サイズ
        float paramWidth, paramHeight;
        // A negative size is a percentage of the layout, e.g. -50 on an 800 layout gives 400. A
        // positive size is used as given, and 0 means not given.
        if (mFigureSize.getWidth() < 0) {
            paramWidth = (float)layoutSize.getWidth() * (-mFigureSize.getWidth()) / 100f;
        } else {
            paramWidth = (float)mFigureSize.getWidth();
        }
        if (mFigureSize.getHeight() < 0) {
            paramHeight = (float)layoutSize.getHeight() * (-mFigureSize.getHeight()) / 100f;
        } else {
            paramHeight = (float)mFigureSize.getHeight();
        }

        // スクロール要素からの期待サイズ
        if (isScrollEnable()) {
            Size2D imageSize = getScrollFigureSize();
            paramWidth  = imageSize.getWidth();
            paramHeight = imageSize.getHeight();
        }

        return new Size2D((int)paramWidth, (int)paramHeight);
    }

    /**
     * 縦横比調整互換性のある画像の表示サイズを取得する。
     * @param layoutSize  この矩形の縦横比に合わせて画像を表示する。
     *                    画像の縦横比が矩形の縦横比と異なる場合、矩形からはみ出ないように調整された画像サイズを返す
     * @return            画像の表示サイズ
     */
    private Size2D calcDrawSize(Size2D layoutSize) {
        // Picks one of four cases by which expected sides are zero, and stores the scale factors
        // in mShrinkRateX and mShrinkRateY.
        float paramWidth, paramHeight;

        Size2D expectSize = calcExpectSize(layoutSize);
        if (expectSize.getWidth() == 0 && expectSize.getHeight() == 0) {
            // With nothing given, the figure is fitted inside the layout and keeps its aspect
            // ratio, e.g. 2000x1000 in 1000x800: 2.0 > 1.25, so the rate is 0.5 and the size is
            // 1000x500.
            if ((float) mImageSize.getWidth()/layoutSize.getWidth() < (float) mImageSize.getHeight()/layoutSize.getHeight()) {
                mShrinkRateX = mShrinkRateY = (float)layoutSize.getHeight() / mImageSize.getHeight();
                paramWidth = mImageSize.getWidth() * mShrinkRateX;
                paramHeight = layoutSize.getHeight();
            } else {
                mShrinkRateX = mShrinkRateY = (float)layoutSize.getWidth() / mImageSize.getWidth();
                paramWidth = layoutSize.getWidth();
                paramHeight = mImageSize.getHeight() * mShrinkRateY;
            }
        } else if (expectSize.getHeight() == 0) {
            // With one side given, the other side follows the same rate, which keeps the aspect
            // ratio.
            paramWidth = expectSize.getWidth();
            mShrinkRateX = mShrinkRateY = paramWidth / mImageSize.getWidth();
            paramHeight = mImageSize.getHeight() * mShrinkRateY;
        } else if (expectSize.getWidth() == 0) {
            paramHeight = expectSize.getHeight();
            mShrinkRateX = mShrinkRateY = paramHeight / mImageSize.getHeight();
            paramWidth = mImageSize.getWidth() * mShrinkRateX;
        } else {
            // With both sides given, X and Y scale on their own, so the aspect ratio can change.
            mShrinkRateX = (float)expectSize.getWidth() / (float)mImageSize.getWidth();
            mShrinkRateY = (float)expectSize.getHeight() / (float)mImageSize.getHeight();
            paramWidth  = expectSize.getWidth();
            paramHeight = expectSize.getHeight();
        }

        return new Size2D((int)paramWidth, (int)paramHeight);
    }

    //画像が通常通りおかれた場合の描画領域算出
    private void calcNonFloatFigureDrawRect(Size2D drawSize, Size2D layoutSize) {
        int left, top;
        // A scrolling figure starts at the page origin, because its size goes beyond the page.
        if (isScrollEnable()) {
            // スクロールが存在する場合左上に寄る
            left = 0; top = 0;
        } else {
            // センタリング
            left = (layoutSize.getWidth() - drawSize.getWidth()) / 2;
            top  = (layoutSize.getHeight() - drawSize.getHeight()) / 2;
        }
        mDrawRect = new RectF(left, top, left + drawSize.getWidth(), top + drawSize.getHeight());
    }

    //回り込みで画像が表示された場合の描画領域算出
    private void calcFloatFigureDrawRect(Size2D drawSize, Size2D layoutSize) {
        // Places a floating figure against the text box edges at line mFigurePositionLineNo.
        float baseLeft, baseRight, baseTop, baseBottom;
        float blankSpace = mRenderer.getFontSize() * mRenderer.getLineSpacing() / 100f;
        float lineSize = mRenderer.getFontSize() + blankSpace;
        if (mRenderer.getWritingModeTBRL()) {
            baseRight = mTextBoxRect.right - ((mFigurePositionLineNo - 1 < 0?0:mFigurePositionLineNo - 1) * blankSpace + mFigurePositionLineNo * mRenderer.getFontSize());
            // 位置は図自体の右端の位置で調整
            baseLeft = baseRight - drawSize.getWidth();
            if (mFigureAlign == FigureAlign.LEFT) {
                baseTop = mTextBoxRect.top;
                baseBottom = baseTop + drawSize.getHeight();
            } else {
                // Non-LEFT figures end the caption height above the box bottom, so the caption
                // fits below them.
                baseBottom = mTextBoxRect.bottom - mCaptionHeight;
                baseTop = baseBottom - drawSize.getHeight();
            }
        } else {
            // In horizontal writing the top moves down one full line size per position line.
            baseTop = mTextBoxRect.top + mFigurePositionLineNo * lineSize;
            baseBottom = baseTop + drawSize.getHeight();
            if (mFigureAlign == FigureAlign.LEFT) {
                baseLeft = mTextBoxRect.left;
                baseRight = baseLeft + drawSize.getWidth();
            } else {
                baseRight = mTextBoxRect.right;
                baseLeft = baseRight - drawSize.getWidth();
            }
        }

        mDrawRect = new RectF(baseLeft, baseTop, baseRight, baseBottom);
    }

    /**
     * The layout area is two screens wide for a landscape spread, one screen wide for a full-page
     * figure, and the text box for a floating one. The caption height then comes off its height.
     */
    private void calcDrawRect()
    {
        int layoutWidth;
        int layoutHeight;
        if (isSpread()) {
            if (mRenderer.isPortrait()) {

                layoutWidth = mRenderer.getWidth();
            } else {
                layoutWidth = 2 * mRenderer.getWidth();
            }
            layoutHeight = mRenderer.getHeight();
        } else if (mFigureAlign == FigureAlign.NORMAL) {
            layoutWidth = mRenderer.getWidth();
            layoutHeight = mRenderer.getHeight();
        } else {
            layoutWidth = (int)mTextBoxRect.width();
            layoutHeight = (int)mTextBoxRect.height();
        }

        // E.g. an 800-high screen with a 26 caption leaves 774 for the image.
        layoutHeight = (int) (layoutHeight - mCaptionHeight);

        Size2D layoutSize = new Size2D(layoutWidth, layoutHeight);
        Size2D drawSize = calcDrawSize(layoutSize);

        if (mFigureAlign == FigureAlign.NORMAL) {
            calcNonFloatFigureDrawRect(drawSize, layoutSize);
        } else {
            calcFloatFigureDrawRect(drawSize, layoutSize);
        }
    }

    /**
     * Scales every edge by the same factor and returns a new RectF, so mDrawRect is left
     * unchanged.
     */
    public RectF getScaledDrawRect(float scaleRate) {
        return new RectF(
            mDrawRect.left   * scaleRate,
            mDrawRect.top    * scaleRate,
            mDrawRect.right  * scaleRate,
            mDrawRect.bottom * scaleRate
        );
    }

    public float getShrinkRateX() {
        return mShrinkRateX;
    }

    public float getShrinkRateY() {
        return mShrinkRateY;
    }

    public Size2D getImageSize() {
        return mImageSize;
    }

    public int getLogicalLineNo() {
        return mLogicalLineNo;
    }

    public FigureAlign getFigureAlign() {
        return mFigureAlign;
    }

    public String getFigurePath() {
        return mFigurePath;
    }

    public ImageScrollDirectionType getScrollDirection() {
        return mFigureScrollDirectionType;
    }

    public boolean isNoSpread() {
        return mIsFigureNoSpread;
    }

    // 全面に出す画像の場合
    public boolean isFullImage() {
        return mFigureAlign == FigureAlign.NORMAL;
    }

    public boolean isCarryOver() {
        return mIsCarryOver;
    }

    public String getFigureCaption() {
        return mFigureCaption;
    }

    public float getFigureCaptionHeight() {
        return mCaptionHeight;
    }

    public RendererAozora.FontType getFigureCaptionFontType() {
        return mFigureCaptionFontType;
    }

    public int getFigureCaptionFontColor() {
        return mFigureCaptionColor;
    }
}
