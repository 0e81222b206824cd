/*
 * Stacks a front surface, a vertical scroll view and a horizontal scroll view in one frame, and
 * moves a single back ImageView between the two scroll containers so that a larger back bitmap can
 * be scrolled over the front image. A three-value state in mLayoutStatus (forward, scroll,
 * animation) gates every operation. All touches pass through one shared touch listener into a
 * scale detector and a gesture detector; these report to the registered listeners only in forward
 * state, and otherwise they drive scrolling and flinging. Entering scroll state asks
 * OnScrollLayoutListener for the back image, and leaving it through changeToSingleViewMode reports
 * the scroll offset and rebuilds the front and back through onDrawFront/onCreateBack. Direction
 * changes and back images requested during a slide animation are held until the animation ends,
 * and single-image mode shows only the back ImageView with scrolling disabled.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * 前方画像（Surface）と，スクロール可能な背面画像を重ねて表示するView．<br>
 * <br>
 * 前方画像の上にスクロールViewを重ね，タッチイベントを制御することで背面画像をスクロールさせます．<br>
 * タッチ・ジェスチャのイベントは登録されたリスナーへ通知します．<br>
 */
public class ScrollLayout extends FrameLayout {

    // スクロール方向 //
    /**
     * フリックの向き： 上フリック
     */
    public static final byte FLING_UP = 0;
    /**
     * フリックの向き： 下フリック
     */
    public static final byte FLING_DOWN = 1;
    /**
     * フリックの向き： 右フリック
     */
    public static final byte FLING_RIGHT = 2;
    /**
     * フリックの向き： 左フリック
     */
    public static final byte FLING_LEFT = 3;

    /**
     * 前方画像が切り替わる方向： 左から右へ移動
     */
    public static final byte ANIMATION_FROM_LEFT = 1;
    /**
     * 前方画像が切り替わる方向： 右から左へ移動
     */
    public static final byte ANIMATION_FROM_RIGHT = 0;
    /**
     * 前方画像が切り替わる方向： 上から下へ移動
     */
    public static final byte ANIMATION_FROM_TOP = 2;
    /**
     * 前方画像が切り替わる方向： 下から上へ移動
     */
    public static final byte ANIMATION_FROM_BOTTOM = 3;
    /**
     * 前方画像が切り替わる方向： アニメーションさせない
     */
    public static final byte ANIMATION_NON = 4;

    /**
     * 状態：前方画像を表示し、フリックでスクロール開始
     */
    public static final byte STATE_FORWARD = 0;
    /**
     * 状態：背面画像を表示し、スクロール中
     */
    public static final byte STATE_SCROLL = 1;
    /**
     * 状態：アニメーションによる画像切り替え中
     */
    public static final byte STATE_ANIMATION = 2;

    private static final int COMIC_FLING_SCROLL = 0x100; // コミックのスクロール//

    // 定数 //
    private static final int DEFAULT_ANIMATION_TIME = 500;
    /**
     * These literals equal the platform's ViewGroup.LayoutParams MATCH_PARENT (-1) and
     * WRAP_CONTENT (-2) values.
     */
    private static final int FILL_PARENT = -1; //レイアウトサイズを親に合わせる
    private static final int WRAP_CONTENT = -2; //レイアウトサイズを自身のコンテンツに合わせる
    /**
     * One static instance is shared by the surface and back image of every ScrollLayout, so it
     * must not be mutated; the 1x1 size only holds until real params are set.
     */
    private static final FrameLayout.LayoutParams DEFAULT_SURFACE_PARAMS = new FrameLayout.LayoutParams(1, 1);
    /**
     * The front surface fills the layout, the vertical container fills the width and wraps its
     * height, and the horizontal container wraps its width and fills the height.
     */
    private static final FrameLayout.LayoutParams FORWARD_LAYOUT_PARAM = new FrameLayout.LayoutParams(FILL_PARENT, FILL_PARENT);
    private static final FrameLayout.LayoutParams VERTICAL_LAYOUT_PARAM = new FrameLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
    private static final FrameLayout.LayoutParams HORIZON_LAYOUT_PARAM = new FrameLayout.LayoutParams(WRAP_CONTENT, FILL_PARENT);

    // 共通変数 //
    //・前方画像
    private ScrollSurface mSurface = null; // フロントサーフェス//
    private Bitmap mForwardBitmap = null; // 現在の前方画像//
    /**
     * Created with Bitmap.createBitmap in updateForwardAnimation for slide-out directions; the
     * previous copy is recycled before a new one is made, and the current one is recycled in
     * releaseAll.
     */
    private Bitmap mLastFowardBitmap = null; // アニメーション時に背面に使う前回の前方画像のコピー//
    //・縦方向用UI部品
    private VerticalScroll mScrollView = null;
    /**
     * Only one of mLinear and mHLinear holds mBackImage at a time; updateScrollViewLayout moves it
     * when the axis changes.
     */
    private LinearLayout mLinear = null;
    //・横方向用UI部品
    private HorizonScroll mHScrollView = null;
    private LinearLayout mHLinear = null;
    //・両方向共有するUI部品（ImageView）
    private ImageView mBackImage = null; // 背面画像を表示するImageView（縦または横のLinearLayoutに配置）
    /**
     * Set by setBack and replaced by drawForward from onCreateBack; changeToScrollMode refuses to
     * enter scroll state while it is null.
     */
    private Bitmap mBackBitmap = null; // 背面スクロールさせる画像イメージ//
    // リスナー //
    private Handler mHandler = null;
    private OnScrollLayoutListener mOnScrollLayoutListener = null; // コールバック//
    private OnFlingListener mOnFlingListener = null;
    private OnTouchListener mOnTouchListener = null;
    /**
     * When the gesture listener also implements OnDoubleTapListener, setOnGestureListener stores
     * it again in mOnDoubleTapListener.
     */
    private GestureDetector.OnGestureListener mOnGestrueListener = null;
    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;
    ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = null;
    // Viewアニメーション //
    private TranslateAnimation mTranslate = null;
    // 例外通知 //
    private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
    private ScrollSurface.OnSizeChangedListener mOnSizeChangedListener = null;

    private Rect mRect = new Rect();
    /**
     * Direction the cached mTranslate was built for; a new animation is built only when the
     * requested direction differs.
     */
    private byte mTranslationDirection; // アニメーション方向//
    /**
     * Every public entry point checks this state; it leaves STATE_FORWARD only through
     * changeToScrollMode or updateForwardAnimation and returns through changeToSingleViewMode.
     */
    private byte mLayoutStatus = STATE_FORWARD; // レイアウトの状態//

