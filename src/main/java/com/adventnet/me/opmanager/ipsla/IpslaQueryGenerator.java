/*
 * Builds SQL text for IPSLA echo, path-echo, VoIP and video reports, choosing table names per time
 * window through DynamicTableHandler and dialect pieces by the database name. Most report builders
 * return the getQueryDetails map, whose "param" list holds encoded bind values in the order of the
 * ? placeholders; the rest return plain SQL with values inlined through escapeLiteral,
 * quoteLiteral or numeric parsing. Event queries written against $tableName are expanded into
 * UNION ALL over the event tables. getInstance must run first, since it sets the shared dbType and
 * roundFunc that these helpers read.
 */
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
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

/**
 * Builds the SQL strings for IPSLA and VoIP monitor views, probe details,
 * thresholds and paged probe listings.
 *
 * Builds SQL text for IPSLA VoIP reports; each history method returns the query together with its
 * ordered bind parameters, and getTotalRowCountQry derives a matching row-count query from such
 * text.
 *
 * Builds report SQL for IPSLA VoIP probes. Each query is assembled as a string for the current
 * database, and its bind values are collected separately in placeholder order.
 *
 * Builds the SQL query strings and parameter lists for the IP SLA MOS, VoIP error,
 * availability and latest-metric reports.
 *
 * Builds the SQL queries for IPSLA reports: MOS scale data, sorted MOS averages,
 * VoIP QoS metrics, and the top call paths ranked by jitter, latency and MOS.
 */
public class IpslaQueryGenerator {

    /**
     * Ten-row limit text in the same shape that getLimitSuffix(10) produces. The prefix is empty
     * because this dialect puts row limits after ORDER BY rather than after SELECT. The fields are
     * protected, so a subclass can supply its own text.
     */
    protected String LIMIT_10_PREFIX = "";
    protected String LIMIT_10_SUFFIX = "LIMIT 10";
    /**
     * Text appended inside ROUND, right after the value being rounded, in the WAN, video and
     * jitter queries. getInstance sets it to ::numeric on PostgreSQL, which turns ROUND(x,1) into
     * ROUND(x::numeric,1), because PostgreSQL's two-argument ROUND accepts numeric but not double
     * precision. On every other database it stays empty and ROUND receives the bare expression.
     */
    private String roundFunc = "";
    /**
     * The shared instance, created once by getInstance. It is an IpslaMSSQLQueryGenerator when the
     * database name is mssql, and this class otherwise.
     */
    static IpslaQueryGenerator singletonInst =null;
    static IpslaMSSQLQueryGenerator singletonInst_mssql =null;
    /**
     * Separator in the bind values the report builders hand to getQueryDetails. For example, probe
     * 42 travels as 42~Long and a source router named R1 travels as R1~String, with the tags below
     * naming the Java type.
     */
    public static final String DELIMITER = "~";
    public static final String STRING = "String";
    public static final String INTEGER = "Integer";
    public static final String BIGINT = "Long";
    /**
     * Keys under which the report builders park optional bind values in a local map before copying
     * them into the ordered param list. Each key holds at most one value per call, since a second
     * put replaces the first.
     */
    private static final String SRC_NAME = "srcName";
    private static final String CUSTOMER_ID = "customerID";
    private static final String PROBE_ID = "probeID";

    /**
     * Each of these holds SQL CONCAT text built from the probe id column. IPSLA_1 is
     * CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_1'), which evaluates to IPSLA_ECHO_42_1 for probe
     * 42, the form compared against alert and event ENTITY values. These are instance
     * initializers, so they run during construction and call the overridable concat; a subclass
     * override of concat therefore shapes them too.
     */
    String IPSLA_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_1");
    String IPSLA_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_2");
    String IPSLA_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_3");
    String IPSLA_4 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_4");
    
    /**
     * IPSLA_5 to IPSLA_8 follow the same pattern. The infrastructure view joins alerts on IPSLA_1
     * through IPSLA_7, while the echo alarm queries use 1, 2, 3 and 8.
     */
    String IPSLA_5 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_5");
    String IPSLA_6 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_6");
    String IPSLA_7 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_7");
    String IPSLA_8 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_8");
    // Alert entity expressions for the VoIP probe alerts
    String VOIP_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_1");
    String VOIP_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_2");
    String VOIP_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_3");
    String VOIP_4 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_4");
    
    /**
     * Every alert join that uses the VOIP_ expressions lists all seven, so an alert on any of the
     * seven entity forms of a VoIP probe matches it.
     */
    String VOIP_5 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_5");
    String VOIP_6 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_6");
    String VOIP_7 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_7");
    /**
     * ECHO_1 to ECHO_3 drop the ECHO_ part and give entities such as IPSLA_42_2 for probe 42. The
     * echo alarm joins test them alongside the IPSLA_ECHO_ forms.
     */
    String ECHO_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_", "_1");
    String ECHO_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_", "_2");   
    String ECHO_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_", "_3");
    
    /**
     * Handler cached at construction. The package-private monitor queries near the end of the
     * class use it, while the other builders call DynamicTableHandler.getInstance() each time.
     */
    private DynamicTableHandler tableHandler=DynamicTableHandler.getInstance();
    /**
     * Lowercased database name, set by the first getInstance call and shared by all instances.
     * escapeLiteral and quoteLiteral compare it with mysql, and getAllMonitorsQry calls equals on
     * it directly, so getInstance must run before any of them is used.
     */
    private static String    dbType;
    /**
     * Same text that getMOProbeIDColum returns on server role 1. It starts with a comma so it can
     * follow the last selected column, then selects the smallest ManagedObject PROBEID under the
     * quoted alias probeID.
     */
    private static final String MO_PROBEIDCOL = ",MIN(ManagedObject.PROBEID) as \"probeID\" ";
    
    
    /**
     * These values match the case labels of dateFormat: 0 formats a column as a day and 1 formats
     * it as a two-digit month.
     */
    public static final int DATE=0;
    public static final int NUMERIC_MONTH = 1;
    
    /**
     * Creates the shared instance lazily, so only the first call reads the database name; dbType
     * and roundFunc keep their first values for the life of the process. The class choice compares
     * the name lowercased with mssql, while the PostgreSQL test ignores case.
     */
    public static IpslaQueryGenerator getInstance() {
        if(singletonInst == null) {
            if(PureServerUtils.getDatabaseName().toLowerCase().equals("mssql"))          
                singletonInst = new IpslaMSSQLQueryGenerator();
            else
                singletonInst = new IpslaQueryGenerator();
            // Stored lowercase, so later checks compare it with plain literals such as mysql and
            // mssql whatever spelling the server reports.
            dbType = PureServerUtils.getDatabaseName().toLowerCase();
            // Only a PostgreSQL instance gets the cast. On MSSQL and every other database
            // roundFunc stays empty.
            if(PureServerUtils.getDatabaseName().equalsIgnoreCase("postgresql")){
            	singletonInst.roundFunc="::numeric";
            }
        }
        return singletonInst;
    }
    
    /**
     * Protected so callers go through getInstance, while the dialect subclass can still chain to
     * it.
     */
    protected IpslaQueryGenerator(){	
    }
    
//--------------------- TOP AVAILABILITY DEVICE REPORTS ------------------------------

    public Map getRTTTopAvailabilityQry(TimeObject timeObj,int limit){
    	// Shorthand without a source router filter; both shorter overloads end in the
    	// four-argument form with nulls.
    	return getRTTTopAvailabilityQry(timeObj,limit,null);
    }
    
    public Map getRTTTopAvailabilityQry(TimeObject timeObj,int limit,String srcName) {
        return getRTTTopAvailabilityQry(timeObj, limit, srcName, null);
    }
    
    public Map getRTTTopAvailabilityQry(TimeObject timeObj,int limit, String srcName, IpslaReportObject tableInfo) {
        // parameters are encoded as "value~Type"
        Map paramMap=new HashMap();
        Timestamp stTime=new OpManagerTimeStamp(timeObj.startTime) ;
        Timestamp endTime=new OpManagerTimeStamp(timeObj.endTime);
        // Picks the total-stats table that covers the window. The same name is inlined several
        // times below, as a join target and as a column qualifier.
        String totalStatsTable=DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String whereClause="";
        // With a source name, a ? condition goes into the WHERE clause and the encoded value, such
        // as R1~String, goes into paramMap under SRC_NAME.
        if(srcName!=null) {
            whereClause = "Source.SOURCENAME=? and ";
            paramMap.put(SRC_NAME, new StringBuilder().append(srcName).append(DELIMITER).append(STRING).toString());
        }
        String siteClause="";
        String userFilter = "";
        String customerId = null;
        // A tableInfo without a customerId leaves customerId null, so no site filter is added.
        if( tableInfo != null){
        	customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        // Built on every call whatever srcName holds, because getBussViewJoinQuery consults only
        // whether APIUtil reports a user name and then returns that user's business view filter.
        userFilter = getBussViewJoinQuery(srcName, "");
        // The site filter names ManagedObject, so it needs that table in the FROM list;
        // getMOJoinQry adds the join on server role 1 or when a user name is present.
        if(customerId != null){
        	siteClause=" ManagedObject.SITEID in (?) and ";
        	paramMap.put(CUSTOMER_ID, new StringBuilder().append(customerId).append(DELIMITER).append(BIGINT).toString());
        }
        // Availability is completions over attempts as a whole percent; where / divides to a
        // decimal, 95 completions of 100 attempts give 95. The status column is '3' for anything
        // below 100 and '1' for exactly 100, so a single failed attempt marks the probe.
        // getLimitPrefix adds nothing here, and the row limit comes from getLimitSuffix at the
        // end.
        String qry="select "+getLimitPrefix(limit)+" MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",ROUND(100*(SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),0) as "+ "\"Availability\"" +
                ",MAX(COLLECTIONTIME) as COLLECTIONTIME,ProbeGroup.PROBE_ID,case when "+
                "ROUND((100*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),1)<100 "+
                "then '"+"3"+"' else " +
                "case when ROUND((100*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),1)=100"+
                " then '"+"1"+"' end end as status"+getMOProbeIDColum()+ " from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "+
                "join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID "+
                "join Source on Source.SOURCE_ID=Collector.SOURCE_ID ";
        // Times are inlined as timestamp literals. TOTALATTEMPTS!=0 keeps rows with no attempts
        // out of the division, and ascending Availability puts the least available probes first,
        // so the limit keeps the worst ones. A negative limit makes getLimitSuffix return nothing
        // and all probes come back.
        qry=qry+getMOJoinQry(srcName)+userFilter+" join Target on ProbeGroup.TARGET_ID=Target.TARGET_ID "+
                "JOIN ThresholdValues on (ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID) "+
                "join "+totalStatsTable+" on "+totalStatsTable+".PROBE_ID=ProbeGroup.PROBE_ID "+
                "where "+siteClause+whereClause+" COLLECTORTYPE='Echo' and COLLECTIONTIME>'"+stTime+"' "+
                "and COLLECTIONTIME<='"+endTime+"' and "+
                totalStatsTable+".TOTALATTEMPTS!=0 group by ProbeGroup.PROBE_ID order by \"Availability\" Asc "+getLimitSuffix(limit)+";";

        // siteClause precedes whereClause in the WHERE text, so the customer id must be added
        // before the source name. Reordering either the clauses or these two blocks would bind the
        // values to the wrong placeholders.
        List param=new ArrayList();
        if(paramMap.get(CUSTOMER_ID) != null){
        	param.add(paramMap.get(CUSTOMER_ID));
        }
        if(paramMap.get(SRC_NAME) != null){
        	param.add(paramMap.get(SRC_NAME));
        }
        
        // Wraps the SQL and its ordered bind list in one map and logs it at level 4.
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getRTTTopAvailabilityQry:: QueryMap:: " + toRet);
        return toRet;
    }
    
   
    /**
     * Returns the two newest collection rows at or before curTime for one path of a path-echo
     * probe. Grouping by COLLECTIONTIME with MIN on every other column folds the hop rows that
     * share a time into one row. The probe id and the path index are bound in that order, matching
     * the two ? placeholders.
     */
    public Map getProbeDetailsForPathQry(Timestamp curTime,String probeId,String pathId) {
	    	// The RTT table is chosen from curTime alone, with a null end time.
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
      * Finds the first collection strictly after curTime for the probe. Ascending order with a
      * limit of one gives the nearest later sample, or no row when none exists.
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
     * Returns plain SQL rather than a map, with the probe id and path index inlined as quoted
     * literals through escapeLiteral. Both percentages fall back to 0 when TOTALATTEMPTS is 0, so
     * a hop with no attempts shows 0 loss and 0 availability; 10 attempts with 8 completions give
     * 20 and 80. Rows are limited to exactly latestTime and sorted by path index, then hop level.
     */
    public String getLatestHopDataQry(Timestamp latestTime,String probeId,String pathId) {
	        String rttTable = DynamicTableHandler.getInstance().getRttTable(latestTime, null);
	        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(latestTime, null);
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
      * Finds the newest alarm for one entity at or before time whose severity is not 5. The inner
      * select is written against $tableName; getDynatableQry copies it once per event table and
      * joins the copies with UNION ALL inside the tempTable subquery, so the outer ORDER BY and
      * limit pick a single row across all tables.
      */
     public String getAlarmDetailsQry(String entity, long time) {
            // time is passed as both start and end, so only the event tables that cover that
            // instant are chosen.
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
            // For probe 42 the LIKE pattern is %\_42\_%. The backslash makes each underscore
            // literal, so IPSLA_ECHO_42_1 matches while IPSLA_142_1 does not. Results sort by
            // severity ascending, then newest first, and the limit keeps one row. Both time bounds
            // are inclusive.
            String query1 = "select "+getLimitPrefix(1)+" ENTITY,SEVERITY,TTIME" +
                    " from (select ENTITY,SEVERITY,TTIME from $tableName where TTIME <='"+time+"' and TTIME >='"+startTime+"'" +
                    " and ENTITY like '%\\_"+escapeLiteral(probeId)+"\\_%' and SEVERITY!='5' ) as tempTable " +
                    "order by SEVERITY,TTIME desc "+getLimitSuffix(1)+"";

            query1 = getDynatableQry(eventTables, query1);
           
            return query1;
            

    }
     
     /**
      * Lists each path index of a probe that has RTT samples in the window. GROUP BY makes each
      * index appear once, in ascending order, and the probe id is bound as a Long.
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
       // The entity goes into a LIKE pattern after quote escaping only, so % and _ inside it still
       // act as wildcards. The TTIME bounds are inlined as bare numbers and form the half-open
       // window (stTime, endTime]; note that the parameter list takes the end time before the
       // start time. Rows come back newest first across all event tables.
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
      *
      * Escapes a value for use inside a single-quoted SQL literal, following the rules of the
      * database reported by PureServerUtils.
      */
     private static String escapeLiteral(String value) {
            if (value == null) {
                return null;
            }
            String escaped = value;
            if ("mysql".equals(dbType)) {
                // Not done on PostgreSQL, where a backslash in a plain literal is kept as is; MySQL
                // reads it as an escape, so it is doubled first, before the quotes are escaped.
                escaped = escaped.replace("\\", "\\\\"); // No I18N
            }
            return escaped.replace("'", "''"); // No I18N
     }

	/**
	 *  Method returns the data for the view for the RequestedMonitorType
	 * @param requestedMonitorType "WAN RTT Monitor" selects the echo probes, anything else the VoIP jitter probes
	 * @param customerId site to restrict the counts to when the server role is 1
	 * @return the summary query
	 */
	public  String getInfrastructureViewData(String requestedMonitorType,Long customerId){
		// Long.toString yields only digits and an optional minus sign, so the customer id can be
		// inlined unquoted in the site conditions below.
		String customerIdStr = (customerId != null ? customerId.toString() : null);
		// PROBE_ID prefixed with IpSla_, which is how a probe is named in ManagedObject; probe 42
		// becomes IpSla_42.
		String con = concat("PROBE_ID","IpSla_");
		// Server role 1 with a customer id other than 0 restricts all three counts to that site. A
		// null id or the id 0 takes the unfiltered branch further down.
		if(NmsUtil.getServerRole() == 1 && customerIdStr != null && !customerIdStr.equals("0")){
			// Each of the three subqueries yields exactly one row under the constant CATEGORY
			// IPSLAMONITOR, so the LEFT JOINs line them up: TotalA counts alerts, TotalU counts
			// distinct probes, and ErrU counts managed objects with STATUS below 5 plus their
			// lowest status. The outer TOTALM!=0 returns no row when there are no probes of the
			// type. This VoipJitter text is the default and is rebuilt below for WAN RTT Monitor.
			String qry = new StringBuilder()
					.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME ")
					.append("LEFT JOIN Alert al ON (")
					.append(VOIP_1).append("=al.ENTITY or ")
					.append(VOIP_2).append("=al.ENTITY or ")
					.append(VOIP_3).append("=al.ENTITY or ")
					.append(VOIP_4).append("=al.ENTITY or ")
					.append(VOIP_5).append("=al.ENTITY or ")
					.append(VOIP_6).append("=al.ENTITY or ")
					.append(VOIP_7).append("=al.ENTITY) where COLLECTORTYPE='VoipJitter' and SEVERITY!='5' and ManagedObject.SITEID = ")					
					.append(customerIdStr)
					.append(") as TotalA ")					
					.append("LEFT JOIN ")
					.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ManagedObject on ")					
					.append(con)
					.append(" = ManagedObject.NAME where COLLECTORTYPE='VoipJitter' and ManagedObject.SITEID in (")
					.append(customerIdStr)
					.append(")) as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")
					.append(" LEFT JOIN")
					.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME")
					.append(" where STATUS<5 and ManagedObject.SITEID = ").append(customerIdStr)
					.append(" and COLLECTORTYPE='VoipJitter') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")					
					.append(" where ")
					.append("TOTALM!=0").toString(); //No I18N
			// Any other value keeps the VoipJitter text. requestedMonitorType must not be null,
			// since equals is called on it.
			if(requestedMonitorType.equals("WAN RTT Monitor")){
				
				// Same three-part shape for Echo collectors, with the alert join testing IPSLA_1
				// through IPSLA_7 and every subquery restricted to the site.
				qry = new StringBuilder()
						.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME ")
						.append("LEFT JOIN Alert al ON (")
						.append(IPSLA_1)
						.append("=al.ENTITY or ")
						.append(IPSLA_2)
						.append("=al.ENTITY or ")
						.append(IPSLA_3)
						.append("=al.ENTITY or ")
						.append(IPSLA_4)
						.append("=al.ENTITY or ")
						.append(IPSLA_5)
						.append("=al.ENTITY or ")
						.append(IPSLA_6)
						.append("=al.ENTITY or ")
						.append(IPSLA_7)
						.append("=al.ENTITY) where COLLECTORTYPE='Echo' and SEVERITY!='5' and ManagedObject.SITEID = ")
						.append(customerIdStr)
						.append(") as TotalA ")
						.append("LEFT JOIN ")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ManagedObject on ")
						.append(con)
						.append(" = ManagedObject.NAME where COLLECTORTYPE='Echo' and ManagedObject.SITEID in (")
						.append(customerIdStr)
						.append(")) as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")
						.append(" LEFT JOIN")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME where STATUS<5 and ManagedObject.SITEID = ").append(customerIdStr)
						.append(" and COLLECTORTYPE='Echo') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")
						.append(" where ")
						.append("TOTALM!=0").toString();//No I18N
			}
			return qry;	
		}else{
			// Without a site, TotalU counts probes straight from ProbeGroup, Collector and
			// CollectorType with no ManagedObject join, while TotalA and ErrU still join
			// ManagedObject on the IpSla_ name.
			String qry = new StringBuilder()
					.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME ")
					.append("LEFT JOIN Alert al ON (")
					.append(VOIP_1).append("=al.ENTITY or ")
					.append(VOIP_2).append("=al.ENTITY or ")
					.append(VOIP_3).append("=al.ENTITY or ")
					.append(VOIP_4).append("=al.ENTITY or ")
					.append(VOIP_5).append("=al.ENTITY or ")
					.append(VOIP_6).append("=al.ENTITY or ")
					.append(VOIP_7).append("=al.ENTITY) where COLLECTORTYPE='VoipJitter' and SEVERITY!=5) as TotalA ")
					.append("LEFT JOIN ")					
					.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID where COLLECTORTYPE='VoipJitter') as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")					
					.append(" LEFT JOIN")
					.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME")
					.append(" where STATUS<5")
					.append(" and COLLECTORTYPE='VoipJitter') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")					
					.append(" where ")
					.append("TOTALM!=0").toString(); //No I18N
			if(requestedMonitorType.equals("WAN RTT Monitor")){
				// Echo form of the unfiltered summary; it replaces the VoipJitter text built just
				// above.
				qry = new StringBuilder()
						.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME ")
						.append("LEFT JOIN Alert al ON (")
						.append(IPSLA_1)
						.append("=al.ENTITY or ")
						.append(IPSLA_2)
						.append("=al.ENTITY or ")
						.append(IPSLA_3)
						.append("=al.ENTITY or ")
						.append(IPSLA_4)
						.append("=al.ENTITY or ")
						.append(IPSLA_5)
						.append("=al.ENTITY or ")
						.append(IPSLA_6)
						.append("=al.ENTITY or ")
						.append(IPSLA_7)
						.append("=al.ENTITY) where COLLECTORTYPE='Echo' and SEVERITY!='5') as TotalA ")
						.append("LEFT JOIN ")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID where COLLECTORTYPE='Echo') as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")
						.append(" LEFT JOIN")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME where STATUS<5 and COLLECTORTYPE='Echo') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")
						.append(" where ")
						.append("TOTALM!=0").toString();//No I18N
			}	
			return qry;
		}
	}

