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

/**
 * Builds report SQL for IPSLA VoIP probes. Each query is assembled as a string for the current
 * database, and its bind values are collected separately in placeholder order.
 */
public class IpslaQueryGenerator {

    /**
     * Returns the packet loss history for both directions (SD and DS), one row per probe and time
     * bucket. A null tableInfo means no site filter and no limit taken from it.
     */
    public Map getPacketLossHistory(TimeObject timeObj, String probeId,IpslaReportObject tableInfo) {

        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        // The source tables are chosen from the requested time range, so all three names must come
        // from the same stTime and endTime for the join on COLLECTIONTIME to line up.
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        String timeColumn = "COLLECTIONTIME";
        // Rows are grouped by bucket, so the shown time is the earliest collection time in each
        // bucket.
        String timeColumn_display = "MIN("+voipJitterSD+".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn,timeObj.getInt("timeUnit"));
        // The date format follows the time unit of the chosen stats table, not the unit requested
        // in timeObj.
        String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(totalStatsTable) );
        getDateFormat(timeColumn_display, timeObj.getInt("timeUnit"));
        String limitSuffix = getLimitSuffix(tableInfo);
        String whereClause = isProbeIdEquals(probeId,paramMap);

        String siteClause = "";
        String userFilter="";
        String customerId =null;
        String srcName = null ;
        // An empty probeId is treated like null, so no source name is passed to the join builders.
        if(probeId != null && probeId.length() > 0){
            srcName = probeId ;
        }
        if (tableInfo!=null){
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString():null;   // No I18N

        }
        userFilter = getBussViewJoinQuery(srcName, "");
        // The site clause is placed in the WHERE before the probe clause. Its placeholder
        // therefore binds first.
        if(customerId != null){
            siteClause = " ManagedObject.SITEID in (?) and ";
            // Bind values carry their type after a "~", for example "42~Long".
            paramMap.put("customerID",customerId+"~"+"Long");  // No I18N
        }
        String qry = "";

        // Every dialect other than PostgreSQL uses the first form. Both forms must return the same
        // columns under the same aliases.
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            // totalPacketsSent is TOTALCOMPLETIONS times 1000, so 3 completions in a bucket give
            // 3000. Status per direction is '3' when the average loss percent is at or above the
            // rising threshold, '1' at or below the falling one, and '2' in between. With rising
            // 5, falling 2 and an average of 3.4, the status is '2'. A null average gives a null
            // status.
            qry = "select "+ dateAndTime + " as displayDate, " + groupByExpression + " as time,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as TARGETNAME,MIN("+voipJitterSD+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum("+voipJitterSD+".PACKETLOSS) as packetLossSD,sum("+voipJitterDS+".PACKETLOSS) as packetLossDS,ROUND(avg("+voipJitterSD+".PACKETLOSS_PERC),2) as packLossPercSD,ROUND(avg("+voipJitterDS+".PACKETLOSS_PERC),2) as packLossPercDS,case when AVG("+voipJitterSD+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) <=MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as status,case when AVG("+voipJitterDS+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as packetLossDSStatus "+getMOProbeIDColum()+" from "+voipJitterSD+" JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) JOIN "+voipJitterDS+" on ("+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
            qry = qry +getMOJoinQry(srcName)+
                    userFilter+
                    " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "+siteClause+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"' "+whereClause+" group by ProbeGroup.PROBE_ID,"+groupByExpression+" order by COLLECTIONTIME "+limitSuffix+";";  // No I18N
        }else{
            // PostgreSQL folds unquoted aliases to lower case, so mixed-case aliases are quoted to
            // keep the names callers read. ROUND with a scale needs a numeric argument, so the
            // average is cast to numeric and back to double precision.
            qry = "select "+ dateAndTime + " as displayDate, " + groupByExpression + " as time,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN("+voipJitterSD+".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum("+voipJitterSD+".PACKETLOSS) as \"packetLossSD\",sum("+voipJitterDS+".PACKETLOSS) as \"packetLossDS\",cast(ROUND(cast(avg("+voipJitterSD+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPercSD\",cast(ROUND(cast(avg("+voipJitterDS+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPercDS\",case when AVG("+voipJitterSD+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) <=MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as status,case when AVG("+voipJitterDS+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as \"packetLossDSStatus\" "+getMOProbeIDColum()+" from "+voipJitterSD+" JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) JOIN "+voipJitterDS+" on ("+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
            qry = qry +getMOJoinQry(srcName)+
                    userFilter+
                    " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "+siteClause+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"' "+whereClause+" group by ProbeGroup.PROBE_ID,"+groupByExpression+" order by \"COLLECTIONTIME\" "+limitSuffix+";";  // No I18N
        }

