/*
 * Shared helper of the IPMI monitor, reached through a lazily created single instance. It loads
 * the status-to-severity table from an XML file into a shared map, and works out a device's vendor
 * from its type. It checks polled sensor values against stored thresholds and rearm values, and
 * builds alarm entries for the caller to raise. It also links the servers an IPMI device manages
 * to monitored devices, turning off their own hardware polling, and starts discovery when no
 * device has the address. Most methods log failures and return empty or "false" results instead of
 * throwing.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.ds.query.DataSet;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Common work of the IPMI monitor: the IPMI device and virtual types, the inventory schedule of
 * the IPMI devices, the sensor status severities, sensor thresholds, and the mapping of the
 * servers that an IPMI device manages to monitored devices.
 */
public class IPMIUtil {

    /**
     * Created on the first getInstance call; the synchronized getter makes sure only one is made.
     */
    private static IPMIUtil ipmiUtil = null;

    /** Virtual types of the IPMI devices, one per vendor and interface. */
    public static final List<String> ipmiVirtualTypes = Arrays.asList(IPMIConstants.dell_LOWER_VERSION_VTYPE, IPMIConstants.dell_HIGHER_VERSION_VTYPE,
            IPMIConstants.hp_ILO_VTYPE, IPMIConstants.ibm_IMM_VTYPE, IPMIConstants.sm_IPMI_VTYPE);

    /** Device types of the IPMI devices. */
    public static final List<String> ipmiDeviceTypes = Arrays.asList(IPMIConstants.dell_IDRAC_TYPE, IPMIConstants.hp_ILO_TYPE, IPMIConstants.ibm_IMM_TYPE,
            IPMIConstants.sm_IPMI_TYPE);

    /** Sensor status severities, read by getStatusDetailsfromXML. */
    static final String STATUS_XML = "conf" + File.separator + "OpManager" + File.separator + "ipmi" + File.separator + "IPMIStatusSeverity.xml";

    private IPMIUtil() {
    }

    public static synchronized IPMIUtil getInstance() {
        if (ipmiUtil == null) {
            ipmiUtil = new IPMIUtil();
        }
        return ipmiUtil;
    }

