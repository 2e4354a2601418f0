/*
 * Checks the game center through the calls the engine makes, reading results from the engine log,
 * from started activities and from shared preferences. setUp starts the app and sets callback
 * address 7 for login status changes, which is why 7 ends most status lines. answerScreen is how
 * every test answers a Play screen: it waits for an activity started for a result, checks its
 * action and calls onActivityResult with the same request code, so it must follow the call that
 * opened the screen. signIn combines login, an accepted sign-in screen and a wait until the center
 * reports logged in.
 */
package com.evriren.game_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evriren.AMTActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.torlera.strategy.battle.galaxy.AppHarness;
import com.torlera.strategy.battle.galaxy.BFGActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game center as the engine calls it in the started app, with the Play services stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
	private BFGActivity mActivity;
	private GameCenter mCenter;

	@Before
	public void setUp() {
		mActivity = AppHarness.start();
		// AMTActivity.get returns the activity that is current, which here is the one just
		// started.
		mCenter = AMTActivity.get().getGameCenter();
		mCenter.setLoggedInStatusCallbackAddress(7);
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	/** Waits for the Play screen the app started for a result, checks it and gives the user's answer. */
	private void answerScreen(String action, int resultCode, boolean withAccount) {
		// peek does not consume the entry, so the wait cannot lose the intent that the next line
		// takes.
		AppHarness.runUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null, 5000);
		ShadowActivity.IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(action, screen.intent.getAction());
		String account = screen.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		// With withAccount the result echoes the account name the app put in the request;
		// otherwise the result carries no data, as for a cancel.
		mActivity.onActivityResult(screen.requestCode, resultCode, withAccount ? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account) : null);
	}

	private void signIn() {
		assertTrue(mCenter.login());
		answerScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK, true);
		// Login completes asynchronously after the screen's result, so the wait is needed before
		// anything that requires a signed-in player.
		AppHarness.runUntil(mCenter::isLoggedIn, 5000);
	}

	@Test
	public void signsInCancelsAndSignsInSilentlyOnTheNextStart() {
		// The app ignores the advertising id: the engine starts with "".
		assertTrue(AppHarness.waitForEngine("init(").contains(", " + mActivity.getAppParams().deviceId + ", , "));

		// Never signed in: the silent attempt falls back to the sign-in screen, where the user cancels.
		assertTrue(mCenter.silentLogin());
		// Cancelling the screen reports logged out, with true as the middle flag, and stores
		// LastLoginCancelled in shared preferences.
		answerScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_CANCELED, false);
		AppHarness.waitForEngine("onGameCenterLoggedInStatusChanged(false, true, 7)");
		assertTrue(AMTActivity.getSharedPref().getBoolean("LastLoginCancelled", false));
		// After a cancel the silent attempt does not ask again and reports logged out.
		assertTrue(mCenter.silentLogin());
		AppHarness.waitForEngine("onGameCenterLoggedInStatusChanged(false, false, 7)");
		// No new sign-in screen was started by the second silent attempt.
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		signIn();
		AppHarness.waitForEngine("onGameCenterLoggedInStatusChanged(true, true, 7)");
		assertEquals("g104857600123", mCenter.getPlayerId());
		assertEquals("Star Commander", mCenter.getPlayerName());
		// A successful sign-in clears the cancel flag stored by the earlier cancel.
		assertFalse(AMTActivity.getSharedPref().getBoolean("LastLoginCancelled", true));

		// The next start's game center finds the remembered account.
		GameCenter_impl_base next = mActivity.getGameCenterImpl();
		// getGameCenterImpl builds a fresh implementation that signs in without any screen, using
		// the account remembered from the last sign-in.
		AppHarness.runUntil(next::isLoggedIn, 5000);
		assertEquals("g104857600123", next.getPlayerId());
		// A different address, 8, makes this implementation's status line distinct from those sent
		// to 7.
		next.setLoggedInStatusCallbackAddress(8);
		assertTrue(next.logout());
		AppHarness.waitForEngine("onGameCenterLoggedInStatusChanged(false, false, 8)");
		// Signed out, the account is forgotten: a silent attempt needs the sign-in screen again.
		assertTrue(next.silentLogin());
		AppHarness.runUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null, 5000);
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void loadsAchievementsAndUpdatesProgressOneLoadAtATime() {
		signIn();
		assertTrue(mCenter.loadAchievements(21));
		// A second load is refused while the first is still running.
		assertFalse(mCenter.loadAchievements(22));
		// The lists are per achievement in the same order: ids, names, descriptions, progress and
		// two flag lists, followed by the callback address 21.
		AppHarness.waitForEngine("onGameCenterLoadAchievementsComplete(true, [ach_first_victory, ach_fleet_admiral, ach_dark_sector], "
				+ "[First Victory, Fleet Admiral, Dark Sector], [Win your first battle., Build 40 ships., Find the hidden sector.], "
				+ "[0, 0, 0], [false, false, false], [false, false, true], 21)");

		// Two updates after one load: the second sets its own progress, not the loaded one plus its target.
		assertTrue(mCenter.updateAchievementProgress("ach_fleet_admiral", 0.3, 22));
		assertTrue(mCenter.updateAchievementProgress("ach_fleet_admiral", 0.5, 23));
		AppHarness.waitForEngine("onGameCenterAchievementUpdated(true, ach_fleet_admiral, 23)");
		assertTrue(mCenter.loadAchievements(24));
		// After updates to 0.3 and then 0.5, the load shows 0.5, the last value set.
		AppHarness.waitForEngine("[0, 0.5, 0], [false, false, false], [false, false, true], 24)");
		assertTrue(mCenter.updateAchievementProgress("ach_fleet_admiral", 1.0, 25));
		assertTrue(mCenter.loadAchievements(26));
		// Progress 1.0 sets the second flag of ach_fleet_admiral to true.
		AppHarness.waitForEngine("[0, 1, 0], [false, true, false], [false, false, true], 26)");

		// The account is signed out elsewhere: the load fails and is reported, and after a new sign-in loads work again.
		GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
		// With the account signed out outside the center, the load returns false and also reports
		// empty lists to address 27.
		assertFalse(mCenter.loadAchievements(27));
		AppHarness.waitForEngine("onGameCenterLoadAchievementsComplete(false, [], [], [], [], [], [], 27)");
		// Logging out first lets signIn open a fresh sign-in screen.
		assertTrue(mCenter.logout());
		signIn();
		assertTrue(mCenter.loadAchievements(28));
		AppHarness.waitForEngine("[0, 1, 0], [false, true, false], [false, false, true], 28)");
	}

	@Test
	public void keepsScoresAndShowsOnePlayGamesScreenAtATime() {
		signIn();
		assertTrue(mCenter.submitScoreToLeaderboard(1500, "lb_conquest"));
		// The score is kept in the games shared preferences under the player id, the leaderboard
		// segment and the leaderboard id.
		assertEquals(1500, mActivity.getSharedPreferences("com.google.android.gms.games", 0).getLong("g104857600123/leaderboard/lb_conquest", 0));

		assertTrue(mCenter.showLeaderboardsUI("lb_conquest"));
		assertTrue(mCenter.isUIVisible());
		// Only one Play games screen may be open at a time, so this call is refused while the
		// leaderboard is visible.
		assertFalse(mCenter.showAchievementsUI());
		answerScreen("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", Activity.RESULT_OK, false);
		assertFalse(mCenter.isUIVisible());
		// An empty id opens the list of all leaderboards instead of one leaderboard's scores.
		assertTrue(mCenter.showLeaderboardsUI(""));
		answerScreen("com.google.android.gms.games.VIEW_LEADERBOARDS", Activity.RESULT_OK, false);
		assertTrue(mCenter.showAchievementsUI());
		answerScreen("com.google.android.gms.games.VIEW_ACHIEVEMENTS", Activity.RESULT_OK, false);
		assertTrue(mCenter.isLoggedIn());
		// A screen that asks to reconnect logs the player out.
		assertTrue(mCenter.showSettingsUI());
		// Result code 10001 also clears the visible flag, as checked below.
		answerScreen("com.google.android.gms.games.SHOW_SETTINGS", 10001, false);
		AppHarness.waitForEngine("onGameCenterLoggedInStatusChanged(false, false, 7)");
		assertFalse(mCenter.isLoggedIn() || mCenter.isUIVisible());
	}

	@Test
	public void savesGamesByNameAndLoadsThemBack() {
		signIn();
		// Negative and maximum byte values check that the data round-trips unchanged.
		assertTrue(mCenter.saveData(new byte[] {1, -2, 127}, "slot1", 31));
		AppHarness.waitForEngine("onGameCenterSaveGameFinished(true, slot1, 31)");
		assertTrue(mCenter.loadData("slot1", 32));
		AppHarness.waitForEngine("onGameCenterLoadGameFinished([1, -2, 127], slot1, 32)");
		assertTrue(mCenter.loadData("slot1", 34));
		AppHarness.waitForEngine("onGameCenterLoadGameFinished([1, -2, 127], slot1, 34)");
		// A slot never saved loads as an empty array.
		assertTrue(mCenter.loadData("slot2", 33));
		AppHarness.waitForEngine("onGameCenterLoadGameFinished([], slot2, 33)");
	}

	@Test
	public void startsTheReviewFlowAndHasNoFriends() {
		assertTrue(mCenter.showReviewUI());
		AppHarness.runUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null, 5000);
		// The review flow starts a plain activity, not one started for a result.
		assertEquals("com.google.android.play.core.review.REVIEW", shadowOf(mActivity).getNextStartedActivity().getAction());
		// requestFriends is refused.
		assertFalse(mCenter.requestFriends(41));
	}

	@Test
	public void refusesCallsWithoutSignInOrPlayServices() {
		// Before any sign-in every one of these calls must return false; short-circuit evaluation
		// stops at the first true, which already fails the assertion.
		assertFalse(mCenter.loadAchievements(51) || mCenter.updateAchievementProgress("ach_fleet_admiral", 0.5, 52)
				|| mCenter.submitScoreToLeaderboard(10, "lb_conquest") || mCenter.showAchievementsUI() || mCenter.showLeaderboardsUI("")
				|| mCenter.showSettingsUI() || mCenter.saveData(new byte[] {1}, "slot1", 53) || mCenter.loadData("slot1", 54) || mCenter.logout());

		// The user disables Play services: a new game center is unsupported, shows the error and reports logged out.
		PackageInfo gms = new PackageInfo();
		// Installing the Play services package and then disabling it by the user makes the
		// availability check fail for any game center built afterwards.
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(mActivity.getPackageManager()).installPackage(gms);
		mActivity.getPackageManager().setApplicationEnabledSetting(gms.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
		// The implementation is built only after the package is disabled, so its start sees Play
		// services as unavailable.
		GameCenter_impl_base center = mActivity.getGameCenterImpl();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		center.setLoggedInStatusCallbackAddress(55);
		// The unsupported center refuses sign-in and data calls alike and reports logged out to
		// the new address 55.
		assertFalse(center.isSupported() || center.login() || center.silentLogin() || center.loadAchievements(56) || center.saveData(new byte[] {1}, "slot1", 57));
		AppHarness.waitForEngine("onGameCenterLoggedInStatusChanged(false, false, 55)");
	}
}
