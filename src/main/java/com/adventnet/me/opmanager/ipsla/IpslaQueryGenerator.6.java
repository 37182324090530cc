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

public class IpslaQueryGenerator {

    public Map getIcmpEchoErrors(String probeId, TimeObject timeObj, IpslaReportObject tableInfo) {

        Map paramMap = new HashMap();

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        // The physical table names depend on the requested range, so both joined tables are
        // resolved from the same start and end times.
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String errorsTable = DynamicTableHandler.getInstance().getErrorsTable(stTime, endTime);

        // The unqualified column name is handed to the group-by builder together with the table
        // name.
        String timeColumn = "COLLECTIONTIME";
        // The aggregate form is needed because the display expressions sit in a grouped SELECT.
        String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        // The tooltip date uses the time unit of the stats table chosen for this range, while the
        // grouping and display date use the time unit that was requested.
        String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(totalStatsTable));
        String displayDate = getDateFormat(errorsTable, timeColumn_display, timeObj.getInt("timeUnit"));
        // The severity codes are inlined as string literals into the CASE expression below.
        String risingSeverity = "3";
        String fallingSeverity = "1";
        String whereClause = isProbeIdEquals(probeId, paramMap);
        String limitSuffix = getLimitSuffix(tableInfo);
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        // An empty probeId is treated the same as null when building the business-view and
        // managed-object joins.
        String srcName = probeId != null && probeId.length() > 0 ? probeId : null;

        if (tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        //for filtering based on user
        userFilter = getBussViewJoinQuery(srcName, "");
        // The site filter and its parameter are added only when the report object carries a
        // customer id. Otherwise siteClause stays empty and the WHERE text needs no extra
        // placeholder.
        if (customerId != null) {
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put("customerID", customerId + "~" + "Long");
        }
        String qry =
                "select MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",ProbeGroup.PROBE_ID as PROBE_ID,MIN("+errorsTable+".COLLECTIONTIME) as minTime,"+dateAndTime+" as TOOLTIPTIME,MIN(Source.SOURCENAME) as SOURCENAME,ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2) as \"noErrors\",ROUND(100*(1.0*SUM(VERIFYERRORS))/SUM(TOTALATTEMPTS),2) as \"verifyErrors\",ROUND(100*(1.0*SUM(TOTALPACKETSLATE))/SUM(TOTALATTEMPTS),2) as \"TIMEOUT\", ROUND(100*(1.0*SUM(TOTALDROPS))/SUM(TOTALATTEMPTS),2) as \"totalDrops\", ROUND(100*(1.0*SUM(TOTALSEQERRORS))/SUM(TOTALATTEMPTS),2) as \"sequenceErrors\", ROUND(100*(1.0*SUM(TOTALBUSIES))/SUM(TOTALATTEMPTS),2) as \"systemBusy\", ROUND(100*(1.0*(SUM(TOTALATTEMPTS) - ( SUM(TOTALCOMPLETIONS) + SUM(TOTALBUSIES) + SUM(TOTALSEQERRORS) + SUM(TOTALDROPS) + SUM(TOTALPACKETSLATE) + SUM(VERIFYERRORS) )))/SUM(TOTALATTEMPTS),2) as \"connectionErrors\"," + groupByExpression + " as time,"
                + displayDate + " as displayDate," + dateAndTime + " as \"dateAndTime\",MAX(" + errorsTable + ".COLLECTIONTIME) as \"COLLECTIONTIME\", case when  ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2)<100 then '" + risingSeverity + "' else case when  ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2)=100 then '" + fallingSeverity + "'"
                     + " end end as status "+getMOProbeIDColum()+" from " + errorsTable + " INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID) " + "and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME)" + " join ProbeGroup on ProbeGroup.PROBE_ID = "+errorsTable+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
        
        //for getting the business view query
        qry += getMOJoinQry(srcName) + userFilter;
                
        // Rows with zero attempts are dropped before grouping, so each group's SUM(TOTALATTEMPTS)
        // divisor adds up only rows that recorded attempts. The ? placeholders appear in this
        // order: the probe filter inside whereClause first, then the site filter, and the
        // parameter list below must follow the same order.
        qry += " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where ( " + errorsTable + ".COLLECTIONTIME >= '" + stTime + "' and "
                + errorsTable + ".COLLECTIONTIME <= '" + endTime + "' " + whereClause + " ) and COLLECTORTYPE_ID = " + 1 + " and " + siteClause + totalStatsTable + ".TOTALATTEMPTS!=0" + " group by ProbeGroup.PROBE_ID," + groupByExpression + " order by minTime " + limitSuffix + ";";
        List param = new ArrayList();
        // Parameters are added probe first, customer second, to match the order of the
        // placeholders in the query text. Each value is encoded as "value~Type".
        if (paramMap.get("probeID") != null) {
            param.add(paramMap.get("probeID"));
        }
        if (paramMap.get("customerID") != null) {
            param.add(paramMap.get("customerID"));
        }

