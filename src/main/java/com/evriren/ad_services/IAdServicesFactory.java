package com.evriren.ad_services;

import com.evriren.ad_services.tapjoy.Tapjoy_impl_base;

// Builds the ad services of an app; null means the app has no service of that kind
public interface IAdServicesFactory {

    IAdService createAdService(AdServiceType type);

    Tapjoy_impl_base createTapjoy();
}
