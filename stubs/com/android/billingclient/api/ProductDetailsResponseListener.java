/*
 * Stand-in for the Play Billing client (a listener), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> products);
}
