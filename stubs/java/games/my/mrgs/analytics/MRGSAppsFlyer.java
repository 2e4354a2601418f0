// Stand-in for MRGS's AppsFlyer module: on start makes an AppsFlyer id and reports an organic install to the conversion listener on the main thread.
package games.my.mrgs.analytics;

import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class MRGSAppsFlyer {
	public interface MRGSAppsFlyerConversionListener {
		void onConversionDataSuccess(String conversionData);
		void onAppOpenAttribution(String attribution);
		void onConversionDataFail(String errorMessage);
		void onAttributionFailure(String errorMessage);
	}

	private static boolean sLaunched = false;
	private MRGSAppsFlyerConversionListener listener;
	private String appsFlyerId;

	public void setConversionListener(MRGSAppsFlyerConversionListener listener) {
		this.listener = listener;
	}

	public String getAppsFlyerId() {
		return appsFlyerId;
	}

	/** Called by MRGService; no install referrer exists here, so the install is organic. */
	public void start(MRGSAppsFlyerParams params) {
		appsFlyerId = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
		final boolean firstLaunch = !sLaunched;
		sLaunched = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null)
				return;
			if (params.devKey == null || params.devKey.isEmpty())
				listener.onConversionDataFail("AppsFlyer dev key is missing");
			else
				listener.onConversionDataSuccess("{\"af_status\":\"Organic\",\"is_first_launch\":" + firstLaunch + "}");
		});
	}
}
