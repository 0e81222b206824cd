/*
 * Drives a WebView through a fixed sequence: a blank page, then size and settings, then the
 * content load, then a wait on the WebView's pending internal messages, and only then reports that
 * rendering is done. Each step is a message on mRenderingHandler, and the WebViewClient's
 * onPageFinished moves a small load-state machine forward by posting the next message. When
 * rendering ends, a RenderingSummary is built, the failed-URL set is made read-only and waiting
 * listeners are called once. After that, callers draw pages with search highlights or query
 * anchors, bookmarks, links and text through the WebView. shutDown hands the WebView back; later
 * public calls throw and pending handler messages are dropped.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nflifebrowser.webkit.WebSettings;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.android.nflifebrowser.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WebViewControllerは、viewport幅や書字方向などのパラメータに応じてWebViewにEpubコンテンツをRenderingさせ、
 * その進行を管理するクラスです。
 *   インスタンスを生成するとRenderingが始まります。addRenderingListener()でコールバックリスナーを登録すると、
 * Renderingが完了したときに呼び出されます。
 */
final class WebViewController {
    /**
     * Used by every step and query here until shutDown returns it to the caller.
     */
    private final WebView mWebView;

    // Renderingパラメータ
    public final RenderingParameter param;
    /**
     * Passed to the WebView just before each content load in LOAD_CONTENT_URL, including a reload
     * after re-rendering.
     */
    public final int mJpegScrambleKey;
    /**
     * Not final, because onFirstRenderingDone may replace it to match the document's actual
     * writing direction, so its value can change before rendering finishes.
     */
    private PaginationType mPaginationType;

    // Rendering(Loading+Layout)を進めるにあたり、WebViewに要求するメッセージの処理を管理する
    private final Handler mRenderingHandler = new Handler(new RenderingCallback());

    // WebViewで個別ロードに失敗したURLの一覧。Renderingが終わったら変更不可になる
    private Set<String> mFailedUrls = null;
    // Renderingが終わったら、レンダリング後のWebViewの状態を記録する
    private RenderingSummary mRenderingSummary = null;

    /**
     * Set once in renderingFinished and never cleared; it gates getFailedUrls and immediate
     * listener calls.
     */
    private boolean mRenderingFinished = false;
    /**
     * Created lazily on the first listener and set to null after they are called, so each
     * registered listener runs at most once.
     */
    private List<RenderingListener> mRenderingListeners = null;

    // 直前のdrawPageWithFind() の状態（Viewに残っているハイライト）を記憶する
    private String mSearchKeyword1;
    /**
     * Compared in maybeFindAll to skip a repeated findAll; both are null when no search is active.
     */
    private String mSearchKeyword2;
    /**
     * Match count from the last findAll, or 0 after the search is cleared; highlightNthMatch uses
     * it as its upper bound.
     */
    private int mSearchMatchCount;

    // WebViewを破棄するとWebViewController も使い物にならなくなる
    private boolean mShutDown = false;

    /**
     * Renderingが完了した時点のWebViewの状態をまとめたクラスです。
     */
    public static final class RenderingSummary {
        /**
         * 実際に使われているepubの書字方向が横書きなら true 、縦書きなら false になります。
         */
        public final boolean isHorizontal;
        /**
         * ページネーションの種類
         */
        public final PaginationType paginationType;
        /**
         * 背景色
         */
        public final int backgroundColor;
        /**
         * ドキュメントの描画領域
         */
        public final Rect documentRect;
        /**
         * viewport関連のデータをまとめたクラスです。
         */
        public final WebView.ViewportData viewportData;

        /**
         * Stores the given objects as they are; the Rect and ViewportData come straight from the
         * WebView in createRenderingSummary.
         */
        public RenderingSummary(boolean isHorizontal, PaginationType paginationType, int bgcolor, Rect docRect, WebView.ViewportData viewportData) {
            this.isHorizontal = isHorizontal;
            this.paginationType = paginationType;
            this.backgroundColor = bgcolor;
            this.documentRect = docRect;
            this.viewportData = viewportData;
        }
    }

