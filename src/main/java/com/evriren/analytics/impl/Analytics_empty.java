/*
 * No-op IAnalytics base that the implementations extend, overriding only what they support; its
 * getType returns Num, which AnalyticsCenter matches for out-of-range type ids.
 */
package com.evriren.analytics.impl;

import com.evriren.analytics.IAnalytics;

public class Analytics_empty implements IAnalytics
{
    public Type getType() {
        return Type.Num;
    }

    public void init() { }
    public void onResume() { }
    public void onPause() { }
    public void logEvent(String event_name, String event_params) { }
    public void logPurchase(String event_name, String social_token, double amount, String app_currency, String amtPurchaseData) { }
    public void setCustomParam(String key, String value) { }
}
