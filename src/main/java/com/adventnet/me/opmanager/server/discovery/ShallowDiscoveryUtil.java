package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The shallow discovery of a profile and what follows it. The scan (ShallowDiscovery) keeps each
 * device it finds in DiscoveredDevices (its SNMP details in SNMPDiscoveredDevices) and shows it
 * to the session that started it; the devices approved there are added in depth
 * (DeviceDeepDiscovery), the others are kept as unapproved (DiscoveryUnapprovedDevices) when the
 * discovery is finished, and devices can be ignored (DiscoveryIgnoredDevices) so that no
 * discovery looks at them again.
 */
public class ShallowDiscoveryUtil {

    /**
     * Built on the first getInstance call. Every caller then shares one instance and its maps.
     */
    private static ShallowDiscoveryUtil handle = null;

    /** The scans running, by profile id. */
    public static Map<Long, ShallowDiscovery> profileShallowDiscInstanceMap = new ConcurrentHashMap<Long, ShallowDiscovery>();
    /** The session that follows the discovery of a profile, by profile id. */
    public static Map<Long, String> profileIdVsSessionIdMap = new ConcurrentHashMap<Long, String>();

    /** The most shallow discoveries that run at once. */
    static final int MAX_DISCOVERIES = 3;

    /** The deep discovery of the approved devices of a profile, the profile's properties, and when it was last given devices. */
    private final Map<Long, DeviceDeepDiscovery> profileDeepDiscMap = new ConcurrentHashMap<Long, DeviceDeepDiscovery>();
    private final Map<Long, Properties> profilePropsMap = new ConcurrentHashMap<Long, Properties>();
    private final Map<Long, Long> deepDiscLastUsed = new ConcurrentHashMap<Long, Long>();

    /** A deep discovery stops after 15 minutes without devices. */
    private static final long DEEP_DISCOVERY_IDLE = 900000L;

    private static final String DISCOVERED = "DiscoveredDevices";
    private static final String UNAPPROVED = "DiscoveryUnapprovedDevices";
    private static final String IGNORED = "DiscoveryIgnoredDevices";
    private static final String SNMP_DISCOVERED = "SNMPDiscoveredDevices";

    private static final String[] DEVICE_COLUMNS = {"PROFILEID", "NAME", "IPADDRESS", "DISPLAYNAME", "CATEGORY", "DEVICETYPE", "VENDORNAME",
        "ISSNMP", "SNMPCREDENTIALID", "WMICREDENTIALID", "CLICREDENTIALID", "DEVICEREACHABLE", "DISCOVEREDTIME"};

    public static synchronized ShallowDiscoveryUtil getInstance() {
        if (handle == null) {
            handle = new ShallowDiscoveryUtil();
        }
        return handle;
    }

    private ShallowDiscoveryUtil() {
    }

    // ---------------------------------------------------------------- the discovery of a profile

