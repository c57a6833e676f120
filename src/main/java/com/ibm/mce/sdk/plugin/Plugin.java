package com.ibm.mce.sdk.plugin;

import android.content.Context;

/**
 * A part added to the SDK by name through PluginRegistry, such as "inApp".
 */
public interface Plugin {

    /**
     * Clears the plugin's data when the SDK's data is cleared.
     */
    void clearData(Context context);
}
