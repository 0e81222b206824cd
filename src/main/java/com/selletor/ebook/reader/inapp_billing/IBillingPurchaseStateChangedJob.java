/*
 * Callback giving access to a purchase-state notification's signature and signed data, and posting
 * the CONFIRM_NOTIFICATION reply for its items.
 */
package com.selletor.ebook.reader.inapp_billing;

import java.util.ArrayList;

public interface IBillingPurchaseStateChangedJob {

	/**
	 * 署名を取得する
	 * @return 署名
	 */
	String getSignature();
	
	/**
	 * 署名情報を取得する
	 * @return 署名情報
	 */
	String getSignedData();
	
	/**
	 * CONFIRM_NOTIFICATIONリクエストをポストする
	 */
	void replyConfirmNotification( ArrayList<BillingPurchaseResult.PurchasedData > result);
	
}
