/*
 * Carries administration changes between this server and the central server. sendData tags a
 * DataObject with its operation and module and hands it to NOCServerCommAPI. setRequest applies
 * incoming objects of data type 0 through applyChange.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Properties;

/**
 * The administration data listener of a probe (regional server): sends the probe's changes to the
 * central server and applies the changes the central server sends.
 */
public class RegionalModuleListener extends AbstractAdminModuleListener {

    @Override
    public void sendData(String operation, DataObject dataObj, int moduleID, String probe, int priority) {
        // Keeps any user properties the object already carries and adds the operation to them; a
        // new Properties is used only when it has none.
        Properties p = dataObj.getUserProperties();
        if (p == null) {
            p = new Properties();
        }
        p.setProperty("Operation", operation);
        dataObj.setUserProperties(p);
        // The module ID is also stored as the notification type, the same field setRequest reads
        // for its error text on incoming objects.
        dataObj.setNotificationType(moduleID);
        try {
            // A second send with mode 1 is tried only when the first, with mode 0, returns false;
            // an exception from either is logged and not retried.
            if (!NOCServerCommAPI.getInstance().sendData(dataObj, moduleID, 0)) {
                NOCServerCommAPI.getInstance().sendData(dataObj, moduleID, 1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RegionalModuleListener :: Unable to send " + operation + " of module " + moduleID + " to the central server", e);
        }
    }

    public int getModuleID() {
        return 0;
    }

    public void shutDown() {
    }

    /** Applies a change the central server sent. */
    public void setRequest(DataObject dataObject) {
        try {
            // Other data types are ignored without a log; an exception from applyChange is logged,
            // not rethrown.
            if (dataObject.getDataType() == 0) {
                applyChange(dataObject);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RegionalModuleListener :: Unable to apply the data of module " + dataObject.getNotificationType() + " from the central server", e);
        }
    }
}
