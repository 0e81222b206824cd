/*
 * Exposes comic page-view operations by forwarding each call to a native method in the xmdf_CA
 * library, which the static block loads when the class is first initialized. The constructor
 * stores the given heapPtr in an instance field. Every catch clause rethrows the same exception
 * unchanged, so callers see whatever the native side throws.
 */
package jp.co.welrirel.android.xmdf;

/**
 * XMDF漫画コントローラ<br>
 * コンテンツ表示で漫画特有の機能を実現するクラス。
 *
 */
public class ComicControllerImpl implements ComicController {
	/**
	 * 内部ヒープポインタ
	 */
	private int heapPtr = 0;
	
	static {
		// If the library cannot be found, loading throws UnsatisfiedLinkError and the class cannot
		// be initialized.
		System.loadLibrary("xmdf_CA");
	}
	
	/**
	 * コンストラクタ
	 *
	 */
	public ComicControllerImpl (int heapPtr){
		this.heapPtr = heapPtr;
	}
	
	@Override
	public void openPageView () throws RuntimeException,IllegalStateException{
		try{
			JNI_openPageView();
		}catch(IllegalStateException e){
			throw e;
		}catch(RuntimeException e){
			throw e;
		}
		return;
	}

	@Override
	public int getPageViewLevelNum() throws RuntimeException, IllegalStateException{
		try{
			return JNI_getPageViewLevelNum();
		}catch(IllegalStateException e){
			throw e;
		}catch(RuntimeException e){
			throw e;
		}
	}

	@Override
	public int getPageViewLevel() throws RuntimeException, IllegalStateException{
		try{
			return JNI_getPageViewLevel();
		}catch(IllegalStateException e){
			throw e;
		}catch(RuntimeException e){
			throw e;
		}
	}

	@Override
	public void setPageViewLevel(int level) 
		throws RuntimeException, IllegalStateException, IllegalArgumentException{
		try{
			JNI_setPageViewLevel(level);
		}catch(IllegalStateException e){
			// These narrower clauses must stay before the RuntimeException clause, their
			// supertype, or the compiler rejects them as unreachable.
			throw e;
		}catch(IllegalArgumentException e){
			throw e;
		}catch(RuntimeException e){
			throw e;
		}
	}

	/** jni interface **/
	private native void JNI_openPageView();
	private native int JNI_getPageViewLevelNum();
	private native int JNI_getPageViewLevel();
	private native void JNI_setPageViewLevel(int level);

}
