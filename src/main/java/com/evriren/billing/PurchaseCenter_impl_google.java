/*
 * Runs in-app purchases through the Play Billing client and reports results to a CompleteListener.
 * _BillingClientWrapper keeps one BillingClient connection, queues callers while it connects, and
 * gives each caller either the client or null. Each public operation opens a session with
 * _startSession, which records the mode, the finish callback address and the product, and makes
 * isBusy true; only one session can run at a time. The operation then works asynchronously, adds
 * one entry per item to parallel result lists through _applyPurchase, and ends in _closeSession,
 * which sends those lists to the listener and resets the session. Purchases end in the purchases
 * listener set up in init, while consumePurchase runs outside sessions and reports each call
 * through onPurchaseConsumed.
 */
package com.evriren.billing;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base {
    /**
     * Error codes passed to CompleteListener.onError from every path in this class; getErrorDesc
     * turns each one back into readable text.
     */
    public final static int Google_Error_InvalidParam = 21;
    public final static int Google_Error_InvalidState = 22;
    public final static int Google_Error_Unknown = 23;
    public final static int Google_Error_BillingServiceNotConnected = 24;
    public final static int Google_Error_BillingServiceUnavailable = 25;
    public final static int Google_PurchasePending = 26;
    public final static int Google_Cancelled_ByUser = 27;

    protected final static String TAG = "amt_Bil";
    /**
     * Kind of the running session; None means idle, which isBusy tests, and _closeSession sets it
     * back to None.
     */
    enum Mode {None, Purchase, Restore, GetProductInfo, CollectForgotten}

    /**
     * Receives the purchases from _queryPurchases or _queryAllPurchases; it gets an empty list
     * when no connected client could be obtained.
     */
    interface PurchaseQueryListener {
        void onPurchasesQueried(List<Purchase> purchases);
    }

    /**
     * Receives the connected client, or null when the connection could not be set up or was lost
     * while waiting.
     */
    interface ClientListener {
        void onResult(BillingClient client);
    }

    /**
     * Owns the BillingClient and its connection state so that the rest of the class asks for a
     * client through request() instead of connecting by hand. While a connection attempt runs,
     * callers wait in mClientListeners; the setup or disconnect callback then hands all of them
     * the result at once.
     */
    class _BillingClientWrapper {
        BillingClient mClient;
        /**
         * Set only when setup finishes with OK while a client still exists; it is cleared on
         * disconnect and on destroy, and request() relies on it to skip reconnecting.
         */
        boolean mIsConnected;
        /**
         * Callers waiting for the running connection attempt; null listeners are never added, and
         * the list is emptied each time the waiters are notified.
         */
        final List<ClientListener> mClientListeners = new ArrayList<>();

        /**
         * destroy() runs first so the previous client's connection is ended and its waiters are
         * dropped before the new client is used. The outer init passes a null listener, so this
         * only starts connecting early.
         */
        public void init(BillingClient client, ClientListener listener) {
            destroy();
            mClient = client;
            _startServiceConnection(listener, "init");
        }

        /**
         * Waiting listeners are dropped without being called, so their operations get no client
         * and no null either.
         */
        public void destroy() {
            mIsConnected = false;
            mClientListeners.clear();
            if (mClient != null) {
                mClient.endConnection();
                mClient = null;
            }
        }

        /**
         * When already connected, the listener runs at once on the calling thread with the current
         * client. Otherwise it runs later from the setup callback. The source label only appears
         * in logs and error texts.
         */
        public void request(final String source, ClientListener listener) {
            if (mIsConnected) {
                if (listener != null) {
                    listener.onResult(mClient);
                }
            }
            else {
                _startServiceConnection(listener, source);
            }
        }

        /**
         * Fails early when there is no client or the activity is missing, inactive or being
         * destroyed: the error BillingServiceUnavailable goes to mListener and the caller receives
         * null, so no operation is left waiting.
         */
        private void _startServiceConnection(ClientListener listener, final String source) {
            AMTActivity.log(TAG, "Start connecting service: " + source);
            AMTActivity mainActivity = AMTActivity.get();
            if ((mClient == null) || (mainActivity == null) || !mainActivity.isActivated() || mainActivity.isDestroying()) {
                if (mListener != null) {
                    mListener.onError(Google_Error_BillingServiceUnavailable, "source: " + source);
                }
                if (listener != null) {
                    listener.onResult(null);
                }
                return ;
            }

            // The listener is queued even when a connection attempt is already running, so a
            // second request during CONNECTING is served by the first attempt's callback.
            if (listener != null) {
                mClientListeners.add(listener);
            }

            // a connection already in progress will notify the queued listeners when it finishes
            if (mClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
                // Both callbacks below empty the wait queue, so every queued caller is answered
                // exactly once per attempt, either with the client or with null.
                mClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        AMTActivity.log(TAG, "onBillingSetupFinished() Response code: " + responseCode);
                        // The mClient check covers a destroy() that ran while setup was still in
                        // progress, so a stale client is not treated as connected.
                        mIsConnected = (responseCode == BillingClient.BillingResponseCode.OK) && (mClient != null);
                        if (mIsConnected) {
                            // Both subscription flags require the constructor's subsSupported and
                            // a successful feature check, and they are refreshed only on a
                            // successful connection; before the first one they stay false.
                            mIsSubscriptionSupported =
                                    (mInitialParam_subsSupported) && (mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);
                            mIsSubscriptionUpdateSupported =
                                    (mInitialParam_subsSupported) && (mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() == BillingClient.BillingResponseCode.OK);
                        }
                        else if (mListener != null) {
                            // Only BILLING_UNAVAILABLE maps to BillingServiceUnavailable; any
                            // other failure, for example SERVICE_UNAVAILABLE, is reported as
                            // BillingServiceNotConnected.
                            int err = (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) ? Google_Error_BillingServiceUnavailable : Google_Error_BillingServiceNotConnected;
                            mListener.onError(err, "source: " + source + ", code: " + responseCode);
                        }

                        // The queue is copied and cleared before any listener runs, so a listener
                        // that calls request() again joins a fresh queue instead of being wiped by
                        // the clear or changing the list during the loop.
                        List<ClientListener> listeners = new ArrayList<>(mClientListeners);
                        mClientListeners.clear();
                        for (ClientListener l : listeners) {
                            l.onResult( (!mIsConnected) ? null : mClient );
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        AMTActivity.log(TAG, "onBillingServiceDisconnected()");
                        mIsConnected = false;
                        // An error is reported only when callers were waiting; a disconnect while
                        // idle just clears the flag, and the next request() reconnects.
                        if (!mClientListeners.isEmpty()) {
                            List<ClientListener> listeners = new ArrayList<>(mClientListeners);
                            mClientListeners.clear();
                            if (mListener != null) {
                                mListener.onError(Google_Error_BillingServiceNotConnected, "onBillingServiceDisconnected");
                            }
                            for (ClientListener l : listeners) {
                                l.onResult( null );
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * One wrapper lives as long as this object; destroy() ends its connection, and init() can give
     * it a new client.
     */
    final _BillingClientWrapper mBillingWrapper = new _BillingClientWrapper();

    /**
     * subsSupported only gates the two subscription-support flags computed after each successful
     * connection.
     */
    public PurchaseCenter_impl_google(boolean subsSupported) {
        mInitialParam_subsSupported = subsSupported;
    }

    final private boolean mInitialParam_subsSupported;
    /**
     * Tokens already handed to _consumeAsync. A repeated token is skipped, and nothing here
     * removes entries, so each token is consumed or acknowledged at most once for the life of this
     * object.
     */
    private Set<String> mTokensToBeConsumed = null;
    /**
     * Cache of product details, filled by product-info responses and by the lookup inside
     * _initiatePurchaseFlow. _getPurchaseDetails and _isSubscription search it by product id and
     * use the first match. Neither destroy nor _closeSession clears it.
     */
    List<ProductDetails> mDetails = new ArrayList<>();
    private boolean mIsSubscriptionSupported = false;
    private boolean mIsSubscriptionUpdateSupported = false;
    private Mode mMode = Mode.None; // current mode
    /**
     * Address handed back to the listener with the results. _startSession rejects 0 when opening a
     * session, and -1 suppresses the finish callbacks.
     */
    private long mFinishCallbackAddress = 0; // current finish callback address
    /**
     * The four mProductsRequested lists run in parallel: index i in each describes the same
     * product. They are filled by MyProductDetailsResponseListener and emptied by _closeSession.
     */
    final ArrayList<String> mProductsRequestedSkus = new ArrayList<>();
    final ArrayList<String> mProductsRequestedTitles = new ArrayList<>();
    final ArrayList<String> mProductsRequestedPrices = new ArrayList<>();
    final ArrayList<Boolean> mProductsRequestedOwnedSubscriptions = new ArrayList<>();
    /**
     * Skus seen in the PENDING state. An entry is removed when that sku is applied as purchased,
     * and it decides mIsPurchasingPendingProduct for the next flow.
     */
    final ArrayList<String> mPendingProductSkus = new ArrayList<>();
    /**
     * True while the current flow is for a sku in mPendingProductSkus; then an ERROR response is
     * reported as PurchasePending rather than as an unknown error.
     */
    private boolean mIsPurchasingPendingProduct = false;
    private boolean mProductIsSubscription = false;
    private String mProductId;
    /**
     * Purchased items found while requesting product info, kept until collectForgotten delivers
     * them; contains() keeps out duplicates by Purchase equality.
     */
    final ArrayList<Purchase> mForgottenPurchases = new ArrayList<>();
    /**
     * The five mPurchasing lists run in parallel, with one entry per _applyPurchase call, and
     * _closeSession sends them as arrays.
     */
    private final ArrayList<String> mPurchasingProductsData = new ArrayList<>();
    private final ArrayList<String> mPurchasingItemsData = new ArrayList<>();
    private final ArrayList<byte[]> mPurchasingReceiptsData = new ArrayList<>();
    private final ArrayList<PurchaseState> mPurchasingStatesData = new ArrayList<>();
    private final ArrayList<String> mPurchasingAdditionalData = new ArrayList<>();

    @Override
    public API getAPI() {
        return API.DEFAULT;
    }

    /**
     * Null until init(); destroy() replaces it with CompleteListener.EMPTY so callbacks that
     * arrive after destroy still have a target.
     */
    private CompleteListener mListener = null;

    @Override
    public void init(final CompleteListener listener) {
        //
        // init Billing Client
        //
        mListener = listener;
        // Pending purchases are enabled for one-time products, so the purchases listener can
        // receive PENDING items. If building the client throws, a message box is shown, but
        // onInitializationComplete below still runs.
        try {
            AMTActivity activity = AMTActivity.get();
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();

            // Receives every launchBillingFlow result. Each branch records entries with
            // _applyPurchase and falls through to _closeSession at the end, except ALREADY_OWNED,
            // which closes the session later from its own query.
            BillingClient client = BillingClient.newBuilder(activity)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .setListener((billingResult, purchases) -> {
                        //
                        // OK:      responseCode = 0; purchases = [same as we submit to the flow]
                        // PENDING: responseCode = 0; purchases = [has only one item with pending state]
                        // UserCanceled: responseCode = 1, purchases = null
                        // Already owned: responseCode = 7; purchases = null
                        //
                        try {
                            int responseCode = billingResult.getResponseCode();
                            // Code 0 is OK. Each returned purchase is recorded; a PENDING one is
                            // reported through onError, remembered in mPendingProductSkus, and
                            // recorded as not purchased, so its state is CANCELED but its receipt
                            // data is still filled.
                            if ((responseCode == 0) && (purchases != null)) {
                                AMTActivity.log(TAG, "onPurchasesUpdated() - all is OK");
                                for (Purchase purchase : purchases) {
                                    int purchaseState = purchase.getPurchaseState();
                                    if (purchaseState == Purchase.PurchaseState.PENDING) {
                                        mListener.onError(Google_PurchasePending, null);
                                        if (!purchase.getProducts().isEmpty()) {
                                            String sku = purchase.getProducts().get(0);
                                            if (!mPendingProductSkus.contains(sku)) {
                                                mPendingProductSkus.add(sku);
                                            }
                                        }
                                    }
                                    _applyPurchase(purchaseState == Purchase.PurchaseState.PURCHASED, purchase);
                                }
                            }
                            else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                AMTActivity.log(TAG, "onPurchasesUpdated() - already owned - try to apply all purchased items...");
                                // The already-owned path looks up both product types and records
                                // every PURCHASED item, not only the requested one. The return
                                // skips the close at the end, so the session stays open until the
                                // query answers and closes it.
                                _queryAllPurchases((pp) -> {
                                    for (Purchase p : pp) {
                                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            _applyPurchase(true, p);
                                        }
                                    }
                                    _closeSession();
                                });
                                return;
                            }
                            else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                                mListener.onError(Google_Cancelled_ByUser, "Purchasing item: " + ((mProductId != null) ? mProductId : "null"));
                                // With no Purchase object, _applyPurchase records mProductId as
                                // CANCELED with empty receipt data.
                                _applyPurchase(false, null);
                            }
                            else {
                                AMTActivity.log(TAG, "onPurchasesUpdated() got unknown response: " + responseCode);
                                // An ERROR while buying a sku that is already pending is reported
                                // as PurchasePending, not as an unknown error.
                                if ((responseCode == BillingClient.BillingResponseCode.ERROR) && mIsPurchasingPendingProduct) {
                                    mListener.onError(Google_PurchasePending, "Purchasing item: " + ((mProductId != null) ? mProductId : "null"));
                                }
                                else if ((responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) || (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)) {
                                    mListener.onError(Google_Error_BillingServiceUnavailable, "Google response code: " + responseCode);
                                }
                                else {
                                    mListener.onError(Google_Error_Unknown, "Google response code: " + responseCode);
                                }
                                _applyPurchase(false, null);
                            }
                        }
                        catch (Exception ex) {
                            // Exceptions are caught here so that _closeSession below still runs
                            // and the session does not stay busy.
                            AMTActivity.log(TAG, "Exception '" + ex.getLocalizedMessage() + "' was thrown while call onPurchasesUpdated!");
                        }
                        _closeSession();
                    })
                    .build();
            // Starts connecting right away; with a null listener, failures reach the caller only
            // through mListener.onError.
            mBillingWrapper.init(client, null);
        } catch (Exception e) {
            AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
            AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
        }
        // Runs on both success and failure of the setup above.
        mListener.onInitializationComplete();
    }

    @Override
    public void destroy() {
        AMTActivity.log(TAG, "Destroying the manager.");
        // Ends the connection and drops waiting callers. mDetails, mPendingProductSkus,
        // mTokensToBeConsumed and the product-info lists are left as they are.
        mBillingWrapper.destroy();

        mMode = Mode.None;
        mProductId = null;
        mFinishCallbackAddress = 0;
        mForgottenPurchases.clear();
        mPurchasingProductsData.clear();
        mPurchasingItemsData.clear();
        mPurchasingReceiptsData.clear();
        mPurchasingStatesData.clear();
        mPurchasingAdditionalData.clear();
        mListener = CompleteListener.EMPTY;
    }

    @Override
    public void onStart(AMTActivity activity) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

    }

    @Override
    public boolean processBackButtonPresssed() {
        return false;
    }

    @Override
    public boolean isBusy() {
        // True from a successful _startSession until _closeSession resets the mode.
        return mMode != Mode.None;
    }

    @Override
    public boolean setTestMode(boolean enable) {
        return false;
    }

    @Override
    public boolean requestProductInfo(final String[] inAppSkus, final String[] subsSkus, long finishCallbackAddress) {
        // Opens a GetProductInfo session, connects, and checks that the client supports product
        // details. It then queries the in-app skus; that listener records them and their
        // purchases, then queries the subscription skus the same way. Only after the last step is
        // the session closed. Example: inAppSkus {"a"} and an empty subsSkus give one query, then
        // a close.
        if (!_startSession(Mode.GetProductInfo, finishCallbackAddress, null, null)) {
            return false;
        }

        mBillingWrapper.request("requestProductInfo", (client) -> {
            // A missing client or feature closes the session with empty lists, so the caller gets
            // empty arrays.
            if ((client == null) || (client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK)) {
                _closeSession(); // TODO: have to receive info about WHY it is not opened
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>(inAppSkus.length);
            for (String s : inAppSkus) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.INAPP).build());
            }

            client.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                    new MyProductDetailsResponseListener(BillingClient.ProductType.INAPP, () -> {
                        if (subsSkus.length > 0) {
                            mBillingWrapper.request("requestProductInfo2", (client2) -> {
                                if (client2 == null) {
                                    _closeSession(); // TODO: have to receive info about WHY it is not opened
                                    return;
                                }
                                List<QueryProductDetailsParams.Product> productList2 = new ArrayList<>(subsSkus.length);
                                for (String s2 : subsSkus) {
                                    productList2.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s2).setProductType(BillingClient.ProductType.SUBS).build());
                                }

                                client2.queryProductDetailsAsync(
                                        QueryProductDetailsParams.newBuilder().setProductList(productList2).build(),
                                        new MyProductDetailsResponseListener(BillingClient.ProductType.SUBS, this::_closeSession));
                            });
                        }
                        else {
                            _closeSession();
                        }
                    }));
        });

        // True only means the session started; the product info arrives through
        // onRequestProductInfoFinish.
        return true;
    }

    /**
     * productInfoId is only checked by _startSession: it must be non-null for a purchase and is
     * echoed in the failure callback. It is not stored for later.
     */
    boolean _startPurchaseImpl(String productId, String productInfoId, String oldProductId, long finishCallbackAddress, boolean isSubs) {
        if (!_startSession(Mode.Purchase, finishCallbackAddress, productId, productInfoId)) {
            return false;
        }

        try {
            mProductIsSubscription = isSubs;
            if (mProductIsSubscription) {
                ArrayList<String> oldSkus = null;
                // An empty or null old product id gives null; startPurchase passes "" and
                // therefore never supplies one.
                if ((oldProductId != null) && (oldProductId.length() > 0)) {
                    oldSkus = new ArrayList<>(Collections.singletonList(oldProductId));
                }
                _initiatePurchaseFlow(productId, BillingClient.ProductType.SUBS, oldSkus, true);
            } else {
                _initiatePurchaseFlow(productId, BillingClient.ProductType.INAPP, null, true);
            }
        } catch (Exception e) {
            // After an exception the session is closed, so the finish callback has already fired
            // with whatever was recorded; the method still returns true.
            AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + e.getLocalizedMessage());
            _closeSession();
        }
        return true;
    }

    @Override
    public boolean startPurchase(String productId, String productInfoId, long finishCallbackAddress) {
        return _startPurchaseImpl(productId, productInfoId, "", finishCallbackAddress, false);
    }

    @Override
    public boolean startSubscribe(String productId, String productInfoId, String oldProductId, long finishCallbackAddress) {
        return _startPurchaseImpl(productId, productInfoId, oldProductId, finishCallbackAddress, true);
    }

    @Override
    public boolean collectForgotten(long finishCallbackAddress) {
        // Opens a CollectForgotten session, records every stored purchase as PURCHASED, sends them
        // through _closeSession, and then empties the store. With no stored purchases the callback
        // receives empty arrays.
        if (!_startSession(Mode.CollectForgotten, finishCallbackAddress, null, null)) {
            return false;
        }

        try {
            for (Purchase p : mForgottenPurchases) {
                _applyPurchase(true, p);
            }
            _closeSession();
            mForgottenPurchases.clear();
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occurred: " + e.getLocalizedMessage());
            _closeSession();
        }
        return true;
    }

    @Override
    public boolean restorePurchases(long finishCallbackAddress) {
        if (!_startSession(Mode.Restore, finishCallbackAddress, null, null)) {
            return false;
        }
        try {
            // Both product types are queried. Each PURCHASED item is recorded as RESTORED because
            // the mode is Restore, and the session closes inside the callback once both answers
            // are in.
            _queryAllPurchases((purchasesList) -> {
                for (Purchase purchase : purchasesList) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        _applyPurchase(true, purchase);
                    }
                }
                _closeSession();
            });

        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
            _closeSession();
        }
        return true;
    }

    @Override
    public boolean consumePurchase(String productId, String uniqueId, long finishCallback) {
        // Not a session: it does not check or change isBusy, so it can run alongside other
        // operations. Problems found by these checks go to mListener, and hasError() decides
        // whether to stop early.
        if (finishCallback == 0)
            mListener.onError(Google_Error_InvalidParam, "Finish callback address is invalid");
        if (AMTActivity.get() == null)
            mListener.onError(Google_Error_InvalidParam, "Activity not exists");
        if (mListener.hasError()) {
            mListener.onPurchaseConsumed(productId, false, uniqueId, finishCallback);
            return false;
        }
        try {
            AMTActivity.log(TAG, "Consuming start for product: '" + productId);
            // Takes the first PURCHASED purchase that contains productId. An acknowledged
            // subscription counts as consumed without a call; any other match goes to
            // _consumeAsync. When nothing matches, false is reported.
            _queryAllPurchases((purchasesList) -> {
                for (Purchase purchase : purchasesList) {
                    if (!purchase.getProducts().contains(productId)) {
                        continue;
                    }
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // _isSubscription uses the cached details, so a subscription whose details
                        // were never loaded is handled as a one-time product.
                        if (_isSubscription(productId) && purchase.isAcknowledged()) {
                            mListener.onPurchaseConsumed(productId, true, uniqueId, finishCallback);
                            return;
                        }
                        _consumeAsync(productId, purchase.getPurchaseToken(), uniqueId, finishCallback);
                        return;
                    }
                }
                AMTActivity.log(TAG, "Product to consume not found: " + productId);
                mListener.onPurchaseConsumed(productId, false, uniqueId, finishCallback);
            });
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Fail to consume product '" + productId + "', exception occured: " + e.getLocalizedMessage());
            AMTActivity.log(TAG, "Fail to consume product " + productId);
            mListener.onPurchaseConsumed(productId, false, uniqueId, finishCallback);
            return false;
        }
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        // Computed on each successful connection; false until the first one.
        return mIsSubscriptionSupported;
    }

    @Override
    public boolean isSubscriptionUpdateSupported() {
        return mIsSubscriptionUpdateSupported;
    }

    @Override
    public boolean openSubscriptionSettings() {
        // Opens the store's subscription page for this app's bundleId through an ACTION_VIEW
        // intent. A missing activity returns false, and a failure to start it shows a toast and
        // returns false.
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return false;
        }
        try {
            String url = "https://play.google.com/store/account/subscriptions?package=" + activity.getAppParams().bundleId;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
            return true;
        } catch (Exception e) {
            AMTActivity.log(TAG, "Exception was thrown while opening subscription settings: " + e.getLocalizedMessage());
            Toast.makeText(activity.getApplicationContext(), "Cant open the browser", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Codes outside the seven constants get the generic fallback text.
     */
    public String getErrorDesc(int errorCode) {
        if (errorCode == Google_Error_InvalidParam)
            return "Google Error: Invalid Param";
        if (errorCode == Google_Error_InvalidState)
            return "Google Error: Invalid State";
        if (errorCode == Google_Error_Unknown)
            return "Google Error: Unknown";
        if (errorCode == Google_Error_BillingServiceNotConnected)
            return "Google: Service Not Connected";
        if (errorCode == Google_Error_BillingServiceUnavailable)
            return "Google: Service Unavailable";
        if (errorCode == Google_PurchasePending)
            return "Google: Purchase Is Pending";
        if (errorCode == Google_Cancelled_ByUser)
            return "Google: Cancelled By User";
        return "Google: Invalid Error Code";
    }

    /**
     * Adds the token to the set before the async work, so a second call with the same token
     * returns without calling onPurchaseConsumed. Subscriptions are acknowledged, other products
     * consumed, and the outcome is true only for an OK response.
     */
    private void _consumeAsync(String productId, String purchaseToken, String uniqueId, long finishCallback) {
        try {
            AMTActivity.log(TAG, "_consumeAsync()");
            if (mTokensToBeConsumed == null) {
                mTokensToBeConsumed = new HashSet<>();
            } else if (mTokensToBeConsumed.contains(purchaseToken)) {
                AMTActivity.log(TAG, "Token was already scheduled to be consumed - skipping...");
                return;
            }
            mTokensToBeConsumed.add(purchaseToken);

            //
            // generate a request to then consume the purchase
            //
            mBillingWrapper.request("_consumeAsync", (client) -> {
                if (client != null) {
                    if (_isSubscription(productId)) { // subscriptions are acknowledged instead of consumed
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                        client.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            AMTActivity.log(TAG, "onAcknowledgePurchaseResponse() skuId = " + productId + ", result.getResponseCode() = " + billingResult.getResponseCode());
                            mListener.onPurchaseConsumed(productId, (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK), uniqueId, finishCallback);
                        });
                    } else {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        client.consumeAsync(consumeParams, (billingResult, outToken) -> {
                            AMTActivity.log(TAG, "onConsumeResponse() skuId = " + productId + ", purchaseToken = " + outToken + ", result.getResponseCode() = " + billingResult.getResponseCode());
                            mListener.onPurchaseConsumed(productId, (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK), uniqueId, finishCallback);
                        });
                    }
                } else {
                    // No client could be obtained, so the consume attempt is reported as failed.
                    mListener.onPurchaseConsumed(productId, false, uniqueId, finishCallback);
                }
            });
        } catch (Exception e) {
            // Any exception while scheduling reports a failed consume for this product.
            mListener.onPurchaseConsumed(productId, false, uniqueId, finishCallback);
        }
    }

    /**
     * Opens the user's screen for a purchase of the given product.
     * If the product details are not cached yet and queryIfMissing is set, they are requested first
     * and the flow is retried once.
     * The result of a launched flow arrives in the purchases listener set up in init().
     */
    public void _initiatePurchaseFlow(final String skuId, final String purchaseType, final List<String> oldSkus, final boolean queryIfMissing) {
        AMTActivity.log(TAG, "initiatePurchaseFlow()");
        // Every path in this callback that does not return early ends below by recording a
        // CANCELED entry and closing the session; a launched flow or a pending lookup leaves the
        // session open.
        mBillingWrapper.request("_initiatePurchaseFlow", (client) -> {
            String errMsg = "";
            try {
                if (client != null) {
                    // Recomputed for each flow, so only a flow for a sku already seen as pending
                    // turns ERROR responses into PurchasePending.
                    mIsPurchasingPendingProduct = (!mPendingProductSkus.isEmpty()) && mPendingProductSkus.contains(skuId);
                    AMTActivity activity = AMTActivity.get();
                    if (activity != null) {
                        // Uses the cached details; when they are missing and queryIfMissing is
                        // set, they are fetched once and the flow is retried below.
                        ProductDetails productDetails = _getPurchaseDetails(skuId);
                        if (productDetails != null) {
                            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

                            // For One-time products, "setOfferToken" method shouldn't be called.
                            // For subscriptions, to get an offer token, call ProductDetails.getSubscriptionOfferDetails().
                            // For a list of available subscription offer tokens for a product, get a ProductDetails instance
                            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                // The token of the first offer in the subscription's offer list is
                                // the one used.
                                builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                            }
                            BillingFlowParams.ProductDetailsParams productDetailsParams = builder.build();

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(ImmutableList.of(productDetailsParams))
                                    .build();
                            BillingResult result = client.launchBillingFlow(activity, billingFlowParams);
                            int resp = result.getResponseCode();
                            // A launched flow returns without closing, because the purchases
                            // listener from init() closes the session when the user finishes.
                            if (resp == BillingClient.BillingResponseCode.OK) return ; // SUCCESS
                            else AMTActivity.log(TAG, "launchBillingFlow() failed with response: " + resp);
                        }
                        else if (queryIfMissing) {
                            // Looks up just this product, with the type given by the caller.
                            final QueryProductDetailsParams queryProductDetailsParams =
                                    QueryProductDetailsParams.newBuilder()
                                            .setProductList(
                                                    ImmutableList.of(
                                                            QueryProductDetailsParams.Product.newBuilder()
                                                                    .setProductId(skuId)
                                                                    .setProductType(purchaseType)
                                                                    .build()))
                                            .build();

                            client.queryProductDetailsAsync(
                                    queryProductDetailsParams,
                                    (billingResult, productDetailsResult) -> {

                                        // check billingResult
                                        // process returned productDetailsList
                                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            AMTActivity.log(TAG, "Get product info request (purchase flow) was failed: " + billingResult.getDebugMessage());
                                        }

                                        // The returned details are cached even after a non-OK
                                        // response, and only products not cached yet are added.
                                        // The retry passes false, so if the details are still
                                        // missing the flow fails instead of querying again.
                                        for(ProductDetails details : productDetailsResult.getProductDetailsList()) {
                                            if (_getPurchaseDetails(details.getProductId()) == null) {
                                                mDetails.add(details);
                                            }
                                        }

                                        _initiatePurchaseFlow(skuId, purchaseType, oldSkus,  false);
                                    }
                            );
                            return ;
                        }
                    }
                    // Reached when the activity is missing, the details are still missing after
                    // the lookup, or launchBillingFlow did not return OK. With a null client no
                    // error is reported, but the entry is still recorded and the session still
                    // closes.
                    errMsg = "Initiate purchase flow failed";
                    mListener.onError(Google_Error_InvalidParam, errMsg);
                }
            } catch (Exception e) {
                errMsg = "Initiate purchase flow exception: " + e.getLocalizedMessage();
                mListener.onError(Google_Error_Unknown, errMsg);
            }
            // Records mProductId as CANCELED so the finish callback reports the failed purchase,
            // then ends the session.
            _applyPurchase(false, null);
            _closeSession();
        });
    }

    /**
     * Linear search of the cache; the first match wins, and null means the product was never
     * loaded.
     */
    ProductDetails _getPurchaseDetails(String skuId) {
        for (ProductDetails d : mDetails) {
            if (d.getProductId().equals(skuId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Builds the JSON attached to a purchase's additional data. One-time products use their single
     * offer; subscriptions use the last pricing phase of the first offer. Example: phases [free
     * trial at 0 micros, 4990000 micros] give price_amount_micros 4990000, that is 4.99 in the
     * currency. It returns null when the details or a price are missing.
     */
    String _getAnalyticsDetailsJson(String skuId) {
        String price = null;
        long priceAmount = 0;
        String currencyCode = null;
        ProductDetails productDetails = _getPurchaseDetails(skuId);
        if (productDetails == null) {
            return null;
        }
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            price = offerDetails.getFormattedPrice();
            priceAmount = offerDetails.getPriceAmountMicros();
            currencyCode = offerDetails.getPriceCurrencyCode();
        }
        else {
            if ((productDetails.getSubscriptionOfferDetails() != null) && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                List<ProductDetails.PricingPhase> phases = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                if (!phases.isEmpty()) {
                    // the last phase is taken as the regular price
                    ProductDetails.PricingPhase phase = phases.get( phases.size()-1 );
                    price = phase.getFormattedPrice();
                    priceAmount = phase.getPriceAmountMicros();
                    currencyCode = phase.getPriceCurrencyCode();
                }
            }
        }
        if (price == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("productId", productDetails.getProductId());
            obj.put("type", productDetails.getProductType());
            obj.put("title", productDetails.getTitle());
            obj.put("description", productDetails.getDescription());
            obj.put("price", price);
            obj.put("price_amount_micros", priceAmount);
            obj.put("price_currency_code", currencyCode);
            return obj.toString();
        } catch (JSONException e) {
            AMTActivity.log(TAG, "Fail to make analytics details of " + skuId + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Unknown products count as not a subscription.
     */
    boolean _isSubscription(String skuId) {
        for (ProductDetails d : mDetails) {
            if (d.getProductId().equals(skuId)) {
                return d.getProductType().equals(BillingClient.ProductType.SUBS);
            }
        }
        return false;
    }

    /**
     * Handles one product-details answer. It caches each detail and adds one entry to each of the
     * four product-info lists, then queries purchases of the same type to mark pending, owned and
     * forgotten items. The closer runs only after that query answers.
     */
    class MyProductDetailsResponseListener implements ProductDetailsResponseListener {
        private final String mPurchaseType;
        private final Runnable mSessionCloser;

        public MyProductDetailsResponseListener(final String purchaseType, Runnable closer) {
            mPurchaseType = purchaseType;
            mSessionCloser = closer;
        }

        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AMTActivity.log(TAG, "Get product info request was failed: " + billingResult.getDebugMessage());
            }
            // A non-OK response is only logged; whatever list came back is still processed.
            List<ProductDetails> productDetailsList = (productDetailsResult != null) ? productDetailsResult.getProductDetailsList() : null;
            if (productDetailsList == null) {
                // Without a list, the purchase query is skipped and the closer runs at once.
                mSessionCloser.run();
                return;
            }
            if (!productDetailsList.isEmpty()) {
                for (ProductDetails productDetails : productDetailsList) {

                    mDetails.add(productDetails);

                    mProductsRequestedSkus.add(productDetails.getProductId());
                    mProductsRequestedTitles.add(productDetails.getName());
                    // Stays "" when there is no offer or phase, so an entry is still added and the
                    // parallel lists stay aligned.
                    String price = "";
                    if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if ((offerDetails != null) && !offerDetails.isEmpty()) {
                            List<ProductDetails.PricingPhase> phases = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                            if (!phases.isEmpty()) {
                                // the last phase is taken as the regular price
                                price = phases.get( phases.size()-1 ).getFormattedPrice();
                            }
                        }
                    }
                    else {
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (offerDetails != null) {
                            price = offerDetails.getFormattedPrice();
                        }
                    }
                    mProductsRequestedPrices.add(price);
                    // Starts false; the purchase query below may set it to true.
                    mProductsRequestedOwnedSubscriptions.add(false);
                }
            }

            // Owned flags are set only when subscriptions are supported, by matching each
            // purchase's first product against mProductsRequestedSkus. Owned purchases are kept
            // once for collectForgotten and pending skus in mPendingProductSkus before the close.
            _queryPurchases(mPurchaseType, (purchases) -> {
                for (Purchase p : purchases) {
                    if (!p.getProducts().isEmpty()) {
                        // Only skus requested in this session count (index >= 0). Example:
                        // requested ["a","b"] and a PURCHASED "b" give index 1; the purchase is
                        // kept for collectForgotten, and owned[1] becomes true when this is the
                        // subscription pass and subscriptions are supported.
                        int index = mProductsRequestedSkus.indexOf(p.getProducts().get(0));
                        if ((index >= 0) && (p.getPurchaseState() == Purchase.PurchaseState.PENDING) && !mPendingProductSkus.contains(p.getProducts().get(0))) {
                            mPendingProductSkus.add(p.getProducts().get(0));
                        }
                        else if ((index >= 0) && (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
                            if (!mForgottenPurchases.contains(p)) {
                                mForgottenPurchases.add(p);
                            }
                            if (mPurchaseType.equals(BillingClient.ProductType.SUBS) && mIsSubscriptionSupported) {
                                mProductsRequestedOwnedSubscriptions.set(index, true);
                            }
                        }
                    }
                }
                mSessionCloser.run();
            });
        }
    }


    /**
     * Runs every check instead of stopping at the first, so one call can report several errors. On
     * failure nothing is stored, and the matching empty or cancelled finish callback is sent
     * unless the address is -1. Example: buying "p" with unique id "u" while busy reports
     * InvalidState, then sends ["p"], [CANCELED], ["u"].
     */
    boolean _startSession(Mode mode, long finishCallbackAddress, String productId, String uniqueId) {
        AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + ((productId != null) ? (" and product '" + productId + "'") : ""));
        boolean ok = true;

        if (isBusy()) {
            mListener.onError(Google_Error_InvalidState, "System is busy. Mode: " + mMode);
            ok = false;
        }

        // Rejects Mode.None, which is not an operation.
        if (mode != Mode.Purchase && mode != Mode.Restore && mode != Mode.GetProductInfo && mode != Mode.CollectForgotten) {
            AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
            mListener.onError(Google_Error_InvalidParam, "Invalid mode: " + mMode);
            ok = false;
        }

        if (finishCallbackAddress == 0) {
            mListener.onError(Google_Error_InvalidParam, "Invalid callback address");
            ok = false;
        }

        // uniqueId must be non-null for a purchase, but an empty string is accepted.
        if (mode == Mode.Purchase && ((productId == null) || productId.equals("") || (uniqueId == null))) {
            AMTActivity.log(TAG, "Invalid params for purchasing!");
            mListener.onError(Google_Error_InvalidParam, "Invalid product");
            ok = false;
        }

        if (AMTActivity.get() == null) {
            AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
            mListener.onError(Google_Error_InvalidState, "Activity not exists");
            ok = false;
        }

        if (!ok) {
            // A 0 address fails the check above but is not -1, so the failure callback is still
            // sent with address 0.
            if (finishCallbackAddress != -1) {
                if (mode == Mode.Purchase) {
                    if ((productId == null) || (uniqueId == null)) {
                        mListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][], new String[0], finishCallbackAddress);
                    }
                    else {
                        // The unique id goes in the third array, the same slot that _applyPurchase
                        // fills with "", and the receipt is one empty byte array.
                        mListener.onPurchaseFinish(new String[]{productId}, new PurchaseState[]{PurchaseState.CANCELED}, new String[]{uniqueId}, new byte[][]{{}}, new String[0], finishCallbackAddress);
                    }
                }
                else if (mode == Mode.CollectForgotten || mode == Mode.Restore) {
                    mListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][], new String[0], finishCallbackAddress);
                }
                else if (mode == Mode.GetProductInfo) {
                    mListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], new boolean[0], finishCallbackAddress);
                }
                else {
                    AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
                }
            } else {
                AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
            }
            return false;
        }
        else {
            // Session state is written only when all checks passed, so a rejected call leaves a
            // running session untouched.
            mMode = mode;
            mFinishCallbackAddress = finishCallbackAddress;
            mProductId = productId;
            return true;
        }
    }

    /**
     * Sends the results that fit the current mode, then clears every per-session list and field
     * and returns to Mode.None. A listener exception is caught so the reset still runs. If the
     * mode is already None, no callback is sent. mDetails, mPendingProductSkus and
     * mForgottenPurchases survive the close.
     */
    private void _closeSession() {
        try {
            if (mFinishCallbackAddress != -1) {
                if (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten) {
                    mListener.onPurchaseFinish(
                            mPurchasingProductsData.toArray(new String[0]),
                            mPurchasingStatesData.toArray(new PurchaseState[0]),
                            mPurchasingItemsData.toArray(new String[0]),
                            mPurchasingReceiptsData.toArray(new byte[0][]),
                            mPurchasingAdditionalData.toArray(new String[0]),
                            mFinishCallbackAddress);
                }
                else if (mMode == Mode.GetProductInfo) {
                    // The Boolean list is copied into a primitive boolean array element by
                    // element.
                    boolean[] array = new boolean[mProductsRequestedOwnedSubscriptions.size()];
                    for (int i = 0; i < mProductsRequestedOwnedSubscriptions.size(); ++i) {
                        array[i] = mProductsRequestedOwnedSubscriptions.get(i);
                    }
                    mListener.onRequestProductInfoFinish(
                            mProductsRequestedSkus.toArray(new String[0]),
                            mProductsRequestedTitles.toArray(new String[0]),
                            mProductsRequestedPrices.toArray(new String[0]),
                            array,
                            mFinishCallbackAddress);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
        }
        mProductsRequestedSkus.clear();
        mProductsRequestedTitles.clear();
        mProductsRequestedPrices.clear();
        mProductsRequestedOwnedSubscriptions.clear();
        mPurchasingProductsData.clear();
        mPurchasingStatesData.clear();
        mPurchasingItemsData.clear();
        mPurchasingReceiptsData.clear();
        mPurchasingAdditionalData.clear();
        mFinishCallbackAddress = 0;
        mProductId = null;
        mProductIsSubscription = false;
        mMode = Mode.None;
        mIsPurchasingPendingProduct = false;
    }

    private void _applyPurchase(boolean purchased, Purchase purchase) {
        // The product comes from the purchase's first product id, or from the session's product
        // when no purchase is given. Example: a null purchase with a null mProductId is recorded
        // as "null" with state CANCELED.
        String productId = ((purchase != null) && !purchase.getProducts().isEmpty()) ? purchase.getProducts().get(0) : mProductId;

        PurchaseState state = PurchaseState.CANCELED;
        String data = "";
        String analyticsData = "";
        if (productId != null) {
            // A successful purchase clears the sku's pending mark, so later ERROR responses for it
            // are no longer treated as pending.
            if (purchased && !mPendingProductSkus.isEmpty()) {
                mPendingProductSkus.remove(productId);
            }
            // Purchased items become RESTORED in a Restore session and PURCHASED in any other
            // mode; everything else is CANCELED.
            state = purchased ? ((mMode == Mode.Restore) ? PurchaseState.RESTORED : PurchaseState.PURCHASED) : PurchaseState.CANCELED;
            if (purchase != null) {
                // Receipt data is the Base64 of the signature, a "|", then the Base64 of the
                // purchase JSON. The additional data repeats that and appends the Base64 of the
                // analytics JSON, and stays "" when no cached details give a price.
                data = Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT) + "|" + Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
                String analyticsJson = _getAnalyticsDetailsJson(productId);
                if (analyticsJson != null) {
                    analyticsData = data + "|" + Base64.encodeToString(analyticsJson.getBytes(), Base64.DEFAULT);
                }
            }
        }

        // Exactly one entry is added to each of the five lists per call, so index i refers to the
        // same item in every array that _closeSession sends.
        mPurchasingProductsData.add( (productId != null) ? productId : "null" );
        mPurchasingStatesData.add(state);
        mPurchasingItemsData.add("");
        mPurchasingReceiptsData.add(data.getBytes());
        mPurchasingAdditionalData.add(analyticsData);
    }

    /**
     * A non-OK result is only logged and the library's list is passed on unchanged; without a
     * client the listener gets an empty list.
     */
    void _queryPurchases(String skuType, PurchaseQueryListener listener) {
        mBillingWrapper.request("_queryPurchases", (client) -> {
            if (client != null) {
                client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(skuType).build(),
                        (result, purchasesList) -> {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                AMTActivity.log(TAG, "Fail to query purchases with type " + skuType + ". Error msg: " + result.getDebugMessage());
                            }
                            listener.onPurchasesQueried(purchasesList);
                        }
                );
            } else {
                listener.onPurchasesQueried(new ArrayList<>());
            }
        });
    }

    /**
     * Queries in-app products first, then subscriptions, and hands on one list with the in-app
     * purchases before the subscriptions. Each query asks the wrapper for a client separately.
     */
    void _queryAllPurchases(PurchaseQueryListener listener) {
        _queryPurchases(BillingClient.ProductType.INAPP, (inAppPurchases) -> _queryPurchases(BillingClient.ProductType.SUBS, (subsPurchases) -> {
            List<Purchase> allPurchases = new ArrayList<>();
            allPurchases.addAll(inAppPurchases);
            allPurchases.addAll(subsPurchases);
            listener.onPurchasesQueried(allPurchases);
        }));
    }

}
