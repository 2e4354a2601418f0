// Stand-in for AppLovin's AppLovinSdkConfiguration: what the SDK was initialised with.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
	public final String mediationProvider;

	AppLovinSdkConfiguration(String mediationProvider) { this.mediationProvider = mediationProvider; }
}
