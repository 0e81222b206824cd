package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.NativeMethods;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.util.GeneralWebApiParamCreater;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/***
 *  HTTPによる送受信
 */
public class AccountAuthConnection {
	/**
	 * Prefix for every debug log line written under the "PUBLIS" tag in this class.
	 */
	private final String LOGTAG = "AccountAuthConnection: ";
	
	/**
	 * The task most recently started by a request method or a retry; isFinishedLastTask reads it
	 * to refuse overlapping requests. sendRequestListDevices never stores its task here, so it
	 * neither blocks nor is blocked by this gate.
	 */
	private AccountAuthConnTask mLastTask = null;
	
	/**
	 * Int codes that getAccountAuthResponseCode returns in MGResponse.httpResCode; only 101 is
	 * positive. Callers and OnRetry switch on these numbers, not on the server strings below.
	 */
	public static final int HTTP_RESPONSECODE_SENT_MAIL_TO_SPECIFIED_ADDRESS	= 101;
	public static final int HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED				= -101;
	public static final int HTTP_RESPONSECODE_INCORRECT_AVER					= -102;
	public static final int HTTP_RESPONSECODE_PASSWORD_MISMATCH					= -103;
	public static final int HTTP_RESPONSECODE_ACCOUNT_LOCK						= -104;
	public static final int HTTP_RESPONSECODE_ALREADY_USED_SPECIFIED_EMAIL		= -105;
	public static final int HTTP_RESPONSECODE_RESPONSE_105						= -106;
	public static final int HTTP_RESPONSECODE_PASSWORD_TOO_SHORT				= -107;
	public static final int HTTP_RESPONSECODE_RESPONSE_107						= -108;
	public static final int HTTP_RESPONSECODE_DEVICE_ALREADY_REGISTERED			= -109;
	public static final int HTTP_RESPONSECODE_SESSIONEXIST						= -110;
	public static final int HTTP_RESPONSECODE_EMAIL_INVITATION_EXPIRED			= -111;
	public static final int HTTP_RESPONSECODE_REACHED_MAX_NUM_USERS				= -112;
	public static final int HTTP_RESPONSECODE_REACHED_MAX_NUM_CHANGES			= -113;
	public static final int HTTP_RESPONSECODE_REQUEST_NOT_USING_HTTPS			= -114;
	public static final int HTTP_RESPONSECODE_REACHED_MAX_NUM_ACCOUNTS_CHANGE	= -115;
	public static final int HTTP_RESPONSECODE_SPECIFIED_UNEXPECTED_STRING_CODE	= -116;
	public static final int HTTP_RESPONSECODE_CANNOT_CONNECT_TO_EXTERNAL_SERVER	= -117;
	public static final int HTTP_RESPONSECODE_REJECT_BY_EXTERNAL_SERVER			= -118;
	/*
	 * サーバ応答コード
	 */ 
	public static final String HTTP_RESPONSECODE_STRING_SENT_MAIL_TO_SPECIFIED_ADDRESS	= "001";
	/**
	 * Two server strings share "001". On MGConnectionManager.MGCM_URL_AUTH, "001" maps to -101
	 * (not activated) because that check runs first; on every other URL it maps to 101 (mail
	 * sent). For example, "001" returned from URL_ACCOUNTS_CREATE yields 101.
	 */
	public static final String HTTP_RESPONSECODE_STRING_ACCOUNT_NOT_ACTIVATED			= "001";
	public static final String HTTP_RESPONSECODE_STRING_INCORRECT_AVER					= "011";
	public static final String HTTP_RESPONSECODE_STRING_PASSWORD_MISMATCH				= "100";	// MAIL、PASSWORDの組み合わせが一致しません。
	public static final String HTTP_RESPONSECODE_STRING_ACCOUNT_LOCK					= "103";	// アカウントロック
	public static final String HTTP_RESPONSECODE_STRING_ALREADY_USED_SPECIFIED_EMAIL	= "104"; // 指定されたメールアドレスは、既に使用されています。
	public static final String HTTP_RESPONSECODE_STRING_RESPONSE_105					= "105";
	public static final String HTTP_RESPONSECODE_STRING_PASSWORD_TOO_SHORT				= "106"; // パスワードが短すぎます。
	public static final String HTTP_RESPONSECODE_STRING_RESPONSE_107					= "107";
	public static final String HTTP_RESPONSECODE_STRING_DEVICE_ALREADY_REGISTERED		= "108";
	public static final String HTTP_RESPONSECODE_STRING_SESSIONEXIST					= "110";
	public static final String HTTP_RESPONSECODE_STRING_EMAIL_INVITATION_EXPIRED		= "120";
	public static final String HTTP_RESPONSECODE_STRING_REACHED_MAX_NUM_USERS			= "121";
	public static final String HTTP_RESPONSECODE_STRING_REACHED_MAX_NUM_CHANGES			= "122";
	public static final String HTTP_RESPONSECODE_STRING_REQUEST_NOT_USING_HTTPS			= "405";
	public static final String HTTP_RESPONSECODE_STRING_REACHED_MAX_NUM_ACCOUNTS_CHANGE	= "601";
	public final static String HTTP_RESPONSECODE_STRING_SPECIFIED_UNEXPECTED_STRING_CODE= "602";
	public final static String HTTP_RESPONSECODE_STRING_CANNOT_CONNECT_TO_EXTERNAL_SERVER= "502";
	public final static String HTTP_RESPONSECODE_STRING_REJECT_BY_EXTERNAL_SERVER		= "503";
	// クライアント内部のエラーコード
	public static final int HTTP_RESPONSECODE_ERROR_SESSIONCREATE						= -999;
	/**
	 * Client-side codes that the server never sends. -998/"-2" comes from
	 * callbackAsErrorRunningAnotherRequest when a request is still running. -999/"-1" is passed to
	 * OnRetry when recreating the session fails with need-upgrade, input-pin or account lock; the
	 * base OnRetry then reports it to the listener.
	 */
	public static final int HTTP_RESPONSECODE_ERROR_RUNNING_ANOTHER_REQUEST				= -998;
	public static final String HTTP_RESPONSECODE_STRING_ERROR_SESSIONCREATE				= "-1";
	public static final String HTTP_RESPONSECODE_STRING_ERROR_RUNNING_ANOTHER_REQUEST	= "-2";

	// 性別
	static final String OPTION_PARAM_SEX_MAN = "0";
	// 性別
	static final String OPTION_PARAM_SEX_WOMAN = "1";
	// 性別
	static final int OPTION_PARAM_SEX = 0;
	// 誕生日
	static final int OPTION_PARAM_BIRTHDAY = 1;
	// メール受信
	static final int OPTION_PARAM_RECEIVEMAIL = 2;
	// メール受信
	static final String OPTION_PARAM_RECEIVEMAIL_YES= "1";
	// メール受信
	static final String OPTION_PARAM_RECEIVEMAIL_NO	= "0";

	/*
	 * make_params()のオプションビット
	 * for Request POST Paramteres from ConnectionManager
	 */
	private static final int MAKE_URL_PARAM_DID			= 0x0001;
	/**
	 * Bit flags OR-ed into the option argument of make_params, which passes them on to
	 * GeneralWebApiParamCreater.makeParam to choose the standard device and app fields. Each
	 * request picks its own set; for example, destroy uses DID|AID|AVER, which is
	 * 0x0001|0x0004|0x0008 = 0x000d.
	 */
	private static final int MAKE_URL_PARAM_DMODEL		= 0x0002;
	private static final int MAKE_URL_PARAM_AID			= 0x0004;
	private static final int MAKE_URL_PARAM_AVER		= 0x0008;
	private static final int MAKE_URL_PARAM_HWMODEL		= 0x0040;
	private static final int MAKE_URL_PARAM_HWVER		= 0x0080;
	private static final int MAKE_URL_PARAM_OEMCODE		= 0x0100;
	
	/**
	 * make_params adds these to option by itself whenever the map holds a store ID, user ID or
	 * account ID. Callers do not pass them.
	 */
	private static final int MAKE_URL_PARAM_STORE		= 0x1000;
	private static final int MAKE_URL_PARAM_USERID		= 0x1001;
	private static final int MAKE_URL_PARAM_ACCOUNTID	= 0x1011;

	/**
	 * Supplies stored credentials for session re-creation, performs auth, and receives the
	 * combined account name after a successful register.
	 */
	private final MGAccountManager mAccountMgr;
	/**
	 * Sent as the device ID in every request; also part of the create-response key and the target
	 * of the forced unregister.
	 */
	private final String mDeviceId;
	private final Context mContext;
	
