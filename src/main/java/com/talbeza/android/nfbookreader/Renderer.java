/*
 * Serves as the abstract base for page renderers. It keeps the view size and orientation passed to
 * setSize, an optional content update listener and a list of index entries. Subclasses supply page
 * types, drawing and scroll information through the abstract methods. Every other hook has a
 * do-nothing default returning null, zero or white, so a subclass overrides only what its format
 * supports. calcHorizontalOffset reads the stored width and orientation, so setSize must have run
 * before its offsets mean anything.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.rendering.ScaleSetting;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Renderer {
    public enum PageType {
        FORWARD,
        BACKWARD,
        SPREAD,
        UNKNOWN,
    }

    public enum PageSideType {
        LEFT,
        RIGHT,
        BOTH,
    }
    
    public enum Align {
        LEFT,
        CENTER,
        RIGHT,
    }
    
    public static abstract interface ContentUpdateListener {
        public  void contentUpdated(int updateFlags, int pageTurn);
    }

    /**
     * Points at the renderer itself, so code that synchronizes on this lock also excludes
     * synchronized methods of the same instance.
     */
    protected final Object mInternalLock = this;
    
    protected int mWidth, mHeight;
    protected boolean mPortrait;
    private ContentUpdateListener mContentUpdateListener;
    public ArrayList<Index> mIndexes = null;


    /**
     * Stores the size only when both sides are positive; otherwise width, height and orientation
     * keep their previous values and false is returned. True means the values were stored, not
     * that they differ from the old ones.
     */
    public boolean setSize(int width, int height, boolean portrait) {
        boolean sizeChanged = false;
        if (width > 0 && height > 0) {
            sizeChanged = true;
            mWidth = width;
            mHeight = height;
            mPortrait = portrait;
        }
        return sizeChanged;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isPortrait() {
        return mPortrait;
    }
    
    /**
     * Shifts only a RIGHT page in landscape, where two pages sit side by side; LEFT, BOTH and any
     * portrait layout get 0. With a crop rectangle the page is placed so its right edge lands at
     * twice the width: width 600 and crop width 500 give 1200 - 500 = 700.
     */
    protected float calcHorizontalOffset(PageSideType sideType, RectF cropRect) {
        if (sideType == PageSideType.RIGHT && !mPortrait) {
            if (cropRect == null) {
                return mWidth;
            } else {
                return 2 * mWidth - cropRect.width();
            }
        } else {
            return 0.0f;
        }
    }

    public abstract PageType getPageType(int selectedPageNumber, boolean portrait);
    public abstract boolean render(PageBitmap pos, int selectedPageNumber, PageSideType sideType,
            float scale, RectF reference, Rect scaledReference, Align align);
    public abstract boolean isScrollablePage(int selectedPageNumber);
    public abstract Size2D getScrollablePageSize(int selectedPageNumber);
    public abstract Object getScrollablePageID(int selectedPageNumber);
    public abstract ImageScrollDirectionType getScrollDirection(int selectedPageNumber);
    public abstract boolean wantsScrollIndicatorShown();

    public int getBaseBackgroundColor(int selectedPageNumber) {
        return Color.WHITE;
    }

    public ContentUpdateListener getContentUpdateListener() {
        return mContentUpdateListener;
    }
    public void setContentUpdateListener(ContentUpdateListener contentUpdateListener) {
        mContentUpdateListener = contentUpdateListener;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void finish() {
    }
    
    public void notifyCurrentPage(int selectedPageNumber) {
    }
    
    public ScaleSetting getScaleSetting(int selectedPageNumber) {
        return null;
    }
    
    public String getText(int selectedPageNumber) {
        return null;
    }
    
    // 指定したテキストを含むページを検索し、位置と一緒に返す
    public static interface SearchResult {
        public Serializable getPageReference();
        public int getPageNo();
        public String getText();
    }
    public int searchKeyword(String str) {
        return 0;
    }
    public SearchResult getSearchResult(int index) {
        return null;
    }
    
    /**
     * Until a subclass calls this, mIndexes is null, so getIndexesCount reports 0 and getIndex
     * returns null.
     */
    protected void resetIndex() {
        mIndexes = new ArrayList<Index>();
    }

    public int getIndexesCount() {
        return mIndexes == null ? 0 : mIndexes.size();
    }
    /**
     * Once a list is present, an index outside 0..count-1 throws IndexOutOfBoundsException from
     * ArrayList.get.
     */
    public Index getIndex(int index) {
        return mIndexes == null ? null : mIndexes.get(index);
    }
    public Rect[] getAnchorRects(int selectedPageNumber, float scale, float offset) {
        return null;
    }

    public LinkTarget getLinkTarget(int selectedPageNumber, float pageX, float pageY,
            PageSideType sideType, Align align) {
        return null;
    }
    public TextAndIndex getTextAroundPoint(int selectedPageNumber, float pageX, float pageY) {
        return null;
    }
}
