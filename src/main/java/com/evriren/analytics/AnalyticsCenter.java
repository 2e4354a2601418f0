/*
 * Routes analytics, crash-report and consent calls from the rest of the app to implementations
 * supplied by AMTActivity. init sets up crash reporting first, then consent, and only after
 * consent finishes does it fetch and initialize the analytics implementations and run the caller's
 * callback. Until then the analytics array is empty and every per-service call does nothing.
 * Event, purchase and custom-param calls pick one implementation by a numeric type id. Conversion
 * data goes to a native callback on the game thread, or is buffered per type until that callback's
 * address is set.
 */
package com.evriren.analytics;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnalyticsCenter
{
    private final String TAG = "AnalyticsCenter";

    /**
     * Starts empty so the lifecycle and logging loops do nothing before _initServices runs.
     */
    private IAnalytics[] mAnalyticsImpls = new IAnalytics[0];
    private ICrashlytics mCrashlyticsImpl = null;
    private IConsent mConsentImpl = null;

    public void init(Runnable func) {
        try {
            AMTActivity activity = AMTActivity.get();
            if (activity == null)
                 return;

            // initialize Crashlytics
            mCrashlyticsImpl = activity.getCrashlyticsImpl();
            if (mCrashlyticsImpl != null) {
                mCrashlyticsImpl.init();
            }

            // initialize Consent
            mConsentImpl = activity.getConsentImpl();
            if (mConsentImpl != null) {
                // Analytics setup and func are deferred into the consent callback, so both wait
                // for consent initialization to complete.
                mConsentImpl.init(() -> {
                    _initServices();
                    func.run();
                });
            } else {
                _initServices();
                func.run();
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e);
            // func still runs on failure, so the caller's startup continues without analytics.
            func.run();
        }
    }

    private void _initServices() {
        AMTActivity activity = AMTActivity.get();
        // initialize Analytics
        IAnalytics[] analytics_impls = activity.getAnalyticsImpls();
        // A null array from the activity keeps the current one, which is initially empty.
        if (analytics_impls != null) {
            mAnalyticsImpls = analytics_impls;
        }
        for (IAnalytics analytics : mAnalyticsImpls) {
            analytics.init();
        }
    }

    public void destroy() {
        if (mConsentImpl != null)
            mConsentImpl.destroy();
    }

    public void onResume() {
        for (IAnalytics analytics : mAnalyticsImpls) {
            analytics.onResume();
        }
    }

    public void onPause() {
        for (IAnalytics analytics : mAnalyticsImpls) {
            analytics.onPause();
        }
    }

    public void logEvent(int typeId, String event_name, String event_params) {
        // An id outside 0 to 4 becomes Type.Num, which matches only an implementation whose
        // getType returns Num; with no match the event is dropped.
        IAnalytics.Type type = IAnalytics.Type.fromInt(typeId);
        IAnalytics analytics = _getImplByType(type);
        if (analytics == null)
            return;

        analytics.logEvent(event_name, event_params);
    }

    public void logPurchase(int typeId, String event_name, String social_token, double amount, String app_currency, String amtPurchaseData) {
        IAnalytics.Type type = IAnalytics.Type.fromInt(typeId);
        IAnalytics analytics = _getImplByType(type);
        if (analytics == null)
            return;

        analytics.logPurchase(event_name, social_token, amount, app_currency, amtPurchaseData);
    }

    public void setCustomParam(int typeId, String key, String value) {
        IAnalytics.Type type = IAnalytics.Type.fromInt(typeId);
        IAnalytics analytics = _getImplByType(type);
        if (analytics == null)
            return;

        analytics.setCustomParam(key, value);
    }

    IAnalytics _getImplByType(IAnalytics.Type type) {
        for (IAnalytics analytics : mAnalyticsImpls) {
            // Returns the first implementation of the given type, so a second one of the same type
            // is never reached.
            if (analytics.getType() == type)
                return analytics;
        }
        return null;
    }

    public void setCrashlyticsParams(String params) {
        try {
            if (mCrashlyticsImpl != null)
                mCrashlyticsImpl.setParams(params);
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e);
        }
    }

    public void logCrashlyticsMessage(String message) {
        try {
            if (mCrashlyticsImpl != null)
                mCrashlyticsImpl.logMessage(message);
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e);
        }
    }

    // calls IConsent interface methods
    public boolean consentShowPreferences() {
        if (mConsentImpl != null)
            return mConsentImpl.showPreferences();
        return false;
    }

    public boolean getConsentFlagValue(int flagId) {
        if (mConsentImpl != null) {
            // flagId is a ConsentFlag ordinal, as Analytics_FireBase passes it.
            IConsent.ConsentFlag flag = IConsent.ConsentFlag.fromInt(flagId);
            return mConsentImpl.getFlagValue(flag);
        }
        return false;
    }

    public Set<String> getConsentEnabledVendorIds() {
        if (mConsentImpl != null)
            return mConsentImpl.getEnabledVendorIds();

        return Collections.emptySet();
    }

    // ------------- Conversion Data ------------------------

    // native callback that receives conversion data from Java
    private long mConversionDataCallbackAddress = 0;
    // this is used, when onConverionData occures from Java before native code calls setConversionDataCallback
    private final HashMap<IAnalytics.ConversionDataType, String> mStoredConversionData = new HashMap<>();

    /**
     * A zero address means no callback. Any nonzero address flushes the buffered data through
     * onConversionData, which now dispatches instead of storing, and then empties the buffer.
     */
    public void setConversionDataCallback(long callbackAddress) {
        mConversionDataCallbackAddress = callbackAddress;
        if (mConversionDataCallbackAddress != 0) {
            // redirect data that we stored earlyer
            for (Map.Entry<IAnalytics.ConversionDataType, String> entry: mStoredConversionData.entrySet()) {
                onConversionData(entry.getKey(), entry.getValue());
            }
            mStoredConversionData.clear();
        }
    }

    public void onConversionData(IAnalytics.ConversionDataType type, String data) {
        // The buffer keeps one value per type, so a second report of the same type before the
        // callback is set replaces the first.
        if (mConversionDataCallbackAddress != 0) {
            final AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                // The lambda reads the address field when it runs on the game thread and passes it
                // to native code with the type's ordinal.
                activity.runInGameThread(() -> AMTRoot.onAnalyticsConversionData(type.ordinal(), data, mConversionDataCallbackAddress));
            }
        } else {
            // in case native code doesn't call setConversionDataCallback in time
            // we store the data and send it later, when code will be initialized
            mStoredConversionData.put(type, data);
        }
    }
}
