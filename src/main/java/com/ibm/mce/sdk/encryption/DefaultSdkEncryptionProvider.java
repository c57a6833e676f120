/*
 * Chooses the algorithm once, in the constructor, by the device's API level, and returns that same
 * instance on every call.
 */
package com.ibm.mce.sdk.encryption;

import android.os.Build;

import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;
import com.ibm.mce.sdk.api.encryption.SdkEncryptionProvider;

/**
 * Picks the encryption algorithm for database secrets by the device's API level.
 */
public class DefaultSdkEncryptionProvider implements SdkEncryptionProvider {

    private final EncryptionAlgorithm encryptionAlgorithm;

    public DefaultSdkEncryptionProvider() {
        // The checks run newest first: API 23 (M) and up, then 18 (JELLY_BEAN_MR2) to 22, then
        // anything older; e.g. API 21 gets Android18AndAboveEncryptionAlgorithm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            encryptionAlgorithm = new AndroidMAndAboveEncryptionAlgorithm();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            encryptionAlgorithm = new Android18AndAboveEncryptionAlgorithm();
        } else {
            encryptionAlgorithm = new BelowAndroid18EncryptionAlgorithm();
        }
    }

    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
}
