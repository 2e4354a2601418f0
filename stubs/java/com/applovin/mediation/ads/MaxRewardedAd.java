// Stand-in for AppLovin MAX's MaxRewardedAd: one rewarded ad per unit and activity that fills after a short delay and, shown, plays to the end.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd implements MaxAd {
	private static final Map<String, MaxRewardedAd> sAds = new HashMap<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mUnitId;
	private final Activity mActivity;
	private MaxRewardedAdListener mListener;
	private boolean mReady;

	private MaxRewardedAd(String unitId, Activity activity) {
		mUnitId = unitId;
		mActivity = activity;
	}

	public static synchronized MaxRewardedAd getInstance(String unitId, Activity activity) {
		MaxRewardedAd ad = sAds.get(unitId);
		if (ad == null || ad.mActivity != activity) sAds.put(unitId, ad = new MaxRewardedAd(unitId, activity));
		return ad;
	}

	public void setListener(MaxRewardedAdListener listener) { mListener = listener; }
	public boolean isReady() { return mReady; }
	@Override public String getNetworkName() { return "AppLovin"; }
	@Override public String getAdUnitId() { return mUnitId; }

	/**
	 * Nothing is fetched from a network: after a fixed 200 ms, any non-empty unit id becomes
	 * ready.
	 */
	public void loadAd() {
		mHandler.postDelayed(() -> {
			if (mUnitId.isEmpty()) {
				mListener.onAdLoadFailed(mUnitId, new MaxError(-1, "Invalid ad unit id", "empty ad unit id"));
				return;
			}
			mReady = true;
			mListener.onAdLoaded(this);
		}, 200);
	}

	/**
	 * A shown ad plays nothing and always rewards after 300 ms.
	 */
	public void showAd() {
		if (!mReady) {
			mHandler.post(() -> mListener.onAdDisplayFailed(this, new MaxError(-2, "Ad not ready", mUnitId)));
			return;
		}
		mReady = false;
		mHandler.post(() -> mListener.onAdDisplayed(this));
		mHandler.postDelayed(() -> {
			mListener.onUserRewarded(this, new MaxReward() {});
			mListener.onAdHidden(this);
		}, 300);
	}
}
