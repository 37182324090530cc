/* Stand-in for the host framework's SeverityNode: one severity with its attributes (NAME, VALUE). */
package com.adventnet.nms.severity;

import java.util.Properties;

public class SeverityNode
{
    private final Properties attributes = new Properties();

    SeverityNode(String name, int value)
    {
        attributes.setProperty("NAME", name);
        attributes.setProperty("VALUE", String.valueOf(value));
    }

    String getName()
    {
        return attributes.getProperty("NAME");
    }

    /** The attribute's value, or null for one the severity does not have. */
    public Object getAttribute(String name)
    {
        return name == null ? null : attributes.getProperty(name);
    }
}
