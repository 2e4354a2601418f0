// Stand-in for Play Billing's PurchasesResponseListener: called with the owned purchases of one product type.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> purchases);
}
