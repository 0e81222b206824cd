/*
 * Shows a promotion ad inside this layout, either as a banner image or as an HTML web view, and
 * acts as the AdListener of a NetAdBase created on the first startReceive for the URL given to
 * setUrl. buildView turns an ad into a view, and the ad is kept in mAdCache. While the view is
 * paused, ads are only cached, and onResume replays the cached ad. Default content (a local JSON
 * ad, an asset page or any view) is shown only when Config has no usable ad for mUrl and nothing
 * has been received. Pressing a banner shows a translucent filter over it, and an HTML page can
 * raise the same filter through a script interface.
 */
package com.selletor.ebook.reader.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.netad.Ad;
import com.talbeza.netad.AdListener;
import com.talbeza.netad.Config;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.WebViewUtil;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.JsonType;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdJsonInfo;

import java.io.InputStream;

public class PBAdView extends LinearLayout implements AdListener {

    private final Context mContext;
    private NetAdBase mNetAdBase = null;
    private String mUrl = null;
    /**
     * Set once a received ad has been shown; it blocks later default views and makes banner clicks
     * run the action stored in NetAdBase instead of the ad's own.
     */
    private boolean mRecieved = false;
    /**
     * These hold the URL and inflated layout of the web view now shown; buildWebView reloads this
     * layout when asked for the same URL, and destroyWebView clears both fields.
     */
    private String mCurrentWebViewUrl = null;
    private View mCurrentWebViewLayout = null;
    private boolean mIsPause = false;
    /**
     * Holds the last ad shown or received; onResume replays it and onPause checks its type to
     * decide what to release.
     */
    private Ad mAdCache;
    private static final int BITMAP_MAX_SIZE = 500;
    /**
     * Used to move script interface calls, which arrive off the UI thread, onto the thread that
     * created this view.
     */
    private final Handler mHandler = new Handler();
    /**
     * These are passed to NetAdBase only when startReceive first creates it, so changing them
     * later leaves an existing NetAdBase unchanged.
     */
    private boolean mSaveAdCache = true;
    private String mCacheId = null;
    private JsonType mType;

    public PBAdView(Context context) {
        super(context);
        mContext = context;
    }

    public PBAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void onResume() {
        // The cached ad is replayed only after a pause recorded with a cached ad. With a
        // NetAdBase, the ad goes through its onReceiveRefreshedAd, which refreshes the stored
        // action and then calls this view's onReceiveRefreshedAd; without one, the view is built
        // directly.
        if (mAdCache != null && mIsPause) {
            mIsPause = false;
            if (mNetAdBase != null) {
                mNetAdBase.onReceiveRefreshedAd(mAdCache);
            } else {
                View view = buildView(mAdCache);
                if (view != null) {
                    removeAllViews();
                    addView(view);
                }
            }
        } else {
            mIsPause = false;
        }
    }

    public void onPause() {
        if (mAdCache != null) {
            // Banner views are removed here, which also clears their images through
            // removeAllViews; onResume rebuilds them from the cache.
            if (mAdCache.mAdType == Ad.AdType.BANNER) {
                removeAllViews();
            } else if (mAdCache.mAdType == Ad.AdType.HTML) {
                // WebViewのキャッシュクリア
                if (mCurrentWebViewLayout != null) {
                    // The web view is stopped and cleared, but it stays in mCurrentWebViewLayout
                    // along with its URL, so buildWebView on resume reloads that same layout when
                    // the URL is unchanged.
                    WebView view = (WebView) mCurrentWebViewLayout
                            .findViewById(R.id.pbad_webview_button_webview);
                    view.stopLoading();
                    view.clearCache(false);
                    view.clearView();
                    view.clearFormData();
                    view.clearHistory();

                    view.clearDisappearingChildren();
                    view.clearMatches();
                    view.clearSslPreferences();
                    view.destroyDrawingCache();
                    view.freeMemory();
                }

            }
            // A pause is recorded only when an ad is cached; with no cache the flag stays false,
            // and onResume has nothing to replay.
            mIsPause = true;
        }
    }

