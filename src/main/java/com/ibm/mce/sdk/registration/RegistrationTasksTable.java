/*
 * Fixes the QueueTable name to RegistrationQueue, the table the Provider serves for registration
 * tasks.
 */
package com.ibm.mce.sdk.registration;

import com.ibm.mce.sdk.queue.QueueTable;

/**
 * The queue of registration tasks, served by the Provider.
 */
public class RegistrationTasksTable extends QueueTable {

    public RegistrationTasksTable() {
        super("RegistrationQueue");
    }
}
