/*
 * Keeps the syslog rules, the listening ports, the forwarding switch and the forwarders in the
 * database. Reads go through DataAccess queries, and writes go through DataAccess add, update and
 * delete. getRulesInArray loads the rules once into a shared CopyOnWriteArrayList, so the parser
 * can iterate it while rules are replaced or removed. Callers that change a rule in the tables
 * must also call addSysLogObjectIntoList or deleteSysLogRule, or the in-memory list goes stale.
 * Changes to the forwarding status or the forwarders are pushed to SysLogProcessUtil only after
 * they are stored.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The syslog rules (SYSLOGRULESLIST, with their clear criteria in SYSLOGREARMRULES and their
 * repeat condition in SYSLOGADVANCERULES), kept in memory for the parser; the ports listened on
 * and the forwarding settings (SYSLOGSETTINGS) and the forwarders (SYSLOGFORWARDER).
 */
public class SysLogDBUtil {

    /** The facilities of RFC 5424 by number. */
    private static final String[] FACILITIES = {"kernel", "user", "mail", "system", "security", "syslogd", "lineprinter",
        "networknews", "uucp", "clock", "security2", "ftp", "ntp", "logaudit", "logalert", "clock2", "local0", "local1",
        "local2", "local3", "local4", "local5", "local6", "local7"};

    /**
     * Order and spelling matter: each name, alone or after the REARM prefix, is also a boolean
     * column name in the rule tables.
     */
    private static final String[] SEVERITIES = {"EMERGENCY", "ALERT", "CRITICAL", "ERROR", "WARNING", "NOTICE", "INFORMATION", "DEBUG"};

    private static SysLogDBUtil util = null;

    /**
     * Null until the first successful load; after that it is the live list the parser reads, so
     * later edits must go through this class.
     */
    private List<SysLogObject> rules = null;

    private SysLogDBUtil() {
    }

    public static synchronized SysLogDBUtil getInstance() {
        if (util == null) {
            util = new SysLogDBUtil();
        }
        return util;
    }

    // ---------------------------------------------------------------- rules

    /**
     * The rules, read from the database the first time.
     */
    public synchronized List getRulesInArray() {
        // A failed query leaves rules null, so the next call tries the database again.
        if (rules == null) {
            // Copy-on-write, so readers iterating the list never see a
            // ConcurrentModificationException when it is edited.
            List<SysLogObject> loaded = new CopyOnWriteArrayList<SysLogObject>();
            try {
                DataObject dObj = DataAccess.get(getRuleQuery(null));
                for (Iterator it = dObj.getRows("SYSLOGRULESLIST"); it.hasNext();) {
                    Row row = (Row) it.next();
                    // One bad row is logged and skipped, so it cannot stop the other rules from
                    // loading.
                    try {
                        loaded.add(toRule(dObj, row));
                    } catch (Exception e) {
                        OpManagerLogger.printLog(2, "SysLogDBUtil: cannot read the syslog rule " + row.get("RULEID") + ": " + e);
                    }
                }
                rules = loaded;
            } catch (Exception e) {
                OpManagerLogger.printLog(2, "SysLogDBUtil: cannot read the syslog rules: " + e);
                // The partial list is returned but not cached.
                return loaded;
            }
        }
        return rules;
    }

    /**
     * Puts the rule in the list the parser reads, in place of the rule with its ID.
     */
    public synchronized void addSysLogObjectIntoList(SysLogObject rule) {
        // May trigger the first load. The replaced rule keeps its position, so the rules stay in
        // the same order.
        List list = getRulesInArray();
        for (int i = 0; i < list.size(); i++) {
            // Matching is by rule ID alone; a rule whose ID is not in the list is appended at the
            // end.
            if (((SysLogObject) list.get(i)).getRuleID() == rule.getRuleID()) {
                list.set(i, rule);
                return;
            }
        }
        list.add(rule);
    }

