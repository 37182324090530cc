/*
 * Stores and reads hardware-health data for managed devices: component, inventory, category,
 * parameter, sensor and statistics tables, plus the PolledData rows that schedule hardware
 * polling. Discovery starts in populateHardwareInfo, which picks a vendor from device properties
 * or by probing SNMP OIDs and writes a HardwareComponent row. doDeepDiscovery then reads inventory
 * over SNMP, stores it through addOrUpdateHardwareInfo and adds the polling entry. Sensor readings
 * handed to addOrUpdateSensorDetails are merged into the tables, sensors no longer reported are
 * removed, and alarms go out through generateAlarm and generateEvent. Callers share static state:
 * the global HardwareProps cache, the hardwarePDs MOID cache, the XML severity map and the lazily
 * fetched PollAPI and report datasource ID.
 */
package com.calvodex.opmanager.hardwaremonitoring.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.CategoryFinder;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDiscoveryScheduler;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.server.util.SnmpLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility for Hardware Inventory
 */
public class HardwareSensorUtil {

    /**
     * Category types from HardwareCategory in TYPE order. getHardwareSensorType clears and refills
     * this same list instance, so a caller holding the returned reference sees its contents change
     * on the next refresh.
     */
    public static List<String> listSensorType = new ArrayList<>();
    /**
     * Localized labels keyed by the SENSOR_* codes. Only the constructor fills this map, so alarm
     * messages built before any instance exists get a null label from the lookup.
     */
    public static Map<Long, String> sensorHealthStateMap = new Hashtable();
    static Map<String, Integer> categoryMap = new HashMap();
    /**
     * Status codes run from 1 to 5, and a lower number is a worse state; 7 is outside that scale.
     * getHardwareChassisHealth depends on this order when it takes Math.min of the sensor state
     * and the threshold state.
     */
    public static final long SENSOR_GREEN = 5L;
    public static final long SENSOR_RED = 1L;
    public static final long SENSOR_UNKNOWN = 7L;
    public static final long SENSOR_YELLOW = 3L;
    public static final long SENSOR_ORANGE = 2L;
    public static final long SENSOR_PURPLE = 4L;
    /**
     * Alarm entities are built as moID_ALARM_CODE_sensorID or moID_THRESHOLD_ALARM_CODE_sensorID.
     * The underscores inside the codes make these split on '_' into 4 and 5 parts respectively,
     * e.g. 42_Hardware_Critical_7 gives 4 parts. actionForClearOrDeleteAlarm depends on that count
     * to tell the two kinds apart.
     */
    public static final String ALARM_CODE = "Hardware_Critical";
    public static final String EVENT_TYPE = "Hardware";
    public static final String ALARM_CODE_CLEAR = "Hardware_Clear";
    public static final String THRESHOLD_ALARM_CODE = "Hardware_Threshold_Down";
    /**
     * Obtained on first use by getPollAPI and reused for every PolledData lookup and add.
     */
    private static PollAPI pApi = null;
    /**
     * Cache of HardwareProps name/value rows. getGlobalHardwareProps loads it only while it is
     * empty; afterwards only setGlobalHardwareProps changes it, writing values in place. After
     * that call POLLING_INTERVAL holds an Integer rather than a String, so readers use toString()
     * instead of a cast.
     */
    private static Properties globalHardwareProp = new Properties();
    /**
     * HWMON is the protocol of the SNMP hardware PolledData entries and IPMI the protocol of the
     * two IPMI vendor entries. Every entry added here gets the HealthMonitoring OID, and most of
     * the SQL below filters on that OID.
     */
    private static final String HARDWARE_PROTOCOL_NAME = "HWMON";
    private static final String IPMI_PROTOCOL_NAME = "IPMI";
    private static final String HARDWARE_OID_NAME = "HealthMonitoring";
    public final static String HARDWARE_THREAD_NAME = "HardwareMonitoring_EXEC";
    public final static String HARDWARE_DISC_THREAD_NAME = "HardwareMonitoringDisc_EXEC";
    /**
     * Stays null until setReportDatasourceID finds the HardwareHealth row;
     * getHardwareReptDatasourceID reports -1 while it is null.
     */
    private static Long hardwareReptDatasource = null;
    /**
     * MOIDs (as Long) known to have a hardware PolledData row. isMonitored and
     * updateHardwarePDsCacheforMOIDs add and remove entries, and removeHardwareMonitoring drops
     * them. getHardwareInformation reads this set for ISPDPresent, so the elements must stay boxed
     * Long for contains() to match.
     */
    public static Vector hardwarePDs = new Vector();
    /**
     * Instance field set by the constructor and used only by discoverHardwareInfo; it stays null
     * if the scheduler cannot be initialised.
     */
    HardwareDiscoveryScheduler hwDiscSchd = null;
    
    /**
     * Built during class initialisation, before any constructor runs, from the severity XML
     * described on getSeverityDetailsFromXML.
     */
    public static Map<String, HashMap> hwSeverityMap = getSeverityDetailsFromXML();
    /**
     * Vendor spellings matched with List.contains. Unlike the equalsIgnoreCase tests elsewhere,
     * the match is exact and case-sensitive, and a null vendor never matches.
     */
    public static List<String> hpVendorNames = new ArrayList<>(Arrays.asList(new String[]{"Hewlett-Packard", "HPE", "HP"}));
    /**
     * Sent as HWOperationID by changeHWPollingInterval so the receiver of sendDataAsElementDO
     * knows the message is a polling-interval change.
     */
    public static final int CHANGE_HARDWARE_INTERVAL = 1;

    /**
     * Fills the shared static state: sensor types, global props, the discovery scheduler, the
     * report datasource ID and the health labels. Each step has its own try so one failure does
     * not stop the later steps. If getHardwareSensorType throws, the getGlobalHardwareProps call
     * in the same block is skipped for this construction. A failure of setReportDatasourceID is
     * swallowed without logging.
     */
    public HardwareSensorUtil() {
        try {
            listSensorType = this.getHardwareSensorType();
            this.getGlobalHardwareProps();
        } catch (SQLException ex) {
            OpManagerLogger.printErr(2, "[HardwareMonitoring Exception] :: Error while fetching the Hardware Sensor Types", ex);
        }
        try {
            hwDiscSchd = HardwareDiscoveryScheduler.getInstance();
        } catch (BadInitializeException ex) {
            OpManagerLogger.printErr(2, "[HardwareMonitoring Exception] :: Error while initializing the hardware discovery thread", ex);
        }
        try {
            this.setReportDatasourceID();
        }
        catch (Exception ex){}

        // Labels are resolved through resource keys at construction time, so a later change of
        // locale is not reflected here.
        sensorHealthStateMap.put(SENSOR_GREEN, NmsUtil.GetString("webclient.hardwaremonitoring.hardwaresensor.green"));
        sensorHealthStateMap.put(SENSOR_RED, NmsUtil.GetString("webclient.hardwaremonitoring.hardwaresensor.red"));
        sensorHealthStateMap.put(SENSOR_UNKNOWN, NmsUtil.GetString("webclient.hardwaremonitoring.hardwaresensor.unknown"));
        sensorHealthStateMap.put(SENSOR_YELLOW, NmsUtil.GetString("webclient.hardwaremonitoring.hardwaresensor.yellow"));
        sensorHealthStateMap.put(SENSOR_ORANGE, NmsUtil.GetString("webclient.hardwaremonitoring.hardwaresensor.orange"));
        sensorHealthStateMap.put(SENSOR_PURPLE, NmsUtil.GetString("webclient.hardwaremonitoring.hardwaresensor.purple"));
    }

    /**
     * The severities of the sensor statuses, from conf/OpManager/hardware/HardwareStatusSeverity.xml
     * (&lt;Vendor name&gt;&lt;Type name&gt;&lt;Category name&gt;&lt;Status value severity/&gt;), by
     * vendor, device type, category and status, as HWProvider.getStatusFromMap reads them. Without
     * the file the map is empty.
     */
    private static Map<String, HashMap> getSeverityDetailsFromXML() {
        Map<String, HashMap> severityMap = new HashMap();
        Element root = XmlParseUtil.getXmlDocument(new File(PureUtils.rootDir, "conf/OpManager/hardware/HardwareStatusSeverity.xml"));
        // The casts below assume each Status element sits inside a Category, which sits inside a
        // Type, which sits inside a Vendor. The loop walks those parent nodes to build the vendor,
        // type and category keys.
        NodeList statuses = (root != null) ? root.getElementsByTagName("Status") : null;
        for (int i = 0; statuses != null && i < statuses.getLength(); i++) {
            Element status = (Element) statuses.item(i);
            Element category = (Element) status.getParentNode();
            Element type = (Element) category.getParentNode();
            HashMap<String, HashMap> typeMap = severityMap.computeIfAbsent(((Element) type.getParentNode()).getAttribute("name"), k -> new HashMap());
            HashMap<String, HashMap> categoryMap = typeMap.computeIfAbsent(type.getAttribute("name"), k -> new HashMap());
            HashMap<String, Long> statusMap = categoryMap.computeIfAbsent(category.getAttribute("name"), k -> new HashMap());
            // A second Status with the same value under the same vendor, type and category
            // overwrites the earlier severity. Long.valueOf throws on a non-numeric severity, and
            // because this runs from a static initializer the class would then fail to load.
            statusMap.put(status.getAttribute("value"), Long.valueOf(status.getAttribute("severity")));
        }
        return severityMap;
    }

