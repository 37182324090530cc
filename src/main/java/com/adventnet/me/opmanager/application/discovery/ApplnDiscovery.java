/*
 * Decides, for a device reported by discovery, whether to probe it for services, and if so runs
 * one ServiceDiscovery task per configured discovery service on a fixed pool of five threads.
 * Agent-marked and automatically discovered devices are skipped, and only the Added and
 * SpeedyDiscovery_Added event types start probing. The method returns once the tasks are
 * submitted, without waiting for them to finish.
 */
package com.adventnet.me.opmanager.application.discovery;

import com.adventnet.me.opmanager.server.service.ServiceObject;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.TopoObject;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ApplnDiscovery {
    
    private static ApplnDiscovery handle = null;
    
    private final int no_threads = 5;
    
    private ApplnDiscovery(){
    }

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static ApplnDiscovery getInstance(){
        if (handle == null) {
            handle = new ApplnDiscovery();
        }
        return handle;
    }
    
    public void performApplnDiscovery(String type, TopoObject obj){
        OpManagerLogger.printLog(4,"Discovering Services for ... " + obj.getName());
        // The agent flag is read through removeUserProperty, and only a returned value equal to
        // yes, ignoring case, skips discovery.
        if(obj.getUserProperty("isAgentDevice")!=null && obj.removeUserProperty("isAgentDevice").equalsIgnoreCase("yes")){
        	DiscoveryAPI.println("Agent Based Monitoring Discovery--> Skipping Service Monitor discovery for device :: "+obj.getName());
        	return;
        }
        Properties props=obj.getProperties();
        // A missing DEVICE_AUTO_DISCOVERED property defaults to no, so only an explicit yes skips
        // the device.
        if(props!=null&&props.getProperty("DEVICE_AUTO_DISCOVERED","no").equalsIgnoreCase("yes")){
            DiscoveryAPI.println("Automatic Discovery--> Skipping Service Monitor discovery for device :: "+obj.getName());
            return;
        }
        if(type.equals("Added")|| type.equals("SpeedyDiscovery_Added"))
        {
          Vector services = ServicesUtil.getInstance().getDiscoveryServices();
          // A new pool of no_threads (5) threads is made on every call and is shut down once all tasks are submitted.
          ExecutorService executor = Executors.newFixedThreadPool(no_threads);
          Iterator<ServiceObject> itr = services.iterator();
          while(itr.hasNext())
          {
            Runnable worker = new ServiceDiscovery(obj,itr.next());
              try
              {
                      executor.execute(worker); 
              }
              catch(RejectedExecutionException reex)
              {
                      // A rejected task is logged, and the loop goes on with the remaining
                      // services.
                      reex.printStackTrace();
              }
            }
          executor.shutdown();
          }
    }       
}
