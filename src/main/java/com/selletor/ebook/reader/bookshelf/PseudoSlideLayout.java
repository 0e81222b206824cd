/*
 * Lets the user drag the bookshelf sideways to reveal a neighbouring shelf, drawn by a placeholder
 * view, then animates the drag either back to the current shelf or over to the neighbour. A host
 * feeds touch events into slide(). Once a horizontal drag starts, prepareDummyLayout widens the
 * shelf_holder child to two screen widths and inserts the placeholder on one side.
 * insertHorizontalSpace then shifts the content by moving the holder's left and right padding in
 * opposite directions. On release doSlideAnimation picks the outcome and runs a padding animation,
 * after which resetLayout restores the single-shelf layout and the listener hears of a committed
 * change, while a Handler fades the scroll indicator out ten seconds after its last request.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selletor.ebook.reader.R;

public class PseudoSlideLayout extends FrameLayout {

    // インジケータのフェードアニメ時間（ミリ秒）
    private static final int SCROLL_INDICATOR_FADE_DURATION = ViewConfiguration.getScrollBarFadeDuration()*2;
    // インジケータのフェードアニメディレイ（ミリ秒）
    private static final int SCROLL_INDICATOR_FADE_DELAY = 10 * 1000;
    // インジケータのフェードアウト開始メッセージ
    private static final int MSG_FADE_ANIMATION = 0;
    
    /**
     * Length of the settle animation started by doSlideAnimation, in milliseconds.
     */
    private static final int ANIME_DURATION = 300;

    private final int mTouchSlop;
    private final DummyBookshelfView mDummy;
    private LinearLayout mHolder;
    private View mScrollIndicator;
    /**
     * Width of this layout captured when a drag starts; every child of the holder, placeholder
     * included, is sized to it.
     */
    private int mBaseWidth;
    /**
     * Holder left padding at which the current shelf fills the screen: -(width + margin) when the
     * placeholder sits on the left, 0 when it sits on the right. Drag offsets are measured from
     * it.
     */
    private int mBasePadding;
    private float mPreviousEventX;
    /**
     * Reset to the current x whenever a drag falls back to DORMANT, so the threshold and slop
     * checks restart from that point.
     */
    private float mFirstEventX;
    private float mFirstEventY;
    private HorizontalSpaceState mHorizontalState = HorizontalSpaceState.DORMANT;
    /**
     * True from the start of a settle animation until its end callback; slide() ignores every
     * event meanwhile.
     */
    private boolean mIsBusy = false;
    private Bookshelf.ShelfType mLeftShelfType = Bookshelf.ShelfType.NONE;
    private Bookshelf.ShelfType mRightShelfType = Bookshelf.ShelfType.NONE;

    private SlideAnimationListener mListener;

    /**
     * Notified only when the release commits a shelf change; offset is the holder padding minus
     * mBasePadding at release, positive for a rightward drag.
     */
    public interface SlideAnimationListener {
        void onAnimationStart(float offset);
        void onAnimationEnd(float offset);
    }

    public PseudoSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The placeholder is built once and reused for every drag, being removed from and re-added
        // to the holder.
        mDummy = new DummyBookshelfView(getContext());
    }

    public void setSlideAnimationListener(SlideAnimationListener listener) {
        mListener = listener;
    }

    /**
     * Returning true while a drag is active keeps the rest of the gesture away from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 横スライド中はタッチイベントを横取りする
        return (mHorizontalState != HorizontalSpaceState.DORMANT) ? true : super.onInterceptTouchEvent(ev);
    }

    public void setViewMode(ViewMode mode) {
        mDummy.setViewMode(mode);
    }

    public void setSearchString(String searchString) {
        mDummy.setSearchString(searchString);
    }

    public void setCloudBtnVisibility(int visibility) {
        mDummy.setCloudBtnVisibility(visibility);
    }
    
    public void setLeftShelfType(Bookshelf.ShelfType shelfType) {
        mLeftShelfType = shelfType;
    }
    
    public void setRightShelfType(Bookshelf.ShelfType shelfType) {
        mRightShelfType = shelfType;
    }

    public int getRestoreTop() {
        return mDummy.getRestoreTop();
    }

    /**
     * Feeds one touch event into the drag logic and returns true while a horizontal drag is in
     * progress, so the caller can treat the event as consumed. While a settle animation runs,
     * every event is ignored and false is returned.
     */
    public boolean slide(MotionEvent ev) {
        boolean result = false;
        if (!mIsBusy) {
            final float x = ev.getX();
            final float y = ev.getY();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPreviousEventX = x;
                mFirstEventX = x;
                mFirstEventY = y;
                break;
            // Falls through to ACTION_UP so a cancelled gesture still settles like a release.
            case MotionEvent.ACTION_CANCEL:
                Log.w("PUBLIS", "PseudoSlideLayout::slide(): ACTION_CANCEL occurred.");
            case MotionEvent.ACTION_UP:
                mPreviousEventX = x;
                if (mHorizontalState != HorizontalSpaceState.DORMANT) {
                    // On the magazine shelf a drag always springs back to the current shelf.
                    if (MagazineShelfActivity.isMagazineActive) {
                        // for Magazine Shelf
                        doSlideAnimation(false);
                    } else {
                        doSlideAnimation(isCurrentBookshelfChanged(x, y));
                    }
                } else if (mScrollIndicator.getVisibility() == View.VISIBLE) {
                    requestFadeOutAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within SHELF_SLIDE_THRESHOLD_X of the down point are ignored entirely,
                // including the update of mPreviousEventX.
                if (Math.abs(mFirstEventX - x) <= ShelfConfig.SHELF_SLIDE_THRESHOLD_X) {
                    break;
                }
                if (mHorizontalState == HorizontalSpaceState.DORMANT) {
                    // The direction of the latest step picks the side: moving right reveals the
                    // left neighbour (LEFT), moving left reveals the right one (RIGHT). Total
                    // travel from the down point must also exceed the touch slop.
                    if (mPreviousEventX < x) {
                        if (mTouchSlop < x - mFirstEventX) {
                            mHorizontalState = HorizontalSpaceState.LEFT;
                            prepareDummyLayout();
                        }
                    } else {
                        if (mTouchSlop < mFirstEventX - x) {
                            mHorizontalState = HorizontalSpaceState.RIGHT;
                            prepareDummyLayout();
                        }
                    }
                }
                if (mHorizontalState != HorizontalSpaceState.DORMANT) {
                    // The indicator is shown only when there is more than one shelf to move
                    // between.
                    if (1 < BookshelfDB.getInstance().getBookshelfList().size()) {
                        mScrollIndicator.clearAnimation();
                        if (!MagazineShelfActivity.isMagazineActive) {
                            mScrollIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                }
                insertHorizontalSpace(x, y);
                mPreviousEventX = x;
                break;
            default:
                break;
            }
            result = (mHorizontalState != HorizontalSpaceState.DORMANT) ? true : false;
        }
        return result;
    }

    /**
     * Example with width 480 and margin 10: the holder becomes 970 wide. For LEFT the placeholder
     * goes first and left padding -490 keeps the current shelf on screen; for RIGHT it goes second
     * and the padding stays 0.
     */
    private void prepareDummyLayout() {
        mBaseWidth = getWidth();
        if (mHolder == null) {
            mHolder = (LinearLayout) findViewById(R.id.shelf_holder);
        }

        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.shelf_margin);
        final FrameLayout.LayoutParams holderParams = (LayoutParams) mHolder.getLayoutParams();
        holderParams.width = mBaseWidth * 2 + margin;
        mHolder.setLayoutParams(holderParams);

        // Removing first keeps the placeholder from being added twice when an earlier drag left it
        // in place.
        mHolder.removeView(mDummy);
        // With a single shelf the placeholder still takes its space but shows nothing.
        if (1 < BookshelfDB.getInstance().getBookshelfList().size()) {
            mDummy.setVisibility(View.VISIBLE);
        } else {
            mDummy.setVisibility(View.INVISIBLE);
        }

        if (mHorizontalState == HorizontalSpaceState.LEFT) {
            mHolder.addView(mDummy, 0);
            mDummy.update(mLeftShelfType);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mDummy.getLayoutParams();
            params.setMargins(0, 0, margin, 0);
            // The right padding mirrors the left so the holder's content width stays the same
            // while it shifts.
            mHolder.setPadding(-mBaseWidth - margin, 0, mBaseWidth + margin, 0);
            mBasePadding = -mBaseWidth - margin;
        } else {
            assert(mHorizontalState == HorizontalSpaceState.RIGHT);
            mHolder.addView(mDummy, 1);
            mDummy.update(mRightShelfType);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mDummy.getLayoutParams();
            params.setMargins(margin, 0, 0, 0);
            mHolder.setPadding(0, 0, 0, 0);
            mBasePadding = 0;
        }
        // Both the current shelf and the placeholder are fixed to the captured width so they sit
        // side by side.
        final int count = mHolder.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = mHolder.getChildAt(i);
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
            params.width = mBaseWidth;
            child.setLayoutParams(params);
        }
    }

    /**
     * Moves the holder by the step since the previous event and keeps it within half a shelf of
     * mBasePadding on the reveal side. Dragging back past mBasePadding cancels the drag: the state
     * returns to DORMANT, the placeholder is removed, the padding goes to 0 and a new drag may
     * start from the current x.
     */
    private void insertHorizontalSpace(float x, float y) {
        if (mHolder == null) {
            mHolder = (LinearLayout) findViewById(R.id.shelf_holder);
        }
        int padding = mHolder.getPaddingLeft() + (int)(x - mPreviousEventX);

        switch (mHorizontalState) {
        case LEFT:
            if (padding < mBasePadding) {
                mHorizontalState = HorizontalSpaceState.DORMANT;
                mFirstEventX = x;
                mHolder.removeView(mDummy);
                mBasePadding = 0;
                padding = 0;
            } else if (mBasePadding + mBaseWidth / 2 < padding) {
                padding = mBasePadding + mBaseWidth / 2;
            }
            mHolder.setPadding(padding, 0, -padding, 0);
            break;
        case RIGHT:
            if (mBasePadding < padding) {
                mHorizontalState = HorizontalSpaceState.DORMANT;
                mFirstEventX = x;
                mHolder.removeView(mDummy);
                mBasePadding = 0;
                padding = 0;
            } else if (padding < mBasePadding - mBaseWidth / 2) {
                padding = mBasePadding - mBaseWidth / 2;
            }
            mHolder.setPadding(padding, 0, -padding, 0);
            break;
        default:
            break;
        }
    }

    // スクロールした距離から今の本棚を戻すのか表示を継続するのかを決める
    private boolean isCurrentBookshelfChanged(final float x, final float y) {
        // How far the holder has moved from its rest position, positive when dragged right.
        final float offsetX = mHolder.getPaddingLeft() - mBasePadding;
        final float offsetY = y - mFirstEventY;
        return (offsetX != 0 // スクロールの距離が0だったら表示を継続
                // 横の距離が大きく、縦の移動が小さければ表示を変える
                && ShelfConfig.FLICK_THRESHOLD_X <= Math.abs(offsetX) && Math.abs(offsetY) <= ShelfConfig.FLICK_THRESHOLD_Y
                && 1 < BookshelfDB.getInstance().getBookshelfList().size()); // 本棚が1つしかない場合は表示を継続
    }

    /**
     * Settles the holder after release. The flag given to SlideAnimation selects its end padding:
     * true ends at -(placeholder width + margin), false ends at 0. For LEFT, 0 shows the
     * placeholder and the other end is mBasePadding; for RIGHT it is the reverse, so the flag is
     * the negated decision for LEFT and the decision itself for RIGHT.
     */
    private void doSlideAnimation(final boolean isCurrentBookshelfChanged) {
        boolean withoutDummy = false;
        switch (mHorizontalState) {
        case LEFT:
            withoutDummy = !isCurrentBookshelfChanged;
            break;
        case RIGHT:
            withoutDummy = isCurrentBookshelfChanged;
            break;
        // Without a drag in progress there is nothing to settle.
        default:
            return;
        }

        // The animation runs on this layout, but its transformation writes the holder's padding.
        clearAnimation();
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mDummy.getLayoutParams();
        int endPadding = mDummy.getWidth();
        endPadding += (mHorizontalState == HorizontalSpaceState.LEFT) ? params.rightMargin : params.leftMargin;
        final SlideAnimation animation = new SlideAnimation(mHolder, withoutDummy, endPadding);
        animation.setDuration(ANIME_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        // Captured before the animation changes the padding, so both listener calls report the
        // offset at release.
        final float dx = mHolder.getPaddingLeft() - mBasePadding;
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (mListener != null && isCurrentBookshelfChanged) {
                    mListener.onAnimationStart(dx);
                }
            }
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation){}
        };
        animation.setAnimationListener(listener);
        // End handling relies on the one-shot callback fired from applyTransformation rather than
        // the framework's onAnimationEnd.
        CustomAnimationListener cusListener = new CustomAnimationListener() {
            public void onAnimationEnd() {
                PseudoSlideLayout.this.resetLayout();
                if (mListener != null && isCurrentBookshelfChanged) {
                    mListener.onAnimationEnd(dx);
                }
                // mIsBusy is cleared only after the layout reset, so slide() cannot start a new
                // drag on the still-widened holder.
                mIsBusy = false;
                requestFadeOutAnimation();
            }
        };
        animation.setCustomAnimationListener(cusListener);
        mIsBusy = true;
        startAnimation(animation);
        // Going DORMANT here stops onInterceptTouchEvent from taking events, while mIsBusy still
        // keeps slide() idle.
        mHorizontalState = HorizontalSpaceState.DORMANT;
    }

    // スクロールインジケータをフェードアウトさせるタイミングを決める
    public void requestFadeOutAnimation() {
        // The indicator is looked up lazily on the first call.
        if (mScrollIndicator == null) {
            mScrollIndicator = findViewById(R.id.shelf_scroll_indicator);
        }
        // 本棚が1つしかない場合は非表示
        if (BookshelfDB.getInstance().getBookshelfList().size() == 1) {
            mHandler.removeMessages(MSG_FADE_ANIMATION);
            mScrollIndicator.setVisibility(View.GONE);
        } else {
            mScrollIndicator.clearAnimation();
            if (!MagazineShelfActivity.isMagazineActive) {
                mScrollIndicator.setVisibility(VISIBLE);
            }
            // Removing pending messages first leaves a single fade pending, so each request
            // restarts the ten-second delay.
            mHandler.removeMessages(MSG_FADE_ANIMATION);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FADE_ANIMATION), SCROLL_INDICATOR_FADE_DELAY);
        }
    }

    /**
     * Fades the indicator from opaque to transparent over twice the system scroll-bar fade time,
     * then sets it GONE so it stays hidden once the animation is over.
     */
    private void doFadeOutAnimation() {
        final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(SCROLL_INDICATOR_FADE_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                mScrollIndicator.setVisibility(View.GONE);
            }
        });
        mScrollIndicator.startAnimation(animation);
    }

    /**
     * Created along with this view, so delayed fade messages run on the thread that built it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FADE_ANIMATION:
                doFadeOutAnimation();
                break;
            }
        }
    };

    // スクロールインジケータを即座に非表示にする
    public void setScrollIndicatorInvisible() {
        // Does nothing before the indicator has been looked up; otherwise it also cancels a
        // pending fade.
        if (mScrollIndicator != null) {
            mHandler.removeMessages(MSG_FADE_ANIMATION);
            mScrollIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Interpolates a view's left padding from its value at construction to an end value, mirroring
     * it on the right, and reports completion once through CustomAnimationListener.
     */
    private class SlideAnimation extends Animation {
        private final View mView;
        private final int mPaddingLeft;
        private final boolean mIsInverse;
        private int mEndPaddingLeft;
        private CustomAnimationListener mListener;

        public SlideAnimation(View view, boolean isInverse, int endPadding) {
            mView = view;
            mPaddingLeft = view.getPaddingLeft();
            mIsInverse = isInverse;
            // mEndPaddingLeft is read only when isInverse is true.
            if (isInverse) {
                mEndPaddingLeft = -endPadding;
            }
        }

        public void setCustomAnimationListener(CustomAnimationListener listener) {
            mListener = listener;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int paddingLeft;
            if (mIsInverse) {
                paddingLeft = (int)(mPaddingLeft + (mEndPaddingLeft - mPaddingLeft) * interpolatedTime);
            } else {
                // Heads to 0: for example from -300, at interpolated time 0.5 the padding is -150.
                paddingLeft = (int)(mPaddingLeft * (1.0f - interpolatedTime));
            }
            mView.setPadding(paddingLeft, 0, -paddingLeft, 0);
            // Completion is detected from the final interpolated time.
            if (interpolatedTime == 1.0f) {
                postAnimationEnd();
            }
        }

        private void postAnimationEnd() {
            // Posting defers the callback, which changes the layout, until after the current
            // animation step; clearing mListener keeps it from firing again if the last frame
            // repeats.
            new Handler().post(new Runnable() {
                public void run() {
                    if (mListener != null) {
                        mListener.onAnimationEnd();
                        mListener = null;
                    }
                }
            });
        }
    }

    private interface CustomAnimationListener {
        void onAnimationEnd();
    }

    /**
     * Undoes prepareDummyLayout: removes the placeholder, zeroes the padding and lets the holder
     * and its remaining child fill the parent again.
     */
    private void resetLayout() {
        mHolder.removeView(mDummy);
        mBasePadding = 0;
        mHolder.setPadding(0, 0, 0, 0);
        final FrameLayout.LayoutParams holderParams = (LayoutParams) mHolder.getLayoutParams();
        holderParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mHolder.setLayoutParams(holderParams);

        assert(mHolder.getChildCount() == 1);
        final View child = mHolder.getChildAt(0);
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        child.setLayoutParams(params);
    }

    /**
     * DORMANT means no horizontal drag; LEFT and RIGHT name the side where the placeholder was
     * inserted.
     */
    private enum HorizontalSpaceState {
        DORMANT,
        LEFT,
        RIGHT
    }

    /**
     * Placeholder drawn in place of the neighbouring shelf: a shelf header from the layout
     * resource, plus either a column of shelf-board images or a plain gradient pane, whichever
     * matches the current view mode.
     */
    private class DummyBookshelfView extends LinearLayout {
        private final EditText mSearchBox;
        private final Button mSwitchButton;
        private final View mCloudBtnView;
        private final LinearLayout mGridView;
        private final LinearLayout mListView;
        private final int mSearchBarHeightHalf;
        private ViewMode mViewMode;
        private String mSearchString;
        private int mGridWoodHeight;
        private int mGridWoodNum;

        DummyBookshelfView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            mSearchBarHeightHalf = context.getResources().getDimensionPixelSize(R.dimen.shelf_tool_bar_height) / 2;
            setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setLayoutParams(params);

            LayoutInflater inflater  = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout attributes in the resource are not
            // applied.
            View header = inflater.inflate(R.layout.shelf_book_gridline_header, null);
            addView(header);
            mSearchBox = (EditText) header.findViewById(R.id.shelflist_btn_search);
            mSwitchButton = (Button) header.findViewById(R.id.shelf_toolbar_btn_listview);
            mCloudBtnView = header.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
            mGridView = new LinearLayout(context);
            mGridView.setOrientation(VERTICAL);
            mListView = new LinearLayout(context);
            mListView.setBackgroundResource(R.drawable.common_gradient_bg);
            // Both children fill this view; only one of the two is visible at a time.
            addView(mGridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // mViewMode is still null here, so the GRID branch always runs.
            setViewMode(ViewMode.GRID);
            mSearchString = "";
        }

        /**
         * The switch button shows the other mode's icon: in GRID mode it offers the list.
         */
        public void setViewMode(ViewMode mode) {
            if (mViewMode != mode) {
                mViewMode = mode;
                if (mode == ViewMode.GRID) {
                    mSwitchButton.setBackgroundResource(R.drawable.opt_shelf_list_button);
                    mGridView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mSwitchButton.setBackgroundResource(R.drawable.opt_shelf_grid_button);
                    mGridView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setCloudBtnVisibility(int visibility) {
            mCloudBtnView.setVisibility(visibility);
        }

        public void setSearchString(String searchString) {
            mSearchString = searchString;
        }

        /**
         * Always 0 for the placeholder.
         */
        public int getRestoreTop() {
            return 0;
        }

        /**
         * Only grid mode rebuilds content; the list pane is just its gradient background.
         */
        public void update(Bookshelf.ShelfType shelfType) {
            mSearchBox.setText(mSearchString);
            mSearchBox.clearFocus();
            setPadding(0, 0, 0, 0);
            if (mViewMode == ViewMode.GRID) {
                updateGridView(shelfType);
            }
        }

        private void updateGridView(Bookshelf.ShelfType shelfType) {
            final Context context = getContext();
            // Rebuilt on every update, since each board image depends on the row index and the
            // shelf type.
            mGridView.removeAllViews();
            updateWoodParam(context);
            for (int i = 0; i < mGridWoodNum; ++i) {
                ImageView line = new ImageView(context);
                line.setBackgroundResource(ShelfUtils.getCurrentShelfBgImageResourceId(i, shelfType));
                // Width -1 is MATCH_PARENT; each row gets the computed board height.
                mGridView.addView(line, -1, mGridWoodHeight);
            }
        }

        private void updateWoodParam(Context context) {
            final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final int dispH = display.getHeight();
            final ShelfConfig.CoverParams params = ShelfConfig.getCoverParams(context);
            mGridWoodHeight = ShelfUtils.getWoodHeight(context, params.mBaseHeight, params.mWoodHeightDiff);
            // Enough rows to cover the display: for example 800 pixels over 150-pixel boards gives
            // ceil(5.33) = 6 rows, the last partly off screen.
            mGridWoodNum = (int)Math.ceil((double)dispH / mGridWoodHeight);
        }
    }
    /**
     * Display modes passed through setViewMode to the placeholder.
     */
    public enum ViewMode {
        GRID,
        LIST
    }
}