    private SelectQuery getRuleQuery(Criteria crit) {
        SelectQuery sq = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
        sq.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
        sq.addSelectColumn(new Column("SYSLOGREARMRULES", "*"));
        sq.addSelectColumn(new Column("SYSLOGADVANCERULES", "*"));
        // Left joins, so a rule with no clear criteria or repeat condition still comes back with
        // its main row.
        sq.addJoin(new Join("SYSLOGRULESLIST", "SYSLOGREARMRULES", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("SYSLOGRULESLIST", "SYSLOGADVANCERULES", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
        if (crit != null) {
            sq.setCriteria(crit);
        }
        return sq;
    }

    /**
     * Builds a rule from its main row plus the linked detail rows of the same data object. A
     * missing RULEID or ALERTSEVERITY throws here and is caught per row by the loader.
     */
    private SysLogObject toRule(DataObject dObj, Row row) throws Exception {
        SysLogObject rule = new SysLogObject();
        rule.setRuleID(((Number) row.get("RULEID")).longValue());
        rule.setRuleName((String) row.get("RULENAME"));
        rule.setDescription((String) row.get("DESCRIPTION"));
        rule.setFacilityID(String.valueOf(row.get("FACILITYID")));
        rule.setSeverityList(severities(row, ""));
        rule.setMatchString((String) row.get("MATCHSTRING"));
        rule.setAlertSeverity(((Number) row.get("ALERTSEVERITY")).intValue());
        rule.setAlarmMessage((String) row.get("ALARMMESSAGE"));
        // Absent when the rule has no clear criteria; the rearm fields are then left unset on the
        // object.
        Row rearm = dObj.getRow("SYSLOGREARMRULES", row);
        if (rearm != null) {
            rule.setRearmFacilityID(String.valueOf(rearm.get("REARMFACILITYID")));
            rule.setRearmSeverityList(severities(rearm, "REARM"));
            rule.setRearmMatchString((String) rearm.get("REARMMATCHSTRING"));
        }
        Row adv = dObj.getRow("SYSLOGADVANCERULES", row);
        if (adv != null) {
            // Only set when a repeat row exists; otherwise consecutiveTime keeps whatever default
            // SysLogObject gives it.
            rule.setConsecutiveTime(((Number) adv.get("CONSECUTIVETIME")).intValue());
            rule.setTimeInterval(Integer.valueOf(((Number) adv.get("TIMEINTERVAL")).intValue()));
        }
        return rule;
    }

    /**
     * Collects the severity names whose column holds exactly Boolean.TRUE. For example, with
     * prefix "REARM" and REARMERROR and REARMWARNING true, the result is [ERROR, WARNING]. A null
     * or false column is left out.
     */
    private static ArrayList severities(Row row, String prefix) {
        ArrayList list = new ArrayList();
        for (String sev : SEVERITIES) {
            if (Boolean.TRUE.equals(row.get(prefix + sev))) {
                list.add(sev);
            }
        }
        return list;
    }

    /**
     * Writes all eight columns, so any severity not in the selection is stored as false. A null
     * selection clears all of them.
     */
    private static void setSeverities(Row row, String prefix, List selected) {
        for (String sev : SEVERITIES) {
            row.set(prefix + sev, Boolean.valueOf(selected != null && selected.contains(sev)));
        }
    }

    /**
     * The rule rows with the name (empty when there is none).
     */
    public DataObject CheckForRuleNames(String ruleName) throws Exception {
        // Exact match on the name. deleteSysLogRule uses this to find the rule ID.
        return DataAccess.get("SYSLOGRULESLIST", new Criteria(new Column("SYSLOGRULESLIST", "RULENAME"), ruleName, QueryConstants.EQUAL));
    }

    /**
     * The rule with its clear criteria and repeat condition.
     */
    public DataObject getSysLogRuleObject(String ruleName) throws com.adventnet.persistence.DataAccessException {
        return DataAccess.get(getRuleQuery(new Criteria(new Column("SYSLOGRULESLIST", "RULENAME"), ruleName, QueryConstants.EQUAL)));
    }

    public DataObject getSysLogRuleObjectToModify(long ruleID) {
        try {
            // Any failure is logged and turns into null instead of an exception.
            return DataAccess.get(getRuleQuery(new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), Long.valueOf(ruleID), QueryConstants.EQUAL)));
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot read the syslog rule " + ruleID + ": " + e);
            return null;
        }
    }

    /**
     * Stores a new rule and returns its ID; null when it could not be stored.
     */
    public Long addSysLogRuleIntoTable(SysLogObject rule) {
        // The main row is stored first because the detail rows need the RULEID the database
        // generates. The in-memory list is not touched here.
        try {
            Row row = new Row("SYSLOGRULESLIST");
            fillRuleRow(row, rule);
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(row);
            dObj = DataAccess.add(dObj);
            Long ruleID = (Long) dObj.getFirstRow("SYSLOGRULESLIST").get("RULEID");
            // The generated ID is written back onto the caller's object, so it can then be passed
            // to addSysLogObjectIntoList.
            rule.setRuleID(ruleID);
            addDetailRows(ruleID, rule);
            return ruleID;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot add the syslog rule " + rule.getRuleName() + ": " + e);
            return null;
        }
    }

    /**
     * Returns false when no rule has the ID, and also when storing fails.
     */
    public boolean updateSysLogRuleIntoTable(long ruleID, SysLogObject rule) {
        try {
            DataObject dObj = DataAccess.get("SYSLOGRULESLIST", new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), Long.valueOf(ruleID), QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                return false;
            }
            Row row = dObj.getFirstRow("SYSLOGRULESLIST");
            fillRuleRow(row, rule);
            dObj.updateRow(row);
            DataAccess.update(dObj);
            // The detail rows are deleted and then written again. If clear criteria are unset or
            // consecutiveTime is 0, those rows are simply not re-added.
            deleteDetailRows(Long.valueOf(ruleID));
            addDetailRows(Long.valueOf(ruleID), rule);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot update the syslog rule " + ruleID + ": " + e);
            return false;
        }
    }

