package jp.co.welrirel.android.xmdf;

/**
 * SoundControlCommandInfoクラス. サウンド制御情報; passed through to the listeners, no member is read.
 */
public class SoundControlCommandInfo {
}