    /**
     * Starts the shallow discovery of a profile (its properties, with the "sessionId" to show it
     * to), in a thread of its own when inThread is set: 3 when three discoveries run already,
     * 2 when this profile's runs already, 1 when started.
     */
    public Integer startDeviceDiscovery(final Properties props, boolean inThread) {
        // A missing or non-numeric "profileId" throws here, before anything is started.
        final Long profileId = Long.valueOf(props.getProperty("profileId"));
        // The lock makes the duplicate check, the count check and the put one step.
        // ConcurrentHashMap alone would let two starts pass the checks together.
        synchronized (profileShallowDiscInstanceMap) {
            if (profileShallowDiscInstanceMap.containsKey(profileId)) {
                DiscoveryAPI.println(1, "ShallowDiscoveryUtil: the discovery of the profile " + profileId + " runs already");
                return 2;
            }
            if (profileShallowDiscInstanceMap.size() >= MAX_DISCOVERIES) {
                DiscoveryAPI.println(1, "ShallowDiscoveryUtil: " + MAX_DISCOVERIES + " discoveries run already; the profile " + profileId + " is not started");
                // The code returned is the limit itself. Changing MAX_DISCOVERIES to 1 or 2 would
                // make it read as another result.
                return MAX_DISCOVERIES;
            }
            // Devices left from the last run are cleared first. addDeviceObject refuses an address
            // the profile holds already, so without this a rerun would keep none of them.
            stopDeepDiscovery(profileId);
            clearShallowDiscoveredDevices(profileId);
            profilePropsMap.put(profileId, props);
            String sessionId = props.getProperty("sessionId");
            // A session id may come as the text "null". It is treated as none, so no session
            // follows the profile.
            if (sessionId != null && !sessionId.equals("null")) {
                profileIdVsSessionIdMap.put(profileId, sessionId);
            }
            // Put before the scan starts so the runnable finds it. A second start of this profile
            // is refused until the finally block removes it.
            profileShallowDiscInstanceMap.put(profileId, new ShallowDiscovery(props));
        }
        Runnable scan = new Runnable() {
            public void run() {
                try {
                    profileShallowDiscInstanceMap.get(profileId).initDiscovery(props);
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: the discovery of the profile " + profileId + " failed", e);
                } finally {
                    // Removed even when the scan fails, so a failed scan never holds one of the
                    // MAX_DISCOVERIES places.
                    profileShallowDiscInstanceMap.remove(profileId);
                }
            }
        };
        if (inThread) {
            new Thread(scan, "ShallowDiscovery-" + profileId).start();
        } else {
            // Run in the caller's thread, 1 is returned only after the scan ends, and also when it
            // failed.
            scan.run();
        }
        return 1;
    }

    /**
     * Finishes the discovery of a profile: a running scan is stopped, the devices approved are
     * added, and those not approved are kept as unapproved.
     */
    public void stopDeviceDiscovery(Long profileId) {
        if (profileId == null) {
            return;
        }
        ShallowDiscovery scan = profileShallowDiscInstanceMap.get(profileId);
        if (scan != null) {
            scan.stopDiscovery(profileId);
        }
        // A deep discovery is built here when the profile has none or its last one is idle, as
        // long as its properties are known. The else branch is taken only when they are not.
        DeviceDeepDiscovery deepDisc = getDeepDiscovery(profileId, 1);
        if (deepDisc != null) {
            deepDisc.stopDiscovery(profileId);
        } else {
            moveToUnApprovedDevices(null, profileId);
            clearShallowDiscoveredDevices(profileId);
        }
        // The maps are cleared only after the deep discovery is stopped, since getDeepDiscovery
        // above needs the profile's properties.
        profileDeepDiscMap.remove(profileId);
        deepDiscLastUsed.remove(profileId);
        profilePropsMap.remove(profileId);
        profileIdVsSessionIdMap.remove(profileId);
    }

    /** Stops the deep discovery left from an earlier discovery of the profile. */
    private void stopDeepDiscovery(Long profileId) {
        DeviceDeepDiscovery deepDisc = profileDeepDiscMap.remove(profileId);
        deepDiscLastUsed.remove(profileId);
        if (deepDisc != null) {
            deepDisc.stopThreadsinDiscovery();
        }
    }

    /**
     * The deep discovery of the approved devices of a profile, a new one when it has none or its
     * last has stopped for lack of devices; null when the profile's properties are not known.
     */
    private synchronized DeviceDeepDiscovery getDeepDiscovery(Long profileId, int deviceCount) {
        Long lastUsed = deepDiscLastUsed.get(profileId);
        DeviceDeepDiscovery deepDisc = profileDeepDiscMap.get(profileId);
        // Reused only when both the discovery and its time are held and it was used less than
        // 900000 ms ago. Each reuse restarts the 15 minutes.
        if (deepDisc != null && lastUsed != null && System.currentTimeMillis() - lastUsed < DEEP_DISCOVERY_IDLE) {
            deepDiscLastUsed.put(profileId, System.currentTimeMillis());
            return deepDisc;
        }
        Properties props = profilePropsMap.get(profileId);
        if (props == null) {
            return null;
        }
        if (deepDisc != null) {
            deepDisc.stopThreadsinDiscovery();
        }
        // The count is at least 1, so 0 gives 1. This is the Properties the profile was started
        // with, changed in place, and the value is an Integer, so getProperty("deviceCount") on it
        // gives null.
        props.put("deviceCount", Integer.valueOf(Math.max(deviceCount, 1)));
        deepDisc = new DeviceDeepDiscovery(props);
        profileDeepDiscMap.put(profileId, deepDisc);
        deepDiscLastUsed.put(profileId, System.currentTimeMillis());
        return deepDisc;
    }

