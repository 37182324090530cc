/*
 * Builds availability report data. Report periods become TimeObjects through calendar arithmetic
 * and AvailabilityQueryGenerator. The queries that generator builds run through runQuery, which
 * returns rows as maps keyed by lower-case column labels. The results are shaped into state
 * percentages, per-period availability, state history lists and per-time-unit maps; getDataMap
 * pre-fills the last of these with default values. Chart and export methods pass those results on
 * to ChartGenerator, AvailabilityStatistics, XLUtil and PDFUtil. The only shared mutable state is
 * the single instance that getInstance creates on first use.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The availability reports: the time object of a report period, the availability of elements
 * and groups from the hourly and daily availability archives, their state history, and the
 * availability charts and exports.
 */
public class AvailRepGenerator implements AvailabilityReportConstants
{
    /**
     * Created lazily by getInstance and then shared by every caller; it holds no report state of
     * its own.
     */
    private static AvailRepGenerator generator = null;

    /**
     * The state of each column of the availability percent query: its name in the query over
     * several tables, its name in the query over one table.
     */
    private static final String[][] PERCENT_COLUMNS = {
        {"uppercent", "uptime", UP_KEY}, {"downpercent", "down", DOWN_KEY}, {"parentdownpercent", "parentdown", PARENT_DOWN_KEY},
        {"depdownpercent", "depdown", DEPENDENT_UNAVAILABLE_KEY}, {"onholdpercent", "onhold", ON_HOLD_KEY},
        {"onmainpercent", "onmain", ON_MAINTENANCE_KEY}, {"notmonpercent", "notmon", NOT_MONITORED_KEY}};

    /** The periods whose availability getAvailPercent gives. */
    private static final String[] PERCENT_PERIODS = {TODAY, YESTERDAY, LAST_7_DAYS, LAST_30_DAYS};

    private AvailRepGenerator()
    {
    }

    /**
     * Synchronized, so two threads asking at the same time for the first instance cannot each
     * create one.
     */
    public static synchronized AvailRepGenerator getInstance()
    {
        if (generator == null)
        {
            generator = new AvailRepGenerator();
        }
        return generator;
    }

    // ---------------------------------------------------------------------------------------
    // Time objects
    // ---------------------------------------------------------------------------------------

    /**
     * Now.
     */
    public Timestamp getCurrentDay()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * The availability period of a report time period ("Today" gives TODAY); TODAY for an unknown
     * one.
     */
    public String getAvailPeriodFromIntfPeriod(String period)
    {
        // A null period returns TODAY at once, without searching the name table.
        if (period == null)
        {
            return TODAY;
        }
        // Pairs of report period names and availability periods, matched ignoring case. Both
        // "twfourhours" and "last24hours" give LAST_24_HOURS, and "today" matches "Today" and
        // gives TODAY.
        String[][] periods = {{"onehour", LAST_1_HOUR}, {"twohours", LAST_2_HOURS}, {"fourhours", LAST_4_HOURS},
            {"sixhours", LAST_6_HOURS}, {"twelvehours", LAST_12_HOURS}, {"twfourhours", LAST_24_HOURS},
            {"last24hours", LAST_24_HOURS}, {"Today", TODAY}, {"Yesterday", YESTERDAY}, {"Last_7_Days", LAST_7_DAYS},
            {"Last_30_Days", LAST_30_DAYS}, {"thisweek", THIS_WEEK}, {"lastweek", LAST_WEEK}, {"thismonth", THIS_MONTH},
            {"Last_Month", LAST_MONTH}, {"Last_60_Days", LAST_60_DAYS}, {"custom", CUSTOM_PERIOD}};
        for (String[] p : periods)
        {
            if (p[0].equalsIgnoreCase(period))
            {
                return p[1];
            }
        }
        // A name not in the table is kept when it already is one of PERIOD_LIST, so an
        // availability period passed in again comes back unchanged. Anything else, such as "foo",
        // gives TODAY.
        return Arrays.asList(PERIOD_LIST).contains(period) ? period : TODAY;
    }

