/*
 * Holds the lite contents-list response, which ListJsonConnect.connectLite() requests with the
 * lite parameter and decodes. It carries the same last-update, version, token and resolution
 * fields as ListJson, but only a plain list of content id strings instead of full per-content
 * records.
 */
package com.selletor.ebook.reader.common.connect.listjson;

import java.util.List;

public class ListJsonLite {
	private String mLastUpdate;
	private String mVersion;
	private String mUserToken;
	private ListJsonResolution mResolutions;
	private List<String> mContentIds;
	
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
	public List<String> getContentIds() {
		return mContentIds;
	}
	public void setContentIds(List<String> contentIds) {
		mContentIds = contentIds;
	}

	@Override
    public String toString () {
    	// This gives a single-line dump. Resolutions and content ids are printed only when
    	// non-null, while the three strings always appear and print "null" when unset.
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
    	if (mContentIds != null) {
    		sb.append("mContentIds:");
    		sb.append(mContentIds.toString());
    	}
        return sb.toString();
    }
}
