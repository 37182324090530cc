/*
 * Stores, lists, times, runs and delivers scheduled reports whose data is spread over several
 * schedule tables keyed by SCHEDULEID, with a schedule found by its name. update writes a whole
 * schedule into one data object and gets its first run from getNextRunTime; enable,
 * updateScheduleTime and checkScheduleTime use the same calculation to move the stored TIME
 * forward. scheduleReportForID picks a generator by TYPEID and first records the due time in
 * runScheduleID and runTime, so getProperDateFormat names the files after it. After the switch it
 * moves the schedule on unless something during the run already set the updated flag. The
 * availability generator and the path with only module reports end in sendType; getFilelistPage
 * and saveScheduleReport serve the run folders left on disk.
 */
package com.adventnet.me.opmanager.server.ScheduleReports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.PersistLogs;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The scheduled reports: a schedule (ScheduleReports: name, status and report type) with its
 * delivery (ScheduleSettings: format, send type, mail addresses and text), its timing
 * (ScheduleTime: the next run and the frequency it follows), what it reports on (the reports of
 * ScheduleReportTypes, the objects of ScheduledMOIDs, the monitors of ScheduledPDInstances and
 * ScheduledPDIds, the period and time window of ScheduleReportTypeDetails, the chart of
 * ScheduleChartIDs) and its other settings (ScheduleProps). A run generates the schedule's report
 * files under the schedule report home, in a folder of the schedule's name and run time, mails or
 * publishes them, and moves the schedule to its next run.
 *
 * One object serves one run: it collects the folder, the files made and their total size.
 */
public class ScheduleReports {

    /** The report types (TYPEID) the scheduler generates itself. */
    public static final int DEVICE_AVAILABILITY = 1;
    /**
     * REPORTS, CUSTOM_REPORTS and ADVANCED_REPORTS share one run path, scheduleReports, and a
     * schedule stored with a null TYPEID is run as REPORTS.
     */
    public static final int REPORTS = 2;
    /**
     * The run switch has no case for AVAILABILITY or VMWARE, so a run of either type is only
     * logged as not generated.
     */
    public static final int AVAILABILITY = 3;
    public static final int PROCESS_MONITOR = 4;
    public static final int GRAPH = 5;
    public static final int INTERFACE = 6;
    public static final int AT_A_GLANCE = 7;
    public static final int RESPONSE_TIME = 8;
    public static final int INTERFACE_BANDWIDTH = 9;
    public static final int CUSTOM_GRAPHS = 10;
    public static final int VMWARE = 11;
    public static final int CUSTOM_REPORTS = 12;
    public static final int ADVANCED_REPORTS = 13;
    public static final int FORECAST = 14;

    /**
     * These are the values written to SCHEDULESTATUS. A run compares only against DISABLED, and
     * the list view shows a null status as ENABLED.
     */
    public static final String ENABLED = "Enabled";
    public static final String DISABLED = "Disabled";

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1. Entries are
     * lower-cased before they are compared with the lower-cased stored weekday lists.
     */
    private static final String[] WEEKDAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 is January. Lower-cased
     * like WEEKDAYS before comparison.
     */
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    /** The schedule properties kept in ScheduleProps, not in a table of their own. */
    private static final String[] OTHER_PROPS = {"DeviceOption", "availPeriod", "selectedCategory", "isBusinessView", "BusinessView", "isLogicalGroup", "LogicalGroup",
        "isBusinessHour", "businessRuleID", "Range", "RangeType", "RangeValue", "detailsBy", "site", "reportID", "ReportDataSource", "vtype", "customerId", "probeId",
        "moid", "pollID", "time", "dataSource", "dataType", "graphName", "Instance", "snapshot", "oid", "id", "requestid", "listCategory", "listComponent", "scheduleSelected", "description"};

    /**
     * The run's report folder. generateAvailabilityReport sets it and scheduleReports passes it to
     * sendType. It starts as "", and in that case sendType zips several files into the first
     * file's own folder.
     */
    private String dirName = "";
    /**
     * Written only through setfullFileNameforRep. scheduleReports hands it to sendType when the
     * run had only module reports, and sendType splits it on "," again.
     */
    private String fullFileNameForRep = "";
    /**
     * Only carried into sendType's delivery log line; it plays no part in choosing or attaching
     * files.
     */
    private long lengthOfReportFiles = 0L;
    /**
     * Reset to false at the start of each enabled run and set by updateScheduleTime.
     * scheduleReportForID reads it after generating, so a schedule already moved during the run is
     * not moved a second time.
     */
    private boolean updated = false;
    /**
     * Set by updateScheduleTime to whether the moved timing row is Monthly, and by
     * setupdatedmonthly.
     */
    private boolean updatedMonthly = false;
    /**
     * Taken from LAST_MODIFIED_USERID of the schedule's SCHEDULETOUSERMAPPING row when a run
     * starts. It is passed as USERID to each advanced report handed to a generator.
     */
    private Long scheduleUserID = null;
    /**
     * The schedule this object is running. getProperDateFormat uses runTime only when asked about
     * this same ID.
     */
    private Long runScheduleID = null;
    /**
     * The TIME the schedule was due, read before anything moves it. File names of the run
     * therefore carry the due time, not the next run time.
     */
    private Long runTime = null;

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    /** The files made in this run, newest first, joined with ",". */
    public String getFullfileNameforRep() {
        return fullFileNameForRep;
    }

    public void setfullFileNameforRep(String fileNames) {
        // Null is stored as "", so the getter never returns null and sendType's split always gets
        // a string.
        this.fullFileNameForRep = fileNames == null ? "" : fileNames;
    }

    public long getlengthofReportFiles() {
        return lengthOfReportFiles;
    }

    public void setlengthofReportFiles(long length) {
        this.lengthOfReportFiles = length;
    }

    /** Whether the schedule was moved to its next run after this run. */
    public void setupdated(boolean updated) {
        this.updated = updated;
    }

    /** Whether a monthly schedule was moved to its next month after this run. */
    public void setupdatedmonthly(boolean updatedMonthly) {
        this.updatedMonthly = updatedMonthly;
    }

    /** The user the schedule of this run was last changed by; null before a run. */
    public Long getScheduleUserID() {
        return scheduleUserID;
    }

    // ---- reading the stored schedules ----

    private Row getScheduleRow(String scheduleName) throws Exception {
        // Returns the first match, or null when none matches. Every public method below treats
        // null as "no such schedule".
        DataObject dObj = DataAccess.get("ScheduleReports", new Criteria(new Column("ScheduleReports", "SCHEDULENAME"), scheduleName, QueryConstants.EQUAL, false));
        return dObj.isEmpty() ? null : dObj.getFirstRow("ScheduleReports");
    }

    /**
     * For tables holding one row per schedule. Returns the first row for the ID, or null when
     * there is none.
     */
    private Row getRow(String table, Object scheduleID) throws Exception {
        DataObject dObj = DataAccess.get(table, new Criteria(new Column(table, "SCHEDULEID"), scheduleID, QueryConstants.EQUAL));
        return dObj.isEmpty() ? null : dObj.getFirstRow(table);
    }

