package com.ibm.mce.sdk.db;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabaseSecretKeyGenerator;

import java.security.SecureRandom;

/**
 * The default database secret: 32 random bytes, handed to SQLite as a raw key.
 */
public class DefaultSdkDatabaseSecretKeyGenerator implements SdkDatabaseSecretKeyGenerator
{
    private static final int KEY_LENGTH = 32;

    @Override
    public byte[] generateKey(Context context)
    {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * The key as a quoted blob literal, e.g. "x'0a1b…'", which PRAGMA key and rekey take as the
     * raw key.
     */
    @Override
    public String createPragmaParam(byte[] key)
    {
        StringBuilder param = new StringBuilder("\"x'");
        for (byte b : key) {
            // b & 0xff makes the byte unsigned, so -1 prints as ff rather than a sign-extended
            // value; each byte gives two hex digits, 64 in all.
            param.append(String.format("%02x", b & 0xff));
        }
        // Closes the quote and double quote, e.g. "x'00ff'" for the bytes 0 and -1.
        return param.append("'\"").toString();
    }
}
