// Stand-in for Firebase's FirebaseMessagingService: an Android Service that hands each message it is started with (the intent's extras) to onMessageReceived. A message with a notification body that arrives while the app is not in the foreground is shown as a notification instead, whose tap opens the app's launcher activity with the message's data as extras.
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.provider.FirebaseInitProvider;

public class FirebaseMessagingService extends Service {
	private static final String CHANNEL_ID = "fcm_default_channel";
	private static int sNotificationId = (int) System.currentTimeMillis();

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			RemoteMessage message = new RemoteMessage(intent.getExtras());
			if (message.getNotification() != null && !FirebaseInitProvider.isAppInForeground()) showNotification(message);
			else onMessageReceived(message);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void showNotification(RemoteMessage message) {
		NotificationManager manager = getSystemService(NotificationManager.class);
		if (manager.getNotificationChannel(CHANNEL_ID) == null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName()).putExtras(message.toIntent());
		int id = ++sNotificationId;
		PendingIntent content = PendingIntent.getActivity(this, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		manager.notify(id, new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentText(message.getNotification().getBody())
				.setContentIntent(content)
				.setAutoCancel(true)
				.build());
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {}
}
