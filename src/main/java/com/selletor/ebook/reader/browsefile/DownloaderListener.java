/*
 * Callbacks for download completion (status, path, byte count), received-byte progress and the
 * computed MD5 string.
 */
package com.selletor.ebook.reader.browsefile;

interface DownloaderListener {
	/**
	 * URL downloader Listener Interface.
	 */
    public void onDownloadFinished(boolean status, String filePath, long size);
    public void didReceiveData(long size);
    public void checkMd5(String md5);
}
