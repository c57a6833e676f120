/*
 * Manages one key for each database, named by databaseName, and encrypts or decrypts bytes with
 * it; hasKey, generateKey and deleteKey govern that key's life.
 */
package com.ibm.mce.sdk.api.encryption;

import android.content.Context;

/**
 * Wraps a database secret with a key of its own, one key a database.
 */
public interface EncryptionAlgorithm
{
    boolean hasKey(Context context, String databaseName) throws Exception;

    void deleteKey(Context context, String databaseName) throws Exception;

    void generateKey(Context context, String databaseName) throws Exception;

    /**
     * encrypt and decrypt take the same databaseName, so decrypting needs the key that did the
     * encrypting.
     */
    byte[] encrypt(byte[] bytes, String databaseName) throws Exception;

    byte[] decrypt(byte[] bytes, String databaseName) throws Exception;
}
