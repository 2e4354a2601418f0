// Stand-in for Play Core's ReviewInfo: a granted in-app review for one app.
package com.google.android.play.core.review;

public class ReviewInfo {
	final String mPackageName;

	ReviewInfo(String packageName) { mPackageName = packageName; }
}
