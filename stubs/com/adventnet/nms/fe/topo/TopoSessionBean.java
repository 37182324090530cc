/* Stand-in for the host framework's TopoSessionBean: a user's operations on the topology, handed on to TopoAPI. */
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.topodb.TopoAPI;

public class TopoSessionBean
{
    private final TopoAPI api;

    TopoSessionBean(TopoAPI api)
    {
        this.api = api;
    }

    /** Deletes the object and the elements under it; false when it could not be deleted. */
    public boolean deleteObjectAndSubElements(String userName, String objectName) throws Exception
    {
        return api.deleteObjectAndSubElements(objectName);
    }
}
