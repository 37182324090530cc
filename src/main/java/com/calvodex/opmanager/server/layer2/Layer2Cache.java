package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataObject;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the layer 2 discovery of each map keeps in memory, by map id: the map's name, settings,
 * credentials, subnets, selected protocols and schedule, and, for the run in progress, the
 * devices done, the ARP-only and unreachable devices, the devices seen under more than one
 * address, the system names seen, the router interfaces, the device properties found and the
 * count of pollers still running.
 */
public class Layer2Cache {

    private final Map<Long, String> l2MapNames = new ConcurrentHashMap<Long, String>();
    private final Map<Long, Map> mapConfigProps = new ConcurrentHashMap<Long, Map>();
    private final Map<Long, DataObject> credentialDOs = new ConcurrentHashMap<Long, DataObject>();
    private final Map<Long, List<Properties>> subnetDeviceLists = new ConcurrentHashMap<Long, List<Properties>>();
    private final Map<Long, List<Integer>> mapIdVsPollerPerDevice = new ConcurrentHashMap<Long, List<Integer>>();
    private final Map<Long, Integer> mapIdVsPollerCount = new ConcurrentHashMap<Long, Integer>();
    private final Map<Long, ScheduledFuture> scheduledFutures = new ConcurrentHashMap<Long, ScheduledFuture>();

    /** Addresses polled in the run, by map. */
    protected final Map<Long, Set> mapIdVsDeviceList = new ConcurrentHashMap<Long, Set>();
    /** LAYER2DEVICEPROPS rows found in the run, by map. */
    protected final Map<Long, DataObject> devicePropsDO = new ConcurrentHashMap<Long, DataObject>();

    private final Map<Long, Set<String>> arpDevices = new ConcurrentHashMap<Long, Set<String>>();
    private final Map<Long, Set<String>> notReachable = new ConcurrentHashMap<Long, Set<String>>();
    private final Map<Long, Set<String>> multipleIPAddresses = new ConcurrentHashMap<Long, Set<String>>();
    private final Map<Long, Set<String>> sysNames = new ConcurrentHashMap<Long, Set<String>>();
    private final Map<Long, Properties> routerIntfs = new ConcurrentHashMap<Long, Properties>();
    private final Map<Long, AtomicInteger> remainingCounts = new ConcurrentHashMap<Long, AtomicInteger>();
    private final Map<Long, CountDownLatch> latches = new ConcurrentHashMap<Long, CountDownLatch>();
    private final Map<Long, Map<String, String>> macVsIPMaps = new ConcurrentHashMap<Long, Map<String, String>>();

    /**
     * Protected so that only a subclass, as Layer2Util is, creates the cache.
     */
    protected Layer2Cache() {
    }

    /** The one cache, which is the shared {@link Layer2Util}. */
    public static Layer2Cache getInstance() {
        // Layer2Util extends this class, so all callers share that single instance.
        return Layer2Util.getInstance();
    }

    /** The MAC to IP address map built from the ARP tables of the map's devices. */
    public Map<String, String> getMacVsIPMap(long mapId) {
        Map<String, String> macVsIP = macVsIPMaps.get(mapId);
        // A map with no entry gets a new empty map that is not stored; writes to it are lost
        // unless it is passed to setMacVsIPMap.
        return macVsIP != null ? macVsIP : new ConcurrentHashMap<String, String>();
    }

    public void setMacVsIPMap(long mapId, Map<String, String> macVsIP) {
        // ConcurrentHashMap takes no null values, so null clears the entry.
        if (macVsIP == null) {
            macVsIPMaps.remove(mapId);
        } else {
            macVsIPMaps.put(mapId, macVsIP);
        }
    }

    private static Set<String> newSet() {
        // The sets are synchronized, as several threads may reach them through the concurrent
        // maps.
        return Collections.synchronizedSet(new HashSet<String>());
    }

    private static Set<String> setOf(Map<Long, Set<String>> sets, long mapId) {
        // computeIfAbsent creates the set atomically, so two threads never get different sets for
        // one map.
        return sets.computeIfAbsent(mapId, k -> newSet());
    }

