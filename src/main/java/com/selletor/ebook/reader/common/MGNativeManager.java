/*
 * Java bridge to a native library, loaded when the class is initialized, covering content
 * decryption and control of the reader's pane views (simple, wide, common, slide, index and
 * layer). Native setup is reference-counted: MGVInitialize and MGVFinalize wrap every decryption
 * call here and in NativeMethods, so native init runs only when the count rises from zero and
 * native finalize only when it falls back to zero. The decryption and pane wrappers are static
 * synchronized on this class and so run one at a time alongside the counting. The page and scaling
 * accessors and the public native methods are called without that lock.
 */
package com.selletor.ebook.reader.common;

/**
 * ネイティブ関数をJavaから利用するためのクラス
 */
public class MGNativeManager
{
	// CheckStyle:VisibilityModifier OFF
	interface ChangedViewModeListener
	{
		void OnChangedViewMode(int oldViewModeValue, int newViewModeValue);
	}
	
	// ネイティブライブラリ初期化の参照カウント
	private static int mReferenceCount;

	/**
	 * Runs once, on first use of the class, so every wrapper below can assume the library is
	 * loaded; if loading fails, class initialization fails and no method here is usable.
	 */
	static
	{
		System.loadLibrary("mgv");
		mReferenceCount = 0;
	}
	
	// CheckStyle:MethodName OFF
	
	public synchronized static void MGVInitialize()
	{
		// Example: the first caller moves the count from 0 to 1 and starts the native side; a
		// nested call moves it from 1 to 2 and does nothing more.
		mReferenceCount++;
		if (mReferenceCount <= 1)
		{
			nativeMGVInitialize();
			// Raw-contents mode is passed false right after each fresh initialization, so a value
			// set earlier through the public nativeSetRawContents does not carry over a finalize
			// and re-initialize cycle.
			nativeSetRawContents(false);
		}
	}
	
	public synchronized static void MGVFinalize()
	{
		// Example: 1 to 0 finalizes the native side. An unmatched call, 0 to -1, is clamped back
		// to 0 without finalizing, so the next MGVInitialize again sees 0 to 1 and initializes.
		mReferenceCount--;
		if (mReferenceCount <= 0)
		{
			if (mReferenceCount < 0)
			{
				// 初期化なしの終了呼び出しではカウントを0に戻すだけ
				mReferenceCount = 0;
			}
			else
			{
				nativeMGVFinalize();
			}
		}
	}
	
	//
	// ContentDataの復号
	//
	
	public synchronized static boolean DecryptContentData(byte[] encryped_data, byte[] license_data, byte[] devId, String fileName)
	{
		boolean result = false;
		// Returns false without touching the native side when the data, the license or fileName is
		// null; devId is passed on even when null. The result is set true once the native call
		// returns normally.
		if (encryped_data != null && license_data != null && fileName != null) {
			try {
				// try/finally keeps each MGVInitialize matched by an MGVFinalize even if the
				// native call throws, so the reference count stays balanced. Because the lock on
				// the class is reentrant, these synchronized wrappers can call the synchronized
				// counting methods.
				MGVInitialize();
				nativeDecryptContentData(encryped_data, license_data, devId, fileName);
				result = true;
			}
			finally
			{
				MGVFinalize();
			}
		}
		return result;
	}
	
	public synchronized static byte[] DecryptContentData(byte[] encrypted_data, byte[] license_data, byte[] devId)
	{
		byte[] data = null;
		// Returns null when either the data or the license is null; otherwise it returns whatever
		// the native call returns.
		if (encrypted_data != null && license_data != null) {
			try {
				MGVInitialize();
				data = nativeDecryptContentData(encrypted_data, license_data, devId);
			}
			finally
			{
				MGVFinalize();
			}
		}
		return data;
	}
	
	/**
	 * Has no null checks of its own; all four arguments and the native boolean result pass
	 * straight through.
	 */
	public synchronized static boolean DecryptContentData(byte[] licenseData, byte[] devId, String baseFileName, String targetFileName)
	{
		try
		{
			MGVInitialize();
			return nativeDecryptContentData(licenseData, devId, baseFileName, targetFileName);
		}
		finally
		{
			MGVFinalize();
		}
	}
	
