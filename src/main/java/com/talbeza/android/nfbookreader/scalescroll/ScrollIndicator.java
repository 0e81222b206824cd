/*
 * Decides whether horizontal and vertical scroll-hint drawables are shown, from the view size, the
 * sheet size and whether the current sheet ID has been seen before. Every setter ends by calling
 * updateStatus, which recomputes each drawable's bounds and visibility, so the result does not
 * depend on the order in which setters are called. A sheet ID makes the indicator visible only the
 * first time it is passed in; forgetSheetIDs clears that memory. draw paints at most one indicator
 * per call.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.Size2D;

import java.util.HashSet;
import java.util.Set;

// スクロールインジケータ表示のためのメソッド群をまとめたクラス
public final class ScrollIndicator {
    // メンバー変数
    private Drawable mHorizontalScrollIndicator, mVerticalScrollIndicator;
    /**
     * Both sizes start at zero, so neither direction counts as scrollable until real sizes are
     * set.
     */
    private Size2D mViewSize = new Size2D(0, 0);
    private Size2D mSheetSize = new Size2D(0, 0);
    /**
     * Holds every ID already shown; null is always present after construction or forgetSheetIDs.
     */
    private final Set<Object> mShownSheetIDs = new HashSet<Object>();
    private boolean mIsVisible = false;
    
    public ScrollIndicator() {
        forgetSheetIDs(); // 初期化
    }
    
    // 横スクロール可能を示すインジケータの Drawable
    // 設定した Drawable の表示状態と描画矩形は本クラスが更新する
    public Drawable getHorizontalScrollIndicator() {
        return mHorizontalScrollIndicator;
    }
    
    public void setHorizontalScrollIndicator(Drawable horizontalScrollIndicator) {
        mHorizontalScrollIndicator = horizontalScrollIndicator;
        // インジケータの Drawable を変更したのでインジケータの表示状態を更新する
        updateStatus();
    }
    
    // 縦スクロール可能を示すインジケータの Drawable
    // 設定した Drawable の表示状態と描画矩形は本クラスが更新する
    public Drawable getVerticalScrollIndicator() {
        return mVerticalScrollIndicator;
    }

    public void setVerticalScrollIndicator(Drawable verticalScrollIndicator) {
        mVerticalScrollIndicator = verticalScrollIndicator;
        // インジケータの Drawable を変更したのでインジケータの表示状態を更新する
        updateStatus();
    }

    // 一画面分のサイズ
    // 横方向または縦方向のスクロールの必要があるかどうかを mViewSize と mSheetSize から判定する時に参照する
    public Size2D getViewSize() {
        return mViewSize;
    }

    public void setViewSize(Size2D viewSize) {
        if (viewSize == null) throw new NullPointerException();
        mViewSize = viewSize;
        // View の矩形を変更したのでインジケータの表示状態を更新する
        updateStatus();
    }

    // ページのサイズ
    // 横方向または縦方向のスクロールの必要があるかどうかを mViewSize と mSheetSize から判定する時に参照する
    public Size2D getSheetSize() {
        return mSheetSize;
    }

    public void setSheetSize(Size2D sheetSize) {
        if (sheetSize == null) throw new NullPointerException();
        mSheetSize = sheetSize;
        // 描画範囲の矩形を変更したのでインジケータの表示状態を更新する
        updateStatus();
    }

    // 以下２つは横方向・縦方向がそれぞれスクロール可能かどうかを mViewSize と mSheetSize から算出するためのヘルパーメソッド。
    private boolean isHorizontallyScrollable() {
        // Strictly greater: a sheet exactly as wide as the view is not scrollable.
        return mSheetSize.getWidth() > mViewSize.getWidth();
    }

    private boolean isVerticallyScrollable() {
        return mSheetSize.getHeight() > mViewSize.getHeight();
    }
    
    // 表示するページの ID を渡す
    // まだ表示したことのない ID の場合のみインジケータを表示状態にする
    public void setSheetID(Object newShownSheetID) {
        // HashSet.add returns false for an ID already present, so passing "A", "B", "A" gives
        // visible, visible, hidden; passing null always gives hidden because null is preloaded.
        mIsVisible = mShownSheetIDs.add(newShownSheetID);   // 未表示の ID なら表示
        updateStatus();
    }

    public void forgetSheetIDs() {
        mShownSheetIDs.clear();
        mShownSheetIDs.add(null);   // ID が null の場合はインジケータを表示しない
    }

    private void updateStatus() {
        updateStatus(mHorizontalScrollIndicator, isHorizontallyScrollable());
        updateStatus(mVerticalScrollIndicator, isVerticallyScrollable());
    }

    private void updateStatus(Drawable scrollIndicator, boolean isScrollable) {
        if (scrollIndicator != null) {
            updateIndicatorBounds(scrollIndicator);
            // Shown only when this is a new sheet and the sheet exceeds the view on this axis.
            scrollIndicator.setVisible(mIsVisible && isScrollable, true);
        }
    }

    private void updateIndicatorBounds(Drawable scrollIndicator) {
        int w = mViewSize.getWidth();
        int h = mViewSize.getHeight();
        int iw = scrollIndicator.getIntrinsicWidth();
        int ih = scrollIndicator.getIntrinsicHeight();
        // Drawable reports -1 for a missing intrinsic size, so the indicator then fills the whole
        // view.
        if (iw < 0 || ih < 0) {
            scrollIndicator.setBounds(0, 0, w, h);  // 固有サイズなし：目一杯の大きさを割り当て
        } else {
            // Centred in the view: with a 1080x1920 view and a 100x50 indicator, x=490 and y=935,
            // giving bounds 490,935 to 590,985.
            int x = (w - iw) / 2;
            int y = (h - ih) / 2;
            scrollIndicator.setBounds(x, y, x + iw, y + ih);
        }
    }

    public void draw(Canvas canvas) {
        if (!mIsVisible) {
            return;
        }
        // Horizontal wins: the vertical indicator is drawn only when the sheet is not horizontally
        // scrollable, even if both directions are.
        if (isHorizontallyScrollable()) {
            if (mHorizontalScrollIndicator != null) {
                mHorizontalScrollIndicator.draw(canvas);
            }
        } else if (isVerticallyScrollable()) {
            if (mVerticalScrollIndicator != null) {
                mVerticalScrollIndicator.draw(canvas);
            }
        }
    }
}
