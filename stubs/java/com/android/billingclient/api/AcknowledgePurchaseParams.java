// Stand-in for Play Billing's AcknowledgePurchaseParams: names the purchase token to acknowledge.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
	String purchaseToken;

	public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
	public AcknowledgePurchaseParams setPurchaseToken(String token) { purchaseToken = token; return this; }
	public AcknowledgePurchaseParams build() { return this; }
}
