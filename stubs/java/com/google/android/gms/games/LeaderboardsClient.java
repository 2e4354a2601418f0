// Stand-in for Play Games' LeaderboardsClient: keeps the player's best score per leaderboard and gives the leaderboard screens' intents.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
	private final Context mContext;
	private final GoogleSignInAccount mAccount;

	LeaderboardsClient(Context context, GoogleSignInAccount account) {
		mContext = context;
		mAccount = account;
	}

	public void submitScore(String leaderboardId, long score) {
		String key = Games.playerId(mAccount) + "/leaderboard/" + leaderboardId;
		// Only larger scores are kept, while Play Games follows each leaderboard's order, which
		// may favour smaller scores.
		if (score > Games.store(mContext).getLong(key, Long.MIN_VALUE)) Games.store(mContext).edit().putLong(key, score).apply();
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return Games.done(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId));
	}

	public Task<Intent> getAllLeaderboardsIntent() { return Games.done(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")); }
}
