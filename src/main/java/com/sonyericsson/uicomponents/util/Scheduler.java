/*
 * Drives repeating callbacks through an Android Handler, in two ways. Running tasks advance only
 * when a caller invokes update(). Delayed tasks are posted to the Handler and repost themselves at
 * a fixed period. A task that returns false from onUpdate is dropped in both cases. Every access
 * to the task collections synchronizes on mHandler, which also serves as the token on every post.
 * block() makes later schedule calls no-ops but leaves tasks already scheduled in place.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Scheduler {
    /**
     * The no-arg Handler constructor binds to the constructing thread's Looper, so delayed tasks
     * run on that thread; the instance is also the lock and the post token.
     */
    protected final Handler mHandler = new Handler();

    protected final List<Task> mRunningTasks = new ArrayList<Task>();
    /**
     * At most one live runnable per task; replacing or removing an entry flags the old runnable so
     * it cannot fire.
     */
    protected final HashMap<Task, TaskRunnable> mDelayedTasks = new HashMap<Task, TaskRunnable>();
    /**
     * Scratch list, filled and emptied within a single update pass.
     */
    protected final List<Task> mFinishedTasks = new ArrayList<Task>();

    protected boolean mBlocked;

    public void scheduleRunningTask(Task task) {
        synchronized (mHandler) {
            // A duplicate add is ignored, so a task is stepped at most once per update.
            if (!mBlocked && !mRunningTasks.contains(task)) {
                mRunningTasks.add(task);
            }
        }
    }

    public void unscheduleRunningTask(Task task) {
        synchronized (mHandler) {
            mRunningTasks.remove(task);
        }
    }

    public void unscheduleAllRunningTasks() {
        synchronized (mHandler) {
            mRunningTasks.clear();
        }
    }

    public boolean containsRunningTask(Task task) {
        synchronized (mHandler) {
            return mRunningTasks.contains(task);
        }
    }

    public void scheduleDelayedTask(Task task, long delay) {
        scheduleDelayedTask(task, delay, delay);
    }

    public void scheduleDelayedTask(Task task, long initialDelay, long delay) {
        synchronized (mHandler) {
            if (!mBlocked) {
                // Handler times and the times passed to the task are kept apart, so a subclass may
                // override getTime() without disturbing when posts fire.
                final long start = SystemClock.uptimeMillis();
                final long internalStart = getTime();
                final TaskRunnable taskRunnable = new TaskRunnable(task, start, internalStart,
                        initialDelay, delay);
                final TaskRunnable oldRunnable = mDelayedTasks.put(task, taskRunnable);
                if (oldRunnable != null) {
                    // Setting the flag matters even after removeCallbacks: a run() already
                    // dequeued and waiting on the lock will then do nothing.
                    oldRunnable.mUnscheduled = true;
                    mHandler.removeCallbacks(oldRunnable, mHandler);
                }
                mHandler.postAtTime(taskRunnable, mHandler, start + initialDelay);
            }
        }
    }

    public void unscheduleDelayedTask(Task task) {
        synchronized (mHandler) {
            final TaskRunnable taskRunnable = mDelayedTasks.remove(task);
            if (taskRunnable != null) {
                taskRunnable.mUnscheduled = true;
                mHandler.removeCallbacks(taskRunnable, mHandler);
            }
        }
    }

    public void unscheduleAllDelayedTasks() {
        synchronized (mHandler) {
            for (TaskRunnable taskRunnable : mDelayedTasks.values()) {
                taskRunnable.mUnscheduled = true;
            }
            // Clears every pending post that carries this scheduler's token in one call.
            mHandler.removeCallbacksAndMessages(mHandler);
            mDelayedTasks.clear();
        }
    }

    public boolean containsDelayedTask(Task task) {
        synchronized (mHandler) {
            return mDelayedTasks.containsKey(task);
        }
    }

    public void unscheduleTask(Task task) {
        unscheduleDelayedTask(task);
        unscheduleRunningTask(task);
    }

    public void unscheduleAllTasks() {
        synchronized (mHandler) {
            unscheduleAllRunningTasks();
            unscheduleAllDelayedTasks();
        }
    }

    public void block() {
        synchronized (mHandler) {
            mBlocked = true;
        }
    }

    public void unblock() {
        synchronized (mHandler) {
            mBlocked = false;
        }
    }

    /**
     * Runs outside the lock and ignores the result, so the task is neither added nor removed.
     */
    public void updateTask(Task task) {
        task.onUpdate(getTime());
    }

    public void update() {
        update(getTime());
    }

    public void update(long time) {
        synchronized (mHandler) {
            // The list is copied once; a task added during this pass from another call on the
            // same thread first runs on the next update.
            final Task[] runningTasks = mRunningTasks.toArray(new Task[mRunningTasks.size()]);
            for (Task task : runningTasks) {
                // The contains check skips a task that an earlier task in the same pass
                // unscheduled.
                if (mRunningTasks.contains(task) && !task.onUpdate(time)) {
                    mFinishedTasks.add(task);
                }
            }

            // Removing from the end empties the scratch list without shifting elements.
            for (int i = mFinishedTasks.size() - 1; i >= 0; i--) {
                mRunningTasks.remove(mFinishedTasks.remove(i));
            }
        }
    }

    /**
     * Overridable clock; both update() and delayed scheduling read it.
     */
    public long getTime() {
        return SystemClock.uptimeMillis();
    }

    protected class TaskRunnable implements Runnable {
        protected final Task mTask;
        protected boolean mUnscheduled;
        protected long mNext;
        protected long mInternalNext;
        protected final long mDelay;

        public TaskRunnable(Task task, long start, long internalStart, long initialDelay,
                long delay) {
            super();
            mTask = task;
            mDelay = delay;
            // With start 1000, initialDelay 50 and delay 16, the runs are due at 1050, 1066, 1082
            // and so on.
            mNext = start + initialDelay;
            mInternalNext = internalStart + initialDelay;
        }

        public void run() {
            synchronized (mHandler) {
                if (!mUnscheduled) {
                    // The task receives its due time, not the actual time. Each next time is
                    // derived from the previous due time, so late runs do not accumulate drift.
                    if (mTask.onUpdate(mInternalNext)) {
                        mNext += mDelay;
                        mInternalNext += mDelay;
                        mHandler.postAtTime(this, mHandler, mNext);
                    } else {
                        // The task ended itself, so its entry is dropped; a replaced runnable
                        // never gets here because its flag is set.
                        mDelayedTasks.remove(mTask);
                    }
                }
            }
        }
    }

    public static interface Task {
        boolean onUpdate(long time);
    }
}
