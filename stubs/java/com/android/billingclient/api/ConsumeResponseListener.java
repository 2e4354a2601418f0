// Stand-in for Play Billing's ConsumeResponseListener: called with the outcome of a consumption.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult result, String purchaseToken);
}
