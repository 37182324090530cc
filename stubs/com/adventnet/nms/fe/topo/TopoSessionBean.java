/* Stand-in for the host framework's TopoSessionBean: a user's operations on the topology, handed on to TopoAPI. */
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.topodb.TopoAPI;

import java.rmi.RemoteException;

public class TopoSessionBean
{
    private final TopoAPI api;

    TopoSessionBean(TopoAPI api)
    {
        this.api = api;
    }

    /** Deletes the object and the elements under it; false when it could not be deleted. */
    public boolean deleteObjectAndSubElements(String userName, String objectName) throws RemoteException
    {
        try {
            return api.deleteObjectAndSubElements(objectName);
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Deleting " + objectName + " failed", e);
        }
    }
}
