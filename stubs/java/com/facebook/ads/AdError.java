// Stand-in for Facebook Audience Network's AdError: why an ad failed.
package com.facebook.ads;

public class AdError {
	private final int mCode;
	private final String mMessage;

	public AdError(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	@Override
	public String toString() { return "AdError " + mCode + ": " + mMessage; }
}
