/*
 * Maps page indices to display numbers for cover type 1 with bind type 1. Only index totalpage
 * counts as disabled, the logical head is totalpage - 1, the tail is index 0, and display numbers
 * reverse the index order. The look-inside methods handle at most one dummy, placed at the end of
 * the layout (dummy_cover 1). getLookInsideDummyCoverType sets that code when the preview reaches
 * the last stored page.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//電子号／バックナンバー／電子号（広告入れ）右綴じ用PageBankCreater
class MGBindingTypeRightFront implements MGPageManager.BindingInfo {

	public MGBindingTypeRightFront() {
	}

	public static boolean isMatched(int covertype, int bindtype) {
		boolean isMatched = false;
		//電子号／バックナンバー／電子号（広告入れ）：右綴じ(1:1)
		if (1 == covertype && 
				1 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeRightFront#isMatched");
			isMatched = true;
		}
		return isMatched;
	}

	@Override
	public boolean isDisablePage(int totalpage, int currentpage) {
		// 無効ページチェック(あとがきのみ)
		return currentpage == totalpage;
	}
	
	@Override
	public boolean isLookInsideDisablePage(int lookinside_totalpage, int currentpage, int dummy_cover) {
		
		boolean disablePage = false;

		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			if (lookinside_totalpage + 1 == currentpage) {
				disablePage = true;
			}
		}

		return disablePage;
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
		// Here the partner page in display mode 1 is tailpage + 1, not tailpage - 1, so index 0
		// always counts as tail and index 1 counts only in mode 1.
		return (tailpage == currentpage
				|| (1 == displaymode &&
				tailpage + 1 == currentpage));
	}

	@Override
	public int getLogicalTailPage(int totalpage) {
		return 0;
	}

	@Override
	public int getLogicalHeadPage(int totalpage) {
		return totalpage - 1;
	}

	@Override
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode) {
		// With totalpage 10, index 0 shows as 9 and index 9 as 0; in mode 1 the disabled index 10
		// gives -2 instead of -1.
		int displaypage = totalpage - 1 - currentpage;
		if (1 == displaymode) {
			if (isDisablePage(totalpage, currentpage)) {
				// 無効ページの表示ページ補正(最初のみ実施)
				displaypage--;
			}
		}
		return displaypage;
	}

	@Override
	public int getConvertDisplayIncludeHeadAndTailPage(int totalpage,
			int currentpage, int displaymode) {
		return getConvertDisplayPage(
				totalpage, currentpage, displaymode);
	}
	
	@Override
	public int getLogicalTotalPageNum(int totalpage) {
		// Only the disabled end is dropped, so 10 stored pages give 9.
		return totalpage - 1;
	}
	
	@Override
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage,
			int displaymode, int dummy_cover) {
		int displaypage = lookinside_totalpage - currentpage;
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			displaypage -= 1;
		}
		return displaypage;
	}
	
	@Override
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover) {
		
		int total_page = lookinside_totalpage;
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			total_page -= 1;
		}
		
		return total_page;
	}
	
	@Override
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		
		int dummytype = 0;
		if (totalpage - 1 == lookinside_tailpage) {
			// 在中：最終ページがping
			dummytype = 1;
		}
		
		return dummytype;
	}
	
	@Override
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		
		int replace_totalpage = lookinside_totalpage;
		// When the preview ends at the last stored page, the count is padded by 2 if even and by 1
		// if odd, so 4 and 5 both become 6. Otherwise an odd count rises to even (5 to 6) and an
		// even count stays as it is.
		if (totalpage - 1 == lookinside_tailpage) {
			// 在中：最終ページがping
			if ((lookinside_totalpage & 0x01) == 0) {
				replace_totalpage += 2;
			} else {
				replace_totalpage += 1;
			}
		} else {
			if ((lookinside_totalpage & 0x01) != 0) {
				replace_totalpage += 1;
			}
		}

		return replace_totalpage;
	}
	
	@Override
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage,
			int lookinside_tailpage, int lookinside_headpage, int dummy_cover) {
		
		int replace_page = lookinside_tailpage;
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			replace_page = lookinside_tailpage + 1;
		}
		
		// Counts back from the tail index, which is one higher when the end is a dummy: tail 9,
		// dummy 1, total 6, current 6 gives 10.
		return replace_page - (lookinside_totalpage - currentpage);
	}
}
