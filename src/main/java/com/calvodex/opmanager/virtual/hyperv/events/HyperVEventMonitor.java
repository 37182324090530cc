package com.calvodex.opmanager.virtual.hyperv.events;

import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryHandler;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

/**
 * The event monitoring of Hyper-V hosts, which runs as the host's scheduled task.
 */
public class HyperVEventMonitor {

    /**
     * This class only has static methods, so it is never instantiated.
     */
    private HyperVEventMonitor() {
    }

    /** Stops the scheduled monitoring of the deleted host. */
    public static void deleteEventMonitorTask(String hostMOName) {
        // The task is found by the host's managed object name, so this must be the same name the
        // task was scheduled under.
        HyperVDiscoveryHandler.getInstance().removeFutureTask(hostMOName);
        VirtualLogger.logHyperVOut(1, "HyperV event monitoring stopped for " + hostMOName);
    }
}
