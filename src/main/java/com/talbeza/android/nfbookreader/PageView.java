/*
 * Shows a book as rendered sheets on a SurfaceView and turns touch and API calls into page moves,
 * scrolling and zoom. ContentOperatorProxy loads, paginates and renders the content and answers
 * queries. SheetPlacer positions, scrolls and scales sheets and paints them through a Drawer.
 * CurlView runs the curl page-turn animation, and all three report back through CallbackImpl,
 * which forwards events to the listener fields. Redraws are posted to mHandler, where at most one
 * pending MSG_DRAW_SURFACE is kept; each draw first applies page changes, then either lets
 * CurlView draw or paints the previous, current and next sheets. The synchronous query methods
 * wrap a TaskBroker request and block until the operator fills it in.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talbeza.android.nfbookreader.ProgressDialogManager.Situation;
import com.talbeza.android.nfbookreader.rendering.ContentOperatorProxy;
import com.talbeza.android.nfbookreader.rendering.RenderedSheet;
import com.talbeza.android.nfbookreader.rendering.ScaleSetting;
import com.talbeza.android.nfbookreader.scalescroll.Drawer;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;
import com.talbeza.android.nfbookreader.scalescroll.ScrollIndicator;
import com.talbeza.android.nfbookreader.scalescroll.SheetPlacer;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * ブックの表示を担うウィジェット（View）です。
 * ContentOperatorProxyを介してコンテンツの解析・描画を行っています。
 * また、GUIのイベント処理を行って各種操作、UI表現を行います。
 */
