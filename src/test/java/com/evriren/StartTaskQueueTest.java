/*
 * Checks the order in which StartTaskQueue runs its steps. Steps run one after another, a step
 * added with false holds the queue until continueRun, and an async step runs off the main thread.
 * Calling clear inside a step drops the remaining steps and leaves the queue able to run again.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;

import com.torlera.strategy.battle.galaxy.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTaskQueueTest {
	/**
	 * Copy-on-write because the async step appends from another thread.
	 */
	private final List<String> mRan = new CopyOnWriteArrayList<>();
	private final StartTaskQueue mQueue = new StartTaskQueue();

	@Test
	public void runsInOrderAndWaitsForContinueAndAsyncSteps() {
		mQueue.add(() -> mRan.add("a"));
		mQueue.add(() -> mRan.add("waits"), 0, false);
		mQueue.addAsync(() -> mRan.add("async:" + Thread.currentThread().getName().startsWith("main")));
		mQueue.add(() -> mRan.add("last"));
		mQueue.run(0);
		AppHarness.idle(500);
		assertEquals(List.of("a", "waits"), mRan);

		mQueue.continueRun();
		AppHarness.runUntil(() -> mRan.contains("last"), 5000);
		assertEquals(List.of("a", "waits", "async:false", "last"), mRan);
	}

	@Test
	public void clearDropsTheRestAndAllowsAnotherRun() {
		mQueue.add(() -> {
			mRan.add("first");
			mQueue.clear();
		});
		mQueue.add(() -> mRan.add("dropped"));
		mQueue.run(0);
		AppHarness.idle(500);
		mQueue.add(() -> mRan.add("again"));
		mQueue.run(0);
		AppHarness.idle(500);
		assertEquals(List.of("first", "again"), mRan);
	}
}
