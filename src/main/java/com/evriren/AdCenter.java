/*
 * Routes ad requests from the game side to a list of ad services and sends each result back as a
 * callback run on the game thread, keyed by a stored long address. fillStartTaskQueue must run
 * first: it queues creation of each listed service type, then Tapjoy, then a step that resumes the
 * services if the activity is already active. prepareAd and showAd pick a service by comparing its
 * enum ordinal with an int index. The listener methods onAdAvailabilityChange and onAdFinished
 * later answer the stored prepare and show callbacks. A separate static pair of fields holds
 * tracking-attribution data and its callback until both are present.
 */
package com.evriren;

import android.content.Intent;

import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.tapjoy.Tapjoy_impl_base;

import java.util.ArrayList;

public class AdCenter implements IAdServiceListener {

	private AMTActivity mActivity = null;
	private IAdServicesFactory mADFactory;
	private Tapjoy_impl_base mTapjoyImpl = null;

	private final ArrayList<IAdService> mAdServices = new ArrayList<>();

	/**
	 * Callback for the show in progress; while it is nonzero, prepareAd and showAd return at once.
	 * It is cleared by onAdFinished or by a failed show.
	 */
	private long mCompleteCallbackAddress = 0;
	/**
	 * Callback for the load started by the latest prepareAd; a later prepareAd overwrites it, and
	 * onAdAvailabilityChange answers and clears it.
	 */
	private long mDelayPreparingCallback = 0;

	AdCenter()
	{
	}
	
	void fillStartTaskQueue(AMTActivity activity, StartTaskQueue  taskQ)
	{
		if (mADFactory != null)
			throw new RuntimeException("Attempt to second initialization!");

		mADFactory = activity.getAdServicesFactory();
		mActivity = activity;
		// Without a factory no tasks are queued, so the service list stays empty and Tapjoy is
		// never created.
		if (mADFactory == null)
			return;

		final AdServiceType[] kTypesToInit = new AdServiceType[]{
			AdServiceType.asUnity
			, AdServiceType.asAdMob
			, AdServiceType.asTapligh
			, AdServiceType.asFacebook
			, AdServiceType.asAppLovin
			};

		for (final AdServiceType type : kTypesToInit) {
			// Only Unity goes through addAsync; the other types and the two steps after them are
			// queued with add, in the order listed. Each lambda captures its own loop value of
			// type.
			if (type == AdServiceType.asUnity) taskQ.addAsync(() -> tryToCreateService(type));
			else 								 taskQ.add(() -> tryToCreateService(type));
		}

		taskQ.add(() -> {
			mTapjoyImpl = mADFactory.createTapjoy();
			if (mTapjoyImpl != null)
				mTapjoyImpl.init(mActivity);
		});

		// Queued after the creation tasks; a service added after this step runs is not resumed by
		// it.
		taskQ.add(this::onInitializationCompleted);
	}
	
	private void tryToCreateService(AdServiceType adServiceType)
	{
		// With no current activity the type is skipped and is never created later.
		if (null == AMTActivity.get()) return;
		if (mADFactory == null) return;

		IAdService adService = mADFactory.createAdService(adServiceType);
		if (adService != null) {
			// Registering this object is what lets availability and finish events reach the stored
			// callbacks.
			adService.addAdServiceListener(this);
			mAdServices.add(adService);
		}
	}

	private void onInitializationCompleted() {
		AMTActivity activity = AMTActivity.get();
		if (null == activity) return;

		// Services are resumed here only if the activity is already active; otherwise they stay
		// unresumed until onResume is called.
		if (activity.isActivated()) {
			onResume();
		}
	}

    void onResume() {
		for (IAdService service : mAdServices) service.resume();
    }

	void onPause() {
		for (IAdService service : mAdServices) service.pause();
	}

	void onDestroy() {
		for (IAdService service : mAdServices) service.destroy();
	}

	void onAppActivate() {
	}

	void onAppDeactivate() {
	}


