// Stand-in for AppLovin's AppLovinSdkConfiguration: what the init listener is handed.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
