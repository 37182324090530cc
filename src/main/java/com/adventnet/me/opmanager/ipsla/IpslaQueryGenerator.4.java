package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Builds SQL query strings for IPSLA reports (availability, round-trip time, errors and
// not-reachable devices).
public class IpslaQueryGenerator {

    public Map getTop10NotReachableDevices(TimeObject timeObj, String srcName) {
        Map paramMap = new HashMap();
        // Both bounds are converted to timestamps and written into the SQL as quoted literals. The
        // same pair also selects which statistics table is queried.
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String whereClause = getSrcWhereClause(srcName, paramMap);
        // The statistics table name depends on the requested period, so every column reference is
        // qualified with the name returned here.
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        // Only rows where attempts differ from completions are kept, so every probe listed had at
        // least one failed attempt in the period. Rows with zero attempts are excluded, so each
        // group's attempt sum is above zero and the division cannot divide by zero. Both ends of
        // the time window are inclusive.
        String timeIntervalCriteria = "WHERE " + whereClause + " (" + totalStatsTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + totalStatsTable + ".COLLECTIONTIME <= '" + endTime + "') and " + totalStatsTable + ".TOTALATTEMPTS != " + totalStatsTable + ".TOTALCOMPLETIONS and COLLECTORTYPE='Echo' and " + totalStatsTable + ".TOTALATTEMPTS!=0";
        String groupByCond = " GROUP BY ProbeId.PROBE_ID,Target.TARGETNAME";
        // Ascending availability puts the least reachable probes first, so the row limit keeps the
        // worst ten.
        String querySuffix = " order by \"Availability\" asc " + getLimitSuffix(10) + ";";
        String query = "SELECT " + getLimitPrefix(10) + " MIN(Target.TARGETNAME) as \"targetName\",MIN(Source.SOURCENAME) AS \"displayName\",MIN(COLLECTORNAME) as COLLECTORNAME,ProbeId.PROBE_ID as PROBE_ID,ROUND(1.0*(100*SUM(" + totalStatsTable + ".TOTALCOMPLETIONS)/SUM(" + totalStatsTable + ".TOTALATTEMPTS)),2) AS \"Availability\",ROUND(1.0*(100*SUM(" + totalStatsTable + ".TOTALERRORS)) / SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"Errors\" FROM Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID " + getBussViewJoinQuery(srcName, " JOIN ManagedObject ON ManagedObject.NAME =Source.SOURCENAME ") + " JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID JOIN IpEcho ON ProbeId.PROBE_ID = IpEcho.PROBE_ID JOIN Target ON IpEcho.TARGET_ID = Target.TARGET_ID JOIN " + totalStatsTable + " ON " + totalStatsTable + ".PROBE_ID = ProbeId.PROBE_ID ";
        query = query + timeIntervalCriteria + groupByCond + querySuffix;

        List param = new ArrayList();
        if (paramMap.get("srcName") != null) {
            // The source name is the only placeholder in this query, and it is bound only when a
            // source filter was given.
            param.add(paramMap.get("srcName"));
        }
        Map toRet = getQueryDetails(query, param);
        OpManagerLogger.printLog(4, "IPSLA getTop10NotReachableDevices:: QueryMap:: " + toRet);
        return toRet;
    }

    /**
     * Method to return the query details for the Echo call paths with the highest average round-trip time.
     * @param timeobject the reporting period
     * @param limit the number of rows to return
     * @return the query and its parameters
     */
    public Map getTopCallPathsByRTT(TimeObject timeobject, int limit) {
        // A null source name means no source filter, so every Echo collector is reported.
        return getTopCallPathsByRTT(timeobject, limit, null);
    }

    public Map getTopCallPathsByRTT(TimeObject timeobject, int limit, String srcName) {
        // A null report object means no site filter is applied.
        return getTopCallPathsByRTT(timeobject, limit, srcName, null);
    }

    public Map getTopCallPathsByRTT(TimeObject timeobject, int limit, String srcName, IpslaReportObject tableInfo) {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeobject.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeobject.endTime);
        // The round-trip table is chosen from the same period that bounds COLLECTIONTIME in the
        // WHERE clause.
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String whereClause = "";
        // Without a source name the WHERE clause starts directly with the site or time conditions.
        if (srcName != null) {
            whereClause = "Source.SOURCENAME=? and ";
            // The "value~Type" form tells getQueryDetails how to bind each parameter. The source
            // name is bound through the "?" placeholder rather than written into the SQL text.
            paramMap.put("srcName", srcName + "~" + "String");
        }
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        if (tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        userFilter = getBussViewJoinQuery(srcName, "");
        if (customerId != null) {
            siteClause = " ManagedObject.SITEID in (?) and ";
            // The customer id is bound as a Long for the SITEID placeholder, and only when the
            // report object carries one.
            paramMap.put("customerID", customerId + "~" + "Long");
        }
        String qry = "";
        // PostgreSQL has no ROUND(double precision, integer), so that branch casts the average to
        // numeric before rounding and back to double afterwards. The other branch can round the
        // double directly.
        if (!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
            // The status column is '3' when the rounded average is at or above the rising
            // threshold and '2' when it is above the falling threshold. It is '1' when it is at or
            // below the falling threshold. The CASE has no ELSE, so a probe with no
            // ThresholdValues row from the LEFT JOIN gets a null status.
            qry = "select " + getLimitPrefix(limit) + " MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(" + rttTable + ".PROBE_ID) as PROBE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\", MIN(Target.TargetName) as TARGETVAL, MAX(MAXLATENCY) as MAXLATENCY,ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) as AVERAGE,MIN(MINLATENCY) as MINLATENCY,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT," + "case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) >= MIN(ThresholdValues.RISING_RTT) then '" + "3" + "' else case when  ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) > MIN(ThresholdValues.FALLING_RTT) then '" + "2" + "' else case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) <= MIN(ThresholdValues.FALLING_RTT) then '" + "1" + "' end end end as status " + getMOProbeIDColum() + " from Source " + getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID LEFT JOIN IpEcho on IpEcho.PROBE_ID = ProbeGroup.PROBE_ID LEFT JOIN ThresholdValues on (ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID) LEFT JOIN Target on (IpEcho.TARGET_ID = Target.TARGET_ID ) LEFT JOIN " + rttTable + " on (IpEcho.PROBE_ID = " + rttTable + ".PROBE_ID ) JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID WHERE " + siteClause + whereClause + " COLLECTIONTIME >= '" + stTime + "' AND COLLECTIONTIME <= '" + endTime + "' AND CollectorType.COLLECTORTYPE='Echo' GROUP BY ProbeGroup.PROBE_ID ORDER BY AVERAGE DESC " + getLimitSuffix(limit) + ";";
        } else {
            qry = "select " + getLimitPrefix(limit) + " MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(" + rttTable + ".PROBE_ID) as PROBE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\", MIN(Target.TargetName) as TARGETVAL, MAX(MAXLATENCY) as MAXLATENCY,cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) as AVERAGE,MIN(MINLATENCY) as MINLATENCY,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT," + "case when cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) >= MIN(ThresholdValues.RISING_RTT) then '" + "3" + "' else case when  cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) > MIN(ThresholdValues.FALLING_RTT) then '" + "2" + "' else case when cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) <= MIN(ThresholdValues.FALLING_RTT) then '" + "1" + "' end end end as status " + getMOProbeIDColum() + " from Source " + getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID LEFT JOIN IpEcho on IpEcho.PROBE_ID = ProbeGroup.PROBE_ID LEFT JOIN ThresholdValues on (ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID) LEFT JOIN Target on (IpEcho.TARGET_ID = Target.TARGET_ID ) LEFT JOIN " + rttTable + " on (IpEcho.PROBE_ID = " + rttTable + ".PROBE_ID ) JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID WHERE " + siteClause + whereClause + " COLLECTIONTIME >= '" + stTime + "' AND COLLECTIONTIME <= '" + endTime + "' AND CollectorType.COLLECTORTYPE='Echo' GROUP BY ProbeGroup.PROBE_ID ORDER BY AVERAGE DESC " + getLimitSuffix(limit) + ";";
        }

        // Parameters must be added in the order their placeholders appear. The site clause comes
        // before the source clause in the WHERE, so the customer id goes first.
        List param = new ArrayList();
        if (paramMap.get("customerID") != null) {
            param.add(paramMap.get("customerID"));
        }
        if (paramMap.get("srcName") != null) {
            param.add(paramMap.get("srcName"));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByRTT:: QueryMap:: " + toRet);
        return toRet;

    }

    public String getLinkAvailPrecent(String probeId, TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        // Multiplying by 1.0 makes the division fractional rather than integer. For example, 7
        // completions out of 8 attempts gives 87.5 rather than 0 or 100. Rows with zero attempts
        // are filtered out so the sum in the divisor is not zero.
        String qry = "select ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) as availability from " + totalStatsTable + " where PROBE_ID=" + toProbeIdLiteral(probeId) + " and COLLECTIONTIME>='" + stTime + "' and COLLECTIONTIME<='" + endTime + "' and " + totalStatsTable + ".TOTALATTEMPTS!=0";
        return qry;
    }

    /**
     * Method to return the query details for the Average Availability of all Echo
     * Collectors.
     *
     * @param timeObj the reporting period
     *
     * @return the query and its parameters
     */
    public Map getAvgAvailability(TimeObject timeObj) {
        // A null source name leaves the query unfiltered by source.
        return getAvgAvailability(timeObj, null);
    }

    public Map getAvgAvailability(TimeObject timeObj, String srcName) {

        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";

        String whereClause = getSrcWhereClause(srcName, paramMap);
        // This bucket expression uses the fixed unit 10 rather than the report's timeUnit. The
        // display date, however, follows timeUnit.
        String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, 10);
        String timeColumn_display = "MIN(" + totalStatsTable + ".COLLECTIONTIME)";
        String displayDate = getDateFormat(totalStatsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // Availability here counts only completions that stayed under the threshold, and
        // overThreshold holds the rest. For example, 100 attempts with 90 completions of which 5
        // were over threshold give availability 85 and overThreshold 5, so the two add up to the
        // completion rate. Errors are measured against the same attempt total.
        String qry = "select MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(COLLECTIONTIME) as minTime," + groupByExpression + " as time," + displayDate + " as \"displayDate\"," + "ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS-TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),2) as \"availability\"," + "ROUND(100*(1.0*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),2) as \"overThreshold\"," + "ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALERRORS))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"errors\" from Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID "
                + getBussViewJoinQuery(srcName, " JOIN ManagedObject ON ManagedObject.NAME =Source.SOURCENAME ") + " JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN " + totalStatsTable + " ON " + totalStatsTable + ".PROBE_ID = ProbeId.PROBE_ID " + "join IpEcho on IpEcho.probe_id = " + totalStatsTable + ".probe_id " + "where " + whereClause + " COLLECTORTYPE='Echo' and collectiontime >= '" + stTime + "' and collectiontime <= '" + endTime + "' and " + totalStatsTable + ".TOTALATTEMPTS!=0 group by " + groupByExpression + " order by minTime;";
        List param = new ArrayList();

        if (paramMap.get("srcName") != null) {
            param.add(paramMap.get("srcName"));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getAvgAvailability:: QueryMap:: " + toRet);
        return toRet;
    }

    /**
     * method to return a query that gets the availability, errors and over-threshold share for a particular probe
     * @param probeId the probe to report on
     * @param timeObj the reporting period
     * @return the query
     */
    public String getLinkPerformanceQuery(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + totalStatsTable + ".COLLECTIONTIME)";

        // Grouping and the display date both use the report's timeUnit, so each returned row is
        // one time bucket of the chosen size.
        String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(totalStatsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // Availability subtracts over-threshold completions, so Availability plus OverThresholds
        // equals the share of completed attempts in each time bucket. Rows with zero attempts are
        // excluded to keep every divisor above zero.
        String query = "SELECT MIN(COLLECTIONTIME) as minTime,MAX(COLLECTIONTIME) as maxTime,MIN(Collector.COLLECTORNAME) as COLLECTORNAME,MIN(Collector.POLLINTERVAL) as \"POLLINTERVAL\",MIN(Target.TARGETNAME) as \"TARGETNAME\",MIN(Source.SOURCENAME) as SOURCENAME," + displayDate + " as displayDate," + groupByExpression + " as time,MIN(" + totalStatsTable + ".COLLECTIONTIME) as COLLECTIONTIME,ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALCOMPLETIONS - " + totalStatsTable + ".TOTALOVERTHRESHOLD))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) as \"Availability\",ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALERRORS))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"Errors\",ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALOVERTHRESHOLD))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"OverThresholds\" FROM Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID JOIN IpEcho ON ProbeId.PROBE_ID = IpEcho.PROBE_ID " + "JOIN Target ON IpEcho.TARGET_ID = Target.TARGET_ID JOIN " + totalStatsTable + " ON " + totalStatsTable + ".PROBE_ID = ProbeId.PROBE_ID WHERE  " + totalStatsTable + ".PROBE_ID LIKE " + toProbeIdLiteral(probeId) + " AND (" + totalStatsTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + totalStatsTable + ".COLLECTIONTIME <= '" + endTime + "') and " + totalStatsTable + ".TOTALATTEMPTS!=0 GROUP BY " + groupByExpression + " ORDER BY minTime";
        return query;
    }

    /**
     * method to return a query that gets the various errors for a particular probe
     *
     * @param probeId the probe to report on
     * @param timeObj the reporting period
     *
     * @return the query
     */
    public String getErrorsData(String probeId, TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String errorsTable = DynamicTableHandler.getInstance().getErrorsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";

        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(errorsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // Error counts are summed per time bucket for a single probe, and the window is inclusive
        // at both ends. Buckets are ordered by their earliest collection time so rows come back
        // chronologically.
        String qry = "select SUM(VERIFYERRORS) as VERIFYERRORS, SUM(TOTALPACKETSLATE) as TOTALPACKETSLATE, SUM(TOTALDROPS) as TOTALDROPS, SUM(TOTALSEQERRORS) as TOTALSEQERRORS, SUM(TOTALBUSIES) as TOTALBUSIES," + groupByExpression + " as time," + displayDate + " as displayDate" + ",MIN(COLLECTIONTIME) as minTime from " + errorsTable + " where (((" + errorsTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + errorsTable + ".COLLECTIONTIME <= '" + endTime + "')) AND (" + errorsTable + ".PROBE_ID = " + toProbeIdLiteral(probeId) + ")) GROUP BY " + groupByExpression + " ORDER BY minTime;";

        return qry;
    }

    /**
     * Parsing to a long means only a plain decimal number reaches the SQL text, with surrounding
     * whitespace dropped, so " 0042 " becomes "42". Input that is not a whole number throws
     * NumberFormatException, and a null id throws NullPointerException.
     */
    private static String toProbeIdLiteral(String probeId) {
        return Long.toString(Long.parseLong(probeId.trim()));
    }

    /**
     * method to return a query that counts the distinct Echo probes with data in each time interval
     * @param timeObj the reporting period
     * @return the query
     */
    public String getAvailabilityDistributionCount(TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + totalStatsTable + ".COLLECTIONTIME)";

        String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(totalStatsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // Each row counts the distinct Echo probes that have any statistics row in that bucket.
        // There is no attempts filter here, so probes whose rows record zero attempts are still
        // counted.
        String qry1 = "select count(DISTINCT(" + totalStatsTable + ".PROBE_ID)) as count," + groupByExpression + " as time," + displayDate + " as displayDate from " + totalStatsTable + " join IpEcho on IpEcho.probe_id = " + totalStatsTable + ".probe_id join ProbeGroup on " + totalStatsTable + ".PROBE_ID=ProbeGroup.PROBE_ID join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on Collector.COLLECTORTYPE_ID=CollectorType.COLLECTORTYPE_ID where CollectorType.COLLECTORTYPE='Echo' and collectiontime >= '" + stTime + "' and collectiontime <= '" + endTime + "' group by " + groupByExpression + " order by time;";

        return qry1;
    }

}
