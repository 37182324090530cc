/*
 * Keeps the event log polling schedule of Windows devices in step with their managed state. The
 * singleton registers itself for topology updates when it is created. It acts only on "Manage
 * Update" notices for OpManagerObject instances whose type contains "win" in any case. Managing an
 * active device resets its last polled time, makes it due one polling period from now in the
 * runnable table and reactivates the scheduler, while unmanaging the device removes it from that
 * table.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObserver;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;
import java.util.Properties;

public class EventLogTopoObserver implements TopoObserver
{
  private static EventLogTopoObserver handle = null;

  private EventLogTopoObserver()
  {
      NmsWrapperUtil.registerWithTopoAPI(this);
  }

  public static synchronized EventLogTopoObserver getInstance()
  {
      if (handle == null)
          handle = new EventLogTopoObserver();
      return handle;
  }

  public void update(String type, String name) throws RemoteException
  {
      // Updates that carry only a name are ignored.
      return;
  }

  @Override
  public void update(String updateType, ManagedObject object) throws RemoteException
  {
      if (updateType.equals("Manage Update") && object instanceof OpManagerObject && ((object.getType().toLowerCase()).indexOf("win")!=-1))
      {
          if (object.getManaged())
          {
              Properties deviceDetails = EventLogDBUtil.getInstance().getDeviceDetails(object.getName());
              // Devices without event log details, or not marked active, are left unscheduled.
              if (deviceDetails != null && deviceDetails.getProperty("active").equals("true"))
              {
                  EventLogDBUtil.getInstance().updateLastPolledTime(object.getName(),System.currentTimeMillis());
                  if (EventLogDBUtil.getInstance().isInRunnable(object.getName()))
                  {
                      // The next run is now plus period seconds, so a period of 300 gives now plus
                      // 300,000 ms; an existing entry is updated rather than added a second time.
                      EventLogDBUtil.getInstance().updateInRunnable(object.getName(),(System.currentTimeMillis()+(Integer.parseInt(deviceDetails.getProperty("period"))*1000)));
                  }
                  else
                  {
                      EventLogDBUtil.getInstance().addIntoRunnable(object.getName(),(System.currentTimeMillis()+(Integer.parseInt(deviceDetails.getProperty("period"))*1000)));
                  }
                  try
                  {
                      // getInstance also creates and starts the scheduler if it does not exist
                      // yet.
                      EventLogScheduler.getInstance().setActive(true);
                  }
                  catch(BadInitializeException bie)
                  {
                      bie.printStackTrace();
                  }
              }
          }
          else
          {
              EventLogDBUtil.getInstance().deleteFromRunnable(object.getName());
          }
      }
  }


}
