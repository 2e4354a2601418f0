/*
 * Bridges Android intents and the game for notifications. Intents that carry a local-notification
 * tag or a push id become queued entries. The queue is handed to the game thread through AMTRoot
 * callbacks once the activity and its root exist and it is not being destroyed. Entries that
 * arrive too early stay queued until a later receive or startWithIntent flushes them. Push
 * registration, permission and availability calls go to the activity's push implementation, while
 * local scheduling and cancelling go straight to LocalNotification.
 */
package com.evriren.notifications;

import android.content.Context;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.notifications.impl.LocalNotification;
import com.evriren.notifications.impl.NotificationShower;
import com.evriren.notifications.impl.PushNotification_impl_base;

import java.util.ArrayList;

public class NotificationCenter
{
   /**
    * Stays null when the constructor ran without an activity; the push-facing methods below then
    * do nothing, and push_register returns false.
    */
   PushNotification_impl_base mPushNotificationImpl;

   public NotificationCenter()
   {
      AMTActivity activity = AMTActivity.get();
      // Without an activity neither the channel nor the push implementation is set up, though
      // local_schedule still works because it takes its own Context.
      if (activity == null)
         return;

      //Initialize notification system
      NotificationShower.initNotificationChannel(activity.getApplicationContext());
      mPushNotificationImpl = activity.getPushNotificationImpl();
   }

   public void onNewIntent(Intent intent)
   {
      AMTActivity activity = AMTActivity.get();

      // The two extras are checked independently, so one intent carrying both queues a local entry
      // and then a push entry, each triggering its own flush.
      if (intent.hasExtra("localNotificationTag"))
      {
         int notificationTag = intent.getExtras().getInt("localNotificationTag");
         _onLocalNotificationReceived(notificationTag);

         if (activity != null && activity.getAnalyticsCenter() != null)
            activity.getAnalyticsCenter().logCrashlyticsMessage("Local notification: " + notificationTag);
      }

      if (intent.hasExtra("push_id"))
      {
         String pushId = intent.getExtras().getString("push_id");
         _onPushNotificationReceived(pushId);

         if (activity != null && activity.getAnalyticsCenter() != null)
            activity.getAnalyticsCenter().logCrashlyticsMessage("Push notification: " + pushId);
      }
   }

   public void startWithIntent(Intent intent)
   {
      onNewIntent(intent);
      // onNewIntent only flushes when it found an extra; this extra flush also dispatches entries
      // queued earlier while the activity or root was missing, even when this intent carries
      // neither extra.
      _processReceivedNotifications();
   }

   public void onPermissionGranted(boolean granted)
   {
      if(mPushNotificationImpl != null)
         mPushNotificationImpl.onPermissionGranted(granted);
   }

   public void onActivate()
   {
      if(mPushNotificationImpl != null)
         mPushNotificationImpl.onActivate();
   }

   public void setNotificationAvailabilityCallback(long callback)
   {
      if(mPushNotificationImpl != null)
         mPushNotificationImpl.setNotificationAvailabilityCallback(callback);
   }

   //------------------------------------------------------------------------------------
   // Receive
   //------------------------------------------------------------------------------------
   ArrayList<ReceivedNotification> mReceivedNotifications = new ArrayList<ReceivedNotification>();
   /**
    * One pending delivery: isLocalNotification selects whether localNotificationTag or
    * pushNotificationId is the meaningful field.
    */
   static class ReceivedNotification
   {
      boolean       isLocalNotification = false;
      int           localNotificationTag = 0;
      String        pushNotificationId = "";
   };

   private void _onLocalNotificationReceived(int notificationTag)
   {
      ReceivedNotification received = new ReceivedNotification();
      received.isLocalNotification = true;
      received.localNotificationTag = notificationTag;

      mReceivedNotifications.add(received);
      _processReceivedNotifications();
   }

   private void _onPushNotificationReceived(String notificationId)
   {
      ReceivedNotification received = new ReceivedNotification();
      received.isLocalNotification = false;
      received.pushNotificationId = notificationId;

      mReceivedNotifications.add(received);
      _processReceivedNotifications();
   }

   private void _processReceivedNotifications()
   {
      AMTActivity activity = AMTActivity.get();

      // Returning here leaves the queue untouched, so entries wait for the next call instead of
      // being dropped.
      if(activity == null || activity.getRoot() == null || activity.isDestroying())
         return;

      for(int i = 0; i < mReceivedNotifications.size(); i++)
      {
         final ReceivedNotification notification = mReceivedNotifications.get(i);
         if(notification != null)
         {
            // notification is final so each lambda captures its own entry; the lambdas run later
            // on the game thread, after the list below has been cleared.
            if(notification.isLocalNotification)
               activity.runInGameThread(() -> AMTRoot.onReceiveLocalNotification(notification.localNotificationTag));
            else
               activity.runInGameThread(() -> AMTRoot.onReceivePushNotification(notification.pushNotificationId));
         }
      }

      // Clearing after posting means each entry is dispatched once; the early return above skips
      // this and keeps the entries.
      mReceivedNotifications.clear();
   }

   //------------------------------------------------------------------------------------
   // Handling methods
   //------------------------------------------------------------------------------------
   public boolean push_register(long callbackHandler)
   {
      if(mPushNotificationImpl == null)
         return false;

      return mPushNotificationImpl.register(callbackHandler);
   }

   public boolean local_schedule(Context context, String message, int delay, int tag, boolean sound, boolean vibrate, String smallIconName)
   {
      return LocalNotification.schedule(context, message, delay, tag, sound, vibrate, smallIconName);
   }

   public void local_cancel(int tag)
   {
      LocalNotification.cancel(tag);
   }

   public void local_cancelAll()
   {
      LocalNotification.cancelAll();
   }
}
