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
 * Builds the SQL queries for IPSLA reports: MOS scale data, sorted MOS averages,
 * VoIP QoS metrics, and the top call paths ranked by jitter, latency and MOS.
 */
public class IpslaQueryGenerator {

	/**
	 * returns the MOS Scale Data
	 */
	public Map getMOSScaleData(String sourceId,TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+voipJitterTable+"."+timeColumn+")";
		// Grouping uses a fixed unit of 12 here while the display date uses the caller's timeUnit,
		// so the bucket size does not follow timeUnit.
		String groupByExpression = getGroupByExpression(voipJitterTable,timeColumn,12);
		String displayDate = getDateFormat(voipJitterTable,timeColumn_display,timeObj.getInt("timeUnit"));
		int scaleStatus = 1;
		int scaleStatus1 = 2;
		int scaleStatus2 = 3;
		// The average divides the summed min and max MOS by twice the row count and then by 100,
		// so stored MOS values are taken as 100 times the score: rows with MIN_MOS 380 and MAX_MOS
		// 420 give (380+420)/(1*200) = 4.0, category '1'. The CASE tests run top down, so 4.0 and
		// above is '1', 3.0 up to 4.0 is '2', 0 up to 3.0 is '3', and a negative average gets no
		// category.
		String qry =  "select " + displayDate + " as displayDate,MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\"," + groupByExpression+" as time,ProbeGroup.PROBE_ID,COUNT(COLLECTIONTIME),(SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) as \"mosAvg\","
		+"case when (SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) >= 4.0 "
		+ "then '" + scaleStatus + "' else case when (SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) >= 3.0 "
		+ "then '" + scaleStatus1 + "' else case when (SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) >= 0 "
		+ "then '" + scaleStatus2 + "' end end end as CATEGORY from "
		+ voipJitterTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
		+ " join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID"
		+ " where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and Source.SOURCE_ID = ?  group by ProbeGroup.PROBE_ID,"+groupByExpression
		+ " order by COLLECTIONTIME";
		
		List param = new ArrayList();
		// The parameter is passed as "value~type" text; here it binds the single ? against
		// Source.SOURCE_ID as a Long.
		param.add(sourceId+"~"+"Long");
		Map toRet = getQueryDetails(qry,param);
		OpManagerLogger.printLog(4, "IPSLA getMOSScaleData:: QueryMap:: "+toRet);
		return toRet;
	}

	/**
	 * Builds the query that sorts the MOS scale by average value.
	 */
	public String sortMOSScaleByAvg(TimeObject timeObj){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+voipJitterTable+"."+timeColumn+")";
		// These two results are discarded; the query below builds its time column with the
		// two-argument getDateFormat and format 10 instead.
		getGroupByExpression(voipJitterTable,timeColumn,timeObj.getInt("timeUnit"));
		getDateFormat(voipJitterTable,timeColumn_display,timeObj.getInt("timeUnit"));
		// The row limit of 5 is split into a prefix placed right after select and a suffix placed
		// after order by, so one of the two may be empty depending on the database's limit syntax.
		String limitPrefix = getLimitPrefix(5);
		int scaleStatus = 1;
		int scaleStatus1 = 2;
		int scaleStatus2 = 3;
		String limitSuffix = getLimitSuffix(5);
		// Rows are grouped per source and ordered by ascending average, so the lowest-MOS sources
		// come first within the limit of 5. The time range is written into the SQL as text, and no
		// parameters are bound.
		String qry =  "select " +limitPrefix+" Source.SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,"+getDateFormat("MIN(COLLECTIONTIME)", 10)+" as time,count(DISTINCT(ProbeGroup.PROBE_ID)) as numCallPaths,SUM(MIN_MOS)/count(COLLECTIONTIME) as minMOS,SUM(MAX_MOS)/count(COLLECTIONTIME) as maxMOS,(SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) as Avg,"
		+"case when (SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) >= 4.0 "
		+ "then '" + scaleStatus + "' else case when (SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) >= 3.0 "
		+ "then '" + scaleStatus1 + "' else case when (SUM(MIN_MOS)+SUM(MAX_MOS))/(COUNT(COLLECTIONTIME)*200) >= 0 "
		+ "then '" + scaleStatus2 + "' end end end as CATEGORY from "
		+ voipJitterTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
		+ " join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID"
		+ " where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' group by Source.source_id order by Avg "+limitSuffix+";";
		return qry;
	}
	
