// Stand-in for Google Sign-In's GoogleSignInOptions: the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(Arrays.asList(new Scope("https://www.googleapis.com/auth/games_lite")));

	final List<Scope> mScopes;

	GoogleSignInOptions(List<Scope> scopes) { mScopes = scopes; }

	public static class Builder {
		private final List<Scope> mScopes;

		public Builder(GoogleSignInOptions options) { mScopes = new ArrayList<>(options.mScopes); }

		public Builder requestScopes(Scope... scopes) {
			// Duplicates stay here, unlike the real builder, which keeps scopes in a set.
			mScopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public GoogleSignInOptions build() { return new GoogleSignInOptions(mScopes); }
	}
}
