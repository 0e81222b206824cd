/*
 * Draws a page header by building a small HTML document with the page number and a title, and
 * rendering it through RenderingController into the header bounds of the canvas. start saves the
 * canvas, clips and translates to the header rectangle, asks asynchronously for the title, then
 * requests drawing of the generated data URI. finish restores the canvas and releases the latch
 * both when preparation fails and after the draw callback, so await returns once the header is
 * drawn or skipped. The public fields must be set before start; the latch counts down only once.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;

import com.talbeza.android.nfbookreader.ResultCallback;

import java.util.concurrent.CountDownLatch;

/**
 * 所定の位置に章や書籍に関する情報を描画する
 */
final class HeaderDrawer {
    
    /**
     * Format arguments in order: background RGB as six hex digits, font size in px, line height in
     * px, text alignment, and the escaped header text.
     */
    private static final String HEADER_FORMAT =
        "<!DOCTYPE html><meta charset='UTF-8'><title></title>"
        + "<style>*{"
        + "margin:0 1px;"
        + "border:none;"
        + "padding:0;"
        + "background:#%06X;"
        + "font-size:%dpx;"
        + "line-height:%dpx;"
        + "text-align:%s}</style>"
        + "<p>%s";
    
    /**
     * Released by finish; await blocks on it.
     */
    protected final CountDownLatch mDoneSignal = new CountDownLatch(1);
    
    public ChapterLayout layout;
    public int pageNo;
    public PhysicalPageSide side;
    public Canvas canvas;
    public int bgColor;
    public PaginationType paginationType;
    public RenderingController renderingController;
    
    private Rect bounds;
    
    /**
     * Save count taken in start and restored in finish, which undoes the clip and translation from
     * prepare.
     */
    private int canvasSave;
    
    private int fontSize;
    
    /**
     * ヘッダーの描画を開始する。完了は{@link #await()}で待つ
     */
    public void start() {
        canvasSave = canvas.save();
        if (!prepare()) {
            finish();
            return;
        }
        RenderingParameter param = layout.getRenderingParameter();
        renderingController.requestTitle(param, paginationType, new ResultCallback<String>() {
            @Override
            public void receiveResult(String title) {
                renderHeaderDocument(title);
            }
        });
    }
    
    /**
     * Returns false to skip the header: a synthetic-spread right page without a page number
     * (Integer.MIN_VALUE), no header bounds, or an empty clip. Example: bounds 40px high give a
     * 20px font, and the template sets the line height to 40px.
     */
    private boolean prepare() {
        // 合成見開きの右ページでページ番号が無い場合は表示しない
        if (layout.isSyntheticSpread() && side == PhysicalPageSide.RIGHT && pageNo == Integer.MIN_VALUE) {
            return false;
        }
        
        bounds = layout.getHeaderBounds();
        if (bounds == null || !canvas.clipRect(bounds)) {
            return false;
        }
        canvas.translate(bounds.left, bounds.top);
        
        fontSize = bounds.height() / 2;
        return true;
    }
    
    /**
     * A null title becomes empty text. The draw result is ignored, and finish runs whether or not
     * drawing succeeded.
     */
    private void renderHeaderDocument(String title) {
        final String titleOrPlaceholder = (title != null) ? title : "";
        
        RenderingParameter param = computeHeaderRenderingParameter(titleOrPlaceholder);
        PaginationType paginationType = PaginationType.NONE;
        renderingController.requestDraw(param, paginationType, /*asyncGeometryCallback=*/null, canvas, new ResultCallback<Boolean>() {
            @Override
            public void receiveResult(Boolean result) {
                finish();
            }
        });
    }
    
    /**
     * The header is rendered at the header rectangle's size with fixed settings and no pagination,
     * independent of the page's own rendering parameters.
     */
    private RenderingParameter computeHeaderRenderingParameter(String headerDocumentData) {
        String uri = computeHeaderRenderingUri(headerDocumentData);
        int dispWidth = bounds.width();
        int dispHeight = bounds.height();
        boolean isPortrait = false;
        int textSize = 100;
        BookEPUB.FontFace fontFace = BookEPUB.FontFace.SERIF;
        return new RenderingParameter(uri, dispWidth, dispHeight, isPortrait, textSize, fontFace);
    }
    
    private String computeHeaderRenderingUri(String title) {
        String headerText = computeHeaderText(title);
        return convertToDataUri(headerText);
    }
    
    /**
     * Example with pageNo 12 and title T: LEFT and SPREAD give "12  T", RIGHT gives "T  12", and a
     * synthetic-spread RIGHT page gives just "12". The separators are two no-break spaces, and the
     * number part is dropped when pageNo is Integer.MIN_VALUE.
     */
    private String computeHeaderText(String title) {
        final int pageNo = this.pageNo;
        switch (side) {
        case LEFT:
        case SPREAD:
            return ((pageNo != Integer.MIN_VALUE) ? (pageNo + "\u00A0\u00A0") : "") + title;
        case RIGHT:
            if (layout.isSyntheticSpread()) {
                if (pageNo != Integer.MIN_VALUE) {
                    return Integer.toString(pageNo); // 合成見開きの右ページはページ番号のみ表示する
                } else {
                    assert(false); // prepare()で除外済み
                    break;
                }
            }
            return title + ((pageNo != Integer.MIN_VALUE) ? ("\u00A0\u00A0" + pageNo) : "");
        }
        throw new AssertionError();
    }
    
    /**
     * Right pages align right and all others align left. Masking drops the alpha byte, so only RGB
     * goes into the CSS color. NO_WRAP keeps the Base64 data on one line so the URI has no line
     * breaks.
     */
    private String convertToDataUri(String headerText) {
        final String alignText = (side == PhysicalPageSide.RIGHT) ? "right" : "left";
        // & is escaped before <, so the &lt; produced next is not escaped again.
        final String encodedText =headerText
            .replaceAll("&", /* "&" */"&amp;")
            .replaceAll("<", "&lt;")
            ;
        String htmlSource = String.format(HEADER_FORMAT, bgColor & 0x00FFFFFF, fontSize, bounds.height(), alignText, encodedText);
        String base64Source = Base64.encodeToString(htmlSource.getBytes(), Base64.NO_WRAP);
        return "data:text/html;charset=UTF-8;base64," + base64Source;
    }
    
    /**
     * Must run exactly once per start, since the restore count comes from start.
     */
    private void finish() {
        canvas.restoreToCount(canvasSave);
        mDoneSignal.countDown();
    }
    
    public void await() throws InterruptedException {
        mDoneSignal.await();
    }
    
    public HeaderDrawer() {}
    
}
