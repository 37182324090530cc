/* Stand-in for the host framework's DBInterface: an object kept in the relational store, known by
 * its key and carrying its properties. */
package com.adventnet.nms.store;

import java.util.Properties;

public interface DBInterface
{
    String getKey();

    Properties getProperties();

    void setProperties(Properties p);
}
