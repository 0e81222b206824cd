/*
 * Callback that posts a GET_PURCHASE_INFORMATION request for a given notification id.
 */
package com.selletor.ebook.reader.inapp_billing;

public interface IBillingInAppNotifyJob {
	
	/**
	 * GET_PURCHASE_INFORMATIONリクエストをポストする
	 * @param notifyId
	 */
	void replyGetPurchaseInformation(long notifyId);

}
