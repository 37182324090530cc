package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the discovery runs that are submitted once and work through the devices queued on them
 * meanwhile. A device is queued with addDeviceToDiscover; a run takes the queued devices with
 * getAlldevicesToDiscover, marks them current while it works on them and clears them at the end.
 * A name starting with "ALL" asks for every device (the run then gets an empty map and looks the
 * devices up itself).
 */
abstract class WLCDiscoveryThread implements Runnable {

    /** Queued device name to its instance (may be null). */
    private final Map<String, String> devicesToDiscover = new HashMap<String, String>();
    /** Devices of the run in progress. */
    private final Map<String, String> currentDevices = new HashMap<String, String>();

    /**
     * Queues the device; false when it is already queued or being discovered, so the caller need
     * not submit another run.
     */
    protected synchronized boolean addDeviceToDiscover(String deviceName, String instance) {
        if (deviceName == null) {
            return false;
        }
        // A device already in the running discovery is refused, not deferred. A request made
        // during its run is lost.
        if (devicesToDiscover.containsKey(deviceName) || currentDevices.containsKey(deviceName)) {
            OpManagerLogger.WIRELESS_OUT.log(getClass().getSimpleName() + ".addDeviceToDiscover : already scheduled : " + deviceName, 4);
            return false;
        }
        devicesToDiscover.put(deviceName, instance);
        return true;
    }

    /**
     * Takes the queued devices: null when none is queued, an empty map when every device was asked
     * for, else the queued devices and their instances.
     */
    protected synchronized Map<String, String> getAlldevicesToDiscover() throws DataAccessException {
        if (devicesToDiscover.isEmpty()) {
            return null;
        }
        Map<String, String> toDiscover = new HashMap<String, String>();
        boolean all = false;
        for (Map.Entry<String, String> entry : devicesToDiscover.entrySet()) {
            // Any key starting with "ALL" means every device. The other queued names are discarded
            // with it.
            if (entry.getKey().startsWith("ALL")) {
                all = true;
            } else {
                toDiscover.put(entry.getKey(), entry.getValue());
            }
        }
        devicesToDiscover.clear();
        // An empty map means "all". It stays distinct from null, which means nothing is queued.
        return all ? new HashMap<String, String>() : toDiscover;
    }

    /**
     * For an "all" run the map is empty, so no device is marked current and single devices can
     * still be queued meanwhile.
     */
    protected synchronized void updateCurrentDevices(Map<String, String> devices) {
        if (devices != null) {
            currentDevices.putAll(devices);
        }
    }

    protected synchronized void clearCurrentDevices() {
        currentDevices.clear();
    }

    /**
     * Strictly after. At exactly endTimeMillis the time has not yet run out.
     */
    protected boolean isTimeLimitExceeded(long endTimeMillis) {
        return System.currentTimeMillis() > endTimeMillis;
    }

    /**
     * Adds the instance to instanceData when its walked value passes the filter of the instance OID
     * (empty: all, "=1", "!=1"). Each time instanceData reaches SNMP_MAX_REPETITION_COUNT the full
     * batch is returned, and instanceData cleared, for the caller to schedule; else an empty list.
     */
    protected List<String> filterInstance(String instance, String value, List<String> instanceData, WLCInstanceDataOID instanceOIDObj) {
        List<String> batch = new ArrayList<String>();
        String filter = instanceOIDObj.getFilterResult().trim();
        boolean add = false;
        if (filter.isEmpty()) {
            add = true;
        } else if (filter.equals("=1")) {
            // value must be an integer. A non-numeric value throws NumberFormatException.
            add = Integer.parseInt(value.trim()) == 1;
        } else if (filter.equals("!=1")) {
            add = Integer.parseInt(value.trim()) != 1;
        }
        if (add) {
            instanceData.add(instance);
            // Flushes at exactly the count. Fewer than the count stay in instanceData after the
            // last call.
            if (instanceData.size() == WLCConstants.SNMP_MAX_REPETITION_COUNT) {
                batch = new ArrayList<String>(instanceData);
                instanceData.clear();
            }
        }
        return batch;
    }
}
