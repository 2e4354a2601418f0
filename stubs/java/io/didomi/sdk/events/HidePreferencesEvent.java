// Stand-in for Didomi's HidePreferencesEvent: the event object handed to an EventListener.
package io.didomi.sdk.events;

public class HidePreferencesEvent {
}
