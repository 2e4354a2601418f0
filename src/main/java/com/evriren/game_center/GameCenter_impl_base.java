/*
 * Contract for a game center backend that GameCenter forwards to: login state and player identity,
 * activity lifecycle, achievements, leaderboards, cloud saves, review and friends requests.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * Contract every game center backend implements. Callback addresses are the engine's, 0 meaning none.
 */
public interface GameCenter_impl_base
{
	public boolean isSupported();
	public boolean login();
	public boolean silentLogin();
	public boolean logout();
	public boolean isLoggedIn();
	public String getPlayerName();
	public String getPlayerId();
	public String getPlayerEmail();
	/**
	 * Target for login status changes, set through GameCenter.setLoggedInStatusCallbackAddress.
	 */
	public void setLoggedInStatusCallbackAddress(long address);

	public void onResume();
	public void onPause();
	public void onStart();
	public void onStop();
	public void onDestroy(AMTActivity activity);
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public boolean loadAchievements(long callbackAddess);
	public boolean updateAchievementProgress(String achievementId, double percent, long callbackAddess);
	public boolean showAchievementsUI();
	public boolean showSettingsUI();
	public boolean submitScoreToLeaderboard(long score, String leaderboardId);
	public boolean showLeaderboardsUI(String leaderboardId);
	public boolean saveData(byte[] data, String saveName, long callbackAddess);
	public boolean loadData(String saveName, long callbackAddess);
	public boolean isUIVisible();
	/**
	 * GameCenter calls this only when a backend exists and the id is not ignored; the backend
	 * alone then has to answer the listener.
	 */
	public void loadAdvertisingId(GameCenter.AdvertisingIdListener listener);
	public boolean showReviewUI();
	public boolean requestFriends(long callbackAddress);
}