    /**
     * イベントリスナーは、WebViewControllerのRenderingが終わった際に通知されます。登録されたリスナーは自動で
     * 削除されます。
     */
    public interface RenderingListener {
        void onRenderingFinished (WebViewController webViewController);
    }

    /**
     * コンストラクタで、Renderingパラメータを指定してください。
     * @param webView Renderingに使うWebView
     * @param param Renderingパラメータ
     */
    public WebViewController (WebView webView, RenderingParameter param, PaginationType paginationType, int jpegScrambleKey) {
        mWebView = webView;
        this.param = param;
        mJpegScrambleKey = jpegScrambleKey;
        // When param.paginated is false the argument is ignored and NONE is used, which makes
        // setUpWebView set both page sizes to 0.
        mPaginationType = !param.paginated ? PaginationType.NONE : paginationType;
        // WebViewの初期化をHandler経由で開始する
        mRenderingHandler.sendEmptyMessage(RenderingCallback.START_LOADING);
    }

    /**
     * Runs only from FINAL_RENDERING_DONE; the flag check means a second call does nothing, so
     * listeners are not notified twice.
     */
    private void renderingFinished () {
        if (!mRenderingFinished) {
            mRenderingFinished = true;
            if (mFailedUrls != null) {
                // Wraps the set so callers of getFailedUrls cannot change it.
                mFailedUrls = Collections.unmodifiableSet(mFailedUrls);
            } else {
                // An empty set, not null, lets callers tell "finished with no failures" apart from
                // "not finished", which is signalled by null.
                mFailedUrls = Collections.emptySet();
            }
            this.callRenderingListeners();
        }
    }

    public boolean hasFinishedRendering () {
        return mRenderingFinished;
    }

    public void addRenderingListener (RenderingListener l) {
        if (l != null) {
            // The listener runs synchronously inside this call. After shutDown it is called even
            // though rendering never completed, so it should check isShutDown or
            // hasFinishedRendering.
            if (mShutDown || mRenderingFinished) {  // 既に終わっていれば即座に呼び出す
                l.onRenderingFinished(this);
            } else {
                if (mRenderingListeners == null) {
                    mRenderingListeners = new ArrayList<>();
                }
                mRenderingListeners.add(l);
            }
        }
    }

    /**
     * Because callers set mRenderingFinished or mShutDown first, a listener that registers another
     * listener during this loop gets it called at once instead of being added to the list being
     * iterated.
     */
    private void callRenderingListeners () {
        if (mRenderingListeners != null) {
            for (RenderingListener l : mRenderingListeners) {
                l.onRenderingFinished(this);
            }
            mRenderingListeners = null;
        }
    }

    public boolean isShutDown () {
        return mShutDown;
    }

    /**
     * A second call throws. The flag is set before listeners run so they see isShutDown() as true,
     * and later handler messages are ignored by handleMessage.
     */
    public WebView shutDown () {
        throwIfShutDown();
        mShutDown = true;
        // この時点で登録済みのRenderingListenerはすべて呼び出される
        this.callRenderingListeners();
        // about:blankを読み込ませてからWebViewを呼び出し元に返す
        mWebView.loadUrl("about:blank");
        return mWebView;
    }

    /**
     * このWebViewControllerが破棄済みなら IllegalStateException を投げます。
     */
    private void throwIfShutDown () {
        if (mShutDown) {
            throw new IllegalStateException("WebViewController has been shut down");
        }
    }

    /**
     * Renderingが完了していれば、ロードに失敗したURLの一覧を返します。完了前は null を返します。
     */
    public Set<String> getFailedUrls () {
        // Before completion the set may still be growing or null, so null is returned instead.
        return !mRenderingFinished ? null : mFailedUrls;
    }

