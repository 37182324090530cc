package com.me.opmanager.itomee.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * On a probe used through the central's web client, the central's browser sessions that wait for
 * live updates of a module (discovery, reports, real-time monitors): the updates for those
 * sessions are sent to the central (module 26, the notification channel).
 */
public class EEWSNotifier {

	private static final int NOTIFICATION_MODULE = 26;
	private static final Set<String> APPLICABLE_MODULES = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("networkDiscovery", "interfaceDiscovery", "exportAdvancedReport", "RealtimeMonitors")));

	/**
	 * This map is static and shared by every caller: module name to session ids. Each set is
	 * concurrent, so adds and removes need no lock.
	 */
	private static final Map<String, Set<String>> centralSessions = new ConcurrentHashMap<String, Set<String>>();

	private static EEWSNotifier instance = null;

	private EEWSNotifier() {
	}

	public static synchronized EEWSNotifier getInstance() {
		if (instance == null) {
			instance = new EEWSNotifier();
		}
		return instance;
	}

	public Set<String> getApplicableModules() {
		return APPLICABLE_MODULES;
	}

	private static String moduleOfAPI(String apiPath) {
		if (apiPath == null) {
			return null;
		}
		// Order matters here. InterfaceDiscovery is tested before "/discovery/", so an interface
		// discovery path under /discovery/ counts as interfaceDiscovery.
		if (apiPath.contains("InterfaceDiscovery")) {
			return "interfaceDiscovery";
		}
		if (apiPath.startsWith("/discovery/")) {
			return "networkDiscovery";
		}
		if (apiPath.contains("exportAdvancedReport")) {
			return "exportAdvancedReport";
		}
		// Paths containing getWidgetData also count as real-time monitor requests.
		if (apiPath.contains("RealTime") || apiPath.contains("getWidgetData")) {
			return "RealtimeMonitors";
		}
		return null;
	}

	/**
	 * Records (or, for a request that stops the work, forgets) the central session that made a
	 * request through the given API.
	 */
	public static void addCentralSessionIDBasedOnAPI(String apiPath, String sessionID, String action) {
		String module = moduleOfAPI(apiPath);
		// Requests to other APIs, or requests without a session, are not tracked.
		if (module == null || sessionID == null) {
			return;
		}
		// A stop can come either in the path or as the action, with case ignored.
		boolean stop = (apiPath.contains("/stop")) || "stop".equalsIgnoreCase(action);
		if (stop) {
			getInstance().removeCentralSessionID(module, sessionID);
		} else {
			// computeIfAbsent creates the module's set atomically, so two first requests arriving
			// at once cannot lose each other's session.
			centralSessions.computeIfAbsent(module, k -> ConcurrentHashMap.newKeySet()).add(sessionID);
		}
	}

	public void removeCentralSessionID(String module, String sessionID) {
		Set<String> sessions = centralSessions.get(module);
		if (sessions != null && sessionID != null) {
			sessions.remove(sessionID);
		}
	}

	/** Sends the update to the central when the requested session is one of the central's. */
	public void sendData(String message, String module, String sessionID) {
		Set<String> sessions = centralSessions.get(module);
		// Only sessions recorded through addCentralSessionIDBasedOnAPI get updates. All others are
		// dropped without a log entry.
		if (sessions == null || sessionID == null || !sessions.contains(sessionID)) {
			return;
		}
		Properties props = new Properties();
		props.setProperty("module", module);
		props.setProperty("sessionID", sessionID);
		props.setProperty("message", message);
		// A failed send is only logged, and the update is not sent again.
		if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(props), NOTIFICATION_MODULE, 1)) {
			OpManagerLogger.DISTOUT.log("EEWSNotifier : update of " + module + " not sent to the central server", 4);
		}
	}
}