    /**
     * Splits on one or more hyphens with a single space on each side. For example, 'Fan 1 - Front'
     * gives ['Fan 1', 'Front'], 'A -- B' gives ['A', 'B'], and 'A-B' stays one element. A null
     * name throws inside the try, which is logged, and null is returned.
     */
    public static String[] splitSensorName(String sensorName) {
        String[] sensorArray = null;
        try {
            if (sensorName.trim() != null) {
                String regex = " -+ ";
                sensorArray = sensorName.split(regex);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(3, "[HardwareMonitoring Exception] :: Error on Splitting the Sensor Name " + ex.getMessage(), ex);
        }
        return sensorArray;
    }

    /**
     * Maps a colour word, ignoring case and surrounding spaces, to its SENSOR_* code. Only green,
     * red, unknown and yellow are recognised, so 'orange', 'purple' or any other word returns -1.
     * A null argument throws NullPointerException to the caller.
     */
    public static long getHealthStateValue(String sensorHealthState) {
        long sensorHealthStateValue = -1L;
        sensorHealthState = sensorHealthState.toLowerCase().trim();
        if (sensorHealthState.equals("green")) {
            sensorHealthStateValue = SENSOR_GREEN;
        } else if (sensorHealthState.equals("red")) {
            sensorHealthStateValue = SENSOR_RED;
        } else if (sensorHealthState.equals("unknown")) {
            sensorHealthStateValue = SENSOR_UNKNOWN;
        } else if (sensorHealthState.equals("yellow")) {
            sensorHealthStateValue = SENSOR_YELLOW;
        }
        return sensorHealthStateValue;
    }

    /**
     * Refills the shared listSensorType in place and returns that same list. The list is cleared
     * first, so a query failure returns it empty. Only closing the result set can throw
     * SQLException out of this method.
     */
    public static List<String> getHardwareSensorType() throws SQLException {
        ResultSet rs = null;
        listSensorType.clear();
        try {
            String query = "SELECT TYPE FROM HardwareCategory ORDER BY TYPE";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
                listSensorType.add(rs.getString(1));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] Error while retreiving the Category Type from the Table HardwareCategory...", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return listSensorType;
    }

    /**
     * Queries only while the ID is still null, so after the first success later calls return at
     * once. If no row named HardwareHealth exists, the field stays null and every call queries
     * again.
     */
    public static void setReportDatasourceID() throws Exception {
        if (hardwareReptDatasource != null) {
            return;
        }
        ResultSet rs = null;
        try {
            String query = "SELECT ID FROM ReportDataSource WHERE NAME = 'HardwareHealth' ";
            rs = NmsUtil.relapi.query(query);
            if (rs.next()) {
                hardwareReptDatasource = rs.getLong(1);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Report Datasource] Error while retreiving the HardwareHealth Report Datasource ID from the Table ReportDatasource...", ex);
            return;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * -1 is the "not found" value for callers while setReportDatasourceID has not found the row.
     */
    public static Long getHardwareReptDatasourceID() {
        if (hardwareReptDatasource == null) {
            return new Long(-1L);
        }
        return hardwareReptDatasource;
    }

    /**
     * Builds one Properties entry per sensor row of the device, for display. The derived table
     * hstat keeps, for each sensor, only the statistics rows at that sensor's latest
     * COLLECTIONTIME in the current table. A sensor with several parameters at that time therefore
     * yields several entries. The LEFT JOINs keep sensors with no statistics, whose VALUE and
     * UNITS come back null.
     */
    public static List getHardwareChassisHealth(long hardwareMOID) throws SQLException {
        ResultSet rs = null;
        List<Properties> hardwareHealthList = null;
        String query = null;
        try {
            hardwareHealthList = new ArrayList();
            // The statistics table name comes from HardwareDataArchiverUtil, so queries read
            // whichever table is current at call time.
            String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
            query = "SELECT SENSORSTATUS, SENSORNAME, VALUE, hcat.TYPE, hp.UNITS, STATUSSTR, hsen.SENSORID, IS_SENSOR_ACTIVE, SUPPRESS_SENSOR_ALARM, THRESHOLDSTATE FROM HardwareSensor hsen JOIN HardwareComponent hcom ON hcom.COMPONENTID = hsen.COMPONENTID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hsen.CATEGORYID LEFT JOIN  (SELECT htt.SENSORID, htt.PARAMETERID, htt.VALUE FROM " + statisticsTable + " htt INNER JOIN (SELECT SENSORID, MAX(COLLECTIONTIME) as COLLECTIONTIME FROM " + statisticsTable + " GROUP BY SENSORID) as mtt ON htt.SENSORID = mtt.SENSORID and htt.COLLECTIONTIME = mtt.COLLECTIONTIME) as hstat ON hstat.SENSORID = hsen.SENSORID LEFT JOIN HardwareParameter hp ON hstat.PARAMETERID = hp.PARAMETERID  WHERE hcom.MOID = " + hardwareMOID + " ORDER BY hcat.TYPE";
            rs = NmsUtil.relapi.query(query);
            long thresholdStatus = -1L;
            while (rs.next()) {
                long sensorStatus;
                Properties hardwareProp = new Properties();
                sensorStatus = rs.getLong(1);
                hardwareProp.put("sensorname", rs.getString(2));
                String value = rs.getString(3);
                // VALUE is first read as a string only to test for SQL NULL, because getLong would
                // return 0 for NULL. When VALUE is NULL, the 'value' key is left out.
                if (value != null) {
                    hardwareProp.put("value", rs.getLong(3));
                }
                // Produces the same 'TYPE-UNITS' form as getHardwareCategories and
                // getHardwareCategoriesByMOID, e.g. 'fan-RPM'. A missing unit yields 'fan-null'.
                hardwareProp.put("parameterUnitName", rs.getString(4) + "-" + rs.getString(5));
                hardwareProp.put("sensorType",NmsUtil.GetString(rs.getString(4)));
                String unitName = rs.getString(5);
                hardwareProp.put("statusstr", rs.getString(6));
                hardwareProp.put("sensorid", rs.getLong(7));
                hardwareProp.put("isenabled", rs.getBoolean(8));
                hardwareProp.put("issuppressed", rs.getBoolean(9));
                thresholdStatus = rs.getLong(10);
                // When a threshold state is present and not green, the displayed status is the
                // worse of the two numbers. Sensor 5 with threshold 3 shows 3; sensor 1 with
                // threshold 3 stays 1.
                if (thresholdStatus != -1L && thresholdStatus != SENSOR_GREEN) {
                    sensorStatus = Math.min(sensorStatus, thresholdStatus);
                }
                hardwareProp.put("sensorstatus", sensorStatus);
                if (unitName != null) {
                    hardwareProp.put("unitName", unitName);
                }
                hardwareHealthList.add(hardwareProp);
            }
        } catch (Exception ex) {
            // On a failure the rows collected so far are returned, not an exception, so callers
            // may receive a partial list.
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error executing the query : " + query, ex);
            return hardwareHealthList;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return hardwareHealthList;
    }

    /**
     * Returns the newest COLLECTIONTIME across all the device's sensors in the current statistics
     * table, formatted as text. Returns an empty string when there is no data or the query fails.
     */
    public static String getLastPolledTime(long moId) throws SQLException {
        String lastPolledTime = "";
        ResultSet rs = null;
        String query = "";
        try {
            String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
            query = "SELECT max(COLLECTIONTIME) FROM " + statisticsTable + " hsstats JOIN HardwareSensor hs ON hs.SENSORID=hsstats.SENSORID JOIN HardwareComponent hcom ON hcom.COMPONENTID = hs.COMPONENTID WHERE hcom.MOID = " + moId;
            rs = NmsUtil.relapi.query(query);
            long timeValue = 0L;
            if (rs.next()) {
				if (rs.getTimestamp(1) != null) {
                    timeValue = rs.getTimestamp(1).getTime();
                }
            }
            lastPolledTime = "";
			// This default pattern applies only when there are no system settings at all.
			// Otherwise the COMMON_TIMEFORMAT setting is used.
			String format = "d MMM yyyy hh:mm:ss a z";
			if (OpManagerServerUtil.systemSettingsProps !=null) {
				format = (String) OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
			}
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // A NULL maximum leaves timeValue at 0, so no date is formatted and the empty string
            // is returned.
            if (timeValue > 0) {
                lastPolledTime = sdf.format(new Date(timeValue));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error executing the query : " + query, ex);
            return lastPolledTime;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return lastPolledTime;
    }

    /**
     * Inserts or updates the HardwareComponent row keyed by componentMOID. ISALARMSUPPRESSED,
     * ISMONITORED and DELETE_SENSOR_INTERVAL come from the map only when the row is new. Later
     * calls update only the type and name, so per-device monitoring and suppression settings
     * survive rediscovery. An empty map does nothing, and errors are logged.
     */
    public static void addOrUpdateHardwareComponent(HashMap componentMap) {
        try {
            if (!componentMap.isEmpty()) {
                Object moid = componentMap.get("componentMOID");
                Criteria hardwareComponentCriteria = new Criteria(new Column("HardwareComponent", "MOID"), moid, QueryConstants.EQUAL);
                DataObject hardwareComponentDObj = DataAccess.get("HardwareComponent", hardwareComponentCriteria);
                Row hardwareComponentRow = null;
                if (hardwareComponentDObj.isEmpty()) {
                    hardwareComponentRow = new Row("HardwareComponent");
                    hardwareComponentRow.set("ISALARMSUPPRESSED", componentMap.get("IsAlarmSuppressed"));
                    hardwareComponentRow.set("ISMONITORED", componentMap.get("IsMonitored"));
                    hardwareComponentRow.set("DELETE_SENSOR_INTERVAL", componentMap.get("DelteInterval"));
                } else {
                    hardwareComponentRow = hardwareComponentDObj.getRow("HardwareComponent");
                }
                hardwareComponentRow.set("COMPONENTTYPE", componentMap.get("ComponentType"));
                hardwareComponentRow.set("COMPONENTNAME", componentMap.get("ComponentName"));
                if (hardwareComponentDObj.isEmpty()) {
                    hardwareComponentRow.set("MOID", componentMap.get("componentMOID"));
                    hardwareComponentDObj.addRow(hardwareComponentRow);
                } else {
                    hardwareComponentDObj.updateRow(hardwareComponentRow);
                }
                // Generated keys are filled before cloning, so the copy sent through
                // MonitorNotifier carries the same COMPONENTID that the update writes.
                hardwareComponentDObj = DataAccess.fillGeneratedValues(hardwareComponentDObj);
                DataObject centralClonedDO = (DataObject) hardwareComponentDObj.clone();
                DataAccess.update(hardwareComponentDObj);
                // The clone taken above goes to MonitorNotifier after the local update succeeds.
                // If DataAccess.update throws, nothing is sent.
                MonitorNotifier.sendData(centralClonedDO, 374, 1, 2);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while add / update component in HardwareComponent table...", ex);
        }
    }

    /**
     * Inserts or updates the HardwareInformation row keyed by MOID. Every HW_ column and
     * LAST_UPDATED_TIME is set from the map, so a key missing from the map passes null. For
     * example, the hpVendorNames branch of doDeepDiscovery omits HW_OS, HW_UUID, HW_ARCHITECTURE
     * and HW_SERVICETAG.
     */
    public static void addOrUpdateHardwareInfo(HashMap hardwareInfoMap) {
        try {
            if (!hardwareInfoMap.isEmpty()) {
                Object moid = hardwareInfoMap.get("MOID");
                Criteria hardwareInfoCriteria = new Criteria(new Column("HardwareInformation", "MOID"), moid, QueryConstants.EQUAL);
                DataObject hardwareInfoDObj = DataAccess.get("HardwareInformation", hardwareInfoCriteria);
                Row hardwareInfoRow = null;
                if (hardwareInfoDObj.isEmpty()) {
                    hardwareInfoRow = new Row("HardwareInformation");
                } else {
                    hardwareInfoRow = hardwareInfoDObj.getRow("HardwareInformation");
                }
                hardwareInfoRow.set("HW_MANUFACTURER", hardwareInfoMap.get("HW_MANUFACTURER"));
                hardwareInfoRow.set("HW_MODEL", hardwareInfoMap.get("HW_MODEL"));
                hardwareInfoRow.set("HW_ARCHITECTURE", hardwareInfoMap.get("HW_ARCHITECTURE"));
                hardwareInfoRow.set("HW_SERVICETAG", hardwareInfoMap.get("HW_SERVICETAG"));
                hardwareInfoRow.set("HW_SERIALNUMBER", hardwareInfoMap.get("HW_SERIALNUMBER"));
                hardwareInfoRow.set("HW_UUID", hardwareInfoMap.get("HW_UUID"));
                hardwareInfoRow.set("HW_OS", hardwareInfoMap.get("HW_OS"));
                hardwareInfoRow.set("HW_OSVERSION", hardwareInfoMap.get("HW_OSVERSION"));
                hardwareInfoRow.set("LAST_UPDATED_TIME", hardwareInfoMap.get("LAST_UPDATED_TIME"));
                if (hardwareInfoDObj.isEmpty()) {
                    hardwareInfoRow.set("MOID", hardwareInfoMap.get("MOID"));
                    hardwareInfoDObj.addRow(hardwareInfoRow);
                } else {
                    hardwareInfoRow.set("MOID", hardwareInfoMap.get("MOID"));
                    hardwareInfoDObj.updateRow(hardwareInfoRow);
                }
                hardwareInfoDObj = DataAccess.fillGeneratedValues(hardwareInfoDObj);
                DataObject centralClonedDO = (DataObject) hardwareInfoDObj.clone();
                DataAccess.update(hardwareInfoDObj);
                MonitorNotifier.sendData(centralClonedDO, 374, 1, 2);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while inserting values in HardwareInformation table...", ex);
        }
    }

    /**
     * Merges one batch of sensor readings for a device. Each Properties entry is read for
     * categoryType, sensorName, unitName, sensorStatus (Long), statustr, sensorTimeStamp and value
     * (Long). Per entry it finds or creates the category, parameter and sensor, queues a
     * statistics row and may queue an alarm. Afterwards it deletes sensors missing from the batch,
     * raises queued alarms, saves sensor changes when any occurred, and saves statistics. It
     * returns false only when the device has no HardwareComponent row; errors are logged and still
     * return true.
     */
    public static boolean addOrUpdateSensorDetails(List sensorDetailsList, long moID) {
        try {
            if (sensorDetailsList != null) {
                // The sensor DataObject holds only this device's component, sensors, thresholds
                // and rearm rows. The category DataObject holds every category that has at least
                // one parameter. All lookups in the loop search these in-memory objects instead of
                // querying per sensor.
                DataObject hardwareSensorDataObject = HardwareSensorUtil.getHardwareSensorDataObject(moID);
                DataObject hardwareCategoryDataObject = HardwareSensorUtil.getHardwareCategoryDataObject();
                List alarmEventList = new ArrayList();
                List sensorNameList = new ArrayList();
                String isAlarmSuppressed = "false";
                boolean sensorAlarmSuppressed = false;
                boolean sensorMonitored = true;
				// A missing SENSOR_FAILED_ALERT setting counts as enabled. The value is copied
				// into ALERT_SENSOR_FAILURE only for sensors created in this call.
				Object alertStatus = OpManagerServerUtil.systemSettingsProps.get("SENSOR_FAILED_ALERT");
				boolean isAlertStatusEnabled = (alertStatus !=null) ? Boolean.parseBoolean((String)alertStatus) : true;

                Iterator iterator = null;
                Row hardwareSensorRow = null;
                Row categoryRow = null;
                Row parameterRow = null;
                Criteria ccriteria = new Criteria(new Column("HardwareComponent", "MOID"), moID, QueryConstants.EQUAL);
                
                // componentID starts as Integer -1, so equals(-1) stays true only when no
                // component row matched. A found COMPONENTID replaces it along with the
                // device-level suppression flag.
                Object componentID = -1;
                iterator = hardwareSensorDataObject.getRows("HardwareComponent", ccriteria);
                while (iterator.hasNext()) {
                    Row componentRow = (Row) iterator.next();
                    componentID = componentRow.get("COMPONENTID");
                    isAlarmSuppressed = (String) componentRow.get("ISALARMSUPPRESSED");
                }
                if (componentID.equals(-1)) {
                    OpManagerLogger.printLog(1, "[Hardware Health] Device Information doesn't present in HardwareComponent table for the device MOID : " + moID);
                    return Boolean.FALSE;
                }
                Object parameterID;
                Object categoryID;
                boolean parameterExists;
                boolean categoryExist;
                Criteria pcriteria;
                Iterator iterator2;
                // Set by any new category, parameter or sensor, any changed sensor status, or any
                // deletion. It decides whether the sensor DataObject is written and sent.
                Boolean isAnyUpdate = false;
                // Starts empty on every call, so the duplicate check on statistics rows only sees
                // rows queued earlier in this same batch.
                DataObject hardwareSensorStatsDataObject = DataAccess.constructDataObject();
                for (int i = 0; i < sensorDetailsList.size(); ++i) {
                    Properties hardwareProperties = ((Properties) sensorDetailsList.get(i));
                    String categoryType = (String) hardwareProperties.get("categoryType");
                    String sensorName = (String) hardwareProperties.get("sensorName");
                    String unitName = (String) hardwareProperties.get("unitName");
                    long sensorStatus = (Long) hardwareProperties.get("sensorStatus");
                    String statusStr = (String) hardwareProperties.get("statustr");
                    Timestamp sensorTimeStamp = (Timestamp) hardwareProperties.get("sensorTimeStamp");
                    Object value = hardwareProperties.get("value");
                    sensorNameList.add(sensorName);
                    Criteria ccat = new Criteria(new Column("HardwareCategory", "TYPE"), categoryType, QueryConstants.EQUAL);
                    categoryID = -1;
                    categoryExist = false;
                    categoryRow = null;
                    // If several rows match, the last one read supplies categoryID.
                    Iterator iterator1 = hardwareCategoryDataObject.getRows("HardwareCategory", ccat);
                    while (iterator1.hasNext()) {
                        categoryRow = (Row) iterator1.next();
                        categoryID = categoryRow.get("CATEGORYID");
                        categoryExist = true;
                    }
                    // For a category not yet stored, categoryID stays -1 in this iteration. The
                    // parameter lookup below then finds nothing, and the new parameter takes its
                    // CATEGORYID from the new category row.
                    if (!categoryExist) {
                        categoryRow = new Row("HardwareCategory");
                        categoryRow.set("TYPE", categoryType);
                        hardwareCategoryDataObject.addRow(categoryRow);
                        isAnyUpdate = true;
                    }
                    pcriteria = new Criteria(new Column("HardwareParameter", "UNITS"), unitName, QueryConstants.EQUAL).and(new Column("HardwareParameter", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
                    parameterID = -1;
                    parameterExists = false;
                    parameterRow = null;
                    iterator2 = hardwareCategoryDataObject.getRows("HardwareParameter", pcriteria);
                    while (iterator2.hasNext()) {
                        parameterRow = (Row) iterator2.next();                        
                        parameterID = parameterRow.get("PARAMETERID");
                        parameterExists = true;
                    }
                    if (!parameterExists) {
                        parameterRow = new Row("HardwareParameter");
                        parameterRow.set("CATEGORYID", categoryRow.get("CATEGORYID"));
                        // Parameter names join the category type and unit, e.g. categoryType 'fan'
                        // with unit 'RPM' gives 'fan_RPM'.
                        parameterRow.set("PARAMETERNAME", categoryType + "_" + unitName);
                        parameterRow.set("UNITS", unitName);
                        hardwareCategoryDataObject.addRow(parameterRow);
                        isAnyUpdate = true;
                    }
                    // && binds before ||, so an entry proceeds when both IDs were found, or when
                    // isAnyUpdate has already become true, including through an earlier entry of
                    // the batch.
                    if (!categoryID.equals(-1) && !parameterID.equals(-1) || isAnyUpdate) {
                        hardwareSensorRow = null;
                        boolean hardwareSensorExists = false;
                        Object sensorID = -1;
                        // Defaults to the reported status so that, for a sensor not yet stored,
                        // old and new compare equal unless the branch below changes sensorStatus.
                        long sensorOldStatus = sensorStatus;
                        Criteria hs = new Criteria(new Column("HardwareSensor", "COMPONENTID"), componentID, QueryConstants.EQUAL).and(new Column("HardwareSensor", "CATEGORYID"), categoryID, QueryConstants.EQUAL).and(new Column("HardwareSensor", "SENSORNAME"), (Object) sensorName, QueryConstants.EQUAL);
                        Iterator<Row> iterator3 = hardwareSensorDataObject.getRows("HardwareSensor", hs);
                        while (iterator3.hasNext()) {
                            hardwareSensorRow = iterator3.next();
                            sensorMonitored = (Boolean) hardwareSensorRow.get("IS_SENSOR_ACTIVE");
                            sensorOldStatus = (Long) hardwareSensorRow.get("SENSORSTATUS");
                            sensorAlarmSuppressed = (Boolean) hardwareSensorRow.get("SUPPRESS_SENSOR_ALARM");
                            // The stored status, text and timestamp change only for an active
                            // sensor whose status differs while neither the device nor the sensor
                            // has alarms suppressed. Under suppression the stored status keeps its
                            // old value.
                            if (sensorMonitored) {
                                if (sensorStatus != sensorOldStatus && isAlarmSuppressed.equalsIgnoreCase("false") && !sensorAlarmSuppressed) {
                                    hardwareSensorRow.set("SENSORSTATUS", sensorStatus);
                                    hardwareSensorRow.set("STATUSSTR", statusStr);
                                    hardwareSensorRow.set("LASTUPDATEDTIME", new Timestamp(System.currentTimeMillis()));
                                    hardwareSensorDataObject.updateRow(hardwareSensorRow);
                                    isAnyUpdate = true;
                                }
                            }
                            hardwareSensorExists = true;
                        }
                        // A newly seen sensor is stored as green whatever status was reported, and
                        // sensorStatus is set to green for the rest of this iteration.
                        if (!hardwareSensorExists) {
                            sensorStatus = SENSOR_GREEN;
                            hardwareSensorRow = new Row("HardwareSensor");
                            hardwareSensorRow.set("COMPONENTID", componentID);
                            hardwareSensorRow.set("CATEGORYID", categoryID);
                            hardwareSensorRow.set("SENSORSTATUS", sensorStatus);
                            hardwareSensorRow.set("SENSORNAME", sensorName);
                            hardwareSensorRow.set("STATUSSTR", statusStr);
                            hardwareSensorRow.set("FAILURECOUNT", 0);
                            hardwareSensorRow.set("ALERT_SENSOR_FAILURE",isAlertStatusEnabled);
                            hardwareSensorRow.set("LASTUPDATEDTIME", new Timestamp(System.currentTimeMillis()));
                            hardwareSensorDataObject.addRow(hardwareSensorRow);
                            isAnyUpdate = true;
                        }
                        // The lookup runs again to pick up SENSORID, including for a row added
                        // just above.
                        iterator3 = hardwareSensorDataObject.getRows("HardwareSensor", hs);
                        while (iterator3.hasNext()) {
                            hardwareSensorRow = iterator3.next();
                            sensorID = hardwareSensorRow.get("SENSORID");
                        }
                        // value must be a non-null Long. -1 or lower means no reading and skips
                        // the statistics row.
                        Long sensorValue = (Long) value;
                        if (sensorValue > -1L) {
                            String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
                            Row statRow = new Row(statisticsTable);
                            statRow.set("SENSORID", sensorID);
                            statRow.set("PARAMETERID", parameterID);
                            statRow.set("COLLECTIONTIME", sensorTimeStamp);
                            statRow.set("VALUE", value);
                            // A statistics row is identified by sensor, parameter and collection
                            // time. A second reading with the same three values in one batch is
                            // not queued.
                            Criteria statsCriteria = new Criteria(new Column(statisticsTable, "SENSORID"), sensorID, QueryConstants.EQUAL).and(new Column(statisticsTable, "PARAMETERID"), parameterID, QueryConstants.EQUAL).and(new Column(statisticsTable, "COLLECTIONTIME"), sensorTimeStamp, QueryConstants.EQUAL);
                            boolean isStatsExists = false;
                            Iterator it = hardwareSensorStatsDataObject.getRows(statisticsTable, statsCriteria);
                            if (it.hasNext()) {
                                isStatsExists = true;
                            }
                            // Only active sensors get statistics; rows for inactive sensors also
                            // take the else branch.
                            if (sensorMonitored && !isStatsExists) {
                                hardwareSensorStatsDataObject.addRow(statRow);
                            } else {
                                OpManagerLogger.printLog(4, "[HardwareMonitoring Exception] :: Duplicated Entry trying to insert in Stats table. So, skipping it...");
                            }
                        }
                        // An alarm is queued when neither device nor sensor is suppressed, the
                        // sensor is active and the status changed. For example, stored 5 with
                        // reported 1 queues severity 1; a later reported 5 queues severity 5,
                        // which generateEvent sends under the clear code.
                        if (!isAlarmSuppressed.equals("true") && !sensorAlarmSuppressed && sensorMonitored && (sensorOldStatus != sensorStatus || !hardwareSensorExists && sensorStatus != SENSOR_GREEN)) {
                            HashMap<String, Object> alarmMap = new HashMap<>();
                            // The message joins a localized prefix, the localized category, the
                            // sensor name and the state label from sensorHealthStateMap.
                            String alarmMessage = NmsUtil.GetString("webclient.report.status.hardwaresensor") + " : " + NmsUtil.GetString(categoryType) + " - " + sensorName + " - " + sensorHealthStateMap.get(sensorStatus);
                            alarmMap.put("sensorName", sensorName);
                            alarmMap.put("alarmMessage", alarmMessage);
                            alarmMap.put("severity", new Long(sensorStatus).intValue());
                            alarmEventList.add(alarmMap);
                        }
                    } else {
                        OpManagerLogger.printLog(2, "[Hardware Health Monitoring] Category ID or Parameter ID is : -1 for the Category : " + categoryType + " and Parameter is : " + unitName);
                    }
                }
                // Called with a zero interval, so sensors of this device missing from the batch
                // are removed from the DataObject at once, whatever IS_DELETED_SENSOR says.
                if (HardwareSensorUtil.deleteSensorName(sensorNameList, hardwareSensorDataObject, moID)) {
                    isAnyUpdate = Boolean.TRUE;
                }
                // Fills generated IDs so the clone given to generateAlarm holds SENSORID values
                // for sensors added in this call.
                hardwareSensorDataObject = DataAccess.fillGeneratedValues(hardwareSensorDataObject);
                
                // Alarms are raised from a clone before the database write. generateAlarm finds
                // sensors by name in that clone, so deleted sensors no longer match.
                if(alarmEventList.size() > 0) {                
                    DataObject eventClonedDO = (DataObject) hardwareSensorDataObject.clone();
                    HardwareSensorUtil.generateAlarm(eventClonedDO, alarmEventList, moID);
                }
                if (isAnyUpdate) {
                    DataObject centralClonedDO = (DataObject) hardwareSensorDataObject.clone();
                    DataAccess.update(hardwareSensorDataObject);
                    MonitorNotifier.sendData(centralClonedDO, 374, 1, 2);
                }
                // Statistics are written on every call, even when no sensor row changed.
                DataAccess.update(hardwareSensorStatsDataObject);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while inserting / updating values in the relevant Hardware tables...", ex);
        }
        return Boolean.TRUE;
    }

    /**
     * Loads the device's component row with its sensors and their threshold and rearm rows. The
     * LEFT JOINs keep a component that has no sensors. Returns null on error.
     */
    public static DataObject getHardwareSensorDataObject(long moID) {
        DataObject hardwareDataObject = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HardwareComponent"));
            sq.addSelectColumn(new Column("HardwareComponent", "*"));
            sq.addSelectColumn(new Column("HardwareSensor", "*"));
            sq.addSelectColumn(new Column("HardwareThresholdvalues", "*"));
            sq.addSelectColumn(new Column("HardwareRearmvalues", "*"));
            sq.addJoin(new Join("HardwareComponent", "HardwareSensor", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HardwareSensor", "HardwareThresholdvalues", new String[]{"SENSORID"}, new String[]{"SensorID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HardwareSensor", "HardwareRearmvalues", new String[]{"SENSORID"}, new String[]{"SensorID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("HardwareComponent", "MOID"), moID, QueryConstants.EQUAL));
            hardwareDataObject = DataAccess.get(sq);
            return hardwareDataObject;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while fetching the DataObject...", ex);
            return null;
        }
    }

    public static DataObject getHardwareCategoryDataObject() {
        DataObject hardwareCategoryDataObject = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HardwareCategory"));
            sq.addSelectColumn(new Column("HardwareCategory", "*"));
            sq.addSelectColumn(new Column("HardwareParameter", "*"));
            // The INNER JOIN leaves out categories without any parameter, so
            // addOrUpdateSensorDetails sees such a category as missing.
            sq.addJoin(new Join("HardwareCategory", "HardwareParameter", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.INNER_JOIN));
            hardwareCategoryDataObject = DataAccess.get(sq);
            return hardwareCategoryDataObject;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while fetching the DataObject...", ex);
            return null;
        }
    }

    /**
     * Builds the entity moID_Hardware_Critical_sensorID, or moID_Hardware_Threshold_Down_sensorID
     * when isThreshold is true; for example moID 42 and sensor 7 give 42_Hardware_Critical_7. The
     * event is raised unless the device is in alarm suppression. Severity 5 uses the code
     * Hardware_Clear plus sensorID, any other severity uses Hardware_Critical plus sensorID, and
     * both share the entity. Errors are logged.
     */
    public static void generateEvent(Object sensorID, int severity, String statusMessage, long moID, boolean isThreshold) {
        String entity = "";
        try {
            OpManagerDBUtil opmDBUtil = OpManagerDBUtil.getInstance();
            OpManagerObject opmObj = opmDBUtil.getOpmObj(moID);
            entity = moID + "_" + ALARM_CODE + "_" + sensorID;
            if (isThreshold) {
                entity = moID + "_" + THRESHOLD_ALARM_CODE + "_" + sensorID;
            }
            MODBUtil modbutil = MODBUtil.getInstance();
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(modbutil.getMONameForId(moID));
            if (!isAlarmSuppressed) {
                if (severity == 5) {
                    OpManagerServerUtil.generateEvent(opmObj.getName(), severity, entity, opmObj.getCategory(), statusMessage, ALARM_CODE_CLEAR + sensorID, opmObj.getDisplayName(), EVENT_TYPE);
                } else {
                    OpManagerServerUtil.generateEvent(opmObj.getName(), severity, entity, opmObj.getCategory(), statusMessage, ALARM_CODE + sensorID, opmObj.getDisplayName(), EVENT_TYPE);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while generate alert for the entity : " + entity, ex);
        }
    }

    /**
     * Returns a sorted map of inventory fields plus component flags. The map is empty when the
     * device has no HardwareComponent row or the lookup fails. HW_ keys appear only if a
     * HardwareInformation row exists. ISPDPresent reflects the in-memory hardwarePDs cache, not
     * the database.
     */
    public static TreeMap getHardwareInformation(long moid) {
        TreeMap hardwareInfoMap = new TreeMap();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HardwareComponent"));
            sq.addSelectColumn(new Column("HardwareComponent", "*"));
            sq.addSelectColumn(new Column("HardwareInformation", "*"));
            sq.addJoin(new Join("HardwareComponent", "HardwareInformation", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            Criteria hardwareInfoCriteria = new Criteria(new Column("HardwareComponent", "MOID"), moid, QueryConstants.EQUAL);
            sq.setCriteria(hardwareInfoCriteria);
            DataObject hardwareInfoDObj = DataAccess.get(sq);
            if (!hardwareInfoDObj.isEmpty()) {
                Row hardwareInfoRow = hardwareInfoDObj.getRow("HardwareInformation");
                Row hardwareComponentRow = hardwareInfoDObj.getRow("HardwareComponent");
                hardwareInfoMap.put("MOID", moid);
                if(hardwareInfoRow != null) {
                    hardwareInfoMap.put("HW_MANUFACTURER", hardwareInfoRow.get("HW_MANUFACTURER"));
                    hardwareInfoMap.put("HW_MODEL", hardwareInfoRow.get("HW_MODEL"));
                    hardwareInfoMap.put("HW_ARCHITECTURE", hardwareInfoRow.get("HW_ARCHITECTURE"));
                    hardwareInfoMap.put("HW_SERVICETAG", hardwareInfoRow.get("HW_SERVICETAG"));
                    hardwareInfoMap.put("HW_SERIALNUMBER", hardwareInfoRow.get("HW_SERIALNUMBER"));
                    hardwareInfoMap.put("HW_UUID", hardwareInfoRow.get("HW_UUID"));
                    hardwareInfoMap.put("HW_OS", hardwareInfoRow.get("HW_OS"));
                    hardwareInfoMap.put("HW_OSVERSION", hardwareInfoRow.get("HW_OSVERSION"));
                    hardwareInfoMap.put("LAST_UPDATED_TIME", hardwareInfoRow.get("LAST_UPDATED_TIME"));
                }
                hardwareInfoMap.put("IS_ALARM_SUPPRESSED", hardwareComponentRow.get("ISALARMSUPPRESSED"));
                hardwareInfoMap.put("IS_MONITORED", hardwareComponentRow.get("ISMONITORED"));
                hardwareInfoMap.put("ISPDPresent", hardwarePDs.contains(moid));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving values from HardwareInformation table...", ex);
        }
        return hardwareInfoMap;
    }

    /**
     * Get the Parameter List
     */
    public static List getParameterListByMOID(long moid) throws SQLException {
        // Lists distinct category types that have a parameter and at least one sensor on this
        // device, each localized through NmsUtil.GetString. The ORDER BY sorts raw TYPE values, so
        // the localized list need not be alphabetical.
        List<String> parameterList = new ArrayList();
        ResultSet rs = null;
        try {
            String query = "SELECT distinct(TYPE) FROM HardwareParameter hp JOIN HardwareCategory hc ON hc.CATEGORYID = hp.CATEGORYID JOIN HardwareSensor hs ON hs.CATEGORYID = hc.CATEGORYID JOIN HardwareComponent hcom ON hcom.COMPONENTID = hs.COMPONENTID WHERE hcom.MOID = " + moid + " ORDER BY TYPE ";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
                parameterList.add(NmsUtil.GetString(rs.getString(1)));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving the Parameter Names...", ex);
            return parameterList;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return parameterList;
    }

    /**
     * Get the Hardware Categories List
     */
    public static List getHardwareCategories() throws SQLException {
        // Returns every 'TYPE-UNITS' pair across all devices, in database order and without
        // de-duplication, e.g. 'fan-RPM'.
        List parameterList = new ArrayList();
        ResultSet rs = null;
        try {
            String query = "SELECT TYPE, UNITS FROM HardwareParameter hp JOIN HardwareCategory hc ON hc.CATEGORYID = hp.CATEGORYID";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
                parameterList.add(rs.getString(1) + "-" + rs.getString(2));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving the Parameter names...", ex);
            return parameterList;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return parameterList;
    }

    /**
     * Get the MOID of a device that has a hardware monitoring PolledData entry
     */
    public static Long getMOIDByMOName(String moName) throws SQLException {
        // Returns the MOID only when the named device has a PolledData row with a hardware OID;
        // with several matching rows the last one read wins. -1 means no match or an error.
        ResultSet rs = null;
        long hardwareMOID = -1L;
        PreparedStatement ps = null;
        try {
            String query = "select mo.moid from managedobject mo inner join polleddata pd on pd.agent = mo.name where mo.NAME =? and pd.OID in ('HealthMonitoring','virtual.vmware.hardware')";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, moName);
            rs = ps.executeQuery();
            while (rs.next()) {
                hardwareMOID = rs.getLong(1);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving the MOID for the MO : " + moName, ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return hardwareMOID;
    }
    
    public static Long getHardwareMOIDbyMOName(String moName) throws SQLException {
        ResultSet rs = null;
        long hardwareMOID = -1L;
        PreparedStatement ps = null;
        try {
            // Unlike getMOIDByMOName, this requires a HardwareComponent row instead of a
            // PolledData entry. It returns -1 when there is none.
            String query = "SELECT mo.MOID FROM ManagedObject mo INNER JOIN HardwareComponent hc ON hc.MOID = mo.MOID WHERE mo.NAME = ?";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, moName);
            rs = ps.executeQuery();
            while (rs.next()) {
                hardwareMOID = rs.getLong(1);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving the MOID for the MO from HardwareInformation: " + moName, ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return hardwareMOID;
    }

    /**
     * Get Hardware Categories By MOID
     */
    public static List getHardwareCategoriesByMOID(Long moID) throws SQLException {
        List parameterList = new ArrayList();
        ResultSet rs = null;
        try {
            String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
            // The WHERE on hcom.MOID discards rows where the LEFT JOINs found no component, so
            // only parameters with statistics for this device in the current table are listed.
            // DISTINCT applies to the TYPE and UNITS pair.
            String query = "SELECT distinct(TYPE), UNITS FROM HardwareParameter hp JOIN HardwareCategory hc ON hc.CATEGORYID = hp.CATEGORYID LEFT JOIN " + statisticsTable + " hstat ON hp.PARAMETERID = hstat.PARAMETERID LEFT JOIN HardwareSensor hs ON hstat.SENSORID = hs.SENSORID LEFT JOIN HardwareComponent hcom ON hs.COMPONENTID = hcom.COMPONENTID WHERE hcom.MOID = " + moID + " ORDER BY TYPE";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
                parameterList.add(rs.getString(1) + "-" + rs.getString(2));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving the Parameter names...", ex);
            return parameterList;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return parameterList;
    }

    /**
     * Generate A Alarm for the given List
     */
    public static void generateAlarm(DataObject eventDataObject, List alarmList, long moID) {
        try {
            // Each list entry must be a HashMap with sensorName, alarmMessage and an Integer
            // severity, plus an optional boolean isThreshold. Empty lists, non-positive MOIDs and
            // empty DataObjects are logged and skipped.
            if (alarmList.isEmpty()) {
                OpManagerLogger.printLog(1, "[HardwareMonitoring Exception] AlarmList is empty...");
                return;
            }
            if (moID <= 0L) {
                OpManagerLogger.printLog(1, "[HardwareMonitoring Exception] Invalid MOID...");
                return;
            }
            if (eventDataObject.isEmpty()) {
                OpManagerLogger.printLog(1, "[HardwareMonitoring Exception] DataObject is empty to trigger alarm hence skipping for the MOID : " + moID);
                return;
            }
            for (int i = 0; i < alarmList.size(); i++) {
                HashMap<String, Object> alarmMap = (HashMap<String, Object>) alarmList.get(i);
                String sensorName = (String) alarmMap.get("sensorName");
                String alarmMessage = (String) alarmMap.get("alarmMessage");
                // The cast needs an Integer. addOrUpdateSensorDetails stores intValue() for this
                // reason; a Long here would throw ClassCastException, and the catch below would
                // stop the remaining alarms.
                int severity = (int) alarmMap.get("severity");
                boolean isThreshold = alarmMap.get("isThreshold") != null ? (boolean) alarmMap.get("isThreshold") : false;
                // Sensors are matched by name alone within the device's DataObject, so same-named
                // sensors in different categories each receive the event.
                Criteria sensorCriteria = new Criteria(new Column("HardwareSensor", "SENSORNAME"), sensorName, QueryConstants.EQUAL);
                Iterator<Row> iterator = eventDataObject.getRows("HardwareSensor", sensorCriteria);
                while (iterator.hasNext()) {
                    Row sensorRow = iterator.next();
                    Object sensorID = sensorRow.get("SENSORID");
                    generateEvent(sensorID, severity, alarmMessage, moID, isThreshold);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while generating the alarm for the MOID : " + moID, ex);
        }
    }

    /**
     * Delete Sensor name from the HardwareSensor Table
     */
    public static boolean deleteSensorName(List sensorNameList, DataObject hardwareSensorDataObject, long moID) {
        // A zero interval makes the day check below skip, so absent sensors are removed
        // immediately.
        return deleteSensorName(sensorNameList, hardwareSensorDataObject, moID, 0);
    }

    /**
     * Delete Sensor name from the HardwareSensor Table
     */
    public static boolean deleteSensorName(List sensorNameList, DataObject hardwareSensorDataObject, long moID, long deleteSensorInterval) {
        // Removes from the given DataObject, not the database, every sensor whose name is absent
        // from sensorNameList, and clears its critical and threshold alerts by entity. The caller
        // must save the DataObject. When IS_DELETED_SENSOR is 'true' and the interval is positive,
        // a sensor is kept until LASTUPDATEDTIME is that many whole days old. Returns true if any
        // row was removed.
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        boolean isDeletePerformed = Boolean.FALSE;
        Vector<String> deletedsensors = new Vector<String>();
        String shouldDelete = (String)globalHardwareProp.get("IS_DELETED_SENSOR");
        try {
            if (hardwareSensorDataObject == null) {
                OpManagerLogger.printLog(1, "[HardwareMonitoring Exception] :: Error Hardware Sensor DataObject is null...");
                return Boolean.FALSE;
            }
            String[] sensorNames = new String[sensorNameList.size()];
            for (int i = 0; i < sensorNameList.size(); i++) {
                sensorNames[i] = (String)sensorNameList.get(i);
            }
            Criteria sensorCriteria = new Criteria(new Column("HardwareSensor", "SENSORNAME"), sensorNames, QueryConstants.NOT_IN);
            Iterator<Row> iterator = hardwareSensorDataObject.getRows("HardwareSensor", sensorCriteria);
           
            while (iterator.hasNext()) {
                Row sensorRow = iterator.next();
                Object sensorID = sensorRow.get("SENSORID");
                // If Delete sensor OFF, deleting the sensor without check interval days
                if("true".equalsIgnoreCase(shouldDelete) && deleteSensorInterval > 0L) {
                    Timestamp lastUpdatedTime = (Timestamp)sensorRow.get("LASTUPDATEDTIME");
                    // Age is counted in whole days by integer division. A sensor last updated 2.9
                    // days ago counts as 2, so with an interval of 3 it is kept.
                    long days = (currentTime.getTime() - lastUpdatedTime.getTime())/(1000 * 60 * 60 * 24);
                    if(days < deleteSensorInterval) {
                        continue;
                    }
                }
                deletedsensors.addElement((String)sensorRow.get("SENSORNAME"));
                hardwareSensorDataObject.deleteRow(sensorRow);
                long sid = -1;
                String entity = null;
                // A null SENSORID leaves sid at -1. In that case the row is still deleted, but no
                // alert is cleared.
                if (sensorID != null) {
                    sid = (Long)sensorID;
                }
                if (sid != -1) {
                    AlertAPI api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
                    if (api != null) {
                        // Both entity forms are cleared, so a sensor's critical and threshold
                        // alarms disappear together with it.
                        entity = moID + "_" + ALARM_CODE + "_" + sid;
                        api.deleteAlert(entity);
                        OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser", null);
                        entity = moID + "_" + THRESHOLD_ALARM_CODE + "_" + sid;
                        api.deleteAlert(entity);
                        OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser", null);
                    }
                }
                isDeletePerformed = Boolean.TRUE;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while deleting the Sensor names (" + sensorNameList + ") ", ex);
        }
        if(deletedsensors.size() > 0) {
            OpManagerLogger.printLog(1, "HardwareSensorUtil :: Printing Deleted SensorNames("+deletedsensors.size()+") :: MOID ["+moID+"] SensorNameList - "+deletedsensors);
        }
        return isDeletePerformed;
    }

    /**
     * Reset the Alarm Status
     */
    public static void actionForClearOrDeleteAlarm(String entityString) {
        // Resets a sensor's stored state when its alarm is cleared or deleted, choosing the column
        // by the entity's part count. moID_Hardware_Critical_sensorID splits into 4 parts and sets
        // SENSORSTATUS to 5. moID_Hardware_Threshold_Down_sensorID splits into 5 parts and sets
        // THRESHOLDSTATE to 5. Any other count is logged and ignored. The change is also forwarded
        // through MonitorNotifier.
        try {
            String[] splitAlarmEntity = entityString.split("_");
            if (splitAlarmEntity.length == 4) {
                String sensorID = splitAlarmEntity[3];
                UpdateQuery updateStatus = new UpdateQueryImpl("HardwareSensor");
                updateStatus.setCriteria(new Criteria(new Column("HardwareSensor", "SENSORID"), sensorID, QueryConstants.EQUAL));
                updateStatus.setUpdateColumn("SENSORSTATUS", 5);
                DataAccess.update(updateStatus);
                MonitorNotifier.sendUpdateQuery(updateStatus, 374, 2);
            } else if (splitAlarmEntity.length == 5) {
                String sensorID = splitAlarmEntity[4];
                UpdateQuery updateStatus = new UpdateQueryImpl("HardwareSensor");
                updateStatus.setCriteria(new Criteria(new Column("HardwareSensor", "SENSORID"), sensorID, QueryConstants.EQUAL));
                updateStatus.setUpdateColumn("THRESHOLDSTATE", 5);
                DataAccess.update(updateStatus);
                MonitorNotifier.sendUpdateQuery(updateStatus, 374, 2);
            } else {
                OpManagerLogger.printLog(1, "[HardwareMonitoring Exception] :: Entity of the Alarm is mismatch Entity is :: " + entityString);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while reset the Alarm Code for the entity :: "+entityString, ex);
        }
    }

    private static void populateHardwareInformationForDellCiscoHPServers(ManagedObject managedObject, String type) throws SQLException {
        // Runs vendor detection and deep discovery first. Then, for this server's own object type,
        // it registers custom fields for the device name; a custom-field failure is only printed.
        HardwareSensorUtil.populateHardwareInfo(managedObject, type);
        if (managedObject instanceof OpManagerObject) {
            String[] deviceNames = new String[]{managedObject.getName()};
            if (deviceNames.length > 0) {
                try {
                    CustomFieldsUtil.getInstance().addCustomField(deviceNames);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decides which hardware path a device takes, and only SNMP nodes qualify. Devices matched by
     * vendor name or device type in the first test go straight to component creation and deep
     * discovery, with no SNMP probe. IPMI devices are probed with two OIDs. Server and
     * domain-controller categories and one host device type are probed with up to three OIDs, and
     * the first OID that answers picks the vendor string. Each match writes the component row
     * before deep discovery.
     */
    public static void populateHardwareInfo(ManagedObject managedObject, String type) throws SQLException {
        if (managedObject instanceof SnmpNode) {
            SnmpNode nd = (SnmpNode) managedObject;
            long vendorid = -1;
            String category = "";
            String virtualType = "";
            if (managedObject instanceof OpManagerObject) {
                OpManagerObject eMPObject_Inst = (OpManagerObject) managedObject;
                vendorid = eMPObject_Inst.getVendorID();
                category = CategoryFinder.getInstance().checkAndGetCategory(eMPObject_Inst);
                virtualType = eMPObject_Inst.getVirtualType();
            }
            String deviceType = managedObject.getType();
            String vendorname = OIDDataUtil.getInstance().getVendorName(vendorid);

            // A null vendor name fails the name tests and hpVendorNames.contains, so such a device
            // can only match through the device-type test.
            if ((vendorname != null && vendorname.equalsIgnoreCase("Cisco") && category.indexOf("UCS") == -1) || (vendorname != null && vendorname.equalsIgnoreCase("Juniper")) || (deviceType.contains("Check Point") || deviceType.contains("CheckPoint")) || (hpVendorNames.contains(vendorname) && category.contains("Switch"))) {
                HardwareSensorUtil.populateHardwareComponentTable(managedObject, type);
                HardwareSensorUtil.doDeepDiscovery(managedObject, vendorname.trim(), type);
                return;
            }
            String vendor = null;
            String ipmiDeviceVType = managedObject.getUserProperty("addDeviceType");
            boolean isIPMI = IPMIUtil.ipmiVirtualTypes.contains(ipmiDeviceVType);
            // IPMI is recognised by the addDeviceType user property or by the 'ipmi' category.
            // Devices of the higher-version virtual type are excluded, checked by both the
            // property and the object's virtual type.
            if ((isIPMI || "ipmi".equalsIgnoreCase(category)) && !(IPMIConstants.dell_HIGHER_VERSION_VTYPE.equals(ipmiDeviceVType) || IPMIConstants.dell_HIGHER_VERSION_VTYPE.equalsIgnoreCase(virtualType))) {
                boolean iDracVal = HardwareSensorUtil.checkIsServerManufacturer(nd, ".1.3.6.1.4.1.674.10892.5.1.1.1.0");
                if (iDracVal) {
                    vendor = "Dell Inc.";
                    HardwareSensorUtil.populateHardwareComponentTable(managedObject, type);
                    HardwareSensorUtil.doDeepDiscovery(managedObject, vendor, type);
                    return;
                }
                boolean ibmVal = HardwareSensorUtil.checkIsServerManufacturer(nd, ".1.3.6.1.4.1.2.3.51.3.1.5.1.1.2.1");
                // Unlike the first probe, a positive second probe does not return. A device whose
                // category is also a server category goes on to the server probes below.
                if (ibmVal) {
                    vendor = "IBM";
                    HardwareSensorUtil.populateHardwareComponentTable(managedObject, type);
                    HardwareSensorUtil.doDeepDiscovery(managedObject, vendor, type);
                }
            }
            if (category.equalsIgnoreCase("Server") || category.equalsIgnoreCase("DomainController") || "HyperV-Host".equals(deviceType)) {
                boolean hpVal = HardwareSensorUtil.checkIsServerManufacturer(nd, ".1.3.6.1.4.1.232.11.2.2.1.0");
                if (hpVal) {
                    vendor = "HP";
                    HardwareSensorUtil.populateHardwareComponentTable(managedObject, type);
                    HardwareSensorUtil.doDeepDiscovery(managedObject, vendor, type);
                    return;
                }
                // The third probe runs only when the second gives no answer.
                boolean dellVal = HardwareSensorUtil.checkIsServerManufacturer(nd, ".1.3.6.1.4.1.674.10892.1.100.1.0");
                if (dellVal) {
                    vendor = "Dell";
                    HardwareSensorUtil.populateHardwareComponentTable(managedObject, type);
                    HardwareSensorUtil.doDeepDiscovery(managedObject, vendor, type);
                } else {
                    boolean superMicroVal = HardwareSensorUtil.checkIsServerManufacturer(nd, ".1.3.6.1.4.1.10876.100.1.7.1.6.1");
                    if (superMicroVal) {
                        vendor = "Supermicro";
                        HardwareSensorUtil.populateHardwareComponentTable(managedObject, type);
                        HardwareSensorUtil.doDeepDiscovery(managedObject, vendor, type);
                    }
                }
            }
        }
    }

    /**
     * Counts a device as answering when one SNMP GET returns a non-null value. For v2c and v3, a
     * positive error index still counts as a miss. Version strings map to the library's codes:
     * 'v2' to 1, 'v3' to 3 with user and context, and anything else to 0 (v1). A null version
     * string throws.
     */
    private static boolean checkIsServerManufacturer(SnmpNode nd, String oid) {
        String host = APIUtil.getInstance().getPollUsing(nd.getName(), true);
        SnmpLogger.logSnmpOut(4, "HADebug :: HardwareSensorUtil.checkIsServerManufacturer :: address for "+nd.getName()+" is "+host);
        int port = nd.getSnmpport();
        String community = nd.getCommunity();
        String version = nd.getVersion();
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        target.setTargetPort(port);
        target.setCommunity(community);
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        target.setObjectID(oid);
        String res = target.snmpGet();
        target.releaseResources();
        if (res != null) {
            if (target.getSnmpVersion() == 1 || target.getSnmpVersion() == 3) {
                if (target.getErrorIndex() > 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static void populateHardwareComponentTable(ManagedObject managedObject, String updateType) throws SQLException {
        // Acts only for the update types 'Added', 'Property Update' and 'SpeedyDiscovery_Added',
        // trimmed and ignoring case; any other type does nothing.
        if (updateType.trim().equalsIgnoreCase("Added") || updateType.trim().equalsIgnoreCase("Property Update") || updateType.trim().equalsIgnoreCase("SpeedyDiscovery_Added")) {
            String type = managedObject.getType();
            String displayName = managedObject.getDisplayName();
            long moid = managedObject.getMoID();
            String isAlarmSuppressed = "false";
            String isMonitored = "true";
            // Ensures the global cache is loaded, so a new component starts with the global
            // monitoring and suppression flags.
            HardwareSensorUtil.getGlobalHardwareProps();
            isMonitored = (String) globalHardwareProp.get("IS_MONITORED");
            isAlarmSuppressed = (String) globalHardwareProp.get("IS_SUPPRESSED");
            int delSensorInterval = 0;
            String isDeleteSensor = (String) globalHardwareProp.get("IS_DELETED_SENSOR");
            HashMap map = new HashMap();
            map.put("ComponentType", type);
            map.put("ComponentName", displayName);
            map.put("componentMOID", new Long(moid));
            map.put("IsAlarmSuppressed", isAlarmSuppressed);
            map.put("IsMonitored", isMonitored);
            // DelteInterval stays 0 unless IS_DELETED_SENSOR is 'true'. In that case it is
            // DELETED_SENSOR_DAYS, or 30 when that prop is missing.
            if ("true".equalsIgnoreCase(isDeleteSensor)) {
                String delInterval = (String) globalHardwareProp.get("DELETED_SENSOR_DAYS");
                delSensorInterval = delInterval != null ? Integer.parseInt(delInterval) : 30;
            }
            map.put("DelteInterval", delSensorInterval);
            HardwareSensorUtil.addOrUpdateHardwareComponent(map);
        }
    }

    /**
     * Uses the same target setup as checkIsServerManufacturer but sends one GET for the whole OID
     * list. The response is indexed like oids. A null response means the request failed, is logged
     * with the target's error string, and makes callers store nothing.
     */
    private static String[] getSnmpValues(SnmpNode nd, String[] oids) {
        String host = APIUtil.getInstance().getPollUsing(nd.getName(), true);
        SnmpLogger.logSnmpOut(4, "HADebug :: HardwareSensorUtil.getSnmpValues :: address for "+nd.getName()+" is "+host);
        int port = nd.getSnmpport();
        String community = nd.getCommunity();
        String version = nd.getVersion();
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        target.setTargetPort(port);
        target.setCommunity(community);
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        target.setObjectIDList(oids);
        String[] response = null;
        response = target.snmpGetList();
        target.releaseResources();
        if (response == null) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while doing deep discovery of device  : " + nd.getName() + ". Error : " + target.getErrorString(), null);
        }
        return response;
    }

    /**
     * Adds one hardware PolledData for the device, choosing its name and protocol by manufacturer
     * string. On 'Property Update' it first looks for an existing entry with the same agent and
     * protocol (IPMI for the two IPMI vendor strings, HWMON otherwise) and returns if one exists,
     * so rediscovery does not add a second entry. Other update types add without checking.
     */
    private static void addPolledDataForHWMonitoring(SnmpNode nd, String hwManufacturer, String type) throws SQLException {
        String moType = nd.getType().toLowerCase();
        if ("Property Update".equalsIgnoreCase(type)) {
            Properties filterProp = new Properties();
            filterProp.put("agent", nd.getName());
            filterProp.put("protocol", HARDWARE_PROTOCOL_NAME);
            if ("Dell Inc.".equalsIgnoreCase(hwManufacturer) || "IBM".equalsIgnoreCase(hwManufacturer)) {
                filterProp.put("protocol", IPMI_PROTOCOL_NAME);
            }
            try {
                Vector pdVector = HardwareSensorUtil.getPollAPI().getObjects("PolledData", filterProp);
                if (pdVector != null && pdVector.size() > 0) {
                    return;
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error on checking Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        }
        // Defaults of 900 seconds and active are replaced by POLLING_INTERVAL and IS_MONITORED
        // once the global cache holds anything.
        int pollingInterval = 900;
        boolean isMonitored = true;
        if (globalHardwareProp.size() > 0) {
            pollingInterval = Integer.parseInt(globalHardwareProp.get("POLLING_INTERVAL").toString());
            String isMon = (String) globalHardwareProp.get("IS_MONITORED");
            isMonitored = Boolean.valueOf(isMon);
        }
        // Branches are tested in order, and the first match wins. The moType branch comes before
        // the hpVendorNames and IPMI branches. A value equal to this first branch's string,
        // ignoring case, never reaches the hpVendorNames branch, even though that list also
        // contains it.
        if (hwManufacturer != null && hwManufacturer.equalsIgnoreCase("HP")) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_HP_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            // Only this entry uses the IP address as DnsName; the other entries use the device
            // name.
            pd.setDnsName(nd.getIpAddress());
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setActive(isMonitored);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && hwManufacturer.equalsIgnoreCase("Dell")) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_DELL_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setActive(isMonitored);
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && hwManufacturer.equalsIgnoreCase("Cisco")) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_Cisco_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setActive(isMonitored);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (moType.contains("check point") || moType.contains("checkpoint")) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_CheckPoint_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setActive(isMonitored);
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
                OpManagerLogger.printLog(1, "Hardware Monitoring PolledData added for the Check point device...");
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && hwManufacturer.equalsIgnoreCase("Juniper")) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_Juniper_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setActive(isMonitored);
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && hwManufacturer.equalsIgnoreCase("supermicro")) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_Supermicro_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setActive(isMonitored);
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && hpVendorNames.contains(hwManufacturer)) {
            PolledData pd = new PolledData();
            pd.setName("HardwareMonitoring_HPNetwork_Device");
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setProtocol(HARDWARE_PROTOCOL_NAME);
            pd.setActive(isMonitored);
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && "Dell Inc.".equalsIgnoreCase(hwManufacturer)) {
            // Both IPMI entries use the IPMI protocol and also copy the node's SNMP version into
            // the PolledData.
            PolledData pd = new PolledData();
            pd.setName(IPMIConstants.dell_PD_NAME);
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setActive(isMonitored);
            pd.setProtocol(IPMI_PROTOCOL_NAME);
            pd.setSnmpVersion(nd.getVersion());
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
                HardwareLogger.debug("HardwareSensorUtil :: addPolledDataForHWMonitoring : IPMI Polleddata entry added for Dell Inc. - " + pd.getAgent());
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        } else if (hwManufacturer != null && "IBM".equalsIgnoreCase(hwManufacturer)) {
            PolledData pd = new PolledData();
            pd.setName(IPMIConstants.ibm_PD_NAME);
            pd.setOid(HARDWARE_OID_NAME);
            pd.setPort(nd.getSnmpport());
            pd.setAgent(nd.getName());
            pd.setParentObj(nd.getName());
            pd.setDnsName(nd.getName());
            pd.setActive(isMonitored);
            pd.setProtocol(IPMI_PROTOCOL_NAME);
            pd.setSnmpVersion(nd.getVersion());
            pd.setPeriod(pollingInterval);
            try {
                HardwareSensorUtil.getPollAPI().addPoll(pd);
                HardwareLogger.debug("HardwareSensorUtil :: addPolledDataForHWMonitoring : IPMI Polleddata entry added for IBM - " + pd.getAgent());
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while adding Hardware PolledData for  device  : " + nd.getName() + ".", ex);
            }
        }
    }

    /**
     * Reads inventory values over SNMP for the vendor string chosen by populateHardwareInfo,
     * stores them through addOrUpdateHardwareInfo, and then adds the polling entry. Each branch
     * decides which response index fills which HW_ field; fields it cannot read are passed as
     * null. A null SNMP response skips both the store and the PolledData. The moType-based vendor
     * branch only adds the PolledData.
     */
    private static void doDeepDiscovery(ManagedObject managedObject, String vendor, String updateType) throws SQLException {
        if (managedObject instanceof SnmpNode) {
            String info_serialNumber = null;
            String info_osVersion = null;
            // Serial number and OS version already held in HardwareInformation.moidVsHWProps serve
            // as fallbacks or overrides in several branches below.
            if (HardwareInformation.moidVsHWProps.containsKey(managedObject.getMoID())) {
                HashMap hwInfoDetails = (HashMap) HardwareInformation.moidVsHWProps.get(managedObject.getMoID());
                info_serialNumber = (String) hwInfoDetails.get("HW_SERIALNUMBER");
                info_osVersion = (String) hwInfoDetails.get("HW_OSVERSION");
            }
            // Response indexes map to manufacturer, model, service tag, OS and OS version; serial,
            // UUID and architecture stay null.
            if (vendor.equalsIgnoreCase("Dell")) {
                String[] oids = new String[5];
                oids[0] = ".1.3.6.1.4.1.674.10892.1.300.10.1.8.1";
                oids[1] = ".1.3.6.1.4.1.674.10892.1.300.10.1.9.1";
                oids[2] = ".1.3.6.1.4.1.674.10892.1.300.10.1.11.1";
                oids[3] = ".1.3.6.1.4.1.674.10892.1.400.10.1.6.1";
                oids[4] = ".1.3.6.1.4.1.674.10892.1.400.10.1.7.1";
                SnmpNode nd = (SnmpNode) managedObject;
                String HW_UUID = null;
                String HW_architecture = null;
                String HW_Serialnumber = null;
                String[] response = HardwareSensorUtil.getSnmpValues(nd, oids);
                if (response != null) {
                    String HW_Manufacturer = response[0];
                    String HW_Model = response[1];
                    String HW_ServiceTag = response[2];
                    String HW_OS = response[3];
                    String HW_OSVERSION = response[4];
                    HashMap hardwareInfoMap = new HashMap();
                    hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                    hardwareInfoMap.put("HW_MODEL", HW_Model);
                    hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                    hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                    hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                    hardwareInfoMap.put("HW_UUID", HW_UUID);
                    hardwareInfoMap.put("HW_OS", HW_OS);
                    hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                    java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                    hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                    long moid = managedObject.getMoID();
                    hardwareInfoMap.put("MOID", new Long(moid));
                    HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                    HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                }
            } else {
                // The manufacturer string is fixed here. Indexes 0 to 4 map to OS, OS version,
                // serial, service tag and model.
                if (vendor.equalsIgnoreCase("HP")) {
                    String[] oids = new String[5];
                    oids[0] = ".1.3.6.1.4.1.232.11.2.2.1.0";
                    oids[1] = ".1.3.6.1.4.1.232.11.2.2.2.0";
                    oids[2] = ".1.3.6.1.4.1.232.2.2.2.1.0";
                    oids[3] = ".1.3.6.1.4.1.232.2.2.2.6.0";
                    oids[4] = ".1.3.6.1.4.1.232.2.2.4.2.0";
                    SnmpNode nd = (SnmpNode) managedObject;
                    String HW_UUID = null;
                    String HW_architecture = null;
                    String HW_Model = null;
                    String HW_ServiceTag = null;
                    String HW_Serialnumber = null;
                    String[] response = HardwareSensorUtil.getSnmpValues(nd, oids);
                    if (response != null) {
                        String HW_Manufacturer = "HP";
                        String HW_OS = response[0];
                        String HW_OSVERSION = response[1];
                        HW_Serialnumber = response[2];
                        HW_ServiceTag = response[3];
                        HW_Model = response[4];
                        HashMap hardwareInfoMap = new HashMap();
                        hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                        hardwareInfoMap.put("HW_MODEL", HW_Model);
                        hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                        hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                        hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                        hardwareInfoMap.put("HW_UUID", HW_UUID);
                        hardwareInfoMap.put("HW_OS", HW_OS);
                        hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                        java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                        hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                        long moid = managedObject.getMoID();
                        hardwareInfoMap.put("MOID", new Long(moid));
                        HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                        HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                    }
                } else if (vendor.equalsIgnoreCase("Cisco")) {
                    // Uses GETNEXT on two column OIDs, so each answer is the first instance found
                    // after that column. Index 0 becomes the model and index 1 the serial.
                    String[] oids = new String[2];
                    oids[0] = ".1.3.6.1.2.1.47.1.1.1.1.13";
                    oids[1] = ".1.3.6.1.2.1.47.1.1.1.1.11";
                    SnmpNode nd = (SnmpNode) managedObject;
                    String HW_Manufacturer = null;
                    String HW_OS = null;
                    String HW_OSVERSION = null;
                    String HW_UUID = null;
                    String HW_architecture = null;
                    String HW_Model = null;
                    String HW_ServiceTag = null;
                    String HW_Serialnumber = null;
                    String[] response = HardwareSensorUtil.getNextSnmpValues(nd, oids);
                    if (response != null) {
                        HW_Manufacturer = "Cisco";
                        HW_Model = response[0];
                        HW_Serialnumber = response[1];
                        HashMap hardwareInfoMap = new HashMap();
                        hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                        // The cached serial fills in only when SNMP returned a blank one. A
                        // non-blank cached OS version always replaces the (null) value here.
                        if (IPMIUtil.isNullOrBlank(HW_Serialnumber) && !IPMIUtil.isNullOrBlank(info_serialNumber)) {
                            HW_Serialnumber = info_serialNumber;
                        }
                        if (!IPMIUtil.isNullOrBlank(info_osVersion)) {
                            HW_OSVERSION = info_osVersion;
                        }
                        try {
                            // Converts each value to bytes in the configured CHAR_ENCODING and
                            // decodes them with the platform default charset. A null model or
                            // serial throws, the exception is printed, and the values are stored
                            // as read.
                            HW_Model = new String(HW_Model.getBytes(NmsUtil.getParameter("CHAR_ENCODING")));
                            HW_Serialnumber = new String(HW_Serialnumber.getBytes(NmsUtil.getParameter("CHAR_ENCODING")));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        hardwareInfoMap.put("HW_MODEL", HW_Model);
                        hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                        hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                        hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                        hardwareInfoMap.put("HW_UUID", HW_UUID);
                        hardwareInfoMap.put("HW_OS", HW_OS);
                        hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                        java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                        hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                        long moid = managedObject.getMoID();
                        hardwareInfoMap.put("MOID", new Long(moid));
                        HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                        HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                    }
                } else if (vendor.equalsIgnoreCase("Juniper")) {
                    String[] oids = new String[2];
                    oids[0] = ".1.3.6.1.4.1.2636.3.1.2.0";
                    oids[1] = ".1.3.6.1.4.1.2636.3.1.3.0";
                    SnmpNode nd = (SnmpNode) managedObject;
                    String HW_Manufacturer = null;
                    String HW_OS = null;
                    String HW_OSVERSION = null;
                    String HW_UUID = null;
                    String HW_architecture = null;
                    String HW_Model = null;
                    String HW_ServiceTag = null;
                    String HW_Serialnumber = null;
                    String[] response = HardwareSensorUtil.getSnmpValues(nd, oids);
                    if (response != null) {
                        HW_Manufacturer = "Juniper";
                        // The OS is fixed text. The model and serial come from the reply, with the
                        // same cache fallback and override as the GETNEXT branch above.
                        HW_OS = "JUN OS";
                        HW_Model = response[0];
                        HW_Serialnumber = response[1];
                        if (IPMIUtil.isNullOrBlank(HW_Serialnumber) && !IPMIUtil.isNullOrBlank(info_serialNumber)) {
                            HW_Serialnumber = info_serialNumber;
                        }
                        if (!IPMIUtil.isNullOrBlank(info_osVersion)) {
                            HW_OSVERSION = info_osVersion;
                        }
                        HashMap hardwareInfoMap = new HashMap();
                        hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                        hardwareInfoMap.put("HW_MODEL", HW_Model);
                        hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                        hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                        hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                        hardwareInfoMap.put("HW_UUID", HW_UUID);
                        hardwareInfoMap.put("HW_OS", HW_OS);
                        hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                        java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                        hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                        long moid = managedObject.getMoID();
                        hardwareInfoMap.put("MOID", new Long(moid));
                        HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                        HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                    }
                } else if (vendor.contains("CheckPoint") || vendor.contains("Check Point")) {
                    SnmpNode nd = (SnmpNode) managedObject;
                    HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                } else if (vendor.equalsIgnoreCase("Supermicro")) {
                    try {
                        String[] oids = new String[3];
                        oids[0] = ".1.3.6.1.4.1.10876.100.1.6.1.10.1";
                        oids[1] = ".1.3.6.1.4.1.10876.100.1.7.1.6.1";
                        oids[2] = ".1.3.6.1.4.1.10876.100.1.7.1.7.1";
                        SnmpNode nd = (SnmpNode) managedObject;
                        String HW_UUID = null;
                        String HW_Model = null;
                        String HW_architecture = null;
                        String HW_Serialnumber = null;
                        String HW_ServiceTag = null;
                        String[] response = HardwareSensorUtil.getSnmpValues(nd, oids);
                        if (response != null) {
                            String HW_Manufacturer = response[0];
                            String HW_OS = response[1];
                            String HW_OSVERSION = response[2];
                            HashMap hardwareInfoMap = new HashMap();
                            hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                            hardwareInfoMap.put("HW_MODEL", HW_Model);
                            hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                            hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                            hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                            hardwareInfoMap.put("HW_UUID", HW_UUID);
                            hardwareInfoMap.put("HW_OS", HW_OS);
                            hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                            java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                            hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                            long moid = managedObject.getMoID();
                            hardwareInfoMap.put("MOID", new Long(moid));
                            HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                            HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                        }

                     }
                     catch(Exception ex) {
                            ex.printStackTrace();
                     }
                } else if (hpVendorNames.contains(vendor)) {
                    // The manufacturer is stored as a fixed spelling whatever matched in
                    // hpVendorNames. OS, UUID, architecture and service tag are not put in the
                    // map.
                    try {
                        String[] oids = new String[2];
                        oids[0] = ".1.3.6.1.2.1.47.1.1.1.1.13";
                        oids[1] = ".1.3.6.1.2.1.47.1.1.1.1.11";
                        SnmpNode nd = (SnmpNode) managedObject;
                        String HW_Model = null;
                        String HW_Serialnumber = null;
                        String HW_OSVERSION = null;
                        
                        String[] resp = HardwareSensorUtil.getNextSnmpValues(nd, oids);
                        if (resp != null) {
                            HW_Model = resp[0];
                            HW_Serialnumber = resp[1];
                            if (IPMIUtil.isNullOrBlank(HW_Serialnumber) && !IPMIUtil.isNullOrBlank(info_serialNumber)) {
                                HW_Serialnumber = info_serialNumber;
                            }
                            if (!IPMIUtil.isNullOrBlank(info_osVersion)) {
                                HW_OSVERSION = info_osVersion;
                            }
                            HashMap hardwareInfoMap = new HashMap();
                            hardwareInfoMap.put("HW_MANUFACTURER", "Hewlett-Packard");
                            hardwareInfoMap.put("HW_MODEL", HW_Model);
                            hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                            hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);

                            java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                            hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                            long moid = managedObject.getMoID();
                            hardwareInfoMap.put("MOID", new Long(moid));
                            HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                            HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                        }
                    } catch (Exception ex) {
                        HardwareLogger.error("HardwareSensorUtil :: doDeepDiscovery : Exception while initializiing Hardware Informations - "+ex.getMessage(), ex);
                    }
                }
                else if(vendor.equalsIgnoreCase("Dell Inc.")) {
                    try {
                        // Base OIDs come from ipmiHWInfoOIDs under the lower-version key, each
                        // with '.0' appended to address the scalar instance. Here a non-blank
                        // cached serial always wins, while the cached OS version fills in only
                        // when SNMP gave a blank one.
                        HashMap hardwareOIDMap = OpManagerServerUtil.ipmiHWInfoOIDs.get(IPMIConstants.dell_LOWER_VERSION);
                        String[] oids = new String[5];
                        oids[0] = (String) hardwareOIDMap.get("Manufacturer") + ".0";
                        oids[1] = (String) hardwareOIDMap.get("Model") + ".0";
                        oids[2] = (String) hardwareOIDMap.get("ServiceTag") + ".0";
                        oids[3] = (String) hardwareOIDMap.get("OS") + ".0";
                        oids[4] = (String) hardwareOIDMap.get("OSversion") + ".0";
                        SnmpNode nd = (SnmpNode) managedObject;
                        String HW_UUID = null;
                        String HW_Model = null;
                        String HW_architecture = null;
                        String HW_Serialnumber = null;
                        String HW_ServiceTag = null;
                        String HW_OSVERSION = null;
                        String[] response = HardwareSensorUtil.getSnmpValues(nd, oids);
                        if (response != null) {
                            String HW_Manufacturer = response[0];
                            HW_Model = response[1];
                            HW_ServiceTag = response[2];
                            String HW_OS = response[3];
                            HW_OSVERSION = response[4];
                            if(!IPMIUtil.isNullOrBlank(info_serialNumber)) {
                                HW_Serialnumber = info_serialNumber;
                            }
                            if(IPMIUtil.isNullOrBlank(HW_OSVERSION) && !IPMIUtil.isNullOrBlank(info_osVersion)) {
                                HW_OSVERSION = info_osVersion;
                            }
                            HashMap hardwareInfoMap = new HashMap();
                            hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                            hardwareInfoMap.put("HW_MODEL", HW_Model);
                            hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                            hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                            hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                            hardwareInfoMap.put("HW_UUID", HW_UUID);
                            hardwareInfoMap.put("HW_OS", HW_OS);
                            hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                            java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                            hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                            long moid = managedObject.getMoID();
                            hardwareInfoMap.put("MOID", new Long(moid));
                            HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                            HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                        }
                     }
                     catch(Exception ex) {
                         ex.printStackTrace();
                     }
                }
                else if(vendor.equalsIgnoreCase("IBM")) {
                    try {
                        // Three base OIDs are taken from ipmiHWInfoOIDs under the IMM type key,
                        // each with '.0' appended.
                        HashMap hardwareOIDMap = OpManagerServerUtil.ipmiHWInfoOIDs.get(IPMIConstants.ibm_IMM_TYPE);
                        String[] oids = new String[3];
                        oids[0] = (String) hardwareOIDMap.get("Model") + ".0";
                        oids[1] = (String) hardwareOIDMap.get("SerialNumber") + ".0";
                        oids[2] = (String) hardwareOIDMap.get("UUID") + ".0";
                        SnmpNode nd = (SnmpNode) managedObject;
                        String HW_Manufacturer = null;
                        String HW_UUID = null;
                        String HW_OS =null;
                        String HW_Model = null;
                        String HW_architecture = null;
                        String HW_Serialnumber = null;
                        String HW_ServiceTag = null;
                        String HW_OSVERSION = null;
                        String[] response = HardwareSensorUtil.getSnmpValues(nd, oids);
                        if (response != null) {
                            HW_Manufacturer = response[0];
                            HW_Serialnumber = response[1];
                            HW_UUID = response[2];
                            HashMap hardwareInfoMap = new HashMap();
                            hardwareInfoMap.put("HW_MANUFACTURER", HW_Manufacturer);
                            hardwareInfoMap.put("HW_MODEL", HW_Model);
                            hardwareInfoMap.put("HW_ARCHITECTURE", HW_architecture);
                            hardwareInfoMap.put("HW_SERVICETAG", HW_ServiceTag);
                            hardwareInfoMap.put("HW_SERIALNUMBER", HW_Serialnumber);
                            hardwareInfoMap.put("HW_UUID", HW_UUID);
                            hardwareInfoMap.put("HW_OS", HW_OS);
                            hardwareInfoMap.put("HW_OSVERSION", HW_OSVERSION);
                            java.sql.Timestamp st = new java.sql.Timestamp(System.currentTimeMillis());
                            hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                            long moid = managedObject.getMoID();
                            hardwareInfoMap.put("MOID", new Long(moid));
                            HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                            HardwareSensorUtil.addPolledDataForHWMonitoring(nd, vendor, updateType);
                        }
                    }
                     catch(Exception ex) {
                         ex.printStackTrace();
                     }
                }
            }
        }
    }

    /**
     * Looked up on first use and reused afterwards. A null lookup result is retried on the next
     * call.
     */
    private static PollAPI getPollAPI() {
        if (HardwareSensorUtil.pApi == null) {
            HardwareSensorUtil.pApi = (PollAPI) NmsUtil.getAPI("PollAPI");
        }
        return HardwareSensorUtil.pApi;
    }

    /**
     * Applies global settings to every hardware PolledData row with the HealthMonitoring OID or
     * the named virtual-host entry. It sets ACTIVE and PERIOD in seconds, and TIMEVAL to now plus
     * one period, e.g. 900 moves the next poll 900000 ms ahead. Then ISMONITORED and
     * ISALARMSUPPRESSED are set on all HardwareComponent rows, since that update has no criteria.
     */
    public static void enableorDisableHardwareMonitoring(String monitoringFlag, String alarmFlag,int monitoringInterval) {
        PreparedStatement ps = null;
        try {
            String hardwarePollquery = "UPDATE PolledData SET ACTIVE = ? , PERIOD = ?, TIMEVAL =? WHERE OID=? or NAME=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(hardwarePollquery);
            ps.setString(1, monitoringFlag);
            ps.setInt(2, monitoringInterval);
            // The product is computed in int before being added to a long, so it stays exact only
            // up to 2147483 seconds.
            ps.setLong(3, System.currentTimeMillis()+(monitoringInterval*1000));
            ps.setString(4, HARDWARE_OID_NAME);
            ps.setString(5, "VMware_HardwareMonitoring");
            NmsUtil.relapi.executeUpdate(ps);

            UpdateQuery upQry = new UpdateQueryImpl("HardwareComponent");
            upQry.setUpdateColumn("ISMONITORED", monitoringFlag);
            upQry.setUpdateColumn("ISALARMSUPPRESSED", alarmFlag);
            DataAccess.update(upQry);

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while disabling the PolledData", ex);
        }
    }
    
    /**
     * Entry point for a PERIOD and AGENT property pair, the same keys sendDataAsElementDO sends.
     * Blank values or a non-integer PERIOD are logged and nothing changes.
     */
    public static void updateHardwarePollInterval(Properties props, boolean isCentral) {
        String monitoringInterval = props.getProperty("PERIOD");
        String deviceName = props.getProperty("AGENT");
        if (monitoringInterval == null || monitoringInterval.isEmpty() || deviceName == null || deviceName.isEmpty()) {
            HardwareLogger.error("HardwareSensorUtil :: updateHardwarePollInterval : monitoringInterval/deviceName is either NULL or Empty :- [" + monitoringInterval+" / "+deviceName + "]", null);
        } else {
            int interval = -1;
            try {
                interval = Integer.parseInt(monitoringInterval);
            } catch (NumberFormatException ex) {
                HardwareLogger.error("HardwareSensorUtil :: updateHardwarePollInterval : Unable to Parse monitoringInterval to INT :- " + monitoringInterval, ex);
                return;
            }
            changeHWPollingInterval(deviceName, interval, isCentral);
        }
    }

    /**
     * Updates PERIOD of the named device's hardware PolledData. Locally it also sets TIMEVAL to
     * now plus the interval and limits AGENT with the getQueryFilterIfBVUser filter for the
     * current user. With isCentral, only PERIOD is set and no filter applies. Zero rows updated
     * returns a failure message. Exactly one row, when getServerRole() returns 2, forwards the
     * change via sendDataAsElementDO. An empty map means success.
     */
    public static Map changeHWPollingInterval(String deviceName, int interval, boolean isCentral) {
        Map toRet = new HashMap();
        PreparedStatement ps = null;
        int result = 0;
        try {
            String updateHWInteralQuery = "UPDATE PolledData SET PERIOD = ?, TIMEVAL =? WHERE (OID= 'HealthMonitoring' or PolledData.NAME='VMware_HardwareMonitoring') and AGENT= ? "
                    + "and AGENT in (Select AGENT from PolledData" + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AGENT", APIUtil.getInstance().getUserName()) + ")";
            if (isCentral) {
                updateHWInteralQuery = "UPDATE PolledData SET PERIOD = ? WHERE (OID= 'HealthMonitoring' or PolledData.NAME='VMware_HardwareMonitoring') and AGENT= ?";
            }
            // Parameters are numbered with a running index, so the same code binds interval, time
            // and device locally, or only interval and device for the central query.
            int i = 0;
            ps = NmsUtil.relapi.getPreparedStatement(updateHWInteralQuery);
            ps.setInt(++i, interval);
            if (!isCentral) {
                ps.setLong(++i, System.currentTimeMillis() + interval * 1000);
            }
            ps.setString(++i, deviceName);
            result = NmsUtil.relapi.executeUpdate(ps);
            if (result == 0) {
                toRet.put("message", NmsUtil.GetString("webclient.admin.hwpollinginterval.failure"));
            } else if (result == 1 && NmsUtil.getServerRole() == 2) {
                Properties centralProps = new Properties();
                centralProps.setProperty("PERIOD", interval+"");
                centralProps.setProperty("AGENT", deviceName);
                sendDataAsElementDO(centralProps, CHANGE_HARDWARE_INTERVAL);
            }
        } catch (Exception exe) {
            HardwareLogger.error("HardwareSensorUtil :: updateHardwarePollInterval : Exception while updating Hardware Monitoring Poll interval : " + exe.getMessage(), exe);
            toRet.put("message", NmsUtil.GetString("webclient.admin.hwpollinginterval.failure"));
        }
        return toRet;
    }

    /**
     * Writes the properties as attributes of one HardwareMonitorData element under a
     * HardwareMonitor root. The root carries the probe ID, region ID and HWOperationID, and the
     * document goes out as an 'update' through GetModuleListener. Property keys must be valid XML
     * attribute names.
     */
    public static void sendDataAsElementDO(Properties props, int hwOperID) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("HardwareMonitor");
        root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        root.setAttribute("HWOperationID", hwOperID + "");
        doc.appendChild(root);
        Element reqDetails = doc.createElement("HardwareMonitorData");
        Enumeration en = props.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            reqDetails.setAttribute(key, props.getProperty(key));
        }
        root.appendChild(reqDetails);
        com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);
        GetModuleListener.getInstance().sendData("update", sendDo, 342, null);
    }

    /**
     * Sets the device's ISALARMSUPPRESSED and the sensors' SUPPRESS_SENSOR_ALARM to alarmFlag,
     * saves them, and forwards a clone through MonitorNotifier. The device is resolved with the
     * current user's filter, so a device outside it gets a failure message. An audit entry is
     * written in finally on every path.
     */
    public static Map suppressHWAlarms(String deviceName, String alarmFlag) {
        Map toRet = new HashMap();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hardware.suppression") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        try {
            Long moid = getMOIDWithBVUser(deviceName);
            auditProps.put("MOID", moid + "");
            if (moid != -1L) {
                DataObject hardwareSensorDataObject = HardwareSensorUtil.getHardwareSensorDataObject(moid);
                if (hardwareSensorDataObject != null) {
                    hardwareSensorDataObject.set("HardwareComponent", "ISALARMSUPPRESSED", alarmFlag);
                    hardwareSensorDataObject.set("HardwareSensor", "SUPPRESS_SENSOR_ALARM", alarmFlag);
                    DataObject centralClonedDO = (DataObject) hardwareSensorDataObject.clone();
                    DataAccess.update(hardwareSensorDataObject);
                    MonitorNotifier.sendData(centralClonedDO, 374, 1, 2);
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.admin.hwsuppressalarms.success"));
                    auditProps.put("LEVEL", 3);
                }
            } else {
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.admin.hwsuppressalarms.failure"));
                auditProps.put("LEVEL", 1);
                toRet.put("message", NmsUtil.GetString("webclient.device.add.alarmsuppression.failure"));
                return toRet;
            }
        } catch (Exception ex) {
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.admin.hwsuppressalarms.failure"));
            auditProps.put("LEVEL", 1);
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while suppressing the alarms from the device", ex);
            toRet.put("message", NmsUtil.GetString("webclient.admin.hwpollinginterval.failure"));
            return toRet;
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return toRet;
    }

    /**
     * Reads the device state from DeviceCache; states 4 and 5 make this return true. A device
     * missing from the cache throws inside the try, and the method then returns false.
     */
    private static boolean isDeviceUnManaged(String deviceName) {
        boolean isUnManaged = Boolean.FALSE;
        try {
            DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(deviceName);
            int state = cache.getState();
            if(state == 4 || state == 5) {
                isUnManaged = Boolean.TRUE;
            }
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while getting the Device State from the device : " + deviceName, ex);
        }
        return isUnManaged;
    }

    /**
     * Turns hardware polling on or off for one device, and refuses unmanaged devices first. The
     * PolledData update sets ACTIVE and moves TIMEVAL one current period ahead, limited by the
     * user's filter; zero rows updated ends with a failure message. Polls held by the watchdog are
     * told the new state. The component's ISMONITORED flag is then updated and forwarded when
     * getServerRole() returns 2. An audit entry is written in finally on every return path.
     */
    public static Map enableorDisableHWforDevice(String deviceName, String monitoringFlag) {
        Map toRet = new HashMap();
        PreparedStatement ps = null;
        int result = 0;
        Map auditOperations = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hardware.configure") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        try {
            // The period is read before the update; 0 when the device has no hardware PolledData,
            // which makes TIMEVAL now.
            long interval = getDeviceHardwareProps(deviceName);
            boolean isUnManagedDevice = isDeviceUnManaged(deviceName);
            if(isUnManagedDevice) {
                toRet.put("message", NmsUtil.GetString("webclient.unmanaged.device.enable.hardware"));
                return toRet;
            }
            String hwPDQuery = "UPDATE PolledData SET ACTIVE = ?, TIMEVAL =? WHERE (OID= ? or NAME=?) and AGENT= ? "
                + "and AGENT in (Select AGENT from PolledData" + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AGENT", APIUtil.getInstance().getUserName()) + ")";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(hwPDQuery);
            ps.setString(1, monitoringFlag);
            ps.setLong(2, System.currentTimeMillis() + interval * 1000);
            ps.setString(3, HARDWARE_OID_NAME);
            ps.setString(4, "VMware_HardwareMonitoring");
            ps.setString(5, deviceName);
            result = NmsUtil.relapi.executeUpdate(ps);
            if (result == 0) {
                toRet.put("message", NmsUtil.GetString("webclient.admin.hardwaremonitor.failed"));
                return toRet;
            }
            Long pollID = null;
            // pollID is looked up only when the watchdog is enabled. The assignment inside the
            // condition feeds the cache checks below.
            if(FailedPDUtil.isWatchDogEnabled() && (pollID = HardwareSensorUtil.getHardWarePollIDFromMOName(deviceName)) != -1L) {
                if(FailedPDCacheHandler.getSuspendedPds().containsKey(pollID) || FailedPDCacheHandler.isdisabledPDsContains(pollID)) {
                    FailedPDUtil.getInstance().updateFailedInterfaceManageUnManageProps(pollID, Boolean.valueOf(monitoringFlag), null);
                }
            }
            Long moid = getMOIDWithBVUser(deviceName);
            auditProps.put("MOID", moid + "");

			if(moid != -1L){
				UpdateQuery upQryHWComp = new UpdateQueryImpl("HardwareComponent");
				upQryHWComp.setCriteria(new Criteria(new Column("HardwareComponent", "MOID"), moid, QueryConstants.EQUAL));
				upQryHWComp.setUpdateColumn("ISMONITORED", monitoringFlag);
				DataAccess.update(upQryHWComp);
				if (NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendUpdateQuery(upQryHWComp, 374);
				}
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.admin.hardwaremonitor.success"));
				auditProps.put("LEVEL", 3);
			} else {
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.admin.hardwaremonitor.failed"));
				auditProps.put("LEVEL", 1);
				toRet.put("message", NmsUtil.GetString("webclient.admin.hardwaremonitor.failed"));
			}

            return toRet;
        } catch (Exception ex) {
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.admin.hardwaremonitor.failed"));
            auditProps.put("LEVEL", 1);
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while disabling the PolledData from the device", ex);
            toRet.put("message", NmsUtil.GetString("webclient.admin.hardwaremonitor.failed"));
            return toRet;
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    /**
     * Returns the MOID of the named device when it passes the getQueryFilterIfBVUser filter for
     * the current user; otherwise, or on error, returns -1.
     */
    public static Long getMOIDWithBVUser(String moName) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long hardwareMOID = -1;
        try {
            String query = "select MOID from ManagedObject WHERE NAME =? and NAME in (Select mo.NAME from ManagedObject mo"
					+ OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) +")";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ps.setString(1, moName);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                hardwareMOID = rs.getLong(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error while retrieving the MOID for the MO : " + moName, ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return hardwareMOID;
    }
    
    /**
     * Used for verify whether the device is Hardware Monitoring or not
     */
    public static boolean isMonitored(Long moID) throws SQLException {
        // Reports whether the device's hardware PolledData is ACTIVE. When NmsUtil.isMSPCentral is
        // set, the answer comes from the component's ISMONITORED flag instead. The method also
        // keeps hardwarePDs in step: it adds the MOID when a hardware PolledData exists and
        // removes it when not. On a query error the cache is left unchanged.
        boolean flag = false;
        if(moID.longValue() == -1L) {
            return flag;
        }
        boolean isHardwarePD = Boolean.FALSE;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "SELECT Active FROM Polleddata pd INNER JOIN ManagedObject mo ON mo.Name = pd.Agent WHERE mo.moid = ? AND pd.OID in ('HealthMonitoring','virtual.vmware.hardware')";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			ps.setLong(1, moID);
            String isMonitoredFlag = "false";
			rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                isMonitoredFlag = rs.getString(1);
                isHardwarePD = Boolean.TRUE;
            }
            if (isMonitoredFlag.equalsIgnoreCase("true")) {
                flag = true;
            }
            if(NmsUtil.isMSPCentral) {
                if(isHardwarePD) {
                    flag = checkIsHardwareMonitored(moID);
                }
            }
            if(isHardwarePD && !hardwarePDs.contains(moID)) {
                hardwarePDs.addElement(moID);
                OpManagerLogger.printLog(4, "Polleddata Entry present for "+moID+". So, Added it to the hardwarePDs.");
            }
            else if(!isHardwarePD && hardwarePDs.contains(moID)) {
                hardwarePDs.removeElement(moID);
                OpManagerLogger.printLog(4, "Polleddata Entry not present for "+moID+". So, Removed it from the hardwarePDs.");
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while checking whether device is monitored or not for the MOID :: "+moID, ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return flag;
    }

    /**
     * Batch form of the hardwarePDs sync in isMonitored. MOIDs found with a hardware PolledData
     * are added and the rest are removed. The caller's vector is consumed: found MOIDs are removed
     * from it, leaving only those without an entry. Null or empty input returns true without a
     * query.
     */
    public static boolean updateHardwarePDsCacheforMOIDs(Vector<Long>deviceMOIDs) {
        if (deviceMOIDs != null && !deviceMOIDs.isEmpty()) {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                String query = "SELECT moid FROM Polleddata pd INNER JOIN ManagedObject mo ON mo.Name = pd.Agent WHERE mo.moid in ($) AND pd.OID in ('HealthMonitoring','virtual.vmware.hardware')";
                // The IDs are joined into the SQL text, e.g. [3, 8] gives 'mo.moid in (3,8)'. The
                // pattern matches a literal '$', and the digits-and-commas replacement contains
                // nothing replaceFirst treats specially.
                query = query.replaceFirst("\\$", StringUtils.join(deviceMOIDs.iterator(), ","));
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                rs = NmsUtil.relapi.executeQuery(ps);
                Long hwMOID = null;
                while (rs.next()) {
                    // getLong boxes to Long, matching the Long elements so that contains() and
                    // removeElement() compare equal values.
                    hwMOID = rs.getLong("moid");
                    if(!hardwarePDs.contains(hwMOID)) {
                        hardwarePDs.addElement(hwMOID);
                        OpManagerLogger.printLog(4, "Polleddata Entry present for "+hwMOID+". So, Added it to the hardwarePDs cache.");
                    }
                    deviceMOIDs.removeElement(hwMOID);
                }
                if(!deviceMOIDs.isEmpty()) {
                    hardwarePDs.removeAll(deviceMOIDs);
                    OpManagerLogger.printLog(4, "Polleddata Entry Not present for "+deviceMOIDs+". So, Removed it from the hardwarePDs cache.");
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while checking whether device is monitored or not for the MOIDs :: "+ deviceMOIDs, ex);
                return false;
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return true;
        }
        return true;
    }

    /**
     * True only when the device has both a HardwareComponent and a HardwareInformation row (inner
     * join) and ISMONITORED is 'true' ignoring case. With no row the result is false.
     */
    public static boolean isHWMonitored(long moID) {
        boolean flag = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HardwareComponent"));
            sq.addSelectColumn(new Column("HardwareComponent", "*"));
            sq.addJoin(new Join("HardwareComponent", "HardwareInformation", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("HardwareComponent","MOID"), moID, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sq);
            String isMonitoredFlag = "true";
            if(!dObj.isEmpty()) {
                Row hwCompRow = dObj.getRow("HardwareComponent");
                isMonitoredFlag = (String) hwCompRow.get("ISMONITORED");
                if (isMonitoredFlag.equalsIgnoreCase("true")) {
                    flag = true;
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while checking whether device is monitored or not for the MOID :: "+moID, ex);
        } 
        return flag;
    }

    /**
     * Same test as isHWMonitored without requiring a HardwareInformation row. isMonitored calls it
     * when NmsUtil.isMSPCentral is set.
     */
    public static boolean checkIsHardwareMonitored(long moID) {
        boolean flag = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HardwareComponent"));
            sq.addSelectColumn(new Column("HardwareComponent", "*"));
            sq.setCriteria(new Criteria(new Column("HardwareComponent","MOID"), moID, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sq);
            String isMonitoredFlag = "true";
            if(!dObj.isEmpty()) {
                Row hwCompRow = dObj.getRow("HardwareComponent");
                isMonitoredFlag = (String) hwCompRow.get("ISMONITORED");
                if (isMonitoredFlag.equalsIgnoreCase("true")) {
                    flag = true;
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while checkIsHardwareMonitored for the MOID :: "+moID, ex);
        } 
        return flag;
    }

    /**
     * Loads HardwareProps into the shared cache only while the cache is empty. Once filled, calls
     * return the cache without querying, so later table changes reach it only through
     * setGlobalHardwareProps.
     */
    public static Properties getGlobalHardwareProps() throws SQLException {
        if (globalHardwareProp != null && globalHardwareProp.size() > 0) {
            return globalHardwareProp;
        }
        ResultSet rs = null;
        try {
            String query = "SELECT PROPNAME, PROPVAL FROM HardwareProps";
            rs = NmsUtil.relapi.query(query);
            while (rs.next()) {
                globalHardwareProp.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while retrieving the global hardware props...", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return globalHardwareProp;
    }

    /**
     * Returns the PERIOD of the device's hardware PolledData, with the last row read winning, or 0
     * when none exists or the query fails.
     */
    public static long getDeviceHardwareProps(String deviceName) throws SQLException {
        long interval =  0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String hwPropQry = "Select PERIOD from PolledData where AGENT=? and (OID=? or NAME=?)";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(hwPropQry);
            ps.setString(1, deviceName);
            ps.setString(2, HARDWARE_OID_NAME);
            ps.setString(3, "VMware_HardwareMonitoring");
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
               interval = rs.getLong(1);
            }
        } catch (Exception ex) {
           ex.printStackTrace();
           return 0L;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return interval;
    }

    /**
     * Returns -1 for a null or empty name, when no hardware PolledData exists, or on error;
     * otherwise the ID of the first matching row.
     */
    public static Long getHardWarePollIDFromMOName(String moName) {
        if (moName == null || moName.isEmpty()) {
            return -1L;
        }
        else {
            ResultSet rs = null;
            PreparedStatement ps = null;
            Long hwPollID = -1L;
            try {
                String query = "SELECT id FROM Polleddata pd INNER JOIN ManagedObject mo ON mo.Name = pd.Agent WHERE mo.name = ? AND pd.OID in ('HealthMonitoring', 'virtual.vmware.hardware')";
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                ps.setString(1, moName);
                rs = NmsUtil.relapi.executeQuery(ps);
                if (rs.next()) {
                    hwPollID = rs.getLong("id");
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while getting HW pollid of the device :: "+ moName, ex);
                return hwPollID;
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return hwPollID;
        }
    }

    /**
     * Compares each new value with the cached one, ignoring case. For each value that differs, it
     * updates its HardwareProps row and writes an audit entry. For example, changing 900 to 600
     * gives one interval update and one interval-change audit. The single UpdateQuery is reused,
     * with each block resetting criteria and PROPVAL before its own update. The cache then takes
     * all six values, with POLLING_INTERVAL as an Integer.
     */
    public static void setGlobalHardwareProps(int pollingInterval, String isMonitored, String isAlarmSuppressed, String deleteSensorinterval, String deleteSensor, String sensorAlert) {
        String strInterval = String.valueOf(pollingInterval);
        String description;
        String isEnable="Enabled";
        try {
            HardwareSensorUtil.getGlobalHardwareProps();
            String prevInterval = globalHardwareProp.get("POLLING_INTERVAL").toString();
            String prevMonState = (String) globalHardwareProp.get("IS_MONITORED");
            String prevAlarmSupState = (String) globalHardwareProp.get("IS_SUPPRESSED");
            String prevDeleteSensorInterval = globalHardwareProp.get("DELETED_SENSOR_DAYS").toString();
            String prevIsDeleteSensor = (String) globalHardwareProp.get("IS_DELETED_SENSOR");
            String prevIsSensorAlert = (String) globalHardwareProp.get("SENSOR_FAILED_ALERT");
            UpdateQuery upQryHWProps = new UpdateQueryImpl("HardwareProps");
            if (!isMonitored.equalsIgnoreCase(prevMonState)) {
                upQryHWProps.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), "IS_MONITORED", QueryConstants.EQUAL));
                upQryHWProps.setUpdateColumn("PROPVAL", isMonitored);
                DataAccess.update(upQryHWProps);
                isEnable = "true".equalsIgnoreCase(isMonitored) ? NmsUtil.GetString("Enabled") : NmsUtil.GetString("Disabled");
                description = MessageFormat.format(NmsUtil.GetString("webclient.audit.global.hardware.monitoring.enable"), isEnable);
                HardwareSensorUtil.auditForHardware(false, description, null);
            }
            if (!isAlarmSuppressed.equalsIgnoreCase(prevAlarmSupState)) {
                upQryHWProps.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), "IS_SUPPRESSED", QueryConstants.EQUAL));
                upQryHWProps.setUpdateColumn("PROPVAL", isAlarmSuppressed);
                DataAccess.update(upQryHWProps);
                isEnable = "true".equalsIgnoreCase(isAlarmSuppressed) ? NmsUtil.GetString("Enabled") : NmsUtil.GetString("Disabled");
                description = MessageFormat.format(NmsUtil.GetString("webclient.audit.global.hardware.alarm.suppress"), isEnable);
                HardwareSensorUtil.auditForHardware(true, description, null);
            }
            if (!strInterval.equalsIgnoreCase(prevInterval)) {
                upQryHWProps.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), "POLLING_INTERVAL", QueryConstants.EQUAL));
                upQryHWProps.setUpdateColumn("PROPVAL", strInterval);
                DataAccess.update(upQryHWProps);
                description = MessageFormat.format(NmsUtil.GetString("webclient.audit.global.hardware.interval.change"), prevInterval, strInterval);
                HardwareSensorUtil.auditForHardware(false, description, null);
            }
            if (!sensorAlert.equalsIgnoreCase(prevIsSensorAlert)) {
                upQryHWProps.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), "SENSOR_FAILED_ALERT", QueryConstants.EQUAL));
                upQryHWProps.setUpdateColumn("PROPVAL", sensorAlert);
                DataAccess.update(upQryHWProps);
                isEnable = "true".equalsIgnoreCase(sensorAlert) ? NmsUtil.GetString("Enabled") : NmsUtil.GetString("Disabled");
                description = MessageFormat.format(NmsUtil.GetString("webclient.audit.global.hardware.monitoring.enable"), isEnable);
                HardwareSensorUtil.auditForHardware(false, description, null);
            }
            if (!deleteSensor.equalsIgnoreCase(prevIsDeleteSensor)) {
                upQryHWProps.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), "IS_DELETED_SENSOR", QueryConstants.EQUAL));
                upQryHWProps.setUpdateColumn("PROPVAL", deleteSensor);
                DataAccess.update(upQryHWProps);
                isEnable = "true".equalsIgnoreCase(deleteSensor) ? NmsUtil.GetString("Enabled") : NmsUtil.GetString("Disabled");
                description = MessageFormat.format(NmsUtil.GetString("webclient.audit.global.hardware.monitoring.enable"), isEnable);
                HardwareSensorUtil.auditForHardware(false, description, null);
            }
            if (!deleteSensorinterval.equalsIgnoreCase(prevDeleteSensorInterval)) {
                upQryHWProps.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), "DELETED_SENSOR_DAYS", QueryConstants.EQUAL));
                upQryHWProps.setUpdateColumn("PROPVAL", deleteSensorinterval);
                DataAccess.update(upQryHWProps);
                description = MessageFormat.format(NmsUtil.GetString("webclient.audit.global.hardware.interval.change"), prevDeleteSensorInterval, deleteSensorinterval);
                HardwareSensorUtil.auditForHardware(false, description, null);
            }
            globalHardwareProp.put("POLLING_INTERVAL", pollingInterval);
            globalHardwareProp.put("IS_MONITORED", isMonitored);
            globalHardwareProp.put("IS_SUPPRESSED", isAlarmSuppressed);
            globalHardwareProp.put("DELETED_SENSOR_DAYS", deleteSensorinterval);
            globalHardwareProp.put("IS_DELETED_SENSOR", deleteSensor);
            globalHardwareProp.put("SENSOR_FAILED_ALERT", sensorAlert);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while updating the global hardware props", ex);
        }
    }

    /**
     * Writes a level-3 audit entry, using the suppression operation ID when doSuppress is true and
     * the configure ID otherwise. MOID is added only when non-blank, and errors are printed.
     */
    public static void auditForHardware(boolean doSuppress, String descr, String moid) {
        try {
            Map auditOperations = OpManagerServerUtil.auditOperations;
            Properties auditProps = new Properties();
            auditProps.put("TIME", Long.toString(System.currentTimeMillis()));
            auditProps.put("LEVEL", 3);
            if(doSuppress) {
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hardware.suppression").toString());
            }
            else {
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hardware.configure").toString());
            }
            if(moid != null && !"".equalsIgnoreCase(moid.trim())) {
                auditProps.put("MOID", moid);
            }
            auditProps.put("DESCRIPTION", descr);
            AuditUtil.getInstance().auditEntry(auditProps);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Defaults to suppressed: a missing HardwareComponent row, a query error, or any value other
     * than 'false' returns true.
     */
    public static boolean isHardwareAlarmSuppressed(Long moID) throws SQLException {
        boolean flag = true;
        ResultSet rs = null;
        try {
            String query = "SELECT ISALARMSUPPRESSED FROM HardwareComponent WHERE MOID="+moID;
            String isSuppressedFlag = "true";
            rs = NmsUtil.relapi.query(query);
            if (rs.next()) {
                   isSuppressedFlag = rs.getString(1);
            }
			
            if (isSuppressedFlag.equalsIgnoreCase("false")) {
                flag = false;
            }            
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while checking whether device is suppressed or not for the MOID :: "+moID, ex);
            return flag;
        } finally {
             if (rs != null) {
               rs.close();
             }
        }
        return flag;
    }

    /**
     * Same as getSnmpValues but sends GETNEXT for the list, so each answer is the first instance
     * after the given OID.
     */
    private static String[] getNextSnmpValues(SnmpNode nd, String[] oids) {
        String host = APIUtil.getInstance().getPollUsing(nd.getName(), true);
        SnmpLogger.logSnmpOut(4, "HADebug :: HardwareSensorUtil.getNextSnmpValues :: address for "+nd.getName()+" is "+host);
        int port = nd.getSnmpport();
        String community = nd.getCommunity();
        String version = nd.getVersion();
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        target.setTargetPort(port);
        target.setCommunity(community);
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        target.setObjectIDList(oids);
        String[] response = null;
        response = target.snmpGetNextList();
        target.releaseResources();
        if (response == null) {
            OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while doing deep discovery of device  : " + nd.getName()+ ". Error : "+target.getErrorString(), null);
        }
        return response;
    }
    
   /**
    * Queues discovery on the hardware discovery scheduler and returns at once. If scheduleNow
    * returns false, the job is dropped and only logged. This needs a constructed instance; a null
    * hwDiscSchd ends in the catch.
    */
   public void discoverHardwareInfo(final ManagedObject mo, final String type){  
       try{
           if(!hwDiscSchd.scheduleNow(new Runnable() {
                   @Override
                   public void run() {
                       try {
                            HardwareSensorUtil.populateHardwareInformationForDellCiscoHPServers(mo, type);
                       } catch (SQLException ex) {
                           OpManagerLogger.printErr (1, "[Hardware Monitoring] Error while invoking the hardware discovery ", ex);                  
                       }                       
                    }
               })
             ){
                  OpManagerLogger.printLog(1, "Hardware Monitoring.. HardwareMonitoringScheduler is busy with some other jobs ");
             }          
       }   
       catch(Exception ex){
        ex.printStackTrace();
       }      
   }

    /**
     * Summarises health per category type for the device. The query groups by TYPE and
     * SENSORSTATUS in descending status order. The map keeps one status per type, and the last row
     * read wins, which is the lowest number and so the worst state; for example, fan rows 5 then 1
     * leave fan at 1. HashMap iteration means the output order is not defined.
     */
    public static List getSwitchStackHardwareHealth(long hardwareMOID) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List<Properties> hardwareHealthList = null;
        String query = null;
        try {
            hardwareHealthList = new ArrayList();
            HashMap<String, Long> hardwareHealthMap = new HashMap<>();
            String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
            query = "SELECT hcat.TYPE,SENSORSTATUS FROM HardwareSensor hsen JOIN HardwareComponent hcom ON hcom.COMPONENTID = hsen.COMPONENTID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hsen.CATEGORYID " +
                    "LEFT JOIN  " + statisticsTable + " hstat ON hstat.SENSORID = hsen.SENSORID AND COLLECTIONTIME = (SELECT max(COLLECTIONTIME) FROM "
                    + statisticsTable + " hsstats JOIN HardwareSensor hs ON hs.SENSORID=hsstats.SENSORID JOIN HardwareComponent hcom " +
                    "ON hcom.COMPONENTID = hs.COMPONENTID WHERE hcom.MOID = " + hardwareMOID + ") LEFT JOIN HardwareParameter hp ON hstat.PARAMETERID = hp.PARAMETERID  " +
                    "WHERE hcom.MOID = " + hardwareMOID + " GROUP BY hcat.TYPE,SENSORSTATUS " +
                    "order by SENSORSTATUS DESC";
           NmsUtil.relapi.getConnectionPool();
           ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
           rs = APIDBUtil.getInstance().getResultSet(ps);

            while (rs.next()) {
           hardwareHealthMap.put(rs.getString(1),rs.getLong(2));
			}
            if(!hardwareHealthMap.isEmpty()){
            for (String sensorType : hardwareHealthMap.keySet()) {
                Properties hardwareProp = new Properties();
                hardwareProp.put("statusNum",hardwareHealthMap.get(sensorType));
                hardwareProp.put("sensor",NmsUtil.GetString(getHardwareSensorDisplayName(sensorType)));
                // The Long from the map is unboxed for this comparison, so it compares numbers,
                // not references. Status 5 becomes 'Clear' and anything else 'Critical'.
                if(hardwareHealthMap.get(sensorType) == SENSOR_GREEN){
                    hardwareProp.put("statusStr",NmsUtil.GetString("Clear"));
                }
                else
                {
                hardwareProp.put("statusStr",NmsUtil.GetString("Critical"));
                }
                hardwareHealthList.add(hardwareProp);
            }
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareMonitoring Exception] :: Error executing the query : " + query, ex);
            return hardwareHealthList;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return hardwareHealthList;
    }

    /**
     * Maps the listed lowercase category types to resource keys; any other type is returned
     * unchanged for the caller to localize. A null type throws from the switch.
     */
    public static String getHardwareSensorDisplayName(String sensorType) throws Exception {
        switch (sensorType) {
            case "fan":return NmsUtil.GetString("inventory.hardware.fan");
            case "processors": return NmsUtil.GetString("inventory.hardware.processors");
            case "power": return NmsUtil.GetString("inventory.hardware.power");
            case "temperature": return NmsUtil.GetString("inventory.hardware.temperature");
            case "voltage": return NmsUtil.GetString("inventory.hardware.voltage");
            case "disk array data": return NmsUtil.GetString("inventory.hardware.disk_array_data");
            case "partition details": return NmsUtil.GetString("inventory.hardware.partition_details");
            default:return sensorType;

        }
    }

    /**
     * Deletes the device's component and information rows, then its hardware PolledData, then
     * removes the MOID from hardwarePDs. If DeviceCache has no entry, the PolledData delete and
     * cache removal are skipped after the row deletes have already run. Errors are logged.
     */
    public static void removeHardwareMonitoring(Long moid) {
        try {
            DeleteQuery delComp = new DeleteQueryImpl("HardwareComponent");
            Criteria compCriteria = new Criteria(new Column("HardwareComponent", "MOID"), moid, QueryConstants.EQUAL);
            delComp.setCriteria(compCriteria);
            DataAccess.delete(delComp);
            DeleteQuery delInfo = new DeleteQueryImpl("HardwareInformation");
            Criteria infoCriteria = new Criteria(new Column("HardwareInformation", "MOID"), moid, QueryConstants.EQUAL);
            delInfo.setCriteria(infoCriteria);
            DataAccess.delete(delInfo);
            DeviceCache hwDC = DeviceCacheHandler.getInstance().getDevice(moid);
            String agent = hwDC.getName();
            HardwareSensorUtil.removeHWPolleddata(agent);
            // moid is a Long, so Vector.remove(Object) is chosen: it removes the element, not the
            // entry at that index.
            hardwarePDs.remove(moid);
        } catch (Exception ex) {
            HardwareLogger.error("HardwareSensorUtil :: removeHardwareMonitoring : Exception while removing Hardware Monitoring - "+ex.getMessage(), ex);
        }
    }

    private static void removeHWPolleddata(String agent) {
        PreparedStatement ps = null;
        try {
            // Matches the agent's HWMON-protocol entries and its virtual hardware OID entries.
            // Both kinds are removed in one statement.
            String query = "DELETE FROM Polleddata WHERE AGENT = ? AND (Protocol = 'HWMON' OR OID = 'virtual.vmware.hardware')";
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, agent);
            NmsUtil.relapi.executeUpdate(ps);
        }
        catch (Exception ex) {
            HardwareLogger.error("HardwareSensorUtil :: removeHardwareMonitoring : Error while deleting HW polled data of the device : "+ agent +" - " + ex.getMessage(), ex);
        }
        finally {
            IPMIDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

}
