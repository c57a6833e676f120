/*
 * Converts dates to and from UTC text such as 1970-01-01T00:00:03.000Z, with a US locale so the
 * digits and fields don't depend on the device; toPrintableString is the exception and uses the
 * device's time zone, for logs only.
 */
package com.ibm.mce.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as ISO 8601 text in UTC, as the SDK stores and sends them.
 */
public class Iso8601
{
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Iso8601()
    {
    }

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state and can't be shared
     * between threads.
     */
    private static SimpleDateFormat format(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String toString(Date date)
    {
        return date == null ? null : format(FORMAT).format(date);
    }

    public static Date toDate(String text) throws ParseException
    {
        // The Z is a literal in the pattern, so text with any other offset fails with
        // ParseException.
        return format(FORMAT).parse(text);
    }

    /**
     * For logs: the local time, or "null".
     */
    public static String toPrintableString(Date date)
    {
        if (date == null) {
            return "null";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return format.format(date);
    }
}
