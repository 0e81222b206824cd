package jp.co.welrirel.android.xmdf;

/**
 * メディア状態更新通知. No member is used by this app.
 */
public interface MediaUpdateListener {
}
