package com.torlera.strategy.battle.galaxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.evriren.AMTActivity;
import com.evriren.MainView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app as Android would, plays the host's GL thread part (the renderer's surface and
 * frame callbacks, run on the view's GL thread) and reads what the engine stand-in was told.
 */
public final class AppHarness {
	public static final String ENGINE_TAG = "BFGEngine";
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
	private static ActivityController<BFGActivity> sController;
	private static Application sProvidersOf;

	static {
		// What the engine is configured with (ad networks to create) and where the game server runs.
		System.setProperty("bfg.engine.adServiceParams.1", "ca-app-pub-3940256099942544~3347511713");
		System.setProperty("bfg.engine.adServiceParams.3", "facebook");
		System.setProperty("bfg.engine.adServiceParams.4", "applovin");
		if (System.getProperty("bfg.gameServerUrl") == null)
			System.setProperty("bfg.gameServerUrl", gameserver.GameServerStub.start().baseUrl);
	}

	private AppHarness() {}

	/** Launches the app, accepts the agreement when asked and runs until the engine is initialised. */
	public static BFGActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public static BFGActivity start(Intent intent) {
		long inits = engineLog().stream().filter(line -> line.startsWith("init(")).count();
		BFGActivity activity = launch(intent);
		playSurface(activity, inits);
		return activity;
	}

	/** Creates, starts and resumes the activity, as the launcher does, without answering the agreement. */
	public static BFGActivity launch(Intent intent) {
		stop();
		installProviders();
		sController = Robolectric.buildActivity(BFGActivity.class, intent).setup();
		return sController.get();
	}

	/** Creates the manifest's content providers once per application, as Android does when it starts the app. */
	private static void installProviders() {
		Application app = RuntimeEnvironment.getApplication();
		if (app == sProvidersOf) return;
		sProvidersOf = app;
		try {
			for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
				Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Answers the agreement dialog if it is up: the positive button accepts, the negative declines. */
	public static boolean answerAgreement(boolean accept) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return false;
		dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		return true;
	}

	/** Plays the GL thread: surface created and changed once the view exists, then frames until the engine is initialised. */
	private static void playSurface(BFGActivity activity, long initsBefore) {
		runUntil(() -> {
			answerAgreement(true);
			return activity.getMainView() != null;
		}, 20000);
		MainView view = activity.getMainView();
		int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
		if (view.getWidth() == 0) {
			w = activity.getResources().getDisplayMetrics().widthPixels;
			h = activity.getResources().getDisplayMetrics().heightPixels;
		}
		final int width = w, height = h;
		onGlThread(() -> {
			renderer(view).onSurfaceCreated(GL, null);
			renderer(view).onSurfaceChanged(GL, width, height);
		});
		runUntil(() -> {
			answerAgreement(true);
			frame();
			return engineLog().stream().filter(line -> line.startsWith("init(")).count() > initsBefore;
		}, 20000);
	}

	/** Draws one frame on the GL thread. */
	public static void frame() {
		AMTActivity activity = AMTActivity.get();
		if (activity == null || activity.getMainView() == null) return;
		MainView view = activity.getMainView();
		onGlThread(() -> renderer(view).onDrawFrame(GL));
	}

	static GLSurfaceView.Renderer renderer(MainView view) {
		try {
			Field field = MainView.class.getDeclaredField("mRenderer");
			field.setAccessible(true);
			return (GLSurfaceView.Renderer) field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the task on the current main view's GL thread and waits for it, idling the main looper meanwhile. */
	public static void onGlThread(Runnable task) {
		AMTActivity activity = AMTActivity.get();
		if (activity == null || activity.getMainView() == null) throw new AssertionError("no main view");
		CountDownLatch done = new CountDownLatch(1);
		activity.getMainView().queueEvent(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		runUntil(() -> done.getCount() == 0, 10000);
	}

	/** Idles the main looper, advancing its clock in small steps, until the condition holds. */
	public static void runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for the given time of its clock. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	public static List<String> engineLog() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE_TAG)) lines.add(item.msg);
		return lines;
	}

	public static boolean engineLogContains(String text) {
		for (String line : engineLog()) if (line.contains(text)) return true;
		return false;
	}

	/** Waits until the engine was told something containing the text and returns that line. */
	public static String waitForEngine(String text) {
		runUntil(() -> engineLogContains(text), 10000);
		for (String line : engineLog()) if (line.contains(text)) return line;
		throw new AssertionError(text);
	}

	public static ActivityController<BFGActivity> controller() {
		return sController;
	}

	/** Finishes and destroys the running activity, waiting until it has released everything. */
	public static void stop() {
		if (sController == null) return;
		ActivityController<BFGActivity> controller = sController;
		sController = null;
		BFGActivity activity = controller.get();
		if (!activity.isFinishing()) activity.finish();
		controller.pause();
		runUntil(() -> !isRegistered(), 10000);
		controller.stop().destroy();
	}

	static boolean isRegistered() {
		try {
			Field field = AMTActivity.class.getDeclaredField("msCurrentActivity");
			field.setAccessible(true);
			return field.get(null) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
