package com.selletor.ebook.reader.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.util.GeneralWebApiParamCreater;

public class StaticUrlConnect {
	private static final String 	LOGTAG = "AuthConnect : " ;
	private static final long MGCM_AUTH_RETRY_INTERVAL = 2000;
	private static final int MGCM_MAX_AUTH_RETRY_COUNT = 3;
	private static final String STATIC_URL_TOSHIBA =
			SLIM.makeUrlString("system/get_static_url");
	private static final String STATIC_URL_UNEXT =
			SLIM.makeUrlString("system/get_static_url");

	public static class StaticUrl {
		/** 著作権表記ページURL */
		public final	String mCopyright_url;
		/** お問い合わせページURL */
		public final	String mContact_url;
		/** ヘルプページのURL */
		public final	String mHelp_url;
		/** オープンソースライセンスURL */
		public final	String mOpen_source_license_url;
		/** プライバシーポリシーURL */
		public final	String mPrivacy_policy_url;
		/** サービス利用規約 */
		public final	String mTerm_of_service_url;
		/** サービス利用規約（会員登録時用） */
		public final	String mUser_regist_term_of_service_url;

		public StaticUrl(String contact_url ,
						 String copyright_url ,
						 String help_url ,
						 String open_source_license_url ,
						 String privacy_policy_url ,
						 String term_of_service_url ,
						 String user_regist_term_of_service_url) {
			mCopyright_url = copyright_url ;
			mContact_url=contact_url ;
			mHelp_url= help_url ;
			mOpen_source_license_url=open_source_license_url ;
			mPrivacy_policy_url=privacy_policy_url ;
			mTerm_of_service_url=term_of_service_url ;
			mUser_regist_term_of_service_url=user_regist_term_of_service_url ;

		}
	}

	/**
	 * 固有ＵＲＬ接続の応答
	 */
	public static class ResponeStaticUrl	{
		/** Staticurlオブジェクト */
		StaticUrl		mStaticUrl ;
		/** ＪＳＯＮ文字列 */
		String			mStringJson ;
		/** 接続結果Response */
		MGConnectionManager.MGResponse	mRespose	;
		public ResponeStaticUrl (){
		}
	}

	public static MGConnectionManager.MGResponse  connectAuth(
			Context context ,
			String store_type,
			String  appli_id ){

		MGConnectionManager.MGResponse ret ;
		StringBuilder		param_buf				;		// リクエストボディ
		String				requestURL = null;		// リクエストURL
		// An empty or null store type falls back to MGAccountManager.PreStore; if that is empty
		// too, the check below rejects the call.
		if ( TextUtils.isEmpty(store_type) ){
			store_type = MGAccountManager.PreStore ;
		}
		Log.d("DEVTAG" , "StaticUrlConnect:connectAuth():store=" + store_type + ".appli_id=" + appli_id);
		// Only store types 1 and 17 are accepted, compared as strings ignoring case. Any failed
		// check returns a response with code 100 at once, without a network call; for example,
		// store_type 5 ends here.
		if (TextUtils.isEmpty(appli_id) || TextUtils.isEmpty(store_type) ||	!(  store_type.compareToIgnoreCase(  String.valueOf(1)) ==0 ||

				store_type.compareToIgnoreCase(  String.valueOf(17)) ==0)) {

			//error
			ret = new  MGConnectionManager.MGResponse () ;
			Log.d("DEVTAG" , "StaticUrlConnect:connectAuth()=>SOS:deviceId.length() = 0");

			ret.code = "100" ;
			return ret ;
		}

		param_buf = new StringBuilder(
				GeneralWebApiParamCreater.makeParam(
						4100,
						context,
						appli_id,
						null,
						null,
						null,
						null,
						store_type,
						null,
						null,
						null));


		// The check above leaves only 1 or 17, so one branch always sets requestURL; both URLs are
		// built from the same path argument.
		if (  (store_type.compareToIgnoreCase(  String.valueOf(1)) ==0)){
			requestURL = STATIC_URL_TOSHIBA;
			Log.d("DEVTAG" , "StaticUrlConnect:connectAuth():store="+"STATIC_URL_TOSHIBA");
		}else if   (  (store_type.compareToIgnoreCase(  String.valueOf(17)) ==0)){
			requestURL = STATIC_URL_UNEXT;
			Log.d("DEVTAG" , "StaticUrlConnect:connectAuth():store="+"STATIC_URL_UNEXT");
		}

		// Passes the retry limit of 3 and the interval of 2000 from the constants above; the
		// result is returned unchanged.
		ret = MGConnectionManager.connectHttpPostWrapper(
				requestURL,
				param_buf.toString(), true, true, MGCM_MAX_AUTH_RETRY_COUNT,
				MGCM_AUTH_RETRY_INTERVAL);

		return ret;
	}
}
