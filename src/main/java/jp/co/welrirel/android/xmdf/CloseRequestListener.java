package jp.co.welrirel.android.xmdf;

/**
 * クローズ要求通知. No member is used by this app.
 */
public interface CloseRequestListener {
}
