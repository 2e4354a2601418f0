// Stand-in for the AppLovin SDK: one instance that initialises after a short delay on the main thread and records its debugger calls.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
	private static AppLovinSdk sInstance;
	public int mediationDebuggerShows;

	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (sInstance == null) sInstance = new AppLovinSdk();
		return sInstance;
	}

	public static void initializeSdk(Context context, SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()), 100);
	}

	public void setMediationProvider(String provider) {}
	public void showMediationDebugger() { mediationDebuggerShows++; }
}
