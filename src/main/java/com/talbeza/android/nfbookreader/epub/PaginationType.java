package com.talbeza.android.nfbookreader.epub;

enum PaginationType {
    NONE,
    TOP_TO_BOTTOM,
    RIGHT_TO_LEFT;

    /**
     * Returns an enum value described by primitive booleans.
     */
    public static PaginationType toPaginationType(boolean isPaginated, boolean isHorizontal) {
        // isHorizontal matters only when paginated; true gives TOP_TO_BOTTOM.
        return (!isPaginated ? NONE : (isHorizontal ? TOP_TO_BOTTOM : RIGHT_TO_LEFT));
    }
}