    public PaginationType getPaginationType () {
        return mPaginationType;
    }

    /**
     * キーワードが前回と異なる場合だけWebViewでfindAll()を行い、マッチした数を保持します。
     * どちらかのキーワードが null なら検索を解除します。
     * @return マッチした数
     */
    private int maybeFindAll (String keyword1, String keyword2) {
        // Both keywords are needed for a search; if either is null, the highlight is turned off
        // and the count is reset.
        if ((keyword1 != null) && (keyword2 != null)) {
            // If the same pair arrives again, findAll is skipped and the previous count is kept,
            // so redrawing a page does not redo the search.
            if (!keyword1.equals(mSearchKeyword1) || !keyword2.equals(mSearchKeyword2)) {
                mWebView.setFindIsUp(true);
                mSearchMatchCount = mWebView.findAll(keyword1, keyword2);
            }
        } else {
            mWebView.setFindIsUp(false);
            mSearchMatchCount = 0;
        }
        // Stored even when null, so the next non-null pair always differs and triggers findAll.
        mSearchKeyword1 = keyword1;
        mSearchKeyword2 = keyword2;
        return mSearchMatchCount;
    }

    /**
     * WebViewにfindNext()をかけて指定された索引のマッチにフォーカスをあわせます。
     * @param index findAll()の結果に対する、ハイライトさせたいマッチの0-basedなインデックス
     */
    private void highlightNthMatch (int index) {
        // findNext()は1つずつしか移動できないので、現在位置から目的のインデックスまで繰り返す
        if (index >= 0 && mSearchMatchCount > index) {
            // Steps one match at a time from the WebView's current index. For example, with
            // findIndex() 1 and index 4, it calls findNext(true) three times. A negative index, or
            // one at or above mSearchMatchCount, leaves the current highlight unchanged.
            int cur = mWebView.findIndex();
            while (cur < index) {
                mWebView.findNext(true);
                cur += 1;
            }
            while (cur > index) {
                mWebView.findNext(false);
                cur -= 1;
            }
        }
    }

    /**
     * 検索状態を反映してページを描画します。
     * @param canvas
     * @param dstDensity
     * @param state null なら検索のハイライトを解除します。
     */
    public void drawPageWithFind (Canvas canvas, float dstDensity, SearchState state) {
        // Search state is applied before drawing so the highlight appears on this canvas.
        throwIfShutDown();
        if (state != null) {
            maybeFindAll(state.keyword1, state.keyword2);
            highlightNthMatch(state.matchIndex);
        } else {
            maybeFindAll(null, null);
        }
        mWebView.drawPageWithExtras(canvas, dstDensity, true);
    }

    /**
     * Immutable search request: two keywords handed to findAll and a 0-based index into its
     * matches.
     */
    public static final class SearchState {
        public final String keyword1;
        public final String keyword2;
        public final int matchIndex;
        public SearchState (String keyword1, String keyword2, int matchIndex) {
            this.keyword1 = keyword1;
            this.keyword2 = keyword2;
            this.matchIndex = matchIndex;
        }
    }

    /**
     * WebViewからRendering後の状態を取得して、RenderingSummaryに記録します。
     */
    private void createRenderingSummary () {
        // Reads the WebView's state after the final rendering. It runs before renderingFinished,
        // so listeners can already read getRenderingSummary, which returns null until then.
        mRenderingSummary = new RenderingSummary(
                mWebView.isHorizontalDocument(),
                mPaginationType,
                mWebView.getContentBackgroundColor(),
                mWebView.getDocumentRect(),
                mWebView.getViewportData());
    }

    public RenderingSummary getRenderingSummary () {
        return mRenderingSummary;
    }

    /**
     * 現在表示中のページのタイトルを返します。
     */
    public String getTitle () {
        // Unlike the request methods, this does not check whether the controller has been shut
        // down.
        return mWebView.getTitle();
    }

