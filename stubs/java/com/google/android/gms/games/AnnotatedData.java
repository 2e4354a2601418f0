// Stand-in for Play Games' AnnotatedData: loaded data and whether it came from a stale cache.
package com.google.android.gms.games;

public class AnnotatedData<T> {
	private final T mData;
	private final boolean mStale;

	AnnotatedData(T data, boolean stale) {
		mData = data;
		mStale = stale;
	}

	public T get() { return mData; }
	public boolean isStale() { return mStale; }
}
