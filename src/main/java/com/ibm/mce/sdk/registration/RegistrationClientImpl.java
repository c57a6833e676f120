/*
 * Implements RegistrationClient and exposes a persisted stopped flag through static methods, so
 * code can read or set it with only a Context.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.registration.RegistrationClient;

import java.util.concurrent.Executor;

/**
 * The RegistrationClient, and the flag that marks the SDK as stopped.
 */
public class RegistrationClientImpl implements RegistrationClient
{
    private static final String SDK_STOPPED = "sdkStopped";

    private final Executor executor;

    public RegistrationClientImpl(Executor executor)
    {
        this.executor = executor;
    }

    public static boolean isSdkStopped(Context context)
    {
        // False by default, so an SDK with nothing stored is treated as running.
        return Preferences.getBoolean(context, SDK_STOPPED, false);
    }

    public static void setSdkStopped(Context context, boolean stopped)
    {
        Preferences.setBoolean(context, SDK_STOPPED, stopped);
    }
}
