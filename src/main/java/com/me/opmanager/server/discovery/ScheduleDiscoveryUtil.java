/*
 * Stores, reads and runs network discovery profiles. A profile arrives as Properties, is spread
 * over DiscoveryProfile and its child tables inside one DataObject, and is saved with
 * DataAccess.add or update; getDiscoveryDO and getDOAsProps read it back into Properties, which
 * startDiscovery hands to NetworkDiscovery together with a NetworkDiscoveryReports collector.
 * During a run, checkRule and the doFilter overloads apply the profile's ignore, add and
 * rediscovery rules to each device, and the logReport overloads pass each outcome to that
 * collector. Schedules go through ScheduleHandler, and their status text is stored as "~"-joined
 * resource keys that are resolved only when read. The two static device-id sets are shared by
 * every caller and are cleared before each report page is built.
 */
package com.me.opmanager.server.discovery;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.RestAPIDiscoveryHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.CIDRCalculator;
import com.adventnet.me.opmanager.server.discovery.CategoryFinder;
import com.adventnet.me.opmanager.server.discovery.DiscoveredDeviceObject;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscovery;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.ng.schedule.Schedule;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleHandler;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleTaskInput;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DeleteObject;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.fw.util.ADComputer;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.IntfFilterObject;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance, since the constructor is private. Apart from the instance
 * itself, the only fields are the two static sets of device ids, so every caller shares them.
 */
public class ScheduleDiscoveryUtil {

    /**
     * volatile, so a thread that finds the field set outside the synchronized block in getInstance
     * also sees a fully built instance.
     */
    private static volatile ScheduleDiscoveryUtil discoveryUtil;

    /**
     * Ids of devices reported as added or as updated through addToDiscoveryResult. Each is a
     * HashSet, so an id reported twice is counted once by the count getters, and one id can be in
     * both sets.
     */
    private static Set<Long> addedDevices = new HashSet<Long>();
    private static Set<Long> updatedDevices = new HashSet<Long>();

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static ScheduleDiscoveryUtil getInstance() {
        if (discoveryUtil == null) {
            synchronized (ScheduleDiscoveryUtil.class) {
                discoveryUtil = discoveryUtil == null ? new ScheduleDiscoveryUtil() : discoveryUtil;
            }
        }
        return discoveryUtil;
    }

    /**
     * Keys of the main request parameters for a full discovery profile. "sheduleDiscovery" is
     * spelled the same way addSchedule and getScheduleDiscoveryProps spell it, so the keys must
     * change together.
     */
    public String[] getDiscoveryParameters() {
        String[] toRet = {
            "profileName",
            "discoveryType",
            "ipVersion",
            "rangeDetails",
            "interfaceDiscovery",
            "sheduleDiscovery"
        };
        return toRet;
    }

    /**
     * Same keys as getDiscoveryParameters minus the interface-discovery and schedule keys, since a
     * shallow discovery is neither scheduled nor interface based.
     */
    public String[] getShallowDiscoveryParameters() {
        String[] toRet = {
            "profileName",
            "discoveryType",
            "ipVersion",
            "rangeDetails"
        };
        return toRet;
    }

    /**
     * Optional profile parameters. getScheduleDiscoveryProps copies each one that appears on the
     * HTTP request into the profile properties and leaves absent ones unset.
     */
    public String[] getDiscoveryAdditionalParameters() {
        String[] toRet = {
            "credentialNames",
            "rediscoveryRule",
            "ignoreRule",
            "addRule",
            "description",
            "applicationNames",
            "ruleIds",
            "deviceAddAction",
            "deviceRemoveAction",
            "intfAddAction",
            "intfRemoveAction",
            "intfTypeIds",
            "intfAdminStatus",
            "intfOperStatus",
            "executeNow",
            "existingDevices",
            "type",
            "members",
            "emailId",
            "addFilter",
            "ignoreFilter",
            "netmask",
            "subject",
            "message"
        };
        return toRet;

    }
    private ScheduleDiscoveryUtil() {

    }