	/**
	 * Localized fallback returned by parseErrorMessageJson when an error body cannot be parsed as
	 * JSON.
	 */
	private final String mErrorMsgConnectionFailed;
	
	/**
	 * Absolute endpoint URLs, built once in the constructor by SLIM.makeUrlString from relative
	 * paths; activate also gets "/<token>" appended per request.
	 */
	private final String URL_ACCOUNTS_REGISTER;
	private final String URL_ACCOUNTS_CREATE;
	private final String URL_ACCOUNTS_ACTIVATE;
	private final String URL_ACCOUNTS_DESTROY;
	private final String URL_ACCOUNTS_PASSWORD_RESETS;
	private final String URL_ACCOUNTS_CHANGE_EMAIL_ADDRESS;
	private final String URL_ACCOUNTS_DEVICE_REGISTERED;
	private final String URL_ACCOUNTS_LIST_DEVICES;
	private final String URL_ACCOUNTS_UNREGISTER;
	private final String URL_ACCOUNTS_UPDATE;
	
	/*
	 * make_params()の第2引数, KEY
	 * from ConnectionListener to AsyncTask
	 */
	private static final int ASYNCTASK_PARAM_MAIL			= 0x0000;
	/**
	 * Keys of the request HashMap that a task carries as its first argument. make_params reads
	 * each key and emits the matching POST field only when a value is present. TOKEN is not
	 * emitted and only goes into the activate URL path.
	 */
	private static final int ASYNCTASK_PARAM_PIN			= 0x0001;
	private static final int ASYNCTASK_PARAM_PIN2			= 0x0002;
	private static final int ASYNCTASK_PARAM_TARGETDID		= 0x0003;
	private static final int ASYNCTASK_PARAM_SENDMAIL		= 0x0004;
	private static final int ASYNCTASK_PARAM_TOKEN			= 0x0005;
	private static final int ASYNCTASK_PARAM_AUTH_TOKEN		= 0x0006;
	private static final int ASYNCTASK_PARAM_SEX			= 0x0007;
	private static final int ASYNCTASK_PARAM_BIRTHDAY		= 0x0008;
	private static final int ASYNCTASK_PARAM_RECEIVEMAIL	= 0x0009;
	private static final int ASYNCTASK_PARAM_NEW_MAIL		= 0x000a;
	private static final int ASYNCTASK_PARAM_STORE			= 0x000b;
	private static final int ASYNCTASK_PARAM_USERID			= 0x000c;
	private static final int ASYNCTASK_PARAM_ACCOUNTID		= 0x000d;
	
	/*
	 * Use AsyncTask
	 * HttpUrlConnection must be connected on background thread
	 * in Android SDK 3.x or later
	 */
	class AccountAuthConnTask extends AsyncTask<Object, Void, AccountAuthResponseData> {
		/**
		 * Request-specific behaviour. doInBackground calls OnConnect on it and onPostExecute calls
		 * OnResultConnection on it.
		 */
		private RequestExector mExector= null;
		/**
		 * Original execute arguments, kept so that a retry can resend exactly the same map in a
		 * new task.
		 */
		private Object[] mArg= null;
		/**
		 * Response of the last run; doInBackground sets it and OnAuth later overwrites it through
		 * setLastResponse.
		 */
		private MGConnectionManager.MGResponse mPrevResponse= null;
		/**
		 * Receives the final outcome; retries copy it so that the original caller still gets the
		 * answer.
		 */
		private ConnectionResultListener mResultListener= null;
		
		/**
		 * Retry request
		 * @param task
		 * @return this object
		 */
		public final AccountAuthConnTask execute(AccountAuthConnTask task) {
			// Retry path: an AsyncTask instance can run only once, so this new task copies the
			// finished task's executor, arguments and listener and starts itself with the same
			// arguments.
			if(task== null) {
				new NullPointerException("\"AccountAuthConnTask\" is null.");
			}
			
			mExector= task.getExector();
			mArg= task.getArg();
			mResultListener= task.getResultListener();
			return (AccountAuthConnTask) super.execute(mArg);
		}
		
		/**
		 * new execution
		 * @param exector
		 * @param listener
		 * @param params
		 * @return this object
		 */
		public final AccountAuthConnTask execute(RequestExector exector, ConnectionResultListener listener, Object... params) {
			// Fresh start: stores the executor, listener and argument array before execution so
			// that doInBackground and onPostExecute can reach them.
			if(exector== null || listener== null) {
				new NullPointerException(" either \"AccountAuthConnectionInterface\" or \"ConnectionResultListener\""
						+" are null.");
			}
			mExector= exector;
			mResultListener= listener;
			mArg= params;
			return (AccountAuthConnTask) super.execute(params);
		}
		
		public final RequestExector getExector() { return mExector; }
		@SuppressWarnings("unchecked")
		public final HashMap<Integer, String> getRequestParam() {
			// Assumes the first argument is the request map. sendRequestDeviceRegistered starts
			// its task with no arguments, so only executors that never call this may be used with
			// it.
			return (HashMap<Integer, String>) mArg[0];
		}
		public final Object[] getArg() { return mArg;}
		public final MGConnectionManager.MGResponse getPrevResponse() { return mPrevResponse; }
		/**
		 * Replaces the stored response with a new one that holds only the given code; its other
		 * fields keep MGResponse's defaults.
		 */
		public void setLastResponse(String res) {
			mPrevResponse= new MGConnectionManager.MGResponse();
			mPrevResponse.code= res;
		}
		
		public final ConnectionResultListener getResultListener(){ return mResultListener; }

		@SuppressWarnings("unchecked")
		@Override
		protected AccountAuthResponseData doInBackground(Object... params) {
			// パラメータなしで実行されるリクエストもある
			HashMap<Integer, String> arg = (params!= null && params.length> 0)? (HashMap<Integer, String>)params[0]: null;
			// Runs on the worker thread. A null from OnConnect (the base class always returns
			// null) becomes an empty response, so the log line and onPostExecute can always read
			// mMGResponse.
			AccountAuthResponseData result= mExector.OnConnect(arg);
			if(result== null) {
				result= new AccountAuthResponseData((String)null, null);
			}
			Log.d("PUBLIS", LOGTAG+ ">>>result.code:" + result.mMGResponse.code);
			// Recorded so that getPrevResponse can show what this run received.
			mPrevResponse= result.mMGResponse;
			return result;
		}

		@Override
		protected void onPostExecute(AccountAuthResponseData result) {
			// A session timeout does not reach OnResultConnection. The listener hears about it
			// only later, through OnRetry, after recreateUserSession has re-authenticated with the
			// stored credentials and this same task as the one to repeat.
			if(result.mMGResponse.httpResCode== MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT) {
				// ユーザーセッションを作り直してリトライ
				recreateUserSession(this);
			}
			else {
				// Runs on the UI thread, so OnResultConnection implementations must not do network
				// work.
				mExector.OnResultConnection(this, result);	
			}
		}		
	}
	
	/**
	 * Extended data aside from base reply data (response code etc..)
	 */
	private class AccountAuthResponseData {
		/**
		 * Server response with the int code already filled in by connectHttpPost.
		 */
		public final MGConnectionManager.MGResponse mMGResponse;
		/**
		 * Request-specific payload handed to the listener as its data argument, such as
		 * RegisterResponseData, CreateResponseData, ListDevicesResponseData or the target device
		 * ID string.
		 */
		public final Object mExtraData;
		/**
		 * A null res leaves the code at MGResponse's default; doInBackground relies on this
		 * constructor to build a placeholder response.
		 */
		public AccountAuthResponseData(String res, Object extaData) {
			mMGResponse= new MGConnectionManager.MGResponse();
			if(res!=null) {
				mMGResponse.code= res;
			}
			mExtraData= extaData;
		}
		public AccountAuthResponseData(MGConnectionManager.MGResponse res, Object extaData) {
			mMGResponse= res;
			mExtraData= extaData;
		}
	}
	
	/**
	 * Called on the UI thread after a request or retry ends. It is also called at once, on the
	 * calling thread, for the busy (-998) and system-error replies.
	 */
	public interface ConnectionResultListener {
		/**
		 * @param statusCode
		 * @param httpResCode
		 * @param data extra data ex)register respose data, ex)account information.
		 */
		public void onConnectionResult(String statusCode, int httpResCode, Object data);
	}
	
	/**
	 * Result of create: mToken is set only when sendmail was false, the code was OK or 101, and
	 * decoding succeeded; otherwise it is null.
	 */
	public class CreateResponseData {
		final String mMail;
		final String mToken;
		
