/*
 * Declares the queue table named "LocationEventsQueue", which holds location event records.
 */
package com.ibm.mce.sdk.location;

import com.ibm.mce.sdk.queue.QueueTable;

/**
 * The queue of location events, served by the Provider.
 */
public class LocationEventsTasksTable extends QueueTable {

    public LocationEventsTasksTable() {
        super("LocationEventsQueue");
    }
}
