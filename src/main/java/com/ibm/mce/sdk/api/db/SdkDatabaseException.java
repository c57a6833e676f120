/*
 * Unchecked, so database failures pass up without throws clauses; the two-argument form keeps the
 * underlying cause.
 */
package com.ibm.mce.sdk.api.db;

/**
 * Thrown when an SDK database can't be opened or written.
 */
public class SdkDatabaseException extends RuntimeException
{
    public SdkDatabaseException(String message)
    {
        super(message);
    }

    public SdkDatabaseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
