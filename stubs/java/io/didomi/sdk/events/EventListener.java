// Stand-in for Didomi's EventListener: a DidomiEventListener whose every event method does nothing unless overridden.
package io.didomi.sdk.events;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

public class EventListener implements DidomiEventListener {
	@Override public void ready(ReadyEvent event) { }
	@Override public void error(ErrorEvent event) { }
	@Override public void showNotice(ShowNoticeEvent event) { }
	public void hideNotice(HideNoticeEvent event) { }
	@Override public void showPreferences(ShowPreferencesEvent event) { }
	public void hidePreferences(HidePreferencesEvent event) { }
	public void consentChanged(ConsentChangedEvent event) { }
}
