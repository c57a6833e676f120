/*
 * Pairs a notification's alert JSON with its SDK payload JSON, both stored as given.
 */
package com.ibm.mce.sdk.api.notification;

import org.json.JSONObject;

/**
 * A notification as the SDK received it: its alert and its SDK payload.
 */
public class NotificationDetails
{
    private final JSONObject alert;
    private final JSONObject mce;

    /**
     * mce may be null, as getMce notes; alert is stored without a check.
     */
    public NotificationDetails(JSONObject alert, JSONObject mce)
    {
        this.alert = alert;
        this.mce = mce;
    }

    public JSONObject getAlert()
    {
        return alert;
    }

    /**
     * null when the notification carried no SDK payload.
     */
    public JSONObject getMce()
    {
        return mce;
    }
}
