/*
 * Sells game products through the YooKassa checkout SDK, with a game server reached through
 * GSProtocolRequest supplying prices and creating and checking payments. A purchase runs as one
 * session: _startSession validates and locks the manager, product info is fetched if not cached,
 * the SDK tokenizes the payment, the server initiates it, a confirmation web view or SDK screen
 * follows if needed, and the server is then polled until the transaction exists. Product info
 * requests use the same session lock and fill their lists from one server call. mMode marks the
 * single open session, and outcomes collect in parallel lists that _closeSession hands to the
 * stored callback before resetting all session fields. The flows end in _closeSession, usually
 * right after _applyPurchase records the outcome.
 */
package com.evriren.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.GSProtocolRequest;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.yoomoney.sdk.kassa.payments.Checkout;
import ru.yoomoney.sdk.kassa.payments.TokenizationResult;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.GooglePayParameters;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.TestParameters;
import ru.yoomoney.sdk.kassa.payments.ui.color.ColorScheme;

/**
 * Holds at most one session at a time; every entry point that opens one goes through
 * _startSession, and all asynchronous callbacks below read and reset the same instance fields.
 */
public class PurchaseCenter_impl_yookassa implements PurchaseCenter_impl_base {
    /**
     * Passed to the SDK as the return address after bank confirmation; the bank card web view
     * treats any navigation to a URL containing it as the end of confirmation.
     */
    final private static String RETURN_URL = "https://game.yookassa.3ds.return.example";

    /**
     * Error codes passed to mListener.onError; each later code is this base plus an offset, so
     * they run from 50 to 61 (for example Yookassa_Cancelled_ByUser is 53).
     */
    public static final int Yookassa_Error_InvalidParam = 50;
    public static final int Yookassa_Error_InvalidState = Yookassa_Error_InvalidParam+1;
    public static final int Yookassa_Error_Unknown = Yookassa_Error_InvalidParam+2;
    public static final int Yookassa_Cancelled_ByUser = Yookassa_Error_InvalidParam+3;
    public static final int Yookassa_Error_InitiatePayment_InvalidParam = Yookassa_Error_InvalidParam+4;
    public static final int Yookassa_Error_InitiatePayment_InvalidState = Yookassa_Error_InvalidParam+5;
    public static final int Yookassa_Error_InitiatePayment_API = Yookassa_Error_InvalidParam+6;
    public static final int Yookassa_Error_InitiatePayment_NetworkError = Yookassa_Error_InvalidParam+7;
    public static final int Yookassa_Error_Confirmation_InvalidState = Yookassa_Error_InvalidParam+8;
    public static final int Yookassa_Error_Confirmation_InvalidParam = Yookassa_Error_InvalidParam+9;
    public static final int Yookassa_Error_ValidateStatus_NetworkError = Yookassa_Error_InvalidParam+10;
    public static final int Yookassa_Error_ValidateStatus_PaymentError = Yookassa_Error_InvalidParam+11;

    /**
     * Request codes that tell the tokenization screen's result apart from the confirmation
     * screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE_TOKENIZE = 987987;
    private static final int REQUEST_CODE_CONFIRM = 987988;

    private static final String TAG = "amt_Bil";

    /**
     * Session kind; None means idle, and isBusy treats any other value as an open session.
     */
    enum Mode {
        None,
        Purchase,
        GetProductInfo
    }

    /**
     * Live and test shop credentials; _startPurchaseImpl uses the test pair in place of the live
     * pair when mIsTest is set.
     */
    private final String mShopId;
    private final String mSdkKey;
    private final String mShopIdTest;
    private final String mSdkKeyTest;

    private Mode mMode = Mode.None;
    /**
     * Callback handle returned with each finish notification; 0 means no session, and -1
     * suppresses the finish callback in both _startSession and _closeSession.
     */
    private long mFinishCallbackAddress = 0;

    private String mProductId;
    private String mItemName;

    /**
     * Parallel result lists for product info; index i in each list describes the same product, and
     * _closeSession turns them into arrays.
     */
    private final ArrayList<String> mProductsRequestedSkus = new ArrayList<>();
    private final ArrayList<String> mProductsRequestedTitles = new ArrayList<>();
    private final ArrayList<String> mProductsRequestedPrices = new ArrayList<>();
    private final ArrayList<Boolean> mProductsRequestedOwnedSubscriptions = new ArrayList<>();

