/*
 * Runs a list of startup tasks one at a time on the queue's handler, waiting a per-task delay
 * between them. Tasks are added first, and then run starts the chain. At each step runNext takes
 * the head task and runs it. Then it either schedules the next task itself or, for tasks added
 * without auto-continue, pauses until continueRun is called. Async tasks run their body on a new
 * thread and call continueRun when it returns. The chain stops when the list empties or clear is
 * called, after which run may be called again.
 */
package com.evriren;

import android.os.Handler;

import java.util.ArrayList;

class StartTaskQueue {
	class Task
	{
		public Runnable runnable;
		public long delayAfter;
		public boolean autoContinue;
	}

	/**
	 * Pending tasks in run order; the head is removed just before it runs.
	 */
	private ArrayList<Task> mTasks = new ArrayList<>();
	private boolean mIsRunning = false;
	private long mDefaultNextTaskDelay = 30;

	private boolean mWaitForContinue = false;
    private long mDelayNextTaskAfterContinue = 30;
	
	/**
	 * Bound to the looper of the thread that builds the queue, so every task body that is not
	 * async runs on that thread.
	 */
	private Handler mScheduledTaskHandler = new Handler();
	
	public StartTaskQueue() {
		super();

		mNextTaskCaller = new Runnable() {
            @Override
            public void run() {
                runNext();
            }
        };
	}

	public void add(Runnable task) {
		addTaskImpl(task, mDefaultNextTaskDelay, true);
	}

    public void add(Runnable task, long nextTaskDelay, boolean autoContinue) {
        addTaskImpl(task, nextTaskDelay, autoContinue);
    }

    public void addAsync(Runnable task) {
	    addAsync(task, 0);
    }

    public void addAsync(Runnable task, long nextTaskDelay) {
        Runnable asyncTask = () -> {
            Thread thread = new Thread(() -> {
                task.run();
                continueRun();
            });
            thread.start();
        };

        // Marked not auto-continue so the chain waits for the thread; for example, with delay 0
        // the next task is posted at once when the thread calls continueRun.
        addTaskImpl(asyncTask, nextTaskDelay, false);
    }

    private void addTaskImpl(Runnable task, long delay, boolean autoContinue) {
        Task taskInfo = new Task();
        taskInfo.runnable = task;
        taskInfo.delayAfter = delay;
        taskInfo.autoContinue = autoContinue;
        mTasks.add(taskInfo);
    }

	public void run(long delay) {
		if (mIsRunning) {
			throw new RuntimeException("Attempt to run start task queue again!");
		}

		mIsRunning = true;
		scheduleNext(delay);
	}

	public void continueRun() {
	    if (!mWaitForContinue) {
	        throw new RuntimeException("Attempt continue run without async task!");
        }

        mWaitForContinue = false;
		scheduleNext(mDelayNextTaskAfterContinue);
	}
	
	public void clear() {
		mScheduledTaskHandler.removeCallbacks(mNextTaskCaller);
		mIsRunning = false;
		mTasks.clear();
	}
	
	private void scheduleNext(long delay) {
		if (mIsRunning)
			mScheduledTaskHandler.postDelayed(mNextTaskCaller, delay);
	}
	
	private Runnable mNextTaskCaller; 
	private void runNext() {
		if (mTasks.isEmpty())
			mIsRunning = false;
		
		if (!mIsRunning)
			return;
		
		Task taskInfo = mTasks.get(0);
		mTasks.remove(0);
		if (!taskInfo.autoContinue) {
			// The chain stops here until continueRun is called, which then waits this task's
			// delayAfter. Set before the task runs, which may continue at once or from its thread.
			mWaitForContinue = true;
            mDelayNextTaskAfterContinue = taskInfo.delayAfter;
		}
		taskInfo.runnable.run();

		if (taskInfo.autoContinue) {
			mWaitForContinue = false;
			scheduleNext(taskInfo.delayAfter);
		}
	}

	public void setDefaultNextTaskDelay(long defaultNextTaskDelay) {
		this.mDefaultNextTaskDelay = defaultNextTaskDelay;
	}
}
