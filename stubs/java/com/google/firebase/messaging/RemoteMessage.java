// Stand-in for Firebase's RemoteMessage: a push message read from delivered extras; "gcm.notification.body" is the notification body, other string extras are the data.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private static final String NOTIFICATION_BODY = "gcm.notification.body";
	private final Map<String, String> mData = new HashMap<>();
	private final Notification mNotification;

	public RemoteMessage(Bundle extras) {
		// Only the body key is left out, while FCM's getData also drops other reserved keys, such
		// as gcm.* and google.* ones.
		for (String key : extras.keySet())
			if (!key.equals(NOTIFICATION_BODY) && extras.get(key) instanceof String)
				mData.put(key, extras.getString(key));
		mNotification = extras.containsKey(NOTIFICATION_BODY) ? new Notification(extras.getString(NOTIFICATION_BODY)) : null;
	}

	public Map<String, String> getData() { return mData; }
	public Notification getNotification() { return mNotification; }

	public Intent toIntent() {
		Intent intent = new Intent();
		for (Map.Entry<String, String> entry : mData.entrySet())
			intent.putExtra(entry.getKey(), entry.getValue());
		return intent;
	}

	public static class Notification {
		private final String mBody;

		Notification(String body) { mBody = body; }

		public String getBody() { return mBody; }
	}
}
