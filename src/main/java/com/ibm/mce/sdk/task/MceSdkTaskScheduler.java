/*
 * Queues each task on one static Handler bound to the main looper, so every run happens on the
 * main thread, once, at the delay the task reports when queued. Each post uses the task object
 * itself as its token, which lets cancelQueuedTask drop all pending runs of that task;
 * startOneTimeTask calls it first when replaceQueued is set.
 */
package com.ibm.mce.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ibm.mce.sdk.util.Logger;

/**
 * Runs SDK tasks once, after their delay, on a Handler of the main looper.
 */
public class MceSdkTaskScheduler {

    private static final String TAG = "@Task.@Scheduler";

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * @param replaceQueued remove a run of the same task that is still queued before queueing this one
     */
    public static void startOneTimeTask(final Context context, final MceSdkTask task, final Object data, boolean replaceQueued) {
        if (replaceQueued) {
            cancelQueuedTask(context, task);
        }
        long delay = task.getDelay(context);
        // The task itself is the token that cancelQueuedTask removes its runs by.
        HANDLER.postAtTime(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "Running task " + task.getClass().getName());
                task.run(context, data);
            }
        }, task, SystemClock.uptimeMillis() + delay);
        Logger.d(TAG, "Task " + task.getClass().getName() + " queued to run in " + delay + " ms");
    }

    public static void cancelQueuedTask(Context context, MceSdkTask task) {
        HANDLER.removeCallbacksAndMessages(task);
        Logger.d(TAG, "Queued runs of task " + task.getClass().getName() + " removed");
    }
}
