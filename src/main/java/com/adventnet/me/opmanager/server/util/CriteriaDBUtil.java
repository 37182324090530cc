package com.adventnet.me.opmanager.server.util;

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
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The criteria of the notification profiles: ProfileCriteria (one column per kind of alarm, "no"
 * when the kind is not notified), the severities to notify (NotificationSeverity) and the time
 * window of an association (NotificationTimeWindow, keyed by the association's ID).
 */
public class CriteriaDBUtil {

    private static CriteriaDBUtil instance = null;

    /**
     * Lazily created; synchronized so concurrent first calls still share one instance.
     */
    public static synchronized CriteriaDBUtil getInstance() {
        if (instance == null) {
            instance = new CriteriaDBUtil();
        }
        return instance;
    }

    /**
     * The criteria with its severities and, when the profile association of the criteria with
     * the device has one, its time window.
     */
    public DataObject getCriteriaDataObject(Long criteriaID, String source) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ProfileCriteria"));
        sq.addSelectColumn(new Column("ProfileCriteria", "*"));
        sq.addSelectColumn(new Column("NotificationSeverity", "*"));
        // Left join, so a criteria with no severity rows still returns its ProfileCriteria row.
        sq.addJoin(new Join("ProfileCriteria", "NotificationSeverity", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("ProfileCriteria", "CRITERIAID"), criteriaID, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);

        SelectQuery tw = new SelectQueryImpl(new Table("ProfileAssociation"));
        tw.addSelectColumn(new Column("NotificationTimeWindow", "*"));
        // Inner join, so only associations that have a time window give rows.
        tw.addJoin(new Join("ProfileAssociation", "NotificationTimeWindow", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        // The association must match both the criteria and the device given as source.
        tw.setCriteria(new Criteria(new Column("ProfileAssociation", "CRITERIAID"), criteriaID, QueryConstants.EQUAL).and(new Criteria(new Column("ProfileAssociation", "AGENT"), source, QueryConstants.EQUAL)));
        DataObject twDO = DataAccess.get(tw);
        // The window rows are merged into the criteria's data object. If several associations
        // match, all their windows are added.
        if (twDO != null && twDO.containsTable("NotificationTimeWindow")) {
            for (Iterator<Row> it = twDO.getRows("NotificationTimeWindow"); it.hasNext();) {
                dobj.addRow(it.next());
            }
        }
        return dobj;
    }

    /**
     * Adds a criteria: "criteriaName", a value for each kind of alarm under its column name
     * ("no" when it is not notified) and the severities to notify in "notifySeverity" (String[]).
     * Returns its CRITERIAID, -1 when it could not be added.
     */
    public long addCriteria(Properties critProps) {
        try {
            DataObject dobj = new WritableDataObject();
            Row row = new Row("ProfileCriteria");
            String name = critProps.getProperty("criteriaName");
            // A criteria without a name is stored as GLOBAL.
            row.set("CRITERIANAME", name == null ? "GLOBAL" : name);
            for (Map.Entry e : critProps.entrySet()) {
                String key = String.valueOf(e.getKey());
                // The name and the severity array are handled separately. Any other non-String
                // value is skipped, and each remaining key becomes its upper-case column.
                if (key.equals("criteriaName") || key.equals("notifySeverity") || !(e.getValue() instanceof String)) {
                    continue;
                }
                row.set(key.toUpperCase(), e.getValue());
            }
            dobj.addRow(row);
            DataAccess.add(dobj);
            // The ID is read back from the row after the add, which fills in the generated
            // CRITERIAID.
            Long criteriaID = (Long) dobj.getRow("ProfileCriteria").get("CRITERIAID");
            // A notifySeverity of any other type throws here, and -1 is returned.
            String[] severities = (String[]) critProps.get("notifySeverity");
            // A null or empty array adds no severity rows.
            if (severities != null && severities.length > 0) {
                DataObject sevDO = new WritableDataObject();
                for (String severity : severities) {
                    Row sevRow = new Row("NotificationSeverity");
                    sevRow.set("CRITERIAID", criteriaID);
                    sevRow.set("SEVERITY", severity);
                    sevDO.addRow(sevRow);
                }
                DataAccess.add(sevDO);
            }
            return criteriaID;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "CriteriaDBUtil :: Unable to add the criteria " + critProps.getProperty("criteriaName"), e);
            return -1;
        }
    }

    /** The rows of a rule list table (monitors, services, ...) that belong to a criteria. */
    public DataObject getServicesListDO(Long criteriaID, String tableName) throws Exception {
        // The table must have a CRITERIAID column. It is named both as the table and in the
        // criteria.
        return DataAccess.get(tableName, new Criteria(new Column(tableName, "CRITERIAID"), criteriaID, QueryConstants.EQUAL));
    }
}
