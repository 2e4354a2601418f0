/*
 * Wraps the game center backend that the current activity supplies, for both the engine and the
 * activity lifecycle. The backend is taken once in the constructor, and every method forwards to
 * it after a null check. Only the advertising id comes back through a listener instead of a return
 * value, and the activity can turn it off.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * Forwards the engine's and the activity's game center calls to the activity's implementation.
 * Without one, calls do nothing, return false or an empty string.
 */
public class GameCenter
{
	public interface AdvertisingIdListener
	{
		public void onGotAdvertisingId(String id);
	}

	/**
	 * Fixed at construction: if no activity existed then, this stays null for the object's life,
	 * even after an activity appears.
	 */
	private GameCenter_impl_base mImpl = null;

	public GameCenter()
	{
		AMTActivity activity = AMTActivity.get();
		mImpl = activity != null ? activity.getGameCenterImpl() : null;
	}

	/**
	 * The listener is called exactly once: with "" at once when the id is ignored or there is no
	 * implementation, else by the implementation.
	 */
	public void loadAdvertisingId(AdvertisingIdListener listener)
	{
		AMTActivity activity = AMTActivity.get();
		// The activity is looked up on each call, so a backend that exists is still skipped while
		// the activity ignores the advertising id.
		if (mImpl == null || activity == null || activity.isAdvertisingIdIgnored())
		{
			listener.onGotAdvertisingId("");
			return;
		}

		mImpl.loadAdvertisingId(listener);
	}

	public void onResume()
	{
		if (mImpl != null)
			mImpl.onResume();
	}

	public void onPause()
	{
		if (mImpl != null)
			mImpl.onPause();
	}

	public void onStart()
	{
		if (mImpl != null)
			mImpl.onStart();
	}

	public void onStop()
	{
		if (mImpl != null)
			mImpl.onStop();
	}

	public void onDestroy(AMTActivity activity)
	{
		if (mImpl != null)
			mImpl.onDestroy(activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mImpl != null)
			mImpl.onActivityResult(requestCode, resultCode, data);
	}

	public boolean isSupported()
	{
		// The short-circuit keeps a missing backend from being called; each boolean method below
		// gives false the same way.
		return mImpl != null && mImpl.isSupported();
	}

	public boolean login()
	{
		return mImpl != null && mImpl.login();
	}

	public boolean silentLogin()
	{
		return mImpl != null && mImpl.silentLogin();
	}

	public boolean logout()
	{
		return mImpl != null && mImpl.logout();
	}

	public boolean isLoggedIn()
	{
		return mImpl != null && mImpl.isLoggedIn();
	}

	public String getPlayerName()
	{
		// An empty string instead of null, so a caller with no backend still gets a usable string.
		return mImpl != null ? mImpl.getPlayerName() : "";
	}

	public String getPlayerId()
	{
		return mImpl != null ? mImpl.getPlayerId() : "";
	}

	public void setLoggedInStatusCallbackAddress(long address)
	{
		// With no backend the address is stored nowhere, so nothing in this class reports login
		// changes.
		if (mImpl != null)
			mImpl.setLoggedInStatusCallbackAddress(address);
	}

	public boolean loadAchievements(long callbackAddess)
	{
		// The callback address is passed through unchanged; false without a backend means no
		// request was started.
		return mImpl != null && mImpl.loadAchievements(callbackAddess);
	}

	public boolean updateAchievementProgress(String achievementId, double percent, long callbackAddess)
	{
		return mImpl != null && mImpl.updateAchievementProgress(achievementId, percent, callbackAddess);
	}

	public boolean submitScoreToLeaderboard(long score, String leaderboardId)
	{
		return mImpl != null && mImpl.submitScoreToLeaderboard(score, leaderboardId);
	}

	public boolean showAchievementsUI()
	{
		return mImpl != null && mImpl.showAchievementsUI();
	}

	public boolean showLeaderboardsUI(String leaderboardId)
	{
		return mImpl != null && mImpl.showLeaderboardsUI(leaderboardId);
	}

	public boolean showSettingsUI()
	{
		return mImpl != null && mImpl.showSettingsUI();
	}

	public boolean saveData(byte[] data, String saveName, long callbackAddess)
	{
		return mImpl != null && mImpl.saveData(data, saveName, callbackAddess);
	}

	public boolean loadData(String saveName, long callbackAddess)
	{
		return mImpl != null && mImpl.loadData(saveName, callbackAddess);
	}

	public boolean isUIVisible()
	{
		return mImpl != null && mImpl.isUIVisible();
	}

	public boolean showReviewUI()
	{
		return mImpl != null && mImpl.showReviewUI();
	}

	public boolean requestFriends(long callbackAddress)
	{
		return mImpl != null && mImpl.requestFriends(callbackAddress);
	}
}
