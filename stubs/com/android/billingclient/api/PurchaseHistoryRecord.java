/*
 * Stand-in for the Play Billing client (a purchase history record), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Keeps the JSON it was made from and a signature, and reads its fields from that JSON. */
public class PurchaseHistoryRecord {
	final JSONObject json;
	private final String originalJson;
	private final String signature;

	public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
		this.json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public List<String> getProducts() {
		List<String> products = new ArrayList<>();
		// Reads only productIds; the library falls back to a single productId field, which here
		// gives an empty list.
		JSONArray ids = json.optJSONArray("productIds");
		for (int i = 0; ids != null && i < ids.length(); i++) products.add(ids.optString(i));
		return products;
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return originalJson;
	}
}
