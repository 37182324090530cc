package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

/**
 * The listener of the administration data that the central server and its probes exchange
 * (custom fields, graphs, rules, ...): each side sends its changes with sendData and applies
 * those of the other side in setRequest. The operation of a change is its operation type: 0 adds
 * the rows of a data object, 1 updates them, 2 runs an update query, 3 and 4 delete by criteria.
 */
public abstract class AbstractAdminModuleListener implements ModuleListener {

    /** Sends a change to the other side (to the named probe, or all of them, from the central server). */
    public abstract void sendData(String operation, DataObject dataObj, int moduleID, String probe, int priority);

    /** Applies a change of the other side to the database. */
    protected void applyChange(DataObject dataObject) throws Exception {
        // The type of the data follows the operation: a persistence DataObject for 0 and 1, an
        // UpdateQuery for 2, a Criteria for 3 and 4. A mismatch throws ClassCastException to the
        // caller.
        Object data = dataObject.getObjectData();
        switch (dataObject.getOperationType()) {
            case 0:
                // The framework DataObject wraps the persistence DataObject that is stored.
                DataAccess.add((com.adventnet.persistence.DataObject) data);
                break;
            case 1:
                // The notification type names the module. Updates of module 337 go through
                // CustomFieldsDBUtil instead of a plain update.
                if (dataObject.getNotificationType() == 337) {
                    CustomFieldsDBUtil.getInstance().customFieldDataCentralSync((com.adventnet.persistence.DataObject) data);
                } else {
                    DataAccess.update((com.adventnet.persistence.DataObject) data);
                }
                break;
            case 2:
                DataAccess.update((UpdateQuery) data);
                break;
            case 3:
            // Operations 3 and 4 are applied the same way.
            case 4:
                DataAccess.delete((Criteria) data);
                break;
            // An unknown operation is logged and dropped, not thrown, so the caller sees no
            // failure.
            default:
                OpManagerLogger.printLog(2, "AbstractAdminModuleListener :: Unknown operation " + dataObject.getOperationType() + " of module " + dataObject.getNotificationType());
        }
    }
}
