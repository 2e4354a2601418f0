// Stand-in for Google Mobile Ads' RewardedAd: a load fills after a short delay on the main thread; a show plays to the end and grants one reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (adUnitId.isEmpty()) callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID"));
			else callback.onAdLoaded(new RewardedAd());
		}, 200);
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		mHandler.postDelayed(() -> listener.onUserEarnedReward(new RewardItem() {
			@Override public String getType() { return "reward"; }
			@Override public int getAmount() { return 1; }
		}), 300);
	}
}
