/*
 * Archives statistics summaries by running configured SQL templates that copy data from a source
 * table into hourly or daily summary tables, then auditing each run and notifying listeners of the
 * archived time range. doArchive handles the regular scheduled run: it derives the window from the
 * current time and hands each query to executeArchiveQuery. startUpArchive and reRunArchive
 * instead walk a past span one hour or one day at a time through runArchiveForPeriod. That method
 * resolves the physical tables for each window and calls executeArchiveQueryForPeriod, which skips
 * windows already archived or without source data. reRunArchiveSender only repeats the
 * notifications for a span, without running any query, and every query run happens while the
 * back-end connection is locked for the current thread.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.historic.DumpHistoricData;
import com.adventnet.me.opmanager.server.dataarchiver.historic.HistoricDataConstants;
import com.adventnet.me.opmanager.server.dataarchiver.historic.HistoricDataParams;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.server.util.StatsdataSumDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.NotifyMonitorEvents;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Holds no fields, so all state lives in locals and in the RunArchiveHandler, OpManagerUtil and
 * other singletons it calls; notifyArchiveEvent and notifyArchiveEventWithLock are inherited,
 * since this class does not declare them.
 */
public class StatsumDataArchiveImpl extends NotifyMonitorEvents implements DataArchiveIfc{
    public StatsumDataArchiveImpl() {
    }
    /**
     * Runs one archive pass for each entry of xmlProps, each carrying QUERY, TARGET_TABLE_NAME,
     * SOURCE_TABLE_NAME and DURATION in milliseconds. The window ends at the current time cut to
     * the hour for the hourly target or to midnight for the daily target, and starts DURATION
     * earlier. Returns true on every path, including after an exception that stops the remaining
     * entries, so the result does not tell success from failure.
     */
    public boolean doArchive(Properties[] xmlProps) {
        try{
        	OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: Started");
            Properties queryProps =null;
            // Created once before the loop, so each entry's truncation acts on the same Calendar
            // instance.
            Calendar cal = Calendar.getInstance();
            int i=0;
            for(; i<xmlProps.length ; i++){
                queryProps = xmlProps[i];
                String query = queryProps.getProperty("QUERY");
                String targetTable = queryProps.getProperty("TARGET_TABLE_NAME");
                String sourceTableName = queryProps.getProperty("SOURCE_TABLE_NAME");
                // A missing or non-numeric DURATION throws NumberFormatException, which ends the
                // whole pass in the catch below.
                long duration = Long.parseLong(queryProps.getProperty("DURATION"));

                // Both names must pass the table check before any time or table work happens;
                // otherwise the entry only logs and raises a failure event, and the loop moves on.
                if((OpManagerUtil.getInstance().isValidTargetTable("StatsumDataArchiveImpl", targetTable)) && (OpManagerUtil.getInstance().isValidSourceTable("StatsumDataArchiveImpl", sourceTableName))){

                    // Cutting to the start of the hour makes the window end on an hour boundary: a
                    // run at 15:20 with DURATION 3600000 archives 14:00 to 15:00.
                    if("StatsdataSumHourly".equals(targetTable)){
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                    }
                    else if("StatsdataSumDaily".equals(targetTable)){
                        // Calendar.HOUR_OF_DAY is the 24-hour field, so this sets the cut-off to
                        // midnight of the current day. A run at 15:20 gives 00:00.
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                    }


                    // For a target other than the two names above, no rounding is applied here
                    // before the end time is read.
                    long endTime = cal.getTimeInMillis();

                    // Lookup names from the properties are mapped to the physical table currently
                    // in use, and that physical name is what the query placeholders receive.
                    String sourceTable = StatsdataSumDBUtil.getInstance().getCurrentTable(sourceTableName);

                    String destinationTable = StatsdataSumDBUtil.getInstance().getCurrentTable(targetTable);                    
                    // Daily example: an end at midnight with DURATION 86400000 gives a window
                    // starting at the previous midnight.
                    long startTime = endTime-duration;
                    // Times are passed as decimal strings because they are spliced into the SQL
                    // text and into the notification criteria.
                    executeArchiveQuery(query, sourceTable, destinationTable, queryProps, startTime+"", endTime+"", targetTable);
                }
                else{
                    OpManagerLogger.ARCHIVE_ERR.info("StatsumDataArchiveImpl ::: Invalid table name  ::: targetTable --->"+targetTable+" sourceTable ---->"+sourceTableName);
                    // The failure event names the hourly table only when DURATION is exactly one
                    // hour; any other value reports the daily one.
                    SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(NmsUtil.GetString("webclient.message.statssumarchiving.incorrect.tablename"), duration==3600000 ? "statsdatasumhourly" : "statsdatasumdaily");
                }
            }
        }catch(Exception e){
        	OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 1 ",e);
        	OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: Retruned after exception");
            return true;
        }
        OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: Completed");
        return true;
    }
    /**
     * Fills the template's placeholders, runs the query on the back-end connection and records the
     * outcome. The archived range is TTIME > startTime and TTIME <= endTime, so a row stamped
     * exactly at startTime belongs to the previous window. Failures while running are caught here
     * and turned into a failure audit and a failure event rather than thrown.
     */
    private void executeArchiveQuery(String queryTemp,String sourceTable,String destinationTable,Properties queryProps, String startTime,String endTime, String targetTable)  throws Exception{
        String query = queryTemp;
        // Time placeholders are filled first, and that intermediate text is kept as
        // notificationQuery before the table names are added.
        queryTemp = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(queryTemp, "\\$startTime", startTime), "\\$endTime", endTime);
        String notificationQuery = queryTemp;
        // $PROBE_RANGE is replaced with an empty string, so the executed query carries no
        // probe-range filter.
        query = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(queryTemp,"\\$sourceTable", sourceTable), "\\$destinationTable",destinationTable), "\\$PROBE_RANGE", "");
 
      
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        try{
            // The operation ID comes from a shared audit map; string concatenation turns a null
            // lookup into the text "null" instead of failing.
            auditProps.put("OPERATIONID",operationsMap.get("webclient.audit.dataarchiving")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            
            auditProps.put("USERNAME", "System");
            auditProps.put("MOID", "-1");  
          
            // The statement runs only if it passes the query check and this thread gets the
            // back-end connection. If the lock is refused, nothing runs, and a failure is audited
            // and raised as an archive failure event.
            if(OpManagerUtil.getInstance().isValidQuery(query)){
                
                if(NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()){
                    long stTime = System.currentTimeMillis();
                    // The elapsed time measured around this call is what the success audit reports
                    // in milliseconds.
                    NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
                    long enTime = System.currentTimeMillis();
                    
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: Query ---->"+query);
                    long archiveTime = enTime-stTime ;
                    
                    // Listeners are told only after the query has run, with the physical table,
                    // the same half-open TTIME range and the target's lookup name.
                    notifyArchiveEvent(destinationTable, "TTIME > "+startTime+" and TTIME <= "+endTime, queryProps.getProperty("TARGET_TABLE_NAME"), String.valueOf(startTime), String.valueOf(endTime));
                    
                    
                    // The recorded archive time is the moment the query finished, not endTime.
                    DynamicTableHandler.getInstance().updateArchiveTime(destinationTable, enTime);
                    auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumdata.archiving.success")+"- "+destinationTable+","+NmsUtil.GetString("webclient.audit.archiveexecute.time")+":"+(archiveTime)+" ms");
                    auditProps.put("LEVEL", 3);  
                  
                    // When historic dumping is on, rows of the same range in the destination are
                    // written to a CSV file after the success audit fields are set.
                    if(HistoricDataConstants.DUMP_HISTORIC_DATA){
                        HistoricDataParams historicDataParams = new HistoricDataParams(queryProps.getProperty("TARGET_TABLE_NAME"),destinationTable,String.valueOf(startTime),String.valueOf(endTime));
                        historicDataParams.setCriteriaString("TTIME > "+startTime+" and TTIME <= "+endTime);
                        DumpHistoricData dumpHistoricData = new DumpHistoricData();
                        dumpHistoricData.dumpDataInCSVFile(historicDataParams);
                    }
                }
                else{
                    auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumdata.archiving.failure")+"- "+destinationTable);
                    auditProps.put("LEVEL", 1);
                    OpManagerLogger.ARCHIVE_ERR.info("StatsumDataArchiveImpl ::: Back-end connection lock not obtained for "+destinationTable);
                    SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(NmsUtil.GetString("webclient.audit.statssumdata.archiving.failure"), queryProps.getProperty("TARGET_TABLE_NAME").toLowerCase(), query, destinationTable);
                }
            }
            else{
            
                // The rejected query text goes into both the audit description and the failure
                // event so it can be inspected.
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.archiving.query.invalid") +"- "+destinationTable+". Query = "+query);
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Invalid archive query -->" , query);
                SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(NmsUtil.GetString("webclient.archiving.message.invalidquery"), queryProps.getProperty("TARGET_TABLE_NAME").toLowerCase(), query, destinationTable);   
                             
            }
        }catch (Exception ex){
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 2 ",ex);
            auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumdata.archiving.failure")+"- "+destinationTable);
            auditProps.put("LEVEL", 1);
            // ex.getMessage() can be null for exceptions without a message and is passed to the
            // event as it is.
            SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(ex.getMessage(), queryProps.getProperty("TARGET_TABLE_NAME").toLowerCase(), query, destinationTable);
            
        }finally{
            // Runs on every path, including the invalid-query and lock-refused ones.
            NmsUtil.relapi.getConnectionPool().returnBEConnection();
            try{
                // If the host name cannot be resolved, the audit falls back to localhost so the
                // entry is still written.
                auditProps.put("CLIENTADDRESS",InetAddress.getLocalHost().getCanonicalHostName());
            }catch(Exception ex){
            	auditProps.put("CLIENTADDRESS","localhost");
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception while getting localhost name",ex);
            }
            try{
                // Audit exceptions are only logged here and are not rethrown to the caller.
                AuditUtil.getInstance().auditEntry(auditProps);
            }catch(Exception ex){
            	OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 3 ",ex);
            }
        }
        if(((Long.parseLong(endTime) - Long.parseLong(startTime)) ==  3600000) ) {
            notificationQuery = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(notificationQuery,"\\$sourceTable", sourceTable),"\\$PROBE_RANGE","");

        }
        else {
            long beginId = NmsUtil.getBatch_StartID();
            long endId = beginId + 10000000000L;
            notificationQuery = OpManagerUtil.getInstance().findAndReplaceAll(notificationQuery,"\\$PROBE_RANGE"," AND POLLID BETWEEN "+beginId+" AND "+endId);

        }
        
    }          
   
    /**
     * Catches up on windows missed while the server was down, from each target's last recorded
     * archive time up to a boundary derived from the recorded shutdown time. Returns 1 when every
     * entry was processed, 5 as soon as an entry's last archive time is -1, 6 as soon as it
     * already reaches the current hour or day, and 4 for an unknown target or any exception. An
     * early return leaves later entries unprocessed.
     */
    public int startUpArchive(Properties[] xmlProps){
        OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Archive Called :::::");
        Properties queryProps =null;
        try{
            String hourlyDefName = "StatsdataSumHourly";
            String dailyDefName = "StatsdataSumDaily";
            RunArchiveHandler raHandler = RunArchiveHandler.getInstance();

            int len= xmlProps.length;
            for(int i=0; i<len;i++){
                queryProps = xmlProps[i];
                long duration = Long.parseLong(queryProps.getProperty("DURATION"));
                String targetdefTable=queryProps.getProperty("TARGET_TABLE_NAME");
                OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Archive Called :::::"+"duration="+duration+" ::::targetdefTable="+targetdefTable);
                if(hourlyDefName.equals(targetdefTable)){
                    long startHour=raHandler.getLastArchiveTime(hourlyDefName);
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Hourly startHour="+startHour);
                    // A value of -1 stops the whole startup pass with 5, before any rounding or
                    // archiving.
                    if(startHour==-1){
                        return 5;
                    }

                    startHour=raHandler.getCurHourOfMillis(startHour); // make the hour for calculation
                    long currHourInMillis=raHandler.getCurHourOfMillis(System.currentTimeMillis());// to calculate how many hours to be archived upto current
                    // The span's end comes from the shutdown time moved to an hour boundary;
                    // windows that would run past the current hour are dropped later by the
                    // startup check in runArchiveForPeriod.
                    long endHour=raHandler.getNextHourOfMillis(raHandler.getServerShutdownTime());
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Hourly startHour round="+startHour+
                            "::::endHour="+endHour);
                    // Example: a last archive at 12:00 with the current hour also at 12:00 leaves
                    // no complete hour to archive, so 6 is returned.
                    if(startHour >= currHourInMillis){
                        OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUpArchive  ::::: Returned due to startHour is greater");
                        return 6;
                    }
                    // false selects the hourly tables and true marks a startup run, which audits
                    // with startup wording and skips unfinished windows.
                    runArchiveForPeriod(queryProps, startHour, endHour, duration, false, true);

                }else if(dailyDefName.equals(targetdefTable)){

                    long startHour=raHandler.getLastArchiveTime(dailyDefName);
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Daily startHour="+startHour);
                    if(startHour==-1){
                        return 5;
                    }
                    // Same steps as the hourly branch, on day boundaries instead of hour
                    // boundaries.
                    startHour=raHandler.getCurDayOfMillis(startHour); // make the Day for calculation
                    long currDayInMillis=raHandler.getCurDayOfMillis(System.currentTimeMillis());// to calculate how many Days to be archived upto current
                    long endHour=raHandler.getNextDayOfMillis(raHandler.getServerShutdownTime());
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Daily startHour round="+startHour+
                            "::::endHour="+endHour);
                    if(startHour >= currDayInMillis){
                        OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUpArchive  ::::: Returned due to startHour is greater");
                        return 6;
                    }

                    // true selects the daily tables, reading from hourly summaries.
                    runArchiveForPeriod(queryProps, startHour, endHour, duration, true, true);

                }else{
                    OpManagerLogger.ARCHIVE_ERR.info("StatsumDataArchiveImpl ::: Invalid table name  ::: targetTable --->"+targetdefTable);
                    SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(NmsUtil.GetString("webclient.message.statssumarchiving.incorrect.tablename"),                duration==3600000 ? "statsdatasumhourly" : "statsdatasumdaily");
                    // An unrecognised target stops the pass at once, even when earlier entries
                    // were already handled.
                    return 4;
                }
            }
        }catch(Exception e){
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 4 ",e);
                return 4;
        }
        OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: StartUp Archive Called :::::");
        return 1;
    }

    /**
     * Re-archives the given span for every entry, one hour or one day per window, as a rerun:
     * unfinished windows are not skipped and audits use rerun wording. Per-window outcomes are
     * stored by RunArchiveHandler, not returned. Returns 4 only when an exception escapes here,
     * for example from a null xmlProps, since runArchiveForPeriod catches its own; otherwise 1.
     */
    public int reRunArchive(Properties[] xmlProps, long startHour, long endHour,boolean isDailyArchive){
        OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: Rerun Archive Called :::::"+"startHout="+startHour+" ::::endHour="+endHour+" ::::isDailyArchive="+isDailyArchive);
        Properties queryProps =null;
        try{
            int len= xmlProps.length;
            for(int i=0; i<len;i++){
                queryProps = xmlProps[i];
                if(isDailyArchive){
                    // 24*3600000 is one day in milliseconds; it fits in int range and widens to
                    // long.
                    runArchiveForPeriod(queryProps, startHour, endHour, 24*3600000, true, false);

                }else{
                    runArchiveForPeriod(queryProps, startHour, endHour, 3600000, false, false);
                }
                
            }

        }catch(Exception e){
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 5 ",e);
                return 4;
        }
        return 1;
    }


    /**
     * Steps from startHour to endHour in windows of duration milliseconds, resolving the source
     * and destination tables for each window and archiving every source table into the
     * destination. Each window's result code is stored under its period label in insertion order,
     * and the whole map is handed to RunArchiveHandler under the destination lookup name once the
     * loop ends. An exception ends the loop and skips that hand-off; the method returns true
     * either way.
     */
    private boolean runArchiveForPeriod(Properties queryProps, long startHour,
                long endHour,long duration, boolean isDaily, boolean isStartUp){
        RunArchiveHandler raHandler = RunArchiveHandler.getInstance();
        Map<String, String> resMap = new LinkedHashMap<String, String>();
        // Daily windows read from the hourly summaries and hourly windows read from the raw
        // STATSDATA tables, so the two levels feed each other.
        String sourceLookUp = isDaily ? "StatsdataSumHourly" : "STATSDATA"  ;
        String destLookUp = isDaily ? "StatsdataSumDaily" : "StatsdataSumHourly";
         OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: "+"startHour="+startHour+" ::::endHour="+endHour+" ::::isDaily="+isDaily+" ::::duration="+duration+" ::::isStartUp="+isStartUp);
         OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: "+"sourceLookUp="+sourceLookUp+" ::::destLookUp="+destLookUp);
        List sourceTable = null;
        try{
                // A window starts whenever its start is before endHour, so the last window may
                // reach past endHour.
                while(startHour < endHour){

                    long archiveFrom = startHour;
                    long archiveEnd = (startHour+duration);
                    // currTime is the start of the current hour or day, so a window counts as
                    // finished once its end is at or before it.
                    long currTime = isDaily ? raHandler.getCurDayOfMillis(System.currentTimeMillis()) : raHandler.getCurHourOfMillis(System.currentTimeMillis());
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: "+"archiveFrom="+archiveFrom+" ::::archiveEnd="+archiveEnd+" ::::currTime="+currTime);
                    // Example: with currTime at 12:00 in an hourly startup run, 11:00 to 12:00
                    // runs, but 12:00 to 13:00 ends past currTime and is skipped without a result
                    // entry.
                    if(isStartUp &&  (archiveEnd >  currTime)){
                            startHour = archiveFrom+duration;
                            continue;
                    }
                    // Hourly windows look up raw-data tables through StatsDataDBUtil and daily
                    // windows go through RunArchiveHandler; a window may map to more than one
                    // source table, each archived in turn.
                    sourceTable = isDaily ? raHandler.getSourceTable(archiveFrom, archiveEnd, sourceLookUp,isDaily) : StatsDataDBUtil.getInstance().getSourceTable(archiveFrom, archiveEnd, sourceLookUp);
                    String destTable= raHandler.getDestinationtable(archiveFrom, archiveEnd, destLookUp,isDaily);
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: "+"sourceTable="+sourceTable+" ::::destTable="+destTable);
                    // Result codes recorded here: 8 when no destination table is found, 3 when no
                    // source table is found, otherwise the code of the last source table archived,
                    // since each iteration overwrites res.
                    int res = -1;
                    if(destTable==null){
                        res = 8;
                    }else{
                        int len = sourceTable.size();

                        if(len <= 0){
                            res = 3;
                        }
                        for(int j=0; j<len; j++){
                                res = executeArchiveQueryForPeriod(queryProps,(String)sourceTable.get(j),destTable, archiveFrom, archiveEnd, isStartUp, isDaily);
                        }
                    }
                    // The key is built from startHour, which still equals archiveFrom at this
                    // point.
                    resMap.put(raHandler.getTimePeriod(startHour,isDaily),raHandler.getResponseString(res));
                    startHour = archiveFrom+duration;
                    OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: "+"next startHour="+startHour);
                }
                raHandler.UpdateResultInMemory(destLookUp, resMap);
        }catch(Exception e){
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 6 ",e);
        }
        return true;
    }
    /**
     * Archives one source table into one destination for TTIME > startTime and TTIME <= endTime.
     * Returns 2 when the destination already holds rows in that range, 3 when the source has none,
     * 1 after a successful run, and 4 for an invalid query, a refused lock, an invalid target
     * lookup name or an exception. The finally block writes an audit entry for each of these
     * outcomes; an exception from that audit call is not caught here and replaces the return
     * value.
     */
    private int executeArchiveQueryForPeriod(Properties queryProps,String sourceTable,String destinationTable
                                        ,long startTime,long endTime, boolean isStartUp, boolean isDaily)  throws Exception{
       
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        try{
            auditProps.put("OPERATIONID",operationsMap.get("webclient.audit.dataarchiving")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("MOID", "-1");                    
            // Checking the destination first keeps a rerun from archiving the same range twice;
            // both existence checks pass false as their last argument.
            boolean foundEntry = RunArchiveHandler.getInstance().foundEntryInTable(destinationTable, "TTIME", startTime, endTime, false);
            if(foundEntry == true){
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumarchiving.alreadyarchived"));
                auditProps.put("LEVEL", 3);
                return 2;
            }
            foundEntry = RunArchiveHandler.getInstance().foundEntryInStatsTable(sourceTable, "TTIME", startTime, endTime, false);
            // 3 reports that the source had no rows in the range, so no query is built or run.
            if(foundEntry == false){
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumarchiving.nodatainsource"));
                auditProps.put("LEVEL", 3);
                return 3;
            }

            String query = queryProps.getProperty("QUERY");
            // Same substitution order as executeArchiveQuery, with $PROBE_RANGE emptied.
            query = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(query, "\\$startTime", startTime+""), "\\$endTime", endTime+"");
            query = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(query,"\\$sourceTable", sourceTable),"\\$destinationTable",destinationTable), "\\$PROBE_RANGE", "");
            try{
                OpManagerLogger.ARCHIVE_OUT.info("StatsumDataArchiveImpl ::: Archive query :::::"+query);
                if(OpManagerUtil.getInstance().isValidQuery(query)){
                    // If the back-end lock is refused, nothing runs, and the method returns 4.
                    if(NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()){

                        long stTime = System.currentTimeMillis();
                        NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
                        long enTime = System.currentTimeMillis();
                        long arcTime = enTime-stTime ;
                        String targetLookupTable = queryProps.getProperty("TARGET_TABLE_NAME");
                        // This check follows the execute, so a 4 from this branch comes after the
                        // query has already run.
                        if(OpManagerUtil.getInstance().isValidTargetTable("StatsumDataArchiveImpl", targetLookupTable)){
                                notifyArchiveEvent(destinationTable, "TTIME > "+startTime+" and TTIME <= "+endTime, targetLookupTable, String.valueOf(startTime), String.valueOf(endTime));

                                if(isStartUp){
                                        auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.startupstatssumarchiving.success")+""+destinationTable+","+NmsUtil.GetString("webclient.audit.archiveexecute.time")+":"+(arcTime)+" ms,"+NmsUtil.GetString("webclient.audit.archiving.starttime")+"="+startTime+" "+NmsUtil.GetString("webclient.audit.archiving.endtime")+"="+endTime);
                                }else{
                                        auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.rerunstatssumarchiving.success")+""+destinationTable+","+NmsUtil.GetString("webclient.audit.archiveexecute.time")+":"+(arcTime)+" ms,"+NmsUtil.GetString("webclient.audit.archiving.starttime")+"="+startTime+" "+NmsUtil.GetString("webclient.audit.archiving.endtime")+"="+endTime);
                                }
                                auditProps.put("LEVEL", 3);

                                // The archive time is set to endTime plus 120000 ms, two minutes
                                // after the window end, unlike executeArchiveQuery, which stores
                                // the finish time.
                                DynamicTableHandler.getInstance().updateArchiveTime(destinationTable, (endTime + Long.parseLong("120000")));

                                if(HistoricDataConstants.DUMP_HISTORIC_DATA){
                                        HistoricDataParams historicDataParams = new HistoricDataParams(targetLookupTable,destinationTable,String.valueOf(startTime),String.valueOf(endTime));
                                        historicDataParams.setCriteriaString("TTIME > "+startTime+" and TTIME <= "+endTime);
                                        DumpHistoricData dumpHistoricData = new DumpHistoricData();
                                        dumpHistoricData.dumpDataInCSVFile(historicDataParams);
                                }
                        }else{
                                OpManagerLogger.ARCHIVE_ERR.info("StatsumDataArchiveImpl ::: Rerun Archive :::"+" Invalid targetTable  --->"+targetLookupTable);
                                SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(NmsUtil.GetString("webclient.message.statssumarchiving.incorrect.tablename"), (isDaily ? "statsdatasumdaily" : "statsdatasumhourly"));
                                return 4;
                        }
                    }else{
                        auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumarchiving.archivefailed"));
                        auditProps.put("LEVEL", 1);
                        OpManagerLogger.ARCHIVE_ERR.info("StatsumDataArchiveImpl ::: Back-end connection lock not obtained for "+destinationTable);
                        // Unlike executeArchiveQuery, this path raises no failure event; the 4
                        // only reaches the result map in runArchiveForPeriod.
                        return 4;
                    }    
                }
                else{

                    auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.archiving.query.invalid") +"- "+destinationTable+". Query = "+query);
                    OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Invalid archive query -->" , query);
                    SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(NmsUtil.GetString("webclient.archiving.message.invalidquery"), queryProps.getProperty("TARGET_TABLE_NAME").toLowerCase(), query, destinationTable);   
                    return 4;

                }

            }catch (Exception ex){
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 7 ",ex);
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumarchiving.archivefailed"));
                auditProps.put("LEVEL", 1);
                return 4;
            }
        }catch(Exception e){
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception 8 ",e);
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.statssumarchiving.archivefailed"));
                auditProps.put("LEVEL", 1);
                return 4;
        }finally{
            // Runs for every return above, including 2 and 3, where no lock was requested.
            NmsUtil.relapi.getConnectionPool().returnBEConnection();
            auditProps.put("USERNAME", "System");
            try{
                auditProps.put("CLIENTADDRESS",InetAddress.getLocalHost().getCanonicalHostName());
            }catch(Exception ex){
                auditProps.put("CLIENTADDRESS","localhost");
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,"StatsumDataArchiveImpl ::: Exception while getting localhost name",ex);
            }
            // Unlike executeArchiveQuery, this audit call is not wrapped in a try, so its
            // exception leaves the method through the throws clause.
            AuditUtil.getInstance().auditEntry(auditProps);
            
        }
        return 1;
    }
    
    /**
     * Resends archive notifications for each hour or day window between startTime and endTime
     * without running any query, using the locking variant of the notification. Windows without a
     * destination table are only logged. Returns true when the loop finishes and false if an
     * exception stops it.
     */
    public boolean reRunArchiveSender(long startTime,long endTime,boolean isDaily){
                             
        String lookUp = isDaily ? "StatsdataSumDaily" : "StatsdataSumHourly"  ;
        long duration = isDaily ? 24*3600000 : 3600000;
        
        long archiveFrom = 0;
        long archiveEnd = 0;
        RunArchiveHandler raHandler = RunArchiveHandler.getInstance();
        try{
                
                while(startTime < endTime){
                    archiveFrom = startTime;
                    archiveEnd = (startTime+duration);
                    
                    // These timestamps are built only for the log messages.
                    String archiveFromTime = raHandler.convertToTimeStamp(archiveFrom).toString();
                    String archiveEndTime = raHandler.convertToTimeStamp(archiveEnd).toString();
                   
                    String destinationTable= raHandler.getDestinationtable(archiveFrom, archiveEnd, lookUp,isDaily);
                    
                    if(destinationTable==null){
                        OpManagerLogger.printLog(3,"ReRunArchive : StatsSum -> No destination table found for "+archiveFromTime+" to "+archiveEndTime);
                    }else{

                        // The criteria use the same half-open TTIME range as the archive runs, so
                        // each resent window matches what was archived for it.
                        notifyArchiveEventWithLock(destinationTable, "TTIME > "+archiveFrom+" and TTIME <= "+archiveEnd, lookUp, String.valueOf(archiveFrom), String.valueOf(archiveEnd));
                        OpManagerLogger.printLog(3,"ReRunArchive : StatsSum -> completed for "+archiveFromTime+" between "+archiveEndTime);
                        
                    }  
                    startTime = archiveFrom+duration;
                                                   
                }
                return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
