package com.adventnet.me.opmanager.ipsla;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

public class IpslaQueryGenerator {
	private String roundFunc = "";

	public String getViolationsPercentageQry(String statsTable, final String tableName, final TimeObject timeObj) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String numOfViolationsQry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(ROUTER_DISPLAYNAME) as SOURCENAME,MIN(TARGETNAME)" +
        		" as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,X.probe as PROBE_ID,(SUM(X.sumOfIAJOUT)/NULLIF(SUM(Y.sum2),0))*100 as IAJ_AVG_OUT_VIOLATION,(SUM(X.sumOfIAJ)/NULLIF(SUM(Y.sum2),0))*100" +
        		" as IAJ_AVG_VIOLATION,(SUM(X.sumOfJitterAVG)/NULLIF(SUM(Y.sum2),0))*100 as JITTER_AVG_VIOLATION,(SUM(X.sumOfJitterMax)/NULLIF(SUM(Y.sum2),0))*100 as JITTER_MAX_VIOLATION,(SUM(X.sumOfOWTTAvg)/NULLIF(SUM(Y.sum2),0))*100 as OWTT_AVG_VIOLATION,(SUM(X.sumOfOWTTMax)/NULLIF(SUM(Y.sum2),0))*100 " +
        				"as OWTT_MAX_VIOLATION from (select PROBE_ID as probe,SUM(IAJ_AVG_OUT_VIOLATION) as sumOfIAJOUT,SUM(IAJ_AVG_VIOLATION)" +
        				" as sumOfIAJ,SUM(JITTER_AVG_VIOLATION) as sumOfJitterAVG,SUM(JITTER_MAX_VIOLATION)" +
        				" as sumOfJitterMax,SUM(OWTT_AVG_VIOLATION) as sumOfOWTTAvg,SUM(OWTT_MAX_VIOLATION) " +
        				"as sumOfOWTTMax from "+tableName+" where "+tableName+".COLLECTIONTIME between '"+stTime+"' and  '"+endTime+"' group by PROBE_ID) as X inner join "+
        				"(select PROBE_ID as probe,count(*) as sum2 from  "+statsTable+" where COLLECTIONTIME between '"+stTime+"' and  '"+endTime+"' group by PROBE_ID)" +
        				" as Y ON X.probe= Y.probe inner join ProbeGroup on ProbeGroup.PROBE_ID = X.probe inner join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID inner join Source on Source.SOURCE_ID = Collector.SOURCE_ID join NetFlow_Router on NetFlow_Router.ROUTER_ID=Source.SRC_ROUTER_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID group by ProbeGroup.PROBEGROUP_ID,X.probe";
       OpManagerLogger.printLog(4, "VideoViolation Query ::" + numOfViolationsQry);
        return numOfViolationsQry;

    }

	public String getTopCallPathsByPosJitter(final TimeObject timeObj, final int limit, final String srcName) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoSDTable = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String whereClause = getSrcWhereClause(srcName);
        final String qry = "select  " + getLimitPrefix(limit) + " MIN(Collector.COLLECTORNAME) as " + " COLLECTORNAME , " + videoSDTable + ".PROBE_ID, MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN(MIN_POS_JITTER) minVal,MAX(MAX_POS_JITTER) maxVal,ROUND(AVG(AVG_POS_JITTER)" + this.roundFunc + ",0) as avgVal," +
                "case when  AVG(AVG_POS_JITTER) >= MIN(ThresholdValues.RISING_JITTER) then '" + 3 + "' else case when AVG(AVG_POS_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)   then '" + 1 + "' else case when AVG(AVG_POS_JITTER) > MIN(ThresholdValues.FALLING_JITTER) then '" + 2 + "' end end end as Status," +
                "case when  MAX(AVG_POS_JITTER) >= MIN(ThresholdValues.RISING_JITTER) then '" + 3 + "' else case when MAX(AVG_POS_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)   then '" + 1 + "' else case when MAX(AVG_POS_JITTER) > MIN(ThresholdValues.FALLING_JITTER) then '" + 2 + "' end end end as maxValStatus from " + videoSDTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoSDTable + ".PROBE_ID join Collector on " +
                "Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on " +
                "Target.TARGET_ID = ProbeGroup.TARGET_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID where " + whereClause + " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' group by " + videoSDTable + ".PROBE_ID" + " " + "ORDER BY avgVal desc  " + getLimitSuffix(limit) + " ";
        OpManagerLogger.printLog(4, "PosJitter Query ::" + qry);
        return qry;
    }

    public String getTopCallPathsByNegJitter(final TimeObject timeObj, final int limit, final String srcName) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoSDTable = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String whereClause = getSrcWhereClause(srcName);
        final String qry = "select  " + getLimitPrefix(limit) + " MIN(Collector.COLLECTORNAME) as " + " COLLECTORNAME , " + videoSDTable + ".PROBE_ID, MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN(MIN_NEG_JITTER) minVal,MAX(MAX_NEG_JITTER) maxVal,ROUND(AVG(AVG_NEG_JITTER)" + this.roundFunc + ",0) as avgVal," +
                "case when  AVG(AVG_NEG_JITTER) >= MIN(ThresholdValues.RISING_JITTER) then '" + 3 + "' else case when AVG(AVG_NEG_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)   then '" + 1 + "' else case when AVG(AVG_NEG_JITTER) > MIN(ThresholdValues.FALLING_JITTER) then '" + 2 + "' end end end as Status," +
                "case when  MAX(AVG_NEG_JITTER) >= MIN(ThresholdValues.RISING_JITTER) then '" + 3 + "' else case when MAX(AVG_NEG_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)   then '" + 1 + "' else case when MAX(AVG_NEG_JITTER) > MIN(ThresholdValues.FALLING_JITTER) then '" + 2 + "' end end end as maxValStatus from " + videoSDTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoSDTable + ".PROBE_ID join Collector on " +
                "Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on " +
                "Target.TARGET_ID = ProbeGroup.TARGET_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID where " + whereClause + " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' group by " + videoSDTable + ".PROBE_ID" + " " + "ORDER BY avgVal desc  " + getLimitSuffix(limit) + " ";
        return qry;
    }

    public String getTopCallPathsByVideoLatency(final TimeObject timeObj, final int limit, final String srcName) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoSDTable = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String whereClause = getSrcWhereClause(srcName);
        final String qry = "select  " + getLimitPrefix(limit) + " MIN(Collector.COLLECTORNAME) as COLLECTORNAME  , MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN(MIN_OWTT) as minVal,MAX(MAX_OWTT) as maxVal,ROUND(AVG(AVG_OWTT)" + this.roundFunc + ",0) as avgVal, " +
                "case when  AVG(AVG_OWTT) >= MIN(ThresholdValues.RISING_LATENCY) then '" + 3 + "' else case when AVG(AVG_OWTT) <= MIN(ThresholdValues.FALLING_LATENCY)  then '" + 1 + "' else case when AVG(AVG_OWTT) > MIN(ThresholdValues.FALLING_LATENCY) then '" + 2 + "' end end end as Status," +
                "case when  MAX(MAX_OWTT) >= MIN(ThresholdValues.RISING_LATENCY) then '" + 3 + "' else case when MAX(MAX_OWTT) <= MIN(ThresholdValues.FALLING_LATENCY)  then '" + 1 + "' else case when MAX(MAX_OWTT) > MIN(ThresholdValues.FALLING_LATENCY) then '" + 2 + "' end end end as maxValStatus from " + videoSDTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoSDTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on " +
                "Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = " +
                "ProbeGroup.TARGET_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID where " + whereClause + " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' group by " + videoSDTable + ".PROBE_ID" + " ORDER BY avgVal desc  " + getLimitSuffix(limit) + " ";
        return qry;
    }

    public String getTopCallPathsByIPDVJitter(final TimeObject timeObj, final int limit, final String srcName) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoSDTable = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String whereClause = getSrcWhereClause(srcName);
        final String qry = "select  " + getLimitPrefix(limit) + " MIN(Collector.COLLECTORNAME) as " + " COLLECTORNAME , " + videoSDTable + ".PROBE_ID, MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,ROUND(AVG(AVG_IA_OUT_JITTER)" + this.roundFunc + ",0) as avgVal," +
                "case when  AVG(AVG_IA_OUT_JITTER) >= MIN(ThresholdValues.RISING_IJ) then '" + 3 + "' else case when AVG(AVG_IA_OUT_JITTER) <= MIN(ThresholdValues.FALLING_IJ)   then '" + 1 + "' else case when AVG(AVG_IA_OUT_JITTER) > MIN(ThresholdValues.FALLING_IJ) then '" + 2 + "' end end end as Status," +
                "case when  MAX(AVG_IA_OUT_JITTER) >= MIN(ThresholdValues.RISING_IJ) then '" + 3 + "' else case when MAX(AVG_IA_OUT_JITTER) <= MIN(ThresholdValues.FALLING_IJ)   then '" + 1 + "' else case when MAX(AVG_IA_OUT_JITTER) > MIN(ThresholdValues.FALLING_IJ) then '" + 2 + "' end end end as maxValStatus from " + videoSDTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoSDTable + ".PROBE_ID join Collector on " +
                "Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on " +
                "Target.TARGET_ID = ProbeGroup.TARGET_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID where " + whereClause + " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' group by " + videoSDTable + ".PROBE_ID" + " " + "ORDER BY avgVal desc  " + getLimitSuffix(limit) + " ";
        OpManagerLogger.printLog(4, "IPDVJitter Query ::" + qry);
        return qry;
    }

    public Map getJitterPOSNEGSD(final TimeObject timeObj, final Long probeId) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoJitterSD = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String timeColumn = "COLLECTIONTIME";
        final String groupByExpression = getGroupByExpression(videoJitterSD, timeColumn, timeObj.getInt("timeUnit"));
        final String qry = "select MIN(ProbeGroup.PROBE_ID),MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(Target.TARGET_ID) as TARGET_ID,AVG(AVG_NEG_JITTER) * -1 as maxVal,AVG(AVG_POS_JITTER) as minVal,AVG(AVG_POS_NEG_JITTER) as avgVal from " + videoJitterSD + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoJitterSD + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and ProbeGroup.PROBE_ID=" + probeId + " group by " + groupByExpression + " ORDER BY COLLECTIONTIME";
        OpManagerLogger.printLog(4, "VideoGrp Query ::" + qry);
        return this.getQueryDetails(qry, new ArrayList());

    }

    public Map getAvgJitterSD(final TimeObject timeObj, final Long probeId, final String filedName) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoJitterSD = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String timeColumn = "COLLECTIONTIME";
        final String groupByExpression = getGroupByExpression(videoJitterSD, timeColumn, timeObj.getInt("timeUnit"));
        final String qry = "select MIN(ProbeGroup.PROBE_ID),MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(Target.TARGET_ID) as TARGET_ID ,AVG(" + filedName + ") as avgVal from " + videoJitterSD + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoJitterSD + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and ProbeGroup.PROBE_ID=" + probeId + " group by " + groupByExpression + " ORDER BY COLLECTIONTIME";
        OpManagerLogger.printLog(4, "VideoGrp Query 1 ::" + qry);
        return this.getQueryDetails(qry, new ArrayList());
    }

    public Map getVideoLatencyGraph(final TimeObject timeObj, final Long probeId) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String videoJitterSD = DynamicTableHandler.getInstance().getVideoSDTable(stTime, endTime);
        final String timeColumn = "COLLECTIONTIME";
        final String groupByExpression = getGroupByExpression(videoJitterSD, timeColumn, timeObj.getInt("timeUnit"));
        final String qry = "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(Target.TARGET_ID) as TARGET_ID,MAX(MAX_OWTT) as maxVal,MIN(MIN_OWTT) as minVal,AVG(AVG_OWTT) as avgVal from " + videoJitterSD + " join ProbeGroup on ProbeGroup.PROBE_ID = " + videoJitterSD + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and ProbeGroup.PROBE_ID=" + probeId + " group by " + groupByExpression + " ORDER BY COLLECTIONTIME";
        return this.getQueryDetails(qry, new ArrayList());

    }

    public Map getVideoErrorGraph(final TimeObject timeObj, final String probeId) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        final String errorsTable = DynamicTableHandler.getInstance().getVideoDataTable(stTime, endTime);
        final String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        final String timeColumn = "COLLECTIONTIME";
        String addDateStr = IPSLAUtil.getInstance().addOffsetToDateQuery(totalStatsTable + "." + timeColumn, PureServerUtils.getDatabaseName().toLowerCase(), 0); // No I18N
        String timeColumn_display = "MIN(" + addDateStr + ")"; // No I18N
        final String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, timeObj.getInt("timeUnit"));
        String qryColumnToDateFunction;
        getDateFormat(timeColumn_display, timeObj.getInt("timeUnit")); // No I18N
        String whereClause = ""; // No I18N
        if ((probeId != null) && (!(probeId.equals("")))) {
            whereClause = " and " + totalStatsTable + ".PROBE_ID=" + Long.parseLong(probeId.trim()); // No I18N
        }
        qryColumnToDateFunction = getDateFormat("MIN(" + totalStatsTable + ".COLLECTIONTIME)", 10); // NO i18n
        final String qry = "select MIN(" + totalStatsTable + ".PROBE_ID) as PROBE_ID,MIN(" + totalStatsTable + ".COLLECTIONTIME) as COLLECTIONTIME," + qryColumnToDateFunction + " as time," +
                "ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS))/NULLIF(SUM(TOTALATTEMPTS),0))" + roundFunc + ",2) as successPerc," +
                "ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALERRORS))/NULLIF(SUM(" + totalStatsTable + ".TOTALATTEMPTS),0)" + roundFunc + ",2) AS failPerc, " +
                "ROUND(100*(1.0*(SUM(ERRORS))/NULLIF(SUM(TOTALATTEMPTS),0))" + roundFunc + ",2) AS internalErrors from " + totalStatsTable + " JOIN " + errorsTable + " on " +
                " (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID and " + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME ) " +
                "where " + totalStatsTable + ".collectiontime >= '" + stTime + "' and " + totalStatsTable + ".collectiontime <= '" + endTime + "' " + whereClause + " group by " + groupByExpression + " order by " + "COLLECTIONTIME" + ";";
        OpManagerLogger.printLog(4, "VIDEO Error AVILABILITY Query ::" + qry);
        return this.getQueryDetails(qry, new ArrayList());

    }
}
