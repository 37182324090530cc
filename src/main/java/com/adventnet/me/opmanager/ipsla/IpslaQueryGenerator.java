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

public class IpslaQueryGenerator {

    protected String LIMIT_10_PREFIX = "";
    protected String LIMIT_10_SUFFIX = "LIMIT 10";
    private String roundFunc = "";
    static IpslaQueryGenerator singletonInst =null;
    static IpslaMSSQLQueryGenerator singletonInst_mssql =null;
    public static final String DELIMITER = "~";
    public static final String STRING = "String";
    public static final String INTEGER = "Integer";
    public static final String BIGINT = "Long";
    private static final String SRC_NAME = "srcName";
    private static final String CUSTOMER_ID = "customerID";
    private static final String PROBE_ID = "probeID";
    String IPSLA_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_1");
    String IPSLA_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_2");
    String IPSLA_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_3");
    String IPSLA_4 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_4");
    
    String IPSLA_5 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_5");
    String IPSLA_6 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_6");
    String IPSLA_7 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_7");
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
    
    private DynamicTableHandler tableHandler=DynamicTableHandler.getInstance();
    private static String    dbType;
    private static final String MO_PROBEIDCOL = ",MIN(ManagedObject.PROBEID) as \"probeID\" ";
    
    
    public static final int DATE=0;
    public static final int NUMERIC_MONTH = 1;
    
    /**
     * Lazy singleton with no synchronization; the subclass is picked once from the database name
     * and never re-evaluated. roundFunc is set only for postgresql and stays empty otherwise.
     */
    public static IpslaQueryGenerator getInstance() {
        if(singletonInst == null) {
            if(PureServerUtils.getDatabaseName().toLowerCase().equals("mssql"))          
                singletonInst = new IpslaMSSQLQueryGenerator();
            else
                singletonInst = new IpslaQueryGenerator();
            dbType = PureServerUtils.getDatabaseName().toLowerCase();
            if(PureServerUtils.getDatabaseName().equalsIgnoreCase("postgresql")){
            	singletonInst.roundFunc="::numeric";
            }
        }
        return singletonInst;
    }
    
    protected IpslaQueryGenerator(){	
    }
    
//--------------------- TOP AVAILABILITY DEVICE REPORTS ------------------------------

    public Map getRTTTopAvailabilityQry(TimeObject timeObj,int limit){
    	return getRTTTopAvailabilityQry(timeObj,limit,null);
    }
    
    public Map getRTTTopAvailabilityQry(TimeObject timeObj,int limit,String srcName) {
        return getRTTTopAvailabilityQry(timeObj, limit, srcName, null);
    }
    
