// Stand-in for Firebase Analytics: records consent, events with their bundle, user id and user properties and writes each to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
	public enum ConsentStatus { GRANTED, DENIED }

	public final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
	public final List<String> eventNames = new ArrayList<>();
	public final List<Bundle> eventParams = new ArrayList<>();
	public final Map<String, String> userProperties = new HashMap<>();
	public String userId;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	public void setConsent(Map<ConsentType, ConsentStatus> map) {
		consent.putAll(map);
		Log.i(TAG, "setConsent(" + map + ")");
	}

	public void logEvent(String name, Bundle params) {
		eventNames.add(name);
		eventParams.add(params);
		Log.i(TAG, "logEvent(" + name + ", " + params + ")");
	}

	public void setUserId(String id) {
		userId = id;
		Log.i(TAG, "setUserId(" + id + ")");
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
		Log.i(TAG, "setUserProperty(" + name + ", " + value + ")");
	}
}
