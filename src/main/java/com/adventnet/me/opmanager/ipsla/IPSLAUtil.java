/*
 * Gathers the IP SLA work of the monitors behind one lazily created singleton. It builds an SNMP
 * target from a managed object's properties, checks the device and reads its IP SLA details, then
 * configures an operation on the device as an ordered list of SNMP sets. On deletion it removes
 * the operation again, together with its polls, managed object and database rows. The OID maps
 * give the statistics columns that polls append the operation id to. The query helpers read
 * monitors, thresholds and collector types through IpslaQueryGenerator and IPSLADBUtil, passing
 * each parameter as value, delimiter and type. The static helpers build report time windows and
 * number or text formats, and most return a default value on bad input instead of throwing.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.wifi.mediation.beans.IpslaMonitorScheduler;
import com.adventnet.wifi.mediation.beans.IpslaUDPEchoBean;
import com.adventnet.wifi.mediation.beans.IpslaVOIPJitterBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * IP SLA helpers: the devices' SNMP targets and IP SLA (CISCO-RTTMON-MIB) details, configuration
 * of an operation on a device with SNMP sets, the OIDs polled for each kind of monitor, the time
 * windows of the reports, monitor details, auditing and value formatting.
 */
public class IPSLAUtil {

    /** CISCO-RTTMON-MIB tables. */
    private static final String RTTMON = ".1.3.6.1.4.1.9.9.42";
    /**
     * Each table prefix ends with a dot so that a column number and then the row index can be
     * appended, as CTRL_ADMIN + "9." + 7 gives the rowStatus cell that configureMonitor writes for
     * operation 7.
     */
    private static final String CTRL_ADMIN = RTTMON + ".1.2.1.1.";
    private static final String ECHO_ADMIN = RTTMON + ".1.2.2.1.";
    private static final String SCHEDULE_ADMIN = RTTMON + ".1.2.5.1.";
    private static final String STATS_CAPTURE = RTTMON + ".1.3.1.1.";
    private static final String STATS_COLLECT = RTTMON + ".1.3.2.1.";
    private static final String STATS_TOTALS = RTTMON + ".1.3.3.1.";
    private static final String JITTER_STATS = RTTMON + ".1.3.5.1.";
    /**
     * The scalars already end in .0 and are read as they stand; checkDeviceStatus and
     * getSourceDetails use the version scalar as the test of whether the device has the RTTMON
     * tables at all.
     */
    private static final String APPL_VERSION = RTTMON + ".1.1.1.0";
    private static final String APPL_MAX_DATA_SIZE = RTTMON + ".1.1.2.0";
    private static final String APPL_NUM_CTRL_ENTRIES = RTTMON + ".1.1.4.0";
    private static final String SYS_DESCR = ".1.3.6.1.2.1.1.1.0";
    private static final String SYS_UPTIME = ".1.3.6.1.2.1.1.3.0";

    /**
     * Set on the first call to getInstance and never replaced; the class keeps no other state, so
     * every caller shares this one object.
     */
    private static IPSLAUtil ipslaUtil = null;

    /**
     * The method is synchronized so that two threads making the first call cannot each create an
     * instance.
     */
    public static synchronized IPSLAUtil getInstance() {
        if (ipslaUtil == null) {
            ipslaUtil = new IPSLAUtil();
        }
        return ipslaUtil;
    }

    private IPSLAUtil() {
    }

    // -- devices

