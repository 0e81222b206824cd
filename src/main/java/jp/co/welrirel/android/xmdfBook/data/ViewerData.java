/*
 * Holds constants shared by the viewer: names for launching a content-manager activity, string
 * resources for an error dialog, three text colors, relative volume levels and a mute flag. It
 * also provides a lookup from a text color to the background color drawn behind it.
 */
package jp.co.welrirel.android.xmdfBook.data;

import android.graphics.Color;

import com.selletor.ebook.reader.R;

import java.util.HashMap;

public class ViewerData {

    public static final String CONTENTS_MANAGER_PACKAGE_NAME = "jp.co.welrirel.android.cm";
    public static final String CONTENTS_MANAGER_MAIN_CLASS_NAME = "jp.co.welrirel.android.cm.main.view.ContentManagerActivity";

    /**
     * String resource ids for the OK button and the message of the exception dialog.
     */
    public static final int EXCEPTIOPN_DIALOG_BUTTON_ID = R.string.reader_ok;
    public static final int EXCEPTIOPN_DIALOG_MESSAGE_ID = R.string.error;

    public static final int COLOR_NORMAL = Color.BLACK;
    public static final int COLOR_GREEN = Color.GREEN;
    public static final int COLOR_RED = Color.RED;

    /**
     * Background used behind green text; it is private, so it is reachable only through
     * getBgColor.
     */
    private static final int COLOR_OPARIN_GREEN = 0xFFCCFFCC;

    /**
     * 文字色の背景色
     */
    private static final HashMap<Integer, Integer> COLOR_MAP =
        new HashMap<Integer, Integer>() {

            // Needed because the double-brace initializer creates an anonymous HashMap subclass,
            // and HashMap is serializable.
            private static final long serialVersionUID = 0;

            {
                // 黒字は白背景
                put(COLOR_NORMAL, Color.WHITE);
                // 赤字は黒背景
                put(ViewerData.COLOR_RED, ViewerData.COLOR_NORMAL);
                // 緑字は鴬色背景
                put(ViewerData.COLOR_GREEN, ViewerData.COLOR_OPARIN_GREEN);
            }

        };

    /**
     * 音量：最大.
     */
    public static final float VOLUME_LARGEST = 5.0f;

    /**
     * 音量：大.
     */
    public static final float VOLUME_LARGE = 2.0f;

    /**
     * 音量：中.
     */
    public static final float VOLUME_NORMAL = 1.0f;

    /**
     * 音量：小.
     */
    public static final float VOLUME_SAMLL = 0.5f;

    /**
     * 音量：最小.
     */
    public static final float VOLUME_SAMLLEST = 0.25f;

    /**
     * 音量：ミュート
     */
    public static final boolean VOLUME_MUTE = true;

    /**
     * 文字色に応じた背景色を取得します.
     *
     * @param foreColor 現在の文字色
     * @return 背景色
     */
    public static Integer getBgColor(int foreColor) {
        // Returns null for any color not in the map. For example, Color.RED gives Color.BLACK,
        // while Color.BLUE gives null, so callers must handle null.
        return COLOR_MAP.get(foreColor);
    }

}