    /**
     * The time object of the availability period (LAST_24_HOURS, TODAY, ...); CUSTOM_PERIOD takes
     * the range of the custom time object. Grouping, tables and labels follow the length of the
     * range.
     */
    public static TimeObject getTimeObject(String period, TimeObject customObj)
    {
        // The clock is read once, so every relative start and the default end use the same
        // instant.
        long now = System.currentTimeMillis();
        long start;
        long end = now;
        String label = null;
        // The custom range is used only when both of its times are set. A CUSTOM_PERIOD without
        // them drops into the calendar branch below and, whichever way it is handled there, ends
        // with the range of today from midnight to now.
        if (CUSTOM_PERIOD.equals(period) && customObj != null && customObj.startTime != null && customObj.endTime != null)
        {
            start = customObj.startTime.getTime();
            end = customObj.endTime.getTime();
        }
        else
        {
            // Accepted periods are those of PERIOD_LIST plus the four hour periods and
            // LAST_60_DAYS; null or anything else is replaced by TODAY before the range is worked
            // out.
            if (period == null || !Arrays.asList(PERIOD_LIST).contains(period) && !Arrays.asList(new String[]{LAST_1_HOUR, LAST_2_HOURS, LAST_4_HOURS, LAST_6_HOURS, LAST_60_DAYS}).contains(period))
            {
                period = TODAY;
            }
            // The calendar is truncated to midnight of the current day, the base of every
            // day-based period. LAST_7_DAYS goes back 6 days, so today counts as the seventh: on a
            // Wednesday it starts at midnight of the previous Thursday. THIS_WEEK adds SUNDAY
            // minus the day of the week; on a Wednesday that is 1 - 4 = -3, which gives Sunday
            // midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long today = cal.getTimeInMillis();
            long hour = 60 * 60 * 1000L;
            // Hour periods count back from now and end at now. For example, LAST_6_HOURS at 14:30
            // covers 08:30 to 14:30.
            if (LAST_1_HOUR.equals(period)) { start = now - hour; }
            else if (LAST_2_HOURS.equals(period)) { start = now - 2 * hour; }
            else if (LAST_4_HOURS.equals(period)) { start = now - 4 * hour; }
            else if (LAST_6_HOURS.equals(period)) { start = now - 6 * hour; }
            else if (LAST_12_HOURS.equals(period)) { start = now - 12 * hour; }
            else if (LAST_24_HOURS.equals(period)) { start = now - 24 * hour; }
            else if (YESTERDAY.equals(period))
            {
                // Moving back one day gives yesterday's midnight as the start. The end is one
                // second before today's midnight, that is 23:59:59 yesterday.
                cal.add(Calendar.DATE, -1);
                start = cal.getTimeInMillis();
                end = today - 1000L;
            }
            else if (LAST_7_DAYS.equals(period)) { cal.add(Calendar.DATE, -6); start = cal.getTimeInMillis(); }
            else if (LAST_30_DAYS.equals(period)) { cal.add(Calendar.DATE, -29); start = cal.getTimeInMillis(); }
            else if (LAST_60_DAYS.equals(period)) { cal.add(Calendar.DATE, -59); start = cal.getTimeInMillis(); }
            else if (THIS_WEEK.equals(period)) { cal.add(Calendar.DATE, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK)); start = cal.getTimeInMillis(); }
            else if (LAST_WEEK.equals(period))
            {
                // Moving to this week's Sunday midnight gives the end as one second before it
                // (Saturday 23:59:59). Going back seven more days gives the previous Sunday
                // midnight as the start.
                cal.add(Calendar.DATE, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
                end = cal.getTimeInMillis() - 1000L;
                cal.add(Calendar.DATE, -7);
                start = cal.getTimeInMillis();
            }
            else if (THIS_MONTH.equals(period)) { cal.set(Calendar.DAY_OF_MONTH, 1); start = cal.getTimeInMillis(); }
            else if (LAST_MONTH.equals(period))
            {
                // On 15 March this gives a range from 1 February 00:00:00 to the last day of
                // February 23:59:59: the end is one second before the first of this month, and the
                // start is one month earlier.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                end = cal.getTimeInMillis() - 1000L;
                cal.add(Calendar.MONTH, -1);
                start = cal.getTimeInMillis();
            }
            else { start = today; }
            // The label is the display text at the same index of PERIOD_VALUES. Periods outside
            // PERIOD_LIST get no label, so the subtitle stays as constructCustomTimeQuery returned
            // it.
            int ind = Arrays.asList(PERIOD_LIST).indexOf(period);
            if (ind != -1)
            {
                label = PERIOD_VALUES[ind];
            }
        }
        // customObj may be null here, so its report group is passed only when it is present.
        TimeObject tObj = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(new Date(start), new Date(end), customObj == null ? null : customObj.reportGroup);
        if (label != null)
        {
            tObj.subTitle = label;
        }
        // timeRange keeps the normalised period: an unknown period is recorded as TODAY, and a
        // custom range keeps CUSTOM_PERIOD.
        tObj.timeRange = period;
        // TYPE is the hourly basis only when the chosen table is the hourly one; any other table
        // counts as daily.
        tObj.put("TYPE", TimeObject.HOURLY_TABLE.equals(tObj.tableName) ? TimeObject.HOURLY_BASIS : TimeObject.DAILY_BASIS);
        // The caller's context is copied onto the new object after the range has been fixed, so
        // params, group, user, customer and availability range follow the caller.
        if (customObj != null)
        {
            tObj.params = customObj.params;
            tObj.groupID = customObj.groupID;
            tObj.additionalGroups = customObj.additionalGroups;
            tObj.userName = customObj.userName;
            tObj.customerId = customObj.customerId;
            tObj.availabilityRange = customObj.availabilityRange;
            tObj.isAvailabilityDashboard = customObj.isAvailabilityDashboard;
        }
        return tObj;
    }

    /**
     * The time object of the period for the report group; a custom period takes its range from
     * the request (startDate and endDate, with startHour and endHour).
     */
    public TimeObject getTimeQuery(String period, String reportGroup, HttpServletRequest request)
    {
        // The custom object is made even for fixed periods, so the report group and the user name
        // always reach getTimeObject.
        TimeObject custom = new TimeObject();
        custom.reportGroup = reportGroup;
        if (request != null)
        {
            // getSession(false) does not create a session; without a session the user name stays
            // null.
            custom.userName = request.getSession(false) == null ? null : (String) request.getSession(false).getAttribute("userName");
            // Both dates must be present. Otherwise getTimeObject receives CUSTOM_PERIOD without
            // times and falls back to today's range.
            if (CUSTOM_PERIOD.equals(period) && request.getParameter("startDate") != null && request.getParameter("endDate") != null)
            {
                ReportUtil util = ReportUtil.getInstance();
                Date start = util.parseAndSetDateWithHour(new Date(), request.getParameter("startDate"), request.getParameter("startHour"));
                Date end = util.parseAndSetDateWithHour(new Date(), request.getParameter("endDate"), request.getParameter("endHour"));
                custom.startTime = new OpManagerTimeStamp(start.getTime());
                custom.endTime = new OpManagerTimeStamp(end.getTime());
            }
        }
        return getTimeObject(period, custom);
    }

