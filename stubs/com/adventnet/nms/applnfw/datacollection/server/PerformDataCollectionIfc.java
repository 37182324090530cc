/* Stand-in for the host framework's PerformDataCollectionIfc: runs the commands of a host-resource
   data collection on a host (at once, or scheduled when it supports that) and answers their outputs. */
package com.adventnet.nms.applnfw.datacollection.server;

import java.util.Hashtable;
import java.util.Properties;

public interface PerformDataCollectionIfc
{
    void initialize(Properties props);

    Hashtable doAndGetResult(Properties hostProps, Hashtable commands);

    boolean doesSupportAsync();

    boolean schedulePoll(AbstractAsyncOperDataStore store);

    AbstractAsyncOperDataStore getDataStore();
}
