/*
 * Wraps one private SharedPreferences file in static typed getters and setters that the SDK's
 * settings classes build on. Each call fetches the file anew from the given Context, and each
 * setter writes with commit, so the value is on disk when the call returns. Strings and dates
 * treat null as removal, and dates are stored as longs of epoch milliseconds.
 */
package com.ibm.mce.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The SDK's preferences file. Every part of the SDK but encryption keeps its values here, so
 * clear removes them all.
 */
public class Preferences
{
    /**
     * All callers share this one file name, so their keys must not collide, and clear wipes every
     * one of them.
     */
    private static final String PREFS_NAME = "MCE_SDK_PREFERENCES";

    private Preferences()
    {
    }

    private static SharedPreferences getSharedPref(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return getSharedPref(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value)
    {
        // commit blocks until the write finishes and returns whether it succeeded; that result is
        // dropped here and in the other setters.
        getSharedPref(context).edit().putBoolean(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue)
    {
        return getSharedPref(context).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value)
    {
        getSharedPref(context).edit().putLong(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        return getSharedPref(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value)
    {
        getSharedPref(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        return getSharedPref(context).getString(key, defaultValue);
    }

    /**
     * null removes the entry.
     */
    public static void setString(Context context, String key, String value)
    {
        // Sending null to remove means a later getString returns the caller's default rather than
        // a stored null.
        if (value == null) {
            remove(context, key);
        } else {
            getSharedPref(context).edit().putString(key, value).commit();
        }
    }

    /**
     * Dates are kept as milliseconds; null when absent.
     */
    public static Date getDate(Context context, String key)
    {
        // -1 marks an absent key, so a date stored at exactly -1 ms also reads back as null.
        long time = getSharedPref(context).getLong(key, -1L);
        return time == -1L ? null : new Date(time);
    }

    /**
     * null removes the entry.
     */
    public static void setDate(Context context, String key, Date date)
    {
        if (date == null) {
            remove(context, key);
        } else {
            setLong(context, key, date.getTime());
        }
    }

    public static void remove(Context context, String key)
    {
        getSharedPref(context).edit().remove(key).commit();
    }

    public static void clear(Context context)
    {
        // Removes every key in the file, including those of SdkPreferences and
        // BeaconsAvailabilityTracker.
        getSharedPref(context).edit().clear().commit();
    }
}
