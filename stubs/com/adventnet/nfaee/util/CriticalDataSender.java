/* Stand-in for the flow-analyser enterprise add-on's link to its central server: the add-on is not installed, so there is no central server to send to; the data is not sent and that is logged. */
package com.adventnet.nfaee.util;

import java.util.logging.Logger;

public class CriticalDataSender {
    private static final CriticalDataSender INSTANCE = new CriticalDataSender();

    public static CriticalDataSender getInstance() {
        return INSTANCE;
    }

    public void informServer(Object data, String dataType, boolean isSync) {
        Logger.getLogger(CriticalDataSender.class.getName()).info("No central server of the flow-analyser enterprise add-on is configured; " + dataType + " data not sent");
    }
}
