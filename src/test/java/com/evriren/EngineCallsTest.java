/*
 * Drives the started app through its engine-facing paths under Robolectric and checks them against
 * the lines the engine log records. The paths covered are touch input around the splash screen,
 * lifecycle calls once loading completes, frame skipping, dialogs, text fields, URL opening,
 * storage queries and shared GL contexts. Most tests start the app through AppHarness, and
 * tearDown stops it and clears the background-run property so no state reaches the next test.
 * Engine calls arrive asynchronously, so tests wait on expected log lines with waitForEngine or
 * runUntil, or let posted UI work run with idle, before asserting. The Egl proxy supplies the EGL
 * calls the context factory needs without a device.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlera.strategy.battle.galaxy.AppHarness;
import com.torlera.strategy.battle.galaxy.BFGActivity;
import com.torlera.strategy.battle.galaxy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.egl.EglTestLibrary;
import javax.microedition.khronos.opengles.GL;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	/**
	 * Clearing the property keeps the one-second background run set by the lifecycle test from
	 * reaching later tests, and stopping the harness ends the app even when a test fails midway.
	 */
	@After
	public void tearDown() {
		System.clearProperty("bfg.engine.runInBgSeconds");
		AppHarness.stop();
	}

	/**
	 * Builds a touch event whose pointers carry the given ids in order and takes x,y pairs from
	 * xy, so xy needs two values per id. Down time and event time are both the current uptime,
	 * with no meta or button state and a precision of 1.
	 */
	private static MotionEvent touch(int action, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Counts engine log lines equal to the whole given line, whereas waitForEngine is also fed
	 * partial lines in these tests.
	 */
	private static int count(String line) {
		int n = 0;
		for (String l : AppHarness.engineLog()) if (l.equals(line)) n++;
		return n;
	}

	@Test
	public void loadingScreenThenTouchesReachTheEngine() {
		BFGActivity activity = AppHarness.start();
		MainView view = activity.getMainView();
		MotionEvent down = touch(MotionEvent.ACTION_DOWN, new int[]{0}, 10, 20);
		// The same down event is reused below. While the splash is up the view returns false, and
		// after hideSplashScreen it is consumed.
		assertFalse("no touches while the splash is up", view.dispatchTouchEvent(down));

		// A progress of 5000 is shown as Loading 50%, and idle lets the text update run before it
		// is read.
		activity.onInitialLoadingProgress(5000);
		AppHarness.idle(50);
		assertEquals("Loading 50%", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
		activity.hideSplashScreen();
		AppHarness.idle(50);
		RelativeLayout layout = activity.getMainLayout();
		// Hiding the splash removes the tagged splash view and also the loading bar, loading text
		// and version text.
		assertNull(layout.findViewWithTag("AMTSplashScreen"));
		assertNull(activity.findViewById(R.id.loadingBar));
		assertNull(activity.findViewById(R.id.loadingText));
		assertNull(activity.findViewById(R.id.versionText));

		assertTrue(view.dispatchTouchEvent(down));
		// Each pointer array holds x,y pairs for ids 0 to 3 in slot order, with -1 marking an
		// empty slot. The first array holds the pointers the event acts on and the second every
		// pointer down. The last number is the action code, 0 here for a down.
		AppHarness.waitForEngine("onInputEvent([10, 20, -1, -1, -1, -1, -1, -1], 4, [10, 20, -1, -1, -1, -1, -1, -1], 4, 0)");
		// With frames to skip pending, the view declines touches instead of passing them on.
		view.setFramesToSkip(2);
		assertFalse("not consumed while frames are skipped", view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[]{0}, 10, 20)));
	}

	@Test
	public void dumpEventFillsSlotsByPointerIdAndIgnoresIdsFromFour() {
		AppHarness.start();
		MainView view = AMTActivity.get().getMainView();
		// Pointer indexes 1 and 2 shifted into the action's index bits, so ACTION_POINTER_DOWN
		// names the second or third pointer of the event.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, third = 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dumpEvent(touch(MotionEvent.ACTION_DOWN, new int[]{0}, 1, 2));
		// Id 5 has no slot, so this event reports no acting pointer while the all-pointers array
		// still holds id 0 at 1,2.
		view.dumpEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[]{0, 5}, 1, 2, 7, 8));
		// Id 2 lands in the third slot, positions 4 and 5, chosen by its id rather than by its
		// pointer index.
		view.dumpEvent(touch(MotionEvent.ACTION_POINTER_DOWN | third, new int[]{0, 5, 2}, 1, 2, 7, 8, 5, 6));
		// The move keeps ids 0 and 2, again drops id 5's 9,9, and carries action code 1.
		view.dumpEvent(touch(MotionEvent.ACTION_MOVE, new int[]{0, 5, 2}, 3, 4, 9, 9, 15, 16));
		// dumpEvent is called directly while the splash is still up, so these lines arrive without
		// dispatchTouchEvent's splash check.
		AppHarness.waitForEngine("onInputEvent([1, 2, -1, -1, -1, -1, -1, -1], 4, [1, 2, -1, -1, -1, -1, -1, -1], 4, 0)");
		AppHarness.waitForEngine("onInputEvent([-1, -1, -1, -1, -1, -1, -1, -1], 4, [1, 2, -1, -1, -1, -1, -1, -1], 4, 0)");
		AppHarness.waitForEngine("onInputEvent([-1, -1, -1, -1, 5, 6, -1, -1], 4, [1, 2, -1, -1, 5, 6, -1, -1], 4, 0)");
		AppHarness.waitForEngine("onInputEvent([3, 4, -1, -1, 15, 16, -1, -1], 4, [3, 4, -1, -1, 15, 16, -1, -1], 4, 1)");
	}

	@Test
	public void aPointerLeftDownAfterAnotherLiftsStaysInAllPointers() {
		BFGActivity activity = AppHarness.start();
		activity.hideSplashScreen();
		MainView view = activity.getMainView();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[]{0}, 100, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[]{0, 1}, 100, 200, 300, 400));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[]{0, 1}, 110, 210, 310, 390));
		// POINTER_UP without index bits lifts pointer index 0, which is id 0, while id 1 stays
		// down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[]{0, 1}, 110, 210, 310, 390));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[]{1}, 330, 380));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[]{1}, 330, 380));
		// After id 0 lifts, its slot reads -1 in both arrays, and id 1 stays in slot 1 for the
		// move (code 1) and the final up (code 2).
		AppHarness.waitForEngine("onInputEvent([-1, -1, 330, 380, -1, -1, -1, -1], 4, [-1, -1, 330, 380, -1, -1, -1, -1], 4, 1)");
		AppHarness.waitForEngine("onInputEvent([-1, -1, 330, 380, -1, -1, -1, -1], 4, [-1, -1, 330, 380, -1, -1, -1, -1], 4, 2)");

		// A cancelled gesture ends every pointer, not only the one it names.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[]{0}, 100, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[]{0, 1}, 100, 200, 300, 400));
		// Had id 1 survived this cancel, the all-pointers array of the next down would still show
		// 300,400.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[]{0, 1}, 100, 200, 300, 400));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[]{0}, 50, 60));
		AppHarness.waitForEngine("onInputEvent([50, 60, -1, -1, -1, -1, -1, -1], 4, [50, 60, -1, -1, -1, -1, -1, -1], 4, 0)");
	}

	@Test
	public void lifecycleReachesTheEngineAfterLoading() {
		// With this property set, the paused app keeps calling process(), which the runUntil below
		// waits for.
		System.setProperty("bfg.engine.runInBgSeconds", "1");
		BFGActivity activity = AppHarness.start();
		// Back and pause before onInitialLoadingComplete must leave no engine call. The activity
		// is resumed again so that the next pause is a real transition.
		activity.onBackPressed();
		AppHarness.controller().pause();
		AppHarness.idle(100);
		assertFalse("nothing before loading completes", AppHarness.engineLogContains("onBackBtnPressed") || AppHarness.engineLogContains("onDeactivate"));
		AppHarness.controller().resume();

		activity.onInitialLoadingComplete();
		AppHarness.controller().pause();
		AppHarness.waitForEngine("onDeactivate()");
		int processed = count("process()");
		// More than two further process() calls within 5 seconds while paused show that background
		// updates are running.
		AppHarness.runUntil(() -> count("process()") > processed + 2, 5000);
		// Each lifecycle step maps to one engine call: stop to onEnterBackground, start to
		// onResumeForeground and resume to onActivate.
		AppHarness.controller().stop();
		AppHarness.waitForEngine("onEnterBackground()");
		AppHarness.controller().start();
		AppHarness.waitForEngine("onResumeForeground()");
		AppHarness.controller().resume();
		AppHarness.waitForEngine("onActivate()");
		AppHarness.frame();
		// After resume the view renders continuously again and the background timer field is
		// cleared.
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, activity.getMainView().getRenderMode());
		assertNull("background timers stop on resume", ((AMTActivity) activity).mBGUpdateTimer);
		int afterResume = count("process()");
		// With the timer gone, 300 ms of idling without frames adds no process() call.
		AppHarness.idle(300);
		assertEquals(afterResume, count("process()"));
		activity.onBackPressed();
		AppHarness.waitForEngine("onBackBtnPressed()");

		// Stopping calls shutdown() and clears the current activity, and a new start sets it
		// again.
		AppHarness.stop();
		AppHarness.waitForEngine("shutdown()");
		assertNull(AMTActivity.get());
		AppHarness.start();
		assertNotNull(AMTActivity.get());
	}

	@Test
	public void framesToSkipHoldProcessUntilTheLastOne() {
		BFGActivity activity = AppHarness.start();
		// With three frames to skip, the first two frames call no process() and the third calls it
		// once.
		activity.getMainView().setFramesToSkip(3);
		int before = count("process()");
		AppHarness.frame();
		AppHarness.frame();
		assertEquals(before, count("process()"));
		AppHarness.frame();
		assertEquals(before + 1, count("process()"));
	}

	@Test
	public void messageBoxWaitDialogAndSleepMode() {
		BFGActivity activity = AppHarness.start();
		// idle lets the box appear before the latest dialog is read from the shadow.
		AMTRoot.showMessageBox("Title", "Some text", 0);
		AppHarness.idle(50);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(box).getTitle().toString());
		assertEquals("Some text", shadowOf(box).getMessage().toString());

		AMTRoot.setWaitDialogVisible(true);
		AppHarness.idle(50);
		AMTActivity amt = activity;
		// The first wait dialog is kept so the check below can show that a second show request
		// reuses it and keeps it showing.
		Object dialog = amt.mWaitDialog;
		AMTRoot.setWaitDialogVisible(true);
		AppHarness.idle(50);
		assertTrue(activity.isWaitDialogVisible());
		assertTrue(amt.mWaitDialog == dialog && amt.mWaitDialog.isShowing());
		AMTRoot.setWaitDialogVisible(false);
		AppHarness.idle(50);
		assertFalse(activity.isWaitDialogVisible());

		// Disabling sleep mode turns on the main view's keep-screen-on flag.
		activity.setSleepModeEnable(false);
		assertTrue(activity.getMainView().getKeepScreenOn());
	}

	@Test
	public void textFieldEditingEndsWithATouchOutside() {
		BFGActivity activity = AppHarness.start();
		// The asserted margins are top 10 and left 20, and the asserted width and height equal 220
		// - 20 and 60 - 10.
		AMTRoot.createTextField(7, 10, 20, 220, "sans-serif", 0, 0, "hello", 60, 14, 255, false, false, true);
		AppHarness.idle(50);
		MyTextField field = activity.findViewById(7);
		assertEquals("hello", field.getText().toString());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(20, params.leftMargin);
		assertEquals(10, params.topMargin);
		assertEquals(200, params.width);
		assertEquals(50, params.height);
		assertTrue(field.hasFocus());
		// The activity's current focus is set on its shadow, so the outside touch is handled with
		// the field as the focused view.
		shadowOf(activity).setCurrentFocus(field);

		field.setText("typed");
		// A touch up at 300,300 lies outside the field's 20..220 by 10..60 area. It ends editing
		// with the typed text and false, and it removes the field.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[]{0}, 300, 300));
		AppHarness.waitForEngine("onTextFieldEditingFinished(7, typed, false)");
		assertNull(activity.getMainLayout().findViewById(7));
	}

	@Test
	public void textFieldEditingEndsOnceWithTheReturnKey() {
		BFGActivity activity = AppHarness.start();
		AMTRoot.createTextField(101, 50, 40, 340, "Arial", 0, 0, "Player1", 110, 18, 255, false, false, true);
		AppHarness.idle(50);
		MyTextField field = activity.findViewById(101);
		field.setText("Nova-7");
		// DONE and then an Enter key up both try to end editing, yet the counts below show that
		// Nova-7 is reported only once.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertNull(activity.getMainLayout().findViewById(101));
		AMTRoot.createTextField(101, 50, 40, 340, "Arial", 0, 0, "Player1", 110, 18, 255, false, false, true);
		AppHarness.idle(50);
		MyTextField next = activity.findViewById(101);
		// An untouched field reports its starting text, Player1, and Enter down and up together
		// give a single report.
		next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertNull(activity.getMainLayout().findViewById(101));
		AppHarness.waitForEngine("onTextFieldEditingFinished(101, Player1, true)");
		assertEquals(1, count("onTextFieldEditingFinished(101, Nova-7, true)"));
		assertEquals(1, count("onTextFieldEditingFinished(101, Player1, true)"));
	}

	@Test
	public void openUrlAddsTheMissingScheme() {
		BFGActivity activity = AppHarness.start();
		AMTRoot.openURL("example.com/news");
		AppHarness.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}

	@Test
	public void availableStorageSpaceIsTheFreeBytesOfThePath() {
		// The path gets 100 blocks, 50 free and 40 available. The result is the 40 available
		// blocks times the shadow's 4096-byte block size, so free blocks are not used.
		ShadowStatFs.registerStats("/data/game", 100, 50, 40);
		assertEquals(40L * 4096, AMTRoot.getAvailableStorageSpace("/data/game"));
	}

	/** EGL is the device's: a test double that hands out contexts and surfaces and records what is destroyed. */
	static class Egl {
		/**
		 * Number of contexts eglCreateContext hands out before it answers EGL_NO_CONTEXT. It
		 * counts down on each call, so a value of 2 gives exactly two contexts.
		 */
		int contextsToGive = Integer.MAX_VALUE;
		/**
		 * Synchronized because worker threads release contexts at the same time. It holds args[1]
		 * of each destroy call, which is the surface or context destroyed.
		 */
		final List<Object> destroyed = Collections.synchronizedList(new ArrayList<>());
		/**
		 * A dynamic proxy over EGL10 that answers only the calls named below, and any other method
		 * returns null.
		 */
		final EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "eglCreateContext": return contextsToGive-- <= 0 ? EGL10.EGL_NO_CONTEXT : new EGLContext() {
					@Override public GL getGL() { return null; }
				};
				case "eglCreatePbufferSurface": return new EGLSurface() {};
				case "eglGetDisplay": return new EGLDisplay() {};
				case "eglDestroySurface":
				// Both destroy calls take the display first and the object second, so args[1] is
				// what gets destroyed.
				case "eglDestroyContext": destroyed.add(args[1]); return true;
				case "eglMakeCurrent": return true;
				case "eglGetError": return EGL10.EGL_SUCCESS;
				default: return null;
			}
		});
	}

	@Test
	public void sharedGlContextsAreCountedPerThread() throws Exception {
		EglTestLibrary.load();
		BFGActivity activity = AppHarness.start();
		// The factory is a private MainView field, so it is read by reflection. createContext with
		// the fake EGL gives it the main context that the shared-context calls below work with.
		Field field = MainView.class.getDeclaredField("mContextFactory");
		field.setAccessible(true);
		ContextFactory factory = (ContextFactory) field.get(activity.getMainView());
		Egl egl = new Egl();
		factory.createContext(egl.egl, new EGLDisplay() {}, new EGLConfig() {});

		// Two creates on one thread share one counted entry. The first release only lowers the
		// count, and the second destroys the context and its pbuffer surface, two objects. A third
		// release has nothing left and returns false.
		assertTrue(activity.createSharedGLContext());
		assertTrue(activity.createSharedGLContext());
		assertEquals(1, factory.mSharedContexts.size());
		assertTrue(activity.releaseSharedGLContext());
		assertTrue(egl.destroyed.isEmpty());
		assertTrue(activity.releaseSharedGLContext());
		assertEquals(2, egl.destroyed.size());
		assertFalse(activity.releaseSharedGLContext());

		// Worker threads take and give back their contexts at the same time.
		List<Thread> workers = new ArrayList<>();
		List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
		// Eight threads each run 500 create-and-release pairs. Any refusal or thrown error is
		// collected, and the map must end empty.
		for (int t = 0; t < 8; t++) {
			Thread worker = new Thread(() -> {
				for (int i = 0; i < 500; i++) {
					if (!activity.createSharedGLContext() || !activity.releaseSharedGLContext()) failures.add(new AssertionError("refused"));
				}
			});
			worker.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
			workers.add(worker);
			worker.start();
		}
		for (Thread worker : workers) worker.join();
		assertEquals(List.of(), failures);
		assertTrue(factory.mSharedContexts.isEmpty());

		// A thread that falls back to the persistent context gives it back undestroyed; it goes with the main context.
		ContextFactory fallback = new ContextFactory(2);
		Egl twoContexts = new Egl();
		// createContext spends the budget of two on the main and persistent contexts, so the
		// shared request gets EGL_NO_CONTEXT and takes the persistent one.
		twoContexts.contextsToGive = 2;
		EGLContext main = fallback.createContext(twoContexts.egl, new EGLDisplay() {}, new EGLConfig() {});
		assertTrue(fallback.createSharedContext());
		EGLContext persistent = fallback.mSharedContexts.get(0).sharedContext;
		assertTrue(fallback.releaseSharedContext());
		assertFalse(twoContexts.destroyed.contains(persistent));
		fallback.destroyContext(twoContexts.egl, new EGLDisplay() {}, main);
		assertTrue(twoContexts.destroyed.containsAll(List.of(main, persistent)));

		// With no context to be had and no persistent one, the pbuffer made for it is destroyed again.
		ContextFactory failing = new ContextFactory(2);
		Egl onlyMain = new Egl();
		// With a budget of one only the main context is made, so no persistent context exists to
		// fall back on.
		onlyMain.contextsToGive = 1;
		failing.createContext(onlyMain.egl, new EGLDisplay() {}, new EGLConfig() {});
		assertFalse(failing.createSharedContext());
		assertEquals(1, onlyMain.destroyed.size());
		assertTrue(failing.mSharedContexts.isEmpty());
	}
}
