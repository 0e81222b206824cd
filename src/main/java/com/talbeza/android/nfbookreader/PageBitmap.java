package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;

/**
 * ページ画像を表すクラス。
 * Bitmapに幅、高さ、縮小率の情報を付加したクラス。
 */
public final class PageBitmap {

    /** Bitmap画像 */
    private final Bitmap mBitmap;
    /** 幅 */
    private final int mWidth;
    /** 高さ */
    private final int mHeight;
    /** 縮小率 */
    private final float mReduce;

    /**
     * コンストラクタ。
     * 
     * @param bitmap Bitmap画像
     * @param width 幅
     * @param height 高さ
     * @param reduce 縮小率
     */
    public PageBitmap(Bitmap bitmap, int width, int height, float reduce) {
        // No argument is validated, and width and height are not compared with the bitmap's own
        // size.
        mBitmap = bitmap;
        mWidth = width;
        mHeight = height;
        mReduce = reduce;
    }

    /**
     * Bitmap画像を取得する。
     * 
     * @return Bitmapオブジェクト
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * 画像の幅を取得する。
     * 
     * @return 画像の幅(px)
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * 画像の高さを取得する。
     * 
     * @return 画像の高さ(px)
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * ページのサイズを取得する。
     *
     * @return ページの幅と高さを持つ{@code Size2D}値
     */
    public Size2D getSize() {
        // Builds a new Size2D on every call.
        return new Size2D(getWidth(), getHeight());
    }

    /**
     * 縮小率を取得する。
     *
     * @return 縮小率
     **/
    public float getReduce() {
        return mReduce;
    }
}
