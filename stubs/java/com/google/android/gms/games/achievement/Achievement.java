// Stand-in for Play Games' Achievement: one achievement's definition and the player's progress.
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

	public Achievement(String id, String name, String description, int type, int totalSteps, int currentSteps, int state) {
		mId = id;
		mName = name;
		mDescription = description;
		mType = type;
		mTotalSteps = totalSteps;
		mCurrentSteps = currentSteps;
		mState = state;
	}

	public String getAchievementId() { return mId; }
	public String getName() { return mName; }
	public String getDescription() { return mDescription; }
	public int getType() { return mType; }
	public int getTotalSteps() { return mTotalSteps; }
	public int getCurrentSteps() { return mCurrentSteps; }
	public int getState() { return mState; }
}
