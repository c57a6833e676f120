package com.ibm.mce.sdk.api.notification;

/**
 * The SDK's client of this name, as MceSdk hands it out.
 */
public interface NotificationsClient
{
}
