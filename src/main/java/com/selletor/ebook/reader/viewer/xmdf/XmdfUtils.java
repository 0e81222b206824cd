/*
 * Static helpers for the XMDF reading screen. The menu and custom-event checks return true for any
 * input, and TTS availability rests on whether the TTS engine is installed.
 */
package com.selletor.ebook.reader.viewer.xmdf;

import android.content.Context;

import com.talbeza.android.util.ToshibaTtsUtils;

/**
 * XMDF読書画面に関係する関数群
 */
public class XmdfUtils {
    
    public static boolean isNeedAutoShowViewerMenu(){
        return true;
    }

    public static boolean isEffectiveCustomEvent(String custom_event) {
        return true;
    }
    
    /**
     * TTS使用可能チェック
     */
    public static boolean isTtsUsable(Context context) {
        // TTSが利用可能か調べる
        return ToshibaTtsUtils.isTtsInstalled(context);
    }

}
