// Stand-in for Play Games' AchievementBuffer: a loaded list of achievements, emptied on release.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) { mAchievements = new ArrayList<>(achievements); }

	public int getCount() { return mAchievements.size(); }
	public Achievement get(int index) { return mAchievements.get(index); }
	public void release() { mAchievements.clear(); }
}
