// Stand-in for Didomi's ReadyEvent: the event object handed to an EventListener.
package io.didomi.sdk.events;

public class ReadyEvent {
}
