/* Stand-in for the host framework's MapFE: the front end's access to the map module, which here
 * runs in the same process. */
package com.adventnet.nms.fe.map;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;

public class MapFE
{
    /** The map session; fails while the map module has not registered its API. */
    public static MapSessionBean getMapSession() throws ModuleNotInitializedException
    {
        MapAPI api = (MapAPI) NmsUtil.getAPI("MapAPI");
        if (api == null)
        {
            throw new ModuleNotInitializedException("The map module is not initialized");
        }
        return new MapSessionBean(api);
    }
}
