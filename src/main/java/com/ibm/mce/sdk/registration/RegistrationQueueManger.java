/*
 * Binds QueueManger to the Provider's registration tasks URI, so calling clearQueue on an instance
 * deletes every queued registration task.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.queue.QueueManger;

/**
 * The queue of registration tasks.
 */
public class RegistrationQueueManger extends QueueManger {

    public RegistrationQueueManger(Context context) {
        super(context, new Provider.ContentUriData(context).getRegistrationTasksContentURI());
    }
}
