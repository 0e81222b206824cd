/*
 * Fetches the contents list for a set of content ids on a background thread, re-authenticating
 * through MGAccountManager when the server reports a session timeout. It also sends account or
 * device unregister requests. getContentsListByCid drives connectContentsListByCid and, after a
 * successful auth, calls itself again, counting rounds in the shared mRetryCount.
 * sendRequestUnregister fills an Integer-keyed map, make_params turns it into a query via
 * GeneralWebApiParamCreater plus extra fields, and connectHttpPost posts it and recomputes
 * httpResCode. The forced-unregister branch of the retry logic reuses sendRequestUnregister.
 */
package com.selletor.ebook.reader.common.connect;

import android.text.TextUtils;

import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NativeMethods;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.preference.AccountAuthConnection;
import com.selletor.ebook.reader.util.GeneralWebApiParamCreater;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class ContentsListByCid {

	/**
	 * The check uses '>', so a retry happens while mRetryCount is 0 to 3. That allows up to four
	 * re-auth rounds before the timeout is reported.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	static final int OPTION_PARAM_BIRTHDAY = 1;
	static final int OPTION_PARAM_SEX = 0;
	static final int OPTION_PARAM_RECEIVEMAIL = 2;

	// 性別
	static final String OPTION_PARAM_SEX_MAN = "0";
	static final String OPTION_PARAM_SEX_WOMAN = "1";
	// メールマガジンの配信 1:YES 0:NO
	static final String OPTION_PARAM_RECEIVEMAIL_YES = "1";
	static final String OPTION_PARAM_RECEIVEMAIL_NO = "0";


	private static final String LIST_BYCID_URL  = SLIM.makeUrlString("contents/list_by_cid");

	
	/**
	 * Shared by every thread this instance starts. It is incremented before each re-auth and reset
	 * to 0 whenever an outcome is reported to the listener.
	 */
	private volatile int mRetryCount = 0;
	private final MGAccountManager mAccmgr;
	private final String mDid;

	private final String URL_ACCOUNTS_UNREGISTER  = SLIM.makeUrlString("accounts/unregister");


	/**
	 * Bit flags for GeneralWebApiParamCreater.makeParam. USERID (0x1001) and ACCOUNTID (0x1011)
	 * are not single bits: OR-ing either one also sets DID (0x1) and STORE (0x1000), and ACCOUNTID
	 * also sets 0x10.
	 */
	private final int MAKE_URL_PARAM_DID		= 0x1;
	private final int MAKE_URL_PARAM_DMODEL	= 0x2;
	private final int MAKE_URL_PARAM_AID		= 0x4;
	private final int MAKE_URL_PARAM_AVER		= 0x8;
	private final int MAKE_URL_PARAM_HWMODEL	= 0x40;
	private final int MAKE_URL_PARAM_HWVER	= 0x80;
	private final int MAKE_URL_PARAM_OEMCODE	= 0x100;
	private final int MAKE_URL_PARAM_STORE	= 0x1000;
	private final int MAKE_URL_PARAM_USERID	= 0x1001;
    private final int MAKE_URL_PARAM_ACCOUNTID = 0x1011;

	/**
	 * Integer keys of the map handed to make_params. Autoboxing makes them match the
	 * HashMap<Integer, String> built in sendRequestUnregister.
	 */
	private final int ASYNCTASK_PARAM_MAIL			= 0;
	private final int ASYNCTASK_PARAM_PIN			= 1;
	private final int ASYNCTASK_PARAM_PIN2			= 2;
	private final int ASYNCTASK_PARAM_TARGETDID		= 3;
	private final int ASYNCTASK_PARAM_SENDMAIL		= 4;
	private final int ASYNCTASK_PARAM_TOKEN			= 5;
	private final int ASYNCTASK_PARAM_AUTH_TOKEN	= 6;
	private final int ASYNCTASK_PARAM_SEX	   	= 7;
	private final int ASYNCTASK_PARAM_BIRTHDAY  = 8;
	private final int ASYNCTASK_PARAM_RECEIVEMAIL = 9;
	private final int ASYNCTASK_PARAM_NEW_MAIL = 10;
	private final int ASYNCTASK_PARAM_STORE		= 11;
	private final int ASYNCTASK_PARAM_USERID	= 12;
    private final int ASYNCTASK_PARAM_ACCOUNTID	= 13;

	public ContentsListByCid(MGAccountManager accmgr, String did) {
		mAccmgr = accmgr;
		mDid = did;
	}

	/**
	 * Returns an INPUTPIN-coded response for an empty did, a SYSTEMERROR-coded one if the GET
	 * yields null, and otherwise the server response, so it never returns null.
	 */
	private MGConnectionManager.MGResponse connectContentsListByCid(String did, String aid, String aver, List<String> contentsIds) {

		MGConnectionManager.MGResponse ret;
		if (did.length() == 0) {
			ret = generateErrorResponse(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN);
			return ret;
		}

		StringBuilder reqUrl = new StringBuilder(LIST_BYCID_URL);
		reqUrl.append("?DID=");
		reqUrl.append(did);
		reqUrl.append("&AID=");
		reqUrl.append(aid);
		reqUrl.append("&AVER=");
		reqUrl.append(aver);
		reqUrl.append("&CID=");

		// Ids are joined by the URL-encoded space, which URLEncoder writes as '+', so ["a","b"]
		// yields CID=a+b. The ids themselves are not encoded, and an empty list leaves CID empty.
		boolean sp = false;
		for (String cid : contentsIds) {
			if (sp) {
				try {
					reqUrl.append(URLEncoder.encode(" ", "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ret = generateErrorResponse(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR);
					return ret;
				}
			} else {
				sp = true;
			}
			reqUrl.append(cid);
		}


		String url = reqUrl.toString();
		ret = MGConnectionManager.connectHttpGetWrapper(url, null, true, true, -1, -1);
		if(ret == null) {
			ret = generateErrorResponse(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR);
		}

		return ret;
	}

	private MGConnectionManager.MGResponse generateErrorResponse(String httpResponse) {
		MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
		response.code = httpResponse;
		return response;
	}

	// コンテンツリスト取得コネクションの取得スレッド
	public void getContentsListByCid(final List<String> contentsIds, final MGTaskManager.GetContentsListConnectionListener listener) {

		// The request runs off the caller's thread, so the listener calls made directly in this
		// block run on this worker thread.
		Thread th = new Thread(new Runnable() {
				@Override public void run() {
						// The application id and version are fixed strings here rather than values
						// taken from the account manager.
						MGConnectionManager.MGResponse response = connectContentsListByCid(mDid, "TSBA01A", "1.3.5", contentsIds);
						// The string code is mapped to an int state, which the switch below
						// dispatches on.
						int code = MGConnectionManager.getResponseStateByCode(response.code);

					switch (code) {
						// Trace: timeouts seen with mRetryCount at 0, 1, 2 and 3 each bump the
						// count and re-auth. The fifth consecutive timeout sees 4 > 3, reports
						// TIMER_EXPIERD and resets the count.
						case MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT:
							// 認証失敗時の処理
							if (mRetryCount > MAX_RETRY_COUNT) {
								if (listener != null) {
									listener.OnGetContentsListConnection(MGConnectionManager.MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT, null, MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_TIMER_EXPIERD);
								}
								mRetryCount = 0;
							} else {
								mRetryCount++;
								mAccmgr.auth(mAccmgr.getAccount(), mAccmgr.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
										@Override
										public void OnAuth(boolean bsuccede, int responseCode, String httpResponse) {
											if (bsuccede) {
												// A successful auth restarts the whole fetch on a
												// new thread and keeps mRetryCount, so the limit
												// spans all rounds.
												getContentsListByCid(contentsIds, listener);
											} else if (AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_105 == responseCode
													&& MainActivity.isExistSampleBook() && TextUtils.isEmpty(mAccmgr.getAccount())) {
												// With error 105, a sample book present and no
												// stored account, the device is forcibly
												// unregistered. Only an OK httpResCode from that
												// unregister leads to a second auth and a fresh
												// fetch; anything else reports the first auth's
												// error.
												MGConnectionManager.MGResponse ret = sendRequestUnregister(null, null, mAccmgr.getDeviceId(), RequestUnregisterOperation.UNREGISTER_MANDATORILY, -1, null);
												//UNREGISTER_MANDATORILYが成功した場合にコンテンツを取得する
												if (ret != null && ret.httpResCode == MGConnectionManager.MGV_HTTP_RESPONSECODE_OK) {
													mAccmgr.auth(mAccmgr.getAccount(), mAccmgr.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
														@Override
														public void OnAuth(boolean success, int errCode, String responseStr) {
															if (success) {
																getContentsListByCid(contentsIds, listener);
															} else {
																mRetryCount = 0;
																if (listener != null) {
																	listener.OnGetContentsListConnection(errCode, null, responseStr);
																}
															}
														}

														public boolean showErrorDialog(int errCode, String responseStr) {
															return false;
														}
													}, mAccmgr.getStore(), Integer.valueOf(mAccmgr.getAccountType()).intValue());
												} else {
													mRetryCount = 0;
													if (listener != null) {
														listener.OnGetContentsListConnection(responseCode, null, httpResponse);
													}
												}
											} else {
												mRetryCount = 0;
												if (listener != null) {
													listener.OnGetContentsListConnection(responseCode, null, httpResponse);
												}
											}
										}

										public boolean showErrorDialog(int responseCode, String httpResponse) {
											return false;
										}
								}, mAccmgr.getStore(), Integer.valueOf(mAccmgr.getAccountType()).intValue());
							}
							break;
						case MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE:
						case MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE:
						// These four states hand the listener the response body and the raw code
						// string. Any other state reaches the listener as SYSTEMERROR with a null
						// body.
						case MGConnectionManager.MGV_HTTP_RESPONSECODE_OK:
						case MGConnectionManager.MGV_HTTP_RESPONSECODE_NOUPDATE:
							mRetryCount = 0;
							if (listener != null) {
								listener.OnGetContentsListConnection(code, response.body, response.code);
							}
							break;
						default:
							mRetryCount = 0;
							if (listener != null) {
								listener.OnGetContentsListConnection(MGConnectionManager.MGV_HTTP_RESPONSECODE_SYSTEMERROR, null, MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR);
							}
							break;
					}
				}
		});
		// Minimum priority lets other threads take precedence over this network fetch.
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();

	}

	/**
	 * A null wrapper result is replaced by an empty response, so the caller can always read
	 * httpResCode. That field is then recomputed by AccountAuthConnection from the code string and
	 * the URL.
	 */
	private MGConnectionManager.MGResponse connectHttpPost(String reqUrl, String param) {
		MGConnectionManager.MGResponse res = MGConnectionManager.connectHttpPostWrapper(reqUrl, param,
				true, false, 0, 0);

		if (res == null) {
			res = new MGConnectionManager.MGResponse();
		}

		// レスポンスコードの補正
		res.httpResCode = AccountAuthConnection.getAccountAuthResponseCode(
				res.code, reqUrl);

		return res;
	}

	/**
	 * func_id arrives as the base mask, and each present map value ORs in its flag before
	 * makeParam, so a key mapped to null counts as absent. Example: sendRequestUnregister's base
	 * 0xD (DID|AID|AVER) with STORE and ACCOUNTID present becomes 0xD|0x1000|0x1011 = 0x101D,
	 * before any PIN or EMAIL bits are added.
	 */
	private String make_params(int func_id, HashMap custom_param) {
		StringBuilder ret = new StringBuilder();

		// GeneralWebApiParamCreaterクラスからリクエストパラメータの生成を行う

		String mail = (String) custom_param.get(ASYNCTASK_PARAM_MAIL);
		if (mail != null) {
			func_id |= GeneralWebApiParamCreater.MAKE_URL_PARAM_EMAIL;
		}

        String pin;
        pin = (String)custom_param.get(ASYNCTASK_PARAM_PIN);
        if (pin != null) {
            func_id |= GeneralWebApiParamCreater.MAKE_URL_PARAM_PIN;
        }

		String store = (String) custom_param.get(ASYNCTASK_PARAM_STORE);
		if (store != null) {
			func_id |= MAKE_URL_PARAM_STORE;
		}

		String userid = (String) custom_param.get(ASYNCTASK_PARAM_USERID);
		if (userid != null) {
			func_id |= MAKE_URL_PARAM_USERID;
		}

        String accountid = (String) custom_param.get(ASYNCTASK_PARAM_ACCOUNTID);
        if (accountid != null) {
            func_id |= MAKE_URL_PARAM_ACCOUNTID;
        }

		// URLの作成開始
		// DID等のパラメータを作成
		ret.append(GeneralWebApiParamCreater.makeParam(func_id,
				mAccmgr.getAct(),
                "TSBA01A",
				"1.3.5",
				mAccmgr.getDeviceId(),
				pin,
                mail,
				store,
				userid,
                accountid,
				null));

		// NEW_EMAIL, PIN2 and TARGET_DID are URL-encoded as UTF-8, and an encoding failure simply
		// leaves that parameter out. The fields after them are appended exactly as given.
		String new_mail = (String)custom_param.get(ASYNCTASK_PARAM_NEW_MAIL);

		if (new_mail != null) {
			try {
				new_mail = URLEncoder.encode(new_mail, "UTF-8");
				ret.append("&NEW_EMAIL="); ret.append(new_mail);
			} catch(UnsupportedEncodingException e) {

			}
		}

		String pin2;
		pin2 = (String)custom_param.get(ASYNCTASK_PARAM_PIN2);

		if (pin2 != null) {
			try {
				pin2 = URLEncoder.encode(pin2, "UTF-8");
				ret.append("&PIN2="); ret.append(pin2);

			} catch(UnsupportedEncodingException e) {

			}
		}

        String targetDID;
        targetDID = (String)custom_param.get(ASYNCTASK_PARAM_TARGETDID);
        if (targetDID != null) {
            try {
                targetDID = URLEncoder.encode(targetDID, "UTF-8");
                ret.append("&TARGET_DID="); ret.append(targetDID);

            } catch(UnsupportedEncodingException e) {

            }
        }

		String sendmail = (String)custom_param.get(ASYNCTASK_PARAM_SENDMAIL);
		if (sendmail != null) {
			ret.append("&sendmail="); ret.append(sendmail);
		}

		String authtoken = (String)custom_param.get(ASYNCTASK_PARAM_AUTH_TOKEN);
		if (authtoken != null) {
			ret.append("&auth_token="); ret.append(authtoken);
		}
		
        String sex = (String)custom_param.get(ASYNCTASK_PARAM_SEX);
        if (sex != null) {
            ret.append("&SEX="); ret.append(sex);
        }
        String bday = (String)custom_param.get(ASYNCTASK_PARAM_BIRTHDAY);
        if (bday != null) {
            ret.append("&BIRTHDAY="); ret.append(bday);
        }

		String receiveMail = (String)custom_param.get(ASYNCTASK_PARAM_RECEIVEMAIL);
        if (receiveMail != null) {
		    ret.append("&RECEIVE_EMAIL="); ret.append(receiveMail);
        }
		return ret.toString();
	}
	
	/**
	 * Chooses which values sendRequestUnregister puts in the request. ACCOUNT and DEVICE share one
	 * path, while MANDATORILY sends a signed device token instead of credentials.
	 */
	public enum RequestUnregisterOperation {
		UNREGISTER_ACCOUNT,
		UNREGISTER_DEVICE,
		UNREGISTER_MANDATORILY
	}

    /**
     * Returns null for a null deviceid or a failed signature, and otherwise the connectHttpPost
     * result. A null ope matches neither branch, so only DID, AID and AVER are sent.
     */
    public MGConnectionManager.MGResponse sendRequestUnregister(String account, String password,
    						String deviceid, RequestUnregisterOperation ope, int accounType, String storeID) {
        MGConnectionManager.MGResponse result = null;

		if (deviceid == null) {
        	return result;
        }

		HashMap<Integer, String> reqParam = new HashMap<Integer, String>();

		if (ope == RequestUnregisterOperation.UNREGISTER_DEVICE
				|| ope == RequestUnregisterOperation.UNREGISTER_ACCOUNT) {

			reqParam.put(ASYNCTASK_PARAM_TARGETDID, deviceid);
			// A null password or storeID is stored as null and is therefore dropped by
			// make_params.
			reqParam.put(ASYNCTASK_PARAM_PIN, password);
			reqParam.put(ASYNCTASK_PARAM_STORE, storeID);
			

			// Account type 3 sends the account as ACCOUNTID. Every other case sends it as MAIL,
			// and one store constant of AccountAuthActivity also sends it as USERID.
			if(accounType == 3) {
				reqParam.put(ASYNCTASK_PARAM_ACCOUNTID, account);
			} else if(!TextUtils.isEmpty( storeID ) ) {
				if(storeID.compareTo(String.valueOf(AccountAuthActivity.TOSHIBA_STORE)) == 0) {
					reqParam.put(ASYNCTASK_PARAM_MAIL, account);
				} else if(storeID.compareTo(String.valueOf(AccountAuthActivity.UNEXT_STORE)) == 0){
					reqParam.put(ASYNCTASK_PARAM_MAIL, account);
					reqParam.put(ASYNCTASK_PARAM_USERID, account);
				} else {
					reqParam.put(ASYNCTASK_PARAM_MAIL, account);
				}
			} else {
				reqParam.put(ASYNCTASK_PARAM_MAIL, account);
			}

		} else if (ope == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {

			// SHA1
			byte[] byteTokenHex = NativeMethods.signSHA1(deviceid.getBytes());
			// A null signature aborts with null before any request is sent. Otherwise the hex
			// string goes out as auth_token next to TARGET_DID.
			if(byteTokenHex == null) {
				return null;
			}
			String mSignSHA1HexToken = MDUtils.convertByteArrayToHexString(byteTokenHex);

			reqParam.put(ASYNCTASK_PARAM_TARGETDID, deviceid);
			reqParam.put(ASYNCTASK_PARAM_AUTH_TOKEN, mSignSHA1HexToken);
		}

	    int params_map =  MAKE_URL_PARAM_DID | MAKE_URL_PARAM_AID | MAKE_URL_PARAM_AVER;
		String param = make_params(params_map, reqParam);

    	String url = URL_ACCOUNTS_UNREGISTER;
		
	    /* メイン処理 */
    	result = connectHttpPost(url, param);
    	
	    return result;
    }
}
