// Stand-in for Play Core's ReviewManager: grants a review for the app and opens the store's review screen over the activity.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ReviewManager {
	private final Context mContext;

	ReviewManager(Context context) { mContext = context; }

	public Task<ReviewInfo> requestReviewFlow() {
		TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
		source.setResult(new ReviewInfo(mContext.getPackageName()));
		return source.getTask();
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		activity.startActivity(new Intent("com.google.android.play.core.review.REVIEW").putExtra(Intent.EXTRA_PACKAGE_NAME, reviewInfo.mPackageName));
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		source.setResult(null);
		return source.getTask();
	}
}
