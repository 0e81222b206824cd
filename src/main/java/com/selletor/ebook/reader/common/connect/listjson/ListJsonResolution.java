/*
 * Holds four int values keyed by the HVGA, VGA, SVGA and UXGA names. It serves as the resolutions
 * block of both list responses and as each value in a content's latestVersions map. Unset fields
 * read 0.
 */
package com.selletor.ebook.reader.common.connect.listjson;

public class ListJsonResolution {
	private int mHVGA;
	private int mVGA;
	private int mSVGA;
	private int mUXGA;
	
	public int getHVGA() {
		return mHVGA;
	}
	public void setHVGA(int hVGA) {
		mHVGA = hVGA;
	}
	public int getVGA() {
		return mVGA;
	}
	public void setVGA(int vGA) {
		mVGA = vGA;
	}
	public int getSVGA() {
		return mSVGA;
	}
	public void setSVGA(int sVGA) {
		mSVGA = sVGA;
	}
	public int getUXGA() {
		return mUXGA;
	}
	public void setUXGA(int uXGA) {
		mUXGA = uXGA;
	}
	
	@Override
    public String toString () {
    	// This prints all four values in a fixed order, including zeros.
    	StringBuilder sb = new StringBuilder();
    	sb.append("mHVGA:");
    	sb.append(mHVGA);
    	sb.append(", ");
    	sb.append("mVGA:");
    	sb.append(mVGA);
    	sb.append(", ");
    	sb.append("mSVGA:");
    	sb.append(mSVGA);
    	sb.append(", ");
    	sb.append("mUXGA:");
    	sb.append(mUXGA);
        return sb.toString();
    }
}
