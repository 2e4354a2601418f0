// Stand-in for Didomi's HideNoticeEvent: the event object handed to an EventListener.
package io.didomi.sdk.events;

public class HideNoticeEvent {
}
