/*
 * Keeps up to four rendered sheets (previous, current, next and scaled), plus paints and a
 * highlight path, and draws them onto the one Canvas given at construction. Callers first hand
 * over sheets and paints through the setters, then call the draw methods. Each draw method does
 * nothing when its sheet, paint or path is null, so a missing piece is skipped rather than
 * failing. drawCurrentSheetAndAccessories stacks the current sheet, the scaled sheet and the
 * highlight in that order at the origin, and its Matrix overload applies a transform only for the
 * length of that call.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.RenderedSheet;

// 資料内に設定されたページを描画するクラス
public final class Drawer {
    // メンバー変数
    private RenderedSheet mPreviousSheet, mCurrentSheet, mNextSheet;
    /**
     * Drawn at the origin at its own size on top of the current sheet, not fitted into any
     * rectangle.
     */
    private RenderedSheet mScaledSheet;
    private Paint mIntersheetSpacePaint;
    private Path mHighlightPath;
    private Paint mHighlightPaint;
    private Paint mScalingFramePaint;
    private final Canvas mCanvas;
    
    // 便利メソッド
    private static Size2D getSheetSizeIfNonNull(RenderedSheet sheet) {
        // A missing sheet yields null rather than a size, so callers must check the result before
        // reading width or height.
        return sheet == null ? null : sheet.sheetImage.getSize();
    }
    
    public Drawer(Canvas canvas) {
        // Rejecting null here makes a bad argument fail at construction instead of at the first
        // draw call.
        if (canvas == null) {
            throw new NullPointerException();
        }
        mCanvas = canvas;
    }
    
    public RenderedSheet getCurrentSheet() {
        return mCurrentSheet;
    }
    
    public void setCurrentSheet(RenderedSheet currentSheet) {
        mCurrentSheet = currentSheet;
    }
    
    public Size2D getCurrentSheetSize() {
        return getSheetSizeIfNonNull(getCurrentSheet());
    }
    
    // 現在ページを自然スケールで原点に描画する。
    public void drawCurrentSheet() {
        drawSheet(getCurrentSheet());
    }
    
    // 現在ページを与えられた矩形に描画する。
    public void drawCurrentSheet(RectF area) {
        drawSheet(getCurrentSheet(), area);
    }
    
    public RenderedSheet getPreviousSheet() {
        return mPreviousSheet;
    }
    
    public void setPreviousSheet(RenderedSheet previousSheet) {
        mPreviousSheet = previousSheet;
    }
    
    public Size2D getPreviousSheetSize() {
        return getSheetSizeIfNonNull(getPreviousSheet());
    }
    
    // 前ページを与えられた矩形に描画する。
    public void drawPreviousSheet(RectF area) {
        drawSheet(getPreviousSheet(), area);
    }
    
    public RenderedSheet getNextSheet() {
        return mNextSheet;
    }
    
    public void setNextSheet(RenderedSheet nextSheet) {
        mNextSheet = nextSheet;
    }
    
    public Size2D getNextSheetSize() {
        return getSheetSizeIfNonNull(getNextSheet());
    }
    
    // 次ページを与えられた矩形に描画する。
    public void drawNextSheet(RectF area) {
        drawSheet(getNextSheet(), area);
    }
    
    private void drawSheet(RenderedSheet sheet) {
        if (sheet != null) {
            // Natural size with the top-left corner at (0,0) in the canvas's current coordinates,
            // which the Matrix overload may have transformed.
            sheet.sheetImage.draw(mCanvas, 0, 0, null);
        }
    }
    
    private void drawSheet(RenderedSheet sheet, RectF area) {
        if (sheet != null) {
            // The image is stretched to fill area, so its aspect ratio follows the rectangle, not
            // the sheet.
            sheet.sheetImage.draw(mCanvas, area, null);
        }
    }
    
    public RenderedSheet getScaledSheet() {
        return mScaledSheet;
    }
    
    public void setScaledSheet(RenderedSheet scaledSheet) {
        mScaledSheet = scaledSheet;
    }
    
    // 拡大用ページを原点に描画する。
    public void drawScaledSheet() {
        drawSheet(getScaledSheet());
    }
    
    public Paint getIntersheetSpacePaint() {
        return mIntersheetSpacePaint;
    }
    
    public void setIntersheetSpacePaint(Paint intersheetSpacePaint) {
        mIntersheetSpacePaint = intersheetSpacePaint;
    }
    
    // ページ間隙を与えられた矩形で塗り潰す
    public void drawIntersheetSpace(RectF area) {
        Paint intersheetSpacePaint = getIntersheetSpacePaint();
        if (intersheetSpacePaint != null) {
            // With no paint set, the gap between sheets is left untouched.
            mCanvas.drawRect(area, intersheetSpacePaint);
        }
    }
    
    public Path getHighlightPath() {
        return mHighlightPath;
    }
    
    public void setHighlightPath(Path highlightPath) {
        mHighlightPath = highlightPath;
    }
    
    public Paint getHighlightPaint() {
        return mHighlightPaint;
    }
    
    public void setHighlightPaint(Paint highlightPaint) {
        mHighlightPaint = highlightPaint;
    }
    
    public Paint getScalingFramePaint() {
        return mScalingFramePaint;
    }
    
    public void setScalingFramePaint(Paint scalingFramePaint) {
        mScalingFramePaint = scalingFramePaint;
    }

    public void drawScalingFrame(Rect area) {
        Paint scalingFramePaint = getScalingFramePaint();
        if (scalingFramePaint != null) {
            // A stroke is centred on the rectangle edge, so insetting by half the stroke width
            // puts the outer edge of the line on the area's border; with width 4 on a 0..100 area
            // the frame becomes 2..98 and the stroke covers exactly 0..100.
            RectF frame = new RectF(area);
            float linewidth = scalingFramePaint.getStrokeWidth();
            frame.inset(linewidth / 2, linewidth / 2);  // 画面端と揃うようinsetを与える
            mCanvas.drawRect(frame, scalingFramePaint);
        }
    }
    
    public void drawHighlight() {
        Path highlightPath = getHighlightPath();
        Paint highlightPaint = getHighlightPaint();
        // Both path and paint are required; either one being null skips the highlight.
        if (highlightPath != null && highlightPaint != null) {
            mCanvas.drawPath(highlightPath, highlightPaint);
        }
    }
    
    public void drawCurrentSheetAndAccessories(Matrix matrix) {
        // The save count lets restoreToCount undo exactly this concat, even if a nested draw
        // leaves saves unbalanced.
        int saveCount = mCanvas.save();
        mCanvas.concat(matrix);
        drawCurrentSheetAndAccessories();
        // Without restoring, the matrix would stay on the shared canvas and shift everything drawn
        // afterwards.
        mCanvas.restoreToCount(saveCount);
    }
    
    /**
     * Order sets the layering: the scaled sheet covers the current sheet, and the highlight covers
     * both.
     */
    public void drawCurrentSheetAndAccessories() {
        // 現在ページ本体
        drawCurrentSheet();
        // 拡大用ページ
        drawScaledSheet();
        // ハイライト
        drawHighlight();
    }
}
