package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A class which enables asynchronous execution of multiple Tasks with custom
 * priorities. Thread priority might also be set , but currently
 * priorities lower than 0 are not reliable.
 * <p>
 * Each Worker instance has corresponding lifecycle.<br>
 * A worker is started when it is created and request the
 * children/developers to handle tasks to clean up after usage.
 * <p>
 * A small example of async execution: <br>
 * <code><pre>Worker worker = new Worker("Loading");
 * worker.post(new Worker.Task(){
 *    int width;
 *    int height;
 *    Bitmap bitmap;
 *
 *    public void onExecute(){
 *        bitmap = loadHeavyBitmap("image.jpg", width, height);
 *    }
 *
 *    public void onFinish{
 *        synchronized(someView){
 *            // This is just an Example! Where possible, one should pass the bitmap on the main.
 *            // Thread instead of setting it directly on the view
 *            someView.setImage(bitmap);
 *        }
 *    }
 * });</pre></code>
 */
public final class Worker{
    private static final String TAG = Worker.class.getSimpleName();
    private static final boolean ERROR_LOG = true;
    protected static final boolean LOG = false;

//---------------------------------------------------------------------------------------------------
// Static used for pooling and pooled workers.
//---------------------------------------------------------------------------------------------------
    private static final int MAX_POOL_SIZE = 4;
    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();

//---------------------------------------------------------------------------------------------------
// Constant Worker information
//---------------------------------------------------------------------------------------------------
    protected static final String THREAD_PREFIX = "Worker [";
    protected static final String THREAD_POSTFIX = "]";

    protected final HandlerThread mBackgroundThread;
    protected final Handler mBackgroundThreadHandler;
    protected final Handler mMainThreadHandler;

    protected final int mPriority;
    protected String mWorkerName;

//---------------------------------------------------------------------------------------------------
// Operations on queue must be synchronized on mTaskQueue
//---------------------------------------------------------------------------------------------------

    protected final PriorityQueue<Task> mTaskQueue;
    protected Task mExecutingTask;

    // Synchronized on sPool when accessed
    private boolean mClosing;

    // Synchronized on mTaskQueue when accessed
    private boolean mClosed;

//---------------------------------------------------------------------------------------------------

    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any interrupt left by cancelling an earlier task with interruptOnCancel, so
            // it does not carry into this task's onExecute.
            Thread.interrupted(); // Clear interrupted status.
            // A task cancelled after onSetup skips onExecute, but onFinish is still posted and
            // runs on the main thread.
            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            // Posting onFinish back through the main handler keeps onExecute and onFinish in
            // order, and only the finishing step clears mExecutingTask.
            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the looper mMainThreadHandler was bound to, which is the thread that
            // constructed this worker.
            mExecutingTask.onFinish();
            // Cleared before executeNextTask so the next task can be dequeued. Until then every
            // other post only queues, which keeps tasks strictly one at a time.
            mExecutingTask = null;
            executeNextTask();
        }
    };

    protected int mSequenceIndex;

