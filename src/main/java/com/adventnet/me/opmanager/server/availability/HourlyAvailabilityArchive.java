/*
 * Rolls availability data from six per-hour source tables into the hourly element-availability
 * table, one clock hour at a time. Each archive query is the QUERY value of a Properties entry;
 * regex substitution fills in the physical source tables, the destination table and the hour
 * bounds before the query runs. doArchive handles the hour that just ended and pauses the
 * availability scheduler around its work, while startUpArchive and reRunArchive walk a range of
 * hours through runArchiveForPeriod and executeArchiveQueryForPeriod, which skip hours already
 * archived and collect a result code per hour. Archive attempts call notifyArchiveEvent for the
 * rows written, also announce the history tables on server role 2, and end by writing an audit
 * entry and returning the backend connection; reRunArchiveSender repeats only the notifications.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataArchiveIfc;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.dataarchiver.historic.DumpHistoricData;
import com.adventnet.me.opmanager.server.dataarchiver.historic.HistoricDataConstants;
import com.adventnet.me.opmanager.server.dataarchiver.historic.HistoricDataParams;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.NotifyMonitorEvents;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Implements the archiver contract for the hourly availability table; notifyArchiveEvent and
 * notifyArchiveEventWithLock are inherited from NotifyMonitorEvents, as they are called here
 * without being declared. The class has no fields, so its methods share state only through the
 * handlers they obtain from getInstance and through this object's monitor, used by
 * waitTillCurrentTasksFinished.
 */
public class HourlyAvailabilityArchive extends NotifyMonitorEvents implements DataArchiveIfc
{
    /**
     * Archives the hour that ended at the latest hour boundary, running every QUERY in tableProps
     * against that hour. Returns false only when no queries are given; a scheduler that cannot be
     * obtained still gives true after logging. Per-query failures are logged, audited and raised
     * as self-monitoring events without changing the result, while an exception outside the
     * per-query try, such as a null QUERY or a missing source table, leaves the method after
     * scheduling is resumed.
     */
    @Override
    public boolean doArchive(Properties[] tableProps) {

        // Used only for the total-duration log line at the end.
        long startMillis = System.currentTimeMillis();
        OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: Started");
        Map operationsMap = OpManagerServerUtil.auditOperations;

        // Checked before any table lookup or scheduler pause, so an empty call has no effect
        // beyond the log line.
        if (tableProps == null || tableProps.length == 0) {
            OpManagerLogger.ARCHIVE_OUT
                    .info("HourlyAvailabilityArchive ::: returned as no tableprops");
            return false;
        }

        // Physical name of the hourly destination, resolved from its logical name; it replaces
        // $destinationTable in each query and is the table whose archive time is updated after
        // success.
        final String targetTable = AvailabilityDataTableHandler.getInstance().getTableName(
                "ElementAvailabilityHourly");

        // Logical names of the six per-hour source tables; all six are substituted into every
        // query, so each must be present in the lookup result below.
        final String[] hourlyDataTables = { "TempDownTimeHourly", "TempDependentUnavailableHourly",
                                           "TempOnHoldHourly", "TempOnMaintenanceHourly",
                                           "TempParentDownHourly", "TempNotMonitoredHourly" };
        // Each listed key is expected to map to a list whose first entry is the physical table for
        // that hour. The substitutions below read get(0) directly, outside the try block: a missing
        // one ends the run, with scheduling resumed.
        LinkedHashMap tables = (LinkedHashMap) AvailabilityDataTableHandler.getInstance()
                .getTableListForTimeFrame(
                                          new Long(getRoundHour().getTime() - 1 * 60 * 60 * 1000),
                                          new Long(getRoundHour().getTime()), hourlyDataTables);

        LinkedHashMap historyTablesForCSNotification = null;
        // History tables are looked up only on server role 2, and notifyTempTables is called in
        // doArchive only under the same check, so this map is never read while still null.
        if (NmsUtil.getServerRole() == 2) {
            historyTablesForCSNotification = (LinkedHashMap) AvailabilityDataTableHandler
                    .getInstance().getTableListForTimeFrame(
                                                            new Long(
                                                                     getRoundHour().getTime()
                                                                             - 1 * 60 * 60 * 1000),
                                                            new Long(getRoundHour().getTime()),
                                                            AvailabilityReportConstants.HISTORY_TABLES);
        }
        // Supplies the hour bounds used in substitution. Example: a run at 14:37:12.456 gives
        // 14:00:00.000, so START_OF_HOUR is the millis of 13:00, END_OF_HOUR the millis of 14:00,
        // and HOUR_AND_DAY the timestamp text for 14:00.
        Timestamp currTime = getRoundHour();

        final long millis = currTime.getTime();
        final String startOfHour = Long.toString(millis - (1 * 60 * 60 * 1000));
        final String endOfHour = Long.toString(millis);
        final String hourAndDay = currTime.toString();
        // Moves the same Timestamp back one hour only after hourAndDay has been captured as a
        // string, so that text is unaffected; startTS is then the archived hour's start (13:00 in
        // the example), used as the lower ENDTIME bound for history-table notifications.
        currTime.setHours(currTime.getHours() - 1);
        String startTS = currTime.toString();
       
        AvailabilityScheduler availSchd = null;
        try {
            // Without the scheduler the run is skipped but reported as true, and no suspend is
            // attempted on a scheduler that failed to initialise.
            availSchd = AvailabilityScheduler.getInstance();
        } catch (BadInitializeException bie) {
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                            "HourlyAvailabilityArchive ::: Exception 1 ", bie);
            return true;
        }

