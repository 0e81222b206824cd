/*
 * Hosts an XMDF book viewer inside an Android activity and routes nearly every call to one
 * XmdfUIBase instance. onCreate sets the order: it starts the shared engine with the heap size
 * chosen by a subclass, builds the pager view, creates XmdfUIBase around that view, registers the
 * listeners, initialises the core, and then installs a full-screen layout. onStart resumes the
 * book view. onStop either pauses the view or destroys everything, depending on whether the
 * activity is finishing and on the pause flag. onFinalizeApp closes the book, shuts the engine
 * down and detaches the listeners. The listener fields pass core events on to overridable hooks,
 * and they turn dialog requests into showDialog calls with two fixed ids, which onCreateDialog
 * maps back to dialogs held by XmdfUIBase.
 */
package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.widget.RelativeLayout;

import java.util.List;

import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.ComicController;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.PageController;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.ScrollSurface;
import jp.co.welrirel.android.xmdf.app.view.XmdfPager;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;

public abstract class AbstractXmdfActivity extends AbstractSoftGuideKeyActivity 
{
    /** 入力ダイアログのID */
    public static final int DIALOG_ID_INPUT_DIALOG                    = 2147483645;
    /** 検索結果なしダイアログのID */
    public static final int DIALOG_ID_NOT_SEARCH_RESULT_DIALOG        = 2147483644;

    /**
     * Values a subclass returns from isSetScrollLayoutView to choose whether a scroll layout is
     * set up, with or without simple book information.
     */
    public static final byte SET_SCROLL_LAYOUT_NONE                   = 0;        // スクロールレイアウトを設定しない
    public static final byte SET_SCROLL_LAYOUT_WITH_SIMPLE_BOOK_INFO  = 1;        // 簡易書籍情報付きでスクロールレイアウトを設定する

    /**
     * Built once in onCreate. The delegate methods below dereference it with no null check, so
     * they must not run before onCreate has assigned it. If XmdfAppManager.initializeAll or
     * initializePagerView throws, it stays null.
     */
    private XmdfUIBase mXmdfUiBase = null;
    /**
     * Null until destroyAll runs in onStop or onFinalizeApp. After that it holds the bookmark
     * returned when the book was closed, which getCloseBookMark exposes.
     */
    private BookMark mCloseBookMark = null; 
    /**
     * When true, onStop pauses the book while the activity is not finishing. When false, every
     * onStop destroys the book. Changed through setEnableBookViewOnPasue.
     */
    private boolean mIsEnableBookViewOnPause = true;

