package jp.co.welrirel.android.xmdf;

/**
 * VibrationRequestInfoクラス. バイブレーション要求情報; passed through to the listeners, no member is read.
 */
public class VibrationRequestInfo {
}
