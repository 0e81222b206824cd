/*
 * Page-number rules for the binding matched by covertype 3 with bindtype 0. Page 0 and page
 * totalpage are disabled, logical pages run from head 1 to tail totalpage-2, and display pages
 * step over disabled pages when displaymode is 1. The look-inside methods depend on the
 * dummy_cover code, which getLookInsideDummyCoverType derives from the preview's head page, tail
 * page and page-count parity.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//左綴じ版:両表紙・中間綴じマガジン
class MGBindingTypeLeftBoth implements MGPageManager.BindingInfo{
	/** コンストラクタ */
	public MGBindingTypeLeftBoth() {
	}
	/**
	*両表紙･中間綴じの状態でisMatched
	*@param covertype カバー判別
	*@param bindtype 綴じ方向
	*@return 一致したら true / 一致してなかったら false
	*/
	public static boolean isMatched(int covertype, int bindtype){
		boolean ret = false;
		if (3 == covertype
				&& 0 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeLeftBoth#isMatched");
			ret = true;
		}
		return ret;
	}
	public boolean isDisablePage(int totalpage, int currentpage){
		return (0 == currentpage || totalpage == currentpage);//GUIの0footerが+1
	}
	/**
	 * dummy_cover 1 disables page 0, 2 disables lookinside_totalpage+1, and 3 disables both 0 and
	 * lookinside_totalpage+2; any other code disables nothing.
	 */
	public boolean isLookInsideDisablePage(int lookinside_totalpage, int currentpage, int dummy_cover){
		boolean ret = false;
		if(1 == dummy_cover){
			ret = (0 == currentpage);
		} else if(2 == dummy_cover){
			ret = (lookinside_totalpage+1) == currentpage;
		} else if(3 == dummy_cover){
			ret = (0 == currentpage || (lookinside_totalpage+2) == currentpage);//GUIの0footerが+1
		}
		return ret;
	}
	/**
	 * Head is 1; when displaymode is 1, page 0 also counts as the head.
	 */
	public boolean isLogicalHeadPage(int totalpage, int currentpage, int displaymode){
		int headpageNum = getLogicalHeadPage(totalpage);

		if(headpageNum == currentpage){
			return true;
		}
		if((1 == displaymode) && ((headpageNum-1) == currentpage)){
			return true;
		}
		return false;
	}
	/**
	 * For totalpage 12 the tail is 10; when displaymode is 1, page 11 also counts.
	 */
	public boolean isLogicalTailPage(int totalpage, int currentpage, int displaymode){
		int tailpageNum = getLogicalTailPage(totalpage);

		if(tailpageNum == currentpage){
			return true;
		}
		if((1 == displaymode) && ((tailpageNum+1) == currentpage)){
			return true;
		}
		return false;
	}
	public int getLogicalTailPage(int totalpage){
		return getLogicalTotalPageNum(totalpage);
	}
	public int getLogicalHeadPage(int totalpage){
		return 1;//GUIの0footerが+1
	}
	/**
	 * Only in displaymode 1 does a disabled page move forward by one, so page 0 becomes 1; every
	 * other page maps to itself.
	 */
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode){
		int displaypage = currentpage;

		if (1 == displaymode) {
			if (isDisablePage(totalpage, currentpage)) {
				++displaypage;
			}
		}
		return displaypage;
	}
	public int getConvertDisplayIncludeHeadAndTailPage(int totalpage, int currentpage, int displaymode){
		return getConvertDisplayPage(totalpage, currentpage, displaymode);
	}
	/**
	 * With dummy_cover 0 or any unlisted code, every page moves forward by one, and in displaymode
	 * 1 by two except page 0. For example, page 3 becomes 5 and page 0 becomes 1.
	 */
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage, int displaymode, int dummy_cover){
		int displaypage = currentpage;
		if(1 == dummy_cover){
			if(1 == displaymode){
				++displaypage;
			}
		} else if(2 == dummy_cover){
			++displaypage;
		} else if(3 == dummy_cover){
			if((1 == displaymode)
					&& isLookInsideDisablePage(lookinside_totalpage, currentpage, dummy_cover)){
				++displaypage;
			}
		} else {
			if((1 == displaymode) && (0 != currentpage)){
				++displaypage;
			}
			++displaypage;
		}
		return displaypage;
	}
	public int getLogicalTotalPageNum(int totalpage){
		return (totalpage - 2);
	}
	/**
	 * Removes the dummy cover pages from the count: 1 for codes 1 and 2, 2 for code 3.
	 */
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover){
		if(1 == dummy_cover){
			--lookinside_totalpage;
		} else if(2 == dummy_cover){
			--lookinside_totalpage;
		} else if(3 == dummy_cover){
			lookinside_totalpage -= 2;
		}
		return lookinside_totalpage;
	}
	/**
	 * The head test comes first, so when the head is 2 the tail is ignored. With head 2, an odd
	 * page count gives 1 and an even count gives 3; for example, 7 gives 1 and 8 gives 3. With the
	 * tail at totalpage-1, odd gives 2 and even gives 3; otherwise the result is 0.
	 */
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage
			, int lookinside_tailpage, int lookinside_headpage){
		int cover = 3;

		if(2 == lookinside_headpage){
			if(0 != (lookinside_totalpage & 0x1)){
				cover = 1;
			}
		} else if((totalpage - 1) == lookinside_tailpage){
			if(0 != (lookinside_totalpage & 0x1)){
				cover = 2;
			}
		} else {
			cover = 0;
		}
		return cover;
	}
	/**
	 * In the same two cases as the cover type, the count is raised to the next even number above
	 * it: 8 becomes 10, 7 becomes 8. Otherwise it is unchanged.
	 */
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage
			, int lookinside_tailpage, int lookinside_headpage){
		if(2 == lookinside_headpage){
			if(0 == (lookinside_totalpage & 0x1)){
				lookinside_totalpage += 2;
			} else {
				++lookinside_totalpage;
			}
		} else if((totalpage - 1) == lookinside_tailpage){
			if(0 == (lookinside_totalpage & 0x1)){
				lookinside_totalpage += 2;
			} else {
				++lookinside_totalpage;
			}
		}
		return lookinside_totalpage;
	}
	/**
	 * Adds the preview's page offset: head-1, or head-2 for dummy_cover 3, and nothing for code 1.
	 * For example, head 5, page 3 and code 0 give 7.
	 */
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage
			, int lookinside_tailpage, int lookinside_headpage, int dummy_cover){
		if(1 != dummy_cover){
			if(3 == dummy_cover){
				currentpage += (lookinside_headpage - 2);
			} else {
				currentpage += (lookinside_headpage - 1);
			}
		}
		return currentpage;
	}
}
