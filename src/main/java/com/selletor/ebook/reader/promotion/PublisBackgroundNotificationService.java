/*
 * Fetches an update notice over the network when the service is started and shows it as a status
 * bar notification, skipping a notice equal to the last one shown. onStart builds the request URL
 * from two string resources and hands it to the inner NetAdBase. NetAdBase runs a NetAdRestClient
 * on its own thread and receives the result through the AdListener callbacks. The last shown
 * notice is kept in memory and in a serialized history file. That file is loaded when NetAdBase is
 * constructed and rewritten after each notification, so duplicates are also suppressed across
 * restarts of the process.
 */
package com.selletor.ebook.reader.promotion;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.talbeza.netad.Ad;
import com.talbeza.netad.AdListener;
import com.talbeza.netad.AdManager;
import com.talbeza.netad.Config;
import com.talbeza.netad.NetAdRestClient;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.main.ToMainActivityAndOtherTranslatorActivity;
import com.selletor.ebook.reader.util.NotificationManagerWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;

/**
 * バックグラウンド実行させるインターフェースの実装例
 *
 */
public class PublisBackgroundNotificationService extends Service {
	/**
	 * 30*60 = 1800, the value handed to the ad client through getRequestInterval.
	 */
	private static final int NETAD_REQUEST_INTERVAL =	30*60;	// 60s * 30m

	final Timer mTimer = new Timer(); 
	final String LOGTAG = "PublisBackgroundNotificationService :"; 
	
	/**
	 * Replaced with a new instance on every onStart, so each start reloads the history file and
	 * begins a new request.
	 */
	NetAdBase mNetAd = null;
	String baseURL = "https://ads-staging.example/ads?f=json&v=1.0";
	
	/**
	 * History file holding the last notified info; loadLastInfo reads it and storeLastInfo
	 * overwrites it.
	 */
	final String LAST_NOTIF_INFO_HISTORY_FILE_PATH = "/data/data/com.selletor.ebook.reader/updatenotif.history"; 
	private final String NETAD_CONFIG_NAME = "/data/data/com.selletor.ebook.reader/update_adconfig.plist";
	
	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		Config.setConfigFileName(NETAD_CONFIG_NAME);

		// The item id is appended as a and the item name as s, both taken from string resources,
		// after the query already present in the base URL.
		StringBuilder bufURL = new StringBuilder(baseURL);
		bufURL.append("&a=").append(getResources().getString(R.string.update_notif_item_id));
		bufURL.append("&s=").append(getResources().getString(R.string.update_notif_item_name));
		
		Log.d("PUBLIS", LOGTAG+"Request URL to : " + bufURL.toString());
		
