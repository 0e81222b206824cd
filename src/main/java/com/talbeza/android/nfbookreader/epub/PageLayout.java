package com.talbeza.android.nfbookreader.epub;

import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.ImageScrollDirectionType;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * Stores the layout of a (portion of a) chapter that is assigned to a physical page.
 */
final class PageLayout {
  private final Rect mSourceBounds;
  private final Size2D mSize;
  private final Rect mLayoutBounds;
  private final Matrix mChapterToPage;
  private final RectF mDrawBounds;
  private final ImageScrollDirectionType mScrollDirection;

  public PageLayout(ChapterLayout chapterLayout, Rect srcBounds, PhysicalPageSide pageSide, boolean isLoadingImage) {
    mSourceBounds = srcBounds;

    if (isLoadingImage) {
      // A loading image never scrolls, whatever the chapter layout says.
      mScrollDirection = ImageScrollDirectionType.NOT_SCROLL;
    } else {
      mScrollDirection = computeScrollDirection(chapterLayout);
    }
    if (mScrollDirection == ImageScrollDirectionType.NOT_SCROLL) {
      mSize = chapterLayout.getStandardPageSize();
      mLayoutBounds = computeLayoutBoundsNonScrolling(chapterLayout, pageSide, isLoadingImage);
      // The matrix reads mLayoutBounds through drawBoundsAdjoinOtherPage, so it must be computed
      // after the layout bounds.
      mChapterToPage = computeChapterToPageMatrixNonScrolling(chapterLayout, pageSide);
      // The draw bounds map through mChapterToPage, so they must be computed after it.
      mDrawBounds = computeDrawBounds();
    } else {
      PaginationParameter param = chapterLayout.getPaginationParameter();
      RectF tmpSrc = new RectF(srcBounds);
      RectF drawBounds = new RectF(0, 0, param.totalWidth(), param.height);
      // 拡大率の計算のために、srcBoundsのスクロール方向のpixel lengthを1にする
      switch (mScrollDirection) {
        case NOT_SCROLL:
          assert false;
        case HORIZONTAL:
          // Collapsing the source to 1 pixel along the scroll axis makes setRectToRect scale by
          // the other axis alone. For example, a 2000x800 source on a 1000x600 screen scales by
          // min(1000/1, 600/800) = 0.75, so the page becomes 1500x600 and scrolls horizontally.
          tmpSrc.right = tmpSrc.left + 1;
          break;
        case VERTICAL:
          tmpSrc.bottom = tmpSrc.top + 1;
          break;
      }
      mChapterToPage = new Matrix();
      // START pins the source's top-left corner to (0, 0), so the mapped rectangle always starts
      // at the origin.
      mChapterToPage.setRectToRect(tmpSrc, drawBounds, ScaleToFit.START);
      // The full source is restored before mapping, so the draw bounds cover the whole scaled
      // image and not the 1-pixel strip.
      tmpSrc.set(srcBounds);
      mChapterToPage.mapRect(drawBounds, tmpSrc);
      mDrawBounds = drawBounds;
      mLayoutBounds = new Rect();
      mLayoutBounds.left = Math.round(drawBounds.left);
      mLayoutBounds.right = Math.round(drawBounds.right);
      mLayoutBounds.top = Math.round(drawBounds.top);
      mLayoutBounds.bottom = Math.round(drawBounds.bottom);
      // The bitmap size equals the rounded size of the scaled image, which may exceed the screen
      // along the scroll axis.
      mSize = new Size2D(mLayoutBounds.width(), mLayoutBounds.height());
    }
  }

  /** The area of the chapter that this page shows. */
  public Rect getSourceBounds() {
    return mSourceBounds;
  }

  /**
   * The size of the bitmap that the renderer should allocate.
   **/
  public Size2D getSize() {
    return mSize;
  }

  /**
   * The area that should be filled with underlying content, relative to the area this PageLayout represents.
   */
  public Rect getLayoutBounds() {
    return mLayoutBounds;
  }

  public Matrix getChapterToPageMatrix() {
    return mChapterToPage;
  }

