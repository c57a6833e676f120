/*
 * Filters log messages by one process-wide minimum level and writes the rest with
 * android.util.Log.println; the level starts at error, so until setLogLevel is called only the e
 * methods print.
 */
package com.ibm.mce.sdk.util;

import android.util.Log;

/**
 * The SDK's log. Messages below the set level are dropped; the rest go to the platform log.
 */
public class Logger
{
    public enum LogLevel
    {
        verbose(Log.VERBOSE),
        debug(Log.DEBUG),
        warn(Log.WARN),
        error(Log.ERROR);

        private final int priority;

        LogLevel(int priority)
        {
            this.priority = priority;
        }
    }

    /**
     * volatile so a level set on one thread is seen by logging calls on others.
     */
    private static volatile LogLevel level = LogLevel.error;

    private Logger()
    {
    }

    public static void setLogLevel(LogLevel logLevel)
    {
        level = logLevel;
    }

    public static void v(String tag, String message)
    {
        log(LogLevel.verbose, tag, message, null);
    }

    public static void d(String tag, String message)
    {
        log(LogLevel.debug, tag, message, null);
    }

    public static void d(String tag, String message, Throwable throwable)
    {
        log(LogLevel.debug, tag, message, throwable);
    }

    public static void w(String tag, String message)
    {
        log(LogLevel.warn, tag, message, null);
    }

    public static void e(String tag, String message)
    {
        log(LogLevel.error, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        log(LogLevel.error, tag, message, throwable);
    }

    private static void log(LogLevel messageLevel, String tag, String message, Throwable throwable)
    {
        // Compares platform priorities: with level debug (3), v (2) is dropped while d (3) and w
        // (5) print.
        if (messageLevel.priority < level.priority) {
            return;
        }
        if (throwable != null) {
            // The stack trace goes after a line break in the same message, so message and trace
            // form one log entry.
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(messageLevel.priority, tag, message);
    }
}