    @Override
    public void onFailedToReceiveRefreshedAd() {
    }

    @Override
    public void onReceiveRefreshedAd(Ad ad) {
        Log.d("PUBLIS", "PBAdView.onReceiveRefreshedAd()");
        if (ad != null) {
            // The ad is cached only when setView accepts it, and that includes the paused case
            // where no view is built.
            boolean ret = setView(ad);
            if (ret) {
                mRecieved = true;
                setAdCache(ad);
            }
        }
    }

    @Override
    public void onFinishRefreshedAd(Ad ad) {
    }

    @Override
    public int getRequestInterval() {
        return 600;
    }

    @Override
    public boolean requestFreshAd() {
        // Returning false makes NetAdBase start its own receive when it is asked for a fresh ad.
        return false;
    }

    @Override
    public void removeAllViews() {
        // Images are cleared from the child image views before the children are detached.
        ImageViewUtil.removeAllImageViewImage(this);
        super.removeAllViews();
    }

    @Override
    public void addView(View child) {
        // A child with no layout params is added filling the parent in both directions; the
        // two-argument addView is not overridden, so this does not recurse.
        if (child.getLayoutParams() == null) {
            addView(child, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
        } else {
            super.addView(child);
        }
    }

    /**
     * Looks up mUrl in the shared Config. A cached NetAdJsonInfo counts as usable if it is an HTML
     * ad, or a banner that has its bitmap; anything else gives false.
     */
    private boolean checkCache() {
        Config conf = Config.getInstance();
        Object json = conf.getValue(mUrl, null);
        if (json != null && json instanceof NetAdJsonInfo) {
            NetAdJsonInfo info = (NetAdJsonInfo) json;
            if (info.mAdType == Ad.AdType.BANNER && info.hasBitmap() == true) {
                return true;
            } else if (info.mAdType == Ad.AdType.HTML) {
                return true;
            }
        }
        return false;
    }

    public void setDefaultView(View view) {
        // The default view replaces the content only when no usable ad is cached and nothing has
        // been received, so it never covers a fetched ad.
        if (view != null && checkCache() == false && mRecieved == false) {
            removeAllViews();
            addView(view);
        }
    }

    public void setDefaultLocalAdJson(String url, InputStream inputStream,
            JsonType type) {
        // The ad is built from the stream only while no usable cached ad exists;
        // generateAdFromLocal reads the stream and closes it.
        if (checkCache() == false && inputStream != null && url != null) {
            final Ad ad = PBNetAdUtil.generateAdFromLocal(mContext, url,
                    inputStream, type);
            setDefaultAd(ad);
        }
    }

    public void setDefaultLocalAdJson(String url, JsonType type) {
        if (checkCache() == false && url != null) {
            final Ad ad = PBNetAdUtil.generateAdFromLocal(mContext, url, type);
            setDefaultAd(ad);
        }
    }

    public void setDefaultAd(Ad ad) {
        if (checkCache() == false) {
            View view = buildView(ad);
            if (view != null) {
                // The default ad becomes mAdCache, so onPause and onResume treat it like a
                // received ad.
                mAdCache = ad;
                setDefaultView(view);
            }
        }
    }

    public void setDefaultAssetHtml(String path) {
        if (checkCache() == false) {
            String url = new String("file:///android_asset/" + path);
            View view = buildWebView(url);
            setDefaultView(view);
        }
    }

    /**
     * These values are only stored here; they take effect when startReceive first creates
     * NetAdBase.
     */
    public void setUrl(String url, JsonType type) {
        mUrl = url;
        mType = type;
    }

    public synchronized void startReceive() {
        Log.d("PUBLIS", "PBAdView.startReceive()");
        // Nothing happens until setUrl has supplied a URL. NetAdBase is created once and reused,
        // and its own startReceive ignores calls while a receive thread is recorded.
        if (mUrl != null) {
            if (mNetAdBase == null) {
                mNetAdBase = new NetAdBase(mContext, mUrl, mType);
                mNetAdBase.setAdListener(this);
                mNetAdBase.setSaveAdCache(mSaveAdCache);
                if (mCacheId != null) {
                    mNetAdBase.setAdCacheIdentifier(mCacheId);
                }
            }

            mNetAdBase.startReceive();
        }
    }

    private boolean setView(Ad ad) {
        boolean ret = false;
        if (ad != null) {
            // While paused, the ad is reported as accepted without building a view, so it is
            // cached for onResume.
            if (mIsPause) {
                ret = true;
            } else {
                View view = buildView(ad);
                if (view != null) {
                    removeAllViews();
                    addView(view);
                    mRecieved = true;
                    ret = true;
                }
            }
        }
        return ret;
    }

    private void destroyWebView() {
        // The current web view is cleared through WebViewUtil and its URL and layout are
        // forgotten, so the next buildWebView inflates a fresh layout.
        if (mCurrentWebViewLayout != null) {
            WebView view = (WebView) mCurrentWebViewLayout
                    .findViewById(R.id.pbad_webview_button_webview);
            WebViewUtil.clearWebView(view);
            mCurrentWebViewUrl = null;
            mCurrentWebViewLayout = null;
        }
    }

    private View buildView(final Ad ad) {
        View view = null;
        if (ad != null) {
            switch (ad.mAdType) {
            case BANNER:
                view = buildBannarView(ad);
                break;
            case HTML:
                // For HTML ads, the action URL stored by NetAdBase takes priority over the ad's
                // own URL; a default ad shown without a NetAdBase uses ad.getUrl().
                if (mNetAdBase != null && mNetAdBase.getAction() != null) {
                    view = buildWebView(mNetAdBase.getAction().getActionUrl());
                } else {
                    view = buildWebView(ad.getUrl());
                }
                break;
            // Other ad types give a null view, so setView reports failure and the ad is not
            // cached.
            default:
                break;
            }
        }
        return view;
    }

    private View buildBannarView(final Ad ad) {
        View view = null;
        // With no bitmap, a null view is returned and any current web view is left in place.
        Bitmap bmp = ad.getBitmap(BITMAP_MAX_SIZE);
        if (bmp != null) {
            // Switching to a banner tears down the current web view first.
            destroyWebView();
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.pbad_button_click_banner, null);

            // ボタンを押したときの変化の形を生成
            final ImageView filterView = (ImageView) view
                    .findViewById(R.id.pbad_banner_button_filter);

            // The filter bitmap is built at the banner bitmap's pixel size.
            Bitmap filterBmp = createTranciateBitmap(bmp.getWidth(),
                    bmp.getHeight());
            filterView.setImageBitmap(filterBmp);

            ImageView imgv = (ImageView) view
                    .findViewById(R.id.pbad_banner_button_image);
            imgv.setImageBitmap(bmp);

            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A received ad runs the action stored in NetAdBase, while a default ad runs
                    // the action from its own JSON.
                    if (mRecieved) {
                        mNetAdBase.onAction();
                    } else {
                        PBNetAdUtil.doAdJsonInfoAction(mContext, ad);
                    }

                }
            };
            imgv.setOnClickListener(clickListener);
            imgv.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        filterView.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL:
                        filterView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                    }
                    // Returning false passes the event on, so the filter toggles and the click
                    // listener still fires.
                    return false;
                }

            });
        }
        return view;

    }

    private View buildWebView(String url) {
        View view = null;
        // 前回のURLが指定と同じならreload
        if (mCurrentWebViewUrl != null && mCurrentWebViewUrl.equals(url)) {
            WebView viewWebView = (WebView) mCurrentWebViewLayout
                    .findViewById(R.id.pbad_webview_button_webview);
            viewWebView.reload();
            view = mCurrentWebViewLayout;
        } else {
            destroyWebView();
            // 新しく生成
            Log.d("PUBLIS", "buildWebView url=" + url);
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.pbad_button_click_webview, null);

            // ボタンを押したときの変化の形を生成
            final ImageView filterView = (ImageView) view
                    .findViewById(R.id.pbad_webview_button_filter);

            // The filter is a 1x1 bitmap stretched with FIT_XY to whatever box the page requests.
            Bitmap filterBmp = createTranciateBitmap(1, 1);
            filterView.setScaleType(ScaleType.FIT_XY);
            filterView.setImageBitmap(filterBmp);

            WebView viewWebView = (WebView) view
                    .findViewById(R.id.pbad_webview_button_webview);
            WebViewUtil.setDefaultWebViewSetting(viewWebView);
            viewWebView.setBackgroundColor(Color.TRANSPARENT);
            viewWebView.setVerticalScrollBarEnabled(false);
            viewWebView.setHorizontalScrollBarEnabled(false);
            WebViewClient viewClient = new PBAdWebViewClient(mContext);
            viewWebView.setWebViewClient(viewClient);
            WebSettings viewSettings = viewWebView.getSettings();
            viewSettings.setLightTouchEnabled(true);
            viewSettings.setLoadWithOverviewMode(false);
            viewSettings.setJavaScriptEnabled(true);
            viewSettings.setBuiltInZoomControls(false);
            viewSettings.setSupportZoom(false);
            viewWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            viewWebView.setClickable(true);
            // The script interface named jsi is added only on API 17 and above; on older versions
            // the page cannot reach the filter methods.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewWebView.addJavascriptInterface(new Object() {
                // Page script passes the pressed element's box here. The values are truncated to
                // int, so top 10.7 gives y 10, and they are written into the filter's
                // AbsoluteLayout params; the cast requires the filter's params to be of that type.
                public void reqOnDownEffect(final float top, final float left,
                        final float width, final float height) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) filterView
                                    .getLayoutParams();
                            params.x = (int) left;
                            params.y = (int) top;
                            params.width = (int) width;
                            params.height = (int) height;
                            filterView.setLayoutParams(params);
                            filterView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                public void reqOnUpEffect() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            filterView.setVisibility(View.GONE);
                        }
                    });
                }
            }, "jsi");
            }


            viewWebView.loadUrl(url);

            // The URL and layout are recorded after loading, so the next build with this URL
            // reloads instead of rebuilding.
            mCurrentWebViewUrl = url;
            mCurrentWebViewLayout = view;

        }
        return view;

    }

    public void setAdCache(Ad ad) {
        if (ad != null) {
            mAdCache = ad;
        }
    }

    public Ad getAdCache() {
        return mAdCache;
    }

    public boolean isPause() {
        return mIsPause;
    }

    private Bitmap createTranciateBitmap(int mW, int mH) {
        // ALPHA_8 stores only alpha, so the alpha of the drawn color alone sets how strongly the
        // filter darkens.
        Bitmap bmp = Bitmap.createBitmap(mW, mH, Bitmap.Config.ALPHA_8);
        // フィルター用のキャンバス
        Canvas canvas = new Canvas(bmp);
        // 半透明の色を指定
        int color = 0x44000000;
        canvas.drawColor(color);
        return bmp;
    }

    /**
     * Aborts network work, destroys the web view and removes all children. mAdCache and mRecieved
     * are kept, and a later startReceive creates a new NetAdBase.
     */
    public void stop() {
        if (mNetAdBase != null) {
            mNetAdBase.stop();
        }
        destroyWebView();
        mNetAdBase = null;
        mCurrentWebViewUrl = null;
        removeAllViews();
    }

    public void onAction() {
        if (mNetAdBase != null) {
            mNetAdBase.onAction();
        }
    }

    public void setSaveAdCache(boolean bl) {
        mSaveAdCache = bl;
    }

    /**
     * Returns false until both a NetAdBase and a cached ad exist.
     */
    public boolean hasAdCookie() {
        boolean ret = false;
        if (mNetAdBase != null && mAdCache != null) {
            ret = mNetAdBase.hasAdCookie(mAdCache);
        }
        return ret;
    }

    public void setAdCacheIdentifier(String identifier) {
        mCacheId = identifier;
    }

    public String getAdCacheIdentifier() {
        return mCacheId;
    }

}
