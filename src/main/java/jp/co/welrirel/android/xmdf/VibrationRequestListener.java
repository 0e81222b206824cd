package jp.co.welrirel.android.xmdf;

/**
 * バイブレーション要求通知. Called by the native core for the vibration effects of a book.
 */
public interface VibrationRequestListener {
	public int start(int vibDuration, VibrationRequestInfo vibInfo);

	public int stop(VibrationRequestInfo vibInfo);
}
