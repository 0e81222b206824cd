package jp.co.welrirel.android.xmdf;

/**
 * MovieControlCommandInfoクラス. 動画制御情報; passed through to the listeners, no member is read.
 */
public class MovieControlCommandInfo {
}