    // ---------------------------------------------------------------- the map

    public boolean isL2MapExist(long mapId) {
        return l2MapNames.containsKey(mapId);
    }

    public void setL2MapCache(long mapId, String mapName) {
        // A null name is ignored and any name already kept stays.
        if (mapName != null) {
            l2MapNames.put(mapId, mapName);
        }
    }

    public void deleteL2MapCache(long mapId) {
        // This drops the settings and the run state. The scheduled rediscovery is left for
        // removeScheduledFuture to cancel.
        l2MapNames.remove(mapId);
        mapConfigProps.remove(mapId);
        credentialDOs.remove(mapId);
        subnetDeviceLists.remove(mapId);
        mapIdVsPollerPerDevice.remove(mapId);
        mapIdVsPollerCount.remove(mapId);
        clearCache(mapId);
    }

    /** The map's name, read from its configuration when not yet kept; null for an unknown map. */
    public String getL2MapName(long mapId) {
        String name = l2MapNames.get(mapId);
        if (name == null) {
            try {
                Object mapName = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId).get("mapName");
                if (mapName != null) {
                    name = mapName.toString();
                    // A name is kept only once found, so an unknown map is read again on every
                    // call.
                    l2MapNames.put(mapId, name);
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Layer2Cache: Error Occurred while reading the name of the map " + mapId, ex);
            }
        }
        return name;
    }

    public String getL2MapName(Long mapId) {
        return mapId == null ? null : getL2MapName(mapId.longValue());
    }

    public void setMapConfigProps(long mapId, Map configProps) {
        if (configProps != null) {
            mapConfigProps.put(mapId, configProps);
        }
    }

