/*
 * Sets up and serves the server's self-monitoring through one lazily created singleton. It
 * registers a fixed set of SM_POLL polled data with the poll engine and attaches default
 * thresholds to the CPU, disk space and BCP log monitors. It reads collected samples back from the
 * per-day STATSDATA tables for graphs and loads or saves monitor settings in the SMConfiguration
 * tables. It also raises critical and clear events and instant notifications. Host name, address,
 * the Windows flag and the start time are captured once at construction, while processor count, OS
 * type and the report id are computed on first use and then reused. The BCP checks run file,
 * password, process, login and version tests in that order and return the message of the first one
 * that fails.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.NFADBDetails;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.json.JSONObject;

/**
 * Utility methods for self monitoring of the server: polled data setup,
 * graph data, configuration details, alerts and BCP checks.
 */
public class SelfMonitoringUtil {
    
    /**
     * Single shared instance, built on the first getInstance call and returned to every later
     * caller.
     */
    private static SelfMonitoringUtil singleton;
    private String hostName;
    private String ipAddress;
    /**
     * Cached result of getOsType; null until that method first runs.
     */
    private String osType; //NOOSWRAP
    private boolean isWindows;
    /**
     * Cached processor count; null means it has not been computed yet, or the last lookup gave
     * null.
     */
    private Integer processorCount;
    /**
     * Epoch milliseconds at which the singleton was built; getServerStartTime reports this value.
     */
    private long serverStartTime;
    /**
     * Clear and critical severity codes, read once when the instance is built and used by every
     * event-raising method below.
     */
    private Integer clear = OpManagerUtil.getInstance().getClearSeverity();
    private Integer critical = OpManagerUtil.getInstance().getCriticalSeverity();
    /**
     * Cached ReportDefinition ID; stays null until a lookup finds a matching row.
     */
    private Long dataCollectionReportId = null;

