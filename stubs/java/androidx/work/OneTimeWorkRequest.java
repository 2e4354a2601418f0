// Stand-in for WorkManager's OneTimeWorkRequest: which Worker to run once, after what delay, with which input and tags.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
	final UUID mId = UUID.randomUUID();
	final Class<? extends Worker> mWorkerClass;
	final long mDelayMillis;
	final Set<String> mTags;
	final Data mInputData;

	private OneTimeWorkRequest(Builder builder) {
		mWorkerClass = builder.mWorkerClass;
		mDelayMillis = builder.mDelayMillis;
		mTags = new HashSet<>(builder.mTags);
		mInputData = builder.mInputData;
	}

	public UUID getId() { return mId; }

	public static final class Builder {
		private final Class<? extends Worker> mWorkerClass;
		private long mDelayMillis;
		private final Set<String> mTags = new HashSet<>();
		private Data mInputData = new Data.Builder().build();

		/**
		 * Unlike WorkManager, whose builder adds the worker class name as a tag, this stub adds no
		 * tag itself.
		 */
		public Builder(Class<? extends Worker> workerClass) { mWorkerClass = workerClass; }

		public Builder setInitialDelay(long duration, TimeUnit timeUnit) { mDelayMillis = timeUnit.toMillis(duration); return this; }
		public Builder addTag(String tag) { mTags.add(tag); return this; }
		public Builder setInputData(Data inputData) { mInputData = inputData; return this; }
		public OneTimeWorkRequest build() { return new OneTimeWorkRequest(this); }
	}
}
