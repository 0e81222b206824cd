/*
 * Stand-in for OI File Manager's IconifiedText (outside code that no registry serves), written
 * from its callers in this project: one row of the file list, sorted by name.
 */
package org.openintents.filemanager;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText> {
	private final String mText;
	private String mInfo;
	private final Drawable mIcon;
	private final boolean mIsDirectory;

	public IconifiedText(String text, String info, Drawable icon, boolean isDirectory) {
		mText = text;
		mInfo = info;
		mIcon = icon;
		mIsDirectory = isDirectory;
	}

	public String getText() {
		return mText;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public boolean isDirectory() {
		return mIsDirectory;
	}

	public int compareTo(IconifiedText other) {
		return mText.compareToIgnoreCase(other.mText);
	}
}
