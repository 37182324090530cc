package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableListener;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The availability tables (history, temporary hourly and the hourly and daily summaries) as
 * dynamic tables, one of each a day. A table is named as its family plus the archive name kept
 * in MetaTable ("_" and the date), which is how the cleanup drops them.
 */
public class AvailabilityDataTableHandler {

    /**
     * Created on the first getInstance call and cleared by releaseResources.
     */
    private static AvailabilityDataTableHandler handler = null;

    /**
     * One TableParams per family, keyed by its lookup name. The map holds the same objects that
     * are registered with DynamicTableHandler, so changes that DynamicTableHandler makes to
     * currentTable show here.
     */
    private final Map<String, TableParams> families = new ConcurrentHashMap<String, TableParams>();

    private AvailabilityDataTableHandler() {
        // All the families share one listener, which builds table names from the family name
        // alone.
        TableListener listener = new AvailabilityTableListener();
        for (String lookup : AvailabilityReportConstants.TO_BE_CLEANEDUP_TABLES) {
            TableParams tp = new TableParams(lookup);
            tp.listener = listener;
            tp.tableSuffix = "yyyy_MM_dd";
            tp.swapTime = TableParams.END_OF_DAY;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one table a day.
            tp.period = 24 * 60 * 60 * 1000L;
            tp.upperBound = -1;
            // The daily summary family is registered with table type 3, and every other family
            // with 2.
            tp.tableType = TimeObject.DAILY_TABLE.equals(lookup) ? 3 : 2;
            DynamicTableHandler.getInstance().register(tp);
            families.put(lookup, tp);
        }
    }

    /**
     * Synchronized so that the families are registered with DynamicTableHandler by one instance
     * only.
     */
    public static synchronized AvailabilityDataTableHandler getInstance() {
        if (handler == null) {
            handler = new AvailabilityDataTableHandler();
        }
        return handler;
    }

    /**
     * The table of the family that is written to now; an unknown name is returned as it is.
     */
    public String getTableName(String lookupTable) {
        TableParams tp = families.get(lookupTable);
        // Until createTable has run for the family, currentTable is null, so the lookup name
        // itself is returned.
        return tp == null || tp.currentTable == null ? lookupTable : tp.currentTable;
    }

    /**
     * The tables of the family with data of the range, oldest first.
     */
    public List<String> getTableListForTimeFrame(Long startTime, Long endTime, String lookupTable) {
        List<String> tables = new ArrayList<String>();
        // Each archive name is "_" followed by the date in the form yyyy_MM_dd. Putting the family
        // name in front gives the table name, as createTable builds it.
        for (String archiveName : DynamicTableHandler.getInstance().getTables(lookupTable, startTime.longValue(), endTime.longValue())) {
            tables.add(lookupTable + archiveName);
        }
        return tables;
    }

    /**
     * The tables of each family with data of the range, by family.
     */
    public Map getTableListForTimeFrame(Long startTime, Long endTime, String[] lookupTables) {
        LinkedHashMap tables = new LinkedHashMap();
        for (String lookup : lookupTables) {
            List<String> list = getTableListForTimeFrame(startTime, endTime, lookup);
            // A family with no tables in the range gets no entry. The LinkedHashMap keeps the
            // order of lookupTables.
            if (!list.isEmpty()) {
                tables.put(lookup, new ArrayList<String>(list));
            }
        }
        return tables;
    }

    /**
     * As above for the tables that hold the element's data; the families are shared by all the
     * elements, so these are the same tables.
     */
    public Map getTableListForTimeFrame(long elementID, Long startTime, Long endTime, String[] lookupTables) {
        return getTableListForTimeFrame(startTime, endTime, lookupTables);
    }

    /**
     * This only forgets the instance. The next getInstance builds a new one and registers the
     * families again.
     */
    public void releaseResources() {
        synchronized (AvailabilityDataTableHandler.class) {
            handler = null;
        }
    }

    private static class AvailabilityTableListener implements TableListener {

        public String createTable(TableParams tableParams, String suffix) throws DataAccessException {
            String archiveName = "_" + suffix;
            String tableName = tableParams.lookupTable + archiveName;
            // The new table copies the family's definition table in the OpManager module. If this
            // throws, currentTable is not moved and writes go on to the previous table.
            DataAccess.createTable("OpManager", DynamicTableHandler.getInstance().copyTableDefinition(tableParams.getDefinitionTable(), tableName));
            tableParams.currentTable = tableName;
            // The archive name ("_" and the suffix) is returned, not the table name.
            // getCurrentTable turns it back into a table name.
            return archiveName;
        }

        public String getCurrentTable(TableParams tableParams, String archiveTableName) {
            // This is the inverse of createTable: the family name plus the archive name.
            return tableParams.lookupTable + archiveTableName;
        }

        /**
         * currentTable is already moved in createTable, so a swap needs no further work.
         */
        public void tableSwapped(TableParams tableParams) {
        }
    }
}