		public CreateResponseData(String mail, String token){
			mMail= mail; mToken= token;
		}
	}
	
	/**
	 * Register responseData
	 * 
	 * mAccount is a mail address, a user ID or an account ID.
	 */
	public class RegisterResponseData {
		/**
		 * mAccountType follows the precedence mail (1), then user ID (2), then account ID (3).
		 * After a register whose body contains account_id, OnResultConnection rewrites mAccount to
		 * that ID and mAccountType to 3.
		 */
		String mAccount, mPassword, mErrorMsg, mStoreID;
		// mAccountの種類判別用。1-mail address, 2-userId, 3-accountId
		int mAccountType;
		/**
		 * Fields are stored as given; nulls are kept.
		 */
		public RegisterResponseData(String mail, String pass, String errMsg, String storeID, int type){
			mAccount= mail; mPassword= pass; mErrorMsg= errMsg; mStoreID= storeID;
			mAccountType= type;
		}
	}
	
	/**
	 * Built only from a successful list_devices body, with one entry per element of the JSON
	 * array, in array order.
	 */
	public class ListDevicesResponseData{
		final ArrayList<RegisteredDevice> mRegisteredDevices= new ArrayList<RegisteredDevice>();
		public class RegisteredDevice {
			String mDeviceId, mDeviceModel, mCreatedTime;
			public RegisteredDevice(String id, String model, String time) {
				mDeviceId= id; mDeviceModel= model; mCreatedTime= time;
			}
		}
		
		/**
		 * Adds one device entry at the end of the list.
		 */
		public void add(String id, String model, String time) {
			mRegisteredDevices.add(new ListDevicesResponseData.RegisteredDevice(id, model, time)); }
		
		/**
		 * Index i must lie between 0 and the number of added devices minus one.
		 */
		public final RegisteredDevice get(int i) { return mRegisteredDevices.get(i);}
	}
	
	/**
	 * UNREGISTER_DEVICE and UNREGISTER_ACCOUNT send account credentials. UNREGISTER_MANDATORILY
	 * sends only the target device ID and its signed auth token, and is used when session
	 * re-creation returns -106.
	 */
	public enum RequestUnregisterOperation {
		UNREGISTER_ACCOUNT, UNREGISTER_DEVICE, UNREGISTER_MANDATORILY;
	}
	
	/**
	 * Forced to extend and method define from the concrete class.
	 */
	private class RequestExector{
		/**
		 * Access the server.
		 * Runs on the background thread; don't touch the UI here.
		 * 
		 * @param params
		 * @return server reply data and extra data if exists.
		 */
		public AccountAuthResponseData OnConnect(HashMap<Integer, String> params){return null;}
		
		/**
		 * @param statusCode status code string from server
		 * @param httpResCode account auth response code
		 * @param prevTask previous task, run again.
		 * @param authByAccount Whether account only specify.
		 */
		public void OnRetry(String statusCode, int httpResCode, AccountAuthConnTask prevTask, boolean authByAccount) {
			// Default retry policy after session re-creation. On OK or session-exists (-110) it
			// runs the same request again and makes that the last task; any other code goes
			// straight to the listener with null data.
			ConnectionResultListener resListener= prevTask.getResultListener();
			switch(httpResCode) {
			// 正常、又は、ユーザーセッションが存在する場合はリトライ
			case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
			case HTTP_RESPONSECODE_SESSIONEXIST:
				mLastTask = new AccountAuthConnTask().execute(prevTask);
				break;
			//  上記以外は、メインＵＩへ制御を返す。
			default:
				resListener.onConnectionResult(statusCode, httpResCode, null);
				break;
			}
		}
		
		/**
		 * doInbackgroundの実行後にこのメソッドが呼ばれる
		 * 
		 * セッション再生成が必要な応答の場合はこれが呼ばれることはない
		 * @param resData Result of OnConnect()
		 */
		public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData resData) {}
		
