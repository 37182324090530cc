package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Polls one device of a layer 2 map over SNMP for each discovery protocol selected for the map
 * (CDP and LLDP neighbours, IP routes, the ARP table, the bridge forwarding table; the ARP table
 * also when not selected) and stages what it finds in the map's cache tables. Each protocol
 * polled takes one from the map's count of pollers still running; the device counts as done when
 * all of its pollers are.
 */
public class Layer2DiscoveryPoller {

    /**
     * How many pollers the map counts for this device; the last decrement makes up the difference
     * to it.
     */
    private final int pollerPerDevice;
    private final int lldpDelay;

    /**
     * @param pollerPerDevice the number of protocols polled per device
     * @param lldpDelay       seconds to wait before reading the LLDP tables, for devices that
     *                        fill them late
     */
    public Layer2DiscoveryPoller(int pollerPerDevice, int lldpDelay) {
        this.pollerPerDevice = pollerPerDevice;
        this.lldpDelay = lldpDelay;
    }

    /** Polls the device for every protocol selected for its map and stores the rows found. */
    public void executeSnmpPoller(int level, Layer2SnmpDevice device) {
        Layer2Util util = Layer2Util.getInstance();
        long mapId = device.getMapId();
        // A copy, so adding ARP here does not change the map's own list.
        List<Integer> protocols = new ArrayList<Integer>(util.getMapIdVsPollerPerDevice(mapId));
        // The ARP table is polled also when not chosen (the map counts a poller for it): it fills
        // the MAC to address cache through which the other protocols' MACs find their devices.
        if (!protocols.contains(Layer2Constants.ARP)) {
            protocols.add(0, Layer2Constants.ARP);
        }
        int done = 0;
        try {
            SnmpTarget target = util.getSnmpTarget(device);
            // Read once and shared by the route, ARP and forwarding table polls.
            Map<String, String> ifNames = walkColumn(target, Layer2Constants.IFMAPOIDLIST[1]);
            DataObject dObj = new WritableDataObject();
            for (Integer protocol : protocols) {
                try {
                    List<Map> rows = poll(protocol, level, device, target, ifNames);
                    // LLDP_IP rows are never staged.
                    if (!rows.isEmpty() && protocol != Layer2Constants.LLDP_IP) {
                        Layer2DBHandler.getInstance().updateCacheToDO(rows, protocol, device, dObj);
                    }
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "Layer2DiscoveryPoller: Error Occurred while polling protocol " + protocol + " of " + device.getTargetHost(), ex);
                } finally {
                    done++;
                    util.decRemainingCount(mapId, 1, false);
                }
            }
            // Every protocol's rows are written together in one call.
            if (!dObj.isEmpty()) {
                Layer2DBHandler.getInstance().addDOToDB(dObj);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryPoller: Error Occurred while polling " + device.getTargetHost(), ex);
        } finally {
            // The pollers not run still count as done.
            util.decRemainingCount(mapId, Math.max(0, pollerPerDevice - done), true);
        }
    }

    private List<Map> poll(int protocol, int level, Layer2SnmpDevice device, SnmpTarget target, Map<String, String> ifNames) throws InterruptedException {
        switch (protocol) {
            case Layer2Constants.CDP:
                return pollCdp(level, device, target);
            case Layer2Constants.LLDP:
                if (lldpDelay > 0) {
                    // The multiplication is done as long, so large delays do not overflow int. A
                    // delay of 30 sleeps 30000 ms on this thread.
                    Thread.sleep(lldpDelay * 1000L);
                }
                return pollLldp(level, device, target);
            case Layer2Constants.IPROUTE:
                return pollRoutes(level, device, target, ifNames);
            case Layer2Constants.ARP:
                return pollArp(level, device, target, ifNames);
            case Layer2Constants.FDB:
                return pollFdb(level, device, target, ifNames);
            default:
                // LLDP management addresses are read with the LLDP neighbours.
                return new ArrayList<Map>();
        }
    }

    // ------------------------------------------------------------------ SNMP walks

    /** Rows of the table whose columns are given: index to column values, in column order. */
    static Map<String, String[]> walk(SnmpTarget target, SnmpOID[] columns) {
        // Keeps the rows in walk order.
        Map<String, String[]> rows = new java.util.LinkedHashMap<String, String[]>();
        // Each walk replaces the target's OID list, so a later walk on the same target must set
        // its own list again.
        target.setSnmpOIDList(columns);
        SnmpVarBind[][] all = target.snmpGetAllVariableBindings();
        if (all == null) {
            return rows;
        }
        for (SnmpVarBind[] row : all) {
            // The row's index is taken from its first column; all columns are read as sharing that
            // index.
            String index = indexOf(columns[0], row[0].getObjectID());
            String[] values = new String[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = text(row[c]);
            }
            rows.put(index, values);
        }
        return rows;
    }

