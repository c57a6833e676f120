/*
 * Builds one broadcast per SDK event and sends it only to the app's own package.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;

/**
 * Sends the SDK's broadcasts to the host app, where EventBroadcastUtil.handleBroadcast reads them.
 */
public class DeliveryChannel
{
    private DeliveryChannel()
    {
    }

    /**
     * @param bundleExtras  the broadcast's payload
     * @param intentExtras  extras put on the intent itself (error id, illegal notification target)
     */
    public static void broadcastFeedback(Context context, Constants.Feedback.BroadcastAction action, Bundle bundleExtras, Bundle intentExtras)
    {
        Intent intent = new Intent("com.ibm.mce.sdk.NOTIFIER");
        // Restricting the intent to this package keeps other apps from receiving the feedback.
        intent.setPackage(context.getPackageName());
        // The enum name is sent as text, so a receiver can map it back with
        // BroadcastAction.valueOf.
        intent.putExtra("FEEDBACK_KEY", action.name());
        intent.putExtra("com.ibm.mce.sdk.BUNDLE_EXTRAS", bundleExtras);
        // Intent extras are optional; when they are given, they are merged at the top level of the
        // intent, beside FEEDBACK_KEY.
        if (intentExtras != null) {
            intent.putExtras(intentExtras);
        }
        context.sendBroadcast(intent);
    }
}
