// Stand-in for Firebase Crashlytics: keeps the custom keys, user id and log lines it is given and writes each to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public final Map<String, String> customKeys = new LinkedHashMap<>();
	public final List<String> logs = new ArrayList<>();
	public String userId;

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCustomKey(String key, String value) {
		customKeys.put(key, value);
		Log.i(TAG, "setCustomKey(" + key + ", " + value + ")");
	}

	public void setUserId(String id) {
		userId = id;
		Log.i(TAG, "setUserId(" + id + ")");
	}

	public void log(String message) {
		logs.add(message);
		Log.i(TAG, "log(" + message + ")");
	}
}
