/*
 * Shows received local notifications as one system notification that builds up a static list of
 * their messages until the user dismisses it or everything is removed. The first message is shown
 * as plain text. From the second message on, an inbox style lists the newest messages first, at
 * most five, followed by "...". Each show also displays a Toast with the newest message. On API 26
 * and above, initNotificationChannel must have created the channel that the builder names before
 * show is called.
 */
package com.evriren.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class NotificationShower {
    private static final String NOTIFICATION_CHANNEL_ID = "amt_notification_channel"; // Only for 8+ api

    private static final String DEFAULT_SMALL_ICON_NAME = "notif_default_small";
    private static final String DEFAULT_ICON_NAME = "ic_launcher";


    static class ReceivedNotification
    {
        public ReceivedNotification(int tag, String message)
        {
            this.tag = tag;
            this.message = message;
        }
        public int tag;
        public String message;
    }

    /**
     * Grows by one entry per show; removeAllShown and onNotificationDismissed empty it.
     */
    private static ArrayList<ReceivedNotification> msDisplayedNotifications = new ArrayList<ReceivedNotification>();

    /**
     * Falls back to "Unknown" when the package lookup fails.
     */
    static public String getAppName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {}
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }
    public static void removeAllShown(Context context)
    {
        try {
            msDisplayedNotifications.clear();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app posted, not only the shared one.
            notificationManager.cancelAll();
        } catch (Exception e) {}
    }
    public static void onNotificationDismissed()
    {
        // Called when the notification is swiped away, so the next show starts again with a single
        // message.
        msDisplayedNotifications.clear();
    }
    public static void show(Context context, PendingIntent contentIntent, PendingIntent dismissPendingIntent,
                            int defaults, int tag, String message, String icon)
    {
        // An empty icon name falls back to the default small drawable.
        if(icon.length() <= 0) icon = DEFAULT_SMALL_ICON_NAME;

        // Added before building, so the size checks below count this message.
        msDisplayedNotifications.add(new ReceivedNotification(tag, message));

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getAppName(context))
                        .setDefaults(defaults)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(dismissPendingIntent)
                        .setAutoCancel(true);

        // The large icon is looked up by name among mipmaps; getIdentifier returns 0 when no such
        // resource exists.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(DEFAULT_ICON_NAME, "mipmap", context.getPackageName()));
        notificationBuilder.setLargeIcon(bm);

        if(msDisplayedNotifications.size() > 1)
        {
            int smallIcon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            notificationBuilder.setSmallIcon(smallIcon);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(getAppName(context));

            String text = "";
            // Walks from newest to oldest. With 7 messages, m7 to m3 fill lineCount 0 to 4; at
            // lineCount 5 a space and "..." are appended and the loop stops, giving "m7 m6 m5 m4
            // m3 ...".
            for(int i = msDisplayedNotifications.size() - 1, lineCount = 0; i >= 0; --i, ++lineCount)
            {
                if(lineCount > 0) {
                    text += " ";
                }
                if(lineCount > 4)
                {
                    text += "...";
                    inboxStyle.addLine("...");
                    break;
                }
                inboxStyle.addLine(msDisplayedNotifications.get(i).message);
                text += msDisplayedNotifications.get(i).message;
            }

            notificationBuilder.setContentText(text);
            // The total count of accumulated messages is shown as the content info.
            notificationBuilder.setContentInfo(""+msDisplayedNotifications.size());

            notificationBuilder.setStyle(inboxStyle);
        }
        else
        {
            int smallIcon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            notificationBuilder.setSmallIcon(smallIcon);

            // With one entry, index 0 is the message just added.
            notificationBuilder.setContentText(msDisplayedNotifications.get(0).message);
        }

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the previous notification instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notification);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing below API 26; calling it again with the same channel id does not create a
     * second channel.
     */
    public static void initNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "AMT Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel description");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
