package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

/**
 * Settings for one dynamic table family: naming, swap timing, row limit and cleanup type.
 */
public class TableParams implements Cloneable {

    /**
     * Flag for swap time.
     */
    public static final int IMMEDIATE = 1;
    /**
     * Flag for swap time.
     */
    public static final int END_OF_HOUR = 2;
    /**
     * Flag for swap time.
     */
    public static final int END_OF_DAY = 3;
    /**
     * Flag for swap time.
     */
    public static final int EOD_MIDDLE_HOUR = 4;
    /**
     * Custom table generator.
     */
    public String lookupTable;
    /**
     * User defined table name to be copied.
     */
    public String definitionTable;
    /**
     * Listener table listener
     */
    public TableListener listener;
    /**
     * Period for the timer to run in milliseconds.
     */
    public long period = 6 * 60 * 60 * 1000; //6 hrs
    /**
     * Current table Formatter for the table name
     */
    public String currentTable;
    /**
     * Date formatter for the default table suffix string.
     */
    public String tableSuffix = "yyyy_MM_dd_k";
    /**
     * Table row count, after which new table gets automatically created. If -1,
     * no upper bounds for table creation.
     */
    public long upperBound = 1000000;
    /**
     * Swap time hinting the time at when the table swap should happen.
     */
    public int swapTime = IMMEDIATE;
    /**
     * This stores the Table type which will be used to get the custom logging period from database.
     */
    public int tableType = IMMEDIATE;
    /**
     * This stores the MonitorID of the respective table.
     */
    public int monitorID = -1;

    /**
     * Creates a new instance of TableParams
     */
    public TableParams(String lookupTable) {
        this.lookupTable = lookupTable;
        // MySQL gets a smaller limit of 250000 rows.
        if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MYSQL")) {
            upperBound = 250000;
        }
        // Checked after the MySQL check, so when leeEnabled it wins with 10000000 rows on any
        // database.
        if (NmsUtil.leeEnabled) {
            upperBound = 1000 * 10000; //1 Crore 
        }
    }

    /**
     * Gets the 'definitionTable' attribute. By default this table is same as
     * 'lookupTable', but can be changed before registering.
     *
     * @return definitionTable String
     */
    public String getDefinitionTable() {
        // Resolved lazily, so setting lookupTable after the first call does not change the stored
        // value.
        if (definitionTable == null) {
            definitionTable = lookupTable;
        }
        return definitionTable;
    }

}
