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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds SQL text for IPSLA VoIP reports; each history method returns the query together with its
 * ordered bind parameters, and getTotalRowCountQry derives a matching row-count query from such
 * text.
 */
public class IpslaQueryGenerator
{
    
    /**
     * Rewrites a report query into a count query by keeping its FROM...WHERE part. It returns null
     * when the text has no "order by"; callers must handle that.
     */
    public String getTotalRowCountQry(String qry)
	{

		// Group 1 captures from the first whitespace-led "from" up to the last "group by" before
		// "order by", which is the tables, joins and filters. Group 2 captures the grouping
		// columns. The leading non-capturing part lets a FROM inside EXTRACT(... FROM ...) be
		// consumed before group 1 starts.
		String regEx = "(?:EXTRACT.*?FROM.*?)*(\\s+from\\s+.*)?\\s+group by(\\s+.*)?(?:order\\s+by)"; //Regular Expression
		// A query containing to_char anywhere is counted with COUNT(*) instead of COUNT(DISTINCT
		// first grouping column).
		String topN = "(to_char)";
		
		Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(qry);

		Pattern topNPattern = Pattern.compile(topN, Pattern.CASE_INSENSITIVE);
		Matcher topNMatcher = topNPattern.matcher(qry);
		
		// First form: the query has a GROUP BY, so counting must count groups, not raw rows.
		if (matcher.find())
		{
			// Group 1 is optional in the pattern and can be null. Appending null to the
			// StringBuffer would put the literal text "null" in the count query.
			String fromTables = matcher.group(1);
			String selectTotalRows = "select COUNT(*) as totalRows ";
			
			if(!topNMatcher.find())
			{
				// Only the first comma-separated grouping term is counted distinct. For "group by
				// T.PROBE_ID, x" the result is "select COUNT(DISTINCT  T.PROBE_ID) as totalRows"
				// followed by the FROM part. Keep the probe column first in the GROUP BY for this
				// to hold.
				String groupByExpression = matcher.group(2);
				
				//--------------Check if 'to_char' is present. If yes use COUNT(*)------------
				
				String[] str =  groupByExpression.split(",");
				selectTotalRows = "select COUNT(DISTINCT "+str[0]+") as totalRows ";
			}
			
			String qrySuffix = ";";
			
			StringBuffer countQry = new StringBuffer();
			countQry.append(selectTotalRows);
			countQry.append(fromTables);
			countQry.append(qrySuffix);
			
			return countQry.toString();
		}
		else
		{
			// Fallback for queries with no GROUP BY: every row counts. Group 1 runs from the first
			// " from" up to the last "order by".
			regEx = "(\\s+from\\s+.*)?(?:order\\s+by)";
			pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(qry);
			if (matcher.find())
			{
				String fromTables = matcher.group(1);
				String selectTotalRows = "select COUNT(*) as totalRows ";
				String qrySuffix = ";";
				
				StringBuffer countQry = new StringBuffer();
				countQry.append(selectTotalRows);
				countQry.append(fromTables);
				countQry.append(qrySuffix);
				
				return countQry.toString();
			}
		}
		return null;
	}

