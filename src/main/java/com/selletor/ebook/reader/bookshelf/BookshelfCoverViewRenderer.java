/*
 * Contract for filling a grid or list cover view for one content ID from a bitmap, flag bits and
 * the edit mode.
 */
package com.selletor.ebook.reader.bookshelf;

import android.graphics.Bitmap;
import android.view.View;

import com.selletor.ebook.reader.common.MGPurchaseContentsManager;

public interface BookshelfCoverViewRenderer {
	/**
	 * Each flag is a single bit, so they can be combined with OR into aFlags.
	 */
	public final static int BOOK_COVER_FLAG_HAS_BOOKMARK = 0x00000001;
	public final static int BOOK_COVER_FLAG_IS_FINISH_READING = 0x00000002;
	public final static int BOOK_COVER_FLAG_CHECKED = 0x00000004;

	public enum ViewType {
		GRID,
		LIST,
	}

	public void updateView(View aCoverView, Bitmap aBitmap,
			String aContentId, ViewType aViewType, int aFlags,
			MGPurchaseContentsManager aCmgr, boolean isEditMode);
}