    /**
     * コンストラクタ
     */
    public AbstractXmdfActivity()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The order matters. The engine must be initialised before the pager view and XmdfUIBase
        // are built, and initializeApp dereferences mXmdfUiBase, so it must come after the
        // constructor call. The listener fields it registers already exist, because field
        // initialisers run during construction, before onCreate.
        try
        {
            // XMDFエンジン共通の初期化 処理を行う
            XmdfAppManager.initializeAll(getXmdfHeapSize());
            
            //ページャーレイアウトのウィジェットを初期化
            XmdfPager pagerLayout = initializePagerView();

            // マネージャーの生成・初期化を行う
            this.mXmdfUiBase = new XmdfUIBase(this, pagerLayout);

            // アプリの初期化
            this.initializeApp();
            // XmdfCoreの初期化
            this.initializeXmdfCore();

            // XMDF表示用レイアウトのセット
            final String contentsPath = this.initializeContentsFilePath();
            setXmdfPagerLayoutView(pagerLayout, contentsPath);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            // An exception at any step skips every later step, so the layout may never be set.
            // Handling is left to onXmdfException.
            this.onXmdfException(exception);
        }
    }

    /**
     * アクティビティ開始時に書籍表示を再開するメソッドです。
     */
    @Override
    protected void onStart() 
    {
        super.onStart();
        try 
        {
            // Runs on every start, including the first one right after onCreate, so resumeBookView
            // is called even when no pause came before it.
            resumeBookView();
        }
        catch (Exception exception)
        {
            this.onXmdfException(exception);
        }
    }

    /**
     * アクティビティ停止時の処理を行うメソッドです。
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // If the activity is not finishing and the flag is true, the view is only paused. In
            // every other case (finishing, or the flag set to false) the book is destroyed and its
            // bookmark kept. For example, with the flag false, a plain move to the background also
            // closes the book.
            if (!isFinishing() && mIsEnableBookViewOnPause) 
            {
                // 終了しない場合は、書籍表示を一時停止する
                mXmdfUiBase.pauseBookView();
            }
            else 
            {
                // 書籍を閉じる
                this.mCloseBookMark = this.mXmdfUiBase.destroyAll();
            }
        }
        catch (Exception exception)
        {
            this.onXmdfException(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(!this.mIsEnableBookViewOnPause)
        {
        }

        // Removes the managed dialog entries for the two XmdfUIBase-owned dialogs only when those
        // dialogs currently exist, and does so before the book state is written to the bundle.
        if(this.mXmdfUiBase.getInputDialog() != null)
        {
            super.removeDialog(DIALOG_ID_INPUT_DIALOG);
        }
        if(this.mXmdfUiBase.getNotSearchResultDialog() != null)
        {
            super.removeDialog(DIALOG_ID_NOT_SEARCH_RESULT_DIALOG);
        }

        // Writes book state into the bundle. onInitializedRestoreBookOpen hands the same bundle
        // back to restoreBookOpen.
        mXmdfUiBase.saveBookData(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) 
    {
        // Begins with the superclass result so that other ids pass through unchanged. For the two
        // XMDF ids it returns the instance XmdfUIBase already holds rather than building a new
        // one.
        Dialog dialog = super.onCreateDialog(id);

        try
        {

            if(id == DIALOG_ID_INPUT_DIALOG)
            {
                dialog = this.mXmdfUiBase.getInputDialog();
            }
            else if(id == DIALOG_ID_NOT_SEARCH_RESULT_DIALOG)
            {
                dialog = this.mXmdfUiBase.getNotSearchResultDialog();
            }
        }
        catch (Exception exception)
        {
            this.onXmdfException(exception);
        }
        return dialog;
    }

    /**
     * アプリ起動時の初期化処理を行う
     * 各マネージャーの初期化と、リスナーの登録を行う
     */
    protected void initializeApp() 
    {
        // ステートリスナーの設定
        this.mXmdfUiBase.setOnXmdfCoreStateListenter(this.mOnXmdfCoreStateListener);

        // インプットダイアログイベント発生時のリスナーを設定する。
        this.mXmdfUiBase.setOnShowInputDialogListener(this.mOnShowInputDialogListener);

        // 各マネージャーの初期化
        this.mXmdfUiBase.initializeApp();

        // setOnRequestListener is the subclass factory for the resource listener. Its result is
        // registered here, after XmdfUIBase.initializeApp.
        this.mXmdfUiBase.setOnRequestResourceListener(this.setOnRequestListener());

        this.mXmdfUiBase.setBackLightListener(this.mRequestBackLightListener);

        // サイズ変更リスナーを登録する。
        this.mXmdfUiBase.setOnSizeChangedListener(this.mOnSizeChangedListener);

        // ページ変更が発生した際のリスナーを登録する。
        this.mXmdfUiBase.setOnPageChangedListener(this.mOnPageChangedListener);
    }

    /* アクティビティ完全終了時の処理を行う */
    @Override
    protected void onFinalizeApp() 
    {
        super.onFinalizeApp();

        // 書籍を開いていれば閉じる
        this.mCloseBookMark = this.mXmdfUiBase.destroyAll();

        // XMDFエンジン共通の終了処理
        XmdfAppManager.destroyAll();

        /* リスナー系を解除する   */
        this.mXmdfUiBase.setOnXmdfCoreStateListenter(null);
        this.mXmdfUiBase.setOnShowInputDialogListener(null);
        this.mXmdfUiBase.setOnRequestResourceListener(null);
        this.mXmdfUiBase.setBackLightListener(null);
        this.mXmdfUiBase.setOnSizeChangedListener(null);
        this.mXmdfUiBase.setOnPageChangedListener(null);

        /* 全てのコントローラのリリース処理 */
        this.releaseMemory();
    }

    /* XMDFコアの初期化 */
    protected void initializeXmdfCore()
    {
        this.mXmdfUiBase.initializeXmdfCore();
    }

    /**
     * 保存された状態から書籍を開き直す
     */
    protected void onInitializedRestoreBookOpen(final Bundle savedInstanceState) 
    {
        // 最後に閉じた状態を復元する
        mXmdfUiBase.restoreBookOpen(savedInstanceState);
    }

    /**
     * 個別のダイアログが初期化される毎に呼ばれるメソッドです。
     * 
     * @param id
     *            ダイアログIDです。
     * @param dialog
     *            ダイアログのインスタンスです。
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        // Only the input dialog has its text focus set each time it is shown. The no-result dialog
        // is left as it is.
        if(id == DIALOG_ID_INPUT_DIALOG)
        {
            // テキストにフォーカスを設定するようにする
            this.mXmdfUiBase.setInputDialogTextFocus();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) 
    {
        // When focus comes back, for example after the options menu closes, XmdfUIBase is told the
        // menu has closed. This pairs with onOptionsMenuClosed below, which forwards only while
        // focus is held.
        if(hasFocus)
        {
            this.mXmdfUiBase.onOptionsMenuClosed();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) 
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        try
        {
            // XmdfUIBase can veto the menu. A false from it forces false, and otherwise the
            // superclass result stands.
            if(!this.mXmdfUiBase.onPrepareOptionsMenu())
            {
                result = false;
            }
        }
        catch (Exception exception)
        {
            this.onXmdfException(exception);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOptionsMenuClosed(final Menu menu) 
    {
        super.onOptionsMenuClosed(menu);
        // ウィンドウにフォーカスがある場合のみ処理する
        try
        {
            // If focus is absent at this point, the notification arrives later through
            // onWindowFocusChanged(true).
            if(this.hasWindowFocus())
            {
                this.mXmdfUiBase.onOptionsMenuClosed();
            }
        }
        catch (Exception exception)
        {
            this.onXmdfException(exception);
        }
    }

    /**
     * 画面のタッチ操作時のイベントリスナー。
     * @param listener タッチ操作時の処理内容を定義したOnGestureListener。
     */
    protected void setOnGestureListener(final GestureDetector.OnGestureListener listener)
    {
        this.mXmdfUiBase.setOnGestureListener(listener);
    }

    //--------------------------------------------------------------------------
    // 各機能へのアクセスメソッド
    //--------------------------------------------------------------------------
    /**
     * アプリ終了時に開いていた書籍のブックマークを取得します。
     * @return ブックマーク ブックマーク 取得失敗の場合はnullを返します。
     */
    protected BookMark getCloseBookMark() 
    {
        return this.mCloseBookMark;
    }

    /**
     * Only sets the flag that onStop reads. It has no effect on a stop that is already under way.
     */
    protected void setEnableBookViewOnPasue(final boolean isEnableBookViewPasue) 
    {
        this.mIsEnableBookViewOnPause = isEnableBookViewPasue;
    }

    protected void setEnableFontSizeChange(final boolean isEnableFontSizeChange) 
    {
        this.mXmdfUiBase.setEnableFontSizeChange(isEnableFontSizeChange);
    }

    protected void setDisableTapScrollForce(final boolean isDisableTapScrollForce)
    {
        this.mXmdfUiBase.setDisableTapScrollForce(isDisableTapScrollForce);
    }

    
    protected MediaManager getMediaManager()
    {
        return mXmdfUiBase.getMediaManager();
    }

    //--------------------------------------------------------------------------
    //  委譲メソッドの実装
    //--------------------------------------------------------------------------
 
    protected boolean isOpenBook() 
    {
        // This method and the delegates that follow pass straight through to mXmdfUiBase and add
        // no logic of their own.
        return mXmdfUiBase.isOpenBook();
    }
 
    protected boolean isShowingBook() 
    {
        return mXmdfUiBase.isShowingBook();
    }
 
    protected boolean isShowingComicPage() 
    {
        return mXmdfUiBase.isShowingComicPage();
    }
 
    protected boolean isShowingComicKoma() 
    {
        return mXmdfUiBase.isShowingComicKoma();
    }
 
    protected boolean isDisplayFlowBodyOrWord() 
    {
        return mXmdfUiBase.isDisplayFlowBodyOrWord();
    }

    protected boolean isComicOnly()
    {
        return mXmdfUiBase.isComicOnly();
    }

    protected boolean isFontSizeChangable()
    {
        return mXmdfUiBase.isFontSizeChangable();
    }

 
    protected boolean isEnablePageJump() 
    {
        return mXmdfUiBase.isEnablePageJump();
    }
 
    protected void openPageView()
    {
        mXmdfUiBase.openPageView();
    }
 
    protected int getBookViewStatus() 
    {
        return mXmdfUiBase.getBookViewStatus();
    }
 
    protected int getAllCellCount() 
    {
        return mXmdfUiBase.getAllCellCount();
    }
    
    protected int getCurrentCellNumber()
    {
        return mXmdfUiBase.getCurrentCellNumber();
    }

    protected int getCurrentRate() 
    {
        return mXmdfUiBase.getCurrentRate();
    }
    
    protected BookConfig getBookConfig()
    {
        return mXmdfUiBase.getBookConfig();
    }
    
    protected BookMark getBookMark()
    {
        return mXmdfUiBase.getBookMark();
    }
    
    protected FontInfo getFontInfo()
    {
        return mXmdfUiBase.getFontInfo();
    }
    
    protected void setFontInfo(final FontInfo fontInfo)
    {
        mXmdfUiBase.setFontInfo(fontInfo);
    }
    
    protected ComicController getComicController()
    {
        return mXmdfUiBase.getComicController();
    }
    
    protected PageController getPageController()
    {
        return mXmdfUiBase.getPageController();
    }
    
    protected KeyController getKeyController()
    {
        return mXmdfUiBase.getKeyController();
    }

    public PointerController getPointerController()
    {
        return mXmdfUiBase.getPointerController();
    }
    
    protected SimpleBookInfo getSimpleBookInfo(final String bookName)
    {
        return mXmdfUiBase.getSimpleBookInfo(bookName);
    }
    
    public RelativeLayout.LayoutParams getScrollViewLayoutParams()
    {
        return mXmdfUiBase.getScrollViewLayoutParams();
    }
    
 
    protected void redraw()
    {
        mXmdfUiBase.redraw();
    }
 
    protected void resumeBookView()
    {
        mXmdfUiBase.resumeBookView();
    }
 
    protected void openTableOfContents()
    {
        mXmdfUiBase.openTableOfContents();
    }
 
    protected List<BookMark> getTableOfContents()
    {
        return mXmdfUiBase.getTableOfContentsList();
    }
 
    public void startSelectMode(final int maxLength, final int mode)
    {
        mXmdfUiBase.startSelectMode(maxLength, mode);
    }
 
    protected void openBookInfo()
    {
        mXmdfUiBase.openBookInfo();
    }

    /**
     * 書籍を開く<br>
     * @param contentsPath コンテンツのパス<br>
     * @param password 書籍に設定されたパスワード<br>
     *             パスワードが設定されていない場合は null<br>
     * @param bookmark 開きたい書籍のブックマーク<br>
     * @param openType 開く種別
     * @throws IllegalArgumentException 引数が不正な場合
     * @throws IllegalStateException 書籍を開ける状態でない場合
     * @throws SecurityException 不正なデータが検出された場合
     * @throws RuntimeException それ以外の何らかのエラーがXMDF映像コア内で発生した場合
     */
    protected void bookOpen( final String contentsPath, final String password, final BookMark bookmark, final int openType )
            throws  IllegalArgumentException, IllegalStateException,
                    SecurityException, RuntimeException
    {
        // This method catches nothing. Any of the declared exceptions from XmdfUIBase.bookOpen
        // reach the caller instead of onXmdfException.
        this.mXmdfUiBase.bookOpen(contentsPath, password, bookmark, openType);
    }

 
    //--------------------------------------- リスナ ---------------------------//
 
    /** ステートのリスナ */
    private final XmdfUIBase.OnXmdfCoreStateListener mOnXmdfCoreStateListener = new XmdfUIBase.OnXmdfCoreStateListener()
    {
        public void onChange(final byte state, final boolean isExistEvent) 
        {
            // Passes the state on to the overridable hook, which does nothing by default.
            onXmdfCoreStateChange(state, isExistEvent);
        }
    };

    /** 画面変更リスナ */
    private final ScrollSurface.OnSizeChangedListener mOnSizeChangedListener
        = new ScrollSurface.OnSizeChangedListener()
    {
        public void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) 
        {
            // The four sizes are dropped, because the hook takes no arguments. Subclasses must
            // read sizes themselves.
            onViewSizeChanged();
        }
    };

    /** バックライト制御を要求された際のリスナ */
    private final XmdfUIBase.OnRequestBackLightListener mRequestBackLightListener
        = new XmdfUIBase.OnRequestBackLightListener()
    {
        public BackLightListenerImpl getBackLightListener()
        {
            // Builds a new BackLightListenerImpl on each request, using the window, its current
            // attributes and this activity. new Handler() binds to the Looper of the thread that
            // makes the request.
            return new BackLightListenerImpl(AbstractXmdfActivity.this.getWindow(),
                                             AbstractXmdfActivity.this.getWindow().getAttributes(),
                                             new Handler(),
                                             AbstractXmdfActivity.this);
        }
    };

    /** ダイアログ表示要求のリスナ */
    private final XmdfUIBase.OnShowDialogListener mOnShowInputDialogListener
        = new XmdfUIBase.OnShowDialogListener()
    {
        public void showInputDialogListener(final Dialog dialog)
        {
            // The dialog argument is ignored. showDialog by id leads to onCreateDialog, which
            // fetches the dialog from XmdfUIBase instead.
            showDialog(DIALOG_ID_INPUT_DIALOG);
        }

        public void showNotSearchResultDialogListener(final Dialog dialog)
        {
            showDialog(DIALOG_ID_NOT_SEARCH_RESULT_DIALOG);
        }
    };

    //--------------------------------------- コールバック ---------------------//

    /*
     * XmdfActivityの継承クラスで任意に処理を追加する為の、プラグイン的なリスナ
     */
    
    /**
     * XmdfCoreのステートが変更された際に呼ばれるメソッドです。<br>
     * @param curStateCode：現在のステート<br>
     * @param isEvent：イベントがあるか否か<br>
     */
    protected void onXmdfCoreStateChange(final byte curStateCode, final boolean isEvent)
    {
        
    }

    /**
     * 画面のサイズ変更時に呼ばれるメソッドです。<br>
     */
    protected void onViewSizeChanged()
    {
        
    }

    /** ページ変更リスナ */
    private final XmdfUIBase.OnPageChangedListener mOnPageChangedListener 
                         = new XmdfUIBase.OnPageChangedListener()
    {
        public void onPageChanged(final int percent,
                                  final int curCellIdx,
                                  final boolean isFirst,
                                  final boolean isEnd) 
        {
            // Passes all four values unchanged to the overridable onPageChanged hook.
            AbstractXmdfActivity.this.onPageChanged(percent, curCellIdx, isFirst, isEnd);
        }
    };

    /*
     * ページ変更が発生した際にコールバックとして呼び出す。
     * 
     * @param percent：現在位置の割合
     * @param curCellIdx：現在のセルインデックス
     * @param isFirst：先頭であれば true
     * @param isEnd：末尾であれば true
     */
    protected void onPageChanged(final int percent, final int curCellIdx,
                                       final boolean isFirst, final boolean isEnd) 
    {
        
    }

 
    //-------------------------------------- 初期化関連 --------------------------------//
      
    /**
     * スクロールレイアウトのウィジェットの初期化を行う<br>
     * <br>
     * 継承するActivityでは必ずこのメソッドを実装してください<br>
     *@return スクロールレイアウト
     */
    protected abstract ScrollLayout initializeScrollView();
  
    /**
     * Called in onCreate right after engine initialisation. The returned pager is both handed to
     * XmdfUIBase and placed in the content view.
     */
    protected abstract XmdfPager initializePagerView();
 
    /** スクロールレイアウトの設定種別を返す (SET_SCROLL_LAYOUT_*) */
    protected abstract byte isSetScrollLayoutView();

    // 各マネージャー初期化時のインスタンス生成引数の設定  
    // OnRequestListener  
    protected abstract XmdfUIBase.OnRequestResourceListener setOnRequestListener();
    /** 書籍のファイルパスを返す */
    protected abstract String initializeContentsFilePath();
 
    /** ヒープサイズを取得する */
    protected abstract int getXmdfHeapSize();
 
    // レイアウト形成 =================
    
    /**
     * スクロールレイアウトのビューを作成しセットする
     * @param scrollLayout
     * @param contentsName 書籍ファイルのコンテンツ名
     */
    private void setScrollLayoutView(final ScrollLayout scrollLayout, final String contentsName)
    {
        // Wraps the scroll layout in a RelativeLayout that fills and centres it, makes that the
        // content view, enables magnify sync, and then sets the default screen size for the named
        // contents.
        final RelativeLayout.LayoutParams param
            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                              RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);

        final RelativeLayout scrollLayoutView = new RelativeLayout(this);
        scrollLayoutView.addView(scrollLayout, param);
 
        // 生成したレイアウトをセットする。
        this.setContentView(scrollLayoutView);
        this.mXmdfUiBase.setSyncDisplayMagnify(true);
        this.mXmdfUiBase.setDefaultScreenSize(contentsName);
    }

    /**
     * Same wrapping as setScrollLayoutView, but it does not call setDefaultScreenSize. The public
     * setDefaultScreenSize below does that step separately.
     */
    private void setXmdfPagerLayoutView(final XmdfPager xmdfPagerLayout, final String contentsName)
    {
        final RelativeLayout.LayoutParams param
            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                              RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);

        final RelativeLayout scrollLayoutView = new RelativeLayout(this);
        scrollLayoutView.addView(xmdfPagerLayout, param);
 
        // 生成したレイアウトをセットする。
        this.setContentView(scrollLayoutView);
        this.mXmdfUiBase.setSyncDisplayMagnify(true);
    }

    protected void setDefaultScreenSize()
    {
       // Asks the subclass for the contents path again rather than reusing the one from onCreate.
       this.mXmdfUiBase.setDefaultScreenSize(this.initializeContentsFilePath());
    }
    
   
    // メモリの明示的解放 =================

    /**
     * 全てのコントローラのリリース処理<br>
     * 全てのコントローラのメモリ解放処理を呼び出します。<br>
     */
    public void releaseMemory()
    {
        // This null check lets releaseMemory run even when onCreate failed before XmdfUIBase was
        // built.
        if(this.mXmdfUiBase != null)
        {
            mXmdfUiBase.releaseMemory();
        }
    }

    /**
     * 非同期デコードを行うリスナを登録する
     * @param listener 非同期デコードを行うリスナ。
     */
    protected void setOnAsyncDecodeRequestListener(
                                            final XmdfImageDecoder.OnAsyncDecodeRequestListener listener)
    {
        // Forwards the listener to XmdfUIBase. Passing null is forwarded as well.
        this.mXmdfUiBase.setOnAsyncDecodeRequestListener(listener);
    }
}