	/**
	 * Same as the three-argument form with no paging, customer or limit information.
	 */
	public Map getVoipRTTHistory(TimeObject timeObj, String probeId)
    {
        return getVoipRTTHistory(timeObj, probeId, null);
    }

    
    /**
     * Builds the round-trip-time history query for VoIP jitter probes over the window in timeObj.
     * It returns the map from getQueryDetails holding the SQL and its bind parameters. probeId may
     * be null or empty to cover all probes.
     */
    public Map getVoipRTTHistory(TimeObject timeObj, String probeId, IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        
        // The jitter table is chosen from the time window, so the same code reads whichever stored
        // table covers that range.
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        
        //Hardcoding aggregation function to preserve the query structure and avoid Group By Clause errors. 
        
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
      
        // The GROUP BY bucket follows the timeUnit the caller asked for. The display format
        // follows the granularity of the chosen table instead.
        String groupByExpression = getGroupByExpression(voipJitterTable, timeColumn, timeObj.getInt("timeUnit"));
        
        
        String displayDate  = getDateFormatFull(timeColumn_display, getTableTimeUnit(voipJitterTable));
        
        String limitSuffix = getLimitSuffix(tableInfo);
        // isProbeIdEquals returns the probe filter text and records its bind value under "probeID"
        // in paramMap.
        String whereClause = isProbeIdEquals(probeId, paramMap);
          
        String siteClause = "";
        
        String userFilter = "";
     
        String customerId = null;
        
        // An empty probeId is treated like null so the managed-object and business-view joins are
        // not narrowed to a blank source.
        String srcName = ((probeId != null) && (probeId.length() > 0)) ? probeId : null;
        
        if(tableInfo != null)
        {
            customerId = (tableInfo.customerId != null) ? tableInfo.customerId.toString() : null;
        }
        userFilter = getBussViewJoinQuery(srcName,"");
        
        if(customerId != null)
        {
            // The trailing "and" is needed because this text is placed directly before the
            // collectiontime condition in the WHERE clause.
            siteClause = " ManagedObject.SITEID in (?) and ";
            // Bind values are encoded as "value~Type" so the executor knows to bind this one as a
            // Long.
            paramMap.put("customerID", customerId + "~" + "Long");
        }
        
        // Status codes: 3 means the value reached the rising threshold, 2 means it is between the
        // thresholds, 1 means it is at or below the falling one. The first clause grades the
        // average RTT and the second grades the worst RTT. Time bounds are inlined as literals,
        // not bound.
        String qry ="select "+displayDate+" as displayDate,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\","
        +groupByExpression+" as time,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,"
        +"ROUND(MIN(MIN_RTT),0) as minVal,ROUND(MAX(MAX_RTT),0) as maxVal,ROUND(AVG(AVG_RTT),0) as avgVal,"
        +"case when AVG(AVG_RTT) >= MIN(ThresholdValues.RISING_RTT) then '"
        +"3"
        +"' else case when  AVG(AVG_RTT) > MIN(ThresholdValues.FALLING_RTT) then '"
        +"2"
        +"' else case when AVG(AVG_RTT) <= MIN(ThresholdValues.FALLING_RTT) then '"
        +"1"
        +"' end end end as status,"
        +"case when MAX(MAX_RTT) >= MIN(ThresholdValues.RISING_RTT) then '"
        +"3"
        +"' else case when  MAX(MAX_RTT) > MIN(ThresholdValues.FALLING_RTT) then '"
        +"2"
        +"' else case when MAX(MAX_RTT) <= MIN(ThresholdValues.FALLING_RTT) then '"
        +"1"
        +"' end end end as maxRTTStatus "+getMOProbeIDColum()
        +" from "+
        voipJitterTable+" join ProbeGroup on ProbeGroup.PROBE_ID = "+ voipJitterTable+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
        +getMOJoinQry(srcName) +userFilter
        +" join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "+siteClause+"collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' "
        +whereClause+" group by  "+voipJitterTable+".PROBE_ID," + groupByExpression + " "
        +" order by COLLECTIONTIME "+limitSuffix+";";
        
        // The order must match the placeholders in the SQL: the site "?" comes before the probe
        // "?". Adding a placeholder earlier in the query means changing this order too.
        List param = new ArrayList();
        
        
        if(paramMap.get("customerID") != null)
        {
            param.add(paramMap.get("customerID"));
        }
        
        if(paramMap.get("probeID") != null)
        {
            param.add(paramMap.get("probeID"));
        }
        
        // The limit is applied after the main parameters are collected, because
        // constructLimitQuery may append its own values to param.
        qry = constructLimitQuery(qry,tableInfo, param);
        
        Map toRet = getQueryDetails(qry, param);
        
        OpManagerLogger.printLog(4, "IPSLA getVoipRTTHistory:: QueryMap:: "+toRet);
        return toRet;
    }
   
   
    
    /**
     * method to get the MOS history 
     * @param timeObj timeObj
     * @return the MOS history query
     */
    
