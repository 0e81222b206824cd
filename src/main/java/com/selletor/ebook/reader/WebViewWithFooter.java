/*
 * Wraps a WebView in a layout with a footer of reload, back and forward buttons, whose alpha is
 * dimmed to reflect loading state and history, and picks the cache mode from the offline status
 * before each load. An inner WebViewClient handles page events first and then forwards them to an
 * optional client set through setWebViewClient. On a load error it retries once from the cache. If
 * that also fails, it loads a local error page and may show a dialog. Local .gz URLs are unpacked
 * to a cache file, which is deleted on the next load or in onDestroy.
 */
package com.selletor.ebook.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.widget.BackGroundDecoratedFrameLayout;

import java.io.File;
import java.util.UUID;

public class WebViewWithFooter extends LinearLayout {
	private Context  mContext;
	private WebView  mWebView;
	private WebSettings mWebViewSettings;
	private final BackGroundDecoratedFrameLayout mWebViewFooter;
	private ImageView  mWebViewReload;
	private ImageView  mWebViewBack;
	private ImageView  mWebViewForward;
	
	/**
	 * True while an error dialog is open, so at most one is shown at a time; its OK button or
	 * cancel clears it.
	 */
	private boolean mHasErrorDlg = false;
	/**
	 * Off by default; error dialogs appear only after setShowErrorDlg(true).
	 */
	private boolean mShowErrorDlg = false;
	/**
	 * True from onPageStarted until onPageFinished or a final error; reload touches are ignored
	 * meanwhile.
	 */
	private boolean mLoading = false;
	/**
	 * Optional outside client that receives each forwarded callback after this view's own
	 * handling.
	 */
	private volatile WebViewClient mWebViewClient;
	/**
	 * Asks onPageFinished to clear history after the next page finishes; clearHistory resets it.
	 */
	private boolean mNeedClearHistory = false;
	/**
	 * Runs the delayed re-show of the WebView; onDestroy drops pending messages.
	 */
	private final Handler mHandler = new Handler();
	private final String mLocalErrorPageUrl;
	/**
	 * When false, a load error that persists after the cache retry only forwards and re-shows the
	 * view, with no error page and no dialog.
	 */
	private boolean mEnableErrorAction = true; 
	
	/**
	 * Path of the unpacked copy of the last .gz file, or null when none exists.
	 */
	private String mUngzipFilePath = null;
	
	private final static String LOGTAG = "WebViewWithFooter:";  
	private final static String WEBVIEW_WITH_FOOTER_CACHE_DIRECTORY = "webview_with_footer_cache";
	/**
	 * Computed once when the class loads; the directory is deleted on the first construction in
	 * the process, so unpacked files from earlier runs do not pile up.
	 */
	private final static String WEBVIEW_WITH_FOOTER_CACHE_DIRECTORY_PATH = 
		MGFileManager.createFileToPathDataDir(WEBVIEW_WITH_FOOTER_CACHE_DIRECTORY);
	private final static int PAGE_LOADED_DELAY_TIME = 500;
	
	/**
	 * Static, so the cache deletion happens only for the first instance created in the process.
	 */
	private static boolean sIsFirstConstruction = true;
	
	public WebViewWithFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mLocalErrorPageUrl = 
			this.mContext.getString(R.string.webview_local_error_url);
		
