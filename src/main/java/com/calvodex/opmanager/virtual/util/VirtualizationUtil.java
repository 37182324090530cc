package com.calvodex.opmanager.virtual.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareConstants;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.vmware.vim25.mo.ServerConnection;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Work common to the virtualisation monitors (VMware, Hyper-V, Xen and Nutanix): the devices that
 * stand for virtual entities, their discovery, monitors, state and removal, and the virtual
 * hierarchy of the device tree.
 */
public class VirtualizationUtil {

    public static final List<String> PARENT_TYPES = Arrays.asList("VMware-vCenter", "VMware-Host", "HyperV-Host", "Xen-Host", "Nutanix-Cluster", "Nutanix-Host");
    public static final List<String> VM_TYPES = Arrays.asList("VMware-VM", "HyperV-VM", "Xen-VM", "Nutanix-VM");

    /** Poll data community of each virtual entity type. */
    public static final Properties vmcomprop = new Properties();

    static {
        // The poll data community of each entity type is the type name itself.
        for (String entityType : new String[]{"HostSystem", "VirtualMachine", "Datastore", "ClusterComputeResource", "Datacenter", "ResourcePool"}) {
            vmcomprop.setProperty(entityType, entityType);
        }
    }

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9A-Fa-f:.]+(%[A-Za-z0-9]+)?$");

    public static boolean isNullOrBlank(String value) {
        // A value of "null" in any case, with or without surrounding spaces, counts as blank along
        // with null and whitespace-only strings, so callers can pass values read back from text.
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    /**
     * True for an IPv4 address in dotted form or an IPv6 address; host names are not resolved.
     */
    public static boolean isValidIPAddress(String address) {
        if (isNullOrBlank(address)) {
            return false;
        }
        String value = address.trim();
        if (IPV4.matcher(value).matches()) {
            return true;
        }
        // Only strings with a colon and nothing but hex digits, colons, dots and an optional %zone
        // reach InetAddress, so a host name is never looked up here.
        if (value.indexOf(':') != -1 && IPV6_CHARS.matcher(value).matches()) {
            try {
                return InetAddress.getByName(value).getAddress().length == 16;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    private static TopoAPI getTopoAPI() {
        return (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    private static PollAPI getPollAPI() {
        return (PollAPI) NmsUtil.getAPI("PollAPI");
    }

    /**
     * Errors while closing are only logged, so a failed close never hides the result or the
     * exception of the query.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while closing the statement", ex);
        }
    }

    /**
     * The first column of the query's first row, with id as its only parameter; null when there
     * is no row.
     */
    public static String getMoNameForViQuery(String query, Object id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setObject(1, id);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while running " + query + " for " + id, ex);
        } finally {
            close(rs, ps);
        }
        return null;
    }

    private static boolean exists(String query, Object id) {
        // A failed query counts as no match.
        return getMoNameForViQuery(query, id) != null;
    }

    // ------------------------------------------------------------------ device state

    /** True when the device is managed (not unmanaged and not in maintenance). */
    public static boolean isDeviceInManagedState(String moName) {
        DeviceCache dc = moName != null ? DeviceCacheHandler.getInstance().getDevice(moName) : null;
        // A device whose state is 5 (what isDeviceInDownTime treats as downtime) or 4 is not
        // managed, even with its managed flag set.
        return dc != null && dc.getManaged() && dc.getState() != 4 && dc.getState() != 5;
    }

    /** True when the device is in a downtime (maintenance) schedule. */
    public static boolean isDeviceInDownTime(String moName) {
        DeviceCache dc = moName != null ? DeviceCacheHandler.getInstance().getDevice(moName) : null;
        return dc != null && dc.getState() != null && dc.getState() == 5;
    }

    /** True when the device is one of an HA pair and its primary is down. */
    public static boolean isDevicePrimaryStateDown(String moName) {
        DeviceCache dc = moName != null ? DeviceCacheHandler.getInstance().getDevice(moName) : null;
        return dc != null && dc.getIsHAPair() && dc.getPrimaryState() == 2;
    }

    /** The name of a severity, for the status of a device. */
    public static String getStatusString(int status) {
        String name = SeverityInfo.getInstance().getName(status);
        // A status with no severity name falls back to its number, e.g. "7".
        return name != null ? NmsUtil.GetString(name) : String.valueOf(status);
    }

    /** True for a device that stands for a virtual machine or a hypervisor host. */
    public static boolean isVirtualServer(ManagedObject obj) {
        if (!(obj instanceof OpManagerObject)) {
            return false;
        }
        String vType = ((OpManagerObject) obj).getVirtualType();
        // vCenters and Nutanix clusters are parent types but not virtual servers here; only
        // machines and the four host types count.
        return vType != null && (VM_TYPES.contains(vType) || "VMware-Host".equals(vType) || "HyperV-Host".equals(vType) || "Xen-Host".equals(vType)
                || "Nutanix-Host".equals(vType));
    }

    /**
     * Whether the device is a virtualisation server whose hosts or machines are devices too:
     * "isParent" and "virtualType"; null when the device is not known.
     */
    public static Properties isParent(String moName) {
        DeviceCache dc = moName != null ? DeviceCacheHandler.getInstance().getDevice(moName) : null;
        if (dc == null) {
            return null;
        }
        Properties props = new Properties();
        String vType = dc.getVirtualType();
        // isParent is the string "true" or "false"; virtualType is left out when the device has
        // none.
        props.setProperty("isParent", String.valueOf(vType != null && PARENT_TYPES.contains(vType)));
        if (vType != null) {
            props.setProperty("virtualType", vType);
        }
        return props;
    }

    /** True while an inventory discovery of the device is running. */
    public static boolean checkIfDiscoveryInProgress(String moName) {
        DeviceCache dc = moName != null ? DeviceCacheHandler.getInstance().getDevice(moName) : null;
        // The status is checked under both the DNS name (the device name when none is cached) and
        // the device name, because discovery may be recorded under either.
        String dnsName = dc != null && dc.getDnsName() != null ? dc.getDnsName() : moName;
        return "INPROGRESS".equalsIgnoreCase(VMDiscoveryStatus.getInstance().getStatus(dnsName))
                || "INPROGRESS".equalsIgnoreCase(VMDiscoveryStatus.getInstance().getStatus(moName));
    }

    /**
     * Virtual types whose devices have no hardware serial number of their own to read.
     */
    public static ArrayList getExcludedVTypetoFetchSerialNumber() {
        // A new list each call, so callers can add to it without touching VM_TYPES.
        return new ArrayList(VM_TYPES);
    }

    /**
     * Parent categories that a device standing for a virtual entity may be moved to.
     */
    public static List<String> getAllowedCategoryChanges() {
        return Arrays.asList("Server", "Desktop", "DomainController");
    }

    /** True when the device stands for an entity of any virtualisation monitor. */
    public static boolean isDeviceMappedToAnyVirtualServer(Long moid) {
        // Ids below 1 are never looked up.
        if (moid == null || moid < 1) {
            return false;
        }
        // The tables are checked in turn and the first match ends the search.
        return exists("SELECT ENTITY_ID FROM VwENTITYMOMAPPING WHERE MOID = ?", moid)
                || exists("SELECT ENTITY_ID FROM XenEntityMOMap WHERE MOID = ?", moid)
                || exists("SELECT ENTITYID FROM HyperVEntityMOMap WHERE MOID = ?", moid)
                || exists("SELECT HOST_ID FROM NXHOSTTOMOMAP WHERE MOID = ?", moid)
                || exists("SELECT VM_ID FROM NXVMTOMOMAP WHERE MOID = ?", moid);
    }

    /**
     * Whether the vCenter of the VMware entity that the device stands for names its entities by
     * their display name.
     */
    public static boolean isEntityNameAsDisplayNameEnabled(String moName) {
        String value = getMoNameForViQuery("SELECT vc.DISPLAYNAME_AS_ENTITYNAME FROM VwVCENTERPROPS vc INNER JOIN VwENTITYMOMAPPING ve ON vc.VCENTER_ID = ve.VCENTER_ID"
                + " INNER JOIN ManagedObject mo ON ve.MOID = mo.MOID WHERE mo.NAME = ?", moName);
        // The flag is read back as text, so "true", "t" and "1" all count as enabled; anything
        // else, or no row, is false.
        return value != null && ("true".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value) || "1".equals(value));
    }

    // ------------------------------------------------------------------ topology

    /**
     * Sets the device's virtual type; "" or null makes it a plain device again.
     */
    public static void updateVirtualType(String moName, String virtualType) {
        TopoAPI topoAPI = getTopoAPI();
        ManagedObject mo = null;
        try {
            // checkOut locks the device; the finally block unlocks it whenever a device was
            // returned, even when the update fails, so it is never left locked.
            mo = topoAPI.checkOut(moName, 5);
            if (mo == null) {
                return;
            }
            Properties props = new Properties();
            // Properties cannot hold null, so null is stored as "".
            props.setProperty("virtualType", virtualType != null ? virtualType : "");
            mo.setProperties(props);
            topoAPI.updateObject(mo, true, false);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while updating the virtual type of " + moName, ex);
        } finally {
            if (mo != null) {
                try {
                    topoAPI.unlock(mo);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "Exception while unlocking " + moName, ex);
                }
            }
        }
    }

    /**
     * A device that stands for an entity with no address of its own (a datastore): name,
     * entityName (its display name) and entityMOType (its type and virtual type). Returns the
     * device as stored.
     */
    public static ManagedObject addVirtualManagedObject(Properties props, String vendor) throws Exception {
        String name = props.getProperty("name");
        String entityType = props.getProperty("entityMOType");
        OpManagerObject opmObj = new OpManagerObject();
        opmObj.setName(name);
        // Without entityName the display name is the device name.
        opmObj.setDisplayName(props.getProperty("entityName", name));
        opmObj.setType(entityType);
        opmObj.setCategory("Virtual");
        Properties moProps = new Properties();
        moProps.setProperty("virtualType", entityType);
        moProps.setProperty("vendorName", vendor);
        opmObj.setProperties(moProps);
        TopoAPI topoAPI = getTopoAPI();
        topoAPI.addObject(opmObj);
        // Read back by name so the caller gets the device as stored rather than the object built
        // here.
        return topoAPI.getByName(name);
    }

    public static void deleteVirtualManagedObject(String moName) throws Exception {
        TopoAPI topoAPI = getTopoAPI();
        ManagedObject mo = topoAPI.getByName(moName);
        if (mo != null) {
            // Deleting a device that does not exist does nothing.
            topoAPI.deleteObject(mo, false, false);
        }
    }

    /**
     * Applies the device template of the type to the device (its monitors and, with isAtRequired,
     * their adaptive thresholds).
     */
    public static void applyMOType(String moName, String type, String parentName, String category, boolean isAtRequired) {
        try {
            new ApplyDeviceType().applyDeviceType(moName, type, parentName, category, isAtRequired);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while applying the type " + type + " to " + moName, ex);
        }
    }

    public static void applyMOType(String moName, String type) {
        applyMOType(moName, type, null, null, false);
    }

    /**
     * Makes sure a device exists for the address and, with justUpdt, gives it the properties in
     * updateProps (devCategory, virtualType, osType, displayName). A device not yet known is
     * discovered with the credentials and waited for. The result holds result, moID, name,
     * dnsname, vendorID, alreadyExist and, on failure, message.
     */
    public static Map discoverDevice(String devName, String ipAddress, String[] credentials, String netmask, Map updateProps) {
        Map result = new HashMap();
        result.put("result", Boolean.FALSE);
        result.put("alreadyExist", Boolean.FALSE);
        // A value that is not an address is ignored and the device name is resolved instead; when
        // that also fails, the device is reported unreachable.
        String ip = isValidIPAddress(ipAddress) ? ipAddress : WatchUtil.getIP(devName);
        if (ip == null) {
            result.put("message", java.text.MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), devName));
            return result;
        }
        try {
            Map<String, String> present = IPMIDBUtil.checkIfDevicePresentInOPM(ip);
            if (present.get("moName") == null) {
                // With justUpdt the call only updates a known device; an unknown one is not
                // discovered and the lookup's message is returned.
                if (updateProps != null && Boolean.TRUE.equals(updateProps.get("justUpdt"))) {
                    result.put("message", present.get("message"));
                    return result;
                }
                List<String> devices = new ArrayList<String>();
                devices.add(ip);
                // A blank or "null" netmask defaults to 255.255.255.0.
                NetworkDiscovery.getInstance().startDevicesDiscovery(devices, credentials, isNullOrBlank(netmask) ? "255.255.255.0" : netmask, true);
                // The calling thread blocks for up to five minutes, checking every three seconds:
                // at most about 100 checks before giving up as unreachable.
                long waitUntil = System.currentTimeMillis() + 5L * 60L * 1000L;
                while (present.get("moName") == null && System.currentTimeMillis() < waitUntil) {
                    Thread.sleep(3000L);
                    present = IPMIDBUtil.checkIfDevicePresentInOPM(ip);
                }
                if (present.get("moName") == null) {
                    result.put("message", java.text.MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), devName));
                    return result;
                }
            } else {
                result.put("alreadyExist", Boolean.TRUE);
            }
            String moName = present.get("moName");
            result.put("name", moName);
            // A moid that is not a number throws here and ends in the generic failure message with
            // result still false.
            result.put("moID", Long.valueOf(present.get("moid")));
            DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(moName);
            result.put("dnsname", dc != null && dc.getDnsName() != null ? dc.getDnsName() : devName);
            // -1 stands for a vendor not known to the cache.
            result.put("vendorID", dc != null && dc.getVendorID() != null ? dc.getVendorID() : Long.valueOf(-1L));
            // Only reached for a device that already existed, since justUpdt with an unknown
            // device returned above.
            if (updateProps != null && Boolean.TRUE.equals(updateProps.get("justUpdt"))) {
                updateDeviceProps(moName, updateProps);
            }
            // updateDeviceProps logs its own errors, so result is true even when the properties
            // were not applied.
            result.put("result", Boolean.TRUE);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while discovering " + devName, ex);
            result.put("message", NmsUtil.GetString("webclient.ipmonitoring.add.failed") + " : " + devName);
        }
        return result;
    }

    private static void updateDeviceProps(String moName, Map updateProps) {
        TopoAPI topoAPI = getTopoAPI();
        ManagedObject mo = null;
        try {
            mo = topoAPI.checkOut(moName, 5);
            if (mo == null) {
                return;
            }
            Properties props = new Properties();
            // Only the keys given are set: devCategory goes to category, osType to type; absent
            // keys leave the device's value as it is.
            if (updateProps.get("devCategory") != null) {
                props.setProperty("category", String.valueOf(updateProps.get("devCategory")));
            }
            if (updateProps.get("virtualType") != null) {
                props.setProperty("virtualType", String.valueOf(updateProps.get("virtualType")));
            }
            if (updateProps.get("osType") != null) {
                props.setProperty("type", String.valueOf(updateProps.get("osType")));
            }
            if (updateProps.get("displayName") != null) {
                props.setProperty("displayName", String.valueOf(updateProps.get("displayName")));
            }
            mo.setProperties(props);
            topoAPI.updateObject(mo, true, false);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while updating the properties of " + moName, ex);
        } finally {
            if (mo != null) {
                try {
                    topoAPI.unlock(mo);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "Exception while unlocking " + moName, ex);
                }
            }
        }
    }

    /**
     * Makes a device that no longer stands for a virtual entity a plain device again.
     */
    public static void updateEntityMODefParams(String moName) {
        if (moName != null) {
            updateVirtualType(moName, "");
        }
    }

    // ------------------------------------------------------------------ poll data

    /** The poll data matching the properties (protocol, parentObj, name, policyName, ...). */
    public static Vector<PolledData> getVirtualEntityPolledData(Properties match) {
        try {
            // Any error gives an empty vector, never null from this path.
            return (Vector<PolledData>) getPollAPI().getObjects("PolledData", match);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while reading the poll data matching " + match, ex);
            return new Vector<PolledData>();
        }
    }

    /** Removes the poll data matching the properties. */
    public static void removePolledDatas(Properties match) {
        PollAPI pollAPI = getPollAPI();
        Vector<PolledData> pds = getVirtualEntityPolledData(match);
        if (pds == null) {
            return;
        }
        for (PolledData pd : pds) {
            try {
                // A poll that cannot be removed is logged and the rest are still removed.
                pollAPI.removePoll(pd.getKey());
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "Exception while removing the poll data " + pd.getKey(), ex);
            }
        }
    }

    /**
     * The monitors that notification profiles of virtual devices can be set on: the names of the
     * virtualisation monitors' poll data, with their display names.
     */
    public static Properties getVIMonitorsForNotification() {
        Properties monitors = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only poll data of the four virtualisation protocols is listed; DISTINCT and the
            // Properties keys both keep each name once.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT DISTINCT NAME FROM Polleddata WHERE PROTOCOL IN (?, ?, ?, ?)");
            ps.setString(1, "VIWebService");
            ps.setString(2, "VIWMI");
            ps.setString(3, "XenService");
            ps.setString(4, "PrismAPI");
            rs = ps.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);
                // The display name is the name's localised string.
                monitors.setProperty(name, NmsUtil.GetString(name));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while reading the virtual monitors", ex);
        } finally {
            close(rs, ps);
        }
        return monitors;
    }

    /** The VirtualizationTasks row of the task, by column. */
    public static Map getTaskIdVsDetailMap(Long taskId) throws Exception {
        Map details = new HashMap();
        // Only the first row is used; an unknown task gives an empty map.
        DataObject dObj = DataAccess.get("VirtualizationTasks", new Criteria(new Column("VirtualizationTasks", "ID"), taskId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("VirtualizationTasks");
            for (String column : row.getColumns()) {
                details.put(column, row.get(column));
            }
        }
        return details;
    }

    // ------------------------------------------------------------------ entities

    /** Deletes the rows of the table whose column holds the entity id. */
    public static void deleteEntityIdDetails(String tableName, String columnName, Long entityId) throws Exception {
        DataAccess.delete(tableName, new Criteria(new Column(tableName, columnName), entityId, QueryConstants.EQUAL));
    }

    /**
     * The device of the virtualisation server that the entity (by id and virtual type) belongs
     * to: its vCenter or Hyper-V host; null when not known.
     */
    public static String getMONameForVirtualDevActions(Long entityID, String virtualType) {
        // For Hyper-V the id is first taken as a VM and its host's device looked up; when that
        // finds nothing, the id is taken as the host itself.
        if (virtualType != null && virtualType.startsWith("HyperV")) {
            String host = getMoNameForViQuery("SELECT mo.NAME FROM HyperVVMProps vm INNER JOIN HyperVEntityMOMap he ON vm.HOSTID = he.ENTITYID"
                    + " INNER JOIN ManagedObject mo ON he.MOID = mo.MOID WHERE vm.VMID = ?", entityID);
            return host != null ? host : getMoNameForViQuery("SELECT mo.NAME FROM HyperVEntityMOMap he INNER JOIN ManagedObject mo ON he.MOID = mo.MOID WHERE he.ENTITYID = ?", entityID);
        }
        // Every other virtual type is looked up as a VMware entity, giving the device of its
        // vCenter.
        return getMoNameForViQuery("SELECT mo.NAME FROM VwENTITYMOMAPPING ve INNER JOIN VwVCENTERPROPS vc ON ve.VCENTER_ID = vc.VCENTER_ID"
                + " INNER JOIN ManagedObject mo ON vc.MOID = mo.MOID WHERE ve.ENTITY_ID = ?", entityID);
    }

    /**
     * Whether the user of the request may act on the entity: the user must be allowed the
     * entity's virtualisation server.
     */
    public static boolean isUserAuthorizedForVirtualDevActions(Long entityID, String virtualType) {
        String moName = getMONameForVirtualDevActions(entityID, virtualType);
        if (moName == null) {
            // An entity with no known server device is refused, as is any error during the check.
            return false;
        }
        try {
            return APIDBUtil.getInstance().isAuthorised(moName);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while checking the authorisation for " + moName, ex);
            return false;
        }
    }

    private static Long getVMwareEntityId(Long moid) {
        String id = getMoNameForViQuery("SELECT ENTITY_ID FROM VwENTITYMOMAPPING WHERE MOID = ?", moid);
        return id != null ? Long.valueOf(id) : null;
    }

    /**
     * When a device standing for a VMware entity is deleted: a vCenter (or standalone host) takes
     * its inventory, credentials, session and rediscovery with it; any other entity only loses its
     * device.
     */
    public static void checkAndDeleteVMwareDeviceInfo(OpManagerObject obj) throws Exception {
        String vType = obj.getVirtualType();
        if (vType == null || !vType.startsWith("VMware-")) {
            return;
        }
        Long moid = obj.getMoID();
        String moName = obj.getName();
        // A row in VwVCENTERPROPS marks the device as a vCenter or standalone host; anything else
        // is handled as a single entity.
        String vCenterId = getMoNameForViQuery("SELECT VCENTER_ID FROM VwVCENTERPROPS WHERE MOID = ?", moid);
        if (vCenterId != null) {
            Long vcId = Long.valueOf(vCenterId);
            PreparedStatement ps = null;
            try {
                // Every other entity row of this vCenter gets MOID -4, keeping the rows but no
                // link to their devices; the server's own row is excluded.
                ps = NmsUtil.relapi.getPreparedStatement("UPDATE VwENTITYMOMAPPING SET MOID = ? WHERE VCENTER_ID = ? AND MOID <> ?");
                ps.setLong(1, -4L);
                ps.setLong(2, vcId);
                ps.setLong(3, moid);
                ps.executeUpdate();
            } finally {
                close(null, ps);
            }
            DataAccess.delete("VICredentialMap", new Criteria(new Column("VICredentialMap", "MOID"), moid, QueryConstants.EQUAL));
            DataAccess.delete("VwVCENTERPROPS", new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, QueryConstants.EQUAL));
            VMwareConstants.childCredentialsMap.remove(vcId);
            VMwareSessionHandler.getInstance().clearServerSessions(moName);
            VMwareServerObject.getInstance(moName).deleteServerRediscoveryTask();
        } else {
            Long entityId = getVMwareEntityId(moid);
            if (entityId != null) {
                VMwareUtil.clearMOMappings(entityId, Boolean.TRUE, Boolean.FALSE);
            }
        }
        // The cached device is dropped in both branches.
        VirtualDeviceCacheHandler.getInstance().removeVMwareDevice(moid);
    }

    /**
     * When a device standing for a Xen entity is deleted: the entity loses its device, and a pool
     * master's session is closed.
     */
    public static void checkAndDeleteXenDeviceInfo(OpManagerObject obj) throws Exception {
        String vType = obj.getVirtualType();
        if (vType == null || !vType.startsWith("Xen-")) {
            return;
        }
        Long moid = obj.getMoID();
        String entityId = getMoNameForViQuery("SELECT ENTITY_ID FROM XenEntityMOMap WHERE MOID = ?", moid);
        if (entityId != null) {
            XenUtil.clearMOMappings(Long.valueOf(entityId), Boolean.TRUE);
        }
        // The Xen session is cleared for any Xen device, not only a pool master.
        XenSessionHandler.clearXenSessionConnectionInfo(XenSessionHandler.getXenConnectionInfoIfExists(obj.getName()));
        VirtualDeviceCacheHandler.getInstance().removeXenDevice(moid);
    }

    /**
     * Detaches the device from the VMware entity it stands for before the device is deleted;
     * false when the device stands for no VMware entity of that type.
     */
    public static boolean checkAndUpdateVMwareEntityInfo(String moName, String entityType) {
        try {
            DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(moName);
            // The device must have exactly the given virtual type.
            if (dc == null || dc.getVirtualType() == null || !dc.getVirtualType().equals(entityType)) {
                return false;
            }
            Long entityId = getVMwareEntityId(dc.getMoID());
            if (entityId == null) {
                return false;
            }
            VMwareUtil.clearMOMappings(entityId, Boolean.TRUE, Boolean.FALSE);
            VirtualDeviceCacheHandler.getInstance().removeVMwareDevice(dc.getMoID());
            // Only a datastore's device is deleted here as well; other devices are kept.
            if ("VMware-Datastore".equals(entityType)) {
                deleteVirtualManagedObject(moName);
            }
            return true;
        } catch (Exception ex) {
            // Any failure is logged and reported as false.
            VirtualLogger.printErr(1, "Exception while detaching " + moName + " from its VMware entity", ex);
            return false;
        }
    }

    /**
     * A virtualisation server that is unmanaged (or goes into downtime) closes its sessions; one
     * managed again opens them on the next poll.
     */
    public static void handleManageUnmanageActionForVirtualParent(boolean manage, String moName, String virtualType, String type, String dnsName) {
        // Only virtualisation servers (PARENT_TYPES) have sessions to close; other devices are
        // ignored.
        if (virtualType == null || !PARENT_TYPES.contains(virtualType)) {
            return;
        }
        if (!manage) {
            // Hyper-V and Nutanix servers have no session closed here; only their discovery
            // resources are released.
            if (virtualType.startsWith("VMware-")) {
                VMwareSessionHandler.getInstance().clearServerSessions(moName);
            } else if (virtualType.startsWith("Xen-")) {
                XenSessionHandler.clearXenSessionConnectionInfo(XenSessionHandler.getXenConnectionInfoIfExists(moName));
            }
            VMDiscoveryStatus.getInstance().releaseResources(dnsName);
            VirtualLogger.printLog(1, "Sessions of the virtual server " + moName + " (" + type + ") are closed as it is unmanaged");
        } else {
            VirtualLogger.printLog(1, "The virtual server " + moName + " (" + type + ") is managed again");
        }
    }

    /**
     * Closes the server's VMware session when it no longer answers, so that the next request
     * opens a new one.
     */
    public static void checkAndClearVMwareSessionFromCache(String moName) {
        // Only a session that already exists is tested, so none is opened just to check it.
        if (VMwareSessionHandler.getInstance().getVimServiceIfExists(moName) == null) {
            return;
        }
        try {
            ServerConnection sc = VMwareSessionHandler.getInstance().getServerConnection(moName);
            // A missing connection or no current session counts as expired.
            if (sc == null || sc.getServiceInstance().getSessionManager().getCurrentSession() == null) {
                VMwareSessionHandler.getInstance().clearServerSessions(moName);
            }
        } catch (Exception ex) {
            // Any error while asking the server counts as an expired session too.
            VirtualLogger.printErr(1, "The VMware session of " + moName + " is no longer valid", ex);
            VMwareSessionHandler.getInstance().clearServerSessions(moName);
        }
    }

    // ------------------------------------------------------------------ device tree

    private static final String[] HIERARCHY_QUERIES = {
        // VMware hosts under their vCenter
        "SELECT hmo.NAME, vmo.NAME FROM VwHOSTPROPS h INNER JOIN VwENTITYMOMAPPING he ON h.VHOST_ID = he.ENTITY_ID INNER JOIN ManagedObject hmo ON he.MOID = hmo.MOID"
            + " INNER JOIN VwVCENTERPROPS vc ON h.VCENTER_ID = vc.VCENTER_ID INNER JOIN ManagedObject vmo ON vc.MOID = vmo.MOID WHERE hmo.MOID <> vmo.MOID",
        // VMware virtual machines under their host
        "SELECT mo.NAME, hmo.NAME FROM VwVMProps v INNER JOIN VwENTITYMOMAPPING ve ON v.VM_ID = ve.ENTITY_ID INNER JOIN ManagedObject mo ON ve.MOID = mo.MOID"
            + " INNER JOIN VwENTITYMOMAPPING he ON v.VHOST_ID = he.ENTITY_ID INNER JOIN ManagedObject hmo ON he.MOID = hmo.MOID",
        // Hyper-V virtual machines under their host
        "SELECT mo.NAME, hmo.NAME FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap ve ON v.VMID = ve.ENTITYID INNER JOIN ManagedObject mo ON ve.MOID = mo.MOID"
            + " INNER JOIN HyperVEntityMOMap he ON v.HOSTID = he.ENTITYID INNER JOIN ManagedObject hmo ON he.MOID = hmo.MOID",
        // Xen virtual machines under their host
        "SELECT mo.NAME, hmo.NAME FROM XenVMToHostMap v INNER JOIN XenEntityMOMap ve ON v.VM_ID = ve.ENTITY_ID INNER JOIN ManagedObject mo ON ve.MOID = mo.MOID"
            + " INNER JOIN XenEntityMOMap he ON v.XENSERVER_ID = he.ENTITY_ID INNER JOIN ManagedObject hmo ON he.MOID = hmo.MOID",
        // Nutanix virtual machines under their host
        "SELECT mo.NAME, hmo.NAME FROM NXVMTOHOSTMAP v INNER JOIN NXVMTOMOMAP ve ON v.VM_ID = ve.VM_ID INNER JOIN ManagedObject mo ON ve.MOID = mo.MOID"
            + " INNER JOIN NXHOSTTOMOMAP he ON v.HOST_ID = he.HOST_ID INNER JOIN ManagedObject hmo ON he.MOID = hmo.MOID"
    };

    /**
     * The virtual devices as a tree (jsTree nodes: id, parent, icon, a_attr): every virtual server
     * at the top, its hosts and virtual machines under it. With a customerID filter only that
     * site's devices are shown.
     */
    public static List getDeviceTreeforVirtualHierarchy(Map<String, String> filters) throws Exception {
        Long customerID = null;
        // The filter applies only in MSP central; -1 means all sites.
        if (NmsUtil.isMSPCentral && filters != null && filters.get("customerID") != null && Long.valueOf(filters.get("customerID")) != -1) {
            customerID = Long.valueOf(filters.get("customerID"));
        }
        // Keeps the display-name order of the query, so the returned list is sorted by display
        // name.
        Map<String, Map> nodes = new LinkedHashMap<String, Map>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT mo.NAME, opm.VIRTUALTYPE, mo.DISPLAYNAME, mo.STATUS FROM OpManagerObject opm INNER JOIN ManagedObject mo ON opm.NAME = mo.NAME"
                    + " WHERE opm.VIRTUALTYPE IN ('VMware-vCenter','VMware-Host','VMware-VM','HyperV-Host','HyperV-VM','Xen-Host','Xen-VM','Nutanix-Cluster','Nutanix-Host','Nutanix-VM')"
                    + (customerID != null ? " AND mo.SITEID = ?" : "") + " ORDER BY mo.DISPLAYNAME";
            ps = NmsUtil.relapi.getPreparedStatement(query);
            if (customerID != null) {
                ps.setLong(1, customerID);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                String moName = rs.getString(1);
                // Devices the user may not see are left out; their children then stay at the top
                // level.
                if (!APIDBUtil.getInstance().isAuthorised(moName)) {
                    continue;
                }
                Map node = new HashMap();
                node.put("id", moName);
                // "#" is the jsTree root, so every node starts at the top until a parent is found.
                node.put("parent", "#");
                // The icon class is built from the status, e.g. "status5".
                node.put("icon", "status" + rs.getInt(4));
                HashMap a_attr = new HashMap();
                a_attr.put("deviceName", moName);
                a_attr.put("displayName", rs.getString(3));
                a_attr.put("title", rs.getString(3));
                a_attr.put("uniqueName", rs.getString(3));
                a_attr.put("virtualType", rs.getString(2));
                a_attr.put("type", "device");
                node.put("a_attr", a_attr);
                nodes.put(moName, node);
            }
        } finally {
            close(rs, ps);
        }
        for (String query : HIERARCHY_QUERIES) {
            ps = null;
            rs = null;
            try {
                ps = NmsUtil.relapi.getPreparedStatement(query);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Map child = nodes.get(rs.getString(1));
                    String parent = rs.getString(2);
                    // A parent is set only when both nodes are in the tree, so no node ever points
                    // to a missing parent.
                    if (child != null && nodes.containsKey(parent)) {
                        child.put("parent", parent);
                    }
                }
            } catch (Exception ex) {
                VirtualLogger.printErr(4, "Exception while reading the virtual hierarchy", ex);
            } finally {
                close(rs, ps);
            }
        }
        return new ArrayList(nodes.values());
    }
}
