package com.selletor.ebook.reader.viewer.magazine;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Bridge that lets web page script close the hosting browser.
 */
public class MGBrowserJSHandler {

	private MGBrowser browser = null;
	
	public MGBrowserJSHandler(MGBrowser act){
		browser = act;
	}
	
	@JavascriptInterface
	public void closeBrowser(){
		// Script calls arrive on the bridge's own thread; the browser's WebView and finish need the
		// UI thread, which every MGBrowser screen has as an Activity.
		((Activity) browser).runOnUiThread(new Runnable() {
			public void run() {
				browser.finishBrowser();
			}
		});
	}
}
