package com.selletor.ebook.reader.inapp_billing;

/**
 * Codes of the market's in-app billing service. Each enum's ordinal is the number the service
 * sends.
 */
public class BillingConsts {

	/** The answer to a billing request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** @return the code with ordinal index; an unknown index gives RESULT_ERROR */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The state of one purchase. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** @return the state with ordinal index; an unknown index gives CANCELED */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
