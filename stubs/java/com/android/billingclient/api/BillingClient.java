// Stand-in for Play Billing's BillingClient: a store on this machine with the catalog stubs/data/play_store_catalog.json; it answers unpaid unless a test sets testPurchaseState.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchases live only in this process's memory, kept in sOwned per application context, so they
 * are gone when the process ends, whereas Play keeps them on its servers.
 */
public class BillingClient {
	/** Tests only: PURCHASED or PENDING makes a billing flow pay with that state instead of ending USER_CANCELED. */
	public static int testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

	public static final class BillingResponseCode {
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ConnectionState {
		public static final int DISCONNECTED = 0;
		public static final int CONNECTING = 1;
		public static final int CONNECTED = 2;
		public static final int CLOSED = 3;
	}

	public static final class FeatureType {
		public static final String SUBSCRIPTIONS = "subscriptions";
		public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
		public static final String PRODUCT_DETAILS = "fff";
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	// Owned purchases per installed app (its application context), kept by the store across clients.
	private static final Map<Context, List<Purchase>> sOwned = new WeakHashMap<>();
	private final Context mContext;
	private PurchasesUpdatedListener mListener;
	private int mState = ConnectionState.DISCONNECTED;

	private BillingClient(Context context) { mContext = context.getApplicationContext(); }

	public static BillingClient newBuilder(Context context) { return new BillingClient(context); }
	public BillingClient enablePendingPurchases(PendingPurchasesParams params) { return this; }
	public BillingClient setListener(PurchasesUpdatedListener listener) { mListener = listener; return this; }
	public BillingClient build() { return this; }

	public int getConnectionState() { return mState; }
	public void endConnection() { mState = ConnectionState.CLOSED; }

	public void startConnection(BillingClientStateListener listener) {
		mState = ConnectionState.CONNECTING;
		// Always reports OK once the posted task runs, unless endConnection came first; Play can
		// instead fail setup, and this stub never calls onBillingServiceDisconnected.
		later(() -> {
			if (mState != ConnectionState.CONNECTING) return;
			mState = ConnectionState.CONNECTED;
			listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
		});
	}

	public BillingResult isFeatureSupported(String feature) {
		JSONArray features = catalog().optJSONArray("features");
		int code = BillingResponseCode.FEATURE_NOT_SUPPORTED;
		for (int i = 0; i < features.length(); i++) if (features.optString(i).equals(feature)) code = BillingResponseCode.OK;
		return new BillingResult(mState == ConnectionState.CONNECTED ? code : BillingResponseCode.SERVICE_DISCONNECTED, feature);
	}

	/**
	 * Answers without checking the connection state, as do the purchase, query, consume and
	 * acknowledge calls below; Play reports SERVICE_DISCONNECTED for a client that is not ready.
	 */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		JSONArray products = catalog().optJSONArray("products");
		List<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product p : params.products) {
			for (int i = 0; i < products.length(); i++) {
				ProductDetails d = new ProductDetails(products.optJSONObject(i));
				if (d.getProductId().equals(p.productId) && d.getProductType().equals(p.productType)) found.add(d);
			}
		}
		later(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
	}

	/** Answers at once that the flow started; its outcome reaches the purchases listener later. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// No purchase screen is shown: the outcome depends only on testPurchaseState and on what
		// this app already owns.
		ProductDetails d = params.products.get(0).details;
		later(() -> {
			int code = testPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
			for (Purchase p : owned()) {
				if (p.getProducts().contains(d.getProductId())) {
					code = p.getPurchaseState() == Purchase.PurchaseState.PENDING ? BillingResponseCode.ERROR : BillingResponseCode.ITEM_ALREADY_OWNED;
				}
			}
			Purchase bought = code != BillingResponseCode.OK ? null : signed(new JSONObject(Map.of("orderId", "GPA." + UUID.randomUUID(),
					"packageName", mContext.getPackageName(), "productIds", new JSONArray(List.of(d.getProductId())), "productType", d.getProductType(),
					"purchaseTime", System.currentTimeMillis(), "purchaseState", testPurchaseState, "purchaseToken", UUID.randomUUID().toString())).toString(), false);
			if (bought != null) owned().add(bought);
			mListener.onPurchasesUpdated(new BillingResult(code, ""), bought != null ? Collections.singletonList(bought) : null);
		});
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		later(() -> {
			List<Purchase> found = new ArrayList<>();
			for (Purchase p : owned()) if (p.o.optString("productType").equals(params.productType)) found.add(p);
			listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
		});
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		later(() -> {
			int i = indexOf(params.purchaseToken);
			if (i >= 0) owned().remove(i);
			listener.onConsumeResponse(new BillingResult(i >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken);
		});
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		later(() -> {
			int i = indexOf(params.purchaseToken);
			if (i >= 0) owned().set(i, signed(owned().get(i).getOriginalJson(), true));
			listener.onAcknowledgePurchaseResponse(new BillingResult(i >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""));
		});
	}

	// Only purchases the store has completed can be consumed or acknowledged.
	private int indexOf(String token) {
		List<Purchase> owned = owned();
		for (int i = 0; i < owned.size(); i++) {
			if (owned.get(i).getPurchaseToken().equals(token) && owned.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) return i;
		}
		return -1;
	}

	// Read and changed on the main thread only.
	private List<Purchase> owned() {
		return sOwned.computeIfAbsent(mContext, c -> new ArrayList<>());
	}

	private static Purchase signed(String json, boolean acknowledged) {
		try {
			String text = new JSONObject(json).put("acknowledged", acknowledged).toString();
			// The signature is a Base64 SHA-256 digest of the JSON, not Play's RSA signature, so
			// Play's public key does not verify it.
			return new Purchase(text, Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes()), Base64.NO_WRAP));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject catalog() {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data.dir", "stubs/data"), "play_store_catalog.json"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void later(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
