/*
 * Turns SDK broadcast intents into calls on an EventBroadcastHandler. handleBroadcast checks the
 * intent action, reads the FEEDBACK_KEY extra as a BroadcastAction name, then pulls data from the
 * bundle extras, parsing JSON payloads into attributes, events, geofences, iBeacons or locations
 * before calling the matching handler method. Intents with any other action go to
 * onNonMceBroadcast. Parse failures are logged and not rethrown, and an outer catch of Throwable
 * stops anything else, handler exceptions included, from reaching the caller.
 * AttributeOperationEvent carries the parsed attribute operation data to the handler.
 */
package com.ibm.mce.sdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.attributes.AttributeJson;
import com.ibm.mce.sdk.beacons.IBeaconsJson;
import com.ibm.mce.sdk.events.EventJson;
import com.ibm.mce.sdk.location.LocationUtil;
import com.ibm.mce.sdk.location.MceLocationJson;
import com.ibm.mce.sdk.notification.NotificationsUtility;
import com.ibm.mce.sdk.registration.DeliveryChannelImpl;
import com.ibm.mce.sdk.util.Logger;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Utility class to assist with extraction of notifications types and invoking the appropriate
 * callbacks.
 *
 */
public class EventBroadcastUtil {

   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n"
         + "5725E28, 5725S01, 5725I03\n"
         + "\u00a9 Copyright IBM Corp. 2015, ${YEAR}.\n"
         + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
         + "restricted by GSA ADP Schedule Contract with IBM Corp.\n" + "\n" + "";

   /**
    * Log tag used by every Logger call in this class.
    */
   private static final String TAG = "EventBroadcastUtil";

