/*
 * Supplies a no-op consent implementation: init completes at once, every flag is false, the vendor
 * set is empty and preferences are never shown.
 */
package com.evriren.analytics.impl;

import androidx.annotation.NonNull;

import com.evriren.analytics.IConsent;

import java.util.Collections;
import java.util.Set;

public class Consent_empty implements IConsent {
	public Consent_empty() {
	}

	@Override public void init(@NonNull final Runnable onCompleteCallback) {
		onCompleteCallback.run();
	}

	@Override public void destroy() {
	}
	
	@Override public boolean getFlagValue(ConsentFlag type) {
		return false;
	}

	@Override
	public Set<String> getEnabledVendorIds() {
		return Collections.emptySet();
	}

	@Override public boolean showPreferences() {
		return false;
	}
}
