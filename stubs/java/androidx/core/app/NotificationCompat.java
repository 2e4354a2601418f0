// Stand-in for androidx NotificationCompat: builds notifications with the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
	public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
	public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

	public static class Builder {
		private final Notification.Builder mBuilder;

		/**
		 * The framework builder that takes a channel id exists only from API 26, while the
		 * androidx builder also runs on older releases.
		 */
		public Builder(Context context, String channelId) { mBuilder = new Notification.Builder(context, channelId); }

		public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }
		public Builder setContentInfo(CharSequence info) { mBuilder.setContentInfo(info); return this; }
		public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }
		public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
		public Builder setDeleteIntent(PendingIntent intent) { mBuilder.setDeleteIntent(intent); return this; }
		public Builder setPriority(int priority) { mBuilder.setPriority(priority); return this; }
		public Builder setVisibility(int visibility) { mBuilder.setVisibility(visibility); return this; }
		public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
		public Builder setLargeIcon(Bitmap icon) { mBuilder.setLargeIcon(icon); return this; }
		public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }
		public Builder setStyle(InboxStyle style) { mBuilder.setStyle(style.mStyle); return this; }
		public Notification build() { return mBuilder.build(); }
	}

	public static class InboxStyle {
		final Notification.InboxStyle mStyle = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) { mStyle.setBigContentTitle(title); return this; }
		public InboxStyle addLine(CharSequence line) { mStyle.addLine(line); return this; }
	}
}
