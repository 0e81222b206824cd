/*
 * Gathers the reader's fixed settings in one place. These include file locations under the
 * application data directory for native libraries, fonts and the configuration file, plus font
 * size limits and steps, log switches, default margins and animation choices, and generated
 * resource IDs re-exported under reader-specific names. Most members are final. The EPUB font
 * paths and options, MIN_SCALE_FACTOR, the scroll indicator and style IDs and ENABLE_AUTOTEST_LOG
 * are plain static fields that other code may reassign at run time. Class loading does more than
 * assign literals: it reads the external storage directory once and tests once whether a font
 * library file exists.
 */
package com.talbeza.android.nfbookreader;

import android.os.Environment;

import com.talbeza.android.nfbookreader.aozora.UnitUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.SLIM;

import java.io.File;

public final class StaticConfig {

    /**
     * PACKAGE_NAME is a literal, and the provider authority below repeats it with a suffix, so
     * renaming the package means updating both strings.
     */
    public static final String PACKAGE_NAME         = "com.selletor.ebook.reader";
    public static final String OCF_CONTENT_PROVIDER_AUTHORITY = "com.selletor.ebook.reader.OCF";
    public static final String DATA_DIR             = SLIM.APPLICATION_DATA_DIR;
    /**
     * Resolved once at class load from the storage root plus /Android/data/ and the package name,
     * so a later change of storage root is not picked up here.
     */
    public static final String EXTERNAL_STORAGE_PATH    = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + PACKAGE_NAME;

    // Morisawa用.soファイルが置かれるディレクトリ
    public static final String DALVOZO_SO_PATH     = DATA_DIR + "lib/libmorisawa.so";
    /**
     * These paths are formed by plain concatenation, so DATA_DIR has to end with a separator for
     * them to land inside it.
     */
    public static final String DALVOZO_FONT_PATH_INTERNAL_MINCHO = DATA_DIR + "lib/librr_access_20110330.wgl.e.so";
    public static final String DALVOZO_FONT_PATH_INTERNAL_GOTHIC = DATA_DIR + "lib/libsgr_access_20110330.wgl.e.so";
    public static final String DALVOZO_FONT_PATH_INTERNAL_MIDASHI_MIN = DATA_DIR + "lib/libma31_access_20110330.wgl.e.so";

    // フォントファイルが置かれるディレクトリ
    public static final String DALVOZO_FONT_PATH_MINCHO    = DATA_DIR + "rr_access_20110330.wgl";
    /**
     * Each of these three font files shares its base name with a library path above, which adds a
     * lib/ directory, a lib prefix and a suffix ending in .so. Renaming one side means renaming
     * its pair.
     */
    public static final String DALVOZO_FONT_PATH_GOTHIC    = DATA_DIR + "sgr_access_20110330.wgl";
    public static final String DALVOZO_FONT_PATH_MIDASHI_MIN   = DATA_DIR + "ma31_access_20110330.wgl";
    /**
     * Bare file names of the files in DALVOZO_FONT_PATH_MINCHO and DALVOZO_FONT_PATH_GOTHIC;
     * keep them in step.
     */
    public static final String AOZORA_MINCHO_FONT_LIB = "rr_access_20110330.wgl";
    public static final String AOZORA_GOTHIC_FONT_LIB = "sgr_access_20110330.wgl";

    // EPUBでフォントファイルリンクを使う場合のフォントライブラリ
    public static String EPUB_SANSFONT_PATH         = DATA_DIR + "libMOTOGothic2.so";
    /**
     * Both serif candidates must stay declared above EPUB_SERIFFONT_PATH, because its initializer
     * reads them and Java rejects that forward reference otherwise. The file test in that
     * initializer runs once at class load, so a library installed later is not reflected unless
     * the field is reassigned.
     */
    private static String EPUB_SERIFFONT_NORMAL_APP_PATH  = DATA_DIR + "lib/libMOTORyumin.so";
    private static String EPUB_SERIFFONT_SYSTEM_APP_PATH  = "/system/lib/libMOTORyumin.so";
    // アプリ側のライブラリが無ければシステム側のものを使う
    public static String EPUB_SERIFFONT_PATH        = new File(EPUB_SERIFFONT_NORMAL_APP_PATH).isFile()?
            EPUB_SERIFFONT_NORMAL_APP_PATH : EPUB_SERIFFONT_SYSTEM_APP_PATH;
    public static String EPUB_SANSFONT_OPTION       = "e";
    public static String EPUB_SERIFFONT_OPTION      = "e";

