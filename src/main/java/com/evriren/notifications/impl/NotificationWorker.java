/*
 * Runs a scheduled local notification when its WorkManager delay ends: it reads the values
 * LocalNotification.schedule stored and, only when no started activity exists, posts the
 * notification through NotificationShower with tap and dismiss intents. Tapping relaunches the app
 * with the tag as an extra that NotificationCenter.onNewIntent turns into a game callback.
 */
package com.evriren.notifications.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evriren.AMTActivity;

public class NotificationWorker extends Worker
{
   public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
   {
      super(context, workerParams);
   }

   @NonNull
   @Override
   public Result doWork()
   {
      try
      {
         Context context = getApplicationContext();

         // Keys and defaults mirror the Data built in LocalNotification.schedule.
         int tag = getInputData().getInt("tag", 0);
         String message = getInputData().getString("message");
         boolean withSound = getInputData().getBoolean("withSound", false);
         boolean withVibrate = getInputData().getBoolean("withVibrate", false);
         String icon = getInputData().getString("icon");

         AMTActivity activity = AMTActivity.get();
         // When the activity is started nothing is shown and the work still ends as success.
         if (activity == null || !activity.isStarted())
         {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Read back by NotificationCenter.onNewIntent to report the tag to the game.
            launchIntent.putExtra("localNotificationTag", tag);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extra
            // carries the latest tag.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent dismissIntent = new Intent(context, LocalNotification.class);
            dismissIntent.setAction(context.getPackageName() + LocalNotification.DISMISS_NOTIFICATION_ACTION);

            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Lights are on in every case; e.g. withSound true and withVibrate false give
            // DEFAULT_LIGHTS | DEFAULT_SOUND.
            int defaultsCode = Notification.DEFAULT_LIGHTS;
            if (withSound)
               defaultsCode |= Notification.DEFAULT_SOUND;
            if (withVibrate)
               defaultsCode |= Notification.DEFAULT_VIBRATE;

            NotificationShower.show(context, pendingIntent, deleteIntent, defaultsCode, tag, message, icon);
         }
      }
      catch (Exception e)
      {
         AMTActivity.log("NotificationWorker", "Exception while processing notification: " + e.getLocalizedMessage());
      }

      // Success is returned even after an exception, so WorkManager does not retry the job.
      return Result.success();
   }
}
