/* Stand-in for the flow-analyser enterprise add-on's link to its central server: the add-on is not installed, so there is no central server to send to and the send fails. */
package com.adventnet.nfaee.util;

public class CriticalDataSender {
    private static final CriticalDataSender INSTANCE = new CriticalDataSender();

    public static CriticalDataSender getInstance() {
        return INSTANCE;
    }

    public void informServer(Object data, String dataType, boolean isSync) throws Exception {
        throw new Exception("No central server of the flow-analyser enterprise add-on is configured");
    }
}