    // 設定を保存するファイル
    public static final String CONFIG_FILE          = DATA_DIR + "config.plist";

    // フォントサイズの範囲と刻み
    public static final float MIN_FONT_SIZE_POINT = 4.0f;
    /**
     * The point range 4 to 256 in steps of 0.25 offers (256 - 4) / 0.25 + 1 = 1009 sizes. The
     * percent range 25 to 1600 in steps of 25 offers (1600 - 25) / 25 + 1 = 64.
     */
    public static final float MAX_FONT_SIZE_POINT = 256.0f;
    public static final float FONT_SIZE_PERCENT_STEP = 25.0f;
    public static final float MIN_FONT_SIZE_PERCENT = 25.0f;
    public static final float MAX_FONT_SIZE_PERCENT = 1600.0f;
    public static final float FONT_SIZE_POINT_STEP =  0.25f;

    // NativeDecoderで確保する一時領域のサイズ
    public static final int MAX_NATIVE_DECODER_HEAP_SIZE = 0x2000000;

    // エンジン初期化時に使用するフォントサイズ。
    public static final float DEFAULT_ENGINE_FONTSIZE = 16.0f;

    public static final float HEADER_TEXT_FONT_POINT_SIZE = 5.3f;

    // 各種ログの出力を有効にするか
    public static final boolean ENABLE_ERROR_LOG   = true;
    /**
     * Like ENABLE_ERROR_LOG above, these are compile-time constants. Other classes inline their
     * values, so blocks guarded by them are compiled in or out, and changing one needs those
     * classes rebuilt.
     */
    public static final boolean ENABLE_WARNING_LOG = true;
    public static final boolean ENABLE_INFO_LOG    = false;
    public static final boolean ENABLE_DEBUG_LOG   = false;
    public static final boolean ENABLE_VERBOSE_LOG = false;

    public static final String TAG = "Publis";

    // native decoderをロードするか
    public static final boolean ENABLE_NATIVE_DECODER = true;

    public static final int FONT_SETTING_NORMAL_FONT_SIZE_INDEX = 2;

    public static final int CHECKLINK_OFFSET = 8;

    /**
     * Gives reader code names for generated resource IDs, so a renamed resource needs changing
     * only here for code that uses these names.
     */
    public static final int OUT_OF_MEMORY_DLG_STR_R_TITLE = R.string.error;
    public static final int OUT_OF_MEMORY_DLG_STR_R_MSG = R.string.error_oom;
    public static final int OUT_OF_MEMORY_DLG_STR_R_OK_BUTTON = R.string.reader_ok;

    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_BLACK    = R.id.font_color_back;    // 黒色配色設定 radio button
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_GREEN    = R.id.font_color_green;   // 緑色配色設定 radio button
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_BLUE     = R.id.font_color_blue;    // 青色配色設定 radio button
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_RED      = R.id.font_color_red;     // 赤色配色設定 radio button
    public static final int RENDER_FONT_COLOR_DLG_R_STRING_NO_NAME = R.string.reader__no_name;        // 無題　文字列
    public static final int RENDER_FONT_COLOR_DLG_R_STRING_ADD     = R.string.reader_add;             // 追加　文字列
    public static final int RENDER_FONT_COLOR_DLG_R_STRING_OK      = R.string.reader_ok;              // ＯＫ　文字列
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_RADIOBTNGRP = R.id.font_color_radiobtngrp;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_SEEKBAR_RED = R.id.font_color_seekbar_red;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_SEEKBAR_GREEN = R.id.font_color_seekbar_green;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_SEEKBAR_BLUE = R.id.font_color_seekbar_blue;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_NAME = R.id.font_color_name;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_SAMPLE = R.id.font_color_sample;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_COLOR_SAVE = R.id.font_color_save;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_BTN_FCLR = R.id.font_btn_fclr;
    public static final int RENDER_FONT_COLOR_DLG_R_ID_FONT_BTN_BCLR = R.id.font_btn_bclr;
    public static final int RENDER_FONT_COLOR_DLG_R_LAYOUT = R.layout.reader_font_color_dialog;

