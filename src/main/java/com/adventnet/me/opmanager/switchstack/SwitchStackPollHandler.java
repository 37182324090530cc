/*
 * Runs switch-stack data collection for SNMP nodes on a fixed-size thread pool, whose size is read
 * from the configuration key "switchstack_poll" with a default of 2. Each request is checked
 * first: nodes with no sysOID, or no switch-stack device type for it, are skipped. Requests are
 * also dropped while 10000 or more tasks are queued. Otherwise a SwitchStackDataCollector is
 * queued, carrying the discovery flag.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class SwitchStackPollHandler
{
    /** ThreadPool Executor for the poll Collector*/
    private static ThreadPoolExecutor pollExecutor = null;
    private static SwitchStackPollHandler handler = null;

    private SwitchStackPollHandler()
    {
        Properties threads = OpmCommonUtil.getInstance().readTheConfFile();
        int pollThreadCount = 2;
        try{
            if(threads.containsKey("switchstack_poll")) {
                // If the stored value is not an Integer, the cast throws and the catch keeps the
                // default of 2.
                pollThreadCount = (Integer) threads.get("switchstack_poll");
            }
        }catch(Exception ex){
            OpManagerLogger.printLog(1,"SwitchStackPoll Error while getting thread count value. Default value 2 is set.");
            pollThreadCount = 2;
        }
        // The static pool is assigned here, so it is built once, together with the single handler.
        pollExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(pollThreadCount);
    }

    public static SwitchStackPollHandler getInstance()
    {
        if (handler == null) {
            synchronized (SwitchStackPollHandler.class) {
                // The second null check runs inside the lock, so threads that raced past the first
                // check build only one handler.
                handler = handler == null ? new SwitchStackPollHandler() : handler;
            }
        }
        return handler;
    }

    public void collectData(ManagedObject mObj, boolean isDiscovery)
    {
    	// The caller must pass an SnmpNode; any other ManagedObject makes this cast throw
    	// ClassCastException.
    	String sysOID = ((SnmpNode)mObj).getSysOID();
    	if(sysOID == null || SwitchStackUtil.getInstance().getDeviceType(sysOID) == null) {
    		return;
    	}
    	// Caps the backlog at 10000 tasks, so a busy pool skips the poll instead of growing its
    	// queue.
    	if(pollExecutor.getQueue().size()>=10000) {
            OpManagerLogger.printLog(4, "SwitchStackPoll:: Stack Poll pending task exceeds 10000 limit so skipping stack poll for "+mObj.getMoID());
            return;
        }
        pollExecutor.submit(new SwitchStackDataCollector(mObj, isDiscovery));
    }
    
    public void shutDown()
    {
        // New tasks are refused after this call, while tasks already queued still run.
        pollExecutor.shutdown();
    }
}
