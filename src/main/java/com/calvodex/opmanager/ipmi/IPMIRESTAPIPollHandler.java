/*
 * Turns JSON bodies from a server's hardware-management REST API into flat per-sensor maps, then
 * writes those maps into sensor and statistics rows. The static get...Map methods each parse one
 * response, or a map already parsed by the caller. They read a name, a reading, Health and State,
 * and tag each entry with the categoryId, paramId and units of the RESTAPIObject that was polled.
 * Several of them share getSensorsValue, which turns type- and category-specific fields into one
 * int reading. Lists of these entry maps then go to addOrUpdateSensorandStatsDetails, which
 * matches each entry to a HardwareSensor row, queues status-change alarms and appends statistics
 * rows; parse failures are logged and returned as a null map rather than thrown.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/*
 * This class is used to get the sensor value and stats data from the response
 */
public class IPMIRESTAPIPollHandler {

    /**
     * Single lazily created instance returned by getInstance; it stays null until the first call.
     */
    private static IPMIRESTAPIPollHandler pollHanler = null;
    /**
     * Held statically, so every caller of the class shares one map from a string key to a
     * string-to-string map; ConcurrentHashMap lets threads read and write it without an outer
     * lock.
     */
    private static Map<

            String, Map<

            String, String>> authParams = new ConcurrentHashMap<String, Map<

                    String, String>>();

    /**
     * Private so that instances come only from getInstance; the static parsers need no instance,
     * but addOrUpdateSensorandStatsDetails does.
     */
    private IPMIRESTAPIPollHandler() {
    }

    /**
     * synchronized makes the null check and the assignment one step, so two threads calling at
     * once both receive the same object.
     */
    public static synchronized IPMIRESTAPIPollHandler getInstance() {
        if (pollHanler == null) {
            pollHanler = new IPMIRESTAPIPollHandler();
        }
        return pollHanler;
    }

