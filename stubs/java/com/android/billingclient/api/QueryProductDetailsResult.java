// Stand-in for Play Billing's QueryProductDetailsResult: the product details the store found.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
	private final List<ProductDetails> mList;

	QueryProductDetailsResult(List<ProductDetails> list) { mList = list; }

	public List<ProductDetails> getProductDetailsList() { return mList; }
}
