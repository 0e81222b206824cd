/*
 * Represents one book page as a Page, with every query answered by the book's renderer for that
 * page number. The page type comes from the renderer, and the Callback decides whether a spread is
 * forced. From that type and the book's progression direction the page derives its physical side,
 * its alignment in the bitmap, its logical side in the sheet list, and its size. Rendering, link,
 * text and scroll queries pass the page number and these derived values on to the renderer.
 * Nothing is cached, so each call reflects the renderer's current orientation and analysis state.
 */
package com.talbeza.android.nfbookreader.ibunko;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PhysicalDirection;
import com.talbeza.android.nfbookreader.Renderer;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;
import com.talbeza.android.nfbookreader.aozora.RendererAozora;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nfbookreader.rendering.Page;
import com.talbeza.android.nfbookreader.rendering.RenderingParameter;
import com.talbeza.android.nfbookreader.rendering.ScaleSetting;

import java.io.Serializable;

public final class RendererBackedPage<R extends PreanalyzingRenderer> extends Page {
    public interface Callback {
        public boolean spreadIfPossible(int pageNo);
    }

    private final int mPageNo;
    private final IBunkoBook<R> mBook;
    private final Callback mCallback;

    /**
     * Returns null for SPREAD, UNKNOWN and null input.
     */
    public static LogicalDirection toLogicalDirection(Renderer.PageType pageType) {
        if (pageType == null) {
            return null;
        }
        switch (pageType) {
        case BACKWARD:
            return LogicalDirection.BACKWARD;
        case FORWARD:
            return LogicalDirection.FORWARD;
        default:    // 見開き、未判定
            return null;
        }
    }

    public RendererBackedPage(int pageNo, IBunkoBook<R> book, Callback callback) {
        // mRenderer, by contrast, is read from the book on every call rather than captured here.
        if (book == null) throw new NullPointerException();
        if (callback == null) throw new NullPointerException();

        mPageNo = pageNo;
        mBook = book;
        mCallback = callback;
    }

    @Override
    public int getPageNo() {
        return mPageNo;
    }

    /** スプレッド表示の場合 SPREAD になる。 */
    public Renderer.PageType getPageType() {
        final int pageNo = getPageNo();
        // Passes on the callback's verdict, so page 1 becomes SPREAD when BookInfo asks for a
        // first-page spread.
        return mBook.mRenderer.getPageType(pageNo, mCallback.spreadIfPossible(pageNo));
    }

    /** 見開きの場合は PageSideType.BOTH になる。*/
    public Renderer.PageSideType getPageSideType() {
        // Portrait returns before the page type is looked at.
        if ( mBook.mRenderer.isPortrait() ) {                // 縦画面の場合はLEFTのみ
            return Renderer.PageSideType.LEFT;
        }
        Renderer.PageType pageType = getPageType();
        if (pageType == Renderer.PageType.SPREAD) {
            return Renderer.PageSideType.BOTH;
        }
        PageProgressionDirection ppd = mBook.getPageProgressionDirection();
        LogicalDirection ld = toLogicalDirection(pageType);
        PhysicalDirection pd = ppd.toPhysicalDirection(ld);
        // Any physical direction other than LEFT or RIGHT yields null, which render and
        // getLinkTarget pass to the renderer unchanged.
        switch (pd) {
        case LEFT:  return Renderer.PageSideType.LEFT;
        case RIGHT: return Renderer.PageSideType.RIGHT;
        default:    return null;
        }
    }

    /** 見開きの場合は Align.CENTER になる。*/
    public Renderer.Align getAlign() {
        if ( mBook.mRenderer.isPortrait() ) {                // 縦画面の場合は中央寄せ
            return Renderer.Align.CENTER;
        }
        Renderer.PageType pageType = getPageType();
        if (pageType == Renderer.PageType.SPREAD) {
            return Renderer.Align.CENTER;
        }
        PageProgressionDirection ppd = mBook.getPageProgressionDirection();
        LogicalDirection ld = toLogicalDirection(pageType);
        PhysicalDirection pd = ppd.toPhysicalDirection(ld);
        // The alignment is the opposite of the side: a left page is aligned right in its bitmap,
        // and a right page left, so facing pages sit toward the middle.
        switch (pd) {
        case LEFT:  return Renderer.Align.RIGHT;
        case RIGHT: return Renderer.Align.LEFT;
        default:    return null;
        }
    }

    /** 見開きの場合、 SPREAD になる。 */
    public LogicalPageSide getPageSide() {
        // The result is read when IBunkoPaginatedContent builds its sheet list, so it reflects
        // orientation and analysis at that moment. In portrait, and for SPREAD or UNKNOWN types,
        // the page is added as SPREAD rather than as half of a pair.
        if ( mBook.mRenderer.isPortrait() ) {
            return LogicalPageSide.SPREAD;
        }
        switch (getPageType()) {
        case FORWARD:  return LogicalPageSide.RECTO;
        case BACKWARD: return LogicalPageSide.VERSO;
        case SPREAD:
        case UNKNOWN:  return LogicalPageSide.SPREAD;
        default:
            // Reached only for a PageType value not listed above.
            throw new AssertionError();
        }
    }

