/*
 * A notification action with stored data of its own, which clearData removes for the given
 * Context.
 */
package com.ibm.mce.sdk.api.notification;

import android.content.Context;

/**
 * A notification action that keeps data of its own, cleared when the SDK's data is cleared.
 */
public interface DataMceNotificationAction extends MceNotificationAction {

    void clearData(Context context);
}
