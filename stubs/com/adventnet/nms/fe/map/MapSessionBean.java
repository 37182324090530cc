/* Stand-in for the host framework's MapSessionBean: a user's operations on maps, handed on to MapAPI. */
package com.adventnet.nms.fe.map;

import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.util.Properties;

public class MapSessionBean
{
    private final MapAPI api;

    MapSessionBean(MapAPI api)
    {
        this.api = api;
    }

    /** Adds a symbol to the map; false when it could not be added. */
    public boolean addSymbol(String userName, String mapName, Properties symbol)
    {
        try
        {
            api.addSymbol(mapName, symbol);
            return true;
        }
        catch (Exception e)
        {
            NmsLogMgr.MAPERR.fail("Cannot add a symbol to " + mapName, e);
            return false;
        }
    }

    /** Replaces the map's symbol of that name with these properties; false when it could not. */
    public boolean updateSymbol(String userName, String mapName, Properties symbol)
    {
        return deleteSymbol(userName, mapName, symbol.getProperty("name")) && addSymbol(userName, mapName, symbol);
    }

    /** Removes a symbol from the map; false when it could not be removed. */
    public boolean deleteSymbol(String userName, String mapName, String symbolName)
    {
        try
        {
            api.deleteSymbol(mapName, symbolName);
            return true;
        }
        catch (Exception e)
        {
            NmsLogMgr.MAPERR.fail("Cannot remove " + symbolName + " from " + mapName, e);
            return false;
        }
    }
}
