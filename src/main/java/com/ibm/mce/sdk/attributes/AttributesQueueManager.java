/*
 * Points the generic QueueManger at the attributes task table, whose content URI
 * Provider.ContentUriData builds from the context.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.queue.QueueManger;

/**
 * The queue of attribute operations.
 */
public class AttributesQueueManager extends QueueManger {

    public AttributesQueueManager(Context context) {
        super(context, new Provider.ContentUriData(context).getAttributesTasksContentURI());
    }
}
