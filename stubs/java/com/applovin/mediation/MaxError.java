// Stand-in for AppLovin MAX's MaxError: why a load or display failed.
package com.applovin.mediation;

public class MaxError {
	private final int mCode;
	private final String mMessage;
	private final String mInfo;

	public MaxError(int code, String message, String info) {
		mCode = code;
		mMessage = message;
		mInfo = info;
	}

	public int getCode() { return mCode; }
	public String getMessage() { return mMessage; }
	public String getAdLoadFailureInfo() { return mInfo; }
}
