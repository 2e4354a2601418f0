package com.evriren.analytics.impl;

import androidx.annotation.Nullable;

import com.evriren.analytics.ICrashlytics;

/**
 * No-op crash reporting, so subclasses override only what they support.
 */
public class Crashlytics_empty implements ICrashlytics {
	public Crashlytics_empty() {
	}
	
	@Override public void init() {
	}
	
	@Override public void setParams(@Nullable String params) {
	}
	
	@Override public void logMessage(@Nullable String message) {
	}
}
