package com.ibm.mce.sdk.api.registration;

/**
 * The SDK's client of this name, as MceSdk hands it out.
 */
public interface RegistrationClient
{
}
