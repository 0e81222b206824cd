/*
 * Bridges a NetAdRestClient to one optional AdListener. The constructor sets the server URL and
 * builds the client, which sends its messages to this object's Handler, and that Handler passes
 * them back into the client. startReceive runs the client on a new thread only when no thread is
 * recorded, and the failure and finish callbacks clear that record so a later request can start
 * again. The action of each received ad is kept for onAction and getAction. After stop drops the
 * client, the cache and cookie methods do nothing.
 */
package com.selletor.ebook.reader.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbeza.netad.Ad;
import com.talbeza.netad.AdListener;
import com.talbeza.netad.AdManager;
import com.talbeza.netad.NetAdRestClient;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.JsonType;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdActionFactory;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdJsonInfo;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdJsonInfoAction;

class NetAdBase implements AdListener {

    private NetAdRestClient mNetAdRestClient;
    private AdListener mAdListener = null;
    private final String mURL;
    private final Context mContext;
    private volatile Thread mCurrentThread;
    private static final int BITMAP_MAX_SIZE = 500;
    private NetAdJsonInfoAction mNetAdJsonInfoAction;
    /**
     * A Handler built with no arguments is bound to the constructing thread's Looper, so client
     * messages are handled on that thread; they are dropped once stop has nulled the client.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mNetAdRestClient != null) {
                mNetAdRestClient.handleMessage(msg);
            }
        }
    };

    public NetAdBase(Context context, String url, JsonType type) {
        mURL = url;
        mContext = context;
        // The server URL is set statically on AdManager, so it applies beyond this instance.
        AdManager.setServerURL(mURL);
        mNetAdRestClient = new NetAdRestClient(mContext, mHandler, this,
                new PublisEnhancedCreateJsonAd(type));
        mNetAdRestClient.setBitmapSizeMax(BITMAP_MAX_SIZE);
    }

    public synchronized void startReceive() {

        Log.d("PUBLIS", "NetAdBase.startRecieve()");
        // The method is synchronized, so two calls cannot both start a thread; while a thread is
        // recorded, later calls do nothing until a callback or stop clears it.
        if (mCurrentThread == null) {
            Log.d("PUBLIS", "NetAdBase.startRecieve() start");
            mCurrentThread = new Thread(mNetAdRestClient);
            mCurrentThread.start();
        }
    }

    @Override
    public void onFailedToReceiveRefreshedAd() {
        mCurrentThread = null;
        if (mAdListener != null) {
            mAdListener.onFailedToReceiveRefreshedAd();
        }
    }

    @Override
    public void onReceiveRefreshedAd(Ad ad) {
        // The cast requires every delivered ad to be a NetAdJsonInfo; the stored action is what
        // PBAdView uses for HTML URLs and banner clicks.
        mNetAdJsonInfoAction = ((NetAdJsonInfo) ad).getNetAdJsonInfoAction();
        if (mAdListener != null) {
            mAdListener.onReceiveRefreshedAd(ad);
        }
    }

    @Override
    public void onFinishRefreshedAd(Ad ad) {
        mCurrentThread = null;
        if (mAdListener != null) {
            mAdListener.onFinishRefreshedAd(ad);
        }
    }

    @Override
    public int getRequestInterval() {
        // With no listener the interval falls back to 600.
        if (mAdListener != null) {
            return mAdListener.getRequestInterval();
        }
        return 600;
    }

    @Override
    public boolean requestFreshAd() {
        Log.d("PUBLIS", "NetAdBase.requestFreshAd()");
        // A listener returning true handles the refresh itself; with no listener, or one returning
        // false, this object starts its own receive. The result is always true.
        if (mAdListener == null || mAdListener.requestFreshAd() == false) {
            startReceive();
        }

        return true;
    }

    public void onAction() {
        if (NetAdActionFactory.doAction(mContext, mNetAdJsonInfoAction)) {
        }
    }

    public NetAdJsonInfoAction getAction() {
        return mNetAdJsonInfoAction;
    }

    /**
     * The client is told to abort before it is dropped; clearing the thread record lets a new
     * client be started on a new instance.
     */
    public void stop() {
        if (mNetAdRestClient != null) {
            mNetAdRestClient.requestAbort();
        }
        mNetAdRestClient = null;
        mCurrentThread = null;
    }

    public void setAdListener(AdListener l) {
        mAdListener = l;

    }

    void setSaveAdCache(boolean bl) {
        if (mNetAdRestClient != null) {
            mNetAdRestClient.setSaveAdCache(bl);
        }
    }

    boolean hasAdCookie(Ad ad) {
        boolean ret = false;
        if (mNetAdRestClient != null) {
            ret = NetAdRestClient.hasAdCookie(ad);
        }
        return ret;
    }

    void setAdCacheIdentifier(String identifier) {
        if (mNetAdRestClient != null) {
            mNetAdRestClient.setAdCacheIdentifier(identifier);
        }
    }

}
