/*
 * Records failed polls in batched database log tables and keeps in-memory counters of poll, trap,
 * event-log and NCM schedule activity for periodic reporting. A failure from a poller goes one of
 * two ways. When PollMgr.bulkSaveData is set, it goes straight to BulkDataSaver as an array.
 * Otherwise it becomes a Properties entry in a shared list, which is handed to a queue once it
 * reaches 20 entries or every 30 seconds, and a second thread turns each queued batch into rows of
 * the current DataCollectionLog or IntfDataCollectionLog table. getFailedCount reads those tables
 * back grouped by protocol and error code. Most counters are cleared when read through the
 * clearAndGet methods, and all use goes through the lazily built singleton, whose constructor
 * starts both background threads.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.snmp.OPMSnmpAPIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.BulkDataSaver;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.InterfaceCache;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCollectionAudit 
{
    /**
     * The singleton, assigned only inside getInstance.
     */
    private static DataCollectionAudit dataCollectionAudit = null;
    /**
     * Entries not yet queued. flushData replaces this list with a new Vector, so it is only
     * touched inside the synchronized add and flushData.
     */
    private List<Properties> data = null;

    /**
     * Batch size: the add call that brings the pending list to 20 entries queues it at once.
     */
    private int maxSize = 20;
    /**
     * Milliseconds between DataFetcher flushes (30 000), which caps how long a batch under 20
     * entries waits before it is queued.
     */
    private long interval = 30 * 1000;
    /**
     * Batches waiting for DataStoreThread. A LinkedBlockingQueue built without a capacity, so add
     * never blocks the logging caller.
     */
    private LinkedBlockingQueue<List<Properties>> queue = null;
    /**
     * Per-protocol poll counters, bumped from polling threads and zeroed when
     * clearAndGetActualPolls reads them. scriptFailedPolls and urlFailedPolls are not in that map;
     * getFailedCount zeroes them instead.
     */
    private AtomicInteger snmpPolls, snmpBulkPolls, scriptFailedPolls, wmiPolls, wmiPerfMonPolls, cliPolls, intfPolls,spolls,scriptPolls,urlPolls,urlFailedPolls, servicePolls, realTimeSNMP,realTimeWMI,realTimeCLI, fileFolderPolls ,hardwareSNMPPolls, hardwareVMWarePolls, vmWebServicePolls,xenServicePolls,prismAPIPolls = null;
    private AtomicInteger ipmiPolls = null;
    /**
     * Each is zeroed by its own clearAndGet method.
     */
    private AtomicInteger eventLogsProcessed,trapReceivedCount;
    /**
     * NCM schedule counters. getNCMScheduleStatus reads them without clearing; only
     * resetNCMCounterValues sets them back to zero.
     */
    private AtomicInteger ncmExpectedSchCount,ncmSuccessSchCount,ncmFailedSchCount,ncmNotSchCount = null;
    
    /**
     * Probe name to module to count. clearAndGetProbeVsModulesMap hands out a copy and starts a
     * fresh map.
     */
    private Map<String, Map<String,Integer>> probeVsModulesMap = new HashMap<String, Map<String,Integer>>();
    
    /**
     * Static map of region to event type to count. The outer map is concurrent, but each inner map
     * is a plain HashMap updated by incrementEventMap.
     */
    private static Map<String, Map<String,Long>> eventProbeMap = new ConcurrentHashMap<String,Map<String,Long>>();
    
    /**
     * FILE's value 2 is the same TYPE that addDiagnosticsFileRowDetails writes.
     */
    public static final int OBJECT = 1;
    public static final int FILE = 2;
    /**
     * True until the first addDiagnosticsFileRowDetails call, which marks its row with a
     * server-start remark and clears this flag.
     */
    private static boolean isFirstTime = true;
    
    
    /**
     * Table parameters for the two log tables. Their currentTable field names the table that saved
     * rows go into.
     */
    TableParams dataColTP = null;
    TableParams intfDataColTP = null;

    /**
     * Error codes stored with each log row. Plain failures are logged with SUCCESS (0), and
     * getFailedCount reports 0 as failedCount, 1 as deviceDown and 2 as partialResponse.
     */
    public static final int SUCCESS       = 0;
    public static final int PARENTDOWN    = 1;
    public static final int PARTIALRESPONSE  = 2;

    /**
     * Distinct poll keys passed to addMaxInstancedMonitors; a key added twice counts once, and
     * only the set size is exposed.
     */
    private Set maxInstancedMonitors;
    /**
     * Poll id to instance count for monitors above instanceCountThresh, in insertion order. The
     * field is static but is reassigned each time the constructor runs.
     */
    private static LinkedHashMap<Long, Integer> topMonitorsByInstanceCount;
    /**
     * Counts must be strictly greater than this to be recorded.
     */
    private static int instanceCountThresh = 10;

    /**
     * Builds the counters and buffers, then starts the flushing and storing threads. It then
     * registers both log tables with DynamicTableHandler, whose currentTable fields decide where
     * saved rows go.
     */
    private DataCollectionAudit()
    {
        snmpPolls = new AtomicInteger();
        scriptFailedPolls = new AtomicInteger();
        urlPolls = new AtomicInteger();
        urlFailedPolls = new AtomicInteger();
        hardwareSNMPPolls = new AtomicInteger();
        hardwareVMWarePolls = new AtomicInteger();
        fileFolderPolls = new AtomicInteger();
        servicePolls = new AtomicInteger();
        realTimeSNMP = new AtomicInteger();
        realTimeWMI = new AtomicInteger();
        realTimeCLI = new AtomicInteger();
        wmiPolls = new AtomicInteger();
        wmiPerfMonPolls = new AtomicInteger();
        cliPolls = new AtomicInteger();
        intfPolls = new AtomicInteger();
        spolls = new AtomicInteger();
        scriptPolls = new AtomicInteger();
        snmpBulkPolls = new AtomicInteger();
        vmWebServicePolls = new AtomicInteger();
        xenServicePolls =  new AtomicInteger();
        prismAPIPolls = new AtomicInteger();
        ncmExpectedSchCount = new AtomicInteger();
        ncmSuccessSchCount = new AtomicInteger();
        ncmFailedSchCount = new AtomicInteger();
        ncmNotSchCount = new AtomicInteger();
        eventLogsProcessed = new AtomicInteger();
        trapReceivedCount = new AtomicInteger();
        ipmiPolls = new AtomicInteger();
        data = new Vector<Properties>();
        queue = new LinkedBlockingQueue<List<Properties>>();
        maxInstancedMonitors = new HashSet();
        topMonitorsByInstanceCount = new LinkedHashMap();

        // Both threads loop forever. They are started here, so each construction adds one more
        // pair.
        new DataFetcher().start();
        new DataStoreThread().start();

        // Both log tables are registered with the same upper bound and swap time.
        dataColTP = new TableParams("DataCollectionLog");
        dataColTP.upperBound = 250000;
        dataColTP.swapTime = 2;
        DynamicTableHandler.getInstance().register(dataColTP);

        intfDataColTP = new TableParams("IntfDataCollectionLog");
        intfDataColTP.upperBound = 250000;
        intfDataColTP.swapTime = 2;
        DynamicTableHandler.getInstance().register(intfDataColTP);
    }

    /**
     * Lazily creates the singleton under the class lock. The second null test inside the lock
     * stops a second construction, and with it a second pair of threads, when two callers pass the
     * outer check together.
     */
    public static DataCollectionAudit getInstance()
    {
        if(dataCollectionAudit == null )
        {
            synchronized (DataCollectionAudit.class) 
            {
                dataCollectionAudit = (dataCollectionAudit == null) ? new DataCollectionAudit() : dataCollectionAudit;
            }
        }
        return dataCollectionAudit;
    }

    /**
     * Logs first, then records the poll in the watchdog's failed cache, but only when the watchdog
     * is enabled and handleDCFailure is true. The watchdog step runs even when the logging call
     * skips the entry, for example on an empty message.
     */
    public void logFailure(PolledData pd, String errorMsg, boolean handleDCFailure)
    {
        logFailure(pd, errorMsg);
        if ((FailedPDUtil.isWatchDogEnabled()) && (handleDCFailure == true)) {
            FailedPDUtil.getInstance().addOrUpdateFailedPDCache(pd, errorMsg);
        }
    }

    /**
     * Same order as the three-argument form, but the watchdog step is doFailureActionForPD with
     * the caller's preference instead of the cache update.
     */
    public void logFailure(PolledData pd, String errorMsg, boolean handleDCFailure, int preference)
    {
        logFailure(pd, errorMsg);
        if ((FailedPDUtil.isWatchDogEnabled()) && (handleDCFailure == true)) {
            FailedPDUtil.getInstance().doFailureActionForPD(pd, errorMsg, preference);
        }
    }

    /**
     * Chooses the error code from the device cache. A device whose cached state is 2 gets
     * PARENTDOWN; any other state, or an agent the cache does not know, gets SUCCESS (0).
     */
    public void logFailure(PolledData pd, String errorMsg)
    {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(pd.getAgent());
        if((device!=null)&&(device.getState()==2))
        {
            logFailure(pd, errorMsg,PARENTDOWN);
        }
        else
        {
            logFailure(pd, errorMsg,SUCCESS);
        }
       
    }
    
    /**
     * Core PolledData logging path. Every public PolledData failure method ends here.
     */
    public void logFailure(PolledData pd, String errorMsg,Integer errorCode)
    {
        try
        {
            // Nothing is logged for a null or empty message, for a poll whose testDataInSync is
            // true, or for one with an rt_listener attached.
            if(errorMsg == null || errorMsg.equals("") || pd.testDataInSync() || pd.rt_listener!=null)
            {
                return;
            }
            // With bulk saving on, the row goes to BulkDataSaver as poll id, poll time formatted
            // as a Timestamp string, message and code, bypassing the batch list and queue.
            if(PollMgr.bulkSaveData)
            {
                Object[] dataArr = new Object[]{pd.getId(),new Timestamp(pd.getTimeVal()).toString(),errorMsg,errorCode};
                BulkDataSaver.getInstance().add("DATACOLLECTIONLOG",dataArr);
            }
            else
            {
                // Otherwise the entry joins the batch. saveData reads these exact keys and casts
                // pollTime to Long and errorCode to Integer, so the stored types must stay in step
                // with those casts.
                Properties props = new Properties();
                props.put("logType","dataPoll");
                props.put("pollId",pd.getId());
                props.put("pollTime",pd.getTimeVal());
                props.put("errorCode",errorCode);
                props.put("failureReason",errorMsg);
                this.add(props);
            }
        }
        catch(Exception ex)
        {
            // Any exception, including a null value rejected by Properties.put, is logged here and
            // not passed to the polling caller.
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Logs each id separately with the default monitor type, so each id may trigger its own batch
     * flush and watchdog action.
     */
    public void logFailureUsingPollIDs(List<Long> pollIDs, String errorMsg, boolean handleDCFailure, int preference)
    {
        for (Long pollID : pollIDs) {
            logFailureUsingPollID(pollID, FailedPDConstants.defaultMonitorTypeID, errorMsg, handleDCFailure, preference);        
        }
    }

    public void logFailureUsingPollID(long pollID, String errorMsg, boolean handleDCFailure, int preference)
    {
        logFailureUsingPollID(pollID, FailedPDConstants.defaultMonitorTypeID, errorMsg, handleDCFailure, preference);
    }

    /**
     * Unlike the PolledData path, this always goes through add, never BulkDataSaver. It stamps the
     * current time as poll time, uses code 0, and substitutes
     * FailedPDConstants.DEFAULT_FAILURE_MSG for an empty message instead of skipping.
     */
    public void logFailureUsingPollID(long pollID, int monitroType, String errorMsg, boolean handleDCFailure, int preference)
    {
        try
        {
            if(errorMsg == null || errorMsg.equals(""))
            {
                errorMsg = FailedPDConstants.DEFAULT_FAILURE_MSG;
            }
            Properties props = new Properties();
            props.put("logType","dataPoll");
            props.put("pollId",pollID);
            props.put("pollTime",System.currentTimeMillis());
            props.put("errorCode",0);
            props.put("failureReason",errorMsg);
            add(props);
            // The watchdog gets the same message and a fresh current time, which can differ
            // slightly from the logged pollTime.
            if ((FailedPDUtil.isWatchDogEnabled()) && (handleDCFailure == true)) {
                FailedPDUtil.getInstance().doFailureActionForPD(pollID, monitroType, System.currentTimeMillis(), errorMsg, preference);
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }
    
    /**
     * Interface failures logged without a code use 0, reported as failedCount.
     */
    public void logFailure(InterfaceCache intf, String errorMsg)
    {
        logFailure(intf, errorMsg,0);
    }
    
    /**
     * Logs with code 0, then, when the watchdog is enabled and requested, acts on the interface's
     * poll id with the default monitor type and the current time.
     */
    public void logFailure(InterfaceCache intf, String errorMsg, boolean handleDCFailure, int preference)
    {
        logFailure(intf, errorMsg, 0);
        if ((FailedPDUtil.isWatchDogEnabled())
                && (handleDCFailure == true)) {
            FailedPDUtil.getInstance().doFailureActionForPD(intf.getPollID(), FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), errorMsg, preference);
        }
    }

    public void logFailure(InterfaceCache intf, String errorMsg,Integer errorCode)
    {
        try
        {
            // Empty messages are dropped before the interface's MOID and poll time are read.
            if(errorMsg == null || errorMsg.equals(""))
            {
                return;
            }
                logIntfFailure(intf.getMoID(), intf.getPollTime(), errorMsg, errorCode);
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Same split as the PolledData path, keyed by MOID instead of poll id. With bulk saving, the
     * array goes to INTFDATACOLLECTIONLOG; otherwise a Properties entry with logType intf joins
     * the batch.
     */
    public void logIntfFailure(Long moid,Long pollTime, String errorMsg,Integer errorCode)
    {
        try
        {
            if(PollMgr.bulkSaveData)
            {
                Object[] dataArr = new Object[]{moid,new Timestamp(pollTime).toString(),errorMsg,errorCode};
                BulkDataSaver.getInstance().add("INTFDATACOLLECTIONLOG",dataArr);
            }
            else
            {
                Properties props = new Properties();
                props.put("logType","intf");
                props.put("moID",moid);
                props.put("pollTime",pollTime);
                props.put("errorCode",errorCode);
                props.put("failureReason",errorMsg);
                this.add(props);
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Appends under the instance lock. The call that brings the list to maxSize flushes it at
     * once; for example, the 20th entry queues a batch of 20, and the 21st starts a new list.
     */
    private synchronized void add(Properties props)
    {
        data.add(props);
        if ( data.size() >= maxSize )
        {
            flushData();
        }
    }

    /**
     * Shares the instance lock with add, so the swap below cannot interleave with an append.
     */
    private synchronized void flushData() 
    {
        if(!data.isEmpty())
        {
            // The full list is queued as it stands and a new Vector takes its place. From then on
            // only the store thread holds the old list.
            List<Properties> list = data;
            data = new Vector<Properties>();
            queue.add(list);
        }
    }

    // Periodically hands the pending log entries over to the store thread
    private class DataFetcher extends Thread 
    {
        /**
         * Sleeps before flushing, so the first timed flush comes 30 seconds after start. Any
         * exception, interruption included, is logged and the loop continues.
         */
        public void run() 
        {
            while (true) 
            {
                try 
                {
                    Thread.sleep( interval );
                    flushData();
                }
                catch (Exception ex) 
                {
                    OpManagerLogger.DAIO_ERR.logException(ex, 3);
                }
            }
        }
    }

    private class DataStoreThread extends Thread 
    {
        /**
         * Takes batches in queue order, one at a time.
         */
        public void run() 
        {
            while (true) 
            {
                try
                {
                    // Blocks until a batch arrives. A batch whose save throws is logged below, and
                    // the thread moves on to the next one.
                    List<Properties> list = queue.take();
                    saveData(list);
                }
                catch (Exception ex) 
                {
                    OpManagerLogger.DAIO_ERR.logException(ex, 3);
                }
            }
        }
    }

    /**
     * Builds one DataObject for the whole batch and writes it with a single DataAccess.add. Any
     * entry whose logType is not dataPoll is treated as an interface entry.
     */
    private void saveData(List<Properties> list) throws Exception 
    {
        DataObject dataObj = DataAccess.constructDataObject();
        for(Properties props : list)
        {
            if(props.get("logType").equals("dataPoll"))
            {
                addLog(props,dataObj);
            }
            else
            {
                addIntfLog(props,dataObj);
            }
        }
        DataAccess.add(dataObj);
    }

    private void addIntfLog(Properties props,DataObject dataObj) throws Exception 
    {
        // The table name is looked up at save time, so rows land in whichever table is current
        // when the batch is written, not when the failure was logged.
        Row logRow = new Row(getCurrentTable("IntfDataCollectionLog"));
        logRow.set("MOID", props.get("moID"));
        logRow.set("POLLTIME", new Timestamp((Long)props.get("pollTime")));
        logRow.set("ERRORCODE",(Integer) props.get("errorCode"));
        logRow.set("FAILUREREASON", props.get("failureReason"));   
        dataObj.addRow(logRow);
    }

    private void addLog(Properties props,DataObject dataObj) throws Exception 
    {
        // The cast to Long matches the boxed long each logging path stores under pollTime.
        Row logRow = new Row(getCurrentTable("DataCollectionLog"));
        logRow.set("POLLID", props.get("pollId"));
        logRow.set("POLLTIME", new Timestamp((Long)props.get("pollTime")));
        logRow.set("ERRORCODE",(Integer) props.get("errorCode"));
        logRow.set("FAILUREREASON", props.get("failureReason"));
        dataObj.addRow(logRow);
    }

    /**
     * Returns protocol to error type to count for the time range. It adds INTF from the interface
     * tables and SCRIPT and URL from in-memory counters, e.g. {SNMP={failedCount=5, deviceDown=2},
     * INTF={failedCount=3}, SCRIPT={failedCount=1}, URL={failedCount=0}}.
     */
    public Map<String,Map<String,Integer>> getFailedCount(Timestamp startTime, Timestamp endTime)
    {
        ResultSet rs = null;
        Map<String,Map<String,Integer>> returnData = new HashMap<String,Map<String,Integer>>();
        try
        {
            // The period onehour never equals Today, so getTableList always asks
            // DynamicTableHandler for the tables covering the range.
            List tableList = getTableList("DataCollectionLog","onehour",startTime.getTime(),endTime.getTime());
            Iterator ite;
            // Builds one select per table, joined by UNION ALL after an opening parenthesis. The
            // outer query closes that parenthesis and sums the per-table counts; for tables T1 and
            // T2 it reads select ... from (Select ... T1 ... UNION ALL Select ... T2 ...) as temp
            // group by protocol, code.
            String qry = "(";
            if(tableList.size()>0)
            {
                ite = tableList.iterator();
                while(ite.hasNext())
                {
                    if(qry.equals("("))
                    {
                        qry = qry+"Select";
                    }
                    else
                    {
                        qry = qry+" UNION ALL Select";
                    }
                    // Counts only active polls of the listed protocols whose poll time falls
                    // within the range, with both bounds written in Timestamp text form.
                    qry = qry+" pd.PROTOCOL,dc.ERRORCODE,count(POLLID) as fcount from PolledData pd inner join "+ite.next()+" dc on pd.ID=dc.POLLID where pd.PROTOCOL in('SNMP','WMI','SNMP_BULK','SPOLL','CLI','VIWMI','XenService','VIWebService','PrismAPI') and ACTIVE='true' and POLLTIME >= '"+startTime+"' and POLLTIME <= '"+endTime+"'";
                    qry = qry+" group by pd.PROTOCOL, dc.ERRORCODE";
                }
            }
            String query = "select temp.protocol, temp.ERRORCODE, sum(temp.fcount) from "+qry+") as temp group by temp.protocol, temp.ERRORCODE";
            OpManagerLogger.DAIO_ERR.log("Polling failed count query : "+query,3);
            rs = NmsUtil.relapi.query(query);
            Map map = null;
            // Each protocol gets its own inner map, created the first time the protocol appears.
            while(rs.next())
            {
                String protocol = rs.getString(1);
                map = returnData.get(protocol);
                if(map == null){
                    map = new HashMap();
                    returnData.put(protocol, map);
                }
                int errorCode = rs.getInt(2);
                String errType = null;
                // Any code outside 0 to 2 is counted as deviceDown.
                switch(errorCode) {
                case SUCCESS:
                    errType = "failedCount";
                    break;
                case PARENTDOWN:
                    errType = "deviceDown";
                    break;
                case PARTIALRESPONSE:
                    errType = "partialResponse";
                    break;
                default:
                    errType = "deviceDown";
                    break;
                }
                map.put(errType,rs.getInt(3));
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }finally{
            // Closes the result set even when the query throws; any rows already read stay in
            // returnData.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }

        Map map = null;
        // The interface counts come from one of two joins, chosen by the LEE flag.
        if(NmsUtil.leeEnabled)
        {
            map = getIntfFailedCountForLEE(startTime,endTime);
        }
        else
        {
            map = getIntfFailedCount(startTime,endTime);
        }
        // INTF is added only when rows were found; a null map from a failed interface query is
        // skipped as well.
        if(map != null && !map.isEmpty())
        {
            returnData.put("INTF",map);
        }

        map = new HashMap();
        // Script and URL failures come from counters that are zeroed here, so a second call right
        // after the first reports 0 for both.
        int scriptFailedCount = scriptFailedPolls.getAndSet(0);
        map.put("failedCount", scriptFailedCount);
        returnData.put("SCRIPT", map);

        map = new HashMap();
        int urlFailedCount = urlFailedPolls.getAndSet(0);
        map.put("failedCount", urlFailedCount);
        returnData.put("URL", map);
        return returnData;
    }

    /**
     * Counts interface failures of managed objects, joined through SnmpInterface by name, and
     * leaves out sub-interfaces. Returns null if the query throws before the map is made.
     */
    private Map<String,Integer> getIntfFailedCountForLEE(Timestamp startTime, Timestamp endTime)
    {
        ResultSet rs = null;
        Map<String,Integer> retMap = null;
        try
        {
            List tableList = this.getTableList("IntfDataCollectionLog","onehour",startTime.getTime(),endTime.getTime());
            Iterator ite;
            String qry = "(";
            if(tableList.size()>0)
            {
                ite = tableList.iterator();
                while(ite.hasNext())
                {
                    if(qry.equals("("))
                    {
                        qry = qry+"Select";
                    }
                    else
                    {
                        qry = qry+" UNION ALL Select";
                    }
                    qry = qry+" idc.ERRORCODE,count(idc.MOID) as fcount from ManagedObject mo inner join SnmpInterface si on mo.NAME=si.NAME inner join "+ite.next()+" idc on mo.MOID=idc.MOID where si.ISSUBINTERFACE != 'true' and mo.MANAGED='true' and POLLTIME >= '"+startTime+"' and POLLTIME <= '"+endTime+"' group by idc.ERRORCODE";
                }
            }
            // The extra parenthesis closes the one qry starts with, and the outer pair wraps the
            // whole union as the derived table temp.
            String query = "Select sum(temp.fcount),temp.ERRORCODE from ("+qry+") ) as temp group by temp.ERRORCODE";
            OpManagerLogger.DAIO_ERR.log("Interface polling failed count query : "+query,3);
            rs = NmsUtil.relapi.query(query);
            retMap = new HashMap<String,Integer>();
            while(rs.next())
            {
                // Code 0 becomes failedCount; every other code is reported as deviceDown.
                String errType = rs.getInt(2) == 0 ? "failedCount" : "deviceDown";
                retMap.put(errType,rs.getInt(1));
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return retMap;
    }

    /**
     * Counts interface failures whose managed object is the parent of an active INTF polled data.
     * Otherwise it works the same way as the LEE form.
     */
    private Map<String,Integer> getIntfFailedCount(Timestamp startTime, Timestamp endTime)
    {
        ResultSet rs = null;
        Map<String,Integer> retMap = null;
        try
        {
            List tableList = this.getTableList("IntfDataCollectionLog","onehour",startTime.getTime(),endTime.getTime());
            Iterator ite;
            String qry = "(";
            if(tableList.size()>0)
            {
                ite = tableList.iterator();
                while(ite.hasNext())
                {
                    if(qry.equals("("))
                    {
                        qry = qry+"Select";
                    }
                    else
                    {
                        qry = qry+" UNION ALL Select";
                    }
                    qry = qry+" idc.ERRORCODE, count(idc.MOID) as fcount from PolledData pd inner join ManagedObject mo on pd.PARENTOBJ=mo.NAME inner join "+ite.next()+" idc on mo.MOID=idc.MOID where pd.PROTOCOL='INTF' and pd.ACTIVE='true' and POLLTIME >= '"+startTime+"' and POLLTIME <= '"+endTime+"' group by idc.ERRORCODE";
                }
            }
            String query = "select sum(temp.fcount),temp.ERRORCODE from ("+qry+") ) as temp group by temp.ERRORCODE";
            OpManagerLogger.DAIO_ERR.log("Interface polling failed count query : "+query,3);
            rs = NmsUtil.relapi.query(query);
            retMap = new HashMap<String,Integer>();
            while(rs.next())
            {
                String errType = rs.getInt(2) == 0 ? "failedCount" : "deviceDown";
                retMap.put(errType,rs.getInt(1));
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return retMap;
    }

    /**
     * Logs each polled data in the collected info that has a non-empty error message. A poll whose
     * key still has an instance value was partly answered and is logged with PARTIALRESPONSE and a
     * prefixed message; the rest use the device-state rule of logFailure(pd, msg). With no error
     * map, nothing is logged.
     */
    public void logFailure(CollectedInfo colinfo)
    {
        try
        {
            Vector<PolledData> pds = colinfo.getAllPolledData();
            Map<Long,String>  errorHash = colinfo.getErrorMessages();
            if(errorHash == null)
            {
                return;
            }
            for(PolledData pd:pds)
            {
                String errMsg = errorHash.get(pd.getId());
                if((errMsg != null && !errMsg.equals("")) && !pd.testDataInSync() && pd.rt_listener == null)
                {
                    // Checks for a value under the poll's key to tell a partial response from a
                    // complete failure.
                    Object instanceValue = colinfo.getInstanceValuePair(pd.getKey());
                    if(instanceValue == null)
                    {
                        logFailure(pd,errMsg);
                    }
                    else
                    {
                        logFailure(pd, "Partial Response Received : "+errMsg,PARTIALRESPONSE);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Logs every entry with the same message and applies the device-state rule to each.
     */
    public void logFailure(List<PolledData> pdList, String errMsg)
    {
        try
        {
            for(PolledData pd:pdList)
            {
                logFailure(pd,errMsg);
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Same as the two-argument form, plus the watchdog cache update for each entry when requested.
     */
    public void logFailure(List<PolledData> pdList, String errMsg, boolean handleDCFailure)
    {
        try
        {
            for(PolledData pd:pdList)
            {
                logFailure(pd,errMsg, handleDCFailure);
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Each increment method adds to a single AtomicInteger, so polling threads can call them
     * without further locking.
     */
    public void incrementScriptPollCount()
    {
        scriptPolls.incrementAndGet();
    }

    public void incrementSPollCount()
    {
        spolls.incrementAndGet();
    }

    public void incrementWmiPollCount()
    {
        wmiPolls.incrementAndGet();
    }

    /**
     * Adds a whole batch at once; for example, 5 WMI polls in one call raises the total by 5.
     */
    public void incrementWmiPollCount(int count)
    {
        wmiPolls.addAndGet(count);
    }

    public void incrementWmiPerfMonPollCount()
    {
        wmiPerfMonPolls.incrementAndGet();
    }	

    public void incrementSnmpPollCount()
    {
        snmpPolls.incrementAndGet();
    }

    /**
     * Read and zeroed by getFailedCount rather than clearAndGetActualPolls.
     */
    public void incrementScriptFailureCount()
    {
        scriptFailedPolls.incrementAndGet();
    }

    public void incrementUrlPollCount()
    {
        urlPolls.incrementAndGet();
    }

    public void incrementUrlFailureCount()
    {
        urlFailedPolls.incrementAndGet();
    }

    public void incrementHardwareSNMPPollCount()
    {
        hardwareSNMPPolls.incrementAndGet();
    }
    //hardwareVMWarePolls
    public void incrementHardwareVMWarePollCount()
    {
        hardwareVMWarePolls.incrementAndGet();
    }
    
    public void incrementFileFolderPollCount()
    {
        fileFolderPolls.incrementAndGet();
    }
    
    public void incrementServicePollCount()
    {
        servicePolls.incrementAndGet();
    }
    public void incrementRealTimeSnmpPollCount()
    {
    	realTimeSNMP.incrementAndGet();
    }
    public void incrementRealTimeWMIPollCount()
    {
    	realTimeWMI.incrementAndGet();
    }
    public void incrementRealTimeCLIPollCount()
    {
    	realTimeCLI.incrementAndGet();
    }

    public void incrementIntfPollCount()
    {
        intfPolls.incrementAndGet();
    }

    public void incrementCliPollCount(int count)
    {
        cliPolls.addAndGet(count);
    }
    
    public void incrementSnmpBulkPollCount()
    {
        snmpBulkPolls.incrementAndGet();
    }

    public void incrementVMPollCount()
    {
        vmWebServicePolls.incrementAndGet();
    }

    public void incrementXenPollCount()
    {
        xenServicePolls.incrementAndGet();
    }

    public void incrementPrismAPIPollCount()
    {
        prismAPIPolls.incrementAndGet();
    }
    
    public void incrementEventLogProcessedCount()
    {
        eventLogsProcessed.incrementAndGet();
    }
    
    public void incrementTrapReceivedCount()
    {
        trapReceivedCount.incrementAndGet();
    }

    public void incrementIPMIPollCount()
    {
        ipmiPolls.incrementAndGet();
    }

    /**
     * getAndSet reads and zeroes in one step, so no increment falls between the read and the
     * reset.
     */
    public Integer clearAndGetEventLogCount()
    {
        Integer eventLogCount= eventLogsProcessed.getAndSet(0);
        return eventLogCount;
    }
    
    public Integer clearAndGetTrapReceivedCount()
    {
        Integer toRet = trapReceivedCount.getAndSet(0);
        return toRet;
    }

    /**
     * Returns each poll counter's count since the previous call and zeroes it; 12 SNMP polls give
     * SNMP=12 now and 0 on an immediate second call. Counters are cleared one by one, not as a
     * single snapshot. WMI holds the perfmon counter only, while WMI_Total holds wmiPolls.
     */
    public Map clearAndGetActualPolls()
    {
        HashMap<String,Integer> toRetMap = new HashMap<String,Integer>();

        toRetMap.put("SNMP",snmpPolls.getAndSet(0));
        toRetMap.put("WMI",wmiPerfMonPolls.getAndSet(0));
        toRetMap.put("CLI",cliPolls.getAndSet(0));
        toRetMap.put("INTF",intfPolls.getAndSet(0));
        toRetMap.put("SNMP_BULK",snmpBulkPolls.getAndSet(0));
        toRetMap.put("SPOLL",spolls.getAndSet(0));
        toRetMap.put("URL",urlPolls.getAndSet(0));
        toRetMap.put("SCRIPT",scriptPolls.getAndSet(0));
        toRetMap.put("VIWebService", vmWebServicePolls.getAndSet(0));
        toRetMap.put("XenService", xenServicePolls.getAndSet(0));
        toRetMap.put("PrismAPI", prismAPIPolls.getAndSet(0));
        toRetMap.put("Service",servicePolls.getAndSet(0));
        toRetMap.put("FILE_FOLDER",fileFolderPolls.getAndSet(0));
        toRetMap.put("HWMON_SNMP",hardwareSNMPPolls.getAndSet(0));
        toRetMap.put("HWMON_VMWARE",hardwareVMWarePolls.getAndSet(0));
        toRetMap.put("RealTimeGraph_WMI",realTimeWMI.getAndSet(0));
        toRetMap.put("RealTimeGraph_CLI",realTimeCLI.getAndSet(0));
        toRetMap.put("RealTimeGraph_SNMP",realTimeSNMP.getAndSet(0));
        toRetMap.put("WMI_Total", wmiPolls.getAndSet(0));
        toRetMap.put("IPMI",ipmiPolls.getAndSet(0));
        return toRetMap;
    }

    public void incrementExpectedScheduleCount(int count)
    {
        ncmExpectedSchCount.addAndGet(count);
    }

    public void incrementSuccessScheduleCount(int count)
    {
        ncmSuccessSchCount.addAndGet(count);
    }

    public void incrementFailedScheduleCount(int count)
    {
        ncmFailedSchCount.addAndGet(count);
    }

    public void incrementNotScheduleCount(int count)
    {
        ncmNotSchCount.addAndGet(count);
    }

    /**
     * Reads without resetting, so counts keep growing until resetNCMCounterValues is called.
     */
    public Map<String,Integer> getNCMScheduleStatus()
    {
        Map<String,Integer> statusMap = new HashMap<String,Integer>();

        statusMap.put("expectedCount",ncmExpectedSchCount.get());
        statusMap.put("successCount",ncmSuccessSchCount.get());
        statusMap.put("failedCount",ncmFailedSchCount.get());
        statusMap.put("notPolledCount",ncmNotSchCount.get());

        return statusMap;
    }

    /**
     * Zeroes all four NCM counters, one after another.
     */
    public void resetNCMCounterValues()
    {
        ncmExpectedSchCount.getAndSet(0);
        ncmSuccessSchCount.getAndSet(0);
        ncmFailedSchCount.getAndSet(0);
        ncmNotSchCount.getAndSet(0);
    }
    
    /**
     * Forwards to EEDataProcessingStatHandler. On a probe with a real time, it uses the
     * four-argument call with the extra value 3; otherwise, including when time is -1, it uses the
     * three-argument call.
     */
    public void increamentModuleDataCount(String probeName,String notificationType,long time)
    {
        if(NmsUtil.isProbe && time != -1)
        {
            EEDataProcessingStatHandler.getInstance().addorUpdateValue(probeName, notificationType,time,3);
        }
        else
        {
            EEDataProcessingStatHandler.getInstance().addorUpdateValue(probeName, notificationType,time);
        }
    }
    
    /**
     * -1 marks that no time was given, which selects the three-argument handler call.
     */
    public void increamentModuleDataCount(String probeName,String notificationType)
    {
        increamentModuleDataCount(probeName, notificationType,-1);
    }
    
    /**
     * Returns a copy of the current map and replaces the field with an empty one, so later
     * additions go into the new map.
     */
    public Map<String,Map<String,Integer>> clearAndGetProbeVsModulesMap()
    {
        Map<String,Map<String,Integer>> probeVsModulesMapClone = new HashMap<String,Map<String,Integer>>(probeVsModulesMap);
        probeVsModulesMap = new HashMap<String,Map<String,Integer>>();
        return probeVsModulesMapClone;
    }
    
    /**
     * Writes one DataCollectionStatistics row straight away rather than through the batch queue.
     * The DataAccess exception is passed on to the caller.
     */
    public void addDiagnosticsFileRowDetails(String probeName,String tableName,Integer rowCount) throws Exception 
    {
        DataObject dataObj = DataAccess.constructDataObject();
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        String remarks = "";
        // Only the first call after class load gets the server-start remark; later calls store an
        // empty remark.
        if(isFirstTime)
        {
            remarks = "Server started.";
            isFirstTime = false;
        }
        Row row = new Row("DataCollectionStatistics");
        row.set("MODULE", tableName);
        row.set("COLLECTIONTIME", currTime);
        row.set("PROBENAME", probeName);
        // TYPE 2 is the value of the FILE constant.
        row.set("TYPE", 2);
        row.set("COUNT",rowCount);
        row.set("REMARKS", remarks);
        dataObj.addRow(row);
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate addDiagnosticsFileRowDetails :: dataObj :"+dataObj,3);
        DataAccess.add(dataObj);
    }

    /**
     * Counts events per region and type; for example, two calls with type X and region r1 leave r1
     * mapped to X=2.
     */
    public void incrementEventMap(String tempEvtType, String region) {

        Map<String,Long> eventMap; 
        // The inner map is created on the first event for a region.
        if ((eventMap = eventProbeMap.get(region)) == null)
        {
            eventProbeMap.put(region, eventMap = new HashMap<String,Long>());
        }

        Long prevCount = null;
        if ((prevCount= eventMap.get(tempEvtType)) == null)
        {
            eventMap.put(tempEvtType, 1L);
            return;
        }
            eventMap.put(tempEvtType, prevCount + 1L);
    }

    /**
     * Returns a copy of the outer map and starts a new empty one. The inner maps are shared with
     * the copy, not duplicated.
     */
    public Map<String,Map<String,Long>> getAndClearEventCount() {
        Map<String,Map<String,Long>> copyEventMap = new ConcurrentHashMap<String,Map<String,Long>>(eventProbeMap);
        eventProbeMap = new ConcurrentHashMap<String,Map<String,Long>>();
        return copyEventMap;
    }
    
    /**
     * Returns null for any name other than the two registered log tables.
     */
    public String getCurrentTable(String tableName)
    {
        String toReturn = null;
        if(tableName.equals("DataCollectionLog"))
        {
            toReturn = dataColTP.currentTable;
        }
        else if(tableName.equals("IntfDataCollectionLog"))
        {
            toReturn = intfDataColTP.currentTable;
        }
        return toReturn;
    }

    /**
     * Uses only the current table when the range starts within the cleanup interval for key 1 and
     * the period is null, empty or Today. For example, with an interval of 86 400 000 ms and
     * period Today, a start two hours ago gives only the current table; any other case asks
     * DynamicTableHandler for the tables covering the range.
     */
    public List getTableList(String tableName,String period, long startTime,long endTime)
    {
        long currTime = System.currentTimeMillis();
        List tableList = new ArrayList();
        if(startTime > currTime-DataMgmtHandler.getInstance().getCleanupInterval(1) && (period == null || period.equals("") || period.equalsIgnoreCase("Today")))
        {
            tableList.add(this.getCurrentTable(tableName));
        }
        else
        {
            tableList = DynamicTableHandler.getInstance().getTables(tableName,startTime,endTime);
        }
        return tableList;
    }
    
    /**
     * Expects the map returned by clearAndGetActualPolls and picks a subset. WMI takes the
     * WMI_Total entry.
     */
    public HashMap getPollRate(Map actualPolls)
    {
        HashMap pollRate = new HashMap();
        pollRate.put("SPOLL",actualPolls.get("SPOLL"));
        pollRate.put("WMI",actualPolls.get("WMI_Total"));
        pollRate.put("CLI",actualPolls.get("CLI"));
        // SNMP comes from OPMSnmpAPIUtil, not from the passed map.
        pollRate.put("SNMP",OPMSnmpAPIUtil.getInstance().getSnmpActualPolls());
        pollRate.put("VIWebService",actualPolls.get("VIWebService"));
        pollRate.put("XenService",actualPolls.get("XenService"));
        return pollRate;
    }
    
    public int getMaxInstancedMonitorsCount(){
        return maxInstancedMonitors.size();
    }
    public void addMaxInstancedMonitors(Object pdKey){
       maxInstancedMonitors.add(pdKey);
    }
    
    /**
     * Records ids only above the threshold: 11 is stored, 10 is not. Putting an id again updates
     * its count but keeps its first position.
     */
    public void addPollIdVsInstanceCount(long id, int instanceCount){
       if(instanceCount > instanceCountThresh){
           topMonitorsByInstanceCount.put(id, instanceCount);
       }
}
    
    /**
     * Returns the live map, not a copy, so callers see entries added later.
     */
    public LinkedHashMap getMonitorVsInstanceCount(){
        return topMonitorsByInstanceCount;
    }
}
