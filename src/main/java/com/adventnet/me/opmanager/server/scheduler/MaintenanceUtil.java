/*
 * Reads which devices depend on others, combined with their live status from the topology, and
 * rewrites the mail settings stored per downtime in the MaintenanceMail table. The class is a
 * lazily created singleton, but getDependencyWithSeverityMap is static and needs no instance. Both
 * methods log any failure and return normally instead of throwing.
 */
package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What scheduled maintenance needs besides the schedule: the devices that depend on others (for
 * dependent unavailability) and the mail settings of each downtime (MaintenanceMail).
 */
public class MaintenanceUtil {

    /**
     * Set on the first getInstance call; the synchronized getter keeps two threads calling it at
     * once from creating two instances.
     */
    private static MaintenanceUtil util = null;

    private MaintenanceUtil() {
    }

    public static synchronized MaintenanceUtil getInstance() {
        if (util == null) {
            util = new MaintenanceUtil();
        }
        return util;
    }

    /**
     * For every device that others depend on (their DEPENDENT), the dependents with their status
     * and debounce count as a list: parent -> (dependent -> [status, debounceCount]).
     */
    public static Map getDependencyWithSeverityMap() {
        Map dependencyMap = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // NAME is the dependent device and DEPENDENT the device it relies on, so the result is
            // keyed by the parent; rows with an unset or empty DEPENDENT are excluded.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT NAME, DEPENDENT FROM OpManagerObject WHERE DEPENDENT IS NOT NULL AND DEPENDENT <> ?");
            ps.setString(1, "");
            rs = ps.executeQuery();
            while (rs.next()) {
                String child = rs.getString(1);
                String parent = rs.getString(2);
                ManagedObject mo = topoAPI.getByName(child);
                // A name in the table that the topology does not know is skipped, so it never
                // appears in the map.
                if (mo == null) {
                    continue;
                }
                List statusList = new ArrayList();
                statusList.add(Integer.valueOf(mo.getStatus()));
                // Devices that are not OpManagerObject get a debounce count of 0, so a plain
                // device with status 1 yields [1, 0].
                statusList.add(Integer.valueOf(mo instanceof OpManagerObject ? ((OpManagerObject) mo).getDebounceCount() : 0));
                // Rows (A, P) and (B, P) give P -> {A -> [...], B -> [...]}; a repeated child
                // under the same parent overwrites its earlier entry.
                Map children = (Map) dependencyMap.get(parent);
                if (children == null) {
                    children = new HashMap();
                    dependencyMap.put(parent, children);
                }
                children.put(child, statusList);
            }
        } catch (Exception e) {
            // The map built before the failure is still returned, so callers may get a partial or
            // empty map.
            OpManagerLogger.printLog(2, "MaintenanceUtil: cannot read the device dependencies: " + e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        return dependencyMap;
    }

    /**
     * Keeps the mail settings of the downtime taskID: "add" or "update" stores mailProps (the
     * addresses and texts, by name), "delete" removes them.
     */
    public void updateMailForDowntime(long taskID, Properties mailProps, String operation) {
        try {
            Criteria crit = new Criteria(new Column("MaintenanceMail", "TASKID"), Long.valueOf(taskID), QueryConstants.EQUAL);
            // Rows are deleted first for every operation, so "add" and "update" replace the whole
            // set rather than merge, and any operation other than "delete" stores.
            DataAccess.delete(crit);
            // A null mailProps leaves the downtime with no mail rows, just like "delete".
            if ("delete".equalsIgnoreCase(operation) || mailProps == null) {
                return;
            }
            DataObject dObj = DataAccess.constructDataObject();
            // propertyNames also returns names from the defaults of mailProps, and each becomes
            // its own row.
            for (Enumeration en = mailProps.propertyNames(); en.hasMoreElements();) {
                String name = (String) en.nextElement();
                Row row = new Row("MaintenanceMail");
                row.set("TASKID", Long.valueOf(taskID));
                row.set("PROPNAME", name);
                row.set("PROPVALUE", mailProps.getProperty(name));
                dObj.addRow(row);
            }
            if (!dObj.isEmpty()) {
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            // A failure after the delete leaves the old settings removed without the new ones
            // written.
            OpManagerLogger.printLog(2, "MaintenanceUtil: cannot " + operation + " the mail settings of the downtime " + taskID + ": " + e);
        }
    }
}
