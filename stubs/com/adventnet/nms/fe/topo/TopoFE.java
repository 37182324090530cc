/* Stand-in for the host framework's TopoFE: the front end's access to the topology module, which
 * here runs in the same process. */
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class TopoFE
{
    /** The topology session; fails while the topology module has not registered its API. */
    public static TopoSessionBean getTopoSession() throws ModuleNotInitializedException
    {
        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (api == null)
        {
            throw new ModuleNotInitializedException("The topology module is not initialized");
        }
        return new TopoSessionBean(api);
    }
}
