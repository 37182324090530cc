package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.nms.util.Ping;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpPDU;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the discoveries share: the netmasks of the mask lengths, the DNS name of an address, and
 * the scan of a single device that decides whether it is to be discovered in depth. The network
 * discoveries take the SNMP answers and the devices that give none.
 */
public class Discovery {

    /** The devices found in the Active Directory for this discovery. */
    public static List activeDirectoryDevicesList = new ArrayList();

    /** The netmask of each mask length ("24" to "255.255.255.0"). */
    protected Map<String, String> netMaskMap = new LinkedHashMap<String, String>();

    /** The network of the last device scanned, as the number of its network address. */
    private long networkID = -1;

    /**
     * Filled once per instance; a later call returns at once. 20 bits give 0xFFFFF000, that is
     * 255.255.240.0.
     */
    public void setNetMaskMap() {
        if (!netMaskMap.isEmpty()) {
            return;
        }
        for (int bits = 0; bits <= 32; bits++) {
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            netMaskMap.put(String.valueOf(bits), CIDRCalculator.toIP(mask));
        }
    }

    /**
     * The netmask of a mask length; a netmask given as it is stays as it is.
     */
    public String getNetMask(String maskBits) {
        if (maskBits == null) {
            return null;
        }
        String mask = maskBits.trim();
        // "/24" and "24" both give 255.255.255.0.
        if (mask.startsWith("/")) {
            mask = mask.substring(1);
        }
        String netMask = netMaskMap.get(mask);
        // A dotted netmask, or any text with no entry, comes back trimmed; before setNetMaskMap
        // has run, every input does.
        return netMask == null ? maskBits.trim() : netMask;
    }

    /**
     * The DNS name of the address, the address itself when it has none.
     */
    public String getDeviceName(String ipAddress) {
        try {
            String name = InetAddress.getByName(ipAddress).getCanonicalHostName();
            // A fully qualified name may end in a dot, which is dropped.
            if (name.endsWith(".")) {
                name = name.substring(0, name.length() - 1);
            }
            return name;
        } catch (Exception e) {
            DiscoveryAPI.println(1, "Discovery: no DNS name of " + ipAddress + " : " + e);
            return ipAddress;
        }
    }

    /**
     * The network address of an IPv4 address and its netmask ("10.1.2.3", "255.255.255.0" gives
     * "10.1.2.0"); a /24 when no netmask is given.
     */
    public static String getParentNetwork(String ipAddress, String netmask) {
        String mask = netmask == null || netmask.trim().equals("") ? "255.255.255.0" : netmask.trim();
        // Throws on anything but a dotted IPv4 address and netmask.
        return CIDRCalculator.toIP(CIDRCalculator.toLong(ipAddress.trim()) & CIDRCalculator.toLong(mask));
    }

    public long getNetworkID() {
        return networkID;
    }

    public HashMap performNmapDiscoveryForADevice(String deviceName, String netMask, String[] credentials) {
        return performNmapDiscoveryForADevice(deviceName, netMask, null, credentials, false, null, null, false);
    }

    public HashMap performNmapDiscoveryForADevice(String deviceName, String netMask, String networkAddress, String[] credentials, boolean isIPv6) {
        return performNmapDiscoveryForADevice(deviceName, netMask, networkAddress, credentials, isIPv6, null, null, false);
    }

    /**
     * Scans one device: its address by name, whether it is managed already (then "message" is
     * "Device already exists", with "moname" when its managed object is known), and whether it
     * answers a ping. A reachable device is given under its address as an NmapObject; an
     * unreachable one gives an empty map.
     */
    public HashMap performNmapDiscoveryForADevice(String deviceName, String netMask, String networkAddress, String[] credentials, boolean isIPv6, String displayName, String deviceType, boolean checkExisting) {
        HashMap toRet = new HashMap();
        try {
            InetAddress inet = InetAddress.getByName(deviceName.trim());
            String ipAddress = inet.getHostAddress();
            // A name that resolves to an IPv6 address counts as IPv6 even when isIPv6 is false.
            boolean ipv6 = isIPv6 || inet instanceof Inet6Address;
            if (checkExisting) {
                String moName = DiscoveryUtil.getInstance().checkDisplayName(ipAddress);
                // isDeviceStrayEntriesFound also removes the leftovers it finds; the device is
                // still refused on this scan.
                if (moName != null || DiscoveryUtil.getInstance().isDeviceStrayEntriesFound(deviceName, ipAddress)) {
                    toRet.put("message", "Device already exists");
                    if (moName != null) {
                        toRet.put("moname", moName);
                    }
                    return toRet;
                }
            }
            // IPv6 addresses go to OpManagerPing, IPv4 ones to Ping.
            boolean reachable = ipv6 ? OpManagerPing.ping(ipAddress) : Ping.ping(ipAddress, 0);
            if (!reachable) {
                DiscoveryAPI.println(1, "Discovery: " + deviceName + " (" + ipAddress + ") does not answer a ping");
                return toRet;
            }
            if (!ipv6) {
                setNetMaskMap();
                // A missing netmask counts as /24; a mask length is turned into a netmask and a
                // dotted one is used as it is.
                String mask = getNetMask(netMask == null || netMask.trim().equals("") ? "24" : netMask);
                // Overwritten by every reachable IPv4 scan; an IPv6 scan leaves the last value.
                networkID = CIDRCalculator.toLong(ipAddress) & CIDRCalculator.toLong(mask);
            }
            // The NmapObject gets the netmask as passed, which may be null or a mask length.
            toRet.put(ipAddress, new NmapObject(ipAddress, netMask));
        } catch (Exception e) {
            // A name that does not resolve or a netmask that cannot be read ends here with the
            // empty map.
            OpManagerLogger.printLog(1, "Discovery: could not scan " + deviceName + " : " + e);
        }
        return toRet;
    }

    /**
     * The SNMP answer of a device with the credential that got it; the network discoveries take
     * it.
     */
    public void processSnmp(String ipAddress, SnmpPDU pdu, Row credentialObj) {
        // Only logged here; a discovery that takes SNMP answers overrides it.
        DiscoveryAPI.println(4, "Discovery: SNMP answer of " + ipAddress + " not taken by this discovery");
    }

    /**
     * A device that answered no SNMP request; the network discoveries try it without SNMP.
     */
    public void addNonSnmpTempList(String hostIP) {
        // Only logged here as well; a network discovery overrides it.
        DiscoveryAPI.println(4, "Discovery: " + hostIP + " gave no SNMP answer");
    }
}
