// Stand-in for Google Play services' CommonStatusCodes: the status code of a call that needs interactive sign-in.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int SIGN_IN_REQUIRED = 4;
}
