package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.Map;

/**
 * Tables of the interface data: for a lookup the sum table PREFIX_suffix (raw tables have only
 * this one) and, for hourly and daily lookups, the rate table RATEPREFIX_suffix. The archive
 * name is the suffix, which the interface code prefixes itself.
 */
public class IntfTableListener implements TableListener {

    private final Map sumTablePrefixMap;
    private final Map rateTablePrefixMap;

    public IntfTableListener(Map sumTablePrefixMap, Map rateTablePrefixMap) {
        this.sumTablePrefixMap = sumTablePrefixMap;
        this.rateTablePrefixMap = rateTablePrefixMap;
    }

    public String createTable(TableParams tableParams, String suffix) throws DataAccessException {
        DynamicTableHandler dth = DynamicTableHandler.getInstance();
        String sumPrefix = (String) sumTablePrefixMap.get(tableParams.lookupTable);
        // A lookup with no sum prefix uses its own name as the prefix.
        if (sumPrefix == null) {
            sumPrefix = tableParams.lookupTable;
        }
        String sumTable = sumPrefix + "_" + suffix;
        // The sum table copies the lookup's definition table. The rate table below copies the
        // table named as its prefix instead.
        DataAccess.createTable("OpManager", dth.copyTableDefinition(tableParams.getDefinitionTable(), sumTable));
        String ratePrefix = (String) rateTablePrefixMap.get(tableParams.lookupTable);
        // A null rate prefix means the lookup gets only the sum table.
        if (ratePrefix != null) {
            // The rate tables keep their own columns: their definition is the table named as the
            // prefix.
            TableDefinition rateDef = dth.copyTableDefinition(ratePrefix, ratePrefix + "_" + suffix);
            DataAccess.createTable("OpManager", rateDef);
        }
        // currentTable is the full sum table name, but the suffix is returned. getCurrentTable
        // rebuilds the same name from the suffix, so both must apply the same prefix rule.
        tableParams.currentTable = sumTable;
        return suffix;
    }

    public String getCurrentTable(TableParams tableParams, String archiveTableName) {
        String sumPrefix = (String) sumTablePrefixMap.get(tableParams.lookupTable);
        return (sumPrefix == null ? tableParams.lookupTable : sumPrefix) + "_" + archiveTableName;
    }

    /**
     * The interface handler keeps the raw and hourly tables it writes to; a swap moves it on.
     */
    public void tableSwapped(TableParams tableParams) {
        // Only the raw and hourly lookups are passed on to the interface handler.
        if ("IfHCRaw".equals(tableParams.lookupTable)) {
            IntfDataTableHandler.getInstance().setIfHCRaw(tableParams.currentTable);
        } else if ("IfHCHourly".equals(tableParams.lookupTable)) {
            IntfDataTableHandler.getInstance().setIfHCHourly(tableParams.currentTable);
        }
    }
}
