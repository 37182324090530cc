/* Stand-in for the host framework's InternalUtil: the host's internal properties, kept as system properties. */
package com.adventnet.nms.util;

public class InternalUtil
{
    public static void setInternalProperty(String name, String value)
    {
        if (value == null)
        {
            System.clearProperty(name);
        }
        else
        {
            System.setProperty(name, value);
        }
    }
}
