/* Stand-in for the host framework's AbstractAsyncOperDataStore: what an asynchronous host-resource
   data collection needs to run later (the agent, the time, the polls by category, the commands and
   their outputs); running it executes the commands and saves the result. */
package com.adventnet.nms.applnfw.datacollection.server;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public abstract class AbstractAsyncOperDataStore implements Runnable
{
    public String agent;
    public long dcTime;
    public Properties catVsPDs;
    public Properties catIdVsCmd;
    public Properties hostProps;
    public Vector polledDataList;
    public Hashtable cmdVsOutputVec;

    public abstract void executeAndSaveResult(Properties hostProps, Hashtable listOfCmds);

    public void run()
    {
        executeAndSaveResult(hostProps, cmdVsOutputVec);
    }
}
