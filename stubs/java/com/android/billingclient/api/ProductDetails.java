// Stand-in for Play Billing's ProductDetails: one store catalog entry (stubs/data/play_store_catalog.json) with its offers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {
	private final JSONObject o;

	ProductDetails(JSONObject entry) { o = entry; }

	public String getProductId() { return o.optString("productId"); }
	public String getProductType() { return o.optString("type"); }
	public String getTitle() { return o.optString("title"); }
	public String getName() { return o.optString("name"); }
	public String getDescription() { return o.optString("description"); }

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return o.has("offer") ? new OneTimePurchaseOfferDetails(o.optJSONObject("offer")) : null;
	}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		JSONArray offers = o.optJSONArray("offers");
		if (offers == null) return null;
		List<SubscriptionOfferDetails> list = new ArrayList<>();
		for (int i = 0; i < offers.length(); i++) list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
		return list;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final JSONObject o;

		OneTimePurchaseOfferDetails(JSONObject offer) { o = offer; }

		public String getFormattedPrice() { return o.optString("formattedPrice"); }
		public long getPriceAmountMicros() { return o.optLong("priceAmountMicros"); }
		public String getPriceCurrencyCode() { return o.optString("priceCurrencyCode"); }
	}

	/**
	 * Only the offer token and pricing phases are read here; the library's
	 * SubscriptionOfferDetails also gives the base plan id, offer id and offer tags.
	 */
	public static final class SubscriptionOfferDetails {
		private final JSONObject o;

		SubscriptionOfferDetails(JSONObject offer) { o = offer; }

		public String getOfferToken() { return o.optString("offerToken"); }
		public PricingPhases getPricingPhases() { return new PricingPhases(o.optJSONArray("phases")); }
	}

	public static final class PricingPhases {
		private final JSONArray a;

		PricingPhases(JSONArray phases) { a = phases; }

		public List<PricingPhase> getPricingPhaseList() {
			List<PricingPhase> list = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) list.add(new PricingPhase(a.optJSONObject(i)));
			return list;
		}
	}

	/**
	 * Only the price getters are here; the library's PricingPhase also gives the billing period,
	 * cycle count and recurrence mode.
	 */
	public static final class PricingPhase {
		private final JSONObject o;

		PricingPhase(JSONObject phase) { o = phase; }

		public String getFormattedPrice() { return o.optString("formattedPrice"); }
		public long getPriceAmountMicros() { return o.optLong("priceAmountMicros"); }
		public String getPriceCurrencyCode() { return o.optString("priceCurrencyCode"); }
	}
}
