/*
 * Downloads one URL over HTTP or HTTPS on an AsyncTask background thread and streams the body to a
 * listener in chunks of up to 1024 bytes, ending with one of the OK, CANCELLED or NG_* codes.
 * onPreExecute signals onPrepared. The background thread calls onSetContentLength and onWrite
 * directly, while publishProgress carries chunk sizes to the UI thread, where onProgressUpdate
 * keeps a running total. onPostExecute hands the code to onResult and drops the listener. A new
 * connection manager is built for each download and shut down in the finally block.
 */
package com.talbeza.android.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * ダウンロードタスク
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

	/**
	 * ダウンロードリスナー
	 */
	public interface OnDownloadLisnter {
		public void onPrepared();
		public void onCancelled();
		public void onSetContentLength(long contentLength);
		public void onNotifyDownloadedLength(long downloadedLength);
		public void onWrite(byte[] buf, int length);
		public void onResult(int code);
	};

	/**
	 * Non-negative codes mean the run ended normally or by cancel; negative codes name the kind of
	 * failure.
	 */
	public static final int OK = 0;
	public static final int CANCELLED = 1;
	public static final int NG_GENERIC = -1;
	public static final int NG_URI = -2;
	public static final int NG_CLIENT = -3;
	public static final int NG_IO = -4;
	public static final int BUFFER_SIZE = 1024;
	
	/** リスナー **/
	private OnDownloadLisnter mListner = null;

	/** ダウンロード済みサイズ **/
	private int mDownloadedLength = 0;

	/** タイムアウト時間 **/
	private static final int TIMEOUTSPAN = 60 * 1000;
	
	/**
	 * コンストラクタ
	 * @param listener	ダウンロードリスナー
	 */
	public DownloadTask(OnDownloadLisnter listener) {
		mListner = listener;
	}

	/**
	 * 事前処理
	 */
	@Override
	protected void onPreExecute() {
		mListner.onPrepared();
	}

	/**
	 * バックグランド処理
	 * @param params	0 - url
	 * @return			コード
	 */
    @Override
    protected Integer doInBackground(String... params) {

    	Integer ret = null;
    	int retCode = OK;
    	
    	// URLのチェック
    	String url = params[0];
    	// A null or empty URL returns NG_GENERIC without touching the network.
    	if ("".equals(url) || url == null) {
        	ret =  new Integer(NG_GENERIC);
    	} else {
	    	
	    	// 大まかな処理の流れ ネットワークからの読み込み
	    	// 1. URL作成とHttpGetの作成
	    	// 2. Httpクライアントをインスタンス化(DefaultHttpClient)
	    	// 3. 要求の実行(client.execute(httpget)) 
	    	// 4. HttpResponseを取得(httpgetで取得したresponse) 
	    	// 5. HttpEntityを取得(getEntity) 
	    	// 6. HttpEntityからInputStreamを取得(getContent())
	    	// ・URLセッティング
	    	ThreadSafeClientConnManager manager = null;
	    	try {
	    		URI uri = new URI(url);
	    		HttpParams httpparams = new BasicHttpParams();
	    		HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpparams, "utf-8");
	    		// timeout(1分)
	    		HttpConnectionParams.setSoTimeout(httpparams, TIMEOUTSPAN);
	    		// The 60 s limit applies to connecting and to each wait for data, not to the whole
	    		// download.
	    		HttpConnectionParams.setConnectionTimeout(httpparams, TIMEOUTSPAN);
	    		// Expect: 100-continue を使用しない
	    		httpparams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    		// http
	    		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    		// https
	    		SSLSocketFactory mysf = SSLSocketFactory.getSocketFactory();
	    		schemeRegistry.register(new Scheme("https", mysf, 443));

	    		// The manager owns the connections; its shutdown in finally closes them after
	    		// success, failure or cancel.
	    		manager = new ThreadSafeClientConnManager(httpparams, schemeRegistry);
				DefaultHttpClient client = new DefaultHttpClient(manager, httpparams); 
				
				HttpGet httpget = new HttpGet(uri);
				
		        HttpResponse response = client.execute(httpget);
		        
		        // 4.HTTPアクセスの為のレスポンス
		        StatusLine sline = response.getStatusLine(); 
		        int statusCode = sline.getStatusCode();
		        // getContentLength is -1 when the server sends no length. The cast to int wraps
		        // lengths above Integer.MAX_VALUE.
		        int contentLength = (int) response.getEntity().getContentLength();
		        
		        // Runs on the background thread before the status is checked, so error responses
		        // also report their length.
		        mListner.onSetContentLength(contentLength);
		        // Sends 0 so the UI thread reports a total of 0 before any body data arrives.
		        publishProgress(0);
		        if (statusCode == HttpStatus.SC_OK) {

			        // 6.レスポンスメッセージのエンティティから読み込み
					InputStream is = response.getEntity().getContent();
					BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);

					int byteRead = 0;
					byte[] readBytes = new byte[BUFFER_SIZE];
					// Cancel is checked only after each successful read, so a cancel during a
					// blocking read takes effect when that read returns or times out.
					for (;;) {
						byteRead = bis.read(readBytes);	
						if(-1 == byteRead) {
							bis.close();
							retCode = OK;
							break;
						} else {
							// キャンセルチェック
							if (isCancelled()) {
								// The listener field is cleared before onCancelled, so
								// onProgressUpdate, which reads the field, stops notifying for
								// updates still queued.
								httpget.abort();
								OnDownloadLisnter listner = mListner;
								mListner = null;
								listner.onCancelled();
								retCode = CANCELLED;
								break;
							}
							
				    		// Runs on the background thread with the shared buffer, which the next
				    		// read overwrites, so the listener must use or copy the bytes before
				    		// returning.
				    		mListner.onWrite(readBytes, byteRead);
				    		publishProgress(byteRead);
						}
					}
		        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
		    		// Every status other than 200 maps to NG_GENERIC; the 404 and 408 branches
		    		// give the same code as the final else.
		    		retCode = NG_GENERIC;
		        } else if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
		    		retCode = NG_GENERIC;
		        } else {
		        	// Unhandled statusCode
		    		retCode = NG_GENERIC;
		        }	
			} catch (URISyntaxException e) {
				// Each exception type maps to its own code, and the manager is still shut down in
				// finally.
				retCode = NG_URI;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				retCode = NG_CLIENT;
				e.printStackTrace();
			} catch (IOException e) {
				retCode = NG_IO;
				e.printStackTrace();
			} finally {
				if (manager != null) {
					manager.shutdown();
				}
			}
	    	ret = new Integer(retCode);
    	}
    	
    	return ret;
    }

    /**
     * 進行中処理
     * @param progress	情報
     */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		
		// Adds chunk sizes on the UI thread; the first value is the 0 sent before the body loop.
		mDownloadedLength += progress[0].intValue();
		
		OnDownloadLisnter listner = mListner;
		if (listner != null) {
			listner.onNotifyDownloadedLength(mDownloadedLength);
		}
		
	}
	
	/**
	 * 終了処理
	 * @param result	処理結果
	 */
	@Override
    protected void onPostExecute(Integer result) {
		// AsyncTask sends a cancelled task to onCancelled instead of here, so onResult is seen
		// only for runs that were not cancelled.
		mListner.onResult(result);
		mListner = null;
    }

}
