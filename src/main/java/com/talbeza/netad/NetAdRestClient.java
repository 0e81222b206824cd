/*
 * Fetches an ad description from the server URL given by AdManager, parses it into an Ad,
 * downloads its banner image when needed, and reports every outcome to a Handler as a message. run
 * first posts any Ad cached in Config for this URL, then performs the network fetch under a
 * class-wide lock, so only one client of this class fetches at a time. Results, errors and the
 * refresh timer all become messages that handleMessage dispatches to the AdListener, and each
 * result or error schedules the next timed refresh. Config serves as shared storage for cached
 * ads, cookie stores, Last-Modified values and an optional OutOfMemoryErrorListener, keyed by the
 * request URL plus a suffix. requestAbort sets a stop flag, cancels the HTTP request in progress
 * and removes queued messages; after that the send methods post nothing.
 */
package com.talbeza.netad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 広告データを取得するライブラリクラス
 * 
 */
public class NetAdRestClient implements Runnable {
    /** CookieStoreが非Serializableなので、内部に保持するクラス */
    private static class CookieStoreWrapper implements Serializable {
        private static final long serialVersionUID = 8212276925918119140L;
        /**
         * Marked transient because CookieStore is not Serializable; after Java deserialization of
         * the wrapper this field is null, so getCookieStore returns null.
         */
        private transient CookieStore mCookieStore;

        public void setCookieStore(CookieStore cookieStore) {
            mCookieStore = cookieStore;
        }

        public CookieStore getCookieStore() {
            return mCookieStore;
        }
    }

    /** 広告の受信に使用するMessage */
    public static final int MSG_TYPE_RECEIVED_AD = 1;
    /** 自動広告更新タイマに使用するMessage */
    public static final int MSG_TYPE_TIMER = 2;

    /** エラーの受信に使用するMessage */
    public static final int MSG_TYPE_ERROR = -1;

    /** タイムアウト */
    private static final int TIME_OUT = 60 * 1000;	/* msec */
    /** Androidで利用するデフォルトの文字コード */
    private static final Xml.Encoding DEFAULT_ENCODING = Xml.Encoding.UTF_8;

    private enum ContentType {
        XML,
        JSON,
    }
    /** Androidで利用するデフォルトのタイプ */
    private static final ContentType DEFAULT_CONTENT_TYPE = ContentType.JSON;

    /**
     * Optional hook passed to Ad.createJsonAd; it stays null when the three-argument constructor
     * is used.
     */
    private Ad.EnhancedCreateJsonAd mEnhancedCreateJsonAd = null;

    private final Context	mContext;
    private final Handler	mHandler;
    private final AdListener mAdView;
    private final String	mRequestUrl;
    /**
     * Abort hook for the HTTP request currently running, replaced at each fetch; it is volatile
     * because the fetch sets it while handleMessage and requestAbort, which may run on other
     * threads, read and clear it.
     */
    private volatile InlineAbortInterface mInlineAbortInterface = null;
    /**
     * Set only by requestAbort and never cleared, so a stopped client cannot be restarted; run,
     * handleMessage and every send method check it.
     */
    private volatile boolean mStop = false;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param handler メッセージハンドラ
     * @param parent 親クラス
     */
    public NetAdRestClient(Context context, Handler handler, AdListener parent) {
        mContext = context;
        mHandler = handler;
        mAdView = parent;

        if (DEFAULT_CONTENT_TYPE == ContentType.JSON) {
            // JSON
        } else if (DEFAULT_CONTENT_TYPE == ContentType.XML) {
            // XML
        }

        if (DEFAULT_ENCODING == Xml.Encoding.UTF_8) {
            // UTF-8
        }

        // The URL is read once here, and this client keeps using the captured value for every
        // fetch and every Config key.
        String requestUrl = AdManager.getServerURL();
        mRequestUrl = requestUrl;
    }

    /**
     * Delegates to the main constructor first, so the request URL is still taken from AdManager
     * before the JSON hook is set.
     */
    public NetAdRestClient(Context context, Handler handler, AdListener parent, Ad.EnhancedCreateJsonAd enhancedCreateJsonAd) {
        this(context, handler, parent);
        this.mEnhancedCreateJsonAd = enhancedCreateJsonAd;
    }

