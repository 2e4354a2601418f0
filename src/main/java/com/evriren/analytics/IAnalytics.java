/*
 * Defines the contract for one analytics backend, plus the ids shared with native code: Type names
 * each backend, and ConversionDataType labels conversion data by ordinal.
 */
package com.evriren.analytics;

public interface IAnalytics
{
    enum Type {
        Firebase,
        AppsFlyer,
        Adjust,
        Facebook,
        MRGS,
        Num;

        /**
         * Maps ids 0 to 4 to the named backends; any other id, including negatives, yields Num.
         */
        public static Type fromInt(int id) {
            switch (id) {
            case 0: return Firebase;
            case 1: return AppsFlyer;
            case 2: return Adjust;
            case 3: return Facebook;
            case 4: return MRGS;
            }
            return Num;
        }
    }

    enum ConversionDataType {
        AFConversion,
        AFAttribution,
        AFOrganic,
        AFAppsFlyerID,
        Num
    }

    Type getType();

    void init();
    void onResume();
    void onPause();

    ///////////////////  Public Functions ///////////////////

    void logEvent(String event_name, String event_params);

    void logPurchase(String event_name, String social_token, double amount, String app_currency, String amtPurchaseData);

    void setCustomParam(String key, String value);
}
