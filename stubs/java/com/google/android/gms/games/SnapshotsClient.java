// Stand-in for Play Games' SnapshotsClient: saved games stored by name under the app's files dir; an opened snapshot can't be opened again until it is committed or discarded.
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
import java.util.HashSet;
import java.util.Set;

public class SnapshotsClient {
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
	private static final Set<String> sOpened = new HashSet<>();

	private final File mDir;

	SnapshotsClient(Context context) { mDir = new File(context.getFilesDir(), "snapshots"); }

	/** One device holds one copy of each snapshot, so there is never a conflict to resolve. */
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
		TaskCompletionSource<DataOrConflict<Snapshot>> source = new TaskCompletionSource<>();
		File file = new File(mDir, name);
		if (!opened(file, true)) {
			source.setException(new IOException("Snapshot " + name + " is already open"));
			return source.getTask();
		}
		try {
			if (createIfNotFound) {
				mDir.mkdirs();
				file.createNewFile();
			}
			source.setResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name), new SnapshotContents(Files.readAllBytes(file.toPath())))));
		} catch (IOException e) {
			opened(file, false);
			source.setException(e);
		}
		return source.getTask();
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		TaskCompletionSource<SnapshotMetadata> source = new TaskCompletionSource<>();
		File file = new File(mDir, snapshot.getMetadata().getUniqueName());
		try {
			Files.write(file.toPath(), snapshot.getSnapshotContents().readFully());
			source.setResult(snapshot.getMetadata());
		} catch (IOException e) {
			source.setException(e);
		}
		opened(file, false);
		return source.getTask();
	}

	public Task<Void> discardAndClose(Snapshot snapshot) {
		opened(new File(mDir, snapshot.getMetadata().getUniqueName()), false);
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		source.setResult(null);
		return source.getTask();
	}

	/** Marks the snapshot's file open or closed; false when it was open already. */
	private static boolean opened(File file, boolean open) {
		synchronized (sOpened) {
			return open ? sOpened.add(file.getAbsolutePath()) : sOpened.remove(file.getAbsolutePath());
		}
	}

	public static class DataOrConflict<T> {
		private final T mData;

		DataOrConflict(T data) { mData = data; }

		public T getData() { return mData; }
	}
}
