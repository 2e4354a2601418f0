/*
 * Runs the start-up, lifecycle and teardown of an Android activity that hosts a native game core.
 * In onCreate the activity registers itself as the process-wide current instance, or first waits
 * for the previous instance to go away. It then builds a StartTaskQueue of ordered steps: license
 * check, expansion packs, splash view, analytics, native library load, app info, notifications,
 * purchases, ads, Facebook, game center and storage paths, ending in an advertising-id request
 * whose callback tells the MainView the game can start. Game-side work is posted to the MainView's
 * event queue through runInGameThread, and each lifecycle callback is passed to every service that
 * exists yet. Teardown runs in two phases: startDestroy queues the AMTRoot shutdown on the game
 * thread, then finishDestroy releases the services and clears the singleton on the UI thread.
 */
package com.evriren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.AnalyticsCenter;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.IConsent;
import com.evriren.analytics.ICrashlytics;
import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.expansion.ExpansionPackManager;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.notifications.NotificationCenter;
import com.evriren.notifications.impl.PushNotification_impl_base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Acts as the touch listener that hideSplashImpl attaches to the MainView, and as the listener for
 * the advertising id requested in onCreateFinish. Subclasses supply the platform implementations
 * and build flags through the abstract methods.
 */
public abstract class AMTActivity extends AppCompatActivity implements View.OnTouchListener, GameCenter.AdvertisingIdListener {
	private static final String TAG = "AMTActivity";

	/**
	 * Ids and directory paths filled by obtainAppInfo and prepareForGameInit during start-up, then
	 * passed to AMTRoot.init in gameInit. Every field starts as an empty string, so a failed
	 * lookup leaves "" rather than null.
	 */
	public static class AppParams {
		public String bundleId = "";
		public String deviceId = "";  /// this is a client generated unique App installation device UDID, that created once on first app launch
		public String androidDeviceId = ""; /// this is android Device ID, that get by Android's API, and android side is responsible for what value it return
		public String docsDir = "";
		public String publicDocsDir = "";
		public String cacheDir = "";
		public String persistentStorageDir = "";
	}

	/**
	 * Immutable description of an expansion file. The default getters below return null, meaning
	 * the app has none.
	 */
	public static class ExpansionFile {
		public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
			this.isMain = isMain;
			this.fileVersion = fileVersion;
			this.fileSize = fileSize;
		}