    /**
     * This limit is passed to Ad.getBitmap in the debug log of internalRun and defaults to 1024.
     */
    public void setBitmapSizeMax(int bitmapMaxSize) {
        mBitmapMaxSize = bitmapMaxSize;
    }

    /**
     * 受信したハンドル
     */
    public void handleMessage(Message msg) {
        // An OutOfMemoryError during dispatch is handed to the listener stored in Config under
        // "OutOfMemoryErrorListener"; if none is stored, the error is swallowed.
        try {
            internalHandleMessage(msg);
        } catch(OutOfMemoryError oomError) {
            Config config = Config.getInstance();
            Object objectError = config.getValue("OutOfMemoryErrorListener", null);
            if (objectError != null) {
                OutOfMemoryErrorListener error = (OutOfMemoryErrorListener)objectError;
                if (error != null) {
                    error.onOutOfMemoryError();
                }
            }
        }
    }

    private void internalHandleMessage(Message msg) {
        if (msg == null) {
            if (NetAd.isDebuggable())
            {
                Log.d(NetAd.TAG, "bad argument.");
            }
            return;
        }
        // After requestAbort, any message still delivered is ignored.
        if (mStop) {
            return;
        }
        if (NetAd.isDebuggable()) {
            Log.d(NetAd.TAG, "Received message: " + msg.what);
        }
        // 通信中の処理があれば中止する
        if (mInlineAbortInterface != null && (msg.what != NetAdRestClient.MSG_TYPE_RECEIVED_AD || msg.arg1 != 0)) {
            mInlineAbortInterface.requestAbort();
            mInlineAbortInterface = null;
        }
        if (msg.what == NetAdRestClient.MSG_TYPE_RECEIVED_AD) {
            Ad ad = (Ad)msg.obj;
            // An ad that fails isRegisteredApplication is not shown, but a fresh result still
            // restarts the timer below.
            if (ad != null && ad.isRegisteredApplication(mContext)) {
                // keep the fresh advertisement
                this.mAdView.onReceiveRefreshedAd(ad);
            }
            // arg1 is 1 only for a network result; only then is the next refresh scheduled and the
            // listener told the update ended, while a cached ad does neither.
            if (msg.arg1 != 0) {
                // 広告更新タイマ開始
                sendRefreshMessage();
                // 広告の更新タスク終了の通知
                mAdView.onFinishRefreshedAd(null);
            }
        } else if (msg.what == NetAdRestClient.MSG_TYPE_TIMER) {
            // 広告更新リクエスト
            if (this.mAdView.requestFreshAd() == false) {
                // 失敗しても何もしない
            }
        } else if (msg.what == NetAdRestClient.MSG_TYPE_ERROR) {
            // 広告更新タイマ開始
            mAdView.onFinishRefreshedAd(null);
            // An error also restarts the timer, so failed updates keep retrying at the request
            // interval.
            sendRefreshMessage();
        } else {
            Log.e(NetAd.TAG, "unknown handle message.");
        }
    }

    /**
     * スレッドから実行する
     */
    @Override
    public void run() {
        try {
            Config config = Config.getInstance();
            synchronized (this) {
                Ad ad = (Ad)config.getValue(mRequestUrl, null);
                // The cached Ad is posted before the network fetch so the listener can show it
                // while the request runs.
                if (ad != null) {
                    sendReceivedMessage(ad, false);
                }
            }
            // The lock on the class serializes fetches across all clients, so a client may wait
            // here; mStop is checked again after acquiring the lock because requestAbort may have
            // run during the wait.
            synchronized (NetAdRestClient.class) {
                if (mStop) {
                    return;
                }
                internalRun();
            }
        } catch(OutOfMemoryError oomError) {
            Config config = Config.getInstance();
            Object objectError = config.getValue("OutOfMemoryErrorListener", null);
            if (objectError != null) {
                OutOfMemoryErrorListener error = (OutOfMemoryErrorListener)objectError;
                if (error != null) {
                    error.onOutOfMemoryError();
                }
            }
        }
    }