    private int mAnimationTime = DEFAULT_ANIMATION_TIME; // アニメーション時間//
    /**
     * Saved scroll offset along the current axis (x when horizontal, y when vertical), reapplied
     * each time scroll mode is entered.
     */
    private int mBackPosition = 0;
    /**
     * Last touch action seen outside animation; the scroll-state listener leaves scroll mode only
     * after it is ACTION_UP.
     */
    private int mLastAction = MotionEvent.ACTION_UP;
    /**
     * False until the first size notification, which draws the front image once and sets the back
     * image's starting visibility.
     */
    private boolean mIsInitialized = false;
    /**
     * Set on ACTION_DOWN while scrolling so that onScrollViewScroll drops the next scroll delta;
     * updateBack(null) also clears it.
     */
    private boolean mIsChangeScrollState = false;
    private boolean mIsHorizontal = false; // false:縦 true:横//（true時は、横方向へスクロールする）
    /**
     * Requested axis, applied by updateScrollViewLayout right away or, during an animation, when
     * it ends.
     */
    private boolean mLastRequestDirection = mIsHorizontal;
    private boolean mEnableScroll = false; //スクロール可能か
    private boolean mForceDisableScrollAnimation = false; // スクロールアニメーションの強制無効化//
    private boolean mIsEnableSingleImgViewMode = false; // 一画面表示モードフラグ//（背面のImageViewだけで表示する状態）
    /**
     * True once a scale gesture has run; touch events are then swallowed until the gesture ends.
     */
    private boolean mLastScaled = false;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public ScrollLayout(Context context) {
        super(context);
        // 初期化//
        initialize();
    }

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初期化//
        initialize();
    }

    /**
     * 各ScrollViewと内部のViewの構成を行う.<br>
     */
    private void initialize() {
        // Both scroll containers are built up front and both stay in the frame, so switching axis
        // only moves mBackImage between them.
        mScrollView = new VerticalScroll(getContext()); // 縦スクロール用ScrollView
        mHScrollView = new HorizonScroll(getContext()); // 横スクロール用ScrollView
        mLinear = new LinearLayout(getContext()); // mScrollView内のmBackImageを配置
        mHLinear = new LinearLayout(getContext()); // mHScrollView内のmBackImageを配置
        mSurface = new ScrollSurface(getContext());
        mBackImage = new ImageView(getContext()); // Linear内のChildとして配置

        // 共通指定
        mScrollView.setVerticalFadingEdgeEnabled(false); // 端フェード（縦：無効化）
        mScrollView.setHorizontalFadingEdgeEnabled(false); // 端フェード（横：無効化）
        mScrollView.setVerticalScrollBarEnabled(false); // スクロールバー（縦：無効化）
        mScrollView.setHorizontalScrollBarEnabled(false); // スクロールバー（横：無効化）
        mScrollView.setFocusable(false); // フォーカス（無効）
        mHScrollView.setVerticalFadingEdgeEnabled(false); // 端フェード（縦：無効化）
        mHScrollView.setHorizontalFadingEdgeEnabled(false); // 端フェード（横：無効化）
        mHScrollView.setVerticalScrollBarEnabled(false); // スクロールバー（縦：無効化）
        mHScrollView.setHorizontalScrollBarEnabled(false); // スクロールバー（横：無効化）
        mHScrollView.setFocusable(false); // フォーカス（無効）
        // Placeholder size until FORWARD_LAYOUT_PARAM and updateBack set the real params.
        mSurface.setLayoutParams(DEFAULT_SURFACE_PARAMS); // (1,1)指定。一時的なサイズ
        mBackImage.setLayoutParams(DEFAULT_SURFACE_PARAMS);

        // リスナー設定
        mScrollView.setOnTouchListener(mOnScrollViewOnTouchListener);
        mHScrollView.setOnTouchListener(mOnScrollViewOnTouchListener);
        mSurface.setOnTouchListener(mOnScrollViewOnTouchListener);
        mSurface.setOnSizeChangedListener(mOnSurfaceSizeChangedListener);
        // super is used because this class's setOnTouchListener only stores the caller's listener
        // for forwarding.
        super.setOnTouchListener(mOnScrollViewOnTouchListener);

        // add
        mLinear.addView(mBackImage); // 初期状態は縦スクロール側に背面画像を配置
        mScrollView.addView(mLinear, VERTICAL_LAYOUT_PARAM);
        mHScrollView.addView(mHLinear, HORIZON_LAYOUT_PARAM);

        // Goes through the override below, which also applies the flag to both scroll views; that
        // is why it runs after they are created.
        setScrollContainer(false);
        // FrameLayout draws later children on top, so the horizontal container is above the
        // vertical one, and both are above the surface.
        addView(mSurface, FORWARD_LAYOUT_PARAM);
        addView(mScrollView, VERTICAL_LAYOUT_PARAM);
        addView(mHScrollView, HORIZON_LAYOUT_PARAM);
    }

    /**
     * 全イメージ破棄、mSurface.releaseAll()でイメージ破棄
     */
    public void releaseAll() {
        // Bitmaps passed in through setBack and updateForward are recycled here, so callers must
        // not draw them afterwards.
        if (mBackBitmap != null) {
            mBackBitmap.recycle();
            mBackBitmap = null;
        }

        if (mForwardBitmap != null) {
            mForwardBitmap.recycle();
            mForwardBitmap = null;
        }
        if (mLastFowardBitmap != null) {
            mLastFowardBitmap.recycle();
            mLastFowardBitmap = null;
        }

        // The surface frees its own images; this method never touches mBackImage's drawable.
        mSurface.releaseAll();
        System.gc();
    }

    /**
     * スクロールアニメーションの強制無効化を設定.<br>
     * 有効にすると一画面表示モードになる.
     *
     * @param disable true=スクロールアニメーションを無効化
     */
    public void setForceDisableScrollAnimation(boolean disable) {
        // Turning the flag off passes false, and with the flag now clear, single-image mode is
        // left as well.
        mForceDisableScrollAnimation = disable;
        setIsEnableSingleImageViewMode(mForceDisableScrollAnimation);
    }

    /**
     * スクロールを許可するか.<br>
     *
     * @param isScrollable true=スクロール許可
     */
    public void setScrollable(boolean isScrollable) {
        // An unchanged value returns early, so the scroll listeners are never registered twice.
        if (mEnableScroll == isScrollable) {
            return;
        }
        mEnableScroll = isScrollable;
        if (mEnableScroll) {
            // 有効化
            mScrollView.setOnScrollListener(mScrollViewScrollListener);
            mHScrollView.setOnScrollListener(mScrollViewScrollListener);
            // 一画面表示モードを解除
            setIsEnableSingleImageViewMode(false);
        } else {
            // 無効化
            stopScroll();
            mScrollView.setOnScrollListener(null);
            mHScrollView.setOnScrollListener(null);
        }
    }

    /**
     * スクロールの向きをセット.
     *
     * @param isHorizontal true=横向き
     */
    public void setHorizontal(boolean isHorizontal) {
        // The request is only recorded here; updateScrollViewLayout compares it with mIsHorizontal
        // and returns if nothing changed.
        mLastRequestDirection = isHorizontal;
        if (mLayoutStatus != STATE_ANIMATION) {
            // アニメーション中でないならここでスクロール変更.
            // アニメーション中であれば,アニメーション終了時に反映する.
            updateScrollViewLayout();
        }
    }

    /**
     * 一画面表示モードの設定.<br>
     * 一画面表示モードでは背面のImageViewだけで表示し，スクロールは無効になる.<br>
     *
     * @param isEnable true=一画面表示
     */
    public void setIsEnableSingleImageViewMode(boolean isEnable) {
        // The effective mode is the OR of the request and the force flag, so with force on, a
        // request of false still yields true.
        boolean isEnableSingleImageViewMode =
                (isEnable || mForceDisableScrollAnimation) ? true : false; // 「スクロールアニメーション強制無効」または「一画面表示」なら一画面表示モード //

        if (mIsEnableSingleImgViewMode == isEnableSingleImageViewMode) {
            // 変化なしなら何もしない //
            return;
        }

        // Stored before setScrollable is called so that any nested call sees the new mode.
        mIsEnableSingleImgViewMode = isEnableSingleImageViewMode;

        if (mIsEnableSingleImgViewMode) {
            // 有効化 //
            setScrollable(false);
            mBackImage.setVisibility(VISIBLE); // 背面のImageViewを表示
            mSurface.setVisibility(GONE); // mSurfaceを非表示
        } else {
            // 無効化 //
            mSurface.setVisibility(VISIBLE);
            mBackImage.setVisibility(INVISIBLE);
            // Reapplies mBackBitmap's size and content, because in single mode the ImageView was
            // showing a copy of the surface image instead.
            updateBack(mBackBitmap);
        }
    }

    /**
     * スクロールコンテナ設定.<br>
     *
     * @param isScrollContainer true=スクロールコンテナにする
     */
    @Override
    public void setScrollContainer(boolean isScrollContainer) {
        // Both scroll views must already exist when this runs.
        super.setScrollContainer(isScrollContainer);
        mHScrollView.setScrollContainer(isScrollContainer);
        mScrollView.setScrollContainer(isScrollContainer);
    }

    /**
     * スクロールを停止.<br>
     *
     */
    public void stopScroll() {
        // 背面スクロール時のみ処理 //
        if (mLayoutStatus != STATE_SCROLL) {
            // In forward or animation state there is no scroll to stop.
            return;
        }

        // 移動量0のスクロールで進行中のスクロールを止める //
        if (mIsHorizontal) {
            mHScrollView.smoothScrollBy(0, 0);
        } else {
            mScrollView.smoothScrollBy(0, 0);
        }
    }

    /**
     * スクロール層の位置を設定.<br>
     *
     * @param position スクロール層の位置
     */
    public void setBackPosition(int position) {
        // Only the current axis is used; for example, 300 scrolls the vertical view to (0, 300) or
        // the horizontal one to (300, 0).
        mBackPosition = position; // 背面スクロール位置は記録

        if (mIsHorizontal == false) { // 縦スクロールの場合
            mScrollView.scrollTo(0, mBackPosition);
        } else { // 横スクロールの場合
            mHScrollView.scrollTo(mBackPosition, 0);
        }
    }

    /**
     * 前方画像を更新.<br>
     *
     * @param bitmap 前方画像
     */
    public void updateForward(Bitmap bitmap) {
        // 前方画像セット //
        mForwardBitmap = bitmap;

        // 一画面表示モードなら，背面も更新 //
        if (mIsEnableSingleImgViewMode) {
            // In single mode the ImageView mirrors the surface; updateBack posts that copy so it
            // runs after the draw below.
            updateBack(bitmap);
        }

        // アニメーション中なら，アニメーション終了時に描画される //
        if (mLayoutStatus != STATE_ANIMATION) {
            // Surfaceへイメージ描画 //
            mSurface.draw(bitmap);
        }
    }

    /**
     * 前方画像をアニメーションして変更する.<br>
     *
     * @param bitmap    前方画像
     * @param direction アニメーションの方向
     * @param lastbitmap 前回の前方画像
     */
    public void updateForwardAnimation(Bitmap bitmap, byte direction, Bitmap lastbitmap) {
        // 一画面表示モードならアニメーションしない //
        if (mIsEnableSingleImgViewMode) {
            // In single mode the change is immediate, with no slide.
            updateForward(bitmap);
            return;
        }
        // Stored even when no animation follows, so a later redraw at the end of the animation or
        // in drawForward can use it.
        mForwardBitmap = bitmap;
        // 前方画像のみ表示中の場合だけアニメーションする //
        if (mLayoutStatus != STATE_FORWARD) {
            // In scroll or animation state no new slide starts; the new image is only stored.
            return;
        }

        // アニメーション設定 //
        mLayoutStatus = STATE_ANIMATION;

        // FROM_BOTTOM and FROM_RIGHT slide the old image out, so the back layer gets a copy of the
        // previous front while the surface shows the new one; the other directions slide the new
        // image in over the old surface.
        if (direction == ANIMATION_FROM_BOTTOM || direction == ANIMATION_FROM_RIGHT) { //前回の前方画像を背面とする
            if(mLastFowardBitmap != null){
                mLastFowardBitmap.recycle();
                mLastFowardBitmap = null;
            }

            // A private copy keeps the sliding layer independent of the caller's bitmap; the
            // previous copy was recycled just above.
            mLastFowardBitmap = Bitmap.createBitmap(lastbitmap);
            updateBack(mLastFowardBitmap);

        }else {
            updateBack(mForwardBitmap);
        }

        // アニメーター設定 //

        if (mTranslate == null || mTranslationDirection != direction) {
            mTranslationDirection = direction;
            switch (mTranslationDirection) {
                case ANIMATION_FROM_RIGHT:
                    mTranslate = new TranslateAnimation(0, -getWidth(), 0, 0);
                    break;
                case ANIMATION_FROM_LEFT:
                    mTranslate = new TranslateAnimation(-getWidth(), 0, 0, 0);
                    break;
                case ANIMATION_FROM_TOP:
                    mTranslate = new TranslateAnimation(0, 0, -getHeight(), 0);
                    break;
                case ANIMATION_FROM_BOTTOM:
                    mTranslate = new TranslateAnimation(0, 0, 0, -getHeight());
                    break;
                default:
                    // Any other value, ANIMATION_NON included, slides in from one view height
                    // below.
                    mTranslate = new TranslateAnimation(0, 0, getHeight(), 0);
            }
            // The end callback returns the layout to forward state through changeToSingleViewMode.
            mTranslate.setAnimationListener(mAnimationListener); // 終了受け取り
        }

        // Reapplied every time, so setForwardAnimationTime takes effect on the next slide.
        mTranslate.setDuration(mAnimationTime);

        // For slide-out directions the surface must show the new image before the back layer
        // starts moving away, so the draw and the start are posted together; for slide-in
        // directions the animation starts at once and the surface keeps the old image until the
        // end.
        if (direction != ANIMATION_FROM_TOP && direction != ANIMATION_FROM_LEFT) {
            mBackImage.setVisibility(VISIBLE);
            if (mHandler == null) {
                mHandler = new Handler();
            }
            //forward draw
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 前方画像を更新してからアニメーション開始 //
                    mSurface.draw(mForwardBitmap);
                    if (mIsHorizontal) {
                        // The container animated is the one that currently holds mBackImage,
                        // chosen by the current axis.
                        mHScrollView.startAnimation(mTranslate);
                    } else {
                        mScrollView.startAnimation(mTranslate);
                    }
                }
            });
        } else {        //draw back
            if (mIsHorizontal) {
                mHScrollView.startAnimation(mTranslate);
            } else {
                mScrollView.startAnimation(mTranslate);
            }
            mBackImage.setVisibility(VISIBLE); // 背面画像表示
        }
    }

    /**
     * 前方スライドアニメーションにかける時間.<br>
     *
     * @param animationTime 前方スライドアニメーション時間[ms]
     */
    public void setForwardAnimationTime(int animationTime) {
        // Milliseconds; the default is DEFAULT_ANIMATION_TIME, 500.
        mAnimationTime = animationTime;
    }

    /**
     * 背面の画像をセット.<br>
     *
     * @param bitmap 背面に表示する画像イメージ
     */
    public void setBack(Bitmap bitmap) {
        // 背面画像セット //
        mBackBitmap = bitmap;
        // During animation, changeToSingleViewMode applies the stored mBackBitmap once the slide
        // ends.
        if (mLayoutStatus != STATE_ANIMATION) { // アニメーション中以外
            updateBack(bitmap); // -> ImageView.setImageBitmapにより表示
        }
    }

    /**
     * スクロールモードにして指定量だけスムーズスクロールする.
     *
     * @param scrollValue 移動量px +-整数
     */
    public void smoothScroll(int scrollValue) {
        // If there is no back bitmap, the state stays forward, but the scroll request is still
        // sent to the container.
        changeToScrollMode();
        if (mIsHorizontal) {
            mHScrollView.smoothScrollBy(scrollValue, 0);
        } else {
            mScrollView.smoothScrollBy(0, scrollValue);
        }
    }

    /**
     * ページ単位でスクロールを下へ移動させる.<br>
     *
     */
    public void pageDown() {
        // Page scrolling also enters scroll mode first, and the scroll-stop listener later returns
        // the layout to forward state.
        changeToScrollMode();
        if (mIsHorizontal) { // 横スクロールの場合
            mHScrollView.pageScroll(FOCUS_RIGHT); // 右にスクロール
        } else { // 縦スクロールの場合
            mScrollView.pageScroll(FOCUS_DOWN); // 下にスクロール
        }
    }

    /**
     * ページ単位でスクロールを上へ移動させる.<br>
     *
     */
    public void pageUp() {
        changeToScrollMode();
        if (mIsHorizontal) { // 横スクロールの場合
            mHScrollView.pageScroll(FOCUS_LEFT);// 左にスクロール
        } else { // 縦スクロールの場合
            mScrollView.pageScroll(FOCUS_UP); // 上にスクロール
        }
    }

    /**
     * 横方向なのか.<br>
     *
     */
    public boolean isHorizontal() {
        return mIsHorizontal;
    }

    /**
     * レイアウトの状態を取得.<br>
     *
     */
    public int getLayoutStatus() {
        // Holds one of the STATE_* byte values widened to int.
        return mLayoutStatus;
    }

    /**
     * コンテキストメニューを開く.<br>
     *
     */
    public void openContextMenu() {
        // A long click on the surface triggers the context menu listener set through
        // setOnCreateContextMenuListener.
        mSurface.performLongClick();
    }

    /**
     * スクロールレイアウトリスナ設定.<br>
     *
     * @param listener 設定するインターフェース
     */
    public void setOnScrollLayoutListener(OnScrollLayoutListener listener) {
        mOnScrollLayoutListener = listener;
    }

    /**
     * フリックリスナ設定.<br>
     *
     * @param listener 設定するインターフェース
     */
    public void setOnFlingListener(OnFlingListener listener) {
        mOnFlingListener = listener;
    }

    /**
     * XmdfException通知リスナーの設定.<br>
     *
     * @param listener XmdfException通知リスナー
     */
    public void setXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener listener) {
        mOnXmdfExceptionListener = listener;
    }

    /**
     * OnGestureListener.<br>
     * OnDoubleTapListenerも実装していれば，ダブルタップも通知する.
     *
     * @param listener OnGestureListener.
     */
    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mOnGestrueListener = listener;
        // Cleared first, so replacing a double-tap-capable listener with a plain one also stops
        // double-tap delivery.
        mOnDoubleTapListener = null;
        if ((listener instanceof GestureDetector.OnDoubleTapListener)) {
            mOnDoubleTapListener = (GestureDetector.OnDoubleTapListener) listener;
        }
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        mOnScaleGestureListener = listener;
    }

    /**
     * サイズ変更時コールバック.<br>
     *
     * @param listener サイズ変更リスナー
     */
    public void setOnSizeChangedListener(ScrollSurface.OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    /**
     * 子Viewのフォーカス可否をセット.<br>
     *
     */
    @Override
    public void setFocusable(boolean focusable) {
        // Only the children change; this layout's own focusable flag is left as it is.
        mScrollView.setFocusable(focusable); // 各種ScrollとSurfaceView，ImageViewのフォーカスをセット
        mHScrollView.setFocusable(focusable);
        mSurface.setFocusable(focusable);
        mBackImage.setFocusable(focusable);
    }

    /**
     * 子Viewのタッチモード時のフォーカス可否をセット.<br>
     *
     * @param focusableInTouchMode true=フォーカス可
     */
    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        mScrollView.setFocusableInTouchMode(focusableInTouchMode);
        mHScrollView.setFocusableInTouchMode(focusableInTouchMode);
        mSurface.setFocusableInTouchMode(focusableInTouchMode);
        mBackImage.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * キーイベントのリスナーをセット.<br>
     *
     * @param listener キーイベントリスナー
     */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        mSurface.setOnKeyListener(listener);
    }

    /**
     * タッチイベントのリスナーをセット.<br>
     *
     * @param listener タッチイベントのリスナー
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Kept for forwarding only; the internal touch listener passes events on first, and only
        // while in forward state.
        mOnTouchListener = listener;
    }

    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
        mSurface.setOnCreateContextMenuListener(l);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In forward state keys go to the children as usual; in scroll state any key event stops
        // scrolling, returns to forward state and is consumed; during animation keys are consumed
        // and ignored.
        boolean dispatchKeyEvent = true;
        if (mLayoutStatus == STATE_FORWARD) {
            dispatchKeyEvent = super.dispatchKeyEvent(event);
        } else if (mLayoutStatus == STATE_SCROLL) {
            stopScroll();
            changeToSingleViewMode();
        }
        return dispatchKeyEvent;
    }

    /**
     * SurfaceViewの幅を取得.<br>
     */
    public int getSurfaceWidth() {
        return mSurface.getWidth();
    }

    /**
     * SurfaceViewの高さを取得.<br>
     */
    public int getSurfaceHeight() {
        return mSurface.getHeight();
    }

    /**
     * 通常表示（前方画像のみ）に変更.<br>
     *
     */
    private void changeToSingleViewMode() {
        // Nothing to do in forward state, which also makes repeated calls harmless.
        if (mLayoutStatus == STATE_FORWARD) {
            return;
        }

        if (mLayoutStatus == STATE_SCROLL) {
            if (mOnScrollLayoutListener != null) {
                // For example, horizontal with mBackPosition 400 and visible left 250 reports 150;
                // vertical with visible top 700 and mBackPosition 400 reports 300.
                int _backPosition = 0;
                Rect _rect = new Rect();
                // 表示されている背面画像のローカル位置から移動量を求める
                if (mIsHorizontal) {
                    mBackImage.getLocalVisibleRect(_rect);
                    _backPosition = mBackPosition - _rect.left;
                } else {
                    mBackImage.getLocalVisibleRect(_rect);
                    _backPosition = _rect.top - mBackPosition;
                }
                mOnScrollLayoutListener.onScrollEnd(_backPosition);
            }

            // mSurfaceへイメージを描画する //
            drawForward();
        } else if (mLayoutStatus == STATE_ANIMATION) { // アニメーション中
            // アニメーション終了によるSurfaceViewへの描画 //
            mSurface.draw(mForwardBitmap);
        }

        // 背面画像を非表示 //
        if (!mIsEnableSingleImgViewMode) { //一画面表示モードは背面画像で表示するので除く
            mBackImage.setVisibility(INVISIBLE);
        }
        // Invalidated even in single mode, so the ImageView repaints with whatever it now holds.
        mBackImage.invalidate();

        // アニメーション中に要求されたレイアウト変更と背面画像を反映 //
        if (mLayoutStatus == STATE_ANIMATION) {
            updateScrollViewLayout();
            updateBack(mBackBitmap); // 背景画像更新
        }

        // Set last so the checks above still see the state the method was entered with.
        mLayoutStatus = STATE_FORWARD;
    }

    /**
     * スクロールモードへ変更.<br>
     * 背面画像がなければ変更しない.
     *
     */
    private void changeToScrollMode() {
        // onDrawBack is called on every attempt, even when no back bitmap is available yet; the
        // listener can supply one through setBack.
        if (mLayoutStatus != STATE_SCROLL) { // スクロールモードなら処理無し //
            if (mOnScrollLayoutListener != null) {
                mOnScrollLayoutListener.onDrawBack(getWidth(), getHeight());
            }
            if (mBackBitmap != null) {
                // Restores the saved offset before the back image becomes visible, so scrolling
                // resumes where it last stopped.
                setBackPosition(mBackPosition);
                mBackImage.setVisibility(VISIBLE);
                mLayoutStatus = STATE_SCROLL;
            }
        }
    }

    /**
     * ScrollViewのレイアウトを更新.<br>
     * 要求されたスクロール方向に合わせて，背面画像を縦または横のScrollViewへ移す.<br>
     *
     */
    private void updateScrollViewLayout() {
        // スクロール方向を変更
        if (mIsHorizontal == mLastRequestDirection) {
            return;
        }
        // Committed before stopScroll and drawForward, so updateBack sizes the image for the new
        // axis.
        mIsHorizontal = mLastRequestDirection;

        stopScroll();
        // The front and back are rebuilt for the new axis before mBackImage changes containers.
        drawForward();

        // 背面画像のImageViewをスクロール方向側のLinearLayoutへ移す
        if (mIsHorizontal) {
            // A view can have only one parent, so it is removed from the old container before
            // being added to the new one.
            mLinear.removeView(mBackImage);
            mHLinear.addView(mBackImage);
        } else {
            mHLinear.removeView(mBackImage);
            mLinear.addView(mBackImage);
        }
    }

    /**
     * 前方画像を描画し，背面画像を作り直す.<br>
     */
    private void drawForward() {
        // Without a listener, neither image changes.
        if (mOnScrollLayoutListener != null) {
            mSurface.draw(mOnScrollLayoutListener.onDrawFront(getWidth(), getHeight()));
            mBackBitmap = mOnScrollLayoutListener.onCreateBack(getWidth(), getHeight());
            // In single mode the bitmap is only stored; updateBack there would show the surface
            // copy, not this bitmap.
            if (!mIsEnableSingleImgViewMode) { //一画面表示モードはスクロールできないので．
                setBack(mBackBitmap);
            }
        }
    }

    /**
     * 背面画像を更新.<br>
     */
    private void updateBack(Bitmap bitmap) {

        // ImageViewのサイズを画像サイズに合わせる
        if (bitmap != null) {
            // Only the scroll axis follows the bitmap; for example, a 2000x800 bitmap gives a
            // 2000-wide, full-height view when horizontal and a full-width, 800-high view when
            // vertical.
            if (mIsHorizontal) { //横向き //
                LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(bitmap.getWidth(), FILL_PARENT);
                mBackImage.setLayoutParams(llLp);
            } else { //縦向き //
                LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(FILL_PARENT, bitmap.getHeight());
                mBackImage.setLayoutParams(llLp);
            }
        } else {
            // A null bitmap leaves the ImageView's size and content unchanged and only clears the
            // skip-next-scroll flag.
            mIsChangeScrollState = false;
        }


        if (mIsEnableSingleImgViewMode) { //一画面表示モード時はSurfaceの画像を後で反映//
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // Posted rather than run now, so the copy happens after the caller's surface draw, as
            // in updateForward, where the draw follows this call.
            mHandler.post(mForwardImageViewUpdateRunnable);
        } else if (bitmap != null) {
            mBackImage.setImageBitmap(bitmap); //背面画像をImageViewにセット
        }
    }

    /**
     * フリックの速度方向にスクロールできるか.<br>
     *
     * @param velocityX X軸の移動速度
     * @param velocityY Y軸の移動速度
     * @return true : スクロールできる <br>
     * false: スクロールできない
     */
    private boolean isMovableVelocity(float velocityX, float velocityY) {
        // Fling velocity has the opposite sign of GestureDetector's scroll distance (an upward
        // swipe gives negative velocityY but positive distanceY), so negating it reuses the
        // distance test.
        return isMovableDistance(-velocityX, -velocityY);
    }

    /**
     * 移動距離の方向に背面画像をスクロールできるか.<br>
     *
     * @param distanceX X軸の移動距離
     * @param distanceY Y軸の移動距離
     * @return true : スクロールできる <br>
     * false: スクロールできない
     */
    private boolean isMovableDistance(float distanceX, float distanceY) {
        boolean result = false;
        // 背面画像の表示されている範囲を取得
        mRect = new Rect();
        mBackImage.getLocalVisibleRect(mRect);

        if (mBackBitmap != null) {
            if (mIsHorizontal) { // 横スクロール時
                if ((mRect.left > 0 && distanceX < 0) || (mBackImage.getWidth() - mRect.right > 0 && 0 < distanceX)) {
                    result = true;
                }
            } else { // 縦スクロール時
                // For example, a 3000-high image showing rows 1000 to 1800 can move both ways: top
                // 1000 > 0 allows negative distances, and 3000 - 1800 > 0 allows positive ones.
                if ((mRect.top > 0 && distanceY < 0) || (mBackImage.getHeight() - mRect.bottom > 0 && 0 < distanceY)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * サイズ変更をListenerに通知する.<br>
     *
     * @param width   変更されたViewの幅
     * @param height  変更されたViewの高さ
     * @param oldWidht  元のViewの幅
     * @param oldHeight 元のViewの高さ
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidht, int oldHeight) {
        try {
            // Skipped when the surface already has the new size; exceptions go to the exception
            // listener instead of propagating.
            if (mSurface.getWidth() != width || mSurface.getHeight() != height) {
                callSizeChangeListener(width, height, oldWidht, oldHeight);
            }
        } catch (Exception e) {
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        }
    }

    /**
     * サイズ変更をListenerに通知する.<br>
     *
     * @param width   変更されたViewの幅
     * @param height  変更されたViewの高さ
     * @param oldWidht  元のViewの幅
     * @param oldHeight 元のViewの高さ
     */
    private void callSizeChangeListener(int width, int height, int oldWidht, int oldHeight) {
        // The first notification draws the front once and shows the back ImageView only in single
        // mode.
        if (mIsInitialized == false) {
            if (mIsEnableSingleImgViewMode) {
                mBackImage.setVisibility(VISIBLE);
            } else {
                mBackImage.setVisibility(INVISIBLE);
            }
            drawForward(); // 前方画像を描画//
            mIsInitialized = true;
        }
        // Any running scroll is stopped on every size change before the listener is called.
        stopScroll();
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(width, height, oldWidht, oldHeight);
        }
    }

    /**
     * タッチのリスナーが利用可能であるか否か.<br>
     *
     * @return true : 前方画像のみ表示中 <br>
     * false: スクロール中あるいは，アニメーション中
     */
    private boolean isEnableTouchListener() {
        // External listeners receive touch and gesture events only in forward state.
        return (mLayoutStatus == STATE_FORWARD) ? true : false;
    }

    /**
     * フリック処理を行う.<br>
     *
     * @param e1         開始時のTouchEvent
     * @param e2         現在のTouchEvent
     * @param velocityX  X軸方向に対する移動速度
     * @param velocityY  Y軸方向に対する移動速度
     * @return 常にtrue
     */
    private boolean onScrollviewFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // -1 means no direction; the comic direction is never changed and is passed as -1.
        byte _direction = -1;
        byte _comicdirection = -1;
        // フリック方向の判定 //
        if (mIsHorizontal) { // 横方向へスクロール //
            // The factor of 1000 rejects only near-zero axis motion; for example, horizontal with
            // velocityX 1 and velocityY 500 still counts, because 1000 >= 500.
            if (Math.abs(velocityX) * 1000f >= Math.abs(velocityY)) {
                // Positive velocityX maps to FLING_LEFT and positive velocityY to FLING_UP.
                if (0 < velocityX) {
                    _direction = FLING_LEFT;
                } else if (velocityX < 0) {
                    _direction = FLING_RIGHT;
                }
            }
        } else { // 縦方向へスクロール //
            if (Math.abs(velocityY) * 1000f >= Math.abs(velocityX)) {
                if (0 < velocityY) {
                    _direction = FLING_UP;
                } else if (velocityY < 0) {
                    _direction = FLING_DOWN;
                }
            }
        }

        if (_direction != -1) {
            if (mOnFlingListener != null) {
                // The fling listener is called whenever a direction is found, in any state,
                // together with whether the back can move that way.
                mOnFlingListener.onFling(isMovableVelocity(velocityX, velocityY), (mBackBitmap != null) ? true : false, (mEnableScroll) ? true : false, _direction, _comicdirection);
            }
            // The container is flung only in scroll state with scrolling allowed; the velocity is
            // negated to match the scroll distance sign.
            if (mLayoutStatus == STATE_SCROLL && mEnableScroll) { //スクロールステート中
                // フリック処理 //
                if (mIsHorizontal) {
                    mHScrollView.fling((int) -velocityX);
                } else {
                    mScrollView.fling((int) -velocityY);
                }
            }
        }
        return true;
    }

    /**
     * スクロール処理を行う.<br>
     *
     * @param e1        開始時のTouchEvent
     * @param e2        現在のTouchEvent
     * @param distanceX X軸方向に対する移動距離
     * @param distanceY Y軸方向に対する移動距離
     * @return 常にtrue
     */
    private boolean onScrollViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (mEnableScroll) { //スクロール有効化
            // In forward state the saved offset is restored first, and scroll mode is entered only
            // if the drag direction has room to move.
            if (mLayoutStatus == STATE_FORWARD) {
                // 前方画像表示 //
                setBackPosition(mBackPosition);

                // スクロールモードへ変更 //
                if (isMovableDistance(distanceX, distanceY)) {
                    changeToScrollMode();
                }
            } else if (mLayoutStatus == STATE_SCROLL) {
                // スクロール中にタッチし直した直後の1回は読み飛ばす //
                if (mIsChangeScrollState) {
                    mIsChangeScrollState = false;
                } else {
                    if (mIsHorizontal) { // 横方向へスクロール //
                        // Distances are truncated to int, so sub-pixel drags are lost.
                        mHScrollView.scrollBy((int) distanceX, 0);
                    } else { // 縦方向へスクロール //
                        mScrollView.scrollBy(0, (int) distanceY);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 長押しに対する対処を行う.<br>
     *
     * @param e 長押し時のTouchEvent
     */
    private void onScrollViewLongPress(MotionEvent e) {
        // Also called from the gesture detector's onLongPress, which already checked window focus.
        if (mLayoutStatus == STATE_FORWARD && hasWindowFocus()) {
            // コンテキストメニューを開く //
            mSurface.performLongClick();
        }
    }

    /**
     * スクロールのタッチイベント用.<br>
     *
     */
    private final OnTouchListener mOnScrollViewOnTouchListener = new OnTouchListener() {
        private float mLastX = 0.0f;
        private float mLastY = 0.0f;

        public boolean onTouch(View view, MotionEvent event) {
            boolean _return = true;
            try {
                // 微小な移動は無視する //
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moves under 2 px on both axes are dropped without updating the last point,
                    // so small moves add up until one reaches 2 px; for example, 1.5 px then
                    // another 1.5 px passes on the second move.
                    if (Math.abs(mLastX - event.getRawX()) < 2.0f
                            && Math.abs(mLastY - event.getRawY()) < 2.0f) {
                        return _return;
                    }
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                }

                // The external listener's return value is ignored; internal handling always
                // follows.
                if (isEnableTouchListener() && mOnTouchListener != null) {
                    // 登録されたタッチリスナーへ先に通知する //
                    mOnTouchListener.onTouch(view, event);
                }

                if (mLayoutStatus == STATE_ANIMATION) {
                    // アニメーション中は無視 //
                } else {
                    mLastAction = event.getAction();

                    // A touch during scrolling goes to the layout's own onTouchEvent rather than
                    // the detectors, and the next scroll delta is marked to be skipped.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && mLayoutStatus == STATE_SCROLL) {
                        // スクロール中にタッチした場合 //
                        mIsChangeScrollState = true;
                        _return = onTouchEvent(event);
                    } else {
                        // The scale detector sees every event before the gesture detector.
                        mScrollViewScaleGestureDetector.onTouchEvent(event);
                        boolean inProgress = mScrollViewScaleGestureDetector.isInProgress();
                        if (inProgress) {
                            mLastScaled = true;
                            // Dropping back to one pointer during a scale sends a cancel, so the
                            // scale ends without waiting for the last pointer to lift.
                            if (event.getPointerCount() == 1) {
                                // 1点タッチに戻ったらスケールジェスチャをキャンセルする
                                MotionEvent cancelEvent = MotionEvent.obtain(event);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                mScrollViewScaleGestureDetector.onTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                            }
                        } else {
                            // After a scale, events are swallowed until an UP, CANCEL or OUTSIDE
                            // arrives, and that event reaches the gesture detector as a CANCEL so
                            // the end of a pinch is not read as a tap or fling.
                            if (mLastScaled) {
                                if (mLastAction == MotionEvent.ACTION_UP || mLastAction == MotionEvent.ACTION_CANCEL || mLastAction == MotionEvent.ACTION_OUTSIDE) {
                                    // スケール後の操作はキャンセルとしてジェスチャへ渡す
                                    mLastScaled = false;
                                    MotionEvent scaledCancelEvent = MotionEvent.obtain(event);
                                    scaledCancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    mScrollViewGestureDetector.onTouchEvent(scaledCancelEvent);
                                    scaledCancelEvent.recycle();
                                    return _return;
                                } else {
                                    return _return;
                                }
                            }
                            // An unconsumed UP in scroll state returns to forward state at once; a
                            // consumed one, such as a fling that always returns true, leaves this
                            // to mScrollViewScrollListener when the scroll stops.
                            if (!mScrollViewGestureDetector.onTouchEvent(event) && MotionEvent.ACTION_UP == event.getAction() && mLayoutStatus == STATE_SCROLL) {
                                changeToSingleViewMode();
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions from any touch path go to the exception listener, and the event is
                // still reported as consumed.
                XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
            }
            return _return;
        }
    };

    /**
     * GestureDetector.<br>
     *
     */
    private final GestureDetector mScrollViewGestureDetector = new GestureDetector(getContext().getApplicationContext(),
            new GestureDetector.SimpleOnGestureListener() {
        public boolean onDown(MotionEvent e1) {                 // タッチ押下//
            // Each callback tries the external listener first in forward state; onDown returns
            // false without one.
            return (isEnableTouchListener() && mOnGestrueListener != null && mOnGestrueListener.onDown(e1)) ? true : false;
        }

        public void onLongPress(MotionEvent e) {                // 長押し//
            if (isEnableTouchListener() && mOnGestrueListener != null) {
                mOnGestrueListener.onLongPress(e);
            }
            // The external long-press callback and the context menu can both fire for the same
            // press.
            if (hasWindowFocus()) {
                onScrollViewLongPress(e);
            }
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { // フリック//
            // Falls through to the internal fling handling whenever the external listener is
            // absent, declines, or the state is not forward.
            return (isEnableTouchListener() && mOnGestrueListener != null && mOnGestrueListener.onFling(e1, e2, velocityX, velocityY)) ? true : onScrollviewFling(e1, e2, velocityX, velocityY);
        }

        public void onShowPress(MotionEvent e) {                // タッチ押下保持//
            if (isEnableTouchListener() && mOnGestrueListener != null) {
                mOnGestrueListener.onShowPress(e);
            }
        }

        public boolean onSingleTapUp(MotionEvent e) {           // ダウン→アップ//
            return (isEnableTouchListener() && mOnGestrueListener != null && mOnGestrueListener.onSingleTapUp(e)) ? true : false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { // スクロール//
            // As with fling, internal scrolling runs when the external listener does not consume
            // the event.
            return (isEnableTouchListener() && mOnGestrueListener != null && mOnGestrueListener.onScroll(e1, e2, distanceX, distanceY)) ? true : onScrollViewScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tap and double-tap events are only forwarded, with no internal handling.
            return (isEnableTouchListener() && mOnDoubleTapListener != null && mOnDoubleTapListener.onSingleTapConfirmed(e));
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return (isEnableTouchListener() && mOnDoubleTapListener != null && mOnDoubleTapListener.onDoubleTap(e));
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return (isEnableTouchListener() && mOnDoubleTapListener != null && mOnDoubleTapListener.onDoubleTapEvent(e));
        }
    });

    private final ScaleGestureDetector mScrollViewScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mOnScaleGestureListener != null) {
                mOnScaleGestureListener.onScaleEnd(detector);
            }

        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false from onScaleBegin keeps a scale from starting, so with no listener
            // every event goes on to the gesture detector.
            return mOnScaleGestureListener == null ? false : mOnScaleGestureListener.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mOnScaleGestureListener == null ? false : mOnScaleGestureListener.onScale(detector);
        }
    });

    /**
     * Shared by both containers and attached only while scrolling is enabled.
     */
    private final VerticalScroll.OnScrollListener mScrollViewScrollListener = new VerticalScroll.OnScrollListener() {
        public void onScrollStateChanged(View view, int scrollState) {
            switch (scrollState) {
                case 0: // スクロール停止時//
                    // 指を離した後にスクロールが止まった場合 //
                    if (MotionEvent.ACTION_UP == mLastAction && mLayoutStatus == STATE_SCROLL) {
                        changeToSingleViewMode();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Animation最終処理.<br>
     * Animationが終了したら通常表示に戻す
     *
     */
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // The state check ignores an end callback that arrives after the state has already
            // changed.
            if (mLayoutStatus == STATE_ANIMATION) {
                changeToSingleViewMode();
            }
        }
    };

    /**
     * 子Viewの描画.<br>
     * 描画中の例外は例外通知リスナーへ通知する
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Returns true when the child's draw throws, after reporting the exception.
        boolean _return = true;
        try {
            _return = super.drawChild(canvas, child, drawingTime);
        } catch (Exception e) {
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        }
        return _return;
    }

    /**
     * スクロールのフリックを捕捉.<br>
     *
     */
    public interface OnFlingListener {
        /**
         * スクロールのフリックを捕捉.<br>
         *
         * @param isMovable        フリック方向にスクロール可か否か
         * @param hasBackBitmap    背面画像があるか否か
         * @param isEnableScroll   スクロールが許可されているか否か
         * @param scrollDirection  フリックの向き（FLING_*）
         * @param comicScrollDirection コミックスクロール方向（comic用）
         */
        void onFling(boolean isMovable, boolean hasBackBitmap, boolean isEnableScroll, byte scrollDirection, byte comicScrollDirection);
    }

    /**
     * スクロール処理のリスナ.<br>
     * 背面画像・前面画像をonCreateBack/onDrawFrontイベントで受け取ります.<br>
     */
    public interface OnScrollLayoutListener {
        /**
         * スクロールモードへ変更する前に呼ばれる.<br>
         *
         * @param width  Viewの幅
         * @param height Viewの高さ
         */
        void onDrawBack(int width, int height);

        /**
         * 背面画像を作成.<br>
         *
         * @param width   Viewの幅
         * @param height  Viewの高さ
         * @return 作成したBitmap画像
         */
        Bitmap onCreateBack(int width, int height);

        /**
         * 前面画像を作成.<br>
         *
         * @param width   Viewの幅
         * @param height  Viewの高さ
         * @return 作成したBitmap画像
         */
        Bitmap onDrawFront(int width, int height);

        /**
         * スクロール終了を通知する.<br>
         *
         * @param point スクロール終了時の背面画像の移動量
         */
        void onScrollEnd(int point);
    }

    /**
     * 一画面表示モード時に，Surfaceの画像を背面ImageViewへ反映する.<br>
     */
    private final Runnable mForwardImageViewUpdateRunnable = new Runnable() {
        public void run() {

            // The mode is checked again when the runnable runs, since it may have changed after
            // the post.
            if (mIsEnableSingleImgViewMode) { // 一画面表示 //
                mBackImage.setImageBitmap(mSurface.getBitmap());
            }
        }
    };
    /**
     * Surfaceのサイズ変更通知.<br>
     * 一画面表示モード以外ならサイズ変更をListenerに通知する
     *
     */
    private final ScrollSurface.OnSizeChangedListener mOnSurfaceSizeChangedListener = new ScrollSurface.OnSizeChangedListener() {
        public void onSizeChanged(int width, int height, int oldWidht, int oldHeight) {
            try {
                // In single mode the surface is GONE, so its size reports are ignored; the
                // layout's own onSizeChanged covers that case.
                if (mIsEnableSingleImgViewMode == false) {
                    callSizeChangeListener(width, height, oldWidht, oldHeight);
                }
            } catch (Exception e) {
                XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
            }

        }
    };
}
