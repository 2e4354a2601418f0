// Stand-in for Didomi's DidomiEventListener: what the SDK calls with its events.
package io.didomi.sdk.functionalinterfaces;

import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;

public interface DidomiEventListener {
	void ready(ReadyEvent event);
	void error(ErrorEvent event);
	void showNotice(ShowNoticeEvent event);
	void showPreferences(ShowPreferencesEvent event);
}