    /**
     * 指定したアンカーの位置をWebViewに問い合わせ、結果を response で受け取ります。
     */
    public void requestAnchorPosition (String uriString, Message response) {
        throwIfShutDown();
        // The WebView sends the answer to the target of response, so the result arrives later as a
        // message.
        mWebView.getFragmentPosition(uriString, response);
    }

    /**
     * 指定した領域のしおりデータをWebViewに問い合わせ、結果を response で受け取ります。
     */
    public void requestBookmarkData (Rect doc2ContentRect, Message response) {
        throwIfShutDown();
        mWebView.requestBookmarkData(doc2ContentRect, response);
    }

    /**
     * しおりの位置をWebViewに問い合わせ、結果を response で受け取ります。
     */
    public void requestBookmarkPoint (int textIndex, int paddingTop, Message response) {
        throwIfShutDown();
        mWebView.requestBookmarkPoint(textIndex, paddingTop, response);
    }

    /**
     * 指定した位置にあるリンクのURLを取得し、response.obj に入れて送ります。
     * @param pos コンテンツ座標
     */
    public void requestLinkTarget (PointF pos, Message response) {
        throwIfShutDown();
        // Content coordinates are truncated to int, so 12.7 becomes 12. The reply is sent before
        // this method returns.
        String url = mWebView.retrieveHrefByContentPosition(null, (int)pos.x, (int)pos.y);
        response.obj = url;
        response.sendToTarget();
    }

    /**
     * 指定した位置にあるリンクを囲むPathを取得し、response.obj に入れて送ります。リンクがなければ null です。
     */
    public void requestLinkEnclosingPath (PointF pos, Message response) {
        throwIfShutDown();
        // A link spanning several lines gives several rectangles. Their union in a Region becomes
        // one outline, so two stacked line boxes give a single Path.
        Rect[] rects = mWebView.retrieveAnchorRects(new Rect(), (int)pos.x, (int)pos.y);
        Path path = null;
        // With no rectangles at the position, obj stays null, which tells the receiver there is no
        // link.
        if (rects != null) {
            Region region = new Region();
            for (Rect r : rects) {
                region.union(r);
            }
            path = region.getBoundaryPath();
        }
        response.obj = path;
        response.sendToTarget();
    }

    /**
     * 指定した領域に含まれるテキストを返します。
     */
    public String getText (Rect doc2ContentRect) {
        throwIfShutDown();
        // Delegates to the WebView for the text in the given document-to-content rectangle.
        return mWebView.getAllText(doc2ContentRect);
    }

    /**
     * WebViewの初期化、コンテンツのロード、Rendering完了の確認までを順に進めるコールバックです。
     */
    private final class RenderingCallback implements Handler.Callback {
        // メッセージコード
        public static final int START_LOADING = 0;
        /**
         * Normal order: START_LOADING, then SET_UP_WEBVIEW after the blank page, then
         * LOAD_CONTENT_URL, then ON_PAGE_FINISHED after the content, then FIRST_RENDERING_DONE and
         * finally FINAL_RENDERING_DONE. SEND_WHEN_WEBVIEW_DONE only carries another message
         * through extra waits.
         */
        private static final int SET_UP_WEBVIEW = 1;
        private static final int LOAD_CONTENT_URL = 2;
        private static final int ON_PAGE_FINISHED = 3;
        private static final int SEND_WHEN_WEBVIEW_DONE = 4;
        private static final int FIRST_RENDERING_DONE = 5;
        private static final int FINAL_RENDERING_DONE = 6;
        // ロード状態
        private static final int STATE_LOADING_BLANK = 0;
        /**
         * Tells onPageFinished which page a finish event belongs to. STATE_LOADED_CONTENT ignores
         * further events until a re-render resets the state.
         */
        private static final int STATE_LOADING_CONTENT = 1;
        private static final int STATE_LOADED_CONTENT = 2;
        private static final String ABOUT_BLANK = "about:blank";
        private int mState;
        private long mStartTime;

