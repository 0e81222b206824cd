/*
 * Renders a Sheet into a bitmap and wraps the result in a SheetImage, recording where in the
 * bitmap the image was written and which sheet region it covers. Callers set scale, viewport,
 * bitmap, preferred length and the gutter flag, then call createSheetImage, which runs a chain of
 * private compute steps. Each step reads fields written by earlier ones, so their order cannot
 * change. When the bitmap is smaller than the requested image, everything is drawn shrunk by a
 * ratio of at most 1. After each build the bitmap field is cleared, so a bitmap handed in through
 * setBitmap serves one build only.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.Size2D;

/**
 * {@link SheetImage} の構築手順を管理するクラス
 */
final class SheetImageBuilder {
    // 生成の元となる本体。
    private final Sheet mSheet;

    // 描画のパラメータ
    private float mScale = 1.0f;
    /**
     * Region to render, in scaled sheet coordinates (computeDrawDestBounds divides it by mScale);
     * null renders the sheet's whole draw bounds at scale 1.
     */
    private RectF mViewport = null;
    /**
     * Passed to BitmapAllocator.allocate together with the expected size and preferred length; the
     * bitmap it returns replaces this value during a build.
     */
    private Bitmap mBitmap = null;
    private int mPreferredBitmapLength = 0;
    private boolean mDrawGutter;

    // 内部状態
    private Size2D mBitmapImageExpectedSize;                    // bitmap に書き込む領域のサイズ(実際に割り当てた bitmap のサイズとは無関係)
    /**
     * Example: expected 2000x1000 with an allocated 1000x1000 bitmap gives min(1000/2000,
     * 1000/1000) = 0.5.
     */
    private float mBitmapSizeReductionRatio;                    // 割り当てた bitmap に収めるための縮小率(1 以下)
    private Rect mBitmapImageBounds;                            // bitmap 内で実際に書き込んだ領域
    private RectF mDrawDestBounds;                              // viewport・scale 補正後の描画先領域の RectF
    private RenderingParameter mRenderingParameter;             // mBitmap, mScale, mViewport から組み立てられたレンダリングパラメータ

    public SheetImageBuilder(Sheet sheet) {
        if (sheet == null) throw new NullPointerException();
        this.mSheet = sheet;
    }

    public Sheet getSheet() { return mSheet; }

    public float getScale() { return mScale; }
    public void setScale(float scale) { this.mScale = scale; }

    public RectF getViewport() { return mViewport; }
    public void setViewport(RectF viewport) { this.mViewport = viewport; }

    public Bitmap getBitmap() { return mBitmap; }
    public void setBitmap(Bitmap bitmap) { this.mBitmap = bitmap; }

    public int getPreferredBitmapLength() { return mPreferredBitmapLength; }
    public void setPreferredBitmapLength(int length) { this.mPreferredBitmapLength = length; }

    public boolean isDrawGutter() { return mDrawGutter; }
    public void setDrawGutter(boolean drawGutter) { this.mDrawGutter = drawGutter; }

    /**
     * Each call fills every internal-state field again from the current parameters, so a builder
     * can be reused after setting a new bitmap or viewport.
     */
    public SheetImage createSheetImage() {
        // Overwrites any scale the caller set, because without a viewport the draw bounds are used
        // as is and the transform applies no viewport scale.
        if (mViewport == null) {
            // viewport 未設定のときは等倍で描画する
            mScale = 1.0f;
        }

        computeBitmapImageExpectedSize();           // mViewport, mSheet から導出
        allocateBitmap();                           // mBitmapImageExpectedSize, mPreferredBitmapLength, mBitmap から導出
        computeBitmapSizeReductionRatio();          // mBitmapImageExpectedSize, mBitmap から導出
        computeBitmapImageBounds();                 // mBitmapImageExpectedSize, mBitmapSizeReductionRatio から導出
        computeDrawDestBounds();                    // mScale, mViewport, mSheet から導出
        computeRenderingParameter();                // mScale, mBitmapSizeReductionRatio, mViewport, mBitmap から導出
        drawOnBitmap();

        int leftBG = mSheet.getBaseBackgroundColor(true);
        int rightBG = mSheet.getBaseBackgroundColor(false);
        SheetImage sheetImage = new SheetImage(mBitmap, mBitmapImageBounds, mDrawDestBounds, mSheet.getSize(), leftBG, rightBG);

        // 一回しか使えない
        mBitmap = null;

        return sheetImage;
    }

