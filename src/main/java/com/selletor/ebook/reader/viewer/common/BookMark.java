/*
 * Holds one bookmark: a description, a date string and a page position, each freely read and
 * written through getters and setters.
 */
package com.selletor.ebook.reader.viewer.common;

/**
 * ブックマーク用のクラス
 */
class BookMark {

    private String mDescription;
    private String mDate;
    private int    mPagePos;

    public BookMark() {
        // Default bookmark has a null description and date and page position -1.
        this(null, null, -1);
    }

    public BookMark(String descrip, String date, int page) {
        mDescription = descrip;
        mDate = date;
        mPagePos = page;
    }

    public void setDescription(String descrip) {
        mDescription = descrip;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void setPagePos(int page) {
        mPagePos = page;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDate() {
        return mDate;
    }

    public int getPagePos() {
        return mPagePos;
    }
}
