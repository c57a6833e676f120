/*
 * Delivers an EventsClient's results through one executor, either given by the caller or built
 * from a main-thread flag.
 */
package com.ibm.mce.sdk.events;

import com.ibm.mce.sdk.api.event.EventsClient;
import com.ibm.mce.sdk.util.MainThreadExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The EventsClient; its results are delivered through the given executor.
 */
public class EventsClientImpl implements EventsClient
{
    private final Executor executor;

    public EventsClientImpl(Executor executor)
    {
        this.executor = executor;
    }

    /**
     * @param main true delivers results on the main thread
     */
    public EventsClientImpl(boolean main)
    {
        // false builds a new single-thread executor for each instance, so work submitted to it
        // runs in order on one background thread.
        this(main ? new MainThreadExecutor() : Executors.newSingleThreadExecutor());
    }
}
