package com.talbeza.android.nfbookreader.scalescroll;

/**
 * The action a neighbor-page operation takes when the sheets are scrolled.
 */
public enum ScrollAction {
    /** Switches to the neighbor sheet. */
    SWITCH_SHEET,
    /** Switches to the neighbor page. */
    SWITCH_PAGE,
    /** Scrolls to the end of the current sheet, or switches to the neighbor sheet at its end. */
    SCROLL_TO_END_OR_SWITCH_SHEET,
}
