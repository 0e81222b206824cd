/*
 * Callback that posts a request using a nonce generated beforehand.
 */
package com.selletor.ebook.reader.inapp_billing;

public interface IBillingGenerateNoncePostJob {
	
	/**
	 * 生成したnonceを使うリクエストをポストする
	 * @param nonce
	 */
	void postGenerateNonce(long nonce);

}