    /**
     * The time object of the report's range, with its parameters.
     */
    public TimeObject constructTimeQuery(ReportParams params)
    {
        // The report's start and end milliseconds give the range; no report group is passed.
        TimeObject tObj = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(new Date(params.time.startTime), new Date(params.time.endTime), null);
        // Only a String "time" parameter is mapped, through getAvailPeriodFromIntfPeriod; for
        // example "Last_7_Days" gives LAST_7_DAYS and its display label as subtitle. Any other
        // value leaves timeRange and subtitle as the query generator set them.
        Object period = params.parameterMap == null ? null : params.parameterMap.get("time");
        if (period instanceof String)
        {
            tObj.timeRange = getAvailPeriodFromIntfPeriod((String) period);
            int ind = Arrays.asList(PERIOD_LIST).indexOf(tObj.timeRange);
            if (ind != -1)
            {
                tObj.subTitle = PERIOD_VALUES[ind];
            }
        }
        tObj.params = params;
        tObj.userName = params.userName;
        tObj.customerId = params.customerId;
        tObj.availabilityRange = params.availabilityRange;
        tObj.isAvailabilityDashboard = params.isAvailabilityDashboard;
        // TYPE follows the same rule as in getTimeObject.
        tObj.put("TYPE", TimeObject.HOURLY_TABLE.equals(tObj.tableName) ? TimeObject.HOURLY_BASIS : TimeObject.DAILY_BASIS);
        return tObj;
    }

