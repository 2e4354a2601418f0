/*
 * Schedules local notifications as AlarmManager broadcasts back to this receiver and keeps id/tag
 * pairs in a static list so alarms can later be cancelled by tag. Ids cycle through 0..31 and
 * serve as PendingIntent request codes, which lets cancelAll cancel every possible alarm without
 * the list. When an alarm fires, onReceive hands the tag to the running activity if it is started,
 * or else builds launch and dismiss intents and passes them to NotificationShower. The dismiss
 * broadcast clears NotificationShower's list of shown messages.
 */
package com.evriren.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evriren.AMTActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LocalNotification extends BroadcastReceiver {
    /**
     * Pairs an alarm's request code with the caller's tag; several entries may share one tag.
     */
    static class ScheduledNotification
    {
        ScheduledNotification(int id, int tag)
        {
            this.id = id;
            this.tag = tag;
        }
        int id;
        int tag;
    };

    /**
     * Held only in process memory; after a process restart it is empty, so cancel(tag) finds
     * nothing, while cancelAll still works because it cancels by every request code.
     */
    static private ArrayList<ScheduledNotification> msScheduledNotifications = new ArrayList<ScheduledNotification>();
    static private int msNotificationIdCounter = 0;
    /**
     * Both suffixes are appended to the package name, and onReceive compares against the same
     * concatenation.
     */
    static private String SHOW_NOTIFICATION_ACTION = ".LOCAL_NOTIFICATION";
    static private String DISMISS_NOTIFICATION_ACTION = ".DISMISS_LOCAL_NOTIFICATION";
    private static final int MAX_SCHEDULED_NOTIFICATIONS = 32; // Amount of notifications, which can be active

    /**
     * Yields 0..31 cyclically: after 31 the counter is 32 and resets, so the 33rd schedule gets id
     * 0 again. The reused request code and equal intent give the same PendingIntent, so
     * AlarmManager.set replaces that earlier alarm.
     */
    static private int getNewNotificationId()
    {
        if(msNotificationIdCounter >= MAX_SCHEDULED_NOTIFICATIONS) {
            msNotificationIdCounter = 0;
        }
        return msNotificationIdCounter++;
    }
    /**
     * Returns false only when no activity exists. The fire time is the current wall-clock time
     * plus secondsDelay; a zero or negative delay gives a time already reached, so the alarm fires
     * at once. RTC_WAKEUP wakes the device.
     */
    static public boolean schedule(String message, int secondsDelay, int tag, boolean useSound, boolean useVibration, String icon)
    {
        boolean result = false;
        AMTActivity activity = AMTActivity.get();
        if(activity != null) {
            int id = getNewNotificationId();
            Context context = activity.getApplicationContext();

            Intent intent = new Intent(context, LocalNotification.class);
            intent.setAction(activity.getPackageName()+SHOW_NOTIFICATION_ACTION);
            // onReceive reads these extras back under the same keys.
            intent.putExtra("tag", tag);
            intent.putExtra("message", message);
            intent.putExtra("withSound",useSound);
            intent.putExtra("withVibrate",useVibration);
            intent.putExtra("icon",icon);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // request code, so the newest message and tag win.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND,secondsDelay);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            // An earlier entry with this id is stale now (fired or replaced), so cancel(tag) of its
            // tag must not cancel this alarm.
            msScheduledNotifications.removeIf(scheduled -> scheduled.id == id);
            msScheduledNotifications.add(new ScheduledNotification(id, tag));
            result = true;
        }
        return result;
    }

    /**
     * Extras play no part in PendingIntent matching, so an intent with only component and action
     * plus the request code finds the scheduled one. If none exists, this call creates one and
     * cancel has no alarm to remove.
     */
    static private void _cancelNotificationIntentByNotificationId(int notificationID)
    {
        AMTActivity activity = AMTActivity.get();
        if(activity == null) return;

        Context context = activity.getApplicationContext();
        // Must match the scheduled intent (component and action) for the alarm to be cancelled
        Intent intent = new Intent(context, LocalNotification.class);
        intent.setAction(activity.getPackageName()+SHOW_NOTIFICATION_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            AMTActivity.log("LocalNotificationReceiver", "Cancel fail, error was occured: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Cancels alarms only, not notifications already on screen. Iterator removal drops every
     * matching entry during the walk without a ConcurrentModificationException. With no activity
     * it returns and leaves the list as it is.
     */
    static public void cancel(int tag)
    {
        AMTActivity activity = AMTActivity.get();
        if(activity == null) return;

        Iterator<ScheduledNotification> it = msScheduledNotifications.iterator();
        while(it.hasNext()) {
            ScheduledNotification scheduledNotification = it.next();
            if(scheduledNotification.tag == tag) {
                _cancelNotificationIntentByNotificationId(scheduledNotification.id);
                it.remove();
            }
        }
    }
    static public void cancelAll()
    {
        AMTActivity activity = AMTActivity.get();
        if(activity == null) return;
        Context context = activity.getApplicationContext();

        // Covers every id getNewNotificationId can return, so alarms are cancelled even when the
        // list no longer knows about them.
        for(int i = 0; i < MAX_SCHEDULED_NOTIFICATIONS; ++i) {
            _cancelNotificationIntentByNotificationId(i);
        }

        msScheduledNotifications.clear();
        NotificationShower.removeAllShown(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            if (intent.getAction().equals(context.getPackageName() + SHOW_NOTIFICATION_ACTION)) { // Show notification
                final int tag = intent.getExtras().getInt("tag");
                final String message = intent.getExtras().getString("message");
                final boolean useSound = intent.getExtras().getBoolean("withSound");
                final boolean useVibration = intent.getExtras().getBoolean("withVibrate");
                final String icon = intent.getExtras().getString("icon");

                AMTActivity activity = AMTActivity.get();
                // While the activity is started, the tag goes straight to it and no system
                // notification is shown.
                if(activity != null && activity.isStarted())
                {
                    activity.onLocalNotificationReceived(tag);
                }
                else
                {
                    // Relaunches the app's launcher activity with the tag as an extra; CLEAR_TOP
                    // with SINGLE_TOP reuses an existing instance rather than stacking a new one.
                    Intent openActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    openActivityIntent.setAction(Intent.ACTION_MAIN);
                    openActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openActivityIntent.putExtra("localNotificationTag", tag);

                    // Request code 0 is fixed, so all notifications share one content
                    // PendingIntent and FLAG_UPDATE_CURRENT leaves it carrying the latest tag.
                    PendingIntent contentIntent = PendingIntent.getActivity(context,
                                                                            0 /* Request code */,
                                                                            openActivityIntent,
                                                                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // Broadcast back to this receiver when the user removes the notification, so
                    // the accumulated messages are cleared.
                    Intent dismissIntent = new Intent(context, LocalNotification.class);
                    dismissIntent.setAction(context.getPackageName() + DISMISS_NOTIFICATION_ACTION);
                    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context,
                                                                                    0 /* Request code */,
                                                                                    dismissIntent,
                                                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    // Lights are always on. With both flags true, defaults is DEFAULT_LIGHTS |
                    // DEFAULT_SOUND | DEFAULT_VIBRATE.
                    int defaults = Notification.DEFAULT_LIGHTS;
                    if (useSound) {
                        defaults |= Notification.DEFAULT_SOUND;
                    }
                    if (useVibration) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                    }

                    NotificationShower.show(context, contentIntent, dismissPendingIntent, defaults, tag, message, icon);
                }
            }
            else
            if(intent.getAction().equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION)) { // Dismiss notification
                NotificationShower.onNotificationDismissed();
            }
        } catch (Exception e) {
            // Any exception while handling the broadcast, including missing extras, is logged here
            // and the broadcast is dropped.
            AMTActivity.log("LocalNotificationReceiver", "Error was occured: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
