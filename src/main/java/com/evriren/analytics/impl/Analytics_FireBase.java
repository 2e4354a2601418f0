/*
 * Sends events, purchases and user properties to Firebase Analytics. init creates the Firebase
 * instance, applies consent read back from AnalyticsCenter when consent is required, and logs a
 * start event; every other method does nothing while that instance is null. Event parameters
 * arrive as one pipe-delimited string of alternating keys and values. logEvent unpacks that string
 * into a Bundle, and logPurchase builds one and passes it to logEvent.
 */
package com.evriren.analytics.impl;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.analytics.AnalyticsCenter;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.IConsent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class Analytics_FireBase extends Analytics_empty
{
    private final String TAG = "Analytics_FireBase";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public Type getType() {
        return Type.Firebase;
    }

    @Override
    public void init() {
        try {
            AMTActivity activity = AMTActivity.get();
            if (activity == null) {
                AMTActivity.log(TAG, "ERROR: AMTActivity is NULL in init().");
                return;
            }
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            // set all consent fields in one call
            AnalyticsCenter mgr = activity.getAnalyticsCenter();
            // The flag is passed as its ordinal because getConsentFlagValue converts an int back
            // into a ConsentFlag. When consent is not required, setConsent is never called.
            if (mgr != null && mgr.getConsentFlagValue(IConsent.ConsentFlag.IsConsentRequired.ordinal())) {
                Set<String> vendorIds = mgr.getConsentEnabledVendorIds();

                // Analytics storage follows one specific vendor id, and the three ad-related
                // consent types all follow the "google" vendor id.
                FirebaseAnalytics.ConsentStatus analyticsStatus = (vendorIds.contains("c:googleana-4TXnJigR") ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
                FirebaseAnalytics.ConsentStatus adStatus = (vendorIds.contains("google") ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, analyticsStatus);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, adStatus);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, adStatus);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, adStatus);

                mFirebaseAnalytics.setConsent(consentMap);
            }

            // Empty params give an empty Bundle, so the start event carries no parameters.
            logEvent("game_start_java", "");
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }

    @Override
    public void logEvent(String event_name, String event_params_str) {
        try {
            if (mFirebaseAnalytics != null) {
                Bundle data_bundle = new Bundle();

                if ((event_params_str != null) && (event_params_str.length() > 0)) {
                    final String param_delimiter = "\\|";
			        // The -1 limit keeps trailing empty strings, so "step|" still yields a key
			        // with an empty value.
			        final String[] params = event_params_str.split(param_delimiter, -1);
				    // Elements pair up as key, value, and an odd count drops the last one. For
				    // example, "a|1|b" splits into three parts and makes one pair, and "b" is
				    // ignored.
				    int params_count = params.length / 2;
                    for (int i = 0; i < params_count; i++) {
                        data_bundle.putString(params[i*2], params[i*2+1]);
                    }
                }

                mFirebaseAnalytics.logEvent(event_name, data_bundle);
                // group and step are read back only for the log line and default to empty when
                // absent.
                String group = data_bundle.getString("group", "");
                String step = data_bundle.getString("step", "");
                AMTActivity.log(TAG, "--- Analytics log event: " +event_name + ", group:" + group + ", step: " + step);
            } else {
                AMTActivity.log(TAG, "ERROR: mFirebaseAnalytics is null in logFirebaseEvent().");
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void logPurchase(String event_name, String social_token, double amount, String app_currency, String amtPurchaseData) {
        // Builds the pipe-delimited form that logEvent parses; extra elements from amtPurchaseData
        // are paired in the same key, value order after the first three pairs.
        String params = "product_id" + "|" + social_token +
                "|" + "usd_amount" + "|" + amount +
                "|" + "transaction_id" + "|" + app_currency;
        if (amtPurchaseData != null && !amtPurchaseData.isEmpty()) {
            params += "|" + amtPurchaseData;
        }
        logEvent(event_name, params);
        AMTActivity.log(TAG, "Firebase log purchase event: " + event_name + ", for product id: " + social_token + " and price " + amount);
    }

    @Override
    public void setCustomParam(String key, String value) {
        try {
            if (mFirebaseAnalytics != null) {
                // amt_account_id is also stored as a user property, since setUserProperty runs for
                // every key.
                if (key.equals("amt_account_id")) {
                    mFirebaseAnalytics.setUserId(value);
                }
                mFirebaseAnalytics.setUserProperty(key, value);
            }
        } catch(Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }
}