    /**
     * Parallel purchase outcome lists appended together by _applyPurchase; index i in each list
     * describes the same purchase, so they are always added to and cleared together.
     */
    private final ArrayList<String> mPurchasingProductsData = new ArrayList<>();
    private final ArrayList<String> mPurchasingItemsData = new ArrayList<>();
    private final ArrayList<byte[]> mPurchasingReceiptsData = new ArrayList<>();
    private final ArrayList<PurchaseState> mPurchasingStatesData = new ArrayList<>();
    private final ArrayList<String> mPurchasingAdditionalData = new ArrayList<>();

    private CompleteListener mListener = null;

    /**
     * Request queue handle, -1 until _initiatePayment creates it on first use.
     */
    private long mInitiatePaymentRequestQueue = -1;

    /**
     * Whether the wait dialog was showing before confirmation hid it, so polling can show it again
     * and _closeSession can hide it.
     */
    private boolean mIsWaitDialogWasVisible = false;

    /**
     * Non-null only while the bank card confirmation page is attached; processBackButtonPresssed
     * uses this to decide whether back cancels confirmation.
     */
    private WebView mConfirmationWebView;
    /**
     * Server transaction id from initiate_payment; polling does nothing while it is null.
     */
    private String mTransactionIdToCheckStatus;

    /**
     * A non-null mPaymentStatusChecker marks an active polling loop and blocks a second one from
     * starting.
     */
    Handler mPaymentStatusCheckerHandler;
    Runnable mPaymentStatusChecker;

    /**
     * Method chosen on the tokenization screen; _openConfirmationView picks its confirmation path
     * from it.
     */
    private PaymentMethodType mPaymentMethod = null;

    /**
     * Title and price by product id, shared by product info requests and purchases so a purchase
     * can skip the server lookup.
     */
    private final HashMap<String, ProductInfo> mProductInfos = new HashMap<>();

    private boolean mIsTest = false;

    /**
     * Only stores the credentials; nothing is contacted until a session starts.
     */
    public PurchaseCenter_impl_yookassa(String shopId, String shopKey, String shopIdTest, String shopKeyTest) {
        mShopId = shopId;
        mSdkKey = shopKey;
        mShopIdTest = shopIdTest;
        mSdkKeyTest = shopKeyTest;
    }

    @Override
    public API getAPI() {
        return API.YOOKASSA;
    }

    @Override
    public boolean setTestMode(boolean isTestMode) {
        if (!AMTActivity.isHomeBuild())
            return false;

        mIsTest = isTestMode;
        return true;
    }

    @Override
    public void init(CompleteListener listener) {
        mListener = listener;
        mListener.onInitializationComplete();
    }

    @Override
    public void destroy() {
        AMTActivity.log(TAG, "Destroying the manager.");

        mMode = Mode.None;
        mProductId = null;
        mItemName = null;
        mFinishCallbackAddress = 0;

        mPurchasingProductsData.clear();
        mPurchasingItemsData.clear();
        mPurchasingReceiptsData.clear();
        mPurchasingStatesData.clear();
        mPurchasingAdditionalData.clear();
        mListener = CompleteListener.EMPTY;
        mInitiatePaymentRequestQueue = -1;
    }

    @Override
    public boolean isBusy() {
        return mMode != Mode.None;
    }

    @Override
    public boolean isSubscriptionSupported() {
        return false;
    }

    @Override
    public boolean isSubscriptionUpdateSupported() {
        return false;
    }

    /**
     * Runs every check so each failure reports its own error. On success it stores mode, callback,
     * product and item and returns true; on failure it leaves the current session fields untouched
     * and, unless callback is -1, answers the callback at once. Example: startPurchase with
     * product gold and item Gold while busy gives onError with Yookassa_Error_InvalidState, then
     * onPurchaseFinish with one CANCELED entry for gold.
     */
    boolean _startSession(Mode mode, long callback, String productId, String itemName) {
        AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + (productId != null ? " and product '" + productId + "'" : ""));

        boolean result = true;

        if(isBusy())
        {
            mListener.onError(Yookassa_Error_InvalidState, "System is busy. Mode: " + mMode);
            result = false;
        }

        if(mode != Mode.Purchase && mode != Mode.GetProductInfo)
        {
            AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
            mListener.onError(Yookassa_Error_InvalidParam, "Invalid mode: " + mMode);
            result = false;
        }