    /**
     * Shared by insert and update. RULEID is never set here, so an update keeps the row's key.
     */
    private void fillRuleRow(Row row, SysLogObject rule) {
        row.set("RULENAME", rule.getRuleName());
        row.set("DESCRIPTION", rule.getDescription());
        // A null facility is stored as 0. The matcher reads facility "0" as any facility.
        row.set("FACILITYID", Integer.valueOf(Integer.parseInt(rule.getFacilityID() == null ? "0" : rule.getFacilityID())));
        row.set("MATCHSTRING", rule.getMatchString());
        row.set("ALERTSEVERITY", Integer.valueOf(rule.getAlertSeverity()));
        row.set("ALARMMESSAGE", rule.getAlarmMessage());
        setSeverities(row, "", rule.getSeverityList());
    }

    /**
     * Adds only the detail rows that apply. With neither clear criteria nor consecutiveTime above
     * 0, nothing is written.
     */
    private void addDetailRows(Long ruleID, SysLogObject rule) throws Exception {
        DataObject dObj = DataAccess.constructDataObject();
        if (rule.isRearmSet()) {
            Row rearm = new Row("SYSLOGREARMRULES");
            rearm.set("RULEID", ruleID);
            rearm.set("REARMFACILITYID", Integer.valueOf(Integer.parseInt(rule.getRearmFacilityID() == null ? "0" : rule.getRearmFacilityID())));
            rearm.set("REARMMATCHSTRING", rule.getRearmMatchString());
            setSeverities(rearm, "REARM", rule.getRearmSeverityList());
            dObj.addRow(rearm);
        }
        if (rule.getConsecutiveTime() > 0) {
            Row adv = new Row("SYSLOGADVANCERULES");
            adv.set("RULEID", ruleID);
            adv.set("CONSECUTIVETIME", Integer.valueOf(rule.getConsecutiveTime()));
            adv.set("TIMEINTERVAL", Integer.valueOf(rule.getTimeInterval()));
            dObj.addRow(adv);
        }
        // Skips the add call when there is nothing to add.
        if (!dObj.isEmpty()) {
            DataAccess.add(dObj);
        }
    }

