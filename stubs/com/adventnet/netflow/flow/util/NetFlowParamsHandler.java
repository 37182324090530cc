/* Stand-in for the flow-analyser add-on's port settings: the add-on is not installed, so it has no listener port and no settings file to update. */
package com.adventnet.netflow.flow.util;

import java.util.Properties;

public class NetFlowParamsHandler {
    private static final NetFlowParamsHandler INSTANCE = new NetFlowParamsHandler();

    public static NetFlowParamsHandler getInstance() {
        return INSTANCE;
    }

    public String getPort(String key) {
        return null;
    }

    public void updatePortXml(Properties ports) {
    }

    public void updateSeverXML(Properties ports) {
    }
}
