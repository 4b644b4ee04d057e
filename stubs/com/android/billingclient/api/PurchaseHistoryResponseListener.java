/*
 * Stand-in for the Play Billing client (a listener), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
	void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