        @Override
        public boolean handleMessage (Message msg) {
            boolean result = false;
            // After shutDown every message is dropped and false is returned, so a rendering in
            // progress stops at its next step.
            if (!mShutDown) {
                switch (msg.what) {
                    // The client is installed before the blank load so that load's onPageFinished
                    // is not missed. Setup then starts from a known empty page.
                    case START_LOADING: {
                        this.setWebViewClient();
                        mState = STATE_LOADING_BLANK;
                        mWebView.loadUrl(ABOUT_BLANK);
                        result = true;
                        break;
                    }
                    case SET_UP_WEBVIEW: {
                        this.setUpWebView();
                        result = true;
                        break;
                    }
                    case LOAD_CONTENT_URL: {
                        mStartTime = System.currentTimeMillis();
                        mWebView.setJpegScrambleKey(mJpegScrambleKey);
                        mWebView.loadUrl(param.url);
                        result = true;
                        break;
                    }
                    case ON_PAGE_FINISHED: {
                        // A count of 1 waits for one round of the WebView's pending internal
                        // messages before FIRST_RENDERING_DONE arrives.
                        sendMessageWhenWebViewIsDone(mRenderingHandler.obtainMessage(FIRST_RENDERING_DONE), 1);
                        result = true;
                        break;
                    }
                    case SEND_WHEN_WEBVIEW_DONE: {
                        sendMessageWhenWebViewIsDone((Message)msg.obj, msg.arg1);
                        result = true;
                        break;
                    }
                    case FIRST_RENDERING_DONE: {
                        onFirstRenderingDone();
                        result = true;
                        break;
                    }
                    case FINAL_RENDERING_DONE: {
                        createRenderingSummary();
                        renderingFinished();
                        result = true;
                    }
                }
            }
            return result;
        }
        /**
         * ロードの進行とロードエラーを受け取るWebViewClientを設定します。
         */
        private void setWebViewClient () {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                    Log.d("onReceivedError : errorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
                }

                @Override
                public void onReceivedLoadError (WebView view, String failingUrl, String documentUrl) {
                    // Failures are collected in a set created lazily, so the same URL failing
                    // twice is recorded once.
                    Log.d("onReceivedLoadError %s for %s", failingUrl, documentUrl);
                    if (mFailedUrls == null) {
                        mFailedUrls = new HashSet<>();
                    }
                    mFailedUrls.add(failingUrl);
                }

                @Override
                public void onPageFinished (WebView view, String url) {
                    switch (mState) {
                        case STATE_LOADING_BLANK: {
                            // In this state only the blank page's finish counts; other URLs are
                            // ignored.
                            if (url.contentEquals(ABOUT_BLANK)) {
                                mState = STATE_LOADING_CONTENT;
                                mRenderingHandler.sendEmptyMessage(SET_UP_WEBVIEW);
                            }
                            break;
                        }
                        case STATE_LOADING_CONTENT: {
                            // A leftover about:blank finish here belongs to the earlier blank load
                            // and is skipped, unless the content URL is itself about:blank.
                            if (url.contentEquals(ABOUT_BLANK) && !param.url.contentEquals(ABOUT_BLANK)) {
                                // コンテンツのロード完了を待つ
                                break;
                            }
                            // Later finish events are ignored until onFirstRenderingDone resets
                            // the state for a re-render.
                            mState = STATE_LOADED_CONTENT;
                            mRenderingHandler.sendEmptyMessage(ON_PAGE_FINISHED);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
        }
        private void setUpWebView () {
            // The view is sized in pixels from param sizes. For example, a width of 360 at density
            // 2.0 gives 720 pixels.
            float density = mWebView.getContext().getResources().getDisplayMetrics().density;
            int width = Math.round(WebViewController.this.param.width * density);
            int height = Math.round(WebViewController.this.param.height * density);

            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);

            // Measures and lays out the view to exact pixel sizes here, without relying on a
            // parent's layout pass.
            mWebView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            mWebView.layout(0, 0, width, height);

            WebSettings settings = mWebView.getSettings();

            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setUseWideViewPort(false);
            settings.setUseFixedViewport(true);
            settings.setSupportMultipleWindows(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkImage(false);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            // Unlike the measured size, page sizes use the param values without density.
            // RIGHT_TO_LEFT swaps them, putting the width into the page height and the height into
            // the page width.
            switch (mPaginationType) {
                case NONE: {
                    settings.setPageHeight(0);
                    settings.setPageWidth(0);
                    break;
                }
                case RIGHT_TO_LEFT: {
                    settings.setPageHeight(WebViewController.this.param.width);
                    settings.setPageWidth(WebViewController.this.param.height);
                    break;
                }
                case TOP_TO_BOTTOM: {
                    settings.setPageHeight(WebViewController.this.param.height);
                    settings.setPageWidth(WebViewController.this.param.width);
                    break;
                }
                default: {
                    break;
                }
            }
            settings.setTextZoom(WebViewController.this.param.textSize);
            // AUTHOR keeps the document's own fonts, with sans-serif only as the standard family.
            // SERIF and SANS_SERIF force their family on the content.
            switch (WebViewController.this.param.fontFace) {
                case AUTHOR: {
                    settings.setStandardFontFamily("sans-serif");
                    settings.setForceInitialFontFamily(false);
                    break;
                }
                case SERIF: {
                    settings.setStandardFontFamily("serif");
                    settings.setForceInitialFontFamily(true);
                    break;
                }
                case SANS_SERIF: {
                    settings.setStandardFontFamily("sans-serif");
                    settings.setForceInitialFontFamily(true);
                    break;
                }
                default: {
                    break;
                }
            }
            settings.setShouldTrackVisitedLinks(false);
            // The content load is posted only after every setting is applied, including on a
            // re-render.
            mRenderingHandler.sendEmptyMessage(LOAD_CONTENT_URL);
        }
        /**
         * 最初のRenderingが終わったときに呼ばれます。実際の書字方向とPaginationTypeが合わなければ
         * 設定し直して再度Renderingします。
         */
        private void onFirstRenderingDone () {
            // Unpaginated rendering is never corrected. For paginated content, the type expected
            // from the detected direction is compared with the current one.
            if (mPaginationType != PaginationType.NONE) {
                PaginationType retry = PaginationType.toPaginationType(true, mWebView.isHorizontalDocument());
                if (mPaginationType != retry) {
                    Log.d("re-rendering with correct pagination %s: %s", retry, param.url);
                    // On a mismatch, the state goes back to STATE_LOADING_CONTENT so the reload's
                    // onPageFinished leads to FIRST_RENDERING_DONE again. setUpWebView then posts
                    // LOAD_CONTENT_URL to reload with the new page sizes.
                    mPaginationType = retry;
                    mState = STATE_LOADING_CONTENT;
                    this.setUpWebView();
                    return;
                }
            }
            sendMessageWhenWebViewIsDone(mRenderingHandler.obtainMessage(FINAL_RENDERING_DONE), 1);
        }
        // WebView内部の保留メッセージを times 回処理し終えてから msg を送る
        private void sendMessageWhenWebViewIsDone (Message msg, int times) {
            // Each extra wait wraps msg in SEND_WHEN_WEBVIEW_DONE with a count one lower. For
            // example, times 3 wraps it with arg1 2; when that arrives, it is wrapped again with
            // 1, and then the original is sent, so msg arrives after three rounds.
            if (times > 1) {
                msg = mRenderingHandler.obtainMessage(SEND_WHEN_WEBVIEW_DONE, times - 1, 0, msg);
            }
            mWebView.sendAfterPendingInternalMessages(msg);
        }
    }
}
