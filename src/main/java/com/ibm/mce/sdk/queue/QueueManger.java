/*
 * Base class for one SDK queue: a subclass passes the content URI of its table, and clearQueue
 * deletes all its rows through the ContentResolver. The last clear time is a single static
 * preference shared by all queues and is not tied to any instance.
 */
package com.ibm.mce.sdk.queue;

import android.content.Context;
import android.net.Uri;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

/**
 * A queue table of the SDK, reached through the Provider at its content URI.
 */
public class QueueManger {

    private static final String TAG = "@Queue.@Manager";
    private static final String LAST_CLEAR_TIME = "lastClearTime";

    protected final Context context;
    protected final Uri contentUri;

    protected QueueManger(Context context, Uri contentUri) {
        this.context = context;
        this.contentUri = contentUri;
    }

    /**
     * Deletes every row of the queue.
     */
    public void clearQueue() {
        // A null selection and null arguments match every row; the count returned by the Provider
        // is only logged.
        int count = context.getContentResolver().delete(contentUri, null, null);
        Logger.d(TAG, "Cleared " + count + " rows from " + contentUri);
    }

    /**
     * @param time when the SDK's data was last cleared, in milliseconds
     */
    public static void setLastClearTime(Context context, long time) {
        Preferences.setLong(context, LAST_CLEAR_TIME, time);
    }

    /**
     * @return when the SDK's data was last cleared, in milliseconds; 0 when never
     */
    public static long getLastClearTime(Context context) {
        return Preferences.getLong(context, LAST_CLEAR_TIME, 0L);
    }
}
