/*
 * Downloads one URL on its own thread into a file in a local folder, optionally hashing the bytes
 * with MD5. run() streams the body in 8 KiB blocks and reports through mConnection, which calls
 * mEventListener, and through notifyToClient, which sends MSG_DL_* messages to an optional caller
 * Handler. mEventListener should be set before start(), since messages arriving while it is null
 * are dropped.
 */
package com.selletor.ebook.reader.browsefile;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openintents.filemanager.util.FileUtils;

public class UrlDownloader extends Thread{
	
	/**
	 * Set true only after both streams close without an exception; mConnection reads it when
	 * reporting the end.
	 */
	private boolean isSuccess = false;
	private boolean mMd5Check = false;
	private MessageDigest mDigest = null;
	private String mErrMessage = "";

	public static final int MSG_DL_FINISHED = 1;
	public static final int MSG_DL_PROGRESS = 2;
	public static final int MSG_DL_FAILED = 3;
	public DownloaderListener mEventListener;
	
    private String mAddr;
    private String mPath;
	private String mFileName;
	/**
	 * Starting at -1 makes the first progress message fire once mSize reaches 1,048,576 bytes,
	 * then again each time more than 1,048,576 new bytes arrive.
	 */
	private long mOldSize = -1;
	private long mSize = 0;

	final int mDlStatusReportPeriod = 10;										// ダウンロード進捗状況を報告する周期
	private int mContentLength = -1;											// Content-Lengthヘッダから取得できるコンテンツ長(Byte)
	/**
	 * Set only in automatic-naming mode with a known length: 5,000,000 bytes gives 500,000, so
	 * after 1,250,000 bytes the progress is 2 and the client gets 20.
	 */
	private int mContentDlReportSize = -1;	// ダウンロード進捗状況を報告するＤＬ受信量毎(Byte) 
	private int mContentDlProgress = -1;														// 現在のダウンロード進捗状況：0〜9(1/10毎)
	private Handler mContentDlHandler = null;
	
	UrlDownloader(String url, String local_path,
				   String newFileName, boolean md5Check) {
		mAddr = url;
		mPath = local_path;
		mFileName = newFileName;		
		this.mMd5Check = md5Check;
	}
	
	/**
	 * The empty file name selects naming from the URL in run().
	 */
	UrlDownloader(String url, String local_path, Handler handler) {
		this(url, local_path, "", false);					// 自動的にファイル名算出（ファイル名自動判別モード）
		mContentDlHandler = handler;
	}

	/**
	 * Formats the digest as lowercase hex padded to two digits per byte (0x0A becomes "0a").
	 * digest() also resets the hash, so only the first call after the download gives the file's
	 * MD5.
	 */
	public String getMd5(){
		String md5Str = "";
		
		if(this.mMd5Check){
			byte[] messageDigest = mDigest.digest();

			StringBuilder hexString = new StringBuilder();
		    for (int i=0;i<messageDigest.length;i++) { 
	            String res = Integer.toHexString(0xFF & messageDigest[i]);
	            hexString.append((res.length()==1 ? "0": "") + res);                
	        }
		    Log.i("MD5", hexString.toString());
		    md5Str = hexString.toString();
		}
		
		return md5Str;
	}

