/*
 * Maps stored page indices to displayed page numbers for cover type 3 with bind type 1. Index 0
 * and index totalpage count as disabled, the logical head is the last index and the tail is index
 * 1, and display numbers run in reverse of index order. The look-inside methods work on a preview
 * subset whose layout may carry a dummy page at the end, at the start or at both (dummy_cover 1, 2
 * or 3). getLookInsideDummyCoverType picks that code, and the count, display, disable and
 * load-page methods each adjust by it.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.util.Log;

//昔号／最新話右綴じ用PageBankCreater
class MGBindingTypeRightBoth implements MGPageManager.BindingInfo {

	public MGBindingTypeRightBoth() {
	}

	public static boolean isMatched(int covertype, int bindtype) {
		boolean isMatched = false;
		//昔号／最新話：右綴じ(3:1)
		if (3 == covertype &&
				1 == bindtype) {
			Log.d("PUBLIS", "MGBindingTypeRightBoth#isMatched");
			isMatched = true;
		}
		return isMatched;
	}

	@Override
	public boolean isDisablePage(int totalpage, int currentpage) {
		// 無効チェック(最新話目次・あとがき)
		boolean disablePage = false;
		// Both ends count: index 0, and index totalpage, which is one past the head index
		// totalpage - 1.
		if (0 == currentpage || currentpage == totalpage) {
			disablePage = true;
		}
		
		return disablePage;
	}
	
	@Override
	public boolean isLookInsideDisablePage(int lookinside_totalpage, int currentpage, int dummy_cover) {
		
		boolean disablePage = false;
		
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			if (lookinside_totalpage + 1 == currentpage) {
				disablePage = true;
			}
		} else if (2 == dummy_cover) {
			// レイアウト時、先頭ページがダミーの場合
			if (0 == currentpage) {
				disablePage = true;
			}
		} else if (3 == dummy_cover) {
			// レイアウト時、先頭と最終ページがダミーの場合
			if (lookinside_totalpage + 2 == currentpage || 0 == currentpage) {
				disablePage = true;
			}
		}

		return disablePage;
	}

	@Override
	public boolean isLogicalHeadPage(int totalpage, int currentpage,
			int displaymode) {
		int headpage = getLogicalHeadPage(totalpage);
		// The head is totalpage - 1, and in display mode 1 the page just before it also counts.
		// With totalpage 10, index 9 always gives true and index 8 gives true only in mode 1.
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
		return 1;
	}

	@Override
	public int getLogicalHeadPage(int totalpage) {
		return totalpage - 1;
	}

	@Override
	public int getConvertDisplayPage(int totalpage, int currentpage, int displaymode) {
		// Reverses the order: with totalpage 10, index 9 shows as 0 and index 1 as 8. In mode 1 a
		// disabled index is lowered one more, so index 0 gives 8 instead of 9 and index 10 gives
		// -2 instead of -1.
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
		// Drops the two disabled ends, so 10 stored pages give 8.
		return totalpage - 2;
	}
	
	@Override
	public int getLookInsideConvertDisplayPage(int lookinside_totalpage, int currentpage,
			int displaymode, int dummy_cover) {
		// Starts from the distance to the preview count (total 6, current 2 gives 4), then
		// corrects it by the dummy code.
		int displaypage = lookinside_totalpage - currentpage;
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			displaypage -= 1;
		} else if (2 == dummy_cover) {
			// レイアウト時、先頭ページがダミーの場合
			if (1 == displaymode) {
				// 無効ページの表示ページ補正(最初のみ実施)
				displaypage -= 1;
			}
		} else if (3 == dummy_cover) {
			// レイアウト時、先頭と最終ページがダミーの場合
			if (1 == displaymode) {
				if (isLookInsideDisablePage(lookinside_totalpage,
						currentpage, dummy_cover)) {
					// 無効ページの表示ページ補正(最初のみ実施)
					displaypage -= 1;
				}
			}
			// For dummy code 3 this applies in every mode, on top of any correction above. With
			// total 6, index 0 in mode 1 gives 6 - 1 - 1 = 4.
			displaypage -= 1;
		} else {
			if (1 == displaymode) {
				// With no dummy page, mode 1 lowers only the index two below lookinside_totalpage.
				if (lookinside_totalpage - 2 == currentpage) {
					// 無効ページの表示ページ補正(最初のみ実施)
					displaypage -= 1;
				}
			}
		}
		return displaypage;
	}
	
	@Override
	public int getLookInsideTotalPageNum(int lookinside_totalpage, int dummy_cover) {
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			lookinside_totalpage -= 1;
		} else if (2 == dummy_cover) {
			// レイアウト時、先頭ページがダミーの場合
			lookinside_totalpage -= 1;
		} else if (3 == dummy_cover) {
			// レイアウト時、先頭と最終ページがダミーの場合
			lookinside_totalpage -= 2;
		}
		
		return lookinside_totalpage;
	}
	
	@Override
	public int getLookInsideDummyCoverType(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		
		// Code 3 remains only when the preview reaches the last stored page, or starts at index 2,
		// and has an even count; an odd count in those cases gives 1 or 2, and any other preview
		// gives 0. With totalpage 10 and tail 9, count 5 gives 1 and count 4 gives 3.
		int dummytype = 3;//初期値を3とする
		if (totalpage -1 == lookinside_tailpage) {
			// 在中：最終ページがping
			if ((lookinside_totalpage & 0x01) != 0) {
				dummytype = 1;//奇数ページの場合、1を返却
			}
		} else if (2 == lookinside_headpage) {
			// 在中：先頭ページがping
			if ((lookinside_totalpage & 0x01) != 0) {
				dummytype = 2;//奇数ページの場合、2を返却
			}
		} else {
			dummytype = 0;
		}
		
		return dummytype;
	}
	
	@Override
	public int getLookInsideReplaceTotalPageNum(int totalpage, int lookinside_totalpage,
			int lookinside_tailpage, int lookinside_headpage) {
		
		int replace_totalpage = lookinside_totalpage;
		// Pads the count in the same two cases as the dummy type, by 2 when even and by 1 when
		// odd, so 4 and 5 both become 6. Otherwise the count is unchanged.
		if (totalpage - 1 == lookinside_tailpage) {
			// 在中：最終ページがping
			if ((lookinside_totalpage & 0x01) == 0) {
				replace_totalpage += 2;
			} else {
				replace_totalpage += 1;
			}
		} else if (2 == lookinside_headpage) {
			// 在中：先頭ページがping
			if ((lookinside_totalpage & 0x01) == 0) {
				replace_totalpage += 2;
			} else {
				replace_totalpage += 1;
			}
		}
		
		return replace_totalpage;
	}
	
	@Override
	public int getLookInsideLoadPage(int lookinside_totalpage, int currentpage,
			int lookinside_tailpage, int lookinside_headpage, int dummy_cover) {
		
		// The base index moves up one when the last layout page is a dummy (code 1 or 3) and down
		// one when only the first is (code 2); the result then counts back from it. Tail 9, dummy
		// 1, total 6, current 4 gives 10 - 2 = 8.
		int replace_page = lookinside_tailpage;
		if (1 == dummy_cover) {
			// レイアウト時、最終ページがダミーの場合
			replace_page = lookinside_tailpage + 1;
		} else if (3 == dummy_cover) {
			// レイアウト時、先頭と最終ページがダミーの場合
			replace_page = lookinside_tailpage + 1;
		} else if (2 == dummy_cover) {
			// レイアウト時、先頭ページがダミーの場合
			replace_page = lookinside_tailpage - 1;
		}
		
		return replace_page - (lookinside_totalpage - currentpage);
	}
}
