package com.calvodex.opmanager.virtual.vmware.events;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Hands the property changes carried by vCenter events (power and connection state, UUIDs of
 * virtual machines and hosts) to the inventory: each change is written to the entity's
 * properties table, then the registered observers are told, with the map of changes by entity
 * id as argument.
 */
public class VMwareEventObserverMgr extends Observable {

    private static final VMwareEventObserverMgr INSTANCE = new VMwareEventObserverMgr();

    public static VMwareEventObserverMgr getInstance() {
        return INSTANCE;
    }

    /**
     * @param propUpdateDetails changed properties by entity id; each map holds ENTITY_TYPE and
     *                          the changed columns of the entity's properties table
     */
    public void publishVIEvent(Map<Long, Map> propUpdateDetails) {
        // With nothing to publish, observers are not told either.
        if (propUpdateDetails == null || propUpdateDetails.isEmpty()) {
            return;
        }
        VMwareUtil vmUtil = VMwareUtil.getInstance();
        for (Map.Entry<Long, Map> entry : propUpdateDetails.entrySet()) {
            Long entityId = entry.getKey();
            // A copy, so removing ENTITY_TYPE leaves the caller's map whole; observers get the
            // original maps with ENTITY_TYPE still in them.
            Map props = new HashMap(entry.getValue());
            String entityType = (String) props.remove("ENTITY_TYPE");
            String table = entityType != null ? vmUtil.getEntityPropTable(entityType) : null;
            String pkCol = entityType != null ? vmUtil.getEntityPropsPKCol(entityType) : null;
            // Skips an unknown entity type, and a map that held only ENTITY_TYPE.
            if (table == null || pkCol == null || props.isEmpty()) {
                continue;
            }
            try {
                DataObject dObj = DataAccess.get(table, new Criteria(new Column(table, pkCol), entityId, QueryConstants.EQUAL));
                Row row = dObj.getRow(table);
                if (row == null) {
                    VirtualLogger.printLog(4, "VMwareEventObserverMgr :: No " + table + " row for the entity " + entityId);
                    continue;
                }
                for (Object key : props.keySet()) {
                    row.set((String) key, props.get(key));
                }
                dObj.updateRow(row);
                DataAccess.update(dObj);
                VirtualLogger.printLog(4, "VMwareEventObserverMgr :: " + entityType + " " + entityId + " updated with " + props);
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "VMwareEventObserverMgr :: Error while updating the event properties of the entity " + entityId, ex);
            }
        }
        // Observable ignores notifyObservers unless setChanged came first. Observers are told even
        // when some or all writes were skipped or failed.
        setChanged();
        notifyObservers(propUpdateDetails);
    }
}
