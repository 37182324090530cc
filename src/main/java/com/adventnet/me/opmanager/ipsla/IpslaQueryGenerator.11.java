package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the SQL query strings and parameter lists for the IP SLA MOS, VoIP error,
 * availability and latest-metric reports.
 */
public class IpslaQueryGenerator {

	public String getLatestRTTMetrics(TimeObject timeObj, String probeId,
			ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
		// The time range is used both to pick the date-partitioned tables and, in the other
		// queries, as literal bounds in the WHERE clause.
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
		String limitSuffix = getLimitSuffix(1);
		String limitPrefix = getLimitPrefix(1);
		// The RTT and total-stats rows are joined on probe and collection time, so only samples
		// present in both tables are returned. The newest such sample comes first and the row
		// limit keeps just that one.
		String qry = "SELECT "+limitPrefix+" "+rttTable+
				".MAXLATENCY,"+rttTable+
				".AVERAGE,"+rttTable+
				".MINLATENCY,"+rttTable+
				".COLLECTIONTIME,"+rttTable+
				".PROBE_ID,"+totalStatsTable+
				".TOTALATTEMPTS,"+totalStatsTable+
				".TOTALCOMPLETIONS,"+totalStatsTable+
				".TOTALERRORS,"+totalStatsTable+
				".COLLECTIONTIME,"+totalStatsTable+
				".TOTALOVERTHRESHOLD,"+totalStatsTable+
				".PROBE_ID FROM "+rttTable+
				" INNER JOIN "+totalStatsTable+
				" ON "+rttTable+
				".PROBE_ID="+totalStatsTable+
				".PROBE_ID AND "+rttTable+
				".COLLECTIONTIME="+totalStatsTable+
				".COLLECTIONTIME WHERE  ("+rttTable+
				".PROBE_ID = ?)  ORDER BY "+rttTable+
				".COLLECTIONTIME DESC "+limitSuffix+
				";";
		// A single parameter fills the one '?' for the probe ID, and it is bound as a LONG.
		psStmtValues.add(probeId);
		psStmtValTypes.add(TopoDBUtil.LONG);
		return qry;
	}

	public Map getMOSForAllSourceRouters(TimeObject timeObj, String probeId) {
		return getMOSForAllSourceRouters(timeObj, probeId, null, null);
	}

	public Map getMOSForAllSourceRouters(TimeObject timeObj, String probeId,
			String srcName) {
		return getMOSForAllSourceRouters(timeObj, probeId, null, srcName);
	}

	/**
	 * Builds the MOS-per-source query with a fixed grouping unit of 12, whatever time unit the
	 * caller asked for. It returns the query together with its ordered parameter list from
	 * getQueryDetails.
	 */
	public Map getMOSForAllSourceRouters(TimeObject timeObj, String probeId,
			IpslaReportObject tableInfo, String srcName) {
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterTable = DynamicTableHandler.getInstance()
				.getVoipJitterTable(stTime, endTime);

		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + voipJitterTable
				+ ".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(voipJitterTable,
				timeColumn, 12);

		String displayDate = getDateFormat(voipJitterTable, timeColumn_display,
				timeObj.getInt("timeUnit"));

		String timeWithDate = getDateFormatFull(timeColumn_display,
				timeObj.getInt("timeUnit"));

		String limitSuffix = getLimitSuffix(tableInfo);

		String whereClause = isProbeIdEquals(probeId, paramMap);
		String srcClause = "";
		if (srcName != null) {
			srcClause = "Source.SOURCENAME=? and ";
			// Parameters are encoded as "value~Type" strings, which getQueryDetails uses to bind
			// each placeholder with the right SQL type.
			paramMap.put("srcName", srcName + "~" + "String");
		}
		String qry = "select " + displayDate
				+ " as displayDate,"
				+ timeWithDate
				+ " as \"timeWithDate\""
				+ ",MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as \"TARGETNAME\","
				+ groupByExpression
				+ " as time,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,COUNT(collectiontime),"
				+ "ROUND(MIN(AVG_MOS)/100,2) as minMOS,ROUND(AVG(MAX_MOS)/100,2) as maxMOS,ROUND((AVG(AVG_MOS))/(100),2) as avgMOS,"
				+ "case when (MIN(AVG_MOS))/(100) >= 4.0 then '"
				+ "1"
				+ "' else case when (MIN(AVG_MOS))/(100) >= 3.0 then '"
				+ "2"
				+ "' else case when (MIN(AVG_MOS))/(100) >= 0 then '"
				+ "3"
				+ "' end end end as CATEGORY"
				+ " from "
				+ voipJitterTable
				+ " join ProbeGroup on ProbeGroup.PROBE_ID = "
				+ voipJitterTable
				+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
				+ "join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
				+ "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
				+ getBussViewJoinQuery(srcName,
						" JOIN  ManagedObject on ManagedObject.NAME=Source.SOURCENAME ")
				+ " where "
				+ srcClause
				+ " collectiontime >= '"
				+ stTime
				+ "' and collectiontime <= '"
				+ endTime
				+ "' "
				+ whereClause
				+ " group by Source.source_id," + groupByExpression
				+ ",COLLECTIONTIME order by COLLECTIONTIME " + limitSuffix
				+ ";";

