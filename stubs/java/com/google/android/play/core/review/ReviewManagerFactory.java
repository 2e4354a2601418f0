// Stand-in for Play Core's ReviewManagerFactory: makes the app's ReviewManager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
	public static ReviewManager create(Context context) { return new ReviewManager(context); }
}
