// Stand-in for Play Games' SnapshotMetadataChange: the metadata edits a commit applies; EMPTY_CHANGE edits nothing.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

	private SnapshotMetadataChange() {}
}
