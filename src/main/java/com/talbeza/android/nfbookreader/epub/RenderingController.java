/*
 * Keeps a pool of at most MAX_WEBVIEW_COUNT WebViews that render chapters, and runs all scheduling
 * on one shared "EPUB WebView" HandlerThread. Each public request method either attaches a
 * RenderingListener to the controller whose RenderingParameter matches, or queues a WebViewRequest
 * and schedules a startRendering pass. A pass does nothing while any controller is still
 * rendering; otherwise it serves the next queued request, or else preloads the next chapter from
 * mChaptersToPreload. When the pool is full, a finished controller with the lowest preload
 * priority is shut down and its WebView reused. ListenerImpl caches the summary of each successful
 * render, and during progressive downloading it re-renders chapters whose URIs failed once
 * ResourceAvailability reports them available.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.ResultHandler;
import com.talbeza.android.nflifebrowser.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 本のレンダリングに使う WebView を管理する。
 */
final class RenderingController {
    /**
     * This caps how many controllers may exist before eviction starts, and how many chapters
     * setChaptersToPreload keeps.
     */
    public static final int MAX_WEBVIEW_COUNT = 6;

    /**
     * One thread serves every instance. It is started in the static initializer so getLooper has a
     * running thread to return the looper of.
     */
    private static final HandlerThread sWebViewThread = new HandlerThread("EPUB WebView");
    static {
        sWebViewThread.start();
    }

    /**
     * すべてのWebViewController関連のMessage処理を行うThreadのLooperを返す。
     * @return EPUB WebView ThreadのLooper
     */
    public static Looper getWebViewThreadLooper() {
        return sWebViewThread.getLooper();
    }

    /**
     * Pairs parameters with a pagination type, so preloading can create a controller without any
     * request.
     */
    public interface HintedRenderingParameter {
        RenderingParameter getRenderingParameter();
        PaginationType getPaginationType();
    }

    /**
     * Receives a chapter URL when that chapter, after failing for missing resources, renders with
     * none missing.
     */
    public interface RenderabilityListener extends EventListener {
        public void onReadyToRender(String uri);
    }

    /** 使い回しが可能な WebView */
    private final List<WebView> mUnusedWebViews = new ArrayList<WebView>();

    /** 現在使用されている WebView を管理するリスト。最近使われたものほど後ろに並んでいる。 */
    private final List<WebViewController> mWebViewControllers =
            new ArrayList<WebViewController>(MAX_WEBVIEW_COUNT);

    /**
     * 最後に設定されたチャプターリスト（HintedRenderingParameter）。
     * WebViewの使い回しのヒント、プリロードの際に使用される。
     */
    private final List<HintedRenderingParameter> mChaptersToPreload =
            new ArrayList<HintedRenderingParameter>();

    /** 現在待たされているレンダリングリクエストのリスト */
    private final Queue<WebViewRequest> mRenderingRequests = new LinkedList<WebViewRequest>();

    /** 各種リスナの実装 */
    private final ListenerImpl mListenerImpl = new ListenerImpl();

    /**
     * Its URI sets are changed only through messages and runnables run by mHandler.
     */
    private final ResourceAvailability mResourceAvailability = new ResourceAvailability();

    /** 外部リスナ */
    private final Map<RenderabilityListener, Void> mRenderabilityListeners
        = new WeakHashMap<RenderabilityListener, Void>();

    /**
     * コンテキスト
     * WebViewを作成するために必要
     */
    private final Context mContext;

    /** レンダリング結果のキャッシュ */
    private final Cache mCache;

    /**
     * Passed to each WebViewController when it is created. Changing it does not affect controllers
     * that already exist.
     */
    private int mJpegScrambleKey = 0;

    private static final int MSG_START_REQUESTED_RENDERING = 1;
    private static final int MSG_ADD_AVAILABLE_URI = 2;
    private static final int MSG_DESTROY = 3;

