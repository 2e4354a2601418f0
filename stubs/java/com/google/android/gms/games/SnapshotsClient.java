// Stand-in for Play Games' SnapshotsClient: saved games stored by name under the app's files dir.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotsClient {
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

	private final File mDir;

	SnapshotsClient(Context context) { mDir = new File(context.getFilesDir(), "snapshots"); }

	/** One device holds one copy of each snapshot, so there is never a conflict to resolve. */
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
		TaskCompletionSource<DataOrConflict<Snapshot>> source = new TaskCompletionSource<>();
		File file = new File(mDir, name);
		try {
			if (createIfNotFound) {
				mDir.mkdirs();
				file.createNewFile();
			}
			source.setResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name), new SnapshotContents(Files.readAllBytes(file.toPath())))));
		} catch (IOException e) {
			source.setException(e);
		}
		return source.getTask();
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		TaskCompletionSource<SnapshotMetadata> source = new TaskCompletionSource<>();
		try {
			Files.write(new File(mDir, snapshot.getMetadata().getUniqueName()).toPath(), snapshot.getSnapshotContents().readFully());
			source.setResult(snapshot.getMetadata());
		} catch (IOException e) {
			source.setException(e);
		}
		return source.getTask();
	}

	public static class DataOrConflict<T> {
		private final T mData;

		DataOrConflict(T data) { mData = data; }

		public T getData() { return mData; }
	}
}