    /**
     * Returns true only when an Ad was parsed and, where required, its image loaded; every false
     * return first posts an error message, which restarts the refresh timer.
     */
    private boolean internalRun() {
        Config config = Config.getInstance();
        // The cookie key is the cached Ad's own request URL when one exists, otherwise this
        // client's URL; forcing means no If-Modified-Since header is sent, so the full text is
        // requested.
        String content = getStringOnWeb(mRequestUrl, getCookieConfigKey(), true);
        if (content == null) {
            // 通信エラー
            sendErrorMessage();
            return false;
        }
        Ad ad;
        if (DEFAULT_CONTENT_TYPE == ContentType.JSON) {
            ad = Ad.createJsonAd(mContext, mRequestUrl, content, mEnhancedCreateJsonAd);
        } else if (DEFAULT_CONTENT_TYPE == ContentType.XML) {
            ad = Ad.createXmlAd(content);
        } else {
            Log.e(NetAd.TAG, "Unknown content type.");
            sendErrorMessage();
            return false;
        }
        if (NetAd.isDebuggable()) {
            Log.d(NetAd.TAG, "Ad loading is " + ((ad != null) ? "success." : "faile."));
        }
        if (ad == null) {
            // 取得オブジェクトのparseエラー
            sendErrorMessage();
            return false;
        }
        // A cache version set via setAdCacheIdentifier is stamped on each newly parsed Ad.
        if (mAdCacheId != null) {
            ad.setAdCacheIdentifier(mAdCacheId);
        }
        // text広告以外の場合は画像を取得する
        if (ad.mAdType != Ad.AdType.HTML && ad.mAdType != Ad.AdType.STANDARD) {
            InputStream is = null;
            if (ad.mImage != null) {
                boolean isNeedForce = false;
                Ad oldAd = (Ad) config.getValue(mRequestUrl, null);
                String oldImageUrl = null;
                if (oldAd != null && oldAd.mImage != null) {
                    // Images are compared by their u query parameter rather than the whole URL, so
                    // changes in other parameters do not force a download.
                    oldImageUrl = Uri.parse(oldAd.mImage).getQueryParameter("u");
                }
                String newImageUrl = Uri.parse(ad.mImage).getQueryParameter("u");
                // Bitmapが設定されてない = 新しく広告をリクエストした
                // キャッシュを使いたくない場合 = キャッシュを使いたくない
                // url が異なる = バナー画像が更新されている
                if ((oldAd == null || oldAd.hasBitmap() == false) || mUseSaveAdCache == false
                        || (oldImageUrl == null || (oldImageUrl != null && oldImageUrl.equals(newImageUrl) == false))) {
                    isNeedForce = true;
                }
                is = getInputStreamOnWeb(ad.mImage, getCookieConfigKey(), isNeedForce);
                boolean isResult = false;
                System.gc();
                if (is != null) {
                    // setBitmap reports whether the stream yielded a bitmap; the stream is closed
                    // here in either case.
                    isResult = ad.setBitmap(is);
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }
                // When the fetch was not forced, a missing stream is tolerated, for example a 304
                // response, which is not 2xx and so yields null. Only a failed forced load ends
                // the update, as an error, so the refresh timer is restarted.
                if (isNeedForce && isResult == false) {
                    sendErrorMessage();
                    return false;
                }
            }
        }
        if (NetAd.isDebuggable()) {
            Log.d(NetAd.TAG, "Ad bitmap loading is " + ((ad.getBitmap(mBitmapMaxSize) != null) ? "success." : "faile."));
        }
        // 広告を保存しておく
        if (mUseSaveAdCache == true) {
            // The stored Ad becomes the cached ad posted by the next run and the reference for its
            // cookie key and image comparison; with caching off, the older entry stays.
            config.putValue(mRequestUrl, ad);
        }
        // 広告の受信を通知する
        sendReceivedMessage(ad, true);
        if (NetAd.isDebuggable()) {
            Log.d(NetAd.TAG, "Sent RECEIVED_AD message.");
        }
        return true;
    }

    /**
     * Removes every queued message with this what from the handler, so each send replaces rather
     * than stacks messages of its type.
     */
    private void kill(int type) {
        if (mHandler.hasMessages(type)) {
            mHandler.removeMessages(type);
        }
    }

    private void sendErrorMessage() {
        kill(NetAdRestClient.MSG_TYPE_ERROR);
        if (mStop) {
            return;
        }
        Message msg = new Message();
        msg.what = NetAdRestClient.MSG_TYPE_ERROR;
        mHandler.sendMessage(msg);
    }

