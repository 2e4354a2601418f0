/*
 * Runs a two-stage consent flow: a GDPR agreement check through MRGSGDPR, then a TCF consent
 * notice through MRGSDidomi. The caller's completion callback runs only after the second stage
 * reports a consent status. init chains _processGDPR into _processTCF. _processTCF stores the
 * callback, registers an event listener and this object as the Didomi listener, then sets up the
 * SDK and shows the notice. onReceiveConsentStatus later runs the stored callback on the UI
 * thread. The ready flag set by the event listener is read by getFlagValue, and destroy
 * unregisters both listeners.
 */
package com.evriren.analytics.impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evriren.AMTActivity;
import com.evriren.analytics.IConsent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.didomi.MRGSDidomiListener;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRShowParams;
import games.my.mrgs.gdpr.MRGSGDPRShowReason;
import games.my.mrgs.gdpr.MRGSGDRPShowResult;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

import java.util.Collections;
import java.util.Set;

public class Consent_MRGS extends Consent_empty implements MRGSDidomiListener {
	private final String TAG = "Consent_MRGS";
	
	//--- params ----------------------------------------
	private final String mMRGSAppId;
	private final String mMRGSAppSecret;
	private final String mGDPRFilePath;
	private final boolean mGDPROnlyEU;
	private final String mDidomiAppKey;
	private final String mDidomiNoticeId;
	//---------------------------------------------------
	
	DidomiEventListener mDidomiListener;
	/**
	 * True from just before Didomi setup until the first consent status arrives, so an error event
	 * in that window still completes init instead of leaving the caller waiting.
	 */
	private boolean mDidomiCompleteInitializationIfError;
	/**
	 * Held until onReceiveConsentStatus runs it, then set to null so it runs at most once per
	 * _processTCF call.
	 */
	private Runnable mDidomiInitializeCompleteCallback;
	/**
	 * Only ever set to true, by the ready event, and it gates CanShowConsentPreferences.
	 */
	private boolean mDidomiIsReady;
	
	public Consent_MRGS(@NonNull String mrgsAppId, @NonNull String mrgsAppSecret, @NonNull String gdpr_file_path, boolean gdpr_only_EU, @NonNull String didomi_app_key, @NonNull String didomi_notice_id) {
		super();
		
		mMRGSAppId = mrgsAppId;
		mMRGSAppSecret = mrgsAppSecret;
		mGDPRFilePath = gdpr_file_path;
        mGDPROnlyEU = gdpr_only_EU;
        mDidomiAppKey = didomi_app_key;
        mDidomiNoticeId = didomi_notice_id;
	}
	
	@Override
	public void init(@NonNull final Runnable onCompleteCallback) {
		// The TCF stage starts only once the GDPR stage runs its callback, so a rejected agreement
		// never reaches Didomi setup.
		_processGDPR(()->{
			_processTCF(onCompleteCallback);
		});
	}
	
	@Override
	public void destroy() {
		// The null check makes destroy a no-op before _processTCF has registered a listener, or
		// when called twice.
		if (mDidomiListener != null) {
			MRGSDidomi.getInstance().setOnDidomiListener(null);
			MRGSDidomi.getInstance().removeEventListener(mDidomiListener);
			mDidomiListener = null;
		}
	}
	
	@Override
	public boolean showPreferences() {
		try {
			MRGSDidomi.getInstance().showPreferences(AMTActivity.get());
			return true;
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Fail to show consent preferences: " + e.getLocalizedMessage());
			return false;
		}
	}
	
	@Override
	public boolean getFlagValue(final ConsentFlag type) {
		switch (type) {
		case IsConsentRequired:
			return MRGSDidomi.getInstance().isConsentRequired();
		case HasAcceptedAdvertising:
			return MRGSDidomi.getInstance().hasAcceptedAdvertising();
		case HasAcceptedPersonalizedAdvertising:
			return MRGSDidomi.getInstance().hasAcceptedPersonalizedAdvertising();
		case IsGDPRShown:
			// An agreement counts as shown once MRGSGDPR returns a non-null accepted agreement for
			// the app context.
			return (MRGSGDPR.getInstance().getAcceptedAgreement(AMTActivity.get().getApplicationContext()) != null);
		case CanShowConsentPreferences:
			// Both conditions are needed: the SDK must have fired its ready event and consent must
			// be required.
			return (mDidomiIsReady && MRGSDidomi.getInstance().isConsentRequired()); 
		default:
			AMTActivity.log(TAG, "Invalid flag type: " + type);
			// Falls back to Consent_empty, which returns false for every flag.
			return super.getFlagValue(type);
		}
	}
	
	@Override
	public Set<String> getEnabledVendorIds() {
		final UserStatus status = MRGSDidomi.getInstance().getUserStatus();
		// Returns the globally enabled vendor ids from the current user status, or an empty set
		// when no status is available.
		if (status != null)
			return status.getVendors().getGlobal().getEnabled();
		
		return Collections.emptySet();
	}
	
