/* Stand-in for the host framework's CvcMaintainer: keeps the object-list views of connected Java
 * clients up to date. This installation serves only the web client, which reads the lists from the
 * database, so there are no such views to update. */
package com.adventnet.nms.startnms;

import java.util.Properties;

public class CvcMaintainer
{
    /** Tells the client views of the list that the object under key changed; there are none here. */
    public static void update(String listName, String operation, String key, Properties oldProperties, Properties newProperties)
    {
    }
}
