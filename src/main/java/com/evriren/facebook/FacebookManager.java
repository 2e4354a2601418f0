package com.evriren.facebook;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * Takes the app's Facebook implementation from the activity and forwards the activity lifecycle
 * to it. With no implementation every call does nothing.
 */
public class FacebookManager {
	private FacebookManager_impl_base mImpl = null;

	public FacebookManager() {
		AMTActivity activity = AMTActivity.get();
		if (activity == null) return;
		mImpl = activity.getFacebookManagerImpl();
	}

	public void onStart() { if (mImpl != null) mImpl.onStart(); }
	public void onStop() { if (mImpl != null) mImpl.onStop(); }
	public void onResume() { if (mImpl != null) mImpl.onResume(); }
	public void onPause() { if (mImpl != null) mImpl.onPause(); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mImpl != null) mImpl.onActivityResult(requestCode, resultCode, data);
	}
}
