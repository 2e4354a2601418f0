/*
 * Connects the game to Google Play Games Services on Android for sign-in, player identity,
 * achievements, leaderboards, cloud saves through snapshots, the in-app review flow and the
 * advertising id. Most public calls check support, build the sign-in client on first use through
 * checkHelper and check the logged-in flag. They then start an asynchronous Play Services task and
 * return true once it is issued. The real outcome reaches the game later through an AMTRoot static
 * method posted with runInGameThread, along with a callback value the caller supplied. Every
 * sign-in result, whether from a silent attempt or from the sign-in screen routed through
 * onActivityResult, passes through handleSignInResult and onGoogleAccountChanged, which fetch the
 * player and set the shared login state. A flag stored in shared preferences records a manual
 * cancel, so later silent logins do not reopen the sign-in screen.
 */
package com.evriren.game_center;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;

/**
 * Keeps all sign-in, UI and pending-load state in instance fields, which the asynchronous task
 * listeners read and change.
 */
public class GameCenter_impl_google implements GameCenter_impl_base
{
	private static final String TAG = "GameCenter";
	/**
	 * Request codes for startActivityForResult and the error dialog; onActivityResult tells
	 * results apart by these values, so they must stay distinct from each other.
	 */
	private static final int REQUEST_AVAILABILITY_ERROR = 12013;
	private static final int REQUEST_SIGN_IN = 12014;
	private static final int REQUEST_SETTINGS = 12015;
	private static final int REQUEST_ACHIEVEMENTS = 12016;
	private static final int REQUEST_LEADERBOARDS = 12017;
	/**
	 * Shared-preferences key for the persisted cancel flag, read by updateLastManualLoginCancelled
	 * and written by setLastManualLoginCancelled.
	 */
	private static final String LOGIN_CANCELLED_KEY = "LastLoginCancelled";

	/**
	 * Set to true only in onGoogleAccountChanged, once a player with a non-empty id and name is
	 * fetched; cleared by onSigninFailed and onSigninCancelled.
	 */
	private boolean mIsLoggedIn = false;
	/**
	 * Result of the last checkAvailability run; it is also false when that check threw.
	 */
	private boolean mIsSupported = false;
	private String mPlayerName = "";
	private String mPlayerId = "";
	/**
	 * Callback value passed back with each login status change; 0 means no callback, and
	 * onLoggedInStatusChanged then reports nothing.
	 */
	private long mLoggedInStatusCallbackAddress = 0;
	/**
	 * Nonzero while an achievements load is pending; loadAchievements refuses a new load until
	 * onLoadAchievementsResult resets this to 0.
	 */
	private long mLoadAchievementsCompleteCallbackAddress = 0;
	/**
	 * Number of reloads still allowed when the loaded achievements come back marked stale.
	 */
	private int mLoadAchievementsAttemptsCount = 0;

	/**
	 * Built once by checkHelper and reused for every later sign-in and sign-out.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Frozen copies from the last reported load, which updateAchievementProgress uses to find an
	 * achievement's total steps; null until the first loadAchievements call.
	 */
	private ArrayList<Achievement> mLoadedAchievements = null;
	/**
	 * True from the moment an achievements, leaderboards or settings screen is requested until its
	 * result reaches onActivityResult or starting it fails; it blocks a second screen.
	 */
	private boolean mUIVisible = false;
	/**
	 * Mode of the latest login attempt; it decides the fallback in handleSignInResult and the
	 * manually flag reported on success.
	 */
	private boolean mIsSilentLoginingIn = false;
	/**
	 * In-memory copy of the persisted flag; when set, a silent login that needs interactive
	 * sign-in fails instead of opening the sign-in screen.
	 */
	private boolean mLastManualLoginWasCancelled = false;
	/**
	 * When true, checkHelper also requests the Drive app-folder scope used for snapshot saves.
	 */
	private boolean mFeatureSaveGames;

