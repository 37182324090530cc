package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.StatsTableCreatorIfc;

public class CreateStatsTable implements StatsTableCreatorIfc {
    private static String createIdxPrefix = "CREATE INDEX STATSDATA0_ndx on ";
    private static String createIdxSuffix = "(" + RelationalUtil.getAlias("pollid") + ")";
    private static String createIdxPrefix1 = "CREATE INDEX STATSDATA1_ndx on ";
    private static String createIdxSuffix1 = "(" + RelationalUtil.getAlias("time") + ")";
    private static String createIdxSuffixForMssql = "(" + RelationalUtil.getAlias("pollid") + "," + RelationalUtil.getAlias("time") + ")";
    
    /**
     * createStr must contain the placeholder "STATSDATA%", which is replaced by the full table
     * name.
     */
    public void createStatsTable(String tablePrefix, String tableSuffix, String createStr) throws Exception {
        String tableName = tablePrefix + tableSuffix;
        //Nothing to do if the table already exists.
        if(OpManagerUtil.getInstance().checkIfTableExists(tableName, true))
        {
            return;
        }
        //The create statement uses "STATSDATA%" as a placeholder for the actual table name.
        createStr = createStr.replace("STATSDATA%", tableName);
        String dbType = PureServerUtils.getDatabaseName();
        // On PostgreSQL the index name is derived from the table name, because index names must be
        // unique per schema there, unlike the fixed names used for the other databases.
        String createIdxSuffixForPostGres = "CREATE INDEX SDATA"+ tableName+"  on  ";
        try {
            NmsUtil.relapi.execute(createStr.toString());
	    // MySQL gets separate pollid and time indexes; PostgreSQL and all other databases get one
	    // composite (pollid, time) index.
	    if (dbType.equals("MYSQL")) {
		NmsUtil.relapi.execute(createIdxPrefix + tableName + createIdxSuffix);
                NmsUtil.relapi.execute(createIdxPrefix1 + tableName + createIdxSuffix1);
       	    }
	    else if(dbType.equals("POSTGRESQL"))
            {
                NmsUtil.relapi.execute(createIdxSuffixForPostGres + tableName + createIdxSuffixForMssql);
                // Converts INSTANCE to CITEXT so that comparisons on it are case-insensitive.
                NmsUtil.relapi.execute("ALTER TABLE "+tableName+" ALTER  INSTANCE TYPE CITEXT");
            }
            else {
                NmsUtil.relapi.execute(createIdxPrefix + tableName + createIdxSuffixForMssql);
            }
        }
        catch (Exception ex) {
            // Failures are passed on unchanged, and a table created before a failed index
            // statement is left in place.
            throw ex;
        }
    }
}
