package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.server.dataarchiver.DataArchiveIfc;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Archives the interface data: each job (one Properties of DataManagement.xml) runs its QUERY for
 * a period, the hour or the day of its DURATION, from the tables of the family SOURCE_TABLE_NAME
 * named SOURCE_TABLE_PREFIX_suffix ($sourceTable, several joined as one) into the table of the
 * family TARGET_TABLE_NAME named TARGET_TABLE_PREFIX_suffix ($destinationTable); $startTime and
 * $endTime are the period's bounds as time stamps. A period already in the destination is left
 * as it is. The jobs run in their order, so a day is archived after its last hour.
 */
public class IntfDataArchiveImpl implements DataArchiveIfc {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final RunArchiveHandler raHandler = RunArchiveHandler.getInstance();

    /**
     * Archives the period of each job that ended last.
     */
    public boolean doArchive(Properties[] xmlProps) {
        // Read once, so every job in this call works from the same moment even if the loop runs
        // past an hour or day boundary.
        long now = System.currentTimeMillis();
        for (int i = 0; i < xmlProps.length; i++) {
            boolean isDaily = isDaily(xmlProps[i]);
            // The boundary at or before now; the period that ends here is the one just finished.
            long endTime = isDaily ? raHandler.getCurDayOfMillis(now) : raHandler.getCurHourOfMillis(now);
            // The day of endTime - 1 is the previous day, which keeps the start on a day boundary
            // without assuming a day is 24 hours. An hourly job starts one HOUR before endTime.
            runArchiveForPeriod(xmlProps[i], isDaily ? raHandler.getCurDayOfMillis(endTime - 1) : endTime - HOUR, endTime, isDaily);
        }
        return true;
    }

    /**
     * Archives the periods from the last one archived up to now; nothing for a job never run (5
     * when no job has run).
     */
    public int startUpArchive(Properties[] xmlProps) {
        long now = System.currentTimeMillis();
        // Stays 5 when no job has a recorded archive time. Becomes 1 as soon as one job is
        // archived.
        int res = 5;
        for (int i = 0; i < xmlProps.length; i++) {
            boolean isDaily = isDaily(xmlProps[i]);
            long lastTime = raHandler.getLastArchiveTime(xmlProps[i].getProperty("TARGET_TABLE_NAME"));
            // -1 means nothing has been archived yet for this target family.
            if (lastTime == -1) {
                continue;
            }
            // The period holding the last archive time is tried first. Periods already in the
            // destination come back as 2 and are not rerun.
            long startTime = isDaily ? raHandler.getCurDayOfMillis(lastTime) : raHandler.getCurHourOfMillis(lastTime);
            runArchiveForPeriod(xmlProps[i], startTime, isDaily ? raHandler.getCurDayOfMillis(now) : raHandler.getCurHourOfMillis(now), isDaily);
            res = 1;
        }
        return res;
    }

    /**
     * Archives the hours (or days) from startHour to endHour again with the hourly (or daily) jobs.
     */
    public int reRunArchive(Properties[] xmlProps, long startHour, long endHour, boolean isDailyArchive) {
        for (int i = 0; i < xmlProps.length; i++) {
            // Only jobs whose DURATION matches the requested kind are run.
            if (isDaily(xmlProps[i]) == isDailyArchive) {
                runArchiveForPeriod(xmlProps[i], startHour, endHour, isDailyArchive);
            }
        }
        return 1;
    }

    public boolean reRunArchiveSender(long startTime, long endTime, boolean isDaily) {
        return false;
    }

    private boolean isDaily(Properties queryProps) {
        // DURATION is in milliseconds, and only 86,400,000 counts as daily. A missing or
        // non-numeric value throws NumberFormatException to the caller.
        return Long.parseLong(queryProps.getProperty("DURATION")) == 24 * HOUR;
    }