	/**
	 * Returns the first service whose enum ordinal equals the index, or null when none matches.
	 */
	IAdService getService(int serviceTypeInd) {
		for (IAdService service : mAdServices) {
			if (service.getType().ordinal() == serviceTypeInd)
				return service;
		}
		return null;
	}

    void prepareAd(final int serviceTypeInd, String placementId, final long callbackAddr) {
		AMTActivity activity = AMTActivity.get();
		if (null == activity) return;
		// While a show callback is pending, a prepare request is dropped without any reply.
		if (mCompleteCallbackAddress != 0) return;

		IAdService adService = null;
		for (IAdService service : mAdServices) {
			if (service.getType().ordinal() == serviceTypeInd) {
				adService = service;
				break;
			}
		}

		// Если найден сервис для переданного типа, проверяем есть ли реклама
		if (adService != null) {
			// An ad already present is answered at once with success; a zero address means the
			// caller wants no reply.
			if (adService.hasAd(placementId)) {
				if (callbackAddr != 0) activity.runInGameThread(() -> AMTRoot.onAdPrepared(serviceTypeInd, true, callbackAddr));
				return;
			}
		}

		// Если рекламы не оказалось, запускаем ее загрузку у сервиса указанного типа
		boolean isPrepareStarted = false;
		// Reached when no service matched or it had no ad; it finds the same first match, so a
		// load starts only if such a service exists.
		for(IAdService service : mAdServices) {
			if (service.getType().ordinal() == serviceTypeInd) {
				// Stored before loadVideo, so an availability event raised during the load call
				// still finds it.
				mDelayPreparingCallback = callbackAddr;
				service.loadVideo(placementId);
				isPrepareStarted = true;
				break;
			}
		}

		// Если ни один сервис не взялся загружать рекламу, явно вызываем callback с неуспехом
		if (!isPrepareStarted && callbackAddr != 0) activity.runInGameThread(() -> AMTRoot.onAdPrepared(serviceTypeInd, false, callbackAddr));
    }

    boolean hasAd(int serviceTypeInd, String placementId){

    	IAdService adService = getService(serviceTypeInd);
    	if (adService == null)
    		return false;

		return adService.hasAd(placementId);
    }

	void showAd(int serviceTypeInd, String placementId, long callbackAddr) {
		// Only one show can be pending; a second call meanwhile is ignored and its callback is
		// never invoked.
		if (mCompleteCallbackAddress != 0) return;
		// Stored before the show starts, so a finish event raised during show still finds it.
		mCompleteCallbackAddress = callbackAddr;
		tryShowService(serviceTypeInd, placementId);
    }

	void doAction(int serviceTypeInd, String actionName) {
		if (null == actionName) return;
		IAdService adService = getService(serviceTypeInd);
		if (adService != null)
			adService.doAction(actionName);
    }

	private void tryShowService(int serviceTypeInd, String placementId) {
		for(IAdService service : mAdServices) {
			// Services of the matching type are tried in list order until one reports that it
			// showed the ad.
			if (service.getType().ordinal() != serviceTypeInd) continue;

			if (service.show(placementId)) return;
		}

		// Не удалось показать рекламу, явно вызываем callback с неуспехом
		long callbackAddr = mCompleteCallbackAddress;
		// Cleared before the failure reply, so the next showAd is accepted.
		mCompleteCallbackAddress = 0;
		AMTActivity activity = AMTActivity.get();
		// A failed show is reported through the same onAdReward path as a finished ad, with result
		// 0.
		if (activity != null)
			activity.runInGameThread(() -> AMTRoot.onAdReward(serviceTypeInd, 0, callbackAddr));
	}

	// Region Start. Tracking Attribution
	private static String msTrackingAttributionData = "";
	/**
	 * Data and requester are kept until both are set; whichever of the two setters runs second
	 * triggers delivery.
	 */
	private static long msTrackingAttributionResultCallback = 0;

	public static void setTrackingAttributionData(String data) {
		msTrackingAttributionData = data == null ? "" : data;
		onTrackingAttributionReceived();
	}

