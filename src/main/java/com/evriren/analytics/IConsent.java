package com.evriren.analytics;

import java.util.Set;

/**
 * The flag ordinals cross to native code as plain ints, like the IAnalytics enums.
 */
public interface IConsent
{
    enum ConsentFlag {
        IsConsentRequired,
        HasAcceptedAdvertising,
        HasAcceptedPersonalizedAdvertising,
        IsGDPRShown,
        CanShowConsentPreferences,
        Num;

        /**
         * Ids 0..4 follow declaration order. Any other id, including negatives, yields Num.
         */
        public static ConsentFlag fromInt(int id) {
            ConsentFlag[] flags = values();
            return (id >= 0 && id < flags.length) ? flags[id] : Num;
        }
    }

    void init(Runnable onCompleteCallback);
    void destroy();

    boolean getFlagValue(ConsentFlag type);
    Set<String> getEnabledVendorIds();
    boolean showPreferences();
}
