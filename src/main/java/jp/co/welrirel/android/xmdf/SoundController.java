package jp.co.welrirel.android.xmdf;

/**
 * サウンドコントローラインタフェース
 */
public interface SoundController {

	/**
	 * 現在のサウンドモードを取得する
	 */
	public int getSoundInfo() throws IllegalStateException, RuntimeException;

	/**
	 * サウンドモードを設定する
	 */
	public void setSoundInfo(int nowMode) throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * ミュート状態を取得する
	 */
	public boolean getSoundMute() throws IllegalStateException, RuntimeException;

	/**
	 * ミュート状態を設定する
	 */
	public void setSoundMute(boolean sound_mute) throws IllegalStateException, IllegalArgumentException, RuntimeException;
}
