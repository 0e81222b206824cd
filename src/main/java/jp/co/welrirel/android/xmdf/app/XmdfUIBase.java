/*
 * Connects a BookView reading engine to an XmdfPager view. It builds the drawing, image-decoding,
 * timer, media, vibration and backlight helpers and attaches them to the core, then opens books
 * with a pager size derived from the stored magnify rate. Key, touch, gesture, pinch and fling
 * input is turned into KeyController and PointerController calls. After those calls it maps the
 * core status to STATE_* callbacks for the host. mBookView is null until initializeXmdfCore and
 * again after destroyAll. mRestoreBookData lets resumeBookView reopen the same book and screen.
 * The resource listener must be set before the first initializeXmdfCore, and initializeApp must
 * run before sizes are computed.
 */
package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.selletor.ebook.reader.BrowserStarter;

import java.util.List;

import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.ComicController;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.IndicatorEventListener;
import jp.co.welrirel.android.xmdf.KeyControlListener;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.LtxCharPitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxFontSizeDataInfo;
import jp.co.welrirel.android.xmdf.LtxFontSizeInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchSizeInfo;
import jp.co.welrirel.android.xmdf.LtxMarginDataInfo;
import jp.co.welrirel.android.xmdf.LtxMarginSizeInfo;
import jp.co.welrirel.android.xmdf.PageController;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.PointerStatusInfo;
import jp.co.welrirel.android.xmdf.ScrollUpdateListener;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.ScrollSurface;
import jp.co.welrirel.android.xmdf.app.view.XmdfPager;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.MediaListenerImpl;
import jp.co.welrirel.android.xmdf.depend.VibrationListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;

/**
 * Most public queries return a sentinel (-1, 0, null or false) while mBookView is null, so callers
 * can poll them between destroyAll and the next initializeXmdfCore without a null check.
 */
public class XmdfUIBase {

    /**
     * The byte values are produced only by callCoreStateChangeListener, which maps each core
     * status to one of them; isEnable is true only for STATE_OPENED when the core reports a
     * non-zero focused event kind.
     */
    public static interface OnXmdfCoreStateListener {
        public static final byte STATE_OPENED = 0;

        public static final byte STATE_AREA_COPY_START = 1;

        public static final byte STATE_AREA_COPY_END = 2;

        public static final byte STATE_SEARCH_RESULT = 3;

        public static final byte STATE_COMIC_PAGE = 4;

        public static final byte STATE_INDEX = 5;

        public static final byte STATE_BOOKINFO = 6;

        public void onChange(byte state, boolean isEnable);
    }

    /**
     * Supplies Android resource IDs. initializeXmdfCore calls the four exception and movie getters
     * unconditionally on its first run, so this listener must be set before that call; the other
     * getters are only consulted when the listener is non-null.
     */
    public static interface OnRequestResourceListener {

        public int getSearhHintResource();

        public int getNotSearchResultListener();

        public int getExceptionDialogMessageResource();

        public int getExceptionDialogButtonResource();

        public int getMovieStopResource();

        public int getMovieRestartResource();

        public int getMovieStopIcon();

        public int getMovieRestartIcon();

        public int getTextCopyResource();
    }

    /**
     * Consulted once per initializeXmdfCore; a listener set afterwards has no effect until the
     * core is rebuilt.
     */
    public static interface OnRequestBackLightListener {
        public BackLightListenerImpl getBackLightListener();
    }

    /**
     * When set, these callbacks replace the direct Dialog.show() calls for the search input dialog
     * and the no-result dialog, so the host decides how and when they appear.
     */
    public static interface OnShowDialogListener {
        public void showInputDialogListener(Dialog dialog);

        public void showNotSearchResultDialogListener(Dialog dialog);
    }


    /**
     * Called from mIndicatorEventListener each time the core updates its indicator, and only when
     * a listener has been set.
     */
    public static interface OnPageChangedListener {
        /**
         * ページ位置が変更されたとき呼び出されます。
         * 
         * @param progress 現在の進捗
         * @param currentPage 現在のセル番号
         * @param reachedHighest 先頭ページに達した場合true
         * @param reachedLowest 最終ページに達した場合true
         */
        public void onPageChanged(int progress, int currentPage, boolean reachedHighest, boolean reachedLowest);
    }

    /**
     * Exceptions caught inside the UI callbacks of this class are routed here through
     * onXmdfException; with no listener they are rethrown wrapped in a RuntimeException.
     */
    public static interface OnXmdfExceptionListener {
        public void onXmdfException(Exception e);
    }

    /**
     * Accumulated drag in pixels that triggers one line step in text flows; any remainder carries
     * over to the next scroll event.
     */
    private static final int TEXT_SCROLL_AMOUNT = 32;
    /**
     * Accumulated horizontal drag in pixels that triggers one page step in comic flows, three
     * times the text step.
     */
    private static final int COMIC_SCROLL_AMOUNT = 96;
    /**
     * Passed as the position argument (16) for key presses in comic page view, swipes and flings,
     * and also used as the per-event distanceY threshold in onScroll.
     */
    private static final int PAGE_MOVE_AMOUNT = 0x10;

    /**
     * Multiplier in the axis-dominance tests. With 1000, updateDistance picks the X axis whenever
     * |dx|*1000 >= |dy|; for example dx=1, dy=500 gives 1000 >= 500, so even a tiny horizontal
     * component wins.
     */
    public static final int ADJUST_SCROLL_DISTANCE = 1000;
    /**
     * Percentage used when a magnify rate is 0 (updateScreenSize) or negative
     * (getScrollViewLayoutParams), meaning the book's own display size unscaled.
     */
    private static final int DEFAULT_MAGNIFY = 100;

    /**
     * Contents paths ending with this suffix skip the book-info lookup and always get the full
     * display size.
     */
    public static final String ZBK_EXTENSION = ".zbk";
    /**
     * Maximum number of characters (255) the search input field accepts, enforced by an
     * InputFilter.LengthFilter.
     */
    public static final int MAX_SEARCH_LENGTH = 0xFF;

    /**
     * Set once by the constructor, which rejects null.
     */
    private Context mContext = null;
    /**
     * Core engine instance. It is recreated by each initializeXmdfCore, and destroyAll sets it
     * back to null.
     */
    private BookView mBookView = null;
    /**
     * Last bookmark returned by closing a book; destroyAll returns it even when no book was open
     * or the core is already gone.
     */
    private BookMark mBookMark = null;
    /**
     * Created on the thread that constructs this object; it runs mKeyRunnable and is handed to the
     * draw, decoder and timer helpers.
     */
    private final Handler mHandler = new Handler();
    /**
     * The decoder, timer, vibrator, media listener and draw helpers are created only while null,
     * so they survive destroyAll and are reattached to every new BookView.
     */
    private XmdfImageDecoder mXmdfImageDecoder = null;
    private XmdfTimer mXmdfTimer = null;
    private VibrationListenerImpl mVibrator = null;
    private MediaListenerImpl mMediaListenerImp = null;
    private XmdfDraw mXmdfDraw = null;
    /**
     * Target view whose layout params are resized to the computed book size and which receives the
     * key listener.
     */
    private XmdfPager mPagerLayout = null;

    /**
     * Built lazily by getSearchEditText and reused; only its text and input type change between
     * searches.
     */
    private ImeEditText mSearchEditText = null;
    /**
     * Both dialogs are created on first need and reused for the lifetime of this object.
     */
    private Dialog mInputDialog = null;
    private Dialog mNotSearchResultDialog = null;

    private OnRequestResourceListener mOnRequestResourceListener = null;
    private OnRequestBackLightListener mBackLightListener = null;
    private ScrollSurface.OnSizeChangedListener mOnSizeChangedListener = null;
    private GestureDetector.OnGestureListener mOnGestrueListener = null;
    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = null;
    private OnXmdfCoreStateListener mOnXmdfCoreListener = null;
    private OnXmdfExceptionListener mOnXmdfExceptionListener = null;
    private OnShowDialogListener mOnShowInputDialogListener = null;
    /**
     * Holds what is needed to reopen the current book. bookOpen replaces it, startSelectMode and
     * destroyAll update it, and resumeBookView replays it after the core was destroyed.
     */
    private BookData mRestoreBookData;

    private OnPageChangedListener mOnPageChangedListener = null;

    /**
     * Latest key code and repeat flag stored by onKey for mKeyRunnable; since pending runs are
     * removed before posting, only the most recent key is pressed.
     */
    private int mKeyCode = -1;
    private boolean mIsKeyRepeat = false;
    /**
     * Set while a drag is moving the character-selection pointer; cleared on the next touch up
     * unless the selection end is being released.
     */
    private boolean mIsScroll = false;
    /**
     * Cleared when a drag already stepped lines or comic pages, so the fling that ends the same
     * gesture is ignored once; touch down and that ignored fling both set it back to true.
     */
    private boolean mIsEnableFling = true;
    /**
     * Set by a long press in character-select mode so that following moves drag the selection
     * pointer.
     */
    private boolean mIsLongToutch = false;
    /**
     * Marks a pointer press made in character-select onDown that onSingleTapUp must release.
     */
    private boolean mIsTouchDown = false;
    /**
     * Host switch checked by isFontSizeChangable before the book's own fontSizeAvailable flag.
     */
    private boolean mIsEnableFontSizeChange = true;
    /**
     * When true, setFontInfo also resizes the pager, canvas and window to the new magnify rate.
     */
    private boolean mIsSyncDisplayMagnify = false;