        // The list order must match the placeholder order in the query: site first, then probe.
        // Either value is left out when it is absent.
        List param = new ArrayList();
        if(paramMap.get("customerID") != null ) {
            param.add(paramMap.get("customerID"));
        }
        if(paramMap.get("probeID") != null ) {
            param.add(paramMap.get("probeID"));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4,"IPSLA getPacketLossHistory:: QueryMap:: "+toRet);
        return toRet;
    }

    /**
     * Packet loss history for the source-to-destination direction of one probe. probeId must be
     * present, because the query always has exactly one PROBE_ID placeholder.
     */
    public Map getPacketLossHistorySD(TimeObject timeObj, String probeId) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String timeColumn = "COLLECTIONTIME";
        // Grouping is by time bucket only, since the query is limited to a single probe.
        String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn,timeObj.getInt("timeUnit"));

        String qry = "";
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            qry = "select MIN("+voipJitterSD+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterSD+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum("+voipJitterSD+".PACKETLOSS) as packetLoss,ROUND(avg("+voipJitterSD+".PACKETLOSS_PERC),2) as packLossPerc from "+voipJitterSD+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID where "+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by COLLECTIONTIME;";  // No I18N
        }else{
            // Here ordering uses the table column rather than the quoted alias. The same applies
            // to the DS variant.
            qry = "select MIN("+voipJitterSD+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterSD+".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum("+voipJitterSD+".PACKETLOSS) as \"packetLoss\",cast(ROUND(cast(avg("+voipJitterSD+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPerc\" from "+voipJitterSD+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID where "+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by "+voipJitterSD+".COLLECTIONTIME;";  // No I18N
        }

        List param = new ArrayList();
        param.add(probeId+"~"+"Long");
        return getQueryDetails(qry, param);
    }

    /**
     * Destination-to-source counterpart of getPacketLossHistorySD, with the same single bound
     * probe id.
     */
    public Map getPacketLossHistoryDS(TimeObject timeObj, String probeId) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        String timeColumn = "COLLECTIONTIME";
        String groupByExpression = getGroupByExpression(voipJitterDS, timeColumn,timeObj.getInt("timeUnit"));

        String qry = "";
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            qry = "select MIN("+voipJitterDS+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterDS+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+voipJitterDS+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum("+voipJitterDS+".PACKETLOSS) as packetLoss,ROUND(avg("+voipJitterDS+".PACKETLOSS_PERC),2) as packLossPerc from "+voipJitterDS+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterDS+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterDS+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID where "+voipJitterDS+".collectiontime >= '"+stTime+"' and "+voipJitterDS+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by COLLECTIONTIME;";  // No I18N
        }else{
            qry = "select MIN("+voipJitterDS+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterDS+".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN("+voipJitterDS+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum("+voipJitterDS+".PACKETLOSS) as \"packetLoss\",cast(ROUND(cast(avg("+voipJitterDS+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPerc\" from "+voipJitterDS+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterDS+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterDS+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID where "+voipJitterDS+".collectiontime >= '"+stTime+"' and "+voipJitterDS+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by "+voipJitterDS+".COLLECTIONTIME;";  // No I18N
        }

        List param = new ArrayList();
        param.add(probeId+"~"+"Long");
        return getQueryDetails(qry, param);
    }

    /**
     * Returns only the SQL for the newest VoIP sample in the range. Bind values for the probe
     * filter are appended to psStmtValues, with their types in psStmtValTypes, so the caller must
     * run the query with those lists.
     */
    public String getLatestVoipMetrics(TimeObject timeObj, String probeId, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        String timeColumn_display = voipJitterSD+".COLLECTIONTIME";
        String displayDate = getDateFormatFull(timeColumn_display, timeObj.getInt("timeUnit"));
        // Both a prefix and a suffix limit of one row are added, because each dialect takes only
        // one of the two forms. The other one is expected to be empty.
        String limitSuffix = getLimitSuffix(1);
        String limitPrefix = getLimitPrefix(1);
        String whereClause = isProbeIdEquals(probeId,psStmtValues,psStmtValTypes);

        String qry = "";
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            // The DS row is joined on the same probe and collection time, so a sample missing from
            // either direction is dropped. Sorting by time descending makes the single returned
            // row the latest one.
            qry = "select "+limitPrefix+" "+displayDate+" as displayDate,ProbeGroup.PROBE_ID as PROBE_ID,"+voipJitterSD+".AVG_OWLATENCY as avgVal,"+voipJitterSD+".AVG_JITTER as avgJitterSD,"+voipJitterDS+".AVG_JITTER as avgJitterDS,ROUND("+voipJitterSD+".PACKETLOSS_PERC,2) as packetlossSD,ROUND("+voipJitterDS+".PACKETLOSS_PERC,2) as packetlossDS,"+voipJitterDS+".AVG_OWLATENCY as avgValDS from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) where "+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+whereClause+" ORDER BY "+voipJitterSD+".COLLECTIONTIME DESC "+limitSuffix+";";
        }else {
            qry = "select "+limitPrefix+" "+displayDate+" as displayDate,ProbeGroup.PROBE_ID as PROBE_ID,"+voipJitterSD+".AVG_OWLATENCY as avgVal,"+voipJitterSD+".AVG_JITTER as avgJitterSD,"+voipJitterDS+".AVG_JITTER as avgJitterDS,cast(ROUND(cast("+voipJitterSD+".PACKETLOSS_PERC as numeric),2) as double precision) as packetlossSD,cast(ROUND(cast("+voipJitterDS+".PACKETLOSS_PERC as numeric),2) as double precision) as packetlossDS,"+voipJitterDS+".AVG_OWLATENCY as avgValDS from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) where "+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+whereClause+" ORDER BY "+voipJitterSD+".COLLECTIONTIME DESC "+limitSuffix+";";
        }
        return qry;
    }

}
