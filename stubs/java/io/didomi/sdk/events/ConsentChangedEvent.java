// Stand-in for Didomi's ConsentChangedEvent: the event object handed to an EventListener.
package io.didomi.sdk.events;

public class ConsentChangedEvent {
}
