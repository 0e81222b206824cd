package com.selletor.ebook.reader.viewer.magazine;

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
		browser.finishBrowser();
	}
}
