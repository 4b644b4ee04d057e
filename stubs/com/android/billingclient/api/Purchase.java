/*
 * Stand-in for the Play Billing client (a purchase), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

import org.json.JSONException;

/** A history record's fields, and the order's own. */
public class Purchase extends PurchaseHistoryRecord {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	/**
	 * Here Purchase is a subclass of PurchaseHistoryRecord; in the library the two are separate
	 * classes.
	 */
	public Purchase(String originalJson, String signature) throws JSONException {
		super(originalJson, signature);
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public boolean isAutoRenewing() {
		return json.optBoolean("autoRenewing");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged");
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}
}
