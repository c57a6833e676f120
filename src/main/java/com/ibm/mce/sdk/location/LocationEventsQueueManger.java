/*
 * Points the shared queue logic of QueueManger at the location events content URI, the table that
 * LocationEventsIntentService fills.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.queue.QueueManger;

/**
 * The queue of location events.
 */
public class LocationEventsQueueManger extends QueueManger {

    public LocationEventsQueueManger(Context context) {
        super(context, new Provider.ContentUriData(context).getLocationEventsContentURI());
    }
}
