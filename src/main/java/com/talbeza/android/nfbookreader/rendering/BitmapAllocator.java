/*
 * Provides RGB_565 bitmaps for sheet drawing, reusing a caller's bitmap when it is big enough but
 * not oversized. The public allocate checks the candidate with bitmapSizeIsGood. If the candidate
 * is rejected, it is recycled and the method tries a square bitmap whose side is the display's
 * longer edge, from computePreferredLength. If the sheet exceeds that square, or memory runs out,
 * it falls back to a sheet-sized bitmap. That bitmap shrinks step by step until creation succeeds
 * or gives up.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import com.talbeza.android.nfbookreader.Size2D;

/**
 * Sheet描画用のBitmapの確保に特化したクラスです。
 */
final class BitmapAllocator {
    
    private BitmapAllocator() { }
    
    /**
     * ディスプレイの長辺の長さを、確保するbitmapの長さとして算出します。
     * 
     * @param context Contextです。
     * @return bitmapの長さを返します。
     */
    public static int computePreferredLength(Context context) {
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = mgr.getDefaultDisplay();
        return Math.max(disp.getWidth(), disp.getHeight());
    }
    
    /**
     * 与えられたSheetの大きさに応じたBitmapを用意します。その際、可能な場合にはリサイクルします。
     * <br/>リサイクルしたBitmapを返す可能性を考慮して、呼び出し元では必ずリターンの値を利用して下さい。
     * 
     * @param size Sheetの大きさです。
     * @param preferredBitmapLength 確保するbitmap長さです。
     * @param recyclableBitmap リサイクルするbitmapです。
     * @return リサイクルされたbitmapか、新規に確保されたbitmapを返します。
     */
    public static Bitmap allocate(Size2D size, int preferredBitmapLength, Bitmap recyclableBitmap) {
        if (!bitmapSizeIsGood(recyclableBitmap, size, preferredBitmapLength)) {
            // The rejected bitmap is recycled before the new allocation, so its memory is released
            // first and the passed object is no longer usable by the caller.
            if (recyclableBitmap != null) recyclableBitmap.recycle();
            return allocate(size, preferredBitmapLength);
        } else {
            return recyclableBitmap;
        }
    }
    
    private static boolean bitmapSizeIsGood(Bitmap recyclableBitmap, Size2D size, int preferredLength) {
        if (  recyclableBitmap == null
            || recyclableBitmap.isRecycled()
            || recyclableBitmap.isMutable() == false
            || recyclableBitmap.getWidth() < size.getWidth()
            || recyclableBitmap.getHeight() < size.getHeight()) return false;
        // Squares the preferred side in long arithmetic so that large displays cannot overflow
        // int.
        long preferredArea = ((long)preferredLength) * preferredLength;
        // 大きすぎるbitmapは再利用しない
        long bitmapArea = (long)recyclableBitmap.getWidth() * recyclableBitmap.getHeight() / 4;
        // A quarter of the bitmap area must not exceed a third of the square's area, so sides up
        // to about 1.15 times the preferred length pass. For a length of 1200, the limit is
        // 480,000: a 1200x1200 bitmap gives 360,000 and is kept, while 1600x1600 gives 640,000 and
        // is dropped.
        return bitmapArea <= preferredArea / 3;
    }
    
    private static Bitmap allocate(Size2D size, int preferredLength) {
        Bitmap bm = null;
        // A sheet wider or taller than the square cannot fit into it, so the square attempt is
        // skipped.
        boolean fallbackAllocationRequired = size.getWidth() > preferredLength || size.getHeight() > preferredLength;
        if (!fallbackAllocationRequired) try {
            bm = Bitmap.createBitmap(preferredLength, preferredLength, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError ignored) {
            // Running out of memory on the square is not fatal; it switches to the smaller
            // sheet-sized path below.
            fallbackAllocationRequired = true;
        }
        
        if (fallbackAllocationRequired) bm = allocate(size);
        return bm;
    }
    
    private static Bitmap allocate(Size2D size) throws OutOfMemoryError {
        double areaShrinkRatio = 1;
        while (true) {
            double lengthShrinkRatio = Math.sqrt(areaShrinkRatio);
            try {
                return Bitmap.createBitmap((int)(size.getWidth() * lengthShrinkRatio), (int)(size.getHeight() * lengthShrinkRatio), Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError error) {
                // Each failure lowers the area ratio by 0.25, so the sides scale by 1, √0.75, √0.5
                // and √0.25. For an 800x1000 sheet, the attempts are 800x1000, 692x866, 565x707
                // and 400x500. After the fourth failure the ratio reaches 0 and the error is
                // rethrown to the caller.
                areaShrinkRatio -= 0.25;
                if (areaShrinkRatio > 0) {
                    continue;
                } else {
                    throw error;
                }
            }
        }
    }
}
