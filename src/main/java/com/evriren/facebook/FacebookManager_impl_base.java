package com.evriren.facebook;

import android.content.Intent;

import com.evriren.AMTActivity;

/** Base of the Facebook implementations: the lifecycle calls FacebookManager forwards. */
public abstract class FacebookManager_impl_base {
	protected AMTActivity mActivity = null;

	public void init(AMTActivity activity) { mActivity = activity; }
	public void onStart() {}
	public void onStop() {}
	public void onResume() {}
	public void onPause() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
