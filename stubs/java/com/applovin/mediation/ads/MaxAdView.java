// Stand-in for AppLovin MAX's MaxAdView: a banner view that fills with an ad view after a short delay and can be destroyed.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout implements MaxAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mAdUnitId;
	private MaxAdViewAdListener mListener;

	public MaxAdView(String adUnitId, Context context) {
		super(context);
		mAdUnitId = adUnitId;
	}

	public String getAdUnitId() { return mAdUnitId; }
	public void setListener(MaxAdViewAdListener listener) { mListener = listener; }
	@Override public String getNetworkName() { return "AppLovin"; }

	/**
	 * No request goes to any ad network: after a fixed 200 ms, any non-empty unit id always fills
	 * with a blank view.
	 */
	public void loadAd() {
		mHandler.postDelayed(() -> {
			if (mAdUnitId.isEmpty()) {
				mListener.onAdLoadFailed(mAdUnitId, new MaxError(-1, "Invalid ad unit id", "empty ad unit id"));
				return;
			}
			removeAllViews();
			addView(new View(getContext()), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mListener.onAdLoaded(this);
		}, 200);
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		removeAllViews();
		mListener = null;
	}
}
