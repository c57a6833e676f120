/*
 * Returns the EncryptionAlgorithm the SDK wraps database secrets with.
 */
package com.ibm.mce.sdk.api.encryption;

/**
 * Chooses the EncryptionAlgorithm for this device. Named in the SDK configuration and created by
 * reflection: it needs a public constructor without arguments.
 */
public interface SdkEncryptionProvider
{
    EncryptionAlgorithm getEncryptionAlgorithm();
}
