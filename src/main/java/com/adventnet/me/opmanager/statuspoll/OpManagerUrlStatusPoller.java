/*
 * Passes one object's polled status data to the URL data collector. The constructor waits,
 * retrying every 50 ms, for the collector instance and then for PollAPI. test builds the same
 * tab-separated key as the status poller, skips InetService objects and sends any data it finds to
 * the collector. test returns -1 on every path.
 */
package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.me.opmanager.server.poll.OpManagerUrlDataCollector;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.netwatch.UserTester;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Vector;

public class OpManagerUrlStatusPoller implements UserTester
{
    OpManagerUrlDataCollector coll = null;
    PollAPI papi = null;
    String pollName  = "stat";
    
    public OpManagerUrlStatusPoller()
    {
        while(coll == null)
        {
            coll = OpManagerUrlDataCollector.getInstance();
            try { Thread.sleep(50); } catch(Exception e) {}
        }

        while(papi == null)
        {
            papi = (PollAPI) NmsUtil.getAPI("PollAPI");
            try { Thread.sleep(50); } catch(Exception e) {}
        }
    }

    public int test(ManagedObject managedObject, TopoAPI topoApi)
    {
        String objName = managedObject.getName();
String key = this.pollName+"\t"+objName.trim()+"\t2.2.1.16";
PolledData data = null;

if(managedObject instanceof InetService)
    return -1;

        try
        {
            data = papi.getPolledData(key);
        }
        catch(Exception e)
        {
e.printStackTrace();
            return -1;
        }

        if(data!=null)
        {
            Vector v = new Vector();
            v.addElement(data);                        
coll.collectData(v);
        }

        return -1;
    }                  
    
    /**
     * Drops both references; a later test call fails its lookup inside the try and returns -1
     * without collecting.
     */
    public void releaseResources()
        {
        papi = null;
        coll = null;
    }		
}
