/*
 * Stand-in for the Play Billing client (query parameters), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

/** Its own builder: newBuilder() gives the params, build() returns them. */
public class QueryPurchasesParams {
	String productType;

	public static QueryPurchasesParams newBuilder() {
		return new QueryPurchasesParams();
	}

	public QueryPurchasesParams setProductType(String productType) {
		this.productType = productType;
		return this;
	}

	public QueryPurchasesParams build() {
		return this;
	}
}
