/*
 * Static entry points that initialize and shut down the shared xmdf_CA native library as a whole.
 * initializeAll(int) passes a heap size to JNI_InitializeAll, and destroyAll calls
 * JNI_finalizeAll.
 */
package jp.co.welrirel.android.xmdf;

/**
 * ネイティブライブラリ全体の初期化/終了処理を提供するクラスです。
 * 内部では、XmdfViewer クラスと同じネイティブライブラリを使用しています。
 * 
 */

public class XmdfApp {
	
	private static native void JNI_InitializeAll(int num);
	private static native void JNI_finalizeAll();
	
	public static void destroyAll() throws RuntimeException, IllegalStateException {
		
		JNI_finalizeAll();
	}

	static {
		// Loaded here too, so these static natives resolve even if no viewer class has loaded the
		// library yet.
		System.loadLibrary("xmdf_CA");
	}

	public static void initializeAll() throws RuntimeException, IllegalStateException {
	}
	
	public static void initializeAll(int heapMemorySize) throws RuntimeException, IllegalStateException {
		
		try {
			// heapMemorySize is passed on unchanged, and exceptions from the native call are
			// rethrown as they are.
			JNI_InitializeAll(heapMemorySize);
		} catch(IllegalStateException e) {
			throw e;
		} catch(RuntimeException e) {
			throw e;
		} 

	}

}
