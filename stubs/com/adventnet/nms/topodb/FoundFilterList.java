/* Stand-in for the host framework's FoundFilterList: the discovery filters that found objects pass
   through, and the device types known by system OID: the program's (refreshOIDData) and those
   created while it runs. */
package com.adventnet.nms.topodb;

import com.adventnet.snmp.beans.SnmpTarget;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class FoundFilterList
{
    /** Failure thresholds of interfaces by physical media; none are configured. */
    public static Hashtable intfFailureThresholds = new Hashtable();

    private static final List<FoundFilter> FILTERS = new CopyOnWriteArrayList<FoundFilter>();
    private static final Map<String, List<String>> TYPES_BY_OID = new ConcurrentHashMap<String, List<String>>();
    private static final Map<String, String> VENDOR_BY_OID = new ConcurrentHashMap<String, String>();

    /** Passes the object through each filter in turn; a filter that answers null drops it. */
    public ManagedObject applyFilters(ManagedObject obj, TopoAPI api)
    {
        ManagedObject result = obj;
        for (FoundFilter f : FILTERS) {
            if (result == null) {
                break;
            }
            try {
                result = f.filterObject(result, api);
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Discovery filter " + f, e);
            }
        }
        return result;
    }

    /**
     * The properties a found node takes, for the object the caller makes of it (which keeps its own
     * class name). Nothing is asked of the device here, so a node of no known type is of the type
     * "Unknown", as the program's discoveries name a device they cannot identify.
     */
    public ManagedObject getMOProperties(ManagedObject obj)
    {
        if (obj.getType() == null) {
            obj.setType("Unknown");
        }
        obj.setClassname(null);
        return obj;
    }

    /** Device types known for the OID, or null when none is. */
    public List getDeviceType(String sysOID)
    {
        List<String> types = sysOID == null ? null : TYPES_BY_OID.get(sysOID);
        return types == null ? null : new ArrayList<String>(types);
    }

    /** The first device type known for the OID, or null. */
    public String getDeviceType(String sysOID, SnmpTarget target)
    {
        List<String> types = sysOID == null ? null : TYPES_BY_OID.get(sysOID);
        return types == null || types.isEmpty() ? null : types.get(0);
    }

    /** The longest known OID that the given one starts with; the OID itself when none is known. */
    public String getNearestOID(String sysOID)
    {
        if (sysOID == null) {
            return null;
        }
        String best = null;
        for (String oid : TYPES_BY_OID.keySet()) {
            if ((sysOID.equals(oid) || sysOID.startsWith(oid + ".")) && (best == null || oid.length() > best.length())) {
                best = oid;
            }
        }
        return best == null ? sysOID : best;
    }

    public String getVendorNameFromOID(String sysOID)
    {
        if (sysOID == null) {
            return null;
        }
        String nearest = getNearestOID(sysOID);
        return VENDOR_BY_OID.get(nearest);
    }

    /** Windows versions by OID and description are the host's device-type data; none is known. */
    public String getWindowsVersion(String sysOID, String sysDescr)
    {
        return null;
    }

    public void createNewDeviceType(String deviceType, String vendorName, String sysOID)
    {
        if (deviceType == null || sysOID == null) {
            return;
        }
        List<String> types = TYPES_BY_OID.computeIfAbsent(sysOID, k -> new CopyOnWriteArrayList<String>());
        if (!types.contains(deviceType)) {
            types.add(deviceType);
        }
        if (vendorName != null) {
            VENDOR_BY_OID.put(sysOID, vendorName);
        }
    }

    /** Identifiers of device types are the program's; none is known here. */
    public Long getDeviceTypeId(String deviceType)
    {
        return null;
    }

    /** Reads the program's device types by system OID (DevicePackage, DeviceTypeToSysOID) in. */
    public void refreshOIDData()
    {
        String sql = "select DevicePackage.DEVICETYPE, DeviceTypeToSysOID.SYSOID from DevicePackage inner join DeviceTypeToSysOID"
                + " on DeviceTypeToSysOID.DEVICETYPEID=DevicePackage.DEVICETYPEID order by DevicePackage.DEVICETYPEID";
        try (Connection con = TableStore.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                createNewDeviceType(rs.getString(1), null, rs.getString(2));
            }
        } catch (SQLException e) {
            TableStore.LOG.log(Level.WARNING, "Device types by system OID", e);
        }
    }
}