    /**
     * Copies the rows for the ID into a list so callers can use for-each and check isEmpty(). When
     * nothing matches, the list is empty, never null.
     */
    private List<Row> getRows(String table, Object scheduleID) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        Iterator<Row> it = DataAccess.get(table, new Criteria(new Column(table, "SCHEDULEID"), scheduleID, QueryConstants.EQUAL)).getRows(table);
        while (it.hasNext()) {
            rows.add(it.next());
        }
        return rows;
    }

    /**
     * Rows with a null PROPVALUE are skipped because Properties.setProperty throws a
     * NullPointerException on a null value.
     */
    private Properties getOtherProps(Object scheduleID) throws Exception {
        Properties props = new Properties();
        for (Row row : getRows("ScheduleProps", scheduleID)) {
            if (row.get("PROPVALUE") != null) {
                props.setProperty((String) row.get("PROPNAME"), (String) row.get("PROPVALUE"));
            }
        }
        return props;
    }

    /**
     * Keeps null as null, where String.valueOf would give the text "null", so callers can still
     * tell that a column is missing.
     */
    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Whether a schedule of that name (in any letter case) exists. */
    public boolean checkForName(String scheduleName) {
        // A failed lookup is logged and reported as "not existing", so callers cannot tell an
        // error from a free name.
        try {
            return getScheduleRow(scheduleName) != null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to look up the schedule " + scheduleName, e);
            return false;
        }
    }

    /** The names of the reports of the schedule. */
    public List getReportNames(String scheduleName) {
        // A raw list of the stored REPORTNAMES values. It is empty when the schedule is unknown or
        // the read fails.
        List names = new ArrayList();
        try {
            Row row = getScheduleRow(scheduleName);
            if (row != null) {
                for (Row repRow : getRows("ScheduleReportTypes", row.get("SCHEDULEID"))) {
                    names.add(repRow.get("REPORTNAMES"));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to read the reports of " + scheduleName, e);
        }
        return names;
    }

    /** The report format of the schedule ("" when there is no such schedule). */
    public String getReportOutputType(String scheduleName) {
        try {
            Row row = getScheduleRow(scheduleName);
            Row settings = row == null ? null : getRow("ScheduleSettings", row.get("SCHEDULEID"));
            // Gives "" in three cases: no schedule, no settings row, or a null REPORTFORMAT.
            return settings == null || settings.get("REPORTFORMAT") == null ? "" : String.valueOf(settings.get("REPORTFORMAT"));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to read the format of " + scheduleName, e);
            return "";
        }
    }

    /**
     * The stored settings of the schedule in the form the edit view reads: ReportFormatType,
     * sendType ("Email" or "Publish"), mails, publishmails, mailSub, mailMsg, excludedDays,
     * reportType and scheduleType (the report type), frequency, hours, minutes, dayString,
     * months, weekdays, timePeriod, timeWindow (and TimeWin), reportRange, deviceOption,
     * availPeriod, categoryToSet, businessView, logicalGroup, BusinessRuleID, deviceNames,
     * displayNames, childNames, graphName, dataType and ScheduleName.
     */
    public Properties getAllValuesForScheduleName(String scheduleName) {
        Properties props = new Properties();
        try {
            Row row = getScheduleRow(scheduleName);
            if (row == null) {
                // An unknown name yields empty Properties, not null.
                return props;
            }
            Object id = row.get("SCHEDULEID");
            props.setProperty("ScheduleName", String.valueOf(row.get("SCHEDULENAME")));
            // The same TYPEID goes under two keys, reportType and scheduleType, for the forms that
            // read either one.
            props.setProperty("reportType", String.valueOf(row.get("TYPEID")));
            props.setProperty("scheduleType", String.valueOf(row.get("TYPEID")));
            if (row.get("DESCRIPTION") != null) {
                props.setProperty("description", String.valueOf(row.get("DESCRIPTION")));
            }
            Row settings = getRow("ScheduleSettings", id);
            if (settings != null) {
                // A null format reads back as "PDF". Any SENDTYPE other than PUBLISH, compared in
                // any letter case and including null, reads back as "Email".
                props.setProperty("ReportFormatType", str(settings.get("REPORTFORMAT")) == null ? "PDF" : str(settings.get("REPORTFORMAT")));
                props.setProperty("sendType", "PUBLISH".equalsIgnoreCase(str(settings.get("SENDTYPE"))) ? "Publish" : "Email");
                props.setProperty("mails", settings.get("EMAILIDS") == null ? "" : str(settings.get("EMAILIDS")));
                props.setProperty("publishmails", settings.get("PUBLISHIDS") == null ? "" : str(settings.get("PUBLISHIDS")));
                props.setProperty("mailSub", settings.get("MAILSUBJECT") == null ? "" : str(settings.get("MAILSUBJECT")));
                props.setProperty("mailMsg", settings.get("MAILMESSAGE") == null ? "" : str(settings.get("MAILMESSAGE")));
            }
            Row time = getRow("ScheduleTime", id);
            if (time != null) {
                // The defaults match those update writes when a value is missing: Daily, hour 0,
                // minute 0 and day of month 1.
                props.setProperty("frequency", time.get("SCHEDULEFREQUENCY") == null ? "Daily" : str(time.get("SCHEDULEFREQUENCY")));
                props.setProperty("hours", String.valueOf(time.get("HOURS") == null ? 0 : time.get("HOURS")));
                props.setProperty("minutes", String.valueOf(time.get("MINUTES") == null ? 0 : time.get("MINUTES")));
                props.setProperty("dayString", String.valueOf(time.get("DAYOFMONTH") == null ? 1 : time.get("DAYOFMONTH")));
                props.setProperty("months", time.get("MONTHS") == null ? "" : str(time.get("MONTHS")));
                props.setProperty("weekdays", time.get("WEEKDAYS") == null ? "" : str(time.get("WEEKDAYS")));
                // excludedDays is set only when stored, so a caller must allow for the key being
                // absent.
                if (time.get("EXCLUDEDDAYS") != null) {
                    props.setProperty("excludedDays", str(time.get("EXCLUDEDDAYS")));
                }
            }
            Row details = getRow("ScheduleReportTypeDetails", id);
            if (details != null) {
                if (details.get("TIMEPERIOD") != null) {
                    props.setProperty("timePeriod", str(details.get("TIMEPERIOD")));
                }
                if (details.get("TIMEWINDOW") != null) {
                    props.setProperty("timeWindow", str(details.get("TIMEWINDOW")));
                    // The time window goes under both timeWindow and TimeWin, so either form key
                    // finds it.
                    props.setProperty("TimeWin", str(details.get("TIMEWINDOW")));
                }
            }
            Properties other = getOtherProps(id);
            // Each pair maps a ScheduleProps name (left) to the form key it is read back under
            // (right). A prop that was never stored leaves its form key unset.
            String[][] names = {{"DeviceOption", "deviceOption"}, {"availPeriod", "availPeriod"}, {"selectedCategory", "categoryToSet"}, {"BusinessView", "businessView"},
                {"LogicalGroup", "logicalGroup"}, {"Range", "reportRange"}, {"graphName", "graphName"}, {"dataType", "dataType"}};
            for (String[] name : names) {
                if (other.getProperty(name[0]) != null) {
                    props.setProperty(name[1], other.getProperty(name[0]));
                }
            }
            // BusinessRuleID is given back only when isBusinessHour is exactly "true", in lower
            // case, and a rule ID is stored.
            if ("true".equals(other.getProperty("isBusinessHour")) && other.getProperty("businessRuleID") != null) {
                props.setProperty("BusinessRuleID", other.getProperty("businessRuleID"));
            }
            List<String> moNames = new ArrayList<String>();
            List<String> displayNames = new ArrayList<String>();
            MODBUtil moUtil = MODBUtil.getInstance();
            // An MO whose name no longer resolves is skipped for both lists, so deviceNames and
            // displayNames stay aligned. For example, with stored MOIDs 5 and 6 where 6 no longer
            // resolves, each list holds only the entry for 5.
            for (Row moRow : getRows("ScheduledMOIDs", id)) {
                Long moID = (Long) moRow.get("MOID");
                String name = moUtil.getMONameForId(moID);
                if (name != null) {
                    moNames.add(name);
                    displayNames.add(moUtil.getDisplayNameForID(moID));
                }
            }
            if (!moNames.isEmpty()) {
                props.setProperty("deviceNames", String.join(",", moNames));
                props.setProperty("displayNames", String.join(",", displayNames));
            }
            List<String> instances = new ArrayList<String>();
            // Instances are joined in stored order with no de-duplication; null INSTANCE values
            // come out as "null".
            for (Row instRow : getRows("ScheduledPDInstances", id)) {
                instances.add(String.valueOf(instRow.get("INSTANCE")));
            }
            if (!instances.isEmpty()) {
                props.setProperty("childNames", String.join(",", instances));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to read the schedule " + scheduleName, e);
        }
        return props;
    }

    /**
     * The schedules for the list view, each with name, description, typeId, type, status,
     * frequency, reportFormat, sendType and nextRun (the next run time in the user's language).
     */
    public List getScheduleReportList(String locale) {
        List list = new ArrayList();
        try {
            Map typeNames = ScheduleReportUtil.getInstance().getScheduleNameVsID();
            // A locale string such as "fr" becomes new Locale("fr"), and null falls back to the
            // server default. The format uses a medium date with a short time.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale == null ? Locale.getDefault() : new Locale(locale));
            SelectQuery sq = new SelectQueryImpl(new Table("ScheduleReports"));
            sq.addSelectColumn(new Column("ScheduleReports", "*"));
            // Schedules are listed by name, ascending.
            sq.addSortColumn(new SortColumn("ScheduleReports", "SCHEDULENAME", true));
            Iterator<Row> it = DataAccess.get(sq).getRows("ScheduleReports");
            while (it.hasNext()) {
                Row row = it.next();
                Object id = row.get("SCHEDULEID");
                // LinkedHashMap keeps the keys in the order they are put, so callers see name,
                // description, typeId and so on in that order.
                Map schedule = new LinkedHashMap();
                schedule.put("name", row.get("SCHEDULENAME"));
                schedule.put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
                schedule.put("typeId", String.valueOf(row.get("TYPEID")));
                // The display name is looked up by the TYPEID as a string. It is null when the map
                // has no entry for that type.
                schedule.put("type", typeNames.get(String.valueOf(row.get("TYPEID"))));
                schedule.put("status", row.get("SCHEDULESTATUS") == null ? ENABLED : row.get("SCHEDULESTATUS"));
                Row settings = getRow("ScheduleSettings", id);
                if (settings != null) {
                    schedule.put("reportFormat", settings.get("REPORTFORMAT"));
                    schedule.put("sendType", settings.get("SENDTYPE"));
                }
                Row time = getRow("ScheduleTime", id);
                if (time != null) {
                    schedule.put("frequency", time.get("SCHEDULEFREQUENCY"));
                    // nextRun is present only when TIME is stored. It is formatted with the
                    // locale-dependent format built above.
                    if (time.get("TIME") != null) {
                        schedule.put("nextRun", format.format(new Date(((Number) time.get("TIME")).longValue())));
                    }
                }
                list.add(schedule);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to list the schedules", e);
        }
        return list;
    }

    // ---- storing schedules ----

    /**
     * Stores a schedule from its properties (as the schedule forms send them): a new one, or the
     * stored one of the same name, whose settings it replaces (its status stays). The list holds
     * the devices of a device availability schedule (type 1) or the report names of a report
     * schedule (types 2, 12 and 13). With toModify and no list, the stored devices and reports
     * are kept.
     */
    public void update(Properties props, List list, boolean toModify) throws Exception {
        // The form keys read here differ from the keys getAllValuesForScheduleName writes, for
        // example scheduleName, sendtype, reportFormat and emailIDs.
        String scheduleName = props.getProperty("scheduleName");
        // The type defaults to 2 (REPORTS). A value that is not a number throws
        // NumberFormatException before anything is stored.
        int reportType = Integer.parseInt(props.getProperty("reportType", "2").trim());
        Long userID = null;
        try {
            // When no user can be found, the user columns are stored as null and the schedule is
            // still saved.
            userID = APIUtil.getInstance().getUserId();
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ScheduleReports :: No user for the schedule " + scheduleName);
        }
        Row existing = getScheduleRow(scheduleName);
        DataObject dObj = new WritableDataObject();
        Object scheduleID;
        // With toModify, no list and an existing schedule, the lists are kept. For example,
        // editing only the mail text keeps the chosen reports and devices. A new schedule never
        // keeps lists.
        boolean keepLists = toModify && list == null && existing != null;
        if (existing != null) {
            scheduleID = existing.get("SCHEDULEID");
            // Only TYPEID and DESCRIPTION of an existing row change; SCHEDULENAME and
            // SCHEDULESTATUS stay as they were.
            UpdateQuery upd = new UpdateQueryImpl("ScheduleReports");
            upd.setCriteria(new Criteria(new Column("ScheduleReports", "SCHEDULEID"), scheduleID, QueryConstants.EQUAL));
            upd.setUpdateColumn("TYPEID", Integer.valueOf(reportType));
            upd.setUpdateColumn("DESCRIPTION", props.getProperty("description"));
            DataAccess.update(upd);
            // Every child table written below is cleared first, so re-adding rows from the
            // properties cannot duplicate them. The list tables are left alone when keepLists
            // holds.
            String[] tables = keepLists ? new String[]{"ScheduleSettings", "ScheduleTime", "ScheduleReportTypeDetails", "ScheduleChartIDs", "ScheduleProps"}
                : new String[]{"ScheduleSettings", "ScheduleTime", "ScheduleReportTypeDetails", "ScheduleChartIDs", "ScheduleProps", "ScheduleReportTypes", "ScheduledMOIDs", "ScheduledPDInstances", "ScheduledPDIds"};
            for (String table : tables) {
                DataAccess.delete(new Criteria(new Column(table, "SCHEDULEID"), scheduleID, QueryConstants.EQUAL));
            }
            // The original USERID of the mapping stays; only LAST_MODIFIED_USERID becomes the
            // current user.
            UpdateQuery userUpd = new UpdateQueryImpl("SCHEDULETOUSERMAPPING");
            userUpd.setCriteria(new Criteria(new Column("SCHEDULETOUSERMAPPING", "SCHEDULEID"), scheduleID, QueryConstants.EQUAL));
            userUpd.setUpdateColumn("LAST_MODIFIED_USERID", userID);
            DataAccess.update(userUpd);
        } else {
            // A new schedule starts as ENABLED.
            Row row = new Row("ScheduleReports");
            row.set("SCHEDULENAME", scheduleName);
            row.set("DESCRIPTION", props.getProperty("description"));
            row.set("SCHEDULESTATUS", ENABLED);
            row.set("TYPEID", Integer.valueOf(reportType));
            dObj.addRow(row);
            // Every child row below takes this row's SCHEDULEID value, and all of them are written
            // with the schedule row in the single DataAccess.add at the end.
            scheduleID = row.get("SCHEDULEID");
            Row userRow = new Row("SCHEDULETOUSERMAPPING");
            userRow.set("SCHEDULEID", scheduleID);
            userRow.set("USERID", userID);
            userRow.set("LAST_MODIFIED_USERID", userID);
            dObj.addRow(userRow);
        }

        // The send type is upper-cased and then tested with startsWith. "publish" and "PUBLISHED"
        // are both stored as PUBLISH, and anything else, including a missing value, as EMAIL.
        String sendType = props.getProperty("sendtype", "EMAIL").toUpperCase();
        Row settings = new Row("ScheduleSettings");
        settings.set("SCHEDULEID", scheduleID);
        settings.set("REPORTFORMAT", props.getProperty("reportFormat", "PDF"));
        settings.set("SENDTYPE", sendType.startsWith("PUBLISH") ? "PUBLISH" : "EMAIL");
        settings.set("EMAILIDS", props.getProperty("emailIDs"));
        settings.set("PUBLISHIDS", props.getProperty("publishIds"));
        settings.set("MAILSUBJECT", props.getProperty("mailSubject", NmsUtil.GetString("webclient.admin.schedulerep.mailsub")));
        settings.set("MAILMESSAGE", props.getProperty("mailMsg"));
        dObj.addRow(settings);

        Row time = new Row("ScheduleTime");
        time.set("SCHEDULEID", scheduleID);
        String frequency = props.getProperty("scheduleFrequency", "Daily");
        time.set("SCHEDULEFREQUENCY", frequency);
        // toInt turns a missing or malformed value into its default, for example hours "ab"
        // becomes 0. A day of month that is missing or malformed becomes 1.
        time.set("HOURS", Integer.valueOf(toInt(props.getProperty("hours"), 0)));
        time.set("MINUTES", Integer.valueOf(toInt(props.getProperty("minutes"), 0)));
        time.set("WEEKDAYS", props.getProperty("dayOfTheWeek"));
        time.set("MONTHS", props.getProperty("monthOfTheYear"));
        time.set("DAYOFMONTH", Integer.valueOf(toInt(props.getProperty("dayOfTheMonth"), 1)));
        time.set("EXCLUDEDDAYS", props.getProperty("excludedDays"));
        // The next run is always computed fresh from now. For example, a Daily 10:30 schedule
        // saved at 11:00 first runs tomorrow at 10:30, and editing a schedule likewise drops its
        // old due time.
        time.set("TIME", Long.valueOf(getNextRunTime(time, System.currentTimeMillis())));
        dObj.addRow(time);

        Row details = new Row("ScheduleReportTypeDetails");
        details.set("SCHEDULEID", scheduleID);
        // The first present key among TimePeriod, availPeriod and domainRange is used; when none
        // is present the period is "Today".
        details.set("TIMEPERIOD", props.getProperty("TimePeriod", props.getProperty("availPeriod", props.getProperty("domainRange", "Today"))));
        String timeWindow = props.getProperty("TimeWindow", props.getProperty("timeWindow"));
        // A missing time window is stored as "0-24".
        details.set("TIMEWINDOW", timeWindow == null ? "0-24" : timeWindow);
        dObj.addRow(details);

        String chartType = props.getProperty("chartType");
        // A chart row is added only when the upper-cased chartType is a key of the chart map, so
        // any letter case matches and an unknown chart stores nothing.
        if (chartType != null && ScheduleReportUtil.getInstance().getChartMap().get(chartType.toUpperCase()) != null) {
            Row chart = new Row("ScheduleChartIDs");
            chart.set("SCHEDULEID", scheduleID);
            chart.set("CHARTID", ScheduleReportUtil.getInstance().getChartMap().get(chartType.toUpperCase()));
            dObj.addRow(chart);
        }
        // Only names listed in OTHER_PROPS, in exactly that letter case, are stored as
        // ScheduleProps. Any other property is dropped.
        for (String name : OTHER_PROPS) {
            String value = props.getProperty(name);
            if (value != null) {
                Row prop = new Row("ScheduleProps");
                prop.set("SCHEDULEID", scheduleID);
                prop.set("PROPNAME", name);
                prop.set("PROPVALUE", value);
                dObj.addRow(prop);
            }
        }
        // Lists are written only when they were cleared above; otherwise the stored rows stay as
        // they are.
        if (!keepLists) {
            addLists(dObj, scheduleID, reportType, props, list);
        }
        DataAccess.add(dObj);
        OpManagerLogger.printLog(1, "ScheduleReports :: Schedule " + scheduleName + " stored, type " + reportType + ", next run " + new Date(((Number) time.get("TIME")).longValue()));
    }

    /**
     * A value is trimmed before it is parsed, so " 7 " gives 7. Null, a non-number, or a value
     * outside the int range gives the default.
     */
    private static int toInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The devices, reports and monitors the schedule reports on. */
    private void addLists(DataObject dObj, Object scheduleID, int reportType, Properties props, List list) throws Exception {
        List<Object> moIDs = new ArrayList<Object>();
        List<String> instances = new ArrayList<String>();
        // Each device name is resolved to an MO ID. Names resolving to 0 or less are skipped
        // silently.
        if (reportType == DEVICE_AVAILABILITY && list != null) {
            for (Object name : list) {
                long moID = MODBUtil.getInstance().getMoID(String.valueOf(name).trim());
                if (moID > 0) {
                    moIDs.add(Long.valueOf(moID));
                }
            }
        } else if ((reportType == REPORTS || reportType == CUSTOM_REPORTS || reportType == ADVANCED_REPORTS) && list != null) {
            // Blank names are skipped, and so is any name already added to this data object. For
            // example, the list ["A", " A ", "B"] stores A and B once each.
            for (Object name : list) {
                String reportName = String.valueOf(name).trim();
                if (!reportName.equals("") && dObj.getRow("ScheduleReportTypes", new Criteria(new Column("ScheduleReportTypes", "REPORTNAMES"), reportName, QueryConstants.EQUAL)) == null) {
                    Row repRow = new Row("ScheduleReportTypes");
                    repRow.set("SCHEDULEID", scheduleID);
                    repRow.set("REPORTNAMES", reportName);
                    dObj.addRow(repRow);
                }
            }
        }
        String moID = props.getProperty("moID");
        // A single moID property is added for any report type. toInt gives 0 for a non-numeric
        // value, so the Long.valueOf below only sees a positive integer.
        if (moID != null && toInt(moID, 0) > 0) {
            moIDs.add(Long.valueOf(moID.trim()));
        }
        String graphName = props.getProperty("graphName");
        // Monitor instances are named graph plus suffix. For a GRAPH without pollID, graph
        // "Graph1" with snapshot "2" gives "Graph1-2", and with no snapshot it gives "Graph1-".
        // RESPONSE_TIME uses Instance as the suffix, INTERFACE and FORECAST use the bare graph
        // name, and CUSTOM_GRAPHS splits Instance on ",".
        if (reportType == GRAPH && props.getProperty("pollID") == null && graphName != null) {
            instances.add(graphName + "-" + props.getProperty("snapshot", ""));
        } else if (reportType == RESPONSE_TIME && graphName != null) {
            instances.add(graphName + "-" + props.getProperty("Instance", ""));
        } else if ((reportType == INTERFACE || reportType == FORECAST) && graphName != null) {
            instances.add(graphName);
        } else if (reportType == CUSTOM_GRAPHS && props.getProperty("Instance") != null) {
            instances.addAll(Arrays.asList(props.getProperty("Instance").split(",")));
        }
        // An MO ID already added is not added again, so a moID property naming a listed device is
        // stored only once.
        for (Object id : moIDs) {
            if (dObj.getRow("ScheduledMOIDs", new Criteria(new Column("ScheduledMOIDs", "MOID"), id, QueryConstants.EQUAL)) == null) {
                Row row = new Row("ScheduledMOIDs");
                row.set("SCHEDULEID", scheduleID);
                row.set("MOID", id);
                dObj.addRow(row);
            }
        }
        for (String instance : instances) {
            // Instances are trimmed and blank ones skipped, but duplicates are stored as given.
            if (!instance.trim().equals("")) {
                Row row = new Row("ScheduledPDInstances");
                row.set("SCHEDULEID", scheduleID);
                row.set("INSTANCE", instance.trim());
                dObj.addRow(row);
            }
        }
        if (props.getProperty("pollID") != null) {
            // Only positive integers are stored as poll IDs. For example, "3,x,-1,4" stores 3 and
            // 4.
            for (String pollID : props.getProperty("pollID").split(",")) {
                if (toInt(pollID, -1) > 0) {
                    Row row = new Row("ScheduledPDIds");
                    row.set("SCHEDULEID", scheduleID);
                    row.set("POLLID", Long.valueOf(pollID.trim()));
                    dObj.addRow(row);
                }
            }
        }
    }

    /** Enables the schedules; each runs next at its next time from now. */
    public void enable(String[] scheduleNames) {
        setStatus(scheduleNames, ENABLED);
    }

    public void disable(String[] scheduleNames) {
        setStatus(scheduleNames, DISABLED);
    }

    /**
     * Unknown names are skipped. A failure on one name is logged and the loop goes on with the
     * rest.
     */
    private void setStatus(String[] scheduleNames, String status) {
        for (String name : scheduleNames) {
            try {
                Row row = getScheduleRow(name);
                if (row == null) {
                    continue;
                }
                UpdateQuery upd = new UpdateQueryImpl("ScheduleReports");
                upd.setCriteria(new Criteria(new Column("ScheduleReports", "SCHEDULEID"), row.get("SCHEDULEID"), QueryConstants.EQUAL));
                upd.setUpdateColumn("SCHEDULESTATUS", status);
                DataAccess.update(upd);
                // Enabling recomputes TIME from now, so a schedule disabled past its due time does
                // not come back already overdue. Disabling leaves TIME as it is.
                if (ENABLED.equals(status)) {
                    updateScheduleTime(((Number) row.get("SCHEDULEID")).longValue());
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "ScheduleReports :: Unable to set " + name + " " + status, e);
            }
        }
    }

    /** Deletes the schedules (their settings and lists go with them). */
    public void delete(String[] scheduleNames) throws Exception {
        // Unknown names are skipped. An exception stops the loop, so the names after it are not
        // deleted.
        for (String name : scheduleNames) {
            Row row = getScheduleRow(name);
            if (row != null) {
                DataAccess.delete(new Criteria(new Column("ScheduleReports", "SCHEDULEID"), row.get("SCHEDULEID"), QueryConstants.EQUAL));
                OpManagerLogger.printLog(1, "ScheduleReports :: Schedule " + name + " deleted");
            }
        }
    }

    // ---- timing ----

    private static List<String> list(Object value) {
        // Splits on ",", trims, lower-cases and drops blank items; null gives an empty list. For
        // example, "Monday, Friday," gives [monday, friday].
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : String.valueOf(value).split(",")) {
                if (!item.trim().equals("")) {
                    items.add(item.trim().toLowerCase());
                }
            }
        }
        return items;
    }

    /**
     * The first run after the given time that the timing row allows: Daily at its hour and
     * minute (but not on excluded days), Weekly on its weekdays, Monthly on its day of its months
     * (the month's last day when it is shorter).
     */
    long getNextRunTime(Row time, long after) {
        String frequency = time.get("SCHEDULEFREQUENCY") == null ? "Daily" : String.valueOf(time.get("SCHEDULEFREQUENCY"));
        int hours = time.get("HOURS") == null ? 0 : ((Number) time.get("HOURS")).intValue();
        int minutes = time.get("MINUTES") == null ? 0 : ((Number) time.get("MINUTES")).intValue();
        List<String> weekdays = list(time.get("WEEKDAYS"));
        List<String> months = list(time.get("MONTHS"));
        List<String> excluded = list(time.get("EXCLUDEDDAYS"));
        int dayOfMonth = time.get("DAYOFMONTH") == null ? 1 : ((Number) time.get("DAYOFMONTH")).intValue();
        // The calculation runs in the default time zone. The first candidate is the day of `after`
        // at the set hour and minute, which may lie before `after`; the checks below require a
        // strictly later time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(after);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if ("Monthly".equalsIgnoreCase(frequency)) {
            // The candidate month starts on day 1, so cal.add(MONTH) never clamps. Day 31 lands in
            // a short month only on the clone, clamped to that month's last day: 31 in a 28-day
            // February gives the 28th.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // The 25 months checked reach two years ahead, enough for a list naming a single
            // month. Example: day 10 at 09:00 with no months, after March 5 at 11:00, gives March
            // 10 at 09:00; after March 15, it gives April 10.
            for (int i = 0; i < 25; i++) {
                Calendar candidate = (Calendar) cal.clone();
                candidate.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, candidate.getActualMaximum(Calendar.DAY_OF_MONTH)));
                String month = MONTHS[candidate.get(Calendar.MONTH)].toLowerCase();
                if (candidate.getTimeInMillis() > after && (months.isEmpty() || months.contains(month))) {
                    return candidate.getTimeInMillis();
                }
                cal.add(Calendar.MONTH, 1);
            }
        } else {
            // Stepping day by day over 370 days covers a whole year. A Weekly frequency checks the
            // weekdays, with an empty list meaning any day. Daily and any other frequency check
            // only the excluded days. Example: Weekly on monday, after a Tuesday noon, gives the
            // next Monday.
            for (int i = 0; i < 370; i++) {
                String day = WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
                boolean allowed = "Weekly".equalsIgnoreCase(frequency) ? (weekdays.isEmpty() || weekdays.contains(day)) : !excluded.contains(day);
                if (cal.getTimeInMillis() > after && allowed) {
                    return cal.getTimeInMillis();
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // A timing that allows no day at all runs a day later, so that it is looked at again.
        return after + 24 * 60 * 60 * 1000L;
    }

    /** Moves the schedule to its next run after now. */
    public void updateScheduleTime(long scheduleID) {
        try {
            // A schedule with no timing row is left alone, and updated stays false.
            Row time = getRow("ScheduleTime", Long.valueOf(scheduleID));
            if (time == null) {
                return;
            }
            // The next run is counted from now, not from the old TIME, so missed runs are skipped
            // rather than made up.
            long next = getNextRunTime(time, System.currentTimeMillis());
            UpdateQuery upd = new UpdateQueryImpl("ScheduleTime");
            upd.setCriteria(new Criteria(new Column("ScheduleTime", "SCHEDULEID"), Long.valueOf(scheduleID), QueryConstants.EQUAL));
            upd.setUpdateColumn("TIME", Long.valueOf(next));
            DataAccess.update(upd);
            updated = true;
            // The flags of this object are set here. scheduleReportForID reads updated to avoid a
            // second move.
            updatedMonthly = "Monthly".equalsIgnoreCase(str(time.get("SCHEDULEFREQUENCY")));
            OpManagerLogger.printLog(4, "ScheduleReports-DEBUG: schedule " + scheduleID + " next runs at " + new Date(next));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to move schedule " + scheduleID + " to its next run", e);
        }
    }

    /**
     * The daily check: schedules whose run time passed without a run (the server was down) move
     * to their next run.
     */
    public void checkScheduleTime() {
        try {
            long now = System.currentTimeMillis();
            // Only times more than five minutes before now count as missed. At 10:00, a TIME
            // before 9:55 is moved; one due at 9:58 is not.
            DataObject dObj = DataAccess.get("ScheduleTime", new Criteria(new Column("ScheduleTime", "TIME"), Long.valueOf(now - 5 * 60 * 1000L), QueryConstants.LESS_THAN));
            Iterator<Row> it = dObj.getRows("ScheduleTime");
            while (it.hasNext()) {
                Row row = it.next();
                long scheduleID = ((Number) row.get("SCHEDULEID")).longValue();
                OpManagerLogger.printLog(1, "ScheduleReports :: Schedule " + scheduleID + " missed its run at " + new Date(((Number) row.get("TIME")).longValue()) + ", moved to its next run");
                // Each missed schedule is moved through updateScheduleTime, which also sets this
                // object's updated flags.
                updateScheduleTime(scheduleID);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to check the schedule times", e);
        }
    }

    /**
     * The run time of the schedule as the folder and file names carry it, e.g. 2024_03_05-10_30:
     * the time this run was due, or now when the schedule has none.
     */
    public String getProperDateFormat(long scheduleID) {
        long time = System.currentTimeMillis();
        // runTime is used only when this object is running the same schedule and a due time was
        // read.
        if (runScheduleID != null && runScheduleID.longValue() == scheduleID && runTime != null) {
            time = runTime.longValue();
        } else {
            // Outside a run of this object the schedule's stored time is the one being run: it
            // moves on only when the run is over.
            Long due = getDueTime(scheduleID);
            if (due != null) {
                time = due.longValue();
            }
        }
        // The pattern is zero-padded, 24-hour and without seconds, so two runs due in the same
        // minute get the same name.
        return new SimpleDateFormat("yyyy_MM_dd-HH_mm").format(new Date(time));
    }

    /**
     * Gives null for a missing row, a missing TIME, or a read error, which is logged at level 2.
     */
    private Long getDueTime(long scheduleID) {
        try {
            Row row = getRow("ScheduleTime", Long.valueOf(scheduleID));
            if (row != null && row.get("TIME") != null) {
                return Long.valueOf(((Number) row.get("TIME")).longValue());
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ScheduleReports :: Unable to read the time of schedule " + scheduleID, e);
        }
        return null;
    }

    // ---- running a schedule ----

    /**
     * Runs the schedule: generates its reports (the report types this server has a generator
     * for), delivers them, and moves the schedule to its next run. A disabled schedule is only
     * moved on.
     */
    public void scheduleReportForID(Long scheduleID) {
        try {
            DataObject dObj = DataAccess.get("ScheduleReports", new Criteria(new Column("ScheduleReports", "SCHEDULEID"), scheduleID, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                OpManagerLogger.printLog(1, "ScheduleReports :: No schedule " + scheduleID);
                return;
            }
            Row row = dObj.getFirstRow("ScheduleReports");
            String scheduleName = String.valueOf(row.get("SCHEDULENAME"));
            // The run keeps the time it was due for its folder and file names.
            runScheduleID = scheduleID;
            runTime = getDueTime(scheduleID.longValue());
            // A disabled schedule is moved on without generating, so its TIME does not stay in the
            // past.
            if (DISABLED.equals(row.get("SCHEDULESTATUS"))) {
                OpManagerLogger.printLog(4, "ScheduleReports-DEBUG: schedule " + scheduleName + " is disabled");
                updateScheduleTime(scheduleID.longValue());
                return;
            }
            Row userRow = getRow("SCHEDULETOUSERMAPPING", scheduleID);
            if (userRow != null) {
                scheduleUserID = (Long) userRow.get("LAST_MODIFIED_USERID");
            }
            // Cleared so the check after the switch sees only moves made during this run.
            updated = false;
            // A null TYPEID runs as REPORTS.
            int type = row.get("TYPEID") == null ? REPORTS : ((Number) row.get("TYPEID")).intValue();
            String id = String.valueOf(scheduleID);
            ScheduleReportUtil util = ScheduleReportUtil.getInstance();
            OpManagerLogger.printLog(1, "ScheduleReports :: Running schedule " + scheduleName + " of type " + type);
            // Types with no case here, AVAILABILITY, VMWARE or any other value, are only logged in
            // the report log and the server log.
            switch (type) {
                case DEVICE_AVAILABILITY:
                    generateAvailabilityReport(scheduleID, scheduleName);
                    break;
                case PROCESS_MONITOR:
                    util.generateProcessMonReports(id);
                    break;
                case GRAPH:
                case RESPONSE_TIME:
                case FORECAST:
                    util.generateMonitorsGraph(id, type);
                    break;
                case INTERFACE:
                case AT_A_GLANCE:
                case INTERFACE_BANDWIDTH:
                    util.generateIntfReport(id, type);
                    break;
                case CUSTOM_GRAPHS:
                    util.generateCustomReportPDF(id);
                    break;
                case REPORTS:
                case CUSTOM_REPORTS:
                case ADVANCED_REPORTS:
                    scheduleReports(scheduleID, scheduleName, row);
                    break;
                default:
                    new PersistLogs().addReportLog(scheduleID, "Reports of type " + type + " are not generated on a schedule by this server");
                    OpManagerLogger.printLog(1, "ScheduleReports :: Schedule " + scheduleName + ": reports of type " + type + " are not generated on a schedule");
            }
            // When nothing during the run moved the schedule, it is moved here. Together with the
            // catch, every run that reaches this point or fails ends with the schedule moved.
            if (!updated) {
                updateScheduleTime(scheduleID.longValue());
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ScheduleReports :: Schedule " + scheduleID + " failed", e);
            // A failed run is still moved on, so the schedule does not stay due.
            updateScheduleTime(scheduleID.longValue());
        }
    }

    /**
     * Hands the advanced reports of the schedule to their generators: the reports of the
     * Applications Manager module straight away, the on demand reports to the on demand queue,
     * the others to the export queue, or with on demand reports to the on demand queue too, so
     * that one generator delivers the run. Reports that are no advanced reports are logged as not
     * generated.
     */
    private void scheduleReports(Long scheduleID, String scheduleName, Row scheduleRow) throws Exception {
        Row settings = getRow("ScheduleSettings", scheduleID);
        // The format is upper-cased. "xlsmerge" gives a merged spreadsheet, any other format
        // starting with XLS gives a spreadsheet export, and everything else, for example "CSV" or
        // a missing format, gives PDF.
        String format = settings == null || settings.get("REPORTFORMAT") == null ? "PDF" : String.valueOf(settings.get("REPORTFORMAT")).toUpperCase();
        boolean xlsMerge = format.startsWith("XLSMERGE");
        String viewAs = format.startsWith("XLS") ? ReportLazyLoadingTask.EXPORT_XLS : ReportLazyLoadingTask.EXPORT_PDF;
        CustomReportUtil customUtil = CustomReportUtil.getInstance();
        List<Map> lazyReports = new ArrayList<Map>();
        List<String> onDemandReports = new ArrayList<String>();
        List<Map> onDemandProps = new ArrayList<Map>();
        // One workbook is shared by every report of the run, and only in merge mode; otherwise it
        // is null.
        XSSFWorkbook workbook = xlsMerge ? new XSSFWorkbook() : null;
        boolean apmPresent = false;
        for (Row repRow : getRows("ScheduleReportTypes", scheduleID)) {
            String reportName = String.valueOf(repRow.get("REPORTNAMES"));
            DataObject details = customUtil.getCustomReportDetails(reportName);
            Row definition = details.isEmpty() ? null : details.getRow("ReportDefinition");
            // A report is skipped and logged when its definition is missing, advReportType is
            // unset, or the TYPE differs from advReportType.
            if (definition == null || CustomReportUtil.advReportType == null || !CustomReportUtil.advReportType.equals(Long.valueOf(String.valueOf(definition.get("TYPE"))))) {
                new PersistLogs().addReportLog(scheduleID, "Report " + reportName + " is not generated on a schedule by this server");
                continue;
            }
            CustomReportParams cusParams = new CustomReportParams();
            customUtil.getcustomReportParams(cusParams, details);
            // Each map is the unit the queues consume. This object travels with it under
            // ScheduleObject, and the user under USERID.
            Map props = new HashMap();
            props.put("REPORTFORMAT", viewAs);
            props.put("REPORTNAMES", reportName);
            props.put("SCHEDULENAME", scheduleName);
            props.put("DESCRIPTION", definition.get("DESCRIPTION") == null ? "" : definition.get("DESCRIPTION"));
            props.put("USERID", scheduleUserID);
            props.put("scheduleId", scheduleID);
            props.put("reportId", String.valueOf(definition.get("ID")));
            props.put("ScheduleObject", this);
            // moduleId is compared by its string form. These reports are generated at once with
            // the shared workbook and set apmPresent.
            if ("7".equals(String.valueOf(cusParams.advancedReportsData.get("moduleId")))) {
                apmPresent = true;
                customUtil.scheduleAdvancedReport(scheduleID.longValue(), props, workbook);
            } else if (OnDemandReportUtil.getInstance().isOnDemandRequest(cusParams)) {
                onDemandReports.add(reportName);
                onDemandProps.add(props);
            } else {
                lazyReports.add(props);
            }
        }
        // When any report is on demand, the export reports join the on-demand lists. For example,
        // A on demand with B and C for export gives one on-demand run of A, B and C, and nothing
        // goes to the export queue.
        if (!onDemandReports.isEmpty()) {
            for (Map props : lazyReports) {
                onDemandReports.add(String.valueOf(props.get("REPORTNAMES")));
                onDemandProps.add(props);
            }
            OnDemandReportUtil odUtil = OnDemandReportUtil.getInstance();
            // The cache entry, holding all report names, the workbook, this object, the format and
            // the module flag, is added before any report is queued.
            odUtil.addIntoScheduleReportCache(scheduleID.longValue(), onDemandReports, workbook, this, viewAs, apmPresent);
            for (Map props : onDemandProps) {
                odUtil.addReportToQueueForSchedule(props);
            }
        } else if (!lazyReports.isEmpty()) {
            // Otherwise one export task takes every remaining report; the workbook is attached
            // only in merge mode.
            ReportLazyLoadingTask rllo = new ReportLazyLoadingTask(scheduleID.longValue(), viewAs, true);
            rllo.schReport = this;
            if (workbook != null) {
                rllo.setWbForXlsMerge(workbook);
            }
            for (Map props : lazyReports) {
                rllo.addReportToExport(props);
            }
            ReportLazyLoading.getInstance().addToLazyQueue(rllo);
        } else if (apmPresent) {
            sendType(scheduleID.longValue(), getDirName(), getFullfileNameforRep(), getlengthofReportFiles());
        }
        // lazyReports is not emptied when its reports move to the on-demand lists, so this logs
        // whenever both kinds appeared in the run.
        if (!onDemandReports.isEmpty() && !lazyReports.isEmpty()) {
            // Only one generator delivers a schedule's run, so the on demand queue makes the others too.
            OpManagerLogger.printLog(1, "ScheduleReports :: Schedule " + scheduleName + ": " + lazyReports.size() + " reports made by the on demand queue with this run's on demand reports");
        }
    }

    /**
     * The device availability report (type 1): per device of the schedule the share of each
     * availability state in the schedule's period, in one PDF or spreadsheet (XLS formats) in the
     * run's folder, which is then delivered.
     */
    private void generateAvailabilityReport(Long scheduleID, String scheduleName) throws Exception {
        Row settings = getRow("ScheduleSettings", scheduleID);
        Row details = getRow("ScheduleReportTypeDetails", scheduleID);
        AvailRepGenerator generator = AvailRepGenerator.getInstance();
        // The period comes from TIMEPERIOD, converted by getAvailPeriodFromIntfPeriod; without a
        // details row, null is passed.
        TimeObject tObj = generator.getTimeQuery(generator.getAvailPeriodFromIntfPeriod(details == null ? null : str(details.get("TIMEPERIOD"))), null, null);
        String device = NmsUtil.GetString("webclient.reports.tags.DeviceName");
        // The device label heads the columns and is also the key of the device's display name in
        // each result map, so every row is keyed by the header labels.
        List<String> headers = new ArrayList<String>(Arrays.asList(device, AvailabilityReportConstants.UP_KEY, AvailabilityReportConstants.DOWN_KEY,
            AvailabilityReportConstants.PARENT_DOWN_KEY, AvailabilityReportConstants.DEPENDENT_UNAVAILABLE_KEY, AvailabilityReportConstants.ON_HOLD_KEY,
            AvailabilityReportConstants.ON_MAINTENANCE_KEY, AvailabilityReportConstants.NOT_MONITORED_KEY));
        List<Map> result = new ArrayList<Map>();
        for (Row mo : getRows("ScheduledMOIDs", scheduleID)) {
            Long moID = Long.valueOf(((Number) mo.get("MOID")).longValue());
            // The generator's map is copied before the device name is added, so that map itself is
            // not changed.
            Map row = new HashMap(generator.getAvailData(moID, tObj));
            row.put(device, MODBUtil.getInstance().getDisplayNameForID(moID));
            result.add(row);
        }
        Map data = new HashMap();
        data.put("headers", headers);
        data.put("result", result);
        String title = NmsUtil.GetString("webclient.availreport.chartlabel.availability") + " - " + tObj.subTitle;
        // Spreadsheet output is chosen when the format starts with XLS in any letter case; a
        // missing settings row or format gives PDF.
        boolean xls = settings != null && settings.get("REPORTFORMAT") != null && String.valueOf(settings.get("REPORTFORMAT")).toUpperCase().startsWith("XLS");
        String dirName = ScheduleReportUtil.getInstance().createReportDir(String.valueOf(scheduleID), scheduleName);
        // The name is Availability_ plus the run time in the getProperDateFormat pattern, ending
        // in .xlsx or .pdf.
        String fileName = dirName + File.separator + "Availability_" + getProperDateFormat(scheduleID.longValue()) + (xls ? ".xlsx" : ".pdf");
        if (xls) {
            new XLUtil().createXlsForAdvReport(data, title, fileName, scheduleName, title);
        } else {
            new PDFUtil().createPdfForAdvReports(data, scheduleName, title, fileName);
        }
        setDirName(dirName);
        // The single file is delivered with its size on disk.
        sendType(scheduleID.longValue(), dirName, fileName, new File(fileName).length());
    }

    // ---- delivering ----

    /**
     * Delivers the files of a run (joined with ","): mailed as attachment (several files in one
     * zip file of the report folder) or, for a publishing schedule, the addresses they can be
     * downloaded from. The run is logged.
     */
    public void sendType(long scheduleID, String dirName, String fileNames, long length) {
        try {
            List<File> files = new ArrayList<File>();
            if (fileNames != null) {
                // Names are trimmed, and blanks, missing files and repeats are dropped. For
                // example, "a.pdf,,a.pdf,gone.pdf" gives only a.pdf when gone.pdf does not exist.
                for (String name : fileNames.split(",")) {
                    if (!name.trim().equals("") && new File(name.trim()).exists() && !files.contains(new File(name.trim()))) {
                        files.add(new File(name.trim()));
                    }
                }
            }
            Row row = DataAccess.get("ScheduleReports", new Criteria(new Column("ScheduleReports", "SCHEDULEID"), Long.valueOf(scheduleID), QueryConstants.EQUAL)).getRow("ScheduleReports");
            // The ID stands in for the name in the logs when the schedule row is gone.
            String scheduleName = row == null ? String.valueOf(scheduleID) : String.valueOf(row.get("SCHEDULENAME"));
            // With no existing file, the empty run is logged and nothing is sent.
            if (files.isEmpty()) {
                new PersistLogs().addReportLog(Long.valueOf(scheduleID), "No report was generated");
                OpManagerLogger.printLog(1, "ScheduleReports :: Schedule " + scheduleName + " made no report file");
                return;
            }
            Row settings = getRow("ScheduleSettings", Long.valueOf(scheduleID));
            // Compared exactly against PUBLISH, the upper-case value update writes.
            boolean publish = settings != null && "PUBLISH".equals(settings.get("SENDTYPE"));
            // The address column follows the send type: PUBLISHIDS when publishing, EMAILIDS
            // otherwise.
            String ids = settings == null ? null : str(settings.get(publish ? "PUBLISHIDS" : "EMAILIDS"));
            // Generated files with no address to go to are logged and kept on disk.
            if (ids == null || ids.trim().equals("")) {
                new PersistLogs().addReportLog(Long.valueOf(scheduleID), "Report generated, no mail address to send it to");
                return;
            }
            String[] toIds = ids.split(",");
            for (int i = 0; i < toIds.length; i++) {
                toIds[i] = toIds[i].trim();
            }
            String subject = settings.get("MAILSUBJECT") == null ? NmsUtil.GetString("webclient.admin.schedulerep.mailsub") : str(settings.get("MAILSUBJECT"));
            String message = settings.get("MAILMESSAGE") == null ? "" : str(settings.get("MAILMESSAGE"));
            if (publish) {
                StringBuilder links = new StringBuilder(message);
                // Each link is the server's protocol, canonical host name and web port, the
                // download path, and the URL-encoded schedule name, followed by a fileName
                // parameter.
                String base = NmsUtil.getProtocolName() + "://" + InetAddress.getLocalHost().getCanonicalHostName() + ":" + NmsUtil.getWebServerPort() + "/api/json/reports/downloadScheduleReport?scheduleName=" + URLEncoder.encode(scheduleName, "UTF-8") + "&fileName=";
                String home = new File(ReportConstants.SCHEDULE_REPORT_HOME).getCanonicalPath();
                for (File file : files) {
                    // The file parameter is the file's canonical path with the home prefix
                    // removed, separators turned to "/", and "OPMReports" in front; the whole
                    // value is then URL-encoded.
                    String relative = "OPMReports" + file.getCanonicalPath().substring(home.length()).replace(File.separatorChar, '/');
                    links.append("\n").append(base).append(URLEncoder.encode(relative, "UTF-8"));
                }
                // The published mail carries the message followed by one link per line, with no
                // attachment.
                OpManagerUtil.getInstance().sendMail(links.toString(), null, null, null, subject, toIds, null, null);
            } else {
                // A single file is attached as it is. Several files are zipped into dirName, or
                // into the first file's folder when dirName is empty.
                File attachment = files.get(0);
                if (files.size() > 1) {
                    attachment = zip(files, new File(dirName == null || dirName.equals("") ? files.get(0).getParent() : dirName));
                }
                OpManagerUtil.getInstance().sendMail(message, null, null, null, subject, toIds, null, attachment.getAbsolutePath());
            }
            // The log line carries the addresses, the file count and the length passed in.
            new PersistLogs().addReportLog(Long.valueOf(scheduleID), (publish ? "Report published to " : "Report mailed to ") + ids + " (" + files.size() + " files, " + length + " bytes)");
        } catch (Exception e) {
            // A delivery error is logged and not rethrown, so the caller's run goes on to move the
            // schedule.
            new PersistLogs().addReportLog(Long.valueOf(scheduleID), "Report could not be delivered: " + e.getMessage());
            OpManagerLogger.printErr(1, "ScheduleReports :: Unable to deliver the reports of schedule " + scheduleID, e);
        }
    }

    /** The files in one zip file named after their folder, in that folder. */
    private File zip(List<File> files, File dir) throws Exception {
        // The zip is named after its folder, so folder X gives X/X.zip. Entries are stored flat
        // under their file names and copied in 8 KB blocks.
        File zipFile = new File(dir, dir.getName() + ".zip");
        byte[] buf = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) != -1;) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        return zipFile;
    }

    // ---- the generated reports ----

    /**
     * The runs of the schedule that left reports, newest first: per run folder its "name",
     * "time" (last change) and "files", each file with "name", "size" and "path" (the path the
     * download takes, OPMReports/folder/file).
     */
    public Vector getFilelistPage(String scheduleName) {
        Vector runs = new Vector();
        File home = new File(ReportConstants.SCHEDULE_REPORT_HOME);
        // listFiles gives null when the home folder is missing or cannot be read; the result is
        // then empty.
        File[] dirs = home.listFiles();
        if (dirs == null) {
            return runs;
        }
        List<File> folders = new ArrayList<File>();
        for (File dir : dirs) {
            String name = dir.getName();
            // The folder name is cut at its second-to-last "-", which leaves the schedule name
            // before the date and time parts. For example, "a-b-D-T" yields "a-b", and names with
            // fewer than two dashes never match. The name is compared in any letter case.
            int dash = name.lastIndexOf('-');
            dash = dash > 0 ? name.lastIndexOf('-', dash - 1) : -1;
            if (dir.isDirectory() && dash > 0 && name.substring(0, dash).equalsIgnoreCase(scheduleName)) {
                folders.add(dir);
            }
        }
        // Newest run first, by the folder's last change.
        folders.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File dir : folders) {
            List<Map> files = new ArrayList<Map>();
            File[] reports = dir.listFiles();
            if (reports != null) {
                // Files are sorted by path within the folder. Only names ending in lower-case .pdf
                // or .xlsx are listed, so the zip files of a run do not appear.
                Arrays.sort(reports);
                for (File report : reports) {
                    if (report.isFile() && (report.getName().endsWith(".pdf") || report.getName().endsWith(".xlsx"))) {
                        Map file = new LinkedHashMap();
                        file.put("name", report.getName());
                        file.put("size", Long.valueOf(report.length()));
                        file.put("path", "OPMReports/" + dir.getName() + "/" + report.getName());
                        files.add(file);
                    }
                }
            }
            // Folders with no listed file are left out.
            if (!files.isEmpty()) {
                Map run = new LinkedHashMap();
                run.put("name", dir.getName());
                run.put("time", Long.valueOf(dir.lastModified()));
                run.put("files", files);
                runs.add(run);
            }
        }
        return runs;
    }

    /** Sends a generated report file as a download of that name and content type. */
    public void saveScheduleReport(String filePath, String fileName, HttpServletRequest request, HttpServletResponse response, String contentType) throws Exception {
        File file = new File(filePath);
        // A path that is not a regular file gets a 404, and nothing else is written.
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(contentType);
        // Double quotes are removed from the name so it cannot end the quoted filename parameter
        // early.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
        response.setContentLengthLong(file.length());
        byte[] buf = new byte[8192];
        // Both streams are closed after the copy, the response stream included, in 8 KB blocks.
        try (InputStream in = new FileInputStream(file); OutputStream out = response.getOutputStream()) {
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
        }
    }
}
