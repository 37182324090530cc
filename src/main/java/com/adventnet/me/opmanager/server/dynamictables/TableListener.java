package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.persistence.DataAccessException;

/**
 * Creates the tables of a dynamic table family. The handler calls createTable when a new table
 * is started (at register when none is open, and at every swap), and tableSwapped once the new
 * table is current.
 */
public interface TableListener {

    /**
     * Creates the table(s) for the suffix, sets tableParams.currentTable to the table that is
     * written to and returns the name kept as ARCHIVETABLENAME in MetaTable.
     */
    public String createTable(TableParams tableParams, String suffix) throws DataAccessException;

    /**
     * The table written to for an archive name of MetaTable.
     */
    public String getCurrentTable(TableParams tableParams, String archiveTableName);

    /**
     * Called after a swap made tableParams.currentTable the table written to.
     */
    public void tableSwapped(TableParams tableParams);
}
