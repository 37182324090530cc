/*
 * Reads the threshold settings of one monitor association in a single joined query. Each
 * association row is matched with its threshold value rows through THRESHOLDID and returned
 * together in one DataObject. A read failure is logged and reported as null rather than thrown.
 * The class is a lazily created singleton with no state of its own.
 */
package com.adventnet.me.opmanager.server.monitorprofile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The thresholds of the monitors of monitor profiles: MonitorGroupThresholdValues rows linked to
 * a monitor's association by MonitorGroupThresholdAssociation.
 */
public class MonitorProfileDBUtil {

    private static MonitorProfileDBUtil util = null;

    private MonitorProfileDBUtil() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized MonitorProfileDBUtil getInstance() {
        if (util == null) {
            util = new MonitorProfileDBUtil();
        }
        return util;
    }

    /**
     * The threshold rows of the monitor association (one a severity); null when they cannot be
     * read.
     */
    public DataObject getMonitorThresholdDO(long associationID) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("MonitorGroupThresholdAssociation"));
            sq.addSelectColumn(new Column("MonitorGroupThresholdAssociation", "*"));
            sq.addSelectColumn(new Column("MonitorGroupThresholdValues", "*"));
            // The inner join leaves out association rows whose THRESHOLDID has no matching values
            // row.
            sq.addJoin(new Join("MonitorGroupThresholdAssociation", "MonitorGroupThresholdValues", new String[]{"THRESHOLDID"}, new String[]{"THRESHOLDID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("MonitorGroupThresholdAssociation", "MONITORASSOCIATIONID"), Long.valueOf(associationID), QueryConstants.EQUAL));
            return DataAccess.get(sq);
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "MonitorProfileDBUtil: cannot read the thresholds of " + associationID + ": " + e);
            return null;
        }
    }
}