		LayoutInflater layoutInflater = (LayoutInflater)
		this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.webview_with_footer, null);
		this.addView(view, new LinearLayout.LayoutParams
			(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			
		this.mWebView = (WebView) view.findViewById(R.id.webview_with_footer_webview);
		WebViewClient webViewClient = new ExtendWebViewClient(this.mContext);
		
		this.mWebView.setWebViewClient(webViewClient);
		this.mWebViewSettings = this.mWebView.getSettings();
		this.mWebViewSettings.setLightTouchEnabled(true);
		this.mWebViewSettings.setLoadWithOverviewMode(false);
		this.mWebViewSettings.setJavaScriptEnabled(true);
		this.mWebViewSettings.setBuiltInZoomControls(true);
		if (WebViewWithFooterConfig.CONFIG_SUPPORT_ZOOM) {
			this.mWebViewSettings.setSupportZoom(true);
		}else{
			this.mWebViewSettings.setSupportZoom(false);
		}
		//添加插件的支持
		this.mWebViewSettings.setPluginState(WebSettings.PluginState.ON);
		// Cache mode comes from the offline status here and is applied again before each load or
		// reload.
		selectCacheModeSetting();
		this.mWebViewSettings.setAppCacheEnabled(true);
		String cachePath = MGFileManager.createFileToPath("cache", true);
		MGFileManager.existsDir(cachePath, true);
		this.mWebViewSettings.setAppCachePath(cachePath);
		this.mWebViewSettings.setDomStorageEnabled(true);
		this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.setClickable(true);
		
		// The JS handler is attached only on API 17 and later.
		if (Build.VERSION.SDK_INT >= 17) {
			this.mWebView.addJavascriptInterface(new JSHandler(this.mContext), "JSHandler");
		}
		
		// Credentials are stored for the configured host with an empty realm;
		// onReceivedHttpAuthRequest also answers that host with them.
		if (WebViewWithFooterConfig.CONFIG_USE_BASIC_AUTHENTICATION) {
			this.mWebView.setHttpAuthUsernamePassword
				(WebViewWithFooterConfig.CONFIG_BASIC_AUTHENTICATION_HOST,
				 "",
				 WebViewWithFooterConfig.CONFIG_BASIC_AUTHENTICATION_USER,
				 WebViewWithFooterConfig.CONFIG_BASIC_AUTHENTICATION_PASSWORD);
		}
		
		if (Build.VERSION.SDK_INT >= 11) {
			//设置不显示WebView的zoom
			this.mWebViewSettings.setDisplayZoomControls(false);
		}
		
		this.mWebViewReload = (ImageView) view.findViewById(R.id.webview_with_footer_reload_btn);
		// The footer listeners return false, so the touch is not consumed and the image still gets
		// its normal handling.
		this.mWebViewReload.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (mLoading) {
					return false;
				}
				// On the error page the current URL is the error page itself, so a reload would
				// only reload that page.
				if (isCurrentUrlEqualsLocalErrorPage()) {
					return false;
				}
				reload();
				return false;
			}
		});
		this.mWebViewBack = (ImageView) view.findViewById(R.id.webview_with_footer_back_btn);
		this.mWebViewBack.setOnTouchListener( new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				return false;
			}
		});
		
		this.mWebViewForward = (ImageView) view.findViewById(R.id.webview_with_footer_forward_btn);
		this.mWebViewForward.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				return false;
			}
		});
		
		this.mWebViewFooter = (BackGroundDecoratedFrameLayout) 
									view.findViewById(R.id.footer_background);
		
		// The first construction clears the unpacked-file directory and flips the flag, so later
		// instances skip this.
		if (sIsFirstConstruction) {
			// 起動シーケンスでの起動時:キャッシュをクリア
			MGFileManager.removeFile(WEBVIEW_WITH_FOOTER_CACHE_DIRECTORY_PATH);
			sIsFirstConstruction = !sIsFirstConstruction;
		}
	}
	
	/**
	 * Handles page events for the footer state first, then passes each one on to mWebViewClient
	 * when it is set.
	 */
	private class ExtendWebViewClient extends WebViewClient{
	    private final UriAction mUriAction;
	        
	    public ExtendWebViewClient(final Context context) {
	        mUriAction = new UriAction(context);
	    }
		
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Alpha 100 dims the reload button during a load; onPageFinished restores 255 unless
			// the error page was loaded.
			mWebViewReload.setAlpha (100);
			mLoading = true;
			
			setBackButtonStatus();
			setForwardButtonStatus();
			
			if (mWebViewClient != null) {
				mWebViewClient.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			if (!url.equals(mLocalErrorPageUrl)) {
				mWebViewReload.setAlpha (255);
			}
			mLoading = false;
			
			setBackButtonStatus();
			setForwardButtonStatus();
			
			// When the error page finishes, history is cleared and the flag stays true, so the
			// next finished page clears history again and the error page drops out of back
			// navigation. For example: failed load, then the error page finishes (clear, flag
			// true), then the user loads a URL, which finishes (clear, flag false).
			if (mNeedClearHistory || url.equals(mLocalErrorPageUrl)) {
				clearHistory();
				if (url.equals(mLocalErrorPageUrl)) {
					mNeedClearHistory = true;
				}
			}
			
			if (mWebViewClient != null) {
				mWebViewClient.onPageFinished(view, url);
			}
			// onReceivedError hides the WebView; every finished page shows it again 500 ms later.
			setWebViewVisibleDelayed(PAGE_LOADED_DELAY_TIME);
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, 
									final String description, final String url) {
			Log.d("PUBLIS", "WebViewWithFooter::onReceivedError start url=" + url);
			mWebView.setVisibility(View.INVISIBLE);
			// A first failure in network mode switches to LOAD_CACHE_ELSE_NETWORK and reloads, so
			// the page comes from the cache if it can. A second failure, already in cache mode,
			// takes the else branch. The cache mode stays until the next selectCacheModeSetting.
			if (isCacheModeCachePrior() == false) {
				Log.d("PUBLIS", "WebViewWithFooter::onReceivedError change cache mode to load cache file");
				changeCacheModeForth(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				// リロード実行
				mWebView.reload();
			} else {
				mLoading = false;
				
				if (mWebViewClient != null) {
					// Forward the error to the registered client
					mWebViewClient.onReceivedError(view, errorCode, description, url);
				}
				
				if (mEnableErrorAction == false) {
					setWebViewVisibleDelayed(PAGE_LOADED_DELAY_TIME);
					return;
				}
				
				mWebView.loadUrl(mLocalErrorPageUrl);
				// The message template is filled with the WebView error code.
				String msg = 
					new String(String.format(
							mContext.getString(R.string.contents_downloading_error), errorCode));
				showDialogWithTitleAndMessage(null, msg);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlStr) {
		    
		    // The outside client gets the first chance; if it does not claim the URL, UriAction
		    // decides, and true keeps the WebView from loading it.
		    if (mWebViewClient != null && mWebViewClient.shouldOverrideUrlLoading(view, urlStr)) {
		        return true;
		    }

            return mUriAction.doAction(urlStr);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form data is re-posted without asking the user.
			resend.sendToTarget();
		}
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Only the configured host, compared case-insensitively, gets the credentials; other
			// hosts get the default handling, which cancels the request.
			if (host != null
					&& host.equalsIgnoreCase(WebViewWithFooterConfig.CONFIG_BASIC_AUTHENTICATION_HOST)) {
				handler.proceed(WebViewWithFooterConfig.CONFIG_BASIC_AUTHENTICATION_USER,
						WebViewWithFooterConfig.CONFIG_BASIC_AUTHENTICATION_PASSWORD);
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}
	}
	
	/**
	 * Alpha 255 when history allows the move, 100 otherwise.
	 */
	private void setBackButtonStatus() {
		if (mWebView.canGoBack()) {
			this.mWebViewBack.setAlpha(255);
		}else {
			this.mWebViewBack.setAlpha(100);
		}
	}
	private void setForwardButtonStatus() {
		if (mWebView.canGoForward()) {
			this.mWebViewForward.setAlpha(255);
		}else {
			this.mWebViewForward.setAlpha(100);
		}
	}
	
	public WebSettings getSettings() {
		return this.mWebViewSettings;
	}

	public void addJavascriptInterface(final Object object, final String name) {
		this.mWebView.addJavascriptInterface(object, name);
	}

	public void loadUrl( final String url ) {
		// ungzipファイルが存在すればクリア
		clearUngzipFile();
		
		// ungzip処理
		String contentURL = url;
		if (isGZipFile(url)) {
			if (isOnlineScheme(url)) {
				// オンラインファイルはgzipのまま、非対応
				throw new IllegalArgumentException(LOGTAG +
						"Online gzip file has not been supported yet");
			}else{
				//　ungzip to expand area
				mUngzipFilePath = this.ungzipFile(url);
				// write file://protocol
				if (this.mUngzipFilePath != null) {
					contentURL = "file://" + this.mUngzipFilePath;
				} else {
					contentURL = mLocalErrorPageUrl;
				}
			}
		}
		// Resetting the cache mode here undoes any cache fallback left by an earlier error.
		selectCacheModeSetting();
		this.mWebView.loadUrl(contentURL);
		setBackButtonStatus();
		setForwardButtonStatus();
	}
	
	public void loadUrlWithClearHistory( final String url ) {
		mNeedClearHistory = true;
		loadUrl(url);
	}
	
	/**
	 * Same as loadUrlWithClearHistory for a POST, but with no .gz handling.
	 */
	public void postUrlWithClearHistory(String url, byte[] data) {
		selectCacheModeSetting();
		mNeedClearHistory = true;
		this.mWebView.postUrl(url, data);
		setBackButtonStatus();
		setForwardButtonStatus();
	}
	
	public void setShowErrorDlg(boolean showDlg) {
		mShowErrorDlg = showDlg;
	}
	
	/**
	 * Shows nothing unless dialogs are enabled and none is open; the title may be null.
	 */
	public void showDialogWithTitleAndMessage(String title, String message) {
		if( mHasErrorDlg == false && mShowErrorDlg == true) {
			final AlertDialog alertDialog = 
				new AlertDialog.Builder(this.mContext).setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mHasErrorDlg = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mHasErrorDlg = false;
					}
				}).create();
			MGDialogManager.setDialogDefaultSetting(alertDialog);
			MGDialogManager.registDialog(alertDialog, this.mContext);
			mHasErrorDlg = true;
			alertDialog.show();	
		}
	}
	
	public void setWebViewClient(final WebViewClient webViewClient) {
		mWebViewClient = webViewClient;
	}
	
	/**
	 * Looks up the same footer view that mWebViewFooter holds.
	 */
	public void setFooterVisibility(final int Visibility) {
		final View v = findViewById(R.id.footer_background);
		v.setVisibility(Visibility);
	}
	
	/**
	 * Hands the URL to another app through ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException if no app handles it.
	 */
	public void showContentWithUri(final String urlStr) {
		final Intent intent = new Intent();
		final Uri uri = Uri.parse(urlStr);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		mContext.startActivity(intent);
	}
	
	public void stopLoading() {this.mWebView.stopLoading();}
	
	public void clearCache(final boolean includeDiskFiles) {
		this.mWebView.clearCache(includeDiskFiles);
	}
	
    public void clearView() {
    }
	
	/**
	 * Deletes the unpacked file, cancels the pending re-show, detaches the client so no more
	 * callbacks arrive, then destroys the WebView and nulls it. Afterwards, the methods that
	 * null-check the WebView do nothing.
	 */
	public void onDestroy() {
		// ungzipファイルが存在すればクリア
		clearUngzipFile();
		
		if (mWebView != null) {
			mHandler.removeMessages(0);
			mWebView.stopLoading();
			this.mWebView.setWebViewClient(null);
			mWebView.freeMemory();
			mWebView.clearCache(false);
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	public String getCurrentUrl() {
		return mWebView != null ? this.mWebView.getUrl() : null;
	}
	
	public void reload() {
		if (mWebView != null) {
			selectCacheModeSetting();
			this.mWebView.reload();
		}
	}
	
	public void freeMemory() {
		if (mWebView != null) {
			this.mWebView.freeMemory();	
		}
	}
	
	public void removeAllView() {
		if (mWebView != null) {
			this.mWebView.removeAllViews();
		}
	}
	
	/**
	 * Also refreshes the button alphas and resets mNeedClearHistory.
	 */
	public void clearHistory() {
		this.mWebView.clearHistory();
		setBackButtonStatus();
		setForwardButtonStatus();
		mNeedClearHistory = false;
	}
	
	public boolean canGoBack() {
		return mWebView != null ? this.mWebView.canGoBack() : false;
	}
	
	public void goBack() {
		if (mWebView != null && mWebView.canGoBack()) {
			this.mWebView.goBack();
		}
	}
	
	private boolean isCurrentUrlEqualsLocalErrorPage() {
		String currentUrl = getCurrentUrl();
		return currentUrl != null && currentUrl.equals(mLocalErrorPageUrl);
	}
	
	private void changeCacheModeCachePrior(){
		Log.d("PUBLIS", "WebViewWithFooter::changeCacheModeCachePrior start");
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
	
	private void changeCacheModeNetworkPrior(){
		Log.d("PUBLIS", "WebViewWithFooter::changeCacheModeNetworkPrior start");
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	/**
	 * True only for LOAD_CACHE_ELSE_NETWORK; onReceivedError uses it to tell a first failure from
	 * a failed cache retry.
	 */
	private boolean isCacheModeCachePrior(){
		boolean ret = true;
		int cache = mWebView.getSettings().getCacheMode();
		ret = (cache == WebSettings.LOAD_CACHE_ELSE_NETWORK);
		Log.d("PUBLIS", "WebViewWithFooter::isCachmodeCachePrior ret=" + ret);
		return ret;
	}
	
	/**
	 * Offline means cache first; online means LOAD_NO_CACHE.
	 */
	private void selectCacheModeSetting() {
		boolean networkOffline = MGConnectionManager.getOfflineStatus();
		if (networkOffline) {
			changeCacheModeCachePrior();
		} else {
			changeCacheModeNetworkPrior();
		}
	}
	
	/**
	 * Sets the given mode directly, without checking the offline status.
	 */
	private void changeCacheModeForth(int value){
		mWebView.getSettings().setCacheMode(value);
	}

	/**
	 * Drops an earlier pending re-show, so repeated page finishes restart the delay; the runnable
	 * checks for null because onDestroy may run before it fires.
	 */
	private void setWebViewVisibleDelayed(int delayTime){
		if (mWebView != null) {
			if (mHandler.hasMessages(0)) {
				mHandler.removeMessages(0);
			}
			mHandler.postDelayed(new Runnable() {
				 public void run() {
					 if( mWebView != null){
						mWebView.setVisibility(View.VISIBLE);
					 }
				 }
			}, delayTime);
		}
	}
	
	/**
	 * Only a case-sensitive ".gz" suffix counts.
	 */
	private boolean isGZipFile(String url) {
		boolean ret = false;
		ret = url.endsWith(".gz");
		return ret;
	}
	
	private boolean isOnlineScheme(String url) {
		boolean ret = false;
		ret = url.startsWith("http://") || url.startsWith("https://");
		return ret;
	}
	
	/**
	 * Returns null if the cache directory is unavailable or unpacking fails. A random UUID keeps
	 * names from clashing, and every result is named .html.
	 */
	private String ungzipFile(String filePath) {
		// check cache dir
		boolean dirExist = MGFileManager.existsDirAbs(
				WEBVIEW_WITH_FOOTER_CACHE_DIRECTORY_PATH, true);
		if (!dirExist) {
			return null;
		}
		
		// ungzip to cache dir
		String uuid = UUID.randomUUID().toString();
		String ungzipName = uuid + ".html";
		String ungzipPath = WEBVIEW_WITH_FOOTER_CACHE_DIRECTORY_PATH +
							File.separatorChar + ungzipName;
		boolean ret = MGFileManager.ungzipFile(filePath, ungzipPath, null);
		if (ret == false) {
			return null;
		}
		
		// return result
		return ungzipPath;
	}
	
	private void clearUngzipFile() {
		if (mUngzipFilePath != null) {
			String filePath = mUngzipFilePath;
			MGFileManager.removeFile(filePath);
			mUngzipFilePath = null;
		}
	}
	
	public void disableFooter() {
		mWebViewFooter.setVisibility(View.GONE);
	}
	
	public void setEnableErrorAction(boolean action){
		mEnableErrorAction = action;
	}
	
	/**
	 * Declares no methods, so on API 17 and later, where only annotated methods are exposed, pages
	 * see an empty object.
	 */
	private class JSHandler {
		private final Context mContext;
		public JSHandler(final Context context) {
			this.mContext = context;
		}		
	}
	
	/**
	 * Focus settings go to both the inner WebView and this layout.
	 */
	@Override
	public void setFocusable(boolean focusable) {
		mWebView.setFocusable(focusable);
		super.setFocusable(focusable);
	}
	
	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		mWebView.setFocusableInTouchMode(focusableInTouchMode);
		super.setFocusableInTouchMode(focusableInTouchMode);
	}

	/**
	 * The scale is in percent and is passed straight to the WebView.
	 */
	public void setInitialScale( final int scaleInPercent ) {

		mWebView.setInitialScale(scaleInPercent);
	}
}
