/*
 * Builds the request parameters for three server calls and passes them to MGConnectionManager:
 * pushing the shelf JSON by POST, pulling it by GET with the parameters in the query string, and
 * listing magazine sets by POST. Push and pull need a non-empty token and return an input-PIN
 * response code without any network call when it is empty. Both also choose the account parameter
 * name from accountType. A URL-encoding failure while building parameters returns a system-error
 * response instead of throwing.
 */
package com.selletor.ebook.reader.sync.contents.bookshelf;

import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class BookShelfSyncConnect {


    /** connection setting */
    private static final int RETRY_COUNT = 0;
    /**
     * Passed together with RETRY_COUNT only by the push request; pull and magazine requests pass
     * -1 for both.
     */
    private static final int RETRY_INTERVAL = 5000;

    private static final String PUSH_REQUEST_URL =
        SLIM.makeUrlString("account_shelf_info/push");

    private static final String PULL_REQUEST_URL =
        SLIM.makeUrlString("account_shelf_info/pull");
    
    private static final String USER_CONTENTS_URL =
        SLIM.makeUrlString("user_contents/list");
    
    private static final String PULL_MAGAZINE_SHELF_URL =
            SLIM.makeUrlString("v1/magazine_set/list");


    /**
     * Sends the bookshelf JSON to the server.
     */
    public MGResponse connectPushBookshelfData( String token, String mail,
                                             String aid, String ver,
                                             String pin, String json, boolean isFirst, String accountType) {
        // token must be non-null. An empty token returns an input-PIN response code at once and
        // never reaches the network.
        if (token.length() == 0) {
            final MGResponse res = new MGResponse();
            res.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
            return res;
        }


        final StringBuilder param_buf;
        try {
            param_buf = new StringBuilder();
            param_buf.append("DID=");
            // token, aid and ver are appended without URL encoding, while mail, pin and json go
            // through StringUtils.getURLEncodedString.
            param_buf.append(token);
            
            // The mail argument carries the account identifier in every case, and only the
            // parameter name changes: empty accountType or 1 gives EMAIL, 2 gives USERID, 3 gives
            // ACCOUNTID, and any other number falls back to EMAIL. A non-numeric accountType
            // throws NumberFormatException, which the catch below does not handle.
            if (TextUtils.isEmpty(accountType)) {
                param_buf.append("&EMAIL=");
                param_buf.append(StringUtils.getURLEncodedString(mail));                
            } else {
                int mAccountType = Integer.valueOf(accountType);
                if (mAccountType == 1) {
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                    
                } else if (mAccountType == 2) {
                    param_buf.append("&USERID=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                
                } else if (mAccountType == 3) {
                    param_buf.append("&ACCOUNTID=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                    
                } else {
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                }                
            } 

            param_buf.append("&PIN=");
            param_buf.append(StringUtils.getURLEncodedString(pin));
            param_buf.append("&AID=");
            param_buf.append(aid);
            param_buf.append("&AVER=");
            param_buf.append(ver);

            param_buf.append("&PVER=");
            param_buf.append("1");


            // first_sync is added only on a first sync; otherwise the parameter is left out
            // entirely.
            if (isFirst) {
                param_buf.append("&first_sync=");
                param_buf.append("true");
            }

            // json is appended last and URL-encoded, since the JSON text contains characters such
            // as & and = that would otherwise split the form body.
            param_buf.append("&json=");
            param_buf.append(StringUtils.getURLEncodedString(json));

        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return this.generateErrorResponse();
        }

        Log.d("PUBLIS", "BookShelfSyncConnect#connectPushBookshelfData()");

        // Parameters go in the POST body, separate from the URL, and use the class's zero-retry
        // setting.
        return MGConnectionManager.connectHttpPostWrapper(
                PUSH_REQUEST_URL,
                param_buf.toString(),
                true, false,
                RETRY_COUNT, RETRY_INTERVAL);
    }

    /**
     * @param token SLIM token
     * @param mail ADID(e-mailアドレス)
     * @param aid ユーザーエージェント名のエンコード文字列
     * @param ver バージョン
     * @param pin パスワード
     * @param lastSyncStamp 前回同期日時 YYYYMMDDhhmmss形式（GMT）
     * @param lastMod 最終更新日
     */
    public MGResponse connectPullBookshelfData( String token, String mail, String aid,
                                                String ver, String pin, String lastSyncStamp, String lastMod, String accountType) {
        // Same token check and account-parameter rules as connectPushBookshelfData, but the
        // parameters are built onto the pull URL as a query string, starting with '?'.
        if( token.length() == 0 ) {
            final MGResponse res = new MGResponse();
            res.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
            return res;
        }


        final StringBuilder param_buf;
        try {
            param_buf = new StringBuilder( PULL_REQUEST_URL );
            param_buf.append( "?DID=" );
            param_buf.append( token );
            
            if (TextUtils.isEmpty(accountType)) {
                param_buf.append("&EMAIL=");
                param_buf.append(StringUtils.getURLEncodedString(mail));                
            } else {
                int mAccountType = Integer.valueOf(accountType);
                if (mAccountType == 1) {
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                    
                } else if (mAccountType == 2) {
                    param_buf.append("&USERID=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                
                } else if (mAccountType == 3) {
                    param_buf.append("&ACCOUNTID=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                    
                } else {
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(mail));
                }                
            }
            
            param_buf.append( "&PIN=" );
            param_buf.append( StringUtils.getURLEncodedString( pin ) );
            param_buf.append( "&AID=" );
            param_buf.append( aid );
            param_buf.append( "&AVER=" );
            param_buf.append( ver );

            // A null lastSyncStamp leaves LAST_SYNC out; an empty string still sends the key with
            // an empty value.
            if (lastSyncStamp != null) {
                param_buf.append( "&LAST_SYNC=" );
                param_buf.append( StringUtils.getURLEncodedString( lastSyncStamp ) );
            }
        } catch( final UnsupportedEncodingException e ) {
            e.printStackTrace();
            return this.generateErrorResponse();
        }

        Log.d("PUBLIS", "BookShelfSyncConnect#connectPullBookshelfData()");



        // lastMod is handed to the GET wrapper on its own, not as a query parameter. The request
        // passes -1 for the retry count and interval.
        return MGConnectionManager.connectHttpGetWrapper(
                param_buf.toString(),
                lastMod,
                true, false,
                -1, -1);
    }



    /**
     * Needs no token or account data: only aid and ver are sent, both unencoded, in a POST body
     * with -1 for the retry count and interval.
     */
    public MGResponse connectPullMagazineshelfData(String aid, String ver ) {


        StringBuilder in_url = new StringBuilder(PULL_MAGAZINE_SHELF_URL);
        final StringBuilder param_buf = new StringBuilder();
        param_buf.append( "AID=" );
        param_buf.append( aid );
        param_buf.append( "&AVER=" );
        param_buf.append( ver );

        Log.d("DebugTrace", "connectPullMagazineshelfData connectHttpPostWrapper called! Params: " + param_buf.toString());

        MGResponse myRespond = MGConnectionManager.connectHttpPostWrapper(
                in_url.toString(), param_buf.toString(),
                true, false,
                -1, -1L);

        return myRespond;
    }



    /**
     * Shared by push and pull when URL encoding throws UnsupportedEncodingException; only the code
     * field is set.
     */
    private MGResponse generateErrorResponse() {
        final MGResponse ret = new MGResponse();
        ret.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
        return ret;
    }



}
