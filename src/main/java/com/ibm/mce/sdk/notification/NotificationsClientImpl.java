package com.ibm.mce.sdk.notification;

import com.ibm.mce.sdk.api.notification.NotificationsClient;

/**
 * The NotificationsClient that MceSdk shares.
 */
public class NotificationsClientImpl implements NotificationsClient
{
}
