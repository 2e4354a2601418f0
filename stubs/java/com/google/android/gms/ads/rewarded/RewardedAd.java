// Stand-in for Google Mobile Ads' RewardedAd: a load fills after a short delay on the main thread; a show plays in a full-screen dialog and grants one reward at its end, unless the user closes it first.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FullScreenContentCallback mFullScreenContentCallback;

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (adUnitId.isEmpty()) callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID"));
			else callback.onAdLoaded(new RewardedAd());
		}, 200);
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) { mFullScreenContentCallback = callback; }

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		mHandler.post(() -> {
			Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			Runnable end = () -> {
				listener.onUserEarnedReward(new RewardItem() {
					@Override public String getType() { return "reward"; }
					@Override public int getAmount() { return 1; }
				});
				dialog.dismiss();
			};
			dialog.setOnDismissListener(closed -> {
				mHandler.removeCallbacks(end);
				if (mFullScreenContentCallback != null) mFullScreenContentCallback.onAdDismissedFullScreenContent();
			});
			dialog.show();
			mHandler.postDelayed(end, 300);
		});
	}
}
