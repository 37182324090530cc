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

public class IpslaQueryGenerator{

	private String roundFunc = "";

        /**
         * These are SQL expressions built from the ProbeGroup.PROBE_ID column, not literal entity
         * names. Queries compare them with an alert or event ENTITY column to match alarms to the
         * probe in the same row.
         */
        String IPSLA_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_1");
        String IPSLA_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_2");
        String IPSLA_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_3");
        String IPSLA_8 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_8");
        String VOIP_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_1");
        String VOIP_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_2");
        String VOIP_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_3");
        String VOIP_4 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_4");
        String VOIP_5 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_5");
        String VOIP_6 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_6");
        String VOIP_7 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_7");
        String ECHO_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_", "_1");
        String ECHO_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_", "_2");
        String ECHO_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_", "_3");
	
        /**
     * This method returns all the IPSLA Probe details along with IPSLA Voip, Threshold and Availability stats Data.
     *
     */
    public String getAllVoipProbeDetailsQry(){
        TimeObject timeObj = IPSLAUtil.getInstance().getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
        String voipJitterTableSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String voipJitterTableDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        DynamicTableHandler.getInstance().getRttTable(stTime,endTime);

	// Each row is one probe at one collection time, because the query groups by both. The WHERE
	// clause tests columns of the jitter and total-stats tables, so probes with no rows in them
	// are dropped despite the left joins. Rows with TOTALATTEMPTS of 0 are excluded so that the
	// availability division never divides by zero.
	String qry="select  MIN(STATUSUPDATETIME) as STATUSUPDATETIME,MIN(STATUS) as STATUS,count(ENTITY) as NOOFALERTS,MIN(ENTITY) as ENTITY,ProbeGroup.PROBE_ID,"+voipJitterTable+".COLLECTIONTIME,"
        +"AVG(AVG_MOS)/100 as AVG_MOS,AVG("+voipJitterTableSD+".PACKETLOSS_PERC) as PACKETLOSSSD,AVG("+voipJitterTableSD+".AVG_JITTER) as JITTERSD,AVG("+voipJitterTableSD+".AVG_OWLATENCY) as LATENCYSD,"
	+"AVG("+voipJitterTable+".AVG_RTT) as AVG_RTT,AVG("+voipJitterTableDS+".PACKETLOSS_PERC) as PACKETLOSSDS,AVG("+voipJitterTableDS+".AVG_JITTER) as JITTERDS,AVG("+voipJitterTableDS+".AVG_OWLATENCY) as LATENCYDS,"
        +"(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability,"
        +"MIN(RISING_MOS) as RISING_MOS,MIN(FALLING_MOS) as FALLING_MOS,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT,"
        + "MIN(RISING_JITTER) as RISING_JITTER,MIN(FALLING_JITTER) as FALLING_JITTER,"
        +"MIN(RISING_LATENCY) as RISING_LATENCY,MIN(FALLING_LATENCY) as FALLING_LATENCY, MIN(RISING_PACKETLOSS) as RISING_PACKETLOSS,MIN(FALLING_PACKETLOSS) as FALLING_PACKETLOSS"
        +" from ProbeGroup left join "+voipJitterTable+" on "+voipJitterTable+".PROBE_ID=ProbeGroup.PROBE_ID left join "+totalStatsTable+" on "+totalStatsTable+".PROBE_ID="+voipJitterTable+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME="+voipJitterTable+".COLLECTIONTIME left join "+voipJitterTableSD+" on "+voipJitterTableSD+".COLLECTIONTIME="+voipJitterTable+".COLLECTIONTIME and "+voipJitterTableSD+".PROBE_ID="+voipJitterTable+".PROBE_ID left join "+voipJitterTableDS+" on "+voipJitterTableDS+".COLLECTIONTIME="+voipJitterTableSD+".COLLECTIONTIME and "+voipJitterTableDS+".PROBE_ID="+voipJitterTableSD+".PROBE_ID left join ThresholdValues on ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID left join Alert on ("+VOIP_3+"=Alert.ENTITY or  "+VOIP_2+"=Alert.ENTITY or "+VOIP_1+"=Alert.ENTITY or "+VOIP_4+"=Alert.ENTITY or "+VOIP_5+"=Alert.ENTITY or "+VOIP_6+"=Alert.ENTITY or "+VOIP_7+"=Alert.ENTITY) and SEVERITY!=5 and MODTIME>="+stTime.getTime()+" left join ManagedObject on "+concat("ProbeGroup.PROBE_ID", "IpSla_", null)+"=ManagedObject.NAME where "+voipJitterTable+".COLLECTIONTIME>='"+stTime+"' and "
          +voipJitterTable+".COLLECTIONTIME<='"+endTime+"' and "+totalStatsTable+".TOTALATTEMPTS!=0 group by "+voipJitterTable+".COLLECTIONTIME,ProbeGroup.PROBE_ID;";
return qry;
    }
    /**
     * This method returns all the IPSLA Probe details along with IPSLA Echo,Threshold and Availability stats Data.
     *
     */
    public String getAllEchoProbeDetailsQry(){
        TimeObject timeObj = IPSLAUtil.getInstance().getLastHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
         String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime,endTime);
        // Inner joins to the RTT, Collector and total-stats tables mean that only probes with data
        // in the window appear. Grouping by PROBE_ID alone gives one row per probe, aggregated
        // over the whole window.
        String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME  , MIN("+totalStatsTable+".COLLECTIONTIME) as COLLECTIONTIME,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT,MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,ProbeGroup.PROBE_ID,(ROUND(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)"+roundFunc+",1)) as availability," +
                "ROUND((100*SUM(TOTALOVERTHRESHOLD)/SUM(TOTALATTEMPTS))" +
                ""+roundFunc+",1) as OVERTHRESHOLDPERC,"
                +"AVG(AVERAGE) as AVERAGE,MAX(MAXLATENCY) as MAXLATENCY,MIN(MINLATENCY) as MINLATENCY "
                + "from ProbeGroup join "+rttTable+" on "+rttTable+".PROBE_ID=ProbeGroup.PROBE_ID join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join "
                +totalStatsTable+" on " +totalStatsTable+".COLLECTIONTIME="+rttTable+".COLLECTIONTIME and "+totalStatsTable+".PROBE_ID="+rttTable+".PROBE_ID"
                + " left join ThresholdValues on ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID  left join NetFlow_Router on "+concat("ProbeGroup.PROBE_ID", "IpSla_", null)
                + "=NetFlow_Router.ROUTER_DISPLAYNAME where "+totalStatsTable+".COLLECTIONTIME>='"+stTime+"' and "+totalStatsTable+".COLLECTIONTIME<='"+endTime+"'"
                +" group by ProbeGroup.PROBE_ID;";
                return qry;
    }

    public String getAllEchoProbeDetailsQry(Timestamp stTime,Timestamp endTime){
        List eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event",stTime.getTime(),endTime.getTime());        
        // The $tableName token is left in the text on purpose. The query and the list of event
        // tables for the window are handed to getDynatableQry to produce the final statement.
        String qry="select PATHECHO_ID,PROBE_ID,TARGETNAME,SEVERITY,ENTITY,TTIME from "
                + "(select PATHECHO_ID,ProbeGroup.PROBE_ID,TARGETNAME,SEVERITY,ENTITY,TTIME from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join "
                + "CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join $tableName on " +
                "( "+IPSLA_8+"=$tableName.ENTITY or  "+IPSLA_3+"=$tableName.ENTITY or   "+IPSLA_2+"=$tableName.ENTITY " +
                "or  "+IPSLA_1+"=$tableName.ENTITY or  "+ECHO_1+"=$tableName.ENTITY or  "+ECHO_2+"=$tableName.ENTITY " +
                "or  "+ECHO_3+"=$tableName.ENTITY ) join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID left join IpPathEcho on IpPathEcho.PROBE_ID=ProbeGroup.PROBE_ID " +
                "where entity like 'IPSLA_%' and COLLECTORTYPE='Echo' and TTIME<'"+endTime.getTime()+"' and TTIME>='"+stTime.getTime()+"'" +
                " and ALARMCODE like 'IpslaTrap_%') as tempTable order by PROBE_ID, TTIME;";
                qry = getDynatableQry(eventTables,qry);
                return qry;
    }
    
    public String populateRecentIpslaAlarmsQry(String probeType,String size){
        String limitPrefix = getLimitPrefix(size);
        String limitSuffix = getLimitSuffix(size);
        
        // Single quotes in probeType are doubled before it is placed inside the quoted
        // COLLECTORTYPE literal. The size value goes only through getLimitPrefix and
        // getLimitSuffix, so the row limit is placed wherever those helpers put it.
        String qry="select "+limitPrefix+" ProbeGroup.PROBE_ID,TARGETNAME as \"TARGETNAME\",SEVERITY,ENTITY,MODTIME as \"MODTIME\",MMESSAGE as \"MMESSAGE\",SOURCE,DISPLAYNAME as \"DISPLAYNAME\","
                + "PATHECHO_ID from ProbeGroup left join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join "
                +"CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join Alert on "
                +"("+IPSLA_8+"=Alert.ENTITY or "+IPSLA_3+"=Alert.ENTITY or  "+IPSLA_2+"=Alert.ENTITY or "+IPSLA_1+"=Alert.ENTITY"
                +" or "+ECHO_1+"=Alert.ENTITY or "+ECHO_2+"=Alert.ENTITY or "+ECHO_3+"=Alert.ENTITY ) join Target"
                +" on Target.TARGET_ID=ProbeGroup.TARGET_ID left join IpPathEcho on IpPathEcho.PROBE_ID=ProbeGroup.PROBE_ID where entity like 'IPSLA_%'"
                +" and COLLECTORTYPE='"+probeType.replace("'", "''")+"' and ALARMCODE like 'IpslaTrap_%' and SEVERITY!=5"
                +" order by id desc "+limitSuffix+";";
        
        // For VoipJitter the whole query is replaced. It matches the VOIP entity expressions, does
        // not join IpPathEcho and returns no PATHECHO_ID column, so callers must not read that
        // column for this type.
        if(probeType.equals("VoipJitter")){
            qry="select "+limitPrefix+" TARGETNAME as \"TARGETNAME\",SEVERITY,ENTITY,MODTIME as \"MODTIME\",MMESSAGE  as \"MMESSAGE\",SOURCE,DISPLAYNAME as \"DISPLAYNAME\",ProbeGroup.PROBE_ID as PROBE_ID from ProbeGroup left join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join Alert on ("+VOIP_3+"=Alert.ENTITY or  "+VOIP_2+"=Alert.ENTITY or "+VOIP_1+"=Alert.ENTITY or "+VOIP_4+"=Alert.ENTITY or "+VOIP_5+"=Alert.ENTITY or "+VOIP_6+"=Alert.ENTITY or "+VOIP_7+"=Alert.ENTITY) join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID where entity like 'IPSLA_%' and COLLECTORTYPE='"+probeType.replace("'", "''")+"' and ALARMCODE like 'IpslaTrap_%' and SEVERITY!=5 order by id desc "+limitSuffix+";";
                
        }
        return qry;
    }

        /**
         * The table name is concatenated into the SQL unchanged, so the caller has to pass a real
         * table name. The query returns at most one row, which is enough to tell whether the table
         * is empty.
         */
        public String getTableEmptyCheck(String tableName){
        String qry = "select * from "+tableName+" limit 1;";
        return qry;
    }
	
	    /**
	     * This overload applies no source filter and no customer restriction.
	     */
	    public Map getTopCallPathsBySLA(TimeObject timeObj,int limit){
        return getTopCallPathsBySLA(timeObj,limit,null);
    }
        
        public Map getTopCallPathsBySLA (TimeObject timeObj,int limit,String srcName){
        return getTopCallPathsBySLA(timeObj, limit, srcName, null);
    }

       
    /**
     * Placeholders are filled in list order, and Source.SOURCENAME=? comes before
     * ManagedObject.SITEID in (?) in the WHERE clause. The parameter list is therefore built with
     * srcName first and customerID second. Each value is encoded as "value~Type".
     */
    public Map getTopCallPathsBySLA(TimeObject timeObj,int limit,String srcName,IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String whereClause = "";
        // When srcName is null the source filter and its parameter are both omitted, so every
        // source is included.
        if (srcName != null) {
            whereClause = "Source.SOURCENAME=? and ";
            paramMap.put("srcName", srcName + "~" + "String");
        }
        String siteClause = "";
        String userFilter = "";
		String customerId=null;
		// A customer id is taken only when tableInfo and its customerId are non-null. Otherwise no
		// site restriction is added.
		if(tableInfo != null){
			customerId = tableInfo.customerId != null ? tableInfo.customerId.toString():null;
		}
        userFilter = getBussViewJoinQuery(srcName,"");
        // Restrict results to the customer's site
		if (customerId != null) {
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put("customerID", customerId+"~"+"Long");
		}
        String qry ="";
        // PostgreSQL has no two-argument ROUND for double precision, so that branch casts to
        // numeric to round and then casts back to double. Both branches must keep the same column
        // aliases and the same placeholder order.
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
            // Status is '3' when the over-threshold percentage is above 0 and '1' when it equals
            // 0. Any other outcome, such as a null percentage, gives a null status. Probes with
            // zero attempts are filtered out, so the percentage division does not hit zero.
            qry = "select "+getLimitPrefix(limit)+" MIN(SOURCENAME) as SOURCENAME,MIN(COLLECTORNAME) AS COLLECTORNAME,ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) as AVERAGE,"+
                "MIN("+totalStatsTable+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+totalStatsTable+".PROBE_ID) as PROBE_ID,"+
                "MIN(Collector.COLLECTORNAME) as LINKNAME,"+
                "MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\","+
                "ROUND((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),1) as OVERTHRESHOLDPERC,"+
                "case when ROUND((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),1)>0 then '"+"3"+"'" +
                " else case when ROUND((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),1)=0 then '"+"1"+"' end end as Status "
                +""+getMOProbeIDColum()
                + " from Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID "+getMOJoinQry(srcName)+userFilter +" JOIN ProbeGroup on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID"
                + " LEFT JOIN Target on (ProbeGroup.TARGET_ID = Target.TARGET_ID ) JOIN "
                + totalStatsTable+" on (ProbeGroup.PROBE_ID = "+totalStatsTable+".PROBE_ID ) join "+rttTable+" on ("+rttTable+".PROBE_ID = "
                + totalStatsTable+".PROBE_ID and "+rttTable+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) "
                + "JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID WHERE "+whereClause+" "+totalStatsTable+".COLLECTIONTIME >= '"+stTime+"' AND "
                + totalStatsTable+".COLLECTIONTIME <= '"+endTime+"' AND CollectorType.COLLECTORTYPE='Echo' and "+siteClause+totalStatsTable+".TOTALATTEMPTS!=0 " +
                "GROUP BY ProbeGroup.PROBE_ID ORDER BY OVERTHRESHOLDPERC DESC "+getLimitSuffix(limit)+";";
        }
        else {
            qry = "select "+getLimitPrefix(limit)+" MIN(SOURCENAME) as SOURCENAME,MIN(COLLECTORNAME) AS COLLECTORNAME,"
                    + "cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1)as double precision) as AVERAGE,"
                    + "MIN("+totalStatsTable+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+totalStatsTable+".PROBE_ID) as PROBE_ID,"
                    + "MIN(Collector.COLLECTORNAME) as LINKNAME,"
                    + "MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\","
                    + "cast(ROUND(cast((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)) as numeric),1) as double precision) as OVERTHRESHOLDPERC,"
                    + "case when cast(ROUND(cast((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)) as numeric),1) as double precision)>0 then '"+"3"+"'" +
                " else case when cast(ROUND(cast((100*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)) as numeric),1) as double precision)=0 then '"+"1"+"' end end as \"Status\" "
                    +""+getMOProbeIDColum()
                    + " from Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID "
                    +getMOJoinQry(srcName)+userFilter
                    +" JOIN ProbeGroup on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID"
                    + " LEFT JOIN Target on (ProbeGroup.TARGET_ID = Target.TARGET_ID ) JOIN "
                    + totalStatsTable+" on (ProbeGroup.PROBE_ID = "+totalStatsTable+".PROBE_ID ) join "
                    +rttTable+" on ("+rttTable+".PROBE_ID = "
                    + totalStatsTable+".PROBE_ID and "+rttTable+".COLLECTIONTIME = "
                    +totalStatsTable+".COLLECTIONTIME) "
                    + "JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID WHERE "
                    +whereClause+" "
                    +totalStatsTable+".COLLECTIONTIME >= '"+stTime+"' AND "
                    + totalStatsTable+".COLLECTIONTIME <= '"+endTime+"' AND CollectorType.COLLECTORTYPE='Echo' and "+siteClause
                    +totalStatsTable+".TOTALATTEMPTS!=0 "
                    +"GROUP BY ProbeGroup.PROBE_ID ORDER BY OVERTHRESHOLDPERC DESC "+getLimitSuffix(limit)+";";
        }
        // Parameters are added only when present, which keeps the list in step with the
        // placeholders that were actually written into the query.
        List param = new ArrayList();
        if (paramMap.get("srcName") != null) {
            param.add(paramMap.get("srcName"));
        }
        if(paramMap.get("customerID")!=null){
            param.add(paramMap.get("customerID"));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsBySLA:: QueryMap:: "+toRet);
        return toRet;
    }
   public Map getTop10NotReachableDevices(TimeObject timeObj){
       return  getTop10NotReachableDevices(timeObj,null);
   } 

}
