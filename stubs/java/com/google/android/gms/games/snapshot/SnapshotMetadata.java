// Stand-in for Play Games' SnapshotMetadata: a saved game's name.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
	private final String mUniqueName;

	public SnapshotMetadata(String uniqueName) { mUniqueName = uniqueName; }

	public String getUniqueName() { return mUniqueName; }
}