    static Map<String, String> walkColumn(SnmpTarget target, String column) {
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, String[]> e : walk(target, new SnmpOID[] {new SnmpOID(column)}).entrySet()) {
            values.put(e.getKey(), e.getValue()[0]);
        }
        return values;
    }

    /**
     * The index is the OID after the root and its dot. For root ".1.2.3" and OID "1.2.3.7.1" it is
     * "7.1". Leading dots are added to both so either form matches. An OID outside the root comes
     * back whole.
     */
    static String indexOf(SnmpOID root, SnmpOID oid) {
        String r = root.toString();
        String o = oid.toString();
        r = r.startsWith(".") ? r : "." + r;
        o = o.startsWith(".") ? o : "." + o;
        return o.length() > r.length() && o.startsWith(r) ? o.substring(r.length() + 1) : o;
    }

    static String text(SnmpVarBind vb) {
        return vb.getVariable() != null ? vb.getVariable().toString() : null;
    }

    static byte[] bytes(SnmpVarBind vb) {
        return vb.getVariable() != null ? vb.getVariable().toBytes() : null;
    }

    /** "a.b.c.d" from four octets, or the text itself. */
    static String ipOf(byte[] octets, String text) {
        // The mask turns signed bytes into 0..255; the byte -64 gives 192.
        if (octets != null && octets.length == 4) {
            return (octets[0] & 0xff) + "." + (octets[1] & 0xff) + "." + (octets[2] & 0xff) + "." + (octets[3] & 0xff);
        }
        return text;
    }

    /** "aa:bb:cc:dd:ee:ff" from six octets, or the text itself. */
    static String macOf(byte[] octets, String text) {
        // Two lowercase hex digits per octet, joined by colons; the byte -1 gives "ff". Any other
        // length falls back to the text.
        if (octets != null && octets.length == 6) {
            StringBuilder sb = new StringBuilder();
            for (byte b : octets) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        return text;
    }

    private static Map<String, Object> base(long mapId, int level, Layer2SnmpDevice device) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("mapId", mapId);
        m.put("level", level);
        m.put("deviceAddress", device.getTargetHost());
        return m;
    }

    /**
     * Trims the text; gives null for null or non-numeric text.
     */
    private static Integer toInt(String s) {
        try {
            return s != null ? Integer.valueOf(s.trim()) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------ protocols

    /** cdpCacheTable, indexed by ifIndex.deviceIndex: address, device port, platform. */
    private List<Map> pollCdp(int level, Layer2SnmpDevice device, SnmpTarget target) {
        List<Map> rows = new ArrayList<Map>();
        target.setSnmpOIDList(Layer2Constants.CDPOIDLIST);
        SnmpVarBind[][] all = target.snmpGetAllVariableBindings();
        if (all == null) {
            return rows;
        }
        for (SnmpVarBind[] row : all) {
            // The first index part is the local ifIndex. It is used both as ifIndex and as the
            // device port.
            String[] index = indexOf(Layer2Constants.CDPOIDLIST[0], row[0].getObjectID()).split("\\.");
            Map<String, Object> m = base(device.getMapId(), level, device);
            m.put("endNodeAddress", ipOf(bytes(row[0]), text(row[0])));
            m.put("endNodePortType", text(row[1]));
            m.put("endNodeType", text(row[2]));
            m.put("ifIndex", index[0]);
            m.put("devicePort", index[0]);
            rows.add(m);
        }
        return rows;
    }

    /**
     * lldpRemTable, indexed by timeMark.localPortNum.remIndex: port description, system name;
     * the neighbour's address comes from lldpRemManAddrTable (the address is in its index).
     */
    private List<Map> pollLldp(int level, Layer2SnmpDevice device, SnmpTarget target) {
        List<Map> rows = new ArrayList<Map>();
        Map<String, String> addrOfRem = new HashMap<String, String>();
        for (String idx : walk(target, new SnmpOID[] {Layer2Constants.LLDPIPOIDLIST[0]}).keySet()) {
            // timeMark.localPort.remIndex.addrSubtype.addrLen.a.b.c.d
            String[] p = idx.split("\\.");
            // Only IPv4 addresses are taken (subtype 1, length 4). The first three index parts
            // form the key that matches the lldpRemTable index.
            if (p.length >= 9 && "1".equals(p[3]) && "4".equals(p[4])) {
                addrOfRem.put(p[0] + "." + p[1] + "." + p[2], p[5] + "." + p[6] + "." + p[7] + "." + p[8]);
            }
        }
        for (Map.Entry<String, String[]> e : walk(target, Layer2Constants.LLDPOIDLIST).entrySet()) {
            String[] p = e.getKey().split("\\.");
            String[] v = e.getValue();
            String sysName = v[3];
            String addr = addrOfRem.get(e.getKey());
            // A neighbour with neither an address nor a system name is dropped. The address falls
            // back to the system name, and the type falls back to the second column.
            if (addr == null && sysName == null) {
                continue;
            }
            Map<String, Object> m = base(device.getMapId(), level, device);
            m.put("endNodeAddress", addr != null ? addr : sysName);
            m.put("endNodeType", sysName != null ? sysName : v[1]);
            m.put("endNodePortType", v[2]);
            // The local port number is the second index part; an index with one part is used
            // whole.
            String localPort = p.length > 1 ? p[1] : p[0];
            m.put("devicePort", localPort);
            m.put("ifIndex", localPort);
            rows.add(m);
        }
        return rows;
    }

    /** ipRouteTable: destination, ifIndex, next hop, type, mask. */
    private List<Map> pollRoutes(int level, Layer2SnmpDevice device, SnmpTarget target, Map<String, String> ifNames) {
        List<Map> rows = new ArrayList<Map>();
        for (String[] v : walk(target, Layer2Constants.IPROUTEOIDLIST).values()) {
            Integer type = toInt(v[3]);
            // Routes whose type is missing or non-numeric are skipped.
            if (type == null) {
                continue;
            }
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("mapId", device.getMapId());
            m.put("level", level);
            m.put("routerAddress", device.getTargetHost());
            m.put("routeDest", v[0]);
            m.put("ifIndex", toInt(v[1]));
            // Looked up by the raw column text, the same form as the ifNames keys.
            m.put("ifName", ifNames.get(v[1]));
            m.put("routeNextHop", v[2]);
            m.put("routeType", type);
            m.put("routeMask", v[4]);
            rows.add(m);
        }
        return rows;
    }

    /** ipNetToMediaTable: ifIndex, physical address, net address, type. */
    private List<Map> pollArp(int level, Layer2SnmpDevice device, SnmpTarget target, Map<String, String> ifNames) {
        List<Map> rows = new ArrayList<Map>();
        target.setSnmpOIDList(Layer2Constants.IPNETOIDLIST);
        SnmpVarBind[][] all = target.snmpGetAllVariableBindings();
        if (all == null) {
            return rows;
        }
        for (SnmpVarBind[] row : all) {
            Map<String, Object> m = base(device.getMapId(), level, device);
            String ifIndex = text(row[0]);
            m.put("ifIndex", toInt(ifIndex));
            m.put("ifName", ifNames.get(ifIndex));
            m.put("endPhysAddress", macOf(bytes(row[1]), text(row[1])));
            m.put("endNetAddress", ipOf(bytes(row[2]), text(row[2])));
            m.put("type", text(row[3]));
            rows.add(m);
        }
        return rows;
    }

    /** dot1dTpFdbTable: address, port, status; the port is turned into its interface. */
    private List<Map> pollFdb(int level, Layer2SnmpDevice device, SnmpTarget target, Map<String, String> ifNames) {
        List<Map> rows = new ArrayList<Map>();
        // Walked before the forwarding table's OID list is set, because walkColumn replaces the
        // list.
        Map<String, String> portIfIndex = walkColumn(target, Layer2Constants.PORTVSIFINDEXOIDLIST[1]);
        target.setSnmpOIDList(Layer2Constants.FDBOIDLIST);
        SnmpVarBind[][] all = target.snmpGetAllVariableBindings();
        if (all == null) {
            return rows;
        }
        for (SnmpVarBind[] row : all) {
            Map<String, Object> m = base(device.getMapId(), level, device);
            String port = text(row[1]);
            String ifIndex = portIfIndex.get(port);
            m.put("endPhysAddress", macOf(bytes(row[0]), text(row[0])));
            m.put("devicePort", port);
            m.put("portStatus", text(row[2]));
            m.put("ifIndex", toInt(ifIndex));
            // Bridge ports with no interface mapping keep a null ifIndex and ifName.
            m.put("ifName", ifIndex != null ? ifNames.get(ifIndex) : null);
            rows.add(m);
        }
        return rows;
    }
}
