/* Stand-in for the host framework's GenericBEAPIImpl: the back end, in this process, is ready once
 * the host has started its modules. */
package com.adventnet.nms.commonbe;

import com.adventnet.nms.util.NmsUtil;

public class GenericBEAPIImpl implements GenericBEAPI
{
    private static final GenericBEAPIImpl instance = new GenericBEAPIImpl();

    public static GenericBEAPI getInstance()
    {
        return instance;
    }

    public boolean isReadyForConnection()
    {
        return NmsUtil.webNMSModulesStarted;
    }
}
