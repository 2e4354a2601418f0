// Stand-in for AppLovin MAX's MaxAdViewAdListener: ad events plus the expand/collapse of a banner.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
	void onAdExpanded(MaxAd ad);
	void onAdCollapsed(MaxAd ad);
}
