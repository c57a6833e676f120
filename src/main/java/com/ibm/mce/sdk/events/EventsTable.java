/*
 * Declares the queue table named "events"; all queue behaviour comes from QueueTable.
 */
package com.ibm.mce.sdk.events;

import com.ibm.mce.sdk.queue.QueueTable;

/**
 * The queue of events waiting to be sent, served by the Provider.
 */
public class EventsTable extends QueueTable {

    public EventsTable() {
        super("events");
    }
}
