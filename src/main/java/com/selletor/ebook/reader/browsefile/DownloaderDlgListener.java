package com.selletor.ebook.reader.browsefile;

/**
 * Receives the download dialog's result; filePath is browsed to only when status is true.
 */
interface DownloaderDlgListener {
	/**
	 *  Download Dialog Listener Interface
	 */
	public void onDownloaderDlgFinished(boolean status, String filePath);
}
