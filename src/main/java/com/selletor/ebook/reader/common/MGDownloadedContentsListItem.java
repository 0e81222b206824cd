/*
 * Immutable record of one downloaded content item: its ID, look-inside flag and version, which is
 * stored as an int through MGContentsManager and turned back into a string on each getContentVer
 * call.
 */
package com.selletor.ebook.reader.common;

public class MGDownloadedContentsListItem {
	final public String mContentID;
	final public boolean mLookInside;
	private final int mContentVersion;
	public String getContentVer()
	{
		return MGContentsManager.convertContentVerInt2Str(mContentVersion, null);
	}
	public MGDownloadedContentsListItem(String cid, boolean lookInside, String contentVer)
	{
		mContentID = cid;
		mLookInside = lookInside;
		mContentVersion = MGContentsManager.convertContentVerStr2Int(contentVer);
	}
}
