/*
 * Java front end for the native cross-search engine in the xmdf_CA library. Each public method
 * passes its arguments to a private native JNI_ method and returns that method's result. The
 * constructor stores the handle returned by JNI_initialize in the inherited heapPtr field, and
 * destroy releases the native state through JNI_finalize. Drawing setup is passed in as a bit mask
 * of SETTING_SA_* flags, and searchAll returns results as a SearchAllListInfo object created on
 * the native side.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * 横断検索のための各種機能を提供するクラスです。
 * 
 */

public final class SearchListView extends XmdfViewer {
	// 横断検索出力(ネイティブ側)の種類を設定します。
	//出力種類データ
	/** 横断検索出力：DATA［flowID:blockNo:paramStr（圧縮）］ */
	public static final int XE_SA_OUT_TYPE_DATA		= 0x2000;
	/** 横断検索出力：XML（タグベース） */
	public static final int XE_SA_OUT_TYPE_XML		= 0x4000;
	/** 横断検索出力：DISP［横断検索結果一覧表示データ］ */
	public static final int XE_SA_OUT_TYPE_DISP		= 0x8000;
	//コンテンツ書名追加
	/** コンテンツ書名の追加：short_name */
	public static final int XE_SA_ADD_SHORT_NAME	= 0x2000;
	/** コンテンツ書名の追加：name */
	public static final int XE_SA_ADD_NAME			= 0x4000;
	/** コンテンツ書名の追加：なし */
	public static final int XE_SA_ADD_NO_NAME		= 0x8000;

	/** 横断検索の設定フラグ：描画領域（検索結果一覧） */
	public static final int SETTING_SA_DRAW_OUTPUT				= 0x01;
	/** 横断検索の設定フラグ：結果一覧領域の表示領域矩形 */
	public static final int SETTING_SA_RLIST_WINRECT		= 0x02;
	/** 横断検索の設定フラグ：ヒント説明・プレビュー表示領域矩形 */
	public static final int SETTING_SA_PREVIEW_WINRECT		= 0x04;
	/** 横断検索の設定フラグ：文字情報（検索結果一覧） */
	public static final int SETTING_SA_CHAR_INFO			= 0x08;
	/** 横断検索の設定フラグ：文字情報（ヒント説明・プレビュー） */
	public static final int SETTING_SA_CHAR_INFO_PREVIEW	= 0x10;
	/** 横断検索の設定フラグ：コールバック関数セット */
	public static final int SETTING_SA_CALLBACK_FUNC		= 0x20;
	/** 横断検索の設定フラグ：最大件数 */
	public static final int SETTING_SA_SEARCH_MAX_COUNT		= 0x40;
	/** 横断検索の設定フラグ：コンテンツ情報 */
	public static final int SETTING_SA_CONTENTS_NAMES		= 0x80;
	/** 横断検索の設定フラグ：横断検索描画キャッシュ */
	public static final int SETTING_SA_DRAW_CACHE			= 0x100;


	
	/**
	 * Native entry points implemented in xmdf_CA; each public wrapper below calls exactly one of
	 * them.
	 */
	private native void JNI_closeBooks(int bookIndex, boolean isRemainCurrentIndex);

	private native int JNI_getBookMark(int flowID, int wordID, String contentsName);

	private native int[] JNI_getGaijiData(String contentsName, int code, int sizeY, int sizeX, int size);

	private native int JNI_getGaijiDataSize(String contentsName, int code, int sizeY);

	private native int JNI_getGaijiDataWidth(String contentsName, int code, int sizeY);
	
	private native int JNI_getSearchStatus();

	private native String JNI_getSimpleExplanation(BookMark paramBookMark);

	private native void JNI_finalize();

	private native int JNI_initialize();

	private native void JNI_nextSearch();

	private native SearchAllListInfo JNI_searchAll(boolean isPerfectMatching, String searchWord, int listtopIndex,
			int listCount, int listCursorIndex, int addContensName, int outputType, boolean isSearch);

	private native void JNI_setSearchDisplaySetting(long settingFlag, Canvas searchAllDrawOutput,
			Rect searchAllWin, Rect searchAllPositionWin, FontInfo fontInfo, FontInfo previewFontInfo,
			int maxHitCount, int initialDisplayCount, String[] contentsFileName, boolean isSearchDrawCache);
	
	protected void finalzie() throws RuntimeException {
	}

