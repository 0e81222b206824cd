/*
 * Builds the lists a font settings screen chooses from (fonts, foreground and background color
 * pairs, display directions and font sizes) out of resources and Config, and keeps a selected
 * index for each. The constructor fills all the lists at once. save writes the editable colors
 * back to Config under numbered keys, and the next construction reads those back instead of the
 * resource defaults. The static lookups map a book type to parallel arrays of font names and font
 * paths.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.content.res.Resources;

import com.selletor.ebook.reader.R;
import com.talbeza.android.nfbookreader.StaticConfig;

import java.util.ArrayList;

/**
 * フォント設定画面に必要な情報を管理するクラス
 */
public class FontSetting {
	public static final String KEY_FONT_NAME = "fontname";
	public static final String KEY_FONT_SIZE = "fontsize";
	public static final String KEY_COLOR_ARRAY = "color";
	public static final String KEY_DIR_INDEX = "directionindex";
	public static final String KEY_COLOR_FORE = "colorfore";
	public static final String KEY_COLOR_BACK = "colorback";
	public static final String KEY_CZOOM_RATE = "czoomrate";

	//!< フォントリスト
	private ArrayList<BookFontInfo> mFontInfoArray;
	//!< 指定フォントのインデクス
	private int mSelectedFontIndex;
	//!< 色リスト
	private ArrayList<BookColorInfo> mColorInfoArray;
	//!< 指定色のインデクス
	private int mSelectedColorIndex;
	//!< 表示方向リスト
	private ArrayList<BookDirectionInfo> mDirInfoArray;
	//!< 指定表示方向のインデクス
	private int mSelectedDirIndex;
	//!< フォントサイズリスト
	private ArrayList<Float> mFontSizeArray;
	//!< 指定フォントサイズのインデクス
	private int mSelectedFontSizeIndex;
	//!< 依存文字拡大率
	private float mCZoomRate;

	/**
	 * Display names that line up by index with getFontPaths for the same book type. Returns null
	 * for any other book type.
	 */
	public static String[] getFontList(final Resources res, final BookInfo.FileMode book_type) {
		int resid;
		switch (book_type) {
		case FILEMODE_AOZORA:
		case FILEMODE_MOJIMONO:
		case FILEMODE_TEXT:
			resid = R.array.default_font_list;
			break;
		case FILEMODE_EPUB:
		case FILEMODE_EPUB_EACH_ENC:
		case FILEMODE_HTML:
			resid = R.array.epub_font_list;
			break;
		default:
			return null;
		}

		return res.getStringArray(resid);
	}

	public static String[] getFontPaths(final Resources res, final BookInfo.FileMode book_type) {
		int resid;
		switch (book_type) {
		case FILEMODE_AOZORA:
		case FILEMODE_MOJIMONO:
		case FILEMODE_TEXT:
			resid = R.array.default_font_path;
			break;
		case FILEMODE_EPUB:
		case FILEMODE_EPUB_EACH_ENC:
		case FILEMODE_HTML:
			resid = R.array.epub_font_path;
			break;
		default:
			return null;
		}

		return res.getStringArray(resid);
	}

