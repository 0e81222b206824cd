/*
 * Posts a view-count JSON to the account magazine view-history endpoint, or returns a local error
 * response without any network call when a parameter is missing.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.util.GeneralWebApiParamCreater;

public class CountViewUrlConnect {

    private static final String LOGTAG = "CountViewUrlConnect : ";
    // 表示回数増加用URL
    private final static String COUNT_VIEW_URL = SLIM.makeUrlString(
            "v1/account_magazine/set_view_history");

    // 認証失敗時のリトライに関する設定値
    private static final int MGCM_MAX_AUTH_RETRY_COUNT = 3;
    /**
     * Passed to connectHttpPostWrapper with the retry count as the interval between authentication
     * retries, in the unit that method expects.
     */
    private static final long MGCM_AUTH_RETRY_INTERVAL = 2000;

    /**
     * 表示回数増加用URLへJSONを送信します.
     *
     * @return MGResponse
     */
    public static MGResponse connectCountView(Context context, String app_ver,
                                              String appli_id, String json) {
        if (TextUtils.isEmpty(app_ver)) {
            // An empty version falls back to MGAccountManager.PreStore before the parameter check
            // below.
            app_ver = MGAccountManager.PreStore;
        }
        Log.d("KINH", "CountViewUrlConnect:connectCountView():app_ver=" + app_ver
                + ".appli_id=" + appli_id + ".json=" + json);

        MGResponse ret;

        int build_code = 0;
        // 表示回数加算APIへのパラメーターを作成.

        if (TextUtils.isEmpty(appli_id) || TextUtils.isEmpty(app_ver)
                || TextUtils.isEmpty(json)) {
            // A missing appli_id, version or json yields a response with code 100 and sends no
            // request.
            ret = new MGResponse();
            Log.d("KINH", "CountViewUrlConnect:connectCountView()=>SOS:miss para");
            ret.code = "100";
        } else {
            build_code = 4381;
            // The JSON goes in as the last argument of makeParam, and the other optional arguments
            // are passed as null.
            StringBuilder param_buf = new StringBuilder(GeneralWebApiParamCreater
                    .makeParam(build_code, context, appli_id, app_ver, null, null, null, null, null,
                            null, json));
            ret = MGConnectionManager.connectHttpPostWrapper(COUNT_VIEW_URL, param_buf.toString(),
                    true, true, MGCM_MAX_AUTH_RETRY_COUNT, MGCM_AUTH_RETRY_INTERVAL);
        }
        return ret;
    }

    /**
     * Pairs a response with a JSON string; neither field is set in this file.
     */
    public static class ResponeStaticUrl {
        MGResponse mRespose;
        String mStringJson;
    }

}
