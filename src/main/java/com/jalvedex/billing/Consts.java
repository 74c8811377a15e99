package com.jalvedex.billing;

/**
 * Codes of the store's in-app billing. Their order is the store's own numbering.
 */
public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * An unknown index counts as CANCELED, so it never reads as paid.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}
}
