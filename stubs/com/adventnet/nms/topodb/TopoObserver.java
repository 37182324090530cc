/* Stand-in for the host framework's TopoObserver: told of each change of the topology database
   (its kind and the object) once registered with TopoAPI.register. */
package com.adventnet.nms.topodb;

import java.rmi.RemoteException;

public interface TopoObserver
{
    void update(String type, String name) throws RemoteException;

    void update(String type, ManagedObject obj) throws RemoteException;
}
