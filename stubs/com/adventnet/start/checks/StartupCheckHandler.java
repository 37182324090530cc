/*
 * Stand-in for the startup checks' StartupCheckHandler. The checks of the installation (memory,
 * failover peers) belong to an installer that is not here, so they log and pass. A failure shown
 * to the operator puts the start in maintenance mode. The web server is run by the starter, not
 * by this handler: it is taken as started when something listens on webserver.port.
 */
package com.adventnet.start.checks;

import com.adventnet.start.opm.StartupHandlerUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

public class StartupCheckHandler {

    private static final StartupCheckHandler INSTANCE = new StartupCheckHandler();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static StartupCheckHandler getInstance() {
        return INSTANCE;
    }

    public void doPreCheck() {
        LOGGER.info("Startup pre-checks: none to run");
    }

    public void doDBMemoryCheck() {
        LOGGER.info("Database memory check: none to run");
    }

    public void doPreStandbyStartupCheck() {
        LOGGER.info("Standby startup check: none to run");
    }

    public void doMickeyFosStartupCheck() {
        LOGGER.info("Failover startup check: none to run");
    }

    /** True when the start must stop and show the maintenance page: when maintenance mode is on. */
    public boolean doInitialCheck() {
        return StartupHandlerUtil.getInstance().isMaintenanceModeActive();
    }

    /** Puts the start in maintenance mode for the failure the check found. */
    public void showMaintanenceModePage(StartupErrorCheck check) {
        StartupHandlerUtil.getInstance().setMaintenanceModeActive(true);
        LOGGER.severe("Maintenance mode: " + check);
    }

    public boolean isTomcatStarted() {
        String port = System.getProperty("webserver.port");
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void startTomcat() {
        LOGGER.info("The web server is started by the starter");
    }

    public void stopTomcat() {
        LOGGER.info("The web server is stopped by the starter");
    }

    public void shutDown() {
        LOGGER.info("Startup checks shut down");
    }
}
