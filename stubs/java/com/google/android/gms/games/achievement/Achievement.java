// Stand-in for Play Games' Achievement: one achievement's definition and the player's progress; a buffer's entry can be read only until the buffer is released, a frozen copy always.
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String mId;
	private final String mName;
	private final String mDescription;
	private final int mType;
	private final int mTotalSteps;
	private final int mCurrentSteps;
	private final int mState;
	private AchievementBuffer mBuffer;

	/**
	 * Play Games' Achievement is an interface with no public constructor, while this stub lets
	 * code build one directly.
	 */
	public Achievement(String id, String name, String description, int type, int totalSteps, int currentSteps, int state) {
		mId = id;
		mName = name;
		mDescription = description;
		mType = type;
		mTotalSteps = totalSteps;
		mCurrentSteps = currentSteps;
		mState = state;
	}

	Achievement inBuffer(AchievementBuffer buffer) {
		Achievement entry = freeze();
		entry.mBuffer = buffer;
		return entry;
	}

	public Achievement freeze() {
		return new Achievement(getAchievementId(), getName(), getDescription(), getType(), getTotalSteps(), getCurrentSteps(), getState());
	}

	public String getAchievementId() { return read(mId); }
	public String getName() { return read(mName); }
	public String getDescription() { return read(mDescription); }
	public int getType() { return read(mType); }
	public int getTotalSteps() { return read(mTotalSteps); }
	public int getCurrentSteps() { return read(mCurrentSteps); }
	public int getState() { return read(mState); }

	private <T> T read(T value) {
		if (mBuffer != null && mBuffer.isReleased()) throw new IllegalStateException("The achievement buffer was released");
		return value;
	}
}
