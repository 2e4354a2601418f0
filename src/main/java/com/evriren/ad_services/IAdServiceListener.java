package com.evriren.ad_services;

// Receives the results of an ad service: ad availability after a load and the end of a shown ad
public interface IAdServiceListener {

    void onAdAvailabilityChange(AdServiceType adServiceType, boolean isAdAvailable);

    void onAdFinished(AdServiceType adServiceType, boolean isSucceed);
}
