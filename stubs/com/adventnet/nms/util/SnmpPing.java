/* Stand-in for the host framework's SnmpPing: reads a device's interfaces over SNMP (ifTable,
 * ifXTable and ipAddrTable through the SNMP stand-in's SnmpTarget) into a map keyed by ifIndex,
 * each row with its ifIndex and whether the device counts its traffic in 64 bits (ifHCInOctets). */
package com.adventnet.nms.util;

import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class SnmpPing
{
    private static final String IF_TABLE = ".1.3.6.1.2.1.2.2.1.";
    private static final String IFX_TABLE = ".1.3.6.1.2.1.31.1.1.1.";
    private static final String IPADDR_TABLE = ".1.3.6.1.2.1.4.20.1.";

    public String host;
    public String community = "public";
    public String port = "161";

    private String userName = null;
    private String contextName = null;

    /** Makes the requests SNMPv3 ones of this user and context. */
    public void setUserName(String userName, String contextName)
    {
        this.userName = userName;
        this.contextName = contextName;
    }

    /** The interfaces of the device set in host, community and port (and user, or the node's v2c); null when it answers none. */
    public TreeMap getAllInterfacesMap(Object node, Properties props)
    {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        try
        {
            target.setTargetPort(Integer.parseInt(port.trim()));
        }
        catch (Exception e)
        {
            target.setTargetPort(161);
        }
        target.setCommunity(community);
        target.setTimeout(NmsUtil.SNMP_TIMEOUT);
        if (userName != null)
        {
            target.setSnmpVersion(3);
            target.setPrincipal(userName);
            if (contextName != null)
            {
                target.setContextName(contextName);
            }
        }
        else if (node instanceof TopoObject && "v2".equalsIgnoreCase(((TopoObject) node).getVersion()))
        {
            target.setSnmpVersion(1);
        }
        return getAllInterfaces(target, props);
    }

    /**
     * The interfaces the target device answers, keyed by ifIndex (Long), each a Hashtable of Index
     * (the ifIndex as text), Descr, Type, Speed, PhysAddr, AdminStatus, OperStatus, ifName,
     * ifAlias, IPAddr, NetMask, SubInterfaces (further addresses) and hcTraffic ("true" when the
     * device answers the interface's ifHCInOctets), an ifTable column answered empty left out (no
     * physical address); null when the device answers no interface table.
     */
    public TreeMap getAllInterfaces(SnmpTarget target, Properties props)
    {
        String[] ifCols = { "1", "2", "3", "5", "6", "7", "8" };
        String[] ifKeys = { null, "Descr", "Type", "Speed", "PhysAddr", "AdminStatus", "OperStatus" };
        String[][] rows = walk(target, IF_TABLE, ifCols);
        if (rows == null)
        {
            return null;
        }
        TreeMap map = new TreeMap();
        for (String[] row : rows)
        {
            Long index = toLong(row[0]);
            if (index == null)
            {
                continue;
            }
            Hashtable h = new Hashtable();
            h.put("Index", String.valueOf(index));
            h.put("hcTraffic", "false");
            for (int c = 1; c < ifCols.length; c++)
            {
                if (row[c] != null && !row[c].isEmpty())
                {
                    h.put(ifKeys[c], row[c]);
                }
            }
            map.put(index, h);
        }
        boolean partial = false;
        String[][] xrows = walk(target, IFX_TABLE, new String[] { "1", "18" });
        if (xrows != null)
        {
            String[][] indexes = walk(target, IF_TABLE, new String[] { "1" });
            for (int i = 0; indexes != null && i < xrows.length && i < indexes.length; i++)
            {
                Hashtable h = (Hashtable) map.get(toLong(indexes[i][0]));
                if (h != null)
                {
                    put(h, "ifName", xrows[i][0]);
                    put(h, "ifAlias", xrows[i][1]);
                }
            }
        }
        else
        {
            partial = true;
        }
        target.setObjectIDList(new String[] { IFX_TABLE + "6" });
        SnmpVarBind[][] hc = target.snmpGetAllVariableBindings();
        for (int i = 0; hc != null && i < hc.length; i++)
        {
            int[] oid = hc[i][0].getObjectID().toIntArray();
            Hashtable h = (Hashtable) map.get(Long.valueOf(oid[oid.length - 1]));
            if (h != null)
            {
                h.put("hcTraffic", "true");
            }
        }
        String[][] addrs = walk(target, IPADDR_TABLE, new String[] { "1", "2", "3" });
        if (addrs != null)
        {
            for (String[] a : addrs)
            {
                Hashtable h = (Hashtable) map.get(toLong(a[1]));
                if (h == null || a[0] == null)
                {
                    continue;
                }
                if (h.get("IPAddr") == null)
                {
                    h.put("IPAddr", a[0]);
                    put(h, "NetMask", a[2]);
                }
                else
                {
                    List subs = (List) h.get("SubInterfaces");
                    if (subs == null)
                    {
                        subs = new ArrayList();
                        h.put("SubInterfaces", subs);
                    }
                    subs.add(a[0]);
                }
            }
        }
        if (props != null)
        {
            props.setProperty("partialIfx", String.valueOf(partial));
        }
        return map;
    }

    private static String[][] walk(SnmpTarget target, String table, String[] columns)
    {
        String[] oids = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            oids[i] = table + columns[i];
        }
        target.setObjectIDList(oids);
        return target.snmpGetAllList();
    }

    private static void put(Hashtable h, String key, String value)
    {
        if (value != null)
        {
            h.put(key, value);
        }
    }

    private static Long toLong(String s)
    {
        try
        {
            return s == null ? null : Long.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