	/**
	 * コンストラクタ
	 * @param ctx アプリのコンテキスト
	 * @param book_type 本の種類
	 */
	public FontSetting(Context ctx, BookInfo.FileMode book_type){
		Resources res = ctx.getResources();

		// フォント、カラー、表示方向、フォントサイズの配列を確保
		mFontInfoArray = new ArrayList<BookFontInfo>();
		mColorInfoArray = new ArrayList<BookColorInfo>();
		mDirInfoArray = new ArrayList<BookDirectionInfo>();
		mFontSizeArray = new ArrayList<Float>();

		// フォント用データ
		String[] fontNameArr = getFontList(res, book_type);
		String[] fontPathArr = getFontPaths(res, book_type);
		// The loop is bounded by the name array, so the path array must be at least as long.
		if (null != fontNameArr && null != fontPathArr) {
			for (int i=0; i < fontNameArr.length; i++) {
				BookFontInfo info = new BookFontInfo(fontNameArr[i], fontPathArr[i]);
				mFontInfoArray.add(info);
			}
		}

		// カラー用データ
		String[] color_name_fix = res.getStringArray(R.array.default_color_fixed);
		int[] colors_fix = res.getIntArray(R.array.default_fixed_colors);
		// j steps by 6 per color name. For example, i=2 reads colors_fix[12] to colors_fix[17]:
		// foreground RGB, then background RGB.
		for(int i=0, j=0; i<color_name_fix.length; i++, j+=6){
			int fr = colors_fix[j];
			int fg = colors_fix[j+1];
			int fb = colors_fix[j+2];
			int br = colors_fix[j+3];
			int bg = colors_fix[j+4];
			int bb = colors_fix[j+5];
			// Fixed colors are flagged false, so save never writes them out.
			BookColorInfo info = new BookColorInfo(fr, fg, fb, br, bg, bb, color_name_fix[i], false);
			mColorInfoArray.add(info);
		}
		Config config = Config.getInstance();
		// -1 means save has never stored a count, so the editable defaults come from resources.
		// Once save has run, even a stored 0 is used, and then no editable colors appear.
		int additional_color_num = config.GInt("additional_color_num", -1);
		if(additional_color_num < 0){
			String[] color_name_editable = res.getStringArray(R.array.default_color_editable);
			int[] colors_editable = res.getIntArray(R.array.default_editable_colors);
			for(int i=0, j=0; i<color_name_editable.length; i++, j+=6){
				int fr = colors_editable[j];
				int fg = colors_editable[j+1];
				int fb = colors_editable[j+2];
				int br = colors_editable[j+3];
				int bg = colors_editable[j+4];
				int bb = colors_editable[j+5];
				BookColorInfo info = new BookColorInfo(fr, fg, fb, br, bg, bb, color_name_editable[i], true);
				mColorInfoArray.add(info);
			}
		}
		else{
			for(int i=0; i<additional_color_num; i++){
				// For example, i=7 gives the key "additional_color_007". This format must match
				// the one in save.
				String key = String.format("additional_color_%03d", i);
				BookColorInfo store_info = (BookColorInfo)config.iget(key, null);
				// Missing entries are skipped, so the list can end up shorter than the stored
				// count.
				if(null != store_info){
					BookColorInfo info = new BookColorInfo(store_info);
					mColorInfoArray.add(info);
				}
			}
		}

		// 表示方向用データ
		String[] dirArr = res.getStringArray(R.array.direction_list);
		for (int i=0; i < dirArr.length; i++) {
			BookDirectionInfo info = new BookDirectionInfo(dirArr[i]);
			mDirInfoArray.add(info);
		}

		// フォントサイズ用データ
		final String[] sizeArr;
		// Only Aozora books use the default size list. Every other type, text and Mojimono
		// included, uses the EPUB list.
		if (book_type == BookInfo.FileMode.FILEMODE_AOZORA) {
			sizeArr = res.getStringArray(R.array.default_fontsize_setting);
		} else {
			sizeArr = res.getStringArray(R.array.epub_fontsize_setting);
		}
		for (final String size : sizeArr) {
			// A non-numeric size entry throws NumberFormatException here.
			mFontSizeArray.add(new Float(size));
		}
		// The selection starts at a fixed index rather than a stored one, so that index must be
		// valid for both size arrays.
		mSelectedFontSizeIndex = StaticConfig.FONT_SETTING_NORMAL_FONT_SIZE_INDEX;

		mCZoomRate = Float.parseFloat(res.getStringArray(R.array.czoom_rate_setting)[0]);
	}

	/**
	 * Editable colors are renumbered from 0 in list order, so deleted ones leave no gaps. Keys
	 * above the new count stay in Config but are never read, because the constructor stops at the
	 * stored count.
	 */
	public void save(){
		Config config = Config.getInstance();
		int num = 0;
		for(int i=0; i<mColorInfoArray.size(); i++){
			BookColorInfo color_info = mColorInfoArray.get(i);
			if(color_info.mEditable){
				String key = String.format("additional_color_%03d", num); 
				config.iput(key, color_info);
				num++;
			}
		}
		config.PInt("additional_color_num", num);
	}

	/** フォント一覧を取得します。
	 *  @return フォント一覧
	 */
	public ArrayList<BookFontInfo> getFontInfoArray() {
		return mFontInfoArray;
	}
	/** 選択フォントのインデクスを取得します。
	 *  @return 選択フォントのインデクス
	 */
	public int getSelectedFontIndex() {
		return mSelectedFontIndex;
	}
	/** 色指定一覧を取得します。
	 *  @return 色指定一覧
	 */
	public ArrayList<BookColorInfo> getColorInfoArray() {
		return mColorInfoArray;
	}
	/** 選択色のインデクスを取得します。
	 *  @return 選択色のインデクス
	 */
	public int getSelectedColorIndex() {
		return mSelectedColorIndex;
	}

	public int getSelectedFontSizeIndex() {
		return mSelectedFontSizeIndex;
	}

	public ArrayList<Float> getFontSizeArray() {
		return mFontSizeArray;
	}

	public void setFontSizeArray(ArrayList<Float> sizeArr) {
		mFontSizeArray = sizeArr;
	}

	/** フォント一覧を設定します。
	 *  @param list フォント一覧
	 */
	public void setFontInfoArray(ArrayList<BookFontInfo> list) {
		mFontInfoArray = list;
	}
	/** 選択フォントのインデクスを設定します。
	 *  @param idx 選択されたフォントのインデクス
	 */
	public void setSelectedFontIndex(int idx) {
		mSelectedFontIndex = idx;
	}
	/** 選択色のインデクスを設定します。
	 *  @param idx 選択された色のインデクス
	 */
	public void setSelectedColorIndex(int idx) {
		mSelectedColorIndex = idx;
	}

	public void setSelectedDirIndex(int idx) {
		mSelectedDirIndex = idx;
	}

	public void setSelectedFontSizeIndex(int idx) {
		mSelectedFontSizeIndex = idx;
	}
}
