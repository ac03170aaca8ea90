package com.b2a.billing.google;

/**
 * Codes of the market's in-app billing protocol. The ordinal of each constant is the number the
 * market sends for it.
 */
public class Consts {

	/** Response codes of the market's requests; RESULT_OK is 0. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An unknown code counts as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** States of a purchase in the signed data; PURCHASED is 0. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown state counts as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
