/*
 * Takes a probe's synchronised payload out of a communication DataObject and applies it to the
 * central database, choosing the DataAccess call by the payload's type and the Operation user
 * property. Exceptions are logged and not rethrown, so one bad payload does not stop the caller.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.Properties;

/**
 * Applies on the central server the data a probe synchronises to it: persistence DataObjects to
 * add (operation add) or update, or Criteria of rows to delete.
 */
public class EEDataSyncHandler {

	private static EEDataSyncHandler instance = null;

	private EEDataSyncHandler() {
	}

	public static synchronized EEDataSyncHandler getInstance() {
		if (instance == null) {
			instance = new EEDataSyncHandler();
		}
		return instance;
	}

	public void handleSync(DataObject dataObject) {
		try {
			Object data = dataObject.getObjectData();
			Properties props = dataObject.getUserProperties();
			// With no user properties the operation stays null, which sends a persistence
			// DataObject down the update path.
			String operation = props == null ? null : props.getProperty("Operation");
			if (data instanceof com.adventnet.persistence.DataObject) {
				// Only "add" in any letter case adds; any other or missing operation updates.
				if ("add".equalsIgnoreCase(operation)) {
					DataAccess.add((com.adventnet.persistence.DataObject) data);
				} else {
					DataAccess.update((com.adventnet.persistence.DataObject) data);
				}
			} else if (data instanceof Criteria) {
				DataAccess.delete((Criteria) data);
			} else {
				OpManagerLogger.DISTOUT.log("EEDataSyncHandler : data of the probe " + dataObject.getRegionID() + " not applied : " + data, 3);
				// Returns early so that an unknown payload is not also logged as applied.
				return;
			}
			OpManagerLogger.DISTOUT.log("EEDataSyncHandler : data of the probe " + dataObject.getRegionID() + " applied (" + operation + ")", 4);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "EEDataSyncHandler : unable to apply the data of the probe " + dataObject.getRegionID(), e);
		}
	}
}
