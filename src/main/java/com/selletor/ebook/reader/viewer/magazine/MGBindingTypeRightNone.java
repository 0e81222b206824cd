/*
 * Maps page indices for cover type 0 with bind type 1, with no disabled and no dummy pages. The
 * logical head is index totalpage, the tail is index 0, and display numbers are simply totalpage -
 * currentpage. Only getConvertDisplayIncludeHeadAndTailPage corrects a page in display mode 1, and
 * getLookInsideReplaceTotalPageNum rounds an odd preview count up to even.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//雑誌（その他）／広告はその他用PageBankCreater
class MGBindingTypeRightNone implements MGPageManager.BindingInfo {

	public MGBindingTypeRightNone() {
	}

	public static boolean isMatched(int covertype, int bindtype) {
		boolean isMatched = false;
		//雑誌（その他）／広告：綴じ方向なし(0:1)
		if (0 == covertype &&
				1 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeRightNone#isMatched");
			isMatched = true;
		}
		return isMatched;
	}

	@Override
	public boolean isDisablePage(int lookinside_totalpage, int currentpage) {
		// 無効ページに該当しない
		return false;
	}
	
	@Override
	public boolean isLookInsideDisablePage(int totalpage, int currentpage, int dummy_cover) {
		return false;
	}

	@Override
	public boolean isLogicalHeadPage(int totalpage, int currentpage,
			int displaymode) {
		int headpage = getLogicalHeadPage(totalpage);
		return (headpage == currentpage
				|| (1 == displaymode
				&& headpage - 1 == currentpage));
	}

	@Override
	public boolean isLogicalTailPage(int totalpage, int currentpage,
			int displaymode) {
		int tailpage = getLogicalTailPage(totalpage);
		return (tailpage == currentpage
				|| (1 == displaymode
				&& tailpage - 1 == currentpage));
	}

	@Override
	public int getLogicalTailPage(int totalpage) {
		return 0;
	}

	@Override
	public int getLogicalHeadPage(int totalpage) {
		//MGBINDTYPE_NONEは0スタートの為、調整系処理は不要
		return totalpage;
	}

	@Override
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode) {
		// No offset of one here: with totalpage 10, index 0 shows as 10 and index 10 as 0.
		return totalpage - currentpage;
	}

	@Override
	public int getConvertDisplayIncludeHeadAndTailPage(int totalpage,
			int currentpage, int displaymode) {
		int displaypage = totalpage - currentpage;
		if (1 == displaymode) {
			// In mode 1 the index just below the head also counts as head, so with totalpage 10
			// index 9 shows as 0 instead of 1, while index 10 stays at 0. The tail check leaves
			// index 0 uncorrected even when it is the page below the head, as when totalpage is 1.
			if (!isLogicalTailPage(totalpage, currentpage, displaymode) &&
					isLogicalHeadPage(totalpage, currentpage, displaymode)) {
				// 追加中表紙の表示ページ補正
				displaypage -= 1;
			}
		}
		return displaypage;
	}
	
	@Override
	public int getLogicalTotalPageNum(int totalpage) {
		return totalpage;
	}
	
	@Override
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage,
			int displaymode, int dummy_cover) {
		
		int displaypage = lookinside_totalpage - currentpage;

		return displaypage;
	}
	
	@Override
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover) {
		
		int total_page = lookinside_totalpage;
		return total_page;
	}
	
	@Override
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		
		int dummytype = 0;
		
		return dummytype;
	}
	
	@Override
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		
		int replace_totalpage = lookinside_totalpage;
		// An odd count rises by one, so 5 becomes 6; an even count stays.
		if ((lookinside_totalpage & 0x01) != 0) {
			replace_totalpage += 1;
		}

		return replace_totalpage;
	}
	
	@Override
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage,
			int lookinside_tailpage, int lookinside_headpage, int dummy_cover) {
		
		int replace_page = lookinside_tailpage;
		
		// No dummy shift here: tail 9, total 6, current 4 gives 7.
		return replace_page - (lookinside_totalpage - currentpage);
	}
}