		/**
		 * In case of session cereate error do you want to display a message dialog?
		 * @param code doesn't contains account auth response code
		 * @param serverMessage 
		 * @return
		 */
		public boolean OnHandleSessionCreateMessageDialog(int code, String serverMessage) { return true; }
	}

	/**
	 * Stores the context, device ID and account manager, then builds the endpoint URLs and loads
	 * the fallback error text. Both are final and shared by every request.
	 */
	public AccountAuthConnection(Context context, final String deviceId, final MGAccountManager accountMgr) {
		mContext= context;
		mDeviceId= deviceId;
		mAccountMgr= accountMgr;
		
		// All URLs are fixed at construction, so later changes in SLIM's base address do not
		// affect an existing instance.
		URL_ACCOUNTS_REGISTER				= SLIM.makeUrlString("accounts/register");
		URL_ACCOUNTS_CREATE					= SLIM.makeUrlString("accounts/create");
		URL_ACCOUNTS_ACTIVATE				= SLIM.makeUrlString("activate");
		URL_ACCOUNTS_DESTROY				= SLIM.makeUrlString("accounts/destroy");
		URL_ACCOUNTS_PASSWORD_RESETS		= SLIM.makeUrlString("password_resets/create");
		URL_ACCOUNTS_CHANGE_EMAIL_ADDRESS	= SLIM.makeUrlString("v1/email_reset/create");
		URL_ACCOUNTS_DEVICE_REGISTERED		= SLIM.makeUrlString("accounts/device_registered");
		URL_ACCOUNTS_LIST_DEVICES			= SLIM.makeUrlString("accounts/list_devices");
		URL_ACCOUNTS_UNREGISTER				= SLIM.makeUrlString("accounts/unregister");
		URL_ACCOUNTS_UPDATE					= SLIM.makeUrlString("accounts/update");

		// Needs a Context with resources; it is read here once instead of on the worker thread
		// later.
		mErrorMsgConnectionFailed= mContext.getResources().getString(R.string.accountauth_error_cant_connect);
	}
	
	/**
	 * Send REST request \"accounts/register\"
	 * 
	 * @param mail is account that will be registered.
	 * @param pinCode is password for account.
	 */
	public void sendRequestRegister(
			final String mail, final String pinCode, final ConnectionResultListener resultListener, final String storeID, final String strUserId, final String strAccountId	// strUserIdまたはstrAccountIdは空文字列の場合も有る
			) {
		// Mail and pinCode are only checked here; later steps treat empty or null values as
		// absent.
		if(	mail==null || pinCode==null
			|| resultListener==null
			) {
			new NullPointerException("AccountAuthConnection: sendRequestRegister():There is null argument");
		}
		// Busy check: if the last task has not finished, the listener is answered synchronously
		// with -998 and no task starts.
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		// Executor for accounts/register; its OnConnect returns a RegisterResponseData, which
		// OnResultConnection may update with the server's account_id.
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				Log.d("KINH", "AccountAuthConnection:sendRequestRegister>>RequestExector>>OnConnect(1111)");
				String url= URL_ACCOUNTS_REGISTER;
				
				// Register sends every standard device and app field: DID, DMODEL, AID, AVER,
				// HWMODEL, HWVER and OEMCODE. Email, pin, store, user ID and account ID are added
				// by make_params from the map.
				int option = 	MAKE_URL_PARAM_DID
								| MAKE_URL_PARAM_DMODEL
								| MAKE_URL_PARAM_AID
								| MAKE_URL_PARAM_AVER
								| MAKE_URL_PARAM_HWMODEL
								| MAKE_URL_PARAM_HWVER
								| MAKE_URL_PARAM_OEMCODE;
				// make_params also sets the email, pin, store, user ID and account ID bits from
				// whichever map entries exist.
				String requestParams= make_params(option, params);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				// Picks the account to report back, in the order mail, user ID, account ID. For
				// example, with mail absent and user ID "u1" the result is "u1", type 2. With none
				// present the account is null and the type falls back to 1.
				String account;
				int accountType;
				String mail = null;
				mail = params.get(AccountAuthConnection.ASYNCTASK_PARAM_MAIL);
				String userId = null;
				userId = params.get(AccountAuthConnection.ASYNCTASK_PARAM_USERID);
				String accountId = null;
				accountId = params.get(AccountAuthConnection.ASYNCTASK_PARAM_ACCOUNTID);
				if (!TextUtils.isEmpty(mail)){
					account = mail;
					accountType = 1;				
				}else if(!TextUtils.isEmpty(userId)){
					account = userId;
					accountType = 2;
				}else if(!TextUtils.isEmpty(accountId)){
					account =  accountId;
					accountType = 3;
				}else{
					account = null;
					accountType = 1; //1-mail address, 2-userId, 3-accountId
				}
				// Store ID and pin are read back from the map that was sent, so the listener sees
				// the values actually posted, including any swap done for store 17.
				String storeID = params.get(AccountAuthConnection.ASYNCTASK_PARAM_STORE);
				String pinCode = params.get(AccountAuthConnection.ASYNCTASK_PARAM_PIN);
				String errMsg= null;
				// Only -115 and -116 carry a server-written message; parseErrorMessageJson takes
				// it from the body's "default" field.
				if(isReceivedServerErrorMessage(result.httpResCode)) {
					errMsg= parseErrorMessageJson(result.body);
				}
				Log.d("KINH", "AccountAuthConnection:sendRequestRegister>>RequestExector>>OnConnect(222)account="+account+".type="+accountType+".store="+storeID);
				return new AccountAuthResponseData(result,
						new RegisterResponseData(account, pinCode, errMsg, storeID, accountType));		
			}
			
			@Override
			public void OnRetry(String statusCode, int httpResCode, AccountAuthConnTask prevTask, boolean catEmpty) {
				Log.d("PUBLIS", LOGTAG+ "IN OnRetry() - "+ statusCode);
				Log.d("KINH", "AccountAuthConnection:sendRequestRegister>>RequestExector>>OnRetry(11)response="+statusCode);
				switch(httpResCode) {
				case HTTP_RESPONSECODE_RESPONSE_105:
					Log.d("PUBLIS", LOGTAG+ "try user_session/register"
							+" with input account and pw.");
						// 最新のパラメータでセションを作成しなおす
						HashMap<Integer, String> reqParam= prevTask.getRequestParam();
						String account = null;
						// Stays -1, and account stays null, when the request map holds no mail,
						// user ID or account ID.
						int accountType = -1;
						String mail = null;
						mail = reqParam.get(AccountAuthConnection.ASYNCTASK_PARAM_MAIL);
						String userId = null;
						userId = reqParam.get(AccountAuthConnection.ASYNCTASK_PARAM_USERID);
						String accountId = null;
						accountId = reqParam.get(AccountAuthConnection.ASYNCTASK_PARAM_ACCOUNTID);
						
						if (!TextUtils.isEmpty(mail)){
							account = mail;
							accountType = 1;
						}else if(!TextUtils.isEmpty(userId)){
							account = userId;
							accountType = 2;
						}else if(!TextUtils.isEmpty(accountId)){
							account =  accountId;
							accountType = 3;
						}
						String password = reqParam.get(AccountAuthConnection.ASYNCTASK_PARAM_PIN);
						String storeID = reqParam.get(AccountAuthConnection.ASYNCTASK_PARAM_STORE);
						Log.d("KINH", "AccountAuthConnection:sendRequestRegister>>RequestExector>>OnRetry(22)response=HTTP_RESPONSECODE_RESPONSE_105>>>"+"recreateUserSession");
						// The same prevTask is passed on, so after this second auth its OnRetry
						// can run the register again.
						AccountAuthConnection.this.recreateUserSession(account, password, prevTask, storeID, accountType);
					break;
				default:
					super.OnRetry(statusCode, httpResCode, prevTask, catEmpty);
					break;
				}
				Log.d("PUBLIS", LOGTAG+ "OUT OnRetry()");
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
			
				String ACCOUNTID=null;
				String JSON=null;
				
				// A null body skips parsing, and the listener gets the RegisterResponseData
				// exactly as OnConnect built it.
				byte[] res = result.mMGResponse.body;
				// from UI thread!
				// DONT'T access server!
				if(res!=null) {
					JSON = new String(res);
					JSONTokener json=null;
					// A cheap substring test that avoids JSON parsing for bodies that cannot hold
					// the ID.
					if (!TextUtils.isEmpty(JSON) && JSON.contains("account_id")) {
						json = new JSONTokener(JSON);
						Log.d("KINH", "AccountAuthConnection:sendRequestRegister:OnResultConnection:jsonStr="+JSON);
						if (json != null) {
							JSONObject obj;
							try {
								// The cast fails if the top-level JSON value is not an object;
								// that failure, like a missing key, is caught below.
								obj = (JSONObject)json.nextValue();
								ACCOUNTID = obj.getString("account_id");			
								// accountID 挿入	
								RegisterResponseData data= (RegisterResponseData) result.mExtraData;
								// For mail or user-ID registrations the account manager gets "<old
								// account> <account_id>" separated by one space; for example,
								// "name" and "42" give "name 42". Account-ID registrations leave
								// the stored name unchanged.
								if(data.mAccountType == 1 || data.mAccountType == 2){
									String oldAccount = data.mAccount;
									mAccountMgr.setAccountName(oldAccount+" "+ACCOUNTID);
								}
								// From here on the listener sees the numeric account ID as the
								// account, of type 3.
								data.mAccount = ACCOUNTID ; //(1-mail address, 2-userId, 3-accountId)
								data.mAccountType =3; //(1-mail address, 2-userId, 3-accountId)
							} catch (JSONException | ClassCastException e) {
								Log.d("KINH", "AccountAuthConnection:sendRequestRegister:OnResultConnection:JSONException="+e.getMessage());
								e.printStackTrace();
								// no account_id read: the register data stays as sent, as for a body without it
							}
						}
					}
				}
				Log.d("KINH", "AccountAuthConnection:sendRequestRegister>>RequestExector>>AccountAuthConnTask(111).JSON="+JSON+".ACCOUNTID="+ACCOUNTID+".response="+result.mMGResponse.code);
				// The listener is called on every code, including errors, and always gets the
				// RegisterResponseData as its data.
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, result.mExtraData);
				Log.d("KINH", "AccountAuthConnection:sendRequestRegister>>RequestExector>>AccountAuthConnTask(222).JSON="+JSON+".ACCOUNTID="+ACCOUNTID+".response="+result.mMGResponse.code);
			}

			@Override
			public boolean OnHandleSessionCreateMessageDialog(int code, String serverMessage) {
				// Returning false for -103 (password mismatch) tells the account manager not to
				// show its own dialog for that code during session re-creation; other codes use
				// the default of true.
				return (code== HTTP_RESPONSECODE_PASSWORD_MISMATCH)? false: super.OnHandleSessionCreateMessageDialog(code, serverMessage);
			}
		};
		
		// Only non-empty values are stored, so make_params emits only fields the caller actually
		// supplied.
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		if(!TextUtils.isEmpty(mail)){
			params.put(ASYNCTASK_PARAM_MAIL, mail);
		}
		if(!TextUtils.isEmpty(pinCode)){
			params.put(ASYNCTASK_PARAM_PIN, pinCode);
		}
		if(!TextUtils.isEmpty(storeID)){
			params.put(ASYNCTASK_PARAM_STORE, storeID);
		}
		if(!TextUtils.isEmpty(strUserId)){
			params.put(ASYNCTASK_PARAM_USERID, strUserId);
		}
		if(!TextUtils.isEmpty(strAccountId)){
			params.put(ASYNCTASK_PARAM_ACCOUNTID, strAccountId);
		}
		// ストアID 17 の時は、MAILとUSERIDを入れ替えて登録する
		if(!TextUtils.isEmpty(storeID) && (storeID.compareToIgnoreCase(String.valueOf(AccountAuthActivity.UNEXT_STORE))==0) ){
			// For store 17 the two fields swap roles. With both mail M and user ID U given, USERID
			// is sent as M and MAIL as U. With only mail M given, both USERID and MAIL hold M.
			if(!TextUtils.isEmpty(mail)){
				params.put(ASYNCTASK_PARAM_USERID, mail);
			}
			if(!TextUtils.isEmpty(strUserId)){
				params.put(ASYNCTASK_PARAM_MAIL, strUserId);
			}
		}
		// The new task becomes the last task, so further requests are refused until it and any
		// retries it starts have finished.
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);
	}
	
	public void sendRequestCreate(final String mail, final boolean sendmail,
			final ConnectionResultListener resultListener) {
		// Convenience overload without the optional profile fields.
		sendRequestCreate(mail, sendmail, resultListener, null);
	};
	
	/**
	 * Starts accounts/create. When sendmail is false, a successful reply carries an encrypted
	 * token, which OnConnect decodes on the worker thread.
	 */
	public void sendRequestCreate(final String mail, final boolean sendmail,
			final ConnectionResultListener resultListener,SparseArray<String> OptionParam) {
		if(	mail==null
			|| resultListener==null
			) {
			new NullPointerException("AccountAuthConnection: sendRequestCreate():There is null argument");
		}
		
		// Busy check, as in every request method except the device list: a -998 reply goes out at
		// once and no task starts.
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				Log.d("PUBLIS", LOGTAG+ "IN sendRequestCreate.OnConnect()");
				String url= URL_ACCOUNTS_CREATE;
				// Same standard device and app field set as register.
				int option= 	MAKE_URL_PARAM_DID
								| MAKE_URL_PARAM_DMODEL
								| MAKE_URL_PARAM_AID
								| MAKE_URL_PARAM_AVER
								| MAKE_URL_PARAM_HWMODEL
								| MAKE_URL_PARAM_HWVER
								| MAKE_URL_PARAM_OEMCODE;
				
				// Always "true" or "false", because the outer method always puts it into the map.
				String sendmail = params.get(ASYNCTASK_PARAM_SENDMAIL);
				String mail = params.get(ASYNCTASK_PARAM_MAIL);
				String requestParams= make_params(option, params);
				MGConnectionManager.MGResponse res= connectHttpPost(url, requestParams);
				String token= null;
				// The body is a token only when the caller asked the server not to send mail and
				// the code is OK or 101; in other cases the token stays null.
				if(sendmail.equals("false")
					&& (res.httpResCode==MGConnectionManager.MGV_HTTP_RESPONSECODE_OK || res.httpResCode==AccountAuthConnection.HTTP_RESPONSECODE_SENT_MAIL_TO_SPECIFIED_ADDRESS)) {
					/* response.body binaly to string */
					Log.d("PUBLIS", LOGTAG+ "start decrypting body...");
					// The body goes through NativeMethods.Base64Decode with the device ID bytes,
					// then NativeMethods.RC4Decrypt keyed with the device ID followed directly by
					// the mail address; a null result leaves the token null.
					byte[] normalStr= NativeMethods.Base64Decode(res.body, mDeviceId.getBytes());
					String dp= new String(mDeviceId+ mail);
					byte[] decoded= NativeMethods.RC4Decrypt(normalStr, dp.getBytes());
					if(decoded!=null) { token= new String(decoded); }
				}
				Log.d("PUBLIS", LOGTAG+ "OUT sendRequestCreate.OnConnect()");
				return new AccountAuthResponseData(res, new AccountAuthConnection.CreateResponseData(mail, token));
			}
			
			@Override
			public void OnRetry(String statusCode, int httpResCdoe, AccountAuthConnTask prevTask, boolean authByAccount) {
				HashMap<Integer, String> params= prevTask.getRequestParam();
				if(params.get(ASYNCTASK_PARAM_SENDMAIL).equals("true")) {
					super.OnRetry(statusCode, httpResCdoe, prevTask, authByAccount);
				}
				else if(httpResCdoe==AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED
						|| httpResCdoe== MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
					mLastTask = new AccountAuthConnTask().execute(prevTask);
				}
				else {
					super.OnRetry(statusCode, httpResCdoe, prevTask, authByAccount);
				}
			}

			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				// from UI thread!
				// DONT'T access server!
				MGConnectionManager.MGResponse prevRes= caller.getPrevResponse();
				if(prevRes.httpResCode== MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT) {
					// 再リトライ
					mLastTask = new AccountAuthConnTask().execute(caller);
				}
				else {
					// UI thread: the listener gets the code and a CreateResponseData holding the
					// mail and the token, which may be null.
					caller.getResultListener().onConnectionResult(
							result.mMGResponse.code, result.mMGResponse.httpResCode, result.mExtraData);	
				}
			}

			@Override
			public boolean OnHandleSessionCreateMessageDialog(int code, String serverMessage) {
				// Suppresses the account manager's dialog for -101 (not activated) during session
				// re-creation on a create request.
				return (code== HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED)? false: super.OnHandleSessionCreateMessageDialog(code, serverMessage);
			}
		};
		
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		// Mail is stored even when null. make_params then sees no value and adds no email field.
		params.put(ASYNCTASK_PARAM_MAIL, mail);
		params.put(ASYNCTASK_PARAM_SENDMAIL, sendmail? "true": "false");
		// Optional profile values are read from SparseArray keys 0 (sex), 1 (birthday) and 2
		// (receive mail). Each is copied only when present and is appended unencoded by
		// make_params as SEX, BIRTHDAY or RECEIVE_EMAIL.
		if(OptionParam!=null){
			String param = OptionParam.get(OPTION_PARAM_SEX);
			if(param!=null){
				params.put(ASYNCTASK_PARAM_SEX, param);
			}
			param = OptionParam.get(OPTION_PARAM_BIRTHDAY);
			if(param!=null){
				params.put(ASYNCTASK_PARAM_BIRTHDAY, param);
			}
			param = OptionParam.get(OPTION_PARAM_RECEIVEMAIL);
			if(param!=null){
				params.put(ASYNCTASK_PARAM_RECEIVEMAIL, param);
			}
		}
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);
	}
	
	/**
	 * Make REST request 
	 *  \"accounts/activate\"
	 * @param mail
	 * @param userID
	 * @param accountID
	 * @param storeID
	 * @param pinCode
	 * @param pinCode2
	 * @param token
	 * @param resultListener
	 */
	public void sendRequestActivate(
				final String mail, final String userID, final String accountID, 
				final String storeID, 
				final String pinCode, final String pinCode2, final String token,
				final ConnectionResultListener resultListener) {
		
		// At least one of mail, user ID or account ID must be given, along with store ID, both
		// pins, token and a listener.
		if( (mail==null && userID==null && accountID==null)	// MAIL, USERID, ACCOUNTIDの少なくとも一つは与えられる事
			|| storeID==null
			|| pinCode==null
			|| pinCode2==null
			|| token==null
			|| resultListener==null
				) {
			new NullPointerException("AccountAuthConnection: sendRequestActivate():There is null argument");
		}
		
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				// Option 0 adds no standard device fields; make_params still adds pin from the map
				// and appends PIN2.
				String requestParams= make_params(0, params);
				String token= params.get(ASYNCTASK_PARAM_TOKEN);
				// The token goes into the path instead of the body; for example, token "abc" posts
				// to URL_ACCOUNTS_ACTIVATE + "/abc".
				String url= URL_ACCOUNTS_ACTIVATE+ "/"+ token;
				String errMsg= null;
				
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				if(isReceivedServerErrorMessage(result.httpResCode)) {
					errMsg= parseErrorMessageJson(result.body);
				}
				String account;
				int accountType;
				// The reported account uses the outer method's arguments, in the order mail, user
				// ID, account ID; none of them is sent to the server.
				if(!TextUtils.isEmpty(mail)){
					account = mail;
					accountType=1; //1-mail address, 2-userId, 3-accountId
				}else if(!TextUtils.isEmpty(userID)){
					account = userID;
					accountType=2;
				}else if(!TextUtils.isEmpty(accountID)){
					account = accountID;
					accountType=3;
				}else{ 
					account =  null;
					accountType=1;
				}
				return new AccountAuthResponseData(result,
						new RegisterResponseData(account, pinCode, errMsg, storeID, accountType));
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				// from UI thread!
				// DONT'T access server!
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, result.mExtraData);
			}
		};
		
		// The map holds only the two pins and the token. Store ID and the account identifiers are
		// only echoed back to the listener in RegisterResponseData.
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		params.put(ASYNCTASK_PARAM_PIN, pinCode);
		params.put(ASYNCTASK_PARAM_PIN2, pinCode2);
		params.put(ASYNCTASK_PARAM_TOKEN, token);
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);
	}
	
	/**
	 *  Make REST request 
	 *  \"accounts/destroy\"
	 * @param userId
	 * @param pinCode
	 * @param resultListener
	 */
	public void sendRequestDestroy(final String userId, final String pinCode, final ConnectionResultListener resultListener) {
		
		// A null listener is not answered; every later step calls it.
		if(resultListener==null) {
			new NullPointerException("AccountAuthConnection: sendRequestDestroy():listener is null");
		}
		
		// Missing credentials are reported synchronously as a system error, and no request is
		// sent.
		if(userId==null || pinCode== null) {
			callbackAsSystemError(resultListener);
			return;
		}
		
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_DESTROY;
				// Sends DID, AID and AVER plus the email and pin taken from the map.
				String requestParams= make_params(MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, params);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				return new AccountAuthResponseData(result, null);		
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				// Destroy reports only the codes; its data argument is always null.
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, null);
			}
		};
		
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		params.put(ASYNCTASK_PARAM_PIN, pinCode);			
		// The user ID goes under the mail key, so it is posted as the email field.
		params.put(ASYNCTASK_PARAM_MAIL, userId);			
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);	
	}
	
	/**
	 * Asks the server to start a password reset for the given account.
	 */
	public void sendRequestQueryPassword(final String userId, final ConnectionResultListener resultListener) {
		
		if(	userId==null
			|| resultListener==null
			) {
			new NullPointerException("AccountAuthConnection: sendRequestQueryPassword(): There is null argument");
		}
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_PASSWORD_RESETS;
				// The account is sent as the email field, along with DID, AID and AVER; no pin is
				// included.
				String requestParams= make_params(MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, params);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				return new AccountAuthResponseData(result, null);		
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, null);
			}
		};
		
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		// Under the mail key, so make_params posts it as the email field.
		params.put(ASYNCTASK_PARAM_MAIL, userId);			
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);	
	}
	
	/**
	 * Asks the server to change the account's email address to the given value.
	 */
	public void sendRequestChangeAccountEmailAddress(final String userId, final ConnectionResultListener resultListener) {
		
		if(	userId==null
			|| resultListener==null
			) {
			new NullPointerException("AccountAuthConnection: sendRequestChangeAccountEmailAddress(): There is null argument");
		}
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_CHANGE_EMAIL_ADDRESS;
				String requestParams= make_params(MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, params);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				return new AccountAuthResponseData(result, null);	
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, null);
			}
		};
		
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		// Stored under NEW_MAIL, which make_params URL-encodes and appends as NEW_EMAIL rather
		// than the standard email field.
		params.put(ASYNCTASK_PARAM_NEW_MAIL, userId);			
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);
	}
	
	/**
	 * Asks the server about the device registration state; the request carries only device and app
	 * fields.
	 */
	public void sendRequestDeviceRegistered(final ConnectionResultListener resultListener) {
		
		if(	resultListener==null
			) {
			new NullPointerException("AccountAuthConnection: sendRequestDeviceRegistered(): There is null argument");
		}
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_DEVICE_REGISTERED;
				// A null map makes make_params use an empty one, so only DID, AID and AVER are
				// sent.
				String requestParams= make_params(MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, null);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				return new AccountAuthResponseData(result, null);	
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, null);		
			}
		};
		
		// Started with a null argument array, so doInBackground passes a null map to OnConnect.
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, (Object[]) null);	
	}
	
	/**
	 * Skips the busy check and does not update mLastTask, so it can run while another request is
	 * in progress. storeID must be non-null because it is compared with equals below.
	 */
	public void sendRequestListDevices(final String userID,final String pinCode, final int accounttype, final String storeID,
									final ConnectionResultListener resultListener) {		

		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_LIST_DEVICES;
				String requestParams= make_params(MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, params);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				return new AccountAuthResponseData(result, null);	
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				// A missing response or body is reported as code null with -1.
				if( result!= null
					&& result.mMGResponse!= null
					&& result.mMGResponse.body!= null) {
					// The body is parsed only when the string code equals the OK string; other
					// codes go to the listener with null data.
					if(result.mMGResponse.code.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_OK)) {
						JSONTokener json= new JSONTokener(new String(result.mMGResponse.body));
						ListDevicesResponseData data= new ListDevicesResponseData();
						try {
							// Expects a top-level JSON array of objects, each with device_id,
							// device_model and created_at. A missing key or a non-array value
							// makes data null, but the OK code is still reported.
							JSONArray ary= (JSONArray) json.nextValue();
							for(int i= 0; i< ary.length(); i++) {
								JSONObject obj= ary.getJSONObject(i);
								String id= obj.getString("device_id");
								String model= obj.getString("device_model");
								String key= "created_at";
								data.add(id, model, obj.getString(key));
							}
						} catch(JSONException e) {
							data= null;	// invalid json
						}
						catch(ClassCastException e) {
							Log.e("PUBLIS", LOGTAG+ "#sendRequestListDevices()#OnResultConnection"
									+" Cannot cast to JSONArray");
							data= null;
						}
						caller.getResultListener().onConnectionResult(
								result.mMGResponse.code, result.mMGResponse.httpResCode, data);				
					}
					else {
						caller.getResultListener().onConnectionResult(
								result.mMGResponse.code, result.mMGResponse.httpResCode, null);			
					}
				}
				else {	// unknown error
					caller.getResultListener().onConnectionResult(
							null, -1, null);
				}
			}
		};
		
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		params.put(ASYNCTASK_PARAM_PIN, pinCode);	
		// Store 1 sends the ID as email and store 17 as user ID. Any other store sends neither,
		// only the pin and the store ID.
		if (storeID.equals(String.valueOf(AccountAuthActivity.TOSHIBA_STORE))){// ストアID 1 はMAILで指定
			params.put(ASYNCTASK_PARAM_MAIL, userID);			
		}else if(storeID.equals(String.valueOf(AccountAuthActivity.UNEXT_STORE))){// ストアID 17 はUSERIDで指定
			params.put(ASYNCTASK_PARAM_USERID, userID);			
		}
		params.put(ASYNCTASK_PARAM_STORE, storeID);
		new AccountAuthConnTask().execute(intf, resultListener, params);// mLastTaskには保持しない
	}
	
	/** Account must be specified from out of the method.
	 * 
	 * @param account account of the owner
	 * @param pinCode password of the account
	 * @param targetDID target device ID will be unregistered.
	 * @param resultListener
	 * @param ope
	 * @param accountType who will be unregisterd?
	 * @param storeID who unregisters?
	 */
	public void sendRequestUnregister(final String account, final String pinCode, final String targetDID,
			final ConnectionResultListener resultListener, final RequestUnregisterOperation ope, 
			final int accountType, final String storeID) {
		
		// Only targetDID and the listener are checked. Account, pin and store may be null, as in
		// the forced unregister started from recreateUserSession.
		if(targetDID== null
				|| resultListener== null) {
			new NullPointerException("AccountAuthConnection: sendRequestUnregister(): There is null argument");
		}
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		// Logs the account type, store ID and account passed in.
		Log.d("KINH", "AccountAuthConnection>>>sendRequestUnregister>>accounType="+accountType+".storeID="+storeID+".account="+account);
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_UNREGISTER;				
				String requestParams= make_params(MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, params);
				// The target device ID is passed on as extra data, so the listener learns which
				// device the result concerns.
				String targetDID= params.get(ASYNCTASK_PARAM_TARGETDID);
				MGConnectionManager.MGResponse result= connectHttpPost(url, requestParams);
				return new AccountAuthResponseData(result, targetDID);
			}
			
			@Override
			public void OnRetry(String statusCode, int httpResCode, AccountAuthConnTask prevTask, boolean catEmpty) {
				HashMap<Integer, String> params= prevTask.getRequestParam();
				// Wraps the code from re-authentication in a response object, so
				// OnResultConnection can report it as if the server had sent it.
				MGConnectionManager.MGResponse mgres= new MGConnectionManager.MGResponse();
				mgres.code= statusCode;
				mgres.httpResCode= httpResCode;
				String targetDID= params.get(ASYNCTASK_PARAM_TARGETDID);
				switch(httpResCode) {
				case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
				case HTTP_RESPONSECODE_SESSIONEXIST:
					Log.d("PUBLIS", LOGTAG+ "retry accounts/unregister");
					if(ope== RequestUnregisterOperation.UNREGISTER_DEVICE) {
						mLastTask = new AccountAuthConnTask().execute(prevTask);
					}
					else if(!catEmpty) {
						OnResultConnection(prevTask, new AccountAuthResponseData(mgres, targetDID));
					}
					else {
						Log.d("PUBLIS", LOGTAG+ "retry!");
						mLastTask = new AccountAuthConnTask().execute(prevTask);
					}
					break;
				default:
					OnResultConnection(prevTask, new AccountAuthResponseData(mgres, targetDID));
					break;
				}
				Log.d("PUBLIS", LOGTAG+ "OUT RequestUnregister.OnRetry()"+ ":" +statusCode);
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, result.mExtraData);
				}
		};
		
		HashMap<Integer, String> params= new HashMap<Integer, String>();
		// The credential-based operations send the target device, pin and store, plus the account
		// under a key chosen by account type and store.
		if(ope==RequestUnregisterOperation.UNREGISTER_DEVICE || ope== RequestUnregisterOperation.UNREGISTER_ACCOUNT) {
			params.put(ASYNCTASK_PARAM_TARGETDID, targetDID);	
			params.put(ASYNCTASK_PARAM_PIN, pinCode);
			params.put(ASYNCTASK_PARAM_STORE, storeID);	
			// Type 3 sends the account as account ID. Other types send it as email, and for store
			// 17 also as user ID; for example, type 2 with store 17 and account "u1" posts both
			// fields as "u1".
			if(accountType==3){
				params.put(ASYNCTASK_PARAM_ACCOUNTID, account);
			}else{
				if(!TextUtils.isEmpty(storeID)){
					if( storeID.compareTo(String.valueOf(AccountAuthActivity.TOSHIBA_STORE))==0){
						params.put(ASYNCTASK_PARAM_MAIL, account);
					}else if(storeID.compareTo(String.valueOf(AccountAuthActivity.UNEXT_STORE))==0){
						params.put(ASYNCTASK_PARAM_MAIL, account);
						params.put(ASYNCTASK_PARAM_USERID, account);
					}else{//other									
						params.put(ASYNCTASK_PARAM_MAIL, account);
					}
				}else{//accoutType is not 3 and no store ID
					params.put(ASYNCTASK_PARAM_MAIL, account);
				}
			}
		}
		else if(ope== RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
			// The forced operation sends no account or pin. It sends the target device ID and, as
			// auth_token, the hex string of the bytes NativeMethods.signSHA1 returns for that ID;
			// a null result is reported as a system error without any request.
			byte[] result= NativeMethods.signSHA1(targetDID.getBytes());
			if(result== null) {
				callbackAsSystemError(resultListener);
				return;
			}
			String signed= MDUtils.convertByteArrayToHexString(result);
			params.put(ASYNCTASK_PARAM_TARGETDID, targetDID);
			params.put(ASYNCTASK_PARAM_AUTH_TOKEN, signed);
		}
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);
	}
	/**
	 * Posts the caller's map unchanged, with only AID and AVER as standard fields, so the keys
	 * must be ASYNCTASK_PARAM values that make_params understands.
	 */
	public void sendRequestUpdate(HashMap<Integer, String> params,
			final ConnectionResultListener resultListener) {
		if(params== null || resultListener== null) {
			new NullPointerException("AccountAuthConnection: sendRequestUpdate): There is null argument");
		}
		
		if(!isFinishedLastTask()) {
			callbackAsErrorRunningAnotherRequest(resultListener);
			return;
		}
		
		RequestExector intf= new RequestExector(){
			@Override
			public AccountAuthResponseData OnConnect(HashMap<Integer, String> params) {
				String url= URL_ACCOUNTS_UPDATE;
				String reqParam= make_params(MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER, params);
				MGConnectionManager.MGResponse result= connectHttpPost(url, reqParam);
				return new AccountAuthResponseData(result, null);		
			}
			
			@Override
			public void OnResultConnection(AccountAuthConnTask caller, AccountAuthResponseData result) {
				caller.getResultListener().onConnectionResult(
						result.mMGResponse.code, result.mMGResponse.httpResCode, result.mExtraData);	
			}
		};
		
		// The caller's map object becomes the task argument and is reused as is on any retry.
		mLastTask = new AccountAuthConnTask().execute(intf, resultListener, params);
	}
	
	/**
	 * 
	 * @param caller isn't null.
	 */
	private void recreateUserSession(final AccountAuthConnTask caller) {
		// Re-authenticates with the account, password, store and account type held by
		// MGAccountManager; the type value is converted through Integer.valueOf before being
		// passed on.
		recreateUserSession(	mAccountMgr.getAccount(), mAccountMgr.getPassword(), caller, mAccountMgr.getStore(),
								(Integer.valueOf(mAccountMgr.getAccountType())).intValue());
	}
	
	private void recreateUserSession(final String Account, final String pinCode,
									 final AccountAuthConnTask caller, final String storeID, final int accountType) {
		
		if(	pinCode==null
			) {
			// Only pinCode is checked; a null Account is allowed, and it makes OnRetry's last
			// argument false.
			new NullPointerException("AccountAuthConnection: recreateUserSession():password must be NOT null.");
		}
		
		// auth reports through OnAuth. Its code decides whether the original request runs again,
		// is reported as failed, or first needs a forced device unregister.
		mAccountMgr.auth(Account, pinCode, new MGAccountManager.AccountManagerAuthListener() {
			@Override
			public void OnAuth(boolean result, int code, String message) {
				Log.d("PUBLIS", LOGTAG+ "IN OnAuth() : "+message);
												
				// The one-argument overload passes the timed-out task itself, so caller is null
				// only if a caller supplies null.
				if(caller==null) {
					Log.d("PUBLIS", LOGTAG+ "lastTask is null.");
				}
				else {
					final RequestExector exector= caller.getExector();
					switch(code) {
					case MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE:
					case MGConnectionManager.MGV_HTTP_RESPONSECODE_INPUTPIN:
					case HTTP_RESPONSECODE_ACCOUNT_LOCK:
						// These outcomes cannot be fixed by retrying, so OnRetry gets -999/"-1".
						// Under the base policy that code goes straight to the listener; the
						// unregister override also just reports it.
						exector.OnRetry(HTTP_RESPONSECODE_STRING_ERROR_SESSIONCREATE, HTTP_RESPONSECODE_ERROR_SESSIONCREATE, caller, (Account!=null));
						break;
					case HTTP_RESPONSECODE_RESPONSE_105:						
					{
						// 端末の登録を強制解除してからリトライ
						Handler handler= new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Forcibly unregisters this device. Its outcome is turned into the
								// original request's retry: OK passes OK to OnRetry, which runs
								// the request again, and any other outcome passes a system error,
								// which is reported to the listener.
								sendRequestUnregister(null, null, mDeviceId, new ConnectionResultListener() {
									@Override
									public void onConnectionResult(String statusCode, int httpResCode, Object data) {
										switch(httpResCode) {
										case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
											exector.OnRetry(statusCode, httpResCode, caller, false);
											break;
										default:
											exector.OnRetry(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR, MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR, caller, false);
											break;
										}
									}
								}, RequestUnregisterOperation.UNREGISTER_MANDATORILY, -1, null);
							}					
						});
					}
						break;
					default:
						// Any other code, including OK, goes to OnRetry with the auth message as
						// the status string; under the base policy only OK and -110 run the
						// request again.
						exector.OnRetry(message, code, caller, (Account!=null));
					}
					// Runs after OnRetry has been called; it replaces the old task's stored
					// response with one holding only the auth message.
					caller.setLastResponse(message);
					Log.d("PUBLIS", LOGTAG+ "OUT OnAuth()");
				}
			}
			
			@Override
			public boolean showErrorDialog(int code, String serverMessage) {
				// Lets each request's executor decide whether the account manager shows its own
				// error dialog; register suppresses it for -103 and create for -101.
				return caller.getExector().OnHandleSessionCreateMessageDialog(code, serverMessage);
			}
		}, storeID, accountType);
	}
	
	/**
	 * 
	 * @return true if there is no last task or it has finished.
	 */
	private boolean isFinishedLastTask() {
		// True when no task has run yet or the last one has reached FINISHED. A task that is
		// pending or running blocks new requests.
		return mLastTask== null || mLastTask.getStatus()== AsyncTask.Status.FINISHED;
	}
	
	/**
	 * The server sends the original error message to each specific error.
	 * 
	 * @param httpResCode http state (Account error code)
	 * @return true if the server sends its own error message for the code.
	 */
	private boolean isReceivedServerErrorMessage(int httpResCode) {
		// Only -115 and -116 have a server-written message in the body; every other code returns
		// false.
		switch(httpResCode) {
		case AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_ACCOUNTS_CHANGE:
		case AccountAuthConnection.HTTP_RESPONSECODE_SPECIFIED_UNEXPECTED_STRING_CODE:
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param listener ConnectionResultListener
	 */
	private void callbackAsErrorRunningAnotherRequest(ConnectionResultListener listener) {
		// Called synchronously on the requesting thread, with "-2" and -998 and no data.
		listener.onConnectionResult(AccountAuthConnection.HTTP_RESPONSECODE_STRING_ERROR_RUNNING_ANOTHER_REQUEST,
				AccountAuthConnection.HTTP_RESPONSECODE_ERROR_RUNNING_ANOTHER_REQUEST, null);
	}
	
	private void callbackAsSystemError(ConnectionResultListener listener) {
		// Reports MGConnectionManager's system-error string and int code with no data; destroy and
		// the forced unregister use it when they cannot build a request.
		listener.onConnectionResult(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR, MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR, null);
	}	
	
	private MGConnectionManager.MGResponse connectHttpPost(final String url, final String reqParam) {	
		Log.d("PUBLIS", LOGTAG+ "url:"+ url);
		Log.d("KINH", "AccountAuthConnection: "+".connectHttpPost()=>url:"+ url);
		
		// A null reply from the wrapper becomes an empty response, so code mapping and callers
		// never see null.
		MGConnectionManager.MGResponse result= MGConnectionManager.connectHttpPostWrapper(url, reqParam, true, false,
				0, 0L);
		if(result== null) {
			result= new MGConnectionManager.MGResponse();
		}
		// Overwrites httpResCode with the account-specific mapping of the string code, so every
		// executor switches on this class's codes.
		result.httpResCode= getAccountAuthResponseCode(result.code, url);
		Log.d("PUBLIS", LOGTAG+ "modified code:"+ Integer.toString(result.httpResCode));
		return result;
	}

	/**
	 * マスターコードをAccountAuth用のコードに変換する
	 * 
	 * @param masterCode response code string from server
	 * @param url request URL
	 * @return account auth response code
	 */
	public static int getAccountAuthResponseCode(String masterCode, String url) {
		// A null code is passed to MGConnectionManager's generic mapping.
		if(masterCode== null) {
			return MGConnectionManager.getResponseStateByCode(masterCode);
		}
		// 認証URLの場合
		if(url.equals(MGConnectionManager.MGCM_URL_AUTH)) {
			// This check comes first, so on the auth URL "001" means not activated (-101) instead
			// of mail sent, and "110" maps to -110.
			if(masterCode.equals(HTTP_RESPONSECODE_STRING_ACCOUNT_NOT_ACTIVATED)) {
				return AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED;
			}
			if(masterCode.equals(HTTP_RESPONSECODE_STRING_SESSIONEXIST)) {
				return AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST;
			}
		}
		
		// common http response modified
		if(masterCode.equals(HTTP_RESPONSECODE_STRING_SENT_MAIL_TO_SPECIFIED_ADDRESS)) {
			// The shared "001" reaches here on every URL other than the auth URL.
			return AccountAuthConnection.HTTP_RESPONSECODE_SENT_MAIL_TO_SPECIFIED_ADDRESS;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_INCORRECT_AVER)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_INCORRECT_AVER;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_PASSWORD_MISMATCH)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_PASSWORD_MISMATCH;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_ACCOUNT_LOCK)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_LOCK;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_ALREADY_USED_SPECIFIED_EMAIL)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_ALREADY_USED_SPECIFIED_EMAIL;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_RESPONSE_105)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_105;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_PASSWORD_TOO_SHORT)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_PASSWORD_TOO_SHORT;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_RESPONSE_107)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_DEVICE_ALREADY_REGISTERED)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_DEVICE_ALREADY_REGISTERED;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_EMAIL_INVITATION_EXPIRED)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_EMAIL_INVITATION_EXPIRED;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_REACHED_MAX_NUM_USERS)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_USERS;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_REACHED_MAX_NUM_CHANGES)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_CHANGES;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_REQUEST_NOT_USING_HTTPS)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_REQUEST_NOT_USING_HTTPS;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_REACHED_MAX_NUM_ACCOUNTS_CHANGE)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_REACHED_MAX_NUM_ACCOUNTS_CHANGE;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_SPECIFIED_UNEXPECTED_STRING_CODE)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_SPECIFIED_UNEXPECTED_STRING_CODE;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_CANNOT_CONNECT_TO_EXTERNAL_SERVER)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_CANNOT_CONNECT_TO_EXTERNAL_SERVER;
		}
		else if(masterCode.equals(HTTP_RESPONSECODE_STRING_REJECT_BY_EXTERNAL_SERVER)) {
			return AccountAuthConnection.HTTP_RESPONSECODE_REJECT_BY_EXTERNAL_SERVER;
		}
		else {
			// Codes not listed here, including "110" on other URLs, fall back to
			// MGConnectionManager's generic mapping.
			Log.d("PUBLIS","AccountAuthConnection:"+ "default response handler");
			return MGConnectionManager.getResponseStateByCode(masterCode);
		}
	}
	
	/**
	 * パラメータの文字列を生成
	 * @param option defined MAKE_URL_PARAM_xxx values
	 * @param customParams ASYNCTASK_PARAM_xxx values
	 * @return formated string to request.
	 */
	private String make_params(int option, HashMap<Integer, String> customParams) {
		// A null map counts as empty, which is what the device-registered request relies on.
		if(customParams== null) customParams= new HashMap<Integer, String>();
		StringBuilder finalParam= new StringBuilder();
		// Each standard identity value that is present switches on its option bit, so
		// GeneralWebApiParamCreater includes only fields the map actually supplies.
		String account= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_MAIL);
		if(account!= null) option|= GeneralWebApiParamCreater.MAKE_URL_PARAM_EMAIL;
		String pin1= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_PIN);
		if(pin1!= null) option|= GeneralWebApiParamCreater.MAKE_URL_PARAM_PIN;
		String storeID = customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_STORE);
		if(storeID!= null) option|= MAKE_URL_PARAM_STORE;

		String strUserId = customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_USERID);
		if(strUserId!= null) option|= MAKE_URL_PARAM_USERID;
		
		String strAccountId = customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_ACCOUNTID);
		if(strAccountId!= null) option|= MAKE_URL_PARAM_ACCOUNTID;
		
		// GeneralWebApiParamCreater builds the standard part from the option bits and the given
		// values; everything appended below follows it as "&NAME=value".
		finalParam.append(GeneralWebApiParamCreater.makeParam(option, mContext,
				"TSBA01A", "1.3.5",  
				mDeviceId, pin1, account, storeID, strUserId,strAccountId, null));
		// NEW_EMAIL, PIN2 and TARGET_DID are URL-encoded as UTF-8; for example, PIN2 "a b" appends
		// "&PIN2=a+b". If encoding fails, the field is left out with only a warning log.
		String mail= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_NEW_MAIL);
		if(mail!= null) {
			String enc;
			try {
				enc = URLEncoder.encode(mail, "UTF-8");
				finalParam.append("&NEW_EMAIL=").append(enc);
			} catch (UnsupportedEncodingException e) {
				Log.w("PUBLIS", LOGTAG+ "ASYNCTASK_PARAM_NEW_MAIL-"+ e.getClass().getName());
			}
		}
		String pin2= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_PIN2);
		if(pin2!= null) {
			String enc;
			try {
				enc = URLEncoder.encode(pin2, "UTF-8");
				finalParam.append("&PIN2=").append(enc);
			} catch (UnsupportedEncodingException e) {
				Log.w("PUBLIS", LOGTAG+ "ASYNCTASK_PARAM_PIN2-"+ e.getClass().getName());
			}
		}
		String targetDID= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_TARGETDID);
		if(targetDID!= null) {
			String enc;
			try {
				enc = URLEncoder.encode(targetDID, "UTF-8");
				finalParam.append("&TARGET_DID=").append(enc);
			} catch (UnsupportedEncodingException e) {
				Log.w("PUBLIS", LOGTAG+ "ASYNCTASK_PARAM_TARGETDID-"+ e.getClass().getName());
			}
		}
		// sendmail, auth_token, SEX, BIRTHDAY and RECEIVE_EMAIL are appended without encoding, so
		// their values must already be safe for a query string.
		String sendmail= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_SENDMAIL);
		if(sendmail!= null) finalParam.append("&sendmail=").append(sendmail);
		String auth_token= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_AUTH_TOKEN);
		if(auth_token!= null) finalParam.append("&auth_token=").append(auth_token);
		String sex= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_SEX);
		if(sex!= null) finalParam.append("&SEX=").append(sex);
		String birthday= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_BIRTHDAY);
		if(birthday!= null) finalParam.append("&BIRTHDAY=").append(birthday);
		String receivemail= customParams.get(AccountAuthConnection.ASYNCTASK_PARAM_RECEIVEMAIL);
		if(receivemail!= null) finalParam.append("&RECEIVE_EMAIL=").append(receivemail);
		
		return finalParam.toString();
	}
	
	/**
	 * JSONからエラーメッセージのみを取りだして返す。JSONの解析に失敗した場合は接続エラーメッセージを返す
	 * @param body JSON
	 * @return error message from service.
	 */
	private String parseErrorMessageJson(byte[] body) {
		// A null body gives null. A JSON body gives the string under "default". A body that fails
		// JSON parsing, or lacks "default", gives the localized cannot-connect message.
		String msg;
		if(body== null) msg= null;
		else {
			JSONTokener json= new JSONTokener(new String(body));
			try {
				JSONObject obj= (JSONObject) json.nextValue();
				msg= obj.getString("default");
			} catch (JSONException e) {
				msg= mErrorMsgConnectionFailed;
			}
		}
		return msg;
	}
}
