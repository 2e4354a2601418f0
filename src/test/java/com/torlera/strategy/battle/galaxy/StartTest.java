/*
 * Robolectric tests that start BFGActivity through AppHarness and check the engine's recorded
 * calls. They cover what init receives and the order init, onActivate, onSurfaceChanged, process.
 * They also check that a declined agreement never reaches init, that closing a second instance
 * leaves the first in charge, and that the device id outlives a restart. tearDown stops the
 * harness after each test, so no running app carries into the next.
 */
package com.torlera.strategy.battle.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evriren.AMTActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's start. Also the start command: with -Dstart.seconds=N it keeps the started app
 * running for N seconds, drawing frames, and prints the Android log to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		AppHarness.stop();
	}

	/**
	 * Checks init's arguments: the files directory, then the stored device id followed by an empty
	 * argument, and the display density last. The density may be logged as a float or cut to an
	 * int, for example 2.0 or 2.
	 */
	@Test
	public void startsTheEngineWithTheAppDirectoriesAndDevice() throws InterruptedException {
		long seconds = Long.getLong("start.seconds", 0);
		if (seconds > 0) ShadowLog.stream = System.out;
		BFGActivity activity = AppHarness.start();

		TextView version = activity.findViewById(R.id.versionText);
		assertEquals("r502000", version.getText().toString());
		String deviceId = activity.getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE).getString("amt_device_udid_new", "");
		assertFalse(deviceId.isEmpty());
		String init = AppHarness.waitForEngine("init(");
		assertTrue(init, init.contains(activity.getFilesDir().getAbsolutePath()));
		assertTrue(init, init.contains(", " + deviceId + ", , "));
		assertTrue(init, init.endsWith(", " + activity.getResources().getDisplayMetrics().density + ")")
				|| init.endsWith(", " + (int) activity.getResources().getDisplayMetrics().density + ")"));
		AppHarness.frame();
		List<String> log = AppHarness.engineLog();
		int initAt = log.indexOf(init);
		int activateAt = log.indexOf("onActivate()");
		String sizeLine = AppHarness.waitForEngine("onSurfaceChanged(");
		// Keeps only digits and commas, so a line such as onSurfaceChanged(1280, 720) becomes
		// 1280,720; the first number must not be below the second.
		String[] size = sizeLine.replaceAll("[^0-9,]", "").split(",");
		assertTrue(sizeLine, Integer.parseInt(size[0]) >= Integer.parseInt(size[1]));
		// Uses lastIndexOf for process() because every frame can log it again; the order holds if
		// a process() call follows the surface change.
		assertTrue(initAt < activateAt && activateAt < log.indexOf(sizeLine) && log.indexOf(sizeLine) < log.lastIndexOf("process()"));

		// With seconds at 0, end has already passed and the loop never runs; otherwise each turn
		// draws a frame, then idles 16 ms and sleeps 16 ms.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			AppHarness.frame();
			AppHarness.idle(16);
			Thread.sleep(16);
		}
	}

	@Test
	public void declinedAgreementFinishesWithoutTheEngine() {
		BFGActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
		AppHarness.runUntil(() -> AppHarness.answerAgreement(false), 10000);
		AppHarness.runUntil(activity::isFinishing, 10000);
		AppHarness.idle(2000);
		assertFalse(AppHarness.engineLogContains("init("));
	}

	@Test
	public void aSecondInstanceClosedWhileWaitingLeavesTheFirstToShutDown() {
		BFGActivity first = AppHarness.start();
		ActivityController<BFGActivity> second = Robolectric.buildActivity(BFGActivity.class).setup();
		AppHarness.idle(200);
		second.pause().stop().destroy();
		AppHarness.idle(200);
		assertSame(first, AMTActivity.get());
		AppHarness.stop();
		assertTrue(AppHarness.engineLogContains("shutdown()"));
	}

	@Test
	public void theDeviceIdIsKeptForTheNextLaunch() {
		AppHarness.start();
		String first = AMTActivity.get().getAppParams().deviceId;
		AppHarness.stop();
		BFGActivity second = AppHarness.start();
		assertNotEquals("", first);
		assertEquals(first, second.getAppParams().deviceId);
	}
}
