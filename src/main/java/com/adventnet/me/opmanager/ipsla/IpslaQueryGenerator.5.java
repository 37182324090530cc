package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IpslaQueryGenerator
{
    /**
     * Builds one availability row per probe and time bucket for Echo collectors only. The bucket
     * size comes from the timeUnit of the TimeObject, and rows are ordered by the earliest
     * collection time in each bucket.
     */
    public String getAvailabilityDistribution(TimeObject timeObj)
    {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        // The total-stats table is picked from the requested range, so the table name and the time
        // filter always come from the same start and end values.
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";                                        // No I18N
        String timeColumn_display = "MIN("+totalStatsTable+".COLLECTIONTIME)";       // No I18N
        String groupByExpression = getGroupByExpression(totalStatsTable,timeColumn,timeObj.getInt("timeUnit"));

        String displayDate = getDateFormat(totalStatsTable,timeColumn_display,timeObj.getInt("timeUnit"));
        
        String qry = "";     // No I18N
        qry = "select MIN(COLLECTIONTIME) as minTime," //No I18N
              + groupByExpression + " as time," + displayDate + " as displayDate," //No I18N
              + "ROUND(100*((1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) as \"availability\"," //No I18N
              + "case when ROUND((100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) > 99.99 then '99.99-100' else case when ROUND((100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) > 99 then '99-99.99' else case when ROUND((100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) > 90 then '90-99' else case when ROUND((100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) > 50 then '50-90' else case when ROUND((100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) > 10 then '10-50' else case when ROUND((100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) >= 0 then '0-10' end end end end end end as category " //No I18N
                                + "from " + totalStatsTable + " join IpEcho on IpEcho.probe_id = " + totalStatsTable + ".probe_id " //No I18N
                                +"join ProbeGroup on "+totalStatsTable+".PROBE_ID=ProbeGroup.PROBE_ID join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID " //No I18N
                                +"join CollectorType on Collector.COLLECTORTYPE_ID=CollectorType.COLLECTORTYPE_ID " //No I18N
                                +"where CollectorType.COLLECTORTYPE='Echo' " //No I18N
                                +"and collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"' and "+totalStatsTable+".TOTALATTEMPTS!=0 " //No I18N
                                +"group by "+groupByExpression+"," + totalStatsTable + ".probe_id" + " order by minTime;"; // No I18N
        return qry;
    }

    public String getPathHopStartTime(String rttTable, String pathId, String currTimeStr)
    {
        // this query just finds out the latest three timestamps of path echo collectionTime
        String query = "select  "+ getLimitPrefix(3) +" COLLECTIONTIME from PathHop join "+rttTable+" on "+ rttTable+".PROBE_ID = PathHop.PATHECHO_ID "+  // No I18N
                       "where PathHop.PATH_ID = " + Long.parseLong(pathId.trim()) + " and collectiontime<='"+escapeLiteral(currTimeStr)+"' "+    // No I18N
                       "group by collectiontime order by collectiontime DESC " + getLimitSuffix(3) + ";"; // No I18N
        return query;
    }

    /**
     * Lists the distinct path-hop collection times for one probe, only within the window around
     * the trigger time.
     */
    public static String getCollTimeforTriggerId(String probeId,long time){
        // The lookup window runs from 50 minutes before to 10 minutes after the trigger time, so
        // with time = 3,600,000 ms it covers 600,000 to 4,200,000 ms. The same window also chooses
        // which rtt table is read.
        Timestamp startTime = new OpManagerTimeStamp((time - (50*60*1000))); // 50 minutes before
        Timestamp endTime = new OpManagerTimeStamp((time + (10*60*1000))); // 10 minutes after
        String rttTable = DynamicTableHandler.getInstance().getRttTable(startTime,endTime);
        String qry = "select COLLECTIONTIME as \"COLLECTIONTIME\" from "+rttTable+" join PathHop on "+rttTable+".PROBE_ID=PathHop.PATHECHO_ID join Path on Path.PATH_ID=PathHop.PATH_ID where Path.PROBE_ID='"+escapeLiteral(probeId)+"' and COLLECTIONTIME>='"+(startTime)+"' and COLLECTIONTIME <'"+(endTime)+"' group by COLLECTIONTIME;"; // No I18N
        return qry;
    }
    /**
     * Takes the same window, but only to choose the rtt table; the query has no time filter, so it
     * returns every collection time in that table for the probe, oldest first.
     */
    public static String getNearestCollTimeforTriggerId(String probeId,long time){
        Timestamp startTime = new OpManagerTimeStamp((time - (50*60*1000))); // 50 minutes before
        Timestamp endTime = new OpManagerTimeStamp((time + (10*60*1000))); // 10 mins after
        String rttTable = DynamicTableHandler.getInstance().getRttTable(startTime,endTime);
        String qry =  "select COLLECTIONTIME as \"COLLECTIONTIME\" from "+rttTable+" join PathHop on "+rttTable+".PROBE_ID=PathHop.PATHECHO_ID join Path on Path.PATH_ID=PathHop.PATH_ID where Path.PROBE_ID='"+escapeLiteral(probeId)+"' group by COLLECTIONTIME order by COLLECTIONTIME;"; // No I18N
        return qry;
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal, following the rules of the
     * database reported by PureServerUtils.
     */
    private static String escapeLiteral(String value)
    {
        if(value == null)
        {
            // Null passes through as null, so a caller that concatenates the result writes the
            // text null inside its quotes.
            return null;
        }
        String escaped = value;
        if(!"POSTGRESQL".equals(PureServerUtils.getDatabaseName())) // No I18N
        {
            // Not done on PostgreSQL, where a backslash in a plain literal is kept as is; other
            // databases read it as an escape, so it is doubled first. Quotes are escaped only
            // after that step, or the backslashes added for quotes would be doubled again.
            escaped = escaped.replace("\\", "\\\\"); // No I18N
        }
        // Every single quote is doubled, so a value such as O'Brien becomes O''Brien and stays
        // inside the surrounding '...' literal. This helper only escapes; callers still add the
        // quotes.
        return escaped.replace("'", "''"); // No I18N
    }
  
    
    /**
     * Returns one row per hop level of a path, ordered by level. Each rtt row is joined to the
     * stats row with the same probe and collection time, so the sums only count collections found
     * in both tables.
     */
    public String getAllHopsInPaths(String rttTable, String totalStatsTable, Long eachPathId, String currTime)
    {
        String criteria = "";
        // An empty or null currTime leaves out the time filter, so the query then adds up every
        // collection in the rtt table for the path.
        if(currTime != null && !currTime.equals("")){
            criteria = " and "+rttTable+".COLLECTIONTIME = '"+escapeLiteral(currTime)+"' ";                                // No I18N
        }
        String qry = ""; 
        
        // The two branches differ only in the integer type used for the casts: bigint on
        // PostgreSQL and SIGNED otherwise. Any other change to the query has to be made in both
        // branches.
        if(PureServerUtils.getDatabaseName().equals("POSTGRESQL")){ // No I18N    
        qry ="SELECT PathHop.LEVEL,MIN(HopAddress.IPADDRESS) as \"ipAddress\"," // No I18N
                                           +"MAX("+rttTable+".AVERAGE) as AVERAGE, cast(SUM("+totalStatsTable+".TOTALATTEMPTS) as bigint)" // No I18N
                                           +" as TOTALATTEMPTS, CAST(SUM("+totalStatsTable+".TOTALCOMPLETIONS) AS bigint) as TOTALCOMPLETIONS, " // No I18N
                                           +"CAST(MAX("+totalStatsTable+".TOTALERRORS) AS bigint) as TOTALERRORS," // No I18N
                                           +"CAST(MAX("+totalStatsTable+".TOTALOVERTHRESHOLD) AS bigint) as TOTALOVERTHRESHOLD " // No I18N
                                           +"FROM PathHop "                                             // No I18N
                                           +"INNER JOIN HopAddress ON PathHop.HOP_ID=HopAddress.HOP_ID " // No I18N
                                           +"INNER JOIN "+rttTable+" ON PathHop.PATHECHO_ID= "+rttTable+".PROBE_ID " // No I18N
                                           +"INNER JOIN "+totalStatsTable+" ON ("+rttTable+".PROBE_ID = "+totalStatsTable+".PROBE_ID) "  // No I18N
                                           +"and ("+rttTable+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME)  "  // No I18N
                                           +"WHERE (PathHop.PATH_ID = "+eachPathId+criteria+" )  "  // No I18N
                                           +"GROUP BY PathHop.PATH_ID,PathHop.LEVEL ORDER BY PathHop.LEVEL";
         }else{ 
       qry ="SELECT PathHop.LEVEL,MIN(HopAddress.IPADDRESS) as \"ipAddress\"," // No I18N
                                  +"MAX("+rttTable+".AVERAGE) as AVERAGE, cast(SUM("+totalStatsTable+".TOTALATTEMPTS) as SIGNED)" // No I18N
                                  +" as TOTALATTEMPTS, CAST(SUM("+totalStatsTable+".TOTALCOMPLETIONS) AS SIGNED) as TOTALCOMPLETIONS, " // No I18N
                                  +"CAST(MAX("+totalStatsTable+".TOTALERRORS) AS SIGNED) as TOTALERRORS," // No I18N
                                  +"CAST(MAX("+totalStatsTable+".TOTALOVERTHRESHOLD) AS SIGNED) as TOTALOVERTHRESHOLD " // No I18N
                                  +"FROM PathHop "                                             // No I18N
                                  +"INNER JOIN HopAddress ON PathHop.HOP_ID=HopAddress.HOP_ID " // No I18N
                                  +"INNER JOIN "+rttTable+" ON PathHop.PATHECHO_ID= "+rttTable+".PROBE_ID " // No I18N
                                  +"INNER JOIN "+totalStatsTable+" ON ("+rttTable+".PROBE_ID = "+totalStatsTable+".PROBE_ID) "  // No I18N
                                  +"and ("+rttTable+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME)  "  // No I18N
                                  +"WHERE (PathHop.PATH_ID = "+eachPathId+criteria+" )  "  // No I18N
                                  +"GROUP BY PathHop.PATH_ID,PathHop.LEVEL ORDER BY PathHop.LEVEL";
        }
        return qry;
    }
    
    /**
     * Latest non-clear IPSLA trap alerts for path-echo probes, newest id first. ENTITY is matched
     * against the probe id with the suffixes _1, _2 and _3.
     */
    public String getLatestPathEchoOperations(String limit){
        String limitPrefix = getLimitPrefix(limit);
        String limitSuffix = getLimitSuffix(limit);
        String qry = "select "+limitPrefix+" SEVERITY,ENTITY,MODTIME,SOURCE,DISPLAYNAME from Alert join IpPathEcho on " + 
                    concat("PROBE_ID", "IPSLA_", "_3") + "=ENTITY or " + 
                    concat("PROBE_ID", "IPSLA_", "_2") + "=ENTITY or " + 
                    concat("PROBE_ID", "IPSLA_", "_1") + "=ENTITY where " + 
                    "entity like " + concat("PROBE_ID", "IPSLA_", "_%") + 
                    "  and ALARMCODE like 'IpslaTrap_%' and SEVERITY not like '5' order by id desc " + limitSuffix;
        return qry;
    }
    

    
    public Map getRouterIfInUtilization(String ifId,TimeObject timeObj)
    {
        Timestamp startTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String dateAndTime = getDateFormatFull("COLLECTIONTIME",timeObj.getInt("timeUnit"));
        getDateFormat("COLLECTIONTIME",10);
        // The factor 800000 is 8 bits per octet times 100 for a percentage, with deltatime read as
        // hundredths of a second. The +0.0001 keeps the divisor non-zero when the interface speed
        // is 0.
        String query = "select collectiontime," + dateAndTime + " as \"dateAndTime\",id,ROUND(INOCTETS*800000/(DELTATIME*(IFSPEEDIN+0.0001)) ,2) utilization," +//No I18N
                "MOID,DISPLAYNAME as \"DISPLAYNAME\" from IpAddress join OpManagerObject" +//No I18N
                " on OpManagerObject.name = IpAddress.parentnode join ManagedObject on" +//No I18N
                " IpAddress.name = ManagedObject.name join SnmpInterface on" +//No I18N
                " SnmpInterface.name = ManagedObject.name join $tableName on $tableName.id = ManagedObject.moid" +//No I18N
                " where $tableName.id = ? AND COLLECTIONTIME > '" + startTime + "'" +
                " AND  COLLECTIONTIME <= '" + endTime + "' and OpManagerObject.category like 'Router'"; //No I18N
        
        // When no data table covers the range, an empty query with no parameters is returned, and
        // callers must handle that empty string.
        Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime.getTime(), endTime.getTime());
        if(tables.isEmpty())
        {
            return  getQueryDetails("", new ArrayList());
        }
        List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
        String unionQuery = getUnionQueryPrefix();
        String mainQuery = "";
        String tableName = "";
        for(Iterator iter = tableNamesList.iterator();iter.hasNext();)
        {
            tableName = (String) iter.next();
            mainQuery += unionQuery;
            mainQuery += OpManagerUtil.getInstance().findAndReplaceAll(query,"\\$tableName",tableName);
            // The first table opens with "(", and each later one closes the previous part and
            // opens a new one, giving (q1) UNION ALL (q2) ... followed by a closing ")".
            unionQuery = ") UNION ALL (";            
        }
        mainQuery+= getUnionQuerySuffix() + " order by collectiontime";
        List param = new ArrayList();
        // Each parameter is written as value~type; the single ? appears in every union part but
        // only one parameter is added here.
        param.add(ifId+"~"+"Long");
        return getQueryDetails(mainQuery,param);
    }

    public String getUnionQueryPrefix()
    {
        return "(";     //No I18N
    }

    public String getUnionQuerySuffix()
    {
        return ")"; //No I18N
    }

    /**
     * Same as the inbound version, using the outbound octets and outbound speed.
     */
    public Map getRouterIfOutUtilization(String ifId,TimeObject timeObj)
    {
        Timestamp startTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String dateAndTime = getDateFormatFull("COLLECTIONTIME",timeObj.getInt("timeUnit"));
        getDateFormat("COLLECTIONTIME", 10);
        String query = "select collectiontime," + dateAndTime + " as \"dateAndTime\",id,ROUND(OUTOCTETS*800000/(DELTATIME*(IFSPEEDOUT+0.0001)) ,2) utilization," +//No I18N
                "MOID,DISPLAYNAME as \"DISPLAYNAME\" from IpAddress join OpManagerObject" +//No I18N
                " on OpManagerObject.name = IpAddress.parentnode join ManagedObject on" +//No I18N
                " IpAddress.name = ManagedObject.name join SnmpInterface on" +//No I18N
                " SnmpInterface.name = ManagedObject.name join $tableName on $tableName.id = ManagedObject.moid" +//No I18N
                " where $tableName.id = ? AND COLLECTIONTIME > '" + startTime + "'" +
                " AND  COLLECTIONTIME <= '" + endTime + "' and OpManagerObject.category like 'Router' "; //No I18N

        Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime.getTime(), endTime.getTime());
        if(tables.isEmpty())
        {
            return  getQueryDetails("", new ArrayList());
        }
        List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
        String unionQuery = getUnionQueryPrefix();
        String mainQuery = "";
        String tableName = "";
        for(Iterator iter = tableNamesList.iterator();iter.hasNext();)
        {
            tableName = (String) iter.next();
            mainQuery += unionQuery;
            mainQuery += OpManagerUtil.getInstance().findAndReplaceAll(query,"\\$tableName",tableName);
            unionQuery = ") UNION ALL (";
        }
        mainQuery+= getUnionQuerySuffix() + " order by collectiontime";
        List param = new ArrayList();
        param.add(ifId+"~"+"Long");
        return getQueryDetails(mainQuery,param);
    }

    public Map getIcmpEchoSLAViolation(TimeObject timeObj,String probeId){
        return getIcmpEchoSLAViolation(timeObj, probeId, null);
    }

    /**
     * With a null tableInfo there is no customer filter, and the limit helpers receive null.
     */
    public Map getIcmpEchoSLAViolation(TimeObject timeObj,String probeId, IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String tableName = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";                                        // No I18N
        String timeColumn_display = "MIN("+tableName+".COLLECTIONTIME)";             // No I18N
        String timeGroupBy = getGroupByExpression(tableName,timeColumn,timeObj.getInt("timeUnit"));
        String timeFormatFull = getDateFormatFull(timeColumn_display, getTableTimeUnit(tableName));
        String timeConversionWithoutTruncate = getDateFormat(tableName,timeColumn_display,timeObj.getInt("timeUnit"));
        String whereClause = isProbeIdEquals(probeId,paramMap);
        String limitSuffix = getLimitSuffix(tableInfo);
        String customerId = null, userFilter="", userFilter1=""; // No I18N
        String srcName = (probeId != null && probeId.length() > 0) ? probeId : null;                    // No I18N
        if(tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        userFilter  = getBussViewJoinQuery(srcName, "");                        // No I18N
        // The customer filter adds a ? placeholder only when a customer id is present. Its
        // parameter must come after the probe parameter to match the order of the placeholders in
        // the WHERE clause.
        if(customerId != null)
        {
              userFilter1 = " ManagedObject.SITEID in (?) and ";
              paramMap.put("customerID", customerId+"~"+"Long");
        }
        String query="";
        query += "SELECT  MIN(COLLECTIONTIME) as minTime,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Collector.COLLECTORNAME) as COLLECTORNAME,MIN(Collector.POLLINTERVAL) as \"POLLINTERVAL\"," // No I18N
                                +timeFormatFull+" as TOOLTIPTIME," // No I18N
                +"ProbeGroup.PROBE_ID,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN(Source.SOURCENAME) as SOURCENAME,"           // No I18N
                +timeConversionWithoutTruncate+" as displayDate,"   // No I18N
                                +timeFormatFull+" as \"dateAndTime\","        // No I18N
                +timeGroupBy+" as time,ROUND(100*(1.0*SUM("+tableName+".TOTALCOMPLETIONS - "+tableName+".TOTALOVERTHRESHOLD))/SUM("   // No I18N
                                +tableName+".TOTALATTEMPTS),2) as \"successfulAttempts\",ROUND(100*(1.0*SUM("     // No I18N
                                +tableName+".TOTALERRORS))/SUM("+tableName+".TOTALATTEMPTS),2) AS \"unAvailable\",ROUND(100*(1.0*SUM("     // No I18N
                                +tableName+".TOTALOVERTHRESHOLD))/SUM("+tableName+".TOTALATTEMPTS),2) AS \"overThresholds\"," // No I18N
                                +"case when ROUND((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),1)>0 then '"    // No I18N
                                +"3"+"' else case when ROUND((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),1)=0 then '" // No I18N
                                +"1"+"' end end as status " // No I18N
                                +getMOProbeIDColum()+" from Source ";         // No I18N
                                query+= getMOJoinQry(srcName)+userFilter;        // No I18N
                                query += " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID JOIN IpEcho ON ProbeId.PROBE_ID = IpEcho.PROBE_ID JOIN Target ON IpEcho.TARGET_ID = Target.TARGET_ID JOIN " // No I18N
                            +tableName+" ON "+tableName+".PROBE_ID = ProbeId.PROBE_ID" // No I18N
                            +" WHERE ("+tableName+".COLLECTIONTIME >= '"+stTime+"') AND ("+tableName+".COLLECTIONTIME <= '"+endTime+"') "+whereClause+" and "+userFilter1+tableName+".TOTALATTEMPTS!=0 and COLLECTORTYPE='"+"Echo"+"' group by ProbeGroup.PROBE_ID,"+timeGroupBy+" order by minTime "+limitSuffix+";"; // No I18N
        
        List param = new ArrayList();
        if(paramMap.get("probeID") != null){
            param.add(paramMap.get("probeID"));
        }
        if(paramMap.get("customerID") != null){
            param.add(paramMap.get("customerID"));
        }
        // This is called after the parameters are collected, since it may append to the same list
        // that it receives.
        query = constructLimitQuery(query, tableInfo, param);
        Map toRet = getQueryDetails(query, param);
        OpManagerLogger.printLog(4, "IPSLA getIcmpEchoSLAViolation:: QueryMap:: "+toRet); // No I18N
        return toRet;
    }

    public Map getIcmpEchoErrors(String probeId,TimeObject timeObj){
        return getIcmpEchoErrors(probeId, timeObj, null);
    }
    
}
