package com.evriren.notifications.impl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.notifications.NotificationCenter;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase Cloud Messaging implementation. It asks for notification permission on Android 13+,
 * fetches the push token and reports the result to the game once per register call.
 */
public class PushNotification_impl implements PushNotification_impl_base
{
   private static final String TAG = "PushNotification"; //For logs

   /**
    * 0 means no registration is pending.
    */
   private long mRegisterCompleteCallback = 0; //Callback for destination of registration completed

   private boolean mPermissionIsGranted = false;
   private long mAvailabilityCallback = 0;
   //-----------------------------------------------------------
   // Main methods for firebase
   //-----------------------------------------------------------
   public static class AMT_FCMService extends FirebaseMessagingService
   {
      @Override
      public void onMessageReceived(RemoteMessage remoteMessage)
      {
         AMTActivity.log(TAG, "Push message received");
         AMTActivity activity = AMTActivity.get();

         if(activity == null || !activity.isStarted())
            return;
         if (remoteMessage.getData().size() > 0)
            AMTActivity.log(TAG, "Push message data payload: " + remoteMessage.getData());

         if (remoteMessage.getNotification() != null)
            AMTActivity.log(TAG, "Push message Notification Body: " + remoteMessage.getNotification().getBody());

         NotificationCenter center = activity.getNotificationCenter();
         if(center != null)
         {
            // Only messages whose extras include "push_id" reach the game through
            // NotificationCenter.
            Intent intent = remoteMessage.toIntent();
            center.onNewIntent(intent);
         }
      }
   }

   /**
    * Returns true once the token request or permission prompt has started; after a prompt, the
    * result arrives through onPermissionGranted. On an exception the game gets a failure callback
    * at once and false is returned.
    */
   @Override
   public boolean register(long gameHandler)
   {
      try
      {
         // Stored before the prompt so onPermissionGranted can finish this registration.
         mRegisterCompleteCallback = gameHandler; //Set destination
         if(_isPermissionGranted())
            _registerImpl(true); //Request token
         else
            AMTActivity.get().RequestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); //Request permission for push-notification if it's needed
         return true;
      }
      catch (Exception e)
      {
         AMTActivity.log(TAG, "Fail to register for push: " + e.getLocalizedMessage());
         AMTActivity activity = AMTActivity.get();
         if(activity != null)
            activity.runInGameThread(() -> AMTRoot.onRegisterPushNotification(false, "", gameHandler));
         return false;
      }
   }

   /**
    * Receives the prompt result and finishes a pending register call with either the token or
    * "permission_not_granted".
    */
   @Override
   public void onPermissionGranted(boolean granted)
   {
      _checkAvailability(false); //Check for permission state changes
      _registerImpl(granted); //Try to Request token
   }

   @Override
   public void onActivate()
   {
      _checkAvailability(false); //Check for permission state changes
   }

   @Override
   public void setNotificationAvailabilityCallback(long gameCallback)
   {
      mAvailabilityCallback = gameCallback;
      _checkAvailability(true); //Force an availability check
   }

   //-----------------------------------------------------------
   // Internal methods
   //-----------------------------------------------------------
   private boolean _isPermissionGranted()
   {
      // Below Android 13 (API 33) POST_NOTIFICATIONS is not a runtime permission, so it counts as
      // granted.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
         return true;

      AMTActivity activity = AMTActivity.get();
      return activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
   }

   /*
      Updates the stored permission state when it changes or a check is forced
   */
   private void _checkAvailability(boolean immediately)
   {
      boolean permissionIsGranted = _isPermissionGranted();
      if(permissionIsGranted != mPermissionIsGranted || immediately) //Permission state changed or check is forced
      {
         mPermissionIsGranted = permissionIsGranted;
         if(mAvailabilityCallback != 0)
         {
            AMTActivity activity = AMTActivity.get();
            if (activity != null)
               activity.runInGameThread(() -> AMTRoot.onNotificationAvailabilityChanged(mPermissionIsGranted, mAvailabilityCallback));
         }
      }
   }

   /*
   Requests the push token and reports the result to the game
    */
   private void _registerImpl(boolean permissionIsGranted)
   {
      // Ignores calls with no pending register, such as a permission result arriving after the
      // callback was already used.
      if(mRegisterCompleteCallback == 0) //No registration is pending
         return;

      if(permissionIsGranted)
      {
         try
         {
            // The listener runs asynchronously. The callback is read and reset to 0 on the game
            // thread, so it is not reported twice.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
            { //Complete or fail we continue work in "task" context

               boolean status = task.isSuccessful();
               String resultMessage;
               if (status) //Receiving token is successful
                  resultMessage = task.getResult();
               else //Fail to get token
               {
                  if (task.getException() != null)
                     resultMessage = task.getException().getMessage();
                  else
                     resultMessage = "unknown error";
               }

               if (!status && task.getException() != null)
                  AMTActivity.log(TAG, "Register for push failed: " + task.getException().getLocalizedMessage());
               else
                  AMTActivity.log(TAG, "Registration token: " + resultMessage);

               //Notify game of token registration result(success/fail)
               AMTActivity activity = AMTActivity.get(); //We need to run code in main game thread
               if (activity != null)
                  activity.runInGameThread(() ->
                  {
                     AMTRoot.onRegisterPushNotification(status, resultMessage, mRegisterCompleteCallback);
                     mRegisterCompleteCallback = 0; //Callback is used only once
                  });
            });
            // Skips the failure report below; task failures are reported inside the listener.
            return;
         }
         catch (Exception e)
         {
            AMTActivity.log(TAG, "Fail to register for push: " + e.getLocalizedMessage());
         }
      }

      //If we arrive here registration failed
      AMTActivity activity = AMTActivity.get();
      if(activity != null)
         activity.runInGameThread(() ->
         {
            AMTRoot.onRegisterPushNotification(false, permissionIsGranted?"exception":"permission_not_granted", mRegisterCompleteCallback);
            mRegisterCompleteCallback = 0;
         });
   }
}