	public void run() {

		final byte[] rTemp = new byte[8192];
		
		if(mMd5Check) {
			try {
				mDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				mErrMessage = e.getMessage();
				e.printStackTrace();

				// Download finished
				mConnection.sendEmptyMessage(0);
			}
		}
		try {
			URL url = new URL(mAddr);

			HttpURLConnection conn;
			conn = (HttpURLConnection)url.openConnection();
			if(conn != null) {
				try {
					conn.setConnectTimeout(10000);
					conn.setUseCaches(false);
			        final int respCode = conn.getResponseCode();
			        // Any non-200 response sends MSG_DL_FAILED with text such as "Error Code: 404"
			        // and writes no file; the what-0 message below then reports isSuccess false.
			        if (respCode != HttpURLConnection.HTTP_OK) {
						// Error!!
						final String errCode = String.format("Error Code: %d", respCode);
						notifyToClient(MSG_DL_FAILED, -1, -1, errCode);
						//回線エラーを送信
			        } else {
			        
				    	/*
				    	 * ファイル名自動判別モードの場合(mFileNameが長さゼロの文字列）、ファイル名を自動設定
				    	 */
			        	if ( mFileName != null && mFileName.length() == 0 ) {
			        		mFileName = FileUtils.extractFileName(url.getPath());
					        mContentLength = conn.getContentLength();
					        // getContentLength returns -1 when the server gives no length, so
					        // mContentDlReportSize stays -1 and no percentage messages are sent.
					        if (mContentLength > 0) {
						        mContentDlReportSize = mContentLength/mDlStatusReportPeriod; 
						        Log.i("IBunkoHD", "mContentLength: " + mContentLength);
					        }
			        	}
			        	
						Log.i("IBunkoHD", "url: " + mAddr + "\n" + "directory: " + mPath + "\n" + "file: " + mFileName);
					    	
						final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(),8192);
						try {
						final BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream( new File(mPath, mFileName)));
						try {
					
						int len = 0;
						while ( (len = bis.read(rTemp)) != -1) {
							mSize += len;
							bos.write(rTemp,0,len);
							if(mMd5Check)mDigest.update(rTemp, 0, len);
							if((mSize - mOldSize) >  (1024*1024)) {
								mOldSize = mSize;
								mConnection.sendEmptyMessage(MSG_DL_PROGRESS);
							}
							
							// 受信データを随時ダウンロードダイアログに通知
							if(mContentDlReportSize > 0) {
								int tmpProgress = (int) mSize/mContentDlReportSize;
								Log.i("IBunkoHD", "Received:"+mSize+",tmpProgress:"+tmpProgress);
								if (mContentDlProgress != tmpProgress) {
									mContentDlProgress = tmpProgress;
									notifyToClient(MSG_DL_PROGRESS, mContentDlProgress*10, -1, null);	// 進捗状況(0 - 100の10刻み)
								}
							}
						}
						Log.i("IBunkoHD", "Download finished");
						} finally {
							bos.close();
						}
						} finally {
							bis.close();
						}
						isSuccess = true;

						final String notiMsg = String.format("%s/%s", mPath, mFileName);
						notifyToClient(MSG_DL_FINISHED, (isSuccess ? 1:0), -1, notiMsg);
			        }

				} finally {
					conn.disconnect();
				}
			}
			// Download finished
			// What 0 makes mConnection call checkMd5 (when enabled) and then onDownloadFinished.
			mConnection.sendEmptyMessage(0);
		} catch (MalformedURLException e) {
			mErrMessage = e.getMessage();
			e.printStackTrace();
			// Download finished
	    	isSuccess = false;
			// Failure reaches the listener through what 0 with isSuccess false, and the client
			// handler through MSG_DL_FAILED with the exception message.
			mConnection.sendEmptyMessage(0);
    		notifyToClient(MSG_DL_FAILED, -1, -1, e.getMessage());
    		return;
		} catch (IOException e) {
			mErrMessage = e.getMessage();
			e.printStackTrace();
			// Download finished
	    	isSuccess = false;
			mConnection.sendEmptyMessage(0);
    		notifyToClient(MSG_DL_FAILED, -1, -1, e.getMessage());
    		return;
		}
	}
	
    /**
     * The no-argument Handler binds to the Looper of the thread that created the downloader, so
     * listener calls run there, not on the download thread; checkMd5 comes before
     * onDownloadFinished.
     */
    Handler mConnection = new Handler() {
        public void handleMessage(Message msg) {
        	if (mEventListener != null) {
	        	// Download finished
	        	if(msg.what == 0) {
	        		if(mMd5Check)mEventListener.checkMd5(getMd5());
	    			mEventListener.onDownloadFinished(isSuccess, mPath +"/" + mFileName, mSize);
	        	} else  if(msg.what == MSG_DL_PROGRESS) {
	        		mEventListener.didReceiveData(mSize);
	        	}
        	}
       }
    };
    
    
    void notifyToClient(int what, int arg1, int arg2, Object obj) {
    	if (mContentDlHandler != null) {
    		mContentDlHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    	}
    }

}
