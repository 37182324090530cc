package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The central's side of the probe and central communication: the modules that take the probes'
 * messages and the links (sessions) to the probes registered in RegionalServerInfo. A server
 * that is not a central has no probes: it has no sessions and its sends fail.
 */
public class SPPNOCHandler {

	private static SPPNOCHandler instance = null;

	/**
	 * One listener per module id; registering again replaces the earlier one.
	 */
	private final Map<Integer, ModuleListener> listeners = new ConcurrentHashMap<Integer, ModuleListener>();

	private SPPNOCHandler() {
	}

	public static synchronized SPPNOCHandler getInstance() {
		if (instance == null) {
			instance = new SPPNOCHandler();
		}
		return instance;
	}

	public void registerForNotification(int moduleID, ModuleListener listener) {
		listeners.put(moduleID, listener);
	}

	public void deRegister(int moduleID) {
		listeners.remove(moduleID);
	}

	/** The link to the probe; null when this server is not a central or has no such probe. */
	public SPPNOCSession getSession(String probeName) {
		// Only a central has probes.
		if (NmsUtil.getServerRole() != 1 || probeName == null) {
			return null;
		}
		// Read from RegionalServerInfo on every call, so a session holds the report time as of
		// that moment. A probe without a row gives null.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT LASTUPDATETIME FROM RegionalServerInfo WHERE NAME=?")) {
			ps.setString(1, probeName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return new SPPNOCSession(probeName, rs.getLong(1));
				}
			}
		} catch (Exception e) {
			// A database failure is logged and treated as no such probe.
			OpManagerLogger.printErr(1, "SPPNOCHandler : unable to read the details of the probe " + probeName, e);
		}
		return null;
	}

	/**
	 * Queues the message for the probe under the module id, ahead of normal data when
	 * highPriority. False when there is no such probe or it cannot be queued.
	 */
	public boolean sendDataToPeer(String probeName, DataObject dataObject, int moduleID, boolean highPriority) {
		SPPNOCSession session = getSession(probeName);
		if (session == null) {
			OpManagerLogger.DISTOUT.log("SPPNOCHandler : no probe " + probeName + " to send module " + moduleID + " data to", 3);
			return false;
		}
		// Sets the module id on the caller's object itself.
		dataObject.setNotificationType(moduleID);
		// High priority goes in as 1, normal as 2.
		return session.sendDataToPeer(dataObject, highPriority ? 1 : 2);
	}
}
