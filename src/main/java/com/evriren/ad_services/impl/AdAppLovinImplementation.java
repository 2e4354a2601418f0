/*
 * Backs the ad interface with the AppLovin MAX SDK, for rewarded video and banners. The
 * constructor applies consent and starts SDK initialization, whose callback sets mInited. Until
 * then the load, check, show and banner calls do nothing and report false. Rewarded ads are looked
 * up by unit id through MaxRewardedAd.getInstance, and this object is set as listener on them and
 * on every banner it creates. Load results drive the listener's availability flag and a retry
 * loop, and a reward earned during a show is reported once the ad closes. Most methods log
 * exceptions and return false or nothing.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.evriren.analytics.AnalyticsCenter;
import com.evriren.analytics.IConsent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AdAppLovinImplementation implements IAdService, MaxRewardedAdListener, MaxAdViewAdListener {

    /**
     * Only one listener is kept; a second add replaces the first.
     */
    private IAdServiceListener mAdListener;
    /**
     * Unit id of the last ad that show started, reloaded if its display fails.
     */
    private String mCurrentShowingUnitId;
    /**
     * Consecutive rewarded load failures; sets the retry delay and goes back to zero on a
     * successful load.
     */
    private int mRetryAttempt = 0;
    private boolean mInited = false;
    /**
     * Whether the user earned the reward in the current show; cleared when a show starts and after
     * the result is passed on.
     */
    private boolean mVideoResult = false;
    /**
     * Banner views created by showBanner, one per unit id, kept so they can be reused, hidden and
     * destroyed.
     */
    private final ArrayList<MaxAdView> mBanners = new ArrayList<>();
    private final String TAG = "AdAppLovinImplementation";

    public AdAppLovinImplementation() {
        AMTActivity activity = AMTActivity.get();

        try {
            AnalyticsCenter analyticsCenter = activity.getAnalyticsCenter();
            // Consent is passed to the SDK only when the analytics center says it is required;
            // otherwise it is not set here.
            if (analyticsCenter != null && analyticsCenter.getConsentFlagValue(IConsent.ConsentFlag.IsConsentRequired.ordinal())) {
                AppLovinPrivacySettings.setHasUserConsent(analyticsCenter.getConsentFlagValue(IConsent.ConsentFlag.HasAcceptedPersonalizedAdvertising.ordinal()), activity);
            }

            final AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
            sdk.setMediationProvider("max");

            // Initialization completes asynchronously; calls made before the callback fires are
            // dropped, not queued.
            AppLovinSdk.initializeSdk(activity, configuration -> {
                AMTActivity.log(TAG, "onSdkInitialized");
                mInited = true;
            });
        } catch (Exception e) {
            AMTActivity.log(TAG, "Initialize ads exception: " + e.getMessage());
        }
    }

    @Override
    public void loadVideo(final String unitId) {
        try {
            AMTActivity.log(TAG, "loadVideo() unitId = " + unitId);
            if (mInited) {
                AMTActivity activity = AMTActivity.get();
                if (activity != null) {
                    final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
                    rewardedAd.setListener(this);
                    rewardedAd.loadAd();
                }
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "Load ads exception: " + e.getMessage());
        }
    }

    @Override
    public boolean hasAd(final String unitId) {
        try {
            AMTActivity.log(TAG, "hasAd()");
            if (mInited) {
                AMTActivity activity = AMTActivity.get();
                if (activity != null) {
                    MaxRewardedAd ad = MaxRewardedAd.getInstance(unitId, activity);
                    AMTActivity.log(TAG, "hasAd() unitId = " + unitId + " isReady = " + ad.isReady());
                    // Ready means a loaded ad waits to be shown; without mInited or an activity
                    // the answer is false.
                    return ad.isReady();
                }
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "Has ads exception: " + e.getMessage());
        }

        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public AdServiceType getType() {
        return AdServiceType.asAppLovin;
    }

    @Override
    public void destroy() {
        for (MaxAdView banner : mBanners) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }

            banner.destroy();
        }

        mBanners.clear();

        // Clearing the flag turns later calls into no-ops and makes onAdHidden drop any pending
        // result.
        mInited = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean show(final String unitId) {
        try {
            AMTActivity.log(TAG, "show");
            if (mInited) {
                AMTActivity activity = AMTActivity.get();

                if (activity != null) {
                    MaxRewardedAd ad = MaxRewardedAd.getInstance(unitId, activity);

                    if (ad.isReady()) {
                        AMTActivity.log(TAG, "Show isReady unitId = " + unitId);
                        // Kept so onAdDisplayFailed can reload this unit.
                        mCurrentShowingUnitId = unitId;

                        // Reset so a reward from an earlier show cannot carry into this one's
                        // result.
                        mVideoResult = false;
                        ad.showAd();
                        // True means the show was started, not that the user watched it or earned
                        // a reward; that is reported later through onAdHidden.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "Show ads exception: " + e.getMessage());
        }

        return false;
    }

    @Override
    public void setAdvertisingId(String value) {

    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener) {
        mAdListener = listener;
    }

    @Override
    public void doAction(String action) {
        // Only this action is handled; any other string is ignored.
        if (action.equals("show_mediation_debugger")) {
            AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                AppLovinSdk.getInstance(activity).showMediationDebugger();
            }
        }
    }

    @Override
    public boolean showBanner(String unitId, int xPos, int yPos, int w, int h) {
        try {
            if (mInited) {
                AMTActivity activity = AMTActivity.get();

                if (activity != null) {
                    // An empty unit id or a zero or negative size is logged and rejected.
                    if (!unitId.isEmpty() && (w > 0) && (h > 0)) {
                        RelativeLayout mainLayout = activity.getMainLayout();

                        if (mainLayout != null) {
                            MaxAdView banner = null;

                            // A banner already made for this unit is detached, so it can be
                            // re-added at the new position instead of creating a second view.
                            for (MaxAdView a: mBanners) {
                                if (a.getAdUnitId().equals(unitId)) {
                                    banner = a;
                                    ViewGroup parent = (ViewGroup) banner.getParent();
                                    if (parent != null) {
                                        parent.removeView(banner);
                                    }
                                    break;
                                }
                            }

                            if (banner == null) {
                                banner = new MaxAdView(unitId, activity);
                                // Raised in z so it draws above siblings with a lower z.
                                ViewCompat.setTranslationZ(banner, 10f);
                                banner.setListener(this);
                                mBanners.add(banner);
                            }

                            // Position is set by margins: x 20 and y 40 put the banner's top-left
                            // corner 20 px right and 40 px down in the layout.
                            FrameLayout.LayoutParams adParam = new FrameLayout.LayoutParams(w, h);
                            adParam.leftMargin = xPos;
                            adParam.topMargin = yPos;
                            banner.setLayoutParams(adParam);
                            banner.setBackgroundColor(Color.TRANSPARENT);

                            mainLayout.addView(banner);

                            // Loads a fresh ad every time the banner is shown, reused views
                            // included.
                            banner.loadAd();

                            AMTActivity.log(TAG, "showBanner() unitId = " + unitId);

                            return true;
                        }

                        // Without the activity's main layout there is nowhere to attach the
                        // banner.
                        return false;
                    } else {
                        AMTActivity.log(TAG, "Fail to showBanner() with unitId = " + unitId + ". Invalid params: w=" + w + ", h=" + h);
                    }
                }
            }
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Fail to showBanner() with unitId = " + unitId + ". Exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean hideBanner(String unitId) {
        try {
            if (mInited) {
                AMTActivity activity = AMTActivity.get();

                if (activity != null) {
                    for (MaxAdView banner : mBanners) {
                        if (banner.getAdUnitId().equals(unitId)) {
                            // The return right after this removal ends the loop, so the iterator
                            // never advances over the changed list.
                            mBanners.remove(banner);
                            ViewGroup parent = (ViewGroup) banner.getParent();

                            if (parent != null) {
                                parent.removeView(banner);
                            }

                            // Destroyed rather than kept, so a later showBanner for this unit
                            // builds a new view.
                            banner.destroy();
                            AMTActivity.log(TAG, "hideBanner() unitId = " +unitId);
                            return true;
                        }
                    }

                    // Reached when no banner has this unit id, including one already hidden.
                    AMTActivity.log(TAG, "Fail to hideBanner() with unitId = " + unitId + ". Fail to find ad.");
                }
            }
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Fail to hideBanner() with unitId = " + unitId + ". Exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    // Banners report to this object too; their loads say nothing of rewarded video.
    private boolean isBannerUnit(String unitId) {
        for (MaxAdView banner : mBanners) {
            if (banner.getAdUnitId().equals(unitId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        AMTActivity.log(TAG, "onAdLoaded networkName = " + maxAd.getNetworkName());
        // Availability is reported only for rewarded units, and only they reset the backoff.
        if (isBannerUnit(maxAd.getAdUnitId())) {
            return;
        }
        if (mAdListener != null) {
            mAdListener.onAdAvailabilityChange(getType(), true);
        }

        // A success restarts the backoff, so the next failure waits 2 seconds again.
        mRetryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, MaxError maxError) {
        AMTActivity.log(TAG, "onAdLoadFailed errorCode = " + maxError.getCode() + " error = " + maxError.getMessage() + ". Info: " + maxError.getAdLoadFailureInfo());
        // A banner's failed load is not retried as a rewarded video.
        if (isBannerUnit(adUnitId)) {
            return;
        }
        // The first failure waits 2 s, the second 4 s, the fifth 32 s, and the sixth and each
        // later one 64 s.
        mRetryAttempt++;
        // Exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mRetryAttempt)));

        // The retry is posted to the main looper and goes through loadVideo, which skips it if
        // mInited has been cleared in the meantime.
        new Handler( Looper.getMainLooper() ).postDelayed( () -> loadVideo( adUnitId ), delayMillis );
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, MaxError maxError) {
        AMTActivity.log(TAG, "onAdDisplayFailed networkName = " + maxAd.getNetworkName() + " errorCode = " + maxError.getCode()
                + " error = " + maxError.getMessage() + ". Info: " + maxError.getAdLoadFailureInfo());

        // A failed display is treated as a spent ad, so the last shown unit is loaded again.
        loadVideo(mCurrentShowingUnitId);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // After destroy, no result is sent for a show that closes later.
        if (!mInited)
            return;

        AMTActivity.log(TAG, "onAdHidden " + mVideoResult);
        // Copied before the reset below, because the posted callback runs 500 ms later and would
        // otherwise read false.
        final boolean videoResult = mVideoResult;
        new Handler().postDelayed(() -> {
            if (mAdListener != null)
                mAdListener.onAdFinished(getType(), videoResult);
        }, 500);

        mVideoResult = false;
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Only sets the flag; the result reaches the listener when the ad is hidden.
        mVideoResult = true;
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }
}