  public Matrix getPageToChapterMatrix() {
    return invert(mChapterToPage);
  }

  public static Matrix invert(Matrix matrix) {
    Matrix inv = new Matrix();
    boolean result = matrix.invert(inv);
    // 逆行列が存在しない行列を渡すとinvert()が失敗するのでassert
    assert result;

    // 平行移動成分に1を足してから引き、微小な誤差を丸める
    inv.postTranslate(1.0f, 1.0f);
    // Both the x and y translations are rounded this way.
    inv.postTranslate(-1.0f, -1.0f);

    return inv;
  }

  /**
   * The area into which the underlying content should be drawn.
   */
  public RectF getDrawBounds() {
    return mDrawBounds;
  }

  /**
   * @return true if and only if the given point {x, y} is contained in the source area.
   */
  public boolean containsPointInSourceBounds(int x, int y) {
    Rect sb = mSourceBounds;
    // Right and bottom edges count as inside, unlike Rect.contains.
    return sb.left <= x && x <= sb.right && sb.top <= y && y <= sb.bottom;
  }

  /**
   * Computes the direction in which the page image scrolls, if any.
   */
  private ImageScrollDirectionType computeScrollDirection(ChapterLayout chapterLayout) {
    PaginationParameter param = chapterLayout.getPaginationParameter();

    BookEPUB.OMFPageViewType omfType = param.omfPageViewType;
    if (omfType != null && omfType.allowsOverflow()) {
      // An overflowing portrait view scrolls horizontally, and a landscape one scrolls vertically.
      return (omfType.isPortrait) ? ImageScrollDirectionType.HORIZONTAL : ImageScrollDirectionType.VERTICAL;
    }

    SpreadLayoutSpec spreadLayout = chapterLayout.getLayoutSpec();
    SpreadLayoutSpec.RenditionLayout renditionLayout = spreadLayout.getRenditionLayout();
    if (renditionLayout != SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
      return ImageScrollDirectionType.NOT_SCROLL;
    }
    float pageAspectRatio = (float) mSourceBounds.width() / mSourceBounds.height();
    float displayAspectRatio = (float) param.totalWidth() / param.height;
    // This check runs before the spread check, so it applies even when a rendition spread is set.
    if (!param.isPortrait && param.disableLandscapeSyntheticSpread && (pageAspectRatio < displayAspectRatio)) {
      // 横画面で合成見開きが無効かつ画像が画面より縦長の場合は縦スクロール
      return ImageScrollDirectionType.VERTICAL;
    }
    SpreadLayoutSpec.RenditionSpread renditionSpread = spreadLayout.getRenditionSpread();
    if (renditionSpread != SpreadLayoutSpec.RenditionSpread.NONE) {
      return ImageScrollDirectionType.NOT_SCROLL;
    }
    switch (spreadLayout.getAccessOrientation()) {
      case UNDEFINED:
        return ImageScrollDirectionType.NOT_SCROLL;

      case LANDSCAPE:
        if (param.isPortrait) {
          return ImageScrollDirectionType.NOT_SCROLL;
        }
        break;
      case PORTRAIT:
        if (!param.isPortrait) {
          return ImageScrollDirectionType.NOT_SCROLL;
        }
        break;
    }

    // When the aspect ratios are exactly equal, the page never scrolls.
    switch (spreadLayout.getAccessScroll()) {
      case BOTH:
        if (pageAspectRatio > displayAspectRatio) {
          return ImageScrollDirectionType.HORIZONTAL;
        } else if (pageAspectRatio < displayAspectRatio) {
          return ImageScrollDirectionType.VERTICAL;
        }
        break;
      case HORIZONTAL:
        if (pageAspectRatio > displayAspectRatio) {
          return ImageScrollDirectionType.HORIZONTAL;
        }
        break;
      case VERTICAL:
        if (pageAspectRatio < displayAspectRatio) {
          return ImageScrollDirectionType.VERTICAL;
        }
        break;
      default:
        break;
    }

    return ImageScrollDirectionType.NOT_SCROLL;
  }