        if(callback == 0)
        {
            mListener.onError(Yookassa_Error_InvalidParam, "Invalid callback address");
            result = false;
        }

        // A purchase needs a non-empty product id and a non-null item name; an empty item name is
        // accepted.
        if(mode == Mode.Purchase && (productId == null || productId.equals("") || itemName == null))
        {
            AMTActivity.log(TAG, "Invalid params for purchasing!");
            mListener.onError(Yookassa_Error_InvalidParam, "Invalid product");
            result = false;
        }

        // A missing activity fails the call even when every other check passed, because only the
        // else branch commits the session.
        AMTActivity activity = AMTActivity.get();
        if(activity == null){
            AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
            mListener.onError(Yookassa_Error_InvalidState, "Activity not exists");
        }
        else if (result) {
            mMode = mode;
            mFinishCallbackAddress = callback;
            mProductId = productId;
            mItemName = itemName;

            return true;
        }

        // Failure reply: a purchase with known product and item gets one CANCELED entry with an
        // empty receipt, anything else gets empty arrays.
        if(callback != -1){
            if(mode == Mode.Purchase){
                if(productId != null && itemName != null)
                    mListener.onPurchaseFinish(
                            new String[]{productId}, new PurchaseState[]{PurchaseState.CANCELED}, new String[]{itemName},
                            new byte[][]{new byte[0]}, new String[0], callback);
                else
                    mListener.onPurchaseFinish(
                            new String[0], new PurchaseState[0], new String[0],
                            new byte[0][], new String[0], callback);
            }
            else if(mode == Mode.GetProductInfo)
                mListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], new boolean[0], callback);
            else
                AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
        }
        else
        {
            AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
        }

        return false;
    }

    /**
     * Records one outcome for the current product; nothing is reported until _closeSession. The
     * receipt is the invoice id in Base64 with Android's DEFAULT flags, which append a line break,
     * then taken as bytes: success with tx1 gives the bytes of dHgx plus a newline, while failure
     * or an empty id gives an empty receipt.
     */
    private void _applyPurchase(boolean isSuccess, String invoiceId) {

        PurchaseState purchaseState = isSuccess ? PurchaseState.PURCHASED : PurchaseState.CANCELED;
        String receiptBase64;

        if(!isSuccess || invoiceId == null || invoiceId.isEmpty())
            receiptBase64 = "";
        else
            receiptBase64 = Base64.encodeToString(invoiceId.getBytes(), Base64.DEFAULT);

        mPurchasingProductsData.add(mProductId);
        mPurchasingStatesData.add(purchaseState);
        mPurchasingItemsData.add(mItemName);
        mPurchasingReceiptsData.add(receiptBase64.getBytes());
        mPurchasingAdditionalData.add("");
    }

    /**
     * Ends the session: hides the wait dialog if polling had shown it again, sends the collected
     * results to the stored callback unless it is -1, then clears the lists and resets the session
     * fields so isBusy becomes false.
     */
    private void _closeSession()
    {
        if(mMode == Mode.Purchase && mIsWaitDialogWasVisible)
            AMTRoot.setWaitDialogVisible(false);

        // Listener exceptions are caught so the cleanup below still runs and the manager does not
        // stay busy.
        try
        {
            if(mFinishCallbackAddress != -1){
                if(mMode == Mode.Purchase)
                    mListener.onPurchaseFinish(
                            mPurchasingProductsData.toArray(new String[0]), mPurchasingStatesData.toArray(new PurchaseState[0]),
                            mPurchasingItemsData.toArray(new String[0]), mPurchasingReceiptsData.toArray(new byte[0][]),
                            mPurchasingAdditionalData.toArray(new String[0]), mFinishCallbackAddress);
                else if(mMode == Mode.GetProductInfo) {
                    // The Boolean list is unboxed by hand because toArray cannot produce a
                    // primitive boolean array.
                    boolean[] isOwned = new boolean[mProductsRequestedOwnedSubscriptions.size()];
                    for (int i = 0; i < mProductsRequestedOwnedSubscriptions.size(); i++)
                        isOwned[i] = mProductsRequestedOwnedSubscriptions.get(i);

                    mListener.onRequestProductInfoFinish(
                            mProductsRequestedSkus.toArray(new String[0]), mProductsRequestedTitles.toArray(new String[0]),
                            mProductsRequestedPrices.toArray(new String[0]), isOwned, mFinishCallbackAddress);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
        }

        mProductsRequestedSkus.clear();
        mProductsRequestedTitles.clear();
        mProductsRequestedPrices.clear();
        mPurchasingProductsData.clear();
        mPurchasingStatesData.clear();
        mPurchasingItemsData.clear();
        mPurchasingReceiptsData.clear();
        mPurchasingAdditionalData.clear();

        mFinishCallbackAddress = 0;
        mProductId = null;
        mItemName = null;
        mMode = Mode.None;
        mTransactionIdToCheckStatus = null;
        mIsWaitDialogWasVisible = false;
        mPaymentMethod = null;
    }

    @Override
    public boolean requestProductInfo(String[] productIds, String[] productTypes, long callback) {
        if(!_startSession(Mode.GetProductInfo, callback, null, null))
            return false;

        mProductInfos.clear();
        mProductsRequestedSkus.clear();
        mProductsRequestedTitles.clear();
        mProductsRequestedPrices.clear();
        mProductsRequestedOwnedSubscriptions.clear();

        if(!_requestAvailableItems(productIds, availableItems -> {
            for(Map.Entry<String, ProductInfo> ei : availableItems.entrySet()) {
                String itemId = ei.getKey();
                ProductInfo productInfo = ei.getValue();

                mProductInfos.put(itemId, productInfo);
                mProductsRequestedSkus.add(itemId);
                mProductsRequestedTitles.add(productInfo.title);
                // The whole-number price gets a space and a ruble suffix, so a price of 149 is
                // shown as 149 Руб; the owned flag is false because subscriptions are not
                // supported.
                mProductsRequestedPrices.add(productInfo.price.toString() + " Руб");
                mProductsRequestedOwnedSubscriptions.add(false);
            }

            _closeSession();
        })) {
            _closeSession();
        }

        return true;
    }

    /**
     * Joins the ids into one request string, so {a, b} becomes available_items|a,b, and hands the
     * listener a map of the products that parsed with a nonzero price. Returns false only if
     * building or sending throws right away, in which case the listener is never called.
     */
    public boolean _requestAvailableItems(String[] productIds, AvailableItemsListener listener) {
        try {
            final StringBuilder sb = new StringBuilder("available_items|");
            for (int i = 0; i < productIds.length; i++) {
                if (i > 0)
                    sb.append(",");

                sb.append(productIds[i]);
            }

            GSProtocolRequest.make("/proto_gs_api/yookassa/available_items", sb.toString(), (result, results, errorCode, errorDesc) -> {
                HashMap<String, ProductInfo> availableItems = new HashMap<>();
                if (result) {
                    try {
                        for (Map.Entry<String, Object> productEntry : results.entrySet()) {
                            String productId = productEntry.getKey();
                            Map<String, Object> productInfo = (Map<String, Object>) productEntry.getValue();

                            ProductInfo info = new ProductInfo();
                            try {
                                info.title = productInfo.get("title").toString();
                                // The price must be an integer string; a missing field or bad
                                // number skips that product, and a price of zero drops it too.
                                info.price = Integer.valueOf(productInfo.get("price").toString());

                                if (info.price == 0)
                                    continue;
                            } catch (Exception e) {
                                AMTActivity.log(TAG, "Fail to parse product info for " + (productId != null ? productId : "null"));

                                continue;
                            }

                            availableItems.put(productId, info);
                        }
                    } catch (Exception e) {
                        AMTActivity.log(TAG, "Fail to request available items! errorCode: " + errorCode + ", errorText: " + errorDesc);
                    }
                }
                else {
                    AMTActivity.log(TAG, "Fail to request available items! errorCode: " + errorCode + ", errorText: " + errorDesc);
                }

                // Called after every response, success or not, so callers can always close their
                // session here.
                listener.onItemsReceived(availableItems);
            });

            return true;
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Fail to request product info, exception occured: " + e.getLocalizedMessage());

            return false;
        }
    }

    @Override
    public boolean restorePurchases(long callback) {
        return false;
    }

    @Override
    public boolean startPurchase(String productId, String itemName, long callback) {
        if(!_startSession(Mode.Purchase, callback, productId, itemName))
            return false;

        return _startPurchaseImpl(productId, itemName, true);
    }

    /**
     * Launches the SDK tokenization screen for a product. If the product is not cached it is
     * fetched once and this method runs again with needUpdateInfo false, so a product the server
     * does not return fails rather than looping. Each failure records a CANCELED outcome and
     * closes the session; the return value is always true.
     */
    public boolean _startPurchaseImpl(String productId, String itemName, boolean needUpdateInfo) {
        try {
            ProductInfo info = mProductInfos.get(productId);
            if(info == null){
                // The fetch is tried only when needUpdateInfo is set; a failed send or a second
                // cache miss leads to the failure branch.
                if(!needUpdateInfo || !_requestAvailableItems(new String[]{productId}, availableItems -> {
                    mProductInfos.putAll(availableItems);
                    _startPurchaseImpl(productId, itemName, false);
                })) {
                    AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', info not found!");
                    mListener.onError(Yookassa_Error_InvalidParam, "Unknown product: " + productId);
                    _applyPurchase(false, "");
                    _closeSession();
                }

                return true;
            }

            // A null activity here throws inside the try and is reported as an unknown error by
            // the catch below.
            AMTActivity activity = AMTActivity.get();

            String shopId = mShopId;
            String sdkKey = mSdkKey;

            String title = info.title;
            String description = info.title;
            // When a game center player is logged in and both ids are non-empty, the device id and
            // player id joined by a pipe go to the SDK as the last PaymentParameters argument;
            // otherwise null is passed.
            String playerIdToForwardToYoomoney = null;
            if(activity.getGameCenter() != null && activity.getGameCenter().isLoggedIn()) {
                String deviceId = activity.getAppParams().deviceId;
                String accountId = activity.getGameCenter().getPlayerId();

                if(!deviceId.isEmpty() && !accountId.isEmpty())
                    playerIdToForwardToYoomoney = deviceId + "|" + accountId;
            }

            TestParameters testParameters;
            // Test mode swaps in the test credentials and adds a (TEST) marker to the title, while
            // the description keeps the plain title.
            if(mIsTest) {
                testParameters = new TestParameters(true, true);

                shopId = mShopIdTest;
                sdkKey = mSdkKeyTest;

                title += "(TEST)";
            }
            else
                testParameters = new TestParameters(true);

            // The whole-ruble price becomes the RUB amount; only SBP and bank card are offered,
            // and saving the payment method is off.
            PaymentParameters paymentParameters = new PaymentParameters(
                    new Amount(BigDecimal.valueOf(info.price), Currency.getInstance("RUB")),
                    title,
                    description,
                    sdkKey,
                    shopId,
                    SavePaymentMethod.OFF,
                    new HashSet<PaymentMethodType>(){{add(PaymentMethodType.SBP); add(PaymentMethodType.BANK_CARD);}},
                    null,
                    RETURN_URL,
                    null,
                    new GooglePayParameters(),
                    null,
                    playerIdToForwardToYoomoney
            );

            Intent intent = Checkout.createTokenizeIntent(
                    activity.getApplicationContext(),
                    paymentParameters,
                    testParameters
            );

            // The result comes back through onActivityResult under REQUEST_CODE_TOKENIZE.
            activity.startActivityForResult(intent, REQUEST_CODE_TOKENIZE);
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + e.getLocalizedMessage());
            mListener.onError(Yookassa_Error_Unknown, "Create token exception");
            _applyPurchase(false, "");
            _closeSession();
        }

        return true;
    }

    @Override
    public boolean startSubscribe(String productId, String oldProductId, String itemName, long callback) {
        return false;
    }

    @Override
    public boolean openSubscriptionSettings() {
        return false;
    }

    @Override
    public boolean collectForgotten(long callback) {
        return false;
    }

    @Override
    public boolean consumePurchase(String productId, String purchaseToken, long callback) {
        return false;
    }

    @Override
    public void onStart(AMTActivity activity) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_TOKENIZE && mMode == Mode.Purchase) {
            String token = "";
            PaymentMethodType paymentMethod = null;

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        TokenizationResult result = Checkout.createTokenizationResult(data);
                        token = result.getPaymentToken();
                        paymentMethod = result.getPaymentMethodType();
                    } catch (Exception e) {
                        AMTActivity.log(TAG, "Fail to get token from activity result! Exception: " + e.getLocalizedMessage());
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                AMTActivity.log(TAG, "Purchase result: Cancelled");
                // A user cancel is reported as an error and then still goes through
                // _initiatePayment, which rejects the empty token.
                mListener.onError(Yookassa_Cancelled_ByUser, "Product: " + (mProductId != null ? mProductId : "null"));
            }

            if (!_initiatePayment(token, paymentMethod)) {
                _applyPurchase(false, "");
                _closeSession();
            }
        } else if (requestCode == REQUEST_CODE_CONFIRM && mMode == Mode.Purchase) {
            if (resultCode == Activity.RESULT_OK) {
                AMTActivity.log(TAG, "Purchase result: Success");
                _startListenPaymentStatus();
            } else {
                if (resultCode == Activity.RESULT_CANCELED) {
                    AMTActivity.log(TAG, "Purchase result: Cancelled");
                    mListener.onError(Yookassa_Cancelled_ByUser, "Product: " + (mProductId != null ? mProductId : "null"));
                }

                _applyPurchase(false, "");
                _closeSession();
            }
        }
    }

    /**
     * Sends token, product id and test flag to the server, such as
     * token|T|product_id|gold|test|false, and handles the reply asynchronously. Returns false
     * without sending for an empty token or a broken session, so the caller closes the session;
     * after a true return the response callback closes it.
     */
    private boolean _initiatePayment(String token, PaymentMethodType paymentMethod) {
        if (token.isEmpty())
            return false;

        if (mMode != Mode.Purchase) {
            mListener.onError(Yookassa_Error_InitiatePayment_InvalidState, "");
            return false;
        }

        if (mProductId == null) {
            mListener.onError(Yookassa_Error_InitiatePayment_InvalidParam, "");
            return false;
        }

        if (mInitiatePaymentRequestQueue == -1)
            mInitiatePaymentRequestQueue = GSProtocolRequest.createQueue(3, false, 30, 1, false);

        // Stored before the request because the response callback picks the confirmation method
        // from it.
        mPaymentMethod = paymentMethod;

        final String path = "/proto_gs_api/yookassa/initiate_payment";
        String requestStr = "token|" + token;
        requestStr += "|product_id|" + mProductId;
        requestStr += "|test|" + mIsTest;

        GSProtocolRequest.make(path, requestStr, (result, results, errorCode, errorDesc) -> {
            try {
                if (result) {
                    String resultStatus = results.get("status").toString();
                    AMTActivity.log(TAG, "initiate_purchase finished with status " + resultStatus);
                    // Only a pending payment whose confirmation view opened keeps the session
                    // alive; pending with a view that failed to open falls through to the failure
                    // exit below.
                    if (resultStatus.equals("pending")) {
                        String urlConfBase64 = results.get("confirmation_url_base64").toString();
                        // The confirmation URL arrives in URL-safe Base64 and is decoded as UTF-8.
                        byte[] confirmationBytes = Base64.decode(urlConfBase64, Base64.URL_SAFE);
                        String confirmationUrl = new String(confirmationBytes, StandardCharsets.UTF_8);
                        if (_openConfirmationView(confirmationUrl)) {
                            // Polling started by the confirmation step does nothing while this id
                            // is null.
                            mTransactionIdToCheckStatus = results.get("transaction_id").toString();

                            return;
                        }
                    }
                    //Already paid
                    else if (resultStatus.equals("succeeded")) {
                        // A payment that already succeeded on the server completes at once with
                        // the transaction id as receipt.
                        String transactionId = results.get("transaction_id").toString();
                        _applyPurchase(true, transactionId);
                        _closeSession();

                        return;
                    }
                    else if (resultStatus.equals("canceled")) {
                        // Cancellation details are only logged; an unknown status string reports
                        // no error but still reaches the failure exit.
                        String cancelDetailsBase64 = results.get("cancellation_details").toString();
                        byte[] cancelDetailsBytes = Base64.decode(cancelDetailsBase64, Base64.DEFAULT);
                        String cancelDetails = new String(cancelDetailsBytes, StandardCharsets.UTF_8);
                        AMTActivity.log(TAG, "cancellationDetails: " + cancelDetails);

                        mListener.onError(Yookassa_Error_InitiatePayment_API, "");
                    }
                } else {
                    AMTActivity.log(TAG, "initiate_purchase request failed! Error code: " + errorCode + ", error text: " + errorDesc);
                    mListener.onError(Yookassa_Error_InitiatePayment_NetworkError, "Error Code: " + errorCode);
                }
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to parse payment response: " + e.getLocalizedMessage());
                mListener.onError(Yookassa_Error_Unknown, "initiate_payment exception");
            }

            // Shared failure exit for every branch that did not return above.
            _applyPurchase(false, "");
            _closeSession();
        });

        return true;
    }

    /**
     * Launches the confirmation step and reports whether it was launched, after hiding the wait
     * dialog and noting its earlier state. Bank card opens a WebView over the main layout on the
     * UI thread; SBP and SBERBANK use the SDK confirmation screen, whose result returns under
     * REQUEST_CODE_CONFIRM; any other method is rejected.
     */
    boolean _openConfirmationView(String url) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            mListener.onError(Yookassa_Error_Confirmation_InvalidState, "");
            return false;
        }

        if (url.isEmpty()) {
            mListener.onError(Yookassa_Error_Confirmation_InvalidParam, "");
            AMTActivity.log(TAG, "Fail to open confirmation view, url is empty!");
            return false;
        }

        // Noted so _startListenPaymentStatus can show the dialog again while polling and
        // _closeSession can hide it.
        mIsWaitDialogWasVisible = activity.isWaitDialogVisible();
        if(mIsWaitDialogWasVisible)
            AMTRoot.setWaitDialogVisible(false);

        if (mPaymentMethod == PaymentMethodType.BANK_CARD) {
            // This block can run after the method has returned, so its failure path closes the
            // session itself.
            activity.runOnUiThread(() -> {
                try {
                    RelativeLayout mainLayout = activity.getMainLayout();

                    mConfirmationWebView = new WebView(activity);

                    WebSettings webSettings = mConfirmationWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    mConfirmationWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Reaching the return address closes the view and starts polling;
                            // other URLs load normally inside the view.
                            if (url.contains(RETURN_URL)) {
                                _closeConfirmationView(true);
                                return true;
                            }
                            return false;
                        }

                    });

                    // Added as the last child so it draws above the rest, using the main layout's
                    // own params.
                    mainLayout.addView(mConfirmationWebView, mainLayout.getChildCount(), mainLayout.getLayoutParams());
                    mConfirmationWebView.loadUrl(url);
                } catch (Exception e) {
                    AMTActivity.log(TAG, "Fail to open confirmation url in web view! Exception: " + e.getLocalizedMessage());
                    mListener.onError(Yookassa_Error_Unknown, "openConfirmationView exception");

                    _applyPurchase(false, "");
                    _closeSession();
                }
            });
        }
        else if(mPaymentMethod == PaymentMethodType.SBP || mPaymentMethod == PaymentMethodType.SBERBANK){
            TestParameters testParameters = new TestParameters(true);

            Intent intent = Checkout.createConfirmationIntent(
                    activity.getApplicationContext(),
                    url,
                    mPaymentMethod,
                    mSdkKey,
                    mShopId,
                    ColorScheme.getDefaultScheme(),
                    testParameters
            );

            // The result comes back through onActivityResult under REQUEST_CODE_CONFIRM.
            activity.startActivityForResult(intent, REQUEST_CODE_CONFIRM);
        }
        else {
            AMTActivity.log(TAG, "Unhandled payment method: " + mPaymentMethod);
            mListener.onError(Yookassa_Error_InvalidParam, "Unhandled payment method: " + mPaymentMethod);
            return false;
        }

        return true;
    }

    /**
     * Removes the web view, then starts polling or fails the purchase. It returns early if the
     * activity or view is already gone, so a second call does nothing; the session is touched only
     * while a purchase is open.
     */
    private void _closeConfirmationView(boolean isContinued) {
        AMTActivity.log(TAG, "Closing confirmation view with continue status " + isContinued);
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        if (mConfirmationWebView == null)
            return;

        if (mConfirmationWebView.getParent() != null) {
            RelativeLayout mainLayout = activity.getMainLayout();
            mainLayout.removeView(mConfirmationWebView);
        }

        mConfirmationWebView = null;

        if(mMode == Mode.Purchase) {
            if (isContinued) {
                _startListenPaymentStatus();
            } else {
                _applyPurchase(false, "");
                _closeSession();
            }
        }
    }

    @Override
    public boolean processBackButtonPresssed() {
        if(mConfirmationWebView != null){
            mListener.onError(Yookassa_Cancelled_ByUser, "Break confirmation view");
            _closeConfirmationView(false);

            return true;
        }

        return false;
    }

    /**
     * Polls the server with transaction_id|id. Until the server says the payment exists, each run
     * posts the next one so runs start about 3 seconds apart; once it exists, is_valid decides
     * PURCHASED or CANCELED, and a failed request or bad reply fails the purchase. Each final
     * outcome clears the checker so a later purchase can poll again.
     */
    void _startListenPaymentStatus(){
        // Blocks a second polling loop and any start before initiate_payment stored the id.
        if(mPaymentStatusChecker != null || mTransactionIdToCheckStatus == null)
            return;

        // The no-argument Handler binds to the calling thread's Looper, so delayed runs are posted
        // there.
        mPaymentStatusCheckerHandler = new android.os.Handler();
        mPaymentStatusChecker = new Runnable()
        {
            @Override
            public void run() {
                final long runTime = SystemClock.uptimeMillis();
                final String path = "/proto_gs_api/yookassa/payment_status";
                final String requestStr = "transaction_id|" + mTransactionIdToCheckStatus;

                AMTActivity.log(TAG, "Start check_purchase!");
                GSProtocolRequest.make(path, requestStr, (result, results, errorCode, errorDesc) -> {
                    try {
                        if (result) {
                            // A missing exist or is_valid value unboxes null and throws, which the
                            // catch reports as an unknown error.
                            Boolean resultStatus = (Boolean)results.get("exist");
                            AMTActivity.log(TAG, "payment_status finished with status " + resultStatus);
                            if(resultStatus){
                                Boolean isValid = (Boolean)results.get("is_valid");
                                AMTActivity.log(TAG, "payment is valid: " + isValid);

                                if(!isValid){
                                    Object cancelDetailsBase64Obj = results.get("cancellation_details");
                                    if(cancelDetailsBase64Obj != null){
                                        String cancelDetailsBase64 = cancelDetailsBase64Obj.toString();
                                        byte[] cancelDetailsBytes = Base64.decode(cancelDetailsBase64, Base64.DEFAULT);
                                        String cancelDetails = new String(cancelDetailsBytes, StandardCharsets.UTF_8);
                                        AMTActivity.log(TAG, "Payment failed, cancellationDetails: " + cancelDetails);
                                    }

                                    mListener.onError(Yookassa_Error_ValidateStatus_PaymentError, "");
                                }

                                // Receipt is the transaction id only when the payment is valid.
                                _applyPurchase(isValid, mTransactionIdToCheckStatus);
                                _closeSession();

                                mPaymentStatusCheckerHandler = null;
                                mPaymentStatusChecker = null;

                                return;
                            }
                            else {
                                // The wait subtracts the request's own time from 3000 ms: a 1200
                                // ms round trip waits 1800 ms more, and a request slower than 3 s
                                // runs again at once.
                                long duration = 3000 - (SystemClock.uptimeMillis() - runTime);
                                duration = Math.max(duration, 0);
                                mPaymentStatusCheckerHandler.postDelayed(mPaymentStatusChecker, duration);

                                return;
                            }
                        } else {
                            AMTActivity.log(TAG, "payment_status request failed! Error code: " + errorCode + ", error text: " + errorDesc);
                            mListener.onError(Yookassa_Error_ValidateStatus_NetworkError, "Error code: " + errorCode);
                        }
                    } catch (Exception e) {
                        AMTActivity.log(TAG, "payment_status failed with exception: " + e.getLocalizedMessage());
                        mListener.onError(Yookassa_Error_Unknown, "payment_status exception");
                    }

                    // Reached after a request error or exception; the id is passed, but a failed
                    // purchase still gets an empty receipt.
                    _applyPurchase(false, mTransactionIdToCheckStatus);
                    _closeSession();

                    mPaymentStatusCheckerHandler = null;
                    mPaymentStatusChecker = null;
                });
            }
        };

        // The first check runs at once; only later checks are delayed.
        mPaymentStatusChecker.run();

        // Shows again the wait dialog that confirmation hid; _closeSession hides it when the
        // session ends.
        if(mIsWaitDialogWasVisible)
            AMTRoot.setWaitDialogVisible(true);
    }

    /**
     * Receives a map from product id to info for the products that parsed with a nonzero price.
     */
    interface AvailableItemsListener {
        void onItemsReceived(HashMap<String, ProductInfo> items);
    }

    /**
     * Title from the server and whole-ruble price, used both for display strings and for the
     * payment amount.
     */
    static class ProductInfo {
        String title;
        Integer price;
    }
}
