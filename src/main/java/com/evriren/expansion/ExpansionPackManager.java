package com.evriren.expansion;

import com.evriren.AMTActivity;

/**
 * Takes the app's expansion pack implementation from the activity. With none, the continue
 * callback runs at once; otherwise the implementation runs it when the packs are ready.
 */
public class ExpansionPackManager {
	private ExpansionPackManager_impl_base mImpl = null;

	public ExpansionPackManager(Runnable onContinue) {
		AMTActivity activity = AMTActivity.get();
		if (activity != null) mImpl = activity.getExpansionManagerImpl();
		if (mImpl == null) {
			onContinue.run();
			return;
		}
		mImpl.start(activity, onContinue);
	}

	public void onStart() { if (mImpl != null) mImpl.onStart(); }
	public void onStop() { if (mImpl != null) mImpl.onStop(); }
	public void onDestroy() { if (mImpl != null) mImpl.onDestroy(); }
}
