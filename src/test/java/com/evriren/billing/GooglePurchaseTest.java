/*
 * Drives PurchaseCenter's Google Play path on a started app and reads results from the engine's
 * onPurchaseFinish, onPurchaseRequestProductInfoFinish and onPurchaseConsumed lines and from
 * amt_Bil log lines. BillingClient.testPurchaseState decides whether purchases come back unpaid,
 * purchased or pending. tearDown sets it back to unspecified, so each test starts unpaid. In
 * onPurchaseFinish lines the second list holds one status per product (0 not completed, 1
 * purchased, 2 restored), and the last number echoes the request id.
 */
package com.evriren.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evriren.AMTActivity;
import com.torlera.strategy.battle.galaxy.AppHarness;
import com.torlera.strategy.battle.galaxy.BFGActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/** Google Play purchases from the started app, as the engine calls PurchaseCenter, against the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {
	private BFGActivity activity;
	private PurchaseCenter center;

	@Before
	public void setUp() throws Exception {
		activity = AppHarness.start();
		// getPurchaseCenter is not public, so it is called by reflection.
		Method get = AMTActivity.class.getDeclaredMethod("getPurchaseCenter");
		get.setAccessible(true);
		center = (PurchaseCenter) get.invoke(activity);
	}

	@After
	public void tearDown() {
		BillingClient.testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
		AppHarness.stop();
	}

	/**
	 * Returns true when any amt_Bil log line contains the text. Error lines carry a numeric code
	 * and sometimes extra info.
	 */
	private static boolean billingLog(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("amt_Bil")) if (item.msg.contains(text)) return true;
		return false;
	}

	/** As a paying user, buys the in-app product and subscribes. */
	private void buyBoth() {
		// Waits for status 1 on each purchase before sending the next request, because requests
		// that overlap a running one are refused.
		BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED;
		center.startPurchase("crystals_small", "item", 90);
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small], [1], ");
		center.startSubscribe("vip_monthly", "vip", "", 91);
		AppHarness.waitForEngine("onPurchaseFinish([vip_monthly], [1], ");
	}

	@Test
	public void productInfoListsCatalogProductsAndOwnedSubscriptions() {
		// The unknown ids nope and crystals_large are left out of the answer.
		center.requestProductInfo(new String[]{"crystals_small", "nope"}, new String[]{"vip_monthly", "crystals_large"}, 1);
		// Request 2 is sent while request 1 is still running, so it is answered with empty lists
		// and an error line with code 22 is logged.
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 2);
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([], [], [], [], 2)");
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([crystals_small, vip_monthly], [Pile of crystals, VIP membership], [$0.99, $4.99], [false, false], 1)");
		assertTrue(billingLog("Purchase error: 22"));
		assertTrue(center.isSubscriptionSupported() && center.isSubscriptionUpdateSupported());
		// Request id 0 is answered with empty lists.
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 0);
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([], [], [], [], 0)");

		buyBoth();
		center.requestProductInfo(new String[]{"crystals_small"}, new String[]{"vip_monthly"}, 3);
		// The fourth list now reads true for the owned subscription and stays false for the bought
		// in-app product.
		AppHarness.waitForEngine("[$0.99, $4.99], [false, true], 3)");
	}

	@Test
	public void unpaidStoreCompletesNothing() {
		// With the state unspecified nothing is paid, so both finishes carry status 0 and an empty
		// receipt.
		center.startPurchase("crystals_small", "item", 4);
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small], [0], [], [[]], [], 4)");
		center.startSubscribe("vip_monthly", "vip", "", 5);
		AppHarness.waitForEngine("onPurchaseFinish([vip_monthly], [0], [], [[]], [], 5)");
		assertTrue(billingLog("Purchase error: 27. Additional info: Purchasing item: vip_monthly"));
		center.requestProductInfo(new String[]{"crystals_small"}, new String[]{"vip_monthly"}, 6);
		AppHarness.waitForEngine("[false, false], 6)");
		// Restore, collect and consume find nothing owned.
		center.restorePurchases(7);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 7)");
		center.collectForgotten(8);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 8)");
		center.consumePurchase("crystals_small", "item", 9);
		AppHarness.waitForEngine("onPurchaseConsumed(crystals_small, false, item, 9)");
	}

	@Test
	public void paidPurchaseAndSubscriptionComeWithReceipts() {
		BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED;
		center.startPurchase("crystals_small", "item", 10);
		// Waiting on a prefix returns the whole engine line, which holds the receipt bytes.
		String line = AppHarness.waitForEngine("onPurchaseFinish([crystals_small], [1], [], [[");
		// The receipt is base64(signature)|base64(original JSON), logged as signed bytes.
		String[] bytes = line.substring(line.indexOf("[[") + 2, line.indexOf("]]")).split(", ");
		byte[] receipt = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) receipt[i] = Byte.parseByte(bytes[i]);
		String[] parts = new String(receipt).split("\\|");
		assertTrue(Base64.decode(parts[0], Base64.DEFAULT).length > 0);
		String json = new String(Base64.decode(parts[1], Base64.DEFAULT));
		assertTrue(json, json.contains("\"productIds\":[\"crystals_small\"]") && json.contains("\"purchaseToken\""));
		center.startSubscribe("vip_monthly", "vip", "", 11);
		AppHarness.waitForEngine("onPurchaseFinish([vip_monthly], [1], ");

		// Buying an owned product again gets the store's already-owned answer: every owned purchase is applied.
		center.startPurchase("crystals_small", "item", 12);
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small, vip_monthly], [1, 1], ");
	}

	@Test
	public void restoreGivesOwnedPurchasesAsRestored() {
		buyBoth();
		center.restorePurchases(13);
		// Restored purchases carry status 2 rather than 1.
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small, vip_monthly], [2, 2], ");
	}

	@Test
	public void collectForgottenGivesOwnedPurchasesFoundByProductInfoOnce() {
		buyBoth();
		// Right after buying, collectForgotten has nothing. Owned purchases become collectable
		// only after product info has found them, and they are given out just once.
		center.collectForgotten(14);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 14)");
		center.requestProductInfo(new String[]{"crystals_small"}, new String[]{"vip_monthly"}, 15);
		AppHarness.waitForEngine(", 15)");
		center.collectForgotten(16);
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small, vip_monthly], [1, 1], ");
		center.collectForgotten(17);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 17)");
	}

	@Test
	public void consumeUsesUpAnInAppPurchaseAndAcknowledgesASubscription() {
		buyBoth();
		// An in-app purchase is consumed once and fails the second time. A subscription is
		// acknowledged and reports true each time.
		center.consumePurchase("crystals_small", "item", 18);
		AppHarness.waitForEngine("onPurchaseConsumed(crystals_small, true, item, 18)");
		center.consumePurchase("crystals_small", "item", 19);
		AppHarness.waitForEngine("onPurchaseConsumed(crystals_small, false, item, 19)");
		center.consumePurchase("vip_monthly", "vip", 20);
		AppHarness.waitForEngine("onPurchaseConsumed(vip_monthly, true, vip, 20)");
		center.consumePurchase("vip_monthly", "vip", 21);
		AppHarness.waitForEngine("onPurchaseConsumed(vip_monthly, true, vip, 21)");
	}

	@Test
	public void pendingPurchaseIsNotCompletedAndIsKnownAfterARestart() throws Exception {
		BillingClient.testPurchaseState = Purchase.PurchaseState.PENDING;
		center.startPurchase("crystals_small", "item", 22);
		// A pending purchase finishes with status 0 and logs code 26, and restore does not list
		// it.
		assertTrue(AppHarness.waitForEngine(", 22)").startsWith("onPurchaseFinish([crystals_small], [0], [], [["));
		assertTrue(billingLog("Purchase error: 26"));
		center.restorePurchases(23);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 23)");

		// A new start learns of the pending purchase from product info; buying it again is reported pending.
		ShadowLog.clear(); // the harness's start waits for a fresh "init(" line
		// Calling setUp again starts the app anew and fetches the new purchase center.
		setUp();
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 24);
		AppHarness.waitForEngine(", 24)");
		center.startPurchase("crystals_small", "item", 25);
		// Once product info has seen the pending purchase, buying it again reports status 0 with
		// an empty receipt and code 26.
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small], [0], [], [[]], [], 25)");
		assertTrue(billingLog("Purchase error: 26. Additional info: Purchasing item: crystals_small"));
	}

	@Test
	public void sessionRefusesBadOrOverlappingRequests() {
		// A null product id is answered with empty lists.
		center.startPurchase(null, "item", 26);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 26)");
		// Three requests in a row: the first runs, while the purchase and the restore that overlap
		// it are refused. The refused purchase keeps its id and type.
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 27);
		center.startPurchase("crystals_small", "item", 28);
		center.restorePurchases(29);
		AppHarness.waitForEngine("onPurchaseFinish([crystals_small], [0], [item], [[]], [], 28)");
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 29)");
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([crystals_small], [Pile of crystals], [$0.99], [false], 27)");
	}

	@Test
	public void unavailableServiceAnswersEmptyUntilTheActivityResumes() {
		// While paused the service is unavailable. Switching to backend 1 and back to 0 both
		// succeed, yet product info gets empty lists and code 25 until the activity resumes.
		AppHarness.controller().pause();
		assertTrue(center.changeAPI(1) && center.changeAPI(0));
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 30);
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([], [], [], [], 30)");
		assertTrue(billingLog("Purchase error: 25. Additional info: source: requestProductInfo"));
		AppHarness.controller().resume();
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 31);
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([crystals_small], [Pile of crystals], [$0.99], [false], 31)");
	}

	@Test
	public void changeApiSwapsBackendsAndTestModeFollowsThem() {
		// changeAPI returns false for the backend already in use and for 2. Test mode is refused
		// on backend 0 and accepted on backend 1.
		assertFalse(center.changeAPI(0));
		assertFalse(center.setTestMode(true));
		assertTrue(center.changeAPI(1));
		assertTrue(center.setTestMode(true));
		assertFalse(center.changeAPI(1));
		assertTrue(center.changeAPI(0));
		assertFalse(center.changeAPI(2));
		center.requestProductInfo(new String[]{"crystals_small"}, new String[0], 32);
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([crystals_small], [Pile of crystals], [$0.99], [false], 32)");
	}

	@Test
	public void subscriptionSettingsOpenTheStorePageForTheApp() {
		// The store page address carries the app's package name.
		center.openSubscriptionSettings();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/account/subscriptions?package=com.torlera.strategy.battle.galaxy", intent.getDataString());
	}
}
