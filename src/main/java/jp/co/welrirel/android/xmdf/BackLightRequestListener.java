package jp.co.welrirel.android.xmdf;

/**
 * バックライト点滅要求通知. Called by the native core for the back-light effects of a book.
 */
public interface BackLightRequestListener {
	public int start(int lighting, int extinction, int repeat, BackLightRequestInfo backLightRequestInfo);

	public int stop(BackLightRequestInfo backLightRequestInfo);
}