   /**
    * Process a notification intent received from the IBM MCE SDK
    */
   public static void handleBroadcast(Context context, Intent intent, EventBroadcastHandler handler) {
      // The catch of Throwable at the end means no exception escapes this method, including a
      // NullPointerException from a missing bundle or key, or anything thrown inside a handler
      // callback; it is only logged.
      try {
         Logger.d(TAG, "broadcast received: notification = " + intent.getAction());
         // A null action makes this equals call throw, so such an intent is logged as a failure
         // and never reaches onNonMceBroadcast.
         if (intent.getAction().equals("com.ibm.mce.sdk.NOTIFIER")) {

            // Parse the broadcast
            String jsonString = intent.getStringExtra("FEEDBACK_KEY");
            // When FEEDBACK_KEY is absent nothing happens: no callback and no log entry.
            if (jsonString != null) {

               // This bundle may be null. Cases that read it would then throw and end in the outer
               // catch; cases that never touch it, such as the registration events and the inbox
               // count update, still work.
               Bundle extras = intent.getBundleExtra("com.ibm.mce.sdk.BUNDLE_EXTRAS");

               try {
                  // The name must match a constant exactly and is case-sensitive: "SESSION_START"
                  // gives SESSION_START, while "session_start" throws IllegalArgumentException,
                  // which the catch below logs as an unknown notification.
                  Constants.Feedback.BroadcastAction broadcastAction = Constants.Feedback.BroadcastAction.valueOf(jsonString);
                  Logger.d(TAG, "broadcast action is: " + broadcastAction);

                  // Shared by the cases that turn EVENT_TIME into a Date.
                  Date date;
                  switch (broadcastAction) {
                     case NOTIFICATION:
                        Logger.d(TAG, "Broadcast receiver received a notification");
                        try {
                           // The details are built from the full bundle first, so the two keys are
                           // removed only afterwards. The removal changes the bundle held by the
                           // intent itself.
                           NotificationDetails details = NotificationsUtility.extractNotificationDetails(
                                 context, extras);
                           // Strip these fields before handing the extras to the handler
                           extras.remove("alert");
                           extras.remove("mce");
                           handler.onMessage(context, details, extras);
                        } catch (JSONException x) {
                           // Only JSONException is handled here; other failures from extraction or
                           // from onMessage go to the outer handlers.
                           Logger.e(TAG, "Failed to parse delivery channel message", x);
                        }
                        break;
                     case SDK_REGISTRATION_EVENT:
                        Logger.d(TAG, "Broadcast receiver received an sdk registration event");
                        handler.onSdkRegistered(context);
                        break;
                     case DELIVERY_CHANNEL_REGISTRATION_EVENT:
                        Logger.d(TAG, "Broadcast receiver received a delivery channel registration event");
                        handler.onDeliveryChannelRegistered(context);
                        break;
                     case SDK_REGISTRATION_CHANGED_EVENT:
                        Logger.d(TAG, "Broadcast receiver received a sdk registration changed event");
                        handler.onSdkRegistrationChanged(context);
                        break;
                     case SDK_REGISTRATION_UPDATED_EVENT:
                        Logger.d(TAG, "Broadcast receiver received a sdk registration updated event");
                        handler.onSdkRegistrationUpdated(context);
                        break;
                     case REGISTRATION_ERROR:
                        Logger.d(TAG, "Broadcast receiver received a registration error");
                        // The error id comes from the intent's own extras, not from the bundle.
                        String errorId = intent.getStringExtra("com.ibm.mce.sdk.ERROR_ID_EXTRA");
                        handler.onC2dmError(context, errorId);
                        break;
                     case SESSION_START:
                        Logger.d(TAG, "Broadcast receiver received a session start event");
                        // EVENT_TIME is taken as milliseconds since the epoch. A missing key reads
                        // as 0, which gives a Date at the start of the epoch rather than an error.
                        date = new Date(extras.getLong("com.ibm.mce.sdk.EVENT_TIME"));
                        handler.onSessionStart(context, date);
                        break;
                     case SESSION_END:
                        Logger.d(TAG, "Broadcast receiver received a session end event");
                        date = new Date(extras.getLong("com.ibm.mce.sdk.EVENT_TIME"));
                        // The length is passed through unchanged, and a missing key gives 0.
                        long sessionLength = extras.getLong("com.ibm.mce.sdk.SESSION_LENGTH");
                        handler.onSessionEnd(context, date, sessionLength);
                        break;
                     case NOTIFICATION_ACTION_EVENT:
                        Logger.d(TAG, "Broadcast receiver received a notification event");
                        date = new Date(extras.getLong("com.ibm.mce.sdk.EVENT_TIME"));
                        // Each of these strings is null when its key is absent, and is passed on
                        // as null.
                        String pushType = extras.getString("com.ibm.mce.sdk.PUSH_TYPE");
                        String actionType = extras.getString("com.ibm.mce.sdk.ACTION_TYPE");
                        String actionValue = extras.getString("com.ibm.mce.sdk.ACTION_VALUE");
                        handler.onNotificationAction(context, date, pushType, actionType, actionValue);
                        break;
                     case ATTRIBUTES_OPERATION:
                        Logger.d(TAG, "Broadcast receiver received a attributes operation event");
                        // OPERATION_TYPE must be an exact Type constant name. An unknown name
                        // throws IllegalArgumentException, and a missing one throws
                        // NullPointerException, which ends in the outer catch.
                        AttributesOperation.Type operationType = AttributesOperation.Type.valueOf(extras.getString("com.ibm.mce.sdk.OPERATION_TYPE"));
                        List<Attribute> attributes;
                        List<String> attributeKeys;
                        // Only updateAttributes and deleteAttributes lead to a callback; any other
                        // Type value produces none.
                        switch (operationType) {
                           case updateAttributes:
                              // Malformed JSON throws JSONException, which the shared catch below
                              // logs.
                              attributes = AttributeJson.fromJSONArray(new JSONArray(extras.getString("com.ibm.mce.sdk.ATTRIBUTES")));
                              // An update event carries the attribute list with null keys. A
                              // delete event carries the key list with null attributes.
                              handler.onAttributesOperation(context, new AttributeOperationEvent(operationType, attributes, null));
                              break;
                           case deleteAttributes:
                              attributeKeys = DeliveryChannelImpl.StringJson.fromJSONArray(new JSONArray(extras.getString("com.ibm.mce.sdk.ATTRIBUTE_KEYS")));
                              handler.onAttributesOperation(context, new AttributeOperationEvent(operationType, null, attributeKeys));
                              break;
                        }
                        break;
                     case SEND_EVENTS_EVENT:
                        Logger.d(TAG, "Broadcast receiver received a send events event");
                        // The EVENTS extra must be a JSON array string. A JSONException here has
                        // no local catch and is logged by the shared handler.
                        handler.onEventsSend(context, EventJson.fromJSONArray(new JSONArray(extras.getString("com.ibm.mce.sdk.EVENTS"))));
                        break;
                     case ILLEGAL_NOTIFICATION:
                        Logger.d(TAG, "Broadcast receiver received an illegal notification event");
                        // Target package and action are read before the removals below, which
                        // delete these keys.
                        String packageName = intent.getStringExtra("com.ibm.mce.sdk.INTENT_PACKAGE");
                        String action = intent.getStringExtra("com.ibm.mce.sdk.INTENT_ACTION");

                        // The SDK bookkeeping extras are removed so that the intent handed on
                        // carries only the restored package, action and bundle extras. The same
                        // intent object that was received is changed in place.
                        intent.removeExtra("com.ibm.mce.sdk.INTENT_PACKAGE");
                        intent.removeExtra("com.ibm.mce.sdk.INTENT_ACTION");
                        intent.removeExtra("FEEDBACK_KEY");
                        intent.removeExtra("com.ibm.mce.sdk.BUNDLE_EXTRAS");

                        intent.setPackage(packageName);
                        intent.setAction(action);
                        intent.putExtras(extras);
                        handler.onIllegalNotification(context, intent);
                        break;
                     // Location payloads that fail to parse are logged and dropped
                     case GEOFENCE_ENTRY:
                        try {
                           // Geofence cases parse the GEOFENCE extra, and iBeacon cases parse
                           // IBEACON. Each case passes its own location type and enter, exit or
                           // dwell value.
                           handler.onLocationEvent(context, MceLocationJson.locationFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.GEOFENCE"))), EventBroadcastHandler.LocationType.geofence, EventBroadcastHandler.LocationEventType.enter);
                        } catch (JSONException x) {
                           // jsonString is the broadcast action name, not the payload, so the log
                           // shows which event failed but not the bad JSON.
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case GEOFENCE_EXIT:
                        try {
                           handler.onLocationEvent(context, MceLocationJson.locationFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.GEOFENCE"))), EventBroadcastHandler.LocationType.geofence, EventBroadcastHandler.LocationEventType.exit);
                        } catch (JSONException x) {
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case GEOFENCE_DWELL:
                        try {
                           handler.onLocationEvent(context, MceLocationJson.locationFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.GEOFENCE"))), EventBroadcastHandler.LocationType.geofence, EventBroadcastHandler.LocationEventType.dwell);
                        } catch (JSONException x) {
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case IBEACON_ENTRY:
                        try {
                           // Same pattern as the geofence cases, but the IBEACON extra is parsed
                           // with the iBeacon parser.
                           handler.onLocationEvent(context, IBeaconsJson.iBeaconFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.IBEACON"))), EventBroadcastHandler.LocationType.ibeacon, EventBroadcastHandler.LocationEventType.enter);
                        } catch (JSONException x) {
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case IBEACON_EXIT:
                        try {
                           handler.onLocationEvent(context, IBeaconsJson.iBeaconFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.IBEACON"))), EventBroadcastHandler.LocationType.ibeacon, EventBroadcastHandler.LocationEventType.exit);
                        } catch (JSONException x) {
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case IBEACON_DWELL:
                        try {
                           handler.onLocationEvent(context, IBeaconsJson.iBeaconFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.IBEACON"))), EventBroadcastHandler.LocationType.ibeacon, EventBroadcastHandler.LocationEventType.dwell);
                        } catch (JSONException x) {
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case LOCATION_UPDATE_EVENT:
                        try {
                           // A missing LOCATION key is not an error: the handler gets a null
                           // location.
                           handler.onLocationUpdate(context, extras.containsKey("com.ibm.mce.sdk.LOCATION") ?
                                 LocationUtil.locationFromJSON(new JSONObject(extras.getString("com.ibm.mce.sdk.LOCATION"))) : null);
                        } catch (JSONException x) {
                           Logger.e(TAG, "Failed to parse json: " + jsonString, x);
                        }
                        break;
                     case ACTION_NOT_REGISTERED:
                        // The action type is null when the key is absent.
                        handler.onActionNotRegistered(context, extras.getString("com.ibm.mce.sdk.ACTION_TYPE"));
                        break;
                     case ACTION_NOT_YET_REGISTERED:
                        handler.onActionNotYetRegistered(context, extras.getString("com.ibm.mce.sdk.ACTION_TYPE"));
                        break;
                     case INBOX_COUNT_UPDATE_EVENT:
                        // No extras are read, so this case works even without a bundle.
                        handler.onInboxCountUpdate(context);
                        break;
                     default:
                        // Reached only for BroadcastAction constants that have no case above.
                        Logger.e(TAG, "Unknown broadcast notification: " + jsonString);
                        break;
                  }

               } catch (IllegalArgumentException x) {
                  // An unknown broadcast action or operation type name
                  Logger.e(TAG, "Unknown broadcast notification: " + jsonString, x);
               } catch (JSONException x) {
                  // Catches JSON failures from cases without their own try, such as attributes and
                  // events.
                  Logger.e(TAG, "Failed to parse json: " + jsonString, x);
               } catch (ParseException x) {
                  Logger.e(TAG, "Failed to parse json: " + jsonString, x);
               }
            }
         } else {
            handler.onNonMceBroadcast(context, intent);
         }
      } catch (Throwable x) {
         // Catching Throwable includes Errors as well as runtime exceptions.
         Logger.e(TAG, "Failed recieve broadcast", x);
      }
   }

   /**
    * {@link AttributesOperation} implementation for creating instances from a broadcast
    */
   private static class AttributeOperationEvent implements AttributesOperation {

      /**
       * Null for delete operations.
       */
      private List<Attribute> attributes;
      /**
       * Null for update operations.
       */
      private List<String> attributeKeys;
      private Type type;

      /**
       * The fields are set once here and never reassigned.
       */
      private AttributeOperationEvent(Type type, List<Attribute> attributes, List<String> attributeKeys) {
         this.attributes = attributes;
         this.attributeKeys = attributeKeys;
         this.type = type;
      }

      @Override
      public List<Attribute> getAttributes() {
         // Returns the list passed to the constructor, which is null for a delete operation.
         return this.attributes;
      }

      @Override
      public List<String> getAttributeKeys() {
         // Returns the list passed to the constructor, which is null for an update operation.
         return this.attributeKeys;
      }

      @Override
      public Type getType() {
         return this.type;
      }

      @Override
      public boolean isChannel() {
         // Returns false for every instance built from a broadcast.
         return false;
      }
   }
}
