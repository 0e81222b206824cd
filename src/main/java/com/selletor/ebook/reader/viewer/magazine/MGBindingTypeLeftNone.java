/*
 * Page-number rules for the binding matched by covertype 0 with bindtype 0. Every page is a
 * logical page: the head is 0, the tail is totalpage-1, and a display page is the page plus one.
 * In the preview, an odd page count is rounded up to even, and load pages are offset by the
 * preview's head page.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//左綴じ版:表裏表紙なしマガジン
class MGBindingTypeLeftNone implements MGPageManager.BindingInfo{
	/** コンストラクタ */
	public MGBindingTypeLeftNone() {
	}
	/**
	*表裏表紙なしの状態でisMatched
	*@param covertype カバー判別
	*@param bindtype 綴じ方向
	*@return 一致したら true / 一致してなかったら false
	*/
	public static boolean isMatched(int covertype, int bindtype){
		boolean ret = false;
		if (0 == covertype
				&& 0 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeLeftNone#isMatched");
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
		int headpageNum = getLogicalHeadPage(totalpage);

		if(headpageNum == currentpage){
			return true;
		}
		// When displaymode is 1, page 1 also counts as the head.
		if((1 == displaymode) && ((headpageNum+1) == currentpage)){
			return true;
		}
		return false;
	}
	public boolean isLogicalTailPage(int totalpage, int currentpage, int displaymode){
		int tailpageNum = getLogicalTailPage(totalpage);

		// The tail variable is decremented in place, so the tail is totalpage-1, and the
		// displaymode-1 test then checks totalpage-2; for totalpage 8 these are pages 7 and 6.
		if((tailpageNum -= 1) == currentpage){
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
		return 0;
	}
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode){
		return currentpage + 1;
	}
	public int getConvertDisplayIncludeHeadAndTailPage(int totalpage, int currentpage, int displaymode){
		// The extra step applies only in displaymode 1 and only when one page is both head and
		// tail. For totalpage 2, page 0 qualifies, so 0+1 becomes 2.
		int displaypage = currentpage + 1;

		if(1 == displaymode){
			if(isLogicalTailPage(totalpage, currentpage, displaymode)
					&& isLogicalHeadPage(totalpage, currentpage, displaymode)){
				//ダミーカバーが付くため
				++displaypage;
			}
		}
		return displaypage;
	}
	public int getLogicalTotalPageNum(int totalpage){
		return totalpage;
	}
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage, int displaymode, int dummy_cover){
		return currentpage + 1;
	}
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover){
		return lookinside_totalpage;
	}
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage
			, int lookinside_tailpage, int lookinside_headpage){
		//先頭・末尾にダミーカバーは付かないのでダミーカバー無しを返す
		return 0;
	}
	/**
	 * An odd count is raised by one to make it even, so 7 becomes 8; an even count is unchanged.
	 */
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage
			, int lookinside_tailpage, int lookinside_headpage){
		if(0 != (lookinside_totalpage & 0x1)){
			++lookinside_totalpage;
		}
		return lookinside_totalpage;
	}
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage
			, int lookinside_tailpage, int lookinside_headpage, int dummy_cover){
		// For example, head page 4 and current page 2 give load page 5.
		return (lookinside_headpage - 1) + currentpage;
	}
}
