/*
 * Serializable pair of content id and Android product id, sent to BillingPurchaseActivity as the
 * "extra_product_id" intent extra.
 */
package com.selletor.ebook.reader.inapp_billing;

import com.selletor.ebook.reader.common.MGOnlineContentsListItem;

import java.io.Serializable;

public class BillingRequestId implements Serializable{

	/**
	 * Serializableのバージョンを合わせるステータス
	 */
	private static final long serialVersionUID = 7508394991413203859L;
	
	/**
	 * コンテンツID
	 */
	public final String mContentsId;
	/**
	 * AndroidProductId
	 */
	public final String mAndroidProductId;

	/**
	 * コンストラクタ
	 * @param contentsId
	 * @param android_productId
	 */
	public BillingRequestId(String contentsId, String android_productId) {
		this.mContentsId = contentsId;
		this.mAndroidProductId = android_productId;
	}

	/**
	 * Takes the content id field and getProductId() from an online contents list item.
	 */
	public BillingRequestId(MGOnlineContentsListItem item){
		this.mContentsId = item.mContentID;
		this.mAndroidProductId = item.getProductId();
	}
}