    /** The properties of the managed object; empty when there is no such object. */
    public Properties getMOProps(String moName) {
        // The lookup is skipped when the TopoAPI service is not available or no name is given, and
        // a failing lookup is only logged, so every such case returns empty properties and callers
        // test isEmpty() instead of catching.
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = null;
        try {
            mo = topoAPI == null || moName == null ? null : topoAPI.getByName(moName);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "IPSLA:: Exception while reading the device " + moName, e);
        }
        return mo == null ? new Properties() : mo.getProperties();
    }

    /** An SNMP target for the device of the properties: address, port, community or v3 user. */
    public SnmpTarget getSnmpTarget(Properties moProps) {
        SnmpTarget target = new SnmpTarget();
        // The address falls back to the object's name when there is no ipAddress property, and
        // port, timeout and retries default to 161, 5 and 0; a non-numeric value in any of these
        // throws NumberFormatException out of this method.
        target.setTargetHost(moProps.getProperty("ipAddress", moProps.getProperty("name")));
        target.setTargetPort(Integer.parseInt(moProps.getProperty("snmpport", "161")));
        target.setTimeout(Integer.parseInt(moProps.getProperty("snmpTimeout", "5")));
        target.setRetries(Integer.parseInt(moProps.getProperty("snmpRetries", "0")));
        target.setAttemptPartial(true);
        String version = moProps.getProperty("version");
        // Only the text v3, in any case, selects version 3 with the user and context name. v2 sets
        // the API version value 1, and any other text, or none, sets 0; for both, the write
        // community defaults to the read community.
        if ("v3".equalsIgnoreCase(version)) {
            target.setSnmpVersion(3);
            target.setPrincipal(moProps.getProperty("userName"));
            target.setContextName(moProps.getProperty("contextName"));
        } else {
            target.setSnmpVersion("v2".equalsIgnoreCase(version) ? 1 : 0);
            target.setCommunity(moProps.getProperty("community"));
            target.setWriteCommunity(moProps.getProperty("writeCommunity", moProps.getProperty("community")));
        }
        return target;
    }

    /**
     * Null when the device can run IP SLA operations: it exists, is managed, answers SNMP and
     * has the IP SLA (RTTMON) MIB; else the message saying why not.
     */
    public String checkDeviceStatus(String moName, SnmpTarget snmpTarget) {
        // The checks run from cheapest to dearest: the local property lookup, then an SNMP get of
        // sysUpTime to prove that the device answers, then the version scalar. The first failing
        // check decides the message, which has the device name filled in at {0}.
        Properties moProps = getMOProps(moName);
        if (moProps.isEmpty()) {
            return MessageFormat.format(NmsUtil.GetString("webclient.ipsla.device.notexist"), moName);
        }
        // Only the exact text false marks an unmanaged device; a missing managed property passes
        // this check.
        if ("false".equals(moProps.getProperty("managed"))) {
            return MessageFormat.format(NmsUtil.GetString("webclient.ipsla.device.unmanaged"), moName);
        }
        // Both gets reuse the caller's target and change its object ID, which is left at the
        // version OID when the method returns.
        snmpTarget.setObjectID(SYS_UPTIME);
        SnmpVar upTime = snmpTarget.snmpGetVariable();
        if (upTime == null) {
            return MessageFormat.format(NmsUtil.GetString("webclient.ipsla.device.snmp.notresponding"), moName);
        }
        snmpTarget.setObjectID(APPL_VERSION);
        SnmpVar version = snmpTarget.snmpGetVariable();
        // A device that answers SNMP but gives no value for the version scalar is reported as
        // lacking IP SLA support.
        if (version == null || version.toValue() == null) {
            return MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.ipsla.ioscheck"), moName);
        }
        return null;
    }

    /**
     * The IP SLA details of the device: sysUpTime (Long, hundredths of a second), saaVersion
     * ("NO SAA" without the IP SLA MIB), iosVersion, maxCollectors (Integer) and maxPayLoad
     * (Integer). Empty when the device does not answer.
     */
    public Map getSourceDetails(SnmpTarget snmpTarget) {
        Map<String, Object> details = new HashMap<String, Object>();
        // sysUpTime and sysDescr are read in one request. Without an uptime the map stays empty,
        // which callers can tell apart from a device lacking IP SLA, whose map has saaVersion NO
        // SAA.
        snmpTarget.setObjectIDList(new String[]{SYS_UPTIME, SYS_DESCR});
        SnmpVarBind[] sys = snmpTarget.snmpGetVariableBindings();
        if (sys == null || sys.length < 2 || sys[0] == null || sys[0].getVariable() == null || sys[0].getVariable().toValue() == null) {
            return details;
        }
        // The value is cast to Number, so an uptime returned as any other type throws
        // ClassCastException here.
        details.put("sysUpTime", Long.valueOf(((Number) sys[0].getVariable().toValue()).longValue()));
        String sysDescr = sys[1] == null || sys[1].getVariable() == null ? "" : String.valueOf(sys[1].getVariable());
        // The version is the text after the first "Version " up to the next comma, so "Software,
        // Version 12.4(24)T, RELEASE" gives "12.4(24)T". With no comma after it, or a comma right
        // at its start, the whole rest is kept; with no "Version " at all the value is empty.
        int v = sysDescr.indexOf("Version ");
        if (v >= 0) {
            String rest = sysDescr.substring(v + 8);
            int end = rest.indexOf(',');
            details.put("iosVersion", (end > 0 ? rest.substring(0, end) : rest).trim());
        } else {
            details.put("iosVersion", "");
        }
        // A second request reads the three RTTMON scalars; any that is missing, or that is not a
        // whole number, becomes null in the map instead of failing the call.
        snmpTarget.setObjectIDList(new String[]{APPL_VERSION, APPL_MAX_DATA_SIZE, APPL_NUM_CTRL_ENTRIES});
        SnmpVarBind[] appl = snmpTarget.snmpGetVariableBindings();
        String saaVersion = value(appl, 0);
        details.put("saaVersion", saaVersion == null ? "NO SAA" : saaVersion);
        details.put("maxPayLoad", toInteger(value(appl, 1)));
        details.put("maxCollectors", toInteger(value(appl, 2)));
        return details;
    }

    /**
     * Returns null for a null array, an array too short for the index, a missing binding or a null
     * value, so callers need only check the result.
     */
    private static String value(SnmpVarBind[] binds, int i) {
        if (binds == null || binds.length <= i || binds[i] == null || binds[i].getVariable() == null) {
            return null;
        }
        Object v = binds[i].getVariable().toValue();
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Surrounding spaces are allowed; null or text that is not a whole number yields null.
     */
    private static Integer toInteger(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One more than the highest operation index on the device (1 when it has none); -1 when the
     * device does not answer.
     */
    public int getOperationID(SnmpTarget snmpTarget) {
        // The method walks the rowStatus column with get-next. Each answer inside the column gives
        // a row index, the OID suffix after the column, and the walk goes on from that OID. It
        // stops when an answer falls outside the column, nothing comes back, or after 10000 steps.
        // Rows 3, 7 and 12 give 13; an empty column gives 1, because the first answer is already
        // outside it.
        String column = CTRL_ADMIN + "9";
        snmpTarget.setObjectID(column);
        int max = 0;
        boolean answered = false;
        for (int i = 0; i < 10000; i++) {
            SnmpVarBind next = snmpTarget.snmpGetNextVariableBinding();
            if (next == null) {
                break;
            }
            answered = true;
            String oid = next.getObjectID().toString();
            // Both OIDs are compared without a leading dot, so a leading dot on either one does
            // not matter; the dot appended in the prefix test keeps column 9 from matching a
            // column such as 90.
            String col = column.startsWith(".") ? column.substring(1) : column;
            String o = oid.startsWith(".") ? oid.substring(1) : oid;
            if (!o.startsWith(col + ".")) {
                break;
            }
            max = Math.max(max, Integer.parseInt(o.substring(col.length() + 1)));
            // The next get-next starts after the row just seen; without this step the walk would
            // return the first row again on every pass.
            snmpTarget.setObjectID(oid);
        }
        return answered ? max + 1 : -1;
    }

    /**
     * Configures the operation of the bean on the device with SNMP sets (the row is created with
     * createAndWait, filled, scheduled and made active), adding one result map per set (confId,
     * value, status 0 done / 1 refused by the device / 3 no answer, rootCauseId the SNMP error).
     * Returns 0 when every set was done, else 1.
     */
    public int configureMonitor(IpslaUDPEchoBean bean, SnmpTarget snmpTarget, String vrfName, List<Map<String, Object>> results) {
        // The row index comes from the bean, and every OID below is built as table column, then a
        // dot, then this index.
        int index = bean.getOperationId();
        boolean jitter = bean instanceof IpslaVOIPJitterBean;
        int operType = bean.getIpslaOperationType();
        // rttMonCtrlAdminRttType: udpEcho(5), jitter(9); rttMonEchoAdminProtocol: ipUdpEchoAppl(3), jitterAppl(27)
        String rttType = jitter ? "9" : operType == 22 ? "22" : "5";
        // The protocol follows only the jitter test, while rttType also passes an operation type
        // of 22 through unchanged.
        String protocol = jitter ? "27" : "3";
        IpslaMonitorScheduler scheduler = bean.getOperationScheduler();
        // Each entry is {result name, OID, value, type}, and the list order is the order in which
        // the sets are sent. Of the types, only a is treated specially, by snmpSet.
        List<String[]> sets = new ArrayList<String[]>();
        // The row is first created in the state named by the method's contract (createAndWait, 5),
        // so that the columns after it can be written before the row runs.
        sets.add(new String[]{"rowStatus", CTRL_ADMIN + "9." + index, "5", "i"});
        sets.add(new String[]{"ipslaOperationType", CTRL_ADMIN + "4." + index, rttType, "i"});
        sets.add(new String[]{"owner", CTRL_ADMIN + "2." + index, bean.getOwner() == null ? "" : bean.getOwner(), "s"});
        sets.add(new String[]{"tag", CTRL_ADMIN + "3." + index, bean.getName() == null ? "" : bean.getName(), "s"});
        // Optional columns are sent only when the bean sets them: threshold and target port when
        // positive, the others when not null, so an unset value leaves the device's default in
        // place.
        if (bean.getRisingThreshold() > 0) {
            sets.add(new String[]{"threshold", CTRL_ADMIN + "5." + index, String.valueOf(bean.getRisingThreshold()), "i"});
        }
        if (bean.getPollingPeriod() != null) {
            sets.add(new String[]{"frequency", CTRL_ADMIN + "6." + index, String.valueOf(bean.getPollingPeriod()), "i"});
        }
        if (bean.getTimeout() != null) {
            // The bean's timeout is multiplied by 1000 before it is sent, so 5 goes to the device
            // as 5000.
            sets.add(new String[]{"timeout", CTRL_ADMIN + "7." + index, String.valueOf(bean.getTimeout().intValue() * 1000), "i"});
        }
        sets.add(new String[]{"protocol", ECHO_ADMIN + "1." + index, protocol, "i"});
        // The target address is added in every case; a dotted IPv4 address is turned into hex
        // octets by snmpSet.
        sets.add(new String[]{"targetAddress", ECHO_ADMIN + "2." + index, bean.getTargetHost(), "a"});
        if (bean.getRequestDataSize() != null) {
            sets.add(new String[]{"requestDataSize", ECHO_ADMIN + "3." + index, String.valueOf(bean.getRequestDataSize()), "i"});
        }
        if (bean.getTargetPort() > 0) {
            sets.add(new String[]{"targetPort", ECHO_ADMIN + "5." + index, String.valueOf(bean.getTargetPort()), "i"});
        }
        if (bean.getSourceHost() != null) {
            sets.add(new String[]{"sourceAddress", ECHO_ADMIN + "6." + index, bean.getSourceHost(), "a"});
        }
        if (bean.getSourcePort() != null) {
            sets.add(new String[]{"sourcePort", ECHO_ADMIN + "7." + index, String.valueOf(bean.getSourcePort()), "i"});
        }
        if (bean.getTOS() != null) {
            sets.add(new String[]{"tos", ECHO_ADMIN + "9." + index, String.valueOf(bean.getTOS()), "i"});
        }
        // An empty VRF name is treated the same as none.
        if (vrfName != null && !vrfName.isEmpty()) {
            sets.add(new String[]{"vrfName", ECHO_ADMIN + "26." + index, vrfName, "s"});
        }
        // Start time is written last of the three schedule columns, even though its column number,
        // 2, lies between the other two.
        if (scheduler != null) {
            sets.add(new String[]{"life", SCHEDULE_ADMIN + "1." + index, String.valueOf(scheduler.getLifeTime()), "i"});
            sets.add(new String[]{"ageout", SCHEDULE_ADMIN + "3." + index, String.valueOf(scheduler.getAgeout()), "i"});
            sets.add(new String[]{"startTime", SCHEDULE_ADMIN + "2." + index, String.valueOf(scheduler.getStartTime()), "t"});
        }
        // Making the row active is the final set, so it is reached only when every column before
        // it was accepted.
        sets.add(new String[]{"rowStatus", CTRL_ADMIN + "9." + index, "1", "i"});
        int status = 0;
        // Each set's result map is added to results before its status is checked, so on failure
        // the list ends with the entry of the failing set.
        for (String[] set : sets) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("confId", set[0]);
            result.put("value", set[2]);
            snmpTarget.setObjectID(set[1]);
            // snmpSet returns null both on an exception and when the API gives no answer, so the
            // target's error code tells the cases apart. Null with code 0 gives status 3. A
            // nonzero code gives status 1, with the code as rootCauseId and its error text
            // replacing the value. Anything else gives status 0.
            String answer = snmpSet(snmpTarget, set[2], set[3]);
            int errorCode = snmpTarget.getErrorCode();
            if (answer == null && errorCode == 0) {
                result.put("status", Integer.valueOf(3));
                result.put("rootCauseId", Integer.valueOf(-1));
            } else if (errorCode != 0) {
                result.put("status", Integer.valueOf(1));
                result.put("rootCauseId", Integer.valueOf(errorCode));
                result.put("value", ErrorMessages.getErrorString(errorCode));
            } else {
                result.put("status", Integer.valueOf(0));
                result.put("rootCauseId", Integer.valueOf(-1));
            }
            results.add(result);
            // The first failing set ends the loop and the method returns 1; the sets after it are
            // never sent.
            if (((Integer) result.get("status")).intValue() != 0) {
                status = 1;
                OpManagerLogger.printLog(1, "IPSLA:: configureMonitor failed at " + set[0] + " for operation " + index + " : " + result);
                // The row is destroyed unless the failure was the opening createAndWait itself,
                // where no row was made; the destroy's own outcome is not added to results.
                if (!"rowStatus".equals(set[0]) || !"5".equals(set[2])) {
                    // the half made row is removed: rowStatus destroy(6)
                    snmpTarget.setObjectID(CTRL_ADMIN + "9." + index);
                    snmpSet(snmpTarget, "6", "i");
                }
                break;
            }
        }
        return status;
    }

    /**
     * Sets the value of the target's OID; an IP address (type a) is sent as its octets in the
     * quoted hex form ('0a:00:00:01'). The answer, or null when the set failed.
     */
    private String snmpSet(SnmpTarget target, String value, String type) {
        try {
            String v = value;
            if ("a".equals(type) && value != null && value.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                StringBuilder octets = new StringBuilder("'");
                for (String part : value.split("\\.")) {
                    // A colon goes before every octet but the first; the test is whether the
                    // builder already holds more than the opening quote.
                    octets.append(octets.length() > 1 ? ":" : "").append(String.format("%02x", Integer.parseInt(part)));
                }
                v = octets.append("'").toString();
            }
            return target.snmpSet(v);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "IPSLA:: SNMP set of " + value + " failed", e);
            return null;
        }
    }

    /**
     * Deletes the monitor: its operation on the device (rowStatus destroy), its polls, its managed
     * object, its rows and its cached thresholds.
     */
    public void deleteMonitor(Long probeId) {
        // A null id does nothing. Within the try, any exception is logged and the steps after it
        // are skipped.
        if (probeId == null) {
            return;
        }
        try {
            // The details are read first because the rows that hold the device name and the
            // operation id are deleted further down.
            Map details = getMonitorDetails(probeId);
            Object moName = details.get("moName");
            Object operationId = details.get("operationId");
            // The device's operation is destroyed with rowStatus 6 through a target built from the
            // device's current properties. The result of the set is not checked, so the database
            // cleanup goes ahead even when the device does not answer.
            if (moName != null && operationId != null) {
                SnmpTarget target = getSnmpTarget(getMOProps(String.valueOf(moName)));
                target.setObjectID(CTRL_ADMIN + "9." + operationId);
                snmpSet(target, "6", "i");
            }
            // Polls are found by their groupName property, which holds the probe id as text.
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            if (pollAPI != null) {
                Properties match = new Properties();
                match.setProperty("groupName", probeId.toString());
                for (Object key : pollAPI.getObjectNamesWithProps(match)) {
                    pollAPI.removePoll(String.valueOf(key));
                }
            }
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // The monitor's managed object is named IpSla_ followed by the probe id; it is deleted
            // only when found.
            ManagedObject mo = topoAPI == null ? null : topoAPI.getByName("IpSla_" + probeId);
            if (mo != null) {
                topoAPI.deleteObject(mo, true, false);
            }
            // The group id is read before any delete, because the second loop removes ProbeGroup
            // along with the tables keyed by that id.
            DataObject groupDO = DataAccess.get("ProbeGroup", new Criteria(new Column("ProbeGroup", "PROBE_ID"), probeId, QueryConstants.EQUAL));
            Object probeGroupId = groupDO.getFirstValue("ProbeGroup", "PROBEGROUP_ID");
            // The tables keyed by PROBE_ID go first, then the group-keyed tables, and ProbeId
            // itself last, after every table that carries its id.
            for (String table : new String[]{"TriggerOperDetails", "IpPathEcho", "ProbeVsPollId", "IpEcho"}) {
                DataAccess.delete(new Criteria(new Column(table, "PROBE_ID"), probeId, QueryConstants.EQUAL));
            }
            // Without a ProbeGroup row, the tables keyed by group id are left untouched.
            if (probeGroupId != null) {
                for (String table : new String[]{"IPSLAMonitorRuleList", "ThresholdValues", "ThresholdDetails", "PathEchoDetails",
                    "IpslaVOIPJitterDetails", "EndTime", "ScheduleTimings", "SourceInterface", "Collector", "ProbeGroup", "ProbeGroupId"}) {
                    DataAccess.delete(new Criteria(new Column(table, "PROBEGROUP_ID"), probeGroupId, QueryConstants.EQUAL));
                }
            }
            DataAccess.delete(new Criteria(new Column("ProbeId", "PROBE_ID"), probeId, QueryConstants.EQUAL));
            // The cached threshold values are dropped only after all the rows are gone.
            IPSLAEventGenerator.removeIPSLAThresholdValues(probeId);
            OpManagerLogger.printLog(3, "IPSLA:: deleted monitor " + probeId + " " + details);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "IPSLA:: Exception while deleting monitor " + probeId, e);
        }
    }

    // -- polled OIDs

    /** The statistics polled for echo (WAN) monitors, name to OID (the operation id is appended). */
    public Map<String, String> getNameOidMap() {
        // A LinkedHashMap keeps the insertion order, so callers that iterate the map see the
        // statistics in this order; each value is a column OID still without the row index.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("rttMonCtrlAdminRttType", CTRL_ADMIN + "4");
        map.put("rttMonCtrlAdminFrequency", CTRL_ADMIN + "6");
        map.put("rttMonStatsCaptureCompletions", STATS_CAPTURE + "5");
        map.put("rttMonStatsCaptureOverThresholds", STATS_CAPTURE + "6");
        map.put("rttMonStatsCaptureSumCompletionTime", STATS_CAPTURE + "7");
        map.put("rttMonStatsCaptureSumCompletionTime2Low", STATS_CAPTURE + "8");
        map.put("rttMonStatsCaptureSumCompletionTime2High", STATS_CAPTURE + "9");
        map.put("rttMonStatsCaptureCompletionTimeMax", STATS_CAPTURE + "10");
        map.put("rttMonStatsCaptureCompletionTimeMin", STATS_CAPTURE + "11");
        map.put("rttMonStatsCollectNumDisconnects", STATS_COLLECT + "1");
        map.put("rttMonStatsCollectTimeouts", STATS_COLLECT + "2");
        map.put("rttMonStatsCollectBusies", STATS_COLLECT + "3");
        map.put("rttMonStatsCollectNoConnections", STATS_COLLECT + "4");
        map.put("rttMonStatsCollectDrops", STATS_COLLECT + "5");
        map.put("rttMonStatsCollectSequenceErrors", STATS_COLLECT + "6");
        map.put("rttMonStatsVerifyErrors", STATS_COLLECT + "7");
        map.put("rttMonStatsTotalsInitiations", STATS_TOTALS + "2");
        return map;
    }

    /** The jitter statistics polled for VoIP monitors, name to OID. */
    public Map<String, String> getNameOidMapForVoipJitter() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("rttMonCtrlAdminRttType", CTRL_ADMIN + "4");
        map.put("rttMonCtrlAdminFrequency", CTRL_ADMIN + "6");
        // The array index is the column number in the jitter statistics table, and null marks a
        // column that is not polled. For example, rttMonJitterStatsCompletions maps to
        // JITTER_STATS + 2 and rttMonJitterStatsRTTMin to column 8. Moving or removing one entry
        // shifts the OID of every name after it.
        String[] names = {null, "rttMonJitterStatsStartTimeIndex", "rttMonJitterStatsCompletions", "rttMonJitterStatsOverThresholds",
            "rttMonJitterStatsNumOfRTT", "rttMonJitterStatsRTTSum", null, null, "rttMonJitterStatsRTTMin", "rttMonJitterStatsRTTMax",
            "rttMonJitterStatsMinOfPositivesSD", "rttMonJitterStatsMaxOfPositivesSD", "rttMonJitterStatsNumOfPositivesSD",
            "rttMonJitterStatsSumOfPositivesSD", null, null, "rttMonJitterStatsMinOfNegativesSD", "rttMonJitterStatsMaxOfNegativesSD",
            "rttMonJitterStatsNumOfNegativesSD", "rttMonJitterStatsSumOfNegativesSD", null, null, "rttMonJitterStatsMinOfPositivesDS",
            "rttMonJitterStatsMaxOfPositivesDS", "rttMonJitterStatsNumOfPositivesDS", "rttMonJitterStatsSumOfPositivesDS", null, null,
            "rttMonJitterStatsMinOfNegativesDS", "rttMonJitterStatsMaxOfNegativesDS", "rttMonJitterStatsNumOfNegativesDS",
            "rttMonJitterStatsSumOfNegativesDS", null, null, "rttMonJitterStatsPacketLossSD", "rttMonJitterStatsPacketLossDS",
            "rttMonJitterStatsPacketOutOfSequence", "rttMonJitterStatsPacketMIA", "rttMonJitterStatsPacketLateArrival",
            "rttMonJitterStatsError", "rttMonJitterStatsBusies", "rttMonJitterStatsOWSumSD", null, null, null, null,
            "rttMonJitterStatsOWSumDS", null, null, null, null, "rttMonJitterStatsNumOfOW", "rttMonJitterStatsMinOfMOS",
            "rttMonJitterStatsMaxOfMOS", null, null, "rttMonJitterStatsIAJOut", "rttMonJitterStatsIAJIn", "rttMonJitterStatsAvgJitter",
            "rttMonJitterStatsAvgJitterSD", "rttMonJitterStatsAvgJitterDS", null, null, null, null, null, "rttMonJitterStatsOWMinSDNew",
            "rttMonJitterStatsOWMaxSDNew", "rttMonJitterStatsOWMinDSNew", "rttMonJitterStatsOWMaxDSNew"};
        // The loop starts at column 2, so the entries at index 0 and 1 are not added to the map.
        for (int col = 2; col < names.length; col++) {
            if (names[col] != null) {
                map.put(names[col], JITTER_STATS + col);
            }
        }
        return map;
    }

    /**
     * The statistics polled for video monitors. The video operation's statistics MIB is not among
     * the MIBs this build knows, so no statistic is polled for them.
     */
    public Map<String, String> getNameOidMapForVideo() {
        OpManagerLogger.printLog(1, "IPSLA:: no statistics OIDs known for video operations; none are polled");
        return new LinkedHashMap<String, String>();
    }

    /** rttMonReactThresholdType of the name: never 1, immediate 2, consecutive 3, xOfy 4, average 5. */
    public Integer getThresholdTypeValue(String type) {
        // Matching ignores case; an unknown or null name gives 1, the same as never.
        String[] types = {"never", "immediate", "consecutive", "xOfy", "average"};
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(type)) {
                return Integer.valueOf(i + 1);
            }
        }
        return Integer.valueOf(1);
    }

    /** The CollectorType id of the operation type (1 Echo, 9 VoipJitter, 22 Video). */
    public Integer getCollectorType(int operType) {
        // Operation types other than 9 and 22 map to Echo. The name is passed as a STRING
        // parameter, and a missing row or a non-numeric id yields null.
        String name = operType == 9 ? "VoipJitter" : operType == 22 ? "Video" : "Echo";
        List rows = IPSLADBUtil.executeQuery(IpslaQueryGenerator.getInstance().getQueryDetails(
                "SELECT COLLECTORTYPE_ID FROM CollectorType WHERE COLLECTORTYPE=?", java.util.Collections.singletonList(name + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.STRING)));
        if (rows.isEmpty()) {
            return null;
        }
        Object id = ((Properties) rows.get(0)).get("COLLECTORTYPE_ID");
        return id instanceof Number ? Integer.valueOf(((Number) id).intValue()) : null;
    }

    // -- monitor details

    /**
     * The monitor: collectorType (type name), moName and moDisplayName of its source, targetName,
     * monitorName and operationId; empty when there is no such monitor.
     */
    public Map getMonitorDetails(Long probeId) {
        // The query joins the monitor's group, collector, type, source and target. ManagedObject
        // is a left join, so a source without a managed object still gives a row. Only the first
        // row is used, and null columns are left out of the map.
        Map<String, Object> details = new HashMap<String, Object>();
        List params = new ArrayList();
        params.add(probeId + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.BIGINT);
        List rows = IPSLADBUtil.executeQuery(IpslaQueryGenerator.getInstance().getQueryDetails(
                "SELECT CollectorType.COLLECTORTYPE AS \"collectorType\", Source.SOURCENAME AS \"moName\", ManagedObject.DISPLAYNAME AS \"moDisplayName\","
                + " ProbeGroup.TARGETDISPLAYNAME AS \"targetName\", Target.TARGETNAME AS \"targetAddress\", Collector.COLLECTORNAME AS \"monitorName\","
                + " ProbeGroup.OPERATION_ID AS \"operationId\" FROM ProbeGroup JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID"
                + " JOIN CollectorType ON CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID"
                + " JOIN Target ON Target.TARGET_ID=ProbeGroup.TARGET_ID LEFT JOIN ManagedObject ON ManagedObject.NAME=Source.SOURCENAME"
                + " WHERE ProbeGroup.PROBE_ID=?", params));
        if (!rows.isEmpty()) {
            Properties row = (Properties) rows.get(0);
            for (String key : new String[]{"collectorType", "moName", "moDisplayName", "targetName", "targetAddress", "monitorName", "operationId"}) {
                if (row.get(key) != null) {
                    details.put(key, row.get(key));
                }
            }
            // Display names fall back to the raw names: moDisplayName to moName, and targetName to
            // the target address, which the map also keeps as targetAddress.
            if (details.get("moDisplayName") == null && details.get("moName") != null) {
                details.put("moDisplayName", details.get("moName"));
            }
            if (details.get("targetName") == null && details.get("targetAddress") != null) {
                details.put("targetName", details.get("targetAddress"));
            }
        }
        return details;
    }

    /** The monitor of the operation on the device: ProbeID (Long) and collectorType (Integer id); null when none. */
    public Map getMonitorDetailsForOperId(Long operationId, String hostName) {
        // Numeric columns of the first row are widened to Long and Integer; a value that is not a
        // Number is stored as null, while no row at all returns null.
        List params = new ArrayList();
        params.add(operationId + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.INTEGER);
        params.add(hostName + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.STRING);
        List rows = IPSLADBUtil.executeQuery(IpslaQueryGenerator.getInstance().getQueryDetails(
                "SELECT ProbeGroup.PROBE_ID AS \"ProbeID\", Collector.COLLECTORTYPE_ID AS \"collectorType\" FROM ProbeGroup"
                + " JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID"
                + " WHERE ProbeGroup.OPERATION_ID=? AND Source.SOURCENAME=?", params));
        if (rows.isEmpty()) {
            return null;
        }
        Properties row = (Properties) rows.get(0);
        Map<String, Object> map = new HashMap<String, Object>();
        Object probeId = row.get("ProbeID");
        Object type = row.get("collectorType");
        map.put("ProbeID", probeId instanceof Number ? Long.valueOf(((Number) probeId).longValue()) : null);
        map.put("collectorType", type instanceof Number ? Integer.valueOf(((Number) type).intValue()) : null);
        return map;
    }

    /**
     * The error (rising) and warning (falling) limits of the monitor's threshold: 1 RTT, 2 MOS,
     * 4 packet loss, 7 jitter, 26 latency, 45 availability; as ERROR_LIMIT and WARNING_LIMIT.
     */
    public Map getThresholdsForMonitor(Long probeId, int thresholdId) {
        Map<String, Object> map = new HashMap<String, Object>();
        // The threshold id picks the column pair, with 26 and 28 both using LATENCY; any other id
        // returns an empty map before any query runs. For id 7 the query reads RISING_JITTER as
        // ERROR_LIMIT and FALLING_JITTER as WARNING_LIMIT.
        String metric = thresholdId == 1 ? "RTT" : thresholdId == 2 ? "MOS" : thresholdId == 4 ? "PACKETLOSS"
                : thresholdId == 7 ? "JITTER" : thresholdId == 26 || thresholdId == 28 ? "LATENCY" : thresholdId == 45 ? "AVAILABILITY" : null;
        if (metric == null) {
            return map;
        }
        List params = new ArrayList();
        params.add(probeId + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.BIGINT);
        List rows = IPSLADBUtil.executeQuery(IpslaQueryGenerator.getInstance().getQueryDetails(
                "SELECT RISING_" + metric + " AS ERROR_LIMIT, FALLING_" + metric + " AS WARNING_LIMIT FROM ThresholdValues"
                + " JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID WHERE ProbeGroup.PROBE_ID=?", params));
        // Only the first matching row is read, and a null limit is left out, so callers must allow
        // for absent keys.
        if (!rows.isEmpty()) {
            Properties row = (Properties) rows.get(0);
            if (row.get("ERROR_LIMIT") != null) {
                map.put("ERROR_LIMIT", row.get("ERROR_LIMIT"));
            }
            if (row.get("WARNING_LIMIT") != null) {
                map.put("WARNING_LIMIT", row.get("WARNING_LIMIT"));
            }
        }
        return map;
    }

    /** Replaces the source device name of the row (SOURCENAME) with its display name. */
    public void setMonitorSourceName(Map prop, Map<String, String> deviceMap) {
        // Keys are compared without regard to case, so SOURCENAME and sourceName are both
        // replaced. The loop walks a copy of the key set while writing to the map, and a name
        // missing from deviceMap keeps its value.
        if (prop == null || deviceMap == null) {
            return;
        }
        for (Object key : new ArrayList(prop.keySet())) {
            if (key instanceof String && ((String) key).equalsIgnoreCase("SOURCENAME")) {
                Object name = prop.get(key);
                String dispName = name == null ? null : deviceMap.get(String.valueOf(name));
                if (dispName != null) {
                    prop.put(key, dispName);
                }
            }
        }
    }

    /**
     * Draws the business view of a monitor: the source device linked to each target device, with
     * the monitors the source has towards them.
     */
    public void createBusinessView(String mapName, String sourceDevice, List targetDevices, String monitorType, String customerID) {
        // The source's properties are read once, before the loop. For each target the first
        // monitor from the source to it is looked up by name, and the drawing is handed to
        // ConfigureIPSLAMonitor; targets without a monitor are logged and skipped. An exception
        // ends the whole loop, so the targets after it are not drawn.
        try {
            Properties moProps = getMOProps(sourceDevice);
            for (Object target : targetDevices) {
                List params = new ArrayList();
                params.add(sourceDevice + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.STRING);
                params.add(target + IpslaQueryGenerator.DELIMITER + IpslaQueryGenerator.STRING);
                List rows = IPSLADBUtil.executeQuery(IpslaQueryGenerator.getInstance().getQueryDetails(
                        "SELECT ProbeGroup.PROBE_ID AS PROBE_ID FROM ProbeGroup JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID"
                        + " JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID JOIN Target ON Target.TARGET_ID=ProbeGroup.TARGET_ID"
                        + " WHERE Source.SOURCENAME=? AND Target.TARGETNAME=?", params));
                if (rows.isEmpty()) {
                    OpManagerLogger.printLog(1, "IPSLA:: createBusinessView :: no monitor from " + sourceDevice + " to " + target);
                    continue;
                }
                // The PROBE_ID column is cast to Number and widened to Long.
                Long probeId = Long.valueOf(((Number) ((Properties) rows.get(0)).get("PROBE_ID")).longValue());
                ConfigureIPSLAMonitor.getInstance().createBusinessView(mapName, moProps, String.valueOf(target), probeId, monitorType, customerID);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "IPSLA:: Exception while creating business view " + mapName, e);
        }
    }

    // -- audit

    /** The audit of an IP SLA action (add, delete, manageTraceRoute...) on a monitor. */
    public Properties getAuditProperties(String action, String monitorType, String monitorName, String moID, String detail) {
        Properties props = new Properties();
        // The operation id is looked up under webclient.audit.ipsla. followed by the action. When
        // none is found, OPERATIONID stays absent, and addIpslaAuditEntry then logs the entry
        // instead of auditing it.
        Object operation = OpManagerServerUtil.auditOperations.get("webclient.audit.ipsla." + action);
        if (operation != null) {
            props.put("OPERATIONID", String.valueOf(operation));
        }
        props.put("TIME", String.valueOf(System.currentTimeMillis()));
        // With type VoIP, name M1 and action add, the description reads "IPSLA VoIP monitor M1 :
        // add", and any detail follows after a space.
        StringBuilder description = new StringBuilder("IPSLA ").append(monitorType).append(" monitor ").append(monitorName).append(" : ").append(action);
        if (detail != null) {
            description.append(" ").append(detail);
        }
        props.put("DESCRIPTION", description.toString());
        // LEVEL is put as an Integer, so Properties.getProperty returns null for it and only get
        // reads it back.
        props.put("LEVEL", Integer.valueOf(3));
        if (moID != null) {
            props.put("MOID", moID);
        }
        return props;
    }

    public void addIpslaAuditEntry(Properties auditProps) {
        // Only entries that carry OPERATIONID reach AuditUtil; all others are written to the log
        // at level 3.
        if (auditProps.getProperty("OPERATIONID") == null) {
            OpManagerLogger.printLog(3, "IPSLA:: audit :: " + auditProps.getProperty("DESCRIPTION"));
            return;
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    // -- time windows

    /** The hour up to now, plotted per minute. */
    public static TimeObject getLastOneHour() {
        // A rolling window that ends at the current millisecond, with the same timeUnit value that
        // getLastHour uses.
        long now = System.currentTimeMillis();
        TimeObject timeObj = new TimeObject(new Timestamp(now - 60 * 60 * 1000L), new Timestamp(now));
        timeObj.put("timeUnit", 12);
        return timeObj;
    }

    /** The last full clock hour, plotted per minute. */
    public TimeObject getLastHour() {
        // The current time is cut back to the start of its hour, so at 14:37 the window runs from
        // 13:00 to 14:00.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long end = cal.getTimeInMillis();
        TimeObject timeObj = new TimeObject(new Timestamp(end - 60 * 60 * 1000L), new Timestamp(end));
        timeObj.put("timeUnit", 12);
        return timeObj;
    }

    /** The last 12 hours, from the start of the eleventh hour before this one up to now, per hour. */
    public static TimeObject getLast12HrsWithCurrHr() {
        // Uses time unit 10 and includes the current, partly passed hour.
        return getLast12HrsWithCurrHr(10, true);
    }

    /**
     * The last 12 hours with the given time unit, ending now (withCurrentHour) or at the start of
     * this hour.
     */
    public static TimeObject getLast12HrsWithCurrHr(int timeUnit, boolean withCurrentHour) {
        Calendar cal = Calendar.getInstance();
        // now is read before the calendar is truncated. With the current hour, the window starts
        // 11 hours before this hour's start and ends now, so at 14:37 it runs from 03:00 to 14:37.
        // Without it, the window starts 12 hours back and ends at the hour, from 02:00 to 14:00.
        long now = cal.getTimeInMillis();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long hourStart = cal.getTimeInMillis();
        long start = hourStart - (withCurrentHour ? 11 : 12) * 60 * 60 * 1000L;
        TimeObject timeObj = new TimeObject(new Timestamp(start), new Timestamp(withCurrentHour ? now : hourStart));
        timeObj.put("timeUnit", timeUnit);
        return timeObj;
    }

    /**
     * A Number is read as epoch milliseconds. Any other value goes through its text, which must be
     * in the JDBC form yyyy-mm-dd hh:mm:ss[.f], or Timestamp.valueOf throws
     * IllegalArgumentException; null becomes the text null and throws the same way.
     */
    public Timestamp getTimestamp(Object time) {
        if (time instanceof Timestamp) {
            return (Timestamp) time;
        }
        if (time instanceof Number) {
            return new Timestamp(((Number) time).longValue());
        }
        return Timestamp.valueOf(String.valueOf(time).trim());
    }

    /**
     * The time column shifted by the offset in minutes, as SQL of the database (postgresql, mssql
     * or mysql).
     */
    public String addOffsetToDateQuery(String column, String dbName, int offsetMinutes) {
        // Any database name other than mssql or postgresql gets the MySQL form, so an offset of
        // -330 on column T gives DATE_ADD(T, INTERVAL -330 MINUTE). The column and the offset are
        // pasted into the SQL as given.
        if ("mssql".equals(dbName)) {
            return "DATEADD(minute," + offsetMinutes + "," + column + ")";
        }
        if ("postgresql".equals(dbName)) {
            return "(" + column + " + interval '" + offsetMinutes + " minutes')";
        }
        return "DATE_ADD(" + column + ", INTERVAL " + offsetMinutes + " MINUTE)";
    }

    /** The poll interval given in minutes, in seconds; null when none is given. */
    public static Integer getIntervalInSeconds(String intervalInMinutes) {
        // Blank input gives null. Fractions are allowed and cut toward zero after scaling, so 1.5
        // gives 90 and 0.01 gives 0; text that is not a number throws NumberFormatException.
        if (intervalInMinutes == null || intervalInMinutes.trim().isEmpty()) {
            return null;
        }
        return Integer.valueOf((int) (Double.parseDouble(intervalInMinutes.trim()) * 60));
    }

    // -- value formatting

    public static int getInt(String value) {
        // Null, blank or non-integer text such as 2.5 gives -1.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The text is read as a double and cut toward zero, so 2.9 gives 2 and -2.9 gives -2. Values
     * beyond the int range clamp to its limits, and bad or null text gives 0.
     */
    public static int getIntForDoubleStr(String value) {
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null or unparsable text gives 0, the same as a real zero.
     */
    public static double getDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getDoubleWithPrecision(double value, int precision) {
        // new BigDecimal(double) keeps the double's exact binary value, so 2.675, which is stored
        // slightly below that, rounds to 2.67 at precision 2. NaN or an infinity throws
        // NumberFormatException.
        return new BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }

    /** The text cut to length characters, with ".." marking a cut. */
    public static String trimString(String text, int length) {
        // Null, and text no longer than length, come back unchanged. A cut result is two
        // characters longer than length, as ("monitor", 3) gives "mon..".
        if (text == null || text.length() <= length) {
            return text;
        }
        return text.substring(0, length) + "..";
    }

    public static String getValuesAsString(Map map, String separator) {
        // The separator is added only when the builder already holds text, so leading empty items
        // add none: values "", "a", "b" with "," give "a,b". Order follows the map's own
        // iteration, and a null map gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Iterator it = map.values().iterator(); it.hasNext();) {
                sb.append(sb.length() > 0 ? separator : "").append(it.next());
            }
        }
        return sb.toString();
    }

    public static String getKeysAsString(Map map, String separator) {
        // Joins the keys by the same rule as getValuesAsString, in the map's iteration order.
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                sb.append(sb.length() > 0 ? separator : "").append(it.next());
            }
        }
        return sb.toString();
    }

    public static String getArrayAsString(List list, String separator) {
        // A null list gives an empty string, and null elements are appended as the text null.
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object o : list) {
                sb.append(sb.length() > 0 ? separator : "").append(o);
            }
        }
        return sb.toString();
    }
}
