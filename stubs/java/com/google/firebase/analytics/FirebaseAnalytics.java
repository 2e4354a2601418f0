// Stand-in for Firebase Analytics: writes consent, events with their bundle, user id and user properties to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
	public enum ConsentStatus { GRANTED, DENIED }

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	public void setConsent(Map<ConsentType, ConsentStatus> map) {
		Log.i(TAG, "setConsent(" + map + ")");
	}

	/**
	 * Any name is logged here, while Firebase Analytics drops events with invalid or reserved
	 * names.
	 */
	public void logEvent(String name, Bundle params) {
		Log.i(TAG, "logEvent(" + name + ", " + params + ")");
	}

	public void setUserId(String id) {
		Log.i(TAG, "setUserId(" + id + ")");
	}

	public void setUserProperty(String name, String value) {
		Log.i(TAG, "setUserProperty(" + name + ", " + value + ")");
	}
}
