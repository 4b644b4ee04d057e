/*
 * Stand-in for the Play Billing client (a listener), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);
	void onBillingServiceDisconnected();
}
