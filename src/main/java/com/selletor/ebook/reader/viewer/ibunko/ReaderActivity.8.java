package com.selletor.ebook.reader.viewer.ibunko;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.PhysicalDirection;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.TextToSpeechManager;
import com.talbeza.android.util.ToshibaTtsUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MenuInformationLib;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.common.ActivityOrientationController;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observer;

@SuppressWarnings("deprecation")
public class ReaderActivity extends CustomActivity implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnClickListener,
        OutOfMemoryErrorHandler
{
    private MenuInformationLib lib;
    private ActivityOrientationController mActivityOrientationController;
    private ViewAnimator mBottomAnimator;
    private MGPurchaseContentsManager mCmgr;
    private Observer mContentsListReceivedEndDialogObserver;
    private Observer mContentsListReceivedPrepareNextObserver;
    private Observer mContentsListReceivedTextToSpeechObserver;
    private Observer mContentsStatusObserver;
    private Observer mDlObserver;
    private MGDialogManager mDlgmgr;
    private MGDownloadServiceManager mDlsmgr;
    private volatile int mLastPage;
    private Observer mListRecevePriceButtonObserver;
    private Observer mListReceveVisibilityObserver;
    private BookInfo.PageDirection mPageDirection;
    private RelativeLayout mReadingControl;
    private BroadcastReceiver mReceiver;
    private SeekBar mSeekBar2;
    private SyncManager mSyncManager;
    private Observer mSyncManagerObserver;
    private TextToSpeechManager mTextToSpeechManager;
    private ViewAnimator mTopAnimator;

    // 自動読み上げモード状態記録用
    private boolean mAutoTextToSpeechMode = false;
    // PDF暗号化コンテンツ復号用ハンドラインスタンス
    private PdfContentsDecryptHandler mPDFContentsDecryptThreadHandler = null;

    // ツールバー表示／非表示
    private WindowManager mWm = null;
    // Windowマネージャ表示設定パラメータオブジェクト
    private WindowManager.LayoutParams mWmp = new WindowManager.LayoutParams();

    // ページ表示／シークバー自動非表示用ハンドラ
    private final Handler mAutoSeekBarHidingHandler = new Handler();
    // リーディングコントロール表示／非表示状態記憶用
    private boolean isDisplayReadingControl = false;

    private Context mContext;
    // 本のデータ描画用オブジェクト
    private PublisPageView mPageView;

    private volatile boolean mIsLookInside;
    private PublisPreferenceManager mPrefManager;

    private CancellableThread mLinkCheckThread;
    // メニューコントローラ
    private ReaderMenuGenerator mMenuController;

    private final Observer mObserver;

    private Runnable mRunnableCloseMenu;
    /**
     * 表示している本が縦書きかどうか
     *
     * @return 縦書きの場合にtrueを返す。本が表示されていない場合もtrueを返す。
     */
    public boolean isHorizontalPagePageProgression() {
        // With no page view the result is true.
        if (mPageView != null) {
            return mPageView.getPageProgressionDirection().isHorizontal();
        } else {
            return true; // mPageView=nullの場合はとりあえず縦書きと言うことにしておく
        }
    }

    /**
     * ページめくりアニメーションが有効かどうかを取得する
     *
     * @return アニメーションが有効な場合はtrue
     */
    private boolean isPageMoveAnimationEnabled() {
        // Only SLIDE and CURL count as animated. mPageView must be non-null.
        PageView.AnimationType animationType = mPageView.getAnimationType();
        boolean isEnable = false;
        switch (animationType) {
            case SLIDE:
            case CURL:
                isEnable = true;
                break;
            default:
                break;
        }

        return isEnable;
    }

    private boolean isMigitoji() {
        // True only for TO_RIGHT. A null direction gives false.
        return mPageDirection == BookInfo.PageDirection.TO_RIGHT;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        boolean result = true;
        // A paused viewer consumes the tap and does nothing.
        if (isPaused()) {
            // Viewerが一時停止状態の場合は、この後の処理を一切行わず、このイベントを無視する
            return result;
        }
        // タップした場所にリンクが存在するか確認
        final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);

        // Without BookInfo the tap is reported as not consumed.
        if (null == bookInfo) {
            Log.e("PUBLIS", "ReaderActivity:onSingleTapConfirmed() bookInfo is null");
            return false;
        }
        performSingleTapEvent(e, bookInfo);

        return result;
    }


    private void performSingleTapEvent(final MotionEvent e, final BookInfo bookInfo) {
        if (mLinkCheckThread != null) {
            mLinkCheckThread.cancel();
        }
        mLinkCheckThread = new CancellableThread() {

            @Override
            public void run() {
                // The link lookup runs on the worker thread. Only the posted runnable touches the
                // views and the menu.
                final LinkTarget result = mPageView
                        .getLinkTarget(e.getX(), e.getY());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest tap acts. A newer tap cancels this thread, and the check
                        // runs here on the handler side, so a stale link lookup never turns a page
                        // or toggles the menu.
                        if (isCancelRequested()) {
                            // キャンセル要求が出されている場合は、何もしない
                            return;
                        }
                        boolean isPopupDisplaiedForSelectingText = false;
                        // A page turn is tried only when no link was hit. A turn returns at once
                        // and skips the menu toggle. A tap outside the left/right or up/down zones
                        // falls through with a null result to the link or text-selection handling.
                        if (result == null) {
                            if (mPageView
                                    .getPageProgressionDirection()
                                    .isHorizontal()) {
                                ViewerUtil.TapPageMoveDirection pageMoveDirection = ViewerUtil
                                        .computeTapPageMoveDirection(
                                                mContext, e.getX(),
                                                e.getY());
                                switch (pageMoveDirection) {
                                    case LEFT:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.LEFT,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    case RIGHT:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.RIGHT,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    default:
                                        break;
                                }
                            } else {
                                ViewerUtil.VerticalTapPageMoveDirection pageMoveDirection =
                                        ViewerUtil.computeVerticalTapPageMoveDirection(
                                                mContext, e.getX(), e.getY());
                                switch (pageMoveDirection) {
                                    case UP:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.UP,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    case DOWN:
                                        mPageView
                                                .goNeighborPage(
                                                        PhysicalDirection.DOWN,
                                                        isPageMoveAnimationEnabled());
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }

                        // EPUB and PDF taps go to link handling. Other formats try the
                        // text-selection popup. The menu is toggled unless that popup was shown.
                        if (bookInfo.isEPUBContents() || bookInfo.isPDFContents()) {
                            // リンク処理
                            doLinkAction(e, result);
                        } else {
                            // テキスト選択ポップアップ表示
                            isPopupDisplaiedForSelectingText =
                                    popTextSelector(e, result);
                        }

                        if (!isPopupDisplaiedForSelectingText){
                            // テキスト選択ポップアップ表示以外の場合はメニュー表示状態の変更を伴う
                            changeMenuState();
                        }
                    }
                });

                // The field is cleared as soon as the result is posted, before the posted work
                // runs; cancellation of an older tap relies on the isCancelRequested() check
                // inside that posted work.
                ReaderActivity.this.mLinkCheckThread = null;
            }
        };
        mLinkCheckThread.start();
    }

    private boolean changeMenuState() {
        // While a dialog manager exists, taps never change the menu, and false is returned.
        if (mDlgmgr != null) {
            // ダイアログ管理中はタップに反応しない
            return false;
        }
        // 立ち読みでない場合はメニューの表示状態を切り替える
        if (!mIsLookInside) {
            if (isDisplayingMenu()) {
                closeOptionsMenu();
                updateSeekBar();
            } else {
                this.openOptionsMenu();
                // メニュー表示中に読み上げ設定が変更されることが無い場合に、メニュー表示前のisDisplayingReadingControlの状態が、
                // メニュー表示後でも継続して使用できるケースのみに適用するコード
                // ＝＞アイコンの表示更新をシークバーのみに負わせることが出来る
                if (!isDisplayingMenu() && isDisplayingReadingControl()) {
                    showHideSeekBar();
                }
                updateSeekBar();
            }
        } else {
            // Look-inside mode never shows the options menu. The tap only toggles the bars, and a
            // hide is scheduled 5000 ms later when they are being shown.
            mReadingControl.setVisibility(View.GONE);
            mSeekBar2.setVisibility(View.GONE);
            if (isDisplayingReadingControl()) {
                mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
            } else {
                mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, 5000);
            }
            showHideSeekBar();
            updateSeekBar();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("PUBLIS", "ReaderActivity.onDestroy()");

        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The reading control is removed from the window manager only when not in look-inside
        // mode. This mirrors the only case in which this class updates it as a window view.
        if (!mIsLookInside && mReadingControl != null) {
            mWm.removeView(mReadingControl);
        }

        // A failed write is ignored so the rest of teardown still runs.
        try {
            Config.getInstance().PWrite();
        } catch (Exception e) {
        }

        if (ViewerUtil.isPDFContents()) {
            if (null != mPDFContentsDecryptThreadHandler) {
                mPDFContentsDecryptThreadHandler.requestDeleteDecryptContents();

                mPDFContentsDecryptThreadHandler = null;
            }
        }

        // finish() comes before setContents(null), so the page view stops its work before it loses
        // its contents.
        if (mPageView != null) {
            mPageView.finish(); // ページビューの処理を終了させる
            mPageView.setContents(null); // 各ビューに参照が保持されなくする（メモリ解放）
        }

        BookMarkDialog.setBookMarkManageActivityParam(null, null, null, null,
                null);
        // These managers are used without null checks, so they must all have been set before the
        // activity is destroyed.
        mDlsmgr.deleteObserver(mDlObserver);
        mCmgr.deleteObserver(mListReceveVisibilityObserver);
        mCmgr.deleteObserver(mListRecevePriceButtonObserver);
        mCmgr.deleteObserver(mContentsListReceivedEndDialogObserver);
        mCmgr.deleteObserver(mContentsListReceivedPrepareNextObserver);
        mCmgr.deleteObserver(mContentsStatusObserver);
        mCmgr.deleteObserver(mContentsListReceivedTextToSpeechObserver);
        mSyncManager.deleteObserver(mSyncManagerObserver,
                SyncConfig.SyncType.CONTENT);
        SettingViewerActivity.setActivity(null);
        mPrefManager.deleteObserver(mObserver);
        mPrefManager.clearBookInfo();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // mLastPage is volatile, so other threads see -1 after destruction.
        mLastPage = -1;

        // A pending auto-close must not run against a destroyed activity.
        mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);

        deleteTextToSpeechThreadHandler();

        deletePDFContentsDecryptThreadHandler();

    }

    /**
     * 音声合成の準備ができているかどうかを返す
     *
     * @return 音声合成の準備ができている場合はtrueを、準備が出来ていない場合はfalseを返す。
     */
    public boolean isTextToSpeechAvailable() {
        return (mTextToSpeechManager != null && mTextToSpeechManager.isAvailable());
    }

    /**
     * 音声合成の自動読み上げモードが有効になっているかどうかを返す
     *
     * @return 自動読み上げモードが有効になっている場合はtrueを、無効の場合はfalseを返す。
     */
    public boolean isAutoTextToSpeechMode() {
        return mAutoTextToSpeechMode;
    }

    public boolean showZoomDialog(float scale) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    private void requestShowMenu() {

        View view = mTopAnimator.getCurrentView();
        if (view != null) {
            // If the menu is already showing with the reading control, the 5000 ms auto-close is
            // restarted rather than the menu being reopened.
            if (isDisplayingMenu()) {
                if (isDisplayingReadingControl()) {
                    mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
                    mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, 5000);
                }
            } else {
                openOptionsMenu();
                if (!isDisplayingMenu() && isDisplayingReadingControl()) {
                    showHideSeekBar();
                }
            }
            mHandler.sendEmptyMessage(4);
        }
    }

    private void requestHideMenu() {

        // With no menu showing, hiding means toggling the reading control off, and only when it is
        // displayed.
        if (!isDisplayingMenu()) {
            if (isDisplayingReadingControl()) {
                showHideSeekBar();
            }
        } else {
            closeOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu controller is built once. Its listener recomputes the text-to-speech item on
        // every prepare.
        if (mMenuController == null) {
            mMenuController = new ReaderMenuGenerator(this, mIsLookInside);
            mMenuController.setReaderMenuListener(new ReaderMenuGenerator.ReaderMenuListener() {

                @Override
                public void onPrepareReaderMenu(Menu menu) {
                    if(menu != null) {
                        MenuItem textToSpeechItem = menu.findItem(R.id.reader_texttospeech);
                        if(textToSpeechItem != null) {
                            // The item is hidden without a TTS engine. With an engine, it is
                            // disabled when speech or the language is not ready, and otherwise
                            // shows start or stop by mode.
                            if(!ToshibaTtsUtils.isTtsInstalled(getApplicationContext())){
                                textToSpeechItem.setVisible(false);
                            } else {
                                textToSpeechItem.setVisible(true);
                                if(isTextToSpeechAvailable() && isLanguageAvailable()) {
                                    textToSpeechItem.setEnabled(true);
                                    if (isAutoTextToSpeechMode()) {
                                        textToSpeechItem.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_stop));
                                        textToSpeechItem.setTitle(getString(R.string.reader_tts_stop));
                                    } else {
                                        textToSpeechItem.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_start));
                                        textToSpeechItem.setTitle(getString(R.string.reader_tts_start));
                                    }
                                } else {
                                    textToSpeechItem.setEnabled(false);
                                    textToSpeechItem.setIcon(getResources().getDrawable(R.drawable.option_menu_icon_tts_start_disable));
                                    textToSpeechItem.setTitle(getString(R.string.reader_tts_start));
                                }
                            }
                        }
                    }
                }
            });
        }
        return mMenuController.onCreateOptionMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        super.onMenuOpened(featureId, menu);

        if (!mIsLookInside) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // メニュー項目の高さが計算されるまで最大10回待つ
                    int count = 0;
                    // This waits at most 10 × 100 ms, about one second, for the menu height. If it
                    // is still zero, the window height below becomes the full screen height.
                    while (lib.getmTotalMenuItemHeight() == 0 && count<10) {
                        try {
                            Thread.sleep(100);
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The measured height is applied on the UI thread because it resizes views and
                    // the window added for mReadingControl.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The reading control fills the screen above the menu items. For
                            // example, a screen 1280 high with 320 of menu items gives 960.
                            mWmp.height = (lib.getScreenSize().y - lib.getmTotalMenuItemHeight());

                            RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main_layout_Menu);
                            ViewGroup.LayoutParams paramMain = rlMain.getLayoutParams();
                            paramMain.height = mWmp.height;
                            rlMain.setLayoutParams(paramMain);

                            ViewGroup.LayoutParams param = mReadingControl
                                    .getLayoutParams();
                            param.height = mWmp.height;
                            mReadingControl.setLayoutParams(param);

                            mWm.updateViewLayout(mReadingControl,
                                    mWmp);
                        }
                    });
                }
            }).start();

        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!mIsLookInside) {
            mReadingControl.setVisibility(View.VISIBLE);
            mSeekBar2.setVisibility(View.VISIBLE);
        }
        if (isDisplayingReadingControl()) {
            mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
        } else {
            showHideSeekBar();
        }

        // Every prepare restarts the 5000 ms auto-close timer. A pending close is removed first
        // when the reading control is already shown.
        mAutoSeekBarHidingHandler.postDelayed(mRunnableCloseMenu, 5000);
        boolean createMenu = mMenuController.onPrepareOptionsMenu(menu);

        // The count of visible items is stored in lib before the menu opens. onMenuOpened then
        // waits until lib reports a nonzero total height.
        int mSize = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                mSize++;
            }
        }
        lib.setmTotalItem(mSize);

        return createMenu;
    }

    @Override
    // メニューが閉じたあとの処理
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if (!mIsLookInside) {
            mSeekBar2.setVisibility(View.GONE);
        }
        // After the menu closes, a displayed reading control is hidden at once and its pending
        // auto-close is dropped.
        if (isDisplayingReadingControl()) {
            mAutoSeekBarHidingHandler.removeCallbacks(mRunnableCloseMenu);
            showHideSeekBar();
        }
    }

    /**
     * Each call flips both animators and the stored state, so calls must come in pairs to keep the
     * top bar, bottom bar and flag in step.
     */
    private void showHideSeekBar() {

        mTopAnimator.showNext();
        mBottomAnimator.showNext();

        TextView date=(TextView)findViewById(R.id.datetime);

        // The clock label is refreshed on every toggle in 24-hour form, for example "09:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentDateandTime = sdf.format(new Date());

        date.setText(currentDateandTime);

        // The flag is inverted from isDisplayingReadingControl(), so it tracks the toggle just
        // made.
        if (isDisplayingReadingControl()) {
            isDisplayReadingControl = false;
        } else {
            isDisplayReadingControl = true;
        }
    }

    /**
     * 現在表示している本のOMFPageViewTypeを取得する
     *
     * @return レイアウトとサイズと開き方向の情報を纏めた種別、 表示している本がEPUBでない場合はnullを返します
     */
    private BookEPUB.OMFPageViewType getCurrentOMFPageViewType() {
        // mPageView must be non-null here. A non-EPUB book gives null.
        Book book = mPageView.getBook();
        if (!(book instanceof BookEPUB)) {
            return null;
        } else {
            BookEPUB bookEPUB = (BookEPUB) book;
            return bookEPUB.computeOMFPageViewTypeInCurrentOrientation();
        }
    }

    /**
     * 指定されたOMFPageViewTypeの開き方向を反対にした種別を取得する
     *
     * @param type
     *            元となるレイアウトとサイズ種別
     * @return レイアウトとサイズと開き方向の情報を纏めた種別
     */
    private BookEPUB.OMFPageViewType getReverseOMFPageType(
            BookEPUB.OMFPageViewType type) {
        // Reversing swaps both orientation and single/double spread: PORTRAIT_DOUBLE and
        // LANDSCAPE_SINGLE map to each other, and so do PORTRAIT_SINGLE and LANDSCAPE_DOUBLE. A
        // null input, or any other value, gives null.
        BookEPUB.OMFPageViewType reverse_type = null;
        if (type != null) {
            switch (type) {
                case PORTRAIT_DOUBLE:
                    reverse_type = BookEPUB.OMFPageViewType.LANDSCAPE_SINGLE;
                    break;
                case LANDSCAPE_SINGLE:
                    reverse_type = BookEPUB.OMFPageViewType.PORTRAIT_DOUBLE;
                    break;
                case PORTRAIT_SINGLE:
                    reverse_type = BookEPUB.OMFPageViewType.LANDSCAPE_DOUBLE;
                    break;
                case LANDSCAPE_DOUBLE:
                    reverse_type = BookEPUB.OMFPageViewType.PORTRAIT_SINGLE;
                    break;
                default:
                    Log.e("PUBLIS", "getReverseOMFPageType illegal value");
            }
        }
        return reverse_type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.reader_index:
            case R.id.reader_contents:
                showIndex();
                break;
            case R.id.reader_pages:
                showPageSwitcherDialog();
                break;
            case R.id.reader_bookmark:
                showBookMark();
                break;
            case R.id.reader_rot_ctrl:
                mActivityOrientationController.switchOrientation();
                break;
            case R.id.reader_setting:
                showSetting();
                // In normal mode the reading-control window is switched to TYPE_BASE_APPLICATION
                // while settings are shown.
                if (!mIsLookInside) {
                    mWmp.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
                    mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    mWm.updateViewLayout(mReadingControl, mWmp);

                }
                break;
            case R.id.reader_texttospeech:
                // The toggle is ignored until speech is available, so the mode never turns on
                // without an engine.
                if (!(mTextToSpeechManager != null && mTextToSpeechManager.isAvailable())) {
                    break;
                }
                mAutoTextToSpeechMode = !mAutoTextToSpeechMode;
                // Turning the mode on starts speaking the current page and takes the wake lock.
                // Turning it off stops speech and releases the lock.
                if (mAutoTextToSpeechMode) {
                    speakCurrentPage(false);
                    startWakeLock();
                } else {
                    stopTextToSpeech();
                    stopWakeLock();
                }
                break;
            default:
                break;
        }
        // This always returns false, even when an item was handled.
        return false;
    }

    private void showBookMark() {
        // Bookmarks are refused with a toast while checkPageCountIsFixed() is false.
        if (!checkPageCountIsFixed()) {
            Toast.makeText(mContext,
                    getString(R.string.bookmark_cannot_save),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        if (null == bookInfo) {
            Log.e("PUBLIS", "ReaderActivity:onOptionsItemSelected bookInfo is null");
            return;
        }
        // ブックマーク機能を呼び出す
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setClass(this, BookMarkDialog.class);
        // Any of these failures while starting the dialog goes to handleOutOfMemory and returns
        // before the force-pause flag is cleared.
        try {
            startActivityForResult(intent, 0);
        }catch(OutOfMemoryError e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        } catch(NullPointerException e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        } catch(InflateException e) {
            e.printStackTrace();
            handleOutOfMemory();
            return;
        }
        // Reached only when the bookmark activity started without error.
        setNeedForcePause(false);
    }
}
