// Stand-in for Play Games' AchievementBuffer: a loaded list of achievements, whose entries can't be read once it is released.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) { mAchievements = new ArrayList<>(achievements); }

	public int getCount() { return mAchievements.size(); }
	private boolean mReleased;

	public Achievement get(int index) { return mAchievements.get(index).inBuffer(this); }
	public void release() { mReleased = true; }
	boolean isReleased() { return mReleased; }
}