	@Override
	public void destroy() throws RuntimeException, IllegalStateException {
		// Releases the native search state. Nothing in this class calls destroy on its own, so
		// callers must invoke it when they are done with the object.
		JNI_finalize();
	}

	public SearchListView() throws RuntimeException {
		// JNI_initialize returns an int handle, which is kept in the heapPtr field inherited from
		// XmdfViewer.
		this.heapPtr = JNI_initialize();
	}

	static {
		// Loads the native library when the class is first initialized, before any native method
		// here can run.
		System.loadLibrary("xmdf_CA");
	}

	public void closeBooks() throws IllegalStateException, RuntimeException {
		// Passes index -1 with isRemainCurrentIndex set to false. closeBooksRemainCurrentIndex
		// passes the same index with true, so the two methods differ only in that flag.
		JNI_closeBooks(-1, false);
	}

	public int closeBooks(int index) throws IllegalStateException, IllegalArgumentException, RuntimeException {
		// JNI_closeBooks is void, so the value returned here does not come from the native side.
		JNI_closeBooks(index, false);
		return -1;
	}

	public void closeBooksRemainCurrentIndex() throws IllegalStateException, RuntimeException {
		JNI_closeBooks(-1, true);
	}

	public int getBookMark(int flowID, int wordID, String contentsName) throws RuntimeException,
			IllegalStateException {
		return JNI_getBookMark(flowID, wordID, contentsName);
	}

	public int[] getGaijiData(String contentsName, int code, int SizeY, int SizeX, int Size)
			throws IllegalStateException, IllegalArgumentException, RuntimeException {
		return JNI_getGaijiData(contentsName, code, SizeY, SizeX, Size);
	}

	public int getGaijiDataSize(String contentsName, int code, int SizeY) throws
    IllegalStateException, IllegalArgumentException, RuntimeException {
    	return JNI_getGaijiDataSize(contentsName, code, SizeY);
	}

	public int getGaijiDataWidth(String contentsName, int code, int SizeY) throws IllegalStateException,
			IllegalArgumentException, RuntimeException {
		return JNI_getGaijiDataWidth(contentsName, code, SizeY);
	}

	public void nextSearch() throws IllegalStateException, RuntimeException {
		JNI_nextSearch();
	}
	
	public int getSearchStatus() throws IllegalStateException, RuntimeException {
		return JNI_getSearchStatus();
	}

	public String getSimpleExplanation(BookMark bookmark) throws RuntimeException, IllegalStateException {
		try {
			return JNI_getSimpleExplanation(bookmark);
		} catch (RuntimeException e) {
			throw e;
		}
	}

	public void setActiveObject() {
		// Calls the inherited six-argument setActiveObject with every argument null.
		super.setActiveObject(null, null, null, null, null, null);
	}

	public SearchAllListInfo searchAll(boolean isPerfectMatching, String searchWord, int listtopIndex, int listCount,
			int listCursorIndex, int addContensName, int outputType, boolean isSearch) throws IllegalStateException,
			IllegalArgumentException, RuntimeException {

		SearchAllListInfo searchAllListInfo;

		// The returned SearchAllListInfo comes straight from native code and is passed on without
		// further checks here.
		searchAllListInfo = JNI_searchAll(isPerfectMatching, searchWord, listtopIndex, listCount, listCursorIndex,
				addContensName, outputType, isSearch);
		return searchAllListInfo;
	}

	public void setSearchDisplaySetting(long settingFlag, Canvas searchAllDrawOutput, Rect searchAllWin,
			Rect searchAllPositionWin, FontInfo fontInfo, FontInfo previewFontInfo, int maxHitCount,
			int initialDisplayCount, String[] contentsFileName, boolean isSearchDrawCache)
			throws IllegalStateException, IllegalArgumentException,
			RuntimeException {
		// All ten arguments go to native code unchanged; settingFlag is a long that carries
		// SETTING_SA_* bits.
		JNI_setSearchDisplaySetting(settingFlag, searchAllDrawOutput, searchAllWin, searchAllPositionWin, fontInfo,
				previewFontInfo, maxHitCount, initialDisplayCount, contentsFileName, isSearchDrawCache);
	}

	public boolean checkSearchIsComplete() throws IllegalStateException, RuntimeException {
		return false;
	}

	public boolean checkSearchIsOverMaxCount() throws IllegalStateException, RuntimeException {
		return false;
	}

	public boolean checkSearchHitCount() throws IllegalStateException, RuntimeException {
		return false;
	}

}
