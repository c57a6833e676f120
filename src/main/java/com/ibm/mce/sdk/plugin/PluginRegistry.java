/*
 * Process-wide map from name to plugin; every access goes through a static synchronized method
 * because HashMap itself is not thread-safe.
 */
package com.ibm.mce.sdk.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugins registered with the SDK, by name.
 */
public class PluginRegistry {

    private static final Map<String, Plugin> PLUGINS = new HashMap<String, Plugin>();

    private PluginRegistry() {
    }

    /**
     * Registers plugin under name, replacing any plugin registered under it.
     */
    public static synchronized void registerPlugin(String name, Plugin plugin) {
        // The last registration for a name wins.
        PLUGINS.put(name, plugin);
    }

    /**
     * @return the plugin registered under name, or null
     */
    public static synchronized Plugin getRegisteredPlugin(String name) {
        return PLUGINS.get(name);
    }
}
