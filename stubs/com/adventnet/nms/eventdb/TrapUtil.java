/* Stand-in for the host framework's TrapUtil: which devices' traps are processed and the addresses
   of their interfaces, held while the server runs; the trap port is TRAP_PORT of the settings, the
   standard SNMP trap port when none is set. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.util.NmsUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrapUtil
{
    private static final TrapUtil INSTANCE = new TrapUtil();

    private final Map<String, Long> devices = new ConcurrentHashMap<String, Long>();
    private final Map<String, Map<String, String>> interfaces = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> addresses = new ConcurrentHashMap<String, String>();

    public static TrapUtil getInstance()
    {
        return INSTANCE;
    }

    public void addDeviceToTrapProcessing(String name, long moID)
    {
        if (name != null) {
            devices.put(name, Long.valueOf(moID));
        }
    }

    public void deleteDeviceFromCache(String name)
    {
        if (name != null) {
            devices.remove(name);
            interfaces.remove(name);
            addresses.remove(name);
        }
    }

    public void updateTrapIntfCache(String name, String ipAddress)
    {
        if (name != null && ipAddress != null) {
            addresses.put(name, ipAddress);
        }
    }

    public void addTrapIntfCache(String node, String intf, String ipAddress)
    {
        if (node != null && intf != null && ipAddress != null) {
            interfaces.computeIfAbsent(node, k -> new ConcurrentHashMap<String, String>()).put(intf, ipAddress);
        }
    }

    public void deleteInterfaceFromCache(String node, String intf)
    {
        Map<String, String> m = node == null ? null : interfaces.get(node);
        if (m != null && intf != null) {
            m.remove(intf);
        }
    }

    /** The devices are added to the cache as they are found; nothing else is read. */
    public void loadTrapDevicesCache()
    {
    }

    public int getTrapPort()
    {
        String port = NmsUtil.getParameter("TRAP_PORT");
        return port == null || port.trim().length() == 0 ? 162 : Integer.parseInt(port.trim());
    }

    /** Traps processed under the licence; no licence is installed. */
    public int getInstallationLimit()
    {
        return 0;
    }
}
