/*
 * Serves syslog administration: it converts rule form fields into SysLogObject rules and stored
 * rules back into display maps. It also formats outgoing syslog lines and passes port and
 * forwarder requests to SysLogDBUtil and SysLogListener. One lazily built instance caches the
 * forwarder list, the forward status and a fixed severity mapping. Adding or updating a rule
 * writes the database first, then pushes the object into the in-memory list through
 * addSysLogObjectIntoList; an update does so only after a successful write. Facility names become
 * ids by searching the facility map's values, and alert severity names become numbers through
 * SeverityInfo.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class SysLogProcessUtil {

    /**
     * Forwarder entries as last read from SysLogDBUtil; replaced whole on each
     * setSysLogForwarderDetails call.
     */
    private Vector sysLogFwdDetails = null;
    /**
     * Read from the database only while null, so later forwarder reloads keep whatever value is
     * cached.
     */
    private String sysLogFwdStatus = null;
    /**
     * String keys "1" to "7" mapped to Integer values; filled once by the constructor.
     */
    private Map sevMap = null;
    private static SysLogProcessUtil handle = null;

    /**
     * While the status field is still null, setSysLogForwarderDetails loads it from the database.
     */
    private SysLogProcessUtil() {
        setSysLogForwarderDetails();
        loadSeverityMapping();
    }

    /**
     * The first call runs the constructor's database reads while holding the class lock.
     */
    public static synchronized SysLogProcessUtil getInstance() {
        if (handle == null) {
            handle = new SysLogProcessUtil();
        }
        return handle;
    }

    /**
     * Turns a stored alert severity into its label for viewSysLogRule. Only 1, 2 and 3 have names;
     * any other number, including the 0 stored for unknown names, shows as "Or ignore the event".
     */
    private static String getAlertSeverity(int severity) {
        String alertseverity;
        switch (severity) {
            case 1:
                alertseverity = "Critical";
                break;
            case 2:
                alertseverity = "Trouble";
                break;
            case 3:
                alertseverity = "Attention";
                break;
            default:
                alertseverity = "Or ignore the event";
                break;
        }
        return alertseverity;
    }

    /**
     * SeverityInfo gives -1 for a name it does not know, which is stored as 0;
     * SysLogParser.matchMessage never raises an event for severity 0.
     */
    private static int getAlertSeverityinInt(String alertFromClient) {
        int severity = SeverityInfo.getInstance().getValue(alertFromClient);
        return severity == -1 ? 0 : severity;
    }

    /**
     * Upper-cases each selected severity, e.g. {"Error","debug"} gives [ERROR, DEBUG]. A null
     * array throws NullPointerException, so callers must supply the list.
     */
    private static ArrayList convertSeverityStringIntoList(String[] stringSeverityArr) {
        ArrayList arrlst = new ArrayList();
        for (int i = 0; i < stringSeverityArr.length; i++) {
            arrlst.add(stringSeverityArr[i].toUpperCase());
        }
        return arrlst;
    }

    /**
     * Every element gets a trailing comma, e.g. {"514","1514"} gives "514,1514,"; an empty array
     * gives an empty string.
     */
    private String convertToString(String[] strArr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strArr.length; i++) {
            sb.append(strArr[i]);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Loads the SysLog Forwarder Details from DB
     */
    void setSysLogForwarderDetails() {
        // The current cached status is passed back in, so the status comes from the database only
        // when none is cached yet.
        sysLogFwdDetails = SysLogDBUtil.getInstance().getSysLogForwarderDetails();
        setSysLogForwardStatus(sysLogFwdStatus);
    }

    Vector getSysLogForwardDetails() {
        return sysLogFwdDetails;
    }

    /**
     * Sets sysLogFwdStatus, loading it from DB when the given status is null
     *
     * @param status
     */
    void setSysLogForwardStatus(String status) {
        // Null forces a database read, so passing null refreshes the cache.
        if(status==null){
            status=SysLogDBUtil.getInstance().getSysLogForwardStatus();
        }
        sysLogFwdStatus = status;
    }

    /**
     * Returns the cached SyslogForwardStatus
     *
     * @return
     */
    public String getSysLogForwardStatus() {
        return sysLogFwdStatus;
    }

    /**
     * Retuns converted syslog message
     *
     * @param facilityId
     * @param severityId
     * @param time
     * @param hostName
     * @param msg
     * @return Syslog message
     */
    public String convertToSysLogMsg(int facilityId, int severityId, long time, String hostName, String msg) {
        // Standard syslog PRI: facility 4 with severity 2 gives 4*8+2 = 34, written as <34>.
        int priority = facilityId * 8 + severityId;
        return convertToSysLogMsg(priority, time, hostName, msg);
    }

    /**
     * Retuns converted syslog message
     *
     * @param priority
     * @param time
     * @param hostName
     * @param msg
     * @return Syslog message
     */
    String convertToSysLogMsg(int priority, long time, String hostName, String msg) {
        // Builds "<PRI>MMM dd HH:mm:ss host msg" with single spaces; the timestamp has no year and
        // uses the JVM's default time zone and locale.
        StringBuffer sysLogMsg = new StringBuffer();
        String spaceStr = " ";
        try {
            sysLogMsg.append("<");
            sysLogMsg.append(priority + "");
            sysLogMsg.append(">");
            Date modDate = new Date(time);
            // SimpleDateFormat holds mutable state, so a new one per call avoids sharing it
            // between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss");
            StringBuffer timeStamp = new StringBuffer(sdf.format(modDate));
            sysLogMsg.append(timeStamp);
            sysLogMsg.append(spaceStr);
            sysLogMsg.append(hostName);
            sysLogMsg.append(spaceStr);
            sysLogMsg.append(msg);
        } catch (Exception e) {
            // On failure the exception is printed and whatever was built so far is returned.
            e.printStackTrace();
        }
        return sysLogMsg.toString();
    }

    /**
     * Keys are Strings and values autoboxed Integers, so lookups need e.g. "3" (giving 4), not the
     * int 3. Keys outside "1" to "7", such as "0", return null.
     */
    private void loadSeverityMapping() {
        sevMap = new HashMap();
        sevMap.put("1", 2);
        sevMap.put("2", 3);
        sevMap.put("3", 4);
        sevMap.put("4", 4);
        sevMap.put("5", 6);
        sevMap.put("6", 6);
        sevMap.put("7", 7);
    }

    public Map getSysLogSeverityMap() {
        return sevMap;
    }

    public Map getSysLogFacilityMap() {
        // Not cached; every call goes to SysLogDBUtil.
        return SysLogDBUtil.getInstance().getSysLogFacilitiesMap();
    }

    public boolean isSysLogRuleExists(String ruleName) {
        // A null result or any exception is printed and reported as false, the same as "no such
        // rule".
        try {
            DataObject ruledo = SysLogDBUtil.getInstance().CheckForRuleNames(ruleName);
            if (ruledo.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }

    public boolean deleteSysLogRule(String ruleName) {
        try {
            // Null or blank names are rejected before any database call.
            if (ruleName == null || ruleName.trim().equals("")) {
                return false;
            }
            return SysLogDBUtil.getInstance().deleteSysLogRule(ruleName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean addSysLogRule(Map requestParames) {
        SysLogObject ruleObj = new SysLogObject();
        ruleObj.setRuleName((String) requestParames.get("ruleName"));
        ruleObj.setDescription((String) requestParames.get("description"));
        //facility trans2server
        String facilityname = (String) requestParames.get("facilityName");
        Map syslogfacilitiesMap = SysLogDBUtil.getInstance().getFacilities();
        // Reverse lookup by name; an unknown or missing name yields facility id "0".
        ruleObj.setFacilityID(getKeyForValue(syslogfacilitiesMap, facilityname));
        //severity trans2server
        String[] severityArray = (String[]) requestParames.get("severityList");
        // severityList must be present or convertSeverityStringIntoList throws.
        ruleObj.setSeverityList(convertSeverityStringIntoList(severityArray));

        ruleObj.setMatchString((String) requestParames.get("matchString"));
        // An unknown severity name becomes 0, which makes the rule raise nothing.
        ruleObj.setAlertSeverity(getAlertSeverityinInt((String) requestParames.get("alertSeverity")));
        ruleObj.setAlarmMessage((String) requestParames.get("alarmMessage"));
        // Left at the SysLogObject default when absent; a non-Integer value throws
        // ClassCastException at the cast.
        Integer consecutiveTime = (Integer) requestParames.get("consecutiveTime");
        if (consecutiveTime != null) {
            ruleObj.setConsecutiveTime(consecutiveTime);
        }
        Integer timeInterval = (Integer) requestParames.get("timeInterval");
        if (timeInterval != null) {
            ruleObj.setTimeInterval(timeInterval);
        }
        Boolean isRearmSelected = (Boolean) requestParames.get("isRearmSelected");
        // Rearm fields are read only when the flag is present and true; the rearm severity list
        // must then be supplied.
        if (isRearmSelected != null && isRearmSelected.booleanValue()) {
            //facility trans2server
            String rearmFacilityName = (String) requestParames.get("rearmFacilityName");
            ruleObj.setRearmFacilityID(getKeyForValue(syslogfacilitiesMap, rearmFacilityName));

            //severity trans2server
            String[] rearmSeverityArray = (String[]) requestParames.get("rearmSeverityList");
            ruleObj.setRearmSeverityList(convertSeverityStringIntoList(rearmSeverityArray));

            ruleObj.setRearmMatchString((String) requestParames.get("rearmMatchString"));
        }
        // The database assigns the id, which is set before the object joins the in-memory list so
        // the listed rule carries the stored id. The method returns true whenever it gets this
        // far.
        Long ruleid = SysLogDBUtil.getInstance().addSysLogRuleIntoTable(ruleObj);
        ruleObj.setRuleID(ruleid);
        SysLogDBUtil.getInstance().addSysLogObjectIntoList(ruleObj);
        return true;
    }

    public boolean updateSysLogRule(Map requestParames) {
        String ruleName = (String) requestParames.get("ruleName");
        // getRuleId returns -1 both for a missing rule and for a lookup error; the Long is unboxed
        // here.
        long ruleId = getRuleId(ruleName);
        if (ruleId == -1) {
            return false;
        }
        // A fresh object is filled only from keys the map holds, so omitted fields keep
        // SysLogObject defaults, not the stored rule's values.
        SysLogObject ruleObj = new SysLogObject();
        updateRuleObject(requestParames, ruleObj);
        ruleObj.setRuleID(ruleId);
        boolean updated = SysLogDBUtil.getInstance().updateSysLogRuleIntoTable(ruleId, ruleObj);
        // Only a successful table write replaces the rule in the in-memory list.
        if(updated){
            SysLogDBUtil.getInstance().addSysLogObjectIntoList(ruleObj);
            return true;
        }
        return false;
    }

    /**
     * Copies each key present in the map onto ruleObj, and a null value leaves that field unset.
     * Consecutive time is the exception: when absent it is forced to 0, which makes SysLogParser
     * skip the consecutive check.
     */
    private void updateRuleObject(Map requestParames, SysLogObject ruleObj) {
        String ruleName = (String) requestParames.get("ruleName");
        if(ruleName!=null){
        ruleObj.setRuleName(ruleName);
        }
        String description = (String) requestParames.get("description");
        if(description!=null){
        ruleObj.setDescription(description);
        }
        //facility trans2server
        String facilityname = (String) requestParames.get("facilityName");
        Map syslogfacilitiesMap = SysLogDBUtil.getInstance().getFacilities();
        if(facilityname!=null){
            ruleObj.setFacilityID(getKeyForValue(syslogfacilitiesMap, facilityname));
        }
        //severity trans2server
        String[] severityArray = (String[]) requestParames.get("severityList");
        if(severityArray!=null){
        ruleObj.setSeverityList(convertSeverityStringIntoList(severityArray));
        }
        String matchString = (String) requestParames.get("matchString");
        if(matchString!=null){
        ruleObj.setMatchString(matchString);
        }
        String alertSeverity = (String) requestParames.get("alertSeverity");
        if(alertSeverity!=null){
        ruleObj.setAlertSeverity(getAlertSeverityinInt(alertSeverity));
        }
        String alarmMessage = (String) requestParames.get("alarmMessage");
        if(alarmMessage!=null){
        ruleObj.setAlarmMessage(alarmMessage);
        }
        Integer consecutiveTime = (Integer) requestParames.get("consecutiveTime");
        if (consecutiveTime != null) {
            ruleObj.setConsecutiveTime(consecutiveTime);
            // The interval is taken only together with a consecutive time.
            ruleObj.setTimeInterval((Integer) requestParames.get("timeInterval"));
        }else{
            ruleObj.setConsecutiveTime(0);
        }
        Boolean isRearmSelected = (Boolean) requestParames.get("isRearmSelected");
        if (isRearmSelected != null && isRearmSelected.booleanValue()) {
            //facility trans2server
            String rearmFacilityName = (String) requestParames.get("rearmFacilityName");
            // As in addSysLogRule, an unknown rearm facility gives "0" and the rearm severity list
            // is required; the rearm match string is copied only when present.
            ruleObj.setRearmFacilityID(getKeyForValue(syslogfacilitiesMap, rearmFacilityName));

            //severity trans2server
            String[] rearmSeverityArray = (String[]) requestParames.get("rearmSeverityList");
            ruleObj.setRearmSeverityList(convertSeverityStringIntoList(rearmSeverityArray));
            String rearmMatchString = (String) requestParames.get("rearmMatchString");
            if(rearmMatchString!=null){
            ruleObj.setRearmMatchString(rearmMatchString);
            }
        }
    }

    /**
     * Returns null when the rule or its SYSLOGRULESLIST row is missing. Rearm and consecutive-time
     * keys are added only when those rows exist, and every value is a display string.
     */
    public Map viewSysLogRule(String ruleName) throws DataAccessException {
        DataObject ruleDO = SysLogDBUtil.getInstance().getSysLogRuleObject(ruleName);
        if (ruleDO != null) {
            Map sysLogMap = new HashMap();
            Row ruleRow = ruleDO.getRow("SYSLOGRULESLIST");
            if (ruleRow != null) {
                sysLogMap.put("ruleName", (String) ruleRow.get("RULENAME"));
                sysLogMap.put("description", (String) ruleRow.get("DESCRIPTION"));

                //facility trans2server
                int facilityId = ((Integer) ruleRow.get("FACILITYID")).intValue();
                Map syslogfacilitiesMap = SysLogDBUtil.getInstance().getFacilities();
                // The facility map is keyed by strings, so the numeric id is converted first; an
                // unknown id stores null as the name.
                sysLogMap.put("facilityName", (String) syslogfacilitiesMap.get(facilityId + ""));

                sysLogMap.put("matchString", (String) ruleRow.get("MATCHSTRING"));
                sysLogMap.put("alertSeverity", getAlertSeverity(((Integer) ruleRow.get("ALERTSEVERITY")).intValue()));
                sysLogMap.put("alarmMessage", (String) ruleRow.get("ALARMMESSAGE"));

                //severities trans2server
                StringBuilder selSeverities = new StringBuilder();
                setRuleSeverities(selSeverities, ruleRow);
                sysLogMap.put("selSeverities", selSeverities.toString());

                //rearm details
                Row reArmRow = ruleDO.getRow("SYSLOGREARMRULES");
                if (reArmRow != null) {

                    //rearm facility trans2server
                    int rearmFacilityId = ((Integer) reArmRow.get("REARMFACILITYID")).intValue();
                    sysLogMap.put("rearmFacilityName", (String) syslogfacilitiesMap.get(rearmFacilityId + ""));
                    sysLogMap.put("rearmMatchString", (String) reArmRow.get("REARMMATCHSTRING"));

                    //rearm severities trans2server
                    StringBuilder selRearmSeverities = new StringBuilder();
                    setRearmSeverities(selRearmSeverities, reArmRow);
                    sysLogMap.put("selRearmSeverities", selRearmSeverities.toString());
                }

                //consecutive time params
                Row advanceRow = ruleDO.getRow("SYSLOGADVANCERULES");
                if (advanceRow != null) {
                    // Built by string concatenation, so a null column shows as "null".
                    sysLogMap.put("consecutiveTime", advanceRow.get("CONSECUTIVETIME") + "");
                    sysLogMap.put("timeInterval", advanceRow.get("TIMEINTERVAL") + "");
                }

                return sysLogMap;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the name is not found or the lookup throws; otherwise it returns the first
     * RULEID in the result.
     */
    private Long getRuleId(String ruleName) {
        long ruleId = -1;
        try {
            DataObject ruleDO = SysLogDBUtil.getInstance().CheckForRuleNames(ruleName);
            if (ruleDO != null && !ruleDO.isEmpty()) {
                ruleId = ((Long) ruleDO.getFirstValue("SYSLOGRULESLIST", "RULEID")).longValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ruleId;
    }

    /**
     * Linear scan returning the first key whose value equals the name, or "0" when none does,
     * including for a null name. If two keys share a name, the map's iteration order decides which
     * is returned.
     */
    private String getKeyForValue(Map syslogfacilitiesMap, String facilityname) {
        Set ref = syslogfacilitiesMap.keySet();
        Iterator it = ref.iterator();
        while (it.hasNext()) {
            String o = it.next().toString();
            Object value = syslogfacilitiesMap.get(o);
            if (value.equals(facilityname)) {
                return o;
            }
        }
        return "0";
    }

    /**
     * Appends the selected levels in fixed order, each followed by a comma except Debug. For
     * example, EMERGENCY and ERROR set give "Emergency,Error,", and adding DEBUG gives
     * "Emergency,Error,Debug". Each column must hold a non-null Boolean.
     */
    private void setRuleSeverities(StringBuilder selSeverities, Row ruleRow) {
        String spliter = ",";
        if (((Boolean) ruleRow.get("EMERGENCY")).booleanValue()) {
            selSeverities.append("Emergency");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("ALERT")).booleanValue()) {
            selSeverities.append("Alert");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("CRITICAL")).booleanValue()) {
            selSeverities.append("Critical");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("ERROR")).booleanValue()) {
            selSeverities.append("Error");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("WARNING")).booleanValue()) {
            selSeverities.append("Warning");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("INFORMATION")).booleanValue()) {
            selSeverities.append("Information");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("NOTICE")).booleanValue()) {
            selSeverities.append("Notice");
            selSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("DEBUG")).booleanValue()) {
            selSeverities.append("Debug");
        }
    }

    /**
     * Same scheme as setRuleSeverities, read from the REARM-prefixed columns of the rearm row.
     */
    private void setRearmSeverities(StringBuilder selRearmSeverities, Row ruleRow) {
        String spliter = ",";
        if (((Boolean) ruleRow.get("REARMEMERGENCY")).booleanValue()) {
            selRearmSeverities.append("Emergency");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMALERT")).booleanValue()) {
            selRearmSeverities.append("Alert");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMCRITICAL")).booleanValue()) {
            selRearmSeverities.append("Critical");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMERROR")).booleanValue()) {
            selRearmSeverities.append("Error");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMWARNING")).booleanValue()) {
            selRearmSeverities.append("Warning");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMINFORMATION")).booleanValue()) {
            selRearmSeverities.append("Information");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMNOTICE")).booleanValue()) {
            selRearmSeverities.append("Notice");
            selRearmSeverities.append(spliter);
        }
        if (((Boolean) ruleRow.get("REARMDEBUG")).booleanValue()) {
            selRearmSeverities.append("Debug");
        }
    }

    public String setSysLogPort(String[] portArray) {
        // Stores the ports, reloads the forwarder cache (the status stays cached), then has
        // SysLogListener check the same ports and returns its text unchanged.
        SysLogDBUtil.getInstance().addSysLogPortInDB(portArray);
        setSysLogForwarderDetails();
        return SysLogListener.getInstance().checkForPortStatus(portArray, true);
    }

    public String getSysLogPort() {
        // Keeps convertToString's trailing comma, e.g. "514,".
        return convertToString(SysLogDBUtil.getInstance().getSysLogPort());
    }

    public String getFlowRate() {
        return SysLogListener.getInstance().getSysLogFlowRate();
    }

    public Map listSysLogForwarders() {
        Vector syslogFwdList = SysLogDBUtil.getInstance().getSysLogForwardUIDetails();
        // Reports the cached status, not a fresh database read.
        String status = getInstance().getSysLogForwardStatus();
        Map syslogFwdMap = new HashMap();
        syslogFwdMap.put("forwarders", syslogFwdList);
        syslogFwdMap.put("status", status);
        return syslogFwdMap;
    }

    public boolean startSyslogForwarder() {
        // Passes the status as the string "true"; stopSyslogForwarder passes "false".
        return SysLogDBUtil.getInstance().changeForwardStatus("true");
    }

    public boolean stopSyslogForwarder() {
        return SysLogDBUtil.getInstance().changeForwardStatus("false");
    }

    public boolean addSysLogForwarder(String destHost, Integer destPort) {
        // The port is turned into a long via its string form; a null port becomes "null" and
        // Long.parseLong throws NumberFormatException. The same holds for deleteSysLogForwarder.
        return SysLogDBUtil.getInstance().addSysLogForward(destHost, Long.parseLong(destPort+""));
    }

    public boolean deleteSysLogForwarder(String destHost, Integer destPort) {
        return SysLogDBUtil.getInstance().deleteSysLogForward(destHost, Long.parseLong(destPort+""));
    }

    public boolean updateSysLogForwarder(String prevDestHost, int prevDestPot, String newDestHost, int newDestPort) {
        // New values go under destHost/destPort and the entry being replaced under
        // editDestHost/editDestPort; ports are stored as decimal strings.
        Properties props = new Properties();
        props.setProperty("destHost", newDestHost);
        props.setProperty("destPort", newDestPort+"");
        props.setProperty("editDestHost", prevDestHost);
        props.setProperty("editDestPort", prevDestPot+"");
        return SysLogDBUtil.getInstance().updateSysLogForward(props);
    }
}
