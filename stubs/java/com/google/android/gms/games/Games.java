// Stand-in for Play Games' Games: the per-player clients; progress and scores are kept per player in the app's prefs.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class Games {
	public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) { return new GamesClient(); }
	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) { return new PlayersClient(account); }
	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) { return new AchievementsClient(activity, account); }
	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) { return new LeaderboardsClient(activity, account); }
	/**
	 * The account is ignored, so all accounts on the device share one set of snapshots, while Play
	 * Games keeps saved games per player.
	 */
	public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) { return new SnapshotsClient(activity); }

	/** The Play Games player of a Google account. */
	static String playerId(GoogleSignInAccount account) { return "g" + account.getId(); }

	static SharedPreferences store(Context context) {
		return context.getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
	}

	static <T> Task<T> done(T result) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		source.setResult(result);
		return source.getTask();
	}
}
