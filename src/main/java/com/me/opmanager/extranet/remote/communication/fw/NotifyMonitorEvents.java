package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.net.InetAddress;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Base of the data archivers: on a probe, tells the central server which archived rows (the
 * destination table and the criteria of the archived period) it can fetch. isRemoteDB tells
 * whether the database runs on another machine.
 */
public class NotifyMonitorEvents {

	public static final int ARCHIVE_MODULE = 6;

	/**
	 * Computed once when the class loads. Any failure, including an unresolvable local host name,
	 * counts as a local database.
	 */
	public static boolean isRemoteDB = findRemoteDB();

	private static boolean findRemoteDB() {
		try {
			String dbHost = StartupHandlerUtil.getInstance().getDbParamsParser().getDbHost();
			return dbHost != null && !dbHost.equalsIgnoreCase("localhost") && !dbHost.equals("127.0.0.1")
					&& !dbHost.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())
					&& !dbHost.equals(InetAddress.getLocalHost().getHostAddress());
		} catch (Exception e) {
			return false;
		}
	}

	/** Tells the central of rows archived into the table for the period; nothing when not a probe. */
	protected boolean notifyArchiveEvent(String destinationTable, String criteria, String lookupTable, String startTime, String endTime) {
		// Only server role 2 notifies. On any other role nothing is built or sent, and false is
		// returned.
		if (NmsUtil.getServerRole() != 2) {
			return false;
		}
		Properties props = new Properties();
		props.setProperty("tableName", destinationTable);
		props.setProperty("criteria", criteria);
		props.setProperty("lookupTable", lookupTable);
		props.setProperty("startTime", startTime);
		props.setProperty("endTime", endTime);
		String region = NOCServerCommAPI.getInstance().getRegionID();
		// regionID is left out rather than set, because Properties rejects a null value.
		if (region != null) {
			props.setProperty("regionID", region);
		}
		Element element = XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(props, "ArchiveEvent"));
		boolean sent = NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(element), ARCHIVE_MODULE, 2);
		if (!sent) {
			OpManagerLogger.ARCHIVE_OUT.info("NotifyMonitorEvents ::: archive of " + destinationTable + " (" + criteria + ") not sent to the central server");
		}
		return sent;
	}

	/** As notifyArchiveEvent, on the backend connection locked for this thread. */
	protected boolean notifyArchiveEventWithLock(String destinationTable, String criteria, String lookupTable, String startTime, String endTime) {
		// If the backend connection cannot be locked, nothing is sent and false is returned.
		if (!NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
			OpManagerLogger.ARCHIVE_OUT.info("NotifyMonitorEvents ::: backend connection not locked, archive of " + destinationTable + " not notified");
			return false;
		}
		try {
			return notifyArchiveEvent(destinationTable, criteria, lookupTable, startTime, endTime);
		} finally {
			NmsUtil.relapi.getConnectionPool().returnBEConnection();
		}
	}
}