public class PageView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Only CURL lets isCurlViewInCharge hand touches and neighbour moves to CurlView. NONE and
     * SLIDE_WITHOUT_ANIMATION make updateSheetPlacerAnimationSettings give SheetPlacer an
     * auto-scroll duration of zero, while SLIDE keeps the configured duration.
     */
    public static enum AnimationType {
        @Deprecated UNKNOWN,
        // スクロールアニメーションを行わずにページを切り替えるモード。
        SLIDE_WITHOUT_ANIMATION,
        // ページ遷移にカールアニメーションを付けるモード。
        CURL,
        // ページ遷移にスクロールアニメーションを付けるモード。
        SLIDE,
        // ページ遷移にアニメーションを付けないモード。
        NONE
    }

    /** 「ページ遷移操作が失敗した」ことをユーザに知らせるためのフィードバックに関わる処理を行うListenerのインターフェース。 */
    public interface PageChangeFailureListener extends java.util.EventListener {
        /** ページ遷移操作が失敗したときに呼び出される。 */
        public void onPageChangeFailure(LogicalDirection direction);
    }

    /** 本文コンテンツの再描画が完了したり、問題が発生したときに通知を受け取るためのリスナのインターフェース。 */
    public interface DrawListener extends java.util.EventListener {
        /** 本文コンテンツの再描画が完了したときに呼び出される。 */
        public void onPageDrawFinished();

        /** 本文コンテンツの再描画が必要だが実行されていないときに呼び出される。 */
        public void onPageDrawMiss();
    }

    /** 本文コンテンツに対する解析開始時や解析完了時に通知を受け取るためのリスナのインターフェース。 */
    public interface AnalysisListener extends java.util.EventListener {
        /** 本文コンテンツに対する解析の開始時に呼び出される。 */
        public void onAnalysisStarting();

        /** 本文コンテンツに対する解析完了時に呼び出される。
         *  @param result 解析の結果を表す。trueなら成功、falseなら何らかのトラブル発生を意味する。 */
        public void onMinimalAnalysisFinished(boolean result);

        /** 本文コンテンツに対する解析完了時に呼び出される。
         *  @param result 解析の結果を表す。trueなら成功、falseなら何らかのトラブル発生を意味する。 */
        public void onWholeAnalysisFinished(boolean result);
    }

    /** ページが遷移したときにそれを通知するリスナのインターフェース。 */
    public interface OnPageChangedListener extends java.util.EventListener {
        /** ページが遷移して新しくdisplayedPageNoのページが表示されたときに呼び出される。 */
        public void onPageChanged(int displayedPageNo, boolean atLastPage, boolean atFirstPage);
    }

    /** 最終ページからさらに次のページへ進もうとしたときに通知を受け取るリスナのインターフェース。 */
    public interface OnMoveToNextPageFromLastPageListener extends java.util.EventListener {
        /** 最終ページからさらに次のページへ進もうとしたときに呼び出される。 */
        public void OnMoveToNextPageFromLastPage(int pageNo);
    }
    
    /** コンテンツの読み込みや解析で深刻なトラブルを検出した際の対処を担うリスナのインターフェース。 */
    public interface BadContentListener extends java.util.EventListener {
        /** コンテンツの読み込みや解析で深刻なトラブルを検出したときに呼び出される。 */
        public void badContent();
    }
    
    /** 本文描画に使用しているデータの容量/メモリ使用量からPageViewが自動的に画像の解像度を低下させたときに呼び出されるリスナのインターフェース。 */
    public interface LowResolutionModeListener extends java.util.EventListener {
        /** 本文描画に使用しているデータの容量/メモリ使用量からPageViewが自動的に画像の解像度を低下させたときに呼び出される。
         *  @param reductionRatio 解像度の縮小率  */
        public void onResolutionReduced(float reductionRatio);
    }

    /** ズーム率の変化を通知するリスナのインターフェース。 */
    public interface ScaleListener extends java.util.EventListener {
        /**
         *  ユーザの操作によってズーム率が変化すると呼ばれる。
         *
         *  @param scale 現在のズーム率
         */
        public void onScale(float scale);
    }
    
    /**
     * Built in the constructor with the shared CallbackImpl. It is where every sheet, page number,
     * pagination state and asynchronous query answer in this view comes from.
     */
    private final ContentOperatorProxy mContentOperator;

    /**
     * Starts true so the first draw that has a current sheet refreshes its properties. It is set
     * again when the displayed page number changes or when a newly rendered sheet contains the
     * current page. onBeforeDrawSurface clears it after updateCurrentSheetProperties and the
     * DrawListener finish notice, so that work runs once per change and not on every frame.
     */
    private boolean mSurfaceIsDirty = true;

    /**
     * Used by goSpecificPage and restored after each scroll reset. goNeighborPageWithoutAnimation
     * overrides it for one switch with the reverse of the move direction, so a backward move
     * resets the scroll to the FORWARD side of the newly shown sheet.
     */
    private static final LogicalDirection DEFAULT_INITIAL_SCROLL_SIDE = LogicalDirection.BACKWARD;
    /** スクロール量がリセットされたときにシートの先頭と末尾どちら側を表示するか。 */
    private LogicalDirection mNextInitialScrollSide = DEFAULT_INITIAL_SCROLL_SIDE;

    /** 描画の基本原理を担う部品。 */
    private final SheetPlacer mSheetPlacer;
    /** mSheetPlacerの自動スクロールの時間 */
    private int mSlideAnimationDuration;
    /** スクロール量を示す「つまみ」を表示するための部品。 */
    private final ScrollIndicator mScrollIndicator = new ScrollIndicator();
    /** シート間の余白を塗るためのPaint */
    private final Paint mInterpageSpacePaint = createInterpageSpacePaint();

    /** カールアニメーションを担う部品。 */
    private CurlView mCurlView;
    /** 現在のアニメーションタイプ */
    private AnimationType mAnimationType = AnimationType.CURL;

    /** ノンカール実装時、隣ページに遷移するための操作に対するScrollActionを指定。 */
    private ScrollAction mGoNeighborPageScrollAction = ScrollAction.SWITCH_SHEET;
    
    /** ピンチイン・ピンチアウトが可能な場合true、不可能な場合false。 */
    private boolean mPinchEnabled = true;

    /** 現在表示中のコンテンツが拡縮可能としているかどうかを記憶する。 */
    private boolean mCurrentSheetIsScalable;
    /** 現在表示中のコンテンツの最大拡大率 */
    private float mCurrentSheetMaxScale = Float.POSITIVE_INFINITY;
    /** 最大拡大率（標準: 4.0） */
    private float mMaxClampedScale = DEFAULT_MAX_CLAMPED_SCALE;

    /** 背景色 */
    private int mDefaultColor = Color.BLACK;
    
    /**
     * Optional. showProgressDialog does nothing while it is null or while no book is open, and the
     * dismiss helpers also tolerate null.
     */
    private ProgressDialogManager mProgressDialogManager = null;

    /**
     * Handed to the Drawer on every frame together with mHighlightPath. It stays null until
     * setHighlightPaint is called.
     */
    private Paint mHighlightPaint;

    /**
     * Supplied from outside. onTouchEvent feeds it every touch event before SheetPlacer and
     * CurlView see the event.
     */
    private GestureDetector mGestureDetector;

    private ScaleListener mScaleListener = null;

    private OnPageChangedListener mOnPageChangedListener = null;
    
    /**
     * Called from goNeighborPageWithCurlAnimation and from CallbackImpl.neighborSheetExists when a
     * forward move is asked for on the last page.
     */
    private OnMoveToNextPageFromLastPageListener mOnMoveToNextPageFromLastPageListener = null; 
    
    /**
     * Notified when switching the operator's sheet fails, when SheetPlacer reports that a sheet
     * switch failed, and when CurlView cannot start a curl.
     */
    private PageChangeFailureListener mPageChangeFailureListener = null;

    /**
     * CallbackImpl calls it for both a book load error and a pagination error.
     */
    private BadContentListener mBadContentListener = null;

    /**
     * Receives onPageDrawMiss whenever a draw cannot show the current sheet or a seek or content
     * change begins. It receives onPageDrawFinished once per property refresh in
     * onBeforeDrawSurface.
     */
    private DrawListener mDrawListener = null;
    
    /**
     * Receives OutOfMemoryError instances that the content operator reports through CallbackImpl.
     * Nothing is done with them while this is null.
     */
    private OutOfMemoryErrorHandler mOutOfMemoryErrorHandler = null;

    private LowResolutionModeListener mLowResolutionModeListener = null;

    /**
     * 描画およびハイライト更新のメッセージを処理するHandler。
     */
    protected final Handler mHandler = new Handler() {
        // The no-argument Handler is tied to the Looper of the thread that constructed the view,
        // so surface drawing and highlight updates run on that thread one message at a time.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DRAW_SURFACE:
                drawSurface();
                break;
            case MSG_UPDATE_HIGHLIGHT_RECTS:
                // msg.obj is the broker that highlightLink registered with this message as its
                // done message, so the result is expected to be ready when this runs. A failed
                // request is treated as impossible and becomes an AssertionError.
                // A result that arrives after unhighlightLink is dropped.
                if (!mHighlight) {
                    break;
                }
                // The cast relies on highlightLink being the only place that attaches this message
                // type, with its own TaskBroker as msg.obj.
                TaskBroker<PointF, Path> highlightRectsRequest = (TaskBroker<PointF, Path>) msg.obj;
                try {
                    mHighlightPath = highlightRectsRequest.getUninterruptibly();
                } catch (ExecutionException e) {
                    throw new AssertionError(e);
                }
                invalidateSurface();
                break;
            }
        }
    };

    /**
     * Path drawn over the current sheet for a highlighted link, in the coordinates the Drawer
     * expects. Only the handler sets it, from a finished highlight request. unhighlightLink resets
     * it to null.
     */
    private Path mHighlightPath;

    /**
     * True from a highlightLink call whose point maps onto the sheet until unhighlightLink runs.
     * The handler reads it to drop highlight results that arrive late.
     */
    private boolean mHighlight;
    
    /**
     * Page number that onBeforeDrawSurface last treated as displayed. It is compared with the
     * operator's current page to detect page changes. surfaceChanged sets it to Integer.MIN_VALUE
     * so the next successful draw always counts as a change.
     */
    private int mCurrentPageNo;

    /** デフォルトの最大拡大率 */
    private static final float DEFAULT_MAX_CLAMPED_SCALE = 4.0F;

    /**
     * Transparent fill until setInterpageSpaceColor changes it. The same Paint instance is handed
     * to every Drawer, so a colour change shows on the next draw.
     */
    private static Paint createInterpageSpacePaint() {
        final Paint result = new Paint();
        result.setColor(Color.TRANSPARENT);
        result.setStyle(Paint.Style.FILL);
        return result;
    }

    /** Handlerのメッセージ種別 */
    private static final int MSG_DRAW_SURFACE = 1;
    /**
     * Handled only for results of highlightLink requests. Their obj is the TaskBroker that carries
     * the Path.
     */
    private static final int MSG_UPDATE_HIGHLIGHT_RECTS = 2;

    /** スケーリング時に表示されるシートの枠の幅 (dp) */
    private static final float SCALING_FRAME_WIDTH = 6f;

    /** スケーリング時に表示されるシートの枠を描画するためのPaint */
    private final Paint mScalingFramePaint;

    /** スケール(ズーム率)が指定されていないシートに対して用いるデフォルトの設定。 */
    private static final ScaleSetting DEFAULT_SCALE_SETTING =
            new ScaleSetting(1f, 0f, Float.POSITIVE_INFINITY, true);

    /**
     * Converts the frame width from dp to whole pixels. With density 1.5, 6 × 1.5 = 9 px; with
     * density 2.625, 15.75 rounds to 16 px. The colour stays transparent until
     * setScalingFrameColor changes it.
     */
    private static Paint createScalingFramePaint(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        final Paint result = new Paint();
        result.setColor(Color.TRANSPARENT);
        result.setStyle(Paint.Style.STROKE);
        result.setStrokeWidth(Math.round(SCALING_FRAME_WIDTH * density));
        return result;
    }

    /**
     * XMLから生成する場合はこちらのコンストラクタが使われる。
     */
    public PageView(Context context, AttributeSet attrs) {
        // Steps run in order: focus and scrollbars, surface callback registration, then the three
        // rendering components, which all share one CallbackImpl so their notifications reach this
        // view. CurlView gets the SurfaceHolder and draws on the surface itself. The slide
        // duration starts from SheetPlacer's own auto-scroll default.
        super(context, attrs, StaticConfig.XML_R_ATTR_FIGURE_SCROLLABLE_STYLE);

        initScrollbarConfig(context);
        getHolder().addCallback(this);
        
        final float density = getResources().getDisplayMetrics().density;

        final CallbackImpl callback = new CallbackImpl();
        mContentOperator = new ContentOperatorProxy(context, callback);

        mCurlView = new CurlView(callback, getHolder(), density);

        mSheetPlacer = new SheetPlacer(context, callback);
        mSlideAnimationDuration = mSheetPlacer.getAutoScrollDuration();

        mScalingFramePaint = createScalingFramePaint(context);
    }

    /**
     * プログラムから明示的にインスタンスを生成する場合はこちらのコンストラクタが使われる
     */
    public PageView(Context context) {
        // Passes null attributes, so only the default style attribute from StaticConfig applies.
        this(context, null);
    }

    /**
     * Makes the view focusable and turns on both scrollbars. The range, offset and extent
     * overrides below size those scrollbars, and drawSurfaceUsingSheetPlacer paints them.
     */
    private void initScrollbarConfig(Context context)
    {
        setFocusable(true);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // カスタムAttributeで設定可能な、スクロールバーの属性を取得
        TypedArray typedArray = context.obtainStyledAttributes(null,
                              StaticConfig.XML_R_STYLEABLE_FIGURE_SCROLLABLE,
                              StaticConfig.XML_R_ATTR_FIGURE_SCROLLABLE_STYLE,
                              0);

        typedArray.recycle();
    }

    public AnimationType getAnimationType() {
        return mAnimationType;
    }
    
    /**
     * Rejects null, then recomputes the auto-scroll duration SheetPlacer uses, because the type
     * decides whether that duration is forced to zero.
     */
    public void setAnimationType(AnimationType t) {
        if (t == null) {
            throw new NullPointerException();
        }

        mAnimationType = t;
        updateSheetPlacerAnimationSettings();
    }

    public ScrollAction getGoNeighborPageScrollAction() {
        return mGoNeighborPageScrollAction;
    }

    /**
     * Used only by goNeighborPageWithAnimation when CurlView is not in charge, as the action
     * passed to SheetPlacer.startScroll.
     */
    public void setGoNeighborPageScrollAction(ScrollAction action) {
        if (action == null) {
            throw new NullPointerException();
        }

        mGoNeighborPageScrollAction = action;
    }

    public int getSlideAnimationDuration() {
        return mSlideAnimationDuration;
    }
    
    /**
     * Stores the requested duration even when the current type forces zero. Switching back to
     * SLIDE or CURL therefore restores the stored value.
     */
    public void setSlideAnimationDuration(int duration) {
        mSlideAnimationDuration = duration;
        updateSheetPlacerAnimationSettings();
    }

    /**
     * Example: with a stored 300 and type NONE, SheetPlacer gets 0; with type SLIDE or CURL it
     * gets 300.
     */
    private void updateSheetPlacerAnimationSettings() {
        int duration = mSlideAnimationDuration;
        switch (getAnimationType()) {
        case NONE:
        case SLIDE_WITHOUT_ANIMATION:
            duration = 0;
            break;
        default:
            break;
        }

        mSheetPlacer.setAutoScrollDuration(duration);
    }
    
    public boolean isScrollAnimationEnabled() {
        return mSheetPlacer.isScrollAnimationEnabled();
    }
    
    /**
     * A separate SheetPlacer flag, independent of the duration that
     * updateSheetPlacerAnimationSettings computes.
     */
    public void setScrollAnimationEnabled(boolean value) {
        mSheetPlacer.setScrollAnimationEnabled(value);
    }
    
    /**
     * The ratio belongs to SheetPlacer, which compares it with a drag to decide whether to move to
     * the next sheet.
     */
    public float getPageSwitchThresholdRatio() {
        return mSheetPlacer.getSheetSwitchThresholdRatio();
    }
    
    public void setPageSwitchThresholdRatio(float value) {
        mSheetPlacer.setSheetSwitchThresholdRatio(value);
    }

    public GestureDetector getGestureDetector() {
        return mGestureDetector;
    }

    public void setGestureDetector(GestureDetector mGestureDetector) {
        this.mGestureDetector = mGestureDetector;
    }
    
    /**
     * lockCanvas returns null when the surface cannot be drawn on yet, and then nothing is
     * painted.
     */
    private void clearSurface() {
        final SurfaceHolder holder = getHolder();
        final Canvas c = holder.lockCanvas();
        if (c != null) {
            c.drawColor(mDefaultColor);
            holder.unlockCanvasAndPost(c);
        }
    }

    /**
     * 再描画が必要になる操作を行ったときに呼び出される。
     */
    @Override
    public void invalidate() {
        // A SurfaceView's visible content comes from drawing on its surface, so each invalidate
        // variant also queues a surface draw before the normal View invalidation.
        // CallbackImpl.invalidate routes through here too.
        invalidateSurface();
        super.invalidate();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        invalidateSurface();
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate(Rect dirty) {
        invalidateSurface();
        super.invalidate(dirty);
    }

    /**
     * Merges bursts of invalidations: any number of calls before the handler runs give one
     * drawSurface. mHandler is null while the SurfaceView superclass constructor runs, because
     * field initializers run after it, so the null check covers invalidations made during
     * construction.
     */
    public void invalidateSurface() {
        // すでに再描画メッセージが登録されている場合は何もしない。
        if (mHandler != null && !mHandler.hasMessages(MSG_DRAW_SURFACE)) {
            mHandler.sendEmptyMessage(MSG_DRAW_SURFACE);
        }
    }

    /**
     * onBeforeDrawSurface runs first, so page-change notices, sheet sizes and scale limits are
     * current before CurlView or SheetPlacer draws.
     */
    private void drawSurface() {
        // サーフェスに描画する
        onBeforeDrawSurface();
        if (mCurlView.isActive()) {
            // ページをめくるアニメーション
            mCurlView.redraw();
        } else {
            // カールアニメーションが動作していない場合は、ページ全体を再描画
            drawSurfaceUsingSheetPlacer();
        }
    }
    
    /**
     * With no current sheet, it shows the progress dialog and reports a draw miss. Otherwise it
     * dismisses the dialog and, if needed, reports a page change and refreshes the sheet
     * properties. Example: last drawn page 10, operator now on 12. The listener gets 12,
     * mCurrentPageNo becomes 12, the dirty flag is set, and updateCurrentSheetProperties(true)
     * resets the scroll for the new sheet.
     */
    private void onBeforeDrawSurface() {
        if (mContentOperator.getCurrentSheet() == null) {
            showProgressDialog(Situation.DRAWING_CURRENT);
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        } else {
            dismissProgressDialog();
            
            // The listener is called before mCurrentPageNo is updated. Its first and last flags
            // come from the operator, not from this field.
            int newDisplayedPageNo = mContentOperator.getCurrentPageNo();
            boolean displayedPageNoChanged = (newDisplayedPageNo != mCurrentPageNo);
            if (displayedPageNoChanged) {
                onPageChanged(newDisplayedPageNo);
                mCurrentPageNo = newDisplayedPageNo;
                mSurfaceIsDirty = true;
            }
            if (mSurfaceIsDirty) {
                mSurfaceIsDirty = false;
                updateCurrentSheetProperties(displayedPageNoChanged);
                if (mDrawListener != null) {
                    mDrawListener.onPageDrawFinished();
                }
            }
        }
    }

    /**
     * The step through which every displayed-page change passes before the OnPageChangedListener
     * is called.
     */
    private void onPageChanged(int newDisplayedPageNo) {
        callOnPageChangedListener(newDisplayedPageNo);
    }

    private void callOnPageChangedListener(int newDisplayedPageNo) {
        if (mOnPageChangedListener != null) {
            mOnPageChangedListener.onPageChanged(newDisplayedPageNo, isLastPage(), isFirstPage());
        }
    }
    
    private void callOnMoveToNextPageFromLastPageListener(int newDisplayedPageNo) {
        if (mOnMoveToNextPageFromLastPageListener != null) {
            mOnMoveToNextPageFromLastPageListener.OnMoveToNextPageFromLastPage(newDisplayedPageNo);
        }
    }

    private void callPageChangeFailureListener(LogicalDirection direction) {
        if (mPageChangeFailureListener != null) {
            mPageChangeFailureListener.onPageChangeFailure(direction);
        }
    }

    /**
     * Called only from onBeforeDrawSurface after a current sheet was found. It pushes the
     * progression direction to CurlView when horizontal and to SheetPlacer always. It copies the
     * sheet size into SheetPlacer and the scroll indicator and derives the scale limits from the
     * sheet's ScaleSetting, falling back to DEFAULT_SCALE_SETTING. For a new sheet it also resets
     * the scroll position and the indicator's sheet ID.
     */
    private void updateCurrentSheetProperties(boolean newSheet) {
        final PageProgressionDirection pageProgressionDirection = mContentOperator.getPageProgressionDirection();
        if (pageProgressionDirection.isHorizontal()) {
            mCurlView.setPageProgressionDirection(pageProgressionDirection);
        }
        mSheetPlacer.setPageProgressionDirection(pageProgressionDirection);

        final RenderedSheet currentSheet = mContentOperator.getCurrentSheet();

        final Size2D currentSheetSize;
        if (currentSheet != null) {
            currentSheetSize = currentSheet.sheetImage.getSize();
        } else {
            currentSheetSize = new Size2D(0, 0);
        }
        mSheetPlacer.setCurrentSheetSize(currentSheetSize);
        mScrollIndicator.setSheetSize(currentSheetSize);

        if (newSheet) {
            mScrollIndicator.setSheetID(currentSheet.scrollSheetID);
        }

        final ScaleSetting scaleSetting = currentSheet.scaleSetting;
        final ScaleSetting actualScaleSetting =
                (scaleSetting != null ? scaleSetting : DEFAULT_SCALE_SETTING);
        // Any maximum below 1, and NaN, become 1, while positive infinity is kept. For example, a
        // NaN maximum fails the >= 1 test and is replaced by 1, so the sheet cannot be zoomed in.
        mCurrentSheetMaxScale = actualScaleSetting.getMaximumScale();
        // Clamp the value.
        // floatの比較演算子は負数、NaN等の特殊な数がかかわる場合は結果が自明でないことに注意
        if (!(mCurrentSheetMaxScale >= 1)) {
            mCurrentSheetMaxScale = 1;
        }

        final Boolean userScalable = actualScaleSetting.getUserScalable();
        // A missing userScalable value is treated as scalable. Only an explicit false blocks pinch
        // zoom in onScaleBegin.
        mCurrentSheetIsScalable = (userScalable == null || userScalable);
        updateSheetPlacerScaleSettings();
        
        // A scroll reset happens only on a page change, so redraws of the same sheet keep the
        // user's scroll. The one-time side is then put back to the default.
        if (newSheet) {
            mSheetPlacer.resetScroll(mNextInitialScrollSide,
                    !isFixZoomRate());
            mNextInitialScrollSide = DEFAULT_INITIAL_SCROLL_SIDE;
        }
        // Runs on every refresh, because new size or scale limits can leave the current scale or
        // scroll out of range.
        mSheetPlacer.clampScaleAndScroll();
        awakenScrollBars();
    }

    /**
     * The minimum is always 1. The clamped maximum is the smaller of the user cap and the sheet
     * limit: a cap of 4 with a sheet limit of 2.5 gives 2.5, and an infinite sheet limit gives 4.
     * The dynamic maximum gets the sheet limit without the user cap.
     */
    private void updateSheetPlacerScaleSettings() {
        mSheetPlacer.setMinClampedScale(1);
        mSheetPlacer.setMaxClampedScale(Math.min(mMaxClampedScale, mCurrentSheetMaxScale));
        mSheetPlacer.setMaxDynamicScale(mCurrentSheetMaxScale);
    }

    /**
     * Paints the background, then hands SheetPlacer a Drawer that holds the three neighbouring
     * sheets, the optional high-resolution scaled sheet, the highlight and the paints. The scroll
     * indicator and the View scrollbars are painted on top. The finally block posts the canvas
     * even if drawing throws, so the surface is not left locked.
     */
    private void drawSurfaceUsingSheetPlacer() {
        final RenderedSheet previousSheet = mContentOperator.getPreviousSheet();
        final RenderedSheet currentSheet = mContentOperator.getCurrentSheet();
        final RenderedSheet nextSheet = mContentOperator.getNextSheet();

        if (currentSheet == null) {
            // CurrentSheetがnullの場合は、前/次ページも表示しないものとして、描画を行わない。
            return;
        }

        final SurfaceHolder holder = getHolder();
        final Canvas c = holder.lockCanvas();
        if (c == null) {
            return;
        }

        try {
            c.drawColor(getDefaultColor());
            Drawer drawer = new Drawer(c);
            drawer.setPreviousSheet(previousSheet);
            drawer.setCurrentSheet(currentSheet);
            drawer.setNextSheet(nextSheet);
            
            drawer.setScaledSheet(getScaledSheetIfAvailable());
            drawer.setIntersheetSpacePaint(mInterpageSpacePaint);
            drawer.setHighlightPath(mHighlightPath);
            drawer.setHighlightPaint(getHighlightPaint());

            drawer.setScalingFramePaint(mScalingFramePaint);
            mSheetPlacer.draw(drawer, isFixZoomRate());
            mScrollIndicator.draw(c);

            // スクロールバーを描画するために呼び出す
            onDrawScrollBars(c);
        } finally {
            holder.unlockCanvasAndPost(c);
        }
    }

    /**
     * Example: at scale 1 or below this gives null. At scale 2 with a scaled sheet rendered for
     * page 5 while page 6 is current, it also gives null, so a high-resolution image is only drawn
     * over the page it was made for.
     */
    private RenderedSheet getScaledSheetIfAvailable() {
        RenderedSheet result;
        if (getScale() <= 1) {
            result = null;
        } else {
            result = mContentOperator.getScaledSheet();
            if (result == null
                    || !result.containsPageNo(mCurrentPageNo)) {
                result = null;
            }
        }
        return result;
    }

    /** このメソッドから書籍表示の準備が開始される。
     * @param book 表示対象となるBook。 */
    public void setContents(Book book) {
        // Opens the book without a starting page reference.
        setContents(book, null);
    }

    /** このメソッドから書籍表示の準備が開始される。
     * @param book 表示対象となるBook。 */
    public void setContents(Book book, Serializable firstPagePageRef) {
        // Zoom, the curl and any foreign background thread are reset before the operator opens the
        // new content. A null book still opens but shows no progress dialog and reports no draw
        // miss.
        prepareForRepagination(book != null);
        mContentOperator.openContent(book, firstPagePageRef);
    }

    /**
     * Copies the field to a local before the null check and shows the dialog only while a book is
     * loaded.
     */
    private void showProgressDialog(Situation situation) {
        ProgressDialogManager progressDialogManager = mProgressDialogManager;
        if (progressDialogManager != null && getBook() != null) {
            progressDialogManager.showProgressDialog(situation);
        }
    }

    private void dismissProgressDialog() {
        ProgressDialogManager progressDialogManager = mProgressDialogManager;
        if (progressDialogManager != null) {
            progressDialogManager.dismissProgressDialog();
        }
    }

    /**
     * Called when a rendered sheet arrives. The dialog stays up while the operator is still
     * rendering, and the trace line is logged only on dismissal.
     */
    private void dismissProgressDialogIfLoaded() {
        if (mProgressDialogManager != null && !isLoading()) {
            mProgressDialogManager.dismissProgressDialog();
            Log.t("PAGE_LOADED: pagenum=" + mCurrentPageNo);
        }
    }
    
    /** シートの描画中の場合trueを返す。 */
    public boolean isLoading() {
        // True while the operator is rendering any sheet, not only the current one.
        return mContentOperator.isRendering();
    }
    
    /** ページ解析中の場合trueを返す。 */
    public boolean isAnalyzing() {
        return mContentOperator.isPaginating();
    }
    
    /**
     * The zoom is reset because a scale kept through repagination would carry over to the newly
     * laid out pages. The curl is reset and the extra background thread registered through
     * setForeignThread is cancelled, since both belong to the old layout.
     */
    private void prepareForRepagination(boolean bookIsSpecified) {
        // ズーム中だった場合に再ページングされるとズーム状態に保持されるため、
        // ページングの開始時にズームを初期化しておく
        setScale(1);

        mCurlView.reset();
        if (bookIsSpecified) {
            showProgressDialog(Situation.BOOK_CREATION);
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        }
        cancelThread(mContentOperator.getAnotherBackgroundThread());
    }

    /** ページ解析処理を開始する前に呼び出されるメソッド。 */
    protected void onPaginationStarting() {
        // サブクラスが必要に応じてオーバーライドする想定。
    }

    /** バックグラウンド解析の終了時に呼び出されるメソッド。 */
    protected void onBackgroundAnalysisFinished() {
        // サブクラスが必要に応じてオーバーライドする想定。
    }


    public ProgressDialogManager getProgressDialogManager() {
        return mProgressDialogManager;
    }

    public void setProgressDialogManager(ProgressDialogManager progressDialogManager) {
        mProgressDialogManager = progressDialogManager;
    }

    // ****************************
    // SurfaceHolder.Callback
    // ****************************

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Integer.MIN_VALUE makes the next successful draw count as a page change, which resets
        // scroll and properties for the new size. Zero sheet sizes stand until
        // updateCurrentSheetProperties supplies the real size.
        mCurrentPageNo = Integer.MIN_VALUE;

        final boolean bookIsSpecified = (getBook() != null);
        prepareForRepagination(bookIsSpecified);

        // CurlView needs the new size before sheets for it are drawn.
        mCurlView.surfaceChanged(width, height);

        Size2D surfaceSize = new Size2D(width, height);

        Size2D dummySize = new Size2D(0, 0);
        mContentOperator.setViewSize(surfaceSize);
        mSheetPlacer.setViewSize(surfaceSize);
        mSheetPlacer.setCurrentSheetSize(dummySize);
        mScrollIndicator.setViewSize(surfaceSize);
        mScrollIndicator.setSheetSize(dummySize);

        // viewの背景色をセット
        clearSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The operator runs only while a surface exists. surfaceDestroyed stops it again through
        // releaseInternalResources.
        mContentOperator.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseInternalResources();
    }

    /**
     * Public so a host can release the curl state and stop the operator before the surface is
     * destroyed.
     */
    public void releaseInternalResources() {
        mCurlView.reset();
        mContentOperator.stop();
    }
    
    /**
     * A null thread means none is registered and is ignored.
     */
    private static void cancelThread(CancellableThread th) {
        if (th != null) {
            th.cancel();
        }
    }

    public Book getBook() {
        return mContentOperator.getBook();
    }

    public PageNoManager getPageNoManager() {
        return mContentOperator.getPageNoManager();
    }

    public boolean isValidPageNo(int pageNo) {
        return mContentOperator.isValidPageNo(pageNo);
    }

    /**
     * True only when the minimum page number is fixed and the operator answers definitely false
     * for a backward sheet. A null answer (not known yet) gives false, so during pagination this
     * usually reports false.
     */
    public boolean isFirstPage() {
        boolean result = false;
        if (getPageNoManager().minPageNoIsFixed()) {
            Boolean sheetExists =
                    mContentOperator.hasNeighborSheet(LogicalDirection.BACKWARD);
            if (sheetExists != null && !sheetExists) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The same rule toward FORWARD: the maximum page number must be fixed and the operator must
     * answer definitely false for a forward sheet.
     */
    public boolean isLastPage() {
        boolean result = false;
        if (getPageNoManager().maxPageNoIsFixed()) {
            Boolean sheetExists =
                    mContentOperator.hasNeighborSheet(LogicalDirection.FORWARD);
            if (sheetExists != null && !sheetExists) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Any scroll, zoom and curl are stopped before the seek, and the default scroll side is
     * restored, so the target page opens unzoomed at its default side. The dialog shown here is
     * dismissed by the first draw that finds a current sheet. The result is the operator's seek
     * result.
     */
    public boolean goSpecificPage(int pageNo) {
        showProgressDialog(Situation.DRAWING_CURRENT);
        mSheetPlacer.stopScroll();
        setScale(1);
        mCurlView.reset();
        mNextInitialScrollSide = DEFAULT_INITIAL_SCROLL_SIDE;
        return mContentOperator.seekByPageNo(pageNo);
    }

    /**
     * Unlike goSpecificPage, this keeps zoom and curl state and only reports a draw miss before
     * the operator seeks.
     */
    public void openPageReference(Serializable pageRef) {
        if (mDrawListener != null) {
            mDrawListener.onPageDrawMiss();
        }
        mContentOperator.seekByReference(pageRef);
    }
    
    private void requestCaptionedPageReference(TaskBroker<PointF, Index> pageRequest) {
        if (pageRequest == null) {
            throw new NullPointerException();
        }

        // The operator fills the broker later; the synchronous form below blocks on it.
        mContentOperator.requestCaptionedPermanentReference(pageRequest);
    }

    /**
     * The caller's point is copied because the conversion works in place. A point that does not
     * map onto the sheet is sent as null. The call blocks until the operator answers, and an
     * ExecutionException is turned into an AssertionError.
     */
    public Index getCaptionedPageReference(PointF pt) {
        if (pt != null) {
            pt = new PointF(pt.x, pt.y);
            if (!toUnscaledSheetCoordinates(pt)) {
                pt = null;
            }
        }
        TaskBroker<PointF, Index> pageRequest = new TaskBroker<PointF, Index>(pt);
        requestCaptionedPageReference(pageRequest);
        Index result;
        try {
            result = pageRequest.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
        return result;
    }
    
    public Index getCaptionedPageReference() {
        return getCaptionedPageReference(null);
    }
    
    public Serializable getPageReference(PointF pt) {
        Index result = getCaptionedPageReference(pt);
        // A null Index gives a null reference; otherwise the Index's mPageReference field is
        // returned.
        return (result == null ? null : result.mPageReference);
        
    }
    
    public Serializable getPageReference() {
        return getPageReference(null);
    }

    public void resolvePageReference(TaskBroker<Serializable, Integer> pageRequest) {
        if (pageRequest == null) {
            throw new NullPointerException();
        }

        mContentOperator.requestPageNo(pageRequest);
    }

    /**
     * Blocks until the operator resolves the reference to a page number, and unboxes the Integer
     * result.
     */
    public int resolvePageReference(Serializable pageRef) {
        TaskBroker<Serializable, Integer> pageRequest = new TaskBroker<Serializable, Integer>(pageRef);
        resolvePageReference(pageRequest);

        try {
            return pageRequest.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Converts the view point to unscaled sheet coordinates in place. The conversion result is not
     * checked, so the converted point is sent to the operator either way, and the call blocks for
     * the answer.
     */
    public int[] getAozoraTextPositionInfo(float x, float y) {
        PointF pt = new PointF(x, y);
        toUnscaledSheetCoordinates(pt);
        TaskBroker<PointF, int[]> broker = new TaskBroker<PointF, int[]>(pt);

        mContentOperator.requestAozoraTextPositionInfo(broker);
        try {
            return broker.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    public void requestIndexList(TaskBroker<?, List<Index>> pageRequest) {
        if (pageRequest == null) {
            throw new NullPointerException();
        }

        mContentOperator.requestIndexList(pageRequest);
    }

    /**
     * A cancelled request returns null instead of a list; an execution failure becomes an
     * AssertionError.
     */
    public List<Index> getIndexList() {
        List<Index> result;
        TaskBroker<?, List<Index>> pageRequest = new TaskBroker<Object, List<Index>>(null);
        requestIndexList(pageRequest);
        try {
            result = pageRequest.getUninterruptibly();
        } catch (CancellationException e) {
            result = null;
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
        return result;
    }

    public void requestText(TaskBroker<Integer, String> pageRequest) {
        if (pageRequest == null) {
            throw new NullPointerException();
        }

        mContentOperator.requestText(pageRequest);
    }

    /**
     * A cancelled request returns an empty string; an execution failure becomes an AssertionError.
     */
    public String getText(int pageNo) {
        String result;
        TaskBroker<Integer, String> pageRequest  = new TaskBroker<Integer, String>(Integer.valueOf(pageNo));
        requestText(pageRequest);
        try {
            result = pageRequest.getUninterruptibly();
        } catch (CancellationException e) {
            result = "";
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
        return result;
    }
    
    public int getCurrentPageNo() {
        // Comes from the operator, so it can be ahead of mCurrentPageNo until the next draw
        // updates the field.
        return mContentOperator.getCurrentPageNo();
    }

    public int[] getCurrentPageNos() {
        return mContentOperator.getCurrentPageNos();
    }

    /** ズーム率を固定する場合にtrueを返す。 */
    protected boolean isFixZoomRate() {
        // Subclasses return true to keep the zoom when moving to a neighbour page. The value also
        // goes to SheetPlacer.draw, and its negation goes to SheetPlacer.resetScroll.
        return false;
    }

    public PageProgressionDirection getPageProgressionDirection() {
        return mSheetPlacer.getPageProgressionDirection();
    }

    public boolean goNextPage(boolean animation) {
        return goNeighborPage(LogicalDirection.FORWARD, animation);
    }
    
    public boolean goPreviousPage(boolean animation) {
        return goNeighborPage(LogicalDirection.BACKWARD, animation);
    }
    
    /**
     * Resets to scale 1 before any move unless the zoom rate is fixed, so the neighbour sheet
     * starts unzoomed.
     */
    public boolean goNeighborPage(LogicalDirection direction, boolean animation) {
        boolean result;

        if (!isFixZoomRate()) {
            // 等倍に戻す
            setScale(1);
        }
        if (animation) {
            result = goNeighborPageWithAnimation(direction);
        } else {
            result = goNeighborPageWithoutAnimation(direction);
        }
        return result;
    }

    /**
     * Uses a curl when CurlView is in charge; otherwise SheetPlacer scrolls to the neighbour using
     * mGoNeighborPageScrollAction.
     */
    private boolean goNeighborPageWithAnimation(LogicalDirection direction) {
        final boolean result;
        if (isCurlViewInCharge()) {
            result = goNeighborPageWithCurlAnimation(direction);
        } else {
            result = mSheetPlacer.startScroll(mGoNeighborPageScrollAction, direction);
        }
        return result;
    }

    private boolean goNeighborPageWithCurlAnimation(LogicalDirection direction) {
        boolean result = false;
        // カールアニメーションが終了していない場合はカールアニメーションを実行しない
        if (!mCurlView.isActive()) {
            // シートの移動のアニメーションを止める
            mSheetPlacer.stopScroll();
            // The neighbour is taken from the operator's cache, so it is null while that sheet is
            // not rendered yet.
            RenderedSheet neighborSheet = null;
            switch (direction) {
            case FORWARD:
                neighborSheet = mContentOperator.getNextSheet();
                break;
            case BACKWARD:
                neighborSheet = mContentOperator.getPreviousSheet();
                break;
            }
            // Past the last page, the move is reported as the slide reports it. If the neighbour
            // sheet is not rendered yet, no curl starts. The progress dialog is shown and false
            // is returned.
            if (direction == LogicalDirection.FORWARD && isLastPage()) {
                callOnMoveToNextPageFromLastPageListener(mContentOperator.getCurrentPageNo());
            } else if (neighborSheet == null) {
                showProgressDialog(Situation.DRAWING_NEIGHBOR);
            } else {
                // The scaled sheet request is cleared before curling so the operator stops keeping
                // a zoomed render of the page being turned. The result is whatever doCurl returns.
                clearScaledSheet();
                result = mCurlView.doCurl(direction);
            }
        }
        return result;
    }
    
    /**
     * Only switches the operator's current sheet and queues a redraw. The page-change notice and
     * scroll reset happen in the next onBeforeDrawSurface, using the reversed direction stored
     * here. For example, a BACKWARD move stores FORWARD, so the previous sheet opens from its
     * FORWARD side.
     */
    private boolean goNeighborPageWithoutAnimation(LogicalDirection direction) {
        boolean switched = mContentOperator.switchToNeighborSheet(direction);
        if (!switched) {
            callPageChangeFailureListener(direction);
            return false;
        } else {
            mNextInitialScrollSide = direction.reverse();
            invalidateSurface();
            return true;
        }
    }
    
    /**
     * The physical direction is mapped through the current progression direction. When the mapping
     * gives null, nothing moves and false is returned.
     */
    public boolean goNeighborPage(PhysicalDirection direction, boolean animation) {
        PageProgressionDirection pageProgressionDirection =
                mSheetPlacer.getPageProgressionDirection();
        LogicalDirection dir = pageProgressionDirection.toLogicalDirection(direction);
        boolean result;
        if (dir == null) {
            result = false;
        } else {
            result = goNeighborPage(dir, animation);
        }
        return result;
    }

    public void setContentsPreviewID(String previewID) {
        mContentOperator.setPreviewID(previewID);
    }

    public void setLoadingImage(Drawable loadingImage) {
        mContentOperator.setLoadingImage(loadingImage);
    }
    
    public void setLoadingImageBackgroundColor(int bgColor) {
        mContentOperator.setLoadingImageBackgroundColor(bgColor);
    }

    /**
     * Either way the curl is reset first. false invalidates the rendered sheets and keeps the
     * pagination; true repaginates the whole content.
     */
    public void invalidatePage(boolean forceUpdate) {
        mCurlView.reset();
        if (!forceUpdate) {
            mContentOperator.invalidateAllSheets(true);
        } else {
            // 再ページング
            mContentOperator.repaginate();
        }
    }
    
    public void finish() {
        mContentOperator.onDestory();
    }
    
    /** アクティビティライフサイクルに則って処理を休止する */
    public void onPause() {
        // CurlView pauses before the operator.
        mCurlView.onPause();
        mContentOperator.onPause();
    }
    
    /** アクティビティライフサイクルに則って処理を再開する */
    public void onResume() {
        // CurlView resumes before the operator, the reverse of onPause.
        mCurlView.onResume();
        mContentOperator.onResume();
    }
    
    /** アクティビティライフサイクルに則って処理開始する */
    public void onStart() {
        mContentOperator.onStart();
    }
    
    /** アクティビティライフサイクルに則って処理停止する */
    public void onStop() {
        mContentOperator.onStop();
    }

    /**
     * All four conditions must hold: CURL type, a sheet that is not scrollable at the current
     * scale, no running auto-scroll, and horizontal progression. So a sheet that can be scrolled
     * at the current zoom, or a book with vertical progression, moves by slide instead.
     */
    private boolean isCurlViewInCharge() {
        return (getAnimationType() == AnimationType.CURL
                && !mSheetPlacer.isScrollable() && !mSheetPlacer.isAutoScrolling()
                && mSheetPlacer.getPageProgressionDirection().isHorizontal());
    }

    /**
     * Every event goes to the gesture detector and SheetPlacer, and to CurlView too when it is in
     * charge. Returning true keeps the view receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
        
        mSheetPlacer.onTouchEvent(event);

        if (isCurlViewInCharge()) {
            handleTouchEventWithCurlView(event);
        }

        return true;
    }
    
    /**
     * While the operator renders, touches are kept from CurlView and only the progress dialog is
     * shown. Once a curl is active, the link highlight is removed so it is not left over the
     * turning page.
     */
    private void handleTouchEventWithCurlView(MotionEvent event) {
        if (mContentOperator.isRendering()) {
            // 描画中の場合は、CurlViewに渡さずprogress dialogだけを表示する。
            showProgressDialog(Situation.DRAWING_NEIGHBOR);
        } else {
            // ズームの設定を初期化
            clearScaledSheet();
            mCurlView.onTouchEvent(event);
            if (mCurlView.isActive()) {
                unhighlightLink();
            }
        }
    }

    /**
     * Scale 1 with no viewport tells the operator no high-resolution sheet is wanted;
     * requestScaledPage sends the same values at scale 1 or below.
     */
    private void clearScaledSheet() {
        mContentOperator.setScaleAndViewport(1f, null);
    }

    public boolean isPinchEnabled() {
        return mPinchEnabled;
    }

    public void setPinchEnabled(boolean pinchEnabled) {
        mPinchEnabled = pinchEnabled;
    }

    public boolean currentPageIsScalable() {
        return mCurrentSheetIsScalable;
    }

    /** @deprecated use {@link #setMaxClampedScale(float)} */
    @Deprecated
    public void setMaxZoomRate(float zoomRate) {
        setMaxClampedScale(zoomRate);
    }

    /** @deprecated use {@link #getMaxClampedScale()} */
    @Deprecated
    public float getMaxZoomRate() {
        return getMaxClampedScale();
    }

    public float getMaxClampedScale() {
        return mMaxClampedScale;
    }

    /**
     * Values below 1 and NaN become 1, for example 0.5 becomes 1 and 3 stays 3. The new cap is
     * pushed to SheetPlacer at once, limited by the current sheet's maximum.
     */
    public void setMaxClampedScale(float zoomRate) {
        // Clamp the value。1未満は未対応
        mMaxClampedScale = (zoomRate >= 1 ? zoomRate : 1);
        updateSheetPlacerScaleSettings();
    }
    
    protected float getMinDynamicScale() {
        return mSheetPlacer.getMinDynamicScale();
    }

    protected void setMinDynamicScale(float minDynamicScale) {
        mSheetPlacer.setMinDynamicScale(minDynamicScale);
    }

    /**
     * Converts the point in place from view coordinates. The boolean from SheetPlacer decides
     * whether callers treat the point as on the sheet.
     */
    protected boolean toUnscaledSheetCoordinates(PointF pt) {
        return mSheetPlacer.toUnscaledSheetCoordinates(pt);
    }

    public float getScale() {
        return mSheetPlacer.getScale();
    }

    /** @deprecated use {@code (getScale() != 1)} */
    @Deprecated
    public boolean isZoomed() {
        return (getScale() != 1);
    }

    /**
     * Used as the background by clearSurface and at the start of every SheetPlacer frame. Setting
     * it does not queue a redraw.
     */
    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    public int getDefaultColor() {
        return mDefaultColor;
    }

    /**
     * Asynchronous: the request's done message posts MSG_UPDATE_HIGHLIGHT_RECTS carrying the
     * broker, and the handler installs the path and redraws. A point that does not map onto the
     * sheet clears mHighlight, so a pending result is dropped when it arrives.
     */
    public void highlightLink(float x, float y) {
        PointF pt = new PointF(x, y);
        if (!toUnscaledSheetCoordinates(pt)) {
            mHighlight = false;
        } else {
            mHighlight = true;
            TaskBroker<PointF, Path> highlightRectsRequest = new TaskBroker<PointF, Path>(pt);
            highlightRectsRequest.addDoneMessage(mHandler.obtainMessage(
                    MSG_UPDATE_HIGHLIGHT_RECTS, highlightRectsRequest));
            mContentOperator.requestLinkHighlightPath(highlightRectsRequest);
        }
    }

    /**
     * Redraws only when a highlight was actually visible, that is when the flag was set and a path
     * had arrived.
     */
    public void unhighlightLink() {
        boolean needsRepaint = mHighlight && mHighlightPath != null;
        mHighlight = false;
        mHighlightPath = null;
        if (needsRepaint) {
            invalidateSurface();
        }
    }

    public void setHighlightPaint(Paint highlightPaint) {
        mHighlightPaint = highlightPaint;
        // The Paint is applied at draw time, so a visible highlight needs one redraw to show the
        // new paint.
        if (mHighlight && mHighlightPath != null) {
            // ハイライトの色が変わるのだから再描画が必要だ。
            invalidateSurface();
        }
    }

    public Paint getHighlightPaint() {
        return mHighlightPaint;
    }

    /**
     * Returns null for a point outside the sheet; otherwise blocks until the operator finds the
     * link, turning an ExecutionException into an AssertionError.
     */
    public LinkTarget getLinkTarget(float x, float y) {
        LinkTarget result;
        PointF pt = new PointF(x, y);
        if (!toUnscaledSheetCoordinates(pt)) {
            result = null;
        } else {
            TaskBroker<PointF, LinkTarget> broker = new TaskBroker<PointF, LinkTarget>(pt);
            mContentOperator.requestLinkTarget(broker);
            try {
                result = broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }
        return result;
    }

    /**
     * 現在のシートのOrientation値を取得する。
     * 現在のシートが未生成の場合は-1を返す。
     */
    public int getPageOrientation(int pageNo) {
        // Reads the preferred orientation of the operator's current sheet, or -1 when there is
        // none.
        final RenderedSheet currentRenderedSheet = mContentOperator.getCurrentSheet();
        final int orientation = (currentRenderedSheet == null
                ? -1 : currentRenderedSheet.preferredOrientation);
        return orientation;
    }
    
    public ScaleListener getScaleListener() {
        return mScaleListener;
    }
    
    public void setScaleListener(ScaleListener listener) {
        mScaleListener = listener;
    }

    public int getScalingFrameColor() {
        return mScalingFramePaint.getColor();
    }
    
    /**
     * Changes the Paint shared with the Drawer without queuing a redraw.
     */
    public void setScalingFrameColor(int color) {
        mScalingFramePaint.setColor(color);
    }

    public int getInterpageSpace() {
        return mSheetPlacer.getIntersheetSpace();
    }

    /**
     * Negative spacing is rejected before it reaches SheetPlacer.
     */
    public void setInterpageSpace(int space) {
        if (space < 0) {
            throw new IllegalArgumentException();
        }

        mSheetPlacer.setIntersheetSpace(space);
    }

    public int getInterpageSpaceColor() {
        return mInterpageSpacePaint.getColor();
    }

    public void setInterpageSpaceColor(int color) {
        mInterpageSpacePaint.setColor(color);
    }

    public boolean getGutterIsDrawn() {
        return mContentOperator.gutterIsDrawn();
    }

    public void setGutterIsDrawn(boolean value) {
        mContentOperator.setGutterIsDrawn(value);
    }

    /**
     * Returns null for a point outside the sheet; otherwise blocks for the text and index around
     * it.
     */
    public TextAndIndex getTextAroundPoint(float x, float y) {
        TextAndIndex result;

        PointF pt = new PointF(x, y);
        if (!toUnscaledSheetCoordinates(pt)) {
            result = null;
        } else {
            TaskBroker<PointF, TextAndIndex> broker = new TaskBroker<PointF, TextAndIndex>(pt);
            mContentOperator.requestTextAroundPoint(broker);
            try {
                result = broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        return result;
    }

    /**
     * Above scale 1 it sends the visible part of the current sheet so the operator can render that
     * area at higher resolution, and onNewScaledSheet redraws once it is ready. At 1 or below it
     * sends (scale, null), as clearScaledSheet does.
     */
    private void requestScaledPage() {
        final float currentScale = getScale();
        RectF viewport;
        if (currentScale > 1) {
            viewport = mSheetPlacer.computeCurrentSheetViewport();
        } else {
            viewport = null;
        }
        mContentOperator.setScaleAndViewport(currentScale, viewport);
    }

    @Deprecated
    public void setZoomReset() {
        setScale(1);
    }

    @Deprecated
    public void setZoomX2(float x, float y) {
        // Doubles the current scale around the given view point, for example 1.5 becomes 3, then
        // setScale clamps the result.
        setScale(getScale() * 2, new PointF(x, y));
    }

    @Deprecated
    public void setZoomIncrease() {
        // Adds 1 to the current scale; setScale clamps it to the maximum.
        setScale(getScale() + 1);
    }

    @Deprecated
    public void setZoomDecrease() {
        // Subtracts 1, for example 1 becomes 0. setScale then clears the scaled sheet and the
        // clamp brings it back to the minimum of 1.
        setScale(getScale() - 1);
    }
    
    @Deprecated
    public void setZoomScale(float scale) {
        setScale(scale);
    }

    public void setScale(float scale) {
        setScale(scale, null);
    }

    /**
     * At 1 or below, the scaled sheet is cleared first. After SheetPlacer clamps scale and scroll,
     * requestScaledPage reads the clamped scale. For example, asking for 6 with a cap of 4
     * requests a scaled sheet at 4.
     */
    public void setScale(float scale, PointF focusPoint) {
        if (scale <= 1) {
            clearScaledSheet();
        }

        if (focusPoint != null) {
            mSheetPlacer.setScale(scale, focusPoint);
        } else {
            mSheetPlacer.setScale(scale);
        }
        mSheetPlacer.clampScaleAndScroll();
        requestScaledPage();
    }

    @Override
    public void computeScroll() {
        // View calls this while drawing; SheetPlacer uses it to advance its running auto-scroll.
        mSheetPlacer.computeScroll();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The scroll range, offset and extent overrides all come from SheetPlacer, so the View
        // scrollbars follow its scroll and scale state.
        return mSheetPlacer.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mSheetPlacer.computeHorizontalScrollOffset();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return mSheetPlacer.computeHorizontalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mSheetPlacer.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mSheetPlacer.computeVerticalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mSheetPlacer.computeVerticalScrollExtent();
    }

    @Override
    protected boolean awakenScrollBars() {
        // Shows the scrollbars and starts fading them after 500 ms. updateCurrentSheetProperties
        // and onScrollChanged call it.
        return awakenScrollBars(500);
    }

    public Drawable getHorizontalScrollIndicator() {
        return mScrollIndicator.getHorizontalScrollIndicator();
    }

    /**
     * The old drawable is detached and unscheduled, and the new one gets this view as callback;
     * verifyDrawable then accepts it so its animations and invalidations reach this view.
     */
    public void setHorizontalScrollIndicator(Drawable d) {
        dispose(getHorizontalScrollIndicator());
        d.setCallback(this);
        mScrollIndicator.setHorizontalScrollIndicator(d);
    }

    public Drawable getVerticalScrollIndicator() {
        return mScrollIndicator.getVerticalScrollIndicator();
    }

    /**
     * Same replacement steps as for the horizontal indicator.
     */
    public void setVerticalScrollIndicator(Drawable d) {
        dispose(getVerticalScrollIndicator());
        d.setCallback(this);
        mScrollIndicator.setVerticalScrollIndicator(d);
    }

    private void dispose(Drawable drawable) {
        if (drawable != null) {
            drawable.setCallback(null);
            unscheduleDrawable(drawable);
        }
    }

    /**
     * Accepts the two scroll indicators and otherwise defers to View; a null drawable goes
     * straight to the superclass.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        if (who == null) {
            return super.verifyDrawable(who);
        }
        return (who.equals(getHorizontalScrollIndicator())
                || who.equals(getVerticalScrollIndicator()) || super.verifyDrawable(who));
    }

    public OnPageChangedListener getOnPageChangedListener() {
        return mOnPageChangedListener;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListener = listener;
    }
    
    public OnMoveToNextPageFromLastPageListener getOnMoveToNextPageFromLastPageListener() {
        return mOnMoveToNextPageFromLastPageListener;
    }
    
    public void setOnMoveToNextPageFromLastPageListener(OnMoveToNextPageFromLastPageListener listener) {
        mOnMoveToNextPageFromLastPageListener = listener;
    }

    public PageChangeFailureListener getPageChangeFailureListener() {
        return mPageChangeFailureListener;
    }
    
    public void setPageChangeFailureListener(PageChangeFailureListener listener) {
        mPageChangeFailureListener = listener;
    }

    public void setBadContentListener(BadContentListener listener) {
        mBadContentListener = listener;
    }
    
    /**
     * The analysis listener is stored in the content operator, which calls it during pagination.
     */
    public AnalysisListener getAnalysisListener() {
        return mContentOperator.getAnalysisListener();
    }
    
    public void setAnalysisListener(AnalysisListener listener) {
        mContentOperator.setAnalysisListener(listener);
    }

    public DrawListener getDrawListener() {
        return mDrawListener;
    }
    
    public void setDrawListener(DrawListener listener) {
        mDrawListener = listener;
    }
    
    public void setOutOfMemoryErrorHandler(OutOfMemoryErrorHandler handler) {
        mOutOfMemoryErrorHandler = handler;
    }

    public LowResolutionModeListener getLowResolutionModeListener() {
        return mLowResolutionModeListener;
    }
    
    public void setLowResolutionModeListener(LowResolutionModeListener listener) {
        mLowResolutionModeListener =  listener;
    }
    
    /**
     * The thread registered before is cancelled when it is replaced. prepareForRepagination also
     * cancels the registered thread.
     */
    public void setForeignThread(CancellableThread thread) {
        cancelThread(mContentOperator.getAnotherBackgroundThread());
        mContentOperator.setAnotherBackgroundThread(thread);
    }

    /** ContentOperatorProxy、SheetPlacer、CurlViewからPageViewへの通知・依頼を受け付けるコールバック。 */
    private final class CallbackImpl implements ContentOperatorProxy.Callback, SheetPlacer.Callback, CurlView.Callback {

        /**
         * Passes the operator's resolution reduction ratio on to the listener, if one is set.
         */
        @Override
        public void onLowResolutionMode(float reductionRatio) {
            if (mLowResolutionModeListener != null) {
                mLowResolutionModeListener.onResolutionReduced(reductionRatio);
            }
        }
        
        /**
         * Only forwards the error; with no handler set it is dropped here.
         */
        @Override
        public void onOutOfMemoryError(OutOfMemoryError error) {
            if (mOutOfMemoryErrorHandler != null) {
                mOutOfMemoryErrorHandler.onOutOfMemoryError(error);
            }
        }

        /**
         * Lets subclasses react through the protected onPaginationStarting hook.
         */
        @Override
        public void onPaginationStarting() {
            PageView.this.onPaginationStarting();
        }
        
        @Override
        public void onBookLoadError() {
            if (mBadContentListener != null) {
                mBadContentListener.badContent();
            }
        }
        
        /**
         * View size errors from the operator are ignored.
         */
        @Override
        public void onViewSizeError() {
        }
        
        @Override
        public void onPaginationError() {
            if (mBadContentListener != null) {
                mBadContentListener.badContent();
            }
        }
        
        /**
         * After a failed analysis no sheet may arrive to dismiss the dialog, so it is dismissed
         * here. The subclass hook runs on success and on failure.
         */
        @Override
        public void onPaginationFinished(boolean success) {
            if (!success) {
                // failed analysis
                dismissProgressDialog();
            }
            onBackgroundAnalysisFinished();
        }
        
        /**
         * Only reports a draw miss; the next draw finds no current sheet and shows the progress
         * dialog.
         */
        @Override
        public void onCurrentSheetInvalidated() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        }

        /**
         * A sheet that contains the current page marks the surface dirty so its properties are
         * refreshed. A redraw is queued when the current page differs from the last drawn one or
         * when nothing is rendering. For example, with page 7 current and drawn and neighbours
         * still rendering, the sheet is not redrawn until rendering stops.
         */
        @Override
        public void onNewRenderedSheet(RenderedSheet renderedSheet) {
            int currentPageNo = mContentOperator.getCurrentPageNo();

            // 現在のページを含むシートが描画された場合は再描画が必要
            if (renderedSheet.containsPageNo(currentPageNo)) {
                mSurfaceIsDirty = true;
            }

            if (currentPageNo != mCurrentPageNo || !isLoading()) {
                invalidateSurface();
                dismissProgressDialogIfLoaded();
            }
        }

        /**
         * A high-resolution sheet is drawn only over a matching page, so this just queues a redraw
         * and getScaledSheetIfAvailable decides whether it is used.
         */
        @Override
        public void onNewScaledSheet(RenderedSheet scaledSheet) {
            invalidateSurface();
        }
        
        /**
         * Goes through goSpecificPage, so zoom, curl and scroll are reset as for a user jump.
         */
        @Override
        public void requestSeek(int seekPageNo) {
            goSpecificPage(seekPageNo);
        }
        
        /**
         * For PDF contents, as ViewerUtil reports, the background colour becomes white here and
         * onSheetSwitched sets it back to black. A forward query on the last page also notifies
         * the last-page listener. An unknown answer (null) counts as no sheet.
         */
        @Override
        public boolean neighborSheetExists(LogicalDirection direction) {
            if(ViewerUtil.isPDFContents()) {
                setDefaultColor(Color.WHITE);
            }
            if (isLastPage() && direction == LogicalDirection.FORWARD) {
                callOnMoveToNextPageFromLastPageListener(mContentOperator.getCurrentPageNo());
            }
            Boolean result = mContentOperator.hasNeighborSheet(direction);
            return (result == null ? false : result);
        }

        @Override
        public void onCurlStartFailure(LogicalDirection direction) {
            callPageChangeFailureListener(direction);
        }

        /**
         * The operator computes the neighbour page bounds that CurlView asks for.
         */
        @Override
        public Rect computeNeighborPageBounds(LogicalDirection direction, int x, int y) {
            return mContentOperator.computeNeighborPageBounds(direction, x, y);
        }

        /**
         * SheetPlacer has finished sliding to a neighbour; the actual switch then runs without
         * animation, and it also resets zoom unless the zoom rate is fixed.
         */
        @Override
        public void onSheetSwitched(LogicalDirection direction) {
            if (ViewerUtil.isPDFContents()) {
                setDefaultColor(Color.BLACK);
            }
            goNeighborPage(direction, false);
        }

        @Override
        public void onSheetSwitchFailure(LogicalDirection direction) {
            callPageChangeFailureListener(direction);
        }
        
        /**
         * Routed through this view's invalidate so a surface draw is queued as well.
         */
        @Override
        public void invalidate() {
            PageView.this.invalidate();
        }
        
        /**
         * Queues a redraw, then maps the physical turn direction to a logical one to switch the
         * operator's sheet without animation.
         */
        @Override
        public void onCurlEnd(PhysicalDirection pageChangeDirection) {
            invalidateSurface();
            goNeighborPage(pageChangeDirection, false);
        }

        /**
         * The sheet getters give CurlView the same cached sheets that the operator gives to
         * drawing.
         */
        @Override
        public RenderedSheet getCurrentSheet() {
            return mContentOperator.getCurrentSheet();
        }
        
        @Override
        public RenderedSheet getPreviousSheet() {
            return mContentOperator.getPreviousSheet();
        }

        @Override
        public RenderedSheet getNextSheet() {
            return mContentOperator.getNextSheet();
        }

        /**
         * A curl that starts while zoomed drops the scaled sheet first, as the existing comment
         * says; the bitmap comes from the operator, and releaseBitmap returns it.
         */
        @Override
        public Bitmap obtainBitmap() {
            // ズーム中にカールが動作した場合は、ズームをオリジナルに戻す
            clearScaledSheet();
            return mContentOperator.obtainBitmap();
        }

        @Override
        public void releaseBitmap(Bitmap bm) {
            mContentOperator.reclaimBitmap(bm);
        }

        /**
         * The inverse of isCurlViewInCharge, so only one of SheetPlacer and CurlView handles a
         * drag.
         */
        @Override
        public boolean sheetPlacerHandlesScroll() {
            return !isCurlViewInCharge();
        }
        
        /**
         * Scaling is left to SheetPlacer except while a curl animation runs.
         */
        @Override
        public boolean sheetPlacerHandlesScale() {
            return !mCurlView.isAnimating();
        }
        
        /**
         * A pinch starts only if SheetPlacer may scale, pinching is enabled and the current sheet
         * is scalable. On start it runs the same steps as onScale.
         */
        @Override
        public boolean onScaleBegin(float scale) {
            boolean success = false;
            // We will handle only when pinch is enabled and the current page is scalable.
            if (sheetPlacerHandlesScale() && isPinchEnabled() && currentPageIsScalable()) {
                onScale(scale);
                success = true;
            }
            return success;
        }
        
        /**
         * Each scale step cancels any curl and removes the link highlight, then reports the new
         * scale to the ScaleListener.
         */
        @Override
        public void onScale(float scale) {
            mCurlView.reset();
            unhighlightLink();
            ScaleListener scaleListener = getScaleListener();
            if (scaleListener != null) {
                scaleListener.onScale(scale);
            }
        }
        
        /**
         * The high-resolution render is requested only when the pinch ends, at the final scale.
         */
        @Override
        public void onScaleEnd(float scale) {
            requestScaledPage();
        }

        /**
         * Every scroll cancels any curl and removes the highlight. A redraw and scrollbar wake-up
         * happen only when SheetPlacer asks for them.
         */
        @Override
        public void onScrollChanged(boolean requestSurfaceInvalidation) {
            mCurlView.reset();
            unhighlightLink();

            if (requestSurfaceInvalidation) {
                invalidateSurface();
                awakenScrollBars();
            }
        }
        
        /**
         * After scrolling stops, the scaled-sheet viewport is sent again so the high-resolution
         * render covers the newly visible area.
         */
        @Override
        public void onScrollFinished() {
            requestScaledPage();
        }
    }
}
