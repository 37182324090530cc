package com.adventnet.me.opmanager.server.util;

public class TrapDiscoveryScheduler {
    private static TrapDiscoveryScheduler instance = null;
    public static synchronized TrapDiscoveryScheduler getInstance() {
        if (instance == null) {
            instance = new TrapDiscoveryScheduler();
        }
        return instance;
    }
}
