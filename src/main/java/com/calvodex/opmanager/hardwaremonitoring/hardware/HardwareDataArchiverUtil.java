/*
 * Registers raw, hourly and daily tiers of statistics tables with DynamicTableHandler and caches
 * each TableParams in a static map keyed by table name. The lookup methods read the current
 * physical table from that map, calling registerForArchiving lazily for names the map lacks. The
 * range overload of getCurrentTable picks the raw, hourly or daily tier by comparing how far back
 * startTime lies with the cleanup intervals from DataMgmtHandler. When a coarser tier has no
 * tables, it falls back to a finer one.
 */
package com.calvodex.opmanager.hardwaremonitoring.hardware;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareDataArchiverUtil {
    public static final int HOURLY_AVERAGE = 0;
    public static final int DAILY_AVERAGE = 1;
    public static final int WEEKLY_AVERAGE = 2;
    public static final int MONTHLY_AVERAGE = 3;
    public static final int NOT_SUPPORTED = 4;
    public static final int RAW_DATA = 5;
    /**
     * Held while a name and its tiers are registered with the handler and put in the map.
     */
    private static Object archiveLock = new Object();
    public static final String HOURLY_TABLE_PREFIX = "Hourly";
    public static final String DAILY_TABLE_PREFIX = "Daily";
    public static final String HARDWARE_STATS_TABLE = "HardwareSensorStatistics";
    /**
     * Keyed by the exact table name including any suffix, so HardwareSensorStatistics and
     * HardwareSensorStatisticsHourly are separate entries.
     */
    private static Map<String, TableParams> tableNameVsParams = new HashMap<>();

    public static void registerForArchiving(String tableName) {
        registerForArchiving(tableName, true);
    }

    /**
     * A raw name, ending in neither Hourly nor Daily, is always registered itself. When
     * isCentralStartup is true, the name with Hourly appended and the name with Daily appended are
     * registered too. A name that already ends in Hourly or Daily registers only that tier. For
     * example, HardwareSensorStatistics with true yields three entries, and with false it yields
     * one.
     */
    public static void registerForArchiving(String lookupTableName, boolean isCentralStartup) {
        if(tableNameVsParams.containsKey(lookupTableName)) {
            return;
        }
        synchronized (archiveLock)
        {
            boolean isRawTable = !lookupTableName.endsWith(HOURLY_TABLE_PREFIX) && !lookupTableName.endsWith(DAILY_TABLE_PREFIX);
            String hourlyTblName = lookupTableName;
            String dailyTblName = lookupTableName;
            if (isRawTable)
            {
                if(isCentralStartup)
                {
                    hourlyTblName = hourlyTblName + HOURLY_TABLE_PREFIX;
                    dailyTblName = dailyTblName + DAILY_TABLE_PREFIX;
                }
                TableParams rawTblParams = getRawTableParams(lookupTableName);
                DynamicTableHandler.getInstance().register(rawTblParams);
                tableNameVsParams.put(lookupTableName,rawTblParams);
                OpManagerLogger.printLog(1, lookupTableName + " : " + rawTblParams.currentTable + " is added to " + Arrays.asList(tableNameVsParams));
            }

            // With isCentralStartup false, a raw name leaves hourlyTblName and dailyTblName
            // without a suffix, so both tiers are skipped.
            if(hourlyTblName.endsWith(HOURLY_TABLE_PREFIX))
            {
                TableParams hourlyTblParams = getHourlyTableParams(hourlyTblName);
                DynamicTableHandler.getInstance().register(hourlyTblParams);
                tableNameVsParams.put(hourlyTblName,hourlyTblParams);
                OpManagerLogger.printLog(1, hourlyTblName + " : " + hourlyTblParams.currentTable + " (hourly) is added to " + Arrays.asList(tableNameVsParams));
            }

            if(dailyTblName.endsWith(DAILY_TABLE_PREFIX))
            {
                TableParams dailyTblParams = getDailyTableParams(dailyTblName);
                DynamicTableHandler.getInstance().register(dailyTblParams);
                tableNameVsParams.put(dailyTblName,dailyTblParams);
                OpManagerLogger.printLog(1, dailyTblName + " : " + dailyTblParams.currentTable + " (daily) is added to " + Arrays.asList(tableNameVsParams));
            }
        }
    }

    /**
     * Registers all three tiers of the hardware statistics table. The table name returned by
     * getCurrentTable is discarded.
     */
    public static void registerForArchiving() {
        registerForArchiving(HARDWARE_STATS_TABLE);
        getCurrentTable(HARDWARE_STATS_TABLE);
    }


    /**
     * The three tiers differ only in the tableType (1, 2, 3) and swapTime (2, 3, 4) handed to the
     * handler.
     */
    public static TableParams getRawTableParams(String tableName)
    {
        TableParams tableParams = new TableParams(tableName);
        tableParams.tableType = 1;
        tableParams.swapTime = 2;
        return tableParams;
    }

    public static TableParams getHourlyTableParams(String tableName)
    {
        TableParams tableParams = new TableParams(tableName);
        tableParams.tableType = 2;
        tableParams.swapTime = 3;
        return tableParams;
    }

    public static TableParams getDailyTableParams(String tableName)
    {
        TableParams tableParams = new TableParams(tableName);
        tableParams.tableType = 3;
        tableParams.swapTime = 4;
        return tableParams;
    }

    public static String getCurrentTable(String name) {

        String currentTable = null;
        // On server role 1 a bare name is read from its hourly tier. This check uses indexOf, so a
        // suffix anywhere in the name counts, while registration tests only the end of the name.
        if (NmsUtil.getServerRole() == 1 && name.indexOf(HOURLY_TABLE_PREFIX) == -1 && name.indexOf(DAILY_TABLE_PREFIX) == -1)
        {
            name = name + HOURLY_TABLE_PREFIX;
        }

        if(!tableNameVsParams.containsKey(name))
        {
            // Lazy registration with false registers only the single tier this name denotes.
            registerForArchiving(name,false);
        }
        TableParams tableParams = tableNameVsParams.get(name);
        currentTable = tableParams.currentTable;
        return currentTable;
    }

    /**
     * The cleanup intervals are subtracted from currentTimeMillis, so they are in milliseconds.
     * Raw tables are chosen only for non-report calls on a server whose role is not 1, and only
     * when startTime lies within the first cleanup interval.
     */
    public static List getCurrentTable(String name,long startTime,long endTime,boolean isRep) {
        List currentTables = null;
        long currTime = System.currentTimeMillis();
        String lookup = null;
        boolean isDefault = Boolean.FALSE;
        boolean isCentral = NmsUtil.getServerRole() == 1;

        if (!isRep && !isCentral && startTime > currTime - DataMgmtHandler.getInstance().getCleanupInterval(1))
        {
            lookup = name;
            currentTables = DynamicTableHandler.getInstance().getTables(lookup,startTime,endTime);
        }
        else if (startTime > currTime - DataMgmtHandler.getInstance().getCleanupInterval(2))
        {
            lookup = name + HOURLY_TABLE_PREFIX;
            // An empty hourly result falls back to raw only when the role is not 1; on role 1 the
            // empty list is returned.
            if((currentTables = DynamicTableHandler.getInstance().getTables(lookup,startTime,endTime)).isEmpty() && !isCentral)
            {
                OpManagerLogger.printLog(4,lookup +" is not available for reports for the time between "+startTime+" to "+endTime);
                lookup = name;
                isDefault = Boolean.TRUE;
            }
        }
        else
        {
            lookup = name + DAILY_TABLE_PREFIX;
            // An empty daily result falls back to the hourly tier on any role.
            if((currentTables = DynamicTableHandler.getInstance().getTables(lookup,startTime,endTime)).isEmpty())
            {
                OpManagerLogger.printLog(4,lookup +" is not available for reports for the time between "+startTime+" to "+endTime);
                lookup = name + HOURLY_TABLE_PREFIX;
                isDefault = Boolean.TRUE;
            }
        }

        // Ensures the fallback tier has params in the map before its current table is read below.
        if (!tableNameVsParams.containsKey(lookup))
        {
            OpManagerLogger.printLog(4,lookup +" is not present in the tableNameVsParams map. So, Registering "+ lookup + " for Archiving.");
            registerForArchiving(lookup,false);
        }

        if(isDefault)
        {
            currentTables = DynamicTableHandler.getInstance().getTables(lookup,startTime,endTime);
            // When the fallback tier has no tables either, its current table is added, so the
            // caller gets at least one name.
            if(currentTables.isEmpty())
            {
                TableParams tableParams = tableNameVsParams.get(lookup);
                currentTables.add(0, tableParams.currentTable);
            }
            OpManagerLogger.printLog(4, "Default table ["+lookup +"] is used for reports for the time between "+startTime+" to "+endTime);
        }

        return currentTables;
    }

    /**
     * Returns the map's live values view, so tiers registered later appear in it.
     */
    public static Collection getArchivetableList() {
        return tableNameVsParams.values();
    }

}
