/*
 * Implements SoundController by forwarding the sound-mode and mute get/set calls to native methods
 * in xmdf_CA. The native handle is the int passed to the constructor and kept in heapPtr; this
 * class neither creates nor frees it. Each method calls its native counterpart and rethrows that
 * call's exceptions unchanged.
 */
package jp.co.welrirel.android.xmdf;

/**  双方向サウンド機能に関する機能を提供するクラスです。
*/
public class SoundControllerImpl  implements SoundController {

	private int heapPtr = 0;
	
	/**
	 * The ptr value is stored exactly as given, without any check.
	 */
	public SoundControllerImpl( int ptr ) {
		heapPtr = ptr;
	}

	private native void JNI_setSoundInfo(int mode);
	private native int  JNI_getSoundInfo();
	private native boolean  JNI_getSoundMute();
	private native void JNI_setSoundMute(boolean isMute);

	static {
		// Loads the library before any of this class's native methods can run.
		System.loadLibrary("xmdf_CA");
	}
	
	/**
	 * 現在のサウンド機能のモードを取得します。
	 * getSoundMute()でミュート状態を取得することも可能です。
	 * 
	 * @return 現在のサウンドモード
	 * 
	 */
	@Override
	public int getSoundInfo() throws IllegalStateException, RuntimeException {

		try {
			// The mode comes straight from native code; the mute state is read separately through
			// getSoundMute.
			return JNI_getSoundInfo();
		} catch ( IllegalStateException e ) {
			throw e;
		} catch ( RuntimeException e ) {
			throw e;
		}
	}
	
	/**
	 * サウンド機能に対応したサウンドモードを設定します。
	 * 
	 * @param nowMode 必須です。サウンド機能に対応したサウンドモードを指定します。
	 * 				  
	 * @throws IllegalArgumentException 引数が範囲外の値の場合
	 * @exception IllegalStateException 破棄済のインスタンスに対して操作した場合
	 * @exception RuntimeException native側でエラーが起こった場合
	 */
	@Override
	public void setSoundInfo(int nowMode) throws IllegalStateException, IllegalArgumentException, RuntimeException {

		try {
			 // nowMode is not range-checked in Java, so any IllegalArgumentException can only come
			 // from the native call.
			 JNI_setSoundInfo(nowMode);
		} catch ( IllegalStateException e ) {
			throw e;
		} catch ( IllegalArgumentException e ) {
			throw e;
		} catch ( RuntimeException e ) {
			throw e;
		}
		return;
	}
	
	/**
	 *   サウンドのミュート状態を取得します。
	 *   
	 * 
	 * @return 現在のミュートするかしないかの状態<br>
	 * 		            false:ミュートしない<br>
	 * 		            true: ミュートする<br>
	 * 
	 */
	@Override
	public boolean getSoundMute() throws IllegalStateException, RuntimeException {
		
		try {
		 return JNI_getSoundMute();
		} catch ( IllegalStateException e ) {
			throw e;
		} catch ( RuntimeException e ) {
			throw e;
		}
	}
	
	/**
	 *   サウンドのミュート状態を設定します。
	 * 
	 * @param sound_mute 必須です。ミュートするかしないかの状態を設定します<br>
	 * 		            false: ミュートしない<br>
	 * 		            true: ミュートする<br>
	 * @throws IllegalArgumentException 引数が範囲外の値の場合
	 * 
	 * @exception IllegalStateException 破棄済のインスタンスに対して操作した場合
	 * 
	 * @exception RuntimeException native側でエラーが起こった場合
	 * 
	 * 
	 */
	@Override
	public void setSoundMute(boolean sound_mute) throws IllegalStateException, IllegalArgumentException, RuntimeException {
		
		try {
		 // Mute is set independently of the mode set through setSoundInfo.
		 JNI_setSoundMute(sound_mute);
		} catch ( IllegalStateException e ) {
			throw e;
		} catch ( IllegalArgumentException e ) {
			throw e;

		} catch ( RuntimeException e ) {
			throw e;
		}
		return;
	}

}
