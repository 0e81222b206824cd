/*
 * Holds the full contents-list response as JSONIC decodes it in ListJsonConnect.connect():
 * last-update and version strings, a user token, one resolution block and the list of per-content
 * records. Its fields are plain holders with no checks, so any of them may be null when the server
 * omits a key.
 */
package com.selletor.ebook.reader.common.connect.listjson;

import java.util.List;

public class ListJson {
	private String mLastUpdate;
	private String mVersion;
	private String mUserToken;
	private ListJsonResolution mResolutions;
	private List<ListJsonContents> mContents;
	
	public String getLastUpdate() {
		return mLastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		mLastUpdate = lastUpdate;
	}
	public String getVersion() {
		return mVersion;
	}
	public void setVersion(String version) {
		mVersion = version;
	}
	public String getUserToken() {
		return mUserToken;
	}
	public void setUserToken(String userToken) {
		mUserToken = userToken;
	}
	public ListJsonResolution getResolutions() {
		return mResolutions;
	}
	public void setResolutions(ListJsonResolution resolutions) {
		mResolutions = resolutions;
	}
	public List<ListJsonContents> getContents() {
		return mContents;
	}
	public void setContents(List<ListJsonContents> contents) {
		mContents = contents;
	}
	
	@Override
    public String toString () {
    	// This gives a single-line dump for logging. The three string fields always appear,
    	// printing "null" when unset. Resolutions and contents appear only when non-null. There is
    	// no trailing separator after contents, but one follows the resolutions when contents is
    	// null.
    	StringBuilder sb = new StringBuilder();
    	sb.append("mLastUpdate:");
    	sb.append(mLastUpdate);
    	sb.append(", ");
    	sb.append("mVersion:");
    	sb.append(mVersion);
    	sb.append(", ");
    	sb.append("mUserToken:");
    	sb.append(mUserToken);
    	sb.append(", ");
    	if (mResolutions != null) {
    		sb.append("mResolutions:");
    		sb.append(mResolutions.toString());
    		sb.append(", ");
    	}
    	if (mContents != null) {
    		sb.append("mContents:");
    		sb.append(mContents.toString());
    	}
        return sb.toString();
    }
}
