/*
 * Links a managed object id to a device id in another module's table through the shared addMapping
 * method. addMapping logs and stops when either id is null. It then looks for a row with the same
 * MOID and device id, and adds the row only when none is found, so repeated calls leave a single
 * row. Failures are logged and not thrown.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Records which device of another module (flow analyser router, firewall analyser device,
 * configuration manager resource, switch port mapper configuration) a managed object is.
 */
public class OPMDiscoveryNotifier {

    public void addOPMToNFAMapping(Long moID, Long routerID) {
        addMapping("OPMToNFAMapping", "ROUTERID", moID, routerID);
    }

    public void addOPMToFWAMapping(Long moID, Long resourceID) {
        addMapping("OPMToFWAMapping", "RESOURCEID", moID, resourceID);
    }

    public void addOPMToNCMMapping(Long moID, Long resourceID) {
        addMapping("OPMToNCMMapping", "RESOURCEID", moID, resourceID);
    }

    public void addOPMToSPMMapping(long moID, long configID) {
        // The primitive longs are boxed here, so this mapping can never fail addMapping's null
        // check.
        addMapping("OPMToSPMMapping", "CONFIGID", Long.valueOf(moID), Long.valueOf(configID));
    }

    private void addMapping(String table, String column, Long moID, Long deviceID) {
        if (moID == null || deviceID == null) {
            OpManagerLogger.printLog(1, "OPMDiscoveryNotifier: no " + table + " entry without both ids (" + moID + ", " + deviceID + ")");
            return;
        }
        try {
            Row row = new Row(table);
            row.set("MOID", moID);
            row.set(column, deviceID);
            // The same Row serves as the lookup key and as the row that gets inserted. A match on
            // both ids means the pair is already stored.
            if (!DataAccess.get(table, row).isEmpty()) {
                return;
            }
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(row);
            DataAccess.add(dObj);
        } catch (Exception e) {
            // Any exception from the lookup or the add is logged here, so the caller gets no
            // signal that it failed.
            OpManagerLogger.printErr(1, "OPMDiscoveryNotifier: could not add the " + table + " entry of " + moID, e);
        }
    }
}
