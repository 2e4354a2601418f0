/*
 * Schedules local notifications as delayed one-shot WorkManager jobs run by NotificationWorker. It
 * keeps an in-memory list of job ids by tag so they can be cancelled per tag, and cancels them all
 * at once through a shared WorkManager tag. It also acts as the broadcast receiver for the dismiss
 * action that the worker attaches to shown notifications, resetting NotificationShower's stacked
 * message list.
 */
package com.evriren.notifications.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evriren.AMTActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LocalNotification extends BroadcastReceiver
{
   /**
    * Shared by every scheduled job so cancelAll can cancel all of them with one WorkManager call.
    */
   private static final String NOTIFICATION_TAG = "AMT_LOCAL_NOTIFICATION";
   /**
    * Appended to the package name to form the full action; NotificationWorker builds the dismiss
    * intent the same way and onReceive compares against the same string.
    */
   public static final String DISMISS_NOTIFICATION_ACTION = ".DISMISS_LOCAL_NOTIFICATION";

   //------------------------------------------------------------------
   // Scheduling
   //------------------------------------------------------------------
   static class ScheduledNotification
   {
      ScheduledNotification(UUID uid, int tag)
      {
         this.uuid = uid;
         this.tag = tag;
      }
      UUID  uuid;
      int   tag;
   }

   /**
    * Several entries may share a tag; cancel removes and cancels every match.
    */
   private final static ArrayList<ScheduledNotification> msScheduledNotifications = new ArrayList<>();

   public static boolean schedule(Context context, String message, int delayInSeconds, int tag, boolean playSound, boolean vibrate, String smallIconName)
   {
      // These keys must match the ones NotificationWorker reads back.
      Data notificationData = new Data.Builder()
            .putInt("tag", tag)
            .putString("message", message)
            .putBoolean("withSound", playSound)
            .putBoolean("withVibrate", vibrate)
            .putString("icon", smallIconName)
            .build();

      OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationWorker.class)
            .setInitialDelay(delayInSeconds, TimeUnit.SECONDS)
            .addTag(NOTIFICATION_TAG)
            .setInputData(notificationData)
            .build();

      WorkManager.getInstance(context).enqueue(notificationWork);
      // The work id is known once the request is built, so it is recorded without waiting for
      // WorkManager; the method returns true on every path.
      msScheduledNotifications.add(new ScheduledNotification(notificationWork.getId(), tag));
      return true;
   }

   public static void cancel(int tag)
   {
      AMTActivity activity = AMTActivity.get();
      if(activity == null)
         return;

      WorkManager workManager = WorkManager.getInstance(activity.getApplicationContext());

      // An Iterator is used so matching entries can be removed while walking the list.
      Iterator<ScheduledNotification> iterator = msScheduledNotifications.iterator();
      while(iterator.hasNext()) {
         ScheduledNotification notification = iterator.next();
         if (notification.tag == tag)
         {
            workManager.cancelWorkById(notification.uuid);
            iterator.remove();
         }
      }
   }

   public static void cancelAll()
   {
      AMTActivity activity = AMTActivity.get();
      if(activity == null)
         return;

      msScheduledNotifications.clear();
      Context context = activity.getApplicationContext();

      WorkManager.getInstance(context).cancelAllWorkByTag(NOTIFICATION_TAG);
      // Besides pending jobs, this also clears notifications already on screen and the stacked
      // message history.
      NotificationShower.removeAllShown(context);
   }

   //------------------------------------------------------------------
   // Intent receiver
   //------------------------------------------------------------------
   @Override
   public void onReceive(Context context, Intent intent)
   {
      try
      {
         String action = intent.getAction();

         // A null action would throw here and land in the catch below, which only logs.
         if(action.equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION))
            NotificationShower.onNotificationDismissed();
      }
      catch (Exception e)
      {
         AMTActivity.log("LocalNotificationReceiver", "Error was occured: " + e.getMessage());
         e.printStackTrace();
      }
   }

}