    /**
     * Adds the devices (addresses or names) in depth: those the discovery of the profile found,
     * and those kept as unapproved.
     */
    public boolean approveDevicesToDiscover(List<String> devices, Long profileId) {
        if (devices == null || devices.isEmpty()) {
            return false;
        }
        try {
            List<String> shallow = new ArrayList<String>();
            if (profileId != null) {
                // With no profile, found devices are not looked at and only unapproved ones are
                // queued.
                for (DiscoveredDeviceObject device : getDiscoveredDevices(devices, profileId, false)) {
                    shallow.add(device.ipAddress);
                }
            }
            DeviceDeepDiscovery deepDisc = shallow.isEmpty() ? null : getDeepDiscovery(profileId, shallow.size());
            if (deepDisc == null && !shallow.isEmpty()) {
                // found before a restart: the profile's discovery is gone, its devices are added without it
                deepDisc = new DeviceDeepDiscovery(shallow.size());
            }
            if (deepDisc != null) {
                deepDisc.addToDiscoveryQueue(shallow, profileId);
            }
            List<String> unapproved = new ArrayList<String>();
            for (DiscoveredDeviceObject device : getDiscoveredDevices(devices, null, true)) {
                // A device both found and kept as unapproved is queued once, with the profile.
                if (!shallow.contains(device.ipAddress)) {
                    unapproved.add(device.ipAddress);
                }
            }
            if (!unapproved.isEmpty()) {
                new DeviceDeepDiscovery(unapproved.size()).addToDiscoveryQueue(unapproved, (DeviceDeepDiscovery) null);
            }
            DiscoveryAPI.println(1, "ShallowDiscoveryUtil: approved " + shallow + " of the profile " + profileId + " and the unapproved " + unapproved);
            // False when none of the devices was found or unapproved. Devices matching neither are
            // passed over without notice.
            return deepDisc != null || !unapproved.isEmpty();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not approve " + devices, e);
            return false;
        }
    }

    public String getProfileSessionId(Long profileId) {
        return profileId == null ? null : profileIdVsSessionIdMap.get(profileId);
    }

    public String getProfileSessionId(long profileId) {
        // Boxes the id for the Long overload; a primitive id is never null.
        return getProfileSessionId(Long.valueOf(profileId));
    }

