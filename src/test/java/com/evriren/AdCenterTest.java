/*
 * Robolectric tests of AdCenter and its ad network services. Each test starts the app through
 * AppHarness and stops it afterwards. Engine-side calls such as prepareAd and showAd run on the GL
 * thread, and results are checked as engine log lines, each a native callback name with its
 * arguments, such as onAdPrepared(4, true, 104). Banners are checked as MaxAdView children of the
 * main layout.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.impl.AdMobImplementation;
import com.torlera.strategy.battle.galaxy.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdCenterTest {
	private AMTActivity activity;
	private AdCenter center;

	@Before
	public void setUp() {
		activity = AppHarness.start();
		center = activity.getAdCenter();
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	/**
	 * Shorthand for AppHarness.onGlThread; showBanner, hideBanner and the direct service calls do
	 * not go through it.
	 */
	private static void gl(Runnable task) {
		AppHarness.onGlThread(task);
	}

	@Test
	public void preparesRewardedAdsOfEachNetwork() {
		// Callback ids 101, 103 and 104 must come back unchanged in each network's onAdPrepared
		// line.
		for (int type : new int[]{1, 3, 4}) {
			gl(() -> center.prepareAd(type, "unit" + type, 100 + type));
			AppHarness.waitForEngine("onAdPrepared(" + type + ", true, " + (100 + type) + ")");
		}
		// loaded: answered at once, before a load could fill
		gl(() -> center.prepareAd(4, "unit4", 200));
		// The empty GL task lets the prepare run; the check after it is a plain lookup, not a
		// wait, so a prepared unit is answered without a new load.
		gl(() -> {});
		assertTrue(AppHarness.engineLogContains("onAdPrepared(4, true, 200)"));
		gl(() -> center.prepareAd(0, "u", 300));
		gl(() -> center.prepareAd(9, "u", 301));
		// Types 0 and 9 are answered false, each with its own callback id.
		AppHarness.waitForEngine("onAdPrepared(0, false, 300)");
		AppHarness.waitForEngine("onAdPrepared(9, false, 301)");
	}

	@Test
	public void answersEachPrepareOnce() {
		gl(() -> center.prepareAd(4, "unit4", 4301));
		AppHarness.waitForEngine("onAdPrepared(4, true, 4301)");
		assertTrue(center.showBanner(4, "banner", 0, 0, 300, 50));
		MaxAdView banner = banners(activity.getMainLayout()).get(0);
		AppHarness.runUntil(() -> banner.getChildCount() == 1, 5000);
		AppHarness.idle(1000);
		// The idle second leaves time for a late answer; exactly one onAdPrepared line means the
		// banner load sent none.
		assertEquals(1, AppHarness.engineLog().stream().filter(l -> l.startsWith("onAdPrepared(")).count());

		// a banner's load says nothing of a rewarded ad that fails to load
		assertTrue(center.showBanner(4, "banner", 0, 0, 300, 50));
		// An empty unit id makes the load fail, so no true answer may follow even with a banner
		// loaded.
		gl(() -> center.prepareAd(4, "", 4302));
		AppHarness.idle(1000);
		assertFalse(AppHarness.engineLogContains("onAdPrepared(4, true, 4302)"));
	}

	@Test
	public void showsRewardedAdsAndRewardsAfterClose() {
		for (int type : new int[]{1, 3, 4}) {
			gl(() -> center.prepareAd(type, "unit" + type, 100 + type));
			AppHarness.waitForEngine("onAdPrepared(" + type + ", true, " + (100 + type) + ")");
			gl(() -> center.showAd(type, "unit" + type, 400 + type));
			// Result 1 means rewarded; the callback 400 + type ties each reward to its show.
			AppHarness.waitForEngine("onAdReward(" + type + ", 1, " + (400 + type) + ")");
		}
		// closed before its end, an AdMob ad finishes unrewarded and is spent
		gl(() -> center.prepareAd(1, "unit1", 450));
		AppHarness.waitForEngine("onAdPrepared(1, true, 450)");
		gl(() -> center.showAd(1, "unit1", 451));
		AppHarness.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
		ShadowDialog.getLatestDialog().cancel();
		AppHarness.waitForEngine("onAdReward(1, 0, 451)");
		assertFalse(center.getService(1).hasAd("unit1"));
		// unit4 was used up in the loop and not prepared again, so this show answers 0.
		gl(() -> center.showAd(4, "unit4", 500));
		AppHarness.waitForEngine("onAdReward(4, 0, 500)");
		gl(() -> center.showAd(0, "u", 501));
		AppHarness.waitForEngine("onAdReward(0, 0, 501)");

		// a pending show drops further shows and prepares
		gl(() -> center.prepareAd(4, "unit4", 600));
		AppHarness.waitForEngine("onAdPrepared(4, true, 600)");
		// All three calls share one GL task, so the second show and the prepare arrive while the
		// first show is still pending.
		gl(() -> {
			center.showAd(4, "unit4", 601);
			center.showAd(4, "unit4", 602);
			center.prepareAd(1, "unit1", 603);
		});
		AppHarness.waitForEngine("onAdReward(4, 1, 601)");
		AppHarness.idle(1000);
		for (String line : AppHarness.engineLog()) {
			// The callback id is the last argument of every engine line, so the suffix catches any
			// answer to 602 or 603.
			assertFalse(line, line.endsWith(", 602)") || line.endsWith(", 603)"));
		}
	}

	@Test
	public void appLovinBannerShowsMovesAndHides() {
		RelativeLayout main = activity.getMainLayout();
		// The four numbers are left, top, width and height, as assertLayout reads them from the
		// margins and size.
		assertTrue(center.showBanner(4, "banner", 10, 20, 300, 50));
		MaxAdView banner = banners(main).get(0);
		AppHarness.runUntil(() -> banner.getChildCount() == 1, 5000);
		assertLayout(banner, 10, 20, 300, 50);

		// The same unit again moves and resizes the existing view instead of adding a second one.
		assertTrue(center.showBanner(4, "banner", 30, 40, 320, 60));
		assertSame(banner, banners(main).get(0));
		assertEquals(1, banners(main).size());
		assertLayout(banner, 30, 40, 320, 60);

		// Refused for unit other with zero width; the first banner stays, as the hide below shows.
		assertFalse(center.showBanner(4, "other", 0, 0, 0, 50));
		// Hiding detaches the view and empties it; a second hide has nothing left and returns
		// false.
		assertTrue(center.hideBanner(4, "banner"));
		assertNull(banner.getParent());
		assertEquals(0, banner.getChildCount());
		assertFalse(center.hideBanner(4, "banner"));
	}

	private static List<MaxAdView> banners(ViewGroup group) {
		List<MaxAdView> list = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof MaxAdView) list.add((MaxAdView) group.getChildAt(i));
		}
		return list;
	}

	private static void assertLayout(MaxAdView banner, int x, int y, int w, int h) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
		assertArrayEquals(new int[]{x, y, w, h}, new int[]{params.leftMargin, params.topMargin, params.width, params.height});
	}

	@Test
	public void mediationDebuggerActionReachesAppLovin() {
		int before = AppLovinSdk.getInstance(activity).mediationDebuggerShows;
		gl(() -> center.doAction(4, "show_mediation_debugger"));
		assertEquals(before + 1, AppLovinSdk.getInstance(activity).mediationDebuggerShows);
	}

	@Test
	public void trackingAttributionIsDeliveredOncePerRequest() {
		// Null data first, so request 700 has to wait until data is set.
		AdCenter.setTrackingAttributionData(null);
		gl(() -> AdCenter.getTrackingAttributionData(700));
		AdCenter.setTrackingAttributionData("af=1");
		AppHarness.waitForEngine("onTrackingAttributionDataReceived(af=1, 700)");
		AdCenter.setTrackingAttributionData("af=2");
		gl(() -> AdCenter.getTrackingAttributionData(701));
		AppHarness.waitForEngine("onTrackingAttributionDataReceived(af=2, 701)");
		AppHarness.idle(100);
		// Exactly two deliveries: setting af=2 does not answer request 700 again, and request 701
		// gets the data already held.
		assertEquals(2, AppHarness.engineLog().stream().filter(l -> l.startsWith("onTrackingAttributionDataReceived")).count());
	}

	@Test
	public void destroyReachesTheServices() {
		IAdService adMob = center.getService(AdServiceType.asAdMob.ordinal());
		IAdService facebook = center.getService(AdServiceType.asFacebook.ordinal());
		gl(() -> center.prepareAd(1, "unit1", 101));
		AppHarness.waitForEngine("onAdPrepared(1, true, 101)");
		gl(() -> center.prepareAd(3, "fb1", 102));
		AppHarness.waitForEngine("onAdPrepared(3, true, 102)");
		assertTrue(center.showBanner(4, "banner", 0, 0, 300, 50));
		MaxAdView banner = banners(activity.getMainLayout()).get(0);
		AppHarness.runUntil(() -> banner.getChildCount() == 1, 5000);
		// Stopped here so the checks see the state after destroy; tearDown stops the harness
		// again.
		AppHarness.stop();
		assertFalse(adMob.hasAd("unit1"));
		assertFalse(facebook.hasAd("fb1"));
		assertNull(banner.getParent());
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void appLovinRetriesFailedLoadsWithGrowingDelay() {
		long start = SystemClock.uptimeMillis();
		gl(() -> center.prepareAd(4, "", 800));
		List<Long> loads = new ArrayList<>();
		while (loads.size() < 3) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			long count = ShadowLog.getLogsForTag("AdAppLovinImplementation").stream().filter(i -> i.msg.equals("loadVideo() unitId = ")).count();
			// The first load is count 1, so each time the count passes the recorded loads plus
			// one, a retry time is recorded.
			if (count > loads.size() + 1) loads.add(SystemClock.uptimeMillis());
		}
		// each failure comes 200 ms after its load; the retries wait 2, 4 and 8 s
		assertEquals(2200, loads.get(0) - start, 40);
		assertEquals(4200, loads.get(1) - loads.get(0), 10);
		assertEquals(8200, loads.get(2) - loads.get(1), 10);
	}

	@Test
	public void facebookLoadsOneUnitAtATime() {
		IAdService facebook = center.getService(AdServiceType.asFacebook.ordinal());
		// f2 is asked for while f1 is still loading and has to wait until f1 is ready.
		facebook.loadVideo("f1");
		facebook.loadVideo("f2");
		AppHarness.runUntil(() -> facebook.hasAd("f1"), 5000);
		assertFalse(facebook.hasAd("f2"));
		AppHarness.runUntil(() -> facebook.hasAd("f2"), 5000);
	}

	@Test
	public void adMobDefersTheLatestLoadUntilInitialised() {
		// A new instance outside AdCenter; only m2, the last unit asked for, gets loaded, and m1
		// is dropped.
		AdMobImplementation adMob = new AdMobImplementation();
		adMob.loadVideo("m1");
		adMob.loadVideo("m2");
		assertFalse(adMob.hasAd("m2"));
		AppHarness.runUntil(() -> adMob.hasAd("m2"), 5000);
		assertFalse(adMob.hasAd("m1"));
	}

	@Test
	public void helperSplitsParameterStrings() {
		String key = "bfg.engine.adServiceParams.0";
		try {
			// Property suffix 0 is the one asUnity reads; a|b splits on the bar into two
			// parameters, and a bare bar counts as not provided.
			System.setProperty(key, "a|b");
			assertArrayEquals(new String[]{"a", "b"}, AdServicesHelper.getParams(AdServiceType.asUnity));
			assertTrue(AdServicesHelper.isProvided(AdServiceType.asUnity));
			System.setProperty(key, "|");
			assertFalse(AdServicesHelper.isProvided(AdServiceType.asUnity));
			System.clearProperty(key);
			assertNull(AdServicesHelper.getParams(AdServiceType.asUnity));
		} finally {
			// Cleared in finally so a failed assertion cannot leak the property into later tests.
			System.clearProperty(key);
		}
	}
}