		// Positional parameters are added in the order their '?' marks appear in the SQL: the
		// source name from the WHERE prefix comes first, then the probe ID from the clause built
		// by isProbeIdEquals. Reordering these adds would bind values to the wrong placeholders.
		List param = new ArrayList();
		if (paramMap.get("srcName") != null) {
			param.add(paramMap.get("srcName"));
		}
		if (paramMap.get("probeID") != null) {
			param.add(paramMap.get("probeID"));
		}

		// The limit rewrite receives the parameter list, so any values it needs to bind stay in
		// step with the final query text.
		qry = constructLimitQuery(qry, tableInfo, param);
		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4,
				"IPSLA getMOSForAllSourceRouters:: QueryMap:: " + toRet);
		return toRet;
	}
	
	public Map getMOSHistory(TimeObject timeObj, String probeId) {
		return getMOSHistory(timeObj, probeId, null);
	}

	/**
	 * The history query compares the bucket's average MOS and its minimum MOS against the
	 * per-probe-group RISING_MOS and FALLING_MOS thresholds. In each case the status is 1 at or
	 * above RISING, 2 above FALLING, and 3 otherwise.
	 */
	public Map getMOSHistory(TimeObject timeObj, String probeId,
			IpslaReportObject tableInfo) {
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterTable = DynamicTableHandler.getInstance()
				.getVoipJitterTable(stTime, endTime);

		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + voipJitterTable + ".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(voipJitterTable,
				timeColumn, timeObj.getInt("timeUnit"));

		String displayDate = getDateFormat(voipJitterTable, timeColumn_display,
				timeObj.getInt("timeUnit"));

		// The full timestamp format uses the table's own time unit, while the bucket grouping and
		// display date use the time unit the caller requested.
		String timeWithDate = getDateFormatFull(timeColumn_display,
				getTableTimeUnit(voipJitterTable));

		String limitSuffix = getLimitSuffix(tableInfo);

		String whereClause = isProbeIdEquals(probeId, paramMap);

		String siteClause = "";
		String userFilter = "";

		String customerId = null;
		// A non-empty probe ID is passed on as srcName to the business-view and ManagedObject
		// joins. Null or an empty string turns that filtering off.
		String srcName = (probeId != null && probeId.length() > 0) ? probeId
				: null;
		if (tableInfo != null) {
			customerId = tableInfo.customerId != null ? tableInfo.customerId
					.toString() : null;
		}
		userFilter = getBussViewJoinQuery(srcName, "");
		// The site filter refers to ManagedObject, so it relies on the joins added by getMOJoinQry
		// or the user-filter join.
		if (customerId != null) {

			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put("customerID", customerId + "~" + "Long");
		}

		String qry = "select ";
		qry += displayDate
				+ " as displayDate,"
				+ timeWithDate
				+ " as timeWithDate,"
				+ "MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,"
				+ "MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\","

				+ groupByExpression
				+ " as time,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,"
				+ "ROUND(MIN(MIN_MOS)/100,2) as minMOS,ROUND(MAX(MAX_MOS)/100,2) as maxMOS,ROUND((AVG("
				+ "AVG_MOS))/(100),2) as avgMOS,(AVG(" + "AVG_MOS)/100) as avg,"
				+ "case when AVG(AVG_MOS)/100 >= MIN(ThresholdValues.RISING_MOS) then '"
				+ "1"
				+ "' else case when  AVG(AVG_MOS)/100 > MIN(ThresholdValues.FALLING_MOS) then '"
				+ "2"
				+ "' else case when AVG(AVG_MOS)/100 <= MIN(ThresholdValues.FALLING_MOS) then '"
				+ "3"
				+ "' end end end as status,"
				+ "case when MIN(MIN_MOS)/100 >= MIN(ThresholdValues.RISING_MOS) then '"
				+ "1"
				+ "' else case when  MIN(MIN_MOS)/100 > MIN(ThresholdValues.FALLING_MOS) then '"
				+ "2"
				+ "' else case when MIN(MIN_MOS)/100 <= MIN(ThresholdValues.FALLING_MOS) then '"
				+ "3" + "' end end end as minMOSStatus "+getMOProbeIDColum()+" from " + voipJitterTable;
		qry += " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable
				+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
				+ "join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
		qry+=getMOJoinQry(srcName);
		qry += userFilter
				+ " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
				+ " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID";
		qry += " where "
				+ siteClause
				+ "collectiontime >= '"
				+ stTime
				+ "' and collectiontime <= '"
				+ endTime
				+ "' "
				+ whereClause
				+ " group by "
				+ voipJitterTable
				+ ".PROBE_ID,"
				+ groupByExpression
				+ " order by COLLECTIONTIME "
				+ limitSuffix
				+ ";";
		List param = new ArrayList();
		// The site filter's '?' precedes the probe clause in the WHERE text, so the customer ID
		// has to be added to the parameter list before the probe ID.
		if (paramMap.get("customerID") != null) {
			param.add(paramMap.get("customerID"));
		}
		if (paramMap.get("probeID") != null) {
			param.add(paramMap.get("probeID"));
		}

		qry = constructLimitQuery(qry, tableInfo, param);

		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4,
				"IPSLA getMOSHistory:: QueryMap:: " + toRet);
		return toRet;
	}

	public String getVOIPErrorsData(TimeObject timeObj, String probeId) {
		return getVOIPErrorsData(timeObj, probeId, null);
	}

	public String getVOIPErrorsData(TimeObject timeObj, String probeId,
			IpslaReportObject tableInfo) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String errorsTable = DynamicTableHandler.getInstance()
				.getVoipErrorsTable(stTime, endTime);
		String totalStatsTable = DynamicTableHandler.getInstance()
				.getTotalStatsTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(errorsTable,
				timeColumn, timeObj.getInt("timeUnit"));

		String displayDate = getDateFormatFull(timeColumn_display, timeObj
				.getInt("timeUnit"));
		String limitSuffix = getLimitSuffix(tableInfo);
		// Unlike the MOS queries, this probe clause produces no parameter list, and the query
		// string is returned without bound values.
		String whereClause = isProbeIdEquals(probeId);

		String qry = "select " + displayDate + " as displayDate,"
				+ groupByExpression + " as time,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,"
				+ "MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN("
				+ errorsTable
				+ ".COLLECTIONTIME) as COLLECTTIME,"
				+ "SUM(PACKET_MIA) as MIA, SUM(PACKET_OUT_OF_SEQUENCE) as outOfSequence, SUM(PACKET_LATE_ARRIVAL) as lateArrival, SUM(INTERNAL_ERRORS) as operErrors,SUM(SYSTEM_BUSY) as operBusy,"
				+ "SUM(TOTALCOMPLETIONS) as totalSuccessfulOper,SUM(TOTALERRORS) as totalFailedOper from "
				+ errorsTable
				+ " INNER JOIN "
				+ totalStatsTable
				+ " ON ("
				+ errorsTable
				+ ".PROBE_ID = "
				+ totalStatsTable
				+ ".PROBE_ID) and ("
				+ errorsTable
				+ ".COLLECTIONTIME = "
				+ totalStatsTable
				+ ".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "
				+ errorsTable
				+ ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
				+ "join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
				+ "where ( ("
				+ errorsTable
				+ ".COLLECTIONTIME >= '"
				+ stTime
				+ "')  AND ("
				+ errorsTable
				+ ".COLLECTIONTIME <= '"
				+ endTime
				+ "') "
				+ whereClause
				+ ") GROUP BY " + groupByExpression + " ORDER BY COLLECTTIME "
				+ limitSuffix + ";";
		// This overload of constructLimitQuery takes no parameter list, because this query carries
		// none.
		qry = constructLimitQuery(qry, tableInfo);
		return qry;
	}

	public Map getTotalAvailability(String probeId, TimeObject timeObj) {

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String totalStatsTable = DynamicTableHandler.getInstance()
				.getTotalStatsTable(stTime, endTime);
		String dateFormat = getDateFormat("COLLECTIONTIME", 10);
		// monitoredHours counts the distinct hour buckets produced by the date format with unit 10
		// that hold data for the probe. Unlike the other reports, the end bound here is exclusive.
		String qry = "select " +
						"(select count(time) from " +
							"(select "+dateFormat+" as time ,MIN(PROBE_ID) as PROBE_ID from "
								+totalStatsTable+" where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME < '"+endTime
									+"' and PROBE_ID=? group by " + dateFormat+") as T1" +
										") as \"monitoredHours\"," +
									"ROUND(1.0*(100 * SUM("+totalStatsTable+
				".TOTALCOMPLETIONS))/SUM("+totalStatsTable+
				".TOTALATTEMPTS),2) as \"completionPerc\" " +
									"from "+totalStatsTable+" where COLLECTIONTIME >= '"+stTime
									+"' and COLLECTIONTIME < '"+endTime
									+"' and PROBE_ID=?" +
									" and "+totalStatsTable+
				".TOTALATTEMPTS!=0 " +
										"group by PROBE_ID;";

		OpManagerLogger.printLog(4,
				"IP SLA TotalAvailability Query ::" + qry);
		List param = new ArrayList();
		// The query has two '?' placeholders, one in the monitored-hours subquery and one in the
		// outer WHERE, so the same probe ID is bound twice, in that order.
		param.add(probeId + "~" + "Long");
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}

	public Map getLatestOperationStatus(String probeId, String type, long pollTime) {
		// The search window spans one minute on each side of the poll time (pollTime ± 60000 ms),
		// so the newest sample near that poll is found even if it was stored slightly before or
		// after it.
		Timestamp stTime = new OpManagerTimeStamp(pollTime-60000);
		Timestamp endTime = new OpManagerTimeStamp(pollTime+60000);

		String totalStatsTable = DynamicTableHandler.getInstance()
				.getTotalStatsTable(stTime, endTime);
		String limitSuffix = getLimitSuffix(1);
		String limitPrefix = getLimitPrefix(1);

		// Only the newest row inside the window is returned; the limit prefix and suffix restrict
		// the result to one row. Rows with zero attempts are skipped so the division always has a
		// non-zero divisor.
		String qry = "select "+limitPrefix+" ROUND(1.0*(100 * (" + totalStatsTable
				+ ".TOTALCOMPLETIONS))/(" + totalStatsTable
				+ ".TOTALATTEMPTS),2) as \"completionPerc\" from "
				+ totalStatsTable + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '"
				+ endTime+"' and PROBE_ID=?" + " and "
				+ totalStatsTable + ".TOTALATTEMPTS!=0 order by COLLECTIONTIME DESC "+limitSuffix+";";

		List param = new ArrayList();
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}

	public Map getLatestJitterSD(String probeId, TimeObject timeObj) {

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterSD = DynamicTableHandler.getInstance()
				.getVoipJitterSDTable(stTime, endTime);
		String limitSuffix = getLimitSuffix(1);

		String qry = "select " + getLimitPrefix(1) + " AVG_JITTER as \"avgJitter\" from "
				+ voipJitterSD + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}

	public Map getLatestJitterDS(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterDS = DynamicTableHandler.getInstance()
				.getVoipJitterDSTable(stTime, endTime);

		String limitSuffix = getLimitSuffix(1);

		String qry = "select " + getLimitPrefix(1) + " AVG_JITTER as \"avgJitter\" from "
				+ voipJitterDS + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}

	public Map getLatestVoipRTT(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitter = DynamicTableHandler.getInstance()
				.getVoipJitterTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String limitSuffix = getLimitSuffix(1);

		String qry = "select " + getLimitPrefix(1) + " AVG_RTT as \"avgRTT\" from "
				+ voipJitter + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}

	public Map getLatestLatencySD(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterSD = DynamicTableHandler.getInstance()
				.getVoipJitterSDTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String limitSuffix = getLimitSuffix(1);

		String qry = "select " + getLimitPrefix(1) + " AVG_OWLATENCY as \"avgLatency\" from "
				+ voipJitterSD + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " " +
						"and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}
	
	public Map getLatestPacketLossSD(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterSD = DynamicTableHandler.getInstance()
				.getVoipJitterSDTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String limitSuffix = getLimitSuffix(1);

		String qry = "select " + getLimitPrefix(1) + " PACKETLOSS_PERC as \"packetLoss\" from "
				+ voipJitterSD + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " " +
						"and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + "~" + "Long");
		return getQueryDetails(qry, param);
	}
}
