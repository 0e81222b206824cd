/*
 * Fetches the list of contents the user owns and reports the outcome to a listener. The request
 * carries the device id, one account identifier, the PIN and the app id and version. On a response
 * it parses the body as a JSON array, collects each content_id into a list and posts that list to
 * the bookshelf handler. It then maps the response state for the listener. On a session timeout it
 * re-authenticates and re-runs itself on a new thread, so mRetryCount is shared across calls and
 * the listener may be called on a thread other than the caller's.
 */
package com.selletor.ebook.reader.common.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.bookshelf.ShelfActivity;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;

public class UserContentsListConnect {
	
	/**
	 * Built once when the class loads, so every instance posts to the same endpoint.
	 */
	private static final String USER_CONTENTS_URL   = SLIM.makeUrlString("user_contents/list");
	private static final int MAX_RETRY_COUNT = 3;

	private final MGAccountManager mAccmgr;
	private final String mDid;
	/**
	 * Volatile because retries read and increment it from threads started inside the auth
	 * callback. Only OK, NOUPDATE and the default branch set it back to zero.
	 */
	private volatile int mRetryCount = 0;
	private String Content_id=null;
	private String jsonStr;
	JSONArray jsonResponse;
	/**
	 * These four fields are overwritten on each parse. arrRet is a new list per response, and that
	 * same list object is what the shelf handler receives.
	 */
	private ArrayList<String> arrRet;
	private Handler handler = new Handler(Looper.getMainLooper());
	
	public UserContentsListConnect(MGAccountManager accmgr, String did) {
		mAccmgr = accmgr;
		mDid = did;
	}
	
