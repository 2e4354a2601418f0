// Stand-in for Play Billing's Purchase: a purchase read from its original JSON, with the store's signature of it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String mJson;
	private final String mSignature;
	final JSONObject o;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mJson = jsonPurchaseInfo;
		mSignature = signature;
		o = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() { return mJson; }
	public String getSignature() { return mSignature; }
	public String getPurchaseToken() { return o.optString("purchaseToken"); }
	public int getPurchaseState() { return o.optInt("purchaseState"); }
	public boolean isAcknowledged() { return o.optBoolean("acknowledged"); }

	public List<String> getProducts() {
		JSONArray ids = o.optJSONArray("productIds");
		List<String> list = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++) list.add(ids.optString(i));
		return list;
	}

	// The same purchase, as read by another query, has the same token.
	@Override public boolean equals(Object other) { return other instanceof Purchase && ((Purchase) other).getPurchaseToken().equals(getPurchaseToken()); }
	@Override public int hashCode() { return getPurchaseToken().hashCode(); }
}
