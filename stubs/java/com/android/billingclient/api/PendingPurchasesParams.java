// Stand-in for Play Billing's PendingPurchasesParams: the app's consent to pending one-time purchases, which this store always allows.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
	public static PendingPurchasesParams newBuilder() { return new PendingPurchasesParams(); }
	public PendingPurchasesParams enableOneTimeProducts() { return this; }
	public PendingPurchasesParams build() { return this; }
}