    /**
     *
     * @param restAPIObj
     * @param responseContent
     *
     * @return fanSensorMap
     *
     *         This method is used to get the Fan Sensor map from the response
     */
    public static Map getFanSensorMap(RESTAPIObject restAPIObj, String responseContent, String type) {
        // Return contract: a null body, an empty JSON object, or a missing or empty "Fans" array
        // yields an empty map. Otherwise the map holds "sensorNameList" and "result", two lists
        // filled in the same order, so index i in one matches index i in the other. Any exception,
        // such as a fan without "Status", yields null after logging.
        Map fanSensorMap = new HashMap();
        try {
            if (responseContent != null) {
                // The casts that follow depend on JSONObjectToMap giving nested objects as
                // Properties and arrays as List; a value of another shape raises
                // ClassCastException and ends in the catch below.
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
                int sensorValue = -1;
                if (!responseMap.isEmpty()) {
                    List fanSensorList = (List) responseMap.get("Fans");
                    if (fanSensorList == null || fanSensorList.isEmpty()) {
                        return fanSensorMap;
                    }
                    List<String> sensorNameList = new ArrayList();
                    List<HashMap> respDataList = new ArrayList();

                    for (int i = 0; i < fanSensorList.size(); i++) {
                        HashMap respMap = new HashMap();
                        Map sensorMap = (Map) fanSensorList.get(i);
                        String sensorName = (String) sensorMap.get("Name");
                        // Name is used unless it is missing or the caller passed the sm_IPMI_TYPE
                        // type; in that case the "FanName" field is read instead, even when Name
                        // exists.
                        if (sensorName == null || IPMIConstants.sm_IPMI_TYPE.equals(type)) {
                            sensorName = (String) sensorMap.get("FanName");
                        }
                        // "Reading" wins over "CurrentReading" when both are present; either one
                        // must be an Integer for the cast to succeed.
                        if (sensorMap.get("Reading") != null) {
                            sensorValue = (Integer) sensorMap.get("Reading");
                        } else if (sensorMap.get("CurrentReading") != null) {
                            sensorValue = (Integer) sensorMap.get("CurrentReading");
                        }

                        Properties statusProps = ((Properties) sensorMap.get("Status"));
                        // A missing Health becomes "Unknown", which
                        // addOrUpdateSensorandStatsDetails maps to a severity like any other
                        // status text.
                        String sensorStatus = (statusProps.get("Health") != null) ? (String) statusProps.get("Health") : "Unknown" /*NO I18N*/;
                        String state = (String) statusProps.get("State");   // NO OI18N
                        respMap.put("sensorName", sensorName);  /* NO I18N*/
                        respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                        respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                        respMap.put("state", state);
                        // categoryId, paramId and units come from the polled RESTAPIObject, not
                        // from the response, so every entry from one call shares them;
                        // addOrUpdateSensorandStatsDetails later unboxes categoryId and paramId as
                        // long and sensorValue as int.
                        respMap.put("categoryId", restAPIObj.categoryId);/*NO I18N*/
                        respMap.put("paramId", restAPIObj.paramId); /*NO I18N*/
                        respMap.put("units", restAPIObj.units);/*NO I18N*/
                        respDataList.add(respMap);
                        sensorNameList.add(sensorName);
                    }
                    fanSensorMap.put("sensorNameList", sensorNameList);/*NO I18N*/
                    fanSensorMap.put("result", respDataList);   /*NO I18N*/
                }
            }
            return fanSensorMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getFanSensorMap : Error while getting Fan Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     *
     * @param restAPIObj
     * @param responseContent
     *
     * @return tempSensorMap
     *
     *         This method is used to get the Temperature Sensor map from the response
     */
    public static Map getTempSensorMap(RESTAPIObject restAPIObj, String responseContent) {
        // Same return contract as getFanSensorMap, but reading the "Temperatures" array.
        Map tempSensorMap = new HashMap();
        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));

                if (!responseMap.isEmpty()) {
                    List tempSensorList = (List) responseMap.get("Temperatures");
                    if (tempSensorList == null || tempSensorList.isEmpty()) {
                        return tempSensorMap;
                    }
                    List<String> sensorNameList = new ArrayList();
                    List<HashMap> respDataList = new ArrayList();

                    for (int i = 0; i < tempSensorList.size(); i++) {
                        HashMap respMap = new HashMap();
                        Map sensorMap = (Map) tempSensorList.get(i);
                        String sensorName = (String) sensorMap.get("Name");
                        // Unboxing requires ReadingCelsius to be present and an Integer; a sensor
                        // without it throws, and the whole call returns null rather than skipping
                        // that one sensor.
                        int sensorValue = (Integer) sensorMap.get("ReadingCelsius");

                        Properties statusProps = ((Properties) sensorMap.get("Status"));
                        String sensorStatus = (statusProps.get("Health") != null) ? (String) statusProps.get("Health") : "Unknown" /*NO I18N*/;
                        String state = (String) statusProps.get("State");   // NO OI18N
                        respMap.put("sensorName", sensorName);  /* NO I18N*/
                        respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                        respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                        respMap.put("state", state);
                        respMap.put("categoryId", restAPIObj.categoryId);   /*NO I18N*/
                        respMap.put("paramId", restAPIObj.paramId); /*NO I18N*/
                        respMap.put("units", restAPIObj.units); /*NO I18N*/
                        respDataList.add(respMap);
                        sensorNameList.add(sensorName);
                    }
                    tempSensorMap.put("sensorNameList", sensorNameList); /*NO I18N*/
                    tempSensorMap.put("result", respDataList); /*NO I18N*/
                }
            }
            return tempSensorMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getTempSensorMap : Error while getting Temperature Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     *
     * @param restAPIObj
     * @param responseContent
     *
     * @return powerSensorMap
     *
     *         This method is used to get the Power Sensor map from the response
     */
    public static Map getPowerSensorMap(RESTAPIObject restAPIObj, String responseContent,String type) {
        // Reads the "PowerSupplies" array under the same return contract as getFanSensorMap; the
        // reading itself comes from getSensorsValue, keyed by restAPIObj.apiName.
        Map powerSensorMap = new HashMap();
        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));

                if (!responseMap.isEmpty()) {
                    List powerSensorList = (List) responseMap.get("PowerSupplies");
                    if (powerSensorList == null || powerSensorList.isEmpty()) {
                        return powerSensorMap;
                    }
                    List<String> sensorNameList = new ArrayList();
                    List<HashMap> respDataList = new ArrayList();

                    for (int i = 0; i < powerSensorList.size(); i++) {
                        HashMap respMap = new HashMap();
                        Map sensorMap = (Map) powerSensorList.get(i);
                        // Picks the suffix that keeps supply names distinct: "MemberId" by
                        // default. For sm_IPMI_TYPE, the field spelled "MemberID" replaces it
                        // outright. Otherwise, when MemberId is absent, the BayNumber under a
                        // vendor object inside "Oem" is used, or an empty string if that vendor
                        // object is missing. A missing Oem object throws, and the call returns
                        // null.
                        String appendName = (String) sensorMap.get("MemberId");
                        if (IPMIConstants.sm_IPMI_TYPE.equals(type)) {
                            appendName = (String) sensorMap.get("MemberID");
                        } else if (appendName == null) {
                            Properties oemProps = (Properties) sensorMap.get("Oem");
                            Properties hpProps = (Properties) oemProps.get("Hp");
                            appendName = (hpProps != null) ? hpProps.get("BayNumber") + "" : "";
                        }

                        // Example: Name "Power Supply 1" with MemberId "0" gives "Power Supply
                        // 1.0"; with an empty suffix the name ends in a bare dot, "Power Supply
                        // 1.".
                        String sensorName = (String) sensorMap.get("Name") + "." + appendName;  //NO OI18N
                        // A reading is found only when type and apiName match a case in
                        // getSensorsValue; unmatched pairs give -1, which later keeps the entry
                        // out of the statistics table.
                        int sensorValue = getSensorsValue(type, sensorMap, restAPIObj.apiName);
                        Properties statusProps = ((Properties) sensorMap.get("Status"));
                        String sensorStatus = (statusProps.get("Health") != null) ? (String) statusProps.get("Health") : "Unknown" /*NO I18N*/;
                        String state = (String) statusProps.get("State");   // NO OI18N
                        respMap.put("sensorName", sensorName);  /* NO I18N*/
                        respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                        respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                        respMap.put("state", state);
                        respMap.put("categoryId", restAPIObj.categoryId);   /*NO I18N*/
                        respMap.put("paramId", restAPIObj.paramId); /*NO I18N*/
                        respMap.put("units", restAPIObj.units);/*NO I18N*/
                        respDataList.add(respMap);
                        sensorNameList.add(sensorName);

                    }
                    powerSensorMap.put("sensorNameList", sensorNameList);/*NO I18N*/
                    powerSensorMap.put("result", respDataList);/*NO I18N*/
                }
            }
            return powerSensorMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getPowerSensorMap : Error while getting Power Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     *
     * @param restAPIObj
     * @param responseContent
     *
     * @return voltageSensorMap
     *
     *         This method is used to get the Voltage Sensor map from the response
     */
    public static Map getVoltageSensorMap(RESTAPIObject restAPIObj, String responseContent) {
        // Reads the "Voltages" array under the same return contract as getFanSensorMap.
        Map voltageSensorMap = new HashMap();
        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));

                if (!responseMap.isEmpty()) {
                    List voltageSensorList = (List) responseMap.get("Voltages");
                    if (voltageSensorList == null || voltageSensorList.isEmpty()) {
                        return voltageSensorMap;
                    }
                    List<String> sensorNameList = new ArrayList();
                    List<HashMap> respDataList = new ArrayList();

                    for (int i = 0; i < voltageSensorList.size(); i++) {
                        HashMap respMap = new HashMap();
                        Map sensorMap = (Map) voltageSensorList.get(i);
                        String sensorName = (String) sensorMap.get("Name");
                        // Going through String.valueOf and Double.valueOf accepts the reading
                        // whether it was parsed as an integer or a decimal. A missing ReadingVolts
                        // becomes the text "null", which Double.valueOf rejects, so the call
                        // returns null.
                        String sensorValue = String.valueOf(sensorMap.get("ReadingVolts"));
                        double value = Double.valueOf(sensorValue);

                        Properties statusProps = ((Properties) sensorMap.get("Status"));
                        String sensorStatus = (statusProps.get("Health") != null) ? (String) statusProps.get("Health") : "Unknown" /*NO I18N*/;
                        String state = (String) statusProps.get("State");   // NO OI18N
                        respMap.put("sensorName", sensorName);  /* NO I18N*/
                        // Stored rounded to the nearest int because the statistics path unboxes
                        // sensorValue as int: 12.2 becomes 12, 3.5 becomes 4, 1.49 becomes 1.
                        respMap.put("sensorValue", (int) Math.round(value));    /*NO I18N*/
                        respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                        respMap.put("state", state);
                        respMap.put("categoryId", restAPIObj.categoryId);   /*NO I18N*/
                        respMap.put("paramId", restAPIObj.paramId); /*NO I18N*/
                        respMap.put("units", restAPIObj.units);/*NO I18N*/
                        respDataList.add(respMap);
                        sensorNameList.add(sensorName);
                    }
                    voltageSensorMap.put("sensorNameList", sensorNameList); /*NO I18N*/
                    voltageSensorMap.put("result", respDataList);   /*NO I18N*/
                }
            }
            return voltageSensorMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getVoltageSensorMap : Error while getting Voltage Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }
    
    /**
     * Parses a single-resource body, not an array, into one flat entry map with the same keys as
     * the "result" entries above; a null body or an empty object gives an empty map, and any
     * exception gives null.
     */
    public static HashMap<String, Object> getOtherSensorsMap(RESTAPIObject restAPIObj, String responseContent, String type) {
        HashMap respMap = new HashMap();

        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
                if (!responseMap.isEmpty()) {
                    String name = (String) responseMap.get("Name");
                    String id = (String) responseMap.get("Id");
                    // getSensorsValue chooses the field from type and apiName, for example a
                    // scaled CapacityMiB for memory or a speed value for processors.
                    int sensorValue = getSensorsValue(type, responseMap, restAPIObj.apiName);

                    Properties statusProps = (Properties) responseMap.get("Status");
                    // Unlike the array parsers, this one tolerates a missing Status object: status
                    // falls back to "Unknown" and state, below, to an empty string.
                    String sensorStatus = (statusProps != null && statusProps.get("Health") != null) ? (String) statusProps.get("Health") : "Unknown";
                    // For this one type constant and the "memory" API, a present DIMMStatus
                    // overrides the Health value. equals is called on type, so a null type ends in
                    // the catch and the call returns null.
                    if (type.equals(IPMIConstants.hp_ILO_TYPE) && "memory".equals(restAPIObj.apiName)) {
                        sensorStatus = responseMap.get("DIMMStatus") != null ? (String) responseMap.get("DIMMStatus") : sensorStatus; //NO OI18N
                    }
                    String state = (statusProps != null && statusProps.get("State") != null) ? (String) statusProps.get("State") : "";   // NO OI18N

                    // Name and Id are joined with a dot, e.g. Name "CPU" and Id "1" give "CPU.1";
                    // a missing part appears as the text "null".
                    respMap.put("sensorName", name + "." + id);   //NO OI18N
                    respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                    respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                    respMap.put("state", state);
                    respMap.put("categoryId", restAPIObj.categoryId);    /*NO I18N*/
                    respMap.put("paramId", restAPIObj.paramId);   /*NO I18N*/
                    respMap.put("units", restAPIObj.units); /*NO I18N*/

                }
            }
            return respMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getOtherSensorsMap : Error while getting Other Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     * Works like getOtherSensorsMap for a storage resource, with diskName standing in when the
     * body has no Name. Here Status is required, and its Health is passed through even when
     * missing, so sensorStatus can be null; addOrUpdateSensorandStatsDetails treats that null as
     * "Unknown".
     */
    public static HashMap<String, Object> getStorageSensorsMap(RESTAPIObject restAPIObj, String responseContent, String type, String diskName) {
        HashMap respMap = new HashMap();

        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
                if (!responseMap.isEmpty()) {
                    String name = (responseMap.get("Name") != null) ? (String) responseMap.get("Name") : diskName; // NO OI18N
                    String id = (String) responseMap.get("Id");
                    int sensorValue = getSensorsValue(type, responseMap, restAPIObj.apiName);

                    Properties statusProps = (Properties) responseMap.get("Status");
                    String sensorStatus = (String) statusProps.get("Health");
                    String state = (String) statusProps.get("State");   // NO OI18N
                    respMap.put("sensorName", name + "." + id);   //NO OI18N
                    respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                    respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                    respMap.put("state", state);
                    respMap.put("categoryId", restAPIObj.categoryId);    /*NO I18N*/
                    respMap.put("paramId", restAPIObj.paramId);   /*NO I18N*/
                    respMap.put("units", restAPIObj.units); /*NO I18N*/

                }
            }
            return respMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getStorageSensorsMap : Error while getting Storage Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     * Takes an already-parsed map, so the caller owns parsing; an empty map gives an empty result,
     * and a null map or a missing Status ends in the catch and returns null.
     */
    public static HashMap<String, Object> getSMMemorySensorsMap(RESTAPIObject restAPIObj, Properties responseProps, String type) {
        HashMap respMap = new HashMap();

        try {
            if (!responseProps.isEmpty()) {
                // The API name stands in as the sensor name when the body has none.
                String name = (responseProps.get("Name")!= null) ? (String) responseProps.get("Name") : restAPIObj.apiName; // NO OI18N
                // The reading is TotalSystemMemoryGiB times 1074, e.g. 32 gives 34368; without the
                // field it is -1, which keeps the entry out of the statistics table.
                int sensorValue = responseProps.get("TotalSystemMemoryGiB") != null ? ((Integer) responseProps.get("TotalSystemMemoryGiB")) * 1074 : -1; // NO OI18N
               
                Properties statusProps = (Properties) responseProps.get("Status");
                String sensorStatus = (String) statusProps.get("Health");
                String state = (String) statusProps.get("State");   // NO OI18N
                respMap.put("sensorName", name);   //NO OI18N
                respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                respMap.put("state", state);
                respMap.put("categoryId", restAPIObj.categoryId);    /*NO I18N*/
                respMap.put("paramId", restAPIObj.paramId);   /*NO I18N*/
                respMap.put("units", restAPIObj.units); /*NO I18N*/

            }
            return respMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getSMStorageSensorsMap : Error while getting Supermicro Memory Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     * Builds a status-only entry from an already-parsed map. The value is fixed at -1, so
     * addOrUpdateSensorandStatsDetails records Health and State for the disk but never writes a
     * statistics row for it.
     */
    public static HashMap<String, Object> getSMStorageSensorsMap(RESTAPIObject restAPIObj, Map responseMap, String type, String diskName) {
        HashMap respMap = new HashMap();

        try {
            if (!responseMap.isEmpty()) {
                // diskName is the fallback name; unlike getStorageSensorsMap, no ".Id" suffix is
                // added, so the name alone must keep disks apart in the sensor lookup.
                String name = (responseMap.get("Name") != null) ? (String) responseMap.get("Name") : diskName; // NO OI18N
                int sensorValue = -1;
                Properties statusProps = (Properties) responseMap.get("Status");
                String sensorStatus = (String) statusProps.get("Health");
                String state = (String) statusProps.get("State");   // NO OI18N
                respMap.put("sensorName", name);   //NO OI18N
                respMap.put("sensorValue", sensorValue);    /*NO I18N*/
                respMap.put("sensorStatus", sensorStatus);  /* NO I18N*/
                respMap.put("state", state);
                respMap.put("categoryId", restAPIObj.categoryId);    /*NO I18N*/
                respMap.put("paramId", restAPIObj.paramId);   /*NO I18N*/
                respMap.put("units", restAPIObj.units); /*NO I18N*/

            }
            return respMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getSMStorageSensorsMap : Error while getting Supermicro Storage Sensor Map - " + ex.getMessage(), ex); /* NO I18N */
            return null;
        }
    }

    /**
     * Walks the entry maps built by the parsers. For each one it finds or creates the
     * HardwareSensor row matched on component, category and sensor name, and may then append a
     * statistics row. Both DataObjects are changed in place and alarm maps are appended to
     * alarmEventList, leaving persistence to the caller. Each entry that completes assigns a row
     * and calls updateRow, so the result is true for any non-empty list processed without
     * exception, and false for an empty list or a caught exception; entries handled before the
     * failing one keep their changes.
     */
    protected boolean addOrUpdateSensorandStatsDetails(DataObject ipmiHWSensorDataObject, DataObject sensorStatsDO, IPMICollectedInfo colInfo, List sensorDetailsList, List alarmEventList) {

        String hwSensorTableName = "HardwareSensor";
        // The host name is used only in log messages.
        String hostName = (String) colInfo.getSensorDetails("hostName");
        String sensorStatus = "OK";
        String enumeratedStatus = "";
        // componentID identifies the device for every entry in the list, while sevStatus is
        // recomputed per entry.
        long sevStatus = -1, componentID = colInfo.getComponentID();
        boolean isSensorMonitored = true;
        boolean sensorAlarmSuppressed = false;
        boolean isAlertSensorStatus = true;
        boolean isAnyUpdate = false;
        // Device-wide suppression: when true, no status-change alarm or threshold check runs for
        // any sensor in this call, though statistics and LASTUPDATEDTIME are still written.
        boolean isAlarmSuppressed = (boolean) colInfo.getIsAlarmSuppressed();
        Map sensorDataMap = new HashMap();
        Row hardwareSensorRow = null;
        // One collection timestamp is shared by all entries, so it serves both as LASTUPDATEDTIME
        // and as part of the duplicate check on statistics.
        Timestamp st = colInfo.getTimeStamp();
        long sensorOldStatus;
        String enumeratedOldStatus;
        int failureCount = 0;

        try {

            if (sensorDetailsList.isEmpty()) {
                return false;
            }
            for (int i = 0; i < sensorDetailsList.size(); i++) {
                sensorDataMap = (Map) sensorDetailsList.get(i);

                long categoryID = (long) sensorDataMap.get("categoryId");
                // A null status becomes "Unknown" before colInfo maps it to a numeric severity, so
                // every entry has both a severity and a status string.
                sensorStatus = (sensorDataMap.get("sensorStatus") != null) ? (String) sensorDataMap.get("sensorStatus") : "Unknown"; /* NO I18N */
                sevStatus = colInfo.getSeverityStatus(sensorStatus);
                // The old values start equal to the new ones, and only a matched existing row
                // replaces them, so a new sensor never counts as a change.
                sensorOldStatus = sevStatus;
                enumeratedStatus = sensorStatus;
                enumeratedOldStatus = enumeratedStatus;
                String sensorName = (String) sensorDataMap.get("sensorName");
                // Stored on colInfo so that it carries this entry's name and units when it is
                // handed to generateThresholdEvent further down.
                colInfo.setSensorDetails("SensorName", sensorName);
                colInfo.setSensorDetails("Units", (String) sensorDataMap.get("units"));
                String sensorState = (String) sensorDataMap.get("state");
                Criteria hardwareSensorCriteria = new Criteria(new Column(hwSensorTableName, "COMPONENTID"), componentID, QueryConstants.EQUAL) /*NO I18N*/
                        .and(new Column(hwSensorTableName, "CATEGORYID"), categoryID, QueryConstants.EQUAL)    /*NO I18N*/
                        .and(new Column(hwSensorTableName, "SENSORNAME"), sensorName, QueryConstants.EQUAL);   /*NO I18N*/
                // Only the first matching row is used; the match is exact on component, category
                // and name, so a renamed sensor appears as a new row.
                Iterator iter = ipmiHWSensorDataObject.getRows(hwSensorTableName, hardwareSensorCriteria);
                if (iter.hasNext()) {

                    hardwareSensorRow = (Row) iter.next();
                    isSensorMonitored = (boolean) hardwareSensorRow.get("IS_SENSOR_ACTIVE");   /*NO I18N*/
                    sensorOldStatus = (long) hardwareSensorRow.get("SENSORSTATUS"); //NO I18N
                    enumeratedOldStatus = (String) hardwareSensorRow.get("STATUSSTR");   /*NO I18N*/
                    sensorAlarmSuppressed = (boolean) hardwareSensorRow.get("SUPPRESS_SENSOR_ALARM");   /*NO I18N*/
                    isAlertSensorStatus = (boolean) hardwareSensorRow.get("ALERT_SENSOR_FAILURE");   /*NO I18N*/
                    // The row's status is rewritten only when the sensor is active, neither the
                    // device nor the sensor has alarms suppressed, and either the severity number
                    // or the status text changed (compared ignoring case). For example, the same
                    // severity with "OK" before and "ok" now is no change, while "Warning" now is
                    // a change.
                    if (isSensorMonitored && !isAlarmSuppressed && !(sensorAlarmSuppressed) && ((sevStatus != sensorOldStatus) || !(enumeratedOldStatus.equalsIgnoreCase(enumeratedStatus)))) {
                        hardwareSensorRow.set("SENSORSTATUS", sevStatus);   /*NO I18N*/
                        hardwareSensorRow.set("STATUSSTR", enumeratedStatus);   /*NO I18N*/
                        // ALERT_SENSOR_FAILURE gates only the alarm; the status columns have
                        // already been updated above either way.
                        if (isAlertSensorStatus) {
                            // The message joins localized labels with the sensor name, colInfo's
                            // category, the new status text, and the label
                            // HardwareSensorUtil.sensorHealthStateMap holds for the severity.
                            String alarmMessage = NmsUtil.GetString("webclient.report.status.hardwaresensor") + " "
                                    + NmsUtil.GetString("webclient.report.status.message.name") + " " + sensorName + ". "
                                    + NmsUtil.GetString("webclient.report.status.message.cateory") + " " + colInfo.getCategory() + ". "
                                    + NmsUtil.GetString("webclient.report.status.message.currentstate") + " " + enumeratedStatus + " - " + HardwareSensorUtil.sensorHealthStateMap.get(sevStatus);
                            // Alarms are only queued here, as maps of sensorName, alarmMessage and
                            // severity; raising them is left to whoever reads alarmEventList.
                            HashMap alarmMap = new HashMap();
                            alarmMap.put("sensorName", sensorName);
                            alarmMap.put("alarmMessage", alarmMessage);
                            alarmMap.put("severity", (int) sevStatus);
                            alarmEventList.add(alarmMap);
                        }
                    }
                } else {
                    // A newly seen sensor is stored with severity 5 whatever its reported status,
                    // while STATUSSTR keeps the reported text; the overwritten sevStatus is not
                    // used again in this iteration.
                    sevStatus = 5L;
                    hardwareSensorRow = new Row(hwSensorTableName);
                    hardwareSensorRow.set("COMPONENTID", componentID);   /*NO I18N*/
                    hardwareSensorRow.set("CATEGORYID", categoryID);    /*NO I18N*/
                    hardwareSensorRow.set("SENSORSTATUS", sevStatus);   /*NO I18N*/
                    hardwareSensorRow.set("SENSORNAME", sensorName);    /*NO I18N*/
                    hardwareSensorRow.set("STATUSSTR", enumeratedStatus);   /*NO I18N*/
                    hardwareSensorRow.set("FAILURECOUNT", 0);   /*NO I18N*/
                    // The alert flag for a new row comes from colInfo's "isAlertStatusEnabled"
                    // detail rather than from the response.
                    hardwareSensorRow.set("ALERT_SENSOR_FAILURE", Boolean.valueOf(colInfo.getSensorDetails("isAlertStatusEnabled"))); /*NO I18N*/
                    hardwareSensorRow.set("LASTUPDATEDTIME", st);
                    if (!"absent".equalsIgnoreCase(sensorState) || !"unknown".equalsIgnoreCase(sensorStatus)) {
                        hardwareSensorRow.set("THRESHOLDSTATE", new Long(5));
                    }
                    ipmiHWSensorDataObject.addRow(hardwareSensorRow);
                    isAnyUpdate = true;
                }
                // Both are unboxed from the entry map, so the parsers must have stored a long
                // paramId and an int sensorValue. A value of -1 in either means no statistic is
                // wanted, as in the storage-only entries and the missing-field cases.
                long paramID = (long) sensorDataMap.get("paramId"); /*NO I18N*/
                int value = (int) sensorDataMap.get("sensorValue"); /*NO I18N*/

                if (paramID != -1 && value != -1 && (!"absent".equalsIgnoreCase(sensorState) || !"unknown".equalsIgnoreCase(sensorStatus))) {

                    // The statistics table name is looked up for each entry through
                    // getCurrentTable rather than fixed in this code.
                    String statsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics"); /*NO I18N*/
                    // The duplicate check looks only in sensorStatsDO and is keyed on sensor,
                    // parameter and collection time, so a repeated entry for the same sensor,
                    // parameter and timestamp is logged and skipped instead of being added twice.
                    Criteria statsCriteria = new Criteria(new Column(statsTable, "SENSORID"), hardwareSensorRow.get("SENSORID"), QueryConstants.EQUAL)   /*NO I18N*/
                            .and(new Column(statsTable, "PARAMETERID"), paramID, QueryConstants.EQUAL) /*NO I18N*/
                            .and(new Column(statsTable, "COLLECTIONTIME"), st, QueryConstants.EQUAL);  /*NO I18N*/
                    Iterator statsItr = sensorStatsDO.getRows(statsTable, statsCriteria);
                    if (statsItr.hasNext()) {
                        HardwareLogger.debug("IPMIRESTAPIPollHandler :: addOrUpdateSensorandStatsDetails : Duplicated Entry trying to insert in Stats table for " + hostName + "[" + sensorName + "]. So, skipping it...");/*NO I18N*/
                    } else {
                        // An inactive sensor still has LASTUPDATEDTIME refreshed below, but gets
                        // no statistics row and no threshold check.
                        if (isSensorMonitored) {

                            Row statRow = new Row(statsTable);
                            statRow.set("SENSORID", hardwareSensorRow.get("SENSORID")); /*NO I18N*/
                            statRow.set("PARAMETERID", paramID);    /*NO I18N*/
                            statRow.set("COLLECTIONTIME", st);                  /*NO I18N*/
                            statRow.set("VALUE", new Long(value));  /*NO I18N*/
                            sensorStatsDO.addRow(statRow);
                            isAnyUpdate = true;
                            if (!isAlarmSuppressed && !(sensorAlarmSuppressed)) {

                                // Threshold checking runs only after the value is stored, and only
                                // without either kind of suppression; generateThresholdEvent
                                // receives alarmEventList as well and reports back through
                                // thresholdMap.
                                Map thresholdMap = IPMIUtil.getInstance().generateThresholdEvent(ipmiHWSensorDataObject, hardwareSensorRow, colInfo, new Long(value), alarmEventList);
                                if (!thresholdMap.isEmpty() && "true".equalsIgnoreCase((String) thresholdMap.get("isExist"))) {
                                    // The inner try keeps a malformed thresholdMap, such as a
                                    // failureCount that is not an Integer, from aborting the
                                    // remaining entries; only the threshold fields are skipped.
                                    try {
                                        failureCount = (int) thresholdMap.get("failureCount"); /*NO I18N*/
                                        Object threshSeverity = thresholdMap.get("threshSeverity"); /*NO I18N*/
                                        if (threshSeverity != null) {
                                            hardwareSensorRow.set("THRESHOLDSTATE", (int) threshSeverity);
                                        }
                                        hardwareSensorRow.set("FAILURECOUNT", failureCount);
                                    } catch (Exception ex) {
                                        HardwareLogger.error("IPMIRESTAPIPollHandler :: addOrUpdateSensorandStatsDetails : Exception while setting Threshold details for the device : " + hostName + " [" + sensorName + "] - " + ex.getMessage(), ex); /* NO I18N */
                                    }   
                                }
                            }
                        }
                    }
                }
                // Always reached with a row from one of the two branches, so every processed entry
                // refreshes LASTUPDATEDTIME and marks the call as having updates.
                if (hardwareSensorRow != null) {
                    hardwareSensorRow.set("LASTUPDATEDTIME", st);   /*NO I18N*/
                    ipmiHWSensorDataObject.updateRow(hardwareSensorRow);
                    isAnyUpdate = true;
                }
            }
            if (isAnyUpdate) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: addOrUpdateSensorandStatsDetails : :: Unable to add or update sensor row for " + hostName + " - " + ex.getMessage(), ex); /* NO I18N */
            return false;
        }
    }

    /**
     * Maps a type string and an API category to one int reading. It returns -1 when the type or
     * category has no case, when the chosen field is missing, or on any exception, which is
     * logged; a null type or category also ends there. Callers treat -1 as no statistic.
     */
    private static int getSensorsValue(String type, Map responseMap, String category) {

        int value = -1;
        try {
            // Oem is read for every type but dereferenced only in the processor cases, so its
            // absence matters only there.
            Properties oemProps = (Properties) responseMap.get("Oem");
            Properties dellProps = new Properties();

            switch (type) {
                case "Dell IDrac":
                    switch (category) {
                        case "power":
                            // Power output is truncated, not rounded: 245.7 becomes 245. The cast
                            // needs a Double, so a value that arrives as an Integer fails the cast
                            // and gives -1.
                            double pwoutputval = (double) responseMap.get("PowerOutputWatts");
                            value = (int) pwoutputval;
                            break;
                        case "processors":
                            // The processor speed sits two levels down, under the vendor object
                            // inside Oem and then a nested processor map; a gap at either level
                            // throws and gives -1.
                            dellProps = (Properties) oemProps.get("Dell");
                            Map dellProcMap = (Map) dellProps.get("DellProcessor");
                            value = (int) dellProcMap.get("CurrentClockSpeedMhz");
                            break;
                        case "memory":
                            // Capacity in MiB is scaled by 1.049 and truncated: 16384 becomes
                            // 17186.
                            int mibvalue = (Integer) responseMap.get("CapacityMiB");
                            double val = mibvalue * 1.049;
                            value = (int) val;
                            break;
                        case "disk array data":
                            // Bytes are divided by 1000000 and narrowed to int: 480103981056
                            // becomes 480103.
                            long bytes = (Long) responseMap.get("CapacityBytes");
                            value = (int) (bytes / 1000000);
                            break;
                    }
                    break;
                case "HP iLO":
                    switch (category) {
                        case "power":
                            // The cast needs an Integer; a missing field throws, and the result
                            // stays -1.
                            value = (int) responseMap.get("LastPowerOutputWatts"); //NO OI18N
                            break;
                        case "processors":
                            Properties hpProps = new Properties();
                            // The first vendor key checked is preferred, and the other is used
                            // only when it is missing; when neither exists, the value stays -1.
                            if (oemProps.get("Hpe") != null) {

                                hpProps = (Properties) oemProps.get("Hpe");
                            } else {
                                hpProps = (Properties) oemProps.get("Hp");
                            }
                            if (hpProps != null) {
                                value = (int) hpProps.get("RatedSpeedMHz");
                            }
                            break;
                        case "memory":
                            // CapacityMiB is scaled as in the first type's memory case; SizeMB is
                            // used unscaled only when CapacityMiB is absent, so 8192 stays 8192.
                            if (responseMap.get("CapacityMiB") != null) {
                                int mibvalue = (Integer) responseMap.get("CapacityMiB");
                                double val = mibvalue * 1.049;
                                value = (int) val;
                            } else if (responseMap.get("SizeMB") != null) {
                                value = (Integer) responseMap.get("SizeMB"); //NO OI18N
                            }
                            break;
                        case "disk array data":
                            // CapacityGB is a fallback multiplied by 1000, so 300 becomes 300000,
                            // which is the same scale the bytes division above produces.
                            if (responseMap.get("CapacityBytes") != null) {
                                long bytes = (Long) responseMap.get("CapacityBytes");
                                value = (int) (bytes / 1000000);
                            } else if (responseMap.get("CapacityGB") != null) {
                                int gbValue = (Integer) responseMap.get("CapacityGB");
                                value = gbValue * 1000;
                            }
                            break;
                    }
                    break;
                case "Supermicro IPMI":
                    switch (category) {
                        case "power":
                            // Unlike the other types' power cases, a missing field is checked
                            // explicitly and leaves -1 without an error being logged.
                            value = (responseMap.get("LastPowerOutputWatts") != null) ? (int) responseMap.get("LastPowerOutputWatts") : value; //NO OI18N
                            break;
                        case "processors":
                            // MaxSpeedMHz must be present as an Integer; otherwise the exception
                            // is logged and -1 is returned.
                            value = (int) responseMap.get("MaxSpeedMHz");
                            break;
                        case "memory":
                            // Only CapacityMiB is read for this type, with the same 1.049 scaling;
                            // disk categories have no case here and return -1.
                            if (responseMap.get("CapacityMiB") != null) {
                                int mibvalue = (Integer) responseMap.get("CapacityMiB");
                                double val = mibvalue * 1.049;
                                value = (int) val;
                            }
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPollHandler :: getSensorsValue : Error while getting sensorvalue - " + ex.getMessage(), ex);
        }
        return value;
    }

}