    /**
     * Builds every row of a new profile in one fresh WritableDataObject and stores them with a
     * single DataAccess.add, then may start a run. Returns -1 when anything throws, and also when
     * a non-shallow profile is saved without executeNow; returns the new profile id when a run is
     * started; for a shallow profile saved without executeNow it returns the Integer result of
     * startDeviceDiscovery widened to long.
     */
    public long addProfile(Properties reqProperties) {
        long profile = -1;
        try {
            // emailId is removed before the request properties are logged, so the address stays
            // out of the log. It is then put back, or an empty string when none was given, so it
            // is stored as the profile's report recipient.
            String emailId = (String) reqProperties.remove("emailId");
            Properties logProps = NmsUtil.getLogReqProps(reqProperties);
            DiscoveryAPI.println("ScheduleDiscoveryUtil addProfile prp :: " + logProps);
            reqProperties.put("emailId", emailId == null ? "" : emailId);
            String netmask = reqProperties.getProperty("netmask");
            netmask = netmask == null ? "255.255.255.0" : netmask;
            reqProperties.setProperty("netmask", netmask);

            DataObject discObj = new WritableDataObject();
            // Shallow mode needs the flag to be exactly "true" and a discoveryType other than
            // ExistingDevices, compared case-sensitively here. A missing discoveryType throws at
            // this check; the catch below then makes the method return -1 with nothing saved.
            String shallowDiscovery = reqProperties.getProperty("shallowDiscovery");
            boolean isShallowDiscovery = false;
            if ("true".equals(shallowDiscovery) && !reqProperties.get("discoveryType").equals("ExistingDevices")) {
                isShallowDiscovery = true;
            }

            // The DiscoveryProfile row must be added first: its PROFILEID, read back from the new
            // row, is passed to every child row below so all of them link to this profile within
            // the same DataObject.
            Object profileID = handleDiscoveryProfile(discObj, reqProperties, false, isShallowDiscovery);
            handleDiscoveryAdditionalParams(profileID, discObj, reqProperties, false);
            handleDiscoveryRangeDetails(profileID, discObj, reqProperties, false);
            handleRediscoveryRules(profileID, discObj, reqProperties, false);
            handleDiscoveryIgnoreRules(profileID, discObj, reqProperties, false);
            handleDiscoveryAddRules(profileID, discObj, reqProperties, false);
            handleDiscoveryDeviceRangeDetails(profileID, discObj, reqProperties, false);
            // addSchedule adds a schedule row only when sheduleDiscovery is "true", and it
            // swallows its own errors, so a scheduling failure still lets the profile be saved
            // without a schedule.
            addSchedule(profileID, discObj, reqProperties);
            DataAccess.add(discObj);
            // The Active Directory domain is recorded only after the profile rows have been
            // stored, using the same profile id.
            if (reqProperties.get("discoveryType").equals("ActiveDirectory")) {
                DiscoveryUtil.getInstance().addDomain(profileID, false, reqProperties);
            }

            String executeNow = reqProperties.getProperty("executeNow");
            if (!isShallowDiscovery) {
                if (executeNow != null && executeNow.equals("true")) {
                    // executeNow=true makes getDOAsProps expand IP-range filters into address
                    // lists, the form checkRule needs during a run. get(0) is used because the
                    // DataObject holds this single profile.
                    Properties props = getDOAsProps(discObj, true).get(0);
                    profile = Long.valueOf(props.getProperty("profileId"));
                    startDiscovery(props);
                }
                return profile;
            } else {
                // In shallow mode the properties and id are read before either branch, because
                // both the immediate run and the shallow start need them.
                Properties props = getDOAsProps(discObj, true).get(0);
                profile = Long.valueOf(props.getProperty("profileId"));
                if (executeNow != null && executeNow.equals("true")) {
                    startDiscovery(props);
                    return profile;
                }
                // Without executeNow, the caller's session id goes into the run properties and the
                // new profile id is written back into the request properties before the shallow
                // discovery starts; the caller gets its Integer result instead of the profile id.
                String sessionId = reqProperties.getProperty("sessionId");
                props.setProperty("sessionId", sessionId);
                reqProperties.setProperty("profileId", String.valueOf(profile));
                Integer discResponse = ShallowDiscoveryUtil.getInstance().startDeviceDiscovery(props, true);
                return Long.valueOf(discResponse);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return profile;
    }

    /**
     * Loads the stored profile, rewrites its rows in place and saves them with one
     * DataAccess.update. Returns -1 on every path, including after an immediate run, except a
     * shallow profile saved without executeNow, which returns the Integer from
     * startDeviceDiscovery; it also returns -1 when anything throws.
     */
    public long editProfile(Properties reqProperties) {
        long profile = -1;
        try {
            // Unlike addProfile, the address is put back only when one was sent, so an edit
            // without emailId leaves handleDiscoveryAdditionalParams to write a null EMAIL.
            String emailId = (String) reqProperties.remove("emailId");
            Properties logProps = NmsUtil.getLogReqProps(reqProperties);
            DiscoveryAPI.println("ScheduleDiscoveryUtil addProfile prp :: " + logProps);
            if (emailId != null) {
                reqProperties.put("emailId", emailId);
            }
            // profileId must be a numeric string; a missing or non-numeric value throws and the
            // catch returns -1 before anything changes.
            Long profileId = Long.parseLong((String) reqProperties.get("profileId"));
            DataObject discObj = getDiscoveryDO(profileId);
            // Snapshot of the stored profile taken before any row is changed; its scheduleDetails
            // map is compared with the new schedule map further down to decide whether to
            // reschedule.
            Properties existingPrp = getDOAsProps(discObj, false).get(0);
            String shallowDiscovery = reqProperties.getProperty("shallowDiscovery");
            boolean isShallowDiscovery = false;
            if ("true".equals(shallowDiscovery) && !reqProperties.getProperty("discoveryType").equalsIgnoreCase("existingDevices")) {
                isShallowDiscovery = true;
            }
            handleDiscoveryProfile(discObj, reqProperties, true, isShallowDiscovery);
            handleDiscoveryAdditionalParams(profileId, discObj, reqProperties, true);
            handleDiscoveryRangeDetails(profileId, discObj, reqProperties, true);
            handleRediscoveryRules(profileId, discObj, reqProperties, true);
            // For ignore rules, add rules and existing-device details, the update flag is whether
            // the profile already has such a row. A profile saved without them therefore gets new
            // rows added instead of having a missing row updated.
            handleDiscoveryIgnoreRules(profileId, discObj, reqProperties, discObj.getRow("DiscoveryIgnoreRules") != null);
            handleDiscoveryAddRules(profileId, discObj, reqProperties, discObj.getRow("DiscoveryAddRules") != null);
            handleDiscoveryDeviceRangeDetails(profileId, discObj, reqProperties, discObj.getRow("DiscoveryDeviceRangeDetails") != null);
            if (reqProperties.get("discoveryType").equals("ActiveDirectory")) {
                DiscoveryUtil.getInstance().addDomain(profileId, true, reqProperties);
            }
            // Schedules are touched only for non-shallow edits. With no schedule row, addSchedule
            // may create one; with a row, the schedule is rescheduled only when the stored details
            // exist and differ from the new map.
            if (!"true".equals(shallowDiscovery)) {
                if (discObj.getRow("DiscoveryTaskSchedule") == null) {
                    addSchedule(profileId, discObj, reqProperties);
                } else {
                    Map schedMap = (Map) reqProperties.get("schedMap");
                    Map existingSchMap = (Map) existingPrp.get("scheduleDetails");
                    if (existingSchMap != null && !equalMaps(schedMap, existingSchMap)) {
                        // schedMap is the same object held in reqProperties, so putting the stored
                        // SCHEDULEID into it here makes the updateSchedule call on the next line
                        // update that schedule rather than create another.
                        schedMap.put("schedID", discObj.getFirstValue("DiscoveryTaskSchedule", "SCHEDULEID"));
                        ScheduleTaskInput taskInput = ScheduleHandler.getInstance().updateSchedule((Map) reqProperties.get("schedMap"));
                        taskInput.getSchedule().scheduleTask(taskInput);
                        updateScheduleDescription(taskInput);
                    }
                }
            }

            DataAccess.update(discObj);
            String executeNow = reqProperties.getProperty("executeNow");
            // Unlike the shallow test above, a profile of type ExistingDevices takes the standard
            // path here even when the shallow flag is "true".
            if (!"true".equals(shallowDiscovery) || reqProperties.getProperty("discoveryType").equalsIgnoreCase("existingDevices")) {
                if (executeNow != null && executeNow.equals("true")) {
                    startDiscovery(getDOAsProps(discObj, true).get(0));
                }
                return profile;
            } else {
                Properties props = getDOAsProps(discObj, true).get(0);
                if (executeNow != null && executeNow.equals("true")) {
                    startDiscovery(props);
                    return profile;
                }
                String sessionId = reqProperties.getProperty("sessionId");
                props.setProperty("sessionId", sessionId);
                Integer discResponse = ShallowDiscoveryUtil.getInstance().startDeviceDiscovery(props, true);
                return Long.valueOf(discResponse);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return profile;
    }

    /**
     * Deletes the profile row and the add-rule, ignore-rule and report rows with this id, in that
     * order. Errors are printed, not rethrown; a non-numeric id fails in the first parseLong,
     * before any delete.
     */
    public void deleteProfile(String profileId) {
        try {
            DataAccess.delete("DiscoveryProfile", new Criteria(new Column("DiscoveryProfile", "PROFILEID"), Long.parseLong(profileId), QueryConstants.EQUAL));
            DataAccess.delete("DiscoveryAddRules", new Criteria(new Column("DiscoveryAddRules", "PROFILEID"), Long.parseLong(profileId), QueryConstants.EQUAL));
            DataAccess.delete("DiscoveryIgnoreRules", new Criteria(new Column("DiscoveryIgnoreRules", "PROFILEID"), Long.parseLong(profileId), QueryConstants.EQUAL));
            DataAccess.delete("NetworkDiscoveryReports", new Criteria(new Column("NetworkDiscoveryReports", "PROFILEID"), Long.parseLong(profileId), QueryConstants.EQUAL));
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * True when at least one profile has exactly this name. Any lookup error also gives false, so
     * false cannot tell an absent name from a failed query.
     */
    public boolean doesProfileExist(String profileName) {
        try {
            return !DataAccess.get("DiscoveryProfile", new Criteria(new Column("DiscoveryProfile", "PROFILENAME"), (Object) profileName, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception x) {
            x.printStackTrace();
        }
        return false;
    }

    public boolean doesProfileIDExist(long profileID) {
        try {
            return !DataAccess.get("DiscoveryProfile", new Criteria(new Column("DiscoveryProfile", "PROFILEID"), (Object) profileID, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception x) {
            x.printStackTrace();
        }
        return false;
    }

    /**
     * The comma-separated names go into an IN criteria, so the result is true when any one of them
     * exists, not all. The names are not trimmed: "a, b" looks for " b" with its leading space.
     */
    public boolean doesCredentialExist(String credentialNames) {
        try {
            return !DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), (Object) credentialNames.split(","), QueryConstants.IN)).isEmpty();
        } catch (Exception x) {
            x.printStackTrace();
        }
        return false;
    }

    /**
     * A null profileId returns every profile, through getDiscoveryDO without an id criteria.
     */
    public List<Properties> getProfiles(Object profileId) throws DataAccessException {
        return getProfiles(profileId, null);
    }

    /**
     * profileType narrows the list to ExistingDevices profiles ("existingdevices") or to all
     * others ("General"), as getDiscoveryDO applies it.
     */
    public List<Properties> getProfiles(Object profileId, String profileType) throws DataAccessException {
        DataObject discDO = getDiscoveryDO(profileId, profileType);
        List<Properties> toRet = getDOAsProps(discDO, false, profileType);
        return toRet;
    }

    /**
     * Returns "undefined" when the id is not numeric or the query throws.
     */
    public String getProfileName(String profileID) {
        String profileName = "undefined";
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Discoveryprofile"));
            sq.addSelectColumn(new Column("Discoveryprofile", "*"));
            Criteria crit = new Criteria(new Column("Discoveryprofile", "PROFILEID"), (Object) Long.parseLong(profileID), QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dobj = DataAccess.get(sq);
            profileName = (String) dobj.getFirstValue("Discoveryprofile", "PROFILENAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileName;
    }

    /**
     * Two modes. With both a profile id and a run time, returns a single map of per-action device
     * details for that run plus the profile name. Otherwise it returns one summary entry per
     * profile and run time, holding profile fields and a per-action count.
     */
    public List getReports(String profileID, String scheduledTime) {
        List reportsList = new ArrayList();
        if (profileID != null && scheduledTime != null) {
            Map reportsMap = getReportPrp(new Properties(), profileID, scheduledTime);
            String profileName = getProfileName(profileID);
            reportsMap.put("profileName", profileName);
            reportsList.add(reportsMap);
            return reportsList;
        }
        Connection conn = null;
        DataSet ds = null;
        try {
            // Grouping by PROFILEID, TIME and ACTION makes each result row the number of device
            // report rows for one action in one run, listed newest first.
            SelectQuery sq = new SelectQueryImpl(new Table("NetworkDiscoveryReports"));
            sq.addSelectColumn(new Column("NetworkDiscoveryReports", "PROFILEID"));
            sq.addSelectColumn(new Column("NetworkDiscoveryReports", "TIME"));
            Column typeCount = new Column("NetworkDiscoveryReports", "ID").count();
            typeCount.setColumnAlias("COLUMN_COUNT");
            sq.addSelectColumn(typeCount);
            sq.addSelectColumn(new Column("NetworkDiscoveryReports", "ACTION"));
            List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(new Column("NetworkDiscoveryReports", "PROFILEID"));
            groupByColumns.add(new Column("NetworkDiscoveryReports", "TIME"));
            groupByColumns.add(new Column("NetworkDiscoveryReports", "ACTION"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            List<SortColumn> sortColumn = new ArrayList<SortColumn>();
            sortColumn.add(new SortColumn("NetworkDiscoveryReports", "TIME", false));
            Criteria crit = new Criteria(new Column("NetworkDiscoveryReports", "TYPE"), (Object) "Device", QueryConstants.EQUAL);

            sq.setGroupByClause(groupByClause);
            sq.addSortColumns(sortColumn);
            sq.setCriteria(crit);

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            // All profiles are loaded once before the loop, so each report row is matched to its
            // profile in memory rather than with another query.
            DataObject discProfilesDO = getDiscoveryDO(null);
            List<Properties> discPrpList = getDOAsProps(discProfilesDO, false);
            Map discReportMap = new HashMap();
            while (ds.next()) {
                Map discPrpMap = new HashMap();
                Object profileId = ds.getValue("PROFILEID");
                Object time = ds.getValue("TIME");
                // profileId_time merges all action rows of one run. Example: rows (5, 1000, ADD,
                // 3) and (5, 1000, UPDATE, 1) give one entry keyed "5_1000" whose reportsMap is
                // {ADD: {count 3}, UPDATE: {count 1}}.
                String key = profileId + "_" + time;
                Properties discPrp = null;
                for (Properties prp : discPrpList) {
                    if (prp.getProperty("profileId").equals(String.valueOf(profileId))) {
                        discPrp = prp;
                    }
                }
                // A later action row of a run already seen only adds its count to that run's
                // reportsMap; the profile fields were set by the first row.
                if (discReportMap.containsKey(key)) {
                    discPrpMap = (Map) discReportMap.get(key);
                    Map reportsMap = (Map) discPrpMap.get("reportsMap");
                    Properties prop = new Properties();
                    prop.put("count", ds.getValue("COLUMN_COUNT"));

                    reportsMap.put(ds.getValue("ACTION"), prop);

                    discPrpMap.remove("reportsMap");
                    discPrpMap.put("reportsMap", reportsMap);

                } else {
                    // If no loaded profile has the row's id, discPrp is null here and the
                    // exception ends the loop; the catch then leaves reportsList as the empty list
                    // it started as.
                    discPrpMap.put("profileId", discPrp.getProperty("profileId"));
                    discPrpMap.put("profileName", discPrp.getProperty("profileName"));
                    discPrpMap.put("clientAddress", discPrp.getProperty("clientAddress"));
                    discPrpMap.put("userName", discPrp.getProperty("userName"));
                    discPrpMap.put("emailId", discPrp.getProperty("emailId", ""));
                    discPrpMap.put("time", time);
                    discPrpMap.put("agoTime", getlongAgo((Long) time));
                    Map reportsMap = new HashMap();
                    Properties prop = new Properties();
                    prop.put("count", ds.getValue("COLUMN_COUNT"));
                    reportsMap.put(ds.getValue("ACTION"), prop);
                    discPrpMap.put("reportsMap", reportsMap);
                }
                discReportMap.put(key, discPrpMap);
            }
            reportsList = new ArrayList(discReportMap.values());
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            // ds and conn are still null if getConnection or executeQuery failed; the resulting
            // exception is caught by the inner catch.
            try {
                ds.close();
                conn.close();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        return reportsList;
    }

    /**
     * Turns epoch milliseconds into text such as "2 hours ago" using the largest non-zero unit
     * among days, hours, minutes and seconds. Both times are formatted and parsed back at second
     * precision, so milliseconds are dropped. Returns null when the difference is under one second
     * or the time is in the future.
     */
    private String getlongAgo(long ttime) {
        DateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
        DateFormat dateFormatNeeded = new SimpleDateFormat("MM/dd/yyyy HH:MM:SS");
        Date date = null;
        date = new Date(ttime);
        String crdate1 = dateFormatNeeded.format(date);
        DateFormat dateFormat;
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        crdate1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
        Calendar cal = Calendar.getInstance();
        String currenttime = dateFormat.format(cal.getTime());

        Date CreatedAt = null;
        Date current = null;
        try {
            CreatedAt = dateFormat.parse(crdate1);
            current = dateFormat.parse(currenttime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = current.getTime() - CreatedAt.getTime();
        long diffSeconds = diff / 1000;
        // The % 60 and % 24 keep only the part below the next unit, but each smaller unit is used
        // only when every larger one is zero, so the remainder is then the whole count. Example: a
        // difference of 7,500,000 ms gives 0 days and 2 hours, hence "2" plus the hours-ago text;
        // 90,061,000 ms gives 1 day, hence the singular day-ago text.
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);
        String time = null;

        if (diffDays > 0) {
            if (diffDays == 1) {
                time = diffDays + " " + NmsUtil.GetString("webclient.discovery.reports.dayago");
            } else {
                time = diffDays + " " + NmsUtil.GetString("webclient.discovery.reports.daysago");
            }
        } else {
            if (diffHours > 0) {
                if (diffHours == 1) {
                    time = diffHours + " " + NmsUtil.GetString("webclient.discovery.reports.hrago");
                } else {
                    time = diffHours + " " + NmsUtil.GetString("webclient.discovery.reports.hrsago");
                }
            } else {
                if (diffMinutes > 0) {
                    if (diffMinutes == 1) {
                        time = diffMinutes + " " + NmsUtil.GetString("webclient.discovery.reports.minago");
                    } else {
                        time = diffMinutes + " " + NmsUtil.GetString("webclient.discovery.reports.minsago");
                    }
                } else {
                    // Seconds have no singular form; even one second uses the plural seconds-ago
                    // text.
                    if (diffSeconds > 0) {
                        time = diffSeconds + " " + NmsUtil.GetString("webclient.discovery.reports.secsago");
                    }
                }
            }
        }
        return time;

    }

    /**
     * Groups one run's device report rows by ACTION into {count, deviceList} maps. Example: two
     * ADD rows and one UPDATE row give {ADD: {count 2, two devices}, UPDATE: {count 1, one
     * device}}. The inner joins drop report rows whose IP has no matching object, and a data
     * access error returns whatever was grouped so far.
     */
    private Map getReportPrp(Properties discPrp, Object profileId, Object time) {
        Map reportsMap = new HashMap();
        try {

            DataObject dObj = null;
            if (NmsUtil.isNCM) {
                SelectQuery sq = new SelectQueryImpl(new Table("NetworkDiscoveryReports"));
                sq.addSelectColumn(new Column("NetworkDiscoveryReports", "*"));
                sq.addSelectColumn(new Column("NCMDevices", "*"));
                sq.addSelectColumn(new Column("NEComponent", "*"));
                sq.addSelectColumn(new Column("NEInterface", "*"));
                sq.addSelectColumn(new Column("IPv4Address", "*"));
                sq.addSelectColumn(new Column("NCMResource", "*"));
                // When NmsUtil.isNCM is set, the report IP is joined through the address,
                // interface, component, device and resource tables, so only rows for devices known
                // there are returned.
                Join join1 = new Join("NetworkDiscoveryReports", "IPv4Address", new String[]{"IPADDRESS"}, new String[]{"ADDRESS"}, Join.INNER_JOIN);
                sq.addJoin(join1);
                Join join2 = new Join("IPv4Address", "NEInterface", new String[]{"ADDRESSID"}, new String[]{"NEINTERFACEADDRESSID"}, Join.INNER_JOIN);
                sq.addJoin(join2);
                Join join3 = new Join("NEInterface", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                sq.addJoin(join3);
                Join join4 = new Join("NEComponent", "NCMDevices", new String[]{"NETWORKELEMENTID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                sq.addJoin(join4); 
                Join join5 = new Join("NCMDevices","NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                sq.addJoin(join5);
                sq.setCriteria(new Criteria(new Column("NetworkDiscoveryReports", "PROFILEID"), profileId, QueryConstants.EQUAL).and(new Criteria(new Column("NetworkDiscoveryReports", "TIME"), time, QueryConstants.EQUAL)).and(new Criteria(new Column("NetworkDiscoveryReports", "TYPE"), "Device", QueryConstants.EQUAL)));
                dObj = DataAccess.get(sq);
            } else {
                SelectQuery sq = new SelectQueryImpl(new Table("NetworkDiscoveryReports"));
                sq.addSelectColumn(new Column("NetworkDiscoveryReports", "*"));
                sq.addSelectColumn(new Column("TopoObject", "*"));
                sq.addJoin(new Join("NetworkDiscoveryReports", "TopoObject", new String[]{"IPADDRESS"}, new String[]{"IPADDRESS"}, Join.INNER_JOIN));

                // ISNODE='true' restricts the join to node objects, so an interface carrying the
                // same IP does not add a second match.
                Criteria discRepCriteria = new Criteria(new Column("NetworkDiscoveryReports", "PROFILEID"), profileId, QueryConstants.EQUAL).and(new Criteria(new Column("NetworkDiscoveryReports", "TIME"), time, QueryConstants.EQUAL)).and(new Criteria(new Column("NetworkDiscoveryReports", "TYPE"), "Device", QueryConstants.EQUAL)).and(new Criteria(new Column("TopoObject", "ISNODE"), "true", QueryConstants.EQUAL));
                sq.setCriteria(discRepCriteria);
                dObj = DataAccess.get(sq);
            }
            Iterator<Row> itr = dObj.getRows("NetworkDiscoveryReports");
            while (itr.hasNext()) {
                Row reportRow = itr.next();
                String type = reportRow.get("ACTION").toString();
                Map reportMap = reportsMap.get(type) == null ? new HashMap() : (Map) reportsMap.get(type);
                List devicesList = reportMap.get("deviceList") == null ? new ArrayList() : (List) reportMap.get("deviceList");
                Integer count = reportMap.get("count") == null ? 0 : (Integer) reportMap.get("count");
                count++;
                reportMap.put("count", count);
                // Only the non-NCM query selects TopoObject columns; in the NCM branch this row is
                // null and moName stays unset.
                Row topoObjectRow = dObj.getRow("TopoObject", reportRow);
                Properties prp = new Properties();
                prp.setProperty("displayName", (String) reportRow.get("DEVICENAME"));
                prp.setProperty("ipAddress", (String) reportRow.get("IPADDRESS"));
                prp.setProperty("deviceType", (String) reportRow.get("DEVICETYPE"));
                prp.setProperty("action", (String) reportRow.get("ACTION"));
                prp.setProperty("isSnmp", Objects.toString(reportRow.get("SNMPENABLED"), ""));
                prp.setProperty("category", (String) reportRow.get("CATEGORY"));
                prp.setProperty("vendorName", (String) reportRow.get("VENDORNAME"));
                if (topoObjectRow != null) {
                    prp.setProperty("moName", (String) topoObjectRow.get("NAME"));
                }
                devicesList.add(prp);
                reportMap.put("deviceList", devicesList);
                reportsMap.put(type, reportMap);
            }

        } catch (DataAccessException x) {
            x.printStackTrace();
        }
        return reportsMap;
    }

    /**
     * Shorthand for a non-shallow profile.
     */
    private Object handleDiscoveryProfile(DataObject discObj, Properties reqProperties, boolean update) throws DataAccessException {
        return handleDiscoveryProfile(discObj, reqProperties, update, false);
    }

    /**
     * On update the stored row is changed in place, and CREATEDTIME is reset to now on every save,
     * so it holds the last save time. A missing description becomes the localized default text
     * followed by the profile name. The returned PROFILEID is the one that links every child row.
     */
    private Object handleDiscoveryProfile(DataObject discObj, Properties reqProperties, boolean update, boolean isShallowDiscovery) throws DataAccessException {
        Row discRow = update ? discObj.getRow("DiscoveryProfile") : new Row("DiscoveryProfile");
        discRow.set("PROFILENAME", reqProperties.get("profileName"));
        String description = reqProperties.getProperty("description");
        description = description == null ? NmsUtil.GetString("webclient.discovery.description") + " " + reqProperties.get("profileName") : description;
        discRow.set("DESCRIPTION", description);
        discRow.set("CLIENTADDRESS", reqProperties.get("clientAddress"));
        discRow.set("USERNAME", reqProperties.get("userName"));
        discRow.set("CREATEDTIME", System.currentTimeMillis());
        discRow.set("SHALLOWDEVICEDISCOVERY", isShallowDiscovery);

        if (!update) {
            discObj.addRow(discRow);
        } else {
            discObj.updateRow(discRow);
        }
        return discRow.get("PROFILEID");
    }

    /**
     * Writes or rewrites the single additional-params row. Email, subject and message are copied
     * as given, so an absent one is stored as null.
     */
    private void handleDiscoveryAdditionalParams(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws DataAccessException {
        Row additionalRow = update ? discObj.getRow("DiscoveryAdditionalParams") : new Row("DiscoveryAdditionalParams");
        additionalRow.set("PROFILEID", profileId);
        String appNames = reqProperties.getProperty("applicationNames");
        additionalRow.set("APPNAMES", appNames);
        // INTFDISCOVERY is always written as "false", and the request is changed to match, so
        // profiles saved here read back with interfaceDiscovery "false" and startDiscovery skips
        // its interface step for them.
        reqProperties.setProperty("interfaceDiscovery", "false");
        additionalRow.set("INTFDISCOVERY", "false");
        // RULEID is written only outside the Standard edition; in that edition an edit leaves any
        // stored value as it was.
        if (!NmsUtil.isOPMStandardEdition) {
            String ruleIds = reqProperties.getProperty("ruleIds");

            additionalRow.set("RULEID", ruleIds);
        }
        String emailId = reqProperties.getProperty("emailId");
        additionalRow.set("EMAIL", emailId);

        String subject = reqProperties.getProperty("subject");
        additionalRow.set("SUBJECT", subject);
        String message = reqProperties.getProperty("message");
        additionalRow.set("MESSAGE", message);

        if (update) {
            discObj.updateRow(additionalRow);
        } else {
            discObj.addRow(additionalRow);
        }
    }

    /**
     * rangeDetails is stored as received, and its format depends on discoveryType: for example CSV
     * profiles hold a JSON array that getCSVDevicesList parses.
     */
    private void handleDiscoveryRangeDetails(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws DataAccessException {
        Row rangeRow = update ? discObj.getRow("DiscoveryRangeDetails") : new Row("DiscoveryRangeDetails");
        rangeRow.set("PROFILEID", profileId);
        rangeRow.set("DISCOVERYTYPE", reqProperties.get("discoveryType"));
        rangeRow.set("IPVERSION", reqProperties.get("ipVersion"));
        rangeRow.set("NETMASK", reqProperties.get("netmask"));
        String credential = (String) reqProperties.get("credentialNames");
        // A missing credential list is stored as an empty string, not null, because getDOAsProps
        // calls isEmpty on the stored value.
        credential = credential == null ? "" : credential;
        rangeRow.set("CREDENTIALS", credential);
        rangeRow.set("RANGEDETAILS", reqProperties.get("rangeDetails"));
        if (!update) {
            discObj.addRow(rangeRow);
        } else {
            discObj.updateRow(rangeRow);
        }
    }

    /**
     * With rediscoveryRule "true" the row is written; otherwise an edit removes any existing row.
     * Each action is stored with + "", so an absent action is stored as the text "null", which
     * getDOAsProps then treats as a present action.
     */
    private void handleRediscoveryRules(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws DataAccessException {
        String rediscoveryRule = reqProperties.getProperty("rediscoveryRule");
        if ("true".equals(rediscoveryRule)) {
            Row ruleRow = update ? discObj.getRow("RediscoveryRules") : new Row("RediscoveryRules");
            // An edit of a profile without a rules row must add one, not update one. Example:
            // update=true and no stored row give updateRow=false, so a new row is built and added.
            boolean updateRow = update && ruleRow == null ? false : update;
            ruleRow = ruleRow == null ? new Row("RediscoveryRules") : ruleRow;
            ruleRow.set("PROFILEID", profileId);
            String deviceAddAction = reqProperties.getProperty("deviceAddAction");
            ruleRow.set("DEVICEADDACTION", deviceAddAction + "");
            String deviceRemoveAction = reqProperties.getProperty("deviceRemoveAction");
            ruleRow.set("DEVICEREMOVEACTON", deviceRemoveAction + "");
            String intfAddAction = reqProperties.getProperty("intfAddAction");
            ruleRow.set("INTFADDACTION", intfAddAction + "");
            String intfRemoveAction = reqProperties.getProperty("intfRemoveAction");
            ruleRow.set("INTFREMOVEACTION", intfRemoveAction + "");
            if (!updateRow) {
                discObj.addRow(ruleRow);
            } else {
                discObj.updateRow(ruleRow);
            }
        } else if (update && discObj.getRow("RediscoveryRules") != null) {
            discObj.deleteRow(discObj.getRow("RediscoveryRules"));
        }

    }

    /**
     * On edit, every stored ignore rule of the profile is deleted first and the request's list is
     * added again, so the request always replaces the whole set, even when ignoreRule is "true"
     * but no ignoreFilter is sent. ignoreFilter is a JSON array of objects with type, condition
     * and value; a missing key makes getString throw and the whole save fails. Example:
     * [{"type":"Device","condition":"contains","value":"a,b"}] stores one row with value "a,b",
     * which addDiscoveryFilter later splits into [a, b].
     */
    private void handleDiscoveryIgnoreRules(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws Exception {
        String ignoreRule = reqProperties.getProperty("ignoreRule");
        if (update && discObj.getRow("DiscoveryIgnoreRules") != null) {
            discObj.deleteRows("DiscoveryIgnoreRules", new Criteria(new Column("DiscoveryIgnoreRules", "PROFILEID"), profileId, QueryConstants.EQUAL));
        }
        if ("true".equals(ignoreRule)) {
            String ignoreFilter = reqProperties.getProperty("ignoreFilter");
            if (ignoreFilter != null) {
                JSONArray jsonObj = new JSONArray(ignoreFilter);
                for (int i = 0; i < jsonObj.length(); i++) {
                    JSONObject jObj = jsonObj.getJSONObject(i);
                    String type = jObj.getString("type");
                    String condition = jObj.getString("condition");
                    String value = jObj.getString("value");

                    Row ignoreRow = new Row("DiscoveryIgnoreRules");
                    ignoreRow.set("PROFILEID", profileId);
                    ignoreRow.set("TYPE", type.trim());
                    ignoreRow.set("RULECONDITION", condition.trim());
                    ignoreRow.set("VALUE", value.trim());
                    discObj.addRow(ignoreRow);
                }
            }
        }
    }

    /**
     * Stores which existing devices the profile targets: TYPE is one of the kinds getDevicesList
     * handles (devices, category, bv, group) and MEMBERS their comma-separated names. Turning
     * existingDevices off on an edit deletes the stored row.
     */
    private void handleDiscoveryDeviceRangeDetails(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws DataAccessException {
        String existingDevices = reqProperties.getProperty("existingDevices");
        if ("true".equals(existingDevices)) {
            Row addRow = update ? discObj.getRow("DiscoveryDeviceRangeDetails") : new Row("DiscoveryDeviceRangeDetails");
            addRow.set("PROFILEID", profileId);
            String type = reqProperties.getProperty("type");
            addRow.set("TYPE", type);
            Object members = reqProperties.get("members");
            addRow.set("MEMBERS", members);
            if (!update) {
                discObj.addRow(addRow);
            } else {
                discObj.updateRow(addRow);
            }
        } else if (update && discObj.getRow("DiscoveryDeviceRangeDetails") != null) {
            discObj.deleteRow(discObj.getRow("DiscoveryDeviceRangeDetails"));
        }
    }

    /**
     * Works like handleDiscoveryIgnoreRules: on edit the stored add rules are deleted first, then
     * each object in the addFilter JSON array becomes one trimmed rule row.
     */
    private void handleDiscoveryAddRules(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws Exception {
        String addRule = reqProperties.getProperty("addRule");

        if (update && discObj.getRow("DiscoveryAddRules") != null) {
            discObj.deleteRows("DiscoveryAddRules", new Criteria(new Column("DiscoveryAddRules", "PROFILEID"), profileId, QueryConstants.EQUAL));
        }

        if ("true".equals(addRule)) {
            String addFilter = reqProperties.getProperty("addFilter");
            if (addFilter != null) {
                JSONArray jsonObj = new JSONArray(addFilter);
                for (int i = 0; i < jsonObj.length(); i++) {
                    JSONObject jObj = jsonObj.getJSONObject(i);
                    String type = jObj.getString("type");
                    String condition = jObj.getString("condition");
                    String value = jObj.getString("value");
                    Row addRow = new Row("DiscoveryAddRules");
                    addRow.set("PROFILEID", profileId);
                    addRow.set("TYPE", type.trim());
                    addRow.set("RULECONDITION", condition.trim());
                    addRow.set("VALUE", value.trim());
                    discObj.addRow(addRow);
                }
            }
        }
    }

    private void handleInterfaceDiscoveryParams(Object profileId, DataObject discObj, Properties reqProperties, boolean update) throws DataAccessException {
        Row intfRow = update ? discObj.getRow("InterfaceDiscoveryParams") : new Row("InterfaceDiscoveryParams");
        boolean updateRow = update && intfRow == null ? false : update;
        intfRow = intfRow == null ? new Row("InterfaceDiscoveryParams") : intfRow;
        intfRow.set("PROFILEID", profileId);
        Object typeIds = reqProperties.get("intfTypeIds");
        if (typeIds != null) {
            intfRow.set("TYPEIDS", typeIds);
        }
        Object adminStatus = reqProperties.get("intfAdminStatus");
        if (adminStatus != null) {
            intfRow.set("ADMINSTATUS", adminStatus);
        }

        Object operStatus = reqProperties.get("intfOperStatus");
        if (adminStatus != null) {
            intfRow.set("OPERSTATUS", operStatus);
        }

        if (!updateRow) {
            discObj.addRow(intfRow);
        } else {
            discObj.updateRow(intfRow);
        }
    }

    /**
     * Does nothing unless sheduleDiscovery is "true". A new schedule is created and started, and
     * its id and trigger text go into the schedule row, which is updated when the profile already
     * has one and added otherwise. Any exception is printed and the profile is kept without a
     * schedule.
     */
    private void addSchedule(Object profileId, DataObject discObj, Properties reqProperties) {
        try {
            Row row = discObj.getRow("DiscoveryTaskSchedule");
            boolean update = row != null;
            if (!update) {
                row = new Row("DiscoveryTaskSchedule");
            }
            String scheduleDiscovery = reqProperties.getProperty("sheduleDiscovery");
            if ("true".equals(scheduleDiscovery)) {
                Map schedMap = (Map) reqProperties.get("schedMap");
                ScheduleTaskInput taskInput = ScheduleHandler.getInstance().addSchedule(schedMap, 2);
                taskInput.getSchedule().scheduleTask(taskInput);
                // updateScheduleDescription also writes the text to the table by SCHEDULEID, but
                // for a profile being added this row is not stored yet; the returned text is
                // therefore also set on the row below so it is saved with it.
                String scheduleDescription = updateScheduleDescription(taskInput);
                row.set("SCHEDULEID", taskInput.sched_id);
                row.set("PROFILEID", profileId);
                row.set("TRIGGERDESCRIPTION", scheduleDescription);
                row.set("LASTSCHEDULESTATUS", "");
                if (update) {
                    discObj.updateRow(row);
                } else {
                    discObj.addRow(row);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public DataObject getDiscoveryDO(Object profileId) throws DataAccessException {
        return getDiscoveryDO(profileId, null);
    }

    /**
     * One query joins every profile table. The inner joins mean only profiles with both an
     * additional-params row and a range row are returned; the other tables are optional through
     * left joins. Because ignore and add rules can have several rows per profile, the same profile
     * row can appear in several result rows, which the DataObject then relates.
     */
    public DataObject getDiscoveryDO(Object profileId, String profileType) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
        sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
        sq.addSelectColumn(new Column("DiscoveryAdditionalParams", "*"));
        sq.addSelectColumn(new Column("DiscoveryRangeDetails", "*"));
        sq.addSelectColumn(new Column("RediscoveryRules", "*"));
        sq.addSelectColumn(new Column("DiscoveryIgnoreRules", "*"));
        sq.addSelectColumn(new Column("DiscoveryAddRules", "*"));
        sq.addSelectColumn(new Column("DiscoveryTaskSchedule", "*"));
        sq.addSelectColumn(new Column("InterfaceDiscoveryParams", "*"));
        sq.addSelectColumn(new Column("DiscoveryDeviceRangeDetails", "*"));

        sq.addJoin(new Join("DiscoveryProfile", "DiscoveryAdditionalParams", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "DiscoveryRangeDetails", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "RediscoveryRules", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "DiscoveryIgnoreRules", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "DiscoveryAddRules", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "DiscoveryTaskSchedule", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "InterfaceDiscoveryParams", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DiscoveryProfile", "DiscoveryDeviceRangeDetails", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));

        if (profileId != null) {
            Criteria criteria = new Criteria(new Column("DiscoveryProfile", "PROFILEID"), profileId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
        }

        // "existingdevices" selects only ExistingDevices profiles and "General" selects every
        // other type; any other value adds no type criteria.
        if (profileType != null && profileType.equalsIgnoreCase("existingdevices")) {
            Criteria criteria = new Criteria(new Column("DiscoveryRangeDetails", "DISCOVERYTYPE"), "ExistingDevices", QueryConstants.EQUAL);
            sq.setCriteria(criteria);
        } else if (profileType != null && profileType.equalsIgnoreCase("General")) {
            Criteria criteria = new Criteria(new Column("DiscoveryRangeDetails", "DISCOVERYTYPE"), "ExistingDevices", QueryConstants.NOT_EQUAL);
            sq.setCriteria(criteria);
        }

        return DataAccess.get(sq);
    }

    /**
     * Shorthand without a profile type, which only changes the default trigger description for
     * unscheduled profiles.
     */
    public List<Properties> getDOAsProps(DataObject discDO, boolean executeNow) {
        return getDOAsProps(discDO, executeNow, null);

    }

    /**
     * Converts each profile in the DataObject into one Properties, reading child rows through
     * their relation to the profile row. Scalar values are set as strings, but filters, domain
     * details and schedule details are stored with put as lists or maps, so getProperty returns
     * null for those keys and callers must use get. executeNow=true expands IP-range filters into
     * address lists. Any exception ends the loop and returns the profiles built so far.
     */
    public List<Properties> getDOAsProps(DataObject discDO, boolean executeNow, String profileType) {
        List<Properties> list = new ArrayList<Properties>();
        try {
            Iterator<Row> itr = discDO.getRows("DiscoveryProfile");
            while (itr.hasNext()) {
                Row discRow = itr.next();
                Row additionalRow = discDO.getRow("DiscoveryAdditionalParams", discRow);
                Row rangeRow = discDO.getRow("DiscoveryRangeDetails", discRow);
                Row ruleRow = discDO.getRow("RediscoveryRules", discRow);
                Iterator<Row> ignoreItr = discDO.getRows("DiscoveryIgnoreRules", new Criteria(new Column("DiscoveryIgnoreRules", "PROFILEID"), discRow.get("PROFILEID"), QueryConstants.EQUAL));
                Iterator<Row> addItr = discDO.getRows("DiscoveryAddRules", new Criteria(new Column("DiscoveryAddRules", "PROFILEID"), discRow.get("PROFILEID"), QueryConstants.EQUAL));
                Row intfParamRow = discDO.getRow("InterfaceDiscoveryParams", discRow);
                Row existingDetailsRow = discDO.getRow("DiscoveryDeviceRangeDetails", discRow);
                 
                Row taskRow = discDO.getRow("DiscoveryTaskSchedule", discRow);

                Properties prp = new Properties();
                long profileId = (Long) discRow.get("PROFILEID");
                String userName = (String) discRow.get("USERNAME");
                prp.setProperty("profileName", (String) discRow.get("PROFILENAME"));
                prp.setProperty("profileId", String.valueOf(profileId));
                prp.setProperty("description", (String) discRow.get("DESCRIPTION"));
                prp.setProperty("clientAddress", (String) discRow.get("CLIENTADDRESS"));
                prp.setProperty("userName", userName);
                prp.setProperty("createdTime", String.valueOf(discRow.get("CREATEDTIME")));
                prp.setProperty("appNames", (String) additionalRow.get("APPNAMES") + "");
                prp.setProperty("interfaceDiscovery", (String) additionalRow.get("INTFDISCOVERY"));
                if (additionalRow.get("RULEID") != null) {
                    prp.setProperty("ruleIds", (String) additionalRow.get("RULEID"));
                }
                // EMAIL becomes emailId unless it is null or equals the single literal value
                // compared here.
                if ((additionalRow.get("EMAIL") != null) && (!additionalRow.get("EMAIL").equals("discovery@mailer.example"))) {
                    prp.setProperty("emailId", (String) additionalRow.get("EMAIL"));
                }
                if (additionalRow.get("SUBJECT") != null) {
                    prp.setProperty("subject", (String) additionalRow.get("SUBJECT"));
                }
                if (additionalRow.get("MESSAGE") != null) {
                    prp.setProperty("message", (String) additionalRow.get("MESSAGE"));
                }
                prp.setProperty("discoveryType", (String) rangeRow.get("DISCOVERYTYPE"));
                String disType = (String) rangeRow.get("DISCOVERYTYPE");
                // SingleDevice profiles are shown as IPRange with the IP-range label, and their
                // rangeDetails is rewritten below into the IP-range form, so callers handle only
                // one type.
                if ("SingleDevice".equals(disType)) {
                    prp.setProperty("discoveryType", "IPRange");
                    prp.setProperty("localdiscoveryType", NmsUtil.GetString("webclient.discoveryprofile.discrytyp.iprange"));
                } else if ("IPRange".equals(disType)) {
                    prp.setProperty("localdiscoveryType", NmsUtil.GetString("webclient.discoveryprofile.discrytyp.iprange"));
                } else if ("CIDR".equals(disType)) {
                    prp.setProperty("localdiscoveryType", NmsUtil.GetString("webclient.discoveryprofile.discrytyp.cidr"));
                } else if ("CSV".equals(disType)) {
                    prp.setProperty("localdiscoveryType", NmsUtil.GetString("webclient.discoveryprofile.discrytyp.csv"));
                } else if ("ExistingDevices".equals(disType)) {
                    prp.setProperty("localdiscoveryType", NmsUtil.GetString("webclient.discoveryprofile.discrytyp.existingdevices"));
                } else if ("ActiveDirectory".equals(disType)) {
                    prp.setProperty("localdiscoveryType", NmsUtil.GetString("webclient.discoveryprofile.discrytyp.activedirectory"));
                    // Active Directory profiles also carry their domain details map, stored with
                    // put.
                    Map domainDetails = DiscoveryUtil.getInstance().getADDomainDetails(profileId, false, prp);
                    prp.put("domainDetails", domainDetails);

                }
                String version = String.valueOf(rangeRow.get("IPVERSION"));
                prp.setProperty("ipVersion", version);
                // isIpv6 is "true" only when IPVERSION is exactly 6; a null version becomes the
                // text "null" and gives "false".
                boolean isIpv6 = "6".equals(version) ? true : false;
                prp.setProperty("isIpv6", String.valueOf(isIpv6));
                String netmask = (String) rangeRow.get("NETMASK");
                netmask = (netmask != null && !netmask.equals("")) ? netmask : "255.255.255.0";
                prp.setProperty("netmask", netmask);
                String credential = (String) rangeRow.get("CREDENTIALS");
                if (!credential.isEmpty()) {
                    prp.setProperty("credentialNames", credential);
                }
                prp.setProperty("rangeDetails", (String) rangeRow.get("RANGEDETAILS"));
                // The single host is resolved to an address and written as a one-address range.
                // Example: a host that resolves to address A becomes "FromIP=A, ToIP=A". If
                // resolution fails the raw stored text is used on both sides.
                if ("SingleDevice".equals(disType)) {
                    String rangeDetails = (String) rangeRow.get("RANGEDETAILS");
                    try {
                        InetAddress address = InetAddress.getByName(rangeDetails.trim());
                        rangeDetails = address.getHostAddress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    prp.setProperty("rangeDetails", "FromIP=" + rangeDetails + ", ToIP=" + rangeDetails);
                }
                // rediscoveryDeviceRule is "true" when either device action is present, and
                // rediscoveryIntfRule likewise for interface actions. checkRule casts ignoreRule,
                // addRule and rediscoveryDeviceRule to Boolean, so it needs Boolean values under
                // those keys, not the strings set here.
                if (ruleRow != null) {
                    String deviceAddAction = (String) ruleRow.get("DEVICEADDACTION");
                    String deviceRemoveAction = (String) ruleRow.get("DEVICEREMOVEACTON");
                    if (deviceAddAction != null || deviceRemoveAction != null) {
                        prp.setProperty("rediscoveryDeviceRule", "true");
                    }
                    if (deviceAddAction != null) {
                        prp.setProperty("deviceAddAction", deviceAddAction);
                    }
                    if (deviceRemoveAction != null) {
                        prp.setProperty("deviceRemoveAction", deviceRemoveAction);
                    }

                    String intfAddAction = (String) ruleRow.get("INTFADDACTION");
                    String intfRemoveAction = (String) ruleRow.get("INTFREMOVEACTION");
                    if (intfAddAction != null || intfRemoveAction != null) {
                        prp.setProperty("rediscoveryIntfRule", "true");
                    }
                    if (intfAddAction != null) {
                        prp.setProperty("intfAddAction", intfAddAction);
                    }
                    if (intfRemoveAction != null) {
                        prp.setProperty("intfRemoveAction", intfRemoveAction);
                    }
                }

                // addDiscoveryFilter always stores the filter list, even an empty one, and sets
                // the rule flag to "true" only when the list has entries.
                if (ignoreItr != null) {
                    addDiscoveryFilter(ignoreItr, "ignoreFilter", "ignoreRule", prp, executeNow);
                }
                if (addItr != null) {
                    addDiscoveryFilter(addItr, "addFilter", "addRule", prp, executeNow);
                }
                // Interface filter values are read only when interfaceDiscovery is "true"; a
                // missing TYPEIDS defaults to the literal "6".
                if (intfParamRow != null && prp.getProperty("interfaceDiscovery").equalsIgnoreCase("true")) {
                    String typeIds = (String) intfParamRow.get("TYPEIDS");
                    typeIds = typeIds == null ? "6" : typeIds;
                    prp.setProperty("intfTypeIds", typeIds);
                    prp.setProperty("intfAdminStatus", (String) intfParamRow.get("ADMINSTATUS"));
                    prp.setProperty("intfOperStatus", (String) intfParamRow.get("OPERSTATUS"));
                }
                if (existingDetailsRow != null) {
                    prp.setProperty("existingDevices", "true");
                    prp.setProperty("type", (String) existingDetailsRow.get("TYPE"));
                    prp.setProperty("members", (String) existingDetailsRow.get("MEMBERS"));
                }
                // TRIGGERDESCRIPTION holds "~"-joined resource keys written by
                // updateScheduleDescription. With three parts the middle key is the message
                // pattern and the outer two its arguments; with two parts the first is the pattern
                // and the second its argument; otherwise the whole text is a single key. Example:
                // "webclient.general.scheduledonceat~T" formats the scheduledonceat text with T as
                // its argument.
                if (taskRow != null) {
                    String trigDesc = (String) taskRow.get("TRIGGERDESCRIPTION");
                    if (trigDesc != null && !(trigDesc.trim().equals(""))) {
                        String[] triggerDescArr = trigDesc.split("~");
                        if (triggerDescArr.length == 3) {
                            trigDesc = MessageFormat.format(NmsUtil.GetString(triggerDescArr[1]), new Object[]{NmsUtil.GetString(triggerDescArr[0]), NmsUtil.GetString(triggerDescArr[2])});
                        } else if (triggerDescArr.length == 2) {
                            trigDesc = MessageFormat.format(NmsUtil.GetString(triggerDescArr[0]), new Object[]{NmsUtil.GetString(triggerDescArr[1])});
                        } else {
                            trigDesc = NmsUtil.GetString(trigDesc);
                        }
                    }

                    // LASTSCHEDULESTATUS is stored by updateLastScheduleStatus as "key~time"; both
                    // parts are resolved and joined with a space. Any other form is shown as
                    // stored.
                    String lastSchStatus = (String) taskRow.get("LASTSCHEDULESTATUS");
                    if (lastSchStatus != null && !(lastSchStatus.trim().equals(""))) {
                        String[] lastSchStatusArr = lastSchStatus.split("~");
                        if (lastSchStatusArr.length == 2) {
                            lastSchStatus = NmsUtil.GetString(lastSchStatusArr[0]) + " " + NmsUtil.GetString(lastSchStatusArr[1]);
                        }
                    }

                    prp.setProperty("triggerDescription", trigDesc);
                    prp.setProperty("lastScheduleStatus", lastSchStatus);
                    Long scheduleID = (Long) taskRow.get("SCHEDULEID");
                    Map schMap = ScheduleHandler.getInstance().getScheduledDetails(scheduleID);
                    prp.put("scheduleDetails", schMap);
                    String scheduleFrequency = String.valueOf(schMap.get("scheduleFrequency"));
                    prp.put("scheduleFrequency", scheduleFrequency);
                    // For a one-time schedule that has already run, the last run status replaces
                    // the next-run text.
                    if ("Once".equals(scheduleFrequency) && lastSchStatus != null && !(lastSchStatus.equals(""))) {
                        prp.setProperty("triggerDescription", lastSchStatus);
                    }
                } else {
                    // Profiles with no schedule are reported as one-time, with a completion text
                    // that differs for ExistingDevices profiles.
                    prp.put("scheduleFrequency", "Once");
                    //for ExistingDevices type
                    if ("ExistingDevices".equalsIgnoreCase(profileType)) {
                        String desc = NmsUtil.GetString("webclient.api.discovery.profile.success");
                        prp.setProperty("triggerDescription", desc);
                    } else {
                        String desc = NmsUtil.GetString("webclient.api.discovery.complete.success");
                        prp.setProperty("triggerDescription", desc);
                    }
                }
                // discoveryStatus is "true" only when a shallow run object exists for this
                // profile, its session is registered, and the profile's creator is the user in the
                // API thread-local. Example: a profile saved by one user and listed by another
                // reads "false" even while its shallow run is in progress.
                ShallowDiscovery shallowDisc = ShallowDiscoveryUtil.profileShallowDiscInstanceMap.get(profileId);
                Properties prop = (Properties) APIThreadLocal.get();
                String currentUserName = "";
                if (prop != null) {
                    currentUserName = prop.getProperty("USERNAME");
                }
                if (shallowDisc != null && ShallowDiscoveryUtil.profileIdVsSessionIdMap.containsKey(profileId) && userName.equals(currentUserName)) {
                    prp.setProperty("discoveryStatus", "true");
                    String desc = NmsUtil.GetString("webclient.api.discovery.inprogress");
                    prp.setProperty("triggerDescription", desc);
                } else {
                    prp.setProperty("discoveryStatus", "false");
                }

                String sheduledFrequency = prp.getProperty("scheduleFrequency");
                list.add(prp);
            }

        } catch (Exception x) {
            x.printStackTrace();
        }
        return list;
    }

    private void setDiscoveryReportProps(Properties prp) {
        try {
            Long.parseLong(prp.getProperty("profileId"));
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * Turns each rule row into {type, condition, value list}. Values are split on commas without
     * trimming, except IPRange rules when executeNow is set, which are expanded into every address
     * of the range. If anything throws, neither the filter list nor the rule flag is set.
     */
    private void addDiscoveryFilter(Iterator<Row> rulesItr, String filterType, String ruleName, Properties toRet, boolean executeNow) {
        try {
            List<Properties> filterList = new ArrayList<Properties>();
            while (rulesItr.hasNext()) {
                Row row = rulesItr.next();
                Properties prp = new Properties();
                String type = row.get("TYPE").toString();
                prp.setProperty("type", type);
                String condition = row.get("RULECONDITION").toString();
                prp.setProperty("condition", condition);
                String value = row.get("VALUE").toString();
                // Example: a value "a,b" becomes [a, b]; an IPRange value "from-to" with
                // executeNow becomes the list of addresses that getIpAddressList builds.
                List values = type.equalsIgnoreCase("iprange") && executeNow ? getIpAddressList(value) : new ArrayList<String>(Arrays.asList(value.split(",")));
                prp.put("value", values);
                filterList.add(prp);
            }
            if (!filterList.isEmpty()) {
                toRet.setProperty(ruleName, "true");
            }
            toRet.put(filterType, filterList);
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * Maps a fired schedule back to its profile and returns that profile's run properties with
     * filters expanded, ready for startDiscovery. Returns null when no profile owns the schedule
     * id or the lookup fails.
     */
    public Properties getTaskDetails(ScheduleTaskInput taskInput) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
            sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
            sq.addSelectColumn(new Column("DiscoveryTaskSchedule", "*"));
            sq.addJoin(new Join("DiscoveryProfile", "DiscoveryTaskSchedule", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("DiscoveryTaskSchedule", "SCHEDULEID"), taskInput.sched_id, QueryConstants.EQUAL, true));
            DataObject dobj = DataAccess.get(sq);
            Iterator<Row> itr = dobj.getRows("DiscoveryProfile");
            if (itr.hasNext()) {
                DataObject discDO = getDiscoveryDO(itr.next().get("PROFILEID"));
                return getDOAsProps(discDO, true).get(0);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    /**
     * Stores "success key~formatted now", which getDOAsProps later splits back into a key and a
     * time.
     */
    public void updateLastScheduleStatus(ScheduleTaskInput taskInput) throws DataAccessException, NoDataFoundException {
        String currentTime = ReportUtil.getInstance().formatDefaultTime(new Date());
        String lastScheduleStatus = "webclient.schedule.discovery.successmsg~" + currentTime;
        UpdateQuery updateQuery = new UpdateQueryImpl("DiscoveryTaskSchedule");
        updateQuery.setCriteria(new Criteria(new Column("DiscoveryTaskSchedule", "SCHEDULEID"), taskInput.sched_id, QueryConstants.EQUAL, true));
        updateQuery.setUpdateColumn("LASTSCHEDULESTATUS", lastScheduleStatus);
        DataAccess.update(updateQuery);

    }

    /**
     * Builds the trigger text for the schedule from its status in the task metadata, stores it by
     * SCHEDULEID and returns it. Status 2 maps to the schedoncepaused key and status 3 to the
     * completed or finished keys; any other status gives next-run text. The text stays unresolved
     * "~"-joined keys so it can be localized when read.
     */
    public String updateScheduleDescription(ScheduleTaskInput taskInput) throws DataAccessException, NoDataFoundException {
        Schedule schedule = taskInput.getSchedule();
        String triggerDesc = "webclient.general.notavailable";
        // Expects the metadata to hold the NGBaseSchedule row of this schedule id; without one,
        // next() throws, and a null status fails when unboxed for the switch.
        Row ngBaseRow = (Row) taskInput.metaData.getRows("NGBaseSchedule", new Criteria(new Column("NGBaseSchedule", "ID"), taskInput.sched_id, QueryConstants.EQUAL)).next();
        Integer schedStatus = (Integer) ngBaseRow.get("SCHED_STATUS");
        switch (schedStatus) {
            case 2:
                // schedule.toString() serves both as the "Once" test and as a resource key suffix
                // in "webclient.general." + schedule.
                if (schedule.toString().equals("Once")) {
                    triggerDesc = "webclient.general.schedoncepaused";
                } else {
                    triggerDesc = "webclient.general.schedoncepaused ~" + schedule;
                }
                break;
            case 3:
                if (schedule.toString().equals("Once")) {
                    Date lastExecTime = (Date) ngBaseRow.get("LASTEXECUTIONTIME");
                    if (lastExecTime != null) {
                        String time = ReportUtil.getInstance().formatDefaultTime(lastExecTime);
                        triggerDesc = "webclient.general.schedoncecompletedat~" + time;
                    } else {
                        triggerDesc = "webclient.general.schedoncecompleted";
                    }
                } else {
                    triggerDesc = "webclient.general.schedulefinished~webclient.general." + schedule;
                }
                break;
            default:
                try {
                    Date nextRunDate = schedule.getNextSchedule(taskInput);
                    String nextRun = ReportUtil.getInstance().formatDefaultTime(nextRunDate);
                    if (schedule.toString().equals("Once")) {
                        // A one-time schedule whose next run time is already past is shown as
                        // missed at that time; a future one as scheduled at that time.
                        if (nextRunDate.compareTo(new Date()) < 0
                                || (nextRunDate.compareTo(new Date()) == 0 && nextRunDate.getTime() <= new Date().getTime())) {
                            triggerDesc = "webclient.general.schedoncemissedat~" + nextRun;
                        } else {
                            triggerDesc = "webclient.general.scheduledonceat~" + nextRun;
                        }
                    } else {
                        triggerDesc = "webclient.general." + schedule + "~webclient.general.schednextruntat~" + nextRun;
                    }
                } catch (NoDataFoundException nde) {
                    nde.printStackTrace();
                }
                break;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("DiscoveryTaskSchedule");
        updateQuery.setCriteria(new Criteria(new Column("DiscoveryTaskSchedule", "SCHEDULEID"), taskInput.sched_id, QueryConstants.EQUAL, true));
        updateQuery.setUpdateColumn("TRIGGERDESCRIPTION", triggerDesc);
        DataAccess.update(updateQuery);
        return triggerDesc;
    }

    /**
     * Expects "from-to"; with no dash the ipRanges[1] access throws, and addDiscoveryFilter's
     * catch then leaves the filter and its rule flag unset. The count returned by checkIP is the
     * length passed to getDevicesList, which lists the addresses starting at fromIP.
     */
    private List getIpAddressList(String ipRange) {
        String[] ipRanges = ipRange.split("-");
        String fromIP = ipRanges[0];
        String toIP = ipRanges[1];
        CIDRCalculator cidrCalciIP = new CIDRCalculator();
        int totalDevices = cidrCalciIP.checkIP(fromIP, toIP);
        return cidrCalciIP.getDevicesList(fromIP, totalDevices);

    }

    /**
     * Applies the profile's device-remove action to a device found down: any action containing
     * "UNMANAGE" unmanages it, exactly "DELETE" deletes it, and anything else, including a null
     * action, does nothing.
     */
    public void checkRediscoveryRule4DownDevice(String ipAddress, Properties discProfileProps) {

        String action = discProfileProps.getProperty("deviceRemoveAction");
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");

        DiscoveryAPI.println("checkRediscoveryRule4DownDevice device :: " + ipAddress + " action :: " + action);
        if (action != null && action.contains("UNMANAGE")) {
            unManageTheDevice(ipAddress, topoAPI, discProfileProps);
        } else if (action != null && action.equals("DELETE")) {
            deleteTheDevice(ipAddress, topoAPI, discProfileProps);
        }
    }

    /**
     * Shorthand with no previous object and no extra properties, so the rediscovery rule treats
     * the device as not yet existing.
     */
    public boolean checkRule(OpManagerObject opmObj, Properties discProfileProps) {
        return checkRule(opmObj, discProfileProps, null, new Properties());
    }

    /**
     * Runs three checks in order: a match on the ignore filter rejects, a miss on the add filter
     * rejects, and a "SKIP" rediscovery action rejects. Each rejection is logged as NOT ADDED with
     * its reason. The three flags must be present Boolean values; a null flag fails at its cast.
     */
    public boolean checkRule(OpManagerObject opmObj, Properties discProfileProps, TopoObject oldMOObject, Properties additionalProps) {

        if ((Boolean) discProfileProps.get("ignoreRule")) {
            if (doFilter(opmObj, (List<Properties>) discProfileProps.get("ignoreFilter"), oldMOObject)) {
                logReport(opmObj, "Device addition failed due to Ignore Filter Rule", "NOT ADDED", discProfileProps);
                return false;
            }
        }
        if ((Boolean) discProfileProps.get("addRule")) {
            if (!doFilter(opmObj, (List<Properties>) discProfileProps.get("addFilter"), oldMOObject)) {
                logReport(opmObj, "Device addition failed due to Add Filter Rule", "NOT ADDED", discProfileProps);
                return false;
            }
        }
        // A true result from checkRediscoveryRule does not always leave the device unchanged: for
        // an UNMANAGE action it has already been set unmanaged.
        if ((Boolean) discProfileProps.get("rediscoveryDeviceRule")) {
            if (!checkRediscoveryRule(opmObj, discProfileProps, additionalProps)) {
                logReport(opmObj, "Device addition failed due to \"Do not add\" Rediscovery Rule", "NOT ADDED", discProfileProps);
                return false;
            }
        }
        return true;
    }

    /**
     * Tests only the ignore filter against an already stored object; true means the object matches
     * it.
     */
    public boolean checkIgnoreRule(TopoObject oldMOObject, Properties discProfileProps) {
        OpManagerObject opmObj = (OpManagerObject) oldMOObject;
        if (doFilter(opmObj, (List<Properties>) discProfileProps.get("ignoreFilter"), null)) {
            return true;
        }
        return false;
    }

    /**
     * Builds one report entry and hands it to the NetworkDiscoveryReports object that
     * startDiscovery stores under "reports". isSnmp, category and vendorName are null-checked
     * because Properties, a Hashtable, rejects null values; the other values must be non-null.
     * Entries of type "Interface" go to the interface list, all others to the device list.
     */
    private void logReportDetails(String ipAddress, String displayName, String deviceType, String actionDescription, String action, String isSnmp, Properties discProfileProps, String type, String category, String vendorName) {
        NetworkDiscoveryReports reports = (NetworkDiscoveryReports) discProfileProps.get("reports");
        Properties prp = new Properties();
        prp.setProperty("profileName", discProfileProps.getProperty("profileName"));
        prp.setProperty("displayName", displayName);
        prp.setProperty("ipAddress", ipAddress);
        prp.setProperty("deviceType", deviceType);
        prp.setProperty("action", action);
        if (isSnmp != null) {
            prp.setProperty("isSnmp", isSnmp);
        }
        prp.setProperty("actionDescription", actionDescription);
        prp.setProperty("type", type);
        if (category != null) {
            prp.setProperty("category", category);
        }
        if (vendorName != null) {
            prp.setProperty("vendorName", vendorName);
        }

        if (type.equals("Interface")) {
            reports.addIntfDetails(prp);
        } else {
            reports.addDeviceDetails(prp);
        }
    }

    /**
     * The boolean becomes "true" or "false", and the vendor id is turned into a name before the
     * entry is built.
     */
    private void logReportDetails(String ipAddress, String displayName, String deviceType, String actionDescription, String action, boolean isSnmp, Properties discProfileProps, String type, String category, long vendorID) {
        String vendorName = OIDDataUtil.getInstance().getVendorName(vendorID);
        logReportDetails(ipAddress, displayName, deviceType, actionDescription, action, isSnmp + "", discProfileProps, type, category, vendorName);
    }

    public void logReport(OpManagerObject opmObj, String actionDescription, String action, Properties discProfileProps) {
        logReportDetails(opmObj.getIpAddress(), opmObj.getDisplayName(), opmObj.getType(), actionDescription, action, opmObj.getIsSNMP(), discProfileProps, "Device", opmObj.getCategory(), opmObj.getVendorID());
    }

    /**
     * For an interface, the parent node name takes the address slot, the physical media its
     * device-type slot, and -1 is passed as vendor id.
     */
    public void logIntfReport(SnmpInterface si, String actionDescription, String action, Properties discProfileProps) {
        logReportDetails(si.getParentNode(), si.getDisplayName(), si.getPhysMedia(), actionDescription, action, true, discProfileProps, "Interface", null, -1);
    }

    /**
     * A discovered device object has no SNMP flag here, so the entry is logged without isSnmp.
     */
    public void logReport(DiscoveredDeviceObject devObj, String actionDescription, String action, Properties discProfileProps) {
        logReportDetails(devObj.ipAddress, devObj.displayName, devObj.deviceType, actionDescription, action, null, discProfileProps, "Device", devObj.category, devObj.vendorName);
    }

    /**
     * Device-add action handling: an action containing "UNMANAGE" unmanages only a device not
     * flagged as already existing and still lets it be added; "SKIP" returns false so checkRule
     * rejects the device. Example: a device marked deviceAlreadyExists with an UNMANAGE action is
     * left managed and accepted.
     */
    private boolean checkRediscoveryRule(OpManagerObject opmObj, Properties discProfileProps, Properties additionalProps) {
        String action = discProfileProps.getProperty("deviceAddAction");
        boolean deviceAlreadyExist = (Boolean) additionalProps.getOrDefault("deviceAlreadyExists", false);
        DiscoveryAPI.println("RediscoveryDeviceRule deviceName :: " + opmObj.getName() + "  action :: " + action + " deviceAlreadyExist ::  " + deviceAlreadyExist);

        if (action != null && action.contains("UNMANAGE") && !deviceAlreadyExist) {
            opmObj.setManaged(false);
            DiscoveryAPI.println("RediscoveryDeviceRule deviceName :: " + opmObj.getName() + "  Device has been set to Unmanage ");
        } else if (action != null && action.equals("SKIP")) {
            return false;
        }
        return true;
    }

    /**
     * Returns true at the first rule whose values match the device and false when none match.
     * IPRange and IPAddress rules match the address, device matches the display name, devicetype
     * the type; category rules, and rules of any other type, match the category, taken from the
     * old object when one is given. "contains" is a case-sensitive substring test, "equals" an
     * exact list membership test, and rules without values are skipped.
     */
    private boolean doFilter(OpManagerObject opmObj, List<Properties> filterPrp, TopoObject oldMO) {
        String tobeMatchedValue;
        boolean result = true;

        for (Properties prp : filterPrp) {
            String type = prp.getProperty("type");
            String condition = prp.getProperty("condition");

            List values = (List) prp.get("value");
            if (values == null) {
                continue;
            }
            String category = "";
            if (oldMO != null) {
                category = ((OpManagerObject) oldMO).getCategory();
            } else {
                category = opmObj.getCategory();
            }
            // Example: a category rule with condition equals and values [Server] matches a device
            // whose category is Server. A value list holding an empty string under "contains"
            // matches every device, since any text contains "".
            tobeMatchedValue = type.equalsIgnoreCase("IPRange") || type.equalsIgnoreCase("IPAddress")
                    ? opmObj.getIpAddress() : (type.equalsIgnoreCase("device") ? opmObj.getDisplayName()
                    : (type.equalsIgnoreCase("devicetype") ? opmObj.getType() : (type.equalsIgnoreCase("category") && (category.equalsIgnoreCase(opmObj.getCategory())) ? opmObj.getCategory() : category)));
            DiscoveryAPI.println("doFilter deviceName :: " + opmObj.getDisplayName() + "  type :: " + type + " condition:: " + condition + " values :: " + values + " tobeMatchedValue :: " + tobeMatchedValue);
            if (condition.equalsIgnoreCase("contains")) {
                Iterator itr = values.iterator();
                while (itr.hasNext()) {
                    String value = (String) itr.next();
                    if (tobeMatchedValue.contains(value)) {
                        DiscoveryAPI.println(4, "doFilter result in ScheduleDiscovery " + result);
                        return result;
                    }
                }
            } else if (condition.equalsIgnoreCase("equals")) {
                if (values.contains(tobeMatchedValue)) {
                    DiscoveryAPI.println(4, "doFilter result in ScheduleDiscovery " + result);
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * Same ignore-then-add logic as the other checkRule, for a device not yet stored: no
     * rediscovery rule is applied and nothing is logged.
     */
    public boolean checkRule(DiscoveredDeviceObject devObj, Properties discProfileProps) {

        if ((Boolean) discProfileProps.get("ignoreRule")) {
            if (doFilter(devObj, (List<Properties>) discProfileProps.get("ignoreFilter"))) {
                return false;
            }
        }
        if ((Boolean) discProfileProps.get("addRule")) {
            if (!doFilter(devObj, (List<Properties>) discProfileProps.get("addFilter"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the compared fields from the device's properties. Here "contains" lowercases both
     * sides, while "equals" stays case-sensitive, and a rule of unknown type compares against the
     * empty string. A device missing the compared field fails on the null value.
     */
    private boolean doFilter(DiscoveredDeviceObject devObj, List<Properties> filterPrp) {
        String tobeMatchedValue;
        boolean result = true;
        Properties props = devObj.getProperties();
        for (Properties prp : filterPrp) {
            String type = prp.getProperty("type");
            String condition = prp.getProperty("condition");
            List values = (List) prp.get("value");
            if (values == null) {
                continue;
            }
            String category = (String) props.get("category");
            String ipAddress = (String) props.get("ipAddress");
            String displayName = (String) props.get("displayName");
            String deviceType = (String) props.get("deviceType");

            tobeMatchedValue = type.equalsIgnoreCase("IPRange") || type.equalsIgnoreCase("IPAddress")
                    ? ipAddress : (type.equalsIgnoreCase("device") ? displayName
                    : (type.equalsIgnoreCase("devicetype") ? deviceType : (type.equalsIgnoreCase("category") ? category : "")));

            if (condition.equalsIgnoreCase("contains")) {
                Iterator itr = values.iterator();
                while (itr.hasNext()) {
                    String value = (String) itr.next();

                    if (tobeMatchedValue.toLowerCase().contains(value.toLowerCase())) {
                        DiscoveryAPI.println(4, "doFilter result in ScheduleDiscovery " + result);
                        return result;
                    }
                }
            } else if (condition.equalsIgnoreCase("equals")) {
                if (values.contains(tobeMatchedValue)) {
                    DiscoveryAPI.println(4, "doFilter result in ScheduleDiscovery " + result);
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * Looks up the node object by address, locks it through checkOut with the topology lock
     * timeout, unmanages and saves it, and logs an UNMANAGE entry. If checkOut gives null nothing
     * is changed or logged; the unlock in finally runs in every case and its errors are ignored.
     */
    private void unManageTheDevice(String ipAddress, TopoAPI topoAPI, Properties discProfileProps) {
        String moName = getMOName(ipAddress);
        ManagedObject mObj = null;
        try {
            if ((mObj = topoAPI.checkOut(moName, DBServer.topodb.getLockTimeout())) != null) {
                mObj.setManaged(false);
                topoAPI.updateObject(mObj, false, false);
                logReport((OpManagerObject) mObj, "Device UnManaged due to the Rediscovery Rule Added", "UNMANAGE", discProfileProps);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            try {
                topoAPI.unlock(mObj);
            } catch (Exception x) {
            }
        }
    }

    /**
     * Deletes the node object having this address and logs a DELETE entry. Nothing happens when no
     * id is found for the name. The interface count is reinitialized in finally, whether the
     * delete succeeded or failed.
     */
    private void deleteTheDevice(String ipAddress, TopoAPI topoAPI, Properties discProfileProps) {
        String moName = getMOName(ipAddress);
        try {
            ManagedObject mObj = null;
            DiscoveryAPI.println("deleteTheDevice ScheduleDiscoveryUtil :: " + moName);
            long moid = MODBUtil.getInstance().getMoID(moName);
            if (moid == -1 || moName == null) {

            } else {
                mObj = topoAPI.getByName(moName);
                new DeleteObject(moName, Long.toString(moid)).deleteObjects();

                //Remove the resource if the license is element based
                if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense())
                {
                    try{
                        ArrayList moidList = new ArrayList();
                        moidList.add(moid);
                        RESTApiQueryUtil.getInstance().removeResources(RESTApiQueryUtil.getInstance().getRsIdArrFromIpArr(new String[]{ipAddress}), "admin", ipAddress);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                   
                }
                // mObj holds the object read before the delete, so the report entry keeps its
                // details.
                logReport((OpManagerObject) mObj, "Device Deleted due to the Rediscovery Rule Added", "DELETE", discProfileProps);

            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            InterfaceHandlingDBUtil.reInitializeIntfCount();
        }
    }

    /**
     * Runs one discovery for a profile's run properties. The device list is built first from the
     * profile's source, then NetworkDiscovery runs with a fresh per-profile report collector, the
     * rule engine is started, reports are saved and mailed, and interface discovery may follow. An
     * audit entry is written in finally, with level 3 and a success text, or level 1 and a failure
     * text when anything threw.
     */
    public void startDiscovery(Properties discPrp) {
        if (discPrp == null) {
            return;
        }
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        // MOID -1 ties the audit entry to no single device.
        auditProps.put("MOID", -1);

        String discoveryType = discPrp.getProperty("discoveryType");
        // existingDevices is tested first, so a profile with an existing-devices row uses its
        // member list whatever its discoveryType; CSV and Active Directory types then supply their
        // own lists, and other types leave the range to NetworkDiscovery.
        if ("true".equals(discPrp.getProperty("existingDevices", "false"))) {
            discPrp.put("devicesList", getDevicesList(discPrp));
        } else if (discPrp.getProperty("discoveryType").toLowerCase().contains("csv")) {
            discPrp.put("devicesList", getCSVDevicesList(discPrp));
        } else if (discPrp.getProperty("discoveryType").toLowerCase().contains("activedirectory")) {
            discPrp.put("devicesList", getADDeviceList(discPrp));
        }
        discPrp.setProperty("returnObj", "true");
        discPrp.setProperty("logReport", "true");
        // As in addProfile the address is kept out of the log, but it is not put back into the
        // properties: it is held in emailId only for the mail steps.
        String emailId = (String) discPrp.remove("emailId");
        Properties logProps = NmsUtil.getLogReqProps(discPrp);
        DiscoveryAPI.println("ScheduleDiscoveryUtil startDiscovery prp :: " + logProps);
        try {
            NetworkDiscoveryReports reports = new NetworkDiscoveryReports(Long.valueOf(discPrp.getProperty("profileId")));
            discPrp.put("reports", reports);
            Map discoverDevices = NetworkDiscovery.getInstance().invokeNetworkDiscovery(discPrp);
           

            // Outside the Standard edition the rule engine runs on the discovered objects in a
            // separate thread, with the profile's rule ids or with null when none are set; this
            // call does not wait for it.
            if (!NmsUtil.isOPMStandardEdition && (discPrp.get("ruleIds") != null)) {
                startRuleEngineThread(discoverDevices.values(), discPrp.getProperty("ruleIds"));
            } else if (!NmsUtil.isOPMStandardEdition) {
                startRuleEngineThread(discoverDevices.values(), null);
            }
            reports.dump();
            // Mail is sent only for a non-empty address; addProfile stores an empty string when
            // none is given.
            boolean sendEmail = emailId != null && !emailId.equals("");

            if (sendEmail) {
                reports.sendDeviceMailReport(discPrp.getProperty("profileName"), emailId, discPrp.getProperty("subject"), discPrp.getProperty("message"));
            }
            String interfaceDiscovery = discPrp.getProperty("interfaceDiscovery");
            // Interface discovery runs only for ExistingDevices profiles with interfaceDiscovery
            // "true" and the global switch on. It uses the default interface filter from
            // DiscoveryUtil, not the profile's stored interface parameters, over the names of the
            // objects discovered in this run.
            if ("true".equalsIgnoreCase(interfaceDiscovery) && DiscoveryUtil.getInstance().isIntfDiscoveryEnabled
                    && "ExistingDevices".equalsIgnoreCase(discoveryType)) {
                Map intfProps = DiscoveryUtil.getInstance().getDefIntfFilterMap();
                IntfFilterObject filterObject = new IntfFilterObject((String) intfProps.get("intfTypeIds"),
                        (String) intfProps.get("intfAdminStatus"),
                        (String) intfProps.get("intfOperStatus"));
                List<String> devices = new ArrayList<>();
                for (Object obj : discoverDevices.values()) {
                    OpManagerObject opmObj = (OpManagerObject) obj;
                    devices.add(opmObj.getName());
                }
                new InterfaceDiscovery().startDiscovery(devices, discPrp, filterObject);
                reports.dumpIntfData();

                if (sendEmail) {
                    reports.sendIntfMailReport(discPrp.getProperty("profileName"), emailId, discPrp.getProperty("subject"), discPrp.getProperty("message"));
                }
            }
            String msg = NmsUtil.GetString("webclient.audit.discovery.success");
            MessageFormat formt = new MessageFormat(msg);
            String rangeDetails = discPrp.getProperty("rangeDetails");
            Object[] testArgs = {discoveryType, rangeDetails};

            // CSV runs are audited as the profile name followed by " CSV Discovery"; all others
            // fill the success pattern with the discovery type and the range details.
            if (discPrp.getProperty("discoveryType").toLowerCase().contains("csv")) {

                auditProps.put("DESCRIPTION", discPrp.getProperty("profileName") + " CSV Discovery");
            } else {
                auditProps.put("DESCRIPTION", formt.format(testArgs));
            }
            auditProps.put("LEVEL", 3);

        } catch (Exception ex) {
            ex.printStackTrace();
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.discovery.failure"));
            auditProps.put("LEVEL", 1);
        } finally {
            //By passing the Prop the below method is adding the audit record with the proper values
            AuditUtil.getInstance().auditEntry(auditProps);

        }

    }

    /**
     * For SNMP devices the new type is registered with the vendor derived from the sysOID; for
     * others a plain custom device package is created. The SNMP branch expects the object to be an
     * SnmpNode. Errors are printed only.
     */
    public void createNewDeviceType(String deviceType, ManagedObject opmObj) {
        try {
            boolean isSNMP = ((TopoObject) opmObj).getIsSNMP();
            if (isSNMP) {
                String sysOID = ((SnmpNode) opmObj).getSysOID();
                String vendorName = DBServer.filterList.getVendorNameFromOID(sysOID);
                DBServer.filterList.createNewDeviceType(deviceType, vendorName, sysOID);
            } else {
                createNewDeviceType(deviceType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty display name replaces the current one. The type is trimmed and any casing of
     * "unknown" becomes "Unknown", which never gets a package. Example: " UNKNOWN " is set as
     * "Unknown", while " NewType " is set as "NewType" and gets a device package created if none
     * exists. When a vendor id is known for the type, the category is recomputed.
     */
    public void setDeviceNameAndType(String displayName, String deviceType, OpManagerObject opmObj) {
        if (displayName != null && !displayName.equals("")) {
            opmObj.setDisplayName(displayName);
        }
        if (deviceType == null || deviceType.equals("")) {
            return;
        }
        deviceType = deviceType.trim();
        boolean isUnknownDT = deviceType.toLowerCase().equals("unknown");
        deviceType = isUnknownDT ? "Unknown" : deviceType;
        opmObj.setType(deviceType);
        if (!isUnknownDT && !DevicePackageHandler.getInstance().doesDevPackExist(deviceType)) {
            this.createNewDeviceType(deviceType, opmObj);
        }

        Long vendorID = setVendor(opmObj);
        if (vendorID != null) {
            opmObj.setCategory(CategoryFinder.getInstance().checkAndGetCategory(opmObj));
        }
    }

    /**
     * Same rules as the OpManagerObject overload, but category and vendor name are read from the
     * device package details instead of being recomputed.
     */
    public void setDeviceNameAndType(String displayName, String deviceType, DiscoveredDeviceObject deviceObj) {
        if (displayName != null && !displayName.equals("")) {
            deviceObj.displayName = displayName;
        }
        if (deviceType == null || deviceType.equals("")) {
            return;
        }
        deviceType = deviceType.trim();
        boolean isUnknownDT = deviceType.toLowerCase().equals("unknown");
        deviceType = isUnknownDT ? "Unknown" : deviceType;
        deviceObj.deviceType = deviceType;
        if (!isUnknownDT && !DevicePackageHandler.getInstance().doesDevPackExist(deviceType)) {
            if (deviceObj.isSnmp) {
                String sysOID = deviceObj.sysOID;
                String vendorName = DBServer.filterList.getVendorNameFromOID(sysOID);
                DBServer.filterList.createNewDeviceType(deviceType, vendorName, sysOID);
            } else {
                this.createNewDeviceType(deviceType);
            }
        }
        Long vendorID = MODBUtil.getInstance().getVendorID(deviceType);
        if (vendorID != null) {
            Map vendorDetails = DevicePackageHandler.getInstance().getCategoryAndVendor(deviceType);
            deviceObj.category = (String) vendorDetails.get("category");
            deviceObj.vendorName = (String) vendorDetails.get("vendor");
        }
    }

    /**
     * Returns the vendor id for the object's type and stores it on the object as the "vendorID"
     * property; null when the type has no vendor.
     */
    public Long setVendor(OpManagerObject opmObj) {
        Long vendorID = MODBUtil.getInstance().getVendorID(opmObj.getType());
        if (vendorID != null) {
            Properties p = new Properties();
            p.setProperty("vendorID", vendorID + "");
            opmObj.setProperties(p);
        }
        return vendorID;
    }

    /**
     * Adds a DevicePackage row with a default icon and a ping interval of 15 and a
     * CustomDevicePackage row that copies its DEVICETYPEID. Both go into one DataObject and one
     * DataAccess.add so the copied id links them.
     */
    private void createNewDeviceType(String deviceType) {
        try {
            DataObject devDo = new WritableDataObject();
            Row devPackRow = new Row("DevicePackage");
            devPackRow.set("DEVICETYPE", deviceType);
            devPackRow.set("ICONNAME", "default.png");
            devPackRow.set("PINGINTERVAL", new Long("15"));
            devDo.addRow(devPackRow);
            Row custRow = new Row("CustomDevicePackage");
            custRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
            devDo.addRow(custRow);
            DataAccess.add(devDo);
        } catch (DataAccessException x) {
            x.printStackTrace();
        }
    }

    /**
     * Resolves the profile's Active Directory computers to addresses. ADComputer.isOpmADDiscovery
     * is on only during the lookup, and the results are read from the static
     * Discovery.activeDirectoryDevicesList, which is replaced with an empty list in finally; both
     * are static and shared by every caller. Empty user name or password sends both as null.
     * Returns the addresses and stores their details under "adDetailsMap".
     */
    public List<String> getADDeviceList(Properties profilePrp) {

        Map<String, Map> adDevicesMap = new HashMap<String, Map>();
        ADComputer aDComputer = new ADComputer();
        ADComputer.isOpmADDiscovery = true;
        try {

            Map temp = DiscoveryUtil.getInstance().getADDomainDetails(Long.parseLong(profilePrp.getProperty("profileId")), true, profilePrp);
            JSONObject obj = new JSONObject(temp);
            DiscoveryAPI.println(1, "Invoking AD computer ");
            String userName = (String) obj.get("userName");
            String password = (String) obj.get("password");
            if (userName.isEmpty() || password.isEmpty()) {
                userName = null;
                password = null;
            }
            int count = aDComputer.getADComputers(Long.parseLong((String) obj.get("domainID")), (String) obj.get("domainName"), ((String) obj.get("domainControllerName")), userName, password);

            DiscoveryAPI.println(1, "AD computer count --> " + count);

            getDevicesFromADMap(Discovery.activeDirectoryDevicesList, adDevicesMap, count);

            DiscoveryAPI.println(1, "AD computer adDevicesMap size -->> " + adDevicesMap.size());

            profilePrp.put("adDetailsMap", adDevicesMap);

        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            Discovery.activeDirectoryDevicesList = new ArrayList();
            ADComputer.isOpmADDiscovery = false;
        }
        return new ArrayList<String>(adDevicesMap.keySet());

    }

    /**
     * Reads the first count entries of the list and resolves each dNSHostName to an address. Hosts
     * that fail to resolve are skipped silently, and two hosts with the same address keep only the
     * later one. If count exceeds the list size, the entries mapped before the error are kept.
     */
    public void getDevicesFromADMap(List activeDirectoryDevicesList, Map adDevicesMap, int count) {
        try {
            DiscoveryAPI.println(1, "AD computer Discovery.activeDirectoryDevicesList-->> " + Discovery.activeDirectoryDevicesList.size());

            for (int i = 0; i < count; i++) {
                Map tempMap = (Map) activeDirectoryDevicesList.get(i);
                Properties prop = new Properties();
                String hostName = (String) tempMap.get("dNSHostName");
                String deviceType = (String) tempMap.get("operatingSystem");
                String ipAddress = hostName;
                try {
                    InetAddress address = InetAddress.getByName(hostName.trim());
                    ipAddress = address.getHostAddress();
                    prop.put("ipAddress", ipAddress);
                    prop.put("deviceType", deviceType);
                    adDevicesMap.put(ipAddress, prop);

                } catch (Exception e) {

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses rangeDetails as a JSON array of objects with ipAddress, displayName and deviceType,
     * trims each value and keys the entry by the resolved address, so host names become addresses
     * and duplicates keep the last entry. Example: {"ipAddress":" h1
     * ","displayName":"n","deviceType":"t"} is stored under h1's address as {ipAddress: h1,
     * displayName: n, deviceType: t}. An unresolvable entry is skipped; a missing key aborts the
     * parse, and then csvDetailsMap is not set.
     */
    public List<String> getCSVDevicesList(Properties profilePrp) {
        Map<String, Map> csvMap = new HashMap<String, Map>();
        try {
            String rangeDetails = profilePrp.getProperty("rangeDetails");
            JSONArray objArr = new JSONArray(rangeDetails);
            String[] keys = {"ipAddress", "displayName", "deviceType"};
            for (int i = 0; i < objArr.length(); i++) {
                JSONObject jObj = (JSONObject) objArr.get(i);
                Map valuesMap = new HashMap(3);
                for (String key : keys) {
                    String value = ((String) jObj.get(key) + "").trim();
                    valuesMap.put(key, value);
                }
                try {
                    String ipAddress = ((String) jObj.get("ipAddress")).trim();
                    csvMap.put(InetAddress.getByName(ipAddress).getHostAddress(), valuesMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            profilePrp.put("csvDetailsMap", csvMap);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return new ArrayList<String>(csvMap.keySet());
    }

    /**
     * Collects the addresses of stored devices selected by type: "devices" by object name,
     * "category" by category, "bv" by GroupTable group name, "group" by logical group including
     * child groups. Every query excludes the WirelessAccessPoint category and the MON-AGENT agent
     * type, and the set removes duplicates. An unknown type gives an empty list; a null type
     * throws.
     */
    public List<String> getDevicesList(Properties prp) {
        Set<String> devices = new HashSet<String>();
        String type = prp.getProperty("type");
        String query = "";
        if (type.equalsIgnoreCase("devices")) {
            query = "select IPADDRESS from TopoObject too, OpManagerObject oo where too.NAME=oo.NAME and oo.CATEGORY NOT IN ('WirelessAccessPoint') and oo.AGENTTYPE NOT IN ('MON-AGENT') and oo.NAME IN(" + getCriteria(prp.getProperty("members")) + ")";
            Set devicesList = getDevices(query);
            devices.addAll(devicesList);
        } else if (type.equalsIgnoreCase("category")) {

            query = "select IPADDRESS from TopoObject too, OpManagerObject oo where too.NAME=oo.NAME and oo.CATEGORY NOT IN ('WirelessAccessPoint') and oo.AGENTTYPE NOT IN ('MON-AGENT') and oo.CATEGORY IN(" + getCriteria(prp.getProperty("members")) + ")";
            Set devicesList = getDevices(query);
            devices.addAll(devicesList);

        } else if (type.equalsIgnoreCase("bv")) {
            query = "select IPADDRESS from TopoObject too, GroupTable gt, OpManagerObject oo where too.NAME=gt.MEMBERNAME and gt.NAME IN(" + getCriteria(prp.getProperty("members")) + ") and too.NAME=oo.NAME and oo.CATEGORY NOT IN ('WirelessAccessPoint') and oo.AGENTTYPE NOT IN ('MON-AGENT')";
            Set devicesList = getDevices(query);
            devices.addAll(devicesList);

        } else if (type.equalsIgnoreCase("group") && prp.getProperty("members") != null) {
            // Each group contributes its child group ids, joined with a leading comma that is then
            // dropped. Example: groups g1 and g2 returning "3,4" and "5" give ",3,4,5" and then
            // "3,4,5". The ids go into the IN clause unquoted.
            String[] groupNames = prp.getProperty("members").split(",");
            String groupIDS = "";
            for (int i = 0; i < groupNames.length; i++) {
                String members = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(groupNames[i]);
                groupIDS = groupIDS + "," + members;
            }
            if (!groupIDS.isEmpty()) {
                groupIDS = groupIDS.substring(1);
                query = "select IPADDRESS from TopoObject too inner join ManagedObject  on ManagedObject.NAME=too.NAME inner join LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=ManagedObject.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUP.GROUPID=LOGICALGROUPTODEVICE.GROUPID INNER JOIN OpManagerObject oo ON too.NAME=oo.NAME AND oo.CATEGORY NOT IN ('WirelessAccessPoint') and oo.AGENTTYPE NOT IN ('MON-AGENT') where LOGICALGROUP.GROUPID IN (" + groupIDS + ")";
                Set devicesList = getDevices(query);
                devices.addAll(devicesList);
            }
        }
        return new ArrayList<String>(devices);
    }

    /**
     * Executes the query text as given and returns the distinct values of its first column. Only
     * the result set and statement are closed here.
     */
    private Set<String> getDevices(String query) {
        Set<String> devicesList = new HashSet<String>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                devicesList.add(rs.getString(1));
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return devicesList;
    }

    // Builds a quoted, comma separated SQL value list; embedded quotes are doubled
    private String getCriteria(String devices) {
        StringBuilder criteria = new StringBuilder("");
        String quote = "'";
        String comma = ",";
        for (String device : devices.split(",")) {
            criteria.append(quote).append(device.trim().replace("'", "''")).append(quote).append(comma);
        }
        return criteria.toString().replaceAll(",$", "");
    }

    /**
     * Starts one new thread per call and returns at once; failures inside the thread are only
     * printed.
     */
    public void startRuleEngineThread(Collection ruleEngineObjects, String ruleIds) {
        DiscoveryAPI.println("RuleEngineThread started for the devices :: " + ruleEngineObjects + "  ruleIds :: " + ruleIds);

        new Thread(new RuleEngineRunnable(ruleEngineObjects, ruleIds)).start();
    }

    /**
     * Holds the discovered objects and the comma-separated rule ids for one rule-engine pass.
     */
    class RuleEngineRunnable implements Runnable {

        final Collection ruleEngineObjects;
        final String ruleIds;

        RuleEngineRunnable(Collection ruleEngineObjects, String ruleIds) {
            this.ruleEngineObjects = ruleEngineObjects;
            this.ruleIds = ruleIds;
        }

        @Override
        public void run() {
            try {
                List ruleList = null;
                if (ruleIds != null) {
                    String[] ruleArray = ruleIds.split(",");
                    long[] ruleIDs = new long[ruleArray.length];
                    for (int i = 0; i < ruleArray.length; i++) {
                        ruleIDs[i] = Long.parseLong(ruleArray[i]);
                    }
                    ruleList = RuleAPI.getDiscoveryRuleSetsList(ruleIDs);
                } else {
                    ruleList = RuleAPI.getDiscoveryRuleSetsList(null);
                }
                List objList = new ArrayList(ruleEngineObjects.size());
                Iterator itr = ruleEngineObjects.iterator();
                while (itr.hasNext()) {
                    OpManagerObject opmObj = (OpManagerObject) itr.next();
                    objList.add(opmObj);
                }
                DiscoveryActionTopoListener.getInstance().reRunRuleEngine(objList, ruleList);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Returns the object name for a node address, or "" when the address is empty, no node
     * matches, or the lookup fails. The address is passed as a bound parameter.
     */
    private String getMOName(String ipAddress) {
        if (ipAddress == null || "".equals(ipAddress)) {
            return "";
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT mo.NAME FROM TopoObject topo, ManagedObject mo  where mo.NAME=topo.NAME and topo.ISNODE='true' and topo.IPADDRESS=?";
            ArrayList psStmtValues = new ArrayList();
            psStmtValues.add(ipAddress);
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            psStmtValTypes.add(TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            if (!rs.next()) {
                return "";
            }
            return rs.getString(1);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return "";
    }

    /**
     * Equal when schedType matches and every key of the new map has an equal value in the stored
     * map; keys only in the stored map are ignored. onceMin is compared as numbers, so "05" and 5
     * are equal. Any exception, such as a null value, counts as changed, which triggers a
     * reschedule in editProfile.
     */
    private boolean equalMaps(Map schMap, Map extSchMap) {
        try {
            if (!schMap.get("schedType").equals(extSchMap.get("schedType"))) {
                return false;
            }
            for (Object key : schMap.keySet()) {
                if ((key.toString().equals("onceMin") && Integer.parseInt(schMap.get(key).toString()) == Integer.parseInt(extSchMap.get(key).toString())) || schMap.get(key).equals(extSchMap.get(key))) {
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds one report page with its page number, rows, total record count and page count, and
     * clears the static added/updated sets first. Page defaults to 1 and rows to 100. total rounds
     * up and is at least 1. Example: 250 records with 100 rows give 2, then 3 for the remainder of
     * 50; 0 records give 1. A rows value of "0" throws and the partly filled map is returned.
     */
    public Map getNetworkDiscoveryReports(Map filters) {
        Map networkDiscoveryreports = new HashMap();
        int totalPages;
        try {
            this.clearScheduleDiscoveryResult();
            String pageNum = (String) filters.get("page");
            String rowNum = (String) filters.get("rows");
            int page = pageNum != null ? Integer.parseInt(pageNum) : 1;
            int rows = rowNum != null ? Integer.parseInt(rowNum) : 100;
            networkDiscoveryreports.put("page", page);
            List rowsData = getDiscoveryReports(filters, null);
            networkDiscoveryreports.put("rows", rowsData);
            String profileId = (String) filters.get("profileId");
            int record = getSizeOfReports(profileId, filters);
            networkDiscoveryreports.put("records", record);
            totalPages = 1;
            if (record != 0) {
                totalPages = record / rows;
                if (record % rows != 0) {
                    totalPages++;
                }
            }
            networkDiscoveryreports.put("total", totalPages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkDiscoveryreports;
    }

    /**
     * Counts device report rows that pass the same search fields as the page query.
     * actionDisplayName must match exactly, other known fields use the STARTS_WITH criteria, and
     * unknown fields are ignored. Returns 0 on error.
     */
    public int getSizeOfReports(String profileId, Map filters) {
        Connection conn = null;
        DataSet ds = null;
        int count = 0;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NetworkDiscoveryReports"));
            Criteria crit = new Criteria(new Column("NetworkDiscoveryReports", "TYPE"), "Device", QueryConstants.EQUAL);
            if (profileId != null) {
                crit = crit.and(new Criteria(new Column("NetworkDiscoveryReports", "PROFILEID"), (Object) Long.parseLong(profileId), QueryConstants.EQUAL));
            }
            Properties prop = new Properties();
            prop.setProperty("profileName", "DiscoveryProfile.PROFILENAME");
            prop.setProperty("profileType", "DiscoveryRangeDetails.DISCOVERYTYPE");
            prop.setProperty("userName", "DiscoveryProfile.USERNAME");
            prop.setProperty("deviceName", "NetworkDiscoveryReports.DEVICENAME");
            prop.setProperty("ipAddress", "NetworkDiscoveryReports.IPADDRESS");
            prop.setProperty("deviceType", "NetworkDiscoveryReports.DEVICETYPE");
            prop.setProperty("category", "NetworkDiscoveryReports.CATEGORY");
            prop.setProperty("vendorName", "NetworkDiscoveryReports.VENDORNAME");
            prop.setProperty("actionDisplayName", "NetworkDiscoveryReports.ACTION");
            prop.setProperty("time", "NetworkDiscoveryReports.TIME");
            prop.setProperty("deviceDisplayname", "NetworkDiscoveryReports.DEVICENAME");
            JSONArray searchFilters = (JSONArray) filters.get("rulesList");
            if (searchFilters != null && searchFilters.length() != 0) {
                for (int j = 0; j < searchFilters.length(); j++) {
                    JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(j)));
                    String field = (String) obj.get("field");
                    String data = (String) obj.get("data");
                    String propVal = prop.getProperty(field);
                    if (propVal != null) {
                        String[] propArr = propVal.split("\\.");
                        if (field.equals("actionDisplayName")) {
                            crit = crit.and(new Criteria(new Column(propArr[0], propArr[1]), data, QueryConstants.EQUAL, false));
                        } else {
                            crit = crit.and(new Criteria(new Column(propArr[0], propArr[1]), data, QueryConstants.STARTS_WITH, false));
                        }
                    }
                }
                // The profile join is added only when search filters are present, because only
                // then can the criteria refer to DiscoveryProfile or DiscoveryRangeDetails columns.
                sqi.addJoin(new Join("NetworkDiscoveryReports", "DiscoveryProfile", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
                sqi.addJoin(new Join("DiscoveryProfile", "DiscoveryRangeDetails", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
            }

            sqi.setCriteria(crit);
            // A null table with "*" and count() gives a COUNT(*) column, aliased so it can be read
            // back by name.
            Column selectColumn = new Column(null, "*").count();
            selectColumn.setColumnAlias("COLUMN_COUNT");
            sqi.addSelectColumn(selectColumn);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sqi, conn);
            if (ds.next()) {
                count = (Integer) ds.getValue("COLUMN_COUNT");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                ds.close();
                conn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return count;
    }

    /**
     * Marks the filters as an export, reads the chosen columns and the required columnHeaders
     * parameter from the request, and hands the report rows, wrapped in an outer array, to
     * APIUtil.generatePdfFile.
     */
    public void exportXLS(Map filters, HttpServletRequest request, HttpServletResponse response) throws Exception {
        filters.put("export", "true");

        String selectedColumns = request.getParameter("selectedColumns");
        List selColList = null;
        if (selectedColumns != null && !selectedColumns.isEmpty()) {
            selColList = Arrays.asList(selectedColumns.split(","));
        }
        String columnHeaders = request.getParameter("columnHeaders");
        List reports = getDiscoveryReports(filters, selColList);
        JSONArray objArr = (JSONArray) APIUtil.getInstance().listToJSONArray(reports);
        String columns[] = columnHeaders.split(",");
        List headerList = Arrays.asList(columns);
        JSONArray hArr = new JSONArray(headerList);
        JSONArray jsonArr = new JSONArray();
        jsonArr.put(objArr);
        APIUtil.getInstance().generatePdfFile(jsonArr, "DiscoveryReports", hArr, "DiscoveryReports", "DiscoveryReports", response);
    }

    /**
     * Builds the report page query as SQL text. Search values are not concatenated: each known
     * field adds a placeholder, and executeReportquery binds one value per filter in the same
     * order, so the two loops must stay in step. Returns an empty list on error.
     */
    public List getDiscoveryReports(Map filters, List selColList) {
        String dbType = PureServerUtils.getDatabaseName();
        List reportsList = new ArrayList();
        ResultSet rs = null;
        try {
            Properties prop = new Properties();
            prop.setProperty("profileName", "DiscoveryProfile.PROFILENAME");
            prop.setProperty("profileType", "DiscoveryRangeDetails.DISCOVERYTYPE");
            prop.setProperty("userName", "DiscoveryProfile.USERNAME");
            prop.setProperty("deviceName", "NetworkDiscoveryReports.DEVICENAME");
            prop.setProperty("ipAddress", "NetworkDiscoveryReports.IPADDRESS");
            prop.setProperty("deviceType", "NetworkDiscoveryReports.DEVICETYPE");
            prop.setProperty("category", "NetworkDiscoveryReports.CATEGORY");
            prop.setProperty("vendorName", "NetworkDiscoveryReports.VENDORNAME");
            prop.setProperty("actionDisplayName", "NetworkDiscoveryReports.ACTION");
            prop.setProperty("time", "NetworkDiscoveryReports.TIME");
            prop.setProperty("deviceDisplayname", "NetworkDiscoveryReports.DEVICENAME");
            String sortByColumn = (String) filters.get("sortByColumn");

            JSONArray searchFilters = (JSONArray) filters.get("rulesList");
            String sortByType = (String) filters.get("sortByType");
            String profileId = (String) filters.get("profileId");
            String pageNum = (String) filters.get("page");
            String rowNum = (String) filters.get("rows");
            String export = (String) filters.get("export");
            int page = pageNum != null ? Integer.parseInt(pageNum) : 1;
            int rows = rowNum != null ? Integer.parseInt(rowNum) : 100;
            String searchQuery = "";

            if (searchFilters != null && searchFilters.length() != 0) {
                for (int j = 0; j < searchFilters.length(); j++) {
                    JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(j)));
                    String field = (String) obj.get("field");
                    String data = (String) obj.get("data");
                    String propVal = prop.getProperty(field);
                    if (propVal != null) {
                          if (field.equals("actionDisplayName")) {	
                            searchQuery = searchQuery + " and " + propVal + "= ?";
                        } else {
                            searchQuery = searchQuery + " and " + propVal + " like ? ";
                        }
                    }
                }
            }
            // profileId is parsed to a long before it is concatenated, so only a number reaches
            // the SQL text.
            if (profileId != null) {
                searchQuery = searchQuery + "and NetworkDiscoveryReports.profileid =" + Long.parseLong(profileId);
            }
            String orderBy = null;
            // Sorting accepts only columns from the prop mapping and only ASC or DESC, with DESC
            // as the default; an unknown column sorts by TYPE. No request text reaches ORDER BY
            // directly.
            if (sortByColumn != null) {
                orderBy = prop.getProperty(sortByColumn);
            }
            if (sortByType == null || !(sortByType.equalsIgnoreCase("ASC") || sortByType.equalsIgnoreCase("DESC"))) {
                sortByType = "DESC";
            }
            String orderByQuery = " ORDER BY ";
            if (orderBy != null) {
                orderByQuery = orderByQuery + orderBy + " " + sortByType;
            } else {
                orderByQuery = orderByQuery + "NetworkDiscoveryReports.TYPE " + sortByType;
            }

            String query = "";
            // PostgreSQL pages with OFFSET and LIMIT; other databases number rows with ROW_NUMBER
            // and keep a BETWEEN window. Example: page 3 with 100 rows gives OFFSET 200 LIMIT 100,
            // or ROW_NUM BETWEEN 201 AND 300. Both forms find the device name through the union of
            // node objects and unapproved devices.
            if (dbType.equalsIgnoreCase("POSTGRESQL")) {
                query = "SELECT  NetworkDiscoveryReports.ID, NetworkDiscoveryReports.PROFILEID AS REPORTPROFILEID, NetworkDiscoveryReports.DEVICENAME, NetworkDiscoveryReports.DEVICETYPE, NetworkDiscoveryReports.TYPE AS REPORTSTYPE, NetworkDiscoveryReports.CATEGORY, NetworkDiscoveryReports.VENDORNAME, NetworkDiscoveryReports.ACTION, NetworkDiscoveryReports.TIME, NetworkDiscoveryReports.IPADDRESS AS REPORTIPADDRESS, NetworkDiscoveryReports.ACTIONDESCRITION, DiscoveryProfile.PROFILEID AS DiscoveryProfileID, DiscoveryProfile.PROFILENAME, DiscoveryProfile.USERNAME,DiscoveryRangeDetails.DISCOVERYTYPE, ManagedObject.NAME, ManagedObject.OWNERNAME, ManagedObject.MANAGED, ManagedObject.MOID, OPMDEVICEDETAILS.MOID AS DEVICEMOID, OPMDEVICEDETAILS.ADDED_TIME,subquery.TOPONAME"
                        + " FROM NetworkDiscoveryReports inner join DiscoveryProfile on DiscoveryProfile.PROFILEID=NetworkDiscoveryReports.PROFILEID inner join DiscoveryRangeDetails on DiscoveryProfile.PROFILEID=DiscoveryRangeDetails.PROFILEID LEFT JOIN (select distinct TopoIpS,TopoName from (Select IPADDRESS as TopoIpS,NAME as TopoName from TopoObject where ISNODE='true' union all Select  IPADDRESS as TopoIpS,NAME as TopoName from DiscoveryUnapproveddevices) as query) as subquery on NetworkDiscoveryReports.IPADDRESS = subquery.TopoIpS LEFT JOIN ManagedObject on ManagedObject.Name=subquery.TopoName LEFT JOIN OPMDEVICEDETAILS ON ManagedObject.MOID=OPMDEVICEDETAILS.MOID "
                        + " where NetworkDiscoveryReports.TYPE = 'Device'";
                query = query + searchQuery + orderByQuery + " offset " + ((page - 1) * rows) + " LIMIT " + rows;
            } else {
                query = "SELECT * FROM (SELECT NetworkDiscoveryReports.ID, NetworkDiscoveryReports.PROFILEID AS REPORTPROFILEID, NetworkDiscoveryReports.DEVICENAME, NetworkDiscoveryReports.DEVICETYPE, NetworkDiscoveryReports.TYPE AS REPORTSTYPE, NetworkDiscoveryReports.CATEGORY, NetworkDiscoveryReports.VENDORNAME, NetworkDiscoveryReports.ACTION, NetworkDiscoveryReports.TIME, NetworkDiscoveryReports.IPADDRESS AS REPORTIPADDRESS, NetworkDiscoveryReports.ACTIONDESCRITION, DiscoveryProfile.PROFILEID AS DiscoveryProfileID, DiscoveryProfile.PROFILENAME, DiscoveryProfile.USERNAME,DiscoveryRangeDetails.DISCOVERYTYPE, ManagedObject.NAME, ManagedObject.OWNERNAME, ManagedObject.MANAGED, ManagedObject.MOID, OPMDEVICEDETAILS.MOID AS DEVICEMOID, OPMDEVICEDETAILS.ADDED_TIME,subquery.TOPONAME,";
                query = query + " ROW_NUMBER() OVER (" + orderByQuery + ") AS ROW_NUM";
                query = query
                        + " FROM NetworkDiscoveryReports inner join DiscoveryProfile on DiscoveryProfile.PROFILEID=NetworkDiscoveryReports.PROFILEID " 
                        + " inner join DiscoveryRangeDetails on DiscoveryProfile.PROFILEID=DiscoveryRangeDetails.PROFILEID LEFT JOIN (select distinct TopoIpS,TopoName from (Select IPADDRESS as TopoIpS,NAME as TopoName from TopoObject where ISNODE='true' union all Select  IPADDRESS as TopoIpS,NAME as TopoName from DiscoveryUnapproveddevices) as query) as subquery on NetworkDiscoveryReports.IPADDRESS = subquery.TopoIpS LEFT JOIN ManagedObject on ManagedObject.Name=subquery.TopoName LEFT JOIN OPMDEVICEDETAILS ON ManagedObject.MOID=OPMDEVICEDETAILS.MOID "
                        + " where NetworkDiscoveryReports.TYPE = 'Device'";
                query = query + searchQuery + ") AS  ORG_QUERY WHERE ORG_QUERY.ROW_NUM BETWEEN " + ((page - 1) * rows + 1) + " AND " + (page * rows);
            }

            rs = executeReportquery(rs, query, searchFilters);
            reportsList = getReportDetails(rs);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        return reportsList;

    }

    /**
     * Takes a cached prepared statement for the query text, binds actionDisplayName exactly and
     * every other filter as "%lowercased value%", and returns the result set. The rs argument only
     * supplies the value returned when something fails.
     */
    public ResultSet executeReportquery(ResultSet rs, String query, JSONArray searchFilters) {
        PreparedStatementWrapper ps = null;
        try {

            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);

            int index = 1;
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            if (searchFilters != null && searchFilters.length() != 0) {
                for (int j = 0; j < searchFilters.length(); j++) {
                    JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(j)));
                    String field = (String) obj.get("field");
                    String data = (String) obj.get("data");
                    if (field.equals("actionDisplayName")) {
                        preparedStmt.setString(index++, data);
                    } else {
                        preparedStmt.setString(index++, "%" + data.toLowerCase() + "%");
                    }
                }
            }
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return rs;
    }

    /**
     * Maps each result row to report Properties. deviceName prefers the managed object name, then
     * the topology name, then the name stored in the report. A null column value put into the
     * Properties throws, and the rows read so far are returned.
     */
    public List getReportDetails(ResultSet rs) {
        List reportsList = new ArrayList();
        try {
            while (rs.next()) {
                Properties prop = new Properties();
                String profileID = String.valueOf(rs.getLong("REPORTPROFILEID"));
                String ipAddress = rs.getString("REPORTIPADDRESS");
                prop.put("profileId", profileID);
                prop.put("profileType", rs.getString("DISCOVERYTYPE"));
                prop.put("deviceDisplayname", rs.getString("DEVICENAME"));
                prop.put("ipAddress", ipAddress);
                prop.put("deviceType", rs.getString("DEVICETYPE"));
                prop.put("category", rs.getString("CATEGORY"));
                prop.put("vendorName", rs.getString("VENDORNAME"));
                String action = rs.getString("ACTION");
                prop.put("action", action);
                prop.put("actionDisplayName", getActionDescription(action));
                prop.put("time", ReportUtil.getInstance().formatDefaultTime(rs.getLong("TIME")));
                prop.put("profileName", rs.getString("PROFILENAME"));
                prop.put("userName", rs.getString("USERNAME"));
                String name = rs.getString("NAME");
                if (name != null) {
                    prop.put("deviceName", rs.getString("NAME"));
                } else {
                    String devicename = rs.getString("TOPONAME");
                    if (devicename != null) {
                        prop.put("deviceName", devicename);
                    } else {
                        prop.put("deviceName", rs.getString("DEVICENAME"));
                    }
                }
                String managed = rs.getString("MANAGED");
                if (managed != null) {
                    prop.put("isManaged", managed);
                }
                // Approved devices show the approval text followed by their added time, or the
                // plain approved text when the time is zero or formats as empty.
                if (action.equals("APPROVED") && !action.equals("ADD")) {
                    long time = rs.getLong("ADDED_TIME");
                    String timeStr = ReportUtil.getInstance().formatDefaultTime(time);
                    if (time == 0 || timeStr == null || timeStr.equals("")) {
                        prop.put("actionDisplayName", NmsUtil.GetString("webclient.discovery.device.approved"));
                    } else {
                        prop.put("actionDisplayName", getActionDescription(action) + " " + timeStr);
                    }
                }
                reportsList.add(prop);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportsList;
    }

    /**
     * Maps a stored action code to its localized text; any other code gives an empty string, and a
     * null code throws.
     */
    public String getActionDescription(String action) {
        String actionDescription = "";
        switch (action) {
            case "ADD":
                actionDescription = NmsUtil.GetString("webclient.newdiscovery.device.added");
                break;
            case "UN_APPROVED":
                actionDescription = NmsUtil.GetString("webclient.discovery.not.approved");
                break;
            case "UPDATE":
                actionDescription = NmsUtil.GetString("webclient.newdiscovery.device.updated");
                break;
            case "APPROVED":
                actionDescription = NmsUtil.GetString("webclient.discovery.device.approved.at");
                break;
            case "IGNORED":
                actionDescription = NmsUtil.GetString("webclient.discovery.device.ignored");
                break;
            case "NOT ADDED":
                actionDescription = NmsUtil.GetString("webclient.discovery.device.not.added");
                break;
        }

        return actionDescription;
    }

    /**
     * Returns the id of the profile with this exact name, or -1 when none is found or the query
     * fails.
     */
    public long getProfileID(String profileName){
        long profileID=-1;
        try{
        SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
        sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
        Criteria criteria = new Criteria(new Column("DiscoveryProfile", "PROFILENAME"), profileName, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject profileObj = DataAccess.get(sq);
        profileID =  (long) profileObj.getFirstValue("DiscoveryProfile", "PROFILEID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return profileID;
    }
    
    /**
     * Attaches a schedule, mail settings and rediscovery rules to an existing profile from REST
     * parameters. The profile is taken from profileID or, when that is absent, looked up by
     * profileName; both forms are accepted because getScheduleDiscoveryDO parses String.valueOf of
     * the id. Returns false when the schedule parameters are rejected or anything throws.
     */
    public boolean addDiscoveryProfileSchedule(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        try {
        String profileName;    
        Object profileID = request.getParameter("profileID");
        if(profileID == null){
            profileName = request.getParameter("profileName");
            profileID=getProfileID(profileName);
        }
        DataObject discObj = getScheduleDiscoveryDO(profileID);
        Properties reqProperties = new Properties();
        boolean reqPropswithSchedule = getScheduleDiscoveryProps(params, request, response, reqProperties);
        if (!reqPropswithSchedule) {
            return false;
        }
        // getScheduleDiscoveryProps always sets sheduleDiscovery to "true", so addSchedule creates
        // a new schedule here, updating an existing schedule row to the new id.
        addSchedule(profileID, discObj, reqProperties);
        handleSchedulediscoveryEmail(profileID, discObj, reqProperties);
        handleScheduleRediscoveryRules(profileID, discObj, reqProperties);
        DataAccess.update(discObj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Same columns as handleDiscoveryAdditionalParams, but add or update is chosen by whether the
     * row exists. Email, subject and message are overwritten even when absent, becoming null.
     */
    private void handleSchedulediscoveryEmail(Object profileId, DataObject discObj, Properties reqProperties) throws DataAccessException {
        Row additionalRow = discObj.getRow("DiscoveryAdditionalParams");
        boolean update = additionalRow != null;
        if (!update) {
            additionalRow = new Row("DiscoveryAdditionalParams");
        }
        additionalRow.set("PROFILEID", profileId);
        String appNames = reqProperties.getProperty("applicationNames");
        additionalRow.set("APPNAMES", appNames);
        reqProperties.setProperty("interfaceDiscovery", "false");
        additionalRow.set("INTFDISCOVERY", "false");
        if (!NmsUtil.isOPMStandardEdition) {
            String ruleIds = reqProperties.getProperty("ruleIds");

            additionalRow.set("RULEID", ruleIds);
        }
        String emailId = reqProperties.getProperty("emailId");
        additionalRow.set("EMAIL", emailId);
        String subject = reqProperties.getProperty("subject");
        additionalRow.set("SUBJECT", subject);
        String message = reqProperties.getProperty("message");
        additionalRow.set("MESSAGE", message);
        if (update) {
            discObj.updateRow(additionalRow);
        } else {
            discObj.addRow(additionalRow);
        }
    }
     /**
      * With rediscoveryRule "true" the device actions are written and the interface actions
      * cleared to empty strings. Otherwise any stored row is deleted straight away with
      * DataAccess.delete, before the caller's DataAccess.update runs.
      */
     private void handleScheduleRediscoveryRules(Object profileId, DataObject discObj, Properties reqProperties) throws DataAccessException {
        Row ruleRow = discObj.getRow("RediscoveryRules");
            String rediscoveryRule = reqProperties.getProperty("rediscoveryRule");
        boolean update = ruleRow != null;
        if (!update) {
            ruleRow = new Row("RediscoveryRules");
        } if("true".equals(rediscoveryRule)){ {     
            ruleRow.set("PROFILEID", profileId);
            String deviceAddAction = reqProperties.getProperty("deviceAddAction");
            ruleRow.set("DEVICEADDACTION", deviceAddAction + "");
            String deviceRemoveAction = reqProperties.getProperty("deviceRemoveAction");
            ruleRow.set("DEVICEREMOVEACTON", deviceRemoveAction + "");
            ruleRow.set("INTFADDACTION", "");
            ruleRow.set("INTFREMOVEACTION", "");
            if (!update) {
                discObj.addRow(ruleRow);
            } else {
                discObj.updateRow(ruleRow);
            }
        } }else if (ruleRow != null) {
                DataAccess.delete("RediscoveryRules", new Criteria(new Column("RediscoveryRules", "PROFILEID"), Long.parseLong(String.valueOf(profileId)), QueryConstants.EQUAL));
             } 
        
        
    }
 /**
  * Fills reqProps from the request: present optional parameters, the client host, and the user
  * found by apiKey. Empty ruleIds fall back to every enabled discovery rule. Returns false when
  * RestAPIDiscoveryHandler rejects the schedule parameters; otherwise stores the schedule map and
  * turns scheduling on.
  */
 private boolean getScheduleDiscoveryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Properties reqProps) throws Exception {
        String[] additionalParams = getInstance().getDiscoveryAdditionalParameters();
        for (String paramName : additionalParams) {
            String value = request.getParameter(paramName);
            if (value != null) {
                reqProps.put(paramName, value);
            }
        }
        String clientAddress = request.getRemoteHost();
        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        reqProps.put("clientAddress", clientAddress);
        reqProps.put("userName", userName);
        String ruleIds = reqProps.getProperty("ruleIds");
        if (ruleIds == null || ruleIds.equals("")) {
            ruleIds = getDiscoveryEnabledRules();
            reqProps.put("ruleIds", ruleIds);
        }

        Map schedMap = new HashMap();
        boolean proceed = new RestAPIDiscoveryHandler().getScheduleMap(params, request, response, schedMap);
        if (!proceed) {
            return false;
        }
        reqProps.put("schedMap", schedMap);
        reqProps.put("sheduleDiscovery", "true");
        return true;
    }
   
    /**
     * Joins the DTID of every rule template with STATUS 1 into a comma-separated list, prepending
     * each id so the list is in reverse iteration order. Example: ids 4 then 7 give ",4", then
     * ",7,4", then "7,4". Returns "" when none are enabled or the query fails.
     */
    public String getDiscoveryEnabledRules() {
        String ruleIds = "";
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DISCOVERYRULESTEMPLATE"));
            sqi.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE", "*"));
            Criteria crit = new Criteria(new Column("DISCOVERYRULESTEMPLATE", "STATUS"), 1, QueryConstants.EQUAL);
            sqi.setCriteria(crit);
            DataObject dObj = DataAccess.get(sqi);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("DISCOVERYRULESTEMPLATE");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    long ruleid = (long) r.get("DTID");
                    ruleIds = "," + ruleid + ruleIds;
                }
                if ((ruleIds != null) && !ruleIds.equalsIgnoreCase("")) {
                    ruleIds = ruleIds.substring(1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ruleIds;
    }
     /**
      * Loads only the tables the schedule API needs. The id may be a String or a number since it
      * is parsed from String.valueOf; a non-numeric id returns the empty DataObject created first.
      */
     public DataObject getScheduleDiscoveryDO(Object profileId) {
        DataObject discDO = new WritableDataObject();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
            sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
            sq.addSelectColumn(new Column("DiscoveryAdditionalParams", "*"));
            sq.addSelectColumn(new Column("RediscoveryRules", "*"));
            sq.addSelectColumn(new Column("DiscoveryTaskSchedule", "*"));
            sq.addJoin(new Join("DiscoveryProfile", "DiscoveryAdditionalParams", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("DiscoveryProfile", "DiscoveryTaskSchedule", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("DiscoveryProfile", "RediscoveryRules", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));

            Criteria criteria = new Criteria(new Column("DiscoveryProfile", "PROFILEID"), Long.parseLong(String.valueOf(profileId)), QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            discDO = DataAccess.get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return discDO;
    }

    /**
     * Lighter view for the schedule API: profile name and id plus, when scheduled, the resolved
     * trigger description, last run status and schedule details, decoded the same way as in the
     * full getDOAsProps.
     */
    public List<Properties> getDOAsProps(Object profileId, DataObject discDO) {
        List<Properties> list = new ArrayList<Properties>();
        try {
            Iterator<Row> itr = discDO.getRows("DiscoveryProfile");
            while (itr.hasNext()) {
                Row discRow = itr.next();
                Row taskRow = discDO.getRow("DiscoveryTaskSchedule", discRow);
                Properties prp = new Properties();
                prp.setProperty("profileName", (String) discRow.get("PROFILENAME"));
                prp.setProperty("profileId", String.valueOf(discRow.get("PROFILEID")));
                if (taskRow != null) {
                    String trigDesc = (String) taskRow.get("TRIGGERDESCRIPTION");
                    if (trigDesc != null && !(trigDesc.trim().equals(""))) {
                        String[] triggerDescArr = trigDesc.split("~");
                        if (triggerDescArr.length == 3) {
                            trigDesc = MessageFormat.format(NmsUtil.GetString(triggerDescArr[1]), new Object[]{NmsUtil.GetString(triggerDescArr[0]), NmsUtil.GetString(triggerDescArr[2])});
                        } else if (triggerDescArr.length == 2) {
                            trigDesc = MessageFormat.format(NmsUtil.GetString(triggerDescArr[0]), new Object[]{NmsUtil.GetString(triggerDescArr[1])});
                        } else {
                            trigDesc = NmsUtil.GetString(trigDesc);
                        }
                    }

                    String lastSchStatus = (String) taskRow.get("LASTSCHEDULESTATUS");
                    if (lastSchStatus != null && !(lastSchStatus.trim().equals(""))) {
                        String[] lastSchStatusArr = lastSchStatus.split("~");
                        if (lastSchStatusArr.length == 2) {
                            lastSchStatus = NmsUtil.GetString(lastSchStatusArr[0]) + " " + NmsUtil.GetString(lastSchStatusArr[1]);
                        }
                    }

                    prp.setProperty("triggerDescription", trigDesc);
                    prp.setProperty("lastScheduleStatus", lastSchStatus);
                    Long scheduleID = (Long) taskRow.get("SCHEDULEID");
                    Map schMap = ScheduleHandler.getInstance().getScheduledDetails(scheduleID);
                    prp.put("scheduleDetails", schMap);

                }
                list.add(prp);
            }

        } catch (Exception x) {
            x.printStackTrace();
        }
        return list;
    }
    
     /**
      * profileID must be a String here; any other type fails its cast and the empty DataObject is
      * returned.
      */
     public DataObject getDiscoveryAdditionalParams(Object profileID) {
        DataObject discDO = new WritableDataObject();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
            sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
            sq.addSelectColumn(new Column("DiscoveryAdditionalParams", "*"));
            sq.addJoin(new Join("DiscoveryProfile", "DiscoveryAdditionalParams", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("DiscoveryProfile", "PROFILEID"), (String) profileID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            discDO = DataAccess.get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return discDO;
    }
     
      /**
       * Merges a profile's schedule view with its mail settings and device rediscovery actions
       * into one Properties. Returns an empty Properties when the profile has no rows, and the
       * values gathered so far when anything throws.
       */
      public Properties getDiscoveryProfileSchedule(Object profileID) {
        Properties scheduleDiscMap = new Properties();
        try {
            DataObject discObj = getScheduleDiscoveryDO(profileID);
            List tempList = getDOAsProps(profileID, discObj);
            for (int i = 0; i < tempList.size(); i++) {
                scheduleDiscMap = (Properties) tempList.get(0);
            }
            if (scheduleDiscMap == null || scheduleDiscMap.isEmpty()) {
                        scheduleDiscMap = new Properties();
            }
            if (!discObj.isEmpty()) {
                Criteria crit = new Criteria(new Column("DiscoveryAdditionalParams", "PROFILEID"), profileID, QueryConstants.EQUAL);
                Iterator itr = discObj.getRows("DiscoveryAdditionalParams", crit);
                while (itr.hasNext()) {
                    Row gRow = (Row) itr.next();
                    if (scheduleDiscMap == null || scheduleDiscMap.isEmpty()) {
                        scheduleDiscMap = new Properties();
                    }
                    Row r1 = discObj.getFirstRow("DiscoveryAdditionalParams", gRow);
                    if (r1 != null) {
                        String emailId = (String) r1.get("EMAIL");
                        if (emailId != null) {
                            scheduleDiscMap.put("emailId", emailId);
                        }

                        String subject = (String) r1.get("SUBJECT");
                        if (subject != null) {
                            scheduleDiscMap.put("subject", subject);
                        }

                        String message = (String) r1.get("MESSAGE");
                        if (subject != null) {
                            scheduleDiscMap.put("message", message);
                        }
                    }

                }
                Criteria crit1 = new Criteria(new Column("RediscoveryRules", "PROFILEID"), profileID, QueryConstants.EQUAL);
                Iterator itr1 = discObj.getRows("RediscoveryRules", crit1);
                while (itr1.hasNext()) {
                    Row gRow = (Row) itr1.next();
                    Row r1 = discObj.getFirstRow("RediscoveryRules", gRow);
                    if (r1 != null) {
                          // Whenever a rediscovery row exists, rediscoveryDeviceRule is "true"; a
                          // null action value makes put throw, ending the merge.
                          scheduleDiscMap.put("rediscoveryDeviceRule", "true");
                          scheduleDiscMap.put("deviceAddAction",r1.get("DEVICEADDACTION"));
                          scheduleDiscMap.put("deviceRemoveAction", r1.get("DEVICEREMOVEACTON"));
                        }
                    

                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduleDiscMap;
    }
      
      /**
       * Empties both static sets; getNetworkDiscoveryReports calls this at the start of every
       * report page request.
       */
      public void clearScheduleDiscoveryResult() {
        addedDevices.clear();
        updatedDevices.clear();
    }
      /**
       * Records a device id as added or as updated; the same id may end up in both sets.
       */
      public void addToDiscoveryResult(Long moID, boolean isAdded) {
        if (isAdded) {
            addedDevices.add(moID);
        } else {
            updatedDevices.add(moID);
        }
    }

    /**
     * Number of distinct device ids recorded as added since the last clear.
     */
    public int getNewlyAddedDeviceCount() {
        return addedDevices.size();
    }

    /**
     * Number of distinct device ids recorded as updated since the last clear.
     */
    public int getUpdatedDeviceCount() {
        return updatedDevices.size();
    }
}