    public static final int FONT_SETTING_R_ARRAY_CZOOM_RATE_SETTING = R.array.czoom_rate_setting;
    public static final int R_FONT_UNIT_NAME_PERCENT = R.string.font_unit_percentage;
    public static final int R_FONT_UNIT_NAME_POINT = R.string.font_unit_point;

    public static final int CUSTOM_CONFIG_ARRAY_R_FONT_SIZE_POINT = R.array.default_font_size_point;
    public static final int CUSTOM_CONFIG_DEFAULT_FONT_SIZE_POINT_INDEX = 0;

    public static final int CUSTOM_CONFIG_ARRAY_R_FONT_SIZE_PERCENT = R.array.default_font_size_percent;
    public static final int CUSTOM_CONFIG_DEFAULT_FONT_SIZE_PERCENT_INDEX = 0;

    /**
     * Same array as FONT_SETTING_R_ARRAY_DEFAULT_FIXED_COLORS below, so both names read one
     * resource.
     */
    public static final int CUSTOM_CONFIG_ARRAY_R_DEFAULT_FIXED_COLORS = R.array.default_fixed_colors;

    public static final int FONT_SETTING_R_ARRAY_AOZORA_FONTSIZE_SETTING = R.array.default_fontsize_setting;

    /**
     * The 7-inch and 10-inch tablet entries point at the same array, and likewise for EPUB below,
     * so both tablet sizes share one list. Giving them different lists needs a new array resource.
     */
    public static final int FONT_SETTING_R_ARRAY_AOZORA_FONTSIZE_SETTING_FOR_TABLET_7INCH = R.array.tablet_fontsize_setting;

    public static final int FONT_SETTING_R_ARRAY_AOZORA_FONTSIZE_SETTING_FOR_TABLET_10INCH = R.array.tablet_fontsize_setting;

    public static final int FONT_SETTING_R_ARRAY_EPUB_FONTSIZE_SETTING = R.array.epub_fontsize_setting;

    public static final int FONT_SETTING_R_ARRAY_EPUB_FONTSIZE_SETTING_FOR_TABLET_7INCH = R.array.tablet_epub_fontsize_setting;

    public static final int FONT_SETTING_R_ARRAY_EPUB_FONTSIZE_SETTING_FOR_TABLET_10INCH = R.array.tablet_epub_fontsize_setting;

    public static final int FONT_SETTING_R_ARRAY_DIRECTION_LIST = R.array.direction_list;

    public static final int FONT_SETTING_R_ARRAY_DEFAULT_COLOR_EDITABLE = R.array.default_color_editable;

    public static final int FONT_SETTING_R_ARRAY_DEFAULT_COLOR_FIXED = R.array.default_color_fixed;

    public static final int FONT_SETTING_R_ARRAY_DEFAULT_FIXED_COLORS = R.array.default_fixed_colors;

    public static final int FONT_SETTING_R_ARRAY_DEFAULT_EDITABLE_COLORS = R.array.default_editable_colors;

    public static final int R_ARRAY_AOZORA_FONT_LIST = R.array.default_font_list;

    public static final int R_ARRAY_AOZORA_FONT_PATH = R.array.default_font_path;

    public static final int R_ARRAY_EPUB_FONT_LIST = R.array.epub_font_list;

    public static final int R_ARRAY_EPUB_FONT_PATH = R.array.epub_font_path;

    public static final int R_TAP_VIEW_BTN_SET_OPER_TM_NOMARL = R.id.btn_set_oper_tm_normal;

