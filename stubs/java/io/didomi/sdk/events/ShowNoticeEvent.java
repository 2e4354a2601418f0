// Stand-in for Didomi's ShowNoticeEvent: the event object handed to an EventListener.
package io.didomi.sdk.events;

public class ShowNoticeEvent {
}
