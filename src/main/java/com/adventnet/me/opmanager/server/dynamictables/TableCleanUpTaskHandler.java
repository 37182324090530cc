/*
 * Periodically drops aged dynamic tables for every registered TableParams and deletes their
 * MetaTable bookkeeping rows, running as a TimerTask singleton. Callers register tables through
 * addTable; each run asks DataMgmtHandler for the cleanup interval of the table's type, then asks
 * DynamicTableHandler for the MetaTable rows older than the current time minus that interval, and
 * passes them to cleanUp. cleanUp picks how to drop each table from its lookup table name: the
 * Event archives, the report tables, the interface table groups, or a plain drop. The registration
 * list is static and is locked on itself, so addTable waits while a run is iterating.
 */
package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableNames;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

public class TableCleanUpTaskHandler extends TimerTask {

    /**
     * Shared by every instance and locked on itself by both addTable and run. The constructor
     * replaces it with an empty list, so building a new instance after cleanUpTimerTask drops
     * every earlier registration.
     */
    protected static ArrayList tableParamObjects = null;
    private static TableCleanUpTaskHandler handle = null;
    private static Object syncObj = new Object();
    DataMgmtHandler dataMgmthandlerInstance = null;

    /**
     * Lazy creation checked twice around syncObj, so racing first calls build only one handler.
     */
    public static TableCleanUpTaskHandler getInstance() {
        if (handle == null) {
            synchronized (syncObj) {
                if (handle == null) {
                    handle = new TableCleanUpTaskHandler();
                }
            }
        }
        return handle;
    }

    private TableCleanUpTaskHandler() {
        tableParamObjects = new ArrayList();
        dataMgmthandlerInstance = DataMgmtHandler.getInstance();
    }

    /**
     * Registers the TableParams object with this handler.
     *
     * @param tableParamsObj TableParams object
     */
    public void addTable(TableParams tableParamsObj) {
        // Reads lookupTable and tableType before locking, so a null argument fails here with a
        // NullPointerException and is never added.
        NmsLogMgr.CONFIG.log("So Inside TableCleanUpTaskHandler its getting registered:" + tableParamsObj.lookupTable + " with tableType::" + tableParamsObj.tableType, 4);
        synchronized (tableParamObjects) {
            tableParamObjects.add(tableParamsObj);
        }
    }

    public void run() {
        synchronized (tableParamObjects) {
            if (!tableParamObjects.isEmpty()) {
                // Holding the list lock for the whole loop keeps addTable from changing the list
                // during iteration, so the size read each pass stays stable.
                for (int i = 0; i < tableParamObjects.size(); i++) {
                    TableParams tableParamsObj = (TableParams) tableParamObjects.get(i);
                    int tableType = tableParamsObj.tableType;

                    long cleanupInterval = dataMgmthandlerInstance.getCleanupInterval(tableType);
                    long currentTime = System.currentTimeMillis();
                    // The cutoff is now minus the interval, e.g. an interval of 86,400,000 ms with
                    // currentTime 1,000,000,000,000 passes 999,913,600,000 as the age limit.
                    DataObject tablesToDelete = DynamicTableHandler.getInstance().getOldTables(tableParamsObj.lookupTable, (currentTime - cleanupInterval));
                    cleanUp(tablesToDelete, tableParamsObj.monitorID);
                }
            }
        }
    }

    /**
     * Walks the MetaTable rows of the given DataObject, drops the physical table or tables each
     * row describes, then deletes the row. An exception on one row is logged and the loop moves to
     * the next row.
     */
    private void cleanUp(DataObject tablesToDelete, int monitorID) {
        String tableName = "";
        PreparedStatement preparedStatement = null;
        try {

            Iterator it = tablesToDelete.getRows("MetaTable");
            Row metaTableRow = null;

            while (it.hasNext()) {
                metaTableRow = (Row) it.next();
                tableName = (String) metaTableRow.get("ARCHIVETABLENAME");
                NmsLogMgr.CONFIG.log("Inside TableCleanUpTaskHandler tables to delete:" + tableName, 4);
                String lookupTableName = (String) metaTableRow.get("LOOKUPTABLENAME");
                // Receives the position found in IF_LOOKUPTABLES, which selects the matching entry
                // of the parallel array TO_BE_CLEANEDUP_TABLES.
                int index = 0;
                try {
                    // Only Event archives whose name differs from "Event" take this branch; a row
                    // whose archive name is "Event" falls through to the checks below.
                    if (lookupTableName.trim().equals("Event") && !tableName.equals("Event")) {
                        try {
                            NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler called for table :" + tableName, 3);

                            DataAccess.dropTable(tableName);
                            NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler :: deleted the table using Mickey : " + tableName, 3);
                        } catch (Exception ex) {
                            NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler Exception occurred while deleting event dynamic table from Mickey.. Hence going to delete using RelationalAPI Execute method : " + tableName, 3);
                            ex.printStackTrace();
                            // Falls back to a raw SQL drop when DataAccess fails; if this also
                            // throws, the catch below logs it and the MetaTable row is kept.
                            NmsUtil.relapi.execute("drop table " + tableName);
                            NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler : Table deleted using NmsUtil RelationalAPI Execute method : " + tableName, 3);
                        }
                    } //Report Tables
                    else if (OpManagerUtil.getInstance().checkStrInArray(AvailabilityReportConstants.TO_BE_CLEANEDUP_TABLES, lookupTableName) != -1) {
                        // The physical name is the lookup name followed by the archive name, e.g.
                        // lookup "Rep" and archive "_1" drop "Rep_1".
                        DataAccess.dropTable(lookupTableName + tableName);
                    } else if ((index = OpManagerUtil.getInstance().checkStrInArray(IntfDataTableNames.IF_LOOKUPTABLES, lookupTableName)) != -1) {
                        String[] ifTables = IntfDataTableNames.TO_BE_CLEANEDUP_TABLES[index];
                        for (int i = 0; i < ifTables.length; i++) {
                            try {
                                // Each prefix is dropped in its own try, so one failure is printed
                                // and the rest are still attempted, and the MetaTable row is
                                // deleted afterwards regardless.
                                DataAccess.dropTable(ifTables[i] + tableName);
                                NmsLogMgr.CONFIG.log("Inside TableCleanUpTaskHandler If array of tables" + ifTables[i] + tableName, 4);
                            } catch (Exception en) {
                                en.printStackTrace();
                            }
                        }
                    } else {
                        DataAccess.dropTable(tableName);
                    }
                    // Reached only when the drop step threw nothing, so a failed drop leaves the
                    // row in place for the next run to retry.
                    DataAccess.delete("MetaTable", metaTableRow);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    NmsLogMgr.CONFIG.log("EventTableCleanupTaskHandler Exception occurred while updating meta table :" + tableName + " " + ex, 3);
                } finally {
                    try {
                        if (preparedStatement != null) {
                            preparedStatement.close();
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error while dropping table::" + tableName);
            e.printStackTrace();
        }
    }

    /**
     * Clears the singleton so the next getInstance builds a fresh handler. It does not cancel this
     * TimerTask, and the static list is left as it is until that new instance is constructed.
     */
    public void cleanUpTimerTask() {
        handle = null;
        dataMgmthandlerInstance = null;
    }
}
