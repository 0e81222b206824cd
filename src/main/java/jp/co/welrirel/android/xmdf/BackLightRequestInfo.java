package jp.co.welrirel.android.xmdf;

/**
 * BackLightRequestInfoクラス. バックライト要求情報; passed through to the listeners, no member is read.
 */
public class BackLightRequestInfo {
}
