/*
 * Holds one event as immutable fields: type, name, timestamp and its list of attributes. The list
 * and Date are kept as given and not copied, so changes the caller makes to them show through the
 * getters.
 */
package com.ibm.mce.sdk.api.event;

import com.ibm.mce.sdk.api.attribute.Attribute;

import java.util.Date;
import java.util.List;

/**
 * An event the SDK sends: its type, name, time and attributes.
 */
public class Event
{
    private final String type;
    private final String name;
    private final Date timestamp;
    private final List<Attribute> attributes;

    public Event(String type, String name, Date timestamp, List<Attribute> attributes)
    {
        this.type = type;
        this.name = name;
        this.timestamp = timestamp;
        this.attributes = attributes;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public List<Attribute> getAttributes()
    {
        return attributes;
    }
}
