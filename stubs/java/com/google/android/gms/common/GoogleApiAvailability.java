// Stand-in for Google Play services' GoogleApiAvailability: Play services are on the device; disabled through the package manager they report SERVICE_DISABLED.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
	private static final String PACKAGE = "com.google.android.gms";
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() { return INSTANCE; }

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			int state = context.getPackageManager().getApplicationEnabledSetting(PACKAGE);
			return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
					? ConnectionResult.SERVICE_DISABLED : ConnectionResult.SUCCESS;
		} catch (IllegalArgumentException e) {
			// No package of that name is listed: this stand-in itself is the device's Play services.
			return ConnectionResult.SUCCESS;
		}
	}

	/** The dialog's button opens what fixes the error: the app settings to enable Play services, else the store page. */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		Intent fix = errorCode == ConnectionResult.SERVICE_DISABLED
				? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PACKAGE))
				: new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
		return new AlertDialog.Builder(activity).setMessage("Google Play services are unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(fix, requestCode)).create();
	}
}