    private SelfMonitoringUtil() {
        // Fields are set in this order, so if the local host lookup throws, hostName, ipAddress
        // and serverStartTime keep their defaults (null, null, 0) and the error is only logged.
        try{
            this.isWindows                  = OpManagerUtil.getInstance().isWinServer();
            this.hostName                   = InetAddress.getLocalHost().getHostName();
            this.ipAddress                  = InetAddress.getLocalHost().getHostAddress();
            this.serverStartTime            = System.currentTimeMillis();
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }
    public static SelfMonitoringUtil getInstance(){
        // Null is checked once outside the lock and again inside it, so two threads racing here do
        // not both build an instance.
        if(singleton == null) {
            synchronized(SelfMonitoringUtil.class){
                singleton = (singleton == null)? new SelfMonitoringUtil(): singleton;
            }
        }
        return singleton;
    }    
    /**
     * Returns the name of the local host
     */
    public String getLocalHostName() {
        // Captured once in the constructor; null if the local host lookup failed there.
        return this.hostName;
    }
    
    public String getLocalHostAddress(){
        return this.ipAddress;
    }
    
    public boolean isWindowsMachine(){
        // Fixed at construction; it picks the Windows branches in getProcessorCount, getPgsqlPath
        // and getJavaPath.
        return this.isWindows;
    }
    
    /** Returns the default threshold properties
     */
    public Properties getDefaultThreshold(String monitorName) {
        try{
            // Only these five monitor names get default thresholds; any other name returns null,
            // and addSMPolledData then attaches no threshold to that poll. A null name throws here
            // and is caught below, so it also returns null.
            if(!monitorName.matches("JavaCpuUtilization|PgsqlCpuUtilization|SystemCpuUtilization|DiskSpaceMonitor|BCPLogFull")){
                return null;
            }
            Properties props = new Properties();
            // Shared defaults for all five monitors: threshold 90, rearm 80, type max, one
            // consecutive breach, severity 1. The branches below override some of these per
            // monitor.
            props.setProperty("THRESHOLDNAME",ThresholdSupport.getInstance().getThresholdName(1));
            props.setProperty("severity",String.valueOf(1));
            props.setProperty("category","SelfMonitoring");
            props.setProperty("sendClear","true");
            props.setProperty("thresholdType","max");
            props.setProperty("consecutiveTime","1");
            props.setProperty("thresholdValue","90");
            props.setProperty("rearmValue","80");
            props.setProperty("thresholdType","max");
            String clrMessage = null;
            String message = null;
            String productName = getProductName();
            // Each branch prefixes the product name to a localized template and fills its
            // placeholders with literal tokens such as $CURRENTVALUE rather than numbers, so the
            // stored message still carries those tokens.
            if(monitorName.equals("JavaCpuUtilization")){  
                // CPU monitors need two consecutive breaches instead of the default one.
                props.setProperty("consecutiveTime","2");
                message = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.processcpu.critical"),"$CURRENTVALUE","$THRESHOLDVALUE");
                clrMessage = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.processcpu.clear"),"$CURRENTVALUE");
            }else if(monitorName.equals("PgsqlCpuUtilization")){
                props.setProperty("consecutiveTime","2");
                message = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.databasecpu.critical"),"$CURRENTVALUE","$THRESHOLDVALUE");
                clrMessage = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.databasecpu.clear"),"$CURRENTVALUE");
            }else if(monitorName.equals("SystemCpuUtilization")){
                props.setProperty("consecutiveTime","2");
                message = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.systemcpu.critical"),"$CURRENTVALUE","$THRESHOLDVALUE");
                clrMessage = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.systemcpu.clear"),"$CURRENTVALUE");
            }else if(monitorName.equals("DiskSpaceMonitor")){
                message = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.diskspace.critical"),"$CURRENTVALUE","$THRESHOLDVALUE","$UNITS");
                clrMessage = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.diskspace.clear"),"$CURRENTVALUE","$UNITS");
                // Disk space gets its own threshold name and is checked as a minimum, with
                // threshold 5120 and rearm 5220. Its rearm value lies above the threshold, the
                // reverse of the max monitors.
                props.put("THRESHOLDNAME","DiskSpaceMonitor_Critical");
                props.put("thresholdValue","5120");
                props.put("rearmValue","5220");
                props.put("thresholdType","min");
            }else if(monitorName.equals("BCPLogFull")){
                props.setProperty("consecutiveTime","1");
                message = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.sqltxnlogs.critical"),"$CURRENTVALUE","$THRESHOLDVALUE");
                clrMessage = productName+" "+
                        MessageFormat.format(NmsUtil.GetString("webclient.sm.sqltxnlogs.clear"),"$CURRENTVALUE");
            }
            // Every name that passed the filter at the top sets both messages in its branch, so
            // neither value is null here.
            props.setProperty("message", message);
            props.setProperty("clrMessage", clrMessage);
            return props;
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
            return null;
        }
    }//end getDefaultThreshold    
    
    public String getProductName(){
        // Checks the edition flags in order and returns a fixed name for the first one set; when
        // none is set, it uses productName from the rebranding properties.
        return NmsUtil.isNCM?"NCM":NmsUtil.isNetFlow||NmsUtil.isNetFlowDE?"NetFlow Analyzer":NmsUtil.isFWA?"FireWall Analyzer":NmsUtil.isOpUtils?"OpUtils":RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
    }
    private PollAPI getPollAPI() {
        // Blocks until the poll API is registered and initialized, checking every 100 ms with no
        // timeout, so a caller during startup waits instead of getting null.
        PollAPI pollAPI = null;
        try{
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            // The reference is fetched again only while it is null; once obtained, the same object
            // is rechecked until isInitialized returns true.
            while ((pollAPI == null) || !(pollAPI.isInitialized())) {
                try{
                    Thread.sleep(100);
                    if (pollAPI == null) {
                        pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                    } 
                    // Logged on every 100 ms pass of the wait loop.
                    OpManagerLogger.DAIO_ERR.log("PollAPI : " + pollAPI, 3);
                }catch(Exception ex){
                    OpManagerLogger.DAIO_ERR.logException(ex, 3);
                }
            }//end while
            return pollAPI;
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        return pollAPI;
    }//end getPollAPI
    /**
     * Adds Self Monitoring Polled Data.
     */
    public void addSMPolledData(){
        OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil:: addSMPolledData",3);
        // Fifteen monitor names; each becomes one SM_POLL polled data entry on the local agent,
        // and every name matches exactly one of the period branches below.
        String[] pdNames = new String[]{"SystemCpuUtilization",
                                     "JavaCpuUtilization",
                                     "PgsqlCpuUtilization",
                                     "DiskSpaceMonitor",
                                     "SystemMemoryUtilization",
                                     "JavaMemoryUtilization",
                                     "PgsqlMemoryUtilization",
                                     "FreeJavaHeapSpace",
                                     "DBConnectionCount",
                                     "ThreadCount",
                                     "BCPLogFull",
                                     "EventLogReceived",
                                     "TrapReceived",
                                     "MssqlCpuUtilization",
                                     "MssqlMemoryUtilization"};
        // Waits here until the poll engine is ready, so this method blocks if called early in
        // startup.
        PollAPI pollAPI = getPollAPI();
        for(String monitorName:pdNames){
            // Each monitor has its own try block, so a failure is logged for that name and the
            // remaining monitors are still added.
            try{
                OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil::  adding "+monitorName,3);
                
                /*To Add SM Polled Data*/
                PolledData pd = new PolledData();
                pd.setAgent("localhost");
                pd.setDnsName(hostName);
                pd.setName(monitorName);
                pd.setPolicyName("SelfMonitoring");
                pd.setParentObj("localhost");
                // All entries share this same OID and are told apart only by name.
                StringBuilder sb = new StringBuilder("2.2.1");
                pd.setOid(sb.append(".16").toString());
                pd.setId(PollMgr.getNextPollId());
                // First poll is scheduled two minutes ahead: 120 × 1000 ms added to the current
                // time.
                pd.setTimeVal(System.currentTimeMillis()+(120*1000));
                pd.setProtocol("SM_POLL");
                pd.setActive(true);
                // Periods are in seconds: 3600 for disk and the count monitors, 300 for CPU, 900
                // for memory and heap, and 21600 for the BCP log check.
                if(monitorName.matches("DiskSpaceMonitor|DBConnectionCount|ThreadCount|EventLogReceived|TrapReceived")){
                    pd.setPeriod(60*60);//every hour
                }else if(monitorName.matches("SystemCpuUtilization|JavaCpuUtilization|PgsqlCpuUtilization|MssqlCpuUtilization")){
                    pd.setPeriod(5*60);//every 5mins
                }else if(monitorName.matches("JavaMemoryUtilization|SystemMemoryUtilization|PgsqlMemoryUtilization|FreeJavaHeapSpace|MssqlMemoryUtilization")){
                    pd.setPeriod(15*60);//every 15mins
                }else if(monitorName.matches("BCPLogFull")){
                    pd.setPeriod(6*60*60);//every 6hours
                    // Only the BCP log poll is marked with save false; every other entry keeps the
                    // PolledData default.
                    pd.setSave(false);
                }
                // These three are flagged as multiple polled data. For disk space the stored
                // series carry labels such as FREE_SPACE, which getQueriedData and
                // getPreviousSeverity rely on.
                if(monitorName.equals("DiskSpaceMonitor") || monitorName.equals("MssqlCpuUtilization") || monitorName.equals("MssqlMemoryUtilization"))
                {
                    pd.setIsMultiplePolledData(true);
                }
                
                // The poll is added before its threshold association, so a failure in the
                // threshold step below leaves the poll running without a threshold.
                pollAPI.addPoll(pd);
                // Only the five monitors accepted by getDefaultThreshold get a graph association;
                // for the rest the result is null and nothing more is done for them.
                Properties thresholdDetails = getDefaultThreshold(pd.getName());
                if(thresholdDetails != null){
                    Properties pollProp = new Properties();
                    pollProp.setProperty(GraphConstants.GRAPHNAME,pd.getName());
                    pollProp.setProperty(GraphConstants.OID,pd.getOid());
                    // Interval is passed in minutes: a 300 s CPU period gives "5", and the 3600 s
                    // disk period gives "60".
                    pollProp.setProperty(GraphConstants.TIMEINTERVAL,Integer.toString(pd.getPeriod()/60));
                    
                    // The consecutive breach count from the defaults becomes the failure
                    // threshold: 2 for the CPU monitors and 1 for disk space and the BCP log.
                    pollProp.setProperty("FAILURETHRESHOLD", thresholdDetails.get("consecutiveTime").toString());
                    
                    pollProp.setProperty(GraphConstants.GRAPHTYPENAME,"multiple");
                    pollProp.setProperty(GraphConstants.THRESHOLDENABLED,"true");
                    pollProp.setProperty(GraphConstants.THRESHOLDNAME,thresholdDetails.get("THRESHOLDNAME").toString());
                    Set<Properties> thresholdSet = new HashSet<Properties>();
                    thresholdSet.add(thresholdDetails);
                    pollProp.put("thresholdSet", thresholdSet);
                    Vector<Properties> v = new Vector<>();
                    v.add(pollProp);
                    // The association is edited for the device named localhost, the same name set
                    // as agent and parent on the polled data.
                    DataCollectionForDevice.getInstance().editAssociationsForDevice("localhost",v);//No I18N
                    // This success line is logged only for monitors that got a threshold; the
                    // others are added silently.
                    OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil::  added "+monitorName+" successfully",3);
                }//end if
            }catch(Exception ex){
                OpManagerLogger.DAIO_ERR.logException(ex, 3);
                OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil:: Failed to add "+monitorName,3);
            }
        }//end for each pdname
    }//end addSMPolledData
    public Integer getProcessorCount(){
        // Returns the cached value once it is set. On Windows the count comes from
        // ProcessMonitorUtil, with the local host name passed for both host arguments; every other
        // OS gets 1. If that lookup returns null, the field stays null and the lookup repeats on
        // the next call.
        if(processorCount != null){
            return processorCount;
        }
        if(isWindows){
            HRDetails hrd = new HRDetails();
            hrd.setAgentName(hostName);
            this.processorCount = ProcessMonitorUtil.getInstance().getProcessorCount(hostName,hostName,hrd);
        }else{
            this.processorCount = 1;
        }
        return processorCount;
    }//end getProcessorCount
    
    
    public int getColumnPosition(DefaultTableModel dtm, String variable) {
        // Case-insensitive search over the column names that returns the first matching index. For
        // example, columns [Name, VAL] with "val" give 1, and no match gives -1.
        int columnCount = dtm.getColumnCount();
        for (int i = 0; i <columnCount; i++) {
            String columnName = dtm.getColumnName(i);
            if (columnName.equalsIgnoreCase(variable)) {
                return i;
            }
        }
        return -1;
    }
    public String getPgsqlPath()throws Exception{
        char fs = File.separatorChar;
        // Path is rootDir, then pgsql/bin/postgres, with .exe added on Windows. rootDir is joined
        // without a separator, so it must already end with one. getCanonicalPath resolves dots and
        // links and can throw IOException.
        String pgsqlPath = PureUtils.rootDir+"pgsql"+fs+"bin"+fs+"postgres"+(isWindows?".exe":"");
        return new File(pgsqlPath).getCanonicalPath();
    }    
    public String getJavaPath() throws Exception{
        char fs = File.separatorChar;
        String relPath = PureUtils.rootDir+"jre"+fs+"bin"+fs+"java";
        // On Windows this returns java.exe under the running JVM's java.home; elsewhere it returns
        // the jre path under rootDir, which is not canonicalized.
        relPath = isWindows?System.getProperty("java.home")+fs+"bin"+fs+"java.exe":relPath;
        return relPath;
    }
    public String getOsType() {
        // Cached after the first call. Mac, Linux, FreeBSD and any os.name not matched below give
        // "Linux"; for example, "SunOS" gives "Solaris" and "HP-UX" gives "HP-UX". The Mac and
        // Cisco tests ignore case, while the Linux, FreeBSD and Solaris tests do not.
        if (this.osType != null) {
            return this.osType;
        }
        String osname = System.getProperty("os.name");
        this.osType = "Linux";
        if (osname.toLowerCase().startsWith("mac") || osname.startsWith("Linux") || osname.startsWith("FreeBSD")) {
            this.osType = "Linux";
        } else if (osname.startsWith("SunOS") || osname.startsWith("Solaris")) {
            this.osType = "Solaris";
        } else if (osname.toLowerCase().startsWith("cisco")) {
            this.osType = "CISCO";
        } else if (osname.equalsIgnoreCase("IBM AIX")) {
            this.osType = "IBM AIX";
        } else if (osname.equalsIgnoreCase("HP-UX")) {
            this.osType = "HP-UX";
        }
        return this.osType;
        
    }

    public Map<String, List> getSysPerfGraphData (String pdCrit,String instance,long startTime,long endTime, String apikey) {
        // Collects samples for the named polled data between startTime and endTime, then shapes
        // them with processTimeValMonitors. pdCrit is placed as-is inside an SQL IN list, so it
        // must already be a quoted, comma-separated list such as
        // 'SystemCpuUtilization','JavaCpuUtilization'. instance works the same way, or is an empty
        // string for no instance filter.
        Map<String, List> toRet = new LinkedHashMap<>();

        // Candidate tables for the time range come from DynamicTableHandler; an empty list returns
        // the empty map at once.
        List<String> tableList = DynamicTableHandler.getInstance().getMoreGranularTables(startTime, endTime,false,true);
        OpManagerLogger.printLog(4, "tableList:::::::::::"+ tableList);
        if(tableList.isEmpty() || tableList.size() == 0){
            return toRet;
        }

        //Logic for discovery of STATSDATA table name based on date
        String startDayStr = getDateString(startTime);
        String endDayStr   = getDateString(endTime);
        // The "PollAPI" entry means raw per-day tables are needed: it is removed and replaced by
        // STATSDATA tables named from the dates.
        if(tableList.contains("PollAPI")){
            tableList.remove("PollAPI");
        
            // Month and day are not zero-padded and dashes become underscores, so names read
            // STATSDATA<M>_<D>_<YYYY>.
            String tableName ="STATSDATA"+startDayStr;
            tableName = tableName.replace('-','_');
            
            String tableSuffix = "_"+NmsUtil.getProbeKey();
            // The same probe-key suffix is added at each of the three places a STATSDATA name is
            // built.
            if(NmsUtil.getServerRole() == 2)//add probe key as table suffix
            {
                tableName += tableSuffix;
            }
            // Same day: the list is replaced, so any other candidate tables are dropped and only
            // this day's table is queried.
            if(startDayStr.equals(endDayStr)){
                //Start time and end time fall on the same day, so add table for that date
                tableList = new ArrayList<String>();
                tableList.add(tableName);
            }else{
                // Multi-day trace: with start at 10:00 on day D and end at 08:00 on day D+2, tmp
                // starts 1 ms after midnight of D+1. That day is added because tmp plus one day is
                // still before the end. The loop then stops, and the final step adds D+2, giving
                // tables D, D+1 and D+2. In this branch, other candidate tables remain in the
                // list.
                long oneDay  = 24*60*60*1000;
                long beginTimeStartDay   = getBeginTimeofDay(startTime);
                long endTimeStartDay     = beginTimeStartDay+oneDay;
                long tmp                 = endTimeStartDay;
                tableList.add(tableName);// 1 Table to add for first day
                // The extra millisecond keeps tmp just past midnight, so each date lookup lands
                // inside the intended day.
                tmp++;
                while( (tmp+oneDay)<endTime ){
                    tableName  = "STATSDATA"+getDateString(tmp);
                    tableName = tableName.replace('-','_');
                    if(NmsUtil.getServerRole() == 2)//add probe key as table suffix
                    {
                        tableName += tableSuffix;
                    }
                    tableList.add(tableName);
                    tmp += (oneDay);
                }
                //add Table for last day and we are done
                tableName  = "STATSDATA"+getDateString(tmp);
                tableName = tableName.replace('-','_');

                if(NmsUtil.getServerRole() == 2)//add probe key as table suffix
                {
                    tableName += tableSuffix;
                }
                tableList.add(tableName);
            }
        }

        //Got the List of tables to query        
        Iterator itr  = tableList.iterator();
        // Keyed by table name in query order; it holds one row list for each table whose query
        // returned a result set.
        LinkedHashMap resultMap   = new LinkedHashMap();
        while(itr.hasNext()){
            String tablename = (String) itr.next();
            try{
                getQueriedData(tablename,pdCrit,instance,startTime,endTime,resultMap);
            }catch(SQLException ex){
                OpManagerLogger.DAIO_ERR.logException(ex, 3);
            }catch(Exception ex){
                OpManagerLogger.DAIO_ERR.logException(ex, 3);
            }
        }//while itr end here
        
        // Merging and shaping of the per-table lists is left to APIDBUtil.
        toRet = APIDBUtil.getInstance().processTimeValMonitors(resultMap);
        return toRet;
    }
    
    private String getDateString(long time){
        // Uses the server's default time zone and a 1-based month without padding, giving M-D-YYYY
        // as in the table names above.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        String tmp = (cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.YEAR);
        return tmp;
    }    
    
    /**Get begining time of given day in milliseconds based on the server timezone**/
    private long getBeginTimeofDay(long time){
        // Formats the day as a string and then parses it back, so the result is the start of that
        // day in the server time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        String dater = (cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.YEAR);
        return getBeginTime(dater);
    }    
    
    private long getBeginTime(String dater ){
       // Parses M-D-YYYY into epoch milliseconds for that day's start. It returns 0 when the
       // string does not split into exactly three dash-separated parts or a part is not a number.
       long tim1   = 0;
       StringTokenizer tok = new StringTokenizer(dater,"-");
       if(tok.countTokens() != 3 )
       {
          OpManagerLogger.printLog(4,NmsUtil.GetString(" Cannot get StatsData invalid date format ") + dater + NmsUtil.GetString(" .Valid format is MM-DD-YYYY "));
          return 0;
       }  
       try{
           // The month is shifted back to 0-based, as Calendar expects.
           int mon = Integer.parseInt(tok.nextToken()) -1;
           int dat = Integer.parseInt(tok.nextToken());
           int year = Integer.parseInt(tok.nextToken());
           Calendar cal = Calendar.getInstance();
           cal.set(year,mon , dat, 0, 0, 0);

           tim1 = cal.getTime().getTime() ;
       }catch(Exception e){
            OpManagerLogger.printLog(4,NmsUtil.GetString(" Cannot get StatsData invalid date format ") + dater + NmsUtil.GetString(" .Valid format is MM-DD-YYYY "));
            return 0;
       }
       return tim1;
    }
    
    private void getQueriedData(String tableName,String pdNames,String instance,long startTime,long endTime,LinkedHashMap dataMap) throws Exception{
        // Runs one query against a single table and stores the rows, ordered by TTIME, in dataMap
        // under that table's name. Each row becomes a three-item list of value, time and series
        // label. SQL and other errors are logged and not thrown, despite the throws clause.
        ResultSet rs=null;
        
        /* get data sorted by timestamp order and push into this list.
         * Each element in this list is a list of:
         * index 0: value
         * index 1: timestamp
         * index 2: series name
         */
        String instanceCrit = "";
        // Without an instance filter, series are labeled by polled data name; with one, they are
        // labeled by the stored instance value, such as TOTAL_SPACE.
        String seriesName = "pd.NAME";        
        if(!"".equals(instance)) {
            // instance is inserted as-is inside the IN list, so it must already be quoted and
            // comma-separated.
            instanceCrit = " and sd.INSTANCE in ("+instance+")";
            seriesName = "sd.INSTANCE";
        }
        List list = new ArrayList();
        List innerList = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The time window is half-open: TTIME >= startTime and TTIME < endTime.
            sb.append("select ").append(seriesName).append(",sd.TTIME,sd.VAL from PolledData pd inner join ")
                    .append(tableName).append(" sd on pd.ID=sd.POLLID where sd.TTIME >= ").append(startTime)
                    .append(" and sd.TTIME < ").append(endTime).append(instanceCrit)
                    .append(" and pd.name in (").append(pdNames).append(") order by TTIME");
            String qry = sb.toString();
            OpManagerLogger.DAIO_ERR.log("SystemPerformanceWidgets:: getUtilizationDetails : query to execute : "+qry, 3);
            try {
                // A failed query is logged and leaves rs null, so the method returns without
                // adding any entry for this table.
                rs = APIDBUtil.getInstance().getResultSet(qry);
            } catch (SQLException ex) {
                OpManagerLogger.DAIO_ERR.logException(ex, 4);
            }
            if (rs == null) {
                return;
            }
            while (rs.next()) {
                innerList = new LinkedList();
                // A null label makes the equals check below throw; the outer catch logs it, and
                // this table's list is not stored.
                String label = rs.getString(1);
                long ttime = rs.getLong(2);
                // Disk size series are divided by 1024 and rounded to two decimals: 1536 gives
                // 1.5, and 1000 gives 0.9765625, then 97.65625 rounded to 98, then 0.98. Every
                // other series keeps its raw long value.
                if(label.equals("TOTAL_SPACE") || label.equals("FREE_SPACE") || label.equals("FOLDER_SIZE")) {
                    Long size = rs.getLong(3);
                    Double val = size.doubleValue() / 1024;
                    innerList.add((double) Math.round(val*100)/100); 
                } else 
                    innerList.add(rs.getLong(3));
                innerList.add(ttime);
                // The raw label is replaced by its display name before the row is stored.
                innerList.add(getlabelSeriesNameMap(label));
                list.add(innerList);
            }
            // Stored only after every row is read; a later call for the same table name replaces
            // this list.
            dataMap.put(tableName, list);
        } catch (SQLException ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }finally{
            // The result set is closed on every path, and any failure while closing is ignored.
            if(rs != null){
                try{
                    rs.close();
                }catch(Exception ex){}
            }
        }
    }
    
    private String getlabelSeriesNameMap(String label) {
        // CPU and memory series for the same process share one display name (System, Java or
        // PgSQL), so they plot as the same series name. Disk and count labels use localized
        // strings, and any other label, such as MssqlCpuUtilization or an instance value, is
        // returned unchanged.
        String sName = label;
        switch(label) {
            case "SystemCpuUtilization" :
            case "SystemMemoryUtilization" : 
                sName = "System";
                break;
            case "JavaCpuUtilization" : 
            case "JavaMemoryUtilization" :
                sName = "Java";
                break;
            case "PgsqlCpuUtilization" :
            case "PgsqlMemoryUtilization" :
                sName = "PgSQL";
                break;  
            case "TOTAL_SPACE" : 
                sName = NmsUtil.GetString("webclient.selfMonitoring.totaldiskspace");
                break;
            case "FREE_SPACE" : 
                sName = NmsUtil.GetString("webclient.selfMonitoring.freediskspace");
                break;
            case "FOLDER_SIZE" : 
                sName = NmsUtil.GetString("webclient.selfMonitoring.productfoldersize");
                break;
            case "ThreadCount" : 
                sName = NmsUtil.GetString("widget.name.threadCount");
                break;
            case "DBConnectionCount" : 
                sName = NmsUtil.GetString("widget.name.dbConnectionCount");
                break;    
        }
            
        
        return sName;
            
    }
    
    public DataObject updateConfigurationDetails(Map<String, Map<Object, Object>> notifDetails) throws DataAccessException {
        // For each SMConfiguration row whose MONITORNAME is a key in notifDetails, this copies the
        // enabled, notification and email flags and rewrites alertInterval in its params. It then
        // saves every change in one DataAccess.update call. Rows without a map entry are left
        // untouched.
        DataObject dataObj = getSMConfigurationDO();
        Iterator<Row> ite = dataObj.getRows("SMConfiguration");                     //NO I18N
        while (ite.hasNext()) {
            Row row = ite.next();
            String name = row.get("MONITORNAME").toString();
            Map pollDetails = notifDetails.get(name);
            if (pollDetails == null) {
                continue;
            }
            
            // Map values are written to the columns unchanged, so they must already have the
            // column types, such as Boolean for these flags.
            row.set("ENABLED", pollDetails.get("isMonitorEnabled"));                      //NO I18N
            row.set("SHOWNOTIFICATION", pollDetails.get("showNotification"));            //NO I18N
            row.set("SENDEMAIL", pollDetails.get("sendEmail"));                          //NO I18N
            
            Iterator<Row> ite1 = dataObj.getRows("SMConfigurationParams",row);   //NO I18N
            while (ite1.hasNext()) {
                Row configParamRow = ite1.next();
                String paramName = configParamRow.get("PARAMNAME").toString();     //NO I18N
                if (paramName.equalsIgnoreCase("alertInterval")) {               //NO I18N
                    // alertInterval must be an Integer in minutes and is stored as milliseconds in
                    // text: 5 becomes "300000". If the key is missing, the cast result is null and
                    // intValue throws before anything is saved.
                    Long alertInterval = new Long(((Integer) pollDetails.get("alertInterval")).intValue());
                    alertInterval = alertInterval * 60 * 1000;
                    configParamRow.set("PARAMVALUE", Long.toString(alertInterval));      //NO I18N
                }
                // Every param row of the monitor is marked updated, not just the alertInterval
                // row.
                dataObj.updateRow(configParamRow);
            }
            
            dataObj.updateRow(row);
        }
        
        DataAccess.update(dataObj);
        return dataObj;
    }
    
    private DataObject getSMConfigurationDO() throws DataAccessException {
        // A left join keeps monitors that have no params rows.
        SelectQuery sq = new SelectQueryImpl(new Table("SMConfiguration"));                                     //NO I18N
        sq.addSelectColumn(new Column("SMConfiguration", "*"));                                                 //NO I18N
        sq.addSelectColumn(new Column("SMConfigurationParams", "*"));                                           //NO I18N
        sq.addJoin(new Join("SMConfiguration", "SMConfigurationParams", new String[]{"ID"}, new String[]{"SMCONFIGURATION_ID"}, Join.LEFT_JOIN));  //NO I18N
        return DataAccess.get(sq);
    }
    
    public Map<String, SMConfiguration> getConfigurationDetails() throws DataAccessException {
        // Reads the same DataObject as updateConfigurationDetails and builds one SMConfiguration
        // per monitor, keyed by name. alertInterval is set from the stored millisecond text
        // without converting back to minutes, and every other param is ignored.
        DataObject dataObj = getSMConfigurationDO();
        Map<String, SMConfiguration> notifDetailsMap = new HashMap<String, SMConfiguration>();
        Iterator<Row> ite = dataObj.getRows("SMConfiguration");  //NO I18N
        while (ite.hasNext()) {
            Row row = ite.next();
            String monitorName = (String)row.get("MONITORNAME");       //NO I18N
            SMConfiguration smDetails = new SMConfiguration((Long)row.get("ID"), monitorName); //NO I18N
            smDetails.setEnabled((Boolean) row.get("ENABLED"));                 //NO I18N
            smDetails.setShowNotification((Boolean) row.get("SHOWNOTIFICATION"));  //NO I18N
            smDetails.setSendEmail((Boolean) row.get("SENDEMAIL"));             //NO I18N
            Iterator<Row> ite1 = dataObj.getRows("SMConfigurationParams",row);  //NO I18N
            while (ite1.hasNext()) {
                Row configParamRow = ite1.next();
                String paramName = configParamRow.get("PARAMNAME").toString();   //NO I18N
                String paramValue = configParamRow.get("PARAMVALUE").toString(); //NO I18N
                if (paramName.equalsIgnoreCase("alertInterval")) {               //NO I18N
                    // A value that is not a number throws NumberFormatException out of this
                    // method.
                    Long alertInterval = Long.parseLong(paramValue);
                    smDetails.setAlertInterval(alertInterval);
                }
            }
            // If two rows share a monitor name, the later row replaces the earlier one in the map.
            notifDetailsMap.put(monitorName, smDetails);
        }
        return notifDetailsMap;
    }
    public long getServerStartTime(){
        return this.serverStartTime;
    }
    public void pushInstantNotification(SMConfiguration smConfiguration) {
        // Wraps the monitor's instant message in JSON and passes it, with its display options, to
        // the instant alert store keyed by monitor name. Any failure is logged and the
        // notification is skipped.
        try {
            Properties dataProps = new Properties();
            dataProps.put("showInstantNotification", smConfiguration.getInstantNotificationMessage());
            JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);

            // A Properties object is used as a plain Map, so non-string values such as Boolean can
            // be put in it.
            Map notifProps = new Properties();
            notifProps.put("data", jsonObj.toString());            //No I18N
            notifProps.put("showAdminOnly", smConfiguration.isAdminOnly());    //No I18N
            // DataArchiving, and any name containing BCP or VW, get a one-time notification; every
            // other monitor repeats at its notify interval.
            if (smConfiguration.getMonitorName().equals("DataArchiving")
                    || smConfiguration.getMonitorName().contains("BCP")
                    || smConfiguration.getMonitorName().contains("VW")) {
                notifProps.put("oneTimeNotification", true); //NO I18N
            } else {
                notifProps.put("notifyInterval", smConfiguration.getNotifyInterval());    //No I18N
            }
            OpManagerInfoFetcher.getInstance().addInstantAlert(smConfiguration.getMonitorName(), notifProps);
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    public int getPreviousSeverity(String monitorName) {
        // Finds the SM_POLL polled data by name. Disk space reads its severity from the Alert
        // table for entity "<pollId>_FREE_SPACE", so poll id 42 gives "42_FREE_SPACE". Other
        // monitors return the stored previous severity of the first match. No match or any
        // exception returns clear.
        try {
            // Unlike getPollAPI, this does not wait; if the poll API is not yet available the call
            // fails and clear is returned.
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("protocol", "SM_POLL");        //No I18N
            match.setProperty("name", monitorName);
            Vector<PolledData> pdVector = pollAPI.getObjects("PolledData", match);
            if (!pdVector.isEmpty()) {
                if (monitorName.equals("DiskSpaceMonitor")) {
                    PolledData pd = pdVector.get(0);
                    String entity = pd.getId() + "_FREE_SPACE";
                    return getPreviousSeverityFromAlert(entity);
                }
                return pdVector.get(0).getPreviousSeverity();
            }
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        return SeverityInfo.getInstance().getClear();
    }

    public void checkAndGenerateEvent(SMConfiguration smConfiguration, Float value) {

        String category = NmsUtil.GetString("webclient.settings.selfmonitoring");  //No I18N
        String entity = "SM_" + smConfiguration.getMonitorName();                                                 //No I18N
        String source = "localhost";                                                                             //No I18N
        String displayName = "System";                                                                           //No I18N
        String eventType = "SelfMonitoring Alarm";                                                               //No I18N
        String message = null;
        Integer previousSeverity = smConfiguration.getSeverity();
        // value is a Float, so a null value throws when it is unboxed for the comparison.
        if (value < 10 && previousSeverity != critical) {
            message = NmsUtil.GetString("webclient.sm.alert.dcfailedcritical");
            // Both events share the entity SM_<monitor> and differ only in the alarm code prefix.
            String alarmCode = "SM_THRESHOLD_DOWN_" + smConfiguration.getMonitorName();                          //No I18N
            OpManagerServerUtil.generateEvent(source, critical, entity, category, message, alarmCode, displayName, eventType);
        } else if (value > 50 && previousSeverity != clear) {
            message = NmsUtil.GetString("webclient.sm.alert.dcfailedclear");
            String alarmCode = "SM_THRESHOLD_CLEAR_" + smConfiguration.getMonitorName();                        //No I18N
            OpManagerServerUtil.generateEvent(source, clear, entity, category, message, alarmCode, displayName, eventType);
        }
    }

    private int getPreviousSeverityFromAlert(String entity){
        // Returns SEVERITY from the first Alert row with this entity; no row or any error gives
        // clear.
        ResultSet rs = null;
        try {
            String qry = "SELECT SEVERITY FROM Alert a where ENTITY='" + entity + "'";//No I18N
                    rs = NmsUtil.relapi.query(qry);
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {  
            // Runs on every path, including the early return from inside the try block.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }        
        return SeverityInfo.getInstance().getClear();
    } 
    
    
    public Vector executeCmd(String cmd) {
        // Runs cmd through /bin/bash -c, removes one leading CRLF and a first line when the output
        // mentions Permission denied, and returns the remaining lines. Returns null if anything
        // throws, including a null output.
        Vector vec = null;
        try {
            String[] command = {"/bin/bash", "-c", cmd};//NOOSWRAP
            Properties output = OpmCommonUtil.getInstance().executeCommand(command);
            String cmdOutput = output.getProperty("output");//No I18N
            OpManagerLogger.DAIO_ERR.log("Process Command Execution :: Command : " + cmd + " \nOutput : " + cmdOutput, 4);//No I18N
            cmdOutput = removeNewLine(cmdOutput);
            cmdOutput = removePermissionDeniedErrors(cmdOutput);
            vec = convertToVector(cmdOutput);
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        return vec;
    }

    private String removeNewLine(String str) {
        // Removes only one leading CRLF pair; a lone LF or a second CRLF stays.
        if (str.startsWith("\r\n")) {
            str = str.substring(2);
        }
        return str;
    }

    /*
     * Used to remove "Permission Denied" errors in command output. 
     */
    private String removePermissionDeniedErrors(String str) {
        // Only text up to and including the first newline is removed, and only when the output has
        // both the phrase and a newline: "Permission denied: /x\nresult" becomes "result".
        if (str.indexOf("Permission denied") != -1 && str.indexOf("\n") != -1) {
            str = str.substring(str.indexOf("\n") + 1);
        }
        return str;
    }

    private Vector convertToVector(String str) {
        // StringTokenizer merges consecutive newlines, so blank lines never reach the vector.
        StringTokenizer st = new StringTokenizer(str, "\n");
        Vector outputVector = new Vector();
        while (st.hasMoreTokens()) {
            String lineFromOutput = st.nextToken();
            // Removes a trailing carriage return (char 13), so CRLF output gives the same lines as
            // LF output.
            if (lineFromOutput.charAt(lineFromOutput.length() - 1) == 13) {
                lineFromOutput = lineFromOutput.substring(0, (lineFromOutput.length() - 1));
            }
            outputVector.add(lineFromOutput);
        }
        return outputVector;
    }
    
    public void generateArchiveFailureEvent(String errorMsg, String module){
        // Does nothing when the DataArchiving monitor is disabled. Otherwise it caches the raw
        // error message and raises a critical event with entity SM_DataArchiving_<module>. A null
        // configuration makes isEnabled throw, and that is only logged.
        try{
            SMConfiguration smConfiguration = SystemPerformanceDetails.getInstance().getConfiguration("DataArchiving");
            if(!smConfiguration.isEnabled()){
                return;
            }
            Map data = new HashMap();
            data.put("errorMsg", errorMsg);
            SystemPerformanceDetails.getInstance().updateValuesInCache("DataArchiving", data, System.currentTimeMillis());
            OpManagerServerUtil.generateEvent("localhost", critical, "SM_DataArchiving_" + module, "SelfMonitoring", errorMsg, "SM_THRESHOLD_DOWN_DataArchiving_" + module, "System","SelfMonitoring Alarm");
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }
        /**
     * Used for Generating Event for Archive.
     */
    public void generateArchiveFailureEvent(String excMessage, String module,String query) {
        // No target table is passed, so the module name is used as the table name.
        generateArchiveFailureEvent(excMessage, module, query, null);
    }
    
    /**
     * Used for Generating Event for Archive.
     */
    public void generateArchiveFailureEvent(String errorMsg, String module,String query,String targetTable) {
        try{
            // Same flow as the two-argument version, except that the message is shortened and the
            // table name is cached too.
            SMConfiguration smConfiguration = SystemPerformanceDetails.getInstance().getConfiguration("DataArchiving");
            if(!smConfiguration.isEnabled()){
                return;
            }
            int index;
            // Known error texts are checked in order and replaced by short fixed messages.
            // Otherwise everything from "Statement being executed was" onward is cut: "Insert
            // failed. Statement being executed was ..." becomes "Insert failed.". A null errorMsg
            // throws, is logged, and raises no event.
            if(errorMsg.contains("does not exist")){
                errorMsg = "Table does not exists";
            }else if(errorMsg.contains("Data truncation")){
                errorMsg = "Data truncation error occurred";
            }else if(errorMsg.contains("duplicate key")){
                errorMsg = "Duplicate key error occurred.";
            }else if((index = errorMsg.indexOf("Statement being executed was")) != -1){
                errorMsg = errorMsg.substring(0, index).trim();
            }
            // A null or blank target table falls back to the module name.
            if(targetTable == null || targetTable.trim().equals("")){
                targetTable = module;
            }
            Map<String,String> data = new HashMap<String,String>();
            data.put("tableName",targetTable);
            data.put("errorMsg", errorMsg); // No I18N
            SystemPerformanceDetails.getInstance().updateValuesInCache("DataArchiving", data, System.currentTimeMillis());//No I18N
            // For example, target "Alert" with a duplicate key error gives "Alert table archiving
            // failed - Duplicate key error occurred.".
            String errMsg = targetTable+ " table archiving failed - "+errorMsg;//No I18N
            OpManagerServerUtil.generateEvent("localhost", critical, "SM_DataArchiving_" + module, "SelfMonitoring", errMsg, "SM_THRESHOLD_DOWN_DataArchiving_" + module, "System","SelfMonitoring Alarm");
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }
    
    public Long getDataCollectionReportId(){
        // The ID is cached only when a row is found. No matching row or a failed query returns 0
        // and leaves the cache empty, so the next call queries again.
        if(this.dataCollectionReportId != null){
            return this.dataCollectionReportId;
        }
        ResultSet rs = null;
        try{
            rs = NmsUtil.relapi.query("select ID from ReportDefinition where NAME = 'widget.name.dataCollectionLog'");//No I18N
            if(rs.next()){
                this.dataCollectionReportId = rs.getLong(1);
                return this.dataCollectionReportId;
            }
            return 0L;
        }catch(Exception e){
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception ee){
                OpManagerLogger.DAIO_ERR.logException(ee, 3);
            }
        }
        return 0L;
    }
    
    /* 
     * Checks and Returns message for BCP Related Issues
     */
    public String checkBcp() {
        // Checks run in order and stop at the first failure, so the later checks, which start bcp
        // or open a database connection, run only if the earlier ones pass. Null means every check
        // passed. The nfa message keys are used when isNetFlow or isOPMPLUS is set, except for
        // login failure, which has a single key.
        if (!isBcpPresent()) {
            return !NmsUtil.isNetFlow && !NmsUtil.isOPMPLUS ? NmsUtil.GetString("webclient.bcp.notification.bcpfilenotpresent") : NmsUtil.GetString("webclient.nfa.bcp.notification.bcpfilenotpresent");
        } else if (!checkBcpPassword()) {
            return !NmsUtil.isNetFlow && !NmsUtil.isOPMPLUS ? NmsUtil.GetString("webclient.bcp.notification.passwordhasspecialcharacter") : NmsUtil.GetString("webclient.nfa.bcp.notification.passwordhasspecialcharacter");
        } else if (!checkBcpRun()) {
            return !NmsUtil.isNetFlow && !NmsUtil.isOPMPLUS ? NmsUtil.GetString("webclient.bcp.notification.bcpnotrunning") : NmsUtil.GetString("webclient.nfa.bcp.notification.bcpnotrunning");
        } else if (!checkBCPTestCmd()) {
            return NmsUtil.GetString("webclient.bcp.notification.bcploginfailure");
        } else if (!checkVersionMismatch()) {
            return !NmsUtil.isNetFlow && !NmsUtil.isOPMPLUS ? NmsUtil.GetString("webclient.bcp.notification.versionmismatch") : NmsUtil.GetString("webclient.nfa.bcp.notification.versionmismatch");
        } else {
            return null;
        }
    }
    
    /**
     * Returns true if bcp.exe and bcp.rll files are present in server/bin directory
     */
    private boolean isBcpPresent() {
        // Both bcp.exe and bcp.rll must exist under server.home/bin.
        String bcpDir = System.getProperty("server.home") + File.separator + "bin" + File.separator;
        return new File(bcpDir + "bcp.exe").exists() && new File(bcpDir + "bcp.rll").exists();
    }
    
    /**
     * Returns false, if bcp password contains ";". Otherwise return true
     */
    private boolean checkBcpPassword() {
        String password = NFADBDetails.dbPassword;
        // A null or empty password passes; otherwise the password fails only if it contains a
        // semicolon.
        return (password != null && password.length() != 0) ? !password.contains(";") : true;
    }
    
    /**
     * Runs "bcp -?" and returns false if it fails or gives no output within 30 seconds.
     */
    private boolean checkBcpRun() {
        boolean isBcpRun = true;
        String fileName = FileConstants.BCP_EXE;
        BufferedReader in = null;
        Process p = null;
        try {
            ArrayList<String> cmds = new ArrayList<String>();
            cmds.add(fileName);
            cmds.add("-?");//NO I18N
            ProcessBuilder pb = new ProcessBuilder(cmds);
            p = pb.start();
            OpManagerLogger.printLog(4, "BCP Command Executed :: \"" + fileName + "\" -?");
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Checks once per second whether bcp has written anything to stdout. After 30 sleeps,
            // about 30 seconds, it gives up and reports failure. Only readiness is checked, not
            // the content. The process is destroyed in the finally block either way.
            int i = 0;
            while (true) {
                if (in.ready()) {
                    break;
                }
                if (i == 30) {
                    isBcpRun = false;
                    break;
                }
                Thread.sleep(1000);
                i++;
            }
        } catch (Exception ex) {
            isBcpRun = false;
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception ex) {
                OpManagerLogger.DAIO_ERR.logException(ex, 3);
            }
        }
        return isBcpRun;
    }
    
    /**
     * Runs the test BCP command and returns false if its output contains a
     * login or connection error code (18456, 4060 or -2146893048).
     */
    private boolean checkBCPTestCmd() {
        Map<String, String> bcpOutput = new HashMap();
        // The empty map built above is replaced by the returned one; the result depends only on
        // the text under CmdOutput.
        bcpOutput = DBDumpUtil.getInstance().executeTestBCPCmd();
        String cmdOutput = bcpOutput.get("CmdOutput");
        return !(cmdOutput.contains("18456") || cmdOutput.contains("4060") || cmdOutput.contains("-2146893048"));
    }

    /**
     *  If there is MAJOR _VERSION mismatch between BCP.exe and Installed sqlserver, Return false. Otherwise, return true
     */
    private boolean checkVersionMismatch() {
        // Compares only the major versions. If either is unknown (null), the check passes.
        String mssqlVersion = getMssqlVersion();
        String bcpVersion = getBCPVersion();
        OpManagerLogger.printLog(2, "MSSQL Major Version ::::" + mssqlVersion + " and BCP Major Version ::::" + bcpVersion);
        return (mssqlVersion != null && bcpVersion != null) ? mssqlVersion.equals(bcpVersion) : true;
    }
    
    
    /**
     * Returns BCP.exe version in Major_Version format.
     */
    private String getBCPVersion() {
        Process p = null;
        String bcpOut = null;
        BufferedReader in = null;
        try {
            ArrayList<String> cmds = new ArrayList<String>();
            cmds.add(FileConstants.BCP_EXE);
            cmds.add("-v");//NO I18N
            ProcessBuilder pb = new ProcessBuilder(cmds);
            p = pb.start();
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            // Keeps the text after the first colon of the last line that contains "Version". The
            // major part is what comes before the first dot, so "15.0.2000.5" gives "15".
            while ((line = in.readLine()) != null) {
                if (line.contains("Version")) {
                    line = line.substring((line.indexOf(":") + 1));
                    bcpOut = line.trim();
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception ee) {
                OpManagerLogger.DAIO_ERR.logException(ee, 3);
            }
        }
        return (bcpOut != null) ? bcpOut.split("\\.")[0] : bcpOut;
    }

    /**
     * Returns MSSQL version in Major_Version format.
     */
    private String getMssqlVersion() {
        Connection con = null;
        Statement stmt = null;
        String mssqlVersionStr = null;
        ResultSet rs = null;
        try {
            // Queries only when the dbType system property is MSSQL; any other type returns null,
            // so the version check passes. A missing property throws, is logged, and also returns
            // null.
            String dbType = System.getProperty("dbType");
            if (dbType.equalsIgnoreCase("MSSQL")) {
                RelationalAPI rapi = RelationalAPI.getInstance();
                con = rapi.getConnection();
                stmt = con.createStatement();
                // The product version comes back as dotted text; the return line keeps its part
                // before the first dot, so "15.0.2000.5" gives "15".
                rs = stmt.executeQuery("SELECT SERVERPROPERTY('productversion') as 'Version'");//NOOSWRAP //NO I18N
                if (rs.next()) {
                    mssqlVersionStr = rs.getString("Version");//NO I18N
                    mssqlVersionStr = mssqlVersionStr.trim();
                }

            }
        } catch (Exception e) {
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                // The result set, statement and connection are closed in that order, and the
                // connection is closed here rather than kept.
                if (con != null) {
                    con.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.DAIO_ERR.logException(ee, 3);
            }
        }
        return (mssqlVersionStr != null) ? mssqlVersionStr.split("\\.")[0] : mssqlVersionStr;
    }
}//end SelfMonitoringUtil Class
