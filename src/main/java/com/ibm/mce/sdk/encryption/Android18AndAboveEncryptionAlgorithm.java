/*
 * Protects database secrets with an RSA key pair kept in the Android key store, under one alias
 * per database. generateKey creates the pair when needed. encrypt uses the public key from the
 * pair's certificate and decrypt uses the private key, so a secret can be recovered only through
 * this key store. Each method loads the key store again through getKeyStore, so nothing is held
 * between calls.
 */
package com.ibm.mce.sdk.encryption;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts database secrets with an RSA key pair held in the Android key store.
 */
public class Android18AndAboveEncryptionAlgorithm implements EncryptionAlgorithm {
    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor Corp. 2019, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";

    protected static final String KEYSTORE = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    protected static final String KEY_ALIAS = "wcaDbKey";

    public boolean hasKey(Context context, String databaseName) throws Exception {

        KeyStore keyStore = getKeyStore();
        return keyStore.containsAlias(getDbKeyAlias(databaseName));
    }

    public void deleteKey(Context context, String databaseName) throws Exception {

        KeyStore keyStore = getKeyStore();
        keyStore.deleteEntry(getDbKeyAlias(databaseName));
    }

    public void generateKey(Context context, String databaseName) throws Exception {

        KeyStore keyStore = getKeyStore();
        // An existing pair is kept, so a second call leaves the first pair, and everything
        // encrypted with it, usable.
        if (!keyStore.containsAlias(getDbKeyAlias(databaseName))) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid from now for 30 years.
            end.add(Calendar.YEAR, 30);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(getDbKeyAlias(databaseName))
                .setSubject(new X500Principal("CN=" + getDbKeyAlias(databaseName)))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

            // Naming the key store provider makes the new pair be stored under the alias, so the
            // result of generateKeyPair is not needed.
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE);
            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();
        }
    }

    public byte[] encrypt(byte[] bytes, String databaseName) throws Exception {

        KeyStore keyStore = getKeyStore();
        // With no entry for the alias, getEntry returns null and the next line throws;
        // EncryptionManager catches and logs this.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
            .getEntry(getDbKeyAlias(databaseName), null);
        Cipher in = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        // RSA with PKCS#1 padding encrypts one block, so the input must be at least 11 bytes
        // shorter than the key size.
        in.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, in);
        cipherOutputStream.write(bytes);
        // Closing the stream runs the final cipher step; the RSA output reaches outputStream only
        // then.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    public byte[] decrypt(byte[] bytes, String databaseName) throws Exception {

        KeyStore keyStore = getKeyStore();
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(getDbKeyAlias(databaseName), null);
        Cipher out = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        out.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(bytes), out);
        // The decrypted length is not known in advance, so bytes are gathered one at a time in a
        // list and copied into an array below.
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] decryptedBytes = new byte[values.size()];
        for (int i = 0; i < decryptedBytes.length; i++) {
            decryptedBytes[i] = values.get(i).byteValue();
        }

        return decryptedBytes;
    }

    protected KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The Android key store must be loaded with a null parameter before any alias can be read.
        keyStore.load(null);
        return keyStore;
    }

    private String getDbKeyAlias(String databaseName) {
        // Example: database "sdk.db" gets alias "wcaDbKey_sdk.db", so deleting one database's pair
        // leaves the others.
        return KEY_ALIAS + "_" + databaseName;
    }
}
