/*
 * Sends form-encoded POST requests and GET downloads to the book service and returns each outcome
 * as an MGResponse holding the HTTP status, a service result code, and either a body or the result
 * of saving to a file. Public connect* methods build the parameter string and call a retrying
 * wrapper. That wrapper loops over a single-attempt wrapper, which runs executeHttpClientPost or
 * executeHttpClientGet on a new Apache client. Shared static state includes a cookie jar,
 * registries of in-flight requests that abortHttpGet/abortHttpPost cancel from other threads, an
 * offline flag, the last maintenance reply, and ETags stored through MGDatabaseManager.
 * getResponseStateByCode turns the string codes into integer states for callers.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.common.connect.AuthConnect;
import com.selletor.ebook.reader.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class MGConnectionManager
{
    private static final String LOG_TAG = "PUBLIS";

    /**
     * Default timeouts in milliseconds: 10 000 ms to open a connection and 60 000 ms for socket
     * reads. The public GET wrappers substitute these whenever a caller passes -1 for either
     * value. POSTs always use them.
     */
    public static final int CONNECT_TIMER = 10 * 1000;
    public static final int REPLY_TIMER = 60 * 1000;

    /**
     * A retried call makes at most 3 attempts. After every attempt that does not end the loop it
     * sleeps 1000 ms, including after the third, so a call that fails every time spends about 3
     * seconds sleeping on top of the request time.
     */
    private static final int MGCM_MAX_RETRY_COUNT = 3;
    private static final long MGCM_RETRY_INTERVAL = 1000;
    private static final boolean MGCM_USE_HTTPCLIENT = true;
    /**
     * Assigned once in the static initializer below, so it is fixed for the life of the process
     * and sent as User-Agent on every request.
     */
    public static final String MGCM_USER_AGENT;

    /**
     * Registries of requests in flight. executeHttpClient* adds one entry before executing and
     * removes it in its finally block. Both lists are guarded by mGetLock and mPostLock, and
     * duplicate keys are allowed.
     */
    private static final ArrayList<HttpPosttingInfo> mHttpPostArray = new ArrayList<HttpPosttingInfo>();
    private static final ArrayList<HttpGettingInfo> mHttpGetArray = new ArrayList<HttpGettingInfo>();

    private static final Object mGetLock = new Object();
    private static final Object mPostLock = new Object();

    /**
     * Starts as true. It is read and written only under mOfflineStatusLock through
     * getOfflineStatus and setOfflineStatus, and nothing else in this class consults it.
     */
    private static final Object mOfflineStatusLock = new Object();
    private static boolean offlineStatus = true;
    /**
     * The cookie jar maps a cookie name to the whole Set-Cookie value it came from. Replies merge
     * into it through setCookie, and putCookie sends it back on requests that ask for cookies.
     */
    private static HashMap<String, String> mCookie = new HashMap<String, String>();
    private static final Object mCookieLock = new Object();

    /**
     * Sent as the Accept-Encoding request header. It is also matched with contains() against a
     * reply's Content-Encoding to decide whether getContentInputStream wraps the stream in a
     * GZIPInputStream.
     */
    private static final String ACCEPT_ENCODING = "gzip";
    /**
     * The text that marks a paged v1 list URL.
     */
    private static final String INCLUDE_V1_PAGE = "v1/contents?page=";
    /**
     * processServiceUnavailable searches a 503 body for this text. Only a body containing it is
     * kept as the maintenance reply and reported as H503; any other 503 is reported as H504.
     */
    private static final String SERVER_MAINTENANCE_MODE_REPLY_MESSAGE = "Offline for Maintenance";

    /**
     * Endpoint URLs are built once, at class load, by passing each relative path to
     * SLIM.makeUrlString. connectCheckOrder tells the look-inside endpoint apart by the
     * "look_inside" text in its URL.
     */
    public static final String MGCM_URL_AUTH = SLIM.makeUrlString("user_sessions/create");
    public static final String MGCM_URL_ADDUSER = SLIM.makeUrlString("users/create");
    public static final String MGCM_URL_GETLIST = SLIM.makeUrlString("contents/list.json");
    public static final String MGCM_URL_CHECKORDER = SLIM.makeUrlString("user_contents/check");
    public static final String MGCM_URL_LOOKINSIDEORDER = SLIM.makeUrlString("user_contents/look_inside");
    public static final String MGCM_URL_NEXTCONTENT = SLIM.makeUrlString("contents/next");

    /**
     * Format templates that take the page number and then the page size as %d values.
     */
    public static final String SPLIT_CONTENTS_REQUEST_URL_PER_PAGE = SLIM.makeUrlString("contents/list.json?page=%d&per_page=%d");
    /**
     * The path text of the v1 template contains INCLUDE_V1_PAGE. Any request URL that keeps that
     * text gets If-None-Match in executeHttpClientGet, ETag capture in prepareResponse, and
     * NOPAGEUPDATE instead of NOUPDATE on a 304.
     */
    public static final String SPLIT_V1_CONTENTS_REQUEST_URL_PER_PAGE = SLIM.makeUrlString("v1/contents?page=%d&per_page=%d");

    /**
     * Sent as a request header on GETs whenever last_mod is non-null. The server's Last-Modified
     * value is copied back into MGResponse.last_modified, so a caller can send it on the next
     * request.
     */
    public static final String MGV_RESPONSE_HEADER_IFLASTMODIFIED = "If-Modified-Since";
    public static final String MGV_RESPONSE_HEADER_LASTMODIFIED = "Last-Modified";
    
    /**
     * Custom reply headers read by prepareResponse, each through getLastHeader so only the last
     * occurrence counts. They carry the result code, the total page count, a purchase date and a
     * numeric nonce.
     */
    private static final String MGV_RESPONSE_HEADER_PURCHASEDDATE = "x-mgv-PurchasedDate";
    private static final String MGV_RESPONSE_HEADER_IDENTIFIER = "x-mgv-response";
    private static final String MGV_RESPONSE_HEADER_TOTALPAGES = "x-mgv-TotalPages";
    private static final String MGV_RESPONSE_HEADER_NONCE = "Nonce";

    /**
     * Result codes as carried in the x-mgv-response reply header. getResponseStateByCode maps each
     * one to an integer state below. SYSTEMERROR ("L08") is also the code of a new MGResponse, so
     * a reply that never sets a code reports a system error.
     */
    static public final String MGV_HTTP_RESPONSECODE_STRING_INPUTPIN = "100";
    static public final String MGV_HTTP_RESPONSECODE_STRING_ADDPIN = "101";
    static public final String MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR = "L08";
    static public final String MGV_HTTP_RESPONSECODE_STRING_BADREQUEST = "400";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOUPDATE = "200";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOPAGEUPDATE = "201";
    static public final String MGV_HTTP_RESPONSECODE_STRING_WAITORDER = "300";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOORDER = "301";
    static public final String MGV_HTTP_RESPONSECODE_STRING_SESSIONTIMEOUT = "110";
    static public final String MGV_HTTP_RESPONSECODE_STRING_ORDERIMCOMPLETE = "302";
    static public final String MGV_HTTP_RESPONSECODE_STRING_ORDERFAILED = "399";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOEMAIL = "001";
    static public final String MGV_HTTP_RESPONSECODE_STRING_OK = "000";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE = "010";

    /**
     * These are set on the client side rather than read from a header. L02 and L03 stand for 404
     * and 403, L04 for a cancelled request and L05 for a storage shortage. The H codes come from
     * executeHttpClientPost, which turns an unhandled status of 500 or above into "H" plus the
     * status, so 502 becomes "H502".
     */
    static public final String MGV_HTTP_RESPONSECODE_STRING_CONTENTSLIST_LOAD_FROM_DB = "L00";
    static public final String MGV_HTTP_RESPONSECODE_STRING_CONTENTSLIST_RETRY = "L01";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOT_FOUND = "L02";
    static public final String MGV_HTTP_RESPONSECODE_STRING_FORBIDDEN = "L03";
    static public final String MGV_HTTP_RESPONSECODE_STRING_CANCELLED = "L04";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOLOCALSPACE = "L05";
    static public final String MGV_HTTP_RESPONSECODE_STRING_TIMER_EXPIERD = "L06";
    static public final String MGV_HTTP_RESPONSECODE_STRING_SERVICESTOPPED = "L07";
    static public final String MGV_HTTP_RESPONSECODE_STRING_BADGATEWAY = "H502";
    static public final String MGV_HTTP_RESPONSECODE_STRING_GATEWAYTIMEOUT = "H504";
    static public final String MGV_HTTP_RESPONSECODE_STRING_INTERNAL_SERVER_ERROR = "H500";
    static public final String MGV_HTTP_RESPONSECODE_STRING_NOT_IMPLEMENTED = "H501";
    static public final String MGV_HTTP_RESPONSECODE_STRING_VERSION_NOT_SUPPORTED = "H505";
    static public final String MGV_HTTP_RESPONSECODE_STRING_INSUFFICIENT_STORAGE = "H507";
    static public final String MGV_HTTP_RESPONSECODE_STRING_SERVICE_UNAVAILABLE = "H503";

    /**
     * 100 KiB (102 400 bytes). It is the read chunk in readInputStream and the upper bound of the
     * chunk in processServiceUnavailable.
     */
    public static final int BUFFER_SIZE = 100 * 1024;
    
    /**
     * Integer states returned by getResponseStateByCode and tested by checkEnableToRetry.
     * WAITTIMEOUT, OFFLINEMODE, OFFLINEMODE_NOT_SIGNIN, ILLEGALCONTENTSID, ORDERPENDING and
     * ABORTREQUEST have no string counterpart in either mapping method. HTTPFAILED is returned
     * only for a null code.
     */
    public static final int MGV_HTTP_RESPONSECODE_OK = 0;
    public static final int MGV_HTTP_RESPONSECODE_INPUTPIN = 1;
    public static final int MGV_HTTP_RESPONSECODE_ADDPIN = 2;
    public static final int MGV_HTTP_RESPONSECODE_NOUPDATE = 3;
    public static final int MGV_HTTP_RESPONSECODE_WAITORDER = 4;
    public static final int MGV_HTTP_RESPONSECODE_NOORDER = 5;
    public static final int MGV_HTTP_RESPONSECODE_ORDERIMCOMPLETE = 6;
    public static final int MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB = 7;
    public static final int MGV_HTTP_RESPONSECODE_CONTENTSLIST_RETRY = 8;
    public static final int MGV_HTTP_RESPONSECODE_NOTFOUND = 9;
    public static final int MGV_HTTP_RESPONSECODE_FORBIDDEN = 10;
    public static final int MGV_HTTP_RESPONSECODE_NOPAGEUPDATE = 11;
    public static final int MGV_HTTP_RESPONSECODE_SYSTEMERROR = -1;
    public static final int MGV_HTTP_RESPONSECODE_BADREQUEST = -2;
    public static final int MGV_HTTP_RESPONSECODE_WAITTIMEOUT = -3;
    public static final int MGV_HTTP_RESPONSECODE_HTTPFAILED = -4;
    public static final int MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT = -5;
    public static final int MGV_HTTP_RESPONSECODE_ORDERFAILED = -6;
    public static final int MGV_HTTP_RESPONSECODE_CANCELLED = -7;
    public static final int MGV_HTTP_RESPONSECODE_TIMEREXPIRED = -9;
    public static final int MGV_HTTP_RESPONSECODE_OFFLINEMODE = -12;
    public static final int MGV_HTTP_RESPONSECODE_OFFLINEMODE_NOT_SIGNIN = -25;
    public static final int MGV_HTTP_RESPONSECODE_NOLOCALSPACE = -13;
    public static final int MGV_HTTP_RESPONSECODE_ILLEGALCONTENTSID = -14;
    public static final int MGV_HTTP_RESPONSECODE_NEEDUPGRADE = -17;
    public static final int MGV_HTTP_RESPONSECODE_ORDERPENDING = -11;
    public static final int MGV_HTTP_RESPONSECODE_GATEWAYERROR = -8;
    public static final int MGV_HTTP_RESPONSECODE_SERVERERROR = -15;
    public static final int MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE = -24;
    public static final int MGV_HTTP_RESPONSECODE_ABORTREQUEST = -10;

    /**
     * Holds the body of the most recent 503 reply whose text contained the maintenance message. It
     * is written in processServiceUnavailable and read or cleared by the two accessors at the end
     * of the class. All three are static synchronized, so they share the class monitor.
     */
    private static String mMaintenanceReplyBody = null;

    /**
     * Prefix of every ETag entry in app data. The full key is this prefix followed by the request
     * URL, as getEtag builds it.
     */
    private static final String PREF_ETAG_LIST = "etag_store";

    /**
     * Volatile, so a value set by init on one thread is seen by request threads. getEtag and
     * removeEtagAll dereference it, while setEtag goes through the static
     * MGDatabaseManager.setAppDataSafe and does not use it.
     */
    private static volatile MGDatabaseManager mDbmgr = null;

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private MGConnectionManager()
    {
    }
    /**
     * Must run before any v1 list GET, because executeHttpClientGet calls getEtag, which reads
     * from this manager.
     */
    public static void init(final MGDatabaseManager dbmgr)
    {
        mDbmgr = dbmgr;
    }

    /**
     * After this, getEtag and removeEtagAll dereference null until init runs again, so request
     * threads that fetch v1 list URLs must have finished first.
     */
    public static void destroy()
    {
        mDbmgr = null;
    }
    /**
     * Hands the ETag prefix to removeAppDataContainKey so every stored ETag, each of whose keys
     * begins with that prefix, can be dropped in one call. It returns that call's result.
     */
    static boolean removeEtagAll()
    {
        return mDbmgr.removeAppDataContainKey(PREF_ETAG_LIST);
    }

    /**
     * A null key is ignored. The value is stored under prefix plus key as given. For
     * executeHttpClientGet to find it later, the key must be the exact request URL.
     */
    static void setEtag(String key, String value)
    {
        if(key != null)
        {
            MGDatabaseManager.setAppDataSafe(MGConnectionManager.PREF_ETAG_LIST + key, value);
            Log.d(LOG_TAG,"MGConnectionManager#setEtag() key=" + key + " value=" + value);
        }
    }

    /**
     * Looks up the ETag stored for a URL. executeHttpClientGet sends the result as If-None-Match
     * only when it is non-null.
     */
    private static String getEtag(final String key)
    {
        String value = mDbmgr.getAppData(MGConnectionManager.PREF_ETAG_LIST + key);
        Log.d(LOG_TAG
            , "MGConnectionManager#getEtag() key=" + key + " value=" + value);
        return value;
    }


    /**
     * Result of one request. The constructor's defaults mark "nothing received": code L08,
     * httpResCode -1, totalPage -1 and nonce -1. The cancel helpers also set httpResCode back to
     * -1, and both retry wrappers stop on -1, so a cancelled request is not retried.
     */
    public static class MGResponse
    {
        /**
         * On a 200 this is the x-mgv-response header value, which is null when the header is
         * absent. Otherwise it is one of the client-side codes set by the execute methods, or left
         * at the L08 default.
         */
        public String code;
        public String last_modified;
		public int httpResCode;
        /**
         * Filled only on a 200 that is not written to a file. It stays null for file downloads and
         * for error statuses.
         */
        public byte[] body;
        public int totalPage;
        public Date purchasedDate;
        public long nonce;
        public String etag;
        /**
         * The request URL. prepareResponse reads it to decide whether to capture an ETag, so the
         * execute methods set it before calling prepareResponse.
         */
        public String url;

		public MGResponse()
		{
		    code = MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
			httpResCode = -1;
            body = null;
            totalPage = -1;
            purchasedDate = null;
            nonce = -1;
            etag = null;
            url = null;
		}
    }

    /**
     * Registry entry linking a key (content id or URL) to the client and request of one running
     * GET. abortHttpGet sets mAborted, and the finally block of executeHttpClientGet reads it to
     * report CANCELLED instead of a failure.
     */
    public static class HttpGettingInfo
    {
        private boolean mAborted;
        private DefaultHttpClient mHttp;
        private final String mKey;
        private HttpGet mGet;

        /**
         * Created only by addHttpGettingInfo while it holds mGetLock. Each entry starts out not
         * aborted.
         */
        HttpGettingInfo(final DefaultHttpClient http, final String key, final HttpGet get)
        {
            mAborted = false;
            mHttp = http; mKey = key;
            mGet = get;
        }

        /**
         * Returns the client, mHttp. abortHttpGet shuts down that client's connection manager.
         */
        private DefaultHttpClient getHttpGet()
        { return mHttp; }

        private boolean isAborted() { return mAborted; }

        /**
         * Called under mGetLock from abortHttpGet, before the request is aborted, so the worker
         * thread already sees the flag when its blocked call fails.
         */
        private void setAborted(final boolean abort)
        { mAborted = abort; }
    }

    /**
     * POST counterpart of HttpGettingInfo, used in the same way by executeHttpClientPost and
     * abortHttpPost under mPostLock.
     */
    public static class HttpPosttingInfo
    {
        private boolean mAborted;
        private DefaultHttpClient mHttp;
        private final String mKey;
        private HttpPost mPost;

        HttpPosttingInfo(final DefaultHttpClient http, final String key, final HttpPost post)
        {
            mAborted = false;
            mHttp = http; mKey = key;
            mPost = post;
        }

        private DefaultHttpClient getHttpPost() { return mHttp; }

        private boolean isAborted() { return mAborted; }

        private void setAborted(final boolean abort) { mAborted = abort; }
    }

    /**
     * Builds the user agent once from the Android release and the default locale. For example,
     * release "9" with locale en_US puts "Android 9; en_US; generic" into the string. A locale
     * change after class load is not reflected.
     */
    static
    {
        Locale locale = Locale.getDefault();
        MGCM_USER_AGENT = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " +
                                   locale.toString() + "; generic) like Gecko NetFrontMagazineViewer/  ";
    }

    /**
     * Passes every argument unchanged to AuthConnect.connectAuth and returns its result.
     */
    public static MGResponse connectAuth(
            Context c,
            String mode,
            String account,
            String pin,
            String appli_id,
            String appli_version,
            String deviceId,
            String oldDeviceId,
            String store,
            String userid,
            String accountid)
    {
        return AuthConnect.connectAuth(c, mode, account, pin, appli_id, appli_version, deviceId, oldDeviceId, store, userid, accountid);
    }


    /**
     * Posts the content-list request to in_uri with cookies and up to three attempts. The body
     * carries the last update stamp, the device id, the screen size in portrait terms, the app id
     * and version, two fixed flags and an optional list of formats.
     */
    public static MGResponse connectGetContentsList(
    		Context c,
    		String last_update,
    		String appli_id,String appli_version,
    		String in_uri, String deviceId,
    		String[] availableContentFormats
    		)
    {
    	StringBuilder param_buff;
    	WindowManager windowManager = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
    	int width =0, height=0;
    	// Reports the screen in portrait terms: the smaller side becomes W. A 1920×1080 landscape
    	// display gives W=1080, H=1920, and so does a 1080×1920 portrait one. A square screen
    	// takes the else branch, which yields the same two values.
    	if(windowManager.getDefaultDisplay().getWidth() < windowManager.getDefaultDisplay().getHeight())
    	{
    		width = windowManager.getDefaultDisplay().getWidth();
    		height = windowManager.getDefaultDisplay().getHeight();
    	}
    	else
    	{
    		height = windowManager.getDefaultDisplay().getWidth();
    		width = windowManager.getDefaultDisplay().getHeight();
    	}

    	// Sends a fixed twelve-zero LASTUP whenever no stamp is given or a mock time is
    	// configured. So LASTUP is always present, and under a mock time the caller's stamp is
    	// ignored.
    	if(last_update == null || SLIM_CONFIG.CONFIG_MOCK_TIME != null)
    		last_update ="000000000000";

    	param_buff = new StringBuilder();
    	param_buff.append("LASTUP=");
    	param_buff.append(last_update);
    	param_buff.append("&DID=");
    	param_buff.append(deviceId);
    	param_buff.append("&W=");
    	param_buff.append(width);
    	param_buff.append("&H=");
    	param_buff.append(height);
		param_buff.append("&AID=");
		param_buff.append(appli_id);
		param_buff.append("&AVER=");
		param_buff.append(appli_version);
        param_buff.append("&with_tag_sort_code=1");
        param_buff.append("&include_unavailable_contents=1");

        // Each format is followed by a comma, the last one included. For example, {"epub","pdf"}
        // gives "&FORMATS=epub,pdf,". An empty array appends "&FORMATS=" with nothing after it,
        // and a null array omits the parameter.
        if(availableContentFormats != null) {
        	param_buff.append("&FORMATS=");
        	for(String i: availableContentFormats) {
        		param_buff.append(i);
        		param_buff.append(',');
        	}
        }

        return connectHttpPostWrapper(in_uri, param_buff.toString(), true, true , MGCM_MAX_RETRY_COUNT, MGCM_RETRY_INTERVAL);
    }

    /**
     * The body starts with CID. Because of this, getContentsIdFromParam makes the content id the
     * registry key in executeHttpClientPost, and abortHttpPost(contentId) can cancel this request.
     * The Context is not used in the body.
     */
    private static MGResponse connectGetNextContentId(
    		final Context c,
    		final String contentId,
            final String inUri,
    		final String deviceId)
    {
    	StringBuilder paramBuff;

    	paramBuff = new StringBuilder();
    	paramBuff.append("CID=");
    	paramBuff.append(contentId);
    	paramBuff.append("&DID=");
    	paramBuff.append(deviceId);

        return connectHttpPostWrapper(inUri, paramBuff.toString(), true, true , MGCM_MAX_RETRY_COUNT, MGCM_RETRY_INTERVAL);
    }

    /**
     * Public form that always posts to the next-content endpoint.
     */
    public static MGResponse connectGetNextContentId(
    		Context c,
    		String contentId,
    		String deviceId)
    {
        return connectGetNextContentId(c, contentId, MGCM_URL_NEXTCONTENT, deviceId);
    }

    /**
     * Checks an order against the default check-order endpoint. The full overload below builds the
     * body.
     */
    static MGResponse connectCheckOrder(Context c,
    									String content_id,
    									String appli_id,
    									String appli_version,
    									String deviceId,
    									int    content_format,
    									String content_version,
    									String isMagazine
    									)
    {
        return connectCheckOrder(MGCM_URL_CHECKORDER, c, content_id, appli_id, appli_version, deviceId, content_format, content_version, isMagazine);
    }

    /**
     * Builds a form body from the content id, device id, portrait screen size from ScreenUtils,
     * and app id and version, then adds optional fields. It posts with cookies and up to three
     * attempts. Because CID comes first, the content id becomes the abort key.
     */
    static MGResponse connectCheckOrder(String url,
                                        Context c,
                                        String content_id,
                                        String appli_id,
                                        String appli_version,
                                        String deviceId,
                                        int    content_format,
                                        String content_version,
                                        String isMagazine
                                        )
    {
    	StringBuilder param_buff;
  		int width, height;

    	width = ScreenUtils.getScreenWidthPortrait(c);
    	height = ScreenUtils.getScreenHeightPortrait(c);

    	param_buff = new StringBuilder();
  		param_buff.append("CID=");
  		param_buff.append(content_id);
  		param_buff.append("&DID=");
  		param_buff.append(deviceId);
  		param_buff.append("&W=");
  		param_buff.append(width);
  		param_buff.append("&H=");
  		param_buff.append(height);
  		param_buff.append("&AID=");
  		param_buff.append(appli_id);
  		param_buff.append("&AVER=");
  		param_buff.append(appli_version);
  		// The URL alone decides the M=1 flag, so a URL containing "look_inside", such as the
  		// look-inside endpoint, gets it. The check is case-sensitive.
  		if(url.contains("look_inside"))
  		{
  			param_buff.append("&M=1");
  		}
  		// CVER and FORMAT are sent only together and only with a content version. The version
  		// string and the integer format are converted by MGContentsManager.
  		if(content_version != null)
  		{
  			if(isMagazine != null)
  			{
  	  			param_buff.append("&CVER=");
  	  			param_buff.append(MGContentsManager.convertContentVerStr2Int(content_version));
  			}
  			else
  			{
  	  			param_buff.append("&CVER=");
  	  			param_buff.append(MGContentsManager.convertContentVerStr2Int(content_version));
  			}
  			param_buff.append("&FORMAT=");
  			param_buff.append(MGContentsManager.convertContentFormatIntToStr(content_format));
  		}

  		// Any non-null isMagazine adds SHELFTYPE=1, whatever the string holds, so even "false"
  		// adds it.
  		if(isMagazine != null)
  		{
          	param_buff.append("&SHELFTYPE=1");
  		}
  		return connectHttpPostWrapper(url, param_buff.toString(), true, true, MGCM_MAX_RETRY_COUNT, MGCM_RETRY_INTERVAL);
    }


    /**
     * Downloads prefix + file_name into storage at the relative path content_id/file_name, e.g.
     * "<id>/page1.jpg". Since File.separatorChar is '/' on Android, getContentsIdFromFilename can
     * find the id in that path. The id then keys the registry, so abortHttpGet(content_id) cancels
     * the download. last_mod is sent as If-Modified-Since, and cookies are not sent.
     */
    public static MGResponse connectDownload(String url_prefix, String file_name,
                                             String content_id, String last_mod, boolean useRetry,
                                             DownloadProgressNotifycationListener listener,
                                             MGTaskManager.Cancellable cancellable, MGFileManager fileManager)
    {
        String in_url = url_prefix + file_name;
        String fname = content_id + File.separatorChar + file_name;

        return connectHttpGetWrapper(in_url, fname, last_mod, false, useRetry, listener,
                                     cancellable, fileManager, CONNECT_TIMER, REPLY_TIMER);
     }

    /**
     * Saves the image under the relative path tmp/<content_id> with no If-Modified-Since and no
     * cookies. The abort key is the content id if StringUtils.isContentsId accepts it, otherwise
     * the URL.
     */
    public static MGResponse connectLoadCoverImage(String url, String content_id, boolean useRetry, MGFileManager fileManager)
    {
        String fname = "tmp" + File.separatorChar + content_id;
        return connectHttpGetWrapper(url, fname, false, useRetry, null, null, fileManager);
    }

    /**
     * Same as connectLoadCoverImage, but the file name given by the caller is used under tmp.
     */
    public static MGResponse connectDownloadPreview(String url, String file_name, boolean useRetry, MGFileManager fileManager)
    {
        String fname = "tmp" + File.separatorChar + file_name;
        return connectHttpGetWrapper(url, fname, false, useRetry, null, null, fileManager);
    }

    /**
     * The server's Nonce reply header is parsed by prepareResponse into MGResponse.nonce. If the
     * header is missing or not a number, nonce stays at -1.
     */
    static MGResponse connectCreateNonce(String url, String appId, String appVer, String device_id)
    {
        return connectHttpPostWrapper(
            url, "AID=" + appId + "&AVER=" + appVer + "&DID=" + device_id, true, true, MGCM_MAX_RETRY_COUNT, MGCM_RETRY_INTERVAL);
    }

    /**
     * The five fields go through UrlEncodedFormEntity, so characters such as '+', '/' and '=' in
     * the receipt and signature are percent-escaped. The encoded text is read back with
     * EntityUtils and posted through the normal retry path. Returns null if encoding throws or the
     * wrapper returns null. With no CID, the abort key is the URL.
     */
    static MGResponse connectVerifyReceipt(String url,
                                           String signedData,
                                           String signature, String deviceId, String appId, String appVer)
    {
        MGResponse ret = null;

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("DID", deviceId));
        params.add(new BasicNameValuePair("AID", appId));
        params.add(new BasicNameValuePair("AVER", appVer));
        params.add(new BasicNameValuePair("RECEIPT", signedData));
        params.add(new BasicNameValuePair("SIGNATURE", signature));

        try
        {
            HttpEntity entity = new UrlEncodedFormEntity(params);
            String param = EntityUtils.toString(entity);
            ret = connectHttpPostWrapper(
                url, param, true, true, MGCM_MAX_RETRY_COUNT, MGCM_RETRY_INTERVAL);
        }
        catch(UnsupportedEncodingException ex)
        {            
        }
        catch (IOException e)
        {
        }
       
        return ret;
    }

    /**
     * Runs one attempt with no retry. An IOException that escapes the chosen method becomes null,
     * which the retry loop counts as a failed attempt.
     */
    private static MGResponse connectHttpPostWrapper(
        String in_url,
        String in_params,
        boolean useCookie)
    {
        Log.d("KINH", "connectHttpPostWrapper_333:in_url = " + in_url + ".in_params="+ in_params); 
        MGResponse ret;
        try
        {
            ret =
                (MGCM_USE_HTTPCLIENT) ?
                executeHttpClientPost(in_url, in_params, useCookie) :
                (in_url.startsWith("https://")) ?
                connectHttpsPost(in_url, in_params, useCookie) :
                connectHttpPost(in_url, in_params, useCookie);
           
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret = null;
            Log.e(LOG_TAG,"connectHttpPostWrapper::receive IOException, ret = null");
        }
        
    
        return ret;
    }

    /**
     * Without retry, makes exactly one attempt. With retry, it repeats up to RETRY_COUNT times and
     * stops at the first result that is final: status 200, -1 (cancelled), 503, 404 or 403, or
     * code "010". Anything else, such as null, 500 or 400, is retried. The last attempt's result
     * is returned, so callers can still get null or an error status. A RETRY_COUNT of 0 returns
     * null.
     */
    public static MGResponse connectHttpPostWrapper(
        String in_url,
        String in_params,
        boolean  useCookie,
        boolean  useRetry,
        final int RETRY_COUNT, final long RETRY_INTERVAL)
    {
        MGResponse ret;
        Log.d("KINH", "connectHttpPostWrapper_111:in_url = " + in_url + ".in_params="+ in_params); 
        
        if(!useRetry)
        {
            ret = connectHttpPostWrapper(in_url, in_params, useCookie);
        }
        else
        {
            ret = null;

            for(int i = 0; i < RETRY_COUNT; ++i)
            {
                if((ret = connectHttpPostWrapper(in_url, in_params, useCookie)) == null)
                {
                    Log.v(LOG_TAG,"++ connectHttpPostWrapper::error retry url=" + in_url + ", rescode=null");

                } else if((HttpURLConnection.HTTP_OK == ret.httpResCode)
                          || (-1 == ret.httpResCode)
                          || (HttpURLConnection.HTTP_UNAVAILABLE == ret.httpResCode)
                          || MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE.equals(ret.code)
                          || (HttpURLConnection.HTTP_NOT_FOUND == ret.httpResCode)
                          || (HttpURLConnection.HTTP_FORBIDDEN == ret.httpResCode))
                {
                    break;
                }
                else
                {
                    Log.v(LOG_TAG,"++ connectHttpPostWrapper::error retry url=" + in_url + ", rescode=" + ret.httpResCode);
                }

                // The pause runs after every non-final attempt, including the last one. An
                // interrupt is swallowed and the loop carries on.
                try
                {
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException e)
                {

                }
            }
        }

        return ret;
    }

    /**
     * Runs one GET with explicit timeouts. An IOException that escapes the chosen method is
     * swallowed and yields null.
     */
    private static MGResponse connectHttpGetWrapper(
        String in_url,
        String in_filename,
        String last_mod,
        boolean useCookie,
        DownloadProgressNotifycationListener listener,
        MGTaskManager.Cancellable cancellable, MGFileManager fileManager,
        final int CONNECT_TIMER, final int REPLY_TIMER)
    {
        MGResponse ret = null;
        try
        {
            ret = (MGCM_USE_HTTPCLIENT)?
                      executeHttpClientGet(
                          in_url, in_filename, last_mod, useCookie, listener, 
                          cancellable, fileManager, CONNECT_TIMER, REPLY_TIMER):
                  (in_url.startsWith("https://")) ?
                      connectHttpsGet(in_url, in_filename, last_mod, useCookie, 
                                      listener, cancellable, fileManager):
                      connectHttpGet(in_url, in_filename, last_mod, useCookie, 
                                     listener, cancellable, fileManager);
        }
        catch (IOException e)
        {
        }

        return ret;
    }

    /**
     * Convenience overload: no If-Modified-Since and the default timeouts.
     */
    private static MGResponse connectHttpGetWrapper(
        String in_url,
        String in_filename,
        boolean useCookie,
        boolean useRetry,
        DownloadProgressNotifycationListener listener,
        MGTaskManager.Cancellable cancellable, MGFileManager fileManager)
    {
        return connectHttpGetWrapper(in_url, in_filename, (String)null,
                                     useCookie, useRetry, listener,
                                     cancellable, fileManager, CONNECT_TIMER, REPLY_TIMER);
    }

    /**
     * Returns the body in memory, since no file name is given, and passes no listener, cancellable
     * or file manager. Either timeout may be -1 to use the default: (-1, 5000) gives 10 000 ms to
     * connect and 5 000 ms to read.
     */
    public static MGResponse connectHttpGetWrapper(String url,
                                                   String last_mod,
                                                   boolean useCookie,
                                                   boolean useRetry,
                                                   int CONNECT_TIME,
                                                   int REPLY_TIME)
    {
    	return connectHttpGetWrapper(url, (String) null, last_mod, useCookie, useRetry, null, null, null, (CONNECT_TIME != -1) ? CONNECT_TIME : CONNECT_TIMER, (REPLY_TIME != -1) ? REPLY_TIME : REPLY_TIMER);
	}

    /**
     * Like the in-memory overload, but the reply is written to in_filename through fmgr. A
     * relative name goes under storage and an absolute one to that exact path.
     */
    public static MGResponse connectHttpGetWrapper(String url,
                                                   String in_filename,
                                                   String last_mod,
                                                   boolean useCookie,
                                                   boolean useRetry,
                                                   MGFileManager fmgr,
                                                   int CONNECT_TIME,
                                                   int REPLY_TIME)
    {
    	return connectHttpGetWrapper(url, in_filename, last_mod, useCookie, useRetry, null, null, fmgr, (CONNECT_TIME != -1) ? CONNECT_TIME : CONNECT_TIMER, (REPLY_TIME != -1) ? REPLY_TIME : REPLY_TIMER);
	}

    /**
     * Same retry rule as the POST wrapper, with 304 Not Modified also final. It always uses the
     * class constants: 3 attempts and a 1000 ms pause.
     */
    private static MGResponse connectHttpGetWrapper(String url,
                                        String in_filename,
                                        String last_mod,
                                        boolean useCookie,
                                        boolean useRetry,
                                        DownloadProgressNotifycationListener listener, 
                                        MGTaskManager.Cancellable cancellable, 
                                        MGFileManager fileManager, 
                int CONNECT_TIME, int REPLY_TIME)
    {
        MGResponse ret;
        if(!useRetry)
        {
        	ret = connectHttpGetWrapper(url, in_filename, last_mod, useCookie, listener, cancellable, fileManager , CONNECT_TIME, REPLY_TIME);
		}
        else
        {
            ret = null;

            for(int i = 0; i < MGCM_MAX_RETRY_COUNT; ++i)
            {
            	ret = connectHttpGetWrapper(url, in_filename, last_mod, useCookie, listener, cancellable, fileManager, CONNECT_TIME, REPLY_TIME);

            	if(ret == null)
                {
                    Log.v(LOG_TAG,"++ connectHttpGetWrapper::error retry url=" + url + ", resCode=null");
				}
				else if((HttpURLConnection.HTTP_OK == ret.httpResCode)
                        || (-1 == ret.httpResCode)
                        || (HttpURLConnection.HTTP_UNAVAILABLE == ret.httpResCode)
                        || MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE.equals(ret.code)
                        || (HttpURLConnection.HTTP_NOT_MODIFIED == ret.httpResCode)
                        || (HttpURLConnection.HTTP_NOT_FOUND == ret.httpResCode)
                        || (HttpURLConnection.HTTP_FORBIDDEN == ret.httpResCode))
                {
                	break;
                }
                else
                {
                    Log.v(LOG_TAG,"++ connectHttpGetWrapper::error retry url=" + url + ", resCode=" + ret.httpResCode);
                }

                try
                {
                    Thread.sleep(MGCM_RETRY_INTERVAL);
				}
				catch (InterruptedException e)
                {

                }				
            }
        }

        return ret;
    }
    /**
     * Reads in 100 KiB chunks until read() returns -1 and returns all bytes. An empty stream gives
     * an empty array. It closes only its own buffer, so callers close the input stream themselves
     * in their finally blocks.
     */
    private static byte[] readInputStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = null;

        try
        {
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int size;
            while ((size = in.read(buf, 0, buf.length)) >= 0)
            {
                out.write(buf, 0, size);
            }
            return out.toByteArray();
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Copies the custom headers into ret and returns Content-Length, or 0 if it is absent. A
     * missing x-mgv-response header sets code to null, which replaces the L08 default, and
     * getResponseStateByCode later maps null to HTTPFAILED. A TotalPages value that is not a
     * number throws NumberFormatException, which the execute methods catch as a RuntimeException.
     */
    private static long prepareResponse(MGResponse ret, HttpResponse response)
    {
        String buf = null;
        Header headerMGV = response.getLastHeader(MGV_RESPONSE_HEADER_IDENTIFIER);

        ret.code = (headerMGV == null) ? null : headerMGV.getValue();
        headerMGV = response.getLastHeader(MGV_RESPONSE_HEADER_TOTALPAGES);
        buf = (headerMGV == null) ? null : headerMGV.getValue();
        if(buf != null)
        {
            ret.totalPage = Integer.parseInt(buf);
        }
        else
        {
            ret.totalPage = -1;
        }
        // A purchase date the format cannot parse leaves purchasedDate null; a missing header
        // leaves it at its default.
        headerMGV = response.getLastHeader(MGV_RESPONSE_HEADER_PURCHASEDDATE);
        buf = (headerMGV == null) ? null : headerMGV.getValue();
        if(buf != null)
        {
            try
            {
                SimpleDateFormat format_full = DateUtils.getSimpleDataFormatFull();
                ret.purchasedDate = format_full.parse(buf);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                ret.purchasedDate = null;
            }
        }
        headerMGV = response.getLastHeader(MGV_RESPONSE_HEADER_NONCE);
        buf = (headerMGV == null) ? null : headerMGV.getValue();
        // A Nonce value that is not a number is ignored, so nonce keeps -1.
        if(buf != null)
        {
            try
            {
                ret.nonce = Long.valueOf(buf);
            }
            catch (NumberFormatException e)
            {
            }
        }

        headerMGV = response.getLastHeader(MGV_RESPONSE_HEADER_LASTMODIFIED);
        buf = (headerMGV == null) ? null : headerMGV.getValue();
        // last_modified is overwritten only when the header is present. Otherwise it keeps its
        // previous value, which is null for a new response.
        if(buf != null)
        {
            ret.last_modified = buf;
        }

        // ETags are captured only for paged v1 list URLs, taking the first ETag header, so the
        // caller can store them for the next If-None-Match.
        if(ret.url.contains(INCLUDE_V1_PAGE))
        {
            String etag = response.getHeaders("ETag")[0].getValue();
            ret.etag=etag;
        }
        headerMGV = response.getLastHeader("Content-Length");
        buf = (headerMGV == null) ? null : headerMGV.getValue();
        return (buf == null) ? 0 : Long.valueOf(buf);
    }

    /**
     * Runs one GET, writing a 200 body to in_filename or keeping it in memory. It returns null on
     * a failure that was not a cancellation. Before executing, it registers the request under a
     * key so abortHttpGet can reach it from another thread. Cookies, If-Modified-Since and a
     * stored ETag are added when they apply. The status is then turned into ret.code.
     */
    private static MGResponse executeHttpClientGet(String in_url,
                                                   String in_filename,
                                                   String last_mod,
                                                   boolean useCookie,
                                                   DownloadProgressNotifycationListener listener,
                                                   MGTaskManager.Cancellable cancellable,
                                                   MGFileManager fileManager,
                int CONNECT_TIME,
                int REPLY_TIME
                                                   ) throws IOException
    {
        MGResponse ret = new MGResponse();
        ret.url = in_url;
        String buf = null;

        if(in_filename != null)
        {
            buf = getContentsIdFromFilename(in_filename);
        }

        // The key is the content id when one is found in the file path, otherwise the URL. For
        // "<id>/a.jpg" it is <id> if StringUtils.isContentsId accepts that part.
        final String key = (buf != null) ? buf : in_url;
        DefaultHttpClient http = null;
        InputStream in = null;

        try
        {
            // A single pass; do/while(false) only groups the request steps.
            do
            {
                if(listener != null)
                {
                    // Reports 0 percent before connecting, so the listener resets even if the
                    // request then fails.
                    listener.OnDownloadProgressNotifycation(0);
                }
				HttpGet get = new HttpGet(in_url);

                if(useCookie)
                {
                    putCookie(get);
                }

                if(last_mod != null) {
                	get.setHeader(MGV_RESPONSE_HEADER_IFLASTMODIFIED, last_mod);
                }

                // For paged v1 list URLs, a stored ETag makes the request conditional. The server
                // can then answer 304, which becomes NOPAGEUPDATE below.
                if(in_url.contains(INCLUDE_V1_PAGE))
                {
                    String value = null;
                    if((value = getEtag(in_url)) != null)
                    {
                        get.setHeader("If-None-Match", value);
                    }
                }
                
                get.setHeader("User-Agent", MGCM_USER_AGENT);
                get.addHeader("Accept-Encoding", ACCEPT_ENCODING);

                // A new client for every call, with the timeouts set on its own params. The
                // finally block shuts down its connection manager, so no connection outlives the
                // call.
                http = generateHttpClient();
                HttpParams params = http.getParams();
                HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIME);
                HttpConnectionParams.setSoTimeout(params, REPLY_TIME);

                // The request is registered before execute because execute blocks. abortHttpGet
                // needs the entry while the thread waits, so it can abort the request and shut
                // down this client.
                addHttpGettingInfo(http, key, get);

                HttpResponse response = http.execute(get);
                
                ret.httpResCode = response.getStatusLine().getStatusCode();
                if(HttpURLConnection.HTTP_OK == ret.httpResCode)
                {
                    // The cookie jar changes only on a 200 and only when the reply set at least
                    // one cookie. A reply without Set-Cookie leaves stored cookies alone.
                    if(useCookie)
                    {
                        HashMap<String, String> responseCookie = extractCookieValues(response);
                        if(responseCookie != null)
                        {
                            setCookie(responseCookie);
                        }
                    }

                    // The Content-Length returned by prepareResponse is passed to the file manager
                    // as the expected size; it is 0 when the header is absent.
                    long body_size = prepareResponse(ret, response);
                    in = getContentInputStream(response);
                    // A null stream is turned into an IOException, so it goes through the same
                    // catch path as a network failure.
                    if(in == null)
                    {
                        throw new IOException("Contents stream is null");
                    }
                    if(in_filename != null)
                    {
                        int result;
                        File file = new File(in_filename);
                        // A relative name is copied through copyInputStreamToStorage, and an
                        // absolute path through copyInputStream. The listener and cancellable are
                        // passed on to the copy.
                        if(!file.isAbsolute())
                        {
                          result =
                          fileManager.copyInputStreamToStorage(in, in_filename, true, body_size,
                                  listener, cancellable);
                        }
                        else
                        {
                          result =
                          fileManager.copyInputStream(in, in_filename, true, body_size,
                                  listener, cancellable);
                        }
                        // A storage result other than OK, CANCELLED or NOTEMPTY leaves ret.code as
                        // the value taken from the reply header.
                        if(result == MGFileManager.MGV_STORAGE_RESPONSECODE_OK)
                        {
                            ret.code  = MGV_HTTP_RESPONSECODE_STRING_OK;
                        }
                        else if(MGFileManager.MGV_STORAGE_RESPONSECODE_CANCELLED == result)
                        {
                            // download cancelled
                            ret.code = MGV_HTTP_RESPONSECODE_STRING_CANCELLED;
                        }
                        else if(MGFileManager.MGV_STORAGE_RESPONSECODE_NOTEMPTY == result)
                        {
                            // not enough storage
                            ret.code = MGV_HTTP_RESPONSECODE_STRING_NOLOCALSPACE;
                        }
                    }
                    else
                    {
                        ret.body = readInputStream(in);
                    }
                }
                else if(HttpURLConnection.HTTP_NOT_MODIFIED == ret.httpResCode)
                {
                    // "200" is the service code for "no update", not the HTTP status. Paged v1
                    // list URLs get "201" instead, so for example a 304 on a v1 page reports
                    // NOPAGEUPDATE.
                    ret.code = MGV_HTTP_RESPONSECODE_STRING_NOUPDATE;
            		if(in_url.contains(INCLUDE_V1_PAGE))
                    {
                        ret.code = MGV_HTTP_RESPONSECODE_STRING_NOPAGEUPDATE;
                    }
                }
                else if(HttpURLConnection.HTTP_UNAVAILABLE == ret.httpResCode)
                {
                    // A 503 is read further to tell maintenance (H503) apart from other outages
                    // (H504).
                    processServiceUnavailable(response, ret);
                }
                else if(HttpURLConnection.HTTP_NOT_FOUND == ret.httpResCode)
                {
                    ret.code = MGV_HTTP_RESPONSECODE_STRING_NOT_FOUND;
                }
                else if(HttpURLConnection.HTTP_FORBIDDEN == ret.httpResCode)
                {
                    ret.code = MGV_HTTP_RESPONSECODE_STRING_FORBIDDEN;
                }
            }
            while(false);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            // If this request was aborted, the failure is reported as CANCELLED. Otherwise it
            // becomes null, which the retry wrapper retries.
            if(key != null)
            {
                Log.e(LOG_TAG,"executeHttpClientGet::IOException received key=" + key);

                HttpGettingInfo info = getHttpGettingInfo(key);
                if(!setHttpGetResponseCodeCanceled(ret, info))
                {
                    ret = null;
                }
            }
        }
        catch(RuntimeException ex)
        {
            ex.printStackTrace();
            if(key != null)
            {
                Log.e(LOG_TAG,"executeHttpClientGet::RuntimeException received key=" + key);

                HttpGettingInfo info = getHttpGettingInfo(key);
                if(!setHttpGetResponseCodeCanceled(ret, info))
                {
                    ret = null;
                }
            }
        }
        finally
        {
            // Runs after the catch blocks. The second cancel check covers an abort that did not
            // make execute throw, so such a result still reads as CANCELLED.
            if(in != null)
            {
                in.close();
            }

            HttpGettingInfo info = getHttpGettingInfo(key);
            setHttpGetResponseCodeCanceled(ret, info);
            if(info != null)
            {
                // The entry is removed here only if it is still registered. After this,
                // abortHttpGet and isHttpGetting no longer see the request.
                deleteHttpGettingInfo(key);
            }
            if(http != null)
            {
                http.getConnectionManager().shutdown();
            }
        }

        // Records the final code, or the error marker when ret is null, for debugging.
        DebugUtils.updateLastServerResponse((ret != null) ? ret.code : DebugUtils.UPDATE_LAST_SERVER_RESPONSE_ERROR);
        
        Log.d(LOG_TAG, "MGConnectionManager#executeHttpClientGet() ret.code=" + ((ret != null && ret.code != null) ? ret.code : "null"));
        return ret;
    }

    /**
     * Returns true only when it rewrites ret to CANCELLED with httpResCode -1. It returns false
     * when info or ret is null, the entry was not aborted, or ret.code already refers to the
     * CANCELLED constant. In the catch blocks, false drops ret to null.
     */
    private static boolean setHttpGetResponseCodeCanceled(MGResponse ret, HttpGettingInfo info)
    {
        boolean result = false;
        if(info != null)
        {
            if(info.isAborted())
            {
                if(ret != null && ret.code != MGV_HTTP_RESPONSECODE_STRING_CANCELLED)
                {
                    ret.httpResCode = -1;
                    ret.code = MGV_HTTP_RESPONSECODE_STRING_CANCELLED;
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Wraps the entity stream in a GZIPInputStream when Content-Encoding contains "gzip", which
     * also matches values like "x-gzip". Otherwise the raw stream is returned.
     */
    private static InputStream getContentInputStream(HttpResponse response) throws IOException
    {
        HttpEntity entity = response.getEntity();
        InputStream content = entity.getContent();
        if(content != null)
        {
            Header header = entity.getContentEncoding();
            if(header != null)
            {
                String encode = header.getValue();
                if(encode != null && encode.contains(ACCEPT_ENCODING))
                {
                    content = new GZIPInputStream(content);
                }
            }
        }

        return content;
    }

    /**
     * Builds a one-shot client with plain HTTP on port 80 and HTTPS on port 443. It uses HTTP/1.1
     * without "Expect: 100-continue", so POST bodies go out without waiting for an interim reply.
     * The thread-safe connection manager lets abortHttp* shut the client down from another thread
     * while a request runs. The caller must shut it down when done.
     */
    private static DefaultHttpClient generateHttpClient()
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
                                           PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory
            .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));


        HttpParams params = new BasicHttpParams();

        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset((HttpParams)params, "utf-8");
        ClientConnectionManager cm =
            new ThreadSafeClientConnManager(params, schemeRegistry);
        final DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

        return httpClient;
    }

    /**
     * Runs one form POST with the default timeouts and maps the status to ret.code. The request is
     * registered under a key so abortHttpPost can cancel it from another thread. It returns null
     * on a failure that was not a cancellation.
     */
    private static MGResponse executeHttpClientPost(
        String in_url,
        String in_params,
        boolean useCookie) throws IOException
    {
        MGResponse ret = new MGResponse();
        ret.url = in_url;
        // The key is the CID parameter value when the body has one, otherwise the URL. So
        // "CID=abc&DID=d1" is registered as "abc".
        String buf = getContentsIdFromParam(in_params);
        DefaultHttpClient http = null;

        final String key = (buf != null) ? buf : in_url;
        InputStream in = null;

        getHttpPosttingInfo(key);

        try
        {
            HttpPost post = new HttpPost(in_url);
            // in_params must already be form-encoded. It is sent exactly as given, with the
            // content type set to application/x-www-form-urlencoded.
            StringEntity entity = new StringEntity(in_params);
            entity.setContentType("application/x-www-form-urlencoded");
            post.setEntity(entity);

            if(useCookie)
            {
                putCookie(post);
            }

            post.setHeader("User-Agent", MGCM_USER_AGENT);
            post.addHeader("Accept-Encoding", ACCEPT_ENCODING);

            http = generateHttpClient();
            HttpParams params = http.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMER);
            HttpConnectionParams.setSoTimeout(params, REPLY_TIMER);

            // Registered before the blocking execute so abortHttpPost can find it while this
            // thread waits.
            addHttpPosttingInfo(http, key, post);

            HttpResponse response = http.execute(post);
            ret.httpResCode = response.getStatusLine().getStatusCode();
            if(HttpURLConnection.HTTP_OK == ret.httpResCode)
            {
                // The returned Content-Length is not needed here, because the whole body is read
                // into memory.
                prepareResponse(ret, response);

                if(useCookie)
                {
                    // extractCookieValues returns null when the reply has no Set-Cookie, and
                    // setCookie(null) would clear every stored cookie, so null is skipped here as
                    // in the GET path and the jar is left as it is.
                    HashMap<String, String> responseCookie = extractCookieValues(response);
                    if(responseCookie != null)
                    {
                        setCookie(responseCookie);
                    }
                }

                in = getContentInputStream(response);
                // A null stream takes the IOException path, so the call returns null unless the
                // request was aborted.
                if(in == null)
                {
                    throw new IOException("Content stream is null.");
                }
                ret.body = readInputStream(in);
            }
            else if(HttpURLConnection.HTTP_NOT_FOUND == ret.httpResCode)
            {
                ret.code = MGV_HTTP_RESPONSECODE_STRING_NOT_FOUND;
            }
            else if(HttpURLConnection.HTTP_FORBIDDEN == ret.httpResCode)
            {
                ret.code = MGV_HTTP_RESPONSECODE_STRING_FORBIDDEN;
            }
            else if(HttpURLConnection.HTTP_UNAVAILABLE == ret.httpResCode)
            {
                processServiceUnavailable(response, ret);
            }
            else if(HttpURLConnection.HTTP_INTERNAL_ERROR <= ret.httpResCode)
            {
                ret.code = "H" + String.valueOf(ret.httpResCode);
            }

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            Log.e(LOG_TAG,"executeHttpClientPost::IOException received key=" + key);

            HttpPosttingInfo info = getHttpPosttingInfo(key);
            if(!setHttpPostResponseCodeCanceled(ret, info))
            {
                ret = null;
            }
        }
        catch(RuntimeException ex)
        {
            ex.printStackTrace();
            Log.e(LOG_TAG,"executeHttpClientPost::RuntimeException received key=" + key);

            HttpPosttingInfo info = getHttpPosttingInfo(key);
            if(!setHttpPostResponseCodeCanceled(ret, info))
            {
                ret = null;
            }
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }

            // As in the GET path, the cancel check runs again and the registry entry is removed,
            // whether the request succeeded, failed or was aborted.
            HttpPosttingInfo info = getHttpPosttingInfo(key);
            setHttpPostResponseCodeCanceled(ret, info);
            if(info != null)
            {
                deleteHttpPosttingInfo(key);
            }
            if(http != null)
            {
                http.getConnectionManager().shutdown();
            }
        }

        DebugUtils.updateLastServerResponse((ret != null) ? ret.code : DebugUtils.UPDATE_LAST_SERVER_RESPONSE_ERROR);
        
        Log.d(LOG_TAG, "MGConnectionManager#executeHttpClientPost() ret.code=" + ((ret != null && ret.code != null) ? ret.code : "null"));
        return ret;
    }

    /**
     * POST counterpart of setHttpGetResponseCodeCanceled, with the same return rule, plus a log
     * line when it rewrites ret.
     */
    private static boolean setHttpPostResponseCodeCanceled(MGResponse ret, HttpPosttingInfo info)
    {
        boolean result = false;
        if(info != null)
        {
            if(info.isAborted())
            {
                if(ret != null && ret.code != MGV_HTTP_RESPONSECODE_STRING_CANCELLED)
                {
                    ret.httpResCode = -1;
                    ret.code = MGV_HTTP_RESPONSECODE_STRING_CANCELLED;
                    Log.i(LOG_TAG,"setHttpPostResponseCodeCanceled::canceled root, ret=" + ret.code);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Posts with HttpURLConnection. The body is written after connect(), and then the reply code
     * header and the status are read. Only a 200 updates cookies and reads the body into memory.
     * Any other status leaves body null and code as the header value. IOExceptions propagate to
     * the wrapper, which returns null.
     */
    private static MGResponse connectHttpPost(
        String in_url,
        String in_params,
        boolean useCookie) throws IOException
    {
        Log.d("KINH", "connectHttpPost_222:in_url = " + in_url + ".in_params="+ in_params); 
        HttpURLConnection connect = null;
        InputStream in = null;
        OutputStreamWriter out;
        MGResponse ret = new MGResponse();

        try
        {
            URL url = new URL(in_url);
            
            connect = (HttpURLConnection)url.openConnection();
            connect.setDoOutput(true);
            connect.setRequestMethod("POST");
            connect.setRequestProperty("User-Agent", MGCM_USER_AGENT);

            if(useCookie)
            {
                putCookie(connect);
            }


            connect.connect();
            if((in_params != null) && (in_params.length() > 0))
            {
                out = new OutputStreamWriter(connect.getOutputStream());
                out.write(in_params);
                out.flush();
                out.close();
            }
            
            ret.code = connect.getHeaderField(MGV_RESPONSE_HEADER_IDENTIFIER);
            ret.httpResCode = connect.getResponseCode();
            if(ret.httpResCode == HttpURLConnection.HTTP_OK)
            {
                if(useCookie)
                {
                    setCookie(extractCookieValues(connect));
                }
                
                in = connect.getInputStream();
                ret.body = readInputStream(in);
            }
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }
            if(connect != null)
            {
                connect.disconnect();
            }
        }

        return ret;
    }

    private static MGResponse connectHttpsPost(
        String in_url,
        String in_params,
        boolean useCookie) throws IOException
    {
        HttpsURLConnection connect = null;
        InputStream in = null;
        OutputStreamWriter out;
        MGResponse ret = new MGResponse();

        try
        {
            URL url = new URL(in_url);
            
            connect = (HttpsURLConnection)url.openConnection();
            connect.setDoOutput(true);
            connect.setRequestMethod("POST");
            connect.setRequestProperty("User-Agent", MGCM_USER_AGENT);

            if(useCookie)
            {
                putCookie(connect);
            }


            connect.connect();
            if((in_params != null) && (in_params.length() > 0))
            {
                out = new OutputStreamWriter(connect.getOutputStream());
                out.write(in_params);
                out.flush();
                out.close();
            }
            
            ret.code = connect.getHeaderField(MGV_RESPONSE_HEADER_IDENTIFIER);
            ret.httpResCode = connect.getResponseCode();
            
            if(ret.httpResCode == HttpURLConnection.HTTP_OK)
            {
                if(useCookie)
                {
                    setCookie(extractCookieValues(connect));
                }
                
                in = connect.getInputStream();
                ret.body = readInputStream(in);
            }
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }
            if(connect != null)
            {
                connect.disconnect();
            }
        }

        return ret;
    }

    /**
     * GET through HttpURLConnection that always saves a 200 body to storage under in_filename. It
     * therefore needs a non-null in_filename and fileManager. A copy result of 0 sets code "000",
     * and a 304 sets "200" (no update). Other statuses keep the header code.
     */
    private static MGResponse connectHttpGet(
        String in_url,
        String in_filename,
        String last_mod,
        boolean useCookie,
        DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable, MGFileManager fileManager) throws IOException
    {
        HttpURLConnection connect = null;
        InputStream in = null;
        MGResponse ret = new MGResponse();
        try
        {
            if(listener != null)
            {
                listener.OnDownloadProgressNotifycation(0);
            }

        URL url = new URL(in_url);

            connect = (HttpURLConnection)url.openConnection();
        connect.setRequestMethod("GET");

        connect.setRequestProperty("User-Agent", MGCM_USER_AGENT);

            if(useCookie)
            {
                putCookie(connect);
            }
            
            if(last_mod != null)
            {
                connect.setRequestProperty(MGV_RESPONSE_HEADER_IFLASTMODIFIED, last_mod);
            }


        connect.connect();
       
            ret.code = connect.getHeaderField(MGV_RESPONSE_HEADER_IDENTIFIER);
            ret.last_modified = connect.getHeaderField(MGV_RESPONSE_HEADER_LASTMODIFIED);
            long body_size =
                Long.valueOf(connect.getHeaderField("Content-Length")).longValue();
            
            ret.httpResCode = connect.getResponseCode();
            if(HttpURLConnection.HTTP_OK == ret.httpResCode)
            {
                if(useCookie) setCookie(extractCookieValues(connect));

                in = connect.getInputStream();
                if(0 == fileManager.copyInputStreamToStorage(in, in_filename, true, body_size, listener, cancellable)) {
                	ret.code  = MGV_HTTP_RESPONSECODE_STRING_OK;
                }
            }
            else if(HttpURLConnection.HTTP_NOT_MODIFIED == ret.httpResCode)
            {
                ret.code = MGV_HTTP_RESPONSECODE_STRING_NOUPDATE;
            }
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }
            if(connect != null)
            {
                connect.disconnect();
            }
        }

        return ret;
    }

    private static MGResponse connectHttpsGet(
        String in_url,
        String in_filename,
        String last_mod,
        boolean useCookie,
        DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable, MGFileManager fileManager) throws IOException
    {
        HttpsURLConnection connect = null;
        InputStream in = null;
        MGResponse ret = new MGResponse();
        try
        {
            if(listener != null)
            {
                listener.OnDownloadProgressNotifycation(0);
            }

        URL url = new URL(in_url);

            connect = (HttpsURLConnection)url.openConnection();
        connect.setRequestMethod("GET");

        connect.setRequestProperty("User-Agent", MGCM_USER_AGENT);

            if(useCookie)
            {
                putCookie(connect);
            }
            
            if(last_mod != null)
            {
                connect.setRequestProperty(MGV_RESPONSE_HEADER_IFLASTMODIFIED, last_mod);
            }


        connect.connect();
       
            ret.code = connect.getHeaderField(MGV_RESPONSE_HEADER_IDENTIFIER);
            ret.last_modified = connect.getHeaderField(MGV_RESPONSE_HEADER_LASTMODIFIED);
            long body_size =
                Long.valueOf(connect.getHeaderField("Content-Length")).longValue();
            
            ret.httpResCode = connect.getResponseCode();
            if(HttpURLConnection.HTTP_OK == ret.httpResCode)
            {
                if(useCookie) setCookie(extractCookieValues(connect));

                in = connect.getInputStream();
                if(0 == fileManager.copyInputStreamToStorage(in, in_filename, true, body_size, listener, cancellable)) {
                	ret.code  = MGV_HTTP_RESPONSECODE_STRING_OK;
                }
            }
            else if(HttpURLConnection.HTTP_NOT_MODIFIED == ret.httpResCode)
            {
                ret.code = MGV_HTTP_RESPONSECODE_STRING_NOUPDATE;
            }
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }
            if(connect != null)
            {
                connect.disconnect();
            }
        }

        return ret;
    }


    /**
     * Maps a service code string to an integer state. null becomes HTTPFAILED, for example after a
     * 200 reply without x-mgv-response. "001" counts as OK. H502 and H504 both become
     * GATEWAYERROR, and H500, H501, H505, H507 and L07 become SERVERERROR. Anything unmatched,
     * such as "H508", becomes SYSTEMERROR.
     */
    public static int getResponseStateByCode(String errCode)
    {
        int res;

        if(errCode == null)
        {
            res = MGV_HTTP_RESPONSECODE_HTTPFAILED;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_OK))
        {
            res = MGV_HTTP_RESPONSECODE_OK;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_INPUTPIN))
        {
            res = MGV_HTTP_RESPONSECODE_INPUTPIN;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_ADDPIN))
        {
            res =  MGV_HTTP_RESPONSECODE_ADDPIN;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR))
        {
            res = MGV_HTTP_RESPONSECODE_SYSTEMERROR;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_BADREQUEST))
        {
            res = MGV_HTTP_RESPONSECODE_BADREQUEST;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NOUPDATE))
        {
            res = MGV_HTTP_RESPONSECODE_NOUPDATE;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NOPAGEUPDATE))
        {
            res = MGV_HTTP_RESPONSECODE_NOPAGEUPDATE;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_WAITORDER))
        {
            res = MGV_HTTP_RESPONSECODE_WAITORDER;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NOORDER))
        {
            res = MGV_HTTP_RESPONSECODE_NOORDER;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_SESSIONTIMEOUT))
        {
            // Mapping a session timeout also empties the cookie jar, so later requests no longer
            // send the expired session cookies.
            setCookie(null);
            res = MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_ORDERIMCOMPLETE))
        {
            res = MGV_HTTP_RESPONSECODE_ORDERIMCOMPLETE;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_ORDERFAILED))
        {
            res = MGV_HTTP_RESPONSECODE_ORDERFAILED;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NOEMAIL))
        {
            res = MGV_HTTP_RESPONSECODE_OK;
        }
        else if(MGV_HTTP_RESPONSECODE_STRING_CANCELLED.equals(errCode))
        {
            res = MGV_HTTP_RESPONSECODE_CANCELLED;
        }
        else if(MGV_HTTP_RESPONSECODE_STRING_NOLOCALSPACE.equals(errCode))
        {
            res = MGV_HTTP_RESPONSECODE_NOLOCALSPACE;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_BADGATEWAY) ||
                errCode.equals(MGV_HTTP_RESPONSECODE_STRING_GATEWAYTIMEOUT))
        {
            res = MGV_HTTP_RESPONSECODE_GATEWAYERROR;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_INTERNAL_SERVER_ERROR) ||
                errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NOT_IMPLEMENTED) ||
                errCode.equals(MGV_HTTP_RESPONSECODE_STRING_VERSION_NOT_SUPPORTED) ||
                errCode.equals(MGV_HTTP_RESPONSECODE_STRING_INSUFFICIENT_STORAGE) ||
                errCode.equals(MGV_HTTP_RESPONSECODE_STRING_SERVICESTOPPED))
        {
            res = MGV_HTTP_RESPONSECODE_SERVERERROR;
        }
        else if(errCode.equalsIgnoreCase(MGV_HTTP_RESPONSECODE_STRING_TIMER_EXPIERD))
        {
            res = MGV_HTTP_RESPONSECODE_TIMEREXPIRED;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE))
        {
            res = MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_SERVICE_UNAVAILABLE))
        {
            res = MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_CONTENTSLIST_LOAD_FROM_DB))
        {
            res = MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_CONTENTSLIST_RETRY))
        {
            res = MGV_HTTP_RESPONSECODE_CONTENTSLIST_RETRY;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_NOT_FOUND))
        {
            res = MGV_HTTP_RESPONSECODE_NOTFOUND;
        }
        else if(errCode.equals(MGV_HTTP_RESPONSECODE_STRING_FORBIDDEN))
        {
            res = MGV_HTTP_RESPONSECODE_FORBIDDEN;
        }
        else
        {
            res = MGV_HTTP_RESPONSECODE_SYSTEMERROR;
        }

        return res;
    }
    /**
     * Maps an integer state back to a code string. States that several codes share return one of
     * them: GATEWAYERROR gives "H502" and SERVERERROR gives "H500". So "H504" becomes "H502" after
     * a round trip. Unknown states give "L08", and SESSIONTIMEOUT empties the cookie jar here too.
     */
    public static String getResponseCodeByResponseState(int res)
    {
    	String errCode;

        if(res == MGV_HTTP_RESPONSECODE_OK)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_OK;
        }
        else if(res == MGV_HTTP_RESPONSECODE_INPUTPIN)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_INPUTPIN;
        }
        else if(res ==  MGV_HTTP_RESPONSECODE_ADDPIN)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_ADDPIN;
        }
        else if(res == MGV_HTTP_RESPONSECODE_SYSTEMERROR)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
        }
        else if(res == MGV_HTTP_RESPONSECODE_BADREQUEST)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_BADREQUEST;
        }
        else if(res == MGV_HTTP_RESPONSECODE_NOUPDATE)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_NOUPDATE;
        }
        else if(res == MGV_HTTP_RESPONSECODE_NOPAGEUPDATE)
        {
        	errCode = MGV_HTTP_RESPONSECODE_STRING_NOPAGEUPDATE;
		}
        else if(res == MGV_HTTP_RESPONSECODE_WAITORDER)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_WAITORDER;
        }
        else if(res == MGV_HTTP_RESPONSECODE_NOORDER)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_NOORDER;
        }
        else if(res == MGV_HTTP_RESPONSECODE_SESSIONTIMEOUT)
        {
            setCookie(null);
            errCode = MGV_HTTP_RESPONSECODE_STRING_SESSIONTIMEOUT;
        }
        else if(res == MGV_HTTP_RESPONSECODE_ORDERIMCOMPLETE)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_ORDERIMCOMPLETE;
        }
        else if(res == MGV_HTTP_RESPONSECODE_ORDERFAILED)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_ORDERFAILED;
        }
        else if(res == MGV_HTTP_RESPONSECODE_OK)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_NOEMAIL;
        }
        else if(res == MGV_HTTP_RESPONSECODE_CANCELLED)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_CANCELLED;
        }
        else if(res == MGV_HTTP_RESPONSECODE_NOLOCALSPACE)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_NOLOCALSPACE;
        }
        else if(res == MGV_HTTP_RESPONSECODE_GATEWAYERROR)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_BADGATEWAY;
        }
        else if(res == MGV_HTTP_RESPONSECODE_SERVERERROR)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_INTERNAL_SERVER_ERROR;
        }
        else if(res == MGV_HTTP_RESPONSECODE_TIMEREXPIRED)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_TIMER_EXPIERD;
        }
        else if(res == MGV_HTTP_RESPONSECODE_NEEDUPGRADE)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_NEEDUPGRADE;
        }
        else if(res == MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_SERVICE_UNAVAILABLE;
        }
        else if(res == MGV_HTTP_RESPONSECODE_CONTENTSLISTLOADEDFROMDB)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_CONTENTSLIST_LOAD_FROM_DB;
        }
        else if(res == MGV_HTTP_RESPONSECODE_CONTENTSLIST_RETRY)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_CONTENTSLIST_RETRY;
        }
        else if(res ==MGV_HTTP_RESPONSECODE_NOTFOUND )
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_NOT_FOUND;
        }
        else if(res ==MGV_HTTP_RESPONSECODE_FORBIDDEN)
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_FORBIDDEN;
        }
        else
        {
            errCode = MGV_HTTP_RESPONSECODE_STRING_SYSTEMERROR;
        }

        return errCode;
    }
    /**
     * Returns false for states where another attempt is pointless: OK, NOORDER, both offline
     * states, ORDERFAILED, CANCELLED, WAITORDER, NOTFOUND, FORBIDDEN, and every state in
     * checkNeedCancelDownloadingAfterContents. For example, GATEWAYERROR (-8) gives true, while
     * NOLOCALSPACE (-13) gives false.
     */
    public static boolean checkEnableToRetry(int response)
    {
        return !((MGV_HTTP_RESPONSECODE_OK == response)
                 || (MGV_HTTP_RESPONSECODE_NOORDER == response)
                 || (MGV_HTTP_RESPONSECODE_OFFLINEMODE == response)
                 || (MGV_HTTP_RESPONSECODE_OFFLINEMODE_NOT_SIGNIN ==response)
                 || (MGV_HTTP_RESPONSECODE_ORDERFAILED == response)
                 || (MGV_HTTP_RESPONSECODE_CANCELLED == response)
                 || (MGV_HTTP_RESPONSECODE_WAITORDER == response)
                 || (MGV_HTTP_RESPONSECODE_NOTFOUND == response)
                 || (MGV_HTTP_RESPONSECODE_FORBIDDEN == response)
                 || checkNeedCancelDownloadingAfterContents(response));
    }

    /**
     * True for -50, -51, NOLOCALSPACE, NEEDUPGRADE and SERVICEUNAVAILABLE. Each of these also
     * makes checkEnableToRetry return false.
     */
    public static boolean checkNeedCancelDownloadingAfterContents(int response)
    {
        return ((-50 == response) ||
                (-51 == response) ||
                (MGConnectionManager.MGV_HTTP_RESPONSECODE_NOLOCALSPACE == response)||
                (MGConnectionManager.MGV_HTTP_RESPONSECODE_NEEDUPGRADE == response)||
                (MGConnectionManager.MGV_HTTP_RESPONSECODE_SERVICEUNAVAILABLE == response));
    }
    /**
     * Reads the flag under its own lock. It starts as true until setOfflineStatus changes it.
     */
    public static boolean getOfflineStatus()
    {
        boolean result;
        synchronized (mOfflineStatusLock)
        {
            result = offlineStatus;
        }
        return result;
    }

    public static void setOfflineStatus(boolean newStatus)
    {
        synchronized (mOfflineStatusLock)
        {
            offlineStatus = newStatus;
        }
    }
    /**
     * Collects each Set-Cookie header value under the text before its first '='. A later header
     * with the same name replaces an earlier one. Returns null when the reply set no usable
     * cookie, which callers treat as "leave the jar alone".
     */
    private static HashMap<String, String> extractCookieValues(HttpResponse response)
    {
        HashMap<String, String> values = new HashMap<String, String>();
        Header[] cookies = response.getHeaders("Set-Cookie");
        String cookie;
        int length = cookies.length;
        for(int i=0; i<length; ++i)
        {
            cookie = cookies[i].getValue();
            putCookieToMap(cookie, values);
        }

        if(values.size() <= 0) values = null;

        return values;
    }

    /**
     * HttpURLConnection version with the same rules. It also returns null when the Set-Cookie
     * header is absent entirely.
     */
    private static HashMap<String, String> extractCookieValues(HttpURLConnection conn)
    {
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
        
        if(cookies != null)
        {
            HashMap<String, String> values = new HashMap<String, String>();
            String cookie;
            int numValues = cookies.size();
            for (int i = 0; i < numValues; i++) 
            {
                cookie = cookies.get(i);
                putCookieToMap(cookie, values);
            }
            if(values.size() <= 0) values = null;
            return values;
        }

        return null;
    }
    
    /**
     * Skips null values and values whose name part is empty, such as "=x" or "". A value without
     * '=' is stored under the whole value. For example, "sid=abc" is stored as key "sid" with
     * value "sid=abc".
     */
    private static void putCookieToMap(String cookie, HashMap<String, String> map)
    {
        if(cookie != null) 
        {
            String name[] = cookie.split("=");
            if(!name[0].equals("")) 
            {
                map.put(name[0], cookie);
            }
        }
    }
    
    /**
     * null empties the jar. Otherwise entries are merged in: a same-name cookie is replaced and
     * all others are kept. For example, a jar {a, b} merged with {b'} becomes {a, b'}.
     */
    public static void setCookie(HashMap<String, String> cookies)
    {
        synchronized (mCookieLock)
        {
            if(cookies == null)
            {
                mCookie.clear();
            }
            else
            {
                Iterator<Map.Entry<String, String>> ite = cookies.entrySet().iterator();
                while ( ite.hasNext() ) 
                {
                    Map.Entry<String, String> entry = ite.next();
                    mCookie.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
    
    /**
     * Joins every stored value with "; " into one Cookie header, in the map's iteration order,
     * while holding mCookieLock so a concurrent setCookie cannot change the jar mid-join.
     */
    private static void putCookie(HttpRequestBase request)
    {
        synchronized (mCookieLock)
        {
        if(mCookie != null)
        {
			StringBuilder cookie = new StringBuilder();
			Iterator<Map.Entry<String, String>> ite =
				mCookie.entrySet().iterator();
			while ( ite.hasNext() ) 
			{
				Map.Entry<String, String> entry = ite.next();
				cookie.append(entry.getValue());
				if(ite.hasNext()) 
                    cookie.append("; ");
			}
			request.addHeader("Cookie", cookie.toString());
            
		}
        }
    }

    /**
     * Builds the same "; "-joined Cookie value for the HttpURLConnection and HttpsURLConnection
     * paths.
     */
    private static void putCookie(URLConnection conn)
    {
        if(mCookie != null)
        {
        StringBuilder cookie = new StringBuilder();
            Iterator<Map.Entry<String, String>> ite = 
                mCookie.entrySet().iterator();
    		while ( ite.hasNext() ) 
    		{
                Map.Entry<String, String> entry = ite.next();
                cookie.append(entry.getValue());
    			if(ite.hasNext()) cookie.append("; ");
    		}

            conn.addRequestProperty("Cookie", cookie.toString());
        }
    }

    /**
     * Returns the same map instance the jar uses, read under the lock.
     */
    private static HashMap<String, String> getCookie()
    {
        HashMap<String, String> cookie = null;
        
        synchronized (mCookieLock)
        {
            cookie = mCookie;
        }

        return cookie;
    }

    /**
     * Appends a new entry that is not aborted, even if the key is already registered.
     */
    private static void addHttpGettingInfo(final DefaultHttpClient get,
                                           final String key,
                                           final HttpGet http_get)
    {
        synchronized (mGetLock)
        {
            HttpGettingInfo info = new HttpGettingInfo(get, key, http_get);

            mHttpGetArray.add(info);
        }
    }

    /**
     * Linear search under mGetLock for the first entry with an equal key, or null. The lock is
     * reentrant, so abortHttpGet can call this while already holding it.
     */
    private static HttpGettingInfo getHttpGettingInfo(final String key)
    {
        HttpGettingInfo info = null;

        synchronized (mGetLock)
        {
            if(!mHttpGetArray.isEmpty())
            {
                Iterator<HttpGettingInfo> iterator = mHttpGetArray.iterator();
                while(iterator.hasNext())
                {
                    info = iterator.next();
                    if(info.mKey.equals(key))
                    {
                        break;
                    }
                    info = null;
                }
            }
        }

        return info;
    }

    /**
     * True from the moment a GET is registered until its finally block removes the entry.
     */
    public static boolean isHttpGetting(final String key)
    {
        return (getHttpGettingInfo(key)!=null);
    }

    /**
     * Removes the first entry with this key and clears its references. The loop breaks right after
     * remove(), because continuing an iterator after the list has changed would throw
     * ConcurrentModificationException.
     */
    private static void deleteHttpGettingInfo(final String key)
    {
        synchronized (mGetLock)
        {
            if(!mHttpGetArray.isEmpty())
            {
                Iterator<HttpGettingInfo> iterator = mHttpGetArray.iterator();
                while(iterator.hasNext())
                {
                    HttpGettingInfo info = iterator.next();
                    if(info.mKey.equals(key))
                    {
                        mHttpGetArray.remove(info);
                        info.mHttp = null;
                        info.mGet = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Cancels the first in-flight GET with this key. It sets the flag first, then aborts the
     * request and shuts down its client, which makes the blocked execute or stream read fail on
     * the worker thread. The worker then sees the flag and reports CANCELLED. An unknown key or a
     * second call does nothing.
     */
    public static void abortHttpGet(final String key)
    {
        synchronized (mGetLock)
        {
            HttpGettingInfo info = getHttpGettingInfo(key);
            if(info != null)
            {
                if(!info.isAborted())
                {
                    Log.i(LOG_TAG, "abortHttpGet::start key=" + key);

                    info.setAborted(true);

                    info.mGet.abort();
                    info.getHttpGet().getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * POST counterpart of abortHttpGet, with the same order: set the flag, abort, then shut down
     * the client.
     */
    public static void abortHttpPost(final String key)
    {
        synchronized (mPostLock)
        {
            HttpPosttingInfo info = getHttpPosttingInfo(key);
            if(info != null)
            {
                if(!info.isAborted())
                {
                    Log.i(LOG_TAG, "abortHttpPost::send shutdown key=" + key);

                    info.setAborted(true);

                    info.mPost.abort();
                    info.getHttpPost().getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * Appends a new POST entry that is not aborted, under mPostLock; duplicate keys are allowed.
     */
    private static void addHttpPosttingInfo(final DefaultHttpClient http,
                                            final String key,
                                            final HttpPost post)
    {
        synchronized (mPostLock)
        {
            HttpPosttingInfo info = new HttpPosttingInfo(http, key, post);

            mHttpPostArray.add(info);
        }
    }

    /**
     * First POST entry with an equal key, or null; the search runs under mPostLock.
     */
    private static HttpPosttingInfo getHttpPosttingInfo(final String key)
    {
        HttpPosttingInfo info = null;

        synchronized (mPostLock)
        {
            if(!mHttpPostArray.isEmpty())
            {
                Iterator<HttpPosttingInfo> iterator = mHttpPostArray.iterator();
                while(iterator.hasNext())
                {
                    info = iterator.next();
                    if(info.mKey.equals(key))
                    {
                        break;
                    }
                    info = null;
                }
            }
        }

        return info;
    }

    /**
     * True while a POST with this key is between its registration and its finally block.
     */
    public static boolean isHttpPosting(final String key)
    {
        return (getHttpPosttingInfo(key)!=null);
    }

    /**
     * Removes the first matching POST entry and stops iterating right after remove(), as in
     * deleteHttpGettingInfo.
     */
    private static void deleteHttpPosttingInfo(final String key)
    {
        synchronized (mPostLock)
        {
            if(!mHttpPostArray.isEmpty())
            {
                Iterator<HttpPosttingInfo> iterator = mHttpPostArray.iterator();
                while(iterator.hasNext())
                {
                    HttpPosttingInfo info = iterator.next();
                    if(info.mKey.equals(key))
                    {
                        mHttpPostArray.remove(info);
                        info.mHttp = null;
                        info.mPost = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the first part of the '/'-separated path that StringUtils.isContentsId accepts, or
     * null. On null, the caller keys the request by its URL instead.
     */
    private static String getContentsIdFromFilename(final String filename)
    {
        String ret = null;
        final String[] buff = filename.split("/");
        final int length = buff.length;
        for(int i = 0; i < length; ++i)
        {
            final String dir = buff[i];
            if(StringUtils.isContentsId(dir)) {
            	ret = dir;
            	break;
            }
        }
        return ret;
   }

    /**
     * Takes the text after the last "CID=" up to the next '&'. "CID=abc&DID=d1" gives "abc", and
     * "DID=d&CID=abc" also gives "abc". A body without "CID=", or one ending in "CID=", gives
     * null, because split drops the trailing empty piece.
     */
    private static String getContentsIdFromParam(final String param)
    {
        String ret = null;
        String[] buff = param.split("CID=");
        int length = buff.length;
        if(length >= 2)
        {
            buff = buff[length-1].split("&");
            ret = buff[0];
        }

        return ret;
   }


    /**
     * Content-Length as a long, or 0 when the header is absent.
     */
    private static long getResponseBodySize(HttpResponse response)
    {
        Header header = response.getLastHeader("Content-Length");
        final String buf = (header == null) ? null : header.getValue();
        return (buf == null) ? 0 : Long.valueOf(buf).longValue();
    }

    /**
     * Reads at most Content-Length bytes of a 503 body and decides between H503 and H504. It is
     * synchronized on the class, so only one thread at a time reads a 503 body and updates
     * mMaintenanceReplyBody. A missing or zero length, a null stream, or a read error all give
     * H504.
     */
    private static synchronized void processServiceUnavailable(HttpResponse httpResponse, MGResponse mgResponse) throws IOException
    {
        InputStream in = getContentInputStream(httpResponse);
        long body_size = getResponseBodySize(httpResponse);

        if((in != null) && (body_size > 0))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                // The chunk is min(length, 100 KiB). With Content-Length 250 000, full reads leave
                // 147 600, then 45 200, then 0 bytes remaining. The loop also stops early at end
                // of stream.
                byte[] chunk = new byte[(int)Math.min(body_size, (long)BUFFER_SIZE)];
                long remaining = body_size;
                while(remaining > 0)
                {
                    int size = in.read(chunk, 0, (int)Math.min((long)chunk.length, remaining));
                    if(size < 0)
                    {
                        break;
                    }
                    out.write(chunk, 0, size);
                    remaining -= size;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mgResponse.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_GATEWAYTIMEOUT;
                return;
            }
            
            // The bytes are decoded with the platform default charset. Only a body containing the
            // maintenance text is kept for getMaintenanceReplyBody.
            final String replyMsg = new String(out.toByteArray());
            if(!replyMsg.contains(MGConnectionManager.SERVER_MAINTENANCE_MODE_REPLY_MESSAGE))
            {
                mgResponse.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_GATEWAYTIMEOUT;
            }
            else
            {
                mMaintenanceReplyBody = replyMsg;
                mgResponse.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_SERVICE_UNAVAILABLE;
            }
        }
        else
        {
            mgResponse.code = MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_GATEWAYTIMEOUT;
        }
    }

    /**
     * Shares the class monitor with processServiceUnavailable, so it never sees a half-finished
     * update.
     */
    static synchronized String getMaintenanceReplyBody()
    {
        return mMaintenanceReplyBody;
    }
    /**
     * Clears the stored reply. A later maintenance 503 stores a new one.
     */
    static synchronized void clearMaintenanceReplyBody()
    {
        mMaintenanceReplyBody = null;
    }

    /**
     * Package-private callback interface with a single method that takes no arguments.
     */
    interface DownloadStreamNotificationListener
    {
        public void onDownloadStreamNotificationListener();
    }


    /**
     * Receives download progress in percent. This class itself only calls it with 0 before each
     * request; the same listener is also handed to the MGFileManager copy methods.
     */
    public interface DownloadProgressNotifycationListener
    {
        void    OnDownloadProgressNotifycation(final int percent);
    }
}
