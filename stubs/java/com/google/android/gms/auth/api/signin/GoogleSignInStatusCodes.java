// Stand-in for Google Sign-In's GoogleSignInStatusCodes: the status codes of a failed or cancelled sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
	public static final int SIGN_IN_FAILED = 12500;
	public static final int SIGN_IN_CANCELLED = 12501;
}
