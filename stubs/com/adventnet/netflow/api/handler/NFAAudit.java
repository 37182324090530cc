/* Stand-in for the flow-analyser add-on's audit: the add-on is not installed, so it maps no router to a device, records no audit and holds no new interfaces. */
package com.adventnet.netflow.api.handler;

import java.util.HashMap;
import java.util.List;

public class NFAAudit {
    private static final NFAAudit INSTANCE = new NFAAudit();

    /** New interfaces per router id, waiting to be audited. */
    public static final HashMap<Integer, List<Integer>> newInterfaceList = new HashMap<Integer, List<Integer>>();

    public static NFAAudit getInstance() {
        return INSTANCE;
    }

    public static HashMap<Integer, List<Integer>> getNewInterfaceList() {
        return newInterfaceList;
    }

    public Long getMoID(int routerID) {
        return null;
    }

    public void putAudit(String operation, Long moID, String message, long level, String userName, String clientAddress, String argument) {
    }
}
