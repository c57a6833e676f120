/*
 * Holds one user attribute as an immutable key, type and value; the type string tells a reader
 * which class the value is, e.g. "number" means a Double and "date" a Date.
 */
package com.ibm.mce.sdk.api.attribute;

/**
 * A user attribute: its key, its type ("string", "number", "boolean" or "date") and its value
 * (a String, Double, Boolean or Date).
 */
public class Attribute
{
    private final String key;
    private final String type;
    private final Object value;

    public Attribute(String key, String type, Object value)
    {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }
}
