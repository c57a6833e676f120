/*
 * Describes an update or delete of user attributes: the attributes, their keys, which of the two
 * kinds it is and whether it is a channel operation.
 */
package com.ibm.mce.sdk.api.attribute;

import java.util.List;

/**
 * An update or delete of user attributes, as the host app is told of it.
 */
public interface AttributesOperation
{
    enum Type
    {
        updateAttributes,
        deleteAttributes
    }

    List<Attribute> getAttributes();

    List<String> getAttributeKeys();

    Type getType();

    boolean isChannel();
}
