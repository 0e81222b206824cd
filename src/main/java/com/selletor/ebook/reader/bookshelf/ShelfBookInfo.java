/*
 * Extends BookInfo with four series-shelf values: a short and a long title, a tag name and a sort
 * code. Their accessors are package-private, so only classes in this package read or set them.
 */
package com.selletor.ebook.reader.bookshelf;

import com.talbeza.android.ibunko.BookInfo;

public class ShelfBookInfo extends BookInfo {
    /** シリーズ書棚ナビタイトル（短） */
    private String mSeriesShelfTitleShort;
    /** シリーズ書棚ナビタイトル（長） */
    private String mSeriesShelfTitle;
    /** シリーズ書棚ナビタグ名 */
    private String mSeriesShelfTagName;
    /** シリーズ書棚番号 */
    private int mSeriesShelfSortCode;

    /**
     * @param info BookInfo本体
     */
    public ShelfBookInfo(final BookInfo info) {
        // Copies from the given BookInfo through the superclass constructor; the series fields
        // stay null and 0 until set.
        super(info);
    }

    public ShelfBookInfo() {
        // All series fields start as null strings and a sort code of 0.
        super();
    }

    /** シリーズ書棚ナビタイトル（短）のセッター */
    void setSeriesShelfTitleShort(String seriesShelfTitleShort) {
        mSeriesShelfTitleShort = seriesShelfTitleShort;
    }

    /** シリーズ書棚ナビタイトル（短）のゲッター */
    String getSeriesShelfTitleShort() {
        return mSeriesShelfTitleShort;
    }

    /** シリーズ書棚ナビタイトル（長）のセッター */
    void setSeriesShelfTitle(String seriesShelfTitle) {
        mSeriesShelfTitle = seriesShelfTitle;
    }

    /** シリーズ書棚ナビタイトル（長）のゲッター */
    String getSeriesShelfTitle() {
        return mSeriesShelfTitle;
    }

    /** シリーズ書棚ナビタグ名のセッター */
    void setSeriesShelfTagName(String seriesShelfTagName) {
        mSeriesShelfTagName = seriesShelfTagName;
    }

    /** シリーズ書棚ナビタグ名のゲッター */
    String getSeriesShelfTagName() {
        return mSeriesShelfTagName;
    }

    /** シリーズ書棚番号のセッター */
    void setSeriesShelfSortCode(int seriesShelfSortCode) {
        mSeriesShelfSortCode = seriesShelfSortCode;
    }

    /** シリーズ書棚番号のゲッター */
    int getSeriesShelfSortCode() {
        return mSeriesShelfSortCode;
    }

}
