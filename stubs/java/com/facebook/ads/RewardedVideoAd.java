// Stand-in for Facebook Audience Network's RewardedVideoAd: a load fills after a short delay on the main thread; a show plays to the end.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mPlacementId;
	private RewardedVideoAdListener mListener;
	private boolean mLoaded;

	public RewardedVideoAd(Context context, String placementId) {
		mPlacementId = placementId;
	}

	public void setAdListener(RewardedVideoAdListener listener) { mListener = listener; }
	public boolean isAdLoaded() { return mLoaded; }

	public void loadAd() {
		mHandler.postDelayed(() -> {
			if (mPlacementId.isEmpty()) {
				mListener.onError(this, new AdError());
				return;
			}
			mLoaded = true;
			mListener.onAdLoaded(this);
		}, 200);
	}

	/**
	 * Plays nothing: after a fixed 300 ms the video always completes, so the reward can't be
	 * skipped.
	 */
	public boolean show() {
		if (!mLoaded) return false;
		mLoaded = false;
		mHandler.post(() -> mListener.onLoggingImpression(this));
		mHandler.postDelayed(() -> {
			mListener.onRewardedVideoCompleted();
			mListener.onRewardedVideoClosed();
		}, 300);
		return true;
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mLoaded = false;
	}
}
