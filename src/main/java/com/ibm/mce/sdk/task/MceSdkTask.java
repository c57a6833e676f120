/*
 * Contract for one-shot SDK work: the scheduler asks for a delay once, then calls run on the main
 * thread.
 */
package com.ibm.mce.sdk.task;

import android.content.Context;

/**
 * A piece of SDK work that MceSdkTaskScheduler runs once, after the task's delay.
 */
public interface MceSdkTask {

    /**
     * How long after being started the task runs, in milliseconds.
     */
    long getDelay(Context context);

    void run(Context context, Object data);
}
