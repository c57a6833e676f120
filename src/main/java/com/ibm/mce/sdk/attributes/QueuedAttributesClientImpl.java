package com.ibm.mce.sdk.attributes;

import com.ibm.mce.sdk.api.attribute.QueuedAttributesClient;

/**
 * The QueuedAttributesClient that MceSdk shares.
 */
public class QueuedAttributesClientImpl implements QueuedAttributesClient
{
}
