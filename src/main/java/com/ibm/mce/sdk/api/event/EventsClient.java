package com.ibm.mce.sdk.api.event;

/**
 * The SDK's client of this name, as MceSdk hands it out.
 */
public interface EventsClient
{
}
