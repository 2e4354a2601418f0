// Stand-in for androidx NotificationManagerCompat: posts and cancels notifications through the framework's NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
	private final NotificationManager mManager;

	private NotificationManagerCompat(Context context) { mManager = context.getSystemService(NotificationManager.class); }

	public static NotificationManagerCompat from(Context context) { return new NotificationManagerCompat(context); }

	public void notify(int id, Notification notification) { mManager.notify(id, notification); }
	public void cancelAll() { mManager.cancelAll(); }
}
