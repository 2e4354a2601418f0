/*
 * Exercises AnalyticsCenter on the started app: Crashlytics keys and messages, the agreement
 * dialog and consent flags, Didomi preferences and listeners, conversion data held for the engine
 * callback, events for services with no implementation, and int-to-enum mapping. Results are read
 * from the recorded fields of the Crashlytics and MRGS objects, from log lines under the
 * Consent_MRGS tag and from the engine log. Consent answers follow the didomi.* system properties,
 * which tearDown clears after stopping the app.
 */
package com.evriren.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.analytics.IConsent.ConsentFlag;
import com.evriren.analytics.impl.Consent_MRGS;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torlera.strategy.battle.galaxy.AppHarness;
import com.torlera.strategy.battle.galaxy.BFGActivity;

import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.tracker.MRGSTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsCenterTest {
	@After
	public void tearDown() {
		AppHarness.stop();
		System.clearProperty("didomi.consentRequired");
		System.clearProperty("didomi.enabledVendors");
	}

	private static AnalyticsCenter center() {
		return AMTActivity.get().getAnalyticsCenter();
	}

	private static long consentLog(String text) {
		return ShadowLog.getLogsForTag("Consent_MRGS").stream().filter(l -> l.msg.contains(text)).count();
	}

	@Test
	public void crashParamsAndMessagesReachCrashlytics() {
		AppHarness.start();
		// The parameter string holds pipe-separated key, value pairs. The trailing odd key has no
		// value and is dropped, and amt_account_id also becomes the user id.
		center().setCrashlyticsParams("k1|v1|amt_account_id|42|odd");
		center().logCrashlyticsMessage("boom");
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		assertEquals("v1", crashlytics.customKeys.get("k1"));
		assertEquals("42", crashlytics.customKeys.get("amt_account_id"));
		assertFalse(crashlytics.customKeys.containsKey("odd"));
		assertEquals("42", crashlytics.userId);
		assertTrue(crashlytics.logs.contains("boom"));
	}

	@Test
	public void agreementIsAskedOnceAndShownFlagFollowsIt() {
		AppHarness.launch(new Intent(Intent.ACTION_MAIN));
		AppHarness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// The shown flag stays false while the agreement dialog is open and turns true only after
		// the agreement is answered.
		assertFalse(center().getConsentFlagValue(ConsentFlag.IsGDPRShown.ordinal()));
		AppHarness.answerAgreement(true);
		AppHarness.runUntil(() -> center().getConsentFlagValue(ConsentFlag.IsGDPRShown.ordinal()), 5000);

		AppHarness.stop();
		// Resetting the shadow makes the null check below see only the second launch. That launch
		// must show no dialog because the earlier answer was kept.
		ShadowAlertDialog.reset();
		AppHarness.launch(new Intent(Intent.ACTION_MAIN));
		AppHarness.runUntil(() -> consentLog("no any reasons to show agreement") == 1, 10000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(center().getConsentFlagValue(ConsentFlag.IsGDPRShown.ordinal()));
	}

	@Test
	public void consentFlagsVendorsAndPreferencesComeFromDidomi() {
		System.setProperty("didomi.enabledVendors", "google,c:googleana-4TXnJigR");
		AppHarness.start();
		// Without didomi.consentRequired both flags read false. The property is set after start
		// and the flags still change, so they are read on each call.
		assertFalse(center().getConsentFlagValue(ConsentFlag.IsConsentRequired.ordinal()));
		assertFalse(center().getConsentFlagValue(ConsentFlag.CanShowConsentPreferences.ordinal()));
		System.setProperty("didomi.consentRequired", "true");
		// Once consent is required, every flag except Num reads true.
		for (ConsentFlag flag : ConsentFlag.values())
			assertEquals(flag.name(), flag != ConsentFlag.Num, center().getConsentFlagValue(flag.ordinal()));
		assertEquals(Set.of("google", "c:googleana-4TXnJigR"), center().getConsentEnabledVendorIds());
		// a Didomi instance that is not ready yet cannot show preferences
		assertFalse(new Consent_MRGS("a", "s", "f", true, "k", "n").getFlagValue(ConsentFlag.CanShowConsentPreferences));

		// Showing preferences raises the recorded count by one and logs #OnShowPreferences once.
		int shown = MRGSDidomi.getInstance().preferencesShown;
		assertTrue(center().consentShowPreferences());
		assertEquals(shown + 1, MRGSDidomi.getInstance().preferencesShown);
		assertEquals(1, consentLog("#OnShowPreferences"));
	}

	@Test
	public void destroyReleasesTheDidomiListeners() {
		AppHarness.start();
		AnalyticsCenter center = center();
		// After destroy the show call still returns true, but no #OnShowPreferences line appears
		// because the listener is released.
		center.destroy();
		assertTrue(center.consentShowPreferences());
		assertEquals(0, consentLog("#OnShowPreferences"));
	}

	@Test
	public void conversionDataIsKeptUntilTheCallbackIsSet() {
		AppHarness.start();
		// Before a callback is set, only the latest value per type is kept, so first is replaced
		// by latest and nothing reaches the engine.
		center().onConversionData(IAnalytics.ConversionDataType.AFOrganic, "first");
		center().onConversionData(IAnalytics.ConversionDataType.AFOrganic, "latest");
		center().onConversionData(IAnalytics.ConversionDataType.AFAppsFlyerID, "af-id");
		AppHarness.idle(200);
		assertFalse(AppHarness.engineLogContains("onAnalyticsConversionData("));

		center().setConversionDataCallback(77);
		// Setting callback 77 sends the held values with their type numbers, 2 for AFOrganic and 3
		// for AFAppsFlyerID. Later data, type 1, goes straight through.
		AppHarness.waitForEngine("onAnalyticsConversionData(2, latest, 77)");
		AppHarness.waitForEngine("onAnalyticsConversionData(3, af-id, 77)");
		center().onConversionData(IAnalytics.ConversionDataType.AFAttribution, "later");
		AppHarness.waitForEngine("onAnalyticsConversionData(1, later, 77)");
		assertFalse(AppHarness.engineLogContains(", first, "));
	}

	@Test
	public void eventsForAnAbsentServiceAreDropped() {
		AppHarness.start();
		int tracked = MRGSTracker.events.size();
		// No type has an implementation, so every call is dropped and the tracker's event count
		// stays the same.
		for (IAnalytics.Type type : IAnalytics.Type.values()) {
			center().logEvent(type.ordinal(), "level_up", "step|1");
			center().logPurchase(type.ordinal(), "buy", "gems", 4.99, "USD", "a|b|c");
			center().setCustomParam(type.ordinal(), "amt_account_id", "42");
			assertNull(center()._getImplByType(type));
		}
		assertEquals(tracked, MRGSTracker.events.size());
	}

	@Test
	public void fromIntMapsIdsAndSendsOthersToNum() {
		// Known ids map to their values, and out-of-range ids such as 5 or -1 map to Num.
		assertEquals(IAnalytics.Type.Firebase, IAnalytics.Type.fromInt(0));
		assertEquals(IAnalytics.Type.MRGS, IAnalytics.Type.fromInt(4));
		assertEquals(IAnalytics.Type.Num, IAnalytics.Type.fromInt(5));
		assertEquals(IAnalytics.Type.Num, IAnalytics.Type.fromInt(-1));
		assertEquals(ConsentFlag.IsConsentRequired, ConsentFlag.fromInt(0));
		assertEquals(ConsentFlag.CanShowConsentPreferences, ConsentFlag.fromInt(4));
		assertEquals(ConsentFlag.Num, ConsentFlag.fromInt(5));
		assertEquals(ConsentFlag.Num, ConsentFlag.fromInt(-1));
	}

	@Test
	public void initCompletesWhenConsentThrows() {
		// an activity with no context makes Consent_MRGS.init throw
		ReflectionHelpers.setStaticField(AMTActivity.class, "msCurrentActivity", new BFGActivity());
		try {
			AtomicBoolean done = new AtomicBoolean();
			// init must still run its completion callback, before returning, when the consent
			// setup throws.
			new AnalyticsCenter().init(() -> done.set(true));
			assertTrue(done.get());
		} finally {
			// Resetting in finally keeps the bare activity from leaking into other tests.
			ReflectionHelpers.setStaticField(AMTActivity.class, "msCurrentActivity", null);
		}
	}
}
