/*
 * Stand-in for the Play Billing client (query parameters), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

/** Its own builder: newBuilder() gives the params, build() returns them. */
public class QueryPurchaseHistoryParams {
	String productType;

	public static QueryPurchaseHistoryParams newBuilder() {
		return new QueryPurchaseHistoryParams();
	}

	public QueryPurchaseHistoryParams setProductType(String productType) {
		this.productType = productType;
		return this;
	}

	public QueryPurchaseHistoryParams build() {
		return this;
	}
}
