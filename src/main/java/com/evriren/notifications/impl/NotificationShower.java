/*
 * Builds and posts the app's visible notifications on one channel. Every show call posts under the
 * same notification id, so successive messages replace one notification. The messages shown since
 * the last dismiss are kept in a static list and rendered as an inbox summary once there are two
 * or more. The list is emptied when the user dismisses the notification, through
 * LocalNotification's receiver, or when removeAllShown runs. initNotificationChannel must run
 * before showing on Android 8 and later, since posts target that channel.
 */
package com.evriren.notifications.impl;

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
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;

public class NotificationShower
{
   /**
    * Used both when creating the channel and when building each notification, so the two stay
    * matched.
    */
   private static final String NOTIFICATION_CHANNEL_ID = "amt_notification_channel";
   private static final String DEFAULT_ICON_NAME       = "ic_launcher";
   private static final String DEFAULT_SMALL_ICON_NAME = "notif_default_small";

   //------------------------------------------------------------------
   // Helpers
   //------------------------------------------------------------------
   public static String getAppName(Context context)
   {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = null;
      try
      {
         applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
      } catch (final PackageManager.NameNotFoundException ignored) {}

      // Falls back to "Unknown" when the package lookup fails and applicationInfo stays null.
      return (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
   }

   public static void removeAllShown(Context context)
   {
      try
      {
         // Clears the stacked history along with the posted notifications, so the next show starts
         // a fresh single-message notification; any exception here is swallowed.
         msDisplayedNotifications.clear();

         NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
         notificationManager.cancelAll();
      }
      catch (Exception e) {}
   }

   //------------------------------------------------------------------
   // Show notification
   //------------------------------------------------------------------
   static class ReceivedNotification
   {
      public int tag;
      public String message;

      public ReceivedNotification(int tag, String message)
      {
         this.tag = tag;
         this.message = message;
      }
   }

   /**
    * Grows by one with each show and is cleared only by onNotificationDismissed or removeAllShown.
    */
   private final static ArrayList<ReceivedNotification> msDisplayedNotifications = new ArrayList<>();

   public static void onNotificationDismissed()
   {
      msDisplayedNotifications.clear();
   }

   public static void show(Context context, PendingIntent pendingIntent, PendingIntent deleteIntent, int defaults, int tag, String message, String smallIconName)
   {
      // An empty icon name selects the default drawable; the name is then resolved against the
      // app's drawable resources.
      if (smallIconName.length() <= 0)
         smallIconName = DEFAULT_SMALL_ICON_NAME;

      // Added before building so the size check below counts this message; with one entry the else
      // branch shows just it.
      msDisplayedNotifications.add(new ReceivedNotification(tag, message));

      //Set notification properties
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getAppName(context))
            .setDefaults(defaults)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deleteIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true);

      //Set notification image and text
      Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(DEFAULT_ICON_NAME, "mipmap", context.getPackageName()));
      notificationBuilder.setLargeIcon(largeIcon);
      if (msDisplayedNotifications.size() > 1)
      {
         notificationBuilder.setSmallIcon(context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName()));

         NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
         inboxStyle.setBigContentTitle(getAppName(context));

         StringBuilder sb = new StringBuilder();
         int lineCount = 0;
         // Walks newest to oldest; lineCount counts the lines added. After five lines the next pass
         // appends "..." and stops. Example: 7 messages give the 5 newest and "..."; exactly 5
         // give all five with no "...".
         for (int i = msDisplayedNotifications.size() - 1; i >= 0; i--)
         {
            if (lineCount > 0)
               sb.append(" ");
            if (lineCount > 4)
            {
               sb.append("...");
               inboxStyle.addLine("...");
               break;
            }

            inboxStyle.addLine(msDisplayedNotifications.get(i).message);

            sb.append(msDisplayedNotifications.get(i).message);
            lineCount++;
         }

         notificationBuilder.setContentText(sb.toString());
         // Shows the running count, e.g. "3" after three messages without a dismiss, even though
         // the lines stop after five.
         notificationBuilder.setContentInfo(msDisplayedNotifications.size() + "");
         notificationBuilder.setStyle(inboxStyle);
      }
      else
      {
         notificationBuilder.setSmallIcon(context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName()));
         // Index 0 is the message just added, since the list holds exactly one entry in this
         // branch.
         notificationBuilder.setContentText(msDisplayedNotifications.get(0).message);
      }

      Notification notification = notificationBuilder.build();

      // The id is 0 on every call, so this replaces the previous notification rather than adding
      // another.
      NotificationManagerCompat.from(context).notify(0, notification);

      //Also show the message as a toast
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
   }

   public static void initNotificationChannel(Context context)
   {
      // Channels exist only from Android 8; on earlier versions NotificationCompat ignores the
      // channel id passed to the builder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         String name = "AMT Notifications";
         String description = "Important game events notifications";
         int importance = NotificationManager.IMPORTANCE_DEFAULT;
         NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
         channel.setDescription(description);
         channel.enableLights(true);
         channel.enableVibration(true);
         channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

         NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
         notificationManager.createNotificationChannel(channel);
      }
   }
}
