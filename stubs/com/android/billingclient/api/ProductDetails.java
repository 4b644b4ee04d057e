/*
 * Stand-in for the Play Billing client (a product's details), which binds only to the store app that no machine
 * here has.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Made from JSON; reads its fields, offers and pricing phases from it. */
public class ProductDetails {
	private final JSONObject json;

	public ProductDetails(String json) throws JSONException {
		this.json = new JSONObject(json);
	}

	public String getProductId() {
		return json.optString("productId");
	}

	public String getProductType() {
		return json.optString("type");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getName() {
		return json.optString("name");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
		return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
	}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
		if (offers == null) return null;
		List<SubscriptionOfferDetails> list = new ArrayList<>();
		for (int i = 0; i < offers.length(); i++) list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
		return list;
	}

	public static class OneTimePurchaseOfferDetails {
		final JSONObject json;

		OneTimePurchaseOfferDetails(JSONObject json) {
			this.json = json;
		}

		public String getPriceCurrencyCode() {
			return json.optString("priceCurrencyCode");
		}

		public long getPriceAmountMicros() {
			return json.optLong("priceAmountMicros");
		}

		public String getFormattedPrice() {
			return json.optString("formattedPrice");
		}
	}

	public static class SubscriptionOfferDetails {
		private final JSONObject json;

		SubscriptionOfferDetails(JSONObject json) {
			this.json = json;
		}

		public String getBasePlanId() {
			return json.optString("basePlanId");
		}

		/** Null for a bare base plan. */
		public String getOfferId() {
			return json.isNull("offerId") ? null : json.optString("offerId");
		}

		public String getOfferToken() {
			return json.optString("offerToken");
		}

		public PricingPhases getPricingPhases() {
			return new PricingPhases(json.optJSONArray("pricingPhases"));
		}
	}

	public static class PricingPhases {
		private final JSONArray phases;

		PricingPhases(JSONArray phases) {
			this.phases = phases;
		}

		public List<PricingPhase> getPricingPhaseList() {
			List<PricingPhase> list = new ArrayList<>();
			for (int i = 0; phases != null && i < phases.length(); i++) list.add(new PricingPhase(phases.optJSONObject(i)));
			return list;
		}
	}

	/** A one-time offer's price fields, with a billing period and a recurrence mode. */
	public static class PricingPhase extends OneTimePurchaseOfferDetails {
		/**
		 * This class extends OneTimePurchaseOfferDetails here; in the library, PricingPhase is its
		 * own class and shares no type with it.
		 */
		PricingPhase(JSONObject json) {
			super(json);
		}

		public String getBillingPeriod() {
			return json.optString("billingPeriod");
		}

		public int getRecurrenceMode() {
			return json.optInt("recurrenceMode");
		}
	}
}
