/*
 * Shared constants for the ad library: the log tag, banner width and height for landscape and
 * portrait, and a debug flag that is false here and reported by isDebuggable.
 */
package com.talbeza.netad;

/**
 * 広告ライブラリクラス
 */
class NetAd {
    /** Log出力用タグ */
    public static final String TAG = "PUBLIS";

    /** 広告バナーのサイズ(L: 横向き, P: 縦向き) */
    public static final int	AD_L_WIDTH = 800;
    public static final int	AD_L_HEIGHT = 48;
    public static final int	AD_P_WIDTH = 480;
    public static final int	AD_P_HEIGHT = 48;

    private static boolean mDebug = false;

    public static boolean isDebuggable() {
        return mDebug;
    }
 }
