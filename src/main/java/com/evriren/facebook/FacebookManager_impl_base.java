package com.evriren.facebook;

import android.content.Intent;

/** Base of the Facebook implementations: the lifecycle calls FacebookManager forwards. */
public abstract class FacebookManager_impl_base {
	public void onStart() {}
	public void onStop() {}
	public void onResume() {}
	public void onPause() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
