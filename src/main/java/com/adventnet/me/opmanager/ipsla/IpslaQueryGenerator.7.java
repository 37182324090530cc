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

// Builds SQL query strings for IPSLA and VoIP reports, such as top
// locations, top call paths, packet error statistics and probe availability.
// Query parameters are passed as "value~type" strings.
public class IpslaQueryGenerator {
	public Map getTop5LocationsByMOSAvg(TimeObject timeObj, String srcName) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + voipJitterTable + "." + timeColumn + ")";
		getGroupByExpression(voipJitterTable, "COLLECTIONTIME", timeObj.getInt("timeUnit"));
		String whereClause = "";
		List param = new ArrayList();
		if (srcName != null) {
			whereClause = "Source.SOURCENAME=? and ";
			param.add(srcName + "~" + "String");
		}
		String qry = "select " + getLimitPrefix(5) + " Source.SOURCE_ID,"
				+ "MIN(Source.SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as \"targetName\"," + getDateFormat("MIN(COLLECTIONTIME)", 10)
				+ " as time," + "count(DISTINCT(ProbeGroup.PROBE_ID)) as \"totalCallPaths\",AVG(AVG_MOS) as Avg,MIN(AVG_MOS) as minAvg "
				+getMOProbeIDColum()+" from "
				+ voipJitterTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable
				+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID "+getMOJoinQry(srcName)
				+ getBussViewJoinQuery(srcName, "") + " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where " + whereClause
				+ " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime
				+ "' group by Source.source_id order by Avg,minAvg " + getLimitSuffix(5) + " ;";
		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4, "IPSLA getTop5LocationsByMOSAvg:: QueryMap:: " + toRet);
		return toRet;
	}

	public Map getTopLocationsByBadPath(TimeObject timeObj,String srcName) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
		String whereClause = "";
		List param = new ArrayList();
		if (srcName != null) {
			whereClause = "Source.SOURCENAME=? and ";
			param.add(srcName + "~" + "String");
		}
		String qry = "select Source.SOURCE_ID,MIN(ProbeGroup.PROBE_ID)"
				+ " as PROBE_ID,MIN(COLLECTIONTIME) as time,COUNT(DISTINCT(ProbeGroup.PROBE_ID)) as \"numBadCallPaths\" from "
				+ voipJitterTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable
				+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
				+ getBussViewJoinQuery(srcName, " JOIN ManagedObject on ManagedObject.NAME=Source.SOURCENAME ") + " where " + whereClause + " COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime + "' and ( (AVG_MOS/100) < 3.0 and (AVG_MOS/100) >= 0 ) "
				+ "group by Source.SOURCE_ID order by \"numBadCallPaths\",time;";
		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4, "IPSLA getTopLocationsByBadPath:: QueryMap:: " + toRet);
		return toRet;
	}

	public String getTop5CallPaths(TimeObject timeObj, String sourceId) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + voipJitterTable + "." + timeColumn + ")";
		// quotes are doubled since the value is inlined into the SQL literal
		String safeSourceId = sourceId == null ? null : sourceId.replace("'", "''");
		String qry = "select " + getLimitPrefix(5) + " MIN(collectiontime) as collectiontime,"
				+ getDateFormat("MIN(COLLECTIONTIME)", 10) + " as displayDate,"
				+ "MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME," + getDateFormat("MIN(COLLECTIONTIME)", 10)
				+ " as time," + "ProbeGroup.PROBE_ID,ROUND((AVG(AVG_MOS))/100,0) as mosAvg, MIN(AVG_MOS),"
				+ "case when (AVG(AVG_MOS))/100 >= 4.0 then '" + "1"
				+ "' else case when (AVG(AVG_MOS))/100 >= 3.0 then '" + "2" + "' else case when (AVG(AVG_MOS))/100 >= 0 then '" + "3" + "' "
				+ "end end end as CATEGORY " + "from " + voipJitterTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable
				+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
				+ "where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and Source.SOURCE_ID = '" + safeSourceId + "'"
				+ " group by ProbeGroup.PROBE_ID  order by mosAvg " + getLimitSuffix(5) + " ;";
		return qry;
	}

	public Map getVoipPacketErrors(TimeObject timeObj, String probeId) {
		return getVoipPacketErrors(timeObj, probeId, null);
	}

	public Map getVoipPacketErrors(TimeObject timeObj, String probeId, IpslaReportObject tableInfo) {
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String errorsTable = DynamicTableHandler.getInstance().getVoipErrorsTable(stTime, endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + voipJitterSD + "." + timeColumn + ")";
		String groupByExpression = getGroupByExpression(voipJitterSD, "COLLECTIONTIME", timeObj.getInt("timeUnit"));
		String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(totalStatsTable));
		getDateFormat(timeColumn_display, timeObj.getInt("timeUnit"));
		String limitSuffix = getLimitSuffix(tableInfo);
		String whereClause = isProbeIdEquals(probeId, paramMap);
		String siteClause = "";
		String userFilter = "";
		String customerId = null;
		String srcName = (probeId != null && probeId.length() > 0) ? probeId : null;

		if (tableInfo != null) {
			customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
		}
		userFilter = getBussViewJoinQuery(srcName, "");
		if (customerId != null) {
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put("customerID", customerId + "~" + "Long");
		}
		String qry = "";
		if (!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
			qry = "select " + dateAndTime + " as TOOLTIPTIME," + dateAndTime + " as displayDate, "
					+ groupByExpression + " as time,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN("
					+ voipJitterSD + ".COLLECTIONTIME) as COLLECTIONTIME,MIN(" + voipJitterSD
					+ ".PROBE_ID) as PROBE_ID, sum(" + totalStatsTable
					+ ".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum(" + voipJitterSD
					+ ".PACKETLOSS) as packetLossSD,sum(" + voipJitterDS + ".PACKETLOSS) as packetLossDS,ROUND(avg("
					+ voipJitterSD + ".PACKETLOSS_PERC),2) as packLossPercSD,ROUND(avg(" + voipJitterDS
					+ ".PACKETLOSS_PERC),2) as packLossPercDS,sum(packet_out_of_sequence) as outOfSequence,sum(PACKET_MIA) as MIA,sum(packet_late_arrival) as lateArrival,"
					+ "case when AVG(" + voipJitterSD + ".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '"
					+ "3" + "' else case when AVG(" + voipJitterSD
					+ ".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '" + "1"
					+ "' else case when AVG(" + voipJitterSD
					+ ".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '" + "2"
					+ "' end end end as status," + "case when AVG(" + voipJitterDS
					+ ".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '" + "3"
					+ "' else case when AVG(" + voipJitterDS
					+ ".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '" + "1"
					+ "' else case when AVG(" + voipJitterDS
					+ ".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '" + "2"
					+ "' end end end as packetLossDSStatus "
					+ getMOProbeIDColum()
					+ " from "
					+ voipJitterSD + " JOIN " + errorsTable + " on (" + errorsTable + ".PROBE_ID = " + voipJitterSD
					+ ".PROBE_ID and " + errorsTable + ".COLLECTIONTIME = " + voipJitterSD + ".COLLECTIONTIME) "
					+ "INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable
					+ ".PROBE_ID) and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable
					+ ".COLLECTIONTIME) JOIN " + voipJitterDS + " on (" + voipJitterDS + ".PROBE_ID = " + voipJitterSD
					+ ".PROBE_ID and " + voipJitterDS + ".COLLECTIONTIME = " + voipJitterSD
					+ ".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = " + errorsTable
					+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
			qry += getMOJoinQry(srcName) + userFilter + " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "
					+ siteClause + voipJitterSD + ".collectiontime >= '" + stTime + "' and " + voipJitterSD
					+ ".collectiontime <= '" + endTime
					+ "' " + whereClause + " group by ProbeGroup.PROBE_ID," + groupByExpression
					+ " order by COLLECTIONTIME " + limitSuffix + ";";
		} else {
			qry = "select " + dateAndTime + " as TOOLTIPTIME," + dateAndTime + " as displayDate, "
					+ groupByExpression + " as time,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MIN("
					+ voipJitterSD + ".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(" + voipJitterSD
					+ ".PROBE_ID) as PROBE_ID, sum(" + totalStatsTable
					+ ".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum(" + voipJitterSD
					+ ".PACKETLOSS) as \"packetLossSD\",sum(" + voipJitterDS + ".PACKETLOSS) as \"packetLossDS\","
					+ "cast(ROUND(cast(avg(" + voipJitterSD + ".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPercSD\",cast(ROUND(cast(avg("
					+ voipJitterDS + ".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPercDS\",sum(packet_out_of_sequence) as \"outOfSequence\",sum(PACKET_MIA) as \"MIA\",sum(packet_late_arrival) as \"lateArrival\","
					+ "case when AVG(" + voipJitterSD + ".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '"
					+ "3" + "' else case when AVG(" + voipJitterSD
					+ ".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '" + "1"
					+ "' else case when AVG(" + voipJitterSD
					+ ".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '" + "2"
					+ "' end end end as status," + "case when AVG(" + voipJitterDS
					+ ".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '" + "3"
					+ "' else case when AVG(" + voipJitterDS
					+ ".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '" + "1"
					+ "' else case when AVG(" + voipJitterDS
					+ ".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '" + "2"
					+ "' end end end as \"packetLossDSStatus\" "
					+ getMOProbeIDColum()
					+ " from "
					+ voipJitterSD + " JOIN " + errorsTable + " on (" + errorsTable + ".PROBE_ID = " + voipJitterSD
					+ ".PROBE_ID and " + errorsTable + ".COLLECTIONTIME = " + voipJitterSD + ".COLLECTIONTIME) "
					+ "INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable
					+ ".PROBE_ID) and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable
					+ ".COLLECTIONTIME) JOIN " + voipJitterDS + " on (" + voipJitterDS + ".PROBE_ID = " + voipJitterSD
					+ ".PROBE_ID and " + voipJitterDS + ".COLLECTIONTIME = " + voipJitterSD
					+ ".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = " + errorsTable
					+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
			qry += getMOJoinQry(srcName) + userFilter + " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "
					+ siteClause + voipJitterSD + ".collectiontime >= '" + stTime + "' and " + voipJitterSD
					+ ".collectiontime <= '" + endTime
					+ "' " + whereClause + " group by ProbeGroup.PROBE_ID," + groupByExpression + " order by "
					+ voipJitterSD + ".COLLECTIONTIME " + limitSuffix + ";";
		}
		List param = new ArrayList();
		if (paramMap.get("customerID") != null) {
			param.add(paramMap.get("customerID"));
		}
		if (paramMap.get("probeID") != null) {
			param.add(paramMap.get("probeID"));
		}
		qry = this.constructLimitQuery(qry, tableInfo, param);
		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4, "IPSLA getVoipPacketErrors:: QueryMap:: " + toRet);
		return toRet;
	}

	public Map getVoipProbeAvailability(TimeObject timeObj, String probeId) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String errorsTable = DynamicTableHandler.getInstance().getVoipErrorsTable(stTime, endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + totalStatsTable + "." + timeColumn + ")";
		String groupByExpression = getGroupByExpression(totalStatsTable, "COLLECTIONTIME", timeObj.getInt("timeUnit"));
		getDateFormat(timeColumn_display, timeObj.getInt("timeUnit"));
		String dateAndTime = getDateFormatFull(timeColumn_display, timeObj.getInt("timeUnit"));
		String whereClause = "";
		List param = new ArrayList();
		if (probeId != null && !probeId.equals("")) {
			whereClause = " and " + totalStatsTable + ".PROBE_ID=? ";
			param.add(probeId + "~" + "Long");
		}
		String qry = "select " + dateAndTime + " as TOOLTIPTIME, " + "MIN(" + totalStatsTable + ".PROBE_ID) as PROBE_ID,"
				+ "MIN(" + totalStatsTable + ".COLLECTIONTIME) as minTime," + getDateFormat("MIN(" + totalStatsTable + ".COLLECTIONTIME)", 10) + " as time,"
				+"ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) as \"successPerc\","
				+"ROUND(100*(1.0*SUM("+ totalStatsTable + ".TOTALERRORS))/SUM("+ totalStatsTable + ".TOTALATTEMPTS),2) AS \"failPerc\", "
				+"ROUND(100*(1.0*(SUM(SYSTEM_BUSY))/SUM(TOTALATTEMPTS)),2) AS busy, "
				+"ROUND(100*(1.0*(SUM(INTERNAL_ERRORS))/SUM(TOTALATTEMPTS)),2) AS \"internalErrors\" "
				+"from " + totalStatsTable + " JOIN " + errorsTable + " on  (" + errorsTable
				+ ".PROBE_ID = " + totalStatsTable + ".PROBE_ID and " + errorsTable
				+ ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME ) where " + totalStatsTable
				+ ".collectiontime >= '" + stTime + "' and " + totalStatsTable + ".collectiontime <= '" + endTime + "' "
				+ whereClause + " and " + totalStatsTable+ ".TOTALATTEMPTS!=0 group by " + groupByExpression + " order by minTime;";
		return getQueryDetails(qry, param);
	}

	public String getSearchQry(String type, String name) {
		// quotes are doubled since the values are inlined into SQL literals
		String safeType = type == null ? null : type.replace("'", "''");
		String safeName = name == null ? null : name.replace("'", "''");
		String qry = "select concat(SOURCENAME,' - ',TARGETNAME) as SearchName,TARGETNAME,PROBE_ID from Collector "
				+ "join Source on Source.SOURCE_ID=Collector.SOURCE_ID "
				+ "join ProbeGroup on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "
				+ "join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID "
				+ "join CollectorType on CollectorType.COLLECTORTYPE_ID= Collector.COLLECTORTYPE_ID "
				+ "where COLLECTORTYPE='" + safeType + "' and SOURCENAME like '" + safeName + "%';";
		return qry;
	}

}
