// Stand-in for Play Games' GamesActivityResultCodes: the result a Play Games screen gives when the session must reconnect.
package com.google.android.gms.games;

public class GamesActivityResultCodes {
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
