package com.selletor.ebook.reader.viewer.common;

/**
 * Viewer に関する様々な configuration を一か所にまとめるためのクラスです。
 *
 */
public class ViewerConfig {

    /**
    *  TextToSpeech を 使うかどうかを設定します。
    */
    public static final boolean CONFIG_USE_TEXT_TO_SPEECH = true;


    /**
     * ビューア内での Locale のサポートを設定します
     * テキスト読み上げを行う場合等に使用します。
     */
    public enum TextToSpeechLocale {
        /**
         * Constant names follow the language_COUNTRY form, so name() gives strings such as
         * "ja_JP".
         */
        ja_JP, ja, en_US, en_GB, en,
    }


    /**
     *  OMF の advanced mode を使うかどうかを設定します。
     */
    public static final boolean CONFIG_USE_OMF_ADVANCED_MODE = true;

    /**
     *  コンテンツ購入ダイアログを最終ページで表示する設定かどうかを設定します。
     *  表示する場合は、true
     *  非表示の場合は、false
     */
    public static final boolean CONFIG_SHOW_CONTENT_BUY_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE = false;

    /**
     *  コンテンツ閉じるダイアログを最終ページで表示する設定かどうかを設定します。
     *  表示する場合は、true
     *  非表示の場合は、false
     */
    public static final boolean CONFIG_SHOW_CONTENT_EXIT_DIALOG_AT_LASTPAGE_ON_LOOKINSIDE = true;

}
