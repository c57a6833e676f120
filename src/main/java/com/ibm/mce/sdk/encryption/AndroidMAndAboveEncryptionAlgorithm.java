package com.ibm.mce.sdk.encryption;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;
import com.ibm.mce.sdk.util.Logger;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts database secrets with an AES/GCM key held in the Android key store.
 */
public class AndroidMAndAboveEncryptionAlgorithm implements EncryptionAlgorithm {

    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor Corp. 2019, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";

    private static final String TAG = "AndroidMAndAboveEncryptionAlgorithm";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String KEYSTORE = "AndroidKeyStore";
    protected static final String KEY_ALIAS = "wcaDbKey";

    /**
     * A single IV is shared by every database. It is loaded once per process, from preferences or
     * newly created and stored.
     */
    private static byte[] fixedIvBytes;

    /**
     * 12 random bytes, the standard GCM nonce length.
     */
    static byte[] getFixedIvBytes() {
        SecureRandom random = new SecureRandom();
        byte[] fixedIv = new byte[12];
        random.nextBytes(fixedIv);
        return fixedIv;
    }

    @Override
    public boolean hasKey(Context context, String databaseName) throws Exception {

        // Besides checking the alias, this loads the IV. encrypt and decrypt need hasKey or
        // generateKey to have run first in the process, or a null IV makes GCMParameterSpec throw.
        verifyFixedIv(context);
        KeyStore keyStore = getKeyStore();
        boolean res = keyStore.containsAlias(getDbKeyAlias(databaseName));
        return res;
    }

    private void verifyFixedIv(Context context) {
        if (fixedIvBytes == null) {
            byte[] fixedIv = EncryptionPreferences.getFixedIv(context);
            if (fixedIv == null) {
                fixedIv = AndroidMAndAboveEncryptionAlgorithm.getFixedIvBytes();
                EncryptionPreferences.setFixedIv(context, fixedIv);
            }
            fixedIvBytes = fixedIv;
        }
    }

    @Override
    public void deleteKey(Context context, String databaseName) throws Exception {

        KeyStore keyStore = getKeyStore();
        keyStore.deleteEntry(getDbKeyAlias(databaseName));
        // Only the key store entry is removed. The IV stays in preferences.
        Logger.d(TAG, "Deleted key and fixed iv: " + keyStore.containsAlias(getDbKeyAlias(databaseName)) + ", " + EncryptionPreferences.getFixedIv(context));
    }

    @Override
    public void generateKey(Context context, String databaseName) throws Exception {

        verifyFixedIv(context);
        KeyStore keyStore = getKeyStore();
        if (!keyStore.containsAlias(getDbKeyAlias(databaseName))) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);

            // Randomized encryption is disabled because the caller supplies the IV; the key store
            // rejects caller IVs otherwise.
            keyGenerator.init(new KeyGenParameterSpec.Builder(getDbKeyAlias(databaseName),
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());

            keyGenerator.generateKey();
        }
    }

    @Override
    public byte[] encrypt(byte[] bytes, String databaseName) throws Exception {

        Cipher inCipher = Cipher.getInstance(AES_MODE);
        // The 128-bit tag adds 16 bytes, so a 32-byte secret encrypts to 48 bytes. decrypt throws
        // if the key, IV or data differ.
        inCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(databaseName), new GCMParameterSpec(128, fixedIvBytes));
        return inCipher.doFinal(bytes);
    }

    @Override
    public byte[] decrypt(byte[] bytes, String databaseName) throws Exception {

        Cipher outCipher = Cipher.getInstance(AES_MODE);
        outCipher.init(Cipher.DECRYPT_MODE, getSecretKey(databaseName), new GCMParameterSpec(128, fixedIvBytes));
        return outCipher.doFinal(bytes);
    }

    protected KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * getKey returns null for a missing alias, and Cipher.init then throws.
     */
    private SecretKey getSecretKey(String databaseName) throws Exception {
        KeyStore keyStore = getKeyStore();
        return (SecretKey) keyStore.getKey(getDbKeyAlias(databaseName), null);
    }

    private String getDbKeyAlias(String databaseName) {
        return KEY_ALIAS + "_" + databaseName;
    }
}
