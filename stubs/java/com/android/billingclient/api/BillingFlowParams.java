// Stand-in for Play Billing's BillingFlowParams: the product (and subscription offer) a purchase flow is for.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	List<ProductDetailsParams> products;

	public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
	public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) { products = list; return this; }
	public BillingFlowParams build() { return this; }

	public static final class ProductDetailsParams {
		ProductDetails details;

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder {
			private final ProductDetailsParams p = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails d) { p.details = d; return this; }
			/**
			 * Ignores the token, whereas Play Billing keeps it to choose which subscription offer
			 * is bought.
			 */
			public Builder setOfferToken(String token) { return this; }
			public ProductDetailsParams build() { return p; }
		}
	}
}
