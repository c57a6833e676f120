package com.ibm.mce.sdk.api.attribute;

/**
 * The SDK's client of this name, as MceSdk hands it out.
 */
public interface QueuedAttributesClient
{
}