        // This runs after the parameter list is complete, since the limit construction is given
        // that list as well.
        qry = constructLimitQuery(qry, tableInfo, param);

        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getIcmpEchoErrors:: QueryMap:: " + toRet);
        return toRet;
    }

    public Map getPathEchoGraphData(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String dateAndTime = getDateFormatFull(rttTable + ".COLLECTIONTIME", timeObj.getInt("timeUnit"));

        String qry =
                "select MIN(COLLECTORNAME) as COLLECTORNAME," + dateAndTime + " as TOOLTIPTIME,MIN(SOURCENAME) as SOURCENAME, MIN(TARGETNAME) as \"TARGETNAME\",MIN(POLLINTERVAL) as \"POLLINTERVAL\",MIN(TriggerOperDetails.TRIGGER_ID) as TRIGGER_ID,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(AVERAGE) as AVERAGE from ProbeGroup join TriggerOperDetails on TriggerOperDetails.PROBE_ID=ProbeGroup.PROBE_ID" + " " + "join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID" + " " + "join Source on Source.SOURCE_ID=Collector.SOURCE_ID" + " " + "join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID" + " " + "join Path on Path.PROBE_ID=TriggerOperDetails.TRIGGER_ID" + " " + "join PathHop on PathHop.PATH_ID=Path.PATH_ID" + " " + "join " + rttTable + " on " + rttTable + ".PROBE_ID=PathHop.PATHECHO_ID where PATHINDEX='1' and ProbeGroup.PROBE_ID=? and COLLECTIONTIME<='" + endTime + "' and COLLECTIONTIME>='" + stTime + "' group by COLLECTIONTIME order by COLLECTIONTIME;";
        List param = new ArrayList();
        // This query has exactly one placeholder, the probe id, which is encoded as a Long.
        param.add(probeId + "~" + "Long");
        return getQueryDetails(qry, param);
    }

    public Map getRttGraphData(String probeId, TimeObject timeObj) {

        // A null report object means no customer site filter is applied.
        return getRttGraphData(probeId, timeObj, null);
    }

    public Map getRttGraphData(String probeId, TimeObject timeObj, IpslaReportObject tableInfo) {

        Map paramMap = new HashMap();

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + rttTable + ".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(rttTable, timeColumn, timeObj.getInt("timeUnit"));
        String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(rttTable));
        String displayDate = getDateFormat(rttTable, timeColumn_display, timeObj.getInt("timeUnit"));
        String risingSeverity = "3";
        String fallingSeverity = "1";
        String fallingSeverity1 = "2";
        String whereClause = isProbeIdEquals(probeId, paramMap);
        String limitSuffix = getLimitSuffix(tableInfo);
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        String srcName = probeId != null && probeId.length() > 0 ? probeId : null;
        
        if (tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        //for filtering based on user
        userFilter = getBussViewJoinQuery(srcName, "");
        if (customerId != null) {
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put("customerID", customerId + "~" + "Long");
        }

        String qry = "";
        // The PostgreSQL branch casts the average to numeric because two-argument ROUND there
        // accepts numeric and not double precision. It then casts the result back so that Avg
        // keeps a floating-point type like the other branch.
        if (!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {

            qry =
                    "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID as PROBE_ID,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",MIN(Source.SOURCENAME) as SOURCENAME,MAX(MAXLATENCY) as Max,ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) as Avg,MIN(MINLATENCY) as Min," + groupByExpression + " as time,MAX(COLLECTIONTIME) as \"latestCollectiontime\",MIN(COLLECTIONTIME) as minTime," + displayDate + " as displayDate," + dateAndTime + " as dateAndTime, case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) >= MIN(ThresholdValues.RISING_RTT) then '" + risingSeverity + "' else case when  ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) > MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity1 + "'" + " else case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) <= MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity + "' end end end as status " + getMOProbeIDColum() + " from Source ";
            qry +=
                    getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup  on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID " + "join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID " + "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID " + "join " + rttTable + " on ProbeGroup.PROBE_ID = " + rttTable + ".PROBE_ID  where (((" + rttTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + rttTable + ".COLLECTIONTIME <= '" + endTime + "')) " + whereClause + " ) AND " + siteClause
                            + "COLLECTORTYPE_ID = " + 1 + " GROUP BY ProbeGroup.PROBE_ID," + groupByExpression + " ORDER BY minTime " + limitSuffix + ";";
        } else {
            qry =
                    "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID as PROBE_ID,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",MIN(Source.SOURCENAME) as SOURCENAME,MAX(MAXLATENCY) as Max,cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) as Avg,MIN(MINLATENCY) as Min," + groupByExpression + " as time,MAX(COLLECTIONTIME) as \"latestCollectiontime\",MIN(COLLECTIONTIME) as minTime," + displayDate + " as displayDate," + dateAndTime + " as \"dateAndTime\", case when cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) >= MIN(ThresholdValues.RISING_RTT) then '" + risingSeverity + "' else case when  cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) > MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity1 + "'" + " else case when cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) <= MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity + "' end end end as status " + getMOProbeIDColum() + " from Source ";
            qry +=
                    getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup  on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID " + "join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID " + "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID " + "join " + rttTable + " on ProbeGroup.PROBE_ID = " + rttTable + ".PROBE_ID  where (((" + rttTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + rttTable + ".COLLECTIONTIME <= '" + endTime + "')) " + whereClause + " ) AND " + siteClause
                            + "COLLECTORTYPE_ID = " + 1 + " GROUP BY ProbeGroup.PROBE_ID," + groupByExpression + " ORDER BY minTime " + limitSuffix + ";";
        }

        List param = new ArrayList();
        if (paramMap.get("probeID") != null) {
            param.add(paramMap.get("probeID"));
        }
        if (paramMap.get("customerID") != null) {
            param.add(paramMap.get("customerID"));
        }

        qry = constructLimitQuery(qry, tableInfo, param);
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getRttGraphData:: QueryMap:: " + toRet);
        return toRet;

    }

    public Map getLatestEchoRtt(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);

        // Descending order combined with a one-row limit returns only the latest sample inside the
        // window.
        String qry = "select " + getLimitPrefix(1) + " MAXLATENCY as \"maxRtt\",AVERAGE as \"avgRtt\",MINLATENCY as \"minRtt\",COLLECTIONTIME from " + rttTable + " where ( " + rttTable + ".COLLECTIONTIME >= '" + stTime + "' and " + rttTable + ".COLLECTIONTIME <= '" + endTime + "' and PROBE_ID = ? ) ORDER BY COLLECTIONTIME DESC " + getLimitSuffix(1) + "";

        List param = new ArrayList();

        param.add(probeId + "~" + "Long");
        return (getQueryDetails(qry, param));
    }

    public Map getLatestRttSLAViolation(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);

        String limitSuffix = getLimitSuffix(1);

        // The TOTALATTEMPTS!=0 condition keeps the per-row percentage divisions from dividing by
        // zero. As in the query above, only the newest qualifying row is returned.
        String qry = "select " + getLimitPrefix(1) + " ROUND(100*(1.0*(" + totalStatsTable + ".TOTALOVERTHRESHOLD))/(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"overThresholdPerc\",ROUND(100*(1.0*(" + totalStatsTable + ".TOTALERRORS))/(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"errorPerc\"  from " + totalStatsTable + " where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and PROBE_ID=? and " + totalStatsTable + ".TOTALATTEMPTS!=0 ORDER BY COLLECTIONTIME DESC " + limitSuffix + "";

        List param = new ArrayList();
        param.add(probeId + "~" + "Long");

        return getQueryDetails(qry, param);
    }

    // Returns Query to get the VOIP data
    public String getVOIPErrorsData(String probeId, TimeObject timeObj) {
        // The errors table and the stats table are resolved for the same range so that their
        // COLLECTIONTIME values can be equi-joined.
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String errorsTable = DynamicTableHandler.getInstance().getVoipErrorsTable(stTime, endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(errorsTable, timeColumn_display, timeObj.getInt("timeUnit"));

          String qry = "select " + displayDate + " as displayDate," + groupByExpression + " as time,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN(" + errorsTable + ".COLLECTIONTIME) as COLLECTIONTIME,SUM(PACKET_MIA) as MIA, SUM(PACKET_OUT_OF_SEQUENCE) as outOfSequence, SUM(PACKET_LATE_ARRIVAL) as lateArrival, SUM(INTERNAL_ERRORS) as operErrors,SUM(SYSTEM_BUSY) as operBusy,SUM(TOTALCOMPLETIONS) as totalSuccessfulOper,SUM(TOTALERRORS) as totalFailedOper from " + errorsTable + " INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID) " + "and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME)" + " join ProbeGroup on ProbeGroup.PROBE_ID = " + errorsTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where (( (" + errorsTable + ".COLLECTIONTIME >= '" + stTime + "') "
                + " AND (" + errorsTable + ".COLLECTIONTIME <= '" + endTime + "') ) " + "AND (" + errorsTable + ".PROBE_ID = " + Long.parseLong(probeId.trim()) + ") ) GROUP BY " + groupByExpression + " ORDER BY COLLECTIONTIME;";
        return qry;
    }
}
