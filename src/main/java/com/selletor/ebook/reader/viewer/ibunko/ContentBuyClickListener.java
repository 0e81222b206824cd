/*
 * Opens the reader's buy dialog on click, but only when the online contents list has an item for
 * the bound book's ID.
 */
package com.selletor.ebook.reader.viewer.ibunko;

import android.view.View;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

class ContentBuyClickListener implements View.OnClickListener{
	final ReaderActivity activity;
	final BookInfo bookInfo; 

	ContentBuyClickListener(ReaderActivity activity, BookInfo bookInfo){
		this.activity = activity;
		this.bookInfo = bookInfo;
	}

	public void onClick(View arg0) {
		MGOnlineContentsListItem contentsListItem = MGContentsManager.getContentsListItemByContentID(bookInfo.getID());
		
		if(contentsListItem != null) {
		    BookInfo info = (BookInfo)Config.getInstance().iget("BookInfo", null);
	        boolean fProgressive = MGContentsManager.isProgressiveDownloadContents(info.getID());
            // The ID and progressive flag passed to the dialog come from the BookInfo stored in
            // Config under "BookInfo", not from the field; the last argument is false only for
            // items that are neither purchased nor free.
            if(!contentsListItem.isPurchased() && !contentsListItem.isFree()){
                activity.requestShowContentBuyDlg(info.getID(), fProgressive, false);
            } else {
                activity.requestShowContentBuyDlg(info.getID(), fProgressive, true);
            }
		}
	}
}
