// Stand-in for Google Sign-In's GoogleSignInClient: silent sign-in, the sign-in screen's intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;

public class GoogleSignInClient {
	private final Context mContext;
	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		mContext = context.getApplicationContext();
		mOptions = options;
	}

	/** Succeeds only with an account remembered from an earlier interactive sign-in. */
	public Task<GoogleSignInAccount> silentSignIn() {
		TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
		if (account != null) source.setResult(account);
		else source.setException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
		return source.getTask();
	}

	/** The sign-in screen offers the device's account and the asked scopes; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
	public Intent getSignInIntent() {
		GoogleSignIn.sFlowContext = mContext;
		ArrayList<String> scopes = new ArrayList<>();
		for (Scope scope : mOptions.mScopes) scopes.add(scope.getScopeUri());
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(AccountManager.KEY_ACCOUNT_NAME, GoogleSignIn.deviceAccount().getEmail())
				.putStringArrayListExtra("scopes", scopes);
	}

	public Task<Void> signOut() {
		GoogleSignIn.prefs(mContext).edit().remove(GoogleSignIn.KEY_ACCOUNT).apply();
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		source.setResult(null);
		return source.getTask();
	}
}
