/*
 * A QueueTable named MCEAttributesQueue, which the Provider serves for attribute operations.
 */
package com.ibm.mce.sdk.attributes;

import com.ibm.mce.sdk.queue.QueueTable;

/**
 * The queue of attribute operations, served by the Provider.
 */
public class AttributesTasksTable extends QueueTable {

    public AttributesTasksTable() {
        super("MCEAttributesQueue");
    }
}
