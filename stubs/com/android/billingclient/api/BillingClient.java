/*
 * Stand-in for the Play Billing client (the client and its store), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers on the main thread from a store that starts empty, so it answers unpaid. Only a test's
 * own call puts products, or purchases and history by product type, into it.
 */
public class BillingClient {
	public static final List<ProductDetails> products = new ArrayList<>();
	public static final Map<String, List<Purchase>> purchases = new HashMap<>();
	public static final Map<String, List<PurchaseHistoryRecord>> history = new HashMap<>();

	public static final class BillingResponseCode {
		public static final int OK = 0;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	public static final class Builder {
		/**
		 * The listener is dropped here, unlike the library, which reports purchase updates to it;
		 * nothing in this stub ever calls onPurchasesUpdated.
		 */
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
	private boolean ready;

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/**
	 * Always succeeds with OK on the main looper, unlike the library, which binds to the store's
	 * service and can fail or disconnect.
	 */
	public void startConnection(BillingClientStateListener listener) {
		main.post(() -> {
			ready = true;
			listener.onBillingSetupFinished(ok);
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		List<Purchase> found = new ArrayList<>(purchases.getOrDefault(params.productType, new ArrayList<>()));
		main.post(() -> listener.onQueryPurchasesResponse(ok, found));
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
		List<PurchaseHistoryRecord> found = new ArrayList<>(history.getOrDefault(params.productType, new ArrayList<>()));
		main.post(() -> listener.onPurchaseHistoryResponse(ok, found));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		List<ProductDetails> found = new ArrayList<>();
		for (ProductDetails details : products)
			for (QueryProductDetailsParams.Product product : params.productList)
				if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType))
					found.add(details);
		main.post(() -> listener.onProductDetailsResponse(ok, found));
	}
}