	void _processGDPR(@NonNull final Runnable onCompleteCallback) {
		final AMTActivity activity = AMTActivity.get();
		final Context context = activity.getApplicationContext();
		
		MRGSGDPR.getInstance().setup(context, mMRGSAppId, mMRGSAppSecret);
		MRGSGDPR.getInstance().onlyEU(mGDPROnlyEU);
		
		final MRGSGDPRShowParams gdprParams = new MRGSGDPRShowParams();
		gdprParams.setBackgroundColor(0f, 0f, 0f, 0f);
		// The same agreement file is used for the initial, version-update and publisher-update
		// cases.
		gdprParams.setInitialAgreementFile(mGDPRFilePath);
		gdprParams.setUpdateAgreementFile(mGDPRFilePath);
		gdprParams.setPublisherUpdateFile(mGDPRFilePath);
		
		MRGSGDPR.getInstance().shouldShowAgreement(activity, (MRGSGDPRShowReason showReason, MRGSGDPRAgreement acceptedAgreement) -> {
			// Only these three reasons show the dialog, and any other reason goes straight to the
			// next stage.
			if (showReason == MRGSGDPRShowReason.INITIAL
					|| showReason == MRGSGDPRShowReason.VERSION_UPDATE
					|| showReason == MRGSGDPRShowReason.PUBLISHER_UPDATE) {
				MRGSGDPR.getInstance().showAgreement(activity, gdprParams, (MRGSGDRPShowResult result, MRGSError error) -> {
					// An error from the dialog is treated as a rejection, so the activity is
					// finished and the completion callback is not run.
					if (error != null) {
						AMTActivity.log(TAG, "User rejected gdpr, close app");
						activity.finish();    // обязательно закрываем приложение, если пользователь не согласился с лицензионным соглашением
					} else if (result != null) {
						AMTActivity.log(TAG, "User accepted gdpr, goto next step");
						onCompleteCallback.run();
					}
				});
			} else {
				AMTActivity.log(TAG, "There're no any reasons to show agreement, goto next step");
				onCompleteCallback.run();
			}
		});
	}
	
	void _processTCF(@NonNull final Runnable onCompleteCallback) {
		final AMTActivity activity = AMTActivity.get();
		// With no activity, Didomi is not set up and the callback is not stored or run.
		if (activity == null)
			return;
		final Context context = activity.getApplicationContext();
		
		// Stored before setup because onReceiveConsentStatus, which reads it, can be triggered by
		// the SDK once setup starts.
		mDidomiInitializeCompleteCallback = onCompleteCallback;
		
		// Only the app key and notice id are supplied, and the other parameters are passed as null
		// or false.
		final DidomiInitializeParameters parameters = new DidomiInitializeParameters(mDidomiAppKey, null, null, null, false, null, mDidomiNoticeId);
		
		mDidomiListener = new EventListener() {
			@Override
			public void ready(ReadyEvent readyEvent) {
				AMTActivity.log(TAG, "#OnReady was called.");
				mDidomiIsReady = true;
			}
			
			@Override
			public void error(ErrorEvent errorEvent) {
				AMTActivity.log(TAG, "#OnError was called: " + errorEvent.getErrorMessage());
				// Before any consent status, an error completes init through the same path as a
				// normal status.
				if (mDidomiCompleteInitializationIfError)
					onReceiveConsentStatus();
			}
			
			@Override
			public void showNotice(ShowNoticeEvent showNoticeEvent) {
				AMTActivity.log(TAG, "#OnShowNotice was called.");
			}
			
			@Override
			public void hideNotice(HideNoticeEvent hideNoticeEvent) {
				AMTActivity.log(TAG, "#OnHideNotice was called.");
			}
			
			@Override
			public void showPreferences(ShowPreferencesEvent showPreferencesEvent) {
				AMTActivity.log(TAG, "#OnShowPreferences was called.");
			}
			
			@Override
			public void hidePreferences(HidePreferencesEvent hidePreferencesEvent) {
				AMTActivity.log(TAG, "#OnHidePreferences was called.");
			}
			
			@Override
			public void consentChanged(ConsentChangedEvent consentChangedEvent) {
				AMTActivity.log(TAG, "#ConsentChanged was called.");
			}
		};
		
		MRGSDidomi.getInstance().addEventListener(mDidomiListener);
		
		// Registers this object as the MRGSDidomiListener, so the SDK calls onReceiveConsentStatus
		// here.
		MRGSDidomi.getInstance().setOnDidomiListener(this);
		
		// Set before setup so that errors raised during setup already take the completion path.
		mDidomiCompleteInitializationIfError = true;
		MRGSDidomi.getInstance().setup(context, parameters);
		
		MRGSDidomi.getInstance().showNotice(activity);
	}
	
	@Override
	public void onReceiveConsentStatus() {
		AMTActivity.log(TAG, "#onReceiveConsentStatus was called. acceptedAds = " + MRGSDidomi.getInstance().hasAcceptedAdvertising() + ", acceptedPersonalizedAds = " + MRGSDidomi.getInstance().hasAcceptedPersonalizedAdvertising());
		// Cleared so later error events no longer re-run the completion path.
		mDidomiCompleteInitializationIfError = false;
		
		final AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			// The callback runs on the UI thread, and the null check turns repeated status reports
			// into no-ops.
			activity.runOnUiThread(()->{
				if (mDidomiInitializeCompleteCallback != null) {
					mDidomiInitializeCompleteCallback.run();
					mDidomiInitializeCompleteCallback = null;
				}
			});
		}
	}
}
