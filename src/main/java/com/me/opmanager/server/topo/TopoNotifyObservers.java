package com.me.opmanager.server.topo;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

/**
 * Tells the topology observers and listeners of a change written to the database directly (not
 * through the topology module): a topology event with the properties that differ between the old
 * and the new object.
 */
public class TopoNotifyObservers {

	private static TopoNotifyObservers instance = null;

	private TopoNotifyObservers() {
	}

	public static synchronized TopoNotifyObservers getInstance() {
		if (instance == null) {
			instance = new TopoNotifyObservers();
		}
		return instance;
	}

	public void notifyObservers(ManagedObject oldObject, ManagedObject newObject, String updateType) {
		try {
			Vector<String> modified = new Vector<String>();
			Properties oldProps = oldObject == null ? new Properties() : oldObject.getProperties();
			Properties newProps = newObject == null ? new Properties() : newObject.getProperties();
			// Only the new object's keys are compared, so a property present only in the old
			// object is not listed. With no old object, every non-null new property counts as
			// modified.
			for (Enumeration<?> keys = newProps.propertyNames(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				if (!Objects.equals(oldProps.getProperty(key), newProps.getProperty(key))) {
					modified.add(key);
				}
			}
			// Errors are only logged, so the caller's database change stands even when observers
			// are not told.
			DBServer.topodb.tell(updateType, oldObject, newObject, modified);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "TopoNotifyObservers : unable to notify the " + updateType + " of " + (newObject == null ? null : newObject.getName()), e);
		}
	}
}