	public synchronized static byte[] DecryptContentData(byte[] encrypted_data)
	{
		byte[] data = null;
		// Only the data is checked here; null input returns null before any native setup.
		if (encrypted_data == null) {
			return null;
		}
		try
		{
			MGVInitialize();
			data = nativeDecryptContentData(encrypted_data);
		}
		finally
		{
			MGVFinalize();
		}
		return data;
	}
	
	//
	// シンプルビューの制御
	//
	public synchronized static int notifyUpdateSimplePane(int page)
	{
		// The pane wrappers return the native int status unchanged and do not call MGVInitialize
		// themselves.
		return nativeNotifyUpdateSimplePane(page);
	}
	
	public synchronized static int setSimplePaneEncrypted(byte[] encryped_data, int page)
	{
		return nativeSetSimplePaneEncrypted(encryped_data, page);
	}
	
	public synchronized static int setSimplePane(byte[] data, int page)
	{
		return nativeSetSimplePane(data, page);
	}
	
	//
	// ワイドビューの制御
	//
	public synchronized static int notifyUpdateWidePane(int page)
	{
		return nativeNotifyUpdateWidePane(page);
	}
	
	public synchronized static int setWidePaneEncrypted(byte[] encryped_data, int page)
	{
		return nativeSetWidePaneEncrypted(encryped_data, page);
	}
	
	public synchronized static int setWidePane(byte[] data, int page)
	{
		return nativeSetWidePane(data, page);
	}

	public synchronized static int setCommonPane(byte[] data, int pageType)
	{
		return nativeSetCommonPane(data, pageType);
	}
	
	public synchronized static int setCommonPaneEncrypted(byte[] encryped_data, int pageType)
	{
		return nativeSetCommonPaneEncrypted(encryped_data, pageType);
	}
	//
	//スライドビュー
	//
	public synchronized static int SetSlidePaneEncrypted(byte[] encryped_data, int page)
	{
		return nativeSetSlidePaneEncrypted(encryped_data, page);
	}
	
	/**
	 * Not synchronized, so the page and wide-pane scaling accessors can run while another thread
	 * holds the class lock in a pane or decryption call.
	 */
	public static int getCurrentPage()
	{
		return nativeGetCurrentPage();
	}
	
	public static void setCurrentPage(int page)
	{
		nativeSetCurrentPage(page);
	}

	public static int getWidePaneScale()
	{
		return nativeGetWidePaneScale();
	}
	
	public static int getWidePaneMinScale()
	{
		return nativeGetWidePaneMinScale();
	}	
	
	public static void setWidePaneScaling(int scale)
	{
		nativeSetWidePaneScaling(scale);
	}	
	
	public static void startWidePaneScaling(int scale)
	{
		nativeStartWidePaneScaling(scale);
	}	

	public static void finishWidePaneScaling(int scale)
	{
		nativeFinishWidePaneScaling(scale);
	}	
	
	public synchronized static boolean setViewMode(int newMode)
	{
		// A native result of 0 is reported as true; any other value is reported as false.
		int ret = nativeSetViewMode(newMode);
		
		return (ret == 0);
	}
	
	// CheckStyle:CheckAccessOFF
	// Native Methods
	private static native void nativeMGVInitialize();
	private static native void nativeMGVFinalize();
	/**
	 * Public, so callers can change raw-contents mode directly outside the initialize wrapper.
	 */
	public static native int nativeSetRawContents(boolean isRawContents);
	
	private static native byte[] nativeDecryptContentData(byte[] encryped_data);
	private static native boolean nativeDecryptContentData(byte[] encryped_data, byte[] license_data, byte[] devId, String baseFileName);
	private static native byte[] nativeDecryptContentData(byte[] encryped_data, byte[] license_data, byte[] devId);
	private static native boolean nativeDecryptContentData(byte[] license_data, byte[] devId, String baseFileName, String targetFileName);
	private static native byte[] nativeGetHashCode(byte[] key);