    public String getMOSHistory(TimeObject timeObj)
    {
        
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(voipJitterTable, timeColumn,timeObj.getInt("timeUnit"));
        String displayDate  = getDateFormat(voipJitterTable, timeColumn_display,timeObj.getInt("timeUnit"));
        
     
        // MOS values are stored scaled by 100, so an average of 412 shows as 4.12. Category 1
        // means 4.0 or higher, 2 means 3.0 or higher, and 3 means 0 or higher. Grouping is by
        // exact collection time, not by the timeUnit bucket, so the GROUP BY expression is only
        // selected as "time".
        String qry ="select "+displayDate+" as displayDate,MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,"
        +groupByExpression+" as time,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,COUNT(collectiontime),ROUND(AVG(MIN_MOS)/100,2) as minMOS,"
        +"ROUND(AVG(MAX_MOS)/100,2) "
        +"as maxMOS,ROUND((AVG(AVG_MOS))/(100),2) as avgMOS,"
        +"case when (AVG(AVG_MOS))/(100) >= 4.0 then '"
        +"1"+"' else case when (AVG(AVG_MOS))/(100) >= 3.0 then '"
        +"2"+"' else case when (AVG(AVG_MOS))/(100) >= 0 then '"
        +"3"+"' end end end as CATEGORY "
        +"from "+
        voipJitterTable+" join ProbeGroup on ProbeGroup.PROBE_ID = "+ voipJitterTable+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID "
        +"where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' group by  "+voipJitterTable+".PROBE_ID,"+voipJitterTable+".COLLECTIONTIME  "
        +"order by COLLECTIONTIME ;";
        return qry;
    }
    
    
    /**
     * Same as the three-argument form with no paging, customer or limit information.
     */
    public Map getCallPathLatencyHistory(TimeObject timeObj,String probeId)
    {
        return getCallPathLatencyHistory(timeObj, probeId, null);
    }
    
    
    /**
     * method to get the call path latency history.
     * @param timeObj timeObj
     * @param probeId probeId
     * @param tableInfo tableInfo
     * @return qryMap containing the query and param list details
     */
    
