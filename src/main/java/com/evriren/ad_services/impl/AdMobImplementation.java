/*
 * Wraps AdMob rewarded video ads behind the IAdService interface. The constructor checks the
 * configured app id against the admob_app_id string resource, then starts MobileAds
 * initialization. A loadVideo call that arrives before initialization completes is remembered and
 * replayed from the init callback. Loading keeps one RewardedAd and its unit id, which hasAd and
 * show read. Finishing or failing clears that state and reports to the single registered listener,
 * while banner and lifecycle methods do nothing.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobImplementation implements IAdService {

  private final String TAG = "AdMobImplementation";
  private IAdServiceListener mAdListener = null;
  private boolean mIsInited = false;
  private RewardedAd mAd = null;
  /**
   * Unit id requested before initialization finished, with empty meaning none is pending; a later
   * early request overwrites an earlier one.
   */
  private String mAutoLoadUnitId = "";
  /**
   * Set as soon as a load starts, not when it succeeds, so repeated loadVideo calls with the same
   * id start no second request even while mAd is still null.
   */
  private String mAdUnitId = "";

  public AdMobImplementation() {
    final AMTActivity activity = AMTActivity.get();
    // Returning here skips initialization entirely, so mIsInited stays false and hasAd always
    // answers false.
    if (activity == null) return;

    String app_id = "";
    String[] params = AdServicesHelper.getParams(getType());
    if (params != null && params.length > 0) {
      app_id = params[0];
    }
    AMTActivity.log(TAG, "AdMob APP ID " + app_id);
    //compare app_id with string resource
    String valueFromRes = "";
    int resId = activity.getResources().getIdentifier("admob_app_id", "string",
        activity.getPackageName());
    if (resId > 0) {
      valueFromRes = activity.getString(resId);
    }
    // Throwing aborts construction before MobileAds.initialize runs, so a mismatched configuration
    // never reaches the ads library.
    if (!app_id.equals(valueFromRes)) {
      throw new RuntimeException("AdMob app_id is invalid!");
    }

    try {
      MobileAds.initialize(
          activity,
          initializationStatus -> {
            mIsInited = true;
            // Replays the pending load now that loadVideo will pass its init check, then drops it
            // so it runs once.
            if (!mAutoLoadUnitId.isEmpty()) {
              loadVideo(mAutoLoadUnitId);
              mAutoLoadUnitId = "";
            }
          });
    } catch (Exception e) {
      AMTActivity.log(TAG, "MobileAds.initialize exception: " + e.getLocalizedMessage());
    }
  }

  @Override
  public void destroy() {
    clearAd();
    mIsInited = false;
  }

  void clearAd() {
    mAd = null;
    mAdUnitId = "";
  }

  @Override
  public void loadVideo(final String adId) {
    if (!mIsInited) {
      AMTActivity.log(TAG, "Attempt to load video ads before MobileAds initialization completed!");
      mAutoLoadUnitId = adId;
      return;
    }
    final AMTActivity activity = AMTActivity.get();
    if (activity == null) {
      return;
    }

    // Only a change of unit id sends a request; after clearAd resets mAdUnitId, the same id loads
    // again.
    if (!mAdUnitId.equals(adId)) {
      AdRequest adRequest = new AdRequest.Builder().build();
      // On home builds a fixed unit id string is requested instead of adId, yet mAdUnitId still
      // records adId, so hasAd keeps matching the caller's id.
      RewardedAd.load(
          activity,
          activity.getHomeBuild() ? "ca-app-pub-3940256099942544/5224354917" : adId,
          adRequest,
          new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
              super.onAdLoaded(ad);
              mAd = ad;
              AMTActivity.log(TAG, "Ad successfully loaded");
              if (mAdListener != null) {
                mAdListener.onAdAvailabilityChange(getType(), true);
              }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
              AMTActivity.log(TAG, "Ad failed to load: " + adError.toString());
              // Resetting mAdUnitId lets a later loadVideo with the same id retry.
              clearAd();
              if (mAdListener != null) {
                mAdListener.onAdAvailabilityChange(getType(), false);
              }
            }
          });
      mAdUnitId = adId;
    }
  }

  @Override
  public boolean hasAd(String placementId) {
    if (!mIsInited) {
      return false;
    }
    if (mAd == null) {
      return false;
    }
    // An empty placementId accepts whatever is loaded; otherwise it must match the loaded unit id,
    // e.g. with "A" loaded, hasAd("B") is false and hasAd("A") is true.
    return (placementId.isEmpty() || mAdUnitId.equals(placementId));
  }

  @Override
  public AdServiceType getType() {
    return AdServiceType.asAdMob;
  }

  @Override
  public boolean show(final String placementId) {
    if (!hasAd(placementId)) {
      return false;
    }
    final AMTActivity activity = AMTActivity.get();
    if (activity == null) {
      return false;
    }
    // Closed before the reward is earned, the ad finishes unrewarded; once rewarded it is
    // already cleared.
    mAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        if (mAd != null) onAdFinished(false);
      }
    });
    mAd.show(
        activity,
        rewardItem -> {
          AMTActivity.log(TAG, "onUserEarnedReward! currency: " + rewardItem.getType()
              + "  amount: " + rewardItem.getAmount());
          // This clears mAd before dismissal, which makes the dismiss callback skip the unrewarded
          // report.
          onAdFinished(true);
        });
    return true;
  }

  /**
   * Clearing before notifying means the listener already sees no ad, and a new loadVideo for the
   * same id will request afresh.
   */
  void onAdFinished(boolean completeView) {
    clearAd();
    if (mAdListener != null) {
      mAdListener.onAdFinished(getType(), completeView);
    }
  }

  @Override
  public void addAdServiceListener(IAdServiceListener listener) {
    // Only one listener is kept; each call replaces the previous one.
    mAdListener = listener;
  }

  @Override
  public void pause() {}

  @Override
  public void resume() {}

  @Override
  public void doAction(String action) {}

  @Override
  public void setAdvertisingId(String id) {}

  @Override
  public boolean showBanner(String unitId, int xPos, int yPos, int w, int h) {
    return false;
  }

  @Override
  public boolean hideBanner(String placementId) {
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
