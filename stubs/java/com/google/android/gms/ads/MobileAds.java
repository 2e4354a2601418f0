// Stand-in for Google Mobile Ads' MobileAds: initialises and calls its callback after a short delay on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
	public interface InitializationStatus {
	}

	public interface OnInitializationCompleteListener {
		void onInitializationComplete(InitializationStatus status);
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onInitializationComplete(new InitializationStatus() {}), 100);
	}
}
