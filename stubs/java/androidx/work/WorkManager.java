// Stand-in for WorkManager: runs each enqueued Worker once after its initial delay on a background thread; cancels pending work by id or tag.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Pending work lives only in this object's memory and runs on one daemon thread, one worker at a
 * time; WorkManager itself stores work in a database that outlives the process.
 */
public class WorkManager {
	private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "WorkManager");
		thread.setDaemon(true);
		return thread;
	});
	private static WorkManager sInstance;

	private final Context mContext;
	private final Map<OneTimeWorkRequest, ScheduledFuture<?>> mPending = new HashMap<>();

	private WorkManager(Context context) { mContext = context; }

	public static synchronized WorkManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext)
			sInstance = new WorkManager(appContext);
		return sInstance;
	}

	public synchronized void enqueue(OneTimeWorkRequest request) {
		mPending.put(request, sExecutor.schedule(() -> run(request), request.mDelayMillis, TimeUnit.MILLISECONDS));
	}

	public synchronized void cancelWorkById(UUID id) {
		cancelWhere(request -> request.mId.equals(id));
	}

	public synchronized void cancelAllWorkByTag(String tag) {
		cancelWhere(request -> request.mTags.contains(tag));
	}

	private void cancelWhere(Predicate<OneTimeWorkRequest> match) {
		Iterator<Map.Entry<OneTimeWorkRequest, ScheduledFuture<?>>> iterator = mPending.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<OneTimeWorkRequest, ScheduledFuture<?>> entry = iterator.next();
			if (match.test(entry.getKey())) {
				entry.getValue().cancel(false);
				iterator.remove();
			}
		}
	}

	private void run(OneTimeWorkRequest request) {
		synchronized (this) {
			if (mPending.remove(request) == null)
				return;
		}
		try {
			request.mWorkerClass.getConstructor(Context.class, WorkerParameters.class)
					.newInstance(mContext, new WorkerParameters(request.mInputData)).doWork();
		} catch (Exception e) {
			Log.e("WorkManager", "Worker " + request.mWorkerClass.getName() + " failed", e);
		}
	}
}
