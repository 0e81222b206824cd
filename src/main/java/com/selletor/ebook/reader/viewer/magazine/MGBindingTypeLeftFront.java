/*
 * Page-number rules for the binding matched by covertype 1 with bindtype 0. The logical page count
 * is the total minus 1, and the tail page is the last logical page. Every other query returns
 * false or 0 for any input.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//左綴じ版:表表紙だけマガジン
class MGBindingTypeLeftFront implements MGPageManager.BindingInfo{
	/** コンストラクタ */
	public MGBindingTypeLeftFront() {
	}
	/**
	*表表紙の状態でisMatched
	*@param covertype カバー判別
	*@param bindtype 綴じ方向
	*@return 一致したら true / 一致してなかったら false
	*/
	public static boolean isMatched(int covertype, int bindtype){
		boolean ret = false;
		// Only the exact pair (1, 0) matches.
		if (1 == covertype
				&& 0 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeLeftFront#isMatched");
			ret = true;
		}
		return ret;
	}
	public boolean isDisablePage(int totalpage, int currentpage){
		//このPアリング形態の場合、禁止ページはない
		return false;
	}
	public boolean isLookInsideDisablePage(int lookinside_totalpage, int currentpage, int dummy_cover){
		//このPアリング形態の場合、禁止ページはない
		return false;
	}
	public boolean isLogicalHeadPage(int totalpage, int currentpage, int displaymode){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return false;
	}
	/**
	 * For totalpage 10 the tail is 9. When displaymode is 1, page 8 below it also counts, whereas
	 * the covertype 2 binding takes the page above.
	 */
	public boolean isLogicalTailPage(int totalpage, int currentpage, int displaymode){
		int tailpageNum = getLogicalTailPage(totalpage);

		if(tailpageNum == currentpage){
			return true;
		}
		if((1 == displaymode) && ((tailpageNum-1) == currentpage)){
			return true;
		}
		return false;
	}
	public int getLogicalTailPage(int totalpage){
		return getLogicalTotalPageNum(totalpage);
	}
	public int getLogicalHeadPage(int totalpage){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
	/**
	 * Returns 0 for any page, so callers get no display mapping from this binding.
	 */
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
	public int getConvertDisplayIncludeHeadAndTailPage(int totalpage, int currentpage, int displaymode){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage, int displaymode, int dummy_cover){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
	/**
	 * For example, a totalpage of 10 gives 9 logical pages.
	 */
	public int getLogicalTotalPageNum(int totalpage){
		return (totalpage - 1);
	}
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover){
		//このPアリング形態の場合、禁止ページはない
		return 0;
	}
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage
			, int lookinside_tailpage, int lookinside_headpage){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage
			, int lookinside_tailpage, int lookinside_headpage){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage
			, int lookinside_tailpage, int lookinside_headpage, int dummy_cover){
		//このPアリング形態の場合、禁止ページはない、先頭もない
		return 0;
	}
}
