package com.adventnet.me.opmanager.wireless.meraki.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tracks two disjoint sets: controllers queued for the next pass and those in the current pass.
 */
abstract class MerakiDiscoveryThread implements Runnable {
    private LinkedHashMap<String, String> devicesToDiscover = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> deviceDiscoveryInProgress = new LinkedHashMap<String, String>();
    /**
     * Every map access is guarded by this one lock object; it must never be reassigned or the
     * guarding is lost.
     */
    private Integer mapLock = 0;

    /**
     * method to check if the discovery is in progress by checking the deviceDiscoveryInProgress map
     */
    protected boolean isRunning() {
        // Reports true only while the last batch handed out by getAllDevicesToDiscover is
        // non-empty.
        synchronized (mapLock) {
            if (!deviceDiscoveryInProgress.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    protected boolean isTimeLimitExceeded(long endTimeMillis){
        return System.currentTimeMillis() > endTimeMillis ;
    }
    /**
     * Method to add a device for device discovery.
     * The device is checked across deviceDiscoveryInProgress map for device discovery in progress, If the device is being discovered already, return false as device will already have been included in discovery
     * Else if the device is identified as not being processed, the devicesToDiscover map is checked if the devices has already been added but not being processed yet.
     * Else if the device is neither being processed nor has been added to the devicesToDiscover map, it is added to the devicesToDiscover map.
     */
    protected boolean addDeviceToDiscover(String moName) {
        synchronized (mapLock) {
            if (deviceDiscoveryInProgress.containsKey(moName)) {
                return false;
            } else {
                if (devicesToDiscover.containsKey(moName)) {
                    return false;
                } else {
                    devicesToDiscover.put(moName, moName);
                    return true;
                }
            }
        }
    }

    /**
     * Method to return all the devices to be discovered and clear the devicesToDiscover map.
     * This method replicates the contents of the devicesToDiscover map to deviceDiscoveryInProgress map, and clears the devicesToDiscover map.
     */
    protected List<String> getAllDevicesToDiscover() {
        // Moves the whole queue into the in-progress set in one step, so names added afterwards
        // wait for the following pass instead of being lost.
        synchronized (mapLock) {
            // The previous batch is dropped here, so an empty queue leaves the in-progress set
            // empty.
            deviceDiscoveryInProgress.clear();
            deviceDiscoveryInProgress.putAll(new HashMap<String, String>(devicesToDiscover));
            devicesToDiscover.clear();
            return new ArrayList<String>(deviceDiscoveryInProgress.keySet());
        }
    }
}
