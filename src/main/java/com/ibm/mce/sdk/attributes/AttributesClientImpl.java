/*
 * Holds the executor its results are delivered on. The no-argument constructor makes a new
 * single-thread executor for each instance, while the other constructor lets callers supply one.
 */
package com.ibm.mce.sdk.attributes;

import com.ibm.mce.sdk.api.attribute.AttributesClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The AttributesClient; its results are delivered through the given executor.
 */
public class AttributesClientImpl implements AttributesClient
{
    private final Executor executor;

    public AttributesClientImpl()
    {
        this(Executors.newSingleThreadExecutor());
    }

    public AttributesClientImpl(Executor executor)
    {
        this.executor = executor;
    }
}
