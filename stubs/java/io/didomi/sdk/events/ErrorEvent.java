// Stand-in for Didomi's ErrorEvent: the event handed to an EventListener when setup fails, with its message.
package io.didomi.sdk.events;

public class ErrorEvent {
	private final String errorMessage;

	public ErrorEvent(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
