package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.List;
import java.util.Properties;

/**
 * Passes the monitor data a probe writes to its database (rows added or updated, update queries,
 * deletions) on to its central server under the monitor's module id, so that the central holds
 * the same configuration. On any other server the data is already where it belongs and nothing is
 * sent. Operation types: 0 add, 1 update, 2 update query, 4 delete. Priority 1 is sent ahead of
 * the normal 2.
 */
public class MonitorNotifier {

	private static final int ADD = 0;
	private static final int UPDATE = 1;
	private static final int UPDATE_QUERY = 2;
	private static final int DELETE = 4;
	private static final int NORMAL_PRIORITY = 2;

	/**
	 * Only a probe sends. On any other server nothing is built or logged, and false is returned.
	 */
	private static boolean send(Object data, int moduleID, int operationType, int priority) {
		if (NmsUtil.getServerRole() != 2) {
			return false;
		}
		DataObject dObj = DataObjectUtil.getDataObject(data);
		dObj.setOperationType(operationType);
		Properties props = new Properties();
		// The type is also written as the Operation property for the receiver. Any value other
		// than 0, 1 or 2 is labelled "delete", so 3 would read as a delete.
		props.setProperty("Operation", operationType == ADD ? "add" : operationType == UPDATE ? "update" : operationType == UPDATE_QUERY ? "updateQuery" : "delete");
		dObj.setUserProperties(props);
		boolean sent = NOCServerCommAPI.getInstance().sendData(dObj, moduleID, priority);
		if (!sent) {
			OpManagerLogger.DISTOUT.log("MonitorNotifier : module " + moduleID + " data not sent to the central server", 3);
		}
		return sent;
	}

	/** Rows added. */
	public static boolean sendData(com.adventnet.persistence.DataObject data, int moduleID) {
		// Adds go at the normal priority 2.
		return send(data, moduleID, ADD, NORMAL_PRIORITY);
	}

	/** Rows added (0) or updated (1). */
	public static boolean sendData(com.adventnet.persistence.DataObject data, int moduleID, int operationType) {
		return send(data, moduleID, operationType, NORMAL_PRIORITY);
	}

	/** Rows added (0) or updated (1), with the given priority. */
	public static boolean sendData(com.adventnet.persistence.DataObject data, int moduleID, int operationType, int priority) {
		return send(data, moduleID, operationType, priority);
	}

	/** Rows updated. */
	public static boolean updateData(com.adventnet.persistence.DataObject data, int moduleID) {
		return send(data, moduleID, UPDATE, NORMAL_PRIORITY);
	}

	/** Rows deleted by the criteria. */
	public static boolean sendDeleteCriteria(Criteria criteria, int moduleID) {
		return send(criteria, moduleID, DELETE, NORMAL_PRIORITY);
	}

	/** Rows deleted by the criteria, with the given priority. */
	public static boolean sendDeleteCriteria(Criteria criteria, int moduleID, int priority) {
		return send(criteria, moduleID, DELETE, priority);
	}

	/** Rows changed by the update query. */
	public static boolean sendUpdateQuery(UpdateQuery query, int moduleID) {
		return send(query, moduleID, UPDATE_QUERY, NORMAL_PRIORITY);
	}

	/** Rows changed by the update query, with the given priority. */
	public static boolean sendUpdateQuery(UpdateQuery query, int moduleID, int priority) {
		return send(query, moduleID, UPDATE_QUERY, priority);
	}

	/**
	 * Asks the central to create the business view of a new IPSLA monitor: the map, the source
	 * device and its targets.
	 */
	public static boolean sendIPSLAViewCreationEvent(String mapName, String sourceDevice, List<String> targetDevices, String monitorType, String customerID) {
		// Properties rejects null values, so mapName, sourceDevice, monitorType and targetDevices
		// must be set. Only customerID may be null, and it is then left out.
		Properties props = new Properties();
		props.setProperty("mapName", mapName);
		props.setProperty("sourceDevice", sourceDevice);
		// Targets are joined with commas: ["r1", "r2"] gives "r1,r2" and an empty list gives "". A
		// name holding a comma would read as two.
		props.setProperty("targetDevices", String.join(",", targetDevices));
		props.setProperty("monitorType", monitorType);
		if (customerID != null) {
			props.setProperty("customerID", customerID);
		}
		// Priority 1, so the view request goes ahead of the normal data.
		return send(props, DataTransferID.IPSLA_MONITOR, ADD, 1);
	}
}
