/*
 * Polls a UPS over SNMP and writes the readings onto its topology object, raising events for bad
 * states. queryAndSetPropertiesForUPS gets the parameter map for the UPS type and reads each
 * parameter through getValuesFromDevice. getStringValue and getSeverityValue then turn each raw
 * value into a display string and a severity using that parameter's monitor properties. The fields
 * clearSeverity and majorSeverity are set again at the start of every query call, and
 * majorSeverity is the severity given to every event raised. getIconFile maps a status display
 * name to an icon file through a properties file, after getCustomizedStatusName joins its words
 * with underscores.
 */
package com.adventnet.me.opmanager.server.lan.ups;

import com.adventnet.me.opmanager.server.lan.UPSXmlParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class UPSUtil {
    /**
     * Set from the severity iterator on each queryAndSetPropertiesForUPS call.
     */
    private int clearSeverity;
    /**
     * Severity given to every event raised in queryAndSetPropertiesForUPS.
     */
    private int majorSeverity;
    private final int error_severity = 1;

    /**
     * Finds the parameter's OID in oidMap, sets it as the target's OID and runs an SNMP GET.
     * Returns null when the parameter is not in the map, otherwise whatever snmpGet returns.
     * Because it changes the shared target's OID, calls must run one after another.
     */
    public String getValuesFromDevice(SnmpTarget target, String paramName, HashMap oidMap) {
        String result = null;
        ParamObject paramObj = (ParamObject)oidMap.get(paramName);
        if (paramObj != null) {
            SnmpOID paramOID = new SnmpOID(paramObj.getOID());
            target.setSnmpOID(paramOID);
            result = target.snmpGet();
        }
        return result;
    }

    /**
     * The raw SNMP value is the key into the monitor properties. For example, a raw "2" whose
     * entry holds the value "Online" gives "Online". A null or empty map, or an unmatched value,
     * gives "NA".
     */
    public String getStringValue(String result, HashMap monProp) {
        String value = "NA";
        if (monProp != null && !monProp.isEmpty()) {
            MonitorObject monObj = (MonitorObject)monProp.get(result);
            if (monObj != null) {
                value = monObj.getValue();
            }
        }
        return value;
    }

    public int getSeverityValue(String result, HashMap monProp) {
        // The default of 5 is used for unmapped values. The event checks compare against 1, so an
        // unmapped value never raises an event.
        int value = 5;
        if (monProp != null && !monProp.isEmpty()) {
            MonitorObject monObj = (MonitorObject)monProp.get(result);
            if (monObj != null) {
                value = monObj.getSeverity();
            }
        }
        return value;
    }

    /**
     * Reloads the properties file on every call. Gives "NA" for a null status, a missing file, a
     * missing key or any exception while reading.
     */
    public String getIconFile(String statusName) {
        String iconPropsFile = "./conf/ups_icons.properties";
        String iconFileName = "NA";
        if (statusName == null) {
            return iconFileName;
        }
        // Spaces become underscores so the name can match a properties key, where an unescaped
        // space would end the key. For example, "On Battery" becomes "On_Battery".
        statusName = this.getCustomizedStatusName(statusName);
        try {
            File iconFile = new File(iconPropsFile);
            Properties iconProps = new Properties();
            if (iconFile != null && iconFile.exists()) {
                FileInputStream fis = new FileInputStream(iconFile);
                try {
                    iconProps.load(fis);
                } finally {
                    fis.close();
                }
                if (iconProps != null) {
                    iconFileName = iconProps.getProperty(statusName);
                }
                iconFile = null;
            }
        }
        catch (Exception e) {
            System.out.println("Exception while getting status icons for UPS:" + e);
            e.printStackTrace();
        }
        // getProperty returns null when the key is absent, so this restores the "NA" default.
        if (iconFileName == null) {
            iconFileName = "NA";
        }
        return iconFileName;
    }

    /**
     * Splitting on spaces collapses leading, trailing and repeated spaces, so "  Low  Battery "
     * gives "Low_Battery". A null status throws, which is why getIconFile checks for null first.
     */
    public String getCustomizedStatusName(String status) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer stok = new StringTokenizer(status.trim(), " ");
        while (stok.hasMoreTokens()) {
            String eachTok = stok.nextToken();
            sb.append(eachTok);
            if (stok.hasMoreTokens()) {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    /**
     * Reverse lookup from display value to severity. It scans every entry, so when several entries
     * share a value the last one met in HashMap order wins. It gives 0 when nothing matches, and a
     * null map throws.
     */
    public int getSeverityFromValue(String dispName, HashMap monProp) {
        int severityValue = 0;
        Iterator it = monProp.values().iterator();
        while (it.hasNext()) {
            MonitorObject mobj = (MonitorObject)it.next();
            String val = mobj.getValue();
            if (dispName != null && dispName.equals(val)) {
                severityValue = mobj.getSeverity();
            }
        }
        return severityValue;
    }

    public boolean queryAndSetPropertiesForUPS(UPSObject upsObj, SnmpTarget target) {
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        iter.moveToClear();
        this.clearSeverity = iter.getCurrent();
        // major severity is taken as three levels above clear
        iter.moveToClear();
        this.majorSeverity = iter.getPrevious(3);
        String upsName = upsObj.getName();
        // Suppression is checked once and applies to all three event kinds below.
        boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(upsName);
        String displayName = upsObj.getDisplayName();
        String category = upsObj.getCategory();
        String type = upsObj.getType();
        // If the type has no parameter map, the next lookup throws, the catch block logs it, and
        // the method returns false.
        HashMap oidMap = UPSXmlParser.getInstance().getMonitors(type);
        String result = null;
        try {
            ParamObject paramObj = (ParamObject)oidMap.get("upsModel");
            result = this.getValuesFromDevice(target, "upsModel", oidMap);
            // snmpGet can give back the text "null" as well as a null reference, so both count as
            // a failed read. With no model, the method logs and returns true without reading any
            // further parameter.
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting upsModel for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
                return true;
            }
            upsObj.setModel(result.trim());
            // Alarms are off only when the upsAlarm system setting is "false", in any case. A
            // missing setting leaves them on.
            boolean disableUpsAlarm = "false".equalsIgnoreCase((String)OpManagerServerUtil.systemSettingsProps.get("upsAlarm"));
            ParamObject lineParamObj = (ParamObject)oidMap.get("linkState");
            result = this.getValuesFromDevice(target, "linkState", oidMap);
            if (result != null && !result.equalsIgnoreCase("null")) {
                // lineParamObj cannot be null here, because getValuesFromDevice returns non-null
                // only when the parameter was found in the map.
                HashMap monProp = lineParamObj.getMonitorProps();
                String resultStr = this.getStringValue(result, monProp);
                upsObj.setLinkStatus(resultStr);
                int severity = this.getSeverityValue(result, monProp);
                String entity = upsName + "_LINESTATUS";
                // An event is raised only when the mapped severity is 1, alarms are on and the
                // device is not suppressed. Each condition uses its own entity name, the UPS name
                // plus a suffix. No clearing event is sent from this method when the value returns
                // to normal.
                if (!disableUpsAlarm && severity == 1 && !isAlarmSuppressed) {
                    OpManagerServerUtil.generateEvent(upsName, this.majorSeverity, entity, category, "UPS running on battery", "UPS-DOWN_Line Status", displayName, "UPS On Battery");
                }
            } else {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting lineStatus for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            ParamObject batStatusParamObj = (ParamObject)oidMap.get("batteryStatus");
            result = this.getValuesFromDevice(target, "batteryStatus", oidMap);
            if (result != null && !result.equalsIgnoreCase("null")) {
                HashMap monProp = batStatusParamObj.getMonitorProps();
                String resultStr = this.getStringValue(result, monProp);
                upsObj.setBatteryStatus(resultStr);
                int severity = this.getSeverityValue(result, monProp);
                String entity = upsName + "_BATTERYSTATUS";
                // Same rule as the line status, under the battery status entity.
                if (!disableUpsAlarm && severity == 1 && !isAlarmSuppressed) {
                    OpManagerServerUtil.generateEvent(upsName, this.majorSeverity, entity, category, "UPS battery is low", "UPS-DOWN_Battery Status", displayName, "UPS On Low Battery");
                }
            } else {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting batteryStatus for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            ParamObject healthParamObj = (ParamObject)oidMap.get("batteryHealth");
            result = this.getValuesFromDevice(target, "batteryHealth", oidMap);
            if (result != null && !result.equalsIgnoreCase("null")) {
                HashMap monProp = healthParamObj.getMonitorProps();
                String resultStr = this.getStringValue(result, monProp);
                upsObj.setBatteryHealth(resultStr);
                int severity = this.getSeverityValue(result, monProp);
                String entity = upsName + "_BATTERYHEALTH";
                // Same rule again, under the battery health entity.
                if (!disableUpsAlarm && severity == 1 && !isAlarmSuppressed) {
                    OpManagerServerUtil.generateEvent(upsName, this.majorSeverity, entity, category, "UPS battery needs replacement", "UPS-DOWN_Battery Health", displayName, "UPS Battery Needs Replacement");
                }
            } else {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting batteryHealth for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            ParamObject runtimeParamObj = (ParamObject)oidMap.get("batteryRuntime");
            result = this.getValuesFromDevice(target, "batteryRuntime", oidMap);
            // Runtime is stored raw, with no monitor-property mapping. The setter runs even after
            // a failed read, so the stored value becomes null or the text "null".
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting runtimeRemaining for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            upsObj.setRuntimeRemaining(result);
            ParamObject testParamObj = (ParamObject)oidMap.get("lastTestResult");
            result = this.getValuesFromDevice(target, "lastTestResult", oidMap);
            // The self-test result is mapped to a display string like the status values, but it
            // never raises an event.
            if (result != null && !result.equalsIgnoreCase("null")) {
                HashMap monProp = testParamObj.getMonitorProps();
                String resultStr = this.getStringValue(result, monProp);
                upsObj.setLastSelfTestResult(resultStr);
            } else {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting lastSelfTestResult for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            ParamObject voltsParamObj = (ParamObject)oidMap.get("outputVolts");
            result = this.getValuesFromDevice(target, "outputVolts", oidMap);
            // Output volts, output current and the self-test date follow the runtime pattern. They
            // are stored raw, and a failed read is logged and still stored.
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting outputVolts for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            upsObj.setOutputVolts(result);
            ParamObject currentParamObj = (ParamObject)oidMap.get("outputCurrent");
            result = this.getValuesFromDevice(target, "outputCurrent", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting outputCurrent for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            upsObj.setOutputCurrent(result);
            ParamObject testDateParamObj = (ParamObject)oidMap.get("lastSelfTestDate");
            result = this.getValuesFromDevice(target, "lastSelfTestDate", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = new Object[]{upsName, target.getErrorString()};
                NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting lastSelfTestDate for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}"), args), (Throwable)null);
            }
            upsObj.setLastSelfTestDate(result);
        }
        catch (Exception ee) {
            Object[] args = new Object[]{upsObj.getName()};
            NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while getting Snmp values and setting status for ups {0} in UPSDiscoveryFilter "), args), ee);
            return false;
        }
        // The method returns true even when some parameters failed to read. Only an exception
        // gives false.
        return true;
    }
}
