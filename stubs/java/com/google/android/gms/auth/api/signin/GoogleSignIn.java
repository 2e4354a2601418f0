// Stand-in for Google Sign-In's GoogleSignIn: one Google account on the device (stubs/data/play_games.json), remembered in the app's prefs after an interactive sign-in.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

public class GoogleSignIn {
	static final String KEY_ACCOUNT = "account";
	/** The app whose sign-in screen was opened last; the screen's result is remembered there. */
	static Context sFlowContext;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		GoogleSignInAccount device = deviceAccount();
		return device.getEmail().equals(prefs(context).getString(KEY_ACCOUNT, null)) ? device : null;
	}

	/** Reads the sign-in screen's result: no chosen account means cancelled, an account not on the device fails. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
		String chosen = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
		GoogleSignInAccount device = deviceAccount();
		if (chosen == null) {
			source.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
		} else if (!chosen.equals(device.getEmail())) {
			source.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_FAILED));
		} else {
			prefs(sFlowContext).edit().putString(KEY_ACCOUNT, chosen).apply();
			source.setResult(device);
		}
		return source.getTask();
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
	}

	static GoogleSignInAccount deviceAccount() {
		try {
			JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data.dir", "stubs/data"), "play_games.json")))).getJSONObject("account");
			return new GoogleSignInAccount(account.getString("id"), account.getString("email"), account.getString("displayName"));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the device account", e);
		}
	}
}
