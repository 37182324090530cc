/* Stand-in for the flow-analyser add-on's router list: the add-on is not installed, so it has no routers. */
package com.adventnet.netflow.utils;

import java.util.Vector;

public class NetFlowDOBean {
    private static final NetFlowDOBean INSTANCE = new NetFlowDOBean();

    public static NetFlowDOBean getInstance() {
        return INSTANCE;
    }

    public Vector getRouterList(long userID, boolean managedOnly, boolean withInterfaces) {
        return new Vector();
    }
}
