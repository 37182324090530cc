/*
 * Records, once per fixed interval, how many polls each monitoring protocol was expected to make,
 * how many succeeded, failed or were not polled, and stores one DataCollectionRate row per
 * protocol plus an NCM row. The run method starts a Timer, and each tick calls
 * getDataCollectionRate on most servers or getDataCollectionRateForCentral on server role 1, with
 * role 2 also writing probe statistics first. Expected counts come from PolledData poll periods,
 * success counts from the per-day stats, string-data and IfHCRaw tables, and failures and actual
 * polls from DataCollectionAudit. The mutable startTime field marks the start of each window, and
 * each cycle moves it forward by one interval, so the windows are back to back and follow
 * construction time, not the wall clock.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSnmpAPIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.PollDataStatsCollection;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.PolledDataCacheHandler;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This class provides information about collection status
 * (success/failure count) for all the protocols (only for the
 * particular interval). Default interval is 15 mins for central server,
 * for other servers interval is 1 hr.
 * <p/>
 * The following information is updated at every interval
 * (collectionTime, protocol, expectedPolls, actualPolls).
 */
public class DataCollectionRate extends Thread {
    /**
     * True until the first addDiagnosticStatus call, so only the first batch of rows after startup
     * carries the "Server started." remark.
     */
    private boolean isFirstTime;
    private DynamicTableHandler tableHandler;
    private long startTime;
    /**
     * Shared static window length in milliseconds; run sets it to 15 minutes on server role 1
     * before scheduling, and getTimeInterval exposes it.
     */
    private static long interval = 3600 * 1000;
    /**
     * Stays 3600 even when interval is shortened; the expected-count queries use it as the hourly
     * base that timePeriod then scales.
     */
    private static long intervalInSeconds = 3600;
    /**
     * Counts getDataCollectionRate cycles so the SNMP polling properties are refreshed on every
     * second cycle.
     */
    private int snmpSessionCheck;
    private static DataCollectionRate instance;
    private DataCollectionAudit audit = DataCollectionAudit.getInstance();
    /**
     * Static but assigned only in the constructor, so getExcludeCondition returns null until
     * getInstance has been called once.
     */
    private static String excludeCondition;
    /**
     * Protocols reported in every regular cycle; each one gets a row, with zeros when it has no
     * expected polls.
     */
    private static String[] protocols = {"SNMP", "SNMP_BULK", "WMI", "SPOLL", "CLI", "INTF", "XenService", "VIWMI", "VIWebService", "PrismAPI", "SCRIPT", "URL", "FILE_FOLDER", "HWMON_SNMP", "HWMON_VMWARE", "Service", "RealTimeGraph_WMI", "RealTimeGraph_CLI", "RealTimeGraph_SNMP", "IPMI"};

    /**
     * Starts the first window at construction time; the first tick fires interval plus two minutes
     * later and covers [startTime, startTime + interval).
     */
    private DataCollectionRate() {
        this.tableHandler = DynamicTableHandler.getInstance();
        this.startTime = System.currentTimeMillis();
        this.isFirstTime = true;
        excludeCondition = "pd.ACTIVE='true' and pd.NAME not in ('hrStorageAllocationUnits', 'hrStorageType', 'hrStorageAllocationUnits_RAM', 'hrStorageType_RAM', 'hrStorageUsed_RAM', 'VMware_HardwareMonitoring') and POLICYNAME != 'IPSLA'";
    }

    /**
     * Singleton. use this method to get the instance of this class.
     *
     * @return instance of DataCollectionRate
     */
    public static DataCollectionRate getInstance() {
        // Double-checked creation: the lock is only taken while no instance exists, and the inner
        // null check stops two racing threads from each building one.
        if (instance == null) {
            synchronized (DataCollectionRate.class) {
                instance = (instance == null) ? new DataCollectionRate() : instance;
            }
        }
        return instance;
    }

