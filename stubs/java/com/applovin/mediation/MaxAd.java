// Stand-in for AppLovin MAX's MaxAd: a filled ad as its listeners receive it.
package com.applovin.mediation;

public interface MaxAd {
	String getNetworkName();
	String getAdUnitId();
}
