// Stand-in for WorkManager's Worker: a unit of work whose doWork WorkManager calls on a background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
	private final Context mContext;
	private final WorkerParameters mParams;

	public Worker(Context context, WorkerParameters workerParams) {
		mContext = context;
		mParams = workerParams;
	}

	public final Context getApplicationContext() { return mContext.getApplicationContext(); }
	public final Data getInputData() { return mParams.mInputData; }

	public abstract Result doWork();

	public static final class Result {
		private Result() {}
		public static Result success() { return new Result(); }
	}
}
