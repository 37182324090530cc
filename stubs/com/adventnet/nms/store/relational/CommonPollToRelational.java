/* Stand-in for the host framework's CommonPollToRelational: the numbers of the shared relational
 * statements that the polling side reads with, and whether collection statistics are kept for a module. */
package com.adventnet.nms.store.relational;

import com.adventnet.nms.util.NmsUtil;

public class CommonPollToRelational
{
    /** Display name and category of the object named by parameter 1. */
    public static final int idForGetMo = RelationalAPI.getInstance().getPreparedStatementID(
            "select mo.DISPLAYNAME, opm.CATEGORY from ManagedObject mo inner join OpManagerObject opm on mo.NAME=opm.NAME where mo.NAME=?");

    /** Error, utilisation and discard thresholds and their severities of the interface named by parameter 1. */
    public static final int idForGetThresholds = RelationalAPI.getInstance().getPreparedStatementID(
            "SELECT A.THRESHOLDTYPE,A.THRESHOLDVALUE,A.REARMVALUE,B.THRESHOLDTYPE,B.THRESHOLDVALUE,B.REARMVALUE,C.THRESHOLDTYPE,"
            + "C.THRESHOLDVALUE,C.REARMVALUE,D.ID,D.UTILFAILURECOUNT,D.UTILTHSEVERITY,D.ERRFAILURECOUNT,D.ERRTHSEVERITY,D.DISCFAILURECOUNT,"
            + "D.DISCTHSEVERITY,MO.MOID FROM SnmpInterface SI INNER JOIN ManagedObject MO ON SI.NAME=MO.NAME INNER JOIN IpAddress IPA ON SI.NAME=IPA.NAME"
            + " LEFT JOIN IntfUtilThreshold AS B ON MO.MOID=B.ID LEFT JOIN IntfDiscThreshold As C ON MO.MOID=C.ID LEFT JOIN IntfErrorThreshold As A ON MO.MOID=A.ID"
            + " LEFT JOIN IntfThresholdSeverity AS D ON MO.MOID=D.ID where SI.NAME=?");

    /** Whether collection statistics are kept for the module: server parameter COLL_STATS_<module>. */
    public static boolean isCollStatsEnabled(String module)
    {
        return Boolean.parseBoolean(NmsUtil.getParameter("COLL_STATS_" + module));
    }
}