    /**
     * Running drag totals along the dominant axis. The other axis is zeroed on each update, and
     * both are reset on touch up or cancel.
     */
    private float mDistanceX = 0.0f;
    private float mDistanceY = 0.0f;
    /**
     * Set after one comic step so the rest of the same drag cannot step again; cleared on touch up
     * or cancel.
     */
    private boolean mDisableMove = false;
    /**
     * mIsScaling stays true after a zoom so one-finger drags pan; mIsPinchDetecting is true only
     * between onScaleBegin and onScaleEnd; mScaleSize is the cumulative zoom, kept at 1.0 or above
     * by scale().
     */
    private boolean mIsScaling = false;
    private boolean mIsPinchDetecting = false;
    private float mScaleSize = 1.0f;
    /**
     * Display size in pixels, read by initializeDefaultDisplaySize. Both fields stay 0 until
     * initializeApp or updateScreenSize runs, and they cap every computed pager size.
     */
    private int mDefaultDisplayWidth;
    private int mDefaultDisplayHeight;

    /**
     * Tap-scroll modes for notifyTouchXmdf: 0 never scrolls, ENABLE_TAP_SCROLL_DEPEND presses left
     * when the font direction flag is true, and any other non-zero value presses down.
     */
    private static final int DISABLE_TAP_SCROLL = 0;
    private static final int ENABLE_TAP_SCROLL_DEPEND = 1;
    private static final int ENABLE_TAP_SCROLL_PORTRAIT = 2;
    /**
     * When true, taps on areas without an event never scroll, whatever mode decisionTapEvent
     * chose.
     */
    private boolean mDisableTapScrollForce = false;

    /**
     * In text flows a drag only steps lines once the finger has been down at least this many
     * milliseconds.
     */
    private static final int SCROLL_DURATION = 300;

    /**
     * The exception listener may be null, in which case caught exceptions are rethrown by
     * onXmdfException.
     */
    public XmdfUIBase(Context context, XmdfPager pagerLayout, OnXmdfExceptionListener listener)
        throws NullPointerException {
        if (context == null || pagerLayout == null) {
            throw new NullPointerException();
        }
        mContext = context;
        mPagerLayout = pagerLayout;
        mOnXmdfExceptionListener = listener;
    }

    /**
     * Falls back to the context itself as the exception listener when it implements
     * OnXmdfExceptionListener, for example an Activity.
     */
    public XmdfUIBase(Context context, XmdfPager pagerLayout) {
        this(context, pagerLayout, null);
        if (context instanceof OnXmdfExceptionListener) {
            mOnXmdfExceptionListener = (OnXmdfExceptionListener)context;
        }
    }

    /**
     * Must run before any size computation, because it fills the display-size fields that
     * getScrollViewLayoutParams uses as defaults and upper bounds.
     */
    public void initializeApp() {
        mPagerLayout.setOnKeyListener(mOnKeyListener);
        mPagerLayout.setXmdfExceptionListener(mOnXmdfExceptionListener);

        initializeDefaultDisplaySize(mContext);
    }

    /**
     * Always creates a fresh BookView but reuses helpers that already exist, then wires every
     * helper and listener into it. The first call dereferences mOnRequestResourceListener, so that
     * listener must already be set or a NullPointerException is thrown.
     */
    public void initializeXmdfCore() {
        mBookView = new BookView();

        // Created only once, so later cores reuse the draw object constructed with the first
        // BookView and handler.
        if (mXmdfDraw == null)
            mXmdfDraw = new XmdfDraw(mContext, mBookView, mPagerLayout, mHandler, mOnXmdfExceptionListener);

        if (mXmdfImageDecoder == null)
            mXmdfImageDecoder = new XmdfImageDecoder(mHandler, mOnXmdfExceptionListener);

        if (mXmdfTimer == null)
            mXmdfTimer = new XmdfTimer(mHandler, mOnXmdfExceptionListener);

        mBookView.setDrawClass(mXmdfDraw);
        mBookView.setXmdfImageDecoder(mXmdfImageDecoder);
        mBookView.setXmdfTimer(mXmdfTimer);
        mBookView.setImageUpdateListener(mXmdfDraw);

        // Resource IDs are read only when the media listener is first created; changing the
        // resource listener later does not update them.
        if (mMediaListenerImp == null) {
            mMediaListenerImp = new MediaListenerImpl(mContext);
            mMediaListenerImp.setExceptionDialogResourceID(
                    mOnRequestResourceListener.getExceptionDialogButtonResource(),
                    mOnRequestResourceListener.getExceptionDialogMessageResource());
            mMediaListenerImp.setSoftGuideKeyResourceID(
                    mOnRequestResourceListener.getMovieStopResource(),
                    mOnRequestResourceListener.getMovieRestartResource(),
                    mOnRequestResourceListener.getMovieStopIcon(),
                    mOnRequestResourceListener.getMovieRestartIcon());
        }

        mBookView.setMediaControlCommandListener(mMediaListenerImp);
        mBookView.setKeyControlListener(mKeyControlListener);

        if (mVibrator == null) {
            mVibrator = new VibrationListenerImpl((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE));
        }

        mBookView.setVibrationRequestListener(mVibrator);
        mBookView.setIndicatorEventListener(mIndicatorEventListener);
        // A backlight listener is attached only if one was set before this call.
        if(mBackLightListener != null) {
            mBookView.setBackLightRequestListener(mBackLightListener.getBackLightListener());
        }

        // Points the core at the application's private files directory.
        mBookView.setActiveObject(mContext.getFilesDir().getPath());
    }

    /**
     * Has no effect before initializeXmdfCore has created the decoder.
     */
    public void setOnAsyncDecodeRequestListener(XmdfImageDecoder.OnAsyncDecodeRequestListener listener) {
        if (mXmdfImageDecoder != null) {
            mXmdfImageDecoder.setOnAsyncDecodeRequestListener(listener);
        }
    }

    public void setEnableFontSizeChange(boolean isEnableFontSizeChange) {
        mIsEnableFontSizeChange = isEnableFontSizeChange;
    }

    public void setDisableTapScrollForce(boolean disable){
        mDisableTapScrollForce = disable;
    }

    /**
     * Also adopts the listener as the double-tap listener when it implements that interface, and
     * clears any earlier one otherwise. In the built-in gesture callbacks the external listener
     * runs first, and returning true skips the built-in handling.
     */
    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mOnGestrueListener = listener;
        mOnDoubleTapListener = null;

