/*
 * Holds the shared constants for historic data dumping: status codes, the on/off switch, folder
 * and file-format strings, and the database table and column names that DumpHistoricDataUtil
 * queries. All values are fixed once the class is loaded.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;

public class HistoricDataConstants {

    /**
     * Values stored in ARCHIVE_STATUS and written out as ArchivedStatus. Only DUMP_SUCCESS makes
     * the report methods add a file URL.
     */
    public static final int DUMP_SUCCESS = 1;
    public static final int DUMP_DISABLED = 2;
    public static final int DUMP_FAILED = 3;

    /**
     * Evaluated once at class load. True only when every edition and central flag checked here is
     * false and the DataRetentionFile system setting parses as true. A missing setting parses as
     * false.
     */
    public static final boolean DUMP_HISTORIC_DATA = NmsUtil.isOPM &&  !NmsUtil.isOPMLiteEdition  && !NmsUtil.isOPMStandardEdition && !NmsUtil.isFreeEdition && !NmsUtil.isMSPEdition && !NmsUtil.isCentral && Boolean.parseBoolean((String)OpManagerServerUtil.systemSettingsProps.get("DataRetentionFile"));
    /**
     * Name of the top-level archive folder placed under the install root by both root-path
     * methods.
     */
    public static final String ARCHIVE = "DataRetention";

    public static final String RAW = "RAW";    
    public static final String HOURLY = "HY";
    public static final String DAILY = "DY";

    public static final String AVAILABILITY_ARCHIVE = "Availability";
    public static final String STATS_ARCHIVE = "Stats";
    public static final String INTF_ARCHIVE = "Intf";
    public static final String STATSUM_ARCHIVE = "Statsum";
    public static final String PROCESS_ARCHIVE = "Process";
    public static final String STORAGE_ARCHIVE = "Storage";

    public static final String HPMSAP2000 = "HPMSAP2000";
    public static final String PILLAR_AXIOM_600 = "PILAXI600";
    public static final String HPTHREEPAR = "HP3PAR";
    public static final String PURESTORAGE = "PSTORAGE";
    public static final String IBMSVC = "IBMSVC";
    public static final String HDS = "HDS";
    public static final String EMCSYMMETRIC = "EMCSYM";
    public static final String EMCVNXE = "EMCVNXE";
    public static final String SMIS = "SMIS";
    public static final String EMC_ISILON = "EMCISI";
    
    public static final String UNPROCESSED = "UnProcessed";

    public static final String DELIM_STR = ",";
    public static final String NEWLINE_STR = "\n";
    /**
     * Placeholder written as ArchivedFile when a record's status is not DUMP_SUCCESS.
     */
    public static final String NULL_STR = "-";
    /**
     * Table of dump records that both report methods query on archive time or on start and end
     * time.
     */
    public static final String HISTORIC_TABLE = "DataArchiveHistoricFiles";
    public static final String TIME_COLUMN = "ARCHIVE_TIME";
    public static final String PATH_COLUMN = "FILE_PATH";
    public static final String STATUS_COLUMN = "ARCHIVE_STATUS";
    public static final String STARTTIME_COLUMN = "STARTTIME";
    public static final String ENDTIME_COLUMN = "ENDTIME";
    public static final String PROBEID_COLUMN = "PROBEID";
    /**
     * Metadata table keyed by LOOKUPTABLENAME. It supplies the column name, data type, module,
     * submodule and interval used for paths and properties.
     */
    public static final String HISTORIC_LOOKUP = "DataArchiveHistoricTables";
    public static final String LOOKUP_COLUMN = "LOOKUPTABLENAME";
    public static final String NAME_COLUMN = "COLUMNNAME";
    public static final String TYPE_COLUMN = "DATATYPE";
    public static final String INTERVAL_COLUMN = "INTERVAL"; 
    public static final String MODULE_COLUMN = "MODULE";
    public static final String SUBMODULE_COLUMN = "SUBMODULE";
    
    public static final String TIMESTAMP = "Timestamp";
    public static final String TIMEINMILLIS = "TimeInMillis";
}