    private void sendRefreshMessage() {
        kill(NetAdRestClient.MSG_TYPE_TIMER);
        if (mStop) {
            return;
        }
        Message msg = mHandler.obtainMessage(NetAdRestClient.MSG_TYPE_TIMER);
        msg.what = NetAdRestClient.MSG_TYPE_TIMER;
        // The listener's interval is in seconds; example: 30 gives a 30000 ms delay, and removing
        // earlier timers first means only this schedule fires.
        long ms = mAdView.getRequestInterval() * 1000;
        mHandler.sendMessageDelayed(msg, ms);
    }

    private void sendReceivedMessage(Ad ad, boolean isKeepAlive) {
        kill(NetAdRestClient.MSG_TYPE_RECEIVED_AD);
        if (mStop) {
            return;
        }
        Message msg = new Message();
        msg.what = NetAdRestClient.MSG_TYPE_RECEIVED_AD;
        // arg1 tells handleMessage whether this is a network result (1) or the cached ad posted at
        // the start of run (0).
        if (isKeepAlive) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        msg.obj = ad;
        mHandler.sendMessage(msg);
    }

    private void killAll() {
        kill(NetAdRestClient.MSG_TYPE_ERROR);
        kill(NetAdRestClient.MSG_TYPE_RECEIVED_AD);
        kill(NetAdRestClient.MSG_TYPE_TIMER);
    }