    public Map getRTTTopAvailabilityQry(TimeObject timeObj,int limit, String srcName, IpslaReportObject tableInfo) {
        // parameters are encoded as "value~Type"
        Map paramMap=new HashMap();
        // Both ends bound the stats table chosen below and the COLLECTIONTIME window, which is
        // exclusive at the start and inclusive at the end.
        Timestamp stTime=new OpManagerTimeStamp(timeObj.startTime) ;
        Timestamp endTime=new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable=DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String whereClause="";
        if(srcName!=null) {
            whereClause = "Source.SOURCENAME=? and ";
            paramMap.put(SRC_NAME, new StringBuilder().append(srcName).append(DELIMITER).append(STRING).toString());
        }
        String siteClause="";
        String userFilter = "";
        String customerId = null;
        if( tableInfo != null){
        	customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        // The business-view join is always added, even when srcName is null.
        userFilter = getBussViewJoinQuery(srcName, "");
        if(customerId != null){
        	// Only one ? is bound, so only one customer ID fits in this IN list.
        	siteClause=" ManagedObject.SITEID in (?) and ";
        	paramMap.put(CUSTOMER_ID, new StringBuilder().append(customerId).append(DELIMITER).append(BIGINT).toString());
        }
        // Rows with zero attempts are excluded in the WHERE, so the SUM(TOTALATTEMPTS) divisors
        // are non-zero. Status is '3' when availability rounded to one decimal is below 100 and
        // '1' when it equals 100, e.g. 199 of 200 completions gives 99.5 and status '3'.
        String qry="select "+getLimitPrefix(limit)+" MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",ROUND(100*(SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),0) as "+ "\"Availability\"" +
                ",MAX(COLLECTIONTIME) as COLLECTIONTIME,ProbeGroup.PROBE_ID,case when "+
                "ROUND((100*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),1)<100 "+
                "then '"+"3"+"' else " +
                "case when ROUND((100*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),1)=100"+
                " then '"+"1"+"' end end as status"+getMOProbeIDColum()+ " from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "+
                "join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID "+
                "join Source on Source.SOURCE_ID=Collector.SOURCE_ID ";
        qry=qry+getMOJoinQry(srcName)+userFilter+" join Target on ProbeGroup.TARGET_ID=Target.TARGET_ID "+
                "JOIN ThresholdValues on (ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID) "+
                "join "+totalStatsTable+" on "+totalStatsTable+".PROBE_ID=ProbeGroup.PROBE_ID "+
                "where "+siteClause+whereClause+" COLLECTORTYPE='Echo' and COLLECTIONTIME>'"+stTime+"' "+
                "and COLLECTIONTIME<='"+endTime+"' and "+
                totalStatsTable+".TOTALATTEMPTS!=0 group by ProbeGroup.PROBE_ID order by \"Availability\" Asc "+getLimitSuffix(limit)+";";

        // Order here must match the order of the ? placeholders in the query: the site clause
        // comes before the source-name clause in the WHERE, so the customer ID is added first.
        List param=new ArrayList();
        if(paramMap.get(CUSTOMER_ID) != null){
        	param.add(paramMap.get(CUSTOMER_ID));
        }
        if(paramMap.get(SRC_NAME) != null){
        	param.add(paramMap.get(SRC_NAME));
        }
        
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getRTTTopAvailabilityQry:: QueryMap:: " + toRet);
        return toRet;
    }
    
   
    /**
     * Returns up to the two latest collections at or before curTime for the given probe and path
     * index, newest first. The two IDs are bound in placeholder order: probe, then path index.
     */
    public Map getProbeDetailsForPathQry(Timestamp curTime,String probeId,String pathId) {
	    	String rttTable = DynamicTableHandler.getInstance().getRttTable(curTime, null);
	    	String qry="select "+getLimitPrefix(2)+" MIN(Path.PATH_ID) as PATH_ID,MIN(POLLINTERVAL) as \"POLLINTERVAL\",MIN(COLLECTORNAME) as COLLECTORNAME,MIN("+rttTable+".PROBE_ID) as PROBE_ID,"+
	                "MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT,"+
	                "MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(SOURCENAME) as SOURCENAME,"+
	                "MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\" from IpPathEcho "+
	                "join ProbeGroup on ProbeGroup.PROBE_ID=IpPathEcho.PROBE_ID join "+
	                "Path on Path.PROBE_ID=IpPathEcho.PATHECHO_ID join PathHop on "+
	    			"PathHop.PATH_ID=Path.PATH_ID join "+rttTable+" on PathHop.PATHECHO_ID="+rttTable+".PROBE_ID join "+
	                "Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "+
	                "join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID join Source on "+
	                "Source.SOURCE_ID=Collector.SOURCE_ID join ThresholdValues on "+
	                "ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID where "+
	                "ProbeGroup.PROBE_ID=? and COLLECTIONTIME<='"+curTime+"' "+
	                "and Path.PATHINDEX=? group by COLLECTIONTIME order by COLLECTIONTIME desc "+getLimitSuffix(2)+";";

	    	List param=new ArrayList();
	    	param.add(new StringBuilder().append(probeId).append(DELIMITER).append(BIGINT).toString());
	    	param.add(new StringBuilder().append(pathId).append(DELIMITER).append(BIGINT).toString());
	        return getQueryDetails(qry, param);
	 }
	   		 
     /**
      * Returns the first collection strictly after curTime. An empty result means there is no
      * later sample in the RTT table chosen for curTime.
      */
     public Map getNextCollectionTimeQry(Timestamp curTime,String probeid) {
	        String rttTable = DynamicTableHandler.getInstance().getRttTable(curTime, null);
	        
	        String qry = "select "+getLimitPrefix(1)+" COLLECTIONTIME from "+rttTable+
	                " where "+rttTable+".PROBE_ID=? "+
	                " and COLLECTIONTIME>'"+curTime+"' order by COLLECTIONTIME "+getLimitSuffix(1)+";";
	        List param=new ArrayList();
	        param.add(new StringBuilder().append(probeid).append(DELIMITER).append(BIGINT).toString());
	        return  getQueryDetails(qry, param);
	 }

    
    
    		 
    /**
     * Returns plain SQL with the values inlined, not a parameter map, so probeId and pathId go
     * through escapeLiteral. Only hops whose RTT row matches latestTime exactly are returned.
     * Packet loss and availability fall back to 0 when TOTALATTEMPTS is 0, to avoid dividing by
     * zero.
     */
    public String getLatestHopDataQry(Timestamp latestTime,String probeId,String pathId) {
	        String rttTable = DynamicTableHandler.getInstance().getRttTable(latestTime, null);
	        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(latestTime, null);
	    	// The 1.0* factor is applied after the integer division, so with integer columns the
	    	// percentage may already be truncated. For example, 3 of 7 lost gives 300/7.
	    	String qry="select TOTALATTEMPTS,TOTALCOMPLETIONS,TOTALERRORS,case when TOTALATTEMPTS!=0 then ROUND(1.0*(100*(TOTALATTEMPTS-TOTALCOMPLETIONS)/TOTALATTEMPTS),2) else 0 end as \"PACKLOSSPERC\",MAXLATENCY,MINLATENCY,"+
	                "IPADDRESS as \"IPADDRESS\",Path.PATH_ID,Path.PATHINDEX,LEVEL,DISPLAYNAME as \"DISPLAYNAME\","+
	                ""+rttTable+".COLLECTIONTIME,AVERAGE,case when TOTALATTEMPTS!=0 then ROUND(1.0*(100*TOTALCOMPLETIONS/TOTALATTEMPTS),1)" +
	                " else 0 end as \"AVAILABILITY\" from IpPathEcho join ProbeGroup on ProbeGroup.PROBE_ID=IpPathEcho.PROBE_ID "+
	                "join Path on Path.PROBE_ID=IpPathEcho.PATHECHO_ID join "+
	                "PathHop on PathHop.PATH_ID=Path.PATH_ID join "+
	                rttTable+" on PathHop.PATHECHO_ID="+rttTable+".PROBE_ID "+
	                "join "+totalStatsTable+" on ("+totalStatsTable+".PROBE_ID="+rttTable+
	    			".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME="+rttTable+".COLLECTIONTIME) "+
	                "join HopAddress on HopAddress.HOP_ID=PathHop.HOP_ID where ProbeGroup.PROBE_ID='"+escapeLiteral(probeId)+"' and "+
	                rttTable+".COLLECTIONTIME='"+latestTime+"' and "+
	                "Path.PATHINDEX='"+escapeLiteral(pathId)+"' order by "+rttTable+".COLLECTIONTIME desc,PATHINDEX,LEVEL;";
	    	
	    	return qry;

	}

     /**
      * Picks the newest event for the entity at or before the given time, skipping severity 5.
      */
     public String getAlarmDetailsQry(String entity, long time) {
            List eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event", time, time);
            // $tableName is replaced per event table by getDynatableQry
            String qry = "select "+getLimitPrefix(1)+" SEVERITY,ENTITY,TTIME as TIME,SOURCE,DISPLAYNAME as \"DISPLAYNAME\","+
                    "TEXT from (select SEVERITY,ENTITY,TTIME,SOURCE,DISPLAYNAME,TEXT from $tableName where ENTITY='"+escapeLiteral(entity)+"'" +
                    " and  TTIME<='"+time+"' and SEVERITY!='5') as tempTable order by TTIME desc "+getLimitSuffix(1)+"";

            qry = getDynatableQry(eventTables, qry);
            return qry;

     }
     public String getEntityForProbeQry(String probeId, long time) {
           // look back five minutes from the given time
           long startTime = time - 300000l;
           List eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event" , startTime, time);
            String query1 = "select "+getLimitPrefix(1)+" ENTITY,SEVERITY,TTIME" +
                    " from (select ENTITY,SEVERITY,TTIME from $tableName where TTIME <='"+time+"' and TTIME >='"+startTime+"'" +
                    " and ENTITY like '%_"+escapeLiteral(probeId)+"_%' and SEVERITY!='5' ) as tempTable " +
                    "order by SEVERITY,TTIME desc "+getLimitSuffix(1)+"";

            query1 = getDynatableQry(eventTables, query1);
           
            return query1;
            

    }
     
     /**
      * Lists the distinct path indexes that have RTT data between stTime and endTime, inclusive at
      * both ends, in ascending order.
      */
     public Map getPathsForProbeQry(Timestamp stTime,Timestamp endTime,String probeId) {
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String qry = "SELECT Path.PATHINDEX FROM Path join PathHop on PathHop.PATH_ID=Path.PATH_ID "+
                "join "+rttTable+" on "+rttTable+".PROBE_ID=PathHop.PATHECHO_ID WHERE (Path.PROBE_ID = ?) " +
                "and COLLECTIONTIME<='"+endTime+"' and COLLECTIONTIME>='"+stTime+"' "+
                " group by Path.PATHINDEX ORDER BY Path.PATHINDEX";
        List param=new ArrayList();
        param.add(new StringBuilder().append(probeId).append(DELIMITER).append(BIGINT).toString());
        return getQueryDetails(qry, param);
     }
    
     public String getEventListQry(String entity, long endTime, long stTime) {
           List eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event", stTime, endTime);
       // The entity is used as a LIKE pattern, so any % or _ it contains act as wildcards. The
       // window is (stTime, endTime].
       String  qry = "select SEVERITY,TTIME ,TEXT from (select SEVERITY,TTIME ,TEXT from $tableName where ENTITY like '" + escapeLiteral(entity) + "' and TTIME<="+endTime+" "+
                "and TTIME>"+stTime+") as tempTable order by TTIME desc ";
              qry = getDynatableQry(eventTables, qry);
            return  qry;
      }

     /**
      * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Brien becomes
      * O''Brien. Under mysql backslashes are doubled first, because MySQL treats a backslash as an
      * escape inside string literals by default. Null is passed through and ends up as the text
      * null when concatenated.
      */
     private static String escapeLiteral(String value) {
            if (value == null) {
                return null;
            }
            String escaped = value;
            // dbType is set only inside getInstance, so this branch relies on getInstance having
            // run before any escaping.
            if ("mysql".equals(dbType)) {
                escaped = escaped.replace("\\", "\\\\");
            }
            return escaped.replace("'", "''");
     }
    

}