        if (listener instanceof GestureDetector.OnDoubleTapListener)
            mOnDoubleTapListener = (GestureDetector.OnDoubleTapListener)listener;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        mOnScaleGestureListener = listener;
    }

    public void setOnXmdfCoreStateListenter(OnXmdfCoreStateListener listener) {
        mOnXmdfCoreListener = listener;
    }

    public void setOnRequestResourceListener(OnRequestResourceListener listener) {
        mOnRequestResourceListener = listener;
    }

    public void setBackLightListener(OnRequestBackLightListener listener) {
        mBackLightListener = listener;
    }


    public void setOnSizeChangedListener(ScrollSurface.OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    public void setOnShowInputDialogListener(OnShowDialogListener listener) {
        mOnShowInputDialogListener = listener;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListener = listener;
    }

    public Dialog getInputDialog() {
        return mInputDialog;
    }

    /**
     * Returns false when the dialog was never created.
     */
    public boolean isInputDialogShowing() {
        return mInputDialog != null ? mInputDialog.isShowing() : false;
    }

    public Dialog getNotSearchResultDialog() {
        return mNotSearchResultDialog;
    }

    public boolean isNotSearchResultDialogShowing() {
        return mNotSearchResultDialog != null ? mNotSearchResultDialog.isShowing() : false;
    }

    /**
     * Has two paths. With no core it rebuilds everything and reopens the book and its last screen
     * from mRestoreBookData. With a paused core it resumes the core, reloads the media volume and
     * restarts playback. A running core is left untouched.
     */
    public void resumeBookView() {
        if (mBookView == null) {
            initializeXmdfCore();
            bookOpenFromRestoreData(mRestoreBookData);
        }
        else if (mBookView.pauseCheck()) {
            mBookView.resume();
            mMediaListenerImp.getMediaManager().reloadVolume();
            mMediaListenerImp.getMediaManager().restart();
        }
    }

    /**
     * Requires initializeXmdfCore to have run once, because the media listener is created there.
     */
    public MediaManager getMediaManager() {
        return mMediaListenerImp.getMediaManager();
    }

    /**
     * Pauses only a running core so the media manager is not paused twice.
     */
    public void pauseBookView() {
        if (mBookView != null && !mBookView.pauseCheck()) {
            mBookView.pause();
            mMediaListenerImp.getMediaManager().pause();
        }
    }

    /**
     * Captures the status before closing and stores it with the closing bookmark in
     * mRestoreBookData, so resumeBookView can reopen the same screen. The core is then destroyed
     * and set to null, and the draw bitmap and decoder are released. When no book was open, the
     * previously stored bookmark is returned.
     */
    public BookMark destroyAll() {
        if (mBookView == null)
            return mBookMark;

        int status = getBookViewStatus();
        if (isOpenBook()) {
            mBookMark = mBookView.close();
            if (mRestoreBookData != null) {
                mRestoreBookData.setStatus(status);
                mRestoreBookData.setBookMark(mBookMark);
            }
        }
        mBookView.destroy();
        mBookView = null;
        mXmdfDraw.releaseBitmap();
        mXmdfImageDecoder.destroy();

        return mBookMark;
    }

    /**
     * Writes nothing to the bundle and returns false; reopening after destroyAll relies on the
     * in-memory mRestoreBookData instead.
     */
    public boolean saveBookData(Bundle outState) {
        return false;
    }

    public boolean restoreBookOpen(Bundle savedInstanceState) {
        return false;
    }

    public void setSyncDisplayMagnify(boolean isEnable) {
        mIsSyncDisplayMagnify = isEnable;
    }

    /**
     * Reads the stored magnify rate from the database configuration and resizes the pager for the
     * given book before it is opened.
     */
    public void setDefaultScreenSize(String contentsPath) {
        long magnifyRate = DaoFactory.getInstance(mContext).getBookConfig().read(T_BookConfig.KEY_MAGNIFY);
        updateScreenSize(contentsPath, magnifyRate);
    }

    /**
     * A case-sensitive suffix test; a null path throws NullPointerException.
     */
    public static boolean checkZBKFile(String contentsPath) {
        return contentsPath.endsWith(ZBK_EXTENSION);
    }

    /**
     * Returns true only when the core reports ACTIVE_STATUS_NOT_ACTIVE, and in that case pauses
     * the core and media if they are running; otherwise the menu is refused.
     */
    public boolean onPrepareOptionsMenu() {
        if (mBookView == null || mBookView.getActiveStatus() != XmdfViewer.ACTIVE_STATUS_NOT_ACTIVE) {
            return false;
        }

        if (!mBookView.pauseCheck()) {
            mBookView.pause();
            mMediaListenerImp.getMediaManager().pause();
        }

        return true;
    }

    /**
     * Resumes the core and media after the menu closes, except on the book-info and index screens,
     * which stay paused.
     */
    public void onOptionsMenuClosed() {
        if (mBookView == null) {
            return;
        }

        int status = getBookViewStatus();
        if (mBookView.pauseCheck() && status != XmdfViewer.STATUS_BOOKINFO && status != XmdfViewer.STATUS_INDEX) {
            mBookView.resume();
            mMediaListenerImp.getMediaManager().restart();
        }
    }

    public void setInputDialogTextFocus() {
        if (mSearchEditText != null) {
            mSearchEditText.requestFocus();
        }
    }

    public int getAllCellCount() {
        if (mBookView == null) {
            return -1;
        }
        return mBookView.getAllCellCount();
    }

    public int getCurrentCellNumber() {
        if (mBookView == null) {
            return -1;
        }
        return mBookView.getCurrentCellNumber();
    }

    public int getCurrentRate() {
        if (mBookView == null) {
            return -1;
        }
        return mBookView.getCurrentRate();
    }

    public BookConfig getBookConfig() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getBookConfig();
    }

    public BookMark getBookMark() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getBookMark();
    }

    /**
     * Starts from the full display size and switches to the book-specific size only when a font
     * info and a recorded open book both exist.
     */
    public RelativeLayout.LayoutParams getScrollViewLayoutParams() {
        RelativeLayout.LayoutParams resultParams = new RelativeLayout.LayoutParams(mDefaultDisplayWidth, mDefaultDisplayHeight);

        FontInfo fontInfo = getFontInfo();
        if (fontInfo != null && mRestoreBookData != null) {
            resultParams = getScrollViewLayoutParams(mRestoreBookData.getContentsPath(), fontInfo.getMagnifyRate());
        }

        return resultParams;
    }

    public FontInfo getFontInfo() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getFontInfo();
    }

    /**
     * With sync enabled it first resizes the pager from the core's magnify rate. Then, if the new
     * font info carries a magnify rate, it resizes the drawing canvas and the core window to the
     * same width and height. That path reads mRestoreBookData, so a book must have been opened
     * through bookOpen.
     */
    public void setFontInfo(FontInfo fontInfo) {
        if (mBookView == null) {
            return;
        }

        // 表示倍率の反映
        mBookView.setFontInfo(fontInfo);

        if (mIsSyncDisplayMagnify) {
            reloadScreenSize();

            FontInfo newFontInfo = getFontInfo();

            if (newFontInfo != null && fontInfo.isSetMagnifyRate()) {
                RelativeLayout.LayoutParams resultParams = getScrollViewLayoutParams(mRestoreBookData.getContentsPath(), newFontInfo.getMagnifyRate());
                mXmdfDraw.reloadCanvasSizeBySize(resultParams.width, resultParams.height);
                mBookView.setWindowRect( new Rect(0, 0, resultParams.width, resultParams.height) );
            }
        }
    }

    /**
     * Acts only on the normal reading screen, and compares the status before and after so the
     * state listener is told only about a real change.
     */
    public void openPageView() {
        if (mBookView == null || isShowingBook() == false) {
            return;
        }

        int currentStatus = getBookViewStatus();
        getComicController().openPageView();
        checkCoreStateChange(currentStatus);
    }

    public ComicController getComicController() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getComicController();
    }

    public PageController getPageController() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getPageController();
    }

    public KeyController getKeyController() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getKeyController();
    }

    public PointerController getPointerController() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getPoinerController();
    }

    /**
     * Negative coordinates are clamped to 0 in the caller's Point itself; for example (-5, 12)
     * becomes (0, 12) before it reaches the core.
     */
    public void releasePointer(Point point) {
        if (mBookView == null) {
            return;
        }

        if (point.x < 0) {
            point.x = 0;
        }

        if (point.y < 0) {
            point.y = 0;
        }

        mBookView.getPoinerController().releasePointer(point);
    }

    /**
     * Returns null for .zbk files and when no core exists, which makes getScrollViewLayoutParams
     * keep the full display size.
     */
    public SimpleBookInfo getSimpleBookInfo(String contentsPath) {
        if (mBookView == null || checkZBKFile(contentsPath)) {
            return null;
        }

        return mBookView.getSimpleBookInfo(contentsPath);
    }

    public void redraw() {
        if (mBookView == null) {
            return;
        }

        mBookView.redraw();
    }

    /**
     * The table of contents is laid out in a rectangle the size of the canvas returned by
     * getForwardCanvas(0, 0, false); status before and after are compared for the listener.
     */
    public void openTableOfContents() {
        if (mBookView == null || isShowingBook() == false) {
            return;
        }

        int currentStatus = getBookViewStatus();
        Canvas canvas = mXmdfDraw.getForwardCanvas(0, 0, false);
        mBookView.openTableOfContents(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
        checkCoreStateChange(currentStatus);
    }

    public List<BookMark> getTableOfContentsList() {
        if (mBookView == null || !isShowingBook()) {
            return null;
        }

        return mBookView.getTableOfContentsList();
    }

    /**
     * Selection is allowed only on the reading screen of a body or word flow. Pager scrolling is
     * turned off first, and the max length and mode are recorded so bookOpenFromRestoreData can
     * re-enter selection after a rebuild.
     */
    public void startSelectMode(int maxLength, int mode) {
        if (mBookView == null || !isShowingBook() || !isDisplayFlowBodyOrWord()) {
            return;
        }

        int currentStatus = getBookViewStatus();
        mPagerLayout.setScrollable(false);
        mBookView.startSelectMode(maxLength, mode);
        if (mRestoreBookData != null) {
            mRestoreBookData.setSelectMaxLength(maxLength);
            mRestoreBookData.setSelectMode(mode);
        }
        checkCoreStateChange(currentStatus);
    }

    public void openBookInfo() {
        if (mBookView == null || isShowingBook() == false) {
            return;
        }

        int currentStatus = getBookViewStatus();
        Canvas canvas = mXmdfDraw.getForwardCanvas(0, 0, false);
        mBookView.openBookInfo(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
        checkCoreStateChange(currentStatus);
    }

    /**
     * Returns silently without a core. It clears the restore data before opening, so a throwing
     * open leaves none. Font settings come from the database, and the canvas is requested at the
     * computed book size. The restore data is rebuilt only after open succeeds and records the
     * bookmark passed in, not the position reached later.
     */
    public void bookOpen(String contentsPath, String password, BookMark bookMark, int openType)
        throws IllegalArgumentException, IllegalStateException, SecurityException, RuntimeException {
        if (mBookView == null) {
            return;
        }

        mRestoreBookData = null;
        FontInfo fontInfo = DaoFactory.getInstance(mContext).getBookConfig().read();

        RelativeLayout.LayoutParams resultParams = getScrollViewLayoutParams(contentsPath, fontInfo.getMagnifyRate());
        int Width = resultParams.width;
        int Height = resultParams.height;

        Canvas canvas = mXmdfDraw.getForwardCanvas(Width, Height, true);
        mBookView.open(contentsPath, password, bookMark, fontInfo, canvas, new Rect(0, 0, canvas.getWidth(),
                        canvas.getHeight()), openType);

        // 開いている本の情報の記録
        mRestoreBookData = new BookData();
        mRestoreBookData.setBookMark(bookMark);
        mRestoreBookData.setContentsPath(contentsPath);
        mRestoreBookData.setPassword(password);
        mRestoreBookData.setOpenType(openType);
    }

    /**
     * Returns 0 without a core.
     */
    public int getBookViewStatus() {
        if (mBookView == null) {
            return 0;
        }
        return mBookView.getStatus();
    }

    /**
     * Returns 0 without a core, which makes every isDisplayFlow test below false.
     */
    public int getActiveContentsInfo() {
        if (mBookView == null) {
            return 0;
        }

        getBookViewStatus();

        return mBookView.getActiveContentsInfo();
    }

    public boolean isOpenBook() {
        return getBookViewStatus() != XmdfViewer.STATUS_NOT_OPEN;
    }

    public boolean isShowingBook() {
        return getBookViewStatus() == XmdfViewer.STATUS_OPENED;
    }

    public boolean isShowingComicPage() {
        return getBookViewStatus() == XmdfViewer.STATUS_COMIC_PAGEVIEW;
    }

    public boolean isShowingComicKoma() {
        return isDisplayFlowComic() && isShowingBook();
    }

    public boolean isDisplayFlowBodyOrWord() {
        return isDisplayFlowBodyOrWord(getActiveContentsInfo());
    }

    /**
     * Bit 0x01 or bit 0x20 marks a body or word flow; for example 0x21 and 0x20 both give true,
     * while 0x04 gives false.
     */
    public boolean isDisplayFlowBodyOrWord(int contentInfo) {
        return (contentInfo & 0x01) == 0x01 ||
               (contentInfo & 0x20) == 0x20;
    }

    public boolean isDisplayFlowComic() {
        return isDisplayFlowComic(getActiveContentsInfo());
    }

    /**
     * Bit 0x04 marks a comic flow.
     */
    public boolean isDisplayFlowComic(int contentInfo) {
        return (contentInfo & 0x04) == 0x04;
    }

    public boolean isDisplayFlowSearch() {
        return isDisplayFlowSearch(getActiveContentsInfo());
    }

    /**
     * Bit 0x02 marks a search flow.
     */
    public boolean isDisplayFlowSearch(int contentInfo) {
        return (contentInfo & 0x02) == 0x02;
    }

    /**
     * Bit 0x08 of the active contents info.
     */
    public boolean isComicOnly() {
        return (getActiveContentsInfo() & 0x08) == 0x08;
    }

    /**
     * Text flows need the reading screen and either topOfBookAvailable or endOfBookAvailable.
     * Comic flows always allow jumping, without the reading-screen check.
     */
    public boolean isEnablePageJump() {
        boolean result = false;

        if (isShowingBook() && isDisplayFlowBodyOrWord()) {
            BookConfig config = getBookConfig();
            if (config.topOfBookAvailable || config.endOfBookAvailable) {
                result = true;
            }
        } else if (isDisplayFlowComic()) {
            result = true;
        }

        return result;
    }

    /**
     * False without a core, when disabled by the host, off the reading screen or on the
     * search-result screen; otherwise the book configuration decides.
     */
    public boolean isFontSizeChangable() {
        if (mBookView == null || !mIsEnableFontSizeChange || !isShowingBook() ||
                getBookViewStatus() == XmdfViewer.STATUS_SEARCH_RESULT) {
            return false;
        }

        return getBookConfig().fontSizeAvailable;
    }

    /**
     * True on the book-info, index and search-result screens, and while reading a search flow. On
     * these screens vertical drags and flings become up and down key presses.
     */
    private boolean isPressKeyScrollable() {
        int currentStatus = getBookViewStatus();
        return currentStatus == XmdfViewer.STATUS_BOOKINFO || currentStatus == XmdfViewer.STATUS_INDEX ||
               currentStatus == XmdfViewer.STATUS_SEARCH_RESULT || isShowingBook() && isDisplayFlowSearch();
    }

    /**
     * Select status 2 is the value callCoreStateChangeListener reports as STATE_AREA_COPY_END.
     */
    public boolean isCharSelectingEnd() {
        if (mBookView == null || getBookViewStatus() != XmdfViewer.STATUS_CHAR_SELECT || mBookView.getSelectStatus() != 2) {
            return false;
        }

        return true;
    }

    /**
     * Select status 1 is the value callCoreStateChangeListener reports as STATE_AREA_COPY_START.
     */
    public boolean isCharSelectingStart() {
        if (mBookView == null || getBookViewStatus() != XmdfViewer.STATUS_CHAR_SELECT || mBookView.getSelectStatus() != 1) {
            return false;
        }

        return true;
    }

    /**
     * Picks the dominant axis with X favoured by adjustX and zeroes the other total. A delta with
     * the same sign as the running total is added; any other delta restarts the total. For
     * example, total 20 with delta 15 gives 35, while delta -5 gives -5. When both deltas are 0,
     * the X branch is taken.
     */
    private void updateDistance(float distanceX, float distanceY, int adjustX) {
        if (Math.abs(distanceX) * adjustX < Math.abs(distanceY)) {
            mDistanceX = 0.0f;
            if (checkAddDistance(mDistanceY, distanceY)) {
                mDistanceY += distanceY;
            }
            else {
                mDistanceY = distanceY;
            }
        }
        else {
            mDistanceY = 0.0f;
            if (checkAddDistance(mDistanceX, distanceX)) {
                mDistanceX += distanceX;
            }
            else {
                mDistanceX = distanceX;
            }
        }
    }

    /**
     * The mirror of updateDistance with the multiplier on Y, so vertical wins ties: dx=0 and dy=0
     * take the Y branch, and only a drag with dy=0 and dx non-zero picks X.
     */
    private void updateVerticalDistance(float distanceX, float distanceY, int adjustY) {
        if (Math.abs(distanceX) <= Math.abs(distanceY * adjustY)) {
            mDistanceX = 0.0f;
            if (checkAddDistance(mDistanceY, distanceY)) {
                mDistanceY += distanceY;
            }
            else {
                mDistanceY = distanceY;
            }
        }
        else {
            mDistanceY = 0.0f;
            if (checkAddDistance(mDistanceX, distanceX)) {
                mDistanceX += distanceX;
            }
            else {
                mDistanceX = distanceX;
            }
        }
    }

    /**
     * Returns false when the total is 0 or when the signs differ, so the first delta of a drag
     * replaces the total instead of adding to it.
     */
    private boolean checkAddDistance(float totalDistance, float distance) {
        boolean ret = false;

        if (totalDistance < 0.0f) {
            if (distance < 0.0f) {
                ret = true;
            }
        }
        else if (totalDistance > 0.0f) {
            if (distance > 0.0f) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Steps nothing until SCROLL_DURATION has passed since the finger went down. When the font
     * direction flag is true the horizontal total drives the steps, otherwise the vertical one.
     */
    private void textLineScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if(SystemClock.uptimeMillis() - event1.getDownTime() >= SCROLL_DURATION){
            if (getFontInfo().getDirection()) {
                verticalTextLineScroll();
            } else {
                horizontalTextLineScroll();
            }
        }
    }

    /**
     * Steps at most one line per scroll event and keeps the remainder. For example, mDistanceX =
     * 70 presses right once and leaves 38, and the next event can step again. Any step also
     * cancels the fling that ends the drag.
     */
    private void verticalTextLineScroll() {
        if (Math.abs(mDistanceX) >= TEXT_SCROLL_AMOUNT) {
            mIsEnableFling = false;

            if (mDistanceX > 0.0f) {
                mDistanceX -= TEXT_SCROLL_AMOUNT;
                mBookView.getKeyController().pressRightKey(false, false, 0);
            }
            else {
                mDistanceX += TEXT_SCROLL_AMOUNT;
                mBookView.getKeyController().pressLeftKey(false, false, 0);
            }
        }
    }

    /**
     * The vertical counterpart: a positive total, meaning a drag upward since GestureDetector
     * reports previous minus current, presses down and keeps the remainder.
     */
    private void horizontalTextLineScroll() {
        if (Math.abs(mDistanceY) >= TEXT_SCROLL_AMOUNT) {
            mIsEnableFling = false;

            if (mDistanceY > 0.0f) {
                mDistanceY -= TEXT_SCROLL_AMOUNT;
                mBookView.getKeyController().pressDownKey(false, false, 0);
            }
            else {
                mDistanceY += TEXT_SCROLL_AMOUNT;
                mBookView.getKeyController().pressUpKey(false, false, 0);
            }
        }
    }

    /**
     * Reopens the book, then re-enters the recorded secondary screen; a recorded reading status
     * needs no extra step. Any exception from reopening is swallowed and reported as false.
     */
    private boolean bookOpenFromRestoreData(BookData restoreBookData) {
        try{
            if(restoreBookData != null){
                bookOpen(
                    restoreBookData.getContentsPath(),
                    restoreBookData.getPassword(),
                    restoreBookData.getBookMark(),
                    restoreBookData.getOpenType());

                switch(restoreBookData.getStatus()){
                    case XmdfViewer.STATUS_INDEX:
                        openTableOfContents();
                        break;
                    case XmdfViewer.STATUS_BOOKINFO:
                        openBookInfo();
                        break;
                    case XmdfViewer.STATUS_COMIC_PAGEVIEW:
                        openPageView();
                        break;
                    case XmdfViewer.STATUS_CHAR_SELECT:
                        startSelectMode(restoreBookData.getSelectMaxLength(), restoreBookData.getSelectMode());
                        break;
                }

                return true;
            }
        }catch (Exception e) {
            // ブックデータの復元に失敗した場合はなにもせずfalseを返す
        }

        return false;
    }

    /**
     * Touches at negative coordinates are ignored. The pointer moves only in comic page view or
     * character selection.
     */
    private void startScroll(MotionEvent event) {
        if (event.getY() < 0 || event.getX() < 0) {
            return;
        }

        Point p = new Point((int)event.getX(), (int)event.getY());

        if (isShowingComicPage() || getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT) {
            mBookView.getPoinerController().movePointer(p);
        }
    }

    /**
     * In comic page view the key carries the 16-unit position; elsewhere it carries 0. Enter is
     * followed by a status comparison for the listener.
     */
    private void pressKey(int keyCode, boolean isLongKey) {
        if (mBookView == null)
            return;

        int position = 0;
        if (isShowingComicPage()) {
            position = PAGE_MOVE_AMOUNT;
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            int oldStatus = getBookViewStatus();
            mBookView.getKeyController().pressEnterKey();
            checkCoreStateChange(oldStatus);
            if (mBookView.pauseCheck()) {
                mBookView.resume(); //Enterキーによりpause状態に遷移する場合があるのでここでresumeする
            }
            break;
        // The page animation is set only on the reading screen and only when the font direction
        // flag is true; the unbraced if covers just the next line.
        case KeyEvent.KEYCODE_DPAD_UP:
            if (isShowingBook() && getFontInfo().getDirection())
            mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_RIGHT);

            mBookView.getKeyController().pressUpKey(isLongKey, true, position);
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (isShowingBook() && getFontInfo().getDirection())
            mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_LEFT);

            mBookView.getKeyController().pressDownKey(isLongKey, true, position);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // コミック表示のときは左キーをDownとして扱う
            if (isDisplayFlowComic()) {
                mBookView.getKeyController().pressDownKey(isLongKey, true, position);
            } else {
                // Left and right animate only when the font direction flag is false, the opposite
                // of the up and down keys.
                if (isShowingBook() && !getFontInfo().getDirection()) {
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_TOP);
                }
                mBookView.getKeyController().pressLeftKey(isLongKey, true, position);
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // コミック表示のときは右キーをUpとして扱う
            if (isDisplayFlowComic()) {
                mBookView.getKeyController().pressUpKey(isLongKey, true, position);
            } else {
                if (isShowingBook() && !getFontInfo().getDirection()) {
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_BOTTOM);
                }
                mBookView.getKeyController().pressRightKey(isLongKey, true, position);
            }
            break;
        default:
            break;
        }

        // Every key ends by restoring ANIMATION_NON, so a direction animation set above applies to
        // that single press only.
        mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_NON);
    }

    /**
     * Any non-zero repeat count marks an auto-repeated press, which pressKey forwards as
     * isLongKey.
     */
    private boolean isKeyRepeat(KeyEvent event) {
        return event.getRepeatCount() != 0;
    }

    /**
     * Builds the field only once, with hint, single line and length filter, so the context passed
     * on later calls is ignored. Text and input type are replaced on every call.
     */
    private ImeEditText getSearchEditText(Context context, String string, int inputType) {
        if (mSearchEditText == null) {
            mSearchEditText = new ImeEditText(context);

            if (mOnRequestResourceListener != null) {
                mSearchEditText.setHint(mOnRequestResourceListener.getSearhHintResource());
            }
            mSearchEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            mSearchEditText.setSingleLine();
            mSearchEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(MAX_SEARCH_LENGTH)
            });
        }

        mSearchEditText.setText(string);
        mSearchEditText.setInputType(inputType);

        return mSearchEditText;
    }

    /**
     * Returns a new listener on each call. It forwards scroll metrics to the draw object and then
     * reports the current status to the state listener even if it did not change.
     */
    private ScrollUpdateListener getUpdateScrollListener() {
        return new ScrollUpdateListener() {

            @Override
            public void updateScroll(int nextDots, int prevDots, boolean direction, boolean nextOverFlow,
                boolean prevOverFlow, int status, int activeContentInfo) {
                if (mBookView == null) {
                    return;
                }

                mXmdfDraw.updateScroll(nextDots, prevDots, direction, nextOverFlow, prevOverFlow, status,
                    activeContentInfo);
                callCoreStateChangeListener();
            }

        };
    }

    /**
     * Notifies the state listener only when the status differs from the value passed in.
     */
    private void checkCoreStateChange(int oldState) {
        int nextStatus = getBookViewStatus();
        if (oldState != nextStatus) {
            callCoreStateChangeListener();
        }
    }

    /**
     * Core statuses not listed here, and selection statuses other than 1 and 2, produce no
     * callback.
     */
    private void callCoreStateChangeListener() {
        if (mOnXmdfCoreListener == null) {
            return;
        }

        int currentStatus = getBookViewStatus();
        switch (currentStatus) {
        case XmdfViewer.STATUS_OPENED:
            mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_OPENED, mBookView.getFocusedEventKind() == 0 ? false : true);
            break;
        case XmdfViewer.STATUS_CHAR_SELECT:
            int selectStatus = mBookView.getSelectStatus();
            if (selectStatus == 1) {
                mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_AREA_COPY_START, false);
            }
            else if (selectStatus == 2) {
                mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_AREA_COPY_END, false);
            }
            break;
        case XmdfViewer.STATUS_SEARCH_RESULT:
            mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_SEARCH_RESULT, false);
            break;
        case XmdfViewer.STATUS_COMIC_PAGEVIEW:
            mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_COMIC_PAGE, false);
            break;
        case XmdfViewer.STATUS_INDEX:
            mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_INDEX, false);
            break;
        case XmdfViewer.STATUS_BOOKINFO:
            mOnXmdfCoreListener.onChange(OnXmdfCoreStateListener.STATE_BOOKINFO, false);
            break;
        }
    }

    /**
     * Five sizes: the first three are raw integers, and the last two go through
     * FontInfoDef.FloatToInt. The same array is passed as both lists.
     */
    public static LtxFontSizeDataInfo getFontSizeList() {
        LtxFontSizeInfo fontInfo1 = new LtxFontSizeInfo(10, 10);
        LtxFontSizeInfo fontInfo2 = new LtxFontSizeInfo(20, 20);
        LtxFontSizeInfo fontInfo3 = new LtxFontSizeInfo(25, 25);
        LtxFontSizeInfo fontInfo4 = new LtxFontSizeInfo(FontInfoDef.FloatToInt(32.0f), FontInfoDef.FloatToInt(32.0f));
        LtxFontSizeInfo fontInfo5 = new LtxFontSizeInfo(FontInfoDef.FloatToInt(255.0f), FontInfoDef.FloatToInt(255.0f));

        LtxFontSizeInfo[] allList = {
            fontInfo1, fontInfo2, fontInfo3, fontInfo4, fontInfo5
        };

        return new LtxFontSizeDataInfo(allList, allList);
    }

    /**
     * A single character pitch of 1.
     */
    public static LtxCharPitchDataInfo getCharPitchList() {
        int pitch = 1;

        int[] allPitchList = {
            pitch
        };

        return new LtxCharPitchDataInfo(allPitchList);
    }

    /**
     * A single margin set built from the values 20, 20, 30, 30.
     */
    public static LtxMarginDataInfo getMarginList() {
        LtxMarginSizeInfo margin = new LtxMarginSizeInfo(20, 20, 30, 30);

        LtxMarginSizeInfo[] allMargin = {
            margin
        };

        return new LtxMarginDataInfo(allMargin);
    }

    /**
     * A single line-pitch entry of 2 by 2.
     */
    public static LtxLinePitchDataInfo getLinePitchList() {
        LtxLinePitchSizeInfo linePitch = new LtxLinePitchSizeInfo(2, 2);

        LtxLinePitchSizeInfo[] allLinePitch = {
            linePitch
        };

        return new LtxLinePitchDataInfo(allLinePitch);
    }

    /**
     * Bits are tested in priority order 0x08, 0x01, 0x02, 0x04, so the first match wins. For
     * example 0x06 yields a visible-password text type because 0x02 is checked before 0x04. A
     * value with none of these bits gives TYPE_NULL.
     */
    public static int getInputType(short inputType) {
        int inputtype = InputType.TYPE_NULL;

        if ((inputType & 0x08) == 0x08) {
            inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC;
        }
        else if ((inputType & 0x01) == 0x01) {
            inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC;
        }
        else if ((inputType & 0x02) == 0x02) {
            inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        else if ((inputType & 0x04) == 0x04) {
            inputtype = InputType.TYPE_CLASS_NUMBER;
        }

        return inputtype;
    }

    /**
     * With no listener the exception is rethrown as an unchecked RuntimeException whose cause is
     * the original, so it still surfaces on the calling thread.
     */
    public static void onXmdfException(Exception e, OnXmdfExceptionListener listener) {
        if (listener == null) {
            RuntimeException r = new RuntimeException();
            r.initCause(e);
            throw r;
        }

        listener.onXmdfException(e);
    }

    /**
     * Reads mRestoreBookData, so it needs a book opened through bookOpen.
     */
    private void reloadScreenSize() {
        FontInfo fontinfo = getFontInfo();

        if (fontinfo != null) { 
            updateScreenSize(mRestoreBookData.getContentsPath(), fontinfo.getMagnifyRate());
        }
    }

    /**
     * A rate of 0 becomes 100. The display size is re-read because rotation may have changed it,
     * and layout params are replaced only when width or height differ, so an unchanged size causes
     * no relayout.
     */
    private void updateScreenSize(String contentsPath, long magnfyRate) {
        if(magnfyRate == 0) {
            magnfyRate = DEFAULT_MAGNIFY;            
        }

        initializeDefaultDisplaySize(mContext);

        RelativeLayout.LayoutParams resultParams = getScrollViewLayoutParams(contentsPath, magnfyRate);

        ViewGroup.LayoutParams originalParams = mPagerLayout.getLayoutParams();

        if (originalParams.width != resultParams.width ||
                originalParams.height != resultParams.height) {
            mPagerLayout.setLayoutParams(resultParams);
            mPagerLayout.invalidate();
            mPagerLayout.requestLayout();
        }
    }

    /**
     * Starts centred at the full display size. It then scales the book's requested display size by
     * rate/100 with integer truncation and clamps each axis to the display. For example, a 480x800
     * book at rate 150 wants 720x1200, which fits a 1080x1920 display as is; on a 720x1280 display
     * it also fits. A zero result on either axis keeps the display size.
     */
    private RelativeLayout.LayoutParams getScrollViewLayoutParams(String contentsPath, long magnfyRate) {

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        param.addRule(RelativeLayout.CENTER_IN_PARENT);

        param.width = mDefaultDisplayWidth;
        param.height = mDefaultDisplayHeight;

        if (checkZBKFile(contentsPath)) {
            return param;
        }

        SimpleBookInfo book = getSimpleBookInfo(contentsPath);

        if (book != null) {
            if (magnfyRate < 0) {
                magnfyRate = DEFAULT_MAGNIFY;
            }
    
            int RequestWidth = book.getDisplaySizeX();
            int RequestHeight = book.getDisplaySizeY();
    
            int targetWidth = (int)(RequestWidth * magnfyRate / 100);
            int targetHeight = (int)(RequestHeight * magnfyRate / 100);
    
            if (targetWidth != 0 && targetHeight != 0) {
    
                if (targetWidth <= mDefaultDisplayWidth) {
                    param.width = targetWidth;
                }
                else {
                    param.width = mDefaultDisplayWidth;
                }
    
                if (targetHeight <= mDefaultDisplayHeight) {
                    param.height = targetHeight;
                }
                else {
                    param.height = mDefaultDisplayHeight;
                }
            }
        }

        return param;
    }

    /**
     * Each helper is released only if it exists, so this is callable before initializeXmdfCore.
     */
    public void releaseMemory() {
        if (mXmdfImageDecoder != null) {
            mXmdfImageDecoder.releaseMemory();
        }
        if (mXmdfDraw != null) {         
            mXmdfDraw.releaseMemory();
        }
        if (mMediaListenerImp != null) {
            mMediaListenerImp.getMediaManager().release();
        }
    }

    /**
     * Returns to 1x with zero offsets and leaves scaling mode, so touches reach the normal reading
     * logic again.
     */
    private void resetScale() {
        mIsScaling = false;
        mScaleSize = 1.0f;
        mXmdfDraw.setScale(mScaleSize);
        mXmdfDraw.setOffsetX(0.0f);
        mXmdfDraw.setOffsetY(0.0f);
        redraw();
    }

    private boolean isRigihtEdge() {
        return false;
    }

    private boolean isLeftEdge() {
        return false;
    }

    /**
     * Clamps the horizontal start into 0 to width*scale - width. For a 1000-pixel canvas at scale
     * 2 the range is 0 to 1000, and at scale 1 it collapses to 0.
     */
    private float filterStartX(float startX) {
        Canvas canvas = mXmdfDraw.getForwardCanvas(0, 0, false);
        int drawWidth = canvas.getWidth();
        float xLimit = drawWidth * mScaleSize - drawWidth;
        float result = startX;

        if (result < 0) {
            result = 0.0f;
        }

        if (result > xLimit) {
            result = xLimit;
        }

        return result;
    }

    /**
     * The vertical counterpart, using the canvas height in place of the width.
     */
    private float filterStartY(float startY) {
        Canvas canvas = mXmdfDraw.getForwardCanvas(0, 0, false);
        int drawHeight = canvas.getHeight();
        float yLimit = drawHeight * mScaleSize - drawHeight;
        float result = startY;

        if (result < 0) {
            result = 0.0f;
        }

        if (result > yLimit) {
            result = yLimit;
        }

        return result;
    }

    /**
     * Entering scaling makes the touch listener treat later drags as panning.
     */
    private boolean startScaling() {

        mIsScaling = true;

        return true;
    }

    /**
     * The zoom multiplies the cumulative scale. The new start is x*f - x - offset*f, so the point
     * under (x, y) stays under it when content is drawn at scale plus offset. For example, a
     * double tap at x=300 from scale 1 and offset 0 with f=2 gives start 300, scale 2 and offset
     * -300, and 300*2 - 300 = 300. Scales at or below 1 snap back to 1 with zero offsets. Offsets
     * are stored negated.
     */
    private boolean scale(float scaleFactor, float x, float y) {

        mScaleSize *= scaleFactor;

        float startX = x * scaleFactor - x - mXmdfDraw.getOffsetX() * scaleFactor;
        float startY = y * scaleFactor - y - mXmdfDraw.getOffsetY() * scaleFactor;

        if (mScaleSize <= 1.0f) {
            mScaleSize = 1.0f;
            startX = 0.0f;
            startY = 0.0f;
        }
        else {
            startX = filterStartX(startX);
            startY = filterStartY(startY);
        }

        mXmdfDraw.setScale(mScaleSize);
        mXmdfDraw.setOffsetX(-startX);
        mXmdfDraw.setOffsetY(-startY);
        redraw();

        Log.d("PUBLIS", "onScaleEnd() scaleFactor=" + scaleFactor + " mScale=" + mScaleSize + " startX=" + startX + " startY=" + startY + " x=" + x + " y=" + y + " mXmdfDraw.getStartX()=" + mXmdfDraw.getOffsetX() + " mXmdfDraw.getStartY()=" + mXmdfDraw.getOffsetY());


        return true;
    }

    /**
     * Moves the stored start by the drag delta and clamps each axis. The view stays put only when
     * both axes were clamped, and one clamped axis still lets the other move. For example, on a
     * 1000-pixel canvas at scale 2, a start of 990 with dx=30 is clamped to 1000.
     */
    private boolean scrollScaling(float dx, float dy) {
        float startX = -mXmdfDraw.getOffsetX() + dx;
        float startY = -mXmdfDraw.getOffsetY() + dy;

        float fStartX = filterStartX(startX);
        float fStartY = filterStartY(startY);

        // 両方向とも範囲外の場合は移動しない
        if (fStartX != startX && fStartY != startY) {
            return false;
        }

        mXmdfDraw.setOffsetX(-fStartX);
        mXmdfDraw.setOffsetY(-fStartY);
        redraw();

        return true;
    }

    /**
     * Reads the current default display's full size in pixels, which changes with rotation.
     */
    private void initializeDefaultDisplaySize(Context ctx) {
        WindowManager windowMgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        mDefaultDisplayWidth = display.getWidth();
        mDefaultDisplayHeight = display.getHeight();
    }

    /**
     * Refreshes the draw scroll state only when a core and draw exist and a book is open;
     * exceptions go to the exception listener.
     */
    private final ScrollSurface.OnSizeChangedListener mOnScrollLayoutSizeChangedListener = new ScrollSurface.OnSizeChangedListener() {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            try {
                if (mBookView == null || mXmdfDraw == null || !isOpenBook()) {
                    return;
                }

                mXmdfDraw.updateScroll();
            }
            catch (Exception e) {
                onXmdfException(e, mOnXmdfExceptionListener);
            }
        }
    };

    /**
     * Up and cancel reset the drag totals before any check, even without a core. While a pinch is
     * running every event is consumed. While zoomed, moves pan by the distance since the last
     * point. After up or cancel the -1 values mark that no previous point exists, so the next move
     * only records its position. Otherwise the code handles the end of character-selection drags.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        private float mLastX;
        private float mLastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mIsEnableFling = true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                mDistanceX = 0.0f;
                mDistanceY = 0.0f;
                mDisableMove = false;
            }
            try {
                if (mBookView == null) {
                    return false;
                }

                if(mIsPinchDetecting) {
                    return true; 
                } else if (mIsScaling) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mLastX = event.getX();
                        mLastY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (mLastX != -1 && mLastY != -1) {
                            float dx = mLastX - event.getX();
                            float dy = mLastY - event.getY();

                            scrollScaling(dx, dy);
                        }
                        mLastX = event.getX();
                        mLastY = event.getY();
                        return true;
                    } else {
                        mLastX = -1;
                        mLastY = -1;
                    }
                    return true;
                } else {
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_NON);

                    // While the selection end is active and the pen key status is set, touches are
                    // consumed here.
                    if (isCharSelectingEnd() && mBookView.getPoinerController().getPenKeyStatus()) {
                        return true;
                    }

                    int action = event.getAction();

                    // On lifting after a selection drag or long press, the selection end is
                    // released at the lift point. Any other lift just clears the two flags.
                    if (mIsScroll || mIsLongToutch) {
                        if (action == MotionEvent.ACTION_UP) {
                            if (isCharSelectingEnd()) {
                                Point p = new Point((int)event.getX(), (int)event.getY());
                                releasePointer(p);
                                return false;
                            }
                            mIsScroll = false;
                            mIsLongToutch = false;
                            return true;
                        } else if (mIsLongToutch && action == MotionEvent.ACTION_MOVE) {
                            mIsScroll = true;
                            startScroll(event);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                onXmdfException(e, mOnXmdfExceptionListener);
            }

            return false;
        }
    };

    /**
     * Each callback first offers the event to the external gesture listener; a true return from it
     * skips the built-in handling below.
     */
    private final GestureDetector.SimpleOnGestureListener mXmdfUiBaseGestureDetector = new GestureDetector.SimpleOnGestureListener() {
        // In comic page view the pointer is pressed at the touch point. In character selection the
        // pen key status is cleared first, the press is marked for onSingleTapUp and the listener
        // is notified. With a core present, it returns true.
        @Override
        public boolean onDown(MotionEvent e) {
            if (mBookView == null) {
                return false;
            }

            if (mOnGestrueListener != null && mOnGestrueListener.onDown(e)) {
                return true;
            }

            Point p = new Point((int)e.getX(), (int)e.getY());
            if (isShowingComicPage()) {
                mBookView.getPoinerController().pressPointer(p);
            } else if (getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT) {
                if (mBookView.getPoinerController().getPenKeyStatus()) {
                    mBookView.getPoinerController().changePenKeyStatus(false);
                }
                mIsTouchDown = true;
                mBookView.getPoinerController().pressPointer(p);
                callCoreStateChangeListener();
            }

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mOnGestrueListener != null) {
                mOnGestrueListener.onShowPress(e);
            }        
        }

        // Releases the pointer pressed by a character-select onDown; other taps are left to
        // onSingleTapConfirmed.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mBookView == null) {
                return false;
            }

            if (mOnGestrueListener != null && mOnGestrueListener.onSingleTapUp(e)) {
                return true;
            }

            if (mIsTouchDown) {
                Point p = new Point((int)e.getX(), (int)e.getY());
                releasePointer(p);
                mIsTouchDown = false;
                return true;
            }

            return false;
        }

        // Drag totals are updated before the external listener runs, so they stay current even
        // when it consumes the event. GestureDetector reports distance as previous minus current
        // position. The handling that follows depends on the core status and content flow.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mBookView == null) {
                return false;
            }

            if(mIsScaling) {
                return true;
            }

            if (isShowingBook() && isDisplayFlowBodyOrWord()) {
                if (getFontInfo().getDirection()) {
                    updateDistance(distanceX, distanceY, ADJUST_SCROLL_DISTANCE);
                }
                else {
                    updateVerticalDistance(distanceX, distanceY, ADJUST_SCROLL_DISTANCE);
                }
            }
            else if (isDisplayFlowComic()) {
                updateDistance(distanceX, distanceY, ADJUST_SCROLL_DISTANCE);
            }
            else {
                mDistanceX = 0.0f;
                mDistanceY = 0.0f;
            }

            if (mDisableMove || mOnGestrueListener != null && mOnGestrueListener.onScroll(e1, e2, distanceX, distanceY)) {
                return true;
            }

            if (getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT) {
                mIsScroll = true;

                startScroll(e2);
                callCoreStateChangeListener();
                return true;
            } else if (isPressKeyScrollable()) {
                // On key-scrollable screens a single event beyond 16 pixels presses once; for
                // example distanceY = 20 presses down, -20 presses up, and 10 does nothing.
                if (Math.abs(distanceX) <= Math.abs(distanceY * ADJUST_SCROLL_DISTANCE)) {
                    if (distanceY < -PAGE_MOVE_AMOUNT) {
                        mBookView.getKeyController().pressUpKey(false, true, PAGE_MOVE_AMOUNT);
                        return true;
                    }
                    else if (distanceY > PAGE_MOVE_AMOUNT) {
                        mBookView.getKeyController().pressDownKey(false, true, PAGE_MOVE_AMOUNT);
                        return true;
                    }
                }
            } else if (isDisplayFlowComic()) {
                // In comic flows one 96-pixel step is taken per drag, because mDisableMove then
                // short-circuits the rest of the gesture until touch up.
                if (Math.abs(mDistanceX) >= COMIC_SCROLL_AMOUNT) {
                    mIsEnableFling = false; //flingを無効にする

                    if (mDistanceX > 0.0f) {
                        mDistanceX -= COMIC_SCROLL_AMOUNT;
                        mBookView.getKeyController().pressUpKey(false, true, 0);
                    }
                    else {
                        mDistanceX += COMIC_SCROLL_AMOUNT;
                        mBookView.getKeyController().pressDownKey(false, true, 0);
                    }
                    mDisableMove = true;
                }
                return true;
            } else if (isShowingBook() && isDisplayFlowBodyOrWord()) {
                textLineScroll(e1, e2, distanceX, distanceY);
                return true;
            }

            // Reached when no case claimed the drag; the pointer is moved only in comic page view
            // or selection.
            startScroll(e2);

            return false;
        }

        // The external listener is notified without a return value, and the long-press flag is set
        // only in character selection.
        @Override
        public void onLongPress(MotionEvent e) {
            if (mBookView == null) {
                return;
            }

            if (mOnGestrueListener != null) {
                mOnGestrueListener.onLongPress(e);
            }

            if (getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT) {
                mIsLongToutch = true;
            }
        }

        // On key-scrollable screens it presses |velocityY|/100 times, rounded up by the float loop
        // bound. For example velocityY = 250 gives 2.5 and three presses, and 0 gives none. A
        // positive velocityY presses up. The fling is consumed even when it was mostly horizontal.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mBookView == null) {
                return false;
            }

            if (mOnGestrueListener != null && mOnGestrueListener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }

            if (isPressKeyScrollable()) {
                float _absvelocityY = Math.abs(velocityY / 100);

                if (Math.abs(velocityX) <= Math.abs(velocityY) * ADJUST_SCROLL_DISTANCE) {

                    if (0.0f < velocityY) {
                        for (int i = 0; i < _absvelocityY; i++) {
                            mBookView.getKeyController().pressUpKey(false, true, PAGE_MOVE_AMOUNT);
                        }
                    } else {
                        for (int i = 0; i < _absvelocityY; i++) {
                            mBookView.getKeyController().pressDownKey(false, true, PAGE_MOVE_AMOUNT);
                        }
                    }

                }
                return true;
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mBookView == null) {
                return false;
            }

            if (mOnDoubleTapListener != null && mOnDoubleTapListener.onSingleTapConfirmed(e)) {
                return true;
            }

            return decisionTapEvent(e);
        }

        // Toggles zoom: a zoomed view resets, otherwise it zooms 2x around the tap point.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mBookView == null) {
                return false;
            }

            if (mOnDoubleTapListener != null && mOnDoubleTapListener.onDoubleTap(e)) {
                return true;
            }

            if(mIsScaling) {
                resetScale();
            } else {
                startScaling();
                scale(2.0f, e.getX(), e.getY());
            }

            return true;
        }

        /**
         * Tap動作の判定を行い次のアクションを決定します.<br>
         * @param e Tap動作のイベント
         */
        private boolean decisionTapEvent(MotionEvent e) {

            // On the reading screen, body, word and search flows tap-scroll by text direction, and
            // comic flows never tap-scroll. The search-result and index screens never tap-scroll.
            // Other statuses and flows are not consumed.
            if (mBookView == null) {
                return false;
            }

            int status = mBookView.getStatus();
            switch (status) {
                case XmdfViewer.STATUS_OPENED:
                    int type = getActiveContentsInfo();
                    //本文、または検索章の場合
                    if (isDisplayFlowBodyOrWord(type)
                            || isDisplayFlowSearch(type)) {
                        notifyTouchXmdf(e, ENABLE_TAP_SCROLL_DEPEND);
                        return true;
                    } else if (isDisplayFlowComic(type)) {
                        notifyTouchXmdf(e, DISABLE_TAP_SCROLL);
                        return true;
                    }
                    break;
                case XmdfViewer.STATUS_SEARCH_RESULT:
                case XmdfViewer.STATUS_INDEX:
                    notifyTouchXmdf(e, DISABLE_TAP_SCROLL);
                    return true;
            }
            return false;
        }

        /**
         * Xmdf向けのTouchイベントの通知を行います.<br>
         * @param e
         * Tap動作の座標を渡します.
         * @param needTapScroll
         * タップスクロールの種別を指定します.
         *  <br>0をセットした場合はタップスクロールは実行されません
         */
        private void notifyTouchXmdf(MotionEvent e, int needTapScroll) {
            // A tap on an event area focuses it first when unselected and then releases the
            // pointer there, resuming the core if the event paused it. A tap elsewhere scrolls
            // unless disabled.
            Point p = new Point((int)e.getX(), (int)e.getY());
            PointerController ctrl = mBookView.getPoinerController();
            PointerStatusInfo info = ctrl.getPointerStatus(p);
            //イベントあり
            if (info.getEvent()) {
                //イベント未選択
                if (!info.getEventSelected()) {
                    ctrl.setFocus(p);
                    releasePointer(p);
                    if (mBookView.pauseCheck()) {
                        mBookView.resume();
                    }
                } else {
                    releasePointer(p);
                    if (mBookView.pauseCheck()) {
                        mBookView.resume();
                    }
                }
                //イベントなし
            } else {
                //通常スクロール
                if (needTapScroll != 0 && !mDisableTapScrollForce) {
                    if (getFontInfo().getDirection() && needTapScroll == ENABLE_TAP_SCROLL_DEPEND) {
                        mBookView.getKeyController().pressLeftKey(false, true, 0);
                    } else {
                        mBookView.getKeyController().pressDownKey(false, true, 0);
                    }
                }
            }
        }
    };

    /**
     * onScaleBegin marks both flags so the touch listener consumes events during the pinch.
     * onScaleEnd clears only the pinch flag, leaving scaling on so later drags pan unless the zoom
     * fell back to 1x.
     */
    private final ScaleGestureDetector.OnScaleGestureListener mXmdfUiBaseScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mBookView == null) {
                return;
            }

            Log.d("PUBLIS", "onScaleEnd() detector.getScaleFactor()=" +detector.getScaleFactor());
            mIsPinchDetecting = false;
            if(mScaleSize <= 1.0f) {
                resetScale();
            } else {
                redraw();
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (mBookView == null) {
                return false;
            }

            startScaling();
            mIsPinchDetecting = true;

            return true;
        }

        // Per-step factors outside 0.5 to 2.0 are dropped but still reported as handled; for
        // example a jump of 2.5 in one step is ignored.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mBookView == null){
                return false;
            }

            if (detector.getScaleFactor() < 0.5f || 2.0f < detector.getScaleFactor()) {
                return true;
            }
            scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    };

    /**
     * Runs on mHandler with the latest stored key, so key handling leaves the listener call;
     * exceptions go to the exception listener.
     */
    private final Runnable mKeyRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                pressKey(mKeyCode, mIsKeyRepeat);
            }
            catch (Exception e) {
                onXmdfException(e, mOnXmdfExceptionListener);
            }
        }

    };

    private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        // DEL, ENTER and DPAD_CENTER act on key up, and every other key on key down. So an ENTER
        // down is ignored while its up is handled, and held DPAD keys act on each repeated down.
        private boolean isDispatchKeyEvent(KeyEvent event) {
            int action = event.getAction();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (action == KeyEvent.ACTION_UP)
                        return true;
                    break;
                default:
                    if (action == KeyEvent.ACTION_DOWN)
                        return true;
                    break;
            }
            return false;
        }

        // Every key first clears the page animation, and nothing is handled while no book is open.
        // Only BACK, DEL and SPACE can return true; deferred DPAD and Enter presses leave the
        // result false.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;

            try {
                if (mBookView == null)
                    return false;

                mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_NON);

                if (!isDispatchKeyEvent(event)) {
                    return false;
                }

                if (mBookView.getStatus() == XmdfViewer.STATUS_NOT_OPEN) {
                    return false;
                }

                BookConfig config = null;
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // A pending key run is removed before posting, so a burst of repeats queues at
                    // most one press.
                    if (event.isAltPressed() || event.isShiftPressed() || event.isSymPressed()) {
                        // 修飾付はコアに渡さない
                        break;
                    }

                    mKeyCode = keyCode;
                    mIsKeyRepeat = isKeyRepeat(event);
                    mHandler.removeCallbacks(mKeyRunnable);
                    mHandler.post(mKeyRunnable);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // On the reading screen a book configuration is present and BACK is not
                    // consumed. On other screens it sends the clear key, reports the status change
                    // and resumes a paused core.
                    if (isShowingBook()) {
                        config = mBookView.getBookConfig();
                    }

                    if (config != null) {
                        Log.d("xmdfKey", "back_false");
                        break;
                    }

                    int oldStatus = getBookViewStatus();
                    mBookView.getKeyController().pressClearKey();
                    checkCoreStateChange(oldStatus);
                    resumeBookView();

                    result = true;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    if (isShowingBook()) {
                        config = mBookView.getBookConfig();
                    }

                    // DEL goes back in history only on the reading screen when the book allows it.
                    if (config != null && config.historyBackwardAvailable) {
                        getPageController().prevHistory();
                        result = true;
                    }
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    // SPACE pages forward, or backward with Shift, only in body or word flows on
                    // the reading screen.
                    if (isShowingBook() && isDisplayFlowBodyOrWord()) {
                        if (event.isShiftPressed()) {
                            getKeyController().pressPageUpKey(false, true);
                        }
                        else {
                            getKeyController().pressPageDownKey(false, true);
                        }
                        result = true;
                    }
                    break;
                }
            }
            catch (Exception e) {
                onXmdfException(e, mOnXmdfExceptionListener);
            }

            return result;
        }

    };

    /**
     * A fling right after a drag that already stepped is swallowed once. Otherwise page keys move
     * by 16 only outside zoom, selection and comic flows. The fling must also be a non-scroll
     * fling that is either a set-back while scrolling is enabled or any fling while scrolling is
     * disabled.
     */
    private final ScrollLayout.OnFlingListener mOnFlingListener = new ScrollLayout.OnFlingListener() {

        @Override
        public void onFling(boolean isScroll, boolean isSetBack, boolean isEnableScroll, byte direction,
            byte comicdirectin) {
            if (mBookView == null) {
                return;
            }

            if (!mIsEnableFling) {
                mIsEnableFling = true;
            }
            else if (!mIsScaling && getBookViewStatus() != XmdfViewer.STATUS_CHAR_SELECT && !isDisplayFlowComic() && !isScroll &&
                (isSetBack && isEnableScroll || !isEnableScroll)) {

                // The direction-to-key and animation pairs match pressKey: down with FROM_LEFT, right
                // with FROM_BOTTOM, up with FROM_RIGHT and left with FROM_TOP; ANIMATION_NON is
                // restored after the key.
                switch (direction) {
                case ScrollLayout.FLING_LEFT:
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_LEFT);

                    mBookView.getKeyController().pressDownKey(false, true, PAGE_MOVE_AMOUNT);
                    break;
                case ScrollLayout.FLING_DOWN:
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_BOTTOM);

                    mBookView.getKeyController().pressRightKey(false, true, PAGE_MOVE_AMOUNT);
                    break;
                case ScrollLayout.FLING_RIGHT:
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_RIGHT);

                    mBookView.getKeyController().pressUpKey(false, true, PAGE_MOVE_AMOUNT);
                    break;
                case ScrollLayout.FLING_UP:
                    mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_FROM_TOP);

                    mBookView.getKeyController().pressLeftKey(false, true, PAGE_MOVE_AMOUNT);
                    break;
                }

                mXmdfDraw.setAnimation(ScrollLayout.ANIMATION_NON);
            }
        }

    };

    /**
     * Request flag bits are checked in the order 0x800 dial, 0x1000 send-to, 0x400 browser, 0x100
     * input dialog and 0x10000 copy, so only the first match acts. The contents string serves as
     * the URI, URL, initial text or copied text. Exceptions go to the exception listener, and the
     * method always returns 0.
     */
    private final KeyControlListener mKeyControlListener = new KeyControlListener() {

        @Override
        public int enterKeyPressed(EventExecInfo event) {
            long requestFlag = event.getEventExecType();

            try {
                Intent intent = new Intent();
                if ( (requestFlag & 0x800L) == 0x800L) {
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse( event.getContentsString() ));
                    mContext.startActivity(intent);
                }
                else if ( (requestFlag & 0x1000L) == 0x1000L) {
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse( event.getContentsString() ));
                    mContext.startActivity(intent);
                }
                else if ( (requestFlag & 0x400L) == 0x400L) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("useExtInterface", true);
                    // The browser is started with a bundle whose boolean useExtInterface is true.
                    BrowserStarter.startDefaultBrowser(mContext, event.getContentsString(), bundle);
                }
                else if ( (requestFlag & 0x100L) == 0x100L) {
                    String txt = event.getContentsString();
                    short inputType = event.getInputType();
                    int inputtype = 0;

                    // Bits 0x08 and 0x01 get a plain text class here instead of the phonetic
                    // variation getInputType would give; other bits follow getInputType.
                    if ( (inputType & 0x08) == 0x08 ||
                         (inputType & 0x01) == 0x01) {
                        inputtype = InputType.TYPE_CLASS_TEXT;
                    }
                    else {
                        inputtype = getInputType(inputType);
                    }

                    // The field is built with the application context, while the dialog below uses
                    // mContext.
                    getSearchEditText(mContext.getApplicationContext(), txt, inputtype);

                    // Without a resource listener the input dialog is never created or shown.
                    if (mOnRequestResourceListener != null) {
                        if (mInputDialog == null) {
                            mInputDialog = DialogUtil.createInputDialog(mContext, mSearchEditText, mSearchEditTextOnClickListener,
                                android.R.string.ok, android.R.string.cancel);
                        }

                        if (mOnShowInputDialogListener != null) {
                            mOnShowInputDialogListener.showInputDialogListener(mInputDialog);
                        }
                        else {
                            mInputDialog.show();
                        }
                    }
                }
                else if ( (requestFlag & 0x10000L) == 0x10000L) {
                    checkCoreStateChange(6);

                    // An empty contents string copies nothing, and the notice dialog needs the
                    // resource listener for its message.
                    if (event.getContentsString().length() != 0) {
                        ClipboardManager clipboardManager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText( event.getContentsString() );
                        if (mOnRequestResourceListener != null) {
                            DialogUtil.showNotifyDialog(mContext, mOnRequestResourceListener.getTextCopyResource());
                        }
                    }
                }

            } catch (Exception e) {
                onXmdfException(e, mOnXmdfExceptionListener);
            }

            return 0;
        }
    };

    /**
     * Only the positive button searches, starting at offset 0. A failed search shows the no-result
     * dialog when resources are available, and the status is compared afterwards because a
     * successful search can change the core screen.
     */
    private final DialogInterface.OnClickListener mSearchEditTextOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (mBookView == null || which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }

                int oldStatus = getBookViewStatus();

                if (!mBookView.searchIndex(mSearchEditText.getText().toString(), 0) && mOnRequestResourceListener != null) {
                    if (mNotSearchResultDialog == null) {
                        mNotSearchResultDialog = DialogUtil.createErrorDialog(mContext, mOnRequestResourceListener.getNotSearchResultListener(), null, android.R.string.ok);
                    }

                    if (mOnShowInputDialogListener != null) {
                        mOnShowInputDialogListener.showNotSearchResultDialogListener(mNotSearchResultDialog);
                    }
                    else {
                        mNotSearchResultDialog.show();
                    }
                }

                checkCoreStateChange(oldStatus);
            }
            catch (Exception e) {
                onXmdfException(e, mOnXmdfExceptionListener);
            }    
        }

    };


    /**
     * A flag bit that is clear means the edge is reached. For example turnPageStatus 0x08 gives
     * reachedHighest true and reachedLowest false, while 0 gives both true.
     */
    private final IndicatorEventListener mIndicatorEventListener = new IndicatorEventListener() {

        @Override
        public void updateIndicator(int percent, int curCellIdx, int allCellNum, int turnPageStatus) {
            if (mOnPageChangedListener != null) {
                boolean isFirst = false;
                if( (turnPageStatus & 0x04) == 0 ){
                    isFirst = true;
                }

                boolean isLast = false;
                if( (turnPageStatus & 0x08) == 0 ){
                    isLast = true;
                }

                mOnPageChangedListener.onPageChanged(percent, curCellIdx, isFirst, isLast);
            }
        }

    };
}
