package com.ibm.mce.sdk.api.notification;

/**
 * An action that a notification can carry, registered by name with MceNotificationActionRegistry.
 */
public interface MceNotificationAction {
}