    /** The map's configuration, read when not yet kept. */
    public Map getMapConfigProps(long mapId) {
        Map props = mapConfigProps.get(mapId);
        if (props == null) {
            try {
                props = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId);
                mapConfigProps.put(mapId, props);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Layer2Cache: Error Occurred while reading the configuration of the map " + mapId, ex);
            }
        }
        return props;
    }

    public void setCredentialDO(long mapId, DataObject credDO) {
        if (credDO != null) {
            credentialDOs.put(mapId, credDO);
        }
    }

    public DataObject getCredentialDO(long mapId) {
        return credentialDOs.get(mapId);
    }

    public void setScheduledFuture(long mapId, ScheduledFuture future) {
        // Replacing a map's future cancels the previous one, unless it is the same object, so a
        // map keeps one scheduled rediscovery.
        ScheduledFuture old = scheduledFutures.put(mapId, future);
        if (old != null && old != future) {
            old.cancel(false);
        }
    }

    /** Cancels the map's scheduled rediscovery. */
    public void removeScheduledFuture(long mapId) {
        ScheduledFuture future = scheduledFutures.remove(mapId);
        if (future != null) {
            future.cancel(false);
        }
    }

    // ---------------------------------------------------------------- subnets and protocols

    /** The map's subnets, each with startIp, endIp and netIp (mask). */
    public void setSubnetDeviceList(long mapId, List<Properties> subnets) {
        // A null list is stored as empty, which isInTheSubnetRange treats as taking every address.
        subnetDeviceLists.put(mapId, subnets != null ? subnets : new ArrayList<Properties>());
    }

    private static BigInteger toNumber(String address) {
        try {
            return new BigInteger(1, InetAddress.getByName(address.trim()).getAddress());
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isIPAddress(String address) {
        if (address == null) {
            return false;
        }
        String value = address.trim();
        return value.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (value.indexOf(':') != -1 && value.matches("[0-9A-Fa-f:.]+"));
    }

    /**
     * True when the address lies in one of the map's subnets (from startIp to endIp); a map without
     * subnets takes every address.
     */
    public boolean isInTheSubnetRange(long mapId, String address) {
        List<Properties> subnets = subnetDeviceLists.get(mapId);
        if (subnets == null || subnets.isEmpty()) {
            // With no subnets every value is in range, even one that is not an address.
            return true;
        }
        if (!isIPAddress(address)) {
            return false;
        }
        BigInteger value = toNumber(address);
        if (value == null) {
            return false;
        }
        for (Properties subnet : subnets) {
            BigInteger start = toNumber(subnet.getProperty("startIp", ""));
            // A missing endIp falls back to startIp, making a one-address subnet. The netIp mask
            // is not consulted; only the start-to-end range counts.
            BigInteger end = toNumber(subnet.getProperty("endIp", subnet.getProperty("startIp", "")));
            // Both ends are inclusive.
            if (start != null && end != null && value.compareTo(start) >= 0 && value.compareTo(end) <= 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeviceAvailableInSubnet(long mapId, String address) {
        return address != null && isInTheSubnetRange(mapId, address);
    }

    /** The IPv4 addresses from startIp to endIp. */
    public List getDeviceList(String startIp, String endIp) {
        List<String> devices = new ArrayList<String>();
        BigInteger start = toNumber(startIp);
        BigInteger end = toNumber(endIp);
        if (start == null || end == null) {
            return devices;
        }
        for (long value = start.longValue(); value <= end.longValue(); value++) {
            devices.add(((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF));
        }
        return devices;
    }

    /** The discovery protocols selected for the map. */
    public void setMapIdVsPollerPerDevice(long mapId, List<Integer> protocols) {
        mapIdVsPollerPerDevice.put(mapId, protocols != null ? protocols : new ArrayList<Integer>());
    }

    public List<Integer> getMapIdVsPollerPerDevice(long mapId) {
        List<Integer> protocols = mapIdVsPollerPerDevice.get(mapId);
        // This returns the stored list itself, so changing it changes the map's protocols.
        return protocols != null ? protocols : new ArrayList<Integer>();
    }

    public void setMapIdVsPollerCount(long mapId, int count) {
        mapIdVsPollerCount.put(mapId, count);
    }

    /** Pollers run for each device of the map; 0 when the map is not being discovered. */
    public Integer getMapIdVsPollerCount(long mapId) {
        Integer count = mapIdVsPollerCount.get(mapId);
        return count != null ? count : 0;
    }

    /** True when ARP is among the map's discovery protocols. */
    public boolean isArpSelected(long mapId) {
        return getMapIdVsPollerPerDevice(mapId).contains(Layer2Constants.ARP);
    }

    // ---------------------------------------------------------------- the run in progress

    /** Forgets what the previous run of the map found. */
    public void clearCache(long mapId) {
        // The map's settings stay; only what the run found is dropped, including the MAC to IP
        // map.
        macVsIPMaps.remove(mapId);
        mapIdVsDeviceList.remove(mapId);
        devicePropsDO.remove(mapId);
        arpDevices.remove(mapId);
        notReachable.remove(mapId);
        multipleIPAddresses.remove(mapId);
        sysNames.remove(mapId);
        routerIntfs.remove(mapId);
        remainingCounts.remove(mapId);
        latches.remove(mapId);
    }

    /** Readies the run's caches; the router interfaces are read from the map's last run. */
    public void initializeCache(long mapId) {
        // Sets are created only when absent, so clearCache must run first or the previous run's
        // entries remain.
        setOf(arpDevices, mapId);
        setOf(notReachable, mapId);
        setOf(multipleIPAddresses, mapId);
        setOf(sysNames, mapId);
        try {
            Properties props = Layer2DBHandler.getInstance().getRouterIntfProp(mapId);
            // A null result is stored as empty, since the map takes no nulls. After a failure the
            // run goes on with no router interfaces.
            routerIntfs.put(mapId, props != null ? props : new Properties());
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2Cache: Error Occurred while reading the router interfaces of the map " + mapId, ex);
            routerIntfs.put(mapId, new Properties());
        }
    }

    public void addCompletedList(long mapId, Set devices) {
        // The caller's set is wrapped, not copied.
        mapIdVsDeviceList.put(mapId, Collections.synchronizedSet(devices != null ? devices : new HashSet()));
    }

    public void addToCompletedSet(long mapId, String address) {
        mapIdVsDeviceList.computeIfAbsent(mapId, k -> Collections.synchronizedSet(new HashSet())).add(address);
    }

    public boolean isAlreadyDone(long mapId, String address) {
        Set done = mapIdVsDeviceList.get(mapId);
        return done != null && done.contains(address);
    }

    public void setARPDevices(long mapId, Set devices) {
        Set<String> set = setOf(arpDevices, mapId);
        // The content is replaced in place, so anyone already holding the set sees the new
        // devices.
        set.clear();
        if (devices != null) {
            for (Object device : devices) {
                set.add(String.valueOf(device));
            }
        }
    }

    /** True for an address learned only from ARP caches. */
    public boolean isArpDevices(long mapId, String address) {
        Set<String> set = arpDevices.get(mapId);
        return set != null && set.contains(address);
    }

    public void setDeviceNotReachable(long mapId, String address) {
        setOf(notReachable, mapId).add(address);
    }

    public boolean isDeviceReachable(long mapId, String address) {
        Set<String> set = notReachable.get(mapId);
        return set == null || !set.contains(address);
    }

    /** Records an address of a device already found under another address. */
    public void setMultipleIPAddress(long mapId, String address) {
        setOf(multipleIPAddresses, mapId).add(address);
    }

    public boolean isMultipleIPAddress(long mapId, String address) {
        Set<String> set = multipleIPAddresses.get(mapId);
        return set != null && set.contains(address);
    }

    /**
     * Whether a device with this system name was already found in the run; with add the name is
     * recorded as found.
     */
    public boolean isSysNameExist(long mapId, String sysName, boolean add) {
        if (sysName == null) {
            return false;
        }
        Set<String> names = setOf(sysNames, mapId);
        // Set.add returns false for a name already present, so with add the first call for a name
        // records it and returns false, and later calls return true.
        return add ? !names.add(sysName) : names.contains(sysName);
    }

    /**
     * True when an LLDP neighbour is named by its system name rather than by an address.
     */
    public boolean isLLDPSysName(long mapId, String endAddress) {
        // mapId is not used. Any text not shaped like an IP address counts as a system name.
        return endAddress != null && !isIPAddress(endAddress);
    }

    /**
     * The device address of a router interface address; any other address is returned as it is.
     */
    public String getRouterIntfAddress(long mapId, String address) {
        Properties props = routerIntfs.get(mapId);
        if (props == null || address == null) {
            return address;
        }
        // An address that is not a router interface maps to itself.
        return props.getProperty(address, address);
    }

    public DataObject getDevicePropsDO(long mapId) {
        return devicePropsDO.get(mapId);
    }

    /**
     * Sets how many pollers of the level are still running, and the latch that counts the
     * level's devices down.
     */
    public void setRemainingCount(long mapId, int count, CountDownLatch latch) {
        // Each call starts a new counter. A null latch keeps the latch set before.
        remainingCounts.put(mapId, new AtomicInteger(count));
        if (latch != null) {
            // Each device counts the latch down once, so its count must equal the level's devices.
            latches.put(mapId, latch);
        }
    }

    /**
     * Takes the finished pollers off the remaining count; with deviceDone the device is counted
     * off the level's latch as well.
     */
    public void decRemainingCount(long mapId, Integer count, boolean deviceDone) {
        AtomicInteger remaining = remainingCounts.get(mapId);
        if (remaining != null && count != null) {
            // The count may go below zero; getRemainingCount reports such a value as 0.
            remaining.addAndGet(-count);
        }
        CountDownLatch latch = latches.get(mapId);
        if (deviceDone && latch != null) {
            latch.countDown();
        }
    }

    public int getRemainingCount(long mapId) {
        AtomicInteger remaining = remainingCounts.get(mapId);
        return remaining != null ? Math.max(remaining.get(), 0) : 0;
    }
}