    public Map getCallPathLatencyHistory(TimeObject timeObj,String probeId,IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        
    
        String voipJitter = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
        
        //Hardcoding aggregation function to preserve the query structure and avoid Group By Clause errors. 
        
        String timeColumn_display = "MIN("+voipJitterSD+".COLLECTIONTIME)";
      
        // The display granularity is taken from the base jitter table, while time values come from
        // the SD table. All three tables are resolved from the same window.
        String displayDate  = getDateFormatFull(timeColumn_display, getTableTimeUnit(voipJitter));
        
        String limitSuffix = getLimitSuffix(tableInfo);
        
        String whereClause = isProbeIdEquals(probeId, paramMap);
        
               
        String groupByExpression = getGroupByExpression(voipJitterSD, "COLLECTIONTIME", timeObj.getInt("timeUnit"));
       
        String siteClause = "";
         String userFilter = "";
        
       String customerId = null;
       String srcName = ((probeId != null) && (probeId.length() > 0)) ? probeId : null;
       if(tableInfo != null)
       {
           customerId = (tableInfo.customerId != null) ? tableInfo.customerId.toString() : null;
       }
       
      userFilter = getBussViewJoinQuery(srcName,"");
      
        if(customerId != null)
       {
           siteClause = " ManagedObject.SITEID in (?) and ";
           paramMap.put("customerID", customerId + "~" + "Long");
       }
        
        
        String qry = "";
        // The two branches differ only in how packet loss is rounded and in the quoted TARGETNAME
        // alias. PostgreSQL's two-argument ROUND takes numeric, hence the casts back to double.
        // Keep both branches in step when editing.
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL"))
        {
            //Databases other than PostgreSQL
             qry = "select "+displayDate+" as displayDate,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN("+voipJitterSD+".COLLECTIONTIME) as COLLECTTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,"
            +"MAX("+voipJitterSD+".MAX_OWLATENCY) as maxVal,MIN("+voipJitterSD+".MIN_OWLATENCY) as minVal,AVG("+voipJitterSD+".AVG_OWLATENCY) as avgVal,"
            +"AVG("+voipJitterSD+".AVG_JITTER) as avgJitterSD,AVG("+voipJitterDS+".AVG_JITTER) as avgJitterDS,ROUND(avg("+voipJitterSD+".PACKETLOSS_PERC),2) as packetlossSD,ROUND(avg("+voipJitterDS+".PACKETLOSS_PERC),2) as packetlossDS,MAX("+voipJitterDS+".MAX_OWLATENCY) as maxValDS,"
            +"MIN("+voipJitterDS+".MIN_OWLATENCY) as minValDS,AVG("+voipJitterDS+".AVG_OWLATENCY) as avgValDS,"
            +"case when  AVG("+voipJitterSD+".AVG_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when AVG("+voipJitterSD+".AVG_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when AVG("+voipJitterSD+".AVG_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as status,case when  MAX("+voipJitterSD+".MAX_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when MAX("+voipJitterSD+".MAX_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when MAX("+voipJitterSD+".MAX_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as maxLatencyStatus,"
            +"case when  AVG("+voipJitterDS+".AVG_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when AVG("+voipJitterDS+".AVG_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when AVG("+voipJitterDS+".AVG_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as avgLatencyDSStatus,case when  MAX("+voipJitterDS+".MAX_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when MAX("+voipJitterDS+".MAX_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when MAX("+voipJitterDS+".MAX_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as maxLatencyDSStatus "+getMOProbeIDColum()
            +" from "+
            voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
            +getMOJoinQry(srcName)+userFilter
            +" join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+ voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) "
            +"where "+siteClause+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+whereClause+" group by "
            +voipJitterSD+".PROBE_ID,"+groupByExpression+" ORDER BY COLLECTTIME "+limitSuffix+";";
             
        }

       else
        {
            //POSTGRESQL
            qry = "select "+displayDate+" as displayDate,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN("+voipJitterSD+".COLLECTIONTIME) as COLLECTTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,"
            +"MAX("+voipJitterSD+".MAX_OWLATENCY) as maxVal,MIN("+voipJitterSD+".MIN_OWLATENCY) as minVal,AVG("+voipJitterSD+".AVG_OWLATENCY) as avgVal,"
            +"AVG("+voipJitterSD+".AVG_JITTER) as avgJitterSD,AVG("+voipJitterDS+".AVG_JITTER) as avgJitterDS,cast(ROUND(cast(avg("+voipJitterSD+".PACKETLOSS_PERC) as numeric),2) as double precision) as packetlossSD,cast(ROUND(cast(avg("+voipJitterDS+".PACKETLOSS_PERC) as numeric),2) as double precision) as packetlossDS,MAX("+voipJitterDS+".MAX_OWLATENCY) as maxValDS,"
            +"MIN("+voipJitterDS+".MIN_OWLATENCY) as minValDS,AVG("+voipJitterDS+".AVG_OWLATENCY) as avgValDS,"
            +"case when  AVG("+voipJitterSD+".AVG_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when AVG("+voipJitterSD+".AVG_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when AVG("+voipJitterSD+".AVG_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as status,case when  MAX("+voipJitterSD+".MAX_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when MAX("+voipJitterSD+".MAX_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when MAX("+voipJitterSD+".MAX_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as maxLatencyStatus,"
            +"case when  AVG("+voipJitterDS+".AVG_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when AVG("+voipJitterDS+".AVG_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when AVG("+voipJitterDS+".AVG_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as avgLatencyDSStatus,case when  MAX("+voipJitterDS+".MAX_OWLATENCY) >= MIN(ThresholdValues.RISING_LATENCY) then '" 
            +"3"
            +"' else case when MAX("+voipJitterDS+".MAX_OWLATENCY) <= MIN(ThresholdValues.FALLING_LATENCY)  then '"
            +"1"
            +"' else case when MAX("+voipJitterDS+".MAX_OWLATENCY) > MIN(ThresholdValues.FALLING_LATENCY) then '"
            +"2"
            +"' end end end as maxLatencyDSStatus "+getMOProbeIDColum()
            +" from "+
            voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
            +getMOJoinQry(srcName)+userFilter
            +" join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+ voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) "
            +"where "+siteClause+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+whereClause+" group by "
            +voipJitterSD+".PROBE_ID,"+groupByExpression+" ORDER BY COLLECTTIME "+limitSuffix+";";         
        }
        
      
        // Same placeholder order as the SQL: customer first, then probe.
        List param = new ArrayList();
        
        if(paramMap.get("customerID") != null)
        {
            param.add(paramMap.get("customerID"));
        }
        
        if(paramMap.get("probeID") != null)
        {
            param.add(paramMap.get("probeID"));
        }
        
        qry = constructLimitQuery(qry,tableInfo, param);
        
        Map toRet = getQueryDetails(qry, param);
        
        OpManagerLogger.printLog(4, "IPSLA getCallPathLatencyHistory:: QueryMap:: "+toRet);
        return toRet;
      
    }
    
  
}
