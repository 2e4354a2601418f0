// Stand-in for Google Play services' Task: completes once, with a result or an exception, and calls its listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
	private boolean mComplete;
	private TResult mResult;
	private Exception mException;

	public synchronized boolean isComplete() { return mComplete; }
	public synchronized boolean isSuccessful() { return mComplete && mException == null; }
	public boolean isCanceled() { return false; }
	public synchronized Exception getException() { return mException; }

	public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(mException)) throw exceptionType.cast(mException);
		return getResult();
	}

	public synchronized TResult getResult() {
		if (!mComplete) throw new IllegalStateException("Task is not yet complete");
		// Play services throws RuntimeExecutionException here, but this stub throws a plain
		// RuntimeException.
		if (mException != null) throw new RuntimeException(mException);
		return mResult;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		synchronized (this) {
			if (!mComplete) {
				mListeners.add(listener);
				return this;
			}
		}
		mMainHandler.post(() -> listener.onComplete(this));
		return this;
	}

	/**
	 * The activity is ignored, so the listener is not removed when the activity stops, unlike in
	 * Play services.
	 */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	void complete(TResult result, Exception exception) {
		List<OnCompleteListener<TResult>> listeners;
		synchronized (this) {
			if (mComplete) throw new IllegalStateException("Task is already complete");
			mComplete = true;
			mResult = result;
			mException = exception;
			listeners = new ArrayList<>(mListeners);
			mListeners.clear();
		}
		for (OnCompleteListener<TResult> listener : listeners) mMainHandler.post(() -> listener.onComplete(this));
	}
}
