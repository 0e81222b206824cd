package jp.co.welrirel.android.xmdf;

/**
 * 画像更新通知. The native core calls start() before it draws a page and completed() after.
 */
public interface ImageUpdateListener {
	public int start();

	public int completed();
}
