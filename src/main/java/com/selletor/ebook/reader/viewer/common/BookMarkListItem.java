package com.selletor.ebook.reader.viewer.common;

import android.text.format.DateFormat;

public class BookMarkListItem {
	private String mContentId = null;
	private int mPagePos = -1;
	private String mPageRef = null;
	private int mEx1 = -1;
	private int mEx2 = -1;
	private int mEx3 = 0;
	private String mDescription = null;
	private Long mDate = 0L;
	
	/**
	 * mWaitingDelete mirrors the row checkbox. mDeleteMe is set by setDeleteFlg and is never
	 * cleared in this class.
	 */
	private boolean mWaitingDelete = false;
	private boolean mDeleteMe = false;

	/**
	 * Copies position, description, date and page reference but neither delete flag, so a copy
	 * starts unchecked and not marked for deletion.
	 */
	public BookMarkListItem(final BookMarkListItem bookmark) {
		mContentId = bookmark.mContentId;
		mPagePos = bookmark.mPagePos;
		mEx1 = bookmark.mEx1;
		mEx2 = bookmark.mEx2;
		mEx3 = bookmark.mEx3;
		mDescription = bookmark.mDescription;
		mDate = bookmark.mDate;
		mPageRef = bookmark.mPageRef;
	}
	
	public BookMarkListItem(final String content_id, final int page, final int ex1, final int ex2, 
			final int ex3, final String descrip, final Long date, final String page_ref) {
		mContentId = content_id;
		mPagePos = page;
		mEx1 = ex1;
		mEx2 = ex2;
		mEx3 = ex3;
		mDescription = descrip;
		mDate = date;
		mPageRef = page_ref;
	}
	
	/**
	 * Uses empty strings rather than null, so equals can call equals on the content id and page
	 * reference without hitting null.
	 */
	public BookMarkListItem() {
		this("", -1, -1, -1, 0, "", 0L, "");
	}
	
	/**
	 * Set the bookmarked content ID
	 * 
	 * @param content_id
	 */
	public void setContentId(final String content_id) {
		mContentId = content_id;
	}
	
	/**
	 * Set the bookmarked page no.
	 * 
	 * @param page
	 */
	public void setPagePos(final int page) {
		mPagePos = page;
	}
	
	/**
	 * Set the bookmarked page reference( Page on table of contents compatible with comic).
	 * 
	 * @param pageReference
	 */
	public void setPageReference(final String pageReference) {
		mPageRef = pageReference;
	}

	/**
	 * Set extra parameter 1 of bookmarked position
	 * 
	 * @param ex1
	 */
	public void setEx1(final int ex1) {
		mEx1 = ex1;
	}

	/**
	 * Set extra parameter 2 of bookmarked position
	 * 
	 * @param ex2
	 */
	public void setEx2(final int ex2) {
		mEx2 = ex2;
	}

	/**
	 * Set extra parameter 3 of bookmarked position
	 * 
	 * @param ex3
	 */
	public void setEx3(final int ex3) {
		mEx3 = ex3;
	}

	/**
	 * Set the description of bookmark
	 * 
	 * @param descrip
	 */
	public void setDescription(final String descrip) {
		mDescription = descrip;
	}

	/**
	 * Set Bookmark date
	 * 
	 * @param date
	 */
	public void setDate(final Long date) {
		mDate = date;
	}
	
	/**
	 * Set the bookmark as a waiting delete status
	 * 
	 * @param wait
	 */
	public void setWaitingDelete(final boolean wait) {
		mWaitingDelete = wait;
	}
	
	/**
	 * Get content Id
	 */
	public String getContentId() {
		return mContentId;
	}

	/**
	 * Get the page number
	 * 
	 */
	public int getPagePos() {
		return mPagePos;
	}
	
	/**
	 * Get the page reference
	 * 
	 */
	public String getPageReference() {
		return mPageRef;
	}

	/**
	 * Get the extra parameter 1
	 * 
	 */
	public int getEx1() {
		return mEx1;
	}

	/**
	 * Get the extra parameter 2
	 * 
	 */
	public int getEx2() {
		return mEx2;
	}

	/**
	 * Get the extra parameter 3
	 * 
	 */
	public int getEx3() {
		return mEx3;
	}

	/**
	 * Get the description field
	 * 
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Get date in milliseconds
	 * 
	 */
	public Long getDate() {
		return mDate;
	}
	
	/**
	 * Get date in the string format
	 * 
	 */
	public String getDateString(){
		// kk is the hour from 01 to 24. The leading space is part of the returned text.
		return DateFormat.format(" yyyy/MM/dd kk:mm", mDate).toString();
	}
	
	/**
	 * Get the bookmark status, waiting to be deleted or not
	 * 
	 */
	public boolean getWaitingDelete() {
		return mWaitingDelete;
	}

	/**
	 * Set a flag to indicate that the current item is no longer needed.
	 */
	public void setDeleteFlg() {
		mDeleteMe = true;
	}

	/**
	 * 削除フラグが立っていればtrueを返します。
	 */
	public boolean deleteMe() {
		return mDeleteMe;
	}
	
	@Override
	public boolean equals(final Object o) {
		// Bookmarks are equal when content id, page, date, page reference and the three extras
		// match. Description and both flags are ignored, so an edited memo still matches its
		// original. o must be a BookMarkListItem, and this item's content id and page reference
		// must be non-null.
		final BookMarkListItem dstBookMark = (BookMarkListItem)o;
		if(mContentId.equals(dstBookMark.mContentId)
				&& (mPagePos == dstBookMark.mPagePos)
				&& (mDate == null ? dstBookMark.mDate == null : mDate.equals(dstBookMark.mDate))
				&& mPageRef.equals(dstBookMark.mPageRef)
				&& (mEx1 == dstBookMark.mEx1)
				&& (mEx2 == dstBookMark.mEx2)
				&& (mEx3 == dstBookMark.mEx3)) {
			return true;
		}
		return false;
	}
}
