/*
 * Abstract base for a viewer whose work is done by a native library loaded when the class is
 * initialized. Almost every public method forwards to a private native method and rethrows any
 * exception unchanged. The four controllers are built lazily, each from the current heapPtr.
 * Setters only store the drawer, decoder, timer and listeners in fields. setActiveObject then
 * passes them to native code in one call, together with the listeners given as its own arguments.
 * So those setters must run before setActiveObject for their values to reach the native side.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Rect;

import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;

public abstract class XmdfViewer {

	/**
	 * ContentsViewer の現在の状態。アンカーが指定されている場合のみ返る状態<br>
	 * 読書画面の状態<br>
	 */
	/**
	 * ContentsViewer status (when specifically id anchor status)<br>
	 * Viewer status<br>
	 */
	/** 状態(初期値):不明 **/
	public static final int STATUS_NOT_OPEN = 0;
	/** 状態(読書):作品オープン済 **/
	public static final int STATUS_OPENED = 1;
	/** 状態(読書):検索結果一覧からのオープン **/
	public static final int STATUS_SEARCH_RESULT = 2;
	/** 状態(読書):目次からのオープン **/
	public static final int STATUS_INDEX = 3;
	/** 状態(読書):作品情報からのオープン **/
	public static final int STATUS_BOOKINFO = 4;
	/** 状態(読書):動画からのオープン **/
	public static final int STATUS_MOVIE =  5;
	/** 状態(読書):文字一括選択からのオープン **/
	public static final int STATUS_CHAR_SELECT =  6;
	/** 状態(読書):マーク一括選択からのオープン **/
	public static final int STATUS_MARK_SELECT =  7;
	/** 状態(読書):マスク一括選択からのオープン **/
	public static final int STATUS_MASK_SELECT =  8;
	/** 状態(読書):マーク一括解除選択からのオープン **/
	public static final int STATUS_MARK_CLEAR_SELECT =  9;
	/** 状態(読書):マスク一括解除選択からのオープン **/
	public static final int STATUS_MASK_CLEAR_SELECT =  10;
	/** 状態(読書):本文検索からのオープン**/
	public static final int STATUS_SEARCH_BODY = 11;
	/** 状態(読書):コミックガイドからのオープン **/
	public static final int STATUS_COMIC_PAGEVIEW = 13;
	/** 状態(読書):全文検索からのオープン**/
	public static final int STATUS_SEARCH_ALL = 14;


	//--- Book Contents flow bit exp ---//
	/**
	 * 本文表示モード  テキスト表示中
	 */
	/**
	 * Activate text display
	 */
	public static final int DISPLAY_FLOW_BODY = 0x0001;
	/**
	 * 本文表示モード 検索表示中
	 */
	/**
	 * Activate search display
	 */
	public static final int DISPLAY_FLOW_SEARCH = 0x0002;
	/**
	 * 本文表示モード 動画、コミックビュー表示中
	 */
	/**
	 * Activate video display or comic view display
	 */
	public static final int DISPLAY_FLOW_COMIC = 0x0004;
	/**
	 * 本文表示モード横組みモード 横
	 */
	/**
	 * Activate horizontal writing display
	 */
	public static final int DISPLAY_BOOK_WORD_INCLUDED = 0x0040;

	/**
	 * 本文表示モード 辞書登録モード
	 */
	/**
	 * Activate dictionary display
	 */
	public static final int DISPLAY_FLOW_WORD = 0x0020;

	/**
	 * 本文移動可能方向　コミック　進む動作可能
	 */

	/**
	 * Comic (foward) turning page possible state
	 */
	public static final int DISPLAY_BOOK_COMIC_INCLUDED = 0x0010;

	/**
	 * 本文移動可能方向　コミック　戻る動作可能
	 */
	/**
	 * Comic (backward) turning page possible state
	 */
	public static final int DISPLAY_BOOK_COMIC_ONLY = 0x0008;

	//--- Active status bit exp ---//
	/**
	 * アクティブ状態  非アクティブ
	 */
	/**
	 *
	 * Non active state
	 */
	public static final int ACTIVE_STATUS_NOT_ACTIVE =  0x0000;

	/**
	 *  アクティブ状態  再生処理
	 */
	/**
	 * Media managing
	 */
	public static final int ACTIVE_STATUS_MEDIA_BUSY = 0x0001;

	/**
	 * 非アクティブ状態   画像デコード中
	 */
	/**
	 * Image decode state
	 */
	public static final int ACTIVE_STATUS_IMAGE_DECODING = 0x0002;

	/**
	 * 非アクティブ状態  プリフェッチ中
	 */
	/**
	 * Prefetch progress state
	 */
	public static final int ACTIVE_STATUS_PREFETCH_BUSY = 0x0004;

	/**
	 * 非アクティブ状態  コミックスクロール実行中
	 */
	/**
	 * Comic scrolling state
	 */
	public static final int ACTIVE_STATUS_COMIC_SCROLL = 0x0008;

	/**
	 * 非アクティブ状態  コミック振動実行中
	 */
	/**
	 * Comic vibration execute state
	 */
	public static final int ACTIVE_STATUS_COMIC_EFFECT = 0x0010;
	/**
	 * Vibration manager event processing state
	 */
	public static final int ACTIVE_STATUS_COMIC_DISPVIB = 0x0020;

	/**
	 * 非アクティブ状態  コミック画像取得後の実行待ち状態
	 */
	/**
	 * State for waiting the scroll or vibration to begin or pause
	 * at comic image display after the image data is got
	 */
	public static final int ACTIVE_STATUS_COMIC_WAITDCIMG = 0x0040;

	/**
	 * Starts at 0 and is never assigned in this class. Each controller gets the value current when
	 * its getter first builds it, so a controller built before a subclass sets heapPtr is built
	 * with 0.
	 */
	protected int heapPtr = 0;
	private KeyController keyController = null;
	/**
	 * This field has the same name as its type. Inside getPoinerController, the name
	 * PointerController refers to this field.
	 */
	private PointerController PointerController = null;
	private PageController pageController = null;
	private SoundController soundController = null;

	/**
	 * These four listeners are read only in setActiveObject, so native code gets them only through
	 * that call.
	 */
	private KeyControlListener cKeyControl = null;
	private CloseRequestListener cCloseListener = null;
	private IndicatorEventListener cIndicatorEventListener = null;
	private ImageUpdateListener  cImageUpdate = null;

	/**
	 * Protected so that subclasses can reach the drawer given to setDrawClass.
	 */
	protected XmdfDraw  cDraw = null;
	private XmdfImageDecoder cXmdfUtil = null;

	private XmdfTimer cXmdfTimer = null;

	static {
		// Runs once, when the class is initialized. If the library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("xmdf_CA");
	}

	/**
	 * Protected, so instances come only from subclasses, which are expected to supply heapPtr and
	 * destroy.
	 */
	protected XmdfViewer() {}

	public PageController getPageController() throws RuntimeException{

		try{
			// Built on the first call and reused afterwards. If the constructor throws, the field
			// stays null and the next call tries again.
			if(pageController == null){
				pageController = new PageControllerImpl(heapPtr);
			}
		}
		catch(RuntimeException ex){
			throw ex;
		}

		return pageController;
	}

	public KeyController getKeyController() throws RuntimeException{

		try{
			if(keyController == null){
				keyController = new KeyControllerImpl(heapPtr);
			}
		}
		catch(RuntimeException ex){
			throw ex;
		}

		return keyController;
	}

	/**
	 * Same lazy pattern as getPageController. The method name is kept as spelled because callers
	 * depend on it.
	 */
	public PointerController getPoinerController() throws RuntimeException{

		try{
			if(PointerController == null){
				PointerController = new PointerControllerImpl(heapPtr);
			}
		}
		catch(RuntimeException ex){
			throw ex;
		}

		return PointerController;

	}

	public SoundController getSoundController() throws RuntimeException{

		try{
			if(soundController == null){
				soundController = new SoundControllerImpl(heapPtr);
			}
		}
		catch(RuntimeException ex){
			throw ex;
		}

		return soundController;
	}

	/**
	 * Only stores the listener. Native code receives it at the next setActiveObject call; setting
	 * it afterwards changes nothing there until setActiveObject runs again.
	 */
	public void setKeyControlListener(KeyControlListener listener) {
		cKeyControl = listener;
	}

	public void setIndicatorEventListener(IndicatorEventListener listener) {
		cIndicatorEventListener = listener;
	}

	public void setImageUpdateListener(ImageUpdateListener listener) {
		cImageUpdate = listener;
	}

	public void setCloseRequestListener(CloseRequestListener listener) {
		cCloseListener = listener;
	}

	/**
	 * Subclasses decide how to release the native state and the objects handed over in
	 * setActiveObject.
	 */
	public abstract void destroy() throws RuntimeException, IllegalStateException;

	public FontInfo getFontInfo() throws RuntimeException, IllegalStateException {

		try{
			return JNI_getFontInfo();
		}catch(IllegalStateException e){
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public void setFontInfo(FontInfo value) throws RuntimeException, IllegalStateException, IllegalArgumentException {

		try{
			JNI_setFontInfo(value);
		}catch(IllegalStateException e) {
			throw e;
		}catch(IllegalArgumentException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public Rect getWindowRect() throws RuntimeException, IllegalStateException {

		try{
			return JNI_getWindowRect();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public void setWindowRect(Rect value) throws RuntimeException, IllegalStateException, IllegalArgumentException {

		try{
			JNI_setWindowRect(value);
		}catch(IllegalStateException e) {
			throw e;
		}catch(IllegalArgumentException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	/**
	 * Takes a file path directly. IllegalArgumentException from native code reaches the caller
	 * unchanged.
	 */
	public SimpleBookInfo getSimpleBookInfo(String filePath) throws IllegalArgumentException, RuntimeException {

		try{
			return JNI_getSimpleBookInfo(filePath);
		}catch(IllegalArgumentException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public int getStatus() throws RuntimeException {

		try{
			return JNI_getStatus();

		}catch(RuntimeException e){
			throw e;
		}

	}

	/**
	 * Returns the native int unchanged. Any bit decoding is left to the caller.
	 */
	public int getActiveContentsInfo() throws RuntimeException {

		try{
			return JNI_getActiveContentsInfo();

		}catch(RuntimeException e){
			throw e;
		}

	}

	/**
	 * When testing the result against the ACTIVE_STATUS_ constants, use a bitwise AND for the
	 * nonzero flags. For example, 0x0006 has both IMAGE_DECODING (0x0002) and PREFETCH_BUSY
	 * (0x0004) set. ACTIVE_STATUS_NOT_ACTIVE is 0 and matches no bit, so test it by equality
	 * instead.
	 */
	public int getActiveStatus() throws RuntimeException {

		try{
			return JNI_getActiveStatus();
		}catch(RuntimeException e){
			throw e;
		}

	}



	/**
	 * The true or false result comes straight from native code. This wrapper adds no check of its
	 * own.
	 */
	public boolean checkTurnForward() throws RuntimeException, IllegalStateException {

		try{
			return JNI_checkTurnForward();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public boolean checkTurnBackward() throws RuntimeException, IllegalStateException {

		try{
			return JNI_checkTurnBackward();

		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public ScrollBarInfo getScrollBarInfo() throws RuntimeException {

		try{
			return JNI_getScrollBarInfo();

		}catch(RuntimeException e){
			throw e;
		}

	}

	public void redraw() throws RuntimeException, IllegalStateException {

		try{
			JNI_redraw();

		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	/**
	 * pause, resume and pauseCheck all go straight to native code, so any pause state is held
	 * there and not in this class.
	 */
	public void pause() throws RuntimeException, IllegalStateException {

		try{
			JNI_pause();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public void resume() throws RuntimeException, IllegalStateException {

		try{
			JNI_resume();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public boolean pauseCheck() throws RuntimeException, IllegalStateException {

		try{
			return JNI_pauseCheck();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	public void interrupt() throws RuntimeException, IllegalStateException {

		try{
			JNI_interrupt();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	/**
	 * Like interrupt above, this only forwards to native code, which decides what is stopped and
	 * when.
	 */
	public void stopDecodeImage() throws RuntimeException, IllegalStateException {

		try{
			JNI_stopDecodeImage();
		}catch(IllegalStateException e) {
			throw e;
		}catch(RuntimeException e){
			throw e;
		}

	}

	/**
	 * Stores the drawer for subclasses and for setActiveObject. A drawer set after setActiveObject
	 * reaches native code only if setActiveObject is called again.
	 */
	public void setDrawClass(XmdfDraw cDraw){
		this.cDraw = cDraw;
	}

	public void setXmdfImageDecoder(XmdfImageDecoder cXmdfUtil){
		this.cXmdfUtil = cXmdfUtil;
	}

	public void setXmdfTimer(XmdfTimer cXmdftimer){
		this.cXmdfTimer = cXmdftimer;
	}



	/**
	 * Combines the seven objects stored by the setters with the five listeners and the directory
	 * passed in here. Any setter that was never called contributes null.
	 */
	protected void setActiveObject(
		VibrationRequestListener vibeListener,
		MediaUpdateListener mediaListener,
		BackLightRequestListener backlightListener,
		MediaControlCommandListener mediacontrolListener,
		ScrollUpdateListener scrollUpdateListener,
		String tmpDirectory) throws IllegalArgumentException, RuntimeException{

		try{
			// The arguments must stay in the same order as the parameters of JNI_setActiveObject,
			// because the native side matches them by position. Note that cKeyControl comes
			// between mediaListener and cIndicatorEventListener.
			JNI_setActiveObject(cDraw, cXmdfUtil, cXmdfTimer, cImageUpdate, vibeListener, mediaListener, cKeyControl, cIndicatorEventListener, cCloseListener, backlightListener, mediacontrolListener, scrollUpdateListener, tmpDirectory);
		}
		catch(IllegalArgumentException ex){
			throw ex;
		}catch(RuntimeException ex){
			throw ex;
		}
	}

	/**
	 * Returns the same int that each controller received when it was built, unless a subclass has
	 * changed heapPtr since then.
	 */
	public int getHeapPtr() {
		return heapPtr;
	}




	//native methods
	private static native void JNI_setActiveObject(
		XmdfDraw cDraw,
		XmdfImageDecoder cXmdfUtil,
		XmdfTimer cXmdfTimer,
		ImageUpdateListener ciuEvent,
		VibrationRequestListener cvibrationEvent,
		MediaUpdateListener cmediaEvent,
		KeyControlListener ckeyControlEvent,
		IndicatorEventListener ciEvent,
		CloseRequestListener clEvent,
		BackLightRequestListener cbacklightEvent,
		MediaControlCommandListener cmediacontrolEvent,
		ScrollUpdateListener csuEvent,
		String tmpPath
	);
	/**
	 * Unlike the static JNI_setActiveObject, these are instance methods, so the native side
	 * receives the calling viewer object with each call.
	 */
	private native FontInfo JNI_getFontInfo();
	private native void JNI_setFontInfo(FontInfo value);
	private native Rect JNI_getWindowRect();
	private native void JNI_setWindowRect(Rect rect);
	private native SimpleBookInfo JNI_getSimpleBookInfo(String path);
	private native int JNI_getStatus();
	private native int JNI_getActiveContentsInfo();
	private native int JNI_getActiveStatus();
	private native boolean JNI_checkTurnForward();
	private native boolean JNI_checkTurnBackward();
	private native ScrollBarInfo JNI_getScrollBarInfo();
	private native void JNI_redraw();
	private native void JNI_pause();
	private native void JNI_resume();
	private native boolean JNI_pauseCheck();
	private native void JNI_interrupt();
	private native void JNI_stopDecodeImage();

}
