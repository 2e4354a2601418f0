// Stand-in for Didomi's DidomiInitializeParameters: what setup is given; the stand-in keeps the API key.
package io.didomi.sdk;

public class DidomiInitializeParameters {
	public final String apiKey;

	public DidomiInitializeParameters(String apiKey, String localConfigurationPath, String remoteConfigurationUrl, String providerId, boolean disableDidomiRemoteConfig, String languageCode, String noticeId) {
		this.apiKey = apiKey;
	}
}
