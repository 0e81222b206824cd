/*
 * Shows a Book's pages on top of PageView and adds four things: link highlighting while a finger
 * is down, link opening on tap, fading scroll indicators, and OMF layout for EPUB books. When
 * pagination starts, the view checks whether the book is a BookEPUB with an OMF page view type and
 * switches scale limit, frame color and page spacing to match. After background analysis it picks
 * the neighbor-page scroll action from the OMF type for the current orientation. Single and double
 * taps reach GestureListener through the GestureDetector set in the constructor; it either opens
 * the link under the tap or toggles zoom.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;

import java.io.Serializable;
import java.util.EventListener;

/**
 * Bookのページを表示するためのPageViewのサブクラス
 */
public class BookPageView extends PageView {

	/**
     * リンクのハイライト表示に使用する色。
     */
	public static final int HIGHLIGHT_COLOR = Color.argb(128, 0xff, 0x99, 0x00);
    /**
     * リンクのハイライト表示のストローク幅
     */
	public static final float HIGHLIGHT_STROKE_WIDTH = 3.0f;

    /**
     * OMFでの拡大縮小時の枠線の色。
     */
	private static final int OMF_SCALING_FRAME_COLOR = Color.rgb(255, 128, 0);
    /**
     * OMFにおけるページの配置間隔。
     */
	private static final int OMF_INTERSHEET_SPACE = 20;
    /**
     * ページの配置間隔（OMF以外）。
     */
	private static final int DEFAULT_INTERSHEET_SPACE = 0;

    /**
     * インジケータがフェードインする時間
     */
	private static final int INDICATOR_FADE_IN_MILLIS = 300;
	/**
     * インジケータがフェードイン後に表示され続ける時間
     */
	private static final int INDICATOR_VISIBLE_MILLIS = INDICATOR_FADE_IN_MILLIS + 2700;
	/**
     * インジケータがフェードアウトする時間
     */
	private static final int INDICATOR_FADE_OUT_MILLIS = 1000;

    /**
     * 外部リンクがクリックされた際のイベントを受け取るインタフェース。
     */
	public static interface ExternalLinkListener extends EventListener {
        /**
         * 外部リンクがクリックされた際に呼ばれる。
         * 
         * @param uri クリックされた外部リンクのURI
         */
		void onExternalLinkClicked(String uri);
	}
    /**
     * 外部リンクのクリックを通知するリスナー
     */
	private ExternalLinkListener mExternalLinkListener;

    /**
     * コンストラクタ。
     * 
     * @param context 本クラスのコンテキスト
     */
	public BookPageView(Context context) {
		this(context, null);
	}

