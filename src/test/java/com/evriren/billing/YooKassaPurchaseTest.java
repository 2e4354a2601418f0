/*
 * Drives the YooKassa purchase path from the engine's side and checks every outcome by the
 * callback line the engine log receives. setUp starts the app, reads the purchase center through
 * reflection and switches it to API 1. Each test then calls startPurchase or requestProductInfo,
 * answers the SDK checkout screen or the card-confirmation web view, and waits for the matching
 * onPurchase line. Two pieces of state are shared between tests: GameServerStub.paymentsPaid,
 * which tearDown resets, and the bfg.gameServerUrl property, which one test redirects and
 * restores.
 */
package com.evriren.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.AMTActivity;
import com.torlera.strategy.battle.galaxy.AppHarness;
import com.torlera.strategy.battle.galaxy.BFGActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

import gameserver.GameServerStub;
import ru.yoomoney.sdk.kassa.payments.CheckoutActivity;

/** YooKassa purchases from the started app after changeAPI(1), against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YooKassaPurchaseTest {
	/**
	 * Return address the confirmation web view watches for: loading it, with or without a path, is
	 * consumed by the app's WebViewClient, which removes the view and asks the server for the
	 * payment's state.
	 */
	private static final String RETURN_URL = "https://game.yookassa.3ds.return.example";
	private BFGActivity activity;
	private PurchaseCenter center;

	@Before
	public void setUp() throws Exception {
		activity = AppHarness.start();
		// AppHarness may already have set the server URL in its static block, so a second server
		// is started only when none is configured.
		if (System.getProperty("bfg.gameServerUrl") == null)
			System.setProperty("bfg.gameServerUrl", GameServerStub.start().baseUrl);
		// getPurchaseCenter is not public on AMTActivity, so it is read through reflection.
		Method get = AMTActivity.class.getDeclaredMethod("getPurchaseCenter");
		get.setAccessible(true);
		center = (PurchaseCenter) get.invoke(activity);
		assertTrue(center.changeAPI(1));
	}

	@After
	public void tearDown() {
		// Reset so that a paid answer from one test does not turn the next test's purchase into a
		// paid one.
		GameServerStub.paymentsPaid = false;
		AppHarness.stop();
	}

	@Test
	public void productInfoLeavesOutFreeBadlyPricedAndUnknownProducts() {
		// Of the four ids only gems_small reaches the callback, for example as [gems_small] with
		// price [99 Руб]; the trailing 7 is the callback address that ties the line to this
		// request.
		center.requestProductInfo(new String[]{"gems_small", "gift_free", "gems_sale", "nope"}, new String[4], 7);
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([gems_small], [Handful of gems], [99 Руб], [false], 7)");
	}

	@Test
	public void cancelledTokenizationAndUnknownProductEndUnpurchased() {
		center.startPurchase("gems_small", "item", 8);
		// A cancelled checkout result with no data ends the purchase with state 0 and an empty
		// receipt list.
		shadowOf(activity).receiveResult(checkout(), Activity.RESULT_CANCELED, null);
		AppHarness.waitForEngine("onPurchaseFinish([gems_small], [0], [item], [[]], [], 8)");
		// An unknown id never opens the checkout screen; it is answered at once with state 0 and
		// logs error 50.
		center.startPurchase("nope", "item", 9);
		AppHarness.waitForEngine("onPurchaseFinish([nope], [0], [item], [[]], [], 9)");
		assertTrue(billingLog("Purchase error: 50. Additional info: Unknown product: nope"));
	}

	@Test
	public void cardPaymentEndsUnpaidUnlessTheServerSaysPaid() {
		// The confirmation URL comes URL-safe encoded (it has a '?' that encodes to '_'), the
		// cancellation details standard encoded (Cyrillic text that encodes with '+').
		WebView view = cardConfirmation("gems_small", 10);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith(System.getProperty("bfg.gameServerUrl") + "/checkout/confirmation?orderId="));
		// The return URL with an extra path still counts as the end of confirmation: the call
		// returns true and the view is detached.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, RETURN_URL + "/?done"));
		assertNull(view.getParent());
		AppHarness.waitForEngine("onPurchaseFinish([gems_small], [0], [item], [[]], [], 10)");
		// The server builds the cancellation description around the order id, which is the text
		// after orderId= in the confirmation URL.
		assertTrue(billingLog("Payment failed, cancellationDetails: {\"party\":\"yoo_money\",\"reason\":\"expired_on_confirmation\",\"description\":\"Платёж "
				+ url.replaceAll(".*orderId=", "") + " не подтверждён\"}"));

		GameServerStub.paymentsPaid = true;
		view = cardConfirmation("gems_large", 11);
		String transaction = shadowOf(view).getLastLoadedUrl().replaceAll(".*orderId=", "");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, RETURN_URL);
		// The expected receipt is the order id encoded with Base64.DEFAULT, which adds a trailing
		// newline, and then printed byte by byte as Arrays.toString renders it.
		byte[] receipt = Base64.encodeToString(transaction.getBytes(), Base64.DEFAULT).getBytes();
		AppHarness.waitForEngine("onPurchaseFinish([gems_large], [1], [item], [" + Arrays.toString(receipt) + "], [], 11)");
	}

	@Test
	public void backCancelsOnlyWhileTheCardConfirmationIsShown() {
		// With no confirmation view on screen, back is not consumed by the purchase center.
		assertFalse(center.processBackButtonPresssed());
		WebView view = cardConfirmation("gems_small", 12);
		// While the confirmation is shown, back is consumed and removes the view, and the purchase
		// ends with state 0.
		assertTrue(center.processBackButtonPresssed());
		assertNull(view.getParent());
		AppHarness.waitForEngine("onPurchaseFinish([gems_small], [0], [item], [[]], [], 12)");
	}

	@Test
	public void testModeUsesTheTestShopAndMarksTheTitle() {
		assertTrue(center.setTestMode(true));
		center.startPurchase("gems_large", "item", 13);
		Intent checkout = checkout();
		// In test mode the product title gains the (TEST) suffix and the test shop id is sent to
		// the SDK.
		assertEquals("Chest of gems(TEST)", checkout.getStringExtra("title"));
		assertEquals("YOUR_YOOKASSA_SHOP_ID_TEST", checkout.getStringExtra("shopId"));
	}

	@Test
	public void aBusyOrInvalidSessionAnswersAtOnceUnpurchased() {
		center.startPurchase("gems_small", "item", 14);
		Intent checkout = checkout();
		// The first purchase occupies the session until its checkout result arrives, so this
		// purchase and the product request below are answered at once with empty results.
		center.startPurchase("gems_large", "other", 15);
		center.requestProductInfo(new String[]{"gems_small"}, new String[1], 16);
		AppHarness.waitForEngine("onPurchaseFinish([gems_large], [0], [other], [[]], [], 15)");
		AppHarness.waitForEngine("onPurchaseRequestProductInfoFinish([], [], [], [], 16)");
		assertTrue(billingLog("Purchase error: 51. Additional info: System is busy. Mode: Purchase"));
		shadowOf(activity).receiveResult(checkout, Activity.RESULT_CANCELED, null);
		AppHarness.waitForEngine("onPurchaseFinish([gems_small], [0], [item], [[]], [], 14)");
		// A null purchase type is rejected before any checkout, and the callback gets empty lists
		// with no product id.
		center.startPurchase("gems_small", null, 17);
		AppHarness.waitForEngine("onPurchaseFinish([], [], [], [], [], 17)");
		assertTrue(billingLog("Purchase error: 50. Additional info: Invalid product"));
	}

	@Test
	public void aFailedPollDoesNotStopTheNextPurchaseFromPolling() {
		String server = System.getProperty("bfg.gameServerUrl");
		WebView view = cardConfirmation("gems_small", 18);
		// Pointing the property at a missing path makes the payment-state request fail with 404;
		// finally restores it even if the wait times out, so later tests reach the real server.
		System.setProperty("bfg.gameServerUrl", server + "/gone");
		try {
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, RETURN_URL);
			AppHarness.waitForEngine("onPurchaseFinish([gems_small], [0], [item], [[]], [], 18)");
		} finally {
			System.setProperty("bfg.gameServerUrl", server);
		}
		assertTrue(billingLog("Purchase error: 60. Additional info: Error code: 404"));
		// The next purchase must still poll after the failed one; it ends with state 0 because
		// paymentsPaid is false.
		view = cardConfirmation("gems_small", 19);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, RETURN_URL);
		AppHarness.waitForEngine("onPurchaseFinish([gems_small], [0], [item], [[]], [], 19)");
	}

	/** The SDK screen the app started for a result. */
	private Intent checkout() {
		// A one-element array lets the lambda keep the intent it pulls; each getNext call consumes
		// an entry, so any other screen started for a result is dropped while waiting.
		ShadowActivity.IntentForResult[] started = {null};
		AppHarness.runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
				&& started[0].intent.getComponent().getClassName().equals(CheckoutActivity.class.getName()), 10000);
		return started[0].intent;
	}

	/** Buys with a bank card on the SDK screen, as the user would, until the app shows the confirmation. */
	private WebView cardConfirmation(String product, long callback) {
		center.startPurchase(product, "item", callback);
		Intent checkout = checkout();
		// Running the SDK's CheckoutActivity with the app's own intent gives it the payment
		// choices the app asked for.
		Activity screen = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
		// Assumes the screen's content holds one group whose children are TextView buttons
		// labelled by payment method.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals("BANK_CARD"))
				buttons.getChildAt(i).performClick();
		// Passes the SDK screen's result code and data back to the app as though the SDK had
		// finished.
		shadowOf(activity).receiveResult(checkout, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		RelativeLayout main = activity.getMainLayout();
		// The confirmation is added as the topmost child of the main layout, so the wait watches
		// the last child.
		AppHarness.runUntil(() -> main.getChildAt(main.getChildCount() - 1) instanceof WebView, 10000);
		return (WebView) main.getChildAt(main.getChildCount() - 1);
	}

	private static boolean billingLog(String text) {
		// Matches by substring, so only part of a billing message needs to be given.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("amt_Bil"))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
