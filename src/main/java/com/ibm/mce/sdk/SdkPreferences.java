/*
 * Names the keys of the SDK's own settings and reads and writes them through Preferences, so they
 * share its file and are wiped by Preferences.clear. MceApplication.init writes the session, URL,
 * app key and database settings on every start. The resume and pause times and the activated flag
 * are plain read and write pairs for session tracking. Each getter supplies its own default for a
 * key that is absent.
 */
package com.ibm.mce.sdk;

import android.content.Context;

import java.util.Date;

/**
 * The SDK's own settings and session tracking times, written by MceApplication.init. Before init
 * session tracking reads as off.
 */
public class SdkPreferences
{
    /**
     * These strings are the stored key names; renaming one leaves values already written under the
     * old name unread.
     */
    private static final String SESSIONS_ENABLED = "sessionsEnabled";
    private static final String SESSION_DURATION = "sessionDuration";
    private static final String SESSION_SERVICE_ENABLED = "sessionServiceEnabled";
    private static final String SESSION_SERVICE_ACTIVATED = "sessionServiceActivated";
    private static final String LAST_RESUME_TIME = "lastResumeTime";
    private static final String LAST_PAUSE_TIME = "lastPauseTime";
    private static final String DATABASE_IMPL = "databaseImpl";
    private static final String BASE_URL = "baseUrl";
    private static final String APP_KEY = "appKey";

    private SdkPreferences()
    {
    }

    public static boolean isSessionTrackingEnabled(Context context)
    {
        return Preferences.getBoolean(context, SESSIONS_ENABLED, false);
    }

    public static void setSessionTrackingEnabled(Context context, boolean enabled)
    {
        Preferences.setBoolean(context, SESSIONS_ENABLED, enabled);
    }

    /**
     * The session timeout in milliseconds.
     */
    public static long getSessionDuration(Context context)
    {
        // 0 when init has never stored a timeout.
        return Preferences.getLong(context, SESSION_DURATION, 0L);
    }

    public static void setSessionDuration(Context context, long duration)
    {
        Preferences.setLong(context, SESSION_DURATION, duration);
    }

    public static boolean isSessionServiceEnabled(Context context)
    {
        // Defaults to true, and no setter in this class writes this key, so it reads true unless
        // another class stores it.
        return Preferences.getBoolean(context, SESSION_SERVICE_ENABLED, true);
    }

    public static boolean isSessionServiceActivated(Context context)
    {
        // false until setSessionServiceActivated first stores a value.
        return Preferences.getBoolean(context, SESSION_SERVICE_ACTIVATED, false);
    }

    public static void setSessionServiceActivated(Context context, boolean activated)
    {
        Preferences.setBoolean(context, SESSION_SERVICE_ACTIVATED, activated);
    }

    public static Date getLastResumeTime(Context context)
    {
        // null until a resume time is set, or after it is set to null, which removes the key.
        return Preferences.getDate(context, LAST_RESUME_TIME);
    }

    public static void setLastResumeTime(Context context, Date time)
    {
        Preferences.setDate(context, LAST_RESUME_TIME, time);
    }

    public static Date getLastPauseTime(Context context)
    {
        return Preferences.getDate(context, LAST_PAUSE_TIME);
    }

    public static void setLastPauseTime(Context context, Date time)
    {
        Preferences.setDate(context, LAST_PAUSE_TIME, time);
    }

    public static String getDatabaseImpl(Context context)
    {
        // The class name of the SdkDatabaseImpl to create; null when unset, and setting null
        // removes it.
        return Preferences.getString(context, DATABASE_IMPL, null);
    }

    public static void setDatabaseImpl(Context context, String className)
    {
        Preferences.setString(context, DATABASE_IMPL, className);
    }

    public static String getBaseUrl(Context context)
    {
        return Preferences.getString(context, BASE_URL, null);
    }

    public static void setBaseUrl(Context context, String baseUrl)
    {
        Preferences.setString(context, BASE_URL, baseUrl);
    }

    public static String getAppKey(Context context)
    {
        return Preferences.getString(context, APP_KEY, null);
    }

    public static void setAppKey(Context context, String appKey)
    {
        Preferences.setString(context, APP_KEY, appKey);
    }
}