    /**
     * Deletes by rule ID in both detail tables; a table with no row for the rule is simply
     * unaffected.
     */
    private void deleteDetailRows(Long ruleID) throws Exception {
        DataAccess.delete(new Criteria(new Column("SYSLOGREARMRULES", "RULEID"), ruleID, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(new Column("SYSLOGADVANCERULES", "RULEID"), ruleID, QueryConstants.EQUAL));
    }

    /**
     * Deletes the detail rows first and the rule row last, then drops the rule from the in-memory
     * list.
     */
    public synchronized boolean deleteSysLogRule(String ruleName) throws Exception {
        DataObject dObj = CheckForRuleNames(ruleName);
        if (dObj.isEmpty()) {
            return false;
        }
        // If several rows share the name, only the first one found is deleted.
        Long ruleID = (Long) dObj.getFirstRow("SYSLOGRULESLIST").get("RULEID");
        deleteDetailRows(ruleID);
        DataAccess.delete(new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), ruleID, QueryConstants.EQUAL));
        List list = getRulesInArray();
        // The loop walks a snapshot of the copy-on-write list, so removing inside it does not
        // disturb the iteration.
        for (Object o : list) {
            if (((SysLogObject) o).getRuleID() == ruleID.longValue()) {
                list.remove(o);
            }
        }
        return true;
    }

    /**
     * The facilities, number (as text) to name.
     */
    public Map getFacilities() {
        // A linked map keeps the number order, for example "0" maps to "kernel" and "16" to
        // "local0".
        Map facilities = new LinkedHashMap();
        for (int i = 0; i < FACILITIES.length; i++) {
            facilities.put(String.valueOf(i), FACILITIES[i]);
        }
        return facilities;
    }

    public Map getSysLogFacilitiesMap() {
        return getFacilities();
    }

    /**
     * Whether the alarm of the entity is open.
     */
    public boolean CheckAlertTable(String entity) {
        try {
            // True only when AlertAPI returns an alert for the entity; any failure counts as no
            // alarm.
            return ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(entity) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- settings

    private String getSetting(String name, String defaultValue) {
        // Settings are name/value rows. A missing row, or any failure, yields the default.
        try {
            DataObject dObj = DataAccess.get("SYSLOGSETTINGS", new Criteria(new Column("SYSLOGSETTINGS", "PROPNAME"), name, QueryConstants.EQUAL));
            return dObj.isEmpty() ? defaultValue : (String) dObj.getFirstRow("SYSLOGSETTINGS").get("PROPVALUE");
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Upsert: inserts the row when the name is new, otherwise updates its value.
     */
    private boolean setSetting(String name, String value) {
        try {
            DataObject dObj = DataAccess.get("SYSLOGSETTINGS", new Criteria(new Column("SYSLOGSETTINGS", "PROPNAME"), name, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                Row row = new Row("SYSLOGSETTINGS");
                row.set("PROPNAME", name);
                row.set("PROPVALUE", value);
                dObj.addRow(row);
                DataAccess.add(dObj);
            } else {
                Row row = dObj.getFirstRow("SYSLOGSETTINGS");
                row.set("PROPVALUE", value);
                dObj.updateRow(row);
                DataAccess.update(dObj);
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot store the syslog setting " + name + ": " + e);
            return false;
        }
    }

    /**
     * The UDP ports the syslog messages are received on (514 when none is set).
     */
    public String[] getSysLogPort() {
        // Stored as one comma-joined value. For example, "514,1514" gives ["514", "1514"], and no
        // stored row gives ["514"].
        return getSetting("PORTS", "514").split(",");
    }

    public void addSysLogPortInDB(String[] ports) {
        // The ports are joined with commas, so each entry should itself contain no comma.
        setSetting("PORTS", String.join(",", ports));
    }

    public String getSysLogForwardStatus() {
        // The status is kept as text, "false" when never set.
        return getSetting("FORWARDSTATUS", "false");
    }

    public boolean changeForwardStatus(String status) {
        boolean done = setSetting("FORWARDSTATUS", status);
        // The running process is told only when the value was stored, so memory never runs ahead
        // of the database.
        if (done) {
            SysLogProcessUtil.getInstance().setSysLogForwardStatus(status);
        }
        return done;
    }

    // ---------------------------------------------------------------- forwarders

    /**
     * The forwarders: destHost and destPort of each.
     */
    public Vector getSysLogForwarderDetails() {
        Vector forwarders = new Vector();
        try {
            // A null criteria reads every forwarder row.
            DataObject dObj = DataAccess.get("SYSLOGFORWARDER", (Criteria) null);
            for (Iterator it = dObj.getRows("SYSLOGFORWARDER"); it.hasNext();) {
                Row row = (Row) it.next();
                Properties p = new Properties();
                p.setProperty("destHost", (String) row.get("DESTHOST"));
                // DESTPORT is numeric in the table, so it is turned into text for the properties.
                p.setProperty("destPort", String.valueOf(row.get("DESTPORT")));
                forwarders.add(p);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot read the syslog forwarders: " + e);
        }
        return forwarders;
    }

    public Vector getSysLogForwardUIDetails() {
        return getSysLogForwarderDetails();
    }

    /**
     * After the row is stored, the process reloads its forwarders, so the new destination takes
     * effect without a restart.
     */
    public boolean addSysLogForward(String destHost, long destPort) {
        try {
            Row row = new Row("SYSLOGFORWARDER");
            row.set("DESTHOST", destHost);
            row.set("DESTPORT", Long.valueOf(destPort));
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(row);
            DataAccess.add(dObj);
            SysLogProcessUtil.getInstance().setSysLogForwarderDetails();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot add the syslog forwarder " + destHost + ":" + destPort + ": " + e);
            return false;
        }
    }

    public boolean deleteSysLogForward(String destHost, long destPort) {
        try {
            // Deletes only the row whose host and port both match. Zero matching rows still
            // returns true.
            DataAccess.delete(new Criteria(new Column("SYSLOGFORWARDER", "DESTHOST"), destHost, QueryConstants.EQUAL).and(new Criteria(new Column("SYSLOGFORWARDER", "DESTPORT"), Long.valueOf(destPort), QueryConstants.EQUAL)));
            SysLogProcessUtil.getInstance().setSysLogForwarderDetails();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot delete the syslog forwarder " + destHost + ":" + destPort + ": " + e);
            return false;
        }
    }

    /**
     * Changes the forwarder editDestHost:editDestPort to destHost:destPort.
     */
    public boolean updateSysLogForward(Properties props) {
        // A missing or non-numeric editDestPort or destPort makes Long.valueOf throw. The catch
        // turns that into false, and nothing is changed.
        try {
            Criteria crit = new Criteria(new Column("SYSLOGFORWARDER", "DESTHOST"), props.getProperty("editDestHost"), QueryConstants.EQUAL)
                    .and(new Criteria(new Column("SYSLOGFORWARDER", "DESTPORT"), Long.valueOf(props.getProperty("editDestPort")), QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get("SYSLOGFORWARDER", crit);
            if (dObj.isEmpty()) {
                return false;
            }
            Row row = dObj.getFirstRow("SYSLOGFORWARDER");
            row.set("DESTHOST", props.getProperty("destHost"));
            row.set("DESTPORT", Long.valueOf(props.getProperty("destPort")));
            dObj.updateRow(row);
            DataAccess.update(dObj);
            // The process reloads its forwarders only after the update is stored.
            SysLogProcessUtil.getInstance().setSysLogForwarderDetails();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SysLogDBUtil: cannot update the syslog forwarder: " + e);
            return false;
        }
    }
}
