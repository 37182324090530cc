package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpslaQueryGenerator {

	/**
	 * Latency history for one probe in the SD direction, bucketed by the timeUnit of timeObj.
	 */
	public Map getCallPathLatencyHistorySD(TimeObject timeObj, String probeId){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		// The table name depends on the requested range, so the same range must be used both to
		// pick the table and in the where clause.
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
		
		String timeColumn = "COLLECTIONTIME";

		String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
		// Non-grouped columns are wrapped in MIN so they are legal under GROUP BY; each output row
		// is one time bucket for the single probe. The time bounds are concatenated as literals,
		// and only the probe id is a bind parameter.
		String qry =  "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MAX(MAX_OWLATENCY) as \"maxVal\",MIN(MIN_OWLATENCY) as minVal,AVG(AVG_OWLATENCY) as avgVal from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" ORDER BY COLLECTIONTIME";
		List param=new ArrayList();
		// parameters are passed as "value~type"
		param.add(probeId+"~"+"Long");
		return getQueryDetails(qry, param);
	}

	/**
	 * Latency history for one probe in the DS direction, bucketed by the timeUnit of timeObj.
	 */
	public Map getCallPathLatencyHistoryDS(TimeObject timeObj, String probeId){

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
		
		String timeColumn = "COLLECTIONTIME";
		String groupByExpression = getGroupByExpression(voipJitterDS, timeColumn, timeObj.getInt("timeUnit"));
		// This is the same query as getCallPathLatencyHistorySD, run against the DS-direction
		// table.
		String qry = "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MAX(MAX_OWLATENCY) as \"maxVal\",MIN(MIN_OWLATENCY) as minVal,AVG(AVG_OWLATENCY) as avgVal from "+voipJitterDS+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" ORDER BY COLLECTIONTIME";
		List param = new ArrayList();
		param.add(probeId+"~"+"Long");
		return getQueryDetails(qry, param);
	}
	public Map getJitterHistory(TimeObject timeObj, String probeId){
		// Passing null tableInfo means no customer/site filter, and getLimitSuffix and
		// constructLimitQuery get null.
		return getJitterHistory(timeObj, probeId, null);
	}
	
	/**
	 * Both directional tables are joined row for row, so an SD sample appears only when the DS
	 * table has a row with the same PROBE_ID and the same COLLECTIONTIME. The inner join drops
	 * unmatched samples.
	 */
	public Map getJitterHistory(TimeObject timeObj, String probeId, IpslaReportObject tableInfo){
		
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
			
		// The displayed bucket date comes from the SD table's earliest time in each group. The
		// time unit is taken from the DS table.
		String timeColumn_display = "MIN(" + voipJitterSD + ".COLLECTIONTIME)";
		String displayDate = getDateFormatFull(timeColumn_display, getTableTimeUnit(voipJitterDS));
		
		String limitSuffix = getLimitSuffix(tableInfo);
		String whereClause = isProbeIdEquals(probeId, paramMap);
		String timeColumn = "COLLECTIONTIME";
		String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
		String siteClause = "";
		String userFilter = "";
		String customerId = null;
		// An empty probeId is treated the same as null when building the MO join and the
		// business-view filter.
		String srcName = probeId!=null && probeId.length() > 0?probeId:null;
		
		
		
		if(tableInfo != null){
			// Only a non-null customerId adds the SITEID filter and its bind value.
			customerId = tableInfo.customerId!= null ? tableInfo.customerId.toString():null;
		}
		
		userFilter = getBussViewJoinQuery(srcName, "");
		if(customerId != null){
			// The clause ends in "and " because it is inserted directly before the COLLECTIONTIME
			// range condition in the where clause.
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put("customerID", customerId + "~" + "Long");
		}
		
		String qry =  "select "
						+ displayDate + " as displayDate,"
						+ "MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(" + voipJitterSD + ".COLLECTIONTIME) as COLLECTTIME,"+  
						"MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,"+
						"AVG("+voipJitterSD+".AVG_NEGATIVE_JITTER) as maxVal,AVG("+voipJitterSD+".AVG_POSITIVE_JITTER) as minVal,AVG("+voipJitterSD+".AVG_JITTER) as avgVal,"
						+ "case when  AVG(" + voipJitterSD + ".AVG_JITTER) >= MIN(ThresholdValues.RISING_JITTER) then '" + "3" + "' "
						+ "else case when AVG(" + voipJitterSD + ".AVG_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)  then '" + "1" + "' "
						+ "else case when AVG(" + voipJitterSD + ".AVG_JITTER) > MIN(ThresholdValues.FALLING_JITTER) then '" + "2" + "' "
						+ "end end end as \"Status\", " 
						+ "AVG("+voipJitterDS+".AVG_NEGATIVE_JITTER) as maxValDS,AVG("+voipJitterDS+".AVG_POSITIVE_JITTER) as minValDS,AVG("+voipJitterDS+".AVG_JITTER) as avgValDS,"
						+ "case when AVG(" + voipJitterDS + ".AVG_JITTER) >= MIN(ThresholdValues.RISING_JITTER) then '" + "3" + "' "
						+ "else case when AVG(" + voipJitterDS + ".AVG_JITTER) <= MIN(ThresholdValues.FALLING_JITTER)  then '" + "1" + "' "
						+ "else case when AVG(" + voipJitterDS + ".AVG_JITTER) > MIN(ThresholdValues.FALLING_JITTER) then '" + "2" + "' "
						+ "end end end as avgJitterDSStatus "
						+ getMOProbeIDColum()+ " from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
		qry +=  getMOJoinQry(srcName) + userFilter +" join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "+
						" join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"+
						" join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID" +
						" and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME)" +
						" where " + siteClause + voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' " +
						"and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+ whereClause +"" +
						" group by "+voipJitterSD+".PROBE_ID,"+groupByExpression+" ORDER BY COLLECTTIME " + limitSuffix + ";";
		List param = new ArrayList();
		// Bind values must follow placeholder order. The site "?" comes before whatever
		// isProbeIdEquals put in the where clause, so customerID is added before probeID. Adding
		// them in the other order would swap the two bindings.
		if(paramMap.get("customerID")!=null){
			param.add(paramMap.get("customerID"));
		}
		if(paramMap.get("probeID") != null){
			param.add(paramMap.get("probeID"));
		}
		// This runs after the where-clause parameters are collected, so anything it adds to param
		// lands after them.
		qry = constructLimitQuery(qry, tableInfo, param);
		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4, "IPSLA getJitterHistory:: QueryMap:: " + toRet);
		return toRet;
	}

	public Map getJitterHistorySD(TimeObject timeObj, String probeId){
	
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		

		String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
		// Grouping by both the bucket expression and the raw COLLECTIONTIME keeps every distinct
		// collection time as its own row. Negative jitter is sign-flipped with "* -1".
		String qry = "select MIN(ProbeGroup.PROBE_ID),MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(COLLECTIONTIME) as TOOLTIPTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,AVG(AVG_NEGATIVE_JITTER) * -1 as \"maxVal\",AVG(AVG_POSITIVE_JITTER) as minVal,AVG(AVG_JITTER) as avgVal from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+",COLLECTIONTIME ORDER BY COLLECTIONTIME";
		List param=new ArrayList();
		param.add(probeId+"~"+"Long");
		return getQueryDetails(qry, param);
	}

	public Map getJitterHistoryDS(TimeObject timeObj, String probeId){

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
		
		String timeColumn = "COLLECTIONTIME";
		String groupByExpression = getGroupByExpression(voipJitterDS, timeColumn, timeObj.getInt("timeUnit"));
		// This mirrors getJitterHistorySD but reads the DS-direction table.
		String qry =  "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(COLLECTIONTIME) as TOOLTIPTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,AVG(AVG_NEGATIVE_JITTER) * -1 as \"maxVal\",AVG(AVG_POSITIVE_JITTER) as minVal,AVG(AVG_JITTER) as avgVal from "+voipJitterDS+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+",COLLECTIONTIME ORDER BY COLLECTIONTIME";

		List param=new ArrayList();
		param.add(probeId+"~"+"Long");
		return getQueryDetails(qry, param);
	}

	

}