    /**
     * Archives each hour or day that starts in [startTime, endTime) and keeps the results.
     */
    private void runArchiveForPeriod(Properties queryProps, long startTime, long endTime, boolean isDaily) {
        // Insertion order keeps the results in time order.
        Map<String, String> resMap = new LinkedHashMap<String, String>();
        // When startTime is not before endTime, nothing runs and an empty map is still stored.
        while (startTime < endTime) {
            long archiveEnd = isDaily ? raHandler.getNextDayOfMillis(startTime) : raHandler.getNextHourOfMillis(startTime);
            int res = executeArchiveQueryForPeriod(queryProps, startTime, archiveEnd);
            resMap.put(raHandler.getTimePeriod(startTime, isDaily), raHandler.getResponseString(res));
            // Each period starts where the last one ended, so none is skipped or archived twice.
            startTime = archiveEnd;
        }
        raHandler.UpdateResultInMemory(queryProps.getProperty("TARGET_TABLE_PREFIX"), resMap);
    }

    /**
     * The rows of (startTime, endTime] into the destination: 1 done, 2 already archived, 3 no
     * source table, 4 failed, 8 no destination table.
     */
    private int executeArchiveQueryForPeriod(Properties queryProps, long startTime, long endTime) {
        IntfDataTableHandler tableHandler = IntfDataTableHandler.getInstance();
        String lookUp = queryProps.getProperty("TARGET_TABLE_NAME");
        String destinationTable = tableHandler.getDestinationtable(startTime, endTime, lookUp, queryProps.getProperty("TARGET_TABLE_PREFIX"));
        if (destinationTable == null) {
            return 8;
        }
        // Checked before the sources are looked up, so an archived period costs no further
        // queries.
        if (raHandler.foundEntryInTable(destinationTable, "COLLECTIONTIME", startTime, endTime, true)) {
            return 2;
        }
        List sourceTables = tableHandler.getSourceTable(startTime, endTime, queryProps.getProperty("SOURCE_TABLE_NAME"), queryProps.getProperty("SOURCE_TABLE_PREFIX"));
        if (sourceTables.isEmpty()) {
            return 3;
        }
        String sourceTable = (String) sourceTables.get(0);
        // Several source tables become one derived table. For A and B this gives "(SELECT * FROM A
        // UNION ALL SELECT * FROM B)". UNION ALL keeps rows that appear in both.
        if (sourceTables.size() > 1) {
            StringBuilder union = new StringBuilder("(SELECT * FROM ").append(sourceTable);
            for (int i = 1; i < sourceTables.size(); i++) {
                union.append(" UNION ALL SELECT * FROM ").append(sourceTables.get(i));
            }
            sourceTable = union.append(")").toString();
        }
        OpManagerUtil util = OpManagerUtil.getInstance();
        // Each $ is escaped, so the pattern matches the literal placeholder.
        String query = util.findAndReplaceAll(util.findAndReplaceAll(queryProps.getProperty("QUERY"), "\\$sourceTable", sourceTable), "\\$destinationTable", destinationTable);
        query = util.findAndReplaceAll(util.findAndReplaceAll(query, "\\$startTime", new OpManagerTimeStamp(startTime).toString()), "\\$endTime", new OpManagerTimeStamp(endTime).toString());
        try {
            if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
                util.checkCreateAndArchiveTable(destinationTable, query, "IntfDataArchiveImpl");
                OpManagerLogger.ARCHIVE_OUT.info("IntfDataArchiveImpl ::: Query ---->" + query);
                // The recorded time is endTime plus 2 minutes. A period ending 10:00 is recorded
                // as 10:02, which falls inside the next hour, so startUpArchive resumes at 10:00.
                tableHandler.updateArchiveTime(destinationTable, lookUp, endTime + 2 * 60 * 1000);
            } else {
                return 4;
            }
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.log(Level.INFO, "IntfDataArchiveImpl ::: Exception while archiving into " + destinationTable, e);
            return 4;
        } finally {
            // Runs on every path out of the try, including a failed lock and an exception.
            NmsUtil.relapi.getConnectionPool().returnBEConnection();
        }
        return 1;
    }
}
