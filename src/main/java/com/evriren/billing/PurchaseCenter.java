/*
 * Forwards purchase requests and activity lifecycle events to a swappable billing backend obtained
 * from the activity, and does nothing when no backend is set. As the backend's CompleteListener,
 * it receives results and posts them to the game thread through AMTRoot, passing along each
 * request's finishCallbackAddress unchanged. The initialization callback runs immediately if no
 * backend is available, otherwise once when the backend reports completion. changeAPI swaps
 * backends, destroying the old one and replaying the current lifecycle state on the new one.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter implements PurchaseCenter_impl_base.CompleteListener {
    protected static final String TAG = "amt_Bil";

    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private PurchaseCenter_impl_base mPurchaseObserver = null;
    /**
     * Held until onInitializationComplete, which runs it and then clears it so it fires at most
     * once.
     */
    private Runnable mInitializationFinishCallback = null;

    public PurchaseCenter(Runnable givenInitializationFinishCallback) {
        boolean initializationFinishCallbackUsed = false;

        AMTActivity activity = AMTActivity.get();
        PurchaseCenter_impl_base impl = activity != null ? activity.getPurchaseObserverImpl(PurchaseCenter_impl_base.API.DEFAULT) : null;
        if (impl != null) {
            // Stored before setImpl because the backend's init receives this listener and could
            // report completion during that call.
            mInitializationFinishCallback = givenInitializationFinishCallback;
            initializationFinishCallbackUsed = true;
            setImpl(impl);
        } else {
            mPurchaseObserver = null;
        }

        // With no backend there is nothing to wait for, so the callback runs synchronously in the
        // constructor.
        if (!initializationFinishCallbackUsed && givenInitializationFinishCallback != null) {
            givenInitializationFinishCallback.run();
        }
    }

    /**
     * The previous backend is destroyed even when impl is null, which leaves no backend and
     * returns false; the start and resume events are replayed so a backend installed mid-session
     * matches the activity's state.
     */
    private boolean setImpl(PurchaseCenter_impl_base impl) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.destroy();
        }
        mPurchaseObserver = impl;

        if (mPurchaseObserver == null) {
            return false;
        }

        mPurchaseObserver.init(this);

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            if (activity.isStarted()) {
                mPurchaseObserver.onStart(activity);
            }
            if (activity.isActivated()) {
                mPurchaseObserver.onResume();
            }
        }
        return true;
    }

    /**
     * Maps 0 to DEFAULT and 1 to YOOKASSA and rejects anything else; e.g. changeAPI(1) while
     * DEFAULT is active fetches the YOOKASSA backend, and asking for the active API returns false
     * without changes.
     */
    public boolean changeAPI(int api) {
        PurchaseCenter_impl_base.API requestedApi = PurchaseCenter_impl_base.API.NUM;
        if (api == 0) {
            requestedApi = PurchaseCenter_impl_base.API.DEFAULT;
        } else if (api == 1) {
            requestedApi = PurchaseCenter_impl_base.API.YOOKASSA;
        }

        if (requestedApi == PurchaseCenter_impl_base.API.NUM) {
            return false;
        }

        if (mPurchaseObserver != null && mPurchaseObserver.getAPI() == requestedApi) {
            return false;
        }

        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return false;
        }

        return setImpl(activity.getPurchaseObserverImpl(requestedApi));
    }

    public boolean setTestMode(boolean flag) {
        // Test mode can only be changed in home builds; otherwise it reports false.
        if (!AMTActivity.isHomeBuild()) {
            return false;
        }

        if (mPurchaseObserver == null) {
            return false;
        }

        return mPurchaseObserver.setTestMode(flag);
    }

    public void destroy() {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.destroy();
        }
    }

    public void onStart(AMTActivity activity) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.onStart(activity);
        }
    }

    public void onStop() {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.onStop();
        }
    }

    public void onResume() {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.onResume();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a non-cancelable warning dialog whose OK button has no listener, so pressing it only
     * dismisses the dialog.
     */
    public static Dialog createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
        builder.setTitle(titleId);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * finishCallbackAddress is never read here; it returns unchanged in the matching result
     * callback to AMTRoot.
     */
    public void requestProductInfo(String[] productSkus, String[] productTypes, long finishCallbackAddress) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.requestProductInfo(productSkus, productTypes, finishCallbackAddress);
        }
    }

    public void startPurchase(String productId, String purchaseType, long finishCallbackAddress) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.startPurchase(productId, purchaseType, finishCallbackAddress);
        }
    }

    public void consumePurchase(String productId, String productName, long finishCallbackAddress) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.consumePurchase(productId, productName, finishCallbackAddress);
        }
    }

    public void restorePurchases(long finishCallbackAddress) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.restorePurchases(finishCallbackAddress);
        }
    }

    public void startSubscribe(String productId, String productName, String productTag, long finishCallbackAddress) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.startSubscribe(productId, productName, productTag, finishCallbackAddress);
        }
    }

    public void collectForgotten(long finishCallbackAddress) {
        if (mPurchaseObserver != null) {
            mPurchaseObserver.collectForgotten(finishCallbackAddress);
        }
    }

    @Override
    public void onInitializationComplete() {
        if (mInitializationFinishCallback != null) {
            mInitializationFinishCallback.run();
            mInitializationFinishCallback = null;
        }
    }

    @Override
    public void onError(int error, String additionalInfo) {
        // Only logged; no result callback is posted, so nothing here notifies AMTRoot about the
        // failed request.
        String errorMessage = "--- --- --- Purchase error: " + error;
        if (additionalInfo != null) {
            errorMessage += ". Additional info: " + additionalInfo;
        }
        AMTActivity.log(TAG, errorMessage);
    }

    @Override
    public void onRequestProductInfoFinish(String[] products, String[] productTitles, String[] prices, boolean[] productOwnedSubscription, long finishCallbackAddress) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            // Results are handed to the game thread and are dropped when no activity exists.
            activity.runInGameThread(() -> AMTRoot.onPurchaseRequestProductInfoFinish(products, productTitles, prices, productOwnedSubscription, finishCallbackAddress));
        }
    }

    @Override
    public void onPurchaseFinish(String[] products, PurchaseCenter_impl_base.PurchaseState[] states, String[] itemsData, byte[][] receipts, String[] additionalData, long finishCallbackAddress) {
        // Converts states to ints: PURCHASED becomes 1, RESTORED becomes 2, and any other state
        // becomes 0, so [PURCHASED, RESTORED] yields [1, 2].
        int[] statesI = new int[states.length];
        for (int a = 0; a < states.length; ++a) {
            statesI[a] = states[a] == PurchaseCenter_impl_base.PurchaseState.PURCHASED ? 1 : (states[a] == PurchaseCenter_impl_base.PurchaseState.RESTORED ? 2 : 0);
        }

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(() -> AMTRoot.onPurchaseFinish(products, statesI, itemsData, receipts, additionalData, finishCallbackAddress));
        }
    }

    @Override
    public void onPurchaseConsumed(String product, boolean success, String errorStr, long finishCallbackAddress) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(() -> AMTRoot.onPurchaseConsumed(product, success, errorStr, finishCallbackAddress));
        }
    }

    @Override
    public boolean hasError() {
        // Always reports no error.
        return false;
    }

    /**
     * This and the next three queries report false when no backend is set.
     */
    public boolean isSubscriptionSupported() {
        if (mPurchaseObserver == null) {
            return false;
        }

        return mPurchaseObserver.isSubscriptionSupported();
    }

    public boolean isSubscriptionUpdateSupported() {
        if (mPurchaseObserver == null) {
            return false;
        }

        return mPurchaseObserver.isSubscriptionUpdateSupported();
    }

    public boolean openSubscriptionSettings() {
        if (mPurchaseObserver == null) {
            return false;
        }

        return mPurchaseObserver.openSubscriptionSettings();
    }

    /**
     * Returns the backend's answer, or false with no backend, so the press is reported as not
     * handled.
     */
    public boolean processBackButtonPresssed() {
        if (mPurchaseObserver == null) {
            return false;
        }

        return mPurchaseObserver.processBackButtonPresssed();
    }
}
