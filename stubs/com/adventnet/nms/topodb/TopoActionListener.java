/* Stand-in for the host framework's TopoActionListener: told of each change of the topology
   database once registered with TopoAPI.register. */
package com.adventnet.nms.topodb;

import java.rmi.RemoteException;

public interface TopoActionListener
{
    void update(TopoNotificationEvent event) throws RemoteException;
}
