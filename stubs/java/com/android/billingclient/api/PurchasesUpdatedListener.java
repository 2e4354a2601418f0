// Stand-in for Play Billing's PurchasesUpdatedListener: called with the outcome of a purchase flow.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases);
}