    /**
     * Reads the range from the hourly archives (needed for hours of the day and business hours),
     * as far as hourly data is kept.
     */
    public TimeObject changeDailyToHourlyTable(TimeObject tObj)
    {
        // An object already on the hourly table is returned unchanged, and its table list is not
        // rebuilt.
        if (TimeObject.HOURLY_TABLE.equals(tObj.tableName))
        {
            return tObj;
        }
        long start = tObj.startTime.getTime();
        long end = tObj.endTime.getTime();
        if (TimeObject.DAILY_TABLE.equals(tObj.tableName))
        {
            // the daily bounds are the ends of the previous days
            start += 1;
            // Both bounds move by the same single millisecond, so the length of the range is kept.
            end += 1;
        }
        // The object is changed in place as well as returned, so every holder of it sees the
        // hourly range.
        tObj.startTime = new OpManagerTimeStamp(start);
        tObj.endTime = new OpManagerTimeStamp(end);
        tObj.tableName = TimeObject.HOURLY_TABLE;
        // The table list is rebuilt from the hourly tables for the new bounds and replaces the
        // daily list.
        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(start), Long.valueOf(end), TimeObject.HOURLY_TABLE);
        tObj.put("TYPE", TimeObject.HOURLY_BASIS);
        return tObj;
    }

    /**
     * One entry per time unit of the range (hours, days, months or years, as the rows of the
     * availability queries are grouped), each a copy of the default values.
     */
    public Map getDataMap(Object zero, String[] seriesNames, TimeObject tObj, Map linkMap, Map defaultValues)
    {
        // Insertion order keeps the units in time order for the charts.
        Map dataMap = new LinkedHashMap();
        int unit = tObj.timeUnit;
        // Any time unit other than hour, day, month or year falls back to hourly units.
        if (unit != Calendar.HOUR_OF_DAY && unit != Calendar.DATE && unit != Calendar.MONTH && unit != Calendar.YEAR)
        {
            unit = Calendar.HOUR_OF_DAY;
        }
        Calendar cal = Calendar.getInstance();
        // The start is truncated to the beginning of its unit. Minutes and seconds are always
        // cleared, the hour for days and coarser units, the day of the month for months and years,
        // and the month for years. For example, 10 March 14:25 with unit DATE becomes 10 March
        // 00:00.
        cal.setTimeInMillis(tObj.startTime.getTime());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        if (unit != Calendar.HOUR_OF_DAY)
        {
            cal.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (unit == Calendar.MONTH || unit == Calendar.YEAR)
        {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (unit == Calendar.YEAR)
        {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
        }
        long end = tObj.endTime.getTime();
        // One entry is made per unit start up to and including the end. For example, days from 1
        // March 00:00 to 3 March 23:59:59 give three entries. A start after the end gives an empty
        // map.
        while (cal.getTimeInMillis() <= end)
        {
            // Each unit gets its own shallow copy of the defaults, so filling one unit does not
            // change the others.
            Map values = new HashMap(defaultValues);
            dataMap.put(new Timestamp(cal.getTimeInMillis()), values);
            cal.add(unit, 1);
        }
        return dataMap;
    }

    // ---------------------------------------------------------------------------------------
    // Running the availability queries
    // ---------------------------------------------------------------------------------------

    /**
     * Runs a query of AvailabilityQueryGenerator (Query, TempTable, Count, SubQuery, dropQuery)
     * and gives its rows as maps of the lower case column names.
     */
    List<Map<String, Object>> runQuery(Properties query, TimeObject tObj)
    {
        // A null or blank query gives an empty list, so callers always get a list.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        String sql = query == null ? null : query.getProperty("Query");
        if (sql == null || sql.trim().equals(""))
        {
            return rows;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        // With TempTable "YES", Query fills a table and SubQuery reads it. The drop query runs
        // only after the rows have been read.
        boolean tempTable = "YES".equals(query.getProperty("TempTable"));
        try
        {
            java.sql.Connection con = ConnectionPool.getInstance().getConnection();
            ps = con.prepareStatement(sql);
            if (tempTable)
            {
                ps.executeUpdate();
                ps.close();
                ps = con.prepareStatement(query.getProperty("SubQuery"));
            }
            else if (query.getProperty("Count") != null && tObj != null)
            {
                // A Count that is not a number throws before the query runs, so the catch below
                // leaves the list empty.
                AvailabilityQueryGenerator.getInstance().setTableAndCriteriaParams(ps, tObj, Integer.parseInt(query.getProperty("Count")));
            }
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                // Keys are lower-cased labels, so callers look up "uptime" or "time" whatever case
                // the database returns. Two columns with the same label leave only the later
                // value.
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            if (tempTable && query.getProperty("dropQuery") != null)
            {
                PreparedStatement drop = con.prepareStatement(query.getProperty("dropQuery"));
                drop.executeUpdate();
                drop.close();
            }
        }
        catch (Exception e)
        {
            // A failure is logged with its SQL, and the rows collected before it are still
            // returned.
            OpManagerLogger.printErr(1, "AvailRepGenerator: could not run the availability query " + sql, e);
        }
        finally
        {
            // Errors while closing are ignored, so they cannot hide the rows already read.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return rows;
    }

    private static double toDouble(Object value)
    {
        // Numbers are converted directly and null counts as 0. Other values are parsed from their
        // text: "97.5" gives 97.5, while text that is not a number throws NumberFormatException.
        return value instanceof Number ? ((Number) value).doubleValue() : (value == null ? 0 : Double.parseDouble(value.toString()));
    }

    private static Object firstValue(List<Map<String, Object>> rows)
    {
        // Gives null when there is no row or the first row has no columns. Otherwise it gives the
        // first column of the first row, in query order.
        if (rows.isEmpty() || rows.get(0).isEmpty())
        {
            return null;
        }
        return rows.get(0).values().iterator().next();
    }

    // ---------------------------------------------------------------------------------------
    // Availability of an element or a group
    // ---------------------------------------------------------------------------------------

    /**
     * The share of each availability state (Up, Down, Parent Down, Dependent Unavailable, On Hold,
     * On Maintenance, Not Monitored) in the element's range, in percent; today without a time
     * object. A range without archived data is Not Monitored.
     */
    public Properties getAvailData(long moId, TimeObject tObj)
    {
        if (tObj == null)
        {
            tObj = getTimeObject(TODAY, null);
        }
        Properties toRet = new Properties();
        // No time object is passed to runQuery, so no Count parameters are bound for this query.
        List<Map<String, Object>> rows = runQuery(AvailabilityQueryGenerator.getInstance().getAvailPercentQuery(moId, tObj), null);
        boolean hasData = false;
        for (String[] col : PERCENT_COLUMNS)
        {
            // Only the first row is read. The column name of the query over several tables (for
            // example "uppercent") is tried first, then the name of the query over one table
            // ("uptime").
            Object value = rows.isEmpty() ? null : rows.get(0).containsKey(col[0]) ? rows.get(0).get(col[0]) : rows.get(0).get(col[1]);
            if (value != null)
            {
                hasData = true;
            }
            // Each of the seven state keys is always present; a missing value counts as 0.
            toRet.put(col[2], Double.valueOf(toDouble(value)));
        }
        // When all seven values are null, or there is no row, Not Monitored becomes 100 and the
        // other states stay 0.
        if (!hasData)
        {
            toRet.put(NOT_MONITORED_KEY, Double.valueOf(100));
        }
        return toRet;
    }

    public Properties getAvailData(Long moId, TimeObject tObj)
    {
        // A null id is passed on as -1.
        return getAvailData(moId == null ? -1L : moId.longValue(), tObj);
    }

    /**
     * The availability in percent of the element (or, for moID -1, of the category, device or map
     * view) today, yesterday, the last 7 and the last 30 days, by the text of the period. A period
     * without downtime archived counts as fully available.
     */
    public Map getAvailPercent(long moID, HttpServletRequest request, String categoryName, String objName, String viewId)
    {
        Map toRet = new LinkedHashMap();
        AvailabilityQueryGenerator aqg = AvailabilityQueryGenerator.getInstance();
        for (String period : PERCENT_PERIODS)
        {
            // For moID -1 the time object is built for the ALL_DEVICES report group.
            TimeObject tObj = getTimeQuery(period, moID == -1 ? ALL_DEVICES : null, request);
            Properties query;
            if (moID == -1)
            {
                // Without a view id the time object is used as built, without narrowing it to a
                // category or object.
                if (viewId != null)
                {
                    aqg.updateTimeQuery(tObj, categoryName, objName, viewId);
                }
                query = aqg.getAvailQuery(tObj);
            }
            else
            {
                query = aqg.getAvailQuery(tObj, moID);
            }
            // Only the group query gets the time object, so only its Count parameters are bound.
            Object value = firstValue(runQuery(query, moID == -1 ? tObj : null));
            int ind = Arrays.asList(PERIOD_LIST).indexOf(period);
            // Results are keyed by the display text of the period. An empty result counts as 100,
            // so a day with no archived row shows as fully available.
            toRet.put(PERIOD_VALUES[ind], Double.valueOf(value == null ? 100 : toDouble(value)));
        }
        return toRet;
    }

    /**
     * Whether the device is not monitored (unmanaged), so it has no availability of its own.
     */
    public boolean isDeviceNotReachable(String deviceName)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(deviceName);
        types.add(ReportUtil.STRING);
        // The device name is bound as a parameter rather than placed in the SQL text.
        List rows = ReportUtil.getResult("SELECT MANAGED FROM ManagedObject WHERE NAME=?", values, types);
        // A device name with no managed object counts as not reachable.
        if (rows.isEmpty())
        {
            return true;
        }
        Object managed = ((List) rows.get(0)).get(0);
        // Only a MANAGED value of "false", in any case, means unmanaged; null or any other value
        // gives false.
        return managed != null && "false".equalsIgnoreCase(managed.toString());
    }

    /**
     * The periods of each state other than Up in the element's range, newest first: state,
     * start and end time, duration and reason.
     */
    public List getStateHistoryProps(String elementID, TimeObject tObj)
    {
        if (tObj == null)
        {
            tObj = getTimeObject(TODAY, null);
        }
        List<Object[]> periods = new ArrayList<Object[]>();
        long start = tObj.startTime.getTime();
        long end = tObj.endTime.getTime();
        // HISTORY_TABLES and HISTTABLE_DISPNAMES are read by the same index, so their entries must
        // stay in the same order.
        for (int i = 0; i < HISTORY_TABLES.length; i++)
        {
            List tables = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(start), Long.valueOf(end), HISTORY_TABLES[i]);
            for (Object table : tables)
            {
                ArrayList values = new ArrayList();
                ArrayList types = new ArrayList();
                values.add(elementID);
                types.add(ReportUtil.LONG);
                values.add(new Timestamp(start));
                types.add(ReportUtil.TIMESTAMP);
                values.add(new Timestamp(end));
                types.add(ReportUtil.TIMESTAMP);
                // The overlap test takes periods that end after the range starts and start at or
                // before it ends. Periods crossing either bound are kept with their full start and
                // end times.
                for (Object obj : ReportUtil.getResult("SELECT STARTTIME, ENDTIME, REASON FROM " + table + " WHERE ELEMENTID=? AND ENDTIME>? AND STARTTIME<=?", values, types))
                {
                    List row = (List) obj;
                    periods.add(new Object[]{HISTTABLE_DISPNAMES[i], row.get(0), row.get(1), row.get(2)});
                }
            }
        }
        // The list is sorted by start time, later first. The start and end values are cast to
        // Date, so each must be a Date.
        Collections.sort(periods, new Comparator<Object[]>()
        {
            public int compare(Object[] a, Object[] b)
            {
                return Long.compare(((Date) b[1]).getTime(), ((Date) a[1]).getTime());
            }
        });
        LinkedList toRet = new LinkedList();
        ReportUtil util = ReportUtil.getInstance();
        for (Object[] p : periods)
        {
            Properties prop = new Properties();
            // The untrimmed period times are used, so a period reaching outside the range reports
            // its whole duration.
            long from = ((Date) p[1]).getTime();
            long to = ((Date) p[2]).getTime();
            prop.setProperty("STATUS", p[0].toString());
            prop.setProperty("STARTTIME", util.formatDefaultTime(from));
            prop.setProperty("ENDTIME", util.formatDefaultTime(to));
            prop.setProperty("DURATION", util.formatTimeDiff(from, to));
            prop.put("startTimeInMillis", Long.valueOf(from));
            prop.put("endTimeInMillis", Long.valueOf(to));
            // A null reason becomes empty text, because Properties does not accept null values.
            prop.setProperty("REASON", p[3] == null ? "" : p[3].toString());
            toRet.add(prop);
        }
        return toRet;
    }

    /**
     * The share of each state per time unit of the range, for the state history graph: one map
     * per unit with its time and the percentages.
     */
    public List getStateHistoryPropsGraphData(long moId, TimeObject tObj)
    {
        LinkedList toRet = new LinkedList();
        for (Map<String, Object> row : runQuery(AvailabilityQueryGenerator.getInstance().getElementDetailQuery(String.valueOf(moId), tObj), null))
        {
            Map entry = new LinkedHashMap();
            Object time = row.get("time");
            // A Date time is given as milliseconds; any other time value is kept as it is.
            entry.put("time", time instanceof Date ? Long.valueOf(((Date) time).getTime()) : time);
            double down = 0;
            // Every column other than time is taken as a state percentage and added to the total.
            for (Map.Entry<String, Object> col : row.entrySet())
            {
                if (!col.getKey().equals("time"))
                {
                    double value = toDouble(col.getValue());
                    entry.put(col.getKey(), Double.valueOf(value));
                    down += value;
                }
            }
            // Without an uptime column, uptime is 100 minus the other states and never below 0.
            // For example, 2.5 down plus 1 on hold gives 96.5.
            if (!row.containsKey("uptime"))
            {
                entry.put("uptime", Double.valueOf(Math.max(0, 100 - down)));
            }
            toRet.add(entry);
        }
        return toRet;
    }

    // ---------------------------------------------------------------------------------------
    // Report data
    // ---------------------------------------------------------------------------------------

    private static final String[] DURATION_COLUMNS = {"uptime", "onhold", "onmaintenance", "dependentunavailable", "parentdown", "elementdown", "notmonitored", "totaltime", "temptotaltime"};

    /**
     * The rows of the availability details query, the state durations (seconds) given as
     * durations in words.
     */
    public Object getAvailDetails(Properties query, TimeObject tObj, ReportResponse resp)
    {
        List toRet = new ArrayList();
        AvailabilityStatistics stats = AvailabilityStatistics.getInstance();
        for (Map<String, Object> row : runQuery(query, tObj))
        {
            Map data = new LinkedHashMap();
            for (Map.Entry<String, Object> col : row.entrySet())
            {
                Object value = col.getValue();
                // Only numeric values of the duration columns are converted. Seconds are turned
                // into milliseconds for getCorrectFormat, so 3600 becomes 3600000. All other
                // values pass through unchanged.
                if (value instanceof Number && Arrays.asList(DURATION_COLUMNS).contains(col.getKey()))
                {
                    data.put(col.getKey(), stats.getCorrectFormat(((Number) value).longValue() * 1000L));
                }
                else
                {
                    data.put(col.getKey(), value);
                }
            }
            toRet.add(data);
        }
        // The subtitle is given to the response as timePeriod; the extra data map is created when
        // the response has none.
        if (resp != null && tObj != null)
        {
            if (resp.additionalRespData == null)
            {
                resp.additionalRespData = new HashMap();
            }
            resp.additionalRespData.put("timePeriod", tObj.subTitle);
        }
        return toRet;
    }

    /**
     * The rows of an availability report query, each as a map of its columns.
     */
    public List getReportObject(Properties query, TimeObject tObj)
    {
        // A new list is returned, so the caller can change it freely.
        return new ArrayList(runQuery(query, tObj));
    }

    /**
     * The rows of an availability report query, each as the list of its values.
     */
    public List getReportObjectAsList(Properties query, TimeObject tObj)
    {
        List toRet = new ArrayList();
        for (Map<String, Object> row : runQuery(query, tObj))
        {
            // Each row's values keep their column order.
            toRet.add(new ArrayList(row.values()));
        }
        return toRet;
    }

    /**
     * The least available elements of the range: name and availability.
     */
    public Map getLeastData(HttpServletRequest request, TimeObject tObj)
    {
        Map toRet = new LinkedHashMap();
        for (Map<String, Object> row : runQuery(AvailabilityQueryGenerator.getInstance().getLeastQuery(tObj), tObj))
        {
            // The name comes from the displayname column, else from the first column. A repeated
            // name keeps its first position and takes the later availability.
            Object name = row.containsKey("displayname") ? row.get("displayname") : row.values().iterator().next();
            toRet.put(name, row.get("avail"));
        }
        return toRet;
    }

    private static final String[] AVERAGE_SERIES = {"Available", "Unavailable", "Not Monitored"};

    /**
     * The average availability per time unit of the range, by the time of the unit; a unit
     * without data is Not Monitored.
     */
    public Map getAverageData(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj)
    {
        AvailabilityQueryGenerator aqg = AvailabilityQueryGenerator.getInstance();
        // The modified time object is used both for the unit grid and for the query, so their unit
        // times line up.
        tObj = aqg.getModifiedTime(tObj);
        // Every unit starts as 100 Not Monitored, so units without rows show as not monitored.
        Float zero = Float.valueOf(0);
        Map defaults = new HashMap();
        defaults.put(AVERAGE_SERIES[0], zero);
        defaults.put(AVERAGE_SERIES[1], zero);
        defaults.put(AVERAGE_SERIES[2], Float.valueOf(100));
        Map dataMap = getDataMap(zero, AVERAGE_SERIES, tObj, new HashMap(), defaults);
        for (Map<String, Object> row : runQuery(aqg.getAverageQuery(tObj), tObj))
        {
            // Columns are read by position, whatever their names: first the time, then the
            // availability.
            List values = new ArrayList(row.values());
            float avail = (float) toDouble(values.get(1));
            Map toPut = new HashMap();
            toPut.put(AVERAGE_SERIES[0], Float.valueOf(avail));
            // Unavailable is the rest of 100; for example, 92.5 available gives 7.5 unavailable
            // and 0 not monitored.
            toPut.put(AVERAGE_SERIES[1], Float.valueOf(100f - avail));
            toPut.put(AVERAGE_SERIES[2], zero);
            // A row replaces the pre-filled unit with the same timestamp. A time that is not
            // exactly a unit start becomes an extra entry at the end of the map.
            dataMap.put(toTimestamp(values.get(0)), toPut);
        }
        return dataMap;
    }

    /**
     * As getAverageData, with the times as text for the page.
     */
    public Map createAverageData(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj)
    {
        return withTimeTexts(getAverageData(graphProp, request, response, tObj), tObj);
    }

    /**
     * How many elements had each availability range per time unit of the range.
     */
    public Map getDistributionData(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj)
    {
        // Nothing is pre-filled, so only units that have rows appear.
        Map dataMap = new LinkedHashMap();
        for (Map<String, Object> row : runQuery(AvailabilityQueryGenerator.getInstance().getDistributionQuery(tObj), tObj))
        {
            // Columns are read by position: time, availability range, then element count.
            List values = new ArrayList(row.values());
            Timestamp time = toTimestamp(values.get(0));
            Map counts = (Map) dataMap.get(time);
            if (counts == null)
            {
                counts = new LinkedHashMap();
                dataMap.put(time, counts);
            }
            // The range is keyed by its text. A repeated time and range keeps the later count.
            counts.put(String.valueOf(values.get(1)), Float.valueOf((float) toDouble(values.get(2))));
        }
        return dataMap;
    }

    public Map createDistributionData(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj)
    {
        return withTimeTexts(getDistributionData(graphProp, request, response, tObj), tObj);
    }

    private static Timestamp toTimestamp(Object time)
    {
        // Timestamps are kept and Dates are converted. Other values are parsed as text by
        // Timestamp.valueOf, which needs the yyyy-mm-dd hh:mm:ss form and throws
        // IllegalArgumentException otherwise.
        if (time instanceof Timestamp)
        {
            return (Timestamp) time;
        }
        if (time instanceof Date)
        {
            return new Timestamp(((Date) time).getTime());
        }
        return Timestamp.valueOf(String.valueOf(time));
    }

    private static Map withTimeTexts(Map dataMap, TimeObject tObj)
    {
        Map toRet = new LinkedHashMap();
        // The pattern defaults to "HH". Keys that format alike merge: 1 March 10:00 and 2 March
        // 10:00 both become "10", and the later value wins in the first position.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(tObj.timeFormat == null ? "HH" : tObj.timeFormat);
        for (Object obj : dataMap.entrySet())
        {
            Map.Entry entry = (Map.Entry) obj;
            toRet.put(sdf.format((Date) entry.getKey()), entry.getValue());
        }
        return toRet;
    }

    // ---------------------------------------------------------------------------------------
    // Charts and exports
    // ---------------------------------------------------------------------------------------

    public String createAverageChart(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj)
    {
        return OpManagerChartUtil.getInstance().createAverageChart(graphProp, request, response, tObj);
    }

    /**
     * The chart of how many elements had each availability range per time unit; "NODATA" when
     * there is no chart.
     */
    public String createDistributionChart(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj)
    {
        try
        {
            // The series are the ranges found in any unit, without repeats, sorted in reverse text
            // order.
            Map dataMap = getDistributionData(graphProp, request, response, tObj);
            List series = new ArrayList();
            for (Object counts : dataMap.values())
            {
                for (Object range : ((Map) counts).keySet())
                {
                    if (!series.contains(range))
                    {
                        series.add(range);
                    }
                }
            }
            Collections.sort(series, Collections.reverseOrder());
            String[] seriesNames = (String[]) series.toArray(new String[0]);
            String[] allColors = {"25,225,30", "170,220,60", "250,210,40", "250,140,30", "226,7,0", "150,0,0"};
            // The colours are cut to the number of series, at least one and at most the six given.
            // Three series use the first three colours, and more than six series still get only
            // six colours.
            String[] colors = Arrays.copyOf(allColors, Math.min(allColors.length, Math.max(1, seriesNames.length)));
            String yLabel = NmsUtil.GetString("webclient.availability.distribution");
            String imgFile;
            // The graphType property chooses the 3D chart; anything else draws the plain chart at
            // 400 by 200.
            if ("StackedBar3D".equals(graphProp.getProperty("graphType")))
            {
                imgFile = ChartGenerator.getInstance().generateStackedBarGraph3D(graphProp, seriesNames, dataMap, null, null, colors, yLabel, tObj.xAxisLabel, tObj.timeFormat, new HashMap());
            }
            else
            {
                imgFile = ChartGenerator.getInstance().generateStackedBarGraph(seriesNames, dataMap, null, null, colors, yLabel, tObj.xAxisLabel, tObj.timeFormat, new HashMap(), 400, 200);
            }
            // Request attributes are set only when an image was made and a request is present.
            if (imgFile != null)
            {
                if (request != null)
                {
                    request.setAttribute("imgFile", imgFile);
                    request.setAttribute("title", tObj.subTitle);
                }
                return imgFile;
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "AvailRepGenerator: could not draw the distribution chart", e);
        }
        // Both an exception and a missing image file lead here.
        return "NODATA";
    }

    /**
     * The pie chart of the states of the element's range, as an image file name.
     */
    public String getAvailabilityFor(long moId, String userName, HttpSession session, PrintWriter out, TimeObject tObj)
    {
        Properties graphProps = new Properties();
        // A null range becomes empty text, since Properties does not accept null values.
        graphProps.setProperty("timeRange", tObj.timeRange == null ? "" : tObj.timeRange);
        return AvailabilityStatistics.storeAvailAsImage(getAvailData(moId, tObj), graphProps, userName, "", session, out, tObj.subTitle);
    }

    public String getAvailabilityForAvailPopUp(long moId, String userName, HttpSession session, PrintWriter out, TimeObject tObj)
    {
        // The pop-up draws the same chart as getAvailabilityFor.
        return getAvailabilityFor(moId, userName, session, out, tObj);
    }

    /**
     * The pie chart of the states of a child element (interface, process, service), as an image
     * file name.
     */
    public String getChildElementAvailability(Long moId, String userName, HttpSession session, PrintWriter out, TimeObject tObj, boolean isImage, Properties graphProps)
    {
        // When the caller supplies properties, its object itself receives the timeRange setting.
        Properties props = graphProps == null ? new Properties() : graphProps;
        props.setProperty("timeRange", tObj.timeRange == null ? "" : tObj.timeRange);
        return AvailabilityStatistics.storeAvailAsImage(getAvailData(moId, tObj), props, userName, "", session, out, tObj.subTitle);
    }

    /**
     * The availability of the element as a spreadsheet: the share of each state and its state
     * history.
     */
    public void generateAvailXLS(String deviceName, Map availProps, List stateHistory, String isMail, HttpServletResponse response, TimeObject tObj, String title, String fileName)
    {
        try
        {
            Map tables = new LinkedHashMap();
            Map stateTable = new LinkedHashMap();
            // Each table holds its header under "column", then rows keyed "0", "1", ... in the
            // order of the state map.
            stateTable.put("column", Arrays.asList(new String[]{NmsUtil.GetString("webclient.reports.tags.status"), NmsUtil.GetString("webclient.availreport.chartlabel.availability")}));
            if (availProps != null)
            {
                int i = 0;
                for (Object obj : availProps.entrySet())
                {
                    Map.Entry entry = (Map.Entry) obj;
                    stateTable.put(String.valueOf(i++), Arrays.asList(new Object[]{entry.getKey(), entry.getValue()}));
                }
            }
            // The state sheet is named by the title and the device name.
            tables.put(title + " - " + deviceName, stateTable);
            Map historyTable = new LinkedHashMap();
            historyTable.put("column", Arrays.asList(new String[]{"STATUS", "STARTTIME", "ENDTIME", "DURATION", "REASON"}));
            if (stateHistory != null)
            {
                int i = 0;
                for (Object obj : stateHistory)
                {
                    Properties p = (Properties) obj;
                    historyTable.put(String.valueOf(i++), Arrays.asList(new Object[]{p.get("STATUS"), p.get("STARTTIME"), p.get("ENDTIME"), p.get("DURATION"), p.get("REASON")}));
                }
            }
            // The history sheet is named by the subtitle, or empty text without one.
            tables.put(tObj == null || tObj.subTitle == null ? "" : tObj.subTitle, historyTable);
            // The response is handed to XLUtil only when isMail is not "true".
            new XLUtil().createXLFile(tables, fileName, "true".equals(isMail) ? null : response);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "AvailRepGenerator: could not write the availability spreadsheet " + fileName, e);
        }
    }

    /**
     * The availability dashboard as PDF: its charts, with the range in the header; the file name,
     * null when it could not be written.
     */
    public String generateAvailDashboardReportAsPDF(Map report, Properties imageProps, ReportParams params, TimeObject tObj)
    {
        // Without a report name, the translated availability label is used.
        String name = params.name == null ? NmsUtil.GetString("webclient.availreport.chartlabel.availability") : params.name;
        List images = new ArrayList();
        // The chart is included only when it has an image path.
        if (imageProps != null && imageProps.getProperty("graphPath") != null)
        {
            images.add(imageProps);
        }
        return writeChartsPDF(name, tObj.subTitle, images);
    }

    /**
     * The availability dashboard of a business view as PDF.
     */
    public String getBVAvailDashBoardPDF(List imageProps, String bvName, String subTitle, String[] headers, List list)
    {
        return writeChartsPDF(bvName, subTitle, imageProps);
    }

    private String writeChartsPDF(String name, String subTitle, List imageProps)
    {
        try
        {
            LinkedHashMap charts = new LinkedHashMap();
            if (imageProps != null)
            {
                for (Object obj : imageProps)
                {
                    Properties p = (Properties) obj;
                    // Charts are keyed by their header, so two charts with the same header leave
                    // only the later one.
                    charts.put(p.getProperty("GraphHeader"), p.getProperty("graphPath"));
                }
            }
            Map hdrMap = new LinkedHashMap();
            hdrMap.put(NmsUtil.GetString("webclient.reports.tags.period"), subTitle);
            // Files go under the temp folder of the installation root, which is created when
            // absent.
            File dir = new File(NmsUtil.AIM_ROOT, "temp");
            dir.mkdirs();
            // Characters other than letters, digits, "_" and "-" become "_", and the current
            // milliseconds are added. For example, "Core Routers" gives "Core_Routers_" followed
            // by the milliseconds and ".pdf".
            String fileName = new File(dir, name.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + System.currentTimeMillis() + ".pdf").getPath();
            new PDFUtil().generateOverviewPDF(charts, hdrMap, name, fileName, MessageFormat.format("{0} - {1}", name, subTitle));
            return fileName;
        }
        catch (Exception e)
        {
            // Any failure is logged, and null tells the caller there is no file.
            OpManagerLogger.printErr(1, "AvailRepGenerator: could not write the availability PDF of " + name, e);
            return null;
        }
    }
}
