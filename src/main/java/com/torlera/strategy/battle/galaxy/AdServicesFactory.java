/*
 * Builds ad-service objects for the ad framework. createAdService returns an AppLovin, AdMob or
 * Facebook implementation only when AdServicesHelper.isProvided accepts the type, and null in
 * every other case. createTapjoy always returns null, so no Tapjoy implementation is ever produced
 * here.
 */
package com.torlera.strategy.battle.galaxy;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.impl.AdAppLovinImplementation;
import com.evriren.ad_services.impl.AdFacebookImplementation;
import com.evriren.ad_services.impl.AdMobImplementation;
import com.evriren.ad_services.tapjoy.Tapjoy_impl_base;

/**
 * Фабрика рекламных сервисов
 */
public class AdServicesFactory implements IAdServicesFactory {
	@Override
	public IAdService createAdService(AdServiceType type) {
		if (AdServicesHelper.isProvided(type)) {
			switch (type) {
				case asAppLovin:
					return new AdAppLovinImplementation();
				case asAdMob:
					return new AdMobImplementation();
				case asFacebook:
					return new AdFacebookImplementation();
				// A type that is provided but has no case above is logged and then falls through
				// to the shared null return.
				default:
					AMTActivity.log("AdServicesFactory", "unhandled ad service type");
					break;
			}
		}
		return null;
	}

	@Override
	public Tapjoy_impl_base createTapjoy() {
		return null;
	}
}
