/*
 * Tests local and push notifications as the engine drives them: engine calls run on the GL thread
 * through AppHarness.onGlThread, and results are read from the notification manager, the alarm
 * manager and the engine log. Each test starts its own app, and tearDown stops it so that the next
 * start builds a fresh activity. The tests that expect a posted notification first move the app to
 * the background with pause().stop(). center() must run before any engine call, because the
 * notification center exists only some time after start.
 */
package com.evriren.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evriren.AMTActivity;
import com.evriren.notifications.impl.PushNotification_impl;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torlera.strategy.battle.galaxy.AppHarness;
import com.torlera.strategy.battle.galaxy.BFGActivity;
import com.torlera.strategy.battle.galaxy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Robolectric supplies the Android framework and the shadows used to inspect notifications,
 * alarms, permissions and started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@After
	public void tearDown() {
		AppHarness.stop();
	}

	private static NotificationCenter center() {
		// The notification center is created after the activity starts, so the helper waits up to
		// ten seconds for it.
		AppHarness.runUntil(() -> AMTActivity.get().getNotificationCenter() != null, 10000);
		return AMTActivity.get().getNotificationCenter();
	}

	private static Notification shown(BFGActivity activity, String text) {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// Waits for exactly one posted notification with this text, so a stacked update must
		// replace the earlier notification rather than add a second one.
		AppHarness.runUntil(() -> shadowOf(manager).size() == 1
				&& text.equals(String.valueOf(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))), 10000);
		return shadowOf(manager).getNotification(0);
	}

	private static int shownCount(BFGActivity activity) {
		return shadowOf(activity.getSystemService(NotificationManager.class)).size();
	}

	@Test
	public void localNotificationsInTheBackgroundStackAndResetOnDismiss() throws Exception {
		BFGActivity activity = AppHarness.start();
		NotificationCenter center = center();
		// Cancelling everything first keeps alarms left from earlier runs in the same application
		// out of this test.
		AppHarness.onGlThread(center::local_cancelAll);
		AppHarness.controller().pause().stop();
		AppHarness.onGlThread(() -> center.local_schedule(activity, "Ships ready", 1, 7, true, false, ""));

		Notification first = shown(activity, "Ships ready");
		assertEquals("amt_notification_channel", first.getChannelId());
		assertEquals(activity.getString(R.string.app_name), String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(R.drawable.notif_default_small, first.getSmallIcon().getResId());
		// The tap intent carries the tag that the engine later receives as the local notification
		// id.
		assertEquals(7, shadowOf(first.contentIntent).getSavedIntent().getIntExtra("localNotificationTag", -1));

		AppHarness.onGlThread(() -> center.local_schedule(activity, "Clan war", 0, 8, false, false, "notif_clan"));
		// The second message stacks onto the first with the newest text first, "Clan war Ships
		// ready", a count of 2 and one line per message; its icon name selects
		// R.drawable.notif_clan, while an empty name uses notif_default_small.
		Notification stacked = shown(activity, "Clan war Ships ready");
		assertEquals("2", String.valueOf(stacked.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));
		assertEquals(R.drawable.notif_clan, stacked.getSmallIcon().getResId());
		assertEquals(2, stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

		// Sending the delete intent, as dismissing would, resets the stack, so the next
		// notification shows only its own text.
		stacked.deleteIntent.send();
		AppHarness.idle(100);
		AppHarness.onGlThread(() -> center.local_schedule(activity, "Build done", 0, 9, false, false, ""));
		shown(activity, "Build done");
	}

	@Test
	public void cancelStopsOnlyItsTagAndCancelAllStopsEverything() throws Exception {
		BFGActivity activity = AppHarness.start();
		NotificationCenter center = center();
		AppHarness.onGlThread(center::local_cancelAll);
		AppHarness.controller().pause().stop();
		AppHarness.onGlThread(() -> {
			center.local_schedule(activity, "Tag one", 1, 1, false, false, "");
			center.local_schedule(activity, "Tag two", 1, 2, false, false, "");
			// Cancelling tag 1 before its alarm fires leaves only tag 2 to be shown.
			center.local_cancel(1);
		});
		shown(activity, "Tag two");

		AppHarness.onGlThread(() -> {
			center.local_schedule(activity, "Tag three", 1, 3, false, false, "");
			center.local_cancelAll();
		});
		assertEquals(0, shownCount(activity));
		// Real time passes as well as looper time, so a one-second alarm that survived cancelAll
		// would have been shown by now.
		Thread.sleep(1500);
		AppHarness.idle(100);
		assertEquals(0, shownCount(activity));

		// The older alarm scheduler reuses its 32 ids: cancelling the tag whose id was taken over leaves the new alarm.
		AlarmManager alarms = activity.getSystemService(AlarmManager.class);
		LocalNotification.cancelAll();
		int before = shadowOf(alarms).getScheduledAlarms().size();
		// Tags 10 to 42 make 33 schedules, but only 32 ids exist, so the alarm count rises by 32
		// and the new alarm holding tag 10's id stays.
		for (int tag = 10; tag < 43; tag++) LocalNotification.schedule("Tag " + tag, 60, tag, false, false, "");
		LocalNotification.cancel(10);
		assertEquals(before + 32, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void tappedNotificationsAreHeldUntilTheEngineRunsThenDeliveredInOrder() {
		// The launch intent carries both a local tag and a push id, to check the order in which
		// they reach the engine.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("localNotificationTag", 5).putExtra("push_id", "p1");
		AppHarness.start(launch);
		AppHarness.waitForEngine("onReceivePushNotification(p1)");
		List<String> log = AppHarness.engineLog();
		int init = log.indexOf(AppHarness.waitForEngine("init("));
		int local = log.indexOf("onReceiveLocalNotification(5)");
		// Both notification events are held until the engine's init and are then delivered local
		// first, then push.
		assertTrue(log.toString(), init < local && local < log.indexOf("onReceivePushNotification(p1)"));

		// While the engine is running, a new intent's push id is delivered directly.
		AppHarness.controller().newIntent(new Intent(Intent.ACTION_MAIN).putExtra("push_id", "p2"));
		AppHarness.waitForEngine("onReceivePushNotification(p2)");
	}

	@Test
	public void registerGivesTheTokenOrPermissionNotGranted() {
		BFGActivity activity = AppHarness.start();
		NotificationCenter center = center();
		AppHarness.onGlThread(() -> center.push_register(11));
		// The first register asks for the notification permission instead of answering at once.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
		// A denied request ends the registration with false and permission_not_granted.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		AppHarness.waitForEngine("onRegisterPushNotification(false, permission_not_granted, 11)");

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		AppHarness.onGlThread(() -> center.push_register(12));
		String line = AppHarness.waitForEngine(", 12)");
		// With the permission granted, the registration succeeds with a token of at least eight
		// word characters.
		assertTrue(line, line.matches("onRegisterPushNotification\\(true, \\w{8,}, 12\\)"));
		AppHarness.onGlThread(() -> center.push_register(13));
		// Registering again reports the same token, with only the callback address changed.
		assertEquals(line.replace("12)", "13)"), AppHarness.waitForEngine(", 13)"));
	}

	@Test
	public void availabilityIsToldAtOnceAndWhenThePromptChangesIt() {
		BFGActivity activity = AppHarness.start();
		NotificationCenter center = center();
		AppHarness.onGlThread(() -> center.setNotificationAvailabilityCallback(21));
		// Availability is reported as soon as the callback is set, here false because the
		// permission is not granted yet.
		AppHarness.waitForEngine("onNotificationAvailabilityChanged(false, 21)");

		AppHarness.onGlThread(() -> center.push_register(22));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The permission is granted in the shadow before the result arrives, so the app's check
		// after the prompt finds it and reports availability true to 21.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		AppHarness.waitForEngine("onNotificationAvailabilityChanged(true, 21)");
	}

	@Test
	public void pushMessageWhileRunningReachesTheEngineAndCrashLog() {
		AppHarness.start();
		center();
		Intent message = new Intent().putExtra("push_id", "77").putExtra("gcm.notification.body", "Come back");
		// Building the messaging service with the message's extras and starting it hands the
		// message over as a delivery would.
		Robolectric.buildService(PushNotification_impl.AMT_FCMService.class, message).create().startCommand(0, 1);
		AppHarness.waitForEngine("onReceivePushNotification(77)");
		// The push id is also written to the Crashlytics log.
		assertTrue(FirebaseCrashlytics.getInstance().logs.contains("Push notification: 77"));
	}

	@Test
	public void pushMessageInTheBackgroundIsShownAndItsTapReachesTheEngine() {
		BFGActivity activity = AppHarness.start();
		center();
		AppHarness.controller().pause().stop();
		Intent message = new Intent().putExtra("push_id", "evt_4411").putExtra("gcm.notification.body", "Clan war starts at 20:00");
		Robolectric.buildService(PushNotification_impl.AMT_FCMService.class, message).create().startCommand(0, 1);
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(manager).size());
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Clan war starts at 20:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		AppHarness.idle(500);
		// In the background the message is only shown as a notification; nothing reaches the
		// engine until it is tapped.
		assertFalse(AppHarness.engineLogContains("onReceivePushNotification("));

		// Tapping is played by handing the notification's saved intent to the activity and
		// bringing it back to the foreground, after which the push id reaches the engine.
		AppHarness.controller().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).restart().resume();
		AppHarness.waitForEngine("onReceivePushNotification(evt_4411)");
	}
}
