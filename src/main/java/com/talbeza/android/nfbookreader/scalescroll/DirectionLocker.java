package com.talbeza.android.nfbookreader.scalescroll;

// 斜め方向のスクロールを防ぐロック機構。
final class DirectionLocker {
    /**
     * At most one of mLockedX and mLockedY is ever true, because lock() sets a flag only while
     * both are clear.
     */
    private boolean mLockedX;
    private boolean mLockedY;
    
    public DirectionLocker() {
        unlock();
    }
    
    // 縦横いずれかの方向がロックされているときtrue。
    public boolean isLocked() {
        return mLockedX || mLockedY;
    }
    
    // 与えられたX, Y の変位に基づき、どちらか変位の大きい方向をロックする。縦横いずれかの方向がすでにロックされている場合は何もしない。
    public void lock(float dx, float dy) {
        if (!isLocked()) {
            // A tie locks Y, so horizontal movement wins. This includes dx and dy both zero.
            if (Math.abs(dx) >= Math.abs(dy)) {
                // Y の変位の方が小さい(もしくは等しい)。Y の変位を無視して X にスクロールするようロックする。
                mLockedY = true;
            }
            else {
                // X の変位の方が小さい。X の変位を無視して Y にスクロールするようロックする。
                mLockedX = true;
            }
        }
    }
    
    // 縦横両方がロックされていない状態にする。
    public void unlock() {
        mLockedX = false;
        mLockedY = false;
    }
    
    // 横方向にロックされていればゼロを、それ以外の場合は与えられた変位 x をそのまま返す。
    public float filterX(float x) {
        return mLockedX ? 0 : x;
    }
    
    // 縦方向にロックされていればゼロを、それ以外の場合は与えられた変位 y をそのまま返す。
    public float filterY(float y) {
        return mLockedY ? 0 : y;
    }
}