	private static native int nativeNotifyUpdateSimplePane(int page);
	private static native int nativeSetSimplePaneEncrypted(byte[] encryped_data, int page);
	private static native int nativeSetSimplePane(byte[] data, int page);
	

	private static native int nativeNotifyUpdateWidePane(int page);
	private static native int nativeSetWidePaneEncrypted(byte[] encryped_data, int page);
	private static native int nativeSetWidePane(byte[] data, int page);
	
	private static native int nativeSetCommonPane(byte[] data, int type);
	
	private static native int nativeSetCommonPaneEncrypted(byte[] encryped_data, int type);

	private static native int nativeSetSlidePaneEncrypted(byte[] encryped_data, int page);
	
	private static native void nativeSetCurrentPage(int current_page);
	private static native int  nativeGetCurrentPage();	
	private static native int  nativeGetWidePaneScale();
	private static native int  nativeGetWidePaneMinScale();
	private static native void nativeSetWidePaneScaling(int scale);
	private static native void nativeStartWidePaneScaling(int scale);
	private static native void nativeFinishWidePaneScaling(int scale);

	private static native int nativeSetViewMode(int view_mode);
	
	/**
	 * The public native methods from here on are called directly, with no class lock and no
	 * reference counting.
	 */
	public static native void nativeWaitPaneEncryptedFinished();
	
	public static native boolean nativeSimplePaneManagerIsDisablePane(int view_page);
	
	public static native void nativeSimpleViewScrollLeft();
	public static native void nativeSimpleViewScrollRight();
	
	public static native int nativeGetSimpleViewWidth();
	public static native int nativeGetSimpleViewHeight();
	
	public static native int nativeGetViewMode();
	public static native boolean nativeIsDoMotionX();
	public static native int nativeGetRequestSlideView();
	public static native int nativeGetRequestIndexView();
	public static native int nativeGetEventTargetPage(int x);

	public static native void nativeSetKeyEvent(int keyCode, int keyAction);
	
	public static native boolean nativeIsLoadingCommonPane();
	public static native boolean nativeIsLoadingIndexTitlePane();

	public static native int nativeSetIndexPaneEncrypted(byte[] encryped_data, int page);
	public static native int nativeSetIndexTitlePaneEncrypted(byte[] encryped_data, int page);

	public static native int nativeTransformWHCoordinateNative2Display(int wh);
	public static native int nativeTransformXCoordinateDisplay2Native(int xAxes);
	public static native int nativeTransformYCoordinateDisplay2Native(int yAxes);
	public static native int nativeTransformXCoordinateNative2Display(int xAxes);
	public static native int nativeTransformYCoordinateNative2Display(int yAxes);

	public static native void nativeReceiveRequestWideView(int targetPage, boolean isLeft);
	public static native void nativeReceiveRequestSlideView(int position);
	public static native void nativeReceiveRequestIndexView(int position);
	public static native void nativeReceiveRequestSimpleView(int page, boolean isCommon, boolean isFileMissing);

	
	public static native void nativeSetPreference(Object prefs);
	
	public static native void nativeNotifyLowMemory(int availMem, int threshold);
	
	public static native boolean nativeSetSlideContent(int slide_num, int start_page, int effect, boolean use_fullscreen, int order, int interval, int duration, int play_mode);
	public static native void nativeInitGLStamp(int mapFileId);
	public static native void nativeSetGLStamp(int[] dx_px, int dy_px, int size, int rotate_d);
	public static native void nativeInitGLHatch(int mapFileId);
	public static native void nativeSetGLHatch(int[] dx_px, int dy_px, int size, int type);
	
	public static native boolean nativeIsAvailableLayerOnload(int page);
	
	public static native boolean nativeLayerViewSetLayerItems(Object[] infos, int page);
	public static native void nativeLayerViewClearLayerItems();
	public static native void nativeLayerViewFinishShowIcon();
	public static native int nativeLayerViewWakeUp();
	
	// 共通コマンド
	public static native int nativeCleanUpAllPane();
	
	
	// CheckStyle:CheckAccessON
	// CheckStyle:MethodNameON
}