	/**
	 * ユーザーの所有コンテンツ一覧を取得し、取得したcontent_idの一覧を本棚へ通知する.
	 * 
	 * @return サーバからのレスポンス
	 */
	private MGResponse connectUserContentsList(
			final String did,
			final String aid,
			final String aver,
			final String email,
			final String pin,
			final String accountType) {
		
		MGResponse ret;
		StringBuilder param_buf;
		
		// An empty device id short-circuits to the INPUTPIN code with no network call, so the
		// caller still gets a non-null response.
		if (did.length() == 0) {
			ret = new MGResponse();
			ret.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
		} else {
			// connect
			try {
				
				param_buf = new StringBuilder();
				param_buf.append("DID=");
				param_buf.append(did);
				// The parameter name depends on accountType: null or empty gives EMAIL, 1 gives
				// EMAIL, 2 gives USERID, 3 gives ACCOUNTID, and anything else gives EMAIL. For
				// example, accountType "2" with account "abc" appends "&USERID=abc". A non-numeric
				// accountType throws NumberFormatException, which the catch below does not handle.
				if (email != null) {	//emailが設定されている場合は付加
					//emailの設定
					if(TextUtils.isEmpty(accountType)){
						param_buf.append("&EMAIL=");
						param_buf.append(StringUtils.getURLEncodedString(email));
					}else{
						int type = Integer.valueOf(accountType);
						if(type == 1){
							param_buf.append("&EMAIL=");
							param_buf.append(StringUtils.getURLEncodedString(email));
						}else if(type == 2){
							param_buf.append("&USERID=");
							param_buf.append(StringUtils.getURLEncodedString(email));
						}else if(type == 3){
							param_buf.append("&ACCOUNTID=");
							param_buf.append(StringUtils.getURLEncodedString(email));
						}else{
							param_buf.append("&EMAIL=");
							param_buf.append(StringUtils.getURLEncodedString(email));
						}
					}
				}
				if (pin != null) {	//pinが付加されている場合は付加
					param_buf.append("&PIN=");
					param_buf.append(StringUtils.getURLEncodedString(pin));
				}
				// AID, AVER and DID are appended without URL encoding. Only the account and PIN
				// values are encoded.
				param_buf.append("&AID=");
				param_buf.append(aid);
				param_buf.append("&AVER=");
				param_buf.append(aver);
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ret = generateErrorResponse();
				return ret;
			}
			
			Log.d("PUBLIS", "UserContentsListConnect#connectUserContentsnList()");
			ret = MGConnectionManager.connectHttpPostWrapper(USER_CONTENTS_URL, param_buf.toString(), true, false, 0, 0);
			if(ret!=null)
			{
				// Any parse failure is printed and swallowed, for example a body that is not an
				// array or an item without content_id. The response is then still returned
				// unchanged and no message goes to the shelf.
				try {
					arrRet=new ArrayList<String> ();
					jsonStr = new String(ret.body, "UTF-8");
					jsonResponse = new JSONArray(jsonStr);
					
					for (int i = 0; i < jsonResponse.length(); i++) {
						Content_id = jsonResponse.getJSONObject(i).getString("content_id").toString();
						arrRet.add(Content_id);
					}
					// The message is sent only after every item has parsed, so the shelf never
					// gets a partial list. If no shelf handler is set, the list is built and
					// dropped.
					if (ShelfActivity.mHandler != null) {
						Message mes = ShelfActivity.mHandler.obtainMessage();
						mes.what = ShelfActivity.REQUEST_SHOW_DIALOG;
						mes.obj=arrRet;
						ShelfActivity.mHandler.sendMessage(mes);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// After this, every path returns a non-null response, which the caller relies on when
			// it reads ret.code.
			if (ret == null) {
				ret = generateErrorResponse();
			}
		}
		return ret;
	}
	
	private MGResponse generateErrorResponse()
	{
		MGResponse ret = new MGConnectionManager.MGResponse();
		ret.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
		return ret;	
	}
	
	public void getContentsListUserDependedData(final MGTaskManager.GetContentsListConnectionListener listener) {
		// The account manager's password is sent as the PIN parameter.
		MGResponse ret = connectUserContentsList(mDid, "TSBA01A", "1.3.5", mAccmgr.getAccount(),
				mAccmgr.getPassword(),mAccmgr.getAccountType());
		
		// States 0 and 3 pass the body through. State -5 re-authenticates and retries. Every other
		// state is reported as -1 / "L08".
		final int state = MGConnectionManager.getResponseStateByCode(ret.code);
		switch (state) {
		case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
		case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE:
			mRetryCount = 0;
			listener.OnGetContentsListConnection(state, ret.body, ret.code);
			break;
		case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT:
			// The count is checked before it is incremented, so counts 0 to 3 each allow a retry.
			// The fifth -5 in a row reports -5 / "L06". The count is not reset on that path.
			if (mRetryCount > MAX_RETRY_COUNT) {
				listener.OnGetContentsListConnection(MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT, null, MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_TIMER_EXPIERD);
			}
			else
			{
				mRetryCount++;
				mAccmgr.auth(new MGAccountManager.AccountManagerAuthListener() {
					@Override
					public boolean showErrorDialog(int state, String errorCode) {
						return true;
					}

					@Override
					public void OnAuth(final boolean result, final int state, final String errorCode) {
						// The retry runs on a new minimum-priority thread, so the repeated network
						// call happens outside the auth callback.
						final Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								if (result) {
									// This is a recursive retry. mRetryCount is not reset here, so
									// repeated timeouts across re-auths keep counting toward the
									// limit.
									getContentsListUserDependedData(listener);
								} else {
									// A failed re-auth reports the session-timeout state, unless
									// the error code is NEEDUPGRADE, which maps to the NEEDUPGRADE
									// state. The listener receives the auth error code unchanged.
									int tempstate=MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
									if(errorCode.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE)){
										tempstate=MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE;
									}
									listener.OnGetContentsListConnection(tempstate, null, errorCode);
								}
							}
						});
						th.setPriority(Thread.MIN_PRIORITY);
						th.start();
					}
				});
			}
			break;
		default:
			mRetryCount = 0;
			listener.OnGetContentsListConnection(MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR, null, MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR);
		}
	}

}
