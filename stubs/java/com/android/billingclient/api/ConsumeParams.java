// Stand-in for Play Billing's ConsumeParams: names the purchase token to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
	String purchaseToken;

	public static ConsumeParams newBuilder() { return new ConsumeParams(); }
	public ConsumeParams setPurchaseToken(String token) { purchaseToken = token; return this; }
	public ConsumeParams build() { return this; }
}