    /**
     * What is shown of a discovery: its percentage and, when given, a found device (profileId,
     * vendorName, vendorId and its properties under "props").
     */
    public Map<String, Object> getDataToPush(int percentage, Properties shallowDiscObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            Properties prop = new Properties();
            prop.put("percentage", percentage);
            if (shallowDiscObject != null) {
                prop.put("data", shallowDiscObject);
            }
            JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(prop);
            map.put("data", dataObj);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not build the progress of a discovery", ex);
        }
        return map;
    }

    /**
     * The progress of the discovery of a profile.
     */
    public Map<String, Object> getDataToPush(int percentage, Long profileId) {
        Properties prop = new Properties();
        if (profileId != null) {
            // Without a profile, an empty Properties is still passed, so "data" is always set by
            // this overload.
            prop.put("profileId", profileId);
            prop.put("discoveryId", profileId);
        }
        return getDataToPush(percentage, prop);
    }

    // ---------------------------------------------------------------- the devices found

    /**
     * Keeps a device the discovery of a profile found; false when the profile has it already.
     */
    public boolean addDeviceObject(DiscoveredDeviceObject deviceObj) {
        try {
            Row key = new Row(DISCOVERED);
            key.set("PROFILEID", Long.valueOf(deviceObj.profileID));
            key.set("IPADDRESS", deviceObj.ipAddress);
            // A duplicate is judged by profile and address. The same address found by another
            // profile is kept as a row of its own.
            if (!DataAccess.get(DISCOVERED, key).isEmpty()) {
                return false;
            }
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(toRow(DISCOVERED, deviceObj));
            // -1 means no SNMP credential; getDiscoveredDevices reads a missing credential as -1
            // too.
            if (deviceObj.snmpCredentialID != -1) {
                // SNMP details are keyed by name across all profiles. Any earlier row of the name
                // is dropped, so the last device kept with that name gives the details.
                DataAccess.delete(SNMP_DISCOVERED, new Criteria(new Column(SNMP_DISCOVERED, "NAME"), deviceObj.name, QueryConstants.EQUAL));
                Row snmp = new Row(SNMP_DISCOVERED);
                snmp.set("NAME", deviceObj.name);
                snmp.set("PROFILEID", Long.valueOf(deviceObj.profileID));
                snmp.set("IPADDRESS", deviceObj.ipAddress);
                snmp.set("SYSOID", deviceObj.sysOID);
                snmp.set("SYSNAME", deviceObj.sysName);
                snmp.set("SYSDESC", deviceObj.sysDesc);
                snmp.set("SNMPVERSION", deviceObj.snmpVersion);
                dObj.addRow(snmp);
            }
            DataAccess.add(dObj);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not keep the device " + deviceObj.ipAddress, e);
            return false;
        }
    }

    private Row toRow(String table, DiscoveredDeviceObject deviceObj) {
        Row row = new Row(table);
        row.set("PROFILEID", Long.valueOf(deviceObj.profileID));
        row.set("NAME", deviceObj.name);
        row.set("IPADDRESS", deviceObj.ipAddress);
        row.set("DISPLAYNAME", deviceObj.displayName);
        row.set("CATEGORY", deviceObj.category);
        row.set("DEVICETYPE", deviceObj.deviceType);
        row.set("VENDORNAME", deviceObj.vendorName);
        // A device with an SNMP credential counts as SNMP even when isSnmp is not set.
        row.set("ISSNMP", Boolean.valueOf(deviceObj.isSnmp || deviceObj.snmpCredentialID != -1));
        row.set("SNMPCREDENTIALID", Long.valueOf(deviceObj.snmpCredentialID));
        row.set("WMICREDENTIALID", Long.valueOf(deviceObj.wmiCredentialID));
        row.set("CLICREDENTIALID", Long.valueOf(deviceObj.cliCredentialID));
        row.set("DEVICEREACHABLE", Boolean.valueOf(deviceObj.deviceReachable));
        row.set("DISCOVEREDTIME", Long.valueOf(System.currentTimeMillis()));
        return row;
    }

    /** The rows of a device table as they are, copied into another table. */
    private Row copyRow(Row from, String table) {
        Row row = new Row(table);
        // Only DEVICE_COLUMNS are copied, so a column added to the device tables must be added
        // there or it is lost on a move. DISCOVEREDTIME is kept as it was.
        for (String column : DEVICE_COLUMNS) {
            row.set(column, from.get(column));
        }
        return row;
    }

    /** The devices of the addresses or names given (all when none is). */
    private Criteria devicesCriteria(String table, List devices) {
        Object[] values = devices.toArray();
        // The same values are matched against both addresses and names, so a list may mix them.
        return new Criteria(new Column(table, "IPADDRESS"), values, QueryConstants.IN).or(new Criteria(new Column(table, "NAME"), values, QueryConstants.IN));
    }

    private Criteria criteria(String table, List devices, Long profileId) {
        // Null when neither devices nor profile is given, meaning no restriction. The profile is
        // joined to the address-or-name match as a whole.
        Criteria crit = devices == null ? null : devicesCriteria(table, devices);
        if (profileId != null) {
            Criteria byProfile = new Criteria(new Column(table, "PROFILEID"), profileId, QueryConstants.EQUAL);
            crit = crit == null ? byProfile : crit.and(byProfile);
        }
        return crit;
    }

    /**
     * The devices (addresses or names; all when null) that the discovery of a profile (any when
     * null) found, or with fromUnapproved those kept as unapproved, with their SNMP details.
     */
    public List<DiscoveredDeviceObject> getDiscoveredDevices(List<String> devices, Long profileId, boolean fromUnapproved) {
        List<DiscoveredDeviceObject> toRet = new ArrayList<DiscoveredDeviceObject>();
        String table = fromUnapproved ? UNAPPROVED : DISCOVERED;
        // An empty list means no devices, unlike null, which means all.
        if (devices != null && devices.isEmpty()) {
            return toRet;
        }
        try {
            DataObject dObj = DataAccess.get(table, criteria(table, devices, profileId));
            for (Iterator<Row> it = dObj.getRows(table); it.hasNext();) {
                Row row = it.next();
                Long pid = row.get("PROFILEID") == null ? Long.valueOf(-1) : ((Number) row.get("PROFILEID")).longValue();
                DiscoveredDeviceObject device = new DiscoveredDeviceObject(pid, (String) row.get("NAME"), (String) row.get("IPADDRESS"));
                device.displayName = (String) row.get("DISPLAYNAME");
                device.category = (String) row.get("CATEGORY");
                device.deviceType = (String) row.get("DEVICETYPE");
                device.vendorName = (String) row.get("VENDORNAME");
                device.snmpCredentialID = longValue(row.get("SNMPCREDENTIALID"));
                device.wmiCredentialID = longValue(row.get("WMICREDENTIALID"));
                device.cliCredentialID = longValue(row.get("CLICREDENTIALID"));
                // ISSNMP is read as a Boolean or as the text "true".
                device.isSnmp = Boolean.TRUE.equals(row.get("ISSNMP")) || "true".equals(String.valueOf(row.get("ISSNMP")));
                // A missing value counts as reachable; only a stored false is unreachable.
                device.deviceReachable = !"false".equals(String.valueOf(row.get("DEVICEREACHABLE")));
                if (device.isSnmp) {
                    // Looked up by name alone, as addDeviceObject keeps one SNMP row per name.
                    // This is one query for each SNMP device.
                    Row snmp = DataAccess.get(SNMP_DISCOVERED, new Criteria(new Column(SNMP_DISCOVERED, "NAME"), device.name, QueryConstants.EQUAL)).getRow(SNMP_DISCOVERED);
                    if (snmp != null) {
                        device.sysOID = (String) snmp.get("SYSOID");
                        device.sysName = (String) snmp.get("SYSNAME");
                        device.sysDesc = (String) snmp.get("SYSDESC");
                        device.snmpVersion = (String) snmp.get("SNMPVERSION");
                    }
                }
                toRet.add(device);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not read the devices of " + table, e);
        }
        return toRet;
    }

    private static long longValue(Object value) {
        // A missing value gives -1, the value used for "none"; a value that is not a Number
        // throws.
        return value == null ? -1 : ((Number) value).longValue();
    }

    /**
     * The devices the discovery of a profile found, as shown: all, or those whose display name,
     * type or category has the text.
     */
    public List getShallowDiscoveredDevicesList(long profileId, String searchText) {
        List toRet = new ArrayList();
        for (DiscoveredDeviceObject device : getDiscoveredDevices(null, Long.valueOf(profileId), false)) {
            Properties props = device.getProperties();
            if (searchText != null && !searchText.equals("")) {
                // The fields are joined with a newline, so a match cannot run from one field into
                // the next. The match is case-sensitive.
                String text = props.getProperty("displayName", "") + "\n" + props.getProperty("deviceType", "") + "\n" + props.getProperty("category", "");
                if (!text.contains(searchText)) {
                    continue;
                }
            }
            toRet.add(props);
        }
        return toRet;
    }

    /**
     * Whether another device found by the discovery of the profile has the display name.
     */
    public boolean isShallowObjDisplayNamePresent(Properties discProfileProps, String displayName) {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(Long.valueOf(discProfileProps.getProperty("profileId")));
        types.add(ReportUtil.LONG);
        values.add(displayName);
        types.add(ReportUtil.STRING);
        List rows = ReportUtil.getResult("SELECT COUNT(*) FROM " + DISCOVERED + " WHERE PROFILEID=? AND DISPLAYNAME=?", values, types);
        // The asked-about device is expected to be kept already, so its own row makes a count of 1
        // and more than 1 means another device.
        return !rows.isEmpty() && ((Number) ((List) rows.get(0)).get(0)).intValue() > 1;
    }

    /**
     * Forgets the devices the discovery of a profile found (and their SNMP details, unless kept
     * as unapproved).
     */
    public void clearShallowDiscoveredDevices(Long profileId) {
        try {
            DataObject dObj = DataAccess.get(DISCOVERED, new Criteria(new Column(DISCOVERED, "PROFILEID"), profileId, QueryConstants.EQUAL));
            // Names are collected before the delete so their SNMP rows can be dropped after it.
            List<String> names = new ArrayList<String>();
            for (Iterator<Row> it = dObj.getRows(DISCOVERED); it.hasNext();) {
                names.add((String) it.next().get("NAME"));
            }
            DataAccess.delete(DISCOVERED, new Criteria(new Column(DISCOVERED, "PROFILEID"), profileId, QueryConstants.EQUAL));
            // This runs after the delete, so SNMP details stay only for names still found by
            // another profile or kept as unapproved.
            removeSNMPDetails(names);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not clear the devices of the profile " + profileId, e);
        }
    }

    /** Drops the SNMP details of the names that no device table holds any more. */
    private void removeSNMPDetails(List<String> names) throws Exception {
        if (names.isEmpty()) {
            return;
        }
        List<String> kept = new ArrayList<String>();
        // Ignored devices do not keep SNMP details. For example, of the names [a, b], with a still
        // unapproved, only b's row goes.
        for (String table : new String[]{DISCOVERED, UNAPPROVED}) {
            for (Iterator<Row> it = DataAccess.get(table, new Criteria(new Column(table, "NAME"), names.toArray(), QueryConstants.IN)).getRows(table); it.hasNext();) {
                kept.add((String) it.next().get("NAME"));
            }
        }
        List<String> gone = new ArrayList<String>(names);
        gone.removeAll(kept);
        if (!gone.isEmpty()) {
            DataAccess.delete(SNMP_DISCOVERED, new Criteria(new Column(SNMP_DISCOVERED, "NAME"), gone.toArray(), QueryConstants.IN));
        }
    }

    /**
     * Forgets the devices (addresses or names) that discoveries found.
     */
    public void removeFromDiscoveredDevices(List<String> devices) {
        delete(DISCOVERED, devices, null);
    }

    /**
     * Drops the SNMP details of the device of a profile.
     */
    public void removeFromSNMPDiscoveredDevices(Long profileId, String name) {
        try {
            Criteria crit = new Criteria(new Column(SNMP_DISCOVERED, "NAME"), name, QueryConstants.EQUAL);
            if (profileId != null) {
                crit = crit.and(new Criteria(new Column(SNMP_DISCOVERED, "PROFILEID"), profileId, QueryConstants.EQUAL));
            }
            DataAccess.delete(SNMP_DISCOVERED, crit);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not drop the SNMP details of " + name, e);
        }
    }

    /**
     * Drops the SNMP details of the devices (addresses or names).
     */
    public void removeFromSNMPDiscoveredDevices(List<String> devices) {
        delete(SNMP_DISCOVERED, devices, null);
    }

    private boolean delete(String table, List devices, Long profileId) {
        // Null or empty deletes nothing, so an empty list never means every row. True only when a
        // row was removed.
        if (devices == null || devices.isEmpty()) {
            return false;
        }
        try {
            return DataAccess.delete(table, criteria(table, devices, profileId)) > 0;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not remove " + devices + " from " + table, e);
            return false;
        }
    }

    /**
     * Moves devices (addresses or names; all when null) between the device tables: those of the
     * profile (any when null) in the table from go to the table to.
     */
    private boolean move(String from, String to, List devices, Long profileId) {
        if (devices != null && devices.isEmpty()) {
            return false;
        }
        try {
            DataObject source = DataAccess.get(from, criteria(from, devices, profileId));
            if (source.isEmpty()) {
                return false;
            }
            DataObject target = DataAccess.constructDataObject();
            List<Object> addresses = new ArrayList<Object>();
            for (Iterator<Row> it = source.getRows(from); it.hasNext();) {
                Row row = it.next();
                addresses.add(row.get("IPADDRESS"));
                target.addRow(copyRow(row, to));
            }
            DataAccess.delete(to, new Criteria(new Column(to, "IPADDRESS"), addresses.toArray(), QueryConstants.IN));
            DataAccess.add(target);
            Criteria moved = new Criteria(new Column(from, "IPADDRESS"), addresses.toArray(), QueryConstants.IN);
            Criteria selected = criteria(from, devices, profileId);
            DataAccess.delete(from, selected == null ? moved : moved.and(selected));
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not move " + devices + " from " + from + " to " + to, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- unapproved devices

    /**
     * Keeps devices (addresses or names; all when null) the discovery of a profile found, and
     * any of them that were ignored, as unapproved.
     */
    public boolean moveToUnApprovedDevices(List<String> devices, Long profileId) {
        boolean moved = move(DISCOVERED, UNAPPROVED, devices, profileId);
        if (devices != null) {
            // The move is called before || so it always runs. Written as moved || move(...), it
            // would be skipped once the first move succeeded. Ignored devices move only when the
            // list is given, so null never brings back every ignored device.
            moved = move(IGNORED, UNAPPROVED, devices, null) || moved;
        }
        return moved;
    }

    /**
     * Forgets devices (addresses or names) kept as unapproved.
     */
    public void removeFromUnApprovedDevices(List devices) {
        if (delete(UNAPPROVED, devices, null)) {
            try {
                // removeSNMPDetails matches names, so only the entries given as names reach SNMP
                // details here.
                removeSNMPDetails(new ArrayList<String>(devices));
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not drop the SNMP details of " + devices, e);
            }
        }
    }

    /**
     * The addresses and names of the devices kept as unapproved.
     */
    public List<String> getAllUnapprovedDevices() {
        return getAddressesAndNames(UNAPPROVED);
    }

    public List<Map<String, Object>> getAllUnApprovedDevicesDetails() {
        return getDetails(UNAPPROVED);
    }

    // ---------------------------------------------------------------- ignored devices

    /**
     * Ignores devices (addresses or names): those kept as unapproved, or found by the discovery
     * of the profile.
     */
    public boolean moveToIgnoredDevices(List<String> devices, Long profileId) {
        boolean moved = move(UNAPPROVED, IGNORED, devices, null);
        if (profileId != null) {
            // As above, the move stays left of || so it runs even when unapproved devices were
            // moved already.
            moved = move(DISCOVERED, IGNORED, devices, profileId) || moved;
        }
        if (moved) {
            // SNMP details are dropped by address or name for any profile, even when another
            // profile's discovery still finds the name.
            delete(SNMP_DISCOVERED, devices, null);
        }
        return moved;
    }

    /**
     * Ignores the devices (addresses or names) no longer.
     */
    public boolean removeFromIgnoredDevices(List devices) {
        return delete(IGNORED, devices, null);
    }

    /**
     * The addresses and names of the ignored devices.
     */
    public List<String> getAllIgnoredDevices() {
        return getAddressesAndNames(IGNORED);
    }

    public List<Map<String, Object>> getAllIgnoredDevicesDetails() {
        return getDetails(IGNORED);
    }

    private List<String> getAddressesAndNames(String table) {
        List<String> toRet = new ArrayList<String>();
        for (Object obj : ReportUtil.getResult("SELECT IPADDRESS, NAME FROM " + table)) {
            for (Object value : (List) obj) {
                if (value != null && !toRet.contains(value.toString())) {
                    toRet.add(value.toString());
                }
            }
        }
        return toRet;
    }

    /** The devices of a table with the name of the profile that found them. */
    private List<Map<String, Object>> getDetails(String table) {
        List<Map<String, Object>> toRet = new ArrayList<Map<String, Object>>();
        String[] keys = {"name", "ipAddress", "displayName", "category", "deviceType", "vendorName", "isSnmp", "profileId", "discoveredTime", "profileName"};
        // The selected columns must stay in the order of keys. The LEFT JOIN keeps devices whose
        // profile is gone, and their profileName becomes "".
        for (Object obj : ReportUtil.getResult("SELECT d.NAME, d.IPADDRESS, d.DISPLAYNAME, d.CATEGORY, d.DEVICETYPE, d.VENDORNAME, d.ISSNMP, d.PROFILEID, d.DISCOVEREDTIME, p.PROFILENAME"
                + " FROM " + table + " d LEFT JOIN DiscoveryProfile p ON p.PROFILEID=d.PROFILEID ORDER BY d.IPADDRESS")) {
            List row = (List) obj;
            Map<String, Object> device = new HashMap<String, Object>();
            for (int i = 0; i < keys.length; i++) {
                device.put(keys[i], row.get(i) == null ? "" : row.get(i));
            }
            toRet.add(device);
        }
        return toRet;
    }

    /**
     * The display names of the devices (addresses or names) in one of the device tables.
     */
    public List<String> getDevicesDisplayName(String table, List devices) {
        List<String> toRet = new ArrayList<String>();
        if (devices == null || devices.isEmpty()) {
            return toRet;
        }
        String tableName = null;
        for (String t : new String[]{DISCOVERED, UNAPPROVED, IGNORED}) {
            // Only the three device tables are accepted, in any case. Their own spelling is used
            // in the query, so no other table name reaches it.
            if (t.equalsIgnoreCase(table)) {
                tableName = t;
            }
        }
        if (tableName == null) {
            DiscoveryAPI.println(1, "ShallowDiscoveryUtil: " + table + " holds no discovered devices");
            return toRet;
        }
        try {
            for (Iterator<Row> it = DataAccess.get(tableName, devicesCriteria(tableName, devices)).getRows(tableName); it.hasNext();) {
                Row row = it.next();
                // The name is used when there is no display name.
                Object name = row.get("DISPLAYNAME") != null ? row.get("DISPLAYNAME") : row.get("NAME");
                if (name != null && !toRet.contains(name.toString())) {
                    toRet.add(name.toString());
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not read the display names of " + devices, e);
        }
        return toRet;
    }

    // ---------------------------------------------------------------- discovery reports

    /**
     * Marks the devices (display names, addresses or names) that their discovery reported as
     * not approved with a new action and its description.
     */
    public void updateNetworkDiscoveryReports(String action, List<String> devices) {
        updateNetworkDiscoveryReports(action, ScheduleDiscoveryUtil.getInstance().getActionDescription(action), devices, false);
    }

    public void updateNetworkDiscoveryReports(String action, String actionDescription, List devices) {
        updateNetworkDiscoveryReports(action, actionDescription, devices, false);
    }

    /**
     * As above, for the devices reported as ignored when fromIgnored is set.
     */
    public void updateNetworkDiscoveryReports(String action, String actionDescription, List devices, boolean fromIgnored) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        try {
            Object[] values = devices.toArray();
            UpdateQuery query = new UpdateQueryImpl("NetworkDiscoveryReports");
            query.setUpdateColumn("ACTION", action);
            query.setUpdateColumn("ACTIONDESCRITION", actionDescription);
            // Only reports still marked UN_APPROVED, or IGNORED with fromIgnored, are changed.
            // Reports with other actions stay. A device matches by device name or address.
            query.setCriteria(new Criteria(new Column("NetworkDiscoveryReports", "ACTION"), fromIgnored ? "IGNORED" : "UN_APPROVED", QueryConstants.EQUAL)
                    .and(new Criteria(new Column("NetworkDiscoveryReports", "DEVICENAME"), values, QueryConstants.IN).or(new Criteria(new Column("NetworkDiscoveryReports", "IPADDRESS"), values, QueryConstants.IN))));
            DataAccess.update(query);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ShallowDiscoveryUtil: could not mark " + devices + " as " + action + " in the discovery reports", e);
        }
    }
}
