package com.evriren.ad_services.tapjoy;

import com.evriren.AMTActivity;

// Base of a Tapjoy offerwall implementation, created by the app's ad services factory
public abstract class Tapjoy_impl_base {

    public abstract void init(AMTActivity activity);

    public abstract boolean show();

    public abstract boolean isReady();

    public abstract boolean isReadyToSpend();

    public abstract boolean spend(long amount);
}
