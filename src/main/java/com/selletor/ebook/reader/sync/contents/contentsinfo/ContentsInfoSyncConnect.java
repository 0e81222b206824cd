/*
 * Builds the requests that push a user's bookmark and content information to the server and pull
 * it back, and sends them through MGConnectionManager. Both public methods run the same guards
 * first. An empty device ID returns a response carrying the PIN-input code. A null or empty
 * identifier returns the system-error response from generateErrorResponse. The identifier's
 * parameter name follows accountType, and an encoding failure also falls back to the system-error
 * response. Push sends its parameters as a POST body, while pull appends them to the pull URL as a
 * query string and sends a GET.
 */
package com.selletor.ebook.reader.sync.contents.contentsinfo;

import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * Syncの通信部分を担当するクラス.
 */
class ContentsInfoSyncConnect {
    
    /**
     * Retry settings used only by the push request; the pull request passes -1 for both instead.
     */
    private static final int RETRY_COUNT = 0;
    private static final int RETRY_INTERVAL = 5000;
    
    /** PUSHリクエスト先URL */
    private static final String PUSH_REQUEST_URL = SLIM.makeUrlString("account_bookmark_info/push");
    /** PULLリクエスト先URL */
    private static final String PULL_REQUEST_URL = SLIM.makeUrlString("account_bookmark_info/pull");
    
    /**
     * コンテンツ情報をPUSHする
     * 
     * @param did デバイスID
     * @param email 利用者識別子
     * @param aid アプリID
     * @param aver アプリバージョン
     * @param pin 利用者識別子ハッシュ値
     * @param json 送信するコンテンツ情報JSONデータ
     * @param isFirst Sync初回時かどうかのフラグ
     * @param accountType 利用者識別子の種別
     * @return MGResponse
     */
    MGConnectionManager.MGResponse connectPushContentsInfo(String did, String email, String aid, String aver, String pin, String json, boolean isFirst, String accountType) {
        
        MGConnectionManager.MGResponse response = null;
        
        // DID is not set
        if(did.length() == 0) {
            // This is the only early exit that uses the PIN-input code; every other failure path
            // uses the system-error code.
            response  = new MGConnectionManager.MGResponse();
            response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
            return response;
        }
        
        // ID is not set or IAB is not logged in 
        if(email == null || email.length() == 0) {
            response = generateErrorResponse();
            return response;
        }
        
        // Make POST parameter
        StringBuilder param_buf = null;
        try {
            param_buf = new StringBuilder();
            param_buf.append("DID=");
            param_buf.append(did);
            // TextUtils.isEmpty treats null and "" alike, so either one sends the identifier as
            // EMAIL. A non-empty accountType must be numeric, because only
            // UnsupportedEncodingException is caught around this block. For example, "2" sends
            // &USERID=, "3" sends &ACCOUNTID=, and "1" or any other number such as "7" sends
            // &EMAIL=.
            if(TextUtils.isEmpty(accountType)){
                param_buf.append("&EMAIL=");
                param_buf.append(StringUtils.getURLEncodedString(email));
            }else{
                int valueAccountType = Integer.valueOf(accountType);                
                if(valueAccountType == 1){
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }else if(valueAccountType == 2){
                    param_buf.append("&USERID=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }else if(valueAccountType == 3){
                    param_buf.append("&ACCOUNTID=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }else{
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }
            }
            param_buf.append("&PIN=");
            param_buf.append(StringUtils.getURLEncodedString(pin));
            param_buf.append("&AID=");
            // aid and aver, like did, are appended without URL encoding, so they are expected to
            // hold only characters that are legal in a query.
            param_buf.append(aid);
            param_buf.append("&AVER=");
            param_buf.append(aver);
            param_buf.append("&PVER=");
            // The push body always declares protocol version 1; the pull query sends no PVER.
            param_buf.append("1");
            // The first_sync flag is added only on the first push. Otherwise the parameter is left
            // out entirely rather than sent as false.
            if(isFirst == true) {
                param_buf.append("&first_sync=");
                param_buf.append("true");
            }
            // The JSON payload is URL-encoded and placed last, so any characters in it cannot
            // break the preceding key=value pairs.
            param_buf.append("&json=");
            param_buf.append(StringUtils.getURLEncodedString(json));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return generateErrorResponse();
        }
       
        Log.d( "PUBLIS", "ContentsInfoSyncConnect#connectPushContentsInfo()" ); 
       
        response = MGConnectionManager.connectHttpPostWrapper(PUSH_REQUEST_URL , param_buf.toString() , true, false, RETRY_COUNT, RETRY_INTERVAL);
        
        return response;
    }
    
    /**
     * コンテンツ情報をPULLする
     * 
     * @param did デバイスID
     * @param email 利用者識別子
     * @param aid アプリID
     * @param aver アプリバージョン
     * @param pin 利用者識別子ハッシュ値
     * @param lastSyncStamp 最終同期時刻
     * @param lastMod 最終Mod時刻
     * @param accountType 利用者識別子の種別
     * @return Api#MGResponse
     */
    MGConnectionManager.MGResponse connectPullContentsInfo(String did, String email, String aid, String aver, String pin, String lastSyncStamp, String lastMod, String accountType) {
        MGConnectionManager.MGResponse response = null;
        
        // DID is not setted
        if(did.length() == 0) {
            response  = new MGConnectionManager.MGResponse();
            response.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
            return response;
        }
        
        // ID is not setted or IAB is not logged in 
        if(email == null || email.length() == 0) {
            response = generateErrorResponse();
            return response;
        }
        
        StringBuilder param_buf;
        try
        {
        
            // Make GET parameter
            param_buf = new StringBuilder(PULL_REQUEST_URL);
            param_buf.append("?DID=");
            param_buf.append(did);
            if(TextUtils.isEmpty(accountType)){
                param_buf.append("&EMAIL=");
                param_buf.append(StringUtils.getURLEncodedString(email));
            }else{
                int valueAccountType = Integer.valueOf(accountType);                
                if(valueAccountType == 1){
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }else if(valueAccountType == 2){
                    param_buf.append("&USERID=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }else if(valueAccountType == 3){
                    param_buf.append("&ACCOUNTID=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }else{
                    param_buf.append("&EMAIL=");
                    param_buf.append(StringUtils.getURLEncodedString(email));
                }
            }
            param_buf.append("&PIN=");
            param_buf.append(StringUtils.getURLEncodedString(pin));
            param_buf.append("&AID=");
            param_buf.append(aid);
            param_buf.append("&AVER=");
            param_buf.append(aver);
            // LAST_SYNC is sent only when a timestamp exists; an empty string is still sent, as an
            // empty value.
            if(lastSyncStamp != null)
            {
                param_buf.append("&LAST_SYNC=");
                param_buf.append(StringUtils.getURLEncodedString(lastSyncStamp));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return generateErrorResponse();
        }
        Log.d( "PUBLIS", "ContentsInfoSyncConnect#connectPullContentsInfo()" ); 
        // lastMod is not part of the query; it goes to the GET wrapper as a separate argument.
        response = MGConnectionManager.connectHttpGetWrapper(param_buf.toString() , lastMod, true,  false, -1, -1);
        
        return response;
    }
    
    /**
     * エラーレスポンスを生成する
     * 
     * @return エラーレスポンス
     */
    private MGConnectionManager.MGResponse generateErrorResponse() {
        // A new response object is built on each call, so callers may change the one they receive.
        MGConnectionManager.MGResponse ret = new MGConnectionManager.MGResponse();
        ret.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
        return ret;
    }
}
