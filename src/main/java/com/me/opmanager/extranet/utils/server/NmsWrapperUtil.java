package com.me.opmanager.extranet.utils.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoObserver;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.NmsUtil;

/** Access to the host framework's modules: their APIs, severities and database connections. */
public class NmsWrapperUtil {

	/** The module API registered under the name (TopoAPI, AlertAPI, EventAPI, ...); null when none. */
	public static CommonModuleAPI getAPI(String name) {
		return NmsUtil.getAPI(name);
	}

	public static TopoAPI getTopoAPI() {
		// The result is null when no module is registered under "TopoAPI".
		return (TopoAPI) NmsUtil.getAPI("TopoAPI");
	}

	/** Registers the object for the topology notifications of each kind it listens to. */
	public static void registerWithTopoAPI(Object listener) {
		TopoAPI topoAPI = getTopoAPI();
		// Without a topology module, registration is skipped and logged, not raised.
		if (topoAPI == null) {
			OpManagerLogger.printLog(1, "NmsWrapperUtil : no topology module to register " + listener.getClass().getName() + " with");
			return;
		}
		// The three checks are independent, so an object implementing several interfaces is
		// registered for each. An exception stops the registrations after it.
		try {
			if (listener instanceof TopoActionListener) {
				topoAPI.register((TopoActionListener) listener);
			}
			if (listener instanceof TopoObserver) {
				topoAPI.register((TopoObserver) listener);
			}
			if (listener instanceof TopoListener) {
				topoAPI.addTopoListener((TopoListener) listener);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "NmsWrapperUtil : could not register " + listener.getClass().getName() + " with the topology module", e);
		}
	}

	public static SeverityInfo getSeverityInfo() {
		return SeverityInfo.getInstance();
	}

	public static ConnectionPool getConnectionPool() {
		return ConnectionPool.getInstance();
	}

	/** The build number of this installation. */
	public static String getBuildNumber() {
		return OpManagerUtil.getInstance().getBuildNumber();
	}

	/** Waits until the host framework reports that all its modules have started. */
	public static void waitTillWebNMSModulesAreStarted() {
		// This polls once a second with no time limit. On interrupt it restores the flag and
		// returns, so the modules may not have started yet.
		while (!NmsUtil.webNMSModulesStarted) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
