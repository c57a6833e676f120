package com.ibm.mce.sdk.api.db;

import android.content.Context;

/**
 * Makes the secret that an encrypted SDK database is keyed with. Named in the SDK configuration
 * and created by reflection: it needs a public constructor without arguments.
 */
public interface SdkDatabaseSecretKeyGenerator
{
    /**
     * May throw any Exception, so callers must handle failure.
     */
    byte[] generateKey(Context context) throws Exception;

    /**
     * The secret as the value of a key or rekey PRAGMA.
     */
    String createPragmaParam(byte[] key);
}
