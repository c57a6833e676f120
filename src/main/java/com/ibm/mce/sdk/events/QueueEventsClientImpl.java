package com.ibm.mce.sdk.events;

import com.ibm.mce.sdk.api.event.QueueEventsClient;

/**
 * The QueueEventsClient that MceSdk shares.
 */
public class QueueEventsClientImpl implements QueueEventsClient
{
}
