/*
 * Shared constants for text display settings: telop speed percentages, five-step indices for font,
 * character pitch and line pitch, fixed font sizes with a minimum and maximum, margin levels with
 * per-side sizes, paired boolean flags for ruby, fit, backlight, vibration and layout direction,
 * and magnification percentages. The index groups run from 0 (smallest) to 4 (largest) with 2 as
 * normal, and each LARGEST pitch value is derived as LARGE + 1, so changing LARGE moves LARGEST
 * with it. The boolean pairs are plain true/false aliases, and DIRECTION_VERTICAL and
 * MOTITYPE_VERTICAL are both true. FloatToInt is the one method and does not depend on the
 * constants.
 */
package jp.co.welrirel.android.xmdf.app;

import java.math.BigDecimal;

/**
 * フォント情報定義.
 */
public class FontInfoDef {
    //テロップ値(※変更の際は、フォントインデックスと表記体裁の整合性に注意)
    /** テロップ値(文字表示速度100%) */
    public static final int TELOP_NORMAL = 100;
    /** テロップ値(文字表示速度75%) */
    public static final int TELOP_SLOWLY = 75;
    /** テロップ値(文字表示速度125%) */
    public static final int TELOP_QUICKLY = 125;

    //表記体裁値(※変更の際は、以下の値とテロップ値の整合性に注意)
    /** NORMAL. */
    public static final int FONT_INDEX_NORMAL = 2;
    /** SMALLEST. */
    public static final int FONT_INDEX_SAMLLEST = 0;
    /** SMALL. */
    public static final int FONT_INDEX_SAMLL = 1;
    /** LARGE. */
    public static final int FONT_INDEX_LARGE = 3;
    /** LARGEST. */
    public static final int FONT_INDEX_LARGEST = 4;

    // 文字サイズ共通
    /** 文字サイズ. */
    public static final int FONT_SIZE_NORMAL = 25;

    /** 文字サイズ. */
    public static final int FONT_SIZE_SMALL = 20;

    /** 文字サイズ. */
    public static final int FONT_SIZE_LARGE = 32;

    /** 文字サイズ(最小). */
    public static final int FONT_SIZE_SMALLEST = 10;
    /** 文字サイズ(最大). */
    public static final int FONT_SIZE_LARGEST = 255;

    // 文字ピッチ共通
    /** 文字ピッチ(Smallest). */
    public static final int CHAR_PITCH_SMALLEST = 0;

    /** 文字ピッチ(Small). */
    public static final int CHAR_PITCH_SMALL = 1;

    /** 文字ピッチ(Normal). */
    public static final int CHAR_PITCH_NORMAL = 2;

    /** 文字ピッチ(Large). */
    public static final int CHAR_PITCH_LARGE = 3;

    /** 文字ピッチ(Largest). */
    public static final int CHAR_PITCH_LARGEST = CHAR_PITCH_LARGE + 1;

    /** 文字ピッチサイズ. */
    public static final int CHAR_PITCH_SIZE = 1;

    // 行ピッチ共通
    /** 行ピッチ(Smallest). */
    public static final int LINE_PITCH_SMALLEST = 0;

    /** 行ピッチ(Small). */
    public static final int LINE_PITCH_SMALL = 1;

    /** 行ピッチ(Normal). */
    public static final int LINE_PITCH_NORMAL = 2;

    /** 行ピッチ(Large). */
    public static final int LINE_PITCH_LARGE = 3;

    /** 行ピッチ(Largest). */
    public static final int LINE_PITCH_LARGEST = LINE_PITCH_LARGE + 1;

    // ルビ共通
    /** ルビ(有効). */
    public static final boolean RUBY_ENABLE = true;

    /** ルビ(なし). */
    public static final boolean RUBY_DISABLE = false;

    /** 上余白サイズ. */
    public static final int LINE_PITCH_SIZE_TOP = 2;

    /** 下余白サイズ. */
    public static final int LINE_PITCH_SIZE_BOTTOM = 2;

    // 余白共通
    /** 余白(なし). */
    public static final int MARGIN_DISABLE = 0;

    /** 余白(小). */
    public static final int MARGIN_SMALL = 1;

    /** 余白(中). */
    public static final int MARGIN_MIDDLE = 2;

    /** 余白(大). */
    public static final int MARGIN_LARGE = 3;

    /** 余白サイズ(上). */
    public static final int MARGIN_SIZE_TOP = 30;

    /** 余白サイズ(左). */
    public static final int MARGIN_SIZE_LEFT = 20;

    /** 余白サイズ(右). */
    public static final int MARGIN_SIZE_RIGHT = 20;

    /** 余白サイズ(下). */
    public static final int MARGIN_SIZE_BOTTOM = 30;

    // Fit共通
    /** Fit(有効). */
    public static final boolean FIT_ENABLE = true;

    /** Fit(無効). */
    public static final boolean FIT_DISABLE = false;

    // バックライト
    /** バックライト(有効). */
    public static final boolean BACKLIGHT_ENBALE = true;

    /** バックライト(無効). */
    public static final boolean BACKLIGHT_DISABLE = false;

    // 端末バイブ
    /** 端末バイブ(有効). */
    public static final boolean HARDWARE_VIBRATION_ENBALE = true;

    /** 端末バイブ(無効). */
    public static final boolean HARDWARE_VIBRATION_DISABLE = false;

    // 段組み
    /** 方向(横組み). */
    public static final boolean DIRECTION_HORIZONTAL = false;

    /** 方向(縦組み). */
    public static final boolean DIRECTION_VERTICAL = true;

    /** 種類(横組み). */
    public static final boolean MOTITYPE_HORIZONTAL = false;

    /** 種類(縦組み). */
    public static final boolean MOTITYPE_VERTICAL = true;

    /** 文字加算量(通常). */
    public static final int MAGNIFY_NORMAL = 100;

    /** 文字加算量(2倍). */
    public static final int MAGNIFY_DOUBLE_SIZE = 200;

    /** 文字加算量(3倍). */
    public static final int MAGNIFY_TRIPLE_SIZE = 300;
    
    /**
     * floatをintに変換します。(小数点第1位四捨五入)
     * 
     * @param _float 変換元float
     * @return 変換結果
     */
    public static int FloatToInt(final float _float) {
        // new BigDecimal takes the exact binary value of the float rather than its shortest
        // decimal text, so rounding acts on that exact value; NaN or an infinite input makes this
        // constructor throw NumberFormatException.
        BigDecimal b = new BigDecimal(_float);
        // ROUND_HALF_UP rounds ties away from zero, so 2.5f gives 3 and -2.5f gives -3, while 2.4f
        // gives 2. intValue then narrows to int and keeps only the low 32 bits if the rounded
        // value is beyond int range.
        return b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }
}
