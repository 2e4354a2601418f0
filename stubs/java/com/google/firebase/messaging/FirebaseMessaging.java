// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out this install's push token, generated once and kept in the app's preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
	private static final FirebaseMessaging sInstance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() { return sInstance; }

	public Task<String> getToken() {
		TaskCompletionSource<String> source = new TaskCompletionSource<>();
		SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
		String token;
		synchronized (this) {
			token = prefs.getString("token", null);
			if (token == null) {
				// FCM issues registration tokens from its servers, while this stub makes a random
				// 32-hex-digit one locally and never refreshes it.
				token = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("token", token).apply();
			}
		}
		source.setResult(token);
		return source.getTask();
	}
}
