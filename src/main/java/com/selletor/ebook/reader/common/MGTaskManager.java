/*
 * Runs the reader's network and file jobs off the UI thread and reports each result through a
 * listener interface. Auth, count-view, static-URL, download, jar-copy, nonce and receipt work go
 * through AsyncTask subclasses, whose results arrive on the main thread. Order checks are posted
 * to a per-type HandlerThread from getHandler, and that thread is quit once nothing else is
 * queued. Cover images are fetched by one CoverImageLoader thread whose request list is shared
 * behind mGetCoverImageLock. setManager must supply the managers before order checks or jar loads
 * run, and stop cancels only the latest auth, download and jar tasks.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.inapp_billing.BillingPurchaseResult;
import com.selletor.ebook.reader.util.CoverUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MGTaskManager {

	private final Context mContext;
	/**
	 * Sent with the auth, order-check, nonce and receipt requests; mOldDeviceId below goes only to
	 * connectAuth.
	 */
	private final String mDeviceId;
	private final String mOldDeviceId;

	/**
	 * Each of these holds only the task most recently started of its kind, so stop() can cancel
	 * just that one; an earlier task replaced here keeps running and still calls its listener.
	 */
	private AuthConnectionTask auth_connection_task;
	private CountViewTask count_view_task;
	private GetStaticUrlTask get_static_url_task;
	private DownloadConnectionTask download_task;
	private LoadJarContentsTask load_jar_task;

	/**
	 * Keys for the per-type handler threads; only CHECK_ORDER and LOOK_INSIDE_ORDER are passed to
	 * getHandler in this class.
	 */
	private enum TaskType {
		AUTH,
		ADD_USER,
		GET_CONTENTS_LIST,
		CHECK_ORDER,
		LOOK_INSIDE_ORDER,
		DOWNLOAD,
		LOAD_COMBINDED_JAR_CONTENTS, // not used
		LOAD_JAR_CONTENTS,
		CREATE_NONCE,
		VERIFY_RECEIPT
	}

	/**
	 * Both maps are touched only inside the synchronized getHandler and requestRemoveHandler, and
	 * they gain or lose the entry for a type together.
	 */
	private final Map<TaskType, Handler> mSubThreadHandlerMap
			= new HashMap<TaskType, Handler>(TaskType.values().length);
	private final Map<TaskType, HandlerThread> mSubThreadHandlerThreadMap
			= new HashMap<TaskType, HandlerThread>(TaskType.values().length);

	private MGDownloadManager mDownloadManager;
	private MGFileManager mFileManager;
	private MGDatabaseManager mDatabaseManager;
	private MGAccountManager mAccountMgr;

	/**
	 * The application context must be a PBApplication, or the cast throws ClassCastException; the
	 * file, download and database managers stay null until setManager.
	 */
	public MGTaskManager(Context context, String deviceId, String oldDeviceId) {
		cover_loader = null;
		mFileManager = null;
		mDatabaseManager = null;

		mContext = context;
		mDeviceId = deviceId;
		mOldDeviceId = oldDeviceId;
		
		PBApplication app = (PBApplication) mContext.getApplicationContext();
		mAccountMgr=app.getAccountManager();
	}

	/**
	 * Must run before order checks or jar loading, which call methods on mDownloadManager and
	 * mFileManager; download and cover requests also pass mFileManager and mDatabaseManager on.
	 */
	public void setManager(
		MGFileManager fileManager,
		MGDownloadManager downloadManager,
		MGDatabaseManager databaseManager) {
		mFileManager = fileManager;
		mDownloadManager = downloadManager;
		mDatabaseManager = databaseManager;
	}

	public interface AuthConnectionListener {
		void OnAuthConnection(String code);
	}

	public interface GetStaticUrlListener {
		void OnStaticUrl(String code,String sJson);
	}

	/**
	 * The eight strings become params[0..7] of AuthConnectionTask, with "AUTH" first and store,
	 * userid and accountid last; doInBackground reads them by position, so the order must match.
	 */
	public void doAuthConnectionTask(
		String account,
		String pin,
		String appli_id,
		String appli_version,
		AuthConnectionListener listener,
		String store,String userid,String accountid)
	{
		auth_connection_task = new AuthConnectionTask(listener);
		auth_connection_task.execute("AUTH", account, pin, appli_id, appli_version, store,userid,accountid);
	}


	/**
	 * The task itself stores the parsed URL set in the account manager before this listener runs.
	 */
	public void doGetStaticUrlListener(String store, String appli_id,GetStaticUrlListener listener)
	{
		get_static_url_task = new GetStaticUrlTask(listener);
		get_static_url_task.execute(store, appli_id);
	}

	public interface CountViewListener {
		void OnCountView(String code, MGConnectionManager.MGResponse response);
	}

	/**
	 * Only the JSON varies; the other two strings are fixed and arrive as params[1] and params[2]
	 * of CountViewTask.
	 */
	public void doCountView(
		String json,
		CountViewListener listener)
	{
        count_view_task = new CountViewTask( listener);
        count_view_task.execute(json,"1.3.5","TSBA01A");
	}
	
 
	
	/**
	 * Shared by AUTH and ADD requests, with mode taken from params[0]. The listener gets only the
	 * response code string: null when no response came back, and "L04" when the task is cancelled.
	 */
	private class AuthConnectionTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {

		private final AuthConnectionListener callback;
		private String mode;

        public AuthConnectionTask(AuthConnectionListener listener) {
			super();
			callback = listener;
		}

		@Override
		protected MGConnectionManager.MGResponse doInBackground(String... params) {
			MGConnectionManager.MGResponse ret;
			String account_id = null;
			// Any other argument count skips the request, and the listener receives null.
			if(8 != params.length){
				ret = null;
			}else{
				mode = params[0];
				Log.d("KINH", "AuthConnectionTask()==>MGConnectionManager.connectAuth");
				
				ret =MGConnectionManager.connectAuth(
					mContext,
					mode,
					params[1],
					params[2],
					params[3],
					params[4],
					mDeviceId,
					mOldDeviceId,
					params[5],
					params[6],
					params[7]);
				// The first reply matters only in AUTH mode with no account id given: it is read
				// for account_id, and then the request is sent again. In ADD mode, or when an
				// account id was passed, this first response is returned as is.
				if(null != ret){
					String _gacct=params[5];
					String _email=params[1];
					String _userID=params[6];
					String _accountID=params[7];
					//未传accid且mode==AUTH时，从响应中获取accountid。
					if(mode.equals("AUTH") && TextUtils.isEmpty(_accountID)){
						if(null != ret.body){
							String jsonStr = new String(ret.body);
							if(!TextUtils.isEmpty(jsonStr) && jsonStr.contains("account_id")) {
								JSONTokener jsonParser = new JSONTokener(jsonStr);
								String account = null;
								Log.d("KINH", "AuthConnectionTask:doInBackground:jsonStr=" + jsonStr);
								if (jsonParser != null) {
									try {
										JSONObject jo = null;
										jo = (JSONObject) jsonParser.nextValue();
										account_id = jo.getString("account_id");
										//如果指定了email，用email为name；否则如果指定了userid，用userid为name。
										if(!TextUtils.isEmpty(_email)){
											account=_email;
										}else if(!TextUtils.isEmpty(_userID)){
											account=_userID;
										}
										if(!TextUtils.isEmpty(account)) {
												// The stored name is the chosen name, a space, then
												// the server id; with no account given, userid u1
												// and account_id 42 give "u1 42".
												mAccountMgr.setAccountName(account+" "+account_id);
										}
										Log.d("KINH", "AuthConnectionTask:doInBackground:account="+account+". accountID=" + account_id);
									} catch (JSONException | ClassCastException e) {
										Log.d("KINH", "AuthConnectionTask:doInBackground:JSONException=" + e.getMessage());
										e.printStackTrace();
										// contains("account_id") only checks the text, so the body
										// may hold no top-level account_id. Then, as for a body
										// without it, no account name is stored and the request
										// below still runs.
									}
								}
							}
						}
						// params[7] is still the empty account id, so this second request carries
						// the same arguments as the first; its response, even null, replaces the
						// first one.
						ret =MGConnectionManager.connectAuth(
								mContext,
								mode,
								params[1],
								params[2],
								params[3],
								params[4],
								mDeviceId,
								mOldDeviceId,
								params[5],
								params[6],
								params[7]);
					}
				}
			}
			return ret;
		}

		@Override
        protected void onPostExecute(MGConnectionManager.MGResponse result){
			if (callback != null) {
				// Runs on the main thread; a null response is passed on as a null code.
				String ret = (result != null) ? result.code : null;
				callback.OnAuthConnection(ret);
			}
		}

		@Override
		protected void onCancelled() {
			if (callback != null) {
				// cancel(), as from stop(), leads here instead of onPostExecute, so the listener
				// still hears back once.
				String ret = "L04";
				callback.OnAuthConnection(ret);
			}
		}
	}

	/**
	 * Unlike the other tasks, it hands the listener the whole response along with its code; it
	 * reads params[0..2] without checking their count.
	 */
	private class CountViewTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {

		private String mJson;
		private final CountViewListener callback;
		
        public CountViewTask( CountViewListener listener) {
			super();
			callback = listener;
		}

		@Override
		protected MGConnectionManager.MGResponse doInBackground(String... params) {
			mJson=params[0];

			Log.d("KINH", "CountViewlTask()==>MGConnectionManager.connectAuth");
			Log.d("KINH", "CountViewlTask()==>mJson: " + mJson);

			MGConnectionManager.MGResponse res = CountViewUrlConnect.connectCountView(mContext,
					params[1],params[2],mJson);
			PBApplication app = (PBApplication) mContext.getApplicationContext();
			return res;
		}

		@Override
		protected void onPostExecute(MGConnectionManager.MGResponse result) {
			if (callback != null) {
				String ret = (result != null) ? result.code : null;
				// A null result gives both a null code and a null response.
				callback.OnCountView(ret, result);
			}
		}

		@Override
		protected void onCancelled() {
			if (callback != null) {
				String ret = "L04";
				callback.OnCountView(ret, null);
			}
		}
	}

	/**
	 * doInBackground always returns a non-null ResponeStaticUrl holding the raw response, the
	 * reply text and the parsed URL set, so onPostExecute can read mStringJson directly.
	 */
	private class GetStaticUrlTask extends AsyncTask<String,Void,StaticUrlConnect.ResponeStaticUrl>{
		private String mStoreID;
		private final GetStaticUrlListener callback;

		public GetStaticUrlTask( GetStaticUrlListener listener) {
			super();
			callback = listener;
		}

		@Override
		protected StaticUrlConnect.ResponeStaticUrl doInBackground(String... params) {
			StaticUrlConnect.ResponeStaticUrl respone = new StaticUrlConnect.ResponeStaticUrl();
			MGConnectionManager.MGResponse response;
			mStoreID = params[0];

			Log.d("KINH", "GetStaticUrlTask()==>MGConnectionManager.connectAuth");

			// params[0] is the store id and params[1] the application id, in the order
			// doGetStaticUrlListener passes them.
			response = StaticUrlConnect.connectAuth(mContext,mStoreID,params[1]);
			respone.mRespose = response;
			respone.mStaticUrl = null;
			byte[] body;
			if(response != null)
				body = response.body;
			else
				body = null;

			StaticUrlConnect.StaticUrl staticUrl = null;
			if(body != null){
				String strJson = new String(body);
				// The raw text is kept even when the parsing below fails, so the listener still
				// receives it.
				respone.mStringJson = strJson;
				Log.d("KINH", "GetStaticUrlTask:sendRequestStaticUrl:OnResultConnection:jsonStr=" + strJson);
				// All seven keys must be present; when one is missing, no static URL list is kept,
				// as when the reply has no body.
				if(!TextUtils.isEmpty(strJson) && strJson.contains("copyright_url")) {
					JSONTokener jsonParser = new JSONTokener(strJson);
					Log.d("KINH", "GetStaticUrlTask:sendRequestStaticUrl:OnResultConnection:jsonStr(OK)=" + strJson);
					if (jsonParser != null) {
						try {
							JSONObject jo = (JSONObject) jsonParser.nextValue();
							String contact_url = jo.getString("contact_url");
							String copyright_url = jo.getString("copyright_url");
							String help_url = jo.getString("help_url");
							String open_source_license_url = jo.getString("open_source_license_url");
							String privacy_policy_url = jo.getString("privacy_policy_url");
							String term_of_service_url = jo.getString("term_of_service_url");
							String user_regist_term_of_service_url = jo.getString("user_regist_term_of_service_url");
							staticUrl = new StaticUrlConnect.StaticUrl(contact_url,
									copyright_url,
									help_url,
									open_source_license_url,
									privacy_policy_url,
									term_of_service_url,
									user_regist_term_of_service_url);
						} catch (JSONException | ClassCastException e) {
							Log.d("KINH", "GetStaticUrlTask:sendRequestStaticUrl:OnResultConnection:JSONException=" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}else{
				Log.d("KINH", "GetStaticUrlTask:sendRequestStaticUrl:OnResultConnection:response.body=NULL");
			}
			respone.mStaticUrl = staticUrl;
			// As in the constructor, the application context of the given Context is the PBApplication.
			PBApplication app = (PBApplication) mContext.getApplicationContext();
			// staticUrl is null after any failure and is still written here, which replaces any
			// URL set stored by an earlier call.
			app.getAccountManager().setStaticUrl(staticUrl);
			return respone;
		}

		@Override
		protected void onPostExecute(StaticUrlConnect.ResponeStaticUrl result){
			if(callback != null){
				String ret = null;
				if(result != null && result.mRespose != null)
					ret = result.mRespose.code;
				// A null code means no response came back; mStringJson stays unset when the reply
				// had no body.
				callback.OnStaticUrl(ret,result.mStringJson);
			}
		}

		@Override
		protected void onCancelled(){
			if(callback != null){
				String ret = "L04";
				// On cancel the listener gets "L04" and no JSON.
				callback.OnStaticUrl(ret,null);
			}
		}
	}

	public interface ConnectionNotifyListener {
		public static final int CONNECTION_TYPE_ORDERCHECK = 0;
		public static final int CONNECTION_TYPE_DOWNLOAD = 1;

		boolean OnConnectionNotify(int connection_type, int progress, String content_id);
	}

	/**
	 * Reuses AuthConnectionTask in ADD mode with null userid and accountid, so the account-id
	 * lookup and the second request of AUTH mode never happen.
	 */
	void doAddUserConnectionTask(
		String account,
		String pin,
		String appli_id,
		String appli_version,
		AuthConnectionListener listener,String store,String type) {
		AuthConnectionTask add_user_connection_task = new AuthConnectionTask(listener);
		add_user_connection_task.execute("ADD", account, pin, appli_id, appli_version, store,null,null);
	}

	public interface GetContentsListConnectionListener {
		void OnGetContentsListConnection(
				int ret,
				byte[] body,
				String last_modified);
	}

	public interface CheckOrderConnectionListener {
		void OnCheckOrderConnection(
			int ret,
			byte[] body,
			Date purchased_date,
			String contentId,
			MGDownloadManager.DlReqInfo info);
	}

	/**
	 * The listener is wrapped so that, after it runs, the CHECK_ORDER thread is quit if nothing
	 * else is queued. Requests share that one thread and run one at a time in the order posted.
	 * The wrapped listener is called on that background thread, not on the main thread.
	 */
	public void doCheckOrderConnectionTask(
		String content_id,
		String appli_id,
		String appli_version,
		final boolean doWait,
		CheckOrderConnectionListener listener,
		MGDownloadManager.DlReqInfo info,
		int content_format,
		String content_version,
		String isMagazine) {
		CheckOrderConnectionListener task_listener = new CheckOrderConnectionListener() {
			public void OnCheckOrderConnection(int ret, byte[] body, Date purchased_date, String contentId, MGDownloadManager.DlReqInfo info) {
				listener.OnCheckOrderConnection(ret, body, purchased_date, contentId, info);
				requestRemoveHandler(TaskType.CHECK_ORDER);
			}
		};
		Handler handler = getHandler(TaskType.CHECK_ORDER);
		handler.post(new CheckOrderConnectionRunnable(mContext, task_listener, doWait, content_id, info, appli_id, appli_version, mDeviceId,
				content_format, content_version,isMagazine));
	}

	/**
	 * Works like doCheckOrderConnectionTask but on its own LOOK_INSIDE_ORDER thread. This runnable
	 * posts its result to the main thread, so here both the listener and requestRemoveHandler run
	 * there.
	 */
	public void doLookInsideOrderConnectionTask(
		String content_id,
		String appli_id,
		String appli_version,
		final boolean doWait,
		CheckOrderConnectionListener listener,
		MGDownloadManager.DlReqInfo info,
		int content_format,
		String content_version
		) {
		CheckOrderConnectionListener task_listener = new CheckOrderConnectionListener() {
			public void OnCheckOrderConnection(int ret, byte[] body, Date purchased_date, String contentId, MGDownloadManager.DlReqInfo info) {
				listener.OnCheckOrderConnection(ret, body, purchased_date, contentId, info);
				requestRemoveHandler(TaskType.LOOK_INSIDE_ORDER);
			}
		};
		Handler handler = getHandler(TaskType.LOOK_INSIDE_ORDER);
		handler.post(new LookInsideOrderConnectionRunnable(mContext, content_id, doWait, task_listener, info, appli_id, appli_version, mDeviceId,
				content_format, content_version));
	}



	public interface DownloadConnectionListener {
		void OnDownloadConnection(
			int ret,
			byte[] body,
			String last_modified);
	}

	/**
	 * The four strings must stay in this order, since doInBackground passes them to
	 * connectDownload by position.
	 */
	public void doDownloadConnectionTask(
		String url_prefix,
		String file_name,
		String content_id,
		String last_mod,
		DownloadConnectionListener listener,
		MGConnectionManager.DownloadProgressNotifycationListener progress_listener) {
		download_task = new DownloadConnectionTask(listener, progress_listener);
		download_task.execute(url_prefix, file_name, content_id, last_mod);
	}

	public interface LoadJarContentsListener {
		void OnLoadJarContents(int ret);
	}

	public interface Cancellable {
		boolean isTaskCancelled();
	}

	/**
	 * jar_name and path become list[0] and list[1] of LoadJarContentsTask.
	 */
	public void doLoadJarContentsTask(
		String jar_name, String path,
		LoadJarContentsListener listener,
		MGFileManager.FileCopyNotifycationListener file_copy_listener) {
		load_jar_task = new LoadJarContentsTask(listener, file_copy_listener);
		load_jar_task.execute(jar_name, path);
	}

	public interface CreateNonceListener {
		void OnCreateNonce(
			int ret,
			long nonce);
	}

	/**
	 * CreateNonceTask needs exactly these two strings; on failure it reports -4 with nonce -1.
	 */
	public void doCreateNonceTask(String checkouts_url, String appli_id, CreateNonceListener listener) {
		CreateNonceTask task = new CreateNonceTask(listener);
		task.execute(checkouts_url, appli_id);
	}

	public interface VerifyReceiptListener {
		void OnVerifyReceipt(
			int ret,
			ArrayList<BillingPurchaseResult.PurchasedData> purchased_data);
	}

	public void doVerifyReceiptTask(String checkouts_url, String signedData, String signature, VerifyReceiptListener listener) {
		VerifyReceiptTask task = new VerifyReceiptTask(listener);
		task.execute(checkouts_url, signedData, signature);
	}

	/**
	 * cancel(false) lets running background work finish without interrupting it, and each
	 * cancelled task then reports through onCancelled. Order-check threads, the count-view,
	 * static-URL, nonce and receipt tasks, and the cover loader are left running.
	 */
	public void stop() {
		if (auth_connection_task != null) {
			auth_connection_task.cancel(false);
			auth_connection_task = null;
			Log.v("PUBLIS", "## auth_connection_task::cancel");
		}
		if (download_task != null) {
			download_task.cancel(false);
			download_task = null;
			Log.v("PUBLIS", "## download_task::cancel");
		}
		if (load_jar_task != null) {
			load_jar_task.cancel(false);
			load_jar_task = null;
			Log.v("PUBLIS", "## load_jar_task::cancel");
		}
	}

	public void destroy() {
	}

	/**
	 * Lazily creates one background-priority HandlerThread per type, named after the type, and
	 * caches its Handler; later calls for that type reuse it, so runnables of one type run one
	 * after another.
	 */
	private synchronized Handler getHandler(TaskType type) {
		Handler handler = mSubThreadHandlerMap.get(type);
		if (handler == null) {
			HandlerThread th = new HandlerThread(
				type.name(), Process.THREAD_PRIORITY_BACKGROUND);
			th.setPriority(Thread.MIN_PRIORITY);
			th.start();
			handler = new Handler(th.getLooper());
			mSubThreadHandlerMap.put(type, handler);
			mSubThreadHandlerThreadMap.put(type, th);
		}
		return handler;
	}

	/**
	 * Posted runnables are queued as messages whose what is 0, so hasMessages(0) is true while
	 * another request of this type waits, and the thread is then kept. Otherwise the looper is
	 * quit, which ends the thread after the current runnable, and the type is dropped from both
	 * maps; the next getHandler call then starts a fresh thread.
	 */
	private synchronized void requestRemoveHandler(TaskType type) {
		Handler handler = getHandler(type);
		if (handler != null && !handler.hasMessages(0)) {
			HandlerThread th = mSubThreadHandlerThreadMap.get(type);
			th.quit();
			mSubThreadHandlerMap.remove(type);
			mSubThreadHandlerThreadMap.remove(type);
		}
	}

	/**
	 * Non-null only while a loader thread is alive; it is read and written only under
	 * mGetCoverImageLock.
	 */
	private CoverImageLoader cover_loader;

	private final Object mGetCoverImageLock = new Object();

	public interface GetCoverImageListener {
		void OnGetCoverImage(String content_id, String code);
	}

	/**
	 * The request is queued before start(), so a new thread never begins with an empty list. Both
	 * steps hold the lock, which the loader also holds for its exit check.
	 */
	public void requestGetCoverImage(
		String url,
		String content_id,
		GetCoverImageListener listener) {
		boolean is_new = false;
		synchronized (mGetCoverImageLock) {
			if (cover_loader == null) {
				cover_loader = new CoverImageLoader();
				cover_loader.setPriority(Thread.MIN_PRIORITY);
				is_new = true;
			}
			cover_loader.add(url, content_id, listener);
			if (is_new) {
				cover_loader.start();
			}
		}
	}

	/**
	 * Called by the loader as it exits, still holding the lock, so a later request starts a new
	 * thread instead of queuing on one that has finished.
	 */
	private void coverImageLoaderFinalize() {
		synchronized (mGetCoverImageLock) {
			cover_loader = null;
		}
	}

	/**
	 * Static, so it reaches nothing of the manager and gets every input through the constructor.
	 * Its Handler is built from the main Looper, so it posts to the main thread whichever thread
	 * constructs the runnable.
	 */
	private static class LookInsideOrderConnectionRunnable implements Runnable {
		private final Context mContext;
		private final CheckOrderConnectionListener callback;
		private boolean wait = false;
		private final String mContentID;
		private final MGDownloadManager.DlReqInfo mDlReqInfo;
		private final Handler mMainHandler;
		private final String mAppId;
		private final String mAppVer;
		private final String mDeviceId;
		private final int mContentFormat;
		private final String mContentVersion;

		public LookInsideOrderConnectionRunnable(
			Context context,
			String contentID, boolean doWait,
			CheckOrderConnectionListener listener,
			MGDownloadManager.DlReqInfo info,
			String appId,
			String appVer,
			String devId,
			int contentFormat,
			String contentVersion
		) {
			mContext = context;
			callback = listener;
			wait = doWait;
			mContentID = contentID;
			mDlReqInfo = info;
			mMainHandler = new Handler(Looper.getMainLooper());
			mAppId = appId;
			mAppVer = appVer;
			mDeviceId = devId;
			mContentFormat = contentFormat;
			mContentVersion = contentVersion;
		}

		@Override
		public void run() {
			MGConnectionManager.MGResponse ret = null;
			try {
				// With any of these ids null, no request is sent and the listener gets -4.
				if (mContentID != null && mAppId != null && mAppVer != null) {
					try {
						if (wait) {
							Thread.sleep(1000);
						}

						// Uses the look-inside URL variant, and no purchased date is passed on:
						// the listener always gets null for it.
						ret = MGConnectionManager
							.connectCheckOrder(MGConnectionManager
								.MGCM_URL_LOOKINSIDEORDER,
							mContext,
							mContentID,
							mAppId,
							mAppVer,
							mDeviceId,
							mContentFormat,
							mContentVersion, null);
					} catch (InterruptedException e) {
						ret = null;
						Log.e("PUBLIS", "LookInsideOrderConnectionTask::receive exception, ret=null cid=" + mContentID);
					}
				}
			} finally {
				// 結果はUIスレッドで通知する
				final MGConnectionManager.MGResponse result = ret;
				// Because this runs in finally, the listener hears back even when the request
				// throws; a null result becomes -4.
				mMainHandler.post(
					new Runnable() {
						public void run() {
							if (result != null) {
								int public_ret = MGConnectionManager.getResponseStateByCode(result.code);
								if (callback != null) {
									callback.OnCheckOrderConnection(public_ret, result.body, null, mContentID, mDlReqInfo);
								}
							} else {
								if (callback != null) {
									callback.OnCheckOrderConnection(-4, null, null, mContentID, mDlReqInfo);
								}
							}
						}
					});
			}
		}
	}

	/**
	 * One worker thread serving a shared request list, newest first: add puts each request at the
	 * front, and a repeat for a content id already waiting replaces that entry. Adding A, B, then
	 * A again leaves [A, B], so A is fetched first.
	 */
	public class CoverImageLoader extends Thread {

		private final ArrayList<RequestParam> list;

		public CoverImageLoader() {
			list = new ArrayList<RequestParam>();
		}

		class RequestParam {
			final String url;
			final String content_id;
			final GetCoverImageListener cover_callback;

			RequestParam(String in_url, String in_content_id, GetCoverImageListener callback) {
				url = in_url;
				content_id = in_content_id;
				cover_callback = callback;
			}
		}

		public void add(String url, String content_id, GetCoverImageListener callback) {
			synchronized (mGetCoverImageLock) {
				// Every add removes any earlier entry for its content id before inserting, so the
				// list never holds two entries for one id and one removal is enough.
				for (int i = 0; i < list.size(); i++) {
					RequestParam param = list.get(i);
					if (content_id.equals(param.content_id)) {
						list.remove(param);
						break;
					}
				}

				RequestParam param = new RequestParam(url, content_id, callback);
				list.add(0, param);
			}
		}

		/**
		 * Peeks without removing, so the entry stays listed while it is fetched, and add can still
		 * replace it meanwhile.
		 */
		private RequestParam getRequestParam() {
			synchronized (mGetCoverImageLock) {
				if (list.size() < 1) {
					return null;
				}
				RequestParam param = list.get(0);
				return param;
			}
		}

		/**
		 * Removes by identity, as RequestParam does not override equals; if add already replaced
		 * this entry, nothing is removed.
		 */
		private void removeRequestParam(RequestParam param) {
			synchronized (mGetCoverImageLock) {
				if (list.size() < 1) {
					return;
				}
				list.remove(param);
			}
		}

		public void run() {
			for (; ; ) {
				RequestParam param = getRequestParam();

				// When getResponseStateByCode gives 0, the cover time stamp is written to the
				// database before the listener runs. The listener is called on this loader thread,
				// not on the main thread.
				MGConnectionManager.MGResponse result = MGConnectionManager.connectLoadCoverImage(param.url, param.content_id,
					true, mFileManager);
				if (param.cover_callback != null) {
					if (result != null) {
						if (MGConnectionManager.getResponseStateByCode(result.code) == 0) {
							CoverUtils.writeCoverTimeStamp(param.content_id, mDatabaseManager);
						}
						param.cover_callback.OnGetCoverImage(param.content_id, result.code);
					} else {
						param.cover_callback.OnGetCoverImage(param.content_id, null);
					}
				}

				removeRequestParam(param);

				// Emptiness is checked and cover_loader cleared under the same lock that add and
				// requestGetCoverImage hold, so no request can be queued on a thread that is
				// leaving.
				synchronized (mGetCoverImageLock) {
					if (list.size() == 0) {
						coverImageLoaderFinalize();
						return;
					}
				}
			}
		}
	}

	/**
	 * An inner class, so it reads mDownloadManager from the manager. It checks isDownloadCanceled
	 * before the pause, after it and after the request, and whenever the content is cancelled the
	 * outer finally reports -7 instead of a result. The listener is called directly on the
	 * CHECK_ORDER thread.
	 */
	private class CheckOrderConnectionRunnable implements Runnable {
		private final Context mContext;
		private final CheckOrderConnectionListener callback;
		private boolean wait = false;
		private final String mContentID;
		private final MGDownloadManager.DlReqInfo mDlReqInfo;
		private final String appli_id;
		private final String appli_version;
		private final String mDeviceId;

		private final int mContentFormat;
		private final String mContentVersion;
		private final String isMagazine;

		public CheckOrderConnectionRunnable(
			Context context,
			CheckOrderConnectionListener listener,
			boolean doWait,
			String contentID,
			MGDownloadManager.DlReqInfo info,
			String app_id,
			String app_version,
			String devId,
			int contentFormat,
			String contentVersion,
			String isMagazine) {

			mContext = context;
			callback = listener;
			wait = doWait;
			mContentID = contentID;
			mDlReqInfo = info;
			appli_id = app_id;
			appli_version = app_version;
			mDeviceId = devId;
			mContentFormat = contentFormat;
			mContentVersion = contentVersion;
			this.isMagazine=isMagazine;
		}

		@Override
		public void run() {
			MGConnectionManager.MGResponse ret = null;
			try {
				// If an id is missing, nothing is sent, and the finally block reports -4, or -7 if
				// the content was cancelled.
				if (mContentID != null && appli_id != null && appli_version != null) {
					Log.d("PUBLIS", "MGTaskManager$CheckOrderConnectionRunnable#run() start cid=" + mContentID);
					if (mDownloadManager.isDownloadCanceled(mContentID)) {
						// This early return still passes through the outer finally, which sends
						// the -7 notice.
						return;
					}
					try {
						if (wait) {
							Thread.sleep(1000);
						}
						if (mDownloadManager.isDownloadCanceled(mContentID)) {
							return;
						}
						ret = MGConnectionManager.connectCheckOrder(
							mContext,
							mContentID,
							appli_id,
							appli_version,
							mDeviceId,
							mContentFormat,
							mContentVersion,
							isMagazine
						);
					} catch (InterruptedException e) {
						// 中断時は結果なしとして通知する
					} finally {
						// A cancellation seen after the request drops its response, and the outer
						// finally then reports -7.
						if (mDownloadManager.isDownloadCanceled(mContentID)) {
							return;
						}
					}
					Log.d("PUBLIS", "MGTaskManager$CheckOrderConnectionRunnable#run() get cid=" + (mContentID != null ? mContentID : null));
					// The result is reported only from the outer finally below.
					return;
				}
			} finally {
				Log.d("PUBLIS", "MGTaskManager$CheckOrderConnectionRunnable#run() finally cid=" + (mContentID != null ? mContentID : null));
				// Every path through run ends here, so a non-null listener is called once per run.
				// It gets -7 when cancelled, otherwise the mapped state with body and purchased
				// date, or -4 when ret is null.
				if (!checkCancelledAndSendNotifyIfCancelled()) {
					if (ret != null) {
						int public_ret = MGConnectionManager.getResponseStateByCode(ret.code);
						if (callback != null) {
							callback.OnCheckOrderConnection(public_ret, ret.body, ret.purchasedDate, mContentID, mDlReqInfo);
						}
					} else {
						if (callback != null) {
							callback.OnCheckOrderConnection(-4, null, null, mContentID, mDlReqInfo);
						}
					}
					Log.d("PUBLIS", "MGTaskManager$CheckOrderConnectionRunnable#run() end cid=" + (mContentID != null ? mContentID : null));
				} else {
					return;
				}
			}
		}

		private boolean checkCancelledAndSendNotifyIfCancelled() {
			if (mDownloadManager.isDownloadCanceled(mContentID)) {
				Log.d("PUBLIS", "MGTaskManager$CheckOrderConnectionRunnable#run() catch cancelled cid=" + mContentID);
				if (callback != null) {
					callback.OnCheckOrderConnection(-7, null, null, mContentID, mDlReqInfo);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Passes itself to connectDownload as the Cancellable, so isTaskCancelled reflects a cancel()
	 * from stop(). It reports the mapped state with the body and last_modified value, -4 when
	 * there is no response and -7 on cancel.
	 */
	public class DownloadConnectionTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> implements Cancellable {

		private final DownloadConnectionListener callback;
		private final MGConnectionManager.DownloadProgressNotifycationListener mDownloadProgressNotifycationListener;

		public DownloadConnectionTask(
			DownloadConnectionListener listener,
			MGConnectionManager.DownloadProgressNotifycationListener progress_listener) {
			super();
			callback = listener;
			mDownloadProgressNotifycationListener = progress_listener;
		}

		@Override
		protected MGConnectionManager.MGResponse doInBackground(String... params) {
			return (4 != params.length) ? null :
					MGConnectionManager.connectDownload(
						params[0],
						params[1],
						params[2],
						params[3],
						true,
						mDownloadProgressNotifycationListener,
						this,
						mFileManager);
		}

		@Override
		protected void onPostExecute(MGConnectionManager.MGResponse result) {
			if (result != null) {
				int public_ret = MGConnectionManager.getResponseStateByCode(result.code);
				if (callback != null) {
					callback.OnDownloadConnection(public_ret, result.body, result.last_modified);
				}
			} else {
				if (callback != null) {
					callback.OnDownloadConnection(-4, null, null);
				}
			}
		}

		@Override
		protected void onCancelled() {
			if (callback != null) {
				callback.OnDownloadConnection(-7, null, null);
			}
		}

		@Override
		public boolean isTaskCancelled() {
			return isCancelled();
		}
	}

	/**
	 * list[0] is the jar name and list[1] the target path; the three true flags go to
	 * copyJarToStorage as given. Neither callback checks the listener for null, so it must be
	 * non-null.
	 */
	public class LoadJarContentsTask extends AsyncTask<String, Void, Integer> implements Cancellable {

		private final LoadJarContentsListener callback;
		private final MGFileManager.FileCopyNotifycationListener mFileCopyNotifycationListener;

		public LoadJarContentsTask(
			LoadJarContentsListener listener,
			MGFileManager.FileCopyNotifycationListener file_copy_listener) {
			super();
			callback = listener;
			mFileCopyNotifycationListener = file_copy_listener;
		}

		@Override
		protected Integer doInBackground(String... list) {
			int result;
			try {
				result = mFileManager.copyJarToStorage(
					list[0], list[1], true, true, true,
					mFileCopyNotifycationListener, this);
			} catch (IOException e) {
				// -51 marks an IOException and -52, from onCancelled, a cancelled copy; other
				// values come straight from copyJarToStorage.
				result = -51;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			callback.OnLoadJarContents(result);
		}

		@Override
		protected void onCancelled() {
			callback.OnLoadJarContents(-52);
		}

		@Override
		public boolean isTaskCancelled() {
			return isCancelled();
		}
	}

	/**
	 * Any exception from the request is caught and treated as no response, reported as -4 with
	 * nonce -1. There is no onCancelled override, so a cancelled task never calls the listener.
	 */
	public class CreateNonceTask extends AsyncTask<String,Void,MGConnectionManager.MGResponse>{
		private final CreateNonceListener callback;

		public CreateNonceTask(CreateNonceListener listener){
			super();
			callback = listener;
		}

		@Override
		protected MGConnectionManager.MGResponse doInBackground(String... params) {
			MGConnectionManager.MGResponse response = null;
			if (2 == params.length) {
				try {
					response = MGConnectionManager.connectCreateNonce(
						params[0],
						params[1],
						"1.3.5",
						mDeviceId
					);
				} catch (Exception e) {
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(MGConnectionManager.MGResponse result){
			if (callback != null) {
				int public_ret;
				if (result != null) {
					public_ret = MGConnectionManager.getResponseStateByCode(result.code);
					callback.OnCreateNonce(public_ret,result.nonce);
				} else {
					public_ret = -4;
					callback.OnCreateNonce(public_ret,-1);
				}
			}
		}
	}

	public class VerifyReceiptTask extends AsyncTask<String,Void,MGConnectionManager.MGResponse>{
		private final VerifyReceiptListener callback;

		public VerifyReceiptTask(VerifyReceiptListener listener){
			super();
			callback = listener;
		}

		@Override
		protected MGConnectionManager.MGResponse doInBackground(String... params) {
			MGConnectionManager.MGResponse response = null;
			// The params are the checkouts URL, the signed data and the signature, in that order;
			// any other count or any exception leaves the response null.
			if (3 == params.length) {
				try {
					response = MGConnectionManager.connectVerifyReceipt(
						params[0],
						params[1],
						params[2],
						mDeviceId,
						"TSBA01A",
						"1.3.5"
					);
				} catch (Exception e) {
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(MGConnectionManager.MGResponse result){
			int public_ret;
			ArrayList<BillingPurchaseResult.PurchasedData> verifiedList = null;
			if (result != null) {
				public_ret = MGConnectionManager.getResponseStateByCode(result.code);
				// Only state 0 yields a list; any other state gives null, and no response at all
				// gives -4 with null.
				if(public_ret == 0){
					verifiedList = new ArrayList<BillingPurchaseResult.PurchasedData>();
					// The body must be a JSON array of objects, each with content_id and
					// purchaseState. A JSONException stops the loop, and the listener gets the
					// entries read before it.
					JSONTokener jsonParser = new JSONTokener(new String(result.body));
					try {
						JSONArray a = (JSONArray)jsonParser.nextValue();
						JSONObject node;

						for(int i=0;i < a.length();i++){
							node = a.getJSONObject(i);
							BillingPurchaseResult.PurchasedData dat = new BillingPurchaseResult.PurchasedData(
								node.getString("content_id")
								,node.getInt("purchaseState")
							);
							verifiedList.add(dat);
						}
					} catch (org.json.JSONException e) {

					}
				}
			} else {
				public_ret = -4;
			}
			// Called without a null check, so a listener must be supplied.
			callback.OnVerifyReceipt(public_ret,verifiedList);
		}
	}
}
