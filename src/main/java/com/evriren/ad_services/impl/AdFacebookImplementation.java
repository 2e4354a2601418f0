/*
 * Wraps the Facebook rewarded video SDK behind the app's IAdService interface, keeping one
 * RewardedVideoAd per unit id in mAds. Only one load runs at a time: loadVideo queues ids while
 * mUnitIsLoading is set, and the SDK callbacks onAdLoaded and onError clear the flag and start the
 * next queued id. show remembers the shown unit and resets the reward flag,
 * onRewardedVideoCompleted sets the flag, and onRewardedVideoClosed reports it to the listener and
 * reloads that unit two seconds later. Banner, pause, resume and action methods do nothing here.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;
import android.os.Handler;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AdFacebookImplementation implements IAdService, RewardedVideoAdListener  {

    /**
     * Only one listener is kept; addAdServiceListener replaces it. Every callback checks for null,
     * so events before registration are dropped.
     */
    private IAdServiceListener mAdListener = null;
    /**
     * Ads are created once per unit id in _loadVideo and reused for later loads; destroy releases
     * them but leaves the entries in the map.
     */
    private Map<String, RewardedVideoAd> mAds = new HashMap<>();

    /**
     * Unit whose load is in flight.
     */
    private String mUnitIdToLoad = "";
    /**
     * Set by show and read in onRewardedVideoClosed to know which unit to reload after the video
     * closes.
     */
    private String mUnitIdToShow = "";

    /**
     * Reset at each show and set on video completion, so the value handed to onAdFinished reflects
     * only the latest view.
     */
    private boolean mNeedReward = false;

    /**
     * FIFO of unit ids requested while another load was in flight. Duplicates are not filtered; a
     * queued id whose ad is already loaded starts no new load in _loadVideo.
     */
    private Vector<String> mUnitsToLoadQueue = new Vector<>();

    /**
     * True from the loadAd call until onAdLoaded or onError, and the gate that makes loadVideo
     * queue instead of load.
     */
    private boolean mUnitIsLoading = false;

    private final String TAG = "AdFacebookImplementation";

    private boolean _isLoading()
    {
        return mUnitIsLoading;
    }

    /**
     * Starts at most one queued load and only when none is running. Example: loadVideo("A") then
     * loadVideo("B") queues B; when A's onAdLoaded clears the flag, this takes B off the head and
     * loads it.
     */
    private void _loadUnitFromQueue()
    {
        if(!mUnitsToLoadQueue.isEmpty()) {
            if(!_isLoading()) {
                String unitId = mUnitsToLoadQueue.firstElement();
                mUnitsToLoadQueue.remove(0);
                _loadVideo(unitId);
            }
        }
    }
    /**
     * Needs AMTActivity for the context; if it is null and the unit is not cached, nothing is
     * created, the loop finds no entry and the call does nothing.
     */
    private void _loadVideo(String unitId)
    {
        if(!mAds.containsKey(unitId)) {
            final AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(activity.getApplicationContext(), unitId);
                rewardedVideoAd.setAdListener(this);
                mAds.put(unitId, rewardedVideoAd);
            }
        }
        for(Map.Entry<String, RewardedVideoAd> entry : mAds.entrySet()) {
            if(entry.getKey().equals(unitId)) {
                // An already loaded ad starts no load and leaves the loading flag untouched.
                if(!entry.getValue().isAdLoaded()) {
                    mUnitIdToLoad = unitId;
                    // The flag is set before loadAd so that any loadVideo call made before the SDK
                    // answers is queued.
                    mUnitIsLoading = true;
                    entry.getValue().loadAd();
                }
                break;
            }
        }
    }
    public void loadVideo(String unitId)
    {
        if(_isLoading()) {
            mUnitsToLoadQueue.add(unitId);
            return;
        }
        _loadVideo(unitId);
    }
    @Override
    public boolean hasAd(String unitId)
    {
        // An unknown unit id gives false.
        for(Map.Entry<String, RewardedVideoAd> entry : mAds.entrySet()) {
            if(entry.getKey().equals(unitId)) {
                AMTActivity.log(TAG, "isAvailable = " + entry.getValue().isAdLoaded());
                return entry.getValue().isAdLoaded();
            }
        }
        return false;
    }

    @Override
    public AdServiceType getType() {
        return AdServiceType.asFacebook;
    }

    @Override
    public void setAdvertisingId(String value) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        for(Map.Entry<String, RewardedVideoAd> entry : mAds.entrySet()) {
            if(entry.getValue() != null) {
                entry.getValue().destroy();
            }
        }
    }

    /**
     * Returns true only for a cached, loaded ad; otherwise it returns false and no listener event
     * follows.
     */
    @Override
    public boolean show(String unitId) {
        boolean result = false;
        for(Map.Entry<String, RewardedVideoAd> entry : mAds.entrySet()) {
            if(entry.getKey().equals(unitId)) {
                if(entry.getValue() != null && entry.getValue().isAdLoaded()) {
                    mNeedReward = false;
                    mUnitIdToShow = unitId;
                    AMTActivity.log(TAG, "--- Show ads = " + unitId);
                    entry.getValue().show();

                    result = true;
                }
                break;
            }
        }
        return result;
    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener) {
        mAdListener = listener;
    }

    /**
     * The SDK's Ad argument is not used, so the listener learns only the service type, not which
     * unit failed; the queue then moves on.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        if(mAdListener != null) {
            mAdListener.onAdAvailabilityChange(getType(), false);
        }
        mUnitIsLoading = false;
        _loadUnitFromQueue();
    }
    @Override
    public void onAdLoaded(Ad ad) {
        // Availability is reported per service type, not per unit id.
        if(mAdListener != null) {
            mAdListener.onAdAvailabilityChange(getType(), true);
        }
        mUnitIsLoading = false;
        _loadUnitFromQueue();
    }
    @Override
    public void onAdClicked(Ad ad) {

    }
    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onRewardedVideoCompleted() {
        mNeedReward = true;
    }

    @Override
    public void onRewardedVideoClosed() {
        // The reward flag tells the listener whether the video was watched to completion.
        if(mAdListener != null) {
            mAdListener.onAdFinished(getType(), mNeedReward);
        }
        // new Handler() binds to the looper of the thread running this callback. The reload goes
        // through loadVideo after 2000 ms, so it is queued if another load is in flight.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadVideo(mUnitIdToShow);
                } catch (Exception error) {
                    AMTActivity.log(TAG, "Exception while loadVideo: "+ error.getLocalizedMessage());
                }
            }
        }, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void doAction(String action) {
    }

    @Override
    public boolean showBanner(String unitId, int xPos, int yPos, int w, int h) {
        return false;
    }

    @Override
    public boolean hideBanner(String placementId) {
        return false;
    }
}
