/*
 * Builds and posts the device authentication or add-user request for an account. connectAuth
 * collects a bit mask of the standard parameters to include and lets GeneralWebApiParamCreater
 * turn it into a query string. It then appends an old-device token and an optional mock time, and
 * posts through MGConnectionManager. An empty device id or a failed token signature ends early
 * with an INPUTPIN-coded response and no network call.
 */
package com.selletor.ebook.reader.common.connect;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.NativeMethods;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.util.GeneralWebApiParamCreater;

public class AuthConnect {

	private static final String LOGTAG = "AuthConnect : ";
	private static final int MGCM_MAX_AUTH_RETRY_COUNT = 3;
	private static final long MGCM_AUTH_RETRY_INTERVAL = 2000;

	public static MGConnectionManager.MGResponse connectAuth(Context context, String mode,
								   String account,
								   String pin,
								   String appli_id,
								   String appli_version,
								   String deviceId,
								   String oldDeviceId,
								   String store,
								   String userid,
								   String accountid) {
		
		Log.d("KINH", "AuthConnect:connectAuth():account=" + account + ".store=" + store + ".userid=" + userid + ".accountid=" + accountid);
		String reqUrl;
		String param;
		// DID | DMODEL | AID | AVER | HWMODEL | HWVER | OEMCODE
		int params_map = 0x1CF;

		// An empty device id short-circuits: the caller gets a response whose code is the INPUTPIN
		// string, and nothing is sent.
		if (deviceId.length() == 0) {
			MGConnectionManager.MGResponse ret = new MGConnectionManager.MGResponse();
			Log.d("KINH", "AuthConnect:connectAuth()=>SOS:deviceId.length() = 0");
			ret.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
			return ret;
		}

		// Each optional value adds its bit only when it is non-null, so an empty string still
		// turns its parameter on.
		if(pin != null)
			params_map |= GeneralWebApiParamCreater.MAKE_URL_PARAM_PIN;
		if(account != null)
			params_map |= GeneralWebApiParamCreater.MAKE_URL_PARAM_EMAIL;
		// MAKE_URL_PARAM_USERID (0x1001) also sets 0x1, which 0x1CF already holds.
		// MAKE_URL_PARAM_ACCOUNTID (0x1011) also sets 0x10, so the pin bit is on whenever
		// accountid is given, even with a null pin.
		if(userid != null)
			params_map |= GeneralWebApiParamCreater.MAKE_URL_PARAM_USERID;
		if (accountid != null)
			params_map |= GeneralWebApiParamCreater.MAKE_URL_PARAM_ACCOUNTID;

		StringBuilder param_buf = new StringBuilder(GeneralWebApiParamCreater.makeParam(params_map, context, appli_id,
				appli_version, deviceId, pin, account, store, userid, accountid, null));

		// The token is the hex form of NativeMethods.signSHA1 over the bytes of deviceId followed
		// by oldDeviceId, and both ids also travel in the query.
		if (oldDeviceId != null) {
			param_buf.append("&OLDDID=");
			param_buf.append(oldDeviceId);
			param_buf.append("&auth_token=");
			byte[] signedToken = NativeMethods.signSHA1((deviceId + oldDeviceId).getBytes());
			if (signedToken == null) { // 認証トークンが生成できていない場合は異常
				Log.e("PUBLIS", LOGTAG + "connectAuth auth token is null");
				MGConnectionManager.MGResponse ret = new MGConnectionManager.MGResponse();
				ret.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
				return ret;
			}

			final String token = MDUtils.convertByteArrayToHexString(signedToken);
			param_buf.append(token);
		}

		// Only the exact string "ADD" selects the add-user URL. Any other mode authenticates, and
		// only that path carries MTIME when a mock time is configured.
		if(mode.equals("ADD")) {
			reqUrl = MGConnectionManager.MGCM_URL_ADDUSER;
		} else {
			reqUrl = MGConnectionManager.MGCM_URL_AUTH;
			if (SLIM_CONFIG.CONFIG_MOCK_TIME != null) {
				param_buf.append("&MTIME=");
				param_buf.append(SLIM_CONFIG.CONFIG_MOCK_TIME);
			}
		}
		param = param_buf.toString();

		// The literals 3 and 2000 are the same values as the class constants
		// MGCM_MAX_AUTH_RETRY_COUNT and MGCM_AUTH_RETRY_INTERVAL, and the wrapper's response is
		// returned unchanged.
		MGConnectionManager.MGResponse ret = MGConnectionManager.connectHttpPostWrapper(reqUrl, param, true, true, 3, 2000);

		return ret;
	}


}