    /**
     * Runs on the WebView thread, so startRendering, URI availability updates and destruction are
     * serialized with one another.
     */
    private final Handler mHandler = new Handler(getWebViewThreadLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_REQUESTED_RENDERING:
                // Drops other queued start messages, so a burst of requests collapses into one
                // pass. Each pass re-checks the whole state anyway.
                removeMessages(MSG_START_REQUESTED_RENDERING);
                startRendering();
                break;
            case MSG_ADD_AVAILABLE_URI:
                mResourceAvailability.addAvailableUri((String) msg.obj);
                break;
            case MSG_DESTROY:
                // destory runs before the latch is released, so destroyBlocking returns only after
                // every controller is shut down.
                destory();
                ((CountDownLatch) msg.obj).countDown();
                break;
            default:
                // Ignore.
                break;
            }
        }
    };

    /**
     * Both flags are volatile so a value written on one thread is seen by the other.
     */
    private volatile boolean mIsProgressiveDownloading = false;
    private volatile boolean mIsDestroyed = false;

    /**
     * Context and cache are required. ListenerImpl is wired to availability events here, so
     * retries work from the start.
     */
    public RenderingController(Context context, Cache cache) {
        if (context == null || cache == null) {
            throw new NullPointerException();
        }

        mContext = context;
        mCache = cache;
        mResourceAvailability.setListener(mListenerImpl);
    }

    /**
     * 指定された RenderingParameter で指定された単一ページを描画する。
     *
     * @param param 描画したいページの RenderingParameter
     * @param pt ページネーションの種類
     * @param searchState 検索情報
     * @param canvas 描画先
     * @param callback 描画の成否を受け取るコールバック
     */
    public void requestDraw(RenderingParameter param, PaginationType pt,
            final WebViewController.SearchState searchState,
            final Canvas canvas, final ResultCallback<Boolean> callback) {
        // Unlike the other requests, a null callback is allowed here; the page is then drawn with
        // no report. The canvas is drawn into only if the render finished with no missing URIs;
        // otherwise the result is false.
        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                boolean success;
                // A non-null set means either rendering has not finished, or resources failed
                // while progressive downloading.
                if (getMissingUris(controller) != null) {
                    success = false;
                } else {
                    draw(searchState, canvas, controller);
                    success = true;
                }
                if (callback != null) {
                    callback.receiveResult(success);
                }
            }

            private void draw(WebViewController.SearchState searchState,
                    Canvas canvas, WebViewController controller) {
                // Reads the canvas x scale as the density ratio. For a scale of 2.0 the canvas is
                // scaled by 0.5, giving 1.0 net, and the controller gets 2.0 to apply itself. The
                // save and restore remove the temporary scale afterwards.
                int saveCount = canvas.save();
                final float[] mv = new float[9];
                Matrix matrix = canvas.getMatrix();
                matrix.getValues(mv);
                final float densityRatio = mv[Matrix.MSCALE_X];
                // Undo the canvas scale and pass it to the controller instead.
                canvas.scale(1f / densityRatio, 1f / densityRatio);
                controller.drawPageWithFind(canvas, densityRatio, searchState);
                canvas.restoreToCount(saveCount);
            }
        });
    }

    /**
     * 与えられたRenderingParameterの RenderingSummary を取得する。
     * キャッシュにあればそれを返し、なければレンダリングの終了後に取得する。
     *
     * @param param RenderingParameter of the new page
     * @param callback Callbacks are called at the end of rendering
     */
    public void requestRenderingSummary(RenderingParameter param, PaginationType pt,
            final ResultCallback<? super WebViewController.RenderingSummary> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        // On a cache hit the callback runs at once in the caller's thread and no rendering is
        // done. After a render it receives null if URIs are missing.
        WebViewController.RenderingSummary summary = mCache.getRenderingCacheEntry(param);
        if (summary != null) {
            callback.receiveResult(summary);
        } else {
            registerListener(param, pt, new WebViewController.RenderingListener() {
                @Override
                public void onRenderingFinished(WebViewController controller) {
                    callback.receiveResult(getSummary(controller));
                }

                private WebViewController.RenderingSummary getSummary(WebViewController controller) {
                    return getMissingUris(controller) != null
                            ? null : controller.getRenderingSummary();
                }
            });
        }
    }

    /**
     * ビューのタイトル
     * @param param RenderingParameter of the new page
     * @param callback Callbacks are called at the end of rendering
     */
    public void requestTitle(RenderingParameter param, PaginationType pt,
            final ResultCallback<? super String> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                callback.receiveResult(getTitle(controller));
            }

            private String getTitle(WebViewController controller) {
                String title;
                // Null signals failure. A rendered chapter without a title yields an empty string
                // instead, so callers can tell "no title" apart from "not rendered".
                if (getMissingUris(controller) != null) {
                    title = null;
                } else {
                    title = controller.getTitle();
                    if (title == null) {
                        title = "";
                    }
                }
                return title;
            }
        });
    }

    /**
     * ビュー内のアンカーの位置を取得する。
     * @param param RenderingParameter of the new page
     * @param anchorName Name of the anchor
     * @param callback Callbacks are called at the end of rendering
     */
    public void requestAnchorPosition(RenderingParameter param, PaginationType pt,
            final String anchorName, final ResultCallback<? super Rect> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                // A controller that was evicted or invalidated before its listeners ran cannot be
                // queried, so the callback gets null. Otherwise it gets a Message obtained from a
                // ResultHandler that wraps the callback.
                if (controller.isShutDown()) {
                    callback.receiveResult(null);
                } else {
                    controller.requestAnchorPosition(anchorName,
                            new ResultHandler<Rect>(callback).obtainMessage());
                }
            }
        });
    }

    /**
     * ビューの指定された矩形に対応するブックマークデータを取得する。
     * @param param RenderingParameter of the new page
     * @param bounds ブックマークデータを取得したい矩形
     * @param callback Callbacks are called at the end of rendering
     */
    public void requestBookmarkData(RenderingParameter param, PaginationType pt,
            final Rect bounds, final ResultCallback<? super WebView.BookmarkData> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                // Same pattern as the anchor request: null for a shut-down controller, otherwise
                // the query carries a ResultHandler message. Missing resources alone do not
                // produce null here.
                if (controller.isShutDown()) {
                    callback.receiveResult(null);
                } else {
                    ResultHandler<WebView.BookmarkData> handler
                        = new ResultHandler<WebView.BookmarkData>(callback);
                    controller.requestBookmarkData(bounds, handler.obtainMessage());
                }
            }
        });
    }

    /**
     * ブックマークの位置をレンダリング終了後に取得する。
     * @param param RenderingParameter of the new page
     * @param pt ページネーションの種類
     * @param nodeIndex ノードのインデックス
     * @param offset ノード内のオフセット
     * @param callback Callbacks are called at the end of rendering
     */
    public void requestBookmarkPoint(RenderingParameter param, PaginationType pt,
            final int nodeIndex, final int offset,
            final ResultCallback<? super Point> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                if (controller.isShutDown()) {
                    callback.receiveResult(null);
                } else {
                    controller.requestBookmarkPoint(nodeIndex, offset,
                            new ResultHandler<Point>(callback).obtainMessage());
                }
            }
        });
    }

    /**
     * Returns the link target under a point on the rendered page, following the same shut-down
     * check and ResultHandler delivery as the other queries.
     */
    public void requestLinkTarget(RenderingParameter param, PaginationType pt,
            final PointF point, final ResultCallback<String> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                if (controller.isShutDown()) {
                    callback.receiveResult(null);
                } else {
                    controller.requestLinkTarget(
                            point, new ResultHandler<String>(callback).obtainMessage());
                }
            }
        });
    }

    /**
     * Like requestLinkTarget, but asks for the outline of the link under the point.
     */
    public void requestLinkEnclosingPath(RenderingParameter param, PaginationType pt,
            final PointF point, final ResultCallback<Path> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                if (controller.isShutDown()) {
                    callback.receiveResult(null);
                } else {
                    controller.requestLinkEnclosingPath(
                            point, new ResultHandler<Path>(callback).obtainMessage());
                }
            }
        });
    }

    /**
     * 指定された範囲のテキストを取得する。
     * @param param RenderingParameter of the new page
     * @param pt ページネーションの種類
     * @param bounds 取得したいテキストの範囲
     * @param callback Callbacks are called at the end of rendering
     */
    public void requestText(RenderingParameter param, PaginationType pt,
            final Rect bounds, final ResultCallback<? super String> callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        registerListener(param, pt, new WebViewController.RenderingListener() {
            @Override
            public void onRenderingFinished(WebViewController controller) {
                callback.receiveResult(getText(controller));
            }

            private String getText(WebViewController controller) {
                // This reads text directly from the controller, with no ResultHandler message.
                // Only a shut-down controller gives null.
                return controller.isShutDown() ? null : controller.getText(bounds);
            }
        });
    }

    /**
     * 与えられたRenderingParameterを持つWebViewControllerがあれば、そこにリスナを登録する。
     * なければレンダリングリクエストをキューに追加し、レンダリングの開始を要求する。
     * @param param RenderingParameter of the new page
     * @param pt ページネーションの種類
     * @param listener Listens to 'rendering is finished' event
     */
    private void registerListener(RenderingParameter param, PaginationType pt,
            WebViewController.RenderingListener listener) {
        // A matching controller gets the listener whether or not it has finished, and the lookup
        // also moves it to the recently-used end. Without a match the request waits in the queue
        // until a pass finds every controller idle.
        WebViewController controller = findWebViewController(param);
        if (controller != null) {
            controller.addRenderingListener(listener);
        } else {
            mRenderingRequests.add(new WebViewRequest(param, pt, listener));
            requestStartRendering();
        }
    }

    /**
     * Same logic for an already-built request. ListenerImpl uses it to re-submit a chapter after
     * its missing resources arrive.
     */
    private void registerListener(WebViewRequest request) {
        WebViewController controller = findWebViewController(request.param);
        if (controller != null) {
            controller.addRenderingListener(request.listener);
        } else {
            mRenderingRequests.add(request);
            requestStartRendering();
        }
    }

    /**
     * 与えられたRenderingParameterのWebViewControllerを検索する
     * 検索に成功すると、ヒットしたエントリをリストの最後に再配置し、これによりLRUを実現する。
     *
     * @param param 検索するRenderingParameter
     * @return 見つかったWebViewController、または見つからない場合はnull
     */
    private WebViewController findWebViewController(RenderingParameter param) {
        // The scan covers at most a handful of controllers. A hit is moved to the end, so list
        // order runs from least to most recently used.
        for (int i = 0; i < mWebViewControllers.size(); i++) {
            WebViewController controller = mWebViewControllers.get(i);
            if (controller.param.equals(param)) {
                mWebViewControllers.remove(i);
                mWebViewControllers.add(controller);
                return controller;
            }
        }
        return null;
    }

    private void requestStartRendering() {
        mHandler.sendEmptyMessage(MSG_START_REQUESTED_RENDERING);
    }

    /**
     * すべてのWebViewControllerのレンダリングが終了していれば、次のリクエストを処理する。
     * リクエストがなければプリロードを開始する。
     */
    private void startRendering() {
        // Each pass creates at most one controller, and none while another is still rendering. The
        // next pass comes from ListenerImpl when that render finishes.
        for (WebViewController c : mWebViewControllers) {
            if (!c.hasFinishedRendering()) {
                return;
            }
        }

        // Queued requests always come before preloading. A priority limit of 0 lets any finished
        // controller be evicted, even the first preload chapter's. Every controller has finished
        // at this point, so a full pool always yields a WebView.
        WebViewRequest request = mRenderingRequests.poll();
        if (request == null) {
            startPreloading();
        } else {
            WebViewController controller
                = createWebViewController(0, request.param, request.paginationType);
            if (controller != null) {
                controller.addRenderingListener(request.listener);
            }
        }
    }

    /**
     * Walks the chapters in order and starts only the first one without a controller. Its index i
     * is passed as the priority limit, so only controllers for chapters at index i or later, or
     * chapters not in the list, can be evicted. For chapters [A, B, C] with only A loaded, i is 1:
     * A is protected, while C or an unlisted chapter may be replaced.
     */
    private void startPreloading() {
        if (!mIsDestroyed) {
            int i = 0;
            for (HintedRenderingParameter chapter : mChaptersToPreload) {
                RenderingParameter param = chapter.getRenderingParameter();
                // This lookup also moves an already-loaded chapter to the recently-used end.
                boolean alreadyLoaded = findWebViewController(param) != null;
                if (!alreadyLoaded) {
                    createWebViewController(i, param, chapter.getPaginationType());
                    return;
                }

                i++;
            }
        }
    }

    /**
     * mListenerImpl is added to every controller, so each finished render triggers the next pass
     * as well as caching or retry handling. A controller created after destruction is shut down at
     * once and not added to the pool, and its WebView is kept only if the unused list is empty.
     */
    private WebViewController createWebViewController(
            int priorityLimit, RenderingParameter param, PaginationType pt) {
        WebView webView = obtainWebView(priorityLimit);
        if (webView == null) {
            return null;
        }

        WebViewController controller
            = new WebViewController(webView, param, pt, mJpegScrambleKey);
        controller.addRenderingListener(mListenerImpl);
        if (!mIsDestroyed) {
            mWebViewControllers.add(controller);
        } else {
            webView = controller.shutDown();
            if (mUnusedWebViews.isEmpty()) {
                mUnusedWebViews.add(webView);
            }
        }
        return controller;
    }

    /**
     * WebViewを確保する。未使用のWebViewがあればそれを再利用し、
     * 数が上限未満であれば新しく作成し、そうでなければレンダリングの終了した
     * WebViewControllerのうち最も優先度の低いものを破棄してそのWebViewを使う。
     *
     * @param priorityLimit この値以上の優先度値を持つWebViewControllerのみが破棄の対象になる
     * @return WebViewか、確保に失敗した場合はnull
     */
    private WebView obtainWebView(int priorityLimit) {
        // The WebView comes from the first option that works: an unused WebView (the most recently
        // added), a new one while the pool is below the cap, or one taken from an evicted finished
        // controller. The cap counts live controllers only.
        WebView webView;
        if (!mUnusedWebViews.isEmpty()) {
            webView = mUnusedWebViews.remove(mUnusedWebViews.size() - 1);
        } else if (mWebViewControllers.size() < MAX_WEBVIEW_COUNT) {
            webView = new WebView(mContext);
        } else {
            int candidateIndex = -1;
            // Starting one below the limit makes only priorities of at least priorityLimit
            // eligible.
            int candidatePriority = priorityLimit - 1;

            for (int i = 0; i < mWebViewControllers.size(); i++) {
                WebViewController c = mWebViewControllers.get(i);
                if (c.hasFinishedRendering()) {
                    int priority = computePreloadingPriority(c.param);

                    // A larger value means a lower priority.
                    if (priority > candidatePriority) {
                        candidateIndex = i;
                        candidatePriority = priority;
                    }
                }
            }

            // shutDown hands back the controller's WebView, which is then reused for the new
            // chapter.
            webView = (candidateIndex < 0)
                    ? null : mWebViewControllers.remove(candidateIndex).shutDown();
        }
        return webView;
    }

    /**
     * 指定されたRenderingParameterのプリロードの優先度を計算します。
     * @param param 優先度が調べられるRenderingParameter
     * @return The index of the given parameter in mChaptersToPreload, or
     * Integer.MAX_VALUE if it is not included.
     */
    private int computePreloadingPriority(RenderingParameter param) {
        // The priority is the chapter's index in the preload list. Unlisted parameters get
        // Integer.MAX_VALUE, so they are evicted first.
        int priority = 0;
        for (HintedRenderingParameter chapter : mChaptersToPreload) {
            if (param.equals(chapter.getRenderingParameter())) {
                return priority;
            }
            priority++;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * プリロードするチャプターを設定する。先頭から最大 MAX_WEBVIEW_COUNT 個までが使われる。
     * @param chapters The list of chapters to preload.
     */
    public void setChaptersToPreload(List<? extends HintedRenderingParameter> chapters) {
        // The old list is always cleared. A null argument leaves it empty and schedules no pass.
        mChaptersToPreload.clear();

        if (chapters != null) {
            if (chapters.size() > MAX_WEBVIEW_COUNT) {
                // Ten chapters, for example, are cut to the first six. addAll then copies them
                // into this instance's own list.
                chapters = chapters.subList(0, MAX_WEBVIEW_COUNT);
            }

            mChaptersToPreload.addAll(chapters);
            requestStartRendering();
        }
    }

    /**
     * チャプターURIがnullでなければ、指定されたチャプターに一致する WebViewController を無効にする。
     * nullの場合はすべての WebViewController を無効にする。
     * @param chapterUri Uri of the chapter
     */
    private void invalidateControllers(String chapterUri) {
        // URLs are compared by contents. Every matching controller leaves the pool, and its
        // WebView goes to mUnusedWebViews for reuse.
        Iterator<WebViewController> i = mWebViewControllers.iterator();
        while (i.hasNext()) {
            WebViewController c = i.next();
            if (chapterUri != null && !c.param.url.contentEquals(chapterUri)) {
                continue;
            }

            i.remove();
            mUnusedWebViews.add(c.shutDown());
        }
    }

    /**
     * There are three outcomes. Rendering not finished gives an empty set. A finished render gives
     * null when progressive downloading is off or nothing failed. Otherwise the controller's
     * failed URLs are returned. Callers treat any non-null result as failure.
     */
    private Set<String> getMissingUris(WebViewController controller) {
        Set<String> missingUris = null;
        if (!controller.hasFinishedRendering()) {
            missingUris = Collections.emptySet();
        } else {
            if (mIsProgressiveDownloading) {
                missingUris = controller.getFailedUrls();
                if (missingUris.isEmpty()) {
                    missingUris = null;
                }
            }
        }

        return missingUris;
    }

    public boolean isProgressiveDownloading() {
        return mIsProgressiveDownloading;
    }

    public void setProgressiveDownloading(boolean isProgressiveDownloading) {
        mIsProgressiveDownloading = isProgressiveDownloading;
    }

    /**
     * デコード中のJPEGの逆スクランブル処理の係数を設定する。
     * @param jpegScrambleKey スクランブルの係数
     */
    public void setJpegScrambleKey(int jpegScrambleKey) {
        mJpegScrambleKey = jpegScrambleKey;
    }

    /**
     * デコード中のJPEGの逆スクランブル処理の係数を取得する。
     * @return スクランブルの係数
     */
    public int getJpegScrambleKey() {
        return mJpegScrambleKey;
    }

    public void addAvailableUri(String uri) {
        // Posted to the handler so ResourceAvailability is only changed on the WebView thread,
        // even when the caller is on another thread.
        mHandler.obtainMessage(MSG_ADD_AVAILABLE_URI, uri).sendToTarget();
    }

    public void addRenderabilityListener(RenderabilityListener listener) {
        // Keys are weak, so the map does not keep a listener alive. A listener its owner releases
        // drops out of the map. The value carries nothing.
        mRenderabilityListeners.put(listener, null);
    }

    public void removeRenderabilityListener(RenderabilityListener listener) {
        mRenderabilityListeners.remove(listener);
    }

    private void callRenderabilityListeners(String mainUri) {
        for (RenderabilityListener listener : mRenderabilityListeners.keySet()) {
            // WeakHashMap accepts a null key, so a null listener is skipped here.
            if (listener != null) {
                listener.onReadyToRender(mainUri);
            }
        }
    }

    public void destroyBlocking() {
        // On the WebView thread it destroys directly. Posting and then waiting there would block
        // the looper that must handle the message.
        if (Looper.myLooper() == getWebViewThreadLooper()) {
            destory();
        } else {
            CountDownLatch awaiter = new CountDownLatch(1);
            mHandler.obtainMessage(MSG_DESTROY, awaiter).sendToTarget();
            try {
                // An interrupt while waiting is turned into an AssertionError rather than
                // returning before destruction is done.
                awaiter.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void destory() {
        // Shuts down every controller and returns their WebViews to the unused list. Afterwards
        // preloading stops, and newly created controllers are shut down immediately.
        invalidateControllers(null);
        mIsDestroyed = true;
    }

    /**
     * Message for enqueuing a WebViewController renderer.
     * This has a listener which has to be added to the WebViewController.
     */
    private static final class WebViewRequest {
        /**
         * Holds everything needed to create a controller later. ListenerImpl stores these with a
         * null listener, only to re-render a chapter.
         */
        public final RenderingParameter param;
        public final PaginationType paginationType;
        public final WebViewController.RenderingListener listener;

        public WebViewRequest(RenderingParameter param, PaginationType paginationType,
                WebViewController.RenderingListener listener) {
            this.param = param;
            this.paginationType = paginationType;
            this.listener = listener;
        }
    }

    /**
     * Implementation of listener and callback classes.
     */
    private final class ListenerImpl implements WebViewController.RenderingListener,
            ResourceAvailability.AvailabilityListener {
        /**
         * Maps a chapter URL to the request that re-renders it once its missing URIs arrive. A
         * newer failure for the same URL replaces the entry.
         */
        private final Map<String, WebViewRequest> mFailedUris
            = new HashMap<String, WebViewRequest>();

        /**
         * This method is called from WebViewControllers at the end of
         * their job(s).
         * @param controller The callback WebViewController
         */
        @Override
        public void onRenderingFinished(WebViewController controller) {
            // The next pass is scheduled first, whatever the outcome, so queued requests keep
            // moving even when this controller was shut down.
            requestStartRendering();

            if (!controller.isShutDown()) {
                Set<String> missingUris = getMissingUris(controller);
                if (missingUris == null) {
                    // An entry here means the chapter had failed before and now rendered fully, so
                    // external listeners learn it is renderable. Only successful renders reach the
                    // cache.
                    if (mFailedUris.remove(controller.param.url) != null) {
                        callRenderabilityListeners(controller.param.url);
                    }
                    WebViewController.RenderingSummary summary = controller.getRenderingSummary();
                    mCache.addRenderingCacheEntry(controller.param, summary);
                } else {
                    RenderingParameter param = controller.param;
                    PaginationType pt = controller.getPaginationType();
                    mFailedUris.put(param.url, new WebViewRequest(param, pt, null));
                    // The chapter is retried once ResourceAvailability reports all its missing
                    // URIs as available. It may report at once, and the retry shuts this
                    // controller down, so the call waits until its listeners have run.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mResourceAvailability.addMissingUris(param.url, missingUris);
                        }
                    });
                }
            }
        }

        @Override
        public void onResourceAvailable(String chapterUri) {
            // Stale controllers for the chapter are shut down first. Otherwise the re-submitted
            // request would match the old controller by equal parameters and only attach to it
            // instead of rendering again.
            invalidateControllers(chapterUri);
            registerListener(mFailedUris.get(chapterUri));
        }
    }
}