    /**
     * Returns as soon as the task is scheduled; all later work runs on the named Timer thread, not
     * on this thread.
     */
    @Override
    public void run() {
        try {
            Timer timer = new Timer("DataCollectionRate_Timer");
            long timeDelay = 2 * 60 * 1000L;
            // The interval has to be changed before schedule is called, since the period passed to
            // the Timer is read once here.
            if (NmsUtil.getServerRole() == 1) {
                interval = 15 * 60 * 1000; // 15 mins
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (NmsUtil.getServerRole() == 1) {
                            getInstance().getDataCollectionRateForCentral();
                        } else {
                            // The probe statistics write has its own catch, so a failure there
                            // does not stop the regular collection cycle that follows.
                            if (NmsUtil.getServerRole() == 2) {
                                try {
                                    getInstance().addDiagnosticsRowDetails();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            getInstance().getDataCollectionRate();
                            // Poll-data statistics are collected after the rate rows on the same
                            // timer tick, so a slow run delays the next tick.
                            PollDataStatsCollection pollDataobj = new PollDataStatsCollection();
                            pollDataobj.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, interval + timeDelay, interval);
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Calculate and add the status of Data collection (expectedPolls, actualPolls)
     * successPolls, failedPolls, pollPercentage, successPercentage to table .
     */
    private void getDataCollectionRate() {
        // The window end comes from the stored startTime, not the clock, so a late tick still
        // reports a window exactly one interval long.
        long endTime = this.startTime + interval;
        try {
            ++snmpSessionCheck;
            NumberFormat nft = NumberFormat.getInstance(Locale.US);
            nft.setMaximumFractionDigits(2);
            nft.setGroupingUsed(false);
            // The audit's actual-poll counters are cleared as they are read, so each cycle sees
            // only polls made since the last one.
            Map<String, Integer> actualPollingMap = audit.clearAndGetActualPolls();
            Map<String, Map<String, Integer>> failedMap = this.audit.getFailedCount(new OpManagerTimeStamp(this.startTime), new OpManagerTimeStamp(endTime));
            HashMap<String, Long> pollRate = audit.getPollRate(actualPollingMap);
            // Window length in seconds, e.g. 3600 for a one-hour interval or 900 for 15 minutes;
            // it scales the hourly expected counts.
            int timePeriod = (int) ((endTime - this.startTime) / 1000);
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: timePeriod: " + timePeriod, 3);
            OpManagerLogger.DAIO_ERR.log("PolledDataCache:: On demand loads count: " + PolledDataCacheHandler.getInstance().getOndemandLoads(), 3);

            Map<String, Integer> expectedPollingMap = this.getExpectedPollingCount(timePeriod);
            Map<String, Integer> successPollingMap = this.getSuccessPollingCount(expectedPollingMap, this.startTime, endTime);

            Map<String, Map> map = new HashMap<>();
            Map<String, Integer> pollingDetails = null;
            Integer overallExpectedCount = 0;
            Integer overallSuccessCount = 0;
            Integer overallFailedCount = 0;
            float overallPollPercent;
            float overallSuccessPercent;
            Integer expectedCount;
            Integer successCount;
            Integer failedCount;
            Integer actualPollCount;
            // Protocols whose actual poll count is still reported when they have no expected
            // polls.
            ArrayList expProtocols = new ArrayList(Arrays.asList("FILE_FOLDER", "Service", "RealTimeGraph_WMI", "RealTimeGraph_CLI", "RealTimeGraph_SNMP", "HWMON_SNMP", "HWMON_VMWARE", "IPMI"));

            int totalActualPollCount = 0;
            for (String protocol : protocols) {
                pollingDetails = new HashMap<>();
                map.put(protocol, pollingDetails);
                expectedCount = expectedPollingMap.get(protocol);
                failedCount = null;
                Map<String, Integer> temp;
                Integer deviceDown;
                // Polls to devices that were down are taken out of the expected count, e.g. 100
                // expected with 10 device-down leaves 90.
                if (expectedCount != null) {
                    temp = failedMap.get(protocol);
                    if (temp != null) {
                        failedCount = temp.get("failedCount");
                        deviceDown = temp.get("deviceDown");
                        if (deviceDown != null && deviceDown != 0) {
                            expectedCount -= deviceDown;
                        }
                    }
                }
                // The clamps keep success plus failed within expected, so notPolledCount is never
                // negative: expected 90, success 95 becomes 90 and failed drops to 0; expected
                // 100, success 70, failed 40 becomes failed 30, notPolled 0.
                if (expectedCount != null && expectedCount > 0) {
                    if ((successCount = successPollingMap.get(protocol)) == null) {
                        successCount = 0;
                    }
                    if (successCount > expectedCount) {
                        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: success polling " + successCount + " is greater than expected polling " + expectedCount + " for " + protocol, 3);
                        successCount = expectedCount;
                    }
                    if (failedCount == null) {
                        failedCount = 0;
                    }
                    int maxFailedCount = expectedCount - successCount;
                    if (failedCount > maxFailedCount) {
                        failedCount = maxFailedCount;
                    }
                    actualPollCount = actualPollingMap.get(protocol);
                    // Only protocols with a positive expected count add to the total used for the
                    // average polls per second.
                    if (actualPollCount != null) {
                        totalActualPollCount += actualPollCount;
                    }
                    pollingDetails.put("expectedCount", expectedCount);
                    pollingDetails.put("successCount", successCount);
                    pollingDetails.put("failedCount", failedCount);
                    pollingDetails.put("notPolledCount", expectedCount - (successCount + failedCount));
                    pollingDetails.put("actualPollCount", (actualPollCount == null) ? 0 : actualPollCount);

                    overallExpectedCount += expectedCount;   // adding polls count
                    overallSuccessCount += successCount;
                    overallFailedCount += failedCount;
                } else {
                    pollingDetails.put("expectedCount", 0);
                    pollingDetails.put("successCount", 0);
                    pollingDetails.put("failedCount", 0);
                    pollingDetails.put("notPolledCount", 0);
                    if (expProtocols.contains(protocol)) {
                        actualPollCount = actualPollingMap.get(protocol);
                        pollingDetails.put("actualPollCount", (actualPollCount == null) ? 0 : actualPollCount);
                    } else {
                        pollingDetails.put("actualPollCount", 0);
                    }
                    overallPollPercent = 0;
                    overallSuccessPercent = 0;
                }
            }
            // snmpSessionCheck reaches 2 on every second cycle; resetting it starts the count
            // again.
            if (snmpSessionCheck == 2) {
                OPMSnmpAPIUtil.getInstance().updateSnmpPollingProps(actualPollingMap);   // updating SNMP polling properties every second interval
                snmpSessionCheck = 0;
            }
            // Integer division on both sides, e.g. 720000 actual polls over a 3600-second window
            // gives 200.
            long avgPollsPerSec = totalActualPollCount / ((endTime - this.startTime) / 1000);
            // Poll percentage counts both successes and failures as polled; success percentage
            // counts only successes, e.g. 80 success, 10 failed, 100 expected gives 90 and 80.
            double pollPercentage = (double) ((overallSuccessCount + overallFailedCount) * 100) / overallExpectedCount;
            // The US-locale formatter with two fraction digits and no grouping produces text
            // Float.parseFloat can read back, e.g. 97.456 becomes 97.46.
            overallPollPercent = Float.parseFloat(nft.format(pollPercentage));
            double pollSuccessPercentage = (double) (overallSuccessCount * 100) / overallExpectedCount;
            overallSuccessPercent = Float.parseFloat(nft.format(pollSuccessPercentage));
            Map data = new HashMap();
            data.put("avgPollsPerSec", avgPollsPerSec);
            data.put("overAllPollPercentage", overallPollPercent);
            data.put("overAllSuccessPercentage", overallSuccessPercent);
            SystemPerformanceDetails.getInstance().updateValuesInCache("DataCollection", data, System.currentTimeMillis());
            OpManagerLogger.DAIO_ERR.log("OpManager average polls per second : " + avgPollsPerSec + " Sucess Poll Percentage : " + overallSuccessPercent, 3);
            // Events, NCM rows and protocol rows are written after the cache update; each step's
            // exception reaches the outer catch and skips the steps after it.
            this.addEventsCountStatus();
            // Runs before the protocol rows are added, so on the first cycle the NCM row is the
            // one that takes the "Server started." remark.
            this.getNCMBackupCollectionRate(timePeriod);
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: map :" + map, 3);
            Timestamp currTime = new Timestamp(endTime);
            this.addDiagnosticStatus(map, currTime);
            this.addPollRate(pollRate, currTime);
            printExpectedCount_PDsWithStoreDataDisabled(timePeriod);
            // A thread dump is taken on a separate thread so the timer tick does not wait for it.
            if (overallSuccessPercent < 30) { //collect thread dump if success rate is less than 30%
                Thread td = new Thread(new Runnable() {
                    public void run() {
                        GenerateThreadDump.getInstance().generate(2, 20, 1);
                    }
                });
                td.start();
            }
            Map cacheStats = ITOMCacheUtil.getInstance().getAllCacheStats();
            OpManagerLogger.CACHE_OUT.log("Cache Statistics : map : " + cacheStats, 3);
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        // Outside the try, so the window advances even when the cycle throws, and a failed window
        // is not retried.
        this.startTime = endTime;
    }

    /**
     * Retrieve the count of events and add them to table. only applicable
     * of Central server.
     *
     * @throws Exception
     */
    private void getDataCollectionRateForCentral() throws Exception {
        // Central servers only move the window forward and record probe and event rows; no
        // per-protocol polling rows are written here.
        long endTime = this.startTime + interval;
        int timePeriod = (int) ((endTime - this.startTime) / 1000);
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: timePeriod: " + timePeriod, 3);
        this.addDiagnosticsRowDetails();
        this.addEventsCountStatusForCentral();
        this.startTime = endTime;
    }

    /**
     * Writes each probe's collected statistics with the current wall-clock time; it is called on
     * timer ticks for roles 1 and 2 and once more from shutDown.
     */
    private void addDiagnosticsRowDetails() throws DataAccessException {
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        Map<String, EEDataProcessingStatHandler.DataCollectionStatistics> clonedprobeMap = EEDataProcessingStatHandler.getInstance().getClonedProbeVsModuleMap();

        // An exception on one probe is only logged and ends the loop, so the probes after it are
        // not written in that call.
        try{
            for (Map.Entry<String, EEDataProcessingStatHandler.DataCollectionStatistics> entry: clonedprobeMap.entrySet()) {
                EEDataProcessingStatHandler.DataCollectionStatistics edr = entry.getValue();
                edr.addObject(currTime);
            }
        } catch (Exception e){
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate addDiagnosticsRowDetails :: dataObj :", 4);
        }
    }

    private void getNCMBackupCollectionRate(int timePeriod) {
        // Converts seconds to whole hours with a floor of one, e.g. 900 becomes 0 and then 1, and
        // 7200 becomes 2.
        timePeriod = Math.max(timePeriod / 3600, 1); //time in hours
        Map<String, Map> map = new HashMap<>();
        Map<String, Integer> pollingDetails = new HashMap<>();
        try {
            Map<String, Integer> scheduledMap = this.audit.getNCMScheduleStatus();
            // Counters are reset right after reading, so the next cycle counts only backups made
            // after this point.
            audit.resetNCMCounterValues();
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getNCMBackupCollectionRate: scheduledMap : " + scheduledMap, 3);
            pollingDetails.put("actualPollCount", 0);
            if (!scheduledMap.isEmpty()) {
                int successCount = scheduledMap.get("successCount").intValue();
                int successPerSecond;
                // Rounds a small nonzero count up to 1, e.g. 1 success over 2 hours gives 1
                // instead of 0; otherwise 50 successes over 1 hour gives 50.
                if (successCount != 0 && successCount < timePeriod) {
                    successPerSecond = 1;
                } else {
                    successPerSecond = successCount / timePeriod;
                }
                SystemPerformanceDetails.getInstance().updateCache("NCMBackupRate", successPerSecond, System.currentTimeMillis());
                pollingDetails.put("expectedCount", scheduledMap.get("expectedCount"));
                pollingDetails.put("successCount", successCount);
                pollingDetails.put("failedCount", scheduledMap.get("failedCount"));
                pollingDetails.put("notPolledCount", scheduledMap.get("notPolledCount"));
            }
            // When the schedule map is empty the NCM row is still written, with only
            // actualPollCount set and the other columns left null.
            map.put("NCM", pollingDetails);
            // startTime has not yet moved forward at this point, so this equals the window end
            // used for the protocol rows.
            Timestamp currTime = new Timestamp(this.startTime + interval);
            addDiagnosticStatus(map, currTime);
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * Add the Rows to DataCollectionRate table
     * data like time expectedPolls, actualPoll are collected.
     * For each row remarks will be enabled only for first entry.
     *
     * @param map      -----'pollingDetails'
     * @param currTime
     * @throws DataAccessException
     */
    private void addDiagnosticStatus(Map<String, Map> map, Timestamp currTime) throws DataAccessException {
        // All rows of one call are added together in a single DataAccess.add call.
        DataObject dataObj = DataAccess.constructDataObject();
        String remarks = "";
        if (this.isFirstTime) //marke the first entry with server start
        {
            remarks = "Server started.";
            this.isFirstTime = false;
        }
        for (Map.Entry<String, Map> entry : map.entrySet()) {
            String protocol = entry.getKey();
            Map<String, Integer> protocolDetails = entry.getValue();
            Row row = new Row("DataCollectionRate");
            row.set("PROTOCOL", protocol);
            row.set("COLLECTIONTIME", currTime);
            row.set("EXPECTEDPOLLS", protocolDetails.get("expectedCount"));
            row.set("SUCCESSCOUNT", protocolDetails.get("successCount"));
            row.set("FAILURECOUNT", protocolDetails.get("failedCount"));
            row.set("NOTPOLLEDCOUNT", protocolDetails.get("notPolledCount"));
            row.set("ACTUALPOLLS", protocolDetails.get("actualPollCount"));
            row.set("REMARKS", remarks);
            dataObj.addRow(row);
        }
        DataAccess.add(dataObj);
    }

    /**
     * Add events rows count to table  (Time,EventType, count)
     * Applicable for Managed Servers only.
     *
     * @throws DataAccessException
     */
    private void addEventsCountStatus() throws DataAccessException {
        // The event counts are cleared as they are read; an empty map means nothing is written and
        // the call returns early.
        DataObject dataObj = DataAccess.constructDataObject();
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        Map<String, Long> eventsCount = EventMgr.emgr.getAndClearEventCount();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getFaultRate :" + eventsCount, 3);
        if (eventsCount.size() == 0) {
            return;
        }
        Row row;
        for (Map.Entry<String, Long> entry : eventsCount.entrySet()) {
            row = new Row("FaultRate");
            row.set("Time", currTime);
            row.set("EventType", entry.getKey());
            row.set("Count", entry.getValue());
            dataObj.addRow(row);
        }
        DataAccess.add(dataObj);

    }

    /**
     * Add events rows count to table  (Time,EventType, count)
     * Applicable for Central Server only.
     *
     * @throws DataAccessException
     */
    private void addEventsCountStatusForCentral() throws DataAccessException {
        DataObject dataObj = DataAccess.constructDataObject();
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        // Counts are grouped by probe, and each row carries the probe name beside the event type
        // and count.
        Map<String, Map<String, Long>> eventsCount = DataCollectionAudit.getInstance().getAndClearEventCount();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: addEventsCountStatusForCentral :" + eventsCount, 3);
        if (eventsCount.size() == 0) {
            return;
        }
        Row row;
        Map<String, Long> temp;
        String probe;
        for (Map.Entry<String, Map<String, Long>> probeEntry : eventsCount.entrySet()) {
            probe = probeEntry.getKey();
            temp = probeEntry.getValue();
            for (Map.Entry<String, Long> entry : temp.entrySet()) {
                row = new Row("FaultRate");
                row.set("Time", currTime);
                row.set("EventType", entry.getKey());
                row.set("Count", entry.getValue());
                row.set("ProbeName", probe);
                dataObj.addRow(row);
            }
        }
        DataAccess.add(dataObj);
    }

    /**
     * Construct Query to calculate the number of successful polls by using stats data tables,
     * ifHCRaw Table and StringData tables.
     *
     * @param expectedPollingMap
     * @param startTime
     * @param endTime
     * @return
     */
    private Map<String, Integer> getSuccessPollingCount(Map<String, Integer> expectedPollingMap, long startTime, long endTime) {
        // INTF is missing from the stats-table query, so its count is taken from the IfHCRaw
        // tables and only when INTF has a nonzero expected count.
        Map<String, Integer> successPollingMap = this.getPollingCountFromStatsTable(expectedPollingMap, startTime, endTime);
        Integer intfExpectCount = expectedPollingMap.get("INTF");
        if (intfExpectCount != null && intfExpectCount != 0) {
            successPollingMap.put("INTF", this.getPollingCountFromIntfStatsTable(startTime, endTime));
        }
        return successPollingMap;
    }

    /**
     * Provides details about number of successful polls for the protocol from stats data and string data tables
     *
     * @param expectedPollingMap
     * @param startTime
     * @param endTime
     * @return
     */
    private Map<String, Integer> getPollingCountFromStatsTable(Map<String, Integer> expectedPollingMap, long startTime, long endTime) {
        Map<String, Integer> successPollingMap = new HashMap<>();
        // Only protocols with a nonzero expected count enter the IN list; the list is built as
        // quoted values with a trailing comma, which is removed below.
        String[] protocols = {"SNMP", "SNMP_BULK", "WMI", "SPOLL", "CLI", "XenService", "VIWMI", "VIWebService", "PrismAPI", "SCRIPT", "URL", "HWMON", "IPMI"};
        StringBuilder protocolBuf = new StringBuilder();
        Integer expectedCount;
        for (String protocol : protocols) {
            expectedCount = expectedPollingMap.get(protocol);
            if (expectedCount != null && expectedCount != 0) {
                protocolBuf.append("'").append(protocol).append("',");
            }
        }
        // With no protocol expected, no query is run and the map comes back empty, so every
        // protocol later counts zero successes.
        if (protocolBuf.length() <= 0) {
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate::getSuccessPollingCount:Expected polling count is zero for all the protocols.", 3);
            return successPollingMap;
        }
        protocolBuf.deleteCharAt(protocolBuf.lastIndexOf(","));
        // A day's table exists only once a value was stored in it, so only the existing ones are read.
        List<String> tableList = SystemInfoUtil.getInstance().checkAndGetExistingTables(StatsDataDBUtil.getInstance().getTables("STATSDATA", startTime, endTime));
        List<String> list =  SystemInfoUtil.getInstance().checkAndGetExistingTables(StatsDataDBUtil.getInstance().getTables("STRINGDATA", startTime, endTime));
        tableList.addAll(list);
        if (tableList.isEmpty()) {
            return successPollingMap;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select count(id), PROTOCOL from (");
        for (String tableName : tableList) {
            // Grouping by POLLID, TTIME and PROTOCOL counts one success per poll per timestamp in
            // each table, even if that poll stored several values then; union all keeps the rows
            // of every table.
            sb.append("select POLLID as id, PROTOCOL from PolledData pd inner join ").append(tableName).append(" sd on pd.ID=sd.POLLID where pd.PROTOCOL in (" + protocolBuf.toString() + ") and sd.TTIME >= ").append(startTime).append(" and sd.TTIME < ").append(endTime).append(" group by POLLID,TTIME,PROTOCOL").append(" union all ");
        }
        // This strips the trailing "union all" (tableList is not empty here).
        int index = sb.lastIndexOf("union all");
        sb.delete(index, index + "union all".length()).append(") as temp group by PROTOCOL");
        String qry = sb.toString();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getSuccessPollingCount: qry : " + qry, 3);
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(qry);
            while (rs.next()) {
                // Keyed by PROTOCOL from the database, so a protocol with no stored rows is
                // missing from the map and is treated as zero by the caller.
                successPollingMap.put(rs.getString(2), rs.getInt(1));
            }
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return successPollingMap;
    }

    /**
     * Provides details about number of successful polls for the protocol INTF from ifHCRaw table.
     *
     * @param st
     * @param et
     * @return
     */
    private Integer getPollingCountFromIntfStatsTable(long st, long et) {
        // The tables are named from suffixes, and each one is read as IFHCRAW_ plus the suffix; no
        // table means 0 without a query.
        List<String> tableList = tableHandler.getTables("IfHCRaw", st, et);
        if (tableList.isEmpty()) {
            return 0;
        }
        Timestamp startTime = new OpManagerTimeStamp(st);
        Timestamp endTime = new OpManagerTimeStamp(et);

        StringBuilder sb = new StringBuilder();
        sb.append("select sum(countValue) from (");
        String tableName;
        for (String suffix : tableList) {
            tableName = "IFHCRAW_" + suffix;
            // Counts every row stored in the window in each table and sums the counts, so each
            // stored interface row counts as one successful poll.
            sb.append("select count(*) as countValue from ").append(tableName)
                    .append(" where COLLECTIONTIME >= '").append(startTime).append("' and COLLECTIONTIME < '").append(endTime)
                    .append("' union all ");
        }
        int index = sb.lastIndexOf("union all");
        sb.delete(index, index + "union all".length()).append(") as temp");
        String qry = sb.toString();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getIntfSuccessPollingCount: qry : " + qry, 3);
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(qry);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        // Also returned when the query gives no row or fails, so failures show up as zero INTF
        // successes.
        return 0;
    }

    /**
     * Provides details about number of expected polls for the protocols from PolledData table
     *
     * @param timePeriod
     * @return
     */
    private Map<String, Integer> getExpectedPollingCount(int timePeriod) {
        Map<String, Integer> pollingCount = new HashMap<>();
        ResultSet rs = null;
        try {
            // INTF is counted from PolledData unless leeEnabled is set, in which case it is
            // counted from SnmpInterface below.
            String intfProtocol = NmsUtil.leeEnabled ? "" : ",'INTF'";
            String qry = "select PROTOCOL, SUM(" + intervalInSeconds + "/PERIOD) from PolledData pd"
                    + " where PROTOCOL IN ('SNMP','SNMP_BULK','WMI','CLI','XenService','VIWebService','VIWMI', 'PrismAPI', 'SCRIPT', 'URL', 'HWMON', 'SPOLL','IPMI'"
                    + intfProtocol + ") and " + excludeCondition + " group by PROTOCOL";

            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: Expected polling count query : " + qry, 3);
            rs = NmsUtil.relapi.query(qry);
            while (rs.next()) {
                // Scales the hourly sum to the window, e.g. 1000 polls with PERIOD 300 give 12000
                // per hour, and a 900-second window gives 12000*900/3600 = 3000.
                pollingCount.put(rs.getString(1), rs.getInt(2) * timePeriod / (int) intervalInSeconds);
            }
            if (NmsUtil.leeEnabled) {
                pollingCount.put("INTF", this.getIntfExpectedPollingCount(timePeriod));
            }
        } catch (Exception ex) {
            // A failure part way through returns whatever counts were read so far.
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return pollingCount;
    }

    /**
     * Provides details about number of expected polls for the protocol INTF from SnmpInterface table
     *
     * @param timePeriod
     * @return
     */
    private Integer getIntfExpectedPollingCount(int timePeriod) {
        ResultSet rs = null;
        try {
            // Counts only managed, non-subinterface interfaces, each weighted by how many times
            // its POLLINTERVAL fits in an hour.
            String qry = "select SUM(" + intervalInSeconds + "/POLLINTERVAL) from ManagedObject mo inner join SnmpInterface si on mo.NAME=si.NAME where si.ISSUBINTERFACE != 'true' and mo.MANAGED = 'true'";
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: Interface expected count query : " + qry, 3);
            rs = NmsUtil.relapi.query(qry);
            if (rs.next()) {
                return rs.getInt(1) * timePeriod / (int) intervalInSeconds;
            }
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return 0;
    }

    public static long getTimeInterval() {
        return interval;
    }

    private void addPollRate(HashMap<String, Long> pollRate, Timestamp currTime) {
        DataObject dataObj = null;
        try {
            dataObj = DataAccess.constructDataObject();
            for (Map.Entry entry : pollRate.entrySet()) {
                Row row = new Row("OpManagerPollRate");
                row.set("PROTOCOL", entry.getKey());
                row.set("COLLECTIONTIME", currTime);
                row.set("ACTUALPOLLS", entry.getValue());
                dataObj.addRow(row);
            }
            DataAccess.add(dataObj);
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: PollRate Updated ", 3);
        } catch (DataAccessException e) {
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: Exception occurred while updating PollRate :: " + e, 3);
        }
    }

    public static int getProtocolsCount() {
        // Returns 21 for the 20 listed protocols; each regular cycle also writes one NCM row
        // besides those 20.
        return protocols.length + 1;
    }

    public static String getExcludeCondition() {
        return excludeCondition;
    }

    /*
     * fn to get count of expected polling for PDs with store data disabled
     */
    private void printExpectedCount_PDsWithStoreDataDisabled(int timePeriod) {
        // Uses the same hourly scaling as getExpectedPollingCount, limited to PolledData whose
        // SSAVE is not 'true'; the result is only logged.
        String qry = "select PROTOCOL, SUM(" + intervalInSeconds + "/PERIOD) from PolledData pd"
                + " where PROTOCOL IN ('SNMP','SNMP_BULK','WMI','CLI','XenService','VIWebService','VIWMI', 'PrismAPI', 'SCRIPT', 'URL', 'HWMON', 'SPOLL','IPMI', 'INTF') and not pd.SSAVE='true' and "
                + excludeCondition + " group by PROTOCOL";

        JSONObject protocolSaveDisabled = new JSONObject();
        // The try-with-resources closes the result set even when a row fails to read.
        try (ResultSet rs = NmsUtil.relapi.query(qry);) {
            while (rs.next()) {
                protocolSaveDisabled.put(rs.getString(1), rs.getInt(2) * timePeriod / (int) intervalInSeconds);
            }
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate :: PDs with store data disabled :: Expected count : " + protocolSaveDisabled, 3);
        } catch (Exception e){
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate :: Exception occurred :: " + e, 3);
        }
    }

    /**
     * Writes the probe statistics one last time; any exception is printed and not rethrown.
     */
    public void shutDown() {
        try {
            addDiagnosticsRowDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
