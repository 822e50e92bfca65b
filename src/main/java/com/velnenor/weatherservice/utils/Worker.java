/*
 * Runs tasks one at a time, ordered by task priority and then by posting order, on a dedicated
 * HandlerThread. post queues a task and calls executeNextTask, which removes the first uncanceled
 * task, calls onSetup and posts mBackgroundThreadRunnable to the background or main handler. That
 * runnable calls onExecute, then posts mMainThreadRunnable to the constructing thread's handler,
 * where onFinish runs, the executing slot is cleared and the next task starts. The mTaskQueue
 * monitor guards the queue, the executing task and the closing flags. obtain hands out workers
 * from a static pool matched by thread priority.
 */
package com.velnenor.weatherservice.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * This is a worker class. It schedules tasks on a separate background thread.
 */
public final class Worker {

    protected static final String THREAD_PREFIX = "Worker [";
    protected static final String THREAD_POSTFIX = "]";
    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();
    protected final HandlerThread mBackgroundThread;
    protected final Handler mBackgroundThreadHandler;
    protected final Handler mMainThreadHandler;
    protected final PriorityQueue<Task> mTaskQueue;
    protected final int mPriority;
    protected Task mExecutingTask;
    protected String mWorkerName;
    protected int mSequenceIndex;
    private boolean mClosing;
    private boolean mClosed;

    /**
     * Obtain a worker from the worker pool. If no suitable worker is available a new one will be
     * created.
     *
     * @param name the worker name, suitable for a debugging, or null to choose one automatically
     * @param priority The thread priority.
     * @return The worker object.
     */
    public static Worker obtain(String name, int priority) {
        // Scans from the end and removes the first pooled worker whose thread priority matches; a
        // reused worker keeps its old name, so the name argument is ignored then.
        synchronized (sPool) {
            final ArrayList<Worker> pool = sPool;
            for (int i = pool.size() - 1; i >= 0; i--) {
                Worker worker = pool.get(i);
                if (worker.getPriority() == priority) {
                    return pool.remove(i);
                }
            }
            return new Worker(name, priority);
        }
    }

    private Worker(String name, int priority) {
        mPriority = priority;
        // new Handler() binds to the Looper of the constructing thread, so onFinish and
        // main-thread tasks run there; that thread needs a Looper.
        mMainThreadHandler = new Handler();
        // For example, name "Net" with priority 10 gives "Net [10]", and null gives "Worker [10]".
        if (name != null) {
            mWorkerName = name + " [" + priority + THREAD_POSTFIX;
        } else {
            mWorkerName = THREAD_PREFIX + priority + THREAD_POSTFIX;
        }
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(Task task1, Task task2) {
                // Higher mPriority comes first; equal priorities fall back to mSequence, so
                // sequences 3 and 5 run 3 first.
                if (task1.mPriority != task2.mPriority) {
                    return task2.mPriority - task1.mPriority;
                }
                return task1.mSequence - task2.mSequence;
            }
        });

        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();
        // getLooper waits for the started thread to prepare its Looper and returns null only if
        // the thread is not alive.
        final Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }

        mBackgroundThreadHandler = new Handler(looper);
        executeNextTask();
    }

    @Override
    protected void finalize() {
        try {
            // Drops the worker from the pool and stops its looper.
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable ignore) {
            }
        }
    }

    private void close() {
        synchronized (sPool) {
            sPool.remove(this);
            // Locks are taken in the order sPool, then mTaskQueue.
            synchronized (mTaskQueue) {
                if (!mClosed) {
                    mClosing = true;
                    quit();
                }
            }
        }
    }

    /**
     * Posts the task.
     *
     * @param task The task that will be posted.
     * @param interruptOnCancel will interrupt worker thread on cancel when task in progress
     */
    public void post(Task task, boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // Reposting clears an earlier cancel; a task already in the queue is not added again but
        // still takes the new sequence value.
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        task.mSequence = mSequenceIndex++;
        synchronized (mTaskQueue) {
            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }
        }

        executeNextTask();
    }

    /**
     * Cancels the task.
     *
     * @param task The task that will be canceled.
     */
    private void cancel(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }

        task.mCanceled = true;
        synchronized (mTaskQueue) {
            // Only the running task with interruptOnCancel set interrupts the thread; a queued
            // task is only flagged and later skipped.
            if (mExecutingTask == task && task.mInterruptOnCancel) {
                mBackgroundThread.interrupt();
            }
        }
    }

    /**
     * Cancels all pending tasks.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            Iterator<Task> taskIterator = mTaskQueue.iterator();
            while (taskIterator.hasNext()) {
                Task task = taskIterator.next();
                // Flagged tasks stay in the queue; executeNextTask discards them as it removes
                // them.
                task.mCanceled = true;
            }
        }
    }

    private int getPriority() {
        return mPriority;
    }

    private void executeNextTask() {
        synchronized (mTaskQueue) {
            // Nothing starts while mExecutingTask is set; mMainThreadRunnable clears it after
            // onFinish, which keeps execution to one task at a time.
            if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                Task nextTask;
                do {
                    nextTask = mTaskQueue.remove();
                } while (nextTask.isCanceled() && !mTaskQueue.isEmpty());

                // The loop stops on the first uncanceled task or an empty queue, so the last
                // removed task may still be canceled, and then nothing starts.
                if (!nextTask.isCanceled()) {
                    nextTask.onSetup();
                    mExecutingTask = nextTask;
                    if (nextTask.mOnMainThread) {
                        synchronized (mMainThreadHandler) {
                            mMainThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    } else {
                        mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                    }
                }
            }

            // A closing worker quits once its queue has drained.
            if (mClosing && mTaskQueue.isEmpty()) {
                quit();
            }

        }
    }

    private final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears an interrupt left over from cancelling an earlier task, so it does not reach
            // this task.
            Thread.interrupted();
            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            // onFinish is posted even when the task was canceled, so a canceled task still gets
            // its onFinish call.
            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };
    private final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            mExecutingTask.onFinish();
            // Clearing the slot before executeNextTask lets the next queued task start.
            mExecutingTask = null;
            executeNextTask();
        }
    };

    private void quit() {
        synchronized (mTaskQueue) {
            // mClosed makes repeated calls harmless; looper.quit ends the background thread's
            // message loop.
            if (!mClosed) {
                mClosed = true;
                Looper looper = mBackgroundThread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }

    /**
     * Extend this class to implement a custom task.
     */
    public abstract static class Task {

        final String mName;
        /**
         * Set by post from the worker's counter; breaks ties between equal priorities in posting
         * order.
         */
        int mSequence;
        boolean mCanceled;
        boolean mInterruptOnCancel;
        int mPriority;
        boolean mOnMainThread;

        /**
         * Constructor. Create a task to be posted to a worker.
         *
         * @param name the name describing the task for debugging purposes or null to choose one
         *        automatically
         */
        public Task(String name) {
            mName = name;
        }

        private boolean isCanceled() {
            return mCanceled;
        }

        private void onSetup() { }

        public abstract void onExecute();

        public void onFinish() { }
    }
}
