/*
 * Holds the outcome of a purchase, restore or payment-information request: which request ran, its
 * reason code, and a list of per-item content ids with their states.
 */
package com.selletor.ebook.reader.inapp_billing;

import java.util.ArrayList;

/**
 * <p>
 * 購入・復旧・支払情報の結果
 * </p>
 */

public class BillingPurchaseResult {
	
	public static class PurchasedData{
		public final String mContentId;
		public final int mState;
		public PurchasedData(String productid, int state){
			this.mContentId = productid;
			this.mState = state;
		}
	}
	
	/** 実行されたリクエスト**/
	public final int mResult;
	/** リクエスト実行結果(理由) **/
	public final int mReason;
	/** 結果配列 */
	public ArrayList<PurchasedData> mPurchasedData;
	
	/**
	 * The list is stored as given, so the caller and this object share it.
	 */
	public BillingPurchaseResult(int result, int reason,
			ArrayList<PurchasedData> pd) {
		mResult = result;
		mReason = reason;
		mPurchasedData = pd;
	}

}