	/**
	 * With no activity, only the save-games flag is set and the instance stays unsupported.
	 * Otherwise it checks Play Services, showing the error dialog if needed, loads the persisted
	 * cancel flag and restores state from the last signed-in account. A null account leads to
	 * onSigninFailed, but no status callback can be set yet at this point, so nothing is reported
	 * to the game.
	 */
	public GameCenter_impl_google(final boolean featureSaveGames)
	{
		mFeatureSaveGames = featureSaveGames;

		final AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			checkAvailability(true);
			updateLastManualLoginCancelled();

			if (mIsSupported)
			{
				try
				{
					onGoogleAccountChanged(GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext()));

					final GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(activity);
					// Anchors Play Games popups to the main view right away;
					// onGoogleAccountChanged does this again once the player is fetched.
					if (lastAccount != null && activity.getMainView() != null)
					{
						final GamesClient gamesClient = Games.getGamesClient(activity, lastAccount);
						gamesClient.setViewForPopups(activity.getMainView());
					}
				}
				catch (Exception exc)
				{
					AMTActivity.log(TAG, "Exception occured while get last signed in account in Google Play Services: " + exc.getLocalizedMessage());
				}
			}
		}

	}

	/**
	 * Returns true only when a sign-in attempt was started, and the outcome arrives later through
	 * handleSignInResult. It returns false and starts nothing if services are unsupported, the
	 * client cannot be built or the player is already logged in. A silent attempt runs in the
	 * background. A manual attempt opens the sign-in screen, whose result comes back through
	 * onActivityResult with REQUEST_SIGN_IN.
	 */
	boolean loginImpl(final boolean isSilent)
	{
		if (!mIsSupported)
		{
			AMTActivity.log(TAG, "Fail to login to Game Center, because it is not supported!");
			final AMTActivity activity = AMTActivity.get();
			// When unsupported, a set status callback still receives a logged-out, non-manual
			// status, so the game is not left waiting for an answer.
			final long callbackAddess = mLoggedInStatusCallbackAddress;
			if (activity != null && callbackAddess != 0)
			{
				activity.runInGameThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The activity is checked again inside the runnable, because it may be
						// gone by the time the game thread runs it.
						final AMTActivity activity = AMTActivity.get();
						if (activity != null)
							AMTRoot.onGameCenterLoggedInStatusChanged(false, false, callbackAddess);

					}
				});
			}

			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (mIsLoggedIn)
		{
			return false;
		}

		try
		{
			final AMTActivity activity = AMTActivity.get();
			if (isSilent)
			{
				mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
				{
					@Override
					public void onComplete(Task<GoogleSignInAccount> task)
					{
						handleSignInResult(task);
					}
				});
			}
			else
			{
				activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_SIGN_IN);
			}

			// Recorded only after the attempt starts without throwing; if starting throws, the
			// flag keeps its earlier value.
			mIsSilentLoginingIn = isSilent;
			return true;
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Exception occured while start signin intent: " + exc.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean isSupported()
	{
		return mIsSupported;
	}

	@Override
	public boolean login()
	{
		return loginImpl(false);
	}

	@Override
	public boolean silentLogin()
	{
		return loginImpl(true);
	}

	/**
	 * Clears the local login state and reports a non-manual logout before Google sign-out is even
	 * requested. The result is therefore true even if signOut throws, and the signOut completion
	 * only writes a log line.
	 */
	@Override
	public boolean logout()
	{
		if (!mIsLoggedIn || !mIsSupported)
		{
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		final AMTActivity activity = AMTActivity.get();
		if (activity == null)
		{
			return false;
		}

		onLoggedOut();

		try
		{
			mGoogleSignInClient.signOut().addOnCompleteListener(AMTActivity.get(), new OnCompleteListener<Void>()
			{
				@Override
				public void onComplete(Task<Void> task)
				{
					AMTActivity.log(TAG, "Logged out from Google Play Services");
				}
			});
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Exception occured while logout: " + exc.getLocalizedMessage());
		}

		return true;
	}

	@Override
	public boolean isLoggedIn()
	{
		return mIsLoggedIn;
	}

	@Override
	public String getPlayerName()
	{
		return mPlayerName;
	}

	@Override
	public String getPlayerId()
	{
		return mPlayerId;
	}

	@Override
	public String getPlayerEmail()
	{
		return "";
	}

	@Override
	public void setLoggedInStatusCallbackAddress(long address)
	{
		mLoggedInStatusCallbackAddress = address;
	}

	/**
	 * Sets mIsSupported from Play Services availability. The error dialog is offered only for the
	 * missing, outdated and disabled cases; other result codes are only logged. An exception, such
	 * as with no current activity, leaves the class unsupported.
	 */
	private void checkAvailability(boolean showErrorDialog)
	{
		try
		{
			final AMTActivity activity = AMTActivity.get();
			final GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
			final int result = instance.isGooglePlayServicesAvailable(activity.getApplicationContext());
			mIsSupported = result == ConnectionResult.SUCCESS;
			if (!mIsSupported && showErrorDialog)
			{
				AMTActivity.log(TAG, "Game Center is not available! Result is " + result);
				switch (result)
				{
					case ConnectionResult.SERVICE_MISSING:
					case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					case ConnectionResult.SERVICE_DISABLED:
						Dialog errorDialog = instance.getErrorDialog(activity, result, REQUEST_AVAILABILITY_ERROR);
						errorDialog.show();
				}
			}
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Exception occured while check Google Play Services for availability: " + exc.getLocalizedMessage());
			mIsSupported = false;
		}
	}

	@Override
	public void onResume()
	{
		// Passes the previous support state as showErrorDialog. The dialog therefore appears on
		// resume only when services were available before and are not now, and a setup that is
		// still unsupported is rechecked without a dialog.
		checkAvailability(mIsSupported);
	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onStop()
	{

	}

	@Override
	public void onDestroy(AMTActivity activity)
	{

	}

	/**
	 * Resets the flag to false before reading, so it stays false when preferences are missing or
	 * cannot be read.
	 */
	void updateLastManualLoginCancelled()
	{
		mLastManualLoginWasCancelled = false;
		try
		{
			SharedPreferences sharedPref = AMTActivity.getSharedPref();
			if (sharedPref != null)
			{
				mLastManualLoginWasCancelled = sharedPref.getBoolean(LOGIN_CANCELLED_KEY, false);
			}
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to read from shared prefs: " + exc.getLocalizedMessage());
		}
	}

	/**
	 * Writes only when the value changes, so repeated logins do not rewrite preferences, and apply
	 * saves in the background. The in-memory flag changes even if the write fails.
	 */
	void setLastManualLoginCancelled(boolean cancelled)
	{
		if (mLastManualLoginWasCancelled != cancelled)
		{
			mLastManualLoginWasCancelled = cancelled;
			try
			{
				SharedPreferences sharedPref = AMTActivity.getSharedPref();
				if (sharedPref != null)
				{
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean(LOGIN_CANCELLED_KEY, cancelled);
					editor.apply();
				}
			}
			catch (Exception exc)
			{
				AMTActivity.log(TAG, "Fail to write to shared prefs: " + exc.getLocalizedMessage());
			}
		}
	}

	/**
	 * Handles both silent and manual sign-in results. A success goes on to onGoogleAccountChanged,
	 * which still has to fetch the player before the login counts. A cancelled task or a
	 * SIGN_IN_CANCELLED status is treated as a manual cancel, and other failures are reported as
	 * non-manual.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
	{
		try
		{
			if (completedTask.isCanceled())
			{
				onSigninCancelled();
				return;
			}

			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// Signed in successfully.
			onGoogleAccountChanged(account);
		}
		catch (ApiException e)
		{
			// A silent attempt that needs interactive sign-in falls back to the sign-in screen,
			// unless the player cancelled that screen last time; in that case it ends as a plain
			// failure. Example: on a first launch with no account, the screen opens; after a
			// cancel, later silent logins fail quietly until a reported login success clears the
			// flag.
			if (mIsSilentLoginingIn && (e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED))
			{
				if (!mLastManualLoginWasCancelled)
				{
					loginImpl(false);
					return;
				}

			}
			else if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
			{
				onSigninCancelled();
				return;
			}
			else
			{
				AMTActivity.log(TAG, "signInResult:failed, exception: " + e.getLocalizedMessage());
			}

			onSigninFailed();
		}
	}

	/**
	 * Routes results by request code; any other code, including the availability dialog code, is
	 * ignored here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_SIGN_IN)
		{
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
		else if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARDS || requestCode == REQUEST_SETTINGS)
		{
			mUIVisible = false;
			// When Play Games asks for a reconnect, the player is logged out here, so the game
			// sees a logged-out status.
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{
				logout();
			}
		}
	}

	/**
	 * Logging out reuses the null-account path, which clears the state through onSigninFailed.
	 */
	private void onLoggedOut()
	{
		onGoogleAccountChanged(null);
	}

	/**
	 * Does nothing, not even updating the persisted flag, when no callback is set or services are
	 * unsupported. A success clears the cancel flag. A manual logged-out status, which comes only
	 * from onSigninCancelled, sets the flag, so only the player's own cancel stops later silent
	 * logins from opening the sign-in screen.
	 */
	private void onLoggedInStatusChanged(final boolean isLoggedIn, final boolean manually, final long callbackAddess)
	{
		if (callbackAddess == 0 || !mIsSupported)
		{
			return;
		}

		if (isLoggedIn)
		{
			setLastManualLoginCancelled(false);
		}
		else
		{
			if (manually)
			{
				setLastManualLoginCancelled(true);
			}
		}

		final AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTActivity activity = AMTActivity.get();
					if (activity != null)
					{
						AMTRoot.onGameCenterLoggedInStatusChanged(isLoggedIn, manually, callbackAddess);
					}
				}
			});
		}

	}

	/**
	 * Starts a load and returns whether it was issued; the result reaches the game through
	 * onGameCenterLoadAchievementsComplete with the given callback. A zero callback value counts
	 * as no pending load, and onLoadAchievementsResult then drops the result. A second call while
	 * a load is pending fails, as does a call with no activity.
	 */
	@Override
	public boolean loadAchievements(long callbackAddess)
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to load achievements, because player is not logged in!");
			return false;
		}

		if (AMTActivity.get() == null || mLoadAchievementsCompleteCallbackAddress != 0)
		{
			AMTActivity.log(TAG, "Fail to load achievements, because state is invalid!");
			return false;
		}

		mLoadAchievementsCompleteCallbackAddress = callbackAddess;
		// Allows up to three reloads of stale data, so a single call makes at most four loads.
		mLoadAchievementsAttemptsCount = 3;
		if (mLoadedAchievements == null)
		{
			mLoadedAchievements = new ArrayList<Achievement>();
		}
		// The list is cleared now and refilled only when a result is reported, so it stays empty
		// while the load is pending.
		mLoadedAchievements.clear();

		return startLoadingAchievements();
	}

	/**
	 * Issues one load. Because load(false) does not force a server fetch, the data may come from
	 * cache and be marked stale. When a current activity exists, any failure to issue the load is
	 * reported through onLoadAchievementsResult(null), so the pending callback is answered and
	 * reset.
	 */
	private boolean startLoadingAchievements()
	{
		try
		{
			final AMTActivity activity = AMTActivity.get();
			if (activity == null)
			{
				return false;
			}

			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (account == null)
			{
				AMTActivity.log(TAG, "Fail to load achievements, because account is null!");
				// Reported and reset like any failed load, so later loads are accepted again.
				onLoadAchievementsResult(null);
				return false;

			}

			Games.getAchievementsClient(activity, account).load(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
			{
				@Override
				public void onComplete(Task<AnnotatedData<AchievementBuffer>> task)
				{

					try
					{
						// A failed task is treated the same as a missing result:
						// onLoadAchievementsResult gets null and reports failure.
						onLoadAchievementsResult(task.isSuccessful() ? task.getResult() : null);
					}
					catch (Exception ex)
					{
						AMTActivity.log(TAG, "Exception occured while loading achievements: " + ex.getLocalizedMessage());
					}
				}
			});

			return true;

		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Exception occured while try to load achievements: " + ex.getLocalizedMessage());
		}

		onLoadAchievementsResult(null);
		return false;
	}

	/**
	 * Either reloads stale data or converts the buffer into parallel arrays for the game, then
	 * clears the pending callback. The buffer is released on each return path, after its entries
	 * have been copied or frozen.
	 */
	private void onLoadAchievementsResult(AnnotatedData<AchievementBuffer> achievements)
	{
		AchievementBuffer achievementsBuffer = achievements != null ? achievements.get() : null;
		// No load is pending, so the result is dropped and only its buffer is freed.
		if (mLoadAchievementsCompleteCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Achievements WTF?");
			if (achievementsBuffer != null)
			{
				achievementsBuffer.release();
			}

			return;
		}

		// Stale data triggers a reload while attempts remain. With the count at 3, the first three
		// stale results each cause a reload and the fourth is reported as it is. A failed result,
		// which is null here, is never retried.
		if (achievements != null && achievements.isStale() && mLoadAchievementsAttemptsCount > 0)
		{
			AMTActivity.log(TAG, "Achievements data is stale, try to reload.");
			mLoadAchievementsAttemptsCount--;
			startLoadingAchievements();
			if (achievementsBuffer != null)
			{
				achievementsBuffer.release();
			}
			return;
		}

		// On failure the count is 0, so the game still receives arrays, all empty, along with
		// success set to false.
		final boolean success = achievementsBuffer != null;
		final long callbackAddess = mLoadAchievementsCompleteCallbackAddress;
		final int count = success ? achievementsBuffer.getCount() : 0;
		final String[] ids = new String[count];
		final String[] names = new String[count];
		final String[] descriptions = new String[count];
		final double[] percents = new double[count];
		final boolean[] hidden = new boolean[count];
		final boolean[] completed = new boolean[count];

		if (success)
		{
			for (int i = 0; i < count; ++i)
			{
				final Achievement achievement = achievementsBuffer.get(i);
				final double percent;
				// Only incremental achievements with a positive total get progress, computed as
				// the ratio of steps; for example, 3 of 10 steps gives 0.3. All others get 0, and
				// an unlock is carried by completed instead.
				if (achievement.getType() == Achievement.TYPE_INCREMENTAL && achievement.getTotalSteps() > 0)
				{
					percent = (double) achievement.getCurrentSteps() / (double) achievement.getTotalSteps();
				}
				else
				{
					percent = 0.0;
				}

				ids[i] = achievement.getAchievementId();
				names[i] = achievement.getName();
				descriptions[i] = achievement.getDescription();
				// The value is then clamped to the range 0 to 100.
				percents[i] = percent > 100.0 ? 100.0 : percent < 0.0 ? 0.0 : percent;
				hidden[i] = achievement.getState() == Achievement.STATE_HIDDEN;
				completed[i] = achievement.getState() == Achievement.STATE_UNLOCKED;

				// A frozen copy, as the buffer's entries are released with it below.
				mLoadedAchievements.add(achievement.freeze());
			}
		}
		else
		{
			AMTActivity.log(TAG, "Fail to load achievements");
		}

		// The arrays are filled before the runnable is posted and the buffer is released after it,
		// so the game reads copies, not buffer entries.
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onGameCenterLoadAchievementsComplete(success, ids, names, descriptions, percents, completed, hidden, callbackAddess);
				}
			});
		}
		// Clearing the marker lets the next loadAchievements call through.
		mLoadAchievementsCompleteCallbackAddress = 0;

		if (achievementsBuffer != null)
		{
			achievementsBuffer.release();
		}
	}

	/**
	 * Turns percent into a step count, using totals from mLoadedAchievements, and sets it through
	 * the achievements client. It returns false when unsupported, logged out, without an account
	 * or on any exception, including a missing activity, and true once the call is issued.
	 */
	@Override
	public boolean updateAchievementProgress(final String achievementId, double percent, final long callbackAddess)
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to update achievement progress, because player is not logged in!");
			return false;
		}

		final AMTActivity activity = AMTActivity.get();

		try
		{
			double totalSteps = 0;
			// If the id is not in the loaded list, totalSteps stays 0, so numSteps is 0. If
			// achievements were never loaded, the list is null; the resulting exception is caught
			// and false is returned.
			for (int i = 0, count = mLoadedAchievements.size(); i < count; ++i)
			{
				Achievement achievement = mLoadedAchievements.get(i);
				if (achievement.getAchievementId().equals(achievementId))
				{
					totalSteps = achievement.getTotalSteps();
					break;
				}
			}

			percent = percent > 100.0 ? 100.0 : percent < 0.0 ? 0.0 : percent;
			// The cast truncates the target: percent 0.55 with 10 total steps gives 5. The target is
			// set, not added to the loaded steps, which are out of date after an earlier update.
			int numSteps = (int) (percent * totalSteps);
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (account == null)
			{
				AMTActivity.log(TAG, "Fail to load achievements, because account is null!");
				return false;

			}

			Games.getAchievementsClient(activity, account).setSteps(achievementId, numSteps);
			// Success is reported as soon as the update is issued, not when it completes.
			activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onGameCenterAchievementUpdated(true, achievementId, callbackAddess);
				}
			});
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Exception occured while updating achievement progress: " + ex.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Checks run in order: unsupported, a screen already open, no client, not logged in, then no
	 * account. When they pass, the intent is fetched asynchronously and started with
	 * REQUEST_ACHIEVEMENTS. If fetching or starting it fails, the listener clears mUIVisible
	 * again.
	 */
	@Override
	public boolean showAchievementsUI()
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (mUIVisible)
		{
			AMTActivity.log(TAG, "Fail to show achievements UI, because some UI is already shown!");
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to show achievements UI, because player is not logged in!");
			return false;
		}

		try
		{
			final AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (account == null)
			{
				AMTActivity.log(TAG, "Fail to show achievements UI, because account is null!");
				return false;

			}
			AchievementsClient client = Games.getAchievementsClient(activity, account);
			client.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>()
			{
				@Override
				public void onComplete(Task<Intent> task)
				{
					try
					{
						AMTActivity.get().startActivityForResult(task.getResult(), REQUEST_ACHIEVEMENTS);
					}
					catch (Exception ex)
					{
						AMTActivity.log(TAG, "Fail to show achievements UI, startActivityForResult failed with exception: " + ex.getLocalizedMessage());
						mUIVisible = false;
					}
				}
			});
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + ex.getLocalizedMessage());
			return false;
		}

		// Set only after the request is issued but before the intent task completes, so no second
		// screen can be requested in the meantime.
		mUIVisible = true;
		return true;
	}

	/**
	 * Uses the same flow and guards as showAchievementsUI, but opens the Play Games settings
	 * screen with REQUEST_SETTINGS.
	 */
	@Override
	public boolean showSettingsUI()
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (mUIVisible)
		{
			AMTActivity.log(TAG, "Fail to show settings UI, because some UI is already shown!");
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to show settings UI, because player is not logged in!");
			return false;
		}

		try
		{
			final AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (account == null)
			{
				AMTActivity.log(TAG, "Fail to show achievements UI, because account is null!");
				return false;

			}
			GamesClient client = Games.getGamesClient(activity, account);
			client.getSettingsIntent().addOnCompleteListener(new OnCompleteListener<Intent>()
			{
				@Override
				public void onComplete(Task<Intent> task)
				{
					try
					{
						AMTActivity.get().startActivityForResult(task.getResult(), REQUEST_SETTINGS);
					}
					catch (Exception ex)
					{
						AMTActivity.log(TAG, "Fail to show achievements UI, startActivityForResult failed with exception: " + ex.getLocalizedMessage());
						mUIVisible = false;
					}
				}
			});
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + ex.getLocalizedMessage());
			return false;
		}

		mUIVisible = true;
		return true;
	}

	/**
	 * Rejects an empty leaderboard id and any score of 0 or less, then submits without waiting, so
	 * true means only that the submission was issued.
	 */
	@Override
	public boolean submitScoreToLeaderboard(long score, String leaderboardId)
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to submit score to leaderboard, because player is not logged in!");
			return false;
		}

		if (leaderboardId == null || leaderboardId.length() == 0)
		{
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because leaderboardId is invalid!");
			return false;
		}

		if (score <= 0)
		{
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because score is invalid: " + score);
			return false;
		}

		final AMTActivity activity = AMTActivity.get();

		try
		{
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (account == null)
			{
				AMTActivity.log(TAG, "Fail to submit leaderboard score, because account is null!");
				return false;

			}
			LeaderboardsClient client = Games.getLeaderboardsClient(activity, account);
			client.submitScore(leaderboardId, score);
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Exception occured while updating achievement progress: " + ex.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Uses the same flow and guards as showAchievementsUI, with REQUEST_LEADERBOARDS.
	 */
	@Override
	public boolean showLeaderboardsUI(final String leaderboardId)
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (mUIVisible)
		{
			AMTActivity.log(TAG, "Fail to show leaderboards UI, because some UI is already shown!");
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to show leaderboard UI, because player is not logged in!");
			return false;
		}

		try
		{
			final AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (account == null)
			{
				AMTActivity.log(TAG, "Fail to show leaderboard UI, because account is null!");
				return false;

			}
			LeaderboardsClient client = Games.getLeaderboardsClient(activity, account);

			// A non-empty id opens that single leaderboard; a null or empty id opens the list of
			// all leaderboards.
			final Task<Intent> intentTask = (leaderboardId != null && !leaderboardId.isEmpty()) ? client.getLeaderboardIntent(leaderboardId) : client.getAllLeaderboardsIntent();
			intentTask.addOnCompleteListener(new OnCompleteListener<Intent>()
			{
				@Override
				public void onComplete(Task<Intent> task)
				{
					try
					{
						AMTActivity.get().startActivityForResult(task.getResult(), REQUEST_LEADERBOARDS);
					}
					catch (Exception ex)
					{
						AMTActivity.log(TAG, "Fail to show leaderboard UI, startActivityForResult failed with exception: " + ex.getLocalizedMessage());
						mUIVisible = false;
					}
				}
			});
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + ex.getLocalizedMessage());
			return false;
		}

		mUIVisible = true;
		return true;
	}

	/**
	 * Builds a snapshots client for the last signed-in account on each call. It returns null if
	 * building throws, for example with no current activity.
	 */
	private SnapshotsClient getSnapshotsClient()
	{
		try
		{
			final AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			return Games.getSnapshotsClient(activity, account);
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Error while obtaining snapshot client, error: " + ex.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Opens the named snapshot, creating it if it is missing, writes the bytes, then commits and
	 * closes it. True means only that the open was requested, and the result reaches the game once
	 * through handleSnapshotSaveResult.
	 */
	@Override
	public boolean saveData(final byte[] data, final String saveName, final long callbackAddess)
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to save data, because player is not logged in!");
			return false;
		}

		if (saveName == null || saveName.length() == 0)
		{
			AMTActivity.log(TAG, "Fail to save data, because save name is invalid!");
			return false;
		}

		final SnapshotsClient snapshotsClient = getSnapshotsClient();
		if (snapshotsClient == null)
		{
			AMTActivity.log(TAG, "Fail to save data, because snapshots client is invalid");
			return false;
		}

		// With a resolution policy given, a conflict is settled by keeping the most recently
		// modified version; if no data comes back anyway, the save is reported as failed.
		snapshotsClient
				.open(saveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
				.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
				{
					@Override
					public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
					{
						Exception exception = null;
						try
						{
							if (task.isSuccessful())
							{
								SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
								Snapshot snapshot = dataOrConflict.getData();
								// If writing fails, the snapshot is discarded so it is not left
								// open, and a failure is reported.
								if (snapshot != null && snapshot.getSnapshotContents().writeBytes(data))
								{
									// The metadata change is empty, so the snapshot's description
									// and other metadata are left as they were.
									snapshotsClient
											.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
											.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>()
											{
												@Override
												public void onComplete(Task<SnapshotMetadata> completeTask)
												{
													handleSnapshotSaveResult(completeTask.isSuccessful(), saveName, completeTask.getException(), callbackAddess);
												}
											});

									return;
								}
								if (snapshot != null)
									snapshotsClient.discardAndClose(snapshot);
							}
							// For a successful open that returned no data, this is null, and the
							// log then shows "null".
							exception = task.getException();
						}
						catch (Exception ex)
						{
							exception = ex;
						}
						handleSnapshotSaveResult(false, saveName, exception, callbackAddess);
					}
				});

		return true;
	}

	/**
	 * Logs the outcome and posts it with the save name and callback to the game thread; with no
	 * activity, nothing is reported.
	 */
	private void handleSnapshotSaveResult(final boolean result, final String saveName, final Exception exc, final long callbackAddess)
	{
		if (result)
		{
			AMTActivity.log(TAG, "Successfuly save snapshot with name '" + saveName + "'");
		}
		else
		{

			AMTActivity.log(TAG, "Fail to save snapshot with name '" + saveName + "', exception: " + (exc != null ? exc.getLocalizedMessage() : "null"));
		}

		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onGameCenterSaveGameFinished(result, saveName, callbackAddess);
				}
			});
		}
	}

	/**
	 * Mirrors saveData: it opens the snapshot, creating it if it is missing, reads all bytes and
	 * closes it without committing, since nothing was changed.
	 */
	@Override
	public boolean loadData(final String saveName, final long callbackAddess)
	{
		if (!mIsSupported)
		{
			return false;
		}

		if (!checkHelper())
		{
			return false;
		}

		if (!mIsLoggedIn)
		{
			AMTActivity.log(TAG, "Fail to load data, because player is not logged in!");
			return false;
		}

		if (saveName == null || saveName.length() == 0)
		{
			AMTActivity.log(TAG, "Fail to load data, because save name is invalid!");
			return false;
		}

		final SnapshotsClient snapshotsClient = getSnapshotsClient();
		if (snapshotsClient == null)
		{
			AMTActivity.log(TAG, "Fail to save data, because snapshots client is invalid");
			return false;
		}

		snapshotsClient
				.open(saveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
				.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
				{
					@Override
					public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
					{
						Exception exception = null;
						try
						{
							if (task.isSuccessful())
							{
								SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
								Snapshot snapshot = dataOrConflict.getData();
								if (snapshot != null)
								{
									byte[] result = snapshot.getSnapshotContents().readFully();
									snapshotsClient.discardAndClose(snapshot);
									handleSnapshotLoadResult(true, result, saveName, task.getException(), callbackAddess);
									return;
								}
							}
							exception = task.getException();
						}
						catch (Exception ex)
						{
							exception = ex;
						}
						handleSnapshotLoadResult(false, null, saveName, exception, callbackAddess);
					}
				});

		return true;
	}

	/**
	 * The game receives only the bytes, so null data is how it sees a failed load; the result flag
	 * only chooses the log line.
	 */
	private void handleSnapshotLoadResult(final boolean result, final byte[] data, final String saveName, final Exception exc, final long callbackAddess)
	{
		if (result)
		{
			AMTActivity.log(TAG, "Successfuly load snapshot with name '" + saveName + "'");
		}
		else
		{

			AMTActivity.log(TAG, "Fail to load snapshot with name '" + saveName + "', exception: " + (exc != null ? exc.getLocalizedMessage() : "null"));
		}

		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onGameCenterLoadGameFinished(data, saveName, callbackAddess);
				}
			});
		}
	}

	/**
	 * Builds the sign-in client on first use and caches it. It returns false with no activity or
	 * if building throws, and the next call then tries again. The base is the games sign-in
	 * options, and the Drive app-folder scope is added when save games are enabled, for use by
	 * snapshots.
	 */
	private boolean checkHelper()
	{
		if (mGoogleSignInClient != null)
		{
			return true;
		}

		final AMTActivity activity = AMTActivity.get();
		if (activity == null)
		{
			return false;
		}

		try
		{
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
			if (mFeatureSaveGames)
			{
				builder = builder.requestScopes(Drive.SCOPE_APPFOLDER);
			}
			mGoogleSignInClient = GoogleSignIn.getClient(activity, builder.build());
			return true;
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to create GMS Helper, exception is " + exc.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * A null account or a missing activity leads straight to onSigninFailed. Otherwise the current
	 * player is fetched asynchronously, and only a player with a non-empty id and display name
	 * makes the login count. Any other outcome, including an exception, also leads to
	 * onSigninFailed. The reported manually flag is the opposite of the mode of the last login
	 * attempt.
	 */
	private void onGoogleAccountChanged(GoogleSignInAccount account)
	{
		try
		{
			final AMTActivity activity = AMTActivity.get();
			if (account != null && activity != null)
			{
				Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>()
				{
					@Override
					public void onComplete(Task<Player> task)
					{
						try
						{
							// getResult throws for a failed task, and the catch below turns that
							// into onSigninFailed.
							if (task.isComplete() && task.getResult() != null)
							{
								final Player player = task.getResult();
								String playerId = player.getPlayerId();
								String displayName = player.getDisplayName();
								if (playerId != null && playerId.length() > 0 && displayName != null && displayName.length() > 0)
								{
									mPlayerId = playerId;
									mPlayerName = displayName;
									mIsLoggedIn = true;
									// Reports the login and clears the cancel flag; manually is
									// true when this followed the sign-in screen.
									onLoggedInStatusChanged(true, !mIsSilentLoginingIn, mLoggedInStatusCallbackAddress);

									GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(activity);
									if (lastAccount != null)
									{
										// Anchors Play Games popups to the main view for the newly
										// signed-in account.
										Games.getGamesClient(activity, lastAccount).setViewForPopups(activity.getMainView());
									}
									return;
								}
							}
						}
						catch (Exception exc)
						{
							AMTActivity.log(TAG, "Fail to retrieve Games player info: " + exc.getLocalizedMessage());
						}

						onSigninFailed();
					}
				});
				return;
			}
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to fill state from account: " + exc.getLocalizedMessage());
		}

		onSigninFailed();
	}

	/**
	 * Clears the player state and reports a non-manual logout, which leaves the persisted cancel
	 * flag untouched.
	 */
	private void onSigninFailed()
	{
		mPlayerId = "";
		mPlayerName = "";
		mIsLoggedIn = false;
		onLoggedInStatusChanged(false, false, mLoggedInStatusCallbackAddress);
	}

	/**
	 * Performs the same reset, but reports it as manual, which persists the cancel flag through
	 * onLoggedInStatusChanged.
	 */
	private void onSigninCancelled()
	{
		mPlayerId = "";
		mPlayerName = "";
		mIsLoggedIn = false;
		onLoggedInStatusChanged(false, true, mLoggedInStatusCallbackAddress);
	}

	@Override
	public boolean isUIVisible()
	{
		return mUIVisible;
	}

	/**
	 * Fetches the id on a background AsyncTask and cancels the task if it is still running after
	 * 3000 ms. The listener gets the id, or an empty string on limited tracking, an error, a
	 * missing activity or a timeout. new Handler() binds to the calling thread's looper, so this
	 * must be called on a thread that has one, such as the main thread.
	 */
	@Override
	public void loadAdvertisingId(GameCenter.AdvertisingIdListener listener)
	{
		GetAdvertisingIdTask task = new GetAdvertisingIdTask(listener);
		task.execute();

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// A task that has already finished is left alone, so a late timeout does not
				// replace its answer.
				if (task.getStatus() == AsyncTask.Status.RUNNING)
				{
					task.cancel(true);
				}
			}
		}, 3000);
	}

	/**
	 * Requests review info and launches the in-app review flow once it arrives. True means only
	 * that the request started, and the later outcome is only logged.
	 */
	@Override
	public boolean showReviewUI()
	{
		final AMTActivity activity = AMTActivity.get();
		if (activity == null)
		{
			return false;
		}

		try
		{
			ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(requestTask -> {
			if (requestTask.isSuccessful()) {
				ReviewInfo reviewInfo = requestTask.getResult();
				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task -> {
					// The flow has finished.
					AMTActivity.log(TAG, "Google Review App flow completed successfully");
				});
			} else {
				AMTActivity.log(TAG, "Fail to start Google Review App flow, error: " + requestTask.getException().getLocalizedMessage());
			}
		});
			return true;
		}
		catch (Exception ex)
		{
			AMTActivity.log(TAG, "Fail to start Google Review App flow, exception: " + ex.getLocalizedMessage());
		}

		return false;
	}

	/**
	 * This implementation does not offer friends and always returns false.
	 */
	@Override
	public boolean requestFriends(long callbackAddress)
	{
		return false;
	}

	/**
	 * Runs the advertising id lookup off the main thread. AsyncTask then calls onPostExecute on
	 * normal completion or onCancelled after a cancel, so the listener is called once either way.
	 */
	private static class GetAdvertisingIdTask extends AsyncTask<Void, Void, String>
	{
		private GameCenter.AdvertisingIdListener mListener;

		GetAdvertisingIdTask(GameCenter.AdvertisingIdListener listener)
		{
			mListener = listener;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				AMTActivity activity = AMTActivity.get();
				if (activity == null)
				{
					return "";
				}

				AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
				return idInfo.isLimitAdTrackingEnabled() ? "" : idInfo.getId();
			}
			catch (Exception exc)
			{
				AMTActivity.log(TAG, "Fail to get advertising id: " + exc.toString());
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (mListener != null)
			{
				mListener.onGotAdvertisingId(result);
			}
		}

		@Override
		protected void onCancelled()
		{
			if (mListener != null)
			{
				mListener.onGotAdvertisingId("");
			}
		}
	}
}
