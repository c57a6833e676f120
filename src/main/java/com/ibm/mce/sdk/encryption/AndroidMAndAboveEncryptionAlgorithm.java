package com.ibm.mce.sdk.encryption;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;
import com.ibm.mce.sdk.util.Logger;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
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
     * The IV that every database's secret was encrypted with before each encryption had an IV of
     * its own. It is loaded once per process, from preferences or newly created and stored, and
     * decrypts the secrets stored then.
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

        // Besides checking the alias, this loads the fixed IV. Decrypting a secret stored with it
        // needs hasKey or generateKey to have run first in the process, or a null IV makes
        // GCMParameterSpec throw.
        verifyFixedIv(context);
        KeyStore keyStore = getKeyStore();
        return keyStore.containsAlias(getDbKeyAlias(databaseName));
    }

    private void verifyFixedIv(Context context) {
        if (fixedIvBytes == null) {
            byte[] fixedIv = EncryptionPreferences.getFixedIv(context);
            if (fixedIv == null) {
                fixedIv = getFixedIvBytes();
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
        // Each encryption takes a new random IV, which leads the output. The 128-bit tag adds 16
        // bytes, so a 32-byte secret encrypts to 12 + 48 bytes. decrypt throws if the key, IV or
        // data differ.
        byte[] iv = getFixedIvBytes();
        inCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(databaseName), new GCMParameterSpec(128, iv));
        byte[] encrypted = inCipher.doFinal(bytes);
        byte[] ivAndEncrypted = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
        return ivAndEncrypted;
    }

    @Override
    public byte[] decrypt(byte[] bytes, String databaseName) throws Exception {

        Cipher outCipher = Cipher.getInstance(AES_MODE);
        try {
            outCipher.init(Cipher.DECRYPT_MODE, getSecretKey(databaseName), new GCMParameterSpec(128, bytes, 0, 12));
            return outCipher.doFinal(bytes, 12, bytes.length - 12);
        } catch (AEADBadTagException e) {
            // A secret stored before each encryption had its own IV was encrypted with the fixed IV
            outCipher.init(Cipher.DECRYPT_MODE, getSecretKey(databaseName), new GCMParameterSpec(128, fixedIvBytes));
            return outCipher.doFinal(bytes);
        }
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
