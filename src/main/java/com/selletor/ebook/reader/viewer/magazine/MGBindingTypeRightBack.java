/*
 * Answers the page-mapping queries of MGPageManager.BindingInfo for cover type 2 with bind type 1,
 * and the static isMatched is the test that selects it. Most answers are fixed: no page is
 * disabled, the logical tail is index 1, the logical head is index 0, and every conversion, count
 * and look-inside method returns 0. Only isLogicalTailPage computes anything, from the fixed tail
 * index.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//裏表紙最新話右綴じ用PageBankCreater
class MGBindingTypeRightBack implements MGPageManager.BindingInfo {

	public MGBindingTypeRightBack() {
	}

	/**
	 * Static, so it can be checked without an instance; it is true only for the exact pair (2, 1),
	 * and it logs the match under the PUBLIS tag.
	 */
	public static boolean isMatched(int covertype, int bindtype) {
		boolean isMatched = false;
		//裏表紙最新話：右綴じ(2:1)
		if (2 == covertype &&
				1 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeRightBack#isMatched");
			isMatched = true;
		}
		return isMatched;
	}

	@Override
	public boolean isDisablePage(int totalpage, int currentpage) {
		// 無効チェック
		return false;
	}
	
	@Override
	public boolean isLookInsideDisablePage(int lookinside_totalpage, int currentpage, int dummy_cover) {
		return false;
	}

	@Override
	public boolean isLogicalHeadPage(int totalpage, int currentpage,
			int displaymode) {
		return false;
	}

	@Override
	public boolean isLogicalTailPage(int totalpage, int currentpage,
			int displaymode) {
		// The tail is always index 1, so currentpage 1 matches. In display mode 1, index 0
		// (tailpage - 1) also matches: mode 1 with current 0 gives true, and mode 0 with current 0
		// gives false.
		int tailpage = getLogicalTailPage(totalpage);
		return (tailpage == currentpage
				|| (1 == displaymode &&
				tailpage - 1 == currentpage));
	}

	@Override
	public int getLogicalTailPage(int totalpage) {
		return 1;
	}

	@Override
	public int getLogicalHeadPage(int totalpage) {
		return 0;
	}

	@Override
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode) {
		return 0;
	}

	@Override
	public int getConvertDisplayIncludeHeadAndTailPage(int totalpage,
			int currentpage, int displaymode) {
		return 0;
	}

	@Override
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage,
			int displaymode, int dummy_cover) {
		return 0;
	}

	@Override
	public int getLogicalTotalPageNum(int totalpage) {
		return 0;
	}
	
	@Override
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover) {
		return 0;
	}
	
	@Override
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		return 0;
	}
	
	@Override
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		return 0;
	}
	
	@Override
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage,
			int lookinside_tailpage, int lookinside_headpage, int dummy_cover) {
		return 0;
	}
}