	public static void getTrackingAttributionData(long callbackAddr) {
		msTrackingAttributionResultCallback = callbackAddr;
		onTrackingAttributionReceived();
	}

	private static void onTrackingAttributionReceived() {
		// Null input is stored as empty, so empty here means no data has arrived yet.
		if (msTrackingAttributionData == null || msTrackingAttributionData.isEmpty()) return;
		if (msTrackingAttributionResultCallback == 0) return;
		final long pCallback = msTrackingAttributionResultCallback;
		final String trackingData = msTrackingAttributionData;
		// The callback is cleared before dispatch, so each request gets at most one reply, while
		// the data stays for later requests. If no activity exists, the request is dropped.
		msTrackingAttributionResultCallback = 0;
		final AMTActivity activity = AMTActivity.get();
		if (activity == null) return;

		activity.runInGameThread(() -> AMTRoot.onTrackingAttributionDataReceived(trackingData, pCallback));
	}
	// Region End. Tracking Attribution

	// Для получения результата диалоговых активити, которые могут появиться в рекламе
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IAdService service : mAdServices) service.onActivityResult(requestCode, resultCode, data);
	}
	
	void setAdvertisingId(String id)
	{
		for (IAdService service : mAdServices) service.setAdvertisingId(id);
	}

	public static String getTrackingUID() {
		return "";
	}

	// region Start. Tapjoy
	public boolean showTapjoy()
	{
		// Tapjoy exists only if the start queue created it; until then every Tapjoy call returns
		// false.
		return mTapjoyImpl != null ? mTapjoyImpl.show() : false;
	}
	
	public boolean isTapjoyReady()
	{
		return mTapjoyImpl != null ? mTapjoyImpl.isReady() : false;
	}
	
	public boolean isTapjoyReadyToSpend()
	{
		return mTapjoyImpl != null ? mTapjoyImpl.isReadyToSpend() : false;
	}

	public boolean spendTapjoy(long amount)
	{
		return mTapjoyImpl != null ? mTapjoyImpl.spend(amount) : false;
	}
	// region End. Tapjoy

	// Region Start. Banners
	public boolean showBanner(int serviceTypeInd, String unitId, int x, int y, int width, int height) {
		// The first service of the matching type decides the result; false if none matches.
		for (IAdService service : mAdServices) {
			if (service.getType().ordinal() == serviceTypeInd)
				return service.showBanner(unitId, x, y, width, height);
		}
		return false;
	}

	public boolean hideBanner(int serviceTypeInd, String unitId) {
		for (IAdService service : mAdServices) {
			if (service.getType().ordinal() == serviceTypeInd)
				return service.hideBanner(unitId);
		}
		return false;
	}

	// Region End. Banners


	// Методы слушателя. Вызываются из сервисов
	// -----------------------------------------------------------------------
	@Override
	public void onAdAvailabilityChange(final AdServiceType adServiceType, final boolean isAdAvailable) {
		// Availability changes are forwarded only while a prepare callback is stored. The field is
		// cleared here, so each prepare is answered once.
		final long callbackAddr = mDelayPreparingCallback;
		mDelayPreparingCallback = 0;
		if (callbackAddr == 0) return;

		final int serviceTypeInd = adServiceType.ordinal();
		final AMTActivity activity = AMTActivity.get();
		if (activity != null)
			activity.runInGameThread(() -> AMTRoot.onAdPrepared(serviceTypeInd, isAdAvailable, callbackAddr));
	}

	@Override
	public void onAdFinished(final AdServiceType adServiceType, final boolean isSucceed) {
		// Clearing the stored callback reopens showAd for the next request; success maps to 1 and
		// failure to 0.
		final long callbackAddr = mCompleteCallbackAddress;
		final int serviceTypeInd = adServiceType.ordinal();

		mCompleteCallbackAddress = 0;
		final AMTActivity activity = AMTActivity.get();
		if (activity != null)
			activity.runInGameThread(() -> AMTRoot.onAdReward(serviceTypeInd, isSucceed ? 1 : 0, callbackAddr));
	}
}