	/**
	 * returns a Map of Avg VoIP QoS metrics.
	 */
	public Map getAvgVoipQoSMetrics(TimeObject timeObj,String srcName){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
		String qry="";
		int jitterNearStatus = 1;
		int jitterOutOfRangeStatus = 2;
		int jitterCriticalStatus = 3;
		int hopCountNearStatus = 1;
		int hopCountOutOfRangeStatus = 2;
		int hopCountCriticalStatus = 3;
		int packetLossNearStatus = 1;
		int packetLossOutOfRangeStatus = 2;
		int packetLossCriticalStatus = 3;
		// PostgreSQL gets its own query because it needs quoted aliases to keep their mixed case
		// and needs AVG cast to numeric before ROUND with two decimals; both branches otherwise
		// compute the same columns.
		if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
			// Jitter and latency status are compared against the path's thresholds: above RISING
			// is '3', below FALLING is '1', and anything from FALLING up to RISING is '2'. Packet
			// loss uses fixed bounds: above 1 percent is '3', exactly 0 is '1', and above 0 up to
			// 1 is '2'. The CASE order matters, because the zero test must come before the <= 1
			// test.
			qry =  "select " + "MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",MIN(Target.TARGET_ID) as TARGET_ID,ROUND(AVG(AVG_JITTER),0) as avgJitterVal,ROUND(AVG(PACKETLOSS_PERC),2) as packetLossPerc,ROUND(AVG(AVG_OWLATENCY),0) as avgOWLatency, "
			+"case when  AVG(AVG_JITTER) > MAX(ThresholdValues.RISING_JITTER) "
			+ "then '" + jitterCriticalStatus + "' else case when AVG(AVG_JITTER) < MAX(ThresholdValues.FALLING_JITTER) "
			+ "then '" + jitterNearStatus + "' else case when AVG(AVG_JITTER) >= MAX(ThresholdValues.FALLING_JITTER) "
			+ "then '" + jitterOutOfRangeStatus + "' end end end as avgJitterStatus, "
			+"case when  AVG(AVG_OWLATENCY) > MAX(ThresholdValues.RISING_LATENCY) "
			+ "then '" + hopCountCriticalStatus + "' else case when AVG(AVG_OWLATENCY) < MAX(ThresholdValues.FALLING_LATENCY) "
			+ "then '" + hopCountNearStatus + "' else case when AVG(AVG_OWLATENCY) >= MAX(ThresholdValues.FALLING_LATENCY) "
			+ "then '" + hopCountOutOfRangeStatus + "' end end end as avgOWLatencyStatus, "
			+"case when  (AVG(PACKETLOSS_PERC)) > 1 "
			+ "then '" + packetLossCriticalStatus + "' else case when (AVG(PACKETLOSS_PERC)) = 0 "
			+ "then '" + packetLossNearStatus + "' else case when (AVG(PACKETLOSS_PERC)) <= 1 "
			+ "then '" + packetLossOutOfRangeStatus + "' end end end as packetLossStatus from " + voipJitterSD
			+ " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterSD + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
			+ " join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID"
			+ " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
			+ " where " 
			+ voipJitterSD+ ".COLLECTIONTIME >= '" + stTime + "' and " 
			+ voipJitterSD+ ".COLLECTIONTIME <= '" + endTime 
			+ "' group by " + voipJitterSD + ".PROBE_ID ORDER BY avgJitterVal desc";
		}
		else{
			qry = "select " + "MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",MIN(Target.TARGET_ID) as TARGET_ID,ROUND(AVG(AVG_JITTER),0) as \"avgJitterVal\",cast(ROUND(cast(AVG(PACKETLOSS_PERC) as numeric),2) as double precision) as \"packetLossPerc\",ROUND(AVG(AVG_OWLATENCY),0) as \"avgOWLatency\", "
			+"case when  AVG(AVG_JITTER) > MAX(ThresholdValues.RISING_JITTER) "
			+ "then '" + jitterCriticalStatus + "' else case when AVG(AVG_JITTER) < MAX(ThresholdValues.FALLING_JITTER) "
			+ "then '" + jitterNearStatus + "' else case when AVG(AVG_JITTER) >= MAX(ThresholdValues.FALLING_JITTER) "
			+ "then '" + jitterOutOfRangeStatus + "' end end end as \"avgJitterStatus\", "
			+"case when  AVG(AVG_OWLATENCY) > MAX(ThresholdValues.RISING_LATENCY) "
			+ "then '" + hopCountCriticalStatus + "' else case when AVG(AVG_OWLATENCY) < MAX(ThresholdValues.FALLING_LATENCY) "
			+ "then '" + hopCountNearStatus + "' else case when AVG(AVG_OWLATENCY) >= MAX(ThresholdValues.FALLING_LATENCY) "
			+ "then '" + hopCountOutOfRangeStatus + "' end end end as \"avgOWLatencyStatus\", "
			+"case when  (AVG(PACKETLOSS_PERC)) > 1 "
			+ "then '" + packetLossCriticalStatus + "' else case when (AVG(PACKETLOSS_PERC)) = 0 "
			+ "then '" + packetLossNearStatus + "' else case when (AVG(PACKETLOSS_PERC)) <= 1 "
			+ "then '" + packetLossOutOfRangeStatus + "' end end end as \"packetLossStatus\" from " + voipJitterSD
			+ " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterSD + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
			+ " join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID"
			+ " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
			+ " where " 
			+ voipJitterSD+ ".COLLECTIONTIME >= '" + stTime + "' and " 
			+ voipJitterSD+ ".COLLECTIONTIME <= '" + endTime 
			+ "' group by " + voipJitterSD + ".PROBE_ID ORDER BY \"avgJitterVal\" desc";
		}
		OpManagerLogger.printLog(4, "IPSLA getAvgVoipQoSMetrics:: qry:: "+qry);
		// No parameters are bound. srcName is accepted but not used in this query, so results
		// cover every source in the time range.
		return getQueryDetails(qry,new ArrayList());	
	}

	/**
	 * returns a Map of Top Call Paths Sorted By Jitter.
	 */
	public Map getTopCallPathsByJitter(TimeObject timeObj, int limit) {
		return getTopCallPathsByJitter(timeObj, limit, null);
	}

	/**
	 * With only a source name, the limit defaults to 5.
	 */
	public Map getTopCallPathsByJitter(TimeObject timeObj, String srcName) {
		return getTopCallPathsByJitter(timeObj, 5, srcName);
	}

	public Map getTopCallPathsByJitter(TimeObject timeObj, int limit, String srcName) {
		return getTopCallPathsByJitter(timeObj, limit, srcName, null);
	}

	/**
	 * The bound parameters must be added in the order their placeholders appear in the SQL. The
	 * site clause comes before the source where clause, so the customer ID must be added before
	 * srcName.
	 */
	public Map getTopCallPathsByJitter(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo) {
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
		String whereClause = getSrcWhereClause(srcName, paramMap);
		String siteClause = "";
		String userFilter = "";
		String custId = null;
		if (tableInfo != null) {
			// A report object without a customerId leaves custId null, and then no site filter is
			// applied.
			custId = (tableInfo.customerId != null) ?tableInfo.customerId.toString():null;
		}
		userFilter = getBussViewJoinQuery(srcName,"");
		if (custId != null) {
			// This placeholder is written before whereClause in the final where, so it is the
			// first parameter bound below.
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put("customerID", custId+"~"+"Long");
		}
		int jitterNearStatus = 1;
		int jitterOutOfRangeStatus = 2;
		int jitterCriticalStatus = 3;
		// The thresholds here are inclusive, unlike the QoS metrics query: >= RISING is '3' and <=
		// FALLING is '1'. The status for the peak value applies the same bands to MAX(AVG_JITTER).
		// Paths are ranked by their rounded average jitter, highest first, and then cut to limit.
		String qry = "select  " + getLimitPrefix(limit) +" "+ voipJitterTable + ".PROBE_ID, MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MIN(AVG_JITTER) minVal,MAX(AVG_JITTER) maxVal,ROUND(AVG(AVG_JITTER),0) as avgVal,"
			+ "case when  AVG(AVG_JITTER) >= MIN(ThresholdValues.RISING_JITTER) "
			+ "then '" + jitterCriticalStatus + "' else case when AVG(AVG_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)   "
			+ "then '" + jitterNearStatus + "' else case when AVG(AVG_JITTER) > MIN(ThresholdValues.FALLING_JITTER) "
			+ "then '" + jitterOutOfRangeStatus + "' end end end as \"Status\",case when  MAX(AVG_JITTER) >= MIN(ThresholdValues.RISING_JITTER) "
			+ "then '" + jitterCriticalStatus + "' else case when MAX(AVG_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)   "
			+ "then '" + jitterNearStatus + "' else case when MAX(AVG_JITTER) > MIN(ThresholdValues.FALLING_JITTER) "
			+ "then '" + jitterOutOfRangeStatus + "' end end end as maxValStatus"+getMOProbeIDColum()+" from "
			+ voipJitterTable + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
			+ " join Source on Source.SOURCE_ID = Collector.SOURCE_ID " + getMOJoinQry(srcName) +userFilter
			+ " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
			+ " where " +siteClause+ whereClause + " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime 
			+ "' group by " + voipJitterTable + ".PROBE_ID ORDER BY avgVal desc " + " " + getLimitSuffix(limit) + " ";
		// The list is filled from paramMap in placeholder order, and each entry is added only if
		// the clause that uses it was included.
		List param = new ArrayList();
		if(paramMap.get("customerID") != null) {
			param.add(paramMap.get("customerID"));
		}
		if(paramMap.get("srcName") != null) {
			param.add(paramMap.get("srcName"));
		}
		Map toRet = getQueryDetails(qry,param);
		OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByJitter:: QueryMap:: "+toRet);
		return toRet;
	}

	/**
	 * returns a Map of Top Call Paths Sorted By Latency.
	 */
	public Map getTopCallPathsByLatency(TimeObject timeObj, int limit) {
		return getTopCallPathsByLatency(timeObj, limit, null);
	}

	public Map getTopCallPathsByLatency(TimeObject timeObj, String srcName) {
		return getTopCallPathsByLatency(timeObj, 5, srcName);
	}

	public Map getTopCallPathsByLatency(TimeObject timeObj, int limit, String srcName) {
		return getTopCallPathsByLatency(timeObj, limit, srcName, null);
	}

	public Map getTopCallPathsByLatency(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo) {
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
		String whereClause = getSrcWhereClause(srcName, paramMap);
		String siteClause = "";
		String userFilter = "";
		String custId = null;
		if (tableInfo != null) {
			custId = (tableInfo.customerId != null) ?tableInfo.customerId.toString():null;
		}
		userFilter = getBussViewJoinQuery(srcName,"");
		if (custId != null) {
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put("customerID", custId+"~"+"Long");
		}
		int latencyNearStatus = 1;
		int latencyOutOfRangeStatus = 2;
		int latencyCriticalStatus = 3;
		// Minimum and maximum come from the per-row MIN_OWLATENCY and MAX_OWLATENCY columns rather
		// than from the average column, so the range can be wider than the averages shown. Both
		// status columns use inclusive RISING and FALLING bounds.
		String qry = "select  " + getLimitPrefix(limit) + " MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MIN(MIN_OWLATENCY) as minVal,MAX(MAX_OWLATENCY) as maxVal,ROUND(AVG(AVG_OWLATENCY),0) as avgVal, "
			+ "case when  AVG(AVG_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) "
			+ "then '" + latencyCriticalStatus + "' else case when AVG(AVG_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  "
			+ "then '" + latencyNearStatus + "' else case when AVG(AVG_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) "
			+ "then '" + latencyOutOfRangeStatus + "' end end end as \"Status\",case when  MAX(MAX_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) "
			+ "then '" + latencyCriticalStatus + "' else case when MAX(MAX_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  "
			+ "then '" + latencyNearStatus + "' else case when MAX(MAX_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) "
			+ "then '" + latencyOutOfRangeStatus + "' end end end as maxValStatus"+getMOProbeIDColum()+" from "
			+ voipJitterSD + " join ProbeGroup on ProbeGroup.PROBE_ID = " + voipJitterSD + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
			+ " join Source on Source.SOURCE_ID = Collector.SOURCE_ID " + getMOJoinQry(srcName)+userFilter 
			+ " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
			+ " where " +siteClause+ whereClause + " COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime 
			+ "' group by " + voipJitterSD + ".PROBE_ID ORDER BY avgVal desc " + " " + getLimitSuffix(limit) + " ";
		// The binding order is the same as for jitter: the customer ID first, then the source
		// name.
		List param = new ArrayList();
		if(paramMap.get("customerID") != null) {
			param.add(paramMap.get("customerID"));
		}
		if(paramMap.get("srcName") != null) {
			param.add(paramMap.get("srcName"));
		}
		Map toRet = getQueryDetails(qry,param);
		OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByLatency:: QueryMap:: "+toRet);
		return toRet;
	}

	/**
	 * returns a Map of Top Call Paths Sorted By MOS.
	 */
	public Map getTopCallPathsByMOS(TimeObject timeObj, int limit) {
		return getTopCallPathsByMOS(timeObj, limit, null);
	}

	/**
	 * With only a source name, the limit defaults to 5.
	 */
	public Map getTopCallPathsByMOS(TimeObject timeObj, String srcName) {
		return getTopCallPathsByMOS(timeObj, 5, srcName);
	}

	public Map getTopCallPathsByMOS(TimeObject timeObj, int limit, String srcName) {
		return getTopCallPathsByMOS(timeObj, limit, srcName, null);
	}
	
}
