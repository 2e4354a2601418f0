package com.evriren.expansion;

import com.evriren.AMTActivity;

/** Base of the expansion pack implementations: start runs onContinue once the packs are ready. */
public abstract class ExpansionPackManager_impl_base {
	public abstract void start(AMTActivity activity, Runnable onContinue);
	public void onStart() {}
	public void onStop() {}
	public void onDestroy() {}
}