    /**
     * コンストラクタ。
     * 
     * @param context 本クラスのコンテキスト
     * @param attrs 本クラスの属性群
     */
	public BookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The detector gets a null handler and ignores multitouch; GestureListener keeps a
		// reference to this view so taps can reach openLink and the scale methods.
		setGestureDetector(new GestureDetector(context, new GestureListener(this), null, true));
		// 横スクロールのインジケータを設定
		setHorizontalScrollIndicator(getDefaultHorizontalScrollIndicator());
		// 縦スクロールのインジケータを設定
		setVerticalScrollIndicator(getDefaultVerticalScrollIndicator());
	}

    /**
     * デフォルトの横スクロールインジケータを返す。
     *
     * @return デフォルトの横スクロールインジケータ
     */
	private Drawable getDefaultHorizontalScrollIndicator() {
		Drawable d = getResources().getDrawable(StaticConfig.HORIZONTAL_SCROLL_INDICATOR_ID);
		// The indicator fades in over 300 ms with no delay and stays fully visible for 3000 ms
		// (300 + 2700). It then fades out over 1000 ms, and the timing restarts whenever
		// setVisible is called with restart true.
		return new FadeInFadeOutDrawable(d, 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
	}

    /**
     * デフォルトの縦スクロールインジケータを返す。
     *
     * @return デフォルトの縦スクロールインジケータ
     */
	private Drawable getDefaultVerticalScrollIndicator() {
		// Uses the same fade timing as the horizontal indicator, so both scroll indicators appear
		// and vanish together.
		Drawable d = getResources().getDrawable(StaticConfig.VARTICAL_SCROLL_INDICATOR_ID);
		return new FadeInFadeOutDrawable(d, 0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
	}


    /**
     * コンテンツ（Book）をセットして表示する。
     * 
     * @param book 表示するコンテンツ
     * @param initialPageUri コンテンツ内で最初に表示するページのURI
     */
	public void setContents(Book book, String initialPageUri) {
		// The cast selects the overload that takes a page reference, so the URI string itself
		// becomes the reference; without it this call would recurse into itself. getBookmarkURI
		// relies on this to read the URI back as a String.
		setContents(book, (Serializable) initialPageUri);
	}

	@Override
	protected void onPaginationStarting() {
		Book book = getBook();
		boolean isOMF = false;
		// Only a BookEPUB can carry an OMF page view type; any other Book turns the OMF settings
		// off.
		if (book instanceof BookEPUB) {
			BookEPUB epub = (BookEPUB)book;
			isOMF = epub.getOMFPageViewType() != null;
		}
		setOMFEnabled(isOMF);
	}

    /**
     * OMF向けの表示設定の有効無効を切り替える。
     *
     * @param enabled OMFの有効無効
     */
	private void setOMFEnabled(boolean enabled) {
		// With OMF on, the minimum dynamic scale becomes 1.0 instead of
		// StaticConfig.MIN_SCALE_FACTOR. The scaling frame turns orange instead of transparent,
		// and pages are spaced 20 apart instead of 0.
		setMinDynamicScale(enabled ? 1.0f : StaticConfig.MIN_SCALE_FACTOR);
		setScalingFrameColor(enabled ? OMF_SCALING_FRAME_COLOR : Color.TRANSPARENT);
		setInterpageSpace(enabled ? OMF_INTERSHEET_SPACE : DEFAULT_INTERSHEET_SPACE);
	}

    @Override
	protected void onBackgroundAnalysisFinished() {
		updatePageViewScrollAction();
	}

	/**
     * 現在のOMFのページタイプに応じて隣接ページへの移動時のスクロール動作を更新する。
     */
	private void updatePageViewScrollAction() {
		// A null type, which is what non-EPUB books give, falls back to PORTRAIT_SINGLE, so the
		// default action is SWITCH_SHEET.
		BookEPUB.OMFPageViewType type = getCurrentOMFPageViewType();
		if (type == null) {
			type = BookEPUB.OMFPageViewType.PORTRAIT_SINGLE;
		}
		// Double-page portrait moves one page at a time, and single-page landscape scrolls to the
		// end before switching sheets. Every other type switches whole sheets.
		switch (type) {
		case PORTRAIT_DOUBLE: {
			setGoNeighborPageScrollAction(ScrollAction.SWITCH_PAGE);
			break;
		}
		case LANDSCAPE_SINGLE: {
			setGoNeighborPageScrollAction(ScrollAction.SCROLL_TO_END_OR_SWITCH_SHEET);
			break;
		}
		case PORTRAIT_SINGLE:
		default: {
			setGoNeighborPageScrollAction(ScrollAction.SWITCH_SHEET);
			break;
		}
		}
	}

    /**
     * コンテンツ（Book）の現在の向きにおけるOMFのページタイプを取得する。
     * @return OMFのページタイプ。EPUBでない場合はnull
     */
	private BookEPUB.OMFPageViewType getCurrentOMFPageViewType() {
		BookEPUB.OMFPageViewType type;
		Book content = getBook();
		if (!(content instanceof BookEPUB)) {
			type = null;
		} else {
			BookEPUB epubContent = (BookEPUB)content;
			type = epubContent.computeOMFPageViewTypeInCurrentOrientation();
		}
		return type;
	}

    /**
     * コンテンツ（Book）内での現在のページを表すURIを返す。
     * 
     * @return 現在のページを表すURI。ページリファレンスが文字列でない場合はnull。
     */
	public String getBookmarkURI() {
		Serializable pageReference = getPageReference();
		String uri;
		// Any reference that is not a String, including null, yields null rather than a converted
		// value.
		if (pageReference instanceof String) {
			uri = (String)pageReference;
		} else {
			uri = null;
		}
		return uri;
	}

    /**
     * コンテンツ（Book）内の指定されたページを開く。
     * 
     * @param uri コンテンツ（Book）内のページを表すURI
     */
	public void openURI(String uri) {
		openPageReference(uri);
	}

    /**
     * 指定した座標にあるリンクのリンク先を取得する。
     * 
     * @param x X座標
     * @param y Y座標
     * @return リンク先のURI。リンクがない場合はnull
     */
	public String getLinkTargetURI(float x, float y) {
		String uri = null;
		LinkTarget target = getLinkTarget(x, y);
		if (target != null) {
			// An explicit URI wins over a page reference; a target that holds only a page number
			// yields null, because pageNo is not turned into a URI here.
			if (target.uri != null) {
                uri = target.uri;
            } else if (target.pageReference instanceof String) {
				uri = (String)target.pageReference;
			}
		}
		return uri;
	}

    /**
     * 登録されている外部リンクリスナーを返す。
     * 
     * @return 外部リンクリスナー。未登録であればnull
     */
	public ExternalLinkListener getExternalLinkListener() {
		return mExternalLinkListener;
	}

    /**
     * 外部リンクリスナーを登録する。
     *
     * @param listener 登録するリスナー
     */
	public void setExternalLinkListener(ExternalLinkListener listener) {
		mExternalLinkListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// An existing highlight paint is reused, but its color, style and width are reset on
			// every press, so links are always outlined 3 px wide in semi-transparent orange.
			Paint paint = getHighlightPaint();
			if (paint == null) {
				paint = new Paint();
			}
			paint.setColor(HIGHLIGHT_COLOR);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(HIGHLIGHT_STROKE_WIDTH);
			setHighlightPaint(paint);
			// The highlight is requested at the press point and cleared on UP or CANCEL.
			highlightLink(event.getX(), event.getY());
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			unhighlightLink();
			break;
		}
		}
		// Every event is still passed on to PageView, so scrolling and gestures keep working while
		// links highlight.
		return super.onTouchEvent(event);
	}

    /**
     * リンクを開く。絶対URIであれば外部リンクリスナーに通知し、そうでなければコンテンツ内リンクとして開く。
     *
     * @param uri リンク先URI
     * @return URIがnullでなければtrue、nullであればfalseを返す。
     */
	private boolean openLink(String uri) {
		boolean ret = false;
		if (uri == null) {
		} else {
			// A string with a scheme counts as absolute and goes only to the listener; if none is
			// registered, nothing opens. A relative reference such as "chapter2.xhtml#s1" opens
			// inside the book.
			if (Uri.parse(uri).isAbsolute()) {
				if (mExternalLinkListener != null) {
					mExternalLinkListener.onExternalLinkClicked(uri);
				}
			} else {
				// コンテンツ内リンクを開く
				openURI(uri);
			}
			// Any non-null URI counts as handled, even when no listener received it.
			ret = true;
		}
		return ret;
	}

	public static class GestureListener extends GestureDetector.SimpleOnGestureListener {

		protected final BookPageView mBookPageView;

        /**
         * コンストラクタ。GestureListenerを生成する。
         * 
         * @param bookPageView 対象のBookPageView
         * @throws NullPointerException 引数bookPageViewがnullの場合
         */
		public GestureListener(BookPageView bookPageView) {
			super();
			// Failing here makes a missing view show up at construction rather than on the first
			// tap.
			if (bookPageView == null) {
				throw new NullPointerException();
			}
			mBookPageView = bookPageView;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector calls this only once it has ruled out a double tap, so a double tap
            // zooms without also following a link.
            String uri = mBookPageView.getLinkTargetURI(e.getX(), e.getY());
			// Returns false when nothing linkable is under the tap.
			return mBookPageView.openLink(uri);
		}

		// ダブルタップ
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The scale is compared exactly. At 1.0 it zooms to 2.0 around the tap point; any
			// other scale, including one reached by pinching, resets to 1.0.
			if (mBookPageView.getScale() == 1.0f) {
				mBookPageView.setScale(2.0f, new PointF(e.getX(), e.getY()));
			} else {
				mBookPageView.setScale(1.0f);
			}
			return true;
		}
	}

}