        // Scheduling is paused and active tasks get a bounded wait before any query reads the
        // hourly source tables; the outer finally is where scheduling is resumed.
        availSchd.suspendScheduling();
        waitTillCurrentTasksFinished(availSchd);

        String query = null;
        long beginId = NmsUtil.getBatch_StartID();
        long endId = beginId + 10000000000l;
        String startHour = String.valueOf(startOfHour);
        String endHour = String.valueOf(endOfHour);
        // Created once and reused for every query, so each iteration overwrites the same keys
        // before its audit entry is written.
        Properties auditProps = new Properties();
        try {
        // Every entry in tableProps supplies one query; all of them run against the same hour and
        // the same destination table.
        for (int i = 0; i < tableProps.length; i++) {
            query = tableProps[i].getProperty("QUERY");
            // The dollar sign is escaped because an unescaped $ is an end-of-input anchor in a
            // regular expression and would not match the literal placeholder text.
            query = findAndReplaceAll(query, "\\$TempDownTimeHourly", (String) ((ArrayList) tables
                    .get("TempDownTimeHourly")).get(0));
            query = findAndReplaceAll(query, "\\$TempDependentUnavailableHourly",
                                      (String) ((ArrayList) tables
                                              .get("TempDependentUnavailableHourly")).get(0));
            query = findAndReplaceAll(query, "\\$TempOnHoldHourly", (String) ((ArrayList) tables
                    .get("TempOnHoldHourly")).get(0));
            query = findAndReplaceAll(query, "\\$TempOnMaintenanceHourly",
                                      (String) ((ArrayList) tables.get("TempOnMaintenanceHourly"))
                                              .get(0));
            query = findAndReplaceAll(query, "\\$TempParentDownHourly",
                                      (String) ((ArrayList) tables.get("TempParentDownHourly"))
                                              .get(0));
            query = findAndReplaceAll(query, "\\$TempNotMonitoredHourly",
                                      (String) ((ArrayList) tables.get("TempNotMonitoredHourly"))
                                              .get(0));
            String notificationQuery = query;
            // Destination and hour values are substituted after the source tables; $HOUR_AND_DAY
            // receives the end of the hour, the same value used in the COLLECTIONTIME criteria
            // passed to notifyArchiveEvent below.
            query = findAndReplaceAll(query, "\\$destinationTable", targetTable);
            query = findAndReplaceAll(query, "\\$HOUR_AND_DAY", hourAndDay);
            query = findAndReplaceAll(query, "\\$START_OF_HOUR", startOfHour);
            query = findAndReplaceAll(query, "\\$END_OF_HOUR", endOfHour);
            OpManagerLogger.ARCHIVE_OUT
                    .info("HourlyAvailabilityArchive ::: query to be executed is " + query);
            try {
                // Audit fields shared by all outcomes are set before validation, so the finally
                // block can write an entry whichever branch runs.
                auditProps.put("OPERATIONID",
                               operationsMap.get("webclient.audit.hourlyarchiving") + "");
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("USERNAME", "System");
                auditProps.put("MOID", "-1");
                // An invalid query is never executed; it is audited, logged and reported as a
                // self-monitoring archive failure instead.
                if (OpManagerUtil.getInstance().isValidQuery(query)) {
                    // Work happens only when a backend connection can be locked to this thread; if
                    // the lock is refused the query is skipped without a failure event, and the
                    // finally block still returns the connection.
                    if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
                        long stTime = System.currentTimeMillis();
                        // The time measured around this call is what the audit reports as the
                        // archive execution time.
                        OpManagerUtil.getInstance().checkCreateAndArchiveTable(targetTable, query,
                                                                               "HourlyAvailabilityArchive");
                        long enTime = System.currentTimeMillis();
                        long arcTime = enTime - stTime;
                        // Rows are selected by COLLECTIONTIME equal to the hour end, the value
                        // written for $HOUR_AND_DAY, and the hour bounds are passed as millis
                        // strings.
                        notifyArchiveEvent(targetTable, "COLLECTIONTIME = '" + hourAndDay + "'",
                                           "ElementAvailabilityHourly", startHour, endHour);
                        if (NmsUtil.getServerRole() == 2) {
                            notifyTempTables(historyTablesForCSNotification, hourAndDay, startHour,
                                             endHour, startTS);
                        }
                        // The stored archive time is the moment the query finished, not the hour
                        // boundary.
                        DynamicTableHandler.getInstance().updateArchiveTime(targetTable,
                                                                            "ElementAvailabilityHourly",
                                                                            enTime);
                        auditProps.put(
                                       "DESCRIPTION",
                                       NmsUtil.GetString("webclient.audit.hourlyavailarchiving.success")
                                               + "" + targetTable + ","
                                               + NmsUtil.GetString("webclient.audit.archiveexecute.time")
                                               + ":" + arcTime + " ms");
                        auditProps.put("LEVEL", 3);
                        // When historic dumping is enabled, the rows just written for this hour
                        // are exported to CSV using the same COLLECTIONTIME criteria.
                        if (HistoricDataConstants.DUMP_HISTORIC_DATA) {
                            HistoricDataParams historicDataParams = new HistoricDataParams(
                                    "ElementAvailabilityHourly",
                                    targetTable, startHour, endHour);
                            historicDataParams.setCriteriaString("COLLECTIONTIME = '" + hourAndDay
                                    + "'");
                            DumpHistoricData dumpHistoricData = new DumpHistoricData();
                            dumpHistoricData.dumpDataInCSVFile(historicDataParams);
                        }
                    }
                } else {
                    auditProps.put("DESCRIPTION",
                                   NmsUtil.GetString("webclient.audit.archiving.query.invalid")
                                           + "- " + targetTable + ". Query = " + query);
                    OpManagerLogger.ARCHIVE_ERR
                            .log(Level.INFO,
                                 "HourlyAvailabilityArchive ::: Invalid archive query -->", query);

                    SelfMonitoringUtil
                            .getInstance()
                            .generateArchiveFailureEvent(
                                                         NmsUtil.GetString("webclient.archiving.message.invalidquery"),
                                                         "elementavailabilityhourly",
                                                         query);
                }
            } catch (Exception nse) {
                // Any exception from validation, archiving, notification or the dump lands here;
                // it is logged, audited at level 1 and raised as a self-monitoring event, and the
                // loop continues with the next query.
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                                "HourlyAvailabilityArchive ::: Exception 2 ", nse);
                auditProps.put("DESCRIPTION",
                               NmsUtil.GetString("webclient.audit.hourlyavailarchiving.archivefailed")
                                       + "" + targetTable + ". Query = " + query);
                auditProps.put("LEVEL", 1);
                SelfMonitoringUtil.getInstance().generateArchiveFailureEvent(nse.getMessage(),
                                                                             "elementavailabilityhourly",
                                                                             query);
            } finally {
                // Runs for every query whatever the outcome: the host name falls back to
                // localhost, audit failures are only logged, and the backend connection is
                // returned.
                try {
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost()
                            .getCanonicalHostName());
                } catch (Exception ex) {
                    auditProps.put("CLIENTADDRESS", "localhost");
                    OpManagerLogger.ARCHIVE_ERR
                            .log(Level.INFO,
                                 "HourlyAvailabilityArchive ::: Exception while getting localhost name ",
                                 ex);
                }
                try {
                    AuditUtil.getInstance().auditEntry(auditProps);
                } catch (Exception ex) {
                    OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                                    "HourlyAvailabilityArchive ::: Exception 3 ",
                                                    ex);
                }
                NmsUtil.relapi.getConnectionPool().returnBEConnection();
            }
            if (beginId != 0l) {
                notificationQuery = notificationQuery + " WHERE ae.ELEMENTID > " + beginId
                        + " AND ae.ELEMENTID < " + endId;
            }
        }
        } finally {
            // Resumes the scheduler on every path out of the loop, including exceptions from
            // substitution that the inner try does not cover.
            availSchd.resumeScheduling();
        }
        OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: time to archive is "
                + (System.currentTimeMillis() - startMillis));
        // True even when some or all queries failed; failures show only in logs, audits and
        // self-monitoring events.
        return true;
    }

    /**
     * Truncates the current time to the start of its hour in the default time zone, e.g.
     * 14:37:12.456 becomes 14:00:00.000. Each call reads the clock anew, so calls on either side
     * of an hour boundary return different hours.
     */
    private Timestamp getRoundHour() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Timestamp currTime = new OpManagerTimeStamp(cal.getTimeInMillis());
        // Timestamp keeps fractional seconds in a separate nanos field, so it is cleared here as
        // well.
        currTime.setNanos(0);
        return currTime;
    }

    /**
     * find is a regular expression, compiled on each call, and every match is replaced. The
     * replacement is not quoted, so a backslash or $ inside it is read by Matcher as an escape or
     * group reference; a null source makes matcher throw a NullPointerException.
     */
    private String findAndReplaceAll(String source, String find, String replacement) {
        return Pattern.compile(find).matcher(source).replaceAll(replacement);
    }

    // Waits up to three minutes for running availability tasks to finish.
    private synchronized void waitTillCurrentTasksFinished(AvailabilityScheduler availSchd) {
        // Budget in milliseconds, reduced by the measured elapsed time after each wait rather than
        // by a fixed 100 ms.
        long millisTimeout = 180000l;
        long lastTime = System.currentTimeMillis();
        // A do-while, so at least one wait happens even when no task is active; wait needs this
        // object's monitor, which the synchronized modifier provides, and returns after about 100
        // ms unless notified or interrupted.
        do {
            try {
                wait(100);
                long currentTime = System.currentTimeMillis();
                // lastTime - currentTime is negative, so this subtracts the real elapsed time;
                // with 100 ms slices the 180000 ms budget allows roughly 1800 passes.
                millisTimeout += (lastTime - currentTime);
                lastTime = currentTime;
            } catch (InterruptedException inte) {
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                                "HourlyAvailabilityArchive ::: Exception 4 ", inte);
            }
        } while (availSchd.getActiveThreads() > 0 && millisTimeout > 0);
    }

    /**
     * For each history table name, looks up its physical table for the hour and notifies rows
     * whose ENDTIME is after startTS and at or before hourAndDay, so a row ending exactly on a
     * boundary belongs to the hour it closes. The map must hold a non-empty list for every name in
     * HISTORY_TABLES, or the lookup throws.
     */
    private void notifyTempTables(LinkedHashMap tables, String hourAndDay, String startOfHour,
                                  String endOfHour, String startTS) {
        String lookUp = null;
        for (int j = 0; j < AvailabilityReportConstants.HISTORY_TABLES.length; j++) {
            lookUp = AvailabilityReportConstants.HISTORY_TABLES[j];
            notifyArchiveEvent((String) ((ArrayList) tables.get(lookUp)).get(0), "ENDTIME  > '"
                    + startTS + "' and ENDTIME <= '" + hourAndDay + "'", lookUp, startOfHour,
                               endOfHour);
        }
    }

    /**
     * Catches up on hours missed while the server was down, running each QUERY from the hour of
     * the last recorded archive up to the hour boundary that getNextHourOfMillis returns for the
     * shutdown time. Returns 5 when no last archive time exists, 6 when the last archive already
     * reaches the current hour, 4 on any exception and 1 otherwise; 5 and 6 stop the run before
     * later queries are processed.
     */
    @Override
    public int startUpArchive(Properties[] xmlProps) {

        Properties queryProps = null;
        try {
            OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: StartUp Hourly Archive Called :::::");
            String targetdefTable = "ElementAvailabilityHourly";
            RunArchiveHandler raHandler = RunArchiveHandler.getInstance();
            int len = xmlProps.length;
            for (int i = 0; i < len; i++) {
                queryProps = xmlProps[i];
                String query = queryProps.getProperty("QUERY");
                long startHour = raHandler.getLastArchiveTime(targetdefTable);
                OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: StartUp Hourly startHour  :::::"
                        + startHour);
                // -1 from getLastArchiveTime ends the startup run with code 5 before any hour is
                // archived for this or later queries.
                if (startHour == -1) {
                    return 5;
                }
                startHour = raHandler.getCurHourOfMillis(startHour);// clear off mns and secs.

                long currHourInMillis = raHandler.getCurHourOfMillis(System
                        .currentTimeMillis()); // clear off mns, secs, ms.
                long endHour = raHandler.getNextHourOfMillis(raHandler.getServerShutdownTime());
                OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: StartUp Hourly startHour round :::::"
                        + startHour + "::::endHour=" + endHour);

                // Both values are rounded by getCurHourOfMillis, so a last archive anywhere inside
                // the current hour returns 6.
                if (startHour >= currHourInMillis) {
                    OpManagerLogger.ARCHIVE_OUT.info(
                            "HourlyAvailabilityArchive ::: StartUpArchive  ::::: Returned due to startHour is greater");
                    return 6;
                }
                // With isStartUp true, runArchiveForPeriod skips the hour still in progress and
                // uses the startup audit wording.
                runArchiveForPeriod(query, startHour, endHour, true);
            }
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                            "HourlyAvailabilityArchive ::: Exception 5 ", e);

            return 4;
        }
        OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: StartUp Hourly Archive Completed :::::");
        return 1;
    }

    /**
     * Re-archives the range from startHour to endHour for every QUERY, without the startup skip of
     * the running hour. Returns 4 if an exception escapes, such as from a null xmlProps, otherwise
     * 1; runArchiveForPeriod catches its own exceptions, so per-hour outcomes reach the caller
     * only through the stored result map.
     */
    @Override
    public int reRunArchive(Properties[] xmlProps, long startHour, long endHour,
                            boolean isDailyArchive) {

        Properties queryProps = null;
        try {
            OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: Rerun Archive Called :::::startHout="
                    + startHour + " ::::endHour=" + endHour + " ::::isDailyArchive=" + isDailyArchive);
            int len = xmlProps.length;
            for (int i = 0; i < len; i++) {
                queryProps = xmlProps[i];
                String query = queryProps.getProperty("QUERY");
                runArchiveForPeriod(query, startHour, endHour, false);
            }
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                            "HourlyAvailabilityArchive ::: Exception 6 ", e);
            return 4;
        }
        OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: Rerun Archive Completed :::::startHout="
                + startHour + " ::::endHour=" + endHour + " ::::isDailyArchive=" + isDailyArchive);
        return 1;

    }

    /**
     * @param startHour start time of the period to be archived.
     * @param endHour end time of the period to be archived.
     */
    private boolean runArchiveForPeriod(String query, long startHour, long endHour,
                                        boolean isStartUp) {
        RunArchiveHandler raHandler = RunArchiveHandler.getInstance();
        // Result text per processed hour, keyed by the hour's period label in processing order; it
        // is stored through UpdateResultInMemory only if the loop completes.
        Map<String, String> resMap = new LinkedHashMap<String, String>();
        try {
            // Steps through one-hour windows from startHour; endHour only bounds the window start,
            // and a window is always a full hour, so a range of 10:00 to 10:30 still archives
            // 10:00 to 11:00.
            while (startHour < endHour) {
                long archiveFrom = startHour;
                long archiveEnd = startHour + (3600 * 1000);
                long currTime = raHandler.getCurHourOfMillis(System.currentTimeMillis());
                OpManagerLogger.ARCHIVE_OUT
                        .info("HourlyAvailabilityArchive ::: archiveFrom=" + archiveFrom
                                + " ::::archiveEnd=" + archiveEnd + " ::::curreTime=" + currTime);
                // In startup mode a window ending after the start of the current hour is skipped
                // with no result entry. Example: start 09:00, end 12:00, now 10:30 gives currTime
                // 10:00, so 09:00-10:00 runs while 10:00-11:00 and 11:00-12:00 are skipped.
                if (isStartUp && archiveEnd > currTime) {
                    startHour = archiveFrom + (3600 * 1000);
                    continue;
                }
                String archiveFromTime = raHandler.convertToTimeStamp(archiveFrom).toString();
                String archiveEndTime = raHandler.convertToTimeStamp(archiveEnd).toString();
                String destLookUp = "ElementAvailabilityHourly";
                final String[] hourlyDataTables = { "TempDownTimeHourly",
                        "TempDependentUnavailableHourly", "TempOnHoldHourly",
                        "TempOnMaintenanceHourly", "TempParentDownHourly", "TempNotMonitoredHourly" };
                // Source tables are looked up for the window itself, not for the hour before it as
                // in doArchive, so startHour must be the start of the hour to archive.
                LinkedHashMap sourceTables = (LinkedHashMap) AvailabilityDataTableHandler
                        .getInstance().getTableListForTimeFrame(Long.valueOf(archiveFrom),
                                                                Long.valueOf(archiveFrom
                                                                        + (1 * 60 * 60 * 1000)),
                                                                hourlyDataTables);
                LinkedHashMap historyTablesForCSNotification = null;
                if (NmsUtil.getServerRole() == 2) {
                    historyTablesForCSNotification = (LinkedHashMap) AvailabilityDataTableHandler
                            .getInstance().getTableListForTimeFrame(
                                                                    Long.valueOf(archiveFrom),
                                                                    Long.valueOf(archiveFrom
                                                                            + (1 * 60 * 60 * 1000)),
                                                                    AvailabilityReportConstants.HISTORY_TABLES);
                }
                String destTable = raHandler.getDestinationtable(archiveFrom, archiveEnd,
                                                                 destLookUp, false, true, "");
                OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: archiveFromTime="
                        + archiveFromTime + " ::::archiveEndTime=" + archiveEndTime);
                OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: sourceTable="
                        + sourceTables + " ::::destTable=" + destTable);
                int res = -1;
                // A null destination gives result 8 and an empty source map result 3; only
                // otherwise is the query run, and its code is recorded the same way.
                if (destTable == null) {
                    res = 8;
                } else {
                    int len = sourceTables.size();
                    if (len <= 0) {
                        res = 3;
                    } else {
                        res = executeArchiveQueryForPeriod(query, historyTablesForCSNotification,
                                                           sourceTables, destTable, archiveFromTime,
                                                           archiveEndTime, archiveFrom, archiveEnd,
                                                           isStartUp);
                    }
                }
                // startHour still equals archiveFrom here, so the key names the window just
                // processed.
                resMap.put(raHandler.getTimePeriod(startHour, false),
                           raHandler.getResponseString(res));
                startHour = archiveFrom + (3600 * 1000);
                OpManagerLogger.ARCHIVE_OUT
                        .info("HourlyAvailabilityArchive ::: startHour  next=" + startHour);
                // The report cache for the destination is cleared only on reruns.
                if (!isStartUp) {
                    OpManagerUtil.getInstance().checkAndRemoveReportCache(destTable,
                                                                          "HourlyAvailabilityArchive");
                }
            }
            // Results are stored under the availability archive label once every window is done;
            // an exception leaves the loop early, is logged, and skips this update.
            raHandler.UpdateResultInMemory(NmsUtil.GetString("webclient.admin.archive.availability"),
                                           resMap);
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                            "HourlyAvailabilityArchive ::: Exception 7 ", e);
        }
        // Returns true on every path; outcomes travel through resMap and the logs.
        return true;
    }

    /**
     * @param startTimeStamp startTime in Timestamp format.
     * @param endTimeStamp endTime in Timestamp format.
     * @param startTime starttime in millis
     * @param endTime endtime in millis.
     */
    private int executeArchiveQueryForPeriod(String arQuery, LinkedHashMap historyTablesForCSNotification,
            LinkedHashMap tables, String destinationTable, String startTimeStamp,
            String endTimeStamp, long startTime, long endTime, boolean isStartUp)
            throws Exception {
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        // Every return below, including the early ones, passes through the finally block, which
        // returns the backend connection and writes the audit entry built so far.
        try {
            auditProps.put("OPERATIONID",
                           operationsMap.get("webclient.audit.hourlyarchiving") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", "-1");
            // A window that already has COLLECTIONTIME rows in the destination between startTime
            // and endTime is not archived again and yields code 2.
            boolean foundEntry = RunArchiveHandler.getInstance().foundEntryInTable(
                                                                                   destinationTable,
                                                                                   "COLLECTIONTIME",
                                                                                   startTime,
                                                                                   endTime, true,
                                                                                   false);
            if (foundEntry) {
                auditProps.put("DESCRIPTION",
                               NmsUtil.GetString("webclient.audit.hourlyavailarchiving.alreadyarchived"));
                auditProps.put("LEVEL", 3);
                return 2;
            }

            // Same placeholder substitution as doArchive, except $HOUR_AND_DAY takes the window's
            // end timestamp text and the hour bounds are the window's millis; a missing source
            // table throws into the outer catch and gives code 4.
            String query = findAndReplaceAll(arQuery, "\\$TempDownTimeHourly",
                                             (String) ((ArrayList) tables.get("TempDownTimeHourly"))
                                                     .get(0));
            query = findAndReplaceAll(query, "\\$TempDependentUnavailableHourly",
                                      (String) ((ArrayList) tables
                                              .get("TempDependentUnavailableHourly")).get(0));
            query = findAndReplaceAll(query, "\\$TempOnHoldHourly",
                                      (String) ((ArrayList) tables.get("TempOnHoldHourly")).get(0));
            query = findAndReplaceAll(query, "\\$TempOnMaintenanceHourly",
                                      (String) ((ArrayList) tables.get("TempOnMaintenanceHourly"))
                                              .get(0));
            query = findAndReplaceAll(query, "\\$TempParentDownHourly",
                                      (String) ((ArrayList) tables.get("TempParentDownHourly"))
                                              .get(0));
            query = findAndReplaceAll(query, "\\$TempNotMonitoredHourly",
                                      (String) ((ArrayList) tables.get("TempNotMonitoredHourly"))
                                              .get(0));
            query = findAndReplaceAll(query, "\\$destinationTable", destinationTable);
            query = findAndReplaceAll(query, "\\$HOUR_AND_DAY", endTimeStamp);
            query = findAndReplaceAll(query, "\\$START_OF_HOUR", startTime + "");
            query = findAndReplaceAll(query, "\\$END_OF_HOUR", endTime + "");
            OpManagerLogger.ARCHIVE_OUT.info("HourlyAvailabilityArchive ::: Archive query::::"
                    + query);
            // An invalid query returns 4 after its audit text, log line and self-monitoring event
            // are set.
            if (!OpManagerUtil.getInstance().isValidQuery(query)) {
                auditProps.put("DESCRIPTION",
                               NmsUtil.GetString("webclient.audit.archiving.query.invalid") + "- "
                                       + destinationTable + ". Query = " + query);
                OpManagerLogger.ARCHIVE_ERR
                        .log(Level.INFO,
                             "HourlyAvailabilityArchive ::: Invalid archive query -->", query);

                SelfMonitoringUtil
                        .getInstance()
                        .generateArchiveFailureEvent(
                                                     NmsUtil.GetString("webclient.archiving.message.invalidquery"),
                                                     "elementavailabilityhourly",
                                                     query);
                return 4;
            }
            try {
                // Unlike doArchive, the query runs directly on the locked backend connection
                // rather than through checkCreateAndArchiveTable.
                if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
                    long stTime = System.currentTimeMillis();
                    NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
                    long enTime = System.currentTimeMillis();
                    long arcTime = enTime - stTime;
                    notifyArchiveEvent(destinationTable, "COLLECTIONTIME = '" + endTimeStamp + "'",
                                       "ElementAvailabilityHourly",
                                       startTime + "", endTime + "");
                    // Only the audit wording differs between startup and rerun; both record the
                    // execution time and the window bounds in millis.
                    if (isStartUp) {
                        auditProps
                                .put("DESCRIPTION",
                                     NmsUtil.GetString("webclient.audit.startuphourlyavailarchiving.success")
                                             + ""
                                             + destinationTable
                                             + ","
                                             + NmsUtil
                                                     .GetString("webclient.audit.archiveexecute.time")
                                             + ":"
                                             + arcTime
                                             + " ms,"
                                             + NmsUtil
                                                     .GetString("webclient.audit.archiving.starttime")
                                             + "=" + startTime
                                             + " "
                                             + NmsUtil
                                                     .GetString("webclient.audit.archiving.endtime")
                                             + "=" + endTime);
                    } else {
                        auditProps
                                .put("DESCRIPTION",
                                     NmsUtil.GetString("webclient.audit.rerunhourlyavailarchiving.success")
                                             + ""
                                             + destinationTable
                                             + ","
                                             + NmsUtil
                                                     .GetString("webclient.audit.archiveexecute.time")
                                             + ":"
                                             + arcTime
                                             + " ms,"
                                             + NmsUtil
                                                     .GetString("webclient.audit.archiving.starttime")
                                             + "=" + startTime
                                             + " "
                                             + NmsUtil
                                                     .GetString("webclient.audit.archiving.endtime")
                                             + "=" + endTime);
                    }
                    // History tables are notified on server role 2, the same condition under which
                    // the caller built the history map; startTimeStamp is the lower ENDTIME bound.
                    if (NmsUtil.getServerRole() == 2) {
                        notifyTempTables(historyTablesForCSNotification, endTimeStamp, startTime + "",
                                         endTime + "", startTimeStamp);
                    }
                    auditProps.put("LEVEL", 3);
                }
                // This and the historic dump sit outside the lock check. The stored archive time
                // is the window end plus 2 * 60 * 1000 ms, so a window ending at 10:00 records
                // 10:02.
                DynamicTableHandler.getInstance()
                        .updateArchiveTime(	destinationTable,
                        					"ElementAvailabilityHourly",
                        					(endTime + 2 * 60 * 1000));
                if (HistoricDataConstants.DUMP_HISTORIC_DATA) {
                    HistoricDataParams historicDataParams = new HistoricDataParams(
                            "ElementAvailabilityHourly",
                            destinationTable, String.valueOf(startTime), String.valueOf(endTime));
                    historicDataParams.setCriteriaString("COLLECTIONTIME = '" + endTimeStamp + "'");
                    DumpHistoricData dumpHistoricData = new DumpHistoricData();
                    dumpHistoricData.dumpDataInCSVFile(historicDataParams);
                }
            } catch (Exception exc) {
                // Failures while executing, notifying or dumping give code 4 with a level-1 audit
                // but, unlike the invalid-query path, no self-monitoring event.
                OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                                "HourlyAvailabilityArchive ::: Exception 8 ", exc);
                auditProps.put("DESCRIPTION",
                               NmsUtil.GetString("webclient.audit.hourlyavailarchiving.archivefailed"));
                auditProps.put("LEVEL", 1);
                return 4;
            }
        } catch (Exception e) {
            // Covers the already-archived check and the substitutions, which run before the inner
            // try.
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO,
                                            "HourlyAvailabilityArchive ::: Exception 9 ", e);
            auditProps.put("DESCRIPTION",
                           NmsUtil.GetString("webclient.audit.hourlyavailarchiving.archivefailed"));
            auditProps.put("LEVEL", 1);
            return 4;
        } finally {
            NmsUtil.relapi.getConnectionPool().returnBEConnection();
            auditProps.put("USERNAME", "System");
            try {
                auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost()
                        .getCanonicalHostName());
            } catch (Exception ex) {
                auditProps.put("CLIENTADDRESS", "localhost");
                OpManagerLogger.ARCHIVE_ERR
                        .log(Level.INFO,
                             "HourlyAvailabilityArchive ::: Exception while getting localhost name ",
                             ex);
            }
            // auditEntry is not wrapped in a try here, so an exception from it propagates and
            // replaces any code returned above; runArchiveForPeriod then stops processing further
            // hours.
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        // Reached only when the inner block completes, which includes the case where the
        // connection lock was refused.
        return 1;
    }
    
    /**
     * Re-sends only the archive notifications for each hour from startTime to endTime, without
     * running any archive query. Here history tables are looked up and notified for every window
     * with no server-role check.
     */
    @Override
    public boolean reRunArchiveSender(long startTime, long endTime, boolean isDaily) {
        RunArchiveHandler raHandler = RunArchiveHandler
                .getInstance();
        String lookUp = "ElementAvailabilityHourly";
        try {
            while (startTime < endTime) {
                long archiveFrom = startTime;
                long archiveEnd = startTime + (3600 * 1000);
                String archiveFromTime = raHandler.convertToTimeStamp(archiveFrom).toString();
                String archiveEndTime = raHandler.convertToTimeStamp(archiveEnd).toString();
                LinkedHashMap historyTablesForCSNotification = (LinkedHashMap) AvailabilityDataTableHandler
                        .getInstance().getTableListForTimeFrame(
                                                                Long.valueOf(archiveFrom),
                                                                Long.valueOf(archiveEnd),
                                                                AvailabilityReportConstants.HISTORY_TABLES);
                String destinationTable = raHandler.getDestinationtable(archiveFrom, archiveEnd,
                                                                        lookUp, false, true, "");
                // A window with no destination table is logged and skipped; the loop moves on to
                // the next hour.
                if(destinationTable == null) {
                    OpManagerLogger.printLog(3, "ReRunArchive : Availability Hourly -> No destination table found for " +
                                archiveFromTime + " to "+archiveEndTime);
                } else {
                    // The destination criteria is the window end, matching the COLLECTIONTIME
                    // written by the archive query.
                    notifyArchiveEventWithLock(destinationTable, "COLLECTIONTIME = '"
                                + archiveEndTime + "'", lookUp, String.valueOf(startTime),
                                String.valueOf(endTime));
                    try {
                    // History notifications run only while a backend connection is locked to this
                    // thread; the finally returns it even when the lock was refused.
                    if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
                        notifyTempTables(historyTablesForCSNotification, archiveEndTime,
                                         String.valueOf(startTime), String.valueOf(endTime),
                                         archiveFromTime);
                        OpManagerLogger.printLog(3, "ReRunArchive : Availability Hourly completed for " +
                                archiveFromTime + " between "+archiveEndTime);
                    }                  
                    } finally {
                    NmsUtil.relapi.getConnectionPool().returnBEConnection();
                    }
                }                
                // Advances one hour; as in runArchiveForPeriod, an endTime that is not on an hour
                // boundary still gets a full final hour.
                startTime = archiveEnd;
            }
        } catch (Exception e) {
            // Any exception stops the remaining hours and returns false after the stack trace is
            // printed.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