    // URLからInputStream形式でリソース(widget画像など)を取得する
    private InputStream getInputStreamOnWeb(String aUrl, String aKey, boolean isForce) {
        InputStream ret = null;
        String cookieConfigName = generateCookieConfigName(aKey);
        // Bitmap用のキャッシュを作成
        String cacheConfigName = aKey + "lastModified"; // key + キーワード(lastModified)
        // パラメータ設定
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        SSLSocketFactory sslSocket = SSLSocketFactory.getSocketFactory();
        sslSocket.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocket, 443));
        HttpParams params = new BasicHttpParams();
        // Disables the Expect: 100-continue handshake for requests made with these params.
        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // 接続マネージャ作成
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        final AbstractHttpClient client = new DefaultHttpClient(cm, params);
        final HttpGet get = new HttpGet();
        // タイムアウトの設定
        HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, TIME_OUT);
        // 前回取得時にキャッシュを保持している場合はリクエストのヘッダに"If-Modified-Since"を付加する
        String lastModified = (String) Config.getInstance().getValue(cacheConfigName, null);
        // A forced fetch omits If-Modified-Since, so the server has no date to answer 304 against.
        if (isForce == false && lastModified != null) {
            get.setHeader("If-Modified-Since", lastModified);
        }
        // Cookieポリシーをブラウザ互換に設定する
        get.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        try {
            get.setURI(new URI(aUrl));
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
            return null;
        }
        Config config = Config.getInstance();
        // Cookies saved by an earlier successful fetch under the same key are restored into this
        // client.
        CookieStore value = getAdCookieStore(cookieConfigName,
                (CookieStoreWrapper) null);
        if (value != null) {
            client.setCookieStore(value);
        }
        try {
            // 中止対応の保持
            mInlineAbortInterface = new InlineAbortInterface() {
                @Override
                public void requestAbort() {
                    client.getConnectionManager().shutdown();
                    get.abort();
                }
            };
            HttpResponse response = client.execute(get);
            // ステータスコードが取れる
            int statusCode = response.getStatusLine().getStatusCode();
            if (NetAd.isDebuggable()) {
                Log.d(NetAd.TAG, "http statusCode = " + statusCode);
            }
            // ステータスコードが2xxの場合のみ取得する
            if (HttpStatus.SC_OK <= statusCode && statusCode < 300) {
                HttpEntity entity = response.getEntity();
                // The body is not read here; the connection stays in use until the caller consumes
                // and closes the stream.
                ret = entity.getContent();
                // Cookies are stored only after a 2xx response, wrapped so Config can hold them.
                if (client.getCookieStore() != null) {
                    CookieStoreWrapper cookieStore = new CookieStoreWrapper();
                    cookieStore.setCookieStore(client.getCookieStore());
                    config.putValue(cookieConfigName, cookieStore);
                }
                // Last-Modifiedの値(受け取り時間)を取得し、キャッシュに保持
                Header lastModifiedHeader = response.getLastHeader("Last-Modified");
                // Without a Last-Modified header the previously stored value is kept.
                if (lastModifiedHeader != null) {
                    config.putValue(cacheConfigName, lastModifiedHeader.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    // URLからString形式でリソース(JSON形式など)を取得する
    private String getStringOnWeb(String aUrl, String aKey, boolean isForce) {
        String ret = null;
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        inputStream = getInputStreamOnWeb(aUrl, aKey, isForce);
        if (inputStream == null) {
            Log.e(NetAd.TAG, "getStringOnWeb: is = null.");
        } else {
            // InputStream → String変換
            isr = new InputStreamReader(inputStream);
            br = new BufferedReader(isr);
            StringBuilder strbuf = new StringBuilder();
            try {
                String line = null;
                while ((line = br.readLine()) != null) {
                    strbuf.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ret = strbuf.toString();
        }
        return ret;
    }

    /**
     * Uses the given wrapper, or looks one up by name when it is null; returns null when neither
     * exists or the wrapper's transient store was lost.
     */
    private static CookieStore getAdCookieStore(String cookieName, CookieStoreWrapper isCookieStore) {
        Config config = Config.getInstance();
        CookieStore cookieStore = null;
        CookieStoreWrapper value = isCookieStore;
        if (value == null) {
            Object obj = config.getValue(cookieName, null);
            if (obj != null) {
                value = (CookieStoreWrapper) obj;
            }
        }
        if (value != null) {
            cookieStore = value.getCookieStore();
        }
        return cookieStore;
    }

    /**
     * 指定した広告のCookieがあるかを調べる
     * 
     * @param ad 広告(null指定可)
     * @return 指定された広告のCookieが存在した場合はtrue
     */
    public static boolean hasAdCookie(Ad ad) {
        boolean isCookie = false;
        if (ad != null) {
            // The lookup key is the Ad's own request URL, matching the key internalRun uses once
            // that Ad is cached.
            String cookieConfigName = generateCookieConfigName(getAdCookieConfigKey(ad));
            CookieStore value = getAdCookieStore(cookieConfigName, (CookieStoreWrapper) null);
            if (value != null) {
                isCookie = true;
            }
        }
        return isCookie;
    }

    private static String getAdCookieConfigKey(Ad ad) {
        return ad.mRequestUrl;
    }

    private static String generateCookieConfigName(String aKey) {
        // Example: key "K" gives the Config name "KCookieStore".
        return aKey + "CookieStore";
    }

    private String getCookieConfigKey() {
        Config config = Config.getInstance();
        Ad ad = (Ad)config.getValue(mRequestUrl, null);
        return getCookieConfigKey(ad);
    }

    private String getCookieConfigKey(Ad ad) {
        // Falls back to this client's URL when nothing is cached yet, so a first fetch and later
        // fetches can use different cookie keys if the cached Ad's URL differs.
        return (ad != null) ? ad.mRequestUrl : mRequestUrl;
    }

    interface InlineAbortInterface {
        void requestAbort();
    };

    /**
     * アダプタの処理を中断する
     */
    public void requestAbort() {
        // The flag is set before aborting so that send calls made after this point post nothing.
        mStop = true;
        // 通信対応を中断
        if (mInlineAbortInterface != null) {
            mInlineAbortInterface.requestAbort();
        }
        mInlineAbortInterface = null;
        // 各メッセージを削除する
        killAll();
    }

//    #! Cacheロジック
    private volatile int mBitmapMaxSize = 1024;
    /**
     * When false, internalRun forces every image download and does not store the new Ad in Config.
     */
    private volatile boolean mUseSaveAdCache = true;
    /**
     * Stamped on each new Ad in internalRun when not null.
     */
    private volatile String mAdCacheId = null;

    /**
     * 広告のキャッシュを保持するかを設定する
     * 
     * @param saveAd キャッシュを保持する場合はtrue
     */
    public void setSaveAdCache(boolean saveAd) {
        mUseSaveAdCache = saveAd;
    }

    /**
     * 広告のキャッシュバージョンを設定する
     * 
     * @param adCacheId 広告のキャッシュバージョン
     */
    public void setAdCacheIdentifier(String adCacheId) {
        mAdCacheId = adCacheId;
    }
}
