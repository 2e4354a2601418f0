// Stand-in for Play services' AdvertisingIdClient: the device's advertising id, derived from its Android id, and the user's limit-ad-tracking setting.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new Info(UUID.nameUUIDFromBytes(("advertising:" + androidId).getBytes()).toString(),
				Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0);
	}

	public static class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() { return mId; }
		public boolean isLimitAdTrackingEnabled() { return mLimitAdTracking; }
	}
}