    /**
     * For example " NULL " and "   " both count as blank, as well as null itself.
     */
    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    /**
     * Closes the data set and gives the connection back; failures are only logged.
     */
    public void closeConnectionDataSet(DataSet ds, Connection con) {
        // Each close has its own try, so the connection is still closed when closing the data set
        // fails.
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: closeConnectionDataSet : Exception while closing the DataSet - " + ex.getMessage(), ex);
        }
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: closeConnectionDataSet : Exception while closing the Connection - " + ex.getMessage(), ex);
        }
    }

    /**
     * Puts every IPMI device into the daily inventory schedule of its managed servers.
     */
    public void startSchedule() {
        // Entries without "moName" are skipped, but the logged count still includes them.
        List<HashMap> ipmiDevices = IPMIDBUtil.getInstance().getIPMIDevicesDetails();
        for (HashMap device : ipmiDevices) {
            String moName = (String) device.get("moName");
            if (moName == null) {
                continue;
            }
            new IPMIScheduler(moName, (String) device.get("Type"), (String) device.get("vType"));
        }
        HardwareLogger.critical("IPMIUtil :: startSchedule : " + ipmiDevices.size() + " IPMI devices are scheduled for inventory");
    }

    /**
     * Reads the sensor status severities into OpManagerServerUtil.ipmiSeverityMap, by lower-cased
     * device type, then category, then status. The file holds
     * &lt;Type name=".."&gt;&lt;Category name=".."&gt;&lt;Status value=".." severity=".."/&gt;. Without
     * the file the map stays empty.
     */
    public void getStatusDetailsfromXML() {
        File xmlFile = new File(PureUtils.rootDir + File.separator + STATUS_XML);
        if (!xmlFile.exists()) {
            HardwareLogger.critical("IPMIUtil :: getStatusDetailsfromXML : " + xmlFile + " does not exist");
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A file that contains a DOCTYPE fails to parse; the catch only logs it, so the shared
            // map keeps its earlier value.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(xmlFile);
            Map<String, HashMap> severityMap = new HashMap<>();
            // getElementsByTagName searches all descendants, so Category elements are found at any
            // depth under a Type, and Status at any depth under a Category.
            NodeList types = doc.getElementsByTagName("Type");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                HashMap<String, HashMap> categoryMap = new HashMap<>();
                NodeList categories = type.getElementsByTagName("Category");
                for (int j = 0; j < categories.getLength(); j++) {
                    Element category = (Element) categories.item(j);
                    HashMap<String, String> statusMap = new HashMap<>();
                    NodeList statuses = category.getElementsByTagName("Status");
                    for (int k = 0; k < statuses.getLength(); k++) {
                        Element status = (Element) statuses.item(k);
                        // When a category lists the same status value twice, the later severity
                        // replaces the earlier one.
                        statusMap.put(status.getAttribute("value"), status.getAttribute("severity"));
                    }
                    categoryMap.put(category.getAttribute("name"), statusMap);
                }
                // Only the type name is lower-cased; category names and status values are stored
                // as written, and getSeverityStatus matches statuses without regard to case.
                severityMap.put(type.getAttribute("name").toLowerCase(), categoryMap);
            }
            // The shared map is replaced only after the whole file has been read, so a failure
            // part-way leaves the old table in place.
            OpManagerServerUtil.ipmiSeverityMap = severityMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: getStatusDetailsfromXML : Exception while reading " + xmlFile + " - " + ex.getMessage(), ex);
        }
    }

    /**
     * Vendor of an IPMI device from its device type or, when that is not given, its virtual type.
     * Returns null for any other device.
     */
    public String getIPMIVendorName(String type, String virtualType) {
        // The device type takes precedence. The checks are case sensitive and run in the order
        // Dell, HP, IBM, Supermicro; for example "IPMI-HP iLO" gives HP and "IPMI-Dell iDRAC
        // Redfish" gives Dell.
        String value = type != null ? type : virtualType;
        if (value == null) {
            return null;
        }
        if (value.contains(IPMIConstants.dell_Vendor)) {
            return IPMIConstants.dell_Vendor;
        } else if (value.contains(IPMIConstants.hp_Vendor)) {
            return IPMIConstants.hp_Vendor;
        } else if (value.contains(IPMIConstants.ibm_Vendor)) {
            return IPMIConstants.ibm_Vendor;
        } else if (value.contains(IPMIConstants.sm_Vendor)) {
            return IPMIConstants.sm_Vendor;
        }
        return null;
    }

    /**
     * One threshold of the edit sensor threshold request, from the parameters named after the
     * severity: &lt;severity&gt;Value, &lt;severity&gt;Type and &lt;severity&gt;Message.
     */
    public Properties getThresholdProps(OpmCommonUtil.Severity sev, HttpServletRequest request) {
        // The enum constant's name is lower-cased, so a constant named ABC reads parameters
        // abcValue, abcType and abcMessage.
        String prefix = sev.toString().toLowerCase();
        Properties props = new Properties();
        props.setProperty("severityName", prefix);
        props.setProperty("severity", String.valueOf(sev.getSeverity()));
        // The value parameter must be present, since it is trimmed; the type may be left out, and
        // a missing message becomes an empty string.
        props.setProperty("thresholdValue", request.getParameter(prefix + "Value").trim());
        String type = request.getParameter(prefix + "Type");
        if (type != null) {
            props.setProperty("thresholdType", type);
        }
        String message = request.getParameter(prefix + "Message");
        props.setProperty("message", message != null ? message : "");
        return props;
    }

    /**
     * The sensor row with its thresholds and rearm value, as the sensor threshold form shows them.
     */
    public Map getIPMISensorProps(Long sensorID) {
        Map toReturn = new HashMap();
        try {
            DataObject sensorDO = IPMIDBUtil.getInstance().getIPMISensorDetails(sensorID);
            if (sensorDO == null || sensorDO.isEmpty()) {
                return toReturn;
            }
            Row sensorRow = sensorDO.getFirstRow("HardwareSensor");
            toReturn.put("sensorID", sensorID);
            toReturn.put("sensorName", sensorRow.get("SENSORNAME"));
            toReturn.put("alertEnabled", sensorRow.get("ALERT_SENSOR_FAILURE"));
            toReturn.put("lastPolledValue", IPMIDBUtil.getInstance().getSensorLastPolledValue(sensorID));
            boolean thresholdEnabled = false;
            Iterator<Row> itr = sensorDO.getRows("HardwareThresholdvalues");
            while (itr.hasNext()) {
                Row row = itr.next();
                // A row whose severity number gives null from valueOf is skipped and does not
                // enable thresholds.
                OpmCommonUtil.Severity sev = OpmCommonUtil.Severity.valueOf(((Number) row.get("Severity")).intValue());
                if (sev == null) {
                    continue;
                }
                String prefix = sev.toString().toLowerCase();
                toReturn.put(prefix + "Value", row.get("ThresholdValue"));
                toReturn.put(prefix + "Type", row.get("ThresholdType"));
                toReturn.put(prefix + "Message", row.get("Message"));
                // failureThreshold is shared by all the rows, so the last row read sets it.
                toReturn.put("failureThreshold", row.get("FailureThreshold"));
                thresholdEnabled = true;
            }
            itr = sensorDO.getRows("HardwareRearmvalues");
            // Only the first rearm row is shown.
            if (itr.hasNext()) {
                Row row = itr.next();
                toReturn.put("rearmValue", row.get("RearmValue"));
                toReturn.put("rearmType", row.get("RearmType"));
                toReturn.put("rearmMessage", row.get("RearmMessage"));
            }
            toReturn.put("thresholdEnabled", thresholdEnabled);
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: getIPMISensorProps : Exception while fetching the sensor [" + sensorID + "] properties - " + ex.getMessage(), ex);
        }
        return toReturn;
    }

    /**
     * Checks a polled sensor value against the sensor's thresholds, most severe first. A value
     * that violates a threshold for FailureThreshold polls in a row queues an alarm of that
     * severity; a value back within the rearm value (or within every threshold when there is no
     * rearm value) clears a raised one. The returned map holds isExist ("true" when the sensor has
     * thresholds), failureCount and threshSeverity (the new threshold state, when it changes).
     */
    public Map generateThresholdEvent(DataObject sensorDataObject, Row sensorRow, IPMICollectedInfo colInfo, long value, List alarmEventList) {
        Map thresholdMap = new HashMap();
        try {
            Long sensorID = (Long) sensorRow.get("SENSORID");
            DataObject thresholdDO = IPMIDBUtil.getInstance().getSensorThresholdDataObject(sensorID);
            if (thresholdDO == null || thresholdDO.isEmpty()) {
                return thresholdMap;
            }
            thresholdMap.put("isExist", "true");
            String sensorName = (String) sensorRow.get("SENSORNAME");
            Object stateObj = sensorRow.get("THRESHOLDSTATE");
            // A sensor with no stored state counts as cleared (REARM), and one with no stored
            // count starts at 0.
            int oldState = stateObj != null ? ((Number) stateObj).intValue() : OpmCommonUtil.Severity.REARM.getSeverity();
            Object countObj = sensorRow.get("FAILURECOUNT");
            int failureCount = countObj != null ? ((Number) countObj).intValue() : 0;

            // The TreeMap orders the rows by severity number, so the loop takes the violated row
            // with the lowest number. With thresholds severity 1 "gt 90" and severity 2 "gt 80", a
            // value of 95 picks severity 1. Two rows with the same severity keep only the later
            // one.
            TreeMap<Integer, Row> thresholds = new TreeMap<>();
            Iterator<Row> itr = thresholdDO.getRows("HardwareThresholdvalues");
            while (itr.hasNext()) {
                Row row = itr.next();
                thresholds.put(((Number) row.get("Severity")).intValue(), row);
            }
            Row violated = null;
            for (Row row : thresholds.values()) {
                if (isViolated((String) row.get("ThresholdType"), value, ((Number) row.get("ThresholdValue")).longValue())) {
                    violated = row;
                    break;
                }
            }
            String units = colInfo.getSensorDetails("Units");
            if (violated != null) {
                failureCount++;
                int severity = ((Number) violated.get("Severity")).intValue();
                Object failureThreshold = violated.get("FailureThreshold");
                // Without a FailureThreshold, one violating poll is enough.
                long allowed = failureThreshold != null ? ((Number) failureThreshold).longValue() : 1;
                // With FailureThreshold 3 and a stored count of 1, the next violation makes the
                // count 2 and raises nothing; the one after makes 3 and raises the alarm.
                // Requiring a new severity stops the same state from being alarmed on every poll,
                // while the count keeps growing.
                if (failureCount >= allowed && severity != oldState) {
                    thresholdMap.put("threshSeverity", severity);
                    alarmEventList.add(getAlarmMap(sensorName, getThresholdMessage((String) violated.get("Message"), sensorName, colInfo, value, units), severity));
                }
            } else {
                // Any poll within all thresholds resets the count, so violations must come in
                // consecutive polls.
                failureCount = 0;
                int clear = OpmCommonUtil.Severity.REARM.getSeverity();
                if (oldState != clear) {
                    Iterator<Row> rearmItr = thresholdDO.getRows("HardwareRearmvalues");
                    Row rearm = rearmItr.hasNext() ? rearmItr.next() : null;
                    // The rearm condition is checked with the same comparison as thresholds. With
                    // rearm type "lt" and value 70, a reading of 65 clears the state; a reading of
                    // 75 keeps it and raises nothing, though the count is still reset.
                    boolean rearmed = rearm == null || rearm.get("RearmValue") == null
                            || isViolated((String) rearm.get("RearmType"), value, ((Number) rearm.get("RearmValue")).longValue());
                    if (rearmed) {
                        thresholdMap.put("threshSeverity", clear);
                        String message = rearm != null ? (String) rearm.get("RearmMessage") : null;
                        alarmEventList.add(getAlarmMap(sensorName, getThresholdMessage(message, sensorName, colInfo, value, units), clear));
                    }
                }
            }
            // The new count is only returned; this method does not write the sensor row, so the
            // caller must store it and any threshSeverity.
            thresholdMap.put("failureCount", failureCount);
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: generateThresholdEvent : Exception while checking thresholds of " + sensorRow.get("SENSORNAME") + " - " + ex.getMessage(), ex);
        }
        return thresholdMap;
    }

    private static boolean isViolated(String type, long value, long threshold) {
        // A missing type is compared as greater-than; an unknown type never counts as violated.
        if (type == null || "greaterThan".equalsIgnoreCase(type) || "gt".equalsIgnoreCase(type)) {
            return value > threshold;
        } else if ("lessThan".equalsIgnoreCase(type) || "lt".equalsIgnoreCase(type)) {
            return value < threshold;
        } else if ("equal".equalsIgnoreCase(type) || "equalTo".equalsIgnoreCase(type)) {
            return value == threshold;
        } else if ("notEqual".equalsIgnoreCase(type)) {
            return value != threshold;
        }
        return false;
    }

    private static String getThresholdMessage(String message, String sensorName, IPMICollectedInfo colInfo, long value, String units) {
        // Joins the localized label, sensor name, category, and the value with its units, then
        // appends the configured message after " - " when one is set.
        StringBuilder builder = new StringBuilder().append(NmsUtil.GetString("webclient.report.status.hardwaresensor")).append(" ")
                .append(NmsUtil.GetString("webclient.report.status.message.name")).append(" ").append(sensorName).append(". ")
                .append(NmsUtil.GetString("webclient.report.status.message.cateory")).append(" ").append(colInfo.getCategory()).append(". ")
                .append(value).append(units != null ? " " + units : "");
        if (message != null && !message.trim().isEmpty()) {
            builder.append(" - ").append(message);
        }
        return builder.toString();
    }

    private static HashMap<String, Object> getAlarmMap(String sensorName, String message, int severity) {
        HashMap<String, Object> alarmMap = new HashMap<>();
        alarmMap.put("sensorName", sensorName);
        alarmMap.put("alarmMessage", message);
        alarmMap.put("severity", severity);
        return alarmMap;
    }

    /**
     * A managed server whose hardware the IPMI device monitors needs no hardware monitor of its
     * own: its hardware polled data are made inactive, stamped with the time they were mapped.
     */
    public void handleManagedServerHardwareDevice(Long hwmoid) {
        PreparedStatement ps = null;
        try {
            // When this gives more than 0, the device is taken as already handled and left
            // unchanged.
            long mappedDays = IPMIDBUtil.getInstance().getManagedServerHWMappedDays(hwmoid);
            if (mappedDays > 0) {
                return;
            }
            String agent = com.me.opmanager.server.cache.DeviceCacheHandler.getInstance().getDevice(hwmoid).getName();
            // Turns off the device's HWMON polled data and its VMware hardware entry, matched by
            // agent name; both values are bound as parameters.
            String query = "UPDATE Polleddata SET ACTIVE = ? WHERE AGENT = ? AND (Protocol = 'HWMON' OR OID = 'virtual.vmware.hardware')";
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, "false");
            ps.setString(2, agent);
            NmsUtil.relapi.executeUpdate(ps);
            // The mapping time is recorded only after the update succeeds, because an exception
            // skips this line.
            IPMIDBUtil.getInstance().updateMappedTimeInHWPolleddata(agent, System.currentTimeMillis());
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: handleManagedServerHardwareDevice : Exception while handling the hardware monitor of " + hwmoid + " - " + ex.getMessage(), ex);
        } finally {
            // Only the statement is closed here; no result set is opened.
            IPMIDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /**
     * Maps a managed server of an IPMI device to the monitored device at the given address. When
     * no device has that address, the address is discovered with the chosen credentials, and the
     * next inventory run maps the discovered device.
     */
    public Map<String, String> mapServersWithMO(String ipAddress, Long entityID, String[] credNames, String virtualType) {
        Map<String, String> result = new HashMap<>();
        try {
            // An address that does not resolve is reported as not reachable, and nothing is mapped
            // or discovered.
            String resolvedIP = WatchUtil.getIP(ipAddress);
            if (resolvedIP == null) {
                result.put("result", "false");
                result.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), ipAddress));
                return result;
            }
            Map<String, String> present = IPMIDBUtil.checkIfDevicePresentInOPM(resolvedIP);
            if (present.get("moid") != null) {
                Long moid = Long.valueOf(present.get("moid"));
                IPMIDBUtil.getInstance().insertManagedServerMOID(entityID, moid);
                // When a device already has the address, it is mapped at once and its own hardware
                // polling is turned off.
                handleManagedServerHardwareDevice(moid);
                result.put("result", "true");
                result.put("moName", present.get("moName"));
                result.put("status", present.get("message"));
            } else {
                List<String> devices = new ArrayList<>();
                devices.add(resolvedIP);
                // "true" here means only that discovery of the single address has started; the
                // mapping itself happens later.
                NetworkDiscovery.getInstance().startDevicesDiscovery(devices, credNames, "255.255.255.0");
                result.put("result", "true");
                result.put("status", NmsUtil.GetString("webclient.admin.addnode.discovery.started"));
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: mapServersWithMO : Exception while mapping " + ipAddress + " - " + ex.getMessage(), ex);
            result.put("result", "false");
            result.put("status", NmsUtil.GetString("webclient.ipmonitoring.add.failed") + " : " + ipAddress);
        }
        return result;
    }

    /**
     * Gives the database result as the text "true" or "false"; an exception gives "false".
     */
    public Map<String, String> unMapEntity(Long entityID) {
        Map<String, String> result = new HashMap<>();
        try {
            boolean done = IPMIDBUtil.getInstance().unMapEntity(entityID);
            result.put("result", String.valueOf(done));
        } catch (Exception ex) {
            HardwareLogger.error("IPMIUtil :: unMapEntity : Exception while unmapping the managed server " + entityID + " - " + ex.getMessage(), ex);
            result.put("result", "false");
        }
        return result;
    }
}
