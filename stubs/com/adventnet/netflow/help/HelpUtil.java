/* Stand-in for the flow-analyser add-on's help messages: the add-on is not installed, so no device has a flow error. */
package com.adventnet.netflow.help;

public class HelpUtil {
    private static final HelpUtil INSTANCE = new HelpUtil();

    public static HelpUtil getInstance() {
        return INSTANCE;
    }

    public String getFlowErrorDevices() {
        return "";
    }
}
