package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory state of the data collection watchdog, keyed by poll id:
 * <ul>
 * <li>failedPDs - polls that failed and are not yet suspended, with the time of the first failure
 * in the run of failures, the failure count, the monitor type and the last reason;</li>
 * <li>suspendedPDs - suspended polls (FailedPolldata status 2) and the time of their next poll;</li>
 * <li>the skip cache - polls whose failures are ignored (status 8);</li>
 * <li>the disabled cache - polls disabled for failing (status 6 and 7);</li>
 * <li>the remove cache - stale FailedPolldata rows, left out of the lists until removed;</li>
 * <li>the devices with a device level failure, and those having disabled polls.</li>
 * </ul>
 * The settings of the watchdog (DiagnosticSettings table) are held here too.
 */
public class FailedPDCacheHandler {

    /** Failure details of each failed (not yet suspended) poll, under the keys of FailedPDUtil. */
    public static final ConcurrentHashMap<Long, Properties> failedPDs = new ConcurrentHashMap<Long, Properties>();

    /** Suspended poll id to the time (ms) it may be polled next. */
    public static final ConcurrentHashMap<Long, Long> suspendedPDs = new ConcurrentHashMap<Long, Long>();

    /** Set when the caches are to be checked against the database on the next schedule. */
    public static boolean refereshCache = false;

    /**
     * All the sets are backed by ConcurrentHashMap, which rejects null, so every add and remove
     * below checks for null first.
     */
    private static final Set<Long> pdsToSkip = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private static final Set<Long> disabledPDs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private static final Set<Long> pdsToRemove = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private static final Set<String> failedMOs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Set<String> failedMonitorInterfaceDevices = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static Properties diagnosticSettings = new Properties();

    private FailedPDCacheHandler() {
    }

    /**
     * Returns the live map, not a copy; changes made through it change the cache.
     */
    public static ConcurrentHashMap<Long, Long> getSuspendedPds() {
        return suspendedPDs;
    }

    /**
     * Live set; the same holds for getdisabledPDsCache and getPdsToRemove.
     */
    public static Set<Long> getPdsToSkip() {
        return pdsToSkip;
    }

    public static void addToSkipCache(Long pollID) {
        if (pollID != null) {
            pdsToSkip.add(pollID);
        }
    }

    public static void removeFromSkipCache(Long pollID) {
        if (pollID != null) {
            pdsToSkip.remove(pollID);
        }
    }

    public static boolean isPDstoSkipContains(Long pollID) {
        return pollID != null && pdsToSkip.contains(pollID);
    }

    public static Set<Long> getdisabledPDsCache() {
        return disabledPDs;
    }

    public static void addToDisabledPDsCache(Long pollID) {
        if (pollID != null) {
            disabledPDs.add(pollID);
        }
    }

    public static void removeFromDisabledPDsCache(Long pollID) {
        if (pollID != null) {
            disabledPDs.remove(pollID);
        }
    }

    public static boolean isdisabledPDsContains(Long pollID) {
        return pollID != null && disabledPDs.contains(pollID);
    }

    public static void addToRemoveCache(Long pollID) {
        if (pollID != null) {
            pdsToRemove.add(pollID);
        }
    }

    public static void removeFromRemoveCache(Long pollID) {
        if (pollID != null) {
            pdsToRemove.remove(pollID);
        }
    }

    public static Set<Long> getPdsToRemove() {
        return pdsToRemove;
    }

    public static boolean isPDstoRemoveContains(Long pollID) {
        return pollID != null && pdsToRemove.contains(pollID);
    }

    /** Whether the device had a device level failure (a suspended poll) at the last check. */
    public static boolean isFailedMOsCacheContains(String deviceName) {
        return deviceName != null && failedMOs.contains(deviceName);
    }

    /** Replaces the devices with a device level failure. */
    public static void setFailedMOs(List<String> deviceNames) {
        // Clears before refilling, so a reader can briefly find no failed device.
        failedMOs.clear();
        if (deviceNames != null) {
            for (String name : deviceNames) {
                if (name != null) {
                    failedMOs.add(name);
                }
            }
        }
    }

    /**
     * Whether the device has polls disabled for failing (FailedPolldata status 6 or 7), as found by
     * the last detuctFailureMonitorInterfaceDevices.
     */
    public static boolean isDeviceHavingFailedPDsWhenDCMDisabled(String deviceName) {
        return deviceName != null && failedMonitorInterfaceDevices.contains(deviceName);
    }

    /** Reads again the devices having polls disabled for failing. */
    public static void detuctFailureMonitorInterfaceDevices() {
        // The list is read before the clear, so the old set stays in place while the query runs.
        List devices = FailedPDDBUtil.getFailedMonitorInterfaceDevicesList();
        failedMonitorInterfaceDevices.clear();
        for (Object device : devices) {
            if (device != null) {
                failedMonitorInterfaceDevices.add(String.valueOf(device));
            }
        }
        if (FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "Cache :: detuctFailureMonitorInterfaceDevices :: " + failedMonitorInterfaceDevices);
        }
    }

    /** Drops the poll from every cache. */
    public static void removeFromAllCaches(Long pollID) {
        // Leaves failedMOs and failedMonitorInterfaceDevices alone; they are keyed by device and
        // rebuilt as a whole.
        if (pollID == null) {
            return;
        }
        failedPDs.remove(pollID);
        suspendedPDs.remove(pollID);
        pdsToSkip.remove(pollID);
        disabledPDs.remove(pollID);
        pdsToRemove.remove(pollID);
    }

    public static void loadDiagnosticSettingsProps() {
        // Replaces the whole set, so values set only in the cache and never stored are lost.
        diagnosticSettings = FailedPDDBUtil.getDiagnosticSettingsProps();
    }

    public static String getDiagnosticSettingsProp(String propName) {
        return propName == null ? null : diagnosticSettings.getProperty(propName);
    }

    public static void setDiagnosticSettingsProp(String propName, String propVal) {
        // A null name or value is ignored because Properties rejects nulls.
        if (propName != null && propVal != null) {
            diagnosticSettings.setProperty(propName, propVal);
        }
    }

    /** The sizes and contents of the caches, for the watchdog log. */
    public static String getCacheDetails(boolean withEntries) {
        StringBuilder sb = new StringBuilder();
        sb.append("FailedPDs::").append(failedPDs.size());
        sb.append(", SuspendedPDs::").append(suspendedPDs.size());
        sb.append(", SkipPDs::").append(pdsToSkip.size());
        sb.append(", DisabledPDs::").append(disabledPDs.size());
        sb.append(", PDsToRemove::").append(pdsToRemove.size());
        sb.append(", FailedMOs::").append(failedMOs.size());
        if (withEntries) {
            // Only the ids of failedPDs are listed, not their failure details.
            sb.append("\nFailedPDs::").append(failedPDs.keySet());
            sb.append("\nSuspendedPDs::").append(suspendedPDs);
            sb.append("\nSkipPDs::").append(pdsToSkip);
            sb.append("\nDisabledPDs::").append(disabledPDs);
            sb.append("\nPDsToRemove::").append(pdsToRemove);
            sb.append("\nFailedMOs::").append(failedMOs);
        }
        return sb.toString();
    }
}
