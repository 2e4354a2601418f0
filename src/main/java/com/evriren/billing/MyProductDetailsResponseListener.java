/*
 * Handles a product details response for one product type by fetching a billing client through
 * outer.mBillingWrapper and querying owned purchases of that same type. Each product is then
 * merged into outer's shared state: purchased items go to mForgottenPurchases, pending ones to
 * mPendingProductSkus, and the price, title and ownership flag go to the parallel requested lists.
 * Purchased products with no stored legacy SkuDetails trigger a follow-up querySkuDetailsAsync.
 * Each path shown, including the client being null and an exception in this method, ends by
 * running mFinishCallback.
 */
package com.evriren.billing;

import com.evriren.AMTActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

class MyProductDetailsResponseListener implements ProductDetailsResponseListener
{
    private static final String TAG = "amt_Bil";

    /**
     * All results are written into this object's lists, which other requests share.
     */
    final PurchaseCenter_impl_google outer;
    final String mProductType;
    final Runnable mFinishCallback;

    MyProductDetailsResponseListener(final PurchaseCenter_impl_google outerClass, final String productType, final Runnable finishCb) {
        outer = outerClass;
        mProductType = productType;
        mFinishCallback = finishCb;
    }

    @Override
    public void onProductDetailsResponse(final BillingResult result, final List<ProductDetails> responseProductDetails) {
        try {
            // A failed response is only logged; processing continues with whatever list was
            // delivered.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AMTActivity.log(TAG, "Get product info request was failed: " + result.getDebugMessage());
            }

            // Copies the list for the asynchronous callbacks below; a null list throws here and is
            // handled by the catch, which still runs the finish callback.
            final List<ProductDetails> products = new ArrayList<>(responseProductDetails);

            outer.mBillingWrapper.request("onProductDetailsResponse", client -> {
                if (client != null) {
                    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(mProductType).build(),
                            (queryResult, purchases) -> {
                        boolean isSubscription = mProductType.equals(BillingClient.ProductType.SUBS);
                        List<String> productsForOldRequest = new ArrayList<>();
                        for (ProductDetails productDetail : products) {
                            boolean isOwnedSubscription = false;
                            Purchase foundPurchase = null;
                            // The first purchase whose product list contains this id is used;
                            // later matches are ignored.
                            for (Purchase purchase : purchases) {
                                if (purchase.getProducts().contains(productDetail.getProductId())) {
                                    foundPurchase = purchase;
                                    break;
                                }
                            }

                            if (foundPurchase != null) {
                                if (foundPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // A purchase already recorded is neither logged nor queued
                                    // again, so repeated requests do not re-query legacy details
                                    // for it.
                                    if (!outer.mForgottenPurchases.contains(foundPurchase)) {
                                        AMTActivity.log(TAG, "Purchased item found for product: " + productDetail.getProductId() + ", state: " + foundPurchase.getPurchaseState());
                                        outer.mForgottenPurchases.add(foundPurchase);

                                        final SkuDetails oldProductDetail = outer._getSkuDetails_old(productDetail.getProductId());
                                        if (oldProductDetail == null) {
                                            productsForOldRequest.add(productDetail.getProductId());
                                        }
                                    }
                                    // The owned flag is set only for subscriptions; a purchased
                                    // one-time product still reports false.
                                    isOwnedSubscription = isSubscription;
                                } else if (foundPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    if (!outer.mPendingProductSkus.contains(productDetail.getProductId()))
                                        outer.mPendingProductSkus.add(productDetail.getProductId());
                                }
                            }

                            // Products skipped by the continue statements below never reach the
                            // requested lists, although their purchase state was already recorded
                            // above.
                            String productPrice = "";
                            if (isSubscription) {
                                if (productDetail.getSubscriptionOfferDetails() == null) {
                                    AMTActivity.log(TAG, "Strange subscription without getSubscriptionOfferDetails: " + productDetail.getProductId());
                                    continue;
                                }
                                // The price comes from the first pricing phase of the first offer
                                // only.
                                List<ProductDetails.PricingPhase> pricingPhases = productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                                if (pricingPhases.isEmpty()) {
                                    AMTActivity.log(TAG, "Strange subscription without prices detected: " + productDetail.getProductId());
                                    continue;
                                }
                                productPrice = pricingPhases.get(0).getFormattedPrice();
                            } else {
                                if (productDetail.getOneTimePurchaseOfferDetails() == null) {
                                    AMTActivity.log(TAG, "Strange inapp without getOneTimePurchaseOfferDetails: " + productDetail.getProductId());
                                    continue;
                                } else {
                                    productPrice = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                }
                            }

                            // These four lists are appended together so that one index describes
                            // the same product in each; unlike mDetails, they are not checked for
                            // duplicates.
                            outer.mProductsRequestedSkus.add(productDetail.getProductId());
                            outer.mProductsRequestedTitles.add(productDetail.getTitle());
                            outer.mProductsRequestedPrices.add(productPrice);
                            outer.mProductsRequestedOwnedSubscriptions.add(isOwnedSubscription);

                            // mDetails keeps only the first details object seen for each product
                            // id.
                            final ProductDetails prevProductDetail = outer._getPurchaseDetails(productDetail.getProductId());
                            if (prevProductDetail == null) {
                                outer.mDetails.add(productDetail);
                            }
                        }

                        if (productsForOldRequest.isEmpty()) {
                            mFinishCallback.run();
                        } else {
                            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(productsForOldRequest).setType(mProductType).build(), (billingResult, skuDetailsList) -> {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    AMTActivity.log(TAG, "Get old product info request (get product info) was failed: " + billingResult.getDebugMessage());
                                }

                                // A null list is tolerated; the callback still runs after a failed
                                // legacy query.
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        final SkuDetails prevSkuDetails = outer._getSkuDetails_old(skuDetails.getSku());
                                        if (prevSkuDetails == null) {
                                            outer.mDetailsOld.add(skuDetails);
                                        }
                                    }
                                }

                                mFinishCallback.run();
                            });
                        }
                    });
                } else {
                    mFinishCallback.run();
                }
            });
        } catch (Exception e) {
            // Running the callback here keeps a waiting caller from stalling when the synchronous
            // part throws.
            AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
            mFinishCallback.run();
        }
    }
}
