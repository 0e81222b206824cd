/*
 * Holds one reader's display settings as a Serializable value: font path, font size with the unit
 * it is measured in, foreground and background colors, and the background choice. setDefaultValue
 * fills every field from app resources for a given book type. The copy constructor duplicates
 * another instance field by field. getConvertedFontSize rescales the stored size into another unit
 * through FontUnit.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.content.res.Resources;

import com.selletor.ebook.reader.R;

import java.io.Serializable;

public class CustomConfig implements Serializable{
	private static final long serialVersionUID = 7879539288527497760L;
	private String mFontPath;
	private float mFontSize;
	/**
	 * Unit that mFontSize is measured in. setFontSize and setDefaultValue always set the two
	 * together. The no-argument constructor leaves it null, and convertFontSizeUnit then returns
	 * the raw size unchanged.
	 */
	private FontUnit mFontUnitType;
	/**
	 * mForeColor and mBackColor get their defaults from ConvertColorTbl.convertTo256Color in
	 * setDefaultValue.
	 */
	private int mForeColor;
	private int mBackColor;
	private int mBackground;
	private int mBackgroundIdx;
	private String mBackgroundFile;

	public CustomConfig() {
		super();
	}

	/**
	 * コピーコンストラクタ
	 * @param cfg
	 */
	public CustomConfig(CustomConfig cfg) {
		mFontPath = cfg.getFontPath();
		mFontSize = cfg.getRawFontSize();
		// Read straight from the field because the class has no getter for the unit.
		mFontUnitType = cfg.mFontUnitType;
		mForeColor = cfg.getForeColor();
		mBackColor = cfg.getBackColor();
		mBackground = cfg.getBackground();
		mBackgroundIdx = cfg.getBackgroundIdx();
		mBackgroundFile = cfg.getBackgroundFile();
	}

	public void setDefaultValue(Context context, BookInfo.FileMode book_type){
		Resources r = context.getResources();

		// The unit follows from the book type, and the default size is then read from that unit's
		// own resource entry.
		mFontUnitType = BookInfo.getFontUnitType(book_type);
		mFontSize = mFontUnitType.getDefaultSize(r);

		String[] path_list = FontSetting.getFontPaths(r, book_type);
		// A book type with no font path list, or an empty one, leaves the font path null instead
		// of failing.
		if (null == path_list || 0 == path_list.length) {
			mFontPath = null;
		} else {
			mFontPath = path_list[0];
		}

		// Only the first entry is used: ints 0 to 2 are foreground red, green and blue, and 3 to 5
		// are background red, green and blue. This is the same six-per-entry layout that
		// FontSetting reads.
		int[] c = context.getResources().getIntArray(R.array.default_fixed_colors);
		BookColor fc = new BookColor();
		BookColor bc = new BookColor();
		fc.mRed = c[0];
		fc.mGreen = c[1];
		fc.mBlue = c[2];
		bc.mRed = c[3];
		bc.mGreen = c[4];
		bc.mBlue = c[5];
		mForeColor = ConvertColorTbl.convertTo256Color(fc);
		mBackColor = ConvertColorTbl.convertTo256Color(bc);
		mBackground = 0;
		mBackgroundIdx = 0;
		mBackgroundFile = "";
	}

	public String getFontPath() {
		return mFontPath;
	}

	public float getRawFontSize() {
		return mFontSize;
	}

	public float getConvertedFontSize(final Resources resource, final FontUnit desiredUnitType) {
		return FontUnit.convertFontSizeUnit(resource, mFontUnitType, desiredUnitType, mFontSize);
	}

	public int getForeColor() {
		return mForeColor;
	}

	public int getBackColor() {
		return mBackColor;
	}

	public int getBackground() {
		return mBackground;
	}

	public int getBackgroundIdx() {
		return mBackgroundIdx;
	}

	public String getBackgroundFile() {
		return mBackgroundFile;
	}

	public void setFontPath(String name) {
		mFontPath = name;
	}

	public void setFontSize(float size, final FontUnit fontUnitType) {
		mFontSize = size;
		mFontUnitType = fontUnitType;
	}

	public void setForeColor(int color) {
		mForeColor = color;
	}

	public void setBackColor(int color) {
		mBackColor = color;
	}

	public void setBackground(int bg) {
		mBackground = bg;
	}

	public void setBackgroundIdx(int bgIndex) {
		mBackgroundIdx = bgIndex;
	}

	public void setBackgroundFile(String file) {
		mBackgroundFile = file;
	}
}