		mNetAd = new NetAdBase(
				this, bufURL.toString(), PublisEnhancedCreateJsonAd.JsonType.NORMAL);
		mNetAd.startReceive();
	}

	@Override
	public void onDestroy() {
		// Only the timer is cancelled here; the request thread started by NetAdBase is not
		// stopped.
		mTimer.cancel();
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** NetAdの取得完了インターフェースを実装 */
	class NetAdBase implements AdListener, Handler.Callback {

		private Thread th;
		private final int isIgnore = 0;
		
    	/**
    	 * Built with the Callback constructor on the thread that constructs NetAdBase (onStart,
    	 * the main thread), so handleMessage runs there rather than on the request thread.
    	 */
    	private final Handler mHandler = new Handler(this);
		private final String mURL;
		private final Context mContext;;
		/**
		 * Last notified info; null until one is loaded from the history file or shown.
		 */
		private PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd mPrevInfo;
		private final NetAdRestClient mNetAdRestClient; 

		public NetAdBase(Context context, String url, PublisEnhancedCreateJsonAd.JsonType type) {			
			mURL = url;
			mContext = context;
			// Loaded before the client exists, so the first received notice is already compared
			// with the stored one.
			mPrevInfo = loadLastInfo();
			
			// とりあえず　HttpはServerURLを変更することで対応可能
			AdManager.setServerURL(mURL);
			// The client gets the handler for its messages, this object as listener, and a fresh
			// PublisUpdateNotifEnhancedCreateJsonAd to build ads from responses.
			mNetAdRestClient = new NetAdRestClient(
					mContext, mHandler, this, new PublisUpdateNotifEnhancedCreateJsonAd());

		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// Every message is forwarded to the client and reported as handled by returning true.
			mNetAdRestClient.handleMessage(msg);
			return true;
		}

		public void startReceive() {
			// A non-null th means a request is running, and the callbacks reset it to null, so
			// requestFreshAd cannot start a second thread while one is pending.
			if(th == null) {
				th = new Thread(mNetAdRestClient);
				th.start();
			}
		}
		
		@Override
		public void onFailedToReceiveRefreshedAd() {
			th = null;
		}
		
		@Override
		public void onReceiveRefreshedAd(Ad ad) {
			// Only UpdateNotifInfoAd results are notified; anything else is logged and dropped,
			// leaving th as it was.
			if(ad instanceof PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd == false) {
				Log.w("PUBLIS", LOGTAG+"Ad type is not \"NetAdUpdateNotifJsonInfo\" type");
				return;
			}
			
			PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd info 
				= (PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd) ad;
			
			// 前回と同じ情報だったら表示しない
			if(mPrevInfo != null && mPrevInfo.equals(info)) {
				Log.w("PUBLIS", LOGTAG+"Got update info, but same as previous info.");
				return;
			}
			
			NotificationManagerWrapper mNotifMgrWrap = new  NotificationManagerWrapper(mContext);
			// The ticker text is line1, the same text later put into the custom view.
			Notification notify = new Notification(R.drawable.new_status_icon, info.getLine1(), System.currentTimeMillis());

			Intent intent = ToMainActivityAndOtherTranslatorActivity.createIntent(
					PublisBackgroundNotificationService.this, "com-access-store://");
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notify.flags = Notification.FLAG_AUTO_CANCEL;

			// コンテントビューの作成
			RemoteViews contentView = new RemoteViews(
					mContext.getPackageName(), R.layout.status_bar_update_notif);
			contentView.setTextViewText(R.id.update_notif_txt2, info.getLine1());
			
			// PendingIntentの設定
			notify.contentView = contentView;
			notify.contentIntent = contentIntent;
			
			// The first text line is the app's label, looked up through its package info; if the
			// package cannot be found, update_notif_txt1 is left unset and the notification is
			// still posted.
			try {
				PackageInfo pInfo = null;
				PackageManager pManager = mContext.getPackageManager();
				pInfo = pManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				contentView.setTextViewText(R.id.update_notif_txt1, mContext.getResources().getString(pInfo.applicationInfo.labelRes));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// 通知メッセージ(id 255 : 更新通知時は 255 を使うことにする)
			mNotifMgrWrap.notify(255, notify);

			// 最終更新情報の記録
			PublisUpdateNotifEnhancedCreateJsonAd adInfoBase = new PublisUpdateNotifEnhancedCreateJsonAd();
			// A new UpdateNotifInfoAd built from info is kept in memory, so later results are
			// compared against it even if writing the history file fails.
			mPrevInfo = adInfoBase.new UpdateNotifInfoAd(info);
			storeLastInfo(info);
			
			// Clearing th lets the next requestFreshAd start a new thread.
			th = null;
		}

		@Override
		public void onFinishRefreshedAd(Ad ad) {
			th = null;
		}

		@Override
		public int getRequestInterval() {
			return NETAD_REQUEST_INTERVAL; 
		}
		
		@Override
		public boolean requestFreshAd() {
			// Starts a thread only when none is running, and always reports true.
			startReceive();
			return true;
		}
		
		/**
		 * アプリ起動終了して初めて起動する際に履歴情報を読み込む
		 */
		private PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd loadLastInfo() {
			PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd lastInfo = null;
			
			ObjectInputStream ois = null;
			InputStream is = null;
			
			// A missing file, as on first run, or any read or cast failure is only logged, and
			// null is returned, so the next notice is always shown.
			try {
				is = new FileInputStream( LAST_NOTIF_INFO_HISTORY_FILE_PATH );
				ois = new ObjectInputStream(is);
				lastInfo = (PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd) ois.readObject();
				
			} catch( Exception e) {
				Log.e("PUBLIS", LOGTAG+e.getClass().toString() + " : " + 
						(e.getMessage()!=null?e.getMessage():""));
				
			} finally {
				// The object stream is closed before the file stream it wraps, and close errors
				// are ignored.
				if (ois!=null) { 
					try { ois.close(); } catch (IOException e) {}
				}
				if (is!=null) { 
					try { is.close(); } catch (IOException e) {}
				}
			}
			
			return lastInfo; 
		}
		
		/**
		 * 通知した更新情報を履歴として格納する
		 */
		private void storeLastInfo(PublisUpdateNotifEnhancedCreateJsonAd.UpdateNotifInfoAd info) {
			
			ObjectOutputStream oos = null;
			FileOutputStream os = null;
			
			try {
				// Opening the stream truncates the file, so only the latest notice is kept.
				os = new FileOutputStream( LAST_NOTIF_INFO_HISTORY_FILE_PATH );
				oos = new ObjectOutputStream(os);
				oos.writeObject(info);
				oos.flush();
				
			} catch( Exception e) {
				// Write failures are only logged; mPrevInfo still suppresses duplicates until the
				// process restarts.
				Log.e("PUBLIS", LOGTAG+e.getClass().toString() + " : " + 
						(e.getMessage()!=null?e.getMessage():""));
				
			} finally {
				if (oos!=null) { 
					try { oos.close(); } catch (IOException e) {}
				}
				if (os!=null) { 
					try { os.close(); } catch (IOException e) {}
				}
			}
		}
		
	}
	
}