    @Override
    public Size2D getSize() {
        final Size2D size;
        // A scrollable page's own size is checked first. Otherwise a landscape spread is twice the
        // renderer's per-page width, e.g. 800x1000 per page gives 1600x1000.
        if (mBook.mRenderer.isScrollablePage(getPageNo()) == true) {
            // 連続ページ
            size = mBook.mRenderer.getScrollablePageSize(getPageNo());
        } else if (mBook.mRenderer.isPortrait() || getPageType() != Renderer.PageType.SPREAD) {
            // 単ページ
            size = new Size2D(mBook.mRenderer.getWidth(), mBook.mRenderer.getHeight());
        } else {
            // 左右見開き
            size = new Size2D(mBook.mRenderer.getWidth() * 2, mBook.mRenderer.getHeight());
        }
        return size;
    }

    @Override
    public RectF getDrawBounds() {
        return getSize().toRectF();
    }

    @Override
    public void render(Canvas canvas, RenderingParameter parameter) {
        final PageBitmap dstBitmap = parameter.pageBitmap;
        final int pageNo = getPageNo();
        final Renderer.PageSideType sideType = getPageSideType();
        final float adjustedScale = parameter.scale;
        final RectF dst = parameter.viewport;
        final Rect  dim = null;     // 描画領域は受け取らない
        final Renderer.Align alignInBitmap = getAlign();
        // Side and alignment are recomputed on each render, so an orientation change takes effect
        // on the next draw.
        mBook.mRenderer.render(dstBitmap, pageNo, sideType, adjustedScale, dst, dim, alignInBitmap);
    }

    @Override
    public void setCurrent() {
        // 何もしない
    }

    @Override
    public int getBaseBackgroundColor() {
        return mBook.mRenderer.getBaseBackgroundColor(getPageNo());
    }

    @Override
    public Index getPermanentReference() {
        final int pageNo = getPageNo();
        final Serializable pageRef = mBook.getPageReferenceFromNo(pageNo);
        // A caption is built only for RendererAozora; for other renderers it is null.
        final String caption = tryGetAozoraReferenceCaption(pageRef);
        return new Index(pageNo, pageRef, caption);
    }

    private String tryGetAozoraReferenceCaption(Serializable pageRef) {
        if (mBook.mRenderer instanceof RendererAozora == false) {
            return null;
        }

        RendererAozora renderer = (RendererAozora) mBook.mRenderer;

        // Elements 0 and 1 of the reference are read: the first selects a display text and the
        // second is the start offset. The caption runs from that offset, e.g. offset 3 of "abcdef"
        // gives "def". An offset equal to the length gives an empty string, and a longer offset
        // gives null.
        final int[] ref = (int[]) pageRef;
        final String text = renderer.getDisplayText(ref[0]);
        if (text == null || text.length() < ref[1]) {
            return null;
        }
        return text.substring(ref[1]);
    }

    @Override
    public int getPreferredOrientation() {
        return mBook.getPageOrientation(getPageNo());
    }

    @Override
    public Object getScrollPageID() {
        // A scroll page ID is reported only when the renderer wants the indicator shown.
        return mBook.mRenderer.wantsScrollIndicatorShown() == false
            ? null : mBook.mRenderer.getScrollablePageID(getPageNo());
    }

    @Override
    public ScaleSetting getScaleSetting() {
        return mBook.mRenderer.getScaleSetting(getPageNo());
    }

    @Override
    public Path getLinkHighlightPath(PointF point) {
        // Anchor rectangles under the point are merged into one Region, so overlapping rectangles
        // produce a single outline; if none are found, there is no highlight.
        final Rect[] rectangles = mBook.mRenderer.getAnchorRects(getPageNo(), point.x, point.y);
        if (rectangles == null || rectangles.length == 0) {
            return null;
        }
        final Region region = new Region();
        for (Rect r: rectangles) {
            region.union(r);
        }
        return region.getBoundaryPath();
    }

    @Override
    public LinkTarget getLinkTarget(PointF point) {
        // Uses the same side and alignment as render, so the point is interpreted against the page
        // as it was drawn.
        return mBook.mRenderer.getLinkTarget(getPageNo(), point.x, point.y, getPageSideType(), getAlign());
    }

    @Override
    public String getText() {
        // Whole-page text is not available; getTextAroundPoint is the text query these pages
        // support.
        throw new UnsupportedOperationException();
    }

    @Override
    public TextAndIndex getTextAroundPoint(PointF point) {
        return mBook.mRenderer.getTextAroundPoint(getPageNo(), point.x, point.y);
    }

    @Override
    public int[] getAozoraTextPositionInfo(PointF point) {
        // Only RendererAozora can map a point to a text position, and the coordinates are
        // truncated to int.
        if (mBook.mRenderer instanceof RendererAozora == false) {
            throw new UnsupportedOperationException();
        }
        final RendererAozora renderer = (RendererAozora) mBook.mRenderer;
        return renderer.getTextOnXY(getPageNo(), (int) point.x, (int) point.y);
    }
}
