/*
 * Represents one page of an EPUB chapter and delegates blocking layout, drawing, text, link and
 * position queries to a Callback. Layout is built lazily: mLayout stays null until setSourceBounds
 * supplies the chapter region, and forceCompleteLayout asks the callback to lay the page out when
 * a size, drawing or hit test needs it. Page coordinates are mapped to chapter coordinates through
 * the PageLayout matrices before link queries, and link paths are mapped back. render paints the
 * background, then either the chapter content with its drop shadow and header, or the loading
 * image when content cannot be drawn.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nfbookreader.rendering.Page;
import com.talbeza.android.nfbookreader.rendering.ScaleSetting;
import com.talbeza.util.epub.SpreadLayoutSpec;
import com.talbeza.util.epub.ViewportProperties;

final class EPUBPage extends Page {
    
    /**
     * Methods whose names end in Blocking wait for a result; chapter-side arguments are in the
     * chapter's html coordinate space, not page space.
     */
    public interface Callback {
        /**
         * 表示対象となるEPUBPageインスタンスを設定する。
         */
        void setCurrentPage(EPUBPage p);
        
        /**
         * 引数の表示範囲に対応する位置情報を返す
         * @param sourceBounds 表示中の章のhtml(xhtml)上での表示範囲の座標値。未レイアウトの場合はnull
         */
        Index getPermanentReferenceBlocking(Rect sourceBounds);
        
        /**
         * ヘッダー部分にテキストを描画する
         */
        void drawHeaderBlocking(Canvas canvas, int headerPageNo, PhysicalPageSide side);
        
        /**
         * 当該ページに表示されているコンテンツの基底背景色（把握できなかった場合は{@link Color#TRANSPARENT}）を返す
         */
        int getBackgroundColorBlocking();
        
        /**
         * 引数で与えた座標値が章内のリンクの領域内か調べ、領域内だった場合は領域を表すPathインスタンスを返す
         * @param p 章上の座標値
         */
        Path getLinkEnclosingPath(PointF p);
        
        /**
         * 引数で与えた座標値にあるリンクの飛び先を返す
         * @param p 章上の座標値
         */
        LinkTarget getLinkTargetBlocking(PointF p);
        
        /**
         * 引数の領域に存在するテキストを構成する文字列を返す
         * @param bounds 表示中の章のhtml(xhtml)上での表示範囲の座標値
         */
        String getTextBlocking(Rect bounds);
        
        /**
         * {@link RenderingController}を通じて当該EPUBPageのレイアウトを要求する
         * @return 当該EPUBPageがレイアウト済みか否か
         */
        boolean requestSourceBoundsBlocking();
        
        /**
         * {@link RenderingController}を通じて当該EPUBPageの描画を要求する
         * @param canvas 要求された描画操作の描画対象
         * @return 当該EPUBPageの要求された描画が完了したか否か
         */
        boolean drawChapterBlocking(Canvas canvas);
        
    }
    
    /**
     * Receives every query this page cannot answer from its own layout state; build does not check
     * it for null.
     */
    private final Callback mCallback;
    
    // このオブジェクトに対応する論理ページ番号
    private final int mPageNo;
    
    // このオブジェクトが表示されるページの、物理的な（綴じ方向を考慮しない）位置
    private final PhysicalPageSide mPhysicalPageSide;
    
    // このオブジェクトが表示されるページの、論理的な（綴じ方向を考慮済みの）位置
    private final LogicalPageSide mLogicalPageSide;
    
    /**
     * Supplies the standard page size, shadow flag, layout spec and pagination settings shared by
     * the chapter's pages.
     */
    private final ChapterLayout mChapterLayout;
    
    /**
     * Computed once from the chapter layout, the physical side and the progression direction, and
     * passed to the header drawing callback.
     */
    private final PhysicalPageSide mHeaderSide;
    
    /**
     * Null when the builder was given no loading image builder, in which case nothing is drawn
     * while content is unavailable.
     */
    private final LoadingImage mLoadingImage;
    
    /**
     * Holds the empty, single-page and two-page shadows; getDropShadow picks one per call.
     */
    private final DropShadowSet mDropShadowSet;
    
    // このオブジェクトが表示されるページに対し、隣接するページ位置に表示内容が存在するか否か
    private boolean mHasCounterpart;
    
    // null以外の場合、レイアウト情報を保持する。nullの場合、{@link #forceCompleteLayout()}で構築を要求する
    private volatile PageLayout mLayout;
    
    /**
     * Callers fill the public fields and call build; physicalPageSide, layout and dropShadowSet
     * are required, while callback, pageNo and loadingImageBuilder are not checked.
     */
    public static final class Builder {
        public PhysicalPageSide physicalPageSide;
        public PageProgressionDirection pageProgressionDirection;
        public ChapterLayout layout;
        public int pageNo;
        public DropShadowSet dropShadowSet;
        public LoadingImage.Builder loadingImageBuilder;
        public Callback callback;
        
        /**
         * Throws NullPointerException for any of the three required fields; the derived values are
         * then computed in the constructor through the helper methods below.
         */
        public EPUBPage build() {
            if (physicalPageSide == null) {
                throw new NullPointerException();
            }
            if (layout == null) {
                throw new NullPointerException();
            }
            if (dropShadowSet == null) {
                throw new NullPointerException();
            }
            return new EPUBPage(this);
        }
        
        public LogicalPageSide logicalPageSide() {
            return physicalPageSide.toLogical(pageProgressionDirection);
        }
        
        public PhysicalPageSide headerSide() {
            return layout.computeHeaderSide(physicalPageSide, pageProgressionDirection);
        }
        
        /**
         * Overwrites the layout and pageSide fields of the supplied LoadingImage.Builder, so the
         * image is always placed for this page, whatever those fields held before.
         */
        public LoadingImage loadingImage() {
            if (loadingImageBuilder == null) {
                return null;
            }
            loadingImageBuilder.layout = layout;
            loadingImageBuilder.pageSide = physicalPageSide;
            return loadingImageBuilder.build();
        }
        
    }
    
    /**
     * Logical side, header side and loading image are derived once here, so later changes to the
     * builder do not affect the page.
     */
    private EPUBPage(Builder builder) {
        mCallback = builder.callback;
        mPageNo = builder.pageNo;
        mPhysicalPageSide = builder.physicalPageSide;
        mLogicalPageSide = builder.logicalPageSide();
        mChapterLayout = builder.layout;
        mHeaderSide = builder.headerSide();
        mLoadingImage = builder.loadingImage();
        mDropShadowSet = builder.dropShadowSet;
    }
    
    /**
     * Set by EPUBSheetFactory when the page is put on a sheet; getDropShadow reads it to choose
     * single- or two-page shadows.
     */
    public void setHasCounterpart(boolean hasCounterpart) {
        mHasCounterpart = hasCounterpart;
    }
    
    /**
     * Only the first non-null bounds take effect: once mLayout exists, later calls are ignored, so
     * a page's layout never changes after it is set. The volatile field lets other threads see the
     * new layout.
     */
    public void setSourceBounds(Rect srcBounds) {
        if (srcBounds == null || mLayout != null) {
            return;
        }
        mLayout = new PageLayout(mChapterLayout, srcBounds, mPhysicalPageSide, false);
    }
    
    /**
     * レイアウト情報を保存している{@link PageLayout}インスタンスを強制的に構築させる
     * @return 構築できたか否か
     */
    private boolean forceCompleteLayout() {
        // An existing layout is reused without calling the callback; otherwise the result depends
        // on whether the callback manages to lay the page out.
        if (mLayout != null) {
            return true; // レイアウト情報の構築済みを通知
        }
        // レイアウト情報が未構築なので構築を要求する
        return mCallback.requestSourceBoundsBlocking();
    }
    
    @Override
    public int getPageNo() {
        return mPageNo;
    }
    
    /**
     * このオブジェクトが表示されるページの、論理的な（綴じ方向を考慮済みの）位置を返す
     */
    public LogicalPageSide getLogicalPageSide() {
        return mLogicalPageSide;
    }
    
    /**
     * このオブジェクトが表示されるページの、物理的な（綴じ方向を考慮しない）位置を返す
     */
    public PhysicalPageSide getPhysicalPageSide() {
        return mPhysicalPageSide;
    }
    
    /**
     * Example: a chapter with shadows, a LEFT page with a counterpart, gets doublePageLeftShadow;
     * the same page alone on its sheet gets singlePageShadow. SPREAD always gets the single-page
     * shadow, and a chapter without shadows always gets the empty one.
     */
    private DropShadow getDropShadow() {
        if (!mChapterLayout.hasDropShadow()) {
            return mDropShadowSet.emptyShadow;
        }
        if (!mHasCounterpart) {
            return mDropShadowSet.singlePageShadow;
        }
        switch (mPhysicalPageSide) {
        case LEFT:  return mDropShadowSet.doublePageLeftShadow;
        case RIGHT: return mDropShadowSet.doublePageRightShadow;
        case SPREAD: return mDropShadowSet.singlePageShadow;
        }
        throw new AssertionError();
    }
    
    /**
     * このEPUBPageが表す画像の大きさを返す
     */
    @Override
    public Size2D getSize() {
        // レイアウト情報を構築できない場合、mChapterLayout.getStandardPageSize()の返す標準のページサイズを用いる
        return forceCompleteLayout() ?
            mLayout.getSize() :
            mChapterLayout.getStandardPageSize()
            ;
    }
    
    /**
     * The page-size rectangle is adjusted by the chosen shadow's size; getSize may block to build
     * the layout.
     */
    @Override
    public RectF getDrawBounds() {
        DropShadow dropShadow = getDropShadow();
        RectF bounds = getSize().toRectF();
        dropShadow.insetShadowSize(bounds);
        return bounds;
    }
    
    /**
     * The canvas state is saved first and restored in finally, so the clips and matrix never leak
     * to later drawing, even when layout fails or the callback throws. Order matters: the first
     * clip is in page coordinates, and the second, applied after concat, is in chapter
     * coordinates.
     */
    private boolean drawPageContent(Canvas canvas) {
        final int initialSaveCount = canvas.save();
        try {
            if (!forceCompleteLayout()) {
                return false; // レイアウト確定に失敗したことを通知
            }
            
            // ページのレイアウト範囲にクリッピングする
            canvas.clipRect(mLayout.getLayoutBounds());
            
            // 章の座標系からページの座標系への変換を適用する
            canvas.concat(mLayout.getChapterToPageMatrix());
            
            // 章上の表示範囲にクリッピングして章を描画する
            canvas.clipRect(mLayout.getSourceBounds());
            return mCallback.drawChapterBlocking(canvas); // 描画完了を通知
        } finally {
            canvas.restoreToCount(initialSaveCount);
        }
    }
    
    /**
     * Does nothing without a loading image. The image is clipped to the page size, and a false
     * clipRect result means an empty clip, so drawing is skipped. The shadow is drawn after the
     * state is restored, so it is not cut off by that clip.
     */
    private void drawLoadingImageAndDropShadow(Canvas canvas) {
        if (mLoadingImage != null) {
            Size2D size = getSize();
            RectF innerBounds = size.toRectF();
            int initialSaveCount = canvas.save();
            if (canvas.clipRect(innerBounds)) {
                mLoadingImage.draw(canvas);
            }
            canvas.restoreToCount(initialSaveCount);
            DropShadow dropShadow = getDropShadow();
            dropShadow.draw(canvas, innerBounds);
        }
    }
    
    /**
     * 指定された座標が章上の表示範囲内かを判定する。
     * 
     * 未レイアウトのときは{@code false}を返す
     */
    public boolean containsPointInSourceBounds(int x, int y) {
        // The volatile field is read once into a local, so the null check and the query use the
        // same layout. This method never starts a layout.
        final PageLayout layout = mLayout;
        return (layout != null)
        && layout.containsPointInSourceBounds(x, y);
    }
    
    /**
     * A transparent result, which means the content color is unknown, is replaced by white so the
     * page always gets an opaque base.
     */
    @Override
    public int getBaseBackgroundColor() {
        int c = mCallback.getBackgroundColorBlocking();
        if (c == Color.TRANSPARENT) {
            return Color.WHITE;
        } else {
            return c;
        }
    }
    
    @Override
    public void setCurrent() {
        mCallback.setCurrentPage(this);
    }
    
    /**
     * An explicit device orientation wins. Otherwise a DOUBLE spread asks for landscape, and
     * anything else leaves the orientation free.
     */
    @Override
    public int getPreferredOrientation() {
        SpreadLayoutSpec layoutSpec = mChapterLayout.getLayoutSpec();
        switch (layoutSpec.getDeviceOrientation()) {
        case PORTRAIT:  return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // 縦画面固定
        case LANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 横画面固定
        default:
            if (layoutSpec.getPageSpread() == SpreadLayoutSpec.PageSpread.DOUBLE) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 見開きの場合は横画面
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // 画面の向きは固定しない
            }
        }
    }
    
    /**
     * The background is painted first and the content draws over it. The shadow and header are
     * drawn only after the content succeeds, using the layout's draw bounds; otherwise the loading
     * image path runs.
     */
    @Override
    public void render(Canvas canvas, com.talbeza.android.nfbookreader.rendering.RenderingParameter param) {
        // EPUBPageの背景を描画
        int baseBackgroundColor = this.getBaseBackgroundColor();
        GraphicsUtils.drawColor(canvas, baseBackgroundColor, 4, null /* clip */);
        
        // 本文を描画し、それに従って影を描画
        if (drawPageContent(canvas)) {
            DropShadow dropShadow = getDropShadow();
            dropShadow.draw(canvas, mLayout.getDrawBounds());
            mCallback.drawHeaderBlocking(canvas, mPageNo, mHeaderSide);
        } else {
            // 本文を描画できなかった場合は読み込み中の画像と影を描画する
            drawLoadingImageAndDropShadow(canvas);
        }
    }
    
    /**
     * Returns null when an omfPageViewType is set, or in landscape with synthetic spreads
     * disabled. Otherwise it returns the chapter's relative URI, so pages of the same chapter
     * report the same chapter URI.
     */
    @Override
    public Object getScrollPageID() {
        PaginationParameter param = mChapterLayout.getPaginationParameter();
        if (param.omfPageViewType != null) {
            return null;
        }
        if (!param.isPortrait && param.disableLandscapeSyntheticSpread) {
        	return null;
        }
        return mChapterLayout.getChapter().getRelativeURI();
    }
    
    /**
     * 表示ページの初期倍率や可動範囲等を取得する
     * @return viewportの指定が無い場合はnull
     */
    @Override
    public ScaleSetting getScaleSetting() {
        // The viewport's numeric values are narrowed to float; userScalable is passed on as a
        // Boolean and may be null.
        SpreadLayoutSpec layoutSpec = mChapterLayout.getLayoutSpec();
        ViewportProperties vp = layoutSpec.getViewportProperties();
        if (vp == null) {
            return null;
        } else {
            float initialScale = (float) vp.getInitialScale();
            float minimumScale = (float) vp.getMinimumScale();
            float maximumScale = (float) vp.getMaximumScale();
            Boolean userScalable = vp.getUserScalable();
            return new ScaleSetting(initialScale, minimumScale, maximumScale, userScalable);
        }
    }
    
    /**
     * Does not force layout: without one, the callback receives null bounds. The page number on
     * the returned Index is always overwritten with this page's number.
     */
    @Override
    public Index getPermanentReference() {
        PageLayout layout = mLayout;
        Rect bounds = null;
        if (layout != null) {
            bounds = layout.getSourceBounds();
        }
        Index ref = mCallback.getPermanentReferenceBlocking(bounds);
        ref.mPageNo = this.getPageNo(); // このページのページ番号を付加する
        return ref;
    }
    
    /**
     * 指定の座標を含むリンク要素が存在するかを調べ、存在しなかった場合は{@code null}を返す
     * @param pPage ページ上の座標値
     */
    @Override
    public Path getLinkHighlightPath(PointF pPage) {
        // Returns null when the point is outside the page or no link encloses it. The
        // chapter-space path is transformed in place into page coordinates before it is returned.
        PointF pChapter = convertPagePointToChapterPoint(pPage);
        if (pChapter == null) {
            return null;
        }
        Path linkPathChapter = mCallback.getLinkEnclosingPath(pChapter);
        if (linkPathChapter == null) {
            return null;
        }
        linkPathChapter.transform(mLayout.getChapterToPageMatrix());
        return linkPathChapter;
    }
    
    @Override
    public LinkTarget getLinkTarget(PointF pPage) {
        PointF pChapter = convertPagePointToChapterPoint(pPage);
        if (pChapter == null) {
            return null;
        }
        return mCallback.getLinkTargetBlocking(pChapter);
    }
    
    /**
     * Returns null when no layout can be built or the point lies outside the draw bounds. The hit
     * test uses floored integers, e.g. (12.7, 3.2) is tested as (12, 3), but the exact float point
     * is what gets mapped into chapter space.
     */
    private PointF convertPagePointToChapterPoint(PointF pPage) {
        if (!forceCompleteLayout()) {
            return null;
        }
        int xPage = (int) Math.floor(pPage.x);
        int yPage = (int) Math.floor(pPage.y);
        if (!mLayout.getDrawBounds().contains(xPage, yPage)) {
            return null;
        }
        float[] xyPage = { pPage.x, pPage.y };
        Matrix pageToChapterMatrix = mLayout.getPageToChapterMatrix();
        pageToChapterMatrix.mapPoints(xyPage);
        return new PointF(xyPage[0], xyPage[1]);
    }
    
    /**
     * 当該ページが表す矩形範囲内に含まれるテキストを文字列として返す
     * @see #getTextAroundPoint(PointF)
     */
    @Override
    public String getText() {
        // Never forces layout: an unlaid page and a null callback result both give an empty
        // string, never null.
        PageLayout layout = mLayout;
        if (layout == null) {
            return ""; // まだレイアウト情報が構築されていない場合は、テキスト情報を取得できない
        }
        Rect sourceBounds = layout.getSourceBounds();
        String text = mCallback.getTextBlocking(sourceBounds);
        if (text == null) {
            return "";
        } else {
            return text;
        }
    }
    
    /**
     * 常にnullを返す
     * @see #getText()
     */
    @Override
    public TextAndIndex getTextAroundPoint(PointF pPage) {
        // TODO: 未実装
        return null;
    }
    
    /**
     * 未対応のため常に{@link UnsupportedOperationException}をスローする
     */
    @Override
    public int[] getAozoraTextPositionInfo(PointF pPage) {
        // Callers must not use this method on EPUB pages.
        throw new UnsupportedOperationException();
    }
    
}
