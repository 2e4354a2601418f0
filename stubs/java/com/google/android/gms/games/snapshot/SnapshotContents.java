// Stand-in for Play Games' SnapshotContents: the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

import java.util.Arrays;

public class SnapshotContents {
	private byte[] mBytes;

	public SnapshotContents(byte[] bytes) { mBytes = bytes; }

	public boolean writeBytes(byte[] bytes) {
		mBytes = Arrays.copyOf(bytes, bytes.length);
		return true;
	}

	public byte[] readFully() { return Arrays.copyOf(mBytes, mBytes.length); }
}
