package com.evriren.notifications.impl;

/**
 * Platform push implementation used by NotificationCenter; the activity supplies it through
 * getPushNotificationImpl().
 */
public interface PushNotification_impl_base
{
   boolean register(long gameHandler);
   void onPermissionGranted(boolean granted);
   void onActivate();
   void setNotificationAvailabilityCallback(long gameCallback);
}
