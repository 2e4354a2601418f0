// Stand-in for Play Games' GamesClient: the settings screen's intent.
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {
	GamesClient() {}

	/** This stand-in draws no pop-ups, so there is nothing to anchor to the view. */
	public void setViewForPopups(View view) {}

	public Task<Intent> getSettingsIntent() { return Games.done(new Intent("com.google.android.gms.games.SHOW_SETTINGS")); }
}