    public static final int R_TAP_VIEW_BTN_SET_OPER_TM_FLIP = R.id.btn_set_oper_tm_flip;

    public static final int PAGE_OPERATION_BUTTON_ID_NONE  = R.id.btn_set_oper_pa_none;
    public static final int PAGE_OPERATION_BUTTON_ID_SLIDE = R.id.btn_set_oper_pa_slide;
    public static final int PAGE_OPERATION_BUTTON_ID_CURL  = R.id.btn_set_oper_pa_curl;


    /**
     * Whole-number margins measured in IBUNKO_DEFAULT_MARGIN_UNIT, which is PIXEL, while the float
     * margins below use PUBLIS_DEFAULT_MERGIN_UNIT, which is POINT. A margin value and its unit
     * constant must change together.
     */
    public static final int IBUNKO_DEFAULT_MARGIN_BOTTOM = 60;
    public static final int IBUNKO_DEFAULT_MARGIN_LEFT   = 30;
    public static final int IBUNKO_DEFAULT_MARGIN_RIGHT  = 30;
    public static final int IBUNKO_DEFAULT_MARGIN_TOP    = 60;
    public static final int AOZORA_ARRAY_R_BACKGROUND_COLOR_PATH = R.array.background_color_path;

    public static final float PUBLIS_DEFAULT_MARGIN_BOTTOM = 8.83f;
    public static final float PUBLIS_DEFAULT_MARGIN_LEFT   = 8.83f;
    public static final float PUBLIS_DEFAULT_MARGIN_RIGHT  = 8.83f;
    public static final float PUBLIS_DEFAULT_MARGIN_TOP    = 8.83f;

    /**
     * Stores the enum ordinal rather than the enum, so reordering PageView.AnimationType changes
     * which animation this number names.
     */
    public static final int DEFAULT_ANIMATION_TYPE = PageView.AnimationType.SLIDE.ordinal();
    public static final int DEFAULT_ANIMATION_TYPE_FOR_EPUB_COMIC = PageView.AnimationType.SLIDE.ordinal();

    public static final boolean ENABLE_AOZORA_SCROLL = true;

    /**
     * Non-final, so any code may change the minimum scale at run time; 1.0 is only its starting
     * value.
     */
    public static float MIN_SCALE_FACTOR = 1.0f;

    /**
     * Non-final drawable IDs, so callers can swap the vertical and horizontal scroll indicator
     * images at run time.
     */
    public static int VARTICAL_SCROLL_INDICATOR_ID = R.drawable.viewer_scroll_v_a;

    public static int HORIZONTAL_SCROLL_INDICATOR_ID = R.drawable.viewer_scroll_h_a;

    public static int XML_R_ATTR_FIGURE_SCROLLABLE_STYLE = R.attr.figureScrollableStyle;

    /**
     * Holds the same array object as R.styleable.FigureScrollable. final fixes only the reference,
     * so writing into an element changes what every user of either name sees.
     */
    public static final int[] XML_R_STYLEABLE_FIGURE_SCROLLABLE = R.styleable.FigureScrollable;

    public static final UnitUtils.Unit IBUNKO_DEFAULT_MARGIN_UNIT = UnitUtils.Unit.PIXEL;

    public static final UnitUtils.Unit PUBLIS_DEFAULT_MERGIN_UNIT = UnitUtils.Unit.POINT;

    // 定数決めをしなくても外部から設定できるテスト用変数
    public static boolean ENABLE_AUTOTEST_LOG = false;

    public static final int EPUB_COMIC_SLIDEANIMATION_DURATION = 250;

    /**
     * These bare file names match the last segment of EPUB_SERIFFONT_NORMAL_APP_PATH and
     * EPUB_SANSFONT_PATH; keep them in step.
     */
    public static final String EPUB_MINCHO_FONT_LIB = "libMOTORyumin.so";
    public static final String EPUB_GOTHIC_FONT_LIB = "libMOTOGothic2.so";

}