  /**
   * syntheticSpreadかつレイアウトモードがPREPAGINATED_ADJOINEDの場合、つまり2画像を隣接させて表示させる場合にtrue
   */
  private boolean layoutBoundsAdjoinOtherPage(ChapterLayout chapterLayout) {
    if (chapterLayout.isSyntheticSpread()) {
      PaginationParameter param = chapterLayout.getPaginationParameter();
      if(param.layoutMode == BookEPUB.LayoutMode.PREPAGINATED_ADJOINED) {
          return true;
      }
    }
    return false;
  }

  /**
   * Adjust the standard page layout bounds to fit the image according to mSourceBounds.
   * Also, for synthesized spread, shift the bounds to the left or right to minimize the gap between pages.
   */
  private Rect computeLayoutBoundsNonScrolling(ChapterLayout chapterLayout, PhysicalPageSide pageSide, boolean isLoadingImage) {
    Rect bounds = chapterLayout.getStandardPageLayoutBounds();

    if (isLoadingImage && GraphicsUtils.isSmaller(mSourceBounds, bounds)) {
      // 読み込み中の画像が標準ページより小さい場合は垂直方向の中央に配置する
      bounds = new Rect(bounds);
      // Integer division puts an odd leftover pixel below. For example, a height of 1000 with a
      // 801-pixel source moves top by 99.
      bounds.top += (bounds.height() - mSourceBounds.height()) / 2;
      bounds.bottom = bounds.top + mSourceBounds.height();
    }

    if (layoutBoundsAdjoinOtherPage(chapterLayout)) {
      PaginationParameter param = chapterLayout.getPaginationParameter();
      // A copy is made so the bounds from chapterLayout are not changed.
      bounds = new Rect(bounds);
      switch (pageSide) {
        case LEFT:
          // The left page moves so its right edge meets param.width, and the right page moves to x
          // = 0. Both keep their size.
          bounds.offset(param.width - bounds.right, 0);
          break;
        case RIGHT:
          bounds.offset(-bounds.left, 0);
          break;
        case SPREAD:
          // Adjoining pages must be LEFT or RIGHT. SPREAD always throws, even with assertions
          // disabled.
          throw new AssertionError();
      }
    }
    return bounds;
  }

  /**
   * Whether the page image should be aligned with the other page, i.e. the
   * layout bounds adjoin the other page and the image is narrower than them.
   */
  private boolean drawBoundsAdjoinOtherPage(ChapterLayout chapterLayout) {
    if (!layoutBoundsAdjoinOtherPage(chapterLayout)) {
      return false;
    }
      // Is the aspect ratio of the image narrower than the layout bounds?
      float sourceAspectRatio = (float) mSourceBounds.width() / (float) mSourceBounds.height();
      float layoutAspectRatio = (float) mLayoutBounds.width() / (float) mLayoutBounds.height();
      return sourceAspectRatio < layoutAspectRatio;
  }

  /**
   * Compute the matrix that maps the chapter location to the page location.
   * For synthesized spread, shift the page to the left or right to minimize the gap between pages.
   */
  private Matrix computeChapterToPageMatrixNonScrolling(ChapterLayout chapterLayout, PhysicalPageSide pageSide) {
    Matrix m = new Matrix();
    ScaleToFit stf = ScaleToFit.CENTER;
    if (drawBoundsAdjoinOtherPage(chapterLayout)) {
      switch (pageSide) {
        case LEFT:
          // The narrower image is pushed toward the other page: the left page to its right end,
          // the right page to its start.
          stf = ScaleToFit.END;
          break;
        case RIGHT:
          stf = ScaleToFit.START;
          break;
        default:
          // This also throws for SPREAD.
          throw new AssertionError();
      }
    }
    m.setRectToRect(new RectF(mSourceBounds), new RectF(mLayoutBounds), stf);
    return m;
  }

  private RectF computeDrawBounds() {
    RectF ret = new RectF();
    mChapterToPage.mapRect(ret, new RectF(mSourceBounds));
    return ret;
  }
}
