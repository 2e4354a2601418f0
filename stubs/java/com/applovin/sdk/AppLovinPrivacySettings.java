// Stand-in for AppLovin's AppLovinPrivacySettings: records the user's consent.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
	private static boolean sHasUserConsent;

	public static void setHasUserConsent(boolean hasUserConsent, Context context) { sHasUserConsent = hasUserConsent; }
}
