package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;

/**
 * 横スクロールViewです.<br>
 * HorizontalScrollViewを継承しています.<br>
 */
public class HorizonScroll extends HorizontalScrollView
{
	/** スクロールリスナー */
	private VerticalScroll.OnScrollListener mScrollListener          = null;

	/** postInvalidate が呼ばれたかのフラグ */
    private boolean                         doPostInvalidate         = false;

    /** fling中かのフラグ */
    private boolean                         doFling                  = false;

    /**
     * コンストラクタです.<br>
     * @param context コンテキスト
     */
	public HorizonScroll(Context context) {
		super(context);
	}

    /**
     * コンストラクタです.<br>
     * @param context コンテキスト
     * @param attrs 属性
     */
	public HorizonScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * スクロールリスナーを設定します.<br>
	 * @param listener リスナー
	 */
    public void setOnScrollListener(VerticalScroll.OnScrollListener listener)
    {
        // The listener may be null or replaced at any time. Every notification below checks it
        // first.
        mScrollListener = listener;
    }

    /**
     * スクロール状態を変更します.<br>
     * @see android.widget.HorizontalScrollView#computeScroll()
     */
    @Override
    public void computeScroll()
    {
    	// フラグをクリアしてから
        doPostInvalidate = false;

        // 親のメソッドを呼び出す
        super.computeScroll();

        // 再描画要求がなければidle状態の通知
        if (!doPostInvalidate)
        {
            // The parent's computeScroll calls postInvalidate or postInvalidateOnAnimation while its
            // scroll animation still needs frames. If a pass ends with no such call, the scroll is treated as finished
            // and the fling flag is released.
            doFling = false;
            if (mScrollListener != null)
            {
                // 0 is the value of AbsListView.OnScrollListener.SCROLL_STATE_IDLE. It is sent on
                // every pass that does not request a redraw, so listeners can receive idle more
                // than once.
                mScrollListener.onScrollStateChanged(this,0);
            }
        }
    }

    /**
     * 親の invalidate　とは別に、スクロール再描画を示すフラグを立てます.<br>
     * @see android.view.View#postInvalidate()
     */
    @Override
    public void postInvalidate()
    {
        // This flag is set before delegating so that computeScroll can tell whether the parent
        // asked for another frame during its own pass.
        doPostInvalidate = true;
        super.postInvalidate();
    }

    /**
     * 親の invalidate　とは別に、スクロール再描画を示すフラグを立てます.<br>
     * @see android.view.View#postInvalidateOnAnimation()
     */
    @Override
    public void postInvalidateOnAnimation()
    {
        doPostInvalidate = true;
        super.postInvalidateOnAnimation();
    }

    /**
     * オーバーライドしたメソッド<br>
     * 親の fling の前に fling状態を通知します.<br>
     * @param velocityX 水平方向のフリック速度
     */
    @Override
    public void fling(int velocityX) {
        if (mScrollListener != null)
        {
            mScrollListener.onScrollStateChanged(this, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        }
        // While this flag is set, onScrollChanged stops reporting touch scrolling. The flag is
        // cleared only in computeScroll, once no further redraw is requested.
        doFling = true;
       super.fling(velocityX);
    }

    /**
     * スクロール位置が変化した時に呼ばれます.<br>
     * @param l     Current horizontal scroll origin.
     * @param t     Current vertical scroll origin.
     * @param oldl  Previous horizontal scroll origin.
     * @param oldt  Previous vertical scroll origin.
     */
    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {

        // flingでない時にステート送信
        if (!doFling) {
            // This fires on every position change outside a fling, including scrollTo calls from
            // code. It reports TOUCH_SCROLL repeatedly rather than once per gesture.
            if (mScrollListener != null) {
                mScrollListener.onScrollStateChanged(this,
                        AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }
        }
    	// 親メソッド呼び出し
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
