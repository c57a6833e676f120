/*
 * Turns a secret into bytes of the same length by shifting each byte by its index modulo 127, with
 * no key, so every database gives the same output for the same secret. The key methods do nothing,
 * and hasKey always reports a key, so callers never try to create one.
 */
package com.ibm.mce.sdk.encryption;

import android.content.Context;

import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;

/**
 * Byte shifting obfuscation used where no key store is available.
 */
public class BelowAndroid18EncryptionAlgorithm implements EncryptionAlgorithm {

    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor Corp. 2019, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";

    public boolean hasKey(Context context, String databaseName) throws Exception {
        return true;
    }

    public void deleteKey(Context context, String databaseName) throws Exception {

    }

    public void generateKey(Context context, String databaseName) throws Exception {

    }

    /**
     * The shift depends on position and repeats every 127 bytes; for example, byte 127 is shifted
     * by 0.
     */
    public byte[] encrypt(byte[] bytes, String databaseName) throws Exception {
        byte[] newBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            newBytes[i] = encrypt(bytes[i], i);
        }
        return newBytes;
    }

    public byte[] decrypt(byte[] bytes, String databaseName) throws Exception {
        byte[] newBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Bytes must be decoded at the same indices they were encoded at, so a secret that is
            // cut or offset decodes to different values.
            newBytes[i] = decrypt(bytes[i], i);
        }

        return newBytes;
    }

    /**
     * Adds index % 127 to the byte, and sums above 127 drop by 256. Example: 100 at index 100
     * gives 200, stored as -56.
     */
    private byte encrypt(byte b, int index) {
        int p = b + (index % 127);
        if (Byte.MAX_VALUE < p) {
            p -= 128;
            p -= Byte.MAX_VALUE + 1;
        }
        return (byte) p;
    }

    /**
     * Reverses encrypt. Differences below -128 wrap back to the top. Example: -56 at index 100
     * gives -156, then 128 - (100 - 72) = 100.
     */
    private byte decrypt(byte b, int index) {
        int p = (index % 127);
        int q = b - p;
        // This adds 256 to q, which undoes the 256 subtracted in encrypt.
        if (Byte.MIN_VALUE > q) {
            q = Byte.MAX_VALUE + 1 - (p - (b - Byte.MIN_VALUE));
        }

        return (byte) q;
    }
}
