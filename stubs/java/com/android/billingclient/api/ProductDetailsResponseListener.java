// Stand-in for Play Billing's ProductDetailsResponseListener: called with the product details the store found.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