		public final boolean isMain;
		public final int fileVersion;
		public final long fileSize;
	}

	// products & services
	PurchaseCenter mPurchaseCenter;
	NotificationCenter mNotificationCenter;
	ExpansionPackManager mExpansionManager;

	// basic callbacks support
	boolean mInitialLoadingComplete = false;
	/**
	 * Periodic timer that keeps the game processing while paused. It is created only by
	 * createBgTimers and is non-null only while that mode is active.
	 */
	Timer mBGUpdateTimer = null;
	/**
	 * One-shot timer that ends the background updates once their time budget runs out.
	 */
	Timer mBGUpdateCancelTimer = null;
	boolean mIsStarted = false;
	boolean mIsActivated = false;
	boolean mIsDestroying = false;
	/**
	 * True from the moment startDestroy queues the AMTRoot shutdown on the game thread until that
	 * task runs. A newer instance that is waiting for this one reads it to decide whether it may
	 * force the teardown.
	 */
	boolean mIsWaitingForAMTRootShutdown = false;

	/**
	 * Process-wide singleton. It is set only by initSingleton and cleared only at the end of
	 * finishDestroy, so a new instance created while it is set defers its own registration until
	 * it becomes null.
	 */
	private static AMTActivity msCurrentActivity = null;

	MainView mMainView;
	AMTRoot mRoot;
	AppParams mAppParams = new AppParams();
	AdCenter mAdCenter = null;
	String mAdvertisingId = null;
	ProgressDialog mWaitDialog = null;
	FacebookManager mFBManager = null;
	boolean mIsApplicationInImmersiveMode = false;
	GameCenter mGameCenter = null;
	AnalyticsCenter mAnalyticsCenter = null;

	/**
	 * Ordered start-up steps built in createStartTasksQueue. startDestroy clears it, and so does a
	 * fatal init failure, which stops the remaining steps from running.
	 */
	StartTaskQueue mStartTasksQueue = new StartTaskQueue();

	private static final String SPLASH_SCREEN_TAG = "AMTSplashScreen";

	/**
	 * Notification held in mReceivedNotifications until mRoot exists. isLocalNotification decides
	 * whether localNotificationTag or pushNotificationId is the meaningful field.
	 */
	static class ReceivedNotification {
		boolean isLocalNotification = false;
		int localNotificationTag = 0;
		String pushNotificationId = "";
	}

	public abstract boolean getDebug();
    /**
     * Defaults to the debug flag, so a debug build counts as a home build unless a subclass
     * overrides this.
     */
    public boolean getHomeBuild() { return getDebug(); }

	public abstract Class<?> getAppClass();
	public abstract Class<?> getRClass();
	public abstract IAdServicesFactory getAdServicesFactory();
	public abstract String getAppPublicKey();

	public boolean isLandscapeOrientation() {
		return true;
	}
	
	public abstract void loadSharedLibraries() throws IOException;
	
	public abstract PushNotification_impl_base getPushNotificationImpl();

	public FacebookManager getFacebookManager() {
		return mFBManager;
	}

	public
	abstract FacebookManager_impl_base getFacebookManagerImpl();
	public abstract ExpansionPackManager_impl_base getExpansionManagerImpl();

	public abstract PurchaseCenter_impl_base getPurchaseObserverImpl(PurchaseCenter_impl_base.API pAPIDescriptor);

	public GameCenter getGameCenter() {return mGameCenter;}
	public abstract GameCenter_impl_base getGameCenterImpl();

	/**
	 * A result of 0 here means no version is known; subclasses override this.
	 */
	public int getVersionCode() {
		return 0;
	}
	public ExpansionFile getExpansionFile() {
		return null;
	}
	public ExpansionFile getExpansionPatchFile() {
		return null;
	}
	public boolean isAdvertisingIdIgnored() {
		return false;
	}

	/**
	 * Tries the system loader first. On UnsatisfiedLinkError it extracts "lib<name>.so" from the
	 * APK at ai.sourceDir, under the entry "lib/<Build.CPU_ABI>/", and loads it by absolute path.
	 * For "core" on an arm64-v8a device the entry is "lib/arm64-v8a/libcore.so". Internal files
	 * storage is tried first. An IOException there falls through to the external cache directory,
	 * where an IOException goes to the caller. A link error from System.load is not caught here.
	 */
	public void loadSharedLibrary(String libName) throws IOException {
		try {
			System.loadLibrary(libName);
		} catch(UnsatisfiedLinkError ex) {
			Context c = getApplicationContext();
			ApplicationInfo ai = c.getApplicationInfo();
			String fileName = "lib" + libName + ".so";
			String fullFileName;

			String extractPath = c.getFilesDir().toString();
			try {
				fullFileName = extractPath + File.separator + fileName;
				// remove existing lib file
				File f = new File(fullFileName);
				// Removes any stale copy before extracting. The delete result is ignored, so a
				// missing file is fine.
				f.delete();
				// extract
				UnzipUtil.extractFile(ai.sourceDir, "lib/" + Build.CPU_ABI + "/" + fileName, extractPath); // may fail with IOException
				System.load(fullFileName);
				return;
			} catch(IOException ioe) {}

			// Second attempt, used only when extraction into internal storage threw.
			extractPath = c.getExternalCacheDir().toString();
			fullFileName = extractPath + File.separator + fileName;
			// remove existing lib file
			File f = new File(fullFileName);
			f.delete();
			// extract
			UnzipUtil.extractFile(ai.sourceDir, "lib/" + Build.CPU_ABI + "/" + fileName, extractPath); // may fail with IOException

			System.load(fullFileName);
		}
	}

	/**
	 * Posts the dialog to the UI thread, so it can be called from any thread, including the
	 * queue's async steps. The dialog cannot be cancelled, and OK finishes the activity.
	 */
	void showErrorAndQuit(final String msg) {
		final AMTActivity ctx = this;
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Error");
			builder.setMessage(msg);
			builder.setCancelable(false);
			DialogInterface.OnClickListener l = (final DialogInterface dialog, final int id) -> finish();
			builder.setPositiveButton("OK", l);
			builder.show();
		});
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Activity created");
		// Calls reportFullyDrawn through the wrapper below, which swallows any exception it
		// throws.
		notifyAboutFullyDrawn();
		// Must run before super.onCreate and before any content is set, because window features
		// cannot be requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Removes title bar
		super.onCreate(savedInstanceState);
		// A previous instance is still registered, so it is not overwritten here.
		// createStartTasksQueue adds a wait step and registers this instance only after that step.
		if(AMTActivity.msCurrentActivity == null) {
			initSingleton();
		} else {
			mWaitForPrevInstanceShutdown = true;
		}
		setupUIParams();
        onCreateFinished();
	}

	/**
	 * Subclasses can override this to change when the start-up queue is built and run.
	 */
	protected void onCreateFinished() {
        createStartTasksQueue();
        mStartTasksQueue.run(50);
    }

	protected void notifyAboutFullyDrawn() {
        try {
            reportFullyDrawn();
        } catch (Exception ex) { }
    }

    /**
     * The default passes at once. The license step in the queue continues only through continueRun
     * in pAfterSuccess, so an override that never runs the callback leaves start-up stopped at
     * that step.
     */
    protected void checkLicense(Runnable pAfterSuccess) {
        pAfterSuccess.run();
    }

    /**
     * Step order matters. Waiting for the previous instance and registering as the singleton come
     * first, so later steps never see two live instances. Steps added with a trailing false move
     * on only when their own callback calls continueRun. A failed native load clears everything
     * after it. obtainAppInfo precedes prepareForGameInit, which looks up application info by the
     * bundle id. onCreateFinish comes last.
     */
    protected void createStartTasksQueue() {
        if (mWaitForPrevInstanceShutdown) {
            // Runs off the UI thread because the wait sleeps in a polling loop that can last ten
            // seconds or longer.
            mStartTasksQueue.addAsync(() -> waitForPrevInstanceCompletesShutdown(), 100);
            mStartTasksQueue.add(() -> initSingleton());
        }
        mStartTasksQueue.add(() -> checkLicense(() -> mStartTasksQueue.continueRun()), 1, false);
        mStartTasksQueue.add(() -> mExpansionManager = new ExpansionPackManager(() -> mStartTasksQueue.continueRun()), 30, false);
        mStartTasksQueue.add(() -> startAndShowSplash());
        mStartTasksQueue.add(() -> {
            mAnalyticsCenter = new AnalyticsCenter();
            mAnalyticsCenter.init(() -> mStartTasksQueue.continueRun());
        }, 0, false);
        // Clearing drops every later step, including onCreateFinish, so the game is never
        // signalled to start. loadNativeCore has already shown the error dialog.
        mStartTasksQueue.add(() -> {if (!loadNativeCore()) mStartTasksQueue.clear();});
        mStartTasksQueue.addAsync(() -> obtainAppInfo());
        mStartTasksQueue.addAsync(() -> mNotificationCenter = new NotificationCenter());
        mStartTasksQueue.add(() -> mPurchaseCenter = new PurchaseCenter(() -> mStartTasksQueue.continueRun()), 30, false);

        // Created outside any step, so the lifecycle forwarding in onResume and the other
        // callbacks can reach it even before its own queued steps run.
        mAdCenter = new AdCenter();
        mAdCenter.fillStartTaskQueue(this, mStartTasksQueue);

        mStartTasksQueue.add(() -> mFBManager = new FacebookManager());
        mStartTasksQueue.add(() -> mGameCenter = new GameCenter());
        mStartTasksQueue.addAsync(() -> prepareForGameInit());
        mStartTasksQueue.add(() -> this.onCreateFinish());
    }

    /**
     * Returns 0 when the package lookup fails, and startAndShowSplash treats 0 as having no
     * version to show.
     */
    public int obtainVersionCode() {
		try {
			Context ctx = getApplicationContext();
			String packageName = getApplicationContext().getPackageName();
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
			return packInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			log(TAG, "Fail to obtain Version Code, exception is " + e.toString());
		}
		return 0;
	}

	/**
	 * Layout and view ids are looked up by name at runtime through getIdentifier rather than
	 * through a compiled R class. The MainView is inserted at index 0, behind the splash, progress
	 * and text views that hideSplashImpl removes later. Version code 123 is shown as "r123".
	 */
	public void startAndShowSplash() {
		setContentView(getResources().getIdentifier("main_view","layout",getPackageName()));
		RelativeLayout mainLayout = getMainLayout();
		MainView newMainView = new MainView(this);
		mainLayout.addView(newMainView, 0, mainLayout.getLayoutParams());
		mMainView = newMainView;
		int versionCode = obtainVersionCode();
		if(versionCode > 0) {
			TextView versionText = (TextView)findViewById(getResources().getIdentifier("versionText","id",getPackageName()));
			if (versionText != null) {
				versionText.setText("r" + versionCode);
			}
		}
	}

	/**
	 * Matches the device model name without regard to case. On a match it queues the error dialog
	 * and returns false, and an exception during the check counts as compatible.
	 */
	protected boolean isDeviceCompatible() {
		try {
			if (Build.MODEL.toLowerCase().contains("remix_x86")) {
                showErrorAndQuit("Sorry, your device type is not supported.");
			    return false;
            }
        } catch (Exception ex) {
		    ex.printStackTrace();
        }
		return true;
	}

    /**
     * Returns false after an error dialog has been queued: for an incompatible device, a library
     * that cannot be linked, or an extraction that cannot be written. A load failure is also
     * reported as an analytics event.
     */
    protected boolean loadNativeCore() {
		if (!isDeviceCompatible()) return false;

        boolean loadSuccess = true;
        try {
            loadSharedLibraries();
        } catch (UnsatisfiedLinkError e) {
            loadSuccess = false;
            showErrorAndQuit("Application is damaged, please reinstall!");
        } catch (IOException e) {
            loadSuccess = false;
            showErrorAndQuit("Application could not write to file, check free space.");
        }
		if (!loadSuccess) {
			AMTRoot.analyticsLogEvent(IAnalytics.Type.Firebase.ordinal(), "fail_to_load_native_code", "");
		}
        return loadSuccess;
    }

	boolean mWaitForPrevInstanceShutdown = false;

	/**
	 * Polls every 50 ms until the previous instance clears msCurrentActivity, or until this
	 * instance is itself destroying. After 10 s, if the previous instance is destroying but its
	 * root shutdown never ran, this thread forces AMTRoot.shutdown and finishDestroy, which clears
	 * the singleton. In any other case it throws. If the previous instance clears at about 300 ms,
	 * the loop exits on about the sixth or seventh poll.
	 */
	protected void waitForPrevInstanceCompletesShutdown() {
		long startTime = System.currentTimeMillis();
		for(;;) {
			if(AMTActivity.msCurrentActivity == null) break;
			try {
				Thread.sleep(50);
			} catch(Exception e) {
				log(TAG, "Thread sleep exception: " + e.getLocalizedMessage());
			}

			long elapsedTime = System.currentTimeMillis() - startTime;
			if(10000 <= elapsedTime && AMTActivity.msCurrentActivity != null) {
				// the previous activity takes too long to be destroyed, force its destruction
				if(AMTActivity.msCurrentActivity.isDestroying()) {
					if(AMTActivity.msCurrentActivity.mIsWaitingForAMTRootShutdown) {
						log(TAG, "Wait for destroying previous activty is too long, force to destroy it...");
						AMTRoot.shutdown();
						AMTActivity.msCurrentActivity.finishDestroy();
						break;
					} else {
						throw new RuntimeException("Attempt to start another instance with failed shutdown prev instance!");
					}
				} else {
					// Activity still not destroyed, if this happen we cannot work with have 2 active instances
					throw new RuntimeException("Attempt to start another instance without shutdown prev instance!");
				}
			}
			if(isDestroying()) break;
		}
		mWaitForPrevInstanceShutdown = false;
	}

	/**
	 * Skipped when there is no live instance. Each lookup below catches its own exceptions and
	 * leaves the field empty on failure.
	 */
	protected void obtainAppInfo()
	{
		AMTActivity activity = get();
		if (activity == null) return;
		activity.obtainBundleID();
		activity.obtainDeviceID();
		activity.obtainAndroidDeviceID();
	}

	/**
	 * Fills the storage paths in AppParams and initialises the fonts. Persistent storage defaults
	 * to the internal files directory. It moves to the external "storage" files directory only
	 * when the app is flagged as installed on external storage, the media is mounted, that
	 * directory exists, and AMTRoot reports more than zero bytes free there.
	 */
	protected void prepareForGameInit() {
		if (AMTActivity.get() == null) return;
		Context ctx = getApplicationContext();
		ApplicationInfo appInfo = null;
		boolean useExternalStorage = false;
		final PackageManager pm = ctx.getPackageManager();
		try {
			appInfo = pm.getApplicationInfo(getAppParams().bundleId, 0);
			// Bit test for the flag marking an app installed on external storage. A failed lookup
			// leaves it false.
			useExternalStorage = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		} catch (final PackageManager.NameNotFoundException e) {}

		if (useExternalStorage && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			useExternalStorage = false;

		// initialize documents directory
		AppParams params = getAppParams();
		try {
			params.docsDir = ctx.getFilesDir().getAbsolutePath();
		} catch (Exception e) {}

		// initialize public documents directory
		params.publicDocsDir = "";
		File publicDocsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// mkdirs returns false when the directory already exists, so isDirectory accepts an
		// existing one. publicDocsDir stays "" otherwise.
		if(publicDocsDir.mkdirs() || publicDocsDir.isDirectory()) {
			params.publicDocsDir = publicDocsDir.getAbsolutePath();
		} else {
			Log.w("gameInit", "Could not create public documents directory!");
		}

		try {
			params.cacheDir = ctx.getCacheDir().getAbsolutePath();
		} catch (Exception e) {}

		// use standard (internal) storage by default
		params.persistentStorageDir = params.docsDir;

		if(useExternalStorage) {
			File sdDir = ctx.getExternalFilesDir("storage");
			if(sdDir != null) {
				// check if storage is available
				String sdDirPath = sdDir.getAbsolutePath();
				if(AMTRoot.getAvailableStorageSpace(sdDirPath) > 0) {
					params.persistentStorageDir = sdDirPath;
				}
			}
		}

		AMTRoot.initFonts(getAssets());
	}

	/**
	 * The last start-up step. Its result arrives in onGotAdvertisingId.
	 */
	public void onCreateFinish() {
		mGameCenter.loadAdvertisingId(this);
	}

	/**
	 * Runs in onCreate before any content is set. With translucent bars available, which is the
	 * default, it hides the navigation bar in sticky immersive mode. It re-applies the bar flags
	 * whenever the system UI visibility or the decor view's focus changes.
	 */
	void setupUIParams() {
		Window window = getWindow();

		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// first detect if translucent bars available
		mIsApplicationInImmersiveMode = areTranslucentBarsAvailable();

		if (mIsApplicationInImmersiveMode) {
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// initialize the first translucent bars lay out
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			// enable pan adjust ui
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// setup listeners
			View decorView = window.getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(visibility -> restoreTransparentBars());
			decorView.setOnFocusChangeListener((view, hasFocus) -> restoreTransparentBars());
		}
	}

	public boolean areTranslucentBarsAvailable() {
        return true;
	}

	/**
	 * Applies the hide flags first without and then with IMMERSIVE_STICKY. It does nothing unless
	 * immersive mode was enabled in setupUIParams, and any exception is only logged.
	 */
	public void restoreTransparentBars() {
		if (mIsApplicationInImmersiveMode) {
			try {
				Window window = getWindow();

				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} catch (Exception e) {
				log(TAG, "Exception was thrown while get setSystemUiVisibility: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Restores the bars now and again after 500 ms. The no-argument Handler binds to the calling
	 * thread's Looper, so this must run on a thread that has one, such as the UI thread.
	 */
	public void restoreTranslucentBarsDelayed() {
		if (mIsApplicationInImmersiveMode) {
			restoreTransparentBars();
			// restore once more after a short delay
			final Handler handler = new Handler();
			handler.postDelayed(this::restoreTransparentBars, 500);
		}
	}

	/**
	 * These keys can bring the system bars back. The super result is still returned, so the key is
	 * handled normally.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		/// on Back/Volume pressed we restore translucent bars.
		if(keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			restoreTranslucentBarsDelayed();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Uses a broader flag set than restoreTransparentBars, adding LAYOUT_FULLSCREEN and
	 * FULLSCREEN, so the status bar is hidden as well.
	 */
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// re-enter immersive mode when the window gets focus back
		if (hasFocus && mIsApplicationInImmersiveMode) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Ignored once the activity is destroying. A null id becomes "", so the ad center, analytics
	 * and the later AMTRoot.init call in gameInit always receive a non-null string. The MainView
	 * is told the game can start only after the id has been stored.
	 */
	@Override
	public void onGotAdvertisingId(String id) {
		if(isDestroying()) return;
		if(id == null) id = "";
		mAdvertisingId = id;
		if (mAdCenter != null)
		    mAdCenter.setAdvertisingId(mAdvertisingId);
		AMTRoot.analyticsSetCustomParam(IAnalytics.Type.Firebase.ordinal(), "advertising_id", mAdvertisingId);
		if (mMainView != null)
			mMainView.onGameReadyToStart();
	}

	/**
	 * Does nothing when no instance is registered or teardown has already started. It uses
	 * runInGameThreadImpl because runInGameThread refuses work once isDestroying is true. If no
	 * MainView exists, nothing is queued and finishDestroy runs at once. Otherwise finishDestroy
	 * runs later on the UI thread, after AMTRoot has shut down on the game thread.
	 */
	void startDestroy() {
		log(TAG, "destroyImpl");
		if(AMTActivity.msCurrentActivity == null) return;
		if(mIsDestroying) return;
		mIsDestroying = true;
        mStartTasksQueue.clear();

		removeBgTimers();

		mIsWaitingForAMTRootShutdown = runInGameThreadImpl(() -> {
			if (null != mRoot)
				AMTRoot.shutdown();
			mIsWaitingForAMTRootShutdown = false;
			runOnUiThread(() -> finishDestroy());
		});
		if(!mIsWaitingForAMTRootShutdown) finishDestroy();
	}

	/**
	 * Releases every service and nulls its field, then clears the singleton last. A waiting new
	 * instance therefore proceeds only after teardown. Returns at once unless this instance is the
	 * registered one, so a second call, or an instance still waiting for the previous one, does
	 * nothing.
	 */
	void finishDestroy() {
		if(AMTActivity.msCurrentActivity != this) return;

		if (null != mPurchaseCenter)
			mPurchaseCenter.destroy();
		mPurchaseCenter = null;
		if (null != mAdCenter) {
			mAdCenter.onDestroy();
		}
		mAdCenter = null;
		if (mAnalyticsCenter != null)
			mAnalyticsCenter.destroy();
		mAnalyticsCenter = null;
		mFBManager = null;
		if (null != mGameCenter)
			mGameCenter.onDestroy(this);
		mGameCenter = null;
		if (null != mRoot)
			mRoot.onDestroy(this);
		mRoot = null;
		if (mExpansionManager != null)
			mExpansionManager.onDestroy();
		mExpansionManager = null;

		msCurrentActivity = null;

		Log.i(TAG, "Activity destroyed");
	}

	/**
	 * When onPause has already seen the activity finishing, startDestroy has run and this call
	 * does nothing. The wait dialog is dismissed before super.onDestroy.
	 */
	@Override protected void onDestroy() {
		log(TAG, "OnDestroy");
		startDestroy();
		setWaitDialogVisible(false);
		super.onDestroy();
	}

	@Override public void finish() {
		super.finish();
	}

	/**
	 * Creates the root, then hands AMTRoot.init every AppParams value gathered at start-up
	 * together with the advertising id and the screen density. On failure it clears the queue and
	 * finishes. Notifications carried by the launch intent are delivered next.
	 * processReceivedNotifications then flushes any that arrived through onNewIntent before mRoot
	 * existed, and only after that is the game activated.
	 */
	public void gameInit() {
		if(AMTActivity.isDebug()) {
			AMTActivity.AppParams p = getAppParams();
			log(TAG, "Device Id is " + p.deviceId);
			log(TAG, "Android device Id is " + p.androidDeviceId);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Must be set before notifications are delivered, because runInGameThread and
		// processReceivedNotifications both refuse to act while mRoot is null.
		mRoot = new AMTRoot(this);
		if(!AMTRoot.init(getAssets(),
				mAppParams.docsDir,
				mAppParams.publicDocsDir,
				mAppParams.cacheDir,
				mAppParams.persistentStorageDir,
				mAppParams.deviceId,
				mAdvertisingId,
				mAppParams.androidDeviceId,
				"",
				displayMetrics.density
		)) {
            mStartTasksQueue.clear();
			finish();
			return;
		}

		// deliver notifications the app was launched with
		Intent intent = getIntent();
		if(intent.hasExtra("localNotificationTag")) {
			int localNotificationTag = intent.getExtras().getInt("localNotificationTag");
			onLocalNotificationReceived(localNotificationTag);
		}
		if(intent.hasExtra("push_id")) {
			String pushId = intent.getExtras().getString("push_id");
			onPushNotificationReceived(pushId);
		}

		processReceivedNotifications();

		// complete gamecode startup
		AMTRoot.onActivate();
	}
	
	protected void obtainBundleID()
	{
		try {
			String packageName = getApplicationContext().getPackageName();
			mAppParams.bundleId = packageName;
		} catch (Exception e) {
			e.printStackTrace();
			log(TAG, "Fail to obtain App Bundle ID, exception is " + e.toString());
		}
	}

	/**
	 * Returns null when no live instance exists. Callers such as obtainDeviceID rely on an
	 * exception handler for that case.
	 */
	public static SharedPreferences getSharedPref() {
		AMTActivity activity = get();
		if (activity == null) return null;
		Context ctx = activity.getApplicationContext();
		return ctx.getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE);
	}

	/**
	 * Generates a random UUID on the first launch and saves it under "amt_device_udid_new", and
	 * later launches reuse it. If the preferences are unavailable, the exception is caught and
	 * deviceId stays "". apply writes the value asynchronously.
	 */
	protected void obtainDeviceID()
	{
		String id = "";
		try {
			SharedPreferences pref = getSharedPref();
			id = pref.getString("amt_device_udid_new", "");
			if(id == null || id.isEmpty()) {
				id = UUID.randomUUID().toString();

				SharedPreferences.Editor editor = pref.edit();
				editor.putString("amt_device_udid_new", id);
				editor.apply();
				if(AMTActivity.isDebug()) log(TAG, "--- --- --- create Device Id: " + id);
			} else {
				if(AMTActivity.isDebug()) log(TAG, "--- --- --- load Device Id: " + id);
			}
			mAppParams.deviceId = id;
		} catch (Exception e) {
			log(TAG, "Fail to obtain Device Id, exception is " + e.getLocalizedMessage());
		}
	}

	protected void obtainAndroidDeviceID()
	{
		String id = "";
		try {
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			mAppParams.androidDeviceId = id;
		} catch (Exception e) {
			log(TAG, "Fail to obtain Android Device Id, exception is " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns true only when the MainView consumes the event, and false once the activity is
	 * destroying.
	 */
	@Override public boolean onTouch(View v, MotionEvent e) {
		if(isDestroying()) return false;
		if(mMainView != null && mMainView.dumpEvent(e)) return true;
		return false;
	}

	/**
	 * Back does nothing until the initial loading completes. super is never called, so back never
	 * closes the activity here, and the game thread decides what happens.
	 */
	@Override public void onBackPressed() {
		if(!isInitialLoadingComplete()) return;
		runInGameThread(AMTRoot::onBackBtnPressed);
	}

	/**
	 * Runs on the UI thread. The value is divided by 100 with integer division, so 4250 is shown
	 * as "Loading 42%", using the app's "loading_text" string or "Loading" as a fallback.
	 */
	public void onInitialLoadingProgress(final int percents) {
		runOnUiThread(() -> {
			TextView loadingText = (TextView) findViewById(getResources().getIdentifier("loadingText", "id", getPackageName()));
			if (loadingText != null) {
				CharSequence loadingTextStr = getResources().getText(getResources().getIdentifier("loading_text", "string", getPackageName()), null);
				if (loadingTextStr == null) loadingTextStr = "Loading";
				loadingText.setText(loadingTextStr + " " + (percents / 100) + "%");
			}
		});
	}

	public RelativeLayout getMainLayout() {
		return (RelativeLayout)findViewById(getResources().getIdentifier("mainLayout","id",getPackageName()));
	}

	public void hideSplashScreen() {
		runOnUiThread(this::hideSplashImpl);
	}

	/**
	 * Removes each splash element that is still present. The touch listener is attached only at
	 * the end, so touches reach the game only once the splash is gone. mMainView must already
	 * exist, which startAndShowSplash ensures.
	 */
	public void hideSplashImpl() {
		RelativeLayout mainLayout = getMainLayout();
        View view = mainLayout.findViewWithTag(SPLASH_SCREEN_TAG);
		if (view != null) {
			mainLayout.removeView(view);
		}
		ProgressBar progress = (ProgressBar)findViewById(getResources().getIdentifier("loadingBar","id",getPackageName()));
		if (progress != null) {
			mainLayout.removeView(progress);
		}
		TextView loadingText = (TextView)findViewById(getResources().getIdentifier("loadingText","id",getPackageName()));
		if (loadingText != null) {
			mainLayout.removeView(loadingText);
		}
		TextView versionText = (TextView)findViewById(getResources().getIdentifier("versionText","id",getPackageName()));
		if(versionText != null) {
			mainLayout.removeView(versionText);
		}
		mMainView.setOnTouchListener(this);
	}

	/**
	 * Returns null both when no instance is registered and when the registered one is finishing or
	 * destroying, so callers must check the result.
	 */
	public static AMTActivity get() {
		AMTActivity activity = AMTActivity.msCurrentActivity;
		if(activity == null || activity.isDestroying()) {
			return null;
		}
		return AMTActivity.msCurrentActivity;
	}
	
	protected boolean isInitialLoadingComplete() {
		return mInitialLoadingComplete;
	}
	
	public void onInitialLoadingComplete() {
		mInitialLoadingComplete = true;
	}
	
	/**
	 * isFinishing covers the gap between finish() and onDestroy, before startDestroy has set the
	 * flag.
	 */
	public boolean isDestroying() {
		return mIsDestroying || isFinishing();
	}
	
	public boolean isWaitDialogVisible() {
		return (null != mWaitDialog);
	}
	
	/**
	 * Returns false and drops the task when there is no root, the activity is destroying, or there
	 * is no MainView. Otherwise the task is queued on the MainView.
	 */
	public boolean runInGameThread(Runnable pTask){
		if(null == mRoot || isDestroying()) return false;
		return runInGameThreadImpl(pTask);
	}
	private boolean runInGameThreadImpl(Runnable pTask){
		if (mMainView == null) return false;
		mMainView.queueEvent(pTask);
		return true;
	}
	
	/**
	 * Extras are queued through the same path as at launch and are delivered to the game only once
	 * mRoot exists.
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent.hasExtra("push_id")) {
			String pushId = intent.getExtras().getString("push_id");
			onPushNotificationReceived(pushId);
		}
		if(intent.hasExtra("localNotificationTag")) {
			int localNotificationTag = intent.getExtras().getInt("localNotificationTag");
			onLocalNotificationReceived(localNotificationTag);
		}
	}
	
	/**
	 * Switches back to continuous rendering with setFramesToSkip(10), then resumes each service
	 * that exists. After the initial load it cancels any background timers and reactivates the
	 * game on the game thread before restoring the bars.
	 */
	@Override protected void onResume() {
		log(TAG, "OnResume");
		mIsActivated = true;
		
		// restore pause state rendering
		MainView v = mMainView;
		if (null != v)
		{
			v.setRenderMode(MainView.RENDERMODE_CONTINUOUSLY);
			v.setFramesToSkip(10);
		}
		super.onResume();
		if (null != mAnalyticsCenter)
			mAnalyticsCenter.onResume();
		if (null != mPurchaseCenter)
			mPurchaseCenter.onResume();
		if (null != mFBManager)
			mFBManager.onResume();
		if (null != mGameCenter)
			mGameCenter.onResume();
		if (null != mAdCenter)
			mAdCenter.onResume();

		if(!isInitialLoadingComplete()) return;
		
		runInGameThread(() -> {
            removeBgTimers();
			AMTRoot.onActivate();
		});

		/// resume back translucent bars on resume state
		restoreTranslucentBarsDelayed();
	}
	
	/**
	 * When the activity is finishing, teardown starts here. Otherwise, after the initial load, the
	 * game thread asks AMTRoot how many seconds it needs in the background. A reply of 30 gives a
	 * 30000 ms budget with updates every 50 ms, and a reply of 0 or less schedules nothing.
	 * onDeactivate runs in either case.
	 */
	@Override protected void onPause() {
		log(TAG, "OnPause");
		mIsActivated = false;
		super.onPause();
		
		MainView v = mMainView;
		if (null != v) {
			v.setRenderMode(MainView.RENDERMODE_WHEN_DIRTY);
		}
		if (null != mAnalyticsCenter)
			mAnalyticsCenter.onPause();
		if (null != mGameCenter)
			mGameCenter.onPause();
		if (null != mAdCenter)
			mAdCenter.onPause();
		if (null != mFBManager)
			mFBManager.onPause();

		if(isFinishing()) {
			startDestroy();
		} else {
			if(!isInitialLoadingComplete()) return;
			
			runInGameThread(() -> {
				int secBeforeSavingTurns = AMTRoot.multiplayerNeedRunInBg();
				if(secBeforeSavingTurns > 0) {
					long msec = secBeforeSavingTurns * 1000;
					createBgTimers(msec, 50);
				}
				AMTRoot.onDeactivate();
			});
		}
	}

	public boolean isActivated() { return mIsActivated; }

	/**
	 * Existing timers are removed first, so both null checks pass and the fields are replaced. The
	 * cancel timer fires once after maxTime and removes both timers. The update timer posts
	 * AMTRoot.process to the game thread every interval ms, but a posted task runs it only while
	 * the update timer is still set, a root exists and the activity is not active.
	 */
	protected void createBgTimers(final long maxTime, final long interval) {
		// replace timers with new ones
		removeBgTimers();
		
		// schedule global timer that would stop updates after maxTime milliseconds
		if(mBGUpdateCancelTimer == null) {
			try {
				mBGUpdateCancelTimer = new Timer();
				mBGUpdateCancelTimer.schedule(new TimerTask() {
					@Override public void run() {
						removeBgTimers();
					}
				}, maxTime);
			} catch (Exception e) { log(TAG, "Exception while scheduling mBGUpdateCancelTimer: " + e.getLocalizedMessage()); }
		}
		
		// we have multiplayer, we have to update it
		if(mBGUpdateTimer == null) {
			try {
				mBGUpdateTimer = new Timer();
				mBGUpdateTimer.schedule(new TimerTask() {
					@Override public void run() {
						runInGameThread(() -> {
							if(mBGUpdateTimer != null && mRoot != null && !mIsActivated) {
                                AMTRoot.process();
                            }
						});
					}
				}, interval, interval);
			} catch (Exception e) { log(TAG, "Exception while scheduling mBGUpdateTimer: " + e.getLocalizedMessage()); }
		}
		
	}
	/**
	 * Does nothing when no timers exist. Nulling the fields makes update tasks that were already
	 * queued skip their work.
	 */
	protected void removeBgTimers() {
		if(mBGUpdateTimer != null) {
			try {
				mBGUpdateTimer.cancel();
				mBGUpdateTimer.purge();
			} catch (Exception e) { log(TAG, "Exception while cancelling mBGUpdateTimer: " + e.getLocalizedMessage()); }
			mBGUpdateTimer = null;
		}
		if(mBGUpdateCancelTimer != null) {
			try {
				mBGUpdateCancelTimer.cancel();
				mBGUpdateCancelTimer.purge();
			} catch (Exception e) { log(TAG, "Exception while cancelling mBGUpdateCancelTimer: " + e.getLocalizedMessage()); }
			mBGUpdateCancelTimer = null;
		}
	}

	/**
	 * The expansion manager starts before super.onStart. After the initial load the game is told
	 * it is back in the foreground.
	 */
	@Override protected void onStart() {
		log(TAG, "OnStart");
		mIsStarted = true;
		if (null != mExpansionManager)
			mExpansionManager.onStart();
		super.onStart();

		// restore from 'entering background state'
		if(isInitialLoadingComplete()) {
			runInGameThread(AMTRoot::onResumeForeground);
		}
		if (null != mPurchaseCenter)
			mPurchaseCenter.onStart(this);
		if (null != mAdCenter)
			mAdCenter.onAppActivate();
		if (null != mFBManager)
			mFBManager.onStart();
		if (null != mGameCenter)
			mGameCenter.onStart();
	}

	/**
	 * Mirrors onStart: the game is told it is entering the background only when the initial load
	 * has completed.
	 */
	@Override protected void onStop() {
		log(TAG, "OnStop");
		mIsStarted = false;

		if (null != mPurchaseCenter)
			mPurchaseCenter.onStop();
		if (null != mExpansionManager)
			mExpansionManager.onStop();
		
		// notify game code about entering background state
		if(isInitialLoadingComplete()) {
			runInGameThread(AMTRoot::onEnterBackground);
		}
		super.onStop();
		if (null != mGameCenter)
			mGameCenter.onStop();
		if (null != mFBManager)
			mFBManager.onStop();
		if (null != mAdCenter)
			mAdCenter.onAppDeactivate();
	}

	public boolean isStarted() { return mIsStarted; }
	
	/**
	 * Passes the result to each service that exists. Each service must filter out request codes
	 * that are not its own.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass AMTactivity result to all impl services
		if (null != mFBManager)
			mFBManager.onActivityResult(requestCode, resultCode, data);
		if (null != mGameCenter)
			mGameCenter.onActivityResult(requestCode, resultCode, data);
		if (null != mPurchaseCenter)
			mPurchaseCenter.onActivityResult(requestCode, resultCode, data);
		if (null != mAdCenter)
		 	mAdCenter.onActivityResult(requestCode, resultCode, data);
	}
	
	/** finish text editing when the user touches outside the focused text field */
	@Override public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		if(v instanceof MyTextField) {
			int[] scrcoords = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Maps the raw screen position into the field's parent coordinates. With left 100, a
			// screen x of 140 and a raw x of 90, x is 90 + 100 − 140 = 50, which is below left. On
			// ACTION_UP that counts as outside and finishes editing. The event is always
			// dispatched afterwards.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];
			if (ev.getAction() == MotionEvent.ACTION_UP && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom()) ) {
				((MyTextField) v).finishEditing(false);
			}
		}
		return super.dispatchTouchEvent( ev );
	}
	
	/**
	 * The flag is inverted: allowing sleep turns keep-screen-on off.
	 */
	public void setSleepModeEnable(boolean pAllow) {
		if(mMainView != null) mMainView.setKeepScreenOn(!pAllow);
	}
	
	/**
	 * Keeps at most one dialog. Showing again while one is visible does nothing, and hiding when
	 * none is visible does nothing.
	 */
	public void setWaitDialogVisible(final boolean shouldShow) {
		if(shouldShow) {
			if(mWaitDialog == null) mWaitDialog = ProgressDialog.show(AMTActivity.this, "", "Please wait...", true);
		} else {
			if(mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		}
	}
	
	// some utility functions
	public static boolean isDebug() {
		AMTActivity actvity = msCurrentActivity;
		return actvity != null && actvity.getDebug();
	}

	/**
	 * With no instance registered, this falls back to isDebug, which then also returns false.
	 */
	public static boolean isHomeBuild() {
		AMTActivity actvity = msCurrentActivity;
		if (actvity != null) {
			return actvity.getHomeBuild();
		}
		return isDebug();
	}

	/**
	 * Debug builds log at info level and other builds at verbose. The return value reports which
	 * of the two was used.
	 */
	public static boolean log(String pTag, String pMsg) {
		if (isDebug()) {
			Log.i(pTag, pMsg);
			return true;
		} else {
			Log.v(pTag, pMsg);
			return false;
		}
	}
	
	// public calls from java
	public void onLocalNotificationReceived(int localNotificationTag) {
		ReceivedNotification rn = new ReceivedNotification();
		rn.isLocalNotification = true;
		rn.localNotificationTag = localNotificationTag;
		mReceivedNotifications.add(rn);
		processReceivedNotifications();
	}
	public void onPushNotificationReceived(String pushId) {
		ReceivedNotification rn = new ReceivedNotification();
		rn.isLocalNotification = false;
		rn.pushNotificationId = pushId;
		mReceivedNotifications.add(rn);
		processReceivedNotifications();
	}
	
	// pending notifications
	ArrayList<ReceivedNotification> mReceivedNotifications = new ArrayList<>();
	/**
	 * Returns with the list untouched while there is no root or the activity is destroying.
	 * Otherwise it posts each queued notification to the game thread as a local or push event and
	 * empties the list.
	 */
	private void processReceivedNotifications() {
		if(mRoot == null || isDestroying()) return;
		for(int i = 0; i < mReceivedNotifications.size(); ++i) {
			final ReceivedNotification n = mReceivedNotifications.get(i);
			if(n != null) {
				if(n.isLocalNotification) {
					runInGameThread(() -> AMTRoot.onReceiveLocalNotification(n.localNotificationTag));
				} else {
					runInGameThread(() -> AMTRoot.onReceivePushNotification(n.pushNotificationId));
				}
			}
		}
		mReceivedNotifications.clear();
	}
	
	/**
	 * Returns false, without delegating to the MainView, once the activity is destroying or when
	 * there is no MainView.
	 */
	public boolean createSharedGLContext() {
		if(!isDestroying() && mMainView != null) {
			return mMainView.createSharedGLContext();
		}
		return false;
	}
	public boolean releaseSharedGLContext() {
		if(!isDestroying() && mMainView != null) {
			return mMainView.relesaeSharedGLContext();
		}
		return false;
	}

	public final AppParams getAppParams() { return mAppParams; }

	public MainView getMainView() { return mMainView; }
	public AMTRoot getRoot() { return mRoot; }
	public NotificationCenter getNotificationCenter() { return mNotificationCenter; }
	PurchaseCenter getPurchaseCenter() { return mPurchaseCenter; }
	AdCenter getAdCenter() { return mAdCenter; }
	public AnalyticsCenter getAnalyticsCenter() { return mAnalyticsCenter; }

	public abstract IAnalytics[] getAnalyticsImpls();
	public abstract IConsent getConsentImpl();
	public abstract ICrashlytics getCrashlyticsImpl();

    /**
     * Registered during field initialisation, since registerForActivityResult must be called
     * before the activity reaches the started state. The grant result is passed on only if the
     * NotificationCenter has been created.
     */
    public final ActivityResultLauncher<String> RequestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
                if(mNotificationCenter != null) mNotificationCenter.onPermissionGranted(isGranted);
            });

	/**
	 * Called directly from onCreate when no instance is registered, or as a queue step after the
	 * wait for the previous instance.
	 */
	private void initSingleton() {
		msCurrentActivity = this;
	}
}
