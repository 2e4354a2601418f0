/*
 * Connects the MRGS SDK and its AppsFlyer module to the shared analytics layer. The constructor
 * configures both, registers an AppsFlyer conversion listener and only then starts the service
 * with these params and modules. Conversion and attribution results go to
 * AnalyticsCenter.onConversionData, each preceded by the current AppsFlyer id. Purchases are
 * recorded from a three-part encoded receipt. The only custom param acted on sets the MRGS user
 * id.
 */
package com.evriren.analytics.impl;

import android.content.Context;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.analytics.IAnalytics;

import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.tracker.MRGSTracker;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Analytics_MRGS extends Analytics_empty
{
    private final String TAG = "Analytics_MRGS";

    public Analytics_MRGS(String token, String secret, String appsFlyerKey, String appsFlyerOneLink, boolean debugLog) {
        AMTActivity activity = AMTActivity.get();
        Context context = activity.getApplicationContext();

        MRGServiceParams mrgsParams = MRGServiceParams.init(token, secret, MRGSPlatform.ANDROID);
        mrgsParams.setDebuggable(debugLog);

        List<MRGSModuleParams> modules = new ArrayList<>();
        MRGSAppsFlyerParams afParams = MRGSAppsFlyerParams.init(appsFlyerKey);
        afParams.setDebuggable(debugLog);
        // A null or empty OneLink is left unset.
        if (appsFlyerOneLink != null && !appsFlyerOneLink.isEmpty()){
            afParams.setAppInviteOneLink(appsFlyerOneLink);
        }
        modules.add(afParams);

        MRGSAnalytics.getInstance().getAppsFlyer().setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(String conversionData) {
                AMTActivity activity = AMTActivity.get();
                if (activity == null || activity.getAnalyticsCenter() == null)
                    return;

                try {
                    // The AppsFlyer id is sent first on every successful conversion, so
                    // AnalyticsCenter receives it before the conversion data.
                    activity.getAnalyticsCenter().onConversionData(IAnalytics.ConversionDataType.AFAppsFlyerID, MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());

                    IAnalytics.ConversionDataType type = IAnalytics.ConversionDataType.AFConversion;
                    JSONObject conversion_data_JSON = new JSONObject(conversionData);
                    // Only an af_status of exactly "Organic" marks the data organic; a missing
                    // field or any other value keeps AFConversion. The raw JSON string is
                    // forwarded unchanged either way.
                    if (conversion_data_JSON.has("af_status")) {
                        String afStatus = conversion_data_JSON.get("af_status").toString();
                        if (afStatus.equals("Organic")) {
                            type = IAnalytics.ConversionDataType.AFOrganic;
                        }
                    }

                    activity.getAnalyticsCenter().onConversionData(type, conversionData);
                } catch (Exception e) {
                    AMTActivity.log(TAG, "Fail to process AF conversion data! Exception: " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onAppOpenAttribution(String attribution) {
                AMTActivity activity = AMTActivity.get();
                if (activity == null || activity.getAnalyticsCenter() == null)
                    return;

                activity.getAnalyticsCenter().onConversionData(IAnalytics.ConversionDataType.AFAppsFlyerID, MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
                activity.getAnalyticsCenter().onConversionData(IAnalytics.ConversionDataType.AFAttribution, attribution);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                // Failures are only logged, and nothing reaches AnalyticsCenter.
                AMTActivity.log(TAG, "Fail to process AF conversion data! Error: " + errorMessage);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                AMTActivity.log(TAG, "Fail to process AF attribution data! Error: " + errorMessage);
            }
        });

        MRGService.service(context, mrgsParams, modules);
    }

    @Override
    public Type getType() {
        return Type.MRGS;
    }

    @Override
    public void logEvent(String event_name, String event_params) {
        try {
            // Only the event name is tracked; event_params appears only in the log line.
            MRGSTracker.trackEvent(event_name, null);
            AMTActivity.log(TAG, "--- Analytics log event: " + event_name +", params: " + event_params);
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }

    @Override
    public void logPurchase(String event_name, String social_token, double amount, String app_currency, String amtPurchaseData) {
        try {
            // amtPurchaseData must be exactly three Base64 parts separated by pipes, in the order
            // signature, purchase data, SKU details. The -1 limit keeps empty parts, so a trailing
            // pipe counts toward the length. A null value throws and is logged by the catch.
            String[] purchaseParams = amtPurchaseData.split("\\|", -1);
            if (purchaseParams.length != 3) {
                AMTActivity.log(TAG, "MRGS log purchase failed, wrong params count: " + purchaseParams.length);
                return;
            }

            String signature = new String(Base64.decode(purchaseParams[0], Base64.DEFAULT), StandardCharsets.UTF_8);
            String purchaseData = new String(Base64.decode(purchaseParams[1], Base64.DEFAULT), StandardCharsets.UTF_8);
            String skuDetailJson = new String(Base64.decode(purchaseParams[2], Base64.DEFAULT), StandardCharsets.UTF_8);

            // Both decoded parts must be valid JSON, otherwise the catch logs and nothing is
            // recorded. Only receipts with a purchaseTime and an "inapp" SKU type are age-checked,
            // and a SKU JSON without a type throws.
            JSONObject purchaseJson = new JSONObject(purchaseData);
            JSONObject skuJson = new JSONObject(skuDetailJson);

            // ignore in-app receipts older than two days
            if (purchaseJson.has("purchaseTime") && skuJson.getString("type").equals("inapp")) {
                long purchaseTime = purchaseJson.getLong("purchaseTime");
                // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, which fits in an int. A receipt from
                // three days ago gives a difference of 259,200,000, which exceeds it, so the
                // receipt is logged and skipped.
                if ((System.currentTimeMillis() - purchaseTime) > 2 * 24 * 60 * 60 * 1000) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date purchaseDate = new Date(purchaseTime);
                    AMTActivity.log(TAG, "Ignore old receipt. Current time: " + dateFormat.format(new Date()) + ", but purchase time: " + dateFormat.format(purchaseDate));
                    return;
                }
            }

            // Arguments go in SKU, purchase, signature order, which differs from their order in
            // amtPurchaseData.
            MRGSPurchaseEvent mrgsPurchase = MRGSPurchaseEvent.google(skuDetailJson, purchaseData, signature);
            MRGSMetrics.addPurchase(mrgsPurchase);
            AMTActivity.log(TAG, "MRGS log purchase event: " + event_name + ", for product id: " + social_token + " and price " + amount);

        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e);
        }
    }

    @Override
    public void setCustomParam(String key, String value) {
        try {
            // Any other key is ignored.
            if (key.equals("amt_account_id")) {
                MRGSUsers.getInstance().setUserId(value);
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }
}