//---------------------------------------------------------------------------------------------------

    /**
     * Obtains a Worker with a default priority set. If a Worker already exists
     * in the pool of that priority, that worker is returned.
     * Otherwise a new Worker is created. Worker obtained
     * from the pool, should be returned when use is complete.
     *
     * @param priority The priority of the thread.
     * @return A Worker.
     */
    public static Worker obtain(int priority){
        return obtain(priority, false);
    }

    /**
     * Obtains a Worker with a default priority set. If a Worker already exists
     * in the pool of that priority, that worker is returned.
     * Otherwise a new Worker is created.
     * <p>
     * If the share is set to false, the worker is removed from the pool. If
     * the share value is true, the worker is still left in the pool.
     *
     * @param priority The priority of the thread.
     * @param share If true, the worker is to be shared by other users.
     * @return A Worker.
     */
    public static Worker obtain(int priority, boolean share){
        synchronized (sPool) {
            // Searches from the end, so the most recently pooled worker with a matching priority
            // is returned.
            for (int i = sPool.size() - 1; i >= 0; i--) {
                if (sPool.get(i).getPriority() == priority) {
                    if (share) {
                        return sPool.get(i);
                    } else {
                        // Removing it from the pool gives the caller sole use until it calls
                        // release.
                        return sPool.remove(i);
                    }
                }
            }
            // Built on the calling thread, so that thread must have a Looper for the main handler.
            Worker worker = new Worker(null, priority);
            if(share && sPool.size() < MAX_POOL_SIZE){
                // Note that release does not pool the worker if forced close is called.
                release(worker);
            }
            return worker;
        }
    }


    /**
     * Release a worker into the static pool of workers. If the worker was not retrieved with obtain
     * it is put in the pool anyway. If the pool is at max capacity, worker is simply closed when
     * its task queue is empty.
     * <p>
     * Note that operations on this worker should be undefined after call to release.<br>
     * Calling release multiple times on the same worker has no implications but is not advised.
     *
     * @param worker The worker to release.
     */
    public static void release(Worker worker){
        synchronized (sPool) {
            if (worker != null) {
                // At most MAX_POOL_SIZE (4) workers are kept. Any worker beyond that is closed
                // once its queue drains, instead of being pooled.
                if (sPool.size() < MAX_POOL_SIZE) {
                    // Reset name
                    worker.setName(THREAD_PREFIX + worker.getPriority() + THREAD_POSTFIX);

                    // Worker might have a forced closed stored.
                    if (!worker.mClosing && !sPool.contains(worker)) {
                        // A worker already closing or closed by close is never pooled again. The
                        // contains check stops duplicate entries from repeated release calls.
                        sPool.add(worker);
                    }
                } else {
                    if (ERROR_LOG) Log.w(TAG, "Worker thread pool is full.");
                    worker.closeWhenEmpty();
                }
            }
        }
    }

    /**
     * Empties the shared pool of worker threads.
     * Clear pool in this case means calling close on the workers.
     */
    public static void clearPool(){
        clearPool(true);
    }

    /**
     * Empties the shared pool of worker threads.
     *
     * @param immediately The threads should be closed immediately.
     *                    If so, workers are closed
     *                    regardless of remaining tasks.
     */
    public static void clearPool(boolean immediately){
        synchronized (sPool) {
            for(int i = sPool.size() - 1; i >= 0; i--){
                if (immediately) {
                    // close drops queued tasks; closeWhenEmpty lets them run first. Either way the
                    // worker leaves the pool.
                    sPool.remove(i).close();
                } else {
                    sPool.remove(i).closeWhenEmpty();
                }
            }
        }
    }


    /**
     * Creates a worker with the provided name, followed by the defaulted priority set to 0.
     *
     * @param name The name of the thread.
     */
    public Worker(String name) {
        this(name, 0);
    }

    /**
     * Creates a worker with the specified parameters.
     *
     * @param name The name of the worker.
     * @param priority The priority of the worker.
     */
    public Worker(String name, int priority) {
        mPriority = priority;
        // Handler() binds to the constructing thread's Looper and throws if that thread has none.
        // All onFinish calls and main-thread tasks run there.
        mMainThreadHandler = new Handler();

        if (name != null) {
            mWorkerName = name + " [" + priority + "]";
        } else {
            mWorkerName = THREAD_PREFIX + priority + THREAD_POSTFIX;
        }

        // Higher task priority runs first, and equal priorities run in posting order. For example,
        // priorities 5 and 2 compare as 2 - 5 = -3, so the 5 goes first. With equal priorities,
        // sequences 3 and 7 give -4, so sequence 3 goes first.
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                if (lhs.mPriority != rhs.mPriority) {
                    return rhs.mPriority - lhs.mPriority;
                } else {
                    return lhs.mSequence - rhs.mSequence;
                }
            }
        });

        // The priority doubles as the OS thread priority of the background thread.
        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();
        // getLooper blocks until the started thread has prepared its Looper, and returns null only
        // if the thread is no longer alive.
        Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(looper);

        // The queue is empty here, so this call starts no task.
        executeNextTask();
    }

    /**
     * Closes the worker when it is garbage collected.
     */
    @Override
    protected void finalize() {
        try {
            // Clean up thread and task references.
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                // Ignored exception
            }
        }
    }

    /**
     * Closes the worker thread immediately. Tasks remaining in the queue will be disregarded.
     *
     * <p>If the closing worker thread is executing a
     * task this task will be allowed to complete.
     */
    public void close(){
        synchronized (sPool) {
            // Lock order is sPool, then mTaskQueue, as in closeWhenEmpty. Taking them in the
            // reverse order elsewhere could deadlock.
            sPool.remove(this);
            synchronized (mTaskQueue) {
                // mClosed makes repeated close calls a no-op.
                if (!mClosed) {
                    // Setting mClosing stops release from pooling this worker again.
                    mClosing = true;
                    quit();
                }
            }
        }
    }

    /**
     * Closes the worker when all tasks are done executing.
     * <p>
     * If the worker thread is executing a task this task will be allowed to complete.<br>
     */
    public void closeWhenEmpty(){
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                mClosing = true;
                // If a task is running or queued, quitting is left to executeNextTask, which
                // checks mClosing after each task.
                if (mExecutingTask == null && mTaskQueue.isEmpty()) {
                    quit();
                }
            }
        }
    }

    /**
     * Post a task to the worker thread queue task. If a task is posted that has already been posted
     * the oldest reference is only executed ones.
     * <p>
     * Posting a task on a forcibly closed Worker will have no effect.
     *
     * @param task The task to be executed.
     */
    public void post(Task task){
        post(task, 0, false);
    }

    /**
     * Post a task to the worker thread queue task. If a task is posted that has already been posted
     * the oldest reference is only executed ones.
     * <p>
     * Posting a task on a forcibly closed Worker will have no effect.
     *
     * @param task The task to be executed.
     * @param priority The task specific priority
     */
    public void post(Task task, int priority){
        post(task, priority, false);
    }

    /**
     * Post a task to the worker thread queue task. If a task is posted that has already been posted
     * the oldest reference is only executed ones.
     * <p>
     * Posting a task on a forcibly closed Worker will have no effect.
     *
     * @param task The task to be executed.
     * @param interruptOnCancel If set to true, canceling the executing task will
     *                          interrupt the worker thread.
     */
    public void post(Task task, boolean interruptOnCancel){
        post(task, 0, interruptOnCancel);
    }

    /**
     * Post a task to the worker thread queue task. If a task is posted that has already been posted
     * the oldest reference is only executed ones.
     * <p>
     * Posting a task on a forcibly closed Worker will have no effect.
     *
     * @param task The task to be executed.
     * @param priority The task specific priority
     * @param interruptOnCancel If set to true, canceling the executing task will
     *                          interrupt the worker thread.
     */
    public void post(Task task, int priority, boolean interruptOnCancel){
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // Resetting these fields lets a previously cancelled or finished task be posted again.
        // Every post uses a new sequence number, even when the task ends up not being added.
        task.mOnMainThread = false;
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        task.mPriority = priority;
        task.mSequence = mSequenceIndex++;

        synchronized (mTaskQueue) {
            // contains uses equals, so a task already waiting is not queued twice and runs only
            // once.
            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }
        }
        // Starts the task at once if the worker is idle; otherwise it waits for the running task's
        // onFinish.
        executeNextTask();
    }

    /**
     * Posts a task to the worker queue and executes its <code>onExecute()</code> and
     * <code>onFinish()</code> methods on the main thread. The methods will still execute in
     * sequential order.
     * <p>
     * This function is useful for tasks which of trivial character that still have to be executed
     * in order and non-concurrently as other tasks.
     *
     * @param task The task to be executed.
     */
    public void postOnMainThread(Task task){
        postOnMainThread(task, 0, false);
    }

    /**
     * Posts a task to the worker queue and executes its <code>onExecute()</code> and
     * <code>onFinish()</code> methods on the main thread. The methods will still execute in
     * sequential order.
     * <p>
     * This function is useful for tasks which of trivial character that still have to be executed
     * in order and non-concurrently as other tasks.
     *
     * @param task The task to be executed.
     * @param priority The task specific priority
     */
    public void postOnMainThread(Task task, int priority){
        postOnMainThread(task, priority, false);
    }

    /**
     * Posts a task to the worker queue and executes its <code>onExecute()</code> and
     * <code>onFinish()</code> methods on the main thread. The methods will still execute in
     * sequential order.
     * <p>
     * This function is useful for tasks which of trivial character that still have to be executed
     * in order and non-concurrently as other tasks.
     *
     * @param task The task to be executed.
     * @param interruptOnCancel If set to true, canceling the executing task will
     *                          interrupt the worker thread.
     */
    public void postOnMainThread(Task task, boolean interruptOnCancel){
        postOnMainThread(task, 0, interruptOnCancel);
    }

    /**
     * Posts a task to the worker queue and executes its <code>onExecute()</code> and
     * <code>onFinish()</code> methods on the main thread. The methods will still execute in
     * sequential order.
     * <p>
     * This function is useful for tasks which of trivial character that still have to be executed
     * in order and non-concurrently as other tasks.
     *
     * @param task The task to be executed.
     * @param priority The task specific priority
     * @param interruptOnCancel If set to true, canceling the executing task will
     *                          interrupt the worker thread.
     */
    public void postOnMainThread(Task task, int priority, boolean interruptOnCancel){
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // With this flag set, executeNextTask posts the run to the main handler, so onExecute also
        // runs on the main thread. It still takes its turn in the same queue.
        task.mOnMainThread = true;
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        task.mPriority = priority;
        task.mSequence = mSequenceIndex++;

        synchronized (mTaskQueue) {
            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }
        }
        executeNextTask();
    }

    /**
     * Cancels the task before execution is complete. If the task is executing and was posted
     * with interruptOnCancel, the worker thread is interrupted.
     *
     * @param task Task to be canceled
     */
    public void cancel(Task task){
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }

        // The flag is set outside the lock. A queued task stays in the queue and is skipped when
        // it reaches the head.
        task.mCanceled = true;
        synchronized (mTaskQueue) {
            // Only the task currently executing is interrupted, and only if it was posted with
            // interruptOnCancel.
            if ((mExecutingTask == task) && task.mInterruptOnCancel) {
                // Interrupt the thread executing the task.
                mBackgroundThread.interrupt();
            }
        }
    }

    /**
     * Cancels tasks with the specified id. For more information about cancel see: <br>
     * {@link #cancel(Task)}.
     *
     * @param taskId Id of the tasks to be canceled.
     */
    public void cancel(Object taskId){
        if (taskId == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }

        synchronized (mTaskQueue) {
            // When the executing task has this id, it is cancelled along with queued tasks with
            // the same id.
            if (mExecutingTask != null && taskId.equals(mExecutingTask.mId)) {
                cancel(mExecutingTask);
            }
            // Queued tasks are only flagged here; they are removed when they reach the head of
            // the queue.
            for (Task task : mTaskQueue) {
                if (taskId.equals(task.mId)) {
                    task.mCanceled = true;
                }
            }
        }
    }

    /**
     * FOR TEST OR DEBUGGING!!
     * <p>
     * Cancels all tasks in the queue and interrupts the currently executing task. For more
     * information about cancel see: <br>
     * {@link #cancel(Task)}.
     * <p>
     * This should usually be used with caution, or in a teardown scenario.
     */
    public void cancelAll(){
        // Cancellation of the running task goes through cancel(Task), so its interruptOnCancel
        // setting is respected.
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }

            for (Task task : mTaskQueue) {
                task.mCanceled = true;
            }
        }
    }

    /**
     * Returns the priority of this worker thread.
     *
     * @return the thread priority of this worker.
     */
    public int getPriority(){
        return mPriority;
    }

    /**
     * Returns the name of this worker thread.
     *
     * @return the name of this worker.
     */
    public String getName(){
        return mWorkerName;
    }

    /**
     * Sets the name of the worker thread.
     *
     * @param name The name of the worker thread.
     */
    public void setName(String name) {
        mWorkerName = name;
        // Renames the live background thread as well as the stored name.
        mBackgroundThread.setName(name);
    }

    /**
     * For test!
     * <p>
     * Returns the number of task waiting for execution.
     * Currently executing task is not counted.
     *
     * @return Number of remaining tasks.
     */
    public int getQueueSize(){
        synchronized (mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * FOR TEST AND DEBUG ONLY.
     * <p>
     * Checks if tasks is still waiting in the queue.
     * <p>
     * Trying to use this to determine when to call cancelAll etc is not a good idea since it is
     * possible that a call to post can take place just as soon as the queue is cleared.
     *
     * @return true if the queue is empty.
     */
    public boolean isQueueEmpty(){
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }


    /**
     * Executes the next task if the worker is not busy or closed. This method also has the
     * responsibility of enforcing close if mClosing is set.
     */
    protected void executeNextTask(){
        synchronized (mTaskQueue) {
            // Only one task executes at a time, and nothing starts once quit has run.
            if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                Task task;
                // Skip canceled tasks.
                do {
                    // Drains cancelled tasks from the head. If the whole queue is cancelled, the
                    // last removed task is cancelled too and nothing starts.
                    task = mTaskQueue.remove();
                } while (task.isCanceled() && !mTaskQueue.isEmpty());

                if (!task.isCanceled()) {
                    // onSetup runs on whichever thread called executeNextTask, while the queue
                    // lock is held.
                    task.onSetup();
                    mExecutingTask = task;
                    if (mExecutingTask.mOnMainThread) {
                        synchronized (mMainThreadHandler) {
                            mMainThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    } else {
                        mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                    }
                }
            }
            // Checked on every call, so a worker marked closing quits as soon as its queue is
            // empty and no task is running.
            if (mClosing && mExecutingTask == null && mTaskQueue.isEmpty()) {
                quit();
            }
        }
    }

    /**
     * Closes the worker's thread looper. After this the worker is invalid and further action on
     * this worker may fail silently or generate exceptions.
     */
    // Should always be called synchronized on mTaskQueue.
    protected void quit(){
        // Safe to re-enter, because the caller usually already holds mTaskQueue.
        synchronized (mTaskQueue) {
            if (!mClosed) {
                // Set before quitting the looper, so executeNextTask stops dispatching work.
                mClosed = true;
                // getLooper returns null if the thread has already died, and then there is no
                // looper to quit.
                Looper looper = mBackgroundThread.getLooper();
                if (looper != null) {
                    // Looper.quit discards messages still pending on the background thread.
                    looper.quit();
                }
            }
        }
    }

    /**
     * A task to be queued and executed by a worker.
     * <br>
     * In this task there are three callbacks.
     * <br>
     * <code>onSetup()</code> is called on the thread scheduling it for execution. <br>
     * <code>onExecute()</code> is executed on the worker thread, and <code>onFinish()</code>
     * is executed afterwards on the main thread.
     */
    public static abstract class Task{
        // Actual priority in the worker thread.
        /* package */ int mPriority;
        // Sequence number of insertion in the worker.
        /* package */ int mSequence;

        /* package */ boolean mOnMainThread;
        /* package */ boolean mCanceled;
        /* package */ boolean mInterruptOnCancel;
        /* package */ final String mName;

        /* package */ Object mId;

        /**
         * Creates a task without a name.
         */
        public Task(){
            this(null);
        }

        /**
         * Creates a task with a specified name, this helps with debugging.
         *
         * @param name The name of the task, for debugging purposes.
         */
        public Task(String name) {
            mName = name;
        }

        /**
         * Sets the id for this task.
         *
         * @param id The id to set to the task with.
         */
        public void setId(Object id){
            mId = id;
        }

        /**
         * Gets the id that was referenced to this task.
         *
         * @return The id for this task.
         */
        public Object getId() {
            return mId;
        }

        /**
         * Returns whether this task has been canceled.
         *
         * @return true if the task now is canceled.
         */
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Called on the caller thread when the task has reached execution state, i.e. a thread is
         * being set up for its execution.
         * <p>
         * If the Worker calling this task has been forcefully closed, this method will not
         * be called at all.
         */
        public void onSetup() { }

        /**
         * Called on the worker thread when it is its turn to execute.
         * <p>
         * When overriding this task, do not forget to allow this code to be
         * interrupted. This should be achieved by checking <code>Thread.interrupted()</code>
         * or e.g. <code>InterruptedException</code>.
         */
        public abstract void onExecute();

        /**
         * Called on the main thread when the onExecute method is finished.
         * <p>
         * Override this method for the code that must be executed after onExecute(), such as
         * delivering its results.
         */
        public void onFinish() { }
    }
}