	public String getVoipMonitorDetails(String probeId){
		// The probe id reaches the SQL through toProbeIdLiteral, so only a whole number is
		// inlined. The codec join maps the simulated codec id to its display text, so a probe
		// whose codec id has no row in IpslaVoipCodecConstants returns nothing.
		String qry = new StringBuilder()
				.append("select ProbeGroup.PROBE_ID,")
				.append("ProbeGroup.PROBEGROUP_ID,")
				.append("SOURCE_PORT,")
				.append("DESTINATION_PORT,")
				.append("CODEC_DISPLAYTEXT,")
				.append("REQUEST_SIZE,")
				.append("INTERPACKET_INTERVAL,")
				.append("OPERATION_FREQUENCY ")
				.append("from ProbeGroup ")
				.append("Join IpslaVOIPJitterDetails on IpslaVOIPJitterDetails.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID ")
				.append("Join IpslaVoipCodecConstants on IpslaVoipCodecConstants.CODECID = IpslaVOIPJitterDetails.SIMULATED_VOIPCODECID ")
				.append("WHERE ProbeGroup.PROBE_ID = ")
				.append(toProbeIdLiteral(probeId)).append(';').toString();
		return qry;
	}

	/**
	 * Query for all threshold values of a probe group.
	 * @param probeGroupId
	 * @return the threshold query
	 */
	public String getThresholdValues(String probeGroupId){
		// Parsing the trimmed id as a long means only a number is inlined. Text that is not a
		// whole number throws NumberFormatException, and null throws NullPointerException.
		String qry = new StringBuilder()
				.append("select * from ThresholdValues where PROBEGROUP_ID =")
				.append(Long.parseLong(probeGroupId.trim())).append(';').toString();
		return qry;
	}
	
	public String getThresholdValuesForProbe(String probeId){
		// Joins the thresholds to ProbeGroup so they can be looked up by probe id rather than by
		// probe group id. The id is inlined through toProbeIdLiteral.
		String qry = new StringBuilder()
				.append("select ProbeGroup.PROBE_ID as PROBE_ID,")
				.append("ProbeGroup.PROBEGROUP_ID as PROBEGROUP_ID,")
				.append("RISING_RTT,")
				.append("RISING_MOS,")
				.append("RISING_JITTER,")
				.append("RISING_PACKETLOSS,")
				.append("RISING_LATENCY,")
				.append("FALLING_MOS,")
				.append("FALLING_JITTER,")		
				.append("FALLING_RTT,")
				.append("FALLING_PACKETLOSS,")
				.append("FALLING_LATENCY ")
				.append("from ThresholdValues ")
				.append("join ProbeGroup on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID where ProbeGroup.PROBE_ID =")
 				.append(toProbeIdLiteral(probeId)).append(';').toString();
		return qry;
	}

