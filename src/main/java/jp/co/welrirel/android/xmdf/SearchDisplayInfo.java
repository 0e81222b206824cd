/*
 * Carries the search-screen state handed to the Android side: the input-region count, the focused
 * index, the input text, the per-region input types, the search type and a flow ID. The
 * constructor stores its arguments without checking them, and each getter returns its field as
 * stored.
 */
package jp.co.welrirel.android.xmdf;

/**
 * 横断検索画面用データを格納するためのクラスです。 Android側からは本クラスを通して検索文字列などの取得をします。
 * 
 */
public class SearchDisplayInfo {

	private byte inputRegionNum;
	private byte focusIndex;
	private String inputString;
	private short[] inputTypeList;
	private short searchType;
	private long flowID;

	/**
	 * 検索タイプを設定します。(論理和可能)
	 */
	// 通常検索
	public static final int XE_SEARCH_TYPE_NORMAL = 0x0001;
	// ワイルド検索
	public static final int XE_SEARCH_TYPE_WILDCARD = 0x0002;
	// 空白文字無視
	public static final int XE_SEARCH_TYPE_BLANKWORD = 0x0004;
	// 特殊文字無視
	public static final int XE_SEARCH_TYPE_TAILWORD = 0x0008;
	// 検索しない
	public static final int XE_SEARCH_TYPE_NONE = 0x0000;

	public SearchDisplayInfo(byte inputRegionNum, byte focusIndex, String inputString, short[] inputTypeList,
			short searchType, long flowID) throws IllegalArgumentException, RuntimeException {

		this.inputRegionNum = inputRegionNum;
		this.focusIndex = focusIndex;
		this.inputString = inputString;
		// The array is stored by reference, not copied, and getInputTypeList returns that same
		// array.
		this.inputTypeList = inputTypeList;
		this.searchType = searchType;
		this.flowID = flowID;
	}

	public byte getInputRegionNum() {
		return inputRegionNum;
	}

	public byte getFocusIndex() {
		return focusIndex;
	}

	public String getInputString() {
		return inputString;
	}

	public short[] getInputTypeList() {
		return inputTypeList;
	}

	public short getSearchType() {
		return searchType;
	}

	public long getFlowID() {
		return flowID;
	}
}
