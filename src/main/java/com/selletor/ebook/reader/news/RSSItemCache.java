/*
 * Holds RSS items in static state shared by the whole process. startRSSReceive runs one
 * RssParserTask at a time, which fills the shared item list. On completion the listener splits the
 * items into news and other lists, blocks refreshes for ten minutes after status 200 or 304, then
 * notifies observers. setManager must come before any database call or initNetworkObserver. finish
 * tears everything down, and later calls rebuild the observable and list on demand.
 */
package com.selletor.ebook.reader.news;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.news.RSSTextView.RssItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RSSItemCache {
	interface NewsPvLoadedListener {
		public void onNewsPvLoaded();
	}

	/**
	 * The parser task writes into this same instance, so the list is only reassigned when null or
	 * after finish.
	 */
	private static ArrayList<RssItem> mRssItemCache = null;
	private static ArrayList<RssItem> mNewsItems;
	private static ArrayList<RssItem> mPvItems;
	private static NetworkConnection mNetworkConnection = null;
	private static MGDatabaseManager mDatabaseManager = null;
	/**
	 * Last-Modified value of the feed, read lazily from the database and written back on each set.
	 */
	private static	String	mLastModified = null;
	private static boolean mReceivingRssItem = false;
	private static boolean mProhibitUpdateList = false;
	private static ExtObservable mObservable = new ExtObservable();
	private static Observer mObserver = null;
	private static RssParserTask mPaserTask = null;

	private static final int MSG_RESET_PROHIBIT_UPDATE_LIST = 1;

	public synchronized static void startRSSReceive(String deviceId) {
		synchronized(RSSItemCache.class) {
			// mReceivingRssItem allows only one task at a time; onPostExecute, setManager or
			// finish clears it.
			if(mReceivingRssItem == false) {
				String url = SLIM.NEWS_RSS_URL;
				if(mRssItemCache == null) {
					mRssItemCache = new ArrayList<RssItem>();
				}

				mReceivingRssItem = true;
				mPaserTask = new RssParserTask(url, deviceId, mRssItemCache);
		    	mPaserTask.setAsyncTaskListener(mAsyncTaskListener);
		    	mPaserTask.execute(url);
			}
		}
	}
	public synchronized static boolean isRssReceiving() {
		return mReceivingRssItem;
	}
    public synchronized static void addRSSObserver(Observer obs) {
    	// The observable is recreated here because finish sets it to null.
    	if(mObservable == null) {
    		mObservable = new ExtObservable();
    	}
    	mObservable.addObserver(obs);
    }
    public synchronized static void deleteRSSObserver(Observer obs) {
    	if(mObservable != null){
    		mObservable.deleteObserver(obs);
    	}
    }
    
    private synchronized static void notifyRSSUpdate(Object result) {
    	Log.v("PUBLIS", "RSSItemCache::notifyRSSUpdate");
    	if(mObservable == null) {
    		Log.v("PUBLIS", "RSSItemCache::notifyRSSUpdate mObservable==NULL!!");
    	} else {
    		// Observable.notifyObservers does nothing unless the changed flag is set, which is why
    		// ExtObservable exposes setChanged.
    		mObservable.setChanged();
    		mObservable.notifyObservers(result);
    	}
    }
    public synchronized static ArrayList<RssItem> getNewsItems(){
    	return mNewsItems;
    }
    public synchronized static ArrayList<RssItem> getPvItems(){
    	return mPvItems;
    }
    public synchronized static void setManager(NetworkConnection networkConnection, MGDatabaseManager databaseManager) {
    	// Also clears the receiving flag, so a fetch can start again after the managers are
    	// replaced.
    	mReceivingRssItem = false;
    	
    	mNetworkConnection = networkConnection;
    	mDatabaseManager = databaseManager;
    }
    /**
     * Starts a fetch for the given device when the network connects or an auth result arrives.
     * mNetworkConnection must already be set by setManager.
     */
    public synchronized static void initNetworkObserver(final String deviceId) {
        // ネットワーク接続変更通知Observer
        mObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
            	ObserverNotificationInfo	notifyInfo = (ObserverNotificationInfo)data;
            	
            	if(notifyInfo.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER){
            		if( (notifyInfo.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) 
            			|| (notifyInfo.mNetworkConnectionInfo.mNotifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) ) {
                        Log.v("PUBLIS", "RSSItemCache::NetworkConnectionObserver received. start receive News RSS.");
                        startRSSReceive(deviceId);
            		}
            	}
            }
        };

        mNetworkConnection.addObserver(mObserver);
    }
	/**
	 * A null cache clears both lists. An empty cache leaves them as they were. Otherwise both are
	 * rebuilt: items with categories article, video and article give two news items and one other.
	 */
	public synchronized static void setRssItemCache() {
    	//NEWS/PVの保存(表示切替用)
		if(mRssItemCache == null) {
			mNewsItems = null;
			mPvItems = null;
		}else if(!mRssItemCache.isEmpty()){
			mNewsItems = new ArrayList<RssItem>();
			mPvItems = new ArrayList<RssItem>();
			for(RssItem item : mRssItemCache) {
				if(item.getCategory().equals("article")) {
					mNewsItems.add(item);
				} else {
					mPvItems.add(item);
				}
			}
		}
	}
    
	/**
	 * Returns the live shared list, creating an empty one if needed, so callers see later changes
	 * to it.
	 */
	public static ArrayList<RssItem> getRssItemCache() {
		synchronized(RSSItemCache.class) {
			if(mRssItemCache == null) {
				mRssItemCache = new ArrayList<RssItem>();
				mRssItemCache.clear();
			}
			return mRssItemCache;
		}
	}
	
	/**
	 * Reloads into the existing instance rather than a new one, so anyone holding the list
	 * reference sees the database contents.
	 */
	public static ArrayList<RssItem> getRssItemCacheFromDB() {
		synchronized(RSSItemCache.class) {
			if(mRssItemCache != null) {
				mRssItemCache.clear();
			} else {
				mRssItemCache = new ArrayList<RssItem>();
			}
			mDatabaseManager.getRssItemList(mRssItemCache);
			return mRssItemCache;
		}
	}
	
	public static void setRssItemCacheToDB(ArrayList<RssItem> rssList) {
		synchronized(RSSItemCache.class) {
			Log.v("PUBLIS", "RSSItemCache::setRssItemCacheToDB start list.size="+rssList.size());
			mDatabaseManager.setRssItemList(rssList);
		}
	}
	
	public synchronized static boolean isEmpty() {
		return (mRssItemCache == null) || ((mRssItemCache != null) && (mRssItemCache.isEmpty()));
	}

	/**
	 * A null result from the database is not cached, so the next call reads again.
	 */
	public synchronized static String getLastModified() {
		if(mLastModified == null) {
			mLastModified = mDatabaseManager.getRssLastModified(SLIM.NEWS_RSS_URL);
		}
		return mLastModified;
	}
	public synchronized static void setLastModified(String lastModified) {
		mLastModified = lastModified;
		mDatabaseManager.setRssLastModified(SLIM.NEWS_RSS_URL, lastModified);
	}
	
	/**
	 * Resets every piece of state, including any pending unblock message, so the next use starts
	 * with refreshes allowed.
	 */
	public synchronized static void finish() {
		Log.v("PUBLIS", "RSSItemCache::finish start");
		mReceivingRssItem = false;
		mRssItemCache = null;

		if(mObserver != null) {
			mNetworkConnection.deleteObserver(mObserver);
			mObserver = null;
		}
		if(mObservable != null){
			mObservable.deleteObservers();
			mObservable = null;
		}
		if (mPaserTask != null) {
			Log.v("PUBLIS", "RSSItemCache::finish call mPaserTask.finish");
			mPaserTask.finish();
			mPaserTask = null;
		}
		mReceivingRssItem = false;

		if(mHandler.hasMessages(MSG_RESET_PROHIBIT_UPDATE_LIST)){
			mHandler.removeMessages(MSG_RESET_PROHIBIT_UPDATE_LIST);
		}
		mProhibitUpdateList = false;
	}
	
	/**
	 * Any pending unblock is removed first, so setting true restarts the full 600000 ms,
	 * ten-minute window rather than keeping an earlier deadline.
	 */
	private static void setProhibitUpdateList(boolean flag){
		mProhibitUpdateList = flag;
		if(mHandler.hasMessages(MSG_RESET_PROHIBIT_UPDATE_LIST)) {
			mHandler.removeMessages(MSG_RESET_PROHIBIT_UPDATE_LIST);
		}
		if(flag){
			// 10分後に制限を解除する
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RESET_PROHIBIT_UPDATE_LIST), 600000L);
			Log.d("PUBLIS", "###RSSItemCache::setProhibitUpdateList true");
		}else{
			Log.d("PUBLIS", "###RSSItemCache::setProhibitUpdateList false");
		}
	}
	
	/**
	 * Not synchronized; it reads the flag that the handler and the parser listener write.
	 */
	public static boolean isProhibitUpdateList(){
		return mProhibitUpdateList;
	}

	private final static RssParserTask.AsyncTaskListener mAsyncTaskListener = new RssParserTask.AsyncTaskListener() {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute(Object result) {
	    	// Clears the receiving flag and splits the items before notifying, so observers that
	    	// rebuild their list or request a fetch see the new state.
	    	synchronized(RSSItemCache.class) {
			mReceivingRssItem = false;
	    	setRssItemCache();

	    	// 取得状態がOK(304/200)のとき一覧の更新要求を一定時間制限する。
	    	int status = (Integer)result;
	    	// The result is cast to Integer as a status code; 304 (not modified) and 200 both
	    	// count as successful.
	    	if(304 == status
	    	|| 200 == status){
	    		setProhibitUpdateList(true);
	    	}
	    	
	    	notifyRSSUpdate(result);
	    	}
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first initializes this class,
	 * and the unblock message runs on that thread.
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESET_PROHIBIT_UPDATE_LIST:
				setProhibitUpdateList(false);
				break;
			}
		}
	};


}
