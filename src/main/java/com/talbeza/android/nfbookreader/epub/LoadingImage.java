/*
 * Holds a background color and an optional drawable shown while a page's content is not yet
 * available. At construction, the builder treats the drawable's intrinsic size as a chapter region
 * and maps it through a PageLayout for the target page; draw then only fills the color and draws
 * at those stored bounds.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class LoadingImage {
    
    private final int mBackgroundColor;
    
    private final Drawable mDrawable;
    
    private final Rect mBounds;
    
    public static final class Builder {
        
        /** 背景色 */
        public int backgroundColor = Color.TRANSPARENT;
        
        /** ページ上に表示する画像 */
        public Drawable drawable = null;
        
        /** 画像を配置するページが属する{@link ChapterLayout} */
        public ChapterLayout layout = null;
        
        /** 画像を配置するページの位置 */
        public PhysicalPageSide pageSide = null;
        
        public LoadingImage build() {
            return new LoadingImage(this);
        }
        
        
        /**
         * Returns null without a drawable. Otherwise it maps the intrinsic rectangle through the
         * page's chapter-to-page matrix and rounds each edge to the nearest pixel, e.g. a mapped
         * left edge of 10.4 becomes 10.
         */
        private Rect computeBounds() {
            if(drawable == null) {
                return null;
            }
            Rect w = new Rect(0, 0, drawable.getIntrinsicWidth(),  drawable.getIntrinsicHeight());
            
            // 与えられたLayoutから算出されるページに合わせてdrawableを配置する
            PageLayout fakePageLayout = new PageLayout(layout, w, pageSide, true);
            RectF w2 = new RectF(w);
            fakePageLayout.getChapterToPageMatrix().mapRect(w2);
            w.left = Math.round(w2.left);
            w.right = Math.round(w2.right);
            w.top = Math.round(w2.top);
            w.bottom = Math.round(w2.bottom);
            
            return w;
        }
    }
    
    private LoadingImage(Builder builder) {
        mBackgroundColor = builder.backgroundColor;
        mDrawable = builder.drawable;
        mBounds = builder.computeBounds();
    }
    
    public void draw(Canvas canvas) {
        // Fills the whole current clip; EPUBPage clips to the page size before calling this
        // method.
        canvas.drawColor(mBackgroundColor);
        if(mDrawable != null) {
            mDrawable.setBounds(mBounds);
            mDrawable.draw(canvas);
        }
    }
}
