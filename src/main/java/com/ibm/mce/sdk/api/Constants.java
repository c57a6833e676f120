/*
 * Holds names that the SDK and the host app both use; its one nested class, Feedback, lists the
 * kinds of broadcast the SDK sends to the app.
 */
package com.ibm.mce.sdk.api;

/**
 * Names shared by the SDK and the host app.
 */
public class Constants
{
    private Constants()
    {
    }

    /**
     * Not instantiable; it only groups BroadcastAction.
     */
    public static class Feedback
    {
        private Feedback()
        {
        }

        /**
         * The SDK broadcasts to the host app, named in the intent's FEEDBACK_KEY extra.
         */
        public enum BroadcastAction
        {
            NOTIFICATION,
            SDK_REGISTRATION_EVENT,
            DELIVERY_CHANNEL_REGISTRATION_EVENT,
            SDK_REGISTRATION_CHANGED_EVENT,
            SDK_REGISTRATION_UPDATED_EVENT,
            REGISTRATION_ERROR,
            SESSION_START,
            SESSION_END,
            NOTIFICATION_ACTION_EVENT,
            ATTRIBUTES_OPERATION,
            SEND_EVENTS_EVENT,
            ILLEGAL_NOTIFICATION,
            /**
             * The geofence and iBeacon entry, exit and dwell actions correspond to the
             * LocationType and LocationEventType values that EventBroadcastHandler.onLocationEvent
             * takes.
             */
            GEOFENCE_ENTRY,
            GEOFENCE_EXIT,
            GEOFENCE_DWELL,
            IBEACON_ENTRY,
            IBEACON_EXIT,
            IBEACON_DWELL,
            LOCATION_UPDATE_EVENT,
            ACTION_NOT_REGISTERED,
            ACTION_NOT_YET_REGISTERED,
            INBOX_COUNT_UPDATE_EVENT
        }
    }
}
