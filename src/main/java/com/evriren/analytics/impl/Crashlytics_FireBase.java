/*
 * Forwards crash-report metadata to Firebase Crashlytics. setParams turns a pipe-delimited
 * key/value string into custom keys, and logMessage adds log lines, each catching and logging any
 * exception.
 */
package com.evriren.analytics.impl;

import androidx.annotation.Nullable;

import com.evriren.AMTActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics_FireBase extends Crashlytics_empty {
	private final String TAG = "Crashlytics_FireBase";
	
	public Crashlytics_FireBase() {
		super();
	}
	
	@Override public void setParams(@Nullable String params) {
		// параметры передаются следующим образом: {key}|{value}|{key}|{value}
		
		try {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			
			if (params != null && params.length() > 0) {
				// Splitting with limit -1 keeps trailing empty fields, and pairs_count drops an
				// unpaired last key. For example, "k1|v1|k2" gives 3 fields, so only 1 pair is
				// set.
				final String[] params_arr = params.split("\\|", -1);
				final int pairs_count = params_arr.length / 2;
				
				for(int i=0; i<pairs_count; i++)
				{
					int keyIdx = (2 * i);
					int valIdx = keyIdx + 1;
					String key = params_arr[keyIdx];
					String val = params_arr[valIdx];
					
					// значения пар {amt_account_id, {user_id}} трактуются как user_id
					crashlytics.setCustomKey(key, val);
					// For example, "amt_account_id|42|level|7" sets custom keys amt_account_id=42
					// and level=7, and also sets the user id to 42.
					if (key.equals("amt_account_id"))
						crashlytics.setUserId(val);
				}
			}
		}
		catch(Exception e) {
			// Any failure stops the remaining pairs, and pairs already set stay set.
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}
	
	@Override public void logMessage(@Nullable String message) {
		try {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.log(message);
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}
	
	@Override public void init() {
	}
}
