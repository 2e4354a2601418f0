// Stand-in for Play Games' AchievementsClient: definitions from stubs/data/play_games.json, the player's steps kept in the app's prefs.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AchievementsClient {
	private final Context mContext;
	private final String mPlayerId;

	AchievementsClient(Context context, GoogleSignInAccount account) {
		mContext = context;
		mPlayerId = Games.playerId(account);
	}

	/** Read from the store each time, so the data is never stale. */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		List<Achievement> achievements = new ArrayList<>();
		JSONArray definitions = definitions();
		for (int i = 0; i < definitions.length(); i++) {
			JSONObject definition = definitions.optJSONObject(i);
			String id = definition.optString("id");
			int totalSteps = definition.optInt("totalSteps");
			int currentSteps = steps(id);
			// State comes from the stored steps alone, so a standard achievement, which has no
			// steps, never shows as unlocked here; the real client can unlock it.
			int state = totalSteps > 0 && currentSteps >= totalSteps ? Achievement.STATE_UNLOCKED
					: definition.optBoolean("hidden") ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED;
			achievements.add(new Achievement(id, definition.optString("name"), definition.optString("description"),
					totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD, totalSteps, currentSteps, state));
		}
		return Games.done(new AnnotatedData<>(new AchievementBuffer(achievements), false));
	}

	/** Sets an incremental achievement to at least the given steps, up to its total, which unlocks it. */
	public void setSteps(String id, int numSteps) {
		JSONArray definitions = definitions();
		for (int i = 0; i < definitions.length(); i++) {
			JSONObject definition = definitions.optJSONObject(i);
			int totalSteps = definition.optInt("totalSteps");
			if (definition.optString("id").equals(id) && totalSteps > 0 && numSteps > 0) {
				// The write goes to this device's prefs, keyed by player, where the real client
				// reports the steps to the Play Games service.
				Games.store(mContext).edit().putInt(mPlayerId + "/achievement/" + id, Math.min(totalSteps, Math.max(steps(id), numSteps))).apply();
			}
		}
	}

	public Task<Intent> getAchievementsIntent() { return Games.done(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")); }

	private int steps(String id) { return Games.store(mContext).getInt(mPlayerId + "/achievement/" + id, 0); }

	private static JSONArray definitions() {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data.dir", "stubs/data"), "play_games.json")))).getJSONArray("achievements");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the achievement definitions", e);
		}
	}
}
