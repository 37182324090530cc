/*
 * Listens for topology changes and removes InetService objects whose interfaceName matches the
 * name of a deleted OpManagerObject. The constructor blocks until the TopoAPI can be looked up and
 * then registers this listener. After that, update reacts only to "Deleted" events, and every
 * error is logged rather than thrown.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class ServiceObjectCleanup implements TopoActionListener
  {
  private TopoAPI topoAPI = null;

  public ServiceObjectCleanup()
    {
    // The loop checks every 50 ms with no limit. An interrupt during the sleep is caught below,
    // which leaves the listener unregistered and topoAPI null.
    try
      {
      // wait until the TopoAPI is available, then register for topology updates
      while (true)
        {
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if(topoAPI != null)
          {
          topoAPI.register(this);
          break;
          }
        Thread.sleep(50);
        }
      }
    catch (Exception e)
      {
      OpManagerLogger.printErr(2," EXception : ",e);
      }
    
    }

  public void update(TopoNotificationEvent evt)
    {
    // All other update types are ignored. Other kinds of deleted managed objects are skipped by
    // the instanceof check below.
    if (evt.getUpdateType().equals("Deleted"))
      {
      ManagedObject mo = evt.getOldManagedObject();
      try
        {
        if (mo instanceof OpManagerObject)
          {
          OpManagerObject eo = (OpManagerObject) mo;
          String name = eo.getName();
          Properties prop = new Properties();
          prop.setProperty("interfaceName", name);
          // Every InetService whose interfaceName equals the deleted object's name is removed.
          // This uses the topoAPI that was set while the constructor registered the listener.
          topoAPI.deleteObjects("InetService", prop);
          }
        }
      catch (Exception e)
        {
        OpManagerLogger.printErr(2," EXception : ",e);
        }
      }
    }
  }
