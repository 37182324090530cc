/*
 * Topology observer that passes the managed state and name of OpManager and URL monitor objects to
 * RecurringDBUtil.updateStatus when a "Manage Update" event arrives. getInstance builds a new
 * observer on each call, and each one registers itself with the topology API. Updates that carry
 * only a name are ignored.
 */
package com.me.opmanager.server.recurring;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObserver;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;

public class RecurringTopoObserver implements TopoObserver
{
   private RecurringTopoObserver()
   {
      NmsWrapperUtil.registerWithTopoAPI(this);
   }

   public static RecurringTopoObserver getInstance()
   {
      return new RecurringTopoObserver();
   }

   public void update(String type, String name) throws RemoteException
   {}

   public void update(String type, ManagedObject mo) throws RemoteException
   {
      if(type.equals("Manage Update"))
      {
         if(mo instanceof OpManagerObject || mo instanceof UrlObject)
         {
            RecurringDBUtil.getInstance().updateStatus(mo.getManaged(), mo.getName());
         }
      }
   }
}
