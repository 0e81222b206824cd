/*
 * Forwards a tap on the purchase button to the viewer's GL view handler, asking it to show the
 * content buy dialog with a flag that is true when the item is already purchased or free and false
 * otherwise.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.view.View;

import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

/**
 * 購入ボタンのクリックイベントを捉えるリスナ.
 */
class BuyButtonClickListener implements View.OnClickListener {
    /** 参照用. */
    final ViewMenu viewMenu;

    /** コンテンツIDから得られた表示アイテム. */
    final MGOnlineContentsListItem item;
    

    /**
     * クリックの各種情報を設定するため、コンストラクタを設定.
     * 
     * @param viewMenu ViewMenu
     * @param item MGOnlineContentsListItem
     */
    BuyButtonClickListener(final ViewMenu viewMenu, final MGOnlineContentsListItem item) {
        this.viewMenu = viewMenu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // A null item makes the click do nothing, so no dialog is requested.
        if (null != item) {
            if ( item.isPurchased() == true || item.isFree() == true ) {      // 購入済または無料コンテンツの場合
                viewMenu.act.mGLView.mHandler.requestShowContentBuyDlg(true);
            } else {
                viewMenu.act.mGLView.mHandler.requestShowContentBuyDlg(false);
            }
        }
    }
}
