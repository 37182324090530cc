package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * Creates each table of the family as lookupTable_suffix, with the columns of the definition
 * table; the archive name is the table name itself.
 */
public class DefaultTableListener implements TableListener {

    public String createTable(TableParams tableParams, String suffix) throws DataAccessException {
        // The suffix is the opening time formatted with the family's tableSuffix pattern.
        String tableName = tableParams.lookupTable + "_" + suffix;
        TableDefinition tableDef = DynamicTableHandler.getInstance().copyTableDefinition(tableParams.getDefinitionTable(), tableName);
        DataAccess.createTable("OpManager", tableDef);
        // Writers switch to the new table here; openNewTable does not set currentTable itself.
        tableParams.currentTable = tableName;
        return tableName;
    }

    public String getCurrentTable(TableParams tableParams, String archiveTableName) {
        // The stored archive name already is the real table name, so it is returned unchanged.
        return archiveTableName;
    }

    public void tableSwapped(TableParams tableParams) {
    }
}
