// Stand-in for Didomi's ShowPreferencesEvent: the event object handed to an EventListener.
package io.didomi.sdk.events;

public class ShowPreferencesEvent {
}
