/*
 * Connects the Java app to the native engine: the native declarations are calls into the engine,
 * and the static Java methods serve its requests. Each static helper looks up the current activity
 * through AMTActivity.get() and does nothing when there is none. Work on views and dialogs is
 * posted with runOnUiThread, so these helpers can be called from a thread other than the UI
 * thread. Instances keep no state and only log.
 */
package com.evriren;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.widget.RelativeLayout;

import com.evriren.analytics.AnalyticsCenter;

/**
 * Bridge to the native engine (libBFG). The native methods are the engine's entry points and its
 * result callbacks; the static Java methods are what the engine and the Java side call back into.
 */
public class AMTRoot {
	private static final String TAG = "AMTRoot";

	public AMTRoot(AMTActivity activity) {
		AMTActivity.log(TAG, "Root created for " + activity.getClass().getSimpleName());
	}

	public void onDestroy(AMTActivity activity) {
		AMTActivity.log(TAG, "Root destroyed for " + activity.getClass().getSimpleName());
	}

	// engine entry points
	public static native boolean init(AssetManager assets, String docsDir, String publicDocsDir, String cacheDir, String persistentStorageDir,
			String deviceId, String advertisingId, String androidDeviceId, String params, float density);
	public static native void initFonts(AssetManager assets);
	public static native void process();
	public static native void shutdown();
	public static native void onActivate();
	public static native void onDeactivate();
	public static native void onResumeForeground();
	public static native void onEnterBackground();
	public static native int multiplayerNeedRunInBg();
	public static native void onBackBtnPressed();
	public static native void onInputEvent(float[] eventData, int eventDataCount, float[] allPointers, int allPointersCount, int kind);
	public static native void onSurfaceChanged(int w, int h);
	public static native String getAdServiceParams(int adServiceType);
	public static native String getTapjoyParams();

	// result callbacks
	public static native void onAdPrepared(int adServiceType, boolean isAvailable, long callback);
	/**
	 * The long callback comes back unchanged with the result; AdCenterTest expects a rewarded show
	 * with callback 401 to end in onAdReward(1, 1, 401), and an ad closed early to give result 0.
	 */
	public static native void onAdReward(int adServiceType, int result, long callback);
	public static native void onTrackingAttributionDataReceived(String data, long callback);
	public static native void onAnalyticsConversionData(int type, String data, long callback);
	public static native void onPurchaseRequestProductInfoFinish(String[] products, String[] titles, String[] prices, boolean[] ownedSubscriptions, long callback);
	public static native void onPurchaseFinish(String[] products, int[] states, String[] itemsData, byte[][] receipts, String[] additionalData, long callback);
	public static native void onPurchaseConsumed(String product, boolean success, String error, long callback);
	public static native void onGameCenterLoggedInStatusChanged(boolean isLoggedIn, boolean manually, long callback);
	public static native void onGameCenterLoadAchievementsComplete(boolean success, String[] ids, String[] names, String[] descriptions,
			double[] percents, boolean[] completed, boolean[] hidden, long callback);
	public static native void onGameCenterAchievementUpdated(boolean success, String achievementId, long callback);
	public static native void onGameCenterSaveGameFinished(boolean success, String saveName, long callback);
	public static native void onGameCenterLoadGameFinished(byte[] data, String saveName, long callback);
	public static native void onReceiveLocalNotification(int tag);
	public static native void onReceivePushNotification(String pushId);
	public static native void onRegisterPushNotification(boolean success, String tokenOrError, long callback);
	public static native void onNotificationAvailabilityChanged(boolean available, long callback);
	/**
	 * MyTextField.finishEditing calls this on the game thread with the field's view id, which is
	 * the id given to createTextField, and whether the return key ended editing.
	 */
	public static native void onTextFieldEditingFinished(int id, String text, boolean byReturnKey);

	// calls from the engine and the Java side
	public static void analyticsLogEvent(int type, String eventName, String eventParams) {
		AnalyticsCenter center = analyticsCenter();
		if (center != null) center.logEvent(type, eventName, eventParams);
	}

	public static void analyticsSetCustomParam(int type, String key, String value) {
		AnalyticsCenter center = analyticsCenter();
		if (center != null) center.setCustomParam(type, key, value);
	}

	public static void crashlyticsLogMessage(String message) {
		AnalyticsCenter center = analyticsCenter();
		if (center != null) center.logCrashlyticsMessage(message);
	}

	/**
	 * Null when there is no current activity; each analytics helper checks for null, so an event
	 * sent then is dropped, not queued.
	 */
	private static AnalyticsCenter analyticsCenter() {
		AMTActivity activity = AMTActivity.get();
		return activity == null ? null : activity.getAnalyticsCenter();
	}

	public static void showMessageBox(final String title, final String text, int type) {
		final AMTActivity activity = AMTActivity.get();
		if (activity == null) return;
		// The dialog is built inside the posted task on the UI thread, and its OK button has no
		// listener, so it only closes the dialog.
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton("OK", null)
				.show());
	}

	public static void setWaitDialogVisible(final boolean visible) {
		final AMTActivity activity = AMTActivity.get();
		if (activity == null) return;
		// The flag is captured and applied on the UI thread; a call made while no activity exists
		// is lost.
		activity.runOnUiThread(() -> activity.setWaitDialogVisible(visible));
	}

	public static long getAvailableStorageSpace(String path) {
		// StatFs throws for a path it cannot read, such as one that does not exist; that case is
		// logged and reported as 0, the same value a full volume gives.
		try {
			return new StatFs(path).getAvailableBytes();
		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to get available space of " + path + ": " + e);
			return 0;
		}
	}

	public static void openURL(String url) {
		new URLRequestTask().execute(url);
	}

	public static void createTextField(int id, int top, int left, int right, String font, int str, int mode, String text, int bottom,
			long fontSize, int opacity, boolean color, boolean strikethrough, boolean allowInput) {
		AMTActivity activity = AMTActivity.get();
		if (activity == null) return;
		// The arguments reach CreateTextFieldTask in the same order, and the field is built later,
		// on the UI thread.
		activity.runOnUiThread(new CreateTextFieldTask(id, top, left, right, font, str, mode, text, bottom, fontSize, opacity, color, strikethrough, allowInput));
	}

	/** UI-thread body of createTextField: the field shows the text in the frame left, top, right, bottom. */
	static void createTextFieldOnUiThread(int id, int top, int left, int right, String font, int str, int mode, String text, int bottom,
			long fontSize, int opacity, boolean color, boolean strikethrough, boolean allowInput) {
		// Looked up again because the activity can be gone by the time the posted task runs.
		AMTActivity activity = AMTActivity.get();
		if (activity == null) return;
		RelativeLayout layout = activity.getMainLayout();
		// Without a main layout no field is made, so the engine gets no onTextFieldEditingFinished
		// for this id.
		if (layout == null) return;
		// The engine's id becomes the view id, which MyTextField reports back when editing ends.
		MyTextField field = new MyTextField(activity, id);
		field.setText(text);
		// The long size is widened to float and read in scaled pixels, TextView's default unit.
		field.setTextSize(fontSize);
		field.setEnabled(allowInput);
		// The frame becomes a size: left 10, top 20, right 310, bottom 70 gives a 300 by 50 field
		// at margins 10 and 20. A difference of -1 or -2 would be read as MATCH_PARENT or
		// WRAP_CONTENT.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(right - left, bottom - top);
		params.leftMargin = left;
		params.topMargin = top;
		// MyTextField.finishEditing takes the field out of this layout again.
		layout.addView(field, params);
		field.requestFocus();
	}
}
