/*
 * Static notification helpers: one records in the SDK preferences whether the OS lets the app post
 * notifications, and the other turns a notification's string extras into NotificationDetails.
 */
package com.ibm.mce.sdk.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.notification.NotificationDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification helpers of the SDK.
 */
public class NotificationsUtility
{
    private static final String OS_NOTIFICATIONS_ENABLED = "osNotificationsEnabled";

    /**
     * No instances; only the static methods are used.
     */
    private NotificationsUtility()
    {
    }

    /**
     * Reads whether the OS lets the app show notifications and stores it.
     */
    public static void checkOsNotificationsStatus(Context context)
    {
        boolean enabled = true;
        // areNotificationsEnabled exists from Android 7.0 (API 24); on older versions the flag
        // stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            enabled = notificationManager.areNotificationsEnabled();
        }
        // Written on every call, so the stored flag reflects the latest check.
        Preferences.setBoolean(context, OS_NOTIFICATIONS_ENABLED, enabled);
    }

    /**
     * Parses the notification's "alert" and, when present, "mce" JSON extras.
     */
    public static NotificationDetails extractNotificationDetails(Context context, Bundle extras) throws JSONException
    {
        JSONObject alert = new JSONObject(extras.getString("alert"));
        // mce is optional and is null when the extra is absent; malformed JSON in either extra
        // throws JSONException.
        JSONObject mce = extras.containsKey("mce") ? new JSONObject(extras.getString("mce")) : null;
        return new NotificationDetails(alert, mce);
    }
}
