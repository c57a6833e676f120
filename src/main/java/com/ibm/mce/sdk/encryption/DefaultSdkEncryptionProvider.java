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
        if (Build.VERSION.SDK_INT >= 23) {
            encryptionAlgorithm = new AndroidMAndAboveEncryptionAlgorithm();
        } else if (Build.VERSION.SDK_INT >= 18) {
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
