// Stand-in for Firebase's start-up provider: Android creates it when the app starts, before any activity; it counts the app's started activities so the messaging stand-in can tell whether the app is in the foreground.
package com.google.firebase.provider;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class FirebaseInitProvider extends ContentProvider implements Application.ActivityLifecycleCallbacks {
	private static FirebaseInitProvider sInstance;
	private int mStartedActivities = 0;

	/**
	 * Firebase's FirebaseInitProvider has no such method: it initialises the default FirebaseApp
	 * and tracks no activities.
	 */
	public static boolean isAppInForeground() {
		return sInstance != null && sInstance.mStartedActivities > 0;
	}

	@Override
	public boolean onCreate() {
		sInstance = this;
		((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(this);
		return false;
	}

	@Override public void onActivityStarted(Activity activity) { mStartedActivities++; }
	@Override public void onActivityStopped(Activity activity) { mStartedActivities--; }
	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override public void onActivityResumed(Activity activity) {}
	@Override public void onActivityPaused(Activity activity) {}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override public void onActivityDestroyed(Activity activity) {}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