    private void computeBitmapImageExpectedSize() {
        RectF p;
        if (mViewport != null) {
            p = mViewport;
        } else {
            p = mSheet.getDrawBounds();
        }
        // The float size is truncated, so a 100.7 x 50.9 region needs a 100 x 50 image.
        mBitmapImageExpectedSize = new Size2D((int)(p.width( )), (int)(p.height()));
    }

    private void allocateBitmap() {
        mBitmap = BitmapAllocator.allocate(mBitmapImageExpectedSize, mPreferredBitmapLength, mBitmap);
    }

    private void computeBitmapSizeReductionRatio() {
        int expectedWidth  = mBitmapImageExpectedSize.getWidth();
        int expectedHeight = mBitmapImageExpectedSize.getHeight();
        int actualWidth    = mBitmap.getWidth();
        int actualHeight   = mBitmap.getHeight();
        // Example: expected 800x600 and bitmap 800x1200 give rw = 1 and rh = 2; the outer min caps
        // the ratio at 1, so a larger bitmap never enlarges the image.
        float rw = ((float)actualWidth ) / expectedWidth;
        float rh = ((float)actualHeight) / expectedHeight;
        mBitmapSizeReductionRatio = Math.min(1f, Math.min(rw, rh));
        assert 0f < mBitmapSizeReductionRatio && mBitmapSizeReductionRatio <= 1f;
    }

    private void computeBitmapImageBounds() {
        mBitmapImageBounds = mBitmapImageExpectedSize.toRect();
        // The rect starts at the origin with the expected size and is scaled by the reduction
        // ratio, so 2000x1000 at 0.5 marks the 1000x500 area that is actually painted.
        GraphicsUtils.scale(mBitmapImageBounds, mBitmapSizeReductionRatio);
    }

    private void computeDrawDestBounds() {
        if (mViewport == null) {
            mDrawDestBounds = mSheet.getDrawBounds();
        } else {
            // Converts the viewport from scaled to sheet units: (200, 100, 600, 400) at scale 2
            // becomes (100, 50, 300, 200).
            mDrawDestBounds = new RectF(mViewport);
            mDrawDestBounds.left  /= mScale;
            mDrawDestBounds.right /= mScale;
            mDrawDestBounds.top   /= mScale;
            mDrawDestBounds.bottom/= mScale;
        }
    }

    private void computeRenderingParameter() {
        // The page bitmap carries the logical image size and the reduction ratio alongside the
        // real bitmap, so renderers can relate one to the other.
        PageBitmap pageBitmap = new PageBitmap(mBitmap, mBitmapImageExpectedSize.getWidth(), mBitmapImageExpectedSize.getHeight(),
                mBitmapSizeReductionRatio);
        mRenderingParameter = new RenderingParameter(pageBitmap, mScale, mViewport);
    }

    /**
     * The combined transform maps a sheet point p to ratio * (scale * p - viewport top-left), or
     * to ratio * (p - draw-bounds top-left) without a viewport. The clip is applied before
     * scaling, so it stays in bitmap pixels.
     */
    private void drawOnBitmap() {
        Canvas canvas = new Canvas(mBitmap);

        // 白地を塗る
        canvas.drawColor(Color.WHITE);

        // bitmap のうちこの見開き画像の占める領域以外には描画しない
        canvas.clipRect(mBitmapImageBounds);

        // 描画先座標系スケールを mBitmapSizeReductionRatio にする
        canvas.scale(mBitmapSizeReductionRatio, mBitmapSizeReductionRatio);

        if (mViewport == null) {
            // 描画領域の左上が bitmap の原点に来るようにする
            canvas.translate(-mDrawDestBounds.left, -mDrawDestBounds.top);
        } else {
            // viewport translation
            canvas.translate(-mViewport.left, -mViewport.top);

            // viewport scale
            canvas.scale(mScale, mScale);
        }

        // 各ページを描画
        mSheet.render(canvas, mDrawGutter, mRenderingParameter);
    }

    public float getBitmapSizeReductionRatio()
    {
        return mBitmapSizeReductionRatio;
    }
}
