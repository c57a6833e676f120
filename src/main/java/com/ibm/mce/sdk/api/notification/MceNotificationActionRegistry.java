/*
 * Keeps a process-wide map from action name to MceNotificationAction; both methods synchronize on
 * the class, so registering and listing never see the map mid-change.
 */
package com.ibm.mce.sdk.api.notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The notification actions that the app has registered, by name.
 */
public class MceNotificationActionRegistry {

    private static final Map<String, MceNotificationAction> ACTIONS = new HashMap<String, MceNotificationAction>();

    private MceNotificationActionRegistry() {
    }

    /**
     * Registers action under name, replacing any action registered under it.
     */
    public static synchronized void registerNotificationAction(String name, MceNotificationAction action) {
        ACTIONS.put(name, action);
    }

    public static synchronized Collection<MceNotificationAction> getAllActions() {
        // Returns a copy of the actions, so callers may iterate it while others register.
        return new ArrayList<MceNotificationAction>(ACTIONS.values());
    }
}
