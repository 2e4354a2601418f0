/*
 * Declares the contract for a billing backend. The caller passes a CompleteListener to init, and
 * results for product-info, purchase and consume requests arrive through that listener's
 * callbacks, which carry the request's long tag. Activity lifecycle events, the back button and
 * activity results are forwarded through the remaining methods, and getAPI reports which backend
 * is in use.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface PurchaseCenter_impl_base {
	public interface CompleteListener {
		/**
		 * A shared no-op listener that reports no error and ignores every callback, usable where a
		 * listener is required but results are not needed.
		 */
		public final static CompleteListener EMPTY = new CompleteListener(){
			public boolean hasError() { return false; }
			public void onError(int type, String message) {}
			
			@Override public void onInitializationComplete() {}

			@Override public void onRequestProductInfoFinish(String[] product_ids, String[] titles, String[] prices, boolean[] ownedSubscriptions, long tag) {}
			
			@Override public void onPurchaseFinish(String[] product_ids, PurchaseState[] states, String[] itemsData, byte[][] receipts, String[] additionalData, long tag) {}
			@Override public void onPurchaseConsumed(String product_id, boolean success, String error_message, long tag) {}
		};
		
		public boolean hasError();
		public void onError(int error_id, String error_message);
		
		public void onInitializationComplete();
		
		/**
		 * The arrays are parallel, so index i of titles, prices and ownedSubscriptions describes
		 * product_ids[i].
		 */
		public void onRequestProductInfoFinish(String[] product_ids, String[] titles, String[] prices, boolean[] ownedSubscriptions, long tag);
		
		/**
		 * These arrays are parallel too, and states[i], itemsData[i], receipts[i] and
		 * additionalData[i] all belong to product_ids[i].
		 */
		public void onPurchaseFinish(String[] product_ids, PurchaseState[] states, String[] itemsData, byte[][] receipts, String[] additionalData, long tag);
		public void onPurchaseConsumed(String product_id, boolean success, String error_message, long tag);
	}

	public enum API {
		DEFAULT,
		YOOKASSA,
		/**
		 * Comes after the real backends, so its ordinal equals their count, 2.
		 */
		NUM
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		RESTORED,
	}

	public boolean isBusy();

	public void init(CompleteListener complete_listener);
	public void destroy();
	
	public boolean setTestMode(boolean test_mode);

	/**
	 * product_types is passed alongside product_ids with the same tag that
	 * onRequestProductInfoFinish receives.
	 */
	public boolean requestProductInfo(String[] product_ids, String[] product_types, long tag);

	public boolean isSubscriptionSupported();
	public boolean isSubscriptionUpdateSupported();
	public boolean openSubscriptionSettings();

	public boolean startPurchase(String product_id, String developer_payload, long tag);
	public boolean startSubscribe(String sku, String old_sku_info, String ext_data, long tag);
	
	public boolean restorePurchases(long tag);
	public boolean collectForgotten(long tag);

	public boolean consumePurchase(String product_id, String token, long tag);
	
	public void onStart(AMTActivity pActivity);
	public void onStop();
	public void onResume();
	public void onPause();

	// для некоторых платёжных систем требуется обрабатывать нажатие на кнопку "Back", т.к. это позволяет возобновить или закрыть транзакцию
	public boolean processBackButtonPresssed();

	// метод позволяет прокидывать результат операции, запущенной через startActivityForResult
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public API getAPI();
}