	public String getOprSuccessPerc( String probeId, TimeObject timeObj){
		java.sql.Timestamp stTime= new OpManagerTimeStamp(timeObj.startTime);
		java.sql.Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime); 
		String totalStatsTable= DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
		// Counts total-stats rows with attempts for the probe and reports a completion percentage;
		// 49 completions of 50 attempts give 98.00. The probe id is inlined as digits inside
		// quotes, and rows with zero attempts are left out.
		String qry = "select count(*),ROUND(1.0*(100 * "+totalStatsTable+".TOTALCOMPLETIONS)/("+totalStatsTable+".TOTALATTEMPTS),2) as completionPerc from "+totalStatsTable+" where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and PROBE_ID='"+toProbeIdLiteral(probeId)+ "' and "+totalStatsTable+".TOTALATTEMPTS!=0";
		return qry;
	}
	
	public String getLatestRttVal(String probeId, TimeObject timeObj){
		Timestamp stTime= new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime); 
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
		// Selects every VoIP jitter row of the probe inside the window, with no ordering and no
		// row limit. The probe id is inlined as digits inside quotes.
		String qry = "select PROBE_ID,COLLECTIONTIME,AVG_RTT from "+voipJitterTable+" where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"'and PROBE_ID = '"+toProbeIdLiteral(probeId)+"';";
		return qry;
	}
	
	public String getAllIpslaProbesQry (){
		// Shorthand for every collector type.
		return getAllIpslaProbesQry(null);
	}
	
	public String getAllIpslaProbesQry (String type){
		// Passes -1 for paging, which makes getLimitSuffix(int,int) print an error line to
		// standard error and add no LIMIT, so every probe is returned.
		return getAllIpslaProbesQry(type,-1,-1,-1);
	}
	
	public String getAllIpslaProbesQry (String type,int pageNumber,int pageLength,int noOfRecords){
		return getAllIpslaProbesQry(type,pageNumber,pageLength,noOfRecords,null);
	}
	
	public String getAllIpslaProbesQry(String type,int pageNumber,int pageLength,int noOfRecords,String severity) {
	    String limitSuffix = getLimitSuffix(pageNumber, pageLength);
	    String selectType = "";
	    if(type != null && !type.equals("")) {
	    	// quoteLiteral adds the quotes and escapes the type, so a value like Echo becomes
	    	// 'Echo'.
	    	selectType = "where COLLECTORTYPE="+quoteLiteral(type);
	    }
        String selectSeverity = "";
        if (severity != null) {
            // severity must be a comma-separated list of whole numbers: "2, 3" becomes IN (2,3),
            // and anything else throws NumberFormatException from toNumberList.
            selectSeverity = " AND ManagedObject.STATUS IN (" + toNumberList(severity) + ")";
        }
		StringBuffer sb = new StringBuffer();
		sb.append("select  MIN(COLLECTORNAME) as COLLECTORNAME,MIN(SOURCENAME) as SOURCENAME,MIN(TIMEVAL) as \"timeVal\",MIN(LASTTIMEVALUE) as \"lastTimeValue\",MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",ProbeGroup.PROBE_ID,MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,MIN(Source.SOURCENAME) as \"displayName\", "); //No I18N
		sb.append("MIN(Source.SOURCENAME) as NAME,MIN(OPERATION_ID) as OPERATION_ID, ManagedObject.STATUS as STATUS from ProbeGroup ");
		sb.append("left join Collector on ProbeGroup.PROBEGROUP_ID=Collector.PROBEGROUP_ID join Source on Source.SOURCE_ID=Collector.SOURCE_ID ");
		sb.append("INNER JOIN ManagedObject ON ManagedObject.NAME=");
		// This test uses the exact spelling MSSQL. That dialect concatenates with + and needs the
		// id cast to text, while other databases use CONCAT.
		if(PureServerUtils.getDatabaseName().equals("MSSQL")){
			sb.append("'IpSla_'+ cast(ProbeGroup.PROBE_ID as varchar)");
		} else {
			sb.append("CONCAT('IpSla_',ProbeGroup.PROBE_ID)");
		}
		sb.append(" join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join Target on ProbeGroup.TARGET_ID=Target.TARGET_ID join ProbeVsPollId on ProbeGroup.PROBE_ID=ProbeVsPollId.PROBE_ID ");
		// Grouping by probe and status gives one row per probe; every other selected column is
		// wrapped in MIN so the GROUP BY stays valid.
		sb.append("left join PolledData on PolledData.ID=ProbeVsPollId.POLLID  ").append(selectType).append(selectSeverity).append(" group by ProbeGroup.PROBE_ID,ManagedObject.STATUS order by ProbeGroup.PROBE_ID ");
		sb.append(limitSuffix).append(";");
		// constructLimitQuery returns the text unchanged in this class; it is the hook a dialect
		// subclass can use to apply paging its own way.
		return constructLimitQuery(sb.toString(), pageNumber, pageLength, noOfRecords);//No I18N
	}

	public String getAllIpPathEchoMonitors(String limit) {
		String limitPrefix = getLimitPrefix(limit);
		String limitSuffix = getLimitSuffix(limit);
		// The limit string is inserted as given by getLimitSuffix(String). Alerts join path-echo
		// probes on any of six entity forms, and the LIKE tests use CONCAT patterns such as
		// IPSLA_42_%, where each underscore is a single-character wildcard. Newest alerts come
		// first by id, and severity 5 is skipped.
		String qry = new StringBuilder()
		.append("select ").append(limitPrefix).append(" SEVERITY,ENTITY,MODTIME,SOURCE,DISPLAYNAME from Alert join IpPathEcho on ")
		.append(concat("PROBE_ID", "IPSLA_ECHO_", "_1")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_ECHO_", "_2")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_ECHO_", "_3")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_", "_1")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_", "_2")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_", "_3")).append("=Alert.ENTITY where (entity like ")
		.append(concat("PROBE_ID", "IPSLA_", "_%"))
		.append(" or entity like ").append(concat("PROBE_ID", "IPSLA_ECHO_", "_%"))
		.append(") and ALARMCODE like 'IpslaTrap_%' and SEVERITY!=5 order by id desc ")
		.append(limitSuffix).append(";").toString();
		return qry;
	}
	
        /**
     * This method returns all the IPSLA Probe details along with IPSLA Voip, Threshold and Availability stats Data.
     *
     */
    public String getAllVoipProbeDetailsQry(){
        // Uses the last hour from IPSLAUtil. The result has one row per probe per VoIP sample
        // time, joining the total stats, both direction tables and the thresholds on the same
        // probe and time. AVG_MOS is stored scaled by 100, so a stored 412 reads as 4.12.
        TimeObject timeObj = IPSLAUtil.getInstance().getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
        String voipJitterTableSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String voipJitterTableDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        DynamicTableHandler.getInstance().getRttTable(stTime,endTime);

	// NOOFALERTS counts the alerts joined to each group. Only alerts with severity other than 5
	// and a MODTIME at or after the window start, in milliseconds, take part. The WHERE condition
	// on TOTALATTEMPTS keeps samples with no attempts out of the availability division.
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
        // Aggregates the last hour per echo probe: availability and over-threshold share as
        // one-decimal percentages, the mean RTT and the extreme latencies. roundFunc supplies the
        // PostgreSQL numeric cast inside both ROUND calls.
        TimeObject timeObj = IPSLAUtil.getInstance().getLastHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
         String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime,endTime);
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
        // Uses the event tables for [stTime, endTime) and sorts alarms by probe and then by time,
        // oldest first, giving each probe's alarm sequence in order. getDynatableQry turns the
        // $tableName subquery into a UNION ALL over those tables.
        List eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event",stTime.getTime(),endTime.getTime());        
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
        
        // probeType has its quotes doubled and must not be null. The echo form is always built
        // first and replaced for VoipJitter, which matches the seven VoIP entity forms and drops
        // the IpPathEcho join and PATHECHO_ID column. Either way the newest alerts come first by
        // id, limited by size.
        String qry="select "+limitPrefix+" ProbeGroup.PROBE_ID,TARGETNAME as \"TARGETNAME\",SEVERITY,ENTITY,MODTIME as \"MODTIME\",MMESSAGE as \"MMESSAGE\",SOURCE,DISPLAYNAME as \"DISPLAYNAME\","
                + "PATHECHO_ID from ProbeGroup left join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join "
                +"CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join Alert on "
                +"("+IPSLA_8+"=Alert.ENTITY or "+IPSLA_3+"=Alert.ENTITY or  "+IPSLA_2+"=Alert.ENTITY or "+IPSLA_1+"=Alert.ENTITY"
                +" or "+ECHO_1+"=Alert.ENTITY or "+ECHO_2+"=Alert.ENTITY or "+ECHO_3+"=Alert.ENTITY ) join Target"
                +" on Target.TARGET_ID=ProbeGroup.TARGET_ID left join IpPathEcho on IpPathEcho.PROBE_ID=ProbeGroup.PROBE_ID where entity like 'IPSLA_%'"
                +" and COLLECTORTYPE='"+probeType.replace("'", "''")+"' and ALARMCODE like 'IpslaTrap_%' and SEVERITY!=5"
                +" order by id desc "+limitSuffix+";";
        
        if(probeType.equals("VoipJitter")){
            qry="select "+limitPrefix+" TARGETNAME as \"TARGETNAME\",SEVERITY,ENTITY,MODTIME as \"MODTIME\",MMESSAGE  as \"MMESSAGE\",SOURCE,DISPLAYNAME as \"DISPLAYNAME\",ProbeGroup.PROBE_ID as PROBE_ID from ProbeGroup left join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join Alert on ("+VOIP_3+"=Alert.ENTITY or  "+VOIP_2+"=Alert.ENTITY or "+VOIP_1+"=Alert.ENTITY or "+VOIP_4+"=Alert.ENTITY or "+VOIP_5+"=Alert.ENTITY or "+VOIP_6+"=Alert.ENTITY or "+VOIP_7+"=Alert.ENTITY) join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID where entity like 'IPSLA_%' and COLLECTORTYPE='"+probeType.replace("'", "''")+"' and ALARMCODE like 'IpslaTrap_%' and SEVERITY!=5 order by id desc "+limitSuffix+";";
                
        }
        return qry;
    }

        public String getTableEmptyCheck(String tableName){
        // The table name is inlined as given, and LIMIT 1 is written directly rather than through
        // the limit hooks, so a dialect override of getLimitSuffix does not reach it.
        String qry = "select * from "+tableName+" limit 1;";
        return qry;
    }
	
	    public Map getTopCallPathsBySLA(TimeObject timeObj,int limit){
        // Shorthand without a source router; both shorter forms end in the four-argument one with
        // nulls.
        return getTopCallPathsBySLA(timeObj,limit,null);
    }
        
        public Map getTopCallPathsBySLA (TimeObject timeObj,int limit,String srcName){
        return getTopCallPathsBySLA(timeObj, limit, srcName, null);
    }

       
    public Map getTopCallPathsBySLA(TimeObject timeObj,int limit,String srcName,IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String whereClause = "";
        if (srcName != null) {
            whereClause = "Source.SOURCENAME=? and ";
            // The value is joined with plain string concatenation; the encoded result has the same
            // shape as elsewhere, such as R1~String.
            paramMap.put(SRC_NAME, srcName + DELIMITER + STRING);
        }
        String siteClause = "";
        String userFilter = "";
		String customerId=null;
		if(tableInfo != null){
			customerId = tableInfo.customerId != null ? tableInfo.customerId.toString():null;
		}
        userFilter = getBussViewJoinQuery(srcName,"");
        // Restrict results to the customer's site
		if (customerId != null) {
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put(CUSTOMER_ID, customerId+DELIMITER+BIGINT);
		}
        String qry ="";
        // Every database other than PostgreSQL takes the plain ROUND form. The PostgreSQL form
        // casts to numeric for ROUND and back to double precision, so the columns keep a floating
        // type.
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
            // OVERTHRESHOLDPERC is the share of attempts over threshold to one decimal; where /
            // divides to a decimal, 5 of 200 gives 2.5. Status is '3' for any share above 0 and
            // '1' for exactly 0. AVERAGE is the mean of the per-sample averages, with 1.0* forcing
            // decimal division. Sorting the share descending puts the worst paths first.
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
        // Here the source condition comes before the site condition in the WHERE text, so the
        // source name is bound first, the reverse of getRTTTopAvailabilityQry.
        List param = new ArrayList();
        if (paramMap.get(SRC_NAME) != null) {
            param.add(paramMap.get(SRC_NAME));
        }
        if(paramMap.get(CUSTOMER_ID)!=null){
            param.add(paramMap.get(CUSTOMER_ID));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsBySLA:: QueryMap:: "+toRet);
        return toRet;
    }

   public Map getTop10NotReachableDevices(TimeObject timeObj){
       // Shorthand without a source filter.
       return  getTop10NotReachableDevices(timeObj,null);
   } 

    // Builds SQL query strings for IPSLA reports (availability, round-trip time, errors and
    // not-reachable devices).
    public Map getTop10NotReachableDevices(TimeObject timeObj, String srcName) {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        // getSrcWhereClause returns a ? condition and records the name under SRC_NAME, or returns
        // nothing for a null or empty name.
        String whereClause = getSrcWhereClause(srcName, paramMap);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        // Only samples with at least one attempt that did not complete pass, since TOTALATTEMPTS
        // must differ from TOTALCOMPLETIONS, and rows with zero attempts are removed. Availability
        // sorts ascending, so the ten least available echo probes come first.
        String timeIntervalCriteria = "WHERE " + whereClause + " (" + totalStatsTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + totalStatsTable + ".COLLECTIONTIME <= '" + endTime + "') and " + totalStatsTable + ".TOTALATTEMPTS != " + totalStatsTable + ".TOTALCOMPLETIONS and COLLECTORTYPE='Echo' and " + totalStatsTable + ".TOTALATTEMPTS!=0";
        String groupByCond = " GROUP BY ProbeId.PROBE_ID,Target.TARGETNAME";
        String querySuffix = " order by \"Availability\" asc " + getLimitSuffix(10) + ";";
        // getBussViewJoinQuery returns the ManagedObject join together with the user's filter when
        // a user name is present, and an empty string otherwise, so the join is added only along
        // with the filter. Errors is the share of attempts ending in error; 3 of 60 gives 5.00.
        String query = "SELECT " + getLimitPrefix(10) + " MIN(Target.TARGETNAME) as \"targetName\",MIN(Source.SOURCENAME) AS \"displayName\",MIN(COLLECTORNAME) as COLLECTORNAME,ProbeId.PROBE_ID as PROBE_ID,ROUND(1.0*(100*SUM(" + totalStatsTable + ".TOTALCOMPLETIONS)/SUM(" + totalStatsTable + ".TOTALATTEMPTS)),2) AS \"Availability\",ROUND(1.0*(100*SUM(" + totalStatsTable + ".TOTALERRORS)) / SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"Errors\" FROM Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID " + getBussViewJoinQuery(srcName, " JOIN ManagedObject ON ManagedObject.NAME =Source.SOURCENAME ") + " JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID JOIN IpEcho ON ProbeId.PROBE_ID = IpEcho.PROBE_ID JOIN Target ON IpEcho.TARGET_ID = Target.TARGET_ID JOIN " + totalStatsTable + " ON " + totalStatsTable + ".PROBE_ID = ProbeId.PROBE_ID ";
        query = query + timeIntervalCriteria + groupByCond + querySuffix;

        List param = new ArrayList();
        if (paramMap.get(SRC_NAME) != null) {
            param.add(paramMap.get(SRC_NAME));
        }
        Map toRet = getQueryDetails(query, param);
        OpManagerLogger.printLog(4, "IPSLA getTop10NotReachableDevices:: QueryMap:: " + toRet);
        return toRet;
    }

    /**
     * Method to return the query details for the Echo call paths with the highest average round-trip time.
     * @param timeobject the reporting period
     * @param limit the number of rows to return
     * @return the query and its parameters
     */
    public Map getTopCallPathsByRTT(TimeObject timeobject, int limit) {
        // Shorthand without source router or customer; both forms end in the four-argument one.
        return getTopCallPathsByRTT(timeobject, limit, null);
    }

    public Map getTopCallPathsByRTT(TimeObject timeobject, int limit, String srcName) {
        return getTopCallPathsByRTT(timeobject, limit, srcName, null);
    }

    public Map getTopCallPathsByRTT(TimeObject timeobject, int limit, String srcName, IpslaReportObject tableInfo) {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeobject.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeobject.endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        // The source condition, when present, is a bound ? recorded under SRC_NAME, as in the
        // other top-N builders.
        String whereClause = "";
        if (srcName != null) {
            whereClause = "Source.SOURCENAME=? and ";
            paramMap.put(SRC_NAME, srcName + DELIMITER + STRING);
        }
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        if (tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        userFilter = getBussViewJoinQuery(srcName, "");
        if (customerId != null) {
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
        }
        String qry = "";
        if (!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
            // Status compares the one-decimal mean RTT with the probe's thresholds: at or above
            // RISING_RTT gives '3', above FALLING_RTT gives '2', at or below it gives '1'. With
            // rising 200 and falling 100, a mean of 150 gives '2' and 100 gives '1'. The RTT table
            // is left-joined, but the COLLECTIONTIME bounds in WHERE keep only probes with samples
            // in the window.
            qry = "select " + getLimitPrefix(limit) + " MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(" + rttTable + ".PROBE_ID) as PROBE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\", MIN(Target.TargetName) as TARGETVAL, MAX(MAXLATENCY) as MAXLATENCY,ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) as AVERAGE,MIN(MINLATENCY) as MINLATENCY,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT," + "case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) >= MIN(ThresholdValues.RISING_RTT) then '" + "3" + "' else case when  ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) > MIN(ThresholdValues.FALLING_RTT) then '" + "2" + "' else case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) <= MIN(ThresholdValues.FALLING_RTT) then '" + "1" + "' end end end as status " + getMOProbeIDColum() + " from Source " + getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID LEFT JOIN IpEcho on IpEcho.PROBE_ID = ProbeGroup.PROBE_ID LEFT JOIN ThresholdValues on (ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID) LEFT JOIN Target on (IpEcho.TARGET_ID = Target.TARGET_ID ) LEFT JOIN " + rttTable + " on (IpEcho.PROBE_ID = " + rttTable + ".PROBE_ID ) JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID WHERE " + siteClause + whereClause + " COLLECTIONTIME >= '" + stTime + "' AND COLLECTIONTIME <= '" + endTime + "' AND CollectorType.COLLECTORTYPE='Echo' GROUP BY ProbeGroup.PROBE_ID ORDER BY AVERAGE DESC " + getLimitSuffix(limit) + ";";
        } else {
            qry = "select " + getLimitPrefix(limit) + " MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(" + rttTable + ".PROBE_ID) as PROBE_ID,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\", MIN(Target.TargetName) as TARGETVAL, MAX(MAXLATENCY) as MAXLATENCY,cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) as AVERAGE,MIN(MINLATENCY) as MINLATENCY,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT," + "case when cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) >= MIN(ThresholdValues.RISING_RTT) then '" + "3" + "' else case when  cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) > MIN(ThresholdValues.FALLING_RTT) then '" + "2" + "' else case when cast(ROUND(CAST(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) <= MIN(ThresholdValues.FALLING_RTT) then '" + "1" + "' end end end as status " + getMOProbeIDColum() + " from Source " + getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID LEFT JOIN IpEcho on IpEcho.PROBE_ID = ProbeGroup.PROBE_ID LEFT JOIN ThresholdValues on (ThresholdValues.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID) LEFT JOIN Target on (IpEcho.TARGET_ID = Target.TARGET_ID ) LEFT JOIN " + rttTable + " on (IpEcho.PROBE_ID = " + rttTable + ".PROBE_ID ) JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID WHERE " + siteClause + whereClause + " COLLECTIONTIME >= '" + stTime + "' AND COLLECTIONTIME <= '" + endTime + "' AND CollectorType.COLLECTORTYPE='Echo' GROUP BY ProbeGroup.PROBE_ID ORDER BY AVERAGE DESC " + getLimitSuffix(limit) + ";";
        }

        // The site condition sits before the source condition in the WHERE text, so the customer
        // id is bound first.
        List param = new ArrayList();
        if (paramMap.get(CUSTOMER_ID) != null) {
            param.add(paramMap.get(CUSTOMER_ID));
        }
        if (paramMap.get(SRC_NAME) != null) {
            param.add(paramMap.get(SRC_NAME));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByRTT:: QueryMap:: " + toRet);
        return toRet;

    }

    public String getLinkAvailPrecent(String probeId, TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        // Plain SQL with the probe id inlined as a number. The percentage keeps two decimals, so
        // 999 completions of 1000 attempts give 99.90, and rows with zero attempts are excluded.
        String qry = "select ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS)),2) as availability from " + totalStatsTable + " where PROBE_ID=" + toProbeIdLiteral(probeId) + " and COLLECTIONTIME>='" + stTime + "' and COLLECTIONTIME<='" + endTime + "' and " + totalStatsTable + ".TOTALATTEMPTS!=0";
        return qry;
    }

    /**
     * Method to return the query details for the Average Availability of all Echo
     * Collectors.
     *
     * @param timeObj the reporting period
     *
     * @return the query and its parameters
     */
    public Map getAvgAvailability(TimeObject timeObj) {
        // Shorthand without a source filter.
        return getAvgAvailability(timeObj, null);
    }

    public Map getAvgAvailability(TimeObject timeObj, String srcName) {

        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";

        String whereClause = getSrcWhereClause(srcName, paramMap);
        // The bucket unit is fixed at 10 rather than taken from timeObj. On databases other than
        // PostgreSQL that groups by DATE_FORMAT(...,'%H'), the hour of day, so samples at 10:15 on
        // two different days fall into the same group. On PostgreSQL getGroupByExpression returns
        // the raw column, so each collection time is its own group.
        String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, 10);
        String timeColumn_display = "MIN(" + totalStatsTable + ".COLLECTIONTIME)";
        String displayDate = getDateFormat(totalStatsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // availability leaves out completions that went over threshold: 100 attempts with 95
        // completions and 5 over threshold give 90.00, overThreshold 5.00, and errors is
        // TOTALERRORS over attempts. Rows come back in time order via minTime.
        String qry = "select MIN(COLLECTIONTIME) as COLLECTIONTIME,MIN(COLLECTIONTIME) as minTime," + groupByExpression + " as time," + displayDate + " as \"displayDate\"," + "ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS-TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),2) as \"availability\"," + "ROUND(100*(1.0*(SUM(TOTALOVERTHRESHOLD))/SUM(TOTALATTEMPTS)),2) as \"overThreshold\"," + "ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALERRORS))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"errors\" from Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID "
                + getBussViewJoinQuery(srcName, " JOIN ManagedObject ON ManagedObject.NAME =Source.SOURCENAME ") + " JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN " + totalStatsTable + " ON " + totalStatsTable + ".PROBE_ID = ProbeId.PROBE_ID " + "join IpEcho on IpEcho.probe_id = " + totalStatsTable + ".probe_id " + "where " + whereClause + " COLLECTORTYPE='Echo' and collectiontime >= '" + stTime + "' and collectiontime <= '" + endTime + "' and " + totalStatsTable + ".TOTALATTEMPTS!=0 group by " + groupByExpression + " order by minTime;";
        List param = new ArrayList();

        if (paramMap.get(SRC_NAME) != null) {
            param.add(paramMap.get(SRC_NAME));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getAvgAvailability:: QueryMap:: " + toRet);
        return toRet;
    }

    /**
     * method to return a query that gets the availability, errors and over-threshold share for a particular probe
     * @param probeId the probe to report on
     * @param timeObj the reporting period
     * @return the query
     */
    public String getLinkPerformanceQuery(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + totalStatsTable + ".COLLECTIONTIME)";

        // Unlike getAvgAvailability, the bucket unit comes from timeObj's timeUnit, and the same
        // unit chooses the display format.
        String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(totalStatsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // The probe id is inlined as a bare number after LIKE. Availability again subtracts
        // over-threshold completions, and each bucket yields one row, earliest first via minTime.
        String query = "SELECT MIN(COLLECTIONTIME) as minTime,MAX(COLLECTIONTIME) as maxTime,MIN(Collector.COLLECTORNAME) as COLLECTORNAME,MIN(Collector.POLLINTERVAL) as \"POLLINTERVAL\",MIN(Target.TARGETNAME) as \"TARGETNAME\",MIN(Source.SOURCENAME) as SOURCENAME," + displayDate + " as displayDate," + groupByExpression + " as time,MIN(" + totalStatsTable + ".COLLECTIONTIME) as COLLECTIONTIME,ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALCOMPLETIONS - " + totalStatsTable + ".TOTALOVERTHRESHOLD))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) as \"Availability\",ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALERRORS))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"Errors\",ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALOVERTHRESHOLD))/SUM(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"OverThresholds\" FROM Source JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID JOIN IpEcho ON ProbeId.PROBE_ID = IpEcho.PROBE_ID " + "JOIN Target ON IpEcho.TARGET_ID = Target.TARGET_ID JOIN " + totalStatsTable + " ON " + totalStatsTable + ".PROBE_ID = ProbeId.PROBE_ID WHERE  " + totalStatsTable + ".PROBE_ID LIKE " + toProbeIdLiteral(probeId) + " AND (" + totalStatsTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + totalStatsTable + ".COLLECTIONTIME <= '" + endTime + "') and " + totalStatsTable + ".TOTALATTEMPTS!=0 GROUP BY " + groupByExpression + " ORDER BY minTime";
        return query;
    }

    /**
     * method to return a query that gets the various errors for a particular probe
     *
     * @param probeId the probe to report on
     * @param timeObj the reporting period
     *
     * @return the query
     */
    public String getErrorsData(String probeId, TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String errorsTable = DynamicTableHandler.getInstance().getErrorsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";

        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(errorsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // Sums each error counter per time bucket for one probe straight from the errors table; no
        // totals are joined, so the values are counts, not percentages. The probe id is inlined as
        // a number.
        String qry = "select SUM(VERIFYERRORS) as VERIFYERRORS, SUM(TOTALPACKETSLATE) as TOTALPACKETSLATE, SUM(TOTALDROPS) as TOTALDROPS, SUM(TOTALSEQERRORS) as TOTALSEQERRORS, SUM(TOTALBUSIES) as TOTALBUSIES," + groupByExpression + " as time," + displayDate + " as displayDate" + ",MIN(COLLECTIONTIME) as minTime from " + errorsTable + " where (((" + errorsTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + errorsTable + ".COLLECTIONTIME <= '" + endTime + "')) AND (" + errorsTable + ".PROBE_ID = " + toProbeIdLiteral(probeId) + ")) GROUP BY " + groupByExpression + " ORDER BY minTime;";

        return qry;
    }

    /**
     * Parsing to a long means only a plain decimal number reaches the SQL text, with surrounding
     * whitespace dropped, so " 0042 " becomes "42". Input that is not a whole number throws
     * NumberFormatException, and a null id throws NullPointerException.
     *
     * Reduces the id to the digits of a long, so only a number reaches the SQL text. For example,
     * " 42 " becomes "42" and "042" becomes "42". A null id throws NullPointerException, and
     * non-numeric text throws NumberFormatException.
     */
    private static String toProbeIdLiteral(String probeId) {
        return Long.toString(Long.parseLong(probeId.trim()));
    }

    /**
     * method to return a query that counts the distinct Echo probes with data in each time interval
     * @param timeObj the reporting period
     * @return the query
     */
    public String getAvailabilityDistributionCount(TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + totalStatsTable + ".COLLECTIONTIME)";

        String groupByExpression = getGroupByExpression(totalStatsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(totalStatsTable, timeColumn_display, timeObj.getInt("timeUnit"));

        // Counts the distinct echo probes with rows in each bucket. Unlike
        // getAvailabilityDistribution, rows with zero attempts are not excluded here, so a probe
        // that recorded only zero attempts is still counted.
        String qry1 = "select count(DISTINCT(" + totalStatsTable + ".PROBE_ID)) as count," + groupByExpression + " as time," + displayDate + " as displayDate from " + totalStatsTable + " join IpEcho on IpEcho.probe_id = " + totalStatsTable + ".probe_id join ProbeGroup on " + totalStatsTable + ".PROBE_ID=ProbeGroup.PROBE_ID join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on Collector.COLLECTORTYPE_ID=CollectorType.COLLECTORTYPE_ID where CollectorType.COLLECTORTYPE='Echo' and collectiontime >= '" + stTime + "' and collectiontime <= '" + endTime + "' group by " + groupByExpression + " order by time;";

        return qry1;
    }

    public String getAvailabilityDistribution(TimeObject timeObj)
    {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";                                        // No I18N
        String timeColumn_display = "MIN("+totalStatsTable+".COLLECTIONTIME)";       // No I18N
        String groupByExpression = getGroupByExpression(totalStatsTable,timeColumn,timeObj.getInt("timeUnit"));

        String displayDate = getDateFormat(totalStatsTable,timeColumn_display,timeObj.getInt("timeUnit"));
        
        String qry = "";     // No I18N
        // Each pair of bucket and probe gets one category from its two-decimal availability. The
        // tests use strict greater-than, so exactly 99.00 lands in 90-99, 100.00 lands in
        // 99.99-100, and anything from 0 up to 10 lands in 0-10.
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
     * Static, so it needs no instance, but it still reads dbType through escapeLiteral.
     */
    public static String getCollTimeforTriggerId(String probeId,long time){
        Timestamp startTime = new OpManagerTimeStamp((time - (50*60*1000))); // 50 minutes before
        Timestamp endTime = new OpManagerTimeStamp((time + (10*60*1000))); // 10 minutes after
        // The window chooses the RTT table, and the query keeps collection times in [start, end).
        // The probe id is inlined quoted after escapeLiteral.
        String rttTable = DynamicTableHandler.getInstance().getRttTable(startTime,endTime);
        String qry = "select COLLECTIONTIME as \"COLLECTIONTIME\" from "+rttTable+" join PathHop on "+rttTable+".PROBE_ID=PathHop.PATHECHO_ID join Path on Path.PATH_ID=PathHop.PATH_ID where Path.PROBE_ID='"+escapeLiteral(probeId)+"' and COLLECTIONTIME>='"+(startTime)+"' and COLLECTIONTIME <'"+(endTime)+"' group by COLLECTIONTIME;"; // No I18N
        return qry;
    }

    public static String getNearestCollTimeforTriggerId(String probeId,long time){
        Timestamp startTime = new OpManagerTimeStamp((time - (50*60*1000))); // 50 minutes before
        Timestamp endTime = new OpManagerTimeStamp((time + (10*60*1000))); // 10 mins after
        String rttTable = DynamicTableHandler.getInstance().getRttTable(startTime,endTime);
        // Here the window only picks the RTT table: the query has no time condition, so it lists
        // every collection time of the probe's paths, oldest first.
        String qry =  "select COLLECTIONTIME as \"COLLECTIONTIME\" from "+rttTable+" join PathHop on "+rttTable+".PROBE_ID=PathHop.PATHECHO_ID join Path on Path.PATH_ID=PathHop.PATH_ID where Path.PROBE_ID='"+escapeLiteral(probeId)+"' group by COLLECTIONTIME order by COLLECTIONTIME;"; // No I18N
        return qry;
    }
  
    
    public String getAllHopsInPaths(String rttTable, String totalStatsTable, Long eachPathId, String currTime)
    {
        String criteria = "";
        // A null or empty currTime keeps all times; otherwise only rows at exactly that collection
        // time remain.
        if(currTime != null && !currTime.equals("")){
            criteria = " and "+rttTable+".COLLECTIONTIME = '"+escapeLiteral(currTime)+"' ";                                // No I18N
        }
        String qry = ""; 
        
        // Compared case-sensitively against POSTGRESQL here. Both forms sum attempts and
        // completions across the rows of a hop level but take the maximum of the error and
        // over-threshold counts, then cast to a whole-number type: bigint on PostgreSQL, SIGNED
        // otherwise. A null eachPathId is concatenated as the text null.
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
    
    public String getLatestPathEchoOperations(String limit){
        String limitPrefix = getLimitPrefix(limit);
        String limitSuffix = getLimitSuffix(limit);
        // The limit string is passed straight through. The LIKE pattern, such as IPSLA_42_%,
        // treats its underscores as single-character wildcards. Newest alerts come first by id,
        // and no trailing semicolon is added.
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
        // Utilization is INOCTETS*800000/(DELTATIME*(IFSPEEDIN+0.0001)) to two decimals; the
        // 0.0001 keeps the divisor above zero when the interface speed is 0. With 1250 octets,
        // DELTATIME 1000 and speed 10000 it gives about 100.00. $tableName and the ? on the id are
        // filled per interface data table below.
        String query = "select collectiontime," + dateAndTime + " as \"dateAndTime\",id,ROUND(INOCTETS*800000/(DELTATIME*(IFSPEEDIN+0.0001)) ,2) utilization," +//No I18N
                "MOID,DISPLAYNAME as \"DISPLAYNAME\" from IpAddress join OpManagerObject" +//No I18N
                " on OpManagerObject.name = IpAddress.parentnode join ManagedObject on" +//No I18N
                " IpAddress.name = ManagedObject.name join SnmpInterface on" +//No I18N
                " SnmpInterface.name = ManagedObject.name join $tableName on $tableName.id = ManagedObject.moid" +//No I18N
                " where $tableName.id = ? AND COLLECTIONTIME > '" + startTime + "'" +
                " AND  COLLECTIONTIME <= '" + endTime + "' and OpManagerObject.category like 'Router'"; //No I18N
        
        // With no data table for the window, an empty query and an empty bind list are returned,
        // so callers receive blank query text.
        Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime.getTime(), endTime.getTime());
        if(tables.isEmpty())
        {
            return  getQueryDetails("", new ArrayList());
        }
        List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
        String unionQuery = getUnionQueryPrefix();
        String mainQuery = "";
        String tableName = "";
        // The first copy opens with getUnionQueryPrefix, each later one with ) UNION ALL (, and
        // getUnionQuerySuffix closes the last, so two tables give (q1) UNION ALL (q2) order by
        // collectiontime.
        for(Iterator iter = tableNamesList.iterator();iter.hasNext();)
        {
            tableName = (String) iter.next();
            mainQuery += unionQuery;
            mainQuery += OpManagerUtil.getInstance().findAndReplaceAll(query,"\\$tableName",tableName);
            unionQuery = ") UNION ALL (";            
        }
        mainQuery+= getUnionQuerySuffix() + " order by collectiontime";
        List param = new ArrayList();
        param.add(ifId+DELIMITER+BIGINT);
        return getQueryDetails(mainQuery,param);
    }

    /**
     * Hook for the text that opens the first UNION ALL member; it pairs with getUnionQuerySuffix,
     * which closes the last one.
     */
    public String getUnionQueryPrefix()
    {
        return "(";     //No I18N
    }

    public String getUnionQuerySuffix()
    {
        return ")"; //No I18N
    }

    public Map getRouterIfOutUtilization(String ifId,TimeObject timeObj)
    {
        Timestamp startTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String dateAndTime = getDateFormatFull("COLLECTIONTIME",timeObj.getInt("timeUnit"));
        getDateFormat("COLLECTIONTIME", 10);
        // Same construction as getRouterIfInUtilization, using OUTOCTETS and IFSPEEDOUT for the
        // outbound direction.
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
        param.add(ifId+DELIMITER+BIGINT);
        return getQueryDetails(mainQuery,param);
    }

    public Map getIcmpEchoSLAViolation(TimeObject timeObj,String probeId){
        // Shorthand without paging or customer.
        return getIcmpEchoSLAViolation(timeObj, probeId, null);
    }

    public Map getIcmpEchoSLAViolation(TimeObject timeObj,String probeId, IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String tableName = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";                                        // No I18N
        String timeColumn_display = "MIN("+tableName+".COLLECTIONTIME)";             // No I18N
        String timeGroupBy = getGroupByExpression(tableName,timeColumn,timeObj.getInt("timeUnit"));
        // The tooltip format follows the stats table rather than the requested unit: a Daily table
        // gives date-only text, any other table a full date and time.
        String timeFormatFull = getDateFormatFull(timeColumn_display, getTableTimeUnit(tableName));
        String timeConversionWithoutTruncate = getDateFormat(tableName,timeColumn_display,timeObj.getInt("timeUnit"));
        // Records the probe id under PROBE_ID and returns a bound probe condition, or nothing when
        // the id is null or empty.
        String whereClause = isProbeIdEquals(probeId,paramMap);
        // Empty for a null tableInfo or a PDF request, otherwise a LIMIT clause for the requested
        // page.
        String limitSuffix = getLimitSuffix(tableInfo);
        String customerId = null, userFilter="", userFilter1=""; // No I18N
        // srcName is the probe id here. It only feeds getMOJoinQry and getBussViewJoinQuery, which
        // decide from the user name alone.
        String srcName = (probeId != null && probeId.length() > 0) ? probeId : null;                    // No I18N
        if(tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        userFilter  = getBussViewJoinQuery(srcName, "");                        // No I18N
        if(customerId != null)
        {
              userFilter1 = " ManagedObject.SITEID in (?) and ";
              paramMap.put(CUSTOMER_ID, customerId+DELIMITER+BIGINT);
        }
        String query="";
        // successfulAttempts excludes completions over threshold; 100 attempts with 95 completions
        // and 5 over threshold give 90.00. status is '3' when any attempt went over threshold and
        // '1' otherwise.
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
                                // whereClause precedes userFilter1 in the WHERE text, so the probe
                                // id is bound before the customer id. Grouping by probe and bucket
                                // yields one row per probe per time bucket.
                                query += " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ProbeGroup ON ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID JOIN ProbeId ON ProbeGroup.PROBE_ID = ProbeId.PROBE_ID JOIN IpEcho ON ProbeId.PROBE_ID = IpEcho.PROBE_ID JOIN Target ON IpEcho.TARGET_ID = Target.TARGET_ID JOIN " // No I18N
                            +tableName+" ON "+tableName+".PROBE_ID = ProbeId.PROBE_ID" // No I18N
                            +" WHERE ("+tableName+".COLLECTIONTIME >= '"+stTime+"') AND ("+tableName+".COLLECTIONTIME <= '"+endTime+"') "+whereClause+" and "+userFilter1+tableName+".TOTALATTEMPTS!=0 and COLLECTORTYPE='"+"Echo"+"' group by ProbeGroup.PROBE_ID,"+timeGroupBy+" order by minTime "+limitSuffix+";"; // No I18N
        
        List param = new ArrayList();
        if(paramMap.get(PROBE_ID) != null){
            param.add(paramMap.get(PROBE_ID));
        }
        if(paramMap.get(CUSTOMER_ID) != null){
            param.add(paramMap.get(CUSTOMER_ID));
        }
        // The bind list is passed along so an override of constructLimitQuery can add its own bind
        // values before getQueryDetails stores the list.
        query = constructLimitQuery(query, tableInfo, param);
        Map toRet = getQueryDetails(query, param);
        OpManagerLogger.printLog(4, "IPSLA getIcmpEchoSLAViolation:: QueryMap:: "+toRet); // No I18N
        return toRet;
    }

    public Map getIcmpEchoErrors(String probeId,TimeObject timeObj){
        // Shorthand without paging or customer.
        return getIcmpEchoErrors(probeId, timeObj, null);
    }

    public Map getIcmpEchoErrors(String probeId, TimeObject timeObj, IpslaReportObject tableInfo) {

        Map paramMap = new HashMap();

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String errorsTable = DynamicTableHandler.getInstance().getErrorsTable(stTime, endTime);

        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(totalStatsTable));
        String displayDate = getDateFormat(errorsTable, timeColumn_display, timeObj.getInt("timeUnit"));
        String risingSeverity = "3";
        String fallingSeverity = "1";
        String whereClause = isProbeIdEquals(probeId, paramMap);
        String limitSuffix = getLimitSuffix(tableInfo);
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        String srcName = probeId != null && probeId.length() > 0 ? probeId : null;

        if (tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        //for filtering based on user
        userFilter = getBussViewJoinQuery(srcName, "");
        if (customerId != null) {
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
        }
        // Each column is a share of attempts in the bucket, and connectionErrors is whatever the
        // other categories leave over: 100 attempts with 90 completions, 2 busies, 1 sequence
        // error, 3 drops, 1 late packet and 0 verify errors give 3.00. status is '3' below full
        // completion and '1' at exactly 100.
        String qry =
                "select MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",ProbeGroup.PROBE_ID as PROBE_ID,MIN("+errorsTable+".COLLECTIONTIME) as minTime,"+dateAndTime+" as TOOLTIPTIME,MIN(Source.SOURCENAME) as SOURCENAME,ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2) as \"noErrors\",ROUND(100*(1.0*SUM(VERIFYERRORS))/SUM(TOTALATTEMPTS),2) as \"verifyErrors\",ROUND(100*(1.0*SUM(TOTALPACKETSLATE))/SUM(TOTALATTEMPTS),2) as \"TIMEOUT\", ROUND(100*(1.0*SUM(TOTALDROPS))/SUM(TOTALATTEMPTS),2) as \"totalDrops\", ROUND(100*(1.0*SUM(TOTALSEQERRORS))/SUM(TOTALATTEMPTS),2) as \"sequenceErrors\", ROUND(100*(1.0*SUM(TOTALBUSIES))/SUM(TOTALATTEMPTS),2) as \"systemBusy\", ROUND(100*(1.0*(SUM(TOTALATTEMPTS) - ( SUM(TOTALCOMPLETIONS) + SUM(TOTALBUSIES) + SUM(TOTALSEQERRORS) + SUM(TOTALDROPS) + SUM(TOTALPACKETSLATE) + SUM(VERIFYERRORS) )))/SUM(TOTALATTEMPTS),2) as \"connectionErrors\"," + groupByExpression + " as time,"
                + displayDate + " as displayDate," + dateAndTime + " as \"dateAndTime\",MAX(" + errorsTable + ".COLLECTIONTIME) as \"COLLECTIONTIME\", case when  ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2)<100 then '" + risingSeverity + "' else case when  ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2)=100 then '" + fallingSeverity + "'"
                     + " end end as status "+getMOProbeIDColum()+" from " + errorsTable + " INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID) " + "and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME)" + " join ProbeGroup on ProbeGroup.PROBE_ID = "+errorsTable+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
        
        //for getting the business view query
        qry += getMOJoinQry(srcName) + userFilter;
                
        // COLLECTORTYPE_ID is matched as the number 1. The probe condition sits inside the
        // parentheses before the site condition, so the probe id is bound first.
        qry += " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where ( " + errorsTable + ".COLLECTIONTIME >= '" + stTime + "' and "
                + errorsTable + ".COLLECTIONTIME <= '" + endTime + "' " + whereClause + " ) and COLLECTORTYPE_ID = " + 1 + " and " + siteClause + totalStatsTable + ".TOTALATTEMPTS!=0" + " group by ProbeGroup.PROBE_ID," + groupByExpression + " order by minTime " + limitSuffix + ";";
        List param = new ArrayList();
        if (paramMap.get(PROBE_ID) != null) {
            param.add(paramMap.get(PROBE_ID));
        }
        if (paramMap.get(CUSTOMER_ID) != null) {
            param.add(paramMap.get(CUSTOMER_ID));
        }

        qry = constructLimitQuery(qry, tableInfo, param);

        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getIcmpEchoErrors:: QueryMap:: " + toRet);
        return toRet;
    }

    public Map getPathEchoGraphData(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String dateAndTime = getDateFormatFull(rttTable + ".COLLECTIONTIME", timeObj.getInt("timeUnit"));

        // Only PATHINDEX 1, the first path of the triggered path-echo operation, is charted. Rows
        // group by collection time, so each time gives one point with MAX(AVERAGE) across its
        // hops.
        String qry =
                "select MIN(COLLECTORNAME) as COLLECTORNAME," + dateAndTime + " as TOOLTIPTIME,MIN(SOURCENAME) as SOURCENAME, MIN(TARGETNAME) as \"TARGETNAME\",MIN(POLLINTERVAL) as \"POLLINTERVAL\",MIN(TriggerOperDetails.TRIGGER_ID) as TRIGGER_ID,MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(AVERAGE) as AVERAGE from ProbeGroup join TriggerOperDetails on TriggerOperDetails.PROBE_ID=ProbeGroup.PROBE_ID" + " " + "join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID" + " " + "join Source on Source.SOURCE_ID=Collector.SOURCE_ID" + " " + "join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID" + " " + "join Path on Path.PROBE_ID=TriggerOperDetails.TRIGGER_ID" + " " + "join PathHop on PathHop.PATH_ID=Path.PATH_ID" + " " + "join " + rttTable + " on " + rttTable + ".PROBE_ID=PathHop.PATHECHO_ID where PATHINDEX='1' and ProbeGroup.PROBE_ID=? and COLLECTIONTIME<='" + endTime + "' and COLLECTIONTIME>='" + stTime + "' group by COLLECTIONTIME order by COLLECTIONTIME;";
        List param = new ArrayList();
        param.add(probeId + DELIMITER + BIGINT);
        return getQueryDetails(qry, param);
    }

    public Map getRttGraphData(String probeId, TimeObject timeObj) {

        // Shorthand without paging or customer.
        return getRttGraphData(probeId, timeObj, null);
    }

    public Map getRttGraphData(String probeId, TimeObject timeObj, IpslaReportObject tableInfo) {

        Map paramMap = new HashMap();

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + rttTable + ".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(rttTable, timeColumn, timeObj.getInt("timeUnit"));
        String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(rttTable));
        String displayDate = getDateFormat(rttTable, timeColumn_display, timeObj.getInt("timeUnit"));
        String risingSeverity = "3";
        String fallingSeverity = "1";
        String fallingSeverity1 = "2";
        String whereClause = isProbeIdEquals(probeId, paramMap);
        String limitSuffix = getLimitSuffix(tableInfo);
        String siteClause = "";
        String userFilter = "";
        String customerId = null;
        String srcName = probeId != null && probeId.length() > 0 ? probeId : null;
        
        if (tableInfo != null) {
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString() : null;
        }
        //for filtering based on user
        userFilter = getBussViewJoinQuery(srcName, "");
        if (customerId != null) {
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
        }

        String qry = "";
        if (!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {

            // Status follows the RTT thresholds as in getTopCallPathsByRTT: '3' at or above
            // RISING_RTT, '2' above FALLING_RTT and '1' at or below it, compared with the
            // one-decimal mean of the sample averages in each bucket.
            qry =
                    "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID as PROBE_ID,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",MIN(Source.SOURCENAME) as SOURCENAME,MAX(MAXLATENCY) as Max,ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) as Avg,MIN(MINLATENCY) as Min," + groupByExpression + " as time,MAX(COLLECTIONTIME) as \"latestCollectiontime\",MIN(COLLECTIONTIME) as minTime," + displayDate + " as displayDate," + dateAndTime + " as dateAndTime, case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) >= MIN(ThresholdValues.RISING_RTT) then '" + risingSeverity + "' else case when  ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) > MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity1 + "'" + " else case when ROUND(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)),1) <= MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity + "' end end end as status " + getMOProbeIDColum() + " from Source ";
            qry +=
                    getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup  on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID " + "join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID " + "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID " + "join " + rttTable + " on ProbeGroup.PROBE_ID = " + rttTable + ".PROBE_ID  where (((" + rttTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + rttTable + ".COLLECTIONTIME <= '" + endTime + "')) " + whereClause + " ) AND " + siteClause
                            + "COLLECTORTYPE_ID = " + 1 + " GROUP BY ProbeGroup.PROBE_ID," + groupByExpression + " ORDER BY minTime " + limitSuffix + ";";
        } else {
            qry =
                    "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID as PROBE_ID,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",MIN(Source.SOURCENAME) as SOURCENAME,MAX(MAXLATENCY) as Max,cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) as Avg,MIN(MINLATENCY) as Min," + groupByExpression + " as time,MAX(COLLECTIONTIME) as \"latestCollectiontime\",MIN(COLLECTIONTIME) as minTime," + displayDate + " as displayDate," + dateAndTime + " as \"dateAndTime\", case when cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) >= MIN(ThresholdValues.RISING_RTT) then '" + risingSeverity + "' else case when  cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) > MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity1 + "'" + " else case when cast(ROUND(cast(((1.0*SUM(AVERAGE))/count(ProbeGroup.PROBE_ID)) as numeric),1) as double precision) <= MIN(ThresholdValues.FALLING_RTT) then '" + fallingSeverity + "' end end end as status " + getMOProbeIDColum() + " from Source ";
            qry +=
                    getMOJoinQry(srcName) + userFilter + " JOIN Collector on Collector.SOURCE_ID = Source.SOURCE_ID JOIN ProbeGroup  on ProbeGroup.PROBEGROUP_ID = Collector.PROBEGROUP_ID " + "join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID " + "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID " + "join " + rttTable + " on ProbeGroup.PROBE_ID = " + rttTable + ".PROBE_ID  where (((" + rttTable + ".COLLECTIONTIME >= '" + stTime + "') AND (" + rttTable + ".COLLECTIONTIME <= '" + endTime + "')) " + whereClause + " ) AND " + siteClause
                            + "COLLECTORTYPE_ID = " + 1 + " GROUP BY ProbeGroup.PROBE_ID," + groupByExpression + " ORDER BY minTime " + limitSuffix + ";";
        }

        // The probe condition precedes the site condition in the WHERE text, so the probe id is
        // bound first.
        List param = new ArrayList();
        if (paramMap.get(PROBE_ID) != null) {
            param.add(paramMap.get(PROBE_ID));
        }
        if (paramMap.get(CUSTOMER_ID) != null) {
            param.add(paramMap.get(CUSTOMER_ID));
        }

        qry = constructLimitQuery(qry, tableInfo, param);
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getRttGraphData:: QueryMap:: " + toRet);
        return toRet;

    }

    public Map getLatestEchoRtt(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);

        // Newest RTT row of the probe in the window, by time descending with a limit of one; no
        // trailing semicolon is added.
        String qry = "select " + getLimitPrefix(1) + " MAXLATENCY as \"maxRtt\",AVERAGE as \"avgRtt\",MINLATENCY as \"minRtt\",COLLECTIONTIME from " + rttTable + " where ( " + rttTable + ".COLLECTIONTIME >= '" + stTime + "' and " + rttTable + ".COLLECTIONTIME <= '" + endTime + "' and PROBE_ID = ? ) ORDER BY COLLECTIONTIME DESC " + getLimitSuffix(1) + "";

        List param = new ArrayList();

        param.add(probeId + DELIMITER + BIGINT);
        return (getQueryDetails(qry, param));
    }

    public Map getLatestRttSLAViolation(String probeId, TimeObject timeObj) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);

        String limitSuffix = getLimitSuffix(1);

        // Percentages of the single newest total-stats row; 2 over threshold out of 40 attempts
        // give 5.00. Rows with zero attempts are skipped before the limit applies.
        String qry = "select " + getLimitPrefix(1) + " ROUND(100*(1.0*(" + totalStatsTable + ".TOTALOVERTHRESHOLD))/(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"overThresholdPerc\",ROUND(100*(1.0*(" + totalStatsTable + ".TOTALERRORS))/(" + totalStatsTable + ".TOTALATTEMPTS),2) AS \"errorPerc\"  from " + totalStatsTable + " where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and PROBE_ID=? and " + totalStatsTable + ".TOTALATTEMPTS!=0 ORDER BY COLLECTIONTIME DESC " + limitSuffix + "";

        List param = new ArrayList();
        param.add(probeId + DELIMITER + BIGINT);

        return getQueryDetails(qry, param);
    }

    // Returns Query to get the VOIP data
    public String getVOIPErrorsData(String probeId, TimeObject timeObj) {
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String errorsTable = DynamicTableHandler.getInstance().getVoipErrorsTable(stTime, endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN(" + errorsTable + ".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayDate = getDateFormat(errorsTable, timeColumn_display, timeObj.getInt("timeUnit"));

          // Sums the VoIP error counters plus total completions and errors per time bucket. The
          // probe id is parsed and inlined as a number, so a null or non-numeric id throws.
          String qry = "select " + displayDate + " as displayDate," + groupByExpression + " as time,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,MIN(" + errorsTable + ".COLLECTIONTIME) as COLLECTIONTIME,SUM(PACKET_MIA) as MIA, SUM(PACKET_OUT_OF_SEQUENCE) as outOfSequence, SUM(PACKET_LATE_ARRIVAL) as lateArrival, SUM(INTERNAL_ERRORS) as operErrors,SUM(SYSTEM_BUSY) as operBusy,SUM(TOTALCOMPLETIONS) as totalSuccessfulOper,SUM(TOTALERRORS) as totalFailedOper from " + errorsTable + " INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID) " + "and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME)" + " join ProbeGroup on ProbeGroup.PROBE_ID = " + errorsTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where (( (" + errorsTable + ".COLLECTIONTIME >= '" + stTime + "') "
                + " AND (" + errorsTable + ".COLLECTIONTIME <= '" + endTime + "') ) " + "AND (" + errorsTable + ".PROBE_ID = " + Long.parseLong(probeId.trim()) + ") ) GROUP BY " + groupByExpression + " ORDER BY COLLECTIONTIME;";
        return qry;
    }

	// Builds SQL query strings for IPSLA and VoIP reports, such as top
	// locations, top call paths, packet error statistics and probe availability.
	// Query parameters are passed as "value~type" strings.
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
			param.add(srcName + DELIMITER + STRING);
		}
		// One row per source router: Avg is the raw mean AVG_MOS, still scaled by 100, and minAvg
		// its lowest value. Ascending Avg, then minAvg, with a limit of five lists the five
		// routers with the lowest MOS first; time is the hour of the earliest sample.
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
			param.add(srcName + DELIMITER + STRING);
		}
		// Counts, per source router, the distinct probes with any sample whose AVG_MOS/100 is at
		// least 0 and below 3.0, so a stored 285 counts and 300 does not. Routers with the fewest
		// such paths come first.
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
		// Five paths of one source router, lowest whole-number mean MOS first. CATEGORY is '1' at
		// 4.0 or above, '2' from 3.0 and '3' from 0; a stored mean of 350 reads 3.5 and falls in
		// '2'. The source id is inlined inside quotes.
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
		// Shorthand without paging or customer.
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
		// The same full timestamp format feeds both TOOLTIPTIME and displayDate, chosen by whether
		// the total stats table is a daily one.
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
			paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
		}
		String qry = "";
		if (!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
			// totalPacketsSent is completions times 1000. Each direction gets its own status from
			// its mean loss percentage: '3' at or above RISING_PACKETLOSS, '1' at or below
			// FALLING_PACKETLOSS, '2' between; with rising 5 and falling 1, a mean of 2.5 gives
			// '2'. The source-to-destination table drives the query, and the others join on the
			// same probe and time.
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
		// The site condition comes first in the WHERE text and the probe condition last, so the
		// customer id is bound before the probe id.
		List param = new ArrayList();
		if (paramMap.get(CUSTOMER_ID) != null) {
			param.add(paramMap.get(CUSTOMER_ID));
		}
		if (paramMap.get(PROBE_ID) != null) {
			param.add(paramMap.get(PROBE_ID));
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
		// A null or empty probe id keeps all probes; otherwise a ? condition is added and the id
		// bound as a Long.
		if (probeId != null && !probeId.equals("")) {
			whereClause = " and " + totalStatsTable + ".PROBE_ID=? ";
			param.add(probeId + DELIMITER + BIGINT);
		}
		// Per bucket: success and fail shares of attempts plus busy and internal-error shares from
		// the VoIP errors table. time is the hour of the earliest sample, and rows with zero
		// attempts are excluded.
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
		// Matches collectors of one type whose source name starts with the given text, returning
		// labels like R1 - target. % and _ in the name still act as LIKE wildcards, and a null
		// type or name becomes the text null inside the quotes.
		String qry = "select concat(SOURCENAME,' - ',TARGETNAME) as SearchName,TARGETNAME,PROBE_ID from Collector "
				+ "join Source on Source.SOURCE_ID=Collector.SOURCE_ID "
				+ "join ProbeGroup on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "
				+ "join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID "
				+ "join CollectorType on CollectorType.COLLECTORTYPE_ID= Collector.COLLECTORTYPE_ID "
				+ "where COLLECTORTYPE='" + safeType + "' and SOURCENAME like '" + safeName + "%';";
		return qry;
	}
    
    public String getTotalRowCountQry(String qry)
	{

		// Captures the FROM part as group 1 and the GROUP BY list as group 2, stopping before the
		// last ORDER BY. The leading EXTRACT...FROM alternative lets a match start at an EXTRACT
		// call, so the FROM inside EXTRACT (HOUR FROM col) is passed over and group 1 begins at
		// the real table FROM.
		String regEx = "(?:EXTRACT.*?FROM.*?)*(\\s+from\\s+.*)?\\s+group by(\\s+.*)?(?:order\\s+by)"; //Regular Expression
		String topN = "(to_char)";
		
		Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(qry);

		Pattern topNPattern = Pattern.compile(topN, Pattern.CASE_INSENSITIVE);
		Matcher topNMatcher = topNPattern.matcher(qry);
		
		// For select a from T where x group by T.PROBE_ID,time order by minTime this yields, in
		// effect, select COUNT(DISTINCT T.PROBE_ID) as totalRows from T where x; everything from
		// ORDER BY on, any LIMIT included, is dropped, so the count covers all pages.
		if (matcher.find())
		{
			String fromTables = matcher.group(1);
			String selectTotalRows = "select COUNT(*) as totalRows ";
			
			if(!topNMatcher.find())
			{
				String groupByExpression = matcher.group(2);
				
				//--------------Check if 'to_char' is present. If yes use COUNT(*)------------
				
				String[] str =  groupByExpression.split(",");
				// Only the first GROUP BY term is counted distinctly, so with a grouping by probe
				// and bucket the count is of distinct probes.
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
			// Without a GROUP BY, counts every row from the first FROM up to the last ORDER BY. A
			// query with no ORDER BY at all matches neither pattern and the method returns null.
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

	public Map getVoipRTTHistory(TimeObject timeObj, String probeId)
    {
        // Shorthand without paging or customer.
        return getVoipRTTHistory(timeObj, probeId, null);
    }

    
    public Map getVoipRTTHistory(TimeObject timeObj, String probeId, IpslaReportObject tableInfo)
    {
        Map paramMap = new HashMap();
        
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn = "COLLECTIONTIME";
        
        //Hardcoding aggregation function to preserve the query structure and avoid Group By Clause errors. 
        
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
      
        String groupByExpression = getGroupByExpression(voipJitterTable, timeColumn, timeObj.getInt("timeUnit"));
        
        
        String displayDate  = getDateFormatFull(timeColumn_display, getTableTimeUnit(voipJitterTable));
        
        String limitSuffix = getLimitSuffix(tableInfo);
        String whereClause = isProbeIdEquals(probeId, paramMap);
          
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
            paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
        }
        
        // status rates the bucket's mean RTT and maxRTTStatus its maximum, both against the same
        // thresholds: '3' at or above RISING_RTT, '2' above FALLING_RTT, '1' at or below it.
        // minVal, maxVal and avgVal are rounded to whole numbers.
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
        
        List param = new ArrayList();
        
        
        // The site condition precedes the probe condition in the WHERE text, so the customer id
        // goes first.
        if(paramMap.get(CUSTOMER_ID) != null)
        {
            param.add(paramMap.get(CUSTOMER_ID));
        }
        
        if(paramMap.get(PROBE_ID) != null)
        {
            param.add(paramMap.get(PROBE_ID));
        }
        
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
        
     
        // Grouping by probe and the raw COLLECTIONTIME gives one row per sample even though a
        // bucket expression is selected. MOS values are divided by 100 and kept to two decimals,
        // and CATEGORY uses the same 4.0 and 3.0 cut-offs as the other MOS queries.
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
    
    
    public Map getCallPathLatencyHistory(TimeObject timeObj,String probeId)
    {
        // Shorthand without paging or customer.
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
      
        // The display format is chosen from the main VoIP jitter table's name, daily or not, while
        // the query itself reads the two direction tables.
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
           paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
       }
        
        
        String qry = "";
        // avgVal and the first two statuses describe the source-to-destination direction; the DS
        // columns and statuses repeat the same rules for the destination-to-source table joined on
        // probe and time: '3' at or above RISING_LATENCY, '1' at or below FALLING_LATENCY, '2'
        // between.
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
        
      
        // Customer id before probe id, the order in which their placeholders appear in the WHERE
        // text.
        List param = new ArrayList();
        
        if(paramMap.get(CUSTOMER_ID) != null)
        {
            param.add(paramMap.get(CUSTOMER_ID));
        }
        
        if(paramMap.get(PROBE_ID) != null)
        {
            param.add(paramMap.get(PROBE_ID));
        }
        
        qry = constructLimitQuery(qry,tableInfo, param);
        
        Map toRet = getQueryDetails(qry, param);
        
        OpManagerLogger.printLog(4, "IPSLA getCallPathLatencyHistory:: QueryMap:: "+toRet);
        return toRet;
      
    }

	public Map getCallPathLatencyHistorySD(TimeObject timeObj, String probeId){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
		
		String timeColumn = "COLLECTIONTIME";

		String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
		// One probe bound as a Long. Rows group only by the bucket expression, so on PostgreSQL,
		// where that expression is the raw time, each sample is its own row.
		String qry =  "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MAX(MAX_OWLATENCY) as \"maxVal\",MIN(MIN_OWLATENCY) as minVal,AVG(AVG_OWLATENCY) as avgVal from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" ORDER BY COLLECTIONTIME";
		List param=new ArrayList();
		// parameters are passed as "value~type"
		param.add(probeId+DELIMITER+BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getCallPathLatencyHistoryDS(TimeObject timeObj, String probeId){

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
		
		String timeColumn = "COLLECTIONTIME";
		String groupByExpression = getGroupByExpression(voipJitterDS, timeColumn, timeObj.getInt("timeUnit"));
		// Mirror of getCallPathLatencyHistorySD reading the destination-to-source table.
		String qry = "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as \"TARGETNAME\",MIN(Target.TARGET_ID) as TARGET_ID,MAX(MAX_OWLATENCY) as \"maxVal\",MIN(MIN_OWLATENCY) as minVal,AVG(AVG_OWLATENCY) as avgVal from "+voipJitterDS+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" ORDER BY COLLECTIONTIME";
		List param = new ArrayList();
		param.add(probeId+DELIMITER+BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getJitterHistory(TimeObject timeObj, String probeId){
		// Shorthand without paging or customer.
		return getJitterHistory(timeObj, probeId, null);
	}
	
	public Map getJitterHistory(TimeObject timeObj, String probeId, IpslaReportObject tableInfo){
		
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
			
		String timeColumn_display = "MIN(" + voipJitterSD + ".COLLECTIONTIME)";
		String displayDate = getDateFormatFull(timeColumn_display, getTableTimeUnit(voipJitterDS));
		
		String limitSuffix = getLimitSuffix(tableInfo);
		String whereClause = isProbeIdEquals(probeId, paramMap);
		String timeColumn = "COLLECTIONTIME";
		String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
		String siteClause = "";
		String userFilter = "";
		String customerId = null;
		String srcName = probeId!=null && probeId.length() > 0?probeId:null;
		
		
		
		if(tableInfo != null){
			customerId = tableInfo.customerId!= null ? tableInfo.customerId.toString():null;
		}
		
		userFilter = getBussViewJoinQuery(srcName, "");
		if(customerId != null){
			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
		}
		
		// In each direction maxVal carries the mean negative jitter and minVal the mean positive
		// jitter. Status and avgJitterDSStatus rate each direction's mean jitter: '3' at or above
		// RISING_JITTER, '1' at or below FALLING_JITTER, '2' between.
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
		// Customer id first, then probe id, matching the WHERE text.
		List param = new ArrayList();
		if(paramMap.get(CUSTOMER_ID)!=null){
			param.add(paramMap.get(CUSTOMER_ID));
		}
		if(paramMap.get(PROBE_ID) != null){
			param.add(paramMap.get(PROBE_ID));
		}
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
		// The mean negative jitter is multiplied by -1 before it is returned as maxVal. Grouping
		// by the bucket and COLLECTIONTIME makes each sample time its own row, and the first
		// column has no alias.
		String qry = "select MIN(ProbeGroup.PROBE_ID),MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(COLLECTIONTIME) as TOOLTIPTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,AVG(AVG_NEGATIVE_JITTER) * -1 as \"maxVal\",AVG(AVG_POSITIVE_JITTER) as minVal,AVG(AVG_JITTER) as avgVal from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+",COLLECTIONTIME ORDER BY COLLECTIONTIME";
		List param=new ArrayList();
		param.add(probeId+DELIMITER+BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getJitterHistoryDS(TimeObject timeObj, String probeId){

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
		
		String timeColumn = "COLLECTIONTIME";
		String groupByExpression = getGroupByExpression(voipJitterDS, timeColumn, timeObj.getInt("timeUnit"));
		// Same as getJitterHistorySD for the destination-to-source table, with the first column
		// aliased PROBE_ID.
		String qry =  "select MIN(ProbeGroup.PROBE_ID) as PROBE_ID,MIN(COLLECTIONTIME) as \"COLLECTIONTIME\",MIN(COLLECTIONTIME) as TOOLTIPTIME,MIN(Source.SOURCE_ID) as SOURCE_ID,MIN(SOURCENAME) as SOURCENAME,MIN(TARGETNAME) as TARGETNAME,MIN(Target.TARGET_ID) as TARGET_ID,AVG(AVG_NEGATIVE_JITTER) * -1 as \"maxVal\",AVG(AVG_POSITIVE_JITTER) as minVal,AVG(AVG_JITTER) as avgVal from "+voipJitterDS+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and ProbeGroup.PROBE_ID=? group by "+groupByExpression+",COLLECTIONTIME ORDER BY COLLECTIONTIME";

		List param=new ArrayList();
		param.add(probeId+DELIMITER+BIGINT);
		return getQueryDetails(qry, param);
	}

    public Map getPacketLossHistory(TimeObject timeObj, String probeId,IpslaReportObject tableInfo) {

        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        String timeColumn = "COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterSD+".COLLECTIONTIME)";
        String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn,timeObj.getInt("timeUnit"));
        // displayDate uses the full timestamp format chosen by whether the total stats table is a
        // daily one.
        String dateAndTime = getDateFormatFull(timeColumn_display, getTableTimeUnit(totalStatsTable) );
        getDateFormat(timeColumn_display, timeObj.getInt("timeUnit"));
        String limitSuffix = getLimitSuffix(tableInfo);
        String whereClause = isProbeIdEquals(probeId,paramMap);

        String siteClause = "";
        String userFilter="";
        String customerId =null;
        String srcName = null ;
        if(probeId != null && probeId.length() > 0){
            srcName = probeId ;
        }
        if (tableInfo!=null){
            customerId = tableInfo.customerId != null ? tableInfo.customerId.toString():null;   // No I18N

        }
        userFilter = getBussViewJoinQuery(srcName, "");
        if(customerId != null){
            siteClause = " ManagedObject.SITEID in (?) and ";
            paramMap.put(CUSTOMER_ID,customerId+DELIMITER+BIGINT);  // No I18N
        }
        String qry = "";

        // The source-to-destination table drives the query and the total stats and
        // destination-to-source tables join on the same probe and time; each direction's status
        // follows the packet-loss thresholds as in getVoipPacketErrors.
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            qry = "select "+ dateAndTime + " as displayDate, " + groupByExpression + " as time,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as TARGETNAME,MIN("+voipJitterSD+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum("+voipJitterSD+".PACKETLOSS) as packetLossSD,sum("+voipJitterDS+".PACKETLOSS) as packetLossDS,ROUND(avg("+voipJitterSD+".PACKETLOSS_PERC),2) as packLossPercSD,ROUND(avg("+voipJitterDS+".PACKETLOSS_PERC),2) as packLossPercDS,case when AVG("+voipJitterSD+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) <=MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as status,case when AVG("+voipJitterDS+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as packetLossDSStatus "+getMOProbeIDColum()+" from "+voipJitterSD+" JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) JOIN "+voipJitterDS+" on ("+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
            qry = qry +getMOJoinQry(srcName)+
                    userFilter+
                    " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "+siteClause+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"' "+whereClause+" group by ProbeGroup.PROBE_ID,"+groupByExpression+" order by COLLECTIONTIME "+limitSuffix+";";  // No I18N
        }else{
            // PostgreSQL keeps the case of quoted aliases and folds unquoted names to lower case,
            // so this form quotes its aliases and repeats the quoted COLLECTIONTIME in ORDER BY.
            qry = "select "+ dateAndTime + " as displayDate, " + groupByExpression + " as time,MIN(Source.SOURCENAME) as SOURCENAME,MIN(ProbeGroup.TARGETDISPLAYNAME) as \"TARGETNAME\",MIN("+voipJitterSD+".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum("+voipJitterSD+".PACKETLOSS) as \"packetLossSD\",sum("+voipJitterDS+".PACKETLOSS) as \"packetLossDS\",cast(ROUND(cast(avg("+voipJitterSD+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPercSD\",cast(ROUND(cast(avg("+voipJitterDS+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPercDS\",case when AVG("+voipJitterSD+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) <=MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterSD+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as status,case when AVG("+voipJitterDS+".PACKETLOSS_PERC) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '3' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '1' else case when AVG("+voipJitterDS+".PACKETLOSS_PERC) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '2' end end end as \"packetLossDSStatus\" "+getMOProbeIDColum()+" from "+voipJitterSD+" JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) JOIN "+voipJitterDS+" on ("+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID ";
            qry = qry +getMOJoinQry(srcName)+
                    userFilter+
                    " join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where "+siteClause+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"' "+whereClause+" group by ProbeGroup.PROBE_ID,"+groupByExpression+" order by \"COLLECTIONTIME\" "+limitSuffix+";";  // No I18N
        }

        // Customer id first, probe id second, in the order of their placeholders.
        List param = new ArrayList();
        if(paramMap.get(CUSTOMER_ID) != null ) {
            param.add(paramMap.get(CUSTOMER_ID));
        }
        if(paramMap.get(PROBE_ID) != null ) {
            param.add(paramMap.get(PROBE_ID));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4,"IPSLA getPacketLossHistory:: QueryMap:: "+toRet);
        return toRet;
    }

    public Map getPacketLossHistorySD(TimeObject timeObj, String probeId) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String timeColumn = "COLLECTIONTIME";
        String groupByExpression = getGroupByExpression(voipJitterSD, timeColumn,timeObj.getInt("timeUnit"));

        String qry = "";
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            // Single probe bound as a Long; per bucket, packets sent is completions times 1000 and
            // packLossPerc is the mean loss percentage to two decimals.
            qry = "select MIN("+voipJitterSD+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterSD+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum("+voipJitterSD+".PACKETLOSS) as packetLoss,ROUND(avg("+voipJitterSD+".PACKETLOSS_PERC),2) as packLossPerc from "+voipJitterSD+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID where "+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by COLLECTIONTIME;";  // No I18N
        }else{
            qry = "select MIN("+voipJitterSD+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterSD+".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum("+voipJitterSD+".PACKETLOSS) as \"packetLoss\",cast(ROUND(cast(avg("+voipJitterSD+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPerc\" from "+voipJitterSD+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterSD+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterSD+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID where "+voipJitterSD+".collectiontime >= '"+stTime+"' and "+voipJitterSD+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by "+voipJitterSD+".COLLECTIONTIME;";  // No I18N
        }

        List param = new ArrayList();
        param.add(probeId+DELIMITER+BIGINT);
        return getQueryDetails(qry, param);
    }

    public Map getPacketLossHistoryDS(TimeObject timeObj, String probeId) {

        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        String timeColumn = "COLLECTIONTIME";
        String groupByExpression = getGroupByExpression(voipJitterDS, timeColumn,timeObj.getInt("timeUnit"));

        String qry = "";
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            // Destination-to-source counterpart of getPacketLossHistorySD.
            qry = "select MIN("+voipJitterDS+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterDS+".COLLECTIONTIME) as COLLECTIONTIME,MIN("+voipJitterDS+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as totalPacketsSent, sum("+voipJitterDS+".PACKETLOSS) as packetLoss,ROUND(avg("+voipJitterDS+".PACKETLOSS_PERC),2) as packLossPerc from "+voipJitterDS+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterDS+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterDS+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID where "+voipJitterDS+".collectiontime >= '"+stTime+"' and "+voipJitterDS+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by COLLECTIONTIME;";  // No I18N
        }else{
            qry = "select MIN("+voipJitterDS+".COLLECTIONTIME) as TOOLTIPTIME,MIN("+voipJitterDS+".COLLECTIONTIME) as \"COLLECTIONTIME\",MIN("+voipJitterDS+".PROBE_ID) as PROBE_ID, sum("+totalStatsTable+".TOTALCOMPLETIONS)*1000 as \"totalPacketsSent\", sum("+voipJitterDS+".PACKETLOSS) as \"packetLoss\",cast(ROUND(cast(avg("+voipJitterDS+".PACKETLOSS_PERC) as numeric),2) as double precision) as \"packLossPerc\" from "+voipJitterDS+" INNER JOIN "+totalStatsTable+" ON ("+voipJitterDS+".PROBE_ID = "+totalStatsTable+".PROBE_ID) and ("+voipJitterDS+".COLLECTIONTIME = "+totalStatsTable+".COLLECTIONTIME) join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterDS+".PROBE_ID where "+voipJitterDS+".collectiontime >= '"+stTime+"' and "+voipJitterDS+".collectiontime <= '"+endTime+"'  and ProbeGroup.PROBE_ID=? group by "+groupByExpression+" order by "+voipJitterDS+".COLLECTIONTIME;";  // No I18N
        }

        List param = new ArrayList();
        param.add(probeId+DELIMITER+BIGINT);
        return getQueryDetails(qry, param);
    }

    public String getLatestVoipMetrics(TimeObject timeObj, String probeId, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
        String timeColumn_display = voipJitterSD+".COLLECTIONTIME";
        String displayDate = getDateFormatFull(timeColumn_display, timeObj.getInt("timeUnit"));
        String limitSuffix = getLimitSuffix(1);
        String limitPrefix = getLimitPrefix(1);
        // Instead of a map, this form fills the caller's two lists: for a non-empty probe id it
        // appends the id and TopoDBUtil.LONG for the single ?, so both lists must be mutable.
        String whereClause = isProbeIdEquals(probeId,psStmtValues,psStmtValTypes);

        String qry = "";
        if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) { // NO I18N
            // One newest sample across both directions, taken by time descending with a limit of
            // one; without a probe id it is the newest sample of any probe.
            qry = "select "+limitPrefix+" "+displayDate+" as displayDate,ProbeGroup.PROBE_ID as PROBE_ID,"+voipJitterSD+".AVG_OWLATENCY as avgVal,"+voipJitterSD+".AVG_JITTER as avgJitterSD,"+voipJitterDS+".AVG_JITTER as avgJitterDS,ROUND("+voipJitterSD+".PACKETLOSS_PERC,2) as packetlossSD,ROUND("+voipJitterDS+".PACKETLOSS_PERC,2) as packetlossDS,"+voipJitterDS+".AVG_OWLATENCY as avgValDS from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) where "+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+whereClause+" ORDER BY "+voipJitterSD+".COLLECTIONTIME DESC "+limitSuffix+";";
        }else {
            qry = "select "+limitPrefix+" "+displayDate+" as displayDate,ProbeGroup.PROBE_ID as PROBE_ID,"+voipJitterSD+".AVG_OWLATENCY as avgVal,"+voipJitterSD+".AVG_JITTER as avgJitterSD,"+voipJitterDS+".AVG_JITTER as avgJitterDS,cast(ROUND(cast("+voipJitterSD+".PACKETLOSS_PERC as numeric),2) as double precision) as packetlossSD,cast(ROUND(cast("+voipJitterDS+".PACKETLOSS_PERC as numeric),2) as double precision) as packetlossDS,"+voipJitterDS+".AVG_OWLATENCY as avgValDS from "+voipJitterSD+" join ProbeGroup on ProbeGroup.PROBE_ID = "+voipJitterSD+".PROBE_ID join "+voipJitterDS+" on ( "+voipJitterDS+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+voipJitterDS+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) where "+voipJitterSD+".COLLECTIONTIME >= '"+stTime+"' and "+voipJitterSD+".COLLECTIONTIME <= '"+endTime+"' "+whereClause+" ORDER BY "+voipJitterSD+".COLLECTIONTIME DESC "+limitSuffix+";";
        }
        return qry;
    }

	public String getLatestRTTMetrics(TimeObject timeObj, String probeId,
			ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String rttTable = DynamicTableHandler.getInstance().getRttTable(stTime, endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
		String limitSuffix = getLimitSuffix(1);
		String limitPrefix = getLimitPrefix(1);
		// Newest RTT row of the probe joined to the total-stats row at the same time. Both tables'
		// COLLECTIONTIME and PROBE_ID are selected, so the result carries two columns of each
		// name.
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
		// The probe id and its type are appended unconditionally, one pair for the single ? in the
		// WHERE clause.
		psStmtValues.add(probeId);
		psStmtValTypes.add(TopoDBUtil.LONG);
		return qry;
	}

	public Map getMOSForAllSourceRouters(TimeObject timeObj, String probeId) {
		// Both shorter forms pass a null tableInfo, so no paging applies.
		return getMOSForAllSourceRouters(timeObj, probeId, null, null);
	}

	public Map getMOSForAllSourceRouters(TimeObject timeObj, String probeId,
			String srcName) {
		return getMOSForAllSourceRouters(timeObj, probeId, null, srcName);
	}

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
		// Unit 12 is fixed: on databases other than PostgreSQL it groups by
		// DATE_FORMAT(...,'%H:%i:%s'), the time of day to the second.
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
			paramMap.put(SRC_NAME, srcName + DELIMITER + STRING);
		}
		// CATEGORY rates the bucket's lowest AVG_MOS rather than its mean: '1' at 4.0 and above,
		// '2' from 3.0, '3' from 0. minMOS is likewise the minimum AVG_MOS over 100, while maxMOS
		// averages MAX_MOS.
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

		// The source condition comes right after WHERE and the probe condition after the time
		// bounds, so the source name is bound first.
		List param = new ArrayList();
		if (paramMap.get(SRC_NAME) != null) {
			param.add(paramMap.get(SRC_NAME));
		}
		if (paramMap.get(PROBE_ID) != null) {
			param.add(paramMap.get(PROBE_ID));
		}

		qry = constructLimitQuery(qry, tableInfo, param);
		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4,
				"IPSLA getMOSForAllSourceRouters:: QueryMap:: " + toRet);
		return toRet;
	}
	
	public Map getMOSHistory(TimeObject timeObj, String probeId) {
		// Shorthand without paging or customer.
		return getMOSHistory(timeObj, probeId, null);
	}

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

		String timeWithDate = getDateFormatFull(timeColumn_display,
				getTableTimeUnit(voipJitterTable));

		String limitSuffix = getLimitSuffix(tableInfo);

		String whereClause = isProbeIdEquals(probeId, paramMap);

		String siteClause = "";
		String userFilter = "";

		String customerId = null;
		String srcName = (probeId != null && probeId.length() > 0) ? probeId
				: null;
		if (tableInfo != null) {
			customerId = tableInfo.customerId != null ? tableInfo.customerId
					.toString() : null;
		}
		userFilter = getBussViewJoinQuery(srcName, "");
		if (customerId != null) {

			siteClause = " ManagedObject.SITEID in (?) and ";
			paramMap.put(CUSTOMER_ID, customerId + DELIMITER + BIGINT);
		}

		String qry = "select ";
		// The codes run opposite to the RTT queries: '1' when the mean is at or above RISING_MOS,
		// '2' above FALLING_MOS, '3' at or below it. With rising 4.0 and falling 3.5, a stored
		// mean of 380 reads 3.8 and gives '2'. minMOSStatus applies the same rule to the lowest
		// MIN_MOS.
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
		// Customer id first, then probe id.
		List param = new ArrayList();
		if (paramMap.get(CUSTOMER_ID) != null) {
			param.add(paramMap.get(CUSTOMER_ID));
		}
		if (paramMap.get(PROBE_ID) != null) {
			param.add(paramMap.get(PROBE_ID));
		}

		qry = constructLimitQuery(qry, tableInfo, param);

		Map toRet = getQueryDetails(qry, param);
		OpManagerLogger.printLog(4,
				"IPSLA getMOSHistory:: QueryMap:: " + toRet);
		return toRet;
	}

	public String getVOIPErrorsData(TimeObject timeObj, String probeId) {
		// Shorthand without paging.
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
		// The probe id is inlined as a number rather than bound, so this method returns plain SQL
		// with no bind list.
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
		// Two-argument hook, since there is no bind list for an override to extend.
		qry = constructLimitQuery(qry, tableInfo);
		return qry;
	}

	public Map getTotalAvailability(String probeId, TimeObject timeObj) {

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String totalStatsTable = DynamicTableHandler.getInstance()
				.getTotalStatsTable(stTime, endTime);
		// On both dialects this is the zero-padded hour of day, so monitoredHours counts distinct
		// hours of day: samples at 10:00 and 11:00 on each of two days give 2, and the count
		// cannot exceed 24.
		String dateFormat = getDateFormat("COLLECTIONTIME", 10);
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
		// The probe id is bound twice, once for the subquery's ? and once for the outer one.
		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getLatestOperationStatus(String probeId, String type, long pollTime) {
		// Looks one minute either side of pollTime for the newest total-stats row with attempts
		// and reports its completion percentage.
		Timestamp stTime = new OpManagerTimeStamp(pollTime-60000);
		Timestamp endTime = new OpManagerTimeStamp(pollTime+60000);

		String totalStatsTable = DynamicTableHandler.getInstance()
				.getTotalStatsTable(stTime, endTime);
		String limitSuffix = getLimitSuffix(1);
		String limitPrefix = getLimitPrefix(1);

		String qry = "select "+limitPrefix+" ROUND(1.0*(100 * (" + totalStatsTable
				+ ".TOTALCOMPLETIONS))/(" + totalStatsTable
				+ ".TOTALATTEMPTS),2) as \"completionPerc\" from "
				+ totalStatsTable + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '"
				+ endTime+"' and PROBE_ID=?" + " and "
				+ totalStatsTable + ".TOTALATTEMPTS!=0 order by COLLECTIONTIME DESC "+limitSuffix+";";

		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getLatestJitterSD(String probeId, TimeObject timeObj) {

		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterSD = DynamicTableHandler.getInstance()
				.getVoipJitterSDTable(stTime, endTime);
		String limitSuffix = getLimitSuffix(1);

		// Newest source-to-destination mean jitter in the window for one bound probe.
		String qry = "select " + getLimitPrefix(1) + " AVG_JITTER as \"avgJitter\" from "
				+ voipJitterSD + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getLatestJitterDS(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterDS = DynamicTableHandler.getInstance()
				.getVoipJitterDSTable(stTime, endTime);

		String limitSuffix = getLimitSuffix(1);

		// Destination-to-source counterpart of getLatestJitterSD.
		String qry = "select " + getLimitPrefix(1) + " AVG_JITTER as \"avgJitter\" from "
				+ voipJitterDS + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getLatestVoipRTT(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitter = DynamicTableHandler.getInstance()
				.getVoipJitterTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String limitSuffix = getLimitSuffix(1);

		// Newest AVG_RTT from the main VoIP jitter table for one bound probe.
		String qry = "select " + getLimitPrefix(1) + " AVG_RTT as \"avgRTT\" from "
				+ voipJitter + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}

	public Map getLatestLatencySD(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterSD = DynamicTableHandler.getInstance()
				.getVoipJitterSDTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String limitSuffix = getLimitSuffix(1);

		// Newest source-to-destination one-way latency for one bound probe.
		String qry = "select " + getLimitPrefix(1) + " AVG_OWLATENCY as \"avgLatency\" from "
				+ voipJitterSD + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " " +
						"and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}
	
	public Map getLatestPacketLossSD(String probeId, TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);

		String voipJitterSD = DynamicTableHandler.getInstance()
				.getVoipJitterSDTable(stTime, endTime);
		String timeColumn = "COLLECTIONTIME";
		String limitSuffix = getLimitSuffix(1);

		// Newest source-to-destination packet-loss percentage for one bound probe.
		String qry = "select " + getLimitPrefix(1) + " PACKETLOSS_PERC as \"packetLoss\" from "
				+ voipJitterSD + " where COLLECTIONTIME >= '" + stTime
				+ "' and COLLECTIONTIME <= '" + endTime+"'" + " " +
						"and PROBE_ID=? ORDER BY "
				+ "COLLECTIONTIME DESC " + limitSuffix + "";

		List param = new ArrayList();
		param.add(probeId + DELIMITER + BIGINT);
		return getQueryDetails(qry, param);
	}

	/**
	 * returns the MOS Scale Data
	 */
	public Map getMOSScaleData(String sourceId,TimeObject timeObj) {
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+voipJitterTable+"."+timeColumn+")";
		String groupByExpression = getGroupByExpression(voipJitterTable,timeColumn,12);
		String displayDate = getDateFormat(voipJitterTable,timeColumn_display,timeObj.getInt("timeUnit"));
		int scaleStatus = 1;
		int scaleStatus1 = 2;
		int scaleStatus2 = 3;
		// mosAvg is the mean of each sample's (MIN_MOS+MAX_MOS)/2 with the scale of 100 removed;
		// where / divides to a decimal, samples (300,420) and (360,400) give 1480/(2*200) = 3.7,
		// category '2'. The bucket is fixed at unit 12, and the source id is bound as a Long.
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
		param.add(sourceId+DELIMITER+BIGINT);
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
		getGroupByExpression(voipJitterTable,timeColumn,timeObj.getInt("timeUnit"));
		getDateFormat(voipJitterTable,timeColumn_display,timeObj.getInt("timeUnit"));
		String limitPrefix = getLimitPrefix(5);
		int scaleStatus = 1;
		int scaleStatus1 = 2;
		int scaleStatus2 = 3;
		String limitSuffix = getLimitSuffix(5);
		// Per source router, Avg uses the same min-plus-max mean as getMOSScaleData, while minMOS
		// and maxMOS stay on the stored scale. Ascending order and a limit of five list the five
		// routers with the lowest mean first.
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
		if(!PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
			// Thresholds are read with MAX and compared strictly: jitter above RISING_JITTER gives
			// '3', below FALLING_JITTER '1', otherwise '2', so a value equal to the rising
			// threshold is '2' here. Packet loss uses fixed cut-offs: above 1 gives '3', exactly 0
			// gives '1', anything else '2', so 0.5 gives '2'.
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
		// No bind values are used, so an empty list is stored.
		return getQueryDetails(qry,new ArrayList());	
	}

	/**
	 * returns a Map of Top Call Paths Sorted By Jitter.
	 */
	public Map getTopCallPathsByJitter(TimeObject timeObj, int limit) {
		return getTopCallPathsByJitter(timeObj, limit, null);
	}

	public Map getTopCallPathsByJitter(TimeObject timeObj, String srcName) {
		// The srcName forms default the limit to five.
		return getTopCallPathsByJitter(timeObj, 5, srcName);
	}

	public Map getTopCallPathsByJitter(TimeObject timeObj, int limit, String srcName) {
		return getTopCallPathsByJitter(timeObj, limit, srcName, null);
	}

	public Map getTopCallPathsByJitter(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo) {
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		// voipJitterTable holds the source-to-destination table name in this method.
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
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
			paramMap.put(CUSTOMER_ID, custId+DELIMITER+BIGINT);
		}
		int jitterNearStatus = 1;
		int jitterOutOfRangeStatus = 2;
		int jitterCriticalStatus = 3;
		// Per probe: lowest, highest and whole-number mean of AVG_JITTER. Status rates the mean
		// and maxValStatus the maximum: '3' at or above RISING_JITTER, '1' at or below
		// FALLING_JITTER, '2' between. Descending mean with the limit keeps the paths with the
		// highest jitter.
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
		// Site condition first, then source name, as in the WHERE text.
		List param = new ArrayList();
		if(paramMap.get(CUSTOMER_ID) != null) {
			param.add(paramMap.get(CUSTOMER_ID));
		}
		if(paramMap.get(SRC_NAME) != null) {
			param.add(paramMap.get(SRC_NAME));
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
		// The srcName forms default the limit to five.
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
			paramMap.put(CUSTOMER_ID, custId+DELIMITER+BIGINT);
		}
		int latencyNearStatus = 1;
		int latencyOutOfRangeStatus = 2;
		int latencyCriticalStatus = 3;
		// Per probe: lowest MIN_OWLATENCY, highest MAX_OWLATENCY and whole-number mean latency,
		// rated against the latency thresholds with the same three codes as the jitter ranking;
		// highest mean latency first.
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
		// Site condition first, then source name, as in the WHERE text.
		List param = new ArrayList();
		if(paramMap.get(CUSTOMER_ID) != null) {
			param.add(paramMap.get(CUSTOMER_ID));
		}
		if(paramMap.get(SRC_NAME) != null) {
			param.add(paramMap.get(SRC_NAME));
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

	public Map getTopCallPathsByMOS(TimeObject timeObj, String srcName) {
		// The srcName forms default the limit to five.
		return getTopCallPathsByMOS(timeObj, 5, srcName);
	}

	public Map getTopCallPathsByMOS(TimeObject timeObj, int limit, String srcName) {
		return getTopCallPathsByMOS(timeObj, limit, srcName, null);
	}

	// Builds SQL queries for top call paths by MOS and packet loss, and for MOS and jitter report data.
	public Map getTopCallPathsByMOS(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo){
		String qry = "";
		Map paramMap = new HashMap();
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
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
            paramMap.put(CUSTOMER_ID, customerId+DELIMITER+BIGINT);
        }
        // minVal and maxVal come from MIN_MOS and MAX_MOS divided by 100 to one decimal; avgVal is
        // the mean AVG_MOS over 100 rounded to a whole number. The status codes follow the MOS
        // rule, '1' at or above RISING_MOS, and the descending sort lists the highest mean first.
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
        // Customer id first, then source name.
        List param = new ArrayList();
        if(paramMap.get(CUSTOMER_ID) != null){
            param.add(paramMap.get(CUSTOMER_ID));
        }
        if(paramMap.get(SRC_NAME) != null){
            param.add(paramMap.get(SRC_NAME));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByMOS:: QueryMap:: "+toRet);
        return toRet;
	}
    
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, int limit){
        return getTopCallPathsByPacketLoss(timeObj, limit, null);
    }

    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, String srcName){
        // The srcName forms default the limit to five.
        return getTopCallPathsByPacketLoss(timeObj, 5, srcName);
    }
    
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, int limit, String srcName){
        return getTopCallPathsByPacketLoss(timeObj, limit, srcName, null);
    }
    
    public Map getTopCallPathsByPacketLoss(TimeObject timeObj, int limit, String srcName, IpslaReportObject tableInfo){
        String qry = "";
        Map paramMap = new HashMap();
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
        String timeColumn="COLLECTIONTIME";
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
            paramMap.put(CUSTOMER_ID, customerId+DELIMITER+BIGINT);
        }
        // avgVal is the mean loss percentage to two decimals and totalPackets is completions times
        // 1000, taken from the total-stats row at the same probe and time. Status and maxValStatus
        // rate the mean and the maximum against the packet-loss thresholds, and the highest mean
        // loss comes first.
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
        // Customer id first, then source name.
        List param = new ArrayList();
        if(paramMap.get(CUSTOMER_ID) != null){
            param.add(paramMap.get(CUSTOMER_ID));
        }
        if(paramMap.get(SRC_NAME) != null){
            param.add(paramMap.get(SRC_NAME));
        }
        Map toRet = getQueryDetails(qry, param);
        OpManagerLogger.printLog(4, "IPSLA getTopCallPathsByPacketLoss:: QueryMap:: "+toRet);
        return toRet;
    }
    
    public String getMOSData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
        
        getGroupByExpression(voipJitterTable, timeColumn, timeObj.getInt("timeUnit"));
        getDateFormat(voipJitterTable, timeColumn_display, timeObj.getInt("timeUnit"));
        
        // time is the two-digit month from dateFormat, and rows group by that alias, so each month
        // in the window gives one row. The probe id is inlined as digits inside quotes.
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

    public String getMinMaxMOSData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterTable+".COLLECTIONTIME)";
        
        String groupField = getGroupByExpression(voipJitterTable, timeColumn, timeObj.getInt("timeUnit"));
        String displayedField = getDateFormat(voipJitterTable, timeColumn_display, timeObj.getInt("timeUnit"));
        
        // minMOS and maxMOS are bucket means with the scale of 100 removed,
        // SUM(MIN_MOS)/(100*count); where / divides to a decimal, samples of 300 and 340 give 3.2.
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
    
    public String getJitterSDData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterSD+".COLLECTIONTIME)";
        
        String groupField = getGroupByExpression(voipJitterSD, timeColumn, timeObj.getInt("timeUnit"));
        String displayedField = getDateFormat(voipJitterSD, timeColumn_display, timeObj.getInt("timeUnit"));
        
        // Mean positive and negative jitter per bucket for the source-to-destination direction,
        // earliest bucket first; the probe id is inlined as digits inside quotes.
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
    
    public String getJitterDSData(String probeId, TimeObject timeObj){
        Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
        Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
        String qry = "";
        String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime, endTime);
        String timeColumn="COLLECTIONTIME";
        String timeColumn_display = "MIN("+voipJitterDS+".COLLECTIONTIME)";
        
        String groupField = getGroupByExpression(voipJitterDS, timeColumn, timeObj.getInt("timeUnit"));
        String displayedField = getDateFormat(voipJitterDS, timeColumn_display, timeObj.getInt("timeUnit"));
        
        // Destination-to-source counterpart of getJitterSDData; no ORDER BY is added.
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

	public String getVoipRTTData(String probeId,TimeObject timeObj){
		Timestamp stTime =  new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipRttTable= DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+voipRttTable+".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(voipRttTable,timeColumn,timeObj.getInt("timeUnit"));
		String displayDate = getDateFormat(voipRttTable,timeColumn_display,timeObj.getInt("timeUnit"));
		// Per bucket: highest and lowest RTT and a one-decimal mean of AVERAGE over the sample
		// count. The probe id is inlined as a number.
		String qry = "select MAX(MAX_RTT) as maxRTT,ROUND(((1.0*SUM(AVERAGE))/count(collectiontime)),1) as Avg,MIN(MIN_RTT) as minRtt,"+groupByExpression+" as time,MIN(COLLECTIONTIME) as minTime," + displayDate + " as displayDate from "+voipRttTable+" where ((("+voipRttTable+".COLLECTIONTIME >= '" + stTime + "') AND ("+voipRttTable+".COLLECTIONTIME <= '" + endTime + "')) AND ("+voipRttTable+".PROBE_ID = "+ toProbeIdLiteral(probeId) +")) GROUP BY " + groupByExpression + " ORDER BY minTime";
		return qry;
	}

	public String getVoipPacketLossDataSD(String probeId, TimeObject timeObj){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+ totalStatsTable+".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(totalStatsTable,timeColumn,timeObj.getInt("timeUnit"));
		String displayDate = getDateFormat(totalStatsTable,timeColumn_display,timeObj.getInt("timeUnit"));
		// packetLossPerc is lost packets over completions times 1000, as a percentage; on MySQL,
		// where / divides to a decimal, 50 lost over 10 completions give 5000/10000 = 0.5. The
		// probe id is inlined as a number.
		String qry = "select MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID,"+displayDate+" as displayDate,"+groupByExpression+" as time,(SUM(PACKETLOSS)*100)/(SUM(TOTALCOMPLETIONS)*1000) as packetLossPerc,SUM(TOTALATTEMPTS) as TOTALATTEMPTS from "+voipJitterSD+" join "+totalStatsTable+" on ( "+totalStatsTable+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) where "+totalStatsTable+".COLLECTIONTIME >= '"+stTime+"' AND "+totalStatsTable+".COLLECTIONTIME <= '"+endTime+"' AND "+totalStatsTable+".PROBE_ID = " + toProbeIdLiteral(probeId) + " group by "+totalStatsTable+".PROBE_ID,time;";
		return qry;
	}

	public String getVoipPacketLossDataDS(String probeId,TimeObject timeObj){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime=new OpManagerTimeStamp(timeObj.endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+totalStatsTable+".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(totalStatsTable,timeColumn,timeObj.getInt("timeUnit"));
		String displayDate = getDateFormat(totalStatsTable,timeColumn_display,timeObj.getInt("timeUnit"));
		// Destination-to-source counterpart of getVoipPacketLossDataSD.
		String qry = "select MIN("+voipJitterDS+".PROBE_ID) as PROBE_ID,"+displayDate+" as displayDate,"+groupByExpression+" as time,(SUM(PACKETLOSS)*100)/(SUM(TOTALCOMPLETIONS)*1000) as packetLossPerc,SUM(TOTALATTEMPTS) as TOTALATTEMPTS from "+voipJitterDS+" join "+totalStatsTable+" on ( "+totalStatsTable+".PROBE_ID = "+voipJitterDS+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME = "+voipJitterDS+".COLLECTIONTIME) where "+totalStatsTable+".COLLECTIONTIME >= '"+stTime+"' AND "+totalStatsTable+".COLLECTIONTIME <= '"+endTime+"' AND "+totalStatsTable+".PROBE_ID = " + toProbeIdLiteral(probeId) + " group by "+totalStatsTable+".PROBE_ID,time;";
		return qry;
	}

	public String getMonitorWithOperId(String operationId){
		// Finds probes whose own operation id or path-echo operation id equals the value, which is
		// quote-escaped and inlined twice.
		String qry = "select ProbeGroup.PROBE_ID from ProbeGroup left join IpPathEcho on ProbeGroup.PROBE_ID=IpPathEcho.PROBE_ID where ProbeGroup.OPERATION_ID='"+escapeLiteral(operationId)+"' or IpPathEcho.OPERATION_ID='"+escapeLiteral(operationId)+"';";
		return qry;
	}

	public static String getReportIdforOperationQry(String operation){
		// Static lookup of report definition ids by data source name; the name is inlined after
		// escapeLiteral.
		String qry = "select ReportDefinition.ID from ReportDataSource join ReportDefinition on ReportDefinition.DATASOURCE=ReportDataSource.ID where ReportDataSource.NAME='"+escapeLiteral(operation)+"';";
		return qry;
	}

	public String getVoipOWLatencySD(){
		// Returns empty text.
		String qry = "";
		return qry;
	}

	public String getVoipOWLatencyDS(){
		// Returns empty text.
		String qry = "";
		return qry;
	}

	public String dateFormat(String timeColumn, int pattern) {
		String format = "";

		// Pattern 0 gives a day: DATE_FORMAT(col,'%Y-%m-%d'), or on PostgreSQL the timestamp at
		// midnight of that day through to_char and to_timestamp. Pattern 1 gives the two-digit
		// month. Any other pattern returns an empty string.
		switch (pattern) {
		case 0:// day
			if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL"))
				format = "DATE_FORMAT(" + timeColumn + ",'%Y-%m-%d')";
			else
				format = "to_timestamp(to_char("+timeColumn+",'YYYY-MM-DD'),'YYYY-MM-DD')";
			break;
		case 1:// month
			if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL"))
				format = "DATE_FORMAT(" + timeColumn + ",'%m')";
			else
				format = "to_char("+timeColumn+ ",'MM')";
			break;
		}
		return format;
	}

	public String getDateFormatFull(String timeColumn, int timeUnit) {
		String format = null;
		String dateFormatFullStr = "";
		// Both branches map the units to the same layout: 10, 11, 12 and unknown units give
		// day-month-year with time, 7 adds the weekday, 5 is the date alone and 2 is month and
		// year. timeUnit 5 on MySQL gives DATE_FORMAT(col,'%d-%m-%Y'). The PostgreSQL test here is
		// case-sensitive.
		if (PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
			if (timeUnit == 11 || timeUnit == 10 || timeUnit == 12) {
				format = "DD-MM-YYYY HH24:MI:SS";
			} else if (timeUnit == 7) {
				format = "dd Mon, YYYY  Dy";
			} else if (timeUnit == 5) {
				format = "DD-MM-YYYY";
			} else if (timeUnit == 2) {
				format = "Mon, YYYY";
			} else {
				format = "DD-MM-YYYY HH24:MI:SS";
			}
			format = "to_char(" + timeColumn + ",'" + format + "')";
		} else {// mysql
			if (timeUnit == 11 || timeUnit == 10 || timeUnit == 12) {
				format = "%d-%m-%Y %H:%i:%s";
			} else if (timeUnit == 7) {
				format = "%d %b, %Y  %a";
			} else if (timeUnit == 5) {
				format = "%d-%m-%Y";
			} else if (timeUnit == 2) {
				format = "%b, %Y";
			} else {
				format = "%d-%m-%Y %H:%i:%s";
			}
			format = "DATE_FORMAT(" + timeColumn + ",'" + format + "')";
		}
		return format;
	}

	public String getDateFormat(String timeColumn, int timeUnit) {
		// Delegates with an empty table; the table argument does not enter the result.
		return getDateFormat("",timeColumn,timeUnit);
	}

	public String getDateFormat(String table,String timeColumn, int timeUnit) {
		String format = null;
		String dateFormatStr = "";
		// Returns a time-part expression used as a grouping label: hour for units 10 to 12,
		// weekday for 7, day of month for 5 and month for 2. Any other unit returns null, which
		// string concatenation turns into the text null.
		if ( timeUnit == 11 || timeUnit == 10 || timeUnit == 12){
			format = "%H";
			// On PostgreSQL, to_char with the mask 09 pads the hour to two digits but leaves a
			// leading space for the sign, which the trim removes, so hour 7 becomes 07.
			dateFormatStr = "trim (leading ' ' from(to_char(EXTRACT (HOUR FROM " + timeColumn + "),'09')))";
		} else if ( timeUnit == 7){
			format = "%a";
			dateFormatStr = "EXTRACT (DOW FROM " + timeColumn + ")";
		} else if (timeUnit == 5) {
			format = "%d";
			dateFormatStr = "EXTRACT(DAY FROM " + timeColumn + ")";
		} else if (timeUnit == 2) {// month
			format = "%b";
			dateFormatStr = "EXTRACT (MONTH FROM " + timeColumn + ")";
		} else
			return null;

		// Every database other than PostgreSQL replaces the EXTRACT form with DATE_FORMAT and the
		// matching pattern, such as %H for hours.
		if (!PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
			dateFormatStr = "DATE_FORMAT(" + timeColumn + ",'" + format + "')";
		}
		return dateFormatStr;
	}

	public String getGroupByExpression(String timeColumn, int timeUnit) {
		// Delegates with no table, so the column is used unqualified.
		return getGroupByExpression(null,timeColumn,timeUnit);
	}

	public String getGroupByExpression(String table,String timeColumn, int timeUnit) {
		String groupByExpression = null;
		String prefix = null;
		// On PostgreSQL the bucket is the raw time column, table-qualified when a table is given,
		// whatever the unit, so each distinct collection time forms its own group.
		if(PureServerUtils.getDatabaseName().equals("POSTGRESQL")){
			groupByExpression = "";
			if(table != null){
				prefix = table + "." + timeColumn;
			} else {
				prefix = timeColumn;
			}
			return prefix+groupByExpression;
		}
		// Elsewhere a DATE_FORMAT pattern per unit: table T and unit 10 give
		// DATE_FORMAT(T.COLLECTIONTIME,'%H'). %H and %m drop the date, so units 10, 11 and 2 merge
		// the same hour or month from different days or years, while 7 and 5 keep the full date.
		// Units without a pattern return null.
		if(timeUnit == 12){
			groupByExpression = "%H:%i:%s";
		}else if(timeUnit==10 || timeUnit==11){
			groupByExpression="%H";
		}else if(timeUnit == 7 || timeUnit == 5){
			groupByExpression="%y-%m-%d";
		}else if(timeUnit == 2){
			groupByExpression="%m";
		}else{
			return null;
		}
		if(table != null){
			prefix = "DATE_FORMAT("+table+"."+timeColumn+",";
		}else{
			prefix = "DATE_FORMAT("+timeColumn+",";

		}
		String suffix = "'"+groupByExpression+"')";
		return prefix+suffix;
	}

	public String getLimitPrefix(int limit) {
		// Empty here, but the select builders still place it right after SELECT, so a subclass can
		// put a row limit there.
		return "";
	}

	public String getLimitSuffix(int limit) {
		// A negative limit means no limit; zero yields LIMIT 0.
		if(limit < 0){
			return "";
		} else{
			return "LIMIT "+limit;
		}
	}

	public String getLimitPrefix(String limit) {
		return "";
	}

	public String getLimitSuffix(String limit) {
		// The text is inserted as given after LIMIT.
		return "LIMIT "+limit;
	}

	private String isProbeIdEquals(String probeId){
		String result = "";
		if(probeId == null || probeId.equals(""))
			return result;

		// Inline form: the id passes through toProbeIdLiteral, so only a number lands in the SQL.
		result = " and ProbeGroup.PROBE_ID="+toProbeIdLiteral(probeId);
		return result;
	}

	private String isProbeIdEquals(String probeId, Map paramMap){
		String result = "";
		if(probeId == null || probeId.equals(""))
			return result;
		// Bound form: returns a ? condition and stores the encoded id under PROBE_ID for the
		// caller to place in its list.
		result = " and ProbeGroup.PROBE_ID=?";
		paramMap.put(PROBE_ID, probeId+DELIMITER+BIGINT);
		return result;
	}

	private String getSrcWhereClause(String srcName){
		String result = "";
		if(srcName == null || srcName.equals(""))
			return result;
		// Inline form used by the video rankings: the name is quote-escaped and compared as a
		// literal; the trailing and lets the time conditions follow directly.
		result = "Source.SOURCENAME='"+escapeLiteral(srcName)+"' and ";
		return result;
	}

	private String getSrcWhereClause(String srcName, Map paramMap){
		String result = "";
		if(srcName == null || srcName.equals(""))
			return result;
		// Bound form: the trailing and lets callers put the time conditions straight after it.
		result = "Source.SOURCENAME=? and ";
		paramMap.put(SRC_NAME, srcName+DELIMITER+STRING);
		return result;
	}

	public String getLimitSuffix(IpslaReportObject tableInfo) {
		// PDF requests and calls without tableInfo get the full result with no LIMIT.
		if(tableInfo == null || tableInfo.isFromPdfRequest)
			return "";
		return getLimitSuffix(tableInfo.getPageNumber(), tableInfo.getPageLength());
	}

	public String getLimitSuffix(int pageNumber, int pageLength){

		if(pageNumber==-1 || pageLength==-1) {
			System.err.println("Error:  Could not show ipsla report page. pageNumber / pageLength is null  ("+pageNumber+","+pageLength+")");
			return "";
		}
		// Page numbers start at 1: page 3 of length 25 starts at row 50, giving LIMIT 25 OFFSET 50
		// on PostgreSQL and LIMIT 50,25 elsewhere. Either value at -1 prints a message to standard
		// error and returns no limit.
		int startIndex = (pageNumber-1)*pageLength;
		int noOfRecords = pageLength;
		if(PureServerUtils.getDatabaseName().equals("POSTGRESQL")){
			return "LIMIT "+noOfRecords+" OFFSET "+startIndex;
		}else{
			return "LIMIT "+ startIndex + "," + noOfRecords;
		}
	}

	public String concat(String value, String prefix){
		return concat(value,prefix,null);
	}

	public String concat(String value, String prefix, String suffix){
		StringBuffer buffer = new StringBuffer();
		// Produces a SQL CONCAT call: concat("PROBE_ID","IpSla_") gives CONCAT('IpSla_',PROBE_ID)
		// with a leading space. Prefix and suffix are wrapped in single quotes without escaping,
		// so they must not contain a quote themselves.
		buffer.append(" CONCAT(");
		if(prefix!=null)
			buffer.append("'"+prefix+"',");
		buffer.append(value);
		if(suffix!=null)
			buffer.append(",'"+suffix+"'");
		buffer.append(")");
		return buffer.toString();
	}

	public String constructLimitQuery(String qry, IpslaReportObject tableInfo){
		// Paging hooks: this class applies paging through the LIMIT suffix already in the text, so
		// each form returns qry unchanged for a subclass to rewrite.
		return qry;
	}

	public String constructLimitQuery(String qry, IpslaReportObject tableInfo ,List param){
		return qry;
	}

	public String constructLimitQuery(String qry, int pageNumber,int pageLength,int noOfRecords){
		return qry;
	}

	private String getDynatableQry(List tableList,String qry){
		// Splits at the last from ( whose subquery ends in ) as tempTable, repeats the inner part
		// once per table with $tableName replaced, and joins the copies with UNION ALL. For tables
		// E1 and E2, select X from (select Y from $tableName) as tempTable becomes select X from
		// (( select Y from E1 ) UNION ALL ( select Y from E2 ) ) as tempTable. The list must hold
		// at least one name.
		String regEx = "(.*from\\s*?\\()(.*?)(\\)\\s*as\\s+tempTable.*)";
		Pattern pattern = Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(qry);
		String aggregateQryPrefix=null;
		String dynatableQuery=null;
		String aggregateQrySuffix=null;
		if(matcher.find()){
			aggregateQryPrefix=matcher.group(1);
			dynatableQuery=matcher.group(2);
			aggregateQrySuffix=matcher.group(3);
		}
		int size=tableList.size();
		String resultUnionQry=null;
		String dynaTableName=null;
		if(size>0){
			dynaTableName=(String) tableList.get(0);
			resultUnionQry = "( " + dynatableQuery.replaceAll("\\$tableName",dynaTableName) + " ) ";
		}

		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append(aggregateQryPrefix);
		queryBuffer.append(resultUnionQry);
		for(int i=1;i<size;i++){
			queryBuffer.append("UNION ALL");
			queryBuffer.append(" ( ");
			dynaTableName=(String) tableList.get(i);
			queryBuffer.append(dynatableQuery.replaceAll("\\$tableName", dynaTableName));
			queryBuffer.append(" ) ");
		}
		queryBuffer.append(aggregateQrySuffix);
		return queryBuffer.toString();

	}

	public String getDailyRoundFunction(){
		// $statsTable is left in the text for the caller to replace with a real table name;
		// PostgreSQL gets the numeric cast its two-argument ROUND needs.
		if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL"))
			return "ROUND((SUM(AVERAGE)/count($statsTable.PROBE_ID)),1)";
		else
			return "ROUND(cast((SUM(AVERAGE)/count($statsTable.PROBE_ID)) as numeric),1)";
	}

	public String getHourlyRoundFunction(){
		// PostgreSQL's one-argument ROUND already rounds to a whole number, matching ROUND(x,0)
		// elsewhere.
		if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL")){
			return "ROUND(AVG(AVERAGE),0)";
		}else{
			return "ROUND(AVG(AVERAGE))";
		}
	}

	public String getLastKnownStatusQuery(String entity,String fromTime){
		Timestamp endTime = new OpManagerTimeStamp(System.currentTimeMillis());
		// Ten days back: 10*24*60*60*1000 is 864,000,000 ms, which still fits in an int, so the
		// int arithmetic does not wrap.
		Timestamp startTime = new OpManagerTimeStamp(System.currentTimeMillis()-10*24*60*60*1000); // last 10 days
		List<String> eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event",startTime.getTime(),endTime.getTime());

		String entityCondn = "";
		if(entity != null){
			// The entity, when given, is used as a LIKE pattern after quote escaping only.
			entityCondn = " and $tableName.entity like '"+escapeLiteral(entity)+"' ";
		}
		// fromTime is parsed as a long, so non-numeric text throws NumberFormatException; events
		// before that instant are considered.
		String qry = "select PATHECHO_ID,PROBE_ID,TARGETNAME,SEVERITY,ENTITY,TTIME from((select PATHECHO_ID,ProbeGroup.PROBE_ID,TARGETNAME,SEVERITY,ENTITY,TTIME from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join $tableName on ( CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_8')=$tableName.ENTITY or CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_3')=$tableName.ENTITY or  CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_2')=$tableName.ENTITY or CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_1')=$tableName.ENTITY or  CONCAT('IPSLA_',ProbeGroup.PROBE_ID,'_1')=$tableName.ENTITY or CONCAT('IPSLA_',ProbeGroup.PROBE_ID,'_2')=$tableName.ENTITY or   CONCAT('IPSLA_',ProbeGroup.PROBE_ID,'_3')=$tableName.ENTITY ) join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID left join IpPathEcho on IpPathEcho.PROBE_ID=ProbeGroup.PROBE_ID where COLLECTORTYPE='Echo' "+entityCondn+" and $tableName.TTIME<"+Long.parseLong(fromTime.trim())+" and ALARMCODE like 'IpslaTrap_%' ) ) as tempTable order by TTIME DESC LIMIT 1";

		// getDynamictableQry repeats the whole query per table, so each copy keeps its own ORDER
		// BY and LIMIT 1 and the union yields up to one row per event table.
		qry = getDynamictableQry(eventTables,qry);
		return qry;
	}

	public String getAllEchoProbeIdsQry(){
		// Distinct ids of every probe whose collector type is Echo.
		return "select Distinct ProbeGroup.PROBE_ID from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID where CollectorType.CollectorType = 'Echo'";
	}

	private String getDynamictableQry(List<String> tableList,String qry){
		String dynatableQuery=null;
		// A query without $tableName comes back unchanged; otherwise each full copy is wrapped in
		// parentheses and the copies are joined with UNION ALL.
		if(qry.contains("$tableName")){
			dynatableQuery=qry;
		}else{
			return qry;
		}
		int size=tableList.size();
		String resultUnionQry=null;
		String dynaTableName=null;
		if(size>0){
			dynaTableName=tableList.get(0);
			resultUnionQry = "( " + dynatableQuery.replaceAll("\\$tableName",dynaTableName) + " ) ";
		}

		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append(resultUnionQry);
		for(int i=1;i<size;i++){
			queryBuffer.append("UNION ALL");
			queryBuffer.append(" ( ");
			dynaTableName=tableList.get(i);
			queryBuffer.append(dynatableQuery.replaceAll("\\$tableName", dynaTableName));
			queryBuffer.append(" ) ");
		}
		return queryBuffer.toString();
	}

	public String getAllVideoProbeDetailsQry(){
		TimeObject timeObj = IPSLAUtil.getInstance().getLastHour();
		Timestamp stTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
		String videoDataTable = DynamicTableHandler.getInstance().getVideoDataTable(stTime,endTime);
		String videoSDTable = DynamicTableHandler.getInstance().getVideoSDTable(stTime,endTime);
		// Per video probe and sample time over the last hour: mean jitter of each sign, mean
		// one-way time, lost packets and one-decimal availability.
		String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID,"+videoDataTable+".COLLECTIONTIME,AVG(AVG_POS_JITTER) as AVG_POS_JITTER,AVG(AVG_NEG_JITTER) as AVG_NEG_JITTER,AVG(AVG_OWTT) as AVG_OWTT,SUM(TOTAL_PKT_LOST) as TOTAL_PKT_LOST,(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability from ProbeGroup "
				+ "left join "+videoDataTable+" on "+videoDataTable+".PROBE_ID=ProbeGroup.PROBE_ID "
				+ "left join "+totalStatsTable+" on "+totalStatsTable+".PROBE_ID="+videoDataTable+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME="+videoDataTable+".COLLECTIONTIME  "
				+ "left join "+videoSDTable+" on "+videoSDTable+".COLLECTIONTIME="+videoDataTable+".COLLECTIONTIME and "+videoSDTable+".PROBE_ID="+videoDataTable+".PROBE_ID "
				+ "left join ManagedObject on "+concat("ProbeGroup.PROBE_ID", "IpSla_", null)+"= ManagedObject.NAME join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "
				+ "where "+videoDataTable+".COLLECTIONTIME>='"+stTime+"' and "+videoDataTable+".COLLECTIONTIME<='"+endTime+"' "
				+ "group by "+videoDataTable+".COLLECTIONTIME,ProbeGroup.PROBE_ID;";
		return qry;
	}

	public String getViolationsPercentageQry(String statsTable, final String tableName, final TimeObject timeObj) {
        final Timestamp stTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        // X sums each violation counter per probe from tableName, and Y counts that probe's rows
        // in statsTable over the same inclusive window. Each column is violations over row count
        // times 100, and NULLIF turns a zero count into NULL instead of a division by zero; where
        // / divides to a decimal, 3 violations over 60 rows give 5.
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
        // Ranks video paths by mean positive jitter, highest first. The source name is inlined
        // through getSrcWhereClause, and roundFunc supplies the PostgreSQL numeric cast inside
        // ROUND.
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
        // Same ranking over the negative jitter columns.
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
        // Same ranking over one-way time, rated against the latency thresholds.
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
        // Same ranking over AVG_IA_OUT_JITTER, rated against RISING_IJ and FALLING_IJ.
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
        // The Long probe id is concatenated directly, so a null id becomes the text null; nothing
        // is bound, hence the empty list.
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
        // filedName is inlined as the averaged expression, so it must name a column of the video
        // SD table.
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
        // Per bucket highest, lowest and mean one-way time of one video probe, the id inlined as a
        // number.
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
        // A non-empty id is parsed as a long and inlined; without one the query covers every
        // probe.
        if ((probeId != null) && (!(probeId.equals("")))) {
            whereClause = " and " + totalStatsTable + ".PROBE_ID=" + Long.parseLong(probeId.trim()); // No I18N
        }
        qryColumnToDateFunction = getDateFormat("MIN(" + totalStatsTable + ".COLLECTIONTIME)", 10); // NO i18n
        // Percentages of attempts per bucket, with NULLIF making a zero attempt total yield NULL
        // rather than a division by zero; time is the hour of the earliest sample.
        final String qry = "select MIN(" + totalStatsTable + ".PROBE_ID) as PROBE_ID,MIN(" + totalStatsTable + ".COLLECTIONTIME) as COLLECTIONTIME," + qryColumnToDateFunction + " as time," +
                "ROUND(100*(1.0*(SUM(TOTALCOMPLETIONS))/NULLIF(SUM(TOTALATTEMPTS),0))" + roundFunc + ",2) as successPerc," +
                "ROUND(100*(1.0*SUM(" + totalStatsTable + ".TOTALERRORS))/NULLIF(SUM(" + totalStatsTable + ".TOTALATTEMPTS),0)" + roundFunc + ",2) AS failPerc, " +
                "ROUND(100*(1.0*(SUM(ERRORS))/NULLIF(SUM(TOTALATTEMPTS),0))" + roundFunc + ",2) AS internalErrors from " + totalStatsTable + " JOIN " + errorsTable + " on " +
                " (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID and " + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME ) " +
                "where " + totalStatsTable + ".collectiontime >= '" + stTime + "' and " + totalStatsTable + ".collectiontime <= '" + endTime + "' " + whereClause + " group by " + groupByExpression + " order by " + "COLLECTIONTIME" + ";";
        OpManagerLogger.printLog(4, "VIDEO Error AVILABILITY Query ::" + qry);
        return this.getQueryDetails(qry, new ArrayList());

    }

    public Map getVideoErrorPacketGraph(TimeObject timeObj, Long probeId) {

        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String errorsTable = DynamicTableHandler.getInstance().getVideoDataTable(stTime, endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);

        String timeColumn = "COLLECTIONTIME";
        String addDateStr = IPSLAUtil.getInstance().addOffsetToDateQuery(errorsTable+"."+timeColumn, PureServerUtils.getDatabaseName().toLowerCase(), 0);
        String timeColumn_display = "MIN(" +addDateStr+")";
        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String dateAndTime = getDateFormatFull(timeColumn_display, timeObj.getInt("timeUnit"));
        getDateFormat(timeColumn_display, timeObj.getInt("timeUnit"));

        // -1 yields no LIMIT clause.
        String limitSuffix = getLimitSuffix(-1);

        // probeId must not be null, since toString is called on it.
        String whereClause = isProbeIdEquals(probeId.toString());
        // status: 3 when the loss reaches the rising threshold, 1 at or below the falling one, 2 in between
        String qry = "select " + dateAndTime + " as displayDate, " + groupByExpression + " as time,MIN(Target.TARGET_ID) as TARGET_ID,MIN(" + errorsTable + ".COLLECTIONTIME) as COLLECTIONTIME,MIN(" + errorsTable + ".PROBE_ID) as PROBE_ID, sum(TOTALCOMPLETIONS)*1000 as totalPacketsSent, "
                + "sum(TOTAL_PKT_LOST) as packetlost,sum(TOTAL_PKT_SKIPPED) as packetskipped,sum(TOTAL_PKT_LATE) as lateArrival,sum(TOTAL_PKT_OUTOFSEQ) as outOfSequence,case when AVG(TOTAL_PKT_LOST) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '" + "3" + "'"
                + " else case when AVG(TOTAL_PKT_LOST) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '" + "1" + "'"
                + " else case when AVG(TOTAL_PKT_LOST) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '" + "2" + "' end end end as status"
                + " from " + errorsTable + " INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID) and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME) "
                + " join ProbeGroup on ProbeGroup.PROBE_ID = " + errorsTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
                + " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where " + errorsTable + ".collectiontime >= '" + stTime + "' and " + errorsTable + ".collectiontime <= '" + endTime + "' " + whereClause
                + " group by " + "ProbeGroup.PROBE_ID," + groupByExpression + " order by COLLECTIONTIME " + limitSuffix + ";";

        return getQueryDetails(qry, new ArrayList());
    }

    public String getAllIpslaProbesQryForNetflow(String type, int pageNumber, int pageLength, int noOfRecords) {
        String limitSuffix = getLimitSuffix(pageNumber, pageLength);
        String selectType = "";
        if ((type != null) && !(type.equals(""))) {
            // Like getAllIpslaProbesQry, but names come from NetFlow_Router, matched on ROUTER_IP
            // against the source name; the type is quoted by quoteLiteral.
            selectType = "where COLLECTORTYPE=" + quoteLiteral(type);
        }

        String qry = "select  MIN(COLLECTORNAME) as COLLECTORNAME,MIN(NetFlow_Router.ROUTER_DISPLAYNAME) as SOURCENAME,MIN(TIMEVAL) as TIMEVAL,MIN(LASTTIMEVALUE) as LASTTIMEVALUE,MIN(TARGETNAME) as TARGETNAME,ProbeGroup.PROBE_ID,"
                + "MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,MIN(ROUTER_DISPLAYNAME) as DISPLAYNAME, MIN(NetFlow_Router.ROUTER_DISPLAYNAME) as NAME,MIN(OPERATION_ID) as OPERATION_ID from ProbeGroup left join Collector on "
                + "ProbeGroup.PROBEGROUP_ID=Collector.PROBEGROUP_ID join Source on Source.SOURCE_ID=Collector.SOURCE_ID join NetFlow_Router on NetFlow_Router.ROUTER_IP=Source.SOURCENAME join CollectorType on "
                + "CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join Target on ProbeGroup.TARGET_ID=Target.TARGET_ID join ProbeVsPollId on ProbeGroup.PROBE_ID=ProbeVsPollId.PROBE_ID left join PolledData on PolledData.ID=ProbeVsPollId.POLLID "
                + selectType + " group by ProbeGroup.PROBE_ID order by ProbeGroup.PROBE_ID " + limitSuffix;
        return qry;
    }

    String getAllVoipMonitorsQry() {
        IPSLAUtil.getInstance();
        // Uses the static getLastOneHour and the cached tableHandler to build the same per-sample
        // VoIP summary as getAllVoipProbeDetailsQry, without a trailing semicolon.
        TimeObject timeObj = IPSLAUtil.getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = tableHandler.getTotalStatsTable(stTime, endTime);
        String voipJitterTable = tableHandler.getVoipJitterTable(stTime, endTime);
        String voipJitterTableSD = tableHandler.getVoipJitterSDTable(stTime, endTime);
        String voipJitterTableDS = tableHandler.getVoipJitterDSTable(stTime, endTime);

        String qry = "select  MIN(STATUSUPDATETIME) as STATUSUPDATETIME,MIN(STATUS) as STATUS,count(ENTITY) as NOOFALERTS,MIN(ENTITY) as ENTITY,ProbeGroup.PROBE_ID,"
                + voipJitterTable
                + ".COLLECTIONTIME,AVG(AVG_MOS)/100 as AVG_MOS,AVG("
                + voipJitterTableSD + ".PACKETLOSS_PERC) as " + "PACKETLOSSSD,AVG("
                + voipJitterTableSD + ".AVG_JITTER) as " + "JITTERSD,AVG("
                + voipJitterTableSD + ".AVG_OWLATENCY) as " + "LATENCYSD,AVG("
                + voipJitterTable + ".AVG_RTT) as AVG_RTT,AVG("
                + voipJitterTableDS + ".PACKETLOSS_PERC) as " + "PACKETLOSSDS,AVG("
                + voipJitterTableDS + ".AVG_JITTER) as " + "JITTERDS,AVG("
                + voipJitterTableDS + ".AVG_OWLATENCY) as " + "LATENCYDS,"
                + "(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability,"
                + "MIN(RISING_MOS) as RISING_MOS," + "MIN(FALLING_MOS) as FALLING_MOS,"
                + "MIN(RISING_RTT) as RISING_RTT," + "MIN(FALLING_RTT) as FALLING_RTT,"
                + "MIN(RISING_JITTER) as RISING_JITTER,"
                + "MIN(FALLING_JITTER) as FALLING_JITTER,"
                + "MIN(RISING_LATENCY) as RISING_LATENCY,"
                + "MIN(FALLING_LATENCY) as FALLING_LATENCY, "
                + "MIN(RISING_PACKETLOSS) as RISING_PACKETLOSS,"
                + "MIN(FALLING_PACKETLOSS) as FALLING_PACKETLOSS from ProbeGroup left join "
                + voipJitterTable
                + " on " + voipJitterTable
                + ".PROBE_ID=ProbeGroup.PROBE_ID left join "
                + totalStatsTable + " on " + totalStatsTable + ".PROBE_ID=" + voipJitterTable + ".PROBE_ID and "
                + totalStatsTable + ".COLLECTIONTIME=" + voipJitterTable + ".COLLECTIONTIME left join "
                + voipJitterTableSD + " on " + voipJitterTableSD + ".COLLECTIONTIME=" + voipJitterTable + ".COLLECTIONTIME and " + voipJitterTableSD + ".PROBE_ID=" + voipJitterTable + ".PROBE_ID left join "
                + voipJitterTableDS + " on " + voipJitterTableDS + ".COLLECTIONTIME=" + voipJitterTableSD + ".COLLECTIONTIME and " + voipJitterTableDS + ".PROBE_ID=" + voipJitterTableSD + ".PROBE_ID left join ThresholdValues on ProbeGroup.PROBEGROUP_ID="
                + "ThresholdValues.PROBEGROUP_ID left join Alert on (" + VOIP_3 + "=Alert.ENTITY or  " + VOIP_2 + "=Alert.ENTITY or " + VOIP_1 + "=Alert.ENTITY "
                + "or " + VOIP_4 + "=Alert.ENTITY or " + VOIP_5 + "=Alert.ENTITY or " + VOIP_6 + "=Alert.ENTITY or " + VOIP_7 + "=Alert.ENTITY) and SEVERITY!=5 and MODTIME>="+stTime.getTime()+" left join ManagedObject on "
                + concat("ProbeGroup.PROBE_ID", "IpSla_", null) + "=ManagedObject.NAME" + " where " + voipJitterTable + ".COLLECTIONTIME>='" + stTime + "' and "
                + voipJitterTable + ".COLLECTIONTIME<='" + endTime + "' and " + totalStatsTable + ".TOTALATTEMPTS!=0 group by " + voipJitterTable + ".COLLECTIONTIME,ProbeGroup.PROBE_ID";
        return qry;
    }

    String getAllWanMonitorsQry() {
        IPSLAUtil.getInstance();
        TimeObject timeObj = IPSLAUtil.getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = tableHandler.getTotalStatsTable(stTime, endTime);
        String rttTable = tableHandler.getRttTable(stTime, endTime);
        // Last-hour per-probe RTT summary built with the cached tableHandler, with roundFunc
        // inside ROUND.
        String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME  , MIN(" + totalStatsTable + ".COLLECTIONTIME) as COLLECTIONTIME,MIN(RISING_RTT) as RISING_RTT,"
                + "MIN(FALLING_RTT) as FALLING_RTT,MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,ProbeGroup.PROBE_ID,(ROUND(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)" + roundFunc + ",1)) as availability,"
                + "ROUND((100*SUM(TOTALOVERTHRESHOLD)/SUM(TOTALATTEMPTS))" + roundFunc + ",1) as OVERTHRESHOLDPERC,AVG(AVERAGE) as AVERAGE,MAX(MAXLATENCY) as MAXLATENCY,MIN(MINLATENCY) as MINLATENCY from ProbeGroup join "
                + rttTable + " on " + rttTable + ".PROBE_ID=ProbeGroup.PROBE_ID "
                + "join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join " + totalStatsTable + " on "
                + totalStatsTable + ".COLLECTIONTIME=" + rttTable + ".COLLECTIONTIME and "
                + totalStatsTable + ".PROBE_ID=" + rttTable + ".PROBE_ID left join ThresholdValues on "
                + "ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID  left join NetFlow_Router on "
                + concat("ProbeGroup.PROBE_ID", "IpSla_", null) + "=NetFlow_Router.ROUTER_DISPLAYNAME where "
                + totalStatsTable + ".COLLECTIONTIME>='" + stTime + "' and "
                + totalStatsTable + ".COLLECTIONTIME<='" + endTime + "' group by ProbeGroup.PROBE_ID;";

        return qry;
    }

    String getAllVideoMonitorsQry() {
        IPSLAUtil.getInstance();
        TimeObject timeObj = IPSLAUtil.getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = tableHandler.getTotalStatsTable(stTime, endTime);
        String videoDataTable = tableHandler.getVideoDataTable(stTime, endTime);
        String videoSDTable = tableHandler.getVideoSDTable(stTime, endTime);
        // Last-hour per-sample video summary built with the cached tableHandler.
        String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID," + videoDataTable
                + ".COLLECTIONTIME,AVG(AVG_POS_JITTER) as AVG_POS_JITTER,AVG(AVG_NEG_JITTER) as AVG_NEG_JITTER,AVG(AVG_OWTT) as AVG_OWTT,"
                + "SUM(TOTAL_PKT_LOST) as TOTAL_PKT_LOST,(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability from "
                + "ProbeGroup left join " + videoDataTable + " on " + videoDataTable + ".PROBE_ID=ProbeGroup.PROBE_ID left join " + totalStatsTable
                + " on " + totalStatsTable + ".PROBE_ID=" + videoDataTable + ".PROBE_ID and " + totalStatsTable + ".COLLECTIONTIME=" + videoDataTable + ".COLLECTIONTIME  left join " + videoSDTable
                + " on " + videoSDTable + ".COLLECTIONTIME=" + videoDataTable + ".COLLECTIONTIME and " + videoSDTable + ".PROBE_ID=" + videoDataTable + ".PROBE_ID left join ManagedObject on "
                + concat("ProbeGroup.PROBE_ID", "IpSla_", null) + "= ManagedObject.NAME join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID where "
                + videoDataTable + ".COLLECTIONTIME>='" + stTime + "' and "
                + videoDataTable + ".COLLECTIONTIME<='" + endTime + "' group by " + videoDataTable + ".COLLECTIONTIME,ProbeGroup.PROBE_ID";
        return qry;
    }

    /**
     * This function is used to get Query for getting all IpSLA Monitor Details
     *
     * @param monitorType - collector type to filter on, or null for all
     * @return the query
     */
    String getAllMonitorsQry(String monitorType, String severity,String customerID,String regionID) {
        // Both filters are optional: the type is quoted by quoteLiteral, and severity must be a
        // comma list of whole numbers.
        String selectType = monitorType != null ? "where COLLECTORTYPE=" + quoteLiteral(monitorType) : "";
        String selectSeverity = severity != null ? " AND mo.STATUS IN ("+toNumberList(severity)+")" : "";
        String mspCentral = "";
        // Only with isMSPCentral and both ids set: customer -1 asks CustomerHandler for the filter
        // across customers, any other value for that customer's filter; region -1 adds nothing
        // more, any other value appends a PROBEID condition. Both ids are parsed with
        // Long.valueOf, so non-numeric text throws.
        if (NmsUtil.isMSPCentral && customerID!=null && regionID!=null) {
            mspCentral = "-1".equals(customerID) ?  CustomerHandler.getInstance().getCustomerFilter("mo") :  CustomerHandler.getInstance().getCustomerFilter("mo",Long.valueOf(customerID));
            StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.PROBEID=").append(Long.valueOf(regionID));
            mspCentral =  "-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString());
        }

        StringBuffer sb = new StringBuffer();
        sb.append("select COLLECTORNAME, SOURCENAME, TIMEVAL, LASTTIMEVALUE, pg.TARGETDISPLAYNAME, t.TARGETNAME, pg.PROBE_ID, pg.PROBEGROUP_ID, s.SOURCENAME, OPERATION_ID, mo.STATUS from ProbeGroup pg left join Collector c on pg.PROBEGROUP_ID=c.PROBEGROUP_ID join Source s on s.SOURCE_ID=c.SOURCE_ID INNER JOIN ManagedObject mo ON mo.NAME=");
        // dbType must already be set by getInstance. On mssql the name is built with + and a cast,
        // elsewhere with CONCAT.
        if (dbType.equals("mssql")) {
            sb.append("'IpSla_'+ cast(pg.PROBE_ID as varchar)");
        } else {
            sb.append("CONCAT('IpSla_',pg.PROBE_ID)");
        }
        sb.append(getBussViewJoinQuery(null, ""));
        sb.append(mspCentral).append(" join CollectorType ct on ct.COLLECTORTYPE_ID=c.COLLECTORTYPE_ID join Target t on pg.TARGET_ID=t.TARGET_ID join ProbeVsPollId pvp on pg.PROBE_ID=pvp.PROBE_ID inner join PolledData pd on pd.ID=pvp.POLLID ")
                .append(selectType+selectSeverity+" order by pg.PROBE_ID ");
        return sb.toString();
    }


    String getVideoSDQry(TimeObject timeObj, Long probeId, String columnName) {
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;

        String videoSDTable = tableHandler.getVideoSDTable(stTime, endTime);
        // columnName is inlined as the selected expression, and only the newest row in the window
        // is kept.
        String qry = "select " + getLimitPrefix(1) + " " + columnName + "  from " + videoSDTable + " where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and PROBE_ID=" + probeId + " ORDER BY COLLECTIONTIME DESC " + getLimitSuffix(1);
        return qry;
    }

    public String getBussViewJoinQuery(String srcName, String qry) {
        // With a user name present, returns qry followed by that user's business view filter on
        // ManagedObject.NAME; without one it returns an empty string, dropping qry as well.
        return includeBVQuery(srcName) ? qry + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) : "";
    }

    private boolean includeBVQuery(String srcName) {
        // Decides on the user name alone; srcName plays no part.
        return APIUtil.getInstance().getUserName() != null;
    }

    private static String quoteLiteral(String value) {
        // Like escapeLiteral but also adds the surrounding quotes, so it's becomes 'it''s'. A null
        // value throws NullPointerException.
        String escaped = value;
        if ("mysql".equals(dbType)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return "'" + escaped.replace("'", "''") + "'";
    }

    private static String toNumberList(String values) {
        StringBuilder sb = new StringBuilder();
        // Splits on commas and parses each part, so "1, 2" gives 1,2. An empty string or an empty
        // part between commas throws NumberFormatException.
        for (String value : values.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(value.trim()));
        }
        return sb.toString();
    }

    public String getMOProbeIDColum() {
        // Extra column on server role 1 only; it needs the ManagedObject join that getMOJoinQry
        // adds in that role.
        return (NmsUtil.getServerRole() == 1) ? ",MIN(ManagedObject.PROBEID) as \"probeID\" " : "";
    }

    public String getMOJoinQry(String srcName) {
        // Adds the ManagedObject join on server role 1 or when a user name is present, which the
        // site clauses, the probeID column and the business view filter rely on.
        return (NmsUtil.getServerRole() == 1 || includeBVQuery(srcName)) ? " JOIN ManagedObject ON ManagedObject.NAME = Source.SOURCENAME " : "";
    }

    public Map getQueryDetails(String query, List param) {
        Map toRet = new HashMap();
        // The map holds the very list object the caller passed, not a copy, so later changes to
        // that list show through.
        toRet.put("query", query);
        toRet.put("param", param);
        return toRet;
    }

    private String isProbeIdEquals(String probeId, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        String result = "";
        // List form: appends the id and TopoDBUtil.LONG when the id is non-empty and leaves both
        // lists untouched otherwise.
        if (probeId != null && !probeId.equals("")) {
            result = " and ProbeGroup.PROBE_ID=?";
            psStmtValues.add(probeId);
            psStmtValTypes.add(TopoDBUtil.LONG);
        }
        return result;
    }

    public int getTableTimeUnit(String tableName) {
        if (tableName == null || "".equals(tableName)) {
            return 10;
        }
        // A name containing Daily gives 5, which getDateFormatFull renders as a date only; every
        // other name, null or empty included, gives 10, a full date and time.
        if (tableName.contains("Daily")) {
            return 5;
        }
        return 10;
    }
    

}
