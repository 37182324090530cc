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

// Builds SQL queries for top call paths by MOS and packet loss, and for MOS and jitter report data.
public class IpslaQueryGenerator {

	/**
	 * Returns the query text and its ordered bind values for the top call paths by MOS, busiest
	 * first, limited by limit. A null tableInfo, or one without a customerId, leaves the site
	 * filter off.
	 */
	public Map getTopCallPathsByMOS(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo){
		String qry = "";
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
        // Fills paramMap with "srcName" only when the source clause needs a bind value. That value
        // has to be added to param after customerID below.
        String whereClause = getSrcWhereClause(srcName, paramMap);
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        if(tableInfo != null){
            customerId = (tableInfo.customerId != null)?tableInfo.customerId.toString():null;
        }
        // Built whether or not srcName is set, so it is appended to the query in both cases.
        userFilter = getBussViewJoinQuery(srcName, "");
        if(customerId != null){
            siteClause = " ManagedObject.SITEID in (?) and ";
            // The value carries its type after "~", so the customer id is bound as a Long for the
            // single "?" in siteClause.
            paramMap.put("customerID", customerId+"~"+"Long");
        }
        qry ="select  "+getLimitPrefix(limit)+" MIN(ProbeGroup.PROBE_ID) as PROBE_ID,"+
                    "MIN(Source.SOURCE_ID) as SOURCE_ID,"
                    +"MIN(Source.SOURCENAME) as SOURCENAME,"
                    +"MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\","
                    +"MIN(Target.TARGET_ID) as TARGET_ID,"
                    +"ROUND(MIN(MIN_MOS/100),1) minVal,ROUND(MAX(MAX_MOS/100),1) maxVal,ROUND(AVG(AVG_MOS)/100,0) as avgVal,"
                    +"case when AVG(AVG_MOS)/100 >= MIN(ThresholdValues.RISING_MOS) then '1' else case when  AVG(AVG_MOS)/100 > MIN(ThresholdValues.FALLING_MOS) then '2' else case when AVG(AVG_MOS)/100 <= MIN(ThresholdValues.FALLING_MOS) then '3' end end end as \"Status\","
                    +"case when MIN(MIN_MOS)/100 >= MIN(ThresholdValues.RISING_MOS) then '1' else case when  MIN(MIN_MOS)/100 > MIN(ThresholdValues.FALLING_MOS) then '2' else case when MIN(MIN_MOS)/100 <= MIN(ThresholdValues.FALLING_MOS) then '3' end end end as minValStatus"+getMOProbeIDColum()+"  from "+voipJitterTable
                    +" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterTable+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
        // business view joins
        qry +=getMOJoinQry(srcName)+userFilter;

        qry +=         " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "+
                    "join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                    +"where "+siteClause+whereClause+" COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' "
                    +"group by "+voipJitterTable+".PROBE_ID ORDER BY avgVal desc  "+getLimitSuffix(limit)+" ";
        // The bind order must match the order of "?" in the SQL. siteClause comes before
        // whereClause, so customerID goes first and srcName second.
        List param = new ArrayList();
        if(paramMap.get("customerID") != null){
            param.add(paramMap.get("customerID"));
        }
        if(paramMap.get("srcName") != null){
            param.add(paramMap.get("srcName"));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByMOS:: QueryMap:: "+toRet);
        return toRet;
	}
    
    /**
     * Same as the four-argument form with no source filter and no site filter.
     */
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, int limit){
        return getTopCallPathsByPacketLoss(timeObj, limit, null);
    }
    /**
     * Uses a fixed limit of 5 rows.
     */
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, String srcName){
        return getTopCallPathsByPacketLoss(timeObj, 5, srcName);
    }
    
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, int limit, String srcName){
        return getTopCallPathsByPacketLoss(timeObj, limit, srcName, null);
    }
    
    /**
     * Returns the query text and its ordered bind values for the top call paths by packet loss,
     * highest average first. This uses the same site and source filtering rules as
     * getTopCallPathsByMOS.
     */
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo){
        String qry = "";
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String timeColumn="COLLECTIONTIME";
        // The returned expression is not used here. The query groups by ProbeGroup.PROBE_ID only.
        getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
        String whereClause = getSrcWhereClause(srcName, paramMap);
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        if(tableInfo != null){
            customerId = (tableInfo.customerId != null)?tableInfo.customerId.toString():null;
        }
        userFilter = getBussViewJoinQuery(srcName, "");
        if(customerId != null){
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put("customerID", customerId+"~"+"Long");
        }
        // The queries for the two databases differ only in how avgVal is rounded. Any change to
        // the joins, filters or status cases has to be made in both branches.
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
            qry ="select "+getLimitPrefix(limit)+" MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID,"+
                        "MIN(Source.SOURCE_ID) as SOURCE_ID,"
                        +"MIN(Source.SOURCENAME) as SOURCENAME,"
                        +"MIN(ProbeGroup.TARGETDISPLAYNAME) as TARGETNAME,"
                        +"MIN(Target.TARGET_ID) as TARGET_ID,"
                        +"MIN(PACKETLOSS_PERC) as minVal,"
                        +"MAX(PACKETLOSS_PERC) as maxVal,"
                        +"ROUND(AVG(PACKETLOSS_PERC),2) as avgVal,"
                        +"(SUM(TOTALCOMPLETIONS)*1000) as totalPackets,"
                        +" case when  (AVG(PACKETLOSS_PERC)) >="
                        +" MIN(ThresholdValues.RISING_PACKETLOSS) then '3'"
                        +" else case when (AVG(PACKETLOSS_PERC)) <="
                        +" MIN(ThresholdValues.FALLING_PACKETLOSS) then '1'"
                        +" else case when (AVG(PACKETLOSS_PERC)) >"
                        +" MIN(ThresholdValues.FALLING_PACKETLOSS) then '2'"
                        +" end end end as \"Status\","
                        +" case when  (MAX(PACKETLOSS_PERC)) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3'"
                        +" else case when (MAX(PACKETLOSS_PERC)) <= MIN(ThresholdValues.FALLING_PACKETLOSS) then '1'"
                        +" else case when (MAX(PACKETLOSS_PERC)) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2'"
                        +" end end end as maxValStatus"+getMOProbeIDColum()+" from "
                        +voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
            qry +=getMOJoinQry(srcName)+userFilter;
            qry +=                    " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
                        +"join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                        +"join "+totalStatsTable+" on ( "+totalStatsTable+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) "
                        +"where "+siteClause+whereClause+" "+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "
                        +"group by ProbeGroup.PROBE_ID order by avgVal desc "+getLimitSuffix(limit)+" ";
        } else {
            qry ="select "+getLimitPrefix(limit)+" MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID,"+
                    "MIN(Source.SOURCE_ID) as SOURCE_ID,"
                    +"MIN(Source.SOURCENAME) as SOURCENAME,"
                    +"MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\","
                    +"MIN(Target.TARGET_ID) as TARGET_ID,"
                    +"MIN(PACKETLOSS_PERC) as minVal,"
                    +"MAX(PACKETLOSS_PERC) as maxVal,"
                    +"cast(ROUND(CAST(AVG(PACKETLOSS_PERC) as numeric),2) as double precision) as avgVal,"
                    +"(SUM(TOTALCOMPLETIONS)*1000) as totalPackets,"
                    +" case when  (AVG(PACKETLOSS_PERC)) >="
                    +" MIN(ThresholdValues.RISING_PACKETLOSS) then '3'"
                    +" else case when (AVG(PACKETLOSS_PERC)) <="
                    +" MIN(ThresholdValues.FALLING_PACKETLOSS) then '1'"
                    +" else case when (AVG(PACKETLOSS_PERC)) >"
                    +" MIN(ThresholdValues.FALLING_PACKETLOSS) then '2'"
                    +" end end end as \"Status\","
                    +" case when  (MAX(PACKETLOSS_PERC)) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3'"
                    +" else case when (MAX(PACKETLOSS_PERC)) <= MIN(ThresholdValues.FALLING_PACKETLOSS) then '1'"
                    +" else case when (MAX(PACKETLOSS_PERC)) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2'"
                    +" end end end as maxValStatus"+getMOProbeIDColum()+" from "
                    +voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
        qry +=getMOJoinQry(srcName)+userFilter;
        qry +=                " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
                +"join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                +"join "+totalStatsTable+" on ( "+totalStatsTable+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) "
                +"where "+siteClause+whereClause+" "+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "
                +"group by ProbeGroup.PROBE_ID order by avgVal desc "+getLimitSuffix(limit)+" ";
        }
        List param = new ArrayList();
        if(paramMap.get("customerID") != null){
            param.add(paramMap.get("customerID"));
        }
        if(paramMap.get("srcName") != null){
            param.add(paramMap.get("srcName"));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByPacketLoss:: QueryMap:: "+toRet);
        return toRet;
    }
    
    /**
     * Builds a per-interval MOS query for one probe. probeId must parse as a long, or a
     * NumberFormatException is thrown before any SQL is built.
     */
    public String getMOSData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
        
        // Both calls are made only for their effect. Their results are not used, and the query
        // groups by the alias time taken from dateFormat.
        getGroupByExpression(voipJitterTable, timeColumn, timeObj.getInt("timeUnit"));
        getDateFormat(voipJitterTable, timeColumn_display, timeObj.getInt("timeUnit"));
        
        qry = "select MIN("+timeColumn+") as COLLECTIONTIME,"+dateFormat("MIN("+timeColumn+")", 1)+" as time,"
                    +"MIN(SOURCENAME) as SOURCENAME,"
                    +"MIN(TARGETNAME) as TARGETNAME,"
                    +"SUM(MIN_MOS),SUM(MAX_MOS),count(collectiontime),"
                    +"(SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT("+getDateFormat("MIN(COLLECTIONTIME)", 10)+")*200) as Avg,"
                    +"case when (MIN_MOS + MAX_MOS)/200 >= 4.0 then '1' else case when  (MIN_MOS + MAX_MOS)/200 >= 3.0 then '2' else case when (MIN_MOS + MAX_MOS)/200 >= 0 then '3' end end end as CATEGORY"
                    +" from "+voipJitterTable+" "
                    +"join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterTable+".PROBE_ID "
                    +"join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                    +"join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
                    +"join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
                    +"where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' and "+voipJitterTable+".PROBE_ID = '"+toProbeIdLiteral(probeId)+"' "
                    +"group by time order by "+timeColumn+";";
        
        return qry;
    }
    /**
     * Like getMOSData, but groups by the time-unit expression and also returns the display date
     * and the per-bucket min and max MOS.
     */
    public String getMinMaxMOSData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
        
        String groupField = getGroupByExpression(voipJitterTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayedField = getDateFormat(voipJitterTable, timeColumn_display, timeObj.getInt("timeUnit"));
        
        qry = "select MIN("+timeColumn+") as COLLECTIONTIME,"+groupField+" as time,"+displayedField+" as displayDate,"
                    +"MIN(SOURCENAME) as SOURCENAME,"
                    +"MIN(TARGETNAME) as TARGETNAME,"
                    +"SUM(MIN_MOS)/(100*count(collectiontime)) as minMOS,SUM(MAX_MOS)/(100*count(collectiontime)) as maxMOS,"
                    +"(SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT("+getDateFormat("MIN(COLLECTIONTIME)", 10)+")*200) as Avg,"
                    +"case when (MIN_MOS + MAX_MOS)/200 >= 4.0 then '1' else case when  (MIN_MOS + MAX_MOS)/200 >= 3.0 then '2' else case when (MIN_MOS + MAX_MOS)/200 >= 0 then '3' end end end as CATEGORY"
                    +" from "+voipJitterTable+" "
                    +"join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterTable+".PROBE_ID "
                    +"join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                    +"join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
                    +"join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
                    +"where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' and "+voipJitterTable+".PROBE_ID = "+toProbeIdLiteral(probeId)+" "
                    +"group by time order by "+timeColumn+";";
        
        return qry;
    }
    
    /**
     * Builds the per-interval mean jitter query for one probe from the source-to-destination
     * table, ordered by the earliest time in each bucket.
     */
    public String getJitterSDData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterSD+".COLLECTIONTIME)";
        
        String groupField = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
        String displayedField = getDateFormat(voipJitterSD, timeColumn_display, timeObj.getInt("timeUnit"));
        
        qry = "select "+displayedField+" as displayDate,"+groupField+" as time,MIN("+timeColumn+") as minTime,"
                    +"MIN(SOURCENAME) as SOURCENAME,"
                    +"MIN(TARGETNAME) as TARGETNAME,"
                    +"sum(AVG_POSITIVE_JITTER)/count(COLLECTIONTIME) as meanPositiveJitter,"
                    +"sum(AVG_NEGATIVE_JITTER)/count(COLLECTIONTIME) as meanNegativeJitter "
                    +"from "+voipJitterSD+"  join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
                    +"join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
                    +"where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' "
                    +"and  "+voipJitterSD+".PROBE_ID = '"+toProbeIdLiteral(probeId)+"' group by time order by minTime;";
        
        return qry;
    }
    
    /**
     * Same as getJitterSDData but reads the destination-to-source table. It has no ORDER BY, so
     * the order of the buckets is left to the database.
     */
    public String getJitterDSData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterDS+".COLLECTIONTIME)";
        
        String groupField = getGroupByExpression(voipJitterDS, timeColumn, timeObj.getInt("timeUnit"));
        String displayedField = getDateFormat(voipJitterDS, timeColumn_display, timeObj.getInt("timeUnit"));
        
        qry = "select "+displayedField+" as displayDate,"+groupField+" as time,"
                    +"MIN(SOURCENAME) as SOURCENAME,"
                    +"MIN(TARGETNAME) as TARGETNAME,"
                    +"sum(AVG_POSITIVE_JITTER)/count(COLLECTIONTIME) as meanPositiveJitter,"
                    +"sum(AVG_NEGATIVE_JITTER)/count(COLLECTIONTIME) as meanNegativeJitter "
                    +"from "+voipJitterDS+"  join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
                    +"join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
                    +"where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' "
                    +"and  "+voipJitterDS+".PROBE_ID = '"+toProbeIdLiteral(probeId)+"' group by time;";
        
        return qry;
    }

    /**
     * Reduces the id to the digits of a long, so only a number reaches the SQL text. For example,
     * " 42 " becomes "42" and "042" becomes "42". A null id throws NullPointerException, and
     * non-numeric text throws NumberFormatException.
     */
    private static String toProbeIdLiteral(String probeId){
        return String.valueOf(Long.parseLong(probeId.trim()));
    }
}
